package com.bbpos.device;

/**
 * The GPIO pins of the built-in terminal, driven through its native library, which the controller
 * loads before it uses them.
 */
final class GpioPort {

	/**
	 * The native methods throw UnsatisfiedLinkError if they are called before the library is
	 * loaded.
	 */
	GpioPort() {
	}

	/**
	 * Drives a pin high (1) or low (0). Returns -1 on failure.
	 */
	native int writePin(int pin, int value);

	/**
	 * Returns 1 when the GPIO device is ready.
	 */
	native int readStatus();
}
