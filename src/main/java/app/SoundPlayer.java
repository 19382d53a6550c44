/*
 * Loads sounds into MMAPI players and starts them at volume level 0, with this object registered
 * as the listener that tracks whether anything is playing. load() turns a file suffix into a
 * content type the device reports, retrying once with the "x-" form. It either builds a realized
 * player at once or, in queued mode, only records the resource for run() to open later. run()
 * starts playback, and in queued mode it recycles a two-slot player array. playerUpdate() clears
 * the static playing flag on terminal events.
 */
package app;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import media.image.ImageLoader;

public final class SoundPlayer extends Sound implements Runnable, PlayerListener
{

	/**
	 * Only sounds is read, to size the per-sound tables. Queued mode is always selected, so
	 * players and playerStates get two slots each.
	 */
	public SoundPlayer( boolean midi, int sounds, boolean background, int queued )
	{
		this.queued = true;
		loadedCount = 0;
		sourceNames = new String[ sounds ];
		if( this.queued )
		{
			players = new Player[ 2 ];
			playerStates = new int[ 2 ];
			resourceIds = new int[ sounds ];
			resourceIndexes = new int[ sounds ];
			contentTypes = new String[ sounds ];
			queuedCount = 0;
			queuePlayPosition = 0;
			queueLoadPosition = 0;
			for( int i = 0; i < 2; i++ )
			{
				// -1 marks a slot that has never held a player, and run() stops its scan at the
				// first such slot.
				playerStates[ i ] = -1;
			}
		}
		else
		{
			players = new Player[ sounds ];
		}
		waitingForCallback = false;
		supported = true;
		
		// If either list is empty, supported ends false and the arrays are dropped. supportedTypes
		// keeps the content-type list, which load() searches by prefix.
		supportedTypes = Manager.getSupportedProtocols( null );
		if( supportedTypes.length == 0 )
		{
			supported = false;
		}
		supportedTypes = Manager.getSupportedContentTypes( null );
		if( supportedTypes.length == 0 )
		{
			supported = false;
		}
		if( !supported )
		{
			players = null;
			sourceNames = null;
		}
	}
	
	/**
	 * Returns the new sound's index, or -1. A resourceId of -1 makes the name be read as a class
	 * resource.
	 */
	public final int add( int resourceId, int resourceIndex, String name )
	{
		return load( name, -1, 0, resourceId, resourceIndex );
	}
	
	// attempt 0 tries the plain content type, attempt 1 retries with the "x-" variant
	private int load( String name, int type, int attempt, int resourceId, int resourceIndex )
	{
		String contentTypeStr = "";
		// With any other suffix the string stays empty, and an empty prefix matches the first
		// non-null reported type.
		if( type == -1 )
		{
			if( name.endsWith( ".amr" ) )
			{
				if( attempt == 0 )
				{
					contentTypeStr = "audio/amr";
				}
				else
				{
					contentTypeStr = "audio/x-amr";
				}
			}
			else if( name.endsWith( ".wav" ) )
			{
				if( attempt == 0 )
				{
					contentTypeStr = "audio/wav";
				}
				else
				{
					contentTypeStr = "audio/x-wav";
				}
			}
			else if( name.endsWith( ".mid" ) )
			{
				if( attempt == 0 )
				{
					contentTypeStr = "audio/midi";
				}
				else
				{
					contentTypeStr = "audio/x-midi";
				}
			}
		}
		else
		{
			switch( type )
			{
				case 0:
					contentTypeStr = "audio/midi";
					break;
				case 1:
					contentTypeStr = "audio/amr";
					break;
				default:
					return -1;
			}
		}
		// The matching reported entry replaces the prefix, so createPlayer receives the device's
		// own string.
		supported = false;
		for( int i = 0; ( i < supportedTypes.length ) && ( !supported ); i++ )
		{
			if( ( supportedTypes[ i ] != null ) && ( supportedTypes[ i ].startsWith( contentTypeStr ) ) )
			{
				supported = true;
				contentTypeStr = supportedTypes[ i ];
			}
		}
		if( !supported )
		{
			// Only attempt 0 retries. For example, a.wav tries audio/wav, then audio/x-wav, and a
			// second miss returns -1.
			return ( attempt == 0 ) ? load( name, type, 1, resourceId, resourceIndex ) : -1;
		}
		try
		{
			if( queued )
			{
				// queued sounds are only recorded here, their players are created in run()
				resourceIds[ queuedCount ] = resourceId;
				this.resourceIndexes[ queuedCount ] = resourceIndex;
				contentTypes[ queuedCount ] = contentTypeStr;
				sourceNames[ queuedCount ] = name;
				return queuedCount++;
			}
			// loadedCount advances only after realize succeeds, so a failed load leaves the slot
			// to be overwritten by the next add.
			sourceNames[ loadedCount ] = name;
			if( resourceId == -1 )
			{
				stream = getClass().getResourceAsStream( sourceNames[ loadedCount ] );
			}
			else
			{
				stream = ImageLoader.openStream( resourceId, resourceIndex );
			}
			players[ loadedCount ] = Manager.createPlayer( stream, contentTypeStr );
			players[ loadedCount ].realize();
			players[ loadedCount ].addPlayerListener( this );
		}
		catch( Exception e )
		{
			return ( attempt == 0 ) ? load( name, type, 1, resourceId, resourceIndex ) : -1;
		}
		finally
		{
			try
			{
				System.gc();
			}
			catch( Exception e )
			{
			}
		}
		return loadedCount++;
	}
	
