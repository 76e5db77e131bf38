package com.jaldania.pvz;

import java.io.InputStream;

/**
 * Clock, resources and the engine's two state checks.
 */
public final class Platform {

	public static long currentMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Opens a resource of the game by its absolute name, or returns null when there is none.
	 */
	public static InputStream openResource(Class owner, String name) {
		return Platform.class.getResourceAsStream(name);
	}

	/**
	 * The engine returns early while one of these holds. Nothing in this version of the game sets
	 * the state they stand for, so both are false.
	 */
	public static boolean checkKey0() {
		return false;
	}

	public static boolean checkKey1() {
		return false;
	}
}
