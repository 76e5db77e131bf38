/*
 * Paints HUD and menu pieces from static images: bordered boxes, a picture frame, a progress bar,
 * soft-key and arrow sprites, bitmap-font numbers, and text that wraps or scrolls. loadImages has
 * to run first, because the image painters read the arrays it fills. Text goes through
 * TextRenderer, which turns a text id into a short buffer and splits it into lines. setCurrent and
 * drawScroll share the ticker state: setCurrent reloads only when the id changes, and each
 * drawScroll call moves the text left.
 */
package com.jaldania.pvz;

import com.jaldania.text.TextRenderer;
import com.jaldania.engine.EngineUtil;
import com.jaldania.engine.GraphicsUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPainter implements HeroData {

	/**
	 * Corner tiles sit at 0, 2, 5 and 7, top and bottom edges at 1 and 6, and left and right edges
	 * at 3 and 4, each 10 px thick as drawBox lays them out.
	 */
	private static Image[] boxImages = new Image[8];
	private static Image[] picImages = new Image[8];
	private static Image[] proImages = new Image[3];
	private static Image[] numImages = new Image[6];
	private static Image[] arrImages = new Image[2];

	private static Image sksImage;
	private static Image shadeImage;
	private static Image textImage;

	/**
	 * Glyph width and height for each numImages strip, indexed by type; for example, type 0 glyphs
	 * are 13x15. Digit n starts at n times the width, and slot 10 holds an extra glyph.
	 */
	private static int[][] digitSizes = new int[][] { { 13, 15 }, { 5, 7 },
			{ 15, 20 }, { 21, 24 }, { 12, 12 }, { 5, 7 } };

	private static short[] scrollData = null;
	private static int scrollLength;
	/**
	 * Ticker x position; 240 is the right end of the 240-px strip that drawScroll shades.
	 */
	private static int scrollOffset = 240;
	private static int currentId;

	public static void loadImages() {
		for (int i = 0; i < boxImages.length; i++) {
			boxImages[i] = EngineUtil.loadImage("box" + i + ".png");
		}
		for (int i = 0; i < picImages.length; i++) {
			picImages[i] = EngineUtil.loadImage("pic" + i + ".png");
		}
		for (int i = 0; i < proImages.length; i++) {
			proImages[i] = EngineUtil.loadImage("pro" + i + ".png");
		}
		for (int i = 0; i < numImages.length; i++) {
			numImages[i] = EngineUtil.loadImage("num" + i + ".png");
		}
		for (int i = 0; i < arrImages.length; i++) {
			arrImages[i] = EngineUtil.loadImage("arr" + i + ".png");
		}
		// A 20x20 tile that drawScroll repeats behind the ticker text.
		shadeImage = EngineUtil.createTranslucentImage(20, 20, 0, 50);
		sksImage = EngineUtil.loadImage("sks.png");
		textImage = EngineUtil.loadImage("text.png");
	}

	public static void drawIcon(Graphics g, int row, int x, int y, int anchor) {
		// x, y and anchor are ignored: row number row, 38 px tall, of textImage is always drawn at
		// (120,160) with anchor 3.
		GraphicsUtil.drawImageRegion(g, textImage, 0, row * 38, 152, 38, 120, 160, 3);
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		// The fill is inset 9 px, so it overlaps the 10-px border by 1 px on each side; with w=200
		// it is 182 wide. Corners are drawn last so they cover the ends of the edges.
		GraphicsUtil.fillRect(g, x + 10 - 1, y + 10 - 1, w + 2 - 20, h + 2 - 20, 0xebae75);
		GraphicsUtil.drawTiled(g, x + 10, y, w - 20, 10, boxImages[1], true);
		GraphicsUtil.drawTiled(g, x, y + 10, 10, h - 20, boxImages[3], true);
		GraphicsUtil.drawTiled(g, x + w - 10, y + 10, 10, h - 20, boxImages[4], true);
		GraphicsUtil.drawTiled(g, x + 10, y + h - 10, w - 20, 10, boxImages[6], true);
		GraphicsUtil.drawImage(g, boxImages[0], x, y, 0);
		GraphicsUtil.drawImage(g, boxImages[2], x + w - 10, y, 0);
		GraphicsUtil.drawImage(g, boxImages[5], x, y + h - 10, 0);
		GraphicsUtil.drawImage(g, boxImages[7], x + w - 10, y + h - 10, 0);
	}

	public static void drawPicFrame(Graphics g, int x, int y, int w, int h) {
		// Only x is used: the frame is fixed at 162 wide, from y 47 to 264, with a 30-px top edge
		// and 9-px sides and bottom.
		GraphicsUtil.fillRect(g, x + 9, 77, 162 - 18, 178, 0xbe7958);
		GraphicsUtil.drawTiled(g, x + 9, 47, 162 - 18, 30, picImages[1], true);
		GraphicsUtil.drawTiled(g, x, 77, 9, 178, picImages[3], true);
		GraphicsUtil.drawTiled(g, x + 162 - 9, 77, 9, 178, picImages[4], true);
		GraphicsUtil.drawTiled(g, x + 9, 255, 162 - 18, 9, picImages[6], true);
		GraphicsUtil.drawImage(g, picImages[0], x, 47, 0);
		GraphicsUtil.drawImage(g, picImages[2], x + 162 - 9, 47, 0);
		GraphicsUtil.drawImage(g, picImages[5], x, 255, 0);
		GraphicsUtil.drawImage(g, picImages[7], x + 162 - 9, 255, 0);
	}

	public static void drawProgressBar(Graphics g, int x, int y, int w, int h) {
		// All parameters are ignored; the bar spans x 100 to 232 and rows 77 to 87, and the caps
		// and the tiled fill are painted over the outline rows.
		GraphicsUtil.fillRect(g, 100, 77, 132, 1, 0xf8f8f8);
		GraphicsUtil.fillRect(g, 100, 78, 132, 1, 0x000000);
		GraphicsUtil.fillRect(g, 100, 86, 132, 1, 0x000000);
		GraphicsUtil.fillRect(g, 100, 87, 132, 1, 0xf8f8f8);
		GraphicsUtil.drawImage(g, proImages[0], 98, 77, 0);
		GraphicsUtil.drawImage(g, proImages[2], 234, 77, 24);
		GraphicsUtil.drawTiled(g, 100, 77, 132, 10, proImages[1], true);
	}

	public static void drawSoftKey(Graphics g, byte frame, byte mode) {
		// Frames are 54x65, stacked vertically; mode 1 anchors at x=0 with anchor 36, and any
		// other mode at x=240 with anchor 40, both at y 333.
		GraphicsUtil.drawImageRegion(g, sksImage, 0, frame * 65, 54, 65, (mode == 1 ? 0 : 240), 333,
				(mode == 1 ? 36 : 40));
	}

	public static void drawArrow(Graphics g, byte frame, int x, int y,
			int anchor) {
		GraphicsUtil.drawImage(g, arrImages[frame], x, y, anchor);
	}

	public static void drawNumber(Graphics g, int number, int x, int y,
			int anchor, byte type) {
		int digitWidth = digitSizes[type][0];
		int digitHeight = digitSizes[type][1];
		int num = number;
		// Counts digits by comparison, so zero and negative values get 1.
		int digits = (num > 999999999 ? 10
				: (num > 99999999 ? 9
						: (num > 9999999 ? 8 : (num > 999999 ? 7 : (num > 99999 ? 6
								: (num > 9999 ? 5 : (num > 999 ? 4
										: (num > 99 ? 3 : (num > 9 ? 2 : 1)))))))));
		if (number == -1) {
			digits = 1;
		}
		int totalWidth = digits * digitWidth;
		// anchor switch
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= digitHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= digitHeight;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= totalWidth >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= totalWidth;
		}
		// cx starts at the rightmost slot, and the loop peels off the lowest digit and steps left.
		// For example, 305 with type 1 (5x7) and HCENTER is 15 wide, so x moves left 7 and 5, 0
		// and 3 are drawn from right to left.
		int cx = x + totalWidth - digitWidth, cy = y;
		// -1 draws the extra glyph that follows the ten digits
		if (number == -1) {
			GraphicsUtil.drawImageRegion(g, numImages[type], digitWidth * 10, 0, digitWidth,
					digitHeight, cx, cy, 0);
			return;
		}
		for (int i = 0; i < digits; i++) {
			int n = number % 10;
			GraphicsUtil.drawImageRegion(g, numImages[type], n * digitWidth, 0, digitWidth,
					digitHeight, cx, cy, 0);
			cx -= digitWidth;
			number /= 10;
		}
	}

	public static void drawTab(Graphics g, int x, int y, int w, int h,
			int label, boolean anim) {
		// x and w are ignored; the box is fixed at x 22, 196 wide, and the label is centred at x
		// 120.
		drawBox(g, 22, y, 196, h);
		TextRenderer.drawText(g, label, 120, y + (h >> 1), 3);
		if (anim)
			MenuScreen.aniAnim.draw(g, 67, y + (h >> 1) + 15);
	}

	public static void drawBanner(Graphics g, int list) {
		drawBox(g, 20, 100, 200, 120);
		int count;
		// Text wider than 180 px is split into lines: params[0] is the line count, and the pair at
		// 2i+1 and 2i+2 bounds line i, drawn 20 px apart from y 130.
		if ((count = TextRenderer.textWidth(list)) > 180) {
			short[] data = TextRenderer.loadScrollBuf(list);
			short[] params = TextRenderer.layoutScrollBuf(data, 180);
			for (int i = 0; i < params[0]; i++) {
				TextRenderer.drawScrollEntry(g, data, 120, 130 + i * 20, params[(i << 1) + 1],
						params[(i << 1) + 2], 17);
			}
		} else {
			TextRenderer.drawText(g, list, 120, 130, 17);
		}
		MenuScreen.aniAnim.draw(g, 64, 184);
	}

	public static void drawHint(Graphics g, int x, int y, int maxHeight,
			int mode, int list) {
		// mode is ignored, and the text is drawn with colour value 0.
		drawPagedList(g, x, y, maxHeight, 0, TextRenderer.loadScrollBuf(list));
	}

	public static int drawPagedList(Graphics g, int center, int y,
			int maxH, int color, short[] data) {
		int count;
		// maxH is compared with the measured text and used as the wrap limit; the method returns
		// the height used at 20 px per line, so three lines give 60.
		if ((count = TextRenderer.measureText(data)) > maxH) {
			short[] params = TextRenderer.layoutScrollBuf(data, maxH);
			for (int i = 0; i < params[0]; i++) {
				TextRenderer.drawScrollEntry(g, data, center, y + i * 20, params[(i << 1) + 1],
						params[(i << 1) + 2], color);
			}
			return params[0] * 20;
		}
		TextRenderer.drawScrollEntry(g, data, center, y, 0, data.length, color);
		return 20;
	}

	public static void setCurrent(int list, byte mode) {
		// Calling again with the same id keeps the offset, so the ticker continues instead of
		// restarting; mode is unused.
		if (list != currentId) {
			currentId = list;
			scrollData = TextRenderer.loadScrollBuf(currentId);
			scrollLength = TextRenderer.measureText(scrollData);
			scrollOffset = 240;
		}
	}

	public static void drawScroll(Graphics g) {
		GraphicsUtil.drawTiled(g, 0, 300, 240, 20, shadeImage, true);
		TextRenderer.drawScrollEntry(g, scrollData, scrollOffset, 310, 0, scrollData.length, 6);
		// Moves 3 px per call and restarts once the text has fully left the screen: with a 300-px
		// text, the 181st call draws at -300, drops to -303 and resets to 240.
		scrollOffset -= 3;
		if (scrollOffset < -scrollLength) {
			scrollOffset = 240;
		}
	}

}
