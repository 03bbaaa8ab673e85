/*
 * Boots the MIDlet in a headless MicroEmulator and drives it for the tests. start waits until a
 * GameCanvas is the current Displayable and keeps it in game. key sends press and release events
 * through the display, and until and state poll a condition every 40 ms up to a deadline. The
 * game's classes live in the emulator's class loader, so type resolves names through the running
 * MIDlet's loader, and get, set, num and call reach private members by reflection, searching
 * superclasses. toMenu and playLevel chain these calls into fixed menu walks keyed to the game's
 * state numbers.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs CMIDlet in a headless MicroEmulator and reaches the game's classes, which the emulator's
 * class loader holds, by reflection.
 */
class Emu {
    static Object game;
    /**
     * Negative codes are the arrow, select and soft keys. Digit keys are passed as characters,
     * such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LSK = -6, RSK = -7;

    // first call starts the emulator and the MIDlet; later calls restart the MIDlet, keeping RMS
    static Object start() throws Exception {
        if (MIDletBridge.getMicroEmulator() instanceof Common) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            Headless.main(new String[] {"--propertiesjad", "src/main/midlet/MANIFEST.MF", "CMIDlet"});
        }
        // Up to 200 polls at 50 ms each, about ten seconds.
        for (int i = 0; i < 200; i++) {
            // The access objects can be null while the MIDlet is still starting, so each is
            // checked before use.
            Displayable d = MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
                    ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            // The class is compared by name because it comes from the emulator's loader, not from
            // the test's.
            if (d != null && d.getClass().getName().equals("GameCanvas")) {
                return game = d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("GameCanvas not shown");
    }

    static void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    static Class<?> type(String name) throws Exception {
        // The true argument runs the class's static initialisers if they have not run yet.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // The search stops at the first class that declares the name. If no class up to Object has
        // it, the last NoSuchFieldException is rethrown.
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A field as "Class.field", static or of the running GameCanvas; or a field of an object. */
    static Object get(String path) throws Exception {
        int dot = path.indexOf('.');
        // "World.entities" reads field entities of World. Static fields ignore the game argument,
        // and instance fields must belong to GameCanvas or one of its superclasses.
        return field(type(path.substring(0, dot)), path.substring(dot + 1)).get(game);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(String path) throws Exception {
        // Any numeric field type works. A long is cut to an int.
        return ((Number) get(path)).intValue();
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.indexOf('.');
        field(type(path.substring(0, dot)), path.substring(dot + 1)).set(game, value);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call with no receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and the argument count are compared, and the first such method
                // found is invoked.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Taps a key through the emulator, held for about two ticks. */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // Each call takes about 260 ms, so a key sequence runs in real time.
        Thread.sleep(130);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(130);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one already true returns at once.
        // Exceptions from the check propagate.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(40);
        }
    }

    static void state(int gameState, long millis) throws Exception {
        until("game state " + gameState, millis, () -> num("GameCanvas.gameState") == gameState);
    }

    /** From a fresh start to the main menu. */
    static Object toMenu() throws Exception {
        Object game = start();
        // The first start can be slow, hence the 60 s wait for state 2.
        state(2, 60000);
        key('5');
        state(3, 5000);
        return game;
    }

    /** From the main menu into play on the given level of mission 0, briefing dismissed. */
    static void playLevel(int level) throws Exception {
        // Campaign leads to mission select (state 4) and then level select (state 5). Each RIGHT
        // moves one level forward.
        key(SELECT);
        state(4, 5000);
        key(SELECT);
        state(5, 5000);
        for (int i = 0; i < level; i++) {
            key(RIGHT);
        }
        until("level " + level, 5000, () -> num("GameCanvas.levelIndex") == level);
        key(SELECT);
        // Loading can take up to a minute before play state 12.
        state(12, 60000);
        until("briefing", 10000, () -> num("GameCanvas.subState") == 4 && num("World.state") == 1);
        key('5');
        until("play", 10000, () -> num("GameCanvas.subState") == 0 && num("World.state") == 0);
    }
}
