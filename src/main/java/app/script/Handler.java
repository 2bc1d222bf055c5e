package app.script;

/**
 * 处理器接口
 *
 */
public interface Handler {

    /**
     * 根据索引号处理
     *
     * @param index 索引
     */
    public void handle(int index);
}