	public final void run()
	{
		// Any thread waiting on lock is woken before playback is handled.
		if( waitingForCallback )
		{
			synchronized( lock )
			{
				lock.notify();
			}
		}
		// A call while playing with activePlayerIndex 0 does nothing, so repeated calls don't
		// restart the sound.
		if( ( playing ) && ( 0 == activePlayerIndex ) )
		{
			return;
		}
		try
		{
			if( queued )
			{
				// A slot with state 0 already holds a prepared player, which is started again
				// instead of a new one being built.
				for( int i = 0; i < playerStates.length; i++ )
				{
					if( playerStates[ i ] < 0 )
					{
						break;
					}
					if( playerStates[ i ] == 0 )
					{
						if( players[ queuePlayPosition ] != null )
						{
							if( activePlayerIndex != 0 )
							{
								players[ queuePlayPosition ].stop();
								players[ queuePlayPosition ].deallocate();
								players[ i ].prefetch();
								activePlayerIndex = 0;
								queuePlayPosition = i;
							}
							VolumeControl vc = (VolumeControl)players[ i ].getControl( "VolumeControl" );
							vc.setLevel( 0 );
							players[ i ].start();
							playing = true;
						}
						return;
					}
				}
				if( players[ queuePlayPosition ] != null )
				{
					if( players[ queuePlayPosition ].getState() == Player.STARTED )
					{
						players[ queuePlayPosition ].stop();
					}
					if( players[ queuePlayPosition ].getState() == Player.PREFETCHED )
					{
						players[ queuePlayPosition ].deallocate();
					}
				}
				// With two slots, only the first call takes a fresh slot: loadedCount 0 gives slot
				// 0. After that, slots are recycled from queueLoadPosition, giving 0, then 1, then
				// wrapping to 0.
				if( loadedCount < players.length - 1 )
				{
					queuePlayPosition = loadedCount;
					loadedCount++;
				}
				else
				{
					// release the oldest player before reusing its slot
					if( players[ queueLoadPosition ] != null && ( players[ queueLoadPosition ].getState() != Player.CLOSED || players[ queueLoadPosition ].getState() != Player.UNREALIZED ) )
					{
						if( players[ queueLoadPosition ].getState() == Player.STARTED )
						{
							players[ queueLoadPosition ].stop();
						}
						players[ queueLoadPosition ].deallocate();
						players[ queueLoadPosition ].close();
					}
					players[ queueLoadPosition ] = null;
					System.gc();
					queuePlayPosition = queueLoadPosition;
					queueLoadPosition++;
					if( queueLoadPosition >= players.length )
					{
						queueLoadPosition = 0;
					}
				}
				// The new player always opens entry 0 of the recorded tables, whatever slot it
				// goes into.
				if( resourceIds[ 0 ] < 0 )
				{
					stream = getClass().getResourceAsStream( sourceNames[ 0 ] );
				}
				else
				{
					stream = ImageLoader.openStream( resourceIds[ 0 ], resourceIndexes[ 0 ] );
				}
				players[ queuePlayPosition ] = Manager.createPlayer( stream, contentTypes[ 0 ] );
				players[ queuePlayPosition ].addPlayerListener( this );
				players[ queuePlayPosition ].realize();
				players[ queuePlayPosition ].prefetch();
				activePlayerIndex = 0;
				playerStates[ queuePlayPosition ] = 0;
				VolumeControl vc = (VolumeControl)players[ queuePlayPosition ].getControl( "VolumeControl" );
				vc.setLevel( 0 );
				players[ queuePlayPosition ].start();
				playing = true;
				return;
			}
			// With activePlayerIndex -1 nothing has started yet, so only prefetch is needed. Any
			// other index is stopped and deallocated first.
			if( activePlayerIndex != 0 )
			{
				if( activePlayerIndex != -1 )
				{
					players[ activePlayerIndex ].stop();
					players[ activePlayerIndex ].deallocate();
					if( players[ 0 ].getState() != Player.REALIZED )
					{
						players[ 0 ].realize();
					}
				}
				players[ 0 ].prefetch();
				activePlayerIndex = 0;
			}
			players[ 0 ].setLoopCount( 0 );
			VolumeControl vc = (VolumeControl)players[ 0 ].getControl( "VolumeControl" );
			vc.setLevel( 0 );
			players[ 0 ].getDuration();
			players[ 0 ].start();
			playing = true;
		}
		catch( Throwable e )
		{
			// Any failure, including a null VolumeControl, leaves playing false.
			playing = false;
		}
	}
	
