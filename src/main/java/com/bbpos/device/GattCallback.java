package com.bbpos.device;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * The bytes a Bluetooth LE reader notifies, as a stream the controller reads. Whoever owns the
 * GATT connection writes each notification into the PipedOutputStream this stream is connected
 * to.
 */
public class GattCallback extends PipedInputStream {

	public GattCallback() {
		super();
	}

	public GattCallback(PipedOutputStream source) throws IOException {
		super(source);
	}
}
