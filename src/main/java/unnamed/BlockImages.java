/*
 * Cuts a horizontal strip image into equal block tiles and keeps them in an eight-slot array
 * indexed by block type.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This class acts as storage for the individual block
 * images used in the game.
 *
 *
 */
public final class BlockImages {
    public Image[] images = new Image[8];

    public BlockImages(int width, int height, String imagePath) {
        try {
            Image tmpImage = Image.createImage(imagePath);
            // Only slots 0 to 6 are filled here, each tile taken width pixels to the right of the
            // last; slot 7 stays null.
            for (int i=0;i<7;i++) {
                images[i]=Image.createImage(tmpImage,i*width,0,width,height,Sprite.TRANS_NONE);
            }
        } catch (IOException e) {
            System.out.println("Blocks exception!");
        }

    }

    public BlockImages() {
        Image tmpImage;
        try {
            tmpImage = Image.createImage("/images/blocks.png");
            for (int i = 0; i < 8; i++) {
                // Tile i starts at x = i * 17, so tile 3 covers x 51 to 67 of the strip.
                images[i] = Image.createImage(tmpImage, i * 17, 0, 17, 17, Sprite.TRANS_NONE);
            }
        } catch (IOException e) {
        }
    }

    public final void clear() {
        for (int i = 0; i < 8; i++) {
            images[i] = null;
        }
    }

    public final Image getImage(int index) {
        // index must be 0 to 7; if the strip failed to load, every slot returns null.
        return images[index];
    }
}
