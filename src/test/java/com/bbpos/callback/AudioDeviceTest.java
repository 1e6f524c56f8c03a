package com.bbpos.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbpos.callback.EmvSwipeController.EmvListener;
import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.standin.AudioJackStandIn;
import com.bbpos.standin.OlderReaderResponder;
import com.bbpos.standin.Responder;
import com.bbpos.wisepad.ListenerCalls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * D1, D2: the callback driver as BBDeviceController holds it (its audioDevice), on the audio
 * reader stand-in answering as an older reader: the rules BBDeviceController's calls do not reach
 * (com.bbpos.device.DeviceAudioTest runs D5-D7 through them).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

	private final ListenerCalls calls = new ListenerCalls();
	private final OlderReaderResponder reader = new OlderReaderResponder();
	private AudioJackStandIn jack;
	private AudioDevice device;

	/**
	 * The reader handed over as BBDeviceController does it: the driver made with the reader in the
	 * jack (unless plugged is false) and started with the reader's setting bytes.
	 */
	private void handOver(Responder responder, boolean plugged) {
		this.jack = new AudioJackStandIn(responder);
		if (plugged) {
			this.jack.plug();
		}
		this.device = new AudioDevice(RuntimeEnvironment.getApplication(), this.calls.recorder(EmvListener.class));
		this.device.startAudioWithData(new byte[] {0x07, 0x0B, 0x63, 0x01});
		// The hand-over itself must report nothing within 200 ms.
		assertEquals(Collections.emptyList(), this.calls.after(200));
	}

	@After
	public void tearDown() throws InterruptedException {
		// The first test has already stopped the wait thread, so stopping again may throw
		// IllegalStateException. It is ignored so that the jack still closes.
		try {
			this.device.stopDeviceWaitThread();
		} catch (IllegalStateException released) {
		}
		this.jack.close();
	}

	/**
	 * Unplugged during a command, the reader's command is dropped, not resent or reported; plugged
	 * in again, it is asked its settings before the next command; the dongle mode ends the audio
	 * link and the wait thread the plug events.
	 */
	@Test
	public void plugEventsUnplugDuringACommandAndTheEndOfTheDongleMode() {
		// The reader leaves command 0x08 unanswered, so the command is still pending when the jack
		// is unplugged.
		this.reader.answers.leavesUnanswered = 0x08;
		handOver(this.reader, true);
		this.device.queryDeviceInfo();
		// This waits until the reader has heard the command, so the unplug lands during it.
		while (this.reader.heard.isEmpty()) {
			this.calls.after(10);
		}
		this.jack.unplug();
		this.calls.await("onDeviceUnplugged");
		// 1500 ms spans the one-second resend, showing the command is neither resent nor reported.
		assertEquals(Collections.emptyList(), this.calls.after(1500));

		// -1 makes the reader answer every command.
		this.reader.answers.leavesUnanswered = -1;
		this.jack.plug();
		this.calls.await("onDevicePlugged");
		this.device.queryDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		// The first query, the settings query after the re-plug, then the second query.
		assertEquals(Arrays.asList("08:10", "50:1000FA", "08:10"), this.reader.heard);

		this.device.exitDongleMode();
		this.device.queryDeviceInfo();
		assertEquals(ErrorCode.COMM_LINK_UNINITIALIZED, this.calls.await("onError")[1]);
		this.device.stopDeviceWaitThread();
		this.jack.unplug();
		assertEquals(Collections.emptyList(), this.calls.after(200));
		// Still three: the query after the dongle mode ended never reached the reader.
		assertEquals(3, this.reader.heard.size());
	}

	/**
	 * Nothing goes out while no reader is plugged in; the reader's "send again" is honoured at
	 * once, not after the wait for an answer.
	 */
	@Test
	public void noReaderIsReportedAndTheReadersSendAgainHonoured() {
		AtomicInteger asked = new AtomicInteger();
		// The first command is answered with status 0xF2, the send-again. Later commands are
		// answered as the older reader would.
		handOver((command, status, data, link) -> {
			if (asked.getAndIncrement() == 0) {
				link.sendStatus(command, 0xF2);
			} else {
				this.reader.onCommand(command, status, data, link);
			}
		}, false);
		this.device.queryDeviceInfo();
		this.calls.await("onNoDeviceDetected");
		// Zero: nothing went out while unplugged.
		assertEquals(0, asked.get());

		this.jack.plug();
		this.calls.await("onDevicePlugged");
		long start = System.currentTimeMillis();
		this.device.queryDeviceInfo();
		this.calls.await("onReturnDeviceInfo");
		// Under one second proves the resend came at once, not after an answer timeout. Asked
		// twice: once for the send-again, once for the resend.
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertEquals(2, asked.get());
	}

	/**
	 * A command the reader does not have is reported at once and frees the link; a command left
	 * unanswered is sent again each second, four times, then reported.
	 */
	@Test
	public void notAvailableIsReportedAndAnUnansweredCommandResentThenReported() {
		this.reader.answers.leavesUnanswered = 0x08;
		handOver((command, status, data, link) -> {
			// Command 0x66 gets status 0xF1, which must be reported as CMD_NOT_AVAILABLE.
			if (command == 0x66) {
				link.sendStatus(command, 0xF1);
			} else {
				this.reader.onCommand(command, status, data, link);
			}
		}, true);
		this.device.readCapk(null);
		assertEquals(ErrorCode.CMD_NOT_AVAILABLE, this.calls.await("onError")[1]);
		this.device.queryDeviceInfo();
		assertEquals(ErrorCode.TIMEOUT, this.calls.await("onError")[1]);
		// Five sends: the first, then four resends one second apart, before TIMEOUT.
		assertEquals(Collections.nCopies(5, "08:10"), this.reader.heard);
	}
}
