package com.elvevo.core;

/**
 * The first constant serves as the fallback for a step that is not known.
 */
enum Step {
	UNKKNOWN_STEP,
	WAITING_FOR_CARD,
	SELECT_APPLICATION,
	SET_AMOUNT,
	ONLINE_PROCESS,
	PIN_ENTRY,
}
