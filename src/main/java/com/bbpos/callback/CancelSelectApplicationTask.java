/*
 * After the initialized check, EMV mode hands the cancel to the controller. Otherwise the one-byte
 * payload 0 goes out as command 0x06, and a refused send is reported as DEVICE_BUSY.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Sends a zero byte with the same 0x06 opcode that SelectApplicationTask uses.
 */
final class CancelSelectApplicationTask implements Runnable {
  private EmvSwipeDriver device;

  CancelSelectApplicationTask(EmvSwipeDriver device) {
    this.device = device;
  }

  public final void run() {
    boolean result;
    if (!device.ensureInitialized()) {
      return;
    }
    if (EmvSwipeDriver.emvMode) {
      EmvSwipeDriver.emvController.cancelSelectApplication();
      return;
    }
    byte[] payload = new byte[1];
    payload[0] = 0;
    result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x06, payload));
    if (!result) {
      device.onError(ErrorCode.DEVICE_BUSY, "");
    }
  }
}
