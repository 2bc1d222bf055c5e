/*
 * Holds one loaded property: a label and a row of values whose layout comes from the owning
 * group's type bytes. load reads the label, then one value per type byte, so the stream must sit
 * at this property's record. Types 0, 2, 3 and 4 become Integer, type 1 a String, and types of 5
 * and up are resolved during loading into another Property through the group's manager. The
 * getters check the type byte at the same index before casting, and clear drops the group so both
 * then return their failure values.
 */
package app.script;

import app.image.Callback;
import app.image.DataReader;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * 脚本控制中使用的属性
 *
 */
public final class Property implements Callback {
    /** 对应的属性组 */
    private PropertyGroup group = null;

    /** 属性的名称 */
    private String label = null;

    /** 属性值 Integer、String或Property */
    private Vector values = null;

    /**
     * 构造一个属性
     *
     * @param group 对应的属性组
     */
    public Property(PropertyGroup group) {
        this.group = group;
    }

    /**
     * 从流加载数据
     *
     * @param stream 已经打开的数据流
     */
    public final void load(DataInputStream stream) {
        label = DataReader.readString(stream);  // 标签

        values = new Vector();

        readValues(values, stream, group.types);
    }

    /**
     * 从流加载属性的各个值
     *
     * @param values 保存值的Vector
     * @param stream 已经打开的数据流
     * @param types 各个值的类型
     */
    private void readValues(Vector values, DataInputStream stream, byte[] types) {
        if (values == null  || stream == null || types == null)
            return;

        int value = 0;
        Object obj = null;

        short propertyType = 0;

        for (int i = 0; i < types.length; i++) {
            byte type = types[i];

            // 5及以上的类型表示引用其他属性组中的属性
            if (type >= 5) {
                // Maps a reference type to a group index by subtracting six: type 7 reads from
                // group 1 and type 6 from group 0; the int read next is the property index inside
                // that group.
                propertyType = (short) (type - 5 - 1);
                type = 5;
            }

            switch (type) {
                case 0:
                case 2:
                case 3:
                case 4:
                    value = DataReader.readInt(stream);
                   obj = new Integer(value);
                    values.addElement(obj);
                    break;

                case 1: // 字符串值
                    obj = DataReader.readString(stream);
                    values.addElement(obj);
                    break;

                case 5:
                    value = DataReader.readInt(stream);

                    // This works because the manager creates every group's Property objects before
                    // any values are read; an out-of-range reference stores null.
                    obj = group.owner.getProperty(propertyType, value);
                    values.addElement(obj);
                    break;

                // Other type bytes, including negative ones, read nothing and add no element.
                default:
                    break;
            }
        }
    }

    /**
     * 获取指定索引位置的整数的值
     *
     * @param index 值的索引
     *
     * @return 获取的值
     */
    public final int getInt(int index) {
        if (values == null || index < 0 || index >= values.size() || group == null)
            return -1;

        // Only types 0 and 4 count as integers here; types 2 and 3 are also stored as Integer, but
        // this returns -1 for them, as it does for a bad index or a cleared property.
        if (group.types[index] == 0 || group.types[index] == 4) {
            Integer num = (Integer) values.elementAt(index);

            return num.intValue();
        }

        return -1;
    }

    /**
     * 获取指定索引位置的字符串的值
     *
     * @param index 值的索引
     *
     * @return 获取的值
     */
    public final String getString(int index) {
        if (values == null || index < 0 || index >= values.size() || group == null)
            return null;

        if (group.types[index] != 1)
            return null;

        return (String) values.elementAt(index);
    }

    /**
     * 将所有引用归零 使GC可以回收内存
     */
    public final void clear() {
        group = null;

        if (values != null) {
            values.removeAllElements();

            values = null;
        }

        label = null;
    }
}
