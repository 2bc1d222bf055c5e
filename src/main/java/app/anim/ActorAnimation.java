/*
 * Loads an animation description from "/res/ks/<resourceName>.bin" and draws its key frames. The
 * main file supplies image slots, optional names, a clip table of five shorts per clip, the actor
 * count and the action remaps. Per-actor frame data is read lazily by loadAds, either from one
 * shared "_ads.bin" stream or from one file per actor, and is turned into reference-counted
 * FrameSet objects. drawKeyFrame, drawKeyFrameScaled and computeBounds walk the same chain: sprite
 * action and frame, then an anchor span, then clip entries, then an image, solid, outline or text.
 * prepareImages and freeImages count image use, and scaleImages or loadLocalizedImages fill the
 * zoom levels that drawKeyFrameScaled reads.
 */
package app.anim;

import java.io.DataInputStream;
import java.io.IOException;

import app.image.DataReader;
import app.image.ResourcePack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActorAnimation {

    /**
     * Context that supplies the resource name, the image pack, the text table and the loaded flag
     * that load sets.
     */
    private GameContext animSource;

    /**
     * Number of clips read by load, used to bounds-check anchor clip indices before they index
     * clipData.
     */
    private short clipCount = 0;
    /**
     * Flat clip table with five shorts per clip: resource id, two source values (clipW, clipH),
     * then width and height. Clip k occupies indices k*5 to k*5+4, so clip 3 uses 15..19.
     */
    private short[] clipData = null;

    /**
     * One FrameSet per actor, left null until loadAds fills the slot.
     */
    public FrameSet[] actors = null;
    /**
     * Byte length of each actor's block in the shared ads file, used as a relative skip amount for
     * actors that are not requested; filled only when separateFiles is false.
     */
    private int[] adOffsets = null;
    public String[] names = null;
    /**
     * Image slots indexed by resource id, possibly after a sprite's remap; pixels are loaded on
     * demand.
     */
    private ImageSlot[] images = null;
    /**
     * Remap tables read from the main file; findActionIndex matches them by identity.
     */
    public Remap[] actions = null;

    public boolean hasNames = false;
    private boolean hasExtra = false;
    /**
     * Selects one "_ad_<i>.bin" file per actor instead of one shared "_ads.bin" stream.
     */
    private boolean separateFiles = false;
    /**
     * Scaled copies indexed by image index, then by zoom level minus one; created lazily with one
     * row per image slot.
     */
    private ImageSlot[][] scaledImages = null;

    /**
     * Loads the main file right away and ignores load's result, so a failed read leaves whatever
     * fields were set before the error.
     */
    ActorAnimation(GameContext ctx) {
        this.animSource = ctx;
        this.load();
    }

    /**
     * Reads the main file in a fixed order that must match the file layout, returns false on any
     * exception and closes the stream in finally.
     */
    private boolean load() {
        boolean ok = true;
        DataInputStream dataIn = null;

        String path = "/res/ks/" + this.animSource.resourceName + ".bin";

        try {
            dataIn = DataReader.open(path);

            // The first flag is stored on the shared context, not on this object.
            this.animSource.loaded = DataReader.readBoolean(dataIn);
            this.hasNames = DataReader.readBoolean(dataIn);
            this.hasExtra = DataReader.readBoolean(dataIn);
            this.separateFiles = DataReader.readBoolean(dataIn);

            short count;

            // A zero or negative image count leaves images null; an images array that already
            // exists is kept.
            if ((count = (short) DataReader.readShort(dataIn)) > 0) {
                if (this.images == null) {
                    this.images = new ImageSlot[count];
                }

                int i = 0;

                while (i < count) {
                    // Each slot starts without an image and reads only its description; the pixels
                    // are loaded later by prepareImages.
                    this.images[i] = new ImageSlot(null);
                    this.images[i].read(dataIn);
                    ++i;
                }
            }

            // The names block exists in the file only when hasNames is set; otherwise the next
            // short is the clip count.
            if (this.hasNames) {
                if ((count = (short) DataReader.readShort(dataIn)) > 0) {
                    this.names = new String[count];
                    int i = 0;

                    while (i < count) {
                        this.names[i] = DataReader.readString(dataIn);
                        ++i;
                    }
                }
            }

            // Cleared first, so a file with zero clips leaves clipData null, which computeBounds
            // checks for.
            this.clipData = null;

            if ((this.clipCount = (short) DataReader.readShort(dataIn)) > 0) {
                // Five shorts per clip, so 4 clips give 20 shorts.
                this.clipData = new short[this.clipCount * 5];
                int i = 0;
                int idx = 0;

                while (i < this.clipCount) {
                    this.clipData[idx++] = (short) DataReader.readShort(dataIn);
                    this.clipData[idx++] = (short) DataReader.readShort(dataIn);
                    this.clipData[idx++] = (short) DataReader.readShort(dataIn);
                    this.clipData[idx++] = (short) DataReader.readShort(dataIn);
                    this.clipData[idx++] = (short) DataReader.readShort(dataIn);
                    ++i;
                }
            }

            // Only the array of actor slots is created here; the FrameSets themselves come from
            // loadAds.
            short nbActors = (short) DataReader.readShort(dataIn);
            System.out.println("nbActors:" + nbActors);

            if (nbActors > 0 && this.actors == null) {
                this.actors = new FrameSet[nbActors];
            }

            // In shared-file mode the per-actor block lengths follow the actor count; in separate
            // mode they are absent from the file.
            if (!this.separateFiles) {
                this.adOffsets = new int[nbActors];
                int i = 0;

                while (i < nbActors) {
                    this.adOffsets[i] = DataReader.readInt(dataIn);
                    ++i;
                }
            }

            short nbActions = (short) DataReader.readShort(dataIn);
            // Each Remap constructor reads its own data from the stream, so the actions must be
            // the last block read.
            this.actions = new Remap[nbActions];
            int i = 0;

            while (i < nbActions) {
                this.actions[i] = new Remap(dataIn);
                ++i;
            }

        } catch (Exception e) {
            // Any exception, including a truncated file, marks failure; fields read before the
            // error stay set.
            ok = false;
            System.out.println("[loadAnimation: " + path + " error " + e + "]");
            e.printStackTrace();

        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException e) {
                }
            }
        }

        return ok;
    }

    /**
     * Reads frame data for every actor, or only those listed in actorFilter (null means all). The
     * shared stream is read strictly in actor order, so each actor that is not requested must be
     * skipped to keep the stream position aligned. Requested actors whose slot is already filled
     * are still read but not replaced.
     */
    public final void loadAds(int[] actorFilter) {
        int i;

        // Nothing can be loaded when load found no actors.
        if (this.actors == null) {
            return;
        }

        DataInputStream dataIn = null;

        try {
            if (!this.separateFiles) {
                // The shared file is opened once and walked through for the whole loop.
                dataIn = DataReader.open("/res/ks/" + this.animSource.resourceName + "_ads.bin");
            }

            i = 0;

            while (i < this.actors.length) {
                boolean load = true;

                // Linear search of the filter; with filter {2}, actors 0 and 1 are skipped and
                // actor 2 is read.
                if (actorFilter != null) {
                    load = false;

                    int j = 0;

                    while (true) {
                        if (j < actorFilter.length) {
                            if (actorFilter[j] == i) {
                                load = true;
                                break;
                            }
                        } else {
                            break;
                        }

                        ++j;
                    }
                }

                if (this.separateFiles) {
                    if (!load) {
                        ++i;
                        continue;
                    }

                    // In separate mode only requested actors open a file, so nothing has to be
                    // skipped.
                    dataIn = DataReader.open("/res/ks/" + this.animSource.resourceName + "_ad_" + i + ".bin");
                } else {
                    if (!load) {
                        // skip the data of an actor that is not requested
                        dataIn.skip(this.adOffsets[i]);
                        ++i;
                        continue;
                    }
                }

                if (dataIn == null) {
                    System.out.println("error dataIn is null");
                }

                short totalFrames = 0;
                int totalSubFrames = 0;
                short[] anchors = null;
                short[] flags = null;
                short[] actionEntries = null;
                short[] subEntries = null;
                short[] extras = null;

                // The frame count comes first; a zero shortMode stores anchor offsets as shorts,
                // any other value stores them as single bytes.
                int nbFrames = DataReader.readShort(dataIn);
                byte shortMode = DataReader.readByte(dataIn);

                short nbActions2;
                if (nbFrames > 0) {
                    // Two shorts per frame: the start index into anchors (anchors so far times 4)
                    // and the anchor count. nbActions2 serves as the write index here. With
                    // lengths 3 and 2, flags become {0,3,12,2} and totalLenOffsets becomes 5.
                    flags = new short[nbFrames << 1];
                    short frame = 0;
                    short totalLenOffsets = 0;
                    nbActions2 = 0;
                    int flagIndex = 0;

                    while (frame < nbFrames) {
                        short len;

                        len = (short) DataReader.readShort(dataIn);
                        flags[nbActions2++] = (short) (totalLenOffsets << 2);
                        flags[nbActions2++] = len;
                        totalLenOffsets = (short) (totalLenOffsets + len);
                        ++frame;
                    }

                    // Four shorts per anchor: clip index, x offset, y offset and flags, so 5
                    // anchors need 20 shorts.
                    anchors = new short[totalLenOffsets << 2];
                    flagIndex = 0;

                    for (short k = 0; k < totalLenOffsets; k++) {
                        anchors[flagIndex++] = (short) DataReader.readShort(dataIn);
                        if (shortMode == 0) {
                            anchors[flagIndex++] = (short) DataReader.readShort(dataIn);
                            anchors[flagIndex++] = (short) DataReader.readShort(dataIn);
                        } else {
                            anchors[flagIndex++] = (short) DataReader.readByte(dataIn);
                            anchors[flagIndex++] = (short) DataReader.readByte(dataIn);
                        }
                        // The mask keeps the flag byte in 0..255 instead of sign-extending it.
                        anchors[flagIndex++] = (short) (DataReader.readByte(dataIn) & 255);
                    }
                }

                short nbActions;
                // Two shorts per action: the start index into subEntries (sub-frames so far times
                // 2) and the sub-frame count. Lengths 2 and 4 give {0,2,4,4}, totalFrames 6 and a
                // subEntries array of 12 shorts.
                if ((nbActions = (short) DataReader.readShort(dataIn)) > 0) {
                    totalSubFrames = 0;
                    nbActions2 = 0;
                    short i2 = 0;
                    actionEntries = new short[nbActions << 1];

                    for (short j = 0; j < nbActions; j++) {
                        short len;

                        len = (short) DataReader.readShort(dataIn);
                        actionEntries[i2++] = (short) (totalFrames << 1);
                        actionEntries[i2++] = len;
                        totalFrames = (short) (totalFrames + len);
                    }

                    subEntries = new short[totalFrames << 1];
                    i2 = 0;

                    // Two shorts per sub-frame; the drawing code reads them back through
                    // FrameSet's getSubFrameValue and getSubFrameFlags.
                    for (short k = 0; k < totalFrames; k++) {
                        subEntries[i2++] = (short) DataReader.readShort(dataIn);
                        subEntries[i2++] = (short) DataReader.readShort(dataIn);
                    }

                    // The extra block is present only when hasNames is set and the actor has
                    // actions; nbFrames is reused as its count, with four shorts per entry.
                    if (this.hasNames) {
                        nbFrames = (short) DataReader.readShort(dataIn);
                        extras = new short[nbFrames << 2];
                        nbActions2 = 0;

                        for (short k = 0; k < nbFrames; k++) {
                            extras[nbActions2++] = (short) DataReader.readShort(dataIn);
                            extras[nbActions2++] = (short) DataReader.readShort(dataIn);
                            extras[nbActions2++] = (short) DataReader.readShort(dataIn);
                            extras[nbActions2++] = (short) DataReader.readShort(dataIn);
                        }
                    }
                }

                // The sound id list is always read, even for an actor with no frames or actions.
                nbActions2 = (short) DataReader.readShort(dataIn);
                short[] soundIds = new short[nbActions2];
                int soundIndex = 0;

                // Reads every sound id, then passes through the creation step once and leaves.
                while (true) {
                    if (soundIndex < nbActions2) {
                        soundIds[soundIndex] = (short) DataReader.readShort(dataIn);
                        ++soundIndex;
                        continue;
                    }

                    // A FrameSet is built only when both anchors and subEntries exist and the slot
                    // is empty, so an actor without frames or actions stays null.
                    if (anchors != null && subEntries != null && this.actors[i] == null) {
                        this.actors[i] = FrameSet.create(anchors, flags, subEntries, actionEntries, soundIds, extras);
                    }

                    break;
                }

                ++i;
            }

            // In separate mode this closes the stream of the last opened file; the finally closes
            // the shared stream.
            if (this.separateFiles && dataIn != null) {
                dataIn.close();
                dataIn = null;
            }

        } catch (Exception e) {
            // Exceptions are printed and swallowed; actors built before the failure stay loaded.
            e.printStackTrace();

        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException e) {
                    dataIn = null;
                }
            }
        }
    }

    /**
     * Loads every image that the sprite's frame ids point to, after mapping them through its
     * remap. With addRefs set it also adds a reference to each image now present; freeImages gives
     * those references back.
     */
    public final void prepareImages(Sprite spr, boolean addRefs) {
        short imgIdx;

        if (spr == null) return;

        int i;
        Remap localRemap;
        short[] frameIds;
        if ((frameIds = spr.getFrameIds()) == null) {
            return;
        }

        localRemap = spr.remap;
        i = 0;

        while (i < frameIds.length) {
            imgIdx = frameIds[i];
            if (localRemap != null) {
                // The remap lets one frame set be drawn with different images.
                imgIdx = localRemap.remap(imgIdx);
            }

            // Indices outside the image table are ignored without a message.
            if (this.images != null && imgIdx >= 0 && imgIdx < this.images.length) {
                if (this.images[imgIdx] != null && this.images[imgIdx].getImage() == null) {
                    this.images[imgIdx].load(this.animSource.imagePack);
                }
                // A reference is added only when the image is actually loaded, so a failed load is
                // not counted.
                if (this.images[imgIdx] != null && this.images[imgIdx].getImage() != null && addRefs) {
                    this.images[imgIdx].addRef();
                }
            }

            ++i;
        }
    }

    /**
     * Gives back one reference for each mapped frame id. The sprite's remap must match the one
     * used in prepareImages so that the same slots are released.
     */
    public final void freeImages(Sprite spr) {
        if (spr == null) {
            return;
        }

        short[] frameIds = spr.getFrameIds();
        Remap localRemap = spr.remap;

        if (this.images == null || frameIds == null) {
            return;
        }

        int i = 0;

        while (i < frameIds.length) {
            short imgIdx = frameIds[i];
            if (localRemap != null) {
                imgIdx = localRemap.remap(imgIdx);
            }

            if (imgIdx < this.images.length && imgIdx >= 0) {
                this.images[imgIdx].release();
            }

            ++i;
        }
    }

    /**
     * Drops the clip table, names, actors, action remaps and all images. The actors and images
     * arrays stay allocated with null entries, while the other arrays are set to null.
     */
    public final void clear() {
        this.clipData = null;

        if (this.names != null) {
            for (int i = 0; i < this.names.length; i++) {
                this.names[i] = null;
            }
            this.names = null;
        }

        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; i++) {
                if (this.actors != null && this.actors[i] != null && i >= 0 && i < this.actors.length) {
                    this.actors[i].clear();
                    this.actors[i] = null;
                }
            }
        }

        if (this.actions != null) {
            for (int i = 0; i < this.actions.length; i++) {
                this.actions[i].reset();
                this.actions[i] = null;
            }
            this.actions = null;
        }

        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                if (this.images[i] != null) {
                    this.images[i].clear();
                    this.images[i] = null;
                }
            }
        }

        if (this.scaledImages != null) {
            for (int i = 0; i < this.scaledImages.length; i++) {
                if (this.scaledImages[i] != null) {
                    for (int j = 0; j < this.scaledImages[i].length; j++) {
                        this.scaledImages[i][j].clear();
                        this.scaledImages[i][j] = null;
                    }
                    this.scaledImages[i] = null;
                }
            }
            this.scaledImages = null;
        }
    }

    /**
     * Draws anchors 0 through maxAnchors of one frame at (x, y). flipX adds mirror flag 2 to the
     * sub-frame's own flags, and colors is passed to every draw call.
     */
    final void drawKeyFrame(Graphics g, Sprite spr, int actionId, int frameId, int x, int y,
            boolean flipX, int baseY, int maxAnchors, short[] colors) {

        if (spr == null) {
            return;
        }

        FrameSet actorData = spr.frameSet;
        Remap remap = spr.remap;

        if (actorData == null || actorData.frameAnchors == null || actorData.frameFlags == null) {
            System.out.println("==[actorData is null in drawKeyFrame]==");
            return;
        }

        // Index 0 passes without being compared to the counts; any other index must lie below its
        // count.
        if (actionId < 0 || (actionId > 0 && actionId >= actorData.getFrameCount())
                || frameId < 0 || (frameId > 0 && frameId >= actorData.getSubFrameCount(actionId))) {
            System.out.println("==[actionId or frameId - Array index out of bounds]==");
            return;
        }

        // The sub-frame gives the frame-table index and the transform flags for the whole frame.
        int idxLow = actorData.getSubFrameValue(actionId, frameId);
        byte baseFlags = actorData.getSubFrameFlags(actionId, frameId);

        if (flipX) {
            baseFlags = DataReader.mergeFlags(baseFlags, (byte) 2);
        }

        // The stored start is already multiplied by 4, so anchor i sits at anchorIndex + i*4. With
        // flags {0,3,12,2}, frame 1 reads anchors[12..19].
        int anchorIndex = actorData.frameFlags[idxLow << 1];
        int anchorCount = actorData.frameFlags[(idxLow << 1) + 1];
        ImageSlot kImg = null;

        // Clamps to the last anchor: with 5 anchors, a maxAnchors of 10 becomes 4 and every anchor
        // is drawn, while 2 draws only the first three.
        if (maxAnchors >= anchorCount) {
            maxAnchors = anchorCount - 1;
        }

        int baseClipIndex = 0;
        int resId = 0;

        for (int i = 0; i <= maxAnchors; i++) {
            int clipIdx = actorData.frameAnchors[anchorIndex + (i << 2)];
            int clipX = actorData.frameAnchors[anchorIndex + (i << 2) + 1];
            int clipY = actorData.frameAnchors[anchorIndex + (i << 2) + 2];
            byte clipFlags = (byte) actorData.frameAnchors[anchorIndex + (i << 2) + 3];

            // Anchors that name a clip past the table are skipped.
            if (clipIdx >= clipCount) {
                System.out.println("clipID - Array index out of bounds");
                continue;
            }

            baseClipIndex = clipIdx * 5;
            resId = this.clipData[baseClipIndex + 0];
            int clipW = this.clipData[baseClipIndex + 1];
            int clipH = this.clipData[baseClipIndex + 2];
            int imgW = this.clipData[baseClipIndex + 3];
            int imgH = this.clipData[baseClipIndex + 4];
            int textValue = 0;
            // Type 4 is skipped; 1, 2 and 3 are solid, text and outline. Any other type goes
            // through the image lookup, but only type 0 is drawn.
            short type = DataReader.classify((short) resId);

            if (type == 4) {
                continue;
            }

            // A missing image ends the whole frame, not just this anchor.
            if (type != 1 && type != 2 && type != 3) {
                if (remap != null) {
                    resId = remap.remap((short) resId);
                }

                kImg = null;
                if (resId >= 0 && resId < this.images.length) {
                    kImg = this.images[resId];
                }

                if (kImg == null) {
                    System.out.println("kImg is null in drawKeyFrame");
                    return;
                }
            } else {
                // Packs clipW into the high 16 bits and clipH into the low 16; the mask stops a
                // negative clipH from setting the high half. clipW 0x12 and clipH 0x34 give
                // 0x00120034.
                textValue = ((clipW << 16) & 0xFFFF0000) + (clipH & 0x0000FFFF);

                // Text takes its index from resId minus the constant, is measured with the shared
                // font and drops its clip flags so it is never transformed.
                if (type == 2) {
                    clipFlags = 0;
                    String txt = this.animSource.texts.getText(resId - 6667, true);
                    imgW = (short) DataReader.font.stringWidth(txt);
                    imgH = (short) DataReader.fontHeight;
                }
            }

            // Bit 2 mirrors x, bit 1 mirrors y and bit 4 swaps the axes, with the mirroring done
            // before the swap. With flags 6, offset (5,3) becomes (-5,3) and then (3,-5).
            if ((baseFlags & 2) != 0) {
                clipX = -clipX;
            }

            if ((baseFlags & 1) != 0) {
                clipY = -clipY;
            }

            if ((baseFlags & 4) != 0) {
                int d = clipX;
                clipX = clipY;
                clipY = d;
            }

            byte mergedFlags = DataReader.mergeFlags(clipFlags, baseFlags);
            int effW = imgW;
            int effH = imgH;

            // A swap in the merged flags exchanges the drawn width and height.
            if ((mergedFlags & 4) != 0) {
                effW = imgH;
                effH = imgW;
            }

            // Anchor offsets mark the clip centre, so half the size is subtracted: offset 10 with
            // width 21 and no flags gives drawX = x + 0.
            int drawX = x + (clipX - centerX(clipFlags, baseFlags, imgW, imgH));
            int drawY = y + (clipY - centerY(clipFlags, baseFlags, imgW, imgH));

            if (type == 0) {
                DataReader.drawImageRegion(g, kImg.getImage(), drawX, drawY, clipW, clipH, imgW, imgH, mergedFlags, colors);
            } else if (type == 1) {
                DataReader.drawSolid(g, drawX, drawY, effW, effH, textValue, colors);
            } else if (type == 3) {
                DataReader.drawOutline(g, drawX, drawY, effW, effH, textValue, colors);
            } else if (type == 2) {
                DataReader.drawText(g, this.animSource.texts.getText(resId - 6667, true), drawX, drawY, textValue, 0, colors);
            }
        }
    }

    /**
     * Draws every anchor at a scale percentage from 1 to 100, using integer division that rounds
     * toward zero (offset -7 at 50 becomes -3). Zoom level 0 uses the original images and level n
     * uses scaledImages[resId][n-1]. No flip and no colors are applied.
     */
    public final void drawKeyFrameScaled(Graphics g, Sprite spr, int actionId, int frameId,
            int x, int y, int scale, int zoomLevel) {

        if (spr == null || scale <= 0 || scale > 100) {
            return;
        }

        FrameSet actorData = spr.frameSet;
        Remap remap = spr.remap;

        if (actorData == null || actorData.frameAnchors == null || actorData.frameFlags == null) {
            System.out.println("==[actorData is null in drawKeyFrame]==");
            return;
        }

        if (actionId < 0 || (actionId > 0 && actionId >= actorData.getFrameCount())
                || frameId < 0 || (frameId > 0 && frameId >= actorData.getSubFrameCount(actionId))) {
            System.out.println("==[actionId or frameId - Array index out of bounds]==");
            return;
        }

        int idxLow = actorData.getSubFrameValue(actionId, frameId);
        byte baseFlags = actorData.getSubFrameFlags(actionId, frameId);

        int anchorIndex = actorData.frameFlags[idxLow << 1];
        int anchorCount = actorData.frameFlags[(idxLow << 1) + 1];
        ImageSlot kImg = null;

        for (int i = 0; i <= anchorCount - 1; i++) {
            int clipIdx = actorData.frameAnchors[anchorIndex + (i << 2)];
            // Offsets are scaled before the flags mirror or swap them.
            int clipX = actorData.frameAnchors[anchorIndex + (i << 2) + 1] * scale / 100;
            int clipY = actorData.frameAnchors[anchorIndex + (i << 2) + 2] * scale / 100;
            byte clipFlags = (byte) actorData.frameAnchors[anchorIndex + (i << 2) + 3];

            if (clipIdx >= this.clipCount) {
                System.out.println("clipID - Array index out of bounds");
                continue;
            }

            int baseClipIndex = clipIdx * 5;
            int resId = this.clipData[baseClipIndex + 0];
            int clipW = this.clipData[baseClipIndex + 1];
            int clipH = this.clipData[baseClipIndex + 2];
            int imgW = this.clipData[baseClipIndex + 3];
            int imgH = this.clipData[baseClipIndex + 4];
            int textValue = 0;
            short type = DataReader.classify((short) resId);

            if (type == 4) {
                continue;
            }

            int w;
            int h;

            if (type != 1 && type != 2 && type != 3) {
                clipW = clipW * scale / 100;
                clipH = clipH * scale / 100;
                w = imgW * scale / 100;
                h = imgH * scale / 100;

                if (remap != null) {
                    resId = remap.remap((short) resId);
                }

                kImg = null;
                if (resId >= 0 && resId < this.images.length) {
                    // A zoom level with no matching scaled copy leaves kImg null, which ends the
                    // frame below.
                    if (zoomLevel == 0) {
                        kImg = this.images[resId];
                    } else if (this.scaledImages != null && this.scaledImages[resId] != null
                            && zoomLevel <= this.scaledImages[resId].length) {
                        kImg = this.scaledImages[resId][zoomLevel - 1];
                    }
                }

                if (kImg == null) {
                    System.out.println("kImg is null in drawKeyFrame,res_ID=" + resId);
                    return;
                }
            } else {
                textValue = ((clipW << 16) & 0xFFFF0000) + (clipH & 0x0000FFFF);
                w = imgW * scale / 100;
                h = imgH * scale / 100;

                // Text size comes from the font, so text does not follow the scale.
                if (type == 2) {
                    clipFlags = 0;
                    String txt = this.animSource.texts.getText(resId - 6667, true);
                    w = (short) DataReader.font.stringWidth(txt);
                    h = (short) DataReader.fontHeight;
                }
            }

            if ((baseFlags & 2) != 0) {
                clipX = -clipX;
            }

            if ((baseFlags & 1) != 0) {
                clipY = -clipY;
            }

            if ((baseFlags & 4) != 0) {
                int d = clipX;
                clipX = clipY;
                clipY = d;
            }

            byte mergedFlags = DataReader.mergeFlags(clipFlags, baseFlags);
            int effW = w;
            int effH = h;

            if ((mergedFlags & 4) != 0) {
                effW = h;
                effH = w;
            }

            // Centring uses the scaled sizes, so a clip stays centred on its scaled offset.
            int drawX = x + (clipX - centerX(clipFlags, baseFlags, w, h));
            int drawY = y + (clipY - centerY(clipFlags, baseFlags, w, h));

            if (type == 0) {
                DataReader.drawImageRegion(g, kImg.getImage(), drawX, drawY, clipW, clipH, w, h, mergedFlags, null);
            } else if (type == 1) {
                DataReader.drawSolid(g, drawX, drawY, effW, effH, textValue, null);
            } else if (type == 3) {
                DataReader.drawOutline(g, drawX, drawY, effW, effH, textValue, null);
            } else if (type == 2) {
                DataReader.drawText(g, this.animSource.texts.getText(resId - 6667, true), drawX, drawY, textValue, 0, null);
            }
        }
    }

    /**
     * Computes the union of the anchor rectangles of the sprite's current frame, relative to the
     * origin, and stores it in the sprite's bound fields. Invalid input returns before the bounds
     * are touched, and -32768 in all four fields means that no anchor contributed.
     */
    public final void computeBounds(Sprite spr, boolean suppose) {
        FrameSet actorData = spr.frameSet;
        short actionId = spr.frameIndex;
        short frameId = spr.subIndex;

        if (actorData == null || this.clipData == null || actorData.frameAnchors == null) {
            System.out.println("null pointer in getKeyFrameBounds");
            return;
        }

        if (actionId < 0 || (actionId > 0 && actionId >= actorData.getFrameCount())
                || frameId < 0 || (frameId > 0 && frameId >= actorData.getSubFrameCount(actionId))) {
            System.out.println("actionId or frameId - Array index out of bounds");
            return;
        }

        int i = 0;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        spr.boundLeft = (short) -32768;
        spr.boundTop = (short) -32768;
        spr.boundRight = (short) -32768;
        spr.boundBottom = (short) -32768;

        int idxLow = actorData.getSubFrameValue(actionId, frameId);
        byte baseFlags = actorData.getSubFrameFlags(actionId, frameId);
        int anchorIndex = actorData.frameFlags[idxLow << 1];
        int anchorCount = actorData.frameFlags[(idxLow << 1) + 1];

        for (int j = 0; j < anchorCount; j++) {
            int clipIdx = actorData.frameAnchors[anchorIndex + (j << 2)];
            int clipX = actorData.frameAnchors[anchorIndex + (j << 2) + 1];
            int clipY = actorData.frameAnchors[anchorIndex + (j << 2) + 2];
            byte clipFlags = (byte) actorData.frameAnchors[anchorIndex + (j << 2) + 3];

            if (clipIdx >= this.clipCount) {
                System.out.println("clipID - Array index out of bounds");
                continue;
            }

            int baseClipIndex = clipIdx * 5;
            int resId = this.clipData[baseClipIndex + 0];
            int imgW = this.clipData[baseClipIndex + 3];
            int imgH = this.clipData[baseClipIndex + 4];
            short type = DataReader.classify((short) resId);

            if (type == 4) {
                continue;
            }

            if (type == 2) {
                clipFlags = 0;
                String txt = this.animSource.texts.getText(resId - 6667, true);
                // If the text lookup gives null, the clip table's size is kept.
                if (txt != null) {
                    imgW = (short) DataReader.font.stringWidth(txt);
                    imgH = (short) DataReader.fontHeight;
                }
            }

            if ((baseFlags & 2) != 0) {
                clipX = -clipX;
            }

            if ((baseFlags & 1) != 0) {
                clipY = -clipY;
            }

            if ((baseFlags & 4) != 0) {
                int tmp = clipX;
                clipX = clipY;
                clipY = tmp;
            }

            byte mergedFlags = DataReader.mergeFlags(clipFlags, baseFlags);
            int effW = imgW;
            int effH = imgH;

            if ((mergedFlags & 4) != 0) {
                effW = imgH;
                effH = imgW;
            }

            // Same placement as drawKeyFrame with x and y set to 0.
            int drawX = 0 + (clipX - centerX(clipFlags, baseFlags, imgW, imgH));
            int drawY = 0 + (clipY - centerY(clipFlags, baseFlags, imgW, imgH));
            x1 = drawX;
            y1 = drawY;
            x2 = drawX + effW;
            y2 = drawY + effH;

            // The first anchor that contributes sets the box and later ones only widen it:
            // [-10,-5,10,5] and [0,0,20,8] give [-10,-5,20,8]. Values are cast to short.
            if (i == 0) {
                i = 1;
                spr.boundLeft = (short) x1;
                spr.boundTop = (short) y1;
                spr.boundRight = (short) x2;
                spr.boundBottom = (short) y2;
            } else {
                if (x1 < spr.boundLeft) {
                    spr.boundLeft = (short) x1;
                }
                if (y1 < spr.boundTop) {
                    spr.boundTop = (short) y1;
                }
                if (x2 > spr.boundRight) {
                    spr.boundRight = (short) x2;
                }
                if (y2 > spr.boundBottom) {
                    spr.boundBottom = (short) y2;
                }
            }
        }
    }

    /**
     * Returns half of the width, or of the height when the merged flags swap the axes. Odd sizes
     * round up for the listed base flags: a width of 7 gives 3 with flags 0 and 4 with flags 2.
     * The check uses baseFlags alone, not the merged value.
     */
    private static int centerX(byte clipFlags, byte baseFlags, int width, int height) {
        byte mergedFlags = DataReader.mergeFlags(clipFlags, baseFlags);

        if ((mergedFlags & 4) != 0) {
            width = height;
        }

        int correction = 0;

        // for these transforms an odd width is rounded up when halved
        if (baseFlags == 2 || baseFlags == 5 || baseFlags == 3 || baseFlags == 7) {
            correction = 1;
        }

        return (width + correction) / 2;
    }

    /**
     * Vertical counterpart of centerX, with its own set of base flags that round an odd height up.
     */
    private static int centerY(byte clipFlags, byte baseFlags, int width, int height) {
        byte mergedFlags = DataReader.mergeFlags(clipFlags, baseFlags);

        if ((mergedFlags & 4) != 0) {
            height = width;
        }

        int correction = 0;

        // for these transforms an odd height is rounded up when halved
        if (baseFlags == 1 || baseFlags == 6 || baseFlags == 3 || baseFlags == 7) {
            correction = 1;
        }

        return (height + correction) / 2;
    }

    /**
     * Builds one scaled copy per entry of scales after the first, for each image the sprite uses:
     * with {100,75,50} an image gets 75% and 50% copies, read as zoom levels 1 and 2. Images must
     * already be loaded by prepareImages or they are skipped, and existing rows are kept.
     */
    public final void scaleImages(Sprite spr, int[] scales) {
        short[] frameIds = spr.getFrameIds();

        if (this.scaledImages == null) {
            this.scaledImages = new ImageSlot[this.images.length][];
        }

        int i = 0;
        while (i < frameIds.length) {
            short imgIdx = frameIds[i];
            if (spr.remap != null) {
                imgIdx = spr.remap.remap(imgIdx);
            }

            if (this.scaledImages[imgIdx] == null) {
                if (this.images[imgIdx] != null) {
                    Image img = this.images[imgIdx].getImage();
                    if (img != null) {
                        int origW = img.getWidth();
                        int origH = img.getHeight();
                        int s = 0;
                        this.scaledImages[imgIdx] = new ImageSlot[scales.length - 1];

                        while (s < scales.length - 1) {
                            int scale = scales[s + 1];
                            int w = origW * scale / 100;
                            int h = origH * scale / 100;
                            Image scaledImg = DataReader.scaleImage(img, w, h);
                            this.scaledImages[imgIdx][s] = new ImageSlot(scaledImg);
                            ++s;
                        }
                    }
                }
            }

            ++i;
        }
    }

    /**
     * Like scaleImages, but loads prepared files named with "_z" plus the level index instead of
     * scaling: "hero" gives "hero_z0", which becomes zoom level 1. The alternative path is passed
     * only when the slot's image path has content.
     */
    public final void loadLocalizedImages(Sprite spr, int[] scales, ResourcePack pack) {
        short[] frameIds = spr.getFrameIds();

        if (this.scaledImages == null) {
            this.scaledImages = new ImageSlot[this.images.length][];
        }

        int i = 0;
        while (i < frameIds.length) {
            short imgIdx = frameIds[i];
            if (spr.remap != null) {
                imgIdx = spr.remap.remap(imgIdx);
            }

            if (this.scaledImages[imgIdx] == null) {
                String imgPath = this.images[imgIdx].getImageName();
                String langPath = this.images[imgIdx].getImagePath();
                String packIdx = this.images[imgIdx].getImageKey();
                short spriteIdx = this.images[imgIdx].getVariant();

                if (imgPath != null) {
                    this.scaledImages[imgIdx] = new ImageSlot[scales.length - 1];
                    int s = 0;

                    while (s < scales.length - 1) {
                        String fullPath = "";

                        if (langPath != null && !langPath.equals("")) {
                            fullPath = langPath + "_z" + s;
                        }

                        Image img = DataReader.loadImage(imgPath + "_z" + s, fullPath, packIdx, spriteIdx, pack);
                        this.scaledImages[imgIdx][s] = new ImageSlot(img);
                        ++s;
                    }
                }
            }

            ++i;
        }
    }

    /**
     * In shared-file mode, reads every actor in one pass; in separate mode actors load one at a
     * time through loadActorFrames.
     */
    public final void preloadAds() {
        if (!this.separateFiles) {
            this.loadAds(null);
        }
    }

    /**
     * Clears every FrameSet whose reference count is zero or below, including actors preloaded but
     * never requested.
     */
    public final void releaseUnusedActors() {
        if (this.actors == null) {
            return;
        }

        int i = 0;
        while (i < this.actors.length) {
            if (this.actors[i] != null && this.actors[i].getRefCount() <= 0) {
                this.actors[i].clear();
                this.actors[i] = null;
            }
            ++i;
        }
    }

    /**
     * Returns null for any index outside the actions table.
     */
    public final Remap getRemap(int actionIndex) {
        if (this.actions == null || actionIndex < 0 || actionIndex >= this.actions.length) {
            return null;
        }
        return this.actions[actionIndex];
    }

    /**
     * Loads the actor on demand and adds one reference per call, so each call must be matched by
     * freeActorFrames. Returns null if the actor has no frame data.
     */
    public final FrameSet loadActorFrames(short actorId) {
        if (this.actors == null || actorId < 0 || actorId >= this.actors.length) {
            return null;
        }

        // load the data of this actor on demand
        if (this.actors[actorId] == null) {
            this.loadAds(new int[] { actorId });
        }

        if (this.actors[actorId] != null) {
            this.actors[actorId].addRef();
        }

        return this.actors[actorId];
    }

    public final void freeActorFrames(short actorId) {
        if (this.actors == null || actorId < 0 || actorId >= this.actors.length || this.actors[actorId] == null) {
            return;
        }

        // the last reference frees the slot
        if (this.actors[actorId].releaseRef()) {
            this.actors[actorId] = null;
        }
    }

    /**
     * Matches by reference identity rather than equals, returning -1 when the remap is not in the
     * table.
     */
    public final int findActionIndex(Remap remap) {
        if (this.actions == null) {
            return -1;
        }

        int i = 0;
        while (i < this.actions.length) {
            if (this.actions[i] == remap) {
                return i;
            }
            ++i;
        }

        return -1;
    }
}
