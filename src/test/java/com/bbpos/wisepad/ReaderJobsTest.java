/*
 * Each job test connects a fresh controller through connect(le) and scripts the reader's replies
 * on ReaderResponder fields such as card, pin, settings and capks. It then calls a group of
 * WisePadController methods and awaits their listener calls in order, with answers.heard showing
 * what reached the reader. tearDown disconnects and closes only when a reader was made, so the
 * print and TLV tests, which never connect, skip it. The later tests check input rules: invalid
 * arguments come back through onError, collected by errors(n), and an empty heard list proves
 * nothing was sent.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.ReaderResponder;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.TransactionType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * B7 to B18: each job through WisePadController's public calls to its listener result, with the
 * card reader stand-in over classic Bluetooth (encryption also over LE, where its blocks differ).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

	/**
	 * TLV card data used across tests; the tests read back 5F24 as 251231 and the masked number
	 * 476173XXXXXX0119 from it.
	 */
	static final String CARD = "5A08476173FFFFFF01195F2403251231";
	/**
	 * A 16-byte key. encryptInBlocks appends its first 8 bytes (16 hex digits) to make the 24-byte
	 * triple-DES key: 32 + 16 = 48 hex digits.
	 */
	static final String KEY = "00112233445566778899AABBCCDDEEFF";

	final ListenerCalls calls = new ListenerCalls();
	final ReaderResponder answers = new ReaderResponder();
	WisePadController controller;
	private CardReaderStandIn reader;

	/**
	 * A controller connected to the stand-in (over LE when le).
	 */
	void connect(boolean le) {
		this.controller = this.calls.newController();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The LE feature is set explicitly either way, so the transport depends only on le.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le);
		this.reader = le ? CardReaderStandIn.le("WisePad 2-LE", "00:11:22:33:44:60", this.answers)
				: CardReaderStandIn.classic("WisePad 2", "00:11:22:33:44:50", this.answers);
		this.controller.connect(this.reader.device());
		this.calls.await("onConnected");
	}

	/**
	 * Waits until the reader has answered the command in flight.
	 */
	void answered() {
		// Polls until getCurrentCommand() reports -1, meaning no command is in flight. It gives up
		// silently after 500 rounds of at least 10 ms each.
		for (int i = 0; i < 500 && WisePadController.bluetoothManager.getCurrentCommand() != -1; i++) {
			this.calls.after(10);
		}
	}

	Object[] await(String name) {
		return this.calls.await(name);
	}

	/**
	 * Arguments alternate key and value. Keys must be Strings, and an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Hashtable<String, Object> table(Object... pairs) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			table.put((String) pairs[i], pairs[i + 1]);
		}
		return table;
	}

	@After
	public void tearDown() throws InterruptedException {
		// reader is set only by connect, so this skips tests that never connected.
		if (this.reader != null) {
			this.controller.disconnect();
			this.calls.await("onDisconnected");
			this.reader.close();
		}
	}

	@Test
	public void checkCardReportsTheWaitThenTheCardAndSwipeAndCancelFollow() {
		connect(false);
		this.answers.card = CARD;
		this.answers.storedReversal = "8A023030";
		// The mode from the table comes back in onWaitingForCard.
		this.controller.checkCard(table("checkCardMode", CheckCardMode.INSERT));
		assertEquals(CheckCardMode.INSERT, await("onWaitingForCard")[1]);
		Object[] result = await("onReturnCheckCardResult");
		assertEquals(CheckCardResult.ICC, result[1]);
		assertEquals("251231", ((Hashtable<?, ?>) result[2]).get("5F24"));
		// a reversal the reader kept from an interrupted transaction follows the card
		assertEquals("8A023030", await("onReturnReversalData")[1]);

		// Setting cardResult to MCR's ordinal makes the reader answer the next check as a swipe.
		this.answers.cardResult = CheckCardResult.MCR.ordinal();
		this.controller.startSwipe();
		assertEquals(CheckCardMode.SWIPE, await("onWaitingForCard")[1]);
		assertEquals(CheckCardResult.MCR, await("onReturnCheckCardResult")[1]);

		// With no card set, the reader only reports waiting, which leaves the check open for
		// cancelCheckCard to end with true.
		this.answers.card = null;
		// a table with no mode checks for a swipe or an insert, as checkCard() does
		this.controller.checkCard(table());
		assertEquals(CheckCardMode.SWIPE_OR_INSERT, await("onWaitingForCard")[1]);
		this.controller.checkCard();
		assertEquals(CheckCardMode.SWIPE_OR_INSERT, await("onWaitingForCard")[1]);
		this.controller.cancelCheckCard();
		assertEquals(true, await("onReturnCancelCheckCardResult")[1]);
		assertEquals(Collections.emptyList(), this.calls.after(200));
	}

	@Test
	public void amountIsAskedForConfirmedKeyedInAndCancelled() {
		connect(false);
		this.answers.takesCurrencyCharacters = true;
		// The comma in "12,5" is taken as a decimal mark, so the amount goes out as the 12 digits
		// 000000001250. The empty cashback goes out as twelve zeros.
		assertTrue(this.controller.setAmount("12,5", "", "840", TransactionType.GOODS, new CurrencyCharacter[] {CurrencyCharacter.DOLLAR}));
		assertEquals(true, await("onReturnAmountConfirmResult")[1]);
		// amount, cashback, currency, type, then the exponent, the count and the characters
		assertTrue(this.answers.heard.contains("04:0000000012500000000000000840040201" + "24"));

		this.answers.keyedAmount = "000000000999";
		// The keyed amount is returned with the currency code padded to four digits: "978" becomes
		// 0978 under 5F2A.
		this.controller.enableInputAmount("978", null);
		assertEquals(true, await("onReturnEnableInputAmountResult")[1]);
		Hashtable<?, ?> keyed = (Hashtable<?, ?>) await("onReturnAmount")[1];
		assertEquals("000000000999", keyed.get("9F02"));
		assertEquals("0978", keyed.get("5F2A"));
		this.controller.disableInputAmount();
		assertEquals(true, await("onReturnDisableInputAmountResult")[1]);

		// Each answered() waits out the command in flight. The busy test shows a second command
		// sent meanwhile is refused with DEVICE_BUSY, and the second wait lets the cancel reach
		// heard before the check.
		answered();
		this.controller.cancelSetAmount();
		answered();
		assertTrue(this.answers.heard.contains("04:F4"));
		assertEquals(Collections.emptyList(), this.calls.after(200));
	}

	/**
	 * The whole exchange of an EMV transaction, ending in a refused final confirm after the host
	 * approved: the reader reports a reversal and a cancelled transaction.
	 */
	@Test
	public void emvTransactionGoesThroughEveryRequestToItsResult() {
		connect(false);
		this.answers.card = CARD;
		this.answers.applications.addAll(Arrays.asList("VISA CREDIT", "VISA DEBIT"));
		this.answers.idToVerify = "9F620100";
		this.controller.startEmv(EmvOption.START);
		Object[] started = await("onReturnStartEmvResult");
		assertEquals(StartEmvResult.SUCCESS, started[1]);
		assertEquals(this.answers.ksn, started[2]);
		await("onRequestSetAmount");
		this.controller.setAmount("5", "0", "840", TransactionType.GOODS, null);
		assertEquals(this.answers.applications, await("onRequestSelectApplication")[1]);
		// Index 1 picks the second of the two offered applications.
		this.controller.selectApplication(1);
		await("onRequestTerminalTime");
		this.controller.sendTerminalTime("240131120000");
		assertEquals(this.answers.idToVerify, await("onRequestVerifyID")[1]);
		this.controller.sendVerifyIDResult(true);
		await("onRequestCheckServerConnectivity");
		this.controller.sendServerConnectivity(true);
		assertEquals(DisplayText.PROCESSING, await("onRequestDisplayText")[1]);
		String online = (String) await("onRequestOnlineProcess")[1];
		// The reader's online data starts with the card TLV followed by 9F02, where amount "5" has
		// become 000000000500.
		assertTrue(online, online.startsWith(CARD + "9F0206000000000500"));
		this.controller.sendOnlineProcessResult("8A023030");
		await("onRequestFinalConfirm");
		// Refusing the final confirm turns the host's approval into CANCEL, with reversal data.
		this.controller.sendFinalConfirmResult(false);

		assertEquals(DisplayText.TRANSACTION_TERMINATED, await("onRequestDisplayText")[1]);
		await("onRequestClearDisplay");
		String data = CARD + "9F0206000000000500" + "8A023030";
		assertEquals(data, await("onReturnBatchData")[1]);
		assertEquals(data, await("onReturnReversalData")[1]);
		Object[] result = await("onReturnTransactionResult");
		assertEquals(TransactionResult.CANCEL, result[1]);
		assertEquals("3030", ((Hashtable<?, ?>) result[2]).get("8A"));
		// Entries 2 to 7 of heard are the six commands the replies above sent, in the order they
		// were made.
		assertEquals(Arrays.asList("06:02", "80:18011F0C0000", "44:00", "0C:00", "12:8A023030", "24:01"),
				this.answers.heard.subList(2, 8));
		assertEquals(Collections.emptyList(), this.calls.after(200));
	}

	@Test
	public void pinIsEnteredBypassedAndCancelledAndPhoneNumberRead() {
		connect(false);
		this.answers.pin = "1234";
		this.controller.startPinEntry(table("pan", "4761739001010119"));
		assertEquals(PinEntrySource.KEYPAD, await("onRequestPinEntry")[1]);
		Object[] entered = await("onReturnPinEntryResult");
		assertEquals(PinEntryResult.ENTERED, entered[1]);
		// 041234FFFFFFFFFF xor 0000173900101011, the PIN under the PAN sent
		assertEquals("041223C6FFEFEFEE", ((Hashtable<?, ?>) entered[2]).get("epb"));

		this.answers.pin = null;
		// With no pan in the table and no PIN scripted, the request stays open for bypass or
		// cancel.
		this.controller.startPinEntry(table());
		await("onRequestPinEntry");
		this.controller.bypassPinEntry();
		assertEquals(PinEntryResult.BYPASS, await("onReturnPinEntryResult")[1]);
		this.controller.startPinEntry(table());
		await("onRequestPinEntry");
		this.controller.cancelPinEntry();
		assertEquals(PinEntryResult.CANCEL, await("onReturnPinEntryResult")[1]);
		// PIN entry here is from the keypad, so sendPinEntryResult is not available.
		this.controller.sendPinEntryResult("1234");
		assertEquals(Error.CMD_NOT_AVAILABLE, await("onError")[1]);

		this.answers.phoneNumber = "0123456789";
		this.controller.startGetPhoneNumber();
		assertArrayEquals(new Object[] {"onReturnPhoneNumber", PhoneEntryResult.ENTERED, "0123456789"}, await("onReturnPhoneNumber"));
		this.answers.phoneNumber = null;
		this.controller.startGetPhoneNumber();
		// The start must have been answered before the cancel is sent; the cancel then returns
		// CANCEL with an empty number.
		answered();
		this.controller.cancelGetPhoneNumber();
		assertArrayEquals(new Object[] {"onReturnPhoneNumber", PhoneEntryResult.CANCEL, ""}, await("onReturnPhoneNumber"));
		assertEquals(Collections.emptyList(), this.calls.after(200));
	}

	@Test
	public void printCommandsAreBuiltHereAndPrintingNeedsTheBridge() {
		// No connection is made: the print commands are built locally, and printing fails first on
		// the bridge flag that newController clears.
		this.controller = this.calls.newController();
		Bitmap dots = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		dots.eraseColor(Color.BLACK);
		// A 2x1 all-black bitmap gives this eight-byte command, while a width of 385 pixels gives
		// null.
		assertEquals("1B2A00020080800A", HexUtil.toHexString(WisePadController.getImageCommand(dots, 128)));
		assertNull(WisePadController.getImageCommand(Bitmap.createBitmap(385, 1, Bitmap.Config.ARGB_8888), 128));
		// The characters H and é appear as their UTF-16 code units 0048 and 00E9.
		assertEquals("1C550400004800E9", HexUtil.toHexString(WisePadController.getUnicodeCommand("H\u00e9")));
		assertTrue(WisePadController.getBarcodeCommand(table("barcodeDataString", "AB12", "barcodeHeight", "40", "barcodeType", "128")).length > 0);
		// Code 128 takes "AB12", while type 39 with lowercase "ab" gives null.
		assertNull(WisePadController.getBarcodeCommand(table("barcodeDataString", "ab", "barcodeHeight", "40", "barcodeType", "39")));

		this.controller.startPrinting(1, 10);
		assertEquals(Error.CMD_NOT_AVAILABLE, await("onError")[1]);
		this.controller.sendPrintData(new byte[1]);
		assertEquals(Error.CMD_NOT_AVAILABLE, await("onError")[1]);
	}

	@Test
	public void terminalSettingIsWrittenAndReadBack() {
		connect(false);
		this.answers.settings.put("9F1A", "0840");
		// The read returns 0826, not the seeded 0840, so the update changed the reader's stored
		// value.
		this.controller.updateTerminalSetting("9F1A020826");
		assertEquals(TerminalSettingStatus.SUCCESS, await("onReturnUpdateTerminalSettingResult")[1]);
		this.controller.readTerminalSetting("9F1A");
		assertArrayEquals(new Object[] {"onReturnReadTerminalSettingResult", TerminalSettingStatus.SUCCESS, "0826"},
				await("onReturnReadTerminalSettingResult"));
		this.controller.readGprsSettings();
		assertEquals(Error.CMD_NOT_AVAILABLE, await("onError")[1]);
	}

	/**
	 * Builds a CAPK whose checksum the controller accepts. The index is "9" plus the second
	 * character of location ("01" gives 91), the size is two hex digits (8 gives 08, 248 gives
	 * F8), and the modulus cycles 0 to F. The checksum is the SHA-1 of rid, index, modulus and
	 * exponent as bytes; capkInputIsCheckedBeforeSending shows a wrong one is refused.
	 */
	static CAPK capk(String location, int modulusBytes) throws Exception {
		CAPK capk = new CAPK();
		capk.location = location;
		capk.rid = "A000000003";
		capk.index = "9" + location.charAt(1);
		capk.exponent = "03";
		capk.size = String.format("%02X", modulusBytes);
		char[] modulus = new char[modulusBytes * 2];
		for (int i = 0; i < modulus.length; i++) {
			modulus[i] = "0123456789ABCDEF".charAt(i % 16);
		}
		capk.modulus = new String(modulus);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(HexUtil.hexToBytes(capk.rid + capk.index + capk.modulus + capk.exponent));
		capk.checksum = HexUtil.toHexString(sha1.digest());
		return capk;
	}

	@Test
	public void capksAreListedDetailedFoundAndUpdatedInBlocks() throws Exception {
		connect(false);
		CAPK held = capk("01", 8);
		// The reader holds each key as an array in this order: location, rid, index, exponent,
		// size, modulus, checksum.
		this.answers.capks.add(new String[] {held.location, held.rid, held.index, held.exponent, held.size, held.modulus, held.checksum});
		this.controller.getCAPKList();
		List<?> list = (List<?>) await("onReturnCAPKList")[1];
		assertEquals("91", ((CAPK) list.get(0)).index);
		Hashtable<String, String> key = new Hashtable<String, String>();
		key.put("rid", held.rid);
		key.put("index", "91");
		this.controller.findCAPKLocation(key);
		assertEquals("01", await("onReturnCAPKLocation")[1]);

		// 248 modulus bytes make the update's TLV longer than one 240-byte block
		CAPK update = capk("02", 248);
		this.controller.updateCAPK(update);
		assertEquals(true, await("onReturnUpdateCAPKResult")[1]);
		// A one-digit location "2" finds the key stored at 02, while the empty location 03 returns
		// null.
		this.controller.getCAPKDetail("2");
		CAPK detail = (CAPK) await("onReturnCAPKDetail")[1];
		assertEquals(update.modulus, detail.modulus);
		assertEquals(update.checksum, detail.checksum);
		this.controller.getCAPKDetail("03");
		assertNull(await("onReturnCAPKDetail")[1]);
	}

	@Test
	public void emvReportsAreListedAndRead() {
		connect(false);
		this.answers.reports.put("01", "500456495341" + "9F0607A0000000031010");
		this.controller.getEmvReportList();
		assertEquals(Collections.singletonMap("01", "VISA"), await("onReturnEmvReportList")[1]);
		// The list maps location 01 to the label VISA, while getEmvReport returns the stored TLV
		// unchanged.
		this.controller.getEmvReport("1");
		assertEquals("500456495341" + "9F0607A0000000031010", await("onReturnEmvReport")[1]);
	}

	@Test
	public void emvCardDataAndItsMaskedNumber() {
		connect(false);
		this.answers.card = CARD;
		this.controller.getEmvCardData();
		assertArrayEquals(new Object[] {"onReturnEmvCardDataResult", true, CARD}, await("onReturnEmvCardDataResult"));
		this.controller.getEmvCardNumber();
		// Only the first six and last four digits are kept; with no card, the number is an empty
		// string.
		assertEquals("476173XXXXXX0119", await("onReturnEmvCardNumber")[1]);
		this.answers.card = null;
		this.controller.getEmvCardNumber();
		assertEquals("", await("onReturnEmvCardNumber")[1]);
		this.controller.getMagStripeCardNumber();
		assertEquals(Error.CMD_NOT_AVAILABLE, await("onError")[1]);
	}

	/**
	 * Hex for bytes counting 00 to FF and wrapping, two digits per byte, so 304 bytes give 608
	 * digits.
	 */
	static String dataOf(int bytes) {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			data.append(String.format("%02X", i & 255));
		}
		return data.toString();
	}

	/**
	 * Encrypts data in blocks (304 bytes: 240 + 64 over classic, 80 each over LE) and checks the
	 * reader got it whole.
	 */
	void encryptInBlocks(int blocks) throws Exception {
		this.answers.dataKey = KEY;
		String data = dataOf(304);
		this.controller.encryptData(data);
		Object[] result = await("onReturnEncryptDataResult");
		// The expected ciphertext is computed locally with Java's DESede transformation and KEY,
		// then compared with what the reader returned.
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtil.hexToBytes(KEY + KEY.substring(0, 16)), "DESede"));
		assertEquals(true, result[1]);
		assertEquals(HexUtil.toHexString(cipher.doFinal(HexUtil.hexToBytes(data))), ((Hashtable<?, ?>) result[2]).get("encData"));
		assertEquals(this.answers.ksn, ((Hashtable<?, ?>) result[2]).get("ksn"));
		// Counts heard entries starting with 42, one per block. Classic needs 2 blocks (304 bytes
		// over 240-byte blocks) and LE needs 4 (304 bytes over 80-byte blocks).
		int sent = 0;
		for (String heard : this.answers.heard) {
			sent += heard.startsWith("42:") ? 1 : 0;
		}
		assertEquals(blocks, sent);
	}

	@Test
	public void dataIsEncryptedSessionKeyInjectedAndSessionOpenedAndReset() throws Exception {
		connect(false);
		encryptInBlocks(2);

		this.controller.injectSessionKey(table("index", "1", "encSK", KEY, "kcv", "ABCDEF"));
		assertEquals(true, await("onReturnInjectSessionKeyResult")[1]);
		// The index, key and kcv go out in one 90 command after the command prefix.
		assertTrue(this.answers.heard.contains("90:" + HexUtil.byteToHex(WisePadController.commandPrefix) + "A800010114" + "01" + KEY + "ABCDEF"));
		this.controller.injectSessionKey(table("data", "0102"));
		await("onReturnInjectSessionKeyResult");
		// The data form is sent as the TLV DF827D with length 02 and value 0102 in an A2 command.
		assertEquals("A2:" + HexUtil.byteToHex(WisePadController.commandPrefix) + "DF827D020102", this.answers.heard.get(this.answers.heard.size() - 1));

		this.controller.initSession("vendor");
		await("onSessionInitialized");
		assertTrue(this.controller.isSessionInitialized());
		this.controller.resetSession();
		assertFalse(this.controller.isSessionInitialized());
	}

	@Test
	public void encryptionOverLeGoesInSmallerBlocks() throws Exception {
		connect(true);
		encryptInBlocks(4);
	}

	@Test
	public void iccIsPoweredExchangesApdusAndIsPoweredOff() {
		connect(false);
		this.answers.card = CARD;
		String select = "00A404000E315041592E5359532E4444463031";
		this.answers.apdus.put(select, "6F0A8408A0000000031010109000");
		this.controller.powerOnIcc();
		assertArrayEquals(new Object[] {"onReturnPowerOnIccResult", true, this.answers.ksn, this.answers.atr, 12}, await("onReturnPowerOnIccResult"));
		this.controller.sendApdu(select, select.length() / 2);
		assertArrayEquals(new Object[] {"onReturnApduResult", true, "6F0A8408A0000000031010109000", 14}, await("onReturnApduResult"));
		this.controller.sendApduWithPkcs7Padding("00B2010C00");
		assertArrayEquals(new Object[] {"onReturnApduResultWithPkcs7Padding", true, "6D00"}, await("onReturnApduResultWithPkcs7Padding"));
		this.controller.powerOffIcc();
		assertEquals(true, await("onReturnPowerOffIccResult")[1]);
		this.controller.sendApdu(select, select.length() / 2);
		assertEquals(false, await("onReturnApduResult")[1]);
	}

	@Test
	public void tlvIsDecodedAndEncoded() {
		// Besides each tag, decodeTlv returns 5A's value under maskedPAN.
		Hashtable<?, ?> decoded = WisePadController.decodeTlv("5A084761739001010119" + "9F02060000000012505F2A020840");
		assertEquals("000000001250", decoded.get("9F02"));
		assertEquals("4761739001010119", decoded.get("maskedPAN"));
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("9F02", "000000001250");
		table.put("5F2A", "0840");
		// The expected output puts 5F2A before 9F02.
		assertEquals("5F2A020840" + "9F0206000000001250", WisePadController.encodeTlv(table));
	}

	// The rules and error paths the jobs rest on.

	/**
	 * The next n errors reported, with their messages.
	 */
	List<String> errors(int n) {
		// Each error reads as its name, followed by its message after a space when the message is
		// not empty.
		List<String> errors = new java.util.ArrayList<String>();
		for (int i = 0; i < n; i++) {
			Object[] error = await("onError");
			errors.add(error[1] + (((String) error[2]).isEmpty() ? "" : " " + error[2]));
		}
		return errors;
	}

	@Test
	public void amountIsCheckedBeforeAnythingIsSent() {
		connect(false);
		// In order: three decimals and a decimal part for 392 are format errors; zero, a cashback
		// type with "0" cashback, a five-digit or 999 currency, a null type and an empty character
		// array are invalid; cashback on a refund is not supported. The following
		// enableInputAmount with 999 is the tenth error.
		assertFalse(this.controller.setAmount("12.345", "", "840", TransactionType.GOODS, null));
		assertFalse(this.controller.setAmount("1.5", "", "392", TransactionType.GOODS, null));
		assertFalse(this.controller.setAmount("0.00", "", "840", TransactionType.GOODS, null));
		assertFalse(this.controller.setAmount("5", "1", "840", TransactionType.REFUND, null));
		assertFalse(this.controller.setAmount("5", "0", "840", TransactionType.CASHBACK, null));
		assertFalse(this.controller.setAmount("5", "", "12345", TransactionType.GOODS, null));
		assertFalse(this.controller.setAmount("5", "", "999", TransactionType.GOODS, null));
		assertFalse(this.controller.setAmount("5", "", "840", null, null));
		assertFalse(this.controller.setAmount("5", "", "840", TransactionType.GOODS, new CurrencyCharacter[0]));
		this.controller.enableInputAmount("999", null);
		assertEquals(Arrays.asList("INPUT_INVALID_FORMAT", "INPUT_INVALID_FORMAT", "INPUT_INVALID", "CASHBACK_NOT_SUPPORTED",
				"INPUT_INVALID", "INPUT_INVALID", "INPUT_INVALID", "INPUT_INVALID", "INPUT_INVALID", "INPUT_INVALID"), errors(10));
		assertEquals(Collections.emptyList(), this.answers.heard);
	}

	/**
	 * Only single settings of the listed tags (and DF8400 to DF84FF) reach the reader.
	 */
	@Test
	public void terminalSettingTagsAreCheckedBeforeSending() {
		connect(false);
		// Tag 5A is refused through the result callbacks, not onError: TAG_NOT_WRITTEN_CORRECTLY
		// on update and TAG_NOT_ALLOWED_TO_CHANGE on read.
		this.controller.updateTerminalSetting("5A03123456");
		assertEquals(TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY, await("onReturnUpdateTerminalSettingResult")[1]);
		this.controller.readTerminalSetting("5A");
		assertArrayEquals(new Object[] {"onReturnReadTerminalSettingResult", TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE, ""},
				await("onReturnReadTerminalSettingResult"));
		// In order: two TLVs, a length of 03 where 9F1A needs 2, an odd count of hex digits, two
		// tags in one read, and a non-hex G.
		this.controller.updateTerminalSetting("9F1A0208409F1C0101");
		this.controller.updateTerminalSetting("9F1A03084000");
		this.controller.updateTerminalSetting("9F1A02084");
		this.controller.readTerminalSetting("9F1A9F1C");
		this.controller.readTerminalSetting("9G1A");
		assertEquals(Arrays.asList("INPUT_INVALID Multiple TLV", "INPUT_INVALID The length of 9F1A is not equal to 2", "INPUT_INVALID_FORMAT",
				"INPUT_INVALID Multiple Tags", "INPUT_INVALID Invalid HEX string"), errors(5));
		assertEquals(Collections.emptyList(), this.answers.heard);

		// DF8401 falls in the DF8400 to DF84FF range, so it is read from the reader.
		this.answers.settings.put("DF8401", "01");
		this.controller.readTerminalSetting("DF8401");
		assertEquals("01", await("onReturnReadTerminalSettingResult")[2]);
	}

	@Test
	public void capkInputIsCheckedBeforeSending() throws Exception {
		connect(false);
		// The checksum is shifted by one byte, then a four-byte rid is tried; both are refused
		// with their own messages.
		CAPK wrongChecksum = capk("02", 8);
		wrongChecksum.checksum = wrongChecksum.checksum.substring(2) + "00";
		this.controller.updateCAPK(wrongChecksum);
		CAPK shortRid = capk("02", 8);
		shortRid.rid = "A0000000";
		this.controller.updateCAPK(shortRid);
		Hashtable<String, String> ridOnly = new Hashtable<String, String>();
		ridOnly.put("rid", "A000000003");
		// A rid with no index, a non-hex index and a non-hex location are the last three errors.
		this.controller.findCAPKLocation(ridOnly);
		ridOnly.put("index", "9X");
		this.controller.findCAPKLocation(ridOnly);
		this.controller.getCAPKDetail("0G");
		assertEquals(Arrays.asList("INPUT_INVALID Invalid input. CAPK checksum error", "INPUT_INVALID Invalid input. CAPK format error",
				"INPUT_INVALID", "INPUT_INVALID Invalid input", "INPUT_INVALID Invalid HEX string"), errors(5));
		assertEquals(Collections.emptyList(), this.answers.heard);
	}

	@Test
	public void otherInputsAreCheckedBeforeSending() {
		connect(false);
		// In order: a mode given as a String, a pan with dashes, a time of 10 digits, a time with
		// X, two bytes to encrypt, key index 5, a two-byte encSK, a two-byte kcv, and an empty
		// table.
		this.controller.checkCard(table("checkCardMode", "SWIPE"));
		this.controller.startPinEntry(table("pan", "4761-7390"));
		this.controller.sendTerminalTime("2401311200");
		this.controller.sendTerminalTime("24013112000X");
		this.controller.encryptData("0011");
		this.controller.injectSessionKey(table("index", "5", "encSK", KEY, "kcv", "ABCDEF"));
		this.controller.injectSessionKey(table("index", "1", "encSK", "0011", "kcv", "ABCDEF"));
		this.controller.injectSessionKey(table("index", "1", "encSK", KEY, "kcv", "ABCD"));
		this.controller.injectSessionKey(table());
		assertEquals(Arrays.asList("INPUT_INVALID", "INPUT_INVALID", "INPUT_INVALID_FORMAT", "INPUT_INVALID_FORMAT", "INPUT_INVALID",
				"INPUT_INVALID", "INPUT_INVALID", "INPUT_INVALID", "INPUT_INVALID"), errors(9));
		assertEquals(Collections.emptyList(), this.answers.heard);

		// an index past the applications offered is refused and the selection cancelled
		this.answers.card = CARD;
		this.answers.applications.addAll(Arrays.asList("VISA CREDIT", "VISA DEBIT"));
		this.controller.startEmv(EmvOption.START);
		await("onRequestSetAmount");
		this.controller.setAmount("5", "0", "840", TransactionType.GOODS, null);
		await("onRequestSelectApplication");
		// Only indexes 0 and 1 exist. Index 2 is refused, the transaction is cancelled, and the
		// reader's last command carries 00.
		this.controller.selectApplication(2);
		assertEquals(Error.INPUT_OUT_OF_RANGE, await("onError")[1]);
		assertEquals(TransactionResult.CANCEL, await("onReturnTransactionResult")[1]);
		assertEquals("06:00", this.answers.heard.get(this.answers.heard.size() - 1));
	}

	@Test
	public void busyReaderAndACommandStillInFlightAreReportedBusy() {
		connect(false);
		// A busy reply from the reader comes back as DEVICE_BUSY, although 6E was sent and heard.
		this.answers.busy = true;
		this.controller.getCAPKList();
		assertEquals(Error.DEVICE_BUSY, await("onError")[1]);
		this.answers.busy = false;
		// The reader leaves command 26, sent by powerOnIcc, unanswered. powerOffIcc is therefore
		// refused as busy and never sent, until resetWisePadController clears the command in
		// flight.
		this.answers.leavesUnanswered = 0x26;
		this.controller.powerOnIcc();
		this.controller.powerOffIcc();
		assertEquals(Error.DEVICE_BUSY, await("onError")[1]);
		this.controller.resetWisePadController();
		this.controller.getEmvReportList();
		assertEquals(Collections.emptyMap(), await("onReturnEmvReportList")[1]);
		assertEquals(Arrays.asList("6E", "26", "6A"), commandsHeard());
	}

	/**
	 * The first two characters of each heard entry, which start with the command code.
	 */
	List<String> commandsHeard() {
		List<String> commands = new java.util.ArrayList<String>();
		for (String heard : this.answers.heard) {
			commands.add(heard.substring(0, 2));
		}
		return commands;
	}

	/**
	 * The firmware version the device info reports decides whether startEmv sends its options
	 * (from 0338) and enableInputAmount its input type (from 0321).
	 */
	@Test
	public void firmwareVersionDecidesWhatStartEmvAndAmountInputSend() {
		connect(false);
		this.answers.card = CARD;
		Hashtable<String, Object> amountInput = table("currencyCode", "840", "amountInputType", WisePadController.AmountInputType.CASHBACK_ONLY);
		Hashtable<String, Object> emv = table("amount", "5", "currencyCode", "840", "transactionType", TransactionType.GOODS);
		// The reader sees the command prefix as the first byte after each command code.
		String prefix = HexUtil.byteToHex(WisePadController.commandPrefix);

		// Under 0320, enableInputAmount sends no input-type byte, and startEmv sends only 00, so
		// the reader asks for the amount and the test cancels.
		this.answers.firmwareVersion = "0320";
		this.controller.getDeviceInfo();
		await("onReturnDeviceInfo");
		this.controller.enableInputAmount(amountInput);
		await("onReturnEnableInputAmountResult");
		this.controller.startEmv(emv);
		await("onRequestSetAmount");
		this.controller.cancelSetAmount();
		assertEquals(TransactionResult.CANCEL, await("onReturnTransactionResult")[1]);
		assertTrue(this.answers.heard.containsAll(Arrays.asList("5C:" + prefix + "00084002" + "0124", "86:" + prefix + "00")));

		// Under 0338, input type 02 is appended, and startEmv carries DF39 and the amount TLVs, so
		// the reader goes straight to the terminal time without asking for the amount.
		this.answers.firmwareVersion = "0338";
		this.controller.getDeviceInfo();
		await("onReturnDeviceInfo");
		this.controller.enableInputAmount(amountInput);
		await("onReturnEnableInputAmountResult");
		this.controller.startEmv(emv);
		await("onRequestTerminalTime");
		assertTrue(this.answers.heard.contains("5C:" + prefix + "00084002" + "0124" + "02"));
		String start = this.answers.heard.get(this.answers.heard.size() - 1);
		assertTrue(start, start.startsWith("86:" + prefix + "00" + "DF390164") && start.endsWith("9F0206000000000500" + "9F0306000000000000" + "5F2A020840" + "9C0104"));
		assertFalse(this.calls.after(100).contains("onRequestSetAmount"));
	}
}
