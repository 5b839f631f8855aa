/*
 * Runs a scrolling three-column quiz in which each row's middle sprite equals either its left or
 * its right sprite, and the player answers for the judged row with key 4 or 6. The constructor
 * sizes the rows from the sprites and fills a row buffer through fillRow. mapKeyToAction judges
 * row 3 of that buffer and arms a slide. nextQuestion shifts the buffer by one row and starts the
 * slide, which updateAnimation winds back to zero while paintStage draws the rows offset by it.
 * Hits and misses adjust a difficulty percentage that sets how often fillRow picks two
 * neighbouring sprite indices. On level 11, marker sprites slide down in isTipFinished.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NoteTrack extends QuizScreen
{
    /**
     * Row-major buffer of rowCount + 4 rows with three sprite indices (0 to 11) per row: left,
     * middle, right. Row 3 (cells 9 to 11) is the row mapKeyToAction judges, and paintStage draws
     * rows from index 2 upward.
     */
    private int[] cells;
    private int rowCount;
    private int rowHeight;
    /**
     * Pixels by which the drawn rows are still raised after a shift; nextQuestion sets it to
     * rowHeight and updateAnimation brings it to 0.
     */
    private int scrollLag;
    /**
     * Set by an answer so that the next nextQuestion starts a slide; without it the shift shows as
     * a jump.
     */
    private boolean scrollPending;
    private int columnWidth;
    private int startX;
    private int startY;
    /**
     * Percent chance, from 0 to 40 in steps of 5, that fillRow builds a hard row from two
     * neighbouring sprite indices.
     */
    private int difficulty;
    /**
     * Correct answers since the last miss or the last difficulty raise; three raise the
     * difficulty.
     */
    private int hitStreak;
    /**
     * Set by a wrong answer; nextQuestion then lowers the difficulty by 10 once and clears the
     * flag.
     */
    private boolean missed;
    /**
     * Vertical offset of the level 11 markers; it starts at -panelHeight and ends at 0 or just
     * past it.
     */
    private int slideOffset;
    /**
     * Pixels added to slideOffset per 50-unit tick; it grows by one each tick up to 10, so the
     * markers speed up.
     */
    private int slideStep;
    /** Set once the level 11 markers have slid into place. */
    private boolean tipFinished;

    public NoteTrack(int credit, int variant)
    {
        this.background = new Sprite(Sprite.load(393217), false);
        this.startLevel(credit);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.optionSprites = new Sprite[14];
        this.optionSprites[0] = new Sprite(Sprite.load(327758), false);
        this.optionSprites[1] = new Sprite(Sprite.load(327756), false);
        this.optionSprites[2] = new Sprite(Sprite.load(327755), false);
        this.optionSprites[3] = new Sprite(Sprite.load(327753), false);
        this.optionSprites[4] = new Sprite(Sprite.load(327749), false);
        this.optionSprites[5] = new Sprite(Sprite.load(327747), false);
        this.optionSprites[6] = new Sprite(Sprite.load(327761), false);
        this.optionSprites[7] = new Sprite(Sprite.load(327759), false);
        this.optionSprites[8] = new Sprite(Sprite.load(327752), false);
        this.optionSprites[9] = new Sprite(Sprite.load(327750), false);
        this.optionSprites[10] = new Sprite(Sprite.load(327746), false);
        this.optionSprites[11] = new Sprite(Sprite.load(327744), false);
        this.optionSprites[12] = new Sprite(Sprite.load(327682), true);
        this.optionSprites[13] = new Sprite(Sprite.load(131108), true);
        // Column spacing is sprite 6's width plus a 16-pixel gap, and row spacing is sprite 0's
        // height plus 8; every sprite is laid out on this grid.
        this.columnWidth = this.optionSprites[6].getWidth() + 16;
        this.rowHeight = this.optionSprites[0].getHeight() + 8;
        this.rowCount = this.panelHeight / this.rowHeight;
        this.startX = (this.panelWidth - this.columnWidth * 3) / 2 + originX + this.optionSprites[6].getPivotX() + 8;
        // y of the bottom visible row: the panel bottom minus one row, raised by half the leftover
        // height. E.g. panelHeight 200 and rowHeight 48 give rowCount 4, leftover 8, startY =
        // originY + 148.
        this.startY = originY + this.panelHeight - this.rowHeight - (this.panelHeight - this.rowHeight * this.rowCount) / 2;
        // Four rows beyond the visible ones: row 2 below the judged row and one spare above the
        // top; rows 0 and 1 are never drawn.
        this.cells = new int[(this.rowCount + 4) * 3];

        for(int row = 0; row < this.rowCount + 4; ++row) {
            this.fillRow(row);
        }

        this.scrollPending = false;
        this.hitStreak = 0;
        this.difficulty = 0;
        // The markers start one panel height above their place.
        this.slideOffset = -this.panelHeight;
        this.slideStep = 1;
    }

    /**
     * delta is not used. On level 11 every answer waits for its feedback timer; on other levels
     * only slot 1 waits, and any other slot is ready at once.
     */
    public final boolean isAnswerReady(int delta) {
        if (level == 11) {
            if (feedbackTimer <= 0) {
                return true;
            }
        } else {
            if (slot == 1) {
                if (feedbackTimer <= 0) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    public final void paintStage(Graphics g)
    {
        int baseY = this.startY;
        g.setClip(originX, originY, this.panelWidth, this.panelHeight);
        this.optionSprites[12].paint(g, this.panelWidth / 2 + originX + 4, baseY + this.optionSprites[12].getPivotY() + 8);
        // The clip covers exactly rowCount rows, ending at startY + rowHeight, so rows drawn
        // outside them during a slide are cut off.
        g.setClip(originX, baseY - this.rowCount * this.rowHeight + this.rowHeight, this.panelWidth, this.rowCount * this.rowHeight);
        // Subtracting scrollLag raises every row. Right after a shift (scrollLag = rowHeight),
        // each row appears where it was before the shift, and as scrollLag falls to 0 the rows
        // slide down by one row.
        int rowY = (baseY - this.scrollLag) + (this.rowHeight * 2 - this.optionSprites[0].getPivotY());

        // Draws indices 2 to rowCount + 3: the visible rows plus one spare below and one above for
        // the slide.
        for(int row = 0; row < this.rowCount + 2; ++row) {
            for(int col = 0; col < 3; ++col) {
                this.optionSprites[this.cells[col + (row + 2) * 3]].paint(g, this.startX + this.columnWidth * col, rowY);
            }
            rowY -= this.rowHeight;
        }

        int marker;
        if (this.level == 11) {
            // slotStates 3 draws the sliding markers; 4 marks only the bottom row's outer columns;
            // other modes add half-height outer columns of markers.
            if (slotStates[this.slot] == 3) {
                // A column of markers half a column right of column 0, running from the top
                // visible row to the row above the bottom one, each shifted by slideOffset.
                for(marker = 0; marker < this.rowCount - 1; ++marker) {
                    this.optionSprites[13].paint(g, this.startX + this.columnWidth - this.columnWidth / 2, this.startY - (this.rowCount - 1) * this.rowHeight + this.rowHeight * marker + this.slideOffset);
                }

                this.optionSprites[13].paint(g, this.startX - this.columnWidth / 2, this.startY - this.rowHeight + this.rowHeight + this.slideOffset);
                this.optionSprites[13].paint(g, this.startX + this.columnWidth * 2 - this.columnWidth / 2, this.startY - this.rowHeight + this.rowHeight + this.slideOffset);
            } else {
                for(marker = 0; marker < this.rowCount - 1; ++marker) {
                    this.optionSprites[13].paint(g, this.startX + this.columnWidth - this.columnWidth / 2, this.startY - (this.rowCount - 1) * this.rowHeight + this.rowHeight * marker);
                }

                if (slotStates[this.slot] == 4) {
                    this.optionSprites[13].paint(g, this.startX - this.columnWidth / 2, this.startY - this.rowHeight + this.rowHeight);
                    this.optionSprites[13].paint(g, this.startX + this.columnWidth * 2 - this.columnWidth / 2, this.startY - this.rowHeight + this.rowHeight);
                } else {
                    // Draws rowCount / 2 - 1 markers per outer column, starting one row above the
                    // bottom row and moving down one row each. E.g. rowCount 6 gives two, at
                    // startY - rowHeight and at startY.
                    for(marker = 0; marker < this.rowCount / 2 - 1; ++marker) {
                        this.optionSprites[13].paint(g, this.startX - this.columnWidth / 2, this.startY - this.rowHeight + marker * this.rowHeight);
                        this.optionSprites[13].paint(g, this.startX + this.columnWidth * 2 - this.columnWidth / 2, this.startY - this.rowHeight + marker * this.rowHeight);
                    }
                }
            }
        }
    }

    /**
     * Fills one buffer row so that the middle index always equals the left or the right one, which
     * mapKeyToAction relies on. With a chance of difficulty percent, the outer pair is 2k and 2k +
     * 1; otherwise the outer indices differ by at least 2, with no wrap, so 0 and 11 may pair.
     */
    private void fillRow(int row) {
        int roll;
        int left = roll = this.random(12);
        int middle = roll;
        int right;

        if (this.random(100) < this.difficulty) {
            // pick an adjacent pair so the two outer notes are hard to tell apart
            if (this.random(100) < 50) {
                // Rounds roll up to an even index and pairs it with the next index: roll 5 gives
                // left 6, right 7; roll 11 gives left 0, right 1.
                right = (left = (roll + roll % 2) % 12) + 1;
            } else {
                // Pairs left with the index just below it: roll 4 gives left 5, right 4; roll 11
                // gives left 1, right 0.
                if ((left = (roll + roll % 2 + 1) % 12) == 0) {
                    left++;
                }

                right = left - 1;
            }

            middle = left;
            if (this.random(100) < 50) {
                middle = right;
            }
        } else {
            // Redraws until right is neither left nor a neighbour of left.
            do {
                right = this.random(12);
            } while(left == right - 1 || left == right || left == right + 1);

            // middle still holds the pre-swap left, so after a swap it matches the new right.
            if (this.random(100) >= 50) {
                int swap = left;
                left = right;
                right = swap;
            }
        }

        this.cells[row * 3] = left;
        this.cells[row * 3 + 1] = middle;
        this.cells[row * 3 + 2] = right;
    }

    public final void nextQuestion() {
        // Difficulty rises by 5 after each third straight hit and stops at 40. It drops by 10
        // after a miss and never goes below 0: 40 becomes 30, and 5 becomes 0.
        if (this.hitStreak == 3) {
            if (this.difficulty < 40) {
                this.difficulty += 5;
            }
            this.hitStreak = 0;
        }

        if (this.missed) {
            if (this.difficulty > 0) {
                this.difficulty -= 10;
                if (this.difficulty < 0) {
                    this.difficulty = 0;
                }
            }

            this.missed = false;
        }

        // Moves each row down one index (row r takes row r + 1) and drops row 0, so the row above
        // the judged one becomes row 3; the top row is then refilled.
        for(int row = 0; row < this.rowCount - 1 + 4; ++row) {
            for(int col = 0; col < 3; ++col) {
                this.cells[row * 3 + col] = this.cells[(row + 1) * 3 + col];
            }
        }

        this.fillRow(this.rowCount - 1 + 4);
        // Only a shift after an answer slides.
        if (this.scrollPending) {
            this.scrollLag = this.rowHeight;
            this.scrollPending = false;
        }

    }

    public final int mapKeyToAction(int key) {
        if (key != 0) {
            // Key 4 claims the middle sprite matches the left one, and key 6 claims it matches the
            // right one. Returns 0 when right, 1 when wrong, and 3 for no key or another key.
            int left = this.cells[9];
            int middle = this.cells[10];
            int right = this.cells[11];

            int action;
            // key is tested both raw and as mapped by gameActionToKey.
            if ((action = SoundCanvas.gameActionToKey(key)) == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM4) {
                setFeedback(0, left == middle, false);
                this.feedbackX = this.startX + this.columnWidth / 2;
                this.feedbackY = this.startY + (this.rowHeight >> 1);
                if (this.level == 11) {
                    // On level 11, this timer holds isAnswerReady back for 500 units.
                    this.feedbackTimer = 500;
                }
                // Arms the slide whether the answer is right or wrong.
                this.scrollPending = true;

                if (left == middle) {
                    ++this.hitStreak;
                    spawnHit(this.feedbackX, this.feedbackY);
                    return 0;
                }
                // A miss resets the streak and has nextQuestion lower the difficulty.
                this.hitStreak = 0;
                this.missed = true;
                return 1;
            }

            if (action == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM6) {
                setFeedback(1, right == middle, false);
                this.feedbackX = this.columnWidth * 2 + this.startX - 16;
                this.feedbackY = this.startY + (this.rowHeight >> 1);
                if (this.level == 11) {
                    this.feedbackTimer = 500;
                }

                this.scrollPending = true;
                if (right == middle) {
                    ++this.hitStreak;
                    spawnHit(this.feedbackX, this.feedbackY);
                    return 0;
                }

                this.hitStreak = 0;
                this.missed = true;
                return 1;
            }
        }

        return 3;
    }

    public final void updateAnimation(int delta) {
        this.optionSprites[12].update(delta);
        if (this.scrollLag > 0) {
            // Catches up in 50-unit ticks of elapsedTime, lowering scrollLag by a sixth of
            // rowHeight each tick. E.g. rowHeight 40 falls by 6 per tick, reaches -2 after 7
            // ticks, and is clamped to 0.
            for(; this.animTime < this.elapsedTime; this.animTime += 50) {
                scrollLag -= rowHeight / 6;
            }

            if (this.scrollLag < 0) {
                this.scrollLag = 0;
            }

        }
    }

    /**
     * On level 11, moves slideOffset one 50-unit tick at a time, tests it before each step, and
     * returns true once it is 0 or more; other levels return true at once. Steps run 1, 2 … 10 and
     * then stay at 10, so an offset starting at -200 is -145 after 10 ticks and 5 after 25, and
     * the next tick reports done.
     */
    public final boolean isTipFinished(int delta) {
        if (this.level == 11) {
            this.tipFinished = false;
            int top = this.startY - (this.rowCount - 1) * this.rowHeight;

            while(this.animTime < this.elapsedTime) {
                this.animTime += 50;
                // Equivalent to slideOffset >= 0.
                if (top + this.slideOffset >= top) {
                    this.tipFinished = true;
                    return true;
                }

                this.slideOffset += this.slideStep;
                if (this.slideStep < 10) {
                    ++this.slideStep;
                }
            }
            return false;
        }

        return true;
    }
}
