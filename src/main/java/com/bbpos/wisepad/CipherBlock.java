package com.bbpos.wisepad;

/**
 * A message exchanged with the reader: a command byte and a status byte, plus a data block in the
 * long form. The links send the bytes of encryptBlock(); duplicate() gives a copy.
 */
abstract class CipherBlock {

	/**
	 * Fixed at construction; duplicate() carries both bytes over.
	 */
	private final byte command;
	private final byte status;

	protected CipherBlock(byte command, byte status) {
		this.command = command;
		this.status = status;
	}

	protected final byte getCommand() {
		return this.command;
	}

	protected final byte getStatus() {
		return this.status;
	}

	/**
	 * The whole frame as it goes on the link, check byte included.
	 */
	protected abstract byte[] encryptBlock();

	/**
	 * The frame body before session encryption, without the check byte.
	 */
	protected abstract byte[] decryptBlock();

	/**
	 * A new block with the same command and status; the subclass decides what else carries over.
	 */
	protected abstract CipherBlock duplicate();
}
