import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fourthpass.billing.midp.TrialOnLaunches;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, related cases grouped. */
public class RulesTest {

	static final int UP = -1, DOWN = -2, RIGHT = -4, SOFT_LEFT = -6;

	/** Puts the player at a tile column and y of a stage with no enemies, and lets the stage load. */
	static void goTo(int stage, int col, int y) {
		Game.awaitFrameEnd();
		for (byte[] actor : Game.table("actorSlots")) {
			actor[7] = 0;
		}
		int camera = Math.min(24, col / 8 * 8);
		Game.set("stage", stage);
		Game.set("cameraTile", camera);
		Game.set("scrollX", camera * 16);
		Game.shorts("playerPos")[0] = (short) (col * 16 - camera * 16);
		Game.shorts("playerPos")[1] = (short) y;
		Game.set("gameState", 11);
		Game.until(() -> Game.num("gameState") == 12, 5);
	}

	static boolean standable(int x, int feetY) {
		return (Boolean) Game.call("canStandAt", x, feetY, -1);
	}

	@Test
	public void trialStandInRefusesALaunch() throws Exception {
		Game.start();
		Field started = zhongkui.class.getDeclaredField("isMasTrialStarted");
		started.setAccessible(true);
		zhongkui running = zhongkui.instance;
		TrialOnLaunches.setPaid(false);
		started.set(null, false);
		try {
			zhongkui refused = new zhongkui();
			Method startApp = zhongkui.class.getDeclaredMethod("startApp");
			startApp.setAccessible(true);
			startApp.invoke(refused);
			assertEquals(Thread.State.NEW, refused.thread.getState());
			assertFalse((Boolean) started.get(null));
		} finally {
			zhongkui.instance = running;
			started.set(null, true);
			TrialOnLaunches.setPaid(true);
		}
	}

	@Test
	public void canStandAtWallsItemsBarsBoxesTilesAndLeaves() throws Exception {
		Game.newGame();
		Game.mainMenu();
		Game.set("stage", 1);
		Game.set("scrollX", 0);
		Game.set("cameraTile", 0);
		Game.set("skills", new boolean[3]);
		Game.call("loadMap");
		assertTrue(standable(8, 76));
		assertFalse("wall", standable(8, 40));
		assertTrue(standable(100, 76));
		assertFalse("jar", standable(118, 76));
		assertFalse("box", standable(150, 100));
		Game.set("pushedRow", 0);
		Game.set("scrollX", 384);
		Game.set("cameraTile", 24);
		assertFalse("bar", standable(392 - 384, 100));
		Game.set("scrollX", 0);
		Game.set("cameraTile", 0);
		byte[][] tiles = Game.table("tileMap");
		tiles[4][1] = 28;
		assertFalse("tile 28 on the right", standable(4, 76));
		tiles[4][0] = 28;
		tiles[4][1] = 25;
		assertFalse("tile 28 on the left", standable(4, 76));
		// a lotus leaf on the stage 9 pond holds only with its skill
		Game.set("stage", 9);
		Game.call("loadMap");
		Game.set("scrollX", 160);
		Game.set("cameraTile", 10);
		assertFalse(standable(80, 84));
		Game.set("skills", new boolean[] {false, true, false});
		assertTrue(standable(80, 84));
		assertEquals(1, Game.bytes("playerState")[11]);
	}

