package com.bbpos.wisepad;

/**
 * Holds the controller last built, which registers itself here from its constructor.
 */
final class ControllerHolder {
	/**
	 * Null until a controller registers; each later one replaces the previous.
	 */
	static WisePadController controller;

	private ControllerHolder() {
	}
}
