import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The JAD properties DCHOC-N (SoundCanvas.getAppString(N)) and what the game makes of them. One
 * game started with DCHOC-7, 5, 6 and 16 serves the first four tests in name order; DCHOC-10 turns
 * on the Settings stand-in, which changes the whole start, so it runs in a second JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropertiesTest {
    private static GameRunner game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.start("DCHOC-7: en", "DCHOC-5: on", "DCHOC-6: on", "DCHOC-16: on");
    }

    @Test
    public void a_dchoc7DefaultLanguageSkipsTheLanguageList() throws Exception {
        // The language comes from the property, so the first start asks only "enable sound?".
        game.waitUntil(() -> game.cell() == 7 || game.cell() == 8, 20000);
        assertEquals(7, game.cell());
        assertEquals(0, GameRunner.field(BoardState.class, game.get("board"), "languageIndex"));
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(1);
        game.press(GameRunner.SOFT_LEFT);
        game.waitForCell(0);
    }

    @Test
    public void b_dchoc5InfoScreenIsReachedFromTheMainMenu() throws Exception {
        // Item 3 (Info) shows only with DCHOC-5: the info lines and items, 8 rows, until OK.
        game.choose(3);
        game.waitForCell(31);
        MenuList info = (MenuList) GameRunner.field(InfoScreen.class, null, "list");
        assertEquals(8, info.itemCount);
        assertEquals(SoundCanvas.getString(50), GameRunner.text(info));
        game.press(GameRunner.SOFT_LEFT);
        game.waitForCell(0);
    }

    @Test
    public void c_dchoc6MessageScreenIsReachedFromTheMainMenu() throws Exception {
        // Item 4 (Messages) shows only with DCHOC-6: string 38 with "0" for %U, until OK.
        game.choose(4);
        game.waitForCell(30);
        assertEquals("You have 0 new messages.", GameRunner.text((MenuList) GameRunner.field(MessageScreen.class, null, "box")));
        game.press(GameRunner.SOFT_LEFT);
        game.waitForCell(0);
    }

    @Test
    public void d_dchoc16CheatKeysOnTheMainMenuUnlockEverything() throws Exception {
        // BoardState.cheatSequence: keys 7 8 7 3 7 2 7 2 4 6 (key code & 15) on the main menu.
        for (char key : "7873727246".toCharArray()) {
            assertEquals(0, game.cell());
            game.press(key);
        }
        // The cheat dialog 26 shows over the menu for 2 s.
        game.waitForCell(26);
        for (int i = 0; i < 24; i++) {
            assertTrue("level " + i, GameData.levelUnlocked[i]);
        }
        for (int i = 0; i < GameData.awardUnlocked.length; i++) {
            assertTrue("award " + i, GameData.awardUnlocked[i]);
        }
        // Its 2 s over, it goes back (-3) to the main menu it covers.
        game.waitUntil(() -> game.cell() != 26, 10000);
        assertEquals("cell after the cheat dialog", 0, game.cell());
    }

    /** Started by {@link #e_dchoc10SettingsStandInStillReachesTheMainMenu} in a second JVM. */
    public static class WithSettings {
        public static void main(String[] args) throws Exception {
            try {
                // A fresh home: a first start.
                File home = File.createTempFile("dcpack", "");
                home.delete();
                home.mkdirs();
                System.setProperty("dcpack.home", home.getPath());
                GameRunner game = GameRunner.start("DCHOC-10: on");
                game.waitForCell(8);
                game.press(GameRunner.FIRE);
                game.waitForCell(7);
                game.press(GameRunner.SOFT_RIGHT);
                // Settings.activate(2) fails, so 39 goes on to the splash as without the property.
                game.waitForCell(1);
                game.press(GameRunner.SOFT_LEFT);
                game.waitForCell(0);
                MenuList menu = game.between(() -> (MenuList) game.get("activeTile"));
                System.out.println("main menu, focus " + menu.focusIndex);
            } catch (Throwable e) {
                System.out.println("failed: " + e);
            }
            System.exit(0);
        }
    }

    @Test
    public void e_dchoc10SettingsStandInStillReachesTheMainMenu() throws Exception {
        String out = GameRunner.restart(WithSettings.class);
        // Item 0 (the portal's entry) stays hidden: Settings.getLabel() is null.
        assertTrue(out, out.contains("main menu, focus 1"));
    }
}
