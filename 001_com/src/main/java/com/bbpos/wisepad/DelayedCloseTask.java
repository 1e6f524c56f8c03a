package com.bbpos.wisepad;

final class DelayedCloseTask implements Runnable {

	private CommandQueue owner;

	DelayedCloseTask(CommandQueue owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		owner.handler.resetConnection();
	}
}
