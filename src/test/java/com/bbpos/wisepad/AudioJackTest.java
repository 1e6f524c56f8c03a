/*
 * Drives WisePadController over the audio jack. start() builds an AudioJackStandIn around a
 * responder, makes a fresh controller that reports to calls, and starts audio; tearDown stops
 * audio and closes that reader. The tests plug and unplug the reader and wait for listener calls
 * through ListenerCalls.await, which runs the main looper. One test replies with ReaderResponder's
 * scripted answers. The other never replies: it counts the commands it hears, and counts
 * AudioTrack writes through Robolectric's shadow to show that nothing is played before a reader is
 * plugged in.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;

import com.bbpos.standin.AudioJackStandIn;
import com.bbpos.standin.ReaderResponder;
import com.bbpos.standin.Responder;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.Error;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * B2: WisePadController over the audio jack, with the audio reader stand-in plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJackTest {

	private final ListenerCalls calls = new ListenerCalls();
	private final ReaderResponder answers = new ReaderResponder();
	private WisePadController controller;
	private AudioJackStandIn reader;

	/**
	 * Each test must call this before using controller or reader, because tearDown calls stopAudio
	 * and close on both fields and would throw on null.
	 */
	private void start(Responder responder) {
		this.reader = new AudioJackStandIn(responder);
		this.controller = this.calls.newController();
		this.controller.startAudio();
	}

	@After
	public void tearDown() throws InterruptedException {
		this.controller.stopAudio();
		this.reader.close();
	}

	@Test
	public void pluggedReaderAnswersDeviceInfoAndCardUntilUnpluggedAndAudioStops() {
		this.answers.serialNumber = "5750323130303432";
		this.answers.card = ReaderJobsTest.CARD;
		start(this.answers);
		this.reader.plug();
		this.calls.await("onDevicePlugged");

		this.controller.getDeviceInfo();
		// Index 0 of an awaited call holds the method name, so index 1 is the listener's first
		// argument.
		Hashtable<?, ?> info = (Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1];
		assertEquals("0338", info.get("firmwareVersion"));
		assertEquals("5750323130303432", info.get("serialNumber"));

		this.controller.checkCard();
		assertEquals(CheckCardMode.SWIPE_OR_INSERT, this.calls.await("onWaitingForCard")[1]);
		Object[] result = this.calls.await("onReturnCheckCardResult");
		assertEquals(CheckCardResult.ICC, result[1]);
		assertEquals("251231", ((Hashtable<?, ?>) result[2]).get("5F24"));

		// After unplugging and stopping audio, plugging in again must bring no listener call
		// within 300 ms, so stopAudio must also stop plug detection.
		this.reader.unplug();
		this.calls.await("onDeviceUnplugged");
		this.controller.stopAudio();
		this.reader.plug();
		assertEquals(Collections.emptyList(), this.calls.after(300));
	}

	/**
	 * Nothing is played while no reader is plugged in; a command the reader leaves unanswered is
	 * sent again each second, four times, then reported.
	 */
	@Test
	public void commandIsNotSentUnpluggedAndIsResentUnansweredThenTimesOut() {
		AtomicInteger heard = new AtomicInteger();
		// This responder counts each command it hears and holds the link instead of replying, so
		// every command stays unanswered.
		start((command, status, data, link) -> {
			heard.incrementAndGet();
			link.hold();
		});
		AtomicInteger played = new AtomicInteger();
		// addAudioDataListener is a static registration, so it is removed again once the unplugged
		// check is done.
		ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, pcm, format) -> played.incrementAndGet();
		ShadowAudioTrack.addAudioDataListener(counter);
		this.controller.getDeviceInfo();
		// No reader is plugged in yet, so getDeviceInfo ends in onAudioDeviceNotFound and no audio
		// is written.
		this.calls.await("onAudioDeviceNotFound");
		assertEquals(Collections.emptyList(), this.calls.after(100));
		assertEquals(0, played.get());
		ShadowAudioTrack.removeAudioDataListener(counter);

		this.reader.plug();
		this.calls.await("onDevicePlugged");
		this.controller.getDeviceInfo();
		assertEquals(Error.TIMEOUT, this.calls.await("onError")[1]);
		// Five is the first send plus the four resends, heard before the TIMEOUT error.
		assertEquals(5, heard.get());
	}
}
