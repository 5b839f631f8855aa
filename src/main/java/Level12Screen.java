import javax.microedition.lcdui.Graphics;

/**
 * Shows 1 to 9 filled squares scattered on a 4x4 grid; the player presses the digit of their
 * count (49 to 57). Any other digit is a wrong answer.
 */
public final class Level12Screen extends QuizScreen
{
    /** One entry per grid cell, true where a square is drawn. */
    boolean[] filled = new boolean[16];
    int count;
    private int cellSize;
    private int startX;
    private int startY;

    public Level12Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        // The grid takes the panel's shorter side and sits in its centre.
        int size = this.panelWidth < this.panelHeight ? this.panelWidth : this.panelHeight;
        this.cellSize = (size - 16) / 4;
        this.startX = originX + (this.panelWidth - this.cellSize * 4) / 2;
        this.startY = originY + (this.panelHeight - this.cellSize * 4) / 2;
        this.nextQuestion();
    }

    public final void nextQuestion() {
        // 1 to 9 squares on distinct cells.
        this.count = 1 + QuizScreen.random(9);
        for (int cell = 0; cell < 16; cell++) {
            this.filled[cell] = false;
        }
        for (int placed = 0; placed < this.count; ) {
            int cell = QuizScreen.random(16);
            if (!this.filled[cell]) {
                this.filled[cell] = true;
                placed++;
            }
        }
    }

    public final void paintStage(Graphics g) {
        g.setColor(0);
        for (int cell = 0; cell < 16; cell++) {
            if (this.filled[cell]) {
                // A 4-pixel gap keeps neighbouring squares apart.
                g.fillRect(this.startX + (cell % 4) * this.cellSize + 2, this.startY + (cell / 4) * this.cellSize + 2, this.cellSize - 4, this.cellSize - 4);
            }
        }
    }

    public final int mapKeyToAction(int key) {
        int cell = cellOf(key);
        if (cell < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = this.startX + this.cellSize * 2;
        this.feedbackY = this.startY + this.cellSize * 2;
        // No button stands for a digit.
        return this.answer(-1, cell + 1 == this.count);
    }

    public final void updateAnimation(int delta) {
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
