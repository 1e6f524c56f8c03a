/*
 * Most tests fill the reader's answers, call connect(), issue one command and await its listener
 * event; answers.received then shows the exact frames that went out, including resends. Setting
 * answers.silent makes the reader leave requests unanswered, which drives the busy, resend and
 * timeout paths, and clearing it lets a pending resend be answered. The OTA test records a second
 * listener through BBDeviceOTAController and checks that events meant for one listener do not
 * reach the other. The TLV test uses only the static helpers and needs no link.
 */
package com.bbpos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.device.BBDeviceController.AudioStateType;
import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.device.BBDeviceController.ParamType;
import com.bbpos.wisepad.ListenerCalls;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

/**
 * C1, C12, C20, C22 and the answers that end in BBDeviceController's listener: through the public
 * calls, over classic Bluetooth, with the stand-in reader speaking BBDeviceController's protocol.
 * Then the command rules' error paths.
 */
public class DeviceJobsTest extends ReaderSetup {

	@Test
	public void createStateInitializeAndRelease() {
		// Before any link the mode is NONE and audio is not ready; after connect() over classic
		// Bluetooth both change.
		assertEquals(ConnectionMode.NONE, this.controller.getConnectionMode());
		assertFalse(this.controller.isAudioReady());
		connect();
		assertEquals(ConnectionMode.BLUETOOTH_2, this.controller.getConnectionMode());
		assertTrue(this.controller.isAudioReady());
		this.controller.initializeDevice();
		// Release ends the controller: later calls, even a getter, throw IllegalStateException,
		// and after(100) shows no event follows the link event.
		this.controller.releaseConnection();
		this.calls.await("onLinkConnected");
		assertThrows(IllegalStateException.class, this.controller::getConnectionMode);
		assertThrows(IllegalStateException.class, this.controller::getDeviceInfo);
		assertEquals(Collections.emptyList(), this.calls.after(100));
	}

	@Test
	public void deviceInfoComesFromTheReader() {
		// batteryLevel is left unset here yet still expected as "64".
		this.answers.firmwareVersion = "0203";
		this.answers.serialNumber = "5750323130303432";
		connect();
		this.controller.getDeviceInfo();
		Hashtable<?, ?> info = (Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1];
		assertEquals("0203", info.get("firmwareVersion"));
		assertEquals("5750323130303432", info.get("serialNumber"));
		assertEquals("64", info.get("batteryLevel"));
	}

	@Test
	public void readerNoticesReachTheListener() {
		connect();
		// Notice 0x80 with value 1 is reported as a CRITICALLY_LOW battery.
		this.answers.notice(0x80, 1, "");
		assertEquals(AudioStateType.CRITICALLY_LOW, this.calls.await("onBatteryLow")[1]);
		// Codes 0x81 to 0x85 are sent in order, and the five events below are awaited in that same
		// order.
		for (int code = 0x81; code <= 0x85; code++) {
			this.answers.notice(code, 0, "");
		}
		for (String event : new String[] { "onDeviceSleep", "onDeviceWake", "onDeviceShutdown", "onPowerButtonPressed", "onDeviceReset" }) {
			this.calls.await(event);
		}
	}

	/**
	 * C20: a raw command reaches the reader and its answer the OTA controller; the OTA
	 * controller's device-info request, refused as getDeviceInfo is without a link or with a
	 * command in flight (which the OTA controller hears as a device error), gives it the reader's
	 * info, sent again once unanswered, marked as the new protocol. The app hears nothing of them, and its own getDeviceInfo
	 * still reaches it.
	 */
	@Test
	public void otaControllersRawCommandAndDeviceInfoReachIt() {
		ListenerCalls ota = new ListenerCalls();
		// The OTA listener is recorded apart from the app's. The request made before connect() is
		// refused to the app with COMM_LINK_UNINITIALIZED.
		BBDeviceOTAController.getInstance(null, ota.recorder(BBDeviceOTAController.OTAControllerListener.class));
		this.controller.startDeviceCommandS();
		assertEquals(ErrorType.COMM_LINK_UNINITIALIZED, this.calls.await("onError")[1]);
		this.answers.serialNumber = "5750323130303432";
		connect();
		// The raw command goes out unchanged as the first frame received, and its answer reaches
		// the OTA listener with false ahead of the reply.
		this.controller.startDeviceCommandR("0500000000");
		assertEquals(Arrays.asList("onReturnOTAMessage", false, "05F0000000"), Arrays.asList(ota.await("onReturnOTAMessage")));
		// With the reader silent the first request waits unanswered, so the second is refused: the
		// app gets DEVICE_BUSY and the OTA listener gets true with "Device error".
		this.answers.silent = true;
		this.controller.startDeviceCommandS();
		this.controller.startDeviceCommandS();
		assertEquals(ErrorType.DEVICE_BUSY, this.calls.await("onError")[1]);
		assertEquals(Arrays.asList("onReturnOTAMessage", true, "Device error"), Arrays.asList(ota.await("onReturnOTAMessage")));
		heard(2);
		// Answers resume before the resend, so the resent request is answered and the info reaches
		// the OTA listener.
		this.answers.silent = false;
		Hashtable<String, String> expected = new Hashtable<String, String>();
		expected.put("firmwareVersion", "0102");
		expected.put("serialNumber", "5750323130303432");
		expected.put("batteryLevel", "64");
		expected.put("isNewProtocol", "true");
		// firmwareVersion "0102" is not set in this test. isNewProtocol is "true" here, whereas
		// the older reader in DeviceAudioTest gives "false".
		assertEquals(expected, ota.await("onReturnDeviceInfo")[1]);
		this.controller.getDeviceInfo();
		// The app's own info carries the same values without isNewProtocol.
		expected.remove("isNewProtocol");
		assertEquals(expected, this.calls.await("onReturnDeviceInfo")[1]);
		// There are four frames: the raw command, the first device-info request, its resend, and
		// the app's request. The refused second request never went out.
		assertEquals(Arrays.asList("0500000000", "0100000004DF590101", "0100000004DF590101", "0100000004DF590101"), this.answers.received);
		// No further events follow on either listener.
		assertEquals(Collections.emptyList(), this.calls.after(300));
		assertEquals(Collections.emptyList(), ota.after(0));
	}

