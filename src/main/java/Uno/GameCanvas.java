package Uno;
import app.GameScreen;
import app.ListBox;
import app.TextInput;
import app.TextPanel;
import media.image.ImageLoader;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends GameScreen
{
	/**
	 * Index into memorySamples where the free-memory reading taken after a full reset is stored.
	 */
	private static final int DBG_PERMNO = 4;

	public int mode;
	
	private ListBox listBox;
	private boolean dialogShown, dealt;
	private TextInput textInput, secondInput;
	private TextPanel panel;
	private String title, message, playerName = "", caption;
	private int cardCursor, animFrame;
	private int count0;
	private static int count1;
	private boolean dirty, canPlay, isMultiplayer, autoPlay;
	private int gamesPlayed;
	
	private static Runtime runtime;
	private static long[] memorySamples;
	
	private boolean isLoading = false, isRefreshing = false;
	private Object lock = new Object();
	private Image background, defaultAvatar;
	private Image[] images;
	private int[] indices;

	static 
	{ 
		runtime = Runtime.getRuntime();
	}

	public final void handleCommand(int cmd) 
	{
		// Any exception from a command is swallowed, so an unrecognised or failing command leaves
		// the rest of the state as it was.
		try 
		{
			switch (cmd) 
			{
				case 0:
					this.background = null;
					break;
					
				case 2:
				case 5:
				case 9:
				case 26:
					if (listBox.subSelectable) listBox.subSelectable = false;
					listBox = null;
					break;
					
				case 3:
					this.secondInput = null;
					this.textInput = null;
					break;
					
				case 10:
				case 18:
					break;
					
				case 11:
					this.panel = null;
					break;
					
				case 12:
					this.dealt = false;
					this.autoPlay = false;
					
					// The inner catch lets the memory sample and flag resets below still run when
					// a cleanup step throws.
					try 
					{
						this.clearFrames();
						System.gc();
						
						this.listBox = null;
						this.cancelColorChoice();
						this.stopTimer(2);
						this.stopTimer(4);
						this.canPlay = false;
						this.dirty = false;
						this.resetFlags();
					} 
					catch (Throwable t) 
					{
					}
					
					System.gc();
					
					// Free memory is read after two garbage-collection passes, so the sample
					// reflects what is left once the released frames are reclaimed.
					memorySamples[DBG_PERMNO] = runtime.freeMemory();
					this.isLoading = false;
					this.isRefreshing = false;
					this.gamesPlayed = 0;
					break;
					
				case 13:
					clearFrames();
					break;
					
				case 14:
				case 23:
					textInput = null;
					clearFrames();
					break;
					
				default: 
					break;
			}
		}
		catch (Exception e) 
		{
		}
	}

	private void clearFrames() 
	{
		// Assumes images and indices hold at least four slots; -1 marks a slot as holding no
		// loaded frame.
		for (int i = 3; i >= 0; i--) 
		{
			images[i] = null;
			indices[i] = -1;
		}
		
		System.gc();
	}

	// Slot 0 shows the built-in avatar for index 0, otherwise a loaded image
	private void loadImageSet(int index) 
	{
		try 
		{
			clearFrames();
			
			// Out-of-range values fall back to 0, so 15 or -1 both give the built-in avatar.
			if (index < 0 || index > 12) index = 0;
			
			if (index == 0) 
			{
				images[0] = defaultAvatar;
			} 
			else 
			{
				images[0] = ImageLoader.load(0, index);
			}
			// Only reached when loading did not throw, so a failed load leaves slot 0 empty with
			// index -1.
			indices[0] = index;
		} 
		catch (Throwable t) 
		{
		}
		
		System.gc();
	}

	private void dispatchKey(int keyPressed, int frameIndex) 
	{
		try 
		{
			if (images[keyPressed] != null) 
			{
				// The old frame is dropped and collected before loading so both never occupy
				// memory at once.
				images[keyPressed] = null;
				System.gc();
			}
			
			if (frameIndex < 0 || frameIndex > 12) frameIndex = 0;
			
			// Frames for this slot use loader indices 13 to 25; frameIndex 5 loads index 18.
			images[keyPressed] = ImageLoader.load(0, frameIndex + 13);
		} 
		catch (Throwable t) 
		{
		}
		
		System.gc();
	}

	public final void setScreenSize(int width, int height) 
	{
		count0 = width;
		GameCanvas.count1 = height;
		
		super.setScreenSize(width, height);
	}

	private void setCursor(int col, int row) 
	{
		cardCursor = col;
		animFrame = row;
	}

	public final void onShutdown() 
	{
		isMultiplayer = false;
		autoPlay = false;
		
		// Wakes one thread waiting on lock before the MIDlet is told it is destroyed.
		synchronized (lock) 
		{
			lock.notify();
		}
		
		UnoBase unoBase = (UnoBase) midlet;
		unoBase.running = false;
		((MIDlet)unoBase).notifyDestroyed();
	}
}
