/*
 * Delivers a check-card result and its Hashtable to onReturnCheckCardResult on the static listener
 * current at run time.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class CheckCardResultCallbackTask implements Runnable {
    private final WisePadController.CheckCardResult result;
    private final Hashtable data;

    CheckCardResultCallbackTask(WisePadController controller, WisePadController.CheckCardResult checkCardResult, Hashtable hashtable) {
        super();
        this.result = checkCardResult;
        this.data = hashtable;
    }

    public void run() {
        // ICC and MCR results wait 100 ms before delivery, while others go out at once; an
        // interrupt only cuts the wait short.
        if (this.result == WisePadController.CheckCardResult.ICC) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        } else if (this.result == WisePadController.CheckCardResult.MCR) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e2) {
            }
        }
        WisePadController.listener.onReturnCheckCardResult(this.result, this.data);
    }
}
