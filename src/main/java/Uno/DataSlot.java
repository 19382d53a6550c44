/*
 * Holds a 108-byte buffer with a label, limits and cursors, cleared through reset, which leaves
 * offset unchanged.
 */
package Uno;

public final class DataSlot
{
	public DataSlot(int index, String newLabel, int cursor, boolean puzzle)
	{
		// Only newLabel is used; the other arguments give way to the fixed values 1, 99 and false.
		reset( 1, newLabel, 99, false );
	}

	public final void reset(int newLimit, String newLabel, int newAvatar, boolean humanPlayer)
	{
		limit = newLimit;
		label = newLabel;
		boundary = 0;
		for ( int q = 0; q < 108; q++ )
		{
			data[q] = 0;
		}
		cursor = 0;
		isReadonly = humanPlayer;
		pointer = newAvatar;
	}

	public int limit;
	public int boundary;
	public byte data[] = new byte[108];
	public String label;
	public int cursor;
	public int offset;
	public int pointer;
	public boolean isReadonly;
}
