/*
 * Drives a card reader over the headset audio link, or hands calls to a separate device controller
 * when emvMode is set. Each request method follows the same path: it checks that the link mode is
 * set and, on the audio path, that the headset receiver is registered and the device is connected.
 * It then checks the input and starts a new worker thread with a task object. Replies from the
 * reader come in through handleStatusFrame and dispatchCommand, and results reach the app's
 * EmvListener through on* methods that post callback runnables to mainHandler. Almost all state is
 * static, so every instance shares it and each constructor call resets it. The lock object links
 * ensureInitialized, which waits, to setInitData, handleStatusFrame and onError, which wake it.
 */
package com.bbpos.callback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.callback.EmvSwipeController.AudioMode;
import com.bbpos.callback.EmvSwipeController.BatteryLevel;
import com.bbpos.callback.EmvSwipeController.CardDetection;
import com.bbpos.callback.EmvSwipeController.CardReaderType;
import com.bbpos.callback.EmvSwipeController.DisplayMessage;
import com.bbpos.callback.EmvSwipeController.EmvListener;
import com.bbpos.callback.EmvSwipeController.EmvOption;
import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.callback.EmvSwipeController.LegacyInjectType;
import com.bbpos.callback.EmvSwipeController.NfcDataStatus;
import com.bbpos.callback.EmvSwipeController.StartEmvResult;
import com.bbpos.callback.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.callback.EmvSwipeController.TransactionResult;
import com.bbpos.callback.EmvSwipeController.TransactionType;
import com.bbpos.device.BBDeviceController;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.wisepad.TlvParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

class EmvSwipeDriver {
	/**
	 * App callback target; it is static, so constructing another driver redirects every callback
	 * to the newer listener.
	 */
	protected static EmvListener listener;
	/**
	 * Used only while emvMode is true; sendAndWait clears it and then polls until a task posted to
	 * mainHandler fills it in again.
	 */
	protected static BBDeviceController emvController;
	static AudioController audioController;
	static Context appContext;
	private static HeadsetPlugReceiver headsetReceiver;
	private static CommandController commController;
	static ResponseHandler responseHandler;
	/**
	 * Reader setting reply; null means it has not arrived yet. It is volatile because the
	 * frame-handling thread writes it while a worker thread waiting in ensureInitialized reads it.
	 */
	protected static volatile byte[] initData = null;
	/**
	 * When true, operations go to emvController and the headset checks are skipped.
	 */
	protected static boolean emvMode = false;
	protected static boolean ready = false;
	protected static boolean otaDisabled = false;
	static boolean headsetPlugged = false;
	/**
	 * Music-stream volume taken at construction and put back by releaseDevice.
	 */
	private static int savedVolume = 0;
	/**
	 * Set by abortCommand; while it is true, handleStatusFrame and dispatchCommand drop incoming
	 * frames, until the next sendCommand clears it.
	 */
	private static boolean cancelled = false;
	/**
	 * Number of applications last offered by the reader; -1 until onRequestSelectApplication runs,
	 * so selectApplication rejects every index before then.
	 */
	private static int appListSize = -1;
	/**
	 * Transaction inputs are stored by startTransaction and read back by buildTransactionData and
	 * startTransactionReset.
	 */
	static String amount = "0";
	static String cashbackAmount = "0";
	static String currencyCode = "";
	static TransactionType transactionType = null;
	/**
	 * Monitor that ensureInitialized waits on; setInitData, the -15 status path and COMM_ERROR in
	 * onError notify it.
	 */
	protected static final Object lock = new Object();
	static Handler mainHandler;
	/**
	 * Per-instance link mode; while it is NONE, nearly every operation reports
	 * COMM_LINK_UNINITIALIZED instead of talking to the reader.
	 */
	private AudioMode mode = AudioMode.NONE;
	
	protected static final byte[] headerBytes = { (byte)0xe2, (byte)0x98, (byte)0xe2, 0x31 };
	protected static byte[] prefixBytes = { 0x43, 0x42, 0x2f, 0x4e, 0x6f, 0x50, 0x61 };
	
	/**
	 * Plaintext for startEncryptData, sent in 240-byte slices; chunkIndex picks which slice
	 * sendNextChunk sends next.
	 */
	static byte[] pendingData;
	static int chunkIndex = 0;
	/**
	 * Source bytes for sendNextChunkAlt, sliced the same 240-byte way.
	 */
	static byte[] secondaryData;
	protected static boolean swipeActive = false;
	/**
	 * Set true only when a status frame reports -16; cleared by every status frame and by
	 * sendCommand.
	 */
	protected static boolean commandPending = false;

	/**
	 * The last batch passed to startBatchApdu; continueApdu ends the batch early when it is null.
	 */
	protected static Hashtable keyTable;
	/**
	 * Extra entries from a batch entry whose first string is "15"; null means the batch ends after
	 * its main commands.
	 */
	protected static String[] extraTags;
	/**
	 * Batch map keys in sorted order, used as the keys of resultTable; keyValues holds each
	 * entry's first three strings joined, in the same order.
	 */
	private static int[] keyIndexes;
	static String[] keyValues;
	/**
	 * keyIndex is the next main batch command and extraIndex the next extra tag; startBatchApdu
	 * resets both to zero.
	 */
	static int keyIndex;
	static int extraIndex;
	/**
	 * Batch responses keyed by the batch's own keys, reported through
	 * onReturnViposBatchExchangeApduResult.
	 */
	private static Hashtable resultTable;
	/**
	 * Picks which of two callback types onReturnEmvCardDataResult posts.
	 */
	static boolean useAltCardData = false;
	
	// Packs amount, cashback, currency code and transaction type code for the device
	protected static byte[] buildTransactionData() {
		// Reads the shared transaction fields, so startTransaction must have stored and checked
		// them first.
		String amount = EmvSwipeDriver.amount;
		String cashback = EmvSwipeDriver.cashbackAmount;
		String currencyCode = EmvSwipeDriver.currencyCode;
		TransactionType transactionType = EmvSwipeDriver.transactionType;
		
		// remove the decimal
		int decimalPlaces = 2;
		// A currency missing from the decimals table falls back to two decimal places here,
		// although startTransaction rejects such currencies outright.
		if (EventConverter.currencyDecimals.containsKey(currencyCode)) {
			decimalPlaces = (Integer) EventConverter.currencyDecimals.get(currencyCode);
		}
		
		String wholePart;
		String fractionPart;
		
		// Calculate amount part
		int decimalPointIndex = amount.indexOf(".");
		// Splits at the first '.'; with no point the whole string is the integer part and the
		// fraction is empty.
		if (decimalPointIndex != -1) {
			wholePart = amount.substring(0, decimalPointIndex);
			fractionPart = amount.substring(decimalPointIndex + 1);
		} else {
			wholePart = amount;
			fractionPart = "";
		}
		
		// Left-pads the integer part and right-pads the fraction so together they make 12 digits,
		// e.g. "12.5" with 2 decimals gives "0000000012" + "50" = "000000001250". The fraction is
		// only padded, never cut, so the format check in startTransaction keeps it within
		// decimalPlaces digits.
		while (wholePart.length() < (12 - decimalPlaces)) {
			wholePart = "0" + wholePart;
		}
		while (fractionPart.length() < decimalPlaces) {
			fractionPart = fractionPart + "0";
		}
		
		// The 12-digit string becomes a 6-byte field, the same size as the zero fields sent for an
		// inquiry.
		byte[] amountBytes = ByteUtils.hexToBytes(wholePart + fractionPart);
		
		
		// cashback part
		decimalPointIndex = cashback.indexOf(".");
		// Cashback goes through the same split and padding, so both fields share one width and
		// decimal count.
		if (decimalPointIndex != -1) {
			wholePart = cashback.substring(0, decimalPointIndex);
			fractionPart = cashback.substring(decimalPointIndex + 1);
		} else {
			wholePart = cashback;
			fractionPart = "";
		}
		
		while (wholePart.length() < (12 - decimalPlaces)) {
			wholePart = "0" + wholePart;
		}
		while (fractionPart.length() < decimalPlaces) {
			fractionPart = fractionPart + "0";
		}
		
		byte[] cashbackBytes = ByteUtils.hexToBytes(wholePart + fractionPart);
		
		// Layout is amount (6 bytes), cashback (6 bytes), currency code (2 bytes after
		// startTransaction's padding) and one type code byte.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] currencyCodeBytes = ByteUtils.hexToBytes(currencyCode);
		// Each transaction type gets its own trailing type byte; otherwise the branches write the
		// same fields.
		if (transactionType == TransactionType.GOODS) {
			buffer.write(amountBytes, 0, amountBytes.length);
			buffer.write(cashbackBytes, 0, cashbackBytes.length);
			buffer.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			buffer.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			buffer.write(amountBytes, 0, amountBytes.length);
			buffer.write(cashbackBytes, 0, cashbackBytes.length);
			buffer.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			buffer.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			buffer.write(amountBytes, 0, amountBytes.length);
			buffer.write(cashbackBytes, 0, cashbackBytes.length);
			buffer.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			buffer.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) { // INQUIRY
			// An inquiry sends zero amount and cashback whatever was stored, keeping only the
			// currency and its type byte.
			byte[] zeroArray = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			buffer.write(zeroArray, 0, zeroArray.length);
			buffer.write(zeroArray, 0, zeroArray.length);
			buffer.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			buffer.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			buffer.write(amountBytes, 0, amountBytes.length);
			buffer.write(cashbackBytes, 0, cashbackBytes.length);
			buffer.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			buffer.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			buffer.write(amountBytes, 0, amountBytes.length);
			buffer.write(cashbackBytes, 0, cashbackBytes.length);
			buffer.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			buffer.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			buffer.write(amountBytes, 0, amountBytes.length);
			buffer.write(cashbackBytes, 0, cashbackBytes.length);
			buffer.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			buffer.write(0x14);
		}
		// A null or unlisted transaction type writes nothing, so the result is an empty array.
		return buffer.toByteArray();
		
	}
	
