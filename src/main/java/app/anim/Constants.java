/*
 * Holds static game-wide settings: frame and time counters, tile and grid sizes, scale, a
 * collision map, a debug flag and viewport and screen offsets. intersects returns false for every
 * rectangle; Sprite calls it before and after recomputing its bounds and ignores the result.
 */
package app.anim;

import app.image.Callback;
import java.util.Vector;

/**
 * 游戏常量
 */
public final class Constants implements Callback {
    private static int frameCounter = 0; // 帧循环计数
    private static int elapsedMs = 0; // 经过毫秒
    private static int tileWidth = 0; // 分块宽度
    private static int tileHeight = 0; // 分块高度
    private static int scale = 1; // 缩放
    private static boolean[][] collisionMap = null; // 碰撞地图
    private static boolean debugMode = false; // 调试模式
    private static int scrollX = 0; // 视口偏移x
    private static int scrollY = 0; // 视口偏移y
    private static short cellWidth = 16; // 网格宽度
    private static short cellHeight = 16; // 网格高度
    private static int screenX = 0; // 屏幕x坐标
    private static int screenY = 0; // 屏幕y坐标

    static {
        new Vector();
    }

    private Constants() {
    }

    public static boolean intersects(int left, int top, int right, int bottom) {
        return false;
    }
}
