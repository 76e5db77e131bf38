/*
 * Runs one lane enemy. The constructor picks a sprite sheet and sets size, hit points, damage,
 * attack style and step timing, either from the EnemyData stats table or, for type 17, from fixed
 * values. Each tick, update moves the enemy left in timed steps, asks the game for a target with
 * findTarget, and drives a state machine per attack style whose states are frame offsets from
 * baseState. takeDamage lowers hp and either starts a tinted hit flash that halves the enemy's
 * clock, or picks a death frame and, for most deaths, a falling arc; every removal goes through
 * game.removeEnemy. moveTo starts a timed straight-line move, and while it runs it replaces the
 * attack logic in update.
 */
package com.jaldania.pvz;

import com.jaldania.engine.Draw;
import com.jaldania.engine.Entity;
import com.jaldania.engine.ImageLoader;
import com.jaldania.engine.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemies advance by lowering x. stepForward and the forward moveTo targets subtract from x, while
 * the dying arc adds to it.
 */
public class Enemy extends Entity implements EnemyData{
    protected GameCanvas game;
    /**
     * Time on the enemy's own clock since the last animation change, step or hit. playAnimation
     * and stepForward reset it, and so does takeDamage except for type 16. It keeps counting
     * during moves and is halved during a flash.
     */
    protected int stateTimer;
	byte type;
	//攻击样式
	byte attackStyle;
    /**
     * Time between steps, derived as 10000 / table speed. It keeps this default of 500 when the
     * table speed is 0.
     */
    private int moveInterval = 500;
	protected Sprite anim;
    /**
     * Shared by every enemy that uses the common sheet. It is filled once, from the first such
     * sprite, and hitImage is its tinted copy that paint swaps in during a flash.
     */
    private static Image normalImage;
    private static Image hitImage;


	

	/**
	 * Set by moveTo. While it is true, update interpolates the position and skips all attack
	 * logic.
	 */
	private boolean moving = false;

	/**
	 * Arrival actions for the current move. removeOnArrive is overwritten by every moveTo call,
	 * while landOnArrive is cleared only on arrival.
	 */
	private boolean removeOnArrive = false;
	private boolean landOnArrive = false;
	/**
	 * Offset and start point of the current move. The position is recomputed from these each tick,
	 * so a new moveTo restarts from wherever the enemy stands.
	 */
	private int dx;
	private int dy;
	private int startX;
	private int startY;
    private int moveElapsed;
    /**
     * Every move takes 1000 units whatever its length, so a 60-pixel move runs faster than a
     * 29-pixel one.
     */
    private int moveDuration = 1000;
	

	
    /**
     * First frame of this type in its sheet. Every state is an offset from it, for example +1 is
     * the walk loop in most styles.
     */
    protected byte baseState;
    private short damage;
    protected short hp;
	/**
	 * Holds the table rate only briefly, inside the constructor and the speed-reload steps.
	 * Everywhere else it is the number of pixels moved per step.
	 */
	short speed;
    /**
     * Refreshed from game.findTarget on every non-moving tick before the style switch, so it can
     * change or become null between ticks.
     */
    private Attachment target;

    /**
     * Set only by a non-lethal style 1 hit on a type outside 14 to 17. While it is set, update
     * halves deltaTime until flashTime passes flashDuration.
     */
    private boolean hitFlash;
    private int flashTime;
    private int flashDuration = 10000;

    /**
     * True during the falling arc. update then only moves the enemy and removes it once y reaches
     * 320.
     */
    private boolean dying;
    private int fallSpeedX;
    private int fallSpeedY;


    /**
     * Marks the first leg of the two-leg hop started by startRetreat.
     */
    private boolean retreating;
	/**
	 * Keeps the style 8 carry trigger to once per enemy.
	 */
	private boolean spawned;
    /**
     * Copy of the cell lifted by style 7. paint draws it below the sprite for type 11.
     */
    private Attachment carried;

	/**
	 * Both boxes are reused arrays. Each call overwrites and returns the same array, so a caller
	 * that keeps the reference sees later values.
	 */
	private int[] hitBoxFull=new int[4];
	private int[] hitBoxHalf=new int[4];

