/*
 * Builds the game's binary resources and writes them as six files into the directory named by the
 * first argument, or src/main/resources when none is given. Out writes every number big-endian
 * through DataOutputStream, except le32, which only the sound table uses. png makes flat images,
 * and the shared usedColours set keeps their colours distinct across the whole run. The static
 * block fills PROTOS before main runs, and Act reads its default params from it, so the proto list
 * order must match the P_ constants. main builds the levels once through missions(), and the same
 * list feeds both config and levels, so their level counts and order agree.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes placeholder game data: imgres, config, proto, common, levels and sound.bin.
 * Usage: java data/MakeData.java src/main/resources
 * Byte layouts: see the data-formats notes (sections 0-13). All numbers are big-endian except the
 * sound table. Every image is a flat single-colour PNG with its own colour.
 */
public class MakeData {

    // ---------------------------------------------------------------- byte writer

    interface IOAction { void run() throws IOException; }

    /** DataOutputStream over a byte buffer, with chainable unchecked writers. */
    static final class Out {
        /**
         * Every writer appends to buf through d, so get() returns all bytes written so far, in
         * call order.
         */
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);

        /**
         * Runs one write and rethrows any IOException unchecked, then returns this so writes can
         * be chained.
         */
        Out io(IOAction a) {
            try { a.run(); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        /**
         * writeByte keeps only the low 8 bits and checks no range, so s8(-128) and s8(128) both
         * write 0x80.
         */
        Out s8(int v) { return io(() -> d.writeByte(v)); }
        /**
         * writeShort keeps the low 16 bits, so -1 is written as 0xFFFF and 0x12345 as 0x2345.
         */
        Out s16(int v) { return io(() -> d.writeShort(v)); }
        Out s32(int v) { return io(() -> d.writeInt(v)); }
        Out raw(byte[] b) { return io(() -> d.write(b)); }
        /** s32 length + bytes (PNG blobs in /common, /levels, /imgres). */
        Out blob(byte[] b) { return s32(b.length).raw(b); }
        /** Little-endian int (sound table only). */
        Out le32(int v) { return s8(v).s8(v >> 8).s8(v >> 16).s8(v >> 24); }
        /** readString(s,1): s16 N, then N bytes whose first two are skipped (writeUTF supplies them). */
        Out str(String s) {
            // The text must be printable ASCII (0x20 to 0x7F). writeUTF writes modified UTF-8,
            // where only such characters take one byte each, so the prefix 2 + s.length() matches
            // the bytes actually written only for this range.
            for (char c : s.toCharArray()) check(c >= 0x20 && c < 0x80, "non-ASCII text: " + s);
            // For "LEVEL 1" (7 chars) this writes 00 09, then writeUTF's own 00 07, then the 7
            // text bytes, so N counts the inner length bytes as well.
            return s16(2 + s.length()).io(() -> d.writeUTF(s));
        }
        /**
         * toByteArray returns a copy, so the Out can keep writing after get().
         */
        byte[] get() { return buf.toByteArray(); }
    }

    /**
     * Every layout and data rule in the generator fails through this check, which aborts the run
     * before main writes anything further.
     */
    static void check(boolean ok, String msg) { if (!ok) throw new IllegalStateException(msg); }

    // ---------------------------------------------------------------- placeholder images

    static final Set<Integer> usedColours = new HashSet<>();
    /**
     * Counts every png call in the run, so the order of image generation decides each image's
     * colour. In main that order is imgres (5 images), common (13), then one tile sheet per level
     * (9), giving 27 colours that must all differ.
     */
    static int imageCounter = 0;

    /** A w x h PNG filled with one colour that no other generated image uses. */
    static byte[] png(int w, int h) {
        // Hue steps by about 0.618 of a turn per image. Saturation cycles through 5 values from
        // 0.45 to 0.85, and brightness through 7 values from 0.95 down to 0.71. Masking drops the
        // alpha byte that HSBtoRGB sets. Image 0 gets hue 0, saturation 0.45 and brightness 0.95;
        // image 1 gets hue 0.618, saturation 0.55 and brightness 0.91.
        int rgb = Color.HSBtoRGB((imageCounter * 0.618034f) % 1f, 0.45f + 0.1f * (imageCounter % 5), 0.95f - 0.04f * (imageCounter % 7)) & 0xFFFFFF;
        imageCounter++;
        // Set.add returns false for a colour already produced, which aborts the run rather than
        // let two images share a colour.
        check(usedColours.add(rgb), "colour reused");
        // TYPE_INT_RGB has no alpha channel, so the PNG is fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", b); } catch (IOException e) { throw new UncheckedIOException(e); }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sprite kinds (/common sections)

    static final int K_CURSOR = 0, K_UNIT = 1, K_OVERLAY = 2, K_BOT = 3, K_ICON = 4, K_SHIELD = 5, K_HOSTAGE = 6,
            K_BOMB = 7, K_DOOR = 8, K_PICKUP = 9, K_CORPSE = 10, K_MARK = 11, K_SHOT = 12;
    /** Per kind: part width, height and the piece offset dx, dy (sprite anchored at the feet). */
    static final int[][] KINDS = {
        {7, 7, -3, -3}, {6, 12, -3, -12}, {4, 4, -2, -16}, {8, 20, -4, -20}, {4, 4, -2, -18},
        {10, 14, -5, -13}, {8, 12, -4, -12}, {8, 8, -4, -8}, {8, 16, -4, -12}, {6, 6, -3, -6},
        {10, 4, -5, -4}, {2, 2, -1, -1}, {3, 3, -1, -1},
    };
    /**
     * Each sprite kind in /common gets this many one-frame animations. The anim indexes used by
     * the protos here (0, 1, 8, 14) all fall below it.
     */
    static final int ANIMS = 56;

    // ---------------------------------------------------------------- prototypes (/proto)

    static final int P_START = 0, P_OBJECTIVE = 1, P_UNIT = 2, P_CT = 3, P_BOT = 4, P_HOSTAGE = 5, P_BOMB = 6,
            P_DOOR = 7, P_PICKUP = 8, P_MARK = 9, P_CURSOR = 10, P_OVERLAY = 11, P_ICON = 12, P_SHIELD = 13,
            P_CORPSE = 14, P_SLOT = 15;
    /**
     * Param slots per proto. Act overrides store the slot in 4 bits (bits 11 to 14), so slots must
     * stay below 16.
     */
    static final int PARAMS = 16;
    /**
     * Position in this list is the proto number that actor records name.
     */
    static final List<short[]> PROTOS = new ArrayList<>();

    /** One entry of 23 shorts: flags, sprite kind, anim, box l,t,r,b, then 16 params (params[0] = type = class selector). */
    static void proto(int index, int flags, int kind, int anim, int[] box, int... params) {
        // Protos must be added in index order, so PROTOS.get(P_BOT) really is the bot entry.
        check(PROTOS.size() == index, "proto order");
        // 7 header shorts plus 16 params make 23 shorts. Params not passed stay 0, and passing
        // more than 16 overruns the array.
        short[] p = new short[7 + PARAMS];
        p[0] = (short) flags; p[1] = (short) kind; p[2] = (short) anim;
        for (int i = 0; i < 4; i++) p[3 + i] = (short) box[i];
        for (int i = 0; i < params.length; i++) p[7 + i] = (short) params[i];
        PROTOS.add(p);
    }

    static {
        // none is an empty box. feet is 8 px wide and 12 px tall, with its bottom edge on the
        // anchor point.
        int[] none = {0, 0, 0, 0}, feet = {-4, -12, 4, 0};
        // params[0] is the type: 10 for start and objective, which validate skips, so these two
        // actors can sit at (0, 0) outside every region.
        proto(P_START, 0x1000, K_CURSOR, 0, none, 10, 0, 0, -1, -1, -1, 0, 0);
        proto(P_OBJECTIVE, 0, K_CURSOR, 0, none, 10, 0, 0, -1, -1, -1, -1, 0);
        proto(P_UNIT, 0x0228, K_UNIT, 8, new int[] {-3, -12, 3, 0}, 0);
        // Same sprite, anim and box as P_UNIT, but different flags and a longer param list.
        proto(P_CT, 0x0020, K_UNIT, 8, new int[] {-3, -12, 3, 0}, 0, -1, -1, -1, -1, 0, 0, 0, -1, -1);
        proto(P_BOT, 0x0228, K_BOT, 14, new int[] {-4, -20, 4, 0}, 1, 0, 0, 0, 0, -1, -1, 0, 0, 0, 16, 16);
        // Types 3 (hostage), 5 (bomb) and 7 (door) are the ones whose approach spot validate
        // checks, using param 5 as the direction.
        proto(P_HOSTAGE, 0x0600, K_HOSTAGE, 0, feet, 3, -1, 0, -1, -1, 4, 0, 0, 0, -1, -1);
        proto(P_BOMB, 0x0600, K_BOMB, 0, new int[] {-4, -8, 4, 0}, 5, -1, 0, -1, -1, 4, 0, 0, 0, -1, -1);
        proto(P_DOOR, 0x0600, K_DOOR, 0, new int[] {-4, -12, 4, 4}, 7, -1, -1, -1, -1, 6, -1, 0, -1, -1);
        proto(P_PICKUP, 0x0600, K_PICKUP, 0, new int[] {-3, -6, 3, 0}, 22);
        proto(P_MARK, 0, K_MARK, 0, none, 14);
        proto(P_CURSOR, 0x0200, K_CURSOR, 0, none, 16);
        proto(P_OVERLAY, 0, K_OVERLAY, 0, none, 17);
        proto(P_ICON, 0, K_ICON, 0, none, 18);
        proto(P_SHIELD, 0, K_SHIELD, 0, none, 20);
        proto(P_CORPSE, 0, K_CORPSE, 0, none, 21);
        proto(P_SLOT, 0x0208, K_SHOT, 1, new int[] {-1, -1, 1, 1}, 15);
    }

    /**
     * Layout: a proto count byte, then for each proto a byte with its length in shorts (23) and
     * the shorts themselves. For 16 protos that is 1 + 16 × (1 + 46) = 753 bytes.
     */
    static byte[] protoFile() {
        Out o = new Out().s8(PROTOS.size());
        for (short[] p : PROTOS) {
            o.s8(p.length);
            for (short v : p) o.s16(v);
        }
        return o.get();
    }

    // ---------------------------------------------------------------- actor records

    /** An actor record: flags byte 0, so anim and box come from the proto; then x, y and param overrides. */
    static final class Act {
        /**
         * index is the actor's position in its level's recs, or -1 for /common actors. proto is a
         * P_ constant.
         */
        final int index, proto, x, y;
        /**
         * A TreeMap writes overrides in ascending slot order, so the bytes do not depend on the
         * order of set calls.
         */
        final Map<Integer, Integer> ovr = new TreeMap<>();
        Act(int index, int proto, int x, int y) { this.index = index; this.proto = proto; this.x = x; this.y = y; }
        Act set(int slot, int value) { ovr.put(slot, value); return this; }
        /**
         * Returns the override when one is set, else the proto's default param. validate reads
         * types and directions through it.
         */
        int param(int slot) { return ovr.getOrDefault(slot, (int) PROTOS.get(proto)[7 + slot]); }
        byte[] bytes() {
            // The leading byte counts the bytes after it: proto, a zero flags byte, and x and y
            // shorts make 6, plus 2 per override. A bot with only slot 7 set gives 8.
            Out o = new Out().s8(6 + 2 * ovr.size()).s8(proto).s8(0).s16(x).s16(y);
            for (Map.Entry<Integer, Integer> e : ovr.entrySet()) {
                int slot = e.getKey(), v = e.getValue();
                // Values are limited to ±2047 because only 11 bits hold the magnitude.
                check(slot < PARAMS && Math.abs(v) <= 0x7FF, "override out of range");
                // Sign and magnitude, not two's complement. set(5, -1) gives 0x8000 | 0x2800 | 1 =
                // 0xA801, and set(7, 0x32) gives 0x3800 | 0x32 = 0x3832.
                o.s16((v < 0 ? 0x8000 : 0) | slot << 11 | Math.abs(v));
            }
            return o.get();
        }
    }

    static byte[] commonFile() {
        // Six shared actors, then four slot records numbered 0 to 3 by param 1. Their other params
        // come only from these overrides on top of P_SLOT's defaults.
        List<Act> acts = List.of(new Act(-1, P_MARK, 0, 0), new Act(-1, P_CURSOR, 0, 0), new Act(-1, P_OVERLAY, 0, 0),
                new Act(-1, P_ICON, 0, 0), new Act(-1, P_SHIELD, 0, 0), new Act(-1, P_CORPSE, 0, 0),
                new Act(-1, P_SLOT, 0, 0).set(1, 0).set(2, 25),                 // slot 0: squad shot damage
                new Act(-1, P_SLOT, 0, 0).set(1, 1),
                new Act(-1, P_SLOT, 0, 0).set(1, 2).set(2, 100).set(3, 30),     // slot 2: grenade
                new Act(-1, P_SLOT, 0, 0).set(1, 3).set(3, 40));                // slot 3: flashbang
        // Records go back to back with no separator. Each is sized by its own leading length byte.
        Out o = new Out().s16(acts.size());
        for (Act a : acts) o.raw(a.bytes());
        // One sprite record per kind. The image id written is k, so sprite k uses the k-th PNG
        // blob of the next section.
        o.s16(KINDS.length);
        for (int k = 0; k < KINDS.length; k++) {
            int[] s = KINDS[k];
            o.s16(0).s16(k);                                      // ignored, image id
            // The single part covers the image from (0, 0) at the kind's width and height.
            o.s8(1).s8(0).s8(0).s8(s[0]).s8(s[1]);                // 1 part: x, y, w, h
            // The piece offset places the image's top-left corner relative to the anchor. For
            // K_UNIT (6 × 12, offset -3, -12) the unit stands centred over its feet point.
            o.s8(1).s8(1).s8(0).s8(0).s8(s[2]).s8(s[3]);          // 1 frame of 1 piece: part, transform, dx, dy
            o.s8(ANIMS);
            // Each of the 56 animations is written as 1 then 0.
            for (int a = 0; a < ANIMS; a++) o.s8(1).s8(0);        // one-frame animations
        }
        o.s16(KINDS.length);
        for (int k = 0; k < KINDS.length; k++)                    // sprites[5] must be >= 39 x 47
            o.blob(k == 5 ? png(48, 48) : png(KINDS[k][0], KINDS[k][1]));
        return o.get();
    }

    // ---------------------------------------------------------------- levels

    static final int TILE = 8, MAP_W = 16, MAP_H = 12, WALL = 0;
    /**
     * Tile values that count as walkable, per mission. Mission 0 floors are all 2, and mission 1
     * floors alternate 1 and 3 in a checkerboard. WALL (0) is in neither list.
     */
    static final int[][] FREE = {{2, 15, 23, 25, 33}, {1, 3, 8}};   // known-free tiles per mission
    /**
     * Eight directions clockwise from up, with y growing downward: 0 up, 2 right, 4 down, 6 left.
     */
    static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1}, DY = {-1, -1, 0, 1, 1, 1, 0, -1};

    static final class Level {
        final String what;
        final int mission;
        /**
         * Row-major, one byte per tile: index y × 16 + x.
         */
        final byte[] tiles = new byte[MAP_W * MAP_H];
        /**
         * Regions, links and actors share this list, so an actor's index counts the region and
         * link records written before it.
         */
        final List<Object> recs = new ArrayList<>();              // byte[] (region/link) or Act
        final List<int[]> regionRects = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        /**
         * links counts link records. linkMax holds the recs position of the last link added, or 0
         * when there is none.
         */
        int links, linkMax;

        /** Border walls; with divided, a wall column at x = 8 with one gap at row 5. */
        Level(String what, int mission, boolean divided) {
            this.what = what;
            this.mission = mission;
            for (int y = 0; y < MAP_H; y++)
                for (int x = 0; x < MAP_W; x++) {
                    // && binds tighter than ||, so the divider exists only when divided is true.
                    // Column 8 covers pixels 64 to 71, and the gap at row 5 covers pixels 40 to
                    // 47, which holds the link and door point (68, 44).
                    boolean wall = x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1 || divided && x == 8 && y != 5;
                    int floor = mission == 0 ? FREE[0][0] : FREE[1][(x + y) % 2];
                    tiles[y * MAP_W + x] = (byte) (wall ? WALL : floor);
                }
        }

        boolean free(int px, int py) {
            // Pixel to tile by integer division: (68, 44) maps to tile (8, 5), the gap. Only
            // pixels inside the 128 × 96 map index correctly.
            int t = tiles[(py / TILE) * MAP_W + px / TILE];
            for (int f : FREE[mission]) if (f == t) return true;
            return false;
        }

        boolean inRegion(int px, int py) {
            // Bounds are inclusive on all four sides.
            for (int[] r : regionRects) if (px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3]) return true;
            return false;
        }

        /**
         * The record starts with marker byte 0x80 (-128), then the link count and the rectangle.
         * The return value is the region number that link() takes as from and to.
         */
        int region(int linkCount, int l, int t, int r, int b) {
            regionRects.add(new int[] {l, t, r, b});
            recs.add(new Out().s8(-128).s8(linkCount).s16(l).s16(t).s16(r).s16(b).get());
            return regionRects.size() - 1;
        }

        /**
         * The marker is -127 for an open link and -126 for a closed one. from and to are written
         * as single bytes.
         */
        void link(boolean open, int x, int y, int from, int to) {
            links++;
            linkMax = recs.size();
            recs.add(new Out().s8(open ? -127 : -126).s16(x).s16(y).s8(from).s8(to).get());
        }

        /**
         * The index is taken before adding. In hostageLevel the region is record 0, start 1, main
         * 2, the squad 3 and 4, the hostage 5 and the bot 6.
         */
        Act actor(int proto, int x, int y) {
            Act a = new Act(recs.size(), proto, x, y);
            recs.add(a);
            return a;
        }

        int label(String s) { labels.add(s); return labels.size() - 1; }

        /** Squad pair at (x, y) and (x, y + 16). */
        void squad(int x, int y) { actor(P_UNIT, x, y); actor(P_UNIT, x, y + 16); }

        /**
         * Param slot 7 carries the bot's mode.
         */
        Act bot(int x, int y, int mode) { return actor(P_BOT, x, y).set(7, mode); }

        /** The two objectives: start (label, next, counts) and main (label, chain head, timer). */
        void objectives(Act start, Act main, String brief, String done, int hostages, int bombs, Act chain, int seconds) {
            // Start gets the brief label in slot 3, main's index in slot 5, and the hostage and
            // bomb counts in slots 6 and 7. Main gets the done label, the chain head's index, -1
            // and the timer (-1 when there is none). Labels are numbered in call order, so brief
            // gets the lower number.
            start.set(3, label(brief)).set(5, main.index).set(6, hostages).set(7, bombs);
            main.set(3, label(done)).set(4, chain.index).set(5, -1).set(6, seconds);
        }

        /** Sanity checks of positions; the full parse-back lives outside this generator. */
        void validate() {
            for (Object o : recs) {
                if (!(o instanceof Act)) continue;
                Act a = (Act) o;
                int type = a.param(0);
                if (type == 10) continue;
                // The anchor point must be on a free tile and inside at least one region
                // rectangle.
                check(free(a.x, a.y) && inRegion(a.x, a.y), what + ": actor #" + a.index + " not on a free tile in a region");
                if (type == 3 || type == 5 || type == 7) {
                    // The approach spot lies 9 px along direction param 5. The door at (68, 44)
                    // with direction 6 gives (59, 44), tile (7, 5), free floor in region a. The
                    // hostage at (100, 36) with direction 6 gives (91, 36).
                    int d = a.param(5), gx = a.x + DX[d] * 9, gy = a.y + DY[d] * 9;
                    check(free(gx, gy) && inRegion(gx, gy), what + ": approach spot of #" + a.index + " blocked");
                }
            }
        }

        byte[] bytes() {
            validate();
            // The file starts with the byte 1 and a 40 × 8 sheet, which holds five 8 × 8 tiles
            // numbered 0 to 4 and covers every tile value these levels use (0 to 3).
            Out o = new Out().s8(1).blob(png(40, TILE));                     // inline sheet: tiles 0-4
            // Width, height and tile size, a zero, then the 192 tile bytes.
            o.s16(MAP_W).s16(MAP_H).s16(TILE).s16(0).raw(tiles);
            // Actor records are whatever is neither a region nor a link. A level with none is
            // rejected.
            int actors = recs.size() - regionRects.size() - links;
            check(actors > 0, "no actors");
            // Total records, regions, links, a zero, then the position of the last link.
            o.s16(recs.size()).s16(regionRects.size()).s16(links).s16(0).s16(linkMax);
            for (Object r : recs) o.raw(r instanceof Act ? ((Act) r).bytes() : (byte[]) r);
            o.s16(labels.size());
            for (String s : labels) o.str(s);
            return o.get();
        }
    }

