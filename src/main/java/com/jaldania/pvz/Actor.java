/*
 * Represents one grid cell's occupant as a stack of up to three heroes: a base hero that the
 * others stand on, a main hero and an overlay hero, with the slot picked by the hero's behavior in
 * attach. Drawing, damage and the state queries each check these slots in a fixed priority. So
 * which heroes are present decides how the cell renders, which hero absorbs hits and whether the
 * cell counts as busy, idle or grabbable. One looping animation, shared by all actors, marks cells
 * flagged done.
 */
package com.jaldania.pvz;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.jaldania.engine.GraphicsUtil;
import com.jaldania.engine.Sprite;

public class Actor extends Sprite implements HeroData {

    byte      kind;
    boolean   done;
    boolean   removed;
    boolean   lit;
    Hero      main;
    Hero      overlay;
    Hero      base;
    byte frame;
    Image[]   images;
    /**
     * Shared by every Actor; the first constructor call creates it, and later actors reuse it
     * without reloading.
     */
    private static com.jaldania.engine.Animation doneAnim;
    private GameScene scene;
    /**
     * Reused buffer returned by getBounds, so each call overwrites the values a caller got from
     * the previous call.
     */
    private int[] bounds = new int[4];

    public Actor(GameScene scene, int row, int col, byte kind) {
        // Lazy one-time load on the first construction, so later actors skip the file reads.
        if(doneAnim == null) {
            doneAnim = new com.jaldania.engine.Animation("/anis.dat", "/anis.png");
            doneAnim.setLooping(true);
            doneAnim.setSequence(85);
        }
        this.scene = scene;
        this.row = row;
        this.col = col;
        this.kind = kind;
        this.width = 29;
        this.height = 40;
    }

    /**
     * Only main and overlay are duplicated; base, done, removed, frame and images start fresh
     * in the copy.
     */
    public final Actor copy() {
        // The copy shares this actor's scene, row, column and kind.
        Actor actor = new Actor(scene, row, col, kind);
        if(main != null)
            actor.main = this.main.copy();

        if(overlay != null)
            actor.overlay = overlay.copy();

        return actor;
    }

    public final int[] getBounds() {
        bounds[0] = super.x;
        bounds[1] = super.y - 33;
        // Half the width, so with the fixed width of 29 set in the constructor this is 14.
        bounds[2] = this.width >> 1;
        bounds[3] = this.height;
        return bounds;
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        int attachY = 0;
        if(base != null) {
            base.render(g, offsetX, offsetY);
            attachY = base.getAttachY();
        }

        // Everything drawn after the base hero is shifted by its attach height so it sits on
        // top of it.
        offsetY = offsetY + attachY;
        // Only kind 4 draws from images, indexed by frame, so images must be set and frame must be
        // in range for that kind.
        if(kind == 4)
            GraphicsUtil.drawImage(g, this.images[frame], super.x + offsetX - 14, super.y - 33 + offsetY, 0);

        if(main != null)
            main.render(g, offsetX, offsetY);

        if(overlay != null)
            overlay.render(g, offsetX, offsetY);

        if(done)
            doneAnim.draw(g, super.x + offsetX, super.y + offsetY);

    }

    public final void drawShadow(Graphics g, int offsetX, int offsetY) {
        // The shadow sits on the row's ground line rather than at y, and is skipped while a
        // base hero is attached.
        if(base == null && main != null && Hero.getCategory(main.getHeroType()) != 5)
            Effects.drawShadow(g, offsetX + super.x, offsetY + GameScene.cellY(row), (byte)1);

    }

    public final void attach(Hero hero) {
        // Behavior 15 goes to base, 16 to overlay and anything else to main; whatever hero held
        // the chosen slot is replaced.
        if(Hero.getBehavior(hero.getHeroType()) == 15) {
            base = hero;
        } else {
            if(Hero.getBehavior(hero.getHeroType()) == 16) {
                overlay = hero;
            } else {
                main = hero;
            }
        }

        // Attaching any hero clears done, which stops the shared done animation from drawing on
        // this actor.
        done = false;
    }

    /**
     * Only one hero takes the hit: overlay before main, main before base.
     */
    public final void applyDamage(short damage) {
        if(overlay != null) {
            overlay.takeDamage(damage);
        } else {
            if(main != null) {
                main.takeDamage(damage);
            } else {
                if(base != null) {
                    base.takeDamage(damage);
                }
            }
        }

    }

    public final boolean isBusy() {
        // Any base or overlay hero makes the actor busy regardless of main.
        return base != null || overlay != null ? true : (main != null ? main.canAttack() : false);
    }

    public final boolean isIdle() {
        // Mirrors isBusy but asks main whether it can move; an actor with no heroes at all is not
        // idle.
        return base == null && overlay == null ? (main != null ? main.canMove() : false) : true;
    }

    public final boolean isCharging() {
        return main != null && main.getHeroType() == HERO_APPLE;
    }

    public final boolean isSwitching() {
        return main != null && Hero.getBehavior(main.getHeroType()) == BEHAVIOR_BURY && !done;
    }

    public final void markDone() {
        done = true;
    }

    public final boolean isDone() {
        return done;
    }

    public final boolean isGrabbable() {
        if(removed) {
            return false;
        } else {
            if(overlay != null) {
                return true;
            } else {
                if(this.main != null) {
                    byte heroType;
                    // A main hero of one of these listed types is grabbable; any other type is
                    // not.
                    if((heroType = this.main.getHeroType()) != 0 && heroType != 1 && heroType != 2 && heroType != 3 && heroType != 4 && heroType != 7 && heroType != 11 && heroType != 12 && heroType != 13 && heroType != 16 && heroType != 27) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    public final boolean isObstacle() {
        // Also true when there is no main hero.
        return main == null || main.getHeroType() != HERO_PLATINA;
    }

    public final boolean isLowTarget() {
        // Reports the removed flag, which also makes isGrabbable return false.
        return removed;
    }
}
