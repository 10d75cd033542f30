import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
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

public class GameCanvas extends FullCanvas implements Runnable 
{
	private RecordStore rs;

	// 界面调整变量
	private Image[] images;
	private byte imageCount = 0x1d;
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	private int charWidth = font.charWidth('国');
	private int fontHeight = font.getHeight();
	private boolean soundOn = true;// 音乐开启
	private int frameCount = 0;
	private boolean busy;
	private boolean backPending = false;
	private byte delFrame2;
	private boolean altMode = false;

	private int scrollX = 0;
	private byte[][] doorTable;
	private byte[][] bonusMap;
	// 地图表
	private byte[][] mapData;
	// 门表
	private byte[][] doors = {{1,25,48,0,7},{5,15,48, 0,7},{9,10,48,0,4}} ;
	// 门号
	private byte stage2;
	// 临时所有道具数据表
	private byte[][] itemData = { { 5, 5, 0x1a, 0 }, { 8, 4, 0x1f, 0 },
			{ 9, 3, 0x1f, 0 }, { 10, 4, 0x1a, 0 }, { 10, 4, 0x1e, 0 },
			{ 11, 1, 2, 0 }, { 11, 1, 0xd, 0 } };

	private byte[] playerState = new byte[15];
	private short[] playerPos = new short[3];
	private boolean[] flags = new boolean[3];
	private byte[] actorFlags = new byte[6];
	private short[] bossPos = new short[2];
	private boolean alive = false;

	private byte[][] enemyTypes;
	private byte[][] actorSlots = new byte[10][14];
	private byte lastRow = (byte) (actorSlots.length - 1);
	private byte[] inventory = new byte[8];
	private byte stageSlot;

	private byte mode;
	private byte nextMode;
	private byte[][] extraData;

	private static short[] counters = new short[10];// 每页起始位置

	private byte dialogIndex = 0;// 页数

	private String[] labels;

	private String description;
	private String[][][] dialogs;
	private byte[][][] mapLayers = new byte[4][][];
	private byte difficulty = 0;

	private short[] attributeValues;
	private byte stage = 0;
	private byte chapter = 0;
	private String[] messages;

	private String title;

	private byte[][] attributeData;// 属性表
	private Sound[] sounds = new Sound[3];
	private byte currentSound = -1;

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

			dos.writeByte(difficulty);
			dos.writeByte(stage2);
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
			for (i = 0; i < mapLayers.length; i++) {
				dos.writeByte(mapLayers[i][0][0]);// 分层数
				for (j = 1; j <= mapLayers[i][0][0]; j++) {
					for (int k = 0; k < mapLayers[i][j].length; k++) {
						dos.writeByte(mapLayers[i][j][k]);
					}
				}
			}

