/*
 * Holds one card slot: a hero type, its cost and cooldown, and a state byte that drawCard turns
 * into background and overlays. The states are 0 after reset, 1 empty, 2 ready, 3 cooling, 4
 * normal and 5 active, and drawCard also accepts 6 for an unclipped, shaded drawing. Summon cards
 * take their cost and cooldown from SUMMON_TABLE and show a static item image. Other cards take
 * them from PLANT_TABLE and Lane and show an animation. update counts the cooldown down and
 * returns the card to state 4 when it runs out.
 */
package com.jaldania.pvz;

public final class HeroCard extends com.jaldania.engine.Sprite implements Renderable
{
    private byte state;// cool, wait, active
    private com.jaldania.engine.Animation anim; // animation shown on the card
    private static javax.microedition.lcdui.Image slotImage;
    private byte heroType;
    private int cost;
    private int timer;
    private int maxTimer; // max cooldown
    private static javax.microedition.lcdui.Image[] frameImages; // selected card overlays
    private static javax.microedition.lcdui.Image emptyImage;  // image of empty / active card
    private static javax.microedition.lcdui.Image[] itemImages;
    private static javax.microedition.lcdui.Image[] itemShades;
    private boolean summon; // used for card slots

    protected HeroCard() {
    }

    public HeroCard(byte type, boolean summon)
    {
        this.summon = summon;
        // The static images are built by whichever card is constructed first, and every later card
        // shares them.
        if (frameImages == null)
        {
            frameImages = new javax.microedition.lcdui.Image[2];
            frameImages[0] = com.jaldania.engine.Util.createShade(17, 26, 0, 40);
            frameImages[1] = com.jaldania.engine.Util.createShade(17, 26, 0, 70);
        }
        if (emptyImage == null)
            emptyImage = com.jaldania.engine.Util.loadImage("cardempty.png");
        if (anim == null)
            anim = new com.jaldania.engine.Animation("/anis.dat", "/anis.png");
        if (itemImages == null)
        {
            itemImages = new javax.microedition.lcdui.Image[4];
            itemShades = new javax.microedition.lcdui.Image[4];
            for (int i = 0; i < itemImages.length; i++)
            {
                itemImages[i] = com.jaldania.engine.Util.loadImage("item" + i + ".png");
                // Each item image gets a grey-tinted copy, which drawCard uses in state 6.
                itemShades[i] = com.jaldania.engine.Util.createTinted(itemImages[i], 0x666666, 50);
            }
        }
        if (slotImage == null)
            slotImage = anim.getImage();
        this.heroType = type;
        // Type -1 marks an empty slot: state 1, with no animation action, cost or cooldown set.
        if (this.heroType == -1)
        {
            state = 1;
            return;
        }
        state = 4;
        anim.setLoop(true);
        anim.setAction(Lane.getAction(this.heroType));
        // The tables store cooldowns in seconds, and the lookups multiply by 1000 to get
        // milliseconds, so 7 becomes 7000.
        if (this.summon)
        {
            maxTimer = getCooldownByType(type);
            cost = getCostByType(type);
        }
        else
        {
            maxTimer = getBaseCooldown(this.heroType);
            cost = Lane.getCost(this.heroType);
        }
        // With maxTimer at 1, a cooldown ends on the next update, and the overlay's divisor is
        // still nonzero.
        if (Settings.noCooldown)
            maxTimer = 1;
    }

    public final boolean isSummon()
    {
        return summon;
    }

    /**
     * Copies the summon flag, type, state, cost and maxTimer but not the running timer, and sets
     * this card's own animation to the copied type.
     */
    public final void copyFrom(HeroCard card)
    {
        summon = card.summon;
        state = card.state;
        heroType = card.heroType;
        cost = card.cost;
        anim.setLoop(true);
        anim.setAction(Lane.getAction(heroType));
        maxTimer = card.maxTimer;
    }

    /**
     * Fills the slot from the plant tables and puts it in normal state 4.
     */
    public final void setType(byte heroType)
    {
        state = 4;
        this.heroType = heroType;
        cost = Lane.getCost(this.heroType);
        anim.setLoop(true);
        anim.setAction(Lane.getAction(this.heroType));
        maxTimer = getBaseCooldown(this.heroType);
    }

    /**
     * clear leaves state 1, which still draws the empty card image. reset leaves state 0, for
     * which drawCard skips that background.
     */
    public final void clear()
    {
        state = 1;
        heroType = -1;
    }

    public final void reset()
    {
        state = 0;
        heroType = -1;
    }

    public final byte getType()
    {
        return heroType;
    }

    public final void draw(javax.microedition.lcdui.Graphics g, int x, int y)
    {
        drawCard(g, x, y, state);
    }

