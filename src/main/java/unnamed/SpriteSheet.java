/*
 * Cuts a horizontal image strip into equal frames that are looked up by index.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
	public Image[] frames;
	public int frameCount;

	public SpriteSheet(String path, int frameCount, int frameWidth, int frameHeight)
	{
		this.frameCount = frameCount;
		this.frames = new Image[frameCount];
		try {
			Image strip = Image.createImage(path);

			// Frame i starts at x equal to i times frameWidth, so width 16 puts frame 2 at x 32.
			// If loading fails, the entries stay null.
			for (int i = 0; i < this.frameCount; i++)
				this.frames[i] = 
				Image.createImage(strip, i * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE);
		}
		catch (IOException e) {
		}
	}

	public final Image getFrame(int index) {
		return this.frames[index];
	}

	public final void releaseFrames() {
		for (int index = 0; index < this.frameCount; index++)
			this.frames[index] = null;
	}
}
