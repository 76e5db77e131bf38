package com.jaldania.text;

import com.jaldania.pvz.Platform;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts by id, from the table /texts.txt (UTF-8, one text a line, line n is id n),
 * drawn with the MIDP font. A buffer is a text as an array of its character codes.
 */
public final class TextRenderer {

	private static final int COLOR = 0x000000;

	private static String[] texts;

	private static String text(int id) {
		if (texts == null) {
			texts = loadTable();
		}
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	private static String[] loadTable() {
		Vector lines = new Vector();
		try {
			Reader in = new InputStreamReader(Platform.openResource(TextRenderer.class, "/texts.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] table = new String[lines.size()];
		lines.copyInto(table);
		return table;
	}

	private static Font font(int style) {
		return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
	}

	/**
	 * Draws s like Graphics.drawString, also taking VCENTER, which drawString refuses.
	 */
	private static void draw(Graphics g, String s, int x, int y, int anchor, int style) {
		Font f = font(style);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.setFont(f);
		g.setColor(COLOR);
		g.drawString(s, x, y, anchor);
	}

	public static void drawText(Graphics g, int id, int x, int y, int anchor) {
		draw(g, text(id), x, y, anchor, Font.STYLE_PLAIN);
	}

	/**
	 * Style 1 is the selected look, in bold.
	 */
	public static void drawTextStyled(Graphics g, int id, int x, int y, int anchor, int style) {
		draw(g, text(id), x, y, anchor, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
	}

	public static int textWidth(int id) {
		return font(Font.STYLE_PLAIN).stringWidth(text(id));
	}

	public static short[] loadScrollBuf(int id) {
		String s = text(id);
		short[] buf = new short[s.length()];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (short) s.charAt(i);
		}
		return buf;
	}

	public static int measureText(short[] buf) {
		return width(buf, 0, buf.length);
	}

	private static int width(short[] buf, int start, int end) {
		Font f = font(Font.STYLE_PLAIN);
		int w = 0;
		for (int i = start; i < end; i++) {
			w += f.charWidth((char) buf[i]);
		}
		return w;
	}

	/**
	 * Breaks buf into lines no wider than width, at a space where the line has one, and gives
	 * {line count, start, end, start, end, ...}. A line of one character wider than width stands
	 * alone.
	 */
	public static short[] layoutScrollBuf(short[] buf, int width) {
		Font f = font(Font.STYLE_PLAIN);
		Vector ends = new Vector();
		int start = 0;
		while (start < buf.length) {
			int end = start + 1;
			int lineWidth = f.charWidth((char) buf[start]);
			while (end < buf.length && (lineWidth += f.charWidth((char) buf[end])) <= width) {
				end++;
			}
			int next = end;
			if (end < buf.length) {
				for (int i = end; i > start; i--) {
					if (buf[i] == ' ') {
						end = i;
						next = i + 1;
						break;
					}
				}
			}
			ends.addElement(new int[] { start, end });
			start = next;
		}
		short[] lines = new short[1 + ends.size() * 2];
		lines[0] = (short) ends.size();
		for (int i = 0; i < ends.size(); i++) {
			int[] line = (int[]) ends.elementAt(i);
			lines[1 + i * 2] = (short) line[0];
			lines[2 + i * 2] = (short) line[1];
		}
		return lines;
	}

	/**
	 * Draws buf from start up to end.
	 */
	public static void drawScrollEntry(Graphics g, short[] buf, int x, int y, int start, int end, int anchor) {
		char[] chars = new char[end - start];
		for (int i = start; i < end; i++) {
			chars[i - start] = (char) buf[i];
		}
		draw(g, new String(chars), x, y, anchor, Font.STYLE_PLAIN);
	}
}
