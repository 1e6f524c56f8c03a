package com.bbpos.standin;

/**
 * Part of the stand-in for the card reader (test code; the reader itself can't be had here): the
 * plug that decides what the reader answers. CardReaderStandIn carries the frames over Bluetooth
 * and hands each decoded command the host wrote to its responder, on the stand-in's own thread, one
 * at a time.
 */
public interface Responder {

	/**
	 * A command (long frame: command, status, data) the host wrote. Frames sent through link while
	 * this runs go out together once it returns. A command answered with no frame at all is acked
	 * with the status frame (command, 0x00), unless link.hold() was called.
	 */
	void onCommand(int command, int status, byte[] data, Link link);

	/**
	 * The reader's side of the link. The send methods may also be called later from any thread,
	 * for frames the reader sends on its own (e.g. its requests during EMV).
	 */
	interface Link {

		/**
		 * Sends a long frame: command, status, two-byte big-endian length, data, check byte.
		 */
		void send(int command, int status, byte[] data);

		/**
		 * Sends a status frame: 0xF1, command, status, check byte.
		 */
		void sendStatus(int command, int status);

		/**
		 * Leaves the command being answered without the automatic ack.
		 */
		void hold();
	}
}
