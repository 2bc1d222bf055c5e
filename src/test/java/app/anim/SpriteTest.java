/*
 * Checks Sprite against the small context "t" that TestFiles writes: how an action's sub-frames
 * advance by their tick counts, how a remap entry draws another image, and how sprites of one
 * actor share a frame set that is dropped after the last release. files() runs once per class,
 * before JUnit builds any instance, so the data exists before the ctx field loads "t.bin".
 */
package app.anim;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.TestFiles;
import app.image.DataReader;
import game.Phone;

public class SpriteTest {
	private final GameContext ctx = new GameContext("t.bin", false);

	@BeforeClass
	public static void files() throws Exception {
		Phone.device();
		DataReader.init(null, null, 240, 320);
		TestFiles.context();
	}

	/**
	 * Paints the sprite with its anchor at (10,10) on a 20x20 image and reads pixel (9,9), just up
	 * and left of the anchor; the tests expect the 4x4 part to cover that pixel. The mask drops
	 * alpha so the result compares with the RGB constants.
	 */
	private static int colourAt(Sprite sprite) {
		Image target = Image.createImage(20, 20);
		sprite.paintAt(target.getGraphics(), 10, 10, null);
		int[] rgb = new int[1];
		target.getRGB(rgb, 0, 1, 9, 9, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void advanceStepsTheSubFramesByTheirTicksAndReportsTheEndOfTheAction() {
		// A short argument names an actor. Action 0 of actor 1 has three sub-frames: frame 0 for 1
		// tick, frame 1 for 2 ticks flipped in x, then frame 0 for 1 tick.
		Sprite sprite = new Sprite(ctx, (short) 1); // actor 1 lies after actor 0 in t_ads.bin
		assertEquals(3, sprite.getCurrentSubFrameCount());
		assertFalse(sprite.advance(false));
		assertEquals(1, sprite.subIndex);
		// sub-frame 1 shows frame 1, part at (6,-4) flipped in x, 4x4 around it
		assertEquals(-8, sprite.boundLeft);
		// Worked: x 6 flipped becomes -6, minus half the width of 4 gives -8; y -4 minus 2 gives
		// -6.
		assertEquals(-6, sprite.boundTop);
		// Sub-frame 1 lasts 2 ticks, so this advance stays on it.
		assertFalse(sprite.advance(false));
		assertEquals(1, sprite.subIndex);
		assertFalse(sprite.isAtEnd());
		assertFalse(sprite.advance(false));
		assertEquals(2, sprite.subIndex);
		assertTrue(sprite.isAtEnd());
		// Advancing past the last sub-frame wraps to 0 and returns true as the end of the action.
		assertTrue(sprite.advance(false));
		assertEquals(0, sprite.subIndex);

		// Action 1 has a single sub-frame, so its first advance already ends it. Actor 1 has only
		// two actions, so index 2 is refused.
		assertTrue(sprite.setFrame(1));
		assertTrue(sprite.advance(false));
		assertEquals(1, sprite.frameIndex);
		assertFalse(sprite.setFrame(2));
	}

	@Test
	public void aRemappedSpriteDrawsTheOtherImage() {
		assertEquals(TestFiles.RED, colourAt(new Sprite(ctx, (short) 0)));
		// An int argument names remap entry 0, which is actor 0 with image 0 swapped for image 1.
		Sprite remapped = new Sprite(ctx, 0);
		assertEquals(0, remapped.findIndex());
		assertEquals(TestFiles.BLUE, colourAt(remapped));
	}

	@Test
	public void spritesOfOneActorShareItsFramesUntilTheLastIsReleased() {
		Sprite a = new Sprite(ctx, (short) 0);
		Sprite b = new Sprite(ctx, 0);
		assertSame(a.frameSet, b.frameSet);
		a.release();
		// After one release, the actor's slot in the level still holds the set b uses.
		assertSame(b.frameSet, ctx.level.actors[0]);
		assertEquals(TestFiles.BLUE, colourAt(b));
		b.release();
		assertNull(ctx.level.actors[0]);
		// A fresh sprite reloads actor 0 from the file, so the image swap is gone and red shows
		// again.
		Sprite c = new Sprite(ctx, (short) 0);
		assertEquals(1, c.getFrameCount());
		assertEquals(TestFiles.RED, colourAt(c));
	}
}
