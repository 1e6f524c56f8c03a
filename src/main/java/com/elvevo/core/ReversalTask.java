/*
 * Runnable that sends the nomad's stored reversal through its terminal when run.
 */
package com.elvevo.core;

class ReversalTask implements Runnable {

	final Nomad nomad;
	
	ReversalTask(Nomad nomad){
		this.nomad = nomad;
	}
	
	@Override
	public void run() {
		this.nomad.terminal.sendTransactionReversal(nomad.reversal);
	}
	
}
