/*
 * Holds a print index and a duplicate flag; running it asks the static listener for print data
 * through onRequestPrintData, index first, then flag.
 */
package com.bbpos.wisepad;

final class PrintDataRequestNotifier implements Runnable {

    private final int printIndex;
    private final boolean printDuplicate;

    PrintDataRequestNotifier(WisePadController wisePadController, int printIndex, boolean printDuplicate) {
        this.printIndex = printIndex;
        this.printDuplicate = printDuplicate;
    }

    public final void run() {
        WisePadController.listener.onRequestPrintData(this.printIndex, this.printDuplicate);
    }

}
