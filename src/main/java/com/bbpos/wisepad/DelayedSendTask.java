/*
 * Waits 100 ms, then sends the stream's bytes as one command packet, reporting DEVICE_BUSY to the
 * controller when sendCommand refuses it.
 */
package com.bbpos.wisepad;

import java.io.ByteArrayOutputStream;

final class DelayedSendTask
  implements Runnable
{
  private WisePadController controller;
  private final ByteArrayOutputStream stream;
  
  DelayedSendTask(WisePadController controller, ByteArrayOutputStream stream)
  {
    this.controller = controller;
    this.stream = stream;
  }
  
  @Override
  public final void run()
  {
    try
    {
      // An interrupt only cuts the wait short; the send still happens.
      Thread.sleep(100L);
    }
    catch (InterruptedException e) {}
    if (!this.controller.sendCommand(new CommandPacket((byte)94, this.stream.toByteArray()))) {
      this.controller.onError(WisePadController.Error.DEVICE_BUSY, "");
    }
  }
}
