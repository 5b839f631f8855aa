import javax.microedition.lcdui.Graphics;

/**
 * Two squares stand side by side and after a short dark pause one lights; the player presses its
 * side, left (key 52) or right (key 54). A press before the light counts as wrong. Levels 20 and
 * 22 shorten the pause.
 */
public final class Level9Screen extends QuizScreen
{
    /** 0 while the left square is to light, 1 the right. */
    public int lit;
    /** Milliseconds left before the square lights. */
    public int darkTime;
    private int size;
    private int leftX;
    private int rightX;
    private int topY;

    public Level9Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.size = Math.min(this.panelWidth / 3, this.panelHeight / 2);
        this.leftX = originX + this.panelWidth / 4 - this.size / 2;
        this.rightX = originX + this.panelWidth * 3 / 4 - this.size / 2;
        this.topY = originY + (this.panelHeight - this.size) / 2;
        this.nextQuestion();
    }

    public final void nextQuestion() {
        this.lit = QuizScreen.random(2);
        // The pause is charged to the time credit, so it sets the pace: level 9 needs 30 hits in
        // 45 s for 100%, level 20 needs 90 and level 22 needs 120.
        if (level == 20) {
            this.darkTime = 100 + QuizScreen.random(200);
        } else if (level == 22) {
            this.darkTime = QuizScreen.random(150);
        } else {
            this.darkTime = 600 + QuizScreen.random(900);
        }
    }

    public final void paintStage(Graphics g)
    {
        // Both squares stay dark during the pause and while an answer is shown.
        boolean on = this.darkTime <= 0 && slotStates[this.slot] != 5;
        for (int side = 0; side < 2; ++side) {
            int x = side == 0 ? this.leftX : this.rightX;
            g.setColor(on && side == this.lit ? 0xFFD800 : 0x606060);
            g.fillRect(x, this.topY, this.size, this.size);
            g.setColor(0);
            g.drawRect(x, this.topY, this.size, this.size);
        }
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = (side == 0 ? this.leftX : this.rightX) + this.size / 2;
        this.feedbackY = this.topY + this.size / 2;
        return this.answer(side, this.darkTime <= 0 && side == this.lit);
    }

    public final void updateAnimation(int delta) {
        if (this.darkTime > 0) {
            this.darkTime -= delta;
        }
    }

    // State 5 is not charged to the time credit, so the 500 ms feedback costs the player nothing.
    public final boolean isAnswerReady(int delta) {
        return feedbackTimer <= 0;
    }
}
