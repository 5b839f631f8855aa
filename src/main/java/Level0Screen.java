import javax.microedition.lcdui.Graphics;

/**
 * Two vertical bars stand side by side; the player says whether the left (key 52) or the right
 * (key 54) bar is longer.
 */
public final class Level0Screen extends QuizScreen
{
    /** Bar lengths in pixels; they always differ. */
    public int leftLength;
    public int rightLength;
    private int barWidth;
    private int maxLength;
    private int bottomY;

    public Level0Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.barWidth = this.panelWidth / 6;
        // The bars stand on a line 16 pixels above the panel bottom and may rise to 16 pixels
        // below its top.
        this.bottomY = originY + this.panelHeight - 16;
        this.maxLength = this.panelHeight - 32;
        this.nextQuestion();
    }

    public final void nextQuestion() {
        int longer = this.maxLength / 2 + QuizScreen.random(this.maxLength / 2);
        // The gap is 4 pixels plus up to half the longer bar; the extra part narrows to nothing as
        // the streak reaches 10.
        int shorter = longer - 4 - QuizScreen.random(longer * (10 - streak) / 20 + 1);
        this.leftLength = longer;
        this.rightLength = shorter;
        if (QuizScreen.random(100) < 50) {
            this.leftLength = shorter;
            this.rightLength = longer;
        }
    }

    public final void paintStage(Graphics g)
    {
        int leftX = originX + this.panelWidth / 4 - this.barWidth / 2;
        int rightX = originX + this.panelWidth * 3 / 4 - this.barWidth / 2;
        g.setColor(0);
        g.drawLine(originX + 8, this.bottomY, originX + this.panelWidth - 8, this.bottomY);
        g.setColor(QuizScreen.barColors[0]);
        g.fillRect(leftX, this.bottomY - this.leftLength, this.barWidth, this.leftLength);
        g.setColor(QuizScreen.barColors[3]);
        g.fillRect(rightX, this.bottomY - this.rightLength, this.barWidth, this.rightLength);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = originX + this.panelWidth * (1 + side * 2) / 4;
        this.feedbackY = this.bottomY - this.maxLength / 2;
        return this.answer(side, (side == 0) == (this.leftLength > this.rightLength));
    }

    public final void updateAnimation(int delta) {
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
