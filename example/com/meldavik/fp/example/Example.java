/*
 * Runs one complete session against the first USB reader, writing every result to the given
 * PrintStream. The connect listener passes the client back through a one-slot array, which run
 * reads once connectDevice returns. It then reads device info and the serial number, captures two
 * features and matches them, enrolls with live progress, and disconnects that same client. Every
 * request to place or lift a finger goes through prompt, which subclasses can override to react to
 * it.
 */
package com.meldavik.fp.example;

import android.content.Context;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.MutilUSBUtils;
import com.meldavik.fp.util.OnConnectListener;

import java.io.PrintStream;

/**
 * The library's short example: connect the first USB reader through MutilUSBUtils, print its
 * device info, capture a feature twice and print the match score, enroll with the progress
 * printed, disconnect. The calls block, so an app calls run() off its UI thread and shows the
 * prompts on screen.
 */
public class Example {

    public static final String PLACE = "Place your finger on the reader";
    public static final String LIFT = "Lift your finger";

    /**
     * Every line of output goes here, the default prompts included.
     */
    protected final PrintStream out;

    public Example(PrintStream out) {
        this.out = out;
    }

    /** Asks the user to place or lift a finger. */
    protected void prompt(String text) {
        out.println(text);
    }

    public void run(Context context) {
        // A static setting, made before the reader is opened so that it is in place for every
        // capture in this run.
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_BASE64);
        MutilUSBUtils usb = MutilUSBUtils.getInstance(context);
        // The anonymous listener can only write to an effectively final holder, so a one-element
        // array carries the client out of onConnected.
        final TcFingerClient[] connected = new TcFingerClient[1];
        usb.setConnectListener(new OnConnectListener() {
            @Override
            public void onConnected(TcFingerClient client) {
                connected[0] = client;
            }

            @Override
            public void onConnectFailed(int errCode, String msg) {
                out.println("connect failed: " + errCode + " " + msg);
            }
        });
        usb.connectDevice();
        // Read straight after connectDevice returns, so this relies on onConnected having run by
        // then; after a failed or late connection the slot is still null and run returns without
        // output beyond the failure line.
        TcFingerClient client = connected[0];
        if (client == null) {
            return;
        }
        out.println("connected, reader id: " + client.getId());
        out.println("device info: " + client.tcGetDevFWInfo().getResult());
        out.println("serial number: " + client.tcGetDevSn().getResult());

        // One slot per capture; each pass asks for the finger, waits up to 10000 ms for a feature,
        // then asks for it to be lifted before the next pass.
        byte[][] features = new byte[2][];
        for (int i = 0; i < 2; i++) {
            prompt(PLACE);
            FingerResult feature = client.tcGetFeature(10000);
            features[i] = feature.getTemplate();
            out.println("feature " + (i + 1) + ": status " + feature.getStatus() + ", quality "
                    + feature.getQtyScore() + ", " + length(features[i]) + " bytes");
            prompt(LIFT);
        }
        // Matches the two captured features; only status 0 is printed as the same finger.
        FingerResult match = client.tcMatch(features[0], features[1]);
        out.println("match score: " + match.getScore() + (match.getStatus() == 0 ? ", same finger" : ", no match"));

        FingerResult enrolled = client.tcEnroll(20000, new MsgCallback() {
            // last starts at 0, so a first callback with code 0 counts as already shown and prints
            // nothing.
            int last;
            // Counts code-4 callbacks, numbering the captured images 1, 2, 3.
            int taken;

            @Override
            public void call(int code, FingerResult result) {
                // Codes repeat while the reader polls; a screen shows each change once.
                if (code == last) {
                    return;
                }
                last = code;
                // 1, 4 and -11 are the progress codes documented on SerialIDCComm.tcEnroll; any
                // other code is printed as raw progress.
                if (code == 1) {
                    prompt(PLACE);
                } else if (code == 4) {
                    out.println("enroll: image " + ++taken + " of 3 taken, quality " + result.getQtyScore());
                } else if (code == -11) {
                    prompt(LIFT);
                } else {
                    out.println("enroll: progress " + code);
                }
            }
        });
        out.println("enroll: status " + enrolled.getStatus() + ", template " + length(enrolled.getTemplate()) + " bytes");

        usb.disconnectDevice(client);
        out.println("disconnected");
    }

    /**
     * A null template prints as 0 bytes instead of failing on .length.
     */
    private static int length(byte[] data) {
        return data == null ? 0 : data.length;
    }
}
