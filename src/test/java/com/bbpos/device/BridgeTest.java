package com.bbpos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.device.BBDeviceController.CardDataType;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.ConfirmType;
import com.bbpos.device.BBDeviceController.EmvOptionType;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.DeviceResponder;
import com.bbpos.standin.ReaderResponder;
import com.bbpos.wisepad.ListenerCalls;
import com.bbpos.wisepad.WisePadController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.UUID;

/**
 * C21 and B5: the bridges. BBDeviceController hands a reader of WisePadController's protocol to
 * WisePadController; WisePadController hands a reader of BBDeviceController's protocol to a
 * BBDeviceController. Each with the stand-in reader of the other protocol, and its teardown.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * await(name) returns an array in which index 1 is the first argument and index 2 the second.
	 * The checks below show this: onReturnMagStripeCardNumber's card number, its second argument,
	 * is read at [2].
	 */
	private final ListenerCalls calls = new ListenerCalls();
	private CardReaderStandIn reader;

	@Before
	public void setUp() {
		ListenerCalls.forgetController();
		// Granted before any controller exists, so a permission check made while connecting finds
		// the permission held.
		shadowOf(this.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() throws InterruptedException {
		this.reader.close();
	}

	private BBDeviceController deviceController() {
		return new BBDeviceController(this.application, this.calls.recorder(BBDeviceController.EventListener.class));
	}

	private WisePadController wisePadController() {
		return WisePadController.getInstance(this.application, this.calls.recorder(WisePadController.WisePadControllerListener.class));
	}

	/**
	 * The link comes up through WisePadController; the delegated calls reach the reader through
	 * it and their results come back, the others are refused; stopping the link ends the hand-off.
	 */
	@Test
	public void classicWisePadReaderIsHandedToWisePadController() throws Exception {
		ReaderResponder answers = new ReaderResponder();
		answers.serialNumber = "5750323130303432";
		BBDeviceController controller = deviceController();
		this.reader = CardReaderStandIn.classic("WisePad 2", "00:11:22:33:44:80", answers);
		// The UUID is the standard Serial Port Profile service, the socket that a classic reader
		// link uses.
		controller.startBluetoothConnection(this.reader.device(), this.reader.device().createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		this.calls.await("onAudioUnplugged");
		// The static field stays set for as long as BBDeviceController hands its reader to
		// WisePadController.
		assertNotNull(BBDeviceController.wisePadController);

		controller.getDeviceInfo();
		assertEquals("5750323130303432", ((Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1]).get("serialNumber"));
		Hashtable<String, Object> check = new Hashtable<String, Object>();
		check.put("checkCardMode", CheckCardModeType.INSERT);
		controller.checkCard(check);
		assertEquals(CheckCardModeType.INSERT, this.calls.await("onWaitingForCard")[1]);
		Hashtable<String, Object> emv = new Hashtable<String, Object>();
		emv.put("emvOption", EmvOptionType.START);
		controller.startEmv(emv);
		assertEquals(CardDataType.FAIL, this.calls.await("onReturnStartEmvResult")[1]);
		controller.getEmvReportList();
		assertEquals(ErrorType.CMD_NOT_SUPPORT, this.calls.await("onError")[1]);

		controller.startBluetoothClassic();
		this.calls.await("onLinkConnected");
		// Starting a new classic connection clears the hand-off, and 300 ms of silence shows that
		// no late event from the old link reaches the listener.
		assertNull(BBDeviceController.wisePadController);
		assertEquals(Collections.emptyList(), this.calls.after(300));
		controller.releaseConnection();
	}

	/**
	 * Over LE the reader goes over the same way; the GATT connection dropping ends the hand-off.
	 */
	@Test
	public void leWisePadReaderDroppingEndsTheHandOff() throws Exception {
		shadowOf(this.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BBDeviceController controller = deviceController();
		this.reader = CardReaderStandIn.le("WisePad 2-LE", "00:11:22:33:44:82", new ReaderResponder());
		// The controller gets the LE connection events through the GATT owner passed here.
		this.reader.device().connectGatt(this.application, false, new DeviceLinkTest.GattOwner(controller));
		this.calls.await("onLinkDetected");
		controller.getDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		this.reader.close();
		this.calls.await("onLinkDisconnected");
		assertNull(BBDeviceController.wisePadController);
		controller.releaseConnection();
	}

	/**
	 * The link goes over to a BBDeviceController; the calls that need it work through it and come
	 * back to the listener, one at a time (the PIN block and the print data when the reader asks
	 * for them), and the OTA controller's device info to it alone; a disconnect is reported once
	 * and ends the bridge.
	 */
	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void classicNewProtocolReaderIsBridged() throws Exception {
		DeviceResponder answers = new DeviceResponder();
		answers.serialNumber = "5750323130303432";
		// Each preset value is what a later assertion expects to read back; the two setting tags
		// are given empty values.
		answers.settings.put("DF8238", "");
		answers.settings.put("DF8209", "");
		answers.transactionLog.add("9F2103123456");
		answers.loadLog.add("9F1A020840");
		answers.swipedCardNumber = "4111111111111111";
		answers.card = "5A084111111111111111";
		answers.balance = "9F5D06000000012345";
		answers.apdus.put("00A4040007A0000000031010", "9000");
		WisePadController controller = wisePadController();
		// Before any connect, a call fails with COMM_LINK_UNINITIALIZED. After disconnect, a call
		// fails with CMD_NOT_AVAILABLE instead, which tells the two states apart.
		controller.getEmvCardNumber();
		assertEquals(WisePadController.Error.COMM_LINK_UNINITIALIZED, this.calls.await("onError")[1]);
		// The boolean picks the link: false here for classic, true in the LE test.
		this.reader = CardReaderStandIn.of("reader", "00:11:22:33:44:81", false, answers);
		controller.connect(this.reader.device());
		assertEquals(this.reader.device(), this.calls.await("onConnected")[1]);

		ListenerCalls ota = new ListenerCalls();
		// A null context is passed, and the OTA controller's recorder still receives the device
		// info.
		BBDeviceOTAController.getInstance(null, ota.recorder(BBDeviceOTAController.OTAControllerListener.class));
		controller.internalFunction4();
		Hashtable<?, ?> info = (Hashtable<?, ?>) ota.await("onReturnDeviceInfo")[1];
		assertEquals(Arrays.asList("0102", "5750323130303432", "true"), Arrays.asList(info.get("firmwareVersion"), info.get("serialNumber"), info.get("isNewProtocol")));
		// The main listener must stay silent for 100 ms, because the OTA device info goes to the
		// OTA listener alone.
		assertEquals(Collections.emptyList(), this.calls.after(100));
		controller.getDeviceInfo();
		assertEquals("5750323130303432", ((Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1]).get("serialNumber"));
		Hashtable gprs = new Hashtable();
		gprs.put("operator", "op");
		gprs.put("apn", "internet");
		gprs.put("username", "");
		gprs.put("password", "");
		controller.updateGprsSettings(gprs);
		assertEquals(true, this.calls.await("onReturnUpdateGprsSettingsResult")[1]);
		Hashtable wifi = new Hashtable();
		wifi.put("ssid", "shop");
		controller.updateWiFiSettings(wifi);
		assertEquals(true, this.calls.await("onReturnUpdateWiFiSettingsResult")[1]);
		controller.viposExchangeApdu("00A4040007A0000000031010");
		assertEquals("9000", this.calls.await("onReturnViposExchangeApduResult")[1]);
		Hashtable batch = new Hashtable();
		// The three parts, put end to end, spell the APDU preset above, so the batch entry under
		// key 1 comes back as 9000.
		batch.put(1, new String[] { "00", "A4040007A00000", "00031010" });
		controller.viposBatchExchangeApdu(batch);
		assertEquals("9000", ((Hashtable<?, ?>) this.calls.await("onReturnViposBatchExchangeApduResult")[1]).get(1));
		assertEquals(6, answers.received.size());
		controller.readGprsSettings();
		// Reading back returns the values written above, so the responder keeps what the updates
		// send.
		assertEquals("internet", ((Hashtable<?, ?>) this.calls.await("onReturnReadGprsSettingsResult")[2]).get("apn"));
		controller.readWiFiSettings();
		assertEquals("shop", ((Hashtable<?, ?>) this.calls.await("onReturnReadWiFiSettingsResult")[2]).get("ssid"));
		controller.getEmvTransactionLog(new Hashtable());
		assertEquals("9F2103123456", ((String[]) this.calls.await("onReturnEmvTransactionLog")[1])[0]);
		controller.getEmvLoadLog(new Hashtable());
		assertEquals("9F1A020840", ((String[]) this.calls.await("onReturnEmvLoadLog")[1])[0]);
		controller.getMagStripeCardNumber();
		assertEquals("4111111111111111", this.calls.await("onReturnMagStripeCardNumber")[2]);
		controller.getEmvCardBalance(new Hashtable<String, Object>());
		assertEquals("9F5D06000000012345", this.calls.await("onReturnEmvCardBalance")[2]);
		controller.getEmvCardData();
		assertEquals("5A084111111111111111", this.calls.await("onReturnEmvCardDataResult")[2]);
		Hashtable<String, String> pin = new Hashtable<String, String>();
		pin.put("pin", "1234");
		pin.put("pan", "4111111111111111");
		controller.encryptPin(pin);
		assertEquals("041225EEEEEEEEEE", ((Hashtable<?, ?>) this.calls.await("onReturnEncryptPinResult")[1]).get("epb"));
		// PIN entry takes two steps: the PIN block is sent only after onRequestPinEntry arrives,
		// and the same block comes back in the result data.
		controller.startPinEntry(new Hashtable<String, Object>());
		this.calls.await("onRequestPinEntry");
		controller.sendPinEntryResult("0412AC89ABCDEF67");
		assertEquals("0412AC89ABCDEF67", ((Hashtable<?, ?>) this.calls.await("onReturnPinEntryResult")[2]).get("epb"));
		// Printing keeps the same order: the print data goes to the reader only after it asks for
		// it with onRequestPrintData.
		controller.startPrinting(1, 10);
		this.calls.await("onRequestPrintData");
		controller.sendPrintData(new byte[] { 1 });
		assertEquals(WisePadController.PrintResult.SUCCESS, this.calls.await("onReturnPrintResult")[1]);
		assertEquals(Collections.emptyList(), this.calls.after(300));
		// a transaction the reader does not accept ends declined
		controller.startEmv(WisePadController.EmvOption.START);
		// Each callback is awaited before the notice is injected, so the transaction has reached
		// the amount request by the time it is declined.
		this.calls.await("onReturnStartEmvResult");
		this.calls.await("onWaitingForCard");
		this.calls.await("onRequestSetAmount");
		answers.notice(0x11, ConfirmType.NOT_ACCEPTED.ordinal(), "");
		assertEquals(WisePadController.TransactionResult.DECLINED, this.calls.await("onReturnTransactionResult")[1]);

		controller.disconnect();
		this.calls.await("onDisconnected");
		// Silence for 300 ms after onDisconnected shows that the disconnect is reported only once.
		assertEquals(Collections.emptyList(), this.calls.after(300));
		controller.viposExchangeApdu("00A4040007A0000000031010");
		assertEquals(WisePadController.Error.CMD_NOT_AVAILABLE, this.calls.await("onError")[1]);
	}

	/**
	 * Over LE the bridge reads the reader's notifications; the reader switched off ends it.
	 */
	@Test
	public void leNewProtocolReaderSwitchedOffEndsTheBridge() throws Exception {
		shadowOf(this.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		WisePadController controller = wisePadController();
		this.reader = CardReaderStandIn.of("reader-LE", "00:11:22:33:44:83", true, new DeviceResponder());
		controller.connect(this.reader.device());
		this.calls.await("onConnected");
		controller.getDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		this.reader.close();
		this.calls.await("onDisconnected");
		controller.viposExchangeApdu("00A4040007A0000000031010");
		assertEquals(WisePadController.Error.CMD_NOT_AVAILABLE, this.calls.await("onError")[1]);
	}
}
