/*
 * Each test sets the card, PIN, amount or phone number the reader should report, connects, then
 * answers the reader's requests in the order they arrive, awaiting each listener event before
 * making the matching call. The expected answers.received list at the end of most tests is the
 * full record of frames that reached the reader, so refused or cancelled steps show up as frames
 * missing from it. Several tests end with after() returning an empty list, which shows that no
 * event arrives past the last one awaited.
 */
package com.bbpos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bbpos.device.BBDeviceController.CardDataType;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.ConfirmType;
import com.bbpos.device.BBDeviceController.DataType;
import com.bbpos.device.BBDeviceController.EmvOptionType;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.device.BBDeviceController.ModeEvent;
import com.bbpos.device.BBDeviceController.ReaderStatusType;
import com.bbpos.device.BBDeviceController.ResponseType;
import com.bbpos.device.BBDeviceController.ResultType;
import com.bbpos.device.BBDeviceController.StatusType;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

/**
 * C7 to C11: card check, EMV transaction, PIN entry, phone number and printing through
 * BBDeviceController's public calls, over classic Bluetooth, with the stand-in reader speaking
 * BBDeviceController's protocol; then their input checks and error paths.
 */
public class DeviceTransactionTest extends ReaderSetup {

	/**
	 * Awaits the next onError and checks its type, for steps whose only result is an error.
	 */
	private void assertError(ErrorType error) {
		assertEquals(error, this.calls.await("onError")[1]);
	}

