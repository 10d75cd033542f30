import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas whose run() advances the whole game one frame at a time, on its own thread.
 */
// Full-screen game canvas that draws the game's screens: the intro, menus, the map and its tiles,
// actors, bullets, items, the HUD and message boxes.
public class GameCanvas extends FullCanvas implements Runnable {

byte  frameState     =0;
private long  frameTime;


private zhongkui controller;
private RecordStore recordStore;

// 图片缓存
// 界面调整变量
private Image[]   images;

private Random    random=new Random();

private byte      imageCount=29;

private int    screenWidth=getWidth();
private int    screenHeight=getHeight();

/**
 * System face, plain style, small size.
 */
private static final Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

/**
 * The width of a full-width CJK character is used as the unit cell for text layout.
 */
private int charWidth=font.charWidth('国');
private int fontHeight=font.getHeight();

// 配置
// 声音开关
private boolean soundOn=true;
/**
 * Reset to 0 before entering modes 15, 50, 55 and 70, which treat it as the number of paints
 * since they began.
 */
private int frameCount=0;
private boolean   busy;
private byte messageType    = 0;
/**
 * Counts paints of a timed message; it must be below 6 when one opens, because the close test
 * in paint is an exact match.
 */
private byte messageTimer     = 0;
private byte messageStyle       = 0;
/**
 * 菜单的选择
 */
private boolean answerYes      = true;
private byte caseFlag      =0;
private byte animFrame    =0;
private boolean   backPending;
private boolean   loadingDialog;
private byte      animFrame2;
private boolean   choiceYes;
private String[] areaNames =
{
    "一楼前厅",
    "二楼",
    "一楼荷花池",
};

private byte[][] tileMap     =new byte[8][32];
private boolean  altMode;
/**
 * Four groups across the 32 columns, so each group is 8 tiles wide.
 */
private byte      tileGroupSize =(byte)(tileMap[0].length/4);

private int    scrollX      =0;
private byte      cameraTile   =0;
   private byte                    backgroundX             = 0;
   private byte                    backgroundWidth;
private byte      moveDir      =0;
private int    moveSpeed    =0;



/**
 * Distance thresholds; each one exceeded adds 2 to the camera speed.
 */
private byte[] speedThresholds= {6,14,22,30};
private byte areaIndex     =0;

private byte doorRow      =0;

private byte itemCount     =0;
private byte currentRow    =0;
private boolean   idle=true;
private byte      selectedItem =0;

private byte      markerSize     =3;

private byte[][] sparkles    =new byte[10][3];

private byte mapPage;

// 门的信息
private byte[][] doorTable;
private byte[][] lotusLeaves;

// 地图表
private byte[][] travelMarkers;
// 地图号，桥的y格，桥的x格
private byte[][] bridgeTable=
{
    {1,4,19},
    {4,4,18},
    {5,4,4},
    {7,4,10},
    {9,7,6},
    {11,2,8},

};
/**
 * Columns: stage, tile column, height in pixels, unused here, tile row. The map screen stops
 * at the first row past its stage range, so rows stay sorted by stage. The third row is
 * special-cased by its position when drawn, so reordering the rows changes the picture.
 */
// 门表
private byte[][] doors=
{
    {1, 25, 48, 0, 7},
    {5, 15, 48, 0, 7},
    {9, 10, 48, 0, 4},
};

/**
 * Row 0 column 0 is the item count; rows 1-27 hold items.
 */
private byte[][] itemTable   =new byte[28][4];
private byte[][] npcTable    =new byte[8][4];
private byte pushedRow=0;
private byte pushSteps=0;

/**
 * Pixel position of the NPC row named by pushedRow; as bytes it only holds -128..127.
 */
private byte[] pushPos=new byte[2];
private byte pushDir=0;
// 门号
private byte stage;
// 临时所有道具数据表
private byte[][] itemData =
{
    {5, 5, 26, 0},
    {8, 4, 31, 0},
    {9, 3, 31, 0},
    {10, 4, 26, 0},
    {10, 4, 30, 0},
    {11, 1, 2, 0},
    {11, 1, 13, 0},
};

/**
 * 0 speed, 2 frame, 3 input direction plus one, 4 facing (0 left, 1 right), 5 second-swing
 * flag, 6 damage base, 7 action, 8 hit timer, 10 action counter, 11 lotusLeaves row underfoot (-1
 * none), 14 exit index.
 */
/**
 * 玩家属性数组
 */
private byte[] playerState=new byte[15];
private byte effectTimer=0;
private boolean   cutsceneActive;
private boolean   firstRun=true;
/**
 * Screen x, top y (feet at y + playerHeight) and hop height.
 */
//玩家位置
private short[] playerPos=new short[3];
/**
 * Index 0 left, 1 right, 2 up, 3 down.
 */
private byte[][] directions=
{
    {-1, 0},
    {1, 0},
    {0, -1},
    {0, 1},
};
private byte   playerHeight  =16;
private byte   flashAlpha=0;
private byte killCount = 0;
/**
 * 0 tip x, 1 tip y, 2 length, 3 direction of travel, 5 caught row plus one, or -1 for an
 * anchor.
 */
private short[] hook=new short[6];
private boolean[] skills=new boolean[3];
//角色标记
private byte[] actorFlags=new byte[6];
/**
 * World coordinates; screen x is bossPos[0] - scrollX.
 */
private short[] bossPos   =new short[2];
/**
 * Rows hold a column, a feet y and a facing.
 */
private byte[][] exits    =
{
    {20, 64, 1},
    {27, 32, 0},
    {11, 80, 1},
    {19, 80, 0},
};
private byte[] healEffect=new byte[2];
private byte[] cooldowns =new byte[5];
private boolean alive =false;
private byte[][] enemyTypes;
private byte bossPhase=0;

private byte[] bossPhaseRows =
{
    6,
    9,
    12,
    15,
    19,
};
/**
 * Columns: 0 type, 1 health, 2 frame, 3 direction, 4 pattern step, 5 state, 6 facing (-1 or
 * 1), 7 life (0 free, 1 live, 2..9 dying), 8 skip count, 9 hit-stun, 10 knockback sign, 11 (-1
 * for none), 12 stun timer, 13 pattern.
 */
private byte[][] actorSlots    =new byte[10][14];
/**
 * Index of the last actor slot, 9.
 */
/**
 * Row 9, which also shows the boss.
 */
/**
 * This is the last NPC slot. checkCollisions skips it, and loadGame restores its column 0.
 */
private byte lastRow=(byte)(actorSlots.length-1);
/**
 * Screen x, feet y and z per actor row.
 */
private short[][] actorPos     =new short[actorSlots.length][3];
private byte bulletSpeed=6;
private byte[][] bullets     =new byte[20][3];
private short[][] bulletPos    =new short[bullets.length][3];
private byte[][] effectData =new byte[5][3];
private short[][] effectPos=new short[effectData.length][2];
private short[] attackBox=new short[3];
/**
 * 0..3 minion rows (-1 empty), 4 adjusted by patterns 8 and 9, 5 a 0..11 cycle, 6 live minion
 * count, 7 a flag set by pattern 9.
 */
private byte[] minions =new byte[8];

private static final byte timeLimit =60;
private byte hitIndex   =0;
private boolean     gameStarted =false;

/**
 * One draw entry for each actor, each bullet and four extra items: 10 + 20 + 4 = 34.
 */
/**
 * 10 actors + 20 bullets + 4 rows; at most 33 are used (count row, player, 10 actors, 20
 * bullets and the boss).
 */
/**
 * One slot per actor (10), per bullet (20), and extra slots; element [0][0] holds the entry
 * count. The code ranges in paint (0, 1..10, 11..30, above 30) depend on these two array
 * lengths.
 */
private short[][] drawList=new short[actorSlots.length+bullets.length+4][2];
private byte enemyKinds;
   private static final byte       showHpInAtack   = 10;
   private int                     count1          = 0;
   private String                  itemIndex;

static final byte stateSelect = 11;
static final byte stateLoad   = 12;

static final byte stateShop   = 14;
static final byte stateBattle = 15;
static final byte stateMap    = 16;
//游戏状态
private byte      gameState  =stateSelect;
	private static final byte MODE_GAME = 10;
	private static final byte MODE_LOAD = 21;
	private static final byte MODE_HELP = 22;
private static final byte stateIdle    =0;
private static final byte stateNewGame =1;
private static final byte stateContinue=2;
private static final byte stateOptions =3;
private static final byte ROW_LIMIT =10;
private static final byte stateDialog =15;
private static final byte stateField=20;
private static final byte ITEM_LIMIT =21;
private static final byte MAX_STEP   =22;
private static final byte stateFight  =23;
private static final byte stateEnd    =30;
private static final byte stateItem   =40;
private static final byte stateEquip  =50;
private static final byte stateSave   =55;
private static final byte stateGameOver=60;
private static final byte stateExit   =70;
private byte mode;
private byte nextMode;
Image[] sprites=new Image[8];
Random   randomSource;
private int introTicks =0;
private int introPhase=0;
private int baseY;
private int baseX;
//通用计数器
private int counterZ=0;
private int clipWidth;
private int clipHeight;
private int gradientHeight;
private int clipY;
private int clipX;
private int panelInnerWidth;
private int[] snowX=new int[16];
private int[] snowY=new int[16];
private int			flakeCount=0;
private int			barOffset=0xf;
private byte[] introFrames={0,2,3,4,5,6,7,13,14,15,17,18,20,21,23,24,27};
private byte[][] menuTiles;
private Image backgroundImage;

private String[]  menuLabels=
{
    "开  始",
    "继  续",
    "帮  助",
	"",
    "关  于",
    "退  出",
};

private String[]  statusMenuItems=
{
    "人物菜单",
    "保存游戏",
    "系统菜单",
};
private String[]  pauseItems=
{
    "返回游戏",
    "保存游戏",
    "系统菜单",
};

private int       loadStatus=0;
private int       optionIndex=0;
private boolean exitRequested=false;
private String backLabel="返回";
//帮助页码
private byte helpPage=0;
private String title;
private String description;
private static  short[]        pageStarts=new short[10];
private boolean helpPageDrawn;
private byte      helpPageCount   =0;
private String[]  labels;
private boolean   selectOpen=false;
private  byte      sceneKind  =0;
private byte sceneStep=0;
private byte sceneReturnState=0;
private byte moveSign=0;
private byte      menuIndex   =0;
//行动菜单区
private String[] actionMenu=
{
    "特技",
    "物品",
    "鬼名片",
    "捕鬼袋",
    "取消",
};

// Names and descriptions per item category, and the lists of what the player holds
private String[][][] itemTexts;
private byte[][][] itemLists    =new byte[4][][];
private byte menuMode     =0;
private byte statusCursor =0;

private byte category    =0;
private byte    listEntry =0;
private byte      activeCount   =0;
private boolean atTop     =true;
private byte      blinkState =0;
private byte      idleCounter   =0;
private byte[] gainedItem=new byte[2];
private byte		storyStep=0;
private boolean     actionPending=false;
private boolean     dialogLocked=false;
private boolean    scrolling=false;
private short[] dialogLineEnds;
private StringBuffer  messageBuffer=new StringBuffer();
private byte      speaker =0;
private byte  speakerFace=0;
private boolean   dialogAtTop=true;

private int       dialogLine =0;
private byte      dialogPageCount=0;
private byte      dialogPage=0;

private byte      bossCountdown    =0;
	private String[]  speakerNames;
private byte[][] storySteps;
private  String[] creditLines;
private Sound[] sounds=new Sound[3];
private byte currentSound=-1;


private byte cursorRow=0;


