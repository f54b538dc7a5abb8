package com.meldavik.fp.util;

import com.meldavik.fp.Singletons;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.meldavik.fp.client.ICBCFingerClient;
import com.meldavik.fp.stub.IcbcReader;
import com.meldavik.fp.stub.ShadowReaderConnection;
import com.meldavik.fp.stub.SimpleReader;
import com.meldavik.fp.stub.UsbDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ICBCUSBUtilTest {

    private static final String NAME = "/dev/bus/usb/001/008";
    private final List<String> events = new ArrayList<>();
    private ICBCFingerClient client;
    private UsbDevice device;
    private ICBCUSBUtil util;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(ICBCUSBUtil.class, "sInstance");
        device = UsbDevices.plugIn(UsbDevices.device(8, IcbcReader.VENDOR, IcbcReader.PRODUCT,
                new IcbcReader("reader 1.0", "SN8")));
        util = ICBCUSBUtil.getInstance(RuntimeEnvironment.getApplication());
        util.setConnectListener(new ICBCUSBUtil.OnConnectListener() {
            @Override public void onConnected(ICBCFingerClient c) { client = c; events.add("connected"); }
            @Override public void onConnectFailed(int code, String msg) { events.add("failed " + code); }
            @Override public void onAttach(UsbDevice d) { events.add("attach " + d.getDeviceName()); }
            @Override public void onDettach(UsbDevice d) { events.add("detach " + d.getDeviceName()); }
            @Override public void onDisconnected() { events.add("disconnected"); }
        });
    }

    @Test
    public void connectDeviceReportsAConnectedClient() {
        util.connectDevice();
        assertEquals(asList("connected"), events);
        assertTrue(client.isConnected());
        // a connected client is reported again, not reopened
        ICBCFingerClient first = client;
        util.connectDevice();
        assertSame(first, client);
    }

    @Test
    public void connectDeviceWithNoReaderFails() {
        UsbDevices.unplug(device);
        util.connectDevice();
        assertEquals(asList("failed -1"), events);
    }

    @Test
    public void connectDeviceReportsAnInterfaceHeldElsewhere() {
        ShadowReaderConnection.hold(NAME, true);
        try {
            util.connectDevice();
        } finally {
            ShadowReaderConnection.hold(NAME, false);
        }
        assertEquals(asList("failed -1"), events);
    }

    @Test
    public void connectDeviceRefusesAReaderOfAnotherProtocol() {
        UsbDevices.unplug(device);
        new SimpleReader("A", "TC0000001").plugIn(9);
        util.connectDevice();
        assertEquals(asList("failed -1"), events);
    }

    @Test
    public void readStoresTheReplyFromTheStartPosition() {
        util.connectDevice();
        // The serial number request: 00 3F, length 2, 01, command 04, sum 0x46.
        util.write(new byte[]{0, 0x3F, 0, 2, 1, 4, 0, 0x46});
        byte[] buf = new byte[16];
        Arrays.fill(buf, (byte) 0x55);
        assertEquals(9, util.read(buf, 4, 12));
        assertArrayEquals(new byte[]{0x55, 0x55, 0x55, 0x55, 0, 1, 0, 5, 1, 0, 'S', 'N', '8'},
                Arrays.copyOf(buf, 13));
    }

    @Test
    public void registerMonitorReportsAttachAndDetach() {
        util.registerMonitor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        UsbDevices.unplug(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        util.unRegisterMonitor();
        assertEquals(asList("attach " + NAME, "detach " + NAME), events);
    }

    @Test
    public void disconnectAndAsynDisconnectReportOnDisconnected() throws InterruptedException {
        util.connectDevice();
        util.disconnectDevice();
        shadowOf(Looper.getMainLooper()).idle();
        util.connectDevice();
        util.asynDisconnectDevice();
        for (int i = 0; i < 500 && events.size() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(asList("connected", "disconnected", "connected", "disconnected"), events);
    }
}
