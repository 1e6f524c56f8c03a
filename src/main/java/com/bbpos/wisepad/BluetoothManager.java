package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth link of WisePadController: classic (Bluetooth 2: discovery, RFCOMM socket) and LE
 * (Bluetooth 4: LE scan, GATT).
 *
 * On the link a frame goes as 0xAA, the frame with each 0xAA, 0xBB and 0xCC byte preceded by an
 * 0xCC, and 0xBB. A frame is a status frame (0xF1, command, status, check byte) or a long frame
 * (command, status, two-byte big-endian length, data, check byte); the check byte is CrcUtil's. A
 * link starts with the handshake frame 5507003F0000000101B8, which is length-prefixed (byte 1 plus
 * three bytes long); the reader answers with one length-prefixed frame, and only then is the link
 * reported connected. The answer's first byte tells the protocol the reader speaks: 0x55, as the
 * handshake's, this one; any other, BBDeviceController's, and the link goes over to a
 * BBDeviceController (the bridge: BridgeHandoverTask, then BridgeOpenTask), which reports it connected and
 * disconnected through BridgeEventAdapter. BBDeviceController opens its Bluetooth links with the same handshake and
 * hands a reader that answers 0x55 to WisePadController (CommLink). A command (CommandPacket) waits
 * for the reader's status frame or long reply; without one it is resent after a second (1.5 s for
 * long frames), up to four times.
 *
 * mode is the link state: 0 idle, 1 scanning to connect to the first match, 2 scanning for a
 * list, 3 match found, 4 connecting, 5 connected, 7 disconnecting on request.
 */
final class BluetoothManager {

	/**
	 * Ids handed to notifyListener by the receiver and the initialization timeout.
	 */
	public enum NotifyID {
		NotifyOnBTv2Disconnected,
		NotifyOnError
	}

	/**
	 * The serial port profile the RFCOMM socket connects to.
	 */
	static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The GATT service of the reader's LE link; the write and notify characteristics below belong
	 * to it.
	 */
	static final UUID serviceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	/**
	 * The characteristic the phone writes frames to.
	 */
	static final UUID writeCharacteristicUuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	/**
	 * The characteristic the reader notifies its bytes on.
	 */
	static final UUID notifyCharacteristicUuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	/**
	 * The standard Client Characteristic Configuration descriptor, through which notifications of
	 * a characteristic are turned on.
	 */
	static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	/**
	 * Ten bytes. The second, 0x07, is the length, and 7 + 3 = 10 covers the whole frame, which is
	 * how receiveBytes measures a length-prefixed frame.
	 */
	static final String INITIALIZATION_FRAME = "5507003F0000000101B8";
	/**
	 * The most bytes one GATT write carries.
	 */
	static final int GATT_CHUNK_SIZE = 20;

	/**
	 * Notified when a GATT write completes; a BBDeviceController sharing the GATT link is given
	 * the same lock.
	 */
	static Object writeLock = new Object();
	static final Object bondLock = new Object();
	static final Object discoveryLock = new Object();
	static final Object stateLock = new Object();
	/**
	 * Static so that BridgeEventAdapter can hand this device to the controller when the bridge
	 * reports the link.
	 */
	static BluetoothDevice connectedDevice;
	/**
	 * Non-null only on a Bluetooth 2 link. sendData, onFrameReceived and notifyListener tell the
	 * two links apart by it.
	 */
	static BluetoothSocket bluetoothSocket;
	/**
	 * The command of the last long frame the reader sent, the one the controller acknowledges.
	 */
	static byte pendingCommand;

	WisePadController controller;
	private final Context context;
	BluetoothAdapter bluetoothAdapter;
	int mode = 0;
	/**
	 * Set while a Bluetooth 2 link is in use; a read failure is reported only while it is set.
	 */
	boolean active = false;
	BroadcastReceiver receiver;

	String[] nameFilters;
	int scanOption;
	List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	/**
	 * The devices both scans found, as reported to the controller.
	 */
	List<BluetoothDevice> discoveredDevices;
	ScanTimeoutThread discoveryTimeoutThread;

	int scanMode = 0;
	String[] deviceNameFilters;
	List<BluetoothDevice> foundLeDevices;
	final BleScanCallback leScanCallback = new BleScanCallback(this);
	ScanTimeoutThread scanTimeoutThread;

	ConnectThread connectThread;
	ConnectedThread connectedThread;

