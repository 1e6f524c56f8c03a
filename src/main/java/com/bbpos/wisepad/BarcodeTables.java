package com.bbpos.wisepad;

import java.util.Hashtable;

/**
 * Code 39 and Code 128 symbols as module strings, "1" a dark module and "0" a light one, with
 * the index of each character that can be encoded. getBarcodeCommand adds the start, stop and
 * check patterns.
 */
final class BarcodeTables {

	/**
	 * The Code 39 characters in the order of their values.
	 */
	private static final String CODE39_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

	/**
	 * For each Code 39 character, its nine elements (bar, space, bar, ...), 1 for a wide element
	 * (two modules) and 0 for a narrow one.
	 */
	private static final String[] CODE39_ELEMENTS = {
		"000110100", "100100001", "001100001", "101100000", "000110001", "100110000", "001110000",
		"000100101", "100100100", "001100100", "100001001", "001001001", "101001000", "000011001",
		"100011000", "001011000", "000001101", "100001100", "001001100", "000011100", "100000011",
		"001000011", "101000010", "000010011", "100010010", "001010010", "000000111", "100000110",
		"001000110", "000010110", "110000001", "011000001", "111000000", "010010001", "110010000",
		"011010000", "010000101", "110000100", "011000100", "010101000", "010100010", "010001010",
		"000101010"
	};

	/**
	 * For each Code 128 value, the widths in modules of its three bars and three spaces.
	 */
	private static final String[] CODE128_WIDTHS = {
		"212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212",
		"221213", "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221",
		"223211", "221132", "221231", "213212", "223112", "312131", "311222", "321122", "321221",
		"312212", "322112", "322211", "212123", "212321", "232121", "111323", "131123", "131321",
		"112313", "132113", "132311", "211313", "231113", "231311", "112133", "112331", "132131",
		"113123", "113321", "133121", "313121", "211331", "231131", "213113", "213311", "213131",
		"311123", "311321", "331121", "312113", "312311", "332111", "314111", "221411", "431111",
		"111224", "111422", "121124", "121421", "141122", "141221", "112214", "112412", "122114",
		"122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111", "111242",
		"121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
		"214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311",
		"113141", "114131", "311141", "411131", "211412", "211214", "211232"
	};

	static final Hashtable<Character, Integer> code39Indices = new Hashtable<Character, Integer>();
	static final String[] code39Patterns = new String[CODE39_ELEMENTS.length];
	/**
	 * Code set B: the characters from space to DEL, each at its value.
	 */
	static final Hashtable<Character, Integer> code128Indices = new Hashtable<Character, Integer>();
	static final String[] code128Patterns = new String[CODE128_WIDTHS.length];

	static {
		// Example: '0' is "000110100", giving 1 0 1 00 11 0 11 0 1, that is "101001101101": 12
		// modules, since each entry has three wide elements.
		for (int i = 0; i < CODE39_ELEMENTS.length; i++) {
			StringBuilder pattern = new StringBuilder();
			for (int k = 0; k < 9; k++) {
				String module = k % 2 == 0 ? "1" : "0";
				pattern.append(module);
				if (CODE39_ELEMENTS[i].charAt(k) == '1') {
					pattern.append(module);
				}
			}
			code39Patterns[i] = pattern.toString();
			// A character not in the list, such as a lowercase letter, has no entry, so get
			// returns null.
			code39Indices.put(CODE39_CHARACTERS.charAt(i), i);
		}
		// Example: value 0, "212222", becomes 11 0 11 00 11 00, that is "11011001100": 11 modules.
		for (int i = 0; i < CODE128_WIDTHS.length; i++) {
			StringBuilder pattern = new StringBuilder();
			for (int k = 0; k < 6; k++) {
				// The digit character minus '0' is the width in modules.
				for (int n = CODE128_WIDTHS[i].charAt(k) - '0'; n > 0; n--) {
					pattern.append(k % 2 == 0 ? '1' : '0');
				}
			}
			code128Patterns[i] = pattern.toString();
		}
		// The counter is a char, so the loop ends once it passes 127. Space maps to 0, 'A' (65) to
		// 33 and DEL to 95.
		for (char c = ' '; c <= 127; c++) {
			code128Indices.put(c, c - ' ');
		}
	}

	private BarcodeTables() {
	}
}
