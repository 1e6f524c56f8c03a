package com.bbpos.wisepad;

/**
 * Where the audio decoder stands: no signal, the run of zero bits in front of a frame, or the
 * bytes of the frame.
 */
enum SignalState {
	/**
	 * endFrame always returns the decoder here, whether or not a frame completed.
	 */
	SILENCE,
	PREAMBLE,
	DATA
}
