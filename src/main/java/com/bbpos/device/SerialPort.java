package com.bbpos.device;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device node opened through the native "serial_port" library, which the controller
 * loads before it opens the serial link. The port is configured by the native side.
 */
final class SerialPort {

	private final FileDescriptor fileDescriptor;
	private final FileInputStream inputStream;
	private final FileOutputStream outputStream;

	/**
	 * Opens the device node at the given baud rate with the given open flags.
	 *
	 * @throws IOException when the native side cannot open it
	 */
	SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// A null descriptor from the native open is turned into an IOException, so no half-made
		// port is returned.
		fileDescriptor = open(device.getAbsolutePath(), baudrate, flags);
		if (fileDescriptor == null) {
			throw new IOException("Cannot open " + device.getAbsolutePath());
		}
		// Reads and writes share the one descriptor opened above.
		inputStream = new FileInputStream(fileDescriptor);
		outputStream = new FileOutputStream(fileDescriptor);
	}

	InputStream getInputStream() {
		return inputStream;
	}

	OutputStream getOutputStream() {
		return outputStream;
	}

	private static native FileDescriptor open(String path, int baudrate, int flags);

	/**
	 * close has no Java body, so the Java streams are not closed here.
	 */
	native void close();
}
