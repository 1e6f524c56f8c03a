/*
 * Hands the amount stored on EmvSwipeDriver to the reader once. In EMV mode it goes as a parameter
 * table to the EMV controller's setAmount; otherwise it goes as a 0x04 frame. In both paths the
 * stored values are cleared before the send.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;

import java.util.Hashtable;

/**
 * Answers the reader's amount request with the amount startTransaction stored (command 0x04 with
 * buildTransactionData). The stored amount is then cleared, so a later request goes to the
 * listener.
 */
final class SetAmountTask implements Runnable {
	private EmvSwipeDriver device;

	SetAmountTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			TransactionTypeEnum type = EventConverter.toTransactionType(EmvSwipeDriver.transactionType);
			// When EventConverter cannot map the stored transaction type, it returns null and the
			// task reports INPUT_INVALID; the stored amount is then left in place.
			if (type == null) {
				device.onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("amount", EmvSwipeDriver.amount);
			params.put("cashbackAmount", EmvSwipeDriver.cashbackAmount);
			params.put("currencyCode", EmvSwipeDriver.currencyCode);
			params.put("transactionType", type);
			clearAmount();
			EmvSwipeDriver.emvController.setAmount(params);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] payload = EmvSwipeDriver.buildTransactionData();
		// The payload is built before the stored amount is cleared. The amount stays cleared even
		// if the send then fails with DEVICE_BUSY.
		clearAmount();
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x04, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}

	private static void clearAmount() {
		EmvSwipeDriver.amount = "0";
		EmvSwipeDriver.cashbackAmount = "0";
		EmvSwipeDriver.currencyCode = "";
		EmvSwipeDriver.clearTransactionType(null);
	}
}
