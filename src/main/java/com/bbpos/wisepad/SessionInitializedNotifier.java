/*
 * Calls the static listener's onSessionInitialized when run; the controller argument is ignored.
 */
package com.bbpos.wisepad;

final class SessionInitializedNotifier implements Runnable {
	SessionInitializedNotifier(WisePadController controller) {}

    @Override
    public final void run()
    {
        WisePadController.listener.onSessionInitialized();
    }
}
