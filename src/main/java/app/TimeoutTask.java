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
	private TextInput inputField;

/**
 *  Constructor.
 *
 *  @param ownerInput The text input to reset.
 */
	public TimeoutTask(TextInput ownerInput) 
	{
		inputField=ownerInput;
	}

/**
 *  Ends the pending multi-tap key of the text input.
 *
 */
	public final void run() 
	{
		if(inputField.timeoutEnabled) {
			if(inputField.pendingState!=-99) {
				inputField.pendingState=-99;
				inputField.multiTapIndex=0;
			}
		}
	}
}
