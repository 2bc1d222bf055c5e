/*
 * Supplies indexed strings from the resource's "_texts.bin" file, which starts with a short count.
 * When reading, entries are passed over by reading a short and skipping that many bytes. With
 * preload on, the constructor reads every string. With it off, only the array is sized, and
 * getText opens the file again and scans to fetch each missing string, caching the result.
 * fillTexts resolves many indices in one forward pass. After clearTexts every lookup returns null.
 */
package app.anim;

import app.image.DataReader;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * 文本包
 */
public final class TextBundle {
    public static boolean verbose = false; // 详细文本
    private GameContext owner; // 所属上下文
    private boolean preload; // 预加载
    private String[] strings = null; // 文本集合

    TextBundle(GameContext owner, boolean preload) {
        this.owner = owner;
        this.preload = preload;
        loadTexts();
    }

    /**
     * 加载文本
     */
    private void loadTexts() {
        String binPath = "/res/ks/" + owner.resourceName + "_texts.bin";
        DataInputStream dis = DataReader.open(binPath);
        if (dis == null) {
            return;
        }
        try {
            if (dis.available() > 0) {
                short count = DataReader.readShort(dis);
                // The array is sized even without preload, so getText can cache lazily. An empty
                // or missing file leaves strings null, and every lookup then returns null.
                strings = new String[count];
                if (preload) {
                    for (int i = 0; i < count; i++) {
                        strings[i] = DataReader.readString(dis);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final String getText(int index, boolean isRaw) {
        if ((strings == null) || (index < 0) || (index >= strings.length)) {
            return null;
        }
        // A cached string is returned without touching the file.
        if (strings[index] != null) {
            return strings[index];
        }
        String binPath = "/res/ks/" + owner.resourceName + "_texts.bin";
        DataInputStream dis = DataReader.open(binPath);
        if (dis == null) {
            return null;
        }
        String text = null;
        try {
            short count = DataReader.readShort(dis);
            for (int i = 0; i < count; i++) {
                if (index == i) {
                    text = DataReader.readString(dis);
                    strings[index] = text;
                    return text;
                }
                // Skips each entry before the wanted one. An index past the file's own count
                // leaves text null.
                dis.skip(DataReader.readShort(dis));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ignored) {
            }
        }
        return text;
    }

    public final void fillTexts(Vector datas) {
        if ((datas == null) || (strings == null) || (datas.size() == 0)) {
            return;
        }
        // Each pair holds the element's position in the vector and the text index (a Short) it
        // asks for.
        int[][] datas2 = new int[datas.size()][2];
        for (int i = 0; i < datas.size(); i++) {
            datas2[i][0] = i;
            datas2[i][1] = ((Short) datas.elementAt(i)).shortValue();
        }
        // The forward pass below relies on these pairs coming out in ascending text-index order.
        // For example, [5,2,5] becomes (1,2),(0,5),(2,5).
        DataReader.sort(datas2, 1);
        int idx = 0;
        String binPath = "/res/ks/" + owner.resourceName + "_texts.bin";
        DataInputStream dis = DataReader.open(binPath);
        if (dis == null) {
            return;
        }
        try {
            short count = DataReader.readShort(dis);
            for (int i = 0; i < count; i++) {
                if (datas2[idx][1] == i) {
                    String text = DataReader.readString(dis);
                    // One read serves every request for the same index, so in the example index 5
                    // fills positions 0 and 2. The elements change from Short to String in place,
                    // and the strings array is not updated.
                    do {
                        datas.setElementAt(text, datas2[idx][0]);
                        idx++;
                    } while ((idx < datas2.length) && (datas2[idx][1] == i));
                    // Stops reading once every request is served. Requests past the file's count
                    // keep their Short element.
                    if (idx >= datas2.length) {
                        break;
                    }
                } else {
                    dis.skip(DataReader.readShort(dis));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final void clearTexts() {
        if (strings == null) {
            return;
        }
        for (int i = 0; i < strings.length; i++) {
            strings[i] = null;
        }
        // Dropping the array makes getText and fillTexts return without reading until a new bundle
        // is built.
        strings = null;
    }
}
