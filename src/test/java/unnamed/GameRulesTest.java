/*
 * Checks GameBoard's rules without its loop: a single GameScreen is built once after the MIDlet
 * runtime is up, its thread is never started, and tests call handleKey, updateSwap, applyScore,
 * drawClears and isLevelFinished by hand. The board array is taken once by reflection and
 * rewritten before each test. The game's other state, such as level, score and timers, carries
 * from test to test, so each test sets the fields its sums depend on. ScoreBoard, Connector and
 * HighScoreStore are also checked on their own.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import code.BlockGridMainTest;

/**
 * The rules the jobs rest on, driven through GameBoard's own key handling and frame steps
 * on a game screen whose thread is not started.
 */
public class GameRulesTest {

    static GameScreen screen;
    static GameBoard game;
    static int[] grid;

    @BeforeClass
    public static void loadGame() throws Exception {
        // Starting the MIDlet brings up the emulator runtime; the screen and its 240 by 320 images
        // are then created outside any MIDlet.
        BlockGridMainTest.startMidlet();
        screen = new GameScreen(null, Image.createImage(240, 320), Image.createImage(240, 320), 45);
        game = screen.game;
        game.loadResources();
        Field field = GameBoard.class.getDeclaredField("gemGrid");
        field.setAccessible(true);
        // This is the array the game reads, so writes through grid change the board directly.
        grid = (int[]) field.get(game);
    }

    /** A board with no runs: types 0 to 3, so 5 and 6 stand out. */
    @Before
    public void clearBoard() {
        for (int i = 0; i < 64; i++) {
            // Same run-free pattern as in BlockGridMainTest: horizontal neighbours differ by 1 and
            // vertical ones by 2.
            grid[i] = (i % 8 + 2 * (i / 8)) % 4;
        }
    }

    /** Plays a clear to its end, so that keys are taken again. */
    static void settle() {
        // Forty clear steps are counted on to finish any clear left by the last swap.
        for (int i = 0; i < 40; i++) {
            game.drawClears();
        }
    }

    /** Swaps the cell at (row, col) with its neighbour in the action's direction, then scores. */
    static void swap(int row, int col, int action) {
        settle();
        game.cursorRow = row;
        game.cursorCol = col;
        int fire = screen.getKeyCode(Canvas.FIRE);
        game.handleKey(fire);
        game.handleKey(screen.getKeyCode(action));
        game.handleKey(fire);
        // Eight updateSwap steps play the swap through before applyScore is called.
        for (int i = 0; i < 8; i++) {
            game.updateSwap();
        }
        game.applyScore();
    }

    /** Row 3 reads 5 5 6 5, and the swap makes 5 5 5. */
    static void swapRowRun() {
        grid[24] = 5;
        grid[25] = 5;
        grid[26] = 6;
        grid[27] = 5;
        // Cells 24 to 27 are row 3, columns 0 to 3; the cursor on (3,2) swaps the 6 with the 5 at
        // (3,3).
        swap(3, 2, Canvas.RIGHT);
    }

    /** Column 0 reads 5 5 6 from the top with a 5 beside the 6, and the swap makes 5 5 5. */
    static void swapColumnRun() {
        grid[0] = 5;
        grid[8] = 5;
        grid[16] = 6;
        grid[17] = 5;
        // Cells 0, 8 and 16 are column 0 of rows 0 to 2, and 17 is (2,1); swapping (2,0) right
        // brings that 5 into column 0.
        swap(2, 0, Canvas.RIGHT);
    }

    @Test
    public void connectorsLinkOnlyOppositeFacesOneRunApart() {
        // Linked pairs work both ways: first arguments 20 and 22 with faces 1 and 0, or 20 and 36
        // with faces 3 and 2. Unlinked: equal faces, offsets of 1 or 8, the face-0 end at the
        // lower number, or faces 0 and 2.
        assertTrue(new Connector(20, 1, 3).connectsTo(new Connector(22, 0, 3)));
        assertTrue(new Connector(22, 0, 3).connectsTo(new Connector(20, 1, 3)));
        assertTrue(new Connector(20, 3, 3).connectsTo(new Connector(36, 2, 3)));
        assertTrue(new Connector(36, 2, 3).connectsTo(new Connector(20, 3, 3)));
        assertFalse(new Connector(20, 1, 3).connectsTo(new Connector(22, 1, 3)));
        assertFalse(new Connector(20, 1, 3).connectsTo(new Connector(21, 0, 3)));
        assertFalse(new Connector(22, 0, 3).connectsTo(new Connector(24, 1, 3)));
        assertFalse(new Connector(22, 0, 3).connectsTo(new Connector(20, 2, 3)));
        assertFalse(new Connector(20, 3, 3).connectsTo(new Connector(28, 2, 3)));
    }

    @Test
    public void aRunFoundFromBothEndsCountsOnce() {
        swapRowRun();
        assertEquals(1, game.lastMatchCount);

        clearBoard();
        swapColumnRun();
        assertEquals(1, game.lastMatchCount);

        // A run of four is two overlapping runs of three.
        clearBoard();
        // (2,2) becomes 5 and row 3 reads 5 5 6 5; swapping (2,2) down makes row 3 read 5 5 5 5,
        // counted as runs at columns 0 to 2 and 1 to 3.
        grid[18] = 5;
        grid[24] = 5;
        grid[25] = 5;
        grid[26] = 6;
        grid[27] = 5;
        swap(2, 2, Canvas.DOWN);
        assertEquals(2, game.lastMatchCount);
    }

