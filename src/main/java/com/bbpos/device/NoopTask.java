/*
 * Runnable whose run does nothing; the owner argument is not kept.
 */
package com.bbpos.device;

final class NoopTask implements Runnable {

    NoopTask(BBDeviceController owner) {
    }

    @Override
    public final void run() {
    }
}
