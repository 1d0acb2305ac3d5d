/*
 * Draws a horizontal bar onto a BufferedCanvas background and shrinks it by a fixed step on each
 * draw call. setStyle picks the bar size and fills it, setValue sets the step, and isEmpty reports
 * when the bar has run out.
 */
package unnamed;

public final class Meter
{
	public BufferedCanvas canvas;
	public long color;
	public int height;
	public int width;
	public int x = 0;
	public int y = 0;
	public int type;
	public double decrement;
	public double remaining;
	public int frameMillis;

	public Meter(BufferedCanvas canvas)
	{
		this.canvas = canvas;
		// At -1, isEmpty is true until setStyle fills the meter.
		this.remaining = -1.0D;
		this.color = 0L;
	}

	public final void reset() {
		this.remaining = 0.0D;
	}

	public final void setValue(int time){
		// The step makes the bar empty in time seconds when draw runs every frameMillis ms. For
		// example, width 73 and frameMillis 50 give 20 draws a second, and 73/20/10 is a step of
		// 0.365 for time 10.
		this.decrement = (this.width / (1000.0D / this.frameMillis) / time);
	}

	public final void setStyle(int type, long color, int x, int y)
	{
		this.type = type;
		this.color = color;
		this.x = x;
		this.y = y;
		// An unknown type leaves the size and remaining unchanged.
		switch (this.type) {
		case 0:
			this.width = 25;
			this.height = 5;
			this.remaining = this.width;
			break;
		case 1:
			this.width = 73;
			this.height = 7;
			this.remaining = this.width;
			break;
		case 2:
			this.width = 150;
			this.height = 7;
			this.remaining = this.width;
		}
	}

	public final void draw() {
		this.remaining -= this.decrement;
		int rem = (int)this.remaining;
		// color is packed as 0xRRGGBB
		int blue = (int)(this.color % 256L);
		int green = (int)(this.color / 256L % 256L);
		int red = (int)(this.color / 256L / 256L % 256L);
		this.canvas.setBackgroundColor(0, 0, 255);
		this.canvas.fillBackgroundRect(this.x - 1, this.y - 1, this.width, this.height + 1);
		this.canvas.restoreBackgroundColor();
		this.canvas.setBackgroundColor(red, green, blue);
		this.canvas.fillBackgroundRect(this.x, this.y, rem, this.height);
		this.canvas.restoreBackgroundColor();
	}

	public final boolean isEmpty() {
		if (this.remaining <= 0.0D) 
			return true;
		return false;
	}
}
