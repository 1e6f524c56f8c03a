package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that delivers a flag and a table to the owner's listener through onReturnSettingResult when
 * run.
 */
final class SettingResultTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;
    private final Hashtable table;

    SettingResultTask(BBDeviceController owner, boolean flag, Hashtable table) {
        this.owner = owner;
        this.flag = flag;
        this.table = table;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnSettingResult(
                this.flag,
                this.table
        );
    }
}
