package com.bbpos.device;

import java.util.List;

/**
 * The flag passed in is stored but not used; run hands the list to the owner's listener through
 * onRequestSelectApplication.
 */
final class RequestSelectApplicationTask implements Runnable {
    private BBDeviceController owner;

    private final List list;
    private final boolean flag;

    RequestSelectApplicationTask(BBDeviceController owner, List list, boolean flag) {
        this.owner = owner;
        this.list = list;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // The list is passed by reference, not copied, so changes made to it before run reach the
        // listener.
        this.owner.listener.onRequestSelectApplication(this.list);
    }
}
