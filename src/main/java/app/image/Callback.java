package app.image;

/**
 * 回调标记接口
 */
public interface Callback {
}