	/**
	 * Throws RuntimeException for a type that is not 17 and has no stats row, or whose row matches
	 * but is not listed in the frame switch.
	 */
	public Enemy(GameCanvas g,byte type,int id,int row) {
        if(anim == null){
            if (type == 14) {
                anim = new Sprite("/car.dat", "/car.png");
            } else if (type == 16) {
                anim = new Sprite("/boss.dat", "/boss.png");
            } else if (type == 15) {
                anim = new Sprite("/giant.dat", "/giant.png");
            } else if (type == 17) {
                anim = new Sprite("/effect.dat", "/effect.png");
            } else {
                anim = new Sprite("/enemy.dat", "/enemy.png");
                // Only the common sheet is tinted, and only once. Types 14 to 17 never get
                // hitFlash set, so paint never swaps images on their own sheets.
                if (normalImage == null) {
                    normalImage = anim.getImage();
                    hitImage = ImageLoader.tint(normalImage, 0xFF, 0x32);
                }
            }
        }
        this.game=g;
		this.id=id;
        super.row =row;
        // width feeds the hit boxes and the retreat hop, so changing it moves both.
        if (type == 14) {
            super.width = 50;
            height = 40;
        } else if (type == 15) {
            super.width = 60;
            height = 40;
        } else if (type == 16) {
            super.width = 60;
            height = 40;
        } else if (type == 17) {
            super.width = 50;
            height = 50;
        } else {
            super.width = 20;
            height = 35;
        }
        this.type = type;
        // Type 17 returns before the table loop, so it needs no stats row here. getDescText,
        // however, still looks its type up in the table.
        if (this.type == 17) {
            System.out.println(id);
            x -= 20;
            y -= 5;
            hp = 90;
            baseState = 3;
            damage = 99;
            attackStyle = 0;
            speed = 100;
            if (speed != 0) {
                // Fixed values for type 17 instead of a table row. moveInterval becomes 10000 /
                // 100 = 100, and the step size is then set to 2 pixels.
                moveInterval = 10000 / speed;
            }
            speed = 2;
            anim.markLoaded(true);
            anim.setFrame(baseState);
            return;
        }
        byte rt = this.type;
        // Stats row layout as read here: [0] type, [2] description text, [3] attack style, [4] hp,
        // [5] speed, [6] damage, [7] interval in hundreds. A type missing from the table throws
        // below.
        for (int i = 0; i < EnemyData.stats.length; i++) {
            if (EnemyData.stats[i][0] == rt) {
                hp = (short) EnemyData.stats[i][4];
                // first animation frame of each enemy type
                switch (rt) {
                    case 0:
                        this.baseState = 0;
                        break;
                    case 1:
                        this.baseState = 5;
                        break;
                    case 2:
                        this.baseState = 10;
                        break;
                    case 3:
                        this.baseState = 15;
                        break;
                    case 4:
                        this.baseState = 20;
                        break;
                    case 5:
                        this.baseState = 25;
                        break;
                    case 6:
                        this.baseState = 30;
                        break;
                    // Frame spacing differs per type: type 7 starts at 36, so its +1 state is
                    // frame 37.
                    case 7:
                        this.baseState = 36;
                        break;
                    case 8:
                        this.baseState = 41;
                        break;
                    case 9:
                        this.baseState = 48;
                        break;
                    case 10:
                        this.baseState = 55;
                        break;
                    case 11:
                        this.baseState = 60;
                        break;
                    case 12:
                        this.baseState = 63;
                        break;
                    case 13:
                        this.baseState = 69;
                        break;
                    case 14:
                        this.baseState = 0;
                        break;
                    case 15:
                        this.baseState = 0;
                        break;
                    case 16:
                        this.baseState = 0;
                        break;
                    default:
                        throw new RuntimeException("Unsupported enemy type : " + rt);

                }
                // Each lookup rescans the table, and the outer loop has already matched this type.
                damage = lookupDamage(type);
                lookupInterval(type);
                attackStyle = lookupAttackStyle(type);
                speed = lookupSpeed(type);
                // The zero check avoids a division by zero and leaves the default interval of 500.
                if (speed != 0) {
                    moveInterval = 10000 / speed;
                }
                // From here speed no longer holds the table rate. stepForward uses it as the
                // pixels moved per step. The rate only survives as moveInterval: a rate of 20
                // gives 10000 / 20 = 500 between steps.
                speed = 1;
                anim.markLoaded(true);
                anim.setFrame(baseState);
                return;
            }
        }
        // Reached only when no table row carries this type.
        throw new RuntimeException("Unsupported enemy type : " + rt);
	}


