/*
 * Stores the PinEntrySource given at construction and, when run, forwards it to onRequestPinEntry
 * on whichever listener the controller currently holds.
 */
package com.bbpos.wisepad;

final class PinEntryRequestNotifier implements Runnable {

    private final WisePadController.PinEntrySource pinEntrySource;

    PinEntryRequestNotifier(WisePadController wisePadController, WisePadController.PinEntrySource pinEntrySource) {
        this.pinEntrySource = pinEntrySource;
    }

    public final void run() {
        WisePadController.listener.onRequestPinEntry(this.pinEntrySource);
    }

}
