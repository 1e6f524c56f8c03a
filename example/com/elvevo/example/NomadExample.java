package com.elvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.ReaderResponder;
import com.elvevo.core.Nomad;
import com.elvevo.core.Terminal;
import com.elvevo.core.common.enums.CoreMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The host app's part: it creates Nomad with a terminal that prints what it receives. Android is
 * Robolectric here, and the card reader is the stand-in in stubs/, holding a card and the reversal
 * of an earlier, interrupted transaction. Run it with the command the README gives.
 */
@RunWith(RobolectricTestRunner.class)
public class NomadExample {

	/**
	 * Set by sendTransactionReversal and read by the wait loop in run; volatile so the loop sees a
	 * write made on another thread.
	 */
	private volatile String reversal;

	@Test
	public void run() throws InterruptedException {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ReaderResponder answers = new ReaderResponder();
		answers.card = "5A0847617390FFFF0010";
		answers.storedReversal = "9F2701008A023035";
		CardReaderStandIn reader = CardReaderStandIn.classic("WisePad 2", "00:11:22:33:44:50", answers);

		new Nomad(application, new Terminal() {
			@Override
			public void sendUserMessages(CoreMessage message) {
				System.out.println("terminal: user message " + message);
			}

			@Override
			public void sendTransactionReversal(String reversal) {
				System.out.println("terminal: transaction reversal " + reversal);
				NomadExample.this.reversal = reversal;
			}

			@Override
			public void sendSelectBluetoothRequired(ArrayList deviceList) {
				System.out.println("terminal: pick a reader from " + deviceList);
			}
		}, "WisePad 2");

		// Polls every 10 ms for up to 15 s, idling Robolectric's main looper each round so work
		// posted to it runs; stops as soon as a reversal arrives.
		for (long end = System.currentTimeMillis() + 15000; this.reversal == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Closed whether or not a reversal arrived; the test asserts nothing about it.
		reader.close();
	}
}
