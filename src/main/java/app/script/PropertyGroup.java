/*
 * Describes one group of properties: a list of type bytes shared by every property that fixes each
 * one's value layout, and the properties themselves. load reads only the header and creates empty
 * Property objects; loadValues must come later to fill them in stream order.
 */
package app.script;

import app.image.DataReader;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * 包括属性组，标签组和对应操作
 *
 */
public final class PropertyGroup {
    /** 各个属性包括标签和属性值的读取规则 */
    public byte[] types = null;

    /** 属性值数组 */
    public Vector properties = null;

    /** 所有者 */
    PropertyManager owner = null;

    /**
     * 初始化属性组
     *
     * @param owner 所有者
     */
    public PropertyGroup(PropertyManager owner) {
        this.owner = owner;
    }

    /**
     * 加载属性组的信息
     *
     * @param stream 已经打开的流
     */
    public final void load(DataInputStream stream) {
        types = new byte[DataReader.readShort(stream)];

        for (int i = 0; i < types.length; i++) {
            types[i] = DataReader.readByte(stream);
        }

        short count = DataReader.readShort(stream);

        properties = new Vector();

        for (int i = 0; i < count; i++) {
            // Created empty here so that properties in other groups can reference them before
            // their values are read.
            Property prop = new Property(this);

            properties.addElement(prop);
        }
    }

    /**
     * 加载每个属性的数值
     *
     * @param stream 已经打开的流
     */
    public final void loadValues(DataInputStream stream) {
        for (int i = 0; i < properties.size(); i++) {
            Property prop = (Property) properties.elementAt(i);

            prop.load(stream);
        }
    }
}
