/*
 * Runs one hostile actor: each tick advance derives sight and attack ranges from attrs[14], then
 * steps a state machine held in state2 that patrols, spots a target through findTarget and
 * scoreTarget, is alerted, investigates a point, and chases. Chasing hands over to moveToward once
 * the goal is close and visible, and otherwise to GameMap.findPath. Hits arrive through
 * applyDamage, which raises the alert through handleMessage(9), subtracts health and, on death,
 * sets state2 to 64 so advance plays the death sequence and later removes the actor. The static
 * ranges, the Actor offset and snap scratch fields, turnIndex and the path arrays are shared by
 * every enemy, so each tick recomputes or refills them before reading them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Hostile actor. Patrols or stands guard depending on its attributes, looks
 * for units in its field of view and, once alerted, chases and attacks them.
 */
public class Enemy extends Actor {
    /** Aim points recorded by ranged attackers, read by the shot code. */
    public static short[] pathX = new short[6];
    /**
     * Holds the y of each aim point, stored 11 pixels above the tracked point.
     */
    public static short[] pathY = new short[6];
    /**
     * Holds alertTimer as it stood when each aim point was recorded, clamped to at most 30.
     */
    public static short[] pathCost = new short[6];
    /**
     * Counts the recorded aim points. moveToward stops adding entries once it reaches 6, the array
     * length, and nothing in this class resets it.
     */
    public static int pathLength;
    
    /**
     * Starting value of cooldown.
     */
    public static int spawnDelay = -2;
    /**
     * Copied into cooldown while attrs[15] is 51 and cooldown is negative.
     */
    public static int defaultTimer = 0;
    
    /**
     * Set in advance from the mark in attrs[15]: 60 - fleeTimer for -126, idleTimer for -127, and
     * defaultTimer for 51 when negative.
     */
    public static int cooldown = spawnDelay;
    public static int idleTimer = -3;
    
    /**
     * Heading offsets used by type 3 patrols. A row is picked by bits 4-6 of attrs[7], and each
     * entry is added to dir modulo 8, so 2 turns a quarter of the eight headings one way and -2
     * turns it back.
     */
    public static final byte[][] wanderSteps = new byte[][] {
        new byte[] {2, -2},
        new byte[] {2, -2, -2, 2},
        new byte[] {2, 2, 2, 2},
    };
    
    /**
     * Headings used by type 2 patrols. Only the signs of dirDeltaX and dirDeltaY for each entry
     * are read, and they shift the home point by attrs[10] and attrs[11].
     */
    public static final byte[][] turnPatterns = new byte[][] {
        new byte[] {3, 7},
        new byte[] {2, 6, 4, 0},
        new byte[] {4, 0, 6, 2, 0, 4, 2, 6},
        new byte[] {2, 4, 6, 0},
        new byte[] {4, 2, 0, 6},
        new byte[] {2, 4, 0, 6},
        new byte[] {4, 2, 6, 0},
    };
    
    /**
     * Cycled on each basic melee attack: a nonzero entry deals damage, a zero
     * entry only gives non-player targets a harmless hit.
     */
    static final byte[] turnBias = new byte[] {1, 0, 0};

    /**
     * Static, so every melee enemy advances one shared position in turnBias rather than keeping
     * its own cycle.
     */
    static byte turnIndex;

    /**
     * Index into GameMap.actors of the actor being pursued. -1 means none.
     */
    short targetIndex;
    /**
     * Starts at 100 and is alive while above zero.
     */
    short health;
    /**
     * 0 patrol, 1 alerted, 2 investigate, 3 chase. 64 plays the death animation and 65 waits
     * before removal.
     */
    byte state2;

    /**
     * Position within the current turnPatterns or wanderSteps row.
     */
    byte patternStep;
    /**
     * Stun ticks set to 100 by applyDamage. While nonzero the actor only spins in place.
     */
    byte pauseTicks;
    /**
     * Reused per state. In a type 2 patrol, -1 walks to the home point, a positive value waits and
     * 0 picks the next waypoint. It is also the alert countdown and the chase pacing counter.
     */
    byte stepCounter;
    /**
     * Countdown to the next attack in moveToward, clamped there to the style's patience.
     */
    byte alertTimer;
    /**
     * Investigation timer, set to 60 when investigation starts. When it expires the mark in
     * attrs[15] becomes -127.
     */
    byte fleeTimer;

    /**
     * Home or waypoint position for patrols, the investigate point, and the moving aim point of
     * ranged attackers.
     */
    short lastX;
    short lastY;

    /**
     * Map cell of the investigate point, taken from cellAt in handleMessage(9) and passed to
     * findPath.
     */
    byte targetTileX;
    byte targetTileY;
    /**
     * Cleared at the start of each tick and set by chase only when the line to a kind 0 goal is
     * clear.
     */
    boolean stuckFlag;

