/*
 * Drives a chain of units that follow a leader, `first`, toward a shared destination while a
 * cursor actor, `Enemy`, is steered by key input. handleInput runs only for the leader and sets
 * the shared static state: mode, fireRequested, grabbing, selected, tx/ty and facing. beginMove
 * points every unit at a new goal by setting pathState 1. advance then walks followers after the
 * unit ahead, walks the leader to the goal, and calls planPath, which gives each follower its own
 * formation point (pathState 2); units become idle (pathState 3) on arrival. register links a unit
 * into the chain, or rebuilds all shared state when resetPending is set, and damage unlinks a unit
 * once its hp reaches zero.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Actor {

    public void update() {
        // The slot index is cleared here; register assigns the real slot.
        sx = -1;
        super.update();
        // The overlay sprite is a copy of the shared template placed at this unit, restarted at
        // phase 0 and turned to the unit's facing.
        sprite = GameMap.unitTemplate.copyAt(x, y, 0, GameMap.unitTemplate.state);
        sprite.phase = 0;
        sprite.changeState(sprite.phase, dir);
    }

    public void register() {
        // Clearing the low three bits of state gives the base phase, e.g. state 13 gives phase 8.
        phase = (byte) (state & ~7);
        dir = GameMap.angleBetween(Enemy.x - x, Enemy.y - y);
        changeState(phase, dir);
        Unit last;
        // When no reset is pending, the unit is appended at the tail, which requires `first` to be
        // non-null already.
        if (!resetPending) {
            for (last = first; last.next != null; last = last.next) {
            }
            last.next = this;
            prev = last;
            next = null;
        } else {
            // After a reset the new unit becomes leader and every shared value is rebuilt. Slots
            // are emptied to -1, the cursor is put on the leader, and all counters start from
            // zero.
            resetPending = false;
            first = this;
            selected = null;
            next = null;
            prev = null;
            stock2[3] = stock2[2] = stock2[1] = stock2[0] = -1;
            Enemy.phase = 6;
            Enemy.setState(Enemy.phase);
            Enemy.x = first.x;
            Enemy.y = first.y;
            Enemy.register();
            Unit.x2 = 0;
            Unit.y2 = 0;
            mode = 0;
            active = true;
            nearestTarget = null;
            coin = null;
            fireRequested = false;
            grabbing = false;
            charge = 0;
            stock = 0;
            Unit.count = 0;
            Unit.num = 0;
            Effects.send(0, 0, 0);
        }
        // Slots are handed out in registration order from 0 since the last reset, and sx indexes
        // stock2 and the slot argument of Effects.send.
        sx = num;
        stock2[sx] = type;
        num++;
        count++;
        // Each registration adds 2 charge, capped at 9, so five registrations give 2, 4, 6, 8 and
        // then 9.
        charge += 2;
        if (charge > 9) {
            charge = 9;
        }
        stock++;
        power = GameMap.actors[0].attrs[2];
        Effects.send(2, 2, charge);
        Effects.send(2, 3, stock);
        // hp is packed into the upper 16 bits with 200 in the lower bits, so hp 200 sends
        // 13107400.
        Effects.send(3, sx, 200 + (hp << 16));
    }

    public void unregister() {
        super.register();
        // A sole leader stays linked as `first`; otherwise leadership passes to the next unit.
        if (this == first) {
            if (first.next == null) {
                return; // -> empty
            }
            first = first.next;
        }
        // The neighbours are joined around this unit, but its own next and prev keep their old
        // values.
        if (next != null) {
            next.prev = prev;
        }
        if (prev != null) {
            prev.next = next;
        }
    }

    private void aimAt(Actor to) {
        // Nothing happens without a target or while in phase 16.
        if (to == null || phase == 16) {
            return;
        }
        short attack = power;
        int tmp = 11;
        // f is the frame counter modulo 4. attackType 1 deals damage only on frames where f is 0,
        // and attackType 2 deals damage on the other three frames.
        int f = Effects.frame & 3;
        if (attackType == 0) {
            Effects.play((short) 0, (byte) 1, 0);
            return;
        }
        // The type-4 grab attack is made only by the leader, for a fixed 612 damage, and it
        // requests phase 32 through lastDir.
        if (attackType == 4) {
            if (this != first) {
                return;
            }
            attack = 612;
            lastDir = 32;
            tmp = 15;
            Effects.play((short) 3, (byte) 1, 0);
        } else {
            lastDir = 16;
            Effects.playSound((byte) 7, 1);
        }
        if (attackType == 1 && f != 0) {
            attack = 0;
        } else if (attackType == 2 && f == 0) {
            attack = 0;
        } else if (attackType == 3) {
            attack = 356;
            tmp = 15;
            Effects.play((short) 4, (byte) 1, 0);
        }

        // The hit mark is drawn 11 above the target only for positive damage, but applyDamage is
        // called even when attack was cut to 0.
        if (attack > 0 && to != null) {
            GameMap.hit(to.x, (short) (to.y - 11));
        }
        to.applyDamage(this, attack);
    }

    public void applyDamage(Actor from, int d) {
        // An actor that is already dead, or any actor while map flag 0 is set, takes no damage and
        // only moves its sprite back onto its body.
        if (hp <= 0 || GameMap.hasFlag(0)) {
            sprite.x = x;
            sprite.y = y;
            return;
        }
        hp -= d;
        // On death hp is clamped to 0. lastDir -0x50, which is -80, starts the death animation in
        // advance, and the unit leaves the chain.
        if (hp <= 0) {
            // 0x800 marks the slot as lost
            stock2[sx] |= 0x800;
            hp = 0;
            lastDir = -0x50;
            count--;
            unregister();
            Effects.play((short) 2, (byte) 1, 0);
            Effects.send(3, sx, 200 + (hp << 16));
        } else {
            // Phase 40 is the flinch, which advance pairs with sprite phase 24.
            lastDir = 40;
            GameMap.hit(x, (short) (y - 11));
            Effects.send(1, sx, 200 + (hp << 16));
        }
        GameMap.notifyHit(1, 3);
    }

    public boolean isReady() {
        return hp > 0;
    }

    @Override
    public void advance() {
        boolean ply = this == first;
        // Only the active leader reads input; the other units react through the shared state it
        // sets.
        if (ply && active) {
            handleInput();
            GameMap.nudge(this, 0);
        }
        // lastDir is a pending phase request. On the first tick it is applied and the method
        // returns. On the next tick phase already equals it, so the request is cleared and the
        // normal update runs.
        if (lastDir != LAST_DIR_NONE) {
            if (phase != lastDir) {
                phase = lastDir;
                changeState(phase, dir);
                if (phase == 40) {
                    sprite.phase = 24;
                    sprite.dir = dir;
                    sprite.changeState(sprite.phase, sprite.dir);
                } else if (phase == 16) {
                    sprite.phase = 0;
                    sprite.dir = dir;
                    sprite.changeState(sprite.phase, sprite.dir);
                } else {
                    sprite.nextFrame();
                }
                return;
            } else {
                lastDir = LAST_DIR_NONE;
            }
        }
        nextFrame();
        sprite.nextFrame();
        // Phases of 16 and above, or -80 and below, are one-shot animations that wait for
        // animDone, and pushAway runs on each tick of the death animation.
        if (phase >= 16 || phase <= -80) {
            if (!animDone) {
                if (phase == -80) {
                    pushAway();
                }
                return;
            }
            // When the death animation ends, the actor switches to phase -76, sets flag 0x40 and
            // is removed through the Actor base class.
            if (phase == -80) {
                phase = -76;
                changeState(phase, dir);
                flags |= 0x40;
                super.unregister();
                return;
            }
        }
        if (fireRequested) {
            // In mode 2 only the leader fires; each fire request resets the cooldown to 5, which
            // then counts down one per tick.
            if (mode != 2 || ply) {
                aimAt(nearestTarget);
            }
            cooldown = 5;
        } else if (cooldown > 0) {
            cooldown--;
        }
        if (ply) {
            if (Effects.isHeld(0x2080, true)) {
                spawnUnit((byte) 2, true);
            } else if (Effects.isHeld(2080, true)) {
                spawnUnit((byte) 3, true);
            }
        }
        // A phase request made this tick by aimAt or spawnUnit skips movement until it has been
        // shown.
        if (lastDir != LAST_DIR_NONE) {
            return;
        }
        // done receives the step direction from traceRoute, and -1 means no step is taken this
        // tick.
        byte done = -1;
        if (pathState == 1) { // normal
            // A follower chases the unit ahead of it only while it is farther away than 12.
            if (prev != null) { // follow the unit ahead
                if (!isNear(prev.x, prev.y, 12)) {
                    done = GameMap.traceRoute(this, prev.x, prev.y, prev.terrainA, prev.terrainB, true);
                }
            } else if (grabbing) {
                // Within 12 of the grabbed actor, the leader makes the type-4 attack, leaves mode
                // 0 and lays out the formation.
                if (isNear(selected.x, selected.y, 12)) {
                    attackType = 4;
                    grabbing = false;
                    mode = 0;
                    aimAt(selected);
                    planPath();
                    return;
                }
                done = GameMap.traceRoute(this, selected.x, selected.y, selected.terrainA, selected.terrainB, true);
            } else if (isNear(tx, ty, 5)
                    || (done = GameMap.traceRoute(this, tx, ty, targetTerrain[0], targetTerrain[1], false)) < 0) {
                planPath();
            }
        } else if (pathState == 2) { // single
            // A follower heads for its own formation point and becomes idle on arrival or when no
            // route is found.
            if (!isNear(path[0], path[1], 5)) {
                done = GameMap.traceRoute(this, path[0], path[1], path[2], path[3], true);
                if (done < 0) {
                    pathState = 3;
                }
            } else {
                pathState = 3;
            }
        } else if (pathState == 3 && ply && selected != null) { // idle
            // Bit 0x40 starts a 10-tick wait and is cleared on every unit. For example, a move
            // toward a kind-7 target stores flagBits 67, which is 0x43 and so includes this bit,
            // while a plain move stores 1 and skips the wait.
            if ((flagBits & 0x40) != 0) {
                waitTicks = waitDuration = 10;
                setFlagsForAll(flagBits & ~0x40, (byte) 3);
            }
            // When the wait runs out, a kind-7 selection may first place the cursor 40 units
            // beyond the goal along facing and spawn there. The selected actor is then activated
            // and released.
            if (--waitTicks < 0) {
                if (selected.kind == 7) {
                    if ((flagBits & 8) != 0) {
                        Enemy.x = (short) (tx + Actor.dirVecX[facing] * 40);
                        Enemy.y = (short) (ty + Actor.dirVecY[facing] * 40);
                        dir = GameMap.angleBetween(Enemy.x - x, Enemy.y - y);
                        spawnUnit((byte) 2, false);
                    } else if ((flagBits & 4) != 0) {
                        Enemy.x = (short) (tx + Actor.dirVecX[facing] * 40);
                        Enemy.y = (short) (ty + Actor.dirVecY[facing] * 40);
                        dir = GameMap.angleBetween(Enemy.x - x, Enemy.y - y);
                        spawnUnit((byte) 3, false);
                    }
                }
                selected.activate(true);
                selected = null;
            } else {
                GameMap.notifyHit(waitTicks, 10);
            }
        }
        dir = GameMap.angleBetween(Enemy.x - x, Enemy.y - y);
        // A walking unit takes the step velocity for direction done, with sprite phase 8. A
        // standing unit has zero velocity and shows phase 8 on its body instead.
        if (done >= 0) {
            sprite.dir = done;
            sprite.phase = 8;
            velX = Actor.stepX[done];
            velY = Actor.stepY[done];
            phase = 0;
        } else {
            sprite.dir = dir;
            sprite.phase = 0;
            velX = 0;
            velY = 0;
            phase = 8;
        }
        if (grabbing && ply) {
            dir = GameMap.angleBetween(selected.x - x, selected.y - y);
            // While grabbing, the leader faces the grabbed actor and shows phase 32; state is set
            // to -1 before that changeState call.
            state = -1;
            changeState((byte) 32, dir);
        } else {
            changeState(phase, dir);
        }
        sprite.changeState(sprite.phase, sprite.dir);
        // The unit moves only with a non-zero velocity, and the sprite is then moved onto the
        // body.
        if (velX != 0 || velY != 0) {
            move(false, true);
            sprite.x = x;
            sprite.y = y;
        }
    }

    public void paint(Graphics g) {
        Effects.paint(g, this);
        // The overlay sprite is drawn only while the unit is alive; the body is always drawn.
        if (hp > 0) {
            Effects.paint(g, sprite);
        }
    }

    /**
     * Copied from beginMove's mode2 by setFlagsForAll, and tested for bits 0x40, 8 and 4 in
     * advance.
     */
    int flagBits;
    static boolean suppressInput = false;
    public static short waitDuration, waitTicks;

    /**
     * When set, the next registered unit becomes leader and all shared state is rebuilt.
     */
    static boolean resetPending;
    static Actor Enemy;
    /**
     * Cursor acceleration per axis, kept within -9..9.
     */
    static byte x2, y2;
    static boolean fireRequested, grabbing, active;
    /**
     * mode selects the branch in handleInput, with values 0, 1 or 2. charge and stock are the
     * counts spent by spawnUnit for types 2 and 3.
     */
    static byte mode, attackType, charge, stock, count, num, cooldown;
    private static byte facing;
    static Actor selected;
    /**
     * Shared goal that the leader walks to and planPath lays the formation around.
     */
    private static int tx, ty;
    // terrain indices of the current formation target
    private static byte[] targetTerrain = new byte[2];
    // per slot unit type; dead slots carry 0x800
    static short[] stock2 = new short[4];
    short[] path = new short[4];
    short hp = 200;
    short power;
    /**
     * 1 chases the goal or the unit ahead, 2 walks to the unit's own formation point, and 3 is
     * idle.
     */
    byte pathState;
    static Unit first;
    Unit next, prev;
    /**
     * Counters for the mode-2 cursor wobble, cycling through -4..5.
     */
    private static short px, py;
    static Actor nearestTarget;
    /**
     * Short-lived marker actor; its phase counts up each tick and it is dropped once the phase
     * reaches -1.
     */
    static Actor coin;
    Actor sprite;
    byte sx;

    /**
     * Lays out the formation targets of the units following the leader.
     */
    public void planPath() {
        // The formation centre lies 5 units behind the leader, opposite its facing direction.
        byte c = count;
        int delta = 1;
        byte pos;
        tx = first.x - Actor.dirVecX[first.dir] * 5;
        ty = first.y - Actor.dirVecY[first.dir] * 5;
        byte[] terrain = GameMap.findTerrain(tx, ty, first.terrainA, first.terrainB);
        targetTerrain[0] = terrain[0];
        targetTerrain[1] = terrain[1];
        for (Unit unit = first.next; unit != null; unit = unit.next, delta++) {
            // Follower number delta sits delta*(6-c) direction steps from facing. With c 3, the
            // first follower is 3 steps round, and the second is 6 steps round and then pulled
            // back one step to 5.
            pos = Actor.wrapDir(facing, delta * (6 - c));
            if (c == 3 && delta == 2) {
                pos = Actor.wrapDir(pos, -1);
            }
            int px_ = tx + Actor.dirVecX[pos] * 5;
            int py_ = ty + Actor.dirVecY[pos] * 5;
            // A formation point that cannot be reached falls back on the centre itself.
            if (GameMap.traceRoute(this, px_, py_, targetTerrain[0], targetTerrain[1], false) < 0) {
                px_ = tx;
                py_ = ty;
            }
            unit.path[0] = (short) px_;
            unit.path[1] = (short) py_;
            byte[] terrain_ = GameMap.findTerrain(px_, py_, targetTerrain[0], targetTerrain[1]);
            unit.path[2] = (short) terrain_[0];
            unit.path[3] = (short) terrain_[1];
            unit.pathState = 2;
        }
        // The leader becomes idle, and the coin marker is set to expire on the next handleInput
        // call.
        pathState = 3;
        if (coin != null) {
            coin.phase = -1;
        }
    }

    public void spawnUnit(byte unmari, boolean move) {
        byte done = -1;
        // The spawn is refused with effect 0 in mode 2, or when move is true and the line from the
        // unit to the cursor is blocked.
        if ((move && GameMap.isBlockedBy(x, y, Enemy.x, Enemy.y, 6, 55, Actor.counts)) || mode == 2) {
            Effects.play((short) 0, (byte) 1, 0);
        } else if (unmari == 2 && charge > 0) {
            if (!GameMap.hasFlag(2)) {
                charge--;
            }
            done = charge;
        } else if (unmari == 3 && stock > 0) {
            if (!GameMap.hasFlag(2)) {
                stock--;
            }
            done = stock;
        }
        if (done >= 0) {
            Effects.send(2, unmari, done);
            super.launchAt(dir, Enemy.x, Enemy.y, kind, unmari, false);
            lastDir = 24;
        }
    }

    public static void handleInput() {
        Enemy.nextFrame();
        if (coin != null) {
            coin.nextFrame();
            if (++coin.phase >= -1) {
                coin = null;
            }
        }
        int dx = 0, dy = 0;

        // Each held direction gives a step of 5 and pushes the axis accumulator by 1. If both
        // opposite directions are held, the later check wins.
        if (Effects.isHeld(260, false)) {
            dx = -5;
            if (x2 > -9) {
                x2--;
            }
        }
        if (Effects.isHeld(1032, false)) {
            dx = 5;
            if (x2 < 9) {
                x2++;
            }
        }
        if (Effects.isHeld(65, false)) {
            dy = -5;
            if (y2 > -9) {
                y2--;
            }
        }
        if (Effects.isHeld(4098, false)) {
            dy = 5;
            if (y2 < 9) {
                y2++;
            }
        }
        // Unless suppressed, the accumulator adds to the step, so after holding one direction for
        // four ticks x2 is 4 and dx is 9. Releasing a direction zeroes its accumulator, and
        // suppression lasts for a single tick.
        if (!suppressInput) {
            if (dx == 0) {
                x2 = 0;
            } else {
                dx += x2;
            }
            if (dy == 0) {
                y2 = 0;
            } else {
                dy += y2;
            }
        } else {
            suppressInput = false;
        }
        // Any movement clears the cooldown.
        if (dx != 0 || dy != 0) {
            cooldown = 0;
        } else if (mode == 2) {
            // idle wobble of the cursor
            if (++px <= 0) {
                dx = -1;
            } else {
                dx = 1;
                if (px > 4) {
                    px = -4;
                }
            }
            if (++py <= 0) {
                dy = -1;
            } else {
                dy = 1;
                if (py > 4) {
                    py = -4;
                }
            }
        }

        int x_ = dx + Enemy.x, y_ = dy + Enemy.y;
        // When isBlocked reports false for the new point, the cursor stays where it is and is only
        // clamped into the box from mapX..mapX+91 and mapY..mapY+80. Otherwise it moves to the new
        // point, though in mode 2 only within 240 of the leader and with an unblocked line to it.
        if (!GameMap.isBlocked(GameMap.tiles, x_, y_)) {
            if (!GameMap.isBlocked(GameMap.tiles, Enemy.x, Enemy.y)) {
                if (Enemy.x < GameMap.mapX) {
                    Enemy.x = GameMap.mapX;
                } else if (Enemy.x > GameMap.mapX + 91) {
                    Enemy.x = (short) (GameMap.mapX + 91);
                }
                if (Enemy.y < GameMap.mapY) {
                    Enemy.y = GameMap.mapY;
                } else if (Enemy.y > GameMap.mapY + 80) {
                    Enemy.y = (short) (GameMap.mapY + 80);
                }
            }
        } else if (mode != 2
                || (first.isNear(x_, y_, 240)
                && !GameMap.isBlockedBy(first.x, first.y, x_, y_, 6, 55, Actor.counts))) {
            Enemy.x = (short) x_;
            Enemy.y = (short) y_;
        }

        boolean hasTarget = nearestTarget != null && nearestTarget.kind == 1;
        fireRequested = false;
        // Leaving mode 2 by either route takes back the 200 power that entering it added, so
        // leader power stays balanced.
        if (GameMap.fireButton) {
            if (mode == 2) {
                first.power -= 200;
                GameMap.notifyHit(0, 6);
            }
            mode = 1;
        }
        // 選択
        switch (mode) {
            case 0:
                setCursorState(nearestTarget, false, (byte) 6);
                // In mode 0, one key enters mode 1 unless back is pressed, and another key enters
                // mode 2. The action key fires at a kind-1 target, or otherwise consumes the press
                // and calls interact.
                if (Effects.isHeld(16, true)) {
                    if (GameMap.backPressed) {
                        Effects.play((short) 0, (byte) 1, 0);
                    } else {
                        Enemy.phase = 9;
                        mode = 1;
                    }
                } else if (Effects.isHeld(0x4000, true)) {
                    Enemy.phase = 11;
                    mode = 2;
                    GameMap.notifyHit(1, 6);
                    px = 0;
                    py = -4;
                    first.power += 200;
                } else if (Effects.isHeld(0x40200, false)) {
                    if (hasTarget) {
                        fireRequested = true;
                    } else {
                        Effects.isHeld(0x40200, true);
                        interact();
                    }
                }
                break;
            case 1:
                attackType = 4;
                setCursorState(nearestTarget, false, (byte) 9);
                // Mode 1 returns to mode 0 on cancel. On a kind-1 target, the action key starts a
                // grab once beginMove accepts it, and grabbing ends when the grabbed actor is
                // gone, dead or no longer kind 1.
                if ((!GameMap.fireButton)
                        && (Effects.isHeld(16, true) || GameMap.backPressed)) {
                    mode = 0;
                    grabbing = false;
                } else if (hasTarget) {
                    Enemy.phase = 12;
                    if (Effects.isHeld(0x40200, true)) {
                        if (beginMove(1, nearestTarget, nearestTarget.x, nearestTarget.y)) {
                            selected = nearestTarget;
                            grabbing = true;
                        }
                    }
                } else if (Effects.isHeld(0x40200, true)) {
                    interact();
                }
                if (grabbing) {
                    if (selected != null && selected.isReady() && selected.kind == 1) {
                        coin.x = selected.x;
                        coin.y = selected.y;
                        coin.phase = -3;
                    } else {
                        grabbing = false;
                        mode = 0;
                    }
                }
                break;
            case 2:
                Enemy.phase = 11;
                // Leaving mode 2 puts the cursor back on the leader, recentres the camera and
                // resets the map view.
                if (Effects.isHeld(0x4000, true)) {
                    Enemy.phase = 6;
                    mode = 0;
                    GameMap.notifyHit(0, 6);
                    first.power -= 200;
                    Enemy.x = first.x;
                    Enemy.y = first.y;
                    GameMap.launch(Enemy.x, Enemy.y, 1, 2);
                    GameMap.reset();
                    Effects.skipUpdate = true;
                } else if (hasTarget) {
                    setCursorState(nearestTarget, false, (byte) 11);
                    if (Effects.isHeld(0x40200, false)) {
                        fireRequested = true;
                    }
                }
                break;
            default:
                break;
        }
        // setState is called only when the phase actually changed.
        if (Enemy.phase != Enemy.state) {
            Enemy.setState(Enemy.phase);
        }
        // カメラ中央調整
        if (mode == 2) {
            GameMap.launch(Enemy.x, Enemy.y, 1, 2);
        } else if (GameMap.cameraFollow) {
            // The view centre's y is the lower of the midpoint and the leader's y plus 18. For
            // example, a leader at y 0 with the cursor at y 100 gives a midpoint of 50, so the
            // centre y is 18.
            if (first.y > ((first.y + Enemy.y) >> 1) - 40 + 22) {
                GameMap.launch((first.x + Enemy.x) >> 1, (first.y + Enemy.y) >> 1, 3, 2);
            } else {
                GameMap.launch((first.x + Enemy.x) >> 1, first.y - 22 + 40, 3, 2);
            }
        }
    }

    public static void interact() {
        // With a kind-7 target, a running cooldown just consumes the press, and a target without
        // flag 0x10 only plays effect 24.
        if (nearestTarget != null && nearestTarget.kind == 7) {
            if (cooldown > 0) {
                Effects.isHeld(0x40200, true);
            } else if ((nearestTarget.flags & 0x10) == 0) {
                Effects.play((short) 24, (byte) 1, 0);
            } else if (charge == 0 && stock == 0) {
                beginMove(costFor(nearestTarget), nearestTarget, Enemy.x, Enemy.y);
            } else {
                GameMap.openMenu((byte) 1, -1);
                GameMap.notifyHit(1, 12);
                // The sum equals charge only when stock is 0, and equals stock only when charge is
                // 0, since both being 0 was handled above. The hover phase is therefore 9 for
                // charge alone, 5 for stock alone and 0 for both.
                int displayState = charge + stock;
                Actor hnd = GameMap.hoverActor;
                if (displayState == charge) {
                    hnd.phase = 9;
                } else if (displayState == stock) {
                    hnd.phase = 5;
                } else {
                    hnd.phase = 0;
                }
                hnd.setState(GameMap.hoverActor.phase);
            }
        } else {
            // Any other target, or no target, starts a move; with no target the cost is 1, which
            // routes to the cursor point.
            beginMove(costFor(nearestTarget), nearestTarget, Enemy.x, Enemy.y);
        }
    }

    public static void setCursorState(Actor current, boolean coinSelected, byte defaultPhase) {
        // coinState stays -1 unless the current target calls for a marker. Only a call with
        // coinSelected true creates, moves or expires the coin.
        int coinState = -1;
        if (current == null) {
            if (coinSelected) {
                coinState = 7;
            } else {
                Enemy.phase = defaultPhase;
            }
        } else if (current.kind == 1) {
            switch (attackType) {
                case 1:
                    Enemy.phase = 10;
                    break;
                case 2:
                    Enemy.phase = 2;
                    break;
                case 3:
                    Enemy.phase = 3;
                    break;
                case 4:
                    Enemy.phase = 9;
                    coinState = 12;
                    break;
                default:
                    Enemy.phase = 13;
                    break;
            }
        } else {
            switch (current.kind) {
                case 3:
                    Enemy.phase = 8;
                    break;
                case 5:
                    Enemy.phase = 4;
                    coinState = 5;
                    break;
                case 7:
                    Enemy.phase = 0;
                    coinState = 1;
                    break;
                case 22:
                    Enemy.phase = 14;
                    break;
                case 24:
                    Enemy.phase = 15;
                    break;
                default:
                    break;
            }
        }
        if (coinSelected) {
            if (coinState >= 0) {
                if (coin != null) {
                    coin.x = Enemy.x;
                    coin.y = Enemy.y;
                    coin.setState((byte) coinState);
                } else {
                    coin = Enemy.copyAt(Enemy.x, Enemy.y, 520, (byte) coinState);
                }
                // Phase -60 keeps the marker alive for 59 handleInput calls.
                coin.phase = -60;
            } else if (coin != null) {
                coin.phase = -1;
            }
        }
    }

    private static void setFlagsForAll(int bits, byte newPathState) {
        // Every unit in the chain gets the same flags and path state.
        for (Unit unit = first; unit != null; unit = unit.next) {
            unit.flagBits = bits;
            unit.pathState = newPathState;
        }
    }

    /**
     * These values are stored as flagBits, and every non-1 value here has bit 0x40 set, so
     * reaching such a target starts the 10-tick wait.
     */
    private static int costFor(Actor to) {
        if (to != null) {
            switch (to.kind) {
                case 3:
                    return 97;
                case 5:
                    return 81;
                case 7:
                    return 67;
                default:
                    break;
            }
        }
        return 1;
    }

    public static boolean beginMove(int mode2, Actor from, int toX, int toY) {
        // No move starts while the fire cooldown runs.
        if (cooldown > 0) {
            return false;
        }
        // Mode 1 targets the given point as long as the leader has a route to it, and keeps the
        // leader's direction as facing.
        if (mode2 == 1) {
            byte[] terrain = GameMap.findTerrain(toX, toY, -1, -1);
            if (GameMap.traceRoute(first, toX, toY, terrain[0], terrain[1], true) == -1) {
                Effects.play((short) 0, (byte) 1, 0);
                return false;
            }
            tx = toX;
            ty = toY;
            facing = first.dir;
        } else {
            if (from == null) {
                return false;
            }
            // Otherwise the goal is 16 units in front of the actor along its attrs[7] direction,
            // raised 16 more for kind 7 facing 0. Facing is then turned 4 steps for the formation.
            // An actor other than kind 7 that is already selected is refused.
            facing = (byte) from.attrs[7];
            if (from.kind != 7 && from == selected) {
                return false;
            }
            tx = from.x + Actor.dirVecX[facing] * 16;
            ty = from.y + Actor.dirVecY[facing] * 16;
            if (from.kind == 7 && facing == 0) {
                ty -= 16;
            }
            byte[] terrain = GameMap.findTerrain(tx, ty, -1, -1);
            if (GameMap.traceRoute(first, tx, ty, terrain[0], terrain[1], false) == -1) {
                Effects.play((short) 0, (byte) 1, 0);
                return false;
            }
            facing = Actor.wrapDir(facing, 4);
        }
        // On success the marker is shown, the wait is cleared, and every unit starts chasing with
        // pathState 1.
        setCursorState(from, true, Enemy.phase);
        selected = from;
        waitTicks = 0;
        setFlagsForAll(mode2, (byte) 1);
        byte[] terrain = GameMap.findTerrain(tx, ty, -1, -1);
        targetTerrain[0] = terrain[0];
        targetTerrain[1] = terrain[1];
        return true;
    }

    /**
     * Marks that no phase request is pending in lastDir.
     */
    private static final int LAST_DIR_NONE = -1;
}
