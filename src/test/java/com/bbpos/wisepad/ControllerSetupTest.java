package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.bbpos.standin.CardReaderStandIn;
import com.bbpos.standin.ReaderResponder;
import com.bbpos.standin.Responder;
import com.bbpos.wisepad.WisePadController.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * B1: creating and configuring WisePadController.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSetupTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final ListenerCalls calls = new ListenerCalls();

	@Test
	public void getInstanceNeedsContextAndListenerThenKeepsItsInstance() {
		WisePadController.instance = null;
		assertThrows(IllegalArgumentException.class, () -> WisePadController.getInstance(null, this.calls.listener));
		assertThrows(IllegalArgumentException.class, () -> WisePadController.getInstance(this.application, null));
		WisePadController controller = WisePadController.getInstance(this.application, this.calls.listener);

		ListenerCalls later = new ListenerCalls();
		assertSame(controller, WisePadController.getInstance(null, later.listener));
		controller.disconnect();
		assertEquals(Error.COMM_LINK_UNINITIALIZED, later.await("onError")[1]);
		assertEquals(Collections.emptyList(), this.calls.after(0));
	}

	@Test
	public void apiVersionDebugLogAndPresenceWithoutALink() {
		WisePadController controller = this.calls.newController();
		assertEquals("2.8.2", WisePadController.getApiVersion());
		WisePadController.setDebugLogEnabled(true);
		assertTrue(WisePadController.isDebugLogEnabled());
		WisePadController.setDebugLogEnabled(false);
		assertFalse(WisePadController.isDebugLogEnabled());
		assertFalse(controller.isDevicePresent());
		controller.resetWisePadController();
		assertEquals(Collections.emptyList(), this.calls.after(0));
	}

	/**
	 * One command at a time: a second one is not sent while the first waits for the reader, until
	 * the reset drops the first.
	 */
	@Test
	public void resetDropsTheCommandTheReaderLeftUnanswered() throws InterruptedException {
		shadowOf(this.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ReaderResponder answers = new ReaderResponder();
		answers.firmwareVersion = "0338";
		answers.serialNumber = "01";
		AtomicInteger heard = new AtomicInteger();
		CardReaderStandIn reader = CardReaderStandIn.classic("WisePad 2", "00:11:22:33:44:50", (command, status, data, link) -> {
			if (heard.incrementAndGet() == 1) {
				link.hold();
			} else {
				answers.onCommand(command, status, data, link);
			}
		});
		try {
			WisePadController controller = this.calls.newController();
			controller.connect(reader.device());
			this.calls.await("onConnected");
			controller.getDeviceInfo();
			controller.getDeviceInfo();
			assertEquals(Collections.emptyList(), this.calls.after(300));
			assertEquals(1, heard.get());

			controller.resetWisePadController();
			controller.getDeviceInfo();
			assertEquals("01", ((java.util.Hashtable<?, ?>) this.calls.await("onReturnDeviceInfo")[1]).get("serialNumber"));
			assertEquals(2, heard.get());
			controller.disconnect();
			this.calls.await("onDisconnected");
		} finally {
			reader.close();
		}
	}
}
