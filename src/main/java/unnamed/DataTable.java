/*
 * Loads a keyed string table from a classpath resource and keeps it in a Hashtable that maps each
 * key to a String[]. The resource holds a count byte, then for each entry a UTF key, a count byte
 * and that many UTF values. The class also holds small integer square-root and byte-conversion
 * helpers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class DataTable {

    public DataTable()
    {

    }
    /**
     * Bit-by-bit integer square root: rem steps down through the powers of four from 2^62. For
     * n=10, root becomes 4 at rem 4 and then 3 at rem 1, so the result is floor(sqrt(10))=3. A
     * negative n returns 0.
     */
    public static long integerSqrt(long n)
    {
        long root = 0L;
        long rem = 4611686018427387904L;

        while(rem > 0L) {
            if(n >= root + rem) {
                n -= root + rem;
                root = (root >> 1) + rem;
            } else {
                root >>= 1;
            }

            rem >>= 2;
        }

        return root;
    }

    public static byte toSignedByte(int n)
    {
        // Maps 128..255 onto -128..-1, e.g. 200 gives -56.
        return (byte)(n > 127?-(256 - n):n);
    }

    public static int toUnsignedInt(int some)
    {
        if(some < 0)
            some += 256;

        return some;
    }
    public Hashtable entries;

    public DataTable(String path) throws IOException
    {
        this.entries = new Hashtable();
        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(path));
        this.readEntries(is);
    }

    void readEntries(DataInputStream is) throws IOException
    {
        // The count is a signed byte, so at most 127 entries are read and a negative count reads
        // none.
        byte entryCount = is.readByte();
        Definition.textBuffer.delete(0, Definition.textBuffer.length());

        for(int i = 0; i < entryCount; ++i) {
            String key = is.readUTF();
            byte valueCount = is.readByte();
            String[] values = new String[valueCount];

            for(int j = 0; j < valueCount; ++j)
                values[j] = is.readUTF();

            // A repeated key replaces the values stored for it earlier.
            this.entries.put(key, values);
        }

        is.close();
    }

    public String[] getEntry(String key)
    {
        return (String[])this.entries.get(key);
    }

    public int size()
    {
        return this.entries.size();
    }
}
