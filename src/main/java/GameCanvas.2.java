import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose run() advances the whole game one frame at a time, on its own thread.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	private long frameTime;
	private RecordStore recordStore;
	private Image[] images;
	private Random random = new Random();
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	/**
	 * System face, plain style, small size.
	 */
	private static final Font smallFont = Font.getFont(0, 0, 8);
	private int frameCount = 0;
	private boolean busy;
	private byte attackType = 0;
	private byte subState = 0;
	private boolean backPending = false;
	private byte animFrame2;
	private byte[][] tileMap = new byte[8][32];
	private boolean altMode = false;
	/**
	 * 32 / 4 = 8 columns, the visible span used by the off-screen tests.
	 */
	private byte tileGroupSize = (byte) (tileMap[0].length / 4);
	private int scrollX = 0;
	private byte cameraTile = 0;
	private byte moveDir = 0;
	private int moveSpeed = 0;
	/**
	 * Distance thresholds; each one exceeded adds 2 to the camera speed.
	 */
	private byte[] slotOffsets = {6, 14, 22, 30};
	private byte areaIndex = 0;
	private byte counterB = 0;
	private byte currentRow = 0;
	private boolean idle = true;
	private byte[][] enemyData = new byte[10][3];
	private byte auxState;
	private byte[][] doorTable;
	private byte[][] bonusMap;
	private byte[][] mapData;
	private byte[][] doors = {{1, 25, 48, 0, 7}, {5, 15, 48, 0, 7}, {9, 10, 48, 0, 4}};
	private byte[][] itemTable = new byte[28][4];
	private byte[][] npcTable = new byte[8][4];
	private byte activeProjectile = 0;
	private byte actionCount = 0;
	private byte[] pendingPos = new byte[2];
	private byte encounterCount = 0;
	private byte stage2;
	private byte[][] itemData = {{5, 5, 26, 0}, {8, 4, 31, 0}, {9, 3, 31, 0}, {10, 4, 26, 0}, {10, 4, 30, 0}, {11, 1, 2, 0},
			{11, 1, 13, 0}};
	/**
	 * 0 speed, 2 frame, 3 input direction plus one, 4 facing (0 left, 1 right), 5 second-swing
	 * flag, 6 damage base, 7 action, 8 hit timer, 10 action counter, 11 bonusMap row underfoot (-1
	 * none), 14 exit index.
	 */
	private byte[] playerState = new byte[15];
	private byte effectTimer = 0;
	private boolean cutsceneActive;
	private boolean firstRun = true;
	/**
	 * Screen x, top y (feet at y + playerHeight) and hop height.
	 */
	private short[] playerPos = new short[3];
	/**
	 * Index 0 left, 1 right, 2 up, 3 down.
	 */
	private byte[][] directions = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
	private byte playerHeight = 16;
	private byte flashAlpha = 0;
	private byte killCount = 0;
	/**
	 * 0 tip x, 1 tip y, 2 length, 3 direction of travel, 5 caught row plus one, or -1 for an
	 * anchor.
	 */
	private short[] actorTimer = new short[6];
	private byte[] actorFlags = new byte[6];
	/**
	 * World coordinates; screen x is bossPos[0] - scrollX.
	 */
	private short[] bossPos = new short[2];
	/**
	 * Rows hold a column, a feet y and a facing.
	 */
	private byte[][] exits = {{20, 64, 1}, {27, 32, 0}, {11, 80, 1}, {19, 80, 0}};
	private byte[] cursor = new byte[2];
	private byte[] cooldowns = new byte[5];
	private boolean alive = false;
	private byte[][] enemyTypes;
	private byte bossPhase = 0;
	private byte[] bossPhaseRows = {6, 9, 12, 15, 19};
	/**
	 * Columns: 0 type, 1 health, 2 frame, 3 direction, 4 pattern step, 5 state, 6 facing (-1 or
	 * 1), 7 life (0 free, 1 live, 2..9 dying), 8 skip count, 9 hit-stun, 10 knockback sign, 11 (-1
	 * for none), 12 stun timer, 13 pattern.
	 */
	private byte[][] actorSlots = new byte[10][14];
	/**
	 * Row 9, which also shows the boss.
	 */
	private byte lastRow = (byte) (actorSlots.length - 1);
	/**
	 * Screen x, feet y and z per actor row.
	 */
	private short[][] actorPos = new short[actorSlots.length][3];
	private byte bulletSpeed = 6;
	private byte[][] bullets = new byte[20][3];
	private short[][] bulletPos = new short[bullets.length][3];
	private byte[][] effectData = new byte[5][3];
	private short[][] effectPos = new short[effectData.length][2];
	private short[] attackBox = new short[3];
	/**
	 * 0..3 minion rows (-1 empty), 4 adjusted by patterns 8 and 9, 5 a 0..11 cycle, 6 live minion
	 * count, 7 a flag set by pattern 9.
	 */
	private byte[] inventory = new byte[8];
	private byte attackIndex;
	private boolean gameStarted;
	/**
	 * 10 actors + 20 bullets + 4 rows; at most 33 are used (count row, player, 10 actors, 20
	 * bullets and the boss).
	 */
	private short[][] drawList = new short[actorSlots.length + bullets.length + 4][2];
	private byte enemyKinds;
	private byte gameState = 11;
	private static final byte MODE_GAME = 10;
	private static final byte MODE_LOAD = 21;
	private static final byte MODE_LOAD_ALT = 22;
	private byte mode;
	private byte stateFlag;
	private String[] menuLabels = {"\u5f00  \u59cb", "\u7ee7  \u7eed", "\u5e2e  \u52a9", "", "\u5173  \u4e8e", "\u9000  \u51fa"};
	private boolean exitRequested = false;
	private String message;
	private boolean transitioning = false;
	private byte battleTurn = 0;
	private byte animStep = 0;
	private byte charIndex = 0;
	private byte moveSign = 0;
	private byte menuIndex = 0;
	private byte[][][] mapLayers = new byte[4][][];
	private byte menuMode;
	private byte blinkState;
	private byte idleCounter;
	private byte difficulty = 0;
	private byte extraState = 0;
	private int stepCounter = 0;
	private byte chapter = 0;
	private byte[][] attributeData;
	private String[] creditLines;
	private Sound[] sounds = new Sound[3];
	private byte currentSound = -1;

	public void run() {
		// 150 ms per frame, about 6.7 frames per second.
		int frameSleep = 150;
		while (true) {
			try {
				long timer = System.currentTimeMillis();
				// While either flag is set, game logic and sound stay frozen, and only repaints
				// run, with a 150 ms wait between them.
				if (backPending || attackType != 0) {
					repaint();
					serviceRepaints();
					System.gc();
					synchronized (this) { wait(frameSleep); }
					continue;
				}
				
				// State 0 is playing in the Nokia Sound API, so the current sound is restarted
				// whenever it stops, which loops it.
				if(currentSound != -1) {
					if(sounds[currentSound].getState() != 0) {
						sounds[currentSound].play(1);
					}
				}

				switch (mode) {
					case 0:
						updateSplash();
						break;

					case 1:
						updateTitle();
						break;

					case 10: {
						animFrame2++;
						if (animFrame2 > 100)
							animFrame2 = 0;
						// Each entry keeps a random cell (x 0..15, y 0..29) for seven frames while
						// its counter runs from 6 down to 0, then a new cell is drawn.
						for (int i = 0; i < enemyData.length; i++) {
							if (enemyData[i][2] == 0) {
								enemyData[i][0] = (byte) (Math.abs(random.nextInt()) % 16);
								enemyData[i][1] = (byte) (Math.abs(random.nextInt()) % 30);
								enemyData[i][2] = 6;
							} else 
								enemyData[i][2]--;
						}
						
						if (activeProjectile != 0) {
							// A push runs for three frames. actionCount drops from 3 to 2 and then
							// to 1 with an 8-pixel step each, one 16-pixel tile in all. At 0 the
							// NPC's cell is committed.
							actionCount--;
							if(actionCount > 0) {
								pendingPos[0] += directions[encounterCount][0] * 8;
								pendingPos[1] += directions[encounterCount][1] * 8;
							} else {
								npcTable[activeProjectile][3] += directions[encounterCount][0];
								npcTable[activeProjectile][2] += directions[encounterCount][1];
								// An NPC pushed more than 4 columns from its home column returns
								// to its home cell.
								if(Math.abs(npcTable[activeProjectile][3] - npcTable[activeProjectile][1]) > 4) {
									npcTable[activeProjectile][2] = npcTable[activeProjectile][0];
									npcTable[activeProjectile][3] = npcTable[activeProjectile][1];
								}
								activeProjectile = 0;
								actionCount = 0;
								playerState[2] = 4;
								if (playerState[4] == 1)
									playerState[2] = 6;
							}
						}
						
						// NPC rows start at 1, and row 0 column 0 holds the count. Columns 0 and 1
						// are the home row and column; columns 2 and 3 are the current row and
						// column.
						for (int i = 1; i <= npcTable[0][0]; i++) {
							// An NPC is sent home only when its home and current columns are both
							// outside cameraTile..cameraTile+tileGroupSize, and only if no other
							// NPC sits on its home cell.
							if ((npcTable[i][1] < cameraTile || npcTable[i][1] > cameraTile + tileGroupSize) &&
									(npcTable[i][3] < cameraTile || npcTable[i][3] > cameraTile + tileGroupSize)) {
								boolean isFree = true;
								for (int j = 1; j <= npcTable[0][0]; j++) {
									if (i == j)
										continue;
									if (npcTable[j][2] == npcTable[i][0] && npcTable[j][3] == npcTable[i][1]) {
										isFree = false;
										break;
									}
								}
								if (isFree) {
									npcTable[i][2] = npcTable[i][0];
									npcTable[i][3] = npcTable[i][1];
								}
							}
						}

						// cooldowns[4] becomes the first 1-based row of mapLayers[1] whose column
						// 0 is 0, or -1 if there is none.
						cooldowns[4] = -1;
						for (int i = 1; i <= mapLayers[1][0][0]; i++) {
							if (mapLayers[1][i][0] == 0) {
								cooldowns[4] = (byte) i;
								break;
							}
						}
						if (cooldowns[4] != -1) {
							if (alive == false) {
								alive = true;
								setAnimation(0xF, 0);
							}
							if (playerPos[1] + 23 > screenWidth - 20) {
								if (playerPos[0] <= 20) {
									cooldowns[3] = cooldowns[2] = 1;
								} else if (playerPos[0] + 16 >= screenWidth - 20) {
									cooldowns[3] = 1;
									cooldowns[2] = -1;
								}
							}
							if (cooldowns[3] == 1) {
								// Slides 10 pixels per frame in the direction of cooldowns[2],
								// clamped to 5..screenWidth-40. Reaching either bound stops the
								// slide.
								cooldowns[0] += cooldowns[2] * 0xA;
								if (cooldowns[0] < 5) {
									cooldowns[0] = 5;
									cooldowns[3] = 0;
								} else if (cooldowns[0] > screenWidth - 40) {
									cooldowns[0] = (byte) (screenWidth - 40);
									cooldowns[3] = 0;
								}
							}
						}
						
						if (cooldowns[1] > 0)
							cooldowns[1]--;
						
						if (playerState[11] == -1)
							playerState[13] = -1;
						
						// The exit index is left alone during action 5, because that sequence
						// reads exits[playerState[14]] when it ends.
						if (playerState[7] != 5) {
							if (playerState[14] == -1) {
								if (playerState[11] != -1) {
									if (stage2 == 9) {
										if (cameraTile < 19) {
											playerState[14] = 0;
										} else {
											playerState[14] = 1;
										}
									} else if (stage2 == 11) {
										if (cameraTile < 10) {
											playerState[14] = 2;
										} else {
											playerState[14] = 3;
										}
									}
								}
							} else if (playerState[11] == -1)
								playerState[14] = -1;
						}
						
						// bonusMap rows are ordered by the stage in column 0, so the scan stops at
						// the first row past the current stage.
						for (int i = 0; i < bonusMap.length; i++) {
							if (bonusMap[i][0] > stage2)
								break;
							if (i == playerState[11]) {
								// Column 4 is a countdown. From 10, the row under the player
								// reaches 0 after 10 frames, and the next frame starts action 5
								// with a 10-frame counter.
								if (bonusMap[i][4] > 0) {
									bonusMap[i][4]--;
									playerState[13] = -1;
								} else if (bonusMap[i][4] == 0) {
									playerState[7] = 5;
									playerState[10] = 10;
									playerState[13] = 4;
									playerState[11] = -1;
								}
							} else if (bonusMap[i][4] == -0xA) {
								bonusMap[i][4] = 0xA;
							} else if (bonusMap[i][4] <= 6) {
								bonusMap[i][4]--;
							} else if (bonusMap[i][4] < 10) {
								bonusMap[i][4]++;
							}
							// Column 3 follows column 4: 2 for 0 or less, 1 for 1 to 6, 0 above 6.
							if (bonusMap[i][4] <= 0) {
								bonusMap[i][3] = 2;
							} else if (bonusMap[i][4] <= 6) {
								bonusMap[i][3] = 1;
								if (i == playerState[11])
									playerState[13] = 5;
							} else
								bonusMap[i][3] = 0;
						}						
						
						// The camera keeps the player's leading edge near x 50 when facing right,
						// or near screenWidth - 50 when facing left.
						int targetX, playerCenter;						
						if (playerState[4] == 1) {
							playerCenter = playerPos[0] + 16;
							targetX = 50;
						} else { 
							playerCenter = playerPos[0];
							targetX = screenWidth - 20 - 30;
						}						
						
						int distance = Math.abs(playerCenter - targetX);
						moveSpeed = 0;
						moveDir = 0;
						int i;
						// Speed grows by 2 for each slotOffsets threshold the distance exceeds. A
						// distance of 20 passes 6 and 14, so it scrolls 4 pixels per frame; a
						// distance of 6 or less does not scroll.
						for (i = 0; i < slotOffsets.length; i++) {
							if (distance <= slotOffsets[i])
								break;
							moveSpeed += 2;
						}						
						
						if (i != 0) {
							if (playerCenter > targetX) {
								moveDir = 1;
							} else {
								moveDir = -1;
							}
						}
						
						scrollX += moveDir * moveSpeed;						
						// scrollX stays within 0..384 (32 columns times 12). On a clamped frame
						// nothing is shifted, and cameraTile keeps its old value.
						if (scrollX < 0) {
							scrollX = 0;
						} else if (scrollX > tileMap[0].length * 0xC) {
							scrollX = tileMap[0].length * 0xC;
						} else {
							cameraTile = (byte) (scrollX >> 4);								
							// Every screen-space position is shifted opposite to the scroll so its
							// world position stays put. Any new screen-space position must be
							// added to this list.
							playerPos[0] -= moveDir * moveSpeed;							
							for (i = 0; i < actorSlots.length; i++) {
								if (actorSlots[i][7] != 0)
									actorPos[i][0] -= moveDir * moveSpeed;
							}							
							for (i = 0; i < bullets.length; i++) {
								if (bullets[i][2] == 1)
									bulletPos[i][0] -= moveDir * moveSpeed;
							}							
							for (i = 0; i < effectData.length; i++) {
								if (effectData[i][1] == 1)
									effectPos[i][0] -= moveDir * moveSpeed;
							}							
							attackBox[0] -= moveDir * moveSpeed;
							actorTimer[0] -= moveDir * moveSpeed;
							pendingPos[0] -= moveDir * moveSpeed;
						}						
						
						// cursor[0] stays set for nine frames while cursor[1] counts from 1 to 9.
						if (cursor[0] == 1) {
							cursor[1]++;
							if (cursor[1] > 8) {
								cursor[0] = 0;
								cursor[1] = 0;
							}
						}						
						
						if (effectTimer > 0)
							effectTimer--;						
						
						switch (gameState) {
							case 0xB: {
								loadMap();
								gameState = 12;
								// If the spawn point cannot be stood on, the player falls back to
								// (16, 60).
								if (canStandAt(playerPos[0], playerPos[1] + playerHeight, -1) == false) {
									playerPos[0] = 16;
									playerPos[1] = 60;
								}
								break;
							}
							case 12: {
								// A true result restarts the outer loop at once, so this frame
								// skips the repaint, the garbage collection and the frame wait
								// below.
								if (checkTriggers())
									continue;
								// The boss shows while its stage equals stage2 or while flag 5
								// requests a relocation. Flag 0 at -1 means it is drawn through
								// the last actor row, with world x turned into screen x.
								if (actorFlags[3] == stage2 || (actorFlags[3] != stage2 && actorFlags[5] == 1)) {
									if (actorFlags[0] == -1) {
										actorPos[lastRow][0] = (short) (bossPos[0] - scrollX);
										actorPos[lastRow][1] = bossPos[1];
										actorSlots[lastRow][7] = 1;
									}
									
									if (actorFlags[5] == 1) {
										// Relocation waits until the boss is fully off screen.
										// Each difficulty value then sets a new stage and world
										// position, and the motion flags are cleared.
										if (bossPos[0] + 16 < scrollX || bossPos[0] > scrollX + screenWidth) {
											switch (difficulty) {
												case 2:
													actorFlags[0] = 6;
													actorFlags[3] = 3;
													bossPos[0] = 0x90;
													bossPos[1] = 50;
													break;

												case 3: {
													actorFlags[0] = -1;
													actorFlags[3] = 3;
													allocateSlot(3, 0, 0, true);
													bossPos[0] = 0x160;
													bossPos[1] = 80;
													break;
												}

												case 5: {
													actorFlags[0] = -1;
													actorFlags[3] = 6;
													allocateSlot(2, 0, 0, true);
													bossPos[0] = 0x20;
													bossPos[1] = 80;
													break;
												}

												case 8: {
													actorFlags[0] = -1;
													actorFlags[3] = 8;
													allocateSlot(3, 0, 0, true);
													bossPos[0] = 0x20;
													bossPos[1] = 80;
													break;
												}

												case 0xA:
													actorFlags[0] = 4;
													actorFlags[3] = 9;
													bossPos[0] = 0x130;
													bossPos[1] = 0x20;
													break;

												case 0xB: {
													actorFlags[0] = -1;
													actorFlags[3] = 4;
													allocateSlot(5, 0, 0, true);
													bossPos[0] = 0x20;
													bossPos[1] = 80;
													break;
												}

												case 0xE:
													actorFlags[3] = -1;
													break;

												case 0x10:
													actorFlags[0] = 2;
													actorFlags[3] = 2;
													bossPos[0] = 0x110;
													bossPos[1] = 50;
													break;

												case 0x11:
													actorFlags[0] = 6;
													actorFlags[3] = 5;
													bossPos[0] = 0x90;
													bossPos[1] = 50;
													break;

												case 0x12:
													actorFlags[0] = 0;
													actorFlags[3] = 5;
													bossPos[0] = 0x150;
													bossPos[1] = 80;
													break;

												default:
													break;
											}
											actorFlags[2] = 0;
											actorFlags[1] = 0;
											actorFlags[4] = -1;
											actorFlags[5] = 0;
										}
									}
								} else if (actorFlags[0] == -1)
									actorSlots[lastRow][7] = 0;								
								
								if (checkCollisions()) {
									playerState[8] = 10;
									resetCounters();
									// Values below 10 index actorSlots directly. From 10 upward,
									// 10 is subtracted first.
									if (attackIndex < 10)
										reduceHealth(enemyTypes[actorSlots[attackIndex][0]][2]);
									else
										reduceHealth(enemyTypes[actorSlots[attackIndex - 10][0]][2]);
								}
								
								// playerState[8] starts at 10 on a hit and reads 9, 8 and 7 after
								// the decrement, so knockback lasts three frames. Odd values leave
								// the player out of the draw list, so the rest of the count
								// blinks.
								if (playerState[8] > 0) {
									playerState[8]--;
									if (playerState[8] > 6) {
										playerState[10] = 0;
										playerState[7] = 0;									
										if (playerState[4] == 1)
											playerState[2] = 6;
										else 
											playerState[2] = 4;
										
										// The push is speed times playerState[9], halved, and it
										// is undone if the new spot cannot be stood on.
										playerPos[0] += playerState[0] * playerState[9] / 2;
										if (canStandAt(playerPos[0], playerPos[1] + playerHeight, -1) == false)
											playerPos[0] -= playerState[0] * playerState[9] / 2;									
										
										if (activeProjectile != 0)
											activeProjectile = 0;
									}
								}
								
								for (i = 0; i < doors.length; i++) {
									if (doors[i][0] == stage2) {
										if (doors[i][3] == 1) {
											if (doors[i][2] < 0x28 && doors[i][2] > 8)
												doors[i][2] -= 8;
											else
												doors[i][2] -= 4;
										} else if (doors[i][3] == 2) {
											if (doors[i][2] < 0x28 && doors[i][2] > 8)
												doors[i][2] += 8;
											else
												doors[i][2] += 4;
										}
										// The step is 4 outside 9..39 and 8 inside it, so each
										// direction lands exactly on 0 or 48 in eight frames: 48,
										// 44, 40, 36, 28, 20, 12, 4, 0 one way and 0, 4, 8, 12,
										// 20, 28, 36, 44, 48 the other. A start value off these
										// paths never meets this stop test.
										if (doors[i][2] == 0 || doors[i][2] == 0x30)
											doors[i][3] = 0;
									}
								}								
								
								switch (playerState[7]) {
									case 0:
										// Idle keeps only the even frame of the current pair.
										playerState[2] = (byte) (playerState[2] / 2 * 2);
										break;

									case 1: {
										if (playerState[3] == 0) {
											playerState[7] = 0;
										} else {
											// playerState[3] is the input direction plus one: 1
											// left, 2 right, 3 up, 4 down, and 0 for no input.
											byte dir = (byte) (playerState[3] - 1);
											playerPos[0] += directions[dir][0] * playerState[0];
											playerPos[1] += directions[dir][1] * playerState[0];											
											
											if (isPlaying()) {
												boolean flag = false;												
												int playerCenterX = playerPos[0] + scrollX;
												for (i = 0; i < mapData.length; i++) {
													if (mapData[i][0] == stage2) {
														// The 16 by 5 feet box is tested against a 4 by 4
														// box at the center of each map cell on this stage
														// (cell * 16 + 6).
														if (rectsOverlap(playerPos[0] + scrollX,
																		 playerPos[1] + playerHeight, 
																		 16, 5,
																		 mapData[i][2] * 16 + 6,
																		 mapData[i][1] * 16 + 6,
																		 4, 4)) {
															currentRow = (byte) i;
															areaIndex = mapData[currentRow][5];
															flag = true;
															break;
														}
													}
												}
												if (flag) {
													if (idle)
														setAnimation(3, 1);
												} else
													idle = true;
											}											
											
											// Only vertical input (3 or 4) uses doors.
											if (playerState[3] > 2 && isPlaying() && findNearTile()) {
												// A passage value of 1 with the player below y 90,
												// or 2 with the player above it, becomes 5. Values 0
												// and 5 let the player through; any other value
												// plays the blocked animation.
												if (doorTable[counterB][2] == 1 && playerPos[1] > 90 ||
														doorTable[counterB][2] == 2 && playerPos[1] < 90)
													doorTable[counterB][2] = 5;
												if (doorTable[counterB][2] == 0 || doorTable[counterB][2] == 5) {
													if (doorTable[counterB][2] == 5)
														setAnimation(2, 0);
													gameState = 0x10;
													menuIndex = 0;
													frameCount = 0;
													if (playerPos[1] < 80) {
														playerState[2] = 2;
														switchState(0, 1);
													} else {
														playerState[2] = 0;
													}
												} else
													setAnimation(2, 0);
											}
											
											// On stages 9 and 10, walking off the bottom changes
											// stage without a door; above stage 9, walking off the
											// top does.
											if (playerState[3] > 2 && isPlaying() && stage2 > 8 && stage2 < 0xB && playerPos[1] + 24 > screenHeight) {
												gameState = 0x10;
												menuIndex = 2;
												frameCount = 0;
												playerState[2] = 0;
											} else if (playerState[3] > 2 && isPlaying() && stage2 > 9 && playerPos[1] < 0) {
												gameState = 0x10;
												menuIndex = 2;
												frameCount = 0;
												playerState[2] = 2;
											} else {
												if (canStandAt(playerPos[0], playerPos[1] + playerHeight, -1) == false) {
													// A blocked move snaps to the nearest tile edge: x
													// 35 (remainder 3) tries 32, and x 45 (remainder 13)
													// tries 48. Remainders 8 and 9 only undo the step.
													if (playerPos[0] % 16 < 8 && canStandAt(
																	playerPos[0] - playerPos[0] % 16,
																	playerPos[1] + playerHeight, 
																	-1))
														playerPos[0] -= playerPos[0] % 16;
													else if (playerPos[0] % 16 > 9 && canStandAt(
																	playerPos[0] - playerPos[0] % 16 + 16,
																	playerPos[1] + playerHeight, 
																	-1))
														playerPos[0] = (short) (playerPos[0] - playerPos[0] % 16 + 16);
													else {
														playerPos[0] -= directions[dir][0] * playerState[0];
														playerPos[1] -= directions[dir][1] * playerState[0];
													}
												}												
												if (activeProjectile != 0 && actionCount == 0) {
													// The NPC's cell, shifted by the player's step, is
													// tested with the NPC's own id, so the NPC does not
													// block itself.
													if (isPlaying() && canStandAt(
															npcTable[activeProjectile][3] * 16 - scrollX + directions[dir][0] * playerState[0],
															npcTable[activeProjectile][2] * 16 + directions[dir][1] * playerState[0],
															activeProjectile)) {
														pendingPos[0] = (byte) (npcTable[activeProjectile][3] * 16 - scrollX);
														pendingPos[1] = (byte) (npcTable[activeProjectile][2] * 16);														
														actionCount = 3;
														encounterCount = dir;														
														if (playerState[3] == 3)
															playerState[2] = 2;
														else if (playerState[3] == 4)
															playerState[2] = 0;
													} else
														activeProjectile = 0;
												}
											}
										}										
										
										// Switches between the two frames of the pair each frame.
										if (playerState[2] % 2 == 0)
											playerState[2]++;
										else
											playerState[2]--;
										
										break;
									}
									
									case 2: {
										playerState[10]--;									
										if (playerState[5] == 0) {
											// The frame depends on the remaining count, and facing
											// right adds 5.
											playerState[2] = (byte) (2 - playerState[10] + playerState[4] * 5);
										} else {
											if (playerState[10] >= 2) {
												playerState[2] = (byte) (6 - playerState[10] + playerState[4] * 5);
											} else {
												playerState[2] = (byte) (4 - playerState[10] + playerState[4] * 5);
											}
											if (playerState[10] < 4) {
												playerPos[0] += (playerState[4] == 0 ? -1 : 1) * playerState[0] / 2;
												if (canStandAt(playerPos[0], playerPos[1] + playerHeight, -1) == false)
													playerPos[0] -= (playerState[4] == 0 ? -1 : 1) * playerState[0] / 2;
											}
										}

										// The 12-pixel hitbox sits in front of the 16-pixel
										// player: at x-12 facing left, x+16 facing right.
										int hitboxX = playerPos[0] - 12;
										if (playerState[4] == 1)
											hitboxX = playerPos[0] + 16;

										// Hits land only while more than one frame remains, on at
										// most one actor and one item per swing.
										if (playerState[10] > 1) {
											for (i = 0; i < actorSlots.length; i++) {
												if (actorSlots[i][7] == 1) {
													// Actors at z 20 or more cannot be hit.
													if (actorPos[i][2] < 20) {
														byte type = actorSlots[i][0];
														if (rectsOverlap(hitboxX, 
																		 playerPos[1] + playerHeight, 
																		 12, 5, 
																		 actorPos[i][0], 
																		 actorPos[i][1], 
																		 enemyTypes[type][3], 
																		 enemyTypes[type][4])) {
															actorSlots[i][9] = 4;															
															if (playerPos[0] > actorPos[i][0])
																actorSlots[i][10] = -1;
															else
																actorSlots[i][10] = 1;															

															if (actorSlots[i][0] == 4) {
																attackBox[2] = 0;
																actorSlots[i][13] = 5;
																actorSlots[i][4] = 0x19;
															}															
															
															// Type 7 takes no damage while it has minions.
															// Damage is playerState[6] / 10, and / 20 during a
															// boss phase.
															if (type != 7 || inventory[6] <= 0) {
																if (bossPhase == 0)
																	actorSlots[i][1] -= playerState[6] / 10;
																else
																	actorSlots[i][1] -= playerState[6] / 20;
															}															

															// A column 7 value of 2 starts the death count. A
															// dying type 7 takes its minions with it, and a
															// dying type 6 leaves the minion list.
															if (actorSlots[i][1] <= 0) {
																actorSlots[i][7] = 2;
																if (type == 7) {
																	for (int j = 0; j < 4; j++) {
																		if (inventory[j] != -1)
																			actorSlots[inventory[j]][7] = 2;
																	}
																	break;
																} else if (type == 6) { 
																	for (int j = 0; j < 4; j++) {
																		if (inventory[j] == i) {
																			inventory[j] = -1;
																			inventory[6]--;
																		}
																	}
																}
															}
															break;
														}
													}
												}
											}

											for (i = 1; i <= itemTable[0][0]; i++) {
												// Item kinds 1 and 3 and kinds above 6 are never
												// struck. Column 3 marks an item as already used.
												if (itemTable[i][3] == 0 && itemTable[i][2] <= 6 && itemTable[i][2] != 1 && itemTable[i][2] != 3) {
													if (rectsOverlap(hitboxX, playerPos[1] + playerHeight, 
																	 12, 5, 
																	 itemTable[i][1] * 16 - scrollX, 
																	 itemTable[i][0] * 16, 
																	 16, 16)) {
														itemTable[i][3] = 1;
														// Kind 6 counts chapter down. At 0 the boss spawns,
														// near the player on stage 10 past column 16 and at
														// a fixed spot otherwise.
														if (itemTable[i][2] == 6) {
															chapter--;
															// Only itemData rows from index 2 onward are
															// searched.
															for (int j = 2; j < itemData.length; j++) {
																if (itemData[j][0] == stage2) {
																	if (itemData[j][2] == itemTable[i][1]) {
																		itemData[j][3] = 1;
																		break;
																	}
																}
															}															
															
															if (chapter == 0) {
																actorFlags[0] = -1;
																actorFlags[3] = 10;
																allocateSlot(4, 0, 0, true);
																if (stage2 == 10 && cameraTile > tileGroupSize * 2) {
																	bossPos[0] = (short) (playerPos[0] + scrollX);
																	bossPos[1] = (short) (playerPos[1] + playerHeight);
																	attributeData[14][1] = -1;
																} else {
																	bossPos[0] = 0x1F0;
																	bossPos[1] = 0x70;
																	attributeData[14][1] = (byte) (tileGroupSize * 4 - 3);
																}
																altMode = true;
															}
															
															break;
														} else {
															// Other kinds spawn an enemy 60% of the time. Only
															// types 0 and 1 appear past stage 8, while a type 2
															// or higher is alive, or on a further 30% roll.
															if (Math.abs(random.nextInt()) % 10 < 6) {
																boolean fighting = false;
																for (int j = 0; j < actorSlots.length; j++) {
																	if (actorSlots[j][7] == 1 && actorSlots[j][0] >= 2)
																		fighting = true;
																}
																byte type;																
																if (stage2 > 8 || fighting || Math.abs(random.nextInt()) % 10 < 3)
																	type = (byte) (Math.abs(random.nextInt()) % 2);
																else
																	type = (byte) (Math.abs(random.nextInt()) % enemyKinds);
																if (enemyKinds == 5 && type == 4)
																	type = 5;
																int offsetY = 8;
																if (itemTable[i][2] == 2)
																	offsetY = -16;
																else if (itemTable[i][2] != 0)
																	offsetY = 16;
																
																allocateSlot(
																		type, 
																		itemTable[i][1] * 16 - scrollX, 
																		itemTable[i][0] * 16 + offsetY,
																		false);
															}
														}
														break;
													}
												}
											}
										}
										
										if (playerState[10] == 0) {
											// With three or more kills, a finished normal swing
											// chains into a 7-frame second swing.
											if (killCount >= 3 && playerState[5] == 0) {
												playerState[10] = 7;
												playerState[5] = 1;
											} else {
												playerState[7] = 0;
												playerState[2] = (byte) (4 + playerState[4] * 2);
											}
										}
										break;
									}									
									
									case 3: {
										playerState[10]--;
										// The line extends while the counter is 5 or more, checks
										// for an anchor item at 4 and retracts at 1 to 3.
										if (playerState[10] == 8 || playerState[10] == 0) {
											playerState[2] = (byte) (8 + playerState[4] * 2);
										} else if (playerState[10] >= 5) {
											actorTimer[3] = 1;
											playerState[2] = (byte) (9 + playerState[4] * 2);
										} else if (playerState[10] == 4) {
											actorTimer[3] = 0;											
											for (i = 1; i <= itemTable[0][0]; i++) {
												if (itemTable[i][2] == 7) {
													if (rectsOverlap(actorTimer[0], actorTimer[1], 
																	 8, 9, 
																	 itemTable[i][1] * 16 - scrollX, 
																	 itemTable[i][0] * 16, 
																	 16, 16)) {
														// A kind 7 item anchors the line, so the retraction
														// pulls the player instead of the tip.
														actorTimer[5] = -1;
														playerState[11] = -1;
													}
												}
											}
										} else if (playerState[10] >= 1 && playerState[10] <= 3)
											actorTimer[3] = -1;										
										
										if (actorTimer[5] == 0 && playerState[10] <= 4) {
											for (i = 0; i < actorSlots.length; i++) {
												if (actorSlots[i][7] == 1) { 
													if (actorPos[i][2] < 20) {
														byte type = actorSlots[i][0];
														// The tip box is narrowed by 2 pixels on each side
														// of the actor. A type 7 that still has minions is
														// passed over.
														if (rectsOverlap(actorTimer[0], playerPos[1] + playerHeight, 
																		 10, 5, 
																		 actorPos[i][0] + 2, 
																		 actorPos[i][1], 
																		 enemyTypes[type][3] - 4, 
																		 enemyTypes[type][4])) {
															if (actorSlots[i][0] == 4)
																attackBox[2] = 0;
															else if (actorSlots[i][0] == 6) { 
																for (int j = 0; j < 4; j++) {
																	if (inventory[j] == i) {
																		inventory[j] = -1;
																		inventory[6]--;
																	}
																}
															} else if (actorSlots[i][0] == 7 && inventory[6] > 0)
																continue;
															
															// The caught row is stored plus one, so 0 means
															// nothing caught and -1 means an anchor.
															actorTimer[5] = (short) (byte) (i + 1);															
															
															// A caught actor is stunned for 10 frames (state 5)
															// and set to z 0.
															actorSlots[i][5] = 5;
															actorSlots[i][12] = 10;
															actorSlots[i][4] = 0;
															actorSlots[i][11] = -1;															
															
															actorPos[i][2] = 0;
															break;
														}
													}
												}
											}
										}										
										
										if (actorTimer[5] > 0)
											actorPos[actorTimer[5] - 1][0] = actorTimer[0];
										
										actorTimer[2] += actorTimer[3] * 16;
										if (actorTimer[5] == -1 && playerState[10] != 0) {
											playerPos[0] -= actorTimer[3] * 16 * (playerState[4] == 0 ? -1 : 1);
										} else
											actorTimer[0] += actorTimer[3] * 16 * (playerState[4] == 0 ? -1 : 1);
										
										if (playerState[10] == 0) {
											playerState[7] = 0;
											actorTimer[4] = 0;
											playerState[2] = (byte) (4 + playerState[4] * 2);
											actorTimer[5] = 0;
										}
										break;
									}

								case 4: {
									// Over five frames x moves -2, +10, +10, +10, +6 in the facing
									// direction (34 in total) while z goes 0, 10, 15, 10, 0.
									// Walking resumes after.
									if (playerState[10] == 0 || playerState[10] == 4) {
										playerState[2] = (byte) (playerState[4] * 2 + 5);
										if (playerState[10] == 0)
											playerPos[0] -= directions[playerState[4]][0] * 2;
										else
											playerPos[0] += directions[playerState[4]][0] * 6;
										playerPos[2] = 0;
									} else if (playerState[10] == 1 || playerState[10] == 3) {
										playerState[2] = (byte) (4 + playerState[4] * 2);
										playerPos[2] = 0xA;
										playerPos[0] += directions[playerState[4]][0] * 10;
									} else {
										playerPos[2] = 15;
										playerPos[0] += directions[playerState[4]][0] * 10;
									}
									playerState[10]++;
									if (playerState[10] == 5)
										playerState[7] = 1;
									break;
								}

								case 5: {
									// From 10, the player rises 1 pixel for two frames and drops 2
									// pixels for three. cutsceneActive turns on at 5 and off at 4
									// and 3, and the player is placed at the exit at 0.
									if (playerState[10] > 8) {
										playerState[2] = (byte) (playerState[10] % 2);
										playerPos[1]--;
									} else if (playerState[10] > 5) {
										playerState[2] = (byte) (playerState[10] % 2);
										playerPos[1] += 2;
									} else if (playerState[10] == 5) {
										cutsceneActive = true;
										firstRun = false;
									} else if (playerState[10] > 2) {
										cutsceneActive = false;
									} else if (playerState[10] == 0) {
										playerState[7] = 0;
										// The exit column is taken relative to cameraTile and
										// converted to pixels. The stored y is the feet line.
										playerPos[0] = (short) ((exits[playerState[14]][0] - cameraTile) * 0x10);
										playerPos[1] = (short) (exits[playerState[14]][1] - playerHeight);
										playerState[4] = exits[playerState[14]][2];
										if (playerState[4] == 1)
											playerState[2] = 6;
										else
											playerState[2] = 4;
										firstRun = true;
									}
									playerState[10]--;
									break;
								}

								default:
									break;
							}

								for (i = 0; i < actorSlots.length; i++) {
									// The last row is skipped while it carries the boss.
									if (actorSlots[i][7] == 0 || (i == lastRow && actorFlags[0] == -1))
										continue;

									byte type = actorSlots[i][0];

									// Column 7 values 2 to 9 are the death count, and the row is
									// freed at 10. A death takes eight frames, and odd counts
									// blink in the draw list.
									if (actorSlots[i][7] > 1) {
										actorSlots[i][7]++;
										if (actorSlots[i][7] == 0xA) {
											actorSlots[i][7] = 0;
											effectTimer = 5;
											if (isGridEmpty())
												onAreaCleared(1);
											if (actorSlots[i][0] < 7) {
												addEntry(mapLayers[3], actorSlots[i][0]);
												addEntry(mapLayers[2], actorSlots[i][0]);
											}
											if (bossPhase != 0) {
												if (bossPhase == 2 || bossPhase >= 4) {
													if (bossPhase == 4)
														altMode = false;
													// Phase 5 ends only once no actors remain.
													if (bossPhase != 5 || isGridEmpty()) {
														bossPhase = 0;
														bossPos[0] = (short) (actorPos[i][0] + scrollX);
														bossPos[1] = (short) (actorPos[i][1] - 10);
														// The drop point moves 16 pixels aside when the
														// dying actor overlaps the player horizontally.
														if (actorPos[i][0] + 16 >= playerPos[0] && actorPos[i][0] <= playerPos[0] + 16) {
															if (actorPos[i][0] > playerPos[0])
																bossPos[0] += 16;
															else
																bossPos[0] -= 16;
														}														
														switchState(4, 0);
													}
												} else {
													attributeData[bossPhaseRows[bossPhase - 1]][1] = -1;
													bossPhase = 0;
												}
												enemyKinds++;
											}
										}
										continue;
									}									
									
									// Column 9 is hit-stun, and decisions wait until it reaches 0.
									// Values 3 and 2 push the actor 4 pixels per frame in the
									// direction of column 10.
									if (actorSlots[i][9] > 0)
										actorSlots[i][9]--;									
									
									if (actorSlots[i][9] == 0) {
										// A new action is chosen only when no pattern step is
										// running and the actor is not stunned.
										if (actorSlots[i][4] == 0 && actorSlots[i][5] < 5) {
											if (inRange(actorPos[i][0], enemyTypes[type][3])) {
												boolean framelimit = false;
												int checkX;
												if (actorSlots[i][6] == -1)
													checkX = actorPos[i][0] - enemyTypes[type][3];
												else
													checkX = actorPos[i][0] + enemyTypes[type][3] * 2;												
												
												if (type == 4 && Math.abs(random.nextInt()) % 10 < 8 && Math.abs(actorPos[i][0] - playerPos[0]) < 30) {
													actorSlots[i][5] = 4;
												} else if (Math.abs(random.nextInt()) % 10 < 5 && isBlocked(checkX, enemyTypes[type][3], actorPos[i][1], enemyTypes[type][6])) {
													// Types 0 and 1 attack only half the time here and
													// otherwise move away.
													if (type >= 2 || Math.abs(random.nextInt()) % 2 != 0) {
														actorSlots[i][5] = 3;														
														
														switch (type) {
															case 0: case 1: case 6: {
																actorSlots[i][13] = 0;
																break;
															}
															
															case 3: {
																if (Math.abs(random.nextInt()) % 10 < 7) {
																	actorSlots[i][13] = 3;
																} else { 
																	actorSlots[i][13] = 4;
																}
																break;
															}
															
															case 2: case 5: {
																actorSlots[i][13] = (byte) (Math.abs(random.nextInt()) % 3);
																break;
															}
															
															case 4: {
																actorSlots[i][13] = (byte) (5 + (Math.abs(random.nextInt()) % 2));
																break;
															}
															
															case 7: {
																byte phase = (byte) (Math.abs(random.nextInt()) % 10);
																// With minions and inventory[7] at 0, patterns 9 and
																// 8 are equally likely. Otherwise the choice is
																// pattern 0, except a 20% chance of pattern 8 while
																// minions remain.
																if (inventory[7] == 1 || inventory[6] == 0) {
																	if (phase >= 8 && inventory[6] != 0) {
																		actorSlots[i][13] = 8;
																	} else
																		actorSlots[i][13] = 0;
																} else {
																	if (phase < 5) {
																		actorSlots[i][13] = 9;
																	} else {
																		actorSlots[i][13] = 8;
																	}
																}
																break;
															}

															default:
																break;
														}
													} else { 													
														actorSlots[i][5] = 4;
													}
												} else { 												
													if (Math.abs(random.nextInt()) % 10 < 5) {														
														if (type < 2 && Math.abs(random.nextInt()) % 10 < 8) {
															actorSlots[i][5] = 4;
														} else {
															actorSlots[i][5] = 2;
														}
													} else {
														if (type < 2) {
															actorSlots[i][5] = 4;
														} else { 														
															actorSlots[i][5] = 1;
														}
													}
												}
											} else {
												// Column 8 counts down decisions to skip. A fully
												// visible actor idles for 2 to 4 of them 40% of the
												// time; otherwise it chases.
												if (actorSlots[i][8] == 0) {
													if (actorPos[i][0] > 0 && actorPos[i][0] < screenWidth - enemyTypes[type][3] &&
																Math.abs(random.nextInt()) % 10 < 4) {
														actorSlots[i][5] = 0;
														actorSlots[i][8] = (byte) ((Math.abs(random.nextInt()) % 3) + 2);
													} else
														actorSlots[i][5] = 2;
												} else {
													actorSlots[i][8]--;
												}
											}											
											// A type 7 with no minions summons new ones on 60% of
											// decisions.
											if (type == 7 && inventory[6] == 0 && (Math.abs(random.nextInt()) % 10) <= 5) {
												actorSlots[i][5] = 3;
												actorSlots[i][13] = 7;
											}
										}										
										
										if (actorSlots[i][5] == 1) {
											if (actorPos[i][0] <= 0) {
												// At a screen edge the wander direction is forced
												// back inward.
												actorSlots[i][3] = 1;
											} else if (actorPos[i][0] > screenWidth - enemyTypes[type][3]) {
												actorSlots[i][3] = 0;
											} else {
												boolean restMode = false, turningMode = false;
												if (actorSlots[i][8] == 0) {
													byte k;
													for (k = 0; k < 5; k++) {
														actorSlots[i][3] = (byte) (Math.abs(random.nextInt()) % 4);
														if (canStandAt(
																actorPos[i][0] + directions[actorSlots[i][3]][0] * enemyTypes[type][0],
																actorPos[i][1] + directions[actorSlots[i][3]][1] * (enemyTypes[type][0] - 1), -2)) {
															break;
														}
													}
													// 五次都走不通就停下
													if (k == 5)
														actorSlots[i][5] = 0;
													actorSlots[i][8] = (byte) ((Math.abs(random.nextInt()) % 3) + 2);
													
												} else {
													if (canStandAt(
															actorPos[i][0] + directions[actorSlots[i][3]][0] * enemyTypes[type][0],
															actorPos[i][1] + directions[actorSlots[i][3]][1] * (enemyTypes[type][0] - 1), -2) == false) {
														actorSlots[i][5] = 0;
														actorSlots[i][8] = 0;
													}
												}
											}
										}										
										
										else if (actorSlots[i][5] == 2) {
											int checkX, checkY;
											boolean altTarget = true;
											// Vertical alignment comes first: the actor moves up
											// or down while its feet differ from the player's by
											// more than its speed.
											if (actorPos[i][1] > playerPos[1] + playerHeight + enemyTypes[type][0]) {
												actorSlots[i][3] = 2;
											} else if (actorPos[i][1] < playerPos[1] + playerHeight - enemyTypes[type][0]) {
												actorSlots[i][3] = 3;
											} else
												altTarget = false;
											
											checkX = actorPos[i][0] + directions[actorSlots[i][3]][0] * enemyTypes[type][0];
											checkY = actorPos[i][1] + directions[actorSlots[i][3]][1] * (enemyTypes[type][0] - 1);											
											
											// When the vertical move is finished or blocked, the
											// actor moves sideways. If that is blocked too, it
											// idles.
											if (altTarget == false || canStandAt(checkX, checkY, -2) == false) {
												if (actorPos[i][0] > playerPos[0] + enemyTypes[type][0])
													actorSlots[i][3] = 0;
												else if (actorPos[i][0] < playerPos[0] - enemyTypes[type][0])
													actorSlots[i][3] = 1;
												
												if (altTarget) {
													if (actorPos[i][0] > playerPos[0] - 16)
														actorSlots[i][3] = 0;
													else if (actorPos[i][0] < playerPos[0] + 16)
														actorSlots[i][3] = 1;
												}
												
												if (canStandAt(
														actorPos[i][0] + directions[actorSlots[i][3]][0] * enemyTypes[type][0],
														actorPos[i][1] + directions[actorSlots[i][3]][1] * (enemyTypes[type][0] - 1), -2) == false) {
													actorSlots[i][5] = 0;
													actorSlots[i][8] = 0;
												}
											}
										}										
										
										else if (actorSlots[i][5] == 3) {
											switch (actorSlots[i][13]) {
												case 0: {
													if (actorSlots[i][4] == 0) {
														if (actorSlots[i][0] < 2)
															actorSlots[i][11] = 2;
														else
															actorSlots[i][11] = 4;
														if (playerPos[0] < actorPos[i][0])
															actorSlots[i][6] = -1;
														else
															actorSlots[i][6] = 1;
													} else if (actorSlots[i][4] < 5) {
														if (actorSlots[i][4] % 2 == 0)
															actorPos[i][2] += 3;
														else
															actorPos[i][2] -= 3;
													} else if (actorSlots[i][4] > 5 && actorSlots[i][4] < 10) {
														// Steps 6 to 9 advance two speed steps per frame,
														// stopping at the first blocked one, while z goes
														// +5, +5, -5, -5.
														for (int k = 0; k < 2; k++) {
															actorPos[i][0] += actorSlots[i][6] * enemyTypes[type][0];
															if (canStandAt(actorPos[i][0], actorPos[i][1], -2) == false) {
																actorPos[i][0] -= actorSlots[i][6] * enemyTypes[type][0];
																break;
															}
														}
														if (actorSlots[i][4] < 8)
															actorPos[i][2] += 5;
														else
															actorPos[i][2] -= 5;
													} else if (actorSlots[i][4] == 0xA) {
														actorSlots[i][11] = -1;
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
													}
													break;
												}

												case 1: {
													if (actorSlots[i][4] == 0) {
														if (playerPos[0] < actorPos[i][0])
															actorSlots[i][6] = -1;
														else
															actorSlots[i][6] = 1;
														actorSlots[i][11] = 6;
													} else if (actorSlots[i][4] < 5) {
														actorSlots[i][2] = (byte) (actorSlots[i][4] % 2);
													} else if (actorSlots[i][4] == 5) {
														// Fires once at step 5 from the facing side (x-5 or
														// x+20). Type 5 adds four more shots, offset 12
														// sideways and 8 vertically.
														if (actorSlots[i][6] == -1) {
															actorSlots[i][2] = 3;
															spawnBullet(actorPos[i][0] - 5, 
																		actorPos[i][1], 
																		0, 
																		actorSlots[i][6]);
															if (type == 5) {
																for (int j = 0; j < 4; j++) {
																	spawnBullet(
																			actorPos[i][0] - 5 + directions[j][0] * 12,
																			actorPos[i][1] + directions[j][1] * 8, 
																			0,
																			actorSlots[i][6]);
																}
															}
														} else {
															actorSlots[i][2] = 2;
															spawnBullet(actorPos[i][0] + 20, 
																		actorPos[i][1], 
																		0, 
																		actorSlots[i][6]);
															actorSlots[i][11] = -1;
															if (type == 5) {
																for (int j = 0; j < 4; j++) {
																	spawnBullet(
																			actorPos[i][0] + 20 + directions[j][0] * 12,
																			actorPos[i][1] + directions[j][1] * 8, 
																			0,
																			actorSlots[i][6]);
																}
															}
														}
													} else if (actorSlots[i][4] == 0xA) {
														actorSlots[i][5] = 0;
														actorSlots[i][2] = 0;
														actorSlots[i][4] = -1;
													}
													break;
												}

												case 2: {
													if (actorSlots[i][4] == 0) {
														actorSlots[i][11] = 7;
														if (playerPos[0] < actorPos[i][0])
															actorSlots[i][6] = -1;
														else
															actorSlots[i][6] = 1;
													} else if (actorSlots[i][4] < 0xA) {
														actorSlots[i][2] = (byte) (actorSlots[i][4] % 2);
													} else if (actorSlots[i][4] < 0xF) {
														// (16 - step) * 3 over steps 10 to 14 adds
														// 18+15+12+9+6 = 60 to z. Steps 25 to 29 subtract
														// the same 60, so z ends where it started.
														actorPos[i][2] += (0x10 - actorSlots[i][4]) * 3;
													} else if (actorSlots[i][4] == 0xF) {
														if (actorSlots[i][6] == -1)
															actorSlots[i][2] = 3;
														else
															actorSlots[i][2] = 2;
														actorPos[i][0] += actorSlots[i][6] * enemyTypes[type][0];
													} else if (actorSlots[i][4] < 0x19) {
														for (int j = 0; j < 2; j++) {
															actorPos[i][0] += actorSlots[i][6] * enemyTypes[type][0];
															if (canStandAt(actorPos[i][0], actorPos[i][1], -2) == false) {
																actorPos[i][0] -= actorSlots[i][6] * enemyTypes[type][0];
																break;
															}
														}
														// Steps 18 to 21 move up and steps 16, 17, 22 and 23
														// move down, each by 1.5 times the speed, so there
														// is no net vertical drift. Step 24 holds still.
														if (actorSlots[i][4] > 0x11 && (actorSlots[i][4] < 0x16 || actorSlots[i][4] > 0x17)) {
															if (actorSlots[i][4] >= 0x12 && actorSlots[i][4] <= 0x15)
																actorPos[i][1] -= enemyTypes[type][0] * 3 / 2;
														} else
															actorPos[i][1] += enemyTypes[type][0] * 3 / 2;
														if (type == 5) {
															if (actorSlots[i][4] % 2 == 0) {
																spawnBullet(actorPos[i][0], actorPos[i][1], actorPos[i][2], 0);
																for (int j = 0; j < 4; j++) {
																	spawnBullet(
																			actorPos[i][0] + directions[j][0] * 12,
																			actorPos[i][1] + directions[j][1] * 8, 
																			actorPos[i][2], 
																			0);
																}
															}
														} else {
															spawnBullet(actorPos[i][0], actorPos[i][1], actorPos[i][2], 0);
														}
													} else if (actorSlots[i][4] < 0x1E) {
														actorPos[i][2] -= (0x1F - actorSlots[i][4]) * 3;
													} else if (actorSlots[i][4] == 0x23) {
														actorSlots[i][2] = 0;
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
														actorSlots[i][11] = -1;
													}
													break;
												}

												case 3: {
													if (actorSlots[i][4] >= 0x14 && actorSlots[i][4] < 0x19) {
														// Steps 20 to 24 add 8+10+12+14+16 = 60 to z,
														// matching the 60 the shared pattern 4 code removes
														// on steps 5 to 9. Stun recovery enters type 3 here
														// at step 20.
														actorPos[i][2] += 2 * (actorSlots[i][4] - 0x10);
														break;
													}
													if (actorSlots[i][4] >= 0x19) {
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
														break;
													}
												}
												// 其餘步數沿用 case 4 的動作
												
												case 4: {
													if (actorSlots[i][4] == 0) {
														if (actorSlots[i][13] == 3)
															actorSlots[i][11] = 6;
														else
															actorSlots[i][11] = 7;
														actorSlots[i][2] = 1;
													} else if (actorSlots[i][4] < 5) {
														if (actorSlots[i][4] % 2 == 0)
															actorPos[i][0] += 3;
														else
															actorPos[i][0] -= 3;
														if (actorSlots[i][4] == 4) {
															if (playerPos[0] < actorPos[i][0])
																actorSlots[i][6] = -1;
															else
																actorSlots[i][6] = 1;
														}
													} else if (actorSlots[i][4] < 0xA) {
														// Steps 5 to 9 subtract 8+10+12+14+16 = 60 from z
														// while stepping forward. Steps 23 to 27 add it
														// back.
														actorPos[i][2] -= 2 * (actorSlots[i][4] - 1);
														actorPos[i][0] += actorSlots[i][6] * enemyTypes[type][0];
														if (canStandAt(actorPos[i][0], actorPos[i][1], -2) == false)
															actorPos[i][0] -= actorSlots[i][6] * enemyTypes[type][0];
														if (actorSlots[i][4] == 9) {
															actorSlots[i][2] = 3;
															actorSlots[i][11] = -1;
														}
													} else if (actorSlots[i][4] < 0x14) {
														if (actorSlots[i][4] % 2 == 0)
															actorPos[i][0] += 3;
														else
															actorPos[i][0] -= 3;
														if (actorSlots[i][4] == 0x13)
															actorSlots[i][2] = 1;
														// Pattern 4 spawns on each even step from 10 to 18,
														// five in all.
														if (actorSlots[i][13] == 4 && actorSlots[i][4] % 2 == 0)
															spawnEnemy(actorPos[i][0] + 8, actorPos[i][1] + 4);
													} else if (actorSlots[i][4] >= 0x17) {
														if (actorSlots[i][4] < 0x1C)
															actorPos[i][2] += 2 * (actorSlots[i][4] - 0x13);
														else {
															actorSlots[i][5] = 0;
															actorSlots[i][4] = -1;
														}
													}
													break;
												}

												case 5: {
													if (actorSlots[i][4] == 0) {
														actorSlots[i][11] = 3;
													} else if (actorSlots[i][4] < 5) {
														if (actorSlots[i][4] % 2 == 0)
															actorPos[i][0] += 3;
														else
															actorPos[i][0] -= 3;
														if (actorSlots[i][4] == 4) {
															if (playerPos[0] < actorPos[i][0])
																actorSlots[i][6] = -1;
															else
																actorSlots[i][6] = 1;
														}
													} else if (actorSlots[i][4] < 0xA) {
														actorPos[i][2] -= 2 * (actorSlots[i][4] - 1);
														if (actorSlots[i][4] == 8) {
															if (actorSlots[i][6] == -1)
																actorSlots[i][2] = 4;
															else
																actorSlots[i][2] = 1;
														} else if (actorSlots[i][4] == 9) {
															actorSlots[i][11] = -1;
															attackBox[0] = actorPos[i][0];
															attackBox[1] = (short) (actorPos[i][1] + 9 - enemyTypes[actorSlots[i][0]][5]);
															attackBox[2] = 0;
															if (actorSlots[i][6] == -1) {
																actorSlots[i][2] = 5;
															} else {
																actorSlots[i][2] = 2;
																attackBox[0] += 20;
															}
														}
													} else if (actorSlots[i][4] < 0xF) {
														// The box grows by 6+8+10+12+14 = 50 over steps 10
														// to 14 and shrinks by the same 50 over steps 15 to
														// 19. The clamp stops it below 0.
														attackBox[2] += (actorSlots[i][4] - 7) * 2;
													} else if (actorSlots[i][4] < 0x14) {
														attackBox[2] -= (actorSlots[i][4] - 0xC) * 2;
														if (attackBox[2] < 0)
															attackBox[2] = 0;
													} else if (actorSlots[i][4] < 0x19) {
														if (actorSlots[i][4] % 2 == 0)
															actorPos[i][0] += 3;
														else
															actorPos[i][0] -= 3;
														if (actorSlots[i][6] == -1)
															actorSlots[i][2] = 3;
														else
															actorSlots[i][2] = 0;
													} else if (actorSlots[i][4] < 0x1E) {
														// Steps 25 to 29 add 8+10+12+14+16 = 60 back to z,
														// capped at 60. A hit on type 4 and its stun
														// recovery both resume here at step 25.
														actorPos[i][2] += 2 * (actorSlots[i][4] - 0x15);
														if (actorPos[i][2] > 60)
															actorPos[i][2] = 60;
													} else {
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
													}
													break;
												}

												case 6: {
													if (actorSlots[i][4] == 0) {
														actorSlots[i][11] = 6;
														if (playerPos[0] < actorPos[i][0])
															actorSlots[i][6] = -1;
														else
															actorSlots[i][6] = 1;
													} else if (actorSlots[i][4] < 5) {
														if (actorSlots[i][4] % 2 == 0)
															actorPos[i][2] += 3;
														else
															actorPos[i][2] -= 3;
														if (actorSlots[i][4] == 4)
															actorSlots[i][11] = -1;
													} else if (actorSlots[i][4] < 0xA) {
														actorPos[i][2] -= 2 * (actorSlots[i][4] - 1);
														actorPos[i][0] += actorSlots[i][6] * enemyTypes[type][0];
														if (canStandAt(actorPos[i][0], actorPos[i][1], -2) == false)
															actorPos[i][0] -= actorSlots[i][6] * enemyTypes[type][0];
													} else if (actorSlots[i][4] < 0xF) {
														if (actorSlots[i][4] % 2 == 0)
															actorPos[i][2] += 3;
														else
															actorPos[i][2] -= 3;
													} else if (actorSlots[i][4] < 0x14) {
														// Steps 15 to 19 add 8+10+12+14+16 = 60, capped at
														// 60, undoing steps 5 to 9.
														actorPos[i][2] += 2 * (actorSlots[i][4] - 0xB);
														if (actorPos[i][2] > 60)
															actorPos[i][2] = 60;
													} else {
														actorSlots[i][11] = -1;
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
													}
													break;
												}

												case 7: {
													if (actorSlots[i][4] == 0)
														actorSlots[i][11] = 0;
													else if (actorSlots[i][4] < 0x14) {
														if (actorSlots[i][4] % 2 == 0)
															actorPos[i][2] += 3;
														else
															actorPos[i][2] -= 3;
													} else if (actorSlots[i][4] == 0x14) {
														for (int j = 0; j < 4; j++) {
															if (inventory[j] != -1)
																actorSlots[inventory[j]][7] = 0;
															// Old minions are freed first, then four new type 6
															// slots take their places. inventory[6] is then set
															// to the live count of 4.
															inventory[j] = allocateSlot(6, 0, 0, false);
															actorSlots[inventory[j]][5] = 6;
														}
														inventory[4] = 0x18;
														inventory[6] = 4;
													} else {
														actorSlots[i][11] = -1;
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
														inventory[7] = 0;
													}
													break;
												}

												case 8: {
													if (actorSlots[i][4] == 0) {
														actorSlots[i][11] = 6;
														inventory[7] = 0;
													} else if (actorSlots[i][4] < 5)
														inventory[4] += 2;
													else if (actorSlots[i][4] == 5)
														actorSlots[i][11] = -1;
													else if (actorSlots[i][4] > 0x14 && actorSlots[i][4] < 0x19)
														inventory[4] -= 2;
													else if (actorSlots[i][4] == 0x19) {
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
													}
													break;
												}

												case 9: {
													if (actorSlots[i][4] < 5) {
														if (inventory[4] > 0xA)
															inventory[4] -= 2;
														inventory[7] = 1;
													} else {
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
													}
													break;
												}

												default:
													break;
											}
											// Every pattern ends by setting the step to -1 and the
											// state to 0. This increment brings the step back to
											// 0, which the decision code at the top needs before
											// it picks a new action.
											actorSlots[i][4]++;
										}										
										
										else if (actorSlots[i][5] == 4) {
											byte count = 5;
											while (count > 0) {
												count--;
												if (Math.abs(random.nextInt()) % 2 == 0) {
													// The chosen step leads away from the player on a
													// random axis.
													if (actorPos[i][0] > playerPos[0] + enemyTypes[type][0])
														actorSlots[i][3] = 1;
													else if (actorPos[i][0] < playerPos[0] - enemyTypes[type][0])
														actorSlots[i][3] = 0;
												} else {
													if (actorPos[i][1] > playerPos[1] + playerHeight + enemyTypes[type][0])
														actorSlots[i][3] = 3;
													else if (actorPos[i][1] < playerPos[1] + playerHeight - enemyTypes[type][0])
														actorSlots[i][3] = 2;
												}												
												
												if (canStandAt(
														actorPos[i][0] + directions[actorSlots[i][3]][0] * enemyTypes[type][0],
														actorPos[i][1] + directions[actorSlots[i][3]][1] * (enemyTypes[type][0] - 1), -2)) {
													break;
												}
												else {
													actorSlots[i][5] = 0;
													actorSlots[i][8] = 0;
												}
											}
										}
										
										else if (actorSlots[i][5] == 5) {
											actorSlots[i][12]--;
											if (actorSlots[i][12] == 0) {
												// After a stun, type 3 resumes at step 20 of its
												// pattern and type 4 at step 25 of pattern 5.
												if (type == 3) {
													actorSlots[i][5] = 3;
													actorSlots[i][4] = 0x14;
												} else if (type == 4) {
													actorSlots[i][5] = 3;
													actorSlots[i][13] = 5;
													actorSlots[i][4] = 0x19;
												} else
													actorSlots[i][5] = 0;
											}
										}										
										
										if (type == 7) {
											if (inventory[7] == 0)
												inventory[5] = (byte) (++inventory[5] % 12);
											updateSlots();
										}										
										
										// States 1, 2 and 4 move by the speed sideways and one
										// less vertically, so a speed of 4 moves 4 or 3 pixels.
										if (actorSlots[i][5] == 0)
											actorSlots[i][2] = 0;
										else if (actorSlots[i][5] != 3 && actorSlots[i][5] != 5) {
											actorPos[i][0] += directions[actorSlots[i][3]][0] * enemyTypes[type][0];
											actorPos[i][1] += directions[actorSlots[i][3]][1] * (enemyTypes[type][0] - 1);											
											
											if (actorSlots[i][3] == 0)
												actorSlots[i][6] = -1;
											else if (actorSlots[i][3] == 1)
												actorSlots[i][6] = 1;											
											switch (type) {
												case 0: case 1: case 2: case 5:
													actorSlots[i][2] = actorSlots[i][2] == 0 ? (byte) 1 : (byte) 0;
													break;

												case 3:
													actorSlots[i][2]++;
													if (actorSlots[i][2] > 2)
														actorSlots[i][2] = 0;
													break;

												case 4:
													if (actorSlots[i][6] == -1)
														actorSlots[i][2] = actorSlots[i][2] == 3 ? (byte) 4 : (byte) 3;
													else
														actorSlots[i][2] = actorSlots[i][2] == 0 ? (byte) 1 : (byte) 0;
													break;

												case 6: case 7:
													actorSlots[i][2] = 0;
													break;

												default:
													break;
											}
										}
									} else if (actorSlots[i][9] > 1) {
										if (actorSlots[i][7] == 1) {
											actorPos[i][0] += 4 * actorSlots[i][10];
											actorSlots[i][2] = 1;
											if (canStandAt(actorPos[i][0], actorPos[i][1], -2) == false)
												actorPos[i][0] -= 4 * actorSlots[i][10];
										}
									}
								}								
								
								// 處理子彈
								for (i = 0; i < bullets.length; i++) {
									if (bullets[i][2] == 1) {
										bullets[i][0]--;
										// Column 0 is the lifetime, and the bullet is freed at -1.
										// Column 1 is the horizontal direction; 0 means a falling
										// shot whose z drops by 3 * (life - 3) while life is 5 or
										// more.
										if (bullets[i][0] == -1) {
											bullets[i][2] = 0;
										} else if (bullets[i][1] == 0) {
											if (bullets[i][0] >= 5) {
												bulletPos[i][2] -= 3 * (bullets[i][0] - 3);
											}
										} else {
											bulletPos[i][0] += bulletSpeed * bullets[i][1];
										}
									}
								}								
								
								for (i = 0; i < effectData.length; i++) {
									if (effectData[i][1] == 1) {
										// Effects grow by 8 per frame and end after reaching 48.
										if (effectData[i][0] < 0x30) {
											effectData[i][0] += 8;
										} else
											effectData[i][1] = 0;
									}
								}
								break;
							}

							case 0xE: {
								if (frameCount < 5) {
									frameCount++;
									break;
								} else if (frameCount == 5) {
									requestPage();
									frameCount++;
								}
								break;
							}

							case 0xF: {
								switch (battleTurn) {
									case 0: {
										if (animStep < 7) {
											// Over steps 0 to 6 the offset moves +4, -2, +4, +4,
											// +4, -2, +4, a net 16 pixels in the direction of
											// moveSign.
											if (animStep == 1 || animStep == 5) {
												doorTable[counterB][3] -= 2 * moveSign;
											} else {
												doorTable[counterB][3] += 4 * moveSign;
											}
										} else {
											gameState = charIndex;
										}
										break;
									}

									case 1: {
										if (animStep <= 5 || (animStep >= 7 && animStep <= 0xC)) {
											transitioning = false;
											playerPos[1] += playerState[0] * moveSign / 2;
											if (moveSign == 1) {
												playerState[2] = playerState[2] == 0 ? (byte) 1 : (byte) 0;
											} else {
												playerState[2] = playerState[2] == 2 ? (byte) 3 : (byte) 2;
											}
											if (flashAlpha > 0)
												flashAlpha--;
										} else if (animStep == 6) {
											transitioning = true;
											stage2 += moveSign;
											loadMap();
											if (moveSign == 1) {
												if (stage2 > 8) {
													playerPos[1] = -8;
												} else {
													playerPos[1] = 34;
													flashAlpha = 6;
												}
											} else {
												playerPos[1] = 118;
											}
										} else {
											gameState = charIndex;
										}
										// animStep is also advanced after this switch, so this
										// sequence moves two steps per frame. Starting from 0, it
										// walks on 0, 2 and 4, loads the new stage on 6, walks on
										// 8 to 12 and hands control back on 14.
										animStep++;
										break;
									}

									case 2: {
										if (animStep >= 2) {
											// The boss shakes by 2 pixels on steps 2 to 7, then
											// moves right 6 pixels per frame on steps 9 to 35 (162
											// pixels) before its image is released.
											if (animStep < 8) {
												if (animStep % 2 == 0)
													bossPos[0] += 2;
												else
													bossPos[0] -= 2;
											} else if (animStep == 8) {
												actorFlags[1] = 1;
											} else if (animStep < 36) {
												bossPos[0] += 6;
												actorFlags[2] = actorFlags[2] == 2 ? (byte) 0x00 : (byte) 0x02;
											} else {
												images[10] = null;
												actorFlags[0] = 5;
												actorFlags[1] = 0;
												actorFlags[2] = 0;
												actorFlags[5] = 0;
												bossPos[0] = 0x180;
												bossPos[1] = 50;
												actorSlots[0][7] = 0;
												actorSlots[1][7] = 0;
												gameState = charIndex;
											}
										}
										for (i = 0; i < 2; i++) {
											actorPos[i][0] += 4;
											actorSlots[i][2] = actorSlots[i][2] == 0 ? (byte) 1 : (byte) 0;
										}
										break;
									}

									case 3: {
										// The actor walks right 6 pixels per frame, and its image
										// is released only once it is off screen.
										if (actorPos[lastRow][0] < screenWidth) {
											actorPos[lastRow][0] += 6;
											actorSlots[lastRow][2]++;
											if (actorSlots[lastRow][2] > 2)
												actorSlots[lastRow][2] = 0;
										} else {
											images[9] = null;
											actorSlots[lastRow][7] = 0;
											actorFlags[0] = 1;
											actorFlags[1] = 0;
											actorFlags[2] = 0;
											actorFlags[3] = 7;
											actorFlags[5] = 0;
											bossPos[0] = 80;
											bossPos[1] = 50;
											gameState = charIndex;
										}
										break;
									}
									
									case 4: {
										if (animStep < 8) {
											// The boss blinks for eight steps, with flag 2
											// switching between 0 and 0x7F.
											actorFlags[2] = (byte) ((animStep % 2) * 0x7F);
										} else {
											actorFlags[2] = 0;
											attributeData[difficulty][1] = -1;
											gameState = charIndex;
										}
										break;
									}

									case 5: {
										if (animStep < 8) {
											actorFlags[2] = (byte) ((animStep % 2) * 0x7F);
										} else {
											actorFlags[2] = 0;
											actorFlags[3] = 0;
											allocateSlot(7, bossPos[0] - scrollX, bossPos[1], false);
											bossPhase = 5;
											gameState = charIndex;
										}
										break;
									}

									case 6: {
										if (animStep == 0) {
											bossPos[0] = 0xE0;
											bossPos[1] = 80;
											actorPos[lastRow][2] = 60;
										} else if (animStep == 1) { 
											if (bossPos[0] > 160) {
												bossPos[0] -= 8;
												// Decrementing animStep repeats this step until its
												// condition is met, because the step is advanced
												// after the switch.
												animStep--;
											}
										} else if (animStep == 2) { 
											if (actorPos[lastRow][2] > 6) {
												// From 60, z falls by 12 per frame: 48, 36, 24, 12,
												// 0. At 6 or less the tiles change, and the next
												// step adds 6 per frame back up to 60.
												actorPos[lastRow][2] -= 12;
												animStep--;
											} else {
												actorSlots[lastRow][2] = 3;
												tileMap[4][10] = 0x17;
												tileMap[5][10] = tileMap[6][10] = 0x18;
											}
										} else if (animStep == 3) {
											if (actorPos[lastRow][2] < 60) {
												actorSlots[lastRow][2] = 0x00;
												actorPos[lastRow][2] += 6;
												animStep--;
											}
										} else if (animStep <= 5) {
											bossPos[0] -= 8;
										} else if (animStep == 6) {
											runTrigger();
										}
										actorPos[lastRow][0] = (short) (bossPos[0] - scrollX);
										break;
									}

									default:
										break;
								}
								animStep++;
								break;
							}

							case 0x10: {
								if (playerState[2] % 2 == 0)
									playerState[2]++;
								else
									playerState[2]--;

								switch (menuIndex) {
									case 0: {
										if (frameCount < 6) {
											if (playerPos[1] < 80) {
												playerPos[1]--;
												flashAlpha++;
											} else
												playerPos[1]++;
											if (frameCount == 5 && playerPos[1] < 80) {
												firstRun = false;
												switchState(0, -1);
											}
										} else if (frameCount == 6) {
												if (difficulty == 20) {
													runTrigger();												
												} else {
													firstRun = false;
													if (playerPos[1] < 80) {
														stage2--;
													} else {
														stage2++;
													}
													loadMap();
													if (playerPos[1] > 80) {
														flashAlpha = 6;
														playerPos[1] = 46;
														switchState(0, 1);
													} else {
														flashAlpha = 0;
														playerPos[1] = 108;
													}
												}
										} else if (frameCount < 0x0D) {
											// By now the player has been placed at 46 or 108, so
											// the y < 80 tests take the opposite branch from
											// frames 0 to 5. flashAlpha counts from 6 back down to
											// 0 here.
											firstRun = true;
											if (playerPos[1] < 80) {
												playerPos[1]++;
												flashAlpha--;
											} else
												playerPos[1]--;
										} else {
											if (frameCount == 0x0D) {
												if (playerPos[1] < 80)
													switchState(0, -1);
												else
													gameState = 12;
												playerState[2] = (byte) (4 + playerState[4] * 2);
												// Arriving through a door spawns enemies 70% of the
												// time on stages up to 8 other than 2 and 5,
												// sometimes with a partner of the other small type.
												if (stage2 != 2 && stage2 != 5 && stage2 <= 8 && Math.abs(random.nextInt()) % 10 < 7) {
													byte type;
													if (stage2 <= 8 && Math.abs(random.nextInt()) % 10 >= 5)
														type = (byte) (Math.abs(random.nextInt()) % enemyKinds);
													else 
														type = (byte) (Math.abs(random.nextInt()) % 2);
													if (enemyKinds == 5 && type == 4)
														type = 5;
													if (type < 2 && Math.abs(random.nextInt()) % 10 < 5)
														allocateSlot(type == 0 ? 1 : 0, 50, 90, false);
													allocateSlot(type, 40, 80, false);
												}												
											} else
												gameState = 12;
										}
										break;
									}
									
									case 1: {
										// The camera jumps to the far end: cameraTile 24 gives
										// scrollX 384, the scroll limit, and state 11 then reloads
										// the map.
										if (playerPos[0] < 10)
											cameraTile = 24;
										else
											cameraTile = 0;
	
										scrollX = cameraTile * 16;
										gameState = 11;
										break;
									}

									case 2: {
										if (frameCount < 6) {
											if (playerPos[1] < 80)
												playerPos[1]--;
											else
												playerPos[1]++;
										} else if (frameCount == 6) {
											firstRun = false;
											if (playerPos[1] < 80)
												stage2--;
											else
												stage2++;
											
											loadMap();
											// Without a door, the player enters at y -6 or 112.
											if (playerPos[1] > 80)
												playerPos[1] = -6;
											else
												playerPos[1] = 112;
										} else if (frameCount < 0x0D) {
											firstRun = true;
											if (playerPos[1] < 80)
												playerPos[1]++;
											else
												playerPos[1]--;
										} else {
											if (frameCount == 0x0D) {
												gameState = 12;
												playerState[2] = (byte) (4 + playerState[4] * 2);
											}
										}										
	
										break;
									}

									default:
										break;
								}
								
								frameCount++;
								break;
							}

							default:
								break;
						}
					
					// gameStarted stays true only while no actor other than the last row is live
					// and no bullet is flying.
					gameStarted = true;
					
					// Row 0 column 0 holds the entry count, and entries start at row 1 with an id
					// (0 player, 1 to 10 actors, 11 to 30 bullets, 31 boss) and a sort y. The
					// player is left out on odd hit-timer values.
					if (playerState[8] % 2 == 0) {
						drawList[1][0] = 0;
						drawList[1][1] = (short) (playerPos[1] + playerHeight);
						drawList[0][0] = 1;
					} else
						drawList[0][0] = 0;
					
					for (i = 0; i < actorSlots.length; i++) {
						if (actorSlots[i][7] != 0 && i != lastRow)
							gameStarted = false;
						
						// Live actors (1) are drawn, and dying actors on odd counts.
						if (actorSlots[i][7] % 2 == 1) {
							drawList[drawList[0][0] + 1][0] = (short) (i + 1);
							drawList[drawList[0][0] + 1][1] = actorPos[i][1];
							drawList[0][0]++;
						}
					}
					
					for (i = 0; i < bullets.length; i++) {
						if (bullets[i][2] == 1) {
							gameStarted = false;
							drawList[drawList[0][0] + 1][0] = (short) (i + 1 + 10);
							drawList[drawList[0][0] + 1][1] = bulletPos[i][1];
							drawList[0][0]++;
						}
					}
					
					if (actorFlags[3] == stage2) {
						drawList[drawList[0][0] + 1][0] = 31;
						drawList[drawList[0][0] + 1][1] = (short) (bossPos[1] + 16);
						drawList[0][0]++;
					}
					
					// 依 y 座標插入排序繪製順序
					short[] sortTemp = new short[2];
					for (i = 2; i <= drawList[0][0]; i++) {
						sortTemp[0] = drawList[i][0];
						sortTemp[1] = drawList[i][1];
						int mark = i - 1;
						// The strict comparison keeps entries with equal y in insertion order.
						while (mark > 0 && drawList[mark][1] > sortTemp[1]) {
							drawList[mark + 1][0] = drawList[mark][0];
							drawList[mark + 1][1] = drawList[mark][1];
							mark--;
						}
						drawList[mark+1][0] = sortTemp[0];
						drawList[mark+1][1] = sortTemp[1];
					}
					
					if (busy) {
						if (frameCount >= 12) {
							mode = 0x37;
							busy = false;
							frameCount = 0;
							exitRequested = false;
						}
						frameCount++;
					}
					break;
				}

					case 0x15: {
						boolean dataExists = true;
						try {
							// Opening without creation and reading record 1 only tests for a save.
							// Any exception means there is none, and the game is reset instead.
							recordStore = RecordStore.openRecordStore("shenfa_zhongkui", false);
							recordStore.getRecord(1);
							recordStore.closeRecordStore();
						} catch (Exception e) {
							dataExists = false;
						} finally {
							recordStore = null;
							if (dataExists) {
								loadResources();
								flashAlpha = 0;
								firstRun = true;
								for (int i = 0; i < actorSlots.length; i++)
									actorSlots[i][7] = 0;
								cooldowns[1] = 0;									

								// These defaults are written before loadState, so anything
								// loadState restores replaces them.
								byte[] data = attributeData[6];
								data[1] = 100;
								data = attributeData[9];
								data[1] = 100;
								data = attributeData[12];
								data[1] = 100;
								data = attributeData[14];
								data[1] = 100;
								data = attributeData[15];
								data[1] = 100;

								loadState();									

								playerState[13] = -1;
								if (playerState[4] == 1)
									playerState[2] = 6;
								else
									playerState[2] = 4;									

								cooldowns[0] = 5;
								bullets[0][0] = 0;
								bossPhase = 0;
								stopSound((byte) 0xA);									

								gameState = 0xB;
							} else {
								reset();
							}
						}
						
						// Runs after either branch. With chapter at 0, row 14 gets tileGroupSize *
						// 4 - 3 = 29.
						if (chapter == 0)
							attributeData[14][1] = (byte) (tileGroupSize * 4 - 3);
						break;
					}
					
					case 0x1E: {
						if (menuMode == 2) {
							animFrame2++;
							if (animFrame2 > 100)
								animFrame2 = 0;
						}
						// The blink pair toggles each frame. After at least 8 toggles there is a
						// 30% chance to jump to a random pair: 0, 2, 4 or 6.
						if ((Math.abs(random.nextInt()) % 10) >= 3 || idleCounter < 8) {
							if (blinkState % 2 == 0) {
								blinkState++;
							} else {
								blinkState--;
							}
							idleCounter++;
						} else {
							blinkState = (byte) ((Math.abs(random.nextInt()) % 4) * 2);
							idleCounter = 0;
						}
						
						break;
					}
					
					case 0x28: {
						animFrame2++;
						if (animFrame2 > 100)
							animFrame2 = 0;
						break;
					}
					
					case 0x32: {
						frameCount++;
						if (frameCount == 20) {
							mode = 70;
							frameCount = 0;
							InputStream is = null;
							StringBuffer sb = new StringBuffer();
							try {
								is = getClass().getResourceAsStream("/tempLoad.txt");
								DataInputStream dis = new DataInputStream(is);
								// After 2 skipped bytes, each line is read as 16-bit big-endian
								// chars up to a '$'. A missing '$' ends in an exception that
								// leaves the remaining lines null.
								dis.skip(2);
								creditLines = new String[12];
								char c;
								for (int i = 0; i < creditLines.length; i++) {
									sb.delete(0, sb.length());
									c = dis.readChar();
									for (; c != '$'; c = dis.readChar())
										sb.append(c);
									creditLines[i] = sb.toString();
								}
							} catch (Exception localException) {
								localException.printStackTrace();
							}
						}
						break;
					}
					
					case 0x37: {
						// Waits until frameCount passes 40 before swapping in the game images.
						if (frameCount > 0x28) {
							stopSound((byte) 3);
							images[1] = null;
							images[16] = null;									

							loadImage2(0);
							loadImage2(15);
							gameState = 0xB;
							frameCount = 0;

							attackType = 0;
						}
						frameCount++;
						break;
					}
					
					case 0x46: {
						frameCount++;
						if (frameCount > 120) {
							frameCount = 0;
							setMode((byte) 3);
							creditLines = null;
						}
						break;
					}

					default:
						break;
				}
			
				repaint();
				serviceRepaints();
				System.gc();
				Thread.yield();
				
				timer = System.currentTimeMillis() - timer;
				
				frameTime = timer;
				
				// Frames target 150 ms: a 40 ms frame waits the remaining 110, and a frame over
				// 150 ms does not wait. wait() on this lets a notify cut the pause short.
				if (frameSleep > timer) {
					synchronized (this) {
						wait(frameSleep - timer);
					}
				}
			} catch (Exception e) {
				// An exception ends only the current frame, and the loop keeps running.
				e.printStackTrace();
			}
		}
	}
}
