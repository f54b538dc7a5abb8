/*
 * Each test opens one transport to one TwoReader and runs a shared scenario helper, so the same
 * behaviour is checked over Bluetooth, the serial pty and USB. The fixtures record the stream or
 * link they opened so that close() can stop exactly that one; the USB path records neither.
 * Asynchronous jobs report into Calls, and await runs the main looper until a condition holds or
 * 30 s pass. The FpConfig level and download flags are static and change what enroll and verify
 * return, so they are reset before and after every test.
 */
package com.meldavik.fp.comm;

import com.meldavik.fp.Singletons;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.meldavik.fp.client.Callback;
import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.func.TwoUsbFuncImpl;
import com.meldavik.fp.stub.BluetoothLink;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.SerialLink;
import com.meldavik.fp.stub.StreamReader;
import com.meldavik.fp.stub.TwoReader;
import com.meldavik.fp.stub.UsbDevices;
import com.meldavik.fp.util.BluetoothUtil;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.OnConnectListener;
import com.meldavik.fp.util.SerialPortUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Two-protocol jobs through TcFingerClient: TwoSerialFuncImpl from BluetoothUtil and
 * SerialPortUtil (the image download over the pty), and TwoUsbFuncImpl on a caller-built
 * TwoUsbComm; setBaud, which no FuncImpl reaches, on the comm classes themselves; all on the
 * TwoReader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoCommTest {

    private static final String SN = "TWO-2024-00000000717";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TwoReader reader = new TwoReader(SN);
    /**
     * print and other are two fixed, different fingers; touch derives single presses from them.
     */
    private final byte[] print = Fingers.print(7, TwoReader.W, TwoReader.H);
    private final byte[] other = Fingers.print(8, TwoReader.W, TwoReader.H);
    private StreamReader stream;
    private SerialLink link;

    /**
     * Holds one job's outcome: ok or err is set once, and codes collects progress in a list that
     * the test thread can read while codes are still being added.
     */
    private static class Calls extends Callback {
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        FingerResult ok;
        Integer err;

        @Override
        public void onSuccess(FingerResult result) {
            ok = result;
        }

        @Override
        public void onError(int status) {
            err = status;
        }

        @Override
        public void onProcess(int code, FingerResult param) {
            codes.add(code);
        }
    }

    private interface Cond {
        boolean met();
    }

    private static void await(Cond cond) throws InterruptedException {
        // The looper is idled before the deadline check, so a callback already posted can still
        // satisfy the condition on the last round.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.met()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Waits for either outcome and returns the same Calls for chaining.
     */
    private static Calls done(final Calls calls) throws InterruptedException {
        await(new Cond() {
            public boolean met() {
                return calls.ok != null || calls.err != null;
            }
        });
        return calls;
    }

    private byte[] touch(byte[] finger, long seed) {
        return Fingers.touch(finger, seed, 6);
    }

    @Before
    @After
    public void defaults() {
        FpConfig.setLevel(0);
        FpConfig.setEnrollDownload(false);
        FpConfig.setVerifyDownload(false);
    }

    @After
    public void close() throws Exception {
        // link is set only by serial(), and stream by bluetooth() or bluetoothComm(). USB sets
        // neither, so nothing is stopped for it here.
        if (link != null) {
            SerialPortUtil.getInstance(app).closeDevice();
            link.close();
        } else if (stream != null) {
            stream.stop();
        }
    }

    private TcFingerClient bluetooth() throws Exception {
        // The singleton is cleared so the protocol and socket apply to a new BluetoothUtil. The
        // socket must be set before connectDevice.
        Singletons.reset(BluetoothUtil.class, "mInstance");
        BluetoothUtil util = BluetoothUtil.getInstance(app);
        util.setProtocol(BluetoothUtil.Protocol.TWO);
        util.setSocket(new BluetoothLink("00:11:22:33:44:07", stream = reader.stream()).socket());
        final TcFingerClient[] client = new TcFingerClient[1];
        // The client arrives asynchronously through the listener. A failed connect is ignored here
        // and shows up as await's time-out.
        util.setOnConnectListener(new OnConnectListener() {
            public void onConnected(TcFingerClient c) {
                client[0] = c;
            }

            public void onConnectFailed(int errCode, String msg) {
            }
        });
        util.connectDevice();
        await(new Cond() {
            public boolean met() {
                return client[0] != null;
            }
        });
        return client[0];
    }

    private TcFingerClient serial() throws Exception {
        // The link must exist first, because openDevice needs its path.
        link = new SerialLink(stream = reader.stream());
        Singletons.reset(SerialPortUtil.class, "mInstance");
        SerialPortUtil util = SerialPortUtil.getInstance(app);
        util.setProtocol(SerialPortUtil.Protocol.TWO);
        return util.openDevice(link.path(), 115200);
    }

    private TwoUsbComm usbComm() {
        UsbDevice dev = UsbDevices.plugIn(UsbDevices.device(7, 0x2109, 0x7638, reader.usb()));
        return new TwoUsbComm(UsbDevices.usbManager().openDevice(dev),
                UsbDevices.endpoint(dev, UsbConstants.USB_DIR_IN), UsbDevices.endpoint(dev, UsbConstants.USB_DIR_OUT));
    }

    private TcFingerClient usb() {
        return new TcFingerClient(new TwoUsbFuncImpl(usbComm()), app);
    }

    private TwoSerialComm bluetoothComm() throws Exception {
        BluetoothSocket socket = new BluetoothLink("00:11:22:33:44:07", stream = reader.stream()).socket();
        return new TwoSerialComm(socket.getInputStream(), socket.getOutputStream());
    }

    private void serialNumber(TcFingerClient client) {
        FingerResult r = client.tcGetDevSn();
        assertEquals(0, r.getStatus());
        // Unlike the IDC reader, this reader returns its serial in full.
        assertEquals(SN, r.getResult());
    }

    private void securityLevel(TcFingerClient client) {
        assertEquals(0, client.tcSetSecurityLevel(3).getStatus());
        assertEquals(3, reader.level());
    }

    private void enrollImageCount(TcFingerClient client) {
        assertEquals(0, client.tcSetEnrollImageCount(2).getStatus());
        // A count of 0 is refused with -3, and the reader keeps 2.
        assertEquals(-3, client.tcSetEnrollImageCount(0).getStatus());
        assertEquals(2, reader.enrollCount());
    }

    private void enroll(TcFingerClient client) throws InterruptedException {
        // With enroll download on, the result carries the last press as a BMP. The expected bytes
        // are built by the same FpImage conversion at 500.
        FpConfig.setEnrollDownload(true);
        byte[] last = touch(print, 3);
        reader.press(touch(print, 1), touch(print, 2), last);
        Calls calls = new Calls();
        client.tcEnroll(calls, 20000);
        FingerResult r = done(calls).ok;
        assertNotNull(r);
        // 2 comes once first, then 1, 4, 3 for each of the first two presses and 1, 4 for the
        // last.
        assertEquals(Arrays.asList(2, 1, 4, 3, 1, 4, 3, 1, 4), calls.codes);
        // On a new reader the enrollment lands in id 1.
        assertArrayEquals(reader.template(1), r.getTemplate());
        FpImage bmp = new FpImage();
        bmp.saveRawAsBmpBuf(last, TwoReader.W, TwoReader.H, 500);
        assertArrayEquals(bmp.getBmpImgBuf(), r.getImgBytes());
    }

    private void enrollId128(TcFingerClient client) throws InterruptedException {
        // store returns the id it used, so the loop fills ids 1 to 127 and the enrollment below
        // lands in 128.
        while (reader.store(other) < 127) {
        }
        reader.press(touch(print, 1), touch(print, 2), touch(print, 3));
        Calls calls = new Calls();
        client.tcEnroll(calls, 20000);
        FingerResult r = done(calls).ok;
        assertNotNull(r);
        assertArrayEquals(reader.template(128), r.getTemplate());
    }

    private void verify(TcFingerClient client) throws InterruptedException {
        long id = reader.store(touch(print, 1));
        reader.press(touch(print, 2));
        Calls pass = done(verifyOnce(client, id));
        assertTrue(pass.ok.getScore() > 0);
        // A passing verify reports progress 6 then 1.
        assertEquals(Arrays.asList(6, 1), pass.codes);
        reader.press(touch(other, 3));
        assertEquals(Integer.valueOf(-1), done(verifyOnce(client, id)).err);
        // An id that was never stored fails with -22, not -1.
        assertEquals(Integer.valueOf(-22), done(verifyOnce(client, id + 1)).err);
    }

    private void verifyImage(TcFingerClient client) throws InterruptedException {
        FpConfig.setVerifyDownload(true);
        long id = reader.store(touch(print, 1));
        byte[] img = touch(print, 2);
        reader.press(img);
        FingerResult r = done(verifyOnce(client, id)).ok;
        assertNotNull(r);
        FpImage bmp = new FpImage();
        bmp.saveRawAsBmpBuf(img, TwoReader.W, TwoReader.H, 500);
        assertArrayEquals(bmp.getBmpImgBuf(), r.getImgBytes());
    }

    private Calls verifyOnce(TcFingerClient client, long id) {
        Calls calls = new Calls();
        client.tcVerify(id, calls, 20000);
        return calls;
    }

    private void setTemplate(TcFingerClient client) throws InterruptedException {
        byte[] template = TwoReader.templateOf(touch(print, 1));
        // A template one byte short of 512 is refused with -3, and slot 9 stays empty.
        assertEquals(-3, client.tcSetTemplate(9, Arrays.copyOf(template, 511)).getStatus());
        assertNull(reader.template(9));
        assertEquals(0, client.tcSetTemplate(9, template).getStatus());
        assertArrayEquals(template, reader.template(9));
        reader.press(touch(print, 2));
        // Verifying against id 9 shows the stored template is usable.
        assertNotNull(done(verifyOnce(client, 9)).ok);
    }

    private void cancel(final TcFingerClient client) throws InterruptedException {
        final Calls calls = new Calls();
        // No press is queued, so the enrollment waits after reporting 2. That wait is what makes
        // the -14 below certain.
        client.tcEnroll(calls, 20000);
        await(new Cond() {
            public boolean met() {
                return calls.codes.contains(2);
            }
        });
        assertEquals(-14, client.tcGetDevSn().getStatus());
        // tcCancel returns 0 at once, while the job reports -17 through onError.
        assertEquals(0, client.tcCancel());
        assertEquals(Integer.valueOf(-17), done(calls).err);
        await(new Cond() {
            public boolean met() {
                return !reader.busy();
            }
        });
        // The test waits until the reader has left its busy state before checking that the client
        // is no longer busy.
        assertFalse(client.isBusy());
    }

    @Test
    public void bluetoothSerialNumber() throws Exception {
        serialNumber(bluetooth());
    }

    @Test
    public void bluetoothSecurityLevel() throws Exception {
        securityLevel(bluetooth());
    }

    @Test
    public void bluetoothEnrollImageCount() throws Exception {
        enrollImageCount(bluetooth());
    }

    @Test
    public void serialEnroll() throws Exception {
        enroll(serial());
    }

    @Test
    public void bluetoothEnrollId128() throws Exception {
        enrollId128(bluetooth());
    }

    @Test
    public void bluetoothBaud() throws Exception {
        // setBaud is called on the comm directly and reaches the reader as BAUD_3.
        assertEquals(0, bluetoothComm().setBaud(FpConfig.BAUD_3).getStatus());
        assertEquals(FpConfig.BAUD_3, reader.baud());
    }

    @Test
    public void bluetoothVerify() throws Exception {
        verify(bluetooth());
    }

    @Test
    public void bluetoothSetTemplate() throws Exception {
        setTemplate(bluetooth());
    }

    @Test
    public void serialCancel() throws Exception {
        cancel(serial());
    }

    @Test
    public void usbSerialNumber() {
        serialNumber(usb());
    }

    @Test
    public void usbSecurityLevel() {
        securityLevel(usb());
    }

    @Test
    public void usbEnrollImageCount() {
        enrollImageCount(usb());
    }

    @Test
    public void usbEnroll() throws Exception {
        enroll(usb());
    }

    @Test
    public void usbEnrollId128() throws Exception {
        enrollId128(usb());
    }

    @Test
    public void usbBaud() {
        assertEquals(0, usbComm().setBaud(FpConfig.BAUD_3).getStatus());
        assertEquals(FpConfig.BAUD_3, reader.baud());
    }

    @Test
    public void usbVerify() throws Exception {
        verify(usb());
    }

    @Test
    public void usbVerifyImage() throws Exception {
        verifyImage(usb());
    }

    @Test
    public void usbSetTemplate() throws Exception {
        setTemplate(usb());
    }

    @Test
    public void usbCancel() throws Exception {
        cancel(usb());
    }
}