    /**
     * Static and rewritten by advance for each enemy before scoreTarget or chase reads it. For
     * example, bit 5 of attrs[14] raises 120 and 75 to 150 and 93.
     */
    static int sightRange;
    static int attackRange;
    
    public static Actor[] enemyList = new Actor[10];
    public static int enemyCount = 0;

    public static Actor[] attackList = new Actor[10];
    public static int attackCount = 0;

    /**
     * Resets per-spawn state: splits the initial state into phase and
     * direction, records the home position and restores full health.
     */
    public void update() {
        super.update();
        // Splits state into a multiple of 8 for phase and its low 3 bits for dir. For example,
        // 0x8B gives phase 0x88 and dir 3.
        phase = (byte)(state & 0xF8);
        dir = (byte)(state - phase);
        if((phase & 0x80) != 0) {
            // With the top phase bit set the low bits count double, so 3 becomes heading 6.
            dir <<= 1;
        }
        
        // The spawn position becomes the home point that patrols return to.
        lastX = posX;
        lastY = posY;
        
        state2 = 0;
        
        targetIndex = -1;
        
        health = 100;
    }

    /**
     * Per-tick update: plays the death sequence, handles hit reactions, then
     * runs the patrol (0), alerted (1), investigate (2) and chase (3) states
     * and moves the actor.
     */
    public void advance() {
    	// Values of 64 and above mean dying, and the return below skips all normal AI for them.
    	if(state2 >= 1 << 6) {
    		// After the death animation ends, attrs[0] is counted up once per tick, and the actor
    		// is unregistered and dropped from activeList once it passes 0x7e.
    		if(state2 == (1 << 6) + 1) {
    			if(animDone) {
    				attrs[0]++;
					if(attrs[0] > 0x7e) {
						unregister();
						activeList.removeElement(this);
					}
    			} else {
    				nextFrame();
    			}
    		} else if (state2 == 1 << 6) {
    			
    			// lastDir still holds the death phase chosen in applyDamage. It is switched to
    			// once, with the default animation set, and then cleared.
    			if(lastDir != -1) {
    				phase = lastDir;
        	        lastDir = -1;
        	        animDone = true;
        	        animSet = GameMap.defaultSet;
        	        state = -1;
        	        changeState(phase, dir);
    			} else {
    				nextFrame();
    			}
    			
				// When the death animation has finished, the map is marked dirty, the actor moves
				// to state 65, and linked actors receive messages 3 and 1 using this actor's id.
				if(animDone) {
					GameMap.dirty = true;
					state2 = (1 << 6) + 1;
					phase = (byte)0x80;
					changeState(phase, dir);
					flags |= 1 << 6;
					notifyLinked(3, ownerId);
					notifyLinked(1, ownerId);
				} else {
					pushAway();
				}
    			
    		}
    		
    		return;
    	}
		
		// Writes a grid code with 2 for patrolling or 3 otherwise in the low byte and the heading
		// in the high byte. For example, an alerted enemy facing 5 writes 3 + 1280 = 1283.
		if(state2 == 0) {
			GameMap.setCell(this, (short)(2 + (dir << 8)));
		} else {
			GameMap.setCell(this, (short)(3 + (dir << 8)));
		}
        
        // A pending hit reaction preempts the AI. Phase 40 keeps returning until its animation is
        // done, and any other pending phase is shown for a single frame.
        if(lastDir != -1) {
        	if(phase != lastDir) {
                phase = lastDir;
                changeState(phase, dir);
            }
            
            nextFrame();
            if(lastDir == 5 << 3 && !animDone) {
                return;
            }
            lastDir = -1;
            return;
        } else {
        	// While stunned, the actor rotates one heading every 4 ticks, clockwise or
        	// counterclockwise by the parity of ownerId (+7 is -1 modulo 8). 100 ticks give 25
        	// turns.
        	if(pauseTicks > 0) {
        		phase = 1 << 3;
        		
                if((pauseTicks & 3) == 0) {
                    dir += (ownerId & 1) != 0? 1 : 7;
                    dir &= 7;
                }
                
                pauseTicks--;
        	} else {
        		if(attrs[15] == -126) {
                    cooldown = 60 - fleeTimer;
                } else if(attrs[15] == -127) {
                    cooldown = idleTimer;
                } else if(attrs[15] == 51) {
                    if(cooldown < 0) {
                        cooldown = defaultTimer;
                    }
                }
                
                if(fleeTimer > 0) {
                    fleeTimer--;
                    // attrs[15] reads 52 only while linked actors are notified with message 5, and
                    // then settles at -127. stepCounter -1 delays the next chase step by one tick.
                    if(fleeTimer <= 0) {
                        attrs[15] = 52;
                        notifyLinked(5, ownerId);
                        attrs[15] = -127;
                        stepCounter = -1;
                    }
                }
                
                // Bit 1 of attrs[14] takes precedence. Otherwise bit 4 or bit 8 narrows the attack
                // range, and bit 5 adds a quarter to both ranges.
                short stateFlags = attrs[14];
                if((stateFlags & 1 << 1) != 0) {
                    sightRange = 210;
                    attackRange = 180;
                } else {
                    sightRange = 120;
                    if((stateFlags & 1 << 4) != 0) {
                        attackRange = 30;
                    } else if((stateFlags & 1 << 8) != 0) {
                        attackRange = 12;
                    } else {
                        attackRange = 75;
                    }
                    if((stateFlags & 1 << 5) != 0) {
                        attackRange += attackRange >> 2;
                        sightRange += sightRange >> 2;
                    }
                }
                
                // Cleared every tick, so only a chase step during this tick can leave it set.
                stuckFlag = false;
                
                switch(state2) {
                    case 0: {
                    	// Type 4 passes scan = true, and findTarget then returns null, so these
                    	// enemies never spot targets while patrolling. They can still be alerted
                    	// by messages or hits.
                    	int type = attrs[7] & 0xf;
                        Actor target = findTarget(type == 4);
                        if(target != null) {
                            Effects.playSound((short)11, (byte)0, 0);
                            // A target that is not kind 0 is swapped for Unit.first before its
                            // ownerId is stored.
                            if(target.kind != 0) {
                                target = Unit.first;
                            }
                            targetIndex = target.ownerId;
                            // Sending message 9 to itself performs the switch to alerted or
                            // investigate.
                            handleMessage(9, this.ownerId, this.ownerId);
                        } else {
                            int dirIndex = (attrs[7] & 0x70) >> 4;
                            
                            // Type 2 cycle: walk to the home point, wait 40 ticks once within 4
                            // pixels, then move the home point by the next pattern heading and
                            // walk again.
                            if(type == 2) {
                                if(stepCounter > 0) {
                                    stepCounter--;
                                } else if(stepCounter == 0) {
                                    byte patDir = turnPatterns[dirIndex][patternStep];
                                    patternStep++;
                                    // Wraps the pattern index, so the row repeats indefinitely.
                                    if(patternStep >= turnPatterns[dirIndex].length) {
                                        patternStep = 0;
                                    }
                                    
                                    if(Actor.dirDeltaX[patDir] < 0) {
                                        lastX -= attrs[10];
                                    } else if(Actor.dirDeltaX[patDir] > 0) {
                                        lastX += attrs[10];
                                    }
                                    
                                    if(Actor.dirDeltaY[patDir] < 0) {
                                        lastY -= attrs[11];
                                    } else if(Actor.dirDeltaY[patDir] > 0) {
                                        lastY += attrs[11];
                                    }
                                    
                                    phase = 1 << 3;
                                    stepCounter = -1;
                                } else if(isNear(lastX, lastY, 4)) {
                                    phase = 1 << 3;
                                    stepCounter = 40;
                                } else {
                                    // Walks with phase 0, which advance turns into the slow step
                                    // velocity.
                                    dir = GameMap.angleTo(lastX - posX, lastY - posY);
                                    phase = 0;
                                }
                            } else if(type == 3) {
                                // Type 3 stands while stepCounter counts up to 50, then turns by
                                // the next wanderSteps entry and starts counting again.
                                if(stepCounter > 50) {
                                    dir += wanderSteps[dirIndex][patternStep];
                                    dir &= 7;
                                    patternStep++;
                                    if(patternStep >= wanderSteps[dirIndex].length) {
                                        patternStep = 0;
                                    }
                                    stepCounter = 0;
                                } else {
                                    stepCounter++;
                                    phase = 1 << 3;
                                }
                            } else {
                                phase = 1 << 3;
                            }
                        }
                        break;
                    }
                    // The alerted state faces the target. Starting from stepCounter 3, it counts
                    // 2, 1, 0, -1, so chase begins on the fourth tick.
                    case 1: {
                    	phase = 1 << 3;
                    	
                        dir = GameMap.angleTo(GameMap.actors[targetIndex].posX - this.posX, GameMap.actors[targetIndex].posY - this.posY);
                        
                        stepCounter--;
                        if(stepCounter < 0) {
                            // lastFlags is an inherited scratch field. Here it briefly holds the
                            // attrs[8] actor index and then that actor's kind, which selects the
                            // sound.
                            lastFlags = attrs[8];
                            
                            if(lastFlags >= 0) {
                                lastFlags = GameMap.actors[lastFlags].kind;
                                if(lastFlags == 3) {
                                    Effects.playSound((short)9, (byte)0, 0);

                                } else if(lastFlags == 5) {
                                    Effects.playSound((short)10, (byte)0, 0);
                                }
                            }
                            
                            state2 = 3;
                        }
                        
                        break;
                    }
                    case 2: {
                    	// findPath returns a heading, or a negative value when there is no step,
                    	// in which case the actor stands.
                    	tempIndex = GameMap.findPath(this, lastX, lastY, targetTileX, targetTileY, true);
                        if(tempIndex < 0) {
                            phase = 1 << 3;
                        } else {
                            phase = 28;
                            dir = tempIndex;
                        }
                        
                        // Reaching within 4 pixels of the investigate point starts the chase.
                        if(isNear(lastX, lastY, 4)) {
                            state2 = 3;
                        }
                        break;
                    }
                    case 3: {
                        chase();
                        break;
                    }
            	}
        	}
        }
        
        // Velocity follows the final phase. Phase 28 uses the angle tables, phase 0 the slow step
        // tables, and any other phase stops the actor.
        changeState(phase, dir);
        nextFrame();
        
        if(phase == 28) {
            velX = Actor.angleX[dir];
            velY = Actor.angleY[dir];
        } else if(phase == 0) {
            velX = Actor.stepXSlow[dir];
            velY = Actor.stepYSlow[dir];
        } else {
            velX = 0;
            velY = 0;
        }
        
        if(velX != 0 || velY != 0) {
            // The second move flag is set only outside patrol.
            if(state2 != 0) {
                move(true, true);
            } else {
                move(true, false);
            }
        }
    }

