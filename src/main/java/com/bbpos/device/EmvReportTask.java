package com.bbpos.device;

/**
 * Runnable that passes the stored string to the listener through onReturnEmvReport when run.
 */
final class EmvReportTask implements Runnable {
    private BBDeviceController owner;

    private final String string;


    EmvReportTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {

        // The listener is looked up when run; with none set, run throws NullPointerException.
        this.owner.listener.onReturnEmvReport(
                this.string
        );
    }
}
