/*
 * Shows the main menu on its own thread. The thread loads the button, background and pointer
 * images, showing a splash first if asked, and builds a five-entry ButtonMenu. It then updates and
 * repaints the menu about every 45 ms. Keys are ignored until loading is done; after that UP and
 * DOWN move the selection and FIRE acts on it. Leaving for the game, the scores or the
 * instructions sets exiting, which ends the loop so the screen releases its images and buffers;
 * the sound entry toggles in place. The loop also measures its frame rate, which picks the game's
 * frame time when play starts.
 */
package unnamed;

import code.BlockGridMain;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * This class forms the main menu screen.
 *
 */
public final class MenuScreen extends BufferedCanvas implements Runnable{
   
    
     public Thread thread;
     public ButtonMenu menu;
     public BlockGridMain app;

     public ToggleButton startButton;
     public ToggleButton scoresButton;
     public ToggleButton exitButton;
     public ToggleButton instructionsButton;
     public ToggleButton soundButton;

     public Image normalImage;
     public Image pressedImage;
     public Image background;
     public Image pointerImage;
     public Image pointerImage2;
     public Image pointerImage3;
     public Image startupImage;
     public Image[] buttonImages = new Image[2];
  
     public boolean exiting = false;
     public boolean showSplash;
     public boolean loading;
     public boolean soundOn;

     public float frameRate;
     public int frameCount;


