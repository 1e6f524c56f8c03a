/*
 * Runs WisePadController against a CardReaderStandIn over classic Bluetooth or over LE. Each test
 * picks the transport with useClassic or useLe, which also sets the reader field that tearDown
 * closes. setUp scripts the firmware version and serial number the reader reports, makes a fresh
 * controller, and grants coarse location; the permission test shows that without it scanning and
 * connecting fail with BLUETOOTH_PERMISSION_DENIED. Many tests end by asserting that no listener
 * call arrives within a stretch of real time, so stray or duplicate callbacks show up as failures.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.ReaderResponder;
import com.bbpos.wisepad.WisePadController.Error;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * B3, B4, B6: scan, connect, device info and disconnect through WisePadController, over classic
 * Bluetooth and over LE, with the card reader stand-in at the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final ListenerCalls calls = new ListenerCalls();
	private final ReaderResponder answers = new ReaderResponder();
	private WisePadController controller;
	private CardReaderStandIn reader;

	@Before
	public void setUp() {
		this.answers.firmwareVersion = "0338";
		this.answers.serialNumber = "5750323130303432";
		this.controller = this.calls.newController();
		shadowOf(this.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() throws InterruptedException {
		// reader is closed without a null check, so every test has to set it, through useLe,
		// useClassic or directly.
		this.reader.close();
	}

	private void useLe() {
		// The LE tests switch on the LE system feature before connecting. useClassic does not
		// change this feature.
		shadowOf(this.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		this.reader = CardReaderStandIn.le("WisePad 2-LE", "00:11:22:33:44:60", this.answers);
	}

	private void useClassic() {
		this.reader = CardReaderStandIn.classic("WisePad 2", "00:11:22:33:44:50", this.answers);
	}

	/**
	 * The reader is found by a part of its name, connected, asked for its device info, and let go.
	 */
	private void findConnectReadAndDisconnect() {
		// The lowercase filter "wisepad" is expected to match "WisePad 2" and "WisePad 2-LE".
		this.controller.startScan(new String[] {"wisepad"}, 10);
		assertEquals(Collections.singletonList(this.reader.device()), this.calls.await("onReturnScanResults")[1]);
		this.controller.connect(this.reader.device());
		assertEquals(this.reader.device(), this.calls.await("onConnected")[1]);
		assertTrue(this.controller.isDevicePresent());

		this.controller.getDeviceInfo();
		Hashtable<?, ?> info = (Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1];
		assertEquals("0338", info.get("firmwareVersion"));
		assertEquals("5750323130303432", info.get("serialNumber"));

		this.controller.disconnect();
		this.calls.await("onDisconnected");
		assertFalse(this.controller.isDevicePresent());
		// After onDisconnected, no further call may arrive within 300 ms.
		assertEquals(Collections.emptyList(), this.calls.after(300));
	}

	@Test
	public void classicReaderIsFoundConnectedReadAndDisconnected() {
		useClassic();
		findConnectReadAndDisconnect();
	}

	@Test
	public void leReaderIsFoundConnectedReadAndDisconnected() {
		useLe();
		findConnectReadAndDisconnect();
	}

	/**
	 * A raw packet whose check byte is wrong is dropped, and what follows it is read.
	 */
	@Test
	public void leRawPacketWithAWrongCheckIsDropped() {
		useLe();
		this.controller.connect(this.reader.device());
		this.calls.await("onConnected");
		// The bad packet is sent ahead of the request. The device info answer that follows must
		// still be read, so the dropped bytes may not stay in front of it.
		this.reader.sendRaw(new byte[] {0, 0, 0, 1, 0x12, 0});
		this.controller.getDeviceInfo();
		assertEquals("0338", ((Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1]).get("firmwareVersion"));
		this.controller.disconnect();
		this.calls.await("onDisconnected");
	}

	@Test
	public void classicScanStoppedEndsQuietly() {
		useClassic();
		// The timeout is 1 s, and the 1300 ms wait covers it, so an onScanTimeout arriving after
		// stopScan would fail the test.
		this.controller.startScan(new String[] {"nomad"}, 1);
		this.controller.stopScan();
		this.calls.await("onScanStopped");
		assertEquals(Collections.emptyList(), this.calls.after(1300));
	}

	@Test
	public void leScanForAnotherNameTimesOut() {
		useLe();
		this.controller.startScan(new String[] {"nomad"}, 1);
		// The classic discovery runs beside the LE scan, which starts a second later.
		this.calls.await("onScanTimeout");
		this.calls.await("onScanTimeout");
		// Past the two timeouts, nothing else may follow.
		assertEquals(Collections.emptyList(), this.calls.after(300));
	}

	/**
	 * A Bluetooth adapter that the user or the system does not let on.
	 */
	@Implements(BluetoothAdapter.class)
	public static class AdapterLeftOff extends ShadowBluetoothAdapter {
		/**
		 * enable() returns false, so the controller cannot switch the adapter on. With the adapter
		 * also set disabled, the LE scan still ends in two timeouts, not in an error.
		 */
		@Implementation
		protected boolean enable() {
			return false;
		}
	}

	@Test
	@Config(shadows = AdapterLeftOff.class)
	public void leScanWithBluetoothLeftOffTimesOut() {
		useLe();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		this.controller.startScan(new String[] {"nomad"}, 1);
		this.calls.await("onScanTimeout");
		this.calls.await("onScanTimeout");
		assertEquals(Collections.emptyList(), this.calls.after(300));
	}

	/**
	 * A second connect is refused.
	 */
	private void refuseWhileConnected(Error whileConnected) {
		this.controller.connect(this.reader.device());
		this.calls.await("onConnected");
		// The second connect goes to the same device on the same controller while the first link
		// is up.
		this.controller.connect(this.reader.device());
		assertEquals(whileConnected, this.calls.await("onError")[1]);
		this.controller.disconnect();
		this.calls.await("onDisconnected");
	}

	/**
	 * Without the location permission nothing starts.
	 */
	@Test
	public void classicConnectIsRefusedWithoutPermissionAndWhileConnected() {
		useClassic();
		// While the permission is denied, startScan and connect each report
		// BLUETOOTH_PERMISSION_DENIED, and nothing else is reported.
		shadowOf(this.application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		this.controller.startScan(new String[] {"wisepad"}, 1);
		assertEquals(Error.BLUETOOTH_PERMISSION_DENIED, this.calls.await("onError")[1]);
		this.controller.connect(this.reader.device());
		assertEquals(Error.BLUETOOTH_PERMISSION_DENIED, this.calls.await("onError")[1]);
		assertEquals(Collections.emptyList(), this.calls.after(300));

		shadowOf(this.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Classic refuses the second connect with BTV2_ALREADY_STARTED, while LE refuses it with
		// INVALID_FUNCTION_IN_CURRENT_MODE.
		refuseWhileConnected(Error.BTV2_ALREADY_STARTED);
	}

	@Test
	public void leConnectIsRefusedWhileConnected() {
		useLe();
		refuseWhileConnected(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
	}

	@Test
	public void readerSwitchedOffIsReportedDisconnected() throws InterruptedException {
		useLe();
		this.controller.connect(this.reader.device());
		this.calls.await("onConnected");
		// The reader side closes first, so onDisconnected must come from the controller noticing
		// the lost link, not from a disconnect call.
		this.reader.close();
		this.calls.await("onDisconnected");

		useClassic();
		this.controller.connect(this.reader.device());
		this.calls.await("onConnected");
		this.reader.close();
		this.calls.await("onDisconnected");
		assertFalse(this.controller.isDevicePresent());
		assertEquals(Collections.emptyList(), this.calls.after(300));
	}

	/**
	 * A command the reader leaves unanswered is sent again each second, four times, then reported.
	 */
	@Test
	public void unansweredCommandIsResentFourTimesThenTimesOut() {
		AtomicInteger heard = new AtomicInteger();
		// The reader is built here with a responder that counts and holds, in place of useClassic,
		// so that commands go unanswered; tearDown still closes it.
		this.reader = CardReaderStandIn.classic("WisePad 2", "00:11:22:33:44:50", (command, status, data, link) -> {
			heard.incrementAndGet();
			link.hold();
		});
		this.controller.connect(this.reader.device());
		this.calls.await("onConnected");
		this.controller.getDeviceInfo();
		// For each expected send: poll for up to 5 s of real time until the responder has heard
		// that many commands. Then check that no listener call came within 100 ms and the count
		// did not overshoot, and advance the looper one second to trigger the next resend. After
		// the fifth send, that advance leads to TIMEOUT.
		for (int sent = 1; sent <= 5; sent++) {
			for (long end = System.currentTimeMillis() + 5000; heard.get() < sent && System.currentTimeMillis() < end; ) {
				this.calls.after(10);
			}
			assertEquals(Collections.emptyList(), this.calls.after(100));
			assertEquals(sent, heard.get());
			// idleFor moves Robolectric's main-looper clock forward rather than sleeping, so the
			// one-second resend runs at once.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(Error.TIMEOUT, this.calls.await("onError")[1]);
		this.controller.disconnect();
		this.calls.await("onDisconnected");
	}
}