    /**
     * Returns null while GameCanvas.checkKey0() is true, so callers must handle null. Otherwise
     * the box ends at x and its top is 33 above y: with x 100, y 200 and width 20, it covers 80 to
     * 100 and starts at 167, 35 tall.
     */
    public int[] getHitBox() {
        if (GameCanvas.checkKey0()) {
            return null;
        }
        hitBoxFull[0] = x - width;
        hitBoxFull[1] = y - 33;
        hitBoxFull[2] = width;
        hitBoxFull[3] = height;
        return hitBoxFull;
    }

    /**
     * Same top and size as getHitBox, but centred on x: with x 100 and width 20 it spans 90 to
     * 110. This box has no null case.
     */
    public int[] getHalfHitBox() {
        hitBoxHalf[0] =x - (width >> 1);
        hitBoxHalf[1] = y - 33;
        hitBoxHalf[2] = width;
        hitBoxHalf[3] = height;
        return hitBoxHalf;
    }
	public void paint(Graphics gg,int cameraX,int cameraY) {
        // The tinted image is set only for this one draw, and the shared image is put back below,
        // so other enemies on the same sheet stay untinted.
        if (hitFlash) {
            anim.setImage(hitImage);
        }
        // Type 11 gets an extra white strip drawn behind its sprite, from the top of the view down
        // to its screen y.
        if(type==11){
            Draw.fillRect(gg,x+cameraX-2,0,1,y+cameraY, 0xFFFFFF);
        }
        // The dying flag goes to paintAt together with the camera-shifted position.
        anim.paintAt(gg, x + cameraX, y + cameraY, dying);
        if( type==11){
            if(carried!=null){
                // The carried cell is drawn 30 pixels below the enemy's screen y.
                carried.drawAt(gg,x+cameraX,y+cameraY+40-10);
            }
        }
        if (hitFlash) {
            anim.setImage(normalImage);
        }
    }

    /**
     * Called on every walking tick, it fires on the first tick past the interval and resets the
     * timer to 0, dropping any overshoot. For example, with interval 500 and ticks of 300, steps
     * happen every second tick.
     */
    private void stepForward() {
        if (hitFlash) {
            // During a flash the interval is doubled on top of the halved deltaTime, so steps come
            // about four times less often. With moveInterval 500, a step every 500 units becomes
            // roughly one every 2000.
            if (stateTimer > (moveInterval << 1)) {
                x -= speed;
                stateTimer=0;
            }
        } else if (stateTimer > moveInterval) {
            x -= speed;
            stateTimer=0;
        }
    }
    /**
     * Empty hook run when a moveToAndDie move lands, just after the screen shake. Subclasses can
     * override it.
     */
    protected void onDeparture(){}

