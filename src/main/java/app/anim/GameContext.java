/*
 * Bundles one loaded resource's parts (level animation data, texts, properties, scripts and image
 * pack), each built with a back-reference to this context.
 */
package app.anim;

import app.image.ResourcePack;
import app.script.PropertyManager;
import app.script.ScriptManager;

/**
 * 游戏上下文
 */
public final class GameContext {
    public ActorAnimation level; // 关卡
    public TextBundle texts; // 文本
    public ScriptManager scripts; // 脚本
    public PropertyManager properties; // 属性
    public ResourcePack imagePack; // 图像资源包
    public String resourceName; // 资源名(去掉扩展名的路径)
    public boolean loaded = false; // 加载

    /**
     * 建立一个游戏上下文
     * @param filePath 路径
     * @param zipMode 是否预加载全部文本
     */
    public GameContext(String filePath, boolean zipMode) {
        // resourceName must be set before TextBundle is built, because its constructor reads it to
        // build the texts file path. A path with no '.' makes lastIndexOf return -1, and substring
        // then throws.
        resourceName = filePath.substring(0, filePath.lastIndexOf('.'));
        level = new ActorAnimation(this);
        texts = new TextBundle(this, zipMode);
        properties = new PropertyManager(this);
        scripts = new ScriptManager(this);
        imagePack = new ResourcePack(this);
    }
}
