package com.bbpos.device;

import android.os.Handler;

final class GpioMonitor {

	private GpioPort gpio;
	
	/**
	 * Returns a GpioMonitor object.
	 *
	 * @param device	an object of DeviceHandle
	 */
	protected GpioMonitor(DeviceHandle device) {
		// This Handler is created and then discarded. Because it binds to the calling thread's
		// Looper, the constructor has to run on a thread that has one.
		new Handler();
		
		setState(0);
		
		gpio = new GpioPort();
	}

	/**
	 * State hook; currently does nothing.
	 * 
	 * @param state
	 *            the connection state
	 */
	private synchronized void setState(int state) {}


	/**
	 * Enables the device by driving GPIO 14 high.
	 * 
	 */
	protected boolean enable() {
		int result;
		// Only a return value of -1 counts as failure. Any other result from writePin is treated
		// as success.
		if ((result = gpio.writePin(14, 1)) == -1) {
			return false;
		}
		return true;		
	}
	

	/**
	 * Disables the device by driving GPIO 14 low.
	 * 
	 */
	protected boolean disable() {
		int result;
		if ((result = gpio.writePin(14, 0)) == -1) {
			return false;
		}
		return true;		
	}

	/**
	 * Returns the current GPIO status.
	 */
	protected int getStatus() {
		return gpio.readStatus();
	}
	
}
