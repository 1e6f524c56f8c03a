/*
 * Passes the stored List to onReturnCAPKList when run; the task keeps the caller's reference
 * rather than a copy.
 */
package com.bbpos.wisepad;

import java.util.List;

final class CapkListCallbackTask implements Runnable {
    private final List capkList;

    CapkListCallbackTask(WisePadController controller, List list) {
        super();
        this.capkList = list;
    }

    public void run() {
        WisePadController.listener.onReturnCAPKList(this.capkList);
    }
}
