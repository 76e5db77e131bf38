/*
 * A mower sprite that waits off-screen left and, once moving is set, advances 7 pixels per update;
 * getBounds returns a box spanning its previous and current positions.
 */
package com.jaldania.pvz;

import javax.microedition.lcdui.Graphics;

import com.jaldania.engine.Animation;
import com.jaldania.engine.Sprite;

public class LawnMower extends Sprite implements HeroData
{
	private Animation anim;
	private int speed = 7;
	private int[] bounds = new int[4];
	private int savedX, savedY;

	boolean moving;

	public LawnMower(GameScene board, int row, int posx, int posy)
	{
		// load the mower animation
		anim = new Animation("/anis.dat", "/anis.png");
		anim.setLooping(true);
		anim.setSequence(29);

		lane = row;
		x = -39;
		y = posy;
		width = 30;
		height = 30;
	}

	public final void render(Graphics g, int offx, int offy)
	{
		anim.draw(g, x + offx, y + offy);
	}

	public final void update(long delayMs)
	{
		anim.update(delayMs);

		if (moving)
		{
			// Both stay 0 until the mower first moves.
			savedX = x;
			savedY = y;
			x += speed; // move forward
		}
	}

	public final int[] getBounds()
	{
		// update the bounding box
		bounds[0] = savedX - (width >> 1);
		bounds[1] = savedY - (height >> 1);
		// Width grows by the distance moved, so with savedX 100 and x 107 the box spans 85 to 122.
		bounds[2] = x - savedX + width;
		bounds[3] = y - savedY + height;
		return bounds;
	}
}
