/*
 * A CipherBlock built from a command byte and a status byte. encryptBlock and decryptBlock pass
 * both bytes to HexUtil's encodeBlock and decodeBlock, and duplicate creates a new frame with the
 * same pair.
 */
package com.bbpos.wisepad;

final class StatusFrame extends CipherBlock {

	protected static final byte[] blockSeed = {39, 103, 37, 59};

	protected StatusFrame(byte command, byte status) {
		super(command, status);
	}

	@Override
	protected byte[] encryptBlock() {
		return HexUtil.encodeBlock(getCommand(), getStatus());
	}

	@Override
	protected byte[] decryptBlock() {
		return HexUtil.decodeBlock(getCommand(), getStatus());
	}

	@Override
	protected CipherBlock duplicate() {
		return new StatusFrame(getCommand(), getStatus());
	}
}
