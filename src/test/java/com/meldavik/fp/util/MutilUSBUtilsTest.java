package com.meldavik.fp.util;

import com.meldavik.fp.Singletons;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.meldavik.fp.client.TcFingerClient;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MutilUSBUtils connecting, watching and closing stand-in readers (SimpleReader). */
@RunWith(RobolectricTestRunner.class)
public class MutilUSBUtilsTest {

    /** Records what the listener hears, in order. */
    public static class Events extends OnUsbConnectListener {
        public final List<String> seen = new ArrayList<>();
        public TcFingerClient client;

        @Override
        public void onConnected(TcFingerClient c) {
            client = c;
            seen.add("connected " + c.getId());
        }

        @Override
        public void onConnectFailed(int errCode, String msg) {
            seen.add("failed " + errCode);
        }

        @Override
        public void onAttach(UsbDevice d) {
            seen.add("attach " + d.getDeviceName());
        }

        @Override
        public void onDettach(UsbDevice d) {
            seen.add("detach " + d.getDeviceName());
        }

        @Override
        public void onDisconnected() {
            seen.add("disconnected");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private MutilUSBUtils usb;

    /** A fresh MutilUSBUtils on this test's application, reporting to events. */
    public static MutilUSBUtils fresh(Application app, Events events) throws Exception {
        Singletons.reset(MutilUSBUtils.class, "sInstance");
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_BASE64);
        MutilUSBUtils usb = MutilUSBUtils.getInstance(app);
        usb.setConnectListener(events);
        return usb;
    }

    @Before
    public void setUp() throws Exception {
        usb = fresh(app, events);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    @Test
    public void connectOpensFirstReaderOrTheOneWithTheId() {
        usb.connectDevice();
        new SimpleReader("A", "TC0000001").plugIn(1);
        usb.connectDevice();
        usb.connectDevice();
        new SimpleReader("B", "TC0000002").plugIn(2);
        usb.connectDevice("B");
        idle();
        usb.connectDevice("C");
        idle();
        assertEquals(Arrays.asList("failed -4", "connected A", "failed -2", "connected B", "failed -4"),
                events.seen);
        assertTrue(events.client.isConnected());
    }

    @Test
    public void monitorReportsAttachedReadersAndDetachClosesTheClient() {
        UsbDevice a = new SimpleReader("A", "TC0000001").plugIn(1);
        usb.registerMonitor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        usb.connectDevice();
        UsbDevice b = new SimpleReader("B", "TC0000002").plugIn(2);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, b);
        UsbDevices.unplug(a);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, a);
        usb.unRegisterMonitor();
        assertEquals(Arrays.asList("attach /dev/bus/usb/001/001", "connected A",
                "attach /dev/bus/usb/001/002", "detach /dev/bus/usb/001/001"), events.seen);
        assertFalse(events.client.isConnected());
    }

    @Test
    public void disconnectThenConnectAgainAndDisconnectAll() throws Exception {
        new SimpleReader("A", "TC0000001").plugIn(1);
        usb.connectDevice();
        TcFingerClient first = events.client;
        usb.disconnectDevice(first);
        idle();
        usb.connectDevice();
        usb.asynDisconnectAllDevice();
        for (long end = System.currentTimeMillis() + 5000; events.seen.size() < 4
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        assertEquals(Arrays.asList("connected A", "disconnected", "connected A", "disconnected"), events.seen);
        assertFalse(first.isConnected());
        assertFalse(events.client.isConnected());
    }
}
