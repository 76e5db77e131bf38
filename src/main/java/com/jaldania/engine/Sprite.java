package com.jaldania.engine;

/**
 * Base of every object placed on the board: position in board pixels, size, and the board cell
 * it belongs to.
 */
public class Sprite {

	public int x, y;
	public int width, height;
	/**
	 * Board row and column. A hero keeps its row in lane and its column in row.
	 */
	public int row, col;
	public int lane;

	private int[] centeredBounds = new int[4];

	public Sprite() {
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int getLane() {
		return lane;
	}

	/**
	 * Moves the object to another board row: the value getRow returns.
	 */
	public void setRow(int row) {
		this.row = row;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * {x, y, width, height} of a box centred on the position. The same array is refilled on every
	 * call.
	 */
	public int[] getCenteredBounds() {
		centeredBounds[0] = x - (width >> 1);
		centeredBounds[1] = y - (height >> 1);
		centeredBounds[2] = width;
		centeredBounds[3] = height;
		return centeredBounds;
	}
}
