package com.bbpos.wisepad;

/**
 * A certification authority public key record as the reader keeps it; every field is hex text.
 */
public class CAPK {
	/**
	 * Public fields with no checks; each stays null until something fills it.
	 */
	public String location;
	public String rid;
	public String index;
	public String exponent;
	public String size;
	public String modulus;
	public String checksum;
}
