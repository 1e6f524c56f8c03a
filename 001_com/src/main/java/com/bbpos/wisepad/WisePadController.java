package com.bbpos.wisepad;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.comm.Communicator;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The class responsible for connecting to a certain audio device (including headphone jack) or
 * bluetooth device, and also for sending commands to the device.
 */
public class WisePadController {
	/**
	 * Static bytes kept as-is. Changing them changes what every instance uses.
	 */
	protected static final byte[] MAGIC = {-52, 109, 97, 29};
	protected static byte[] tagBytes = {67, 66, 47, 78, 111, 80, 97};
	// ISO 4217 numeric currency code -> number of minor-unit digits
	protected static final Hashtable CURRENCY_EXPONENTS = new Hashtable<>();
	protected static byte audioConfig;
	protected static int audioSpeed;
	protected static boolean commandFlag = false;
	static Context context;
	/**
	 * Bound to the main looper, so posted tasks such as ReleaseTask run on the UI thread.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	protected static WisePadController instance;
	private static AudioChannel audioChannel;
	private static AuxiliaryLink auxiliaryLink;
	static ControllerHelper controllerHelper;
	private static DeviceState deviceState;
	protected static WisePadControllerListener listener;
	static BluetoothManager bluetoothManager;
	protected static Communicator communicator;
	protected static byte[] buffer = null;
	protected static boolean initialized = false;
	private static ConnectionMode connectionMode;
	private static int counter = 0;
	private static boolean sessionFlag = false;
	/**
	 * -1 means no selection.
	 */
	private static int selectedIndex = -1;
	private static boolean processing = false;
	/**
	 * Amounts are held as strings and start at "0". currencyCode starts empty, and
	 * CURRENCY_EXPONENTS has no "" key.
	 */
	private static String amount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;
	protected static boolean pendingCancel = false;
	protected static boolean pinEntryActive;
	static byte[] receivedData;
	static int receivedLength = 0;
	protected static boolean selectingApplication = false;
	private static boolean waitingForInput;
	private static boolean timedOut = false;
	protected static boolean displaying = false;
	private String cachedString = "";
	private String sessionString = "";
	static byte[] lastCommand;
	private static int[] sendTimings;
	private static int[] receiveTimings;

