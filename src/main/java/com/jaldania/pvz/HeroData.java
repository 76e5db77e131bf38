/*
 * Holds the constant tables and ids that Hero reads. Hero finds a type's row by scanning heroTable
 * for a matching column 0, so row order does not matter and only the first match counts. Each id
 * maps to its body frames through getIdleFrame. Column 9 picks the update case, column 7 times
 * attacks, and column 10 is ANDed with the STATUS bits in canApplyStatus.
 */
package com.jaldania.pvz;

/**
 * Tables and ids shared by the classes that implement this interface.
 */
public interface HeroData
{
	/**
	 * Set from the length of LabelTable.labels when the interface is initialized.
	 */
	public static final int levelCount = LabelTable.labels.length;

	public static final short[][] cardTable = {
			{ 1, 0, 1, 500, 50 },
			{ 2, 2, 3, 325, 50 },
			{ 4, 4, 5, 500, 50 },
			{ 8, 6, 7, 350, 50 }, };

	// columns: 0 type, 1 name text, 2 hint text, 3 category, 4 health,
	// 5 cost, 7 attack delay (x100 ms), 8 projectile, 9 behavior,
	// 10 ability mask
	public static final short[][] heroTable = {
			{ 0, 0, 1, 0, 5, 100, 8, 10, 69, 1, 5 },
			{ 1, 2, 3, 0, 10, 50, 5, 250, -1, 13, 2 },
			{ 21, 40, 41, 0, 99, 125, 50, -1, -1, 8, 0 },
			{ 2, 4, 5, 0, 72, 50, 30, -1, -1, 14, 0 },
			{ 4, 8, 9, 0, 5, 175, 8, 10, 70, 1, 8 },
			{ 5, 10, 11, 1, 99, 50, 30, -1, -1, 7, 0 },
			{ 11, 20, 21, 0, 5, 200, 8, 10, 69, 2, 5 },
			{ 12, 22, 23, 2, 5, 25, 8, 10, 69, 1, 5 },
			{ 17, 32, 33, 7, 99, 75, 8, -1, -1, 10, 0 },
			{ 16, 30, 31, 2, 5, 50, 8, 10, 70, 1, 8 },
			{ 13, 24, 25, 0, 5, 325, 8, 10, 69, 3, 5 },
			{ 6, 12, 13, 1, 20, 100, 8, 10, -1, 4, 0 },
			{ 10, 18, 19, 6, 5, 25, 8, -1, -1, 15, 0 },
			{ 15, 28, 29, 1, 5, 300, 8, 30, 68, 6, 0 },
			{ 9, 16, 17, 0, 99, 100, 15, -1, -1, 9, 0 },
			{ 7, 14, 15, 5, 5, 150, 8, 10, 71, 1, 0 },
			{ 22, 42, 43, 0, 5, 175, 30, -1, -1, 17, 0 },
			{ 27, 44, 45, 0, 144, 125, 30, -1, -1, 14, 0 },
			{ 18, 34, 35, 0, 99, 100, 8, -1, -1, 11, 0 },
			{ 20, 38, 39, 4, 72, 125, 30, -1, -1, 16, 0 },
			{ 3, 6, 7, 0, 20, 50, 8, -1, -1, 5, 0 },
			{ 19, 36, 37, 0, 5, 100, 8, -1, -1, 12, 0 },
			{ 14, 26, 27, 3, 5, 300, 8, 30, 68, 6, 0 }, };

	/**
	 * Column 0 equals the row index, 0 through 16.
	 */
	public static final short[][] zombieTable = {
			{ 0, 0, 1, 0, 12, 47, 1, 5, 0 },
			{ 1, 2, 3, 0, 20, 47, 1, 5, 0 },
			{ 2, 4, 5, 0, 67, 47, 1, 5, 0 },
			{ 3, 6, 7, 0, 20, 47, 2, 5, 0 },
			{ 4, 8, 9, 0, 30, 94, 1, 5, 0 },
			{ 5, 10, 11, 1, 20, 47, 1, 5, 1 },
			{ 6, 12, 13, 2, 12, 47, 1, 5, 1 },
			{ 7, 14, 15, 3, 20, 47, 500, 5, 0 },
			{ 8, 16, 17, 4, 20, 60, 1, 5, 0 },
			{ 9, 18, 19, 5, 12, 94, 1, 5, 0 },
			{ 10, 20, 21, 6, 20, 60, 1, 5, 0 },
			{ 11, 22, 23, 7, 99, 47, 0, 0, 2 },
			{ 12, 24, 25, 8, 20, 47, 1, 5, 0 },
			{ 13, 26, 27, 9, 12, 47, 1, 5, 0 },
			{ 14, 28, 29, 10, 64, 50, 500, 5, 0 },
			{ 15, 30, 31, 11, 150, 47, 500, 5, 0 },
			{ 16, 32, 33, 12, 1000, 47, 500, 5, 0 }, };

