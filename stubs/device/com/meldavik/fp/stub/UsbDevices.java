/*
 * Stand-in for plugging a USB fingerprint reader in: builds the UsbDevice (interface 0 with a bulk
 * IN and a bulk OUT endpoint, named /dev/bus/usb/001/00N), puts the reader stand-in behind it and
 * adds it to Robolectric's UsbManager.
 */
package com.meldavik.fp.stub;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class UsbDevices {

    public static final int EP_IN = 0x81;
    public static final int EP_OUT = 0x01;

    /** A device numbered n with the given ids, the reader behind it; not yet attached. */
    public static UsbDevice device(int n, int vendorId, int productId, UsbReader reader) {
        UsbEndpoint in = new UsbEndpoint(EP_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(EP_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "reader", 0xff, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        String name = "/dev/bus/usb/001/00" + n;
        final String serial = "SN" + n;
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker",
                "reader", "1.0", new UsbConfiguration[]{config}, serial, false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        ShadowReaderConnection.attach(name, reader);
        return device;
    }

    /** Adds the device to UsbManager with permission granted. */
    public static UsbDevice plugIn(UsbDevice device) {
        // Permission is granted on the spot, where a real device needs the user to accept a
        // UsbManager.requestPermission request before the app may open it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static void unplug(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The connection and endpoints a caller would open for a comm class of its own. */
    public static UsbEndpoint endpoint(UsbDevice device, int direction) {
        UsbInterface intf = device.getInterface(0);
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getDirection() == direction) {
                return intf.getEndpoint(i);
            }
        }
        return null;
    }
}
