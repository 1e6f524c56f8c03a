package com.bbpos.wisepad;

import android.os.Handler;
import android.os.Looper;

import com.bbpos.device.BBDeviceController;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * This class defines methods for the application of transaction
 */
public class WisePadController {
	/**
	 * Every public method follows the same order: log, hand off to the bridge when bridgeEnabled
	 * is set, then, for audio connections, check that the audio device is present before any
	 * packet is built. Moving the availability check ahead of the bridge branch would block
	 * bridged calls on audio state they never use.
	 */
	static CommandQueue commandQueue;
	protected static byte commandPrefix;
	static private AudioDeviceManager audioState;
	static private AudioCapture audioManager;
	static BluetoothManager bluetoothManager;
	protected static BBDeviceController bridge;

	protected static final byte[] magicBytes = {(byte)0xcc,(byte)0x6d,0x61,0x1d};
	protected static byte[] prefixBytes = {0x43,0x42,0x2f,0x4e,0x6f,0x50,0x61};
	protected static final Hashtable currencyExponents = new Hashtable();

	protected static byte[] pendingData = null;
	protected static boolean bridgeEnabled = false;

	private static ConnectionMode connectionMode;
	private static int applicationCount = -1;
	protected static boolean altProtocol=false;
	protected static boolean busy = false;
	private static int[] indexTable;

