/*
 * Base of GameScreen: the phone's full-screen Canvas with the MIDlet that owns it, the sound
 * settings shared by every screen, the mapping of the phone's key codes to the action codes the
 * screens handle, and drawing of an image region.
 */
package core;

import app.MidiPlayer;
import app.SoundPlayer;
import app.Widget;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class AppSettings extends Canvas
{
	public MIDlet midlet;

	/** Name and version handed to AppInfo. */
	public String appName = "Card Rush";
	public String appVersionName = "1.0";

	/** The phone plays sound (the media API is there); the sound question and rows depend on it. */
	public static boolean soundAvailable = true;
	/** Sound level chosen on the first start and in the options: 0 silent, 1 on. */
	public static int soundLevel;
	/** One player per sound id, made while loading (prepareResources). */
	public static SoundPlayer[] soundPlayers;

	protected AppSettings()
	{
		setFullScreenMode(true);
	}

	/** Gives the vibration alert (the options' second row turns it on). */
	public static void vibrateAlert()
	{
		try
		{
			Display.getDisplay(Widget.screen.midlet).vibrate(200);
		}
		catch (Exception e)
		{
		}
	}

	public void onPause()
	{
		stopSounds();
	}

	// Directions, fire, the soft keys, clear, the digits 0-9 (32-41), '*' (30) and '#' (31).
	public int keyToAction(int key)
	{
		switch (key)
		{
			case -6: return -24;
			case -7: return -2;
			case -8: return -3;
			case KEY_STAR: return 30;
			case KEY_POUND: return 31;
		}
		if (key >= KEY_NUM0 && key <= KEY_NUM9) return key - KEY_NUM0 + 32;
		switch (getGameAction(key))
		{
			case UP: return -23;
			case DOWN: return -20;
			case LEFT: return -21;
			case RIGHT: return -22;
			case FIRE: return -1;
		}
		return 0;
	}

	// A press on the left or right soft-key label acts as that soft key.
	public int pointerToAction(int x, int y)
	{
		if (y < getHeight() - 30) return 0;
		return x < getWidth() / 2 ? -24 : -2;
	}

	public void playSound(int id)
	{
		if (soundPlayers != null && id < soundPlayers.length) soundPlayers[id].run();
	}

	public void stopSounds()
	{
		MidiPlayer.stop();
	}

	// Arguments in the order of Graphics.drawRegion: source region, transform, then target.
	public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
			int transform, int x, int y, int anchor)
	{
		if (image != null) g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}
}
