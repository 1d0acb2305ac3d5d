/*
 * Runs the game as a MIDlet and switches the display between its screens: the menu, the game, the
 * score table, name entry and instructions. Each switch builds a new screen and passes it the same
 * two 240x320 off-screen images. The new screen is made current and its thread is started, while
 * the screen being left stops its own loop and releases itself. Settings that outlive a screen
 * live in fields here and are handed to each new screen: whether the splash is still due, sound on
 * or off, and the frame time in milliseconds.
 */
package code;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.InstructionsScreen;
import unnamed.MenuScreen;
import unnamed.NameEntryScreen;
import unnamed.ScoresScreen;

public class BlockGridMain extends MIDlet {

    private Display display;
    private GameScreen gameScreen;
    private MenuScreen menuScreen;
    private ScoresScreen scoresScreen;
    private NameEntryScreen entryScreen;
    private InstructionsScreen instructionsScreen;
    public boolean firstRun = true;
    public boolean soundOn = true;
    public Image frontBuffer = Image.createImage(240, 320);
    public Image backBuffer = Image.createImage(240, 320);
    /**
     * Frame time in milliseconds for the game loop; the menu sets it to 45, or to 90 when it
     * measured a slow frame rate.
     */
    public int masterRate = 45;

    public BlockGridMain() {
    }

    public void startApp() {
        // startApp can be called again after a pause, so the screens are set up only the first
        // time, while display is still null.
        if (display == null) {
            this.display = Display.getDisplay(this);

            Runtime.getRuntime().freeMemory();
            this.menuScreen = new MenuScreen(this, firstRun, soundOn, frontBuffer, backBuffer);
            Display.getDisplay(this).setCurrent(menuScreen);

            // Cleared after the first menu is built, so menus created later by showMain skip the
            // splash.
            firstRun = false;
            menuScreen.start();

        }
    }

    public void setMasterRate(int r) {
        masterRate = r;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void showMain() {
        // Drops the finished game before the new menu allocates its images, so the garbage
        // collection below can reclaim it.
        gameScreen = null;
        System.gc();

        menuScreen = new MenuScreen(this, firstRun, soundOn, frontBuffer, backBuffer);
        if (menuScreen != null && display != null) {
            Display.getDisplay(this).setCurrent(menuScreen);
            menuScreen.start();

        }
    }

    public void showScores() {
        Runtime.getRuntime().freeMemory();
        scoresScreen = null;
        scoresScreen = new ScoresScreen(this, menuScreen, frontBuffer, backBuffer);
        if (scoresScreen != null
                && display != null) {
            Display.getDisplay(this).setCurrent(scoresScreen);
            scoresScreen.startThread();
        }
    }

    public void startMainGame(boolean soundOn) {
        Runtime.getRuntime().freeMemory();
        // Kept so that the next menu built by showMain shows the same sound setting.
        this.soundOn = soundOn;
        gameScreen = new GameScreen(this, frontBuffer, backBuffer, masterRate);
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.setSoundEnabled(soundOn);
        gameScreen.start();
    }

    public void showTextEntry(int score) {
        Runtime.getRuntime().freeMemory();
        entryScreen = new NameEntryScreen(this, menuScreen, frontBuffer, backBuffer);
        // The score must be in place before startThread runs the entry screen.
        entryScreen.total = score;
        if (entryScreen != null && display != null) {
            Display.getDisplay(this).setCurrent(entryScreen);
            entryScreen.startThread();
        }
    }

    public void showInstructions() {
        this.instructionsScreen = new InstructionsScreen(this, frontBuffer, backBuffer);
        if (this.instructionsScreen != null
                && display != null) {
            Display.getDisplay(this).setCurrent(instructionsScreen);
            instructionsScreen.start();
        }
    }
}
