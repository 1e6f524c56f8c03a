/*
 * Checks getInstance's argument rules and singleton behaviour, the static API version, and the
 * debug-log switch, all with no reader and no link.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bbpos.wisepad.WisePadController.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * B1: creating and configuring WisePadController.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSetupTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final ListenerCalls calls = new ListenerCalls();

	@Test
	public void getInstanceNeedsContextAndListenerThenKeepsItsInstance() {
		// instance is a static that outlives earlier tests, so it is cleared here before the null
		// arguments are checked.
		WisePadController.instance = null;
		assertThrows(IllegalArgumentException.class, () -> WisePadController.getInstance(null, this.calls.listener));
		assertThrows(IllegalArgumentException.class, () -> WisePadController.getInstance(this.application, null));
		WisePadController controller = WisePadController.getInstance(this.application, this.calls.listener);

		ListenerCalls later = new ListenerCalls();
		// A later getInstance returns the same object even with a null context, but it takes the
		// new listener. The disconnect error therefore reaches later, and the first recorder gets
		// nothing.
		assertSame(controller, WisePadController.getInstance(null, later.listener));
		controller.disconnect();
		// Disconnecting with no link ever made reports COMM_LINK_UNINITIALIZED.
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
		// Resetting with no link must produce no listener call; after(0) just idles the looper
		// once.
		controller.resetWisePadController();
		assertEquals(Collections.emptyList(), this.calls.after(0));
	}
}
