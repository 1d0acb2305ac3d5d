/*
 * Shows a single instructions image until FIRE is pressed, then returns to the menu. The image is
 * drawn to the overlay once when the thread starts. After that the loop only repaints about every
 * 45 ms, and on exit the screen blanks itself and frees its buffers.
 */
package unnamed;

import code.BlockGridMain;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class InstructionsScreen extends BufferedCanvas implements Runnable{

    public BlockGridMain app;
    public Image[] images;
    public Thread thread;
    public int imageCount;
    private boolean running = false;
    public long frameStart = 0;
    public long frameEnd = 0;
    public int frameMillis = 45;
    public boolean returning;


    public InstructionsScreen(BlockGridMain app, Image frontBuffer, Image backBuffer) {
        super(frontBuffer, backBuffer);
        this.app = app;
        imageCount = 3;
        images = new Image[imageCount];
        returning = false;

        try {
        images[0] = Image.createImage("/images/instructionsimgs/blox.png");

        } catch (IOException e) {
        System.out.println("Instructions exception!");

        }
    }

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



    public final void release() {

        // Black is painted over the whole 240x320 overlay before disposing, so the last frame
        // shown is blank.
        setOverlayColor(0, 0, 0);
        fillOverlayRect(0, 0, 240, 320);
        restoreOverlayColor();
        repaint();
        images[0] = null;
        super.dispose();
        System.gc();

    }


    public final void run() {


        drawOverlayImage(images[0], 0, 0);
             

        while (( Thread.currentThread() == thread) && running) {
            frameStart = System.currentTimeMillis();
            frameEnd = System.currentTimeMillis();
            // frameStart and frameEnd are taken back to back, so their difference is near zero and
            // throttleFrame sleeps the full 45 ms on each pass.
            throttleFrame();
            repaint();




        }

        release();
    }

    private boolean throttleFrame() {
        int timer = 0;


        timer = (int) (frameEnd -
                frameStart);
        if (timer < frameMillis) {
            try {
                Thread.sleep(45);
                return true;
            } catch (InterruptedException e) {
            }
        }
        return false;
    }

    


    public final void keyPressed(int keyCode) {



        // Only FIRE ends the loop and returns to the menu.

        switch (getGameAction(keyCode)) {


            case FIRE:
                // returning keeps a second FIRE, pressed before the loop stops, from calling
                // showMain again.
                if (!returning) {
                    returning = !returning;
                    stopRunning();
                    app.showMain();
                }

                break;
        }

    }
}
