package com.bbpos.device;

/**
 * Runnable that selects an application of the list the reader sent: DF8306 its index, from 0; an
 * index outside the list is INPUT_INVALID.
 */
final class SelectApplicationCommand extends DataCommand {

	private final int index;

	SelectApplicationCommand(int index) {
		super(CommandCode.SELECT_APPLICATION);
		this.index = index;
	}

	String data() {
		// Valid indexes are 0 to applicationCount - 1, so with 3 applications index 3 gives null.
		return this.index >= 0 && this.index < AudioRouter.applicationCount ? tlv(Integer.valueOf(this.index), "DF8306") : null;
	}
}