	/**
	 * Reloads ProtocolConstants and resets a controller only when its own setting changed. The old
	 * values are saved before loadSettings so they can be compared; force is passed straight to
	 * loadSettings.
	 */
	private static void syncState(boolean force){
		int oldAudioConfig = ProtocolConstants.commandPrefix;
		boolean oldCommConfig = ProtocolConstants.commConfig;
		ProtocolConstants.loadSettings(force);
		if(audioController!=null && oldAudioConfig!=ProtocolConstants.commandPrefix) {
			audioController.reset();
		}
		if(commController!=null && oldCommConfig!=ProtocolConstants.commConfig) {
			commController.reset();
		}
	}
	
	/**
	 * headsetReceiver is null only after releaseDevice. Resetting mode before throwing makes later
	 * calls on this instance report COMM_LINK_UNINITIALIZED rather than throw again.
	 */
	private void ensureReceiverRegistered() {
		if(headsetReceiver==null) {
			mode = AudioMode.NONE;
			throw new IllegalStateException("EmvSwipeController has been deleted already");
		}
	}

	static {
		EmvSwipeDriver.class.getName();
	}
	
	/**
	 * Uses the application context, so the headset receiver registration is not tied to the
	 * caller's own context. Because the fields are static, this resets every piece of shared
	 * session state, including any left by an earlier driver.
	 */
	protected EmvSwipeDriver(Context ctx, EmvListener listener) {
		appContext = ctx.getApplicationContext();
		EmvSwipeDriver.listener = listener;
		syncState(false);
		EmvLog.init();
		ByteUtils.driver = this;
		mainHandler = new Handler();
		commController = new CommandController(this, ctx);
		audioController = new AudioController(this);
		responseHandler = new ResponseHandler(this);
		initData = null;
		emvMode = false;
		ready = false;
		cancelled = false;
		headsetPlugged = false;
		appListSize = -1;
		amount = "";
		cashbackAmount = "";
		currencyCode = "";
		transactionType = null;
		pendingData = null;
		chunkIndex = 0;
		swipeActive = false;
		commandPending = false;
		keyTable = null;
		extraTags = null;
		keyIndexes = null;
		keyValues = null;
		keyIndex = 0;
		extraIndex = 0;
		resultTable = null;
		useAltCardData = false;

		// Publishes the new driver and controllers through ProtocolConstants' static fields.
		ProtocolConstants.driver = this;
		ProtocolConstants.commController = commController;
		ProtocolConstants.audioController = audioController;
		ProtocolConstants.context = ctx;
		
		
		// Only one headset receiver stays registered: an earlier driver's receiver is unregistered
		// first, and any failure doing so is ignored.
		if (headsetReceiver != null) {
			try {
				appContext.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
			}
		}
		AudioManager am = (AudioManager) appContext
			.getSystemService(Context.AUDIO_SERVICE);
		// Reads the volume before anything in the driver changes it, so releaseDevice can restore
		// it.
		savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		IntentFilter headsetFilter = new IntentFilter(
			Intent.ACTION_HEADSET_PLUG);
		headsetReceiver = new HeadsetPlugReceiver(this, this, (byte) 0);
		appContext.registerReceiver(headsetReceiver, headsetFilter);
	}
	
