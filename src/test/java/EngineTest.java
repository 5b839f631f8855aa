/*
 * Runs engine checks against the game started once in startGame, each inside GameRunner.between so
 * it holds the midlet's lock while the game thread waits. Sprite timing is traced through update's
 * frame-duration loop. Sprite placement and TextFont output are checked by drawing into fresh
 * mutable images and reading pixels back through pixel and painted. The confirm screens are driven
 * through their static update and handleKey.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine rules that screens rest on: Sprite timing and placement, TextFont's system-font
 * fallback, and the two confirm screens. Everything runs on the loaded game's resources, between
 * two frames of the game thread.
 */
public class EngineTest {
    private static final int WHITE = 0xFFFFFF;
    private static GameRunner game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.start();
    }

    @Test
    public void playOnceFinishesAndRestartsWhileLoopingNeverFinishes() throws Exception {
        game.between(() -> {
            // 0x1003B: four frames of 80 ms, played once.
            Sprite once = new Sprite(Sprite.load(0x1003B), false);
            // At 80 ms per frame, 240 ms moves the sprite from frame 0 to 3 and leaves 79 ms,
            // under the 80 needed, so it is not finished yet.
            once.update(319);
            assertFalse(once.isFinished());
            // The last frame now reaches 80 ms; with loops 1, ++played reaches 1, so update sets
            // finished and keeps frame 3.
            once.update(1);
            assertTrue(once.isFinished());
            assertEquals(3, once.frame);
            // update returns at once while finished, so added time moves nothing.
            once.update(1000);
            assertEquals("holds its last frame", 3, once.frame);
            // setFrame clears finished, played and time, so the sprite can play again.
            once.setFrame(0);
            assertFalse(once.isFinished());
            assertEquals(0, once.frame);
            // All four durations are used up inside a single update call's while loop.
            once.update(320);
            assertTrue(once.isFinished());

            Sprite looping = new Sprite(Sprite.load(0x1003B), true);
            // With loops -1 the last frame wraps to 0, so 3700 ms of updates never finishes it.
            for (int i = 0; i < 100; i++) {
                looping.update(37);
                assertFalse(looping.isFinished());
            }
            return null;
        });
    }

    @Test
    public void frameIsPaintedAtItsPivot() throws Exception {
        game.between(() -> {
            // The board 0x80001 is 160x150 with a centre pivot, a filled rectangle.
            Sprite board = new Sprite(Sprite.load(0x80001), false);
            // getPivotX negates the frame's x word, so the image's top-left is drawn 80 left and
            // 75 above the draw point.
            assertEquals(80, board.getPivotX());
            assertEquals(75, board.getPivotY());
            // MIDP mutable images start white, so any non-white pixel came from the sprite.
            Image image = Image.createImage(240, 240);
            board.paint(image.getGraphics(), 100, 100);
            int left = 100 - 80;
            int top = 100 - 75;
            // Both far corners of the 160×150 rectangle are painted, and the pixel just past each
            // edge is not.
            assertTrue(painted(image, left, top));
            assertTrue(painted(image, left + 159, top + 149));
            assertFalse(painted(image, left - 1, top));
            assertFalse(painted(image, left, top - 1));
            assertFalse(painted(image, left + 160, top + 149));
            assertFalse(painted(image, left + 159, top + 150));
            return null;
        });
    }

    @Test
    public void systemFontFallbackDrawsAndMeasures() throws Exception {
        game.between(() -> {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            String text = "Brain 42";
            // With a null image no data is read and lineHeight falls back to the Font's height; -1
            // means no outline.
            TextFont plain = new TextFont(null, null, font, 0xFF0000, -1);
            TextFont outlined = new TextFont(null, null, font, 0xFF0000, 0x0000FF);
            assertTrue(plain.stringWidth(text) > 0 && plain.getHeight() > 0);
            assertEquals(font.stringWidth(text), plain.stringWidth(text));
            assertEquals(font.getHeight(), plain.getHeight());
            // stringWidth leaves out the outline, while getHeight adds its 2-pixel padding.
            assertEquals(font.stringWidth(text), outlined.stringWidth(text));
            assertEquals(font.getHeight() + 2, outlined.getHeight());
            assertEquals(2, outlined.getPadding());

            // Drawn at (10, 10): the text colour and the outline colour appear, and nothing falls
            // outside the measured box (width plus padding, height).
            Image image = Image.createImage(200, 60);
            Graphics g = image.getGraphics();
            // drawWithFont sets its own colours before drawing, so this green is replaced.
            g.setColor(0x00FF00);
            outlined.drawString(g, text, 10, 10, Graphics.TOP | Graphics.LEFT);
            // drawString shifts the text by pad/2 = 1, so the one-pixel outline copies stay within
            // width plus padding from x = 10.
            int width = outlined.stringWidth(text) + outlined.getPadding();
            int[] count = new int[2];
            for (int y = 0; y < 60; y++) {
                for (int x = 0; x < 200; x++) {
                    int rgb = pixel(image, x, y);
                    if (rgb == WHITE) {
                        continue;
                    }
                    assertTrue("pixel at " + x + "," + y, x >= 10 && x < 10 + width && y >= 10
                        && y < 10 + outlined.getHeight());
                    if (rgb == 0xFF0000) {
                        count[0]++;
                    } else if (rgb == 0x0000FF) {
                        count[1]++;
                    }
                }
            }
            assertTrue("text colour", count[0] > 0);
            assertTrue("outline colour", count[1] > 0);
            return null;
        });
    }

    @Test
    public void confirmScreensStayUntilConfirmed() throws Exception {
        // Each pair is passed to handleKey as key code and type, and the whole sequence runs once
        // per pair.
        int[][] confirms = {{15, 3}, {GameRunner.FIRE, 0}};
        for (int[] confirm : confirms) {
            game.between(() -> {
                MessageScreen.setText("You have 3 new messages.");
                for (int i = 0; i < 5; i++) {
                    // The first update runs onShow; with no input the box reports no key, so
                    // update returns 0.
                    assertEquals(0, MessageScreen.update(40));
                }
                MessageScreen.handleKey(confirm[0], confirm[1]);
                assertTrue(MessageScreen.update(40) != 0);

                InfoScreen.show(new String[] {"Brain Trainer", "Version 1.0"}, null,
                    new String[] {"Have fun!"}, new Image[] {null});
                for (int i = 0; i < 5; i++) {
                    assertEquals(0, InfoScreen.update(40));
                }
                InfoScreen.handleKey(confirm[0], confirm[1]);
                assertTrue(InfoScreen.update(40) != 0);
                return null;
            });
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and masking drops the alpha so the result compares with plain RGB
        // values like WHITE.
        return rgb[0] & 0xFFFFFF;
    }

    private static boolean painted(Image image, int x, int y) {
        return pixel(image, x, y) != WHITE;
    }
}
