/*
 * Vertical menu of text rows, where each row holds one or more alternatives chosen with left and
 * right. init copies the texts and enables every row and alternative. handleKey moves selectedRow
 * past disabled rows and adjusts firstRow to keep the selection on screen. It cycles subRow when
 * subSelectable is set and returns the chosen row's ID or a negative code. paint draws visibleRows
 * rows, starting from firstRow or, in scroll mode 2, centered on the selection.
 */
package app;

import javax.microedition.lcdui.Graphics;

/**
*
* Selectable text list. Key codes: -23 up, -20 down, -21 left, -22 right,
* -1 or -24 to choose a menu item.
*
* ERROR CODES: -1 - Ignored key.
*              -2 - Hit top or bottom. Not wrapping.
*              -3 - Moved up or down.
*              -4 - Moved subselection back.
*              -5 - Moved subselection forward.
*/
public final class ListBox extends Widget 
{
	// The following are to speed up drawing:
		private BitmapFont widgetFont;
		private TextRenderer widgetRenderer;
				
	/** Whether we show where the highlighted item is. */
		private boolean highlighted=true;
	/** Unused wrap flag. */
		private boolean wrap=false;
	/** Unused scrollbar flag. */
		private boolean showScrollbar=true;
	/** Selected row highlight color. */
		private int selectionColor;
	/** Color of rows. */
		private int rowColor=0x00FFFFFF;
	/** If true, fill the unselected rows and draw a border. */
		private boolean rowFill=false;
	/** If true, center the items in the list. */
		private boolean center;
	/** Number of rows that fit on the screen. */
		private int visibleRows=0;
	/** Row to anchor to at the top of the screen. */
		private int anchorRow=0;
	/** Scroll mode: 0 stops at the ends, 2 keeps the selection centered, others wrap around. */
		private int scrollMode;
	/** Arrow alignment */
		private int alignment=Graphics.HCENTER|Graphics.TOP;
	/** Non-selected row color. */
		private int normalColor;
	/** Color of disabled rows. */
		private int disabledColor;
	/** Color of selected row. */
		private int selectedColor;
	/** Start of the page */
		private int pageTop;
	/** Whether we'll do subselection. */
		public boolean subSelectable = false;
	/** Sound effect to play on a row change. */
		private int rowSound;
	/** Sound effect to play on a subselection change. */
		private int subSound;
	/** What currently is selected. */
		public int selectedRow;
	/** Number of the first option we show. */
		private int firstRow;
	/** Arrow gap for bottom and top. */
		public static int arrowGap=0;
	/** Row gap. */
		public int rowGap=6;
	/** Text of each option. */
		public String[][] rowText;
	/** Current subindex of each option. */
		public int[] subRow;
	/** If each sub row enabled. */
		public boolean[][] subEnabled;
	/** Values to return when that entry is selected. */
 		private int[] rowID;
 	/** If each row is enabled. */
 		public boolean[] rowEnabled;
	/** If true, show the arrows. */
	 	public boolean showArrows;


/**
 *  Scrollable selectable text menu with a fixed horizontal position and size.
 *
 *  @param rows Array of strings to make up menu.
 *  @param ids Array of resulting values. One per row.
 *  @param font Font to use.
 *  @param parse TextRenderer to use.
 *  @param x Ignored.
 *  @param y Top edge of the menu.
 *  @param w Ignored.
 *  @param h Ignored.
 *  @param centerIt Ignored.
 *  @param yC Ignored.
 *  @param v Ignored.
 *  @param nC Color to use for the default option.
 *  @param dC Color to use for a disabled option.
 */
  	public ListBox(String[][] rows, int[] ids,BitmapFont font, TextRenderer parse, int x, int y, int w, int h,
	       			 boolean centerIt, int yC, int v,
	       			 int nC, int dC)
	{
		// This constructor fixes left at 20 and the size at 200 by 200, and turns on centering and
		// wrapping. Its colors shift by one place in the call to init: normal rows use 0xFFFFFF00,
		// nC becomes the disabled color and dC the selected color.
		super(20, y, 200, 200);

		init(rows.length, rows, ids, font, parse, true, 1, 0xFFFFFF00, nC,dC,false,0);
	}
  
/**
 *  Scrollable selectable text menu.
 *  
 *  @param tempSize Total number of rows.
 *  @param rows Array of strings to make up menu.
 *  @param ids Array of resulting values. One per row.
 *  @param font Font to use.
 *  @param parse TextRenderer to use.
 *  @param x Left edge of the menu.
 *  @param y Top edge of the menu.
 *  @param w Width of the menu.
 *  @param h Height of the menu.
 *  @param wrapped Ignored.
 *  @param yC Ignored.
 *  @param nC Color to use for the default option.
 *  @param dC Color to use for a disabled option.
 *  @param oC Color to use for the selected option.
 */
  public ListBox(int tempSize, String[][] rows, int[] ids, BitmapFont font, TextRenderer parse, int x, int y, int w, int h,
            			 boolean wrapped, int yC,
            			 int nC, int dC, int oC)
	{
	super(x, y, w, h);
		// Here nC, dC and oC map straight to the normal, disabled and selected colors, and scroll
		// mode 1 makes the list wrap.
		init(tempSize, rows, ids, font, parse, true, 1, nC,dC,oC,false,0);
	}

/**
 * Handles all the nuts and bolts.
 *
 */
	private void init(int tempSize, String[][] rows, int[] ids,
                       BitmapFont tempF, TextRenderer tempP,
					   boolean centerIt, int alwaysScroll, 
					   int nC, int dC, int oC,
					   boolean wrapIt, int pageRows)
	{
		// Get the font and parser.
		widgetFont=tempF;
		widgetRenderer=tempP;
		
		// Get style options.
			center=centerIt;
			scrollMode=alwaysScroll;
			pageTop=0;
			normalColor=nC;
			disabledColor=dC;
			selectedColor=oC;
			firstRow=0;
			selectedRow=0;
			selectionColor=0xFFAAAAFF;
		// Fill in the array.

			rowText=new String[tempSize][];
			// Each row's alternatives are copied into a new array, while ids is kept by reference;
			// rows and ids need at least tempSize entries.
			for(int i=0;i<tempSize;i++) {
				rowText[i] = new String[rows[i].length];
				System.arraycopy(rows[i], 0, rowText[i], 0, rows[i].length);
			}
			rowID=ids;
		// and subElements
			subRow=new int[tempSize];
			subEnabled=new boolean[tempSize][];
		// fill enabled array
			rowEnabled=new boolean[tempSize];
			for(int i=0;i<tempSize;i++) {
				rowEnabled[i]=true;
				subEnabled[i]=new boolean[rows[i].length];
				for(int j=0;j<rows[i].length;j++) {
					subEnabled[i][j]=true;
				}
			}
		// Find the visible area.
			visibleRows=TextRenderer.rowsFor(widgetFont,height,rowGap);

		// Setup last rows
			rowSound=-1;
			// rowSound and subSound are the sound IDs queued on row and alternative changes, -1 by
			// default.
			subSound=-1;
	}
	
/**
 *  Returns the row index of the given ID, or -1.
 *
 */
   	public final int indexOfId(int id) 
   	{
   		int sze=rowText.length;
   		
   		for(int i=0;i<sze;i++) {
   			if(rowID[i]==id) {
   				return i;
   			}
   		}
   		return -1;
   	}

/**
 *  Scrollable selectable text menu, returns currently selected ID.
 *
 */
   	public final int selectedId() 
   	{
   		return rowID[selectedRow];
   	}

/**
 *  Selects the row with the given ID, returns false if it was not found.
 *
 */
   	public final boolean selectId(int wantedId) 
   	{
   		int sze=rowText.length;
   		// Starts at row 0 and simulates one down press per row. Disabled rows are skipped, a sound
   		// is queued on each step, and in scroll mode 0 the scan stops at the last row. On a miss
   		// the selection stays where the scan ended.
   		selectedRow=0;
   		firstRow=0;
		for (int index=0;index<sze;index++) {
			if(rowID[selectedRow]==wantedId) break;
			handleKey(-20);
		}
		if(rowID[selectedRow]!=wantedId) return false;
 	    return true;
   	}

/**
 *  Turns the highlight on with a fixed color.
 *
 *  @param use Ignored.
 *  @param color Ignored.
 */
   	public final void highlight(boolean use, int color)
   	{
   		// Both arguments are ignored; the highlight is always turned on in 0xFFFFFF00.
   		highlighted=true;
   		selectionColor=0xFFFFFF00;
   	}
 
/**
 *  Scrollable selectable text menu.
 *
 *  @param g The graphics context to draw to.
 */
   	public final void paint(Graphics g)
	{
		if(!visible) return;
		
		// Make sure we're sane.
			if(rowText==null) return;
			if(rowText.length<1) return;
	
		// Figure out how many rows we can visibly fit.

			// Draw each item in the menu.
			int rowSize = rowText.length;
			int rowSpace = rowGap+widgetFont.height;
			
		// Setup where to center from if centering.
			int xlocation = left;
			if(center) xlocation += (width>>1);			
			
		// Draw all the text.
			int dT=0;

			int start=visibleRows>>1;
			int trueRow=0;
			for(int i=0;i<visibleRows;i++) {
				widgetFont.color=normalColor;

				// Display order.
				if(scrollMode==2)
				{
					// start is half of visibleRows, which puts the selection in the middle slot;
					// for example 5 visible slots, 8 rows and row 0 selected show rows 6, 7, 0, 1
					// and 2.
					trueRow=i-start+selectedRow;
					if(trueRow<0) trueRow=rowSize+trueRow;
					if(trueRow>=rowSize) trueRow=trueRow % rowSize;
				} else {
					// Other modes show a window starting at firstRow, and slots past the last row
					// stay empty.
					trueRow=i+firstRow;
				}

				// Draw the row if it exists.
				if(trueRow<rowText.length) {
					// Highlight the selected row.
						if(trueRow == selectedRow)
						{
							widgetFont.color=selectedColor;
							if(highlighted) {
								g.setColor(selectionColor);
				   			// The band starts half a gap above the row and reaches 6 pixels past
				   			// both sides of the widget.
				   			g.fillRect(left-6, top+rowSpace*i-(rowGap>>1), width+12,rowSpace-6);
				   		}
				   	} else {
							if(rowFill) {
								g.setColor(rowColor);
				   			g.fillRect(left, top+rowSpace*i-(rowGap>>1), width,rowSpace);
				   		}
				   	}

		   		// Draw the text.
				   	if(subRow[trueRow]<0) subRow[trueRow]=0;
					if(rowEnabled[trueRow]) {
						if((subSelectable)&&(rowText[trueRow].length>1)) {
							// Subselection arrows appear only beside enabled rows with more than
							// one alternative, placed outside the widget's left and right edges.
							Widget.drawArrow(g,-21,left-(rowGap<<1)-6,top+rowSpace*i+(widgetFont.height>>1)-3,0);
							Widget.drawArrow(g,-22,left+width+(rowGap<<1)+3,top+rowSpace*i+(widgetFont.height>>1)-3,0);		   		
				   		}
				    	if(center) widgetRenderer.drawStringCentered(g,widgetFont, rowText[trueRow][subRow[trueRow]], xlocation, top+rowSpace*i, dT);
						else widgetRenderer.drawString(g,widgetFont, rowText[trueRow][subRow[trueRow]], xlocation, top+rowSpace*i, dT);
					} else {
  	 		   		// Disabled rows are drawn in disabledColor and get no subselection arrows.
  	 		   		widgetFont.color=disabledColor;
			    		if(center) widgetRenderer.drawStringCentered(g,widgetFont, rowText[trueRow][subRow[trueRow]], xlocation, top+rowSpace*i, dT);
						else widgetRenderer.drawString(g,widgetFont, rowText[trueRow][subRow[trueRow]], xlocation, top+rowSpace*i, dT);
			    	}	
				}
			}
		// Restore the normal color.
			widgetFont.color=normalColor;
		// Show arrows on the top and bottom of the menu, if on.
			if(visibleRows>=rowSize) {
				// When every row fits, firstRow is reset so the whole list shows from the top, and
				// no scroll arrows are drawn.
				firstRow=0;
			} else {
      	
      	int x = left;
	      int y = top;
	      int downArrowY = top+rowSpace*(visibleRows-1)+widgetFont.height;

      	
				if((alignment&Graphics.HCENTER)==Graphics.HCENTER) x+=(width>>1);
				else if ((alignment&Graphics.RIGHT)==Graphics.RIGHT) x+=width-arrowSize;
				
      	// With the default HCENTER|TOP alignment and gaps, the up arrow is centered 12 pixels
      	// above top, and the down arrow 12 pixels below the last visible line.
      	if ((alignment&Graphics.TOP)==Graphics.TOP) y-=(rowGap<<1)-arrowGap;
				else if ((alignment&Graphics.BOTTOM)==Graphics.BOTTOM) y+=arrowSize+arrowGap;
	
				if ((alignment&Graphics.TOP)==Graphics.TOP) downArrowY+=(rowGap<<1)-arrowGap;
				else if ((alignment&Graphics.BOTTOM)==Graphics.BOTTOM) downArrowY-=arrowSize+arrowGap;
								
					if(showArrows) {
							// A wrapping list always shows both arrows; in scroll mode 0 each
							// arrow shows only if rows lie beyond that end. showArrows starts
							// false, so the caller must set it.
							if((scrollMode!=0)||(firstRow>0)) Widget.drawArrow(g,-23,x,y,0x00000000);
						if((scrollMode!=0)||(firstRow+visibleRows<rowSize)) Widget.drawArrow(g,-20,x,downArrowY,0x00000000);
	    				}
	    			}
			if(rowFill) {
				g.setColor(0,0,0);
				g.drawRect(left,top-(rowGap>>1), width, rowSpace*visibleRows);
			}
		}
   
/**
 *  Handle a keypress.
 *
 *  @param key The keypress.
 */
  public final int handleKey(int key)
	{
		int stepCount=0;
		int limit=rowText.length;
		
		// subCount is the alternative count of the row that was selected when the key arrived; the
		// left and right cases use it.
		int subCount=rowText[selectedRow].length;
		switch(key) {
			// Choose the selected row.
			case -1:
			case -24:
				// Return the value if we're on that.
					Widget.screen.queueSound(confirmSound,1);
				// The ID itself is the result, so an ID from -1 to -5 can't be told apart from a
				// status code.
				return rowID[selectedRow];
					
			case -23:					
				do {
					// stepCount counts the steps, so the loop ends after limit+1 moves even when every
					// row is disabled.
					selectedRow--;
			   	if(selectedRow<0) {
			   		if(scrollMode == 0) {
			   			// In scroll mode 0 the top ends the move: selection and firstRow go to 0,
			   			// and -2 is returned with no sound.
			   			selectedRow = firstRow = 0;
			   			return -2;
			   		}
			   		selectedRow = limit-1;
			   		// Wrapping to the last row scrolls to the last full page; for example 10 rows
			   		// with 4 visible give firstRow 6.
			   		firstRow = limit-visibleRows;
			   		if(firstRow<0) firstRow=0;
			   	}
					stepCount++;
		    } while ((!rowEnabled[selectedRow])&&(stepCount<=limit));
            
			// Scrolls up just far enough that the new selection becomes the top visible row.
			if(selectedRow < firstRow) firstRow = selectedRow;

			Widget.screen.queueSound(rowSound,1);

        return -3;
        
			case -20:
				do  
				{
					selectedRow++;
					if (selectedRow >= limit)
					{
						if (scrollMode == 0)
						{
							// At the bottom in scroll mode 0 the selection stays on the last row,
							// and -2 is returned without a sound.
							selectedRow = limit-1;
							return -2;
						}
						selectedRow = firstRow = 0;
				 	 }
					stepCount++;
				} while ((!rowEnabled[selectedRow])&&(stepCount<=limit));
		    // Scrolls down so the selection becomes the last visible row; for example 4 visible
		    // rows with row 7 selected give firstRow 4.
		    if(selectedRow >= firstRow+visibleRows)
		    	firstRow = selectedRow-visibleRows+1;
		    
			Widget.screen.queueSound(rowSound,1);
			return -3;
	
        case -22:
            // If we're not doing subselection, return false.
            if(!subSelectable) return -1;
            // Left and right are ignored for rows with a single alternative and whenever
            // subSelectable is off.
            if(subCount<=1) return -1;
			    do  
				{
					// Cycles forward through the alternatives with wrap, skipping disabled ones
					// for at most subCount+1 steps. The choice is stored per row in subRow.
					subRow[selectedRow]++;

		    		if (subRow[selectedRow] >= subCount)
		    			subRow[selectedRow] = 0;
					stepCount++;
				} while ((!subEnabled[selectedRow][subRow[selectedRow]])&&(stepCount<=subCount));
			Widget.screen.queueSound(subSound,1);			
            return -5;

		case -21:
            // If we're not doing subselection, return false.
            	if(!subSelectable) return -1;
            	if(subCount<=1) return -1;
			    do  
				{
					// Same cycle run backwards, wrapping from 0 to the last alternative; -4
					// reports a backward move.
					subRow[selectedRow]--;

		    		if (subRow[selectedRow]<0)
		    			subRow[selectedRow] = subCount-1;
					stepCount++;
				} while ((!subEnabled[selectedRow][subRow[selectedRow]])&&(stepCount<=subCount));
			Widget.screen.queueSound(subSound,1);			
            return -4;
            
        case -3: 
        case -2:
			// Codes -3 and -2 only play the error sound, then fall through to the ignored result
			// -1, as the number keys do.
			Widget.screen.queueSound(errorSound,1);
        break;
	    case 34:
	    case 36:
	    case 37:
	    case 38:
		case 40:			
			return -1;
     }

		return -1;
	}
 
}
