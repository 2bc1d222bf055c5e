/*
 * Plays one animation from a shared FrameSet. The level (context.level) loads frames and images at
 * construction, draws through drawKeyFrame, recomputes bounds, and frees frames and images in
 * release. Position is fixed-point, and drawing uses posX>>8 and posY>>8. advance is called once
 * per tick and walks sub-frames by their tick durations. Each change of frame or sub-frame through
 * setFrame, setSubFrame or advance queues any matching sound event and refreshes the bounds;
 * setFrameQuiet does neither.
 */
package app.anim;

import app.image.SoundPlayer;
import javax.microedition.lcdui.Graphics;

/**
 * 2D精灵
 */
public final class Sprite {
    private boolean visible = true;
    private GameContext context = null;
    private short animId = -1;

    public short frameIndex = 0; // 当前帧
    public short subIndex = -1; // 当前子帧
    private short tickCount = 0; // 当前子帧绘制的滴答数
    protected FrameSet frameSet = null; // 帧数据集
    protected Remap remap = null; // 映射
    private short[] frameIds = null; // 当前帧使用的图片id集合
    public short boundLeft = 0, boundTop = 0, boundRight = 0, boundBottom = 0; // 帧的边界框
    public int posX = 0, posY = 0; // 精灵实际坐标(定点数,低8位是小数部分)
    private int extraFlags = 0; // 额外数据

    public Sprite(GameContext gameContext, short animId) {
        this.context = gameContext;
        this.animId = animId;
        reset();
        loadFrames(true);
    }

    public Sprite(GameContext gameContext, int startAction) {
        this.context = gameContext;
        if (startAction >= 0) {
            // Maps the start action to a Remap. When that yields nothing, animId stays -1 and no
            // frame data is loaded, though images are still prepared.
            remap = this.context.level.getRemap(startAction);
        }
        if (remap != null) {
            animId = remap.remapId;
        }
        reset();
        loadFrames(true);
    }

    private void reset() {
        visible = true;
        subIndex = 0;
    }

    private void loadFrames(boolean loadImages) {
        // Frames load only for a non-negative animId. loadActorFrames is paired with
        // freeActorFrames(animId) in release.
        if ((context != null) && (context.level != null) && (animId >= 0)) {
            // 加载帧数据
            frameSet = context.level.loadActorFrames(animId);
            frameIds = frameSet.getFrameIds(); // 获得当前精灵的帧使用的图片id列表
        }
        if ((context != null) && (context.level != null)) {
            context.level.prepareImages(this, loadImages); // 准备图片再load需要的图片
        }
    }

    public short[] getFrameIds() {
        return frameIds;
    }

    public void release() {
        if ((context != null) && (context.level != null)) {
            context.level.freeImages(this); // 释放图片
        }
        if ((context != null) && (context.level != null)) {
            context.level.freeActorFrames(animId); // 释放帧数据
        }
        // After release the context is null, so setSubFrame, advance and paint return early.
        frameSet = null;
        remap = null;
        frameIds = null;
        context = null;
    }

    public boolean changeFrame(int frameIdx) {
        // Re-selecting the current frame does not restart it; use setFrame to restart and replay
        // its event.
        if (frameIdx == frameIndex) {
            return false;
        }
        return setFrame(frameIdx);
    }

    /**
     * 设置当前帧
     * @param frameIdx 帧索引
     * @return 是否切换成功
     */
    public boolean setFrame(int frameIdx) {
        if (frameSet == null) {
            return false;
        }
        if ((frameIdx < 0) || (frameIdx >= frameSet.getFrameCount())) {
            return false;
        }
        frameIndex = (short) frameIdx;
        tickCount = 0;
        subIndex = 0;
        playEvent();
        repaint();
        return true;
    }

    public boolean setFrameQuiet(int frameIdx) {
        if (frameSet == null) {
            return false;
        }
        if ((frameIdx < 0) || (frameIdx >= frameSet.getFrameCount())) {
            return false;
        }
        frameIndex = (short) frameIdx;
        tickCount = 0;
        subIndex = 0;
        return true;
    }

    /**
     * 切换子帧
     * @param subFrameIdx 子帧索引
     * @return 更新成功
     */
    public boolean setSubFrame(int subFrameIdx) {
        if ((context == null) || (frameSet == null)) {
            return false;
        }
        if ((subFrameIdx < 0) || (subFrameIdx >= frameSet.getSubFrameCount(frameIndex))) {
            return false;
        }
        // The tick counter restarts even when the index is unchanged, but the event and repaint
        // happen only on an actual change.
        tickCount = 0;
        if (subFrameIdx != subIndex) {
            subIndex = (short) subFrameIdx;
            playEvent();
            repaint();
        }
        return true;
    }

