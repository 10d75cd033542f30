// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: the members the game
// calls, made of MIDP 2 images and graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics(graphics);
	}

	/**
	 * A mutable image filled with the colour; MIDP 2 mutable images are opaque, so the alpha is
	 * dropped.
	 */
	public static Image createImage(int width, int height, int argbColor) {
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		// Nokia's version keeps the ARGB alpha in the image, so its fill can be transparent.
		graphics.setColor(argbColor & 0xffffff);
		graphics.fillRect(0, 0, width, height);
		return image;
	}
}
