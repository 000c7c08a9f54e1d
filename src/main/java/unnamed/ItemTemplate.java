/*
 * Builds stat templates for effect ids from table rows and keeps them in a static cache keyed by
 * id. It also has a helper that replaces an SMS message connection. loadAll walks an actor's
 * effect ids, finds each id's row in a DataTable that loadTable reads from "/s.dat", and builds
 * each template once. getById reads only the cache, and the cache is created lazily inside
 * loadAll, so loadAll must run first.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

public class ItemTemplate {


    public byte id;
    public short mpCost;
    public short damage;
    /**
     * Created on the first loadAll call; keyed by the effect id as a Byte.
     */
    public static Hashtable cache;
    public long delayMillis;

    public ItemTemplate()
    {
    }

    public static Object reopenSmsConnection(Object previous)
    {
        boolean reopen = true;
        Object result = null;
        if(reopen)
        {
            try
            {
                MessageConnection old;
                if((old = (MessageConnection)previous) != null)
                    old.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                String url = (new StringBuffer()).append("sms://").append(SmsConfig.getAddress()).toString();
                Object pendingAddress = null;
                Object pendingConnection = null;
                String target;
                // sms:// targets use XConnection instead of Connector.open
                Object connection = (target = url).startsWith("sms")?new XConnection():Connector.open(target);
                SmsChannel channel = new SmsChannel((MessageConnection)connection);
                return channel;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        else
        {
            return previous;
        }
    }

    /**
     * values needs at least 14 columns: column 5 is the MP cost, 10 the damage and 13 a delay in
     * seconds, so "3" gives 3000 ms. Every column from 2 to 13 must parse (as a short for 5 and
     * 10, as a byte for the rest), otherwise NumberFormatException reaches the caller.
     */
    public ItemTemplate(byte id, String[] values)
    {
        this.delayMillis = 0L;
        this.id = id;
        Byte.parseByte(values[2]);
        Byte.parseByte(values[3]);
        Byte.parseByte(values[4]);
        this.mpCost = Short.parseShort(values[5]);
        Byte.parseByte(values[6]);
        Byte.parseByte(values[7]);
        Byte.parseByte(values[8]);
        Byte.parseByte(values[9]);
        this.damage = Short.parseShort(values[10]);
        Byte.parseByte(values[11]);
        Byte.parseByte(values[12]);
        this.delayMillis = Byte.parseByte(values[13]) * 1000;
    }

    public static DataTable loadTable()
    {
        try
        {
            return new DataTable("/s.dat");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static void loadAll(Actor actor, DataTable table)
    {
        byte[] effects;
        int effectKey;
        int count;
        if((count = (effects = actor.effects).length) > 0)
        {
            byte effectId;
            for(int i = 0; i < count; ++i)
            {
                // Ids of zero or below mark empty effect slots and are skipped.
                if(!((effectId = effects[i]) <= 0))
                {
                    // The row key is the id in decimal, e.g. effect 7 looks up row "7".
                    GameData.nameBuilder.delete(0, GameData.nameBuilder.length());
                    GameData.nameBuilder.append(Integer.toString(effectId));
                    GameData.spriteName = null;
                    GameData.spriteName = GameData.nameBuilder.toString();
                    String[] row = table.getEntry(GameData.spriteName);
                    String[] values;
                    effectKey = effectId;
                    values = row;

                    try
                    {
                        Byte key;
                        if(ItemTemplate.cache == null)
                        {
                            ItemTemplate.cache = new Hashtable();
                        }

                        // Each id is built only once; later calls keep the cached template even
                        // when a different table is passed.
                        if(!ItemTemplate.cache.containsKey(key = new Byte((byte)effectKey)))
                        {
                            ItemTemplate template;
                            ItemTemplate.cache.put(key, template = new ItemTemplate((byte)effectKey, values));
                        }
                    }
                    catch(Exception e)
                    {
                        // A missing row (null values) or an unparsable column leaves this id
                        // uncached, and the loop moves on to the next id.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static ItemTemplate getById(byte id)
    {


        // Id 0 means no template.
        if (id == 0) {
            return null;
        } else return (ItemTemplate)cache.get(GameData.byteTable[id]);
	}
}
