package com.bbpos.device;

import java.util.List;

/**
 * Runnable that hands the stored list to the owner's listener through onReturnCapkList when run.
 */
final class ListResultTask implements Runnable {
    private BBDeviceController owner;

    private final List list;

    ListResultTask(BBDeviceController owner, List list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public final void run() {
        // The list reference is handed over uncopied, so changes made before run reach the
        // listener.
        this.owner.listener.onReturnCapkList(this.list);
    }
}
