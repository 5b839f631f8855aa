import javax.microedition.lcdui.Graphics;

/**
 * Shows two additions side by side; the player says whether the left sum (key 52) or the right
 * sum (key 54) is larger.
 */
public final class Level18Screen extends QuizScreen
{
    /** The two terms of the left addition, then the two of the right one. */
    public int[] terms = new int[4];

    public Level18Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.nextQuestion();
    }

    public final void nextQuestion() {
        // Terms run 10 to 59, so both sums need adding up before they can be compared.
        for (int i = 0; i < 4; ++i) {
            this.terms[i] = QuizScreen.random(50) + 10;
        }
        // Equal sums would have no right answer, so the last term is rolled until they differ.
        while (this.terms[0] + this.terms[1] == this.terms[2] + this.terms[3]) {
            this.terms[3] = QuizScreen.random(50) + 10;
        }
    }

    public final void paintStage(Graphics g) {
        int y = originY + (this.panelHeight - font.getHeight()) / 2;
        g.setColor(0);
        // The line down the panel centre divides the two answers.
        g.drawLine(originX + this.panelWidth / 2, originY, originX + this.panelWidth / 2, originY + this.panelHeight);
        font.drawString(g, new StringBuffer().append(this.terms[0]).append(" + ").append(this.terms[1]).toString(), originX + this.panelWidth / 4, y, Graphics.TOP | Graphics.HCENTER);
        font.drawString(g, new StringBuffer().append(this.terms[2]).append(" + ").append(this.terms[3]).toString(), originX + this.panelWidth * 3 / 4, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = originX + this.panelWidth * (side * 2 + 1) / 4;
        this.feedbackY = originY + this.panelHeight / 2;
        return this.answer(side, (side == 0) == (this.terms[0] + this.terms[1] > this.terms[2] + this.terms[3]));
    }

    public final void updateAnimation(int delta) {
        // The additions stand still.
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
