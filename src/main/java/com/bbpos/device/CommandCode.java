package com.bbpos.device;

/**
 * The codes of the reader protocol: the command codes, the query type a QUERY_INFO command carries
 * in its DF59 tag, the result codes an answer carries in its first parameter byte and the codes of
 * the reader's own notices. ResponseDispatcher describes the frames they go in.
 */
final class CommandCode {
	static final byte QUERY_INFO = (byte) 0x01;
	static final byte READ_CAPK = (byte) 0x02;
	static final byte UPDATE_CONFIG = (byte) 0x03;
	static final byte SET_SELECTION = (byte) 0x04;

	/**
	 * The card check, EMV transaction, PIN, phone number and print commands. Those from CHECK_CARD
	 * to START_PRINTING wait for the user (waitsForUser); the others are answered at once.
	 */
	static final byte CHECK_CARD = (byte) 0x10;
	static final byte START_EMV = (byte) 0x11;
	static final byte START_PIN_ENTRY = (byte) 0x12;
	static final byte GET_PHONE_NUMBER = (byte) 0x13;
	static final byte START_PRINTING = (byte) 0x14;
	static final byte CANCEL_CHECK_CARD = (byte) 0x18;
	static final byte SET_AMOUNT = (byte) 0x19;
	static final byte CANCEL_SET_AMOUNT = (byte) 0x1A;
	static final byte ENABLE_INPUT_AMOUNT = (byte) 0x1B;
	static final byte DISABLE_INPUT_AMOUNT = (byte) 0x1C;
	static final byte SELECT_APPLICATION = (byte) 0x1D;
	static final byte CANCEL_SELECT_APPLICATION = (byte) 0x1E;
	static final byte ONLINE_RESULT = (byte) 0x1F;
	static final byte TERMINAL_TIME = (byte) 0x20;
	static final byte FINAL_CONFIRM = (byte) 0x21;
	static final byte VERIFY_ID = (byte) 0x22;
	static final byte DEVICE_STATUS = (byte) 0x23;
	static final byte BYPASS_PIN_ENTRY = (byte) 0x24;
	static final byte CANCEL_PIN_ENTRY = (byte) 0x25;
	static final byte PIN_ENTRY_RESULT = (byte) 0x26;
	static final byte CANCEL_PHONE_NUMBER = (byte) 0x27;
	static final byte PRINT_DATA = (byte) 0x28;
	/**
	 * Marks a raw command (sendRawCommand): its data goes out as it is, and no frame carries
	 * this code.
	 */
	static final byte RAW = (byte) 0x7F;

	/**
	 * Same value as QUERY_INFO but a different field: the DF59 tag's value, not a frame code.
	 */
	static final byte QUERY_INFO_TYPE = (byte) 0x01;

	/**
	 * Results: success, failure; the reader does not know the command; it refused the command's
	 * data.
	 */
	static final byte STATUS_OK = (byte) 0x00;
	static final byte STATUS_FAILED = (byte) 0x01;
	/**
	 * As Java bytes these results, and every code from 0x80 up, are negative.
	 */
	static final byte STATUS_NOT_SUPPORTED = (byte) 0xF0;
	static final byte STATUS_INPUT_INVALID = (byte) 0xF1;
	/** The command was cancelled: it ends with nothing to report (its cancel's answer tells). */
	static final byte STATUS_CANCELLED = (byte) 0xF2;

	/**
	 * The reader's notices; codes from NOTICE on are notices.
	 */
	static final byte NOTICE = (byte) 0x80;
	/**
	 * Same value as NOTICE. As a signed byte 0x80 is -128, the smallest, so an order test against
	 * NOTICE has to compare unsigned values.
	 */
	static final byte BATTERY = (byte) 0x80;
	static final byte SLEEP = (byte) 0x81;
	static final byte WAKE = (byte) 0x82;
	static final byte SHUTDOWN = (byte) 0x83;
	static final byte POWER_BUTTON = (byte) 0x84;
	static final byte RESET = (byte) 0x85;

	/**
	 * The commands of the CAPK, EMV report, log and card data, settings read, ICC and key commands.
	 */
	static final byte CAPK_LIST = (byte) 0x30;
	static final byte CAPK_DETAIL = (byte) 0x31;
	static final byte UPDATE_CAPK = (byte) 0x32;
	static final byte EMV_REPORT_LIST = (byte) 0x33;
	static final byte EMV_REPORT = (byte) 0x34;
	static final byte EMV_LOAD_LOG = (byte) 0x35;
	static final byte EMV_TRANSACTION_LOG = (byte) 0x36;
	static final byte EMV_CARD_DATA = (byte) 0x37;
	static final byte EMV_CARD_NUMBER = (byte) 0x38;
	static final byte EMV_CARD_BALANCE = (byte) 0x39;
	static final byte MAG_STRIPE_CARD_NUMBER = (byte) 0x3A;
	static final byte READ_CONFIG = (byte) 0x3B;
	static final byte POWER_ON_ICC = (byte) 0x3C;
	static final byte POWER_OFF_ICC = (byte) 0x3D;
	static final byte SEND_APDU = (byte) 0x3E;
	static final byte ENCRYPT_DATA = (byte) 0x3F;
	static final byte ENCRYPT_PIN = (byte) 0x40;
	static final byte INJECT_SESSION_KEY = (byte) 0x41;

	/**
	 * The reader's requests and results while a card check, an EMV transaction or a print runs
	 * (90 to A0), notices as the above.
	 */
	static final byte WAITING_FOR_CARD = (byte) 0x90;
	static final byte START_EMV_RESULT = (byte) 0x91;
	static final byte AMOUNT_REQUEST = (byte) 0x92;
	static final byte AMOUNT_CONFIRMED = (byte) 0x93;
	static final byte AMOUNT_ENTERED = (byte) 0x94;
	static final byte APPLICATION_REQUEST = (byte) 0x95;
	static final byte PIN_REQUEST = (byte) 0x96;
	static final byte ONLINE_REQUEST = (byte) 0x97;
	static final byte TERMINAL_TIME_REQUEST = (byte) 0x98;
	static final byte FINAL_CONFIRM_REQUEST = (byte) 0x99;
	static final byte VERIFY_ID_REQUEST = (byte) 0x9A;
	static final byte DISPLAY_TEXT = (byte) 0x9B;
	static final byte CLEAR_DISPLAY = (byte) 0x9C;
	static final byte CARD_DATA_REQUEST = (byte) 0x9D;
	static final byte BATCH_DATA = (byte) 0x9E;
	static final byte REVERSAL_DATA = (byte) 0x9F;
	static final byte PRINT_REQUEST = (byte) 0xA0;

	/**
	 * Whether the command waits for the user: its answer comes once the user has acted.
	 */
	static boolean waitsForUser(byte code) {
		// Signed comparison: every code from 0x80 up is negative and so never falls in this range.
		return code >= CHECK_CARD && code <= START_PRINTING;
	}

	/**
	 * On the audio jack, the commands of the long frames (WisePadController's) on the signal: the
	 * one that carries a frame of this protocol, and the older readers' setting request (their
	 * protocol's 50), which the link opens with.
	 */
	static final byte AUDIO_FRAME = (byte) 0x60;
	static final byte SETTING_REQUEST = (byte) 0x50;

	/**
	 * Holds constants only; never instantiated.
	 */
	private CommandCode() {
	}
}
