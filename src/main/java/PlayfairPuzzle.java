/*
 * Runs a yes/no word search. nextQuestion picks a keyword from the string table, uses its first
 * four letters, and fills a 5 by 5 grid until the word is absent. It then plants the word in a row
 * or column if decideOutcome says so. Key 4 answers that the word is there and key 6 that it is
 * not. A wrong key 6 answer is held back: mapKeyToAction starts a 1000-unit timer in stage 1, and
 * paintStage circles the word meanwhile. When the timer expires, updateAnimation sets stage 2 and
 * replays key 6 through handleKey. paintStage and mapKeyToAction compute the same skewed cell
 * positions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlayfairPuzzle extends QuizScreen
{
    /**
     * Letters shown, indexed [row][col].
     */
    public char[][] grid = new char[5][5];
    /**
     * 1 while a wrong key 6 answer waits out its timer, 2 when that answer is replayed, 3 after it
     * is scored. Any value other than 2 lets a new key 6 answer start the wait.
     */
    private int stage;
    /**
     * String ids of the candidate keywords; each string needs at least four characters, since four
     * are read from it.
     */
    public static final int[] KEYWORD_IDS = {191, 182, 183, 184, 185, 186, 187, 188, 189, 190};
    public String keyword;
    /**
     * True when the keyword is planted, making key 4 the right answer.
     */
    public boolean keywordPresent;
    /**
     * Column and row of each of the four planted letters, in keyword order, used for the circles
     * and the hit effects.
     */
    public int[] hintCols = new int[4];
    public int[] hintRows = new int[4];
    /**
     * Letters of the candidate words that are absent from the keyword's first four, with
     * duplicates kept, so letters common to many words come up more often.
     */
    public String spareLetters;

    public PlayfairPuzzle(int credit, int variant) {
        this.background = new Sprite(Sprite.load(458759), false);
        this.startLevel(credit);
        this.setupButtons(Sprite.loadFrames(new int[]{327741, 327686, 327685}), Sprite.loadFrames(new int[]{327743, 327688, 327690}));
        this.optionSprites = new Sprite[2];
        this.optionSprites[0] = new Sprite(Sprite.load(524329), true);
        this.optionSprites[1] = new Sprite(Sprite.load(524327), true);
        this.optionSprites[1].setFrame(this.optionSprites[1].getFrameCount() >> 1);
    }

    public final void updateAnimation(int delta)
    {
        // After a wrong key 6 answer has shown the circled word for its full timer, stage 2 sends
        // the replayed key 6 into the scoring branch of mapKeyToAction.
        if (this.stage == 1 && this.feedbackTimer <= 0) {
            this.stage = 2;
            this.handleKey(Canvas.KEY_NUM6, 0);
        }

        for(int index = 0; index < 2; ++index) {
            this.optionSprites[index].update(delta);
        }
    }

    public final boolean isAnswerReady(int delta) {
        // delta is not used; only the feedback timer gates the next question.
        if (this.feedbackTimer <= 0) {
            return true;
        }
        return false;
    }

    public final void paintStage(Graphics g)
    {
        // The clip opens to the whole game area, so the title and the skewed grid may reach past
        // the panel.
        g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
        int top = font.getHeight() + 8;
        // Five rows and columns fit inside a 16-pixel margin on each side, below the keyword line;
        // the circles fit the smaller cell side.
        int cellWidth = (this.panelWidth - 32) / 5;
        int cellHeight = (this.panelHeight - 32 - top) / 5;
        int circleSize = cellWidth < cellHeight ? cellWidth : cellHeight;
        int left = originX + 16;
        font.drawString(g, this.keyword, originX + (this.panelWidth >> 1), originY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);

        // the grid is drawn skewed, so lines are offset in fixed point
        for(int line = 0; line <= 5; ++line) {
            // (10 << 12) / 5 is 2.0 in 12-bit fixed point, so horizontal line n starts 2n pixels
            // to the right, and each line rises 14 pixels over its length.
            int skew = line * (10 << 12) / 5 >> 12;
            g.drawLine(left + skew, top + originY + line * cellHeight, skew + left + 5 * cellWidth, top - 14 + originY + line * cellHeight);
        }

        for(int line = 0; line <= 5; ++line) {
            // Vertical line n starts higher by 0, 3, 6, 9, 12 or 14 pixels after the flooring
            // shift, and each leans 10 pixels right over the grid height.
            int skew = line * (-14 << 12) / 5 >> 12;
            g.drawLine(left + line * cellWidth, top + skew + originY, 10 + left + line * cellWidth, top + skew + originY + 5 * cellHeight);
        }

        for(int row = 0; row < 5; ++row) {
            for(int col = 0; col < 5; ++col) {
                int skewX = row * (10 << 12) / 5 >> 12;
                // -11468 is about -2.8 in 12-bit fixed point, so column centres rise by 0, 3, 6, 9
                // and 12 pixels, and row centres move 2 pixels right per row, which keeps them
                // inside the drawn lines.
                int skewY = col * -11468 >> 12;
                int cellX = left + col * cellWidth + (cellWidth >> 1);
                int cellY = top + originY + row * cellHeight + (cellHeight >> 1);
                int centerX = cellX + skewX;
                int centerY = cellY + skewY;
                boolean highlighted = false;
                // Circles show only while the keyword is planted and the timer is above 1, during
                // the stage 1 wait or in slot 1.
                if (this.keywordPresent && this.feedbackTimer > 1 && (this.stage == 1 || this.slot == 1)) {
                    for(int i = 0; i < 4; ++i) {
                        if (this.hintCols[i] == col && this.hintRows[i] == row) {
                            highlighted = true;
                            break;
                        }
                    }
                }

                if (highlighted) {
                    g.setColor(16711680);
                    g.drawArc(centerX - (circleSize >> 1), centerY - (circleSize >> 1), circleSize, circleSize, 0, 360);
                }

                // Anchored at the bottom, half a font height below the centre, so the letter sits
                // vertically centred in its cell.
                int textY = centerY + (font.getHeight() >> 1);
                font.drawString(g, new StringBuffer().append("").append(this.grid[row][col]).toString(), centerX, textY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
    }

    public final void nextQuestion() {
        this.feedbackTimer = 0;
        this.keyword = SoundCanvas.getString(KEYWORD_IDS[this.random(KEYWORD_IDS.length)]);
        this.spareLetters = "";

        // collect letters of the other words that do not occur in the keyword
        for(int word = 0; word < KEYWORD_IDS.length; ++word) {
            String candidate = SoundCanvas.getString(KEYWORD_IDS[word]);

            // Compares only the first four characters of each candidate with the keyword's first
            // four, so none of the keyword's own letters pass.
            for(int pos = 0; pos < 4; ++pos) {
                boolean spare = true;
                char letter = candidate.charAt(pos);

                for(int k = 0; k < 4; ++k) {
                    if (this.keyword.charAt(k) == letter) {
                        spare = false;
                    }
                }

                if (spare) {
                    this.spareLetters = new StringBuffer().append(this.spareLetters).append("").append(letter).toString();
                }
            }
        }

        // Decided before the fill, which is redone in both cases until containsKeyword finds no
        // copy.
        this.keywordPresent = this.decideOutcome();

        // refill until the keyword does not appear by chance
        for(boolean found = true; found; found = this.containsKeyword()) {
            for(int row = 0; row < 5; ++row) {
                for(int col = 0; col < 5; ++col) {
                    // random(streak) above 5 favours keyword letters, so streak must exceed 0
                    // and higher streaks make false grids harder.
                    if (this.random(streak) > 5) {
                        this.grid[row][col] = this.keyword.charAt(this.random(4));
                    } else {
                        // spareLetters must hold at least one letter here.
                        this.grid[row][col] = this.spareLetters.charAt(this.random(this.spareLetters.length()));
                    }
                }
            }
        }

        if (this.keywordPresent) {
            int horizontal = 1;
            // Below streak 4, the word always goes across a row. From streak 4 on, random(256) >
            // 128 places it down a column, and any other roll places it across.
            if (this.streak >= 4) {
                horizontal = 0;
                if (this.random(256) > 128) {
                    horizontal = 1;
                }

                if (horizontal == 0) {
                    horizontal = 1;
                } else {
                    horizontal = 0;
                }
            }

            if (horizontal != 0) {
                // random(1) likely yields 0, so the word starts at column or row 0 and four
                // letters fit in five cells.
                int startCol = this.random(1);
                int row = this.random(5);

                for(int i = 0; i < 4; ++i) {
                    this.grid[row][startCol + i] = this.keyword.charAt(i);
                    // These cells drive the circles in paintStage and the hit effects in
                    // mapKeyToAction.
                    this.hintCols[i] = startCol + i;
                    this.hintRows[i] = row;
                }
            } else {
                int col = this.random(5);
                int startRow = this.random(1);

                for(int i = 0; i < 4; ++i) {
                    this.grid[startRow + i][col] = this.keyword.charAt(i);
                    this.hintCols[i] = col;
                    this.hintRows[i] = startRow + i;
                }
            }
        }

    }

	/**
	 * Detects the keyword reading down columns, along rows or down the main diagonals from the
	 * four top-left starts. After a break in a row or column, a letter that starts the keyword
	 * starts a new match; a full match starts over at 0.
	 */
	private boolean	containsKeyword()
	{
		byte matchCount = 0;
		boolean found = false;
		for (int col = 0; col < 5; col++)
		{
			matchCount = 0;
			for (int row = 0; row < 5; row++)
			{
				// The counter is how many keyword letters of the current match are already found.
				// E.g. keyword ABCD read down a column A, A, B, C, D: the second A fails against B
				// but restarts the count at 1, then B, C and D reach 4.
				if (grid[row][col] == keyword.charAt(matchCount))
				{
                    matchCount++;
					if (matchCount == 4)
					{
						found = true;
						// Resetting to 0 lets the scan go on, and found stays true.
						matchCount = 0;
					}
				}
				else
					matchCount = (byte) (grid[row][col] == keyword.charAt(0) ? 1 : 0);
			}
		}

		for (int row = 0; row < 5; row++)
		{
			matchCount = 0;
			for (int col = 0; col < 5; col++)
			{
				if (grid[row][col] == keyword.charAt(matchCount))
				{
                    matchCount++;
					if (matchCount == 4)
					{
						found = true;
						matchCount = 0;
					}
				}
				else
					matchCount = (byte) (grid[row][col] == keyword.charAt(0) ? 1 : 0);
			}
		}

		// On diagonals a mismatch resets to 0 with no restart check.
		for (int col = 0; col <= 1; col++)
		{
			for (int row = 0; row <= 1; row++)
			{
				matchCount = 0;
				for (int z = 0; z < 4; z++)
				{
					if (grid[row + z][col + z] == keyword.charAt(matchCount))
					{
                        matchCount++;
						if (matchCount == 4)
							found = true;
					}
					else
						matchCount = 0;
				}
			}
		}

		return found;
	}

	/**
	 * Returns 0 when the answer is right and 1 when it is wrong. It returns 3 for no key, for
	 * another key, and for a key 6 answer that is still waiting.
	 */
	public final int mapKeyToAction(int key)
	{
		// The same geometry as paintStage, so the hits land on the drawn letters.
		int top = font.getHeight() + 8;
		int cellWidth = (this.panelWidth - 32) / 5;
		int cellHeight = (this.panelHeight - 32 - top) / 5;
		if (key != 0)
		{
			int action;
			if ((action = SoundCanvas.gameActionToKey(key)) == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM4)
			{
				this.setFeedback(0, this.keywordPresent, true);
				if (this.keywordPresent) {
					for (int row = 0; row < 5; row++)
					{
						for (int col = 0; col < 5; col++)
						{
							// The hit follows the grid's skew as paintStage draws it: 2 pixels right per
							// row and about -2.8 pixels per column.
							int hitX = originX + 16 + col * cellWidth + (cellWidth >> 1) + (row * (10 << 12) / 5 >> 12);
							int hitY = top + originY + row * cellHeight + (cellHeight >> 1) + (col * -11468 >> 12);
							for (int i = 0; i < 4; i++)
							{
								if ((this.hintCols[i] == col) && (this.hintRows[i] == row))
									this.spawnHit(hitX, hitY);
							}
						}
					}

					return 0;
				}
				return 1;
			}

			if (action == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM6) {
				this.setFeedback(1, !this.keywordPresent, true);

				// A wrong key 6 answer starts the 1000-unit reveal and falls through to return 3,
				// leaving the scoring to the replay from updateAnimation.
				if (this.keywordPresent && this.stage != 2) {
					this.feedbackTimer = 1000;
					this.stage = 1;
				} else if (this.keywordPresent && this.stage == 2) {
					// Stage 3 stops a further replay, and the answer counts as wrong.
					this.stage = 3;
					return 1;
				}
				else {
					return 0;
				}
			}
		}

		return 3;
	}
}
