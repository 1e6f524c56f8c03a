package com.bbpos.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.SerialReaderStandIn;
import com.bbpos.standin.UsbReaderStandIn;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.Hashtable;

/**
 * C3, C4, C5, C6: BBDeviceController's links to the stand-in reader: classic Bluetooth, LE (the
 * GATT connection owned by the application, as below), USB and the built-in terminal's serial port.
 */
public class DeviceLinkTest extends ReaderSetup {

	@Test
	public void classicReaderSwitchedOffIsNoticed() throws InterruptedException {
		connect();
		this.reader.close();
		this.calls.await("onLinkConnected");
		// A reader that goes away on its own still brings the mode back to NONE.
		assertEquals(ConnectionMode.NONE, this.controller.getConnectionMode());
	}

	/**
	 * Over LE a frame longer than one GATT write goes in several, and the reader's answers and
	 * notices come in notifications of 20 bytes.
	 */
	@Test
	public void leLinkSplitsLongFramesAndReadsTheNotifications() throws IOException, InterruptedException {
		// LE needs both the location permission and the LE feature.
		shadowOf(this.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(this.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The serial number is doubled so that the device-info answer spans several 20-byte
		// notifications.
		this.answers.serialNumber = "57503231303034325750323130303432";
		this.answers.settings.put("DF8214", "");
		CardReaderStandIn reader = CardReaderStandIn.of("reader", "00:11:22:33:44:72", true, this.answers);
		reader.device().connectGatt(this.application, false, new GattOwner(this.controller));
		this.calls.await("onLinkDetected");

		this.controller.getDeviceInfo();
		assertEquals("57503231303034325750323130303432", ((Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1]).get("serialNumber"));
		Hashtable<String, Object> wifi = new Hashtable<String, Object>();
		wifi.put("url", "https://example.invalid/reader/settings");
		// The long url makes the outgoing frame longer than one GATT write.
		this.controller.startWifiConfig(wifi);
		assertEquals(true, this.calls.await("onReturnVerifyResult")[1]);
		this.answers.notice(0x81, 0, "");
		this.calls.await("onDeviceSleep");

		reader.close();
		this.calls.await("onLinkDisconnected");
		assertEquals(ConnectionMode.NONE, this.controller.getConnectionMode());
	}

	/**
	 * The reader is found by its USB ids; commands keep going after the first has long ended.
	 */
	@Test
	@Config(shadows = UsbReaderStandIn.Manager.class)
	public void usbReaderIsOpenedAnsweredAndLetGo() throws InterruptedException {
		shadowOf(this.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		BBDeviceController.setVolumeLevels(0x1234, 0x5678);
		UsbReaderStandIn reader = new UsbReaderStandIn(0x1234, 0x5678, this.answers);
		this.controller.startUsbMode();
		this.calls.await("onUsbConnected");
		this.controller.getDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		// The second command goes out long after the first one has ended.
		this.calls.after(2500);
		this.controller.getDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		this.controller.startUsbConnection();
		// startUsbConnection ends the link, reported as onUsbDisconnected, and a later
		// startUsbMode opens it again.
		this.calls.await("onUsbDisconnected");
		assertEquals(ConnectionMode.NONE, this.controller.getConnectionMode());
		this.controller.startUsbMode();
		this.calls.await("onUsbConnected");
		this.controller.getDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		assertEquals(Collections.emptyList(), this.calls.after(0));
		reader.close();
	}

	/**
	 * The built-in terminal's reader: the serial port and the native parts it needs are started,
	 * the reader answers, and the port is let go.
	 */
	@Test
	@Config(instrumentedPackages = "com.bbpos.device", shadows = { SerialReaderStandIn.Port.class, SerialReaderStandIn.Gpio.class, SerialReaderStandIn.Pos.class })
	public void serialReaderIsStartedAnsweredAndStopped() throws IOException, InterruptedException {
		SerialReaderStandIn reader = new SerialReaderStandIn(this.answers);
		this.controller.startSerialMode();
		// Serial mode reports its start as onLinkScanStopped and its stop as onLinkScanTimeout.
		this.calls.await("onLinkScanStopped");
		this.controller.getDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		this.controller.stopSerialMode();
		this.calls.await("onLinkScanTimeout");
		assertEquals(ConnectionMode.NONE, this.controller.getConnectionMode());
		reader.close();
	}

	/**
	 * The application's side of an LE link: it owns the GATT connection, hands it to the
	 * controller, and feeds the reader's notifications into the controller's GattCallback stream.
	 */
	static final class GattOwner extends BluetoothGattCallback {
		private final BBDeviceController controller;
		private final Object lock = new Object();
		private final PipedOutputStream notifications = new PipedOutputStream();
		/**
		 * Built in a field initialiser that can throw IOException, so the constructor must declare
		 * it.
		 */
		private final GattCallback stream = new GattCallback(this.notifications);

		GattOwner(BBDeviceController controller) throws IOException {
			this.controller = controller;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else {
				// Every state other than connected is reported as a disconnect.
				this.controller.notifyDisconnected();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(CardReaderStandIn.SERVICE);
			// Notifications are switched on before the controller is given the link, so its first
			// answer is not missed.
			gatt.setCharacteristicNotification(service.getCharacteristic(CardReaderStandIn.TO_HOST), true);
			this.controller.startBluetoothGatt(gatt, service.getCharacteristic(CardReaderStandIn.FROM_HOST), this.stream, this.lock);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			try {
				// Flushing wakes any reader waiting on the piped stream. The IOException is
				// wrapped because this callback cannot throw checked exceptions.
				this.notifications.write(value);
				this.notifications.flush();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Wakes any thread waiting on the lock given to startBluetoothGatt, once for each
			// completed write.
			synchronized (this.lock) {
				this.lock.notifyAll();
			}
		}
	}
}