	public void update(long deltaTime) {
        // The flash clock uses the unhalved delta, so a flash lasts 10000 units of real time while
        // the enemy itself runs at half speed.
        if (hitFlash) {
            flashTime += deltaTime;
            if (flashTime > flashDuration) {
                flashTime = 0;
                hitFlash = false;
            }
            // Halving the delta slows stateTimer and the sprite animation alike.
            deltaTime >>= 1;
        }
		stateTimer += deltaTime;
		// The frame is read before anim.update, so the dispatch below acts on the state the enemy
		// entered the tick with.
		int currentFrame = anim.getFrame();
		anim.update(deltaTime);
        // Example arc: fallSpeedY starts at -20 and gains 2 per tick, so the enemy rises 20+18+…+2
        // = 110 pixels over 10 ticks and then falls, while drifting 8 pixels right per tick. No
        // attack or move logic runs while dying.
        if (dying) {
            x += fallSpeedX;
            y += fallSpeedY;
            fallSpeedY += 2;
            anim.rotateLeft();
            if (y >= 320) {
                dying = false;
                game.removeEnemy(this);
            }
        } else if (moving) {
            // Clamping to moveDuration makes the final position land exactly on the target.
            this.moveElapsed = (int) Math.min(this.moveElapsed + deltaTime, moveDuration);
            // The position is recomputed from the start point on every tick rather than stepped.
            // Multiplying before dividing keeps integer precision: with dx = -60 and 500 of 1000
            // elapsed, x is startX - 30.
            x =startX + this.dx * this.moveElapsed / this.moveDuration;
            y =this.startY + this.dy * this.moveElapsed / this.moveDuration;

            if (moveElapsed >= moveDuration) {
                // The second leg moves half the width further left and back down 33 pixels,
                // returning the enemy to its row height past the target.
                if (retreating) {
                    retreating = false;
                    // This is the second leg of a retreat. The early return skips the arrival
                    // checks below, so removeOnArrive and landOnArrive only take effect when
                    // this new move finishes.
                    moveTo(this.x - (width >> 1), y + 33, false);
                    return;
                }
                // With removeOnArrive set, arriving removes the enemy from the game. The case 7
                // lift-off uses this.
                if (removeOnArrive) {
                    this.game.removeEnemy(this);
                    removeOnArrive = false;
                }
                if (landOnArrive) {
                    game.startShake();
                    onDeparture();
                    landOnArrive = false;
                }
                // Attack logic resumes next tick in whatever frame was set before the move.
                moving = false;
                return;
            }
        } else {
            // Type 17 skips the animation states. It steps 2 pixels every 100 units, and on every
            // tick that finds a target it applies its damage of 99.
            if (type == 17) {
                if (stateTimer > moveInterval) {
                    stepForward();
                }
                target = game.findTarget(this, id);
                if (target != null)
                    target.applyDamage(damage);
                return;
            }
            this.target = this.game.findTarget(this, id);

            // Each style is a state machine keyed on the frame offset. A state usually returns
            // after calling playAnimation. Offsets with empty branches are the looping death
            // frames, which wait for the dying arc to remove the enemy.
            switch (attackStyle) {

                // Styles 0 and 1: +0 leads to the +1 walk. At +1, an active target starts the +2
                // one-shot attack, whose damage lands only when the frame finishes and the target
                // is still active. +3 and +4 are death frames.
                case 0:
                case 1: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        if (target != null && target.isActive()) {
                            // A target flagged returning makes the enemy hop past it instead of
                            // attacking.
                            if (target.returning) {
                                startRetreat();
                                return;
                            }
                            playAnimation(baseState + 2, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 2) {
                        //attacking
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isActive()) {
                                this.target.applyDamage(this.damage);
                            }
                            playAnimation(baseState + 1, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 3) {

                    } else if (currentFrame == baseState + 4) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 2 walks on +1 until its first attack and on +2 afterwards. canBeHit is
                // false during +1, so the enemy cannot be hit until it has attacked once.
                case 2: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1 || currentFrame == baseState + 2) {
                        if (this.target != null && this.target.isActive()) {
                            playAnimation(baseState + 3, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 3) {
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isActive()) {
                                this.target.applyDamage(this.damage);
                            }

                            playAnimation(baseState + 2, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 4) {

                    } else if (currentFrame == baseState + 5) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 3 attacks once. When +2 finishes it damages the cell in its column through
                // game.hitCell, provided the target is still active. It then spawns an effect,
                // shakes the screen and plays +4, which removes it when done.
                case 3: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        if (target != null && target.isActive()) {
                            if (target.returning) {
                                startRetreat();
                                return;
                            }
                            playAnimation(baseState + 2, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 2) {
                        if (anim.isFinished()) {
                            if (target != null && target.isActive()) {

                                game.hitCell(id, GameCanvas.columnOf(x), damage);
                            }
                            EffectSpawner.spawn(0, x, y);
                            game.startShake();
                            playAnimation(baseState + 4, false);
                            return;
                        }
                    } else if (currentFrame == baseState + 3) {

                    } else if (currentFrame == baseState + 4) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 4 has two walk phases. A target whose plant is in category 14 switches it
                // from the +1 walk to the +2 walk, marks that target returning, and reloads the
                // step interval from type 0's speed.
                case 4: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        if (target != null) {
                            if (target.plant != null && Plant.categoryOf(target.plant.getKind()) == 14
                                    && !target.returning) {
                                playAnimation(baseState + 2, true);
                                this.target.returning = true;
                                // The new interval comes from type 0's stats row, not this enemy's
                                // row, and the step size goes back to 1 pixel.
                                speed = lookupSpeed(0);
                                if (speed != 0) {
                                    moveInterval = 10000 / speed;
                                }
                                speed = 1;
                                return;
                            } else if (target.isActive()) {
                                if (target.returning) {
                                    startRetreat();
                                    return;
                                }
                                playAnimation(baseState + 3, false);
                                return;
                            }
                            stepForward();
                            return;
                        }
                        stepForward();
                    } else if (currentFrame == baseState + 2) {
                        if (target != null && target.isActive()) {
                            if (target.returning) {
                                startRetreat();
                                return;
                            }
                            playAnimation(baseState + 4, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 3) {
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isActive()) {
                                this.target.applyDamage(this.damage);
                            }
                            playAnimation(baseState + 1, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 4) {
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isActive()) {
                                this.target.applyDamage(this.damage);
                            }
                            playAnimation(baseState + 2, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 5) {

                    } else if (currentFrame == baseState + 6) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 5: on reaching any target it plays the +3 one-shot during a move, then
                // walks on +2 at type 0's rate and attacks with +4.
                case 5: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        if (this.target != null) {
                            if (this.target.isLocked()) {
                                playAnimation(baseState + 3, false);
                                // A locked target is passed by moving 49 pixels further left
                                // during the +3 animation.
                                this.moveTo(this.x - 29 - 20, this.y, false);
                                return;
                            }
                            playAnimation(baseState + 3, false);
                            // A zero-length move acts as a pause of moveDuration, because update
                            // skips attack logic while moving.
                            moveTo(x, y, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 2) {
                        if (target != null && target.isActive()) {
                            if (target.returning) {
                                startRetreat();
                                return;
                            }
                            playAnimation(baseState + 4, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 3) {
                        if (anim.isFinished()) {
                            playAnimation(baseState + 2, true);
                            speed = lookupSpeed(0);
                            if (speed != 0) {
                                moveInterval = 10000 / speed;
                            }
                            speed = 1;
                            return;
                        }
                    } else if (currentFrame == baseState + 4) {
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isActive()) {
                                this.target.applyDamage(this.damage);
                            }
                            playAnimation(baseState + 2, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 5) {

                    } else if (currentFrame == baseState + 6) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 6: behind a locked target it waits and hops 29 pixels left once stateTimer
                // passes 2000. Because stateTimer is reset after each hop, hops are spaced by 2000
                // plus the move time.
                case 6: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        if (this.target != null) {
                            if (this.target.isLocked()) {
                                if (stateTimer > 2000) {
                                    moveTo(x - 29, y, false);
                                    stateTimer = 0;
                                    return;
                                }
                                // The break ends the tick without stepping, so the enemy stays in
                                // place until the next hop.
                                break;
                            }
                            if (target.isActive()) {
                                playAnimation(baseState + 2, false);
                                return;
                            }
                            stepForward();
                            return;
                        }
                        stepForward();
                    } else if (currentFrame == baseState + 2) {
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isActive()) {
                                this.target.applyDamage(this.damage);
                            }
                            playAnimation(baseState + 1, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 3) {

                    } else if (currentFrame == baseState + 4) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 7 asks for a target by row rather than by enemy, and its states run only
                // while it is not moving.
                case 7: {
                    target = game.findTarget(row, id);
                    if (currentFrame == baseState) {
                        anim.setLooping(false);
                        // Looping is turned off each tick on +0 so the intro plays once. Descent
                        // starts only after the intro finishes and while speed is non-zero.
                        if (anim.isFinished() && speed != 0) {
                            playAnimation(baseState + 1, true);
                            if (target != null && target.locked) {
                                // The descent is 40 pixels over a locked target and 60 otherwise,
                                // and the +1 hover then waits 1000 units before the grab.
                                moveTo(x, y + 40, false);
                                return;
                            }
                            moveTo(x, y + 60, false);
                            return;
                        }
                    } else if (currentFrame == baseState + 1) {
                        if (stateTimer > 1000) {
                            playAnimation(baseState + 2, false);
                            return;
                        }
                    } else if (currentFrame == baseState + 2) {
                        if (anim.isFinished()) {
                            if (target != null) {
                                // The cell can be carried unless it is locked. An overlay alone
                                // makes it carryable; otherwise the plant's kind must be in the
                                // listed set, and an empty cell is not carried.
                                boolean canCarry;
                                if (target.locked) {
                                    canCarry = false;
                                } else if (target.overlay != null) {
                                    canCarry = true;
                                } else if (target.plant != null) {
                                    byte kind = target.plant.getKind();
                                    if (kind != 0 && kind != 1 && kind != 2 && kind != 3 && kind != 4 && kind != 7
                                            && kind != 11 && kind != 12 && kind != 13 && kind != 16 && kind != 27) {
                                        canCarry = false;
                                    } else {
                                        canCarry = true;
                                    }
                                } else {
                                    canCarry = false;
                                }
                                if (canCarry) {
                                    // The new Attachment gets copies of the plant and overlay, so
                                    // the carried image does not follow later changes to the cell.
                                    Attachment copy = new Attachment(target.attachType, target.attachId, target.attachRow, target.attachFlag);
                                    if (target.plant != null) {
                                        copy.plant = target.plant.getCopy();
                                    }
                                    if (target.overlay != null) {
                                        copy.overlay = target.overlay.getCopy();
                                    }
                                    carried = copy;
                                    byte kind2;
                                    if (target.plant != null) {
                                        kind2 = target.plant.getKind();
                                    } else {
                                        kind2 = -1;
                                    }
                                    // The plant leaves the cell only for the listed kinds. Kind 22
                                    // is cleared here, but can only reach this point when an
                                    // overlay made the cell carryable.
                                    if (kind2 == 0 || kind2 == 1 || kind2 == 2 || kind2 == 3 || kind2 == 4 || kind2 == 7
                                            || kind2 == 11 || kind2 == 12 || kind2 == 13 || kind2 == 16
                                            || kind2 == 22 || kind2 == 27) {
                                        target.plant = null;
                                    }
                                    // The overlay is always cleared and the returning flag reset,
                                    // even when the plant stays in the cell.
                                    target.overlay = null;
                                    target.returning = false;
                                }
                            }
                            // The enemy rises 60 pixels and is removed on arrival, whether or not
                            // it lifted anything.
                            moveTo(x, y - 60, true);
                            return;
                        }
                    }
                    break;
                }
                // Style 8: the first time its target reports firing, it calls game.triggerCarry,
                // spawns four effects and plays the +3 one-shot, which returns to walking.
                case 8: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        // spawned is never cleared, so later firing targets are handled as
                        // ordinary attacks.
                        if (target != null && target.isFiring() && !spawned) {
                            spawned = true;
                            game.triggerCarry(id, x);
                            EffectSpawner.spawn(6, x, y);
                            EffectSpawner.spawn(6, x, y);
                            EffectSpawner.spawn(6, x, y);
                            EffectSpawner.spawn(6, x, y);
                            playAnimation(baseState + 3, false);
                            return;
                        } else if (target != null && target.isActive()) {
                            if (target.returning) {
                                startRetreat();
                                return;
                            }
                            playAnimation(baseState + 2, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 2) {
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isActive()) {
                                this.target.applyDamage(this.damage);
                            }
                            playAnimation(baseState + 1, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 3) {
                        if (anim.isFinished()) {
                            playAnimation(baseState + 1, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 4) {

                    } else if (currentFrame == baseState + 5) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 9 follows the style 0/1 cycle, with +3 a one-shot that returns to walking
                // when it finishes.
                case 9: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        if (target != null && target.isActive()) {
                            if (target.returning) {
                                startRetreat();
                                return;
                            }
                            playAnimation(baseState + 2, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 2) {
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isActive()) {
                                this.target.applyDamage(this.damage);
                            }

                            playAnimation(baseState + 1, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 3) {
                        if (anim.isFinished()) {
                            playAnimation(baseState + 1, true);
                        }
                    } else if (currentFrame == baseState + 4) {

                    } else if (currentFrame == baseState + 5) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 10: a target plant of kind 6 starts the +2 frame, which also serves as
                // death and removes the enemy when it finishes.
                case 10: {
                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        if (this.target != null) {
                            if (this.target.plant != null && this.target.plant.getKind() == 6) {
                                playAnimation(baseState + 2, false);
                                return;
                            }
                            // A firing target takes damage on every tick, with no attack
                            // animation, as long as this state holds.
                            if (this.target.isFiring()) {
                                this.target.applyDamage(this.damage);
                                return;
                            }
                            stepForward();
                            return;
                        }
                        stepForward();
                    } else if (currentFrame == baseState + 2) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
                // Style 11 attacks only a firing target, and shakes the screen on each hit it
                // lands.
                case 11: {

                    if (currentFrame == baseState) {
                        playAnimation(baseState + 1, true);
                        return;
                    } else if (currentFrame == baseState + 1) {
                        if (target != null && target.isFiring()) {
                            playAnimation(baseState + 2, false);
                            return;
                        }
                        stepForward();
                        return;
                    } else if (currentFrame == baseState + 2) {
                        if (anim.isFinished()) {
                            if (this.target != null && this.target.isFiring()) {
                                this.target.applyDamage(this.damage);
                                game.startShake();
                            }
                            playAnimation(baseState + 1, true);
                            return;
                        }
                    } else if (currentFrame == baseState + 3) {
                        if (anim.isFinished()) {
                            game.removeEnemy(this);
                        }
                    }
                    break;
                }
            }

        }
	}

    /**
     * The hop goes up 33 pixels and left by (width + 29) / 2: for width 20 that is 24. The second
     * leg in update adds another 10, so the enemy lands 34 pixels further left. retreating is set
     * after moveTo, which does not touch it.
     */
    private void startRetreat() {
        moveTo(x - (width + 29 >> 1), y - 33, false);
        retreating = true;
    }

    /**
     * Resetting stateTimer here makes every timed wait, such as the 1000-unit hover or the
     * 2000-unit hop, count from the frame change.
     */
    public final void playAnimation(int frame,boolean loop){
		anim.setFrame(frame);
		anim.setLooping(loop);
        stateTimer=0;
	}


    public void takeDamage(int amount, int style) {
        // A kill happens only once: hp at or below zero also blocks the money drop and death frame
        // a second time.
        if (hp <= 0) {
            // Already dying: a later hit gives no second kill.
            return;
        }
        // For type 16, hits do not reset the timer, so they do not delay its next step.
        if (this.type != 16) {
            stateTimer = 0;
        }
        this.hp -= amount;
        // The damage number and the hit effect appear for every hit, including the lethal one.
        DamageDisplay.show(amount,x,y);
        EffectSpawner.spawn(2, x, y);
        if (hp <= 0) {
            if (type == 17) {
                game.removeEnemy(this);
                return;
            }
            // Money drops on every kill except type 17, which is removed at once.
            this.game.dropMoney(this.x, this.y);
            // A style 2 kill clears any flash so the death frame draws with the normal image.
            if (style == 2) {
                hitFlash = false;
            }
            // The death frame matches update's states. A style 2 kill picks the one-shot frame
            // that update removes when it finishes; other kills pick the looping frame and rely on
            // the fall.
            switch (this.attackStyle) {

                case 0:
                case 1:
                    if (style == 2) {
                        playAnimation(baseState + 4, false);
                        break;
                    }
                    playAnimation(baseState + 3, true);
                    break;

                case 2:
                    if (style == 2) {
                        playAnimation(baseState + 5, false);
                        break;
                    }
                    playAnimation(baseState + 4, true);
                    break;

                case 3:
                    if (style == 2) {
                        playAnimation(baseState + 4, false);
                        break;
                    }
                    playAnimation(baseState + 3, true);
                    break;

                case 4:
                case 5:
                    if (style == 2) {
                        playAnimation(baseState + 6, false);
                        break;
                    }
                    playAnimation(baseState + 5, true);
                    break;

                case 6:
                    if (style == 2) {
                        playAnimation(baseState + 4, false);
                        break;
                    }
                    playAnimation(baseState + 3, true);
                    break;

                case 8:
                case 9:
                    if (style == 2) {
                        playAnimation(baseState + 5, false);
                        break;
                    }
                    playAnimation(baseState + 4, true);
                    break;

                // Styles 10 and 11 have a single one-shot death frame, whatever the hit style.
                case 10:
                    playAnimation(baseState + 2, false);
                    break;

                case 11:
                    playAnimation(baseState + 3, false);
                    break;

            }
            // Most non-style-2 kills start the arc: 8 pixels right per tick and an upward start of
            // 20, excluding types 14, 15 and 16.
            if (style != 2 && type != 14 && type != 16 && type != 15) {
                if (!dying) {
                    this.dying = true;
                    fallSpeedX = 8;
                    fallSpeedY = -20;
                }
                return;
            }
        } else if (style == 1) {
            if (type != 17 && type != 14 && type != 16 && type != 15 && !hitFlash) {
                hitFlash = true;
            }
            flashTime = 0;
        }
    }

    /**
     * On arrival it shakes the screen and runs onDeparture. removeOnArrive is false, so this move
     * does not remove the enemy.
     */
    public final void moveToAndDie(int targetX, int targetY){
        landOnArrive = true;
        moveTo(targetX, targetY, false);
    }

    /**
     * The move is measured from the current position: at x 100, moveTo(40, y, …) stores dx -60,
     * reaches x 70 after 500 units and x 40 at 1000.
     */
    public final void moveTo(int targetX, int targetY, boolean removeOnArrive){
        moving = true;
        dx = targetX - x;
        dy = targetY - y;
        startX = x;
        startY = y;
        moveElapsed = 0;
        this.removeOnArrive = removeOnArrive;
    }

	
	/**
	 * All lookups scan the stats rows linearly by column 0 and throw for an unknown type.
	 */
	private static short lookupDamage(int t){
		for(int i=0;i<stats.length;i++){
			if((int)stats[i][0]==t){
				return (short)stats[i][6];
			}
		}
	    throw new RuntimeException("Unsupported enemy type : "+t);
	}
	/**
	 * Column 7 is stored in hundreds: a value of 5 gives 500.
	 */
	private static short lookupInterval(int t){
		for(int i=0;i<stats.length;i++){
			if((int)stats[i][0]==t){
				return (short)(stats[i][7]*100);
			}
		}
	    throw new RuntimeException("Unsupported enemy type : "+t);
	}
	private static short lookupSpeed(int t){
		for(int i=0;i<stats.length;i++){
			if((int)stats[i][0]==t){
				return (short)stats[i][5];
			}
		}
	    throw new RuntimeException("Unsupported enemy type : "+t);
	}
	private static byte lookupAttackStyle(int t){
		for(int i=0;i<stats.length;i++){
			if((int)stats[i][0]==t){
				return (byte)stats[i][3];
			}
		}
	    throw new RuntimeException("Unsupported enemy type : "+t);
	}



    /**
     * Style 7 enemies can never be hit. Style 2 enemies cannot be hit while in their first walk
     * frame.
     */
    public final boolean canBeHit(){
        if ((attackStyle == 2 && anim.getFrame() == baseState + 1) || attackStyle == 7) {
            return false;
        }
        return true;
	}
    
    /**
     * Returns column 2 of the type's row. A type 17 enemy needs a table row here, even though its
     * constructor does not read one.
     */
    public final byte getDescText(){
		for(int i=0;i<stats.length;i++){
			if((int)stats[i][0]==type){
				return (byte)stats[i][2];
			}
		}
	    throw new RuntimeException("Unsupported enemy type : "+type);
	}

	

	
}
