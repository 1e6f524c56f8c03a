/*
 * Times one response to a sent CommandPacket. It sleeps 1000 ms, or 1500 ms when the packet has
 * over 200 data bytes, and then does nothing if cancel() was called in the meantime. Otherwise it
 * either resends the packet through the CipherTransform, counting the retry, or finishes the
 * transaction.
 */
package com.bbpos.wisepad;

final class ResponseWaiter extends Thread {
    boolean cancelled = false;
    private CommandPacket packet;
    private CipherTransform transaction;

    ResponseWaiter(CipherTransform transaction, CommandPacket packet) {
        this.transaction = transaction;
        this.packet = packet;
    }

    public final void run() {
        int toWait = 1000;
        try {
            if (packet.getData() != null && packet.getData().length > 200) {
                toWait = 1500;
            }

            Thread.sleep(toWait);
        } catch (InterruptedException e) {
            // An interrupt only ends the sleep early; the checks below still run.
            e.printStackTrace();
        }

        if (!this.cancelled) {
            // With a resend requested, one retry is allowed: a timeout with no retries counted
            // resends, and a later one finishes the transaction without reporting an error.
            if (this.transaction.resendRequested) {
                if (this.transaction.retries > 0) {
                    this.transaction.finish();
                    return;
                } else {
                    ++this.transaction.retries;
                    this.transaction.resend(this.packet);
                }
            } else if (this.transaction.retries >= 4) {
                // Commands 126 and 92 report their own false result; any other command gets
                // CRC_ERROR while commandPending is set, and TIMEOUT otherwise.
                if (this.transaction.getCurrentCommand() == 126) {
                    this.transaction.controller.onReturnCancelCheckCardResult(false);
                } else if (this.transaction.getCurrentCommand() == 92) {
                    if (WisePadController.altProtocol) {
                        this.transaction.controller.onReturnEnableInputAmountResult(false);
                    } else {
                        this.transaction.controller.onReturnDisableInputAmountResult(false);
                    }
                } else if (WisePadController.commandPending) {
                    this.transaction.controller.onError(WisePadController.Error.CRC_ERROR, "");
                } else {
                    this.transaction.controller.onError(WisePadController.Error.TIMEOUT, "");
                }

                this.transaction.finish();
            } else {
                this.transaction.retries++;
                this.transaction.resend(this.packet);
            }
        }

    }

    // Marks the waiter as cancelled so that it no longer reacts after its delay
    static void cancel(ResponseWaiter waiter) {
        waiter.cancelled = true;
    }
}
