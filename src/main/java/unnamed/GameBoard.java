/*
 * Runs a match-three puzzle on an 8x8 board whose gem types live in a flat 64-entry row-major
 * array, drawing everything through a shared BufferedCanvas. loadResources must run first, because
 * it creates the meters, score board, sounds, font and the Random that rerollGem needs;
 * shuffleGrid then fills the board. Input flows from handleKey into selectGem, which starts a
 * sprite swap that updateSwap animates frame by frame before it calls swapGems, findMatches and
 * resolveMatches. Runs are recorded as Connector entries in chains, animated by drawClears and
 * credited by applyScore. Timers, boosts to currentRate and isLevelFinished drive level
 * progression.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The game played on a GameScreen: an 8x8 board of 20 px cells drawn from (45,45) on a 240x320
 * canvas, with timers, score and level progression.
 */
public final class GameBoard {
    /**
     * Every draw call in this class goes through this canvas, which the constructor supplies.
     */
    public BufferedCanvas canvas;

    /**
     * Level clock: loaded with levelSpeed seconds, and isLevelFinished acts only once it reports
     * empty.
     */
    public Meter countdown;
    /**
     * Combo window: loaded with moveDelay, and when it is empty drawBoard and applyScore drop the
     * combo values back to 1.
     */
    public Meter moveTimer;
    public ScoreBoard score;
    /**
     * Connector entries found by findMatches pile up here across scans until drawClears empties
     * the vector at the end of the clear animation; unloadResources also empties it.
     */
    public Vector chains;

    /**
     * All four clips are loaded in loadResources and released in unloadResources; click plays in
     * beat, wrong on a failed swap, combo on a successful swap, and bonus in bonusTick.
     */
    public SoundClip bonusSound;
    public SoundClip wrongSound;
    public SoundClip comboSound;
    public SoundClip clickSound;

    /**
     * gemImages is indexed by gem type 0..7; the two 20x20 frame strips are the overlays
     * drawClears paints over matched cells.
     */
    public BlockImages gemImages;
    public BlockImages fadeInFrames;
    public BlockImages attackFrames;

    public BitmapFont font;

    /**
     * Cursor cell, always 0..7 on each axis because handleKey wraps at the edges; the select pair
     * holds the cell chosen by the first FIRE press.
     */
    public int cursorCol = 0;
    public int cursorRow = 0;
    public int selectCol = 0;
    public int selectRow = 0;

    /**
     * The two cursor frames alternate while a cell is selected; dimTile is drawn over empty (-1)
     * cells and under gems in flight during a swap.
     */
    public Image cursorImage;
    public Image cursorFrameA;
    public Image cursorFrameB;
    public Image backgroundEven;
    public Image backgroundOdd;
    public Image pauseImage;
    public Image gameOverImage;
    public Image dimTile;

    // 8x8 board of gem types, row-major; -1 marks an empty cell
    private int[] gemGrid = new int[64];
    /**
     * Pixel position of cell (0,0); cell (c,r) is drawn at (c*20+45, r*20+45), so cell (7,7) sits
     * at 185,185 and the board spans x and y 45..204.
     */
    private int originX = 45;
    private int originY = 45;

    /**
     * Counts drawCursor frames while selecting; animTick % 20 below 10 picks the first cursor
     * frame.
     */
    public int animTick;
    /**
     * True between the first and second FIRE press.
     */
    private boolean selecting;
    /**
     * True while updateSwap animates; handleKey ignores every key meanwhile.
     */
    private boolean swapping;
    /**
     * Set by findMatches when any run is found and cleared by drawClears; input and cursor drawing
     * are suppressed while it is true.
     */
    private boolean clearing;
    /**
     * Set by a successful resolveMatches and consumed once by applyScore.
     */
    private boolean matchPending;

    /**
     * drawHud uses currentRate as milliseconds per frame. Each sound boost raises it by a third,
     * and updateRate puts it back to baseRate once more than rateResetDelay ms have passed since
     * rateResetTime.
     */
    public int currentRate;
    public int baseRate;

