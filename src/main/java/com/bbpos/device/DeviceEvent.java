package com.bbpos.device;

/**
 * A CAPK record as the reader keeps it: where it is stored, the RID and key index it belongs to,
 * and the key itself. Every field is a hex string.
 */
public class DeviceEvent {
	/**
	 * Values stay the hex text they came as; nothing here parses or checks them.
	 */
	public String location;
	public String rid;
	public String index;
	public String exponent;
	public String size;
	public String modulus;
	public String checksum;
}
