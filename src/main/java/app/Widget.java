/*
 * Base class for the widgets: it holds bounds, enabled and visible flags and two sound IDs. The
 * static screen is shared by every widget and is how subclasses queue sounds, so it must be
 * assigned before any widget handles a key. drawArrow draws the small triangles used as scroll and
 * subselection hints.
 */
package app;

import javax.microedition.lcdui.Graphics;

/**
*
* Internal widget, no systems calls. Reasonably message independent.
* Inherit from this to make new widgets.
*
*/
public abstract class Widget 
{
	/** Reference to the screen. */
		public static GameScreen screen;
	/** Left position of the widget. */
		public int left;
	/** Top position of the widget. */
		public int top;
	/** Width of the widget. */
		public int width;
	/** Height of the widget. */
		public int height;
	/** Set to false, and various items will not respond to input. */
		public boolean enabled;
	/** Set to false, and various items will not be drawn. */
		public boolean visible;
	/** ID of sound effect to play on a successful operation. */
		public int confirmSound;
	/** ID of sound effect to play on an unsuccessful operation. */
		public int errorSound;
	/** Width and Height of the arrow */
		public static int arrowSize = 4;

/**
 *  Constructor. All widgets should call this.
 *
 */
	public Widget(int x, int y, int w, int h)
	{
		left=x;
		top=y;
		width=w;
		height=h;
		
		enabled=true;
		visible=true;
		
		// Both sound IDs default to -1, and subclasses pass them unchanged to screen.queueSound.
		confirmSound=-1;
		errorSound=-1;
	}
	
/**
 *  Draw an arrow.
 *
 *  @param g The graphics context to draw to.
 *  @param direction One of four directions: -23 up, -20 down, -21 left, -22 right.
 *  @param x Middle x position of the arrow.
 *  @param y Middle y position of the arrow.
 *  @param color Color of the arrow.
 */ 
	public static void drawArrow(Graphics g, int direction, int x, int y, int color)
	{
		// The color is set even when direction matches no case, and then nothing is drawn. Each
		// case draws arrowSize lines that grow from the tip at (x,y); with arrowSize 4 the up
		// arrow is rows of 1, 3, 5 and 7 pixels going downward.
		g.setColor(color);
		
		switch(direction) {
			// Up.
			case -23:
				for(int i=0;i<arrowSize;i++)
				{
					g.drawLine(x-i,y+i,x+i,y+i);
				}
			break;

			// Right.
			case -22:
				for(int i=0;i<arrowSize;i++)
				{
					g.drawLine(x-i,y-i,x-i,y+i);
				}
			break;

			// Left.
			case -21:
				for(int i=0;i<arrowSize;i++)
				{
					g.drawLine(x+i,y-i,x+i,y+i);
				}
			break;

			// Down.
			case -20:
				for(int i=0;i<arrowSize;i++)
				{
					g.drawLine(x-i,y-i,x+i,y-i);
				}
			break;
		}
	}
}