    /**
     * Anchor cell and direction of the most recent run recorded by findMatches; the direction
     * stays 4 when a scan finds nothing.
     */
    public int matchDirection;
    public int matchIndex;
    /**
     * clearStep indexes the overlay frame strips; clearTick counts drawClears calls and paces
     * clearStep. clearTick is never reset, so it keeps counting across clears.
     */
    public int clearStep;
    public int clearTick = 1;
    /**
     * Direction of the last cursor move (0 left, 1 right, 2 up, 3 down); updateSwap animates
     * horizontally for 0/1 and vertically for 2/3. The value 4 marks the idle state after a swap.
     */
    public int swapState;
    /**
     * Recomputed from the cursor cell by each drawCursor call; selectGem copies it into the select
     * pair when the selection toggles.
     */
    public int cursorPixelX;
    public int cursorPixelY;
    public int selectPixelX;
    public int selectPixelY;
    /**
     * Current pixel positions of the two sprites in flight; all four are zeroed when a swap
     * completes.
     */
    public int swapFromX = 0;
    public int swapToX = 0;
    public int swapFromY = 0;
    public int swapToY = 0;
    /**
     * matchCount is the number of runs found minus the connectors that resolveMatches deactivates,
     * and it is 0 again whenever resolveMatches returns. lastMatchCount keeps the count for
     * applyScore.
     */
    public int matchCount = 0;
    public int lastMatchCount = 0;
    /**
     * comboMultiplier rises by one per scored match while moveTimer still runs; comboCount becomes
     * the size of chains when a clear finishes.
     */
    public int comboMultiplier = 1;
    public int comboCount = 1;
    /**
     * Feeds rerollGem; shuffleGrid uses its own local Random instead.
     */
    public Random random;
    /**
     * Toggled by the 0 key; it blocks only cursor moves and FIRE, not the toggle itself.
     */
    public boolean paused;
    public int level;
    public int levelSpeed;
    /**
     * Seconds shown on the HUD, decremented in drawHud separately from the countdown meter.
     */
    public double timeLeft;
    public int levelTarget;
    /**
     * Points still needed this level: applyScore lowers it (never below 0) and bonusTick raises
     * it.
     */
    public int pointsLeft;
    /**
     * Starting value of moveTimer; levelUp shrinks it.
     */
    public int moveDelay;
    /**
     * Latched true by isLevelFinished when time runs out with points still owed.
     */
    public boolean levelFinished;
    public long bonusTime;
    public long beatTime;
    /**
     * Multiplier for each scored run, and the amount bonusTick adds to pointsLeft.
     */
    public int levelBonus;
    public double[] slideRange;
    /**
     * Gates every sound and every currentRate boost.
     */
    public boolean musicOn;
    public long rateResetTime;
    public int rateResetDelay = 1000;
    /**
     * A boost to currentRate happens at most once per boostInterval ms, measured from
     * lastBoostTime.
     */
    public long lastBoostTime;
    public int boostInterval = 2000;

    /**
     * Sets both rates from one value and leaves every other resource null until loadResources
     * runs.
     */
    public GameBoard(final BufferedCanvas bc, final int rate) {
        this.baseRate = rate;
        this.currentRate = rate;
        this.canvas = bc;
        this.musicOn = true;
    }

    /**
     * Paints the full 240x320 background and overlay layers black, repainting after each layer.
     */
    private void clearScreen() {
        this.canvas.setBackgroundColor(0, 0, 0);
        this.canvas.fillBackgroundRect(0, 0, 240, 320);
        this.canvas.restoreBackgroundColor();

        this.canvas.repaint();

        this.canvas.setOverlayColor(0, 0, 0);
        this.canvas.fillOverlayRect(0, 0, 240, 320);
        this.canvas.restoreOverlayColor();

        this.canvas.repaint();
    }

