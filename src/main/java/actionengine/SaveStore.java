/*
 * Stores an int array as one record of a named RMS record store and reads it back. saveInts writes
 * each int as four big-endian bytes. It adds the record when the store is empty and otherwise
 * overwrites record 1. hasRecord reports whether record 1 has any bytes. loadInts returns null for
 * an empty store. Exceptions in all three methods are swallowed, with no signal to the caller.
 */
package actionengine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
	static void saveInts(int values[], String recordStoreName, int recordID) {
		try {
			RecordStore recordStore = RecordStore
					.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			// Three values give a 12-byte record.
			for (int i = 0; i < values.length; i++) {
				dataOut.writeInt(values[i]);
			}
			byte[] bytes = byteOut.toByteArray();
			// In a new store the first added record gets ID 1, which is the ID that later saves
			// and loads use.
			if(recordStore.getNumRecords()<1)
				recordStore.addRecord(bytes,0,bytes.length);
			else
				recordStore.setRecord(1,bytes,0,bytes.length);

			recordStore.closeRecordStore();
			dataOut.close();
			byteOut.close();
		} catch (Exception e) {
		}
	}

	static boolean hasRecord(String recordStoreName, int recordID)
	{
		RecordStore recordStore = null;
		boolean found = false;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			// If record 1 is absent, getRecordSize throws, and found stays false.
			if (recordStore.getRecordSize(1) == 0) {
				found = false;
			}else{
				found = true;
			}
		} catch (Exception e) {
		}
		// The close has its own try, so it runs even after a failed lookup; a null store from a
		// failed open is caught here.
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return found;
	}
	static int[] loadInts(int[] values, String recordStoreName, int recordID) {
		int result[] = new int[values.length];
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return null;
			}

			ByteArrayInputStream bi = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream di = new DataInputStream(bi);
			for (int i = 0; i < result.length; i++) {
				// If the record holds fewer than result.length ints, readInt throws, and the rest
				// of result stays 0 while the array is still returned.
				result[i] = di.readInt();
			}
			di.close();
			bi.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

		return result;
	}

}
