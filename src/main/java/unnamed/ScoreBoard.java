/*
 * Keeps a score and a pending total that bounds penalties, and draws the score.
 */
package unnamed;

public final class ScoreBoard
{
	public BufferedCanvas canvas;
	public int pending;
	public int score;
	public BitmapFont font;

	public ScoreBoard(BufferedCanvas c)
	{
		this.canvas = c;
		this.pending = 0;
		this.font = new BitmapFont(this.canvas, "/images/fontstrip.png", 10, 10);
	}

	public final void add(int p)
	{
		// Amounts below -1 lower the score only while pending stays above 0. Pending 5 and p -3
		// give pending 2; a later p -5 sets pending to 0 and leaves the score unchanged.
		if (p < -1) {
			this.pending += p;
			if (this.pending > 0) {
				this.score += p;
			} else {
				this.pending = 0;
			}
		} else {
			this.pending += p;
			this.score += p;
		}
	}

	public final void drawScore(int x, int y)
	{
		this.font.drawText(Integer.toString(this.score), x, y);
	}

	public final void release()
	{
		this.font.release();
	}
}