	BluetoothGatt bluetoothGatt;
	BluetoothGattCharacteristic writeCharacteristic;
	boolean separateWriteCharacteristic;
	boolean gattConnected;
	boolean writing;
	/**
	 * Guards outgoing; the GATT writer thread waits on it for bytes to write.
	 */
	final Object connectionLock = new Object();
	/**
	 * Byte arrays are kept whole, in the order sendData got them; guarded by connectionLock.
	 */
	final LinkedList<byte[]> outgoing = new LinkedList<byte[]>();
	/**
	 * Frames for the GATT worker thread, guarded by the list itself, on which the worker waits.
	 */
	final LinkedList<byte[]> receivedFrames = new LinkedList<byte[]>();
	GattWorkerThread gattWorkerThread;
	GattWriterThread gattWriterThread;
	OutputStream bridgeStream;

	boolean lengthPrefixedMode;
	boolean initializing;
	Thread initTimer;
	/**
	 * Bytes of a frame not yet complete, kept from one read to the next.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	CipherBlock pendingPacket;
	int resendCount;
	/**
	 * -1 while no command is in flight.
	 */
	byte currentCommand = -1;
	private final ResponseTimeoutTask responseTimeoutTask = new ResponseTimeoutTask(this);

	BluetoothManager(Context context, WisePadController controller) {
		this.context = context;
		this.controller = controller;
		// Null on a device without Bluetooth.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	static void log(BluetoothManager manager, String message) {
		Logger.debug("[BluetoothManager] " + message);
	}

	static void setMode(BluetoothManager manager, int mode) {
		log(manager, "[setMode] mode : " + mode);
		manager.mode = mode;
	}

	static void setReceiver(BluetoothManager manager, BroadcastReceiver receiver) {
		manager.receiver = receiver;
	}

	/**
	 * Writes bytes as they are: on the RFCOMM socket, or through the GATT writer thread.
	 */
	static void sendData(BluetoothManager manager, byte[] data) {
		log(manager, "[sendData] out: " + HexUtil.toHexString(data));
		// Socket writes and queue adds run under one lock, so the bytes of two calls never
		// interleave on the link.
		synchronized (manager.connectionLock) {
			if (bluetoothSocket != null) {
				try {
					bluetoothSocket.getOutputStream().write(data);
					bluetoothSocket.getOutputStream().flush();
				} catch (IOException e) {
					// A write failure is only logged; the caller is not told.
					log(manager, "[sendData] " + e);
				}
			} else {
				manager.outgoing.add(data);
				// Wakes the GATT writer thread waiting for bytes.
				manager.connectionLock.notifyAll();
			}
		}
	}

	/**
	 * 0xAA, the frame with each 0xAA, 0xBB and 0xCC byte preceded by 0xCC, then 0xBB.
	 */
	static byte[] wrapFrame(byte[] frame) {
		// Example: 01 AA 02 goes out as AA 01 CC AA 02 BB; an empty frame goes out as AA BB.
		ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
		wrapped.write(0xAA);
		for (int i = 0; i < frame.length; i++) {
			if (frame[i] == (byte) 0xAA || frame[i] == (byte) 0xBB || frame[i] == (byte) 0xCC) {
				wrapped.write(0xCC);
			}
			wrapped.write(frame[i]);
		}
		wrapped.write(0xBB);
		return wrapped.toByteArray();
	}

