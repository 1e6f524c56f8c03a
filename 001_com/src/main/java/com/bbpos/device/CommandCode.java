package com.bbpos.device;

/**
 * The command codes of the reader protocol, and the query type a QUERY_INFO command carries in
 * its DF59 tag.
 */
final class CommandCode {
	static final byte QUERY_INFO = (byte) 0x01;
	static final byte READ_CAPK = (byte) 0x02;
	static final byte UPDATE_CONFIG = (byte) 0x03;
	static final byte SET_SELECTION = (byte) 0x04;

	static final byte QUERY_INFO_TYPE = (byte) 0x01;

	private CommandCode() {
	}
}
