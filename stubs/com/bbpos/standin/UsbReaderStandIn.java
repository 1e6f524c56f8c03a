package com.bbpos.standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stand-in for a USB card reader that speaks BBDeviceController's protocol (test code; the
 * reader itself can't be had here). It is attached to Robolectric's UsbManager, with permission,
 * as a device with the given vendor and product id and one interface with a bulk IN and a bulk OUT
 * endpoint. What the host writes to the OUT endpoint goes to a DeviceResponder; its frames come to
 * the host's IN requests. A test using it runs with the Manager shadow below
 * (Config(shadows = UsbReaderStandIn.Manager.class)), which joins the connection the host opens to
 * the stand-in. The IN endpoint's packets are one byte: Robolectric's UsbRequest fills a request
 * only once all its bytes have come, where a device ends a transfer with a short packet.
 */
public final class UsbReaderStandIn {

	private static volatile UsbReaderStandIn attached;

	private final UsbDevice device;
	private final DeviceResponder responder;
	private final Thread thread;
	private volatile boolean on = true;
	private volatile UsbDeviceConnection connection;

	public UsbReaderStandIn(int vendorId, int productId, DeviceResponder responder) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		this.device = ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, vendorId),
				ClassParameter.from(int.class, productId), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
				ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
				ClassParameter.from(IUsbSerialReader.class, ReflectionHelpers.createNullProxy(IUsbSerialReader.class)),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false));
		ReflectionHelpers.setField(this.device, "mInterfaces", new UsbInterface[] { usbInterface });
		this.responder = responder;
		responder.attach(this::transmit);
		attached = this;
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(this.device, true);
		this.thread = new Thread(this::run, "usb reader stand-in");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	/**
	 * Unplugs the reader.
	 */
	public void close() throws InterruptedException {
		this.on = false;
		this.thread.interrupt();
		this.thread.join();
		attached = null;
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		((ShadowUsbManager) Shadow.extract(usbManager)).removeUsbDevice(this.device);
	}

	/**
	 * Reads what the host wrote on the connection it opened, without waiting on the host's
	 * threads.
	 */
	private void run() {
		while (this.on) {
			try {
				UsbDeviceConnection connection = this.connection;
				if (connection != null) {
					InputStream input = ((ShadowUsbDeviceConnection) Shadow.extract(connection)).getOutgoingDataStream();
					int available = input.available();
					if (available > 0) {
						byte[] bytes = new byte[available];
						this.responder.fromHost(bytes, input.read(bytes));
					}
				}
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			} catch (IOException | RuntimeException e) {
				// The host has not claimed the interface yet, or closed the connection: next tick.
			}
		}
	}

	private void transmit(byte[] bytes) {
		UsbDeviceConnection connection = this.connection;
		try {
			if (connection != null) {
				((ShadowUsbDeviceConnection) Shadow.extract(connection)).writeIncomingData(bytes);
			}
		} catch (IllegalStateException e) {
			// The host has no request open on the connection.
		}
	}

	/**
	 * UsbManager as the stand-in's host sees it: a connection opened to the stand-in's device is
	 * joined to it.
	 */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {
		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			UsbDeviceConnection connection = super.openDevice(device);
			UsbReaderStandIn standIn = attached;
			if (standIn != null && standIn.device == device) {
				standIn.connection = connection;
			}
			return connection;
		}
	}
}
