/*
 * When run, asks the controller's static listener to check server connectivity through
 * onRequestCheckServerConnectivity, passing no data.
 */
package com.bbpos.wisepad;

final class CheckServerConnectivityRequestNotifier implements Runnable {

    CheckServerConnectivityRequestNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onRequestCheckServerConnectivity();
    }

}
