/*
 * Converts between hex strings and bytes around a block cipher whose transformation name is
 * assembled from byte arrays held in other classes. encryptHex and decryptHex turn hex into bytes,
 * run encryptCbc or decryptChained, and return lowercase hex. encryptWithPadding pads first and
 * then calls encryptCbc. Keys of 8, 16 or 24 bytes are first widened to 24 bytes by
 * toTripleDesKey. encryptCbc chains blocks itself, starting from a zero block, and decryptChained
 * undoes that same chaining after decrypting, so one reverses the other.
 */
package com.bbpos.wisepad;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class DesCryptoUtil {

	protected static final byte[] keyFragment = {
		(byte)0xf6,
		(byte)0x41,
		(byte)0x5f,
		(byte)0x15,
	};

	// An 8-byte key becomes 16 bytes: the key followed by its bitwise complement
	protected static String expandHalfKey(String key) {
		byte[] keyBytes = HexUtil.hexToBytes(key);
		byte[] tmpKey = new byte[16];
		int i;
		if(keyBytes.length==8) {
			for(i=0; i<8; i++) {
				tmpKey[i] = keyBytes[i];
				// Example: a key byte 0x0F stays 0x0F in the first half and becomes 0xF0 at the
				// same position in the second half.
				tmpKey[8+i] = (byte) ~keyBytes[i];
			}
		}
		key = HexUtil.toHexString(tmpKey);
		return key;
	}

	/**
	 * Widens the key to 24 bytes. An 8-byte key K becomes K K K, a 16-byte key K1 K2 becomes K1 K2
	 * K1, and a 24-byte key is copied unchanged.
	 */
	private static byte[] toTripleDesKey(byte[] key) {
		byte[] ret = new byte[24];
		int i;

		if(key.length==8) {
			for(i=0;i<8;i++) {
				ret[i] = key[i];
				ret[i+8] = key[i];
				ret[i+16] = key[i];
			}
		}
		else if(key.length==16) {
			for(i=0; i<8; i++) {
				ret[i] = key[i];
				ret[i+8] = key[i+8];
				ret[i+16] = key[i];
			}
		}
		else if(key.length==24) {
			for(i=0;i<24;i++) {
				ret[i] = key[i];
			}
		}

		return ret;
	}

	private static String bytesToHex(byte[] b) {
		String hex ="";
		for(int i=0; i<b.length; i++){
			// The 0x0f masks stop a negative byte from sign-extending, so each byte gives exactly
			// two lowercase hex digits. Example: (byte)0xAB gives "ab".
			hex += Integer.toString((b[i]>>4)&0x0f,16);
			hex += Integer.toString(b[i]&0x0f,16);
		}
		return hex;
	}

	private static byte[] hexToBytes(String hex) {
		// Reads two characters per byte, so an odd-length string makes substring throw on the last
		// pair.
		byte[] data = new byte[hex.length()/2];
		for (int i=0; i<hex.length(); i+=2) {
			data[i/2] = (byte) Integer.parseInt(hex.substring(i, i+2), 16);
		}
		return data;
	}

	protected static byte[] encryptWithPadding(byte[] plainText, byte[] key) {
		// Padding is always added, 1 to 8 bytes, each equal to the pad count. Example: 13 bytes
		// gets 3 bytes of 0x03 to make 16, and 16 bytes gets 8 bytes of 0x08 to make 24.
		int paddingLength = 8 - (plainText.length % 8);

		byte[] tmp = new byte[plainText.length+paddingLength];
		System.arraycopy(plainText, 0, tmp, 0, plainText.length);
		for(int i=0; i<paddingLength; i++) {
			tmp[tmp.length-1-i] = (byte)paddingLength;
		}
		plainText = tmp;

		return encryptCbc(plainText, key);
	}

	protected static String encryptHex(String message, String key) {
		byte[] temp1 = encryptCbc(hexToBytes(message), hexToBytes(key));
		return bytesToHex(temp1);
	}

	protected static String decryptHex(String message, String key) {
		byte[] temp1 = decryptChained(hexToBytes(message), hexToBytes(key));
		return bytesToHex(temp1);
	}

	private static byte[] encryptCbc(byte[] plainText, byte[] key) {
		// The three name pieces are copied end to end into 21 bytes. These copies run before the
		// try, so a size mismatch throws to the caller.
		byte[] paramByteArray = new byte[14+7];
		System.arraycopy(CommandQueue.algorithmBytes, 0, paramByteArray, 0, CommandQueue.algorithmBytes.length);
		System.arraycopy(WisePadController.prefixBytes, 0, paramByteArray, CommandQueue.algorithmBytes.length, WisePadController.prefixBytes.length);
		System.arraycopy(CipherTransform.suffixBytes, 0, paramByteArray, CommandQueue.algorithmBytes.length+WisePadController.prefixBytes.length, CipherTransform.suffixBytes.length);
		byte[] paramByteArrayBlockCheck = new byte[7];
		System.arraycopy(CommandQueue.algorithmBytes, 0, paramByteArrayBlockCheck, 0, paramByteArrayBlockCheck.length-1);

		// The key's algorithm name comes from the leading bytes of the same array that starts the
		// transformation name.
		SecretKeySpec secretKeySpec = new SecretKeySpec(toTripleDesKey(key), new String(paramByteArrayBlockCheck));
		try {
			Cipher c = Cipher.getInstance(new String(paramByteArray));
			c.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			byte[] rstBytes = new byte[plainText.length];

			byte[] tmpBytes = null;
			byte[] iv = new byte[8];
			byte[] tmp = new byte[8]; // cbc
			// The input must be a multiple of 8 bytes. Otherwise the read past the end is caught
			// below, and null is returned.
			for (int offset=0; offset<plainText.length; offset+=8) {
				tmpBytes = new byte[8];
				for (int i=0; i<8; i++) {
					tmpBytes[i] = (byte) (plainText[offset+i] ^ tmp[i]);
				}

				iv = tmpBytes;

				// Each block is XORed with the previous block's output and then encrypted on its
				// own. The first block is XORed with zeros.
				byte[] result = c.doFinal(iv);
				tmp = result; // cbc
				for (int i=0; i<8; i++) {
					rstBytes[offset+i] = result[i];
				}
			}

			return rstBytes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] decryptChained(byte[] cipherText, byte[] key) {
		byte[] paramByteArray = new byte[14+7];
		System.arraycopy(CommandQueue.algorithmBytes, 0, paramByteArray, 0, CommandQueue.algorithmBytes.length);
		System.arraycopy(WisePadController.prefixBytes, 0, paramByteArray, CommandQueue.algorithmBytes.length, WisePadController.prefixBytes.length);
		System.arraycopy(CipherTransform.suffixBytes, 0, paramByteArray, CommandQueue.algorithmBytes.length+WisePadController.prefixBytes.length, CipherTransform.suffixBytes.length);
		byte[] paramByteArrayBlockCheck = new byte[7];
		System.arraycopy(CommandQueue.algorithmBytes, 0, paramByteArrayBlockCheck, 0, paramByteArrayBlockCheck.length-1);

		SecretKeySpec secretKeySpec = new SecretKeySpec(toTripleDesKey(key), new String(paramByteArrayBlockCheck));

		try {
			Cipher c = Cipher.getInstance(new String(paramByteArray));
			c.init(Cipher.DECRYPT_MODE, secretKeySpec);
			// All blocks are decrypted in one call, and the chaining is removed afterwards. Any of
			// the caught exceptions yields null.
			byte[] rstBytes = c.doFinal(cipherText);
			// undo the chaining: every block after the first is XORed with the previous ciphertext block
			for(int i=8; i<rstBytes.length; i++) {
				rstBytes[i] = (byte) (rstBytes[i] ^ cipherText[(i-8)]);
			}
			return rstBytes;
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} 
		return null;
	}
}