    public MenuScreen(BlockGridMain app, boolean showSplash, boolean soundOn, Image frontBuffer, Image backBuffer) {
        super(frontBuffer, backBuffer);
        try {
            // The constructor pauses 200 ms before setting up, on whichever thread builds the
            // screen.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        this.app = app;
        this.showSplash = showSplash;
        // While loading is true, keyPressed ignores keys. It stays true until the splash has been
        // shown and the menu has been built.
        loading = true;
        this.soundOn = soundOn;
    }

    /** Grabs all the images from the resources jar and assigns them to
     * the corresponding menu elements
     */
    private void loadImages() {

        try {

            // Only the menu built first by startApp has showSplash set; the startup image stays on
            // screen for 1.5 s, on the menu thread.
            if (showSplash) {
                startupImage = Image.createImage("/images/startup.png");
                drawImage(startupImage, 0, 0);
                repaint();
                try {
                    Thread.sleep(1500L);

                } catch (Exception e) {
                }
            }






            // Start, scores, exit and instructions load the same file for both states, so they
            // look alike whether selected or not.
            imagePath = new StringBuffer("/images/menuimgs/btn5.png");
            normalImage = Image.createImage(imagePath.toString());
            imagePath = new StringBuffer("/images/menuimgs/btn5.png");
            pressedImage = Image.createImage(imagePath.toString());
            buttonImages[0] = normalImage;
            buttonImages[1] = pressedImage;
            // Each button gets a normal and a pressed image; ToggleButton copies the two
            // references into its own array, so buttonImages can be refilled for the next button.
            startButton = new ToggleButton(this, buttonImages);
            normalImage = null;
            pressedImage = null;



            imagePath = new StringBuffer("/images/menuimgs/btn3.png");
            normalImage = Image.createImage(imagePath.toString());
            imagePath = new StringBuffer("/images/menuimgs/btn3.png");
            pressedImage = Image.createImage(imagePath.toString());
            buttonImages[0] = normalImage;
            buttonImages[1] = pressedImage;
            scoresButton = new ToggleButton(this, buttonImages);
            normalImage = null;
            pressedImage = null;
            buttonImages[0] = null;
            buttonImages[1] = null;



            imagePath = new StringBuffer("/images/menuimgs/exit.png");
            normalImage = Image.createImage(imagePath.toString());
            imagePath = new StringBuffer("/images/menuimgs/exit.png");
            pressedImage = Image.createImage(imagePath.toString());
            buttonImages[0] = normalImage;
            buttonImages[1] = pressedImage;
            exitButton = new ToggleButton(this, buttonImages);
            normalImage = null;
            pressedImage = null;
            buttonImages[0] = null;
            buttonImages[1] = null;



            imagePath = new StringBuffer("/images/menuimgs/instructionsbtn.png");
            normalImage = Image.createImage(imagePath.toString());
            imagePath = new StringBuffer("/images/menuimgs/instructionsbtn.png");
            pressedImage = Image.createImage(imagePath.toString());
            buttonImages[0] = normalImage;
            buttonImages[1] = pressedImage;
            instructionsButton = new ToggleButton(this, buttonImages);
            normalImage = null;
            pressedImage = null;
            buttonImages[0] = null;
            buttonImages[1] = null;


            // The sound button pairs the off image, as its normal frame, with the on image. It is
            // also animated, so it alternates frames instead of following selection.
            imagePath = new StringBuffer("/images/menuimgs/soundoff.png");
            normalImage = Image.createImage(imagePath.toString());
            imagePath = new StringBuffer("/images/menuimgs/soundon.png");
            pressedImage = Image.createImage(imagePath.toString());
            buttonImages[0] = normalImage;
            buttonImages[1] = pressedImage;
            soundButton = new ToggleButton(this, buttonImages);
            soundButton.startAnimation();
            normalImage = null;
            pressedImage = null;
            buttonImages[0] = null;
            buttonImages[1] = null;



            imagePath = new StringBuffer("/images/menuimgs/background.png");
            background = Image.createImage(imagePath.toString());


            imagePath = new StringBuffer("/images/menuimgs/pointer.png");
            pointerImage = Image.createImage(imagePath.toString());

            imagePath = new StringBuffer("/images/menuimgs/pointer2.png");
            pointerImage2 = Image.createImage(imagePath.toString());

            imagePath = new StringBuffer("/images/menuimgs/pointer3.png");
            pointerImage3 = Image.createImage(imagePath.toString());


        } catch (IOException e) {
        }


        /** The menu is built from the background and the three pointer
         * images, then the buttons are added into it.
         */
        menu = new ButtonMenu(this, background, pointerImage, pointerImage2, pointerImage3);
        // The order of the addButton calls fixes the indexes keyPressed tests: 0 start, 1 scores,
        // 2 instructions, 3 sound, 4 exit.
        menu.addButton(startButton);
        menu.addButton(scoresButton);
        menu.addButton(instructionsButton);
        menu.addButton(soundButton);
        menu.addButton(exitButton);
        menu.layout();

        // With sound off, entry 3 is selected and toggled once, as a FIRE press would do, but
        // soundOn is not flipped because it already holds false.
        if (!soundOn) {
            menu.setSelection(3);
            menu.toggleSound();
        }
        // Cleared last, so keys are handled only once the menu has been built.
        loading = false;

    }

    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
        }
        // exiting must be false before the thread starts, or the loop below would end at once.
        exiting = false;
        thread.start();


    }

    public synchronized final void run() {
        try {
            loadImages();

            while (( Thread.currentThread() == thread) && (!exiting)) {
                int timer = 0;
                long startTime = System.currentTimeMillis();
                menu.update();

                // Garbage collection runs on every tenth frame.
                if (frameCount++%10 == 0)
                    System.gc();
                repaint();
                long endTime = System.currentTimeMillis();
                timer = (int)(endTime - startTime);
                // Pads each frame to 45 ms; with 20 ms of work it sleeps 25 ms.
                if (timer < 45) {
                    try {
                        Thread.sleep(45 - timer);
                    } catch (InterruptedException e) {
                    }
                }

                endTime = System.currentTimeMillis();
                timer = (int)(endTime - startTime);
                // Measured over the whole frame including the sleep: a 45 ms frame gives about
                // 22.2, and only frames of 67 ms or longer give 14 or less.
                frameRate = 1000.0F / timer;
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory, or any other exception while loading or looping, ends the
            // application.
            app.notifyDestroyed();
        }catch (Exception e) {
            app.notifyDestroyed();
        }
        release();
    }

    public final void keyPressed(int keyCode) {
        // Keys pressed during the splash or while images load are dropped, not queued.
        if (loading) {
            return;
        }

        switch (getGameAction(keyCode)) {


            case UP:
                menu.moveUp();

                break;
            case DOWN:
                menu.moveDown();
                break;

            case FIRE:
                if (menu.selected == 0) {
                    // Setting exiting ends this screen's loop, which then runs release.
                    exiting = true;
                // The last measured frame rate decides the game's frame time: 14 fps or less gives
                // 90 ms per frame, otherwise 45 ms.
                if ((int)frameRate <= 14) {
                   app.setMasterRate(90);
                } else {
                    app.setMasterRate(45);
                }

                    System.out.println("Start");
                    app.startMainGame(soundOn);
                } else if (menu.selected == 1) {
                    exiting = true;
                    System.out.println("High scores");
                    app.showScores();
                } else if (menu.selected == 2) {
                    exiting = true;
                    System.out.println("Instructions");
                    app.showInstructions();
                } else if (menu.selected == 3) {
                    menu.toggleSound();
                    // soundOn is the value handed to the game when Start is chosen.
                    soundOn = !soundOn;
                    System.out.println("Sound!");
                } else if (menu.selected == 4) {
                    System.out.println("Exit");
                    exiting = true;
                    app.notifyDestroyed();

                }
                break;
        }
    }

    public final void release() {
        // Drops the menu's and this screen's image references before the base canvas is disposed,
        // so garbage collection can reclaim them.
        menu.release();
        pointerImage = null;
        pointerImage2 = null;
        pointerImage3 = null;
        startupImage = null;
        background = null;
        super.dispose();
        System.gc();
    }
}
