/*
 * Runs the serial jobs under the CCB_ENC protocol against an IdcReader reached through a
 * SerialLink pty. Each test resets the SerialPortUtil singleton, sets the protocol and opens the
 * link's path to get a TcFingerClient. Tests then act on the reader by placing, lifting or
 * queueing touches. Asynchronous calls go through Results, and after() closes the util's port
 * before the link.
 */
package com.meldavik.fp.comm;

import com.meldavik.fp.Singletons;
import android.util.Base64;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.IdcReader;
import com.meldavik.fp.stub.IdcSerialReader;
import com.meldavik.fp.stub.SerialLink;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.SerialPortUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The serial CCB_ENC jobs: SerialPortUtil -> TcFingerClient -> SerialIDCFuncImpl -> SerialIDCComm. */
@RunWith(RobolectricTestRunner.class)
public class SerialIDCCommTest {

    private static final int W = IdcReader.WIDTH, H = IdcReader.HEIGHT;
    private static final byte[] MAIN_KEY = "0123456789ABCDEF".getBytes();
    private static final byte[] WORK_KEY = "work-key-16bytes".getBytes();

    private IdcReader reader;
    private SerialLink link;
    private SerialPortUtil util;
    private TcFingerClient client;

    @Before
    public void open() throws Exception {
        // The singleton is cleared so each test gets a new SerialPortUtil. The protocol must be
        // set before openDevice.
        Singletons.reset(SerialPortUtil.class, "mInstance");
        reader = new IdcReader("ID", "01", "VENDOR", "READER-X", "FW1.2", "SN123456789AB");
        link = new SerialLink(new IdcSerialReader(reader));
        util = SerialPortUtil.getInstance(RuntimeEnvironment.getApplication());
        util.setProtocol(SerialPortUtil.Protocol.CCB_ENC);
        // openDevice returns the client bound to the pty at 115200 baud.
        client = util.openDevice(link.path(), 115200);
    }

    @After
    public void close() throws Exception {
        util.closeDevice();
        link.close();
    }

    private static byte[] finger(long seed, long touch) {
        return Fingers.touch(Fingers.print(seed, W, H), touch, 6);
    }

    private byte[] feature(byte[] img) {
        reader.place(img);
        FingerResult r = client.tcGetFeature(3000);
        reader.lift();
        assertTrue("status " + r.getStatus(), r.getStatus() > 0);
        return r.getTemplate();
    }

    @Test
    public void deviceInfo() {
        FingerResult r = client.tcGetDevFWInfo();
        assertEquals(0, r.getStatus());
        assertEquals("ID-01-VENDOR-READER-X-FW1.2", r.getResult().replace("\0", ""));
    }

    @Test
    public void serialNumber() {
        FingerResult r = client.tcGetDevSn();
        assertEquals(0, r.getStatus());
        // The reader was built with "SN123456789AB", and the serial comes back without its last
        // two characters.
        assertEquals("SN123456789", r.getResult());
    }

    @Test
    public void featureWithImage() {
        byte[] img = finger(1, 0);
        reader.place(img);
        FingerResult r = client.tcGetFeature(3000);
        assertTrue(r.getStatus() > 0);
        assertEquals(512, r.getTemplate().length);
        assertTrue(r.getScore() >= 40);
        assertArrayEquals(img, r.getRawBytes());
        assertNotNull(r.getImgBytes());
        assertNotNull(r.getCompressRawBytes());
    }

    @Test
    public void noFingerTimesOutAndCancelStopsTheWait() throws InterruptedException {
        // No finger is placed, so the synchronous capture ends at 300 ms with -13.
        assertEquals(-13, client.tcGetFeature(300).getStatus());

        Object[] result = new Object[1];
        client.tcGetFeature(10000, Results.into(result));
        // Polls for at most 5000 × 2 ms = 10 s until the capture is running, so the cancel reaches
        // a live job.
        for (int i = 0; i < 5000 && !client.isBusy(); i++) {
            Thread.sleep(2);
        }
        client.tcCancel();
        Results.await(result);
        // The cancelled capture reports -17, and the next command still gets 0, so cancel leaves
        // the port usable.
        assertEquals(-17, result[0]);
        assertEquals(0, client.tcGetDevSn().getStatus());
    }

    @Test
    public void serialNumberAndBaudRateWhileACaptureRunsAreMinus14() throws InterruptedException {
        Object[] result = new Object[1];
        client.tcGetFeature(10000, Results.into(result));
        for (int i = 0; i < 5000 && !client.isBusy(); i++) {
            Thread.sleep(2);
        }
        assertEquals(-14, client.tcGetDevSn().getStatus());
        // While the capture runs, both reading the serial and changing the baud rate are refused
        // with -14.
        assertEquals(-14, client.tcSetBaudRate(9600).getStatus());
        client.tcCancel();
        Results.await(result);
    }

    @Test
    public void enrollWithProgressWithoutImage() {
        reader.touch(finger(2, 1), finger(2, 2), finger(2, 3));
        final List<Integer> codes = new ArrayList<>();
        // Passing false asks for no image, so getRawBytes is null in the result.
        FingerResult r = client.tcEnroll(10000, false, new MsgCallback() {
            @Override
            public void call(int code, FingerResult fingerResult) {
                codes.add(code);
            }
        });
        assertEquals(0, r.getStatus());
        // Each queued touch gives 1 then 4, with no -11 in between in this sequence.
        assertEquals(Arrays.asList(1, 4, 1, 4, 1, 4), codes);
        assertEquals(512, r.getTemplate().length);
        assertNull(r.getRawBytes());
    }

