/*
 * Runnable whose run does nothing; its controller argument is unused.
 */
package com.bbpos.wisepad;

final class NoOpTask22
  implements Runnable
{
  NoOpTask22(WisePadController wisePadController) {}
  
  @Override
  public final void run() {}
}
