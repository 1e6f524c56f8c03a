package com.bbpos.wisepad;

import com.bbpos.device.BBDeviceController;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.EmvOptionType;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;
import java.util.Hashtable;

public class WisePadController {

	private static ConnectionMode connectionMode;

	private static UsbLink audioManager;
	private static AudioDeviceManager audioState;

	protected final static byte[] magicBytes = new byte[] { (byte) 0xcc, (byte) 0x6d, (byte) 0x61, (byte) 0x1d };

	// when set, calls are forwarded to the bridged device controller
	protected static boolean bridgeEnabled = false;
	protected static boolean busy = false;

	protected static byte[] pendingData = null;

	protected static byte commandPrefix;

	protected static BBDeviceController bridge;

	static CommandQueue commandQueue;


	public void startSwipe() {
		Logger.log("[WisePadController] [startSwipe]");
		if (bridgeEnabled) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("checkCardMode", CheckCardModeType.SWIPE);
			bridge.checkCard(data);
			return;
		}
		// In audio mode every command is refused when the audio device state says nothing is
		// attached. The bridged path above skips this check.
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		// Each command clears the queue first, so a new request replaces any command still
		// pending.
		commandQueue.reset();

		field = new byte[] { commandPrefix };

		// sendCommand returning false is reported as DEVICE_BUSY with an empty message.
		if (!sendCommand(new CommandPacket((byte) 0xfa, field))) {
			onError(Error.DEVICE_BUSY, "");
		}

	}

	public void cancelCheckCard() {
		Logger.log("[WisePadController] [cancelCheckCard]");
		if (bridgeEnabled) {
			bridge.cancelCheckCard();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		commandQueue.reset();

		if (!sendCommand(new CommandPacket((byte) 0x7e, null))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void startPinEntry(Hashtable<String, Object> data) {
		Logger.log("[WisePadController] [startPinEntry] data : " + data);
		if (bridgeEnabled) {
			// Only randomNumber, pinEntryTimeout and pan are forwarded to the bridge; all other
			// keys are dropped.
			Hashtable<String, Object> dataTemp = new Hashtable<String, Object>();
			if (data.containsKey("randomNumber")) {
				dataTemp.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				dataTemp.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("pan")) {
				dataTemp.put("pan", data.get("pan"));
			}
			bridge.startPinEntry(dataTemp);
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		// With a pan, the field is commandPrefix followed by the DF03 TLV bytes. Without one it is
		// the prefix alone. A null pan value adds no TLV but still sends a one-byte field.
		if (data.containsKey("pan")) {
			String dataStr = "";
			try {
				Object objPan = data.get("pan");
				if (objPan != null) {
					String pan = TlvUtil.toTlv(objPan, "DF03");
					if (pan != null) {
						dataStr += pan;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			byte[] tempField = TlvUtil.hexToBytes(dataStr);
			// Prefix goes at offset 0, TLV bytes from offset 1. A 9-byte TLV gives a 10-byte
			// field.
			field = new byte[1 + tempField.length];
			System.arraycopy(tempField, 0, field, 1, tempField.length);
			field[0] = commandPrefix;
		}
		else {
			field = new byte[] { commandPrefix };
		}

		if (!sendCommand(new CommandPacket((byte) 0x70, field))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void cancelPinEntry() {
		Logger.log("[WisePadController] [cancelPinEntry]");
		if (bridgeEnabled) {
			bridge.cancelPinEntry();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		// Cancel and bypass share command 0x0a and differ only in the single field byte, 0xfe
		// versus 0xff.
		field = new byte[] { (byte) 0xfe };

		if (!sendCommand(new CommandPacket((byte) 0x0a, field))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void bypassPinEntry() {
		Logger.log("[WisePadController] [bypassPinEntry]");
		if (bridgeEnabled) {
			bridge.bypassPinEntry();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		commandQueue.reset();

		if (!sendCommand(new CommandPacket((byte) 0x0a, new byte[] { (byte) 0xff }))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Without the bridge there is no device command for this, so it always reports
	 * CMD_NOT_AVAILABLE.
	 */
	public void sendPinEntryResult(String hexPinBlock) {
		Logger.log("[WisePadController] [sendPinEntryResult]");
		if (bridgeEnabled) {
			bridge.sendPinEntryResult(hexPinBlock);
		}
		else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void startGetPhoneNumber() {
		Logger.log("[WisePadController] [startGetPhoneNumber]");
		if (bridgeEnabled) {
			bridge.startGetPhoneNumber();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		field = new byte[] { commandPrefix };

		if (!sendCommand(new CommandPacket((byte) 0x72, field))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void cancelGetPhoneNumber() {
		Logger.log("[WisePadController] [cancelGetPhoneNumber]");
		if (bridgeEnabled) {
			bridge.cancelGetPhoneNumber();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		field = new byte[] { commandPrefix };

		if (!sendCommand(new CommandPacket((byte) 0x74, field))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void startEmv(EmvOption emvOption) {
		Logger.log("[WisePadController] [startEmv] emvOption : " + emvOption);
		if (bridgeEnabled) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			switch (emvOption) {
			case START:
				data.put("emvOption", EmvOptionType.START);
				break;
			case START_WITH_FORCE_ONLINE:
				data.put("emvOption", EmvOptionType.START_WITH_FORCE_ONLINE);
				break;
			// An unsupported option reports INPUT_INVALID but does not return, so the bridge is
			// still called without an emvOption entry.
			default:
				onError(Error.INPUT_INVALID, "");
				break;
			}
			data.put("checkCardMode", CheckCardModeType.INSERT);
			bridge.startEmv(data);
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		// This overload sends no TLV options, only the prefix and the option byte.
		if (emvOption == EmvOption.START) {
			field = new byte[] { commandPrefix, 0 };
		}
		else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
			field = new byte[] { commandPrefix, 1 };
		}
		else {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		if (!sendCommand(new CommandPacket((byte) 0x86, field))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void startEmv(Hashtable<String, Object> data) {
		Logger.log("[WisePadController] [startEmv] data : " + data);
		if (bridgeEnabled) {
			Hashtable<String, Object> dataTemp = new Hashtable<String, Object>();
			EmvOption emvOption = null;
			// A missing or null emvOption defaults to START. The strings "" and "START" mean START
			// and "START_WITH_FORCE_ONLINE" forces online; any other string or type is rejected.
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// The two-way mapping above makes this default unreachable in practice; it is kept as
			// a guard.
			switch (emvOption) {
			case START:
				dataTemp.put("emvOption", EmvOptionType.START);
				break;
			case START_WITH_FORCE_ONLINE:
				dataTemp.put("emvOption", EmvOptionType.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(Error.INPUT_INVALID, "");
				return;
			}
			if (data.containsKey("orderID")) {
				dataTemp.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				dataTemp.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("epbRandomNumber")) {
				dataTemp.put("epbRandomNumber", data.get("epbRandomNumber"));
			}
			if (data.containsKey("checkCardTimeout")) {
				dataTemp.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				dataTemp.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				dataTemp.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				dataTemp.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				dataTemp.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				dataTemp.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				dataTemp.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				dataTemp.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				dataTemp.put("currencyCode", data.get("currencyCode"));
			}
			// The bridge receives currencyCharacters already converted. Anything other than a
			// CurrencyCharacter[] is rejected before the bridge is called.
			if (data.containsKey("currencyCharacters")) {
				Object obj = data.get("currencyCharacters");
				if (obj instanceof CurrencyCharacter[]) {
					dataTemp.put("currencyCharacters", TlvUtil.convertCurrencyCharacters((CurrencyCharacter[]) obj));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			if (data.containsKey("encPinKey")) {
				dataTemp.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				dataTemp.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				dataTemp.put("encMacKey", data.get("encMacKey"));
			}
			if (data.containsKey("transactionType")) {
				TransactionType t = null;
				try {
					// A value of the wrong type makes this cast throw ClassCastException, which is
					// reported as INPUT_INVALID. A null value passes the cast, and the converter's
					// result decides.
					t = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				TransactionTypeEnum result = TlvUtil.convertTransactionType(t);
				if (result != null) {
					dataTemp.put("transactionType", result);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			if (data.containsKey("terminalTime")) {
				dataTemp.put("terminalTime", data.get("terminalTime"));
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode m = null;
				try {
					m = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				CheckCardModeType result = TlvUtil.convertCheckCardMode(m);
				if (result != null) {
					dataTemp.put("checkCardMode", result);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			else {
				dataTemp.put("checkCardMode", CheckCardModeType.INSERT);
			}
			if (data.containsKey("enableDisplayText")) {
				dataTemp.put("enableDisplayText", data.get("enableDisplayText"));
			}
			if (data.containsKey("systemRef")) {
				dataTemp.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				dataTemp.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				dataTemp.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				dataTemp.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				dataTemp.put("authCode", data.get("authCode"));
			}
			bridge.startEmv(dataTemp);
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.access$000(audioState) == false) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		EmvOption emvOption = null;
		if (data.get("emvOption") == null) {
			emvOption = EmvOption.START;
		} else if (data.get("emvOption") instanceof EmvOption) {
			emvOption = (EmvOption) data.get("emvOption");
		} else if (data.get("emvOption") instanceof String) {
			if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				emvOption = EmvOption.START_WITH_FORCE_ONLINE;
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		// from 0338 on, the options are appended to the command as TLV data
		if (compareBytes(pendingData, HexUtil.hexToBytes("0338")) >= 0) {
			String dataStr = "";
			String tempStr;

			// DF39 is always sent first with the fixed value 100, whatever the caller passed.
			tempStr = TlvUtil.toTlv(100, "DF39");
			dataStr += tempStr;
			try {

				// The checkCardTimeout key is encoded under DF60, and selectApplicationTimeout
				// goes separately under DF64. Keep the two mappings distinct.
				Object objSelectApplicationTimeout = data.get("checkCardTimeout");
				if (objSelectApplicationTimeout != null) {
					String selectApplicationTimeout = TlvUtil.toTlv(objSelectApplicationTimeout, "DF60");
					if (selectApplicationTimeout != null) {
						dataStr += selectApplicationTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objPinEntryTimeout = data.get("pinEntryTimeout");
				if (objPinEntryTimeout != null) {
					String pinEntryTimeout = TlvUtil.toTlv(objPinEntryTimeout, "DF61");
					if (pinEntryTimeout != null) {
						dataStr += pinEntryTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objSelectApplicationTimeout2 = data.get("selectApplicationTimeout");
				if (objSelectApplicationTimeout2 != null) {
					String selectApplicationTimeout2 = TlvUtil.toTlv(objSelectApplicationTimeout2, "DF64");
					if (selectApplicationTimeout2 != null) {
						dataStr += selectApplicationTimeout2;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objSetAmountTimeout = data.get("setAmountTimeout");
				if (objSetAmountTimeout != null) {
					String setAmountTimeout = TlvUtil.toTlv(objSetAmountTimeout, "DF65");
					if (setAmountTimeout != null) {
						dataStr += setAmountTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objOnlineProcessTimeout = data.get("onlineProcessTimeout");
				if (objOnlineProcessTimeout != null) {
					String onlineProcessTimeout = TlvUtil.toTlv(objOnlineProcessTimeout, "DF67");
					if (onlineProcessTimeout != null) {
						dataStr += onlineProcessTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objFinalConfirmTimeout = data.get("finalConfirmTimeout");
				if (objFinalConfirmTimeout != null) {
					String finalConfirmTimeout = TlvUtil.toTlv(objFinalConfirmTimeout, "DF68");
					if (finalConfirmTimeout != null) {
						dataStr += finalConfirmTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objSystemRef = data.get("systemRef");
				if (objSystemRef != null) {
					String systemRef = TlvUtil.toTlv(objSystemRef, "DF8236");
					if (systemRef != null) {
						// The length check runs only after toTlv accepted the value. The cast
						// means a non-String systemRef throws, and the outer catch reports
						// INPUT_INVALID. 24 hex characters equal 12 bytes.
						String temp = (String) objSystemRef;
						if (temp.length() != 12 * 2) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						dataStr += systemRef;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objTransactionNo = data.get("transactionNo");
				if (objTransactionNo != null) {
					String transactionNo = TlvUtil.toTlv(objTransactionNo, "DF826C");
					if (transactionNo != null) {
						dataStr += transactionNo;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objTransactionDate = data.get("transactionDate");
				if (objTransactionDate != null) {
					String transactionDate = TlvUtil.toTlv(objTransactionDate, "DF826D");
					if (transactionDate != null) {
						String temp = (String) objTransactionDate;
						// transactionDate must be exactly 4 hex characters (2 bytes). Any other
						// length is rejected before anything is sent.
						if (temp.length() != 2 * 2) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						dataStr += transactionDate;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objVoidType = data.get("voidType");
				if (objVoidType != null) {
					String voidType = TlvUtil.toTlv(objVoidType, "DF8234");
					if (voidType != null) {
						dataStr += voidType;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objAuthCode = data.get("authCode");
				if (objAuthCode != null) {
					String authCode = TlvUtil.toTlv(objAuthCode, "DF8235");
					if (authCode != null) {
						String temp = (String) objAuthCode;
						// authCode must be exactly 12 hex characters (6 bytes).
						if (temp.length() != 6 * 2) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						dataStr += authCode;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objCheckCardMode = data.get("checkCardMode");
				if (objCheckCardMode != null) {
					String checkCardMode = TlvUtil.toTlv(objCheckCardMode, "DF0E");
					if (checkCardMode != null) {
						dataStr += checkCardMode;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objAmount = data.get("amount");
				Object objCashbackAmount = data.get("cashbackAmount");
				// Amount, cashback, currency code and transaction type are encoded together, but
				// only when an amount or cashback is present. A currency code on its own is
				// ignored here.
				if (objAmount != null || objCashbackAmount != null) {
					Object objCurrencyCode = data.get("currencyCode");
					Object objTransactionType = data.get("transactionType");
					String amount = TlvUtil.amountToTlv(objAmount, objCashbackAmount, objCurrencyCode, objTransactionType);
					if (amount != null) {
						dataStr += amount;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objCurrencyCharacters = data.get("currencyCharacters");
				if (objCurrencyCharacters != null) {
					String currencyCharacters = TlvUtil.toTlv(objCurrencyCharacters, "DF32");
					if (currencyCharacters != null) {
						dataStr += currencyCharacters;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				// cardScheme is encoded only on this direct path; the bridged branch above never
				// copies it.
				Object objCardScheme = data.get("cardScheme");
				if (objCardScheme != null) {
					String cardScheme = TlvUtil.toTlv(objCardScheme, "DF8318");
					if (cardScheme != null) {
						dataStr += cardScheme;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			byte[] tempField = TlvUtil.hexToBytes(dataStr);
			// Layout is commandPrefix, then the option byte (0 = START, 1 =
			// START_WITH_FORCE_ONLINE), then the TLV bytes from offset 2. With 10 TLV bytes the
			// field is 12 bytes long.
			field = new byte[2 + tempField.length];
			System.arraycopy(tempField, 0, field, 2, tempField.length);
			field[0] = commandPrefix;
			if (emvOption == EmvOption.START) {
				field[1] = 0;
			} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
				field[1] = 1;
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}
		else {
			if (emvOption == EmvOption.START) {
				field = new byte[] { commandPrefix, 0 };
			}
			else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
				field = new byte[] { commandPrefix, 1 };
			}
			else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}

		if (!sendCommand(new CommandPacket((byte) 0x86, field))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
}
