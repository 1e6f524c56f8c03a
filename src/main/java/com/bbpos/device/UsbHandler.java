package com.bbpos.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.bbpos.device.BBDeviceController.ErrorType;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;

/**
 * Opens the USB reader with the configured vendor and product id and joins its bulk endpoints
 * to the controller: a read thread copies what the reader sends through a pipe into the
 * controller's input, and what the controller writes goes to the reader as bulk transfers, on
 * the writing thread. The link is reported connected once open, and disconnected when it is
 * closed.
 */
final class UsbHandler {

	/**
	 * Both ids stay zero until setDeviceIds is called. They are static, so every UsbHandler shares
	 * them.
	 */
	private static int vendorId = 0;
	private static int productId = 0;

	private final Context context;
	private final BBDeviceController controller;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbRequestCompat request;
	/**
	 * volatile because closeDevice clears it on another thread while the read thread polls it.
	 */
	private volatile boolean running = false;

	UsbHandler(Context context, BBDeviceController controller) {
		this.context = context;
		this.controller = controller;
	}

	/**
	 * Sets the vendor id and product id of the USB reader to open.
	 */
	static void setDeviceIds(int vendorId, int productId) {
		UsbHandler.vendorId = vendorId;
		UsbHandler.productId = productId;
	}

	/**
	 * Returns false when no attached device has the configured ids or it cannot be opened. A
	 * device the application has no permission for is reported as USB_DEVICE_PERMISSION_DENIED.
	 */
	final boolean openDevice() {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			return false;
		}
		UsbDevice device = null;
		for (UsbDevice candidate : usbManager.getDeviceList().values()) {
			// The first device matching both ids is taken, and any others with the same ids are
			// ignored.
			if (candidate.getVendorId() == vendorId && candidate.getProductId() == productId) {
				device = candidate;
				break;
			}
		}
		if (device == null) {
			return false;
		}
		if (!usbManager.hasPermission(device)) {
			controller.onErrorEvent(ErrorType.USB_DEVICE_PERMISSION_DENIED, "");
			// True here does not mean the device is open. It only means the permission error was
			// reported.
			return true;
		}
		UsbEndpoint endpointIn = null;
		UsbEndpoint endpointOut = null;
		// Stops at the first interface with both a bulk IN and a bulk OUT endpoint. Both are reset
		// for each interface, so endpoints from different interfaces never pair.
		for (int i = 0; i < device.getInterfaceCount() && (endpointIn == null || endpointOut == null); i++) {
			UsbInterface candidate = device.getInterface(i);
			endpointIn = null;
			endpointOut = null;
			for (int j = 0; j < candidate.getEndpointCount(); j++) {
				UsbEndpoint endpoint = candidate.getEndpoint(j);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
					continue;
				}
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					// If an interface has several bulk endpoints in one direction, the last one
					// wins.
					endpointIn = endpoint;
				} else {
					endpointOut = endpoint;
				}
			}
			// Ends as the last interface examined, which is the matching one when a pair was
			// found.
			usbInterface = candidate;
		}
		if (endpointIn == null || endpointOut == null) {
			return false;
		}
		connection = usbManager.openDevice(device);
		// With force set to true, a kernel driver holding the interface is detached so it can be
		// claimed.
		if (connection == null || !connection.claimInterface(usbInterface, true)) {
			return false;
		}
		try {
			PipedOutputStream toController = new PipedOutputStream();
			PipedInputStream controllerIn = new PipedInputStream(toController);
			// Set before the thread starts, else its loop would exit at once.
			running = true;
			request = new UsbRequestCompat();
			request.initialize(connection, endpointIn);
			startReadThread(connection, endpointIn, request, toController);
			controller.connectUsbStreams(controllerIn, new BulkOutputStream(connection, endpointOut));
		} catch (IOException e) {
			// Since connection is already set, this also calls onUsbDisconnected even though
			// onUsbConnected was never called.
			closeDevice();
			return false;
		}
		// The controller reports the USB link up through onUsbConnected (UsbConnectedTask).
		controller.onUsbConnected();
		return true;
	}

	/**
	 * Stops the read thread and closes the device; an open device is reported disconnected,
	 * through onUsbDisconnected (UsbDisconnectedTask).
	 */
	final synchronized void closeDevice() {
		// Cleared first so the read thread leaves its loop once the pending request returns.
		running = false;
		if (request != null) {
			request.close();
			request = null;
		}
		if (connection != null) {
			if (usbInterface != null) {
				connection.releaseInterface(usbInterface);
			}
			connection.close();
			connection = null;
			// Reported only when a connection existed, so a second close reports nothing.
			controller.onUsbDisconnected();
		}
		usbInterface = null;
	}

	/**
	 * Copies what the reader sends into the controller's input until the device is closed or
	 * fails; then the controller's input ends.
	 */
	private void startReadThread(final UsbDeviceConnection connection, final UsbEndpoint endpoint, final UsbRequestCompat request, final PipedOutputStream output) {
		new Thread(new Runnable() {
			public void run() {
				try {
					while (running) {
						// A fresh buffer per packet. The bytes written on are those from 0 up to
						// buffer.position().
						ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
						request.queue(buffer, endpoint.getMaxPacketSize());
						// requestWait returns whichever request completed. Any other request, or a
						// close in the meantime, ends the loop.
						if (connection.requestWait() != request || !running) {
							break;
						}
						output.write(buffer.array(), 0, buffer.position());
						output.flush();
					}
				} catch (Exception e) {
				}
				try {
					// Any failure ends the copy silently. Closing the pipe still gives the
					// controller's input its end of stream.
					output.close();
				} catch (IOException e) {
				}
			}
		}).start();
	}

	/**
	 * The controller's output to the reader: each write is one bulk transfer to the OUT endpoint.
	 */
	private static final class BulkOutputStream extends PipedOutputStream {
		/**
		 * Never connected as a pipe: every write goes straight to the endpoint.
		 */
		private final UsbDeviceConnection connection;
		private final UsbEndpoint endpoint;

		BulkOutputStream(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			this.connection = connection;
			this.endpoint = endpoint;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			// A timeout of 0 waits without limit. A negative result is the failure signal.
			if (connection.bulkTransfer(endpoint, bytes, offset, length, 0) < 0) {
				throw new IOException("USB write failed");
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}
}
