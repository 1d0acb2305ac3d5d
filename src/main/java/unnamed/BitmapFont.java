package unnamed;

/**
 * Draws text with glyphs cut from one horizontal strip: A to Z, then 0 to 9. Both cases of a
 * letter share one glyph, and a space draws nothing.
 */
public final class BitmapFont
{
	public static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	public BufferedCanvas canvas;
	public SpriteSheet glyphs;
	public int width;

	public BitmapFont(BufferedCanvas canvas, String path, int width, int height)
	{
		this.canvas = canvas;
		this.width = width;
		this.glyphs = new SpriteSheet(path, GLYPHS.length(), width, height);
	}

	/**
	 * Glyphs go onto the background, left to right from x, one glyph width apart.
	 */
	public final void drawText(String text, int x, int y)
	{
		String upper = text.toUpperCase();
		for (int i = 0; i < upper.length(); i++) {
			int index = GLYPHS.indexOf(upper.charAt(i));
			if (index >= 0)
				this.canvas.drawImage(this.glyphs.getFrame(index), x + i * this.width, y);
		}
	}

	public final void release()
	{
		this.glyphs.releaseFrames();
	}
}
