import javax.microedition.lcdui.Graphics;

/**
 * Lights four cells of a 3x3 grid for a moment, then marks one cell; the player says whether the
 * marked cell was lit (key 52) or not (key 54).
 */
public final class Level21Screen extends QuizScreen
{
    /** How long the lit cells show before the mark appears, in ms. */
    private static final int FLASH_TIME = 1200;
    /** Bit n is set when cell n (row by row from the top left) was lit. */
    public int litCells;
    /** The marked cell, 0 to 8. */
    public int markedCell;
    private int cellSize;
    private int gridX;
    private int gridY;

    public Level21Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        // The grid takes three quarters of the panel's shorter side and sits in its centre.
        this.cellSize = Math.min(this.panelWidth, this.panelHeight) / 4;
        this.gridX = originX + (this.panelWidth - this.cellSize * 3) / 2;
        this.gridY = originY + (this.panelHeight - this.cellSize * 3) / 2;
        this.resetLevel();
    }

    public final void resetLevel() {
        this.litCells = 0;
        for (int count = 0; count < 4; ) {
            int cell = QuizScreen.random(9);
            if ((this.litCells & 1 << cell) == 0) {
                this.litCells |= 1 << cell;
                ++count;
            }
        }
        // decideOutcome keeps lit and unlit marks roughly even; the mark is rolled until it fits.
        boolean lit = this.decideOutcome();
        do {
            this.markedCell = QuizScreen.random(9);
        } while (((this.litCells >> this.markedCell & 1) == 1) != lit);
    }

    /**
     * The flash: state 3 lasts FLASH_TIME, counted by elapsedTime, which changeState resets.
     */
    public final boolean isTipFinished(int delta) {
        return this.elapsedTime >= FLASH_TIME;
    }

    public final void paintStage(Graphics g) {
        int state = slotStates[this.slot];
        for (int cell = 0; cell < 9; ++cell) {
            int x = this.gridX + cell % 3 * this.cellSize;
            int y = this.gridY + cell / 3 * this.cellSize;
            // Lit cells are hidden only while the question waits for its answer; after it they
            // show again beside the mark.
            if (state != 4 && (this.litCells >> cell & 1) == 1) {
                g.setColor(16763904);
                g.fillRect(x, y, this.cellSize, this.cellSize);
            }
            g.setColor(0);
            g.drawRect(x, y, this.cellSize, this.cellSize);
        }
        if (state != 3) {
            g.setColor(16711680);
            g.fillArc(this.gridX + this.markedCell % 3 * this.cellSize + this.cellSize / 4, this.gridY + this.markedCell / 3 * this.cellSize + this.cellSize / 4, this.cellSize / 2, this.cellSize / 2, 0, 360);
        }
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = this.gridX + this.markedCell % 3 * this.cellSize + this.cellSize / 2;
        this.feedbackY = this.gridY + this.markedCell / 3 * this.cellSize + this.cellSize / 2;
        return this.answer(side, (side == 0) == ((this.litCells >> this.markedCell & 1) == 1));
    }

    public final void updateAnimation(int delta) {
        // The grid stands still while the answer is awaited.
    }

    public final boolean isAnswerReady(int delta) {
        // The lit cells stay on view with the mark until the feedback ends.
        return feedbackTimer <= 0;
    }
}
