package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

import app.TestFiles;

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
		for (int i = -1; i <= 8; ++i) {
			assertTrue(road.getSegment(i, right, left));
			int point = (i + 8) % 8;
			assertVertex(TestFiles.ROAD[2 * point], right);
			assertVertex(TestFiles.ROAD[2 * point + 1], left);
		}
		assertEquals(7, TrackRenderer.nodes.head.data.state);
	}
}