	public final void playerUpdate( Player player, String event, Object data )
	{
		try
		{
			if( event == "started" )
			{
				playing = true;
			}
			// When a vibration is pending (not -1), any of these events makes the stored midlet's
			// display vibrate for vibrateDuration ms. The request is then reset to -1 and failures
			// are ignored.
			if( ( event == "stopped" ) || ( event == "endOfMedia" ) || ( event == "closed" ) || ( event == "error" ) )
			{
				playing = false;
				if( vibrateRequest != -1 )
				{
					MIDlet nm = midlet;
					if( !playing )
					{
						try
						{
							Display.getDisplay( nm ).vibrate( vibrateDuration );
						}
						catch( Exception e )
						{
						}
					}
					else
					{
						vibrateRequest = vibrateDuration;
						midlet = nm;
					}
					vibrateRequest = -1;
				}
			}

		}
		catch( Exception e )
		{
		}
	}

	/**
	 * The static fields are shared by every instance, so one player's events change state that all
	 * of them see.
	 */
	private static MIDlet midlet = null;
	private String sourceNames[];
	private Player[] players;
	private InputStream stream;
	private boolean queued;
	private boolean waitingForCallback = false;
	private boolean supported;
	private String[] supportedTypes;
	private int loadedCount;
	private static int vibrateDuration = 500;

	private int queuedCount;
	/**
	 * queuePlayPosition is the slot being played, and queueLoadPosition is the next slot to
	 * recycle, wrapping within players.
	 */
	private int queuePlayPosition;
	private int queueLoadPosition;
	private int resourceIds[];
	private int resourceIndexes[];
	private String contentTypes[];

	private int playerStates[];

	private boolean initialized = false;
	private Object lock = new Object();

	private int lastState = 0;
	private int id = 0;
	private int stateCounter = 0;
	private static boolean playing = false;
	private int activePlayerIndex = -1;
	private static int vibrateRequest = -1;

}
