package com.bbpos.wisepad;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The audio jack's transmit channel. It writes each frame to the headset output as the F2F
 * signal SignalDecoder reads (at WisePadController.audioSpeed bits a second, as 16-bit
 * little-endian PCM bytes), and keeps one command at a time in flight: a ResponseWaiter resends
 * it while no reply comes, and the reply (onResponse) is acknowledged by sending its status frame
 * back. Another package's link (com.bbpos.callback's AudioController) writes its frames through
 * it too, at its own bit rate, and keeps its command in flight and its resends itself.
 */
public final class CipherTransform {

	/**
	 * The tail of the cipher name DesCryptoUtil puts together; left blank like
	 * CommandQueue.algorithmBytes.
	 */
	protected static final byte[] suffixBytes = new byte[7];

	/**
	 * Samples per bit are SAMPLE_RATE / bitRate. At 1000 bits a second that is 44.1, and rounding
	 * each cell edge gives cells of 44 or 45 samples.
	 */
	private static final int SAMPLE_RATE = 44100;
	/**
	 * The peak level, kept under the 16-bit maximum of 32767.
	 */
	private static final short LEVEL = 30000;
	private static final int PREAMBLE_BITS = 16;
	private static final int TRAILER_BITS = 4;

	WisePadController controller;
	/**
	 * Resends of the command in flight so far.
	 */
	int retries = 0;
	/**
	 * Set when the reader asked for the command again; the waiter then resends once more at most
	 * and finishes without an error.
	 */
	boolean resendRequested = false;
	private CommandPacket currentPacket;
	private ResponseWaiter waiter;
	private AudioTrack track;
	/**
	 * Taken once at construction, so a later change to audioSpeed does not reach this instance.
	 */
	private final int bitRate;

	CipherTransform(WisePadController controller) {
		this.controller = controller;
		this.bitRate = WisePadController.audioSpeed;
	}

	/**
	 * This constructor leaves controller null.
	 */
	public CipherTransform(int bitRate) {
		this.bitRate = bitRate;
	}

	/**
	 * Writes a long frame (command, status, data; never under the session) or, with data null, a
	 * status frame.
	 */
	public void write(byte command, byte status, byte[] data) {
		if (data == null) {
			transmit(new StatusFrame(command, status).encryptBlock());
			return;
		}
		CommandPacket packet = new CommandPacket(command, status, data);
		// Flag 0 keeps the data unencrypted even while a session is set.
		packet.setFlag((byte) 0);
		transmit(packet.encryptBlock());
	}

	/**
	 * A command is refused (false) while another is still in flight; a status frame always goes.
	 */
	boolean send(CipherBlock message) {
		if (message instanceof CommandPacket) {
			// The check and the claim share one lock, so only one caller can take the free slot.
			synchronized (this) {
				if (this.currentPacket != null) {
					return false;
				}
				this.currentPacket = (CommandPacket) message;
				this.retries = 0;
				this.resendRequested = false;
			}
			// Sent before the waiter starts; startWaiter does nothing if the packet was finished
			// in between.
			transmit(message.encryptBlock());
			startWaiter((CommandPacket) message);
			return true;
		}
		transmit(message.encryptBlock());
		return true;
	}

	/**
	 * The command in flight, -1 when there is none.
	 */
	synchronized int getCurrentCommand() {
		return this.currentPacket == null ? -1 : this.currentPacket.getCommand();
	}

	/**
	 * The reader answered: the command is done and the answer is acknowledged.
	 */
	void onResponse(CipherBlock response) {
		// Finished first, so the waiter cannot resend after the reply has come.
		finish();
		transmit(response.encryptBlock());
	}

	/**
	 * The reader asked for the command in flight again.
	 */
	void resendCommand() {
		CommandPacket packet;
		synchronized (this) {
			packet = this.currentPacket;
			if (packet == null) {
				return;
			}
			this.resendRequested = true;
		}
		resend(packet);
	}

