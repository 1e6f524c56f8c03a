/*
 * Carries one EMV report string and, when run, delivers it to the static listener's
 * onReturnEmvReport.
 */
package com.bbpos.wisepad;

final class EmvReportNotifier implements Runnable {

    private final String emvReport;

    EmvReportNotifier(WisePadController wisePadController, String emvReport) {
        this.emvReport = emvReport;
    }

    public final void run() {
        WisePadController.listener.onReturnEmvReport(this.emvReport);
    }

}