	@Test
	public void doorsOpenByKindAndBarsByLever() throws Exception {
		Game.newGame();
		byte[][] doors = Game.table("doorTable");
		// the main gate of stage 1 stays shut
		goTo(1, 3, 48);
		Game.hold(UP, () -> Game.num("messageType") == 2, 3);
		assertEquals(4, doors[0][2]);
		Game.press(UP);
		// the one-way door of stage 4 is locked from inside, and opens from stage 3 below
		goTo(4, 26, 48);
		Game.hold(UP, () -> Game.num("messageType") == 2, 3);
		assertEquals(1, doors[3][2]);
		Game.press(UP);
		goTo(3, 26, 106);
		Game.hold(DOWN, () -> Game.num("gameState") == 16, 3);
		assertEquals(5, doors[3][2]);
		Game.until(() -> Game.num("stage") == 4 && Game.num("gameState") == 12, 40);
		assertEquals(0, doors[3][2]);
		// the red charm opens the bar at column 25 of stage 1, and is kept
		goTo(1, 24, 60);
		byte[][] items = ((byte[][][]) Game.get("itemLists"))[1];
		Game.call("addToList", items, 12);
		Game.useFirstItem();
		byte[][] bars = Game.table("doors");
		assertEquals(1, bars[0][3]);
		Game.until(() -> bars[0][2] == 0, 20);
		assertEquals(1, items[0][0]);
	}

	@Test
	public void furnaceTurnsCaughtGhostsIntoItems() throws Exception {
		Game.newGame();
		byte[][][] layers = (byte[][][]) Game.get("itemLists");
		goTo(1, 16, 48);
		Game.hold(RIGHT, () -> Game.num("messageType") == 7, 20);
		Game.press(SOFT_LEFT);
		assertEquals(12, Game.num("messageType"));
		Game.until(() -> Game.num("messageType") == 0, 10);
		Game.call("addToList", layers[3], 2);
		Game.call("addToList", layers[3], 2);
		Game.hold(RIGHT, () -> Game.num("messageType") == 7, 20);
		Game.press(SOFT_LEFT);
		assertEquals(8, Game.num("messageType"));
		Game.press(SOFT_LEFT);
		assertEquals(0, layers[3][0][0]);
		assertArrayEquals(new byte[] {1, 2}, layers[1][1]);
	}

	@Test
	public void addToListCountsAndRemoveFromListShifts() throws Exception {
		Game.mainMenu();
		byte[][] list = new byte[4][2];
		assertTrue((Boolean) Game.call("addToList", list, 5));
		Game.call("addToList", list, 5);
		Game.call("addToList", list, 7);
		assertEquals(2, list[0][0]);
		assertArrayEquals(new byte[] {5, 2}, list[1]);
		assertArrayEquals(new byte[] {7, 1}, list[2]);
		byte[][] single = new byte[3][1];
		Game.call("addToList", single, 3);
		Game.call("addToList", single, 3);
		assertEquals(1, single[0][0]);
		assertFalse((Boolean) Game.call("removeFromList", list, 1));
		assertArrayEquals(new byte[] {5, 1}, list[1]);
		Game.set("activeCount", 2);
		assertTrue((Boolean) Game.call("removeFromList", list, 1));
		assertEquals(1, list[0][0]);
		assertArrayEquals(new byte[] {7, 1}, list[1]);
		assertEquals(1, Game.num("activeCount"));
	}

