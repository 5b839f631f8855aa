import javax.microedition.lcdui.Graphics;

/**
 * Two boxes hold dots on a 5x5 grid; the player says whether the left (key 52) or the right (key
 * 54) box holds more. Level 10 makes the counts differ by only 1 or 2.
 */
public final class Level4Screen extends QuizScreen
{
    /** One bit per grid cell, bit (row * 5 + column), set where a dot is drawn. */
    public int leftDots;
    public int rightDots;
    private int boxSize;
    private int boxY;

    public Level4Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        // Two square boxes with a 16-pixel gap between them and 8-pixel margins, centred in the
        // panel.
        this.boxSize = (this.panelWidth - 32) / 2;
        if (this.boxSize > this.panelHeight - 32) {
            this.boxSize = this.panelHeight - 32;
        }
        this.boxY = originY + (this.panelHeight - this.boxSize) / 2;
        this.nextQuestion();
    }

    /** Sets count distinct random bits of the 25. */
    private int rollDots(int count) {
        int dots = 0;
        while (count > 0) {
            int bit = 1 << QuizScreen.random(25);
            if ((dots & bit) == 0) {
                dots |= bit;
                --count;
            }
        }
        return dots;
    }

    public final void nextQuestion() {
        int more = 8 + QuizScreen.random(13);
        int fewer = more - 3 - QuizScreen.random(4);
        if (level == 10) {
            fewer = more - 1 - QuizScreen.random(2);
        }
        this.leftDots = this.rollDots(more);
        this.rightDots = this.rollDots(fewer);
        if (QuizScreen.random(100) < 50) {
            this.rightDots = this.leftDots;
            this.leftDots = this.rollDots(fewer);
        }
    }

    public final void paintStage(Graphics g)
    {
        int cellSize = this.boxSize / 5;
        for (int box = 0; box < 2; ++box) {
            int boxX = originX + this.panelWidth / 2 - 8 - this.boxSize + box * (this.boxSize + 16);
            int dots = box == 0 ? this.leftDots : this.rightDots;
            g.setColor(0);
            g.drawRect(boxX, this.boxY, this.boxSize, this.boxSize);
            g.setColor(QuizScreen.barColors[level / 6]);
            for (int i = 0; i < 25; ++i) {
                if ((dots & 1 << i) != 0) {
                    g.fillArc(boxX + (i % 5) * cellSize + 2, this.boxY + (i / 5) * cellSize + 2, cellSize - 4, cellSize - 4, 0, 360);
                }
            }
        }
    }

    /** Counts the set bits of a dot mask. */
    private static int countDots(int dots) {
        int count = 0;
        for (; dots != 0; dots &= dots - 1) {
            ++count;
        }
        return count;
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = originX + this.panelWidth / 2 + (side * 2 - 1) * (this.boxSize / 2 + 8);
        this.feedbackY = this.boxY + this.boxSize / 2;
        return this.answer(side, (side == 0) == (countDots(this.leftDots) > countDots(this.rightDots)));
    }

    public final void updateAnimation(int delta) {
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
