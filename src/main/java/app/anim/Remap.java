/*
 * Reads a sprite id and a table of action pairs from a stream, and maps action ids through that
 * table. Sprite takes its animation id from remapId.
 */
package app.anim;

import app.image.DataReader;
import java.io.DataInputStream;
import java.util.Hashtable;

public final class Remap {
    public short remapId = 0; // 精灵id
    private Hashtable map = null; // 匹配表
    private static short loadCounter = -1; // 加载计数

    public Remap(DataInputStream dis) {
        try {
            load(dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void load(DataInputStream dis) {
        remapId = DataReader.readShort(dis);
        // loadCounter is static and starts at -1, so after the first load in the process it is 0.
        loadCounter = (short) (loadCounter + 1);
        short len = DataReader.readShort(dis);
        short[][] pairs = new short[len][2];
        for (int i = 0; i < len; i++) {
            short action1 = DataReader.readShort(dis);
            short action2 = DataReader.readShort(dis);
            pairs[i][0] = action1;
            pairs[i][1] = action2;
        }
        map = new Hashtable();
        boolean any = false; // 是否有实体
        for (int i = 0; i < pairs.length; i++) {
            short key = pairs[i][0];
            short value = pairs[i][1];
            // Pairs with a negative side are skipped. For input (3,7),(-1,2) the map holds only
            // 3→7, so remap(3) gives 7 and remap(5) gives 5.
            if ((key >= 0) && (value >= 0)) {
                map.put(new Short(key), new Short(value));
                any = true;
            }
        }
        if (!any) {
            map = null;
        }
    }

    public final short remap(short id) {
        // Returns the id unchanged when the id is negative, when no valid pair was loaded, or when
        // the id has no entry.
        if ((map == null) || (id < 0)) {
            return id;
        }
        Object value = map.get(new Short(id));
        if (value == null) {
            return id;
        }
        return ((Short) value).shortValue();
    }

    public final void reset() {
        remapId = 0;
        if (map != null) {
            map.clear();
        }
        map = null;
    }
}
