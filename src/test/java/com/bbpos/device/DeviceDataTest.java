/*
 * Each test sets what the reader will answer, calls connect(), then makes one public call at a
 * time and awaits the listener event it should produce before the next call, so events are checked
 * in the order the calls were made. Results are compared with the answers object. answers.received
 * lists the frames the reader got, and that list is how the tests tell input refused inside the
 * controller from input the reader turned down. The CAPK record built by capk() serves as a valid
 * update and, with one field changed, as input that must be refused.
 */
package com.bbpos.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bbpos.device.BBDeviceController.DataType;
import com.bbpos.device.BBDeviceController.ErrorType;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * C13 CAPKs, C8's EMV reports, logs and card data, C14-C16 settings reads, C18 ICC and C19 keys:
 * through BBDeviceController's public calls, over classic Bluetooth, with the stand-in reader
 * speaking its protocol. Then the input checks and the reader's failure answers.
 */
public class DeviceDataTest extends ReaderSetup {

	/**
	 * Fields are in capk()'s order: location, RID, index, exponent, size, modulus and a
	 * 40-hex-digit checksum. Its location "04" is what getCAPKDetail("4") is expected to return,
	 * so a one-digit location must match its two-digit form.
	 */
	private static final String[] CAPK = { "04", "A000000003", "92", "03", "08", "C0FFEE0123456789", "0BA1F3D1BB01609B43EDC45FA192C3266DACF85E" };

	/**
	 * Copies the seven fields by position into a DeviceEvent. The detail assertion in
	 * capksAreListedReadAndUpdated reads them back in the same order, so the array order and this
	 * mapping must change together.
	 */
	private static DeviceEvent capk(String[] fields) {
		DeviceEvent capk = new DeviceEvent();
		capk.location = fields[0];
		capk.rid = fields[1];
		capk.index = fields[2];
		capk.exponent = fields[3];
		capk.size = fields[4];
		capk.modulus = fields[5];
		capk.checksum = fields[6];
		return capk;
	}

	/**
	 * Index 0 of the awaited array is the event name and the listener's arguments follow, so [1]
	 * is the first argument; the OTA assertions in DeviceJobsTest show the same layout.
	 */
	private Object result(String event) {
		return this.calls.await(event)[1];
	}

	/**
	 * A CAPK stored by updateCAPK is in the list and its detail.
	 */
	@Test
	public void capksAreListedReadAndUpdated() {
		// The reader starts with one CAPK at location 03, so after the update the list must hold
		// both entries, 03 before 04.
		this.answers.capks.add(new String[] { "03", "A000000004", "05", "03", "01", "AB", "00" });
		connect();
		this.controller.updateCAPK(capk(CAPK));
		assertEquals(true, result("onReturnUpdateCapkResult"));
		this.controller.getCAPKList();
		List<?> list = (List<?>) result("onReturnCapkList");
		assertEquals(Arrays.asList("03", "04"), Arrays.asList(((DeviceEvent) list.get(0)).location, ((DeviceEvent) list.get(1)).location));
		// A single digit is passed, yet the detail expected is the whole record stored at location
		// "04".
		this.controller.getCAPKDetail("4");
		DeviceEvent detail = (DeviceEvent) result("onReturnCapkDetail");
		assertArrayEquals(CAPK, new String[] { detail.location, detail.rid, detail.index, detail.exponent, detail.size, detail.modulus, detail.checksum });
	}

	@Test
	public void emvReportsAndLogsComeFromTheReader() {
		// The report list maps each report id to its name only; getEmvReport then returns the
		// stored data for one id.
		this.answers.reports.put("01", new String[] { "VISA CREDIT", "9F2701809F3602001A" });
		this.answers.loadLog.add("9F1A0208409F0206000000001000");
		this.answers.loadLog.add("9F1A0201569F0206000000002000");
		this.answers.transactionLog.add("9F2103123456");
		connect();
		this.controller.getEmvReportList();
		assertEquals(table("01", "VISA CREDIT"), result("onReturnEmvReportList"));
		this.controller.getEmvReport("01");
		assertEquals("9F2701809F3602001A", result("onReturnEmvReport"));
		// Filters the load log by tag value. Only the second entry contains 9F1A020156 (tag 9F1A,
		// length 02, value 0156), so it alone comes back.
		this.controller.startDeviceCommandF(table("9F1A", "0156"));
		assertArrayEquals(new String[] { "9F1A0201569F0206000000002000" }, (String[]) result("onReturnEmvLoadLog"));
		// With null, the single logged entry comes back unfiltered.
		this.controller.startDeviceCommandI(null);
		assertArrayEquals(new String[] { "9F2103123456" }, (String[]) result("onReturnEmvTransactionLog"));
	}

