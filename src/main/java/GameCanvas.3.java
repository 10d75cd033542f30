import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen game canvas that draws the game's screens: the intro, menus, the map and its tiles,
// actors, bullets, items, the HUD and message boxes.
public class GameCanvas extends FullCanvas implements Runnable {
    private Image[] images;//图片数组
    private Random random = new Random();
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private static final Font font = Font.getFont(0, 0, 8);
    private int fontHeight = font.getHeight();
    // 配置
    private boolean soundOn = true;
    /**
     * Reset to 0 before entering modes 15, 50, 55 and 70, which treat it as the number of paints
     * since they began.
     */
    private int frameCount = 0;      //帧计数器
    private byte attackType = 0;      //对话类型
    /**
     * Counts paints of a timed message; it must be below 6 when one opens, because the close test
     * in paint is an exact match.
     */
    private byte messageTimer = 0;
    private byte attackParam = 0;               //对话参数
    private boolean attacking = true;         //是/否选择
    private byte animFrame = 0;            //动画帧
    private boolean backPending = false;         //外部事件中断
    private byte animFrame2;         //动画帧
    private boolean choiceYes;
    private String[] areaNames =
            {"一楼前厅", "二楼", "一楼荷花池"};
    private byte[][] tileMap = new byte[8][32];
    /**
     * 32 / 4 = 8 columns, which is how far past cameraTile an object may sit and still be drawn.
     */
    private byte tileGroupSize = (byte) (tileMap[0].length / 4);
    private int scrollX = 0;
    private byte cameraTile = 0;
    private byte areaIndex = 0;
    private byte counterB = 0;
    private byte cursorSize = 3;
    private byte counterV;

    private byte[][] doorTable;
    private byte[][] bonusMap;
    private byte[][] mapData;
    private byte[][] bridgeTable = {{1, 4, 19},
            {4, 4, 18},
            {5, 4, 4},
            {7, 4, 10},
            {9, 7, 6},
            {11, 2, 8}};
    /**
     * Columns: stage, tile column, height in pixels, unused here, tile row. The map screen stops
     * at the first row past its stage range, so rows stay sorted by stage. The third row is
     * special-cased by its position when drawn, so reordering the rows changes the picture.
     */
    private byte[][] doors =
            {
                {1, 25, 48, 0, 7},
                {5, 15, 48, 0, 7},
                {9, 10, 48, 0, 4}
            };
    private byte[][] itemTable = new byte[28][4];
    private byte[][] npcTable = new byte[8][4];
    private byte activeProjectile = 0;
    /**
     * Pixel position of the NPC row named by activeProjectile; as bytes it only holds -128..127.
     */
    private byte[] pendingPos = new byte[2];
    private byte stage2;
    private byte[] playerState = new byte[15];
    private boolean cutsceneActive;
    private boolean firstRun = true;
    //玩家位置
    private short[] playerPos = new short[3];
    private byte playerHeight = 16;
    //角色标记
    private byte[] actorFlags = new byte[6];
    private short[] bossPos = new short[2];
    private byte[] cooldowns = new byte[5];
    private byte[][] enemyTypes;
    private byte[][] actorSlots = new byte[10][14];
    private short[][] actorPos = new short[actorSlots.length][3];
    private byte[][] bullets = new byte[20][3];
    private short[][] bulletPos = new short[bullets.length][3];
    private byte[][] effectData = new byte[5][3];
    private short[][] effectPos = new short[effectData.length][2];

    private short[] attackBox = new short[3];
    /**
     * One slot per actor (10), per bullet (20), and extra slots; element [0][0] holds the entry
     * count. The code ranges in paint (0, 1..10, 11..30, above 30) depend on these two array
     * lengths.
     */
    private short[][] drawList = new short[actorSlots.length + bullets.length + 4][2];
    //游戏状态
    private byte gameState = 11;
    private byte mode, nextMode;
    //通用计数器
    private int counterZ = 0, barOffset = 15;
    private byte[][] extraData;
    private Image backgroundImage;
    private String[] menuLabels = {"开  始", "继  续", "帮  助", "", "关  于", "退  出"};//菜单项
    private String[] pauseItems = {"返回游戏", "保存游戏", "系统菜单"};//暂停菜单项
    private int loadStatus = 0;
    private boolean exitRequested = false;
    private String backLabel = "返回";
    //帮助页码
    private byte helpPage = 0;
    private boolean dialogOpen2;
    private String[] labels;
    private boolean levelChanging = false;
    //行动菜单区
    private String[] actionMenu =
            {"特技", "物品", "鬼名片", "捕鬼袋", "取消"};

