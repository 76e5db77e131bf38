package com.jaldania.pvz;

import javax.microedition.lcdui.Graphics;

import com.jaldania.engine.Animation;
import com.jaldania.engine.Sprite;
import com.jaldania.engine.EngineUtil;

/**
 * A placed hero whose stats come from its heroTable row. update runs one state machine per
 * behavior, keyed on the frame offset from baseFrame.
 */
public class Hero extends Sprite implements HeroData
{
	// fixed fields
	private GameScene board; // the game scene containing the plant
	private Animation animation; // body animation
	private int attackDelay; // delay between projectiles
	private int elapsed; // time elapsed since the current animation started
	private int timer; // delay counter

	private int health; // health of the plant
	private int maxHealth;
	private byte heroType; // type of the plant
	private byte behavior;
	private byte baseFrame;
	private byte projectileType; // projectile type

	// variable fields
	private Zombie target; // the current zombie target

	// used for animated death
	private boolean dead;
	private int deathDx; // horizontal movement upon death
	private int deathDy; // vertical velocity upon death

	// player
	private Actor owner;
	private short abilityMask;
	private short statusFlags;

	private static Animation stunAnim, slowAnim, burnAnim, chillAnim,
			targetMarkAnim;
	/**
	 * These overlays are shared by all heroes and advance only through updateStatusAnims. The null
	 * checks always pass inside a static initializer.
	 */
	static
	{
		if (stunAnim == null)
		{
			stunAnim = new Animation("/anis.dat", "/anis.png");
			stunAnim.setLooping(true);
			stunAnim.setSequence(74);
		}
		if (slowAnim == null)
		{
			slowAnim = new Animation("/anis.dat", "/anis.png");
			slowAnim.setLooping(true);
			slowAnim.setSequence(75);
		}
		if (burnAnim == null)
		{
			burnAnim = new Animation("/anis.dat", "/anis.png");
			burnAnim.setLooping(true);
			burnAnim.setSequence(76);
		}
		if (chillAnim == null)
		{
			chillAnim = new Animation("/anis.dat", "/anis.png");
			chillAnim.setLooping(true);
			chillAnim.setSequence(77);
		}
	}

	public Hero(GameScene board, Actor owner, byte heroType, int row, int col,
			int posx, int posy)
	{
		// animation is an instance field, so each hero gets its own body animation. targetMarkAnim
		// is static and is built once, by the first constructor.
		if (animation == null)
		{
			animation = new Animation("/anis.dat", "/anis.png");
		}
		if (targetMarkAnim == null)
		{
			targetMarkAnim = new Animation("/anis.dat", "/anis.png");
			targetMarkAnim.setLooping(true);
			targetMarkAnim.setSequence(84);
		}
		animation.setLooping(true);

		// save the plant type
		this.heroType = heroType;
		this.board = board;
		this.owner = owner;
		// The row argument is stored in lane and col in the field row. Every cell lookup below
		// passes (lane, row) in that order, and copy() relies on the same mapping.
		this.lane = row;

		this.row = col; // save col
		setType(this.heroType); // first load data into the object
		x = posx; // then set position
		y = posy;
		behavior = Hero.getBehavior(this.heroType);
		projectileType = Hero.getProjectileType(this.heroType);
		baseFrame = Hero.getIdleFrame(this.heroType);
		attackDelay = Hero.getAttackDelay(this.heroType);
		abilityMask = Hero.getAbilityMask(this.heroType);
		Hero.getCost(this.heroType);

		animation.setPosition(x, y);

		// Only BEHAVIOR_SUN reads timer, and starting it high shortens the first wait. Type 1
		// has delay column 250, so attackDelay is 25000; its first sun comes after just over
		// 8000 ms, then every 25000 ms.
		timer = 17000; // reset the timer

		setAnimation(baseFrame, true);
	}

