/*
 * Models one lawn enemy. The constructor picks a sprite sheet, box size and stats by type: type 17
 * gets fixed values and every other type is read from HeroData.zombieTable. Each update first
 * applies any slow and adds to the timers, then runs only one of three things: a knock-back
 * flight, a timed linear glide started by startMove, or an action machine chosen by state. That
 * machine reads the current sequence as an offset from baseFrame and calls GameScene for targets,
 * damage and removal. takeDamage feeds the machine by switching to death sequences that update
 * later finishes.
 */
package com.jaldania.pvz;

import com.jaldania.engine.Animation;
import com.jaldania.engine.GraphicsUtil;
import com.jaldania.engine.EngineUtil;
import com.jaldania.engine.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Zombie extends Sprite implements HeroData {
   /**
    * The scene that supplies targets through findTarget and cellAt, removes this enemy, drops
    * coins and plays impacts.
    */
   protected GameScene lawn;
   private boolean moving = false;
   private int startX;
   private int startY;
   private int moveDx;
   private int moveDy;
   private int moveElapsed;
   /**
    * Length in milliseconds of every startMove glide. Each walkTo, retreat leg, landing and exit
    * glide takes 1000 ms whatever the distance.
    */
   private int moveDuration = 1000;
   private short attackDamage;
   protected short health;
   /**
    * Briefly holds the table speed so that moveInterval can be derived from it. After that it is
    * reused as the pixel step of advance: 1 for table types and 2 for type 17.
    */
   short speed;
   private Actor target;
   private boolean slowed;
   private int slowTimer;
   /**
    * How long a slow lasts in milliseconds, counted with the real delta before that delta is
    * halved.
    */
   private int slowDuration = 10000;
   private boolean landOnArrive = false;
   private int flySpeedX;
   private int flySpeedY;
   private boolean flying;
   private boolean removeOnArrive = false;
   private boolean returnPending;
   private boolean hasJumped;
   private Actor carriedPlant;
   /**
    * These arrays are refilled and returned by getBounds and getCenteredBounds. A caller's array
    * therefore changes on the next call and must be read before then.
    */
   private int[] bounds = new int[4];
   private int[] centeredBounds = new int[4];
   /**
    * Milliseconds between one-pixel-or-two steps, set to 10000 divided by the table speed, and
    * left at 500 when that speed is 0. Example: a table speed of 20 gives 500 ms, and a speed of
    * 50 gives 200 ms.
    */
   private int moveInterval = 500;
   /**
    * First sequence index of this type within its sheet. Every action is addressed as baseFrame
    * plus an offset.
    */
   protected byte baseFrame;
   /**
    * Milliseconds since the last step, sequence start or hit. It keeps growing during glides
    * because update adds to it before the flying and moving checks.
    */
   protected int timer;
   byte type;
   
   /**
    * Behaviour group, taken from column 3 of the table and set to 0 for type 17. It picks the
    * branch of update and the death sequences used in takeDamage.
    */
   byte state;
   
   protected Animation animation;
   private static Image normalImage;
   private static Image frozenImage;

   public Zombie(GameScene lawn, byte type, int row, int column) {
      // Types 14 to 17 load their own sheets; every other type uses the common enemy sheet.
      if(this.animation == null) {
         if(type == 14) {
            this.animation = new Animation("/car.dat", "/car.png");
         } else if(type == 16) {
            this.animation = new Animation("/boss.dat", "/boss.png");
         } else if(type == 15) {
            this.animation = new Animation("/giant.dat", "/giant.png");
         } else if(type == 17) {
            this.animation = new Animation("/effect.dat", "/effect.png");
         } else {
            this.animation = new Animation("/enemy.dat", "/enemy.png");
            // The first enemy built with the common sheet keeps that sheet's image as normalImage
            // and builds the tinted frozenImage once. Later instances reuse both static images.
            if(normalImage == null) {
               // tinted copy of the sheet, shown while slowed
               frozenImage = EngineUtil.tintImage(normalImage = this.animation.getImage(), 255, 50);
            }
         }
      }

      this.lawn = lawn;
      this.row = row;
      this.col = column;
      // These sizes feed getBounds, getCenteredBounds and the retreat distance.
      if(type == 14) {
         this.width = 50;
         this.height = 40;
      } else if(type == 15) {
         this.width = 60;
         this.height = 40;
      } else if(type == 16) {
         this.width = 60;
         this.height = 40;
      } else if(type == 17) {
         this.width = 50;
         this.height = 50;
      } else {
         this.width = 20;
         this.height = 35;
      }

      this.type = type;
      if(type == 17) {
         // type 17 uses fixed stats instead of the data table
         System.out.println(this.row);
         this.x -= 20;
         this.y -= 5;
         this.health = 90;
         this.baseFrame = 3;
         this.attackDamage = 99;
         this.state = 0;
         this.speed = 100;
         if(this.speed != 0) {
            // Example: 10000 / 100 gives a 100 ms interval. speed then becomes a 2-pixel step, so
            // type 17 moves about 2 px every 100 ms.
            this.moveInterval = 10000 / this.speed;
         }

         this.speed = 2;
         this.animation.setLooping(true);
         this.animation.setSequence(this.baseFrame);
         return;
      }

      // Rows are matched on column 0, and health comes from column 4. A type missing from the
      // table falls through to the exception after the loop.
      for(int i = 0; i < HeroData.zombieTable.length; ++i) {
         if(HeroData.zombieTable[i][0] == this.type) {
            this.health = HeroData.zombieTable[i][4];
            // first animation index of this enemy type
            byte base;
            switch(this.type) {
            case 0:
               base = 0;
               break;
            case 1:
               base = 5;
               break;
            case 2:
               base = 10;
               break;
            case 3:
               base = 15;
               break;
            case 4:
               base = 20;
               break;
            case 5:
               base = 25;
               break;
            case 6:
               base = 30;
               break;
            case 7:
               base = 36;
               break;
            case 8:
               base = 41;
               break;
            case 9:
               base = 48;
               break;
            case 10:
               base = 55;
               break;
            case 11:
               base = 60;
               break;
            case 12:
               base = 63;
               break;
            case 13:
               base = 69;
               break;
            case 14:
               base = 0;
               break;
            case 15:
               base = 0;
               break;
            case 16:
               base = 0;
               break;
            default:
               // A type found in the table but outside 0 to 16 still throws here.
               throw new RuntimeException("Unsupported enemy type : " + this.type);
            }

            this.baseFrame = base;
            // These lookups scan the table again for the same type, so once the row above was
            // found they cannot throw.
            this.attackDamage = lookupDamage(this.type);
            lookupWeight(this.type);
            this.state = lookupState(this.type);
            this.speed = lookupSpeed(this.type);
            if(this.speed != 0) {
               this.moveInterval = 10000 / this.speed;
            }

            // From here on, speed is the pixel step used by advance, not the table value.
            this.speed = 1;
            this.animation.setLooping(true);
            this.animation.setSequence(this.baseFrame);
            return;
         }
      }

      throw new RuntimeException("Unsupported enemy type : " + this.type);
   }

   public final byte getType() {
      return this.type;
   }

 

   /**
    * The left edge is x minus the full width, so the box lies to the left of x; the top is 33 px
    * above y. Example: x 100, y 200, width 20 and height 35 give {80, 167, 20, 35}.
    */
   public int[] getBounds() {
	   this.bounds[0] = this.x - this.width;
	   this.bounds[1] = this.y - 33;
	   this.bounds[2] = this.width;
	   this.bounds[3] = this.height;
	   return this.bounds;
   }

 @Override
   public int[] getCenteredBounds() {
	   // The same box centred on x. With the numbers above the result is {90, 167, 20, 35}.
	   this.centeredBounds[0] = this.x - (this.width >> 1);
      this.centeredBounds[1] = this.y - 33;
      this.centeredBounds[2] = this.width;
      this.centeredBounds[3] = this.height;
      return this.centeredBounds;
   }

   public void draw(Graphics g, int x, int y) {
      // slowed is only ever set for types that use the common sheet (see takeDamage), so
      // frozenImage exists whenever this swap runs.
      if(this.slowed) {
         this.animation.setImage(frozenImage);
      }

      // Type 11 draws a one-pixel column from screen y 0 down to its own position. It is drawn
      // before the body, so the body covers its lower end.
      if(this.type == 11) {
         GraphicsUtil.fillRect(g, this.x + x - 2, 0, 1, this.y + y, 16777215);
      }

      
         this.animation.draw(g, this.x + x, this.y + y, this.flying);
      
      
      // The grabbed copy is drawn 30 px below this enemy's anchor, so it travels with the enemy.
      if(this.type == 11 && this.carriedPlant != null) {
         this.carriedPlant.draw(g, this.x + x, this.y + y + 40 - 10);
      }

      // Restores the plain sheet so the next draw shows normal colours unless the enemy is still
      // slowed.
      if(this.slowed) {
         this.animation.setImage(normalImage);
      }

   }

   public final void drawShadow(Graphics g, int x, int y) {
      // Shadows sit on the row's ground line from GameScene.cellY rather than on y, so they stay
      // put during flights and vertical glides. Common types use shadow kind 1, types 14 and 15
      // use kind 2, and types 16 and 17 get no shadow.
      if(this.type != 17 && this.type != 14 && this.type != 16 && this.type != 15) {
         Effects.drawShadow(g, this.x + x, GameScene.cellY(this.row) + y, (byte)1);
      } else if(this.type != 17 && this.type != 16) {
         Effects.drawShadow(g, this.x + x, GameScene.cellY(this.row) + y, (byte)2);
      }
   }

   public void update(long delta) {
      // slowTimer uses the real delta, and delta is halved only afterwards. The 10000 ms slow is
      // therefore wall-clock time, while the animation and timer run at half rate.
      if(this.slowed) {
         this.slowTimer = (int)(this.slowTimer + delta);
         if(this.slowTimer > this.slowDuration) {
            this.slowTimer = 0;
            this.slowed = false;
         }

         // Combined with the doubled threshold in advance, a slowed enemy steps a quarter as
         // often. Example: with a 500 ms interval and a delta of 40, timer gains 20 per tick and
         // must pass 1000, which takes about 51 ticks instead of 13.
         delta >>= 1;
      }

      this.timer = (int)(this.timer + delta);
      // action is read before the animation updates. The branches below therefore act on the value
      // current at the start of this tick, compared with baseFrame offsets.
      int action = this.animation.getFrame();
      this.animation.update(delta);

      // Flight, glide and action machine exclude each other and are checked in that order, so a
      // flying enemy no longer walks or attacks.
      if(this.flying) {
         // knocked off the screen after death
         this.x += this.flySpeedX;
         this.y += this.flySpeedY;
         // Counted per tick, not per millisecond. Over ten ticks y rises by 20, 18, and so on down
         // to 2, 110 px in total, and then falls, while x gains 8 each tick. Removal comes once y
         // reaches 320.
         this.flySpeedY += 2;
         this.animation.rotateLeft();
         if(this.y >= 320) {
            this.flying = false;
            this.lawn.removeEnemy(this);
         }

      } else if(this.isMoving()) {
         // Linear glide, clamped at moveDuration. Example: start x 100, dx -49 and 500 ms elapsed
         // give 100 + (-49 * 500) / 1000 = 100 - 24 = 76, because integer division truncates
         // toward zero.
         this.moveElapsed = (int)Math.min(this.moveElapsed + delta, this.moveDuration);
         this.x = this.startX + this.moveDx * this.moveElapsed / this.moveDuration;
         this.y = this.startY + this.moveDy * this.moveElapsed / this.moveDuration;
         if(this.moveElapsed >= this.moveDuration) {
            // When the first leg of a retreat ends, the return leg starts at once and the method
            // returns. The removal and landing flags are not checked, and moving stays true.
            if(this.returnPending) {
               this.returnPending = false;
               this.returnToRow();
               return;
            }

            // removeOnArrive is set by the state 7 exit glide; landOnArrive is set by
            // moveToAndLand.
            if(this.removeOnArrive) {
               this.lawn.removeEnemy(this);
               this.removeOnArrive = false;
            }

            if(this.landOnArrive) {
               this.lawn.onImpact();
               this.onLanded();
               this.landOnArrive = false;
            }

            this.moving = false;
         }

      } else {
         // Type 17 ignores its animation. It steps whenever timer passes moveInterval, and applies
         // its full damage on every tick in which findTarget returns a target.
         if(this.type == 17) {
            if(this.timer > this.moveInterval) {
               this.advance();
            }

            this.target = this.lawn.findTarget(this, this.row);
            if(this.target != null) {
               this.target.applyDamage(this.attackDamage);
            }

         } else {
            // Common pattern below: baseFrame switches to the looping +1, during which advance
            // runs until a target turns up. A one-shot attack sequence applies damage only when it
            // finishes and the target still reports isBusy, then loops back. Death sequences come
            // from takeDamage.
            this.target = this.lawn.findTarget(this, this.row);
            switch(this.state) {
            case 0:
            case 1:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  // A busy target that also reports isDone makes the enemy retreat: a two-leg
                  // glide that ends back at its original y.
                  if(this.target != null && this.target.isBusy()) {
                     if(this.target.isDone()) {
                        this.retreat();
                     } else {
                        this.playAnimation(this.baseFrame + 2, false);
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isBusy()) {
                        this.target.applyDamage(this.attackDamage);
                     }

                     this.playAnimation(this.baseFrame + 1, true);
                  }
               } else if(action == this.baseFrame + 3) {
                  // The looping death sequence does nothing here. When takeDamage also started a
                  // flight, the flying branch removes the enemy.
                  ;
               } else if(action == this.baseFrame + 4 && this.animation.isFinished()) {
                  // The one-shot death from a hitKind 2 kill ends here with removal.
                  this.lawn.removeEnemy(this);
               }
               break;
            case 2:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action != this.baseFrame + 1 && action != this.baseFrame + 2) {
                  if(action == this.baseFrame + 3) {
                     if(this.animation.isFinished()) {
                        if(this.target != null && this.target.isBusy()) {
                           this.target.applyDamage(this.attackDamage);
                        }

                        this.playAnimation(this.baseFrame + 2, true);
                     }
                  } else if(action == this.baseFrame + 4) {
                     ;
                  } else if(action == this.baseFrame + 5 && this.animation.isFinished()) {
                     this.lawn.removeEnemy(this);
                  }
               } else if(this.target != null && this.target.isBusy()) {
                  this.playAnimation(this.baseFrame + 3, false);
               } else {
                  this.advance();
               }
               break;
            case 3:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  if(this.target != null && this.target.isBusy()) {
                     if(this.target.isDone()) {
                        this.retreat();
                     } else {
                        this.playAnimation(this.baseFrame + 2, false);
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isBusy()) {
                        // This state strikes the 3 x 3 cells around it and then plays +4, which
                        // removes the enemy when it ends, so it attacks only once.
                        this.lawn.damageArea(this.row, GameScene.columnOf(this.x), this.attackDamage);
                     }

                     Effects.spawn(0, this.x, this.y);
                     this.lawn.onImpact();
                     // The effect and onImpact run even when no target was busy. +4 is also this
                     // state's one-shot death sequence, so its end removes the enemy.
                     this.playAnimation(this.baseFrame + 4, false);
                  }
               } else if(action == this.baseFrame + 3) {
                  ;
               } else if(action == this.baseFrame + 4 && this.animation.isFinished()) {
                  this.lawn.removeEnemy(this);
               }
               break;
            case 4:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  // A target reporting isSwitching is marked done, and the enemy changes to its
                  // second travelling sequence +2 with type 0's speed. From then on it attacks
                  // through +4 instead of +3.
                  if(this.target != null) {
                     if(this.target.isSwitching()) {
                        this.playAnimation(this.baseFrame + 2, true);
                        this.target.markDone();
                        // Example: if type 0's table speed were 25, moveInterval would become 400
                        // ms; the step is set back to 1 px.
                        this.speed = lookupSpeed(0);
                        if(this.speed != 0) {
                           this.moveInterval = 10000 / this.speed;
                        }

                        this.speed = 1;
                     } else if(this.target.isBusy()) {
                        if(this.target.isDone()) {
                           this.retreat();
                        } else {
                           this.playAnimation(this.baseFrame + 3, false);
                        }
                     } else {
                        this.advance();
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.target != null && this.target.isBusy()) {
                     if(this.target.isDone()) {
                        this.retreat();
                     } else {
                        this.playAnimation(this.baseFrame + 4, false);
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 3) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isBusy()) {
                        this.target.applyDamage(this.attackDamage);
                     }

                     this.playAnimation(this.baseFrame + 1, true);
                  }
               } else if(action == this.baseFrame + 4) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isBusy()) {
                        this.target.applyDamage(this.attackDamage);
                     }

                     this.playAnimation(this.baseFrame + 2, true);
                  }
               } else if(action == this.baseFrame + 5) {
                  ;
               } else if(action == this.baseFrame + 6 && this.animation.isFinished()) {
                  this.lawn.removeEnemy(this);
               }
               break;
            case 5:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  if(this.target != null) {
                     // Any target ends travel in +1. An obstacle brings a 49 px (29 + 20) glide to
                     // the left, and anything else a 1000 ms glide in place. In both cases +3
                     // plays once while the action machine waits out the glide.
                     if(this.target.isObstacle()) {
                        this.playAnimation(this.baseFrame + 3, false);
                        this.walkTo(this.x - 29 - 20, this.y);
                     } else {
                        this.playAnimation(this.baseFrame + 3, false);
                        this.walkTo(this.x, this.y);
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.target != null && this.target.isBusy()) {
                     if(this.target.isDone()) {
                        this.retreat();
                     } else {
                        this.playAnimation(this.baseFrame + 4, false);
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 3) {
                  // After the one-shot +3, the enemy switches to +2 with type 0's speed and
                  // attacks from there through +4.
                  if(this.animation.isFinished()) {
                     this.playAnimation(this.baseFrame + 2, true);
                     this.speed = lookupSpeed(0);
                     if(this.speed != 0) {
                        this.moveInterval = 10000 / this.speed;
                     }

                     this.speed = 1;
                  }
               } else if(action == this.baseFrame + 4) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isBusy()) {
                        this.target.applyDamage(this.attackDamage);
                     }

                     this.playAnimation(this.baseFrame + 2, true);
                  }
               } else if(action == this.baseFrame + 5) {
                  ;
               } else if(action == this.baseFrame + 6 && this.animation.isFinished()) {
                  this.lawn.removeEnemy(this);
               }
               break;
            case 6:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  if(this.target != null) {
                     // Targets that are not obstacles are fought as usual. An obstacle is passed
                     // with a 29 px glide to the left at most once every 2000 ms; timer is reset
                     // here by hand because advance is not called in this branch.
                     if(!this.target.isObstacle()) {
                        if(this.target.isBusy()) {
                           this.playAnimation(this.baseFrame + 2, false);
                        } else {
                           this.advance();
                        }
                     } else if(this.timer > 2000) {
                        this.walkTo(this.x - 29, this.y);
                        this.timer = 0;
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isBusy()) {
                        this.target.applyDamage(this.attackDamage);
                     }

                     this.playAnimation(this.baseFrame + 1, true);
                  }
               } else if(action == this.baseFrame + 3) {
                  ;
               } else if(action == this.baseFrame + 4 && this.animation.isFinished()) {
                  this.lawn.removeEnemy(this);
               }
               break;
            case 7:
               // State 7 replaces the row target with the cell at its own column and row.
               this.target = this.lawn.cellAt(this.col, this.row);
               if(action == this.baseFrame) {
                  // The entry sequence plays once. When it ends, the enemy loops +1 and glides
                  // down 40 px onto a low target's cell, or 60 px otherwise.
                  this.animation.setLooping(false);
                  if(this.animation.isFinished() && this.speed != 0) {
                     this.playAnimation(this.baseFrame + 1, true);
                     if(this.target != null && this.target.isLowTarget()) {
                        this.walkTo(this.x, this.y + 40);
                     } else {
                        this.walkTo(this.x, this.y + 60);
                     }
                  }
               } else if(action == this.baseFrame + 1) {
                  // timer restarted when +1 began and keeps counting through the 1000 ms glide, so
                  // +2 starts soon after landing.
                  if(this.timer > 1000) {
                     this.playAnimation(this.baseFrame + 2, false);
                  }
               } else if(action == this.baseFrame + 2 && this.animation.isFinished()) {
                  if(this.target != null && this.target.isGrabbable()) {
                     this.grabPlant(this.target);
                  }

                  // Glides 60 px back up with removeOnArrive set, so the enemy is removed on
                  // arrival whether or not anything was grabbed.
                  this.startMove(this.x, this.y - 60, true);
               }
               break;
            case 8:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  // hasJumped limits this to one use per enemy. It calls spawnAdjacentDecoys with
                  // this row and x, spawns effect 6 four times, and plays a one-shot +3 that
                  // returns to +1.
                  if(this.target != null && this.target.isIdle() && !this.hasJumped) {
                     this.hasJumped = true;
                     this.lawn.spawnAdjacentDecoys(this.row, this.x);
                     Effects.spawn(6, this.x, this.y);
                     Effects.spawn(6, this.x, this.y);
                     Effects.spawn(6, this.x, this.y);
                     Effects.spawn(6, this.x, this.y);
                     this.playAnimation(this.baseFrame + 3, false);
                  } else if(this.target != null && this.target.isBusy()) {
                     if(this.target.isDone()) {
                        this.retreat();
                     } else {
                        this.playAnimation(this.baseFrame + 2, false);
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isBusy()) {
                        this.target.applyDamage(this.attackDamage);
                     }

                     this.playAnimation(this.baseFrame + 1, true);
                  }
               } else if(action == this.baseFrame + 3) {
                  if(this.animation.isFinished()) {
                     this.playAnimation(this.baseFrame + 1, true);
                  }
               } else if(action == this.baseFrame + 4) {
                  ;
               } else if(action == this.baseFrame + 5 && this.animation.isFinished()) {
                  this.lawn.removeEnemy(this);
               }
               break;
            case 9:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  if(this.target != null && this.target.isBusy()) {
                     if(this.target.isDone()) {
                        this.retreat();
                     } else {
                        this.playAnimation(this.baseFrame + 2, false);
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isBusy()) {
                        this.target.applyDamage(this.attackDamage);
                     }

                     this.playAnimation(this.baseFrame + 1, true);
                  }
               } else if(action == this.baseFrame + 3) {
                  // +3 only returns to +1 when it ends; this state's death sequences are +4 and
                  // +5.
                  if(this.animation.isFinished()) {
                     this.playAnimation(this.baseFrame + 1, true);
                  }
               } else if(action == this.baseFrame + 4) {
                  ;
               } else if(action == this.baseFrame + 5 && this.animation.isFinished()) {
                  this.lawn.removeEnemy(this);
               }
               break;
            case 10:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  if(this.target != null) {
                     // A charging target makes the enemy play +2 once and remove itself at its
                     // end, the same sequence takeDamage plays on death. An idle target is damaged
                     // on every tick with no attack sequence, while the enemy stands still.
                     if(this.target.isCharging()) {
                        this.playAnimation(this.baseFrame + 2, false);
                     } else if(this.target.isIdle()) {
                        this.target.applyDamage(this.attackDamage);
                     } else {
                        this.advance();
                     }
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.animation.isFinished()) {
                     this.lawn.removeEnemy(this);
                  }
               }
               break;
            case 11:
               if(action == this.baseFrame) {
                  this.playAnimation(this.baseFrame + 1, true);
               } else if(action == this.baseFrame + 1) {
                  // State 11 only attacks targets that report isIdle; isBusy is not consulted.
                  if(this.target != null && this.target.isIdle()) {
                     this.playAnimation(this.baseFrame + 2, false);
                  } else {
                     this.advance();
                  }
               } else if(action == this.baseFrame + 2) {
                  if(this.animation.isFinished()) {
                     if(this.target != null && this.target.isIdle()) {
                        this.target.applyDamage(this.attackDamage);
                        this.lawn.onImpact();
                     }

                     this.playAnimation(this.baseFrame + 1, true);
                  }
               } else if(action == this.baseFrame + 3 && this.animation.isFinished()) {
                  this.lawn.removeEnemy(this);
               }
            }

         }
      }
   }

   // keeps a copy of the grabbed plant and clears the original cell
   private void grabPlant(Actor p) {
      // The copy is drawn by draw only for type 11. Only the listed hero types lose main on the
      // original; for the others main stays, while overlay is always cleared and done always
      // reset.
      this.carriedPlant = p.copy();
      if(p.main != null) {
         byte heroType = p.main.getHeroType();
         if(heroType == 0 || heroType == 1 || heroType == 2 || heroType == 3 || heroType == 4 || heroType == 7 || heroType == 11 || heroType == 12 || heroType == 13 || heroType == 16 || heroType == 22 || heroType == 27) {
            p.main = null;
         }
      }

      p.overlay = null;
      p.done = false;
   }

   private void retreat() {
      // + binds tighter than >>, so this moves (width + 29) / 2 to the left and 33 px up. Together
      // with returnToRow's width / 2 to the left and 33 down, a width-20 enemy ends 24 + 10 = 34
      // px left at its original y, after two 1000 ms glides.
      int rx = this.x - (this.width + 29 >> 1);
      this.startMove(rx, this.y - 33, false);
      // Makes the moving branch start returnToRow when this leg ends.
      this.returnPending = true;
   }

   /**
    * Called after onImpact when a moveToAndLand glide ends; it does nothing here.
    */
   protected void onLanded() {
   }

   private void returnToRow() {
      int rx = this.x - (this.width >> 1);
      this.startMove(rx, this.y + 33, false);
   }

   void advance() {
      if(this.slowed) {
         // Moves speed pixels to the left, at most once per call. Resetting timer makes the next
         // step wait a full interval, doubled while slowed.
         if(this.timer > this.moveInterval << 1) {
            this.x -= this.speed;
            this.timer = 0;
         }
      } else if(this.timer > this.moveInterval) {
         this.x -= this.speed;
         this.timer = 0;
      }

   }

   /**
    * Resets timer, so the advance wait and every timed check in update restart with each new
    * sequence.
    */
   public final void playAnimation(int action, boolean loop) {
      this.animation.setSequence(action);
      this.animation.setLooping(loop);
      this.timer = 0;
   }

   public final void walkTo(int tx, int ty) {
      this.startMove(tx, ty, false);
   }

   /**
    * On arrival this triggers onImpact and onLanded, an empty hook for subclasses.
    */
   public final void moveToAndLand(int tx, int ty) {
      this.landOnArrive = true;
      this.startMove(tx, ty, false);
   }

   /**
    * Records the start point and offset that update interpolates between. A new call replaces any
    * glide in progress and sets removeOnArrive from die; landOnArrive and returnPending are left
    * untouched.
    */
   private void startMove(int tx, int ty, boolean die) {
      this.moving = true;
      this.moveDx = tx - this.x;
      this.moveDy = ty - this.y;
      this.startX = this.x;
      this.startY = this.y;
      this.moveElapsed = 0;
      this.removeOnArrive = die;
   }

   private boolean isMoving() {
      return this.moving;
   }

   /**
    * hitKind 1 slows, and 2 kills without the knock-back arc.
    */
   public void takeDamage(int damage, int hitKind) {
      if(this.health <= 0) {
         // Already dying: a later hit gives no second kill.
         return;
      }

      // Every hit except on type 16 restarts timer, which delays the next advance step. Example:
      // with a 500 ms interval, hits landing every 400 ms keep the enemy from stepping at all.
      if(this.type != 16) {
         this.timer = 0;
      }

      // The difference is narrowed to short, so it wraps if it falls outside -32768 to 32767. The
      // sparkle and effect 2 play on every hit that gets past the check above.
      this.health = (short)(this.health - damage);
      ParticleSystem.spawnSparkle(damage, this.x, this.y);
      Effects.spawn(2, this.x, this.y);
      if(this.health <= 0) {
         if(this.type == 17) {
            // Type 17 is removed at once, with no death action and no coins.
            this.lawn.removeEnemy(this);
         } else {
            // Coins drop on every kill except type 17. A hitKind 2 kill also ends any slow, so the
            // death plays at full rate and in normal colours.
            this.lawn.dropCoins(this.x, this.y);
            if(hitKind == 2) {
               this.slowed = false;
            }

            // Each state maps death to two sequences that match its update branch: a looping one
            // for ordinary kills, and a one-shot one for hitKind 2 that update removes at its end.
            // States 10 and 11 always use their one-shot sequence, and state 7 keeps its current
            // action.
            switch(this.state) {
            case 0:
            case 1:
               if(hitKind == 2) {
                  this.playAnimation(this.baseFrame + 4, false);
               } else {
                  this.playAnimation(this.baseFrame + 3, true);
               }
               break;
            case 2:
               if(hitKind == 2) {
                  this.playAnimation(this.baseFrame + 5, false);
               } else {
                  this.playAnimation(this.baseFrame + 4, true);
               }
               break;
            case 3:
               if(hitKind == 2) {
                  this.playAnimation(this.baseFrame + 4, false);
               } else {
                  this.playAnimation(this.baseFrame + 3, true);
               }
               break;
            case 4:
            case 5:
               if(hitKind == 2) {
                  this.playAnimation(this.baseFrame + 6, false);
               } else {
                  this.playAnimation(this.baseFrame + 5, true);
               }
               break;
            case 6:
               if(hitKind == 2) {
                  this.playAnimation(this.baseFrame + 4, false);
               } else {
                  this.playAnimation(this.baseFrame + 3, true);
               }
               break;
            case 7:
            default:
               break;
            case 8:
            case 9:
               if(hitKind == 2) {
                  this.playAnimation(this.baseFrame + 5, false);
               } else {
                  this.playAnimation(this.baseFrame + 4, true);
               }
               break;
            case 10:
               this.playAnimation(this.baseFrame + 2, false);
               break;
            case 11:
               this.playAnimation(this.baseFrame + 3, false);
            }

          // Ordinary kills launch the knock-back flight, except for types 14 to 16 and an enemy
          // already flying. These launch values drive the arc in update.
          if(hitKind != 2 && this.type != 14 && this.type != 16 && this.type != 15 && !this.flying) {
                 this.flying = true;
                     this.flySpeedX = 8;
                    this.flySpeedY = -20;
                  }

         }
      } else if(hitKind == 1) {
         // Types 14 to 17 are never slowed. slowTimer is still reset on any slowing hit, so a
         // repeat hit gives an already slowed enemy a fresh 10000 ms.
         if(this.type != 17 && this.type != 14 && this.type != 16 && this.type != 15 && !this.slowed) {
            this.slowed = true;
         }

         this.slowTimer = 0;
      }
   }

   /**
    * Column 0 holds the type, and an unknown type throws. Damage is column 6, weight is column 7
    * times 100, speed is column 5, state is column 3 and the hint text is column 2.
    */
   private static short lookupDamage(int type) {
      // Linear scan that returns the first matching row.
      for(int i = 0; i < HeroData.zombieTable.length; ++i) {
         if(HeroData.zombieTable[i][0] == type) {
            return HeroData.zombieTable[i][6];
         }
      }

      throw new RuntimeException("Unsupported enemy type : " + type);
   }

   private static short lookupWeight(int type) {
      for(int i = 0; i < HeroData.zombieTable.length; ++i) {
         if(HeroData.zombieTable[i][0] == type) {
            return (short)(HeroData.zombieTable[i][7] * 100);
         }
      }

      throw new RuntimeException("Unsupported enemy type : " + type);
   }

   private static short lookupSpeed(int type) {
      for(int i = 0; i < HeroData.zombieTable.length; ++i) {
         if(HeroData.zombieTable[i][0] == type) {
            return HeroData.zombieTable[i][5];
         }
      }

      throw new RuntimeException("Unsupported enemy type : " + type);
   }

   private static byte lookupState(int type) {
      for(int i = 0; i < HeroData.zombieTable.length; ++i) {
         if(HeroData.zombieTable[i][0] == type) {
            return (byte)HeroData.zombieTable[i][3];
         }
      }

      throw new RuntimeException("Unsupported enemy type : " + type);
   }

   public final boolean canAdvance() {
      // false while a state 2 enemy is in its first travelling sequence, and always false for
      // state 7; true otherwise.
      if(this.state == 2 && this.animation.getFrame() == this.baseFrame + 1) {
         return false;
      } else {
         return this.state != 7;
      }
   }

   public final byte getHintText() {
      // The same lookup as the static helpers, for this instance's type.
      for(int i = 0; i < HeroData.zombieTable.length; ++i) {
         if(HeroData.zombieTable[i][0] == this.type) {
            return (byte)HeroData.zombieTable[i][2];
         }
      }

      throw new RuntimeException("Unsupported enemy type : " + this.type);
   }
}
