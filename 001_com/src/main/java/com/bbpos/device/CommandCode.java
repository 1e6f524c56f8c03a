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
	 * Marks a raw command (startDeviceCommandR): its data goes out as it is, and no frame carries
	 * this code.
	 */
	static final byte RAW = (byte) 0x7F;

	static final byte QUERY_INFO_TYPE = (byte) 0x01;

	/**
	 * Results: success, failure; the reader does not know the command; it refused the command's
	 * data.
	 */
	static final byte STATUS_OK = (byte) 0x00;
	static final byte STATUS_FAILED = (byte) 0x01;
	static final byte STATUS_NOT_SUPPORTED = (byte) 0xF0;
	static final byte STATUS_INPUT_INVALID = (byte) 0xF1;

	/**
	 * The reader's notices; codes from NOTICE on are notices.
	 */
	static final byte NOTICE = (byte) 0x80;
	static final byte BATTERY = (byte) 0x80;
	static final byte SLEEP = (byte) 0x81;
	static final byte WAKE = (byte) 0x82;
	static final byte SHUTDOWN = (byte) 0x83;
	static final byte POWER_BUTTON = (byte) 0x84;
	static final byte RESET = (byte) 0x85;

	/**
	 * The commands of the CAPK, EMV report, log and card data, settings read, ICC and key jobs.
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

	private CommandCode() {
	}
}
