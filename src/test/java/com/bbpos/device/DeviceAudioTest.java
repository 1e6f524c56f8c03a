package com.bbpos.device;

import static org.junit.Assert.assertEquals;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.standin.AudioJackStandIn;
import com.bbpos.standin.OlderReaderResponder;
import com.bbpos.wisepad.ListenerCalls;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * C2 and D1-D7: BBDeviceController on the audio jack, with the audio stand-in answering in the
 * controller's own protocol or as an older reader, which is handed to com.bbpos.callback's driver.
 */
public class DeviceAudioTest extends ReaderSetup {

	/**
	 * Stands in for an older reader; plugIn(null) puts it on the jack, and the controller hands it
	 * to the callback driver.
	 */
	private final OlderReaderResponder older = new OlderReaderResponder();
	private AudioJackStandIn jack;

	/**
	 * The controller in audio mode, with the reader plugged in unless it is null.
	 */
	private void plugIn(AudioJackStandIn reader) {
		// A null argument means the older reader, so every test that calls plugIn leaves jack set
		// for tearDown.
		this.jack = reader != null ? reader : new AudioJackStandIn(this.older);
		this.jack.plug();
		this.controller.startAudioMode();
		// Gives the controller time to probe the reader just plugged in before the test's first
		// command.
		this.calls.after(300);
	}

	@After
	@Override
	public void tearDown() throws InterruptedException {
		this.controller.releaseConnection();
		// Every test assigns jack before it ends, either through plugIn or directly, so this never
		// meets a null jack.
		this.jack.close();
	}

	@Test
	public void ownProtocolReaderStaysOnTheAudioLink() {
		this.answers.serialNumber = "5750323130303432";
		this.answers.capks.add(new String[] {"05", "A000000003", "92"});
		plugIn(AudioJackStandIn.of(this.answers));
		this.controller.getDeviceInfo();
		assertEquals("5750323130303432", ((Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1]).get("serialNumber"));
		this.controller.findCAPKLocation(table("rid", "A000000003", "index", "92"));
		assertEquals("05", this.calls.await("onReturnCapkLocation")[1]);
		// Exactly three frames go out. The first precedes getDeviceInfo's frame, the second
		// matches the device-info frame of the Bluetooth tests, and the last is the CAPK search.
		assertEquals(Arrays.asList("5000000000", "0100000004DF590101", "020000000DDF824B05A0000000039F220192"), this.answers.received);
		this.controller.stopAudioMode();
		assertEquals(ConnectionMode.NONE, this.controller.getConnectionMode());
	}

	/**
	 * The driver's device info reaches the app, or, asked for by the OTA controller, it alone,
	 * marked as the older protocol.
	 */
	@Test
	public void olderReaderIsHandedToTheDriverWithItsSettings() {
		ListenerCalls ota = new ListenerCalls();
		BBDeviceOTAController.getInstance(null, ota.recorder(BBDeviceOTAController.OTAControllerListener.class));
		this.older.answers.serialNumber = "5750323130303432";
		plugIn(null);
		this.controller.getDeviceInfo();
		assertEquals("5750323130303432", ((Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1]).get("serialNumber"));
		// Each OTA request reads the firmware again, so changing it between requests shows that no
		// cached device info is returned.
		for (String firmware : new String[] {"0A14", "0A15"}) {
			this.older.answers.firmwareVersion = firmware;
			this.controller.startDeviceCommandS();
			Hashtable<?, ?> info = (Hashtable<?, ?>) ota.await("onReturnDeviceInfo")[1];
			assertEquals(Arrays.asList(firmware, "5750323130303432", "false"), Arrays.asList(info.get("firmwareVersion"), info.get("serialNumber"), info.get("isNewProtocol")));
		}
		// The app's listener hears nothing of the OTA controller's requests.
		assertEquals(Collections.emptyList(), this.calls.after(300));
		this.controller.getDeviceInfo();
		Hashtable<?, ?> info = (Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1];
		// The app gets the newest firmware but no isNewProtocol entry; that mark goes only to the
		// OTA controller.
		assertEquals(Arrays.asList("0A15", null), Arrays.asList(info.get("firmwareVersion"), info.get("isNewProtocol")));
		// The setting request is heard once, then one command for each request: two getDeviceInfo
		// calls and two startDeviceCommandS calls make four.
		assertEquals(Arrays.asList("50:1000FA", "08:10", "08:10", "08:10", "08:10"), this.older.heard);
		assertEquals(Collections.emptyList(), ota.after(0));
	}

