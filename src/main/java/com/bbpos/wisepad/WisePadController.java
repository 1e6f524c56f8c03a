/*
 * Drives a card reader over the audio jack, classic Bluetooth or Bluetooth LE, or hands each
 * request to a bridged BBDeviceController while bridgeEnabled is set. Public request methods check
 * their input and build a CommandPacket whose payload usually begins with commandPrefix. They pass
 * it to sendCommand, which routes it to the audio channel or the Bluetooth manager by
 * connectionMode. Replies come back through handleResponse and the on... methods, each of which
 * posts a task to mainHandler rather than calling back on the caller's thread. Most state is
 * static, including the pending amount, session mode and block buffers, so a request such as
 * setAmount depends on flags like amountRequested left by earlier device requests.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.device.BBDeviceController;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.EmvOptionType;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;
import com.bbpos.device.EnumMapper;
import com.bbpos.device.GattCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The class responsible for connecting to a certain audio device (including headphone jack) or
 * bluetooth device, and also for sending commands to the device.
 *
 * Static state is shared by every instance, so only one connection mode is active process-wide.
 * Each public entry point checks connectionMode first and reports INVALID_FUNCTION_IN_CURRENT_MODE
 * when the call does not fit the current mode.
 */
public class WisePadController {
	protected static final byte[] magicBytes = { (byte) 0xcc, (byte) 0x6d, (byte) 0x61, (byte) 0x1d};
	protected static byte[] prefixBytes = new byte[] { 0x43, 0x42, 0x2f, 0x4e, 0x6f, 0x50, 0x61 };
	// ISO 4217 numeric currency code -> number of minor-unit digits
	public static final Hashtable CURRENCY_EXPONENTS = new Hashtable<>();
	/**
	 * The audio link's per-model byte and bit rate, set below; com.bbpos.callback's driver takes
	 * them too (ProtocolConstants.loadSettings).
	 */
	public static byte commandPrefix;
	/**
	 * audioSpeed is decided once, in the static block below, from Build.MODEL; inside this class
	 * only that block reads it. Most request payloads built below start with commandPrefix, so the
	 * same per-model byte reaches the device with nearly every command.
	 */
	public static int audioSpeed;
	/**
	 * Set by handleResponse when the device asks for the last command again (status -16 or -14).
	 * It is cleared by the next response and by the next CommandPacket sent.
	 */
	protected static boolean commandPending = false;
	/**
	 * Set by the constructor and then used for the audio service, receiver registration, package
	 * feature checks and the location permission check. getInstance refuses a null context when it
	 * builds the first instance.
	 */
	static Context context;
	/**
	 * Bound to the main looper at class load, so every task posted by the on... methods runs on
	 * the main thread, whichever thread produced the event.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by the first getInstance call and not cleared in this class; later getInstance calls
	 * reuse it and only swap the listener.
	 */
	protected static WisePadController instance;
	/**
	 * Created in startAudio just before connectionMode becomes AUDIO there; it stays null until
	 * startAudio has run.
	 */
	private static CipherTransform audioChannel;
	/**
	 * Started by startAudio and stopped by stopAudio.
	 */
	private static AudioCapture audioCapture;
	/**
	 * Built by the constructor. Most local requests call reset() on it just before sending, and
	 * queueCommand adds packets to it.
	 */
	static CommandQueue commandQueue;
	/**
	 * Headset-plug receiver, registered in startAudio and unregistered by stopAudio or after a
	 * failed start. AudioDeviceManager.isAudioReady(audioState) gates every local request in audio
	 * mode.
	 */
	private static AudioDeviceManager audioState;
	/**
	 * Replaced by each getInstance call, so the most recent listener receives all later callbacks.
	 */
	protected static WisePadControllerListener listener;
	/**
	 * Built by the constructor, so scans and connects need no earlier setup call.
	 */
	static BluetoothManager bluetoothManager;
	/**
	 * Target of the forwarded calls while bridgeEnabled is set. resetConnection and
	 * closeCommunicator both clear it.
	 */
	protected static BBDeviceController bridge;
	/**
	 * Compared byte by byte with thresholds such as 0x0338 and 0x0321 to choose the longer payload
	 * forms. While it is null, compareBytes returns -1, so the shorter forms are used.
	 */
	protected static byte[] pendingData = null;
	// when set, calls are forwarded to the bridged device controller
	protected static boolean bridgeEnabled = false;
	/**
	 * Starts as NONE and becomes AUDIO, BLUETOOTH_2 or BLUETOOTH_4 in startAudio, connectBtv2,
	 * connect or the internal functions. It goes back to NONE on stopAudio, disconnect and the
	 * disconnect callbacks. Each method that opens a link acts only when the mode is NONE.
	 */
	private static ConnectionMode connectionMode;
	/**
	 * Music stream volume read when audio starts, so that stopAudio can write it back.
	 */
	private static int savedVolume = 0;
	/**
	 * Set by resetWisePadController. While it is set, handleResponse and queueCommand ignore
	 * everything; only sending a CommandPacket clears it.
	 */
	private static boolean stopped = false;
	/**
	 * Size of the last list seen by onRequestSelectApplication. Its start value of -1 makes
	 * selectApplication reject every index until a list has arrived.
	 */
	private static int applicationCount = -1;
	/**
	 * Set when the device asked for an amount before setAmount supplied one. setAmount then sends
	 * the amount at once instead of starting a new exchange.
	 */
	private static boolean amountRequested = false;
	/**
	 * amount and cashbackAmount hold decimal text with a dot, as accepted by setAmount; "0" is the
	 * cleared value.
	 */
	private static String amount = "0";
	private static String cashbackAmount = "0";
	/**
	 * Four-digit, zero-padded code, the same form used as the CURRENCY_EXPONENTS key; it is empty
	 * when cleared.
	 */
	private static String currencyCode = "";
	/**
	 * A null value means no amount is pending. onRequestSetAmount checks it to decide whether it
	 * can reply without asking the listener.
	 */
	private static TransactionType transactionType = null;
	/**
	 * Neither clearAmount nor cancelSetAmount resets this field, so the last characters given to
	 * setAmount stay until the next setAmount call.
	 */
	private static CurrencyCharacter[] currencyCharacters = null;
	/**
	 * sendSetAmountCommand appends the exponent and character bytes only when this is set and
	 * currencyCharacters is non-null.
	 */
	protected static boolean currencyTableEnabled = false;
	/**
	 * Set true by enableInputAmount and false by disableInputAmount. Both send command 92 (0x5c),
	 * so handleResponse uses this flag to tell which of the two a reply answers.
	 */
	protected static boolean altProtocol = false;
	/**
	 * Whole decoded input of encryptData or encryptDataWithSettings, sent in pieces by
	 * sendNextDataBlock.
	 */
	static byte[] encryptionData;
	/**
	 * Index of the next block to send. The encrypt and CAPK transfers share it, and each resets it
	 * to 0 when it starts. sendNextDataBlock and sendNextUpdateBlock read it but do not change it.
	 */
	static int blockIndex = 0;
	/**
	 * Set by injectSessionKey just before its command is sent.
	 */
	protected static boolean requestPending = false;
	/**
	 * True after getEmvCardNumber and false after getEmvCardData. onReturnEmvCardDataResult reads
	 * it to pick the callback.
	 */
	private static boolean cardNumberRequested = false;
	// When set, device info is handed to the OTA controller instead of the callback.
	private static boolean otaMode = false;
	/**
	 * Set true by sendApduWithPkcs7Padding and false by sendApdu, just before their shared command
	 * 0x78 goes out.
	 */
	protected static boolean busy = false;
	/**
	 * Unlike the rest, these two strings are instance fields. initSession sets the token and
	 * resetSessionStrings clears both.
	 */
	private String vendorToken = "";
	/**
	 * Non-empty only after setSessionString; isSessionInitialized reports on it.
	 */
	private String sessionString = "";
	/**
	 * Whole CAPK TLV set built by updateCAPK, sent in 240-byte pieces by sendNextUpdateBlock.
	 */
	static byte[] capkData;
	/**
	 * Built on first use by getCheckCardModeMap and indexed by CheckCardMode ordinal.
	 */
	private static int[] checkCardModeMap;