	@Test
	public void staticHelpersEncodeAndDecodeTlv() {
		// 400 hex characters are 200 bytes, above 127, so the length is written in long form as
		// 81C8 (0xC8 = 200). 9F02's 12 hex characters give length 06. The expected string puts
		// 9F02 ahead of DF8238, and parseTerminalString must give back the same map.
		char[] value = new char[400];
		Arrays.fill(value, 'A');
		Hashtable<String, String> tags = new Hashtable<String, String>();
		tags.put("DF8238", new String(value));
		tags.put("9F02", "000000001000");
		String tlv = BBDeviceController.encodeTlv(tags);
		assertEquals("9F0206000000001000DF823881C8" + new String(value), tlv);
		assertEquals(tags, BBDeviceController.parseTerminalString(tlv));
	}

	@Test
	public void capkLocationComesFromTheReader() {
		// Only location, RID and index are given, and the lookup is expected to find location 03
		// from the RID and index.
		this.answers.capks.add(new String[] { "03", "A000000003", "92" });
		connect();
		this.controller.findCAPKLocation(table("rid", "A000000003", "index", "92"));
		assertEquals("03", this.calls.await("onReturnCapkLocation")[1]);
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void apduAndBatchOfApdusAreAnswered() {
		// Each APDU key is the batch fields joined: "15" + "00000000000000" + "B2010C00" gives
		// "1500000000000000B2010C00". Entry 1 joins to the same string as the single APDU above,
		// so both share one answer.
		this.answers.apdus.put("00A4040007A0000000031010", "9000");
		this.answers.apdus.put("1500000000000000B2010C00", "6F009000");
		connect();
		this.controller.viposExchangeApdu("00A4040007A0000000031010");
		assertEquals("9000", this.calls.await("onReturnViposExchangeApduResult")[1]);
		// Entries are put 2 before 1, and the results are read by index rather than by order.
		Hashtable<Integer, String[]> batch = new Hashtable<Integer, String[]>();
		batch.put(2, new String[] { "15", "00000000000000", "B2010C00" });
		batch.put(1, new String[] { "00", "A4040007A00000", "00031010" });
		this.controller.viposBatchExchangeApdu((Hashtable) batch);
		Hashtable<?, ?> results = (Hashtable<?, ?>) this.calls.await("onReturnViposBatchExchangeApduResult")[1];
		assertEquals("9000", results.get(1));
		assertEquals("6F009000", results.get(2));
	}

	/**
	 * Terminal, GPRS and WiFi settings each come back on their own listener method.
	 */
	@Test
	public void settingsUpdatesAreAnswered() {
		// DF8238 is listed, though empty, and its update succeeds. DF8209 is not listed, and the
		// WiFi update of it is refused with TAG_NOT_ALLOWED_TO_CHANGE.
		this.answers.settings.put("9F1A", "0840");
		this.answers.settings.put("DF8238", "");
		connect();
		// The string is TLV: tag 9F1A, length 02, value 0156. That value replaces 0840 in the
		// reader's settings, as the next assertion checks.
		this.controller.updateTerminalSetting("9F1A020156");
		this.calls.await("onEnterStandby");
		assertEquals("0156", this.answers.settings.get("9F1A"));
		// The GPRS values, including an empty username and password, are accepted, and the result
		// maps each tag to its ParamType.
		this.controller.startGprsConfig(table("operator", "op", "apn", "internet", "username", "", "password", ""));
		Object[] result = this.calls.await("onReturnUpdateResult");
		assertEquals(true, result[1]);
		assertEquals(ParamType.SUCCESS, ((Hashtable<?, ?>) result[2]).get("DF8238"));
		// WiFi config answers on onReturnVerifyResult, and the result is false because its tag was
		// refused.
		this.controller.startWifiConfig(table("ssid", "shop"));
		result = this.calls.await("onReturnVerifyResult");
		assertEquals(false, result[1]);
		assertEquals(ParamType.TAG_NOT_ALLOWED_TO_CHANGE, ((Hashtable<?, ?>) result[2]).get("DF8209"));
	}

	@Test
	public void commandWithoutALinkIsRefused() {
		// No connect() runs first, so there is no link.
		this.controller.getDeviceInfo();
		assertEquals(ErrorType.COMM_LINK_UNINITIALIZED, this.calls.await("onError")[1]);
	}

	/**
	 * A second command while one waits is refused; the one unanswered is sent again, then TIMEOUT,
	 * after which the next command goes out.
	 */
	@Test
	public void busyThenResentThenTimeout() {
		connect();
		// The first request is never answered. The second is refused with DEVICE_BUSY, the first
		// is sent once more and then fails with TIMEOUT, and received holds just those two
		// identical frames.
		this.answers.silent = true;
		this.controller.getDeviceInfo();
		this.controller.getDeviceInfo();
		assertEquals(ErrorType.DEVICE_BUSY, this.calls.await("onError")[1]);
		assertEquals(ErrorType.TIMEOUT, this.calls.await("onError")[1]);
		assertEquals(Arrays.asList("0100000004DF590101", "0100000004DF590101"), this.answers.received);
		// After the timeout, with answers back on, the next request goes out and completes.
		this.answers.silent = false;
		this.controller.getDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
	}
}
