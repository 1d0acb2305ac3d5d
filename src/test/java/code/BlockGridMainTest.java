/*
 * Drives the whole MIDlet end to end under MicroEmulator's headless runner, with a new MIDlet
 * started before each test. Keys reach the Displayable that Display currently shows in one of two
 * ways: through Canvas.keyPressed by reflection (press), or through GameScreen's own keyPressed
 * followed by waits on the game loop (play). The screens run their own loops, so every check goes
 * through waitFor, which polls the screens' fields from the test thread. Tests write GameBoard,
 * score and clock fields to set up boards and times, then assert on what the loops did with them.
 * The teardown stops the shown screen's loop before the next test starts another MIDlet.
 */
package code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameScreen;
import unnamed.GameBoard;
import unnamed.HighScoreStore;
import unnamed.InstructionsScreen;
import unnamed.MenuScreen;
import unnamed.NameEntryScreen;
import unnamed.ScoresScreen;

/**
 * One test a job: the MIDlet runs in MicroEmulator headless (in-memory record store), and keys
 * go to the screen that Display shows, with the key codes its getGameAction maps.
 */
public class BlockGridMainTest {

    /**
     * Key code of the 0 key (Canvas.KEY_NUM0 is 48), sent as a raw code because pausing has no
     * game action of its own.
     */
    static final int PAUSE_KEY = 48;

    BlockGridMain midlet;

