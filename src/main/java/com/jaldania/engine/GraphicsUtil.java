package com.jaldania.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers over Graphics. Each sets the colour it needs itself.
 */
public final class GraphicsUtil {

	/**
	 * A null image draws nothing: a screen's image may be released while it is still painted.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null)
			g.drawImage(img, x, y, anchor);
	}

	public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int w, int h,
			int x, int y, int anchor) {
		g.drawRegion(img, srcX, srcY, w, h, 0, x, y, anchor);
	}

	/**
	 * Fills the rectangle with copies of img laid from (x, y) rightwards and downwards. The clip
	 * is narrowed to the rectangle and restored afterwards.
	 */
	public static void drawTiled(Graphics g, int x, int y, int w, int h, Image img, boolean clip) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (clip)
			g.clipRect(x, y, w, h);
		int tileW = img.getWidth();
		int tileH = img.getHeight();
		for (int ty = y; ty < y + h; ty += tileH) {
			for (int tx = x; tx < x + w; tx += tileW) {
				g.drawImage(img, tx, ty, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.drawRect(x, y, w, h);
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor, int rgb) {
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}
}
