import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real PuzzleWorld MIDlet in MicroEmulator, headless and in this JVM, with a file record
 * store, and plays it through key events as a player would.
 */
final class Game {
    /**
     * Key codes the canvas gets for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The directions and fire are the number keys 2, 8, 4, 6 and 5.
     */
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;

    /**
     * The game whose MIDlet runs now, so the next start can end it first.
     */
    private static Game last;
    PuzzleCanvas canvas;

    /**
     * Kept as strings because launch hands them to Headless as arguments.
     */
    private String width = "240", height = "320";

    /**
     * Starts the MIDlet on a 240x320 screen, ending one this JVM still runs. The record store is
     * new for the first start in a JVM; later ones keep it, as MicroEmulator reads its home once.
     */
    static Game start() throws Exception {
        return start(240, 320);
    }

    static Game start(int width, int height) throws Exception {
        // A game still running is ended first, so its loop does not outlive the new start.
        if (last != null && !ended()) last.exit();
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Game game = new Game();
        game.width = String.valueOf(width);
        game.height = String.valueOf(height);
        return game.launch();
    }

    /** A start in English (chosen on a first run), up to the title screen. */
    static Game title() throws Exception {
        return title(240, 320);
    }

    static Game title(int width, int height) throws Exception {
        Game game = start(width, height).toStartScreen();
        // Phase 12 is the language menu, shown only when no language has been chosen yet.
        if (game.phase() == 12) game.choose("ENGLISH");
        waitFor(() -> game.phase() == 3, 10000);
        return game;
    }

    /** New game from the title: level 1 is loaded and playing. */
    static Game newGame() throws Exception {
        Game game = title().openMenu();
        game.choose("NEW GAME");
        game.waitForLevel(1);
        return game;
    }

    /** Waits until this level plays, with the wipe done. */
    void waitForLevel(int level) throws Exception {
        waitFor(() -> phase() == 1 && (Integer) get("currentLevel") == level && (Boolean) get("menuEnabled"), 10000);
        settle();
    }

    /** From the start of level 1, walks to its exit, and on the result screen goes on to this level. */
    void skipTo(int level) throws Exception {
        // Level 1's exit lies to the right; phase 7 is the result screen.
        holdUntil(RIGHT, () -> phase() == 7, 15000);
        set("nextLevel", level);
        tap(FIRE);
        waitForLevel(level);
    }

    /** Holds a key until the condition holds. */
    void holdUntil(int key, Condition c, long millis) throws Exception {
        // Released in finally, so a timed-out wait does not leave the key held for the next step.
        display().keyPressed(key);
        try {
            waitFor(c, millis);
        } finally {
            display().keyReleased(key);
        }
    }

