import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

byte  frameState     =0;
private long  frameTime;


private zhongkui controller;
private RecordStore recordStore;

private Image[]   images;

private Random    random=new Random();

private byte      imageCount=29;

private int    screenWidth=getWidth();
private int    screenHeight=getHeight();

private static final Font font=Font.getFont(0,0,Font.SIZE_SMALL);

/**
 * The width of a full-width CJK character is used as the unit cell for text layout.
 */
private int charWidth=font.charWidth('国');
private int fontHeight=font.getHeight();

private boolean soundOn=true;
private int frameCount=0;
private boolean   busy;
private byte attackType    = 0;
private byte rectTimer     = 0;
private byte hpIndex       = 0;
private boolean hpInit      = true;
private byte caseFlag      =0;
private byte animFrame    =0;
private boolean   backPending;
private boolean   inMenu;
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
private byte      moveDir      =0;
private int    moveSpeed    =0;



private byte[] slotOffsets= {6,14,22,30};
private byte areaIndex     =0;

private byte counterB      =0;

private byte itemCount     =0;
private byte currentRow    =0;
private boolean   idle=true;
private byte      selectedItem =0;

private byte      cursorSize     =3;

private byte[][] enemyData    =new byte[10][3];

private byte counterV;

private byte[][] enemyTypes;
private byte[][] bonusMap;

private byte[][] mapData;
private byte[][] bridgeTable=
{
    {1,4,19},
    {4,4,18},
    {5,4,4},
    {7,4,10},
    {9,7,6},
    {11,2,8},

};
private byte[][] doors=
{
    {1, 25, 48, 0, 7},
    {5, 15, 48, 0, 7},
    {9, 10, 48, 0, 4},
};

private byte[][] itemTable   =new byte[28][4];
private byte[][] npcTable    =new byte[8][4];
private byte activeProjectile=0;
private byte actionCount=0;

private byte[] buffer=new byte[2];
private byte encounterCount=0;
private byte stage2;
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

private byte[] playerState=new byte[15];
private byte effectTimer=0;
private boolean   cutsceneActive;
private boolean   firstRun=true;
private short[] playerPos=new short[3];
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
private short[] actorTimer=new short[6];
private boolean[] flags=new boolean[3];
private byte[] actorFlags=new byte[6];
private short[] bossPos   =new short[2];
private byte[][] exits    =
{
    {20, 64, 1},
    {27, 32, 0},
    {11, 80, 1},
    {19, 80, 0},
};
private byte[] moveTarget=new byte[2];
private byte[] cooldowns =new byte[5];
private boolean alive =false;
private byte[][] enemyStats;
private byte bossPhase=0;

private byte[] levelThresholds =
{
    6,
    9,
    12,
    15,
    19,
};
private byte[][] actorSlots    =new byte[10][14];
/**
 * Index of the last actor slot, 9.
 */
private byte lastRow=(byte)(actorSlots.length-1);
private short[][] actorPos     =new short[actorSlots.length][3];
private byte bulletSpeed=6;
private byte[][] bullets     =new byte[20][3];
private short[][] bulletPos    =new short[bullets.length][3];
private byte[][] effectData =new byte[5][3];
private short[][] effectPos=new short[effectData.length][2];
private short[] spawnPos=new short[3];
private byte[] inventory =new byte[8];

private static final byte timeLimit =60;
private byte hitIndex   =0;
private boolean     gameStarted =false;

/**
 * One draw entry for each actor, each bullet and four extra items: 10 + 20 + 4 = 34.
 */
private short[][] drawList=new short[actorSlots.length+bullets.length+4][2];
private byte drawCount;

static final byte stateSelect = 11;
static final byte stateLoad   = 12;

static final byte stateShop   = 14;
static final byte stateBattle = 15;
static final byte stateMap    = 16;
private byte      gameState  =stateSelect;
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
private int shakeTimer =0;
private int fadeTimer=0;
private int baseY;
private int baseX;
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
private byte[][] extraData;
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
private String[]  systemMenuLabels=
{
    "返回游戏",
    "保存游戏",
    "系统菜单",
};

private int       loadStatus=0;
private int       optionIndex=0;
private boolean exitRequested=false;
private String backLabel="返回";
private byte helpPage=0;
private String title;
private String description;
private static  short[]        counters=new short[10];
private boolean dialogOpen2;
private byte      dialogIndex   =0;
private String[]  labels;
private boolean   selectOpen=false;
private  byte      battleTurn  =0;
private byte attackIndex=0;
private byte charIndex=0;
private byte moveSign=0;
private byte      menuIndex   =0;
private String[] actionMenu=
{
    "特技",
    "物品",
    "鬼名片",
    "捕鬼袋",
    "取消",
};

private String[][][] dialogs;
private byte[][][] mapLayers    =new byte[4][][];
private byte tileIndex     =0;
private byte armorLevel =0;

private byte category    =0;
private byte    countdown =0;
private byte      activeCount   =0;
private boolean atTop     =true;
private byte      blinkState =0;
private byte      idleCounter   =0;
private byte[] args=new byte[2];
private byte		difficulty=0;
private boolean     actionPending=false;
private boolean     canSave=false;
private boolean    scrolling=false;
private short[] attributeValues;
private StringBuffer  messageBuffer=new StringBuffer();
private byte      direction =0;
private byte  index=0;
private boolean   active=true;

private int       auxCounter =0;
private byte      branchCount=0;
private byte      branchIndex=0;

private byte      chapter    =0;
	private String[]  textLines;
private byte[][] attributeData;
private  String[] creditLines;
private Sound[] sounds=new Sound[3];
private byte currentSound=-1;


private byte cursorRow=0;


    public GameCanvas(zhongkui controller)
    {
        images          =new Image[imageCount];
        attributeData     =new byte[20][5];
        attributeValues=new short[84];
        enemyTypes     =new byte[12][5];
        bonusMap       =new byte[19][5];
        mapData        =new byte[10][6];
        enemyStats     =new byte[8][7];
        extraData      =new byte[8][8];
        dialogs        =new String[4][][];
        dialogs[0]     =new String[3][2];
        dialogs[1]     =new String[13][2];
        dialogs[2]     =new String[7][2];
        dialogs[3]     =new String[7][2];
        labels          =new String[6];
        textLines      =new String[14];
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
			snowX[i]=(short)(randomIndex(screenWidth));
			// The first twelve flakes start anywhere in the top third of the screen.
			snowY[i]=(short)(randomIndex(clipY));
		}
		// the last flakes are redrawn until they fall in the lower half
		for (int i=12; i<16; i++)
		{
			snowX[i]=(short)(randomIndex(screenWidth));
			snowY[i]=(short)(randomIndex(clipY*2));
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
        loadImage2(0);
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
                 loadImage2(i);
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
    // Each layer has one more row than the matching dialog table.
    mapLayers[0]=new byte[dialogs[0].length+1][1];
    mapLayers[1]=new byte[dialogs[1].length+1][2];
    mapLayers[2]=new byte[dialogs[2].length+1][1];
    mapLayers[3]=new byte[dialogs[2].length+1][2];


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
            recordStore.closeRecordStore();
            loadStatus=1;
        }
        catch (Exception e)
        {
            loadStatus=0;
        }
        finally
        {
            // The reference is dropped on every path; the store is only reopened when needed.
            recordStore=null;
        }
    }

}
