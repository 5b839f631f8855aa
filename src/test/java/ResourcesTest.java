import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The resources: the game starts headless and gets through its loading steps to the first cell,
 * and every block the build generated from src/main/res (the packs r<N> and the strings l0_0 in
 * target/classes) reads back through SoundCanvas as its source line says, the last block of each
 * file included.
 */
public class ResourcesTest {
    private static final File RES = new File(System.getProperty("basedir", "."), "src/main/res");

    @Test
    public void startsHeadlessAndLoadsWithoutRepeatingAStep() throws Exception {
        // start returns once DCPack's init steps are done; a step that throws repeats for ever
        // and start times out.
        GameRunner game = GameRunner.start();
        assertEquals(Boolean.TRUE, game.get("initialized"));

        // The first start goes to the language list. No transition step may hold for 2 s: a
        // step that throws runs again every frame without advancing stepIndex.
        long held = System.currentTimeMillis();
        Object last = null;
        while (game.cell() != 8) {
            Object state = game.between(() -> game.get("currentCell") + "/" + game.get("nextCell") + "/"
                + game.get("transitioning") + "/" + game.get("stepIndex"));
            if (!state.equals(last)) {
                last = state;
                held = System.currentTimeMillis();
            }
            assertTrue("step repeats: cell/next/transitioning/step " + state,
                System.currentTimeMillis() - held < 2000);
            Thread.sleep(10);
        }
        assertEquals(Boolean.FALSE, game.between(() -> game.get("transitioning")));
        assertEquals("English", game.between(() -> SoundCanvas.getString(0)));

        // Every block of every pack, then every string, read from the files rather than from
        // the caches the game filled while loading.
        game.between(() -> {
            Object resources = field("resourceTable");
            Object strings = field("stringTable");
            setField("resourceTable", new Hashtable());
            setField("stringTable", new Hashtable());
            try {
                checkPacks();
                checkStrings();
            } finally {
                setField("resourceTable", resources);
                setField("stringTable", strings);
            }
            return null;
        });
    }

    /**
     * Each pack holds the entries 0..last of blocks.txt and sprites.txt; the entries between
     * them are zero-length.
     */
    private static void checkPacks() throws Exception {
        Map<Integer, String[]> lines = new TreeMap<>();
        for (String[] t : lines("blocks.txt")) {
            lines.put(Integer.decode(t[0]), t);
        }
        for (String[] t : lines("sprites.txt")) {
            lines.put(Integer.decode(t[0]), t);
        }
        Map<Integer, Integer> lastEntry = new TreeMap<>();
        for (int id : lines.keySet()) {
            lastEntry.put(id >>> 16, id & 0xFFFF);
        }
        for (Map.Entry<Integer, Integer> pack : lastEntry.entrySet()) {
            for (int entry = 0; entry <= pack.getValue(); entry++) {
                int id = pack.getKey() << 16 | entry;
                byte[] data = SoundCanvas.loadResource(id);
                String[] t = lines.get(id);
                String name = "0x" + Integer.toHexString(id);
                if (t == null) {
                    assertEquals(name + " unused", 0, data.length);
                } else if (t[1].matches("\\d+x\\d+")) {
                    checkSprite(name, t, data);
                } else {
                    checkBlock(name, t, data);
                }
            }
        }
    }

    private static void checkBlock(String name, String[] t, byte[] data) throws Exception {
        switch (t[1]) {
        case "flow":
            // The first byte counts the command map: the highest cmd id of the source plus one.
            int commands = 0;
            for (String[] line : lines(t[2])) {
                if (line[0].equals("cmd")) {
                    commands = Math.max(commands, Integer.parseInt(line[1]) + 1);
                }
            }
            assertEquals(name, commands, data[0]);
            break;
        case "trig":
            assertEquals(name, 3 * 64 * 2, data.length);
            break;
        case "png":
            checkImage(name, data, t[2]);
            break;
        case "font":
            assertEquals(name, 4, data.length);
            break;
        case "midi":
            assertEquals(name, 26, data.length);
            assertEquals(name, "MThd", new String(data, 0, 4, StandardCharsets.US_ASCII));
            break;
        case "softkeys":
            int count = lines(t[2]).size();
            assertEquals(name, count, data[0]);
            assertEquals(name, 1 + 10 * count, data.length);
            break;
        case "empty":
            assertEquals(name, 0, data.length);
            break;
        default:
            throw new AssertionError(name + " kind " + t[1]);
        }
    }

    /** id WxH pivot frames ms: N, then per frame pack, entry, x, y, w, h, ms. */
    private static void checkSprite(String name, String[] t, byte[] data) throws Exception {
        String[] size = t[1].split("x");
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        boolean centre = t[2].equals("c");
        int frames = Integer.parseInt(t[3]);
        assertEquals(name, 2 + 14 * frames, data.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        assertEquals(name, frames, in.readShort());
        for (int f = 0; f < frames; f++) {
            int image = in.readShort() << 16 | in.readShort();
            assertEquals(name, centre ? -(w / 2) : 0, in.readShort());
            assertEquals(name, centre ? -(h / 2) : 0, in.readShort());
            assertEquals(name, w, in.readShort());
            assertEquals(name, h, in.readShort());
            assertEquals(name, Integer.parseInt(t[4]), in.readShort());
            checkImage(name + " frame " + f, SoundCanvas.loadResource(image), t[1]);
        }
    }

    private static void checkImage(String name, byte[] data, String size) {
        Image image = Image.createImage(data, 0, data.length);
        assertEquals(name, size, image.getWidth() + "x" + image.getHeight());
    }

    /** Ids 0..last of strings*.txt; ids without text read "#id". */
    private static void checkStrings() throws Exception {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (File file : RES.listFiles((d, n) -> n.startsWith("strings") && n.endsWith(".txt"))) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    int tab = line.indexOf('\t');
                    texts.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1));
                }
            }
        }
        for (int id = 0; id <= texts.lastKey(); id++) {
            assertEquals("string " + id, texts.containsKey(id) ? texts.get(id) : "#" + id,
                SoundCanvas.getString(id));
        }
    }

    /** The lines of a source file split at blanks, without # comments and blank lines. */
    private static List<String[]> lines(String name) throws Exception {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(RES, name).toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty()) {
                result.add(line.split("\\s+"));
            }
        }
        return result;
    }

    private static Object field(String name) throws Exception {
        return GameRunner.field(SoundCanvas.class, null, name);
    }

    private static void setField(String name, Object value) throws Exception {
        Field field = SoundCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
