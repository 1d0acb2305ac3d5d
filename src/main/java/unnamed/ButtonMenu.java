package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The main menu: a column of ToggleButtons over a background, with an animated pointer beside
 * the highlighted one.
 */
public final class ButtonMenu
{
	public BufferedCanvas canvas;
	public Image background;
	public Image[] pointers;
	public Vector buttons = new Vector(5);
	public int[] buttonX;
	public int[] buttonY;
	public int selected = 0;
	public int tick = 0;

	public ButtonMenu(BufferedCanvas canvas, Image background, Image pointer, Image pointer2, Image pointer3)
	{
		this.canvas = canvas;
		this.background = background;
		this.pointers = new Image[] { pointer, pointer2, pointer3 };
	}

	public final void addButton(ToggleButton button)
	{
		this.buttons.addElement(button);
	}

	private ToggleButton button(int index)
	{
		return (ToggleButton) this.buttons.elementAt(index);
	}

	/**
	 * Centres the buttons one under another, 10 px apart, on the 240x320 screen.
	 */
	public final void layout()
	{
		int count = this.buttons.size();
		this.buttonX = new int[count];
		this.buttonY = new int[count];
		int total = 10 * (count - 1);
		for (int i = 0; i < count; i++)
			total += button(i).frameImages[0].getHeight();
		int y = (320 - total) / 2;
		for (int i = 0; i < count; i++) {
			this.buttonX[i] = (240 - button(i).frameImages[0].getWidth()) / 2;
			this.buttonY[i] = y;
			y += button(i).frameImages[0].getHeight() + 10;
		}
		setSelection(this.selected);
	}

	public final void setSelection(int index)
	{
		button(this.selected).deselect();
		this.selected = index;
		button(this.selected).select();
	}

	public final void moveUp()
	{
		if (this.selected > 0)
			setSelection(this.selected - 1);
	}

	public final void moveDown()
	{
		if (this.selected < this.buttons.size() - 1)
			setSelection(this.selected + 1);
	}

	/**
	 * The sound button, index 3, shows its two pictures by frame parity.
	 */
	public final void toggleSound()
	{
		button(3).advanceFrame();
	}

	/**
	 * Draws one frame: background, buttons, then the pointer, which steps to its next image
	 * every fifth frame.
	 */
	public final void update()
	{
		this.canvas.drawImage(this.background, 0, 0);
		for (int i = 0; i < this.buttons.size(); i++)
			button(i).draw(this.buttonX[i], this.buttonY[i]);
		this.tick = (this.tick + 1) % 15;
		Image pointer = this.pointers[this.tick / 5];
		int height = button(this.selected).frameImages[0].getHeight();
		this.canvas.drawImage(pointer, this.buttonX[this.selected] - pointer.getWidth() - 4,
				this.buttonY[this.selected] + (height - pointer.getHeight()) / 2);
	}

	public final void release()
	{
		for (int i = 0; i < this.buttons.size(); i++)
			button(i).releaseImages();
		this.buttons.removeAllElements();
		this.background = null;
		this.pointers = null;
	}
}