	@Test
	public void cardDataComesFromTheReader() {
		// Tag 5A carries 8 bytes, 4761739001010010, and that is what getEmvCardNumber must return.
		this.answers.card = "5A0847617390010100105F24032512319F270180";
		this.answers.balance = "9F5D06000000012345";
		this.answers.swipedCardNumber = "4111111111111111";
		connect();
		this.controller.getEmvCardData();
		// subList(1, 3) keeps the success flag and the card data and drops the event name.
		assertEquals(Arrays.asList(true, this.answers.card), Arrays.asList(this.calls.await("onReturnEmvCardDataResult")).subList(1, 3));
		this.controller.getEmvCardNumber();
		assertEquals("4761739001010010", result("onReturnEmvCardNumber"));
		this.controller.getEmvCardBalance(table("5F2A", "0840"));
		assertEquals(Arrays.asList(true, "9F5D06000000012345"), Arrays.asList(this.calls.await("onReturnEmvCardBalance")).subList(1, 3));
		this.controller.getMagStripeCardNumber();
		// The swiped number arrives through the card-check message listener, typed MCR, rather
		// than through a card-number event of its own.
		assertEquals(Arrays.asList(DataType.MCR, "4111111111111111"), Arrays.asList(this.calls.await("onReturnCheckCardMessage")).subList(1, 3));
	}

	/**
	 * The terminal setting read reaches the listener only as onEnterStandby (its task drops the
	 * values); GPRS and WiFi settings come back under the names their updates take.
	 */
	@Test
	public void settingsAreRead() {
		this.answers.settings.put("9F1A", "0840");
		this.answers.settings.put("DF8238", "03016F7008696E7465726E6574000470617373");
		this.answers.settings.put("DF8209", "73686F70");
		this.answers.settings.put("DF8212", "901F0000");
		connect();
		// Because the values read never reach the listener, the only check possible is on the
		// frame sent out, which is the first received since connect().
		this.controller.readTerminalSetting("9F1A");
		this.calls.await("onEnterStandby");
		assertEquals("3B000000045C029F1A", this.answers.received.get(0));
		this.controller.startGprsMode();
		// startGprsMode reads DF8238, and the expected table is that value split into operator,
		// APN, username and password, with an empty username.
		Object[] gprs = this.calls.await("onReturnReadResult");
		assertEquals(true, gprs[1]);
		assertEquals(table("operator", "op", "apn", "internet", "username", "", "password", "pass"), gprs[2]);
		// The WiFi read comes back on onReturnWriteResult with false, yet its values still arrive,
		// taken from the settings put above.
		this.controller.startWifiMode();
		Object[] wifi = this.calls.await("onReturnWriteResult");
		assertEquals(false, wifi[1]);
		assertEquals(table("ssid", "shop", "portNumber", "8080"), wifi[2]);
	}

	@Test
	public void iccIsPoweredAndAnswersApdus() {
		// The ATR has 24 hex digits, so atrLength is expected as "12" bytes.
		this.answers.atr = "3B6800000073C84013009000";
		this.answers.apdus.put("00A4040007A0000000031010", "6F17189A4FF75916AD1FD3FB4AE233");
		connect();
		this.controller.powerOnIcc();
		Object[] on = this.calls.await("onReturnPowerOnIccResult");
		assertEquals(true, on[1]);
		assertEquals(table("atr", "3B6800000073C84013009000", "atrLength", "12", "ksn", this.answers.ksn), on[2]);
		this.controller.sendApdu(table("apdu", "00A4040007A0000000031010"));
		// The response has 30 hex digits, so apduLength is "15".
		assertEquals(table("apdu", "6F17189A4FF75916AD1FD3FB4AE233", "apduLength", "15"), this.calls.await("onReturnApduResult")[2]);
		this.controller.powerOffIcc();
		assertEquals(true, result("onReturnPowerOffIccResult"));
		// After power-off the same APDU fails with a plain false rather than an error event.
		this.controller.sendApdu(table("apdu", "00A4040007A0000000031010"));
		assertEquals(false, result("onReturnApduResult"));
	}

