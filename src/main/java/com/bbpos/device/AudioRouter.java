package com.bbpos.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;

/**
 * The command engine under BBDeviceController: it owns the link to the reader (commLink) and runs
 * each command on a thread of its own. The command state is static, so the command runnables
 * and the controller's event methods share it.
 *
 * The command rules: one command at a time. While a command waits for its answer (isBusy) or a
 * Bluetooth link is being opened (isConnecting), another is refused with DEVICE_BUSY. A command
 * not answered within ANSWER_TIMEOUT ms is sent again, up to MAX_REPEAT times
 * (deviceInfoRepeatCount), then reported as TIMEOUT. A command that waits for the user
 * (CommandCode.waitsForUser: card check, EMV transaction, PIN entry, phone number, printing) is
 * the transaction instead: it has USER_TIMEOUT ms and is not sent again, and while it waits the
 * commands that answer the reader's requests or cancel it go, one at a time as above; a second
 * command that waits for the user is DEVICE_BUSY. ResponseDispatcher hands the answers on.
 *
 * Each method has the name of the public call it serves (the javadoc gives it where it differs),
 * but six that BBDeviceController's public calls of older names serve: readGprsSettings
 * (startGprsMode), readWiFiSettings (startWifiMode), getEmvLoadLog (startDeviceCommandF),
 * getEmvTransactionLog (startDeviceCommandI), sendRawCommand (startDeviceCommandR) and
 * getOtaDeviceInfo (startDeviceCommandS).
 */
final class AudioRouter {

	/** How long the reader has to answer a command, in ms, and how often it is sent again. */
	static final int ANSWER_TIMEOUT = 1000;
	/**
	 * With 1, a command goes out at most twice. It is sent once, sent again after 1000 ms without
	 * an answer, and reported as TIMEOUT after another 1000 ms, about 2000 ms after the first
	 * send.
	 */
	static final int MAX_REPEAT = 1;
	/**
	 * How long a command that waits for the user (CommandCode.waitsForUser) has for its answer, in
	 * ms; it is not sent again.
	 */
	static final int USER_TIMEOUT = 180000;

	/** Set while a Bluetooth link is being opened; cleared when it is connected or cancelled. */
	static volatile boolean isConnecting = false;
	/** Set while a command waits for the reader's answer. */
	static volatile boolean isBusy = false;
	/** The link to the reader; null until a connection is started. */
	static volatile CommLink commLink;
	/** The controller as the command runnables see it. */
	static Callbacks callbacks;
	/**
	 * The command last sent. The command runnables build each command here; the router sets it
	 * again when it sends one (a runnable stopped meanwhile may have written over it) and keeps
	 * the one waiting for its answer.
	 */
	static volatile Command currentCommand;
	/**
	 * This is the command waiting for its answer. sending puts currentCommand back to it when it
	 * refuses a runnable that was stopped while building its own command.
	 */
	private static Command waiting;
	/**
	 * The command that waits for the user, until its answer. Meanwhile other commands go (those
	 * that answer the reader's requests or cancel it), each waiting for its own answer, but no
	 * second command that waits for the user: DEVICE_BUSY.
	 */
	static volatile Command transaction;
	/** Set while the device info asked for is the OTA controller's (getOtaDeviceInfo). */
	static volatile boolean otaDeviceInfo = false;
	/** How many applications the reader's last application list held. */
	static int applicationCount = 0;
	/** How often the current command has been sent again. */
	static int deviceInfoRepeatCount = 0;
	/**
	 * Counts the commands started, sent and ended, so a wait for an answer knows whether its
	 * command is still the one waiting.
	 */
	private static int sendNumber = 0;
	/**
	 * How often the command state was reset, and on a command's thread how often it had been when
	 * the command started: a command stopped before it went out is not sent.
	 */
	private static int resets = 0;
	/**
	 * start sets this on each command thread. It is null on every other thread, and there sending
	 * never refuses a command for a reset.
	 */
	private static final ThreadLocal<Integer> startedAfter = new ThreadLocal<Integer>();

