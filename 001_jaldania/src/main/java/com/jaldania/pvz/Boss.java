/*
 * Runs a boss zombie as a timed state machine. update moves the state byte through 0 to 5 using
 * stateTime. moveAndAttack handles the end of the moves made in states 1 and 2 by teleporting the
 * boss and switching to state 4. draw, getBoundingBox and spawnAttacks read the same byte to
 * decide what is shown, what can be hit and what is summoned. From idle state 0 the boss picks, at
 * random, either a single-lane attack (state 1) or a centre attack (state 2). That attack either
 * times out back toward idle or finishes its move, which leads through state 4 to state 5, where
 * the boss is removed.
 */
package com.jaldania.pvz;

public final class Boss extends Zombie implements Renderable
{

    private com.jaldania.engine.Animation animation;
    private int savedX; // position of the zombie sprite while the boss animation is shown
    private int savedY;
    private byte state; // boss state
    private boolean attacking;
    private int[] hitBox; // empty collision box
    private int[] bounds; // boss' bounding box
    /**
     * Zombie types that spawnAttacks picks from at random in state 2; the one type picked is
     * spawned in every one of the five lanes.
     */
    private static byte[] attackTypes = new byte[]
    {
        0, 1, 2, 3, 4, 7, 8, 9, 10, 12
    };
    private int attackIndex; // lane picked for the summon

    /**
     * Starts idle in state 0, with the zombie sprite on action 0 and the looping boss animation on
     * action 1. The saved position 168, -27 is the same point moveAndAttack jumps to when a state
     * 1 move ends.
     */
    public Boss(GameCanvas canvas, byte type, int lane, int column)
    {
        super(canvas, type, lane, column);
        savedX = 168;
        savedY = -27;
        state = 0;
        attacking = false;
        hitBox = new int[4];
        bounds = new int[4];
        attackIndex = 0;
        sprite.setAction(0);
        animation = new com.jaldania.engine.Animation("/boss.dat", "/boss.png");
        animation.setLoop(true);
        animation.setAction(1);
    }

    /**
     * Zeroing stateTime makes every timeout that update checks count from the moment the new state
     * was entered.
     */
    private void setState(byte state)
    {
        this.state = state;
        stateTime = 0;
    }

    public final void draw(javax.microedition.lcdui.Graphics g, int offsetX, int offsetY)
    {
        // Every state draws 40 px to the right of the given offset.
        offsetX += 40;
        switch (state)
        {
            case 1:
            case 0:
                sprite.draw(g, x + offsetX, y + offsetY);
                break;
            case 4: // case 2/3/4 draw the boss animation along with the zombie sprite
            case 3:
            case 2:
                // The animation is drawn at x, y, while the zombie sprite stays at the position
                // saved before the teleport.
                animation.draw(g, x + offsetX, y + offsetY);
                sprite.draw(g, savedX + offsetX, savedY + offsetY);
                break;
            case 5:
                sprite.draw(g, x + offsetX, y + offsetY);
                break;
            default:
                break;
        }
    }

    public final void moveAndAttack(int dx, int dy)
    {
        // Movement and arrival handling run only in states 1 and 2; in any other state this call
        // does nothing.
        if (state != 2 && state != 1)
            return;
        super.moveAndAttack(dx, dy);
        // A distanceLeft of zero or less means the move started by moveTowards has ended. The boss
        // then saves where it stands, jumps to a fixed start point, begins a new move and enters
        // state 4.
        if (distanceLeft <= 0)
        {
            if (this.state == 2)
            {
                savedX = x;
                savedY = y;
                x = 126;
                y = -87;
                // The x passed here is the 126 just assigned, so this is a straight vertical move
                // down to y 109.
                moveTowards(x, 109);
            }
            else if (this.state == 1)
            {
                savedX = x;
                savedY = y;
                x = 168;
                y = -27;
                moveTowards(126, 109);
            }
            setState((byte)4);
        }
        return;
    }

