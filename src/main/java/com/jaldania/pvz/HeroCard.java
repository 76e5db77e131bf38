/*
 * Models one card slot that shows a hero or an item and tracks its charge and highlight states.
 * The constructor fills shared static images once, then takes price and countdown length either
 * from cardTable for item cards or from heroTable and Hero.getCost for hero cards. The scene
 * switches states through the setter pairs, and tick counts a charging card down and returns it to
 * the selected state. drawWithMode layers background, artwork, state overlay, price and border
 * inside a clip it restores afterwards.
 */
package com.jaldania.pvz;

import com.jaldania.engine.Animation;
import com.jaldania.engine.GraphicsUtil;
import com.jaldania.engine.Sprite;
import com.jaldania.engine.EngineUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HeroCard extends Sprite implements HeroData {
	private byte state;
	private Animation anim;
	/**
	 * Shared by all cards: icon is the sheet image of the first card's animation and grayIcon its
	 * tinted copy for ghost drawing.
	 */
	private static Image icon, grayIcon;
	private byte heroType;
	private int price;
	private int waitTimer;
	private int maxTimer;
	private static Image[] slotFrames;
	private static Image emptySlot;
	private static Image[] itemImages, grayItemImages;

	protected HeroCard() {
	}

	public final static int STATE_EMPTY = 0;
	public final static int STATE_INACTIVE = 1;
	public final static int STATE_NORMAL = 2;
	public final static int STATE_WAIT = 3;
	public final static int STATE_SELECTED = 4;
	public final static int STATE_INVALID = 5;
	public final static int STATE_GHOST = 6;

	private boolean unitFlag; // 为 true 时卡片显示道具图片

	public HeroCard(byte type, boolean unitFlag) {
		this.unitFlag = unitFlag;
		if (slotFrames == null) {
			slotFrames = new Image[2];
			slotFrames[0] = EngineUtil.createTranslucentImage(22,
					34, 0, 40);
			slotFrames[1] = EngineUtil.createTranslucentImage(22,
					34, 0, 70);
		}

		if (emptySlot == null) {
			emptySlot = EngineUtil.loadImage("cardempty.png");
		}
		// anim is per instance and still null here, so every card gets its own Animation while the
		// images above load only once.
		if (anim == null) {
			anim = new Animation("/anis.dat", "/anis.png");
		}
		
		if (itemImages == null) {
			itemImages = new Image[4];
			grayItemImages = new Image[4];
			for (int i = 0; i < itemImages.length; i++) {
				itemImages[i] = EngineUtil.loadImage("item" + i
						+ ".png");
				grayItemImages[i] = EngineUtil.tintImage(itemImages[i], 6710886,
						50);
			}
		}

		if (icon == null) {
			icon = anim.getImage();
			grayIcon = EngineUtil.tintImage(icon, 6710886,
							50);
		}

		heroType = type;
		// An empty card (-1) stops here, leaving its animation sequence, price and timer unset.
		if (heroType == -1) {
			state = STATE_INACTIVE;
			return;
		} else {
			state = STATE_SELECTED;
		}
		
		anim.setLooping(true);
		anim.setSequence(Hero.getCardFrame(heroType));

		if (this.unitFlag) {
			// Item cards read seconds from column 4 and price from column 3 of cardTable; hero
			// cards read seconds from column 6 of heroTable, so 7 becomes 7000.
			maxTimer = initialTimerOf(heroType);
			price = rechargeOf(heroType);
		} else {
			maxTimer = maxTimerOf(type);
			price = Hero.getCost(type);
		}
	}

	public final boolean isUnit() {
		return unitFlag;
	}

	/**
	 * Copies the card's identity but keeps this card's own animation and leaves waitTimer as it
	 * was.
	 */
	public final void copyFrom(HeroCard from) {
		unitFlag = from.unitFlag;
		state = from.state;
		heroType = from.heroType;
		price = from.price;
		anim.setLooping(true);
		anim.setSequence(Hero.getCardFrame(heroType));
		maxTimer = from.maxTimer;
	}

	public final void setHero(byte type) {
		this.state = STATE_SELECTED;
		this.heroType = type;
		this.price = Hero.getCost(this.heroType);
		anim.setLooping(true);
		anim.setSequence(Hero.getCardFrame(heroType));

		this.maxTimer = maxTimerOf(type);
	}

	public final void clear() {
		state = STATE_INACTIVE;
		heroType = -1;
	}

	public final void makeEmpty() {
		state = STATE_EMPTY;
		heroType = -1;
	}

	public final byte getHeroType() {
		return heroType;
	}

	public final void draw(Graphics g, int x, int y) {
		drawWithMode(g, x, y, state);
	}

	public final void drawWithMode(Graphics g, int x, int y, byte state) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Ghost draws skip the slot clip, background, price and border, so nothing needs restoring
		// for them at the end.
		if (state != STATE_GHOST) {
			g.clipRect(x, y, 22, 34);
		}

		// 先绘制空槽背景图片
		if (state != STATE_EMPTY && state != STATE_GHOST) {
			GraphicsUtil.drawImage(g, emptySlot, x, y, 0);
		}

		if (heroType != -1) {
			// 绘制英雄动画
			if (unitFlag) {
				if (state == STATE_GHOST) {
					GraphicsUtil.drawImage(g, grayItemImages[itemIndexOf(heroType)], x,
							y, 0);
				} else {
					GraphicsUtil.drawImage(g, itemImages[itemIndexOf(heroType)], x, y,
								0);
				}
			} else{
				// GHOST draws with grayIcon, then leaves the override set to icon.
				if (state == STATE_GHOST) {
					anim.setImage(grayIcon);
				}
				anim.draw(g, x + 14, y + (34 >> 1));
				if (state == STATE_GHOST) {
					anim.setImage(icon);
				}
			}

			if (state == STATE_WAIT) {
				// Overlay height shrinks with the countdown: waitTimer 3750 of 7500 covers 17 of
				// the 34 pixels.
				GraphicsUtil.drawTiled(g, x, y, 22, 34 * waitTimer / maxTimer,
						slotFrames[1], true);
			} else if (state == STATE_INVALID) {
				GraphicsUtil.drawImage(g, slotFrames[1], x, y, 0);
			} else if (state == STATE_NORMAL) {
				GraphicsUtil.drawImage(g, slotFrames[0], x, y, 0);
			}
			if (state != STATE_GHOST) {
				HudPainter.drawNumber(g, getPrice(), x + 22, y + 34,
				40, (byte) 1);
			}
		}
		if (state != STATE_GHOST) {
			GraphicsUtil.drawRect(g, x , y, 21 , 33 , 0x6D3321);
			// 恢复之前的裁剪区域
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	/**
	 * Draws only the hero animation, with no slot, overlay or price, and nothing for an empty
	 * card.
	 */
	public final void drawIcon(Graphics g, int x, int y) {
		if (heroType != -1) {
			anim.draw(g, x + 14, y + (34 >> 1));
		}
	}

	/**
	 * Maps the four item hero types to image indices 0 to 3; any other type gives -1.
	 */
	private static int itemIndexOf(byte type) {
		switch (type) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 4:
			return 2;
		case 8:
			return 3;
		default:
			return -1;
		}
	}

	private static int initialTimerOf(byte type) {
		for (int i = 0; i < cardTable.length; i++) {
			if (cardTable[i][0] == type) {
				return cardTable[i][4] * 1000;
			}
		}
		throw new RuntimeException("Unsupported hero type : " + type);
	}

	private static int rechargeOf(int type) {
		for (int i = 0; i < cardTable.length; i++) {
			if (cardTable[i][0] == type) {
				return cardTable[i][3];
			}
		}
		throw new RuntimeException("Unsupported hero type : " + type);
	}

	public final boolean isEmpty() {
		return heroType == -1;
	}

	/**
	 * The flag pairs map onto states: waiting is NORMAL, charging is WAIT and ready is INVALID,
	 * and clearing any of them returns to SELECTED.
	 */
	public final boolean isWaiting() {
		return state == STATE_NORMAL;
	}

	public final void setWaiting(boolean flag) {
		state = flag ? (byte) STATE_NORMAL : (byte) STATE_SELECTED;
	}

	public final boolean isCharging() {
		return state == STATE_WAIT;
	}

	public final void setCharging(boolean flag) {
		state = flag ? (byte) STATE_WAIT : (byte) STATE_SELECTED;
		// Refilled on both set and clear, so a finished countdown leaves the timer full for the
		// next charge.
		waitTimer = maxTimer;
	}

	public final boolean isReady() {
		return state == STATE_INVALID;
	}

	public final void setReady(boolean flag) {
		state = flag ? (byte) STATE_INVALID : (byte) STATE_SELECTED;
	}

	public final void tick(long dt) {
		anim.update(dt);
		if (isCharging()) {
			// Counts down by dt; at zero or below, setCharging(false) returns the card to
			// SELECTED.
			waitTimer -= dt;
			if (waitTimer <= 0) {
				setCharging(false);
			}
		}
	}

	private static int maxTimerOf(byte type) {
		for (int i = 0; i < heroTable.length; i++) {
			if (heroTable[i][0] == type) {
				return heroTable[i][6] * 1000;
			}
		}
		throw new RuntimeException("Unsupported hero type : " + type);
	}

	public final boolean isSameType(HeroCard other) {
		return heroType == other.heroType;
	}

	public final int getPrice() {
		// Halved by shift when the bonus is active, so an odd price rounds down: 75 becomes 37.
		return PlayerData.hasRechargeBonus() ? price >> 1 : price;
	}
	
	public final int getNameText() {
		// Item cards have no name or hint text and return -1.
		return unitFlag ? -1 : Hero.getNameText(heroType);
	}
	
	public final int getHintText() {
		return unitFlag ? -1: Hero.getHintText(heroType);
	}
}