    /** Starts the MIDlet (again) with the record store it had; the previous run must have ended. */
    Game launch() throws Exception {
        // The system class loader makes the MIDlet's PuzzleCanvas the class this code reflects on;
        // with another loader the cast in launch and every field read would fail. "file" keeps the
        // records in files under user.home.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", width, height,
                "PuzzleWorld"});
        waitFor(() -> current() instanceof PuzzleCanvas, 10000);
        canvas = (PuzzleCanvas) current();
        last = this;
        return this;
    }

    /** Ends the program as the phone does (destroyApp) and waits until the game loop has stopped. */
    void exit() throws Exception {
        // Called from this thread, not the loop, so PuzzleWorld waits for the loop to finish.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        waitFor(Game::ended, 10000);
    }

    /** True once no thread runs the game loop (run() ends by calling notifyDestroyed). */
    static boolean ended() {
        // The loop thread is not reachable from here, so every thread's stack is searched for
        // PuzzleCanvas.run.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("PuzzleCanvas") && frame.getMethodName().equals("run")) return false;
        return true;
    }

    static Displayable current() {
        // Before launch and after the MIDlet ends there is no display; null then instead of an
        // exception, as the timeout message uses this.
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits through the logo and the loading until the language menu (first run) or the title. */
    Game toStartScreen() throws Exception {
        // && binds tighter: either phase 12, or phase 3 with the menu hidden. 30 s covers the logo
        // and the loading.
        waitFor(() -> phase() == 12 || phase() == 3 && !(Boolean) get("menuVisible"), 30000);
        return this;
    }

    /** Presses and holds a key for the given time. */
    void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        // A short gap, so a following press reaches the game as a new one.
        Thread.sleep(100);
    }

    /**
     * A press of at least 150 ms that lasts until the game has taken the key (it clears the key's flag), after any
     * menu slide or screen wipe has ended, since they hold input back.
     */
    void tap(int key) throws Exception {
        settle();
        // Any other key is taken to be the right soft key.
        String flag = key == FIRE ? "firePressed" : key == UP ? "upPressed" : key == DOWN ? "downPressed"
                : key == LEFT ? "leftPressed" : key == RIGHT ? "rightPressed" : key == LEFT_SOFT ? "softLeftPressed"
                : "softRightPressed";
        display().keyPressed(key);
        Thread.sleep(150);
        // Waits at most 1.5 s for the game to clear the flag, then releases anyway.
        long end = System.currentTimeMillis() + 1500;
        while ((Boolean) get(flag) && System.currentTimeMillis() < end) Thread.sleep(20);
        display().keyReleased(key);
        Thread.sleep(50);
    }

    /** Opens the menu with the right soft key and waits until it has slid in. */
    Game openMenu() throws Exception {
        tap(RIGHT_SOFT);
        waitFor(() -> menuOpen() && (Byte) get("slideMode") == 0, 5000);
        return this;
    }

    /** Waits until no slide or wipe runs. */
    void settle() throws Exception {
        // A transitionMode of zero or below both count as no wipe running.
        waitFor(() -> (Byte) get("slideMode") == 0 && (Byte) get("transitionMode") <= 0, 5000);
    }

    int phase() {
        return (Integer) get("phase");
    }

    boolean menuOpen() {
        return (Boolean) get("menuVisible");
    }

    /** The labels of the open menu, in order. */
    String menu() {
        String[] items = (String[]) get("menuItems");
        // No items yet gives an empty label list.
        if (items == null) return "";
        StringBuilder s = new StringBuilder();
        // Only the first menuItemCount entries are labels; the array can be longer.
        for (int i = 0; i < (Byte) get("menuItemCount"); i++) s.append(i == 0 ? "" : "|").append(items[i]);
        return s.toString();
    }

    /** Waits for the entry with this label, moves the menu selection to it and chooses it with fire. */
    void choose(String label) throws Exception {
        waitFor(() -> menuOpen() && java.util.Arrays.asList(menu().split("\\|")).contains(label), 5000);
        // The wait above guarantees the label is present, so indexOf is never -1 here.
        int target = java.util.Arrays.asList(menu().split("\\|")).indexOf(label);
        while ((Byte) get("menuSelected") != target) tap(DOWN);
        tap(FIRE);
    }

    static Field field(String name) throws NoSuchFieldException {
        Field f = PuzzleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String field) {
        try {
            return field(field).get(canvas);
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) {
        try {
            field(field).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : PuzzleCanvas.class.getDeclaredMethods()) {
            // The first declared method with this name and argument count wins; such overloads are
            // not told apart. Boxed arguments are unboxed for primitive parameters.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new AssertionError(method);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            // Names the screen shown, which tells an Alert apart from the canvas.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out in " + current());
            Thread.sleep(20);
        }
    }

    /** A record of the game's store PW2Data. */
    static byte[] record(int id) throws Exception {
        // false: the store must already exist, otherwise openRecordStore throws.
        RecordStore store = RecordStore.openRecordStore("PW2Data", false);
        byte[] data = store.getRecord(id);
        // Each open is matched by a close, as RMS counts them per store.
        store.closeRecordStore();
        return data;
    }
}
