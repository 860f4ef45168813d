import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** 
 * Main MIDlet.
 */
public class DDApp extends MIDlet
{
	private Display display = null;				/* Display instance */
	public GameScreen gameCanvas = null;		/* Main game canvas */

	/**
	 * Called by app manager to destroy the MIDlet.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		quit();
	}

	/**
	 * Stop the MIDlet.
	 */
	public void quit()
	{
		notifyDestroyed();
	}

	/**
	 * Show game canvas.
	 */
	public void showGame()
	{
		gameCanvas = new GameScreen(display, this);
		display.setCurrent(gameCanvas);
	}

	/**
	 * Called when app manager pauses MIDlet.
	 */
	public void pauseApp()
	{
		// Nothing to pause until the canvas exists
		if (gameCanvas == null)
			return;
		// The game is paused through a static call; the canvas reference only shows that one
		// exists.
		GameScreen.pauseGame();
	}

	/**
	 * Called when MIDlet is started.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		// startApp runs again after a pause, so the null checks reuse the existing display and
		// canvas instead of building a second canvas.
		if (display == null)
			display = Display.getDisplay(this);
		if (gameCanvas == null)
			showGame();
	}

}
