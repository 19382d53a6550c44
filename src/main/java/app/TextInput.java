/*
 * Single-line text entry driven by number keys in multi-tap style. handleKey maps codes 32 to 41
 * onto rows of multiTap. A new key appends an entry, and repeating the pending key replaces the
 * last character with the next entry. A TimeoutTask on the Timer clears pendingState after one
 * second so the next press starts fresh. Other codes confirm, delete or end the pending key, and
 * each queues a sound through Widget.screen.
 */
package app;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
*
*  Text input using numbers.
*
*/
public final class TextInput extends Widget
{
 /** Text in the widget. */
	  public String text;
 // The following are to speed up drawing:
 	 	private BitmapFont widgetFont;
 	 	private TextRenderer widgetRenderer;

 /** Color of the border. */
	  public int borderColor;
 /** Color of the background. */
	  public int fillColor;
 /** Color of the text. */
	  private int textColor;
 /** Color of the cursor. */
	  private int cursorColor;
 /** X for text to start at. */
	  private int textX;
 /** Right edge for the text. */
	  private int textRight;
 /** Y for text to start at. */
	  public int textY;
 /** Padding around the box. */
	  private int padding=4;
 /** Minimum length of the name. */
	  private int minLength;
 /** Maximum length of the name. */
	  private int maxLength;
 /** Input mode.
 *    1 - Digits only
 *    2 - Letters, lowercase after the first character
 *    Otherwise - Letters in uppercase
 */
	  private int inputMode;
 /** If true, show a text cursor (a bar after the text). */
	  private boolean showCursor=true;
 /** If true, enable timeout functionality. */
	  public boolean timeoutEnabled=true;
 /** Multitap key state. */
	  public int pendingState;
 /** Text state. */
	  public int multiTapIndex;
 /** For the timeout thread. */
	  private Timer timer;
 /** If a timeout timer is on. */
	  private TimeoutTask timerTask;	
 /** Sound effect to play on a keypress. */
	  private int keySound;

