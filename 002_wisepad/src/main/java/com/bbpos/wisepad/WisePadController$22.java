package com.bbpos.wisepad;

/**
 * Runnable whose run does nothing.
 */
final class WisePadController$22
  implements Runnable
{
  WisePadController$22(WisePadController paramWisePadController) {}
  
  @Override
  public final void run() {}
}
