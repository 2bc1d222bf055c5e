/*
 * One script entry, read from its own page stream: two groups of value lists, then an int table
 * and one script block per int. The stream layout fixes the order: first list count and lists,
 * second list count and lists, id count and ids, then that many blocks.
 */
package app.script;

import app.image.DataReader;
import java.io.DataInputStream;

/**
 * 脚本入口
 *
 */
public final class ScriptEntry {

    /** 所属的脚本管理器 */
    public ScriptManager owner = null;

    /**
     * 是否包括第一类
     */
    public boolean hasFirst = false;

    /** 是否包括第二类 */
    public boolean hasSecond = false;

    /** 第一类值表*/
    public ValueList[] firstValues = null;

    /** 第二类值表 */
    public ValueList[] secondValues = null;

    /** 脚本块数组 */
    public ScriptBlock[] blocks = null;

    /** 脚本块对应的整数表 */
    private int[] ids = null;

    /**
     * 初始化脚本入口
     *
     * @param owner 所有者
     * @param index 脚本入口的索引
     */
    public ScriptEntry(ScriptManager owner, short index) {
        this.owner = owner;
    }

    /**
     * 从流加载脚本
     *
     * @param f 已经打开的流
     * @param loadFirst true则加载第一类 否则忽略
     * @param loadSecond true则加载第二类 否则忽略
     */
    public final void load(DataInputStream f, boolean loadFirst, boolean loadSecond) {
        // With both flags false nothing is read; otherwise both value list groups are read, and
        // loadFirst has no further effect.
        if (loadFirst == false && loadSecond == false)
            return;

        short length = DataReader.readShort(f);

        firstValues = new ValueList[length];

        for (int i = 0; i < length; i++) {
            ValueList list = new ValueList((byte) 0);

            list.load(f, owner);

            firstValues[i] = list;
        }

        length = DataReader.readShort(f);

        secondValues = new ValueList[length];

        for (int i = 0; i < length; i++) {
            ValueList list = new ValueList((byte) 1);

            list.load(f, owner);

            secondValues[i] = list;
        }

        length = DataReader.readShort(f);

        ids = new int[length];

        for (int i = 0; i < length; i++) {
            ids[i] = DataReader.readInt(f);
        }

        // The block count equals the id count, so ids[i] pairs with blocks[i].
        blocks = new ScriptBlock[length];

        for (short index = 0; index < blocks.length; index++) {
            blocks[index] = new ScriptBlock(this, index);
            // loadSecond decides whether each block keeps its actions after reading them.
            blocks[index].load(f, loadSecond);
        }
    }
}
