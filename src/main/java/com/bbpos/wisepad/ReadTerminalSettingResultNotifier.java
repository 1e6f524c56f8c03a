/*
 * Pairs a TerminalSettingStatus with a setting value string; when run, both go, status first, to
 * onReturnReadTerminalSettingResult on the listener that WisePadController holds at that moment,
 * read only then.
 */
package com.bbpos.wisepad;

final class ReadTerminalSettingResultNotifier implements Runnable {

    private final WisePadController.TerminalSettingStatus terminalSettingStatus;
    private final String terminalSettingValue;

    ReadTerminalSettingResultNotifier(WisePadController wisePadController, WisePadController.TerminalSettingStatus terminalSettingStatus, String terminalSettingValue) {
        this.terminalSettingStatus = terminalSettingStatus;
        this.terminalSettingValue = terminalSettingValue;
    }

    public final void run() {
        WisePadController.listener.onReturnReadTerminalSettingResult(this.terminalSettingStatus, this.terminalSettingValue);
    }

}