    @Test
    public void matchesWhileTheMoveTimerRunsRaiseTheMultiplier() {
        // Stale combo values plus a fixed bonus and fixed points left make the sums below
        // independent of earlier tests.
        game.moveTimer.reset();
        game.comboMultiplier = 3;
        game.comboCount = 4;
        game.levelBonus = 5;
        game.pointsLeft = 100;
        int score = game.getScore();
        // With the move timer empty the combo restarts at 1.
        swapRowRun();
        // A gain of 5 is the level bonus alone, so the stale multiplier of 3 and count of 4 played
        // no part.
        assertEquals(score + 5, game.getScore());
        assertEquals(95, game.pointsLeft);
        assertEquals(1, game.comboMultiplier);
        assertFalse(game.moveTimer.isEmpty());

        // The clear leaves comboCount at its connector count; the multiplier grows first.
        settle();
        int combo = game.comboCount;
        assertTrue(combo >= 2);
        clearBoard();
        swapColumnRun();
        assertEquals(2, game.comboMultiplier);
        // The second gain is bonus × multiplier × combo count; with a count of 3 that is 5 × 2 × 3
        // = 30, leaving 95 − 30 = 65 points to go, floored at 0.
        assertEquals(score + 5 + 5 * 2 * combo, game.getScore());
        assertEquals(Math.max(0, 95 - 5 * 2 * combo), game.pointsLeft);
    }

    @Test
    public void theClearFramesCoverEveryCellOfARunOnTheBoard() {
        swapRowRun();
        // Downward from row 0 of column 1, upward from row 7 of column 0.
        game.chains.removeAllElements();
        game.chains.addElement(new Connector(1, 3, 3));
        game.chains.addElement(new Connector(56, 2, 3));
        screen.setBackgroundColor(0, 0, 0);
        screen.fillBackgroundRect(0, 0, 240, 320);
        game.drawClears();
        int[] frame = new int[1];
        int[] cell = new int[1];
        game.attackFrames.getImage(0).getRGB(frame, 0, 1, 5, 5, 1, 1);
        int[][] cells = {{0, 1}, {1, 1}, {2, 1}, {7, 0}, {6, 0}, {5, 0}};
        for (int[] rowCol : cells) {
            // Cell (row, col) is sampled at x = col × 20 + 50, y = row × 20 + 50, so (7,0) is read
            // at (50, 190) and compared with the clear frame's pixel.
            screen.background.getRGB(cell, 0, 1, rowCol[1] * 20 + 50, rowCol[0] * 20 + 50, 1, 1);
            assertEquals(frame[0], cell[0]);
        }
    }

    @Test
    public void aPenaltyIsTakenFromPendingPointsFirst() {
        ScoreBoard board = new ScoreBoard(screen);
        // The asserts trace these steps. +5 sets score and pending to 5. −100 against 5 pending
        // only empties pending. With nothing pending, −1 takes the score to 4 but −2 leaves it at
        // 4. +301 makes 305 with 301 pending, and −100, covered by pending, comes off both.
        board.add(5);
        board.add(-100);
        assertEquals(5, board.score);
        assertEquals(0, board.pending);
        board.add(-1);
        assertEquals(4, board.score);
        board.add(-2);
        assertEquals(4, board.score);
        board.add(301);
        board.add(-100);
        assertEquals(205, board.score);
        assertEquals(201, board.pending);
    }

    @Test
    public void levelsFollowTheirTable() {
        int[] targets = {100, 200, 250, 300, 500, 1000, 2000, 5000, 10000, 10000, 10000, 10000,
                10000, 10000, 15000, 15000, 15000, 15000, 15000, 18000};
        int[] bonuses = {5, 10, 20, 30, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100, 101, 101,
                101, 101, 101, 100};
        int[] speeds = {57, 54, 51, 48, 45, 42, 39, 36, 33, 30, 30, 30, 30, 30, 25, 25, 25, 25, 25,
                25};
        int[] delays = {7, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 3, 3, 3, 3, 3};
        int[][] seen = new int[4][20];
        // Each pass reaches the level's end with no points left, so isLevelFinished moves up
        // instead of finishing. It resets pending from 7 to 0 and sets timeLeft to the new speed.
        // The first pass expects level 2, so the shared game must still be on level 1 when this
        // test starts.
        for (int level = 2; level <= 21; level++) {
            game.pointsLeft = 0;
            game.score.pending = 7;
            game.countdown.reset();
            assertFalse(game.isLevelFinished());
            assertEquals(level, game.level);
            assertEquals(game.levelTarget, game.pointsLeft);
            assertEquals(0, game.score.pending);
            assertEquals(game.levelSpeed, (int) game.timeLeft);
            seen[0][level - 2] = game.levelTarget;
            seen[1][level - 2] = game.levelBonus;
            seen[2][level - 2] = game.levelSpeed;
            seen[3][level - 2] = game.moveDelay;
        }
        assertArrayEquals(targets, seen[0]);
        assertArrayEquals(bonuses, seen[1]);
        assertArrayEquals(speeds, seen[2]);
        assertArrayEquals(delays, seen[3]);

        // Points still left when the countdown ends finish the game on that level.
        game.countdown.reset();
        assertTrue(game.isLevelFinished());
        assertEquals(21, game.level);
    }

    @Test
    public void aScoreThatDoesNotParseLeavesTheTableAsItWas() {
        HighScoreStore store = new HighScoreStore();
        store.open();
        store.addScore("ABC 40");
        try {
            // The letter O in 4O makes the score fail to parse, and the store read afterwards
            // shows the failed add wrote nothing.
            store.addScore("ABC 4O");
            fail("stored an entry with no score");
        } catch (NumberFormatException expected) {
        }
        store.close();
        HighScoreStore read = new HighScoreStore();
        read.open();
        read.loadScores();
        read.close();
        assertArrayEquals(new Object[] {"ABC 40"}, read.scores.toArray());
    }
}
