package com.bbpos.standin;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A stand-in for the built-in terminal's card reader on its serial port, speaking
 * BBDeviceController's protocol (test code; the terminal and its native serial_port and pos
 * libraries can't be had here). Its shadows stand in for the JNI classes: Port for SerialPort
 * (its streams are the stand-in's), Gpio for GpioPort and Pos for PosController (both ready, every
 * call succeeds). A test using it runs with these shadows and com.bbpos.device instrumented, so
 * that System.loadLibrary does nothing there. What the host writes goes to a DeviceResponder,
 * whose frames the host reads.
 */
public final class SerialReaderStandIn {

	private static volatile SerialReaderStandIn current;

	private final DeviceResponder responder;
	private final PipedInputStream fromHost = new PipedInputStream();
	private final PipedOutputStream hostOutput = new PipedOutputStream(this.fromHost);
	private final PipedOutputStream toHost = new PipedOutputStream();
	private final PipedInputStream hostInput = new PipedInputStream(this.toHost);
	private final Thread thread;
	private volatile boolean on = true;

	public SerialReaderStandIn(DeviceResponder responder) throws IOException {
		this.responder = responder;
		responder.attach(this::transmit);
		this.thread = new Thread(this::run, "serial reader stand-in");
		this.thread.setDaemon(true);
		this.thread.start();
		current = this;
	}

	/**
	 * Switches the reader off.
	 */
	public void close() throws InterruptedException {
		this.on = false;
		this.thread.interrupt();
		this.thread.join();
		current = null;
	}

	/**
	 * Reads what the host wrote without waiting on the host's threads.
	 */
	private void run() {
		while (this.on) {
			try {
				int available = this.fromHost.available();
				if (available > 0) {
					byte[] bytes = new byte[available];
					this.responder.fromHost(bytes, this.fromHost.read(bytes));
				}
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				// The host closed the port.
			}
		}
	}

	private void transmit(byte[] bytes) {
		try {
			this.toHost.write(bytes);
			this.toHost.flush();
		} catch (IOException e) {
			// The host closed the port.
		}
	}

	@Implements(className = "com.bbpos.device.SerialPort", isInAndroidSdk = false)
	public static class Port {
		@Implementation
		protected static FileDescriptor open(String path, int baudrate, int flags) {
			return current != null ? new FileDescriptor() : null;
		}

		@Implementation
		protected InputStream getInputStream() {
			return current.hostInput;
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return current.hostOutput;
		}

		@Implementation
		protected void close() {
		}
	}

	@Implements(className = "com.bbpos.device.GpioPort", isInAndroidSdk = false)
	public static class Gpio {
		@Implementation
		protected int writePin(int pin, int value) {
			return 0;
		}

		@Implementation
		protected int readStatus() {
			return 1;
		}
	}

	@Implements(className = "com.bbpos.device.PosController", isInAndroidSdk = false)
	public static class Pos {
		@Implementation
		protected int getStatus() {
			return 1;
		}
	}
}