	// Picks the audio settings for device models with known quirks
	static {
		// Set when Build.MODEL is in the list below. It only decides which of the two commandPrefix
		// families is used, not the speed, so a model can be in both this list and a speed list
		// (MT620, XT800, ST25i are).
		int isLegacyModel = 0;
		// Each comparison ignores case, so a listed name matches whatever capitalisation
		// Build.MODEL reports.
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
		// Models in this first list run at the slowest speed, 2000. Matching here is exact apart
		// from case.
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
			// Models in this second list get 4000. The entries tested with contains() also match
			// any model name that holds that text with extra characters around it. Every model in
			// neither list gets 7350.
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
		// commandPrefix pairs the speed with the legacy flag. The legacy model values are the plain
		// values plus one: 2000 gives 2 or 3, 4000 gives 0 or 1, and 7350 gives 16 or 17. The
		// final else also covers any speed other than 2000 or 4000, so a new speed added above
		// falls into the 16/17 pair unless a branch is added here.
		if (isLegacyModel != 0) {
			if (audioSpeed == 2000) {
				commandPrefix = 3;
			} else if (audioSpeed == 4000) {
				commandPrefix = 1;
			} else {
				commandPrefix = 17;
			}
		} else if (audioSpeed == 2000) {
			commandPrefix = 2;
		} else if (audioSpeed == 4000) {
			commandPrefix = 0;
		} else {
			commandPrefix = 16;
		}
		// Keys carry a leading zero to four digits, because setAmount and enableInputAmount pad
		// codes to four characters before the lookup; a three-digit key would never match. Values
		// are read back with an Integer cast. This first group has exponent 0, so setAmount's
		// pattern for them is \d{1,12}: whole amounts only.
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
		// Two-digit currencies. setAmount and enableInputAmount reject a code missing from the
		// table, while sendSetAmountCommand falls back to an exponent of 2 for one.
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
		// Three-digit currencies: amounts get nine integer digits and three fraction digits. For
		// example "1.5" is encoded as 000000001500.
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
	 * made, since both receive this. It starts in NONE mode, so sendCommand fails with
	 * COMM_LINK_UNINITIALIZED until a mode is set.
	 */
	private WisePadController(Context context, WisePadControllerListener listener) {
		Logger.debug("[WisePadController] [WisePadController]");
		WisePadController.context = context;
		WisePadController.listener = listener;
		ControllerHolder.controller = this;
		resetSessionStrings();
		commandQueue = new CommandQueue(this);
		bluetoothManager = new BluetoothManager(context, this);
		// Called with fixed arguments on every construction; setUsbVendorAndProductId passes
		// caller values to the same method.
		BBDeviceController.setVolumeLevels(5538, 257);
		// Resets the shared mode to NONE, even if an earlier setConnectionMode call had changed
		// it.
		connectionMode = ConnectionMode.NONE;
	}

	/**
	 * Drops the bridge reference without releasing it here. Its release is posted to the main
	 * thread through ReleaseTask. Only BLUETOOTH_2 clears bluetoothManager.active, and BLUETOOTH_4
	 * leaves it set.
	 */
	protected final void resetConnection() {
		// The old reference is kept in a local, so the posted ReleaseTask still has it after the
		// field is nulled.
		BBDeviceController released = bridge;
		bridge = null;
		if (getConnectionMode() == ConnectionMode.BLUETOOTH_2) {
			bluetoothManager.active = false;
		}
		// Because the release is posted to the main thread, it runs after any tasks already queued
		// there.
		mainHandler.post(new ReleaseTask(this, released));
	}

	/**
	 * Shuts down the active link by type: audio stops playback and USB closes the port. The
	 * bridge is then always released and cleared. Calling this again is a no-op once bridge is
	 * null. BBDeviceController stops USB with startUsbConnection().
	 */
	protected static void closeCommunicator() {
		if (bridge != null) {
			if (bridge.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO) {
				bridge.stopAudioMode();
			} else if (bridge.getConnectionMode() == BBDeviceController.ConnectionMode.USB) {
				bridge.startUsbConnection();
			}
			// Runs for every link type, so bridges on links other than audio and USB are released
			// with no separate stop step.
			bridge.releaseConnection();
			bridge = null;
		}
	}

	/**
	 * Clears both strings and turns off session mode in CommandPacket, so no stale session bytes
	 * carry into a new controller.
	 */
	private void resetSessionStrings() {
		vendorToken = "";
		sessionString = "";
		// Session mode and its bytes are static in CommandPacket, so they are cleared together and
		// cannot disagree.
		CommandPacket.sessionEnabled = false;
		CommandPacket.sessionBytes = null;
	}

	/**
	 * Returns the vendor token from the last initSession call, or an empty string after a reset.
	 */
	protected final String getCachedString() {
		return vendorToken;
	}

	protected final String getSessionString() {
		return sessionString;
	}

	/**
	 * Besides storing the text, this turns session mode on and caches its bytes in CommandPacket.
	 * The string must be valid hex for HexUtil.hexToBytes. resetSessionStrings undoes both.
	 */
	protected final void setSessionString(String value) {
		sessionString = value;
		CommandPacket.sessionEnabled = true;
		CommandPacket.sessionBytes = HexUtil.hexToBytes(sessionString);
	}

	/**
	 * Lets other classes in the package set the mode directly. It makes no checks and starts or
	 * stops nothing.
	 */
	protected static void setConnectionMode(ConnectionMode mode) {
		connectionMode = mode;
	}

	/**
	 * Routes a packet to the active link and returns the link's answer; callers treat false as
	 * DEVICE_BUSY. For any mode other than AUDIO, BLUETOOTH_2 or BLUETOOTH_4, SERIAL and USB
	 * included, this method reports COMM_LINK_UNINITIALIZED itself and returns true, so the caller
	 * does not also report busy.
	 */
	protected final boolean sendCommand(CipherBlock message) {
		// A CommandPacket clears stopped and commandPending before it is sent, whichever link
		// carries it.
		if (message instanceof CommandPacket) {
			stopped = false;
			commandPending = false;
		}
		// Audio is checked first. Audio readiness is not checked here; the public callers check it
		// before building their packets.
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
	 * Sends a StatusFrame with a status byte of 0.
	 */
	protected final void sendCommand(byte code) {
		sendCommand(new StatusFrame(code, (byte) 0));
	}

	/**
	 * Same as sendCommand(byte) but with status byte -14. handleResponse uses it to resend over
	 * Bluetooth LE, where classic Bluetooth uses status 0.
	 */
	protected final void sendExtendedCommand(byte code) {
		sendCommand(new StatusFrame(code, (byte) -14));
	}

    /**
     * Central reply handler. It clears commandPending and then acts on the status byte: -16 and
     * -14 ask for the command again, and -15 marks the command as unavailable. -13 is a timeout,
     * -11 and -10 report a low battery, -9 is busy, and -8 and -7 are session errors. The
     * remaining statuses other than -12 count as success. Each case that ends in handling passes
     * the reply to the channel of the current mode through onResponse.
     */
    protected final void handleResponse(CipherBlock response) {
        commandPending = false;
        // Once stopped is set, all further responses are dropped, including retries and
        // errors, so no callback fires for them.
        if (stopped) {
            return;
        }
        // The test is inverted: all error and success handling sits in this branch, and the resend
        // case is the else at the end.
        if (response.getStatus() != -16 && response.getStatus() != -14) {
            if (response.getStatus() == -15) {
                // The current command is not available on this connection.
                if (connectionMode == ConnectionMode.AUDIO) {
                    if (audioChannel.getCurrentCommand() == response.getCommand()) {
                        // 126 is 0x7e, the cancelCheckCard command, and 92 is 0x5c, the input
                        // amount command. For these two, the matching listener result is reported
                        // as failed instead of a general error.
                        if (response.getCommand() == 126) {
                            onReturnCancelCheckCardResult(false);
                        } else if (response.getCommand() == 92) {
                            // altProtocol says whether enableInputAmount or disableInputAmount was
                            // sent last, so the right callback is chosen.
                            if (altProtocol) {
                                onReturnEnableInputAmountResult(false);
                            } else {
                                onReturnDisableInputAmountResult(false);
                            }
                        } else {
                            onError(Error.CMD_NOT_AVAILABLE, "");
                        }
                        audioChannel.onResponse(response);
                        return;
                    }
                } else if ((connectionMode == ConnectionMode.BLUETOOTH_2
                        || connectionMode == ConnectionMode.BLUETOOTH_4) && bluetoothManager.getCurrentCommand() == response.getCommand()) {
                    if (response.getCommand() == 126) {
                        onReturnCancelCheckCardResult(false);
                    } else if (response.getCommand() == 92) {
                        if (altProtocol) {
                            onReturnEnableInputAmountResult(false);
                        } else {
                            onReturnDisableInputAmountResult(false);
                        }
                    } else if (response.getCommand() == 80) {
                        if (getConnectionMode() == ConnectionMode.BLUETOOTH_2) {
                            sendCommand(BluetoothManager.pendingCommand);
                        } else if (getConnectionMode() == ConnectionMode.BLUETOOTH_4) {
                            sendExtendedCommand(BluetoothManager.pendingCommand);
                        }
                    } else {
                        onError(Error.CMD_NOT_AVAILABLE, "");
                    }
                    bluetoothManager.onResponse(response);
                    return;
                }
            } else if (response.getStatus() == -13) {
                // The timeout error is posted before the channel hears of the reply, but the
                // listener only sees it later, on the main thread.
                onError(Error.TIMEOUT, "");
                if (connectionMode == ConnectionMode.AUDIO) {
                    audioChannel.onResponse(response);
                    return;
                }
                if (connectionMode == ConnectionMode.BLUETOOTH_2
                        || connectionMode == ConnectionMode.BLUETOOTH_4) {
                    bluetoothManager.onResponse(response);
                    return;
                }
            } else if (response.getStatus() != -12) {
                // -11 still counts as a reply to the command. The cancel and input amount results
                // are reported as successful and the low battery warning follows, then the update
                // transfer may continue.
                if (response.getStatus() == -11) {
                    if (response.getCommand() == 126) {
                        onReturnCancelCheckCardResult(true);
                    } else if (response.getCommand() == 92) {
                        if (altProtocol) {
                            onReturnEnableInputAmountResult(true);
                        } else {
                            onReturnDisableInputAmountResult(true);
                        }
                    }
                    onBatteryLow(BatteryStatus.LOW);
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                    } else if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                    }
                    // A positive reply to command 104 drives the update transfer forward one
                    // block at a time, once the channel is done with the block answered.
                    if (response.getCommand() == 104) {
                        sendNextUpdateBlock();
                    }
                } else if (response.getStatus() == -10) {
                    // -10 reports only the battery state; unlike -11, it reports no command
                    // result.
                    onBatteryLow(BatteryStatus.CRITICALLY_LOW);
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else if (response.getStatus() == -9) {
                    onError(Error.DEVICE_BUSY, "");
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else if (response.getStatus() == -8) {
                    // -8 and -7 map to the same invalid session error, which onSessionError turns
                    // into an InvalidSessionTask and the general session callback.
                    onSessionError(SessionError.SessionError_InvalidSession, "");
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else if (response.getStatus() == -7) {
                    onSessionError(SessionError.SessionError_InvalidSession, "");
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else {
                    // Any remaining status is success: commands 126 and 92 get a positive result,
                    // the reply goes to the channel, and a reply to 104 sends the next update
                    // block.
                    if (response.getCommand() == 126) {
                        onReturnCancelCheckCardResult(true);
                    } else if (response.getCommand() == 92) {
                        if (altProtocol) {
                            onReturnEnableInputAmountResult(true);
                        } else {
                            onReturnDisableInputAmountResult(true);
                        }
                    }
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                    } else if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                    }
                    if (response.getCommand() == 104) {
                        sendNextUpdateBlock();
                    }
                }
            }
        } else {
            // The device asked for a repeat. commandPending stays true until the next reply, the
            // channel resends its current command, and no listener call is made.
            commandPending = true;
            if (connectionMode == ConnectionMode.AUDIO) {
                response.getCommand();
                audioChannel.resendCommand();
                return;
            }
            if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
                bluetoothManager.resendCommand();
                return;
            }
        }
    }

    /**
     * Resets the pending amount to its defaults, leaving currencyCharacters and amountRequested
     * untouched. It runs after each set amount command and on each Bluetooth disconnect.
     */
    protected static void clearAmount() {
        amount = "0";
        cashbackAmount = "0";
        transactionType = null;
        currencyCode = "";
    }

    // Encodes amount, cashback amount, currency code and transaction type as a set amount command.
    private void sendSetAmountCommand() {
        // The static fields are copied into locals once. setAmount checked them before storing, so
        // no validation happens here.
        String amountText = amount;
        String cashbackText = cashbackAmount;
        String currency = currencyCode;
        TransactionType type = transactionType;
        // An exponent of 2 is used for a code missing from the table.
        int exponent = 2;
        if (CURRENCY_EXPONENTS.containsKey(currency)) {
            exponent = (Integer) CURRENCY_EXPONENTS.get(currency);
        }
        // Splits at the dot: "12.5" gives integer "12" and fraction "5", and text without a dot
        // has an empty fraction.
        int dotIndex = amountText.indexOf(".");
        String amountFraction = "";
        String amountInteger;
        if (dotIndex != -1) {
            amountInteger = amountText.substring(0, dotIndex);
            amountFraction = amountText.substring(dotIndex + 1);
        } else {
            amountInteger = amountText;
        }
        // Pads the integer part on the left to 12 minus the exponent and the fraction on the right
        // to the exponent. Input accepted by setAmount therefore comes to twelve digits, decoded
        // as six bytes of packed decimal. With exponent 2, "12.5" becomes "0000000012" + "50",
        // sent as 00 00 00 00 12 50.
        for (; amountInteger.length() < 12 - exponent; amountInteger = "0" + amountInteger) {}
        for (; amountFraction.length() < exponent; amountFraction = amountFraction + "0") {}
        byte[] amountBytes = HexUtil.hexToBytes(amountInteger + amountFraction);
        // The cashback amount is encoded the same way and with the same exponent.
        int cashbackDotIndex = cashbackText.indexOf(".");
        String cashbackFraction = "";
        String cashbackInteger;
        if (cashbackDotIndex != -1) {
            cashbackInteger = cashbackText.substring(0, cashbackDotIndex);
            cashbackFraction = cashbackText.substring(cashbackDotIndex + 1);
        } else {
            cashbackInteger = cashbackText;
        }
        for (; cashbackInteger.length() < 12 - exponent; cashbackInteger = "0" + cashbackInteger) {}
        for (; cashbackFraction.length() < exponent; cashbackFraction = cashbackFraction + "0") {}
        byte[] cashbackBytes = HexUtil.hexToBytes(cashbackInteger + cashbackFraction);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Two bytes, since setAmount only stores codes that decode to exactly two bytes.
        byte[] currencyBytes = HexUtil.hexToBytes(currency);
        // Each transaction type writes amount, cashback and currency, then one type byte: 4, 8, 2,
        // 6, 16, 18, 20, 90 or 91 in the order listed. INQUIRY sends twelve zero bytes in place of
        // both amounts. A null type writes none of these.
        if (type == TransactionType.GOODS) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(4);
        } else if (type == TransactionType.SERVICES) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(8);
        } else if (type == TransactionType.CASHBACK) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(2);
        } else if (type == TransactionType.INQUIRY) {
            stream.write(new byte[6], 0, 6);
            stream.write(new byte[6], 0, 6);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(6);
        } else if (type == TransactionType.TRANSFER) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(16);
        } else if (type == TransactionType.PAYMENT) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(18);
        } else if (type == TransactionType.REFUND) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(20);
        } else if (type == TransactionType.VOID) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(90);
        } else if (type == TransactionType.REVERSAL) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(91);
        }
        // The optional currency table is the exponent, the character count, and then each
        // character's bytes from CurrencyCharacterMap.
        if (currencyTableEnabled && currencyCharacters != null) {
            stream.write((byte) exponent);
            stream.write((byte) currencyCharacters.length);
            for (int index = 0; index < currencyCharacters.length; index++) {
                byte[] characterBytes = (byte[]) CurrencyCharacterMap.characterBytes.get(currencyCharacters[index]);
                stream.write(characterBytes, 0, characterBytes.length);
            }
        }
        // Command 4 carries the amount. cancelSetAmount uses the same command with a single 0xF4
        // byte.
        sendCommand(new CommandPacket((byte) 4, stream.toByteArray()));
        // Sending resets amountRequested and clears the amount, so a repeated send uses the defaults
        // unless the fields are set again.
        amountRequested = false;
        clearAmount();
    }

    // Sends the next block of encryptionData; blocks are 80 bytes over Bluetooth 4, else 240.
    protected final void sendNextDataBlock() {
        // The block size depends on the link: 80 bytes over Bluetooth LE and 240 on any other
        // link.
        int blockSize;
        if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            blockSize = 80;
        } else {
            blockSize = 240;
        }
        int length;
        // The last block is shorter. 500 bytes on a 240-byte link gives blocks of 240, 240 and 20
        // at indexes 0, 1 and 2. At index 3 the length is negative and nothing is sent.
        if (blockIndex * blockSize + blockSize > encryptionData.length) {
            length = encryptionData.length - blockIndex * blockSize;
        } else {
            length = blockSize;
        }
        if (length <= 0) {
            return;
        }
        // blockIndex is not advanced here. The copy goes to SendBlockTask on a new thread, so the
        // caller does not wait for the send.
        byte[] block = new byte[length];
        System.arraycopy(encryptionData, blockIndex * blockSize, block, 0, length);
        commandQueue.reset();
        new Thread(new SendBlockTask(this, blockSize, block, length)).start();
    }

    /**
     * Same block logic as sendNextDataBlock, but fixed at 240 bytes on every link and reading
     * capkData. handleResponse calls it again after each positive reply to command 104. Unlike
     * sendNextDataBlock, it does not reset the queue.
     */
    private void sendNextUpdateBlock() {
        int length;
        if (blockIndex * 240 + 240 > capkData.length) {
            length = capkData.length - blockIndex * 240;
        } else {
            length = 240;
        }
        // A non-positive length ends the transfer. 300 bytes gives 240 at index 0, 60 at index 1,
        // and nothing at index 2.
        if (length <= 0) {
            return;
        }
        byte[] block = new byte[length];
        System.arraycopy(capkData, blockIndex * 240, block, 0, length);
        new Thread(new SendCapkBlockTask(this, block, length)).start();
    }

    /**
     * Adds a packet to the queue. The command in flight is cancelled first when the new packet is
     * a different command or carries status 0; a repeat of the same command with a non-zero status
     * is queued without cancelling.
     */
    protected static void queueCommand(CommandPacket packet) {
        // When stopped is set, new commands are silently dropped.
        if (stopped) {
            return;
        }
        if (commandQueue.getCurrentCommand() != packet.getCommand() || packet.getStatus() == 0) {
            if (connectionMode == ConnectionMode.AUDIO) {
                audioChannel.cancelCommand();
            } else if (connectionMode == ConnectionMode.BLUETOOTH_2
                    || connectionMode == ConnectionMode.BLUETOOTH_4) {
                bluetoothManager.cancelCommand();
            }
        }
        commandQueue.enqueue(packet);
    }

    // Compares two byte arrays as unsigned values; a null first array counts as smaller.
    private static int compareBytes(byte[] first, byte[] second) {
        if (first == null) {
            return -1;
        }
        // Walks only the first array's length, so the second must be at least as long. Equal bytes
        // throughout give 0. Example: {03, 40} against {03, 38} gives 1 at the second byte, since
        // 0x40 > 0x38.
        for (int index = 0; index < first.length; index++) {
            if ((first[index] & 0xff) > (second[index] & 0xff)) {
                return 1;
            }
            if ((first[index] & 0xff) < (second[index] & 0xff)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Only logs; nothing else in this class reacts to this event or to onBTv2DeviceFound.
     */
    protected static void onBTv2Detected() {
        Logger.debug("[WisePadController] [onBTv2Detected]");
    }

    protected static void onBTv2DeviceFound() {
        Logger.debug("[WisePadController] [onBTv2DeviceFound]");
    }

    /**
     * Classic and LE scan results are posted through different task types:
     * ScanResultsListCallbackTask here and ScanResultsCallbackTask for LE.
     */
    protected final void onBTv2DeviceListRefresh(List foundDevices) {
        Logger.debug("[WisePadController] [onBTv2DeviceListRefresh] foundDevices : " + foundDevices);
        mainHandler.post(new ScanResultsListCallbackTask(this, foundDevices));
    }

    /**
     * Posts the connected notice only. connectionMode was already set to BLUETOOTH_2 when the
     * connection was started.
     */
    protected final void onBTv2Connected(BluetoothDevice bluetoothDevice) {
        Logger.debug("[WisePadController] [onBTv2Connected] bluetoothDevice : " + bluetoothDevice);
        mainHandler.post(new ConnectedNotifier(this, bluetoothDevice));
    }

    protected final void onBTv2Disconnected() {
        Logger.debug("[WisePadController] [onBTv2Disconnected]");
        // The disconnect callback is posted before the state is reset, but it runs later on the
        // main thread, after bridgeEnabled, the mode and the amount have already been cleared.
        mainHandler.post(new DisconnectedNotifier(this));
        // Returning the mode to NONE lets the app scan or connect again right away.
        bridgeEnabled = false;
        connectionMode = ConnectionMode.NONE;
        clearAmount();
        resetSessionStrings();
        // A second task tells the OTA side about the disconnect, after the listener's task.
        mainHandler.post(new OtaBluetoothDisconnectedReporter(this));
    }

    protected final void onBTv2ScanTimeout() {
        Logger.debug("[WisePadController] [onBTv2ScanTimeout]");
        mainHandler.post(new ScanTimeoutNotifier(this));
    }

    protected final void onBTv4DeviceListRefresh(List foundDevices) {
        Logger.debug("[WisePadController] [onBTv4DeviceListRefresh] foundDevices : " + foundDevices);
        mainHandler.post(new ScanResultsCallbackTask(this, foundDevices));
    }

    protected final void onBTv4Connected(BluetoothDevice bluetoothDevice) {
        Logger.debug("[WisePadController] [onBTv4Connected] bluetoothDevice : " + bluetoothDevice);
        mainHandler.post(new ConnectedCallbackTask(this, bluetoothDevice));
    }

    /**
     * Same reset as onBTv2Disconnected, with the LE task types.
     */
    protected final void onBTv4Disconnected() {
        Logger.debug("[WisePadController] [onBTv4Disconnected]");
        mainHandler.post(new DisconnectedCallbackTask(this));
        bridgeEnabled = false;
        connectionMode = ConnectionMode.NONE;
        clearAmount();
        resetSessionStrings();
        mainHandler.post(new BleDisconnectedTask(this));
    }

    protected final void onBTv4ScanTimeout() {
        Logger.debug("[WisePadController] [onBTv4ScanTimeout]");
        mainHandler.post(new ScanTimeoutNotifier(this));
    }

    /**
     * Serial and USB events only post listener start and stop tasks; they change no mode, amount
     * or session state here.
     */
    protected final void onSerialConnected() {
        Logger.debug("[WisePadController] [onSerialConnected]");
        mainHandler.post(new ListenerStartTask(this));
    }

    /**
     * The stop task and the disconnect task are posted in that order, and the main looper runs
     * them in that order.
     */
    protected final void onSerialDisconnected() {
        Logger.debug("[WisePadController] [onSerialDisconnected]");
        mainHandler.post(new ListenerStopTask(this));
        mainHandler.post(new SerialDisconnectedTask(this));
    }

    protected final void onUsbConnected() {
        Logger.debug("[WisePadController] [onUsbConnected]");
        mainHandler.post(new ListenerStartTask(this));
    }

    protected final void onUsbDisconnected() {
        Logger.debug("[WisePadController] [onUsbDisconnected]");
        mainHandler.post(new ListenerStopTask(this));
        mainHandler.post(new UsbDisconnectedTask(this));
    }

    /**
     * Delegates with null decode data.
     */
    protected final void onReturnCheckCardResult(CheckCardResult cardStatus) {
        Logger.debug("[WisePadController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
        onReturnCheckCardResult(cardStatus, null);
    }

    protected final void onReturnCheckCardResult(CheckCardResult cardStatus, Hashtable decodeData) {
        Logger.debug("[WisePadController] [onReturnCheckCardResult] cardStatus : " + cardStatus);

        mainHandler.post(new CheckCardResultCallbackTask(this, cardStatus, decodeData));
    }

    protected final void onReturnCancelCheckCardResult(boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
        mainHandler.post(new CancelCheckCardCallbackTask(this, isSuccess));
    }

    protected final void onReturnStartEmvResult(StartEmvResult result) {
        Logger.debug("[WisePadController] [onReturnStartEmvResult] result : " + result);
        onReturnStartEmvResult(result, "");
    }

    protected final void onReturnStartEmvResult(StartEmvResult result, String ksn) {
        Logger.debug("[WisePadController] [onReturnStartEmvResult] result : " + result + ", ksn : " + ksn);
        mainHandler.post(new StartEmvResultCallbackTask(this, result, ksn));
    }

    /**
     * In OTA mode the table gets an isNewProtocol entry holding bridgeEnabled as text. It then
     * goes straight to the OTA controller on the calling thread, not the main thread, and any
     * failure there is reported as UNKNOWN. Outside OTA mode the table is posted for the listener.
     */
    protected final void onReturnDeviceInfo(Hashtable deviceInfoTable) {
        Logger.debug("[WisePadController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
        if (otaMode) {
            try {
                deviceInfoTable.put("isNewProtocol", "" + bridgeEnabled);
                BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfoTable);
                return;
            } catch (Throwable e) {
                onError(Error.UNKNOWN, "");
                return;
            }
        }
        mainHandler.post(new DeviceInfoCallbackTask(this, deviceInfoTable));
    }

    protected final void onReturnEmvTransactionLog(String[] transactionLogs) {
        Logger.debug("[WisePadController] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
        mainHandler.post(new EmvTransactionLogCallbackTask(this, transactionLogs));
    }

    protected final void onReturnEmvLoadLog(String[] loadLogs) {
        Logger.debug("[WisePadController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
        mainHandler.post(new EmvLoadLogCallbackTask(this, loadLogs));
    }

    protected final void onReturnTransactionResult(TransactionResult transResult, Hashtable data) {
        Logger.debug("[WisePadController] [onReturnTransactionResult] transResult : " + transResult);
        mainHandler.post(new TransactionResultCallbackTask(this, transResult, data));
    }

    protected final void onReturnBatchData(String tlvTable) {
        Logger.debug("[WisePadController] [onReturnBatchData]");
        mainHandler.post(new BatchDataCallbackTask(this, tlvTable));
    }

    protected final void onReturnReversalData(String tlvTable) {
        Logger.debug("[WisePadController] [onReturnReversalData]");
        mainHandler.post(new ReversalDataCallbackTask(this, tlvTable));
    }

    protected final void onReturnAmountConfirmResult(boolean isConfirmed) {
        Logger.debug("[WisePadController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
        mainHandler.post(new AmountConfirmCallbackTask(this, isConfirmed));
    }

    protected final void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable data) {
        Logger.debug("[WisePadController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult);
        mainHandler.post(new PinEntryCallbackTask(this, pinEntryResult, data));
    }

    protected final void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
        Logger.debug("[WisePadController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult);
        mainHandler.post(new PhoneNumberCallbackTask(this, phoneEntryResult, phoneNumber));
    }

    protected final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
        Logger.debug("[WisePadController] [onReturnEmvCardBalance] isSuccess : " + isSuccess);
        mainHandler.post(new EmvCardBalanceCallbackTask(this, isSuccess, tlv));
    }

    protected final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        Logger.debug("[WisePadController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess);
        // The cardNumberRequested flag routes the same result to the masked card number callback
        // instead of the card data callback.
        if (!cardNumberRequested) {
            mainHandler.post(new EmvCardDataResultCallbackTask(this, isSuccess, tlv));
            return;
        }
        mainHandler.post(new MaskedCardNumberCallbackTask(this, isSuccess, tlv));
    }

    protected final void onReturnEmvCardNumber(String cardNumber) {
        Logger.debug("[WisePadController] [onReturnEmvCardNumber]");
        mainHandler.post(new CardNumberCallbackTask(this, cardNumber));
    }

    protected final void onReturnCAPKList(List capkList) {
        Logger.debug("[WisePadController] [onReturnCAPKList] capkList : " + capkList);
        mainHandler.post(new CapkListCallbackTask(this, capkList));
    }

    protected final void onReturnCAPKDetail(CAPK capk) {
        Logger.debug("[WisePadController] [onReturnCAPKDetail] capk : " + capk);
        mainHandler.post(new CapkDetailCallbackTask(this, capk));
    }

    protected final void onReturnCAPKLocation(String location) {
        Logger.debug("[WisePadController] [onReturnCAPKLocation] location : " + location);
        mainHandler.post(new CapkLocationCallbackTask(this, location));
    }

    protected final void onReturnUpdateCAPKResult(boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
        mainHandler.post(new UpdateCapkResultCallbackTask(this, isSuccess));
    }

    protected final void onReturnEmvReportList(Hashtable data) {
        Logger.debug("[WisePadController] [onReturnEmvReportList]");
        mainHandler.post(new EmvReportListNotifier(this, data));
    }

    protected final void onReturnEmvReport(String tlv) {
        Logger.debug("[WisePadController] [onReturnEmvReport]");
        mainHandler.post(new EmvReportNotifier(this, tlv));
    }

    protected final void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {
        Logger.debug("[WisePadController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult);
        mainHandler.post(new MagStripeCardNumberNotifier(this, checkCardResult, cardNumber));
    }

    /**
     * Public, unlike its neighbours, but it posts its task the same way.
     */
    public void onReturnEncryptPinResult(Hashtable data) {
        Logger.debug("[WisePadController] [onReturnEncryptPinResult]");
        mainHandler.post(new EncryptPinResultNotifier(this, data));
    }

    protected final void onReturnEncryptDataResult(boolean isSuccess, Hashtable data) {
        Logger.debug("[WisePadController] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
        mainHandler.post(new EncryptDataResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnInjectSessionKeyResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new InjectSessionKeyResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnViposBatchExchangeApduResult(final Hashtable encryptedData) {
        Logger.debug("[WisePadController] [onReturnViposBatchExchangeApduResult] data : " + encryptedData);
        this.mainHandler.post(new ViposBatchApduResultNotifier(this, encryptedData));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnViposExchangeApduResult(final String apdu) {
        Logger.debug("[WisePadController] [onReturnViposExchangeApduResult] apdu : " + apdu);
        this.mainHandler.post(new ViposApduResultNotifier(this, apdu));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {
        Logger.debug("[WisePadController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr +", atrLength : "+atrLength);
        this.mainHandler.post(new PowerOnIccResultNotifier(this, isSuccess, ksn, atr, atrLength));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnPowerOffIccResult(final boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
        this.mainHandler.post(new PowerOffIccResultNotifier(this, isSuccess));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnApduResult(final boolean isSuccess, final String apdu, final int apduLength) {
        Logger.debug("[WisePadController] [onReturnApduResult] isSuccess : " + isSuccess + ", apdu : " + apdu + ", apduLength : " + apduLength);
        this.mainHandler.post(new ApduResultNotifier(this, isSuccess, apdu, apduLength));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnApduResultWithPkcs7Padding(final boolean isSuccess, final String apdu) {
        Logger.debug("[WisePadController] [onReturnApduResultWithPkcs7Padding] isSuccess : " + isSuccess + ", apdu : " + apdu);
        this.mainHandler.post(new ApduPkcs7ResultNotifier(this, isSuccess, apdu));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnPrintResult(final PrintResult printResult) {
        Logger.debug("[WisePadController] [onReturnPrintResult] printResult : " + printResult);
        this.mainHandler.post(new PrintResultNotifier(this, printResult));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnAmount(final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnAmount] data : " + data);
        this.mainHandler.post(new AmountNotifier(this, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new UpdateGprsSettingsResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {
        Logger.debug("[WisePadController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
        this.mainHandler.post(new UpdateTerminalSettingResultNotifier(this, terminalSettingStatus));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new UpdateWiFiSettingsResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnReadGprsSettingsResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new ReadGprsSettingsResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnReadTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus, final String value) {
        Logger.debug("[WisePadController] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
        this.mainHandler.post(new ReadTerminalSettingResultNotifier(this, terminalSettingStatus, value));
    }

    /**
     * Callback from SDK
     */
    protected final void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new ReadWiFiSettingsResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnEnableInputAmountResult(final boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
        this.mainHandler.post(new EnableInputAmountNotifier(this, isSuccess));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnDisableInputAmountResult(final boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
        this.mainHandler.post(new DisableInputAmountNotifier(this, isSuccess));
    }

    /**
     * Callback from SDK.
     */
    protected final void onPrintDataCancelled() {
        Logger.debug("[WisePadController] [onPrintDataCancelled]");
        this.mainHandler.post(new PrintDataCancelledNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onPrintDataEnd() {
        Logger.debug("[WisePadController] [onPrintDataEnd]");
        this.mainHandler.post(new PrintDataEndNotifier(this));
    }

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable data) {
		Logger.debug("[WisePadController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
		this.mainHandler.post(new KeyExchangeResultNotifier(this, isSuccess, data));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onRequestPanConfirm() {
		Logger.debug("[WisePadController] [onRequestPanConfirm]");
		this.mainHandler.post(new PanConfirmRequestNotifier(this));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnPanConfirmResult(final boolean value) {
		Logger.debug("[WisePadController] [onReturnPanConfirmResult]");
		this.mainHandler.post(new PanConfirmResultNotifier(this, value));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable data) {
		Logger.debug("[WisePadController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + data);
		this.mainHandler.post(new InjectMasterKeyResultNotifier(this, isSuccess, data));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnIntegrityCheckResult(final boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		this.mainHandler.post(new IntegrityCheckResultNotifier(this, isSuccess));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnDisableInjectMasterKey(final boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		this.mainHandler.post(new NoOpTask(this));
	}

    /**
     * Callback from SDK.
     */
    protected final void onRequestSetAmount() {
        // If setAmount already stored a transaction type, the amount goes out at once with no
        // listener call. Otherwise the flag is set and the listener is asked, and the next
        // setAmount sends the amount directly.
        Logger.debug("[WisePadController] [onRequestSetAmount]");
        if (transactionType != null) {
            sendSetAmountCommand();
            return;
        }

        amountRequested = true;
        this.mainHandler.post(new SetAmountRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestSelectApplication(final ArrayList appList) {
        Logger.debug("[WisePadController] [onRequestSelectApplication] appList : " + appList);
        // Recorded so that selectApplication can range-check the index the user picks.
        applicationCount = appList.size();
        this.mainHandler.post(new SelectApplicationRequestNotifier(this, appList));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestPinEntry(final PinEntrySource pinEntrySource) {
        Logger.debug("[WisePadController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        this.mainHandler.post(new PinEntryRequestNotifier(this, pinEntrySource));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestCheckServerConnectivity() {
        Logger.debug("[WisePadController] [onRequestCheckServerConnectivity]");
        this.mainHandler.post(new CheckServerConnectivityRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestOnlineProcess(final String tlvString) {
        Logger.debug("[WisePadController] [onRequestOnlineProcess] tlv : " + tlvString);
        this.mainHandler.post(new OnlineProcessRequestNotifier(this, tlvString));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestTerminalTime() {
        Logger.debug("[WisePadController] [onRequestTerminalTime]");
        this.mainHandler.post(new TerminalTimeRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestDisplayText(final DisplayText source) {
        Logger.debug("[WisePadController] [onRequestDisplayText] displayText : " + source);
        this.mainHandler.post(new DisplayTextRequestNotifier(this, source));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestDisplayAsterisk(final int count) {
        Logger.debug("[WisePadController] [onRequestDisplayAsterisk] numofAsterisk : " + count);
        this.mainHandler.post(new DisplayAsteriskRequestNotifier(this, count));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestClearDisplay() {
        Logger.debug("[WisePadController] [onRequestClearDisplay]");
        this.mainHandler.post(new ClearDisplayRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestReferProcess(final String pan) {
        Logger.debug("[WisePadController] [onRequestReferProcess] pan : " + pan);
        this.mainHandler.post(new ReferProcessRequestNotifier(this, pan));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestAdviceProcess(final String tlvString) {
        Logger.debug("[WisePadController] [onRequestAdviceProcess] resultTable : " + tlvString);
        this.mainHandler.post(new AdviceProcessRequestNotifier(this, tlvString));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestFinalConfirm() {
        Logger.debug("[WisePadController] [onRequestFinalConfirm]");
        this.mainHandler.post(new FinalConfirmRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestVerifyID(final String tlvString) {
        Logger.debug("[WisePadController] [onRequestVerifyID] tlv : " + tlvString);
        this.mainHandler.post(new VerifyIdRequestNotifier(this, tlvString));
    }

    /**
     * Callback from SDK
     */
    protected final void onWaitingForCard(final WisePadController.CheckCardMode checkCardMode) {
        Logger.debug("[WisePadController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        this.mainHandler.post(new CheckCardWaitingNotifier(this, checkCardMode));
    }

    /**
     * Callback from SDK.
     */
    protected final void onWaitingReprintOrPrintNext() {
        Logger.debug("[WisePadController] [onWaitingReprintOrPrintNext]");
        this.mainHandler.post(new ReprintOrPrintNextNotifier(this));
    }

    /**
     * Callback from SDK
     */
    protected final void onRequestPrintData(final int index, final boolean isReprint) {
        Logger.debug("[WisePadController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        this.mainHandler.post(new PrintDataRequestNotifier(this, index, isReprint));
    }

    /**
     * Callback from SDK.
     */
    protected final void onBatteryLow(final WisePadController.BatteryStatus batteryStatus) {
        Logger.debug("[WisePadController] [onBatteryLow] batteryStatus : " + batteryStatus);
        this.mainHandler.post(new BatteryLowNotifier(this, batteryStatus));
    }

    /**
     * Callback from SDK.
     */
    protected static void onBTv2DeviceNotFound() {
        Logger.debug("[WisePadController] [onBTv2DeviceNotFound]");
    }

    /**
     * Callback from SDK.
     */
    private void onAudioDeviceNotFound() {
        // Private; the local request methods call it when the mode is AUDIO but isAudioReady is
        // false.
        Logger.debug("[WisePadController] [onAudioDeviceNotFound]");
        this.mainHandler.post(new AudioDeviceNotFoundNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onDevicePlugged() {
        Logger.debug("[WisePadController] [onDevicePlugged]");
        this.mainHandler.post(new DevicePluggedNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onDeviceUnplugged() {
        Logger.debug("[WisePadController] [onDeviceUnplugged]");
        // bridgeEnabled is cleared and the audio channel stopped before the listener hears of the
        // unplug. connectionMode stays AUDIO, so stopAudio is still needed to leave audio mode.
        bridgeEnabled = false;
        audioChannel.stop();
        this.mainHandler.post(new DeviceUnpluggedNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onSessionInitialized() {
        Logger.debug("[WisePadController] [onSessionInitialized]");
        this.mainHandler.post(new SessionInitializedNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onSessionError(final WisePadController.SessionError sessionError, final String errorMessage) {
        // Each of the four session errors posts its own task first. After that, any error, known
        // or not, reaches SessionErrorCallbackTask.
        Logger.debug("[WisePadController] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
        if (sessionError == WisePadController.SessionError.SessionError_SessionNotInitialized) {
            this.mainHandler.post(new SessionNotInitializedTask(this));
        } else if (sessionError == WisePadController.SessionError.SessionError_FirmwareNotSupported) {
            this.mainHandler.post(new FirmwareNotSupportedTask(this));
        } else if (sessionError == WisePadController.SessionError.SessionError_InvalidSession) {
            this.mainHandler.post(new InvalidSessionTask(this));
		} else if (sessionError == WisePadController.SessionError.SessionError_InvalidVendorToken) {
			try {
				this.mainHandler.post(new InvalidVendorTokenTask(this));
			} catch (Throwable ignored) {
			}
		}
        this.mainHandler.post(new SessionErrorCallbackTask(this, sessionError, errorMessage));
    }

    /**
     * Callback from SDK.
     */
    protected final void onError(final WisePadController.Error errorState, final String errorMessage) {
        // Some error types post an extra task first. Every error posts ErrorCallbackTask last, so
        // on the main thread the extra task runs before the listener's general error task.
        Logger.debug("[WisePadController] [onError] errorState : " + errorState + ", errorMessage" + errorMessage);

        if (errorState == WisePadController.Error.COMM_ERROR) {
            this.mainHandler.post(new CommunicationErrorTask(this));
        }

        if (errorState == WisePadController.Error.CRC_ERROR) {
            this.mainHandler.post(new OtaCrcErrorReporter(this));
        }

        if (errorState == WisePadController.Error.DEVICE_BUSY) {
            this.mainHandler.post(new OtaDeviceBusyReporter(this));
        }

        if (errorState == WisePadController.Error.INPUT_INVALID) {
            this.mainHandler.post(new OtaInputInvalidReporter(this));
        }

        if (errorState == WisePadController.Error.UNKNOWN) {
            this.mainHandler.post(new OtaUnknownErrorReporter(this));
        }

        if (errorState == Error.CMD_NOT_AVAILABLE) {
            this.mainHandler.post(new OtaUnsupportedDeviceReporter(this));
        }

        if (errorState == Error.TIMEOUT) {
            this.mainHandler.post(new DeviceTimeoutTask(this));
        }
        this.mainHandler.post(new ErrorCallbackTask(this, errorState, errorMessage));
    }

    protected static void noOp() {

    }

    /**
     * A listener is required on every call, but a context only when no instance exists yet; later
     * calls ignore it. The instance is shared by the whole process, so a second caller takes over
     * the first caller's listener.
     */
    public static WisePadController getInstance(final Context context, final WisePadController.WisePadControllerListener listener) {
        Logger.debug("[WisePadController] [getInstance] context : " + context + ", listener : " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("WisePadControllerListener cannot be null");
        }

        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }

            instance = new WisePadController(context, listener);
        } else {
            WisePadController.listener = listener;
        }
        return instance;
    }

    public void getDeviceInfo() {
        Logger.debug("[WisePadController] [getDeviceInfo]");
        if (bridgeEnabled) {
            bridge.getDeviceInfo();
            return;
        }

        if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
            onAudioDeviceNotFound();
            return;
        }

        commandQueue.reset();
        // A request of the app's own ends OTA mode, so its reply goes to the listener.
        otaMode = false;
        // Command 8 carrying only the prefix byte. internalFunction4 sends the same packet with
        // otaMode set.
        sendCommand(new CommandPacket((byte) 8, new byte[] { commandPrefix }));
    }

    /**
     * Sends the transaction information to the device.
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        boolean result;
        Logger.debug("[WisePadController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + currencyCharacters);
        // On the bridge the values pass through unchecked, except that the transaction type must
        // map to a bridge enum; the bridge's own result is returned.
        if (bridgeEnabled) {
            Hashtable data = new Hashtable();
            data.put("amount", amount);
            data.put("cashbackAmount", cashbackAmount);
            data.put("currencyCode", currencyCode);
            TransactionTypeEnum transactionTypeEnum = EnumMapper.toTransactionTypeEnum(transactionType);
            if (transactionTypeEnum == null) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            data.put("transactionType", transactionTypeEnum);
            if (currencyCharacters != null) {
                data.put("currencyCharacters", EnumMapper.toCurrencyCharacterTypes(currencyCharacters));
            }
            return bridge.setAmount(data);
        }

        // Returns true without sending anything; the listener learns of it through
        // onAudioDeviceNotFound.
        if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
            onAudioDeviceNotFound();
            return true;
        }

        // Empty or null amounts become "0", and commas become dots below, so "12,50" is read as
        // 12.50.
        if (amount == null || amount.equals("")) {
            amount = "0";
        }
        if (cashbackAmount == null || cashbackAmount.equals("")) {
            cashbackAmount = "0";
        }

        amount = amount.replaceAll(",", ".");
        cashbackAmount = cashbackAmount.replaceAll(",", ".");
        // The code is padded to four characters before it is decoded: "840" becomes "0840".
        while (currencyCode.length() < 4) {
            currencyCode = "0" + currencyCode;
        }
        try {
            // The padded code must decode to exactly two bytes, so more than four characters, or
            // bad hex, is INPUT_INVALID.
            byte[] currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
            if (currencyCodeBytes.length != 2) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
        } catch (Exception e) {
            onError(Error.INPUT_INVALID, "");
            return false;
        }

        if (transactionType == null) {
            onError(Error.INPUT_INVALID, "");
            return false;
        }

        // A code missing from the table is rejected with INPUT_INVALID by the final else.
        if (CURRENCY_EXPONENTS.containsKey(currencyCode)) {
            int exponent = (Integer) CURRENCY_EXPONENTS.get(currencyCode);
            if (currencyCharacters != null) {
                // When given, one to three currency characters are allowed; null is also accepted.
                if (currencyCharacters.length <= 0 || currencyCharacters.length > 3) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
            }

            // The pattern bounds the digits to fit the twelve that sendSetAmountCommand writes.
            // With exponent 2 it is \d{1,10}(\.\d{1,2})?. "12.345" therefore fails with
            // INPUT_INVALID_FORMAT for a two-digit currency, as does a leading dot such as ".5".
            String regEx;
            if (exponent > 0) {
                regEx = "\\d{1," + (12 - exponent) + "}(\\.\\d{1," + exponent + "})?";
            } else {
                regEx = "\\d{1,12}";
            }
            if (!Pattern.matches(regEx, amount)) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }

            double amount2 = Double.parseDouble(amount);
            if (!Pattern.matches(regEx, cashbackAmount)) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }

            double cashbackAmount2 = Double.parseDouble(cashbackAmount);
            // Goods, services, transfer, payment and refund need a positive amount and no
            // cashback. Cashback needs a positive cashback amount. Inquiry, void and reversal skip
            // both checks.
            if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND) {
                if (amount2 <= 0) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }

                if (cashbackAmount2 > 0) {
                    onError(Error.CASHBACK_NOT_SUPPORTED, "");
                    return false;
                }
            } else if (transactionType == TransactionType.CASHBACK) {
                if (cashbackAmount2 <= 0) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
            }
            // A zero value such as "0.00" is stored as "0"; any other value keeps the caller's
            // text, after the comma conversion.
            WisePadController.amount = amount2 == 0 ? "0" : amount;
            WisePadController.cashbackAmount = cashbackAmount2 == 0 ? "0" : cashbackAmount;
            WisePadController.currencyCode = currencyCode;
            WisePadController.transactionType = transactionType;
            WisePadController.currencyCharacters = currencyCharacters;
            // amountRequested is set by onRequestSetAmount when the device asked for an amount before one
            // was known. In that case the reply goes straight out. Otherwise command 124 starts
            // the exchange and the device asks again later.
            if (amountRequested) {
                sendSetAmountCommand();
            } else {
                commandQueue.reset();
                result = sendCommand(new CommandPacket((byte) 124, new byte[]{commandPrefix}));
                if (!result) {
                    onError(Error.DEVICE_BUSY, "");
                }
            }
            return true;
        } else {
            onError(Error.INPUT_INVALID, "");
            return false;
        }
    }

    /**
     * Sending the command to cancel the transaction information to the device.
     */
    public void cancelSetAmount() {
        boolean result;
        Logger.debug("[WisePadController] [cancelSetAmount]");
        if (bridgeEnabled) {
            bridge.cancelSetAmount();
            return;
        }

        if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
            onAudioDeviceNotFound();
            return;
        }

        // Clears the same fields as clearAmount, plus amountRequested, before the command goes
        // out, so nothing stays pending even if the send fails.
        amountRequested = false;
        amount = "0";
        cashbackAmount = "0";
        currencyCode = "";
        transactionType = null;
        result = sendCommand(new CommandPacket((byte) 4, new byte[]{(byte) 0xf4}));
        if (!result) {
            onError(Error.DEVICE_BUSY, "");
        }
    }

    /**
     * Sending the command to check the card.
     */
    public void checkCard() {
        boolean result;
        Logger.debug("[WisePadController] [checkCard]");
        if (bridgeEnabled) {
            // The bridge gets SWIPE_OR_INSERT. Locally, command 122 (0x7a) carries just the
            // prefix, which is what SWIPE_OR_INSERT sends in checkCard(Hashtable).
            Hashtable data = new Hashtable();
            data.put("checkCardMode", CheckCardModeType.SWIPE_OR_INSERT);
            bridge.checkCard(data);
            return;
        } else {
            if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
                onAudioDeviceNotFound();
                return;
            }
            commandQueue.reset();
            result = sendCommand(new CommandPacket((byte) 122, new byte[]{commandPrefix}));
            if (!result) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
            return;
        }
    }

    /**
     * Sending the command to check the card.
     */
    public void checkCard(Hashtable hashtable) {
        boolean result;
        Logger.debug("[WisePadController] [checkCard] data : " + hashtable);
        // On the bridge, the mode is converted, with SWIPE_OR_INSERT as the default, and the
        // listed optional keys are copied as they are; any other key is dropped.
        if (bridgeEnabled) {
            Hashtable data = new Hashtable();
            if (hashtable.containsKey("checkCardMode")) {
                CheckCardMode checkCardMode;
                try {
                    // A value of the wrong type fails the cast and is reported as INPUT_INVALID.
                    checkCardMode = (CheckCardMode) hashtable.get("checkCardMode");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                CheckCardModeType checkCardModeType = EnumMapper.toCheckCardModeType(checkCardMode);
                if (checkCardModeType == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                data.put("checkCardMode", checkCardModeType);
            } else {
                data.put("checkCardMode", CheckCardModeType.SWIPE_OR_INSERT);
            }
            if (hashtable.containsKey("checkCardTimeout")) {
                data.put("checkCardTimeout", hashtable.get("checkCardTimeout"));
            }
            if (hashtable.containsKey("orderID")) {
                data.put("orderID", hashtable.get("orderID"));
            }
            if (hashtable.containsKey("randomNumber")) {
                data.put("randomNumber", hashtable.get("randomNumber"));
            }
            if (hashtable.containsKey("encPinKey")) {
                data.put("encPinKey", hashtable.get("encPinKey"));
            }
            if (hashtable.containsKey("encDataKey")) {
                data.put("encDataKey", hashtable.get("encDataKey"));
            }
            if (hashtable.containsKey("encMacKey")) {
                data.put("encMacKey", hashtable.get("encMacKey"));
            }
            if (hashtable.containsKey("amount")) {
                data.put("amount", hashtable.get("amount"));
            }
            if (hashtable.containsKey("data")) {
                data.put("data", hashtable.get("data"));
            }
            bridge.checkCard(data);
            return;
        } else {
            CheckCardMode checkCardMode2;
            try {
                // When no mode is given, swipe or insert is used, as on the bridge path.
                checkCardMode2 = hashtable.containsKey("checkCardMode") ? (CheckCardMode) hashtable.get("checkCardMode") : CheckCardMode.SWIPE_OR_INSERT;
            } catch (Exception e2) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
                onAudioDeviceNotFound();
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The payload is the prefix plus one mode byte for INSERT or SWIPE. SWIPE_OR_INSERT
            // and every other mode send the prefix alone, so INSERT gives {prefix, 0x02}.
            baos.write(commandPrefix);
            // Append the reader mode byte for the requested card mode
            switch (getCheckCardModeMap()[checkCardMode2.ordinal()]) {
                case 2:
                    baos.write(0x02);
                    break;
                case 3:
                    baos.write(0x01);
                    break;
            }
            commandQueue.reset();
            result = sendCommand(new CommandPacket((byte) 122, baos.toByteArray()));
            if (!result) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
            return;
        }
    }

    /**
     * The mode byte checkCard(Hashtable) appends for each CheckCardMode: 1 = SWIPE_OR_INSERT (no
     * byte), 2 = INSERT (0x02), 3 = SWIPE (0x01); any other mode is 0 and adds no byte.
     */
    private static int[] getCheckCardModeMap() {
        // Sized from values(), so a new mode needs no change here and maps to 0, sending no mode
        // byte.
        if (checkCardModeMap == null) {
            int[] map = new int[CheckCardMode.values().length];
            map[CheckCardMode.SWIPE_OR_INSERT.ordinal()] = 1;
            map[CheckCardMode.INSERT.ordinal()] = 2;
            map[CheckCardMode.SWIPE.ordinal()] = 3;
            checkCardModeMap = map;
        }
        return checkCardModeMap;
    }

	public void startSwipe() {
		Logger.debug("[WisePadController] [startSwipe]");
		// The bridge gets a SWIPE check card request. Locally, command 0xfa goes out with the
		// prefix alone.
		if (bridgeEnabled) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("checkCardMode", CheckCardModeType.SWIPE);
			bridge.checkCard(data);
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		field = new byte[] { commandPrefix };

		if (!sendCommand(new CommandPacket((byte) 0xfa, field))) {
			onError(Error.DEVICE_BUSY, "");
		}

	}

	public void cancelCheckCard() {
		Logger.debug("[WisePadController] [cancelCheckCard]");
		if (bridgeEnabled) {
			bridge.cancelCheckCard();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		// Command 0x7e is 126, which handleResponse reports back through
		// onReturnCancelCheckCardResult. It is sent with a null payload.
		commandQueue.reset();

		if (!sendCommand(new CommandPacket((byte) 0x7e, null))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void startPinEntry(Hashtable<String, Object> data) {
		Logger.debug("[WisePadController] [startPinEntry] data : " + data);
		// The bridge receives only randomNumber, pinEntryTimeout and pan from the caller's table.
		if (bridgeEnabled) {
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
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		// A pan entry is wrapped as TLV tag DF03 after the prefix. A null pan value leaves the TLV
		// text empty, so only the prefix is sent.
		if (data.containsKey("pan")) {
			String dataStr = "";
			try {
				Object objPan = data.get("pan");
				if (objPan != null) {
					String pan = HexUtil.buildTlv(objPan, "DF03");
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

			byte[] tempField = HexUtil.hexToBytes(dataStr);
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
		Logger.debug("[WisePadController] [cancelPinEntry]");
		if (bridgeEnabled) {
			bridge.cancelPinEntry();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		// Cancel and bypass both use command 0x0a without the prefix: 0xfe cancels and 0xff
		// bypasses.
		field = new byte[] { (byte) 0xfe };

		if (!sendCommand(new CommandPacket((byte) 0x0a, field))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void bypassPinEntry() {
		Logger.debug("[WisePadController] [bypassPinEntry]");
		if (bridgeEnabled) {
			bridge.bypassPinEntry();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		commandQueue.reset();

		if (!sendCommand(new CommandPacket((byte) 0x0a, new byte[] { (byte) 0xff }))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void sendPinEntryResult(String hexPinBlock) {
		Logger.debug("[WisePadController] [sendPinEntryResult]");
		// Bridge only; without a bridge the request is reported as unavailable.
		if (bridgeEnabled) {
			bridge.sendPinEntryResult(hexPinBlock);
		}
		else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void startGetPhoneNumber() {
		Logger.debug("[WisePadController] [startGetPhoneNumber]");
		if (bridgeEnabled) {
			bridge.startGetPhoneNumber();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		// 0x72 starts phone number entry and 0x74 cancels it; both carry the prefix alone.
		field = new byte[] { commandPrefix };

		if (!sendCommand(new CommandPacket((byte) 0x72, field))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void cancelGetPhoneNumber() {
		Logger.debug("[WisePadController] [cancelGetPhoneNumber]");
		if (bridgeEnabled) {
			bridge.cancelGetPhoneNumber();
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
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
		Logger.debug("[WisePadController] [startEmv] emvOption : " + emvOption);
		if (bridgeEnabled) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			switch (emvOption) {
			case START:
				data.put("emvOption", EmvOptionType.START);
				break;
			case START_WITH_FORCE_ONLINE:
				data.put("emvOption", EmvOptionType.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(Error.INPUT_INVALID, "");
				break;
			}
			// This overload always asks the bridge for INSERT mode.
			data.put("checkCardMode", CheckCardModeType.INSERT);
			bridge.startEmv(data);
			return;
		}
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] field;

		commandQueue.reset();

		// The local payload is {prefix, 0} for START and {prefix, 1} for forced online, sent as
		// command 0x86.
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
		Logger.debug("[WisePadController] [startEmv] data : " + data);
		if (bridgeEnabled) {
			Hashtable<String, Object> dataTemp = new Hashtable<String, Object>();
			EmvOption emvOption = null;
			// emvOption may be missing, an EmvOption, or the text "", "START" or
			// "START_WITH_FORCE_ONLINE"; anything else is INPUT_INVALID. The local path below
			// repeats the same parsing.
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
			// currencyCharacters must be a CurrencyCharacter array, and transactionType and
			// checkCardMode must convert to bridge enums. The other optional keys are copied
			// unchecked.
			if (data.containsKey("currencyCharacters")) {
				Object obj = data.get("currencyCharacters");
				if (obj instanceof CurrencyCharacter[]) {
					dataTemp.put("currencyCharacters", EnumMapper.toCurrencyCharacterTypes((CurrencyCharacter[]) obj));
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
					t = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				TransactionTypeEnum result = EnumMapper.toTransactionTypeEnum(t);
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
				CheckCardModeType result = EnumMapper.toCheckCardModeType(m);
				if (result != null) {
					dataTemp.put("checkCardMode", result);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			else {
				// With no checkCardMode, the bridge is told INSERT, as in the other overload.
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
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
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

			// The TLV list always starts with DF39 built from the value 100. The other tags follow
			// in a fixed order, and each only when its key is present. A TLV that cannot be built,
			// or any exception, is INPUT_INVALID and nothing is sent.
			tempStr = HexUtil.buildTlv(100, "DF39");
			dataStr += tempStr;
			try {

				Object objCheckCardTimeout = data.get("checkCardTimeout");
				if (objCheckCardTimeout != null) {
					String checkCardTimeout = HexUtil.buildTlv(objCheckCardTimeout, "DF60");
					if (checkCardTimeout != null) {
						dataStr += checkCardTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objPinEntryTimeout = data.get("pinEntryTimeout");
				if (objPinEntryTimeout != null) {
					String pinEntryTimeout = HexUtil.buildTlv(objPinEntryTimeout, "DF61");
					if (pinEntryTimeout != null) {
						dataStr += pinEntryTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objSelectApplicationTimeout = data.get("selectApplicationTimeout");
				if (objSelectApplicationTimeout != null) {
					String selectApplicationTimeout = HexUtil.buildTlv(objSelectApplicationTimeout, "DF64");
					if (selectApplicationTimeout != null) {
						dataStr += selectApplicationTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objSetAmountTimeout = data.get("setAmountTimeout");
				if (objSetAmountTimeout != null) {
					String setAmountTimeout = HexUtil.buildTlv(objSetAmountTimeout, "DF65");
					if (setAmountTimeout != null) {
						dataStr += setAmountTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objOnlineProcessTimeout = data.get("onlineProcessTimeout");
				if (objOnlineProcessTimeout != null) {
					String onlineProcessTimeout = HexUtil.buildTlv(objOnlineProcessTimeout, "DF67");
					if (onlineProcessTimeout != null) {
						dataStr += onlineProcessTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objFinalConfirmTimeout = data.get("finalConfirmTimeout");
				if (objFinalConfirmTimeout != null) {
					String finalConfirmTimeout = HexUtil.buildTlv(objFinalConfirmTimeout, "DF68");
					if (finalConfirmTimeout != null) {
						dataStr += finalConfirmTimeout;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objSystemRef = data.get("systemRef");
				if (objSystemRef != null) {
					String systemRef = HexUtil.buildTlv(objSystemRef, "DF8236");
					if (systemRef != null) {
						// systemRef must be 24 hex characters (12 bytes), transactionDate 4 (2
						// bytes) and authCode 12 (6 bytes). The String cast throws for another
						// type, and the catch below reports that as INPUT_INVALID.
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
					String transactionNo = HexUtil.buildTlv(objTransactionNo, "DF826C");
					if (transactionNo != null) {
						dataStr += transactionNo;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objTransactionDate = data.get("transactionDate");
				if (objTransactionDate != null) {
					String transactionDate = HexUtil.buildTlv(objTransactionDate, "DF826D");
					if (transactionDate != null) {
						String temp = (String) objTransactionDate;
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
					String voidType = HexUtil.buildTlv(objVoidType, "DF8234");
					if (voidType != null) {
						dataStr += voidType;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				Object objAuthCode = data.get("authCode");
				if (objAuthCode != null) {
					String authCode = HexUtil.buildTlv(objAuthCode, "DF8235");
					if (authCode != null) {
						String temp = (String) objAuthCode;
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
					String checkCardMode = HexUtil.buildTlv(objCheckCardMode, "DF0E");
					if (checkCardMode != null) {
						dataStr += checkCardMode;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				// When either amount is present, TlvUtil.amountToTlv encodes it together with the
				// currency code and transaction type. A currency code alone adds nothing.
				Object objAmount = data.get("amount");
				Object objCashbackAmount = data.get("cashbackAmount");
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
					String currencyCharacters = HexUtil.buildTlv(objCurrencyCharacters, "DF32");
					if (currencyCharacters != null) {
						dataStr += currencyCharacters;
					} else {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				}

				// cardScheme is read only on this path; the bridge path above does not copy it.
				Object objCardScheme = data.get("cardScheme");
				if (objCardScheme != null) {
					String cardScheme = HexUtil.buildTlv(objCardScheme, "DF8318");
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
			// The field is the prefix, the option byte, then the TLV bytes.
			byte[] tempField = HexUtil.hexToBytes(dataStr);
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
			// Below the threshold, or while pendingData is null, the table is ignored apart from
			// emvOption.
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

	/**
	 * Selects an application from the application list to be used
	 * @param index The index of the application displayed on the screen
	 */
	public void selectApplication(int index){
		Logger.debug("[WisePadController] [selectApplication] index : " + index);
		if(bridgeEnabled){
			bridge.selectApplication(index);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		// Indexes are 0-based here and 1-based on the wire: index 0 sends 1, while 0 itself is the
		// cancel value used by cancelSelectApplication. An out-of-range index reports
		// INPUT_OUT_OF_RANGE and also cancels the selection.
		if (index < 0 || index >= applicationCount) {
			onError(Error.INPUT_OUT_OF_RANGE, "");
			cancelSelectApplication();
			return;
		}

		byte[] data = new byte[1];
		data[0] = (byte) (index+1);
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x06,data));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Cancels the process of selecting an application from the application list
	 */
	public void cancelSelectApplication(){
		Logger.debug("[WisePadController] [cancelSelectApplication]");
		if(bridgeEnabled){
			bridge.cancelSelectApplication();
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] data = new byte[1];
		data[0] = 0x00;
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x06,data));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends information to indicate if server connectivity is successful or not
	 * @param isConnected True if server connectivity is successful, false otherwise
	 */
	public void sendServerConnectivity(boolean isConnected){
		Logger.debug("[WisePadController] [sendServerConnectivity] isConnected : " + isConnected);
		// Does nothing on the bridge, with no error reported.
		if(bridgeEnabled) return;

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		byte[] data = new byte[1];
		// The encoding is inverted from the boolean: 0 means connected and 1 means not connected.
		data[0] = isConnected?(byte)0x00:(byte)0x01;
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x0c,data));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends information of online process results
	 * @param onlineProcessResult The information of the online process results
	 */
	public void sendOnlineProcessResult(String onlineProcessResult) {
		Logger.debug("[WisePadController] [sendOnlineProcessResult] tlv : " + onlineProcessResult);
		if(bridgeEnabled){
			bridge.sendOnlineProcessResult(onlineProcessResult);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		boolean isCmdSent;
		// A hex TLV string is sent as bytes without the prefix; null sends command 0x12 with no
		// payload.
		if(onlineProcessResult != null){
			isCmdSent = sendCommand(new CommandPacket((byte)0x12,HexUtil.hexToBytes(onlineProcessResult)));
		}
		else{
			isCmdSent = sendCommand(new CommandPacket((byte)0x12,null));
		}

		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends the result of the referral process
	 * @param referralResult The referral result
	 */
	@Deprecated
	public void sendReferProcessResult(ReferralResult referralResult) {
		Logger.debug("[WisePadController] [sendReferProcessResult] referalResult : " + referralResult);
		if(bridgeEnabled){
			onError(Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		// APPROVED and a null result both send 0 and DECLINED sends 1; cancelReferProcess sends 2
		// on the same command 0x1c.
		byte data = 0x00;
		if(referralResult == ReferralResult.APPROVED){
			data = 0x00;
		}
		else if(referralResult == ReferralResult.DECLINED){
			data = 0x01;
		}
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x1c,new byte[]{data}));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Cancels the referral process
	 */
	@Deprecated
	public void cancelReferProcess(){
		Logger.debug("[WisePadController] [cancelReferProcess]");
		if(bridgeEnabled){
			onError(Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x1c,new byte[]{0x02}));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends the terminal time to the device
	 * @param terminalTime String to indicate the terminal time in the format of "YYMMDDhhmmss".
	 */
	public void sendTerminalTime(String terminalTime){
		Logger.debug("[WisePadController] [sendTerminalTime] terminalTime : " + terminalTime);
		if(bridgeEnabled) {
			bridge.sendTerminalTime(terminalTime);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		// Twelve digits are required, read as six decimal pairs of one byte each: "123456789012"
		// gives bytes 12, 34, 56, 78, 90, 12. A pair that is not a number throws, and that is
		// reported as INPUT_INVALID_FORMAT.
		if(terminalTime.length() != 12){
			onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}

		byte[] byteData;
		try {
			byteData = new byte[terminalTime.length()/2];
			// i moves on by two each pass, once in the body and once in the header, so each pair
			// is read once.
			for(int i = 0; i < terminalTime.length()-1; i++){
				byteData[i/2] = (byte)Integer.parseInt(terminalTime.substring(i, i+2));
				i++;
			}
		} catch (Exception e) {
			onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x80,byteData));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends information of the final confirm process results, indicating whether the final confirmation by the operator is successful or not
	 * @param isConfirmed True if the final confirmation is successful, false otherwise
	 */
	public void sendFinalConfirmResult(boolean isConfirmed) {
		Logger.debug("[WisePadController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);
		if(bridgeEnabled) {
			bridge.sendFinalConfirmResult(isConfirmed);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		boolean isCmdSent;
		// new byte[1] holds a single zero: 0 confirms and 1 rejects. sendVerifyIDResult uses the
		// same encoding on command 0x44.
		if(isConfirmed){
			isCmdSent = sendCommand(new CommandPacket((byte)0x24,new byte[1]));
		}
		else{
			isCmdSent = sendCommand(new CommandPacket((byte)0x24,new byte[]{1}));
		}

		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Sends the result of the ID verification to the device
	 * @param isSuccess True if the verification is successful, false otherwise
	 */
	public void sendVerifyIDResult(boolean isSuccess) {
		Logger.debug("[WisePadController] [sendVerifyIDResult] isSuccess : " + isSuccess);
		if(bridgeEnabled) {
			bridge.sendVerifyIdResult(isSuccess);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		boolean isCmdSent;
		if(isSuccess){
			isCmdSent = sendCommand(new CommandPacket((byte)0x44,new byte[1]));
		}
		else{
			isCmdSent = sendCommand(new CommandPacket((byte)0x44,new byte[]{1}));
		}

		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Prints out the transaction receipt
	 * @param numOfReceipt The quantity of receipts printed each time the print command is executed.
	 * @param reprintTimeout The total allowed cumulative reprint time in minutes, which is from the first time the print command is requested.
	 */
	public void startPrinting(int numOfReceipt, int reprintTimeout) {
		Logger.debug("[WisePadController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintTimeout : " + reprintTimeout);
		if(bridgeEnabled) {
			Hashtable emvOptions = new Hashtable();
			emvOptions.put("numOfReceipt", numOfReceipt);
			emvOptions.put("reprintTimeout", reprintTimeout);
			bridge.startPrinting(emvOptions);
			return;
		}
		// Printing, the GPRS and Wi-Fi settings, the logs and several other requests exist only on
		// the bridge; locally they report CMD_NOT_AVAILABLE.
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Sends the print data to the device, and the device must be in printing mode
	 * @param printData The print data. The data structure is in the formatted TLV.
	 */
	public void sendPrintData(byte[] printData) {
		Logger.debug("[WisePadController] [sendPrintData] data : " + printData);
		if(bridgeEnabled) {
			bridge.sendPrintData(printData);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Instructs the reader to read the amount from numeric pad
	 * @param currencyCode The ISO 4217 standard three digit currency code
	 * @param currencyCharacters The currency characters to be used in value display on the LCD screen of the device
	 */
	public void enableInputAmount(String currencyCode, CurrencyCharacter[] currencyCharacters) {
		Logger.debug("[WisePadController] [enableInputAmount] currencyCode : " + currencyCode + ", currencyCharacters : " + currencyCharacters);

		// On the bridge, the code and characters are passed on without the checks made below.
		if(bridgeEnabled) {
			Hashtable emvOptions = new Hashtable();
			emvOptions.put("currencyCode", currencyCode);
			emvOptions.put("currencyCharacters", EnumMapper.toCurrencyCharacterTypes(currencyCharacters));
			bridge.enableInputAmount(emvOptions);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		// Left-pads to four hex digits so the code fills exactly two bytes, for example "840"
		// becomes "0840", which gives 0x08 0x40. The padded form is also the key used for the
		// CURRENCY_EXPONENTS lookup, so the padding must happen before that lookup.
		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}

		byte[] currencyCodeBytes;
		try {
			currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
			if (currencyCodeBytes.length != 2) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		if (CURRENCY_EXPONENTS.containsKey(currencyCode)) {
			int currencyExponent = (Integer)CURRENCY_EXPONENTS.get(currencyCode);
			// One to three characters are allowed. Null is accepted and becomes a single DOLLAR.
			if (currencyCharacters != null && (currencyCharacters.length <= 0 || currencyCharacters.length > 3)) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			CurrencyCharacter[] ccChars = currencyCharacters;
			if (ccChars == null) {
				ccChars = new CurrencyCharacter[]{CurrencyCharacter.DOLLAR};
			}

			// Set before sending, so handleResponse reports a reply to 0x5c as an enable result.
			altProtocol = true;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Payload: prefix, 0x00 for enable, the two currency bytes, the exponent, the
			// character count, then each character's bytes. For "840" with the default character
			// this is prefix, 00, 08, 40, 02, 01, then DOLLAR's bytes.
			output.write(commandPrefix);
			output.write((byte)0x00);
			output.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			output.write((byte)currencyExponent);
			output.write((byte)ccChars.length);
			for (int i = 0; i < ccChars.length; i++) {
				CurrencyCharacter cc = ccChars[i];
				byte[] ccBytes = (byte[]) CurrencyCharacterMap.characterBytes.get(cc);
				output.write(ccBytes, 0, ccBytes.length);
			}
			boolean isCmdSent = sendCommand(new CommandPacket((byte)0x5c,output.toByteArray()));
			if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
		} else {
			onError(Error.INPUT_INVALID, "");
		}
	}

	/**
	 * Instructs the reader to read the amount from numeric pad
	 * @param data The information needed to input amount
	 */
	public void enableInputAmount(Hashtable data) {
		Logger.debug("[WisePadController] [enableInputAmount] data : " + data);

        String currencyCode = "";
        CurrencyCharacter[] currencyCharacters = null;
        AmountInputType amountInputType = null;

        // Each key is read with its own cast, and a value of the wrong type is INPUT_INVALID; a
        // missing key yields null. amountInputType is used only on the local path, not by the
        // bridge.
        try {
            currencyCode = (String)data.get("currencyCode");
        } catch(Exception e) {
            onError(Error.INPUT_INVALID, "");
            return;
        }

        try {
            currencyCharacters = (CurrencyCharacter[])data.get("currencyCharacters");
        } catch(Exception e) {
            onError(Error.INPUT_INVALID, "");
            return;
        }

        try {
            amountInputType = (AmountInputType)data.get("amountInputType");
        } catch(Exception e) {
            onError(Error.INPUT_INVALID, "");
            return;
        }

		if(bridgeEnabled){
			Hashtable emvOptions = new Hashtable();
			emvOptions.put("currencyCode", currencyCode);
			emvOptions.put("currencyCharacters", EnumMapper.toCurrencyCharacterTypes(currencyCharacters));
			bridge.enableInputAmount(emvOptions);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}

		byte[] currencyCodeBytes;
		try {
			currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
			if (currencyCodeBytes.length != 2) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		if (CURRENCY_EXPONENTS.containsKey(currencyCode)) {
			int currencyExponent = (Integer)CURRENCY_EXPONENTS.get(currencyCode);
			if (currencyCharacters != null && (currencyCharacters.length <= 0 || currencyCharacters.length > 3)) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			CurrencyCharacter[] ccChars = currencyCharacters;
			if (ccChars == null) {
				ccChars = new CurrencyCharacter[]{CurrencyCharacter.DOLLAR};
			}

			altProtocol = true;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(commandPrefix);
			output.write((byte)0x00);
			output.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			output.write((byte)currencyExponent);
			output.write((byte)ccChars.length);
			for (int i = 0; i < ccChars.length; i++) {
				CurrencyCharacter cc = ccChars[i];
				byte[] ccBytes = (byte[]) CurrencyCharacterMap.characterBytes.get(cc);
				output.write(ccBytes, 0, ccBytes.length);
			}

            // if supporting amount input type
            if(compareBytes(pendingData, HexUtil.hexToBytes("0321")) >= 0) {
                // A null amountInputType adds nothing. Otherwise 0, 1 or 2 follows the character
                // bytes, and only when pendingData is at least 0x0321.
                if(amountInputType != null) {
					if(amountInputType == AmountInputType.AMOUNT_ONLY) {
						output.write(0x00);
					} else if(amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
						output.write(0x01);
					} else if(amountInputType == AmountInputType.CASHBACK_ONLY) {
						output.write(0x02);
					}
                }
            }

			boolean isCmdSent = sendCommand(new CommandPacket((byte)0x5c,output.toByteArray()));
			if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
		} else {
			onError(Error.INPUT_INVALID, "");
		}
	}

	/**
	 * Exits the amount input process to prevent continuing the next input amount process
	 */
	public void disableInputAmount() {
		Logger.debug("[WisePadController] [disableInputAmount]");
		if(bridgeEnabled) {
			bridge.disableInputAmount();
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		// Sends the prefix and 0x01 on the same command 0x5c. altProtocol false makes its reply
		// come back as a disable result.
		altProtocol = false;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(commandPrefix);
		output.write((byte)0x01);
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x5c,output.toByteArray()));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Updates the GPRS settings on the device
	 * @param gprsSettings The data structure includes the GPRS settings
	 */
	public void updateGprsSettings(Hashtable gprsSettings) {
		Logger.debug("[WisePadController] [updateGprsSettings] data : " + gprsSettings);
		if(bridgeEnabled) {
			bridge.startGprsConfig(gprsSettings);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Updates the terminal settings on the device
	 * @param tlv The data structure in the formatted TLV
	 */
	public void updateTerminalSetting(String tlv) {
		Logger.debug("[WisePadController] [updateTerminalSetting] tlv : " + tlv);
		if(bridgeEnabled) {
			bridge.updateTerminalSetting(tlv);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}
		// 480 hex characters is 240 bytes; the odd-length and hex checks follow, so the TLV parser
		// only sees even-length hex.
		if (tlv.length() > 480) {
			onError(Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		if (tlv.length() % 2 != 0) {
			onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		if (HexUtil.isValidHex(tlv) == false) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		// Only one TLV is accepted. Its tag must be in the allowed list or in the DF8400 to DF84FF
		// range; otherwise the listener gets TAG_NOT_WRITTEN_CORRECTLY and nothing is sent.
		Hashtable tlvData = TlvParser.parse(tlv);
		if (tlvData.size() > 1) {
			onError(Error.INPUT_INVALID, "Multiple TLV");
			return;
		}
		Object[] tags = tlvData.keySet().toArray();
		Arrays.sort(tags);
		for (Object tagObj : tags) {
			String tag = (String)tagObj;
			int tagIValue = Integer.parseInt(tag, 16);

			if (tag.equalsIgnoreCase("9F01")
					|| tag.equalsIgnoreCase("9F1A")
					|| tag.equalsIgnoreCase("5F2A")
					|| tag.equalsIgnoreCase("5F36")
					|| tag.equalsIgnoreCase("9F4E")
					|| tag.equalsIgnoreCase("9F16")
					|| tag.equalsIgnoreCase("9F1C")
					|| tag.equalsIgnoreCase("DF8238")
					|| tag.equalsIgnoreCase("DF8272")
					|| tag.equalsIgnoreCase("DF8273")
					|| tag.equalsIgnoreCase("DF8274")
					|| tag.equalsIgnoreCase("DF8275")
					|| tag.equalsIgnoreCase("DF8276")
					|| tag.equalsIgnoreCase("DF8277")
					|| (tagIValue >= 0xdf8400 && tagIValue <= 0xdf84ff)) {

				String value = (String)tlvData.get(tag);
				// Lengths are checked in hex characters, twice the byte count named in each
				// message. 9F01 needs 12 characters (6 bytes) and 9F16 needs 30 (15 bytes). The
				// other allowed tags are not length-checked.
				if (tag.equalsIgnoreCase("9F01")) {
					if (value.length() != 12) {
						onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				} else if (tag.equalsIgnoreCase("9F1A")) {
					if (value.length() != 4) {
						onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				} else if (tag.equalsIgnoreCase("5F2A")) {
					if (value.length() != 4) {
						onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				} else if (tag.equalsIgnoreCase("5F36")) {
					if (value.length() != 2) {
						onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				} else if (tag.equalsIgnoreCase("9F16")) {
					if (value.length() != 30) {
						onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				} else if (tag.equalsIgnoreCase("9F1C")) {
					if (value.length() != 16) {
						onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				}
			} else {
				onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY);
				return;
			}
		}

		// The caller's hex, not the parsed table, is sent after the prefix on command 0x46.
		byte[] tlvBytes = HexUtil.hexToBytes(tlv);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(commandPrefix);
		output.write(tlvBytes, 0, tlvBytes.length);
		commandQueue.reset();
		boolean isCmdSent = sendCommand(new CommandPacket((byte)0x46, output.toByteArray()));
		if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
	}

	/**
	 * Updates the Wi-Fi settings on the device
	 * @param wifiSettings The data structure includes the Wi-Fi settings.
	 */
	public void updateWiFiSettings(Hashtable wifiSettings) {
		Logger.debug("[WisePadController] [updateWiFiSettings] data : " + wifiSettings);
		if(bridgeEnabled) {
			bridge.startWifiConfig(wifiSettings);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads the current GPRS settings on the device
	 */
	public void readGprsSettings() {
		Logger.debug("[WisePadController] [readGprsSettings]");
		if(bridgeEnabled) {
			bridge.startGprsMode();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads the terminal's settings information from the device.
	 * @param tag The query TLV structure in the HEX String. The TLV length does not need be included.
	 */
	public void readTerminalSetting(String tag) {
		Logger.debug("[WisePadController] [readTerminalSetting] tag : " + tag);
		if(bridgeEnabled) {
			bridge.readTerminalSetting(tag);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}
		// Takes a tag alone, with no length or value. For example "9F1A" is sent as bytes 9F 1A
		// after the prefix on command 0x48.
		if (tag.length() == 0 || tag.length() % 2 != 0) {
			onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		if (HexUtil.isValidHex(tag) == false) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		List tags = TlvUtil.splitTags(tag);
		if (tags.size() > 1) {
			onError(Error.INPUT_INVALID, "Multiple Tags");
			return;
		}

		// Parsed as hex for the range check: "DF8401" is 0xdf8401, inside the allowed range.
		int tagIValue = Integer.parseInt(tag, 16);
		if (tag.equalsIgnoreCase("9F01")
				|| tag.equalsIgnoreCase("9F1A")
				|| tag.equalsIgnoreCase("5F2A")
				|| tag.equalsIgnoreCase("5F36")
				|| tag.equalsIgnoreCase("9F4E")
				|| tag.equalsIgnoreCase("9F16")
				|| tag.equalsIgnoreCase("9F1C")
				|| tag.equalsIgnoreCase("DF8238")
				|| tag.equalsIgnoreCase("DF8272")
				|| tag.equalsIgnoreCase("DF8273")
				|| tag.equalsIgnoreCase("DF8274")
				|| tag.equalsIgnoreCase("DF8275")
				|| tag.equalsIgnoreCase("DF8276")
				|| tag.equalsIgnoreCase("DF8277")
				|| (tagIValue >= 0xdf8400 && tagIValue <= 0xdf84ff)) {

			byte[] tlvBytes = HexUtil.hexToBytes(tag);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(commandPrefix);
			output.write(tlvBytes, 0, tlvBytes.length);
			commandQueue.reset();
			boolean isCmdSent = sendCommand(new CommandPacket((byte)0x48, output.toByteArray()));
			if ( isCmdSent==false ) onError(Error.DEVICE_BUSY,"");
		} else {
			// A tag outside the list is answered locally with TAG_NOT_ALLOWED_TO_CHANGE and an
			// empty value; nothing is sent.
			onReturnReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE, "");
		}
	}

	/**
	 * Reads the current Wi-Fi settings on the device
	 */
	public void readWiFiSettings() {
		Logger.debug("[WisePadController] [readWiFiSettings]");
		if(bridgeEnabled) {
			bridge.startWifiMode();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Retrieves transaction log data from device's memory
	 * @param data The filtering information of terminal Tags for log output
	 */
	public void getEmvTransactionLog(Hashtable data) {
		Logger.debug("[WisePadController] [getEmvTransactionLog] data : " + data);
		if(bridgeEnabled) {
			bridge.startDeviceCommandI(data);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Retrieves emv load log data from device
	 * @param data The filtering information of terminal Tags for log output.
	 */
	public void getEmvLoadLog(Hashtable data) {
		Logger.debug("[WisePadController] [getEmvLoadLog] data : " + data);
		if(bridgeEnabled) {
			bridge.startDeviceCommandF(data);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	public static String getApiVersion() {
		return "2.8.2";
	}

	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	public void getCAPKDetail(String location) {
		Logger.debug("[WisePadController] [getCAPKDetail] location : " + location);
		if (bridgeEnabled) {
			bridge.getCAPKDetail(location);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}

			// The location must be valid hex and also pass HexUtil.isValidInput.
			if (!HexUtil.isValidHex(location)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			} else {
				Hashtable<String, String> data = new Hashtable<String, String>();
				data.put("location", location);
				if (!HexUtil.isValidInput(data)) {
					onError(Error.INPUT_INVALID, "Invalid CAPK location");
					return;
				}
			}

			boolean success = true;
			// Odd-length hex gets a leading zero so that it splits into whole bytes: "1" becomes
			// "01", sent under tag DF824A with a one-byte length.
			if (location.length() % 2 != 0)
				location = "0" + location;
			String temp = "";
			temp += "DF824A" + TlvParser.encodeLength(location.length() / 2) + location;
			ByteArrayOutputStream byteBuffer;
			byteBuffer = new ByteArrayOutputStream();
			byteBuffer.write(commandPrefix);
			// temp.length()/2 is the full decoded TLV, so all of it is written after the prefix on
			// command 0x64.
			byteBuffer.write(HexUtil.hexToBytes(temp), 0, temp.length() / 2);
			commandQueue.reset();
			success = sendCommand(new CommandPacket((byte) 0x64, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void findCAPKLocation(Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [findCAPKLocation] data : " + data);
		if (bridgeEnabled) {
			bridge.findCAPKLocation((Hashtable) data);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			String rid = data.get("rid");
			String index = data.get("index");
			// rid and index are both required. index goes out as 9F22 and rid as DF824B, each
			// padded to an even length, on command 0x66.
			if (rid == null || index == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			} else {
				if (!HexUtil.isValidInput(data)) {
					onError(Error.INPUT_INVALID, "Invalid input");
					return;
				}
			}
			boolean success = true;
			String temp = "";
			if (index.length() % 2 != 0)
				index = "0" + index;
			temp += "9F22" + TlvParser.encodeLength(index.length() / 2) + index;
			if (rid.length() % 2 != 0)
				rid = "0" + rid;
			temp += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;
			ByteArrayOutputStream byteBuffer;
			byteBuffer = new ByteArrayOutputStream();
			byteBuffer.write(commandPrefix);
			byteBuffer.write(HexUtil.hexToBytes(temp), 0, temp.length() / 2);
			commandQueue.reset();
			success = sendCommand(new CommandPacket((byte) 0x66, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}

		}
	}

	public void updateCAPK(CAPK data) {
		Logger.debug("[WisePadController] [getEmvReportList] updateCAPK : " + data);
		if (bridgeEnabled) {
			bridge.updateCAPK(TlvUtil.convertCapk(data));
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			// The CAPK must pass the format check and then the checksum check before anything is
			// sent. The checksum TlvUtil computes is compared with the given one, ignoring case.
			if (!TlvUtil.isValidCapk(data)) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
				return;
			} else if (!TlvUtil.computeChecksum(data).equalsIgnoreCase(data.checksum)) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
				return;
			}
			String fixData = "";
			String temp = "";
			// Fields are written as TLVs in the order location, rid, index, exponent, size,
			// modulus, checksum, each padded to an even number of hex digits.
			String location = data.location;
			if (location.length() % 2 != 0)
				location = "0" + location;
			temp += "DF824A" + TlvParser.encodeLength(location.length() / 2) + location;
			String rid = data.rid;
			if (rid.length() % 2 != 0)
				rid = "0" + rid;
			temp += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;
			String index = data.index;
			if (index.length() % 2 != 0)
				index = "0" + index;
			temp += "9F22" + TlvParser.encodeLength(index.length() / 2) + index;
			String exponent = data.exponent;
			if (exponent.length() % 2 != 0)
				exponent = "0" + exponent;
			temp += "DF824D" + TlvParser.encodeLength(exponent.length() / 2) + exponent;
			String size = data.size;
			if (size.length() % 2 != 0)
				size = "0" + size;
			temp += "DF8250" + TlvParser.encodeLength(size.length() / 2) + size;
			String modulus = data.modulus;
			if (modulus.length() % 2 != 0)
				modulus = "0" + modulus;
			temp += "DF824E" + TlvParser.encodeLength(modulus.length() / 2) + modulus;
			String checksum = data.checksum;
			if (checksum.length() % 2 != 0)
				checksum = "0" + checksum;
			temp += "DF824F" + TlvParser.encodeLength(checksum.length() / 2) + checksum;
			// The whole CAPK TLV set is kept in capkData and sent in pieces by sendNextUpdateBlock,
			// starting again from block 0.
			capkData = HexUtil.hexToBytes(fixData + temp);
			blockIndex = 0;
			sendNextUpdateBlock();
		}

	}

	public void getEmvReportList() {
		Logger.debug("[WisePadController] [getEmvReportList]");
		if (bridgeEnabled) {
			bridge.getEmvReportList();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			boolean success;
			commandQueue.reset();
			// 0x6a carries the prefix alone; getEmvReport uses 0x6c with the application index as
			// tag DF24.
			success = sendCommand(new CommandPacket((byte) 0x6a, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getEmvReport(String applicationIndex) {
		Logger.debug("[WisePadController] [getEmvReport] applicationIndex : " + applicationIndex);
		if (bridgeEnabled) {
			bridge.getEmvReport(applicationIndex);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			// An index such as "1" becomes "01" inside the DF24 TLV.
			String temp = applicationIndex;
			if (temp.length() % 2 != 0)
				temp = "0" + temp;
			temp = "DF24" + TlvParser.encodeLength(temp.length() / 2) + temp;

			boolean success = true;
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			byteBuffer.write(commandPrefix);
			byteBuffer.write(HexUtil.hexToBytes(temp), 0, temp.length() / 2);
			commandQueue.reset();
			success = sendCommand(new CommandPacket((byte) 0x6c, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getMagStripeCardNumber() {
		Logger.debug("[WisePadController] [getMagStripeCardNumber]");
		if (bridgeEnabled) {
			bridge.getMagStripeCardNumber();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void getCAPKList() {
		Logger.debug("[WisePadController] [getCAPKList]");
		if (bridgeEnabled) {
			bridge.getCAPKList();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			boolean success;
			commandQueue.reset();
			// 0x6e carries the prefix alone.
			success = sendCommand(new CommandPacket((byte) 0x6e, new byte[] { commandPrefix }));

			if (!success) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void encryptPin(Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [encryptPin] data : " + data);
		if (bridgeEnabled) {
			bridge.encryptPin((Hashtable) data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void encryptData(String data) {
		Logger.debug("[WisePadController] [encryptData] data : " + data);
		if (bridgeEnabled) {
			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			ht.put("data", data);
			bridge.encryptData(ht);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			// The length check counts hex characters, so a multiple of 16 is a multiple of 8
			// bytes. "0011223344556677" passes as 8 bytes; 15 characters fail with INPUT_INVALID
			// after the queue has already been reset.
			if (data.length() % 16 != 0) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			// Stored for sendNextDataBlock, which starts from blockIndex 0; reset together so a
			// previous transfer does not carry over.
			encryptionData = HexUtil.hexToBytes(data);
			blockIndex = 0;
			sendNextDataBlock();
		}
	}

	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		Logger.debug("[WisePadController] [encryptDataWithSettings] data : " + data);
		if (bridgeEnabled) {
			try {
				// Each enum setting is replaced in the caller's own table by its value from
				// TlvUtil before the table goes to the bridge, so the caller's Hashtable is
				// changed. A cast failure is printed and reported as INPUT_INVALID.
				if (data.containsKey("encryptionMethod")) {// encryptionMethod
					data.put("encryptionMethod",
							TlvUtil.encryptionMethodValue((EncryptionMethod) data.get("encryptionMethod")));
				}
				if (data.containsKey("encryptionKeySource")) {// encryptionKeySource
					data.put("encryptionKeySource",
							TlvUtil.keySourceValue((EncryptionKeySource) data.get("encryptionKeySource")));
				}
				if (data.containsKey("encryptionPaddingMethod")) {// encryptionPaddingMethod
					data.put("encryptionPaddingMethod",
							TlvUtil.paddingMethodValue((EncryptionPaddingMethod) data.get("encryptionPaddingMethod")));
				}
				if (data.containsKey("keyUsage")) {// keyUsage
					data.put("keyUsage", TlvUtil.keyUsageValue((EncryptionKeyUsage) data.get("keyUsage")));
				}
				bridge.encryptData(data);
			} catch (Exception e) {
				e.printStackTrace();
				onError(Error.INPUT_INVALID, "");
			}
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			// Locally only the data key is used; the other settings are ignored.
			if (!data.containsKey("data")) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			String data2;
			try {
				data2 = (String) data.get("data");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			if (data2.length() % 16 != 0) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			encryptionData = HexUtil.hexToBytes(data2);
			blockIndex = 0;
			sendNextDataBlock();
		}
	}

	public void injectSessionKey(Hashtable<String, Object> data) {
		Logger.debug("[WisePadController] [injectSessionKey] data : " + data);
		if (bridgeEnabled) {
			bridge.injectSessionKey(data);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			// There are two local forms. A non-empty data value is prepared key content, sent as
			// tag DF827D on command 0xa2. Otherwise index, encSK and kcv must all be present and
			// non-empty. Each cast expects a String.
			String keyData = (String) data.get("data");
			String index = (String) data.get("index");
			String encSK = (String) data.get("encSK");
			String kcv = (String) data.get("kcv");
			if (keyData != null && !keyData.equals("")) {
				// session key given as prepared data
				commandQueue.reset();
				String temp = "";
				String tlv = "";
				Object value = data.get("data");
				if (value != null) {
					tlv = HexUtil.buildTlv(value, "DF827D");
					if (tlv == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					temp += tlv;
				}
				String fullData = temp;
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				byte[] keyBytes = HexUtil.hexToBytes(fullData);
				byteBuffer.write(commandPrefix);
				byteBuffer.write(keyBytes, 0, keyBytes.length);
				// requestPending is set before the send, even if the send then fails.
				requestPending = true;
				boolean success = sendCommand(new CommandPacket((byte) 0xa2, byteBuffer.toByteArray()));
				if (!success) {
					onError(Error.DEVICE_BUSY, "");
					return;
				}
			} else if (index != null && encSK != null && kcv != null && !index.equals("") && !encSK.equals("")
					&& !kcv.equals("")) {
				// session key given as key index, encrypted key and key check value
				int keyIndex = 0;
				try {
					keyIndex = Integer.parseInt(index);
					// The key index must be 0 to 4, the encrypted key 8 or 16 bytes, and the check
					// value 3 bytes.
					if (keyIndex < 0 || keyIndex > 4) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				byte[] encryptedKey;
				try {
					encryptedKey = HexUtil.hexToBytes(encSK);
					if (encryptedKey.length != 16 && encryptedKey.length != 8) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				byte[] checkValue;
				try {
					checkValue = HexUtil.hexToBytes(kcv);
					if (checkValue.length != 3) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				commandQueue.reset();
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				// The last header byte counts index, key and check value: a 16-byte key gives 1 +
				// 16 + 3 = 20, written as hex 14.
				byte[] header = HexUtil.hexToBytes("A8000101"
						+ HexUtil.byteToHex((byte) (1 + encryptedKey.length + checkValue.length)));
				// Payload: prefix, header, index byte, key, then check value, on command 0x90.
				byteBuffer.write(commandPrefix);
				byteBuffer.write(header, 0, header.length);
				byteBuffer.write(keyIndex);
				byteBuffer.write(encryptedKey, 0, encryptedKey.length);
				byteBuffer.write(checkValue, 0, checkValue.length);
				requestPending = true;
				boolean success = sendCommand(new CommandPacket((byte) 0x90, byteBuffer.toByteArray()));
				if (!success) {
					onError(Error.DEVICE_BUSY, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
			}
		}
	}

	public void getEmvCardData() {
		Logger.debug("[WisePadController] [getEmvCardData]");
		// Both card data requests send the same command 0x2c; this flag records which one
		// was asked for, before the reply can come back.
		cardNumberRequested = false;
		if (bridgeEnabled) {
			bridge.getEmvCardData();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			boolean success = sendCommand(new CommandPacket((byte) 0x2c, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void viposExchangeApdu(String apdu) {
		Logger.debug("[WisePadController] [viposExchangeApdu] apdu : " + apdu);
		if (bridgeEnabled) {
			bridge.viposExchangeApdu(apdu);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void viposBatchExchangeApdu(Hashtable<String, Object> apduCommands) {
		Logger.debug("[WisePadController] [viposBatchExchangeApdu] apduCommands : " + apduCommands);
		if (bridgeEnabled) {
			bridge.viposBatchExchangeApdu(apduCommands);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void getEmvCardBalance(Hashtable<String, Object> data) {
		Logger.debug("[WisePadController] [getEmvCardBalance] data : " + data);
		if (bridgeEnabled) {
			bridge.getEmvCardBalance(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}

	}

	public void getEmvCardNumber() {
		Logger.debug("[WisePadController] [getEmvCardNumber]");
		// Set before either path, so a bridged reply is routed to the masked card number callback
		// as well.
		cardNumberRequested = true;
		if (bridgeEnabled) {
			bridge.getEmvCardNumber();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			boolean success = sendCommand(new CommandPacket((byte) 0x2c, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void sendApduWithPkcs7Padding(String apdu) {
		Logger.debug("[WisePadController] [sendApduWithPkcs7Padding] apdu : " + apdu);
		if (bridgeEnabled) {
			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			ht.put("apdu", apdu);
			bridge.sendApdu(ht);
		} else {
			// There is no audio readiness check and no prefix. The payload is two zero bytes
			// followed by the APDU bytes, on command 0x78. busy true marks this padded form, and
			// sendApdu sets it false.
			busy = true;
			commandQueue.reset();
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			byteBuffer.write(0);
			byteBuffer.write(0);
			byte[] data = HexUtil.hexToBytes(apdu);
			byteBuffer.write(data, 0, data.length);
			boolean success = sendCommand(new CommandPacket((byte) 0x78, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void sendApdu(String apdu, int apduLength) {
		Logger.debug("[WisePadController] [sendApdu] apdu : " + apdu + ", apduLength : "
				+ apduLength);
		if (bridgeEnabled) {
			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			ht.put("apdu", apdu);
			ht.put("apduLength", apduLength);
			bridge.sendApdu(ht);
		} else {
			busy = false;
			commandQueue.reset();
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			// The length goes first as two bytes, high byte then low: 300 gives 01 2C.
			byteBuffer.write((byte) (apduLength >> 8));
			byteBuffer.write((byte) apduLength);

			byte[] data = HexUtil.hexToBytes(apdu);
			byteBuffer.write(data, 0, data.length);

			boolean success = sendCommand(new CommandPacket((byte) 0x78, byteBuffer.toByteArray()));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void powerOnIcc() {
		Logger.debug("[WisePadController] [powerOnIcc]");
		if (bridgeEnabled) {
			bridge.powerOnIcc();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			// 0x26 powers the card on and 0x28 powers it off, each with the prefix alone.
			boolean success = sendCommand(new CommandPacket((byte) 0x26, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void powerOffIcc() {
		Logger.debug("[WisePadController] [powerOffIcc]");
		if (bridgeEnabled) {
			bridge.powerOffIcc();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}
			commandQueue.reset();
			boolean success = sendCommand(new CommandPacket((byte) 0x28, new byte[] { commandPrefix }));
			if (!success) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public boolean isDevicePresent() {
		// In the Bluetooth modes the mode alone counts as present. In audio mode the receiver must
		// report ready. In any mode, a bridge reporting audio ready also counts.
		if ((connectionMode == ConnectionMode.AUDIO && AudioDeviceManager.isAudioReady(audioState))
				|| connectionMode == ConnectionMode.BLUETOOTH_2
				|| connectionMode == ConnectionMode.BLUETOOTH_4
				|| (bridge != null && bridge.isAudioReady()))
			return true;
		else
			return false;
	}

	/**
	 * Sends the session initialisation command and keeps the vendor token.
	 */
	public void initSession(String vendorToken) {
		Logger.debug("[WisePadController] [initSession] vendorToken : " + vendorToken);

		if (bridgeEnabled) {
			onError(Error.CMD_NOT_AVAILABLE, "");
		} else {
			if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceManager.isAudioReady(audioState)) {
				onAudioDeviceNotFound();
				return;
			}

			commandQueue.reset();

			String temp = "";
			try {
				// A non-empty token adds the TLV DF8303 built from "00". The token text itself is
				// not sent; it is only kept in vendorToken.
				if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
					String temp2 = HexUtil.buildTlv("00", "DF8303");
					if (temp2 == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					} else {
						temp += temp2;
					}
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			this.vendorToken = vendorToken;
			byte[] data = HexUtil.hexToBytes(temp);
			// Payload: prefix, 0x00, 0xFA, then the TLV, sent as command 0x50 (80) with flag 0. If
			// the reply says the command is unavailable over Bluetooth, handleResponse resends
			// BluetoothManager.pendingCommand. The send result is not checked here.
			byte[] cmd = new byte[3 + data.length];
			System.arraycopy(data, 0, cmd, 3, data.length);
			cmd[0] = commandPrefix;
			cmd[1] = 0x00;
			cmd[2] = (byte) 0xFA;
			CommandPacket packet = new CommandPacket((byte) 0x50, cmd);
			packet.setFlag((byte) 0x00);
			sendCommand(packet);
		}
	}

	public boolean isSessionInitialized() {
		Logger.debug("[WisePadController] [isSessionInitialized]");
		if (bridgeEnabled) {
			onError(Error.CMD_NOT_AVAILABLE, "");
			return false;
		} else {
			// Returns true only when sessionString holds a non-empty string.
			if (sessionString != null && !sessionString.equalsIgnoreCase(""))
				return true;
			else
				return false;
		}
	}

	/**
	 * Resets the session state.
	 */
	public void resetSession() {
		Logger.debug("[WisePadController] [resetSession]");
		if (bridgeEnabled) {
			onError(Error.CMD_NOT_AVAILABLE, "");
		} else {
			// Clears local session state only; no command goes to the device.
			resetSessionStrings();
		}
	}

    public static String viposGetIccData(String inputString) {
        Logger.debug("[WisePadController] [viposGetIccData] tlv : " + inputString);
        String str1 = "";
        List<NamedDeviceInfo> arrayList = TlvParser.parseList(inputString);
        for (int i = 0; i < arrayList.size(); i++) {
            NamedDeviceInfo namedDeviceInfo = arrayList.get(i);
            // Keeps only the listed tags, in input order, joining each entry's name, address and
            // alias fields. Other tags are skipped, and an input with none of the listed tags
            // gives an empty string.
            if (!namedDeviceInfo.name.equalsIgnoreCase("9F26") && !namedDeviceInfo.name.equalsIgnoreCase("9F27") && !namedDeviceInfo.name.equalsIgnoreCase("9F10") && !namedDeviceInfo.name.equalsIgnoreCase("9F37") && !namedDeviceInfo.name.equalsIgnoreCase("9F36") && !namedDeviceInfo.name.equalsIgnoreCase("95") && !namedDeviceInfo.name.equalsIgnoreCase("9A") && !namedDeviceInfo.name.equalsIgnoreCase("9C") && !namedDeviceInfo.name.equalsIgnoreCase("9F02") && !namedDeviceInfo.name.equalsIgnoreCase("5F2A") && !namedDeviceInfo.name.equalsIgnoreCase("82") && !namedDeviceInfo.name.equalsIgnoreCase("9F1A") && !namedDeviceInfo.name.equalsIgnoreCase("9F03") && !namedDeviceInfo.name.equalsIgnoreCase("9F33") && !namedDeviceInfo.name.equalsIgnoreCase("9F34") && !namedDeviceInfo.name.equalsIgnoreCase("9F35") && !namedDeviceInfo.name.equalsIgnoreCase("9F1E") && !namedDeviceInfo.name.equalsIgnoreCase("84") && !namedDeviceInfo.name.equalsIgnoreCase("9F09") && !namedDeviceInfo.name.equalsIgnoreCase("9F41") && !namedDeviceInfo.name.equalsIgnoreCase("91") && !namedDeviceInfo.name.equalsIgnoreCase("71") && !namedDeviceInfo.name.equalsIgnoreCase("72") && !namedDeviceInfo.name.equalsIgnoreCase("DF31") && !namedDeviceInfo.name.equalsIgnoreCase("9F74") && !namedDeviceInfo.name.equalsIgnoreCase("9F63")) {
                continue;
            }
            str1 = str1 + namedDeviceInfo.name + namedDeviceInfo.address + namedDeviceInfo.alias;
        }

        return str1;
    }

    public static byte[] getImageCommand(Bitmap paramBitmap, int threshold) {
        // A bitmap wider than 384 pixels returns null. The method builds two encodings and returns
        // the shorter one.
        if (paramBitmap.getWidth() > 384) {
            return null;
        }
        int i = 0;
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        byte[] arrayOfByte1 = new byte[paramBitmap.getWidth() * paramBitmap.getHeight()];
        // First encoding: run lengths of dark and light pixels per row
        for (int j = 0; j < paramBitmap.getHeight(); j++) {
            int k = 0;
            // Each row starts with a fixed three-byte header and the width as two bytes, low byte
            // first: 384 gives 0x80, 0x01.
            byte arrayOfByte[] = HexUtil.hexToBytes("1B2A43");
            localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
            localByteArrayOutputStream.write((byte) paramBitmap.getWidth());
            localByteArrayOutputStream.write((byte) (paramBitmap.getWidth() >> 8));
            for (int m = 0; m < paramBitmap.getWidth(); m++) {
                int n = paramBitmap.getPixel(m, j);
                // A pixel is dark when its alpha is at least 50 and the mean of its red, green and
                // blue is below threshold. Pixels with lower alpha count as light.
                if (n >>> 24 >= 50) {
                    int i2 = ((n >> 16 & 0xff) + (n >> 8 & 0xff) + (n & 0xff)) / 3;
                    if (i2 < threshold) {
                        arrayOfByte1[(m + j * paramBitmap.getWidth())] = 1;
                        // Runs alternate, starting with a light run, so a row that begins dark
                        // first writes a zero-length light run. A run over 255 is split as 255, 0,
                        // rest: 300 dark pixels give 255, 0, 45, where the 0 is an empty light
                        // run.
                        if (k == 1) {
                            i++;
                            if (i > 255) {
                                localByteArrayOutputStream.write(255);
                                localByteArrayOutputStream.write(0);
                                i -= 255;
                            }
                        } else {
                            k = 1;
                            localByteArrayOutputStream.write((byte) i);
                            i = 0;
                            i++;
                        }
                        continue;
                    }
                }
                arrayOfByte1[(m + j * paramBitmap.getWidth())] = 0;
                if (k == 0) {
                    i++;
                    if (i > 255) {
                        localByteArrayOutputStream.write(255);
                        localByteArrayOutputStream.write(0);
                        i -= 255;
                    }
                } else {
                    k = 0;
                    localByteArrayOutputStream.write((byte) i);
                    i = 0;
                    i++;
                }
            }
            if (i > 0) {
                localByteArrayOutputStream.write((byte) i);
                i = 0;
            }
            // Each row ends with byte 10 after its last run. k is reset for every row, so each row
            // starts with a light run.
            localByteArrayOutputStream.write(10);
        }
        byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
        // Second encoding: pixels packed eight rows to a byte
        byte[] arrayOfByte3 = new byte[paramBitmap.getWidth() * (int) Math.ceil(paramBitmap.getHeight() / 8.0D)];
        for (i = 0; i < paramBitmap.getWidth(); i++) {
            for (int k = 0; k < (int) Math.ceil(paramBitmap.getHeight() / 8.0D); k++) {
                for (int m = 0; m < 8; m++) {
                    // Bit 7 - m holds row k*8+m, so the top row of each eight-row band is the high
                    // bit. A height of 20 gives 3 bands, and rows 16 to 19 fill the top four bits
                    // of the last band.
                    if (k * 8 + m < paramBitmap.getHeight()) {
                        arrayOfByte3[(i + k * paramBitmap.getWidth())] = ((byte) (arrayOfByte3[(i + k * paramBitmap.getWidth())] | arrayOfByte1[(i + (k * 8 + m) * paramBitmap.getWidth())] << 7 - m));
                    }
                }
            }
        }
        localByteArrayOutputStream.reset();
        // Each band is written as a fixed header, the width low byte first, width bytes of column
        // data, and byte 10.
        for (i = 0; i < arrayOfByte3.length / paramBitmap.getWidth(); i++) {
            byte localObject[] = HexUtil.hexToBytes("1B2A00");
            localByteArrayOutputStream.write(localObject, 0, localObject.length);
            localByteArrayOutputStream.write((byte) paramBitmap.getWidth());
            localByteArrayOutputStream.write((byte) (paramBitmap.getWidth() >> 8));
            byte localObject2[] = new byte[paramBitmap.getWidth()];
            System.arraycopy(arrayOfByte3, i * paramBitmap.getWidth(), localObject2, 0, localObject2.length);
            localByteArrayOutputStream.write(localObject2, 0, localObject2.length);
            localByteArrayOutputStream.write(10);
        }
        byte[] arrayOfByte4 = localByteArrayOutputStream.toByteArray();

        // Return whichever encoding is shorter
        if (arrayOfByte2.length < arrayOfByte4.length) {
            return arrayOfByte2;
        }
        return arrayOfByte4;
    }

    public static byte[] getBarcodeCommand(Hashtable data) {

        String barcodeData = (String) data.get("barcodeDataString");
        String heightText = (String) data.get("barcodeHeight");
        String barcodeType = (String) data.get("barcodeType");
        // barcodeDataString, barcodeHeight and barcodeType are required Strings, and the height
        // must parse as an int. An unknown character or type gives null.
        if ((barcodeData == null) || (heightText == null) || (barcodeType == null) || (barcodeData.equals(""))) {
            return null;
        }

        int num;
        try {
            num = Integer.parseInt(heightText);
        } catch (Exception localException) {
            return null;
        }
        String localObject1;
        int i;
        if (barcodeType.equals("39")) {
            // Code 39: a fixed start pattern, then each character's pattern followed by one 0
            // module, then a fixed end pattern. A module string over 384 modules gives null.
            localObject1 = "1001011011010";
            for (i = 0; i < barcodeData.length(); i++) {
                char localInteger = barcodeData.charAt(i);
                if (BarcodeTables.code39Indices.containsKey(localInteger)) {
                    int j = ((Integer) BarcodeTables.code39Indices.get(localInteger)).intValue();
                    String str2 = BarcodeTables.code39Patterns[j];
                    localObject1 = localObject1 + str2 + "0";
                } else {
                    return null;
                }
            }
            localObject1 = localObject1 + "100101101101";
            if (((String) localObject1).length() > 384) {
                return null;
            }
            return TlvUtil.barcodeToCommand((String) localObject1, num);
        }
        if (barcodeType.equals("128")) {
            localObject1 = "11010010000";
            // Code 128 checksum starts with the start code value
            i = 104;
            for (int k = 0; k < barcodeData.length(); k++) {
                char j = barcodeData.charAt(k);
                if (BarcodeTables.code128Indices.containsKey(j)) {
                    int i1 = ((Integer) BarcodeTables.code128Indices.get(j)).intValue();
                    String str1 = BarcodeTables.code128Patterns[i1];
                    localObject1 = (String) localObject1 + str1;
                    // Weights are 1-based positions. If the first two characters have indexes 33
                    // and 34, the sum is 104 + 33 + 68 = 205, and the check index is 205 % 103 =
                    // 102.
                    i += (k + 1) * i1;
                } else {
                    return null;
                }
            }
            int m = i % 103;
            // The check character's pattern goes before the fixed end pattern, and the same
            // 384-module limit applies.
            String str2 = (String) localObject1 + BarcodeTables.code128Patterns[m] + "1100011101011";

            if (str2.length() > 384)
                return null;
            return TlvUtil.barcodeToCommand(str2, num);
        }
        return null;
    }

    public static byte[] getUnicodeCommand(String paramString) {

        // null gives an empty array with no header.
        if (paramString == null) {
            return new byte[0];
        }

        // Each char becomes two bytes, high byte first; shifting by '\b' is a shift by 8. "AB"
        // gives 00 41 00 42.
        byte localObject1[] = new byte[paramString.length() << 1];
        for (int i = 0; i < paramString.length(); i++) {
            char localCharacter = paramString.charAt(i);
            localObject1[(i << 1)] = ((byte) (localCharacter >> '\b'));
            localObject1[((i << 1) + 1)] = ((byte) localCharacter);
        }
        // Four header bytes come first: 28, 85, then the byte length low byte first, so "AB" gets
        // 28, 85, 4, 0. Only the low 16 bits of the length fit.
        byte localObject2[] = new byte[localObject1.length + 4];
        localObject2[0] = 28;
        localObject2[1] = 85;
        localObject2[2] = ((byte) localObject1.length);
        localObject2[3] = ((byte) (localObject1.length >> 8));
        System.arraycopy(localObject1, 0, localObject2, 4, localObject1.length);
        return localObject2;
    }

    public void startAudio() {
        Logger.debug("[WisePadController] [startAudio]");
        // Acts only from NONE. It builds the channel and capture, saves the music volume,
        // registers the headset-plug receiver and starts capture, setting AUDIO last so a failure
        // leaves the mode at NONE. A second call in AUDIO does nothing; the other modes report
        // INVALID_FUNCTION_IN_CURRENT_MODE.
        if (connectionMode == ConnectionMode.NONE) {
            try {
                audioChannel = new CipherTransform(this);
                audioCapture = new AudioCapture(this);

                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Saved here so that stopAudio can restore it.
                this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                audioState = new AudioDeviceManager(this, this, (byte) 0);
                context.registerReceiver(audioState, filter);

                audioCapture.start();

                connectionMode = ConnectionMode.AUDIO;
            } catch (Exception localException) {
                // The receiver goes again, so a retry registers only one.
                try {
                    context.unregisterReceiver(audioState);
                } catch (Exception ex) {
                }
                onError(Error.FAIL_TO_START_AUDIO, "");
            }
            return;
        }
        if (connectionMode == ConnectionMode.AUDIO) {
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
        return;
    }

    public void stopAudio() {
        Logger.debug("[WisePadController] [stopAudio]");
        if (connectionMode == ConnectionMode.AUDIO) {

            // Stops channel and capture and unregisters the receiver, ignoring any failure to do
            // so. It then restores the saved volume and sets NONE. Called in NONE, the method
            // reports COMM_LINK_UNINITIALIZED.
            audioChannel.stop();
            audioCapture.stop();
            try {
                context.unregisterReceiver(audioState);
            } catch (Exception ex) {
            }

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);

            connectionMode = ConnectionMode.NONE;
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        }
    }

    public static void setUsbVendorAndProductId(int inputVendorId, int inputProductId) {
        Logger.debug("[WisePadController] [setUsbVendorAndProductId] inputVendorId : " + inputVendorId + ", inputProductId : " + inputProductId);
        // Only forwards the two values to BBDeviceController.setVolumeLevels, the same method the
        // constructor calls with fixed values.
        BBDeviceController.setVolumeLevels(inputVendorId, inputProductId);
    }

    public void startScan(String[] deviceNamePrefix, int scanTimeout) {

        Logger.debug("[WisePadController] [startScan] deviceNamePrefix : " + deviceNamePrefix + ", scanTimeout : " + scanTimeout);
        if (connectionMode == ConnectionMode.NONE) {
            // The location permission is checked from Android M on; earlier versions always pass.
            if (!hasCoarseLocationPermission()) {
                onError(Error.BLUETOOTH_PERMISSION_DENIED, "");
            } else {
                // A negative timeout is raised to 0 before it reaches the manager.
                if (scanTimeout < 0) {
                    scanTimeout = 0;
                }

                // The classic scan always starts. The LE scan also starts only on API 18 or later
                // with the LE feature, so both scans then run side by side.
                bluetoothManager.startBtv2Scan(deviceNamePrefix, scanTimeout);

                if (Build.VERSION.SDK_INT >= 18) {
                    if (!this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                        return;
                    }
                    bluetoothManager.startBtv4Scan(deviceNamePrefix, scanTimeout);
                } else {
                    return;
                }
            }
            return;
        } else if (connectionMode == ConnectionMode.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public void stopScan() {
        Logger.debug("[WisePadController] [stopScan]");
        if (connectionMode == ConnectionMode.NONE) {
            // Stops the classic scan and posts its notice, then on LE-capable systems stops the LE
            // scan and posts a second notice.
            bluetoothManager.stopBtv2Scan();
            Logger.debug("[WisePadController] [onBTv2ScanStopped]");
            mainHandler.post(new ScanStoppedNotifier(this));

            if (Build.VERSION.SDK_INT < 18 || !this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                return;
            }
            bluetoothManager.stopBtv4Scan();
            Logger.debug("[WisePadController] [onBTv4ScanStopped]");
            mainHandler.post(new BtV4ScanStoppedNotifier(this));
            return;
        } else if (connectionMode == ConnectionMode.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        } else if (connectionMode == ConnectionMode.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Scans are stopped before connecting. Classic and dual-mode devices, any other type, and any
     * device on systems without LE all go over classic Bluetooth. An LE-only device uses its classic
     * counterpart when findBtv2Device returns one, and LE otherwise.
     */
    public void connect(final BluetoothDevice device) {
        Logger.debug("[WisePadController] [connect] bluetoothDevice : " + device);

        if (connectionMode == ConnectionMode.NONE) {

            if (!hasCoarseLocationPermission()) {
                onError(Error.BLUETOOTH_PERMISSION_DENIED, "");
            } else {
                bluetoothManager.stopBtv2Scan();

                if (Build.VERSION.SDK_INT >= 18 && this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                    bluetoothManager.stopBtv4Scan();
                }
                // Without LE support, every device goes over classic Bluetooth, whatever its type.
                if ((Build.VERSION.SDK_INT < 18) || (!this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))) {
                    connectBtv2(device);
                    return;
                } else if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    connectBtv2(device);
                    return;
                } else if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    // For an LE-only device the manager is asked for a classic device to use
                    // instead. If none is found, the mode is set to BLUETOOTH_4 and an LE
                    // connection starts.
                    BluetoothDevice classicDevice = bluetoothManager.findBtv2Device(device);
                    if (classicDevice != null) {
                        connectBtv2(classicDevice);
                    } else {
                        if (connectionMode == ConnectionMode.NONE) {
                            if (Build.VERSION.SDK_INT >= 18) {
                                if (!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                                    return;
                                }
                                connectionMode = ConnectionMode.BLUETOOTH_4;

                                bluetoothManager.stopBtv4Scan();
                                bluetoothManager.connectBtv4(device);
                            } else {
                                return;
                            }
                        } else {
                            if (connectionMode == ConnectionMode.AUDIO) {
                                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                                return;
                            } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
                                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                                return;
                            } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
                                onError(Error.BTV4_ALREADY_STARTED, "");
                                return;
                            } else if (connectionMode == ConnectionMode.SERIAL) {
                                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                                return;
                            } else if (connectionMode == ConnectionMode.USB) {
                                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                            }
                            return;
                        }
                    }
                } else {
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        connectBtv2(device);
                        return;
                    }
                    connectBtv2(device);
                    return;
                }
            }
        } else {
            if (connectionMode == ConnectionMode.AUDIO) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                return;
            } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
                onError(Error.BTV2_ALREADY_STARTED, "");
                return;
            } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                return;
            } else if (connectionMode == ConnectionMode.SERIAL) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                return;
            } else if (connectionMode == ConnectionMode.USB) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            }
        }
    }



	/**
	 * Establishes the BT version 2 connection with device.
	 *
	 * @param bluetoothDevice
	 */
	private void connectBtv2(BluetoothDevice bluetoothDevice) {
		// BLUETOOTH_2 is set before the manager connects, so a second connect during the attempt
		// gets BTV2_ALREADY_STARTED.
		if (connectionMode == ConnectionMode.NONE) {
			connectionMode = ConnectionMode.BLUETOOTH_2;
			bluetoothManager.connectBtv2(bluetoothDevice);
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.BTV2_ALREADY_STARTED, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

  /**
   * Establishes Bluetooth version 2 connection with existing Bluetooth Socket
   * @param bluetoothDevice bluetooth device
   * @param bluetoothSocket bluetooth socket
   */
  public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket){
    Logger.debug("[WisePadController] [internalFunction1] bluetoothDevice : "
        +bluetoothDevice+ ", bluetoothSocket : " +bluetoothSocket);
    // Same as connectBtv2, but hands the manager a socket the caller has already opened.
    if (connectionMode == ConnectionMode.NONE) {
      connectionMode = ConnectionMode.BLUETOOTH_2;
      bluetoothManager.connectBtv2WithSocket(bluetoothDevice, bluetoothSocket);
    } else if (connectionMode == ConnectionMode.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
      onError(Error.BTV2_ALREADY_STARTED, "");
    } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    } else if (connectionMode == ConnectionMode.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    } else if (connectionMode == ConnectionMode.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    }
  }

	/**
	 * This method will disconnect the currently connected device based on the existing connection type.
	 */
	public void disconnect() {
		Logger.debug("[WisePadController] [disconnect]");

		// On classic Bluetooth the bridge, if any, is told to switch first. The manager then
		// disconnects and the mode becomes NONE at once, before any disconnect callback.
		if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			if (connectionMode == ConnectionMode.BLUETOOTH_2) {
				if(bridgeEnabled) {
					bridge.startBluetoothClassic();
				}
				bluetoothManager.disconnectBtv2(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
				connectionMode = ConnectionMode.NONE;
			} else if (connectionMode == ConnectionMode.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (connectionMode == ConnectionMode.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (connectionMode == ConnectionMode.USB) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else {
				onError(Error.COMM_LINK_UNINITIALIZED, "");
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			// The LE path needs API 18 and the LE feature, as connect does. The bridge is switched
			// first, and the mode becomes NONE right after disconnectBtv4 returns.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					if (connectionMode == ConnectionMode.BLUETOOTH_4) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
								if(bridgeEnabled) {
									bridge.startBluetoothLe();
								}
								bluetoothManager.disconnectBtv4();
								connectionMode = ConnectionMode.NONE;
							} else {
								onError(Error.BTV4_NOT_SUPPORTED, "");
							}
						} else {
							onError(Error.BTV4_NOT_SUPPORTED, "");
						}
					} else if (connectionMode == ConnectionMode.AUDIO) {
						onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
						onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else if (connectionMode == ConnectionMode.SERIAL) {
						onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else if (connectionMode == ConnectionMode.USB) {
						onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else {
						onError(Error.COMM_LINK_UNINITIALIZED, "");
					}
				}
			}
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else {
			// In NONE nothing is connected, so COMM_LINK_UNINITIALIZED is reported.
			onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}

	}

	/**
	 * Establishes the BT version 4 connection with an existing GATT characteristic.
	 *
	 * @param bluetoothGatt
	 * @param bluetoothGattCharacteristic
	 *
	 * @param myPipedInputStream
	 * @param lock
	 */
	public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, GattCallback myPipedInputStream, Object lock) {
		Logger.debug("[WisePadController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " +
				bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);
		// Sets BLUETOOTH_4 and gives the manager a GATT connection the caller already holds, with
		// its callback stream and lock. It needs API 18 and the LE feature.
		if (connectionMode == ConnectionMode.NONE) {

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					connectionMode = ConnectionMode.BLUETOOTH_4;
					bluetoothManager.connectBtv4(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
				} else {
					onError(Error.BTV4_NOT_SUPPORTED, "");
				}
			} else {
				onError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.BTV4_ALREADY_STARTED, "");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Sends a raw command to the attached device.
	 *
	 * @param command
	 */
	public void internalFunction3(String command) {
		Logger.debug("[WisePadController] [internalFunction3] command : " + command);

		if(bridgeEnabled) {
			bridge.startDeviceCommandR(command);
			return;
		}

		// Locally the command hex is sent after the prefix as command 0x90, the command
		// injectSessionKey uses for its key-index form. Null or empty text is INPUT_INVALID.
		if (connectionMode == ConnectionMode.AUDIO
				&& !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		if (command == null || command.equals("")) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(commandPrefix);
		byte[] data = HexUtil.hexToBytes(command);
		stream.write(data, 0, data.length);
		CipherBlock encodedCommand = new CommandPacket((byte) 0x90,
				stream.toByteArray());
		boolean accepted = sendCommand(encodedCommand);
		if (!accepted) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Asks the device for its information on behalf of the OTA controller: in OTA mode the reply
	 * goes to BBDeviceOTAController.internalFunction2, until getDeviceInfo is called.
	 *
	 */
	public void internalFunction4() {
		Logger.debug("[WisePadController] [internalFunction4]");

		if(bridgeEnabled) {
			bridge.startDeviceCommandS();
			return;
		}

		// In audio mode with no active audio device, the queue and OTA mode stay untouched.
		if (connectionMode == ConnectionMode.AUDIO
				&& !AudioDeviceManager.isAudioReady(audioState)) {
			onAudioDeviceNotFound();
		} else {
			// The queue is cleared before the info packet goes out, so nothing queued earlier is
			// sent after it. The info packet's payload is only the prefix byte, and its send
			// result is not checked.
			commandQueue.reset();
			otaMode = true;
			sendCommand(new CommandPacket((byte) 0x08, new byte[] {
					commandPrefix }));
		}
	}

	/**
	 * Resets the interface component and stops the current operation.
	 *
	 */
	public void resetWisePadController() {
		Logger.debug("[WisePadController] [resetWisePadController]");

		// Only audio and Bluetooth modes are reset. stopped is set before the channel reset in
		// both branches. Other modes, including NONE, do nothing here.
		if (connectionMode == ConnectionMode.AUDIO) {
			stopped = true;
			audioChannel.reset();
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2
				|| connectionMode == ConnectionMode.BLUETOOTH_4) {
			stopped = true;
			bluetoothManager.reset();
		}
	}

	/**
	 * Parses a TLV data string into a hash table.
	 *
	 * @param data	a hex string which is a combination of Tag + Length + Value
	 * @return a hash table with tag, length, value mapping
	 */
	public static Hashtable decodeTlv(String data) {
		Hashtable table = TlvParser.parse(data);
		// The reader sends the masked PAN in 5A; MaskedCardNumberCallbackTask reads it by name.
		if (table.containsKey("5A")) {
			table.put("maskedPAN", table.get("5A"));
		}
		return table;
	}


	/**
	 * Encodes data from a hash table to a TLV string.
	 *
	 * @param tlvData	a hash table with tag, length, value mapping
	 * @return a TLV string
	 */
	public static String encodeTlv(Hashtable tlvData) {
		// Delegates to BBDeviceController.encodeTlv, so both controllers share one encoding.
		return BBDeviceController.encodeTlv(tlvData);
	}

	/**
	 * Enables or disables the console logging in logCat.
	 *
	 * @param isEnabled
	 *            a boolean to indicate if debug logging is enabled
	 */
	public static void setDebugLogEnabled(boolean isEnabled) {
		// The log line is written before the switch, so it follows the previous setting.
		Logger.debug("[WisePadController] [setDebugLogEnabled] isEnabled : " + isEnabled);
		if (isEnabled) {
			Logger.setEnabled(true);
		} else {
			Logger.setEnabled(false);
		}
	}

	/**
	 * Returns true if the console logging is enabled in logCat.
	 *
	 * @return a boolean to indicate if debug logging is enabled
	 */
	public static boolean isDebugLogEnabled() {
		Logger.debug("[WisePadController] [isDebugLogEnabled]");
		if (Logger.isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasCoarseLocationPermission() {
		// Below Android M permissions are granted at install, so this returns true. From M on,
		// ACCESS_COARSE_LOCATION is checked at run time.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context,
					android.Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * The link the controller talks over; NONE until a link is started.
	 */
	public enum ConnectionMode {
		/**
		 * Code in this class enters only NONE, AUDIO, BLUETOOTH_2 and BLUETOOTH_4. SERIAL and USB
		 * appear in the mode checks and can be set through setConnectionMode.
		 */
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	/**
	 * Errors reported through onError.
	 */
	public enum Error {
		/**
		 * Each value is reported through onError. Some, such as TIMEOUT and DEVICE_BUSY, also post
		 * an extra task there first.
		 */
		BLUETOOTH_PERMISSION_DENIED, BTV2_ALREADY_STARTED, BTV4_ALREADY_STARTED, BTV4_NOT_SUPPORTED,
		CASHBACK_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, CMD_NOT_AVAILABLE, COMM_ERROR,
		COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY, FAIL_TO_START_AUDIO, FAIL_TO_START_BTV2,
		FAIL_TO_START_BTV4, FAIL_TO_START_SERIAL, INPUT_INVALID, INPUT_INVALID_FORMAT,
		INPUT_OUT_OF_RANGE, INVALID_FUNCTION_IN_CURRENT_MODE, TIMEOUT, UNKNOWN,
		USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED
	}

	/**
	 * How the reader waits for a card.
	 */
	public enum CheckCardMode {
		/**
		 * Order matters only through ordinal(), which getCheckCardModeMap reads at run time. The
		 * TAP modes send no mode byte in checkCard(Hashtable).
		 */
		SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
	}

	/**
	 * What a card check found.
	 */
	public enum CheckCardResult {
		NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, TAP_CARD_DETECTED, USE_ICC_CARD,
		KEY_ERROR
	}

	/**
	 * Transaction type sent with the amount.
	 */
	public enum TransactionType {
		/**
		 * sendSetAmountCommand maps each value to its own type byte, and setAmount applies
		 * per-type amount rules, so a new value needs both places updated.
		 */
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	/**
	 * Characters the reader can show next to an amount.
	 */
	public enum CurrencyCharacter {
		/**
		 * Each value needs an entry in CurrencyCharacterMap.characterBytes, since the amount
		 * commands write its bytes directly.
		 */
		DOLLAR
	}

	/**
	 * Options for startEmv.
	 */
	public enum EmvOption {
		/**
		 * Both startEmv overloads send it as option byte 0 or 1 after the prefix.
		 */
		START, START_WITH_FORCE_ONLINE
	}

	/**
	 * Which amounts the reader asks for on its keypad.
	 */
	public enum AmountInputType {
		/**
		 * enableInputAmount(Hashtable) sends these as 0, 1 and 2, in this order.
		 */
		AMOUNT_ONLY, AMOUNT_AND_CASHBACK, CASHBACK_ONLY
	}

	/**
	 * Result of a referral process.
	 */
	public enum ReferralResult {
		/**
		 * sendReferProcessResult sends APPROVED as 0 and DECLINED as 1.
		 */
		APPROVED, DECLINED
	}

	/**
	 * Result of reading or updating a terminal setting.
	 */
	public enum TerminalSettingStatus {
		/**
		 * Also produced locally: updateTerminalSetting reports TAG_NOT_WRITTEN_CORRECTLY and
		 * readTerminalSetting reports TAG_NOT_ALLOWED_TO_CHANGE.
		 */
		SUCCESS, TAG_NOT_WRITTEN_CORRECTLY, TAG_NOT_ALLOWED_TO_CHANGE
	}

	/**
	 * Errors reported through onSessionError.
	 */
	public enum SessionError {
		/**
		 * Each value posts its own task in onSessionError before the general callback.
		 * handleResponse reports InvalidSession for statuses -8 and -7.
		 */
		SessionError_SessionNotInitialized, SessionError_FirmwareNotSupported,
		SessionError_InvalidSession, SessionError_InvalidVendorToken
	}

	/**
	 * Battery level reported through onBatteryLow.
	 */
	public enum BatteryStatus {
		/**
		 * handleResponse reports LOW for status -11 and CRITICALLY_LOW for -10.
		 */
		LOW, CRITICALLY_LOW
	}

	/**
	 * Prompts the reader asks the host to show.
	 */
	public enum DisplayText {
		AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED,
		INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR,
		REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE,
		TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME,
		PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY, INSERT_OR_TAP_CARD,
		SELECT_ACCOUNT, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING,
		INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED
	}

	/**
	 * Where the PIN is entered.
	 */
	public enum PinEntrySource {
		KEYPAD, PHONE
	}

	/**
	 * Result of a PIN entry.
	 */
	public enum PinEntryResult {
		ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN
	}

	/**
	 * Result of a phone number entry.
	 */
	public enum PhoneEntryResult {
		ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS
	}

	/**
	 * Result of printing.
	 */
	public enum PrintResult {
		SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, PRINTER_ERROR
	}

	/**
	 * Result of starting an EMV transaction.
	 */
	public enum StartEmvResult {
		SUCCESS, FAIL
	}

	/**
	 * Result of an EMV transaction.
	 */
	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR,
		CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA,
		CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED
	}

	/**
	 * Encryption method setting for encryptDataWithSettings.
	 */
	public enum EncryptionMethod {
	}

	/**
	 * Encryption key source setting for encryptDataWithSettings.
	 */
	public enum EncryptionKeySource {
	}

	/**
	 * Padding setting for encryptDataWithSettings.
	 */
	public enum EncryptionPaddingMethod {
	}

	/**
	 * Key usage setting for encryptDataWithSettings.
	 */
	public enum EncryptionKeyUsage {
	}

	/**
	 * Receives the controller's results and requests. Every call is posted to the main looper.
	 */
	public interface WisePadControllerListener {
		void onWaitingForCard(CheckCardMode checkCardMode);

		void onWaitingReprintOrPrintNext();

		void onReturnScanResults(List foundDevices);

		void onConnected(BluetoothDevice bluetoothDevice);

		void onDisconnected();

		void onScanStopped();

		void onScanTimeout();

		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnStartEmvResult(StartEmvResult result, String ksn);

		/**
		 * Not reached for replies to internalFunction4 while OTA mode is on; onReturnDeviceInfo
		 * sends those to the OTA controller instead.
		 */
		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		void onReturnEmvTransactionLog(String[] transactionLog);

		void onReturnEmvLoadLog(String[] loadLog);

		/**
		 * Deprecated form without data; the controller's onReturnTransactionResult passes a data
		 * table to its task.
		 */
		@Deprecated
		void onReturnTransactionResult(TransactionResult transactionResult);

		void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data);

		void onReturnBatchData(String tlv);

		@Deprecated
		void onReturnTransactionLog(String tlv);

		void onReturnReversalData(String tlv);

		void onReturnAmountConfirmResult(boolean isConfirmed);

		void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data);

		void onReturnPrintResult(PrintResult printResult);

		void onReturnAmount(Hashtable<String, String> data);

		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);

		void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String value);

		void onReturnEnableInputAmountResult(boolean isSuccess);

		void onReturnDisableInputAmountResult(boolean isSuccess);

		void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);

		void onReturnEmvCardBalance(boolean isSuccess, String tlv);

		/**
		 * Fed by getEmvCardData. After getEmvCardNumber, the same reply goes to
		 * MaskedCardNumberCallbackTask instead.
		 */
		void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

		void onReturnEmvCardNumber(String cardNumber);

		void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber);

		void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);

		void onReturnViposExchangeApduResult(String apdu);

		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		void onReturnPowerOffIccResult(boolean isSuccess);

		void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);

		void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);

		/**
		 * The size of this list becomes applicationCount for the range check in selectApplication.
		 */
		void onRequestSelectApplication(ArrayList<String> appList);

		/**
		 * Answered by calling setAmount, which sends the amount at once because amountRequested is
		 * set.
		 */
		void onRequestSetAmount();

		void onRequestPinEntry(PinEntrySource pinEntrySource);

		void onRequestCheckServerConnectivity();

		void onRequestOnlineProcess(String tlv);

		void onRequestTerminalTime();

		void onRequestDisplayText(DisplayText displayText);

		void onRequestClearDisplay();

		@Deprecated
		void onRequestReferProcess(String pan);

		@Deprecated
		void onRequestAdviceProcess(String tlv);

		void onRequestFinalConfirm();

		void onRequestVerifyID(String tlv);

		@Deprecated
		void onRequestInsertCard();

		void onRequestPrintData(int index, boolean isReprint);

		void onPrintDataCancelled();

		void onPrintDataEnd();

		void onBatteryLow(BatteryStatus batteryStatus);

		/**
		 * Reported by the local request methods when the mode is AUDIO but no reader is detected.
		 */
		void onAudioDeviceNotFound();

		void onDevicePlugged();

		void onDeviceUnplugged();

		void onError(Error errorState, String errorMessage);

		void onReturnEncryptPinResult(Hashtable<String, String> data);

		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);

		void onRequestPanConfirm();

		void onReturnCAPKDetail(CAPK capk);

		void onReturnCAPKList(List capkList);

		void onReturnCAPKLocation(String location);

		void onReturnEmvReport(String tlv);

		void onReturnEmvReportList(Hashtable<String, String> data);

		void onReturnPanConfirmResult(boolean isConfirmed);

		void onReturnUpdateCAPKResult(boolean isSuccess);

		void onSessionError(SessionError sessionError, String errorMessage);

		void onSessionInitialized();

		void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, String> data);

		/**
		 * The Bluetooth LE part of stopScan has stopped; onScanStopped has already been called.
		 */
		default void onBTv4ScanStopped() {
		}
	}
}