    /** One open region; variant 0: standing bot, variant 1: patrolling bot (square pattern row 3). */
    static Level hostageLevel(int mission, int variant) {
        Level L = new Level("hostage v" + variant, mission, false);
        // Covers every non-wall tile, since tiles 1 to 14 by 1 to 10 span pixels 8 to 119 by 8 to
        // 87.
        L.region(0, 8, 8, 119, 87);
        Act start = L.actor(P_START, 0, 0), main = L.actor(P_OBJECTIVE, 0, 0);
        Act hostage;
        if (variant == 0) {
            L.squad(20, 20);
            hostage = L.actor(P_HOSTAGE, 100, 36).set(5, 6);
            L.bot(108, 76, 0);
        } else {
            L.squad(20, 60);
            hostage = L.actor(P_HOSTAGE, 100, 68).set(5, 0);
            L.bot(92, 20, 0x32);
        }
        L.objectives(start, main, "RESCUE THE HOSTAGE#", "HOSTAGE SECURED#", 1, 0, hostage, -1);
        return L;
    }

    /** Two regions joined by an open link at the gap (68,44) with an unlocked door on it; the bomb is in region B. */
    static Level bombLevel(int mission, int seconds, int variant) {
        Level L = new Level("bomb v" + variant + " " + seconds + "s", mission, true);
        // The two rectangles overlap at x 64 to 71, the wall column, so the gap point (68, 44)
        // lies in both. Each region declares one link.
        int a = L.region(1, 8, 8, 71, 87), b = L.region(1, 64, 8, 119, 87);
        L.link(true, 68, 44, a, b);
        Act start = L.actor(P_START, 0, 0), main = L.actor(P_OBJECTIVE, 0, 0);
        L.squad(20, 20);
        Act bomb;
        if (variant == 0) {
            bomb = L.actor(P_BOMB, 100, 20).set(5, 4);
            L.bot(92, 60, 0x02);                                  // patrol row 0: home <-> home + (16,16)
        } else {
            bomb = L.actor(P_BOMB, 108, 76).set(5, 6);
            L.bot(100, 28, 0);
        }
        // The door sits on the gap facing left, so its approach spot (59, 44) is in region a.
        L.actor(P_DOOR, 68, 44).set(5, 6).set(6, -1);
        L.objectives(start, main, "DEFUSE THE BOMB#BEFORE IT BLOWS", "BOMB DEFUSED#", 0, 1, bomb, seconds);
        return L;
    }

