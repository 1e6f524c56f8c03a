package com.bbpos.wisepad;

final class TripleDesCipherBlock extends CipherBlock {

	protected static final byte[] blockSeed = {39, 103, 37, 59};

	protected TripleDesCipherBlock(byte seed, byte keyFragment) {
		super(seed, keyFragment);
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
		return new TripleDesCipherBlock(getCommand(), getStatus());
	}
}