    public GameCanvas(zhongkui controller)
    {
        images          =new Image[imageCount];
        storySteps     =new byte[20][5];
        dialogLineEnds=new short[84];
        doorTable     =new byte[12][5];
        lotusLeaves       =new byte[19][5];
        travelMarkers        =new byte[10][6];
        enemyTypes     =new byte[8][7];
        menuTiles      =new byte[8][8];
        itemTexts        =new String[4][][];
        itemTexts[0]     =new String[3][2];
        itemTexts[1]     =new String[13][2];
        itemTexts[2]     =new String[7][2];
        itemTexts[3]     =new String[7][2];
        labels          =new String[6];
        speakerNames      =new String[14];
        this.controller=controller;
        screenWidth=getWidth();
        screenHeight=getHeight();

        // Offsets that centre a 128x128 area; a 176-pixel-wide screen gives baseX = 24.
        baseX=(screenWidth-128)/2;
        baseY=(screenHeight-128)/2;
        gradientHeight=screenHeight/2;
        clipY=screenHeight/3;
        randomSource=new Random(System.currentTimeMillis());
		for (int i=0; i<12; i++)
		{
			snowX[i]=randomIndex(screenWidth);
			// The first twelve flakes start anywhere in the top third of the screen.
			snowY[i]=randomIndex(clipY);
		}
		// the last flakes are redrawn until they fall in the lower half
		for (int i=12; i<16; i++)
		{
			snowX[i]=randomIndex(screenWidth);
			snowY[i]=randomIndex(clipY*2);
			if (snowY[i]<gradientHeight)
			{
				// Stepping the index back redraws this flake until its y is at least
				// gradientHeight. On a 208-pixel-high screen, clipY is 69, so y is drawn below 138
				// and only values from 104 up are kept.
				i--;
			}
		}

        try
    {
        loadPackedImage(0);
        Image image=images[0];
        // Clearing the slot leaves the local reference as the only one, so the sheet can be
        // reclaimed once the cuts are made.
        images[0]=null;
        // cut the sprites out of the first sheet
        int[][] is=
        {
            {0, 37, 65, 0, 0},
            {0, 0, 0, 41, 49}
        };
        int[][] is1=
        {
            {37, 28, 48, 84, 104},
            {41, 29, 17, 8, 11},
        };
        for (int i=0; i<5; i++)
        {
            // Each sprite gets a fresh image of its own size, filled with ARGB 0, which is fully
            // transparent.
            sprites[i]=DirectUtils.createImage(is1[0][i], is1[1][i], 0);
            // Drawing the sheet at the negated source offset puts the wanted region at 0,0. Sprite
            // 1, for example, is the 28x29 block taken from x=37, y=0 of the sheet.
            sprites[i].getGraphics().drawImage(image, 0-is[0][i], 0-is[1][i], 0);
        }
        System.gc();

            for (int i=1; i<4; i++)
            {
                 loadPackedImage(i);
                 // Sheets 1 to 3 become sprites 5 to 7 whole; sprite 4 is the last cut from sheet
                 // 0.
                 sprites[4+i]=images[i];
                images[i]=null;
            }
            clipWidth=sprites[7].getWidth();
            // Only the top half of sprite 7 is used as the panel height.
            clipHeight=sprites[7].getHeight()/2;
            clipX=(screenWidth-clipWidth)/2;
            panelInnerWidth=clipWidth-4;

    }
    catch (Exception ex)
    {
        // A failed load stops the rest of the setup in this block, leaving clip sizes at zero and
        // later sprites null, but construction still goes on.
        ex.printStackTrace();
    }

    mode             =stateIdle;
    playerState[0]=6;
    // Each list has one more row than the matching text table.
    itemLists[0]=new byte[itemTexts[0].length+1][1];
    itemLists[1]=new byte[itemTexts[1].length+1][2];
    itemLists[2]=new byte[itemTexts[2].length+1][1];
    itemLists[3]=new byte[itemTexts[2].length+1][2];


        try
        {
            // Passing false means no store is created, so a first run with no saved data lands in
            // the catch with loadStatus 0.
            recordStore=RecordStore.openRecordStore("shenfa_zhongkui", false);
            // Record 1 is read directly; if it does not exist the exception also leaves loadStatus
            // at 0.
            byte[] bytes=recordStore.getRecord(1);
            if (bytes!=null)
            {
                try
                {
                    ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
                    DataInputStream dis=new DataInputStream(bais);
                    // The sound setting is the first value in record 1. A short or broken record
                    // keeps the default of true but still counts as loaded.
                    soundOn=dis.readBoolean();
                }
                catch (Exception e)
                {
                    // invalid record
                }
            }
            loadStatus=1;
        }
        catch (Exception e)
        {
            loadStatus=0;
        }
        finally
        {
            // The store is closed and the reference dropped on every path; the store is only
            // reopened when needed.
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception e)
            {
            }
            recordStore=null;
        }
    }

	public void run() {
		// 150 ms per frame, about 6.7 frames per second.
		int frameSleep = 150;
		while (true) {
			try {
				long timer = System.currentTimeMillis();
				// While either flag is set, game logic and sound stay frozen, and only repaints
				// run, with a 150 ms wait between them.
				if (backPending || messageType != 0) {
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
						advanceIntro();
						break;

					case 1:
						updateLoading();
						break;

					case MODE_GAME: {
						animFrame2++;
						if (animFrame2 > 100)
							animFrame2 = 0;
						// Each entry keeps a random cell (x 0..15, y 0..29) for seven frames while
						// its counter runs from 6 down to 0, then a new cell is drawn.
						for (int i = 0; i < sparkles.length; i++) {
							if (sparkles[i][2] == 0) {
								sparkles[i][0] = (byte) (Math.abs(random.nextInt()) % 16);
								sparkles[i][1] = (byte) (Math.abs(random.nextInt()) % 30);
								sparkles[i][2] = 6;
							} else 
								sparkles[i][2]--;
						}
						
						if (pushedRow != 0) {
							// A push runs for three frames. pushSteps drops from 3 to 2 and then
							// to 1 with an 8-pixel step each, one 16-pixel tile in all. At 0 the
							// NPC's cell is committed.
							pushSteps--;
							if(pushSteps > 0) {
								pushPos[0] += directions[pushDir][0] * 8;
								pushPos[1] += directions[pushDir][1] * 8;
							} else {
								npcTable[pushedRow][3] += directions[pushDir][0];
								npcTable[pushedRow][2] += directions[pushDir][1];
								// An NPC pushed more than 4 columns from its home column returns
								// to its home cell.
								if(Math.abs(npcTable[pushedRow][3] - npcTable[pushedRow][1]) > 4) {
									npcTable[pushedRow][2] = npcTable[pushedRow][0];
									npcTable[pushedRow][3] = npcTable[pushedRow][1];
								}
								pushedRow = 0;
								pushSteps = 0;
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

						// cooldowns[4] becomes the first 1-based row of itemLists[1] whose column
						// 0 is 0, or -1 if there is none.
						cooldowns[4] = -1;
						for (int i = 1; i <= itemLists[1][0][0]; i++) {
							if (itemLists[1][i][0] == 0) {
								cooldowns[4] = (byte) i;
								break;
							}
						}
						if (cooldowns[4] != -1) {
							if (alive == false) {
								alive = true;
								showMessage(0xF, 0);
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
									if (stage == 9) {
										if (cameraTile < 19) {
											playerState[14] = 0;
										} else {
											playerState[14] = 1;
										}
									} else if (stage == 11) {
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
						
						// lotusLeaves rows are ordered by the stage in column 0, so the scan stops at
						// the first row past the current stage.
						for (int i = 0; i < lotusLeaves.length; i++) {
							if (lotusLeaves[i][0] > stage)
								break;
							if (i == playerState[11]) {
								// Column 4 is a countdown. From 10, the row under the player
								// reaches 0 after 10 frames, and the next frame starts action 5
								// with a 10-frame counter.
								if (lotusLeaves[i][4] > 0) {
									lotusLeaves[i][4]--;
									playerState[13] = -1;
								} else if (lotusLeaves[i][4] == 0) {
									playerState[7] = 5;
									playerState[10] = 10;
									playerState[13] = 4;
									playerState[11] = -1;
								}
							} else if (lotusLeaves[i][4] == -0xA) {
								lotusLeaves[i][4] = 0xA;
							} else if (lotusLeaves[i][4] <= 6) {
								lotusLeaves[i][4]--;
							} else if (lotusLeaves[i][4] < 10) {
								lotusLeaves[i][4]++;
							}
							// Column 3 follows column 4: 2 for 0 or less, 1 for 1 to 6, 0 above 6.
							if (lotusLeaves[i][4] <= 0) {
								lotusLeaves[i][3] = 2;
							} else if (lotusLeaves[i][4] <= 6) {
								lotusLeaves[i][3] = 1;
								if (i == playerState[11])
									playerState[13] = 5;
							} else
								lotusLeaves[i][3] = 0;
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
						// Speed grows by 2 for each speedThresholds value the distance exceeds. A
						// distance of 20 passes 6 and 14, so it scrolls 4 pixels per frame; a
						// distance of 6 or less does not scroll.
						for (i = 0; i < speedThresholds.length; i++) {
							if (distance <= speedThresholds[i])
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
							hook[0] -= moveDir * moveSpeed;
							pushPos[0] -= moveDir * moveSpeed;
						}						
						
						// healEffect[0] stays set for nine frames while healEffect[1] counts from 1 to 9.
						if (healEffect[0] == 1) {
							healEffect[1]++;
							if (healEffect[1] > 8) {
								healEffect[0] = 0;
								healEffect[1] = 0;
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
								if (checkScriptTrigger())
									continue;
								// The boss shows while its stage is the current one or while flag 5
								// requests a relocation. Flag 0 at -1 means it is drawn through
								// the last actor row, with world x turned into screen x.
								if (actorFlags[3] == stage || (actorFlags[3] != stage && actorFlags[5] == 1)) {
									if (actorFlags[0] == -1) {
										actorPos[lastRow][0] = (short) (bossPos[0] - scrollX);
										actorPos[lastRow][1] = bossPos[1];
										actorSlots[lastRow][7] = 1;
									}
									
									if (actorFlags[5] == 1) {
										// Relocation waits until the boss is fully off screen.
										// Each storyStep value then sets a new stage and world
										// position, and the motion flags are cleared.
										if (bossPos[0] + 16 < scrollX || bossPos[0] > scrollX + screenWidth) {
											switch (storyStep) {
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
									if (hitIndex < 10)
										reduceHealth(enemyTypes[actorSlots[hitIndex][0]][2]);
									else
										reduceHealth(enemyTypes[actorSlots[hitIndex - 10][0]][2]);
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
										
										if (pushedRow != 0)
											pushedRow = 0;
									}
								}
								
								for (i = 0; i < doors.length; i++) {
									if (doors[i][0] == stage) {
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
												for (i = 0; i < travelMarkers.length; i++) {
													if (travelMarkers[i][0] == stage) {
														// The 16 by 5 feet box is tested against a 4 by 4
														// box at the center of each map cell on this stage
														// (cell * 16 + 6).
														if (rectsOverlap(playerPos[0] + scrollX,
																		 playerPos[1] + playerHeight, 
																		 16, 5,
																		 travelMarkers[i][2] * 16 + 6,
																		 travelMarkers[i][1] * 16 + 6,
																		 4, 4)) {
															currentRow = (byte) i;
															areaIndex = travelMarkers[currentRow][5];
															flag = true;
															break;
														}
													}
												}
												if (flag) {
													if (idle)
														showMessage(3, 1);
												} else
													idle = true;
											}											
											
											// Only vertical input (3 or 4) uses doors.
											if (playerState[3] > 2 && isPlaying() && findNearDoor()) {
												// A passage value of 1 with the player below y 90,
												// or 2 with the player above it, becomes 5. Values 0
												// and 5 let the player through; any other value
												// plays the blocked animation.
												if (doorTable[doorRow][2] == 1 && playerPos[1] > 90 ||
														doorTable[doorRow][2] == 2 && playerPos[1] < 90)
													doorTable[doorRow][2] = 5;
												if (doorTable[doorRow][2] == 0 || doorTable[doorRow][2] == 5) {
													if (doorTable[doorRow][2] == 5)
														showMessage(2, 0);
													gameState = 0x10;
													menuIndex = 0;
													frameCount = 0;
													if (playerPos[1] < 80) {
														playerState[2] = 2;
														startScene(0, 1);
													} else {
														playerState[2] = 0;
													}
												} else
													showMessage(2, 0);
											}
											
											// On stages 9 and 10, walking off the bottom changes
											// stage without a door; above stage 9, walking off the
											// top does.
											if (playerState[3] > 2 && isPlaying() && stage > 8 && stage < 0xB && playerPos[1] + 24 > screenHeight) {
												gameState = 0x10;
												menuIndex = 2;
												frameCount = 0;
												playerState[2] = 0;
											} else if (playerState[3] > 2 && isPlaying() && stage > 9 && playerPos[1] < 0) {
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
												if (pushedRow != 0 && pushSteps == 0) {
													// The NPC's cell, shifted by the player's step, is
													// tested with the NPC's own id, so the NPC does not
													// block itself.
													if (isPlaying() && canStandAt(
															npcTable[pushedRow][3] * 16 - scrollX + directions[dir][0] * playerState[0],
															npcTable[pushedRow][2] * 16 + directions[dir][1] * playerState[0],
															pushedRow)) {
														pushPos[0] = (byte) (npcTable[pushedRow][3] * 16 - scrollX);
														pushPos[1] = (byte) (npcTable[pushedRow][2] * 16);														
														pushSteps = 3;
														pushDir = dir;														
														if (playerState[3] == 3)
															playerState[2] = 2;
														else if (playerState[3] == 4)
															playerState[2] = 0;
													} else
														pushedRow = 0;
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
															if (type != 7 || minions[6] <= 0) {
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
																		if (minions[j] != -1)
																			actorSlots[minions[j]][7] = 2;
																	}
																	break;
																} else if (type == 6) { 
																	for (int j = 0; j < 4; j++) {
																		if (minions[j] == i) {
																			minions[j] = -1;
																			minions[6]--;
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
														// Kind 6 counts bossCountdown down. At 0 the boss spawns,
														// near the player on stage 10 past column 16 and at
														// a fixed spot otherwise.
														if (itemTable[i][2] == 6) {
															bossCountdown--;
															// Only itemData rows from index 2 onward are
															// searched.
															for (int j = 2; j < itemData.length; j++) {
																if (itemData[j][0] == stage) {
																	if (itemData[j][2] == itemTable[i][1]) {
																		itemData[j][3] = 1;
																		break;
																	}
																}
															}															
															
															if (bossCountdown == 0) {
																actorFlags[0] = -1;
																actorFlags[3] = 10;
																allocateSlot(4, 0, 0, true);
																if (stage == 10 && cameraTile > tileGroupSize * 2) {
																	bossPos[0] = (short) (playerPos[0] + scrollX);
																	bossPos[1] = (short) (playerPos[1] + playerHeight);
																	storySteps[14][1] = -1;
																} else {
																	bossPos[0] = 0x1F0;
																	bossPos[1] = 0x70;
																	storySteps[14][1] = (byte) (tileGroupSize * 4 - 3);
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
																if (stage > 8 || fighting || Math.abs(random.nextInt()) % 10 < 3)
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
											hook[3] = 1;
											playerState[2] = (byte) (9 + playerState[4] * 2);
										} else if (playerState[10] == 4) {
											hook[3] = 0;											
											for (i = 1; i <= itemTable[0][0]; i++) {
												if (itemTable[i][2] == 7) {
													if (rectsOverlap(hook[0], hook[1], 
																	 8, 9, 
																	 itemTable[i][1] * 16 - scrollX, 
																	 itemTable[i][0] * 16, 
																	 16, 16)) {
														// A kind 7 item anchors the line, so the retraction
														// pulls the player instead of the tip.
														hook[5] = -1;
														playerState[11] = -1;
													}
												}
											}
										} else if (playerState[10] >= 1 && playerState[10] <= 3)
											hook[3] = -1;										
										
										if (hook[5] == 0 && playerState[10] <= 4) {
											for (i = 0; i < actorSlots.length; i++) {
												if (actorSlots[i][7] == 1) { 
													if (actorPos[i][2] < 20) {
														byte type = actorSlots[i][0];
														// The tip box is narrowed by 2 pixels on each side
														// of the actor. A type 7 that still has minions is
														// passed over.
														if (rectsOverlap(hook[0], playerPos[1] + playerHeight, 
																		 10, 5, 
																		 actorPos[i][0] + 2, 
																		 actorPos[i][1], 
																		 enemyTypes[type][3] - 4, 
																		 enemyTypes[type][4])) {
															if (actorSlots[i][0] == 4)
																attackBox[2] = 0;
															else if (actorSlots[i][0] == 6) { 
																for (int j = 0; j < 4; j++) {
																	if (minions[j] == i) {
																		minions[j] = -1;
																		minions[6]--;
																	}
																}
															} else if (actorSlots[i][0] == 7 && minions[6] > 0)
																continue;
															
															// The caught row is stored plus one, so 0 means
															// nothing caught and -1 means an anchor.
															hook[5] = (short) (i + 1);															
															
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
										
										if (hook[5] > 0)
											actorPos[hook[5] - 1][0] = hook[0];
										
										hook[2] += hook[3] * 16;
										if (hook[5] == -1 && playerState[10] != 0) {
											playerPos[0] -= hook[3] * 16 * (playerState[4] == 0 ? -1 : 1);
										} else
											hook[0] += hook[3] * 16 * (playerState[4] == 0 ? -1 : 1);
										
										if (playerState[10] == 0) {
											playerState[7] = 0;
											hook[4] = 0;
											playerState[2] = (byte) (4 + playerState[4] * 2);
											hook[5] = 0;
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
											if (noActorsLive())
												stopSound(1);
											if (actorSlots[i][0] < 7) {
												addToList(itemLists[3], actorSlots[i][0]);
												addToList(itemLists[2], actorSlots[i][0]);
											}
											if (bossPhase != 0) {
												if (bossPhase == 2 || bossPhase >= 4) {
													if (bossPhase == 4)
														altMode = false;
													// Phase 5 ends only once no actors remain.
													if (bossPhase != 5 || noActorsLive()) {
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
														startScene(4, 0);
													}
												} else {
													storySteps[bossPhaseRows[bossPhase - 1]][1] = -1;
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
											if (isNearPlayer(actorPos[i][0], enemyTypes[type][3])) {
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
																// With minions and minions[7] at 0, patterns 9 and
																// 8 are equally likely. Otherwise the choice is
																// pattern 0, except a 20% chance of pattern 8 while
																// minions remain.
																if (minions[7] == 1 || minions[6] == 0) {
																	if (phase >= 8 && minions[6] != 0) {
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
											if (type == 7 && minions[6] == 0 && (Math.abs(random.nextInt()) % 10) <= 5) {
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
															spawnEffect(actorPos[i][0] + 8, actorPos[i][1] + 4);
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
															if (minions[j] != -1)
																actorSlots[minions[j]][7] = 0;
															// Old minions are freed first, then four new type 6
															// slots take their places. minions[6] is then set
															// to the live count of 4.
															minions[j] = allocateSlot(6, 0, 0, false);
															actorSlots[minions[j]][5] = 6;
														}
														minions[4] = 0x18;
														minions[6] = 4;
													} else {
														actorSlots[i][11] = -1;
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
														minions[7] = 0;
													}
													break;
												}

												case 8: {
													if (actorSlots[i][4] == 0) {
														actorSlots[i][11] = 6;
														minions[7] = 0;
													} else if (actorSlots[i][4] < 5)
														minions[4] += 2;
													else if (actorSlots[i][4] == 5)
														actorSlots[i][11] = -1;
													else if (actorSlots[i][4] > 0x14 && actorSlots[i][4] < 0x19)
														minions[4] -= 2;
													else if (actorSlots[i][4] == 0x19) {
														actorSlots[i][5] = 0;
														actorSlots[i][4] = -1;
													}
													break;
												}

												case 9: {
													if (actorSlots[i][4] < 5) {
														if (minions[4] > 0xA)
															minions[4] -= 2;
														minions[7] = 1;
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
											if (minions[7] == 0)
												minions[5] = (byte) (++minions[5] % 12);
											orbitMinions();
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
									nextDialog();
									frameCount++;
								}
								break;
							}

							case 0xF: {
								switch (sceneKind) {
									case 0: {
										if (sceneStep < 7) {
											// Over steps 0 to 6 the offset moves +4, -2, +4, +4,
											// +4, -2, +4, a net 16 pixels in the direction of
											// moveSign.
											if (sceneStep == 1 || sceneStep == 5) {
												doorTable[doorRow][3] -= 2 * moveSign;
											} else {
												doorTable[doorRow][3] += 4 * moveSign;
											}
										} else {
											gameState = sceneReturnState;
										}
										break;
									}

									case 1: {
										if (sceneStep <= 5 || (sceneStep >= 7 && sceneStep <= 0xC)) {
											selectOpen = false;
											playerPos[1] += playerState[0] * moveSign / 2;
											if (moveSign == 1) {
												playerState[2] = playerState[2] == 0 ? (byte) 1 : (byte) 0;
											} else {
												playerState[2] = playerState[2] == 2 ? (byte) 3 : (byte) 2;
											}
											if (flashAlpha > 0)
												flashAlpha--;
										} else if (sceneStep == 6) {
											selectOpen = true;
											stage += moveSign;
											loadMap();
											if (moveSign == 1) {
												if (stage > 8) {
													playerPos[1] = -8;
												} else {
													playerPos[1] = 34;
													flashAlpha = 6;
												}
											} else {
												playerPos[1] = 118;
											}
										} else {
											gameState = sceneReturnState;
										}
										// sceneStep is also advanced after this switch, so this
										// sequence moves two steps per frame. Starting from 0, it
										// walks on 0, 2 and 4, loads the new stage on 6, walks on
										// 8 to 12 and hands control back on 14.
										sceneStep++;
										break;
									}

									case 2: {
										if (sceneStep >= 2) {
											// The boss shakes by 2 pixels on steps 2 to 7, then
											// moves right 6 pixels per frame on steps 9 to 35 (162
											// pixels) before its image is released.
											if (sceneStep < 8) {
												if (sceneStep % 2 == 0)
													bossPos[0] += 2;
												else
													bossPos[0] -= 2;
											} else if (sceneStep == 8) {
												actorFlags[1] = 1;
											} else if (sceneStep < 36) {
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
												gameState = sceneReturnState;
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
											gameState = sceneReturnState;
										}
										break;
									}
									
									case 4: {
										if (sceneStep < 8) {
											// The boss blinks for eight steps, with flag 2
											// switching between 0 and 0x7F.
											actorFlags[2] = (byte) ((sceneStep % 2) * 0x7F);
										} else {
											actorFlags[2] = 0;
											storySteps[storyStep][1] = -1;
											gameState = sceneReturnState;
										}
										break;
									}

									case 5: {
										if (sceneStep < 8) {
											actorFlags[2] = (byte) ((sceneStep % 2) * 0x7F);
										} else {
											actorFlags[2] = 0;
											actorFlags[3] = 0;
											allocateSlot(7, bossPos[0] - scrollX, bossPos[1], false);
											bossPhase = 5;
											gameState = sceneReturnState;
										}
										break;
									}

									case 6: {
										if (sceneStep == 0) {
											bossPos[0] = 0xE0;
											bossPos[1] = 80;
											actorPos[lastRow][2] = 60;
										} else if (sceneStep == 1) { 
											if (bossPos[0] > 160) {
												bossPos[0] -= 8;
												// Decrementing sceneStep repeats this step until its
												// condition is met, because the step is advanced
												// after the switch.
												sceneStep--;
											}
										} else if (sceneStep == 2) { 
											if (actorPos[lastRow][2] > 6) {
												// From 60, z falls by 12 per frame: 48, 36, 24, 12,
												// 0. At 6 or less the tiles change, and the next
												// step adds 6 per frame back up to 60.
												actorPos[lastRow][2] -= 12;
												sceneStep--;
											} else {
												actorSlots[lastRow][2] = 3;
												tileMap[4][10] = 0x17;
												tileMap[5][10] = tileMap[6][10] = 0x18;
											}
										} else if (sceneStep == 3) {
											if (actorPos[lastRow][2] < 60) {
												actorSlots[lastRow][2] = 0x00;
												actorPos[lastRow][2] += 6;
												sceneStep--;
											}
										} else if (sceneStep <= 5) {
											bossPos[0] -= 8;
										} else if (sceneStep == 6) {
											runTrigger();
										}
										actorPos[lastRow][0] = (short) (bossPos[0] - scrollX);
										break;
									}

									default:
										break;
								}
								sceneStep++;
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
												startScene(0, -1);
											}
										} else if (frameCount == 6) {
												if (storyStep == 20) {
													runTrigger();												
												} else {
													firstRun = false;
													if (playerPos[1] < 80) {
														stage--;
													} else {
														stage++;
													}
													loadMap();
													if (playerPos[1] > 80) {
														flashAlpha = 6;
														playerPos[1] = 46;
														startScene(0, 1);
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
													startScene(0, -1);
												else
													gameState = 12;
												playerState[2] = (byte) (4 + playerState[4] * 2);
												// Arriving through a door spawns enemies 70% of the
												// time on stages up to 8 other than 2 and 5,
												// sometimes with a partner of the other small type.
												if (stage != 2 && stage != 5 && stage <= 8 && Math.abs(random.nextInt()) % 10 < 7) {
													byte type;
													if (stage <= 8 && Math.abs(random.nextInt()) % 10 >= 5)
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
												stage--;
											else
												stage++;
											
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
					
					if (actorFlags[3] == stage) {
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

					case MODE_LOAD: {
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

								// These defaults are written before loadGame, so anything
								// loadGame restores replaces them.
								byte[] data = storySteps[6];
								data[1] = 100;
								data = storySteps[9];
								data[1] = 100;
								data = storySteps[12];
								data[1] = 100;
								data = storySteps[14];
								data[1] = 100;
								data = storySteps[15];
								data[1] = 100;

								loadGame();									

								playerState[13] = -1;
								if (playerState[4] == 1)
									playerState[2] = 6;
								else
									playerState[2] = 4;									

								cooldowns[0] = 5;
								bullets[0][0] = 0;
								bossPhase = 0;
								stopSound(1);									

								gameState = 0xB;
								setMode(MODE_GAME);
							} else {
								reset();
							}
						}
						
						// Runs after either branch. With bossCountdown at 0, row 14 gets tileGroupSize *
						// 4 - 3 = 29.
						if (bossCountdown == 0)
							storySteps[14][1] = (byte) (tileGroupSize * 4 - 3);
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
								dis.close();
							} catch (Exception localException) {
								localException.printStackTrace();
							}
						}
						break;
					}
					
					case 0x37: {
						// Waits until frameCount passes 40 before swapping in the game images.
						if (frameCount > 0x28) {
							stopSound(1);
							images[1] = null;
							images[16] = null;									

							loadPackedImage(0);
							loadPackedImage(15);
							gameState = 0xB;
							frameCount = 0;

							messageType = 0;
							setMode((byte) 3);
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

    /**
     * Draws the current mode, then a message box on top when messageType is set. The external-event
     * notice replaces everything else. Mode 10 returns early when the map is not drawn, so no
     * message box appears then.
     */
    protected void paint(Graphics g) {
        int index = 0;

        // Set first because every branch's text uses this font, and the message box height is
        // derived from fontHeight, which comes from the same font.
        g.setFont(font);
        if (backPending) {
            // The clip is opened to the full screen before clearing, since the incoming clip may
            // cover only the repainted area.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString("外部事件中，按右", screenWidth / 2, 40,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString("软键返回游戏...", screenWidth / 2, 70,
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }
        switch (mode) {
            case 0:
                drawIntroAnim(g);
                break;
            case 1:
                if (counterZ < 8) {
                    drawBackdrop(g);
                } else {
                    g.setColor(0x0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    // With barOffset 15 the two lines sit 55 and 30 pixels above the bottom edge.
                    g.drawString("进入游戏", screenWidth / 2, screenHeight - barOffset * 2 - 25,
                            Graphics.HCENTER | Graphics.TOP);
                    g.drawString("请稍候...", screenWidth / 2, screenHeight - barOffset * 2,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 2:
                for (int i = 0; i < menuTiles.length; i++) {
                    for (int j = 0; j < menuTiles[i].length; j++)
                        drawTile(g, j * 16, i * 16, menuTiles[i][j]);
                }
                // The clip limits the drawn image to a 19x22 window, so only that part of
                // images[15] shows at each spot.
                g.setClip(11, 0, 19, 22);
                g.drawImage(images[15], 11, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(99, 0, 19, 22);
                g.drawImage(images[15], 99, 0, Graphics.TOP | Graphics.LEFT);

                drawPlayer(g, screenWidth / 2 - 8, 74, 0);
                // Reopened because the clips set above would otherwise cut off the title image and
                // text.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, screenWidth / 2, 20,
                        Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xe01e25);
                drawOutlinedText(g, "按左软键开始", screenWidth / 2, 98, 0xe01e25,
                        0xffffff, Graphics.HCENTER | Graphics.TOP);
                break;
            case 3:
                for (int i = 0; i < menuTiles.length; i++) {
                    for (int j = 0; j < menuTiles[i].length; j++)
                        drawTile(g, j * 16, i * 16, menuTiles[i][j]);
                }
                g.setClip(15, 80, 19, 32);
                g.drawImage(images[15], 15, 80, Graphics.TOP | Graphics.LEFT);
                g.setClip(97, 80, 19, 32);
                g.drawImage(images[15], 97, 80, Graphics.TOP | Graphics.LEFT);

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(39, 16, 50, 96);
                g.setColor(0x605ca8);
                g.fillRect(40, 16, 48, 96);
                // Cursor y is 16 + 15 * loadStatus, four pixels above the matching label at 20 +
                // 15 * i.
                drawPlayer(g, 30, 16 + loadStatus * 15, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                for (int i = 0; i < menuLabels.length; i++)
                    g.drawString(menuLabels[i], 49, i * 15 + 20, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(g, "确定", 5, 124, 0x1200ff, 0xffffff, Graphics.LEFT | Graphics.BOTTOM);
                if (exitRequested) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawOutlinedText(g, backLabel, screenWidth - 5, 124, 0x1200ff, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);
                }
                // The sound label is drawn in the blank fourth menu slot, which sits at y 65.
                if (soundOn) {
                    g.drawString("有  声", 49, 64, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("无  声", 49, 64, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case MODE_GAME:
                //处理游戏状态
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (gameState != 11 && !selectOpen) {
                    // Rows are scanned from index stage - 1 up to the first row whose stage is
                    // greater than stage. Rows must therefore be sorted by stage, and stage must
                    // be at least 1.
                    for (index = stage - 1; index < doorTable.length; index++) {
                        if (doorTable[index][0] >= stage) {
                            if (doorTable[index][0] > stage) {
                                break;
                            }
                            for (int k = 0; k < 3; k++) {
                                // The two halves of the door are each pushed outward by column 3,
                                // so a larger value shows a wider opening.
                                drawSprite(g, 0, doorTable[index][1] * 16 -
                                                scrollX - doorTable[index][3],
                                        16 + k * 16, 7, 4, 20 + k);
                                drawSprite(g, 0, doorTable[index][1] * 16 -
                                                scrollX + 16 + doorTable[index][3],
                                        16 + k * 16, 7, 4, 20 + k);
                            }
                        }
                    }
                    //地图图块
                    for (int i = 0; i < 8; i++) {
                        // Nine 16-pixel columns (144 px) cover the view plus the partly scrolled
                        // column. The j < 32 check keeps the right edge inside tileMap.
                        for (int j = cameraTile; j < cameraTile + 9 && j < 32; j++) {
                            drawTile(g, j * 16 - scrollX, i * 16, tileMap[i][j]);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    index = 0;

                    //-----绘制所有对象影子-----

                    byte size = 0;
                    int offset = 3;

                    if (firstRun) {
                        //玩家阴影
                        size = (byte) (8 - playerPos[2] / 4);
                        g.fillRoundRect(playerPos[0] + 8 - size, playerPos[1] +
                                playerHeight + offset, size * 2, size, size * 2, size);
                    }
                    //角色阴影
                    for (int i = 0; i < actorSlots.length; i++) {
                        // Only a positive odd flag value casts a shadow.
                        if (actorSlots[i][7] % 2 == 1) {
                            size = enemyTypes[actorSlots[i][0]][3];
                            // Half the type's size minus a quarter of its height, never below a
                            // quarter of the size. For example, size 16 at z 20 gives 8 - 5 = 3,
                            // raised to 4.
                            byte width = (byte) (size / 2 - actorPos[i][2] / 4);
                            if (width < size / 4) {
                                width = (byte) (size / 4);
                            }
                            g.fillRoundRect(actorPos[i][0] + enemyTypes[actorSlots[i][0]][3] / 2 - width,
                                    actorPos[i][1] + offset, width * 2, width, width * 2, width);
                        }
                    }
                    //炸弹阴影
                    for (int i = 0; i < bullets.length; i++) {
                        if (bullets[i][2] == 1) {
                            // Radius 4 at ground level, shrinking one step per 4 units of height
                            // and never going below 2.
                            size = (byte) (4 - bulletPos[i][2] / 4);
                            if (size < 2) {
                                size = 2;
                            }

                            g.fillRoundRect(bulletPos[i][0], bulletPos[i][1] + 6 - size, size * 2,
                                    size, size * 2, size);
                        }
                    }
                    if (actorFlags[3] == 1) {
                        //头目阴影
                        size = 8;
                        g.fillRoundRect(bossPos[0] - scrollX, bossPos[1] + playerHeight + offset, size * 2, size,
                                size * 2, size);
                    }

                    // Ring effects are clipped to the band from y 64 to y 112.
                    g.setClip(0, 64, screenWidth, 48);
                    g.setColor(0xffff00);
                    for (int i = 0; i < effectData.length; i++) {
                        if (effectData[i][1] == 1) {
                            // Column 0 is the radius; the ellipse is twice as wide as it is tall,
                            // centred on effectPos.
                            g.drawRoundRect(effectPos[i][0] - effectData[i][0],
                                    effectPos[i][1] - effectData[i][0] / 2, effectData[i][0] * 2,
                                    effectData[i][0], effectData[i][0] * 2, effectData[i][0]);
                        }
                    }
                    for (int i = 0; i < travelMarkers.length; i++) {
                        if (travelMarkers[i][0] == stage && travelMarkers[i][2] >= cameraTile &&
                                travelMarkers[i][2] <= cameraTile + tileGroupSize) {
                            if (travelMarkers[i][3] < 2) {
                                drawSprite(g, 5, travelMarkers[i][2] * 16 - scrollX, travelMarkers[i][1] *
                                        16, 7, 3, travelMarkers[i][3] + 5);
                            } else {
                                // Types 2 and above take a 0 to 2 pixel horizontal jitter from
                                // animFrame2.
                                drawSprite(g, 21, travelMarkers[i][2] * 16 - scrollX + animFrame2 % 3,
                                        travelMarkers[i][1] * 16, 2, 1, travelMarkers[i][3] - 2);
                            }
                        }
                    }
                    //-----绘制对象-----
                    //物品
                    for (int i = 1; i <= itemTable[0][0]; i++) {
                        if (itemTable[i][1] >= cameraTile && itemTable[i][1] <= cameraTile + tileGroupSize) {
                            byte b = 0;
                            index = 0;
                            switch (itemTable[i][2]) {
                                case 0:
                                    b = 14;
                                    b += itemTable[i][3];
                                    if (itemTable[i][3] == 2) {
                                        b = -1;
                                    } else if (itemTable[i][3] == 1) {
                                        itemTable[i][3] = 2;
                                    }
                                    break;
                                case 1:
                                    drawSprite(g, 15, itemTable[i][1] * 16 - scrollX, (itemTable[i][0]
                                            - 1) * 16, 2, 1, Math.abs(random.nextInt()) % 2);
                                    break;
                                case 2:
                                    // index is reused here as a flag to draw a second frame, b -
                                    // 1, one tile above.
                                    index = 1;
                                    b = 4;
                                    break;
                                case 3:
                                    b = 10;
                                    break;
                                case 4:
                                    index = 1;
                                    b = 1;
                                    break;
                                case 5:
                                    b = 2;
                                    break;
                                case 6:
                                    b = 12;
                                    b += itemTable[i][3];
                                    break;
                                case 7:
                                    b = 17;
                                    break;
                                case 8:
                                    drawSprite(g, 16, itemTable[i][1] * 16 - scrollX, itemTable[i][0] *
                                            16, 3, 1, 0);
                                    drawSprite(g, 16, itemTable[i][1] * 16 - scrollX, itemTable[i][0] *
                                            16 + 16, 3, 1, 1);
                                    break;
                                case 9:
                                    drawSprite(g, 16, itemTable[i][1] * 16 - scrollX, itemTable[i][0] *
                                            16, 6, 1, 4);
                                    break;
                                case 10:
                                    b = 0xb;
                                    if (itemTable[i][3] != 0) {
                                        b = -1;
                                    }
                                    break;

                            }
                            // Kinds 1, 8 and 9 draw themselves in the switch. Kind 2 is drawn
                            // after the actors, so it appears in front of them.
                            if (itemTable[i][2] != 1 && itemTable[i][2] != 2 && itemTable[i][2] !=
                                    8 && itemTable[i][2] != 9) {
                                if (index != 0) {
                                    drawSprite(g, 5, itemTable[i][1] * 16 - scrollX, (itemTable[i][0] -
                                            1) * 16, 7, 3, b - 1);
                                }
                                drawSprite(g, 5, itemTable[i][1] * 16 - scrollX, itemTable[i][0] *
                                        16, 7, 3, b);
                            }
                        }

                    }
                    //门
                    for (int i = 0; i < doors.length; i++) {
                        if (doors[i][0] == stage) {
                            // One segment per 16 pixels of height, rounded up: 48 gives 3.
                            for (int j = 0; j < (doors[i][2] + 15) / 16; j++) {
                                // The door at index 2 is drawn one tile lower and uses frame 8
                                // instead of 9.
                                drawSprite(g, 5, doors[i][1] * 16 - scrollX, (doors[i][4] + (i == 2 ? 1 : 0)) * 16 -
                                        doors[i][2] + j * 16, 7, 3, 9 - (i == 2 ? 1 : 0));
                            }
                            drawSprite(g, 5, doors[i][1] * 16 - scrollX, doors[i][4] * 16, 7, 3, 7);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    for (int i = 0; i < bridgeTable.length; i++) {
                        // Like doorTable, this relies on rows being sorted by stage and stops at
                        // the first later stage.
                        if (bridgeTable[i][0] >= stage) {
                            if (bridgeTable[i][0] > stage) {
                                break;
                            }
                            // The green channel is either 108 or 255 at random on each paint,
                            // which makes the glow flicker.
                            g.setColor(255, (Math.abs(random.nextInt()) % 2 * 147) + 108, 0);
                            g.fillRect(bridgeTable[i][2] * 16 - scrollX + 11, (bridgeTable[i][1] - 2)
                                    * 16 + 19, 9, 9);
                            g.drawImage(images[18], bridgeTable[i][2] * 16 - scrollX, (bridgeTable[i][1] -
                                    2) * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    for (int i = 1; i <= npcTable[0][0]; i++) {
                        // The row being pushed is drawn at pushPos pixels rather
                        // than at its stored tile.
                        if (pushedRow == i) {
                            drawSprite(g, 5, pushPos[0], pushPos[1], 7, 3, 16);
                        } else {
                            drawSprite(g, 5, npcTable[i][3] * 16 - scrollX, npcTable[i][2] * 16,
                                    7, 3, 16);
                        }
                    }
                    // The loop condition ends at the first row of a later stage, so rows must be
                    // sorted by stage; the inner >= check then means an exact stage match.
                    for (int i = 0; i < lotusLeaves.length && lotusLeaves[i][0] <= stage; i++) {
                        if (lotusLeaves[i][0] >= stage && lotusLeaves[i][2] >= cameraTile &&
                                lotusLeaves[i][2] <= cameraTile + tileGroupSize) {
                            if (lotusLeaves[i][3] != 2) {
                                byte c = 0;
                                if (lotusLeaves[i][3] == 1) {
                                    // 抖动一像素
                                    c = (byte) (lotusLeaves[i][4] % 2);
                                }
                                drawSprite(g, 0x10, lotusLeaves[i][2] * 16 - scrollX + c, lotusLeaves[i][1] *
                                        16, 6, 1, 5);
                            }
                        }
                    }
                    for (int i1 = 1; i1 <= drawList[0][0]; i1++) {
                        //绘制所有对象
                        if (drawList[i1][0] == 0) {
                            //主角
                            if (firstRun) {
                                // Height lifts the sprite by 7/10 of z; for example, z 10 raises
                                // it 7 px.
                                drawPlayer(g, playerPos[0], playerPos[1] - playerPos[2] * 7 / 10, playerState[2]);
                            } else if (cutsceneActive) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.drawImage(images[23], playerPos[0], playerPos[1],
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (drawList[i1][0] <= 10) {
                            //角色
                            index = drawList[i1][0] - 1;
                            // offset now holds the sprite top: ground y minus the type's height
                            // column minus the lifted part of z.
                            offset = actorPos[index][1] - enemyTypes[actorSlots[index][0]][5] -
                                    actorPos[index][2] * 7 / 10;
                            size = 0;
                            byte current = 0;
                            switch (actorSlots[index][0]) {
                                case 0:
                                case 1:
                                case 6:
                                    // Types 0 and 1 use frame bases 0 and 2 on image 10, and type
                                    // 6 uses base 4.
                                    byte a = (byte) (actorSlots[index][0] * 2);
                                    if (actorSlots[index][0] == 6) {
                                        a = 4;
                                    }
                                    drawSprite(g, 10, actorPos[index][0], offset, 6, 1, actorSlots[index][2] + a);
                                    break;
                                case 2:
                                    size = 12;
                                    current = 4;
                                    break;
                                case 3:
                                    size = 9;
                                    current = 4;
                                    break;
                                case 4:
                                    size = 8;
                                    current = 6;
                                    // When state column 5 is 3, a two-tone bar of length
                                    // attackBox[2] extends left if facing column 6 is -1,
                                    // otherwise right, with the tip sprite at its far end.
                                    if (actorSlots[index][5] == 3 && attackBox[2] > 0) {
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                        g.setColor(0xab3751);
                                        g.fillRect(attackBox[0] - (actorSlots[index][6] == -1 ? attackBox[2] : 0), attackBox[1] -
                                                0, attackBox[2], 4);
                                        g.setColor(0xf183bc);
                                        g.fillRect(attackBox[0] - (actorSlots[index][6] == -1 ? attackBox[2] : 0), attackBox[1] -
                                                0 + 1, attackBox[2], 2);
                                        if (actorSlots[index][6] == -1) {
                                            drawSprite(g, 0x14, attackBox[0] - attackBox[2] - 2, attackBox[1] -
                                                    0, 2, 1, 1);
                                        } else {
                                            drawSprite(g, 0x14, attackBox[0] + attackBox[2], attackBox[1] -
                                                    0, 2, 1, 0);
                                        }
                                    }
                                    break;
                                case 5:
                                    size = 11;
                                    current = 5;
                                    break;
                                case 7:
                                    size = 0x13;
                                    current = 2;
                                    break;
                            }
                            if (actorSlots[index][0] >= 2) {
                                drawSprite(g, size, actorPos[index][0], offset, current, 1,
                                        actorSlots[index][2]);
                            }
                            // The bar appears only after damage and shows percent left; for
                            // example, 3 of 12 gives 25.
                            if (actorSlots[index][1] < enemyTypes[actorSlots[index][0]][1]) {
                                drawSmallBar(g, actorPos[index][0], offset - 6, actorSlots[index][1] *
                                        100 / enemyTypes[actorSlots[index][0]][1]);
                            }
                            if (actorSlots[index][11] != -1) {
                                drawStatusIcon(g, index, actorSlots[index][11]);
                            }
                            // A value of 3, 2 or 1 maps to frame 0, 1 or 2.
                            if (actorSlots[index][9] <= 3 && actorSlots[index][9] >= 1) {
                                drawSprite(g, 14, actorPos[index][0] - 8, offset, 3, 1, 3 - actorSlots[index][9]);
                            }
                        } else if (drawList[i1][0] <= 30) {
                            //绘制炸弹
                            index = (byte) (drawList[i1][0] - 11);
                            byte current = 0;
                            // Kind 0 uses frame 3 while column 0 is below 2, then frame 2. Other
                            // kinds count down through 3 - column 0, and their frame stays 0 once
                            // column 0 reaches 3.
                            if (bullets[index][1] == 0) {
                                if (bullets[index][0] < 2) {
                                    current = 3;
                                } else {
                                    current = 2;
                                }
                            } else {
                                if (bullets[index][0] < 3) {
                                    current = (byte) (3 - bullets[index][0]);
                                }
                            }
                            // Same 7/10 height lift as actors, drawn 6 px higher.
                            drawSprite(g, 0x11, bulletPos[index][0], (bulletPos[index][1] -
                                    (bulletPos[index][2] * 7 / 10)) - 6, 4, 1, current);
                        } else {
                            if (actorFlags[1] == 1) {
                                drawSpriteCell(g, 6, bossPos[0] - scrollX, bossPos[1] -
                                        actorFlags[2], 8, 1, actorFlags[0]);
                            } else {
                                drawSprite(g, 6, bossPos[0] - scrollX, bossPos[1] -
                                        actorFlags[2], 8, 1, actorFlags[0]);
                            }
                            if (actorFlags[4] != -1) {
                                // -2 is passed where the actor slot index would go.
                                drawStatusIcon(g, -2, actorFlags[4]);
                            }
                        }
                    }
                    for (int i = 1; i <= itemTable[0][0]; i++) {
                        if (itemTable[i][2] == 2) {
                            drawSprite(g, 5, itemTable[i][1] * 16 - scrollX, (itemTable[i][0] - 1)
                                    * 16, 7, 3, 3);
                            drawSprite(g, 5, itemTable[i][1] * 16 - scrollX, itemTable[i][0] *
                                    16, 7, 3, 4);
                        }
                    }

                    // For stages 1 to 8, bottom-row cells whose tile is 0 are painted black.
                    // cameraTile + 7 must stay below 32 for the tileMap[7] read.
                    if (stage <= 8) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0x000000);
                        for (int i = cameraTile; i < cameraTile + 8; i++) {
                            if (tileMap[7][i] == 0) {
                                g.fillRect(i * 16 - scrollX, 112, 16, 16);
                            }
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(images[0x18], 5, 2, Graphics.TOP | Graphics.LEFT);

                    drawHpBar(g, 25, 9);
                    // -1 means no quick-use item. Otherwise column 4 is the itemLists[1] row whose
                    // count is shown, column 0 is the icon x, and column 1 is the time left.
                    if (cooldowns[4] != -1) {
                        g.drawImage(images[0x1b], cooldowns[0], screenHeight - 20, 0);
                        if (cooldowns[1] > 0) {
                            // The alpha of 0xaa lets the icon show through. The shade rises from
                            // the icon's base and is half of column 1 tall; for example, 32 gives
                            // a full 16-pixel icon.
                            DirectUtils.getDirectGraphics(g).setARGBColor(0xaa000000);
                            g.fillRect(cooldowns[0], screenHeight - 4 - cooldowns[1] / 2, 16, cooldowns[1] / 2);
                        }
                        g.setColor(0xffffff);
                        g.drawString(new StringBuffer().append("×").append(itemLists[1][cooldowns[4]][1]).toString(), cooldowns[0] + 18, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
                    }
                    //绘制文本框
                    if (gameState == 14) {
                        if (frameCount > 5) {
                            int[] c = new int[2];
                            byte b = speaker;
                            c[0] += 10;
                            c[1] -= 8;
                        }
                        this.drawDialog(g);
                    }
                    break;
                }
                return;
            case 15:
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The first paint after entering only clears the screen. The release runs on the
                // next paint, so the black frame is already visible while it works.
                if (frameCount == 0) {
                    frameCount++;
                } else {
                    releaseImages(nextMode);
                }
                break;
            case MODE_HELP:
                // The page is drawn once, with no clearing, until helpPageDrawn is reset.
                if (!helpPageDrawn) {
                    drawPage(g, 13, 26, 100, 100, helpPage);
                    helpPageDrawn = true;
                }
                //绘制帮助
                break;
            case 23:
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                for (int i = 0; i < labels.length; i++) {
                    g.drawString(labels[i], 5, 10 + i * 15, 0);
                }
                //绘制关于
                break;
            case 30:
                int a1, b1;
                g.setColor(0x605ca8);
                g.fillRect(0, 0, screenWidth, screenHeight);
                for (int i = 0; i < actionMenu.length; i++) {
                    // One 18-pixel frame per action, starting at y 32. The highlight at 36 + 18 *
                    // statusCursor and the labels at 35 + 18 * i use the same row pitch.
                    drawFrame(g, 0, 32 + 18 * i, 46, 18);
                }
                drawFrame(g, 0, 0, screenWidth - 1, screenHeight - 1);
                drawFrame(g, 0, 0, 32, 32);
                // Row 2 switches to a smaller portrait frame with bobbing side arrows and a taller
                // text panel.
                if (statusCursor == 2) {
                    drawFrame(g, 71, 35, 30, 33);
                    drawSprite(g, 0x15, 55 - animFrame2 % 3, 46, 2, 1, 0);
                    drawSprite(g, 0x15, 107 + animFrame2 % 3, 46, 2, 1, 1);
                } else {
                    drawFrame(g, 48, 32, 73, 48);
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                if (statusCursor == 2) {
                    g.fillRect(48, 71, 74, 47);
                } else {
                    g.fillRect(48, 82, 74, 37);
                }
                g.setColor(0x8e8e8e);
                if (statusCursor == 2) {
                    g.fillRect(49, 72, 72, 45);
                } else {
                    g.fillRect(49, 83, 72, 35);
                }
                g.setColor(0x7da7d9);
                if (statusCursor == 2) {
                    g.fillRect(75, 39, 23, 26);
                } else {
                    g.fillRect(52, 36, 66, 41);
                }
                g.fillRect(5, 5, 25, 25);
                g.fillRect(4, 36 + 18 * statusCursor, 39, 11);
                g.setColor(0xffffff);
                for (int i = 0; i < actionMenu.length; i++) {
                    g.drawString(actionMenu[i], 6, 35 + i * 18, Graphics.LEFT | Graphics.TOP);
                }
                // Corner pieces for the screen edges. The portrait frame skips i = 0 because its
                // top-left corner is the screen's.
                for (int i = 0; i < 4; i++) {
                    drawSprite(g, 0x16, i % 2 * (screenWidth - 11), i / 2 * (screenHeight - 9), 2, 2, i);
                    if (i != 0) {
                        drawSprite(g, 0x16, i % 2 * 22, i / 2 * 24, 2, 2, i);
                    }
                }
                drawSprite(g, 0x16, 0, 32 + 18 * statusCursor, 2, 2, 0);
                drawSprite(g, 0x16, 36, 0x29 + 18 * statusCursor,
                        2, 2, 3);
                drawPlayer(g, 8, 6, blinkState);

                g.setClip(0, 0, screenWidth, screenHeight);
                drawHpBar(g, 40, 7);//-----绘制状态菜单项-----
                // Both values are stored in fifths: a stored 20 shows as 100.
                g.drawString(new StringBuffer().append(playerState[1] * 5).append("/").append
                        (playerState[0xc] * 5).toString(), 78, 7, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("攻击力：").append(playerState[6]).toString(), 45, 18, Graphics.TOP | Graphics.LEFT
                );
                if (category < itemTexts.length) {
                    if (statusCursor == 2) {//捕鬼袋
                        if (itemLists[2][0][0] > 0) {
                            // activeCount is 1-based here; the name, the cause and the sprite all
                            // take the type of entry activeCount.
                            g.drawString(new StringBuffer().append("姓名：").append(itemTexts[category][itemLists[2][activeCount][0]][0]).toString(), 50, 74, Graphics.TOP | Graphics.LEFT
                            );
                            drawWrappedText(g, new StringBuffer().append("死因：").append(
                                    itemTexts[category][itemLists[2][activeCount][0]][1]).toString(), 50, 90, 6);
                            drawSprite(g, 26, 76 - 1, 44 - 5, 6, 1, itemLists[2][
                                    activeCount][0]);
                        }
                    } else {
                        index = 0;
                        // Shows up to two entries starting at activeCount and wrapping past the
                        // count back to 1. For example, with 3 entries and activeCount 3, it shows
                        // entries 3 and 1.
                        for (a1 = 0; a1 < 2 && itemLists[category][0][0] - a1 > 0; a1++) {
                            b1 = activeCount + a1;
                            if (b1 > itemLists[category][0][0]) {
                                b1 = 1;
                            }
                            index = itemLists[category][b1][0];
                            g.drawString(itemTexts[category][index][0], 62, 40 + a1 * 20, Graphics.TOP | Graphics.LEFT
                            );
                            // Counts are shown for category 1 ids below 5 and for every category 3
                            // entry; && binds before ||.
                            if (category == 1 && index < 5 || category == 3) {
                                g.drawString(new StringBuffer().append("×").append
                                        (itemLists[category][b1][1]).toString(), 100, 40 + a1 * 20, Graphics.TOP | Graphics.LEFT
                                );
                            }
                        }
                        if (menuMode == 1 || menuMode == 3) {
                            drawArrow(g, 54, atTop ? 42 : 62, 2, 0xffff0000);
                            g.setColor(0x000000);
                            drawWrappedText(g, itemTexts[category][itemLists[category][listEntry][0]][1], 50, 88, 6);
                            if (menuMode == 3) {
                                //确认窗口
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(0xffffff);
                                g.fillRect(74, 48, 45, 32);
                                g.setColor(0x000000);
                                g.fillRect(75, 49, 43, 30);
                                g.setColor(0xffffff);
                                g.drawString("使用？", 82, 53, Graphics.TOP | Graphics.LEFT);
                                g.drawString("是  否", 82, 67, Graphics.TOP | Graphics.LEFT);
                                // The arrow sits at x 77 for yes and x 95 for no.
                                drawArrow(g, 77 + (choiceYes ? 0 : 18), 68, 2,
                                        0xffff0000);
                            }
                        }
                    }
                }
                break;
            case 40:
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xdfdd);
                // Stages 1-4, 5-8 and 9-11 form the three pages picked by mapPage, which also
                // indexes areaNames.
                int[][] pageStages = {{1, 4},
                        {5, 8},
                        {9, 11}
                };
                // Each stage gets a 24-pixel strip; page 2 has three stages and fills 72 px.
                g.fillRect(16, 16, 95, 24 * (pageStages[mapPage][1] - pageStages[mapPage][0] + 1));
                g.setColor(0xffffff);
                g.drawRect(16, 16, 95, 95);
                for (int i = 0; i < 3; i++) {
                    g.drawLine(16, 40 + i * 24, 16 + 95, 40 + i * 24);
                }
                for (int i = 0; i < doorTable.length; i++) {
                    if (doorTable[i][0] >= pageStages[mapPage][0]) {
                        if (doorTable[i][0] > pageStages[mapPage][1]) {
                            break;
                        }
                        // Kinds 0 and 5 share a colour. The message code turns 5 into 0 when its
                        // message closes.
                        if (doorTable[i][2] == 5 || doorTable[i][2] == 0) {
                            g.setColor(0x0118f0);
                        } else {
                            g.setColor(0xe105ef);
                        }
                        // On the map a 16-pixel tile column becomes 3 pixels, so x = column * 3 +
                        // 16.
                        g.fillRect(doorTable[i][1] * 3 + 16, (doorTable[i][0] - pageStages[mapPage][0]) * 24 + 15, 11, 3);
                    }
                }
                g.setColor(0xffc600);
                for (int i = 0; i < doors.length; i++) {
                    if (doors[i][0] >= pageStages[mapPage][0]) {
                        if (doors[i][0] > pageStages[mapPage][1]) {
                            break;
                        }
                        if (doors[i][2] == 48) {
                            g.fillRect(doors[i][1] * 3 + 16, (doors[i][0] - pageStages[mapPage][0]) * 24 + 17, 2, 23);
                        }
                    }
                }
                g.setColor(0x969292);
                for (int i = 0; i < travelMarkers.length; i++) {
                    if (travelMarkers[i][0] >= pageStages[mapPage][0] && travelMarkers[i][0] <= pageStages[mapPage][1]) {
                        drawSprite(g, 0x19, travelMarkers[i][2] * 3 + 13, (travelMarkers[i][0] - pageStages[mapPage][0]) * 24 + 27, 4, 1, travelMarkers[i][3]);
                    }
                }
                for (int i = 0; i < bridgeTable.length; i++) {
                    if (bridgeTable[i][0] >= pageStages[mapPage][0]) {
                        if (bridgeTable[i][0] > pageStages[mapPage][1]) {
                            break;
                        }
                        drawSprite(g, 0x12, bridgeTable[i][2] * 3 + 16, (bridgeTable[i][0] - pageStages[mapPage][0]) * 24 + 15, 1, 5, 0);
                    }
                }
                if (storyStep > 4) {
                    drawSprite(g, 0x15, 5 - animFrame2 % 3, screenHeight / 2 - 6, 2, 1, 0);
                    drawSprite(g, 0x15, screenWidth - 12 - 5 + animFrame2 % 3, screenHeight / 2 - 6, 2, 1, 1);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (stage >= pageStages[mapPage][0] && stage <= pageStages[mapPage][1]) {
                    // 玩家在小地图上的闪烁标记
                    g.setColor(0xff0000);
                    byte b = 0;
                    byte markerOffset = 0;
                    if (stage > 8) {
                        // Later stages scale y by 1/4, earlier ones by (y - 39) / 2, and both are
                        // capped at 20 so the dot stays inside its strip.
                        markerOffset = (byte) (playerPos[1] / 4);
                    } else {
                        markerOffset = (byte) ((playerPos[1] - 39) / 2);
                    }
                    if (markerOffset > 20) {
                        markerOffset = 20;
                    }
                    // For example, playerPos[0] 64 and scrollX 160 give 12 + 30 + 16 = 58.
                    b = (byte) (playerPos[0] / 16 * 3 + scrollX * 3 / 16 + 16);
                    if (b > 108) {
                        b = 108;
                    }
                    // Sizes 3, 5 and 7 are offset by +1, 0 and -1, so every pulse stays centred on
                    // the same point.
                    g.fillRoundRect(b - (markerSize - 5) / 2,
                            (stage - pageStages[mapPage][0]) * 24 + markerOffset + 16 -
                                    (markerSize - 5) / 2, markerSize, markerSize, markerSize, markerSize);
                    // Cycles 3, 5, 7 with one step per paint.
                    markerSize += 2;
                    if (markerSize > 7) {
                        markerSize = 3;
                    }
                }
                g.setColor(0xffffff);
                g.drawString(backLabel, screenWidth - 5, 114, Graphics.RIGHT | Graphics.TOP);
                g.drawString(areaNames[mapPage], screenWidth / 2, 2,
                        Graphics.HCENTER | Graphics.TOP);
                break;
            case 50:
                if (frameCount < 15) {
                    // Each of the first 15 paints lays a faint black fill over the last frame.
                    // Nothing clears in between, so the screen fades step by step.
                    DirectUtils.getDirectGraphics(g).setARGBColor(0x20000000);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (frameCount > 10) {
                    drawOutlinedText(g, "剧   终", screenWidth / 2, 50,
                            0x1200ff, 0xffffff, Graphics.HCENTER | Graphics.TOP);
                }
                //绘制剧终
                break;
            case 55:
                // The bars close in 2 px per paint from top and bottom. The bottom bar is measured
                // from a fixed 128, so on a 128-pixel screen they meet at frameCount 32.
                g.fillRect(0, 0, screenWidth, frameCount * 2);
                g.fillRect(0, 128 - frameCount * 2, screenWidth, frameCount * 2);
                if (frameCount > 10) {
                    g.setFont(font);
                    g.setColor(0xffff00);
                    g.drawString("游戏失败", screenWidth / 2, screenHeight / 2 - 8,
                            Graphics.HCENTER | Graphics.TOP);
                }
                //绘制游戏结束
                break;
            case 60:
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString("游戏暂停中", 34, 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("确定", 5, 124, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(backLabel, screenWidth - 5, 124, Graphics.RIGHT | Graphics.BOTTOM);
                for (int i = 0; i < pauseItems.length; i++) {
                    int c1;
                    // loadStatus is shared with the title menu cursor.
                    if (i == loadStatus) {
                        c1 = 0xffff00;
                    } else {
                        c1 = 0xffffff;
                    }
                    g.setColor(c1);
                    g.drawString(pauseItems[i], 40, 47 + i * 18, Graphics.TOP | Graphics.LEFT);
                }
                //绘制游戏暂停菜单
                break;
            case 70:
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(font);
                for (int i = 0; i < creditLines.length; i++) {
                    g.drawString(creditLines[i], 35, 128 + i * 14 + i / 2 * 14 - frameCount * 4, Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("©2004 BLUEHILL GAMES", 15, 450 - frameCount * 4,
                        Graphics.TOP | Graphics.LEFT);
                //绘制结局
                break;
        }
        if (messageType != 0) {
            StringBuffer message = new StringBuffer();
            switch (messageType) {
                case 1:
                    message.append("使用");
                    // doorRow selects the doorTable row; column 4 names the key item and column 2
                    // gives the lock kind.
                    message.append(itemTexts[1][doorTable[doorRow][4]][0]);
                    message.append("，门打开了");
                    break;
                case 2:
                    switch (doorTable[doorRow][2]) {
                        case 1:
                        case 2:
                            message.append("门被反向锁住了");
                            break;
                        case 3:
                            message.append("门被锁住了，门锁上有一个");
                            message.append(itemTexts[1][doorTable[doorRow][4]][0]);
                            message.append("的标记");
                            break;
                        case 4:
                            message.append("大门被紧锁了，无法离开宰相府");
                            break;
                        case 5:
                            message.append("门锁被打开了");
                            break;
                    }
                    break;
                case 3:
                case 4:
                    message.append("是否前往");
                    message.append(areaNames[areaIndex]);
                    message.append("?");
                    break;
                case 5:
                    message.append("无须使用此道具");
                    break;
                case 7:
                    message.append("是否将妖怪放入炼妖炉中？");
                    break;
                case 8:
                    byte kind = itemLists[3][1][0];
                    message.append(new StringBuffer().append(itemTexts[3][kind][0]).append("->").toString());
                    // Kinds 2 and up, except 6, map to item kind - 1; the rest map to item 0.
                    if (kind >= 2 && kind != 6) {
                        message.append(itemTexts[1][kind - 1][0]);
                    } else {
                        message.append(itemTexts[1][0][0]);
                    }
                    message.append("，");
                    break;
                case 9:
                    message.append("需要");
                    if (stage == 9) {
                        message.append("黄");
                    } else {
                        message.append("红");
                    }
                    message.append("色桃木符才能打开");
                    break;
                case 10:
                    message.append("保存成功");
                    break;
                case 11:
                    message.append("栅栏应声而开");
                    break;
                case 12:
                    message.append("没有妖怪可以炼");
                    break;
                case 13:
                    // Ids below 13 are items, with a count only when above 1; ids 13 to 15 are
                    // skills.
                    if (gainedItem[0] < 13) {
                        message.append("得到");
                        message.append(itemTexts[1][gainedItem[0]][0]);
                        if (gainedItem[1] > 1) {
                            message.append(new StringBuffer().append("×").append(gainedItem[1]).toString());
                        }
                    } else if (gainedItem[0] == 13) {
                        message.append("学会跳跃术，可以跳过短距离的断层");
                    } else if (gainedItem[0] == 14) {
                        message.append("领悟水上飘技能，可以在荷叶上短暂停留");
                    } else if (gainedItem[0] == 15) {
                        message.append("获得铁钩，可以勾住铁箱子和妖魔，按0键使用");
                    }
                    break;
                case 14:
                    message.append("先解决了他们再说！");
                    break;
                case 15:
                    message.append("按1键快速回复体力，有一定冷却时间");
                    break;
                case 16:
                    message.append("坑太宽跳不过，需要另想办法！");
                    break;
            }
            int off_x = 5, off_y = 38;
            // Style 0 closes on its own, style 2 waits with a bouncing arrow, and style 1 asks yes or
            // no.
            if (messageStyle == 0 || messageStyle == 2) {
                //显示消息
                drawRoundBox(g, off_x, off_y, screenWidth - 2 * off_x, (fontHeight + 2) * 3 +
                        8, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (messageType == 13) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xffffff);
                }
                drawWrappedText(g, message.toString(), off_x + 5, off_y + 6, screenWidth - 20,
                        3);
                if (messageStyle == 0) {
                    messageTimer++;
                    if (messageTimer == 6) {
                        // An item below id 5, while itemLists[3] holds entries, is handed to
                        // showMessage(8, 1) instead of clearing messageType here.
                        if (messageType == 13 && gainedItem[0] < 5) {
                            if (itemLists[3][0][0] > 0) {
                                showMessage(8, 1);
                            } else {
                                messageType = 0;
                            }
                        } else {
                            // Kind 5 is turned into 0 once its message has been shown.
                            if (messageType == 2 && doorTable[doorRow][2] == 5) {
                                doorTable[doorRow][2] = 0;
                            }
                            messageType = 0;
                        }
                    }
                } else {
                    //显示三角符
                    drawArrow(g, 109, 81 + animFrame, 1, 0xffff0000);
                    // The arrow bounces through offsets 0, 1 and 2.
                    animFrame++;
                    if (animFrame == 3) {
                        animFrame = 0;
                    }
                }
            } else if (messageStyle == 1) {
                //是/否
                message.append("按左软键确定");
                drawRoundBox(g, off_x, off_y, screenWidth - 2 * off_x, (fontHeight + 2) * 3 +
                        8, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                drawWrappedText(g, message.toString(), off_x + 5, off_y + 6, screenWidth - 20, 3);
                // The highlighted box follows answerYes; true selects yes.
                drawRoundBox(g, 20, 94, 16, 17, answerYes ? 2 : 1);
                if (answerYes) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0xbbbbbb);
                }
                g.drawString("是", 23, 97, 0);
                drawRoundBox(g, 80, 94, 16, 17, !answerYes ? 2 : 1);
                if (!answerYes) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0xbbbbbb);
                }
                g.drawString("否", 83, 97, 0);
            }
        }
    }


	protected final void keyReleased(int keyCode) {
		// Releasing any key clears playerState[3].
		playerState[3] = 0;
	}

	// 键值: -1/-2 上下, -3/-4 左右, -6/-7 左右软键
	protected final void keyPressed(int keyCode) {

		// The right soft key is handled first while backPending is set, and the method returns, so
		// that press never reaches the prompt or mode handling below. Sound 1 plays while actors
		// are live; sound 0 plays only when none are and the mode is 14.
		if (backPending && keyCode == -7) {
			backPending = false;
			if (!noActorsLive()) {
				playSound(1, 0);
			} else if (mode == 14) {
				playSound(0, 0);
			}
			return;
		}


		if (loadingDialog) {
			return;
		}


		// A non-zero messageType means a prompt owns the keys. With messageStyle 0, any key
		// dismisses it, except type 13. With messageStyle 1, right picks no, left picks yes, and
		// the left soft key confirms.
		if (messageType != 0) {
			if (messageStyle == 0 && messageType != 13) {
				messageType = 0;
			} else if (messageStyle == 1) {


				if (keyCode == -4) {
					answerYes = false;
				} else if (keyCode == -3) {
					answerYes = true;
				}


				else if (keyCode == -6) {


					// Types 7 and 8 start a follow-up animation, so messageType is kept for it.
					// Every other confirmed choice clears it.
					boolean keepMessage = false;
					if (answerYes) {
						if (messageType == 3) {
							byte targetRow = travelMarkers[currentRow][4];
							stage = travelMarkers[targetRow][0];
							// Stages up to 8 use images 0 and 15, and later stages use 1, 16 and
							// 28. The other set is released before loading so both sets are never
							// held at once.
							if (stage <= 8) {
								images[1] = null;
								images[16] = null;

								if (images[0] == null) {
									loadPackedImage(0);
								}

								if (images[15] == null) {
									loadPackedImage(15);
								}

							} else {
								images[0] = null;
								images[15] = null;

								if (images[1] == null) {
									loadPackedImage(1);
								}

								if (images[16] == null) {
									loadPackedImage(16);
								}

								if (images[28] == null) {
									loadPackedImage(28);
								}

							}

							// The camera snaps to a multiple of 8 tiles. For example, column 21
							// gives cameraTile 16 and scrollX 256, so the player x is 21*16-256 =
							// 80.
							cameraTile = (byte) ((travelMarkers[targetRow][2] / 8) * 8);
							scrollX = cameraTile * 16;

							gameState = 11;

							playerPos[0] = (short) (travelMarkers[targetRow][2] * 16 - scrollX);
							// The player's feet are placed on the tile row. Row 5 with height 16
							// gives 5*16-16+3 = 67.
							playerPos[1] = (short) (travelMarkers[targetRow][1] * 16 - playerHeight + 3);

							idle = false;

						} else if (messageType == 4) {
							gameState = 16;

							menuIndex = 1;


							frameCount = 0;
							startScene(1, playerPos[0] < 10 ? -1 : 1);
						} else if (messageType == 7) {
							if (itemLists[3][0][0] > 0) {
								showMessage(8, 1);
							} else {
								showMessage(12, 0);
							}
							keepMessage = true;
						} else if (messageType == 8) {
							byte w = itemLists[3][1][0];
							// Item code w maps to w-1, except that codes below 2 and code 6 map to
							// 0.
							if (w >= 2 && w != 6) {
								gainedItem[0] = (byte) (w - 1);
							} else {
								gainedItem[0] = 0;
							}
							gainedItem[1] = itemLists[3][1][1];

							// The count is copied into gainedItem[1] before the loop. removeFromList runs
							// once per unit, and the loop bound has to stay fixed while it does.
							for (int i = 0; i < gainedItem[1]; i++) {
								removeFromList(itemLists[3], 1);
								addToList(itemLists[1], gainedItem[0]);
							}
							showMessage(13, 0);
							keepMessage = true;
						}
					} else if (messageType == 3) {
						idle = false;
					}

					if (!keepMessage) {
						messageType = 0;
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
							mode = MODE_LOAD;
							exitRequested = true;
							break;

						case 2:
							helpPage = 0;
							mode = MODE_HELP;
							helpPageDrawn = false;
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
								din.close();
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
							mode = 23;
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
					if (stage > 8) {
						loadPackedImage(1);
						images[0] = null;
						images[15] = null;
					}
					mode = 60;
					loadStatus = 0;
					optionIndex = 0;
				}
				break;

			case MODE_GAME:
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
						} else if (keyCode == Canvas.KEY_NUM0 && skills[2]) {
							if (playerState[7] < 2) {
								playerState[7] = 3;
								playerState[10] = 9;
								hook[2] = 0;
								hook[3] = 0;
								hook[4] = 1;
								// The spawn point sits 10 pixels left of the player when facing 0,
								// or 12 pixels right when facing 1.
								if (playerState[4] == 0) {
									hook[0] = (short) (playerPos[0] - 10);
								} else if (playerState[4] == 1) {
									hook[0] = (short) (playerPos[0] + 12);
								}
								hook[1] = (short) (playerPos[1] + 7);
							}
						} else if (keyCode == Canvas.KEY_STAR) {
							setMode((byte) 30);
						} else if (keyCode == -6) {
							mode = 60;
						} else if (keyCode == Canvas.KEY_POUND) {
							mode = 40;

							loadPackedImage(25);
							markerSize = 3;
							// mapPage follows stage: up to 4 gives 0, up to 8 gives 1, up to 11
							// gives 2. Higher stages keep the old value.
							if (stage <= 4) {
								mapPage = 0;
							} else if (stage <= 8) {
								mapPage = 1;
							} else if (stage <= 11) {
								mapPage = 2;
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
									removeFromList(itemLists[1], cooldowns[4]);

									cooldowns[1] = 32;
									healEffect[0] = 1;
									effectTimer = 10;
								} else {
									showMessage(5, 0);
								}
							}
						}
						break;


					case 14:
						// Requiring frameCount above 5 keeps a press from the previous screen from
						// skipping the first line.
						if (!dialogLocked && frameCount > 5 && keyCode == Canvas.KEY_NUM5) {

							if (dialogPage < dialogPageCount - 1 && dialogPageCount != 0) {
								dialogPage++;
							} else {
								if (dialogLine < storySteps[storyStep][2] + storySteps[storyStep][3]) {
									nextDialog();
								} else {
									if (storySteps[storyStep][4] != -1) {
										// A reward code below 8 becomes item code+5 in layer 1.
										// Codes from 8 go to layer 0 as code-8 and also set
										// skills[code-8], so only 8 to 10 fit.
										if (storySteps[storyStep][4] < 8) {
											addToList(itemLists[1], storySteps[storyStep][4] + 5);
										} else {
											addToList(itemLists[0], storySteps[storyStep][4] - 8);
											skills[storySteps[storyStep][4] - 8] = true;
											effectTimer = 10;
										}
										gainedItem[0] = (byte) (storySteps[storyStep][4] + 5);
										gainedItem[1] = 1;
										showMessage(13, 0);
									}

									gameState = 12;

									stopSound(0);

									// 玩家的朝向
									if (playerState[4] == 1) {
										playerState[2] = 6;
									} else {
										playerState[2] = 4;
									}


									actionPending = false;

									// storyStep is raised before the switch, so each case handles
									// the step just reached.
									storyStep++;
									actorFlags[4] = -1;
									playerState[13] = -1;



									switch (storyStep) {
										case 1:
											startScene(2, 0);
											break;


										case 4:

											startScene(3, 0);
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

											startScene(5, 0);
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

			case MODE_HELP:
				if (keyCode == -6) {
					mode = 3;
				} else if (keyCode == -1) {
					if (helpPage > 0) {
						--helpPage;
						helpPageDrawn = false;
					}
				} else if (keyCode == -2) {
					// Paging stops at helpPageCount-1 and does not wrap.
					if (helpPage < helpPageCount - 1) {
						++helpPage;
						helpPageDrawn = false;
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
							--statusCursor;
							// statusCursor wraps over 0 to 4. Entry 4 returns to the game, and
							// category mirrors the other entries.
							if (statusCursor < 0) {
								statusCursor = 4;
							}
							category = statusCursor;
						} else if (keyCode == -2) {

							// 向下移动
							++statusCursor;
							if (statusCursor > 4) {
								statusCursor = 0;
							}
							category = statusCursor;
						} else if (keyCode ==-6 || keyCode == Canvas.KEY_NUM5) {

							if (statusCursor == 4) {
								// 退回游戏
								setMode(MODE_GAME);
							} else if (itemLists[category][0][0] > 0) {
								if (statusCursor == 2) {
									menuMode = 2;
								} else {
									menuMode = 1;
								}
								activeCount = 1;
							}
						} else if (keyCode == -7 || keyCode == Canvas.KEY_STAR) {
							// 退回游戏
							setMode(MODE_GAME);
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
									activeCount = itemLists[category][0][0];
								}
							} else {
								atTop = true;
							}

						} else if (keyCode == -2) {

							// 向下，第一个到第二个
							if (atTop) {
								if (itemLists[category][0][0] > 1) {
									atTop = false;
								}
							} else {
								++activeCount;
								if (activeCount > itemLists[category][0][0]) {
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
						listEntry = (byte) (activeCount + (atTop ? 0 : 1));
						if (listEntry > itemLists[category][0][0]) {
							listEntry = 1;
						}

						break;

					case 2:

						if (keyCode == -3) {
							--activeCount;
							if (activeCount < 1) {
								activeCount = itemLists[category][0][0];
							}
						} else if (keyCode == -4) {
							++activeCount;
							if (activeCount > itemLists[category][0][0]) {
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
								showMessage(14, 0);
							} else if (choiceYes) {
								// The entry is picked the same way listEntry is computed.
								byte objID = activeCount;
								if (!atTop) {
									objID++;
									if (objID > itemLists[category][0][0]) {
										objID = 1;
									}
								}

								boolean successful = false;

								switch (itemLists[category][objID][0]) {
									case 0:
										if (playerState[1] < playerState[12]) {
											successful = true;
											playerState[1] += 6;
											if (playerState[1] > playerState[12]) {
												playerState[1] = playerState[12];
											}
										} else {
											showMessage(5, 0);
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
										if (findNearDoor()) {
											// The item opens the door only if its code equals the
											// door's channel, column 4 of doorTable.
											if (doorTable[doorRow][4] == itemLists[category][objID][0]) {
												successful = true;

												setMode(MODE_GAME);
												showMessage(1, 0);

												doorTable[doorRow][2] = 0;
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
											if (doors[index][0] == stage && doors[index][2] == 48 && rectsOverlap(playerPos[0] - 6, playerPos[1] + (playerHeight), 28, 5, doors[index][1] * 16 - scrollX, doors[index][4] * 16 - doors[index][2], 16, doors[index][2] + 16)) {
												break;
											}
											index++;
										}


										// The first two entries take code 12 and the third takes
										// code 11. An index of 3 matches neither.
										if ((index < 2 && (itemLists[category][objID][0]) == 12) || (index == 2 && (itemLists[category][objID][0]) == 11)) {
											doors[index][3] = 1;
											showMessage(11, 0);
											successful = true;
											setMode(MODE_GAME);
										}

										break;

								}

								if (successful) {

									// Codes 11 and 12 are not consumed when used.
									if (itemLists[category][objID][0] < 11) {
										removeFromList(itemLists[1], objID);
									}
									atTop = true;
									activeCount = 1;
									listEntry = 1;
								}
							}

							// After a use or a refusal, the list reopens while entries remain;
							// otherwise the category menu does.
							if (itemLists[category][0][0] > 0) {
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
					setMode(MODE_GAME);
				} else if (keyCode == -3) {
					if (mapPage > 0) {
						mapPage--;
					} else {
						// Pages unlock with progress: page 1 above storyStep 4 and page 2 above
						// 10. Moving wraps over the unlocked pages only.
						if (storyStep > 10) {
							mapPage = 2;
						} else {
							if (storyStep > 4) {
								mapPage = 1;
							}
						}
					}
				} else if (keyCode == -4) {
					if ((mapPage == 0 && storyStep > 4) || (mapPage == 1 && storyStep > 10)) {
						mapPage++;
					} else {
						mapPage = 0;
					}
				}


				break;

			case 60:
				if (keyCode == -7) {
					mode = MODE_GAME;
				} else if (keyCode == -6) {
					switch (loadStatus) {
						case 0:
							mode = MODE_GAME;
							break;

						case 1:
							if (isPlaying()) {
								saveGame();
							} else {
								showMessage(14, 0);
							}
							break;

						case 2:
							// Going to the main menu from a later stage swaps back to images 0 and
							// 15, which that menu uses.
							if (stage > 8 && images[0] == null) {
								images[1] = null;
								if (images[8] != null) {
									images[8] = null;
								}

								loadPackedImage(0);
								loadPackedImage(15);
							}

							mode = 3;
							healEffect[0] = 0;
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


        /**
         * Edges that only touch count as overlapping: x1=0, w1=10 overlaps x2=10.
         */
        private boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
                int y2, int w2, int h2) {
            boolean overlaps = true;
    
            if (x1 > x2 + w2 || x1 + w1 < x2 || y1 > y2 + h2 || y1 + h1 < y2)
                overlaps = false;
    
            return overlaps;
    
        }
        /**
         * introTicks counts ticks down within each introPhase. Phases 0-6 last
         * 5 ticks and phase 7 lasts 10; phase 8 lasts 5, then mode becomes 1.
         */
        private void advanceIntro() {
        		 
            switch (introPhase) {
                case 0:
                    // On the first call introTicks goes from 0 to -1 and is reloaded to 5 without
                    // advancing.
                    if (--introTicks < 0) {
                        introTicks = 5;
                        break;
                    }
                    if (introTicks == 0) {
                        introTicks = 5;
                        introPhase++;
                    }
                    break;
                case 6:
                    if (--introTicks == 0) {
                        introTicks = 10;
                        introPhase++;
                    }
                    break;
                default:
                    if (--introTicks == 0) {
                        if (introPhase == 8) {
                            // Only sprites 0-6 are freed, because drawBackdrop still uses
                            // sprites[7].
                            for (int index = 0; index < 7; index++) {
                                sprites[index] = null;
                            }
                            System.gc();
                            mode = 1;
                            break;
                        }
                        introTicks = 5;
                        introPhase++;
                    }
                    break;
            }
        }

        /**
         * Each phase slides in one more sprite, with its offset scaled by introTicks/5 so it
         * shrinks to 0. In phase 0 the first sprite starts 30 px left of baseX+10.
         */
        private void drawIntroAnim(Graphics graphics) {
       
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            switch (introPhase) {//分别画出帧不同的图片
            case 0:
                 
                graphics.drawImage(sprites[0], baseX + 10 - 30 * introTicks / 5,
                    baseY + 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25 - 65
                    * introTicks / 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[2], baseX + 55 + 75 * introTicks / 5,
                    baseY + 44, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 60 + 80
                    * introTicks / 5, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[4], screenWidth / 2, baseY + 75 + 65
                    * introTicks / 5, Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[5], baseX + 75, baseY + 5 - 65
                    * introTicks / 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[4], screenWidth / 2, baseY + 75,
                    Graphics.TOP | Graphics.HCENTER);
                break;
            case 6:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[5], baseX + 75, baseY + 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[4], screenWidth / 2, baseY + 75,
                    Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(sprites[6], screenWidth / 2, baseY + 125 + 15
                    * introTicks / 10, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            default:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[5], baseX + 75, baseY + 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[4], screenWidth / 2, baseY + 75,
                    Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(sprites[6], screenWidth / 2, baseY + 125, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
        }

        /**
         * Loads one intro image per call in introFrames order. After the 17 entries it keeps
         * counting until counterZ passes 32, then frees sprites and moves to mode 2.
         */
        private void updateLoading() {//加载初始画面
           
            if (counterZ > 32) {
                counterZ = 0;
                sprites = null;//加载完成后，将第一页中的图片清除
                System.gc();
                mode = 2;
                backgroundImage = loadImage(100);//加载第二页图片
                loadResources();
            } else {
                if (counterZ < introFrames.length)
                    loadPackedImage(introFrames[counterZ]);
                counterZ++;
            }
        }

        private void drawBackdrop(Graphics graphics) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Each gradient step fills two rows, starting at y = gradientHeight. Blue rises 5 per
            // step and caps at 255 from step 51.
            for (int line = 0; line < gradientHeight; line++) {
                graphics.setColor(line, line, Math.min(255, line * 5));//渐变色
                graphics.drawLine(0, line * 2 + gradientHeight, screenWidth, line
                    * 2 + gradientHeight);
                graphics.drawLine(0, line * 2 + gradientHeight + 1, screenWidth,
                    line * 2 + gradientHeight + 1);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(sprites[7], clipX, clipY, 0);

            for (int k = 0; k < 2; k++) {
                graphics.setColor(255 - k * 10, 255 - k * 10, 140 - k * 30);
                graphics.drawLine(flakeCount + k + clipX, clipY, flakeCount + k
                    + clipX, clipY + clipHeight - 5);
                graphics.drawLine(flakeCount - k + clipX, clipY, flakeCount - k
                    + clipX, clipY + clipHeight - 5);
            }

            graphics.drawImage(sprites[7], clipX, clipY - clipHeight, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // panelInnerWidth must be non-zero; the sweep moves 7 px per frame and wraps.
            flakeCount = (flakeCount + 7) % panelInnerWidth;
            graphics.setColor(255, 255, 255);
            for (int index = 0; index < 16; index++) {
                drawStar(graphics, snowX[index], snowY[index], 1);
            }

            // One random star per frame is drawn larger, as a twinkle.
            int slot = randomIndex(16);

            drawStar(graphics, snowX[slot], snowY[slot], 2);

            graphics.setColor(14998532);
            graphics.drawRoundRect((screenWidth - 101) / 2, screenHeight
                - barOffset, 101, 6, 2, 2);

            for (int k = 0; k < counterZ; k++) {
                graphics.setColor(152, 192, 42);
                graphics.fillRect((screenWidth - 101) / 2 + 14 * k + 2,
                    screenHeight - barOffset + 2, 14, 3);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Clearing the sign bit keeps the result in 0..bound-1, and bound must be positive.
         * Math.abs would leave Integer.MIN_VALUE negative.
         */
        private int randomIndex(int bound) {
            return ((randomSource.nextInt() << 1) >>> 1) % bound;
        }

        /**
         * Size 1 is one pixel and size 2 a 5 px cross over a 3x3 square. Other sizes draw nothing.
         */
        private void drawStar(Graphics graphics, int x, int y, int size) {
            if (size == 1)
                graphics.drawLine(x, y, x, y);
            else if (size == 2) {
                graphics.drawLine(x - size, y, x + size, y);
                graphics.drawLine(x, y - size, x, y + size);
                graphics.drawRect(x - 1, y - 1, size, size);
            }
        }

      
        /**
         * Stages above 8 use images[1] with 10 tiles per row. Other stages, and mode 3, use
         * images[0] with 7 per row.
         */
        private void drawTile(Graphics graphics, int x, int y, int tile) {
            if (tile == 0 && stage <= 8)
                return;
            // This remap comes after the empty check, so tile 27 is drawn as cell 0 even in early
            // stages.
            if (tile == 27)
                tile = 0;
            graphics.setClip(x, y, 16, 16);
            if (stage > 8 && mode != 3) {
                if (altMode && tile == 14)
                    tile = 15;
                // Tile 14 alternates with images[28], three ticks each over a 6-tick cycle of
                // animFrame2.
                if (tile == 14 && animFrame2 % 6 >= 3)
                    graphics.drawImage(images[28], x, y, 0);
                else
                    graphics.drawImage(images[1], x - 16 * (tile % 10), y - 16
                        * (tile / 10), 0);
            } else {
                // Tile 28 takes cell 27, which the remap above leaves unused.
                if (tile == 28)
                    tile--;
                // Example: tile 9 is column 2, row 1, so the sheet is drawn at x-32, y-16. The
                // clip stays on this tile.
                graphics.drawImage(images[0], x - 16 * (tile % 7), y - 16
                    * (tile / 7), 0);
            }
        }
      
      
        

     
        /**
         * Any failure gives null, so callers must allow for a missing image.
         */
        private final Image loadImage(int id) {
            try {
                return Image.createImage("/" + id + ".png");
            } catch (Exception e) {
            }
            return null;
        }

      
      
        /**
         * The eight one-pixel offsets form the outline. The last draw, in the text color, must
         * stay on top.
         */
        private void drawOutlinedText(Graphics graphics, String text, int x,
                int y, int outlineColor, int textColor, int anchor) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x - 1, y - 1, anchor);
            graphics.drawString(text, x - 1, y + 1, anchor);
            graphics.drawString(text, x + 1, y - 1, anchor);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, anchor);
        }

   
     
        
        private void drawPlayer(Graphics graphics, int x, int y, int frame) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

            // Sheet 3 is drawn 8 px higher and, when playerState[4] is 0, 16 px further left.
            // Modes 3 and 30 always use sheet 2.
            if (playerState[7] == 2 && mode !=3 && mode != 30)
            {
                if (playerState[4] == 0)
                    x -= 16;
                drawSprite(graphics, 3, x, y - 8, 10, 1, frame);
            } else            
                drawSprite(graphics, 2, x, y, 12, 1, frame);
             
            if (hook[4] == 1) {
                // drawSprite left the clip on the sprite cell, so it is reset before each overlay.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);

                if (playerState[4] == 0) {
                    graphics.fillRect(hook[0] + 16, hook[1] + 6,
                        hook[2], 1);
                    graphics.drawImage(images[13], hook[0], hook[1],
                        0);
                } else {
                    graphics.fillRect(hook[0] - hook[2],
                        hook[1] + 6, hook[2], 1);
                    directGraphics.drawImage(images[13], hook[0],
                        hook[1], 0, DirectGraphics.FLIP_HORIZONTAL);
                }
            }

            if (flashAlpha != 0) {
                // Black with alpha flashAlpha*32, since the multiply happens before the shift: 1
                // gives 32 and 7 gives 224. A value of 8 would shift out to alpha 0.
                directGraphics.setARGBColor(flashAlpha * 32 << 24);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(x, y, 16, 21);
            }

            if (effectTimer > 0) {
                for (int n = 0; n < sparkles.length; n++) {
                    // Each entry shows on about 2 frames in 10, giving a flicker.
                    if (Math.abs(random.nextInt()) % 10 >= 8)
                        drawSparkle(graphics, sparkles[n][2], sparkles[n][0]
                            + x, sparkles[n][1] + y, 16777215);
                }
            }
            if (mode == MODE_GAME && playerState[13] >= 0)
                drawStatusIcon(graphics, -1, playerState[13]);

            if (healEffect[0] == 1) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(8453888);
                graphics.drawString("+30", 8 + x, 4 + y - healEffect[1], Graphics.TOP | Graphics.HCENTER);
            }
        }
        

       
        /**
         * For sheets 2, 3, 8, 9, 11 and 12 the column count is fixed below and defCols is ignored;
         * sheet 3 uses 5 columns even though drawPlayer passes 10.
         */
        private void drawSprite(Graphics graphics, int sheet, int x, int y,
                int defCols, int rows, int frame) {
            int flip = 0;
            byte cell;

            byte cols;
            if (images[sheet] == null)
                loadPackedImage(8);

            // map the frame to a cell and a mirror flag per sheet
            switch (sheet) {
            // Frames 0-3 use cells 0-3. Frames 4-5 are mirrored cells 4-5, and 6-7 are the same
            // cells unmirrored. Frames 8-9 are mirrored cells 6-7, and 10-11 are cells 6-7
            // unmirrored.
            case 2:
                if (frame < 4)
                    cell = ((byte) (frame));

                else if (frame <= 5) {
                    flip = 1;
                    cell = ((byte) (frame));
                } else if (frame <= 7)
                    cell = ((byte) (frame - 2));
                else if (frame <= 9) {
                    cell = ((byte) (frame - 2));
                    flip = 1;
                } else
                    cell = ((byte) (frame - 4));
                cols = 8;
                break;
            case 3:
                if (frame >= 5) {
                    flip = 1;
                    cell = ((byte) (frame - 5));
                } else
                    cell = ((byte) (frame));
                cols = 5;
                break;
            case 8:
                if (frame >= 3) {
                    flip = 1;
                    cell = ((byte) (frame - 3));
                } else
                    cell = ((byte) (frame));
                cols = 3;
                break;
            case 9:
                if (frame == 2) {
                    flip = 1;
                    cell = 0;
                } else if (frame == 3) {
                    cell = 2;
                } else
                    cell = ((byte) (frame));
                cols = 3;
                break;
            case 11:
                if (frame == 3) {
                    flip = 1;
                    cell = 2;
                } else if (frame == 4) {
                    cell = 3;
                } else
                    cell = ((byte) (frame));
                cols = 4;
                break;
            case 12:
                if (frame == 3) {
                    flip = 1;
                    cell = 2;
                } else
                    cell = ((byte) (frame));
                cols = 3;
                break;
            default:
                cols = ((byte) (defCols)); // fallback column count
                cell = ((byte) (frame));
                break;
            }


            // Frames that map past the last cell draw nothing.
            if (cell >= cols * rows)
                return;

            int col = cell % cols;
            int row = cell / cols;
            int cellW = images[sheet].getWidth() / cols;
            int cellH = images[sheet].getHeight() / rows;

            if (flip != 0)
                drawSpriteCell(graphics, sheet, x, y, cols, rows, cell);
            else {
                // The clip is left at the cell, so callers reset it before drawing anything else.
                graphics.setClip(x, y, cellW, cellH);
                graphics.drawImage(images[sheet], x - cellW * col, y - cellH
                    * row, 0);
            }
        }

      
        /**
         * Flipping the whole sheet moves column col to columns-1-col, and the draw is offset by
         * that column. Example: cell 2 of 8 columns is drawn 5 cell widths left.
         */
        private void drawSpriteCell(Graphics graphics, int sheet, int x, int y,
                int columns, int rows, int cell) {
            // With rows 1, as every caller here passes, col is the cell and row is 0.
            int col = cell / rows;
            int row = cell % rows;
            int cellW = images[sheet].getWidth() / columns;
            int cellH = images[sheet].getHeight() / rows;

            if (cell > columns * rows)
                return;
            graphics.setClip(x, y, cellW, cellH);
            DirectUtils.getDirectGraphics(graphics).drawImage(images[sheet], x
                - cellW * (columns - 1 - col), y - cellH * row, 0,
                DirectGraphics.FLIP_HORIZONTAL);
        }//各个关卡的地图文件及道具、NPC信息
        
        /**
         * Reads one stage from map.bin: 11 tile blocks of 256 bytes (8 rows by 32 columns), then
         * the item list, the NPC list and one trailing byte. stage must be 1..11 so both skips
         * land on block boundaries.
         */
        private void loadMap() throws IOException {
            InputStream resourceAsStream = getClass().getResourceAsStream(
                "/map.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            byte itemsRead = 0;

            stream.skip(256 * (stage - 1));
            for (int row = 0; row < tileMap.length; row++) {
                for (int col = 0; col < tileMap[row].length; col++) {
                    // Blocks for stages above 8 are stored offset by 29. Subtracting it gives the
                    // tile numbers drawTile uses with the 10-column sheet.
                    if (stage <= 8)
                        tileMap[row][col] = stream.readByte();
                    else
                        tileMap[row][col] = ((byte) (stream.readByte() - 29));
                }
            }

            // Stage 8 at storyStep 9 or more gets three tiles in column 10 replaced after
            // loading.
            if (stage == 8 && storyStep >= 9) {
                tileMap[4][10] = 23;
                tileMap[5][10] = 24;
                tileMap[6][10] = 24;
            }
            // Skips the remaining blocks to reach the item count. 256*(stage-1) + 256 +
            // 256*(11-stage) is always 2816 bytes.
            stream.skip(256 * (11 - stage));

            // The count byte is signed, so adding 128 gives 0..255: a raw 0x80 means no items,
            // 0x00 means 128.
            short itemCount = ((short) (128 + stream.readByte()));

            // Row 0 column 0 holds the number of items loaded. Items fill rows 1 onward, so at
            // most 27 fit.
            itemTable[0][0] = 0;

            for (int item = 0; item < itemCount; item++) {
                itemsRead++;
                // Each item record is 4 bytes: the stage, then three bytes copied into columns 0
                // to 2.
                byte itemStage = stream.readByte();
                if (itemStage == stage) {
                    itemTable[0][0]++;

                    byte itemSlot = itemTable[0][0];

                    for (int k = 0; k < itemTable[0].length - 1; k++) {
                        itemTable[itemSlot][k] = stream.readByte();
                    }

                    // Column 3 defaults to 0. Only types 10 and 6 take it from the first itemData
                    // row with the same stage whose column 2 equals this item's column 1.
                    itemTable[itemSlot][3] = 0;
                    if (itemTable[itemSlot][2] == 10
                            || itemTable[itemSlot][2] == 6) {
                        for (int j = 0; j < itemData.length; j++) {
                            if (itemData[j][0] != stage
                                    || itemData[j][2] != itemTable[itemSlot][1])
                                continue;
                            itemTable[itemSlot][3] = itemData[j][3];
                            break;
                        }
                    }
                } else {
                    stream.skip(itemTable[0].length - 1);
                    // Records are read as sorted by stage. The first record past this stage ends
                    // the scan, and the rest, 4 bytes each, are skipped to reach the NPC count.
                    if (itemStage > stage) {
                        stream.skip((itemCount - itemsRead)
                                * itemTable[0].length);
                        break;
                    }
                }
            }

            byte npcsRead = 0;
            npcTable[0][0] = 0;
            // Read as a signed byte with no offset, so a raw value of 0x80 or more gives a
            // negative count and no NPCs load.
            short npcCount = stream.readByte();
            for (int npc = 0; npc < npcCount; npc++) {
                npcsRead++;
                byte npcStage = stream.readByte();
                if (npcStage == stage) {
                    npcTable[0][0]++;
                    byte npcSlot = npcTable[0][0];
                    // Each NPC record is the stage plus two bytes. Both bytes are stored in
                    // columns 0-1 and again in 2-3; rows 1-7 hold NPCs.
                    for (int k = 0; k < 2; k++) {
                        npcTable[npcSlot][k + 2] = npcTable[npcSlot][k] = stream
                            .readByte();
                    }
                } else {
                    stream.skip(2);
                    if (npcStage > stage) {
                        stream.skip((npcCount - npcsRead) * 3);
                        break;
                    }
                }
            }
            // Consumes the byte that ends the NPC list.
            stream.readByte();
            stream.close();
        }
       

	private void reset() {
		for (int i = 0; i < itemTable.length; i++) {
			for (int j = 0; j < 4; j++) {
				itemTable[i][j] = 0;
			}
		}
		itemData = new byte[][] { { 5, 5, 26, 0 }, { 8, 4, 31, 0 },
				{ 9, 3, 31, 0 }, { 10, 4, 26, 0 }, { 10, 4, 30, 0 },
				{ 11, 1, 2, 0 }, { 11, 1, 13, 0 } };
		setMode(MODE_GAME);
		gameState = 11;
		playerPos[0] = 8;
		playerPos[1] = 60;
		skills[1] = skills[2] = false;
		skills[0] = false;
		stage = 1;
		cameraTile = 0;
		scrollX = cameraTile * 16;
		playerState[1] = playerState[12] = 40;
		playerState[2] = 6;
		playerState[4] = 1;
		playerState[6] = 30;
		playerState[11] = -1;
		playerState[13] = -1;
		cooldowns[1] = 0;
		bossCountdown = 5;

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
			loadPackedImage(10);
		}
		enemyKinds = 2;
		storyStep = 0;
		cooldowns[0] = 5;
		for (int i = 0; i < itemLists.length; i++) {
			// Each layer's [0][0] is cleared, so the layer arrays must already exist before
			// reset().
			itemLists[i][0][0] = 0;
		}
		bossPhase = 0;
		for (int i = 0; i < doors.length; i++) {
			doors[i][2] = 48;
		}

		loadResources(); 
	}

	private boolean isPlaying() {
		return gameStarted;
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
			if (stage <= 8) {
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

						byte tileLeft = tileMap[row][colLeft];
						byte tileRight = tileMap[row][colRight];

						if (stage > 8) {
							tileLeft += 29;
							tileRight += 29;
						}

						// For maps after 8, stored tiles are shifted by 29 into the same
						// numbering. Walkable values are 25..41 except 28, and anything else
						// clears valid.
						if (tileLeft < 25 || tileLeft > 41 || tileLeft == 28) {
							valid = false;
							if (kind == -1 && skills[0] && isPlaying()) {
								if (tileLeft == 23 || tileLeft == 24) {
									if (tileMap[row][colLeft - 1] == 23
											|| tileMap[row][colLeft - 1] == 24) {
										showMessage(16, 0);
									} else {
										playerState[7] = 4;
										playerState[10] = 0;
									}
								}
							}
						}
						if (tileRight < 25 || tileRight > 41 || tileRight == 28) {
							valid = false;
							if (kind == -1 && skills[0]
									&& isPlaying()) {
								if (tileRight == 23 || tileRight == 24) {
									if (tileMap[row][colRight + 1] == 23
											|| tileMap[row][colRight + 1] == 24) {
										showMessage(16, 0);
									} else if (messageType != 16) {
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
							for (int j = 0; j < travelMarkers.length; j++) {
								if (travelMarkers[j][0] == stage) {
									if (rectsOverlap(x + scrollX, y, 16, 10, travelMarkers[j][2] * 16 + 6,
											travelMarkers[j][1] * 16 + 6, 4, 4)) {
										valid = false;
										break;
									}
								}
							}
						}

						if (skills[1]) {
							playerState[11] = -1;
							for (int j = 0; j < lotusLeaves.length; j++) {
								// lotusLeaves must stay sorted by map number in column 0, because the
								// scan stops at the first later map.
								if (lotusLeaves[j][0] > stage) {
									break;
								}
								if (lotusLeaves[j][0] >= stage
										&& lotusLeaves[j][2] >= cameraTile
										&& lotusLeaves[j][2] <= cameraTile
												+ tileGroupSize
										&& lotusLeaves[j][3] != 2) {

									if (lotusLeaves[j][1] == row
											&& lotusLeaves[j][2] == (x + 8 + scrollX) / 16) {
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
											if (stage == 5) {
												entry = 10;
												itemData[0][3] = 1;
												gainedItem[0] = 10;
											} else if (stage == 8) {
												entry = 8;
												itemData[1][3] = 1;
												gainedItem[0] = 8;
											}
											addToList(itemLists[1], entry);
											gainedItem[1] = 1;
											showMessage(13, 0);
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
								if (doors[idx][0] == stage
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
										showMessage(9, 0);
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
								if (bridgeTable[idx][0] >= stage) {
									if (bridgeTable[idx][0] > stage) {
										break;
									}
									if (rectsOverlap(x, y, hitW, hitH,
											bridgeTable[idx][2] * 16 + 1,
											bridgeTable[idx][1] * 16, 30, 16)) {
										valid = false;
										if (kind == -1) {
											showMessage(7, 1);
										}
										break;
									}
								}
							}
						}

						if (valid) {
							int idx = 1;
							// npcTable[0][0] holds the monster count. kind != idx keeps a
							// monster from blocking itself. Only the first monster the player
							// touches is stored in pushedRow.
							while (idx <= npcTable[0][0]) {
								if (kind != idx) {
									if (rectsOverlap(x, y, hitW, hitH,
											npcTable[idx][3] * 16 + 1,
											npcTable[idx][2] * 16 + 3, 14,
											12)) {
										if (kind == -1) {
											if (pushedRow == 0) {
												pushedRow = (byte) idx;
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
						if (valid && actorFlags[3] == stage
								&& rectsOverlap(x, y, hitW, hitH,
										bossPos[0] + 2, bossPos[1] + 14, 12, 6)) {
							valid = false;
						}

						if (valid) {
							if (kind == -1 && stage > 8) {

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

	private void startScene(int kind, int sign) {
		// The state being left is saved in sceneReturnState before state 15 replaces it.
		sceneReturnState = gameState;
		gameState = 15;
		sceneStep = 0;
		sceneKind = (byte) kind;
		moveSign = (byte) sign;
	}

	private void runTrigger() {
		dialogLine = storySteps[storyStep][2];
		dialogLocked = false;

		actionPending = true;
		gameState = 14;
		frameCount = 0;
		messageBuffer.delete(0, messageBuffer.length());
		resetCounters();
		playerState[8] = 0;
		playSound(0, 0);
	}

	private boolean findNearDoor() {
		boolean found = false;
		// Near the top edge (feet at y 66 or above) doors of the current map are searched. Near
		// the bottom edge doors of the next map are searched. A door matches over 17 px, from its
		// tile's left edge to the next tile's left edge inclusive.
		int x = playerPos[0] + scrollX;
		if (playerPos[1] + playerHeight <= 66) {
			for (int j = 0; j < doorTable.length; j++) {
				if (doorTable[j][0] > stage) {
					break;
				}
				if (doorTable[j][0] == stage
						&& (x >= doorTable[j][1] * 16 && x <= doorTable[j][1] * 16 + 16)) {
					doorRow = (byte) j;
					return true;
				}
			}
		} else if (playerPos[1] + 22 >= screenHeight) {
			for (int j = 0; j < doorTable.length; j++) {
				if (doorTable[j][0] > stage + 1) {
					break;
				}
				if (doorTable[j][0] == stage + 1
						&& (x >= doorTable[j][1] * 16 && x <= doorTable[j][1] * 16 + 16)) {
					doorRow = (byte) j;
					return true;
				}
			}
		}
		return found;
	}

	private void showMessage(int type, int style) {
		answerYes = true;
		messageType = (byte) type;
		messageStyle = (byte) style;
		messageTimer = 0;
		if (style == 2) {
			caseFlag = 0;
		}
		resetCounters();
	}

	private void resetCounters() {
		playerState[7] = 0;
		hook[4] = 0;
		// Derived from playerState[4]. With 1 this gives 4+2=6, the same value reset() stores.
		playerState[2] = (byte) (4 + playerState[4] * 2);
		hook[5] = 0;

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
			healEffect[0] = 0;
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
			if (stage <= 8) {
				images[1] = null;
				images[16] = null;
				images[28] = null;
				loadPackedImage(0);
				loadPackedImage(15);
			} else {
				images[0] = null;
				images[15] = null;
				loadPackedImage(1);
				loadPackedImage(16);
				loadPackedImage(28);
			}
			break;
		case 30:
			images[0] = null;
			images[1] = null;
			images[15] = null;
			images[16] = null;
			loadPackedImage(22);
			loadPackedImage(26);
			idleCounter = 0;
			activeCount = 1;
			listEntry = 1;
			menuMode = 0;
			statusCursor = 0;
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
					// minions[0..3].
					for (int j = 0; j < 4; j++) {
						minions[j] = allocateSlot(6, 0, 0, false);
						actorSlots[minions[j]][5] = 6;
					}
					minions[4] = 24;
					minions[5] = 0;
					minions[6] = 4;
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
					loadPackedImage(imageIndex);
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

	private boolean isBlocked(int x, int width, int y, int height) {
		boolean blocked = false;
		if (rectsOverlap(playerPos[0], playerPos[1] + playerHeight, 16, 7, x,
				y, width, height)) {
			blocked = true;
		}
		return blocked;
	}


   /**
    * Margin is half a screen plus 10 pixels; with screenWidth 128 it is 74.
    */
   private boolean isNearPlayer( int x, int width) {
      boolean near = true;
      int margin = screenWidth / 2 + 10;
      if( playerPos[0] > x + width + margin || playerPos[0] + 16 < x - margin)
      {
         near = false;
      }
      return near;
   }

   /**
    * value/5 is the fill width, so 100 fills the 20 inner pixels. The clip is reset first so an
    * earlier clip can't cut the bar.
    */
   private void drawSmallBar( Graphics g, int x, int y, int value) {
      g.setClip( 0, 0, screenWidth, screenHeight);
      g.setColor( 14606046);
      g.fillRect( x, y, 21, 4);
      g.setColor( 0);
      g.drawRect( x, y, 21, 4);
      g.setColor( 589819);
      g.fillRect( x + 1, y + 1, value / 5, 3);
   }

   /**
    * Each cell is 3 pixels, so 7 of 30 hp gives 2 cells: 6 red and 24 white pixels. playerState[12]
    * must not be zero.
    */
   private void drawHpBar( Graphics g, int x, int y) {
      // 血量按 10 格显示，只要还有血至少显示 1 格
      byte cells = (byte) (playerState[1] * 10 / playerState[12]);
      if( cells == 0 && playerState[1] > 0)
         cells = 1;
      g.setColor( 16711680);
      g.fillRect( x + 2, y + 2, 3 * cells, 5);
      g.setColor( 16777215);
      g.fillRect( x + 2 + 3 * cells, y + 2, 3 * (10 - cells), 5);
      // The frame is drawn last, over the bars.
      g.drawImage( images[4], x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Takes the first slot whose [2] is 0. With all 20 slots busy, nothing is fired.
    */
   private void spawnBullet( int x, int y, int z, int direction) {
      for( int i = 0; i < bullets.length; i++)
      {
         if( bullets[i][2] != 0)
            continue;
         bulletPos[i][0] = (short) x;
         bulletPos[i][1] = (short) y;
         bulletPos[i][2] = (short) z;
         bullets[i][0] = 10;
         bullets[i][1] = (byte) direction;
         bullets[i][2] = 1;
         break;
      }
   }

   /**
    * Skipped while playerState[8] is positive. NPCs, then shots, then effects are tested, stopping at
    * the first group that hits. playerState[9] gets the side the hit came from.
    */
   private boolean checkCollisions() {
      if( playerState[8] > 0)
         return false;
      boolean hit = false;
      // The last slot, lastRow, is never tested.
      for( int j = 0; j < actorSlots.length - 1; j++)
      {
         if( actorSlots[j][7] == 1 && actorSlots[j][5] != 5)
         {
            byte type = actorSlots[j][0];
            int left = actorPos[j][0];
            int width = enemyTypes[type][3];
            // Type 4 grows by attackBox[2]: to the left when [6] is -1, to the right otherwise.
            if( type == 4)
            {
               if( actorSlots[j][6] == -1)
                  left -= attackBox[2];
               width += attackBox[2];
            }
            // The player box is 16 by 5 at the feet. Only NPCs with [2] below 20 count.
            if( actorPos[j][2] < 20
                  && rectsOverlap( playerPos[0], playerPos[1] + playerHeight, 16, 5, left, actorPos[j][1],
                        width, enemyTypes[type][4]))
            {
               hit = true;
               hitIndex = (byte) j;
               if( playerPos[0] <= left)
               {
                  playerState[9] = -1;
                  break;
               }
               playerState[9] = 1;
               break;
            }
         }
      }

      if( !hit)
      {
         for( int j = 0; j < bullets.length; j++)
         {
            if( bullets[j][2] == 1 && rectsOverlap( playerPos[0], playerPos[1] + playerHeight, 16, 7,
                  bulletPos[j][0], bulletPos[j][1], 12, 12))
            {
               hit = true;
               // Shots are reported as slot + 10 to keep them apart from NPC indices.
               hitIndex = (byte) (j + 10);
               if( bullets[j][1] == -1)
                  playerState[9] = -1;
               else
                  playerState[9] = 1;
               bullets[j][0] = 3;
               break;
            }
         }
      }
      if( !hit)
      {
         for( int j = 0; j < effectData.length; j++)
         {
            // The effect box is centred on its point, 2r wide and r tall; r 2 gives 4 by 2. There
            // is no break, so the last overlap sets the side, and hitIndex is left unchanged.
            if( effectData[j][1] == 1
                  && rectsOverlap( playerPos[0], playerPos[1] + playerHeight, 16, 7, effectPos[j][0]
                        - effectData[j][0], effectPos[j][1] - effectData[j][0] / 2, effectData[j][0] * 2,
                        effectData[j][0]))
            {
               hit = true;
               if( effectPos[j][0] >= playerPos[0])
                  playerState[9] = -1;
               else
                  playerState[9] = 1;
            }
         }
         return hit;
      }
      return hit;
   }

   /**
    * Takes the first free effect slot at size 2. Nothing is added when all 5 are active.
    */
   private void spawnEffect( int x, int y) {
      for( int i = 0; i < effectData.length; i++)
      {
         if( effectData[i][1] != 0)
            continue;
         effectData[i][0] = 2;
         effectData[i][1] = 1;
         effectPos[i][0] = (short) x;
         effectPos[i][1] = (short) y;
         break;
      }
   }

   /**
    * 12 offsets are 30 degrees apart. 86/100 approximates cos 30 degrees, so radius 20 gives pij
    * 17.
    */
   private void orbitMinions() {
      byte radius = minions[4];
      byte diagonal = (byte) (radius * 86 / 100);
      // 12 个方向的环绕偏移
      byte offsets[][] = new byte[][] { {0, radius, 0}, {(byte) (radius / 2), diagonal, 0},
            {diagonal, (byte) (radius / 2), 0}, {radius, 0, 0},
            {diagonal, (byte) (radius / -2), 0},
            {(byte) (radius / 2), (byte) (diagonal * -1), 0},
            {0, (byte) (radius * -1), 0},
            {(byte) (radius / -2), (byte) (diagonal * -1), 0},
            {(byte) (diagonal * -1), (byte) (radius / -2), 0},
            {(byte) (radius * -1), 0, 0},
            {(byte) (radius * 8 / -10), (byte) (radius / 2), 0},
            {(byte) (radius / -2), diagonal, 0}};
      // minions[0..3] hold NPC slots, with -1 for unused.
      for( int j1 = 0; j1 < 4; j1++)
         if( minions[j1] != -1)
         {
            // Stepping 3 entries keeps the four orbiters 90 degrees apart. minions[5] turns the whole
            // ring.
            int u = (byte) ((minions[5] + j1 * 3) % offsets.length);
            int o = minions[j1];
            for( int j = 0; j < actorPos[o].length; j++)
            {
               // Positions are relative to slot 0 with x shifted by 8. The third coordinate is
               // copied because its offsets are 0.
               actorPos[o][j] = (short) (actorPos[0][j] + (j == 0 ? 8 : 0) + offsets[u][j]);
            }
            if( actorPos[o][1] < 64)
               actorPos[o][1] = 64;
            else if( actorPos[o][1] > 112)
               actorPos[o][1] = 112;
         }
   }

   // list[0][0] 为条目数，条目从下标 1 开始
   private boolean addToList( byte[][] list, int item) {
      // A found item gets its count in column 1 bumped. Otherwise it is appended as the new last
      // row with count 1, and single-column lists keep no count. There is no capacity check, so a
      // spare row is needed. Returns true on every path.
      boolean added = false;
      int i = 1;
      while( i <= list[0][0])
      {
         if( list[i][0] != item)
         {
            i++;
            continue;
         }
         if( list[i].length > 1)
            list[i][1]++;
         added = true;
         break;
      }
      if( i > list[0][0])
      {
         list[0][0]++;
         list[list[0][0]][0] = (byte) item;
         if( list[0].length > 1)
            list[list[0][0]][1] = 1;
         added = true;
      }
      return added;
   }

   /**
    * Lowers the count at index. At zero, later rows shift up and the cursor steps back if it was
    * on the old last row. Returns true only when a row is removed.
    */
   private boolean removeFromList( byte[][] list, int index) {
      boolean removed = false;
      list[index][1]--;
      if( list[index][1] == 0)
      {
         for( int i = index; i < list[0][0]; i++)
         {
            for( int j = 0; j < list[i].length; j++)
            {
               list[i][j] = list[i + 1][j];
            }
         }
         if( list[0][0] == activeCount)
            activeCount--;
         list[0][0]--;
         return true;
      }
      return removed;
   }

   /**
    * Speaker and face come from person.bin at two bytes per line, read with dialogLine before it
    * advances so both files refer to the same line. Pages hold 27 chars and round up: 60 chars
    * gives (60+26)/27 = 3 pages.
    */
   private void loadDialog( int offset, int length) {
      messageBuffer.delete( 0, messageBuffer.length());
      try
      {
         InputStream in = getClass().getResourceAsStream( "/person.bin");
         DataInputStream stream = new DataInputStream( in);
         stream.skip( dialogLine * 2);
         speaker = stream.readByte();
         speakerFace = stream.readByte();
         // All three portrait slots are reset so only the current speaker's face is set: 0 is the
         // player, 1 to 9 use actorFlags[4], and 10 and up use actorSlots[0][11].
         actorSlots[0][11] = -1;
         actorFlags[4] = -1;
         playerState[13] = -1;
         if( speaker == 0)
            playerState[13] = speakerFace;
         else if( speaker < 10)
            actorFlags[4] = speakerFace;
         else
            actorSlots[0][11] = speakerFace;
         messageBuffer.append( speakerNames[speaker]);
         messageBuffer.append( "\uff1a");
         in.close();
      }
      catch( Exception e)
      {
      }
      try
      {
         InputStream in = getClass().getResourceAsStream( "/word.txt");
         DataInputStream stream = new DataInputStream( in);
         // dialogLine advances even if the read below fails. Errors are swallowed and leave the
         // text partial.
         dialogLine++;
         // Offsets count two-byte chars. Skipping offset*2+2 bytes and reading length-2 chars
         // leaves out the first and last character of each span.
         stream.skip( offset * 2 + 2);
         for( int i = 0; i < length - 2; i++)
         {
            char readChar = stream.readChar();
            messageBuffer.append( readChar);
         }
         in.close();
      }
      catch( Exception e)
      {
      }
      // 每页 27 个字
      dialogPageCount = (byte) ((messageBuffer.length() + 26) / 27);
      dialogPage = 0;
      // The box alternates between top and bottom on each line.
      dialogAtTop = !dialogAtTop;
      actorFlags[5] = 1;
      loadingDialog = false;
   }

   private void drawDialog( Graphics g) {
      int y;
      if( dialogAtTop)
         y = 3;
      else
         y = screenHeight - 50;
      if( messageBuffer.length() > 0)
      {
         drawRoundBox( g, 3, y, 120, 47, speaker == 0 ? 3 : 0);
         if( speaker == 0)
            g.setColor( 0);
         else
            g.setColor( 16777215);
         // The page end clamps to the text length, so the last page can be short.
         drawWrappedText( g, messageBuffer.toString().substring( dialogPage * 27,
               dialogPage * 27 + 27 > messageBuffer.length() ? messageBuffer.length() : dialogPage * 27 + 27), 7,
               y + 4, 9);
         if( dialogPage < dialogPageCount - 1)
         {
            // animFrame is reused to bob the arrow by 0, 1 or 2 pixels per frame while
            // pages remain.
            drawArrow( g, 115, y + 38 + animFrame, 1, -65536);
            animFrame++;
            if( animFrame == 3)
               animFrame = 0;
         }
      }
   }

   private void nextDialog() {
      if( !loadingDialog && !dialogLocked)
      {
         loadingDialog = true;
         loadDialog( dialogLine > 0 ? dialogLineEnds[dialogLine - 1] : 0,
               dialogLineEnds[dialogLine] - (dialogLine > 0 ? dialogLineEnds[dialogLine - 1] : 0));
      }
   }

   /**
    * Column 0 must equal stage and column 1 the tile column including map scroll. Either may be
    * -1 to ignore it. Entry 8 starts event 6 instead of a script.
    */
   private boolean checkScriptTrigger() {
      if( !actionPending && storyStep < storySteps.length)
      {
         boolean triggered = false;
         if( (storySteps[storyStep][0] == -1 || storySteps[storyStep][0] == stage)
               && (storySteps[storyStep][1] == -1
                     || playerPos[0] / 16 + cameraTile == storySteps[storyStep][1]))
         {
            if( storyStep == 8)
               startScene( 6, 0);
            else
               runTrigger();
         }
         return triggered;
      }
      return false;
   }

   /**
    * Adds a record holding only the UTF string "$". recordStore must already be open.
    */
   private final void createRecord() {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         new DataOutputStream( bytes).writeUTF( "$");
         byte[] data = bytes.toByteArray();
         recordStore.addRecord( data, 0, data.length);
      }
      catch( Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * The store is opened without creating it. If it is missing, the exception is ignored and the
    * close in finally fails and is ignored too.
    */
   private final void loadGame() {
      try
      {
         recordStore = RecordStore.openRecordStore( "shenfa_zhongkui", false);
         byte[] record = recordStore.getRecord( 1);
         if( record != null)
         {
            try
            {
               // A record shorter than this layout, such as the "$" placeholder, ends in a
               // swallowed IOException with the fields read so far already overwritten.
               ByteArrayInputStream bytes = new ByteArrayInputStream( record);
               DataInputStream stream = new DataInputStream( bytes);
               // Read order must match the writer byte for byte. The leading boolean is read and
               // discarded.
               stream.readBoolean();
               storyStep = stream.readByte();
               stage = stream.readByte();
               scrollX = stream.readInt();
               // Tiles are 16 pixels wide, so offset 200 gives 12.
               cameraTile = (byte) (scrollX / 16);
               for( int i = 0; i < playerPos.length; i++)
                  playerPos[i] = stream.readShort();
               for( int i = 0; i < playerState.length; i++)
               {
                  // Only player bytes 1, 4, 6, 11 and 12 are stored.
                  if( i == 1 || i == 4 || i == 6 || i == 11 || i == 12)
                     playerState[i] = stream.readByte();
               }
               for( int i = 0; i < itemLists.length; i++)
               {
                  // Each list is stored as a count, then that many full rows. The rows must
                  // already be allocated.
                  itemLists[i][0][0] = stream.readByte();
                  for( int j = 1; j <= itemLists[i][0][0]; j++)
                  {
                     for( int l = 0; l < itemLists[i][j].length; l++)
                        itemLists[i][j][l] = stream.readByte();
                  }
               }
               for( int i = 0; i < skills.length; i++)
                  skills[i] = stream.readBoolean();
               for( int i = 0; i < actorFlags.length; i++)
                  actorFlags[i] = stream.readByte();
               for( int i = 0; i < bossPos.length; i++)
                  bossPos[i] = stream.readShort();
               actorSlots[lastRow][0] = stream.readByte();
               for( int i = 0; i < doorTable.length; i++)
                  doorTable[i][2] = stream.readByte();
               for( int i = 0; i < doors.length; i++)
                  doors[i][2] = stream.readByte();
               bossCountdown = stream.readByte();
               enemyKinds = stream.readByte();
               for( int i = 0; i < itemData.length; i++)
                  itemData[i][3] = stream.readByte();
               alive = stream.readBoolean();
               altMode = stream.readBoolean();
               stream.close();
            }
            catch( IOException e)
            {
            }
         }
      }
      catch( RecordStoreException e)
      {
      }
      finally
      {
         try
         {
            recordStore.closeRecordStore();
            recordStore = null;
         }
         catch( Exception e)
         {
         }
      }
      // A -1 in actorFlags[0] after loading reloads the stage from actorSlots[lastRow][0].
      if( actorFlags[0] == -1)
         allocateSlot( actorSlots[lastRow][0], 0, 0, true);
   }


	/**
	 * The write order here is the record layout; any reader of record 1 has to read the same
	 * fields in the same order.
	 */
	private final void saveGame() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeBoolean(soundOn);

			int i, j;

			dos.writeByte(storyStep);
			dos.writeByte(stage);
			dos.writeInt(scrollX);

			for (i = 0; i < playerPos.length; i++) {
				dos.writeShort(playerPos[i]);
			}
			// 只保存第1、4、6、11、12项
			for (i = 0; i < playerState.length; i++) {
				if (i == 1 || i == 4 || i == 6 || i == 11 || i == 12) {
					dos.writeByte(playerState[i]);
				}
			}
			// Element [i][0][0] of each layer holds its row count, and only rows 1 to that count
			// are written.
			for (i = 0; i < itemLists.length; i++) {
				dos.writeByte(itemLists[i][0][0]);// 分层数
				for (j = 1; j <= itemLists[i][0][0]; j++) {
					for (int k = 0; k < itemLists[i][j].length; k++) {
						dos.writeByte(itemLists[i][j][k]);
					}
				}
			}

			for (i = 0; i < skills.length; i++) {
				dos.writeBoolean(skills[i]);
			}
			for (i = 0; i < actorFlags.length; i++) {
				dos.writeByte(actorFlags[i]);
			}
			for (i = 0; i < bossPos.length; i++) {
				dos.writeShort(bossPos[i]);
			}
			dos.writeByte(actorSlots[lastRow][0]);
			for (i = 0; i < doorTable.length; i++) {
				dos.writeByte(doorTable[i][2]);
			}
			for (i = 0; i < doors.length; i++) {
				dos.writeByte(doors[i][2]);
			}
			dos.writeByte(bossCountdown);
			dos.writeByte(enemyKinds);
			for (i = 0; i < itemData.length; i++) {
				dos.writeByte(itemData[i][3]);
			}

			dos.writeBoolean(alive);
			dos.writeBoolean(altMode);
			byte[] databuf = bos.toByteArray();
			dos.close();
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore("shenfa_zhongkui", true);
				// 记录不存在时先创建
				try {
					recordStore.getRecord(1);
				} catch (Exception e) {
					createRecord();
				}
			}

			try {
				recordStore.setRecord(1, databuf, 0, databuf.length);
				showMessage(10, 0);
			} catch (RecordStoreException e) {
			}
		} catch (RecordStoreException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing and nulling recordStore after every save makes the next save reopen the store.
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception ne) {
			}
		}
	}

	// ////////////////////////////////////////////
	// ///////////////*声音开始*/ ///////////////
	// ////////////////////////////////////////////
	private void playSound(int index, int oneShot)
	{
		if (soundOn == false) {
			return;
		}
		// currentSound is only set when oneShot is 0; other calls leave it at -1.
		if (sounds[index].getState() != 0) {
			sounds[index].setGain(180);
			sounds[index].play(1);// run once
			if (oneShot == 0) {
				currentSound = (byte) index;
			} else {
				currentSound = -1;
			}
		}
	}

	private void stopSound(int index) {
		currentSound = -1;
		sounds[index].stop();
	}

	protected final void hideNotify() {
		backPending = true;
		for (int i = 0; i < sounds.length; i++) {
			stopSound(i);
		}
	}

	protected final void showNotify() {
		// backPending stays set after a hide while mode is 2 or more.
		if (mode < 2) {
			backPending = false;
		}
	}

	private boolean noActorsLive() {
		boolean empty = true;
		// The last row is left out; it is saved on its own as actorSlots[lastRow][0].
		for (int i = 0; i < actorSlots.length - 1; ++i) {
			if (actorSlots[i][7] != 0) {
				empty = false;
			}
		}
		return empty;
	}

	// ///////////////////////////////////////////////////////
	// ////////////////////// 绘制 //////////////////////////
	// ///////////////////////////////////////////////////////
	public int computePageCount(int pageWidth, int pageHeight) {
		int pagePos = 0;
		int pagePosEnd = 0;
		int pageCharWidth = pageWidth / charWidth;
		int listCount = pageHeight / (fontHeight + 2);

		int pageCount = 0;
		int pageMax = 0;
		int listMax = 32;
		int listIndex = 0;

		// Each line takes pageCharWidth chars. If the char just past it is punctuation, it joins
		// this line so no line starts with it; an '&' ends the line early and is used up.
		while (pagePos < description.length()) {
			boolean extendCount = false;
			pagePosEnd = pageCharWidth;
			if ((pagePos + pagePosEnd + 1) < description.length()) {
				char newLineSign = description.charAt(pagePos + pagePosEnd);
				if (newLineSign == '，' 
					|| newLineSign == ',' 
					|| newLineSign == '。'
					|| newLineSign == '!' 
					|| newLineSign == '！' 
					|| newLineSign == '…' 
					|| newLineSign == '－' 
					|| newLineSign == '-') {
					 extendCount = true;// newline sign's char was used
				}
			} else {
				pagePosEnd = description.length() - pagePos;
			}
			// 遇到'&'时提前换行
			for (int pageLength = 0; pageLength + 1 <= pagePosEnd + (extendCount == true?1:0); pageLength++) {
				if (description.charAt(pagePos + pageLength)
						== '&') {										
					pagePosEnd = pageLength + 1;
					extendCount = false;
					break;
				}
			}
			// 记录每页起始位置
			if (pageCount >= listCount * pageMax) {
				pageStarts[pageMax] = (short) pagePos;
				pageMax++;
			}
			pagePos = pagePos + pagePosEnd + (extendCount == true ? 1 : 0);
			pageCount++;
		}
		// helpPageCount holds the page count that drawPage uses to decide on the next-page arrow, so
		// this has to run on the same text first.
		helpPageCount = (byte) pageMax;
		return pageMax;
	}

	public void drawPage(Graphics g, int x, int y, int w, int h, int index) {
		int pageStart = pageStarts[index];// 本页开始位置

		// Line width and height come from the font set on entry, not from the small font set
		// below, and must match what computePageCount used.
		int pageFontWidth = g.getFont().charWidth('是');
		int pageFontHeight = g.getFont().getHeight();
		int pageCharWidth = w / pageFontWidth;
		int listCount = h / (pageFontHeight + 2);
		int lineIndex = 0;// 当前行

		int pageCount = 0;
		int pageMax = 0;
		int listMax = 32;
		int arrowCenterX = screenWidth - 9;
		int arrowCenterY = screenHeight - 7;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);// 黑背景
		// //设置颜色为白色
		g.setColor(0xffffff);
		g.setColor(0xffffff);

		g.drawRect(5, 20, screenWidth - 5 * 2 - 6, screenHeight - 20 - 5);

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(title, screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);

		// 逐个字绘制
		try {
			// Stops after listCount lines even if text remains; the rest belongs to the next page.
			while (pageStart < description.length() && lineIndex < listCount) {
				boolean extendCount = false;

				int pagePosEnd = pageCharWidth;
				if ((pageStart + pagePosEnd + 1) < description.length()) {
					char newLineSign = description.charAt(pageStart + pagePosEnd);
					if (newLineSign == '，' 
						|| newLineSign == ',' 
						|| newLineSign == '。'
						|| newLineSign == '!' 
						|| newLineSign == '！' 
						|| newLineSign == '…' 
						|| newLineSign == '－' 
						|| newLineSign == '-') {
						extendCount = true;// newline sign's char was used
					}
				} else {
					pagePosEnd = description.length() - pageStart;
				}

				int km = 0;
				int m = 1;

				while ((km + m <= pagePosEnd + (extendCount == true ? 1 : 0)))
				{
					if (description.charAt(pageStart + m + km - 1) == '&') 
					{						
						pagePosEnd = km + m;
						extendCount = false;
						break;
					}
					// 西文字符逐段绘制
					if (description.charAt(pageStart + m + km - 1) < 128) 
					{
						g.drawSubstring(description, pageStart + km, m, x + km * pageFontWidth, y
										+ (lineIndex * (pageFontHeight + 2)),
								Graphics.TOP | Graphics.LEFT);
						km = km + m;
						m = 1;
					} else {
						m++;
					}
				} 
				if (m == 1) 
				{
					// 无待绘制的字符
				} else if (km == pagePosEnd + (extendCount == true ? 1 : 0)) {
					// 本行已全部绘制
				} else {
					// Draws the trailing run of wide chars that no ASCII char closed.
					g.drawSubstring(description, pageStart + km, 
							m - 1,
							x + km * pageFontWidth, y + lineIndex *
							(pageFontHeight + 2), Graphics.TOP | Graphics.LEFT);
				}

				pageStart = pageStart + pagePosEnd+ (extendCount == true ? 1 : 0);
				
				lineIndex++;
			}
		} catch (Exception e) {
		}

		// 还有下一页
		if (index != helpPageCount - 1)
		{
			drawArrow(g, arrowCenterX, arrowCenterY, 1, 0xffff0000);
		}
		// 还有上一页
		if (index != 0) {
			drawArrow(g, arrowCenterX, 16, 0, 0xffff0000);
		}
	}

	// /////////////////////////////////////////////////////
	// /////////////////////功能函数//////////////////////
	// /////////////////////////////////////////////////////

	private void reduceHealth(int delta) {
		// Returning at 0 makes the death step below run only once.
		if (playerState[1]/* hp */ == 0) {
			return;
		}
		// Integer division: a delta below 10 costs nothing, and a delta of 25 costs 2.
		playerState[1] -= delta / 10;
		if (playerState[1] < 0) {
			playerState[1] = 0;
		}
		if (playerState[1] <= 0) {
			// busy with frameCount reset starts the death sequence from frame 0.
			busy = true;
			frameCount = 0;
		}
	}

	// ///////////////////////////////
	// //// 数据加载 //////////
	// ///////////////////////////////
	private void loadResources() {
		InputStream is = null;
		// Arrays must already be allocated at the sizes stored in attribute.bin, since reading
		// fills them in this fixed order.
		try {
			is = getClass().getResourceAsStream("/attribute.bin");
			DataInputStream dis = new DataInputStream(is);
			
			for (int i = 0; i < storySteps.length; i++) 
			{
				for (int j = 0; j < storySteps[i].length; j++) 
				{
					storySteps[i][j] = dis.readByte();
				}
			}
			
			for (int i = 0; i < dialogLineEnds.length; i++) 
			{
				dialogLineEnds[i] = dis.readShort();
			}
			
			for (int i = 0; i < doorTable.length; i++) 
			{
				for (int j = 0; j < doorTable[i].length; j++) 
				{
					doorTable[i][j] = dis.readByte();
				}
			}
			
			for (int i = 0; i < lotusLeaves.length; i++) 
			{
				for (int j = 0; j < lotusLeaves[i].length; j++) 
				{
					lotusLeaves[i][j] = dis.readByte();
				}
			}
			
			for (int i = 0; i < travelMarkers.length; i++) 
			{
				for (int j = 0; j < travelMarkers[i].length; j++) 
				{
					travelMarkers[i][j] = dis.readByte();
				}
			}
			
			for (int i = 0; i < enemyTypes.length; i++) 
			{
				for (int j = 0; j < enemyTypes[i].length; j++) 
				{
					enemyTypes[i][j] = dis.readByte();
				}
			}
			
			// Sounds and all strings are read only when menuTiles is allocated.
			if (menuTiles != null) 
			{
				for (int i = 0; i < menuTiles.length; i++) 
				{
					for (int j = 0; j < menuTiles[i].length; j++) {
						menuTiles[i][j] = dis.readByte();
					}
				}

				byte[] tmpbuf;
				for (int i = 0; i < 3; i++) 
				{
					// Each sound is stored as a short length followed by that many bytes.
					tmpbuf = new byte[dis.readShort()];
					dis.readFully(tmpbuf);
					sounds[i] = new Sound(tmpbuf, 1);// 格式
				}

				int i = 0, j = 0, k = 0;
				char tmpchar = 0;
				StringBuffer sb = new StringBuffer();
				// 字符串以'$'结尾
				for (i = 0; i < itemTexts.length; i++) 
				{
					for (j = 0; j < itemTexts[i].length; j++) 
					{
						for (k = 0; k < itemTexts[i][j].length; k++) 
						{
							sb.delete(0, sb.length());
							// Strings are UTF-16 chars ended by '$', so '$' cannot occur inside
							// text. Hitting end of file throws, and every string after it stays
							// unloaded.
							for (tmpchar = dis.readChar(); tmpchar != '$'; tmpchar = dis.readChar()) {
								sb.append(tmpchar);
							}
							itemTexts[i][j][k] = sb.toString();
						}
					}
				}
				for (i = 0; i < labels.length; i++) 
				{
					sb.delete(0, sb.length());
					for (tmpchar = dis.readChar(); tmpchar != '$'; tmpchar = dis.readChar()) {
						sb.append(tmpchar);
					}
					labels[i] = sb.toString();
				}
				for (i = 0; i < speakerNames.length; i++) 
				{
					sb.delete(0, sb.length());
					for (tmpchar = dis.readChar(); tmpchar != '$'; tmpchar = dis.readChar()) {
						sb.append(tmpchar);
					}
					speakerNames[i] = sb.toString();
				}
				
			}
			dis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadPackedImage(int index) {
		InputStream is;
		byte entryCount;
		// Mode 0 reads the 4-entry data1.bin and reloads every call; other modes read data2.bin
		// and skip slots already loaded.
		if (mode == 0) {
			is = getClass().getResourceAsStream("data1.bin");
			entryCount = 4;
		} else {
			if (images[index] != null) {
				return;
			}
			is = getClass().getResourceAsStream("data2.bin");
			entryCount = imageCount;
		}
		DataInputStream dis = new DataInputStream(is);
		byte[] imageBuffer = null;
		try {
			// 文件头为各图片的偏移表
			dis.skip(index * 2);
			int offset, endpos, length;
			offset = dis.readShort();
			endpos = dis.readShort();

			length = endpos - offset;
			imageBuffer = new byte[length];
			// 调整指针到图片数据首地址
			dis.skip((entryCount - index - 1) * 2);
			dis.skip(offset);
			for (int i = 0; i < imageBuffer.length; i++) {
				imageBuffer[i] = dis.readByte();
			}
			images[index] = Image.createImage(imageBuffer, 0,imageBuffer.length);
			dis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawSparkle(Graphics g, int type, int x, int y, int color) {
		// Types 2 to 4 keep the given colour; for others, only white is dimmed, to 0xc8c8c8.
		if (type >= 2 && type <= 4) {
			g.setColor(color);
		} else {
			// 白色变暗为灰色
			if (color == 0xffffff) {
				color = color - 0x373737;
			}
			g.setColor(color);
		}
		// Types 0 and 6 draw one pixel at (x+2, y+2); the others draw a 5-by-5 plus centred there.
		if (type == 0 || type == 6) {
			g.fillRect(x + 2, y + 2, 1, 1);
		} else {
			g.fillRect(x, y + 2, 5, 1);
			g.fillRect(x + 2, y, 1, 5);
		}
	}


}
