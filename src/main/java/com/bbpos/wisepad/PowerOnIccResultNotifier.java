/*
 * Captures the ICC power-on outcome as a success flag, ATR and ATS strings and an int result code,
 * then on run forwards all four in that order to onReturnPowerOnIccResult on the static listener.
 */
package com.bbpos.wisepad;

final class PowerOnIccResultNotifier implements Runnable {

    private final boolean powerOnSuccess;
    private final String atr;
    private final String ats;
    private final int resultCode;

    PowerOnIccResultNotifier(WisePadController wisePadController, boolean powerOnSuccess, String atr, String ats, int resultCode) {
        this.powerOnSuccess = powerOnSuccess;
        this.atr = atr;
        this.ats = ats;
        this.resultCode = resultCode;
    }

    public final void run() {
        WisePadController.listener.onReturnPowerOnIccResult(this.powerOnSuccess, this.atr, this.ats, this.resultCode);
    }

}