	/** The extra values of the class "15" entry of the last tag table. */
	static String[] extraTagValues;
	/** Set while a tag table is being sent entry by entry. */
	static volatile boolean tagTablePending = false;
	/** The tag table entry being sent, and how often it has been sent again. */
	static int tagTableIndex = 0;
	static int tagTableRetryCount = 0;
	/** The tag table, one element per entry in ascending key order. */
	static int[] tagKeys;
	static String[] tagClasses;
	static String[] tagIds;
	static String[] tagValues;
	/** The answers to the tag table entries, by key. */
	static Hashtable tagResults;

	private final BBDeviceController controller;
	private ConnectionMode connectionMode = ConnectionMode.NONE;

	AudioRouter(BBDeviceController controller) {
		this.controller = controller;
		// The field is static, so the controller built last receives the error and link reports of
		// every command, whichever controller started it.
		callbacks = new Callbacks(controller);
	}

	/**
	 * Forgets the command in progress and any tag table being sent.
	 */
	static synchronized void reset() {
		// Moving sendNumber on makes every pending wait for an answer stale. It also stops every
		// command thread still running from clearing isBusy when it finishes.
		sendNumber++;
		// Command threads started before this reset now fail the check in sending, so they send
		// nothing.
		resets++;
		isBusy = false;
		isConnecting = false;
		currentCommand = null;
		waiting = null;
		transaction = null;
		deviceInfoRepeatCount = 0;
		extraTagValues = null;
		tagTablePending = false;
		tagTableIndex = 0;
		tagTableRetryCount = 0;
		tagKeys = null;
		tagClasses = null;
		tagIds = null;
		tagValues = null;
		tagResults = null;
	}

