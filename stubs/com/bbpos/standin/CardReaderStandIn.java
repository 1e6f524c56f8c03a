package com.bbpos.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A stand-in for the card reader (test code: the reader itself can't be had here). It plays the
 * reader behind Robolectric's Bluetooth shadows, over classic Bluetooth (found by discovery while
 * it runs, serving the RFCOMM socket's streams) or over LE (advertising to the LE scan callbacks,
 * serving the GATT connection the host opens). It answers the link handshake, unwraps the frames
 * the host writes, wraps its own, and leaves what to answer to a {@link Responder}. None of the
 * project's code is used here: the frame layout is written from the link's description.
 *
 * On the link a frame goes as 0xAA, the frame with 0xCC put before each 0xAA, 0xBB or 0xCC byte,
 * then 0xBB. A status frame is 0xF1, command, status, check byte; a long frame is command, status,
 * two-byte big-endian length, data, check byte; the check byte is the XOR of the bytes before it.
 * Frames with a wrong length or check byte are dropped. The host opens the link with a raw,
 * length-prefixed frame (any first byte, byte 1 = N, N + 3 bytes in all; it starts with 0x55),
 * which the reader answers by sending the same frame back. Over LE a write carries at most
 * NOTIFICATION_SIZE bytes; a longer one is lost, as on a link that has not raised its MTU. A
 * write's completion is reported from a thread of its own.
 *
 * A reader made with a DeviceResponder speaks BBDeviceController's protocol instead: the frames go
 * as they are, both ways, with no wrapping, and the responder decodes and answers them and the
 * handshake.
 */
public final class CardReaderStandIn implements Responder.Link {

	/**
	 * The reader's GATT service: the host writes to FROM_HOST, the reader notifies on TO_HOST.
	 */
	public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID FROM_HOST = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID TO_HOST = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The most bytes one LE notification or write carries.
	 */
	static final int NOTIFICATION_SIZE = 20;

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final boolean le;
	private final Responder responder;
	private final DeviceResponder deviceResponder;
	private final Thread radio;
	private volatile boolean on = true;

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile BluetoothSocket socket;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback host;
	private volatile BluetoothGattCharacteristic toHost;
	private BluetoothGatt served;
	private final ConcurrentLinkedQueue<byte[]> written = new ConcurrentLinkedQueue<byte[]>();
	private ByteArrayOutputStream batch;
	private boolean held;

	/**
	 * A classic reader, found by discovery; the host's name filters and address rules apply.
	 */
	public static CardReaderStandIn classic(String name, String address, Responder responder) {
		return new CardReaderStandIn(name, address, false, responder, null);
	}

	/**
	 * An LE reader, advertising its name to every LE scan.
	 */
	public static CardReaderStandIn le(String name, String address, Responder responder) {
		return new CardReaderStandIn(name, address, true, responder, null);
	}

	/**
	 * A classic or LE reader that speaks BBDeviceController's protocol through the given responder.
	 */
	public static CardReaderStandIn of(String name, String address, boolean le, DeviceResponder responder) {
		return new CardReaderStandIn(name, address, le, null, responder);
	}

	private CardReaderStandIn(String name, String address, boolean le, Responder responder, DeviceResponder deviceResponder) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.device = this.adapter.getRemoteDevice(address);
		this.le = le;
		this.responder = responder;
		this.deviceResponder = deviceResponder;
		if (deviceResponder != null) {
			deviceResponder.attach(this::transmit);
		}
		ShadowBluetoothDevice shadow = Shadow.extract(this.device);
		shadow.setName(name);
		shadow.setType(le ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
		if (le) {
			shadow.setGattConnectionInterceptor(this::accept);
		}
		this.radio = new Thread(this::run, "card reader stand-in");
		this.radio.setDaemon(true);
		this.radio.start();
	}

	public BluetoothDevice device() {
		return this.device;
	}

