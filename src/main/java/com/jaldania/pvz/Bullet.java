/*
 * Keeps a fixed pool of 200 reusable projectiles and moves, sizes and resolves each one by its
 * type code. obtain claims the first free slot and sets position, animation, damage, hit kind and
 * speed. tick then moves the shot each frame, and getBounds sweeps across the last step for
 * collision. hitTarget either damages the struck zombie or hands a row hit to the owning scene.
 * release, or resetPool for all at once, frees slots for reuse.
 */
package com.jaldania.pvz;

import com.jaldania.engine.Animation;
import com.jaldania.engine.Sprite;
import javax.microedition.lcdui.Graphics;

public class Bullet extends Sprite implements HeroData {
	private GameScene owner;
	private byte type;
	private short damage;
	private int age;
	private int speedX, speedY;
	private Animation anim;
	private byte hitKind;
	/**
	 * Reused array refilled by getBounds, so a caller's copy changes on the next call.
	 */
	private int[] bounds = new int[4];
	/**
	 * Position before the latest tick; getBounds stretches the box from here to the current
	 * position.
	 */
	private int originX, originY;

	private Bullet() {
	}

	private static Bullet[] pool = new Bullet[200];
	private static boolean[] inUse = new boolean[200];
	private int poolIndex = -1; // 这个对象在池中的索引

	static {
		for (int i = 0; i < pool.length; i++) {
			// All 200 objects exist from class load, so obtain never allocates a Bullet.
			pool[i] = new Bullet();
			inUse[i] = false;
		}
	}

	public static void resetPool() {
		for (int i = 0; i < pool.length; i++) {
			inUse[i] = false;
		}
	}

	/**
	 * Takes the first free slot and returns null when all 200 are taken. The type must be 68-71 or
	 * 80-83, or hitKindOf throws.
	 */
	public static Bullet obtain(GameScene owner, Hero origin, byte type,
			int startX, int startY, int targetX) {
		Bullet b = null;
		for (int i = 0; i < pool.length; i++) {
			if (!inUse[i]) {
				inUse[i] = true;
				b = pool[i];
				b.poolIndex = i;
				break;
			}
		}
		if (b == null)
			return null;

		// 初始化
		b.owner = owner;
		b.type = type;
		b.x = startX; // Set both x and y to start position
		b.y = startY;
		b.originX = b.x;
		b.originY = b.y;
		b.row = origin.getLane();

		// Type 68 is the larger 30-pixel shell; every other type is 10 pixels square.
		b.width = type == 68 ? 30 : 10;
		b.height = type == 68 ? 30 : 10;

		// Pooled objects keep their animation across reuse, so it is built only the first time a
		// slot is handed out.
		if (b.anim == null) {
			b.anim = new Animation("/anis.dat", "/anis.png");
		}
		b.anim.setLooping(true);
		b.anim.setSequence(b.type);
		b.anim.setPosition(b.x, b.y); // Initialize animation position
		b.hitKind = hitKindOf(b.type);
		b.damage = damageOf(b.type);

		// Initialize trajectory
		switch (b.type) {
		case 68:
			// Integer division over 20 ticks: from x 40 toward target 200 this gives speedX 8.
			b.speedX = (targetX - b.x) / 20; // Calculate horizontal speed based
												// on target
			b.speedY = -10;
			break;
		case 69:
		case 70:
		case 71:
		case 80:
		case 81:
		case 82:
		case 83:
			b.speedX = 5; // Horizontal movement for all other bullets
			break;
		}
		return b;
	}

	public final void release() {
		if (poolIndex != -1) {
			inUse[poolIndex] = false;
			poolIndex = -1;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		anim.draw(g, super.x + x, super.y + y);
	}

	public final void drawShadow(Graphics g, int x, int y) {
		// The shadow sits at the row's ground line rather than the bullet's y, so a lobbed shell's
		// shadow stays on its lane.
		Effects
				.drawShadow(g, super.x + x, GameScene.cellY(row) + y,
						(byte) 0);

	}

	public final int[] getBounds() {
		if (y > originY) {
			// Spans from the previous position to the current one so a target passed between ticks
			// still overlaps; moving right by 5 from origin 100 with width 10 gives left 95 and
			// width 15.
			bounds[0] = originX - (width >> 1);
			bounds[1] = originY - (height >> 1);
			bounds[2] = x - originX + width;
			bounds[3] = y - originY + height;
		} else {
			bounds[0] = originX - (width >> 1);
			bounds[1] = y - (height >> 1);
			bounds[2] = x - originX + width;
			bounds[3] = originY - y + height;
		}

		return bounds;
	}

	public final void tick(long deltaTime) {
		// Origin must be saved before moving so getBounds covers this tick's step.
		originX = x;
		originY = y;
		age += deltaTime;
		switch (type) {
		case 68:
			x += speedX;
			y += speedY;
			// Gravity of one per tick: the shell rises for ten ticks and is back at its launch
			// height after 21.
			speedY++;
			break;
		case 69:
		case 70:
		case 71:
		case 80:
		case 81:
		case 82:
		case 83:
			x += speedX;
			break;
		}
		anim.setPosition(x, y); // Update animation position
	}

	public final void hitTarget(Zombie z) {
		switch (type) {
		case 68:
			Effects.spawn(11, x, y);
			// The shell, and types 81 to 83 below, report row and x to the scene instead of
			// damaging z directly.
			owner.onHit(row, x, damage, hitKind);
			break;
		case 69:
		case 70:
		case 71:
		case 80:
			// Only these types damage the zombie passed in.
			z.takeDamage(damage, hitKind);
			break;
		case 81:
			Effects.spawn(8, x, y);
			owner.onHit(row, x, damage, hitKind);
			break;
		case 82:
			Effects.spawn(9, x, y);
			owner.onHit(row, x, damage, hitKind);
			break;
		case 83:
			Effects.spawn(10, x, y);
			owner.onHit(row, x, damage, hitKind);
			break;
		}
	}

	private static byte hitKindOf(int type) {
		switch (type) {
		case 68:
			return 0;
		case 69:
			return 0;
		case 70:
			return 1;
		case 71:
			return 0;
		case 80:
			return 2;
		case 81:
			return 0;
		case 82:
			return 1;
		case 83:
			return 2;
		default:
			throw new RuntimeException("Unsupported bullet type : " + type);
		}
	}

	private static byte damageOf(int type) {
		switch (type) {
		case 68:
			return 2;
		case 69:
			return 1;
		case 70:
			return 1;
		case 71:
			return 1;
		case 80:
			return 2;
		case 81:
			return 2;
		case 82:
			return 2;
		case 83:
			return 4;
		default:
			throw new RuntimeException("Unsupported bullet type : " + type);
		}
	}

	/**
	 * 69 becomes 80 (damage 1 to 2) and 81 becomes 83 (damage 2 to 4). The sequence, hitKind and
	 * damage are all refreshed.
	 */
	public final void upgrade() {
		if (type == 69) {
			type = 80;
			anim.setSequence(type);
			hitKind = hitKindOf(type);
			damage = damageOf(type);
		}
		if (type == 81) {
			type = 83;
			anim.setSequence(type);
			hitKind = hitKindOf(type);
			damage = damageOf(type);
		}		
	}
}