    /**
     * Alive while health is above zero. Targeting, painting overlays and damage all check this.
     */
    public boolean isReady() {
        return health > 0;
    }

    /**
     * Draws the body, then, for living enemies, up to two icons 24 pixels above the position and a
     * health bar.
     */
    public void paint(Graphics g) {
        Effects.drawBody(g, this);
        
        if(isReady()) {
			// Armored enemies get the effect actor drawn with their own state and frame.
			if((attrs[14] & 1 << 4) != 0) {
				Enemy.setPosition(GameMap.effectActor, state, frame, posX, posY);
				GameMap.effectActor.paint(g);
            }
			
			int drawn = 1;
			
            // The first matching condition picks the icon: stun 5, alerted or investigating 3,
            // type 4 gives 8, bit 8 gives 9 in chase and 10 otherwise, an attrs[8] link gives 6,
            // bit 1 gives 12.
            if(pauseTicks > 0) {
            	Enemy.setPosition(GameMap.sprite, 5, GameMap.spriteBase, posX, posY - 24);
            } else if(state2 == 1 || state2 == 2) {
            	Enemy.setPosition(GameMap.sprite, 3, GameMap.spriteBase, posX, posY - 24);
            } else if((attrs[7] & 0xf) == 4) {
            	Enemy.setPosition(GameMap.sprite, 8, GameMap.spriteBase, posX, posY - 24);
            } else if((attrs[14] & 1 << 8) != 0) {
            	if(state2 == 3) {
            		Enemy.setPosition(GameMap.sprite, 9, GameMap.spriteBase, posX, posY - 24);
                } else {
                	Enemy.setPosition(GameMap.sprite, 10, GameMap.spriteBase, posX, posY - 24);
                }
            } else if(attrs[8] >= 0) {
            	Enemy.setPosition(GameMap.sprite, 6, GameMap.spriteBase, posX, posY - 24);
            } else if((attrs[14] & 1 << 1) != 0) {
            	Enemy.setPosition(GameMap.sprite, 12, GameMap.spriteBase, posX, posY - 24);
            } else {
            	drawn = 0;
            }
			
			if(drawn != 0) {
				GameMap.sprite.paint(g);
			}
			
            // A second icon shows the mark in attrs[15]: index 0 for 52, -126 or -127, and index 1
            // for 51.
            short mark = attrs[15];
            if(mark == 52 || mark == -126 || mark == -127) {
            	Enemy.setPosition(GameMap.sprite, 0, GameMap.spriteBase, posX, posY - 24);
            	GameMap.sprite.paint(g);
            } else if(mark == 51) {
            	Enemy.setPosition(GameMap.sprite, 1, GameMap.spriteBase, posX, posY - 24);
            	GameMap.sprite.paint(g);
            }
            
            if(state2 != 0) {
                // The bar is 16 pixels wide at full health. For example, health 50 gives 16*53/103
                // = 8, and health 1 gives 0.
                Effects.drawBar(g, posX - 8 - GameMap.cameraX, posY - 22 - GameMap.cameraY, 16, 16 * (health + 3) / 103);
            }
        }
    }

