package com.bbpos.wisepad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a WisePadControllerListener (or any other listener) that records the calls it gets,
 * and waits for them while running the main looper (where the controller posts its callbacks).
 */
public final class ListenerCalls {

	private final List<Object[]> calls = new ArrayList<Object[]>();
	final WisePadController.WisePadControllerListener listener = recorder(WisePadController.WisePadControllerListener.class);

	/**
	 * An implementation of the interface `type` that records the calls it gets here.
	 */
	public <T> T recorder(Class<T> type) {
		// Methods inherited from Object are answered here and not recorded. hashCode comes with
		// null args, and equals compares identity.
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
			}
			// Callbacks can arrive on a thread other than the one in await(), so the list is only
			// touched under this lock.
			synchronized (this.calls) {
				// Slot 0 holds the method name and the arguments follow. A method without
				// parameters gets null args and a one-slot call.
				Object[] call = new Object[args == null ? 1 : args.length + 1];
				call[0] = method.getName();
				if (args != null) {
					System.arraycopy(args, 0, call, 1, args.length);
				}
				this.calls.add(call);
			}
			return null;
		}));
	}

	/**
	 * A controller reporting here. The singleton and its link are made anew, and the socket and
	 * bridge a failed test left are dropped: statics outlive a test, the Bluetooth adapter does not.
	 */
	WisePadController newController() {
		forgetController();
		return WisePadController.getInstance(RuntimeEnvironment.getApplication(), this.listener);
	}

	public static void forgetController() {
		WisePadController.instance = null;
		BluetoothManager.bluetoothSocket = null;
		WisePadController.bridgeEnabled = false;
	}

	/**
	 * Runs the main looper until the listener got `name` (within 10 s); takes that call and returns
	 * its arguments, from index 1.
	 */
	public Object[] await(String name) {
		// The deadline is wall-clock time, because idling the looper does not advance it.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (this.calls) {
				for (int i = 0; i < this.calls.size(); i++) {
					if (this.calls.get(i)[0].equals(name)) {
						// Only the first call with that name is taken, so repeated callbacks come
						// back in order, one per await.
						return this.calls.remove(i);
					}
				}
				// The deadline is checked after the scan, so a call that arrives just before it is
				// still found.
				if (System.currentTimeMillis() > end) {
					fail("no " + name + " within 10 s; got " + names());
				}
			}
			// The sleep lets the connection's threads run between looper passes.
			pause(10);
		}
	}

	/**
	 * Runs the main looper for ms of real time, then gives the names of the calls not taken yet.
	 */
	public List<String> after(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; pause(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// With ms of 0 the loop is skipped, but this pass still runs whatever is already posted.
		shadowOf(Looper.getMainLooper()).idle();
		return names();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		synchronized (this.calls) {
			for (Object[] call : this.calls) {
				names.add((String) call[0]);
			}
		}
		return names;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so a caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