	// Picks the audio settings for device models with known quirks
	static {
		// Set when Build.MODEL is in the list below. It only decides which of the two audioConfig
		// families is used, not the speed, so a model can be in both this list and a speed list
		// (MT620, XT800, ST25i are).
		int isLegacyModel = 0;
		if (Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("droid2")
				|| Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("DROIDX")
				|| Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("ME722")
				|| Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("ME600")
				|| Build.MODEL.equalsIgnoreCase("HTC T528w") || Build.MODEL.equalsIgnoreCase("milestone")
				|| Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
				|| Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("GT-P3110")
				|| Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ME525+")
				|| Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("XT1058")
				|| Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID X2")
				|| Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT620")) {
			isLegacyModel = 1;
		}
		// Chooses audioSpeed from the model. Models in this first list get 2000, models in the
		// nested list get 4000, and every other model gets 7350. Exact names compare
		// case-insensitively. The later GT-I9300-style entries match any model whose upper-cased
		// name contains the text, so suffixed variants count too.
		if (!Build.MODEL.equalsIgnoreCase("L39H") && !Build.MODEL.equalsIgnoreCase("C6902")
				&& !Build.MODEL.equalsIgnoreCase("C6903") && !Build.MODEL.equalsIgnoreCase("C6906")
				&& !Build.MODEL.equalsIgnoreCase("GT-I8268") && !Build.MODEL.equalsIgnoreCase("vivo S3")
				&& !Build.MODEL.equalsIgnoreCase("G17") && !Build.MODEL.equalsIgnoreCase("GHONG W100")
				&& !Build.MODEL.equalsIgnoreCase("Lenovo A65") && !Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				&& !Build.MODEL.equalsIgnoreCase("Lenovo A520") && !Build.MODEL.equalsIgnoreCase("Lenovo A500")
				&& !Build.MODEL.equalsIgnoreCase("XT390") && !Build.MODEL.equalsIgnoreCase("VS930 4G")
				&& !Build.MODEL.equalsIgnoreCase("GT-S6102") && !Build.MODEL.equalsIgnoreCase("SCH-R680")
				&& !Build.MODEL.equalsIgnoreCase("MT620") && !Build.MODEL.equalsIgnoreCase("Huawei-M835")
				&& !Build.MODEL.equalsIgnoreCase("VS840 4G") && !Build.MODEL.equalsIgnoreCase("LG-LS840")
				&& !Build.MODEL.equalsIgnoreCase("LG-P999") && !Build.MODEL.equalsIgnoreCase("SCH-I200")
				&& !Build.MODEL.equalsIgnoreCase("SGH-T769") && !Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				&& !Build.MODEL.equalsIgnoreCase("YUSUN--W 800") && !Build.MODEL.equalsIgnoreCase("ZTE-T U830")
				&& !Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			if (!Build.MODEL.equalsIgnoreCase("Lenovo A360") && !Build.MODEL.equalsIgnoreCase("Lenovo A690")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo A789") && !Build.MODEL.equalsIgnoreCase("Lenovo A798T")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo S720") && !Build.MODEL.equalsIgnoreCase("Lenovo S880")
					&& !Build.MODEL.equalsIgnoreCase("Nexus One") && !Build.MODEL.equalsIgnoreCase("HTC One X")
					&& !Build.MODEL.equalsIgnoreCase("HTC X920e") && !Build.MODEL.equalsIgnoreCase("TOOKY T1982")
					&& !Build.MODEL.equalsIgnoreCase("TOOKY T85") && !Build.MODEL.equalsIgnoreCase("Hyundai H6")
					&& !Build.MODEL.equalsIgnoreCase("HUAWEI T8951") && !Build.MODEL.equalsIgnoreCase("R801")
					&& !Build.MODEL.equalsIgnoreCase("XT800") && !Build.MODEL.equalsIgnoreCase("MI 1SC")
					&& !Build.MODEL.equalsIgnoreCase("MI-One Plus") && !Build.MODEL.equalsIgnoreCase("MI 2")
					&& !Build.MODEL.equalsIgnoreCase("MI 2S") && !Build.MODEL.equalsIgnoreCase("LG-LS970")
					&& !Build.MODEL.equalsIgnoreCase("LG-E975") && !Build.MODEL.equalsIgnoreCase("ST25i")
					&& !Build.MODEL.equalsIgnoreCase("LT22i") && !Build.MODEL.equalsIgnoreCase("K-Touch W619")
					&& !Build.MODEL.equalsIgnoreCase("U705T") && !Build.MODEL.equalsIgnoreCase("HTC One X+")
					&& !Build.MODEL.equalsIgnoreCase("C771") && !Build.MODEL.equalsIgnoreCase("ADR6400L")
					&& !Build.MODEL.equalsIgnoreCase("VS920 4G") && !Build.MODEL.equalsIgnoreCase("LG-E739")
					&& !Build.MODEL.equalsIgnoreCase("LG-MS840") && !Build.MODEL.equalsIgnoreCase("7260A")
					&& !Build.MODEL.equalsIgnoreCase("Lenovo P700i") && !Build.MODEL.equalsIgnoreCase("R811")
					&& !Build.MODEL.equalsIgnoreCase("GT-I9082i") && !Build.MODEL.equalsIgnoreCase("R821T")
					&& !Build.MODEL.equalsIgnoreCase("2013022") && !Build.MODEL.equalsIgnoreCase("Lenovo A750")
					&& !Build.MODEL.equalsIgnoreCase("H30-T00") && !Build.MODEL.equalsIgnoreCase("HTC S720t")
					&& !Build.MODEL.equalsIgnoreCase("GT-I9082") && !Build.MODEL.equalsIgnoreCase("S36h")
					&& !Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") && !Build.MODEL.equalsIgnoreCase("SM-N9009")
					&& !Build.MODEL.equalsIgnoreCase("SM-N9005")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")
					&& !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
				audioSpeed = 7350;
			} else {
				audioSpeed = 4000;
			}
		} else {
			audioSpeed = 2000;
		}
		// audioConfig pairs the speed with the legacy flag. The legacy model values are the plain
		// values plus one: 2000 gives 2 or 3, 4000 gives 0 or 1, and 7350 gives 16 or 17. The
		// final else also covers any speed other than 2000 or 4000, so a new speed added above
		// falls into the 16/17 pair unless a branch is added here.
		if (isLegacyModel != 0) {
			if (audioSpeed == 2000) {
				audioConfig = 3;
			} else if (audioSpeed == 4000) {
				audioConfig = 1;
			} else {
				audioConfig = 17;
			}
		} else if (audioSpeed == 2000) {
			audioConfig = 2;
		} else if (audioSpeed == 4000) {
			audioConfig = 0;
		} else {
			audioConfig = 16;
		}
		// Keys are four-digit, zero-padded numeric codes such as "0840". A lookup with a
		// three-digit code like "840" finds nothing. Codes not in the table have no entry at all,
		// so callers see null rather than a default exponent.
		CURRENCY_EXPONENTS.put("0108", 0);
		CURRENCY_EXPONENTS.put("0152", 0);
		CURRENCY_EXPONENTS.put("0174", 0);
		CURRENCY_EXPONENTS.put("0218", 0);
		CURRENCY_EXPONENTS.put("0262", 0);
		CURRENCY_EXPONENTS.put("0324", 0);
		CURRENCY_EXPONENTS.put("0352", 0);
		CURRENCY_EXPONENTS.put("0392", 0);
		CURRENCY_EXPONENTS.put("0410", 0);
		CURRENCY_EXPONENTS.put("0548", 0);
		CURRENCY_EXPONENTS.put("0600", 0);
		CURRENCY_EXPONENTS.put("0646", 0);
		CURRENCY_EXPONENTS.put("0704", 0);
		CURRENCY_EXPONENTS.put("0800", 0);
		CURRENCY_EXPONENTS.put("0940", 0);
		CURRENCY_EXPONENTS.put("0950", 0);
		CURRENCY_EXPONENTS.put("0952", 0);
		CURRENCY_EXPONENTS.put("0953", 0);
		CURRENCY_EXPONENTS.put("0974", 0);
		CURRENCY_EXPONENTS.put("0990", 0);
		CURRENCY_EXPONENTS.put("0008", 2);
		CURRENCY_EXPONENTS.put("0012", 2);
		CURRENCY_EXPONENTS.put("0032", 2);
		CURRENCY_EXPONENTS.put("0036", 2);
		CURRENCY_EXPONENTS.put("0044", 2);
		CURRENCY_EXPONENTS.put("0050", 2);
		CURRENCY_EXPONENTS.put("0051", 2);
		CURRENCY_EXPONENTS.put("0052", 2);
		CURRENCY_EXPONENTS.put("0060", 2);
		CURRENCY_EXPONENTS.put("0064", 2);
		CURRENCY_EXPONENTS.put("0068", 2);
		CURRENCY_EXPONENTS.put("0072", 2);
		CURRENCY_EXPONENTS.put("0084", 2);
		CURRENCY_EXPONENTS.put("0090", 2);
		CURRENCY_EXPONENTS.put("0096", 2);
		CURRENCY_EXPONENTS.put("0104", 2);
		CURRENCY_EXPONENTS.put("0116", 2);
		CURRENCY_EXPONENTS.put("0124", 2);
		CURRENCY_EXPONENTS.put("0132", 2);
		CURRENCY_EXPONENTS.put("0136", 2);
		CURRENCY_EXPONENTS.put("0144", 2);
		CURRENCY_EXPONENTS.put("0156", 2);
		CURRENCY_EXPONENTS.put("0170", 2);
		CURRENCY_EXPONENTS.put("0188", 2);
		CURRENCY_EXPONENTS.put("0191", 2);
		CURRENCY_EXPONENTS.put("0192", 2);
		CURRENCY_EXPONENTS.put("0203", 2);
		CURRENCY_EXPONENTS.put("0208", 2);
		CURRENCY_EXPONENTS.put("0214", 2);
		CURRENCY_EXPONENTS.put("0222", 2);
		CURRENCY_EXPONENTS.put("0230", 2);
		CURRENCY_EXPONENTS.put("0232", 2);
		CURRENCY_EXPONENTS.put("0238", 2);
		CURRENCY_EXPONENTS.put("0242", 2);
		CURRENCY_EXPONENTS.put("0270", 2);
		CURRENCY_EXPONENTS.put("0292", 2);
		CURRENCY_EXPONENTS.put("0320", 2);
		CURRENCY_EXPONENTS.put("0328", 2);
		CURRENCY_EXPONENTS.put("0332", 2);
		CURRENCY_EXPONENTS.put("0340", 2);
		CURRENCY_EXPONENTS.put("0344", 2);
		CURRENCY_EXPONENTS.put("0348", 2);
		CURRENCY_EXPONENTS.put("0356", 2);
		CURRENCY_EXPONENTS.put("0360", 2);
		CURRENCY_EXPONENTS.put("0364", 2);
		CURRENCY_EXPONENTS.put("0376", 2);
		CURRENCY_EXPONENTS.put("0388", 2);
		CURRENCY_EXPONENTS.put("0398", 2);
		CURRENCY_EXPONENTS.put("0404", 2);
		CURRENCY_EXPONENTS.put("0408", 2);
		CURRENCY_EXPONENTS.put("0417", 2);
		CURRENCY_EXPONENTS.put("0418", 2);
		CURRENCY_EXPONENTS.put("0422", 2);
		CURRENCY_EXPONENTS.put("0426", 2);
		CURRENCY_EXPONENTS.put("0428", 2);
		CURRENCY_EXPONENTS.put("0430", 2);
		CURRENCY_EXPONENTS.put("0440", 2);
		CURRENCY_EXPONENTS.put("0446", 2);
		CURRENCY_EXPONENTS.put("0454", 2);
		CURRENCY_EXPONENTS.put("0458", 2);
		CURRENCY_EXPONENTS.put("0462", 2);
		CURRENCY_EXPONENTS.put("0478", 2);
		CURRENCY_EXPONENTS.put("0480", 2);
		CURRENCY_EXPONENTS.put("0484", 2);
		CURRENCY_EXPONENTS.put("0496", 2);
		CURRENCY_EXPONENTS.put("0498", 2);
		CURRENCY_EXPONENTS.put("0504", 2);
		CURRENCY_EXPONENTS.put("0516", 2);
		CURRENCY_EXPONENTS.put("0524", 2);
		CURRENCY_EXPONENTS.put("0532", 2);
		CURRENCY_EXPONENTS.put("0533", 2);
		CURRENCY_EXPONENTS.put("0554", 2);
		CURRENCY_EXPONENTS.put("0558", 2);
		CURRENCY_EXPONENTS.put("0566", 2);
		CURRENCY_EXPONENTS.put("0578", 2);
		CURRENCY_EXPONENTS.put("0586", 2);
		CURRENCY_EXPONENTS.put("0590", 2);
		CURRENCY_EXPONENTS.put("0598", 2);
		CURRENCY_EXPONENTS.put("0604", 2);
		CURRENCY_EXPONENTS.put("0608", 2);
		CURRENCY_EXPONENTS.put("0634", 2);
		CURRENCY_EXPONENTS.put("0643", 2);
		CURRENCY_EXPONENTS.put("0654", 2);
		CURRENCY_EXPONENTS.put("0678", 2);
		CURRENCY_EXPONENTS.put("0682", 2);
		CURRENCY_EXPONENTS.put("0690", 2);
		CURRENCY_EXPONENTS.put("0694", 2);
		CURRENCY_EXPONENTS.put("0702", 2);
		CURRENCY_EXPONENTS.put("0706", 2);
		CURRENCY_EXPONENTS.put("0710", 2);
		CURRENCY_EXPONENTS.put("0728", 2);
		CURRENCY_EXPONENTS.put("0748", 2);
		CURRENCY_EXPONENTS.put("0752", 2);
		CURRENCY_EXPONENTS.put("0756", 2);
		CURRENCY_EXPONENTS.put("0760", 2);
		CURRENCY_EXPONENTS.put("0764", 2);
		CURRENCY_EXPONENTS.put("0776", 2);
		CURRENCY_EXPONENTS.put("0780", 2);
		CURRENCY_EXPONENTS.put("0784", 2);
		CURRENCY_EXPONENTS.put("0807", 2);
		CURRENCY_EXPONENTS.put("0818", 2);
		CURRENCY_EXPONENTS.put("0826", 2);
		CURRENCY_EXPONENTS.put("0834", 2);
		CURRENCY_EXPONENTS.put("0840", 2);
		CURRENCY_EXPONENTS.put("0858", 2);
		CURRENCY_EXPONENTS.put("0860", 2);
		CURRENCY_EXPONENTS.put("0882", 2);
		CURRENCY_EXPONENTS.put("0886", 2);
		CURRENCY_EXPONENTS.put("0901", 2);
		CURRENCY_EXPONENTS.put("0931", 2);
		CURRENCY_EXPONENTS.put("0932", 2);
		CURRENCY_EXPONENTS.put("0934", 2);
		CURRENCY_EXPONENTS.put("0936", 2);
		CURRENCY_EXPONENTS.put("0937", 2);
		CURRENCY_EXPONENTS.put("0938", 2);
		CURRENCY_EXPONENTS.put("0941", 2);
		CURRENCY_EXPONENTS.put("0943", 2);
		CURRENCY_EXPONENTS.put("0944", 2);
		CURRENCY_EXPONENTS.put("0946", 2);
		CURRENCY_EXPONENTS.put("0947", 2);
		CURRENCY_EXPONENTS.put("0948", 2);
		CURRENCY_EXPONENTS.put("0949", 2);
		CURRENCY_EXPONENTS.put("0951", 2);
		CURRENCY_EXPONENTS.put("0967", 2);
		CURRENCY_EXPONENTS.put("0968", 2);
		CURRENCY_EXPONENTS.put("0969", 2);
		CURRENCY_EXPONENTS.put("0970", 2);
		CURRENCY_EXPONENTS.put("0971", 2);
		CURRENCY_EXPONENTS.put("0972", 2);
		CURRENCY_EXPONENTS.put("0973", 2);
		CURRENCY_EXPONENTS.put("0975", 2);
		CURRENCY_EXPONENTS.put("0976", 2);
		CURRENCY_EXPONENTS.put("0977", 2);
		CURRENCY_EXPONENTS.put("0978", 2);
		CURRENCY_EXPONENTS.put("0979", 2);
		CURRENCY_EXPONENTS.put("0980", 2);
		CURRENCY_EXPONENTS.put("0981", 2);
		CURRENCY_EXPONENTS.put("0984", 2);
		CURRENCY_EXPONENTS.put("0985", 2);
		CURRENCY_EXPONENTS.put("0986", 2);
		CURRENCY_EXPONENTS.put("0997", 2);
		CURRENCY_EXPONENTS.put("0998", 2);
		CURRENCY_EXPONENTS.put("0933", 2);
		CURRENCY_EXPONENTS.put("0048", 3);
		CURRENCY_EXPONENTS.put("0368", 3);
		CURRENCY_EXPONENTS.put("0400", 3);
		CURRENCY_EXPONENTS.put("0414", 3);
		CURRENCY_EXPONENTS.put("0434", 3);
		CURRENCY_EXPONENTS.put("0512", 3);
		CURRENCY_EXPONENTS.put("0788", 3);
	}

	/**
	 * Private, so the controller is only built from inside this class. Context and listener go
	 * into static fields, so every instance shares them and the last one built wins. The
	 * controller registers itself in ControllerHolder before the helper and Bluetooth manager are
	 * made, since both receive this. It starts in NONE mode, so sendMessage fails with
	 * COMM_LINK_UNINITIALIZED until a mode is set.
	 */
	private WisePadController(Context context, WisePadControllerListener listener) {
		DebugLog.log("[WisePadController] [WisePadController]");
		WisePadController.context = context;
		WisePadController.listener = listener;
		DebugLog.end();
		ControllerHolder.controller = this;
		resetSessionStrings();
		controllerHelper = new ControllerHelper(this);
		bluetoothManager = new BluetoothManager(context, this);
		Communicator.configure(5538, 257);
		connectionMode = ConnectionMode.NONE;
	}

	/**
	 * Drops the communicator reference without releasing it here. Release is posted to the main
	 * thread through ReleaseTask. Only BLUETOOTH_2 clears bluetoothManager.active, and BLUETOOTH_4
	 * leaves it set.
	 */
	protected final void resetConnection() {
		communicator = null;
		if (getConnectionMode() == ConnectionMode.BLUETOOTH_2) {
			bluetoothManager.active = false;
		}
		mainHandler.post(new ReleaseTask(this));
	}

	/**
	 * Shuts down the active link by type: audio stops playback and USB closes the port. The
	 * communicator is then always released and cleared. Calling this again is a no-op once
	 * communicator is null.
	 */
	protected static void closeCommunicator() {
		if (communicator != null) {
			if (communicator.getType() == Communicator.Type.AUDIO) {
				communicator.stopAudio();
			} else if (communicator.getType() == Communicator.Type.USB) {
				communicator.closeUsb();
			}
			communicator.release();
			communicator = null;
		}
	}

	/**
	 * Clears both strings and turns off session mode in SessionCommand, so no stale session bytes
	 * carry into a new controller.
	 */
	private void resetSessionStrings() {
		cachedString = "";
		sessionString = "";
		SessionCommand.sessionEnabled = false;
		SessionCommand.sessionBytes = null;
	}

	protected final String getCachedString() {
		return cachedString;
	}

	protected final String getSessionString() {
		return sessionString;
	}

	/**
	 * Besides storing the text, this turns session mode on and caches its bytes in SessionCommand.
	 * The string must be valid hex for HexUtil.toBytes. resetSessionStrings undoes both.
	 */
	protected final void setSessionString(String value) {
		sessionString = value;
		SessionCommand.sessionEnabled = true;
		SessionCommand.sessionBytes = HexUtil.toBytes(sessionString);
	}

	protected static void setConnectionMode(ConnectionMode mode) {
		connectionMode = mode;
	}

	protected static ConnectionMode getCurrentConnectionMode() {
		return connectionMode;
	}

	/**
	 * Routes a message to the link that matches connectionMode. Audio goes to audioChannel. Both
	 * Bluetooth modes go to bluetoothManager. With any other mode, including NONE, it reports
	 * COMM_LINK_UNINITIALIZED and still returns true, so a true return does not prove anything was
	 * sent.
	 */
	protected final boolean sendMessage(DeviceMessage message) {
		// A SessionCommand clears sessionFlag and commandFlag before it is sent, whichever link
		// carries it.
		if (message instanceof SessionCommand) {
			sessionFlag = false;
			commandFlag = false;
		}
		if (connectionMode == ConnectionMode.AUDIO) {
			return audioChannel.send(message);
		}
		if (connectionMode != ConnectionMode.BLUETOOTH_2 && connectionMode != ConnectionMode.BLUETOOTH_4) {
			onError(Error.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
		return bluetoothManager.send(message);
	}

	/**
	 * Sends a two-byte SimpleCommand with a second byte of 0.
	 */
	protected final void sendCommand(byte code) {
		sendMessage((DeviceMessage) new SimpleCommand(code, (byte) 0));
	}

	/**
	 * Same as sendCommand, but the second byte is -14 (0xF2) instead of 0.
	 */
	protected final void sendExtendedCommand(byte code) {
		sendMessage((DeviceMessage) new SimpleCommand(code, (byte) -14));
	}
}