    /**
     * Returns the nearest visible live unit; when there is none, the first
     * visible entry of the active list. Returns null when {@code scan} is set.
     */
    Actor findTarget(boolean scan) {
        Actor best = null;
        // The starting limit of 10000 accepts any target within sight range. It then shrinks to
        // the best distance found.
        int bestMinSq = 10000;
        
        if(!scan) {
            for(Actor unit = Unit.first; unit != null; unit = ((Unit)unit).next) {
                if(unit.isReady()) {
                    int range = this.scoreTarget(unit, bestMinSq, 0);
                    // The strict comparison keeps the earlier of two units at equal distance.
                    if(range >= 0 && range < bestMinSq) {
                        bestMinSq = range;
                        best = unit;
                    }
                }
            }
            
            if(best == null) {
                // Here the limit is still 10000, so the first active entry that passes scoreTarget
                // is returned, not the nearest. These entries are not checked with isReady.
                for(int index = 0; index < activeList.size(); index++) {
                    Actor unit = (Actor)activeList.elementAt(index);
                    int range = this.scoreTarget(unit, bestMinSq, 0);
                    if(range >= 0) {
                        return unit;
                    }
                }
                return best;
            } else {
                return best;
            }
        } else {
            return best;
        }
    }

    /**
     * Returns the approximate distance to {@code other}, or -1 when it is
     * beyond {@code limit} or the sight range, outside the facing cone or
     * behind an obstacle. Mode 0 checks both neighbouring headings (close
     * targets fall back to mode 1), mode 1 the current heading only, and
     * mode 2 skips the cone and line-of-sight checks.
     */
    int scoreTarget(Actor other, int limit, int mode) {
        // The offsets and their absolute values are left in the shared Actor scratch fields.
        Actor.offsetX = other.posX - posX;
        Actor.snapX = Actor.offsetX > 0? Actor.offsetX : -Actor.offsetX;
        Actor.offsetY = other.posY - posY;
        Actor.snapY = Actor.offsetY > 0? Actor.offsetY : -Actor.offsetY;
        
        int minor = Actor.snapX > Actor.snapY? Actor.snapY : Actor.snapX;
        // Approximates the distance as max + 5/16 of min. For example, offsets 30 and 40 give 70 -
        // 15 - 7 + 1 = 49, against a true distance of 50.
        int dist = Actor.snapX + Actor.snapY - (minor >> 1) - (minor >> 2) + (minor >> 4);
        
        if(limit < dist) {
            return -1;
        }
        
        if(dist > sightRange) {
            return -1;
        }
        
        // Within 18 pixels, only the current heading is tested instead of both neighbouring
        // headings.
        if(dist < 18 && mode == 0) {
            mode = 1;
        }
        
        if(mode == 0) {
            if(GameMap.isPassable(dir + 1 & 7, Actor.offsetX, Actor.offsetY)) {
                if(!GameMap.isPassable(dir + 7 & 7, Actor.offsetX, Actor.offsetY)) {
                    return -1;
                }
            } else {
                return -1;
            }
        } else if(mode == 1) {
            if(!GameMap.isPassable(dir, Actor.offsetX, Actor.offsetY)) {
                return -1;
            }
        }
        
        if(mode != 2) {
            // For headings 3 to 5, the line of sight is tested between points 11 pixels above both
            // actors.
            if(dir > 2 && dir < 6) {
                if(GameMap.lineBlocked(posX, posY - 11, other.posX, other.posY - 11, 6, 55, Actor.counts)) {
                    return -1;
                }
            } else if(GameMap.lineBlocked(posX, posY, other.posX, other.posY, 6, 55, Actor.counts)) {
                return -1;
            }
        }
        
        return dist;
    }