	static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Selects an application from the application list to be used
	 * @param index The index of the application displayed on the screen
	 */
	public void selectApplication(int index){
		Logger.log("[WisePadController] [selectApplication] index : " + index);
		if(bridgeEnabled){
			bridge.selectApplication(index);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		// applicationCount starts at -1, so every index is rejected until a count has been stored.
		// A rejected index also sends the cancel, so the device does not stay waiting for a
		// selection.
		if (index < 0 || index >= applicationCount) {
			onError(Error.INPUT_OUT_OF_RANGE, "");
			cancelSelectApplication();
			return;
		}

		byte[] data = new byte[1];
		// The device numbers applications from one, because a payload byte of 0x00 on this same
		// command means cancel (see cancelSelectApplication). For example, index 0 goes out as
		// 0x01.
		data[0] = (byte) (index+1);
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x06,data));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Cancels the process of selecting an application from the application list
	 */
	public void cancelSelectApplication(){
		Logger.log("[WisePadController] [cancelSelectApplication]");
		if(bridgeEnabled){
			bridge.cancelSelectApplication();
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] data = new byte[1];
		data[0] = 0x00;
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x06,data));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends information to indicate if server connectivity is successful or not
	 * @param isConnected True if server connectivity is successful, false otherwise
	 */
	public void sendServerConnectivity(boolean isConnected){
		Logger.log("[WisePadController] [sendServerConnectivity] isConnected : " + isConnected);
		// In bridge mode this call does nothing and reports no error.
		if(bridgeEnabled) return;

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] data = new byte[1];
		// The byte is inverted relative to the flag: connected sends 0x00, not connected sends
		// 0x01.
		data[0] = isConnected?(byte)0x00:(byte)0x01;
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x0c,data));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends information of online process results
	 * @param onlineProcessResult The information of the online process results
	 */
	public void sendOnlineProcessResult(String onlineProcessResult) {
		Logger.log("[WisePadController] [sendOnlineProcessResult] tlv : " + onlineProcessResult);
		if(bridgeEnabled){
			bridge.sendOnlineProcessResult(onlineProcessResult);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		boolean isCmdSent;
		if(onlineProcessResult != null){
			// The string is sent as raw hex bytes with no format checks here.
			isCmdSent = sendCommand(new CommandPacket((byte)0x12,HexUtil.hexToBytes(onlineProcessResult)));
		}
		else{
			// A null result still sends the command, with no payload.
			isCmdSent = sendCommand(new CommandPacket((byte)0x12,null));
		}

		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends the result of the referral process
	 * @param referralResult The referral result
	 */
	@Deprecated
	public void sendReferProcessResult(ReferralResult referralResult) {
		Logger.log("[WisePadController] [sendReferProcessResult] referalResult : " + referralResult);
		if(bridgeEnabled){
			// Deprecated commands have no bridge equivalent and fail with CMD_NOT_AVAILABLE in
			// bridge mode.
			onError(Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		// A null or unrecognised result falls through and is sent as 0x00, the same as APPROVED.
		byte data = 0x00;
		if(referralResult == ReferralResult.APPROVED){
			data = 0x00;
		}
		else if(referralResult == ReferralResult.DECLINED){
			data = 0x01;
		}
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x1c,new byte[]{data}));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Cancels the referral process
	 */
	@Deprecated
	public void cancelReferProcess(){
		Logger.log("[WisePadController] [cancelReferProcess]");
		if(bridgeEnabled){
			onError(Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		// Shares command 0x1c with sendReferProcessResult; payload 0x02 is the cancel case, next
		// to 0x00 and 0x01.
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x1c,new byte[]{0x02}));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends the terminal time to the device
	 * @param terminalTime String to indicate the terminal time in the format of "YYMMDDhhmmss".
	 */
	public void sendTerminalTime(String terminalTime){
		Logger.log("[WisePadController] [sendTerminalTime] terminalTime : " + terminalTime);
		if(bridgeEnabled) {
			bridge.sendTerminalTime(terminalTime);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		if(terminalTime.length() != 12){
			onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}

		byte[] byteData;
		try {
			byteData = new byte[terminalTime.length()/2];
			// The loop advances two characters per pass (the for-step plus the i++ below), so
			// "YYMMDDhhmmss" becomes six bytes. Each pair is parsed as a decimal number, not as
			// hex, so "240131" gives bytes 24, 1 and 31. A non-digit pair throws and is reported
			// as INPUT_INVALID_FORMAT.
			for(int i = 0; i < terminalTime.length()-1; i++){
				byteData[i/2] = (byte)Integer.parseInt(terminalTime.substring(i, i+2));
				i++;
			}
		} catch (Exception e) {
			onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x80,byteData));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends information of the final confirm process results, indicating whether the final confirmation by the operator is successful or not
	 * @param isConfirmed True if the final confirmation is successful, false otherwise
	 */
	public void sendFinalConfirmResult(boolean isConfirmed) {
		Logger.log("[WisePadController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);
		if(bridgeEnabled) {
			bridge.sendFinalConfirmResult(isConfirmed);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		boolean isCmdSent;
		if(isConfirmed){
			// new byte[1] is zero-filled, so confirmed sends 0x00 and not confirmed sends 0x01.
			isCmdSent = sendCommand(new CommandPacket((byte)0x24,new byte[1]));
		}
		else{
			isCmdSent = sendCommand(new CommandPacket((byte)0x24,new byte[]{1}));
		}

		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends the result of the ID verification to the device
	 * @param isSuccess True if the verification is successful, false otherwise
	 */
	public void sendVerifyIDResult(boolean isSuccess) {
		Logger.log("[WisePadController] [sendVerifyIDResult] isSuccess : " + isSuccess);
		if(bridgeEnabled) {
			bridge.sendVerifyIdResult(isSuccess);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		boolean isCmdSent;
		if(isSuccess){
			// Same encoding as sendFinalConfirmResult: success is 0x00, failure is 0x01.
			isCmdSent = sendCommand(new CommandPacket((byte)0x44,new byte[1]));
		}
		else{
			isCmdSent = sendCommand(new CommandPacket((byte)0x44,new byte[]{1}));
		}

		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Prints out the transaction receipt
	 * @param numOfReceipt The quantity of receipts printed each time the print command is executed.
	 * @param reprintTimeout The total allowed cumulative reprint time in minutes, which is from the first time the print command is requested.
	 */
	public void startPrinting(int numOfReceipt, int reprintTimeout) {
		Logger.log("[WisePadController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintTimeout : " + reprintTimeout);
		if(bridgeEnabled) {
			// Printing options go to the bridge under these two key names.
			Hashtable emvOptions = new Hashtable();
			emvOptions.put("numOfReceipt", numOfReceipt);
			emvOptions.put("reprintTimeout", reprintTimeout);
			bridge.startPrinting(emvOptions);
			return;
		}
		// Printing is supported only through the bridge.
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Sends the print data to the device, and the device must be in printing mode
	 * @param printData The print data. The data structure is in the formatted TLV.
	 */
	public void sendPrintData(byte[] printData) {
		Logger.log("[WisePadController] [sendPrintData] data : " + printData);
		if(bridgeEnabled) {
			bridge.sendPrintData(printData);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Instructs the reader to read the amount from numeric pad
	 * @param currencyCode The ISO 4217 standard three digit currency code
	 * @param currencyCharacters The currency characters to be used in value display on the LCD screen of the device
	 */
	public void enableInputAmount(String currencyCode, CurrencyCharacter[] currencyCharacters) {
		Logger.log("[WisePadController] [enableInputAmount] currencyCode : " + currencyCode + ", currencyCharacters : " + currencyCharacters);

		if(bridgeEnabled) {
			Hashtable emvOptions = new Hashtable();
			emvOptions.put("currencyCode", currencyCode);
			emvOptions.put("currencyCharacters", TlvUtil.convertCurrencyCharacters(currencyCharacters));
			bridge.enableInputAmount(emvOptions);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		// Left-pads to four hex digits so the code fills exactly two bytes, for example "840"
		// becomes "0840", which gives 0x08 0x40. The padded form is also the key used for the
		// currencyExponents lookup, so the padding must happen before that lookup.
		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}

		byte[] currencyCodeBytes;
		try {
			currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
			// Codes longer than four digits, or an odd-length input, do not give exactly two bytes
			// and are rejected.
			if (currencyCodeBytes.length != 2) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		if (currencyExponents.containsKey(currencyCode)) {
			int currencyExponent = (Integer)currencyExponents.get(currencyCode);
			// Between one and three currency characters are accepted. A null array falls back to a
			// single DOLLAR character.
			if (currencyCharacters != null && (currencyCharacters.length <= 0 || currencyCharacters.length > 3)) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			CurrencyCharacter[] ccChars = currencyCharacters;
			if (ccChars == null) {
				ccChars = new CurrencyCharacter[]{CurrencyCharacter.DOLLAR};
			}

			// altProtocol stays set until disableInputAmount clears it.
			altProtocol = true;
			// Payload layout: prefix, 0x00 (enable), two currency code bytes, exponent, character
			// count, then the bytes of each character.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(commandPrefix);
			output.write((byte)0x00);
			output.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			output.write((byte)currencyExponent);
			output.write((byte)ccChars.length);
			for (int i = 0; i < ccChars.length; i++) {
				CurrencyCharacter cc = ccChars[i];
				byte[] ccBytes = (byte[]) CurrencyCharacterMap.characterBytes.get(cc);
				output.write(ccBytes, 0, ccBytes.length);
			}
			boolean isCmdSent = sendCommand(new CommandPacket((byte)0x5c,output.toByteArray()));
			if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
		} else {
			onError(Error.INPUT_INVALID, "");
		}
	}

	/**
	 * Instructs the reader to read the amount from numeric pad
	 * @param data The information needed to input amount
	 */
	public void enableInputAmount(Hashtable data) {
		Logger.log("[WisePadController] [enableInputAmount] data : " + data);

        String currencyCode = "";
        CurrencyCharacter[] currencyCharacters = null;
        AmountInputType amountInputType = null;

        // A value of the wrong type fails its cast and is reported as INPUT_INVALID. A missing key
        // yields null instead.
        try {
            currencyCode = (String)data.get("currencyCode");
        } catch(Exception e) {
            onError(Error.INPUT_INVALID, "");
            return;
        }

        try {
            currencyCharacters = (CurrencyCharacter[])data.get("currencyCharacters");
        } catch(Exception e) {
            onError(Error.INPUT_INVALID, "");
            return;
        }

        try {
            amountInputType = (AmountInputType)data.get("amountInputType");
        } catch(Exception e) {
            onError(Error.INPUT_INVALID, "");
            return;
        }

		if(bridgeEnabled){
			Hashtable emvOptions = new Hashtable();
			emvOptions.put("currencyCode", currencyCode);
			emvOptions.put("currencyCharacters", TlvUtil.convertCurrencyCharacters(currencyCharacters));
			bridge.enableInputAmount(emvOptions);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		// Same padding and two-byte rule as the other overload.
		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}

		byte[] currencyCodeBytes;
		try {
			currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
			if (currencyCodeBytes.length != 2) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		if (currencyExponents.containsKey(currencyCode)) {
			int currencyExponent = (Integer)currencyExponents.get(currencyCode);
			if (currencyCharacters != null && (currencyCharacters.length <= 0 || currencyCharacters.length > 3)) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			CurrencyCharacter[] ccChars = currencyCharacters;
			if (ccChars == null) {
				ccChars = new CurrencyCharacter[]{CurrencyCharacter.DOLLAR};
			}

			altProtocol = true;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(commandPrefix);
			output.write((byte)0x00);
			output.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			output.write((byte)currencyExponent);
			output.write((byte)ccChars.length);
			for (int i = 0; i < ccChars.length; i++) {
				CurrencyCharacter cc = ccChars[i];
				byte[] ccBytes = (byte[]) CurrencyCharacterMap.characterBytes.get(cc);
				output.write(ccBytes, 0, ccBytes.length);
			}

            // if supporting amount input type
            if(compareBytes(pendingData, HexUtil.hexToBytes("0321")) >= 0) {
                if(amountInputType != null) {
					if(amountInputType == AmountInputType.AMOUNT_ONLY) {
						output.write(0x00);
					} else if(amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
						output.write(0x01);
					} else if(amountInputType == AmountInputType.CASHBACK_ONLY) {
						output.write(0x02);
					}
                }
            }

			boolean isCmdSent = sendCommand(new CommandPacket((byte)0x5c,output.toByteArray()));
			if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
		} else {
			onError(Error.INPUT_INVALID, "");
		}
	}

	/**
	 * Exits the amount input process to prevent continuing the next input amount process
	 */
	public void disableInputAmount() {
		Logger.log("[WisePadController] [disableInputAmount]");
		if(bridgeEnabled) {
			bridge.disableInputAmount();
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}

		// Clears the flag set by enableInputAmount. The 0x01 sub-byte marks this as the disable
		// form of the same command.
		altProtocol = false;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(commandPrefix);
		output.write((byte)0x01);
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x5c,output.toByteArray()));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Updates the GPRS settings on the device
	 * @param gprsSettings The data structure includes the GPRS settings
	 */
	public void updateGprsSettings(Hashtable gprsSettings) {
		Logger.log("[WisePadController] [updateGprsSettings] data : " + gprsSettings);
		if(bridgeEnabled) {
			bridge.startGprsConfig(gprsSettings);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Updates the terminal settings on the device
	 * @param tlv The data structure in the formatted TLV
	 */
	public void updateTerminalSetting(String tlv) {
		Logger.log("[WisePadController] [updateTerminalSetting] tlv : " + tlv);
		if(bridgeEnabled) {
			bridge.updateTerminalSetting(tlv);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}
		// The TLV arrives as a hex string, so 480 characters is a cap of 240 bytes.
		if (tlv.length() > 480) {
			onError(Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		if (tlv.length() % 2 != 0) {
			onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		if (TlvUtil.isHexString(tlv) == false) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		Hashtable tlvData = TlvParser.parse(tlv);
		// Only a single TLV is accepted, so the loop below checks at most one tag.
		if (tlvData.size() > 1) {
			onError(Error.INPUT_INVALID, "Multiple TLV");
			return;
		}
		Object[] tags = tlvData.keySet().toArray();
		Arrays.sort(tags);
		for (Object tagObj : tags) {
			String tag = (String)tagObj;
			// A tag of up to six hex digits fits in an int, which lets the DF84xx range check work
			// numerically.
			int tagIValue = Integer.parseInt(tag, 16);

			if (tag.equalsIgnoreCase("9F01")
					|| tag.equalsIgnoreCase("9F1A")
					|| tag.equalsIgnoreCase("5F2A")
					|| tag.equalsIgnoreCase("5F36")
					|| tag.equalsIgnoreCase("9F4E")
					|| tag.equalsIgnoreCase("9F16")
					|| tag.equalsIgnoreCase("9F1C")
					|| tag.equalsIgnoreCase("DF8238")
					|| tag.equalsIgnoreCase("DF8272")
					|| tag.equalsIgnoreCase("DF8273")
					|| tag.equalsIgnoreCase("DF8274")
					|| tag.equalsIgnoreCase("DF8275")
					|| tag.equalsIgnoreCase("DF8276")
					|| tag.equalsIgnoreCase("DF8277")
					|| (tagIValue >= 0xdf8400 && tagIValue <= 0xdf84ff)) {

				String value = (String)tlvData.get(tag);
				if (tag.equalsIgnoreCase("9F01")) {
					// Lengths are counted in hex characters, so 12 characters are 6 bytes. The
					// error text gives the byte count.
					if (value.length() != 12) {
						onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				} else if (tag.equalsIgnoreCase("9F1A")) {
					if (value.length() != 4) {
						onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				} else if (tag.equalsIgnoreCase("5F2A")) {
					if (value.length() != 4) {
						onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				} else if (tag.equalsIgnoreCase("5F36")) {
					if (value.length() != 2) {
						onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				} else if (tag.equalsIgnoreCase("9F16")) {
					if (value.length() != 30) {
						onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				} else if (tag.equalsIgnoreCase("9F1C")) {
					if (value.length() != 16) {
						onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				}
			} else {
				// A tag outside the allowed list is reported through the result callback, not
				// onError, and nothing is sent.
				onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY);
				return;
			}
		}

		// The packet body is the prefix followed by the whole validated TLV, unchanged.
		byte[] tlvBytes = HexUtil.hexToBytes(tlv);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(commandPrefix);
		output.write(tlvBytes, 0, tlvBytes.length);
		// The command queue is reset right before sending, so earlier queued commands are dropped.
		commandQueue.reset();
		// A false return from sendCommand is reported as DEVICE_BUSY, as in every method here.
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x46, output.toByteArray()));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Updates the Wi-Fi settings on the device
	 * @param wifiSettings The data structure includes the Wi-Fi settings.
	 */
	public void updateWiFiSettings(Hashtable wifiSettings) {
		Logger.log("[WisePadController] [updateWiFiSettings] data : " + wifiSettings);
		if(bridgeEnabled) {
			bridge.startWifiConfig(wifiSettings);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads the current GPRS settings on the device
	 */
	public void readGprsSettings() {
		Logger.log("[WisePadController] [readGprsSettings]");
		if(bridgeEnabled) {
			bridge.startGprsMode();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads the terminal's settings information from the device.
	 * @param tag The query TLV structure in the HEX String. The TLV length does not need be included.
	 */
	public void readTerminalSetting(String tag) {
		Logger.log("[WisePadController] [readTerminalSetting] tag : " + tag);
		if(bridgeEnabled) {
			bridge.readTerminalSetting(tag);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !audioState.checkAvailability()) {
			onAudioDeviceNotFound();
			return;
		}
		// An empty query or one with an odd number of hex digits cannot encode a tag.
		if (tag.length() == 0 || tag.length() % 2 != 0) {
			onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		if (TlvUtil.isHexString(tag) == false) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		List tags = TlvUtil.splitTags(tag);
		if (tags.size() > 1) {
			onError(Error.INPUT_INVALID, "Multiple Tags");
			return;
		}

		// After the single-tag check, the whole string is the tag and is parsed as one hex number.
		int tagIValue = Integer.parseInt(tag, 16);
		if (tag.equalsIgnoreCase("9F01")
				|| tag.equalsIgnoreCase("9F1A")
				|| tag.equalsIgnoreCase("5F2A")
				|| tag.equalsIgnoreCase("5F36")
				|| tag.equalsIgnoreCase("9F4E")
				|| tag.equalsIgnoreCase("9F16")
				|| tag.equalsIgnoreCase("9F1C")
				|| tag.equalsIgnoreCase("DF8238")
				|| tag.equalsIgnoreCase("DF8272")
				|| tag.equalsIgnoreCase("DF8273")
				|| tag.equalsIgnoreCase("DF8274")
				|| tag.equalsIgnoreCase("DF8275")
				|| tag.equalsIgnoreCase("DF8276")
				|| tag.equalsIgnoreCase("DF8277")
				|| (tagIValue >= 0xdf8400 && tagIValue <= 0xdf84ff)) {

			byte[] tlvBytes = HexUtil.hexToBytes(tag);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(commandPrefix);
			output.write(tlvBytes, 0, tlvBytes.length);
			// The queue is reset before sending, as in updateTerminalSetting.
			commandQueue.reset();
			boolean isCmdSent = sendCommand(new CommandPacket((byte)0x48, output.toByteArray()));
			if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
		} else {
			// A disallowed tag is answered through the result callback with an empty value, and no
			// command is sent.
			onReturnReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE, "");
		}
	}

	/**
	 * Reads the current Wi-Fi settings on the device
	 */
	public void readWiFiSettings() {
		Logger.log("[WisePadController] [readWiFiSettings]");
		if(bridgeEnabled) {
			bridge.startWifiMode();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Retrieves transaction log data from device's memory
	 * @param data The filtering information of terminal Tags for log output
	 */
	public void getEmvTransactionLog(Hashtable data) {
		Logger.log("[WisePadController] [getEmvTransactionLog] data : " + data);
		if(bridgeEnabled) {
			bridge.startDeviceCommandI(data);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Retrieves emv load log data from device
	 * @param data The filtering information of terminal Tags for log output.
	 */
	public void getEmvLoadLog(Hashtable data) {
		Logger.log("[WisePadController] [getEmvLoadLog] data : " + data);
		if(bridgeEnabled) {
			bridge.startDeviceCommandF(data);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
}
