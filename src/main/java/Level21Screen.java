import javax.microedition.lcdui.Graphics;

/**
 * Lights one cell of a 3x3 grid laid out like the keypad for a moment, then the grid goes dark;
 * the player presses the digit of the cell that was lit (49 to 57). Any other digit is wrong.
 */
public final class Level21Screen extends QuizScreen
{
    /** How long the lit cell shows before the answer is awaited, in ms. */
    private static final int FLASH_TIME = 1200;
    /** The lit cell, 0 to 8, row by row from the top left, so its digit is 49 + litCell. */
    public int litCell;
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
        this.nextQuestion();
    }

    public final void nextQuestion() {
        this.litCell = QuizScreen.random(9);
    }

    /**
     * The flash: state 3 lasts FLASH_TIME, counted by elapsedTime, which changeState resets.
     */
    public final boolean isTipFinished(int delta) {
        return this.elapsedTime >= FLASH_TIME;
    }

    public final void paintStage(Graphics g) {
        for (int cell = 0; cell < 9; ++cell) {
            int x = this.gridX + cell % 3 * this.cellSize;
            int y = this.gridY + cell / 3 * this.cellSize;
            // The lit cell is hidden only while the question waits for its answer; after it the
            // cell shows again beside the feedback.
            if (slotStates[this.slot] != 4 && cell == this.litCell) {
                g.setColor(16763904);
                g.fillRect(x, y, this.cellSize, this.cellSize);
            }
            g.setColor(0);
            g.drawRect(x, y, this.cellSize, this.cellSize);
        }
    }

    public final int mapKeyToAction(int key) {
        int cell = cellOf(key);
        if (cell < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = this.gridX + this.litCell % 3 * this.cellSize + this.cellSize / 2;
        this.feedbackY = this.gridY + this.litCell / 3 * this.cellSize + this.cellSize / 2;
        // No button stands for a digit.
        return this.answer(-1, cell == this.litCell);
    }

    public final void updateAnimation(int delta) {
        // The grid stands still while the answer is awaited.
    }

    public final boolean isAnswerReady(int delta) {
        // The lit cell stays on view until the feedback ends.
        return feedbackTimer <= 0;
    }
}
