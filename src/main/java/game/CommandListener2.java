package game;

/**
 * 命令监听标记接口
 */
interface CommandListener2 {
}