    /**
     * Runs one chase step: picks a goal, drops pursuit if it is invalid, and then either attacks
     * through moveToward or routes toward it.
     */
    void chase() {
    	// Runs only once the counter reaches 1. A negative count left by earlier states costs one
    	// or more idle ticks, after which it runs every tick.
    	stepCounter++;
    	
        if(stepCounter < 1) {
            return;
        }

        int moveMode = 0;
        
        stepCounter = 0;
        
        Actor goal = null;
        
        // Only attrs[7] exactly 1 selects the stationary mode. handleMessage(9) sets attrs[7] to
        // 35, which keeps alerted enemies in mode 0.
        moveMode = attrs[7] == 1? 1 : 0;
        
        if(targetIndex >= 0) {
            goal = GameMap.actors[targetIndex];
        }
        lastFlags = attrs[8];
        
        // An actor linked through attrs[8] overrides targetIndex as the goal.
        if(lastFlags >= 0 && GameMap.actors[lastFlags] != null) {
            goal = GameMap.actors[lastFlags];
        }

        // When there is no goal, or the goal reports a nonzero status, pursuit falls back to
        // Unit.first.
        if(goal == null) {
            goal = Unit.first;
        } else if(goal.checkStatus() != 0) {
            goal = Unit.first;
        }
        
        int invalid = 0;
        
        if(goal == null) {
            invalid = 1;
        } else if(goal.checkStatus() != 0) {
            invalid = 1;
        } else {
            Actor.offsetX = goal.posX - posX;
            Actor.offsetY = goal.posY - posY;
            Actor.snapX = Actor.offsetX >= 0? Actor.offsetX : -Actor.offsetX;
            Actor.snapY = Actor.offsetY >= 0? Actor.offsetY : -Actor.offsetY;
            // Stationary enemies give up when either axis offset exceeds sightRange. This is a box
            // test, not the distance estimate.
            if(moveMode != 0 && (Actor.snapX > sightRange || Actor.snapY > sightRange)) {
                invalid = 1;
            }
        }
        
        // Losing the goal returns the enemy to patrol, standing still, with no target.
        if(invalid != 0) {
            targetIndex = -1;
            phase = 1 << 3;
            state2 = 0;
        } else {
        	int blocked = 0;
        	
            int minor = Actor.snapX > Actor.snapY? Actor.snapY : Actor.snapX;
            int dist = Actor.snapX + Actor.snapY - (minor >> 1) - (minor >> 2) + (minor >> 4);
            
            // Uses 63 where scoreTarget uses 55 as the line test argument.
            if(GameMap.lineBlocked(posX, posY, goal.posX, goal.posY, 6, 63, Actor.counts)) {
                blocked = 1;
            } else if(goal.kind == 0) {
                stuckFlag = true;
            }
            
            // A goal beyond attackRange is handled the same way as one behind an obstacle.
            if(dist > attackRange) {
                blocked = 1;
            }
            
            if(blocked != 0) {
                // Resets the attack countdown, so a blocked goal delays the next attack.
                // moveToward later clamps it to the style's patience.
                alertTimer = 40;
                
                if(moveMode != 0) {
                    phase = 8;
                } else {
                    // The current position becomes the home point before moving with phase 28
                    // along the findPath heading.
                    lastX = posX;
                    lastY = posY;
                    phase = 28;
                    byte dirResult = GameMap.findPath(this, goal.posX, goal.posY, goal.terrainA, goal.terrainB, false);
                    if(dirResult < 0) {
                        phase = 8;
                    } else {
                        dir = dirResult;
                    }
                }
            } else {
                moveToward(goal);
            }
        }
    }

