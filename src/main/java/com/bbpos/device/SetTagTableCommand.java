/*
 * Loads a tag table into AudioRouter and starts its processing. Each entry is validated, then
 * split into parallel class, tag-id and value arrays in ascending key order. After that,
 * comm.processTagTable() runs and tagTablePending is set. An invalid entry aborts with
 * INPUT_INVALID before the key, class, id and value arrays are replaced.
 */
package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class SetTagTableCommand implements Runnable {

	private final Hashtable tagTable;
	/**
	 * Held because processTagTable is an instance call, unlike the static AudioRouter fields used
	 * elsewhere.
	 */
	private AudioRouter comm;

	SetTagTableCommand(AudioRouter comm, Hashtable tagTable) {
		this.comm = comm;
		this.tagTable = tagTable;
	}

	public final void run() {

		if (AudioRouter.commLink == null) {
			AudioRouter.callbacks.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!AudioRouter.callbacks.isReady()) {
			AudioRouter.callbacks.onNotReady();
			return;
		}

		if (AudioRouter.commLink.getConnectionMode()==ConnectionMode.AUDIO && !AudioRouter.commLink.connected && BBDeviceController.audioDevice==null) {
			AudioRouter.commLink.connect();
			if (!AudioRouter.commLink.connected && BBDeviceController.audioDevice == null) {
				return;
			}
		}

		if (BBDeviceController.audioDevice != null) {
			BBDeviceController.audioDevice.setTagTable(tagTable);
			return;
		}

		if(tagTable == null || tagTable.size() == 0) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
			return;
		}

		List<String> listOfClasses = new ArrayList<String>();
		List<String> listOfTagIds = new ArrayList<String>();
		List<String> listOfValues = new ArrayList<String>();

		Object[] keys = tagTable.keySet().toArray();
		// Sorting fixes the order shared by all parallel arrays. Keys must be mutually comparable
		// and, given the cast further down, Integers.
		Arrays.sort(keys);
		for(int i = 0; i < keys.length; i++) {
			// Each value must be a String array: class, tag id and value hex, followed by extra
			// hex values only for class 15.
			String[] tlvData = (String[])tagTable.get(keys[i]);
			if(tlvData == null || tlvData.length < 3) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
				return;
			}
			// only class "15" entries may carry values beyond the third element
			if(!tlvData[0].equalsIgnoreCase("15") && tlvData.length != 3) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
				return;
			}
			for(int j = 0; j < tlvData.length; j++) {
				String v = tlvData[j];
				if(v == null || v.length() == 0) {
					AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
					return;
				}
			}
			String tlvClass = tlvData[0];
			// The class must be 2 characters and the tag id 14. Only the value and the class 15
			// extras are checked as hex.
			if(tlvClass.length() != 2) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
				return;
			}
			String tlvTagId = tlvData[1];
			if(tlvTagId.length() != 14) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
				return;
			}
			String tlvData2 = tlvData[2];
			if(!HexUtil.isValidHex(tlvData2)) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
				return;
			}
			listOfClasses.add(tlvClass);
			listOfTagIds.add(tlvTagId);
			listOfValues.add(tlvData2);
			if(tlvClass.equalsIgnoreCase("15")) {
				// Extras go into one shared array, so a later class 15 entry replaces an earlier
				// one's. An entry with exactly three elements yields an empty array.
				AudioRouter.extraTagValues = new String[tlvData.length-3];
				for(int j = 0; j < AudioRouter.extraTagValues.length; j++) {
					if(!HexUtil.isValidHex(tlvData[j+3])) {
						AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
						return;
					}
					AudioRouter.extraTagValues[j] = tlvData[j+3];
				}
			}
		}

		AudioRouter.tagTableIndex = 0;
		AudioRouter.tagTableRetryCount = 0;
		// Sized from the collected values, which matches keys.length because any rejected entry
		// has already returned.
		AudioRouter.tagKeys = new int[listOfValues.size()];
		for(int i = 0; i < keys.length; i++) {
			AudioRouter.tagKeys[i] = (Integer)keys[i];
		}
		AudioRouter.tagClasses = new String[listOfClasses.size()];
		for(int i = 0; i < listOfClasses.size(); i++) {
			AudioRouter.tagClasses[i] = listOfClasses.get(i);
		}
		AudioRouter.tagIds = new String[listOfTagIds.size()];
		for(int i = 0; i < listOfTagIds.size(); i++) {
			AudioRouter.tagIds[i] = listOfTagIds.get(i);
		}
		AudioRouter.tagValues = new String[listOfValues.size()];
		for(int i = 0; i < listOfValues.size(); i++) {
			AudioRouter.tagValues[i] = listOfValues.get(i);
		}
		// Results start empty for the new table. With index and retry count zeroed above,
		// processing begins at the first sorted entry.
		AudioRouter.tagResults = new Hashtable();
		comm.processTagTable();
		// Set only after processTagTable has returned.
		AudioRouter.tagTablePending = true;
		
	}
	
}