	/**
	 * Sets the music-stream volume for the audio link; setHeadsetPlugged calls it when the headset
	 * becomes plugged.
	 */
	final void applyVolume() {
		AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// One model matched by Build.MODEL is first muted, and the branches below then still run
		// for it.
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		// With delayVolumeAdjust the change is left to a task posted 300 ms later; otherwise it
		// happens now.
		if (ProtocolConstants.delayVolumeAdjust) {
			mainHandler.postDelayed(new DelayedVolumeTask(this, am), 300);
		} else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			// This model is held at volume 0, and a retry task is posted if the read-back shows
			// the change did not take.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				mainHandler.post(new VivoVolumeRetryTask(this, am));
			}
		} else {
			// Default target is the maximum minus volumeOffset, e.g. max 15 with offset 2 sets 13;
			// if the read-back differs, DelayedVolumeTask is posted to try again.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ProtocolConstants.volumeOffset, 0);
			if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ProtocolConstants.volumeOffset) {
				mainHandler.post(new DelayedVolumeTask(this, am));
			}
		}
			
		
	}

	/**
	 * Busy-waits on the calling thread, so it must not run on mainHandler's thread: the
	 * ControllerSetupTask it posts could then never run and the loop would never end.
	 */
	protected final void sendAndWait(final Hashtable data) {
		emvController = null;
		final ReaderEventAdapter queue = new ReaderEventAdapter(this);
		mainHandler.post(new ControllerSetupTask(this, queue, data));
		// Polls every 10 ms until the posted task has set emvController and the queue reports
		// finished; an interrupt is printed and the polling goes on.
		while (emvController == null || !queue.finished) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A fixed 500 ms pause follows before returning, even once setup is done.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the retry count, the pending flag and any earlier abort before sending; callers treat
	 * a false return as DEVICE_BUSY.
	 */
	protected static boolean sendCommand(CommandFrame comm) {
		audioController.retryCount = 0;
		commandPending = false;
		cancelled = false;
		return commController.send(comm);
	}
	
	/**
	 * Sends a bare status frame with 0x00 as its second byte; sendByteTagged below differs only in
	 * using 0xF2.
	 */
	protected static void sendByte(byte byteToWrite) {
		commController.sendFrame(new StatusFrame(byteToWrite, (byte)0x00));
	}
	
	protected static void sendByteTagged(byte byteToWrite) {
		commController.sendFrame(new StatusFrame(byteToWrite, (byte)0xF2));
	}

	// Handles a status frame from the reader according to its status code
	protected final void handleStatusFrame(StatusFrame frame) {
		// Every status frame clears commandPending first, so only a -16 frame leaves it set.
		commandPending = false;
		if (cancelled) {
			return;
		}
		// Status -16 only marks a command as pending; nothing is sent back.
		if (frame.getStatus() == -16) {
			commandPending = true;
			return;
		}
		// Status -14 asks commController to resend, and nothing else is done.
		if (frame.getStatus() == -14) {
			commController.resend();
			return;
		}
		if (frame.getStatus() == -15) {
			// During start-up, when no setting reply has come yet, a -15 frame is sent back,
			// initData is filled with a 3-byte zero placeholder and the waiter is woken, so
			// ensureInitialized returns true without real settings.
			if (initData == null) {
				commController.sendFrame(frame);
				initData = ByteUtils.hexToBytes("000000");
				synchronized (lock) {
					lock.notify();
				}
				return;
			}
			// Later -15 frames raise CMD_NOT_AVAILABLE only when they match the command still
			// pending; others are dropped without being sent back.
			if (commController.getPendingCommand() != frame.getCommand()) {
				return;
			}
			onError(ErrorCode.CMD_NOT_AVAILABLE, "");
		} else if (frame.getStatus() == -13) {
			// Timeout is reported and then the frame is still sent back at the end.
			onError(ErrorCode.TIMEOUT, "");
		} else {
			// Status -12 is dropped with no reply frame.
			if (frame.getStatus() == -12) {
				return;
			}
			// For -11 the frame is sent back before the command-specific follow-up, while the
			// general path below sends it after.
			if (frame.getStatus() == -11) {
				onBatteryLow(BatteryLevel.LOW);
				commController.sendFrame(frame);
				// Command 122 reports waiting for card, 126 reports a successful cancel, and 104
				// sends the next alternate data chunk.
				if (frame.getCommand() == 122) {
					onWaitingForCard(CardReaderType.SWIPE_OR_INSERT);
					return;
				}
				if (frame.getCommand() == 126) {
					onReturnCancelCheckCardResult(true);
					return;
				}
				if (frame.getCommand() == 104) {
					sendNextChunkAlt();
					return;
				}
				return;
			}
			// Critical battery skips the per-command follow-ups but still sends the frame back.
			if (frame.getStatus() == -10) {
				onBatteryLow(BatteryLevel.CRITICALLY_LOW);
			} else if (frame.getCommand() == 122) {
				onWaitingForCard(CardReaderType.SWIPE_OR_INSERT);
			} else if (frame.getCommand() == 126) {
				onReturnCancelCheckCardResult(true);
			} else if (frame.getCommand() == 104) {
				sendNextChunkAlt();
			}
		}
		// Reached by the -15 error path, -13 and every status not handled above.
		commController.sendFrame(frame);
	}

	protected static void noOp(){}
	
	/**
	 * Routes a reader response to responseHandler, unless an abort is in force.
	 */
	protected static void dispatchCommand(final CommandFrame frame) {
		if (cancelled) {
			return;
		}
		// Command 0x4e is dropped while another command is still pending, which getPendingCommand
		// shows by returning anything other than -1.
		if (frame.getCommand() == 0x4e && commController.getPendingCommand() != -1) {
			return;
		}
		// The pending command is cleared when the response is for a different command than the
		// last handled or carries status zero; repeated nonzero replies for the same command leave
		// it pending.
		if (responseHandler.getLastCommand() != frame.getCommand() || frame.getStatus() == 0x00) {
			commController.clearPending();
		}
		responseHandler.handle(frame);
	}

	
	
	
	// callback methods
	protected final void onWaitingForCard(final CardReaderType checkCardMode) {
		EmvLog.log("[EmvSwipe] [onWaitingForCard] " + "checkCardMode : " + checkCardMode);
		// Like each on* method below, this logs and then posts a runnable to mainHandler, so the
		// listener runs on the thread that built the driver and in posting order, not on the
		// thread that decoded the reply.
		mainHandler.post(new WaitingForCardCallback(this, checkCardMode));
	}
	
	protected final void onOnlineProcessDataDetected() {
		EmvLog.log("[EmvSwipe] [onOnlineProcessDataDetected]");
		mainHandler.post(new OnlineProcessDataCallback(this));
	}

	protected final void onBatchDataDetected() {
		EmvLog.log("[EmvSwipe] [onBatchDataDetected]");
		mainHandler.post(new BatchDataCallback(this));
	}

	protected final void onReversalDataDetected() {
		EmvLog.log("[EmvSwipe] [onReversalDataDetected]");
		mainHandler.post(new ReversalDataCallback(this));
	}
	
	protected final void onReturnCheckCardResult(final CardDetection cardStatus) {
		EmvLog.log("[EmvSwipe] [onReturnCheckCardResult] " + "cardStatus : " + cardStatus);
		// Same callback as the data variant, with null decode data.
		onReturnCheckCardResultWithData(cardStatus, null);
	}
	
	
	protected final void onReturnEncryptPinResult(final Hashtable data) {
		EmvLog.log("[EmvSwipe] [onReturnEncryptPinResult] " + "data : " + data);
		mainHandler.post(new EncryptPinResultCallback(this, data));
	}

	protected final void onReturnEncryptDataResult(final boolean isSuccess, final Hashtable data) {
		EmvLog.log("[EmvSwipe] [onReturnEncryptDataResult] " + "isSuccess : " + isSuccess + ", data : " + data);
		mainHandler.post(new EncryptDataResultCallback(this, isSuccess, data));
	}
	
	protected final void onReturnCheckCardResultWithData(final CardDetection cardStatus, final Hashtable decodeData) {
		EmvLog.log("[EmvSwipe] [onReturnCheckCardResult] " + "cardStatus : " + cardStatus + ", decodeData : " + decodeData);
		mainHandler.post(new CheckCardResultCallback(this, cardStatus, decodeData));
	}

	protected final void onReturnCancelCheckCardResult(final boolean isSuccess) {
		EmvLog.log("[EmvSwipe] [onReturnCancelCheckCardResult] " + "isSuccess : " + isSuccess);
		mainHandler.post(new CancelCheckCardResultCallback(this, isSuccess));
	}
	
	protected final void onReturnStartEmvResult(final StartEmvResult startEmvResult) {
		EmvLog.log("[EmvSwipe] [onReturnStartEmvResult] " + "result : " + startEmvResult);
		// Same callback as the KSN variant, with an empty KSN.
		onReturnStartEmvResultWithKsn(startEmvResult, "");
	}
	
	protected final void onReturnStartEmvResultWithKsn(final StartEmvResult startEmvResult, final String ksn) {
		EmvLog.log("[EmvSwipe] [onReturnStartEmvResult] " + "result : " + startEmvResult + ", ksn : " + ksn);
		mainHandler.post(new StartEmvResultCallback(this, startEmvResult, ksn));
	}

	protected final void onReturnDeviceInfo(final Hashtable deviceInfoTable) {
		EmvLog.log("[EmvSwipe] [onReturnDeviceInfo] " + "deviceInfoTable : " + deviceInfoTable);
		mainHandler.post(new DeviceInfoCallback(this, deviceInfoTable));
	}
	
	protected final void onReturnCapkList(final List capkList) {
		EmvLog.log("[EmvSwipe] [onReturnCAPKList] " + "capkList : " + capkList);
		mainHandler.post(new CapkListCallback(this, capkList));
	}
	
	protected final void onReturnCapkDetail(final CapkDetail capk) {
		EmvLog.log("[EmvSwipe] [onReturnCAPKDetail] " + "capk : " + capk);
		mainHandler.post(new CapkDetailCallback(this, capk));
	}

	protected final void onReturnCapkLocation(final String location) {
		EmvLog.log("[EmvSwipe] [onReturnCAPKLocation] " + "location : " + location);
		mainHandler.post(new CapkLocationCallback(this, location));
	}

	protected final void onReturnUpdateCapkResult(final boolean isSuccess) {
		EmvLog.log("[EmvSwipe] [onReturnUpdateCAPKResult] " + "isSuccess : " + isSuccess);
		mainHandler.post(new UpdateCapkResultCallback(this, isSuccess));
	}
	
	protected final void onReturnEmvReportList(final Hashtable data) {
		EmvLog.log("[EmvSwipe] [onReturnEmvReportList] " + "data : " + data);
		mainHandler.post(new EmvReportListCallback(this, data));
	}
	
	protected final void onReturnEmvReport(final String emvReport) {
		EmvLog.log("[EmvSwipe] [onReturnEmvReport] " + "tlv : " + emvReport);
		mainHandler.post(new EmvReportCallback(this, emvReport));
	}
	
	protected final void onReturnTransactionResult(final TransactionResult transactionResult, final Hashtable data) {
		EmvLog.log("[EmvSwipe] [onReturnTransactionResult] " + "transResult : " + transactionResult + ", data : " + data);
		mainHandler.post(new TransactionResultCallback(this, transactionResult, data));
	}

	protected final void onReturnBatchData(final String tlv) {
		EmvLog.log("[EmvSwipe] [onReturnBatchData] " + "tlv : " + tlv);
		mainHandler.post(new BatchDataResultCallback(this, tlv));
	}
	
	protected final void onReturnTransactionLog(final String tlv) {
		EmvLog.log("[EmvSwipe] [onReturnTransactionLog] + " + "tlv : " + tlv);
		mainHandler.post(new TransactionLogCallback(this, tlv));
	}
	
	protected final void onReturnReversalData(final String tlv) {
		EmvLog.log("[EmvSwipe] [onReturnReversalData] " + "tlv : " + tlv);
		mainHandler.post(new ReversalDataResultCallback(this, tlv));
	}

	protected final void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength){
		EmvLog.log("[EmvSwipe] [onReturnPowerOnIccResult] " + "isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
		mainHandler.post(new PowerOnIccResultCallback(this, isSuccess, ksn, atr, atrLength));
	}
	
	protected final void onReturnPowerOffIccResult(final boolean isSuccess){
		EmvLog.log("[EmvSwipe] [onReturnPowerOffIccResult] " + "isSuccess : " + isSuccess);
		mainHandler.post(new PowerOffIccResultCallback(this, isSuccess));
	}

	protected final void onReturnApduResult(final boolean isSuccess, final String apduResult, final int apduResultLength) {
		EmvLog.log("[EmvSwipe] [onReturnApduResult] " + "isSuccess : " + isSuccess + ", apdu : " + apduResult + ", apduLength : " + apduResultLength);
		mainHandler.post(new ApduResultCallback(this, isSuccess, apduResult, apduResultLength));
	}
	
	protected final void onReturnViposExchangeApduResult(final String apdu){
		EmvLog.log("[EmvSwipe] [onReturnViposExchangeApduResult] " + ("apdu : " + apdu));
		mainHandler.post(new ViposExchangeApduCallback(this, apdu));
	}
	
	protected final void onReturnViposBatchExchangeApduResult(Hashtable result) {
		EmvLog.log("[EmvSwipe] [onReturnViposBatchExchangeApduResult] " + ("data : " + result));
		mainHandler.post(new ViposBatchExchangeApduCallback(this, result));
	}

	protected final void onReturnEmvCardBalance(final boolean isSuccess, final String tlv) {
		EmvLog.log("[EmvSwipe] [onReturnEmvCardBalance] " + "isSuccess : " + isSuccess + ", tlv : " + tlv);
		mainHandler.post(new EmvCardBalanceCallback(this, isSuccess, tlv));
	}
	
	protected final void onReturnEmvCardDataResult(final boolean isSuccess, final String tlv) {
		EmvLog.log("[EmvSwipe] [onReturnEmvCardDataResult] " + "isSuccess : " + isSuccess + ", tlv : " + tlv);
		// useAltCardData decides which callback type reports the same isSuccess and TLV.
		if (!useAltCardData) {
			mainHandler.post(new EmvCardDataResultCallback(this, isSuccess, tlv));
		} else {
			mainHandler.post(new AltEmvCardDataResultCallback(this, isSuccess, tlv));
		}
	}

	protected final void onReturnEmvCardNumber(final String cardNumber) {
		EmvLog.log("[EmvSwipe] [onReturnEmvCardNumber] " + "cardNumber : " + cardNumber);
		mainHandler.post(new EmvCardNumberCallback(this, cardNumber));
	}
	
	protected final void onReturnEmvLoadLog(final String[] emvLoadLog) {
		EmvLog.log("[EmvSwipe] [onReturnEmvLoadLog] " + "loadLogs : " + emvLoadLog);
		mainHandler.post(new EmvLoadLogCallback(this, emvLoadLog));
	}

	protected final void onReturnEmvTransactionLog(final String[] emvTransactionLog) {
		EmvLog.log("[EmvSwipe] [onReturnEmvTransactionLog] " + "transactionLogs : " + emvTransactionLog);
		mainHandler.post(new EmvTransactionLogCallback(this, emvTransactionLog));
	}
	
	protected final void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength) {
		EmvLog.log("[EmvSwipe] [onReturnPowerOnNfcResult] " + "isSuccess : " + isSuccess + ", response : " + atr + ", responseLength : " + atrLength);
		mainHandler.post(new PowerOnNfcResultCallback(this, isSuccess, atr, atrLength));
	}
	
	protected final void onReturnPowerOffNfcResult(boolean isSuccess) {
		EmvLog.log("[EmvSwipe] [onReturnPowerOffNfcResult] " + "isSuccess : " + isSuccess);
		mainHandler.post(new PowerOffNfcResultCallback(this, isSuccess));
	}
	
	protected final void onReturnNfcDataResult(NfcDataStatus nfcDataExchangeStatus, String data, int dataLength) {
		EmvLog.log("[EmvSwipe] [onReturnNfcDataResult] " + "nfcDataExchangeStatus : " + nfcDataExchangeStatus + ", data : " + data + ", dataLength : " + dataLength);
		mainHandler.post(new NfcDataResultCallback(this, nfcDataExchangeStatus, data, dataLength));
	}
	
	protected final void onReturnFelicaCardDataResult(NfcDataStatus nfcDataExchangeStatus, String result) {
		EmvLog.log("[EmvSwipe] [onReturnFelicaCardDataResult] " + "nfcDataExchangeStatus : " + nfcDataExchangeStatus + ", result : " + result);
		mainHandler.post(new FelicaCardDataResultCallback(this, nfcDataExchangeStatus, result));
	}

	protected final void onReturnKsn(final Hashtable data) {
		EmvLog.log("[EmvSwipe] [onReturnKsn] " + "ksnTable : " + data);
		mainHandler.post(new KsnCallback(this, data));
	}

	protected final void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {
		EmvLog.log("[EmvSwipe] [onReturnUpdateTerminalSettingResult] " + "terminalSettingStatus : " + terminalSettingStatus);
		mainHandler.post(new UpdateTerminalSettingCallback(this, terminalSettingStatus));
	}
	
	protected final void onReturnReadTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus, final String tlv) {
		EmvLog.log("[EmvSwipe] [onReturnReadTerminalSettingResult] " + "terminalSettingStatus : " + terminalSettingStatus + ", value : " + tlv);
		mainHandler.post(new ReadTerminalSettingCallback(this, terminalSettingStatus, tlv));
	}
	
	protected final void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable data) {
		EmvLog.log("[EmvSwipe] [onReturnInjectMasterKeyResult] " + "isSuccess : " + isSuccess + ", data : " + data);
		mainHandler.post(new InjectMasterKeyCallback(this, isSuccess, data));
	}
	
	protected final void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable data) {
		EmvLog.log("[EmvSwipe] [onReturnKeyExchangeResult] " + "isSuccess : " + isSuccess + ", data : " + data);
		mainHandler.post(new KeyExchangeCallback(this, isSuccess, data));
	}
	
	protected final void onReturnIntegrityCheckResult(final boolean isSuccess) {
		EmvLog.log("[EmvSwipe] [onReturnIntegrityCheckResult] " + "isSuccess : " + isSuccess);
		mainHandler.post(new IntegrityCheckCallback(this, isSuccess));
	}

	protected final void onRequestSelectApplication(final ArrayList appList) {
		EmvLog.log("[EmvSwipe] [onRequestSelectApplication] " + "appList : " + appList);
		// Stores the list size so selectApplication can check indexes against it.
		appListSize = appList.size();
		mainHandler.post(new SelectApplicationCallback(this, appList));
	}
	
	protected final void onRequestSetAmount() {
		EmvLog.log("[EmvSwipe] [onRequestSetAmount]");
		// A transaction type stored by startTransaction means the amount is already known, so the
		// driver answers the request itself on a worker thread instead of asking the app. Without
		// a connected device it reports no device instead.
		if (transactionType != null) {
			if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver)) {
				new Thread(new SetAmountTask(this)).start();
			} else {
				this.onNoDeviceDetected();
			}
		} else {
			mainHandler.post(new SetAmountRequestCallback(this));
		}
	}

	protected final void onRequestPinEntry() {
		EmvLog.log("[EmvSwipe] [onRequestPinEntry]");
		mainHandler.post(new PinEntryRequestCallback(this));
	}
	
	protected final void onRequestVerifyId(String verifyIDTlv) {
		EmvLog.log("[EmvSwipe] [onRequestVerifyID] " + "tlv : " + verifyIDTlv);
		mainHandler.post(new VerifyIdRequestCallback(this, verifyIDTlv));
	}

	protected final void onRequestCheckServerConnectivity() {
		EmvLog.log("[EmvSwipe] [onRequestCheckServerConnectivity]");
		mainHandler.post(new ServerConnectivityRequestCallback(this));
	}

	protected final void onRequestOnlineProcess(final String tlv) {
		EmvLog.log("[EmvSwipe] [onRequestOnlineProcess] " + "tlv : " + tlv);
		mainHandler.post(new OnlineProcessRequestCallback(this, tlv));
	}

	protected final void onRequestTerminalTime() {
		EmvLog.log("[EmvSwipe] [onRequestTerminalTime]");
		mainHandler.post(new TerminalTimeRequestCallback(this));
	}

	protected final void onRequestDisplayText(final DisplayMessage displayText) {
		EmvLog.log("[EmvSwipe] [onRequestDisplayText] " + "displayText : " + displayText);
		// Amount and PIN prompts are not passed to the app as display text.
		if (displayText == DisplayMessage.ENTER_AMOUNT
				|| displayText == DisplayMessage.ENTER_PIN) {
			return;
		}
		mainHandler.post(new DisplayTextRequestCallback(this, displayText));
	}

	protected final void onRequestClearDisplay() {
		EmvLog.log("[EmvSwipe] [onRequestClearDisplay]");
		mainHandler.post(new ClearDisplayRequestCallback(this));
	}
	
	protected final void onRequestReferProcess(String pan) {
		EmvLog.log("[EmvSwipe] [onRequestReferProcess] pan : " + pan);
		mainHandler.post(new ReferProcessRequestCallback(this, pan));
	}

	protected final void onRequestAdviceProcess(final String tlv) {
		EmvLog.log("[EmvSwipe] [onRequestAdviceProcess] " + "resultTable : " + tlv);
		mainHandler.post(new AdviceProcessRequestCallback(this, tlv));
	}

	protected final void onRequestFinalConfirm() {
		EmvLog.log("[EmvSwipe] [onRequestFinalConfirm]");
		mainHandler.post(new FinalConfirmRequestCallback(this));
	}
	
	protected final void onBatteryLow(final BatteryLevel batteryStatus) {
		EmvLog.log("[EmvSwipe] [onBatteryLow] " + "batteryStatus : " + batteryStatus);
		mainHandler.post(new BatteryLowCallback(this, batteryStatus));
	}
	
	protected final void onNoDeviceDetected() {
		EmvLog.log("[EmvSwipe] [onNoDeviceDetected]");
		mainHandler.post(new NoDeviceDetectedCallback(this));
	}
	
	protected final void onDevicePlugged() {
		EmvLog.log("[EmvSwipe] [onDevicePlugged]");
		mainHandler.post(new DevicePluggedCallback(this));
	}

	protected final void onDeviceUnplugged() {
		EmvLog.log("[EmvSwipe] [onDeviceUnplugged]");
		// Tells the OTA controller about the unplug; anything it throws, including errors, is
		// swallowed so the unplug callback is still posted.
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		} catch (Throwable exception) {
		}
		// A command that was in flight can no longer be answered, so it is cleared.
		commController.clearPending();
		mainHandler.post(new DeviceUnpluggedCallback(this));
	}

	protected final void onError(final ErrorCode errorState, final String errorMessage) {
		EmvLog.log("[EmvSwipe] [onError] " + "errorState : " + errorState + ", errorMessage : " + errorMessage);
		
		// A communication error clears the pending command and wakes a thread blocked in
		// ensureInitialized, which then returns false if no settings arrived.
		if (errorState == ErrorCode.COMM_ERROR) {
			commController.clearPending();
			synchronized (lock) {
				lock.notify();
			}
		}
		// These error groups notify the OTA controller with no message, while the two checks below
		// pass a message; throwables are swallowed each time.
		if (errorState == ErrorCode.COMM_ERROR || errorState == ErrorCode.CRC_ERROR || errorState == ErrorCode.DEVICE_BUSY
				|| errorState == ErrorCode.INPUT_INVALID || errorState == ErrorCode.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable exception) {
			}
		}
		if (errorState == ErrorCode.CMD_NOT_AVAILABLE) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable exception) {
			}
		}
		if (errorState == ErrorCode.TIMEOUT) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable exception) {
			}
		}
		
		// The app's error callback is posted after all the internal handling above.
		mainHandler.post(new ErrorCallback(this, errorState, errorMessage));
	}
	
	protected final void onPowerDown() {
		EmvLog.log("[EmvSwipe] [onPowerDown]");
		mainHandler.post(new PowerDownCallback(this));
	}
	
	protected final void onUsbConnected() {
		EmvLog.log("[EmvSwipe] [onUsbConnected]");
		mainHandler.post(new UsbConnectedCallback(this));
	}

	protected final void onUsbDisconnected() {
		EmvLog.log("[EmvSwipe] [onUsbDisconnected]");
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
		} catch (Throwable exception) {
		}
		mainHandler.post(new UsbDisconnectedCallback(this));
	}
	
	
	
	
	/**
	 * Shows the pattern most request methods below share: link mode check, then on the audio path
	 * a receiver and device check, then a worker thread. Each call starts its own thread, and
	 * nothing here keeps two requests from running at once.
	 */
	protected final void startCardCheck() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			// The receiver and device checks apply only to the audio path; in emvMode the device
			// controller handles connection state.
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			// The reader exchange runs on a new thread, so the caller is not blocked by waits such
			// as ensureInitialized.
			new Thread(new StartCardCheckTask(this)).start();
		}
	}

	protected final void startIccPowerOn() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new IccPowerOnTask(this)).start();
		}
	}

	protected final void startApduExchange(final String apdu) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			// A single APDU's answer is not taken for a batch's extra tag.
			extraTags = null;
			new Thread(new ApduExchangeTask(this, apdu)).start();
		}
	}

	protected final void startKeyInjection(final Hashtable data) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new KeyInjectionTask(this, data)).start();
		}
	}
	
	protected final void startCapkUpdate(final CapkDetail capk) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new CapkLoadTask(this, capk)).start();
		}
	}
	
	protected final void startNfcPowerOn() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();
				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			new Thread(new NfcPowerOnTask(this)).start();
		}
	}
	
	protected final void startOnlineProcessResult(final String tlv) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();
				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			new Thread(new OnlineProcessResultTask(this, tlv)).start();
		}
	}
	
	/**
	 * Unlike most operations, this sends its command on the calling thread rather than a worker
	 * thread.
	 */
	protected final void startTransactionReset() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			// In emvMode the reset becomes cancelSetAmount on the device controller.
			if (emvMode) {
				emvController.cancelSetAmount();
			} else {
				ensureReceiverRegistered();
				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
				// Clears the stored transaction so onRequestSetAmount goes back to asking the app
				// for an amount.
				amount = "0";
				cashbackAmount = "0";
				currencyCode = "";
				transactionType = null;
				// A fixed command frame; a false return from sendCommand means commController did
				// not take it.
				if (!sendCommand(new CommandFrame((byte)0x04, new byte[] {(byte)0xF4}))) {
					onError(ErrorCode.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Checks the mode and every input before starting CheckCardTask; each bad input reports its
	 * own error code and nothing is sent.
	 */
	protected final void checkCard(final Hashtable data) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		CheckCardModeType cardModeType;
		// Mode can be a CardReaderType, mapped by EventConverter, or one of the listed strings;
		// any other type or string is INPUT_INVALID.
		if (data.containsKey("checkCardMode")) {
			Object checkCardMode = data.get("checkCardMode");
			if (checkCardMode instanceof CardReaderType) {
				cardModeType = EventConverter.toCheckCardModeType((CardReaderType) checkCardMode);
				if (cardModeType == null) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else if (checkCardMode instanceof String) {
				// These string names differ from startTransaction's, e.g. "SWIPE_INSERT" here but
				// "SWIPE_OR_INSERT" there.
				if (checkCardMode.equals("SWIPE")) {
					cardModeType = CheckCardModeType.SWIPE;
				} else if (checkCardMode.equals("INSERT")) {
					cardModeType = CheckCardModeType.INSERT;
				} else if (checkCardMode.equals("TAP")) {
					cardModeType = CheckCardModeType.TAP;
				} else if (checkCardMode.equals("SWIPE_INSERT")) {
					cardModeType = CheckCardModeType.SWIPE_OR_INSERT;
				} else if (checkCardMode.equals("SWIPE_TAP")) {
					cardModeType = CheckCardModeType.SWIPE_OR_TAP;
				} else if (checkCardMode.equals("INSERT_TAP")) {
					cardModeType = CheckCardModeType.INSERT_OR_TAP;
				} else if (checkCardMode.equals("SWIPE_INSERT_TAP")) {
					cardModeType = CheckCardModeType.SWIPE_OR_INSERT_OR_TAP;
				} else {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
		} else {
			// With no mode given, swipe or insert is used.
			cardModeType = CheckCardModeType.SWIPE_OR_INSERT;
		}
		if (emvMode == false) {
			ensureReceiverRegistered();

			if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
				onNoDeviceDetected();
				return;
			}
		}
		String checkCardTimeout;
		String orderID;
		String randomNumber;
		String encPinKey;
		String encDataKey;
		String encMacKey;
		String checkCardAmount;
		// Values that are not strings throw ClassCastException, which is reported as
		// INPUT_INVALID.
		try {
			checkCardTimeout = (String) data.get("checkCardTimeout");
			orderID = (String) data.get("orderID");
			randomNumber = (String) data.get("randomNumber");
			encPinKey = (String) data.get("encPinKey");
			encDataKey = (String) data.get("encDataKey");
			encMacKey = (String) data.get("encMacKey");
			checkCardAmount = (String) data.get("amount");
		} catch (Exception exception) {
			onError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		// Rejects a random number given without a check-card timeout.
		if (randomNumber != null && (checkCardTimeout == null || randomNumber == null)) {
			onError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		int timeout;
		try {
			// parseInt throws on null as well, so a missing timeout also ends with INPUT_INVALID;
			// the timeout is effectively required.
			timeout = Integer.parseInt(checkCardTimeout);
		} catch (Exception exception) {
			onError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		// The timeout must fit in 16 unsigned bits, e.g. "30" starts the task and "70000" reports
		// INPUT_OUT_OF_RANGE.
		if (timeout >= 0 && timeout <= 65535) {
			new Thread(new CheckCardTask(this, cardModeType, checkCardTimeout, orderID, randomNumber, encPinKey, encDataKey, encMacKey, checkCardAmount, timeout)).start();
			return;
		}
		onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
	}

	protected final void startDeviceInfoRead() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new DeviceInfoReadTask(this)).start();
		}
	}

	/**
	 * data holds "pin" and "pan"; a missing key makes the length checks throw.
	 */
	protected final void startPinVerify(final Hashtable data) {
		// pin and pan are read before the device check, so a missing key throws here even when no
		// device is connected.
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			String pin = (String) data.get("pin");
			String pan = (String) data.get("pan");
			if (EmvSwipeDriver.emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			// The original lengths are captured before padding and passed to the task along with
			// the padded strings.
			final int panLength = pan.length();
			final int pinLength = pin.length();
			// PAN must be 13 to 19 characters and PIN 4 to 12; only lengths are checked here, not
			// digits.
			if (panLength < 13 || panLength > 19) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			if (pinLength < 4 || pinLength > 12) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			// Pads PAN to 20 and PIN to 12 with trailing '0', e.g. a 16-character PAN gets four
			// zeros.
			while (pan.length() < 20) {
				pan += "0";
			}
			while (pin.length() < 12) {
				pin += "0";
			}
			new Thread(new EncryptPinTask(this, data, pan, pin, panLength, pinLength)).start();
		}
	}
	
	/**
	 * Checks every input first; static transaction fields are written along the way, and the
	 * worker thread starts only once all checks pass.
	 */
	protected final void startTransaction(final Hashtable data) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			// terminalTime
			String terminalTime = (String) data.get("terminalTime");
			
			// timeouts
			String checkCardTimeout = (String) data.get("checkCardTimeout");
			String setAmountTimeout = (String) data.get("setAmountTimeout");
			String selectApplicationTimeout = (String) data.get("selectApplicationTimeout");
			String finalConfirmTimeout = (String) data.get("finalConfirmTimeout");
			String onlineProcessTimeout = (String) data.get("onlineProcessTimeout");
			String pinEntryTimeout = (String) data.get("pinEntryTimeout");
			
			// order ID
			String orderID = (String) data.get("orderID");
			String randomNumber = (String) data.get("randomNumber");
			
			// amount, cashbackAmount, currencyCode, transactionType
			try {
				// The amount fields are replaced only when all four keys are present; otherwise
				// the values stored earlier stay for buildTransactionData and onRequestSetAmount.
				if (data.containsKey("amount") && data.containsKey("cashbackAmount") && data.containsKey("currencyCode") && data.containsKey("transactionType")) {
					amount = ((String)data.get("amount"));
					cashbackAmount = ((String)data.get("cashbackAmount"));
					currencyCode = ((String)data.get("currencyCode"));
					transactionType = ((TransactionType)data.get("transactionType"));
	
					// Missing or empty amounts become "0" so the format check below can still run.
					if (amount == null || amount.equals("")) {
						amount = "0";
					}
					if ((cashbackAmount == null || cashbackAmount.equals(""))) {
						cashbackAmount = "0";
					}
	
					// Accepts a comma as the decimal mark, e.g. "12,50" becomes "12.50".
					amount = amount.replaceAll(",", ".");
					cashbackAmount = cashbackAmount.replaceAll(",", ".");
	
					// Left-pads the currency code to four characters, e.g. "123" becomes "0123",
					// which must then convert to exactly two bytes.
					while (currencyCode.length() < 4) {
						currencyCode = "0" + currencyCode;
					}
					
					try {
						byte[] currencyCodeBytes = ByteUtils.hexToBytes(currencyCode);
						if (currencyCodeBytes.length != 2) {
							onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					} catch (Exception excpetion) {
						onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					
					if (transactionType == null) {
						onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					
					// Only currencies with a decimals entry are accepted, so
					// buildTransactionData's default of two places is not used for an accepted
					// transaction.
					if (!EventConverter.currencyDecimals.containsKey(currencyCode)) {
						onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					
					int decimalPlaces = (Integer) EventConverter.currencyDecimals.get(currencyCode);
					// The pattern caps the total digits at 12; with 2 decimals it is
					// \d{1,10}(\.\d{1,2})?, so "12.5" passes while "12.345" and ".5" fail. With 0
					// decimals no point is allowed.
					String regex = "\\d{1,12}";
					if (decimalPlaces > 0) {
						regex = "\\d{1," + (12 - decimalPlaces) + "}(\\.\\d{1," + decimalPlaces + "})?";
					}
					if (!Pattern.matches(regex, amount)) {
						onError(ErrorCode.INPUT_INVALID_FORMAT, "");
						return;
					}
					double amountInDouble = Double.parseDouble(amount);

					if (!Pattern.matches(regex, cashbackAmount)) {
						onError(ErrorCode.INPUT_INVALID_FORMAT, "");
						return;
					}
					double cashbackAmountInDouble = Double.parseDouble(cashbackAmount);

					// These types need a positive amount and no cashback; CASHBACK needs both
					// amounts positive, and INQUIRY has no amount rule.
					if (transactionType == TransactionType.GOODS
							|| transactionType == TransactionType.SERVICES
							|| transactionType == TransactionType.TRANSFER
							|| transactionType == TransactionType.PAYMENT
							|| transactionType == TransactionType.REFUND) {
						if (amountInDouble <= 0) {
							onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						if (cashbackAmountInDouble > 0) {
							onError(ErrorCode.CASHBACK_NOT_SUPPORTED, "");
							return;
						}
					} else if (transactionType == TransactionType.CASHBACK) {
						// Both amounts must be above zero; a zero cashback is INPUT_INVALID here,
						// not CASHBACK_NOT_SUPPORTED.
						if (amountInDouble <= 0 || cashbackAmountInDouble <= 0) {
							onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
	
				}
			} catch (Exception exception) {
				// An exception, such as a wrong value type or a null currency code, clears all
				// four fields; the checks above that return inside the try leave whatever values
				// were already stored.
				amount = "";
				cashbackAmount = "";
				currencyCode = "";
				transactionType = null;
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			
			// emvOption
			EmvOption emvOptionEnum;
			// A missing option means START, and the string form accepts "" as START too.
			if (data.get("emvOption") == null) {
				emvOptionEnum = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOptionEnum = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOptionEnum = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOptionEnum = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			
			// checkCardMode
			CardReaderType checkCardModeObj;
			// A missing mode defaults to insert, while an empty string gives null and is passed on
			// to the task as null.
			if (data.get("checkCardMode") == null) {
				checkCardModeObj = CardReaderType.INSERT;
			} else if (data.get("checkCardMode") instanceof CardReaderType) {
				checkCardModeObj = (CardReaderType) data.get("checkCardMode");
			} else if (data.get("checkCardMode") instanceof String) {
				if (data.get("checkCardMode").equals("SWIPE")) {
					checkCardModeObj = CardReaderType.SWIPE;
				} else if (data.get("checkCardMode").equals("INSERT")) {
					checkCardModeObj = CardReaderType.INSERT;
				} else if (data.get("checkCardMode").equals("TAP")) {
					checkCardModeObj = CardReaderType.TAP;
				} else if (data.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
					checkCardModeObj = CardReaderType.SWIPE_OR_INSERT;
				} else if (data.get("checkCardMode").equals("SWIPE_OR_TAP")) {
					checkCardModeObj = CardReaderType.SWIPE_OR_TAP;
				} else if (data.get("checkCardMode").equals("INSERT_OR_TAP")) {
					checkCardModeObj = CardReaderType.INSERT_OR_TAP;
				} else if (data.get("checkCardMode").equals("SWIPE_OR_INSERT_OR_TAP")) {
					checkCardModeObj = CardReaderType.SWIPE_OR_INSERT_OR_TAP;
				} else if (data.get("checkCardMode").equals("")) {
					// Only the empty string maps to null; any other unknown string is rejected
					// below.
					checkCardModeObj = null;
				} else {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}

			
			// enableDisplayText
			final Object enableDisplayText = data.get("enableDisplayText");
			
			// The device check runs after all the key parsing, so input errors are reported even
			// with no device connected.
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			
			
			// -1 means no timeout was given.
			int checkCardTimeoutInt = -1;
			int setAmountTimeoutInt = -1;
			int selectApplicationTimeoutInt = -1;
			int finalConfirmTimeoutInt = -1;
			int onlineProcessTimeoutInt = -1;
			int pinEntryTimeoutInt = 0;
			byte[] terminalTimeBytes;

			// Terminal time, when given, must be exactly 12 characters.
			if (terminalTime != null && terminalTime.length() != 12) {
				// terminal time has 6 bytes
				onError(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			
			// Timeouts are all-or-nothing: giving any one of the six without the rest is
			// INPUT_INVALID.
			if (checkCardTimeout != null || setAmountTimeout != null
					|| selectApplicationTimeout != null
					|| onlineProcessTimeout != null
					|| finalConfirmTimeout != null
					|| pinEntryTimeout != null) {
				if (checkCardTimeout == null || setAmountTimeout == null
						|| selectApplicationTimeout == null
						|| onlineProcessTimeout == null
						|| finalConfirmTimeout == null
						|| pinEntryTimeout == null) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				try {
					checkCardTimeoutInt = Integer.parseInt(checkCardTimeout);
				} catch (Exception exception) {
					onError(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}
				try {
					setAmountTimeoutInt = Integer.parseInt(setAmountTimeout);
				} catch (Exception exception) {
					onError(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}
				try {
					selectApplicationTimeoutInt = Integer
						.parseInt(selectApplicationTimeout);
				} catch (Exception exception) {
					onError(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}
				try {
					finalConfirmTimeoutInt = Integer
						.parseInt(finalConfirmTimeout);
				} catch (Exception exception) {
					onError(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}
				try {
					onlineProcessTimeoutInt = Integer
						.parseInt(onlineProcessTimeout);
				} catch (Exception exception) {
					onError(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}
				try {
					pinEntryTimeoutInt = Integer.parseInt(pinEntryTimeout);
				} catch (Exception exception) {
					onError(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}
				// Each timeout must lie within 0 to 65535, the same range checkCard uses.
				if (checkCardTimeoutInt < 0
						|| checkCardTimeoutInt > 65535
						|| setAmountTimeoutInt < 0
						|| setAmountTimeoutInt > 65535
						|| selectApplicationTimeoutInt < 0
						|| selectApplicationTimeoutInt > 65535
						|| finalConfirmTimeoutInt < 0
						|| finalConfirmTimeoutInt > 65535
						|| onlineProcessTimeoutInt < 0
						|| onlineProcessTimeoutInt > 65535
						|| pinEntryTimeoutInt < 0
						|| pinEntryTimeoutInt > 65535) {
					onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
					return;
				}
			}
			
			// A null terminal time is passed to the task as null bytes.
			if (terminalTime == null) {
				terminalTimeBytes = null;
			} else {
				try {
					terminalTimeBytes = new byte[terminalTime.length() / 2];
					for (int i = 0; i < terminalTime.length() - 1; i += 2) {
						// Each character pair is parsed in base 10, not hex, so "12" becomes byte
						// value 12; a non-digit pair reports INPUT_INVALID_FORMAT.
						terminalTimeBytes[i / 2] = (byte) Integer.parseInt(terminalTime.substring(i, i + 2));
					}
				} catch (Exception exception) {
					onError(ErrorCode.INPUT_INVALID_FORMAT, "");
					return;
				}
			}
			
			// Both the raw strings and the parsed values go to the task.
			new Thread(new StartEmvTransactionTask(this, emvOptionEnum, checkCardModeObj, terminalTime, checkCardTimeout, setAmountTimeout, selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout, pinEntryTimeout, orderID, randomNumber, enableDisplayText, data, terminalTimeBytes, setAmountTimeoutInt, checkCardTimeoutInt, selectApplicationTimeoutInt, finalConfirmTimeoutInt, onlineProcessTimeoutInt)).start();
		}
	}
	
	// app select backed operations

	protected final void selectApplication(final int index) {
		// Picks the application at index from the list the reader last offered.
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			// Valid indexes are 0 to appListSize - 1; before any list has arrived appListSize is
			// -1, so every index fails.
			if (index < 0 || index >= appListSize) {
				onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
				// After the range error the selection is also cancelled, and that call runs the
				// same mode and device checks again.
				cancelSelectApplication();
				return;
			}

			new Thread(new SelectApplicationTask(this, index)).start();
		}
	}

	protected final void cancelSelectApplication() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new CancelSelectApplicationTask(this)).start();
		}
	}
	
	// pin entry backed operations

	protected final void startPinEntry(String pin) {
		// Sends the PIN to the reader on a worker thread once it passes the format check.
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			// A PIN must be 4 to 12 digits.
			if (!Pattern.matches("\\d{4,12}", pin)) {
				onError(ErrorCode.INPUT_INVALID_FORMAT, "");
				// startGetLog starts CancelPinEntryTask, so a malformed PIN also ends the PIN
				// entry on the reader.
				startGetLog();
				return;
			}
			new Thread(new PinEntryTask(this, pin)).start();
		}
	}
	
	
	
	protected final void startBypassPinEntry() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			new Thread(new BypassPinEntryTask(this)).start();
		}
	}

	/**
	 * Despite its name, the task it starts is CancelPinEntryTask.
	 */
	protected final void startGetLog() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new CancelPinEntryTask(this)).start();
		}
	}
	
	protected final void startFinalConfirmResult(final boolean isConfirmed) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new FinalConfirmResultTask(this, isConfirmed)).start();
		}
	}

	protected final void startServerConnectivity(final boolean isConnected) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new ServerConnectivityTask(this, isConnected)).start();
		}
	}

	protected final void startFindCapkLocation(final String tlv) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new FindCapkLocationTask(this, tlv)).start();
		}
	}
	
	@Deprecated
	protected final void startLegacyInjection(final LegacyInjectType keyType) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new LegacyInjectionTask(this, keyType)).start();
		}
	}
	
	/**
	 * Checks and converts the KSN here; the work itself runs in TerminalTimeTask.
	 */
	protected final void startSetKsn(String ksn) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			
			// Exactly 12 characters are needed, giving 6 bytes below.
			if (ksn.length() != 12) {
				onError(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			byte[] ksnBytes;
			try {
				// Pairs are parsed in base 10 as with terminal time, so a non-digit pair fails
				// with INPUT_INVALID_FORMAT.
				ksnBytes = new byte[ksn.length() / 2];
				for (int i = 0; i < ksn.length() - 1; i += 2) {
					ksnBytes[i / 2] = (byte) Integer.parseInt(ksn.substring(i, i + 2));
				}
			} catch (Exception exception) {
				onError(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			new Thread(new TerminalTimeTask(this, ksn, ksnBytes)).start();
		}
	}
	
	protected final void startVerifyIdResult(final boolean isSuccess) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new VerifyIdResultTask(this, isSuccess)).start();
		}
	}
	
	protected final void startCancelCheckCard() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();
				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			new Thread(new CancelCheckCardTask(this)).start();
		}
	}
	
	protected final void startGetEmvReportList() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new GetEmvReportListTask(this)).start();
		}
	}
	
	protected final void startSendApdu(final String apdu, final int maxResponseLength) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}
			// The response length must be 1 to 65535.
			if (maxResponseLength <= 0 || maxResponseLength >= 65536) {
				onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
				return;
			}
			new Thread(new SendApduTask(this, apdu, maxResponseLength)).start();
		}
	}

	protected final void startGetEmvReport(final String data) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new GetEmvReportTask(this, data)).start();
		}
	}

	/**
	 * Unlike most requests, this starts the first chunk right away rather than a single task
	 * thread.
	 */
	protected final void startEncryptData(final String data) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			// Length must be a multiple of 16 hex characters, that is 8 bytes, e.g. 32 characters
			// pass and 30 fail.
			if (data.length() % 16 != 0) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			// Replaces any earlier plaintext and starts over at chunk 0.
			pendingData = ByteUtils.hexToBytes(data);
			chunkIndex = 0;
			sendNextChunk(null);
		}
	}
	
	/**
	 * The Hashtable argument is not read.
	 */
	protected final void sendNextChunk(final Hashtable unused) {
		int chunkSize = 240;
		// The last chunk is shortened to what is left, e.g. 500 bytes give chunks of 240, 240 and
		// 20.
		if (chunkIndex * 240 + chunkSize > pendingData.length) {
			chunkSize = pendingData.length - chunkIndex * 240;
		}
		
		// Once chunkIndex is past the end, the size is zero or negative and nothing is sent; with
		// 500 bytes, index 3 gives -220.
		if (chunkSize <= 0) {
			return;
		}
		
		final byte[] chunk = new byte[chunkSize];
		// Copies only this chunk, so the task gets its own array and not the whole buffer.
		System.arraycopy(pendingData, chunkIndex * 240, chunk, 0, chunk.length);
		new Thread(new EncryptDataChunkTask(this, null, chunk, chunk.length)).start();
	}
	
	/**
	 * Same slicing as sendNextChunk over secondaryData; handleStatusFrame calls it for command
	 * 104.
	 */
	protected final void sendNextChunkAlt() {
		int chunkSize = 240;
		if (chunkIndex * 240 + chunkSize > secondaryData.length) {
			chunkSize = secondaryData.length - chunkIndex * 240;
		}
		
		if (chunkSize <= 0) {
			return;
		}
		
		final byte[] chunk = new byte[chunkSize];
		System.arraycopy(secondaryData, chunkIndex * 240, chunk, 0, chunk.length);
		
		new Thread(new CapkChunkTask(this, chunk, chunk.length)).start();
	}
	
	/**
	 * Checks a batch of APDU entries, builds the ordered command list and starts the first
	 * command.
	 */
	protected final void startBatchApdu(Hashtable data) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			// keyTable is replaced before checking, so even a batch that fails the checks replaces
			// the earlier one.
			keyTable = data;
			// The extra tags of an earlier batch do not carry over to this one.
			extraTags = null;

			// Null or empty batches report INPUT_INVALID.
			if (data == null || data.size() == 0) {
				onError(ErrorCode.INPUT_INVALID, "");
				return;
			}

			ArrayList nonExtraKeys = new ArrayList();
			Object[] objArray = data.keySet().toArray();
			// Keys are sorted, so commands run in key order; the keys must be mutually comparable
			// and are later cast to Integer.
			Arrays.sort(objArray);

			for (int i = 0; i < objArray.length; i++) {
				String[] tlvList = (String[])data.get(objArray[i]);
				
				// Each value is a String[] of at least three non-empty strings; only an entry
				// whose first string is "15" may have more.
				if (tlvList == null || tlvList.length < 3) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				
				if (!tlvList[0].equalsIgnoreCase("15") && tlvList.length != 3) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				
				// verify
				for (int j = 0; j < tlvList.length; j++) {
					String tlv = tlvList[j];
					if (tlv == null || tlv.length() == 0) {
						onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				
				// The first string must be 2 characters, the second 14, and the third an even
				// length, e.g. "AB" + 14 characters + "CDEF".
				if (tlvList[0].length() != 2) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				if (tlvList[1].length() != 14) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				if (tlvList[2].length() % 2 != 0) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				// The extra strings of a "15" entry become extraTags, each of even length; if
				// several entries start with "15", the last in sorted order wins.
				if (tlvList[0].equalsIgnoreCase("15")) {
					extraTags = new String[tlvList.length - 3];
					for (int j = 0; j < extraTags.length; j++) {
						if (tlvList[j + 3].length() % 2 != 0) {
							onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						extraTags[j] = tlvList[j + 3];
					}
				}
				
				// The main command is the first three strings joined; extra strings are kept apart
				// in extraTags.
				nonExtraKeys.add(tlvList[0] + tlvList[1] + tlvList[2]);
				
			}
			
			keyIndex = 0;
			extraIndex = 0;
			// Each entry adds exactly one command, so this array has one slot per key.
			keyIndexes = new int[nonExtraKeys.size()];
			for (int i = 0; i < objArray.length; i++) {
				keyIndexes[i] = (Integer)objArray[i];
			}
			keyValues = new String[nonExtraKeys.size()];
			for (int i = 0; i < nonExtraKeys.size(); i++) {
				keyValues[i] = (String)nonExtraKeys.get(i);
			}
			// A fresh result table is made for each batch.
			resultTable = new Hashtable();
			
			startNextCommand();
		}
	}
	
	/**
	 * Starts one main batch command on its own thread, after the usual device check.
	 */
	private void startNextCommand() {
		if (emvMode == false) {
			ensureReceiverRegistered();

			if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new BatchApduTask(this)).start();
	}
	
	/**
	 * Either finishes the batch by reporting resultTable or runs the next extra tag.
	 */
	private void continueApdu() {
		// The batch ends when there are no extra tags or all have been used; this method does not
		// advance extraIndex.
		if (keyTable == null || extraTags == null || extraIndex >= extraTags.length) {
			onReturnViposBatchExchangeApduResult(resultTable);
			return;
		}
		if (emvMode == false) {
			ensureReceiverRegistered();

			if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new ExtraApduTask(this)).start();
	}

	/**
	 * Takes one response to a main batch command, stores it and moves on to the next command or
	 * the extra tag stage.
	 */
	protected final void onApduResponse(final String responseApdu) {
		// The response is stored under the sorted key of the command it answers.
		resultTable.put(keyIndexes[keyIndex], responseApdu);
		keyIndex++;
		// Intermediate responses are not checked for "9000"; the next command starts whatever the
		// reply was.
		if (keyIndex < keyValues.length) {
			startNextCommand();
		}
		// After the last main command, only its response decides whether the extra tags run.
		if (keyIndex >= keyValues.length) {
			// keyIndex has already moved past the end, so keyIndex - 1 is the same key written
			// above and the value is unchanged.
			resultTable.put(keyIndexes[keyIndex - 1], responseApdu);
			// A last response that does not end in "9000" reports what has been gathered so far
			// and skips the extra tags.
			if (!responseApdu.endsWith("9000")) {
				onReturnViposBatchExchangeApduResult(resultTable);
				return;
			}
			continueApdu();
		}
	}

	/**
	 * Handles a response that comes through the single APDU path.
	 */
	protected final void onApduResponseLegacy(final String responseApdu) {
		// Non-null extraTags means a batch is in its extra tag stage, so the response is stored
		// under the last main key, overwriting the earlier value there.
		if (extraTags != null) {
			resultTable.put(keyIndexes[keyIndex - 1], responseApdu);
			if (!responseApdu.endsWith("9000")) {
				onReturnViposBatchExchangeApduResult(resultTable);
				return;
			}
			continueApdu();
			return;
		}
		// With no batch extras, this is a single APDU exchange and is reported straight to the
		// app.
		onReturnViposExchangeApduResult(responseApdu);
	}
	
	/**
	 * Blocks the caller until the reader's setting data arrives. It returns false if sending fails
	 * or the wait ends on a communication error without data. It must run on a worker thread,
	 * because the wake-up comes through the frame handlers.
	 * A setting request left unanswered ends the wait too, once the command link reports it.
	 */
	protected final boolean ensureInitialized() {
		// Once initData is set, later calls return right away without asking the reader again.
		if (initData == null) {
			// Builds a 3-byte request: commandPrefix first, a zero middle byte and 0xfa last.
			byte[] baseSettingById = new byte[3];
			baseSettingById[0] = ProtocolConstants.commandPrefix;
			baseSettingById[2] = (byte) 0xfa;
			boolean result = sendCommand(new CommandFrame((byte)0x50, baseSettingById));
			if (!result) {
				onError(ErrorCode.DEVICE_BUSY, "");
				return false;
			}
			synchronized (lock) {
				try {
					// The reply may have come (and notified) before this thread got here.
					if (initData == null) {
						lock.wait();
					}
				} catch (InterruptedException ex) {
				}
			}
		}
		// True also when the -15 status path stored its zero placeholder, so true does not prove
		// real settings arrived.
		return initData != null;
	}

	/**
	 * Stores the setting reply and reloads ProtocolConstants before notify, so the woken waiter
	 * already sees the new settings. notify wakes only one waiting thread.
	 */
	protected final void setInitData(byte[] data) {
		initData = data;
		syncState(false);
		synchronized(lock) {
			lock.notify();
		}
	}

	protected final void startGetEmvCardData() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new GetEmvCardDataTask(this)).start();
		}
	}

	protected final void startGetEmvCardNumber() {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (emvMode == false) {
				ensureReceiverRegistered();

				if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
					onNoDeviceDetected();
					return;
				}
			}

			new Thread(new GetEmvCardNumberTask(this)).start();
		}
	}

	/**
	 * Checks one TLV against the tags it may set before starting the write task.
	 */
	protected final void updateTerminalSetting(final String tlv) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (emvMode == false) {
			ensureReceiverRegistered();

			if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
				onNoDeviceDetected();
				return;
			}
		}
		// At most 480 hex characters, that is 240 bytes, of even length and valid hex.
		if (tlv.length() > 480) {
			onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
			return;
		}
		if (tlv.length() % 2 != 0) {
			onError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		if (!EventConverter.isHexString(tlv)) {
			onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		Hashtable tags = TlvParser.parse(tlv);
		// Only one TLV per call, so the loop below runs at most once.
		if (tags.size() > 1) {
			onError(ErrorCode.INPUT_INVALID, "Multiple TLV");
			return;
		}
		Object[] tagKeys = tags.keySet().toArray();
		Arrays.sort(tagKeys);
		for (int i = 0; i < tagKeys.length; i++) {
			String tag = (String) tagKeys[i];
			int tagValue = Integer.parseInt(tag, 16);
			// Listed tags may be written, some with a fixed length; any other tag must fall in the
			// numeric range given below.
			if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A")
					&& !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16")
					&& !tag.equalsIgnoreCase("9F1C") && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272")
					&& !tag.equalsIgnoreCase("DF8273") && !tag.equalsIgnoreCase("DF8274")
					&& !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276")
					&& !tag.equalsIgnoreCase("DF8277")) {
				// other tags must lie in the DF82xx range
				if (tagValue < 14648320 || tagValue > 14648575) {
					// An out-of-range tag is reported through the terminal setting result
					// callback, not onError.
					onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY);
					return;
				}
			} else {
				// Value lengths are in hex characters, twice the byte count, e.g. 9F01 needs 12
				// characters for 6 bytes.
				String value = (String) tags.get(tag);
				if (tag.equalsIgnoreCase("9F01")) {
					if (value.length() != 12) {
						onError(ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				} else if (tag.equalsIgnoreCase("9F1A")) {
					if (value.length() != 4) {
						onError(ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				} else if (tag.equalsIgnoreCase("5F2A")) {
					if (value.length() != 4) {
						onError(ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				} else if (tag.equalsIgnoreCase("5F36")) {
					if (value.length() != 2) {
						onError(ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				} else if (!tag.equalsIgnoreCase("9F4E")) {
					if (tag.equalsIgnoreCase("9F16")) {
						if (value.length() != 30) {
							onError(ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
							return;
						}
					} else if (tag.equalsIgnoreCase("9F1C") && value.length() != 16) {
						onError(ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				}
			}
		}
		new Thread(new UpdateTerminalSettingTask(this, tlv)).start();
	}

	/**
	 * Checks one tag and reads its setting on a worker thread.
	 */
	protected final void readTerminalSetting(final String tag) {
		if (mode == AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (emvMode == false) {
			ensureReceiverRegistered();

			if (HeadsetPlugReceiver.isDeviceConnected(headsetReceiver) == false) {
				onNoDeviceDetected();
				return;
			}
		}
		// The tag must be a non-empty, even-length hex string; an empty or odd one reports
		// INPUT_INVALID_FORMAT at the end.
		if (tag.length() != 0 && tag.length() % 2 == 0) {
			if (!EventConverter.isHexString(tag)) {
				onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			// splitTags must find exactly one tag, so a string holding two tags is rejected.
			List tags = EventConverter.splitTags(tag);
			if (tags.size() > 1) {
				onError(ErrorCode.INPUT_INVALID, "Multiple Tags");
				return;
			}
			int tagValue = Integer.parseInt(tag, 16);
			// Same allowed set as updateTerminalSetting: listed tags or the DF82xx range.
			if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A")
					&& !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16")
					&& !tag.equalsIgnoreCase("9F1C") && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272")
					&& !tag.equalsIgnoreCase("DF8273") && !tag.equalsIgnoreCase("DF8274")
					&& !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276")
					&& !tag.equalsIgnoreCase("DF8277") && (tagValue < 14648320 || tagValue > 14648575)) {
				// A tag that is not allowed is answered through the result callback with an empty
				// value, not through onError.
				onReturnReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE, "");
				return;
			}
			new Thread(new ReadTerminalSettingTask(this, tag)).start();
			return;
		}
		onError(ErrorCode.INPUT_INVALID_FORMAT, "");
	}
	
	/**
	 * There is no link mode check here. In emvMode, the device controller gets the TLV and the
	 * task thread is also started.
	 */
	protected final void startSendTlv(final String tlv) {
		if (emvMode) {
			emvController.setDeviceStatus(tlv);
		} else {
			ensureReceiverRegistered();
		}
		new Thread(new SendTlvTask(this, tlv)).start();
	}
	
	// state independent
	protected static Hashtable parseTags(final String data) {
		return TlvParser.parse(data);
	}
	
	/**
	 * In emvMode the device controller is initialised; in both paths configTag is cleared and
	 * settings are reloaded by force.
	 */
	protected final void endSession() {
		if(mode==AudioMode.NONE) {
			onError(ErrorCode.COMM_LINK_UNINITIALIZED,"");
			return;
		}
		if (emvMode) {
			emvController.initializeDevice();
		} else {
			ensureReceiverRegistered();
		}
		// configTag is cleared first so the forced reload starts from empty.
		ProtocolConstants.configTag = "";
		syncState(true);
	}
	
	protected final AudioMode getMode() {
		return mode;
	}
	
	protected final void resetMode() {
		mode = AudioMode.NONE;
	}
	
	/**
	 * Closes the audio link; from any other mode it reports INVALID_FUNCTION_IN_CURRENT_MODE.
	 */
	protected final void stopAudio() {
		if(mode==AudioMode.AUDIO) {
			// The OTA controller is told unless otaDisabled; anything it throws is ignored.
			if(!otaDisabled) {
				try {
					BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
				} catch(Throwable whatever) {
				}
			}
			// In emvMode the device controller stops audio and the local controllers are left as
			// they are.
			if(emvMode) {
				emvController.stopAudioMode();
				mode = AudioMode.NONE;
				return;
			}
			ensureReceiverRegistered();
			// Stops the command controller before the audio controller, then marks the headset
			// unplugged.
			commController.stop();
			audioController.stop();
			setHeadsetPlugged(false);
			// With otaDisabled the mode stays AUDIO after stopping, so a later startAudio reports
			// INVALID_FUNCTION_IN_CURRENT_MODE.
			if(otaDisabled) {
				return;
			}
			mode = AudioMode.NONE;
		} else {
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Opens the audio link; from any mode other than NONE it reports
	 * INVALID_FUNCTION_IN_CURRENT_MODE.
	 */
	protected final void startAudio() {
		if(mode == AudioMode.NONE) {
			// Mode becomes AUDIO before the link starts, and the catch below puts it back to NONE
			// if starting fails.
			mode = AudioMode.AUDIO;
			if(emvMode) {
				emvController.startAudioMode();
				return;
			}
			ensureReceiverRegistered();
			commController.start();
			// If the audio controller fails to start, the command controller started above is
			// stopped again, so neither is left half-running.
			try {
				audioController.start();
				setHeadsetPlugged(true);
			} catch(Exception e) {
				commController.stop();
				mode = AudioMode.NONE;
				onError(ErrorCode.FAIL_TO_START_AUDIO, "");
			}
		} else {
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Same start-up as startAudio without the emvMode branch, then the given bytes are stored as
	 * the setting reply.
	 */
	public final void startAudioWithData(byte[] bytes) {
		if(mode == AudioMode.NONE) {
			mode = AudioMode.AUDIO;
			ensureReceiverRegistered();
			commController.start();
			try {
				audioController.start();
				setHeadsetPlugged(true);
			} catch(Exception e) {
				commController.stop();
				mode = AudioMode.NONE;
				onError(ErrorCode.FAIL_TO_START_AUDIO, "");
			}
			// Runs whether or not audio started, so later ensureInitialized calls do not query the
			// reader.
			setInitData(bytes);
		} else {
			onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Winds down the device controller by its connection mode, then releases and clears it; with
	 * no controller it does nothing.
	 */
	protected final void releaseEmv() {
		if (emvController != null) {
			if (emvController.getConnectionMode() == ConnectionMode.AUDIO) {
				emvController.stopAudioMode();
			} else if (emvController.getConnectionMode() == ConnectionMode.USB) {
				emvController.startUsbConnection();
			}
			emvController.releaseConnection();
			emvController = null;
		}
	}

	/**
	 * Sets the abort flag, so handleStatusFrame and dispatchCommand drop frames until sendCommand
	 * clears it, and drops the pending command.
	 */
	protected final void abortCommand() {
		if(emvMode==false) ensureReceiverRegistered();
		cancelled = true;
		commController.clearPending();
	}

	/**
	 * On the audio path it records the plug state and may set the volume; in emvMode it only
	 * forwards the state.
	 */
	protected final void setHeadsetPlugged(boolean plugged) {
		if (!emvMode) {
			ensureReceiverRegistered();
			// Volume is set only on a change to plugged, and only when the receiver has seen a
			// plug event and reports a headset.
			if (headsetPlugged != plugged && plugged && headsetReceiver.plugEventSeen && headsetReceiver.headsetConnected) {
				applyVolume();
			}
			headsetPlugged = plugged;
			return;
		}
		emvController.setAudioActive(plugged);
	}
	
	/**
	 * Shuts the driver down: frees the device controller or checks the receiver, stops both
	 * controllers, unregisters the receiver and restores the volume.
	 */
	protected final void releaseDevice() {
		// In emvMode a failed release is reported as IllegalStateException and emvMode stays true.
		if (emvMode) {
			try {
				emvController.releaseConnection();
				emvController = null;
			} catch(Exception exception) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			emvMode = false;
		} else {
			// On the audio path a second release throws here, because the receiver was already
			// cleared.
			ensureReceiverRegistered();
		}
		commController.stop();
		audioController.stop();
		try {
			// Unregister failures are ignored so the volume is still restored.
			appContext.unregisterReceiver(headsetReceiver);
		} catch (Exception exception) {
		}
		AudioManager am = (AudioManager) appContext
			.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		// With no receiver, ensureReceiverRegistered throws on later calls.
		headsetReceiver = null;
	}

	/**
	 * The driver argument is not used; only force matters.
	 */
	static void resyncState(EmvSwipeDriver driver, boolean force) {
		syncState(force);
	}

	/**
	 * The argument is not read; the stored transaction type is always cleared.
	 */
	static void clearTransactionType(TransactionType type) {
		transactionType = null;
	}

	static void ignoreFlag(boolean flag) {
	}

	// Compares two byte arrays as unsigned values; a null first array counts as smaller
	// Only the length both have is compared: initData is the whole setting reply, version first.
	static int compareBytes(byte[] left, byte[] right) {
		// Example: {0x01, 0x80} against {0x01, 0x7F} gives 1, because the masking makes 0x80 128,
		// not -128; {1, 2} against {1, 2, 3} gives 0.
		if (left == null) {
			return -1;
		}
		for (int i = 0; i < left.length && i < right.length; i++) {
			if ((left[i] & 0xff) > (right[i] & 0xff)) {
				return 1;
			}
			if ((left[i] & 0xff) < (right[i] & 0xff)) {
				return -1;
			}
		}
		return 0;
	}

	static void ignoreBytes(byte[] data) {
	}
}
