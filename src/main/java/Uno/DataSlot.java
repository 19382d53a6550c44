/*
 * Holds a 108-byte buffer with a label, limits and cursors, cleared through reset, which leaves
 * gameScore unchanged.
 */
package Uno;

public final class DataSlot
{
	public DataSlot(int index, String newLabel, int handCount, boolean puzzle)
	{
		// Only newLabel is used; the other arguments give way to the fixed values 1, 99 and false.
		reset( 1, newLabel, 99, false );
	}

	public final void reset(int newLimit, String newLabel, int newAvatar, boolean humanPlayer)
	{
		limit = newLimit;
		label = newLabel;
		roundScore = 0;
		for ( int q = 0; q < 108; q++ )
		{
			handCards[q] = 0;
		}
		handCount = 0;
		isHuman = humanPlayer;
		avatarId = newAvatar;
	}

	public int limit;
	public int roundScore;
	public byte handCards[] = new byte[108];
	public String label;
	public int handCount;
	public int gameScore;
	public int avatarId;
	public boolean isHuman;
}
