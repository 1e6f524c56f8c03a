package com.bbpos.device;

/**
 * Runnable that delivers an index and a flag to the owner's listener through onRequestPrint, in
 * that order.
 */
final class RequestPrintTask implements Runnable {
    private BBDeviceController owner;

    private final int index;
    private final boolean flag;

    RequestPrintTask(BBDeviceController owner, int index, boolean flag) {
        this.owner = owner;
        this.index = index;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // index comes first, then flag; both are fixed at construction, and the listener is read
        // at run time.
        this.owner.listener.onRequestPrint(this.index, this.flag);
    }
}
