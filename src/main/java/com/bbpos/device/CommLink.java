package com.bbpos.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.AudioCapture;
import com.bbpos.wisepad.CipherTransform;
import com.bbpos.wisepad.HexUtil;
import com.bbpos.wisepad.WisePadController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The link the router talks to the reader over: the reader's byte stream in, and either an
 * output stream or, for Bluetooth LE, a GATT characteristic out. A thread of its own reads the
 * reader's frames and hands each to the router; when the stream ends while the link is up, the
 * reader is gone and the router is told so. The audio link has neither: it plays and hears
 * WisePadController's signal (ResponseDispatcher gives the frames on it).
 *
 * A Bluetooth link starts with WisePadController's link handshake (HANDSHAKE; its BluetoothManager
 * describes it and the answers): a reader whose answer starts with WISEPAD speaks
 * WisePadController's protocol and is handed over to it, any other is reported connected.
 */
final class CommLink implements Runnable, AudioCapture.Receiver {

	/**
	 * The most bytes one GATT write carries, and how long a write may take to complete (its owner
	 * notifies the lock then), in ms.
	 */
	static final int GATT_CHUNK_SIZE = 20;
	static final int GATT_WRITE_WAIT = 1000;
	/**
	 * Sent at the start of every Bluetooth link, before any frame is read.
	 */
	static final byte[] HANDSHAKE = HexUtil.hexToBytes("5507003F0000000101B8");
	static final byte WISEPAD = 0x55;

	/**
	 * Whether the link can carry commands. A stream link is connected when it is built; the audio
	 * link once connect has found a reader of this protocol on it.
	 */
	volatile boolean connected;

	/**
	 * The audio link's signal out and in, from startReading on; while asking is set, connect
	 * waits for the reader's answer to its setting request, and an older reader's setting bytes
	 * go to settings.
	 */
	private CipherTransform transform;
	private AudioCapture capture;
	private boolean asking;
	private byte[] settings;

	private final ConnectionMode connectionMode;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic characteristic;
	private final Object lock;

	CommLink(ConnectionMode connectionMode, InputStream inputStream, OutputStream outputStream, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
		this.connectionMode = connectionMode;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.gatt = gatt;
		this.characteristic = characteristic;
		// Without a lock from the caller, GATT writes wait on this link's own monitor, the one
		// connect, run and close also use.
		this.lock = lock != null ? lock : this;
		// The audio link has neither an output stream nor GATT, so it starts unconnected until
		// connect succeeds.
		this.connected = outputStream != null || (gatt != null && characteristic != null);
	}

	ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	/**
	 * Connects the audio link, the only one not connected when it is built, on a command's thread
	 * (never the main looper's): sends the setting request, again after ANSWER_TIMEOUT as a command
	 * is. A reader that answers in this protocol is connected; an older reader's setting reply
	 * hands it, with its setting bytes, to com.bbpos.callback's driver (audioDevice), this link's
	 * signal let go first; no answer is reported as TIMEOUT.
	 */
	void connect() {
		synchronized (this) {
			asking = true;
			// At most MAX_REPEAT + 1 requests, e.g. 3 for a MAX_REPEAT of 2; onDataFrame clearing
			// asking ends the loop early.
			for (int i = 0; i <= AudioRouter.MAX_REPEAT && asking; i++) {
				transform.write(CommandCode.SETTING_REQUEST, (byte) 0, new byte[] { WisePadController.commandPrefix, 0, (byte) 0xFA });
				try {
					// wait releases the monitor so onDataFrame can record the answer and notify;
					// an interrupt just moves on to the next request.
					wait(AudioRouter.ANSWER_TIMEOUT);
				} catch (InterruptedException e) {
				}
			}
			asking = false;
		}
		if (connected) {
			return;
		}
		close();
		// connected is false here, so settings hold only an older reader's setting reply, or
		// nothing at all.
		if (settings != null) {
			AudioRouter.callbacks.controller().sendDataBlocking(settings);
		} else {
			AudioRouter.callbacks.onError(ErrorType.TIMEOUT, "");
		}
	}

	/**
	 * The older readers' status frames need no answer here.
	 */
	public void onStatusFrame(byte command, byte status) {
	}

	/**
	 * A long frame heard on the audio link: the frame of this protocol it carries is dispatched,
	 * once connected; the first answer to the setting request tells connect the reader's kind.
	 */
	public void onDataFrame(byte command, byte status, byte[] data) {
		// Bytes 3 and 4 of the carried frame, its length, are skipped; the data runs to the
		// frame's end. A frame under five bytes throws here. Frames of a replaced link are
		// dropped.
		if (command == CommandCode.AUDIO_FRAME && connected && this == AudioRouter.commLink) {
			ResponseDispatcher.dispatch(new Command(data[0], data[1], data[2], Arrays.copyOfRange(data, 5, data.length)));
		}
		synchronized (this) {
			if (asking && (command == CommandCode.AUDIO_FRAME || command == CommandCode.SETTING_REQUEST)) {
				// An AUDIO_FRAME answer means a reader of this protocol; a SETTING_REQUEST reply
				// means an older one.
				connected = command == CommandCode.AUDIO_FRAME;
				settings = data;
				asking = false;
				notifyAll();
			}
		}
	}