    @Test
    public void enrollOfDifferentFingersGivesMinus6() {
        reader.touch(finger(3, 1), finger(4, 1), finger(3, 2));
        // A null callback is accepted, and disagreeing touches end with -6.
        assertEquals(-6, client.tcEnroll(10000, false, null).getStatus());
    }

    @Test
    public void matchPassesForOneFingerAndFailsForTwo() {
        byte[] a1 = feature(finger(5, 1));
        byte[] a2 = feature(finger(5, 2));
        byte[] b = feature(finger(6, 1));
        FingerResult same = client.tcMatch(a1, a2);
        assertEquals(0, same.getStatus());
        assertTrue(same.getScore() >= 60);
        assertEquals(-1, client.tcMatch(a1, b).getStatus());
        assertEquals(-3, client.tcMatch(a1, null).getStatus());
    }

    @Test
    public void keysLoadAndAnIdOutside1To20GivesMinus3() {
        assertEquals("0", client.loadMainKey(1, 21, FpCoder.bytesToHexString(MAIN_KEY))[0]);
        String work = FpCoder.bytesToHexString(IdcReader.crypt(MAIN_KEY, WORK_KEY));
        assertEquals("0", client.loadWorkKey(21, 3, work)[0]);
        // Id 41 is refused on the client side with "-3", while 21 was accepted.
        assertEquals("-3", client.loadMainKey(1, 41, FpCoder.bytesToHexString(MAIN_KEY))[0]);
        // a work key under a main key the reader lacks is refused by the reader
        assertEquals("-3", client.loadWorkKey(22, 4, work)[0]);
    }

    @Test
    public void registerFinger() {
        byte[] img = finger(7, 3);
        reader.touch(finger(7, 1), finger(7, 2), img);
        // r[1] is a plain 512-byte template and r[2] the raw image, both in Base64.
        String[] r = client.registerFinger(false, 1, "10");
        assertEquals("0", r[0]);
        assertEquals(512, Base64.decode(r[1], Base64.DEFAULT).length);
        assertEquals(W * H, Base64.decode(r[2], Base64.DEFAULT).length);
    }

    @Test
    public void readFingerPlainAndUnderAWorkKey() {
        // Statuses are not checked here, since the next test covers key loading.
        client.loadMainKey(1, 21, FpCoder.bytesToHexString(MAIN_KEY));
        client.loadWorkKey(21, 3, FpCoder.bytesToHexString(IdcReader.crypt(MAIN_KEY, WORK_KEY)));
        byte[] img = finger(8, 1);
        reader.place(img);
        String[] plain = client.readFinger(false, 0, "3");
        assertEquals("0", plain[0]);
        assertEquals("0", plain[1]);
        assertArrayEquals(img, Base64.decode(plain[3], Base64.DEFAULT));

        // With true and key 3, the template comes back enciphered, and deciphering it gives the
        // plain template from the line above.
        String[] enc = client.readFinger(true, 3, "3");
        assertEquals("0", enc[0]);
        assertArrayEquals(Base64.decode(plain[2], Base64.DEFAULT),
                IdcReader.crypt(WORK_KEY, Base64.decode(enc[2], Base64.DEFAULT)));
        // a work key the reader does not hold
        assertEquals("-3", client.readFinger(true, 4, "3")[0]);
    }

    @Test
    public void readFingerAndMatch() {
        String template = Base64.encodeToString(feature(finger(9, 1)), Base64.NO_WRAP);
        reader.place(finger(9, 2));
        String[] same = client.readFingerAndMatch(template, "3");
        assertEquals("0", same[0]);
        assertTrue(Integer.parseInt(same[1]) >= 60);
        reader.place(finger(10, 1));
        assertTrue(Integer.parseInt(client.readFingerAndMatch(template, "3")[1]) < 60);
    }

    @Test
    public void onDeviceRegisterSearchDeleteAndList() throws InterruptedException {
        byte[] a = feature(finger(11, 1));
        // Templates are stored on the reader under ids 1 and 2, and the id list comes back in that
        // order.
        assertEquals(0, client.tcDevRegister(1, a).getStatus());
        assertEquals(0, client.tcDevRegister(2, feature(finger(12, 1))).getStatus());
        assertEquals(Arrays.asList(1, 2), client.tcDevGetListId().getIdList());

        byte[] a2 = feature(finger(11, 2));
        // A new touch of finger 11 finds id 1. After id 1 is deleted the search gives -1, and
        // deleting it again gives -3.
        assertEquals(1, client.tcDevSearch(a2).getId());
        assertEquals(0, client.tcDevDelete(1).getStatus());
        assertEquals(-1, client.tcDevSearch(a2).getId());
        assertEquals(Arrays.asList(2), client.tcDevGetListId().getIdList());
        assertEquals(-3, client.tcDevDelete(1).getStatus());

        reader.place(finger(12, 2));
        Object[] result = new Object[1];
        // This overload captures from the placed finger instead of taking a template. Its result
        // carries the id found but no raw image.
        client.tcDevSearch(3000, Results.into(result));
        Results.await(result);
        FingerResult found = (FingerResult) result[0];
        assertEquals(2, found.getId());
        assertNull(found.getRawBytes());
    }

    @Test
    public void setBaudrate() {
        assertEquals(0, client.setBaudrate(9600).getStatus());
        assertEquals(9600, reader.baudrate());
    }

    @Test
    public void closeDevice() {
        util.closeDevice();
        // A closed device answers -15, and the second closeDevice must not throw.
        assertEquals(-15, client.tcGetDevSn().getStatus());
        util.closeDevice();
    }
}
