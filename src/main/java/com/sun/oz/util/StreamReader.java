package com.sun.oz.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

// This class is used for reading streams in a thread.
class StreamReader extends Thread {
    BufferedReader reader;
    StringBuffer output;

    public StreamReader(InputStream is, StringBuffer output) {
      reader = new BufferedReader(new InputStreamReader(is));
      this.output = output;
    }

    public void run() {
      try {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line gets a "\n" back. Any error ends
                // the thread after its message is printed.
                output.append(line).append("\n");
            }
      } catch (Throwable exc) {
        System.out.println(exc.getMessage());
      }
    }
}
