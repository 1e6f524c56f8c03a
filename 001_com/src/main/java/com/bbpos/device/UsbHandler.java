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
 * to the controller through two pipes: a read thread copies what the reader sends into the
 * controller's input, a write thread copies the controller's output to the reader.
 */
final class UsbHandler {

	private static int vendorId = 0;
	private static int productId = 0;

	private final Context context;
	private final BBDeviceController controller;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private volatile boolean running = false;

	UsbHandler(Context context, BBDeviceController controller) {
		this.context = context;
		this.controller = controller;
	}

	/**
	 * Sets the vendor id and product id of the USB reader to open.
	 */
	static void setVolumeLevels(int vendorId, int productId) {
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
			return true;
		}
		UsbEndpoint endpointIn = null;
		UsbEndpoint endpointOut = null;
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
					endpointIn = endpoint;
				} else {
					endpointOut = endpoint;
				}
			}
			usbInterface = candidate;
		}
		if (endpointIn == null || endpointOut == null) {
			return false;
		}
		connection = usbManager.openDevice(device);
		if (connection == null || !connection.claimInterface(usbInterface, true)) {
			return false;
		}
		try {
			PipedOutputStream toController = new PipedOutputStream();
			PipedInputStream controllerIn = new PipedInputStream(toController);
			PipedInputStream fromController = new PipedInputStream();
			PipedOutputStream controllerOut = new PipedOutputStream(fromController);
			running = true;
			startReadThread(connection, endpointIn, toController);
			startWriteThread(connection, endpointOut, fromController);
			controller.connectUsbStreams(controllerIn, controllerOut);
		} catch (IOException e) {
			closeDevice();
			return false;
		}
		return true;
	}

	/**
	 * Stops both threads and closes the device.
	 */
	final void closeDevice() {
		running = false;
		if (connection != null) {
			if (usbInterface != null) {
				connection.releaseInterface(usbInterface);
			}
			connection.close();
			connection = null;
		}
		usbInterface = null;
	}

	private void startReadThread(final UsbDeviceConnection connection, final UsbEndpoint endpoint, final PipedOutputStream output) {
		new Thread(new Runnable() {
			public void run() {
				UsbRequestCompat request = new UsbRequestCompat();
				request.initialize(connection, endpoint);
				try {
					while (running) {
						ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
						request.queue(buffer, endpoint.getMaxPacketSize());
						if (connection.requestWait() != request) {
							break;
						}
						output.write(buffer.array(), 0, buffer.position());
						output.flush();
					}
				} catch (Exception e) {
				}
				request.close();
			}
		}).start();
	}

	private void startWriteThread(final UsbDeviceConnection connection, final UsbEndpoint endpoint, final PipedInputStream input) {
		new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[endpoint.getMaxPacketSize()];
				try {
					int count;
					while (running && (count = input.read(buffer)) > 0) {
						connection.bulkTransfer(endpoint, buffer, count, 0);
					}
				} catch (IOException e) {
				}
			}
		}).start();
	}
}
