/*
 * Before queuing, writes the given buffer and length into UsbRequest's private mBuffer and mLength
 * fields by reflection, then defers to the platform queue; any reflection failure is rethrown
 * unchecked.
 */
package com.bbpos.device;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

final class UsbRequestCompat extends UsbRequest {

	@Override
	public final boolean queue(ByteBuffer buffer, int length) {
		try {
			Field fBuffer = UsbRequest.class
			.getDeclaredField("mBuffer");
			Field fLength = UsbRequest.class
			.getDeclaredField("mLength");
			fBuffer.setAccessible(true);
			fLength.setAccessible(true);

			fBuffer.set(this, buffer);
			fLength.set(this, length);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return super.queue(buffer, length);
	}
}
