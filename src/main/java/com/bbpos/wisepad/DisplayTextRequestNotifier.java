/*
 * Holds a DisplayText value and, when run, forwards it to onRequestDisplayText on whatever
 * listener the controller holds at that moment.
 */
package com.bbpos.wisepad;

final class DisplayTextRequestNotifier implements Runnable {

    private final WisePadController.DisplayText displayText;

    DisplayTextRequestNotifier(WisePadController wisePadController, WisePadController.DisplayText displayText) {
        this.displayText = displayText;
    }

    public final void run() {
        WisePadController.listener.onRequestDisplayText(this.displayText);
    }

}
