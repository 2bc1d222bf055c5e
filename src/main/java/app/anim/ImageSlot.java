/*
 * Describes one image resource by name, path, key and variant and holds the loaded Image. read
 * fills the descriptor from a stream, load fetches the image through DataReader only when none is
 * held, and addRef/release count users. The last release drops the image, but the descriptor is
 * kept so load can fetch it again.
 */
package app.anim;

import app.image.DataReader;
import app.image.ResourcePack;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/// <summary>
/// 游戏图形资源
/// </summary>
public final class ImageSlot {
    private String imageName; // 资源名字id
    private String imagePath; // 图片路径
    private String imageKey; // 图片关键字
    private short variant; // 图片变体
    private Image image; // 图片

    /// <summary>
    /// 手动设置图像
    /// </summary>
    public ImageSlot(Image img) {
        setImage(img);
    }

    /// 设置图片
    private void setImage(Image img) {
        image = null;
        if (img != null) {
            image = img;
            image.getWidth();
            image.getHeight();
        }
    }

    /// 读取
    public final void read(DataInputStream dis) {
        imageName = DataReader.readString(dis);
        imagePath = DataReader.readString(dis);
        imageKey = DataReader.readString(dis);
        // The variant is read as an unsigned byte, so it ranges from 0 to 255.
        variant = (short) (DataReader.readByte(dis) & 0xFF);
    }

    /// 增加引用
    public final void addRef() {
        // References are counted only while an image is held, so calling addRef before load has no
        // effect on the count.
        if (image != null) {
            refCount = (short) (refCount + 1);
        }
    }

    private short refCount = 0;

    /// 加载
    public final void load(ResourcePack pack) {
        // An image that is already held, including one passed to the constructor, is never
        // reloaded.
        if (image == null) {
            setImage(DataReader.loadImage(imageName, imagePath, imageKey, variant, pack));
        }
    }

    /// 释放
    public boolean release() {
        // Returns true when the image is dropped. This also happens at once when release is called
        // with a zero count.
        if (refCount > 0) {
            refCount = (short) (refCount - 1);
        }
        if (refCount <= 0) {
            image = null;
            return true;
        }
        return false;
    }

    public final void clear() {
        imageName = null;
        imagePath = null;
        imageKey = null;
        image = null;
    }

    public final Image getImage() {
        return image;
    }

    public final String getImageName() {
        return imageName;
    }

    public final String getImagePath() {
        return imagePath;
    }

    public final String getImageKey() {
        return imageKey;
    }

    public final short getVariant() {
        return variant;
    }
}
