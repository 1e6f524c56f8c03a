package com.bbpos.callback;

/**
 * After about 100 ms, asks the handler's driver for the next chunk; an interrupt skips the rest of
 * the wait.
 */
final class DelayedCallbackTask implements Runnable {
  private ResponseHandler handler;

  DelayedCallbackTask(ResponseHandler responseHandler) {
    handler = responseHandler;
  }

  public final void run() {
    try {
      Thread.sleep(100L);
    } catch (InterruptedException e) {
    }
    handler.driver.sendNextChunk(null);
  }
}
