/*
 * Extends the controller's listener with start, stop and error callbacks without arguments.
 */
package com.bbpos.wisepad;

interface PadStateListener extends WisePadController.WisePadControllerListener {
    void onStart();

    void onStop();

    void onError();
}
