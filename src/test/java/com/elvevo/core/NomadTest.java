package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.ReaderResponder;
import com.bbpos.wisepad.ListenerCalls;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.elvevo.core.common.enums.CoreMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * A1-A4: Nomad, created as a host app creates it, with a terminal that records what it gets and
 * the card reader stand-in at the other end of the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
public class NomadTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final ListenerCalls terminalCalls = new ListenerCalls();
	private final Terminal terminal = this.terminalCalls.recorder(Terminal.class);
	private final ReaderResponder answers = new ReaderResponder();
	private CardReaderStandIn reader;
	private Nomad nomad;

	@Before
	public void setUp() {
		ListenerCalls.forgetController();
		// Android reports Bluetooth discovery results to an app only if it holds a location
		// permission, so without this grant the reader would never be found.
		shadowOf(this.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The reader is made before any Nomad, so it is there when Nomad's first scan runs.
		this.reader = CardReaderStandIn.classic("WisePad 2", "00:11:22:33:44:50", this.answers);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Every test must assign nomad, or this line throws a NullPointerException.
		this.nomad.wisePadController.disconnect();
		this.reader.close();
	}

	/**
	 * Another reader is found too, before the main looper runs, so the scan results come twice,
	 * the second time after the named reader is connected: no picker then. The other reader is
	 * switched off once found, as Robolectric has one RFCOMM socket for all devices.
	 */
	@Test
	public void readerFoundByNameIsConnectedAndAskedForASwipeOrInsert() throws InterruptedException {
		CardReaderStandIn other = CardReaderStandIn.classic("Other", "00:11:22:33:44:54", new ReaderResponder());
		this.nomad = new Nomad(this.application, this.terminal, "WisePad 2");
		// Waits at most 500 × 10 ms = 5 s until at least two broadcasts have been sent, so the
		// other reader is seen before it is switched off.
		for (int i = 0; i < 500 && shadowOf(this.application).getBroadcastIntents().size() < 2; i++) {
			Thread.sleep(10);
		}
		other.close();
		assertEquals(CoreMessage.CARD_INSERT_SWIPE, this.terminalCalls.await("sendUserMessages")[1]);
		assertTrue(this.nomad.foundBluetoothDeviceByName);
		// The check card command carries the prefix byte alone: swipe or insert, no tap.
		assertEquals(1, this.answers.heard.size());
		assertTrue(this.answers.heard.get(0).matches("7A:[0-9A-F]{2}"));
		assertEquals(Nomad.Step.WAITING_FOR_CARD, this.nomad.step);
		assertEquals(Collections.emptyList(), this.terminalCalls.after(300));
	}

	@Test
	public void withNoReaderOfThatNameTheTerminalPicks() {
		this.nomad = new Nomad(this.application, this.terminal, "Nomad Reader");
		assertEquals(Collections.singletonList(this.reader.device()), this.terminalCalls.await("sendSelectBluetoothRequired")[1]);
		// The reader received no bytes, because none was connected.
		assertEquals(Collections.emptyList(), this.answers.heard);
	}

	/**
	 * The reversal the reader sends after each card result marks the end of what a check brought.
	 */
	@Test
	public void waitingReaderPromptsInsertOrSwipeUnlessATapIsUnderWay() {
		this.nomad = new Nomad(this.application, this.terminal, "WisePad 2");
		assertEquals(CoreMessage.CARD_INSERT_SWIPE, this.terminalCalls.await("sendUserMessages")[1]);
		this.answers.cardResult = CheckCardResult.TAP_CARD_DETECTED.ordinal();
		this.answers.card = "5A084761739001010010";
		this.answers.storedReversal = "8A023030";
		this.answers.presentCard();
		this.terminalCalls.await("sendTransactionReversal");
		// Set again so that the second check also ends with a reversal.
		this.answers.storedReversal = "8A023030";
		// A second check while the tap is still under way.
		new CheckCardTask(this.nomad).run();
		this.terminalCalls.await("sendTransactionReversal");
		// The second check brought only its reversal and no insert-or-swipe prompt.
		assertEquals(Collections.emptyList(), this.terminalCalls.after(0));
	}

	@Test
	public void reversalTheReaderHoldsReachesTheTerminal() {
		// These are set before Nomad exists, so the reader already holds them when it connects.
		this.answers.card = "5A084761739001010010";
		this.answers.storedReversal = "9F2701008A023035";
		this.nomad = new Nomad(this.application, this.terminal, "WisePad 2");
		assertEquals("9F2701008A023035", this.terminalCalls.await("sendTransactionReversal")[1]);
		assertEquals("9F2701008A023035", this.nomad.reversal);
	}
}
