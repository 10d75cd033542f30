import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * One test for each job of shared/jobs.md, through the MIDlet as zhongkui joins it. The first two
 * start at the title; the exit is in zhongkuiExitTest, which runs last because it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53, STAR = 42, POUND = 35;

	@Test
	public void job01LaunchRunsTheIntroIntoTheTitle() throws Exception {
		Game.start();
		assertEquals(Arrays.asList((byte) 0, (byte) 1, (byte) 2), Game.modesSeen);
		// 100.png, the title picture, stands at the top of the screen
		assertEquals(0xb41414, Game.titleScreen[40 * 128 + 64] & 0xffffff);
		assertEquals(2, Game.num("mode"));
	}

	@Test
	public void job02MainMenuWrapsAndShowsTheSoundEntry() throws Exception {
		Game.start();
		Game.press(SOFT_LEFT);
		assertEquals(3, Game.num("mode"));
		for (int i = 0; i < 6; i++) {
			Game.press(DOWN);
		}
		assertEquals(0, Game.num("loadStatus"));
		Game.press(UP);
		assertEquals(5, Game.num("loadStatus"));
		Game.press(UP);
		Game.press(UP);
		int[] soundOn = Arrays.copyOfRange(Game.screen(), 64 * 128, 78 * 128);
		Game.press(SOFT_LEFT);
		assertFalse((Boolean) Game.get("soundOn"));
		Game.frames(1);
		assertFalse(Arrays.equals(soundOn, Arrays.copyOfRange(Game.screen(), 64 * 128, 78 * 128)));
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		assertTrue((Boolean) Game.get("soundOn"));
	}

	@Test
	public void job03NewGameWalksScrollsAndPushesABox() throws Exception {
		Game.newGame();
		assertEquals(1, Game.num("stage"));
		// the wall above row 4 stops the walk up
		Game.hold(UP, () -> true, 1);
		Game.frames(3);
		assertTrue(Game.y() + 18 >= 64);
		Game.hold(RIGHT, () -> Game.worldX() >= 64, 50);
		Game.hold(DOWN, () -> Game.y() >= 78, 20);
		Game.hold(RIGHT, () -> Game.table("npcTable")[1][3] > 10, 80);
		Game.hold(RIGHT, () -> Game.num("scrollX") > 0, 80);
		assertEquals(6, Game.table("npcTable")[1][2]);
	}

	@Test
	public void job04FightStrikesAJarAndTheEnemyHitsBack() throws Exception {
		Game.newGame();
		// 0 throws the hook once it is learned
		Game.press(KEY_0);
		assertEquals(0, Game.bytes("playerState")[7]);
		Game.set("skills", new boolean[] {false, false, true});
		Game.press(KEY_0);
		assertEquals(3, Game.bytes("playerState")[7]);
		Game.until(() -> Game.bytes("playerState")[7] == 0, 20);
		Game.set("random", new Random() {
			public int nextInt() {
				return 1;
			}
		});
		Game.hold(RIGHT, () -> Game.worldX() >= 112, 60);
		Game.press(KEY_5);
		Game.until(() -> Game.table("itemTable")[1][3] != 0, 10);
		byte[][] actors = Game.table("actorSlots");
		Game.until(() -> actors[0][7] == 1, 10);
		assertEquals(1, actors[0][0]);
		int fullBar = Game.pixel(55, 11);
		// walking into the enemy's feet costs health
		Game.hold(DOWN, () -> Game.bytes("playerState")[1] < 40, 40);
		// the HUD bar loses its last red cell
		Game.frames(1);
		assertNotEquals(fullBar, Game.pixel(55, 11));
	}

	@Test
	public void job05StagesDoorsKeysAndTravel() throws Exception {
		Game.newGame();
		// down off the bottom of stage 1 through the open door of stage 2
		Game.hold(DOWN, () -> Game.y() >= 102, 20);
		Game.hold(RIGHT, () -> Game.worldX() >= 194, 60);
		Game.hold(DOWN, () -> Game.num("stage") == 2, 30);
		Game.until(() -> Game.num("gameState") == 12, 30);
		// the door to stage 3 wants the copper key
		Game.hold(LEFT, () -> Game.worldX() <= 100, 60);
		Game.hold(DOWN, () -> Game.num("messageType") == 2, 30);
		assertEquals(3, Game.table("doorTable")[2][2]);
		Game.press(KEY_5);
		Game.call("addToList", ((byte[][][]) Game.get("itemLists"))[1], 5);
		Game.useFirstItem();
		Game.until(() -> Game.num("mode") == 10 && Game.num("messageType") == 1, 10);
		assertEquals(0, Game.table("doorTable")[2][2]);
		Game.press(KEY_5);
		Game.hold(DOWN, () -> Game.num("stage") == 3, 30);
		// the travel marker of stage 1 asks, and yes moves the player to stage 5
		Game.newGame();
		Game.hold(RIGHT, () -> Game.worldX() >= 26, 10);
		Game.hold(DOWN, () -> Game.num("messageType") == 3, 20);
		Game.press(SOFT_LEFT);
		Game.until(() -> Game.num("stage") == 5 && Game.num("gameState") == 12, 10);
		assertEquals(2, Game.worldX() / 16);
		// the marker of stage 9 leads into stage 8, which is drawn with the first image set
		Game.awaitFrameEnd();
		Game.set("stage", 9);
		Game.call("releaseImages", (byte) 10);
		RulesTest.goTo(9, 2, 70);
		Game.hold(DOWN, () -> Game.num("messageType") == 3, 10);
		Game.press(SOFT_LEFT);
		Game.until(() -> Game.num("stage") == 8 && Game.num("gameState") == 12, 10);
		assertNotNull(((Image[]) Game.get("images"))[0]);
	}

	@Test
	public void job06StoryDialogRewardAndEnding() throws Exception {
		Game.newGame();
		// the opening dialog's boss exit has run
		assertEquals(384, Game.shorts("bossPos")[0]);
		assertEquals(1, Game.num("storyStep"));
		// step 1 at column 20 of stage 1 gives the copper key
		Game.hold(UP, () -> Game.y() <= 48, 10);
		Game.hold(RIGHT, () -> Game.worldX() >= 176, 60);
		Game.hold(DOWN, () -> Game.y() >= 66, 10);
		Game.hold(RIGHT, () -> Game.num("gameState") == 14, 80);
		Game.until(() -> Game.get("messageBuffer").toString().startsWith("老管家："), 20);
		Game.until(() -> {
			if (Game.num("gameState") == 14 && Game.num("frameCount") > 5) {
				Game.call("keyPressed", KEY_5);
			}
			return Game.num("gameState") == 12;
		}, 100);
		byte[][] items = ((byte[][][]) Game.get("itemLists"))[1];
		assertEquals(1, items[0][0]);
		assertEquals(5, items[1][0]);
		assertEquals(13, Game.num("messageType"));
		// the last step, once the last boss has fallen, ends the story
		Game.set("storyStep", 19);
		Game.table("storySteps")[19][1] = -1;
		Game.table("storySteps")[19][0] = 1;
		Game.until(() -> {
			if (Game.num("gameState") == 14 && Game.num("frameCount") > 5) {
				Game.call("keyPressed", KEY_5);
			}
			return Game.num("mode") == 50;
		}, 200);
		Game.until(() -> Game.num("mode") == 70, 30);
		assertEquals("全剧终", ((String[]) Game.get("creditLines"))[11]);
		Game.until(() -> Game.num("mode") == 3, 200);
	}

	@Test
	public void job07StatusMenuUsesItems() throws Exception {
		Game.newGame();
		byte[][][] layers = (byte[][][]) Game.get("itemLists");
		// a 游魂 (type 1) is the first to die and be caught
		Game.awaitFrameEnd();
		Game.table("actorSlots")[(Byte) Game.call("allocateSlot", 1, 40, 80, false)][7] = 2;
		Game.until(() -> layers[2][0][0] == 1, 12);
		for (int i = 0; i < 3; i++) {
			Game.call("addToList", layers[1], 0);
		}
		Game.call("addToList", layers[1], 1);
		byte[] player = Game.bytes("playerState");
		player[1] = 10;
		// the first heal item brings its hint about the 1 key
		Game.until(() -> Game.num("messageType") == 15, 5);
		Game.press(KEY_5);
		Game.press(STAR);
		Game.until(() -> Game.num("mode") == 30, 5);
		Game.press(UP);
		assertEquals(4, Game.num("statusCursor"));
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		Game.press(SOFT_LEFT);
		assertEquals(3, Game.num("menuMode"));
		Game.press(SOFT_LEFT);
		assertEquals(16, player[1]);
		assertEquals(2, layers[1][1][1]);
		// attack up
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		Game.press(SOFT_LEFT);
		assertEquals(31, player[6]);
		// the ghost bag lists what was caught
		Game.press(SOFT_RIGHT);
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		assertEquals(1, Game.num("menuMode"));
		assertEquals(3, Game.num("category"));
		Game.press(SOFT_RIGHT);
		// its card under 鬼名片 shows its own name and cause of death
		Game.press(UP);
		StringBuilder drawn = new StringBuilder();
		J2SEMutableImage image = new J2SEMutableImage(128, 128);
		Graphics2D awt = ((BufferedImage) image.getImage()).createGraphics();
		awt.setClip(0, 0, 128, 128);
		Game.call("paint", new J2SEDisplayGraphics(awt, image) {
			public void drawString(String text, int x, int y, int anchor) {
				drawn.append(text);
				super.drawString(text, x, y, anchor);
			}
		});
		String[] ghost = ((String[][][]) Game.get("itemTexts"))[2][1];
		assertTrue(drawn.toString().contains("姓名：" + ghost[0]));
		assertTrue(drawn.toString().contains("死因：" + ghost[1]));
		Game.press(SOFT_RIGHT);
		Game.until(() -> Game.num("mode") == 10, 5);
		// 1 heals at once, then waits for its cooldown
		Game.press(KEY_1);
		assertEquals(22, player[1]);
		Game.press(KEY_1);
		assertEquals(22, player[1]);
		assertEquals(1, layers[1][1][1]);
	}

	@Test
	public void job08PauseSavesAndLeaves() throws Exception {
		Game.newGame();
		Game.press(SOFT_LEFT);
		assertEquals(60, Game.num("mode"));
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		assertEquals(10, Game.num("messageType"));
		Game.press(KEY_5);
		RecordStore store = RecordStore.openRecordStore("shenfa_zhongkui", false);
		assertNotNull(store.getRecord(1));
		store.closeRecordStore();
		Game.press(SOFT_LEFT);
		assertEquals(10, Game.num("mode"));
		Game.press(SOFT_LEFT);
		Game.press(UP);
		Game.press(SOFT_LEFT);
		assertEquals(3, Game.num("mode"));
	}

	@Test
	public void job09ContinueBringsTheSaveBack() throws Exception {
		Game.newGame();
		Game.hold(RIGHT, () -> Game.worldX() >= 90, 60);
		int x = Game.worldX();
		Game.press(SOFT_LEFT);
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		Game.set("messageType", 0);
		Game.newGame();
		Game.press(SOFT_LEFT);
		Game.press(UP);
		Game.press(SOFT_LEFT);
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		Game.until(() -> Game.num("mode") == 10 && Game.num("gameState") == 12, 30);
		assertEquals(x, Game.worldX());
		assertEquals(1, Game.num("storyStep"));
	}

	@Test
	public void job10MapShowsTheAreaAndUnlocksPages() throws Exception {
		Game.newGame();
		Game.press(POUND);
		assertEquals(40, Game.num("mode"));
		Game.press(RIGHT);
		assertEquals(0, Game.num("mapPage"));
		boolean dot = false;
		for (int i = 0; i < 3 && !dot; i++) {
			Game.frames(1);
			for (int p : Game.screen()) {
				dot |= (p & 0xffffff) == 0xff0000;
			}
		}
		assertTrue(dot);
		Game.set("storyStep", 11);
		Game.press(RIGHT);
		Game.press(RIGHT);
		assertEquals(2, Game.num("mapPage"));
		Game.press(POUND);
		Game.until(() -> Game.num("mode") == 10, 5);
	}

	@Test
	public void job11HelpPagesThroughHelpTxt() throws Exception {
		Game.mainMenu();
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(SOFT_LEFT);
		assertEquals(22, Game.num("mode"));
		assertTrue(Game.get("description").toString().startsWith("钟馗奉命"));
		int pages = Game.num("helpPageCount");
		assertTrue(pages >= 2);
		for (int i = 0; i < pages + 1; i++) {
			Game.press(DOWN);
		}
		assertEquals(pages - 1, Game.num("helpPage"));
		Game.press(UP);
		assertEquals(pages - 2, Game.num("helpPage"));
		Game.press(SOFT_LEFT);
		assertEquals(3, Game.num("mode"));
	}

	@Test
	public void job12AboutAndSound() throws Exception {
		Game.mainMenu();
		for (int i = 0; i < 4; i++) {
			Game.press(DOWN);
		}
		Game.press(SOFT_LEFT);
		assertEquals(23, Game.num("mode"));
		assertEquals("魂销聊斋", ((String[]) Game.get("labels"))[0]);
		Game.press(SOFT_LEFT);
		Sound[] sounds = (Sound[]) Game.get("sounds");
		Game.call("playSound", 0, 0);
		assertEquals(0, sounds[0].getState());
		for (int i = 0; i < 3; i++) {
			Game.press(DOWN);
		}
		Game.press(SOFT_LEFT);
		assertNotEquals(0, sounds[0].getState());
		Game.call("playSound", 1, 0);
		assertNotEquals(0, sounds[1].getState());
		for (int i = 0; i < 3; i++) {
			Game.press(DOWN);
		}
		Game.press(SOFT_LEFT);
		Game.call("playSound", 1, 0);
		assertEquals(0, sounds[1].getState());
	}

	@Test
	public void job13InterruptionWaitsForTheRightSoftKey() throws Exception {
		Game.newGame();
		Display display = Display.getDisplay(zhongkui.instance);
		display.setCurrent(new Form("call"));
		Game.until(() -> (Boolean) Game.get("backPending"), 20);
		display.setCurrent(Game.canvas);
		Game.frames(3);
		assertTrue((Boolean) Game.get("backPending"));
		assertEquals(0, Game.pixel(2, 2));
		Game.press(SOFT_RIGHT);
		assertFalse((Boolean) Game.get("backPending"));
		// the host pauses the MIDlet and starts it again; the same game thread goes on
		zhongkui.instance.pauseApp();
		zhongkui.instance.startApp();
		assertEquals(Game.thread, zhongkui.instance.thread);
		Game.frames(1);
	}
}
