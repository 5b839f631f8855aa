import javax.microedition.lcdui.Graphics;

/**
 * Shows four numbers of a sequence with a steady step and a boxed next number; the player says
 * whether the number continues the sequence (key 52) or not (key 54).
 */
public final class Level23Screen extends QuizScreen
{
    /** Four terms of the sequence, then the offered next number. */
    public int[] terms = new int[5];
    /** Whether terms[4] continues the sequence. */
    public boolean continues;

    public Level23Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.nextQuestion();
    }

    public final void nextQuestion() {
        // Steps run 2 to 10 up or down; a falling sequence starts at 43 or more, so four steps
        // and a wrong offset of 3 still end at 0 or above.
        int step = QuizScreen.random(9) + 2;
        if (QuizScreen.random(2) == 0) {
            step = -step;
        }
        this.terms[0] = QuizScreen.random(40) + (step < 0 ? 43 : 1);
        for (int i = 1; i < 5; ++i) {
            this.terms[i] = this.terms[i - 1] + step;
        }
        this.continues = this.decideOutcome();
        if (!this.continues) {
            // A wrong number lies 1 to 3 off the right one, either way.
            int offset = QuizScreen.random(3) + 1;
            this.terms[4] += QuizScreen.random(2) == 0 ? offset : -offset;
        }
    }

    public final void paintStage(Graphics g) {
        int centerX = originX + this.panelWidth / 2;
        int y = originY + this.panelHeight / 2 - font.getHeight() * 2;
        StringBuffer line = new StringBuffer().append(this.terms[0]);
        for (int i = 1; i < 4; ++i) {
            line.append(", ").append(this.terms[i]);
        }
        font.drawString(g, line.toString(), centerX, y, Graphics.TOP | Graphics.HCENTER);
        // The offered number sits in a box one line below the sequence.
        String next = new StringBuffer().append(this.terms[4]).toString();
        int boxWidth = font.stringWidth(next) + 16;
        y += font.getHeight() * 2;
        g.setColor(0);
        g.drawRect(centerX - boxWidth / 2, y - 4, boxWidth, font.getHeight() + 8);
        font.drawString(g, next, centerX, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = originX + this.panelWidth / 2;
        this.feedbackY = originY + this.panelHeight / 2 + font.getHeight() / 2;
        return this.answer(side, (side == 0) == (this.continues));
    }

    public final void updateAnimation(int delta) {
        // The sequence stands still.
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