 /** Multitap text lookup, like an old cell phone. */
	  private static char multiTap[][]={{(char)(0x30)},
  	                                    {(char)(0x31)},
   	                                    {(char)(0x41),(char)(0x42),(char)(0x43),(char)(0x32)},
    	                                  {(char)(0x44),(char)(0x45),(char)(0x46),(char)(0x33)},
     	                                {(char)(0x47),(char)(0x48),(char)(0x49),(char)(0x34)},
                                        {(char)(0x4A),(char)(0x4B),(char)(0x4C),(char)(0x35)},
    	                                {(char)(0x4D),(char)(0x4E),(char)(0x4F),(char)(0x36)},
      	                              {(char)(0x50),(char)(0x51),(char)(0x52),(char)(0x53),(char)(0x37)},
       	                              {(char)(0x54),(char)(0x55),(char)(0x56),(char)(0x38)},
        	                            {(char)(0x57),(char)(0x58),(char)(0x59),(char)(0x5A),(char)(0x39)}
                         };

/**
 *  Constructor. All options are here!
 *
 */
	public TextInput(int tempLeft, int tempTop, int tempMaxLen, 
      	           BitmapFont tempF, TextRenderer tempP,
           	       int x, int y, int wi, int heights)
	{
		// Height is always 16, and tempLeft, tempTop and heights are unused; textY centers one
		// font line in that height, for example top+8-6 for a 12-pixel line.
		super(x, y, wi, 16);
		// Get the string.
			text="";
		// Get the font.
			widgetFont=tempF;
			widgetRenderer=tempP;

		// Get the config ready.
			borderColor=0x00000000;
			fillColor=0x00FFFFFF;
			textColor=0xFF000000;
			cursorColor=0xFF666666;
		// Get text.
			textX = left+padding;
			textRight = (width-padding);
			textY = top+(height>>1)-(widgetFont.height>>1);
	
		// How careful we are about getting names right.
			minLength=3;
		// Maximum name length.
			maxLength=tempMaxLen;
		// Default input mode.
			inputMode=2;
		// Continue the text
			pendingState=-99;
		// timer
			timer=new Timer();
			timerTask=new TimeoutTask(this);
		// Key
			keySound = -1;
	}

/**
 *  Draw the background and text of the panel..
 *
 *  @param g The graphics context to draw to.
 */
 	public final void paint(Graphics g)
	{
		if(!visible) return;
		
		// Draw the background.
			g.setColor(fillColor);
			g.fillRect(left,top,width,height);

		// Draw the border.
			g.setColor(borderColor);
			g.drawRect(left,top,width,height);

		// Draw the text.
			widgetFont.color=textColor;
			if(text.length()>0) {
				widgetRenderer.maxColumns=textRight;
				widgetRenderer.drawString(g,text,widgetFont,textX,textY+1, 0);
			}

		// Draw the cursor.
			if(showCursor) {
      			
    int start;
    if((pendingState==-99)&&(text.length()!= maxLength))
				start = textX+widgetFont.measure(text,0);
			else
				start = textX+widgetFont.measure(text,0);
			
 			// The cursor is drawn only while enabled and while its x lies left of left+textRight,
 			// so it vanishes once the text reaches the right padding.
 			if(start<left+textRight && enabled) {
				g.setColor(cursorColor);
				g.drawLine(start,top+2, start,top+2+widgetFont.baselineRow-3);
			}
 		}
	}
 
/**
 *  Handle a keypress on the panel, which can be consumed or sent to a menu.
 *
 *  @param key The keypress.
 */
	public final int handleKey(int key)
	{
		if(!enabled) return -1;
		// Current text length.
		int oldLength=text.length();
		// Setup
		switch(key) {
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
				// Register that we hit a valid key.
					key= key-32;
					if(timeoutEnabled) {
						// Check the timer.
						timerTask=null;
						// Cancelling the old Timer drops its pending task, so each press restarts
						// the one-second window rather than adding a second timeout.
						timer.cancel();
						timer=null;
						timer=new Timer();
						timerTask=new TimeoutTask(this);
						timer.schedule(timerTask,1000);
					}		
				// Multiple case or not.
					// If full, reject the key.
					if(inputMode==1) {
						if(oldLength>=maxLength) return -2;
						// Digit mode always appends the last entry of the row and leaves
						// pendingState untouched, so repeated presses never cycle.
						multiTapIndex=multiTap[key].length-1;
					} else if(pendingState!=key) {
						// If full, reject the key.
						if(oldLength>=maxLength) return -2;
						// Start a new multi-tap key.
						pendingState=key;
						// Reaching here means the text had room; the key becomes pending at entry
						// 0 and its character is appended below.
						multiTapIndex=0;
						
					} else {
						// Repeating the pending key moves to the next entry, wrapping to 0, and
						// cuts the last character so it gets replaced; the length is unchanged, so
						// no full check is needed. Example: three quick presses of code 34 pick
						// entries 0, 1 and 2 of row 2, and the text grows by one character.
						multiTapIndex++;
						if(multiTapIndex<multiTap[key].length);
						else multiTapIndex=0;
						
						text = text.substring(0,oldLength-1);
					}
				
					key=multiTap[key][multiTapIndex];
			
				// Force the string to lowercase.
					if(key>=(char)(0x41))
					{
						if(key<=(char)(0x5A))
						{
				    		if(inputMode==2) {
				    			// The first character keeps its code; from the second on, codes
				    			// from 0x41 to 0x5A get 32 added. The oldLength==1 test uses
				    			// text.length() to tell a second character being appended (length
				    			// still 1) from the first one being cycled (length 0 after the
				    			// cut).
				    			if(oldLength>1) key=key+32;
				    			else if((oldLength==1)&&(text.length()==1)) key=key+32;
				    		}
				    	}
				    }
				StringBuffer sb = new StringBuffer(text);
				sb.append((char)key);
				text = sb.toString();
					
				Widget.screen.queueSound(keySound,1);
					
			// Return codes: -3 consumed, -2 rejected, -1 ignored.
			return -3;
			
			case -1:
			case -24:
				// Confirming first ends any pending key, then returns -2 with no sound when the
				// text is shorter than minLength, which is 3.
				pendingState=-99;
				multiTapIndex=0;
				
				// Check for success.
				if(oldLength<minLength) return -2;

				// Completed.
					Widget.screen.queueSound(confirmSound,1);
			return -3;
			
			case -2:						
				
	Widget.screen.queueSound(errorSound,1);			
			return -3;
			
			case -3:			
				if(timeoutEnabled) {
					// Check the timer.
					timerTask=null;
					timer.cancel();
					timer=null;
					timer=new Timer();
					timerTask=new TimeoutTask(this);
					timer.schedule(timerTask,1000);
				}		
				pendingState=-99;
				multiTapIndex=0;
					
				// Code -3 deletes the last character and returns -2 after the keypress sound; on
				// empty text it plays the error sound and returns -3.
				if (oldLength>0) {
					text=text.substring(0, oldLength-1);
				
					Widget.screen.queueSound(keySound,1);
					return -2;
				} else {
					Widget.screen.queueSound(errorSound,1);					
			return -3;
		}
			
			// Code -21 also deletes, but returns -3 whether or not text was there.
			case -21:
				// If press backspace and we have text.
					if(oldLength>0) {
						// Remove the last character.
							text=text.substring(0,oldLength-1);
					}
				if(timeoutEnabled) {
					// Check the timer.
					timerTask=null;
					timer.cancel();
					timer=null;
					timer=new Timer();
					timerTask=new TimeoutTask(this);
					timer.schedule(timerTask,1000);
				}	
				
				pendingState=-99;
				multiTapIndex=0;
				Widget.screen.queueSound(keySound,1);
			return -3;
			

			// Code -22 only commits the pending character, so the next press of the same key
			// appends rather than cycles.
			case -22:
				if(timeoutEnabled) {
					// Check the timer.
					timerTask=null;
					timer.cancel();
					timer=null;
					timer=new Timer();
					timerTask=new TimeoutTask(this);
					timer.schedule(timerTask,1000);
				}	
				pendingState=-99;
				multiTapIndex=0;
				Widget.screen.queueSound(keySound,1);
				
		return -3;
	}
	return -1;
	}
}
