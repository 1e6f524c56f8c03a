/*
 * Runnable that starts a card check on the nomad's WisePad controller, passing a fresh config
 * table whose only entry requests swipe-or-insert mode.
 */
package com.elvevo.core;

import com.bbpos.wisepad.WisePadController.CheckCardMode;

import java.util.Hashtable;

class CheckCardTask implements Runnable {

	final Nomad nomad;

	CheckCardTask(Nomad nomad){
		this.nomad = nomad;
	}

	@Override
	public void run() {
		Hashtable<String, Object> checkCardConfig = new Hashtable<String, Object>();
		checkCardConfig.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		this.nomad.wisePadController.checkCard(checkCardConfig);
	}
}
