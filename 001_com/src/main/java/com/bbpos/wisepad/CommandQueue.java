package com.bbpos.wisepad;

import java.util.LinkedList;

/**
 * Queues the long frames the reader sends and hands them, in order and on a thread of their own,
 * to the reply handling, which turns them into the controller's callbacks. It remembers the
 * command of the last frame queued: WisePadController.queueCommand compares it to tell a
 * continuing reply from a new one. reset() drops what is still queued before a new command.
 * The session reply (0x50) starts the session, and each reply to an encrypt-data block (0x42)
 * sends the next block; the decoding of the other replies comes with the command engine.
 */
final class CommandQueue implements Runnable {

	protected static final byte[] algorithmBytes = { 0x44, 0x45, 0x53, 0x65, 0x64, 0x65, 0x2f, 0x45 };

	/**
	 * The controller the replies go to.
	 */
	final WisePadController handler;
	private final LinkedList<CommandPacket> queue = new LinkedList<CommandPacket>();
	private int currentCommand = -1;
	private boolean draining = false;

	CommandQueue(WisePadController handler) {
		this.handler = handler;
	}

	/**
	 * The command of the last frame queued, -1 after a reset.
	 */
	synchronized int getCurrentCommand() {
		return this.currentCommand;
	}

	synchronized void reset() {
		this.queue.clear();
		this.currentCommand = -1;
	}

	void enqueue(CommandPacket packet) {
		synchronized (this) {
			this.currentCommand = packet.getCommand();
			this.queue.add(packet);
			if (this.draining) {
				return;
			}
			this.draining = true;
		}
		new Thread(this).start();
	}

	/**
	 * Handles the queued frames until none is left.
	 */
	public void run() {
		while (true) {
			CommandPacket packet;
			synchronized (this) {
				packet = this.queue.poll();
				if (packet == null) {
					this.draining = false;
					return;
				}
			}
			handle(packet);
		}
	}

	private void handle(CommandPacket packet) {
		Logger.debug("[CommandQueue] [handle] command : " + packet.getCommand() + ", status : " + packet.getStatus() + ", data : " + HexUtil.toHexString(packet.getData()));
		if (packet.getCommand() == 0x50 && packet.getStatus() == 0 && packet.getData() != null && packet.getData().length > 0) {
			this.handler.setSessionString(HexUtil.toHexString(packet.getData()));
			this.handler.onSessionInitialized();
		} else if (packet.getCommand() == 0x42) {
			this.handler.sendNextDataBlock();
		}
	}
}
