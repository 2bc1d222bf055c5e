/*
 * Checks the property and script managers that a GameContext builds from context "t". Property
 * records come back by group and index, and script blocks come back with their text ids resolved
 * to strings. Lookups outside either range give null.
 */
package app.script;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import app.TestFiles;
import app.anim.GameContext;

public class ScriptTest {
	private final GameContext ctx = new GameContext("t.bin", false);

	@BeforeClass
	public static void files() throws Exception {
		TestFiles.context();
	}

	@Test
	public void aPropertyRecordComesBackByGroupAndIndex() {
		PropertyManager props = ctx.properties;
		assertEquals("title 1", props.getProperty(0, 1).getString(1));
		assertEquals("body 1", props.getProperty(0, 1).getString(2));
		assertEquals("item 1", props.getProperty(1, 1).getString(0));
		assertEquals(300, props.getProperty(1, 1).getInt(1));
		assertEquals(8, props.getProperty(0, 1).getInt(0));
		// Asking for a field as the wrong type gives -1 for an int and null for a string. Field 0
		// of an item is a string and field 1 is an int.
		assertEquals(-1, props.getProperty(1, 1).getInt(0));
		assertNull(props.getProperty(1, 1).getString(1));
		assertNull(props.getProperty(0, 2));
		assertNull(props.getProperty(2, 0));
	}

	/**
	 * Returns the value vector of action k in the given block.
	 */
	private static Vector action(ScriptManager scripts, int entry, int block, int k) {
		return scripts.getBlock(entry, block).actions[k].values;
	}

	@Test
	public void aScriptBlockComesBackByEntryAndIndexWithItsTextsResolved() {
		ScriptManager scripts = ctx.scripts;
		// Worked: action values {2,0,0,3} were written with text id 3, which resolves to "bye",
		// the fourth text.
		assertEquals(Arrays.asList(new Object[] {2, 0, 0, "bye"}), action(scripts, 0, 1, 0));
		assertEquals(Arrays.asList(new Object[] {4, 0, 0, "world"}), action(scripts, 0, 1, 1));
		assertEquals("bye", action(scripts, 0, 1, 2).elementAt(3));
		assertEquals("t0", action(scripts, 1, 0, 0).elementAt(3));
		assertNull(scripts.getBlock(0, 2));
		assertNull(scripts.getBlock(2, 0));
		// the first block a JVM loads reads its text ids while TextBundle.verbose is still false;
		// the game reloads its pages (GameScreen.loadStep), which resolves them
		scripts.loadPage(0, true, true);
		// After the reload, text id 1 of block 0 comes back as "hello".
		assertEquals(Arrays.asList(new Object[] {-1, 9, 0, "hello"}), action(scripts, 0, 0, 0));
	}
}
