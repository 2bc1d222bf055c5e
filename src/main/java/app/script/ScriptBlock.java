/*
 * One script block: a list of condition value lists followed by a list of action value lists, both
 * read from the entry's page stream. While it loads, text-index values are queued in
 * ScriptManager's static pending list and then swapped for real text in one batch.
 */
package app.script;

import app.anim.TextBundle;
import app.image.DataReader;
import java.io.DataInputStream;

/**
 * 脚本块
 *
 */
public final class ScriptBlock {

    /** 脚本块所属的脚本 */
    private ScriptEntry entry = null;

    /** 该脚本块被执行所需满足的条件 */
    private ValueList[] conditions = null;

    /** 该脚本块在执行时执行的动作 */
    public ValueList[] actions = null;

    /**
     * 初始化脚本块
     *
     * @param entry 脚本块所述的脚本
     * @param index 脚本块的索引
     */
    public ScriptBlock(ScriptEntry entry, short index) {
        this.entry = entry;
    }

    /**
     * 加载脚本块
     *
     * @param input 已经打开的流
     * @param loadActions true则保存读取到的动作
     */
    public final void load(DataInputStream input, boolean loadActions) {
        // The pending list is static and shared, so entries left from earlier loads are dropped
        // first.
        ScriptManager.clearPending();

        conditions = new ValueList[DataReader.readShort(input)];

        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = new ValueList((byte) 1);
            conditions[i].load(input, entry.owner);
        }

        int count = DataReader.readShort(input);

        ValueList[] ac = null;

        // With verbose off, text-index values in the actions are read but neither stored nor
        // queued; the conditions were read before this switch.
        if(!loadActions)
            TextBundle.verbose = false;

        ac = new ValueList[count];

        // Actions are read even when they will be discarded, so that the stream moves on to the
        // next block.
        for (int i = 0; i < ac.length; i++) {
            ac[i] = new ValueList((byte) 2);
            ac[i].load(input, entry.owner);
        }

        TextBundle.verbose = true;

        if (loadActions) {
            actions = ac;
        }

        // Replaces each text index queued by this block with text from the owning context's text
        // bundle.
        ScriptManager.resolvePending(entry.owner.owner.texts);
    }

    /**
     * 清空脚本块
     */
    public final void clear() {
        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                conditions[i].clear();
                conditions[i] = null;
            }

            conditions = null;
        }

        if(actions != null)
        {
            for(int i = 0; i < actions.length; i++)
            {
                actions[i].clear();
                actions[i] = null;
            }

            actions = null;
        }
    }
}
