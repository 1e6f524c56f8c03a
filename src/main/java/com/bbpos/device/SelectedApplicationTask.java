package com.bbpos.device;

/**
 * Runnable that passes the stored application index to the owner's listener through
 * onRequestValue.
 */
final class SelectedApplicationTask implements Runnable {
    private BBDeviceController owner;

    private final int index;

    SelectedApplicationTask(BBDeviceController owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void run() {
        // The index is copied at construction, so the value delivered is the one the task was
        // created with.
        this.owner.listener.onRequestValue(this.index);
    }
}