    /** A locked door (opens after hostage 1) guards hostage 2 and, opened, frees a CT unit; a grenade pickup; a wandering bot. */
    static Level twoHostageLevel(int mission) {
        Level L = new Level("two hostages", mission, true);
        int a = L.region(1, 8, 8, 71, 87), b = L.region(1, 64, 8, 119, 87);
        L.link(true, 68, 44, a, b);
        Act start = L.actor(P_START, 0, 0), main = L.actor(P_OBJECTIVE, 0, 0);
        L.squad(20, 20);
        // Record positions: regions 0 and 1, link 2, start 3, main 4, squad 5 and 6, first hostage
        // 7, CT 8, pickup 9, door 10, second hostage 11, bot 12.
        Act first = L.actor(P_HOSTAGE, 52, 76).set(5, 0);
        Act ct = L.actor(P_CT, 36, 76);
        L.actor(P_PICKUP, 20, 76);
        Act door = L.actor(P_DOOR, 68, 44).set(5, 6);
        Act second = L.actor(P_HOSTAGE, 100, 44).set(5, 6);
        L.bot(100, 76, 0x03);
        // Slot 4 points at another record by index. Here both the first hostage and the door name
        // hostage 2, and door slots 1 and 6 name the CT and the first hostage.
        first.set(4, second.index);
        door.set(1, ct.index);
        door.set(4, second.index);                                // opening the door shows hostage 2
        door.set(6, first.index);
        L.objectives(start, main, "RESCUE BOTH HOSTAGES#", "HOSTAGES SECURED#", 2, 0, first, -1);
        return L;
    }

