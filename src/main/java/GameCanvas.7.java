import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {

   //===================================================================================
   //                                 成员变量特性              初始值
   //                                ---------------------------------
   private RecordStore             recordStore;
   private Image                   gameImg[];
   private int                     SW              = getWidth();
   private int                     SH              = getHeight();
   private static final Font       font            = Font.getFont( Font.FACE_SYSTEM,
                                                                   Font.STYLE_PLAIN,
                                                                   Font.SIZE_SMALL);
   private boolean                 isMusicOn       = true;                 // 音效
   private byte                    mainMenuSelSubMenuIndex = 0;
   private byte                    mainMenuSelectIndex     = 0;
   private boolean                 isOP                    = false;
   private boolean                 isFocusMainMenu         = false;
   private int                     mapOffsetX              = 0;
   private byte                    mapOffsetXLegth         = 0;
   private byte                    backgroundX             = 0;
   private byte                    backgroundWidth;
   private byte                    levelStates[][];
   private byte                    itemData[][];
   private byte                    itemEx[][]              = {
                                                                 { 1, 25, 48, 0, 7},
                                                                 { 5, 15, 48, 0, 7},
                                                                 { 9, 10, 48, 0, 4},
                                                                 };
   private byte                    itemEx1;
   private byte                    itemEx3[][]             = {
                                                                 {5, 5,26,0},
                                                                 {8, 4,31,0},
                                                                 {9, 3,31,0},
                                                                 {10,4,26,0},
                                                                 {10,4,30,0},
                                                                 {11,1,2,0},
                                                                 {11,1,13,0},
   };
   private byte                    player[]        = new byte[15];
   private short                   playerX[]       = new short[3];  // 0 x, 1 y
   private byte                    playerHeight    = (byte) 16;
   private boolean                 ifself[]        = new boolean[3];
   private byte                    escLength[]     = new byte[6];
   private short                   recordValues[]  = new short[2];
   private boolean                 npc_other       = false;
   private byte                    npcSpe[][];
   private byte                    npc[][]         = new byte[10][14];
   /**
    * This is the last NPC slot. HitInteresting skips it, and loadGame restores its column 0.
    */
   private byte                    npcEx           = (byte) (npc.length - 1);
   private short                   npc_x[][]       = new short[npc.length][3];
   private byte                    shot[][]        = new byte[20][3];          // 子弹/法术
   private short                   shot_x[][]      = new short[shot.length][3];
   private byte                    eff[][]         = new byte[5][3];
   private short                   eff_j_x[][]     = new short[eff.length][2];
   private short                   jlx[]           = new short[3];
   private byte                    shxb[]          = new byte[8];
   private byte                    hitTarget;
   private byte                    storedMode;
   private static final byte       showHpInAtack   = (byte) 10;
   private int                     count1          = 0;
   private String                  itemIndex;
   private byte                    itemLists[][][] = new byte[4][][];
   private byte                    listCursor;
   private byte                    scriptIndex     = 0;
   private boolean                 scriptBlocked   = false;
   private boolean                 talkLocked      = false;
   private short                   wordOffsets[];
   private StringBuffer            dialogText      = new StringBuffer();
   private byte                    speaker         = 0;
   private byte                    speakerFace     = 0;
   private boolean                 dialogAtTop     = true;
   private int                     wordIndex       = 0;
   private byte                    dialogPages     = 0;
   private byte                    dialogPage      = 0;
   private byte                    storedState;
   private String                  speakerNames[];
   private byte                    scriptTriggers[][];

   /**
    * Margin is half a screen plus 10 pixels; with SW 128 it is 74.
    */
   private boolean isNearPlayer( int x, int width) {
      boolean near = true;
      int margin = SW / 2 + 10;
      if( playerX[0] > x + width + margin || playerX[0] + 16 < x - margin)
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
      g.setClip( 0, 0, SW, SH);
      g.setColor( 14606046);
      g.fillRect( x, y, 21, 4);
      g.setColor( 0);
      g.drawRect( x, y, 21, 4);
      g.setColor( 589819);
      g.fillRect( x + 1, y + 1, value / 5, 3);
   }

   /**
    * Each cell is 3 pixels, so 7 of 30 hp gives 2 cells: 6 red and 24 white pixels. player[12]
    * must not be zero.
    */
   private void drawHpBar( Graphics g, int x, int y) {
      // 血量按 10 格显示，只要还有血至少显示 1 格
      byte cells = (byte) (player[1] * 10 / player[12]);
      if( cells == 0 && player[1] > 0)
         cells = 1;
      g.setColor( 16711680);
      g.fillRect( x + 2, y + 2, 3 * cells, 5);
      g.setColor( 16777215);
      g.fillRect( x + 2 + 3 * cells, y + 2, 3 * (10 - cells), 5);
      // Anchor 20 is TOP | LEFT. The frame is drawn last, over the bars.
      g.drawImage( gameImg[4], x, y, 20);
   }

   /**
    * Takes the first slot whose [2] is 0. With all 20 slots busy, nothing is fired.
    */
   private void murderInGun( int x, int y, int z, int spe) {
      for( int i = 0; i < shot.length; i++)
      {
         if( shot[i][2] != 0)
            continue;
         shot_x[i][0] = (short) x;
         shot_x[i][1] = (short) y;
         shot_x[i][2] = (short) z;
         shot[i][0] = 10;
         shot[i][1] = (byte) spe;
         shot[i][2] = 1;
         break;
      }
   }

   /**
    * Skipped while player[8] is positive. NPCs, then shots, then effects are tested, stopping at
    * the first group that hits. player[9] gets the side the hit came from.
    */
   private boolean HitInteresting() {
      if( player[8] > 0)
         return false;
      boolean add_eff = false;
      // The last slot, npcEx, is never tested.
      for( int j = 0; j < npc.length - 1; j++)
      {
         if( npc[j][7] == 1 && npc[j][5] != 5)
         {
            byte npc_type = npc[j][0];
            int npc_x1 = npc_x[j][0];
            int npc_x2 = npcSpe[npc_type][3];
            // Type 4 grows by jlx[2]: to the left when [6] is -1, to the right otherwise.
            if( npc_type == 4)
            {
               if( npc[j][6] == -1)
                  npc_x1 -= jlx[2];
               npc_x2 += jlx[2];
            }
            // The player box is 16 by 5 at the feet. Only NPCs with [2] below 20 count.
            if( npc_x[j][2] < 20
                  && rectsOverlap( playerX[0], playerX[1] + playerHeight, 16, 5, npc_x1, npc_x[j][1],
                        npc_x2, npcSpe[npc_type][4]))
            {
               add_eff = true;
               hitTarget = (byte) j;
               if( playerX[0] <= npc_x1)
               {
                  player[9] = -1;
                  break;
               }
               player[9] = 1;
               break;
            }
         }
      }

      if( !add_eff)
      {
         for( int j = 0; j < shot.length; j++)
         {
            if( shot[j][2] == 1 && rectsOverlap( playerX[0], playerX[1] + playerHeight, 16, 7,
                  shot_x[j][0], shot_x[j][1], 12, 12))
            {
               add_eff = true;
               // Shots are reported as slot + 10 to keep them apart from NPC indices.
               hitTarget = (byte) (j + 10);
               if( shot[j][1] == -1)
                  player[9] = -1;
               else
                  player[9] = 1;
               shot[j][0] = 3;
               break;
            }
         }
      }
      if( !add_eff)
      {
         for( int j = 0; j < eff.length; j++)
         {
            // The effect box is centred on its point, 2r wide and r tall; r 2 gives 4 by 2. There
            // is no break, so the last overlap sets the side, and hitTarget is left unchanged.
            if( eff[j][1] == 1
                  && rectsOverlap( playerX[0], playerX[1] + playerHeight, 16, 7, eff_j_x[j][0]
                        - eff[j][0], eff_j_x[j][1] - eff[j][0] / 2, eff[j][0] * 2,
                        eff[j][0]))
            {
               add_eff = true;
               if( eff_j_x[j][0] >= playerX[0])
                  player[9] = -1;
               else
                  player[9] = 1;
            }
         }
         return add_eff;
      }
      return add_eff;
   }

   /**
    * Takes the first free effect slot at size 2. Nothing is added when all 5 are active.
    */
   private void tora_down( int spx, int spy) {
      for( int a = 0; a < eff.length; a++)
      {
         if( eff[a][1] != 0)
            continue;
         eff[a][0] = (byte) 2;
         eff[a][1] = 1;
         eff_j_x[a][0] = (short) spx;
         eff_j_x[a][1] = (short) spy;
         break;
      }
   }

   /**
    * 12 offsets are 30 degrees apart. 86/100 approximates cos 30 degrees, so radius 20 gives pij
    * 17.
    */
   private void second_move() {
      byte radius = shxb[4];
      byte pij = (byte) (radius * 86 / 100);
      // 12 个方向的环绕偏移
      byte ren1[][] = new byte[][] { {0, radius, 0}, {(byte) (radius / 2), pij, 0},
            {pij, (byte) (radius / 2), 0}, {radius, 0, 0},
            {pij, (byte) (radius / -2), 0},
            {(byte) (radius / 2), (byte) (pij * -1), 0},
            {0, (byte) (radius * -1), 0},
            {(byte) (radius / -2), (byte) (pij * -1), 0},
            {(byte) (pij * -1), (byte) (radius / -2), 0},
            {(byte) (radius * -1), 0, 0},
            {(byte) (radius * 8 / -10), (byte) (radius / 2), 0},
            {(byte) (radius / -2), pij, 0}};
      int xn = 0;
      int xna = 0;
      // shxb[0..3] hold NPC slots, with -1 for unused.
      for( int j1 = 0; j1 < 4; j1++)
         if( shxb[j1] != -1)
         {
            // Stepping 3 entries keeps the four orbiters 90 degrees apart. shxb[5] turns the whole
            // ring.
            int u = (byte) ((shxb[5] + j1 * 3) % ren1.length);
            int o = shxb[j1];
            for( int j = 0; j < npc_x[o].length; j++)
            {
               // Positions are relative to slot 0 with x shifted by 8. The third coordinate is
               // copied because its offsets are 0.
               npc_x[o][j] = (short) (npc_x[0][j] + (j == 0 ? 8 : 0) + ren1[u][j]);
            }
            if( npc_x[o][1] < 64)
               npc_x[o][1] = 64;
            else if( npc_x[o][1] > 112)
               npc_x[o][1] = 112;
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
         if( list[0][0] == listCursor)
            listCursor--;
         list[0][0]--;
         return true;
      }
      return removed;
   }

   /**
    * Speaker and face come from person.bin at two bytes per line, read with wordIndex before it
    * advances so both files refer to the same line. Pages hold 27 chars and round up: 60 chars
    * gives (60+26)/27 = 3 pages.
    */
   private void loadDialog( int offset, int length) {
      dialogText.delete( 0, dialogText.length());
      try
      {
         InputStream in = getClass().getResourceAsStream( "/person.bin");
         DataInputStream stream = new DataInputStream( in);
         stream.skip( wordIndex * 2);
         speaker = stream.readByte();
         speakerFace = stream.readByte();
         // All three portrait slots are reset so only the current speaker's face is set: 0 is the
         // player, 1 to 9 use escLength[4], and 10 and up use npc[0][11].
         npc[0][11] = -1;
         escLength[4] = -1;
         player[13] = -1;
         if( speaker == 0)
            player[13] = speakerFace;
         else if( speaker < 10)
            escLength[4] = speakerFace;
         else
            npc[0][11] = speakerFace;
         dialogText.append( speakerNames[speaker]);
         dialogText.append( "\uff1a");
         in.close();
      }
      catch( Exception e)
      {
      }
      try
      {
         InputStream in = getClass().getResourceAsStream( "/word.txt");
         DataInputStream stream = new DataInputStream( in);
         // wordIndex advances even if the read below fails. Errors are swallowed and leave the
         // text partial.
         wordIndex++;
         // Offsets count two-byte chars. Skipping offset*2+2 bytes and reading length-2 chars
         // leaves out the first and last character of each span.
         stream.skip( offset * 2 + 2);
         for( int i = 0; i < length - 2; i++)
         {
            char readChar = stream.readChar();
            dialogText.append( readChar);
         }
         in.close();
      }
      catch( Exception e)
      {
      }
      // 每页 27 个字
      dialogPages = (byte) ((dialogText.length() + 26) / 27);
      dialogPage = 0;
      // The box alternates between top and bottom on each line.
      dialogAtTop = !dialogAtTop;
      escLength[5] = 1;
      isOP = false;
   }

   private void drawDialog( Graphics g) {
      int y;
      if( dialogAtTop)
         y = 3;
      else
         y = SH - 50;
      if( dialogText.length() > 0)
      {
         drawFrame( g, 3, y, 120, 47, speaker == 0 ? 3 : 0);
         if( speaker == 0)
            g.setColor( 0);
         else
            g.setColor( 16777215);
         // The page end clamps to the text length, so the last page can be short.
         drawText( g, dialogText.toString().substring( dialogPage * 27,
               dialogPage * 27 + 27 > dialogText.length() ? dialogText.length() : dialogPage * 27 + 27), 7,
               y + 4, 9);
         if( dialogPage < dialogPages - 1)
         {
            // mainMenuSelectIndex is reused to bob the arrow by 0, 1 or 2 pixels per frame while
            // pages remain.
            drawArrow( g, 115, y + 38 + mainMenuSelectIndex, 1, -65536);
            mainMenuSelectIndex++;
            if( mainMenuSelectIndex == 3)
               mainMenuSelectIndex = 0;
         }
      }
   }

   private void nextDialog() {
      if( !isOP && !talkLocked)
      {
         isOP = true;
         loadDialog( wordIndex > 0 ? (int) wordOffsets[wordIndex - 1] : 0,
               wordOffsets[wordIndex] - (wordIndex > 0 ? wordOffsets[wordIndex - 1] : (short) 0));
      }
   }

   /**
    * Column 0 must equal itemEx1 and column 1 the tile column including map scroll. Either may be
    * -1 to ignore it. Entry 8 starts event 6 instead of a script.
    */
   private boolean checkScriptTrigger() {
      if( !scriptBlocked && scriptIndex < scriptTriggers.length)
      {
         boolean triggered = false;
         if( (scriptTriggers[scriptIndex][0] == -1 || scriptTriggers[scriptIndex][0] == itemEx1)
               && (scriptTriggers[scriptIndex][1] == -1
                     || playerX[0] / 16 + mapOffsetXLegth == scriptTriggers[scriptIndex][1]))
         {
            if( scriptIndex == 8)
               startEvent( 6, 0);
            else
               runScript();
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
               scriptIndex = stream.readByte();
               itemEx1 = stream.readByte();
               mapOffsetX = stream.readInt();
               // Tiles are 16 pixels wide, so offset 200 gives 12.
               mapOffsetXLegth = (byte) (mapOffsetX / 16);
               for( int i = 0; i < playerX.length; i++)
                  playerX[i] = stream.readShort();
               for( int i = 0; i < player.length; i++)
               {
                  // Only player bytes 1, 4, 6, 11 and 12 are stored.
                  if( i == 1 || i == 4 || i == 6 || i == 11 || i == 12)
                     player[i] = stream.readByte();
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
               for( int i = 0; i < ifself.length; i++)
                  ifself[i] = stream.readBoolean();
               for( int i = 0; i < escLength.length; i++)
                  escLength[i] = stream.readByte();
               for( int i = 0; i < recordValues.length; i++)
                  recordValues[i] = stream.readShort();
               npc[npcEx][0] = stream.readByte();
               for( int i = 0; i < levelStates.length; i++)
                  levelStates[i][2] = stream.readByte();
               for( int i = 0; i < itemEx.length; i++)
                  itemEx[i][2] = stream.readByte();
               storedState = stream.readByte();
               storedMode = stream.readByte();
               for( int i = 0; i < itemEx3.length; i++)
                  itemEx3[i][3] = stream.readByte();
               npc_other = stream.readBoolean();
               isFocusMainMenu = stream.readBoolean();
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
      // A -1 in escLength[0] after loading reloads the stage from npc[npcEx][0].
      if( escLength[0] == -1)
         loadStage( npc[npcEx][0], 0, 0, true);
   }

}
