package com.bbpos.wisepad;

/**
 * Tells the registered listener the session is initialized.
 */
final class y implements Runnable {
	y(WisePadController controller) {}

    @Override
    public final void run()
    {
        WisePadController.h_2.onSessionInitialized();
    }
}
