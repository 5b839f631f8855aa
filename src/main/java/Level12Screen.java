import javax.microedition.lcdui.Graphics;

/**
 * Shows filled squares scattered on a 4x4 grid and a number; the player says whether the number
 * is the count of squares (52) or not (54).
 */
public final class Level12Screen extends QuizScreen
{
    /** One entry per grid cell, true where a square is drawn. */
    boolean[] filled = new boolean[16];
    int count;
    int shown;
    private int cellSize;
    private int startX;
    private int startY;

    public Level12Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        // The grid takes the panel width or the height left above the number line, whichever is
        // smaller, and is centred horizontally.
        int size = this.panelHeight - font.getHeight() - 24;
        if (size > this.panelWidth - 16) {
            size = this.panelWidth - 16;
        }
        this.cellSize = size / 4;
        this.startX = originX + (this.panelWidth - this.cellSize * 4) / 2;
        this.startY = originY + 8;
        this.resetLevel();
    }

    public final void resetLevel() {
        // 3 to 10 squares on distinct cells.
        this.count = 3 + QuizScreen.random(8);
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
        // A wrong number is one or two off, so it stays at least 1.
        this.shown = this.count;
        if (!this.decideOutcome()) {
            int offset = 1 + QuizScreen.random(2);
            this.shown = QuizScreen.random(2) == 0 ? this.count - offset : this.count + offset;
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
        font.drawString(g, String.valueOf(this.shown), originX + (this.panelWidth >> 1), this.startY + this.cellSize * 4 + 8, 17);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = originX + (this.panelWidth >> 1);
        this.feedbackY = this.startY + this.cellSize * 2;
        // Left says the number is the count, right says it is not.
        return this.answer(side, (side == 0) == (this.shown == this.count));
    }

    public final void updateAnimation(int delta) {
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
