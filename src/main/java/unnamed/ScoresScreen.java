/*
 * Shows the stored high scores as a numbered list over a background picture until any key is
 * pressed. The constructor loads the list from a HighScoreStore. startThread runs a loop that
 * draws the list about every 45 ms, and the loop disposes the screen once keyPressed clears
 * running.
 */
package unnamed;

import code.BlockGridMain;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ScoresScreen extends BufferedCanvas implements Runnable
{
	public Image scoresImage;
	public BitmapFont font;
	private boolean running = false;
	public boolean exited;
	public Thread thread;
	public int frameDelay = 45;
	public int frameCount;
	public double[] angleRange;
	public HighScoreStore scores;
	public Vector scoreLines;
	public BlockGridMain app;

	public ScoresScreen(BlockGridMain app, Displayable  next, Image bg, Image over)
	{
		super(bg, over);

		this.angleRange = new double[2];
		this.angleRange[0] = -45.0D;
		this.angleRange[1] = 285.0D;
		this.exited = false;
		try
		{
			scoresImage = Image.createImage("/images/scores.png");
			Image.createImage("/images/menuimgs/animrect.png");
			this.font = new BitmapFont(this, "/images/fontstrip.png", 10, 10);
		}
		catch (IOException e) {
		}
		this.scoreLines = new Vector(10);

		this.scores = new HighScoreStore();
		this.app = app;

		loadScores();
	}

	private void loadScores()
	{
		this.scores.open();
		this.scores.loadScores();
		this.scores.close();

		// The Vector made in the constructor is replaced by the store's list.
		this.scoreLines = this.scores.scores;
	}

	private void drawScores()
	{
		int i = 1;
		setBackgroundColor(0, 0, 0);

		Enumeration elements = this.scoreLines.elements();

		while (elements.hasMoreElements()) {
			String temp = " " + elements.nextElement();
			// i is raised before drawing, so the first entry is labelled 1 at y 75 and the next is
			// labelled 2 at y 95.
			i++;
			this.font.drawText(Integer.toString(i - 1) + temp, 60, i * 20 + 35);
		}
		restoreBackgroundColor();
	}

	public final void startThread()
	{
		if (this.thread == null) {
			this.running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public final void dispose() {
		setOverlayColor(0, 0, 0);
		fillOverlayRect(0, 0, 240, 320);
		restoreOverlayColor();
		repaint();
		super.dispose();

		this.font.release();
		this.font = null;
		this.scoresImage = null;
		System.gc();
	}

	public final synchronized void run()
	{
		// The picture goes onto the overlay once. paint stamps it over the background each frame,
		// before the list is drawn on top again.
		drawOverlayImage(this.scoresImage, 0, 0);
		int timer = 0;

		while ((Thread.currentThread() == this.thread) && (this.running)) {
			long startTime = System.currentTimeMillis();
			drawScores();

			// Collects garbage on frames 0, 10, 20 and so on.
			if (this.frameCount++ % 10 == 0) {
				System.gc();
			}
			repaint();
			long endTime = System.currentTimeMillis();
			timer = (int)(endTime - startTime);

			// Sleeps only for the rest of the frame, so 15 ms of work gives a 30 ms sleep.
			if (timer < this.frameDelay) {
				try {
					Thread.sleep(this.frameDelay - timer);
				}
				catch (InterruptedException ie) {
				}
			}
		}
		dispose();
	}

	public final void keyPressed(int keyCode) {
		// Only the first key press leaves the screen; later presses are ignored.
		if (!this.exited) {
			this.exited = (!this.exited);
			this.running = false;
			this.app.showMain();
		}
	}
}
