/*
 * Runs a fixed-rate game loop on its own thread and turns key events into bit masks for subclasses
 * that supply updateGame, renderGame and the scene enter and exit hooks. Key callbacks on the UI
 * thread fill pending masks under the object lock, and each loop pass copies them into per-frame
 * masks before updateGame reads them. updateGame returns -1 to stay on the current screen, 200 to
 * stop the loop and destroy the midlet, or a screen id that switchScene routes through onSceneExit
 * and onSceneEnter. run loops only while running is true, so running must be set before the thread
 * starts.
 */
package com.jaldania.engine;

import com.jaldania.pvz.HeroData;
import com.jaldania.pvz.NavigationState;
import com.jaldania.pvz.Platform;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class InputState extends Canvas implements HeroData, Runnable {

    public MIDlet midlet;

    /**
     * -1 means no screen has been entered yet, so switchScene skips onSceneExit the first time;
     * pendingInput -1 means no change is requested.
     */
    public short currentScreen = -1;
    private short pendingInput = -1;
    public short sceneId = 25600;
    /**
     * 25600 is the no-request value that switchScene resets pendingScene to and never copies into
     * sceneId.
     */
    private short pendingScene = 25600;

    public Thread gameThread;
    public boolean running;
    private boolean paused;
    private boolean hidden;
    /**
     * keyHeldMask is live state, the pressed and released masks are per-frame snapshots, and the
     * pending masks gather events between frames.
     */
    private long keyHeldMask;
    private long keyPressedMask;
    private long keyReleasedMask;
    private long pendingPressedMask;
    private long pendingReleasedMask;
    private boolean softKeysMapped;

    public InputState(MIDlet m) {
        midlet = m;
        setFullScreenMode(true);

        try {
            // When soft key -6 reports the DOWN action, mapKeyCode gives it the DOWN bit. A throw
            // from getGameAction leaves the flag false.
            if (getGameAction(-6) == Canvas.DOWN) {
                softKeysMapped = true;
            }
        } catch (Exception e) {
        }
    }

    public void run() {
        long prevTime = 0, curTime = 0, deltaTime = 0;

        prevTime = Platform.currentMillis();
        curTime = Platform.currentMillis();

        while (running) {
            // While hidden, nothing is updated or painted, and the thread wakes every 300 ms to
            // check again.
            if (hidden) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                continue;
            }
            // Keys that came since the last update are taken at once, so the masks stay the same
            // while this update reads them.
            synchronized (this) {
                keyPressedMask = pendingPressedMask;
                keyReleasedMask = pendingReleasedMask;
                pendingPressedMask = 0;
                pendingReleasedMask = 0;
            }
            // Mask -1 matches any mapped key, but keys that mapKeyCode turns into 0 never resume.
            // While paused, updateGame is skipped below, so the game waits behind the pause screen.
            if (paused) {
                // any key resumes the game
                if (isDown(-1)) {
                    if (pendingInput != -1) {
                        switchScene();
                    }
                    NavigationState.music.stop();
                    paused = false;
                    // Clearing here keeps the resuming key from reaching updateGame, which runs
                    // later in this same pass because paused is now false.
                    clearKeys();
                }
            }
            prevTime = curTime;
            curTime = Platform.currentMillis();
            deltaTime = curTime - prevTime;
            // The clamp caps one update step; a 500 ms stall is passed on as 66 ms.
            if (deltaTime > 66)
                deltaTime = 66;
            pendingInput = paused ? -1 : updateGame(deltaTime);
            if (pendingInput != -1) {
                // 200 ends the game loop
                if (pendingInput == 200) {
                    running = false;
                } else {
                    switchScene();
                }
            }
            if (running == true) {
                // Zeroing after the update makes isDown true for exactly one frame per press.
                keyPressedMask = 0;
                keyReleasedMask = 0;
                repaint();
                serviceRepaints();
                // The loop sleeps for what is left of 66 ms, for example 26 ms after 40 ms of
                // work. An overrun still sleeps 10 ms.
                deltaTime = Platform.currentMillis() - curTime;
                if (deltaTime < 66L) {
                    try {
                        Thread.sleep(66L - deltaTime);
                    } catch (InterruptedException e) {
                    }
                } else {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        midlet.notifyDestroyed();
    }

    public abstract short updateGame(long dt);

    public abstract void renderGame(Graphics g);

    public abstract void onSceneEnter(short id);

    public abstract void onSceneExit(short id);

    public final void resume() {
        if (hidden) {
            hidden = false;
            // Coming back shows the pause screen instead of resuming at once, and any keys left
            // from before the hide are dropped.
            paused = true;
            clearKeys();
        }
    }

    public final void pause() {
        hidden = true;
        NavigationState.music.pause();
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        resume();
    }

    protected synchronized void keyPressed(int keyCode) {
        // Unmapped keys give 0 and change no mask.
        int mask = mapKeyCode(keyCode);
        keyHeldMask |= mask;
        pendingPressedMask |= mask;
    }

    protected synchronized void keyReleased(int keyCode) {
        int mask = mapKeyCode(keyCode);
        keyHeldMask &= (long) (~mask);
        pendingReleasedMask |= mask;
    }

    protected void paint(Graphics g) {
        // The clip is fixed at a 240 by 320 screen, and the two pause lines sit just above and
        // below y 160.
        g.setClip(0, 0, 240, 320);
        if (running) {
            if (paused || hidden) {
                GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
                GraphicsUtil.drawString(g, "游戏暂停", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF);
                GraphicsUtil.drawString(g, "按任意键继续", 120, 160, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
            } else {
                renderGame(g);
            }
        }
    }

    /**
     * Each code maps to one bit, and a digit shares it with a letter; for example '5' and 'g' both
     * give 64. Codes not listed fall through to the Canvas game action.
     */
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case '0':
            case 'm':
                return 2;
            case '1':
            case 'r':
                return 4;
            case '2':
            case 't':
                return 8;
            case '3':
            case 'y':
                return 16;
            case '4':
            case 'f':
                return 32;
            case '5':
            case 'g':
                return 64;
            case '6':
            case 'h':
                return 128;
            case '7':
            case 'v':
                return 256;
            case '8':
            case 'b':
                return 512;
            case '9':
            case 'n':
                return 1024;
            case 'u':
            case '*':
                return 2048;
            case 'j':
            case '#':
                return 4096;

            case 21:
            case -21:
                return 1048576;

            case 22:
            case -22:
            case -7:
                return 524288;

            case -6:
                // Without softKeysMapped, -6 shares the 1048576 bit with codes 21 and -21.
                if (softKeysMapped) {
                    return 16384;
                }

                return 1048576;

            case -11:
            case -8:
                return 262144;
            default:
                break;
        }
        switch (super.getGameAction(keyCode)) {
            case Canvas.UP:
                return 8192;
            case Canvas.DOWN:
                return 16384;
            case Canvas.RIGHT:
                return 65536;
            case Canvas.LEFT:
                return 32768;
            case Canvas.FIRE:
                return 131072;
            case 0:
                return 0;
        }
        return 0;
    }

    /**
     * isHeld reads the live mask, which key callbacks can change during an update; isDown reads
     * the snapshot.
     */
    public final boolean isHeld(int mask) {
        return (keyHeldMask & mask) != 0;
    }

    public final boolean isDown(int mask) {
        return (keyPressedMask & mask) != 0;
    }

    /**
     * Synchronized so a clear cannot interleave with a key callback that is updating the masks.
     */
    private synchronized void clearKeys() {
        keyHeldMask = 0;
        keyPressedMask = 0;
        keyReleasedMask = 0;
        pendingPressedMask = 0;
        pendingReleasedMask = 0;
    }

    private void switchScene() {
        // The high byte selects the scene group. For example, 515 gives pendingScene 512, sceneId
        // 512 and currentScreen 515.
        pendingScene = (short) (pendingInput & 0xff00);
        if (currentScreen != -1) {
            onSceneExit(currentScreen);
        }
        // sceneId changes only for a real group that differs from the current one.
        if (pendingScene != 25600 &&
                pendingScene != sceneId) {
            sceneId = pendingScene;
        }
        currentScreen = pendingInput;
        onSceneEnter(currentScreen);
        pendingInput = -1;
        pendingScene = 25600;
    }
}
