/*
 * Runnable that sends the insert-or-swipe card message to the terminal unless nomad's tapCard flag
 * is set.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreMessage;

class CardPromptTask implements Runnable {

	final Nomad nomad;
	
	CardPromptTask(Nomad nomad){
		this.nomad = nomad;
	}
	
	@Override
	public void run() {
		if(!nomad.tapCard)
			nomad.terminal.sendUserMessages(CoreMessage.CARD_INSERT_SWIPE);
	}
}
