/*
 * Runs one game on its own thread. After the board is loaded and shuffled, each frame draws,
 * updates the game, handles keys and repaints, then sleeps to hold the frame time passed in. Keys
 * arrive on the UI thread through keyPressed, which only stores the code and a pending flag; the
 * game thread acts on them once per frame. Quitting from pause, from the demo notice or from a
 * finished level stops the loop and goes to name entry if the score is above zero, otherwise to
 * the menu. The screen then releases the board and its buffers.
 */
package unnamed;

import code.BlockGridMain;

import javax.microedition.lcdui.Image;

/**
 * This class forms the in-play game screen, which
 * contains and initialises nearly all game components.
 * Apart from the key input handler and the run methods, the drawing and
 * game logic of in-play items is handled by the GameBoard class.
 *
 */
public final class GameScreen extends BufferedCanvas implements Runnable {

    public BlockGridMain app;
    public GameBoard game;
    public Thread thread;
    private boolean running = false;
    public int frameMillis;
    public int keyCode;
    public boolean keyPending;
    public int tickCount;
    public BitmapFont font;
    public boolean demoMode = true;
    public boolean demoShown = false;
    /**
     * Milliseconds after construction at which the demo notice replaces play (two minutes), and at
     * which keys are read again (ten seconds later).
     */
    public long demoDelay = 120000;
    public long demoEndDelay = 130000;
    /**
     * Construction time; the frame loop's local startTime shadows it.
     */
    public long startTime;

    public GameScreen(BlockGridMain app, Image frontBuffer, Image backBuffer, int frameMillis) {
        super(frontBuffer, backBuffer);

        this.frameMillis = frameMillis;
        game = new GameBoard(this, frameMillis);
        this.app = app;
        font = new BitmapFont(this, "/images/fontstrip.png", 10, 10);
        startTime = System.currentTimeMillis();


    }

    /**
     *Launches the thread
     */
    public final void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }

    }

    private void stopRunning() {
        running = false;

    }

    public synchronized final void run() {
        try {
            game.loadResources();
            game.shuffleGrid();
            game.drawBackground();
            game.resetBonusTimer();
            game.resetBeatTimer();
        } catch (OutOfMemoryError e) {
            app.notifyDestroyed();
            return;
        }

        while (( Thread.currentThread() == thread) && running) {
            int timer = 0;

            long startTime = System.currentTimeMillis();

            long currentTime = 0l;

            if (demoMode) {
                // Elapsed time since construction; once it passes demoDelay, every frame draws
                // only the notice and skips the game logic.
                if ((currentTime = startTime - this.startTime) > demoDelay) {
                    demoShown = true;
                    fillOverlayColor(0xFFFFFF);
                    font.drawText("Thank you for playing", 10, 30);
                    font.drawText("this demo", 70, 60);
                    font.drawText("Please visit", 55, 110);
                    font.drawText("www studio example", 45, 140);
                    font.drawText("to purchase the", 40, 170);
                    font.drawText("full version", 55, 200);
                    repaint();
                    if (tickCount++%10 == 0) {
                        System.gc();
                    }
                    // Keys are read only after demoEndDelay; a key pressed earlier stays pending
                    // and is handled then.
                    if (currentTime  > demoEndDelay) {
                        handleInput();
                    }

                    long endTime = System.currentTimeMillis();
                    timer = (int)(endTime - startTime);



                    if (timer < frameMillis) {
                        try {
                            Thread.sleep(frameMillis - timer);
                        } catch (InterruptedException e) {
                        }
                    }



                    continue;
                }
            }


            if (game.isLevelFinished()) {
                game.drawGameOver();
                game.drawMeters();
            } else if (game.paused) {
                game.drawPause();
            } else {
                game.drawBoard();
                game.drawCursor();
                game.updateSwap();
                game.applyScore();
                game.drawMeters();
                game.drawHud();
                game.drawClears();
                game.bonusTick();
                game.beat();

            }

            handleInput();

            repaint();
            // Garbage collection runs on every tenth frame, when tickCount is 0, 10, 20 and so on.
            if (tickCount++%10 == 0) {
                System.gc();
            }
            game.updateRate();

            long endTime = System.currentTimeMillis();
            timer = (int)(endTime - startTime);



            // Sleeps for the rest of the frame: with frameMillis 45 and 30 ms of work it sleeps 15
            // ms, and a frame over budget does not sleep.
            if (timer < frameMillis) {
                try {
                    Thread.sleep(frameMillis - timer);
                } catch (InterruptedException e) {
                }
            }

        }
        release();
    }

    public final void setSoundEnabled(boolean enabled) {
        game.musicOn = enabled;
    }

    public final void keyPressed(int keyCode) {

        // Only the last key pressed before the next frame is kept.
        this.keyCode = keyCode;
        keyPending = true;


    }

    public final void keyReleased(int keyCode) {
    }

    public final void release() {
        game.unloadResources();
        game = null;
        super.dispose();
        System.gc();
    }

    private void handleInput() {
        if (keyPending) {
            // Cleared before the key is acted on, so a key pressed meanwhile waits for the next
            // frame.
            keyPending = false;

            // getGameAction returns 0 for keys with no game action, so only keys that have one end
            // a paused game or the demo notice.
            if ((game.paused || demoShown) && getGameAction(keyCode) != 0) {
                stopRunning();

                if (game.getScore() > 0) {
                    app.showTextEntry(game.getScore());
                } else {
                    app.showMain();
                }

                return;
            } else {
                game.handleKey(keyCode);

                // If this key finished the level, the loop is stopped and the next screen is shown
                // during this same frame.
                if (game.levelFinished) {
                    stopRunning();
                    if (game.getScore() > 0) {
                        app.showTextEntry(game.getScore());
                    } else {
                        app.showMain();

                    }

                }

                return;
            }


        }
    }
}
