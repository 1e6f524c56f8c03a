package com.bbpos.callback;

import com.bbpos.wisepad.AudioCapture;
import com.bbpos.wisepad.CipherTransform;

/**
 * The audio-jack link of the driver, on WisePadController's signal and frames: it plays the
 * command link's frames through a CipherTransform and hears the reader's through an AudioCapture,
 * both at ProtocolConstants.audioSpeed, and hands the frames heard back, on the capture's reader
 * thread: status frames to handleStatusFrame, long frames to dispatchCommand.
 */
final class AudioController implements AudioCapture.Receiver {
	private final EmvSwipeDriver driver;
	private AudioCapture capture;
	private CipherTransform output;
	/**
	 * Resends of the current command; sendCommand clears it for each new command.
	 */
	int retryCount = 0;

	AudioController(EmvSwipeDriver driver) {
		this.driver = driver;
	}

	synchronized void start() throws Exception {
		// Starting twice does nothing; a non-null capture marks a running link.
		if (capture != null) {
			return;
		}
		// output is set before the capture starts, so a frame heard right away can already be
		// acknowledged through send.
		output = new CipherTransform(ProtocolConstants.audioSpeed);
		capture = new AudioCapture(ProtocolConstants.audioSpeed, this);
		capture.start();
	}

	/**
	 * The capture is stopped outside the lock: it waits for its reader thread, which may be
	 * sending an acknowledgement through this link.
	 */
	void stop() {
		AudioCapture stopped;
		CipherTransform closed;
		synchronized (this) {
			stopped = capture;
			closed = output;
			capture = null;
			output = null;
		}
		// closed is non-null whenever stopped is, since both are set and cleared together.
		if (stopped != null) {
			stopped.stop();
			closed.stop();
		}
	}

	synchronized boolean isRunning() {
		return capture != null;
	}

	/**
	 * Restarts a running link, so a changed audio setting takes effect.
	 */
	void reset() {
		// retryCount is cleared even when the link is not running.
		retryCount = 0;
		if (isRunning()) {
			stop();
			try {
				start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Plays a long frame or, with data null, a status frame; nothing while the link is stopped.
	 */
	synchronized void send(byte command, byte status, byte[] data) {
		// Writing under the lock means stop can clear output only between writes, never during
		// one.
		if (output != null) {
			output.write(command, status, data);
		}
	}

	public void onStatusFrame(byte command, byte status) {
		driver.handleStatusFrame(new StatusFrame(command, status));
	}

	public void onDataFrame(byte command, byte status, byte[] data) {
		EmvSwipeDriver.dispatchCommand(new CommandFrame(command, status, data));
	}
}
