package game;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.image.DataReader;

/**
 * Jobs 3 to 10 and 12: a new profile plays the tutorial, then the career screens, on one phone in
 * this order (the last test leaves the game in the race). Set directly on fields, where the keys
 * path would need whole races: the money (to be short), GameScreen.shopCarId (a car comes to the
 * shop after four races), carOrderIndex (the casino opens on a random event after the fourth stage).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	/**
	 * These are the emulator's negative key codes. DataReader.mapKey turns them into the game's
	 * action codes.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, BACK = -7;
	/**
	 * The profile is built once per JVM. Each test carries on from the state the previous one
	 * left, so the name order of the tests matters.
	 */
	private static boolean started;

	private static Object screen(String name) {
		return Phone.field(GameCanvas.menu, name);
	}

	private static void keys(int... codes) {
		for (int code : codes) {
			Phone.key(code);
		}
	}

	/** On the hub: closes the popups and the option panel. */
	private static void hub() {
		// Menu state 4 is the hub. FIRE is pressed until no popup is left, then BACK closes an
		// open option panel.
		assertTrue(Phone.at(4));
		while (GameScreen.dialogOpen) {
			Phone.key(FIRE);
		}
		if ((Boolean) screen("mapOpen")) {
			Phone.key(BACK);
		}
	}

	/** Opens the hub's option panel and picks entry n (0 garage .. 4 résumé). */
	private static void option(int n) {
		hub();
		Phone.key(SOFT);
		for (int i = 0; i < n; i++) {
			Phone.key(DOWN);
		}
		Phone.key(FIRE);
	}

	/** A new profile: start, the owner's name, then the tutorial through mail, garage and item shop; the training drive declined. */
	private static void career() throws Exception {
		if (started) {
			return;
		}
		started = true;
		Phone.toTitle();
		keys(FIRE, FIRE); // 按任意键, 开始游戏
		// Name entry is an lcdui Form. The test sets the field and calls commandAction as the OK
		// command would.
		assertTrue(Phone.waitFor(() -> Display.getDisplay(MainMidlet.instance).getCurrent() instanceof Form, 5000));
		Object dialog = Phone.get(NameDialog.class, "instance");
		((TextField) Phone.field(dialog, "nameField")).setString("阿飞");
		((NameDialog) dialog).commandAction((Command) Phone.field(dialog, "okCommand"), (Displayable) Phone.field(dialog, "form"));
		assertTrue(Phone.at(4));
		// The key is pressed only when the pause shows up within 2 seconds; otherwise the canvas
		// never lost focus.
		if (Phone.waitFor(() -> DataReader.appPaused, 2000)) {
			Phone.key(FIRE); // the Form hid the canvas
		}
		assertEquals("阿飞", GameScreen.ownerName);
		// stageIndex counts the tutorial steps: 1 on the mail, 3 in the garage, 5 in the item
		// shop.
		assertTrue(GameScreen.sceneBusy && GameScreen.stageIndex == 0);
		keys(FIRE, FIRE, SOFT, FIRE); // two sentences; the panel points at the mail
		assertTrue(Phone.at(8));
		assertEquals(1, GameScreen.stageIndex);
		keys(FIRE, FIRE, BACK);
		assertTrue(Phone.at(4));
		assertEquals(2, GameScreen.stageIndex);
		keys(FIRE, SOFT, FIRE);
		assertTrue(Phone.at(5));
		assertEquals(3, GameScreen.stageIndex);
		keys(FIRE, FIRE, BACK);
		assertTrue(Phone.at(4));
		keys(FIRE, SOFT, FIRE, FIRE); // the panel points at the shop, then 道具店
		assertTrue(Phone.at(6));
		assertEquals(5, GameScreen.stageIndex);
		keys(FIRE, FIRE, BACK);
		assertTrue(Phone.at(4));
		assertEquals(6, GameScreen.stageIndex);
		Phone.key(FIRE);
		assertTrue(GameScreen.dialogOpen); // 是否进入培训试驾？
		Phone.key(BACK);
	}

	@Test
	public void j03_tutorialEndsInTheCareerAndHubPopupsStayOnTheHub() throws Exception {
		career();
		assertTrue(!GameScreen.inMainMenu && GameScreen.storyMode && !GameScreen.freshStart && !GameScreen.sceneBusy);
		assertNotNull(DataReader.readBytes("MMCarMemory"));
		// a race result dialog whose stage number is that of the training question, then a popup on the hub
		GameScreen.sentenceCursor = 0;
		GameScreen.sceneBusy = true;
		GameScreen.startDialogSequence(1, 7, 0);
		Phone.key(FIRE);
		Session.addMail(10);
		Phone.key(FIRE);
		// Both presses are spent on the hub, which must still be state 4 with no dialog left.
		assertEquals(4, GameCanvas.state);
		assertFalse(GameScreen.dialogOpen);
	}

	@Test
	public void j04_shopsSellForMoneyAndRefuseWhenShort() throws Exception {
		career();
		GameScreen.money = 20000;
		option(1);
		Phone.key(FIRE); // 道具店
		assertTrue(Phone.at(6));
		Phone.key(FIRE);
		// Item 24 costs 6000: 20000 becomes 14000.
		assertEquals(14000, GameScreen.money);
		assertEquals(24, GameScreen.equippedItems[0]);
		keys(DOWN, DOWN, DOWN, DOWN); // the paint of row 12, then down onto the equipped 浮游导弹
		assertEquals(GameScreen.gameResources.properties.getProperty(2, 0).getString(0), screen("itemName"));
		keys(LEFT, FIRE); // left back to the paint, bought for 1000
		assertEquals(13000, GameScreen.money);
		keys(RIGHT, UP, FIRE); // right onto the 浮游导弹, up back to the paint, bought for 1000
		assertEquals(12000, GameScreen.money);
		assertEquals(2, GameScreen.ownedItemCounts[4]);
		// The paint count is cleared so the count asserted after the blue paint is checked from
		// zero.
		GameScreen.ownedItemCounts[4] = 0;
		keys(UP, UP, UP); // back on the 浮游导弹 of row 0
		GameScreen.money = 100;
		Phone.key(FIRE);
		// A refused purchase opens a dialog and leaves the money and the slot untouched.
		assertTrue(GameScreen.dialogOpen);
		assertEquals(100, GameScreen.money);
		assertEquals(-1, GameScreen.equippedItems[1]);
		GameScreen.money = 20000;
		keys(FIRE, DOWN, DOWN, RIGHT, FIRE); // the blue paint
		assertEquals(19000, GameScreen.money);
		assertEquals(1, GameScreen.ownedItemCounts[1]);
		keys(RIGHT, RIGHT, RIGHT, FIRE, BACK); // onto the equipped 浮游导弹: 卖掉? back
		assertEquals(24, GameScreen.equippedItems[0]);
		keys(FIRE, FIRE, UP); // 卖掉? confirm: half of 6000
		// The sale returns half of 6000: 19000 plus 3000 is 22000.
		assertEquals(22000, GameScreen.money);
		assertEquals(-1, GameScreen.equippedItems[0]);
		Phone.key(BACK);
		option(0); // paint the car blue
		assertTrue(Phone.at(5));
		keys(SOFT, RIGHT, FIRE);
		// Painting uses up the bought paint and changes the colour in slot 0.
		assertEquals(0, GameScreen.ownedItemCounts[1]);
		assertEquals(2, GameScreen.carSlots[0]);
		keys(BACK, BACK);
		assertTrue(Phone.at(4));
		assertEquals(1, GameScreen.achievementsDone[8]); // 艺术的起步

		// The car offer is set directly, since a car reaches the shop only after four races.
		GameScreen.shopCarId = 6;
		GameScreen.money = 700000;
		option(1);
		keys(DOWN, FIRE); // 车店
		assertTrue(Phone.at(7));
		keys(FIRE, FIRE); // 确定购买？是
		assertEquals(6, GameScreen.carSlots[1]);
		// The price is 659999, leaving 40001. The offer is consumed, so shopCarId goes back to -1.
		assertEquals(700000 - 659999, GameScreen.money);
		assertEquals(-1, GameScreen.shopCarId);
		assertTrue(Phone.at(4));
		assertEquals(1, GameScreen.achievementsDone[5]); // 双车行 and its reward
		assertEquals(8, GameScreen.pendingReward);

		GameScreen.shopCarId = 13;
		// With only 1000 the second car is refused: slot 2 stays -1 and the money is unchanged.
		GameScreen.money = 1000;
		option(1);
		keys(DOWN, FIRE);
		assertTrue(Phone.at(7));
		keys(FIRE, FIRE);
		assertTrue(GameScreen.dialogOpen && Phone.menuState() == 7);
		assertEquals(-1, GameScreen.carSlots[2]);
		assertEquals(1000, GameScreen.money);
		keys(BACK, BACK);
		assertTrue(Phone.at(4));
	}

	@Test
	public void j05_mailsArriveAndReadPageByPage() throws Exception {
		career();
		Session.addMail(2);
		// With no event on, the casino invitation of mail 8 reads as one whose event is over.
		GameScreen.carOrderIndex = -1; // the casino invitation of an event that is over
		Session.addMail(8);
		option(2);
		assertTrue(Phone.at(8));
		short[] codes = (short[]) screen("mailCodes");
		// The newest mail is listed first and stored as its id plus one: mail 8 as 9, mail 2 as 3.
		assertEquals(9, codes[0]);
		assertEquals(3, codes[1]);
		String body = GameScreen.gameResources.properties.getProperty(0, 8).getString(2);
		assertArrayEquals(DataReader.wrapText(body, '|', 200), (String[]) screen("mailLineList"));
		Phone.key(DOWN);
		assertEquals(GameScreen.gameResources.properties.getProperty(0, 2).getString(2), screen("mailBody"));
		// Opening a mail removes it from the unread list.
		assertFalse(GameScreen.unreadMailList.contains(new Short((short) 2)));
		Phone.key(BACK);
		assertTrue(Phone.at(4));
	}

	@Test
	public void j06_carChangeSticksAndDriverFilesOpen() throws Exception {
		career();
		// Car 6 is put in slot 1 only when the earlier purchase did not happen, so this test can
		// also run alone.
		if (GameScreen.carSlots[1] == -1) {
			GameScreen.carSlots[1] = 6;
		}
		option(0);
		assertTrue(Phone.at(5));
		keys(RIGHT, FIRE, SOFT); // 当前用车为：欧帝, then saved and back
		assertTrue(Phone.at(4));
		assertEquals(35, GameScreen.selectedCarId);
		GameScreen.selectedCarId = 0;
		// selectedCarId is cleared first, so only the saved record can bring back 35.
		Session.loadProgress();
		assertEquals(35, GameScreen.selectedCarId);
		option(3);
		assertTrue(Phone.at(9));
		Phone.key(FIRE);
		assertTrue(Phone.at(10));
		keys(BACK, BACK);
		assertTrue(Phone.at(4));
	}

	@Test
	public void j07_resumeShowsTheAchievements() throws Exception {
		career();
		option(4);
		assertTrue(Phone.at(11));
		assertEquals(GameScreen.achievementNames[0], screen("resumeHeader"));
		keys(RIGHT, DOWN);
		// RIGHT then DOWN moves the header from the first achievement to the eleventh.
		assertEquals(GameScreen.achievementNames[10], screen("resumeHeader"));
		Phone.key(BACK);
		assertTrue(Phone.at(4));
	}

	@Test
	public void j09_casinoRecordsTheBet() throws Exception {
		career();
		GameScreen.carOrderIndex = 0; // the event is on the first stage, where the map cursor starts
		hub();
		keys(FIRE, DOWN, FIRE); // the stage, 赌场
		assertTrue(Phone.at(13));
		while (GameScreen.sceneBusy) {
			Phone.key(FIRE);
		}
		GameScreen.money = 40000;
		keys(DOWN, FIRE, DOWN, FIRE); // the second driver, the second stake
		int[] odds = (int[]) screen("betOddsRaw");
		// The slip is {first number, second number, stake, car number}. Driver 1 is car 2, the
		// stake is 5000, and 40000 drops to 35000.
		assertArrayEquals(new int[] {1, odds[1], 5000, 2}, GameScreen.betSlip);
		assertTrue(GameScreen.betOpen);
		assertEquals(1, GameScreen.betCarIndex);
		assertEquals(35000, GameScreen.money);
		keys(BACK, BACK, FIRE); // the setup, 你要放弃下注? yes
		assertTrue(Phone.at(4));
		assertFalse(GameScreen.betOpen);
	}

	@Test
	public void j10_offersScreenUnlocksNothing() throws Exception {
		career();
		hub();
		String before = progress();
		option(1);
		keys(UP, FIRE); // 游戏商城
		assertTrue(Phone.at(15));
		GameCanvas.menu.paint(Image.createImage(240, 320).getGraphics());
		// Every key, including the digits 48 to 57, must leave the offers screen in state 15 with
		// no progress changed.
		keys(FIRE, SOFT, UP, DOWN, LEFT, RIGHT, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57);
		assertEquals(15, Phone.menuState());
		Phone.key(BACK);
		assertTrue(Phone.at(4));
		assertEquals(before, progress());
	}

	/**
	 * All the saved fields joined into one string, so two snapshots compare with a single
	 * assertEquals.
	 */
	private static String progress() {
		return GameScreen.money + Arrays.toString(GameScreen.ownedItemCounts) + Arrays.toString(GameScreen.equippedItems)
				+ Arrays.toString(GameScreen.carSlots) + GameScreen.bonusUnlocked + GameScreen.unlockedStage
				+ Arrays.toString(GameScreen.carPlacements) + Arrays.toString(GameScreen.ownedCounts)
				+ Arrays.toString(GameScreen.achievementsDone);
	}

	@Test
	public void j12_progressComesBackFromTheRecordStore() throws Exception {
		career();
		GameScreen.money = 30000;
		option(1);
		Phone.key(FIRE);
		assertTrue(Phone.at(6));
		keys(DOWN, DOWN, FIRE, BACK); // a red paint, saved on leaving
		assertTrue(Phone.at(4));
		String saved = progress() + GameScreen.selectedCarId + GameScreen.ownerName;
		GameScreen.money = 0;
		// Each field is reset to a fresh-game value, so only loadProgress can bring the saved
		// values back.
		GameScreen.ownedItemCounts = new short[6];
		GameScreen.achievementsDone = new short[GameScreen.achievementsDone.length];
		GameScreen.carSlots = new short[] {0, -1, -1, -1, -1, -1};
		GameScreen.selectedCarId = 0;
		GameScreen.ownerName = null;
		GameScreen.freshStart = true;
		Session.loadProgress(); // as the game does at boot
		assertEquals(saved, progress() + GameScreen.selectedCarId + GameScreen.ownerName);
		assertFalse(GameScreen.freshStart);
		String name = GameScreen.ownerName;
		GameScreen.ownerName = null; // saved with the name unset, the fields after it come back too
		Session.saveProgress();
		GameScreen.carSlots = new short[] {0, -1, -1, -1, -1, -1};
		GameScreen.selectedCarId = 0;
		Session.loadProgress();
		assertEquals(saved, progress() + GameScreen.selectedCarId + name);
		assertNull(GameScreen.ownerName);
		// The name is saved again so that later tests see the owner in the race setup list.
		GameScreen.ownerName = name;
		Session.saveProgress();
	}

	@Test
	public void j90_raceSetupHandsOverToTheRace() throws Exception {
		career();
		hub();
		Phone.key(FIRE);
		assertTrue(Phone.at(12));
		// These are the prizes of the first three places. RaceTest reads index 1 as the prize for
		// second place.
		assertArrayEquals(new int[] {50000, 20000, 10000}, GameScreen.stageCostList);
		assertEquals(GameScreen.ownerName, GameScreen.joinCarNames[GameScreen.joinCarIndex]);
		Phone.key(FIRE);
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 3, 5000));
		assertEquals(GameScreen.selectedCarId, GameScreen.joinCarStats[GameScreen.joinCarIndex][0]);
	}
}
