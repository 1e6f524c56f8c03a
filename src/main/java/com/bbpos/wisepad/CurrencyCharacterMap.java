package com.bbpos.wisepad;

import java.util.Hashtable;

/**
 * The bytes the reader's display takes for each currency character: its character code.
 */
final class CurrencyCharacterMap {
	/**
	 * A character missing here gives null, which HexUtil.toHexString turns into "".
	 */
	static final Hashtable characterBytes = new Hashtable();

	static {
		characterBytes.put(WisePadController.CurrencyCharacter.DOLLAR, new byte[] {'$'});
	}

	private CurrencyCharacterMap() {
	}
}