	/**
	 * The reverse of wrapFrame: AA 01 CC AA 02 BB gives back 01 AA 02. The first and last bytes
	 * are dropped without being checked, and a frame under two bytes gives an empty body.
	 */
	private static byte[] unwrapFrame(byte[] frame) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 1; i < frame.length - 1; i++) {
			// An 0xCC just before the last byte is kept as data, so an escape never takes the
			// closing byte.
			if (frame[i] == (byte) 0xCC && i + 1 < frame.length - 1) {
				i++;
			}
			body.write(frame[i]);
		}
		return body.toByteArray();
	}

	void startBtv2Scan(String[] nameFilters, int scanTimeout) {
		log(this, "[startBtv2Scan] scanTimeout : " + scanTimeout);
		this.nameFilters = nameFilters;
		this.scanOption = scanTimeout;
		// Each scan starts with empty lists; the results of an earlier scan are dropped.
		this.devices = new ArrayList<BluetoothDevice>();
		this.discoveredDevices = new ArrayList<BluetoothDevice>();
		setMode(this, 2);
		registerReceivers();
		// A discovery already running is cancelled so that this one starts fresh.
		if (this.bluetoothAdapter.isDiscovering()) {
			this.bluetoothAdapter.cancelDiscovery();
		}
		this.bluetoothAdapter.startDiscovery();
		this.discoveryTimeoutThread = new ScanTimeoutThread(this, scanTimeout, true);
		this.discoveryTimeoutThread.start();
	}

	void stopBtv2Scan() {
		log(this, "[stopBtv2Scan]");
		this.discoveryTimeoutThread = null;
		// Only a scanning mode goes back to idle; a link being set up or connected keeps its mode.
		if (this.mode == 1 || this.mode == 2) {
			setMode(this, 0);
		}
		cleanup();
	}

	/**
	 * The LE scan starts on a thread of its own, since ScanStarter waits for the adapter.
	 */
	void startBtv4Scan(String[] nameFilters, int scanTimeout) {
		log(this, "[startBtv4Scan] scanTimeout : " + scanTimeout);
		new Thread(new ScanStarter(this, nameFilters, scanTimeout)).start();
	}

	void stopBtv4Scan() {
		log(this, "[stopBtv4Scan]");
		this.scanTimeoutThread = null;
		this.scanMode = 0;
		this.bluetoothAdapter.stopLeScan(this.leScanCallback);
	}

	/**
	 * The classic device the classic scan found for an LE device: the one named like it without
	 * "-LE", or null.
	 */
	BluetoothDevice findBtv2Device(BluetoothDevice leDevice) {
		String name = leDevice.getName();
		// "Reader-LE" is looked for as "Reader". Matching ignores case, and a null name matches
		// nothing.
		if (name != null && name.endsWith("-LE")) {
			name = name.substring(0, name.length() - 3);
		}
		for (int i = 0; i < this.devices.size(); i++) {
			if (this.devices.get(i).getName().equalsIgnoreCase(name)) {
				return this.devices.get(i);
			}
		}
		return null;
	}

	/**
	 * Registers BluetoothEventReceiver for discovery, adapter state, link loss and bonding, once.
	 */
	private void registerReceivers() {
		// Registering a second time would deliver every broadcast twice.
		if (this.receiver != null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		setReceiver(this, new BluetoothEventReceiver(this));
		this.context.registerReceiver(this.receiver, filter);
	}

	/**
	 * Stops discovery and unregisters the receiver.
	 */
	void cleanup() {
		log(this, "[cleanup]");
		if (this.bluetoothAdapter.isDiscovering()) {
			this.bluetoothAdapter.cancelDiscovery();
		}
		if (this.receiver != null) {
			// unregisterReceiver throws when the receiver is no longer registered; that is
			// ignored.
			try {
				this.context.unregisterReceiver(this.receiver);
			} catch (Exception ignored) {
			}
			setReceiver(this, null);
		}
	}

	/**
	 * Bonding, if needed, and the socket connection run on ConnectDeviceTask's thread.
	 */
	void connectBtv2(BluetoothDevice bluetoothDevice) {
		log(this, "[connectBtv2] bluetoothDevice : " + bluetoothDevice);
		registerReceivers();
		new Thread(new ConnectDeviceTask(this, bluetoothDevice)).start();
	}

	/**
	 * Takes over a socket that is already connected.
	 */
	void connectBtv2WithSocket(BluetoothDevice bluetoothDevice, BluetoothSocket socket) {
		log(this, "[connectBtv2WithSocket] bluetoothDevice : " + bluetoothDevice);
		connectedDevice = bluetoothDevice;
		// Set before the handshake starts, so that a read failure during it is reported.
		this.active = true;
		setMode(this, 4);
		registerReceivers();
		startConnection(socket);
	}

	/**
	 * The RFCOMM socket is connected: its reader thread starts and the handshake is sent.
	 */
	void startConnection(BluetoothSocket socket) {
		log(this, "[startConnection]");
		bluetoothSocket = socket;
		try {
			// The reader thread runs before the handshake is sent, so the answer cannot arrive
			// unread.
			this.connectedThread = new ConnectedThread(this, socket.getInputStream(), socket);
		} catch (IOException e) {
			onConnectFailed();
			return;
		}
		this.connectedThread.start();
		// Set before the handshake goes out, so an answer that comes at once is still read
		// length-prefixed.
		setInitializing(true);
		sendData(this, HexUtil.hexToBytes(INITIALIZATION_FRAME));
	}

	void onConnectFailed() {
		log(this, "[onConnectFailed]");
		closeBtv2();
		WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
		this.controller.onError(WisePadController.Error.FAIL_TO_START_BTV2, "");
	}

	/**
	 * Stops the reader thread without closing the socket, so the bridge can take the socket over.
	 */
	void detachSocket() {
		log(this, "[detachSocket]");
		if (this.connectedThread != null) {
			// The socket stays open, and bluetoothSocket keeps it, for the bridge.
			this.connectedThread.running = false;
			this.connectedThread = null;
		}
	}

	void disconnectBtv2(NotifyID notifyID) {
		log(this, "[disconnectBtv2]");
		// Mode 7 is not 0, so notifyListener goes on to close the link and report it.
		setMode(this, 7);
		notifyListener(notifyID);
	}

	private void closeBtv2() {
		this.active = false;
		if (this.connectThread != null) {
			this.connectThread.cancel();
			this.connectThread = null;
		}
		if (this.connectedThread != null) {
			this.connectedThread.cancel();
			this.connectedThread = null;
		}
		if (bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
			} catch (IOException ignored) {
			}
			bluetoothSocket = null;
		}
		this.initializing = false;
		cancelCommand();
		cleanup();
		setMode(this, 0);
	}

	/**
	 * The GATT connection runs through GattCallback, which reports its failure itself.
	 */
	void connectBtv4(BluetoothDevice bluetoothDevice) {
		log(this, "[connectBtv4] bluetoothDevice : " + bluetoothDevice);
		setMode(this, 4);
		this.bluetoothGatt = bluetoothDevice.connectGatt(this.context, false, new GattCallback(this, bluetoothDevice));
	}

	/**
	 * Takes over a GATT link a BBDeviceController opened: its notifications come in through
	 * stream, its write completions are notified on lock.
	 */
	void connectBtv4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, com.bbpos.device.GattCallback stream, Object lock) {
		log(this, "[connectBtv4] bluetoothGatt : " + gatt);
		connectedDevice = gatt.getDevice();
		this.bluetoothGatt = gatt;
		this.writeCharacteristic = characteristic;
		// From here on, every GATT write completion is notified on the lock passed in.
		writeLock = lock;
		this.gattConnected = true;
		setMode(this, 4);
		this.connectedThread = new ConnectedThread(this, stream, stream);
		this.connectedThread.start();
		// A link taken over starts with no command in flight.
		this.resendCount = 0;
		this.currentCommand = -1;
		this.gattWorkerThread = new GattWorkerThread(this);
		this.gattWorkerThread.start();
		this.gattWriterThread = new GattWriterThread(this);
		this.gattWriterThread.start();
		// As in startConnection, the handshake state is set before the frame is written.
		setInitializing(true);
		sendData(this, HexUtil.hexToBytes(INITIALIZATION_FRAME));
	}

	/**
	 * The GATT is cleared before it is disconnected, so GattCallback, when the disconnection comes
	 * in, finds nothing left to close. A closed GATT gets no more callbacks: a disconnection
	 * GattCallback has not reported by then is reported here.
	 */
	void disconnectBtv4() {
		log(this, "[disconnectBtv4]");
		this.initializing = false;
		cancelCommand();
		BluetoothGatt gatt = this.bluetoothGatt;
		this.bluetoothGatt = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		// A link already idle, closed by GattCallback or by an earlier call, is not reported a
		// second time.
		if (this.mode != 0) {
			closeBtv4();
			setMode(this, 0);
			this.controller.onBTv4Disconnected();
		}
	}

	private void closeBtv4() {
		BluetoothGatt gatt = this.bluetoothGatt;
		this.bluetoothGatt = null;
		this.gattConnected = false;
		this.gattWorkerThread = null;
		this.gattWriterThread = null;
		if (gatt != null) {
			gatt.close();
		}
		// Wakes a writer thread that waits on the now empty queue.
		synchronized (this.connectionLock) {
			this.outgoing.clear();
			this.connectionLock.notifyAll();
		}
	}

	/**
	 * Sets the GATT link up again after GattCallback lost track of it.
	 */
	void reconnect() {
		log(this, "[reconnect]");
		closeBtv4();
		connectBtv4(connectedDevice);
	}

	/**
	 * A GATT link that lost its connected state is set up again.
	 */
	void checkConnection() {
		if (this.bluetoothGatt != null && !this.gattConnected) {
			reconnect();
		}
	}

	/**
	 * For the bridge over Bluetooth 4: the stream a BBDeviceController reads, which GattCallback
	 * feeds with the raw notifications once bridgeEnabled is set. Null when it cannot be made.
	 */
	com.bbpos.device.GattCallback createBridgeStream() {
		try {
			PipedOutputStream output = new PipedOutputStream();
			com.bbpos.device.GattCallback stream = new com.bbpos.device.GattCallback(output);
			this.bridgeStream = output;
			return stream;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The handshake starts (true) or ends (false). While it runs, frames are read
	 * length-prefixed, and InitializationTimeoutTask resends it and gives up after 5 s.
	 */
	void setInitializing(boolean initializing) {
		this.initializing = initializing;
		this.lengthPrefixedMode = initializing;
		if (initializing) {
			// Each start gets a timer of its own. Ending the handshake starts none and interrupts
			// none here.
			this.initTimer = new Thread(new InitializationTimeoutTask(this));
			this.initTimer.start();
		}
	}

	/**
	 * NotifyOnBTv2Disconnected: the Bluetooth 2 link is closed and reported disconnected, once.
	 * NotifyOnError: the link failed to start; it is closed and FAIL_TO_START_BTV2 or _BTV4
	 * reported.
	 */
	void notifyListener(NotifyID notifyID) {
		log(this, "[notifyListener] notifyID : " + notifyID);
		if (notifyID == NotifyID.NotifyOnBTv2Disconnected) {
			if (this.mode == 0) {
				return;
			}
			// A link gone over to the bridge is no longer active: the bridge reports its end.
			boolean reported = this.active;
			closeBtv2();
			if (reported) {
				this.controller.onBTv2Disconnected();
			}
		} else {
			// Taken before closeBtv2 clears the socket, after which every failure would read as
			// Bluetooth 4.
			WisePadController.Error error = bluetoothSocket != null ? WisePadController.Error.FAIL_TO_START_BTV2 : WisePadController.Error.FAIL_TO_START_BTV4;
			closeBtv2();
			// Both links are closed, whichever one failed.
			closeBtv4();
			this.controller.onError(error, "");
		}
	}

	/**
	 * Bytes read from a stream link (the RFCOMM socket, or the stream of a GATT link taken over),
	 * gathered into frames: length-prefixed during the handshake, otherwise from 0xAA to the first
	 * 0xBB not escaped by 0xCC. Bytes before an 0xAA are dropped.
	 */
	void receiveBytes(byte[] data, int length) {
		this.received.write(data, 0, length);
		byte[] bytes = this.received.toByteArray();
		int start = 0;
		while (start < bytes.length) {
			int end = -1;
			// Read on each pass. Once the handshake answer ends initializing, the rest of the
			// buffer is split as wrapped frames.
			if (this.lengthPrefixedMode) {
				// Waits for more bytes until the length byte and the length + 3 bytes it promises
				// are in. Example: 55 07 needs 10 bytes in all.
				if (bytes.length - start < 2 || (bytes[start + 1] & 255) + 3 > bytes.length - start) {
					break;
				}
				end = start + (bytes[start + 1] & 255) + 3;
			} else if (bytes[start] != (byte) 0xAA) {
				start++;
				continue;
			} else {
				int escapes = 0;
				for (int i = start + 1; i < bytes.length && end < 0; i++) {
					// A 0xBB after an odd run of 0xCC is escaped data; after an even run it closes
					// the frame. Example: AA 01 CC CC BB ends at that BB, since CC CC is one
					// escaped 0xCC.
					if (bytes[i] == (byte) 0xBB && escapes % 2 == 0) {
						end = i + 1;
					}
					escapes = bytes[i] == (byte) 0xCC ? escapes + 1 : 0;
				}
				if (end < 0) {
					break;
				}
			}
			onFrameReceived(Arrays.copyOfRange(bytes, start, end));
			start = end;
		}
		// What remains, a partial frame or nothing, is kept for the next read.
		this.received.reset();
		this.received.write(bytes, start, bytes.length - start);
	}

	/**
	 * A whole frame from the link. While the handshake runs it is the reader's answer, and the
	 * link is reported connected. Later frames of a GATT link go to its worker thread, the others
	 * are handled here.
	 */
	void onFrameReceived(byte[] frame) {
		log(this, "[onFrameReceived] in: " + HexUtil.toHexString(frame));
		// Any frame ends the handshake; its length and check byte are not looked at.
		if (this.initializing) {
			setInitializing(false);
			this.initTimer = null;
			setMode(this, 5);
			if (frame[0] != (byte) 0x55) {
				// The handover runs on a thread of its own, off the reader thread that delivered
				// the frame.
				new Thread(new BridgeHandoverTask(WisePadController.commandQueue)).start();
			} else if (bluetoothSocket != null) {
				this.controller.onBTv2Connected(connectedDevice);
			} else {
				this.controller.onBTv4Connected(connectedDevice);
			}
			return;
		}
		// The worker thread exists only on a GATT link taken over; frames from the socket are
		// handled on the reader thread.
		if (this.gattWorkerThread != null) {
			synchronized (this.receivedFrames) {
				this.receivedFrames.add(frame);
				this.receivedFrames.notifyAll();
			}
			return;
		}
		handleFrame(frame);
	}

	/**
	 * Hands an unwrapped frame to the controller: a status frame to handleResponse, a long frame
	 * to queueCommand. A frame whose length or check byte is wrong is dropped.
	 */
	void handleFrame(byte[] frame) {
		byte[] body = unwrapFrame(frame);
		// A status frame is F1, command, status, then a check byte over the first three.
		if (body.length == 4 && body[0] == (byte) 0xF1) {
			if (CrcUtil.calculate(Arrays.copyOf(body, 3)) == body[3]) {
				this.controller.handleResponse(new StatusFrame(body[1], body[2]));
			}
			return;
		}
		// Example: length bytes 00 03 mean three data bytes, a body of 3 + 5 = 8 bytes, and a
		// check byte over the first 7. A body under 5 bytes is dropped.
		int length = body.length < 5 ? -1 : (body[2] & 255) << 8 | body[3] & 255;
		if (length < 0 || body.length != length + 5 || CrcUtil.calculate(Arrays.copyOf(body, length + 4)) != body[length + 4]) {
			log(this, "[handleFrame] dropped: " + HexUtil.toHexString(body));
			return;
		}
		// Set before the command is queued, so it is in place when the controller acknowledges it.
		pendingCommand = body[0];
		WisePadController.queueCommand(new CommandPacket(body[0], body[1], Arrays.copyOfRange(body, 4, length + 4)));
	}

	/**
	 * A command waits for the reader's answer, and another one is refused (false) meanwhile; a
	 * status frame is just written.
	 */
	boolean send(CipherBlock message) {
		if (message instanceof CommandPacket) {
			// The same monitor as the synchronized methods below, so a timeout, response or resend
			// cannot run between taking the slot and writing.
			synchronized (this) {
				if (this.pendingPacket != null) {
					return false;
				}
				this.pendingPacket = message;
				this.currentCommand = message.getCommand();
				this.resendCount = 0;
				sendPacket(message);
			}
			return true;
		}
		// Status frames are not tracked and never resent.
		sendData(this, wrapFrame(message.encryptBlock()));
		return true;
	}

	/**
	 * Writes a command and starts its response timeout.
	 */
	synchronized void sendPacket(CipherBlock packet) {
		byte[] frame = wrapFrame(packet.encryptBlock());
		sendData(this, frame);
		// Measured on the wrapped frame, escapes and markers included: 201 bytes or more waits 1.5
		// s, anything shorter 1 s.
		WisePadController.mainHandler.postDelayed(this.responseTimeoutTask, frame.length > 200 ? 1500 : 1000);
	}

	void cancelTimeout() {
		WisePadController.mainHandler.removeCallbacks(this.responseTimeoutTask);
	}

	synchronized void clearPendingCommand() {
		this.pendingPacket = null;
		this.currentCommand = -1;
		this.resendCount = 0;
	}

	synchronized byte getCurrentCommand() {
		return this.currentCommand;
	}

	/**
	 * The reader's status frame: when it answers the command in flight, that command is done.
	 */
	synchronized void onResponse(CipherBlock response) {
		// A status frame for any other command leaves the one in flight waiting.
		if (response.getCommand() == this.currentCommand) {
			cancelTimeout();
			clearPendingCommand();
		}
	}

	/**
	 * The reader asked for the command again.
	 */
	synchronized void resendCommand() {
		// Removed first, since posting the same task again would leave two timeouts pending.
		cancelTimeout();
		if (this.pendingPacket != null) {
			sendPacket(this.pendingPacket);
		}
	}

	/**
	 * The command in flight is done without its answer (a reply frame came instead).
	 */
	synchronized void cancelCommand() {
		cancelTimeout();
		clearPendingCommand();
	}

	/**
	 * Stops the current operation: the command in flight and the bytes not yet written are
	 * dropped. The link stays up.
	 */
	void reset() {
		log(this, "[reset]");
		cancelCommand();
		synchronized (this.connectionLock) {
			this.outgoing.clear();
		}
	}
}