	/**
	 * The card is reported once there; without one the check waits past the answer time, neither
	 * sent again nor timed out, until it is cancelled.
	 */
	@Test
	public void checkCardReportsTheCardOrIsCancelled() {
		// The ICC answer holds tag 5A with the 8-byte PAN and 5F24 with 251231, and the result
		// table is keyed by tag.
		this.answers.card = "5A0841111111111111115F24032512319F3303E0F8C8";
		connect();
		// The 30-second timeout is sent: the first expected frame ends in DF8302011E, and 0x1E =
		// 30.
		this.controller.checkCard(table("checkCardMode", CheckCardModeType.SWIPE_OR_INSERT, "checkCardTimeout", 30));
		assertEquals(CheckCardModeType.SWIPE_OR_INSERT, this.calls.await("onWaitingForCard")[1]);
		Object[] result = this.calls.await("onReturnCheckCardResult");
		assertEquals(DataType.ICC, result[1]);
		assertEquals("4111111111111111", ((Hashtable<?, ?>) result[2]).get("5A"));
		assertEquals("251231", ((Hashtable<?, ?>) result[2]).get("5F24"));
		// Empty card data leaves the reader waiting. INSERT goes out with no timeout, so the
		// second frame is shorter than the first.
		this.answers.card = "";
		this.controller.checkCard(table("checkCardMode", CheckCardModeType.INSERT));
		// after(1500) collects only onWaitingForCard, which shows neither a resend nor TIMEOUT in
		// that time.
		assertEquals(Arrays.asList("onWaitingForCard"), this.calls.after(1500));
		this.calls.await("onWaitingForCard");
		// The cancel goes out as its own frame, the third one received.
		this.controller.cancelCheckCard();
		assertEquals(true, this.calls.await("onReturnCancelCheckCardResult")[1]);
		assertEquals(Arrays.asList("100000000ADF83010103DF8302011E", "1000000005DF83010101", "1800000000"), this.answers.received);
		assertEquals(Collections.emptyList(), this.calls.after(100));
	}
	/**
	 * Every request of the reader is answered in turn; the cardholder's final no after an online
	 * approval ends it cancelled, with the batch and the reversal data.
	 */
	@Test
	public void emvTransactionAnswersEachRequestOfTheReader() {
		// The card data starts with tag 57. The online, batch and reversal data are all built on
		// this string.
		String card = "57114111111111111111D25122011234567890";
		this.answers.card = card;
		this.answers.applications.addAll(Arrays.asList("VISA CREDIT", "VISA DEBIT"));
		this.answers.pin = "1234";
		this.answers.idToVerify = "5F2003414243";
		connect();
		// The awaits below follow the order in which the reader asks, with the answering calls
		// placed between them.
		this.controller.startEmv(table("emvOption", EmvOptionType.START));
		assertEquals(CardDataType.SUCCESS, this.calls.await("onReturnStartEmvResult")[1]);
		assertEquals(CheckCardModeType.INSERT, this.calls.await("onWaitingForCard")[1]);
		this.calls.await("onRequestKeyInput");
		this.calls.await("onRequestSetAmount");
		// "12,5" with a comma is taken as 12.50 and goes out as 9F02 000000001250; currency 840
		// goes out as 5F2A 0840.
		assertTrue(this.controller.setAmount(table("amount", "12,5", "currencyCode", "840", "transactionType", TransactionTypeEnum.GOODS, "currencyCharacters",
				new BBDeviceController.CurrencyCharacterType[] { BBDeviceController.CurrencyCharacterType.DOLLAR })));
		assertEquals(true, this.calls.await("onReturnConfirmResult")[1]);
		assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), this.calls.await("onRequestSelectApplication")[1]);
		// Index 1 picks the second application, VISA DEBIT, because indexes count from 0.
		this.controller.selectApplication(1);
		this.calls.await("onRequestTerminalTime");
		// Twelve digits, which go out split into 9A 240131 and 9F21 235959.
		this.controller.sendTerminalTime("240131235959");
		assertEquals(StatusType.KEYPAD, this.calls.await("onRequestPinEntry")[1]);
		assertEquals(ModeEvent.PIN_OK, this.calls.await("onRequestDisplayText")[1]);
		assertEquals("5F2003414243", this.calls.await("onRequestVerifyId")[1]);
		this.controller.sendVerifyIdResult(true);
		assertEquals(ModeEvent.PROCESSING, this.calls.await("onRequestDisplayText")[1]);
		// The online request carries the card data with the amount tag appended.
		assertEquals(card + "9F0206000000001250", this.calls.await("onRequestOnlineProcess")[1]);
		// This response goes out as is in its own frame and is appended to the batch and reversal
		// data.
		this.controller.sendOnlineProcessResult("8A023030");
		this.calls.await("onRequestFinalConfirm");
		// Declining the final confirmation after approval ends the transaction as CANCEL, and both
		// batch and reversal data are still reported.
		this.controller.sendFinalConfirmResult(false);
		assertEquals(ModeEvent.TRANSACTION_TERMINATED, this.calls.await("onRequestDisplayText")[1]);
		this.calls.await("onRequestClearDisplay");
		String data = card + "9F02060000000012508A023030";
		assertEquals(data, this.calls.await("onReturnBatchData")[1]);
		assertEquals(data, this.calls.await("onReturnReversalData")[1]);
		assertEquals(ConfirmType.CANCEL, this.calls.await("onReturnTransactionResult")[1]);
		// Seven frames in call order: start, amount, application choice, time, ID result, online
		// response and final confirmation. No frame carries the PIN, which is keyed on the reader.
		assertEquals(Arrays.asList("1100000005DF83030100", "19000000219F02060000000012509F03060000000000005F2A020840DF83040100DF83050124", "1D00000005DF83060101",
				"200000000B9A032401319F2103235959", "2200000005DF83070100", "1F000000048A023030", "2100000005DF83070101"), this.answers.received);
		// Nothing more reaches the listener once the result is in.
		assertEquals(Collections.emptyList(), this.calls.after(100));
	}
	/**
	 * A PIN keyed in on the reader comes back as its block; one entered on the phone is bypassed,
	 * cancelled, or handed over as a block.
	 */
	@Test
	public void pinEntryOnTheKeypadOrOnThePhone() {
		// With a PIN set, the reader keys it itself and reports KEYPAD; once it is set to null,
		// the entry goes to the phone.
		this.answers.pin = "1234";
		connect();
		// The PAN and the 30-second timeout appear in the first frame as 5A084111111111111111 and
		// DF8302011E.
		this.controller.startPinEntry(table("pan", "4111111111111111", "pinEntryTimeout", 30));
		assertEquals(StatusType.KEYPAD, this.calls.await("onRequestPinEntry")[1]);
		Object[] result = this.calls.await("onReturnEntryResult");
		assertEquals(ResultType.ENTERED, result[1]);
		assertEquals("041225EEEEEEEEEE", ((Hashtable<?, ?>) result[2]).get("epb"));
		assertEquals(this.answers.ksn, ((Hashtable<?, ?>) result[2]).get("ksn"));
		this.answers.pin = null;
		// Each pass starts a new entry with an empty table, sent as the bare frame 1200000000, and
		// then ends it one way: a block, a bypass or a cancel.
		for (ResultType expected : new ResultType[] { ResultType.ENTERED, ResultType.BYPASS, ResultType.CANCEL }) {
			this.controller.startPinEntry(table());
			assertEquals(StatusType.PHONE, this.calls.await("onRequestPinEntry")[1]);
			if (expected == ResultType.ENTERED) {
				// The block goes out under tag 99 with length 08.
				this.controller.sendPinEntryResult("0412AC89ABCDEF67");
			} else if (expected == ResultType.BYPASS) {
				this.controller.bypassPinEntry();
			} else {
				this.controller.cancelPinEntry();
			}
			result = this.calls.await("onReturnEntryResult");
			assertEquals(expected, result[1]);
			// Only an entered PIN gives an epb; after a bypass or cancel it is absent.
			assertEquals(expected == ResultType.ENTERED ? "0412AC89ABCDEF67" : null, ((Hashtable<?, ?>) result[2]).get("epb"));
		}
		assertEquals(Arrays.asList("120000000F5A084111111111111111DF8302011E", "1200000000", "260000000A99080412AC89ABCDEF67", "1200000000", "2400000000",
				"1200000000", "2500000000"), this.answers.received);
	}

	/**
	 * The amount keyed in on the reader once input is enabled; input disabled; a transaction whose
	 * amount is cancelled; the device status set.
	 */
	@Test
	public void amountInputDeviceStatusAndCancelledAmount() {
		// This is the amount the reader reports as keyed in, returned under 9F02 together with
		// 5F2A.
		this.answers.keyedAmount = "000000000250";
		this.answers.card = "5A084111111111111111";
		connect();
		// Currency "840" goes out as 5F2A 0840 and comes back as "0840".
		this.controller.enableInputAmount(table("currencyCode", "840"));
		assertEquals(true, this.calls.await("onReturnEnableResult")[1]);
		Hashtable<?, ?> amount = (Hashtable<?, ?>) this.calls.await("onReturnInfo")[1];
		assertEquals(Arrays.asList("000000000250", "0840"), Arrays.asList(amount.get("9F02"), amount.get("5F2A")));
		this.controller.disableInputAmount();
		assertEquals(true, this.calls.await("onReturnSetResult")[1]);
		// The transaction waits for the amount, and cancelSetAmount ends it as CANCEL.
		this.controller.startEmv(table("emvOption", EmvOptionType.START));
		this.calls.await("onRequestSetAmount");
		this.controller.cancelSetAmount();
		assertEquals(ConfirmType.CANCEL, this.calls.await("onReturnTransactionResult")[1]);
		// The TLV string goes out unchanged as the frame's data. No listener result is awaited, so
		// the check uses the frames received.
		this.controller.setDeviceStatus("DF830B0101");
		heard(5);
		assertEquals(Arrays.asList("1B000000055F2A020840", "1C00000000", "1100000005DF83030100", "1A00000000", "2300000005DF830B0101"), this.answers.received);
	}

	@Test
	public void phoneNumberIsKeyedInOrCancelled() {
		// An entered number comes back with ENTERED. With null the reader waits until cancelled,
		// which reports CANCEL with an empty string.
		this.answers.phoneNumber = "0912345678";
		connect();
		this.controller.startGetPhoneNumber();
		assertEquals(Arrays.asList("onReturnResponse", ResponseType.ENTERED, "0912345678"), Arrays.asList(this.calls.await("onReturnResponse")));
		this.answers.phoneNumber = null;
		this.controller.startGetPhoneNumber();
		// The cancel is made after heard(2), so it follows the second request in received.
		heard(2);
		this.controller.cancelGetPhoneNumber();
		assertEquals(Arrays.asList("onReturnResponse", ResponseType.CANCEL, ""), Arrays.asList(this.calls.await("onReturnResponse")));
		// Two identical requests, then one cancel frame.
		assertEquals(Arrays.asList("1300000000", "1300000000", "2700000000"), this.answers.received);
	}

	/**
	 * Each receipt's print data goes to the reader when it asks; the printer's status ends it.
	 */
	@Test
	public void printingSendsEachReceiptsData() {
		connect();
		// Two receipts and a 5-second reprint timeout go out as DF83080102 and DF83090105.
		this.controller.startPrinting(table("numOfReceipt", 2, "reprintTimeout", 5));
		for (int index = 0; index < 2; index++) {
			// The reader asks once per receipt, giving its index from 0 and false, and each
			// request is answered with print data before the next.
			assertEquals(Arrays.asList("onRequestPrint", index, false), Arrays.asList(this.calls.await("onRequestPrint")));
			// The data is a TLV whose value is the receipt index, so each frame shows which
			// receipt it carries.
			this.controller.sendPrintData(new byte[] { (byte) 0xDF, (byte) 0x83, 0x0B, 0x01, (byte) index });
		}
		assertEquals(ReaderStatusType.SUCCESS, this.calls.await("onReturnReaderStatus")[1]);
		assertEquals(Arrays.asList("140000000ADF83080102DF83090105", "2800000005DF830B0100", "2800000005DF830B0101"), this.answers.received);
		// With no paper, the status reported for the next print is NO_PAPER.
		this.answers.paper = false;
		this.controller.startPrinting(table("numOfReceipt", 1, "reprintTimeout", 5));
		assertEquals(ReaderStatusType.NO_PAPER, this.calls.await("onReturnReaderStatus")[1]);
	}
	/**
	 * Bad input is INPUT_INVALID and does not go out (setAmount gives false): amounts, currency,
	 * hex, terminal time, missing or mistyped values, an application index outside the reader's
	 * list. While a transaction waits for the user, a second such command is DEVICE_BUSY and the
	 * answers to the reader's requests go.
	 */
	@Test
	public void badInputAndBusyAreRefused() {
		this.answers.card = "5A084111111111111111";
		this.answers.applications.addAll(Arrays.asList("A", "B"));
		connect();
		// Refused amounts: three decimals, exponent notation, currency 999, and a table without
		// transactionType. Each time setAmount returns false and INPUT_INVALID is reported.
		for (Hashtable<String, Object> amount : Arrays.asList(table("amount", "12.345", "currencyCode", "840", "transactionType", TransactionTypeEnum.GOODS),
				table("amount", "1e3", "currencyCode", "840", "transactionType", TransactionTypeEnum.GOODS),
				table("amount", "12", "currencyCode", "999", "transactionType", TransactionTypeEnum.GOODS), table("amount", "12", "currencyCode", "840"))) {
			assertFalse(this.controller.setAmount(amount));
			assertError(ErrorType.INPUT_INVALID);
		}
		// Also refused: a non-hex G, a three-digit PIN block, a ten-digit time, checkCardMode
		// given as a String rather than the enum, and printing without reprintTimeout.
		this.controller.sendOnlineProcessResult("8A02303G");
		assertError(ErrorType.INPUT_INVALID);
		this.controller.sendPinEntryResult("123");
		assertError(ErrorType.INPUT_INVALID);
		this.controller.sendTerminalTime("2401312359");
		assertError(ErrorType.INPUT_INVALID);
		this.controller.checkCard(table("checkCardMode", "SWIPE"));
		assertError(ErrorType.INPUT_INVALID);
		this.controller.startPrinting(table("numOfReceipt", 1));
		assertError(ErrorType.INPUT_INVALID);
		// This option goes out with DF83030101, where START gave DF83030100.
		this.controller.startEmv(table("emvOption", EmvOptionType.START_WITH_FORCE_ONLINE));
		this.calls.await("onRequestSetAmount");
		// While the transaction waits for the amount, a new card check is DEVICE_BUSY, yet
		// setAmount, an answer to the reader, goes through.
		this.controller.checkCard(table("checkCardMode", CheckCardModeType.INSERT));
		assertError(ErrorType.DEVICE_BUSY);
		// Amount 1 becomes 9F02 000000000100, currency 978 becomes 5F2A 0978, and without
		// currencyCharacters the frame has no DF8305 tag.
		assertTrue(this.controller.setAmount(table("amount", "1", "currencyCode", "978", "transactionType", TransactionTypeEnum.SERVICES)));
		this.calls.await("onRequestSelectApplication");
		// With two applications the valid indexes are 0 and 1, so 2 and -1 are refused, and the
		// request stays open for the cancel.
		this.controller.selectApplication(2);
		assertError(ErrorType.INPUT_INVALID);
		this.controller.selectApplication(-1);
		assertError(ErrorType.INPUT_INVALID);
		this.controller.cancelSelectApplication();
		assertEquals(ConfirmType.CANCEL, this.calls.await("onReturnTransactionResult")[1]);
		// Only three frames went out, the start, the amount and the cancel, so every refused call
		// stayed inside the controller.
		assertEquals(Arrays.asList("1100000005DF83030101", "190000001C9F02060000000001009F03060000000000005F2A020978DF83040101", "1E00000000"), this.answers.received);
	}
}
