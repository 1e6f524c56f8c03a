/*
 * Registers a recording OTA listener through BBDeviceOTAController.getInstance, connects a fresh
 * WisePadController to a classic CardReaderStandIn, and calls the hooks internalFunction3 and
 * internalFunction4. It checks which results reach the OTA listener and which reach the WisePad
 * listener: raw commands, device info, and the disconnect notice. The reader is closed at the end
 * of the test, since the class has no tearDown.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.ReaderResponder;
import com.bbpos.wisepad.WisePadController.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Hashtable;

/**
 * B19: the hooks the OTA controller calls, with a recording OTA listener and the card reader
 * stand-in over classic Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaHooksTest {

	@Test
	public void rawCommandAndDeviceInfoReachTheOtaListenerAndTheAppsRequestTheApp() throws InterruptedException {
		ListenerCalls calls = new ListenerCalls();
		ListenerCalls ota = new ListenerCalls();
		// The OTA controller is created with a null context and not kept; only its listener
		// recorder is used.
		BBDeviceOTAController.getInstance(null, ota.recorder(BBDeviceOTAController.OTAControllerListener.class));
		ReaderResponder answers = new ReaderResponder();
		WisePadController controller = calls.newController();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		CardReaderStandIn reader = CardReaderStandIn.classic("WisePad 2", "00:11:22:33:44:50", answers);
		controller.connect(reader.device());
		calls.await("onConnected");

		controller.internalFunction3("0A1B");
		// The first argument is false for a reader reply and true for the "Input invalid" and
		// "Bluetooth disconnected" messages; the second argument is the text.
		assertArrayEquals(new Object[] {"onReturnOTAMessage", false, "C00100"}, ota.await("onReturnOTAMessage"));
		// The raw command is the first thing the reader heard, and it ends with the 0A1B given.
		assertEquals("90:100A1B", answers.heard.get(0));
		// Empty input is reported twice: as an OTA message and as INPUT_INVALID on the WisePad
		// listener.
		controller.internalFunction3("");
		assertArrayEquals(new Object[] {"onReturnOTAMessage", true, "Input invalid"}, ota.await("onReturnOTAMessage"));
		assertEquals(Error.INPUT_INVALID, calls.await("onError")[1]);

		// internalFunction4's device info goes only to the OTA listener. The following
		// getDeviceInfo answers only the WisePad listener, and neither listener gets anything
		// more.
		controller.internalFunction4();
		Hashtable<?, ?> info = (Hashtable<?, ?>) ota.await("onReturnDeviceInfo")[1];
		assertEquals("false", info.get("isNewProtocol"));
		assertEquals("0338", info.get("firmwareVersion"));
		controller.getDeviceInfo();
		calls.await("onReturnDeviceInfo");
		assertEquals(Collections.emptyList(), calls.after(200));
		assertEquals(Collections.emptyList(), ota.after(0));

		controller.disconnect();
		calls.await("onDisconnected");
		assertArrayEquals(new Object[] {"onReturnOTAMessage", true, "Bluetooth disconnected"}, ota.await("onReturnOTAMessage"));
		reader.close();
	}
}