    /**
     * Messages 1, 5, 3 and 9 get enemy handling. Every message except 3 and 9 ends in the
     * superclass handler.
     */
    public void handleMessage(int msg, int sender, int arg) {
        switch(msg) {
            case 0: {
                break;
            }
            case 1: {
                // Dead enemies pass message 1 on to linked actors instead of handling it.
                if(!this.isReady()) {
                    notifyLinked(1, sender);
                    return;
                }
                break;
            }
            // Activates the enemy and, with no attrs[8] link and no overlap with cellFlags, spawns
            // a burst. It has no break, so it falls into case 3 and the enemy is also alerted.
            case 5: {
                this.register();
                this.insertIntoGrid();
                if(attrs[8] < 0) {
                    if(!GameMap.overlaps(GameMap.cellFlags, this.getBounds())) {
                        GameMap.spawnBurst(posX, posY, 6);
                    }
                }
            }
            case 3: {
                this.handleMessage(9, this.ownerId, this.ownerId);
                break;
            }
            case 9: {
                // Only a living, patrolling enemy changes state. Others just forward the message,
                // and this case always forwards and returns.
                if(this.isReady() && state2 == 0) {
                    this.register();
                    this.insertIntoGrid();
                    
                    if(targetIndex < 0) {
                        targetIndex = Unit.first.ownerId;
                    }
                    
                    // Mark 51 starts an investigation of the point in attrs[12] and attrs[13].
                    // Otherwise the enemy enters the alerted countdown.
                    if(attrs[15] == 51) {
                        state2 = 2;
                        fleeTimer = 60;
                        attrs[15] = -126;
                        lastX = attrs[12];
                        lastY = attrs[13];
                        byte[] cell = GameMap.cellAt(lastX, lastY, -1, -1);
                        targetTileX = cell[0];
                        targetTileY = cell[1];
                    } else {
                        state2 = 1;
                        stepCounter = 3;
                    }
                    
                    // Overwrites the patrol setup. 35 gives type 3 and pattern row 2 if the enemy
                    // later returns to patrol.
                    attrs[7] = 35;
                    alertTimer = 40;
                }
                
                notifyLinked(msg, sender);
                return;
            }
        }

        if(msg != 3) {
            super.handleMessage(msg, sender, arg);
        }
    }

