/*
 * Stores small integers as one-byte records in a device record store. Each call opens the store
 * and closes it again before returning. A newly created, empty store is seeded with 64 zero
 * records, so record ids 1 to 64 exist before any write.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveStore {

	private static RecordStore recordStore;

	public static int readDelta(int recordId, int value) {
		openStore("efgame004", 64, null);
		byte[] record = readRecord(recordId);
		closeStore();
		// The stored byte is signed: with 3 stored and a value of 10 the result is 7, and a stored
		// 200 reads back as -56.
		return value - record[0];
	}

	static void writeRecord(int recordId, int value) {
		openStore("efgame004", 64, null);
		// Only the low 8 bits are kept, so 300 is stored as 44.
		byte[] data = new byte[] { (byte) value };

		try {
			// Overwrites the record when the store has any records, and appends one otherwise.
			if (recordStore != null)
				if (recordStore.getNumRecords() > 0)
					recordStore.setRecord(recordId, data, 0, data.length);
				else
					recordStore.addRecord(data, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
		}

		closeStore();
	}

	private static void openStore(String name, int count, byte[][] initial) {
		try {
			// Reopens only when no store is open or a different name is open.
			if (recordStore == null || !recordStore.getName().equals(name)) {
				recordStore = RecordStore.openRecordStore(name, true);
				if (recordStore.getNumRecords() == 0) {
					byte[] defaultData = new byte[] { 0 };

					// Record ids start at 1, so seeding gives ids 1 to 64.
					for (int i = 0; i < 64; i++) {
						recordStore.addRecord(defaultData, 0, defaultData.length);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void closeStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				// Cleared so the next openStore opens the store again.
				recordStore = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private static byte[] readRecord(int recordId) {
		try {
			if (recordStore != null && recordStore.getNumRecords() > 0) {
				return recordStore.getRecord(recordId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns null when no store is open, the store is empty, or the read fails.
		return null;
	}

	static DataTable loadMiFile() {
		try {
			// Returns null after printing the stack trace if the table cannot be built.
			return new DataTable("/mi.dat");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
