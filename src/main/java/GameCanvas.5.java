import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    private RecordStore recordStore;
    private Image[] images;
    private Random random = new Random();
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private boolean soundOn = true;

    private byte animFrame2;
    
    private byte[][] tileMap  = new byte[8][32];
    
    private boolean altMode = false;
    private  byte counterB = 0;

    private byte[][] enemyData = new byte[10][3];
    private byte[][] bonusMap;
    
    /**
     * Row 0 column 0 is the item count; rows 1-27 hold items.
     */
    private byte [][] itemTable = new byte[28][4];
    private byte [][] npcTable = new byte[8][4];
    private byte actionCount = 0;
    
    private  byte stage2;
    
    private byte[][] itemData = {
    { 5, 5, 26, 0 },
    { 8, 4, 31, 0 },
    { 9, 3, 31, 0 },
    { 10, 4, 26, 0 },
    { 10, 4, 30, 0 },
    { 11, 1, 2, 0 },
    { 11, 1, 13, 0 } };
    
    private byte[] playerState = new byte[15];

    private byte effectTimer = 0;
    private byte flashAlpha = 0;
    private short[] actorTimer = new short[6];
    private byte[] cursor = new byte[2];

    private static final byte MAX_STEP = 22;
    
    private byte mode;
    private byte nextMode;
    Image[] sprites = new Image[8];
    Random randomSource;
    private int shakeTimer = 0;
    private int fadeTimer = 0;
    private int baseY;
    private int baseX;
    private int counterZ = 0;
    private int clipWidth;
    private int clipHeight;
    private int gradientHeight;
    private int clipY;
    private int clipX;
    private int panelInnerWidth;
    private  int[] snowX = new int[16];
    private  int[] snowY = new int[16];
    private int flakeCount = 0;
    private int barOffset = 15;
    private  byte[] introFrames =
       { 0, 2, 3, 4, 5, 6, 7, 13, 14, 15, 17, 18, 20, 21, 23, 24, 27 };
    private Image backgroundImage;
    private String[] menuLabels = { "开  始", "继  续", "帮  助", "",
        "关  于", "退  出" };
    private String[] labels;
    private byte menuIndex = 0;
    private byte difficulty = 0;
    private byte stage = 0;
    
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
         * fadeTimer is the intro phase and shakeTimer counts ticks down within it. Phases 0-6 last
         * 5 ticks and phase 7 lasts 10; phase 8 lasts 5, then mode becomes 1.
         */
        private void advanceStep() {
        		 
            switch (fadeTimer) {
                case 0:
                    // On the first call shakeTimer goes from 0 to -1 and is reloaded to 5 without
                    // advancing.
                    if (--shakeTimer < 0) {
                        shakeTimer = 5;
                        break;
                    }
                    if (shakeTimer == 0) {
                        shakeTimer = 5;
                        fadeTimer++;
                    }
                    break;
                case 6:
                    if (--shakeTimer == 0) {
                        shakeTimer = 10;
                        fadeTimer++;
                    }
                    break;
                default:
                    if (--shakeTimer == 0) {
                        if (fadeTimer == 8) {
                            // Only sprites 0-6 are freed, because drawBackdrop still uses
                            // sprites[7].
                            for (int index = 0; index < 7; index++) {
                                sprites[index] = null;
                            }
                            System.gc();
                            mode = 1;
                            break;
                        }
                        shakeTimer = 5;
                        fadeTimer++;
                    }
                    break;
            }
        }

        /**
         * Each phase slides in one more sprite, with its offset scaled by shakeTimer/5 so it
         * shrinks to 0. In phase 0 the first sprite starts 30 px left of baseX+10. 16|4 is
         * TOP|LEFT, 16|1 TOP|HCENTER, 32|1 BOTTOM|HCENTER.
         */
        private void drawIntroAnim(Graphics graphics) {
       
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            switch (fadeTimer) {//分别画出帧不同的图片
            case 0:
                 
                graphics.drawImage(sprites[0], baseX + 10 - 30 * shakeTimer / 5,
                    baseY + 30, 16 | 4);
                break;
            case 1:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25 - 65
                    * shakeTimer / 5, 16 | 4);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, 16 | 4);
                break;
            case 2:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, 16 | 4);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, 16 | 4);
                graphics.drawImage(sprites[2], baseX + 55 + 75 * shakeTimer / 5,
                    baseY + 44, 16 | 4);
                break;
            case 3:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, 16 | 4);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, 16 | 4);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, 16 | 4);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 60 + 80
                    * shakeTimer / 5, 16 | 4);
                break;
            case 4:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, 16 | 4);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, 16 | 4);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, 16 | 4);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 65, 16 | 4);
                graphics.drawImage(sprites[4], screenWidth / 2, baseY + 75 + 65
                    * shakeTimer / 5, 16 | 1);
                break;
            case 5:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, 16 | 4);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, 16 | 4);
                graphics.drawImage(sprites[5], baseX + 75, baseY + 5 - 65
                    * shakeTimer / 5, 16 | 4);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, 16 | 4);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 65, 16 | 4);
                graphics.drawImage(sprites[4], screenWidth / 2, baseY + 75,
                    16 | 1);
                break;
            case 6:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, 16 | 4);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, 16 | 4);
                graphics.drawImage(sprites[5], baseX + 75, baseY + 5, 16 | 4);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, 16 | 4);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 65, 16 | 4);
                graphics.drawImage(sprites[4], screenWidth / 2, baseY + 75,
                    16 | 1);
                graphics.drawImage(sprites[6], screenWidth / 2, baseY + 125 + 15
                    * shakeTimer / 10, 32 | 1);
                break;
            default:
                graphics.drawImage(sprites[1], baseX + 35, baseY + 25, 16 | 4);
                graphics.drawImage(sprites[0], baseX + 10, baseY + 30, 16 | 4);
                graphics.drawImage(sprites[5], baseX + 75, baseY + 5, 16 | 4);
                graphics.drawImage(sprites[2], baseX + 55, baseY + 44, 16 | 4);
                graphics.drawImage(sprites[3], baseX + 20, baseY + 65, 16 | 4);
                graphics.drawImage(sprites[4], screenWidth / 2, baseY + 75,
                    16 | 1);
                graphics.drawImage(sprites[6], screenWidth / 2, baseY + 125, 32 | 1);
                break;
            }
        }

        /**
         * Loads one intro image per call in introFrames order. After the 17 entries it keeps
         * counting until counterZ passes 32, then frees sprites and moves to mode 2.
         */
        private void updateIntro() {//加载初始画面
           
            if (counterZ > 32) {
                counterZ = 0;
                sprites = null;//加载完成后，将第一页中的图片清除
                System.gc();
                mode = 2;
                backgroundImage = loadImage(100);//加载第二页图片
                loadResources();
            } else {
                if (counterZ < introFrames.length)
                    loadImage2(introFrames[counterZ]);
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
            if (tile == 0 && stage2 <= 8)
                return;
            // This remap comes after the empty check, so tile 27 is drawn as cell 0 even in early
            // stages.
            if (tile == 27)
                tile = 0;
            graphics.setClip(x, y, 16, 16);
            if (stage2 > 8 && mode != 3) {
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
             
            if (actorTimer[4] == 1) {
                // drawSprite left the clip on the sprite cell, so it is reset before each overlay.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);

                if (playerState[4] == 0) {
                    graphics.fillRect(actorTimer[0] + 16, actorTimer[1] + 6,
                        actorTimer[2], 1);
                    graphics.drawImage(images[13], actorTimer[0], actorTimer[1],
                        0);
                } else {
                    graphics.fillRect(actorTimer[0] - actorTimer[2],
                        actorTimer[1] + 6, actorTimer[2], 1);
                    directGraphics.drawImage(images[13], actorTimer[0],
                        actorTimer[1], 0, DirectGraphics.FLIP_HORIZONTAL);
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
                for (int n = 0; n < enemyData.length; n++) {
                    // Each entry shows on about 2 frames in 10, giving a flicker.
                    if (Math.abs(random.nextInt()) % 10 >= 8)
                        drawIndicator(graphics, enemyData[n][2], enemyData[n][0]
                            + x, enemyData[n][1] + y, 16777215);
                }
            }
            if (mode == 10 && playerState[13] >= 0)
                drawStatusIcon(graphics, -1, playerState[13]);

            if (cursor[0] == 1) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(8453888);
                graphics.drawString("+30", 8 + x, 4 + y - cursor[1], 16 | 1);
            }
        }
        

       
        /**
         * For sheets 2, 3, 8, 9, 11 and 12 the column count is fixed below and defCols is ignored;
         * sheet 3 uses 5 columns even though drawPlayer passes 10.
         */
        private void drawSprite(Graphics graphics, int sheet, int x, int y,
                int defCols, int rows, int frame) {
            int flip = 0;
            int spare = 0;
            int spare2 = 0;
            byte cell;

            byte cols;
            if (images[sheet] == null)
                loadImage2(8);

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

            int tmpIndex = cell;
            int tmpCols = cols;

            // Frames that map past the last cell draw nothing.
            if (tmpIndex >= tmpCols * rows)
                return;

            int col = tmpIndex % tmpCols;
            int row = tmpIndex / tmpCols;
            int cellW = images[sheet].getWidth() / tmpCols;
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
         * the item list, the NPC list and one trailing byte. stage2 must be 1..11 so both skips
         * land on block boundaries.
         */
        private void loadMap() throws IOException {
            InputStream resourceAsStream = getClass().getResourceAsStream(
                "/map.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            int spare1 = 0;
            int spare2 = 0;
            byte itemsRead = 0;

            stream.skip(256 * (stage2 - 1));
            for (int row = 0; row < tileMap.length; row++) {
                for (int col = 0; col < tileMap[row].length; col++) {
                    // Blocks for stages above 8 are stored offset by 29. Subtracting it gives the
                    // tile numbers drawTile uses with the 10-column sheet.
                    if (stage2 <= 8)
                        tileMap[row][col] = stream.readByte();
                    else
                        tileMap[row][col] = ((byte) (stream.readByte() - 29));
                }
            }

            // Stage 8 at difficulty 9 or more gets three tiles in column 10 replaced after
            // loading.
            if (stage2 == 8 && difficulty >= 9) {
                tileMap[4][10] = 23;
                tileMap[5][10] = 24;
                tileMap[6][10] = 24;
            }
            // Skips the remaining blocks to reach the item count. 256*(stage2-1) + 256 +
            // 256*(11-stage2) is always 2816 bytes.
            stream.skip(256 * (11 - stage2));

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
                if (itemStage == stage2) {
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
                            if (itemData[j][0] != stage2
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
                    if (itemStage > stage2) {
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
                if (npcStage == stage2) {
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
                    if (npcStage > stage2) {
                        stream.skip((npcCount - npcsRead) * 3);
                        break;
                    }
                }
            }
            // Consumes the byte that ends the NPC list.
            stream.readByte();
        }
       
}
