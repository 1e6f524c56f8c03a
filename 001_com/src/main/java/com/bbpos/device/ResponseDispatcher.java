package com.bbpos.device;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.device.BBDeviceController.AudioStateType;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.device.BBDeviceController.ParamType;
import com.bbpos.wisepad.HexUtil;
import com.bbpos.wisepad.TlvParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * Hands each frame the reader sends (CommLink reads them) to the controller's event method for
 * it, by the command in flight and the frame's code; the controller passes it on to its
 * EventListener. The codes are in CommandCode; the layouts of the reader protocol are these:
 *
 * A frame, either way, is code, p1, p2, the data length in two bytes (high byte first) and the
 * data, which is TLV with BER lengths. A command (host to reader) has its CommandCode and p1, p2
 * 00; a raw command (startDeviceCommandR) goes out as the caller wrote it.
 *
 * An answer (reader to host) has the code of the command it answers and p2 00; p1 is the result:
 * 00 success, 01 failure or, where the listener's result is an enum, the position of its
 * constant; F0 the reader does not know the command (CMD_NOT_SUPPORT), F1 it refused the
 * command's data (INPUT_INVALID). An answer ends the command in flight; a raw command is ended by
 * the first frame that is not a notice. A frame that no command waits for is dropped. The answers'
 * data, by command:
 * - QUERY_INFO (getDeviceInfo): C1 firmware version, C2 serial number, C3 battery level. The table
 * handed on is tag to hex value, with these three under the names firmwareVersion, serialNumber
 * and batteryLevel.
 * - READ_CAPK (findCAPKLocation): DF824A the location of the CAPK found; none for result 01.
 * - UPDATE_CONFIG (updateTerminalSetting, updateGprsSettings, updateWiFiSettings): each tag
 * written, its value one byte: its ParamType position; p1 is the first that is not SUCCESS, else
 * 00. The controller's connectionType tells the three apart.
 * - SET_SELECTION (viposExchangeApdu, and each entry of viposBatchExchangeApdu): DF2B the response
 * APDU.
 * - A raw command: its answer frame goes whole, in hex, to the OTA controller, as
 * WisePadController does with the answers to its raw commands.
 *
 * A notice (the reader's own, at any time) has a code from 80 on and its value in p1: 80 battery
 * (p1 the AudioStateType position), 81 going to sleep, 82 woken, 83 shutting down, 84 power button
 * pressed, 85 reset; the data of 81 is TLV, of 82, 84 and 85 passed on as hex.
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
		BBDeviceController controller = AudioRouter.callbacks.controller();
		String data = HexUtil.toHexString(frame.data);
		Hashtable<String, String> tags = TlvParser.parse(data);
		int result = frame.param1 & 255;
		if ((frame.code & 255) >= (CommandCode.NOTICE & 255)) {
			notice(controller, frame.code, result, data, tags);
			return;
		}
		Command command = AudioRouter.answered(frame.code, frame.param1);
		if (command == null) {
			return;
		}
		if (command.code == CommandCode.RAW) {
			final String answer = HexUtil.toHexString(frame.toBytes());
			controller.handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(false, answer);
					} catch (Throwable e) {
					}
				}
			});
			return;
		}
		if (frame.param1 == CommandCode.STATUS_NOT_SUPPORTED || frame.param1 == CommandCode.STATUS_INPUT_INVALID) {
			AudioRouter.tagTablePending = false;
			AudioRouter.callbacks.onError(frame.param1 == CommandCode.STATUS_NOT_SUPPORTED ? ErrorType.CMD_NOT_SUPPORT : ErrorType.INPUT_INVALID, "");
			return;
		}
		switch (frame.code) {
			case CommandCode.QUERY_INFO:
				Hashtable<String, String> info = new Hashtable<String, String>(tags);
				for (int i = 0; i < NAMES.length; i++) {
					if (info.containsKey(NAMES[i][0])) {
						info.put(NAMES[i][1], info.remove(NAMES[i][0]));
					}
				}
				controller.onHashtableResultB(info);
				break;
			case CommandCode.READ_CAPK:
				controller.onStringResultD(value(tags, "DF824A"));
				break;
			case CommandCode.UPDATE_CONFIG:
				Hashtable<String, Object> statuses = new Hashtable<String, Object>();
				for (Map.Entry<String, String> tag : tags.entrySet()) {
					statuses.put(tag.getKey(), paramType(Integer.parseInt("0" + tag.getValue(), 16)));
				}
				if (controller.connectionType == BBDeviceController.ConnectionType.GPRS) {
					controller.onBooleanHashtableResultI(result == 0, (Hashtable) statuses);
				} else if (controller.connectionType == BBDeviceController.ConnectionType.WIFI) {
					controller.onBooleanHashtableResultJ(result == 0, (Hashtable) statuses);
				} else {
					controller.onParamStringResult(paramType(result), data);
				}
				break;
			case CommandCode.SET_SELECTION:
				String apdu = value(tags, "DF2B");
				if (!AudioRouter.tagTablePending || AudioRouter.tagTableIndex >= AudioRouter.tagValues.length) {
					controller.onStringResultH(apdu);
				} else {
					AudioRouter.tagResults.put(AudioRouter.tagKeys[AudioRouter.tagTableIndex], apdu);
					if (++AudioRouter.tagTableIndex < AudioRouter.tagValues.length) {
						controller.commandRouter.processTagTable();
					} else {
						AudioRouter.tagTablePending = false;
						controller.onHashtableResultF(AudioRouter.tagResults);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A notice of the reader to its event method.
	 */
	private static void notice(BBDeviceController controller, byte code, int value, String data, Hashtable<String, String> tags) {
		switch (code) {
			case CommandCode.BATTERY:
				if (value < AudioStateType.values().length) {
					controller.onAudioStateChanged(AudioStateType.values()[value]);
				}
				break;
			case CommandCode.SLEEP:
				controller.onHashtableResultG(tags);
				break;
			case CommandCode.WAKE:
				controller.onStringResultI(data);
				break;
			case CommandCode.SHUTDOWN:
				controller.onBooleanResultK(true);
				break;
			case CommandCode.POWER_BUTTON:
				controller.onStringResultJ(data);
				break;
			case CommandCode.RESET:
				controller.onParamValueStringResult(ParamType.SUCCESS, null, data);
				break;
			default:
				break;
		}
	}

	private static String value(Hashtable<String, String> tags, String tag) {
		return tags.containsKey(tag) ? tags.get(tag) : "";
	}

	/**
	 * The ParamType at a position the reader sent; a position past the last means the last.
	 */
	private static ParamType paramType(int position) {
		ParamType[] types = ParamType.values();
		return types[Math.min(position, types.length - 1)];
	}
}