    // 对话与地图数据
    private String[][][] dialogs;
    private byte[][][] mapLayers = new byte[4][][];
    private byte menuMode, armorLevel, category, countdown, dialogIndex;
    private boolean atTop = true;
    private byte blinkState;
    private byte[] args = new byte[2];
    private byte difficulty = 0;
    private byte direction = 0;

    private byte stage = 0;
    private int auxCounter = 0;

    private String[] creditLines;

    /**
     * Draws the current mode, then a message box on top when attackType is set. The external-event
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
                for (int i = 0; i < extraData.length; i++) {
                    for (int j = 0; j < extraData[i].length; j++)
                        drawTile(g, j * 16, i * 16, extraData[i][j]);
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
                for (int i = 0; i < extraData.length; i++) {
                    for (int j = 0; j < extraData[i].length; j++)
                        drawTile(g, j * 16, i * 16, extraData[i][j]);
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
            case 10:
                //处理游戏状态
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (gameState != 11 && !levelChanging) {
                    // Rows are scanned from index stage2 - 1 up to the first row whose stage is
                    // greater than stage2. Rows must therefore be sorted by stage, and stage2 must
                    // be at least 1.
                    for (index = stage2 - 1; index < doorTable.length; index++) {
                        if (doorTable[index][0] >= stage2) {
                            if (doorTable[index][0] > stage2) {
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
                        g.fillRoundRect(bossPos[0], bossPos[1] + playerHeight + offset, size * 2, size,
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
                    for (int i = 0; i < mapData.length; i++) {
                        if (mapData[i][0] == stage2 && mapData[i][2] >= cameraTile &&
                                mapData[i][2] <= cameraTile + tileGroupSize) {
                            if (mapData[i][3] < 2) {
                                drawSprite(g, 5, mapData[i][2] * 16 - scrollX, mapData[i][1] *
                                        16, 7, 3, mapData[i][3] + 5);
                            } else {
                                // Types 2 and above take a 0 to 2 pixel horizontal jitter from
                                // animFrame2.
                                drawSprite(g, 21, mapData[i][2] * 16 - scrollX + animFrame2 % 3,
                                        mapData[i][1] * 16, 2, 1, mapData[i][3] - 2);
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
                        if (doors[i][0] == stage2) {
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
                        if (bridgeTable[i][0] >= stage2) {
                            if (bridgeTable[i][0] > stage2) {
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
                        // The row being carried or thrown is drawn at pendingPos pixels rather
                        // than at its stored tile.
                        if (activeProjectile == i) {
                            drawSprite(g, 5, pendingPos[0], pendingPos[1], 7, 3, 16);
                        } else {
                            drawSprite(g, 5, npcTable[i][3] * 16 - scrollX, npcTable[i][2] * 16,
                                    7, 3, 16);
                        }
                    }
                    // The loop condition ends at the first row of a later stage, so rows must be
                    // sorted by stage; the inner >= check then means an exact stage match.
                    for (int i = 0; i < bonusMap.length && bonusMap[i][0] <= stage2; i++) {
                        if (bonusMap[i][0] >= stage2 && bonusMap[i][2] >= cameraTile &&
                                bonusMap[i][2] <= cameraTile + tileGroupSize) {
                            if (bonusMap[i][3] != 2) {
                                byte c = 0;
                                if (bonusMap[i][3] == 1) {
                                    // 抖动一像素
                                    c = (byte) (bonusMap[i][4] % 2);
                                }
                                drawSprite(g, 0x10, bonusMap[i][2] * 16 - scrollX + c, bonusMap[i][1] *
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
                                drawBar(g, actorPos[index][0], offset - 6, actorSlots[index][1] *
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
                    if (stage2 <= 8) {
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

                    drawHud(g, 25, 9);
                    // -1 means no quick-use item. Otherwise column 4 is the mapLayers[1] row whose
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
                        g.drawString(new StringBuffer().append("×").append(mapLayers[1][cooldowns[4]][1]).toString(), cooldowns[0] + 18, screenHeight - 18, 20);
                    }
                    //绘制文本框
                    if (gameState == 14) {
                        if (frameCount > 5) {
                            int[] c = new int[2];
                            byte b = direction;
                            c[0] += 10;
                            c[1] -= 8;
                        }
                        this.drawText(g);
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
            case 22:
                // The page is drawn once, with no clearing, until dialogOpen2 is reset.
                if (!dialogOpen2) {
                    drawPage(g, 13, 26, 100, 100, helpPage);
                    dialogOpen2 = true;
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
                    // armorLevel and the labels at 35 + 18 * i use the same row pitch.
                    drawFrame(g, 0, 32 + 18 * i, 46, 18);
                }
                drawFrame(g, 0, 0, screenWidth - 1, screenHeight - 1);
                drawFrame(g, 0, 0, 32, 32);
                // Row 2 switches to a smaller portrait frame with bobbing side arrows and a taller
                // text panel.
                if (armorLevel == 2) {
                    drawFrame(g, 71, 35, 30, 33);
                    drawSprite(g, 0x15, 55 - animFrame2 % 3, 46, 2, 1, 0);
                    drawSprite(g, 0x15, 107 + animFrame2 % 3, 46, 2, 1, 1);
                } else {
                    drawFrame(g, 48, 32, 73, 48);
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                if (armorLevel == 2) {
                    g.fillRect(48, 71, 74, 47);
                } else {
                    g.fillRect(48, 82, 74, 37);
                }
                g.setColor(0x8e8e8e);
                if (armorLevel == 2) {
                    g.fillRect(49, 72, 72, 45);
                } else {
                    g.fillRect(49, 83, 72, 35);
                }
                g.setColor(0x7da7d9);
                if (armorLevel == 2) {
                    g.fillRect(75, 39, 23, 26);
                } else {
                    g.fillRect(52, 36, 66, 41);
                }
                g.fillRect(5, 5, 25, 25);
                g.fillRect(4, 36 + 18 * armorLevel, 39, 11);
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
                drawSprite(g, 0x16, 0, 32 + 18 * armorLevel, 2, 2, 0);
                drawSprite(g, 0x16, 36, 0x29 + 18 * armorLevel,
                        2, 2, 3);
                drawPlayer(g, 8, 6, blinkState);

                g.setClip(0, 0, screenWidth, screenHeight);
                drawHud(g, 40, 7);//-----绘制状态菜单项-----
                // Both values are stored in fifths: a stored 20 shows as 100.
                g.drawString(new StringBuffer().append(playerState[1] * 5).append("/").append
                        (playerState[0xc] * 5).toString(), 78, 7, 0x14);
                g.drawString(new StringBuffer().append("攻击力：").append(playerState[6]).toString(), 45, 18, 0x14
                );
                if (category < dialogs.length) {
                    if (armorLevel == 2) {//捕鬼袋
                        if (mapLayers[2][0][0] > 0) {
                            // dialogIndex is 1-based here; the name uses dialogIndex - 1 while the
                            // sprite row uses dialogIndex.
                            g.drawString(new StringBuffer().append("姓名：").append(dialogs[category][dialogIndex - 1][0]).toString(), 50, 74, Graphics.TOP | Graphics.LEFT
                            );
                            drawTextBlock(g, new StringBuffer().append("死因：").append(
                                    dialogs[category][dialogIndex - 1][1]).toString(), 50, 90, 6);
                            drawSprite(g, 26, 76 - 1, 44 - 5, 6, 1, mapLayers[2][
                                    dialogIndex][0]);
                        }
                    } else {
                        index = 0;
                        // Shows up to two entries starting at dialogIndex and wrapping past the
                        // count back to 1. For example, with 3 entries and dialogIndex 3, it shows
                        // entries 3 and 1.
                        for (a1 = 0; a1 < 2 && mapLayers[category][0][0] - a1 > 0; a1++) {
                            b1 = dialogIndex + a1;
                            if (b1 > mapLayers[category][0][0]) {
                                b1 = 1;
                            }
                            index = mapLayers[category][b1][0];
                            g.drawString(dialogs[category][index][0], 62, 40 + a1 * 20, Graphics.TOP | Graphics.LEFT
                            );
                            // Counts are shown for category 1 ids below 5 and for every category 3
                            // entry; && binds before ||.
                            if (category == 1 && index < 5 || category == 3) {
                                g.drawString(new StringBuffer().append("×").append
                                        (mapLayers[category][b1][1]).toString(), 100, 40 + a1 * 20, Graphics.TOP | Graphics.LEFT
                                );
                            }
                        }
                        if (menuMode == 1 || menuMode == 3) {
                            drawArrow(g, 54, atTop ? 42 : 62, 2, 0xffff0000);
                            g.setColor(0x000000);
                            drawTextBlock(g, dialogs[category][mapLayers[category][countdown][0]][1], 50, 88, 6);
                            if (menuMode == 3) {
                                //确认窗口
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(0xffffff);
                                g.fillRect(74, 48, 45, 32);
                                g.setColor(0x000000);
                                g.fillRect(75, 49, 43, 30);
                                g.setColor(0xffffff);
                                g.drawString("使用？", 82, 53, 20);
                                g.drawString("是  否", 82, 67, 20);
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
                // Stages 1-4, 5-8 and 9-11 form the three pages picked by counterV, which also
                // indexes areaNames.
                int[][] b2 = {{1, 4},
                        {5, 8},
                        {9, 11}
                };
                // Each stage gets a 24-pixel strip; page 2 has three stages and fills 72 px.
                g.fillRect(16, 16, 95, 24 * (b2[counterV][1] - b2[counterV][0] + 1));
                g.setColor(0xffffff);
                g.drawRect(16, 16, 95, 95);
                for (int i = 0; i < 3; i++) {
                    g.drawLine(16, 40 + i * 24, 16 + 95, 40 + i * 24);
                }
                for (int i = 0; i < doorTable.length; i++) {
                    if (doorTable[i][0] >= b2[counterV][0]) {
                        if (doorTable[i][0] > b2[counterV][1]) {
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
                        g.fillRect(doorTable[i][1] * 3 + 16, (doorTable[i][0] - b2[counterV][0]) * 24 + 15, 11, 3);
                    }
                }
                g.setColor(0xffc600);
                for (int i = 0; i < doors.length; i++) {
                    if (doors[i][0] >= b2[counterV][0]) {
                        if (doors[i][0] > b2[counterV][1]) {
                            break;
                        }
                        if (doors[i][2] == 48) {
                            g.fillRect(doors[i][1] * 3 + 16, (doors[i][0] - b2[counterV][0]) * 24 + 17, 2, 23);
                        }
                    }
                }
                g.setColor(0x969292);
                for (int i = 0; i < mapData.length; i++) {
                    if (mapData[i][0] >= b2[counterV][0] && mapData[i][0] <= b2[counterV][1]) {
                        drawSprite(g, 0x19, mapData[i][2] * 3 + 13, (mapData[i][0] - b2[counterV][0]) * 24 + 27, 4, 1, mapData[i][3]);
                    }
                }
                for (int i = 0; i < bridgeTable.length; i++) {
                    if (bridgeTable[i][0] >= b2[counterV][0]) {
                        if (bridgeTable[i][0] > b2[counterV][1]) {
                            break;
                        }
                        drawSprite(g, 0x12, bridgeTable[i][2] * 3, (bridgeTable[i][0] - b2[counterV][0]) * 24 + 15, 1, 5, 0);
                    }
                }
                if (difficulty > 4) {
                    drawSprite(g, 0x15, 5 - animFrame2 % 3, screenHeight / 2 - 6, 2, 1, 0);
                    drawSprite(g, 0x15, screenWidth - 12 - 5 + animFrame2 % 3, screenHeight / 2 - 6, 2, 1, 1);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (stage2 >= b2[counterV][0] && stage2 <= b2[counterV][1]) {
                    // 玩家在小地图上的闪烁标记
                    g.setColor(0xff0000);
                    byte b = 0;
                    byte e2 = 0;
                    if (stage2 > 8) {
                        // Later stages scale y by 1/4, earlier ones by (y - 39) / 2, and both are
                        // capped at 20 so the dot stays inside its strip.
                        e2 = (byte) (playerPos[1] / 4);
                    } else {
                        e2 = (byte) ((playerPos[1] - 39) / 2);
                    }
                    if (e2 > 20) {
                        e2 = 20;
                    }
                    // For example, playerPos[0] 64 and scrollX 160 give 12 + 30 + 16 = 58.
                    b = (byte) (playerPos[0] / 16 * 3 + scrollX * 3 / 16 + 16);
                    if (b > 108) {
                        b = 108;
                    }
                    // Sizes 3, 5 and 7 are offset by +1, 0 and -1, so every pulse stays centred on
                    // the same point.
                    g.fillRoundRect(b - (cursorSize - 5) / 2,
                            (stage2 - b2[counterV][0]) * 24 + e2 + 16 -
                                    (cursorSize - 5) / 2, cursorSize, cursorSize, cursorSize, cursorSize);
                    // Cycles 3, 5, 7 with one step per paint.
                    cursorSize += 2;
                    if (cursorSize > 7) {
                        cursorSize = 3;
                    }
                }
                g.setColor(0xffffff);
                g.drawString(backLabel, screenWidth - 5, 114, Graphics.RIGHT | Graphics.TOP);
                g.drawString(areaNames[counterV], screenWidth / 2, 2,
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
        if (attackType != 0) {
            StringBuffer message = new StringBuffer();
            switch (attackType) {
                case 1:
                    message.append("使用");
                    // counterB selects the doorTable row; column 4 names the key item and column 2
                    // gives the lock kind.
                    message.append(dialogs[1][doorTable[counterB][4]][0]);
                    message.append("，门打开了");
                    break;
                case 2:
                    switch (doorTable[counterB][2]) {
                        case 1:
                        case 2:
                            message.append("门被反向锁住了");
                            break;
                        case 3:
                            message.append("门被锁住了，门锁上有一个");
                            message.append(dialogs[1][doorTable[counterB][4]][0]);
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
                    byte kind = mapLayers[3][1][0];
                    message.append(new StringBuffer().append(dialogs[3][kind][0]).append("->").toString());
                    // Kinds 2 and up, except 6, map to item kind - 1; the rest map to item 0.
                    if (kind >= 2 && kind != 6) {
                        message.append(dialogs[1][kind - 1][0]);
                    } else {
                        message.append(dialogs[1][0][0]);
                    }
                    message.append("，");
                    break;
                case 9:
                    message.append("需要");
                    if (stage2 == 9) {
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
                    if (args[0] < 13) {
                        message.append("得到");
                        message.append(dialogs[1][args[0]][0]);
                        if (args[1] > 1) {
                            message.append(new StringBuffer().append("×").append(args[1]).toString());
                        }
                    } else if (args[0] == 13) {
                        message.append("学会跳跃术，可以跳过短距离的断层");
                    } else if (args[0] == 14) {
                        message.append("领悟水上飘技能，可以在荷叶上短暂停留");
                    } else if (args[0] == 15) {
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
            // Mode 0 closes on its own, mode 2 waits with a bouncing arrow, and mode 1 asks yes or
            // no.
            if (attackParam == 0 || attackParam == 2) {
                //显示消息
                drawRoundBox(g, off_x, off_y, screenWidth - 2 * off_x, (fontHeight + 2) * 3 +
                        8, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (attackType == 13) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xffffff);
                }
                drawWrappedText(g, message.toString(), off_x + 5, off_y + 6, screenWidth - 20,
                        3);
                if (attackParam == 0) {
                    messageTimer++;
                    if (messageTimer == 6) {
                        // An item below id 5, while mapLayers[3] holds entries, is handed to
                        // setAnimation(8, 1) instead of clearing attackType here.
                        if (attackType == 13 && args[0] < 5) {
                            if (mapLayers[3][0][0] > 0) {
                                setAnimation(8, 1);
                            } else {
                                attackType = 0;
                            }
                        } else {
                            // Kind 5 is turned into 0 once its message has been shown.
                            if (attackType == 2 && doorTable[counterB][2] == 5) {
                                doorTable[counterB][2] = 0;
                            }
                            attackType = 0;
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
            } else if (attackParam == 1) {
                //是/否
                message.append("按左软键确定");
                drawRoundBox(g, off_x, off_y, screenWidth - 2 * off_x, (fontHeight + 2) * 3 +
                        8, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                drawWrappedText(g, message.toString(), off_x + 5, off_y + 6, screenWidth - 20, 3);
                // The highlighted box follows attacking; true selects yes.
                drawRoundBox(g, 20, 94, 16, 17, attacking ? 2 : 1);
                if (attacking) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0xbbbbbb);
                }
                g.drawString("是", 23, 97, 0);
                drawRoundBox(g, 80, 94, 16, 17, !attacking ? 2 : 1);
                if (!attacking) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0xbbbbbb);
                }
                g.drawString("否", 83, 97, 0);
            }
        }
    }

}
