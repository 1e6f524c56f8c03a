package com.bbpos.device;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.DeviceResponder;
import com.bbpos.wisepad.ListenerCalls;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Test helper: the setup BBDeviceController's tests share. A controller reporting to calls and a
 * stand-in reader of its protocol answering from answers, which connect() links to it over
 * classic Bluetooth; after each test the controller lets go of its link and the reader is
 * switched off.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderSetup {

	final Application application = RuntimeEnvironment.getApplication();
	final ListenerCalls calls = new ListenerCalls();
	final DeviceResponder answers = new DeviceResponder();
	/**
	 * The recorder is the listener, logging each of its calls into calls for await and after.
	 */
	final BBDeviceController controller = new BBDeviceController(this.application, this.calls.recorder(BBDeviceController.EventListener.class));
	CardReaderStandIn reader;

	@After
	public void tearDown() throws InterruptedException {
		this.controller.releaseConnection();
		// The reader stays null in a test that never connects.
		if (this.reader != null) {
			this.reader.close();
		}
	}

	/**
	 * The reader's link is up (the listener hears it as onAudioUnplugged, its Bluetooth 2 connected).
	 */
	void connect() {
		this.reader = CardReaderStandIn.of("reader", "00:11:22:33:44:70", false, this.answers);
		try {
			// This UUID is the standard Serial Port Profile of classic Bluetooth.
			BluetoothSocket socket = this.reader.device().createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			this.controller.startBluetoothConnection(this.reader.device(), socket);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// The Bluetooth 2 link is reported as onAudioUnplugged, so this call is the sign that the
		// link is up.
		this.calls.await("onAudioUnplugged");
	}

	/**
	 * Runs the main looper until the reader got this many frames (within 5 s).
	 */
	void heard(int frames) {
		// Up to 500 rounds of 10 ms give the 5 s limit; the loop ends as soon as enough frames
		// arrived.
		for (int i = 0; i < 500 && this.answers.received.size() < frames; i++) {
			this.calls.after(10);
		}
	}

	/**
	 * The arguments run as key, value pairs. An odd count throws, a non-String key fails the cast,
	 * and a null value is refused by Hashtable; for a repeated key the later value wins.
	 */
	static Hashtable<String, Object> table(Object... keysAndValues) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			table.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return table;
	}
}