			for (i = 0; i < flags.length; i++) {
				dos.writeBoolean(flags[i]);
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
			dos.writeByte(chapter);
			dos.writeByte(stageSlot);
			for (i = 0; i < itemData.length; i++) {
				dos.writeByte(itemData[i][3]);
			}

			dos.writeBoolean(alive);
			dos.writeBoolean(altMode);
			byte[] databuf = bos.toByteArray();
			dos.close();
			if (rs == null) {
				rs = RecordStore.openRecordStore("shenfa_zhongkui", true);
				// 记录不存在时先创建
				try {
					rs.getRecord(1);
				} catch (Exception e) {
					saveMarker();
				}
			}

			try {
				rs.setRecord(1, databuf, 0, databuf.length);
				setAnimation(10, 0);
			} catch (RecordStoreException e) {
			}
		} catch (RecordStoreException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing and nulling rs after every save makes the next save reopen the store.
				rs.closeRecordStore();
				rs = null;
			} catch (Exception ne) {
			}
		}
	}

	// ////////////////////////////////////////////
	// ///////////////*声音开始*/ ///////////////
	// ////////////////////////////////////////////
	private void playSound(int param1, int param2)
	{
		if (soundOn == false) {
			return;
		}
		// currentSound is only set when param2 is 0; other calls leave it at -1.
		if (sounds[param1].getState() != 0) {
			sounds[param1].setGain(180);
			sounds[param1].play(1);// run once
			if (param2 == 0) {
				currentSound = (byte) param1;
			} else {
				currentSound = -1;
			}
		}
	}

	private void stopSound(int param1) {
		currentSound = -1;
		sounds[param1].stop();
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

	private boolean isGridEmpty() {
		boolean flags = true;
		// The last row is left out; it is saved on its own as actorSlots[lastRow][0].
		for (int i = 0; i < actorSlots.length - 1; ++i) {
			if (actorSlots[i][7] != 0) {
				flags = false;
			}
		}
		return flags;
	}

	// ///////////////////////////////////////////////////////
	// ////////////////////// 绘制 //////////////////////////
	// ///////////////////////////////////////////////////////
	public int computePageCount(int page_width, int page_height) {
		int pagePos = 0;
		int pagePosEnd = 0;
		int pageCharWidth = page_width / charWidth;
		int listCount = page_height / (fontHeight + 2);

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
					break;
				}
			}
			// 记录每页起始位置
			if (pageCount >= listCount * pageMax) {
				counters[pageMax] = (short) pagePos;
				pageMax++;
			}
			pagePos = pagePos + pagePosEnd + (extendCount == true ? 1 : 0);
			pageCount++;
		}
		// dialogIndex holds the page count that drawPage uses to decide on the next-page arrow, so
		// this has to run on the same text first.
		dialogIndex = (byte) pageMax;
		return (pagePos / listCount);
	}

	public void drawPage(Graphics g, int x, int y, int w, int h, int index) {
		int t_page_begin = counters[index];// 本页开始位置

		// Line width and height come from the font set on entry, not from the small font set
		// below, and must match what computePageCount used.
		int pageFontWidth = g.getFont().charWidth('是');
		int pageFontHeight = g.getFont().getHeight();
		int pageCharWidth = w / pageFontWidth;
		int listCount = h / (pageFontHeight + 2);
		int pagePlusie = 0;// 当前行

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
			while (t_page_begin < description.length() && pagePlusie < listCount) {
				boolean extendCount = false;

				int pagePosEnd = pageCharWidth;
				if ((t_page_begin + pagePosEnd + 1) < description.length()) {
					char newLineSign = description.charAt(t_page_begin + pagePosEnd);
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
					pagePosEnd = description.length() - t_page_begin;
				}

				int km = 0;
				int m = 1;

				while ((km + m <= pagePosEnd + (extendCount == true ? 1 : 0)))
				{
					if (description.charAt(t_page_begin + m + km - 1) == '&') 
					{						
						pagePosEnd = km + m;
						break;
					}
					// 西文字符逐段绘制
					if (description.charAt(t_page_begin + m + km - 1) < 128) 
					{
						g.drawSubstring(description, t_page_begin + km, m, x + km * pageFontWidth, y
										+ (pagePlusie * (pageFontHeight + 2)),
								Graphics.TOP | Graphics.LEFT);
						km = km + m;
						m = 1;
					} else {
						m++;
					}
				} 
				if ((km == 0) && (m == 1)) 
				{
					// 无待绘制的字符
				} else if (km == pagePosEnd + (extendCount == true ? 1 : 0)) {
					// 本行已全部绘制
				} else {
					// Draws the trailing run of wide chars that no ASCII char closed.
					g.drawSubstring(description, t_page_begin + km, 
							m == 1 ? 2 : (m - 1),
							x + km * pageFontWidth, y + pagePlusie *
							(pageFontHeight + 2), Graphics.TOP | Graphics.LEFT);
				}

				t_page_begin = t_page_begin + pagePosEnd+ (extendCount == true ? 1 : 0);
				
				pagePlusie++;
			}
		} catch (Exception e) {
		}

		// 还有下一页
		if (index != dialogIndex - 1)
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
			
			for (int i = 0; i < attributeData.length; i++) 
			{
				for (int j = 0; j < attributeData[i].length; j++) 
				{
					attributeData[i][j] = dis.readByte();
				}
			}
			
			for (int i = 0; i < attributeValues.length; i++) 
			{
				attributeValues[i] = dis.readShort();
			}
			
			for (int i = 0; i < doorTable.length; i++) 
			{
				for (int j = 0; j < doorTable[i].length; j++) 
				{
					doorTable[i][j] = dis.readByte();
				}
			}
			
			for (int i = 0; i < bonusMap.length; i++) 
			{
				for (int j = 0; j < bonusMap[i].length; j++) 
				{
					bonusMap[i][j] = dis.readByte();
				}
			}
			
			for (int i = 0; i < mapData.length; i++) 
			{
				for (int j = 0; j < mapData[i].length; j++) 
				{
					mapData[i][j] = dis.readByte();
				}
			}
			
			for (int i = 0; i < enemyTypes.length; i++) 
			{
				for (int j = 0; j < enemyTypes[i].length; j++) 
				{
					enemyTypes[i][j] = dis.readByte();
				}
			}
			
			// Sounds and all strings are read only when extraData is allocated.
			if (extraData != null) 
			{
				for (int i = 0; i < extraData.length; i++) 
				{
					for (int j = 0; j < extraData[i].length; j++) {
						extraData[i][j] = dis.readByte();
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
				for (i = 0; i < dialogs.length; i++) 
				{
					for (j = 0; j < dialogs[i].length; j++) 
					{
						for (k = 0; k < dialogs[i][j].length; k++) 
						{
							sb.delete(0, sb.length());
							// Strings are UTF-16 chars ended by '$', so '$' cannot occur inside
							// text. Hitting end of file throws, and every string after it stays
							// unloaded.
							for (tmpchar = dis.readChar(); tmpchar != '$'; tmpchar = dis.readChar()) {
								sb.append(tmpchar);
							}
							dialogs[i][j][k] = sb.toString();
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
				for (i = 0; i < messages.length; i++) 
				{
					sb.delete(0, sb.length());
					for (tmpchar = dis.readChar(); tmpchar != '$'; tmpchar = dis.readChar()) {
						sb.append(tmpchar);
					}
					messages[i] = sb.toString();
				}
				
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadImage2(int animation) {
		InputStream is;
		byte endPoint;
		// Mode 0 reads the 4-entry data1.bin and reloads every call; other modes read data2.bin
		// and skip slots already loaded.
		if (mode == 0) {
			is = getClass().getResourceAsStream("data1.bin");
			endPoint = 4;
		} else {
			if (images[animation] != null) {
				return;
			}
			is = getClass().getResourceAsStream("data2.bin");
			endPoint = imageCount;
		}
		DataInputStream dis = new DataInputStream(is);
		byte[] imageBuffer = null;
		int bufferLength = 0;
		try {
			// 文件头为各图片的偏移表
			dis.skip(animation * 2);
			int offset, endpos, length;
			offset = dis.readShort();
			endpos = dis.readShort();

			length = endpos - offset;
			imageBuffer = new byte[length];
			// 调整指针到图片数据首地址
			dis.skip((endPoint - animation - 1) * 2);
			dis.skip(offset);
			for (int i = 0; i < imageBuffer.length; i++) {
				imageBuffer[i] = dis.readByte();
			}
			images[animation] = Image.createImage(imageBuffer, 0,imageBuffer.length);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawIndicator(Graphics g, int param2, int param3, int param4, int param5) {
		// Types 2 to 4 keep the given colour; for others, only white is dimmed, to 0xc8c8c8.
		if (param2 >= 2 && param2 <= 4) {
			g.setColor(param5);
		} else {
			// 白色变暗为灰色
			if (param5 == 0xffffff) {
				param5 = param5 - 0x373737;
			}
			g.setColor(param5);
		}
		// Types 0 and 6 draw one pixel at (x+2, y+2); the others draw a 5-by-5 plus centred there.
		if (param2 == 0 || param2 == 6) {
			g.fillRect(param3 + 2, param4 + 2, 1, 1);
		} else {
			g.fillRect(param3, param4 + 2, 5, 1);
			g.fillRect(param3 + 2, param4, 1, 5);
		}
	}

}
