/*
 * Runs the start, title menu, pause and sound checks on one booted phone, in method-name order.
 * Each test begins where the previous one left off: the boot in the first test leaves the title
 * menu focused with sound on, and the later tests rely on that focus, the sound setting and the
 * empty owner name. The helpers read private menu and sound-player fields through Phone so that
 * each step can check internal state as well as the screen. The final test destroys the MIDlet, so
 * any test added after it would have no game to drive.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.image.DataReader;
import app.image.SoundPlayer;

/**
 * Jobs 1, 2, 13 and 14: the start, the title menu, the pause and the sound, played on one phone
 * in this order (the last test ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	/**
	 * Negative key codes sent through Phone.key and the canvas key methods, with the same values
	 * RaceTest uses.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, BACK = -7;

	private static int focus() {
		// menuFocusState is stored as a Byte, so it is unboxed here to compare against entry
		// numbers.
		return ((Byte) Phone.field(GameCanvas.menu, "menuFocusState")).intValue();
	}

	private static void focusOn(int entry) {
		// The focus wraps over six entries (test d expects (entry + 1) % 6 after RIGHT), so at
		// most six presses reach any entry; if the entry is never reached, the assertion below
		// fails.
		for (int i = 0; i < 6 && focus() != entry; ++i) {
			Phone.key(RIGHT);
		}
		assertEquals(entry, focus());
	}

	private static Player player() {
		return (Player) Phone.get(SoundPlayer.class, "player");
	}

	private static boolean playing(String sound) {
		// The null check on player() comes before getState, so a closed or missing player gives
		// false instead of throwing.
		return sound.equals(Phone.get(SoundPlayer.class, "currentSound")) && player() != null
				&& player().getState() == Player.STARTED;
	}

	private static Object current() {
		return Display.getDisplay(MainMidlet.instance).getCurrent();
	}

	@Test
	public void a_bootAsksForSoundShowsLogoLoadingAndSkippableIntroThenTitle() {
		Phone.boot();
		// Keys are sent only once state 1 is reached and the canvas exists, because earlier
		// presses would have no canvas to go to.
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 1 && Phone.canvas() != null, 10000));
		Phone.key(CONFIRM); // 开启
		assertTrue(Phone.waitFor(() -> GameScreen.soundOn, 2000));
		assertEquals(1, GameCanvas.state); // 先播标志动画
		assertTrue(Phone.waitFor(() -> GameCanvas.state == 2 && GameCanvas.skipSprite != null && !GameCanvas.loading, 10000));
		assertEquals(100, GameCanvas.displayedPercent);
		// The loading screen's current tip must be one of the strings in the tips array.
		assertTrue(Arrays.asList((String[]) Phone.get(GameCanvas.class, "tips")).contains(Phone.get(GameCanvas.class, "currentTip")));
		Phone.key(CONFIRM); // 跳过片头
		assertEquals(4, GameCanvas.state);
		assertEquals(0, Phone.menuState());
		assertFalse((Boolean) Phone.field(GameCanvas.menu, "pressAnyKeyShown"));
		Phone.key(FIRE); // 按任意键进入
		assertTrue((Boolean) Phone.field(GameCanvas.menu, "pressAnyKeyShown"));
		assertEquals(0, focus());
		// 声音开着：标题音乐经 javax.microedition.media 播放
		assertTrue(Phone.waitFor(() -> playing("op.mid"), 2000));
		assertEquals("audio/midi", player().getContentType());
	}

	@Test
	public void b_titleEntriesOpenTheirScreensAndBackReturns() {
		focusOn(2);
		Phone.key(CONFIRM);
		assertEquals(1, Phone.menuState()); // 帮助
		Phone.key(DOWN);
		int scrolled = ((Integer) Phone.field(GameCanvas.menu, "scrollOffset")).intValue();
		assertTrue(scrolled > 0);
		Phone.key(UP);
		assertTrue(((Integer) Phone.field(GameCanvas.menu, "scrollOffset")).intValue() < scrolled);
		Phone.key(BACK);
		assertEquals(0, Phone.menuState());
		assertEquals(0, ((Integer) Phone.field(GameCanvas.menu, "scrollOffset")).intValue());

		// Each pair is a title focus entry and the menu state it opens: entry 3 opens state 2 and
		// entry 4 opens state 3.
		int[][] entries = {{3, 2}, {4, 3}}; // 设置, 关于
		for (int[] entry : entries) {
			focusOn(entry[0]);
			Phone.key(CONFIRM);
			assertEquals(entry[1], Phone.menuState());
			Phone.key(BACK);
			assertEquals(0, Phone.menuState());
		}

		focusOn(5); // 退出游戏：先问一句
		Phone.key(CONFIRM);
		assertTrue(GameScreen.dialogOpen);
		Phone.key(BACK);
		assertFalse(GameScreen.dialogOpen);
		assertEquals(0, Phone.menuState());
	}

	@Test
	public void c_soundSettingSwitchesSoundAndMusic() {
		focusOn(3);
		Phone.key(CONFIRM);
		assertEquals(2, Phone.menuState());
		Phone.key(RIGHT); // 关
		assertFalse(GameScreen.soundOn);
		// Switching sound off closes the player and clears currentSound; switching it back on
		// restarts the title music.
		assertEquals(Player.CLOSED, player().getState());
		assertNull(Phone.get(SoundPlayer.class, "currentSound"));
		Phone.key(LEFT); // 开
		assertTrue(GameScreen.soundOn);
		assertTrue(Phone.waitFor(() -> playing("op.mid"), 2000));
		Phone.key(BACK);
		assertEquals(0, Phone.menuState());
	}

	@Test
	public void d_hiddenGameWaitsForConfirmWithSoundPaused() {
		int entry = focus();
		// pauseApp stands in for the phone hiding the game; startApp alone does not resume it, so
		// RIGHT is ignored and the focus stays put.
		MainMidlet.instance.pauseApp(); // 手机把游戏藏起来
		assertTrue(DataReader.appPaused);
		assertEquals(Player.CLOSED, player().getState());
		MainMidlet.instance.startApp(); // 回到游戏：仍停着
		Phone.key(RIGHT);
		assertTrue(DataReader.appPaused);
		assertEquals(entry, focus());
		assertEquals(Player.CLOSED, player().getState());

		// A frame is painted off screen and its pure white pixels are counted by row (i / 240).
		// For example, index 36000 lies in row 150 and counts as middle. The pause prompt must
		// draw white in rows 140 to 179 and nothing white above row 140.
		Image screen = Image.createImage(240, 320);
		Phone.canvas().paint(screen.getGraphics());
		int[] rgb = new int[240 * 320];
		screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		int middle = 0, top = 0;
		for (int i = 0; i < rgb.length; ++i) {
			if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
				if (i / 240 >= 140 && i / 240 < 180) {
					++middle;
				} else if (i / 240 < 140) {
					++top;
				}
			}
		}
		assertTrue("请按确认键继续游戏 in the middle", middle > 0);
		assertEquals("no title behind it", 0, top);

		// Only confirm ends the pause: the music plays again and RIGHT moves the focus by one.
		Phone.key(CONFIRM);
		assertFalse(DataReader.appPaused);
		assertEquals(0, Phone.menuState());
		assertTrue(Phone.waitFor(() -> playing("op.mid"), 2000));
		Phone.key(RIGHT);
		assertEquals((entry + 1) % 6, focus());
	}

	@Test
	public void e_startAsksForTheOwnersNameAndRefusesAnEmptyOne() throws Exception {
		assertNull(GameScreen.ownerName);
		focusOn(0);
		GameCanvas canvas = Phone.canvas();
		Phone.betweenFrames();
		canvas.keyPressed(CONFIRM);
		// The release is sent only after the Form is showing, so the press is handled as one whole
		// key stroke.
		assertTrue(Phone.waitFor(() -> current() instanceof Form, 3000));
		canvas.keyReleased(CONFIRM);
		NameDialog dialog = (NameDialog) Phone.get(NameDialog.class, "instance");
		Form form = (Form) Phone.field(dialog, "form");
		TextField name = (TextField) Phone.field(dialog, "nameField");
		assertSame(form, current());
		assertSame(name, form.get(0));

		// OK with an empty field replaces the form's content with a single StringItem message;
		// back then shows a form that holds the same TextField again.
		dialog.commandAction((Command) Phone.field(dialog, "okCommand"), form);
		assertEquals(1, form.size());
		assertEquals("请填写正确的名字", ((StringItem) form.get(0)).getText());
		assertSame(form, current());
		dialog.commandAction((Command) Phone.field(dialog, "backCommand"), form);
		Form again = (Form) Phone.field(dialog, "form");
		assertTrue(Phone.waitFor(() -> current() == again, 3000));
		assertEquals(1, again.size());
		assertSame(name, again.get(0));
		// The private focus flag of lcdui Item is read by reflection to prove the text field takes
		// keys again.
		Field focused = javax.microedition.lcdui.Item.class.getDeclaredField("focus");
		focused.setAccessible(true);
		assertTrue("the field takes keys again", Phone.waitFor(() -> {
			try {
				return focused.getBoolean(name);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}, 3000));

		name.setString("小明");
		dialog.commandAction((Command) Phone.field(dialog, "okCommand"), again);
		assertTrue(Phone.waitFor(() -> Phone.menuState() == 4 && current() == canvas, 5000));
		assertEquals("小明", GameScreen.ownerName);
		// The form covered the canvas, so hideNotify paused the game, and the confirm key resumes
		// it.
		assertTrue(DataReader.appPaused); // 表单挡住画布时 hideNotify 暂停了游戏
		assertTrue(Phone.nextFrame()); // 进入生涯地图的载入做完
		Phone.key(CONFIRM);
		assertFalse(DataReader.appPaused);
		assertEquals(4, Phone.menuState());
	}

	@Test
	public void f_exitShowsMoreGamesWhoseConfirmOpensTheUrlAndQuits() {
		// 新档的剧情把人留在生涯地图上（工作 3）；像拒绝培训试驾那样离开剧情，再按返回回到标题
		GameScreen.inMainMenu = false;
		// inMainMenu is cleared first so that BACK leaves the story and returns to the title.
		Phone.key(BACK);
		assertEquals(0, Phone.menuState());
		focusOn(5);
		// The first confirm opens the exit question and the second accepts it, giving menu state
		// 16; the third confirm opens websiteUrl and ends the MIDlet.
		Phone.key(CONFIRM);
		Phone.key(CONFIRM);
		assertEquals(16, Phone.menuState());
		assertNull(Phone.openedUrl);
		Phone.key(CONFIRM);
		assertEquals(Phone.field(GameCanvas.menu, "websiteUrl"), Phone.openedUrl);
		assertNull(MainMidlet.instance); // notifyDestroyed: the game has ended
	}
}
