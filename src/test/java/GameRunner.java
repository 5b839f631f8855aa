import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Test helper: starts DCPack in MicroEmulator's headless launcher inside this JVM, presses keys
 * through the canvas the way the emulator does, and reads the program's state between frames of
 * the game thread. Record stores are files under a fresh home folder, so a second JVM started with
 * {@link #restart} sees what this one saved. One game per JVM (Surefire forks per test class).
 */
public final class GameRunner {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    private static File home;
    public final DCPack midlet;
    public final SoundCanvas canvas;

    private GameRunner(DCPack midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = (SoundCanvas) field(SoundCanvas.class, null, "instance");
    }

    /**
     * Starts the game with the given JAD properties ("DCHOC-7: en") and emulator options
     * ("--resizableDevice 220 176"), and waits until its init steps are done.
     */
    public static GameRunner start(String... properties) throws Exception {
        if (home == null) {
            home = new File(System.getProperty("dcpack.home", createHome()));
            System.setProperty("user.home", home.getPath());
        }
        File jad = new File(home, "test.jad");
        java.util.List<String> arguments = new java.util.ArrayList<>(java.util.Arrays.asList(
            "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getPath()));
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: DCPack,,DCPack\nMIDlet-Name: DCPack\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
            for (String property : properties) {
                if (property.startsWith("--")) {
                    arguments.addAll(java.util.Arrays.asList(property.split(" ")));
                } else {
                    out.write(property + "\n");
                }
            }
        }
        arguments.add("DCPack");
        Headless.main(arguments.toArray(new String[0]));
        GameRunner runner = new GameRunner(waitFor(() -> (DCPack) GameMidlet.getInstance(), 20000));
        runner.waitUntil(() -> (Boolean) runner.get("initialized"), 20000);
        return runner;
    }

    /** Starts the game in English and goes on to the main menu: sound off, past the first-run help. */
    public static GameRunner startAtMainMenu() throws Exception {
        GameRunner game = start("DCHOC-7: en");
        game.waitForCell(7);
        game.press(SOFT_RIGHT);
        game.waitForCell(1);
        game.press(SOFT_LEFT);
        game.waitForCell(0);
        return game;
    }

    private static String createHome() {
        try {
            File dir = File.createTempFile("dcpack", "");
            dir.delete();
            dir.mkdirs();
            return dir.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the given class's main in a second JVM with the same class path and home folder (so the
     * same record stores), and returns what it printed.
     */
    public static String restart(Class<?> main) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.awt.headless=true", "-Ddcpack.home=" + home.getPath(),
            "-cp", System.getProperty("java.class.path"), main.getName())
            .redirectErrorStream(false).start();
        byte[] out = readAll(process.getInputStream());
        process.waitFor();
        return new String(out, "UTF-8");
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Presses and releases a key on the canvas, then lets the game thread take both. */
    public void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /** Presses a key code given as a keypad character, e.g. '5'. */
    public void press(char key) throws Exception {
        press((int) key);
    }

    /** Taps the canvas at (x, y). */
    public void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        frames(2);
    }

    /** Waits until the game thread has run the given number of frames (about 40 ms each). */
    public void frames(int count) throws Exception {
        Thread.sleep(45L * count);
    }

    /** Runs the code on the game's data while the game thread waits between two frames. */
    public <T> T between(Callable<T> code) throws Exception {
        synchronized (midlet) {
            return code.call();
        }
    }

    /** The cell (screen) the flow shows now. */
    public int cell() throws Exception {
        return between(() -> (Integer) get("currentCell"));
    }

    /** Waits until the flow shows the given cell. */
    public void waitForCell(int cell) throws Exception {
        waitUntil(() -> cell() == cell, 20000);
    }

    /** The list the flow shows now. */
    public MenuList list() throws Exception {
        return between(() -> (MenuList) get("activeTile"));
    }

    /** Moves the focus of the current list to the given item with the up and down keys. */
    public void focus(int item) throws Exception {
        for (int i = 0; i < 10 && list().focusIndex != item; i++) {
            press(list().focusIndex < item ? DOWN : UP);
        }
        if (list().focusIndex != item) {
            throw new AssertionError("focus " + list().focusIndex + ", wanted " + item);
        }
    }

    /** Focuses the given item of the current list and selects it with the centre key. */
    public void choose(int item) throws Exception {
        focus(item);
        press(FIRE);
    }

    /** The text of item 0 of a list, as laid out in lines. */
    public static String text(MenuList list) throws Exception {
        return String.join(" ", ((String[][]) field(MenuList.class, list, "itemWrappedLines"))[0]);
    }

    /** Reads a private field of DCPack. */
    public Object get(String name) throws Exception {
        return field(DCPack.class, midlet, name);
    }

    /** Reads a field of any object, or a static field when target is null. */
    public static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; cell " + field(DCPack.class, midlet, "currentCell"));
            }
            Thread.sleep(20);
        }
    }

    private static <T> T waitFor(Callable<T> value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        T result;
        while ((result = value.call()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
        return result;
    }
}
