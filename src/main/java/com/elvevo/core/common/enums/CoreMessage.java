package com.elvevo.core.common.enums;

/**
 * Messages the core asks its terminal to show to the user.
 */
public enum CoreMessage {
	/**
	 * Asks the user to insert or swipe a card.
	 */
	CARD_INSERT_SWIPE,
}
