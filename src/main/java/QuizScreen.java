/*
 * Runs one quiz level as a timed state machine and draws it, leaving each question's own logic to
 * subclasses through nextQuestion, updateAnimation, paintStage, mapKeyToAction, isAnswerReady and
 * isTipFinished. startLevel loads the sprites and lays out the board; after that, tick(delta) and
 * paint(g) are driven each frame, while handleKey and handlePointer turn input into answer codes
 * for applyAnswer. slotStates[slot] holds the phase. Slot 0 moves from the intro (-1) through the
 * question states (2 to 5) and the time-up banner (6) to scoring (7). Scoring switches to slot 2
 * for the rank (8) and chart (9) screens. calcProgress turns the score into a percentage, which is
 * written into the GameData histories, best progress, ranks and unlocks, and release() frees the
 * sprites and the static result caches.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class QuizScreen {
    /**
     * Running total built by applyAnswer: goodPoints[level] is added for each right answer and
     * badPoints[level] is subtracted for each wrong one, and the total never goes below 0.
     */
    public int score = 0;
    public int correctCount = 0;
    public int wrongCount = 0;
    public boolean finished;
    /**
     * Index into slotStates and slotTimers. It is 0 during play, and state 7 sets it to 2 so that
     * the rank and chart screens keep their own state.
     */
    public byte slot;
    public static TextFont font;
    public static int level = 0;
    public int originX;
    public int originY;
    public int panelWidth;
    public int panelHeight;
    public int animTime;
    public int elapsedTime;
    /**
     * Time accumulated from delta while a slot sits in state 5; state 2 resets it to 0 for the
     * next question.
     */
    public int[] slotTimers = {0, 0, 0};
    /**
     * Phase per slot: -1 intro, 0 start, 1 entry animation, 2 next question, 3 tip, 4 waiting for
     * an answer, 5 answer shown, 6 time-up banner, 7 scoring, 8 rank, 9 chart.
     */
    public int[] slotStates = {0, 0, 0};
    /**
     * When set during state 4, the next tick scores it as answer code 1 (wrong) instead of
     * updating the animation, and then clears it.
     */
    public boolean actionPending = false;
    public boolean finalStage;
    /**
     * Counts answers scored with code 0, clamped to 0..10. Each wrong answer lowers it by one.
     */
    public int streak;
    public int feedbackX;
    public int feedbackY;
    /**
     * Set to 500 by setFeedback and counted down by delta. While it is positive, paintScene shows
     * the right or wrong sprite; once it runs out, tick clears selectedIndex.
     */
    public int feedbackTimer;
    public Sprite[] optionSprites;
    public Sprite[] answerButtons;
    public boolean buttonsReady;
    public int feedbackMode;
    /**
     * Entries [0] and [1] are the x positions of the left and right answer buttons, and [2] and
     * [3] their y positions. layout() fills them and setupButtons shifts them.
     */
    public int[] buttonCoords = {0, 0, 0, 0};
    public boolean tipVisible;
    /**
     * Button index highlighted by updateButtons; -1 means none.
     */
    public int selectedIndex;
    /**
     * Key codes matched by isAcceptedKey; all six entries start at -1.
     */
    public int[] acceptedKeys = {-1, -1, -1, -1, -1, -1};
    public int pendingAction;
    private boolean passed = true;
    /**
     * On the fourth test step, the first confirm on the chart screen sets this to show the
     * average-score summary, and the next confirm ends the level.
     */
    private boolean summaryShown = false;
    /**
     * 1 to 3, set in state 7 from the progress bands; used only when the level is passed.
     */
    private int rank;
    private String message;
    /**
     * Time budget for the question phases, in the same units as delta. credit starts at
     * startCredit and drains in states 2 to 4 of slots 0 and 1. A negative startCredit turns off
     * both the countdown and the gauge.
     */
    private int startCredit = 0;
    private int credit = 0;
    private int hintSlot = 0;
    /**
     * Points of the last scored answer, negative for a wrong one. Its sign picks the good or bad
     * sprite in paintScene.
     */
    private int lastDelta = 0;
    /**
     * Countdown of the time-up banner, set to 3000 when state 6 starts.
     */
    private int bannerTimer;
    private int screenWidth;
    private int screenHeight;
    public Sprite goodSprite;
    public Sprite badSprite;
    public Sprite numberSprite;
    public Sprite background;
    public Sprite boardSprite;
    /**
     * Screen-relative positions computed by layout() for the gauge, the meter and the two counter
     * groups.
     */
    private int centerX;
    private int centerY;
    private int gaugeX;
    private int gaugeY;
    private int meterX;
    private int meterY;
    private int correctX;
    private int correctY;
    private int correctIconX;
    private int correctIconY;
    private int wrongX;
    private int wrongY;
    private int wrongIconX;
    private int wrongIconY;
    private Sprite gaugeSprite;
    private Sprite[] gaugeParts;
    private Sprite scoreDigits;
    private Sprite correctIcon;
    private Sprite wrongIcon;
    private Sprite questionSprite;
    private Sprite enterSprite;
    private Sprite fadeSprite;
    private Sprite tipSprite;
    /**
     * State of random(): randomSeed runs from 0 to 23 and indexes the five-word table that each
     * call mixes. The starting seed comes from the clock, so runs differ.
     */
    private static int lastRandom = 0;
    private static int randomSeed = (int) (System.currentTimeMillis() >> 8 & 0xfL);
    private static int[] randomBuf = {440777937, 1385877358, -210086711, 541049956, 838251821};
    private String bannerText;
    private char[] bannerChars;
    /**
     * Banner animation state for state 6: bar top and height, per-letter y and direction (+1 or
     * -1), and the font height that bounds both.
     */
    private int barTop;
    private int barHeight;
    private int[] charY;
    private int[] charDirs;
    private int charHeight;
    private static String[] progressLabels;
    private static String[] titleLines;
    /**
     * Effect pools reused round-robin through hitIndex and sparkIndex. Spawning into a busy entry
     * restarts that sprite.
     */
    private Sprite[] explosions = new Sprite[10];
    private Sprite[] sparks = new Sprite[20];
    private int hitIndex;
    private int sparkIndex;
    /**
     * Angle offset added to each spark burst, stepping by 8 modulo 32.
     */
    private int sparkPhase;
    private boolean introMusicStarted;
    /**
     * Time since the last key; past 10000 the wobbling hint button appears.
     */
    private int idleTime;
    private int wobbleOffset;
    private int wobbleSpeed;
    private String idleText;
    public Sprite titleIcon;
    public Sprite[] rankIcons = new Sprite[3];
    /**
     * One colour per test series in the chart lines and the legend boxes.
     */
    public static int[] barColors = {16755724, 4561669, 10092629, 30348};
    /**
     * Length of the number roll on the chart screen. The skip soft key (command 14) jumps timer
     * straight to it.
     */
    public static int timerLimit = 10000;
    public int timer;
    private boolean scoreDone;
    private String levelName;
    public static boolean inputLocked;
    /**
     * Ring buffer of the last three outcomes from decideOutcome. recentCount grows to 3 and
     * recentIndex is the next write position.
     */
    public boolean[] recentResults = new boolean[3];
    public int recentIndex;
    public int recentCount;
    /**
     * Totals of all outcomes from decideOutcome, used for its ratio balancing.
     */
    public int successCount;
    public int failCount;
    /**
     * Start point of a touch gesture; -100 keeps it off screen until the first press.
     */
    private int touchDownX = -100;
    private int touchDownY = -100;
    private boolean touchActive = false;
    /**
     * Set by state 5 each tick; while set, the next credit update skips draining and only clears
     * it.
     */
    public static boolean creditPaused = false;
    /**
     * Points added per right answer, indexed by level (25 levels).
     */
    public static final int[] goodPoints = {3, 10, 3, 3, 3,
                                            3, 2, 1, 1, 1,
                                            3, 3, 1, 3, 1,
                                            3, 3, 1, 3, 3,
                                            1, 1, 1, 3, 1};
    /**
     * Points taken per wrong answer, by level. A 0 entry leaves lastDelta at 0, so paintScene
     * shows the bad sprite although nothing is lost.
     */
    public static final int[] badPoints = {2, 5, 2, 2, 2,
                                           2, 3, 1, 3, 1,
                                           2, 2, 0, 2, 0,
                                           2, 2, 0, 2, 2,
                                           8, 0, 5, 2, 1};
    /**
     * Four rising score thresholds per level, at level * 4 through level * 4 + 3, used by
     * calcProgress; level 0, for example, uses 100, 150, 175 and 200.
     */
    public static final int[] levelThresholds = {100, 150, 175, 200, 80, 120, 150, 170, 90, 110, 125, 150, 40, 45, 50, 55,
                                                 30, 55, 65, 75, 100, 140, 200, 220, 40, 70, 90, 110, 14, 17, 20, 25,
                                                 35, 58, 60, 70, 15, 20, 25, 30, 35, 60, 70, 80, 20, 50, 75, 85, 10,
                                                 13, 15, 17, 70, 100, 150, 170, 10, 20, 28, 35, 70, 85, 100, 120, 45,
                                                 55, 65, 75, 20, 25, 30, 35, 15, 20, 25, 30, 10, 15, 29, 35, 30, 50,
                                                 80, 90, 8, 10, 12, 14, 60, 85, 100, 120, 20, 27, 35, 40, 4, 8, 12, 16};

    public final void release() {
        int i = 0;
        // The font is static and cleared here, so it must be assigned again before the next
        // startLevel, which measures text with it.
        QuizScreen.font = null;
        // Entries of optionSprites may be null and are skipped.
        if (optionSprites != null) {
            for (i = 0; i < optionSprites.length; i++) {
                if (optionSprites[i] == null) continue;
                optionSprites[i].release();
            }
        }
        if (answerButtons != null) {
            for (i = 0; i < answerButtons.length; ++i) {
                answerButtons[i].release();
            }
            answerButtons = null;
        }
        if (background != null) {
            background.release();
        }
        if (boardSprite != null) {
            boardSprite.release();
        }
        if (goodSprite != null) {
            goodSprite.release();
        }
        if (badSprite != null) {
            badSprite.release();
        }
        if (numberSprite != null) {
            numberSprite.release();
        }
        // These sprites are created by initSprites, so release() expects startLevel to have run
        // first.
        gaugeSprite.release();
        gaugeParts[0].release();
        gaugeParts[1].release();
        scoreDigits.release();
        correctIcon.release();
        if (hintSlot > -1) {
            wrongIcon.release();
        }
        questionSprite.release();
        enterSprite.release();
        fadeSprite.release();
        rankIcons[0].release();
        rankIcons[1].release();
        rankIcons[2].release();
        rankIcons = null;
        goodSprite = null;
        badSprite = null;
        optionSprites = null;
        numberSprite = null;
        // The wrapped title lines and the test-step label are static, built by startLevel, and
        // dropped here with the other shared texts.
        if (titleLines != null) {
            titleLines = null;
        }
        if (progressLabels != null) {
            progressLabels = null;
        }
        GameData.hudLabels = null;
        GameData.resultLayout = null;
        GameData.titleScroll = null;
    }

    public final void layout() {
        // screenHeight leaves out the soft-key bar height, so centring uses only the playfield.
        screenWidth = SoundCanvas.getCanvasWidth();
        screenHeight = SoundCanvas.getGameHeight() - SoundCanvas.getBarHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // The board frame data holds the panel's x, y, width and height, relative to the screen
        // centre, two entries after frameOffset.
        short[] frameData = boardSprite.getFrameData();
        int n = boardSprite.frameOffset;
        n += 2;
        originX = frameData[n++] + centerX;
        originY = frameData[n++] + centerY;
        panelWidth = frameData[n++];
        panelHeight = frameData[n];
        // Screens taller than 132 px put the two answer buttons at the panel's bottom-left and
        // bottom-right corners. Shorter screens put them halfway into the side margins at the
        // panel's mid-height; for example, originX 20 and panelWidth 88 give x 10 and 119.
        if (SoundCanvas.getGameHeight() > 132) {
            buttonCoords[0] = originX;
            buttonCoords[1] = originX + panelWidth;
            buttonCoords[2] = originY + panelHeight;
            buttonCoords[3] = originY + panelHeight;
        } else {
            buttonCoords[0] = originX >> 1;
            buttonCoords[1] = originX + (originX >> 1) + panelWidth + 1;
            buttonCoords[2] = originY + (panelHeight >> 1);
            buttonCoords[3] = originY + (panelHeight >> 1);
        }
        // The gauge sits at the top-left, and the meter starts half a gauge pivot to its right on
        // the same row.
        gaugeX = 8 + (gaugeSprite.getPivotX() >> 2);
        gaugeY = gaugeSprite.getPivotY() >> 2;
        meterX = gaugeX + (gaugeSprite.getPivotX() >> 1);
        meterY = gaugeY;
        // Counters are laid out leftwards from the right edge: the wrong icon, three digit cells,
        // a gap, the correct icon, then three more digit cells, all on the wrong icon's row.
        wrongIconX = screenWidth - 8 - wrongIcon.getPivotX();
        wrongIconY = 4 + wrongIcon.getPivotY();
        wrongX = wrongIconX - 8 - scoreDigits.getWidth() * 3;
        wrongY = wrongIconY;
        correctIconX = wrongX - 16 - scoreDigits.getPivotX();
        correctIconY = wrongIconY;
        correctX = correctIconX - 8 - scoreDigits.getWidth() * 3;
        correctY = wrongIconY;
    }

    // Mixes the small seed table and returns a value in [0, limit).
    public static int random(int limit) {
        // Each call XORs one table word with the next one (modulo 5) and advances the seed, which
        // wraps to 0 once it passes 23.
        randomBuf[randomSeed % 5] ^= randomBuf[++randomSeed % 5];
        if (randomSeed > 23) {
            randomSeed = 0;
        }
        // The seed also picks the shift, so the sample is the byte starting at bit randomSeed of
        // the chosen word. The byte times limit, divided by 256, stays below limit; a byte of 192
        // with limit 10 gives 7.
        lastRandom = (randomBuf[randomSeed % 5] >> randomSeed & 0xff) * limit >> 8;
        return lastRandom;
    }

    // Picks a random outcome, evened out against the overall ratio and the last three results.
    public final boolean decideOutcome() {
        // A draw counts as true, so this first guess leans very slightly towards success.
        boolean outcome = random(256) - random(256) >= 0;
        // After more than six outcomes, a rate under 35% on either side forces the other result;
        // for example, 2 successes in 8 (25%) forces true. The two rates add up to about 100, so
        // both tests cannot hold at once.
        if (successCount + failCount > 6) {
            if (successCount * 100 / (successCount + failCount) < 35) {
                outcome = true;
            }
            if (failCount * 100 / (successCount + failCount) < 35) {
                outcome = false;
            }
        }
        // Counts wins and losses among the last recentCount outcomes in the ring buffer.
        int wins = 0;
        int losses = 0;
        for (int i = 0; i < recentCount; i++) {
            if (recentResults[(recentIndex + i) % 3]) {
                ++wins;
            } else {
                ++losses;
            }
        }
        // Three wins force false and three losses force true. Otherwise, two or more of either
        // kind replaces the outcome with a fresh toss.
        if (wins != 3) {
            if (losses == 3) {
                outcome = true;
            } else if (wins >= 2 || losses >= 2) {
                outcome = random(256) - random(256) >= 0;
            }
        } else {
            outcome = false;
        }
        // Once three entries are stored, recentIndex points at the oldest one, which the next call
        // overwrites.
        recentResults[recentIndex] = outcome;
        recentIndex = ++recentIndex % 3;
        if (recentCount < 3) {
            ++recentCount;
        }
        if (outcome) {
            ++successCount;
        } else {
            ++failCount;
        }
        return outcome;
    }

    public final void setupSoftKeys(boolean force) {
        // Soft-key ids 14, 15 and 27 are the command codes that handleKey reads with action 3: 14
        // skips the roll, 15 confirms and 27 opens help.
        try {
            if (slotStates[slot] == -1) {
                SoundCanvas.clearSoftKeys();
                SoundCanvas.updateSoftKey(9, 0);
                SoundCanvas.updateSoftKey(15, 0);
                return;
            }
            if (slotStates[slot] == 8) {
                SoundCanvas.clearSoftKeys();
                SoundCanvas.updateSoftKey(15, 0);
                return;
            }
            // On the chart screen in test mode, the skip key stays until the roll timer reaches
            // timerLimit; then confirm replaces it. Outside test mode, only confirm is offered.
            if (slotStates[slot] == 9) {
                SoundCanvas.clearSoftKeys();
                if (!GameData.testMode) {
                    SoundCanvas.updateSoftKey(15, 0);
                } else if (timer < timerLimit) {
                    SoundCanvas.updateSoftKey(14, 0);
                } else {
                    SoundCanvas.updateSoftKey(15, 0);
                }
            } else if (force || slotStates[slot] == 0 || slotStates[slot] == 7) {
                SoundCanvas.clearSoftKeys();
                SoundCanvas.updateSoftKey(27, 1);
                SoundCanvas.updateSoftKey(9, 0);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void handleKey(int keyCode, int action) {
        // Every key resets the idle timer behind the hint button.
        idleTime = 0;
        // With action 3, keyCode is a soft-key command id (see setupSoftKeys); with action 0, it
        // is a key code.
        if (action == 3 && keyCode == 27) {
            GameData.showMessage(GameData.helpTextIds[QuizScreen.level], null, false);
            return;
        }
        // Skipping sets the roll timer to its end, so the next tick of state 9 finishes the roll
        // and switches the soft keys.
        if (action == 3 && keyCode == 14) {
            timer = timerLimit;
            return;
        }
        // While slot 0 waits for an answer, the subclass maps the key to an answer code, and any
        // other action is ignored.
        if (slot == 0 && slotStates[slot] == 4) {
            if (action == 0) {
                this.applyAnswer(this.mapKeyToAction(keyCode));
                return;
            }
        } else if (action == 3 && keyCode == 15 || action == 0 && (SoundCanvas.gameActionToKey(keyCode) == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM5)) {
            if (slotStates[slot] == -1) {
                this.changeState(0);
                return;
            }
            // Past the intro, only the result slot reacts: state 8 goes to the chart, and state 9
            // either opens the test summary once on the fourth step or ends the level through
            // finished.
            if (slot != 2) return;
            if (slotStates[slot] == 8) {
                this.changeState(9);
                return;
            }
            if (slotStates[slot] != 9) return;
            if (GameData.testMode && GameData.stageStep == 4 && !summaryShown) {
                summaryShown = true;
                return;
            }
            finished = true;
        }
    }

    public void handlePointer(int x, int y, int action) {
        // Outside the button-answer phase, a drag longer than 36 px along its main axis counts as
        // a swipe and is sent through mapKeyToAction as key 2, 4, 6 or 8.
        if (answerButtons == null || slot != 0 || slotStates[slot] != 4) {
            if (action == 0) {
                touchDownX = x;
                touchDownY = y;
                touchActive = true;
                return;
            }
            // Action 2 with an armed press ends the gesture. A move of (50, -20) is mostly
            // horizontal and to the right, so it gives key 6; a move within 36 px on both axes
            // keeps the gesture armed.
            if (action == 2 && touchActive) {
                int n = x - touchDownX;
                int n4 = y - touchDownY;
                if (Math.abs(n) <= 36 && Math.abs(n4) <= 36) return;
                if (Math.abs(n) > Math.abs(n4)) {
                    if (n > 0) {
                        applyAnswer(mapKeyToAction(Canvas.KEY_NUM6));
                        idleTime = 0;
                        touchActive = false;
                        return;
                    }
                    applyAnswer(mapKeyToAction(Canvas.KEY_NUM4));
                    idleTime = 0;
                    touchActive = false;
                    return;
                }
                if (n4 > 0) {
                    applyAnswer(mapKeyToAction(Canvas.KEY_NUM8));
                    idleTime = 0;
                    touchActive = false;
                    return;
                }
                applyAnswer(mapKeyToAction(Canvas.KEY_NUM2));
                idleTime = 0;
                touchActive = false;
                return;
            }
            // Any other action restarts the gesture at the current point without arming it.
            touchDownX = x;
            touchDownY = y;
            touchActive = false;
            return;
        }
        // Both hit boxes are squares as wide as the first button, offset by its pivot, and only
        // the press action (0) is tested.
        int n = this.answerButtons[0].getWidth();
        if (action == 0) {
            if (answerButtons[0] != null) {
                int boxX = this.buttonCoords[0] - this.answerButtons[0].getPivotX();
                int boxY = this.buttonCoords[2] - this.answerButtons[0].getPivotY();
                if (x > boxX && x < boxX + n && y > boxY && y < boxY + n) {
                    // A lone button answers as key 5; the left button of a pair answers as key 4.
                    if (answerButtons.length == 1 || answerButtons.length == 2 && answerButtons[1] == null) {
                        applyAnswer(mapKeyToAction(Canvas.KEY_NUM5));
                        idleTime = 0;
                    } else {
                        applyAnswer(mapKeyToAction(Canvas.KEY_NUM4));
                        idleTime = 0;
                    }
                }
            }
            if (answerButtons.length == 2 && answerButtons[1] != null) {
                int box2X = this.buttonCoords[1] - this.answerButtons[0].getPivotX();
                int box2Y = this.buttonCoords[3] - this.answerButtons[0].getPivotY();
                if (x > box2X && x < box2X + n && y > box2Y && y < box2Y + n) {
                    this.applyAnswer(this.mapKeyToAction(Canvas.KEY_NUM6));
                    this.idleTime = 0;
                    return;
                }
            }
        }
    }

    public final void tick(int delta) {
        int n;
        int n2;
        // changeState resets elapsedTime and animTime, so both measure time within the current
        // state.
        elapsedTime += delta;
        // The countdown runs only in slots 0 and 1, in states 2 to 5, and only when startCredit is
        // not negative. Because state 5 sets creditPaused on every tick, no credit drains while an
        // answer is shown or on the first tick after it.
        if (slot < 2 && startCredit > -1 && slotStates[slot] >= 2 && slotStates[slot] < 6) {
            if (!QuizScreen.creditPaused) {
                credit -= delta;
            } else {
                creditPaused = false;
            }
            // Below 20% of the starting credit the gauge sprites animate; with 10000 at the start,
            // this begins at 2000 left.
            if (credit <= startCredit * 20 / 100) {
                gaugeSprite.update(delta);
                gaugeParts[1].update(delta);
            }
            // When time runs out, credit is clamped to 0, input is locked and the time-up banner
            // starts.
            if (credit <= 0) {
                credit = 0;
                inputLocked = true;
                changeState(6);
            }
        }
        for (n2 = 0; n2 < explosions.length; ++n2) {
            if (explosions[n2].isFinished()) continue;
            explosions[n2].update(delta);
        }
        // Sparks exist only when GameData.sineTable is set, matching initSprites and spawnEffect.
        if (GameData.sineTable != null) {
            for (n2 = 0; n2 < sparks.length; ++n2) {
                if (sparks[n2].isFinished()) continue;
                sparks[n2].update(delta);
                sparks[n2].radius += delta;
            }
        }
        if (feedbackTimer > 0) {
            feedbackTimer -= delta;
        } else {
            selectedIndex = -1;
        }
        // After 10000 of idle time, wobbleOffset swings between about 0 and -16384, and
        // wobbleSpeed flips sign at each end; paintScene turns the swing into a shift of about 4
        // px.
        if ((idleTime += delta) > 10000) {
            wobbleOffset += wobbleSpeed * delta >> 8;
            if (wobbleOffset > 0 || wobbleOffset < -16384) {
                wobbleSpeed *= -1;
            }
        }
        switch (slotStates[slot]) {
            case -1: {
                // The intro music is started only once; getStateSound can also set this flag.
                if (!introMusicStarted) {
                    SoundCanvas.playSound(65550, -1);
                    introMusicStarted = true;
                }
                setupSoftKeys(false);
                GameData.scrollWrapping(delta, GameData.titleScroll, false);
                break;
            }
            // State 0 prepares the first question and, with no break, falls through into state 1's
            // update in the same tick.
            case 0: {
                GameData.titleScroll = null;
                streak = 0;
                nextQuestion();
                changeState(1);
            }
            case 1: {
                enterSprite.update(delta);
                // The question sprite animates only once the fade has finished, and state 3
                // follows when it ends.
                if (fadeSprite.isFinished()) {
                    questionSprite.update(delta);
                } else {
                    fadeSprite.update(delta);
                }
                if (!questionSprite.isFinished()) break;
                changeState(3);
                break;
            }
            case 2: {
                // The slot's answer timer is reset before the next question is loaded; then the
                // tip phase follows on the next tick.
                slotTimers[slot] = 0;
                finished = false;
                nextQuestion();
                changeState(3);
                break;
            }
            case 3: {
                if (tipVisible) {
                    tipSprite.update(delta);
                }
                // The default isTipFinished returns true, so without an override state 4 starts on
                // the first tick of state 3.
                if (!this.isTipFinished(delta)) break;
                tipVisible = false;
                changeState(4);
                break;
            }
            case 4: {
                // A pending action is scored as wrong (code 1) in place of this tick's animation
                // update.
                if (actionPending) {
                    applyAnswer(1);
                    actionPending = false;
                    break;
                }
                updateAnimation(delta);
                break;
            }
            case 5: {
                // State 5 waits for the subclass to report the answer as shown; with finalStage
                // set, scoring follows, and otherwise the next question does.
                slotTimers[slot] += delta;
                creditPaused = true;
                if (!this.isAnswerReady(delta)) break;
                if (finalStage) {
                    changeState(7);
                    break;
                }
                changeState(2);
                break;
            }
            case 6: {
                // The banner lasts 3000. Its animation runs in fixed 50-unit steps that catch
                // animTime up to elapsedTime, so a slow frame runs several steps.
                bannerTimer -= delta;
                if (bannerTimer <= 0) {
                    changeState(7);
                }
                while (animTime < elapsedTime) {
                    // The bar grows 3 px per step until it reaches half the font height, and stays
                    // vertically centred as it grows.
                    if (barHeight < charHeight / 2) {
                        barHeight += 3;
                        barTop = screenHeight - barHeight >> 1;
                    }
                    // Each letter moves 1 px per step and turns back when it rises 10 px above the
                    // bar top, or when its lower third reaches 5 px below the bar bottom.
                    for (n = 0; n < charY.length; n++) {
                        charY[n] += charDirs[n];
                        if (charY[n] <= barTop - 10 && charDirs[n] == -1 || charY[n] + charHeight * 2 / 3 >= barTop + 5 + barHeight && charDirs[n] == 1) {
                            charDirs[n] *= -1;
                        }
                    }
                    animTime += 50;
                }
                break;
            }
            case 7: {
                // Progress bands: 75 and up gives rank 3, 50 and up rank 2, 25 and up rank 1.
                // Below 25 the level is not passed and rank is left unchanged.
                n = QuizScreen.calcProgress(score);
                passed = false;
                if (n >= 75) {
                    rank = 3;
                    passed = true;
                } else if (n >= 50) {
                    rank = 2;
                    passed = true;
                } else if (n >= 25) {
                    passed = true;
                    rank = 1;
                }
                int progress = QuizScreen.calcProgress(score);
                // Test mode records into the score row at level / 6; normal play records into the
                // level's own history.
                int[] history = GameData.testMode ? GameData.scoreGrid[QuizScreen.level / 6] : GameData.levelHistory[QuizScreen.level / 6][QuizScreen.level % 6];
                int emptyIndex = 0;
                boolean foundEmpty = false;
                // The result goes into the first -1 entry. A full history drops its oldest value
                // and appends at the end, so {10, 20, 30, 40, 50} plus 60 becomes {20, 30, 40, 50,
                // 60}.
                while (!foundEmpty && emptyIndex < history.length) {
                    if (history[emptyIndex] == -1) {
                        foundEmpty = true;
                        continue;
                    }
                    ++emptyIndex;
                }
                if (foundEmpty) {
                    history[emptyIndex] = progress;
                } else {
                    int n5 = 1;
                    while (n5 < history.length) {
                        history[n5 - 1] = history[n5];
                        ++n5;
                    }
                    history[history.length - 1] = progress;
                }
                // Test mode keeps no best progress or rank. On the fourth step the chart screen
                // comes first; otherwise the level ends and a save is requested.
                if (GameData.testMode) {
                    slot = 2;
                    if (GameData.stageStep == 4 && !summaryShown) {
                        changeState(9);
                        break;
                    }
                    finished = true;
                    QuizScreen.inputLocked = false;
                    BoardState.saveRequested = true;
                    break;
                }
                // Best progress per level only ever rises.
                if (progress > GameData.stageProgress[QuizScreen.level / 6][QuizScreen.level % 6]) {
                    GameData.stageProgress[QuizScreen.level / 6][QuizScreen.level % 6] = progress;
                }
                // From here on, changeState acts on slotStates[2], the result slot.
                slot = 2;
                if (passed) {
                    // levelRanks keeps the best rank reached, and the message text follows this
                    // run's rank.
                    GameData.levelRanks[QuizScreen.level] = Math.max(GameData.levelRanks[QuizScreen.level], rank);
                    switch (rank) {
                        case 2: {
                            message = SoundCanvas.getString(60);
                            break;
                        }
                        case 3: {
                            message = SoundCanvas.getString(61);
                            break;
                        }
                        default: {
                            message = SoundCanvas.getString(59);
                            break;
                        }
                    }
                    changeState(8);
                    // Searches for the next level that createScreen accepts, stopping at the
                    // boundary of the group of six. If that level is still locked and within 23,
                    // it is unlocked, announced and made the board selection, and the input lock
                    // is left for state 8's tick to clear.
                    n2 = level + 1;
                    while (!GameData.createScreen(n2, 2) && n2 % 6 != 0) {
                        ++n2;
                    }
                    if (n2 % 6 != 0 && n2 <= 23 && !GameData.levelUnlocked[n2]) {
                        GameData.levelUnlocked[n2] = true;
                        GameData.showMessage(317, SoundCanvas.getString(GameData.levelNameIds[n2]), true);
                        BoardState.selectedItem = n2 % 6;
                        BoardState.refresh = true;
                        break;
                    }
                    QuizScreen.inputLocked = false;
                    break;
                }
                // A failed level skips the rank screen and opens the chart.
                this.changeState(9);
                break;
            }
            case 8: {
                // Input is locked while the award check runs and released at the end of each tick.
                QuizScreen.inputLocked = true;
                if (this.titleIcon != null) {
                    this.titleIcon.update(delta);
                }
                if (GameData.titleScroll != null) {
                    GameData.scrollPingPong(delta, GameData.titleScroll, true);
                }
                if (GameData.messageScroll != null) {
                    GameData.scrollPingPong(delta, GameData.messageScroll, true);
                }
                // Repeats state 7's search for the next level. Once that level needs no unlock, a
                // level ranked 3 grants its award message, and the flag keeps it from showing
                // twice.
                n2 = level + 1;
                while (!GameData.createScreen(n2, 2) && n2 % 6 != 0) {
                    ++n2;
                }
                if ((n2 % 6 == 0 || n2 > 23 || GameData.levelUnlocked[n2]) && GameData.levelRanks[QuizScreen.level] == 3 && !GameData.awardUnlocked[QuizScreen.level]) {
                    GameData.showMessage(210, SoundCanvas.getString(GameData.awardTextIds[level]), true);
                    GameData.awardUnlocked[QuizScreen.level] = true;
                }
                QuizScreen.inputLocked = false;
                break;
            }
            case 9: {
                if (GameData.testMode) {
                    GameData.scrollPingPong(delta, GameData.titleScroll, false);
                }
                // The roll timer counts up to timerLimit. On the first tick at or past it,
                // scoreDone is set and the soft keys switch from skip to confirm.
                if (timer < timerLimit) {
                    timer += delta;
                } else if (!scoreDone) {
                    scoreDone = true;
                    timer = timerLimit;
                    setupSoftKeys(false);
                    break;
                }
                QuizScreen.inputLocked = false;
                break;
            }
            default:
                break;
        }
        // Answer buttons animate in every state, after the state update.
        this.updateButtons(delta);
    }

    public final void paint(Graphics g) {
        // On canvases under 128 px wide, the intro and rank screens use the full width less 8 px
        // margins instead of the board panel.
        int panelW = SoundCanvas.getCanvasWidth();
        int panelX;
        if (slotStates[slot] != -1 && slotStates[slot] != 8 || panelW >= 128) {
            panelW = this.panelWidth;
            panelX = this.originX;
        } else {
            panelW -= 16;
            panelX = 8;
        }
        // Tiles the background one row and one column past the integer fit, so partial tiles cover
        // the right and bottom edges.
        int columns = SoundCanvas.getCanvasWidth() / this.background.getWidth();
        int rows = SoundCanvas.getGameHeight() / this.background.getHeight();
        int col = 0;
        while (col <= columns) {
            int row = 0;
            while (row <= rows) {
                this.background.paint(g, col * this.background.getWidth(), row * this.background.getHeight());
                ++row;
            }
            ++col;
        }
        this.boardSprite.paint(g, centerX, centerY);
        switch (slotStates[slot]) {
            case -1: {
                int ty = originY;
                int cx = panelX + (panelW >> 1);
                ty += 8;
                // paintTitle reserves one line plus 8 px below the title. That space is taken back
                // here so the test-step label sits right under the title.
                ty = this.paintTitle(g, ty, false) - (font.getHeight() + 8);
                if (GameData.testMode) {
                    QuizScreen.paintLines(g, progressLabels, font, cx, ty, Graphics.TOP | Graphics.HCENTER);
                    ty += font.getHeight();
                }
                // Centres the level name vertically in the panel space left below.
                ty += (panelHeight - ty + originY - font.getHeight() >> 1);
                g.setClip(8 + panelX, originY, panelW - 16, panelHeight);
                // The name is drawn twice, one loop width apart, inside the clip, so it scrolls as
                // a continuous marquee by the offset in titleScroll[3].
                font.drawString(g, this.levelName, 8 + panelX + GameData.titleScroll[3], ty, Graphics.TOP | Graphics.LEFT);
                font.drawString(g, this.levelName, 8 + panelX + GameData.titleScroll[3] + GameData.titleScroll[1], ty, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Play states draw the subclass's stage, the tip and the answer buttons, then fall
            // into default for the HUD, effects and entry animation. The default block sits above
            // cases 8 and 9, so only the play states fall into it.
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: {
                this.paintStage(g);
                g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
                if (tipVisible) {
                    this.tipSprite.paint(g, this.buttonCoords[1], this.buttonCoords[3]);
                }
                if (buttonsReady) {
                    int i = 0;
                    while (i < this.answerButtons.length) {
                        this.answerButtons[i].paint(g, this.buttonCoords[i], this.buttonCoords[i + 2]);
                        ++i;
                    }
                }
                //fall through
            }
            default: {
                g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
                this.paintScene(g);
                break;
            }
            case 8: {
                // The rank icon is centred in the panel space below the title, with the rank
                // message 8 px under that space.
                int ty = this.paintTitle(g, originY, false) - 32;
                g.setClip(0, 0, screenWidth, screenHeight);
                int space = panelHeight - (ty - originY) - 8 - font.getHeight();
                rankIcons[rank - 1].paint(g, originX + (panelWidth >> 1), ty + (space >> 1));
                font.drawString(g, message, originX + (panelWidth >> 1), ty + (space + 8), Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 9: {
                int ty = originY + 8;
                int n = SoundCanvas.getCanvasWidth();
                // Canvases under 128 px get a white, black-outlined panel of full width less 16
                // px.
                if (n < 128) {
                    int db = n - 16;
                    g.setColor(0xFFFFFF);
                    g.fillRect(n - db >> 1, originY, db, panelHeight);
                    g.setColor(0);
                    g.drawRect(n - db >> 1, originY, db, panelHeight);
                }
                // Before the summary opens, the test chart screen shows the title, the last score
                // and the four badges with a marker.
                if (GameData.testMode) {
                    if (!summaryShown) {
                        this.paintLevelList(g, this.paintTitle(g, ty, true), true);
                        break;
                    }
                    // resultLayout[3] holds the average being rolled; a label too wide for the
                    // screen scrolls inside a clip, and otherwise it is centred.
                    int db = GameData.resultLayout[3];
                    if (GameData.resultLayout[2] == 1) {
                        g.setClip(GameData.resultLayout[1], ty, GameData.resultLayout[0], panelHeight);
                        font.drawString(g, GameData.hudLabels[0], GameData.resultLayout[1] + GameData.titleScroll[3], ty, Graphics.TOP | Graphics.LEFT);
                    } else {
                        font.drawString(g, GameData.hudLabels[0], GameData.resultLayout[1], ty, Graphics.TOP | Graphics.HCENTER);
                    }
                    ty += font.getHeight();
                    // Rolls the average digits into place as the timer runs out.
                    int di = timerLimit - timer;
                    // The offset falls quadratically from average * 1024 at timer 0 to 0 at
                    // timerLimit, in 1024ths of a digit height. With average 60 and half the time
                    // gone (di 5000), it is 5000 * 5000 / 10000 * 60 << 10 / 10000 = 15360, that
                    // is 15 digit heights.
                    di = (di * di / timerLimit * db << 10) / timerLimit;
                    int dx = GameData.resultLayout[4];
                    int dy = ty - (numberSprite.getHeight() * di >> 10) + GameData.resultLayout[5];
                    g.setClip(originX, ty, panelWidth, numberSprite.getHeight());
                    // Paints a column of numbers from average + 1 down to 0, one digit height
                    // apart, and skips those outside the visible band. At the start 0 sits in the
                    // row, and at the end the average sits in the same place.
                    int dc = -1;
                    while (dc <= db) {
                        if (db - dc >= 0 && dy >= ty - numberSprite.getHeight() && dy < ty + numberSprite.getHeight() * 2) {
                            this.paintNumber(g, dx, dy, db - dc);
                        }
                        ++dc;
                        dy += numberSprite.getHeight();
                    }
                    ty += numberSprite.getHeight() + 1;
                    // Once the roll ends, the grade is the first index whose percentThresholds
                    // entry the average reaches. A change of grade shows a message, and reaching
                    // grade 0 also grants award 29 once.
                    if (timer >= timerLimit) {
                        int grade = 0;
                        while (grade < GameData.percentThresholds.length) {
                            if (GameData.averageScore < GameData.percentThresholds[grade]) {
                                ++grade;
                                continue;
                            }
                            if (GameData.grade != grade) {
                                GameData.grade = grade;
                                if (GameData.grade == 0 && !GameData.awardUnlocked[29]) {
                                    GameData.showMessage(210, SoundCanvas.getString(GameData.awardTextIds[29]), true);
                                    GameData.awardUnlocked[29] = true;
                                } else {
                                    GameData.showMessage(192, null, true);
                                }
                            }
                            break;
                        }
                        // The chart takes the panel height left after the legend row and the badge
                        // row.
                        db = panelHeight - (ty - originY) - 2 - 8 - font.getHeight() - 1;
                        int chartHeight = db - GameData.badges[0].getHeight();
                        int series = 0;
                        while (series < 4) {
                            this.paintLineChart(g, GameData.scoreGrid[series], chartHeight, ty, barColors[series]);
                            ++series;
                        }
                        ty += chartHeight + 16;
                        int df = GameData.badges[0].getWidth();
                        series = 0;
                        while (series < 4) {
                            g.setColor(barColors[series]);
                            // Legend boxes are as wide as a badge, 1 px apart and centred as a
                            // group, each labelled with its series' score.
                            int dn = originX + (panelWidth - (df + 1 << 2) >> 1);
                            g.fillRect(dn + (df + 1) * series, ty, df, font.getHeight() + 1);
                            font.drawString(g, GameData.hudLabels[2 + series], dn + (df + 1) * series + (df >> 1), ty + 1, Graphics.TOP | Graphics.HCENTER);
                            ++series;
                        }
                        ty += font.getHeight() + 4;
                        df = GameData.badges[0].getWidth() + 1;
                        int dn = originX + (panelWidth - (df << 2) >> 1) + GameData.badges[0].getPivotX();
                        int iconY = ty + (GameData.badges[0].getHeight() >> 1);
                        int i = 0;
                        while (i < 4) {
                            GameData.badges[i].paint(g, dn + df * i, iconY);
                            ++i;
                        }
                    }
                    break;
                }
                // Outside test mode, the chart shows this level's history under the title, with
                // the progress label below.
                ty = this.paintTitle(g, ty, false);
                n = panelHeight - (ty - originY) - 16 - font.getHeight();
                this.paintLineChart(g, GameData.levelHistory[QuizScreen.level / 6][QuizScreen.level % 6], n, ty, 2162432);
                font.drawString(g, GameData.hudLabels[0], originX + (panelWidth >> 1), ty + (n + 16), Graphics.TOP | Graphics.HCENTER);
                break;
            }
        }
        // The time-up banner is drawn over everything else after the switch.
        if (slotStates[slot] == 6) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(10804085);
            g.fillRect(0, barTop, screenWidth, barHeight);
            g.setColor(7578428);
            int n = barHeight * 20 / 100;
            g.fillRect(0, barTop, screenWidth, n);
            g.fillRect(0, barTop + barHeight - n, screenWidth, n);
            g.setColor(0);
            g.fillRect(0, barTop - 2, screenWidth, 2);
            g.fillRect(0, barTop + barHeight, screenWidth, 2);
            // Letters appear only once the bar has grown to half the font height.
            if (barHeight >= charHeight / 2) {
                // Letters are drawn one at a time with one extra pixel between them. The extra
                // bannerChars.length in the width keeps the line centred.
                n = SoundCanvas.getCanvasWidth() - (MenuList.primaryFont.stringWidth(bannerText) + bannerChars.length) >> 1;
                // Each letter is placed at its own bouncing y from charY.
                int i = 0;
                while (i < bannerChars.length) {
                    MenuList.primaryFont.drawChar(g, bannerChars[i], n, charY[i], Graphics.TOP | Graphics.LEFT);
                    n += MenuList.primaryFont.charWidth(bannerChars[i]) + 1;
                    ++i;
                }
            }
        }
    }

    private void paintNumber(Graphics g, int x, int y, int number) {
        // Paints digits right to left from x, stepping left by a digit width plus 2 px; the
        // do-while still paints one digit for 0. For 47, 7 is drawn at x and 4 one step to the
        // left.
        do {
            numberSprite.setFrame(number % 10);
            numberSprite.paint(g, x, y);
            // Frame 0 is restored before measuring, so every step uses frame 0's width.
            numberSprite.setFrame(0);
            x -= numberSprite.getWidth() + 2;
        } while ((number /= 10) > 0);
    }

    private void paintLineChart(Graphics g, int[] data, int height, int top, int color) {
        // The margin is 1/16 of the panel width on each side. Values are percentages, clamped to
        // 100 and scaled to height.
        int margin = panelWidth >> 4;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x808080);
        g.fillRect(originX + margin, top, 2, height);
        g.fillRect(originX + margin, top + height, panelWidth - (margin << 1), 2);
        int chartWidth = panelWidth - (margin << 1) - 4;
        g.setColor(color);
        int i = 0;
        // data needs at least five entries. Segments join points 0 to 4, chartWidth / 4 apart,
        // until the next value is -1, where a 9 px dot marks the last point; {40, 70, -1, -1, -1}
        // draws one segment and a dot on 70.
        while (i < 4) {
            int x1 = i * (chartWidth / 4);
            int value1 = data[i] > 100 ? 100 : data[i];
            int y1 = top + height - value1 * height / 100;
            int x2 = (i + 1) * (chartWidth / 4);
            int value2 = data[i + 1] > 100 ? 100 : data[i + 1];
            int y2 = top + height - value2 * height / 100;
            if (data[i + 1] == -1) {
                g.fillArc(originX + margin + 2 + x1 - 4, y1 - 4, 9, 9, 0, 360);
                return;
            }
            g.drawLine(originX + margin + 2 + x1, y1, originX + margin + 2 + x2, y2);
            if (i == 3) {
                g.fillArc(originX + margin + 2 + x2 - 4, y2 - 4, 9, 9, 0, 360);
                return;
            }
            ++i;
        }
    }

    /**
     * Draws each line one font height below the one before and returns how many were drawn; null
     * draws nothing and returns 0.
     */
    public static int paintLines(Graphics g, String[] lines, TextFont font, int x, int y, int anchor) {
        if (lines == null) {
            return 0;
        }
        int lineY = y;
        int line = 0;
        while (line < lines.length) {
            font.drawString(g, lines[line], x, lineY, anchor);
            lineY += font.getHeight();
            ++line;
        }
        return lines.length;
    }

    /**
     * Resets counters and states for a new run, loads the sprites and lays out the board, leaving
     * slot 0 in the intro state -1. credit is the time budget, and a negative value turns the
     * countdown off. The static font must already be set, since the level name and title are
     * measured with it.
     */
    public final void startLevel(int credit) {
        Sprite.reset();
        idleTime = 0;
        streak = 0;
        pendingAction = 0;
        if (titleIcon == null) {
            titleIcon = new Sprite(Sprite.load(GameData.titleSpriteId), true);
        }
        goodSprite = new Sprite(Sprite.load(327695), false);
        badSprite = new Sprite(Sprite.load(327697), false);
        numberSprite = new Sprite(Sprite.load(327729), false);
        SoundCanvas.clearSoftKeys();
        animTime = 0;
        elapsedTime = 0;
        slot = 0;
        startCredit = credit;
        int i = 0;
        // Slots 0 and 1 restart at state 0 with cleared answer timers.
        while (i < 2) {
            slotStates[i] = 0;
            slotTimers[i] = 0;
            ++i;
        }
        this.credit = credit;
        correctCount = 0;
        wrongCount = 0;
        score = 0;
        lastDelta = 0;
        actionPending = false;
        this.slotStates[slot] = -1;
        if (GameData.testMode) {
            // Test mode labels the step under the title; stageStep 1 shows "2/4".
            progressLabels = new String[1];
            progressLabels[0] = new StringBuffer().append(GameData.stageStep + 1).append("/").append(4).toString();
        }
        animTime = 0;
        elapsedTime = 0;
        finalStage = false;
        finished = false;
        rankIcons[0] = new Sprite(Sprite.load(196684), true);
        rankIcons[1] = new Sprite(Sprite.load(196686), true);
        rankIcons[2] = new Sprite(Sprite.load(196688), true);
        wobbleSpeed = -20480;
        wobbleOffset = 0;
        idleText = SoundCanvas.getString(64);
        // initSprites calls layout(), which must run before panelWidth is read for the scroll and
        // title wrap below.
        initSprites();
        this.levelName = SoundCanvas.getString(GameData.menuTextIds[QuizScreen.level]);
        // titleScroll[0] is the visible width and titleScroll[1] the loop width (name plus 16 px)
        // used by the intro marquee.
        GameData.titleScroll = new int[6];
        GameData.titleScroll[0] = panelWidth - 16;
        GameData.titleScroll[1] = font.stringWidth(this.levelName) + 16;
        int width;
        // Canvases under 128 px wrap the title to their own width; wider ones wrap it to the
        // panel, in both cases less 16 px.
        if ((width = SoundCanvas.getCanvasWidth()) >= 128) {
            width = panelWidth;
        }
        width -= 16;
        titleLines = MenuList.wrapText(GameData.stageTitle, font, width);
    }

    /**
     * Creates one or two answer buttons from frame data and moves the button row down by half the
     * first button's pivot, pulling it back up if it would run past the playfield. It adds to
     * buttonCoords, so it expects values fresh from layout(). A single button is centred
     * horizontally.
     */
    public final void setupButtons(short[][] leftFrames, short[][] rightFrames) {
        int count = 2;
        if (rightFrames == null) {
            count = 1;
        }
        this.answerButtons = new Sprite[count];
        this.answerButtons[0] = new Sprite(leftFrames, true);
        this.answerButtons[0].setAnimation(0, -1, false);
        if (rightFrames != null) {
            this.answerButtons[1] = new Sprite(rightFrames, true);
            this.answerButtons[1].setAnimation(0, -1, false);
        } else {
            this.buttonCoords[0] = SoundCanvas.getCanvasWidth() / 2;
        }
        this.buttonCoords[2] = this.buttonCoords[2] + this.answerButtons[0].getPivotY() / 2;
        this.buttonCoords[3] = this.buttonCoords[3] + this.answerButtons[0].getPivotY() / 2;
        if (this.buttonCoords[2] + this.answerButtons[0].getHeight() > SoundCanvas.getGameHeight()) {
            this.buttonCoords[2] = SoundCanvas.getGameHeight() - this.answerButtons[0].getPivotY();
            this.buttonCoords[3] = SoundCanvas.getGameHeight() - this.answerButtons[0].getPivotY();
        }
        this.buttonsReady = true;
    }

    /**
     * Delayed feedback for a wrong answer uses animation mode 2. Otherwise mode 1 is used. The highlight
     * lasts 500 ms.
     */
    public final void setFeedback(int buttonIndex, boolean correct, boolean delayed) {
        // selectedIndex drives the highlight in updateButtons until tick clears it, once
        // feedbackTimer runs out.
        this.feedbackTimer = 500;
        this.selectedIndex = buttonIndex;
        if (delayed && !correct) {
            this.feedbackMode = 2;
            return;
        }
        this.feedbackMode = 1;
    }

    /**
     * Returns the side a key answers in a two-sided question: 0 for key 4 or LEFT, 1 for key 6 or
     * RIGHT, -1 for any other key.
     */
    public static int sideOf(int keyCode) {
        int action = SoundCanvas.gameActionToKey(keyCode);
        if (action == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM4) {
            return 0;
        }
        if (action == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM6) {
            return 1;
        }
        return -1;
    }

    /**
     * Returns the cell a key answers in a 3x3 grid laid out like the keypad: 0 to 8 for the digits
     * 1 to 9 (the arrow keys and FIRE stand for 2, 4, 5, 6 and 8), -1 for any other key.
     */
    public static int cellOf(int keyCode) {
        int digit = SoundCanvas.gameActionToKey(keyCode);
        // When gameActionToKey gives 0, the raw key code is used. Key 7 (55) gives 55 - 49 = 6,
        // the bottom-left cell.
        if (digit == 0) {
            digit = keyCode;
        }
        return digit < Canvas.KEY_NUM1 || digit > Canvas.KEY_NUM9 ? -1 : digit - Canvas.KEY_NUM1;
    }

    /**
     * Shows the feedback of an answer given on a side (-1 where no button stands for it), with a
     * hit at feedbackX/Y when it is right, and returns the code applyAnswer scores: 0 right, 1
     * wrong.
     */
    public final int answer(int side, boolean correct) {
        this.setFeedback(side, correct, false);
        if (correct) {
            this.spawnHit(this.feedbackX, this.feedbackY);
            return 0;
        }
        return 1;
    }

    /**
     * A hit effect without sparks.
     */
    public final void spawnHit(int x, int y) {
        this.spawnEffect(x, y, false);
    }

    /**
     * Starts a hit sprite at (x, y) in the next explosion entry. When spread is set and sparks
     * exist, it also starts eight sparks 32 apart in angle, beginning at sparkPhase; the phase
     * advances by 8 modulo 32, so four bursts in a row use different angles. Eight sparks per
     * burst in a pool of 20 means a third burst overwrites four sparks of the first.
     */
    public final void spawnEffect(int x, int y, boolean spread) {
        int angle;
        if (spread && GameData.sineTable != null) {
            for (angle = 0; angle <= 224; angle += 32) {
                sparks[sparkIndex].posX = x;
                sparks[sparkIndex].posY = y;
                sparks[sparkIndex].angle = sparkPhase + angle;
                sparks[sparkIndex].radius = 0;
                sparks[sparkIndex].setFrame(0);
                sparkIndex = (sparkIndex + 1) % 20;
            }
            sparkPhase = (sparkPhase + 8) % 32;
        }
        explosions[hitIndex].posX = x;
        explosions[hitIndex].posY = y;
        explosions[hitIndex].setFrame(0);
        hitIndex = (hitIndex + 1) % 10;
    }

    /**
     * Called in states 0 and 2 to prepare the next question.
     */
    public abstract void nextQuestion();

    /**
     * Polled each tick of state 3 with the frame delta; the default moves straight on to
     * answering.
     */
    public boolean isTipFinished(int delta) {
        return true;
    }

    /**
     * Called each tick of state 4 unless an action is pending.
     */
    public abstract void updateAnimation(int delta);

    /**
     * Draws the question area in states 2 to 6, before the buttons and HUD.
     */
    public abstract void paintStage(Graphics g);

    /**
     * Turns a key code into an answer code for applyAnswer: 0 right, 1 wrong, 2 right without
     * leaving the answer state, and 3 or more ignored.
     */
    public abstract int mapKeyToAction(int keyCode);

    /**
     * Polled each tick of state 5. Returning true moves on to the next question or, with
     * finalStage set, to scoring.
     */
    public abstract boolean isAnswerReady(int delta);

    public final void paintScene(Graphics g) {
        paintCounters(g);
        if (startCredit > -1) {
            paintGauge(g, credit, startCredit);
        }
        // The sign of lastDelta picks the sprite. A 0, which a level with 0 badPoints gives for a
        // wrong answer, shows the bad sprite.
        if (feedbackTimer > 0) {
            if (lastDelta > 0) {
                goodSprite.paint(g, feedbackX, feedbackY);
            } else {
                badSprite.paint(g, feedbackX, feedbackY);
            }
        }
        for (int i = 0; i < 10; i++) {
            if (!explosions[i].isFinished()) {
                explosions[i].paint(g, explosions[i].posX, explosions[i].posY);
            }
        }
        if (GameData.sineTable != null) {
            for (int i = 0; i < 20; i++) {
                if (!sparks[i].isFinished()) {
                    // Spark positions come from angle and radius scaled by 1024 through GameData.cosine
                    // and GameData.sine. They are then scaled by screenWidth / 750 so the spread
                    // matches the screen size.
                    int dx = GameData.cosine(sparks[i].angle) * sparks[i].radius >> 10;
                    int dy = GameData.sine(sparks[i].angle) * sparks[i].radius >> 10;
                    int sx = dx * screenWidth / 750;
                    int sy = dy * screenWidth / 750;
                    sparks[i].paint(g, sx + sparks[i].posX, sy + sparks[i].posY);
                }
            }
        }
        // The entry animation draws the fade and enter sprites centred, then the question sprite
        // once the fade has finished.
        if (slotStates[slot] == 1) {
            fadeSprite.paint(g, SoundCanvas.getCanvasWidth() >> 1, SoundCanvas.getGameHeight() >> 1);
            enterSprite.paint(g, SoundCanvas.getCanvasWidth() >> 1, SoundCanvas.getGameHeight() >> 1);
            if (fadeSprite.isFinished()) {
                questionSprite.paint(g, screenWidth >> 1, screenHeight >> 1);
            }
        }
        // After 10000 idle the hint button is drawn right of a gap as wide as the idle text plus
        // 32 px, swaying with wobbleOffset; only the text's width is used here.
        if (idleTime > 10000 && slotStates[0] < 6) {
            int textWidth = font.stringWidth(idleText) + 32;
            g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
            MenuList.prevButton.paint(g, MenuList.prevButton.getPivotX() + textWidth - (wobbleOffset >> 12), SoundCanvas.getGameHeight() - MenuList.prevButton.getPivotY() * 2);
        }
    }

    /**
     * Draws the gauge frame and the empty bar, then the full bar clipped to value / max of its
     * width; a width of 60 with 2500 of 10000 left shows 15 px. The clip is reset to the screen
     * afterwards.
     */
    public final void paintGauge(Graphics g, int value, int max) {
        int width = gaugeParts[0].getWidth();
        gaugeSprite.paint(g, gaugeX, gaugeY);
        gaugeParts[0].paint(g, meterX, meterY);
        g.setClip(meterX, meterY, width * value / max, gaugeParts[0].getHeight());
        gaugeParts[1].paint(g, meterX, meterY);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final boolean isAcceptedKey(int key) {
        for (int i = 0; i < acceptedKeys.length; i++) {
            if (key == acceptedKeys[i]) {
                return true;
            }
        }
        return false;
    }

    private void initSprites() {
        // Clears the feedback and button state and parks feedbackX/Y off screen at -100.
        buttonsReady = false;
        tipVisible = false;
        selectedIndex = -1;
        streak = 0;
        feedbackX = -100;
        feedbackY = -100;
        feedbackTimer = -1;
        // The background is loaded only when none is held; all the other sprites are created anew
        // for each level.
        if (background == null) {
            background = new Sprite(Sprite.load(458763), false);
        }
        boardSprite = new Sprite(Sprite.load(524289), false);
        gaugeSprite = new Sprite(Sprite.load(327775), true);
        gaugeParts = new Sprite[2];
        gaugeParts[0] = new Sprite(Sprite.load(327772), false);
        gaugeParts[1] = new Sprite(Sprite.load(327768), true);
        tipSprite = new Sprite(Sprite.load(65594), true);
        scoreDigits = new Sprite(Sprite.load(327708), false);
        correctIcon = new Sprite(Sprite.load(327712), false);
        wrongIcon = new Sprite(Sprite.load(327710), false);
        questionSprite = new Sprite(Sprite.load(262183), false);
        enterSprite = new Sprite(Sprite.load(262150), true);
        fadeSprite = new Sprite(Sprite.load(262184), false);
        // Fills the explosion pool, and the spark pool only when the sine table exists; tick and
        // paintScene use the same check.
        for (int i = 0; i < 10; i++) {
            explosions[i] = new Sprite(Sprite.load(65595), false);
        }
        if (GameData.sineTable != null) {
            for (int i = 0; i < 20; i++) {
                sparks[i] = new Sprite(Sprite.load(65595), false);
            }
        }
        // layout() reads the board, gauge, icon and digit sprites, so it must come after they are
        // loaded.
        layout();
    }

    private void changeState(int state) {
        // previous lets state 9 tell whether it came from the rank screen: if so, the scroll texts
        // are cleared; otherwise the board is marked for refresh.
        int previous = slotStates[slot];
        slotStates[slot] = state;
        // Every change restarts the state clocks used by the banner and other timed steps.
        animTime = 0;
        elapsedTime = 0;
        switch (state) {
            case 6: {
                bannerTimer = 3000;
                int offset = 0;
                bannerText = SoundCanvas.getString(288);
                bannerChars = bannerText.toCharArray();
                barHeight = 1;
                charHeight = MenuList.primaryFont.getHeight();
                charY = new int[bannerChars.length];
                charDirs = new int[bannerChars.length];
                for (int i = 0; i < bannerChars.length; i++) {
                    // Each letter starts one pixel lower than the one before it, from the centred
                    // line, so the letters bounce out of step.
                    charY[i] = (screenHeight - charHeight >> 1) + i;
                    charDirs[i] = -1;
                }
                break;
            }
            case 8:
                // The rank screen plays one sound for rank 3 and another for lower ranks.
                if (rank == 3) {
                    SoundCanvas.playSound(65555, -1);
                    break;
                }
                SoundCanvas.playSound(65554, -1);
                break;
            case 9:
                if (previous == 8) {
                    GameData.titleScroll = null;
                    GameData.messageScroll = null;
                } else {
                    BoardState.refresh = true;
                }
                if (GameData.testMode) {
                    // Result texts and layout are built once and cached in GameData. release() clears
                    // them, which forces a rebuild on the next level.
                    if (GameData.hudLabels == null) {
                        GameData.hudLabels = new String[6];
                        GameData.hudLabels[0] = SoundCanvas.getString(315);
                        // Averages the four tests' scores in the last complete column; 80, 60, 70
                        // and 90 give 75.
                        int index = GameData.getLastCompleteColumn();
                        int sum = 0;
                        for (int i = 0; i < 4; i++) {
                            sum += GameData.scoreGrid[i][index];
                        }
                        int average;
                        GameData.averageScore = average = sum / 4;
                        GameData.scoreText = new StringBuffer().append(average).append("%").toString();
                        GameData.hudLabels[1] = new StringBuffer().append(average).append("%").toString();
                        for (int i = 0; i < 4; i++) {
                            String value = new StringBuffer().append("").append(GameData.scoreGrid[i][index]).toString();
                            GameData.hudLabels[2 + i] = new StringBuffer().append(value).append("%").toString();
                        }
                        // resultLayout holds: [0] the label width limit, [1] the label x, [2] 1
                        // when the label scrolls, [3] the average, [4] the x of the rightmost
                        // rolled digit, and [5] a y offset of (h >> 1) - h for digit height h.
                        GameData.resultLayout = new int[6];
                        int width = SoundCanvas.getCanvasWidth();
                        GameData.resultLayout[0] = width - 16;
                        if (font.stringWidth(GameData.hudLabels[0]) > GameData.resultLayout[0]) {
                            GameData.resultLayout[1] = width - GameData.resultLayout[0] >> 1;
                            GameData.resultLayout[2] = 1;
                            if (GameData.titleScroll == null) {
                                GameData.titleScroll = new int[6];
                            }
                            GameData.titleScroll[0] = GameData.resultLayout[0];
                            GameData.titleScroll[1] = font.stringWidth(GameData.hudLabels[0]) + 16;
                        } else {
                            GameData.resultLayout[2] = 0;
                            GameData.resultLayout[1] = originX + (panelWidth >> 1);
                        }
                        GameData.resultLayout[3] = average;
                        int length = new StringBuffer().append("").append(average).toString().length();
                        numberSprite.setFrame(0);
                        // Moves x right by half a digit per extra digit, so the number, painted
                        // right to left, is centred; a two-digit average puts its ones digit half
                        // a width right of the centre.
                        GameData.resultLayout[4] = originX + (panelWidth >> 1) + (numberSprite.getWidth() >> 1) * (length - 1);
                        GameData.resultLayout[5] = (numberSprite.getHeight() >> 1) - numberSprite.getHeight();
                    }
                    SoundCanvas.playSound(65553, -1);
                    break;
                }
                // Outside test mode, the label is the fixed texts followed by this run's progress
                // percentage.
                if (GameData.hudLabels == null) {
                    GameData.hudLabels = new String[1];
                    int progress = calcProgress(score);
                    String prefix = new StringBuffer().append(SoundCanvas.getString(314)).append(SoundCanvas.getString(316)).append(" ").toString();
                    GameData.hudLabels[0] = new StringBuffer().append(prefix).append(progress).append("%").toString();
                }
                SoundCanvas.playSound(65552, -1);
                break;
            default:
                break;
        }
        setupSoftKeys(false);
    }

    private void applyAnswer(int result) {
        // Only the play slots score answers.
        if (slot != 0 && slot != 1) {
            return;
        }
        // Code 0 is right and raises the streak; 2 is right but stays in the answer state; any
        // other value below 3 is wrong; 3 and above are ignored. On level 1 a right answer adds 10
        // and a wrong one takes 5.
        if (result < 3) {
            if (result != 2) {
                changeState(5);
            }
            if (result != 0 && result != 2) {
                lastDelta = -badPoints[level];
                wrongCount++;
                streak--;
                if (streak < 0) {
                    streak = 0;
                }
            } else {
                lastDelta = goodPoints[level];
                correctCount++;
                if (result == 0) {
                    streak++;
                    if (streak > 10) {
                        streak = 10;
                    }
                }
            }
            // The score is clamped at 0, so wrong answers never push it negative.
            score += lastDelta;
            if (score < 0) {
                score = 0;
            }
        }
    }

    private void updateButtons(int delta) {
        if (buttonsReady) {
            // From idle, mode 1 starts animation 1 with 0 as its second argument instead of -1,
            // and mode 2 starts directly. A button already animating switches only when its
            // animation differs from feedbackMode.
            if (selectedIndex > -1) {
                switch (answerButtons[selectedIndex].animation) {
                    case 0:
                        if (feedbackMode == 1) {
                            answerButtons[selectedIndex].setAnimation(1, 0, false);
                            break;
                        }
                        answerButtons[selectedIndex].setAnimation(feedbackMode, -1, false);
                        break;
                    default:
                        if (answerButtons[selectedIndex].animation != feedbackMode) {
                            answerButtons[selectedIndex].setAnimation(feedbackMode, -1, false);
                        }
                        break;
                }
            }
            // A button that is not selected but still animating is set back to idle; with two
            // buttons, the other one is reset as well.
            for (int i = 0; i < answerButtons.length; i++) {
                if (selectedIndex != i && answerButtons[i].animation != 0) {
                    answerButtons[i].setAnimation(0, -1, false);
                    if (answerButtons.length > 1) {
                        answerButtons[Math.abs(i - 1)].setAnimation(0, -1, false);
                    }
                }
                answerButtons[i].update(delta);
            }
        }
    }

    private void paintCounters(Graphics g) {
        // Levels 14 and 17 show only the correct count, in the wrong counter's place.
        if (level != 14 && level != 17) {
            // Canvases under 132 px shift the wrong digits 8 px left and the correct group further
            // left.
            if (SoundCanvas.getCanvasWidth() < 132) {
                wrongIcon.paint(g, wrongIconX, wrongIconY);
                paintDigits(g, wrongCount, wrongX - 8, wrongY, 3);
                correctIcon.paint(g, correctIconX - 24, correctIconY);
                paintDigits(g, correctCount, correctX - 32, correctY, 3);
                return;
            }
            wrongIcon.paint(g, wrongIconX, wrongIconY);
            paintDigits(g, wrongCount, wrongX, wrongY, 3);
            correctIcon.paint(g, correctIconX, correctIconY);
            paintDigits(g, correctCount, correctX, correctY, 3);
            return;
        }
        correctIcon.paint(g, wrongIconX, wrongIconY);
        paintDigits(g, correctCount, wrongX, wrongY, 3);
    }

    private void paintDigits(Graphics g, int value, int x, int y, int digits) {
        int number = value;
        int spacing = 0;
        // Canvases under 128 px shift the group left by digits - 1 and add 1 px between digits.
        if (SoundCanvas.getCanvasWidth() < 128) {
            x -= 1 + (digits - 2);
            spacing = 1;
        }
        // Digits beyond the requested count are dropped, so with 3 digits 1234 shows 234 and 7
        // shows 007.
        int thousands = number / 1000;
        int belowThousand = number - thousands * 1000;
        int hundreds = belowThousand / 100;
        int belowHundred = belowThousand - hundreds * 100;
        int tens = belowHundred / 10;
        int ones = belowHundred - tens * 10;
        if (digits > 3) {
            scoreDigits.setFrame(thousands);
            scoreDigits.paint(g, x, y);
            x += scoreDigits.getWidth() + spacing;
        }
        if (digits > 2) {
            scoreDigits.setFrame(hundreds);
            scoreDigits.paint(g, x, y);
            x += scoreDigits.getWidth() + spacing;
        }
        scoreDigits.setFrame(tens);
        scoreDigits.paint(g, x, y);
        int lastX = x + (scoreDigits.getWidth() + spacing);
        scoreDigits.setFrame(ones);
        scoreDigits.paint(g, lastX, y);
    }

    private int paintTitle(Graphics g, int y, boolean showLast) {
        // Returns the y below the title, the optional last-score line and an 8 px gap. The line's
        // space is reserved even when showLast is false, and titleLines must be set.
        if (titleIcon != null) {
            titleIcon.paint(g, originX + (panelWidth >> 1), y + (titleIcon.getHeight() >> 1));
            y += titleIcon.getHeight() + 8;
        }
        paintLines(g, titleLines, font, originX + (panelWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
        int bottom = y + (font.getHeight() * titleLines.length + 8);
        if (showLast) {
            int last = 0;
            // The last score is the final entry before the first -1 in the previous test's row, so
            // GameData.stageStep must be at least 1.
            int[] scores = GameData.scoreGrid[GameData.stageStep - 1];
            // For a row of {55, 62, -1, -1, -1}, the last score is 62.
            for (int i = 0; i < scores.length && scores[i] != -1; i++) {
                last = scores[i];
            }
            font.drawString(g, new StringBuffer().append(SoundCanvas.getString(314)).append(": ").append(last).append("%").toString(),
                    originX + (panelWidth >> 1), bottom, Graphics.TOP | Graphics.HCENTER);
        }
        return bottom + font.getHeight() + 8;
    }

    private int paintLevelList(Graphics g, int y, boolean showMarker) {
        // Centres four badges 1 px apart. With the marker, the arrow sits over the badge of step
        // stageStep - 1 and pushes the badges down by one arrow height.
        int step = GameData.badges[0].getWidth() + 1;
        int x = originX + (panelWidth - (step << 2) >> 1) + GameData.badges[0].getPivotX();
        int iconY = y + (GameData.badges[0].getHeight() >> 1);
        if (showMarker) {
            int markerY = iconY - MenuList.downArrow.getHeight();
            MenuList.downArrow.paint(g, x + step * (GameData.stageStep - 1), markerY);
            iconY = markerY + (MenuList.downArrow.getHeight() << 1);
        }
        for (int i = 0; i < 4; i++) {
            GameData.badges[i].paint(g, x + step * i, iconY);
        }
        return iconY + GameData.badges[0].getHeight();
    }

    // Maps a score onto 0..100 using the level's four thresholds, 25 points per band.
    private static int calcProgress(int value) {
        // Each band is linear between its thresholds. On level 0 (100, 150, 175, 200), a score of
        // 120 gives 25 + 20 * 25 / 50 = 35. Above the fourth threshold the last band keeps rising,
        // so 250 gives 150; paintLineChart clamps such values to 100.
        int progress;
        if (value <= 0) {
            progress = 0;
        } else if (value <= levelThresholds[level * 4]) {
            progress = value * 25 / levelThresholds[level * 4];
        } else if (value <= levelThresholds[level * 4 + 1]) {
            progress = (value - levelThresholds[level * 4]) * 25 / (levelThresholds[level * 4 + 1] - levelThresholds[level * 4]);
            progress += 25;
        } else if (value <= levelThresholds[level * 4 + 2]) {
            progress = (value - levelThresholds[level * 4 + 1]) * 25 / (levelThresholds[level * 4 + 2] - levelThresholds[level * 4 + 1]);
            progress += 50;
        } else {
            progress = (value - levelThresholds[level * 4 + 2]) * 25 / (levelThresholds[level * 4 + 3] - levelThresholds[level * 4 + 2]);
            progress += 75;
        }
        return progress;
    }

    /**
     * Returns the sound id for the current screen: the result sounds that changeState plays for
     * states 9 and 8, or otherwise the intro music. In that last case it also marks the intro
     * music as started, so tick's intro state does not start it again.
     */
    public final int getStateSound() {
        if (slotStates[slot] == 9) {
            if (GameData.testMode) {
                return 65553;
            }
            return 65552;
        }
        if (slotStates[slot] == 8) {
            if (rank == 3) {
                return 65555;
            }
            return 65554;
        }
        introMusicStarted = true;
        return 65550;
    }
}