    public boolean advance(boolean override) {
        if ((frameSet == null) || (context == null)) {
            return false;
        }
        short oldSubIndex = subIndex;
        boolean isLast = false;
        tickCount = (short) (tickCount + 1);
        byte ticks = frameSet.getSubFrameTicks(frameIndex, subIndex);
        // A sub-frame lasting 3 ticks moves on during the third call. A duration of 0, which
        // FrameSet returns for out-of-range lookups, moves on every call.
        if (tickCount >= ticks) {
            tickCount = 0;
            subIndex = (short) (subIndex + 1);
            int total = frameSet.getSubFrameCount(frameIndex);
            // Wrapping past the last sub-frame returns to 0 and reports the loop's end through the
            // return value.
            if (subIndex >= total) {
                subIndex = 0;
                isLast = true;
            }
        }
        // In a frame with a single sub-frame the wrap leaves the index at 0, so no event or
        // repaint fires even though true is returned.
        if (oldSubIndex != subIndex) {
            playEvent();
            repaint();
        }
        return isLast;
    }

    private void playEvent() {
        if ((!context.level.hasNames) || (frameSet == null)) {
            return;
        }
        short[] events = frameSet.getEventTable();
        // Entries come in groups of four: frame, sub-frame, sound index into level.names, and
        // volume. Only the first match is queued.
        for (int i = 0; i < events.length; i += 4) {
            if ((events[i] == frameIndex) && (events[i + 1] == subIndex)) {
                short soundId = events[i + 2];
                short volume = events[i + 3];
                SoundPlayer.queue(context.level.names[soundId], volume);
                return;
            }
        }
    }

    private void repaint() {
        // intersects is called with the old box, the bounds are recomputed through the level, and
        // then it is called again with the new box, in screen pixels.
        Constants.intersects((posX >> 8) + boundLeft, (posY >> 8) + boundTop, (posX >> 8) + boundRight, (posY >> 8) + boundBottom);
        if (context != null) {
            context.level.computeBounds(this, false);
            Constants.intersects((posX >> 8) + boundLeft, (posY >> 8) + boundTop, (posX >> 8) + boundRight, (posY >> 8) + boundBottom);
        }
    }

    public boolean isAtEnd() {
        int total = frameSet.getSubFrameCount(frameIndex);
        // True on the last sub-frame. A frame with 0 sub-frames gives total-1 = -1, so it is
        // always at its end.
        return subIndex >= total - 1;
    }

    public int findIndex() {
        if (remap == null) {
            return -1;
        }
        int index = context.level.findActionIndex(remap);
        return index;
    }

    public int getFrameCount() {
        if (frameSet == null) {
            return 0;
        }
        return frameSet.getFrameCount();
    }

    public int getCurrentSubFrameCount() {
        if ((frameSet == null) || (frameIndex < 0) || (frameIndex >= getFrameCount())) {
            return 0;
        }
        int count = frameSet.getSubFrameCount(frameIndex);
        return count;
    }

    public int getSubFrameCount(int frameIdx) {
        if ((frameSet == null) || (frameIdx < 0) || (frameIdx >= getFrameCount())) {
            return 0;
        }
        int count = frameSet.getSubFrameCount(frameIdx);
        return count;
    }

    public void paint(Graphics g) {
        if ((!visible) || (context == null)) {
            return;
        }
        context.level.drawKeyFrame(g, this, frameIndex, subIndex, posX >> 8, posY >> 8, false, 0, Integer.MAX_VALUE, null);
    }

    public void paintAt(Graphics g, int x, int y, short[] overrideTransform) {
        if (!visible) {
            return;
        }
        if (context != null) {
            context.level.drawKeyFrame(g, this, frameIndex, subIndex, x, y, false, 0, Integer.MAX_VALUE, overrideTransform);
        }
    }

    public void paintClipped(Graphics g, int x, int y, int scale, int zoomLevel) {
        if (!visible) {
            return;
        }
        if (context != null) {
            context.level.drawKeyFrameScaled(g, this, frameIndex, subIndex, x, y, scale, zoomLevel);
        }
    }
}
