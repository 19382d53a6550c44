/*
 * Runs one second after a multi-tap press and ends the pending key, so the next press of that key
 * starts a new character.
 */
package app;

import java.util.TimerTask;

/**
*
*  Timed events.
*
*/
final class TimeoutTask extends TimerTask 
{
/** Object to follow up on. */
	private TextInput object;

/**
 *  Constructor.
 *
 *  @param me The text input to reset.
 */
	public TimeoutTask(TextInput me) 
	{
		object=me;
	}

/**
 *  Ends the pending multi-tap key of the text input.
 *
 */
	public final void run() 
	{
		if(object.timeoutEnabled) {
			if(object.pendingState!=-99) {
				object.pendingState=-99;
				object.multiTapIndex=0;
			}
		}
	}
}
