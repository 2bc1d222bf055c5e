/*
 * Loads a resource's scripts in two stages: a header file with int and string tables, three groups
 * of byte tables that serve as read rules for value lists, and the entry list with two flags per
 * entry; then one page file for each flagged entry. Value lists fetch their rules through getBytes
 * by kind and table index. Text-index values are queued in a static pending list while a block
 * loads and are replaced in one batch by resolvePending. getBlock reaches loaded blocks by entry
 * and block index, and clear releases everything.
 */
package app.script;

import app.anim.GameContext;
import app.anim.TextBundle;
import app.image.DataReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 脚本管理器
 *
 */
public final class ScriptManager {
    /** 整数值表 */
    private int[] ints = null;

    /** 字符串数值表 */
    private String[] strings = null;

    /** 类别0字节值读取表 */
    private byte[][] tablesA = null;

    /** 类别1字节值读取表 */
    private byte[][] tablesB = null;

    /** 类别2字节值读取表 */
    private byte[][] tablesC = null;

    /** 脚本入口 */
    private ScriptEntry[] entries = null;

    /** 所有者 */
    public GameContext owner = null;

    /** 需要替换文本的属性 */
    private static Vector pendingRefs = new Vector();

    /** 待处理的索引 */
    private Vector pendingIndices = new Vector();

    /**
     * 初始化脚本管理器
     *
     * @param own 所有者
     */
    public ScriptManager(GameContext own) {
        owner = own;

        // The header must load first: loadPages needs entries, and if the header failed before
        // they were created it returns false and loads nothing.
        loadScripts();
        loadPages();
    }

    /**
     * 从输入流读取字节表
     *
     * @param input 已经打开的流
     *
     * @return 加载到的字节表
     */
    private static byte[][] readByteTables(DataInputStream input) {
        byte[][] outputTables = null;
        short length = 0;
        short i = 0;

        // Table format: a short count, then for each table a short length followed by that many
        // bytes.
        length = DataReader.readShort(input);
        outputTables = new byte[length][];

        for (i = 0; i < length; i++) {
            short tabLength = DataReader.readShort(input);

            outputTables[i] = new byte[tabLength];

            for (int j = 0; j < tabLength; j++) {
                outputTables[i][j] = DataReader.readByte(input);
            }
        }

        return outputTables;
    }

