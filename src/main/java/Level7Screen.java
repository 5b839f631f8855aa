import javax.microedition.lcdui.Graphics;

/**
 * One number from 1 to 999 stands in the middle of the panel; the player says whether it is odd
 * (key 52) or even (key 54).
 */
public final class Level7Screen extends QuizScreen
{
    public int number;
    private int centerX;
    private int centerY;

    public Level7Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.centerX = originX + this.panelWidth / 2;
        this.centerY = originY + this.panelHeight / 2;
        this.nextQuestion();
    }

    public final void nextQuestion() {
        this.number = 1 + QuizScreen.random(999);
    }

    public final void paintStage(Graphics g)
    {
        // The number is hidden while an answer is shown, so a repeated value still reads as a new
        // question.
        if (slotStates[this.slot] == 5) {
            return;
        }
        String text = String.valueOf(this.number);
        int width = font.stringWidth(text) + 16;
        int height = font.getHeight() + 8;
        g.setColor(0);
        g.drawRect(this.centerX - width / 2, this.centerY - height / 2, width, height);
        font.drawString(g, text, this.centerX, this.centerY - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = this.centerX;
        this.feedbackY = this.centerY;
        // Left means odd, right means even.
        return this.answer(side, (side == 0) == (this.number % 2 == 1));
    }

    public final void updateAnimation(int delta) {
    }

    // State 5 is not charged to the time credit, so the 500 ms feedback costs the player nothing.
    public final boolean isAnswerReady(int delta) {
        return feedbackTimer <= 0;
    }
}
