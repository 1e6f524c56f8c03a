/*
 * Holds an ArrayList of applications and, when run, passes that list unchanged to
 * onRequestSelectApplication on the controller's static listener.
 */
package com.bbpos.wisepad;

import java.util.ArrayList;

final class SelectApplicationRequestNotifier implements Runnable {

    private final ArrayList applications;

    SelectApplicationRequestNotifier(WisePadController wisePadController, ArrayList applications) {
        this.applications = applications;
    }

    public final void run() {
        WisePadController.listener.onRequestSelectApplication(this.applications);
    }

}
