package com.bbpos.callback;

/**
 * Takes the given configuration TLV as the driver's configuration and reloads the link settings
 * for it, the counterpart of endSession, which clears it. A controller whose setting changes is
 * reset.
 */
final class SendTlvTask implements Runnable {
	private final String tlv;
	private EmvSwipeDriver device;

	SendTlvTask(EmvSwipeDriver device, String tlv) {
		this.device = device;
		this.tlv = tlv;
	}

	/**
	 * This task has no initialization or EMV-mode check. The tag is set first so that resyncState
	 * reloads with it.
	 */
	public final void run() {
		ProtocolConstants.configTag = tlv;
		EmvSwipeDriver.resyncState(device, true);
	}
}
