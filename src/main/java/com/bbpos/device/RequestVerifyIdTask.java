package com.bbpos.device;

/**
 * Runnable that passes the stored string to the listener through onRequestVerifyId when run.
 */
final class RequestVerifyIdTask implements Runnable {
    private BBDeviceController owner;

    private final String string;


    RequestVerifyIdTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {

        // string goes on as stored, null included; the listener is read only at run time.
        this.owner.listener.onRequestVerifyId(
                this.string
        );
    }
}
