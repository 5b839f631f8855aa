import javax.microedition.lcdui.Graphics;

/**
 * Shows one capital letter; the player says whether it is a vowel (52) or a consonant (54).
 */
public final class Level16Screen extends QuizScreen
{
    private static final String VOWELS = "AEIOU";
    /** Y counts as a consonant. */
    private static final String CONSONANTS = "BCDFGHJKLMNPQRSTVWXYZ";
    char letter;

    public Level16Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), Sprite.loadFrames(new int[]{327776, 327684}));
        this.nextQuestion();
    }

    public final void nextQuestion() {
        // Vowels are drawn about half the time, though they are only 5 of the 26 letters.
        if (this.decideOutcome()) {
            this.letter = VOWELS.charAt(QuizScreen.random(VOWELS.length()));
        } else {
            this.letter = CONSONANTS.charAt(QuizScreen.random(CONSONANTS.length()));
        }
    }

    public final void paintStage(Graphics g) {
        int size = font.getHeight() * 3;
        int x = originX + (this.panelWidth - size) / 2;
        int y = originY + (this.panelHeight - size) / 2;
        g.setColor(0);
        g.drawRect(x, y, size, size);
        font.drawChar(g, this.letter, originX + (this.panelWidth >> 1), y + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    public final int mapKeyToAction(int key) {
        int side = sideOf(key);
        if (side < 0) {
            // 3 means the key gave no answer.
            return 3;
        }
        this.feedbackX = originX + (this.panelWidth >> 1);
        this.feedbackY = originY + (this.panelHeight >> 1);
        return this.answer(side, (side == 0) == (VOWELS.indexOf(this.letter) >= 0));
    }

    public final void updateAnimation(int delta) {
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
