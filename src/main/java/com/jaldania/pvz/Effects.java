package com.jaldania.pvz;

import javax.microedition.lcdui.Graphics;
import com.jaldania.engine.Animation;

/**
 * Hit and death effects, each playing its sequence of effect.dat once at a board position, and
 * the shadows under the board objects.
 */
public class Effects {

	private static final int MAX_EFFECTS = 40;
	/**
	 * Shadow width and height by size: 0 bullets, 1 heroes and zombies, 2 the large zombies.
	 */
	private static final int[][] SHADOW_SIZES = { { 10, 4 }, { 24, 8 }, { 44, 12 } };

	private static boolean[] active = new boolean[MAX_EFFECTS];
	private static int[] posX = new int[MAX_EFFECTS];
	private static int[] posY = new int[MAX_EFFECTS];
	private static Animation[] anims = new Animation[MAX_EFFECTS];

	/**
	 * Starts effect kind at (x, y) in the first free slot; when all are in use it is dropped.
	 */
	public static void spawn(int kind, int x, int y) {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			if (!active[i]) {
				if (anims[i] == null) {
					anims[i] = new Animation("/effect.dat", "/effect.png");
				}
				anims[i].setLooping(false);
				anims[i].setSequence(kind);
				anims[i].restartSequence(kind);
				active[i] = true;
				posX[i] = x;
				posY[i] = y;
				break;
			}
		}
	}

	public static void update() {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			if (active[i]) {
				anims[i].update(100);
				if (anims[i].isFinished()) {
					active[i] = false;
				}
			}
		}
	}

	public static void draw(Graphics g, int offsetX, int offsetY) {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			if (active[i]) {
				anims[i].draw(g, posX[i] + offsetX, posY[i] + offsetY);
			}
		}
	}

	public static void clear() {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			active[i] = false;
		}
	}

	/**
	 * A dark ellipse centred on (x, y).
	 */
	public static void drawShadow(Graphics g, int x, int y, byte size) {
		int w = SHADOW_SIZES[size][0];
		int h = SHADOW_SIZES[size][1];
		g.setColor(0x203010);
		g.fillArc(x - (w >> 1), y - (h >> 1), w, h, 0, 360);
	}
}