    /**
     * Flag bits: low byte amount, 0x100 a hit category counted in stats, bit 9 knockback, bit 10
     * stun.
     */
    public void applyDamage(Actor other, int flags) {
        if(!isReady()) {
            return;
        }
        
        // Saved before handleMessage(9) can change state2, so damage doubling sees whether the
        // enemy was unaware when hit.
        byte prevState = this.state2;
        
        // Knockback hits skip the alert while a mark is set in attrs[15].
        if((flags & 1 << 9) == 0 || attrs[15] == 0) {
            if(other.kind == 0) {
                targetIndex = other.ownerId;
            } else {
                targetIndex = Unit.first.ownerId;
            }
            
            handleMessage(9, this.ownerId, this.ownerId);
        }
        
        // A stun applies 100 ticks of spinning and no damage.
        if((flags & 1 << 10) != 0) {
            pauseTicks = 100;
            return;
        }
        
        // Bit 8 launches once and is then cleared, so only the first hit triggers it.
        if((attrs[14] & 1 << 8) != 0) {
            this.launchAt(dir, this.posX, this.posY, (short)-1, (byte)2, true);
            attrs[14] &= ~0x100;
        }
        
        int amount = flags & 0xff;
        if(amount == 0) {
            return;
        }
        
        boolean armored = (attrs[14] & 1 << 4) != 0;
        // With bits 8 to 14 all clear, the amount is doubled for an unaware enemy, quartered for
        // an armored one, and kept at least 1. For example, 25 becomes 50 when unaware and
        // unarmored, and 6 when alerted and armored.
        if((flags & 127 << 8) == 0) {
            if(prevState == 0) {
                amount <<= 1;
            }
            if(armored) {
                amount >>= 2;
            }
            if(amount < 1) {
            	amount = 1;
            }
        }
        
        if((flags & 1 << 9) != 0) {
            // Fires along the direction pointing from the attacker to this enemy.
            Actor.tempIndex = GameMap.angleTo(this.posX - other.posX, this.posY - other.posY);
            this.fireTowards(tempIndex, 8);
        }
        
        this.health -= amount;
        
        // On death, the death phase in lastDir selects one of four animations by knockback and
        // armor, and advance consumes it in state 64.
        if(!isReady()) {
        	type1Count--;
        	
        	GameMap.statCounts[2]++;
            GameMap.flashAt(this.posX, this.posY, this.posX, this.posY, 8, true);
            
            if(this.state2 == 2) {
                attrs[15] = 0;
            }
            
            this.state2 = 1 << 6;
            
            if((flags & 0x100) != 0) {
            	GameMap.statCounts[4]++;
            	if(armored) {
                    GameMap.statCounts[7]++;
                }
            }
            
            if((flags & 1 << 9) != 0) {
                GameMap.statCounts[3]++;
                if(armored) {
                	GameMap.statCounts[6]++;
                	lastDir = -120;
                } else {
                	lastDir = -124;
                }
            } else if(armored) {
            	GameMap.statCounts[5]++;
            	lastDir = -112;
            } else {
            	lastDir = -116;
            }
            
            // Added to activeList, from which advance removes it in state 65.
            activeList.addElement(this);
        } else if(!armored || (attrs[6] <= 25)) {
            this.animDone = false;
            this.lastDir = 5 << 3;
        }
    }

