import javax.microedition.lcdui.Graphics;

/**
 * A target sits in one cell of a 3x3 grid laid out like the keypad; the player presses the digit
 * of its cell (49 to 57). Only hits count: a hit moves the target, a miss is ignored.
 */
public final class Level14Screen extends QuizScreen
{
    /** Cell 0 to 8, row by row, so the cell's digit is 49 + target. */
    int target;
    private int cellSize;
    private int startX;
    private int startY;

    public Level14Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        int size = this.panelWidth < this.panelHeight ? this.panelWidth : this.panelHeight;
        this.cellSize = (size - 16) / 3;
        this.startX = originX + (this.panelWidth - this.cellSize * 3) / 2;
        this.startY = originY + (this.panelHeight - this.cellSize * 3) / 2;
        this.nextQuestion();
    }

    public final void nextQuestion() {
        // The target always moves to another cell.
        int previous = this.target;
        do {
            this.target = QuizScreen.random(9);
        } while (this.target == previous);
    }

    public final void paintStage(Graphics g) {
        g.setColor(0);
        for (int line = 0; line <= 3; line++) {
            g.drawLine(this.startX, this.startY + line * this.cellSize, this.startX + this.cellSize * 3, this.startY + line * this.cellSize);
            g.drawLine(this.startX + line * this.cellSize, this.startY, this.startX + line * this.cellSize, this.startY + this.cellSize * 3);
        }
        g.setColor(16711680);
        g.fillArc(this.startX + (this.target % 3) * this.cellSize + 4, this.startY + (this.target / 3) * this.cellSize + 4, this.cellSize - 8, this.cellSize - 8, 0, 360);
    }

    public final int mapKeyToAction(int key) {
        if (cellOf(key) == this.target) {
            // No button stands for a digit, so only the good sprite shows.
            setFeedback(-1, true, false);
            this.feedbackX = this.startX + (this.target % 3) * this.cellSize + (this.cellSize >> 1);
            this.feedbackY = this.startY + (this.target / 3) * this.cellSize + (this.cellSize >> 1);
            spawnHit(this.feedbackX, this.feedbackY);
            this.nextQuestion();
            return 2;
        }
        // A miss is ignored rather than scored as wrong.
        return 3;
    }

    public final void updateAnimation(int delta) {
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
