package com.jaldania.pvz;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player. Track 0 is the menu, 1 the day levels, challenge and story scene, 2 the night
 * levels, each in /music<track>.mid. One player object serves the whole game.
 */
public class NavigationState {

	public static NavigationState music;

	/**
	 * Volume 0 to 4; 0 is sound off, and nothing plays then.
	 */
	public static int volume;

	/**
	 * The track asked for, or -1 when stopped. It is kept when the device can't play it.
	 */
	int track = -1;
	private Player player;

	/**
	 * Plays a track loops times, -1 for endlessly, in place of the one playing. A device that
	 * can't play leaves the game silent.
	 */
	public void play(int track, int loops) {
		stop();
		if (volume == 0)
			return;
		this.track = track;
		try {
			InputStream in = Platform.openResource(getClass(), "/music" + track + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(loops);
			player.realize();
			updateVolume();
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public void stop() {
		track = -1;
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * Holds the track where it is, while the game is hidden.
	 */
	public void pause() {
		try {
			if (player != null)
				player.stop();
		} catch (Exception e) {
		}
	}

	public static void updateVolume() {
		if (music.player != null) {
			VolumeControl control = (VolumeControl) music.player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume * 25);
		}
	}
}
