/*
 * Stores the CheckCardMode passed in and, when run, forwards it to the static listener's
 * onWaitingForCard callback without changing it.
 */
package com.bbpos.wisepad;

final class CheckCardWaitingNotifier implements Runnable {

    private final WisePadController.CheckCardMode checkCardMode;

    CheckCardWaitingNotifier(WisePadController wisePadController, WisePadController.CheckCardMode checkCardMode) {
        this.checkCardMode = checkCardMode;
    }

    public final void run() {
        WisePadController.listener.onWaitingForCard(this.checkCardMode);
    }

}