    // ---------------------------------------------------------------- config, imgres, sound

    static final String[] MISSION_NAMES = {"TRAINING", "OPERATIONS"};
    static final String[] MISSION_TEXTS = {"RESCUE HOSTAGES#DEFUSE BOMBS#OPEN DOORS#", "NEW GROUND#SAME ORDERS#"};

    /**
     * Mission 0 has five levels and mission 1 has four. Every call builds a new Level, and their
     * images are made only later, in bytes().
     */
    static List<List<Level>> missions() {
        return List.of(
            List.of(hostageLevel(0, 0), bombLevel(0, 120, 0), twoHostageLevel(0), hostageLevel(0, 1), bombLevel(0, 90, 1)),
            List.of(hostageLevel(1, 0), bombLevel(1, 120, 0), bombLevel(1, 150, 1), hostageLevel(1, 1)));
    }

    static byte[] configFile(List<List<Level>> missions) {
        // Header: a zero and the mission count. Each mission then gives its index, name, text and
        // level count, and each level its index, title and an id such as "m0l2".
        Out o = new Out().s16(0).s16(missions.size());
        for (int m = 0; m < missions.size(); m++) {
            // Only the mission texts are checked for the trailing #. Level texts are not.
            check(MISSION_TEXTS[m].endsWith("#"), "mission text must end with #");
            o.s16(m).str(MISSION_NAMES[m]).str(MISSION_TEXTS[m]).s16(missions.get(m).size());
            for (int l = 0; l < missions.get(m).size(); l++)
                o.s16(l).str("LEVEL " + (l + 1)).str("m" + m + "l" + l);
        }
        return o.get();
    }

