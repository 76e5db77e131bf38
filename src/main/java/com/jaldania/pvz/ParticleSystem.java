/*
 * Keeps a fixed pool of 100 floating particles in parallel static arrays shared across the game.
 * Coin particles play a sound and show the coin animation, while sparkle particles show a number.
 * The spawn methods claim the first inactive slot, update moves each active particle and applies
 * gravity, draw renders each one by its kind, and clear frees every slot.
 */
package com.jaldania.pvz;

import javax.microedition.lcdui.Graphics;
import com.jaldania.engine.EngineUtil;

public class ParticleSystem implements HeroData {

    private static final int MAX_PARTICLES = 100;
    private static boolean[] active = new boolean[MAX_PARTICLES];
    private static int[] number   = new int[MAX_PARTICLES];
    private static int[] posX     = new int[MAX_PARTICLES];
    private static int[] posY     = new int[MAX_PARTICLES];
    private static int[] velX     = new int[MAX_PARTICLES];
    private static int[] velY     = new int[MAX_PARTICLES];
    private static byte[] kind     = new byte[MAX_PARTICLES];

    public static void spawnSparkle(int damage, int x, int y) {
        // If all 100 slots are active, the sparkle is silently dropped.
        for (int i = 0; i < MAX_PARTICLES; ++i) {
            if (!active[i]) {
                active[i] = true;
                // For example, damage 2 gives 50 plus EngineUtil.random(10).
                number[i]    = damage * 25 + EngineUtil.random(10);
                kind[i]     = 1;
                posX[i]     = x - 10;
                posY[i]     = y - 30 - EngineUtil.random(5);
                velX[i]     = -3 + EngineUtil.random(7);
                velY[i]     = -15;
                break;
            }
        }
    }

    public static void spawn(int coins, int x, int y) {
        // The sound plays before the slot search, so it is heard even when the pool is full and no
        // coin appears.
        NavigationState.music.play(1, 1);
        for (int i = 0; i < MAX_PARTICLES; ++i) {
            if (!active[i]) {
                active[i] = true;
                number[i]    = coins;
                kind[i]     = 0;
                posX[i]     = x;
                posY[i]     = y - 30 - EngineUtil.random(5);
                velX[i]     = -3 + EngineUtil.random(7);
                velY[i]     = -15;
                break;
            }
        }
    }

    public static void update() {
        for (int i = 0; i < MAX_PARTICLES; ++i) {
            if (active[i]) {
                // velY starts at -15 and rises by 3 per call, so it takes the values -15, -12 … 15
                // over 11 moves. Those sum to 0, so the particle ends at its spawn height; at 18
                // the next call frees the slot.
                if (velY[i] > 15) {
                    active[i] = false;
                } else {
                    posX[i] += velX[i];
                    posY[i] += velY[i];
                    ++velY[i];
                    ++velY[i];
                    ++velY[i];
                }
            }
        }
    }

    public static void draw(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < MAX_PARTICLES; ++i) {
            if (active[i]) {
                if (kind[i] == 0) {
                    MenuScreen.coinAnim.draw(g, posX[i] + offsetX, posY[i] + offsetY);
                    // The shared coin animation advances once for each active coin on every draw
                    // call.
                    MenuScreen.coinAnim.update(1000L);
                } else {
                    HudPainter.drawNumber(g, number[i], posX[i] + offsetX, posY[i] + offsetY, 0, (byte)4);
                }
            }
        }
    }

    public static void clear() {
        for (int i = 0; i < MAX_PARTICLES; ++i) {
            // Only the active flags are reset; the other arrays keep stale values until the next
            // spawn overwrites them.
            active[i] = false;
        }
    }
}
