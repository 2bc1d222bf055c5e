package game;

import static org.junit.Assert.*;



import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.FixedVector3;
import app.game.SceneNode;
import app.game.TrackRenderer;

/**
 * Job 11, the race, on stage 0 (the smallest level), each test from the hub through race setup.
 * Shortened through fields: the laps (the cars are placed near the line, with the lap counts of
 * the last lap, while the race menu holds the race), the bet (the slip is filled as the casino
 * screen fills it) and the item box (the player's car is placed just before one).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	/**
	 * DIGIT3 is the key code of the character '3'.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, BACK = -7, DIGIT3 = 51;
	private static boolean started;

	private static Session session() {
		return (Session) Phone.get(GameCanvas.class, "raceScreen");
	}

	private static boolean raceStarted() {
		Session s = session();
		return s != null && (Boolean) Phone.field(s, "raceStarted");
	}

	private static RacerCar player() {
		return (RacerCar) TrackRenderer.target;
	}

	private static int phase() {
		return (Integer) Phone.get(Session.class, "phase");
	}

	/** From the title (a saved profile: no tutorial) or the hub, race setup on stage 0, and start. */
	private static void toRace() {
		if (!started) {
			Phone.toTitle();
			// A saved profile with a name skips the tutorial and the name dialog on the way from
			// the title to the hub.
			GameScreen.freshStart = false;
			GameScreen.ownerName = "Tester";
			Phone.key(SOFT);
			Phone.key(SOFT);
			started = true;
		}
		assertTrue(Phone.at(4));
		while (GameScreen.dialogOpen) {
			Phone.key(FIRE);
		}
		Phone.key(FIRE);
		assertTrue(Phone.at(12));
		assertEquals(0, Session.levelIndex);
		Phone.key(FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3 && !GameCanvas.loading && session() != null, 20000));
	}

	/** Puts a car on the road halfway past a track point, heading along the track, on the given lap. */
	private static void place(RacerCar car, int point, int lap) {
		FixedVector3 at = new FixedVector3();
		FixedVector3 next = new FixedVector3();
		TrackRenderer.sceneMap.getPoint(point, at);
		TrackRenderer.sceneMap.getPoint(point + 1, next);
		// The heading runs from the point to the next one, with z negated. With a point at (0,0,0)
		// and the next at (10,0,4), velocity is (10,-4) and position is (5,0,2).
		car.velocity.set(next.coordX - at.coordX, -(next.coordZ - at.coordZ));
		car.position.set((at.coordX + next.coordX) / 2, (at.coordY + next.coordY) / 2, (at.coordZ + next.coordZ) / 2);
		// trackIndex is set as well, so lap and rank counting continue from this point.
		car.trackIndex = point;
		car.lapCount = lap;
	}

	/** The car's place across the road: 0 on the right border, 1 on the left one. */
	private static double across(RacerCar car) {
		FixedVector3 right = new FixedVector3();
		FixedVector3 left = new FixedVector3();
		TrackRenderer.sceneMap.getSegment(car.trackIndex, right, left);
		double wx = left.coordX - right.coordX, wz = left.coordZ - right.coordZ;
		// The offset from the right border is projected onto the right-to-left vector and divided
		// by its squared length. With right at x 0, left at x 10 and the car at x 7, this gives
		// 0.7. Values outside 0 to 1 are off the road.
		return ((car.position.coordX - right.coordX) * wx + (car.position.coordZ - right.coordZ) * wz) / (wx * wx + wz * wz);
	}

	@After
	public void backToHub() {
		// A test that ends in the race is taken back to the hub, and the bet is closed, so the
		// next test starts from the hub with no open bet.
		if (GameCanvas.state == 3) {
			Session.exitGame((byte) 4);
		}
		GameScreen.betOpen = false;
		assertTrue(Phone.at(4));
	}

	/** Issue 4 too: the race that race setup starts is built by LoadTask running Session's load steps. */
	@Test
	public void a_raceLoadsAndStartsAfterCountdownWithStartBoost() {
		toRace();
		// The key is pressed straight on the canvas rather than through Phone.key, so it stays
		// held until released.
		Phone.canvas().keyPressed(UP); // held through the countdown: the start boost
		assertEquals(100, GameCanvas.loadPercent);
		assertEquals(200, TrackRenderer.sceneMap.pointCount());
		assertEquals(6, Session.heroes.length);
		assertSame(Session.heroes[GameScreen.joinCarIndex], player());
		assertTrue(Session.actors.size() > 0);
		assertNotNull(Session.tileSprites);
		for (RacerCar car : Session.heroes) {
			assertNotNull(car.frontSprite);
			assertTrue(car.trackIndex >= -1 && car.trackIndex <= 1); // the grid: two cars on each of three points
		}
		// the countdown holds every car
		long x = player().position.coordX, z = player().position.coordZ;
		Phone.pause(500);
		assertFalse(raceStarted());
		assertEquals(x, player().position.coordX);
		assertEquals(z, player().position.coordZ);
		assertTrue(Phone.waitFor(RaceTest::raceStarted, 10000));
		assertTrue(Phone.waitFor(() -> player().moveSpeed > 0, 2000));
		assertTrue(Phone.nextFrame()); // the same frame's update boosts after the start boost
		Phone.canvas().keyReleased(UP);
		assertTrue("start boost fills the energy", player().fuel > 21000);
		// Acceleration is 1500 while UP is held, 1200 when driving without keys and -800 while
		// braking.
		assertEquals("up boosts", 1500L, player().acceleration);
		Phone.pause(3500);
		for (RacerCar car : Session.heroes) {
			assertTrue("every car drives the track", car.trackIndex >= 3);
		}
	}

	@Test
	public void b_playerSteersWithTheKeysAndBrakes() {
		toRace();
		assertTrue(Phone.waitFor(RaceTest::raceStarted, 10000));
		Phone.pause(1000);
		int from = player().trackIndex;
		Phone.canvas().keyPressed(LEFT);
		Phone.pause(1500);
		// steerOffset is -2 while steering left and 2 while steering right.
		assertEquals(-2, RacerCar.steerOffset);
		double leftSide = across(player());
		Phone.canvas().keyPressed(RIGHT);
		Phone.pause(1500);
		assertEquals(2, RacerCar.steerOffset);
		double rightSide = across(player());
		Phone.canvas().keyReleased(RIGHT);
		assertTrue("left then right: " + leftSide + " " + rightSide, leftSide > 0.6 && rightSide < 0.4);
		assertTrue("it moves along the road", player().trackIndex > from + 5);
		long speed = player().moveSpeed;
		Phone.canvas().keyPressed(DOWN);
		Phone.pause(1000);
		assertEquals(-800L, player().acceleration);
		assertTrue("the brake slows it", player().moveSpeed < speed);
		Phone.canvas().keyReleased(DOWN);
		assertTrue(Phone.waitFor(() -> player().acceleration == 1200L, 1000));
	}

	@Test
	public void c_threeLapsEndTheRaceWithRanksPrizeAndBet() {
		toRace();
		assertTrue(Phone.waitFor(RaceTest::raceStarted, 10000));
		int me = GameScreen.joinCarIndex;
		// The rival is the next car, wrapping after index 5.
		int rival = (me + 1) % 6;
		// a bet of 2000 on the rival, the slip filled as the casino does: its screen shows "1:odds" for
		// the first three cars and "odds:1" for the others, slip[0]:slip[1]
		int odds = ((int[]) Phone.field(GameCanvas.menu, "betOddsRaw"))[rival];
		// Worked example: rival 1 with odds 3 gives {1, 3, 2000, 2} and a payout of 8000. Rival 4
		// with odds 3 gives {3, 1, 2000, 5} and a payout of 2000 + 666 with integer division.
		GameScreen.betSlip[0] = rival <= 2 ? 1 : odds;
		GameScreen.betSlip[1] = rival <= 2 ? odds : 1;
		GameScreen.betSlip[2] = 2000;
		GameScreen.betSlip[3] = rival + 1;
		GameScreen.betCarIndex = rival;
		GameScreen.betCarLabel = GameScreen.joinCarNames[rival];
		GameScreen.betOpen = true;
		// The stake is taken up front, as the casino screen does.
		GameScreen.money -= 2000;

		Phone.key(SOFT); // the race menu holds the race while the cars are placed
		assertEquals(14, Phone.menuState());
		assertTrue(GameScreen.musicMuted);
		for (int i = 0; i < 6; i++) {
			// Every car is set on lap 1. The player is on lap 2 three points before the end of
			// 200, and the rival is already on lap 3, so the player's crossing ends the race in
			// second place behind the rival.
			Session.heroes[i].lapCount = 1;
		}
		place(player(), 197, 2);
		place(Session.heroes[rival], 20, 3);
		Phone.key(BACK);
		assertFalse(GameScreen.musicMuted);

		assertTrue("the third lap ends the race", Phone.waitFor(() -> phase() == 1, 10000));
		assertEquals(3, player().lapCount);
		assertEquals(0, Session.heroes[rival].rank);
		assertEquals(1, player().rank);
		for (int i = 0; i < 6; i++) {
			if (i != me && i != rival) {
				assertTrue(Session.heroes[i].rank > 1);
			}
		}
		// lastBet holds the prize won by the player's place.
		assertEquals("the prize of the second place", GameScreen.stageCostList[1], GameScreen.lastBet);
		// "a:b" pays b for every a staked, and the stake back
		int payout = rival <= 2 ? 2000 + 2000 * odds : 2000 + 2000 / odds;
		assertEquals(payout, GameScreen.betAmount);
		int money = GameScreen.money;
		Phone.key(FIRE); // the result pays
		assertEquals(money + GameScreen.stageCostList[1] + payout, GameScreen.money);
		Phone.key(FIRE); // the result dialog
		assertTrue(Session.showDialog);
		// At most ten presses are allowed to leave the result screens.
		for (int i = 0; i < 10 && GameCanvas.state == 3; i++) {
			Phone.key(FIRE);
		}
		assertTrue(Phone.at(Session.exitMenuState));
		assertEquals(4, Session.exitMenuState);
		assertFalse(GameScreen.betOpen);
		assertEquals(2, GameScreen.carLevels[0]);
		// saved: the record store gives the money back
		int saved = GameScreen.money;
		GameScreen.money = 0;
		Session.loadProgress();
		assertEquals(saved, GameScreen.money);
	}

	@Test
	public void d_itemPickedUpRotatesAndIsUsed() {
		toRace();
		assertTrue(Phone.waitFor(RaceTest::raceStarted, 10000));
		SceneNode box = null;
		for (int i = 0; i < Session.actors.size() && box == null; i++) {
			SceneNode node = (SceneNode) Session.actors.elementAt(i);
			if (node.group == 1 && node.active && node.visible && node.state > 20) {
				box = node;
			}
		}
		assertNotNull(box);
		Phone.key(SOFT);
		place(player(), box.state - 1, 0);
		// in the box's lane, half a track point before it
		FixedVector3 half = new FixedVector3();
		TrackRenderer.sceneMap.getPoint(box.state, half);
		// The player is moved sideways by the box's offset from the track point, so it drives into
		// the box's lane.
		player().position.translate(box.position.coordX - half.coordX, 0, box.position.coordZ - half.coordZ);
		// Both flags are cleared beforehand, so only the pickup and the item use can set them.
		Session.hasKey = false;
		Phone.key(BACK);
		assertTrue("picked up", Phone.waitFor(() -> player().slots[0][0] >= 0, 3000));
		assertTrue(Session.hasKey);
		short picked = player().slots[0][0];
		assertTrue(Phone.waitFor(() -> player().slots[0][1] == 0, 5000)); // its icon scrolls in
		player().addItem((short) 4, false); // energy in the second slot
		// DIGIT3 swaps the two slots, bringing the energy to the front.
		Phone.key(DIGIT3);
		assertEquals(4, player().slots[0][0]);
		assertEquals(picked, player().slots[1][0]);
		int fuel = player().fuel;
		Session.hasToken = false;
		Phone.key(FIRE);
		assertTrue(Session.hasToken);
		assertEquals(picked, player().slots[0][0]);
		assertEquals(-1, player().slots[1][0]);
		// Energy adds 21000, capped at 84000, with 2000 allowed for what the car spent meanwhile.
		// From fuel 70000 the bound is 84000 - 2000 = 82000.
		assertTrue("energy added", player().fuel >= Math.min(84000, fuel + 21000) - 2000);
		// the race menu leaves the race
		Phone.key(SOFT);
		Phone.key(UP);
		Phone.key(FIRE);
		assertTrue(GameScreen.dialogOpen);
		Phone.key(FIRE);
		assertTrue(Phone.at(4));
	}

	@Test
	public void e_itemTwoHitsTheCarDirectlyAhead() {
		toRace();
		assertTrue(Phone.waitFor(RaceTest::raceStarted, 10000));
		Phone.key(SOFT); // the race menu holds the race while the cars are placed
		int me = GameScreen.joinCarIndex;
		// The cars on points 40, 42 and 44 lead the ones on 10 to 20. The player on 40 ranks
		// third, directly behind the car on 42.
		int[] points = {40, 42, 44, 10, 15, 20}; // me third, the next car just ahead, the one after it leads
		for (int i = 0; i < 6; i++) {
			place(Session.heroes[(me + i) % 6], points[i], 0);
		}
		player().addItem((short) 2, false);
		Phone.key(BACK);
		Phone.key(FIRE);
		assertEquals(2, player().rank);
		// Item 2 is queued only on the car directly ahead, not on the leader.
		assertEquals((byte) 2, Phone.field(Session.heroes[(me + 1) % 6], "queuedItem"));
		assertEquals((byte) -1, Phone.field(Session.heroes[(me + 2) % 6], "queuedItem"));
	}
}
