package com.bbpos.standin;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the card reader on the audio jack (test code: the reader itself can't be had
 * here). It plays the reader behind Robolectric's audio shadows: it is plugged in and out with
 * the system's HEADSET_PLUG broadcast, hears what the host plays on any AudioTrack
 * (ShadowAudioTrack's data listener) and answers into what the host records (ShadowAudioRecord's
 * source). None of the project's code is used here: the signal and the frames are written from
 * the link's description.
 *
 * Three parts, each apart from the others: the jack and its modem (plug, hearing, F2F signal in
 * and out: {@link #transmit} and {@link #onFrame} carry whole frames), the frame layer
 * ({@link #onFrame}, {@link #send}, {@link #sendStatus}: CardReaderStandIn's frames), and what to
 * answer, left to a {@link Responder}.
 *
 * The signal is 16-bit mono PCM, two levels, F2F: every bit cell starts with a level change and
 * a 1 bit changes level again in mid-cell. A frame is a preamble of 0 bits, then each byte as a 1
 * start bit and its eight bits from the least significant, then 0 bits and silence. The reader
 * learns the bit cell from the host's preamble and answers at the same rate. A status frame is
 * 0xF1, command, status, check byte; a long frame is command, status, two-byte big-endian length,
 * data, check byte; the check byte is the XOR of the bytes before it. The host's status frames
 * (its acks) need no answer; frames with a wrong length or check byte are dropped.
 *
 * Made with a DeviceResponder ({@link #of}), it is a reader of BBDeviceController's protocol: its
 * frames go whole as the data of long frames with command 60, both ways, unacknowledged; another
 * long frame (an older reader's setting request) it takes as a command of that code with no data.
 */
public final class AudioJackStandIn implements Responder.Link {

	static final int LEVEL = 20000;
	static final int PREAMBLE_BITS = 20;
	static final int TRAILER_BITS = 4;
	static final int SILENT_CELLS = 10;

	private final Responder responder;
	private final Thread reader;
	private final ShadowAudioTrack.OnAudioDataWrittenListener ear = this::hear;
	private final LinkedBlockingQueue<byte[]> heard = new LinkedBlockingQueue<byte[]>();
	private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<byte[]>();
	private final Demodulator demodulator = new Demodulator();
	private volatile boolean plugged;
	private byte[] playing = new byte[0];
	private int played;
	private ByteArrayOutputStream batch;
	private boolean held;

	/**
	 * A reader, not plugged in yet; it listens and feeds the recorder from now on.
	 */
	public AudioJackStandIn(Responder responder) {
		this.responder = responder;
		ShadowAudioTrack.addAudioDataListener(this.ear);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				return record(data, offset, size);
			}
		});
		this.reader = new Thread(this::run, "audio reader stand-in");
		this.reader.setDaemon(true);
		this.reader.start();
	}

	public static AudioJackStandIn of(DeviceResponder reader) {
		AudioJackStandIn jack = new AudioJackStandIn((command, status, data, link) -> {
			link.hold();
			byte[] frame = command == 0x60 ? data : new byte[] {(byte) command, 0, 0, 0, 0};
			reader.fromHost(frame, frame.length);
		});
		reader.attach(frame -> jack.send(0x60, 0, frame));
		return jack;
	}

	/**
	 * Plugs the reader into the jack: a headset with a microphone.
	 */
	public void plug() {
		this.plugged = true;
		broadcast(1);
	}

	/**
	 * Pulls the reader out; what it was about to say is lost.
	 */
	public void unplug() {
		this.plugged = false;
		this.toHost.clear();
		broadcast(0);
	}

	/**
	 * Stops listening and feeding the recorder (the reader stays where it is).
	 */
	public void close() throws InterruptedException {
		ShadowAudioTrack.removeAudioDataListener(this.ear);
		ShadowAudioRecord.clearSource();
		this.reader.interrupt();
		this.reader.join();
	}

	/**
	 * Sticky, as the system's is: a receiver registered later hears whether the reader is in.
	 */
	private static void broadcast(int state) {
		Intent intent = new Intent("android.intent.action.HEADSET_PLUG");
		intent.putExtra("state", state);
		intent.putExtra("microphone", 1);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
	}

	/**
	 * On the host's thread: what it played, kept for the reader's thread while plugged in.
	 */
	private void hear(AudioTrack track, byte[] pcm, AudioFormat format) {
		if (this.plugged) {
			this.heard.add(pcm.clone());
		}
	}

	private void run() {
		try {
			while (true) {
				for (byte[] frame : this.demodulator.take(this.heard.take())) {
					onFrame(frame);
				}
			}
		} catch (InterruptedException e) {
			// closed
		}
	}

	/**
	 * On the host's recording thread: the reader's signal, or some silence when it says nothing.
	 */
	private int record(byte[] data, int offset, int size) {
		if (this.played == this.playing.length) {
			byte[] next;
			try {
				next = this.toHost.poll(10, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				next = null;
			}
			if (next == null) {
				Arrays.fill(data, offset, offset + size, (byte) 0);
				return size;
			}
			this.playing = next;
			this.played = 0;
		}
		int length = Math.min(size, this.playing.length - this.played);
		System.arraycopy(this.playing, this.played, data, offset, length);
		this.played += length;
		return length;
	}

	/**
	 * A frame heard: a command (long frame) is handed to the responder, with the frames it sends
	 * played in one go once it returns; a command answered with no frame is acked (command, 00)
	 * unless held.
	 */
	void onFrame(byte[] frame) {
		if (!CardReaderStandIn.isLongFrame(frame)) {
			return;
		}
		int command = frame[0] & 255;
		this.batch = new ByteArrayOutputStream();
		this.held = false;
		try {
			this.responder.onCommand(command, frame[1] & 255, Arrays.copyOfRange(frame, 4, frame.length - 1), this);
		} finally {
			byte[] pcm = this.batch.toByteArray();
			this.batch = null;
			if (pcm.length == 0 && !this.held) {
				sendStatus(command, 0);
			} else if (pcm.length > 0 && this.plugged) {
				this.toHost.add(pcm);
			}
		}
	}

	@Override
	public void send(int command, int status, byte[] data) {
		transmit(CardReaderStandIn.longFrame(command, status, data));
	}

	@Override
	public void sendStatus(int command, int status) {
		transmit(CardReaderStandIn.statusFrame(command, status));
	}

	@Override
	public void hold() {
		this.held = true;
	}

	/**
	 * A frame to the host's recorder (with the responder's batch while one is answered), nothing
	 * while unplugged.
	 */
	void transmit(byte[] frame) {
		byte[] pcm = modulate(frame, this.demodulator.cell);
		if (Thread.currentThread() == this.reader && this.batch != null) {
			this.batch.write(pcm, 0, pcm.length);
		} else if (this.plugged) {
			this.toHost.add(pcm);
		}
	}

	/**
	 * The frame as the signal (little-endian PCM), cell samples a bit, silence after it.
	 */
	static byte[] modulate(byte[] frame, double cell) {
		List<Integer> bits = new ArrayList<Integer>();
		for (int i = 0; i < PREAMBLE_BITS; i++) {
			bits.add(0);
		}
		for (byte b : frame) {
			bits.add(1);
			for (int k = 0; k < 8; k++) {
				bits.add(b >> k & 1);
			}
		}
		for (int i = 0; i < TRAILER_BITS; i++) {
			bits.add(0);
		}
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int level = -LEVEL;
		int written = 0;
		for (int i = 0; i < bits.size() + SILENT_CELLS; i++) {
			boolean silent = i >= bits.size();
			level = -level;
			for (int half = 0; half < 2; half++) {
				if (half == 1 && !silent && bits.get(i) == 1) {
					level = -level;
				}
				for (int end = (int) Math.round((i + 0.5 * (half + 1)) * cell); written < end; written++) {
					int sample = silent ? 0 : level;
					pcm.write(sample);
					pcm.write(sample >> 8);
				}
			}
		}
		return pcm.toByteArray();
	}

	/**
	 * Hears the signal: the runs of one level between silences, each run a whole bit cell (a 0)
	 * or half of one (two halves make a 1); the cell is measured on the preamble.
	 */
	static final class Demodulator {
		/**
		 * Samples a bit cell, as last heard; 6 (7350 bits a second at 44100 Hz) before.
		 */
		volatile double cell = 6;
		private final List<Integer> runs = new ArrayList<Integer>();
		private int level;
		private int run;

		/**
		 * The frames the PCM completes.
		 */
		List<byte[]> take(byte[] pcm) {
			List<byte[]> frames = new ArrayList<byte[]>();
			for (int i = 0; i + 1 < pcm.length; i += 2) {
				int sample = (short) (pcm[i] & 255 | pcm[i + 1] << 8);
				int level = sample > LEVEL / 4 ? 1 : sample < -LEVEL / 4 ? -1 : 0;
				if (level == this.level) {
					this.run++;
					continue;
				}
				if (this.level != 0) {
					this.runs.add(this.run);
				}
				if (level == 0 && !this.runs.isEmpty()) {
					byte[] frame = decode(this.runs);
					if (frame.length > 0) {
						frames.add(frame);
					}
					this.runs.clear();
				}
				this.level = level;
				this.run = 1;
			}
			return frames;
		}

		private byte[] decode(List<Integer> runs) {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			if (runs.size() < 8) {
				return frame.toByteArray();
			}
			double cell = 0;
			for (int i = 0; i < 8; i++) {
				cell += runs.get(i) / 8.0;
			}
			this.cell = cell;
			List<Integer> bits = new ArrayList<Integer>();
			for (int i = 0; i < runs.size(); i++) {
				if (runs.get(i) >= 0.75 * cell) {
					bits.add(0);
				} else if (i + 1 < runs.size() && runs.get(i + 1) < 0.75 * cell) {
					bits.add(1);
					i++;
				} else {
					break;
				}
			}
			int at = bits.indexOf(1);
			while (at >= 0 && at + 9 <= bits.size() && bits.get(at) == 1) {
				int b = 0;
				for (int k = 0; k < 8; k++) {
					b |= bits.get(at + 1 + k) << k;
				}
				frame.write(b);
				at += 9;
			}
			return frame.toByteArray();
		}
	}
}
