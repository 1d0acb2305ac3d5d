/*
 * Double-buffers a full-screen canvas with two off-screen images. Callers draw onto the background
 * image through the helpers. paint copies the background to the screen, then stamps the overlay
 * image onto it, so overlay content sits beneath whatever is drawn next. Each image keeps a single
 * saved color, so each set...Color call needs its restore before the next set on that image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BufferedCanvas extends Canvas
{
	public int height;
	public int width;
	public int rgbState;
	/**
	 * paint shows the background once per this many calls; 1 shows it on every call.
	 */
	public int framesPerDraw;
	public int currentFrame;
	public StringBuffer imagePath;
	public Image background;
	public Image overlay;
	public Graphics bgGraphics;
	public Graphics overlayGraphics;
	public int bgRgbState;

	public BufferedCanvas(Image bg, Image over)
	{
		this.framesPerDraw = 1;
		this.currentFrame = 0;
		// Full-screen mode is set first so that getWidth and getHeight report the whole screen,
		// which is the area cleared on both images.
		this.setFullScreenMode(true);
		this.width = this.getWidth();
		this.height = this.getHeight();
		this.overlay = over;
		this.overlayGraphics = this.overlay.getGraphics();
		this.overlayGraphics.setColor(0);
		this.overlayGraphics.fillRect(0, 0, this.width, this.height);

		this.background = bg;
		this.bgGraphics = this.background.getGraphics();
		this.bgGraphics.setColor(0);
		this.bgGraphics.fillRect(0, 0, this.width, this.height);
	}

	public void paint(Graphics g)
	{
		this.currentFrame += 1;
		// With framesPerDraw 3, calls 1 and 2 only advance the counter, and the third call shows
		// the background and resets the counter to 0.
		if (this.currentFrame >= this.framesPerDraw) {
			g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.currentFrame = 0;
		}
		// The overlay is stamped after the background was shown, so it reaches the screen on the
		// next frame that is shown.
		this.bgGraphics.drawImage(this.overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void dispose() {
	}

	public final void drawImage(Image img, int x, int y) {
		this.bgGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawBackgroundText(String txt, int x, int y) {
		this.bgGraphics.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawOverlayImage(Image img, int x, int y) {
		this.overlayGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void fillOverlayColor(int color) {
		this.overlayGraphics.setColor(color);
		// Fills a fixed 240 by 320 area rather than the stored width and height.
		this.overlayGraphics.fillRect(0, 0, 240, 320);
	}

	public final void setOverlayColor(int r, int g, int b) {
		this.rgbState = this.overlayGraphics.getColor();
		this.overlayGraphics.setColor(r, g, b);
	}

	public final void restoreOverlayColor() {
		this.overlayGraphics.setColor(this.rgbState);
	}

	public final void setBackgroundColor(int r, int g, int b) {
		this.bgRgbState = this.bgGraphics.getColor();
		this.bgGraphics.setColor(r, g, b);
	}

	public final void restoreBackgroundColor() {
		this.bgGraphics.setColor(this.bgRgbState);
	}

	public final void fillBackgroundRect(int startX, int startY, int width, int height) {
		this.bgGraphics.fillRect(startX, startY, width, height);
	}

	public final void drawBackgroundRect(int startX, int startY, int width, int height) {
		this.bgGraphics.drawRect(startX, startY, width, height);
	}

	public final void fillOverlayRect(int startX, int startY, int width, int height) {
		this.overlayGraphics.fillRect(startX, startY, width, height);
	}
}