	/**
	 * Drops the command in flight without waiting for its reply.
	 */
	void cancelCommand() {
		finish();
	}

	void reset() {
		finish();
		synchronized (this) {
			this.retries = 0;
			this.resendRequested = false;
		}
	}

	/**
	 * Drops the command in flight and releases the output.
	 */
	public void stop() {
		finish();
		synchronized (this) {
			if (this.track != null) {
				try {
					this.track.stop();
				} catch (IllegalStateException ignored) {
				}
				this.track.release();
				this.track = null;
			}
		}
	}

	/**
	 * Sends the packet again and waits for its reply anew, if it is still the one in flight.
	 */
	void resend(CommandPacket packet) {
		synchronized (this) {
			// Compared by identity: a resend for a packet that was finished or replaced is
			// dropped.
			if (this.currentPacket != packet) {
				return;
			}
		}
		transmit(packet.encryptBlock());
		startWaiter(packet);
	}

	/**
	 * Ends the command in flight.
	 */
	void finish() {
		synchronized (this) {
			if (this.waiter != null) {
				ResponseWaiter.cancel(this.waiter);
				this.waiter = null;
			}
			this.currentPacket = null;
		}
	}

	private void startWaiter(CommandPacket packet) {
		ResponseWaiter started;
		synchronized (this) {
			if (this.currentPacket != packet) {
				return;
			}
			if (this.waiter != null) {
				ResponseWaiter.cancel(this.waiter);
			}
			started = new ResponseWaiter(this, packet);
			this.waiter = started;
		}
		started.start();
	}

	/**
	 * Synchronized, so frames from different threads never interleave on the track. The track is
	 * made on the first frame and reused until stop().
	 */
	private synchronized void transmit(byte[] frame) {
		Logger.debug("[CipherTransform] [transmit] out:" + HexUtil.toHexString(frame));
		short[] samples = modulate(frame, this.bitRate);
		if (this.track == null) {
			int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is at least 8192 bytes, even when the platform minimum is smaller.
			this.track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 8192), AudioTrack.MODE_STREAM);
			this.track.play();
		}
		byte[] pcm = new byte[samples.length * 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
		this.track.write(pcm, 0, pcm.length);
	}

	/**
	 * The frame as F2F samples: a preamble of 0 bits, each byte as a 1 start bit and its bits
	 * from the least significant, a trailer of 0 bits, then a bit cell of silence.
	 */
	static short[] modulate(byte[] frame, int bitRate) {
		// For a 5-byte frame this is 16 + 45 + 4 = 65 bits.
		int bitCount = PREAMBLE_BITS + frame.length * 9 + TRAILER_BITS;
		int[] bits = new int[bitCount];
		int index = PREAMBLE_BITS;
		for (int i = 0; i < frame.length; i++) {
			bits[index++] = 1;
			for (int k = 0; k < 8; k++) {
				// The byte is sign-extended by the shift, but masking with 1 still yields bits 0
				// to 7.
				bits[index++] = (frame[i] >> k) & 1;
			}
		}
		double samplesPerBit = (double) SAMPLE_RATE / (double) bitRate;
		// The extra cell stays zero, which gives the trailing silence.
		short[] samples = new short[(int) Math.ceil((bitCount + 1) * samplesPerBit)];
		// Starts negative, so the first cell's edge flips it to +LEVEL.
		short level = -LEVEL;
		for (int i = 0; i < bitCount; i++) {
			int start = (int) Math.round(i * samplesPerBit);
			int middle = (int) Math.round((i + 0.5) * samplesPerBit);
			int end = (int) Math.round((i + 1) * samplesPerBit);
			// Every cell opens with a transition; a 1 bit adds a second one at mid-cell.
			level = (short) -level;
			for (int n = start; n < end; n++) {
				if (n == middle && bits[i] == 1) {
					level = (short) -level;
				}
				samples[n] = level;
			}
		}
		return samples;
	}
}
