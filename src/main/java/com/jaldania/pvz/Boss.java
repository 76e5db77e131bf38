/*
 * Runs a boss zombie as a timed state machine. From idle it either drops into a random lane as a
 * giant or leaps to a fixed perch on row 2. Each landing fires projectiles through the lawn, and
 * both phases end on a timer and lead back to idle. Damage counts only in those two phases, and a
 * kill passes through two death states before the lawn removes the boss. setState zeroes the
 * inherited timer, so every threshold in update counts from the last state change.
 */
package com.jaldania.pvz;

import com.jaldania.engine.Animation;
import com.jaldania.engine.EngineUtil;
import javax.microedition.lcdui.Graphics;

public class Boss extends Zombie implements HeroData {
	private Animation bossAnim;

	private static final byte STATE_NORMAL = 0;
	private static final byte STATE_GIANT = 1;
	private static final byte STATE_ATTACK = 2;
	private static final byte STATE_PUSH = 3;
	private static final byte STATE_DEAD = 4;
	private static final byte STATE_DEAD2 = 5;

	private byte state2 = STATE_NORMAL;

	/**
	 * Where the second animation is drawn during the attack, push and first death states; update
	 * and takeDamage overwrite it with the current position before teleporting.
	 */
	private int homeX = 160 + 112;
	private int homeY = 21;
	private boolean active = false;
	private int[] triggerBox = new int[4];
	private int[] hitBox = new int[4];
	/**
	 * Pool for the attack phase; onLanded picks one entry per landing and uses it for all five
	 * lanes.
	 */
	private static byte[] bulletTypes = { 0, 1, 2, 3, 4, 7, 8, 9, 10, 12 };
	private int lane = 0;

	public Boss(GameScene lawn, byte type, int x, int y) {
		super(lawn, type, x, y);
		animation.setSequence(0);
		
		bossAnim = new Animation("/boss.dat", "/boss.png");
		bossAnim.setLooping(true);
		bossAnim.setSequence(1);
	}

	private void setState(byte newState) {
		state2 = newState;
		timer = 0;
	}

	public final void draw(Graphics g, int dx, int dy) {
		dx += 40;
		switch (state2) {
		case STATE_NORMAL: {
			animation.draw(g, x + dx, y + dy);
		}
			break;
		case STATE_GIANT: {
			animation.draw(g, x + dx, y + dy);
		}
			break;
		case STATE_ATTACK:
		case STATE_PUSH: {
			bossAnim.draw(g, x + dx, y + dy);
			animation.draw(g, homeX + dx, homeY + dy);
		}
			break;
		case STATE_DEAD: {
			bossAnim.draw(g, x + dx, y + dy);
			animation.draw(g, homeX + dx, homeY + dy);
		}
			break;
		case STATE_DEAD2: {
			animation.draw(g, x + dx, y + dy);
		}
			break;
		}
	}

	public final void takeDamage(int n, int killType) {
		// Hits in any other state, including both death states, are ignored, so a kill is
		// processed once.
		if (state2 == STATE_ATTACK || state2 == STATE_GIANT) {
			super.takeDamage(n, killType);
			if (health <= 0) {
				if (state2 == STATE_ATTACK) {
					homeX = x;
					homeY = y;
					x = 160 + 14;
					y = -39;
					moveToAndLand(x, 160 + 21);
				} else if (state2 == STATE_GIANT) {
					homeX = x;
					homeY = y;
					x = 160 + 112;
					y = 21;
					moveToAndLand(160 + 14, 160 + 21);
				}

				setState(STATE_DEAD);
			}
		}
	}

	/**
	 * A 1x1 box at (-1,-1) whatever the state.
	 */
	public final int[] getBounds() {
		triggerBox[0] = -1;
		triggerBox[1] = -1;
		triggerBox[2] = 1;
		triggerBox[3] = 1;
		return triggerBox;
	}

	public final int[] getCenteredBounds() {

		switch (state2) {
		case STATE_ATTACK:
		case STATE_GIANT:
			// Centered on x and starting 33 pixels above y; with x 174 and width 40 the box spans
			// 154 to 194.
			hitBox[0] = x - (width >> 1);
			hitBox[1] = y - 33;
			hitBox[2] = width;
			hitBox[3] = height;
			break;
		default:
			hitBox[0] = -1;
			hitBox[1] = -1;
			hitBox[2] = 1;
			hitBox[3] = 1;
		}

		return hitBox;
	}

	protected final void onLanded() {
		if (state2 == STATE_ATTACK) {
			byte b = bulletTypes[EngineUtil
					.random(bulletTypes.length)];
			// Fires the one chosen type in each of lanes 0 to 4.
			for (int i = 0; i < 5; i++) {
				super.lawn.spawnBullet(b, i, 7);
			}
		} else if (state2 == STATE_GIANT) {
			super.lawn.spawnBullet((byte) 17, lane, 7);
		}
	}

	public final void update(long dt) {
		super.update(dt);
		switch (state2) {
		case STATE_NORMAL:
			if (timer > 8000) {
				if (EngineUtil.random(2) <= 0) {
					lane = EngineUtil.random(5);
					// The giant lands at y = lane * 40, so lane 3 gives 120.
					moveToAndLand(x, lane * 40);
					setState(STATE_GIANT);
				} else {
					// Saves the idle position so the push state can restore it, then starts at
					// (272, -80) and lands at (174, 80) after joining row 2.
					homeX = x;
					homeY = y;
					x = 160 + 112;
					y = -80;
					super.lawn.moveToRow(this, 2);
					moveToAndLand(160 + 14, 80);
					setState(STATE_ATTACK);
				}
			}
			break;
		case STATE_GIANT:
			if (timer > 10000) {
				walkTo(x, -140);
				setState(STATE_NORMAL);
				super.lawn.moveToRow(this, lane);
			}
			break;
		case STATE_ATTACK:
			if (timer > 10000) {
				walkTo(160 + 112, -80);
				setState(STATE_PUSH);
				super.lawn.moveToRow(this, EngineUtil.random(5));
			}
			break;
		case STATE_PUSH:
			if (timer > 1000) {
				// After one second of push, snaps back to the position saved when the attack
				// began.
				x = homeX;
				y = homeY;
				setState(STATE_NORMAL);
			}
			break;
		case STATE_DEAD:
			if(timer > 1000) {
				setState(STATE_DEAD2);
				// Non-looping, so isFinished in the second death state can become true.
				playAnimation(baseFrame+2, false);
				
			}
			break;
		case STATE_DEAD2:
			int n = animation.getPointCount();
			// Spawns effect 0 at every point of the current frame on each update.
			for (int i = 0; i < n; i++) {
				int x1 = animation.getPointX( i);
				int y1 = animation.getPointY( i);
				Effects.spawn(0, x + x1,
						y + y1);
			}

			// Removal needs both the death animation to end and six seconds to pass.
			if (animation.isFinished() && timer > 6000) {
				super.lawn.removeEnemy(this);
			}
			break;
		}
	}

}
