package com.bbpos.wisepad;

final class WisePadController$2
  implements Runnable
{
  /**
   * Posts the stop of a BTv4 scan to the static listener.
   */
  WisePadController$2(WisePadController paramWisePadController) {}
  
  @Override
  public final void run()
  {
    WisePadController.listener.onBTv4ScanStopped();
  }
}
