package com.bbpos.wisepad;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.device.BBDeviceController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class WisePadController {
	protected static final byte[] magicBytes = new byte[] { (byte) 0xcc, (byte) 0x6d, (byte) 0x61,
			(byte) 0x1d };
	protected static byte[] tagBytes = { 67, 66, 47, 78, 111, 80, 97 };

	protected static BBDeviceController bridge;
	protected static boolean bridgeEnabled = false;

	static CommandQueue commandQueue;
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	protected static WisePadController instance;
	private static AudioDeviceManager audioState;
	private static CipherTransform audioChannel;
	static int blockIndex = 0;
	static byte[] blockData;
	static byte[] encryptionData;
	private static ConnectionMode connectionMode;
	protected static boolean requestPending = false;
	protected static boolean busy = false;
	protected static byte commandPrefix;
	private static boolean alternateCardData;
	private static int[] valueTable;
	private static int[] auxValueTable;
	private String deviceAddress = "";

	public static String getApiVersion() {
		return "2.8.2";
	}

	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	public void getCAPKDetail(String location) {
		Logger.debug("[WisePadController] [getCAPKDetail] location : " + location);
		if (bridgeEnabled) {
			bridge.getCAPKDetail(location);
		} else {
			// In audio mode every command first checks that the audio device is ready and reports
			// onAudioDeviceNotFound otherwise.
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}

			if (!TlvUtil.isHexString(location)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			} else {
				Hashtable<String, String> data = new Hashtable<String, String>();
				data.put("location", location);
				if (!TlvUtil.isValidCapkFields(data)) {
					onError(Error.INPUT_INVALID, "Invalid CAPK location");
					return;
				}
			}

			boolean success = true;
			// A leading zero makes the hex string even, e.g. "123" becomes "0123" and is encoded
			// with a length of 2 bytes.
			if (location.length() % 2 != 0)
				location = "0" + location;
			String temp = "";
			temp += "DF824A" + TlvParser.encodeLength(location.length() / 2) + location;
			ByteArrayOutputStream byteBuffer;
			byteBuffer = new ByteArrayOutputStream();
			byteBuffer.write(commandPrefix);
			// temp.length() / 2 is the byte count of the hex string, so this writes all the
			// decoded TLV bytes after the prefix byte.
			byteBuffer.write(HexUtil.hexToBytes(temp), 0, temp.length() / 2);
			// The queue is cleared before each new command so that only this request is
			// outstanding.
			commandQueue.reset();
			success = sendCommand(new CommandPacket((byte) 0x64, byteBuffer.toByteArray()));
			// sendCommand returns false when the command cannot be sent, which is reported as
			// DEVICE_BUSY.
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void findCAPKLocation(Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [findCAPKLocation] data : " + data);
		if (bridgeEnabled) {
			bridge.findCAPKLocation(data);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			String rid = data.get("rid");
			String index = data.get("index");
			// Both rid and index are required; either one missing is rejected before any field
			// validation.
			if (rid == null || index == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			} else {
				if (!TlvUtil.isValidCapkFields(data)) {
					onError(Error.INPUT_INVALID, "Invalid input");
					return;
				}
			}
			boolean success = true;
			String temp = "";
			// The index TLV is placed before the rid TLV in the request.
			if (index.length() % 2 != 0)
				index = "0" + index;
			temp += "9F22" + TlvParser.encodeLength(index.length() / 2) + index;
			if (rid.length() % 2 != 0)
				rid = "0" + rid;
			temp += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;
			ByteArrayOutputStream byteBuffer;
			byteBuffer = new ByteArrayOutputStream();
			byteBuffer.write(commandPrefix);
			byteBuffer.write(HexUtil.hexToBytes(temp), 0, temp.length() / 2);
			commandQueue.reset();
			success = sendCommand(new CommandPacket((byte) 0x66, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}

		}
	}

	public void updateCAPK(CAPK data) {
		Logger.debug("[WisePadController] [getEmvReportList] updateCAPK : " + data);
		if (bridgeEnabled) {
			bridge.updateCAPK(TlvUtil.convertCapk(data));
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			if (!TlvUtil.isValidCapk(data)) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
				return;
			} else if (!TlvUtil.computeChecksum(data).equalsIgnoreCase(data.checksum)) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
				return;
			}
			String fixData = "";
			String temp = "";
			String location = data.location;
			// Each odd-length hex field gets a leading zero so that it decodes to whole bytes,
			// e.g. "A" becomes "0A" with length 1.
			if (location.length() % 2 != 0)
				location = "0" + location;
			temp += "DF824A" + TlvParser.encodeLength(location.length() / 2) + location;
			String rid = data.rid;
			if (rid.length() % 2 != 0)
				rid = "0" + rid;
			temp += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;
			String index = data.index;
			if (index.length() % 2 != 0)
				index = "0" + index;
			temp += "9F22" + TlvParser.encodeLength(index.length() / 2) + index;
			String exponent = data.exponent;
			if (exponent.length() % 2 != 0)
				exponent = "0" + exponent;
			temp += "DF824D" + TlvParser.encodeLength(exponent.length() / 2) + exponent;
			String size = data.size;
			if (size.length() % 2 != 0)
				size = "0" + size;
			temp += "DF8250" + TlvParser.encodeLength(size.length() / 2) + size;
			String modulus = data.modulus;
			if (modulus.length() % 2 != 0)
				modulus = "0" + modulus;
			temp += "DF824E" + TlvParser.encodeLength(modulus.length() / 2) + modulus;
			String checksum = data.checksum;
			if (checksum.length() % 2 != 0)
				checksum = "0" + checksum;
			temp += "DF824F" + TlvParser.encodeLength(checksum.length() / 2) + checksum;
			// The whole CAPK TLV set is kept in blockData and sent in pieces by sendDataBlock,
			// starting again from block 0.
			blockData = HexUtil.hexToBytes(fixData + temp);
			blockIndex = 0;
			sendDataBlock();
		}

	}

	public void getEmvReportList() {
		Logger.debug("[WisePadController] [getEmvReportList]");
		if (bridgeEnabled) {
			bridge.getEmvReportList();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			boolean success;
			commandQueue.reset();
			success = sendCommand(new CommandPacket((byte) 0x6a, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getEmvReport(String applicationIndex) {
		Logger.debug("[WisePadController] [getEmvReport] applicationIndex : " + applicationIndex);
		if (bridgeEnabled) {
			bridge.getEmvReport(applicationIndex);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			String temp = applicationIndex;
			if (temp.length() % 2 != 0)
				temp = "0" + temp;
			temp = "DF24" + TlvParser.encodeLength(temp.length() / 2) + temp;

			boolean success = true;
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			byteBuffer.write(commandPrefix);
			byteBuffer.write(HexUtil.hexToBytes(temp), 0, temp.length() / 2);
			commandQueue.reset();
			success = sendCommand(new CommandPacket((byte) 0x6c, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getMagStripeCardNumber() {
		Logger.debug("[WisePadController] [getMagStripeCardNumber]");
		if (bridgeEnabled) {
			bridge.getMagStripeCardNumber();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void getCAPKList() {
		Logger.debug("[WisePadController] [getCAPKList]");
		if (bridgeEnabled) {
			bridge.getCAPKList();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			boolean success;
			commandQueue.reset();
			success = sendCommand(new CommandPacket((byte) 0x6e, new byte[] { commandPrefix }));

			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void encryptPin(Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [encryptPin] data : " + data);
		if (bridgeEnabled) {
			bridge.encryptPin(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void encryptData(String data) {
		Logger.debug("[WisePadController] [encryptData] data : " + data);
		if (bridgeEnabled) {
			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put("data", data);
			bridge.encryptData(ht);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			// Hex input length must be a multiple of 16 characters, so the decoded data is a whole
			// number of 8-byte blocks, e.g. 32 characters give 16 bytes.
			if (data.length() % 16 != 0) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			// Stored for sendFirmwareBlock, which starts from blockIndex 0; reset together so a
			// previous transfer does not carry over.
			encryptionData = HexUtil.hexToBytes(data);
			blockIndex = 0;
			sendFirmwareBlock();
		}
	}

	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		Logger.debug("[WisePadController] [encryptDataWithSettings] data : " + data);
		if (bridgeEnabled) {
			try {
				// Enum settings are replaced in the caller's table by the values the bridge
				// expects, so the map passed in is changed; a wrong type causes a
				// ClassCastException, reported as INPUT_INVALID.
				if (data.containsKey("encryptionMethod")) {// encryptionMethod
					data.put("encryptionMethod",
							TlvUtil.encryptionMethodValue((EncryptionMethod) data.get("encryptionMethod")));
				}
				if (data.containsKey("encryptionKeySource")) {// encryptionKeySource
					data.put("encryptionKeySource",
							TlvUtil.keySourceValue((EncryptionKeySource) data.get("encryptionKeySource")));
				}
				if (data.containsKey("encryptionPaddingMethod")) {// encryptionPaddingMethod
					data.put("encryptionPaddingMethod",
							TlvUtil.paddingMethodValue((EncryptionPaddingMethod) data.get("encryptionPaddingMethod")));
				}
				if (data.containsKey("keyUsage")) {// keyUsage
					data.put("keyUsage", TlvUtil.keyUsageValue((EncryptionKeyUsage) data.get("keyUsage")));
				}
				bridge.encryptData(data);
			} catch (Exception e) {
				e.printStackTrace();
				onError(Error.INPUT_INVALID, "");
			}
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			if (!data.containsKey("data")) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			String data2;
			try {
				// A non-String "data" value is rejected as invalid input instead of throwing to
				// the caller.
				data2 = (String) data.get("data");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			if (data2.length() % 16 != 0) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			encryptionData = HexUtil.hexToBytes(data2);
			blockIndex = 0;
			sendFirmwareBlock();
		}
	}

	public void injectSessionKey(Hashtable<String, Object> data) {
		Logger.debug("[WisePadController] [injectSessionKey] data : " + data);
		if (bridgeEnabled) {
			bridge.injectSessionKey(data);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			String keyData = (String) data.get("data");
			String index = (String) data.get("index");
			String encSK = (String) data.get("encSK");
			String kcv = (String) data.get("kcv");
			// A non-empty "data" entry takes priority; index, encSK and kcv are checked only when
			// "data" is null or empty, and all three must be non-empty.
			if (keyData != null && !keyData.equals("")) {
				// session key given as prepared data
				commandQueue.reset();
				String temp = "";
				String tlv = "";
				Object value = data.get("data");
				if (value != null) {
					tlv = TlvUtil.buildTlv(value, "DF827D");
					if (tlv == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					temp += tlv;
				}
				// tlv is counted twice here, once through temp and once directly, so a present
				// "data" value appears twice in the payload; when "data" is absent both are empty
				// and only the prefix byte is sent.
				String fullData = temp + tlv;
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				byte[] keyBytes = HexUtil.hexToBytes(fullData);
				byteBuffer.write(commandPrefix);
				byteBuffer.write(keyBytes, 0, keyBytes.length);
				boolean success = sendCommand(new CommandPacket((byte) 0xa2, byteBuffer.toByteArray()));
				if (!success) {
					onError(Error.DEVICE_BUSY, "");
					return;
				}
				requestPending = true;
			} else if (index != null && encSK != null && kcv != null && !index.equals("") && !encSK.equals("")
					&& !kcv.equals("")) {
				// session key given as key index, encrypted key and key check value
				int keyIndex = 0;
				try {
					keyIndex = Integer.parseInt(index);
					// Key index is accepted only as a decimal integer from 0 to 4 inclusive; a
					// non-number throws and is reported as invalid input.
					if (keyIndex < 0 || keyIndex > 4) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				byte[] encryptedKey;
				try {
					encryptedKey = HexUtil.hexToBytes(encSK);
					// The encrypted session key must decode to exactly 8 or 16 bytes; any other
					// length, or a hex conversion that throws, is reported as invalid input.
					if (encryptedKey.length != 16 && encryptedKey.length != 8) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				byte[] checkValue;
				try {
					checkValue = HexUtil.hexToBytes(kcv);
					// The key check value must decode to exactly 3 bytes.
					if (checkValue.length != 3) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				commandQueue.reset();
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				// Header ends with a one-byte length covering the key index byte, the encrypted
				// key and the check value, e.g. 1 + 16 + 3 = 20 gives "14", or 1 + 8 + 3 = 12
				// gives "0C".
				byte[] header = HexUtil.hexToBytes("A8000101"
						+ HexUtil.byteToHex((byte) (1 + encryptedKey.length + checkValue.length)));
				byteBuffer.write(commandPrefix);
				byteBuffer.write(header, 0, header.length);
				// Writes only the low byte of keyIndex, which the range check above keeps within 0
				// to 4.
				byteBuffer.write(keyIndex);
				byteBuffer.write(encryptedKey, 0, encryptedKey.length);
				byteBuffer.write(checkValue, 0, checkValue.length);
				boolean success = sendCommand(new CommandPacket((byte) 0x90, byteBuffer.toByteArray()));
				if (!success) {
					onError(Error.DEVICE_BUSY, "");
					return;
				}
				requestPending = true;
			} else {
				onError(Error.INPUT_INVALID, "");
			}
		}
	}

	public void getEmvCardData() {
		Logger.debug("[WisePadController] [getEmvCardData]");
		if (bridgeEnabled) {
			bridge.getEmvCardData();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			boolean success = sendCommand(new CommandPacket((byte) 0x2c, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			} else {
				// Both card data requests send the same command 0x2c; this flag records which one
				// was asked for and is set only when sending succeeds.
				alternateCardData = false;
			}
		}
	}

	public void viposExchangeApdu(String apdu) {
		Logger.debug("[WisePadController] [viposExchangeApdu] apdu : " + apdu);
		if (bridgeEnabled) {
			bridge.viposExchangeApdu(apdu);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void viposBatchExchangeApdu(Hashtable<String, Object> apduCommands) {
		Logger.debug("[WisePadController] [viposBatchExchangeApdu] apduCommands : " + apduCommands);
		if (bridgeEnabled) {
			bridge.viposBatchExchangeApdu(apduCommands);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void getEmvCardBalance(Hashtable<String, Object> data) {
		Logger.debug("[WisePadController] [getEmvCardBalance] data : " + data);
		if (bridgeEnabled) {
			bridge.getEmvCardBalance(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}

	}

	public void getEmvCardNumber() {
		Logger.debug("[WisePadController] [getEmvCardNumber]");
		if (bridgeEnabled) {
			bridge.getEmvCardNumber();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			boolean success = sendCommand(new CommandPacket((byte) 0x2c, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			} else {
				// Marks this 0x2c request as the card-number variant so the response can be
				// handled differently from getEmvCardData.
				alternateCardData = true;
			}
		}
	}

	public void sendApduWithPkcs7Padding(String apdu) {
		Logger.debug("[WisePadController] [sendApduWithPkcs7Padding] apdu : " + apdu);
		if (bridgeEnabled) {
			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put("apdu", apdu);
			bridge.sendApdu(ht);
		} else {
			// Sets busy to true, whereas sendApdu sets it to false; both send the same command
			// code 0x78.
			busy = true;
			commandQueue.reset();
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			// Two zero length bytes take the place of the explicit length used by sendApdu.
			byteBuffer.write(0);
			byteBuffer.write(0);
			byte[] data = HexUtil.hexToBytes(apdu);
			byteBuffer.write(data, 0, data.length);
			boolean success = sendCommand(new CommandPacket((byte) 0x78, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void sendApdu(String apdu, int apduLength) {
		Logger.debug("[WisePadController] [sendApdu] apdu : " + apdu + ", apduLength : "
				+ apduLength);
		if (bridgeEnabled) {
			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			ht.put("apdu", apdu);
			ht.put("apduLength", apduLength);
			bridge.sendApdu(ht);
		} else {
			busy = false;
			commandQueue.reset();
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			// Two-byte big-endian length prefix, e.g. apduLength 300 writes 0x01 then 0x2C; values
			// above 65535 lose their high bits.
			byteBuffer.write((byte) (apduLength >> 8));
			byteBuffer.write((byte) apduLength);

			byte[] data = HexUtil.hexToBytes(apdu);
			byteBuffer.write(data, 0, data.length);

			boolean success = sendCommand(new CommandPacket((byte) 0x78, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void powerOnIcc() {
		Logger.debug("[WisePadController] [powerOnIcc]");
		if (bridgeEnabled) {
			bridge.powerOnIcc();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			boolean success = sendCommand(new CommandPacket((byte) 0x26, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void powerOffIcc() {
		Logger.debug("[WisePadController] [powerOffIcc]");
		if (bridgeEnabled) {
			bridge.powerOffIcc();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			boolean success = sendCommand(new CommandPacket((byte) 0x28, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public boolean isDevicePresent() {
		// Bluetooth modes count as present without any check; audio counts only when the audio
		// state is ready, or when a bridge exists and reports audio ready.
		if ((connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.isAudioReady(audioState))
				|| connectionMode == ConnectionMode.BLUETOOTH_2
				|| connectionMode == ConnectionMode.BLUETOOTH_4
				|| (bridge != null && bridge.isAudioReady()))
			return true;
		else
			return false;
	}

	/**
	 * Sends the session initialisation command and keeps the vendor token.
	 */
	public void initSession(String vendorToken) {
		Logger.debug("[WisePadController] [initSession] vendorToken : " + vendorToken);

		if (bridgeEnabled) {
			// The session functions are not available through the bridge and report
			// CMD_NOT_AVAILABLE.
			onError(Error.CMD_NOT_AVAILABLE, "");
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}

			commandQueue.reset();

			String temp = "";
			try {
				// A TLV is added only when a token is given, and its value is the fixed "00", not
				// the token itself.
				if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
					String temp2 = TlvUtil.buildTlv("00", "DF8303");
					if (temp2 == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					} else {
						temp += temp2;
					}
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// The token is stored even when it is null or empty.
			deviceAddress = vendorToken;
			byte[] data = TlvUtil.tlvToBytes(temp);
			// Command layout is the prefix byte, 0x00, 0xFA, then the TLV bytes starting at offset
			// 3.
			byte[] cmd = new byte[3 + data.length];
			System.arraycopy(data, 0, cmd, 3, data.length);
			cmd[0] = commandPrefix;
			cmd[1] = 0x00;
			cmd[2] = (byte) 0xFA;
			CommandPacket packet = new CommandPacket((byte) 0x50, cmd);
			// Flag is set to 0x00 here only; the return value of sendCommand is not checked, so a
			// busy device gives no error.
			packet.setFlag((byte) 0x00);
			sendCommand(packet);
		}
	}

	private String payload = "";

	public boolean isSessionInitialized() {
		Logger.debug("[WisePadController] [isSessionInitialized]");
		if (bridgeEnabled) {
			onError(Error.CMD_NOT_AVAILABLE, "");
			return false;
		} else {
			// Returns true only when payload holds a non-empty string.
			if (payload != null && !payload.equalsIgnoreCase(""))
				return true;
			else
				return false;
		}
	}

	/**
	 * Resets the session state.
	 */
	public void resetSession() {
		Logger.debug("[WisePadController] [resetSession]");
		if (bridgeEnabled) {
			onError(Error.CMD_NOT_AVAILABLE, "");
		} else {
			resetState();
		}
	}
}
