/*
 * Exercises ProgressBar in two ways: through its demo program ProgressBarTest, run in a separate
 * JVM, and by calling it directly. The demo's combined stdout and stderr are matched against known
 * bar lines. The direct test shows that bar width and percentage both round down, and that the
 * count keeps climbing past the total.
 */
package com.sun.oz.progressbar;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

class ProgressBarTests {

    @Test
    void progressBarTestPrintsItsBars() throws Exception {
        // Its last part counts to 100 a second at a time; read up to that part, then stop it.
        Process test = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
            "com.sun.oz.progressbar.ProgressBarTest").redirectErrorStream(true).start();
        // The child is started with target/classes as its class path, so the compiled demo must
        // already be there.
        StringBuilder printed = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(test.getInputStream()))) {
            String line;
            // Lines are collected up to the line that starts the slow part. readLine drops the
            // line ends, so they are added back to allow multi-line matching.
            while ((line = in.readLine()) != null && !line.equals("Called pb = new ProgressBar(100)")) {
                printed.append(line).append('\n');
            }
        } finally {
            // destroy sits in finally, so the child JVM is stopped even when reading throws.
            test.destroy();
        }
        String out = printed.toString();
        String empty = "[........................................]";
        String full = "[****************************************]";
        // A bar of total 1 jumps from 40 dots to 40 stars after one increment.
        assertTrue(out.contains("Called pb = new ProgressBar(1)\npb.getDisplay(): " + empty + " 0% Complete\n"
            + "Called pb.incrementCount()\npb.getDisplay(): " + full + " 100% Complete\n"), out);
        // One step of eight: 1/8 of 40 columns is 5 stars, and 12.5% prints as 12%.
        assertTrue(out.contains("pb.getDisplay(): [*****...................................] 12% Complete\n"
            + "Current count: 1; Percent done: 12%\n"), out);
        // Three of eight is 37.5%, which is also truncated, to 37%.
        assertTrue(out.contains("Current count: 3; Percent done: 37%\n"), out);
        assertTrue(out.contains("Called pb.reset();\npb.getDisplay(): " + empty + " 0% Complete\n"), out);
    }

    @Test
    void barsAndPercentagesRoundDownAndMayPassTheTotal() {
        // Total 3 on a ten-column bar.
        ProgressBar bar = new ProgressBar(3, 10);
        bar.incrementCount();
        // One third is 3.33 columns and 33.3%, cut down to 3 stars and 33.
        assertEquals("[***.......] 33% Complete", bar.getDisplay());
        bar.incrementCount(2);
        assertEquals("[**********] 100% Complete", bar.getDisplay());
        // A fourth step passes the total: 4/3 gives 133%, while the bar stays at ten stars.
        bar.incrementCount();
        assertEquals("133%", bar.getPercentDone());
        assertEquals("[**********] 133% Complete", bar.getDisplay());
    }
}
