// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the game
// calls, handed on to the MIDP 2 Graphics and MicroEmulator's Java 2D graphics behind it.
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		setARGBColor(argbColor);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * The colour keeps its alpha for the fills that follow on the same Graphics, until its next
	 * setColor.
	 */
	public void setARGBColor(int argbColor) {
		graphics.setColor(argbColor & 0xffffff);
		((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argbColor, true));
	}
}
