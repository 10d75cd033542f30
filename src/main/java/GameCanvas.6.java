import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	private Image[] images;
	private int screenWidth = getWidth(); // 屏幕宽
	private int screenHeight = getHeight(); // 屏幕高

	private int charWidth = font.charWidth('国');

	private boolean soundOn = true;

	private int frameCount = 0; // 帧数
	private byte attackType = 0;
	private byte messageTimer = 0;
	private byte attackParam = 0;
	private boolean attacking = true;
	private byte caseFlag = 0;

	private byte[][] tileMap = new byte[8][32]; // 地图行列
	/**
	 * 32 columns / 4 = 8.
	 */
	private byte tileGroupSize = (byte) (tileMap[0].length / 4);
	private int scrollX = 0;
	private byte cameraTile = 0;
	private byte counterB = 0;

	private byte[][] doorTable;
	private byte[][] bonusMap;
	private byte[][] mapData;

	// 地图号，桥的y格，桥的x格
	private byte[][] bridgeTable = { { 1, 4, 19 }, { 4, 4, 18 },
			{ 5, 4, 4 }, { 7, 4, 10 }, { 9, 7, 6 }, { 11, 2, 8 } };
	private byte[][] doors = { { 1, 25, 48, 0, 7 }, { 5, 15, 48, 0, 7 },
			{ 9, 10, 48, 0, 4 } };

	private byte[][] itemTable = new byte[28][4];

	private byte[][] monsterTable = new byte[8][4];
	private byte activeProjectile = 0;

	private byte stage2; // 当前在第几地图

	private byte[][] weaponTable = { { 5, 5, 26, 0 }, { 8, 4, 31, 0 },
			{ 9, 3, 31, 0 }, { 10, 4, 26, 0 }, { 10, 4, 30, 0 },
			{ 11, 1, 2, 0 }, { 11, 1, 13, 0 } };

	private byte[] playerState = new byte[15];
	private short[] playerPos = new short[3];
	private byte playerHeight = 16; // 角色高

	private short[] actorTimer = new short[6];
	private boolean[] flags = new boolean[3];
	private byte[] actorFlags = new byte[6];
	private short[] bossPos = new short[2];

	private byte[] cursor = new byte[2];
	private byte[] cooldowns = new byte[5];

	private byte[][] enemyTypes;
	private byte bossPhase = 0;
	private byte[][] actorSlots = new byte[10][14];

	private byte lastRow = (byte) (actorSlots.length - 1); // 最后行

	private short[][] actorPos = new short[actorSlots.length][3];

	private byte[][] bullets = new byte[20][3];

	private byte[] inventory = new byte[8];

	private boolean isEnable;
	private byte enemyKinds;
	private byte gameState = 11;
	private static final byte ITEM_LIMIT = 21;
	private byte mode;
	private byte nextMode;
	private String[] menuLabels = { "开  始", "继  续", "帮  助", "", "关  于", "退  出" };
	private String description;
	private byte battleTurn = 0;
	private byte attackIndex = 0;
	private byte charIndex = 0;
	private byte moveSign = 0;

	private byte[][][] mapLayers = new byte[4][][];

	private byte subStage;
	private byte armorLevel;

	private byte category;
	
	private byte countdown;

	private byte activeCount;

	private byte idleCounter;

	private byte[] args = new byte[2];
	private byte difficulty = 0;

	private boolean dialogOpen = false;
	private boolean canSave = false;
	
	private StringBuffer messageBuffer = new StringBuffer(); // 提示条

	private byte stage = 0;
	private int auxCounter = 0;

	private byte chapter = 0;

	private byte[][] attributeData;

	private void reset() {
		for (int i = 0; i < itemTable.length; i++) {
			for (int j = 0; j < 4; j++) {
				itemTable[i][j] = 0;
			}
		}
		weaponTable = new byte[][] { { 5, 5, 26, 0 }, { 8, 4, 31, 0 },
				{ 9, 3, 31, 0 }, { 10, 4, 26, 0 }, { 10, 4, 30, 0 },
				{ 11, 1, 2, 0 }, { 11, 1, 13, 0 } };
		setMode((byte) 10);
		gameState = 11;
		playerPos[0] = 8;
		playerPos[1] = 60;
		flags[1] = flags[2] = false;
		flags[0] = false;
		stage2 = 1;
		cameraTile = 0;
		scrollX = cameraTile * 16;
		playerState[1] = playerState[12] = 40;
		playerState[2] = 6;
		playerState[4] = 1;
		playerState[6] = 30;
		playerState[11] = -1;
		playerState[13] = -1;
		cooldowns[1] = 0;
		chapter = 5;

		actorFlags[0] = 0;
		bossPos[0] = 48;
		bossPos[1] = 60;

		actorFlags[3] = 1;
		// All slots are cleared before allocateSlot runs, so the two starting actors get slots 0
		// and 1.
		for (int i = 0; i < actorSlots.length; i++) {
			actorSlots[i][7] = 0;
		}

		bullets[0][0] = 0;
		allocateSlot(0, -20, 66, false);
		allocateSlot(1, -20, 86, false);
		if (images[10] == null) {
			loadImage2(10);
		}
		enemyKinds = 2;
		difficulty = 0;
		cooldowns[0] = 5;
		for (int i = 0; i < mapLayers.length; i++) {
			// Each layer's [0][0] is cleared, so the layer arrays must already exist before
			// reset().
			mapLayers[i][0][0] = 0;
		}
		bossPhase = 0;
		for (int i = 0; i < doors.length; i++) {
			doors[i][2] = 48;
		}

		loadResources(); 
	}

	private boolean isPlaying() {
		return isEnable;
	}

	// kind: -1 玩家, >=0 怪物序号, -2/-3 特殊检测
	private boolean canStandAt(int x, int y, int kind) {	
		boolean valid = true;
		if (kind != -2) {
			if (x < -2 || x + 16 > screenWidth) {
				return false;
			}
		}
		// Stands are tested only while the hitbox lies inside the map. Tiles are 16 px and are
		// sampled at x+4 and x+12, so a 16 px sprite may overhang a wall by 4 px on each side.
		if (x + scrollX >= 0 && (x + 16 + scrollX) / 16 <= tileMap[0].length) {
			if (stage2 <= 8) {
				y += 2;
			}
			if (kind == -2) {
				y -= 6;
			}
			byte row = (byte) (y / 16);// 行
			byte colLeft = (byte) ((x + 4 + scrollX) / 16);// 列
			byte colRight = (byte) ((x + 12 + scrollX) / 16);// 列
			if (row < tileMap.length) {
				if (colLeft < tileMap[row].length) {
					if (colRight < tileMap[row].length) {
						int unused1 = 0;
						int unused2 = 0;

						byte tileLeft = tileMap[row][colLeft];
						byte tileRight = tileMap[row][colRight];

						if (stage2 > 8) {
							tileLeft += 29;
							tileRight += 29;
						}

						// For maps after 8, stored tiles are shifted by 29 into the same
						// numbering. Walkable values are 25..41 except 28, and anything else
						// clears valid.
						if (tileLeft < 25 || tileLeft > 41 || tileLeft == 28) {
							valid = false;
							if (kind == -1 && flags[0] && isPlaying()) {
								if (tileLeft == 23 || tileLeft == 24) {
									if (tileMap[row][colLeft - 1] == 23
											|| tileMap[row][colLeft - 1] == 24) {
										setAnimation(16, 0);
									} else {
										playerState[7] = 4;
										playerState[10] = 0;
									}
								}
							}
						}
						if (tileRight < 25 || tileRight > 41 || tileLeft == 28) {
							valid = false;
							if (kind == -1 && flags[0]
									&& isPlaying()) {
								if (tileRight == 23 || tileRight == 24) {
									if (tileMap[row][colRight + 1] == 23
											|| tileMap[row][colRight + 1] == 24) {
										setAnimation(16, 0);
									} else if (attackType != 16) {
										playerState[7] = 4;
										playerState[10] = 0;
									}
								}
							}
						}

						if (kind >= 0) {
							row = (byte) ((y + 13) / 16);
							if (row >= tileMap.length || tileMap[row][colLeft] == 0) {
								valid = false;
							}
							for (int j = 0; j < mapData.length; j++) {
								if (mapData[j][0] == stage2) {
									if (rectsOverlap(x + scrollX, y, 16, 10, mapData[j][2] * 16 + 6,
											mapData[j][1] * 16 + 6, 4, 4)) {
										valid = false;
										break;
									}
								}
							}
						}

						if (flags[1]) {
							playerState[11] = -1;
							for (int j = 0; j < bonusMap.length; j++) {
								// bonusMap must stay sorted by map number in column 0, because the
								// scan stops at the first later map.
								if (bonusMap[j][0] > stage2) {
									break;
								}
								if (bonusMap[j][0] >= stage2
										&& bonusMap[j][2] >= cameraTile
										&& bonusMap[j][2] <= cameraTile
												+ tileGroupSize
										&& bonusMap[j][3] != 2) {

									if (bonusMap[j][1] == row
											&& bonusMap[j][2] == (x + 8 + scrollX) / 16) {
										// A matching bonus cell makes the spot standable even
										// where the tile test failed, and its row index is kept in
										// playerState[11].
										valid = true;
										playerState[11] = (byte) j;
										break;
									}
								}
							}
						}

						// Kind -3 tests only tiles and bonus cells. The recursive calls below rely
						// on this to stop before objects and avoid recursing again.
						if (kind == -3) {
							return valid;
						}
						int hitW = 12;
						int hitH = 5;
						if (kind != -1) {
							hitH = 10;
						}
						if (valid) {
							x += scrollX;
							y += 3;
							// Row 0 of itemTable holds the item count in [0][0]. Items are rows
							// 1..count, with tile row in [0] and tile column in [1].
							for (int idx = 1; idx <= itemTable[0][0]; idx++) {
								if ((itemTable[idx][2] != 0
										&& itemTable[idx][2] != 10
										|| itemTable[idx][3] < 1)
										&& rectsOverlap(x, y, hitW, hitH,
												itemTable[idx][1] * 16 + 2,
												itemTable[idx][0] * 16 + 4, 12,
												12)) {
									valid = false;

									if (kind == -1) {
										if (itemTable[idx][2] == 10) {
											itemTable[idx][3] = 1;
											int entry = 0;
											if (stage2 == 5) {
												entry = 10;
												weaponTable[0][3] = 1;
												args[0] = 10;
											} else if (stage2 == 8) {
												entry = 8;
												weaponTable[1][3] = 1;
												args[0] = 8;
											}
											addEntry(mapLayers[1], entry);
											args[1] = 1;
											setAnimation(13, 0);
										}
									}
									break;
								}
							}
						}

						if (valid) {
							int idx = 0;
							while (idx < doors.length) {
								// The door box grows upward from bottom row [4] by height [2].
								// {1,25,48,0,7} gives x=400, y=112-48=64, and a box 16 wide and 64
								// high.
								if (doors[idx][0] == stage2
										&& rectsOverlap(x, y, hitW, hitH,
												doors[idx][1] * 16,
												doors[idx][4] * 16
														- doors[idx][2], 16,
												doors[idx][2] + 16)) {
									valid = false;
									// Animation 9 starts only while the door height is still 48,
									// which reset() restores.
									if (doors[idx][2] == 48 && kind == -1
											&& isPlaying()) {
										setAnimation(9, 0);
									}
									break;
								}
								idx++;
							}
						}

						// 桥
						if (valid) {
							for (int idx = 0; idx < bridgeTable.length; idx++) {
								// bridgeTable is also sorted by map number. The 30 px box starting
								// 1 px in spans two tiles.
								if (bridgeTable[idx][0] >= stage2) {
									if (bridgeTable[idx][0] > stage2) {
										break;
									}
									if (rectsOverlap(x, y, hitW, hitH,
											bridgeTable[idx][2] * 16 + 1,
											bridgeTable[idx][1] * 16, 30, 16)) {
										valid = false;
										if (kind == -1) {
											setAnimation(7, 1);
										}
										break;
									}
								}
							}
						}

						if (valid) {
							int idx = 1;
							// monsterTable[0][0] holds the monster count. kind != idx keeps a
							// monster from blocking itself. Only the first monster the player
							// touches is stored in activeProjectile.
							while (idx <= monsterTable[0][0]) {
								if (kind != idx) {
									if (rectsOverlap(x, y, hitW, hitH,
											monsterTable[idx][3] * 16 + 1,
											monsterTable[idx][2] * 16 + 3, 14,
											12)) {
										if (kind == -1) {
											if (activeProjectile == 0) {
												activeProjectile = (byte) idx;
											}
										}
										valid = false;
										break;

									}
								}
								idx++;
							}
						}
						// actorFlags[3] holds the map the boss stands on.
						if (valid && actorFlags[3] == stage2
								&& rectsOverlap(x, y, hitW, hitH,
										bossPos[0] + 2, bossPos[1] + 14, 12, 6)) {
							valid = false;
						}

						if (valid) {
							if (kind == -1 && stage2 > 8) {

								// Maps after 8, and kind -2, also need the spot 4 px lower to pass
								// the tile and bonus tests.
								valid = canStandAt(x - scrollX, y + 4, -3);
							} else if (kind == -2) {
								valid = canStandAt(x - scrollX, y + 4, -3);
							}
						}
						return valid;
					}
				}
			}
			return false;
		}
		return false;
	}

	private void switchState(int turn, int sign) {
		// The state being left is saved in charIndex before state 15 replaces it.
		charIndex = gameState;
		gameState = 15;
		attackIndex = 0;
		battleTurn = (byte) turn;
		moveSign = (byte) sign;
	}

	private void runTrigger() {
		auxCounter = attributeData[difficulty][2];
		canSave = false;

		dialogOpen = true;
		gameState = 14;
		frameCount = 0;
		messageBuffer.delete(0, messageBuffer.length());
		resetCounters();
		playerState[8] = 0;
		playSound(0, 0);
	}

	private boolean findNearTile() {
		boolean found = false;
		// Near the top edge (feet at y 66 or above) doors of the current map are searched. Near
		// the bottom edge doors of the next map are searched. A door matches over 17 px, from its
		// tile's left edge to the next tile's left edge inclusive.
		int x = playerPos[0] + scrollX;
		if (playerPos[1] + playerHeight <= 66) {
			for (int j = 0; j < doorTable.length; j++) {
				if (doorTable[j][0] > stage2) {
					break;
				}
				if (doorTable[j][0] == stage2
						&& (x >= doorTable[j][1] * 16 && x <= doorTable[j][1] * 16 + 16)) {
					counterB = (byte) j;
					return true;
				}
			}
		} else if (playerPos[1] + 22 >= screenHeight) {
			for (int j = 0; j < doorTable.length; j++) {
				if (doorTable[j][0] > stage2 + 1) {
					break;
				}
				if (doorTable[j][0] == stage2 + 1
						&& (x >= doorTable[j][1] * 16 && x <= doorTable[j][1] * 16 + 16)) {
					counterB = (byte) j;
					return true;
				}
			}
		}
		return found;
	}

	private void setAnimation(int type, int param) {
		attacking = true;
		attackType = (byte) type;
		attackParam = (byte) param;
		messageTimer = 0;
		if (param == 2) {
			caseFlag = 0;
		}
		resetCounters();
	}

	private void resetCounters() {
		playerState[7] = 0;
		actorTimer[4] = 0;
		// Derived from playerState[4]. With 1 this gives 4+2=6, the same value reset() stores.
		playerState[2] = (byte) (4 + playerState[4] * 2);
		actorTimer[5] = 0;

	}

	private void drawRoundBox(Graphics graphics, int x, int y, int width,
			int height, int style) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		int radius = 10;
		switch (style) {
		case 0:
			// Style 0 is translucent black and style 3 translucent white, both through the Nokia
			// ARGB call. Style 3 gets a yellow border and the others white. Other style values
			// keep the current color.
			directGraphics.setARGBColor(0x90000000);
			break;
		case 1:
			graphics.setColor(0);
			break;
		case 2:
			graphics.setColor(0x00FFFFFF);
			break;
		case 3:
			directGraphics.setARGBColor(0xE0FFFFFF);
			break;
		}
		// The clip is reset to the full screen before drawing, so any earlier clip is dropped.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRoundRect(x, y, width, height, radius, radius);
		if (style == 3) {
			graphics.setColor(0x00FFFF00);// frame 黄
		} else {
			graphics.setColor(0x00FFFFFF);// frame 白
		}
		graphics.drawRoundRect(x, y, width, height, radius, radius);
		graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, radius,
				radius);
	}

	/**
	 * Four nested 1 px outlines: black, two gold shades, then black.
	 */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(0x00EFCE42);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(0x00C69C10);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(0);
		graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
	}

	private void drawWrappedText(Graphics graphics, String text, int x, int y,
			int width, int height) {
		int lineX = x;
		int lineY = y;
		byte units = 0;
		byte index = 0;
		// Every non-space character counts 2 units, so units stays even. A line breaks after cols
		// non-space characters, and spaces ride along free. Width 120 with charWidth 12 gives cols
		// 10 and a break when units reaches 20. If width < charWidth, cols is 0 and every
		// character gets its own line.
		byte cols = (byte) (width / charWidth);
		while (index < text.length()) {
			if (text.charAt(index) != ' ') {
				units += 2;
			}
			index++;
			if (units >= cols * 2 - 1) {
				if (units == cols * 2 - 1 && index < text.length()) {
					text.charAt(index);
				}
				graphics.drawString(text.substring(0, index), lineX, lineY, 0);

				// Lines are 13 px apart.
				lineY += 13;
				units = 0;
				text = text.substring(index);
				index = 0;
			}
		}
		if (index > 0) {
			graphics.drawString(text, lineX, lineY, 0);
		}
	}

	private void drawArrow(Graphics graphics, int x, int y, int dir, int color) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Dir 0 points up, 1 down and 2 right. Any other value draws nothing.
		switch (dir) {
		case 0:
			directGraphics.fillTriangle(x, y, x + 2, y - 5, x + 4, y, color);
			break;
		case 1:
			directGraphics.fillTriangle(x, y, x + 2, y + 5, x + 4, y, color);
			break;
		case 2:
			directGraphics.fillTriangle(x, y, x + 4, y + 4, x, y + 8, color);
			break;
		}
	}

	private void setMode(byte next) {
		// 15 is the transition mode. The target mode waits in nextMode, and frameCount restarts
		// the transition.
		mode = 15;
		this.nextMode = next;
		frameCount = 0;
		if (next == 3) {
			cursor[0] = 0;
		}
	}

	private void releaseImages(byte mode) {
		this.mode = mode;
		switch (this.mode) {
		// Mode 10 keeps one image set for maps up to 8 and the other set for later maps, freeing
		// the unused one. Mode 30 frees both sets and loads 22 and 26.
		case 10:
			images[22] = null;
			images[26] = null;
			if (stage2 <= 8) {
				images[1] = null;
				images[16] = null;
				images[28] = null;
				loadImage2(0);
				loadImage2(15);
			} else {
				images[0] = null;
				images[15] = null;
				loadImage2(1);
				loadImage2(16);
				loadImage2(28);
			}
			break;
		case 30:
			images[0] = null;
			images[1] = null;
			images[15] = null;
			images[16] = null;
			loadImage2(22);
			loadImage2(26);
			idleCounter = 0;
			activeCount = 1;
			countdown = 1;
			subStage = 0;
			armorLevel = 0;
			category = 0;
			break;
		}
	}

	private void drawWrappedText(Graphics graphics, String text, int x, int y,
			int maxUnits) {
		int lineX = x;
		int lineY = y;
		byte units = 0;
		byte index = 0;
		// Same wrapping as above, but the line length is given directly in characters (maxUnits)
		// instead of pixels.
		while (index < text.length()) {
			if (text.charAt(index) != ' ') {
				units += 2;
			}
			index++;
			if (units >= maxUnits * 2 - 1) {
				if (units == maxUnits * 2 - 1 && index < text.length()) {
					text.charAt(index);
				}
				graphics.drawString(text.substring(0, index), lineX, lineY, 0);
				lineY += 13;
				units = 0;
				text = text.substring(index);
				index = 0;
			}
		}
		if (index > 0) {
			graphics.drawString(text, lineX, lineY, 0);
		}
	}

	private void drawStatusIcon(Graphics graphics, int who, int icon) {
		int unused1 = 0;
		int unused2 = 0;
		short x;
		int y;
		if (who == -1) {
			x = playerPos[0];
			y = playerPos[1];
		} else if (who == -2) {
			x = bossPos[0];
			y = bossPos[1];
		} else {
			x = actorPos[who][0];
			// An actor's icon is raised by 70% of its height value plus its type's [5] offset. A
			// height of 60 lifts it by 42 px.
			y = actorPos[who][1] - actorPos[who][2] * 7 / 10
					- enemyTypes[actorSlots[who][0]][5];
		}
		if (icon != 7) {
			drawSprite(graphics, 7, x + 10, y - 6, 7, 1, icon);
		} else {
			drawSprite(graphics, 7, x + 10, y - 6, 7, 1, 6);
			drawSprite(graphics, 7, x + 21, y - 6, 7, 1, 6);
		}

	}

	private byte allocateSlot(int type, int x, int y, boolean silent) {
		byte found = -1;
		int slot = 0;
		// The loop never reaches the last row, so lastRow is used only when silent redirects
		// there. Even then some other row must still be free.
		while (slot < actorSlots.length - 1) {
			if (actorSlots[slot][7] == 0) {
				if (silent) {
					slot = lastRow;
				}
				actorSlots[slot][0] = (byte) type;
				actorSlots[slot][1] = enemyTypes[type][1];

				actorSlots[slot][5] = actorSlots[slot][4] = actorSlots[slot][8] = actorSlots[slot][9] = 0;
				actorSlots[slot][7] = 1;
				actorSlots[slot][11] = -1;
				actorPos[slot][0] = (short) x;
				actorPos[slot][1] = (short) y;
				// Types 3 and 4 start at height 60 unless silent. A silent 3 or 4 keeps whatever
				// height the slot had.
				if (type == 3 || type == 4)
				{
					if (!silent) {
						actorPos[slot][2] = 60;
					}
				} else {
					actorPos[slot][2] = 0;
				}
				if (type == 7) {
					// Type 7 takes four extra type-6 slots, keeping their indices in
					// inventory[0..3].
					for (int j = 0; j < 4; j++) {
						inventory[j] = allocateSlot(6, 0, 0, false);
						actorSlots[inventory[j]][5] = 6;
					}
					inventory[4] = 24;
					inventory[5] = 0;
					inventory[6] = 4;
				}
				int imageIndex = 0;
				switch (type) {
				case 0:
				case 1:
				case 6:
					imageIndex = 10;
					break;
				case 2:
					imageIndex = 12;
					break;
				case 3:
					imageIndex = 9;
					break;
				case 4:
					imageIndex = 8;
					break;
				case 5:
					imageIndex = 11;
					break;
				case 7:
					imageIndex = 19;
					break;
				}

				if (images[imageIndex] == null) {
					loadImage2(imageIndex);
				}
				found = (byte) slot;
				break;
			}
			slot++;
		}
		// The sound plays even when no slot was free and -1 is returned.
		if (!silent) {
			playSound(1, 0);
		}
		return found;
	}

	private boolean isBlocked(int left, int top, int right, int bottom) {
		boolean blocked = false;
		if (rectsOverlap(playerPos[0], playerPos[1] + playerHeight, 16, 7, left,
				right, top, bottom)) {
			blocked = true;
		}
		return blocked;
	}

}
