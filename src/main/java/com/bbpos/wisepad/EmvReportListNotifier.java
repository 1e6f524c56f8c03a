/*
 * Carries a Hashtable of EMV reports and, when run, passes it unchanged to the static listener's
 * onReturnEmvReportList callback.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class EmvReportListNotifier implements Runnable {

    private final Hashtable reportList;

    EmvReportListNotifier(WisePadController wisePadController, Hashtable reportList) {
        this.reportList = reportList;
    }

    public final void run() {
        WisePadController.listener.onReturnEmvReportList(this.reportList);
    }

}
