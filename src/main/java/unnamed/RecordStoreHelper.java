/*
 * Wraps MIDP record storage around one static open RecordStore. Each opening call first closes
 * whatever store is open, and later reads and writes act on record 1 of the open store. New stores
 * are seeded with one-byte placeholder records so that later setRecord calls find their ids. Each
 * method catches, prints and drops its exceptions, so callers see failure only as a null stream or
 * unchanged data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

   public static void initRecords(final String storeName, final int count, final byte[][] recordData) {
    try {
      // A store already open under the same name is kept as it is, and no seeding happens.
      if (RecordStoreHelper.store == null ||
          !RecordStoreHelper.store.getName().equals(storeName)) {
        RecordStoreHelper.closeStore();
        RecordStoreHelper.store =
            RecordStore.openRecordStore(storeName, true);
        // Seeding runs only on an empty store and gives it ids 1 to count.
        if (RecordStoreHelper.store.getNumRecords() == 0) {
          final byte[] placeholder = {0};
          for (int j = 0; j < count; j++)
            RecordStoreHelper.store.addRecord(placeholder, 0,
                placeholder.length);
        }
      }
    } catch (final Exception e2) {
      e2.printStackTrace();
    }
  }

   /**
    * If the named store is already open nothing is reset; otherwise records 1 to 5 are set back to
    * a single zero byte, or are created when the store is empty.
    */
   public static void openWithRecords(final String name, final int count) {
    try {
      if (RecordStoreHelper.store != null &&
          RecordStoreHelper.store.getName().equals(name)) {
        return;
      }
      RecordStoreHelper.closeStore();
      RecordStoreHelper.store =
          RecordStore.openRecordStore(name, true);
      final byte[] buf = {
          0
      };
      if (RecordStoreHelper.store.getNumRecords() != 0) {
        // A store holding fewer than five records makes setRecord throw, and the rest of the reset
        // is skipped.
        for (int i = 0; i < 5; i++) RecordStoreHelper.store.setRecord(i + 1, buf, 0, buf.length);
        return;
      }
      for (int i = 0; i < 5; i++) RecordStoreHelper.store.addRecord(buf, 0, buf.length);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

   public static void copyStore(final String srcName, final String destName) {
    try {
      RecordStoreHelper.closeStore();
      RecordStoreHelper.store =
          RecordStore.openRecordStore(srcName, true);
      // Reads ids 1 to n in order; a gap in the source ids throws and the copy stops.
      byte[][] records =
          new byte[RecordStoreHelper.store.getNumRecords()][];
      int i = 0;
      for (; i < records.length; i++)
        records[i] = RecordStoreHelper.store.getRecord(i + 1);
      RecordStoreHelper.store.closeRecordStore();
      RecordStoreHelper.store =
          RecordStore.openRecordStore(destName, true);
      // Overwrites ids 1 to n in a filled destination, or appends so that a fresh store gets ids 1
      // to n; the destination stays open as the current store.
      if (RecordStoreHelper.store.getNumRecords() != 0) {
        for (i = 0; i < records.length; i++)
          RecordStoreHelper.store.setRecord(i + 1, records[i], 0,
              records[i].length);
      } else
        for (i = 0; i < records.length; i++)
          RecordStoreHelper.store.addRecord(records[i], 0,
              records[i].length);
    } catch (final Exception e2) {
      e2.printStackTrace();
    }
  }

   public static void closeStore() {
    if (RecordStoreHelper.store != null) {
      try {
        RecordStoreHelper.store.closeRecordStore();
        RecordStoreHelper.store = null;
        System.gc();
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
  }

   /**
    * Writes record 1, creating it when the store has no records; does nothing when no store is
    * open.
    */
   public static void saveRecord(final byte[] data, final int i) {
    try {
      if (RecordStoreHelper.store == null) {
        return;
      }
      if (RecordStoreHelper.store.getNumRecords() > 0) {
        RecordStoreHelper.store.setRecord(1, data, 0, data.length);
      } else {
        RecordStoreHelper.store.addRecord(data, 0, data.length);
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

   private static byte[] readRecord(final int id) {
    try {
      // Returns null when no store is open or the open store is empty.
      if (RecordStoreHelper.store == null ||
          RecordStoreHelper.store.getNumRecords() <= 0) {
        return null;
      }
      final byte[] data = RecordStoreHelper.store.getRecord(id);
      return data;
    } catch (final Exception e) {
      e.printStackTrace();
      return null;
    }
  }

   /**
    * Always reads record 1; a null record makes the ByteArrayInputStream constructor throw, which
    * is caught and becomes a null return.
    */
   public static DataInputStream openInputStream(final int i) {
    try {
      final byte[] bytes =
          RecordStoreHelper.readRecord(1);
      return new DataInputStream(new ByteArrayInputStream(
          bytes));
    } catch (final Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static RecordStore store;
}