	/**
	 * Starts reading the reader's frames, if the link has a stream to read; the audio link starts
	 * its signal both ways (the recording, its first moments skipped, before the first command).
	 */
	void startReading() {
		if (inputStream != null) {
			Thread reader = new Thread(this, "reader link");
			// Daemon, so a read that blocks forever never keeps the process from exiting.
			reader.setDaemon(true);
			reader.start();
		}
		if (connectionMode == ConnectionMode.AUDIO) {
			// connect and the audio branch of sendBytes use transform, so both need startReading
			// to have run first.
			transform = new CipherTransform(WisePadController.audioSpeed);
			capture = new AudioCapture(WisePadController.audioSpeed, this);
			capture.start();
		}
	}

	/**
	 * Reads frames in the layout Command.toBytes writes until the stream ends or the link is
	 * closed; those of the link in use are dispatched.
	 */
	public void run() {
		DataInputStream input = new DataInputStream(inputStream);
		try {
			if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				sendBytes(HANDSHAKE);
				byte protocol = input.readByte();
				// The answer's second byte plus one more bytes follow; they are read and dropped,
				// e.g. 7 means 8 bytes.
				input.readFully(new byte[input.readUnsignedByte() + 1]);
				if (AudioRouter.callbacks.controller().bluetoothConnector.onHandshake(protocol == WISEPAD)) {
					// The stream's last reader stays until the link closes: a piped stream (as
					// GattCallback is) refuses its writer once the thread that last read it is gone.
					synchronized (this) {
						while (connected) {
							wait();
						}
					}
					// This path returns inside the try and so skips onLinkLost below.
					return;
				}
			}
			// Checked between frames only; a read already in progress ends only on data, an
			// exception or the stream's end.
			while (connected) {
				byte code = input.readByte();
				byte param1 = input.readByte();
				byte param2 = input.readByte();
				// Unsigned, so up to 65535 data bytes, matching the two length bytes toBytes
				// writes.
				byte[] data = new byte[input.readUnsignedShort()];
				input.readFully(data);
				if (this == AudioRouter.commLink) {
					ResponseDispatcher.dispatch(new Command(code, param1, param2, data));
				}
			}
		} catch (IOException | InterruptedException e) {
		}
		// Reached on the stream's end (EOFException), a read error, an interrupt, or connected
		// cleared between frames.
		AudioRouter.onLinkLost(this);
	}

	/**
	 * Sends the command and has the router wait for its answer; a command stopped before it went
	 * out is dropped.
	 */
	void sendCommand(Command command) {
		if (!AudioRouter.sending(command)) {
			return;
		}
		sendBytes(command.toBytes());
		AudioRouter.awaitAnswer(command);
	}

	/**
	 * Writes the bytes to the reader; over GATT in writes of at most GATT_CHUNK_SIZE bytes, each
	 * waiting for its completion. A failed write is reported as COMM_ERROR.
	 */
	void sendBytes(byte[] bytes) {
		try {
			if (gatt != null && characteristic != null) {
				synchronized (lock) {
					// E.g. 45 bytes go as writes of 20, 20 and 5.
					for (int offset = 0; offset < bytes.length; offset += GATT_CHUNK_SIZE) {
						characteristic.setValue(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + GATT_CHUNK_SIZE)));
						// Only a write that was started is waited for; the wait ends on the
						// owner's notify or after GATT_WRITE_WAIT, whichever comes first.
						if (gatt.writeCharacteristic(characteristic)) {
							lock.wait(GATT_WRITE_WAIT);
						}
					}
				}
			} else if (outputStream != null) {
				outputStream.write(bytes);
				outputStream.flush();
			} else if (transform != null) {
				transform.write(CommandCode.AUDIO_FRAME, (byte) 0, bytes);
			}
		} catch (IOException e) {
			// Errors are reported, not thrown; sendCommand still goes on to await the answer.
			AudioRouter.callbacks.onError(ErrorType.COMM_ERROR, "");
		} catch (InterruptedException e) {
			AudioRouter.callbacks.onError(ErrorType.COMM_ERROR, "");
		}
	}

	/**
	 * Closes the streams, or stops the audio signal. Errors on close are ignored.
	 */
	void close() {
		if (capture != null) {
			// capture and transform are set together in startReading, so transform is non-null
			// here.
			capture.stop();
			transform.stop();
		}
		synchronized (this) {
			// Wakes run's wait after a handover and connect's wait between requests.
			connected = false;
			notifyAll();
		}
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
		}
	}
}
