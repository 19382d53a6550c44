/*
 * Plays background music from tunes preloaded into static byte arrays. The constructor reads every
 * resource fully into memory, and the static play can only pick a tune by index after it has run.
 * play releases any earlier player, then creates, realizes, sets the volume on and starts a new
 * one; stop halts and closes a playing one.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import core.AppSettings;

/**
*
*   Background music.
*
*/
public final class MidiPlayer
{
	// Config.
	    /** Input stream. */
	        private static ByteArrayInputStream is = null;
  /** Music data. */
	    private static byte[][] midi;
  /** Music resource paths. */
	    private static String[] midiNames;
 	/** Music player. */
  	    private static Player player = null;
  /** Volume control. */
  	    private static VolumeControl vc;

/**
 *  Constructor.
 *
 *
 */
  MidiPlayer(){}

/**
 *  Constructor, loads all music into memory.
 *
 *  @param names Resource paths of the music.
 *  @param lengths Byte length of each resource.
 */
  MidiPlayer(String[] names, int[] lengths) throws IOException
  {
  	midiNames=names;
  	midi=new byte[names.length][];
  	// Each resource is read with its given byte length into the slot matching its position in
  	// names.
  	for(byte i=0;i<midi.length;i++) {
  	    midi[i] = this.readLength(midiNames[i],lengths[i]);
  	}
  }

/**
 *  Play music.
 *
 */
  public static final void play(int id)
  {
    // Every failure, including an id outside the loaded range, is swallowed, so a failed call
    // simply leaves no music playing.
    try
    {
      if(null != player)
      {
        // Teardown runs stop, deallocate, close; the stop has its own try so that a failing stop
        // does not skip the release.
        if(Player.STARTED == player.getState())
        	try { player.stop(); } catch (Exception e) {}

        if(Player.CLOSED != player.getState())
        	player.deallocate();

        player.close();
				player = null;
      }
			is = new ByteArrayInputStream(midi[id]);
      player = Manager.createPlayer(is,"audio/midi");
      player.realize();
      
			if((null!=player)&&(null!=(vc = (VolumeControl)player.getControl("VolumeControl"))))
	     	vc.setLevel(AppSettings.soundLevel*50);
	
			player.start();
    }
    catch(Exception e)
    {
      return;
    }
  }

/**
 *  Stop music.
 *
 *
 */
  public static final void stop()
  {
    // Only a started player is stopped and closed; a player in any other state is left as it is.
    if((null != player)&&(Player.STARTED == player.getState()))
      try
      {
      	player.stop();
      	player.close();
      	player = null;
      }
      catch(Exception e)
      {
        return;
      }
  }
  
//+----------------------------------------------------------------------------
//|    Convenience Functions
//+----------------------------------------------------------------------------
/**
 *  Read music from resource.
 *
 *  @param path The path to the resource.
 *  @param length Number of bytes to read.
 */
 
    private byte[] readLength(String path, int length) throws IOException
    {
        byte[] buffer = new byte[length];
        InputStream stream = this.getClass().getResourceAsStream(path);
        try {
            for(int n = 0, r; n < length && (r = stream.read(buffer, n, length - n)) > 0; n += r);
        } finally {
            stream.close();
        }
        return buffer;
    }
}
