/*
 * Holds the online process data string and, when run, passes it unchanged to
 * onRequestOnlineProcess on the controller's static listener.
 */
package com.bbpos.wisepad;

final class OnlineProcessRequestNotifier implements Runnable {

    private final String onlineProcessData;

    OnlineProcessRequestNotifier(WisePadController wisePadController, String onlineProcessData) {
        this.onlineProcessData = onlineProcessData;
    }

    public final void run() {
        WisePadController.listener.onRequestOnlineProcess(this.onlineProcessData);
    }

}
