/*
 * Models one level object (player, bot, hostage, bomb, door, projectile, pickup or region mask)
 * whose kind, read from attrs[0], picks its behaviour throughout. An actor is built by load from a
 * packed record and a prototype row, or cloned by copyAt, and update must run once afterwards to
 * reset its animation, link it into World's lists, make its box absolute and bump World's
 * counters. Each tick advance steps the animation and the kind's logic, while activate,
 * applyDamage and handleMessage react to play. Linked actors pass messages through attrs slots
 * that hold World.entities indices. Static scratch fields such as offsetX, snapX, lastFlags,
 * tempIndex and scratchBox are shared by every actor and only carry meaning within one call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor
{

    static final byte KIND_PLAYER = 0;
    static final byte KIND_BOT = 1;
    static final byte KIND_OBSTACLE = 2;
    static final byte KIND_HOSTAGE = 3;
    static final byte KIND_BOMB = 5;
    static final byte KIND_DOOR = 7;
    static final byte KIND_OBJECTIVE = 10;
    static final byte KIND_LAUNCHER = 11;
    static final byte KIND_PROJECTILE = 15;
    static final byte KIND_PICKUP = 22;
    static final byte KIND_BACKGROUND = 24;
    /**
     * Hostages currently linked into World's entity list; insertIntoGrid adds each at most once,
     * and removeFromGrid or activate takes it out.
     */
    public static Vector waitingList = new Vector(3);
    public static int type3Count = 0;
    public static int type5Count = 0;
    /**
     * Incremented by update for each bot that is set up.
     */
    public static int type1Count = 0;
    /**
     * Incremented by activate each time a player with a negative slot joins.
     */
    public static int type0Count = 0;
    public static Vector activeList = new Vector(5);
    static int[] tileIndex = null;
    static byte[][] cellData = null;
    static byte[][][] frameTable = null;
    /**
     * Frame codes indexed as [animSet][state][frame]; nextFrame cycles through the innermost
     * array.
     */
    static byte[][][] animFrames = null;
    static final byte[] stepX = new byte[]{0, 3, 4, 3, 0, -3, -4, -3};
    static final byte[] stepY = new byte[]{-4, -3, 0, 3, 4, 3, 0, -3};
    static final byte[] stepXSlow = new byte[]{0, 2, 2, 2, 0, -2, -2, -2};
    static final byte[] stepYSlow = new byte[]{-2, -2, 0, 2, 2, 2, 0, -2};
    static final byte[] angleX = new byte[]{0, 3, 4, 3, 0, -3, -4, -3};
    static final byte[] angleY = new byte[]{-4, -3, 0, 3, 4, 3, 0, -3};
    byte animSet; 
    /**
     * Animation row in animFrames; once negative, setState no longer changes it.
     */
    byte state; 
    byte frame; 
    byte frameCode; 
    /**
     * Set when nextFrame wraps back to frame 0, and cleared only by setState.
     */
    boolean animDone; 
    /**
     * Per-kind slots: [0] holds the kind until update reuses it as a counter, slots 1 to 9 hold
     * linked entity indices or values such as power in [6] and health in [8], and [10] drives the
     * hostage bar.
     */
    short[] attrs; 
    /**
     * Left, top, right and bottom, in that order; absolute after update unless flag 0x20 is set,
     * in which case it stays relative to the position.
     */
    short[] hitBox; 
    /**
     * Identity sent along with messages; notifyLinked compares it with link indices to avoid
     * echoing back to the sender.
     */
    short ownerId; 
    short kind; 
    /**
     * Bit 8 marks the actor as ticked, 0x200 asks for linking only, 0x20 keeps the box relative,
     * and 0x410 together are needed for isReady.
     */
    short flags; 
    short posX; 
    short posY; 
    byte velX; 
    byte velY; 
    byte lastDir; 
    /**
     * Meaning depends on kind: remaining flight ticks for projectiles, and 1 (rescued), -1
     * (destroyed) or 0 for hostages, bombs and doors.
     */
    byte phase; 
    byte dir; 
    /**
     * Area values returned by World.updateAreas and handed back on the next move, so the world can
     * compare old and new areas.
     */
    byte terrainA; 
    byte terrainB; 
    /**
     * Links of the intrusive doubly linked list headed by World.entityHead or World.obstacleHead;
     * both null means unlinked unless the actor is the head.
     */
    Actor prevLink; 
    Actor nextLink; 
    static int offsetX; 
    static int offsetY; 
    static int snapX; 
    static int snapY; 
    /**
     * Shared scratch integer reused by paint, applyDamage and move for unrelated values.
     */
    static int lastFlags; 
    static byte tempIndex; 
    static int[] counts = new int[2]; 
    /**
     * Unit steps for the eight directions, clockwise from up (index 0 = up, 2 = right, 4 = down, 6
     * = left); index 8 is a zero step.
     */
    public static final byte[] dirDeltaX = new byte[] {0, 1, 1, 1, 0, -1, -1, -1, 0};
    public static final byte[] dirDeltaY = new byte[] {-1, -1, 0, 1, 1, 1, 0, -1, 0};
    /**
     * Returned by getBounds for relative boxes, so every such call overwrites the previous result.
     */
    static short[] scratchBox = new short[4];
    /**
     * Prototypes from /proto: default flags, sprite set, animation, box, then the default attrs,
     * whose first entry is the kind and, for level records, picks the class.
     */
    static short[][] protos;

    /**
     * Reads an actor record after its size, prototype, flags byte and flags: an animation byte
     * if flagsByte has 0x40, a box if it has 0x20, the position, then attrs overrides, each a
     * slot in bits 11 to 14, a value in bits 0 to 10 and its sign in bit 15.
     */
    public void load(byte[] data, int offset, int length, int proto, int flagsByte)
    {
        short[] p = protos[proto];
        // Record overrides run up to end; a trailing odd byte is skipped because each override
        // needs two.
        int end = offset + length;
        animSet = (byte)p[1];
        state = (flagsByte & 0x40) != 0 ? data[offset++] : (byte)p[2];
        hitBox = new short[4];
        for (int i = 0; i < 4; i++) {
            if ((flagsByte & 0x20) != 0) {
                hitBox[i] = readShort(data, offset);
                offset += 2;
            } else {
                hitBox[i] = p[3 + i];
            }
        }
        posX = readShort(data, offset);
        posY = readShort(data, offset + 2);
        // Prototype entries from index 7 on are the default attrs, so a row of 7 entries gives an
        // empty attrs array.
        attrs = new short[p.length - 7];
        System.arraycopy(p, 7, attrs, 0, attrs.length);
        // Worked override: 0x8805 gives slot (0x8805 >> 11) & 15 = 1, value 0x805 & 0x7FF = 5 and
        // sign bit set, so attrs[1] = -5.
        for (offset += 4; offset + 1 < end; offset += 2) {
            int v = readShort(data, offset);
            short value = (short)(v & 0x7FF);
            attrs[(v >> 11) & 15] = (v & 0x8000) != 0 ? (short)-value : value;
        }
        // Read after the overrides, so a record can change the kind through slot 0.
        kind = attrs[0];
    }

    static short readShort(byte[] data, int offset)
    {
        // Big-endian signed 16-bit value; the low byte is masked so its sign bit does not spread
        // into the high byte.
        return (short)((data[offset] << 8) | (data[offset + 1] & 0xFF));
    }

    // adds a point to the camera tour that World.update plays, keeping the camera to return to
    static void markCell(int x, int y)
    {
        // Only the first point of a tour saves the camera, so later points keep the original
        // return position.
        if (World.pathCount == 0) {
            World.returnCameraX = World.cameraX;
            World.returnCameraY = World.cameraY;
        }
        World.addTouchPoint(x, y);
    }

    public void update()
    {
        lastDir = -1;
        // Restarts the current animation at frame 0, unless the state is already negative.
        setState(state);

        // Passing -1 for both previous areas makes this the first lookup rather than a change from
        // earlier areas.
        byte[] arr = World.updateAreas(posX, posY, -1, -1);
        terrainA = arr[0];
        terrainB = arr[1];

        if ((flags & 0x400) != 0) {
            phase = 0;
        }

        // register links the actor too, so flag 8 both ticks and links it, while 0x200 alone only
        // links it.
        if ((flags & 8) != 0) {
            register();
        } else if ((flags & 0x200) != 0) {
            insertIntoGrid();
        }

        // the hit box is stored relative to the position unless 0x20 is set
        if ((flags & 0x20) == 0) {
            // After this the box is absolute, so update must run only once per box; a second call
            // would shift it by the position again.
            hitBox[0] += posX;
            hitBox[2] += posX;
            hitBox[1] += posY;
            hitBox[3] += posY;
        }

        if (kind == KIND_DOOR) {
            // Flag 0x40 is set before the door's bounds are passed to World.openLinks as closed.
            flags |= 0x40;
            short[] arr2 = getBounds();
            World.openLinks(arr2, false);
        } else if (kind != KIND_OBSTACLE) {

            if (kind == KIND_HOSTAGE) {
                World.hostagesLeft++;
            } else if (kind == KIND_BOMB) {
                World.bombsLeft++;
            } else if (kind == KIND_BOT) {
                type1Count++;
            }
        }

        // Sets the counter used in advance just below the 127 limit at which a hostage or bomb
        // leaves the active list.
        attrs[0] = -127;
    }

    public Actor copyAt(short x, short y, int flag, byte newState)
    {
        // Clone with no owner identity, whose flags are exactly the given flag; the clone's update
        // registers it when the flag includes 8.
        Actor actor = new Actor();
        actor.ownerId = -1;
        actor.kind = kind;
        actor.flags |= flag;
        actor.animSet = animSet;
        actor.state = state;
        // The copied state must be non-negative, or setState keeps it and newState is ignored.
        actor.setState(newState);
        actor.dir = dir;
        actor.posX = x;
        actor.posY = y;
        actor.velX = velX;
        actor.velY = velY;
        int n = attrs.length;
        if (n > 0)
        {
            // attrs is copied into a fresh array, so changes to the clone's slots, such as the
            // counter update writes to slot 0, leave the source alone.
            actor.attrs = new short[n];
            System.arraycopy(attrs, 0, actor.attrs, 0, n);
        }

        actor.hitBox = new short[4];
        System.arraycopy(hitBox, 0, actor.hitBox, 0, 4);

        actor.update();

        return actor;
    }

    public Actor launchAt(byte dir, short x, short y, short power, byte phase, boolean immediate)
    {
        Actor actor;
        // The phase argument selects the World.actorPool entry to clone; 520 is 0x208, so the
        // clone is both linked and ticked.
        if (immediate) {

            actor = World.actorPool[phase].copyAt(posX, posY, 520, (byte)1);
            // A negative phase means advance treats the flight as already over on its first tick.
            actor.phase = -1;

        } else {
            actor = World.actorPool[phase].copyAt(posX, (short)(posY - 15), 520, (byte)1);

            byte turned;
            // Picks a side direction: 0 to 2 (right), 6 to 0 (up), 2 to 0 (up), 4 to 2 (right), so
            // horizontal throws bow upward.
            if ((dir > 4) || (dir == 0)) {
                turned = wrapDir(dir, (byte)2);
            } else {
                turned = wrapDir(dir, (byte)-2);
            }

            // Flight time in ticks: 6 when the target is within 80 pixels on both axes, otherwise
            // 8.
            if (isNear(x, y, 80)) {
                actor.phase = 6;
            } else {
                actor.phase = 8;
            }

            // Velocity covers the distance in phase ticks plus 4 units along the side direction;
            // advance removes one unit per tick, which bows the path. The result must fit in a
            // byte.
            actor.velX = (byte)((x - actor.posX) / actor.phase + (dirDeltaX[turned] << 2));
            actor.velY = (byte)((y - actor.posY) / actor.phase + (dirDeltaY[turned] << 2));
            actor.dir = dir;

        }

        // Written after copyAt, so the pool entry's own attrs are not touched.
        actor.attrs[6] = power;
        return actor;
    }

    public void advance()
    {
        // The frame advances before the kind logic, so animDone already reflects this tick.
        nextFrame();

        switch (kind) {
            case KIND_OBJECTIVE:
            case 13:
            case 14:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            default:
                break;

            case KIND_PROJECTILE:
                if (state == 0) {

                    // State 0 is the landed projectile, removed once its animation has played
                    // through.
                    if (animDone) {
                        removeFromGrid();
                        // The int mask narrows to the short's top bit, so this sets only bit
                        // 0x8000 of flags.
                        flags |= 0xffff8000;

                        GameCanvas.whiteFlash = false;
                    }

                } else {

                    // Once the flight counter runs out the projectile lands, but only one actor
                    // can hold World.pendingEntity, so later arrivals stay waiting with a negative
                    // phase.
                    if (--phase < 0) {
                        if (World.pendingEntity == null) {
                            GameCanvas.playSound(5, 1);
                            setState((byte)0);

                            World.pendingEntity = this;
                            if (attrs[1] == 3) {
                                // hidden while the flash shows, but still ticked until it ends
                                flags &= ~0x200;
                                GameCanvas.whiteFlash = true;
                            }

                        }

                    } else {
                        byte turned;
                        // Uses the same side direction launchAt chose from dir, so each tick takes
                        // back one unit of the side push.
                        if ((dir > 4) || (dir == 0)) {
                            turned = wrapDir(dir, (byte)2);
                        } else {
                            turned = wrapDir(dir, (byte)-2);
                        }

                        // decelerate along the flight direction
                        velX = (byte)(velX - dirDeltaX[turned]);
                        velY = (byte)(velY - dirDeltaY[turned]);
                        if ((velX != 0) || (velY != 0)) {
                            posX += velX;
                            posY += velY;
                        }
                    }
                }

                break;
            case 16:
                flags |= 0xffff8000;
                break;

            case KIND_HOSTAGE:
            case KIND_BOMB:
                // For these kinds checkStatus returns phase, so the counter runs only after the
                // actor was rescued or destroyed.
                if (checkStatus() != 0)
                    if (attrs[0] > 126) {
                        unregister();
                        Bot.activeBots.removeElement(this);
                    } else {
                        attrs[0]++;
                    }

                break;

            case KIND_DOOR:
                // The door stops being ticked once its open or close animation wraps.
                if (animDone)
                    unregister();
                break;
        }
    }

    public boolean isReady()
    {
        // 0x410 must have both bits 0x400 and 0x10 set (1040) for a non-door actor to count
        // as ready.
        if ((kind == KIND_DOOR) || ((flags & 0x410) == 1040)) {
            return phase == 0;
        }

        return false;
    }

    public short[] getBounds()
    {
        // Absolute boxes are returned as the actor's own array, so a caller that writes to it
        // moves the actor's box.
        if ((flags & 0x20) == 0) {
            return hitBox;
        }

        scratchBox[0] = posX;
        scratchBox[2] = posX;
        scratchBox[1] = posY;
        scratchBox[3] = posY;
        // Bots ignore their stored box and use a fixed 12 by 20 box standing on the
        // position.
        if (kind == KIND_BOT) {

            // Worked example: posX 100, posY 50 gives the box 94, 30, 106, 50.
            scratchBox[0] -= 6;
            scratchBox[2] += 6;
            scratchBox[1] -= 20;
            scratchBox[3] += 0;

        } else {
            scratchBox[0] += hitBox[0];
            scratchBox[2] += hitBox[2];
            scratchBox[1] += hitBox[1];
            scratchBox[3] += hitBox[3];
        }

        return scratchBox;
    }

    public boolean isNear(int x, int y, int radius)
    {
        // Square test that includes the edge: posX 10 and x 90 differ by 80, which passes with
        // radius 80.
        if ((posX > x ? posX - x : x - posX) > radius) {
            return false;
        }

        if ((posY > y ? posY - y : y - posY) > radius) {
            return false;
        }

        return true;
    }

    public static byte wrapDir(byte d, int delta)
    {
        // Adding 56, a multiple of 8, keeps the sum non-negative for small negative deltas;
        // wrapDir(1, -2) is 55 & 7 = 7.
        return (byte)(d + delta + 56 & 0x7);
    }

    public void paint(Graphics g)
    {
        if ((kind == KIND_PROJECTILE) && (state == 0)) {

            // Bar size grows from 0 towards 30 as the landing animation plays; with 10 frames,
            // frame 5 gives 15, drawn at 50 percent.
            lastFlags = frame * 30 / animFrames[animSet][state].length;
            if (lastFlags > 0) {
                GameCanvas.drawProgressBar(g, posY - GameCanvas.cameraY - lastFlags, posX - GameCanvas.cameraX - lastFlags, lastFlags * 100 / 30, false);
            }
        }

        GameCanvas.drawSprite(g, this);
        if ((kind == KIND_HOSTAGE) && (phase == 0)) {
            // A negative attrs[10] hides the bar.
            lastFlags = attrs[10];
            if (lastFlags >= 0)
                GameCanvas.drawProgressBar(g, posY - 16 - GameCanvas.cameraY, posX - 8 - GameCanvas.cameraX, lastFlags, false);
        }
    }

    public void register()
    {
        // World ticks the actors of its list that carry flag 8.
        flags |= 8; 
        insertIntoGrid();
    }

    public void unregister()
    {
        // Only stops ticking; the actor stays in World's list until removeFromGrid.
        flags &= ~8;
    }

    // pushes this actor onto the front of World's list: region masks (KIND_OBSTACLE) go to the
    // obstacle list, all others to the entity list
    public void insertIntoGrid()
    {
        Actor head = kind == KIND_OBSTACLE ? World.obstacleHead : World.entityHead;
        // An actor already linked, or alone in the list as its head with both links null, is not
        // inserted twice.
        if ((nextLink == null) && (prevLink == null) && (this != head)) {

            nextLink = head;
            prevLink = null;
            if (head != null) {
                head.prevLink = this;
            }
            if (kind == KIND_OBSTACLE) {
                World.obstacleHead = this;
            } else {
                World.entityHead = this;
            }
        }

        if ((kind == KIND_HOSTAGE) && (!waitingList.contains(this)))
            waitingList.addElement(this);
    }

    public void removeFromGrid()
    {
        Actor prev = prevLink;
        Actor next = nextLink;
        prevLink = null;
        nextLink = null;

        if (next != null) {
            next.prevLink = prev;
        }
        // With no predecessor the actor is either a head, which passes to its successor, or not
        // linked at all, in which case only its own links are cleared.
        if (prev != null) {
            prev.nextLink = next; 
        } else if (this == World.entityHead) { 
            World.entityHead = next;
        } else if (this == World.obstacleHead) {
            World.obstacleHead = next;
        }

        if (kind == KIND_HOSTAGE) {
            waitingList.removeElement(this);
        }
    }

    public void activate(boolean active)
    {
        // Hostages, bombs, doors and other kinds must have phase 0, and players or bots must be
        // ready; otherwise nothing happens.
        if (checkStatus() != 0) {
            return;
        }
        // Every accepted activation asks World to pause, whatever the kind.
        World.pauseRequested = true;
        switch (kind) {
            case KIND_PLAYER:
                if (((Player)this).slot < 0) {
                    type0Count++;
                    // Flag 8 makes Player.register add the unit to the squad, which has its own
                    // list.
                    flags = (short)(flags & ~0x400 | 8);
                    removeFromGrid();
                    register();
                    GameCanvas.showMessage(3, this);
                }

                break;

            case KIND_HOSTAGE:
                if (!Bot.activeBots.contains(this)) {
                    Bot.activeBots.addElement(this);
                }
                // The pending counter drops on every activation, so the popup chosen next tells
                // whether other hostages remain.
                World.hostagesLeft--;
                if (active) {
                    phase = 1;
                    // A rescued hostage uses the animation row four above its current one;
                    // applyDamage subtracts the four again.
                    state += 4;
                    notifyLinked(1, ownerId);
                    notifyLinked(3, ownerId);
                    notifyLinked(9, ownerId);
                    World.currentScore[0]++;
                    GameCanvas.showMessage(0, this);
                } else {
                    phase = -1;
                    // Called twice, so the hostage can end up to 8 pixels from nearby walls on
                    // each axis.
                    pushAway();
                    pushAway();
                    // Remaps the state into rows 8 and up: state 2 gives 2 & 3 = 2, state 0, then
                    // 0 + 8 + 1 = 9; state 5 gives 1, state 4, then 4 + 8 + 0 = 12.
                    tempIndex = state;
                    if (state >= 8) {
                        tempIndex = (byte)(tempIndex + 2);
                    }
                    tempIndex = (byte)(tempIndex & 0x3);
                    state = (byte)(state - tempIndex);
                    tempIndex = (byte)(tempIndex >> 1);
                    state = (byte)(state + (8 + tempIndex));
                    // An off-screen hostage with no bar value adds its position to the camera
                    // tour.
                    if (attrs[10] < 0) {
                        if (!World.isInView(posX, posY))
                            markCell(posX, posY);
                    }
                }
                waitingList.removeElement(this);
                // register sets flag 8 again, so the hostage keeps ticking through its removal
                // counter in advance.
                register();

                break;

            case KIND_BOMB:
                Bot.activeBots.addElement(this);
                World.bombsLeft--;
                if (active) {
                    phase = 1;
                    state = 1;
                    notifyLinked(1, ownerId);
                    notifyLinked(3, ownerId);
                    notifyLinked(9, ownerId);
                    GameCanvas.showMessage(1, this);
                }
                else {
                    state = 1;
                    phase = -1;
                    removeFromGrid();
                    // The pool actor at index 2 is cloned at the bomb with power 5 (the bomb
                    // kind); the result is not kept here, but copyAt's update has registered it
                    // through flag 8 of 520.
                    launchAt(dir, posX, posY, kind, (byte)2, true);
                }

                break;

            case KIND_DOOR:
                phase = (byte)(active ? 1 : 0);
                removeFromGrid();
                if (active) {
                    notifyLinked(1, ownerId);
                    notifyLinked(2, ownerId);
                    notifyLinked(8, ownerId);
                    notifyLinked(9, ownerId);
                    notifyLinked(4, ownerId);
                    notifyLinked(3, ownerId);
                    GameCanvas.playSound(3, 1);
                }
                // Opening moves to the next animation row and closing to the previous one, before
                // World.openLinks is told the new state.
                state = (byte)(state + (active ? 1 : -1));
                short[] bounds = getBounds();
                World.openLinks(bounds, active);

                break;

            case KIND_LAUNCHER:
                phase = 1;
                break;

            case KIND_PICKUP:
                removeFromGrid();
                unregister();
                phase = 1;
                GameCanvas.showMessage(2, this);

                Player.grenades += 2;
                // Grenades are capped at 9.
                if (Player.grenades > 9) {
                    Player.grenades = 9;
                }
                GameCanvas.drawHudIcon(2, 2, Player.grenades);

                break;

            case KIND_BACKGROUND:
                // Clears one of the two bits isReady needs.
                flags &= ~0x10;

                GameCanvas.showMessage(-1, this);
                unregister();
                break;

            default:
                break;
        }
    }

    public int checkStatus()
    {
        byte ret = 0; 
        if (kind == KIND_PLAYER) {

            // Players answer -1 and bots 1 when not ready, and 0 when ready; all other kinds
            // answer their phase.
            if (!isReady())
                ret = (byte)-1;
        }
        else if (kind == KIND_BOT) {

            if (!isReady())
                ret = 1;
        }
        else {
            ret = phase;
        }

        return ret;
    }

    public void notifyLinked(int slot, int sender)
    {
        short index = attrs[slot];
        // A negative slot means no link, and a link back to the sender is skipped so two actors do
        // not message each other endlessly.
        if ((index >= 0) && (sender != index)) {

            World.entities[index].handleMessage(slot, sender, ownerId);
            // Slot 1 fires at most once, since its link is cleared after use.
            if (slot == 1)
                attrs[1] = -1;
        }
    }

    public void handleMessage(int msg, int param, int sender)
    {
        switch (msg) {
            case 1:
                // Players join through activate; other kinds start ticking, and the second insert
                // does nothing since register has already linked them.
                if (kind == KIND_PLAYER)
                    activate(true);
                else {
                    register();
                    insertIntoGrid();
                }
                break;
            case 2:
            case 8:
                unregister();
                removeFromGrid();
                // Message 8 is forwarded onward as message 2.
                msg = 2;
                if (kind == KIND_OBSTACLE)
                    notifyLinked(1, ownerId);
                break;
            case 3:
                // Sets one of the two bits isReady needs; message 3 stops here and is not
                // forwarded.
                flags = (short)(flags | 0x10);
                break;
            case 5:
                activate(true);
                break;
            case 4:
                markCell(posX, posY);
                break;
            default:
                break;
        }
        // Forwards the same message through this actor's own link in that slot, keeping param as
        // the sender so the chain never returns to its origin.
        if (msg != 3)
            notifyLinked(msg, param);
    }

    public void applyDamage(Actor source, int amount)
    {
        // While World status flag 1 is set, no damage is taken.
        if (World.hasStatusFlag(1)) {
            return;
        }
        lastFlags = amount;
        // Only the low byte counts, doubled: amount 0x40A gives 10 * 2 = 20.
        int damage = (amount & 0xFF) << 1;

        if (kind == KIND_HOSTAGE) {
            if (attrs[8] > 0) {
                // Hits carrying neither 0x400 nor 0x800 queue a point 11 pixels above the hostage.
                if ((lastFlags & 0xc00) == 0)
                    World.addQueuedPoint(posX, (short)(posY - 11));
                attrs[8] = (short)(attrs[8] - damage);
                if (attrs[8] <= 0) {
                    // A rescued hostage loses the rescue first, resetting phase to 0 so activate
                    // passes its checkStatus test; any other nonzero phase makes activate return
                    // at once.
                    if (phase == 1) {
                        phase = 0;
                        World.currentScore[0]--;
                        state = (byte)(state - 4);
                    }
                    activate(false);
                }
            }

        } else if (kind == KIND_BOMB) {
            if (attrs[8] > 0) {
                // A bomb is blown up by any hit without flag 0x400; hits with it leave
                // attrs[8] unchanged.
                if ((lastFlags & 0x400) != 1024) {
                    attrs[8] = -1;
                }
                if (attrs[8] <= 0)
                    activate(false);
            }
        }
    }

    public void move(boolean noTrace, boolean avoidObstacles)
    {
        int probeFlags = 55;
        if (noTrace) {

            probeFlags = 63;
        }

        if (avoidObstacles) {
            // Each axis moves on its own, so an actor blocked on one axis can still slide along
            // the other; collision values up to 1 count as passable.
            if (World.collisionAt(posX + velX, posY, true) <= 1) {
                posX += velX;
            }
            if (World.collisionAt(posX, posY + velY, true) <= 1) {
                posY += velY;
            }

            // keep a 3 pixel margin from blocked neighbouring tiles
            lastFlags = World.tileSize >> 1;
            snapX = (posX >> World.tileShift << World.tileShift);
            // Worked example with 16-pixel tiles: posX 37 sits 5 into its tile, under half, so 34
            // is probed and, if blocked, posX becomes 35; posX 45 probes 48 and, if blocked,
            // becomes 32 - 3 + 16 = 45.
            if (posX - snapX < lastFlags) {
                if (World.collisionAt(posX - 3, posY, true) > 1)
                    posX = (short)(snapX + 3);
            }
            else if (World.collisionAt(posX + 3, posY, true) > 1) {
                posX = (short)(snapX - 3 + World.tileSize);
            }
            snapY = (posY >> World.tileShift << World.tileShift);
            if (posY - snapY < lastFlags) {
                if (World.collisionAt(posX, posY - 3, true) > 1)
                    posY = (short)(snapY + 3);
            }
            else if (World.collisionAt(posX, posY + 3, true) > 1)
                posY = (short)(snapY - 3 + World.tileSize);
        }
        else {
            posX = (short)(posX + velX);
            posY = (short)(posY + velY);
        }

        // The previous areas are passed along so World can react to changes.
        byte[] arr = World.updateAreas(posX, posY, terrainA, terrainB);
        terrainA = arr[0];
        terrainB = arr[1];
    }

    public void setState(byte newState)
    {
        // Tests the state already in place; changeState assigns first, so a negative result from
        // it is kept without resetting the frame.
        if (state < 0) {
            return;
        }
        animDone = false;
        state = newState;
        frame = 0;

        frameCode = animFrames[animSet][state][frame];
    }

    public void changeState(byte base, byte variant)
    {
        byte last = state;

        // A base with its top bit set (a negative byte) uses its low 7 bits plus half the variant:
        // base 0x84 with variant 6 gives 4 + 3 = 7.
        if ((base & 0xFF80) != 0) {
            state = (byte)((base & 0x7F) + (variant >> 1));

        } else {
            state = (byte)(base + variant);
        }
        // The animation restarts only when the state actually changes.
        if (last != state)
            setState(state);
    }

    public void nextFrame()
    {
        frame = (byte)(frame + 1);
        byte[] data = animFrames[animSet][state];
        if (frame >= data.length) {
            frame = 0;
            animDone = true;
        }
        frameCode = data[frame];
    }

    // moves away from blocked tiles in the four straight directions
    void pushAway()
    {
        snapY = 0;
        snapX = 0;
        tempIndex = 0;
        // Looks at indices 0, 2, 4 and 6 only, probing 4 and 8 pixels out; each blocked probe adds
        // 2 pixels that are then subtracted, so a wall on the right at both distances moves the
        // actor 4 pixels left.
        while (tempIndex < 7) {

            offsetX = dirDeltaX[tempIndex] * 4;
            offsetY = dirDeltaY[tempIndex] * 4;
            if (World.collisionAt(posX + offsetX, posY + offsetY, true) > 1) {
                snapX += dirDeltaX[tempIndex] + dirDeltaX[tempIndex];
                snapY += dirDeltaY[tempIndex] + dirDeltaY[tempIndex];
            }

            if (World.collisionAt(posX + offsetX + offsetX, posY + offsetY + offsetY, true) > 1) {
                snapX += dirDeltaX[tempIndex] + dirDeltaX[tempIndex];
                snapY += dirDeltaY[tempIndex] + dirDeltaY[tempIndex];
            }
            tempIndex += 2;
        }

        posX -= snapX;
        posY -= snapY;
    }

    /**
     * Moves the actor itself up to speed pixels in direction dir, stopping before the first
     * blocked step; only ready hostages, players and bots move.
     */
    void fireTowards(int dir, int speed)
    {
        if (!isReady()) {
            return;
        }
        if ((kind != KIND_HOSTAGE) && (kind != KIND_PLAYER) && (kind != KIND_BOT))
        {
            return;
        }

        // diagonal directions travel a quarter less
        if ((dir & 0x1) == 1) {

            // Speed 16 on a diagonal becomes 16 - 4 = 12; the speed must fit in a byte.
            speed -= (speed >> 2);
        }
        if (dirDeltaX[dir] > 0) {

            offsetX = (byte)speed;
        } else if (dirDeltaX[dir] < 0) {

            offsetX = (byte)-speed;
        } else {
            offsetX = 0;
        }

        if (dirDeltaY[dir] > 0) {

            offsetY = (byte)speed;
        } else if (dirDeltaY[dir] < 0) {

            offsetY = (byte)-speed;
        } else {
            offsetY = 0;
        }

        int shift = World.tileShift;

        // Splits the move into pieces no longer than a tile so walls are not jumped: speed 40 with
        // 16-pixel tiles gives 3 steps of 13, covering 39 pixels, since the remainder is dropped.
        int steps = Math.max(Math.abs(offsetX) >> shift, Math.abs(offsetY) >> shift) + 1;

        int stepDx = offsetX / steps;
        int stepDy = offsetY / steps;

        for (int s = 0; s < steps; s++) {
            posX += stepDx;
            posY += stepDy;
            if (World.collisionAt(posX, posY, true) > 1)
            {
                // The blocked step is undone and the move ends at the last free position.
                posX -= stepDx;
                posY -= stepDy;

                break;
            }
        }
    }
}
