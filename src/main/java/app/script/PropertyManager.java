/*
 * Loads every property group of the current resource from one binary file and serves lookups by
 * group and property index. Loading makes two passes over the same stream: first all group
 * headers, then every group's values, so that cross-group references read in the second pass can
 * already find their targets. clear walks each group and property to release them.
 */
package app.script;

import app.anim.GameContext;
import app.image.DataReader;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 属性管理器
 *
 */
public final class PropertyManager {
    /** 属性组数组 */
    private PropertyGroup[] blocks = null;

    /**
     * Supplies the resource name used to build the file path.
     */
    private GameContext owner = null;

    /**
     * 初始化属性管理器
     *
     * @param owner 所有者
     */
    public PropertyManager(GameContext owner) {
        this.owner = owner;

        loadProperties();
    }

    /**
     * 加载属性
     */
    private void loadProperties() {
        // For a resource name "town" this opens "/res/ks/town_prop.bin".
        String filename = "/res/ks/" + owner.resourceName + "_prop.bin";

        DataInputStream stream = null;
        int i = 0;

        try {
            stream = DataReader.openStream(filename);

            int count = DataReader.readShort(stream);

            blocks = new PropertyGroup[count];

            for (i = 0; i < blocks.length; i++) {
                blocks[i] = new PropertyGroup(this);

                blocks[i].load(stream);
            }

            // This pass must start only after every group exists, because Property.load resolves
            // references through getProperty.
            for (i = 0; i < blocks.length; i++) {
                blocks[i].loadValues(stream);
            }
        } catch (Exception ex) {
//            DEBUG
        } finally {
            // Read failures are caught above without a report, which can leave blocks null or only
            // partly loaded.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex1) {
                }
            }
        }
    }

    /**
     * 获取指定的属性
     *
     * @param groupIndex 属性组的索引
     * @param index 属性本身的索引
     *
     * @return 取得的属性
     */
    public final Property getProperty(int groupIndex, int index) {
        PropertyGroup group = null;

        // An out-of-range group or property index gives null rather than an exception.
        if (groupIndex < 0 || groupIndex >= blocks.length)
            return null;

        group = blocks[groupIndex];

        if (index < 0 || index >= group.properties.size())
            return null;

        Property prop = (Property) group.properties.elementAt(index);

        return prop;
    }

    /**
     * 将所有引用归零 使GC可以回收内存
     */
    public final void clear() {
        if (blocks != null) {
            for (int i = 0; i < blocks.length; i++) {
                PropertyGroup group = blocks[i];

                group.types = null;

                if (group.properties != null) {
                    for (int j = 0; j < group.properties.size(); j++) {
                        Property prop = (Property) group.properties.elementAt(j);

                        prop.clear();
                    }
                }

                blocks[i] = null;
            }

            blocks = null;
        }
    }
}
