/*
 * Passes the stored location string to onReturnCAPKLocation on the static listener current at run
 * time; the controller argument is unused.
 */
package com.bbpos.wisepad;

final class CapkLocationCallbackTask implements Runnable {
    private final String location;
    CapkLocationCallbackTask(WisePadController controller,String str) {
        super();
        this.location = str;
    }

    public void run() {
        WisePadController.listener.onReturnCAPKLocation(this.location);
    }
}
