/*
 * Runs Example end to end under Robolectric with a SimpleReader plugged in and checks that both
 * the match and the enrollment succeed. An anonymous subclass hooks prompt: each request to place
 * a finger puts a new touch of one fixed print on the reader, and any other prompt lifts it.
 * Because every capture comes from that one print, the match must report the same finger and the
 * enrollment must end with status 0.
 */
package com.meldavik.fp.example;

import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.SimpleReader;
import com.meldavik.fp.util.MutilUSBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

/**
 * Runs the example under Robolectric on the stand-in reader (SimpleReader), with a finger that
 * follows the example's prompts, and prints what the example printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

    @Test
    public void example() throws Exception {
        // Clears the MutilUSBUtils singleton by reflection so that getInstance builds a fresh one
        // for this test's Application instead of reusing one from an earlier test.
        Field instance = MutilUSBUtils.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        final SimpleReader reader = new SimpleReader("reader-1", "TC0000001");
        reader.plugIn(1);
        // Every touch is drawn from this one print, so all captures come from the same finger.
        final byte[] print = Fingers.print(3, SimpleReader.WIDTH, SimpleReader.HEIGHT);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        new Example(new PrintStream(printed, true)) {
            // Counts placements; ++touches gives each touch its own value, 1, 2, 3 and so on, so
            // no two captures are identical.
            int touches;

            @Override
            protected void prompt(String text) {
                super.prompt(text);
                if (PLACE.equals(text)) {
                    reader.put(Fingers.touch(print, ++touches, 6));
                } else {
                    reader.lift();
                }
            }
        }.run(RuntimeEnvironment.getApplication());
        // Echoes the captured output to standard out so the run can be read in the test log.
        System.out.print(printed);
        // The text Example prints when tcMatch returns status 0.
        assertTrue(printed.toString().contains("same finger"));
        assertTrue(printed.toString().contains("enroll: status 0"));
    }
}