	// loads the health of the given hero type from the table
	private void setType(byte heroType)
	{
		// The first row whose column 0 matches wins, and health is read from column 4. An unknown
		// type throws before position, behavior and the other stats are loaded.
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				maxHealth = heroTable[i][4];
				health = maxHealth;
				return;
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	/**
	 * Builds a fresh hero at the same cell and position, with full health and no status flags.
	 * lane and row go back in the constructor's argument order.
	 */
	public final Hero copy()
	{
		return new Hero(board, owner, heroType, lane, row, x, y);
	}

	/**
	 * Only one status overlay is drawn, with priority slow, burn, chill, stun. It is drawn under
	 * the body.
	 */
	public final void render(Graphics g, int offx, int offy)
	{
		if (!dead)
		{
			if ((statusFlags & STATUS_SLOW) != 0)
			{
				slowAnim.draw(g, x + offx, y + offy);
			}
			else if ((statusFlags & STATUS_BURN) != 0)
			{
				burnAnim.draw(g, x + offx, y + offy);
			}
			else if ((statusFlags & STATUS_CHILL) != 0)
			{
				chillAnim.draw(g, x + offx, y + offy);
			}
			else if ((statusFlags & STATUS_STUN) != 0)
			{
				stunAnim.draw(g, x + offx, y + offy);
			}
		}
		animation.draw(g, x + offx, y + offy, dead);

		// if it is a non-dead defender with less than 50% health then draw the
		// target icon
		if (!dead && health < maxHealth >> 1 && animation.getPointCount() > 0)
		{
			// The mark appears below half health. maxHealth 5 gives a threshold of 2, so the mark
			// shows at 1 or less; frame 0 of the body supplies the offset.
			int dx = animation.getPointX(0); // ask the sprite to get the
			int dy = animation.getPointY(0); // attach point
			targetMarkAnim.draw(g, x + offx + dx, y + offy + dy);
		}
	}

	/**
	 * Draws only the body, at the given coordinates rather than x and y, with no overlays or mark.
	 */
	public final void renderFrame(Graphics g, int offx, int offy)
	{
		animation.draw(g, offx, offy, dead);
	}

	/**
	 * Resetting elapsed also restarts the attack cooldown, so any animation change delays the next
	 * shot or hold tick by a full attackDelay.
	 */
	private void setAnimation(int sequence, boolean loop)
	{
		animation.setSequence(sequence);
		animation.setLooping(loop);

		// reset the elapsed time for the new animation
		elapsed = 0;
	}

	/**
	 * Frame and element are read before advance, so every branch below reacts to the frame shown
	 * before this tick. advanced is the value advance returned for this tick.
	 */
	public final void update(long delayMs)
	{
		// for all behaviors we update the elapsed time
		elapsed += delayMs;

		int preFrame = animation.getFrame();
		int element = animation.getElementIndex();
		boolean advanced = animation.update(delayMs);

		if (dead)
		{
			// Each tick moves the hero 8 px left and adds 2 to its vertical speed. Starting from
			// -20, it rises for 10 ticks (110 px) before falling, and is removed once y reaches
			// 320.
			x += deathDx;
			y += deathDy;
			deathDy += 2;

			animation.reset();

			if (y >= 320)
			{
				dead = false;
				board.removeHero(this);
			}

			return;
		}

		// For the shooters, offset +0 is idle, +1 attack, +2 hit and +3 death.
		switch (behavior)
		{
			case BEHAVIOR_DEPTH_SHOOT:
			case BEHAVIOR_DUAL_SHOOT:
			case BEHAVIOR_WIDTH_SHOOT:
			case BEHAVIOR_SNIPER:
				// A target is searched for only while idle, and only once more than attackDelay
				// has passed since the last animation change.
				if (preFrame == baseFrame)
				{
					// if we are looking for a new target
					if (elapsed > attackDelay)
					{
						target = board.findZombie(lane, x);

						// if a target was found shoot it
						if (target != null)
						{
							setAnimation(baseFrame + 1, false);
						}
						else if (behavior == BEHAVIOR_WIDTH_SHOOT)
						{
							// Neighbour lanes are checked only within 0..4.
							if (lane > 0
									&& null != (target = board.findZombie(lane - 1, x)))
							{
								setAnimation(baseFrame + 1, false);
							}
							else if (lane < 4
									&& null != (target = board.findZombie(lane + 1, x)))
							{
								setAnimation(baseFrame + 1, false);
							}
						}
					}
				}
				else if (preFrame == baseFrame + 1)
				{
					// The sniper fires only while the element read before advance is 4, and only
					// on ticks where advance returned true.
					if (behavior == BEHAVIOR_SNIPER)
					{
						// sniper duration is longer
						if (element == 4 && advanced)
						{
							if (target != null)
							{
								board.spawnBullet(this, lane, target,
										projectileType, x + 15, y);
							}
						}
						else if (animation.isFinished())
						{
							// the sniper attack finished switch to
							// base animation
							setAnimation(baseFrame, true);
						}
					}
					else
					{
						if (animation.isFinished())
						{
							// the attack finished switch to base animation
							setAnimation(baseFrame, true);
						}
						else if (advanced)
						{
							// on the last shooting frame create the projectile
							if (animation.isLastElement() && target != null)
							{
								// create the bullets
								board.spawnBullet(this, lane, target,
										projectileType, x + 10, y - 20);
								// Dual shooters add a second bullet 10 px further right. Width
								// shooters add one bullet 40 px above and one 40 px below,
								// skipping lanes outside 0..4.
								if (behavior == BEHAVIOR_DUAL_SHOOT)
								{
									board.spawnBullet(this, lane, target,
											projectileType, x + 20, y - 20);
								}
								else if (behavior == BEHAVIOR_WIDTH_SHOOT)
								{
									if (lane > 0)
									{
										board.spawnBullet(this, lane - 1,
												target, projectileType,
												x + 15, y - 20 - 40);
									}
									if (lane < 4)
									{
										board.spawnBullet(this, lane + 1,
												target, projectileType,
												x + 15, y - 20 + 40);
									}
								}
							}
						}
					}
				}
				else if (preFrame == baseFrame + 2)
				{
					if (animation.isFinished())
					{
						// at the end of the hit animation return to back attack
						// state
						setAnimation(baseFrame, true);
					}
				}
				else if (preFrame == baseFrame + 3)
				{
				}
				break;
			case BEHAVIOR_NO_SHOOT:
				// The cell is re-checked every tick, so the held state +2 returns to idle as soon
				// as the cell empties.
				target = board.findZombieAt(lane, row);

				if (preFrame == baseFrame)
				{
					// a zombie is in the cell
					if (target != null)
					{
						setAnimation(baseFrame + 1, false);
					}
				}
				else if (preFrame == baseFrame + 1)
				{
					if (animation.isFinished())
					{
						setAnimation(baseFrame + 2, true);
					}
				}
				else if (preFrame == baseFrame + 2)
				{
					if (target == null)
					{
						// return to normal
						setAnimation(baseFrame, true);
					}
					else if (elapsed > attackDelay)
					{
						// put a marker on the cell
						board.slowCells(lane, row, 1, (byte) 0);
						// Each hold costs 1 health per attackDelay. takeDamage may start the death
						// fall, which update then handles from the next tick.
						takeDamage(1);
						// reset the countdown
						elapsed = 0;
					}
				}
				else if (preFrame == baseFrame + 3)
				{
				}
				break;
			case BEHAVIOR_MELEE_ATTACK:
				target = board.findZombieAt(lane, row);
				if (preFrame == baseFrame)
				{
					if (target != null)
					{
						// switch into hit state
						setAnimation(baseFrame + 1, false);
					}
				}
				else if (preFrame == baseFrame + 1)
				{
					if (animation.isFinished())
					{
						// target was re-read this tick, so only a zombie still in the cell when
						// the attack ends is removed. The hero pays 1 health for it.
						if (target != null)
						{
							board.removeEnemy(target);
							takeDamage(1);
							Effects.spawn(3, x, y);
						}
						setAnimation(baseFrame, true);
					}
				}
				else if (preFrame == baseFrame + 2)
				{
				}
				break;
			case BEHAVIOR_HYPNO_ATTACK:
				if (preFrame == baseFrame)
				{
					// Idle is forced to play once, so the attack starts right after the first idle
					// cycle.
					animation.setLooping(false);
					if (animation.isFinished())
					{
						// attack!
						setAnimation(baseFrame + 1, true);
					}
				}
				else if (preFrame == baseFrame + 1)
				{
					// scan into the row
					target = board.findTarget(lane, x, 3);
					if (target != null)
					{
						// start dragging the other way
						setAnimation(baseFrame + 2, false);
						board.grabZombie(target);
						setPosition(target.getX(), y);
					}
				}
				else if (preFrame == baseFrame + 2)
				{
					if (animation.isFinished())
					{
						// the drag is over, remove the hero
						board.removeHero(this);
					}
				}
				break;

			case BEHAVIOR_PEAR_ATTACK:
				animation.setLooping(false);
				if (animation.isFinished())
				{
					// Plays once, then clears plants and removes itself before the blasts. The
					// block lane-1..lane+1 by row-1..row+1 is passed without clamping at the board
					// edges.
					Effects.spawn(0, x, y);
					board.onImpact();
					board.removeHero(this);

					// blast the lane of the cell and its neighbours
					board.spawnBlast(lane - 1, row - 1, row + 1, 90,
							(byte) 2);
					board.spawnBlast(lane, row - 1, row + 1, 90,
							(byte) 2);
					board.spawnBlast(lane + 1, row - 1, row + 1, 90,
							(byte) 2);
				}
				break;

			case BEHAVIOR_WIDE_ATTACK:
				animation.setLooping(false);

				if (preFrame == baseFrame)
				{
					// There are two sweeps: the idle pass blasts from this column to column 7, and
					// the +1 pass from column 0 to this column. Each fires only when the
					// pre-advance element is 2 and advance returned true.
					if (advanced && element == 2)
					{
						// burn a special effect through the screen
						Effects.spawn(1, x, y);
						board.spawnBlast(lane, row, 7, 90, (byte) 2);
					}
					else if (animation.isFinished())
					{
						setAnimation(baseFrame + 1, false);
					}
				}
				else if (preFrame == baseFrame + 1)
				{
					if (advanced && element == 2)
					{
						// burn a special effect through the screen
						Effects.spawn(1, -x, y);
						board.spawnBlast(lane, 0, row, 90, (byte) 2);
					}
					else if (animation.isFinished())
					{
						board.removeHero(this);
					}
				}

				break;

			case BEHAVIOR_REMOVE_PLANT:
				animation.setLooping(false);

				if (animation.isFinished())
				{
					// when the animation is finished then clear the plant
					// in the specified position
					board.markCell(lane, row);
					board.removeHero(this);

					// Only owner.kind 4 is changed to 1; other owner states are left alone.
					if (owner.kind == 4)
					{
						owner.kind = 1;
					}
				}
				break;
			case BEHAVIOR_EXPLODE:
				animation.setLooping(false);

				if (animation.isFinished())
				{
					board.clearFog();
					board.removeHero(this);
				}
				break;
			// The braces scope isOccupied to this case. Cycle: idle, then +1 once, then +2 looped
			// until the cell is empty, then back to idle.
			case BEHAVIOR_STEALTH:
			{
				boolean isOccupied = board.hasNearbyZombie(lane, row);

				if (preFrame == baseFrame)
				{
					if (isOccupied)
					{
						setAnimation(baseFrame + 1, false);
					}
				}
				else if (preFrame == baseFrame + 1)
				{
					if (animation.isFinished())
					{
						setAnimation(baseFrame + 2, true);
					}
				}
				else if (preFrame == baseFrame + 2)
				{
					if (isOccupied == false)
					{
						setAnimation(baseFrame, true);
					}
				}
				break;
			}
			case BEHAVIOR_SUN:
				// This timer runs apart from elapsed and the animation, so addSun runs on
				// schedule whatever frame is showing.
				timer += delayMs;
				if (timer > attackDelay)
				{
					board.addSun(25);
					Effects.spawn(4, x, y);
					timer = 0;
				}

				if (preFrame == baseFrame)
				{
					// idle mode
					animation.setLooping(false);
					// Idle plays once, then the next idle variant is picked via EngineUtil.random(2). A
					// finished hit returns to baseFrame.
					if (animation.isFinished())
					{
						// break the animation into sequence
						setAnimation(baseFrame + EngineUtil.random(2), false);
					}
				}
				else if (preFrame == baseFrame + 1)
				{
					// idle mode
					if (animation.isFinished())
					{
						// break the animation into sequence
						setAnimation(baseFrame + EngineUtil.random(2), false);
					}
				}
				else if (preFrame == baseFrame + 2)
				{
					if (animation.isFinished())
					{
						setAnimation(baseFrame, false);
					}
				}
				else if (preFrame == baseFrame + 3)
				{
				}
				break;
			case BEHAVIOR_BURY:
				if (preFrame == baseFrame)
				{
				}
				else if (preFrame == baseFrame + 1)
				{
					if (animation.isFinished())
					{
						setAnimation(baseFrame, true);
					}
				}
				break;
			case BEHAVIOR_DIG:
				if (preFrame == baseFrame)
				{
				}
				else if (preFrame == baseFrame + 1)
				{
					if (animation.isFinished())
					{
						setAnimation(baseFrame, true);
					}
				}
				break;
		}
	}

	public final int getHealth()
	{
		return health;
	}

	public final int getAttachY()
	{
		int frames = animation.getPointCount();
		return frames != 0 ? animation.getPointY(0) : 0;
	}

	/**
	 * Health is not clamped and may go negative. The death fall starts only on the first hit that
	 * brings health to 0 or below; later hits leave deathDx and deathDy alone.
	 */
	public final void takeDamage(int d)
	{
		health -= d;
		Effects.spawn(5, x, y);

		int preFrame = animation.getFrame();

		switch (behavior)
		{
			case BEHAVIOR_DEPTH_SHOOT:
			case BEHAVIOR_DUAL_SHOOT:
			case BEHAVIOR_WIDTH_SHOOT:
			case BEHAVIOR_SNIPER:
				// check the health
				if (health <= 0)
				{
					setAnimation(baseFrame + 3, true);
				}

				// on hit switch to hit animation
				else if (preFrame != baseFrame + 3)
				{
					setAnimation(baseFrame + 2, false);
				}
				break;

			case BEHAVIOR_NO_SHOOT:
				// check the health
				if (health <= 0)
				{
					setAnimation(baseFrame + 3, true);
				}
				break;
			case BEHAVIOR_MELEE_ATTACK:
				// check the health
				if (health <= 0)
				{
					setAnimation(baseFrame + 3, true);
				}
				break;
			case BEHAVIOR_HYPNO_ATTACK:
				// A hit can move a hypno hero from idle to attack, the same way update does.
				if (preFrame == baseFrame)
				{
					animation.setLooping(false);
					if (animation.isFinished())
					{
						// attack!
						setAnimation(baseFrame + 1, true);
					}
				}
				else if (preFrame == baseFrame + 1)
				{
				}
				else if (preFrame == baseFrame + 2)
				{
				}
				break;
			case BEHAVIOR_EXPLODE:
				// do nothing
				break;
			case BEHAVIOR_REMOVE_PLANT:
				// do nothing
				break;
			case BEHAVIOR_PEAR_ATTACK:
				// do nothing
				break;

			case BEHAVIOR_WIDE_ATTACK:
				// do nothing
				break;
			// Stealth dies on +4 because isRising treats every frame below +3 as rising.
			case BEHAVIOR_STEALTH:
				// check the health
				if (health <= 0)
				{
					setAnimation(baseFrame + 4, true);
				}
				break;
			case BEHAVIOR_SUN:
				if (health <= 0)
				{
					setAnimation(baseFrame + 3, true);
				}

				// on hit switch to hit animation
				else if (preFrame != baseFrame + 3)
				{
					setAnimation(baseFrame + 2, false);
				}
				break;

			case BEHAVIOR_DIG:
				// on hit switch to hit animation
				setAnimation(baseFrame + 1, false);
				break;
			case BEHAVIOR_BURY:
				// on hit switch to hit animation
				setAnimation(baseFrame + 1, false);
				break;
		}

		if (health <= 0 && !dead)
		{
			dead = true;
			deathDx = -8;
			deathDy = -20;
		}
	}

	public final byte getHeroType()
	{
		return heroType;
	}

	/**
	 * A dead hero can neither attack nor move. The listed types are excluded whatever their state.
	 */
	public final boolean canAttack()
	{
		return heroType != HeroData.HERO_APPLE
				&& heroType != HeroData.HERO_BONK
				&& heroType != HeroData.HERO_CHUM
				&& heroType != HeroData.HERO_PEAR
				&& heroType != HeroData.HERO_KAME
				&& heroType != HeroData.HERO_CHAD
				&& heroType != HeroData.HERO_ONSA
				&& heroType != HeroData.HERO_BEET && !dead;
	}

	public final boolean canMove()
	{
		return heroType != HeroData.HERO_BONK
				&& heroType != HeroData.HERO_CHUM
				&& heroType != HeroData.HERO_PEAR
				&& heroType != HeroData.HERO_KAME
				&& heroType != HeroData.HERO_BEET && !dead;
	}

	/**
	 * Sets baseFrame per type. The gap to the next value bounds the offsets a type can use;
	 * HERO_FREZ at 59, before 64, covers 59..63, enough for the stealth death at +4.
	 */
	public static byte getIdleFrame(byte mode)
	{
		switch (mode)
		{
			case HERO_ONIO:
				return 0;
			case HERO_STAG:
				return 4;
			case HERO_KALO:
				return 8;
			case HERO_ONSA:
				return 11;

			case HERO_DARK:
				return 14;
			case HERO_CHAD:
				return 18;
			case HERO_APPLE:
				return 21;
			case HERO_RUBY:
				return 25;

			case HERO_BONK:
				return 29;
			case HERO_CHUM:
				return 30;
			case HERO_COCO:
				return 32;
			case HERO_PINA:
				return 33;

			case HERO_BHIRU:
				return 37;
			case HERO_KONO:
				return 41;
			case HERO_ALWS:
				return 45;
			case HERO_CHERYL:
				return 49;

			case HERO_KINA:
				return 53;
			case HERO_PEAR:
				return 57;
			case HERO_BEET:
				return 58;
			case HERO_FREZ:
				return 59;

			case HERO_RAHM:
				return 64;
			case HERO_KAME:
				return 65;
			case HERO_HUSA:
				return 66;

			case HERO_PLATINA:
				return 72;
		}

		throw new RuntimeException("Unsupported hero type : " + mode);
	}

	public static byte getCardFrame(byte mode)
	{
		switch (mode)
		{
			case HERO_ONIO:
				return 86;
			case HERO_STAG:
				return 87;
			case HERO_KALO:
				return 88;
			case HERO_ONSA:
				return 89;

			case HERO_DARK:
				return 90;
			case HERO_CHAD:
				return 91;
			case HERO_APPLE:
				return 92;
			case HERO_RUBY:
				return 93;

			case HERO_BONK:
				return 94;
			case HERO_CHUM:
				return 95;
			case HERO_COCO:
				return 96;
			case HERO_PINA:
				return 97;

			case HERO_BHIRU:
				return 98;
			case HERO_KONO:
				return 99;
			case HERO_ALWS:
				return 100;
			case HERO_CHERYL:
				return 101;

			case HERO_KINA:
				return 102;
			case HERO_PEAR:
				return 103;
			case HERO_BEET:
				return 58;
			case HERO_FREZ:
				return 104;

			case HERO_RAHM:
				return 105;
			case HERO_KAME:
				return 106;
			case HERO_HUSA:
				return 107;
			case HERO_PLATINA:
				return 108;
		}

		throw new RuntimeException("Unsupported hero type : " + mode);
	}

	/**
	 * Like the other table lookups, this scans heroTable linearly on column 0 and throws for an
	 * unknown type. Column 9 is narrowed to byte.
	 */
	public static byte getBehavior(int heroType)
	{
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				return (byte) heroTable[i][9];
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	public static byte getCategory(int heroType)
	{
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				return (byte) heroTable[i][3];
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	private static byte getProjectileType(int heroType)
	{
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				return (byte) heroTable[i][8];
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	/**
	 * Column 7 is in tenths of a second: 8 gives 800 ms, 30 gives 3000 ms.
	 */
	private static int getAttackDelay(int heroType)
	{
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				return heroTable[i][7] * 100;
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	private static short getAbilityMask(int heroType)
	{
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				return heroTable[i][10];
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	public static int getCost(int heroType)
	{
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				return heroTable[i][5];
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	public final boolean isRising()
	{
		return behavior == Hero.BEHAVIOR_STEALTH
				&& animation.getFrame() < baseFrame + 3;
	}

	/**
	 * True only if the type's mask allows the status and it is not yet set. Mask 5 allows STUN and
	 * BURN. This guard keeps attackDelay from being halved twice.
	 */
	public final boolean canApplyStatus(byte status)
	{
		if ((abilityMask & status) != 0 && (statusFlags & status) == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * This does not check canApplyStatus, so a repeated call halves attackDelay again (800 ms,
	 * then 400). A combined bit value sets the flags but matches no case. Nothing in this class
	 * clears statusFlags.
	 */
	public final void applyStatus(byte status)
	{
		statusFlags |= status;
		switch (status)
		{
			case STATUS_STUN:
				attackDelay >>= 1; // half the attack delay
				break;
			case STATUS_SLOW:
				attackDelay >>= 1; // half the attack delay
				break;
			case STATUS_BURN:
				projectileType = 81;
				break;
			case STATUS_CHILL:
				projectileType = 82;
				break;
		}
	}

	public final int getStatusFlags()
	{
		return statusFlags;
	}

	/**
	 * Call once per frame for all heroes; advancing these from each hero would scale their speed
	 * with the hero count.
	 */
	public static void updateStatusAnims(long delayMs)
	{
		slowAnim.update(delayMs);
		chillAnim.update(delayMs);
		burnAnim.update(delayMs);
		stunAnim.update(delayMs);
	}

	public static int getNameText(byte heroType)
	{
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				return heroTable[i][1];
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	public static int getHintText(byte heroType)
	{
		for (int i = 0; i < heroTable.length; i++)
		{
			if (heroTable[i][0] == heroType)
			{
				return heroTable[i][2];
			}
		}

		throw new RuntimeException("Unsupported hero type : " + heroType);
	}

	/**
	 * maxHealth and dead are not updated.
	 */
	public final void setHealth(int health)
	{
		this.health = health;
	}
}
