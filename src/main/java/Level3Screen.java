import javax.microedition.lcdui.Graphics;

/**
 * Shows a sum "a + b = c"; the player says whether it is true (key 52) or false (key 54).
 */
public final class Level3Screen extends QuizScreen
{
    /** The sum shown is first + second = result. */
    public int first;
    public int second;
    public int result;
    private int textY;

    public Level3Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.textY = originY + (this.panelHeight - font.getHeight()) / 2;
        this.nextQuestion();
    }

    public final void nextQuestion() {
        this.first = 1 + QuizScreen.random(49);
        this.second = 1 + QuizScreen.random(49);
        this.result = this.first + this.second;
        if (!this.decideOutcome()) {
            // A false sum is off by 1 to 3 or by 10, the slips a quick reader misses.
            int error = 1 + QuizScreen.random(3);
            if (QuizScreen.random(100) < 25) {
                error = 10;
            }
            if (QuizScreen.random(100) < 50 || this.result <= error) {
                this.result += error;
            } else {
                this.result -= error;
            }
        }
    }

    public final void paintStage(Graphics g)
    {
        String sum = new StringBuffer().append(this.first).append(" + ").append(this.second).append(" = ").append(this.result).toString();
        font.drawString(g, sum, originX + this.panelWidth / 2, this.textY, Graphics.TOP | Graphics.HCENTER);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = originX + this.panelWidth / 2;
        this.feedbackY = this.textY + font.getHeight() * 2;
        return this.answer(side, (side == 0) == (this.first + this.second == this.result));
    }

    public final void updateAnimation(int delta) {
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
