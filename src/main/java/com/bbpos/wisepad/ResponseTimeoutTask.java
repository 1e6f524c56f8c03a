package com.bbpos.wisepad;

final class ResponseTimeoutTask implements Runnable 
{
	private BluetoothManager manager;
	ResponseTimeoutTask(BluetoothManager manager)
	{
		this.manager = manager;
	}
	/**
	 * Runs when a response does not arrive: the timeout is cancelled first so it cannot fire
	 * twice.
	 */
	public final void run() 
	{
		manager.cancelTimeout();
		// resend the pending packet until the retry limit is reached, then report the failure
		if( manager.resendCount < 4 )
		{
			manager.resendCount++;
			// With no pending packet the count still rises but nothing is sent or reported.
			if( manager.pendingPacket != null )
			{
				manager.sendPacket(manager.pendingPacket);
				return;
			}
		}
		else
		{
			// Command 0x7E reports a false result instead of a TIMEOUT error; both paths then
			// clear the pending command.
			if( manager.pendingPacket.getCommand() == 0x7E ) manager.controller.onReturnCancelCheckCardResult(false);
			else manager.controller.onError(WisePadController.Error.TIMEOUT, "");
			manager.clearPendingCommand();
		}
	}

}
