package com.jaldania.engine;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Image loading and making, random numbers and box tests.
 */
public final class EngineUtil {

	private static Random random = new Random();

	/**
	 * Loads an image resource; names are given without the leading slash.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (IOException e) {
			throw new RuntimeException("can't load image " + name);
		}
	}

	/**
	 * A w x h image of one colour; alpha is in percent.
	 */
	public static Image createTranslucentImage(int w, int h, int rgb, int alpha) {
		int[] pixels = new int[w * h];
		int argb = (alpha * 255 / 100) << 24 | (rgb & 0xffffff);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = argb;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * A copy of img with every pixel moved amount percent of the way towards rgb. Alpha is kept.
	 */
	public static Image tintImage(Image img, int rgb, int amount) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int color = p & 0xff000000;
			for (int shift = 0; shift <= 16; shift += 8) {
				int from = p >> shift & 0xff;
				int to = rgb >> shift & 0xff;
				color |= (from + (to - from) * amount / 100) << shift;
			}
			pixels[i] = color;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * 0 to n - 1.
	 */
	public static int random(int n) {
		return random.nextInt(n);
	}

	/**
	 * Boxes are {x, y, w, h}.
	 */
	public static boolean overlaps(int[] a, int[] b) {
		return intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
	}

	public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
	}
}
