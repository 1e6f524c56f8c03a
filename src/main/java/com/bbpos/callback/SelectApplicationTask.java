package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Sends the value plus one as a single byte, so 0 is left for CancelSelectApplicationTask; values above 254
 * wrap, e.g. 255 becomes 00.
 */
final class SelectApplicationTask implements Runnable {
  private final int value;
  private EmvSwipeDriver device;

  SelectApplicationTask(EmvSwipeDriver device, int value) {
    this.device = device;
    this.value = value;
  }

  public final void run() {
    boolean result;
    if (!device.ensureInitialized()) {
      return;
    }
    // In EMV mode the controller gets the index unchanged; only the frame adds one.
    if (EmvSwipeDriver.emvMode) {
      EmvSwipeDriver.emvController.selectApplication(value);
      return;
    }
    byte[] payload = new byte[1];
    // For example, index 2 goes as 03.
    payload[0] = (byte) (value + 1);
    result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x06, payload));
    if (!result) {
      device.onError(ErrorCode.DEVICE_BUSY, "");
    }
  }
}
