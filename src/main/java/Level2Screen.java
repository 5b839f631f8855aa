/*
 * Rolls two differing numbers, draws them on one text row at the centres of the panel's left and
 * right quarters, and grades a side key by comparing them. Nothing animates, and each answer is
 * ready at once.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Two numbers from 1 to 99 stand side by side; the player says whether the left (key 52) or the
 * right (key 54) one is larger.
 */
public final class Level2Screen extends QuizScreen
{
    /** The two numbers shown; they always differ. */
    public int leftNumber;
    public int rightNumber;
    private int textY;

    public Level2Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.textY = originY + (this.panelHeight - font.getHeight()) / 2;
        this.nextQuestion();
    }

    public final void nextQuestion() {
        this.leftNumber = 1 + QuizScreen.random(99);
        do {
            this.rightNumber = 1 + QuizScreen.random(99);
        } while (this.rightNumber == this.leftNumber);
    }

    public final void paintStage(Graphics g)
    {
        font.drawString(g, String.valueOf(this.leftNumber), originX + this.panelWidth / 4, this.textY, Graphics.TOP | Graphics.HCENTER);
        font.drawString(g, String.valueOf(this.rightNumber), originX + this.panelWidth * 3 / 4, this.textY, Graphics.TOP | Graphics.HCENTER);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            return 3;
        }
        // Centres the feedback over the chosen number: side 0 gives a quarter of the width, side 1
        // three quarters, e.g. 60 or 180 for a 240-pixel panel.
        this.feedbackX = originX + this.panelWidth * (1 + side * 2) / 4;
        this.feedbackY = this.textY;
        // The answer is right when the left key meets a larger left number or the right key a
        // larger right one.
        return this.answer(side, (side == 0) == (this.leftNumber > this.rightNumber));
    }

    public final void updateAnimation(int delta) {
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