	/**
	 * Opens the link for the given mode over whichever of the given channels that mode uses:
	 * Bluetooth 2 the socket's streams, Bluetooth LE the GATT notification stream and the
	 * characteristic (writes are synchronised on lock), serial the given streams, USB the given
	 * pipes. The audio link has none: the first command connects it (CommLink.connect).
	 * The link is shared by all controllers: one an earlier controller left open is closed first.
	 */
	final void startConnection(ConnectionMode mode, BluetoothSocket socket, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, GattCallback gattCallback, boolean isBLE, Object lock, Hashtable params, InputStream in, OutputStream out, PipedInputStream pipedIn, PipedOutputStream pipedOut) {
		InputStream input = null;
		OutputStream output = null;
		if (mode == ConnectionMode.BLUETOOTH_2) {
			try {
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (IOException e) {
				// The method returns before reset, so the command state and any link already open
				// stay as they were.
				callbacks.onError(ErrorType.FAIL_TO_START_BTV2, "");
				return;
			}
		} else if (mode == ConnectionMode.BLUETOOTH_4) {
			input = gattCallback;
		} else if (mode == ConnectionMode.SERIAL) {
			input = in;
			output = out;
		} else if (mode == ConnectionMode.USB) {
			input = pipedIn;
			output = pipedOut;
		}
		// The state is reset before the old link is closed and replaced. Waits for answers on the
		// old link then find their number stale and send nothing on the new one.
		reset();
		if (commLink != null) {
			commLink.close();
		}
		// For the audio mode both streams are null, and for Bluetooth LE only the input is set,
		// since writes go through the characteristic.
		commLink = new CommLink(mode, input, output, gatt, characteristic, lock);
		connectionMode = mode;
		commLink.startReading();
	}

	/**
	 * Closes the link if it is in the given mode.
	 */
	final synchronized void stopConnection(ConnectionMode mode) {
		// A stop for another mode leaves the link and the command state alone. closeLink and the
		// stop calls rely on this when the mode does not match.
		if (connectionMode != mode) {
			return;
		}
		if (commLink != null) {
			commLink.close();
			commLink = null;
		}
		reset();
		connectionMode = ConnectionMode.NONE;
	}

	final ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	/**
	 * Puts the command state back to its start: nothing in progress, no tag table.
	 */
	final void initializeDevice() {
		reset();
	}

	/**
	 * Sends the current tag table entry (class, tag id and value joined) as one APDU, in the
	 * DF2B tag of a SET_SELECTION command, as viposExchangeApdu sends a single one.
	 */
	final void processTagTable() {
		// Nothing is sent when there is no link, no table, or every entry has already gone out.
		if (commLink == null || tagValues == null || tagTableIndex >= tagValues.length) {
			return;
		}
		String apdu = tagClasses[tagTableIndex] + tagIds[tagTableIndex] + tagValues[tagTableIndex];
		// The length counts bytes, not characters: an APDU of 10 hex characters gives a length of
		// 5.
		String tlv = "DF2B" + HexUtil.intToHex(apdu.length() / 2) + apdu;
		// The flag is set before sending, so answered keeps the router busy between this entry and
		// the next.
		tagTablePending = true;
		deviceInfoRepeatCount = 0;
		currentCommand = new Command(CommandCode.SET_SELECTION, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(tlv));
		commLink.sendCommand(currentCommand);
	}

	/**
	 * Sends WiFi settings given as TLVs: an UPDATE_CONFIG command in an E0 or E1 container, the
	 * same as updateTerminalSetting.
	 */
	final void updateWifiSettings(String tlv) {
		// run is called directly, on the caller's thread, so this bypasses start's busy check and
		// the reset check that depends on startedAfter.
		new SendHexCommand(this, tlv).run();
	}

	public final void getDeviceInfo() {
		queryDeviceInfo(false);
	}

	/**
	 * The OTA controller's device-info request (WisePadController.internalFunction4 hands it
	 * over): getDeviceInfo's command, whose answer goes to the OTA controller instead.
	 */
	public final void getOtaDeviceInfo() {
		queryDeviceInfo(true);
	}

	/**
	 * Sends the device-info command; otaDeviceInfo tells ResponseDispatcher (or
	 * EmvSwipeEventAdapter, for an older reader on the audio jack) whom its answer is for.
	 */
	private void queryDeviceInfo(final boolean ota) {
		final Runnable query = new QueryDeviceInfoCommand(this);
		start(new Runnable() {
			public void run() {
				// The flag is set on the command's thread just before the query. A start refused
				// as DEVICE_BUSY therefore leaves it as the running command needs it.
				otaDeviceInfo = ota;
				query.run();
			}
		});
	}

	public final void findCAPKLocation(Hashtable<String, Object> params) {
		start(new ReadCapkCommand(this, params));
	}

	public final void updateTerminalSetting(String tlvData) {
		start(new SendHexCommand(this, tlvData));
	}

	/** updateGprsSettings. */
	public final void startGprsConfig(Hashtable<String, Object> params) {
		start(new SetApnCommand(this, params));
	}

	/** updateWiFiSettings. */
	public final void startWifiConfig(Hashtable<String, Object> params) {
		start(new SetWifiConfigCommand(this, params));
	}

	public final void viposBatchExchangeApdu(Hashtable<String, Object> params) {
		start(new SetTagTableCommand(this, params));
	}

	public final void viposExchangeApdu(String message) {
		start(new SetSelectionCommand(this, message));
	}

	/**
	 * Sends a command given as a hex string to the reader as it is; its answer goes to the OTA
	 * controller.
	 */
	public final void sendRawCommand(final String message) {
		start(new Runnable() {
			public void run() {
				if (commLink == null) {
					callbacks.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!HexUtil.isValidHex(message)) {
					callbacks.onError(ErrorType.INPUT_INVALID, "");
					return;
				}
				deviceInfoRepeatCount = 0;
				currentCommand = new Command(CommandCode.RAW, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(message));
				commLink.sendCommand(currentCommand);
			}
		});
	}

	/**
	 * Runs a command on a thread of its own, unless another waits for its answer or a link is
	 * being opened: then DEVICE_BUSY, and the other keeps waiting. A command that ends without
	 * sending anything leaves the router free again. Whether it started.
	 */
	private boolean start(final Runnable command) {
		final int number;
		final int after;
		synchronized (AudioRouter.class) {
			if (isBusy || isConnecting) {
				// onError clears isBusy through the controller's onErrorEvent, so the flag is
				// saved and put back. The command already waiting keeps the router busy.
				boolean busy = isBusy;
				callbacks.onError(ErrorType.DEVICE_BUSY, "");
				isBusy = busy;
				return false;
			}
			isBusy = true;
			// This thread compares the number when the command ends. Any later wait, answer or
			// reset moves sendNumber on, and then the thread leaves isBusy alone.
			number = ++sendNumber;
			// This is the reset count at start. sending refuses the command if the count has
			// changed by the time it would go out.
			after = resets;
		}
		new Thread(new Runnable() {
			public void run() {
				startedAfter.set(after);
				command.run();
				synchronized (AudioRouter.class) {
					// If nothing moved sendNumber since start, no answer is being waited for, so
					// the router is free again.
					if (sendNumber == number) {
						isBusy = false;
					}
				}
			}
		}).start();
		return true;
	}

	/**
	 * Marks a command as waiting for its answer, unless the command state was reset since the
	 * command started (it was stopped): then it is not to be sent.
	 */
	static synchronized boolean sending(Command command) {
		// The value is null off the threads start makes, and then the reset check is skipped.
		Integer after = startedAfter.get();
		if (after != null && after.intValue() != resets) {
			// The command that is still waiting is put back, because the stopped runnable
			// overwrote currentCommand while building its own.
			currentCommand = waiting;
			return false;
		}
		currentCommand = command;
		if (CommandCode.waitsForUser(command.code)) {
			if (transaction != null) {
				// A second command that waits for the user is refused, and the first stays the
				// transaction.
				callbacks.onError(ErrorType.DEVICE_BUSY, "");
				return false;
			}
			transaction = command;
			// The transaction frees the router at once, so the commands that answer the reader's
			// requests or cancel it can go while the user acts.
			isBusy = false;
			return true;
		}
		isBusy = true;
		waiting = command;
		return true;
	}

	/**
	 * Waits ANSWER_TIMEOUT ms for the answer to the command just sent, on a thread of its own;
	 * without one it is sent again or, after MAX_REPEAT times, reported as TIMEOUT. A command that
	 * waits for the user has USER_TIMEOUT ms, then TIMEOUT.
	 */
	static void awaitAnswer(final Command command) {
		final boolean user = CommandCode.waitsForUser(command.code);
		final int number;
		synchronized (AudioRouter.class) {
			// Each wait takes a new number. A later wait, an answer or a reset makes this one
			// stale.
			number = ++sendNumber;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(user ? USER_TIMEOUT : ANSWER_TIMEOUT);
				} catch (InterruptedException e) {
					// An interrupt ends the wait quietly: nothing is resent and no TIMEOUT is
					// reported.
					return;
				}
				CommLink link;
				synchronized (AudioRouter.class) {
					link = commLink;
					// A user command's wait holds as long as that command is still the
					// transaction. Any other wait needs its own number, the router still busy, and
					// this command still the one waiting.
					if ((user ? transaction != command : number != sendNumber || !isBusy || waiting != command) || link == null) {
						return;
					}
					// When the repeats are used up, or the command waits for the user, the state
					// is reset under the lock. The TIMEOUT is then reported outside it.
					if (user || deviceInfoRepeatCount >= MAX_REPEAT) {
						reset();
						link = null;
					} else {
						deviceInfoRepeatCount++;
					}
				}
				if (link != null) {
					// The command is sent again outside the lock, and the new wait takes a fresh
					// number, so this wait ends here.
					link.sendBytes(command.toBytes());
					awaitAnswer(command);
				} else {
					callbacks.onError(ErrorType.TIMEOUT, "");
				}
			}
		}).start();
	}

	/**
	 * The command a frame with this code and result answers, if one waits for it; that command
	 * ends, except an entry of a tag table with entries still to send (unless the reader refused
	 * it). The command that waits for the user is answered by a frame with its code whatever else
	 * waits. Null for any other frame.
	 */
	static synchronized Command answered(byte code, byte result) {
		Command command = waiting;
		// The transaction is matched by code alone, before the isBusy check, because the router is
		// not busy while a transaction waits.
		if (transaction != null && transaction.code == code) {
			command = transaction;
			transaction = null;
			return command;
		}
		// A RAW command takes any frame as its answer, since its code is whatever the caller's
		// bytes hold.
		if (!isBusy || command == null || (command.code != code && command.code != CommandCode.RAW)) {
			return null;
		}
		// Moving the number on makes the wait for this answer stale, so it neither resends nor
		// reports TIMEOUT.
		sendNumber++;
		// The & 255 compares both bytes as unsigned values from 0 to 255. The router stays busy
		// only for an accepted entry of a table with more to come. With 3 entries, the answers to
		// entries 0 and 1 keep it busy, and the answer to entry 2 frees it.
		isBusy = tagTablePending && code == CommandCode.SET_SELECTION && (result & 255) < (CommandCode.STATUS_NOT_SUPPORTED & 255) && tagTableIndex + 1 < tagValues.length;
		return command;
	}

	/**
	 * The reader went away from under the link (its stream ended): if it is still the link in use,
	 * it is closed and reported down, as its stop call does. The check and the close hold the lock
	 * stopConnection takes, so a stop call under way finishes first and its link is then left alone.
	 */
	static void onLinkLost(CommLink link) {
		// This takes the instance lock of the current controller's router, the same lock
		// stopConnection holds.
		synchronized (callbacks.controller().commandRouter) {
			// A link that is no longer commLink, or is no longer connected, has already been
			// closed by someone else and is not reported again.
			if (link.connected && link == commLink) {
				callbacks.onLinkLost(link.getConnectionMode());
			}
		}
	}

	public final void bypassPinEntry() {
		start(new DataCommand(CommandCode.BYPASS_PIN_ENTRY));
	}

	public final void cancelCheckCard() {
		start(new DataCommand(CommandCode.CANCEL_CHECK_CARD));
	}

	public final void cancelGetPhoneNumber() {
		start(new DataCommand(CommandCode.CANCEL_PHONE_NUMBER));
	}

	public final void cancelPinEntry() {
		start(new DataCommand(CommandCode.CANCEL_PIN_ENTRY));
	}

	public final void cancelSelectApplication() {
		start(new DataCommand(CommandCode.CANCEL_SELECT_APPLICATION));
	}

	public final void cancelSetAmount() {
		start(new DataCommand(CommandCode.CANCEL_SET_AMOUNT));
	}

	public final void checkCard(Hashtable<String, Object> params) {
		start(new CheckCardCommand(params));
	}

	public final void disableInputAmount() {
		start(new DataCommand(CommandCode.DISABLE_INPUT_AMOUNT));
	}

	public final void enableInputAmount(Hashtable<String, Object> params) {
		start(new EnableInputAmountCommand(params));
	}

	public final void encryptData(Hashtable<String, Object> params) {
		start(new EncryptDataCommand(params));
	}

	public final void encryptPin(Hashtable<String, Object> params) {
		start(new EncryptPinCommand(params));
	}

	public final void getCAPKDetail(String message) {
		start(new HexTagCommand(CommandCode.CAPK_DETAIL, "DF824A", message));
	}

	public final void getCAPKList() {
		start(new DataCommand(CommandCode.CAPK_LIST));
	}

	public final void getEmvCardBalance(Hashtable<String, Object> params) {
		start(new TagValuesCommand(CommandCode.EMV_CARD_BALANCE, params));
	}

	public final void getEmvCardData() {
		start(new DataCommand(CommandCode.EMV_CARD_DATA));
	}

	public final void getEmvCardNumber() {
		start(new DataCommand(CommandCode.EMV_CARD_NUMBER));
	}

	public final void getEmvLoadLog(Hashtable<String, Object> params) {
		start(new TagValuesCommand(CommandCode.EMV_LOAD_LOG, params));
	}

	public final void getEmvReport(String message) {
		start(new HexTagCommand(CommandCode.EMV_REPORT, "DF24", message));
	}

	public final void getEmvReportList() {
		start(new DataCommand(CommandCode.EMV_REPORT_LIST));
	}

	public final void getEmvTransactionLog(Hashtable<String, Object> params) {
		start(new TagValuesCommand(CommandCode.EMV_TRANSACTION_LOG, params));
	}

	public final void getMagStripeCardNumber() {
		start(new DataCommand(CommandCode.MAG_STRIPE_CARD_NUMBER));
	}

	public final void injectSessionKey(Hashtable<String, Object> params) {
		start(new InjectSessionKeyCommand(params));
	}

	public final void powerOffIcc() {
		start(new DataCommand(CommandCode.POWER_OFF_ICC));
	}

	public final void powerOnIcc() {
		start(new DataCommand(CommandCode.POWER_ON_ICC));
	}

	public final void readGprsSettings() {
		start(new HexTagCommand(CommandCode.READ_CONFIG, "5C", "DF8238"));
	}

	public final void readTerminalSetting(String tags) {
		start(new HexTagCommand(CommandCode.READ_CONFIG, "5C", tags));
	}

	public final void readWiFiSettings() {
		start(new HexTagCommand(CommandCode.READ_CONFIG, "5C", "DF8209DF820ADF8214DF8212"));
	}

	public final void selectApplication(int index) {
		start(new SelectApplicationCommand(index));
	}

	public final void sendApdu(Hashtable<String, Object> params) {
		start(new SendApduCommand(params));
	}

	public final void sendFinalConfirmResult(boolean isOnline) {
		start(new ConfirmCommand(CommandCode.FINAL_CONFIRM, isOnline));
	}

	public final void sendOnlineProcessResult(String onlineResult) {
		start(new HexDataCommand(CommandCode.ONLINE_RESULT, null, onlineResult));
	}

	public final void sendPinEntryResult(String dataBlockString) {
		start(new HexDataCommand(CommandCode.PIN_ENTRY_RESULT, "99", dataBlockString));
	}

	public final void sendPrintData(byte[] data) {
		start(new PrintDataCommand(data));
	}

	public final void sendTerminalTime(String terminalTime) {
		start(new TerminalTimeCommand(terminalTime));
	}

	/** sendVerifyIdResult. */
	public final void sendVerifyIDResult(boolean success) {
		start(new ConfirmCommand(CommandCode.VERIFY_ID, success));
	}

	/**
	 * Returns whether the amount went out.
	 */
	public final boolean setAmount(Hashtable<String, Object> params) {
		SetAmountCommand command = new SetAmountCommand(params);
		return start(command) && command.sent();
	}

	public final void setDeviceStatus(String deviceStatus) {
		start(new HexDataCommand(CommandCode.DEVICE_STATUS, null, deviceStatus));
	}

	public final void startEmv(Hashtable<String, Object> params) {
		start(new StartEmvCommand(params));
	}

	public final void startGetPhoneNumber() {
		start(new DataCommand(CommandCode.GET_PHONE_NUMBER));
	}

	public final void startPinEntry(Hashtable<String, Object> params) {
		start(new StartPinEntryCommand(params));
	}

	public final void startPrinting(Hashtable<String, Object> params) {
		start(new StartPrintingCommand(params));
	}

	public final void updateCAPK(DeviceEvent deviceEvent) {
		start(new UpdateCapkCommand(deviceEvent));
	}

	/**
	 * The controller as the command runnables and the link report to it: errors, whether the
	 * reader is ready, that it is not, and a link lost.
	 */
	static final class Callbacks {
		private final BBDeviceController controller;

		Callbacks(BBDeviceController controller) {
			this.controller = controller;
		}

		void onError(ErrorType errorType, String message) {
			controller.onErrorEvent(errorType, message);
		}

		boolean isReady() {
			return controller.isAudioReady();
		}

		void onNotReady() {
			controller.onWaitingForDevice();
		}

		void onLinkLost(ConnectionMode mode) {
			controller.closeLink(mode);
		}

		BBDeviceController controller() {
			return controller;
		}
	}
}