    /**
     * 加载脚本
     *
     * @return true表示正常 false表示失败
     */
    private boolean loadScripts() {
        // For a resource name "town" this opens "/res/ks/town_script.bin".
        String path = "/res/ks/" + owner.resourceName + "_script.bin";

        DataInputStream input = null;
        short length = 0;
        int i = 0;
        short index = 0;

        try {
            input = DataReader.openStream(path);

            length = DataReader.readShort(input);

            ints = new int[length];

            for (i = 0; i < length; i++) {
                ints[i] = DataReader.readInt(input);
            }

            length = DataReader.readShort(input);
            strings = new String[length];

            for (i = 0; i < length; i++) {
                strings[i] = DataReader.readString(input);
            }

            // Read in the order of kinds 0, 1 and 2, which is how getBytes picks them.
            tablesA = readByteTables(input);

            tablesB = readByteTables(input);

            tablesC = readByteTables(input);

            length = DataReader.readShort(input);

            entries = new ScriptEntry[length];

            for (index = 0; index < entries.length; index++) {
                entries[index] = new ScriptEntry(this, index);

                ScriptEntry entry = entries[index];

                // Only the two flags come from the header; an entry's contents come from its page
                // file.
                entry.hasFirst = DataReader.readBoolean(input);
                entry.hasSecond = DataReader.readBoolean(input);
            }

        } catch (Exception ex) {
//            DEBUG
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex1) {
                }
            }
        }

        return false;
    }

    /**
     * 加载动作效果
     *
     * @return true表示正常 false表示失败
     */
    private boolean loadPages() {
        if (entries == null)
            return false;

        boolean ok = true;
        for (int index = 0; index < entries.length; index++) {
            ScriptEntry entry = entries[index];

            // Entries with neither flag get no page file opened.
            if (entry.hasFirst == false && entry.hasSecond == false)
                continue;

            DataInputStream input = null;

            try {
                // Entry 3 of resource "town" reads "/res/ks/town_tp_3.bin".
                String path = "/res/ks/" + owner.resourceName + "_tp_" + index + ".bin";

                input = DataReader.openStream(path);

                entry.load(input, entry.hasFirst, entry.hasSecond);
            } catch (Exception ex) {
//                DEBUG
                ex.printStackTrace();
                // A failed page sets the result to false, but the loop still goes on to later
                // entries.
                ok = false;
            } finally {
                try {
                    if (input != null)
                        input.close();
                } catch (IOException ex1) {
                }
            }
        }

        return ok;
    }

    /**
     * 加载动作效果中的一项 用在需要延迟加载动画效果的地方
     *
     * @param index 索引
     * @param hasFirst 是否需要加载第一类
     * @param hasSecond 是否需要加载第二类
     *
     * @return true表示正常 false表示失败
     */
    public final boolean loadPage(int index, boolean hasFirst, boolean hasSecond) {
        if (entries == null)
            return false;

        if (index < 0 || index >= entries.length)
            return false;

        ScriptEntry entry = entries[index];

        DataInputStream input = null;

        try {
            String path = "/res/ks/" + owner.resourceName + "_tp_" + index + ".bin";

            input = DataReader.openStream(path);

            // Loads the entry again with the caller's flags; ScriptEntry.load assigns new arrays
            // to its fields.
            entry.load(input, hasFirst, hasSecond);
        } catch (Exception ex) {
//            DEBUG
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException ex1) {
            }
        }

        return true;
    }

    /**
     * 获取一个脚本
     *
     * @param first 第一类中脚本的索引
     * @param second 第二类中脚本的索引
     *
     * @return 获取的脚本
     */
    public final ScriptBlock getBlock(int first, int second) {
        // Gives null when the entry is out of range or missing, its page has no blocks, or the
        // block index is out of range.
        if (entries == null || first < 0 || first >= entries.length || entries[first] == null || entries[first].blocks == null)
            return null;

        if (second < 0 || second >= entries[first].blocks.length)
            return null;

        return entries[first].blocks[second];
    }

    /**
     * 清空
     */
    public final void clear() {
        ints = null;
        strings = null;

        tablesA = null;
        tablesB = null;
        tablesC = null;


        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                ScriptEntry entry = entries[i];

                if (entry.firstValues != null) {
                    for (int j = 0; j < entry.firstValues.length; j++) {
                        entry.firstValues[j].clear();
                        entry.firstValues[j] = null;
                    }

                    entry.firstValues = null;
                }

                if (entry.secondValues != null) {
                    for (int j = 0; j < entry.secondValues.length; j++) {
                        entry.secondValues[j].clear();
                        entry.secondValues[j] = null;
                    }

                    entry.secondValues = null;
                }

                if (entry.blocks != null) {
                    for (int j = 0; j < entry.blocks.length; j++) {
                        entry.blocks[j].clear();
                        entry.blocks[j] = null;
                    }

                    entry.blocks = null;
                }

                entries[i] = null;
            }

            entries = null;
        }

        // Only the instance list is emptied here; the static pendingRefs is left as it is.
        pendingIndices.removeAllElements();
    }

    /**
     * 获取字节表
     *
     * @param c 需要读取的表的类别
     * @param index 读取的表的索引
     *
     * @return 获取的表
     */
    public final byte[] getBytes(byte c, short index) {
        byte[][] tables = null;

        // Kind 0 selects tablesA, 1 tablesB and 2 tablesC; for example kind 1 with index 2 returns
        // tablesB[2]. Any other kind leaves tables null, so the result is null.
        switch (c) {
            case 0:
                tables = tablesA;
                break;

            case 1:
                tables = tablesB;
                break;

            case 2:
                tables = tablesC;
                break;
        }

        if (tables == null || index < 0 || index >= tables.length)
            return null;

        byte[] table = tables[index];

        return table;
    }

    /**
     * 加载各个值 该方法为静态可以没有ScriptManager实例时也可以访问
     *
     * @param values 保存值的Vector
     * @param input 已经打开的数据流
     * @param types 各个值的类型
     */
    public static void readValues(Vector values, DataInputStream input, byte[] types) {
        if (values == null || input == null || types == null)
            return;

        int value = 0;

        for (int i = 0; i < types.length; i++) {
            byte type = types[i];

            // One value per type byte; any type other than 0 to 4 reads nothing and adds no
            // element.
            switch (type) {
                case 0:
                case 2:
                case 3:
                case 4:
                    value = DataReader.readInt(input);
                    Integer integer = new Integer(value);
                    values.addElement(integer);
                    break;

                case 1:
                    // Unlike Property.readValues, type 1 here is an int text index, not an inline
                    // string.
                    value = DataReader.readInt(input);

                    // With verbose off the index is read from the stream but discarded, so the
                    // list gets no element for it.
                    if(TextBundle.verbose)
                    {
                        // Only the low 16 bits of the index are kept.
                        Short vShort = new Short((short) value);

                        values.addElement(vShort);

                        // Records the vector and the position, so that the Short can later be
                        // replaced in place; types {0, 1} give an Integer at 0, a Short at 1 and
                        // the pending pair (values, 1).
                        pendingRefs.addElement(new Object[] {values, new Short((short) (values.size() - 1))});
                    }
                    break;
            }
        }
    }

    /**
     * 清除待处理的文本引用 需要在新的文本加载前调用
     */
    public static void clearPending() {
        // The list is static, so this clears pending references from every ScriptManager at once.
        pendingRefs.removeAllElements();
    }

    /**
     * 将所有待处理的引用一次性替换成文本
     * @param texts 提供文本的文本包
     */
    public static void resolvePending(TextBundle texts) {
        int pending = pendingRefs.size();

        // With nothing pending the text bundle is never called.
        if(pending > 0)
        {
            Vector vector = new Vector();

            // Collects the queued text indices in queue order, so that element j matches
            // pendingRefs entry j.
            for (int j = 0; j < pending; j++) {
                Object[] items = (Object[]) pendingRefs.elementAt(j);

                Vector v = (Vector) items[0];
                Short index = (Short) items[1];

                Short textIndex = (Short) v.elementAt(index.shortValue());

                vector.addElement(textIndex);
            }

            // The write-back below relies on this call keeping the vector's order and length.
            texts.fillTexts(vector);

            for (int j = 0; j < pending; j++) {
                Object[] items = (Object[]) pendingRefs.elementAt(j);

                Vector v = (Vector) items[0];
                Short index = (Short) items[1];

                // Puts element j of the filled vector back at the position saved in pendingRefs
                // entry j.
                v.setElementAt(vector.elementAt(j), index.shortValue());
            }

            // Emptied so the same references are not resolved a second time.
            pendingRefs.removeAllElements();
        }
    }
}