    public final int[] getCollisionBox()
    {
        // Returns the same fixed 1 by 1 box at -1, -1 on every call, refilling the shared hitBox
        // array.
        hitBox[0] = -1;
        hitBox[1] = -1;
        hitBox[2] = 1;
        hitBox[3] = 1;
        return hitBox;
    }

    public final int[] getBoundingBox()
    {
        switch (state)
        {
            case 2: // only hittable while moving in states 1 and 2
            case 1:
                // The box is centred horizontally on x and starts 21 px above y. The array is
                // reused, so a caller's copy changes on the next call.
                bounds[0] = x - (width >> 1);
                bounds[1] = y - 21;
                bounds[2] = width;
                bounds[3] = height;
                break;
            default:
                bounds[0] = -1;
                bounds[1] = -1;
                bounds[2] = 1;
                bounds[3] = 1;
                break;
        }
        return bounds;
    }

    protected final void spawnAttacks()
    {
        if (state == 2)
        {
            // Util.random(attackTypes.length) serves as an index into the ten types; the chosen
            // type is spawned in lanes 0 to 4, all in column 7.
            byte attack = attackTypes[com.jaldania.engine.Util.random(attackTypes.length)];
            for (int i = 0; i < 5; i++)
                game.spawnZombie(attack, i, 7);
        }
        else if (state == 1)
            game.spawnZombie((byte)17, attackIndex, 7);
        return;
    }

    public final void update(long delta)
    {
        super.update(delta);
        switch (state)
        {
        // Idle: after 8 seconds, a coin flip chooses between the lane attack (state 1) and the
        // centre attack (state 2).
        case 0:
            if (stateTime > 8000L)
            {
                if (com.jaldania.engine.Util.random(2) < 1) // random
                {
                    attackIndex = com.jaldania.engine.Util.random(5); // random lane
                    // The target y is the lane index times 28; for example, lane 3 moves the boss
                    // to y 84.
                    moveTowards(x, attackIndex * 28);
                    setState((byte)1);
                }
                else
                {
                    savedX = x;
                    savedY = y;
                    x = 168;
                    y = -80;
                    // The boss is moved into lane 2 before it jumps to 168, -80 and heads for 126,
                    // 56.
                    game.setZombieLane(this, 2);
                    moveTowards(126, 56);
                    setState((byte)2);
                }
                return;
            }
            break;
        case 1:
            if (stateTime > 10000L)
            {
                // If the lane attack has not ended its move within 10 seconds, the boss leaves
                // upward to y -140 and goes back to idle.
                leaveTo(x, -140, false);
                setState((byte)0);
                game.setZombieLane(this, attackIndex);
            }
            break;
        case 2:
            if (stateTime > 10000L)
            {
                // The centre attack times out into state 3, which after one second puts the boss
                // back at savedX, savedY in a random lane.
                leaveTo(168, -80, false);
                setState((byte)3);
                game.setZombieLane(this, com.jaldania.engine.Util.random(5));
            }
            break;
        case 3:
            if (stateTime > 1000)
            {
                x = savedX;
                y = savedY;
                setState((byte)0);
            }
            break;
        case 4:
            // After one second in state 4, the boss switches to state 5 and plays the action two
            // past actionBase once, without looping.
            if (stateTime > 1000)
            {
                setState((byte)5);
                setAction(actionBase + 2, false);
            }
            break;
        case 5:
            // Every update spawns an effect at each point the current sprite frame reports. The
            // boss is removed only after that action has finished and more than 6 seconds have
            // passed in state 5.
            int count = sprite.getPointCount();
            for (int i = 0; i < count; i++)
            {
                int ex = sprite.getPoint(i);
                int ey = sprite.getPoint(i);
                EffectPool.spawn(0, x + ex, y + ey);
            }
            if (sprite.isFinished() && stateTime > 6000)
                game.removeZombie(this);
        }
        return;
    }
}
