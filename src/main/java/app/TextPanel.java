/*
 * Draws a read-only text block with fixed bounds that scrolls by line. The constructor uses the
 * shared TextRenderer to count the wrapped lines of the text and how many fit in the panel height.
 * Callers scroll by changing topLine. paint then draws arrows when lines lie above or below the
 * view, finds the character where topLine starts, and draws one page from there.
 */
package app;

import javax.microedition.lcdui.Graphics;

/**
*
* Text panel.
*
*/
public final class TextPanel extends Widget 
{
	// The following are to speed up drawing:
		private BitmapFont widgetFont;
		private TextRenderer widgetRenderer;
	
	/** If true, center the text in the panel. */
		private boolean center;
	/** How much we scrolled the panel. */
		private int offsetY=0;
	/** Text color. */
		public int textColor;
	/** Line to start with (top line). */
		public int topLine;
	/** Small margins. */
		private int smallMargin=4;
	/** Stored string. */
		private String panelText;
	/** Total number of lines in the string. */
		public int totalLines;
	/** Number of visible lines. */	
		public int visibleLines;
	/** Panel flag, not used for drawing. */
		private boolean panelVis;
	/** If true, draw the scroll arrows centered above and below the text. */
		private boolean centeredArrows=true;
	/** Highlight color. */
		public int textHighlightColor;
	/** Default-black flag. */
		public boolean blackDefault;

/**
 *  Constructor. The panel bounds are fixed; the position, size and arrow
 *  arguments are ignored.
 *
 *  @param sc String to store.
 *  @param font Font to use.
 *  @param parse TextRenderer to use.
 *  @param startX Starting X position.
 *  @param startY Starting Y position.
 *  @param w Text width.
 *  @param h Panel height.
 *  @param arrow Arrow flag.
 */
	public TextPanel(String sc, BitmapFont font, TextRenderer parse, int startX, int startY, int w, int h, boolean arrow)
	{
		// The bounds are always 20, 32, 200 by 260, so totalLines and visibleLines are measured
		// against that fixed width and height.
		super(20, 32, 200, 260);
		// Get the new fonts and parser going.
			widgetFont=font;
			widgetRenderer=parse;
		// Defaults.
			center=false;
			textColor=0xFF000000;
			panelVis=false;
			blackDefault=true;
			textHighlightColor=0xFFFFFFFF;
		// Set up string and line count.
			panelText=sc;
			topLine=0;
			totalLines=widgetRenderer.countLines(widgetFont,panelText,width);
			
			visibleLines=TextRenderer.rowsFor(widgetFont,height,0);
	}

/**
 *  Draw the background and text of the panel..
 *
 *  @param g The graphics context to draw to.
 */
	public final void paint(Graphics g)
	{
		if(!visible) return;
		
			boolean arrowUp=false;
			boolean arrowDown=false;
		// Fix color.
			widgetFont.color=textColor;
		// Top and bottom
			if(topLine>0) arrowUp=true;
			if(topLine+visibleLines<totalLines) arrowDown=true;
			
			if(centeredArrows) 
			{
				// Centered arrows sit 8 pixels above top and 4 pixels below the last visible line;
				// otherwise they sit at the right edge, at the panel's top and bottom.
				if(arrowUp) Widget.drawArrow(g,-23,left+(width>>1),top-(smallMargin<<1),0x00000000);
				if(arrowDown) Widget.drawArrow(g,-20,left+(width>>1),top+visibleLines*widgetFont.height+smallMargin,0x00000000);
			} else {
				if(arrowUp) Widget.drawArrow(g,-23,left+width,top,0x00000000);
				if(arrowDown) Widget.drawArrow(g,-20,left+width,top+height-1,0x00000000);
			}
		// New way
			int x=left;
			int dt=0;
			
			if(center) {
				x+=(width>>1);
				// When centered, x is the middle of the panel and 65536 is passed to drawString
				// as the draw flag.
				dt=65536;
			}
		// Draw the visible lines.
			int pageLines=height/widgetFont.height;
			int lineCount=widgetRenderer.countLines(widgetFont,panelText,width);
			// Clamps the page to the lines that remain; for example 260/20 gives 13 lines, but
			// with 20 lines and topLine 10 only 10 are drawn.
			if(lineCount-topLine<pageLines) pageLines=lineCount-topLine;
			int charStart=0;
			int lineHeight=widgetFont.height;
			int line=0;
			// Long cached text: skip straight to the top line using the stored line lengths.
			if(panelText.length()>150 && panelText==widgetRenderer.cachedText) {
				line=topLine;
				for(int i=1;i<topLine+1;i++) {
					charStart+=widgetRenderer.cachedLineLengths[i];
				}
			}
			widgetRenderer.maxColumns=width;
			for(;line<pageLines+topLine;line++) {
				int len=widgetRenderer.findBreak(widgetFont,panelText,width,line,charStart);
				// Lines above topLine are only measured, to move charStart to the first visible
				// character.
				if(line<topLine) {
					charStart+=len;
				} else {
					widgetRenderer.drawString(g,panelText,widgetFont,x,top+lineHeight*(line-topLine),dt,charStart,len);
					charStart+=len;
				}
			}
	}

}