    public final void drawCard(javax.microedition.lcdui.Graphics g, int x, int y, byte drawState) // draws the card in the given state
    {
        // The current clip is saved so that the 17 by 26 card clip can be undone at the end; state
        // 6 neither clips nor restores.
        int cx = g.getClipX(); int cy = g.getClipY();
        int cw = g.getClipWidth(); int ch = g.getClipHeight();
        if (drawState != 6)
            g.clipRect(x, y, 17, 26);
        if (drawState != 0 && drawState != 6)
            com.jaldania.engine.Painter.drawImage(g, emptyImage, x, y, 0);
        if (heroType != -1)
        {
            if (summon)
            {
                if (drawState == 6)
                    com.jaldania.engine.Painter.drawImage(g, itemShades[typeIndex(heroType)], x, y, 0);
                else
                    com.jaldania.engine.Painter.drawImage(g, itemImages[typeIndex(heroType)], x, y, 0);
            }
            else
                anim.draw(g, x + 10, y + 17);
            // The shade covers the top of the card in proportion to the time left: a timer of 3750
            // out of a maxTimer of 7500 gives 3750 * 26 / 7500 = 13 rows.
            if (drawState == 3)
            {
                // cooldown overlay
                com.jaldania.engine.Painter.fillTiled(g, x , y
                    , 17, timer * 26 / maxTimer, frameImages[1],true);
            }
            else if (drawState == 6)
                com.jaldania.engine.Painter.fillTiled(g, x , y, 17, 26, frameImages[1], true);
            else if (drawState == 5)
                com.jaldania.engine.Painter.drawImage(g, frameImages[1], x, y, 0);
            else if (drawState == 2)
                com.jaldania.engine.Painter.drawImage(g, frameImages[0], x, y, 0);
            // In drawNumber, anchor 40 means right plus bottom, so the cost sits in the card's
            // bottom-right corner, drawn in the small 5 by 7 digits.
            if (drawState != 6)
                Hud.drawNumber(g, getCurrentCost(), x + 17, y + 26, 40,(byte)1);
        }
        if (drawState != 6)
        {
            com.jaldania.engine.Painter.drawRect(g, x, y, 16, 25, 7156513);
            g.setClip(cx, cy, cw, ch);
        }
    }

    public final void drawAnim(javax.microedition.lcdui.Graphics g, int x1, int y2)
    {
        if (heroType != -1)
            anim.draw(g, x1 + 10, 77);
    }

    /**
     * Maps the summon types 1, 2, 4 and 8 to item image indexes 0 to 3; any other type gives -1.
     */
    private static int typeIndex(byte heroType)
    {
        switch (heroType)
        {
        case 1:
            return 0;
        case 2:
            return 1;
        case 4:
            return 2;
        case 8:
            return 3;
        default:
            break;
        }
        return -1;
    }

    private static int getCooldownByType(byte type)
    {
        // Column 0 of each table row holds the type. An unknown type throws instead of returning a
        // default.
        for (int i = 0; i < Renderable.SUMMON_TABLE.length; i++)
            if (Renderable.SUMMON_TABLE[i][0] == type)
                return Renderable.SUMMON_TABLE[i][4] * 1000;

        throw new RuntimeException("Unsupported hero type : " + type);
    }

    private static int getCostByType(int heroType)
    {
        for (int i = 0; i < Renderable.SUMMON_TABLE.length; i++)
            if (Renderable.SUMMON_TABLE[i][0] == heroType)
                return Renderable.SUMMON_TABLE[i][3];

        throw new RuntimeException("Unsupported hero type : " + heroType);
    }

    public final boolean isEmpty()
    {
        if (heroType == -1)
            return true;
        return false;
    }

    public final boolean isReady()
    {
        if (state == 2)
            return true;
        return false;
    }

    public final void setReady(boolean ready)
    {
        // Clearing ready, cooling or active always falls back to normal state 4.
        state = ready ? (byte)2 : (byte)4;
    }

    public final boolean isCooling()
    {
        if (state == 3)
            return true;
        return false;
    }

    public final void setCooling(boolean isCool)
    {
        state = isCool ? (byte)3 : (byte)4;
        // timer is set to maxTimer in both cases, so a new cooldown always runs its full length.
        timer = maxTimer;
    }

    public final boolean isActive()
    {
        if (state == 5)
            return true;
        return false;
    }

    public final void setActive(boolean active)
    {
        state = active ? (byte)5 : (byte)4;
    }

    /**
     * Update card state
     */
    public final void update(long dms)
    {
        anim.update(dms);
        if (isCooling())
        {
            // dms is in milliseconds. Once the timer reaches zero or below, setCooling(false)
            // moves the card to state 4 and refills timer.
            timer = (int)(timer - dms);
            if (timer <= 0)
                setCooling(false);
        }
    }

    private static int getBaseCooldown(byte type)
    {
        for (int i = 0; i < Renderable.PLANT_TABLE.length; i++)
            if (Renderable.PLANT_TABLE[i][0] == type)
                return Renderable.PLANT_TABLE[i][6] * 1000;

        throw new RuntimeException("Unsupported hero type : " + type);
    }

    public final boolean isSameType(HeroCard card)
    {
        if (heroType == card.heroType)
            return true;
        return false;
    }

    public final int getCurrentCost()
    {
        // Halving uses a right shift, so odd costs round down: 75 becomes 37.
        if (Settings.isHalfCost())
            return cost >> 1;
        return cost;
    }

    public final int getLevel()
    {
        // Summon cards have no level, and -1 is returned for them here and in getMaxLevel.
        if (!summon)
            return Lane.getLevel(heroType);
        else
            return -1;
    }

    public final int getMaxLevel()
    {
        if (!summon)
            return Lane.getMaxLevel(heroType);
        else
            return -1;
    }
}
