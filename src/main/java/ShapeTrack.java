/*
 * Runs a scrolling matching quiz drawn in filled 10-pixel squares, with two modes chosen by level.
 * On level 15, each row shows four columns from barShapes: the two columns on one side of a red
 * centre line come from one shape, drawn as pattern and complement. On other levels, each row
 * shows three glyphs from glyphBits with the middle one mirrored, and the middle one matches the
 * left or the right glyph. showLeft records which side matches, and keys 4 and 6 answer for index
 * 3 of the row buffers. nextQuestion shifts the buffers and starts a slide, which updateAnimation
 * winds down and paintStage applies.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShapeTrack extends QuizScreen
{
    /**
     * Per shape, five lines of cell counts; drawBarShape draws each line as that many 10-pixel
     * cells or as the remaining cells.
     */
    private static final byte[][] barShapes = {
        { 4, 1, 1, 1, 4 },
        { 4, 1, 3, 1, 4 },
        { 4, 3, 2, 1, 4 },
        { 4, 1, 2, 4, 4 },
        { 1, 1, 4, 1, 3 },
        { 2, 1, 2, 1, 3 },
        { 2, 3, 4, 2, 1 },
        { 3, 1, 4, 1, 4 },
        { 2, 3, 3, 4, 3 },
        { 2, 3, 4, 3, 2 },
        { 2, 2, 2, 4, 4 },
        { 3, 2, 1, 1, 4 },
        { 1, 4, 4, 1, 4 },
        { 4, 3, 4, 3, 4 },
        { 3, 4, 3, 2, 1 }
    };

    /**
     * Per glyph, five lines of 5-bit masks; drawGlyph reads bit 4 as the leftmost 10-pixel cell.
     */
    private static final byte[][] glyphBits = {
        { 28, 4, 28, 12, 7 },
        { 31, 7, 6, 12, 8 },
        { 31, 4, 15, 4, 31 },
        { 15, 28, 14, 4, 14 },
        { 14, 2, 6, 14, 31 },
        { 31, 28, 4, 12, 15 },
        { 31, 3, 14, 7, 31 },
        { 17, 17, 27, 30, 8 },
        { 14, 4, 15, 4, 28 },
        { 28, 24, 31, 16, 16 },
        { 14, 2, 6, 12, 31 },
        { 28, 6, 7, 15, 30 },
        { 6, 12, 24, 12, 7 },
        { 31, 1, 31, 16, 31 },
        { 15, 9, 13, 1, 31 }
    };
    /**
     * Row buffers of rowCount + 4 entries each, shifted together. Index 3 is the judged row, and
     * index 2 is drawn below it during a slide.
     */
    private int[] leftValues;
    private int[] rightValues;
    private int[] centerValues;
    /**
     * 1 when the left side holds the matching pair or copy, and 0 when the right side does.
     */
    private int[] showLeft;
    private int rowCount;
    private int rowHeight;
    /**
     * Pixels by which the drawn rows are raised after a shift: rowHeight right after it, 0 at
     * rest.
     */
    private int scrollOffset;
    private boolean scrollPending;
    private int columnWidth;
    private int startX;
    private int startY;

    public ShapeTrack(int credit, int variant) {
        this.startLevel(credit);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.optionSprites = new Sprite[1];
        this.optionSprites[0] = new Sprite(Sprite.load(327682), true);
        // Five 10-pixel lines plus an 8-pixel gap.
        this.rowHeight = 58;
        this.rowCount = this.panelHeight / this.rowHeight;
        this.leftValues = new int[this.rowCount + 4];
        this.rightValues = new int[this.rowCount + 4];
        this.centerValues = new int[this.rowCount + 4];
        this.showLeft = new int[this.rowCount + 4];

        // fillRow reads only level and random, so it can run before the layout fields are set.
        for(int row = 0; row < this.rowCount + 4; ++row) {
            this.fillRow(row);
        }
        this.scrollPending = false;
        this.columnWidth = 50;
        if (level == 15) {
            this.background = new Sprite(Sprite.load(458755), false);
            // Level 15 centres four adjacent 50-pixel columns; other levels centre three columns
            // separated by two 16-pixel gaps.
            this.startX = (this.panelWidth - this.columnWidth * 4) / 2 + originX;
        } else {
            this.background = new Sprite(Sprite.load(327782), false);
            this.startX = (this.panelWidth - (this.columnWidth * 3 + 32)) / 2 + originX;
        }
        this.startY = originY + this.panelHeight - this.rowHeight - (this.panelHeight - this.rowHeight * this.rowCount) / 2;
    }

    /**
     * Scans each line from bit 4 down to bit 0, collecting runs of set bits and filling each run
     * as one 10-pixel-high rect; a clear bit moves the offset one cell. Bit 0 joins the run before
     * the final flush. E.g. a line of 19 (10011) fills x to x+10 and x+30 to x+50. Mirrored places
     * each run from the right of the 50-pixel column, giving x+40 to x+50 and x to x+20.
     */
    private void drawGlyph(Graphics g, int x, int y, int glyph, boolean mirrored)
    {
        g.setColor(0);

        for (int line = 0; line < 5; ++line)
        {
            int offset = 0;
            int runLength = 0;

            for (int bit = 4; bit >= 0; --bit)
            {
                int bitValue;

                if ((bitValue = this.glyphBits[glyph][line] & 1 << bit) != 0 && bit != 0) {
                    runLength += 10;
                }
                else {
                    if (bit == 0 && bitValue == 1) {
                        runLength += 10;
                    }

                    if (runLength > 0) {
                        int drawX = x + offset;
                        if (mirrored) {
                            drawX = x + (this.columnWidth - runLength - offset);
                        }

                        g.fillRect(drawX, y + line * 10, runLength, 10);
                        offset += runLength;
                        runLength = 0;
                    }

                    offset += 10;
                }
            }
        }
    }

    /**
     * For a line count v, side 1 fills the first v cells and side 0 fills the other 5 - v, so one
     * shape drawn with both sides gives a pattern and its complement. inverted gives side 1 the
     * right-aligned v cells and side 0 the left 5 - v cells.
     */
    private static void drawBarShape(Graphics g, int x, int y, int shape, int side, boolean inverted)
    {
        g.setColor(0);

        for (int line = 0; line < 5; ++line)
        {
            if (inverted)
                if (side == 1)
                    g.fillRect(x + (5 - barShapes[shape][line]) * 10, y + line * 10, barShapes[shape][line] * 10, 10);
                else
                    g.fillRect(x, y + line * 10, (5 - barShapes[shape][line]) * 10, 10);
            else if (side == 1)
                g.fillRect(x, y + line * 10, barShapes[shape][line] * 10, 10);
            else
                g.fillRect(x + barShapes[shape][line] * 10, y + line * 10, (5 - barShapes[shape][line]) * 10, 10);
        }
    }

    public final boolean isAnswerReady(int delta) {
        // Also advances sprite 0's animation; only slot 1 waits for the feedback timer.
        this.optionSprites[0].update(delta);
        if (slot == 1) {
            if (feedbackTimer <= 0) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public final void paintStage(Graphics g)
    {
        this.startY = originY + this.panelHeight - this.rowHeight - (this.panelHeight - this.rowHeight * this.rowCount) / 2;
        int baseY;
        // The clip spans rowCount rows, ending at startY + rowHeight.
        int clipTop = (baseY = this.startY) - this.rowCount * this.rowHeight + this.rowHeight;
        g.setClip(originX, clipTop, this.panelWidth, this.rowCount * this.rowHeight);
        // Index 2 starts at startY + rowHeight, so it is clipped at rest and shows only while
        // scrollOffset raises the rows after a shift.
        int rowY = (baseY - this.scrollOffset) + this.rowHeight;

        this.optionSprites[0].paint(g, originX + this.panelWidth / 2 + 4, this.startY + this.optionSprites[0].getPivotY());

        int row;
        int firstX;
        int secondX;
        int thirdX;
        if (this.level == 15) {
            for(row = 0; row < this.rowCount + 2; ++row) {
                // The columns touch except for a 1-pixel gap before the third; for an even
                // panelWidth, the red line at the panel middle falls in that gap.
                thirdX = (secondX = (firstX = this.startX) + this.columnWidth) + this.columnWidth + 1;
                drawBarShape(g, firstX, rowY, this.leftValues[row + 2], 1, false);
                // With showLeft 1, the first two columns share leftValues; otherwise the last two
                // share rightValues, and centerValues fills the remaining column.
                if (this.showLeft[row + 2] == 1) {
                    drawBarShape(g, secondX, rowY, this.leftValues[row + 2], 0, false);
                    drawBarShape(g, thirdX, rowY, this.centerValues[row + 2], 1, false);
                    drawBarShape(g, thirdX + this.columnWidth, rowY, this.rightValues[row + 2], 0, false);
                } else {
                    drawBarShape(g, secondX, rowY, this.centerValues[row + 2], 0, false);
                    drawBarShape(g, thirdX, rowY, this.rightValues[row + 2], 1, false);
                    drawBarShape(g, thirdX + this.columnWidth, rowY, this.rightValues[row + 2], 0, false);
                }

                rowY -= this.rowHeight;
            }

            g.setClip(originX, originY, this.panelWidth, this.panelHeight);
            g.setColor(16711680);
            g.drawLine(originX + this.panelWidth / 2, originY, originX + this.panelWidth / 2, originY + this.panelHeight);
        } else {
            for(row = 0; row < this.rowCount + 2; ++row) {
                // Glyph columns are 16 pixels apart, and the middle glyph is drawn mirrored.
                secondX = (firstX = this.startX) + (this.columnWidth + 16);
                thirdX = secondX + (this.columnWidth + 16);
                drawGlyph(g, firstX, rowY, this.leftValues[row + 2], false);
                drawGlyph(g, secondX, rowY, this.centerValues[row + 2], true);
                drawGlyph(g, thirdX, rowY, this.rightValues[row + 2], false);
                rowY -= this.rowHeight;
            }
        }
    }

    /**
     * right always differs from left. On level 15, centre differs from both, so only the paired
     * columns match. On other levels, centre copies the side that showLeft names, and that side is
     * the one key 4 or 6 must choose.
     */
    private void fillRow(int row) {
        this.leftValues[row] = this.random(15);
        this.showLeft[row] = 1;
        if (this.random(100) < 50) {
            this.showLeft[row] = 0;
        }
        do {
            this.rightValues[row] = this.random(15);
        } while(this.leftValues[row] == this.rightValues[row]);

        if (this.level == 15) {
            do {
                this.centerValues[row] = this.random(15);
            } while(this.centerValues[row] == this.rightValues[row] || this.leftValues[row] == this.centerValues[row]);

        } else {
            this.centerValues[row] = this.leftValues[row];
            if (this.showLeft[row] == 0) {
                this.centerValues[row] = this.rightValues[row];
            }

        }
    }

    public final void nextQuestion() {
        // Moves every buffer down one index, dropping index 0, then refills the top index.
        for(int row = 0; row < this.rowCount - 1 + 4; ++row) {
            this.leftValues[row] = this.leftValues[row + 1];
            this.rightValues[row] = this.rightValues[row + 1];
            this.centerValues[row] = this.centerValues[row + 1];
            this.showLeft[row] = this.showLeft[row + 1];
        }

        this.fillRow(this.rowCount - 1 + 4);
        // Only a shift after an answer slides; scrollOffset = rowHeight first paints each row
        // where it was.
        if (this.scrollPending) {
            this.scrollOffset = this.rowHeight;
            this.scrollPending = false;
        }

    }

    /**
     * Judges index 3: key 4 is right when showLeft is 1, and key 6 when it is 0. Returns 0 when
     * right, 1 when wrong, and 3 for no key or another key; both answers arm the slide.
     */
    public final int mapKeyToAction(int key) {
        if (key != 0) {
            int action;
            if ((action = SoundCanvas.gameActionToKey(key)) == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM4) {
                setFeedback(0, this.showLeft[3] == 1, false);
                // Feedback appears 8 pixels past the first column for key 4 and past the third for
                // key 6, at mid-row.
                this.feedbackX = this.startX + this.columnWidth + 8;
                this.feedbackY = this.startY + this.rowHeight / 2;
                this.scrollPending = true;
                if (this.showLeft[3] == 1) {
                    spawnHit(this.feedbackX, this.feedbackY);
                    return 0;
                }
                return 1;
            }

            if (action == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM6) {
                setFeedback(1, this.showLeft[3] == 0, false);
                this.feedbackX = this.startX + this.columnWidth * 3 + 8;
                this.feedbackY = this.startY + this.rowHeight / 2;
                this.scrollPending = true;

                if (this.showLeft[3] == 0) {
                    spawnHit(this.feedbackX, this.feedbackY);
                    return 0;
                }
                return 1;
            }
        }

        return 3;
    }

    public final void updateAnimation(int delta) {
        this.optionSprites[0].update(delta);
        if (this.scrollOffset > 0) {
            // Steps of rowHeight / 6 = 9 pixels per 50 units of elapsedTime: 58 takes 7 steps,
            // ends at -5 and is clamped to 0.
            for(; this.animTime < this.elapsedTime; this.animTime += 50) {
                scrollOffset -= rowHeight / 6;
            }

            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }

        }
    }
}