	/**
	 * Switches the reader off. A link still up is lost, as the host sees it: over classic the
	 * system broadcasts the ACL disconnection (the socket's stream ends, for a DeviceResponder's
	 * reader), over LE the GATT reports the disconnection.
	 */
	public void close() throws InterruptedException {
		BluetoothSocket socket = connectedSocket();
		BluetoothGatt gatt = this.gatt;
		if (socket != null && this.deviceResponder != null) {
			try {
				((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().close();
			} catch (IOException e) {
				// Closed already.
			}
		} else if (socket != null) {
			Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, this.device);
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		} else if (gatt != null && !((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
			this.host.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		}
		this.on = false;
		this.radio.interrupt();
		this.radio.join();
		((ShadowBluetoothDevice) Shadow.extract(this.device)).setGattConnectionInterceptor(null);
	}

	private void run() {
		boolean found = false;
		for (int tick = 0; this.on; tick++) {
			try {
				if (this.le) {
					if (tick % 10 == 0) {
						advertise();
					}
					serveGatt();
				} else {
					found = discover(found);
					serveSocket();
				}
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			} catch (IOException | RuntimeException e) {
				// The host went away meanwhile, or changed the scan callbacks under us: next tick.
			}
		}
	}

	/**
	 * Reported once each time a discovery starts, as ACTION_FOUND.
	 */
	private boolean discover(boolean found) {
		if (!this.adapter.isDiscovering()) {
			return false;
		}
		if (!found) {
			Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, this.device);
			intent.putExtra(BluetoothDevice.EXTRA_NAME, this.device.getName());
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		}
		return true;
	}

	/**
	 * The advertising record: flags, then the complete local name, zero-padded to 62 bytes.
	 */
	private void advertise() {
		byte[] name = this.device.getName().getBytes(StandardCharsets.UTF_8);
		byte[] record = new byte[62];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (name.length + 1);
		record[4] = 0x09;
		System.arraycopy(name, 0, record, 5, name.length);
		ShadowBluetoothAdapter shadow = Shadow.extract(this.adapter);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadow.getLeScanCallbacks())) {
			callback.onLeScan(this.device, -60, record);
		}
	}

	/**
	 * The host's RFCOMM socket (the shadow hands the same one to every caller): while it is
	 * connected, what the host wrote is read and answered on its streams.
	 */
	private void serveSocket() throws IOException {
		BluetoothSocket socket = this.device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		if (!socket.isConnected()) {
			this.socket = null;
			return;
		}
		if (this.socket != socket) {
			this.received.reset();
			this.socket = socket;
		}
		InputStream input = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
		int available = input.available();
		if (available > 0) {
			byte[] bytes = new byte[available];
			fromHost(bytes, input.read(bytes));
		}
	}

