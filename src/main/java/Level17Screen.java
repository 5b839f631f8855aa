import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows two shapes that change on a timer; the player presses 53 (key 5 or FIRE) while they
 * match. Only hits count: a hit brings the next pair, any other press is ignored.
 */
public final class Level17Screen extends QuizScreen
{
    /** A matching pair stays this long; a pair that differs goes sooner, so matches come often. */
    private static final int MATCH_TIME = 1500;
    private static final int OTHER_TIME = 700;
    /** Shapes 0 to 3: square, circle, triangle, diamond. */
    int leftShape;
    int rightShape;
    private int pairTimer;
    private int size;

    public Level17Screen(int levelId, int variant) {
        this.startLevel(levelId);
        this.setupButtons(Sprite.loadFrames(new int[]{524326, 262192}), null);
        this.size = (this.panelWidth - 48) / 2;
        if (this.size > this.panelHeight - 16) {
            this.size = this.panelHeight - 16;
        }
        this.nextQuestion();
    }

    public final void nextQuestion() {
        this.leftShape = QuizScreen.random(4);
        this.rightShape = this.leftShape;
        if (!this.decideOutcome()) {
            this.rightShape = (this.leftShape + 1 + QuizScreen.random(3)) % 4;
        }
        this.pairTimer = this.leftShape == this.rightShape ? MATCH_TIME : OTHER_TIME;
    }

    private void drawShape(Graphics g, int x, int y, int shape) {
        int half = this.size >> 1;
        switch (shape) {
            case 0:
                g.fillRect(x, y, this.size, this.size);
                break;
            case 1:
                g.fillArc(x, y, this.size, this.size, 0, 360);
                break;
            case 2:
                g.fillTriangle(x + half, y, x, y + this.size, x + this.size, y + this.size);
                break;
            default:
                g.fillTriangle(x + half, y, x, y + half, x + this.size, y + half);
                g.fillTriangle(x + half, y + this.size, x, y + half, x + this.size, y + half);
                break;
        }
    }

    public final void paintStage(Graphics g) {
        int y = originY + (this.panelHeight - this.size) / 2;
        g.setColor(0);
        drawShape(g, originX + 16, y, this.leftShape);
        drawShape(g, originX + this.panelWidth - 16 - this.size, y, this.rightShape);
    }

    public final int mapKeyToAction(int key) {
        if (SoundCanvas.gameActionToKey(key) == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM5) {
            if (this.leftShape == this.rightShape) {
                // No button stands for key 5, so only the good sprite shows.
                setFeedback(-1, true, false);
                this.feedbackX = originX + (this.panelWidth >> 1);
                this.feedbackY = originY + (this.panelHeight >> 1);
                spawnHit(this.feedbackX, this.feedbackY);
                this.nextQuestion();
                return 2;
            }
            // Pressing on a pair that differs costs time: the pair stays for the full wait again.
            this.pairTimer = OTHER_TIME;
        }
        return 3;
    }

    public final void updateAnimation(int delta) {
        this.pairTimer -= delta;
        if (this.pairTimer <= 0) {
            this.nextQuestion();
        }
    }

    public final boolean isAnswerReady(int delta) {
        return true;
    }
}
