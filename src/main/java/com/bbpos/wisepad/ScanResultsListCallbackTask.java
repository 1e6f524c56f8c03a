/*
 * Passes the stored List reference to onReturnScanResults when run, the same call that
 * ScanResultsCallbackTask makes.
 */
package com.bbpos.wisepad;

import java.util.List;

final class ScanResultsListCallbackTask implements Runnable {
    private final List results;
    ScanResultsListCallbackTask(WisePadController controller,List list) {
        super();
        this.results = list;
    }

    public void run() {
        WisePadController.listener.onReturnScanResults(this.results);
    }
}
