package com.bbpos.device;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.device.BBDeviceController.AudioStateType;
import com.bbpos.device.BBDeviceController.CardDataType;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.ConfirmType;
import com.bbpos.device.BBDeviceController.DataType;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.device.BBDeviceController.ModeEvent;
import com.bbpos.device.BBDeviceController.ParamType;
import com.bbpos.device.BBDeviceController.ReaderStatusType;
import com.bbpos.device.BBDeviceController.ResponseType;
import com.bbpos.device.BBDeviceController.ResultType;
import com.bbpos.device.BBDeviceController.StatusType;
import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.HexUtil;
import com.bbpos.wisepad.NamedDeviceInfo;
import com.bbpos.wisepad.TlvParser;
import com.bbpos.wisepad.TlvUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Hands each frame the reader sends (CommLink reads them) to the controller's event method for
 * it, by the command in flight and the frame's code; the controller passes it on to its
 * EventListener. The codes are in CommandCode; the layouts of the reader protocol are these:
 *
 * A frame, either way, is code, p1, p2, the data length in two bytes (high byte first) and the
 * data, which is TLV with BER lengths. A command (host to reader) has its CommandCode and p1, p2
 * 00; a raw command (sendRawCommand) goes out as the caller wrote it.
 *
 * An answer (reader to host) has the code of the command it answers and p2 00; p1 is the result:
 * 00 success, 01 failure or, where the listener's result is an enum, the position of its
 * constant; F0 the reader does not know the command (CMD_NOT_SUPPORT), F1 it refused the
 * command's data (INPUT_INVALID). An answer ends the command in flight; a raw command is ended by
 * the first frame that is not a notice. A frame that no command waits for is dropped. The answers'
 * data, by command:
 * - QUERY_INFO (getDeviceInfo): C1 firmware version, C2 serial number, C3 battery level. The table
 * handed on is tag to hex value, with these three under the names firmwareVersion, serialNumber
 * and batteryLevel; for the OTA controller's request (getOtaDeviceInfo) it goes to the OTA
 * controller, with isNewProtocol "true" added (an older reader's answer, which the callback
 * driver reads, goes there through EmvSwipeEventAdapter, with "false").
 * - READ_CAPK (findCAPKLocation): DF824A the location of the CAPK found; none for result 01.
 * - UPDATE_CONFIG (updateTerminalSetting, updateGprsSettings, updateWiFiSettings): each tag
 * written, its value one byte: its ParamType position; p1 is the first that is not SUCCESS, else
 * 00. The controller's connectionType tells the three apart.
 * - SET_SELECTION (viposExchangeApdu, and each entry of viposBatchExchangeApdu): DF2B the response
 * APDU.
 * - A raw command: its answer frame goes whole, in hex, to the OTA controller, as
 * WisePadController does with the answers to its raw commands.
 *
 * The CAPK, EMV report, log and card data, settings read, ICC and key commands, with what the
 * command carries, then its answer (the fields and results mean what they mean on
 * WisePadController's path of the same call):
 * - CAPK_LIST 30 (getCAPKList): none. The CAPKs, each DF824A location, DF824B RID, 9F22 index,
 * DF824D exponent, DF8250 size, DF824E modulus, DF824F checksum (a CAPK starts at its DF824A),
 * handed on as a list of DeviceEvent.
 * - CAPK_DETAIL 31 (getCAPKDetail): DF824A the location. The CAPK there as above; result 01 and
 * none (null handed on) for no CAPK there.
 * - UPDATE_CAPK 32 (updateCAPK): the CAPK as above. None; 00 stored.
 * - EMV_REPORT_LIST 33 (getEmvReportList): none. Each report's DF24 application index followed by
 * its 50 label, handed on as index to label (text).
 * - EMV_REPORT 34 (getEmvReport): DF24 the application index. The report (TLV), handed on as hex.
 * - EMV_LOAD_LOG 35, EMV_TRANSACTION_LOG 36 (getEmvLoadLog, getEmvTransactionLog): the caller's
 * tags and values in tag order, which the entries are filtered by. The entries that hold all of
 * them, each an E1 holding its TLV, handed on as an array of hex.
 * - EMV_CARD_DATA 37 (getEmvCardData): none. The card's TLV, handed on as hex; 01 no card.
 * - EMV_CARD_NUMBER 38 (getEmvCardNumber): none. 5A the card number.
 * - EMV_CARD_BALANCE 39 (getEmvCardBalance): the caller's tags and values in tag order. The
 * balance (TLV), handed on as hex; 01 no card.
 * - MAG_STRIPE_CARD_NUMBER 3A (getMagStripeCardNumber): none. p1 the DataType position of what
 * was swiped, 5A its number.
 * - READ_CONFIG 3B (readTerminalSetting, readGprsSettings, readWiFiSettings): 5C the tags to read.
 * Each tag read with its value; p1 as for UPDATE_CONFIG. The controller's connectionType tells the
 * three apart: the terminal setting goes on as the TLV; the GPRS settings are DF8238 (as
 * updateGprsSettings writes it), the WiFi ones DF8209, DF820A, DF8214, DF8212 (the port four
 * bytes, little-endian), both handed on under the names their update takes (operator, apn,
 * username, password; ssid, password, url, portNumber).
 * - POWER_ON_ICC 3C (powerOnIcc): none. C5 KSN, D0 ATR, handed on as ksn, atr and atrLength.
 * - POWER_OFF_ICC 3D (powerOffIcc): none. None.
 * - SEND_APDU 3E (sendApdu): DF2B the APDU. D1 the response APDU, handed on as apdu and
 * apduLength (bytes).
 * - ENCRYPT_DATA 3F (encryptData): DF8270 the data. D2 the data encrypted, C5 KSN, handed on as
 * encData and ksn.
 * - ENCRYPT_PIN 40 (encryptPin): DF8271 the PIN (digits as text), DF03 the PAN. CE the encrypted
 * PIN block, C5 KSN, handed on as epb and ksn.
 * - INJECT_SESSION_KEY 41 (injectSessionKey): DF827D the key index (one byte), the session key
 * encrypted under the master key and its check value (three bytes), or the caller's own data.
 * 00 the key was taken; its data handed on tag to value.
 * Results 00 and 01 are handed on as success true and false.
 *
 * The card check, EMV transaction, PIN, phone number and print commands (10 to 28). Those from 10
 * to 14 wait for the user (AudioRouter's transaction): their answer comes when the user has acted,
 * with the reader's requests (below) before it; the commands answering those are answered at
 * once, and an answer of theirs not listed here has no data and reaches no listener method. Result
 * F2: the command was cancelled, and it ends with nothing to report. The commands' data: 10 check
 * card DF8301 the CheckCardModeType position, DF8302 the timeout in seconds; 11 start EMV DF8303
 * the EmvOptionType position, DF8301, DF8302; 12 PIN entry 5A the PAN, DF8302; 13 phone number
 * and the cancels (18 card check, 1A amount, 1E application, 25 PIN entry, 27 phone number), 1C
 * disable amount input and 24 bypass PIN entry none; 14 printing DF8308 the receipts printed each
 * time, DF8309 the reprint time in minutes; 19 set amount 9F02 amount, 9F03 cashback (twelve
 * digits), 5F2A currency code, DF8304 the TransactionTypeEnum position, DF8305 the currency
 * characters' display bytes; 1B enable amount input 5F2A, DF8305; 1D select application DF8306
 * the index, from 0; 1F online result and 23 device status the caller's TLV as it is; 20
 * terminal time 9A the date, 9F21 the time; 21 final confirm and 22 verify ID DF8307 00 yes, 01
 * no; 26 PIN entry result 99 the PIN block; 28 print data the caller's bytes as they are. The
 * answers:
 * - CHECK_CARD (checkCard): p1 the DataType position, the card's TLV (5A, 5F20, 5F24, ...) handed
 * on as a table, tag to hex value.
 * - START_EMV (startEmv): p1 the ConfirmType position, the transaction result.
 * - START_PIN_ENTRY (startPinEntry): p1 the ResultType position, CE the encrypted PIN block, C5
 * KSN, handed on as epb and ksn.
 * - GET_PHONE_NUMBER (startGetPhoneNumber): p1 the ResponseType position, DF830A the phone number
 * (its characters' bytes), handed on as text.
 * - START_PRINTING (startPrinting): p1 the ReaderStatusType position, the printer's status.
 * - CANCEL_CHECK_CARD, ENABLE_INPUT_AMOUNT, DISABLE_INPUT_AMOUNT: whether it was done, p1 00.
 *
 * A notice (the reader's own, at any time) has a code from 80 on and its value in p1: 80 battery
 * (p1 the AudioStateType position), 81 going to sleep, 82 woken, 83 shutting down, 84 power button
 * pressed, 85 reset; the data of 81 is TLV, of 82, 84 and 85 passed on as hex. The reader's
 * requests and results while a card check, an EMV transaction or a print runs: 90 waiting for a
 * card (p1 the CheckCardModeType position), 91 the EMV transaction started (p1 the CardDataType
 * position), 92 asks for the amount, 93 the cardholder confirmed the amount (p1 00) or not, 94
 * the amount keyed in (9F02, 9F03, 5F2A, handed on as a table), 95 asks to select an
 * application (each application's label in a 50 tag, in order), 96 asks for the PIN (p1 the
 * StatusType position, where it is entered), 97 asks for online processing (the card's TLV), 98
 * asks for the terminal time, 99 asks for the final confirm, 9A asks to verify the cardholder's
 * ID (TLV), 9B asks to show a text (p1 the ModeEvent position), 9C to clear the display, 9D asks
 * for the card data to be keyed in, 9E the batch data (TLV), 9F the reversal data (TLV), A0 asks
 * for a receipt's print data (p1 its index, data 01 for a reversal's receipt); TLV passed on as
 * hex.
 *
 * On the audio jack the frames go on WisePadController's signal, each whole as the data of one of
 * its long frames (command AUDIO_FRAME 60, status 00, data length in two bytes, data, check byte),
 * both ways; there are no acknowledgements. The link opens with the older readers' setting request
 * (long frame 50: commandPrefix, 00, FA). A reader of this protocol answers it with a frame of its
 * own (code 50, result F0: it does not know 50) and stays on the link; an older reader answers with
 * its setting reply (long frame 50: its setting bytes, firmware version first), which hands it to
 * com.bbpos.callback's driver.
 */
final class ResponseDispatcher {

	/**
	 * The reader's fields that go into the device info table under a name, tag and name.
	 */
	private static final String[][] NAMES = { { "C1", "firmwareVersion" }, { "C2", "serialNumber" },
			{ "C3", "batteryLevel" } };

	private ResponseDispatcher() {
	}

	/**
	 * One frame from the reader to its event method.
	 */
	static void dispatch(Command frame) {
		// The controller is fetched for each frame, so each frame reaches whichever controller the
		// callbacks hold at that time.
		BBDeviceController controller = AudioRouter.callbacks.controller();
		String data = HexUtil.toHexString(frame.data);
		// Every frame is parsed as TLV, notices and raw answers included, even where only the data
		// or the raw bytes are used.
		Hashtable<String, String> tags = TlvParser.parse(data);
		// The & 255 makes p1 unsigned: byte 0xF0 is -16 as a byte but 240 here, so result == 0 and
		// the enum positions work.
		int result = frame.param1 & 255;
		// Codes are compared unsigned; without & 255 a notice such as 0x90 (-112 signed) would
		// fall below NOTICE and be taken for an answer.
		if ((frame.code & 255) >= (CommandCode.NOTICE & 255)) {
			notice(controller, frame.code, result, data, tags);
			return;
		}
		// This ends the command in flight if this frame answers it; null means nothing waits for
		// the frame, so it is dropped.
		Command command = AudioRouter.answered(frame.code, frame.param1);
		if (command == null) {
			return;
		}
		// A raw command's answer goes on whole, header included, before any result check, so F0,
		// F1 and F2 answers reach the OTA controller too.
		if (command.code == CommandCode.RAW) {
			toOta(controller, HexUtil.toHexString(frame.toBytes()), null);
			return;
		}
		// A cancel is checked before the error results and reports nothing, not even an error.
		if (frame.param1 == CommandCode.STATUS_CANCELLED) {
			return;
		}
		if (frame.param1 == CommandCode.STATUS_NOT_SUPPORTED || frame.param1 == CommandCode.STATUS_INPUT_INVALID) {
			// Clearing tagTablePending ends a batch exchange, so a later SET_SELECTION answer goes
			// to onStringResultH on its own.
			AudioRouter.tagTablePending = false;
			AudioRouter.callbacks.onError(frame.param1 == CommandCode.STATUS_NOT_SUPPORTED ? ErrorType.CMD_NOT_SUPPORT : ErrorType.INPUT_INVALID, "");
			return;
		}
		switch (frame.code) {
			case CommandCode.QUERY_INFO:
				// This is a copy, so renaming leaves tags as parsed, and other tags stay under
				// their tag. Example: C1 0102 and 9F1E 31 become firmwareVersion 0102 and 9F1E 31.
				Hashtable<String, String> info = new Hashtable<String, String>(tags);
				for (int i = 0; i < NAMES.length; i++) {
					if (info.containsKey(NAMES[i][0])) {
						info.put(NAMES[i][1], info.remove(NAMES[i][0]));
					}
				}
				if (AudioRouter.otaDeviceInfo) {
					info.put("isNewProtocol", "true");
					toOta(controller, null, info);
				} else {
					controller.onHashtableResultB(info);
				}
				break;
			case CommandCode.READ_CAPK:
				controller.onStringResultD(TlvParser.value(tags, "DF824A"));
				break;
			case CommandCode.UPDATE_CONFIG:
				Hashtable<String, Object> statuses = new Hashtable<String, Object>();
				for (Map.Entry<String, String> tag : tags.entrySet()) {
					// Prefixing "0" keeps an empty value parseable: "" gives position 0 and "03"
					// gives 3. A value that is not hex throws NumberFormatException out of
					// dispatch.
					statuses.put(tag.getKey(), at(ParamType.values(), Integer.parseInt("0" + tag.getValue(), 16)));
				}
				// connectionType picks the listener method; any type other than GPRS and WIFI
				// means the terminal setting.
				if (controller.connectionType == BBDeviceController.ConnectionType.GPRS) {
					controller.onBooleanHashtableResultI(result == 0, (Hashtable) statuses);
				} else if (controller.connectionType == BBDeviceController.ConnectionType.WIFI) {
					controller.onBooleanHashtableResultJ(result == 0, (Hashtable) statuses);
				} else {
					controller.onParamStringResult(at(ParamType.values(), result), data);
				}
				break;
			case CommandCode.SET_SELECTION:
				String apdu = TlvParser.value(tags, "DF2B");
				// Outside a batch, or once every entry has its answer, the APDU is a single
				// exchange's answer.
				if (!AudioRouter.tagTablePending || AudioRouter.tagTableIndex >= AudioRouter.tagValues.length) {
					controller.onStringResultH(apdu);
				} else {
					// Each answer is stored under the key at the same index, and the next entry is
					// sent only now, so entries go one at a time. With three keys, the answers at
					// 0 and 1 each send the next entry; the answer at 2 ends the batch and hands
					// on all three.
					AudioRouter.tagResults.put(AudioRouter.tagKeys[AudioRouter.tagTableIndex], apdu);
					if (++AudioRouter.tagTableIndex < AudioRouter.tagValues.length) {
						controller.commandRouter.processTagTable();
					} else {
						AudioRouter.tagTablePending = false;
						controller.onHashtableResultF(AudioRouter.tagResults);
					}
				}
				break;
			case CommandCode.CAPK_LIST:
				controller.onListResult(capks(data));
				break;
			case CommandCode.CAPK_DETAIL:
				List<DeviceEvent> detail = capks(data);
				// Only the first CAPK of the answer is handed on.
				controller.onDeviceEvent(detail.isEmpty() ? null : detail.get(0));
				break;
			case CommandCode.UPDATE_CAPK:
				controller.onBooleanResultJ(result == 0);
				break;
			case CommandCode.EMV_REPORT_LIST:
				Hashtable<String, String> reports = new Hashtable<String, String>();
				// The index carries over to the 50s after it. A 50 before any DF24 is stored under
				// "", and a later label for the same index replaces the earlier one.
				String index = "";
				for (NamedDeviceInfo element : TlvParser.parseList(data)) {
					if (element.name.equals("DF24")) {
						index = element.alias;
					} else if (element.name.equals("50")) {
						reports.put(index, text(element.alias));
					}
				}
				controller.onHashtableResultC(reports);
				break;
			case CommandCode.EMV_REPORT:
				controller.onReturnEmvReport(data);
				break;
			case CommandCode.EMV_LOAD_LOG:
				controller.onStringArrayResult(entries(data));
				break;
			case CommandCode.EMV_TRANSACTION_LOG:
				controller.onStringArrayResultB(entries(data));
				break;
			case CommandCode.EMV_CARD_DATA:
				controller.onBooleanStringResultB(result == 0, data);
				break;
			case CommandCode.EMV_CARD_NUMBER:
				controller.onStringResultE(TlvParser.value(tags, "5A"));
				break;
			case CommandCode.EMV_CARD_BALANCE:
				controller.onBooleanStringResult(result == 0, data);
				break;
			case CommandCode.MAG_STRIPE_CARD_NUMBER:
				// Unlike at(), a p1 past the last DataType drops the answer, and no listener
				// method is called.
				if (result < DataType.values().length) {
					controller.onDataTypeStringResult(DataType.values()[result], TlvParser.value(tags, "5A"));
				}
				break;
			case CommandCode.READ_CONFIG:
				if (controller.connectionType == BBDeviceController.ConnectionType.GPRS) {
					controller.onBooleanHashtableResultG(result == 0, gprsSettings(TlvParser.value(tags, "DF8238")));
				} else if (controller.connectionType == BBDeviceController.ConnectionType.WIFI) {
					controller.onBooleanHashtableResultH(result == 0, wifiSettings(tags));
				} else {
					controller.onParamStringResult(at(ParamType.values(), result), data);
				}
				break;
			case CommandCode.POWER_ON_ICC:
				Hashtable<String, String> icc = named(tags);
				// atrLength counts bytes, half the hex length: 24 hex digits give 12.
				icc.put("atrLength", String.valueOf(TlvParser.value(tags, "D0").length() / 2));
				controller.onBooleanHashtableResultF(result == 0, icc);
				break;
			case CommandCode.POWER_OFF_ICC:
				controller.onBooleanResultI(result == 0);
				break;
			case CommandCode.SEND_APDU:
				Hashtable<String, String> response = named(tags);
				response.put("apduLength", String.valueOf(TlvParser.value(tags, "D1").length() / 2));
				controller.onBooleanHashtableResult(result == 0, response);
				break;
			case CommandCode.ENCRYPT_DATA:
				controller.onBooleanHashtableResultB(result == 0, named(tags));
				break;
			case CommandCode.ENCRYPT_PIN:
				// p1 is not handed on for ENCRYPT_PIN, only the named fields.
				controller.onHashtableResultD(named(tags));
				break;
			case CommandCode.INJECT_SESSION_KEY:
				// The tags go on as parsed, under their tags, not under the KEY_NAMES names.
				controller.onBooleanHashtableResultC(result == 0, tags);
				break;
			case CommandCode.CHECK_CARD:
				controller.onDataTypeResult(at(DataType.values(), result), tags);
				break;
			case CommandCode.START_EMV:
				controller.onConfirmResult(at(ConfirmType.values(), result));
				break;
			case CommandCode.START_PIN_ENTRY:
				controller.onResultHashtable(at(ResultType.values(), result), named(tags));
				break;
			case CommandCode.GET_PHONE_NUMBER:
				controller.onResponseResult(at(ResponseType.values(), result), text(TlvParser.value(tags, "DF830A")));
				break;
			case CommandCode.START_PRINTING:
				controller.onReaderStatus(at(ReaderStatusType.values(), result));
				break;
			case CommandCode.CANCEL_CHECK_CARD:
				controller.onBooleanResultB(result == 0);
				break;
			case CommandCode.ENABLE_INPUT_AMOUNT:
				controller.onBooleanResultE(result == 0);
				break;
			case CommandCode.DISABLE_INPUT_AMOUNT:
				controller.onBooleanResultC(result == 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Hands the OTA controller, on the main thread, a raw command's answer (in hex) or, where info
	 * is given, the device info it asked for.
	 */
	static void toOta(BBDeviceController controller, final String answer, final Hashtable<String, String> info) {
		// The task is posted to the controller's handler, so the OTA controller is called on that
		// handler's thread; any Throwable it throws is caught and dropped there.
		controller.handler.post(new Runnable() {
			public void run() {
				try {
					if (info != null) {
						BBDeviceOTAController.getInstance(null, null).internalFunction2(info);
					} else {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(false, answer);
					}
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * A notice of the reader to its event method.
	 */
	private static void notice(BBDeviceController controller, byte code, int value, String data, Hashtable<String, String> tags) {
		switch (code) {
			case CommandCode.BATTERY:
				// Here, unlike at(), a value past the last AudioStateType drops the notice.
				if (value < AudioStateType.values().length) {
					controller.onBatteryLow(AudioStateType.values()[value]);
				}
				break;
			case CommandCode.SLEEP:
				controller.onDeviceSleep(tags);
				break;
			case CommandCode.WAKE:
				controller.onDeviceWake(data);
				break;
			case CommandCode.SHUTDOWN:
				controller.onBooleanResultK(true);
				break;
			case CommandCode.POWER_BUTTON:
				controller.onStringResultJ(data);
				break;
			case CommandCode.RESET:
				// A reset is always reported as SUCCESS with a null ParamValueType.
				controller.onParamValueStringResult(ParamType.SUCCESS, null, data);
				break;
			case CommandCode.WAITING_FOR_CARD:
				controller.onCheckCardModeChanged(at(CheckCardModeType.values(), value));
				break;
			case CommandCode.START_EMV_RESULT:
				controller.onReturnStartEmvResult(at(CardDataType.values(), value));
				break;
			case CommandCode.AMOUNT_REQUEST:
				controller.onRequestSetAmount();
				break;
			case CommandCode.AMOUNT_CONFIRMED:
				controller.onBooleanResult(value == 0);
				break;
			case CommandCode.AMOUNT_ENTERED:
				controller.onHashtableResult(tags);
				break;
			case CommandCode.APPLICATION_REQUEST:
				List<String> labels = new ArrayList<String>();
				for (NamedDeviceInfo element : TlvParser.parseList(data)) {
					labels.add(text(element.alias));
				}
				// Every element counts as a label, whatever its tag; applicationCount is set
				// before the listener is called.
				AudioRouter.applicationCount = labels.size();
				controller.onRequestSelectApplication(labels, false);
				break;
			case CommandCode.PIN_REQUEST:
				controller.onRequestPinEntry(at(StatusType.values(), value));
				break;
			case CommandCode.ONLINE_REQUEST:
				controller.onRequestOnlineProcess(data);
				break;
			case CommandCode.TERMINAL_TIME_REQUEST:
				controller.onRequestTerminalTime();
				break;
			case CommandCode.FINAL_CONFIRM_REQUEST:
				controller.onRequestFinalConfirm();
				break;
			case CommandCode.VERIFY_ID_REQUEST:
				controller.onRequestVerifyId(data);
				break;
			case CommandCode.DISPLAY_TEXT:
				controller.onModeEvent(at(ModeEvent.values(), value));
				break;
			case CommandCode.CLEAR_DISPLAY:
				controller.onRequestClearDisplay();
				break;
			case CommandCode.CARD_DATA_REQUEST:
				controller.onCardDataRequested();
				break;
			case CommandCode.BATCH_DATA:
				controller.onStringResult(data);
				break;
			case CommandCode.REVERSAL_DATA:
				controller.onStringResultG(data);
				break;
			case CommandCode.PRINT_REQUEST:
				// Only data exactly "01" marks a reversal's receipt; any other data, empty
				// included, gives false.
				controller.onVolumeChanged(value, data.equals("01"));
				break;
			default:
				break;
		}
	}

	/**
	 * The enum constant at a position the reader sent; a position past the last means the last.
	 */
	private static <T> T at(T[] values, int position) {
		// Positions past the last clamp to it: with five constants, position 9 gives index 4.
		// values must not be empty; callers pass p1 & 255, which is never negative.
		return values[Math.min(position, values.length - 1)];
	}

	/**
	 * The text whose bytes (UTF-8) are in hex.
	 */
	private static String text(String hex) {
		// Malformed UTF-8 sequences become the replacement character rather than throwing.
		return new String(HexUtil.hexToBytes(hex), StandardCharsets.UTF_8);
	}

	/**
	 * The reader's fields of the ICC, APDU and key answers, tag and the name they go on under.
	 */
	private static final String[][] KEY_NAMES = { { "C5", "ksn" }, { "CE", "epb" }, { "D0", "atr" },
			{ "D1", "apdu" }, { "D2", "encData" } };

	/**
	 * The answer's fields of KEY_NAMES, under their names.
	 */
	private static Hashtable<String, String> named(Hashtable<String, String> tags) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		// Tags outside KEY_NAMES are dropped, and a missing field is left out rather than put with
		// an empty value.
		for (int i = 0; i < KEY_NAMES.length; i++) {
			if (tags.containsKey(KEY_NAMES[i][0])) {
				table.put(KEY_NAMES[i][1], tags.get(KEY_NAMES[i][0]));
			}
		}
		return table;
	}

	/**
	 * The CAPKs of an answer, each starting at its DF824A (TlvUtil.capks).
	 */
	private static List<DeviceEvent> capks(String data) {
		List<DeviceEvent> capks = new ArrayList<DeviceEvent>();
		for (CAPK capk : TlvUtil.capks(data)) {
			capks.add(TlvUtil.convertCapk(capk));
		}
		return capks;
	}

	/**
	 * The log entries of an answer: the values of its E1 elements.
	 */
	private static String[] entries(String data) {
		List<String> entries = new ArrayList<String>();
		// Elements other than E1 are skipped; the entries keep the answer's order.
		for (NamedDeviceInfo element : TlvParser.parseList(data)) {
			if (element.name.equals("E1")) {
				entries.add(element.alias);
			}
		}
		return entries.toArray(new String[0]);
	}

	/**
	 * The GPRS settings in the layout SetApnCommand writes: the operator's length (counting the
	 * 01 byte after it), 01 and the operator, then the APN, user name and password, each after
	 * its length.
	 */
	private static Hashtable<String, String> gprsSettings(String hex) {
		Hashtable<String, String> settings = new Hashtable<String, String>();
		byte[] record = HexUtil.hexToBytes(hex);
		String[] names = { "operator", "apn", "username", "password" };
		for (int i = 0, at = 0; i < names.length && at < record.length; i++) {
			// Example: the bytes 04 01 41 42 43 03 ... give operator "ABC" (length 4 less the 01
			// byte, read from offset 2), then the APN's length at offset 5. The byte after the
			// first length is skipped, not checked.
			int length = (record[at] & 255) - (i == 0 ? 1 : 0);
			at += i == 0 ? 2 : 1;
			// A length past the end is cut to what remains, and a first length byte of 00 (giving
			// -1) becomes 0. Fields past the record's end are left out.
			length = Math.max(0, Math.min(length, record.length - at));
			settings.put(names[i], new String(record, at, length, StandardCharsets.UTF_8));
			at += length;
		}
		return settings;
	}

	/**
	 * The WiFi settings in the tags SetWifiConfigCommand writes them in.
	 */
	private static Hashtable<String, String> wifiSettings(Hashtable<String, String> tags) {
		Hashtable<String, String> settings = new Hashtable<String, String>();
		String[][] names = { { "DF8209", "ssid" }, { "DF820A", "password" }, { "DF8214", "url" } };
		for (int i = 0; i < names.length; i++) {
			if (tags.containsKey(names[i][0])) {
				// Values are hex of UTF-8 text; absent tags are left out.
				settings.put(names[i][1], text(tags.get(names[i][0])));
			}
		}
		if (tags.containsKey("DF8212")) {
			byte[] port = HexUtil.hexToBytes(tags.get("DF8212"));
			long number = 0;
			// The port is little-endian and is read from the last byte: 90 1F gives 0x1F90 = 8080.
			// A long keeps four bytes FF FF FF FF positive, at 4294967295.
			for (int i = port.length - 1; i >= 0; i--) {
				number = number << 8 | (port[i] & 255);
			}
			settings.put("portNumber", String.valueOf(number));
		}
		return settings;
	}
}
