/*
 * Checks that StreamReader, run as a thread, copies each line of a stream into a StringBuffer,
 * turning "\r\n" into "\n".
 */
package com.sun.oz.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class StreamReaderTests {

    @Test
    void eachLineReadKeepsItsEnd() throws Exception {
        StringBuffer output = new StringBuffer();
        StreamReader reader = new StreamReader(new ByteArrayInputStream("Patch: 1-01 a\r\nPatch: 1-02 b\n".getBytes()), output);
        reader.start();
        // join waits for the thread, so the buffer is complete when it is read.
        reader.join();
        assertEquals("Patch: 1-01 a\nPatch: 1-02 b\n", output.toString());
    }
}
