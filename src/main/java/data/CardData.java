/*
 * Card tables and table-screen positions of the game screen. Card ids are bytes and index the card
 * tables directly: 1..100 are the coloured cards, 25 per colour 0..3 (one 0, two each of 1..9, two
 * skip, two reverse, two draw two), 101..104 wild draw four, 105..108 wild, and 109..112 and
 * 113..116 a played wild draw four or wild recoded with its chosen colour (id - 109, id - 113).
 * Id 0 is the card back. Position tables are indexed by screen position: 0 left, 1 top and 2 right
 * opponent (the seats after the local one in turn order), 3 the local player.
 */
package data;

public final class CardData {
    /**
     * Value of each card id: 0..9 numbers, 10 skip, 11 reverse, 12 draw two, 13 wild draw four,
     * 14 wild.
     */
    public static final byte[] rank = new byte[117];
    /**
     * Colour of each card id, 0..3; 4 for an unplayed wild and for id 0.
     */
    public static final byte[] color = new byte[117];
    /**
     * Points scored by a card left in a hand, by rank.
     */
    public static final byte[] points = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20, 20, 20, 50, 50};
    /**
     * Source x of the 29x45 card frames in picture (2,1): colours 0..3, 4 wild, 5 back.
     */
    public static final short[] frameSrcX = {0, 29, 58, 87, 116, 145};
    /**
     * Per card id: the symbol's offset x, y in the card, its source x, y and size w, h in picture
     * (2,2), the corner symbol's source x, y, w, h, and the frame index into frameSrcX.
     */
    public static final short[][] cardLayout = new short[117][];

    static {
        for (int id = 0; id < 117; id++) {
            int r = 0, c = 4;
            if (id > 0 && id <= 100) {
                r = ((id - 1) % 25 + 1) / 2;
                c = (id - 1) / 25;
            } else if (id > 100) {
                r = (id <= 104 || id >= 109 && id <= 112) ? 13 : 14;
                if (id > 108) {
                    c = (id - 109) & 3;
                }
            }
            rank[id] = (byte) r;
            color[id] = (byte) c;
            cardLayout[id] = new short[] {7, 12, (short) (r * 15), 0, 15, 21, (short) (r * 7), 21, 7, 9, (short) c};
        }
    }

    // Opponent avatars and fans are drawn 10 px lower, their plates 3 px higher; the local seat
    // and the hand 30 px lower; card moves 20 px lower; labels as given.
    public static final short[] avatarX = {2, 88, 173, 6};
    public static final short[] avatarY = {12, -8, 12, 168};
    public static final short[] plateX = {4, 90, 175, 6};
    public static final short[] plateY = {102, 82, 102, 248};
    public static final short[] plateTextY = {104, 84, 104, 250};
    public static final short[] badgeX = {34, 120, 205};
    public static final short[] badgeY = {105, 85, 105};
    public static final short[] xs = {27, 113, 198, 113};
    public static final short[] ys = {95, 75, 95, 205};
    public static final short[] handX = {75, 90, 105, 120, 135, 150};
    public static final short[] handY = {185, 185, 185, 185, 185, 185};
    public static final short[] labelX = {8, 94, 179, 10};
    public static final short[] labelY = {49, 29, 49, 225};
    /**
     * Source of the 53x22 label of each kind: 0 skip, 1 draw two, 2 draw four, 3 last-card
     * call, 4 pass.
     */
    public static final short[] labelSrcX = {0, 0, 0, 0, 0};
    public static final short[] labelSrcY = {0, 22, 44, 66, 88};
    /**
     * Score dialog rows: seats 0..3, then the header row.
     */
    public static final short[] scoreRowY = {117, 135, 153, 171, 97};
}
