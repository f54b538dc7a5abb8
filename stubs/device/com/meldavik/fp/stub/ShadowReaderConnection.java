/*
 * Stand-in for the USB host stack's bulk transfers (registered for every test in
 * robolectric.properties): OUT transfers go to the UsbReader attached under the device's name, IN
 * transfers are answered from it, one reply per transfer, -1 when it has nothing. An interface
 * of a device that another driver holds (hold) can't be claimed.
 */
package com.meldavik.fp.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {

    private static final Map<String, UsbReader> READERS = new ConcurrentHashMap<>();
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private UsbDevice device;

    /** Puts reader behind the device named deviceName (such as /dev/bus/usb/001/002). */
    public static void attach(String deviceName, UsbReader reader) {
        READERS.put(deviceName, reader);
    }

    public static void detachAll() {
        READERS.clear();
    }

    /** Another driver takes (held) or lets go of the interfaces of the device named deviceName. */
    public static void hold(String deviceName, boolean held) {
        if (held) {
            HELD.add(deviceName);
        } else {
            HELD.remove(deviceName);
        }
    }

    @Implementation
    protected void __constructor__(UsbDevice device) {
        this.device = device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Ignores intf and force: a held device gives false here even with force set, unlike
        // Android, where force asks to detach the kernel driver before claiming.
        return device == null || !HELD.contains(device.getDeviceName());
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int getFileDescriptor() {
        // Always 3 in this stub, whatever the device, unlike Android, which returns the
        // connection's own native file descriptor.
        return 3;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbReader reader = device == null ? null : READERS.get(device.getDeviceName());
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reader.onOut(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        return reader.in(buffer, offset, length, timeout);
    }
}