	@Test
	public void saveGameWritesWhatLoadGameReads() throws Exception {
		Game.newGame();
		Game.mainMenu();
		Game.set("storyStep", 13);
		Game.set("stage", 7);
		Game.set("scrollX", 160);
		short[] pos = Game.shorts("playerPos");
		pos[0] = 40;
		pos[1] = 70;
		byte[] player = Game.bytes("playerState");
		player[1] = 33;
		player[6] = 35;
		player[12] = 44;
		byte[][][] layers = (byte[][][]) Game.get("itemLists");
		Game.call("addToList", layers[1], 9);
		Game.call("addToList", layers[0], 1);
		Game.set("skills", new boolean[] {true, false, true});
		Game.bytes("actorFlags")[3] = 8;
		Game.shorts("bossPos")[0] = 300;
		Game.table("doorTable")[5][2] = 0;
		Game.table("doors")[1][2] = 0;
		Game.set("bossCountdown", 2);
		Game.set("enemyKinds", 4);
		Game.table("itemData")[3][3] = 1;
		Game.set("altMode", true);
		Game.call("saveGame");
		Game.call("reset");
		Game.mainMenu();
		Game.set("altMode", false);
		Game.set("enemyKinds", 0);
		Game.call("loadGame");
		assertEquals(13, Game.num("storyStep"));
		assertEquals(7, Game.num("stage"));
		assertEquals(10, Game.num("cameraTile"));
		assertEquals(70, pos[1]);
		assertEquals(33, player[1]);
		assertEquals(35, player[6]);
		assertEquals(44, player[12]);
		assertEquals(9, layers[1][1][0]);
		assertEquals(1, layers[0][0][0]);
		assertTrue(((boolean[]) Game.get("skills"))[2]);
		assertEquals(8, Game.bytes("actorFlags")[3]);
		assertEquals(300, Game.shorts("bossPos")[0]);
		assertEquals(0, Game.table("doorTable")[5][2]);
		assertEquals(0, Game.table("doors")[1][2]);
		assertEquals(2, Game.num("bossCountdown"));
		assertEquals(4, Game.num("enemyKinds"));
		assertEquals(1, Game.table("itemData")[3][3]);
		assertTrue((Boolean) Game.get("altMode"));
	}

	@Test
	public void helpPagesBreakAtAmpersandsAndJoinPunctuation() throws Exception {
		Game.mainMenu();
		int perLine = 100 / Game.num("charWidth");
		int lines = 100 / (Game.num("fontHeight") + 2);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			text.append("国".repeat(perLine)).append('，');
		}
		text.append("甲&乙&丙");
		Game.set("description", text.toString());
		Game.set("title", "帮助");
		Game.call("computePageCount", 100, 100);
		assertEquals(2, Game.num("helpPageCount"));
		short[] starts = (short[]) Game.get("pageStarts");
		assertEquals(lines * (perLine + 1), starts[1]);
		Image page = Image.createImage(128, 128);
		int[] pixel = new int[1];
		Game.call("drawPage", page.getGraphics(), 13, 26, 100, 100, 0);
		page.getRGB(pixel, 0, 1, 121, 122, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
		Game.call("drawPage", page.getGraphics(), 13, 26, 100, 100, 1);
		page.getRGB(pixel, 0, 1, 121, 122, 1, 1);
		assertNotEquals(0xff0000, pixel[0] & 0xffffff);
		page.getRGB(pixel, 0, 1, 121, 14, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}

	@Test
	public void reduceHealthEndsInGameOver() throws Exception {
		Game.newGame();
		byte[] player = Game.bytes("playerState");
		Game.awaitFrameEnd();
		Game.call("reduceHealth", 9);
		assertEquals(40, player[1]);
		Game.call("reduceHealth", 25);
		assertEquals(38, player[1]);
		Game.call("reduceHealth", 1000);
		assertEquals(0, player[1]);
		assertTrue((Boolean) Game.get("busy"));
		Game.until(() -> Game.num("mode") == 55, 20);
		Game.awaitFrameEnd();
		Game.set("frameCount", 5);
		Game.call("reduceHealth", 50);
		assertEquals(5, Game.num("frameCount"));
		// once the bars close, the main menu follows, without 返回, and 开始 starts afresh
		Game.until(() -> Game.num("mode") == 3, 60);
		assertFalse((Boolean) Game.get("exitRequested"));
		Game.press(SOFT_LEFT);
		Game.until(() -> Game.num("mode") == 10, 20);
		assertEquals(40, player[1]);
	}

	@Test
	public void continueWithNoSaveStartsANewGame() throws Exception {
		Game.mainMenu();
		for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
			RecordStore.deleteRecordStore(name);
		}
		Game.set("storyStep", 9);
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		Game.until(() -> Game.num("mode") == 10, 10);
		assertEquals(1, Game.num("stage"));
		assertEquals(0, Game.num("storyStep"));
	}
}
