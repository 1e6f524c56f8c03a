package com.elvevo.core;

import com.elvevo.core.common.enums.CoreMessage;

import java.util.ArrayList;

/**
 * The host's side of the core: Nomad reports to it, and the host shows or forwards what it gets.
 */
public interface Terminal {

	/**
	 * Asks the host to show this message to the user.
	 */
	void sendUserMessages(CoreMessage message);

	/**
	 * Hands over the reversal TLV the reader returned.
	 */
	void sendTransactionReversal(String reversal);

	/**
	 * Asks the host to pick the reader from the Bluetooth devices found.
	 */
	void sendSelectBluetoothRequired(ArrayList deviceList);
}
