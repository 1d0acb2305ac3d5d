/*
 * Holds the two images of a menu button, index 0 normal and index 1 selected, and draws whichever
 * fits its state onto the canvas it was built with. Animated buttons ignore selection and
 * alternate their images as advanceFrame counts frames.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * This class represents a menu button which can be toggled between
 * two states - eg on/off or selected and not selected.
 * 
 *
 */
public final class ToggleButton {
	
    public boolean selected = false;
    public boolean animated = false;
    public int frame = 0;
    public Image[]frameImages = new Image[2];
    public BufferedCanvas canvas;
    

    public ToggleButton() {
    }


    public ToggleButton(BufferedCanvas c, Image [] frames) {
        // Copies the two references, so the caller's array can be reused afterwards; frames needs
        // at least two entries.
        this.frameImages[0] = frames[0];
        this.frameImages[1] = frames[1];
        this.canvas = c;

    }

    public final void startAnimation() {
        animated = true;
    }

    public final void advanceFrame() {
        frame++;
        System.out.println(frame);
    }

    public final void draw(int x, int y) {
        if (selected) {
            // With animation the image depends only on the frame count: even counts, such as 0,
            // draw image 1, and odd counts draw image 0.
            if (animated) {
                if (frame % 2 == 0)
                    canvas.drawImage(frameImages[1],x,y);
                else
                canvas.drawImage(frameImages[0],x,y);
            } else {
                canvas.drawImage(frameImages[1],x,y);
            }
        }  else {
            if (animated) {
                if (frame % 2 == 0)
                canvas.drawImage(frameImages[1],x,y);
                else canvas.drawImage(frameImages[0],x,y);
            } else
                canvas.drawImage(frameImages[0],x,y);
        }

        
    }

    public final void releaseImages() {
        frameImages[0] = null;
        frameImages[1] = null;
    }

    public final void select() {
        selected = true;
    }

    public final void deselect() {
        selected = false;
    }
}