    static byte[] levelsFile(List<List<Level>> missions) {
        List<byte[]> all = new ArrayList<>();
        // bytes() validates each level first, so one misplaced actor aborts the whole file.
        for (List<Level> m : missions) for (Level l : m) all.add(l.bytes());
        // An s32 level count, then each level as a length-prefixed blob in mission order, which is
        // the flat numbering main prints.
        Out o = new Out().s32(all.size());
        for (byte[] b : all) o.blob(b);
        return o.get();
    }

    /** Logo, font (>= 186 x 15), HUD (>= 16 x 65), menu background, action-frame quarter. */
    static byte[] imgresFile() {
        // Width and height per image, in the order the Javadoc lists them.
        int[][] sizes = {{40, 20}, {186, 15}, {16, 65}, {86, 40}, {32, 29}};
        Out o = new Out().s32(sizes.length);
        for (int[] s : sizes) o.blob(png(s[0], s[1]));
        return o.get();
    }

    /** 12 little-endian offsets (relative to the table end) framing 11 one-note tone clips. */
    static byte[] soundFile() {
        // The same 11-byte clip fills every slot.
        byte[] clip = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x05, 0x20, 0x55, 0x00, 0x00};
        int clips = 11;
        // The count 12 is followed by offsets 0, 11, 22 … 121. Clip i runs from offset i to offset
        // i + 1, and the last offset equals the total clip bytes, so the file is 4 + 48 + 121 =
        // 173 bytes.
        Out o = new Out().le32(clips + 1);
        for (int i = 0; i <= clips; i++) o.le32(i * clip.length);
        for (int i = 0; i < clips; i++) o.raw(clip);
        return o.get();
    }

    // ---------------------------------------------------------------- main

    static void write(File dir, String name, byte[] data) throws IOException {
        // Files.write replaces any existing file of that name.
        Files.write(new File(dir, name).toPath(), data);
        System.out.printf("%-10s %6d bytes%n", name, data.length);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        // Fails if the path exists as a plain file or the directories cannot be made.
        check(dir.isDirectory() || dir.mkdirs(), "cannot create " + dir);
        // The levels are built before any file is written. The write order below fixes the png
        // colour sequence.
        List<List<Level>> missions = missions();
        write(dir, "imgres", imgresFile());
        write(dir, "proto", protoFile());
        write(dir, "common", commonFile());
        write(dir, "config", configFile(missions));
        write(dir, "levels", levelsFile(missions));
        write(dir, "sound.bin", soundFile());
        // flat counts levels across missions in the same order levelsFile stores them.
        int flat = 0;
        for (int m = 0; m < missions.size(); m++)
            for (int l = 0; l < missions.get(m).size(); l++)
                System.out.printf("level %d = mission %d level %d: %s%n", flat++, m, l, missions.get(m).get(l).what);
    }
}
