import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	private zhongkui controller;

	// 图片缓存
	private Image[] images;

	// 声音开关
	private boolean soundOn					= true;

	private int frameCount					= 0;

	private byte attackType = 0;
	private byte attackParam = 0;

	/**
	 * 菜单的选择
	 */
	private boolean attacking = true;

	private boolean backPending				= false;

	private boolean inMenu					= false;

	private byte animFrame2;

	private boolean choiceYes;

	private int scrollX = 0;
	private byte cameraTile	= 0;
	private byte counterB = 0;
	private byte currentRow = 0;
	private boolean idle = true;

	private byte cursorSize = 3;

	private byte counterV;

	// 门的信息
	private byte[][] doorTable;

	private byte[][] mapData;

	private byte[][] doors = {{1, 25, 48, 0, 7}, {5, 15, 48, 0, 7}, {9, 10, 48, 0, 4}};

	private byte stageState = 0;

	private byte stage2;

	/**
	 * 玩家属性数组
	 */
	private byte[] playerState = new byte[15];

	private byte effectTimer	= 0;
	private short[] playerPos = new short[3];
	private byte playerHeight = 16, killCount	= 0;
	private short[] actorTimer = new short[6];
	private boolean[] flags = new boolean[3];
	private byte[] actorFlags = new byte[6];
	private short[] bossPos = new short[2];
	private byte[] cursor = new byte[2];
	private byte[] cooldowns = new byte[5];
	private byte bossPhase = 0;

	private byte[][] actorSlots             = new byte[10][14];
	private byte lastRow = (byte) (actorSlots.length - 1);
	private byte[] inventory = new byte[8];

	private byte gameState = 11;

	private static final byte ROW_LIMIT = 10;
	private static final byte ITEM_LIMIT           = 21;

	private byte	mode;

	private Image			backgroundImage;

	private int				loadStatus			= 0;

	private int				optionIndex			= 0;

	private boolean			exitRequested		= false;

	private byte			helpPage			= 0;

	private String			title;

	private String			description;
	private boolean dialogOpen2;
	private byte dialogIndex = 0;

	private String[]		textLines;

	private byte sceneStep = 0;

	private byte[][][] mapLayers = new byte[4][][];

	private byte menuMode;

	private byte armorLevel;
	private byte category;
	private byte countdown;
	private byte activeCount;
	private boolean atTop = true;

	private byte[] args = new byte[2];

	private byte   difficulty   = 0;

	private boolean dialogOpen				= false;

	private boolean canSave					= false;

	private byte stage = 0;
	private int aux         = 0;
	private byte branchCount      = 0;
	private byte branchIndex = 0;

	private byte[][] attributeData;

	private Sound[] sounds = new Sound[3];

	protected final void keyReleased(int keyCode) {
		// Releasing any key clears playerState[3].
		playerState[3] = 0;
	}

	// 键值: -1/-2 上下, -3/-4 左右, -6/-7 左右软键
	protected final void keyPressed(int keyCode) {

		// The right soft key is handled first while backPending is set, and the method returns, so
		// that press never reaches the prompt or mode handling below. Sound 1 plays when the grid
		// is not empty; sound 0 plays only when it is empty and the mode is 14.
		if (backPending && keyCode == -7) {
			backPending = false;
			if (!isGridEmpty()) {
				playSound(1, 0);
			} else if (mode == 14) {
				playSound(0, 0);
			}
			return;
		}


		if (inMenu) {
			return;
		}


		// A non-zero attackType means a prompt owns the keys. With attackParam 0, any key
		// dismisses it, except type 13. With attackParam 1, right picks no, left picks yes, and
		// the left soft key confirms.
		if (attackType != 0) {
			if (attackParam == 0 && attackType != 13) {
				attackType = 0;
			} else if (attackParam == 1) {


				if (keyCode == -4) {
					attacking = false;
				} else if (keyCode == -3) {
					attacking = true;
				}


				else if (keyCode == -6) {


					// Types 7 and 8 start a follow-up animation, so attackType is kept for it.
					// Every other confirmed choice clears it.
					boolean wpnFrame = false;
					if (attacking) {
						if (attackType == 3) {
							byte posFrame = mapData[currentRow][4];
							stage2 = mapData[posFrame][0];
							// Stages up to 7 use images 0 and 15, and later stages use 1, 16 and
							// 28. The other set is released before loading so both sets are never
							// held at once.
							if (stage2 <= 7) {
								images[1] = null;
								images[16] = null;

								if (images[0] == null) {
									loadImage2(0);
								}

								if (images[15] == null) {
									loadImage2(15);
								}

							} else {
								images[0] = null;
								images[15] = null;

								if (images[1] == null) {
									loadImage2(1);
								}

								if (images[16] == null) {
									loadImage2(16);
								}

								if (images[28] == null) {
									loadImage2(28);
								}

							}

							// The camera snaps to a multiple of 8 tiles. For example, column 21
							// gives cameraTile 16 and scrollX 256, so the player x is 21*16-256 =
							// 80.
							cameraTile = (byte) ((mapData[posFrame][2] / 8) * 8);
							scrollX = cameraTile * 16;

							gameState = 11;

							playerPos[0] = (short) (mapData[posFrame][2] * 16 - scrollX);
							// The player's feet are placed on the tile row. Row 5 with height 16
							// gives 5*16-16+3 = 67.
							playerPos[1] = (short) (mapData[posFrame][1] * 16 - playerHeight + 3);

							idle = false;

						} else if (attackType == 4) {
							gameState = 16;

							sceneStep = 1;


							frameCount = 0;
							switchState(1, playerPos[0] < 10 ? -1 : 1);
						} else if (attackType == 7) {
							if (mapLayers[3][0][0] > 0) {
								setAnimation(8, 1);
							} else {
								setAnimation(12, 0);
							}
							wpnFrame = true;
						} else if (attackType == 8) {
							byte w = mapLayers[3][1][0];
							// Item code w maps to w-1, except that codes below 2 and code 6 map to
							// 0.
							if (w >= 2 && w != 6) {
								args[0] = (byte) (w - 1);
							} else {
								args[0] = 0;
							}
							args[1] = mapLayers[3][1][1];

							// The count is copied into args[1] before the loop. removeEntry runs
							// once per unit, and the loop bound has to stay fixed while it does.
							for (int i = 0; i < args[1]; i++) {
								removeEntry(mapLayers[3], 1);
								addEntry(mapLayers[1], args[0]);
							}
							setAnimation(13, 0);
							wpnFrame = true;
						}
					} else if (attackType == 3) {
						idle = false;
					}

					if (!wpnFrame) {
						attackType = 0;
					}
				}
			}
			return;
		}


		switch (mode) {


			case 2:
				if (keyCode == -6) {
					mode = 3;
					backgroundImage = null;
				}
				break;


			case 3:
				if (keyCode == -6) {
					switch (loadStatus) {
						case 0:
							reset();
							exitRequested = true;
							break;

						case 1:
							mode = (byte) 21;
							exitRequested = true;
							break;

						case 2:
							helpPage = 0;
							mode = (byte) 22;
							dialogOpen2 = false;
							title = "魂销聊斋";
							StringBuffer desc = new StringBuffer();
							try {
								InputStream in = this.getClass().getResourceAsStream("/help.txt");
								DataInputStream din = new DataInputStream(in);
								// The first two bytes are skipped, then 16-bit big-endian chars
								// are read until end of stream. description is only set when that
								// end is reached.
								din.skip(2);
								try {
									while (true) {
										desc.append(din.readChar());
									}
								} catch (EOFException e) {
									description = desc.toString();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							computePageCount(100, 100);
							break;

						case 3:
							this.soundOn = !this.soundOn;
							if (!this.soundOn) {
								for (int i = 0; i < sounds.length; ++i) {
									stopSound(i);
								}
							}
							break;

						case 4:
							mode = (byte) 23;
							break;

						case 5:
							controller.exitApp();
							break;
					}

					// Every confirmed choice reopens the menu on its first entry.
					loadStatus = 0;
					break;
				}

				// The cursor wraps over entries 0 to 5.
				if (keyCode == -2) {
					++loadStatus;
					if (loadStatus > 5) {
						loadStatus = 0;
					}

				} else if (keyCode == -1) {
					--loadStatus;
					if (loadStatus < 0) {
						loadStatus = 5;
					}
				} else if (keyCode == -7 && exitRequested) {
					if (stage2 > 8) {
						loadImage2(1);
						images[0] = null;
						images[15] = null;
					}
					mode = (byte) 60;
					loadStatus = 0;
					optionIndex = 0;
				}
				break;

			case 10:
				if (mode == 11 || playerState[1] <= 0 || playerState[7] >= 3) {
					return;
				}

				switch (gameState) {


					case 12:

						if (keyCode == -4) {
							playerState[3] = 2;
							playerState[2] = 6;
							playerState[4] = 1;
							playerState[7] = 1;
						} else if (keyCode == -3) {
							playerState[3] = 1;
							playerState[2] = 4;
							playerState[4] = 0;
							playerState[7] = 1;
						} else if (keyCode == -1) {
							playerState[3] = 3;
							playerState[7] = 1;
							// Vertical moves keep the facing frame. Facing 0 gives frame 4 and
							// facing 1 gives frame 6.
							playerState[2] = (byte) (4 + playerState[4] * 2);
						} else if (keyCode == -2) {
							playerState[3] = 4;
							playerState[7] = 1;
							playerState[2] = (byte) (4 + playerState[4] * 2);
						} else if (keyCode == Canvas.KEY_NUM5) {

							// The first press starts state 2. Further presses during it only raise
							// killCount.
							if (playerState[7] < 2) {
								playerState[5] = 0;
								playerState[9] = 4;
								playerState[7] = 2;
								playerState[10] = 3;
								killCount = 1;
							} else {
								killCount++;
							}
						} else if (keyCode == Canvas.KEY_NUM0 && flags[2]) {
							if (playerState[7] < 2) {
								playerState[7] = 3;
								playerState[10] = 9;
								actorTimer[2] = 0;
								actorTimer[3] = 0;
								actorTimer[4] = 1;
								// The spawn point sits 10 pixels left of the player when facing 0,
								// or 12 pixels right when facing 1.
								if (playerState[4] == 0) {
									actorTimer[0] = (short) (playerPos[0] - 10);
								} else if (playerState[4] == 1) {
									actorTimer[0] = (short) (playerPos[0] + 12);
								}
								actorTimer[1] = (short) (playerPos[1] + 7);
							}
						} else if (keyCode == Canvas.KEY_STAR) {
							setMode((byte) 30);
						} else if (keyCode == -6) {
							mode = 60;
						} else if (keyCode == Canvas.KEY_POUND) {
							mode = 40;

							loadImage2(25);
							cursorSize = 3;
							// counterV follows stage2: up to 4 gives 0, up to 8 gives 1, up to 11
							// gives 2. Higher stages keep the old value.
							if (stage2 <= 4) {
								counterV = 0;
							} else if (stage2 <= 8) {
								counterV = 1;
							} else if (stage2 <= 11) {
								counterV = 2;
							}
						} else if (keyCode == Canvas.KEY_NUM1 && cooldowns[4] != -1) {
							// The quick-use key needs a chosen entry (cooldowns[4] not -1) and a
							// zero cooldown. Healing adds 6, capped at playerState[12], so 10 of
							// 12 becomes 12. The cooldown is then set to 32.
							if (cooldowns[1] == 0) {
								if (playerState[1] < playerState[12]) {
									playerState[1] += 6;
									if (playerState[1] > playerState[12]) {
										playerState[1] = playerState[12];
									}
									removeEntry(mapLayers[1], cooldowns[4]);

									cooldowns[1] = 32;
									cursor[0] = 1;
									effectTimer = 10;
								} else {
									setAnimation(5, 0);
								}
							}
						}
						break;


					case 14:
						// Requiring frameCount above 5 keeps a press from the previous screen from
						// skipping the first line.
						if (!canSave && frameCount > 5 && keyCode == Canvas.KEY_NUM5) {

							if (branchIndex < branchCount - 1 && branchCount != 0) {
								branchIndex++;
							} else {
								if (aux < attributeData[difficulty][2] + attributeData[difficulty][3]) {
									requestPage();
								} else {
									if (attributeData[difficulty][4] != -1) {
										// A reward code below 8 becomes item code+5 in layer 1.
										// Codes from 8 go to layer 0 as code-8 and also set
										// flags[code-8], so only 8 to 10 fit.
										if (attributeData[difficulty][4] < 8) {
											addEntry(mapLayers[1], attributeData[difficulty][4] + 5);
										} else {
											addEntry(mapLayers[0], attributeData[difficulty][4] - 8);
											flags[attributeData[difficulty][4] - 8] = true;
											effectTimer = 10;
										}
										args[0] = (byte) (attributeData[difficulty][4] + 5);
										args[1] = 1;
										setAnimation(13, 0);
									}

									gameState = 12;

									stopSound(0);

									// 玩家的朝向
									if (playerState[4] == 1) {
										playerState[2] = 6;
									} else {
										playerState[2] = 4;
									}


									dialogOpen = false;

									// difficulty is raised before the switch, so each case handles
									// the step just reached.
									difficulty++;
									actorFlags[4] = -1;
									playerState[13] = -1;



									switch (difficulty) {
										case 1:
											switchState(2, 0);
											break;


										case 4:

											switchState(3, 0);
											break;


										case 6:
											actorFlags[0] = 6;
											actorFlags[2] = actorFlags[1] = 0;
											actorFlags[3] = 8;
											actorFlags[5] = 0;
											actorSlots[lastRow][7] = 0;
											// allocateSlot must use the old bossPos before it is
											// overwritten with the next boss start.
											allocateSlot(2, bossPos[0] - scrollX, bossPos[1], false);
											bossPhase = 1;
											bossPos[0] = 240;
											bossPos[1] = 50;
											break;


										case 7:
											actorFlags[5] = 0;
											break;


										case 9:
											actorFlags[0] = 7;
											actorFlags[2] = actorFlags[1] = 0;
											actorFlags[3] = 8;
											actorFlags[5] = 0;
											actorSlots[lastRow][7] = 0;
											allocateSlot(3, bossPos[0] - scrollX, bossPos[1], false);
											bossPhase = 2;
											bossPos[0] = -20;
											bossPos[1] = 50;
											break;


										case 12:

											actorFlags[0] = 1;
											actorFlags[2] = actorFlags[1] = 0;
											actorFlags[3] = 11;
											actorFlags[5] = 0;
											actorSlots[lastRow][7] = 0;
											allocateSlot(5, bossPos[0] - scrollX, bossPos[1], false);
											bossPhase = 3;
											bossPos[0] = 464;
											bossPos[1] = 32;
											break;


										case 15:

											actorFlags[0] = 3;
											actorFlags[2] = actorFlags[1] = 0;
											actorFlags[3] = 10;
											actorFlags[5] = 0;
											actorSlots[lastRow][7] = 0;
											allocateSlot(4, bossPos[0] - scrollX, bossPos[1], false);
											bossPhase = 4;
											bossPos[0] = -20;
											bossPos[1] = 50;
											break;


										case 19:

											switchState(5, 0);
											break;


										case 20:
											mode = 50;
											frameCount = 0;
											break;

									}
								}
							}
						}
						break;
					default:
						break;
				}
				break;

			case 22:
				if (keyCode == -6) {
					mode = 3;
				} else if (keyCode == -1) {
					if (helpPage > 0) {
						--helpPage;
						dialogOpen2 = false;
					}
				} else if (keyCode == -2) {
					// Paging stops at dialogIndex-1 and does not wrap.
					if (helpPage < dialogIndex - 1) {
						++helpPage;
						dialogOpen2 = false;
					}
				}
				break;


			case 23:
				if (keyCode == -6) {
					mode = 3;
				}
				break;

			case 30:
				switch (menuMode) {

					case  0:
						if (keyCode == -1) {
							// 向上移动
							--armorLevel;
							// armorLevel wraps over 0 to 4. Entry 4 returns to the game, and
							// category mirrors the other entries.
							if (armorLevel < 0) {
								armorLevel = 4;
							}
							category = armorLevel;
						} else if (keyCode == -2) {

							// 向下移动
							++armorLevel;
							if (armorLevel > 4) {
								armorLevel = 0;
							}
							category = armorLevel;
						} else if (keyCode ==-6 || keyCode == Canvas.KEY_NUM5) {

							if (armorLevel == 4) {
								// 退回游戏
								setMode((byte) 10);
							} else if (mapLayers[category][0][0] > 0) {
								if (armorLevel == 2) {
									menuMode = 2;
								} else {
									menuMode = 1;
								}
								activeCount = 1;
							}
						} else if (keyCode == -7 || keyCode == Canvas.KEY_STAR) {
							// 退回游戏
							setMode((byte) 10);
							return;

						} else if (keyCode == Canvas.KEY_NUM1) {
							--playerState[1];
						}
						break;

					case 1:
						if (keyCode == -1) {

							// 向上拉动
							if (atTop) {
								--activeCount;
								if (activeCount < 1) {
									activeCount = mapLayers[category][0][0];
								}
							} else {
								atTop = true;
							}

						} else if (keyCode == -2) {

							// 向下，第一个到第二个
							if (atTop) {
								if (mapLayers[category][0][0] > 1) {
									atTop = false;
								}
							} else {
								++activeCount;
								if (activeCount > mapLayers[category][0][0]) {
									activeCount = 1;
								}
							}

						} else if (keyCode == -7 || keyCode == Canvas.KEY_NUM0) {
							// 退后
							menuMode = 0;
							activeCount = 1;
							atTop = true;
						} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM5) {

							// Only category 1 reaches the use dialog, so removal below always
							// targets layer 1.
							if (category == 1) {
								menuMode = 3;

								choiceYes = true;
							}
						}
						// The selected entry is the lower row when atTop is false. With 3 entries,
						// activeCount 3 and atTop false, this gives 4, which wraps to 1.
						countdown = (byte) (activeCount + (atTop ? 0 : 1));
						if (countdown > mapLayers[category][0][0]) {
							countdown = 1;
						}

						break;

					case 2:

						if (keyCode == -3) {
							--activeCount;
							if (activeCount < 1) {
								activeCount = mapLayers[category][0][0];
							}
						} else if (keyCode == -4) {
							++activeCount;
							if (activeCount > mapLayers[category][0][0]) {
								activeCount = 1;
							}
						} else if (keyCode == -7 || keyCode == Canvas.KEY_NUM0) {
							menuMode = 0;
							activeCount = 1;
							atTop = true;
						}
						break;

					case 3:
						if (keyCode == -3) {
							choiceYes = true;
						} else if (keyCode == -4) {
							choiceYes = false;
						} else if (keyCode ==-6 || keyCode == Canvas.KEY_NUM5) {
							if (!isPlaying()) {
								setAnimation(14, 0);
							} else if (choiceYes) {
								// The entry is picked the same way countdown is computed.
								byte objID = activeCount;
								if (!atTop) {
									objID++;
									if (objID > mapLayers[category][0][0]) {
										objID = 1;
									}
								}

								boolean successful = false;

								switch (mapLayers[category][objID][0]) {
									case 0:
										if (playerState[1] < playerState[12]) {
											successful = true;
											playerState[1] += 6;
											if (playerState[1] > playerState[12]) {
												playerState[1] = playerState[12];
											}
										} else {
											setAnimation(5, 0);
										}
										break;

									case 1:
									case 4:
										playerState[6]++;
										successful = true;
										playSound(2, 1);
										break;

									case 2:
									case 3:
										playerState[12] += 2;
										successful = true;
										playSound(2, 1);
										break;

									// 打开门
									case 5:
									case 6:
									case 7:
									case 8:
									case 9:
									case 10:
										// 确保在最近的门附近，并且通道ID相等
										if (findNearTile()) {
											// The item opens the door only if its code equals the
											// door's channel, column 4 of doorTable.
											if (doorTable[counterB][4] == mapLayers[category][objID][0]) {
												successful = true;

												setMode((byte) 10);
												setAnimation(1, 0);

												doorTable[counterB][2] = 0;
											}
										}
										break;

									case 11:
									case 12:

										int index = 0;

										// 查找玩家所在位置可用的机关
										while (index < doors.length) {
											// Row layout is stage, column, 48, state, row. The
											// 28x5 strip under the player's feet must overlap the
											// door rect. If nothing matches, index ends at
											// doors.length.
											if (doors[index][0] == stage2 && doors[index][2] == 48 && rectsOverlap(playerPos[0] - 6, playerPos[1] + (playerHeight), 28, 5, doors[index][1] * 16 - scrollX, doors[index][4] * 16 - doors[index][2], 16, doors[index][2] + 16)) {
												break;
											}
											index++;
										}


										// The first two entries take code 12 and the third takes
										// code 11. An index of 3 matches neither.
										if ((index < 2 && (mapLayers[category][objID][0]) == 12) || (index == 2 && (mapLayers[category][objID][0]) == 11)) {
											doors[index][3] = 1;
											setAnimation(11, 0);
											successful = true;
											setMode((byte) 10);
										}

										break;

								}

								if (successful) {

									// Codes 11 and 12 are not consumed when used.
									if (mapLayers[category][objID][0] < 11) {
										removeEntry(mapLayers[1], objID);
									}
									atTop = true;
									activeCount = 1;
									countdown = 1;
								}
							}

							// After a use or a refusal, the list reopens while entries remain;
							// otherwise the category menu does.
							if (mapLayers[category][0][0] > 0) {
								menuMode = 1;
							} else {
								menuMode = 0;
							}
						} else if (keyCode == -7 || keyCode == Canvas.KEY_NUM0) {
							menuMode = 1;
						}
						break;

				}
				break;


			case 40:
				// 移动游标/退回游戏
				if (keyCode == -7 || keyCode == Canvas.KEY_POUND) {
					images[25] = null;
					setMode((byte) 10);
				} else if (keyCode == -3) {
					if (counterV > 0) {
						counterV--;
					} else {
						// Pages unlock with progress: page 1 above difficulty 4 and page 2 above
						// 10. Moving wraps over the unlocked pages only.
						if (difficulty > 10) {
							counterV = 2;
						} else {
							if (difficulty > 4) {
								counterV = 1;
							}
						}
					}
				} else if (keyCode == -4) {
					if ((counterV == 0 && difficulty > 4) || (counterV == 1 && difficulty > 10)) {
						counterV++;
					} else {
						counterV = 0;
					}
				}


				break;

			case 60:
				if (keyCode == -7) {
					mode = 10;
				} else if (keyCode == -6) {
					switch (loadStatus) {
						case 0:
							mode = (byte) 10;
							break;

						case 1:
							if (isPlaying()) {
								saveGame();
							} else {
								setAnimation(14, 0);
							}
							break;

						case 2:
							// Going to the main menu from a later stage swaps back to images 0 and
							// 15, which that menu uses.
							if (stage2 > 8 && images[0] == null) {
								images[1] = null;
								if (images[8] != null) {
									images[8] = null;
								}

								loadImage2(0);
								loadImage2(15);
							}

							mode = (byte) 3;
							cursor[0] = 0;
							break;
					}

					loadStatus = 0;
					break;
				}

				// The cursor wraps over entries 0 to 2.
				if (keyCode == -2) {
					++loadStatus;
					if (loadStatus > 2) {
						loadStatus = 0;
					}

				} else if (keyCode == -1) {
					--loadStatus;
					if (loadStatus < 0) {
						loadStatus = 2;
					}
				}
				break;
		}
	}

}
