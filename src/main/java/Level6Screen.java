import javax.microedition.lcdui.Graphics;

/**
 * One arrow lies in the middle of the panel; the player presses the side it points to, left (key
 * 52) or right (key 54).
 */
public final class Level6Screen extends QuizScreen
{
    /** True while the arrow points left. */
    public boolean pointsLeft;
    private int centerX;
    private int centerY;
    private int halfLength;

    public Level6Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.centerX = originX + this.panelWidth / 2;
        this.centerY = originY + this.panelHeight / 2;
        this.halfLength = this.panelWidth / 4;
        this.nextQuestion();
    }

    public final void nextQuestion() {
        this.pointsLeft = QuizScreen.random(100) < 50;
    }

    public final void paintStage(Graphics g)
    {
        // The arrow is hidden while an answer is shown, so a repeated direction still reads as a
        // new question.
        if (slotStates[this.slot] == 5) {
            return;
        }
        int head = this.halfLength / 2;
        // dir is the side the tip lies on: -1 left, 1 right.
        int dir = this.pointsLeft ? -1 : 1;
        int tipX = this.centerX + dir * this.halfLength;
        int baseX = tipX - dir * head;
        g.setColor(0);
        g.fillRect(Math.min(baseX, this.centerX - dir * this.halfLength), this.centerY - head / 3, this.halfLength * 2 - head, head * 2 / 3);
        g.fillTriangle(tipX, this.centerY, baseX, this.centerY - head, baseX, this.centerY + head);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = this.centerX;
        this.feedbackY = this.centerY;
        return this.answer(side, (side == 0) == this.pointsLeft);
    }

    public final void updateAnimation(int delta) {
    }

    // State 5 is not charged to the time credit, so the 500 ms feedback costs the player nothing.
    public final boolean isAnswerReady(int delta) {
        return feedbackTimer <= 0;
    }
}