	/**
	 * The host opened a GATT connection: the reader's service is offered, the host's writes are
	 * listened to, and the connection is reported on the main looper, as a device would later.
	 */
	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic toHost = new BluetoothGattCharacteristic(TO_HOST, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		toHost.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(toHost);
		service.addCharacteristic(new BluetoothGattCharacteristic(FROM_HOST, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(toHost);
		BluetoothGattCallback host = shadow.getGattCallback();
		shadow.setGattCallback(new Relay(host));
		this.toHost = toHost;
		this.host = host;
		this.gatt = gatt;
		new Handler(Looper.getMainLooper()).post(() -> host.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
	}

	/**
	 * Reads what the host wrote on the GATT connection, until the host closes it.
	 */
	private void serveGatt() {
		BluetoothGatt gatt = this.gatt;
		if (gatt != this.served) {
			this.received.reset();
			this.served = gatt;
		}
		if (gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
			this.gatt = null;
			this.written.clear();
		}
		for (byte[] bytes = this.written.poll(); bytes != null; bytes = this.written.poll()) {
			fromHost(bytes, bytes.length);
		}
	}

	/**
	 * Bytes from the host: handshake frames are answered, wrapped frames handed on.
	 */
	private void fromHost(byte[] bytes, int length) {
		if (this.deviceResponder != null) {
			this.deviceResponder.fromHost(bytes, length);
			return;
		}
		this.received.write(bytes, 0, length);
		byte[] in = this.received.toByteArray();
		int start = 0;
		while (start < in.length) {
			if (in[start] == 0x55) {
				if (in.length - start < 2 || in.length - start < (in[start + 1] & 255) + 3) {
					break;
				}
				int end = start + (in[start + 1] & 255) + 3;
				transmit(Arrays.copyOfRange(in, start, end));
				start = end;
			} else if (in[start] == (byte) 0xAA) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				int i = start + 1;
				for (; i < in.length && in[i] != (byte) 0xBB; i++) {
					if (in[i] == (byte) 0xCC && ++i == in.length) {
						break;
					}
					frame.write(in[i]);
				}
				if (i >= in.length) {
					break;
				}
				start = i + 1;
				onFrame(frame.toByteArray());
			} else {
				start++;
			}
		}
		this.received.reset();
		this.received.write(in, start, in.length - start);
	}

	/**
	 * A command is handed to the responder; the host's status frames (its acks) need no answer.
	 */
	private void onFrame(byte[] frame) {
		if (isLongFrame(frame)) {
			answer(frame[0] & 255, () -> this.responder.onCommand(frame[0] & 255, frame[1] & 255, Arrays.copyOfRange(frame, 4, frame.length - 1), this));
		}
	}

	/**
	 * Runs the responder, then sends what it sent, in one go; an unanswered command is acked.
	 */
	private void answer(int command, Runnable responder) {
		this.batch = new ByteArrayOutputStream();
		this.held = false;
		try {
			responder.run();
		} finally {
			byte[] bytes = this.batch.toByteArray();
			this.batch = null;
			if (bytes.length == 0 && !this.held) {
				bytes = wrap(statusFrame(command, 0));
			}
			if (bytes.length > 0) {
				transmit(bytes);
			}
		}
	}

	@Override
	public void send(int command, int status, byte[] data) {
		out(wrap(longFrame(command, status, data)));
	}

	@Override
	public void sendStatus(int command, int status) {
		out(wrap(statusFrame(command, status)));
	}

	/**
	 * Sends bytes to the host as they are, unwrapped: a raw packet of the link.
	 */
	public void sendRaw(byte[] bytes) {
		transmit(bytes);
	}

	@Override
	public void hold() {
		this.held = true;
	}

	private void out(byte[] bytes) {
		if (Thread.currentThread() == this.radio && this.batch != null) {
			this.batch.write(bytes, 0, bytes.length);
		} else {
			transmit(bytes);
		}
	}

	/**
	 * The frames of the link, as AudioJackStandIn has them too: a long frame (command, status,
	 * two-byte big-endian length, data, check byte), whether one is whole and its check byte right,
	 * and a status frame (0xF1, command, status, check byte).
	 */
	static byte[] longFrame(int command, int status, byte[] data) {
		byte[] frame = new byte[data.length + 5];
		frame[0] = (byte) command;
		frame[1] = (byte) status;
		frame[2] = (byte) (data.length >> 8);
		frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		frame[frame.length - 1] = check(frame, frame.length - 1);
		return frame;
	}

	static boolean isLongFrame(byte[] frame) {
		return frame.length >= 5 && frame.length == ((frame[2] & 255) << 8 | frame[3] & 255) + 5 && frame[frame.length - 1] == check(frame, frame.length - 1);
	}

	static byte[] statusFrame(int command, int status) {
		byte[] frame = {(byte) 0xF1, (byte) command, (byte) status, 0};
		frame[3] = check(frame, 3);
		return frame;
	}

	private static byte check(byte[] frame, int length) {
		byte check = 0;
		for (int i = 0; i < length; i++) {
			check ^= frame[i];
		}
		return check;
	}

	private static byte[] wrap(byte[] frame) {
		ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
		wrapped.write(0xAA);
		for (byte b : frame) {
			if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
				wrapped.write(0xCC);
			}
			wrapped.write(b);
		}
		wrapped.write(0xBB);
		return wrapped.toByteArray();
	}

	/**
	 * To the host: on the socket's stream, or in notifications of at most NOTIFICATION_SIZE bytes.
	 * Nothing goes out while the host is not connected.
	 */
	private synchronized void transmit(byte[] bytes) {
		if (this.le) {
			BluetoothGatt gatt = this.gatt;
			for (int i = 0; gatt != null && i < bytes.length; i += NOTIFICATION_SIZE) {
				byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + NOTIFICATION_SIZE));
				this.toHost.setValue(chunk);
				this.host.onCharacteristicChanged(gatt, this.toHost, chunk);
			}
			return;
		}
		BluetoothSocket socket = connectedSocket();
		if (socket == null) {
			return;
		}
		try {
			OutputStream output = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
			output.write(bytes);
			output.flush();
		} catch (IOException e) {
			// The host stopped reading.
		}
	}

	/**
	 * The host's RFCOMM socket while it is connected (the reader's thread may not have served it
	 * yet), else null.
	 */
	private BluetoothSocket connectedSocket() {
		try {
			BluetoothSocket socket = this.le ? null : this.device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			return socket != null && socket.isConnected() ? socket : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Sits between the GATT and the host's callback, to hear what the host writes.
	 */
	private final class Relay extends BluetoothGattCallback {
		private final BluetoothGattCallback host;

		Relay(BluetoothGattCallback host) {
			this.host = host;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue().clone();
			if (characteristic.getUuid().equals(FROM_HOST) && value.length <= NOTIFICATION_SIZE) {
				CardReaderStandIn.this.written.add(value);
			}
			new Thread(() -> this.host.onCharacteristicWrite(gatt, characteristic, status)).start();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			this.host.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			this.host.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			this.host.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			this.host.onCharacteristicRead(gatt, characteristic, status);
		}
	}
}