	@Test
	public void capkLocationComesFromTheOlderReader() {
		this.older.answers.capks.add(new String[] {"05", "A000000003", "92", "03", "B0", "AB", "CD"});
		plugIn(null);
		// The rid must be hex ("X" is refused), while the index may be given as an int.
		this.controller.findCAPKLocation(table("rid", "A00000000X", "index", 0x92));
		assertEquals(ErrorType.INPUT_INVALID, this.calls.await("onError")[1]);
		this.controller.findCAPKLocation(table("rid", "A000000003", "index", 0x92));
		assertEquals("05", this.calls.await("onReturnCapkLocation")[1]);
	}

	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void apduAndBatchOfApdusComeFromTheOlderReader() {
		// The batch keys below are the class joined to the entry's fields. For example, "11" +
		// "00B2010C000000" + "00" gives "1100B2010C00000000".
		this.older.answers.apdus.put("00A4040007A0000000031010", "6F109000");
		this.older.answers.apdus.put("1100A4040007A00000031010", "9000");
		this.older.answers.apdus.put("1100B2010C00000000", "70039000");
		this.older.answers.apdus.put("1500A4040007A00000031010", "9000");
		this.older.answers.apdus.put("80CA9F17", "9F1701039000");
		plugIn(null);
		// an entry of class 15 sends its extra tags after the batch, in this batch alone
		Hashtable extras = new Hashtable();
		extras.put(1, new String[] {"15", "00A4040007A000", "00031010", "80CA9F17"});
		this.controller.viposBatchExchangeApdu(extras);
		// Entry 1 is answered with the extra tag's result, not with the "9000" its own APDU gets.
		assertEquals("9F1701039000", ((Hashtable<?, ?>) this.calls.await("onReturnViposBatchExchangeApduResult")[1]).get(1));
		this.controller.viposExchangeApdu("00A4040007A0000000031010");
		assertEquals("6F109000", this.calls.await("onReturnViposExchangeApduResult")[1]);
		// The results are looked up by entry number, so the order of put does not matter.
		Hashtable batch = new Hashtable();
		batch.put(2, new String[] {"11", "00B2010C000000", "00"});
		batch.put(1, new String[] {"11", "00A4040007A000", "00031010"});
		this.controller.viposBatchExchangeApdu(batch);
		Hashtable<?, ?> results = (Hashtable<?, ?>) this.calls.await("onReturnViposBatchExchangeApduResult")[1];
		assertEquals("9000", results.get(1));
		assertEquals("70039000", results.get(2));
	}

	/**
	 * With nothing plugged in no command goes out; a reader that does not answer the setting
	 * request is asked again once, then TIMEOUT.
	 */
	@Test
	public void nothingPluggedAndAnUnansweredSettingRequestAreReported() {
		AtomicInteger asked = new AtomicInteger();
		// This handler never answers, so every request the controller sends counts once and then
		// hangs.
		this.jack = new AudioJackStandIn((command, status, data, link) -> {
			asked.incrementAndGet();
			link.hold();
		});
		this.controller.startAudioMode();
		this.controller.getDeviceInfo();
		// The getDeviceInfo call before the plug sends nothing; only the two requests after it are
		// counted.
		this.calls.await("onNoDeviceDetected");
		plugIn(this.jack);
		this.controller.getDeviceInfo();
		assertEquals(ErrorType.TIMEOUT, this.calls.await("onError")[1]);
		// Two requests are counted: the first one and its single resend before TIMEOUT.
		assertEquals(2, asked.get());
	}

	/**
	 * Unplugged during a command, the driver is let go with the command; the audio mode asks the
	 * next reader plugged in for its settings.
	 */
	@Test
	public void unplugDuringACommandLetsTheDriverGo() {
		// The older reader leaves command 0x08 unanswered, so the controller is still waiting when
		// the jack is unplugged.
		this.older.answers.leavesUnanswered = 0x08;
		plugIn(null);
		this.controller.setAudioActive(true);
		this.controller.getDeviceInfo();
		// Waits until both the setting request and the command have been heard, so the unplug
		// lands mid-command.
		while (this.older.heard.size() < 2) {
			this.calls.after(10);
		}
		this.jack.unplug();
		try {
			this.calls.after(0);
		} catch (IllegalStateException released) {
			// Robolectric still delivers the broadcast to the driver's plug receiver, which the
			// controller's receiver has unregistered (Android drops it then).
		}
		this.calls.await("onReaderTimeout");
		// Setting -1 answers everything again, so the next reader plugged in can be set up.
		this.older.answers.leavesUnanswered = -1;
		this.jack.plug();
		this.calls.await("onReaderClosed");
		this.calls.after(300);
		this.controller.getDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		// The setting request appears twice, once for each plug, which shows that the replugged
		// reader is asked for its settings again.
		assertEquals(Arrays.asList("50:1000FA", "08:10", "50:1000FA", "08:10"), this.older.heard);
		this.controller.stopAudioMode();
		assertEquals(ConnectionMode.NONE, this.controller.getConnectionMode());
	}
}
