/*
 * Passes the stored PhoneEntryResult and phone number string together to onReturnPhoneNumber on
 * the static listener as set when run; the controller argument is unused.
 */
package com.bbpos.wisepad;

final class PhoneNumberCallbackTask implements Runnable {
    private final WisePadController.PhoneEntryResult result;
	private final String phoneNumber;

    PhoneNumberCallbackTask(WisePadController controller, WisePadController.PhoneEntryResult phoneEntryResult, String str) {
        super();
        this.result = phoneEntryResult;
        this.phoneNumber = str;
    }

    public void run() {
        WisePadController.listener.onReturnPhoneNumber(this.result, this.phoneNumber);
    }
}