    /** Starts the MIDlet in MicroEmulator headless and returns it. */
    public static BlockGridMain startMidlet() {
        // With the system class loader the emulator loads BlockGridMain from the same loader as
        // this test, which the cast on the next line needs; the cast fails if some other MIDlet is
        // current.
        Headless.main(new String[] {"--appclassloader", "system", "code.BlockGridMain"});
        return (BlockGridMain) MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void start() {
        // Each test gets a new MIDlet and so a newly created first screen.
        midlet = startMidlet();
    }

    /** Ends the current screen's loop, so no screen of this MIDlet runs on into the next test. */
    @After
    public void stop() throws Exception {
        // Skipped when this MIDlet is no longer current, as after the menu's exit in
        // menuMovesTheHighlightAndExits. getField looks the field up on whichever screen class is
        // shown and throws NoSuchFieldException, failing the teardown, if that class has no public
        // field named thread.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            Displayable current = current();
            current.getClass().getField("thread").set(current, null);
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds. The condition is tested before the deadline, so
        // a condition already true returns at once without sleeping, and a timeout fails with the
        // name of what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    <T> T screen(Class<T> type) throws InterruptedException {
        // The screens are switched by their own threads, so the type is awaited first and
        // current() is read again for the cast.
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    MenuScreen menu() throws InterruptedException {
        MenuScreen menu = screen(MenuScreen.class);
        // Waiting for a first frame means the menu's loop is running before a test presses keys on
        // it.
        waitFor("the menu's first frame", () -> menu.frameCount > 0);
        return menu;
    }

    /** Presses the key that the screen maps to a game action. */
    static void press(Canvas screen, int action) throws Exception {
        // keyPressed is protected on Canvas, so it is looked up there and made accessible; invoke
        // still dispatches to the screen's own override. getKeyCode supplies the emulator's code
        // for the action, so no device key codes are written here.
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(screen, screen.getKeyCode(action));
    }

    /** Presses a key on the game screen and waits until the frame that took it has ended. */
    static void play(GameScreen screen, int keyCode) throws InterruptedException {
        // The key is handed over through keyPending. After the loop clears it, the current tick is
        // noted and a change is awaited, so callers assert only after a further frame has ended.
        screen.keyPressed(keyCode);
        waitFor("the game to take the key", () -> !screen.keyPending);
        int frame = screen.tickCount;
        waitFor("the frame to end", () -> screen.tickCount != frame);
    }

    GameScreen startGame() throws Exception {
        // FIRE starts a game only while the highlight is on the start button (index 0), which is
        // why theSoundSettingReachesTheGame moves back up before calling this.
        press(menu(), Canvas.FIRE);
        GameScreen screen = screen(GameScreen.class);
        waitFor("the first game frame", () -> screen.tickCount > 0);
        return screen;
    }

    static Object field(GameBoard game, String name) {
        try {
            // The fields are private, so they are read by reflection; a misspelt or missing name
            // becomes an AssertionError that fails the test.
            Field field = GameBoard.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Leaves a game that has no score: pause, then any key with a game action. */
    void leaveGame(GameScreen screen) throws Exception {
        // Pausing goes through play, so the pause is in effect before FIRE is sent with press.
        play(screen, PAUSE_KEY);
        press(screen, Canvas.FIRE);
        menu();
    }

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception {
        MenuScreen menu = screen(MenuScreen.class);
        waitFor("the splash", () -> menu.startupImage != null);
        // Keys are ignored while the splash shows.
        assertTrue(menu.loading);
        // If this DOWN were taken, the second DOWN below would leave the highlight on 2, not 1.
        press(menu, Canvas.DOWN);
        // The first key taken after the splash moves the highlight.
        while (menu.loading) {
            Thread.yield();
        }
        press(menu, Canvas.DOWN);
        assertSame(menu, menu());
        assertEquals(1, menu.menu.selected);
    }

    @Test
    public void menuMovesTheHighlightAndExits() throws Exception {
        MenuScreen menu = menu();
        // Six DOWNs from 0 stop on 4, the exit button, so the highlight does not wrap past the
        // last item; the four UPs from 3 below likewise stop on 0.
        for (int i = 0; i < 6; i++) {
            press(menu, Canvas.DOWN);
        }
        assertEquals(4, menu.menu.selected);
        assertTrue(menu.exitButton.selected);
        press(menu, Canvas.UP);
        assertEquals(3, menu.menu.selected);
        assertFalse(menu.exitButton.selected);
        assertTrue(menu.soundButton.selected);
        for (int i = 0; i < 4; i++) {
            press(menu, Canvas.UP);
        }
        assertEquals(0, menu.menu.selected);
        assertTrue(menu.startButton.selected);

        for (int i = 0; i < 4; i++) {
            press(menu, Canvas.DOWN);
        }
        // FIRE on exit ends the MIDlet, so another one (or none) is current afterwards, and stop()
        // then skips its teardown.
        press(menu, Canvas.FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aSwapThatMakesARunClearsItAndScores() throws Exception {
        GameScreen screen = startGame();
        GameBoard game = screen.game;
        // This is GameBoard's own array, so writes to it change the live board under the running
        // game loop.
        int[] grid = (int[]) field(game, "gemGrid");
        int right = screen.getKeyCode(Canvas.RIGHT);
        int fire = screen.getKeyCode(Canvas.FIRE);

        // No runs anywhere; swapping cells 2 and 3 of row 0 makes 5 5 5.
        int[] board = new int[64];
        for (int i = 0; i < 64; i++) {
            // Type is (column + 2 × row) mod 4: horizontal neighbours differ by 1 and vertical
            // ones by 2, so no three in a line match; row 0 reads 0 1 2 3 0 1 2 3 and row 1 reads
            // 2 3 0 1 2 3 0 1.
            board[i] = (i % 8 + 2 * (i / 8)) % 4;
        }
        board[0] = 5;
        board[1] = 5;
        board[2] = 6;
        board[3] = 5;
        System.arraycopy(board, 0, grid, 0, 64);
        // Two RIGHTs from column 0 reach column 2, FIRE selects the 6, RIGHT moves to column 3 and
        // FIRE swaps the 6 with the 5 there.
        play(screen, right);
        play(screen, right);
        play(screen, fire);
        play(screen, right);
        play(screen, fire);
        waitFor("the score", () -> game.getScore() > 0);
        // One run of three scores 5 here, and the same 5 comes off the 100 points the level needs.
        assertEquals(5, game.getScore());
        assertEquals(95, game.pointsLeft);
        assertFalse(grid[0] == grid[1] && grid[1] == grid[2]);

        // A swap that makes no run is swapped back and costs 100 times the multiplier.
        waitFor("the clear", () -> !(Boolean) field(game, "clearing"));
        // The board is rewritten only after the clear has finished: cells 4 to 63 get the run-free
        // pattern back and row 0 starts 0 1 2 3.
        System.arraycopy(board, 4, grid, 4, 60);
        grid[0] = 0;
        grid[1] = 1;
        grid[2] = 2;
        grid[3] = 3;
        // With 500 pending, the 100-point penalty is covered by pending points and the score drops
        // from 500 to 400, as aPenaltyIsTakenFromPendingPointsFirst traces.
        game.score.score = 500;
        game.score.pending = 500;
        // The cursor is on column 3 after the first swap; LEFT, FIRE, RIGHT, FIRE swaps the 2 and
        // 3 into 0 1 3 2, which has no run.
        play(screen, screen.getKeyCode(Canvas.LEFT));
        play(screen, fire);
        play(screen, right);
        play(screen, fire);
        waitFor("the penalty", () -> game.getScore() != 500);
        assertEquals(400, game.getScore());
        assertArrayEquals(new int[] {0, 1, 2, 3}, new int[] {grid[0], grid[1], grid[2], grid[3]});

        // A second FIRE on the diagonal, or on the same cell, cancels the selection.
        play(screen, fire);
        play(screen, screen.getKeyCode(Canvas.DOWN));
        play(screen, right);
        play(screen, fire);
        assertFalse((Boolean) field(game, "selecting"));
        play(screen, fire);
        play(screen, fire);
        assertFalse((Boolean) field(game, "selecting"));
        assertFalse((Boolean) field(game, "swapping"));
        assertArrayEquals(new int[] {0, 1, 2, 3}, new int[] {grid[0], grid[1], grid[2], grid[3]});
        assertEquals(400, game.getScore());
    }

    @Test
    public void levelsGoUpWithPointsMetAndEndWithPointsLeft() throws Exception {
        GameScreen screen = startGame();
        GameBoard game = screen.game;
        // With zero points left and an empty countdown, the loop moves the game up a level rather
        // than ending it.
        game.pointsLeft = 0;
        game.countdown.remaining = 0;
        waitFor("level 2", () -> game.level == 2);
        game.pointsLeft = 0;
        game.countdown.remaining = 0;
        waitFor("level 3", () -> game.level == 3);
        // Level 3 needs 200 points at a bonus of 10, matching the table in
        // GameRulesTest.levelsFollowTheirTable, and its countdown has been restarted.
        assertEquals(200, game.levelTarget);
        assertEquals(200, game.pointsLeft);
        assertEquals(10, game.levelBonus);
        assertFalse(game.countdown.isEmpty());

        // Points left when the countdown ends: game over, and a key leads to the menu at 0.
        game.countdown.remaining = 0;
        waitFor("game over", () -> game.levelFinished);
        press(screen, Canvas.FIRE);
        menu();

        // With a score, the key leads to name entry.
        GameScreen second = startGame();
        second.game.score.score = 50;
        second.game.countdown.remaining = 0;
        waitFor("game over", () -> second.game.levelFinished);
        press(second, Canvas.FIRE);
        assertEquals(50, screen(NameEntryScreen.class).total);
    }

    @Test
    public void zeroPausesAndAKeyWhilePausedLeaves() throws Exception {
        GameScreen screen = startGame();
        play(screen, PAUSE_KEY);
        assertTrue(screen.game.paused);
        play(screen, PAUSE_KEY);
        assertFalse(screen.game.paused);
        // Once unpaused, keys move the cursor again: DOWN takes it from row 0 to row 1.
        play(screen, screen.getKeyCode(Canvas.DOWN));
        assertEquals(1, screen.game.cursorRow);
        leaveGame(screen);
    }

    @Test
    public void theDemoEndsPlayAfterTwoMinutes() throws Exception {
        GameScreen screen = startGame();
        // Moving the start time back 121 s puts the elapsed time past two minutes (120000 ms)
        // without waiting for it.
        screen.startTime -= 121000;
        waitFor("the closing message", () -> screen.demoShown);
        // The 200 ms let the loop draw the message before a background pixel at (5, 300) is read;
        // only the low 24 bits are compared, which drops the alpha byte.
        Thread.sleep(200);
        int[] rgb = new int[1];
        screen.background.getRGB(rgb, 0, 1, 5, 300, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);

        // A key soon after the message is not taken and the game screen stays shown; moving the
        // start time back 10 s more lets the game return to the menu with no key pressed.
        press(screen, Canvas.FIRE);
        Thread.sleep(300);
        assertSame(screen, current());
        screen.startTime -= 10000;
        menu();
    }

    @Test
    public void theSoundSettingReachesTheGame() throws Exception {
        MenuScreen menu = menu();
        // Three DOWNs reach the sound button (index 3) and FIRE turns sound off; three UPs return
        // the highlight to start so that startGame's FIRE begins a game.
        for (int i = 0; i < 3; i++) {
            press(menu, Canvas.DOWN);
        }
        press(menu, Canvas.FIRE);
        for (int i = 0; i < 3; i++) {
            press(menu, Canvas.UP);
        }
        GameScreen screen = startGame();
        assertFalse(screen.game.musicOn);

        // The next menu opens on the sound button, showing sound off.
        leaveGame(screen);
        MenuScreen next = menu();
        assertFalse(next.soundOn);
        assertEquals(3, next.menu.selected);
        assertEquals(1, next.soundButton.frame % 2);
    }

    @Test
    public void nameEntryStoresTheNameAndScoreOnce() throws Exception {
        menu();
        // Called directly with a total of 120, so no game has to be played first.
        midlet.showTextEntry(120);
        NameEntryScreen entry = screen(NameEntryScreen.class);
        // For the name to read CBZ: DOWN at A leaves it, two UPs make the first letter C, LEFT
        // then three RIGHTs leave the cursor on the third letter, thirty UPs there stop at Z, and
        // LEFT then UP make the middle letter B.
        press(entry, Canvas.DOWN);
        press(entry, Canvas.UP);
        press(entry, Canvas.UP);
        press(entry, Canvas.LEFT);
        for (int i = 0; i < 3; i++) {
            press(entry, Canvas.RIGHT);
        }
        for (int i = 0; i < 30; i++) {
            press(entry, Canvas.UP);
        }
        press(entry, Canvas.LEFT);
        press(entry, Canvas.UP);
        waitFor("the name drawn", () -> "CBZ".equals(entry.name));
        // The second FIRE must not store the entry again; the store read at the end holds CBZ 120
        // only once.
        press(entry, Canvas.FIRE);
        press(entry, Canvas.FIRE);
        menu();

        // FIRE pressed while the drawing thread is part way through the letters stores the
        // whole name that was last drawn.
        NameEntryScreen drawing = new NameEntryScreen(midlet, null, midlet.frontBuffer,
                midlet.backBuffer);
        // A second screen is built by hand with a Graphics wrapper that presses FIRE from inside
        // drawing, at the drawImage call with x of 108 once a name has been set and before it is
        // submitted.
        drawing.total = 90;
        Graphics graphics = drawing.bgGraphics;
        drawing.bgGraphics = new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                if (x == 108 && drawing.name != null && !drawing.submitted) {
                    drawing.keyPressed(drawing.getKeyCode(Canvas.FIRE));
                }
                // These four calls are forwarded, so the frame is still drawn on the screen's real
                // background Graphics.
                graphics.drawImage(image, x, y, anchor);
            }
            public void fillRect(int x, int y, int width, int height) {
                graphics.fillRect(x, y, width, height);
            }
            public int getColor() {
                return graphics.getColor();
            }
            public void setColor(int rgb) {
                graphics.setColor(rgb);
            }
        };
        // run() is called directly on the test thread, so the whole loop, including the FIRE sent
        // from the wrapper, happens before the store is read.
        drawing.thread = Thread.currentThread();
        drawing.isRunning = true;
        drawing.run();

        // A separate HighScoreStore reads back both entries, highest first: CBZ 120 from the first
        // screen and AAA 90, the name the second screen had drawn.
        HighScoreStore store = new HighScoreStore();
        store.open();
        store.loadScores();
        store.close();
        assertArrayEquals(new Object[] {"CBZ 120", "AAA 90"}, store.scores.toArray());
    }

    @Test
    public void highScoresShowTheTenBestTiesAfterOlderOnes() throws Exception {
        // Twelve entries, each added through its own open and close; the three 300s go in as BBB,
        // CCC, then EEE.
        String[] entries = {"AAA 100", "BBB 300", "CCC 300", "DDD 500", "EEE 300", "FFF 20",
                "GGG 30", "HHH 40", "III 60", "JJJ 70", "KKK 80", "LLL 10"};
        for (String entry : entries) {
            HighScoreStore store = new HighScoreStore();
            store.open();
            store.addScore(entry);
            store.close();
        }
        MenuScreen menu = menu();
        // DOWN then FIRE opens the scores, menu index 1.
        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE);
        ScoresScreen scores = screen(ScoresScreen.class);
        // The list is sorted highest first, ties keep the order they were added in, and it is cut
        // to ten, so FFF 20 and LLL 10 drop out.
        assertArrayEquals(new Object[] {"DDD 500", "BBB 300", "CCC 300", "EEE 300", "AAA 100",
                "KKK 80", "JJJ 70", "III 60", "HHH 40", "GGG 30"}, scores.scoreLines.toArray());
        press(scores, Canvas.LEFT);
        menu();
    }

    @Test
    public void instructionsReturnToTheMenuOnFire() throws Exception {
        MenuScreen menu = menu();
        // Two DOWNs and FIRE open the instructions, menu index 2.
        press(menu, Canvas.DOWN);
        press(menu, Canvas.DOWN);
        press(menu, Canvas.FIRE);
        InstructionsScreen instructions = screen(InstructionsScreen.class);
        press(instructions, Canvas.FIRE);
        menu();
    }
}
