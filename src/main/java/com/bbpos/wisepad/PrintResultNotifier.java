/*
 * Holds a PrintResult value and, when run, reports it through onReturnPrintResult on whatever
 * listener the controller holds at that time.
 */
package com.bbpos.wisepad;

final class PrintResultNotifier implements Runnable {

    private final WisePadController.PrintResult printResult;

    PrintResultNotifier(WisePadController wisePadController, WisePadController.PrintResult printResult) {
        this.printResult = printResult;
    }

    public final void run() {
        WisePadController.listener.onReturnPrintResult(this.printResult);
    }

}
