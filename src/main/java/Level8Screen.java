import javax.microedition.lcdui.Graphics;

/**
 * One shape at a time stands in the middle of the panel; the player says whether it is the same
 * as the shape before (key 52) or not (key 54). The level's first shape is only shown to be
 * remembered.
 */
public final class Level8Screen extends QuizScreen
{
    /** 0 square, 1 circle, 2 triangle, 3 diamond, 4 cross; -1 before the first shape. */
    public int shape = -1;
    public int previous = -1;
    /** Counts down the memorise step: the first shape shows for 1000 ms, then 300 ms of blank. */
    private int memoTime;
    private int centerX;
    private int centerY;
    private int size;

    public Level8Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.centerX = originX + this.panelWidth / 2;
        this.centerY = originY + this.panelHeight / 2;
        this.size = Math.min(this.panelWidth, this.panelHeight) / 3;
    }

    public final void nextQuestion() {
        this.previous = this.shape;
        if (this.previous < 0) {
            this.shape = QuizScreen.random(5);
            this.memoTime = 1300;
            return;
        }
        if (QuizScreen.random(100) < 50) {
            this.shape = this.previous;
        } else {
            do {
                this.shape = QuizScreen.random(5);
            } while (this.shape == this.previous);
        }
    }

    // Runs the memorise step once; after it the first real question is rolled.
    public final boolean isTipFinished(int delta) {
        if (this.memoTime > 0) {
            this.memoTime -= delta;
            if (this.memoTime > 0) {
                return false;
            }
            this.nextQuestion();
        }
        return true;
    }

    public final void paintStage(Graphics g)
    {
        // The shape is hidden while an answer is shown and at the end of the memorise step, so a
        // repeated shape still reads as a new question.
        if (slotStates[this.slot] == 5 || this.memoTime > 0 && this.memoTime <= 300) {
            return;
        }
        int x = this.centerX - this.size / 2;
        int y = this.centerY - this.size / 2;
        int half = this.size / 2;
        g.setColor(0);
        switch (this.shape) {
            case 0:
                g.fillRect(x, y, this.size, this.size);
                break;
            case 1:
                g.fillArc(x, y, this.size, this.size, 0, 360);
                break;
            case 2:
                g.fillTriangle(this.centerX, y, x, y + this.size, x + this.size, y + this.size);
                break;
            case 3:
                g.fillTriangle(this.centerX, y, x, this.centerY, x + this.size, this.centerY);
                g.fillTriangle(this.centerX, y + this.size, x, this.centerY, x + this.size, this.centerY);
                break;
            case 4:
                g.fillRect(x, this.centerY - half / 3, this.size, half * 2 / 3);
                g.fillRect(this.centerX - half / 3, y, half * 2 / 3, this.size);
                break;
        }
    }

    public final int mapKeyToAction(int key) {
        // No answer counts before the first real question.
        if (this.previous < 0) {
            return 3;
        }
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = this.centerX;
        this.feedbackY = this.centerY;
        return this.answer(side, (side == 0) == (this.shape == this.previous));
    }

    public final void updateAnimation(int delta) {
    }

    // State 5 is not charged to the time credit, so the 500 ms feedback costs the player nothing.
    public final boolean isAnswerReady(int delta) {
        return feedbackTimer <= 0;
    }
}
