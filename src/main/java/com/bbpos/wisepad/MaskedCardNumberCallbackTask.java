/*
 * Reports the masked PAN taken from the stored TLV string to onReturnEmvCardNumber, or an empty
 * string when the success flag is false.
 */
package com.bbpos.wisepad;

final class MaskedCardNumberCallbackTask implements Runnable {
    private final boolean success;
	private final String tlvData;
    MaskedCardNumberCallbackTask(WisePadController controller,boolean z, String str) {
        super();
        this.success = z;
        this.tlvData = str;
    }

    public void run() {
		if (!this.success) {
			WisePadController.listener.onReturnEmvCardNumber("");
			return;
		}
		String panString = (String) WisePadController.decodeTlv(
				this.tlvData).get("maskedPAN");
		if (panString == null)
			panString = "";
		// Both cases of f become X, then trailing Xs are stripped; for example "123456FFFF1234F"
		// becomes "123456XXXX1234X" and then "123456XXXX1234".
		panString = panString.replaceAll("f", "X");
		panString = panString.replaceAll("F", "X");
		while (panString.endsWith("X"))
			panString = panString.substring(0, panString.length() - 1);
		WisePadController.listener.onReturnEmvCardNumber(panString);
	}
}