	// hero types
	public static final byte HERO_ONIO = 0;
	/**
	 * Its row has behavior 13 (sun) and delay 250, so it adds 25 sun every 25000 ms.
	 */
	public static final byte HERO_STAG = 1;
	public static final byte HERO_KALO = 2;
	/**
	 * Its row has behavior 5 (melee) and 20 health, so it survives 20 of its own melee kills.
	 */
	public static final byte HERO_ONSA = 3;

	/**
	 * Its row has ability mask 8, so CHILL is the only status it can take.
	 */
	public static final byte HERO_DARK = 4;
	/**
	 * Its row has behavior 7 (hypno) and 99 health.
	 */
	public static final byte HERO_CHAD = 5;
	public static final byte HERO_APPLE = 6;
	public static final byte HERO_RUBY = 7;

	public static final byte HERO_BONK = 8;
	public static final byte HERO_CHUM = 9;
	public static final byte HERO_COCO = 10;
	/**
	 * Its row has behavior 2, so each shot spawns two bullets; mask 5 allows STUN and BURN.
	 */
	public static final byte HERO_PINA = 11;

	public static final byte HERO_BHIRU = 12;
	/**
	 * Its row has behavior 3 (width shoot), so it fires into its lane and its neighbours within
	 * 0..4.
	 */
	public static final byte HERO_KONO = 13;
	/**
	 * Its row has behavior 6 (sniper) and delay 30, so it looks for a target only after 3000 ms
	 * idle.
	 */
	public static final byte HERO_ALWS = 14;
	public static final byte HERO_CHERYL = 15;

	public static final byte HERO_KINA = 16;
	/**
	 * Its row has behavior 10, so it marks its cell and removes itself once its animation
	 * finishes.
	 */
	public static final byte HERO_PEAR = 17;
	public static final byte HERO_BEET = 18;
	/**
	 * Its row has behavior 12 (stealth), which is why its frames reach baseFrame + 4.
	 */
	public static final byte HERO_FREZ = 19;

	public static final byte HERO_RAHM = 20;
	/**
	 * Its row has behavior 8, so it blasts a 3 by 3 block of cells once its animation ends.
	 */
	public static final byte HERO_KAME = 21;
	public static final byte HERO_HUSA = 22;

	/**
	 * Ids run 0..22, then 27. Each id needs a heroTable row and a case in getIdleFrame, or Hero
	 * construction throws.
	 */
	public static final byte HERO_PLATINA = 27;
	/**
	 * Values here come from heroTable column 9 and select the case in Hero.update and takeDamage.
	 */
	public static final byte BEHAVIOR_DEPTH_SHOOT = 1;
	public static final byte BEHAVIOR_DUAL_SHOOT = 2;
	public static final byte BEHAVIOR_WIDTH_SHOOT = 3;
	/**
	 * Only id 6 uses this. Its delay of 10 gives one hold tick, costing 1 health, every 1000 ms.
	 */
	public static final byte BEHAVIOR_NO_SHOOT = 4;
	public static final byte BEHAVIOR_MELEE_ATTACK = 5;
	public static final byte BEHAVIOR_SNIPER = 6;
	public static final byte BEHAVIOR_HYPNO_ATTACK = 7;
	public static final byte BEHAVIOR_PEAR_ATTACK = 8;

	public static final byte BEHAVIOR_WIDE_ATTACK = 9;
	public static final byte BEHAVIOR_REMOVE_PLANT = 10;
	public static final byte BEHAVIOR_EXPLODE = 11;
	public static final byte BEHAVIOR_STEALTH = 12;
	public static final byte BEHAVIOR_SUN = 13;
	public static final byte BEHAVIOR_BURY = 14;
	public static final byte BEHAVIOR_DIG = 17;

	/**
	 * Single bits, so they combine in statusFlags and the ability mask column; 5 is STUN | BURN.
	 */
	public static final byte STATUS_STUN = 0x01;
	public static final byte STATUS_SLOW = 0x02;
	/**
	 * applyStatus switches the projectile to 81 for BURN and to 82 for CHILL.
	 */
	public static final byte STATUS_BURN = 0x04;
	public static final byte STATUS_CHILL = 0x08;

}
