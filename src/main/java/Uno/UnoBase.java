/*
 * The MIDlet the phone starts: it creates the game canvas, whose language screen leads to the
 * loading screen that starts the loading thread (GameCanvas.runGame), and shows it. running stays
 * true until the canvas shuts down.
 */
package Uno;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class UnoBase extends MIDlet
{
	public boolean running;
	public GameCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			running = true;
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp()
	{
		canvas.onPause();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stop(true);
	}
}
