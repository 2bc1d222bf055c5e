/*
 * Loads level 90 from TestFiles and checks the track renderer. The road mesh becomes a closed
 * track of eight points whose segment lookups wrap at both ends. A frame renders with no target
 * car, and sprites can be added to it. A cleared and refilled node list seeks among its new nodes,
 * and a winding test is checked on a clipped triangle's corners.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

import app.TestFiles;
import app.image.GeometryUtil;

public class TrackTest {
	private static void assertVertex(int[] expected, FixedVector3 actual) {
		assertEquals(expected[0], actual.coordX);
		assertEquals(expected[1], actual.coordY);
		assertEquals(expected[2], actual.coordZ);
	}

	@Test
	public void aLevelLoadsTheRoadItHoldsAsAClosedTrack() throws Exception {
		TestFiles.level();
		TrackRenderer renderer = new TrackRenderer();
		renderer.loadLevel(90);
		renderer.prepareFrame(); // as Session does after loadLevel: builds the track points
		Track road = TrackRenderer.sceneMap;
		assertEquals(8, road.pointCount());
		FixedVector3 right = new FixedVector3();
		FixedVector3 left = new FixedVector3();
		// i runs one step past each end. (i + 8) % 8 maps -1 to point 7 and 8 to point 0, so
		// getSegment must wrap both ways. Right edges are the even ROAD entries and left edges the
		// odd ones.
		for (int i = -1; i <= 8; ++i) {
			assertTrue(road.getSegment(i, right, left));
			int point = (i + 8) % 8;
			assertVertex(TestFiles.ROAD[2 * point], right);
			assertVertex(TestFiles.ROAD[2 * point + 1], left);
		}
		// The model node was written with the value 7, which comes back as the state of the list's
		// first node.
		assertEquals(7, TrackRenderer.nodes.head.data.state);
	}

	@Test
	public void aFrameRendersWithNoCarToFollowAndWithMoreSpritesInViewThanItsListHolds() throws Exception {
		TestFiles.level();
		TrackRenderer renderer = new TrackRenderer();
		renderer.loadLevel(90);
		renderer.prepareFrame();
		TrackRenderer.setTarget(null);
		FixedVector3 eye = TrackRenderer.rasterizer.eye;
		long[] before = {eye.coordX, eye.coordY, eye.coordZ};
		renderer.followTarget();
		renderer.renderTrack(false);
		// With a null target, followTarget leaves the eye where it was.
		assertArrayEquals(before, new long[] {eye.coordX, eye.coordY, eye.coordZ});
		// Worked: road point 2 has angle π/2, with edges at z 20 and 10, so z 15 lies midway
		// across the road.
		AnimatedSprite sprite = new AnimatedSprite((byte) 5, new FixedVector3(0, 2 * 65536, 15 * 65536)); // on road point 2, in view
		// The same sprite is added 51 times; the test only requires that no add throws.
		for (int i = 0; i <= 50; ++i) {
			renderer.addSprite(sprite);
		}
	}

	@Test
	public void aListClearedAndRefilledSeeksFromItsNewNodes() {
		NodeList list = new NodeList();
		// A second fill checks that seek finds states 1 and 3 among the fresh nodes after clear.
		for (int fill = 0; fill < 2; ++fill) {
			list.clear();
			for (int frame = 0; frame < 4; ++frame) {
				SceneNode node = new SceneNode((byte) 0, null);
				node.state = (short) frame;
				list.insert(node);
			}
			list.makeCircular();
			list.seek(1, 3);
		}
		assertEquals(1, list.startCursor.data.state);
		assertEquals(3, list.endCursor.data.state);
	}

	@Test
	public void aTriangleClippedToItsLastCornerKeepsItsWinding() {
		// (2,0,1) is a rotation of (0,1,2), while (2,1,0) reverses it.
		assertTrue(GeometryUtil.isCyclicOrder(2, 0, 1));
		assertFalse(GeometryUtil.isCyclicOrder(2, 1, 0));
	}
}