	/**
	 * The session key injected is the one data and PIN are encrypted under.
	 */
	@Test
	public void sessionKeyIsInjectedAndEncrypts() {
		// This is the master key the reader holds. The session key is injected against it, and
		// both encrypt calls below are expected to produce results under the session key.
		this.answers.masterKey = "1111111111111111";
		connect();
		this.controller.injectSessionKey(table("index", "1", "encSK", "1032547698BADCFE", "kcv", "012345"));
		// Session-key injection is reported on the master-key listener method.
		assertEquals(true, result("onReturnInjectMasterKeyResult"));
		this.controller.encryptData(table("data", "00000000000000001111111111111111"));
		assertEquals(table("encData", "0123456789ABCDEF1032547698BADCFE", "ksn", this.answers.ksn), this.calls.await("onReturnEncryptDataResult")[2]);
		this.controller.encryptPin(table("pin", "1234", "pan", "4761739001010010"));
		assertEquals(table("epb", "053166A176442211", "ksn", this.answers.ksn), result("onReturnEncryptPinResult"));
	}

	/**
	 * Bad input is refused before anything goes out; the reader's refusals come back as failures.
	 */
	@Test
	public void badInputIsRefusedAndReaderFailuresReported() {
		this.answers.masterKey = "1111111111111111";
		connect();
		// The two copies are well formed except for one field each: the checksum's first byte
		// becomes 00 (it was 0B), and the modulus is emptied.
		DeviceEvent badChecksum = capk(CAPK);
		badChecksum.checksum = "00" + CAPK[6].substring(2);
		DeviceEvent noModulus = capk(CAPK);
		noModulus.modulus = "";
		// Each call is malformed in one way: a non-hex location, an empty report id, non-hex or
		// three-digit tags, non-hex APDU, 2-byte data, a 2-digit PIN, key index 5, a 2-byte KCV,
		// or a null CAPK.
		Runnable[] refused = { () -> this.controller.getCAPKDetail("XY"), () -> this.controller.getEmvReport(""), () -> this.controller.readTerminalSetting("9F1G"),
				() -> this.controller.startDeviceCommandF(table("9F1A", "08Z0")), () -> this.controller.getEmvCardBalance(table("9F1", "00")),
				() -> this.controller.sendApdu(table("apdu", "00A4X")), () -> this.controller.encryptData(table("data", "0011")),
				() -> this.controller.encryptPin(table("pin", "12", "pan", "4761739001010010")), () -> this.controller.injectSessionKey(table("index", "5", "encSK", "1032547698BADCFE", "kcv", "012345")),
				() -> this.controller.injectSessionKey(table("index", "1", "encSK", "1032547698BADCFE", "kcv", "0123")), () -> this.controller.updateCAPK(null) };
		// Each call's own onError is awaited before the next call runs, so refusals pair with
		// calls in order.
		for (Runnable call : refused) {
			call.run();
			assertEquals(ErrorType.INPUT_INVALID, result("onError"));
		}
		this.controller.updateCAPK(noModulus);
		// subList(1, 3) keeps the error type and its message, and the message tells the format
		// check apart from the checksum check.
		assertEquals(Arrays.asList(ErrorType.INPUT_INVALID, "Invalid input. CAPK format error"), Arrays.asList(this.calls.await("onError")).subList(1, 3));
		this.controller.updateCAPK(badChecksum);
		assertEquals(Arrays.asList(ErrorType.INPUT_INVALID, "Invalid input. CAPK checksum error"), Arrays.asList(this.calls.await("onError")).subList(1, 3));
		// None of the refused calls, including the two CAPK updates, reached the reader.
		assertEquals(Arrays.asList(), this.answers.received);
		// Well-formed input now goes out. No CAPK is added to the reader in this test, so the
		// detail comes back null.
		this.controller.getCAPKDetail("04");
		assertNull(result("onReturnCapkDetail"));
		// A well-formed KCV other than 012345; the reader turns it down, and the result is false
		// rather than an error event.
		this.controller.injectSessionKey(table("index", "1", "encSK", "1032547698BADCFE", "kcv", "543210"));
		assertEquals(false, result("onReturnInjectMasterKeyResult"));
		// Neither an ATR nor card data is set in this test, and both results come back false.
		this.controller.powerOnIcc();
		assertEquals(false, result("onReturnPowerOnIccResult"));
		this.controller.getEmvCardData();
		assertEquals(false, result("onReturnEmvCardDataResult"));
	}
}
