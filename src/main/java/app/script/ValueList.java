/*
 * A list of values whose layout is a byte table from the script manager, chosen by this list's
 * kind and by a table index read from the stream. load reads the index, fetches the rule table,
 * then reads one value per type byte.
 */
package app.script;

import app.image.Callback;
import app.image.DataReader;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * 值列表
 *
 */
public final class ValueList implements Callback {

    /** 读取规则所在字节表的索引 */
    private short tableIndex = 0;

    /** 值的类别 */
    private byte kind = 0;

    /** 保存的值 */
    public Vector values = null;

    /**
     * 初始化值列表
     *
     * @param kind 值列表的类别
     */
    public ValueList(byte kind) {
        this.kind = kind;
    }

    /**
     * 从流读取数据
     *
     * @param input 已经打开的输入流
     * @param manager 脚本管理器
     */
    public final void load(DataInputStream input, ScriptManager manager) {
        tableIndex = DataReader.readShort(input);

        values = new Vector();

        byte[] list = manager.getBytes(kind, tableIndex);

        // When no rule table exists for this kind and index, nothing more is read and values stays
        // empty.
        ScriptManager.readValues(values, input, list);
    }

    /**
     * 清空
     */
    public final void clear() {
        if (values != null) {
            values.removeAllElements();
            values = null;
        }
    }
}
