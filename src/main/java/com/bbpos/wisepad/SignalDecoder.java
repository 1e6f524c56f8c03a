package com.bbpos.wisepad;

import com.bbpos.device.SwiperModel;

import java.io.ByteArrayOutputStream;

/**
 * Decodes the reader's audio signal into frames. The signal is two-level F2F: every bit cell
 * starts with a level change and a 1 bit changes level again in mid-cell. A frame is a preamble
 * of at least eight 0 bits, then for each byte a 1 start bit and eight data bits, least
 * significant first; a 0 bit where a start bit is due, or a pause of two bit cells, ends it.
 * CipherTransform writes the same signal.
 */
final class SignalDecoder {

	private static final int MIN_PREAMBLE_BITS = 8;

	private final double samplesPerBit;
	private final boolean differential;
	private final int threshold;
	private SignalState state;
	private int level = 0;
	private short previousSample = 0;
	private long sampleIndex = 0;
	private long lastEdge = -1;
	private int preambleBits = 0;
	private boolean halfSeen = false;
	private int bitCount = -1;
	private int currentByte = 0;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	/**
	 * Empty until the first frame completes. Only a complete frame replaces it.
	 */
	private byte[] frame = new byte[0];

	/**
	 * The DiffNew models look for level changes in the difference of successive samples rather
	 * than in the samples. tuning raises the level a change must pass, 100 units a step above
	 * 1000. The fifth argument is not used by this decoder.
	 */
	SignalDecoder(SignalState state, int bitRate, int sampleRate, SwiperModel mode, Object unused, int tuning) {
		this.state = state;
		// For example, 44100 Hz at 2000 bit/s gives 22.05 samples per bit cell. The value stays
		// fractional for the comparisons below.
		this.samplesPerBit = (double) sampleRate / (double) bitRate;
		// Other models compare each sample itself against the threshold.
		this.differential = mode == SwiperModel.DiffNew2K || mode == SwiperModel.DiffNew4K;
		// For example, tuning 3 gives 1300, and a negative tuning lowers the level.
		this.threshold = 1000 + 100 * tuning;
	}

	/**
	 * Takes the next sample; true when it completes a frame, which getFrame() then returns.
	 */
	boolean addSample(short sample) {
		boolean edge = false;
		if (this.differential) {
			int difference = sample - this.previousSample;
			// An edge counts only when the level actually flips, so a long stretch above the
			// threshold yields a single edge.
			if (difference > this.threshold && this.level <= 0) {
				this.level = 1;
				edge = true;
			} else if (difference < -this.threshold && this.level >= 0) {
				this.level = -1;
				edge = true;
			}
		} else if (sample > this.threshold && this.level <= 0) {
			this.level = 1;
			edge = true;
		} else if (sample < -this.threshold && this.level >= 0) {
			this.level = -1;
			edge = true;
		}
		this.previousSample = sample;
		// Every sample advances the index, so intervals are measured in samples.
		long now = this.sampleIndex++;
		if (edge) {
			return onEdge(now);
		}
		// Two bit cells without a level change end whatever was under way.
		if (this.state != SignalState.SILENCE && now - this.lastEdge > 2 * this.samplesPerBit) {
			return endFrame();
		}
		return false;
	}

	/**
	 * The last frame completed.
	 */
	byte[] getFrame() {
		return this.frame;
	}

	private boolean onEdge(long now) {
		// In SILENCE the interval is ignored, so the initial or a stale lastEdge has no effect.
		long interval = now - this.lastEdge;
		this.lastEdge = now;
		if (this.state == SignalState.SILENCE) {
			this.state = SignalState.PREAMBLE;
			this.preambleBits = 0;
			this.halfSeen = false;
			return false;
		}
		// Below three quarters of a cell the interval is one half of a 1 bit; at 22.05 samples per
		// bit, 16 samples is a half.
		boolean half = interval < 0.75 * this.samplesPerBit;
		if (this.state == SignalState.PREAMBLE) {
			if (!half) {
				this.preambleBits++;
				this.halfSeen = false;
			} else if (this.preambleBits < MIN_PREAMBLE_BITS) {
				this.preambleBits = 0;
			} else if (this.halfSeen) {
				// The start bit of the first byte.
				this.halfSeen = false;
				this.state = SignalState.DATA;
				this.bytes.reset();
				startByte();
			} else {
				// The first half of the start bit; the second half completes it.
				this.halfSeen = true;
			}
			return false;
		}
		if (half) {
			// A 1 bit takes two half intervals, and the first is only remembered.
			if (!this.halfSeen) {
				this.halfSeen = true;
				return false;
			}
			this.halfSeen = false;
			return onBit(1);
		}
		if (this.halfSeen) {
			// A half cell followed by a whole one breaks the coding.
			return endFrame();
		}
		return onBit(0);
	}

	private boolean onBit(int bit) {
		if (this.bitCount < 0) {
			if (bit == 0) {
				return endFrame();
			}
			startByte();
			return false;
		}
		// For example, the data bits 1,0,1,0,0,0,0,0 give 0x05.
		this.currentByte |= bit << this.bitCount;
		this.bitCount++;
		if (this.bitCount == 8) {
			this.bytes.write(this.currentByte);
			// bitCount -1 means the next bit must be the 1 start bit of another byte.
			this.bitCount = -1;
		}
		return false;
	}

	private void startByte() {
		this.bitCount = 0;
		this.currentByte = 0;
	}

	private boolean endFrame() {
		// A frame needs the DATA state and at least one full byte. The bits of an unfinished byte
		// are dropped.
		boolean complete = this.state == SignalState.DATA && this.bytes.size() > 0;
		if (complete) {
			this.frame = this.bytes.toByteArray();
		}
		this.bytes.reset();
		this.state = SignalState.SILENCE;
		// With level 0, the next crossing in either direction counts as an edge.
		this.level = 0;
		this.halfSeen = false;
		this.bitCount = -1;
		return complete;
	}
}
