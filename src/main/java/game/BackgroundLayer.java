/*
 * Moves one sprite leftward by 30 pixels per advance and, once it is far enough past the left
 * edge, puts it back at the right screen edge in a randomly chosen lane.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.anim.Sprite;
import app.image.DataReader;

final class BackgroundLayer implements CommandListener2 {
    private int scrollX = 0;
    private int lane = 0;
    private Sprite sprite = new Sprite(GameScreen.gameResources, (short) 1);
    private int startDelay;

    BackgroundLayer() {
        this.sprite.setFrame(0);
        this.scrollX = 0;
        this.lane = 20;
        // Randomises how far past the left edge the sprite travels before it returns, so layers
        // created together do not return together.
        this.startDelay = DataReader.randomInt(0, 1000);
    }

    public final void advance(int step, int maxLine) {
        // With startDelay 200 the sprite keeps moving until scrollX is -200 or less, then jumps to
        // screenWidth.
        if (this.scrollX > 0 - this.startDelay) {
            this.scrollX -= 30;
        } else {
            this.scrollX = DataReader.screenWidth;
            this.lane = DataReader.randomInt(0, maxLine);
        }
    }

    public final void draw(Graphics graphics, int layerY) {
        // Lanes are 9 pixels apart, measured down from layerY.
        this.sprite.paintAt(graphics, this.scrollX, this.lane * 9 + layerY, null);
    }

    public final void dispose() {
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }

    }

}
