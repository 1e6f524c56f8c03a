/*
 * Captures whether encryption succeeded together with a result table; running it forwards both,
 * flag first, to onReturnEncryptDataResult on the listener WisePadController holds at run time.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class EncryptDataResultNotifier implements Runnable {

    private final boolean encryptSuccess;
    private final Hashtable encryptDataResult;

    EncryptDataResultNotifier(WisePadController wisePadController, boolean encryptSuccess, Hashtable encryptDataResult) {
        this.encryptSuccess = encryptSuccess;
        this.encryptDataResult = encryptDataResult;
    }

    public final void run() {
        WisePadController.listener.onReturnEncryptDataResult(this.encryptSuccess, this.encryptDataResult);
    }

}
