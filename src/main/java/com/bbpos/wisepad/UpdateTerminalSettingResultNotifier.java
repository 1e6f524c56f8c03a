/*
 * Holds the TerminalSettingStatus of a setting update and, when run, reports it through
 * onReturnUpdateTerminalSettingResult on whichever listener WisePadController holds when run
 * executes.
 */
package com.bbpos.wisepad;

final class UpdateTerminalSettingResultNotifier implements Runnable {

    private final WisePadController.TerminalSettingStatus terminalSettingStatus;

    UpdateTerminalSettingResultNotifier(WisePadController wisePadController, WisePadController.TerminalSettingStatus terminalSettingStatus) {
        this.terminalSettingStatus = terminalSettingStatus;
    }

    public final void run() {
        WisePadController.listener.onReturnUpdateTerminalSettingResult(this.terminalSettingStatus);
    }

}
