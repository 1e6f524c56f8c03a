/*
 * Holds an ErrorType and a message fixed at construction; when run, it passes both to the owner's
 * listener through onError, error first and message second.
 */
package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ErrorType;

final class MessageEventTask implements Runnable {
    private BBDeviceController owner;

    private final ErrorType error;
    private final String message;


    MessageEventTask(BBDeviceController owner, ErrorType error, String message) {
        this.owner = owner;
        this.error = error;
        this.message = message;
    }

    @Override
    public final void run() {
        this.owner.listener.onError(
                this.error,
                this.message
        );
    }
}