    /**
     * Attacks {@code goal} once the attack timer runs out; the attack style
     * depends on attrs[14]. Ranged attackers also record aim points into the
     * shared path arrays while waiting. Returns true when an attack was made
     * or the attack animation is still playing.
     */
    boolean moveToward(Actor goal) {
        lastFlags = attrs[14];
        
        int reach;
        int speed;
        int patience;
        int kind;
        
        // Bit 2 or bit 8 selects a one-shot style. Both bits are cleared and the timer zeroed, so
        // this call attacks and later calls use another style.
        if((lastFlags & 0x104) != 0) {
            reach = 8;
            speed = 200;
            patience = 20;
            kind = 2;
            alertTimer = 0;
            attrs[14] &= ~0x104;
        } else if((lastFlags & 1 << 1) != 0) {
            reach = 2 << 3;
            speed = 100;
            patience = 40;
            kind = 1;
        } else if((lastFlags & 1 << 4) != 0) {
            reach = 2 << 3;
            speed = 100;
            patience = 12;
            kind = 5;
        } else {
            reach = 2 << 3;
            speed = 25;
            patience = 5;
            kind = 0;
        }
        
        alertTimer--;
        
        // While the attack phase is still animating, the method reports an attack without
        // re-aiming.
        if(phase == reach && !animDone) {
        	return true;
        }
        
        dir = GameMap.angleTo(goal.posX - this.posX, goal.posY - this.posY);
        
        // For the basic style, a reset timer of 40 goes to 39 and is clamped to 5. It then reaches
        // -1 on the seventh call, and after each attack it repeats every sixth call.
        if(alertTimer > patience) {
            alertTimer = (byte)patience;
        }
        
        if(alertTimer < 0) {
        	phase = (byte)reach;
        	
        	if(kind == 2) {
        		// lastFlags holds attrs[14] as read before the bits were cleared, so a bit 8
        		// launch still happens.
        		if((lastFlags & 1 << 8) != 0) {
        			this.launchAt(dir, this.posX, this.posY, (short)-1, (byte)2, true);
        		}
        	} else if(kind == 0) {
        		// Only nonzero turnBias entries deal 25 damage. With {1, 0, 0}, every third basic
        		// attack across all enemies hurts.
        		if(turnBias[turnIndex++] != 0) {
                    goal.applyDamage(this, speed);
                } else if(goal.kind != 0) {
                    goal.applyDamage(this, 0);
                }
                if(GameMap.feedbackMode != 0) {

                }
                
                Effects.playTone((byte)7, 1);
                if(turnIndex >= turnBias.length) {
                    turnIndex = 0;
                }
        	} else {
                goal.applyDamage(this, speed);
                if(GameMap.feedbackMode != 0) {

                }
                Effects.playTone((byte)7, 1);
        	}
        	
            // After attacking, the timer restarts at the style's patience, and tracking of aim
            // points begins again from the current position.
            alertTimer = (byte)patience;
            lastX = this.posX;
            lastY = this.posY;
            
            return true;
        }

        phase = 8;
        
        // The aim point moves by half the gap on each axis, and a half above 8 is raised to 15.
        // For example, a gap of 40 moves it 15, and a gap of 10 moves it 5.
        if(kind == 1 && alertTimer < 30 && pathLength < 6) {
        	Actor.offsetX = goal.posX - lastX;
            Actor.offsetY = goal.posY - lastY;
            
            if(Actor.offsetX != 0 || Actor.offsetY != 0) {
                Actor.snapX = Actor.offsetX < 0? -Actor.offsetX : Actor.offsetX;
                Actor.snapY = Actor.offsetY < 0? -Actor.offsetY : Actor.offsetY;
                
                int maxDist = Actor.snapX < Actor.snapY? Actor.snapY : Actor.snapX;

                // Each call where the gap is over 20 adds a tick, delaying the shot.
                if(maxDist > 20) {
                    alertTimer++;
                }

                if(Actor.snapX > 1) {
                    Actor.snapX >>= 1;
                }
                if(Actor.snapY > 1) {
                    Actor.snapY >>= 1;
                }
                if(Actor.snapX > 8) {
                    Actor.snapX = 15;
                }
                if(Actor.snapY > 8) {
                    Actor.snapY = 15;
                }
                if(Actor.offsetX < 0) {
                    Actor.offsetX = -Actor.snapX;
                } else {
                    Actor.offsetX = Actor.snapX;
                }
                if(Actor.offsetY < 0) {
                    Actor.offsetY = -Actor.snapY;
                } else {
                    Actor.offsetY = Actor.snapY;
                }
                
                lastX += Actor.offsetX;
                lastY += Actor.offsetY;
            }

            pathX[pathLength] = lastX;
            pathY[pathLength] = (short)(lastY - 11);
            
            if(alertTimer > 12) {
            	Actor.offsetX = goal.posX - this.posX;
                Actor.offsetY = goal.posY - this.posY;
                Actor.snapX = Actor.offsetX < 0? -Actor.offsetX : Actor.offsetX;
                Actor.snapY = Actor.offsetY < 0? -Actor.offsetY : Actor.offsetY;
                
                int maxDist = Actor.snapX < Actor.snapY? Actor.snapY : Actor.snapX;

                if(maxDist > 20 && (goal.velX != 0 || goal.velY != 0)) {
                    // Relative heading of the goal modulo 8. Any value except 0 and 4 adds a tick,
                    // odd values add another, and a goal over 80 away adds one more.
                    byte facing = (byte)(goal.dir - dir + 8 & 7);
                    if((facing & 3) != 0) {
                        alertTimer++;
                        if((facing & 1) != 0) {
                            alertTimer++;
                        }
                    }
                    if(maxDist > 80) {
                        alertTimer++;
                    }
                }
            }
            if(alertTimer > 30) {
                alertTimer = 30;
            }

            pathCost[pathLength] = alertTimer;
            pathLength++;
        }
        return false;
    }

	/**
	 * Puts an overlay actor on a frame of the given animation, choosing it by seed modulo the
	 * frame count after shifting negative seeds up by a fixed constant, and places it at the given
	 * position.
	 */
	public static void setPosition(Actor actor, int animIndex, int seed, int newX, int newY) {
		if(seed < 0)
			seed += 575769600;
		int frameIdx = seed % Actor.animFrames[actor.animSet][animIndex].length;
		actor.frameCode = Actor.animFrames[actor.animSet][animIndex][frameIdx];
		actor.posX = (short) newX;
		actor.posY = (short) newY;
	}    
}
