/*
 * Stores one animation's packed data and answers lookups into it. Frames index sub-frames through
 * frameIndex, which holds an [offset, count] pair per frame pointing into subFrameData.
 * subFrameData in turn holds a [value, flags] pair per sub-frame, and the flags word carries both
 * a 3-bit flag and a 7-bit tick duration. Sprite reads counts, ticks and the event table from here
 * while advancing. Callers share one set through addRef/releaseRef, and the last release clears
 * every array so later lookups return 0 or null.
 */
package app.anim;

/**
 * 帧集合
 */
public final class FrameSet {
    public short[] frameAnchors = null; // 帧锚点列表
    public short[] frameFlags = null; // 帧标志列表
    private short[] subFrameData = null; // 子帧数据
    private short[] frameIndex = null; // 索引列表, 每帧两项: [0]子帧数据起始偏移, [1]子帧数量
    private short[] frameIds = null; // 帧id列表
    private short[] eventTable = null; // 声音播放事件列表
    private short lockCount = 0; // 引用计数

    private FrameSet(short[] animFrames, short[] animFlags, short[] subFrames, short[] frameIndexes, short[] ids, short[] events) {
        frameAnchors = animFrames;
        frameFlags = animFlags;
        subFrameData = subFrames;
        frameIndex = frameIndexes;
        frameIds = ids;
        eventTable = events;
    }

    public static FrameSet create(short[] animFrames, short[] animFlags, short[] subFrames, short[] frameIndexes, short[] ids, short[] events) {
        // Only the anchor and sub-frame arrays are required; the other arrays may be null, and the
        // getters then return null or 0.
        if ((animFrames == null) || (subFrames == null)) {
            return null;
        }
        FrameSet frameSet = new FrameSet(animFrames, animFlags, subFrames, frameIndexes, ids, events);
        return frameSet;
    }

    /**
     * 获取帧数量
     * @return 数量
     */
    public final int getFrameCount() {
        if (frameIndex == null) {
            return 0;
        }
        // Each frame takes two entries, so a 10-entry index gives 5 frames; an odd trailing entry
        // is ignored.
        int size = frameIndex.length >> 1;
        return size;
    }

    /**
     * 获取子帧数量
     * @param curFrame 帧id
     * @return 子帧数量
     */
    public final int getSubFrameCount(int curFrame) {
        if (frameIndex == null) {
            return 0;
        }
        if ((curFrame < 0) || (curFrame >= getFrameCount())) {
            return 0;
        }
        int count = frameIndex[(curFrame << 1) + 1];
        return count;
    }

    /**
     * 获取单帧值
     *
     * @param curFrame 帧
     * @param subIdx 子帧索引
     * @return 子帧值
     */
    public final int getSubFrameValue(int curFrame, int subIdx) {
        if ((frameIndex == null) || (subFrameData == null)) {
            return 0;
        }
        if ((curFrame < 0) || (curFrame >= getFrameCount())) {
            return 0;
        }
        if ((subIdx < 0) || (subIdx >= getSubFrameCount(curFrame))) {
            return 0;
        }
        // frameIndex[2*frame] is the frame's start offset, and each sub-frame spans two entries.
        // With offset 4 and subIdx 1, idx is 6: the value is read from 6 and the flags from 7.
        int idx = frameIndex[(curFrame << 1)] + (subIdx << 1);
        int value = subFrameData[idx];
        return value;
    }

    /**
     * 获取子帧标志
     * @param curFrame 帧
     * @param subIdx 子帧索引
     * @return 子帧标志
     */
    public final byte getSubFrameFlags(int curFrame, int subIdx) {
        if ((frameIndex == null) || (subFrameData == null)) {
            return 0;
        }
        if ((curFrame < 0) || (curFrame >= getFrameCount())) {
            return 0;
        }
        if ((subIdx < 0) || (subIdx >= getSubFrameCount(curFrame))) {
            return 0;
        }
        int idx = frameIndex[(curFrame << 1)] + (subIdx << 1);
        short flags = subFrameData[(idx + 1)];
        // Takes bits 7 to 9 of the flags word. For example, 0x01A5 shifted right by 7 gives 3, and
        // masking with 7 keeps 3.
        byte flag = (byte) (flags >> 7 & 0x7);
        return flag;
    }

    /**
     * 获取子帧的绘制滴答数
     * @param frameIdx 帧索引
     * @param subIdx 子帧索引
     * @return 子帧的绘制滴答数
     */
    public final byte getSubFrameTicks(int frameIdx, int subIdx) {
        if ((frameIndex == null) || (subFrameData == null)) {
            return 0;
        }
        if ((frameIdx < 0) || (frameIdx >= getFrameCount())) {
            return 0;
        }
        if ((subIdx < 0) || (subIdx >= getSubFrameCount(frameIdx))) {
            return 0;
        }
        int idx = frameIndex[(frameIdx << 1)] + (subIdx << 1);
        short tick = subFrameData[(idx + 1)];
        // The low 7 bits are the tick count, 0 to 127. For 0x01A5 this gives 0x25, which is 37
        // ticks.
        return (byte) (tick & 0x7F);
    }

    /**
     * 获取帧使用的图片id
     * @return 图片id的集合
     */
    public final short[] getFrameIds() {
        return frameIds;
    }

    /**
     * 获取帧的事件表
     * @return 事件表
     */
    public final short[] getEventTable() {
        return eventTable;
    }

    /**
     * 增加引用
     */
    public final void addRef() {
        lockCount = (short) (lockCount + 1);
    }

    public final boolean releaseRef() {
        // Never lets the count go below zero. A release with no prior addRef still reaches the
        // clear below and returns true.
        if (lockCount > 0) {
            lockCount = (short) (lockCount - 1);
        }
        if (lockCount <= 0) {
            clear();
            return true;
        }
        return false;
    }

    public final int getRefCount() {
        return lockCount;
    }

    public final void clear() {
        frameAnchors = null;
        frameFlags = null;
        subFrameData = null;
        frameIndex = null;
        frameIds = null;
        eventTable = null;
    }
}
