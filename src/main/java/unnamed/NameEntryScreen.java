/*
 * Lets the player pick a three-letter name with the arrow keys and stores it with the score in a
 * HighScoreStore. startThread runs a loop that redraws the screen image, the letters and a cursor
 * mark every 45 ms. The loop stops when FIRE clears isRunning, and then it disposes the screen.
 * keyPressed changes the cursor and letter indices that the loop reads.
 */
package unnamed;

import code.BlockGridMain;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class NameEntryScreen extends BufferedCanvas implements Runnable {

	/**
	 * Holds the index into letters for each of the three slots; each index is kept between 0 and
	 * 25.
	 */
	public int[] letterIndex;
	public int cursor;
	public int total;
	public char[] letters;
	public BlockGridMain app;
	public Thread thread;
	public boolean isRunning;
	public BitmapFont font;
	public int waitTime;
	public Image image;
	public HighScoreStore scores;
	public String name;
	public boolean submitted;
	public double[] throb;

	public NameEntryScreen(BlockGridMain app, Displayable next, Image bg, Image over)
	{
		super(bg, over);

		this.cursor = 0;
		this.letterIndex = new int[] { 0, 0, 0 };
		this.letters = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h','i', 
									'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q','r', 's', 
									't', 'u', 'v', 'w', 'x', 'y', 'z' };
		this.waitTime = 45;

		this.isRunning = false;
		this.submitted = false;
		this.app = app;

		scores = new HighScoreStore();
		

		this.throb = new double[2];
		this.throb[0] = -45.0D;
		this.throb[1] = 285.0D;
		this.font = new BitmapFont(this, "/images/fontstrip.png", 10, 10);
		try {
			this.image = Image.createImage("/images/nameentry.png");
		} catch (Exception e) { }
	}

	private void submitScore()
	{
		// A score of zero or less is not stored. Otherwise the entry is the name, a space and the
		// score, such as "ABC 120".
		if (total > 0) {
			scores.open();
			scores.addScore(name + " " + Integer.toString(total));
			scores.close();
		}
	}

	public final void run() {
		// The loop ends when FIRE clears isRunning or when this thread is no longer the one held
		// in the field.
		while ((Thread.currentThread() == this.thread) && (this.isRunning)) {
			drawImage(this.image, 0, 0);
			drawNameEntry();
			repaint();

			try
			{
				Thread.sleep(this.waitTime);
			}
			catch (InterruptedException ie) {
			}
		}
		dispose();
	}

	public final void startThread() {
		// Only the first call starts a thread, because the field is never cleared.
		if (this.thread == null) {
			this.isRunning = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}


	private void drawNameEntry()
	{
		String name = "";
		setBackgroundColor(0, 0, 0);

		// The name is rebuilt from the three indices every frame and set only once whole, so at
		// submit time it matches what was last drawn.
		String temp = String.valueOf(Character.toUpperCase(letters[letterIndex[0]]));
		font.drawText(temp, 99, 150);
		name += temp;
		temp = String.valueOf(Character.toUpperCase(letters[letterIndex[1]]));
		font.drawText(temp, 108, 150);
		name += temp;
		temp = String.valueOf(Character.toUpperCase(letters[letterIndex[2]]));
		font.drawText(temp, 117, 150);
		name += temp;
		this.name = name;


		// Marks the chosen slot in black, 10 px apart per slot; cursor 2 gives x 120 at y 165.
		fillBackgroundRect(100 + cursor * 10, 165, 6, 2);
		font.drawText("Your score is " + total, 10, 20);
		restoreBackgroundColor();
	}

	public final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case RIGHT:
			if (this.cursor < 2)
				this.cursor += 1;
			break;
		case LEFT:
			if (this.cursor > 0)
				this.cursor -= 1;
			break;
		case UP:
			// Letters stop at 'z' and 'a' rather than wrapping around.
			if (this.letterIndex[this.cursor] < this.letters.length - 1)
				this.letterIndex[this.cursor] += 1;
			break;
		case DOWN:
			if (this.letterIndex[this.cursor] > 0)
				this.letterIndex[this.cursor] -= 1;
			break;
		case FIRE:
			// The submitted flag keeps repeated FIRE presses from storing the score twice or
			// calling showMain again.
			if (!this.submitted) {
				this.submitted = (!this.submitted);
				submitScore();
				this.isRunning = false;
				this.app.showMain();
			}
			break;
		}
	}

	public final void dispose() {
		this.setOverlayColor(0, 0, 0);
		this.fillOverlayRect(0, 0, 240, 320);
		this.restoreOverlayColor();
		this.repaint();
		super.dispose();

		this.font.release();
		this.font = null;
		this.image = null;
		System.gc();
	}
}