    /**
     * Draws the loading text and a 150 px outlined bar, filling progress pixels of it;
     * loadResources ends at 150, a full bar.
     */
    private void showLoading(final int progress) {
        this.canvas.setBackgroundColor(255, 255, 255);
        this.canvas.drawBackgroundText("Loading...", 90, 100);
        this.canvas.drawBackgroundRect(50, 130, 150, 10);
        this.canvas.fillBackgroundRect(51, 131, progress, 9);

        this.canvas.repaint();

        // Forces the pending repaint to happen now, so the bar shows before the blocking load that
        // follows.
        this.canvas.serviceRepaints();

        try {
            // The 100 ms pause keeps each step visible; an interrupt only shortens it.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Loads images with progress updates, then resets selection and swap state, builds the meters,
     * score board and sounds, and sets level 1 parameters. Calling it again rebuilds all of these.
     */
    public final void loadResources() {
        this.clearScreen();
        this.showLoading(0);

        this.gemImages = new BlockImages();
        this.fadeInFrames = new BlockImages(20, 20, "/images/fadein.png");
        this.attackFrames = new BlockImages(20, 20, "/images/attin.png");

        // One IOException skips every remaining image load, and the catch is silent, so those
        // fields stay null.
        try {
            this.showLoading(10);
            this.cursorImage = Image.createImage("/images/select3.png");
            this.showLoading(15);
            this.cursorFrameA = Image.createImage("/images/select2.png");
            this.showLoading(20);
            this.cursorFrameB = Image.createImage("/images/select4.png");
            this.showLoading(22);
            this.backgroundEven = Image.createImage("/images/bg_2.png");
            this.showLoading(25);
            this.backgroundOdd = Image.createImage("/images/bg_3.png");
            this.showLoading(26);
            this.dimTile = Image.createImage("/images/greyout.png");
            this.showLoading(30);
            this.pauseImage = Image.createImage("/images/pause.png");
            this.showLoading(32);
            Image.createImage("/images/exit.png");
            this.showLoading(35);
            this.gameOverImage = Image.createImage("/images/gameover.png");
            this.showLoading(40);
            Image.createImage("/images/menuimgs/animrect.png");
        } catch (IOException ie) {
        }

        this.cursorPixelX = 0;
        this.cursorPixelY = 0;
        this.selectPixelX = 0;
        this.selectPixelY = 0;
        this.selecting = false;
        // 4 is the idle swapState that updateSwap ignores.
        this.swapState = 4;
        this.clearStep = 0;
        this.moveDelay = 8;

        this.showLoading(45);

        this.countdown = new Meter(this.canvas);
        // 60 seconds on the clock matches levelSpeed below; frameMillis takes currentRate only at
        // this moment.
        this.countdown.setStyle(2, 268435302L, 47, 289);
        this.countdown.frameMillis = this.currentRate;
        this.countdown.setValue(60);

        this.showLoading(50);

        this.moveTimer = new Meter(this.canvas);
        this.moveTimer.setStyle(2, 13421721L, 47, 248);
        this.moveTimer.frameMillis = this.currentRate;
        this.moveTimer.setValue(moveDelay);
        // Reset right after setValue so that the combo window starts from moveDelay.
        this.moveTimer.reset();

        this.score = new ScoreBoard(this.canvas);

        this.chains = new Vector(10);

        this.matchPending = false;
        // Created here rather than in the constructor, so shuffleGrid (through rerollGem) works
        // only after this method.
        this.random = new Random();

        this.showLoading(60);

        this.bonusSound = new SoundClip();
        this.bonusSound.load("/media/penalty.wav");

        this.showLoading(80);

        this.wrongSound = new SoundClip();
        this.wrongSound.load("/media/wrong.wav");

        this.showLoading(110);

        this.comboSound = new SoundClip();
        this.comboSound.load("/media/combo2.wav");

        this.showLoading(130);

        this.clickSound = new SoundClip();
        this.clickSound.load("/media/click.wav");

        this.paused = false;

        // Level 1 needs 100 points within 60 seconds at 5 points per run.
        this.levelTarget = 100;
        this.pointsLeft = this.levelTarget;
        this.level = 1;
        this.levelSpeed = 60;
        this.timeLeft = this.levelSpeed;
        this.levelBonus = 5;
        this.slideRange = new double[2];
        this.slideRange[0] = -45.0D;
        this.slideRange[1] = 285.0D;

        this.showLoading(150);

        this.font = new BitmapFont(this.canvas, "/images/fontstrip.png", 10, 10);
    }

    /**
     * Frees sounds, images, the font and the score board and empties chains; the meters and Random
     * remain. loadResources must run again before the board is drawn, because gemImages and the
     * other image fields are null afterwards.
     */
    public final void unloadResources() {
        this.bonusSound.release();
        this.wrongSound.release();
        this.comboSound.release();
        this.clickSound.release();

        this.cursorImage = null;
        this.cursorFrameA = null;
        this.cursorFrameB = null;
        this.backgroundEven = null;
        this.backgroundOdd = null;
        this.pauseImage = null;
        this.gameOverImage = null;
        this.dimTile = null;

        this.gemImages.clear();
        this.fadeInFrames.clear();
        this.attackFrames.clear();

        this.gemImages = null;
        this.fadeInFrames = null;
        this.attackFrames = null;

        this.font.release();
        this.font = null;

        this.score.release();
        this.score = null;

        this.chains.removeAllElements();

        System.gc();
    }

    /**
     * Meant to be polled every frame; it only undoes boosts and never raises the rate.
     */
    public final void updateRate() {
        if (System.currentTimeMillis() - this.rateResetTime > this.rateResetDelay) {
            this.currentRate = this.baseRate;
        }
    }

    /**
     * Gives every cell a type 0..7, then runs one pass of removeInitialMatches over the result.
     */
    public final void shuffleGrid() {
        Random rand = new Random();

        for (int i = 0; i < 64; ++i) {
            this.gemGrid[i] = rand.nextInt(8);
        }

        this.removeInitialMatches();
    }

    /**
     * Draws again until the value differs from the old one, so the cell always changes type; a -1
     * cell takes the first draw.
     */
    private void rerollGem(final int index) {
        int old = this.gemGrid[index];

        while (old == this.gemGrid[index]) {
            this.gemGrid[index] = this.random.nextInt(8);
        }
    }

    public final int getScore() {
        return this.score.score;
    }

    /**
     * Checks each index for three equal values rightward, leftward, upward and downward in the
     * flat array and rerolls all three cells of any hit. Horizontal checks ignore row ends, so
     * cells 7, 8 and 9 count as a run. A neighbour index outside 0..63 throws, and the catch then
     * skips the remaining checks for that index; for i = 0 and 1 the vertical checks never run.
     */
    private void removeInitialMatches() {
        for (int i = 0; i < 64; ++i) {
            try {
                if (this.gemGrid[i] == this.gemGrid[i + 1] && this.gemGrid[i] == this.gemGrid[i + 2]) {
                    this.rerollGem(i);
                    this.rerollGem(i + 1);
                    this.rerollGem(i + 2);
                }

                if (this.gemGrid[i] == this.gemGrid[i - 1] && this.gemGrid[i] == this.gemGrid[i - 2]) {
                    this.rerollGem(i);
                    this.rerollGem(i - 1);
                    this.rerollGem(i - 2);
                }

                if (this.gemGrid[i] == this.gemGrid[i - 8] && this.gemGrid[i] == this.gemGrid[i - 16]) {
                    this.rerollGem(i);
                    this.rerollGem(i - 8);
                    this.rerollGem(i - 16);
                }

                if (this.gemGrid[i] == this.gemGrid[i + 8] && this.gemGrid[i] == this.gemGrid[i + 16]) {
                    this.rerollGem(i);
                    this.rerollGem(i + 8);
                    this.rerollGem(i + 16);
                }
            } catch (ArrayIndexOutOfBoundsException x) {
            }
        }

    }

    /**
     * Even levels use one background and odd levels the other.
     */
    public final void drawBackground() {
        if (this.level % 2 == 0) {
            this.canvas.drawImage(this.backgroundEven, 0, 0);
        } else {
            this.canvas.drawImage(this.backgroundOdd, 0, 0);
        }
    }

    public final void drawPause() {
        this.canvas.drawImage(this.pauseImage, 70, 70);
    }

    public final void resetBeatTimer() {
        this.beatTime = System.currentTimeMillis();
    }

    public final void resetBonusTimer() {
        this.bonusTime = System.currentTimeMillis();
    }

    /**
     * Runs when fewer than 15 seconds remain, points are still owed and more than 1.5 s has passed
     * since the last beat. If the boost interval has also passed, it clicks and raises currentRate
     * by a third, in integer division: 30 becomes 40, while 2 stays 2.
     */
    public final void beat() {
        long currentTime = System.currentTimeMillis();

        if (this.timeLeft < 15.0D && this.pointsLeft > 0 && currentTime - this.beatTime > 1500L) {
            this.beatTime = System.currentTimeMillis();
            if (this.musicOn && this.beatTime - this.lastBoostTime > this.boostInterval) {
                this.clickSound.play();
                this.currentRate += this.currentRate / 3;

                this.lastBoostTime = this.beatTime;
            }
            System.out.println("Beat!");
        }

    }

    /**
     * From level 2 on, every 10 s without a successful match adds levelBonus to the points still
     * needed; resolveMatches restarts this clock on each success.
     */
    public final void bonusTick() {
        long currentTime = System.currentTimeMillis();

        if (this.level > 1 && currentTime - this.bonusTime > 10000L) {
            this.bonusTime = System.currentTimeMillis();
            this.pointsLeft += this.levelBonus;
            this.bonusSound.play();
        }

    }

    public final void drawGameOver() {
        this.canvas.drawImage(this.gameOverImage, 60, 120);
    }

    /**
     * Acts only once the countdown is empty: owed points latch levelFinished, otherwise levelUp
     * refills the countdown so the next call does not level up again.
     */
    public final boolean isLevelFinished() {
        if (this.countdown.isEmpty()) {
            if (this.pointsLeft > 0) {
                this.levelFinished = true;
            } else {
                this.levelUp();
            }
        }

        return this.levelFinished;
    }

    private void levelUp() {
        this.countdown.setStyle(2, 268435302L, 47, 289);
        // The switch uses the level before the increment, so leaving level 2 sets the target 200
        // for level 3. Levels without a case (10-14, 16-19, 21 and up) keep the previous target
        // and bonus.
        switch (this.level++) {
            case 1:
                this.levelTarget = 100;
                this.levelBonus = 5;
                break;

            case 2:
                this.levelTarget = 200;
                this.levelBonus = 10;
                break;

            case 3:
                this.levelTarget = 250;
                this.levelBonus = 20;
                break;

            case 4:
                this.levelTarget = 300;
                this.levelBonus = 30;
                break;

            case 5:
                this.levelTarget = 500;
                this.levelBonus = 50;
                break;

            case 6:
                this.levelTarget = 1000;
                this.levelBonus = 100;
                break;

            case 7:
                this.levelTarget = 2000;
                this.levelBonus = 100;
                break;

            case 8:
                this.levelTarget = 5000;
                this.levelBonus = 100;
                break;

            case 9:
                this.levelTarget = 10000;
                this.levelBonus = 100;
                break;

            case 15:
                this.levelTarget = 15000;
                this.levelBonus = 101;
                break;

            case 20:
                this.levelTarget = 18000;
                this.levelBonus = 100;
                break;
        }

        // Each level-up cuts 3 seconds until the time reaches 30 (60, 57, … 33, 30, ten steps); it
        // then stays at 30 until a level above 15 sets it to 25.
        if (this.levelSpeed >= 33) {
            this.levelSpeed -= 3;
        } else if (this.levelSpeed >= 29 && this.level > 15) {
            this.levelSpeed = 25;
        }

        // moveDelay goes 8, 7, 6, 5 over three level-ups, then drops to 4 and 3 only on levels
        // above 15.
        if (this.moveDelay > 5) {
            --this.moveDelay;
        } else if (this.moveDelay > 3 && this.level > 15) {
            --this.moveDelay;
        }

        this.pointsLeft = this.levelTarget;
        this.countdown.setValue(this.levelSpeed);
        this.timeLeft = this.levelSpeed;
        this.moveTimer.setValue(moveDelay);
        this.score.pending = 0;
        System.out.println("Level up to " + this.level);
        this.drawBackground();
    }

    /**
     * Called each frame; a is the cursor cell, b the selected cell, and the grid data stays
     * unchanged until the sprites meet. Both sprites move 5 px per frame toward each other along
     * the axis given by swapState. Example: selected column 2 (x=85) with cursor column 3 (x=105)
     * gives b < a, so the selected sprite moves right; after four frames it reaches 105 and the
     * swap resolves.
     */
    public final void updateSwap() {
        if (this.swapping) {
            int a = this.cursorRow * 8 + this.cursorCol;
            int b = this.selectRow * 8 + this.selectCol;
            // dimTile covers both cells so that the static gems do not show under the moving
            // sprites.
            this.canvas.drawImage(this.dimTile, this.cursorCol * 20 + this.originX, this.cursorRow * 20 + this.originY);
            this.canvas.drawImage(this.dimTile, this.selectCol * 20 + this.originX, this.selectRow * 20 + this.originY);
            if (this.swapState == 0 || this.swapState == 1) {
                if (b < a) {
                    this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[a]), this.swapFromX -= 5, this.swapFromY);
                    this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[b]), this.swapToX += 5, this.swapToY);
                } else {
                    this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[a]), this.swapFromX += 5, this.swapFromY);
                    this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[b]), this.swapToX -= 5, this.swapToY);
                }

                // Completion is judged by the selected gem's sprite reaching the cursor cell's
                // pixel; cell spacing is 20, a multiple of the 5 px step, so the test lands
                // exactly.
                if (b < a && this.swapToX >= this.cursorCol * 20 + this.originX) {
                    this.swapping = false;
                    this.swapFromX = 0;
                    this.swapToX = 0;
                    this.swapFromY = 0;
                    this.swapToY = 0;
                    this.swapState = 4;
                    // Order matters: the data swap must precede findMatches, and resolveMatches
                    // relies on the matchCount and chains that findMatches leaves behind.
                    this.swapGems();
                    this.findMatches();
                    this.resolveMatches();
                } else if (b > a && this.swapToX <= this.cursorCol * 20 + this.originX) {
                    this.swapping = false;
                    this.swapFromX = 0;
                    this.swapToX = 0;
                    this.swapFromY = 0;
                    this.swapToY = 0;
                    this.swapState = 4;
                    this.swapGems();
                    this.findMatches();
                    this.resolveMatches();
                }
            } else if (this.swapState == 2 || this.swapState == 3) {
                if (b < a) {
                    this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[a]), this.swapFromX, this.swapFromY -= 5);
                    this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[b]), this.swapToX, this.swapToY += 5);
                } else {
                    this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[a]), this.swapFromX, this.swapFromY += 5);
                    this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[b]), this.swapToX, this.swapToY -= 5);
                }

                if (b < a && this.swapToY >= this.cursorRow * 20 + this.originY) {
                    this.swapping = false;
                    this.swapFromX = 0;
                    this.swapToX = 0;
                    this.swapFromY = 0;
                    this.swapToY = 0;
                    this.swapState = 4;
                    this.swapGems();
                    this.findMatches();
                    this.resolveMatches();
                } else if (b > a && this.swapToY <= this.cursorRow * 20 + this.originY) {
                    this.swapping = false;
                    this.swapFromX = 0;
                    this.swapToX = 0;
                    this.swapFromY = 0;
                    this.swapToY = 0;
                    this.swapState = 4;
                    this.swapGems();
                    this.findMatches();
                    this.resolveMatches();
                }
            }
        }

    }

    /**
     * Hidden during a clear; it draws one cursor image (1 px higher) when idle, or blinks both the
     * selected and cursor cells with frames switching every 10 calls.
     */
    public final void drawCursor() {
        if (!this.clearing) {
            this.cursorPixelX = this.cursorCol * 20 + this.originX;
            this.cursorPixelY = this.cursorRow * 20 + this.originY;
            if (!this.selecting) {
                this.canvas.drawImage(this.cursorImage, this.cursorPixelX, this.cursorPixelY - 1);
            } else if (this.animTick++ % 20 < 10) {
                this.canvas.drawImage(this.cursorFrameA, this.selectPixelX, this.selectPixelY);
                this.canvas.drawImage(this.cursorFrameA, this.cursorPixelX, this.cursorPixelY);
            } else {
                this.canvas.drawImage(this.cursorFrameB, this.selectPixelX, this.selectPixelY);
                this.canvas.drawImage(this.cursorFrameB, this.cursorPixelX, this.cursorPixelY);
            }
        }

    }

    /**
     * Converts each flat index to column i % 8 and row i / 8; -1 cells show dimTile.
     */
    public final void drawBoard() {
        int x = 0;
        int y = 0;

        for (int i = 0; i < 64; ++i) {
            x = i % 8;
            y = (i - x) / 8;
            if (this.gemGrid[i] == -1) {
                this.canvas.drawImage(this.dimTile, x * 20 + this.originX, y * 20 + this.originY);
            } else {
                this.canvas.drawImage(this.gemImages.getImage(this.gemGrid[i]), x * 20 + this.originX, y * 20 + this.originY);
            }
        }

        // Repeats the combo reset that applyScore performs, so the HUD shows X1 as soon as the
        // window lapses.
        if (this.moveTimer.isEmpty()) {
            this.comboCount = 1;
            this.comboMultiplier = 1;
        }
    }

    /**
     * Exchanges the two cells' types; resolveMatches calls it a second time to undo a swap that
     * made no run.
     */
    private void swapGems() {
        int b = this.selectRow * 8 + this.selectCol;
        int a = this.cursorRow * 8 + this.cursorCol;
        int tempHue = this.gemGrid[b];
        this.gemGrid[b] = this.gemGrid[a];
        this.gemGrid[a] = tempHue;
    }

    private void resolveMatches() {
        // For each active connector, deactivates every connector that connectsTo reports for it
        // and takes one off matchCount per deactivation.
        for (Enumeration sources = this.chains.elements(); sources.hasMoreElements(); ) {
            Connector source;
            if ((source = (Connector) sources.nextElement()).active) {
                for (Enumeration targets = this.chains.elements(); targets.hasMoreElements(); ) {
                    Connector target = (Connector) targets.nextElement();
                    if (source.connectsTo(target)) {
                        target.deactivate();
                        --this.matchCount;
                    }
                }
            }
        }

        System.out.println("Vector count: " + this.chains.size());
        long currentTime;
        // No run left: clear lastMatchCount, possibly play the wrong sound with a rate boost,
        // restore the board and apply the penalty.
        if (this.matchCount == 0) {
            this.lastMatchCount = 0;
            if (this.musicOn && (currentTime = System.currentTimeMillis()) - this.lastBoostTime > this.boostInterval) {
                this.wrongSound.play();
                this.currentRate += this.currentRate / 3;
                this.lastBoostTime = currentTime;
            }

            // no match: swap back and apply a penalty
            this.swapGems();
            // The penalty scales with the combo: a multiplier of 2 costs 200 points.
            this.score.add(this.comboMultiplier * 100 * -1);
        } else {
            if (this.musicOn && (currentTime = System.currentTimeMillis()) - this.lastBoostTime > this.boostInterval) {
                this.comboSound.play();
                this.currentRate += this.currentRate / 3;
                this.lastBoostTime = currentTime;
            }

            // Marks the move for applyScore and keeps its run count before the reroll loop reuses
            // matchCount.
            this.matchPending = true;
            this.lastMatchCount = this.matchCount;

            // Matched cells are replaced in place by rerolling; each rescan adds connectors for
            // any new runs, which the next pass rerolls too, until a scan finds none.
            do {
                this.matchCount = 0;
                for (Enumeration connectors = this.chains.elements(); connectors.hasMoreElements(); ) {
                    Connector connector;
                    if ((connector = (Connector) connectors.nextElement()).active) {
                        this.rerollGem(connector.index);
                        // Direction picks the other two cells of the run: 0 the two to the left, 1
                        // right, 2 above, 3 below.
                        switch (connector.direction) {
                            case 0:
                                this.rerollGem(connector.index - 1);
                                this.rerollGem(connector.index - 2);
                                break;
                            case 1:
                                this.rerollGem(connector.index + 1);
                                this.rerollGem(connector.index + 2);
                                break;
                            case 2:
                                this.rerollGem(connector.index - 8);
                                this.rerollGem(connector.index - 16);
                                break;
                            case 3:
                                this.rerollGem(connector.index + 8);
                                this.rerollGem(connector.index + 16);
                        }
                    }
                }
                this.findMatches();
            } while (this.matchCount > 0);
            this.bonusTime = System.currentTimeMillis();
        }

    }

    /**
     * Row and column of a flat index: 19 gives row 2, column 3.
     */
    private static int rowOf(final int index) {
        return index / 8;
    }

    private static int columnOf(final int index) {
        return index % 8;
    }

    // Records every run of three; direction 0 = left, 1 = right, 2 = up, 3 = down, 4 = none.
    private void findMatches() {
        // Resets the direction so a scan that finds nothing leaves it at 4. A horizontal run away
        // from the edges is recorded twice, once from its left cell with direction 1 and once from
        // its right cell with direction 0; cells 10-12 give anchors 10 and 12. Any hit also
        // restarts the clear animation.
        this.matchDirection = 4;

        for (int i = 0; i < this.gemGrid.length; ++i) {
            int col = columnOf(i);

            try {
                if (this.gemGrid[i] == this.gemGrid[i + 1] && this.gemGrid[i] == this.gemGrid[i + 2]) {
                    // A rightward run from column 6 or 7 crosses a row end; continue skips it and
                    // also the cell's remaining three checks.
                    if (col == 6 || col == 7) {
                        continue;
                    }

                    this.matchIndex = i;
                    this.matchDirection = 1;
                    this.clearing = true;
                    this.clearStep = 0;
                    ++this.matchCount;
                    this.chains.addElement(new Connector(this.matchIndex, this.matchDirection, 3));
                }

                // As in removeInitialMatches, an index outside the array throws and the catch ends
                // all checks for that cell.
                if (this.gemGrid[i] == this.gemGrid[i - 1] && this.gemGrid[i] == this.gemGrid[i - 2]) {
                    if (col == 0 || col == 1) {
                        continue;
                    }

                    this.matchIndex = i;
                    this.matchDirection = 0;
                    this.clearing = true;
                    this.clearStep = 0;
                    ++this.matchCount;
                    this.chains.addElement(new Connector(this.matchIndex, this.matchDirection, 3));
                }

                if (this.gemGrid[i] == this.gemGrid[i - 8] && this.gemGrid[i] == this.gemGrid[i - 16]) {
                    this.matchIndex = i;
                    this.matchDirection = 2;
                    this.clearing = true;
                    this.clearStep = 0;
                    ++this.matchCount;
                    this.chains.addElement(new Connector(this.matchIndex, this.matchDirection, 3));
                }

                if (this.gemGrid[i] == this.gemGrid[i + 8] && this.gemGrid[i] == this.gemGrid[i + 16]) {
                    this.matchIndex = i;
                    this.matchDirection = 3;
                    this.clearing = true;
                    this.clearStep = 0;
                    ++this.matchCount;
                    this.chains.addElement(new Connector(this.matchIndex, this.matchDirection, 3));
                }
            } catch (ArrayIndexOutOfBoundsException x) {
            }
        }
    }

    /**
     * Paints overlay frames over the cells of every active connector, advances clearStep at a
     * paced rate, and ends the clear by emptying chains.
     */
    public final void drawClears() {
        int holdFrames = 0;
        int row = 0;
        int col;
        // Step 0 waits for clearTick to reach a multiple of 11; later steps advance on every
        // fourth tick, so the clear ends when clearStep reaches 3.
        if (this.clearStep == 0) {
            holdFrames = 10;
        } else {
            holdFrames = 3;
        }

        if (this.clearing) {
            for (Enumeration connectors = this.chains.elements(); connectors.hasMoreElements(); ) {
                Connector connector;
                if ((connector = (Connector) connectors.nextElement()).active) {
                    // The -1 shifts each overlay one pixel up and to the left.
                    col = connector.index % 8;
                    // Converts the anchor index to pixel coordinates; matchRow and matchCol below
                    // give the same cell through the helpers.
                    row = (connector.index - col) / 8;
                    int offsetX = col * 20 + this.originX - 1;
                    int offsetY = row * 20 + this.originY - 1;
                    int matchRow = rowOf(connector.index);
                    int matchCol = columnOf(connector.index);
                    switch (connector.direction) {
                        // Each case draws the anchor cell and up to two more cells toward the
                        // run's direction, stopping at the board edge; a leftward run anchored at
                        // column 1 gets only two overlays.
                        case 0:
                            // Steps above 6 use fadeInFrames offset by holdFrames; lower steps use
                            // attackFrames indexed by clearStep.
                            if (this.clearStep > 6) {
                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY);
                                if (matchCol == 0) {
                                    break;
                                }

                                if (matchCol == 1) {
                                    this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX - 20, offsetY);
                                    break;
                                }

                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX - 20, offsetY);
                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX - 40, offsetY);
                            } else {
                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY);
                                if (matchCol == 0) {
                                    break;
                                }

                                if (matchCol == 1) {
                                    this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX - 20, offsetY);
                                    break;
                                }

                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX - 20, offsetY);
                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX - 40, offsetY);
                            }
                            break;
                        case 1:
                            if (this.clearStep > 6) {
                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY);
                                if (matchCol == 7) {
                                    break;
                                }

                                if (matchCol == 6) {
                                    this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX + 20, offsetY);
                                    break;
                                }

                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX + 20, offsetY);
                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX + 40, offsetY);
                            } else {
                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY);
                                if (matchCol == 7) {
                                    break;
                                }

                                if (matchCol == 6) {
                                    this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX + 20, offsetY);
                                    break;
                                }

                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX + 20, offsetY);
                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX + 40, offsetY);
                            }
                            break;
                        case 2:
                            if (this.clearStep > 6) {
                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY);
                                if (matchRow == 0) {
                                    break;
                                }

                                if (matchRow == 1) {
                                    this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY - 20);
                                    break;
                                }

                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY - 20);
                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY - 40);
                            } else {
                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY);
                                if (matchRow == 0) {
                                    break;
                                }

                                if (matchRow == 1) {
                                    this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY - 20);
                                    break;
                                }

                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY - 20);
                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY - 40);
                            }
                            break;
                        case 3:
                            if (this.clearStep > 6) {
                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY);
                                if (matchRow == 7) {
                                    break;
                                }

                                if (matchRow == 6) {
                                    this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY + 20);
                                    break;
                                }

                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY + 20);
                                this.canvas.drawImage(this.fadeInFrames.getImage(this.clearStep - holdFrames), offsetX, offsetY + 40);
                            } else {
                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY);
                                if (matchRow == 7) {
                                    break;
                                }

                                if (matchRow == 6) {
                                    this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY + 20);
                                    break;
                                }

                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY + 20);
                                this.canvas.drawImage(this.attackFrames.getImage(this.clearStep), offsetX, offsetY + 40);
                            }
                    }
                }
            }

            // The step advances only on calls where clearTick is a multiple of holdFrames + 1.
            if (this.clearTick++ % (holdFrames + 1) == 0) {
                ++this.clearStep;
            }

            if (this.clearStep == holdFrames) {
                System.out.println("Vector count: " + this.chains.size());
                this.clearing = false;
                this.clearStep = 0;
                // The size still counts deactivated connectors, because nothing removes them
                // before this point.
                this.comboCount = this.chains.size();
                this.chains.removeAllElements();
            }
        }

    }

    /**
     * Does nothing unless a match is pending and clears the flag, so each move scores once. Points
     * equal levelBonus × comboMultiplier × comboCount × lastMatchCount. Example: bonus 5,
     * multiplier 1 raised to 2, comboCount 2, two runs gives 5·2·2·2 = 40 added to the score and
     * taken from pointsLeft.
     */
    public final void applyScore() {
        if (!this.matchPending) {
            return;
        }

        this.matchPending = !this.matchPending;
        // When the combo window has lapsed, both factors reset to 1 before scoring.
        if (this.moveTimer.isEmpty()) {
            this.comboCount = 1;
            this.comboMultiplier = 1;
            this.score.add(this.levelBonus * this.comboMultiplier * this.comboCount * this.lastMatchCount);
            this.pointsLeft -= this.levelBonus * this.comboMultiplier * this.comboCount * this.lastMatchCount;
        } else {
            this.score.add(this.levelBonus * ++this.comboMultiplier * this.comboCount * this.lastMatchCount);
            this.pointsLeft -= this.levelBonus * this.comboMultiplier * this.comboCount * this.lastMatchCount;
        }

        if (this.pointsLeft < 0) {
            this.pointsLeft = 0;
        }

        // Restyles the combo meter after scoring.
        this.moveTimer.setStyle(2, 16724787L, 47, 248);
    }

    public final void drawHud() {
        // Subtracts currentRate/1000 seconds per call: at 50 ms a frame, 0.05 s, or 20 calls per
        // second of game time.
        this.timeLeft -= 1.0D / (1000.0D / this.currentRate);
        this.font.drawText("X" + Integer.toString(this.comboMultiplier), 204, 245);
        this.font.drawText(Integer.toString(this.level), 20, 287);
        // The cast truncates, so 14.9 seconds shows as 14.
        this.font.drawText(Integer.toString((int) this.timeLeft), 209, 287);
        this.font.drawText(Integer.toString(this.pointsLeft), 65, 267);
    }

    public final void drawMeters() {
        this.countdown.draw();
        this.moveTimer.draw();
        this.score.drawScore(130, 267);
    }

    /**
     * Ignores all keys while a swap animates or a clear runs.
     */
    public final void handleKey(final int keyCode) {
        if (!this.swapping) {
            if (!this.clearing) {
                // The '0' key toggles pause only when it maps to no game action.
                switch (this.canvas.getGameAction(keyCode)) {
                    // Game action 0 means the key maps to no action.
                    case 0:
                        switch (keyCode) {
                            case Canvas.KEY_NUM0:
                                this.paused = !this.paused;
                            default:
                                break;
                        }
                        break;
                    // Arrow keys wrap the cursor from 0 to 7 and back, and record their direction
                    // in swapState for the next swap; the inner swapping checks always pass here
                    // because of the outer test.
                    case Canvas.UP:
                        if (this.paused) {
                            break;
                        }

                        if (!this.swapping && this.cursorRow > 0) {
                            --this.cursorRow;
                        } else if (!this.swapping && this.cursorRow == 0) {
                            this.cursorRow = 7;
                        }

                        this.swapState = 2;
                        break;
                    case Canvas.LEFT:
                        if (this.paused) {
                            break;
                        }

                        if (!this.swapping && this.cursorCol > 0) {
                            --this.cursorCol;
                        } else if (!this.swapping && this.cursorCol == 0) {
                            this.cursorCol = 7;
                        }

                        this.swapState = 0;
                        break;
                    default:
                        break;
                    case Canvas.RIGHT:
                        if (this.paused) {
                            break;
                        }

                        if (!this.swapping && this.cursorCol < 7) {
                            ++this.cursorCol;
                        } else if (!this.swapping && this.cursorCol == 7) {
                            this.cursorCol = 0;
                        }

                        this.swapState = 1;
                        break;
                    case Canvas.DOWN:
                        if (this.paused) {
                            break;
                        }

                        if (!this.swapping && this.cursorRow < 7) {
                            ++this.cursorRow;
                        } else if (!this.swapping && this.cursorRow == 7) {
                            this.cursorRow = 0;
                        }

                        this.swapState = 3;
                        break;
                    // FIRE either starts a selection or completes or cancels one in selectGem.
                    case Canvas.FIRE:
                        if (this.paused) {
                            break;
                        }

                        this.selectGem();
                }

            }
        }
    }

    /**
     * The first press stores the cursor cell. The second press cancels on a diagonal or the same
     * cell, and otherwise starts a swap between any two cells in the same row or column, not only
     * neighbours. Example: selected (2,3) and cursor (5,3) start sprites at x=145 and x=85, which
     * meet after 12 frames.
     */
    private void selectGem() {
        if (this.selecting) {
            if (this.selectCol != this.cursorCol && this.selectRow != this.cursorRow) {
                System.out.println("Illegal move on the diagonal!");
                this.selecting = !this.selecting;
                // Each cancel path toggles selecting off and syncs the select pixels, just as the
                // normal path does at the end.
                this.selectPixelX = this.cursorPixelX;
                this.selectPixelY = this.cursorPixelY;
                return;
            }

            if (this.selectCol == this.cursorCol && this.selectRow == this.cursorRow) {
                this.selecting = !this.selecting;
                this.selectPixelX = this.cursorPixelX;
                this.selectPixelY = this.cursorPixelY;
                System.out.println("Same box clicked!");
                return;
            }

            this.swapFromX = this.cursorCol * 20 + this.originX;
            this.swapToX = this.selectCol * 20 + this.originX;
            this.swapFromY = this.cursorRow * 20 + this.originY;
            this.swapToY = this.selectRow * 20 + this.originY;
            // The select pixels still update below, and updateSwap takes over on the next frame.
            this.swapping = true;
        } else {
            this.selectCol = this.cursorCol;
            this.selectRow = this.cursorRow;
        }

        this.selecting = !this.selecting;
        this.selectPixelX = this.cursorPixelX;
        this.selectPixelY = this.cursorPixelY;
    }
}
