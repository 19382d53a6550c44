/*
 * Loads the game's resources by set and index: picture (set, index) is the class resource
 * /img/<set>_<index>.png, and set 3 holds the sounds, /snd/<index>.wav. load and loadImage throw
 * when the picture is missing, so callers keep their fallbacks in their catch blocks.
 */
package media.image;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	public static Image load(int set, int index) throws IOException
	{
		return Image.createImage(path(set, index));
	}

	public static Image loadImage(int set, int index) throws IOException
	{
		return load(set, index);
	}

	/**
	 * Opens resource (resourceId, resourceIndex) as a stream, or returns null when it is missing.
	 */
	public static InputStream openStream(int resourceId, int resourceIndex)
	{
		return ImageLoader.class.getResourceAsStream(path(resourceId, resourceIndex));
	}

	private static String path(int set, int index)
	{
		if (set == 3) return "/snd/" + index + ".wav";
		return "/img/" + set + "_" + index + ".png";
	}
}
