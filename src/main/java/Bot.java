/*
 * Runs an enemy actor that idles, patrols or wanders until it sees a player, then alerts linked
 * bots, turns to the target, and charges or attacks it until its health runs out and it becomes a
 * corpse. advance is the per-frame step: it sets the shared static sightRange and attackRange,
 * dispatches on mode, then applies pose and movement. scoreTarget and pursueOrAttack read those
 * statics and write the shared delta scratch fields, so they are only meaningful inside the
 * advance call that set them. applyDamage and onEvent are the entry points for hits and alerts,
 * and engage calls applyDamage on its target. Dying bots are appended to activeBots, where other
 * bots' findNearestEnemy can notice them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Bot extends Actor {
   
   /**
    * Bots that have died, appended once each by applyDamage and scanned by findNearestEnemy as a
    * fallback target.
    */
   public static Vector activeBots = new Vector(3);
   public static int unset = -2;
   public static int noTargetIndex = -1;
   /**
    * Static fields can be read through a null reference in Java without an exception, so this
    * evaluates to unset, -2.
    */
   public static int sentinel = ((Bot) null).unset;

    /**
     * Turn offsets added to dir modulo 8 in wander mode; the row is chosen by bits 4-6 of attrs[7]
     * and stepped with patrolIndex.
     */
    public static final byte[][] wanderSteps = {
      {2, -2},
      {2, -2,  -2, 2},
      {2, 2,  2, 2},
   };
   /**
    * Direction indices 0-7 into Actor.dirDeltaX/dirDeltaY, visited in order by patrol mode to move
    * the home point; the row is chosen like wanderSteps.
    */
   public static final byte[][] patrolDirs = {
      {3, 7},
      {2, 6,  4, 0},
      {4, 0,  6, 2,  0, 4,  2, 6},
      {2, 4,  6, 0},
      {4, 2,  0, 6},
      {2, 4,  0, 6},
      {4, 2,  6, 0}
   };


   /**
    * advance treats every mode at or above dying as a death state and skips all AI for it.
    */
   public static final byte aiFollower = 0,
                            targeting = 1,
                            hitTimer = 2,
                            aiPursue = 3,
                            dying = 64,
                            dead = 65;

    /**
     * Current AI state, one of the constants above.
     */
    public byte mode;
    // index of the target in World.actors
    short targetIndex;
    /**
     * Position within the current patrolDirs or wanderSteps row, wrapped to 0 at the row's end;
     * both modes share it.
     */
    byte patrolIndex;
    // counters
    byte idleTimer;
    /**
     * Reused per mode: patrol wait frames (-1 means walking to home), wander frames since the last
     * turn, and the alert delay in targeting.
     */
    byte actionTimer;
    /**
     * Frames until the next attack; engage clamps it to the chosen attack's cooldown and attacks
     * once it goes negative.
     */
    byte attackCooldown;
   /**
    * Scratch values shared by all bots, overwritten by each scoreTarget or pursueOrAttack call.
    */
   static int deltaX, deltaY, absDeltaX, absDeltaY, scratch;
   /**
    * Recomputed at the start of each advance from attrs[9], so they hold the values of the bot
    * currently being advanced.
    */
   static int sightRange, attackRange;
   /**
    * Patrol waypoint; also reset to the current position on reset, when charging and after each
    * attack.
    */
   short homeX, homeY;
   byte health;
   /**
    * Consecutive finished-animation frames spent outside the view while dead.
    */
   byte stuckCount;
   /**
    * Cycles 0, 1, 2 for the basic attack, which only deals damage when it is 0.
    */
   byte turnPhase = 0;

   /**
    * Resets the bot to its starting AI state: splits state into pose row and facing, takes the
    * current position as home, and restores full health.
    */
   public void update() {
      super.update();
      // The low 3 bits of state are the facing and the rest is the base row. Example: 13 gives
      // row 8 and facing 5.
      phase = (byte) (state & ~7);  // Strip to base row
      dir = (byte) (state - phase);
      // After the byte cast phase is at most 127, so only negative rows pass this test, and their
      // facing is doubled, e.g. 3 becomes 6.
      if ((phase & ~127) != 0) {
         dir <<= 1;
      }
      homeX = posX;
      homeY = posY;
      mode = aiFollower;
      targetIndex = -1;
      health = 100;
      stuckCount = 0;
      // Shielded bots (attrs[9] bit 0x10) carry the shared tempEntity overlay, which is placed on
      // the bot here and again in paint.
      if ((attrs[9] & 0x10) != 0) {
         placeActor(World.tempEntity, state, GameCanvas.frameCounter, posX, posY);
      }
   }

   public void advance() {
      // Death states: dying plays out its animation while being pushed, then switches to the dead
      // row -128 and sets flag 0x40.
      if(mode >= dying) {
         if (mode == dead) {
            // Count frames spent moving on a blocked tile
            if (animDone) {
               // Only frames with animDone count, and any frame in view resets the count.
               if (! World.isInView(posX, posY)) {
                  stuckCount++;
               } else {
                  stuckCount = 0;
               }
               // Reached after 101 counted frames in a row; the high flag bits are then set.
               if (stuckCount > 100) {
                  flags |= 0xffff8000;
               }
            }

         } else if (mode == dying) {
            if (animDone) {
               mode = dead;
               phase = -128;
               changeState(phase, dir);
               flags |= 0x40;
            } else {
               pushAway();
            }
         }

      } else {
         // A queued action row in lastDir takes over the whole frame; both branches return, so no
         // AI, pose change or movement happens below.
         if (lastDir >= 0) {
            // Doing a custom action: set corresponding pose (if new)
            if (phase != lastDir) {
               phase = lastDir;
               changeState(phase, dir);
            }
            // Update animation, and clear action if done
            nextFrame();
            // Action 40 (the hurt reaction queued in applyDamage) stays queued while animDone is
            // false. Any other action, or 40 once animDone is set, is cleared after one frame.
            if (lastDir == 40
               && ! animDone) {
               return;  // Do nothing else
            } else {
               lastDir = -1;
               return;  // Do nothing else
            }
         }
         
         // Stunned: spin in place
         if (idleTimer > 0) {
            phase = 8;
            // Every fourth frame of the stun the facing turns by one step, clockwise for an odd
            // ownerId and by 7, i.e. one step back, for an even one, wrapping with & 7.
            if ((idleTimer & 3) == 0) {
               dir += ((ownerId & 1) != 0) ?  1 : 7;
               dir &= 7;
            }
            idleTimer--;
            
         } else {

            // This local copy of attrs[9] hides the array field, which is why the code below
            // writes this.attrs.
            short attrs = this.attrs[9];
         
            
            sightRange = 70;
            if ((attrs & 0x10) != 0) {
               attackRange = 30;
            } else if ((attrs & ~0x80) == 0 && (attrs & 0x80) != 0) {
               attackRange = 10;
            } else if ((attrs & 0x100) != 0) {
               attackRange = 10;
            } else {
               attackRange = 40;
            }
            // Bit 0x20 adds a quarter to both ranges: 30 becomes 37, 40 becomes 50 and sight 70
            // becomes 87.
            if ((attrs & 0x20) != 0) {
               attackRange += (attackRange>>2);
               sightRange += (sightRange>>2);
            }
    
            
            switch(mode) {
               // Search for targets, or stand still
               case aiFollower:
                  // This local hides the mode field and stays in scope for the rest of the switch
                  // block, so later cases must write this.mode.
                  int mode = this.attrs[7] & 15;
                  Actor target;
                  // Low nibble 4 never searches and falls through to the stand-still branch.
                  if (mode != 4  &&  (target = findNearestEnemy()) != null) {
                     
                     // Whatever was found, targetIndex ends up naming a squad unit or
                     // Player.head.
                     if (target.kind != Actor.KIND_PLAYER) {
                        target = Player.head;
                     }
                     if (target.kind == Actor.KIND_PLAYER) {
                        targetIndex = target.ownerId;
                     } else
                     {
                        targetIndex = Player.head.ownerId;
                     }
                     // Alerting itself raises event 6 with itself as origin, which moves it to
                     // targeting and forwards the alert through attrs[6].
                     onEvent(6, ownerId, ownerId);
                   
                  } else {
                     
                     // If set, do the Patrol or Wander behaviors
                     int behav = (this.attrs[7] & 0x70)>>4;

                     if (mode == 2) {
                        // Patrol mode: wait at each location
                        if (actionTimer > 0) {
                           actionTimer--;
                           
                        } else if (actionTimer == 0) {
                           byte dir = patrolDirs[behav][patrolIndex];
                           patrolIndex++;
                           if (patrolIndex >= patrolDirs[behav].length) {
                              patrolIndex = 0;
                           }
                           // Only the sign of each direction delta matters; the step sizes come
                           // from attrs[10] for X and attrs[11] for Y.
                           if (Actor.dirDeltaX[dir] < 0) {
                              homeX -= this.attrs[10];
                           } else if (Actor.dirDeltaX[dir] > 0) {
                              homeX += this.attrs[10];
                           }
                           if (Actor.dirDeltaY[dir] < 0) {
                              homeY -= this.attrs[11];
                           } else if (Actor.dirDeltaY[dir] > 0) {
                              homeY += this.attrs[11];
                           }
                           phase = 8;
                           actionTimer = -1;
                           
                        } else {
                           if (! isNear(homeX, homeY, 5)) {
                              dir = World.directionTo((homeX - posX), (homeY - posY));
                              phase = 0;
                           } else {
                              // Wait
                              phase = 8;
                              actionTimer = 35;
                           }
                        }
                        
                     } else if (mode == 3) {
                        // Wander mode
                        if (actionTimer > 60) {
                           dir += wanderSteps[behav][patrolIndex];
                           dir &= 7;
                           patrolIndex++;
                           if (patrolIndex >= wanderSteps[behav].length) {
                              patrolIndex = 0;
                           }
                           actionTimer = 0;
                        } else {
                           actionTimer++;
                           phase = 8;
                        }
                        
                     } else {  // No behavior: just stand still
                        phase = 8;
                     }
                  }
                  
                  break;
               
               // Alerted: turn to the target, and start pursuing a moment later
               case targeting:
                  // Faces the entity named by targetIndex; with actionTimer 3 from onEvent it
                  // counts 2, 1, 0, -1 and pursues on the fourth frame.
                  phase = 8;
                  dir = World.directionTo(
                        (World.entities[targetIndex].posX - posX),
                        (World.entities[targetIndex].posY - posY) );
                  actionTimer--;
                  if (actionTimer < 0) {
                     this.mode = aiPursue;
                  }
                  break;

               // Attack or approach
               case aiPursue:
                  pursueOrAttack();
                  break;
               
            }
         }  // Not stunned
      }  // Normal state

      
      
      // Runs for every path that did not return early, including the death states.
      changeState(phase, dir);
      nextFrame();
      // Row 28 (charging) uses the angle table, row 0 (walking) uses stepSlow, and every other
      // row stands still.
      if (phase == 28) {
         // Move fast while approaching
         velX = Actor.angleX[dir];
         velY = Actor.angleY[dir];
      }
      else if (phase == 0) {
         // Move if walking
         velX = Actor.stepXSlow[dir];
         velY = Actor.stepYSlow[dir];
      } else {
         // Not moving
         velX = 0;
         velY = 0;
      }
      // move is skipped entirely when the bot has no velocity.
      if (velX != 0 || velY != 0) {
         move(false, true);
      }
   
   }

   
   /**
    * Used both as alive-check and as the early exit in applyDamage.
    */
   public boolean isReady() {
      return (health > 0);
   }

   
   /**
    * Draws the sprite, then for a living bot the shield overlay, a health bar once it has left
    * aiFollower, and one status icon above its head.
    */
   public void paint(Graphics g) {
      GameCanvas.drawSprite(g, this);
      if (isReady()) {
         if ((attrs[9] & 0x10) != 0) {
            // The overlay is only repositioned in this state; otherwise it is painted where it was
            // last placed.
            if (GameCanvas.subState != 4) {
               if (GameCanvas.gameState == 12) {
                  placeActor(
                     World.tempEntity, state, GameCanvas.frameCounter,
                     posX, posY );
               }
            }
            World.tempEntity.paint(g);
         }
         
         // Bots with attrs[9] bit 0x100 never show the bar.
         if (mode != aiFollower && (attrs[9] & 0x100) == 0) {
            g.setClip(0, 0, 87, 65);
            GameCanvas.drawProgressBar(
               g, (posY - GameCanvas.cameraY - 22), (posX - GameCanvas.cameraX - 8), health, false );
         }
         
         // The first matching case picks the icon: stunned, alerted with actionTimer not negative,
         // never-search bots, explicit attrs[5] target, then the 0x100 bot's pursuing or idle
         // icon.
         boolean show = true;
         if (idleTimer > 0) {
            placeActor(World.lockedOnEntity, 5, GameCanvas.frameCounter, posX, posY - 16 - 2);
         } else if (mode != aiFollower  &&  actionTimer >= 0) {
            placeActor(World.lockedOnEntity, 3, GameCanvas.frameCounter, posX, posY - 16 - 2);
         } else if ((attrs[7] & 0x0f) == 0x04) {
            placeActor(World.lockedOnEntity, 8, GameCanvas.frameCounter, posX, posY - 16 - 2);
         } else if (attrs[5] >= 0
            && (attrs[9] & 0x100) == 0) {
            placeActor(World.lockedOnEntity, 6, GameCanvas.frameCounter, posX, posY - 16 - 2);
         } else if ((attrs[9] & 0x100) != 0) {
            if (mode == aiPursue) {
               placeActor(World.lockedOnEntity, 9, GameCanvas.frameCounter, posX, posY - 16 - 2);
            } else {
               placeActor(World.lockedOnEntity, 10, GameCanvas.frameCounter, posX, posY - 16 - 2);
            }
            
         } else {
            show = false;
         }
         if (show) {
            World.lockedOnEntity.paint(g);
         }
      }
   }

   
   /**
    * Returns the visible ready player with the smallest approximate distance, or failing that the
    * first visible corpse in activeBots, or null.
    */
   Actor findNearestEnemy() {
      Actor w = null;
      int bestFound = 10000, score;
      Player p = Player.head;
      while(p != null) {
         // Passing the current best lets scoreTarget reject farther players early; on a tie the
         // earlier player in the list stays.
         if (p.isReady() && (score = scoreTarget(p, bestFound)) >= 0) {
            if (score < bestFound) {
               w = p;
               bestFound = score;
            }
         }
         p = p.next;
      }
      
      // With no visible player, react to the first visible dead bot
      if (w == null) {
         // The corpse scan returns the first visible entry rather than the nearest; advance then
         // replaces any non-player result with Player.head.
         bestFound = 10000;
         for (int k = 0; k < Bot.activeBots.size(); k++) {
            Actor bot = (Actor) Bot.activeBots.elementAt(k);
            if (scoreTarget(bot, bestFound) >= 0) {
               return bot;
            }
         }
      }
      
      return w;
   }
   

   /**
    * Returns the approximate distance to target if it is within sight range, no farther than
    * bestFound, in front and not blocked, and -1 otherwise; also fills the shared delta fields.
    */
   int scoreTarget(Actor target, int bestFound) {
      deltaX = target.posX - posX;
      absDeltaX = (deltaX > 0) ?  deltaX : -deltaX;
      deltaY =  target.posY - posY;
      absDeltaY = (deltaY > 0) ?  deltaY : -deltaY;

      // Approximate Euclidean distance
      int min = ((absDeltaX > absDeltaY) ?  absDeltaY : absDeltaX);
      // This is max + min - min/2 - min/4 + min/16; e.g. deltas 30 and 40 give 70 - 15 - 7 + 1 =
      // 49 against a true 50.
      int dist = (absDeltaX + absDeltaY)  -  (min>>1)  -  (min>>2)  +  (min>>4);

      // Too far away?
      if (bestFound < dist || dist > sightRange) {
         return -1;
      }
      
      // Visibility checks
      if (! World.isInDirection(((dir+1)&7), deltaX, deltaY)) {
         return -1;
      }
      if (! World.isInDirection(((dir+7)&7), deltaX, deltaY)) {
         return -1;
      }
      // The sight line is tested 9 pixels above both feet positions.
      if (World.lineBlocked(
         posX, (posY-9), 
         target.posX, (target.posY-9), 2 )) {
         return -1;
      }
      
      return dist;
   }

   
   /**
    * Picks the target, gives up if none is usable, then either charges, steps along a path, or
    * calls engage when within attackRange and the level-2 line is clear.
    */
   void pursueOrAttack() {
      Actor player = null;
      // Only attrs[7] exactly 1 enables this; onEvent overwrites attrs[7], so alerted bots never
      // use it.
      int fastMode = (attrs[7] == 1) ?  1 : 0;
      if (targetIndex >= 0) {
         player = World.entities[targetIndex];
      }
      
      // An explicit target in attribute 5 takes precedence
      scratch = attrs[5];
      if (scratch >= 0  &&  World.entities[scratch] != null) {
         player = World.entities[scratch];
      }
      
      // A missing or dead chosen target falls back to Player.head, which is then checked again
      // below.
      if (player == null) {
         player = Player.head;
      } else if (! player.isReady()) {
         player = Player.head;
      }
      // In fast mode, give up on targets beyond sight range
      boolean fail = false;
      if (player == null) {
         fail = true;
      } else if (! player.isReady()) {
         fail = true;
      } else {
         deltaX = player.posX - posX;
         deltaY = player.posY - posY;
         absDeltaX = (deltaX >= 0) ?  deltaX : -deltaX;
         absDeltaY = (deltaY >= 0) ?  deltaY : -deltaY;
         // The range test is a box check per axis, not the scoreTarget distance.
         if (fastMode != 0
         && (absDeltaX > sightRange || absDeltaY > sightRange)) {
            fail = true;
         }
      }
      // Give up if all targets missing/dead
      if (fail) {
         targetIndex = -1;
         phase = 8;
         mode = aiFollower;
         return;
      }
      
      boolean getClose = false;
      boolean direct = true;
      
      // Out of attackRange on either axis, or blocked at level 2, means approach; a level-2 block
      // also forces pathfinding.
      if (absDeltaX > attackRange  ||  absDeltaY > attackRange) {
         getClose = true;
      } else  {
         // Line of fire blocked: move instead
         if (World.lineBlocked(
            posX, posY,
            player.posX, player.posY, 2 )) {
            getClose = true;
            direct = false;
         }
      }
      // Walk straight only if the line is also clear at level 1
      if (direct) {
         // Even in range, walking straight needs the level-1 line clear too.
         direct = (! World.lineBlocked(
            posX, posY,
            player.posX, player.posY, 1 ) );
      }

      
      // Approach phase
      if (getClose) {
         // Resetting this high means engage always clamps it to the attack's own cooldown on first
         // contact.
         attackCooldown = 50;
         if (fastMode != 0) {
            // Don't charge
            phase = 8;
         } else {
         // Home follows the bot while charging, so a later return to patrol starts from here.
         homeX = posX;
         homeY = posY;
         phase = 28;
         if (direct) {
            // Move towards the target
            dir = World.directionTo(deltaX, deltaY);
         } else {
            // A negative result means no step was found.
            byte path = World.findBestStep(
               this, player.posX, player.posY, 
               player.terrainA, player.terrainB, false );
            if (path >= 0) {
               dir = path;
            } else {
               // No path found: stand still
               phase = 8;
            }
         }
         }
         
      // Attack phase
      } else {
         // The return value of engage is not used here.
         engage(player);
      }
   }
   

   /**
    * Passes the event to the bot whose entity index is stored in attrs[event], unless that index
    * is negative, equals the origin about, or the slot is empty.
    */
   public void forwardEvent(int event, int about, int timer) {
      short rx = attrs[event];
      if (rx >= 0  &&  rx != about) {
         Actor target = World.entities[rx];
         if (target != null) {
            ((Bot)target).onEvent(event, about, timer);
         }
      }
   }
   

   /**
    * Only event 6, the alert, is handled; a living idle bot switches to targeting, and the alert
    * is forwarded whether or not it switched.
    */
   public void onEvent(int event, int about, int timer) {
      switch (event) {
         // alert
         case 6:
            if (isReady() && mode == aiFollower) {
               GameCanvas.playSound(6, 1);
               // Low nibble 3 selects wander and bits 4-6 select wanderSteps row 2 when the bot
               // later returns to aiFollower; it also clears any never-search or fast setting.
               attrs[7] = 0x23;  // 0x20 | 3
               if (targetIndex < 0) {
                  targetIndex = Player.head.ownerId;
               }
               mode = targeting;
               // Short delay before pursuing
               actionTimer = 3;
               attackCooldown = 50;
            }
            // about stays the original sender, so a chain of links stops when it leads back to it.
            forwardEvent((byte)event, about, timer);
            break;
      }
   }

   
   /**
    * n packs a hit: the low byte is the damage, 0x100 a special kill, 0x200 a silent hit that does
    * not alert, 0x400 a stun, and any of bits 8-14 makes the damage fixed.
    */
   public void applyDamage(Actor w, int n) {
      if (! isReady()) {
         return;
      }
      
      // Unless flagged 0x200, remember the attacker and get alerted
      if ((n & 0x200) == 0) {
         // Hits from non-players make the bot target Player.head instead of the attacker.
         if (w.kind == Actor.KIND_PLAYER) {
            targetIndex = w.ownerId;
         } else
         {
             targetIndex = Player.head.ownerId;
         }
         GameCanvas.playSound(7, 1);
         onEvent(6, ownerId, ownerId);
      }

      // Stunned: spin in place for a while
      if ( (n & 0x400) != 0) {
         idleTimer = 100;
         return;
      }
      
      // The 0x100 bot launches once when first hit and loses the bit, so later hits skip this.
      if ((attrs[9] & 0x100) != 0) {
         launchAt(dir, posX, posY, (short)-1, (byte)2, true);
         attrs[9] &= 0xfeff;
      }

      // Low byte is the damage
      int dmg = (n & 0xff);
      // A zero damage byte only alerts, stuns or launches.
      if (dmg == 0) {
         return;
      }

      // Bonus damage?
      boolean shield = (attrs[9] & 0x10) != 0;
      // Since 0x100 lies in this mask, special-kill hits are always fixed damage.
      if ((n & 0x7f00) != 0) {
         // Fixed damage: no modifiers
      } else {
         // Unaware bots take double and shielded bots a quarter, at least 1: 25 to an unaware
         // shielded bot gives 50 >> 2 = 12, to an aware shielded one 6.
         if (mode == targeting ||  mode == aiFollower) {
            dmg  <<=  1;
         }
         if (shield) {
            dmg  >>=  2;
         }
         if (dmg < 1) {
            dmg = 1;
         }
      }

      // Reduce health
      health -= dmg;
      
      // The first death check sets mode dying; a dead bot exits at the top of applyDamage, so each
      // death counts and is appended only once.
      if (! isReady()) {
         GameCanvas.playSound(4, 1);
         mode = dying;
         if (mode == hitTimer) {
            attrs[8] = 0;
         }

         // Every death increments killCounts[1] for silent hits or killCounts[0] otherwise, plus
         // killCounts[2] for special kills; the shield decides the death row.
         if ((n & 0x100) != 0) {
            World.killCounts[2]++;
            GameCanvas.blinkTimer = 10;
            GameCanvas.messageType = 1;
         }
         if ((n & 0x200) != 0) {
            World.killCounts[1]++;
            if (shield) {
               phase = -120;
            } else {
               phase = -124;
            }
         } else {
            World.killCounts[0]++;
            if (shield) {
               phase = -112;
            } else {
               phase = -116;
            }
         }
         // Set as corpse
         animSet = World.defaultSpriteSet;
         state = -1;
         changeState(phase, dir);
         Bot.activeBots.addElement(this);
         
      } else {
         // The hurt reaction row 40 is queued for advance unless the bot is shielded with more
         // than 25 health.
         if (shield && health > 25) {
            // Shielded and still healthy: no hurt reaction
         } else {
            lastDir = 40;
         }
      }
   }
   

      
   // Returns false while waiting for the attack cooldown
   boolean engage(Actor w) {
      // Chooses the attack by priority: the one-time 0x100 launch, melee within 7, the shielded
      // attack, then the basic attack that hits every third time.
      int anim = 16;
      int damage, cooldown, method;
      scratch = attrs[9];
      // The bit is cleared here but still set in scratch, so the launch below happens in this same
      // call; cooldown 0 makes it fire at once.
      if ((scratch & 0x100) != 0) {
         anim = -104;
         damage = 120;
         cooldown = 20;
         method = 2;
         attackCooldown =  0;  // Fire immediately
         attrs[9] &= 0xfeff;
      } else if (isNear(w.posX, w.posY, 7)) {
         anim = -92;
         damage = 50;
         cooldown = 10;
         method = 4;
      } else if ((scratch & 0x10) != 0) {
         anim = 16 & 0xff;
         damage = 50;
         cooldown = 12;
         method = 5;
      } else {
         anim = 16 & 0xff;
         damage = 25;
         cooldown = 5;
         method = 0;
      }

      // The cooldown counts down even while an attack animation plays out, which returns early
      // here.
      attackCooldown--;
      if (phase == anim  &&  ! animDone) {
         return true;
      }
      dir = World.directionTo(
         (w.posX - posX),
         (w.posY - posY) );
      // From the approach's 50 the basic attack clamps to 5: 49 becomes 5, then waits at 4, 3, 2,
      // 1, 0 and attacks on the seventh call at -1.
      if (attackCooldown > cooldown) {
         attackCooldown = (byte) cooldown;
      }
      
      if (attackCooldown >= 0) {
         // Still cooling down: face the target and wait
         phase = 8;
         return false;

      } else {
         phase = (byte) anim;
         // Method 2 only launches a projectile and deals no direct damage.
         if (method == 2) {
            if ((scratch & 0x100) != 0) {
               launchAt(
                  dir, posX, posY, (short)-1, (byte)2, true );
            }
            
         } else if (method == 0) {
            // Deal damage on every third attack only
            if (turnPhase == 0) {
               // turnPhase runs 0, 1, 2, so only one call in three deals the 25 damage.
               w.applyDamage(this, damage);
            }
            turnPhase++;
            if (turnPhase >= 3) {
               turnPhase = 0;
            }

         } else {
            w.applyDamage(this, damage);
         }
         // Home moves to the attack spot after each attack.
         attackCooldown = (byte) cooldown;
         homeX = posX;
         homeY = posY;
         return true;
      }
   }
   
   
	/**
	 * Sets e's frame from its animation row type and places it at x, y; the shared overlay
	 * entities are repositioned this way for each bot before they are painted.
	 */
	public static void placeActor(Actor e, int type, int elapsed, int x, int y) {
	   if (elapsed < 0) {
	      elapsed += 575769600;  // Keep the counter non-negative
	   }
      // The frame loops over the row; e.g. a row of 4 frames and elapsed 10 gives frame 2.
      int frame = elapsed % Actor.animFrames[e.animSet][type].length;
      e.frameCode = Actor.animFrames[e.animSet][type][frame];
      e.posX = (short)x;
      e.posY = (short)y;
	}
	
   
}
