import javax.microedition.lcdui.Graphics;

/**
 * Shows two clock times as hh:mm; the player says whether the left (key 52) or the right (key 54)
 * one is later in the day.
 */
public final class Level19Screen extends QuizScreen
{
    /** The left and the right time, in minutes after midnight. */
    public int[] times = new int[2];

    public Level19Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.nextQuestion();
    }

    public final void nextQuestion() {
        this.times[0] = QuizScreen.random(24) * 60 + QuizScreen.random(60);
        do {
            // Half the time the right time keeps the hour, so only the minutes decide.
            int hour = QuizScreen.random(2) == 0 ? this.times[0] / 60 : QuizScreen.random(24);
            this.times[1] = hour * 60 + QuizScreen.random(60);
        } while (this.times[1] == this.times[0]);
    }

    /**
     * Hours and minutes always take two digits, e.g. 125 gives "02:05".
     */
    private static String format(int time) {
        StringBuffer text = new StringBuffer();
        if (time / 60 < 10) {
            text.append('0');
        }
        text.append(time / 60).append(':');
        if (time % 60 < 10) {
            text.append('0');
        }
        return text.append(time % 60).toString();
    }

    public final void paintStage(Graphics g) {
        int y = originY + (this.panelHeight - font.getHeight()) / 2;
        g.setColor(0);
        // The line down the panel centre divides the two answers.
        g.drawLine(originX + this.panelWidth / 2, originY, originX + this.panelWidth / 2, originY + this.panelHeight);
        font.drawString(g, format(this.times[0]), originX + this.panelWidth / 4, y, Graphics.TOP | Graphics.HCENTER);
        font.drawString(g, format(this.times[1]), originX + this.panelWidth * 3 / 4, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = originX + this.panelWidth * (side * 2 + 1) / 4;
        this.feedbackY = originY + this.panelHeight / 2;
        return this.answer(side, (side == 0) == (this.times[0] > this.times[1]));
    }

    public final void updateAnimation(int delta) {
        // The times stand still.
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
