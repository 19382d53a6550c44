/*
 * The MIDlet the phone starts: it creates the game canvas, shows it and starts the loading thread,
 * which runs GameCanvas.runGame. running stays true until the canvas shuts down.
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
			canvas.startThread(3);
		}
		else
		{
			canvas.showNotify();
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
