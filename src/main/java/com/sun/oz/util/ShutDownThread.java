package com.sun.oz.util;

/**
 * Shutdown hook that waits until a cancel in progress has completed
 * or a forced cancel is requested.
 */
public class ShutDownThread extends Thread {
  Cancel cancel = Cancel.getInstance();

  public void run() {
    System.out.println(cancel.getWaitForCompletionMsg());
    cancel.setCancelInProgress(true);
    // Polls every 100 ms until forceCancel is set or another thread clears cancelInProgress;
    // interrupts are ignored.
    while (! ( (cancel.isForceCancel()) || (! (cancel.isCancelInProgress())))) {
      try {
        Thread.currentThread().sleep(100);
      }
      catch (InterruptedException ie) {

      }
    }
  }
}
