import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real PuzzleWorld MIDlet in MicroEmulator, headless and in this JVM, with a file record
 * store under a fresh home folder, and plays it through key events as a player would.
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;

    PuzzleCanvas canvas;

    /** Starts the MIDlet with a new, empty record store. */
    static Game start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        return new Game().launch();
    }

    /** Starts the MIDlet (again) with the record store it had; the previous run must have ended. */
    Game launch() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
                "PuzzleWorld"});
        waitFor(() -> current() instanceof PuzzleCanvas, 10000);
        canvas = (PuzzleCanvas) current();
        return this;
    }

    /** Ends the program as the phone does (destroyApp) and waits until the game loop has stopped. */
    void exit() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        waitFor(() -> current() != canvas, 5000);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits through the logo and the loading until the language menu (first run) or the title. */
    Game toStartScreen() throws Exception {
        waitFor(() -> phase() == 12 || phase() == 3 && !(Boolean) get("needsRedraw"), 30000);
        return this;
    }

    /** Presses and holds a key for the given time. */
    void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /** A short press; waits for any menu slide or screen wipe to end first, since they hold input back. */
    void tap(int key) throws Exception {
        waitFor(() -> (Byte) get("fadeStep") == 0 && (Byte) get("nextScreen") <= 0, 5000);
        hold(key, 200);
    }

    int phase() {
        return (Integer) get("phase");
    }

    boolean menuOpen() {
        return (Boolean) get("needsRedraw");
    }

    /** The labels of the open menu, in order. */
    String menu() {
        String[] items = (String[]) get("menuItems");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < (Byte) get("itemCount2"); i++) s.append(i == 0 ? "" : "|").append(items[i]);
        return s.toString();
    }

    /** Moves the menu selection to the entry with this label and chooses it with fire. */
    void choose(String label) throws Exception {
        String[] items = menu().split("\\|");
        int target = java.util.Arrays.asList(items).indexOf(label);
        if (target < 0) throw new AssertionError(label + " not in " + menu());
        while ((Byte) get("menuSelected") != target) tap(DOWN);
        tap(FIRE);
    }

    Object get(String field) {
        try {
            Field f = PuzzleCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String field, Object value) {
        try {
            Field f = PuzzleCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : PuzzleCanvas.class.getDeclaredMethods()) {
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
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The MicroEmulator record-store folder of this run. */
    static File storeDir() {
        return new File(System.getProperty("user.home"), ".microemulator");
    }
}
