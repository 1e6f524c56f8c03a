package com.bbpos.callback;

/**
 * One CAPK record as the driver reads and writes it. Each field holds the hex value of the tag in
 * its name: df824a the location, df824b the RID, index the key index (9F22), df824d the exponent,
 * df8250 the key size, df824e the modulus and checksum the SHA-1 checksum (DF824F).
 */
public class CapkDetail {
	public String df824a;
	public String df824b;
	public String index;
	public String df824d;
	public String df8250;
	public String df824e;
	public String checksum;

	/**
	 * Prints every field, modulus and checksum included; a null field shows as "null".
	 */
	public String toString() {
		return "location : " + df824a + ", rid : " + df824b + ", index : " + index + ", exponent : " + df824d
				+ ", size : " + df8250 + ", modulus : " + df824e + ", checksum : " + checksum;
	}
}
