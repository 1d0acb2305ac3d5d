package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundClip
{
	public Player player;

	public final void load(String url)
	{
		try {
			// Loads the resource as WAV. On failure player stays null, and play and close only
			// print a message.
			this.player = 
				Manager.createPlayer(getClass().getResourceAsStream(url), "audio/x-wav");
		} catch (MediaException me) {
			System.out.println("Media ex");
		} catch (IOException ie) {
			System.out.println("IO ex");
		} catch (IllegalArgumentException ae) {
			// MIDP throws it for a null stream (a missing resource), and MicroEmulator also
			// when no sound line can play the format.
			System.out.println("Media ex");
		}
	}

	public final void play() { try {
			this.player.start();
		} catch (MediaException me) {
			System.out.println("Media ex");
		} catch (Exception ex) {
			System.out.println("Playsound ex");
		}
	}
	/**
	 * A closed player cannot be started again, so load must run before the next play.
	 */
	public final void release() { try {
			this.player.close();
		} catch (Exception me) {
			System.out.println("Media ex");
		}
	}
}
