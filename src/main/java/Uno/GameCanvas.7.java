/*
 * Paints one complete frame of a four-seat card table onto the inherited graphics context, drawing
 * in a fixed back-to-front order. The layers are the background and fixed sprites, the three
 * opponents, an optional meter, the local player's seat and a six-card window of their hand, the
 * draw and discard piles, and then whichever dialog flags are set. Screen placement comes from the
 * CardData coordinate tables, which are indexed by screen position; player data comes from the
 * profiles array, which is indexed by seat. Other code sets the table state in fields, and
 * paintGame only reads it, except that it clamps meterLevel and rewrites shownCard and
 * exitConfirmShown. The frame ends by passing a pair of chosen values to setCursorPos and drawing
 * the color buttons, unless the menu is open.
 */
package Uno;
import app.TextInput;
import app.ListBox;
import data.CardData;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the whole table state in fields that paintGame reads every frame, so a change made by any
 * handler shows up on the next paint.
 */
public final class GameCanvas extends app.GameScreen {
    public int mode;
    private Image img;
    private ListBox listBox;
    public static int currentLanguage;
    private boolean adjusted;
    private TextInput oneLineInput;
    private int itemCount;
    private RecordStore recordStore;
    private String generatedString;
    private String name;
    private String cardName = "";
    private String[] playerNames;
    private boolean loadInProgress;
    private String[] plateNames;
    /**
     * Holds one entry per seat; the score dialog uses them as row labels, and the round-over
     * dialog may rewrite them.
     */
    private String[] shortNames = new String[4];
    private String info;
    private int cursorPos;
    private boolean menuOpen;
    private Image bgImage;
    private Image[] cardImages;
    private int[] profileImageIndices;
    private Image spriteSheet;
    private Image avatarTemplate;
    private Image menuImage;
    private Image picture;
    private Image badgeImage;
    private Image pngImage;
    private Image topCardImage;
    private Image topCardImage1;
    private Image bonusImage;
    /**
     * paintGame draws entry 0 beneath template avatars on the active seat, and picks the other
     * entries through profileImageIndices for seats that have their own image.
     */
    private Image[] avatarImages = new Image[13];
    private ProfileData[] profiles;
    private int turnSeat;
    /**
     * A value of 1 draws a yellow frame around the sprite placed at (195,147). The rectangle at y
     * 126 plus the 20-pixel translate lands at 146, one pixel above the sprite.
     */
    private byte focusArea;
    /**
     * paintGame shows 108 minus this value as a stack of up to four face-down cards.
     */
    private int deckCount;
    /**
     * Only values above 0 draw a discard card.
     */
    private int discardTop;
    /**
     * paintGame reads only element 0: the value 5 switches the second cursor value from 10 to 8
     * during the local player's turn.
     */
    private byte[] interactionState = {0, 0};
    /**
     * A value of 0 selects one direction arrow, and any other value selects the second arrow at a
     * different position.
     */
    private byte playDirection;
    /**
     * When set, every hand card is painted as card value 0, the value the draw pile also uses, and
     * a cover dialog is drawn on top of everything else.
     */
    private boolean hideHand;
    private boolean winnerDialog;
    private boolean cardsDialog;
    private boolean confirmDialog;
    private boolean pairDialog;
    private boolean scoreDialog;
    private boolean roundOverDialog;
    private boolean listDialog;
    private boolean infoDialog;
    private boolean penaltyDialog;
    private boolean penaltyCardsDialog;
    private boolean pauseDialog;
    private boolean showMeter;
    private int meterLevel;
    private int meterStyle;
    private StringBuffer sb;
    private boolean showLabel;
    private byte labelSeat;
    private byte labelKind;
    private int roundWinner;
    private int roundPoints;
    private int dealCount;
    private int dealTimer;
    private int dealSeat;
    /**
     * Scratch value for whichever card is being drawn; the hand, the offered-card dialogs and the
     * penalty dialog all overwrite it during a paint.
     */
    private byte shownCard;
    /**
     * Index of the selected card in the local player's cards array. The hand window shows indices
     * from handOffset - 2 to handOffset + 3.
     */
    private int handOffset;
    /**
     * Set from cardTypeOf for the selected card even when the hand is hidden. Its value then
     * decides whether the selected card is raised and which first cursor value is used.
     */
    private int shownCardType;
    private int scrollStep;
    private int scrollTarget;
    /**
     * The local player's seat, 0 to 3; opponents are laid out relative to it.
     */
    private byte currentSeat;
    /**
     * A value of 1 shows each seat's position number on its name plate instead of its plate name.
     */
    private int plateMode;
    private int menuIndex;
    private int menuCount;
    /**
     * Phase 3, combined with the local player's turn, raises a type-1 selected card and sets the
     * cursor values from the hand.
     */
    private int turnPhase;
    private int markerX;
    private int markerY;
    private int keyCode;
    private int keyRepeat;
    private int keyDelay;
    private boolean showMarker;
    private int animFrame;
    private int animTimer;
    /**
     * The cards dialog reads four entries, and the pair and penalty-cards dialogs read the first
     * two. Entries of 0 or less are skipped, and the remaining cards are packed to the left.
     */
    private byte[] offeredCards;
    private int blinkTimer;
    private int dialogTimer;
    private int aiDelay;
    private int aiStep;
    private int aiSeat;
    private int penaltyCount;
    private int drawCount;
    private int chosenColor;
    private int pendingColor;
    private int winnerSeat;
    private int roundNumber;
    private int totalRounds;
    private int playerCount;
    /**
     * Only matters while hideHand is set: true shows the hand-over prompt with the player's name,
     * false shows the exit text.
     */
    private boolean passDevice;
    private static Runtime runtime = Runtime.getRuntime();
    /**
     * Must be allocated before paintGame runs, because index 3 is written before the try block and
     * a failure there is not caught.
     */
    private static long[] memoryStats;
    private int gcCounter;
    private int idleTicks = 0;
    private boolean exitDialog = false;
    /**
     * Set whenever paintGame draws the exit text; nothing in paintGame clears it.
     */
    private boolean exitConfirmShown = false;
    private int frameCount = 0;

    /**
     * rez1 and rez collect the pair passed to setCursorPos, starting at -1 each. Each section that
     * needs other values assigns them, so the last assignment in paint order wins. For example,
     * during the local turn in phase 3 with a type-0 card and interactionState[0] not 5, the hand
     * sets -1 and 10; an open penalty dialog then sets rez1 to 0, giving 0 and 10.
     */
    private void paintGame() {
        int rez1 = -1;
        int rez = -1;
        // Collects garbage first so that the free-memory reading stored in memoryStats[3] reflects
        // memory after collection. This runs every frame, before the background check.
        System.gc();
        memoryStats[3] = runtime.freeMemory();
        // Without the background nothing is drawn, and setCursorPos and drawColorButtons are not
        // called for this frame.
        if (bgImage == null) {
            return;
        }
        // Any exception from here on silently ends the frame. Everything after the failing call,
        // including setCursorPos and the color buttons, is skipped.
        try {
            GameCanvas screen = this;
            // Tiles an 8-pixel-wide strip across the 240-pixel width: 30 copies at x = 0, 8, …,
            // 232.
            for (int x = 0; x < 240; x += 8) {
                app.GameScreen.drawRegion(screen.graphics, screen.bgImage, 0, 0, 8, 320, Sprite.TRANS_NONE, x, 0, Graphics.TOP | Graphics.LEFT);
            }
            app.GameScreen.drawRegion(screen.graphics, screen.spriteSheet, 0, 68, 50, 12, Sprite.TRANS_NONE, 8, 150, Graphics.TOP | Graphics.LEFT);
            app.GameScreen.drawRegion(screen.graphics, screen.spriteSheet, 0, 0, 36, 27, Sprite.TRANS_NONE, 195, 147, Graphics.TOP | Graphics.LEFT);
            app.GameScreen.drawRegion(screen.graphics, screen.spriteSheet, 81, 0, 29, 52, Sprite.TRANS_NONE, 211, 213, Graphics.TOP | Graphics.LEFT);
            screen.graphics.drawImage(screen.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            screen.graphics.drawImage(screen.bonusImage, 33, 153, Graphics.TOP | Graphics.HCENTER);
            screen.graphics.drawImage(screen.pngImage, 213, 152, Graphics.TOP | Graphics.HCENTER);
            screen.graphics.drawImage(screen.topCardImage, 226, 233, Graphics.TOP | Graphics.HCENTER);
            screen.graphics.drawImage(screen.topCardImage1, 226, 257, Graphics.TOP | Graphics.HCENTER);
            if (focusArea == 1) {
                super.graphics.translate(0, 20);
                super.graphics.setColor(0xffff00);
                super.graphics.drawRect(194, 126, 36, 27);
                super.graphics.translate(0, -20);
            }
            // Shifts the opponent block 10 pixels down. The shift is undone after the loop so that
            // later absolute coordinates stay valid.
            super.graphics.translate(0, 10);

            // the three opponents, starting from the seat after the local one
            for (int i = 0; i < 3; i++) {
                // The addition binds before & 3, so seats wrap around the table. With currentSeat
                // 2, screen positions 0, 1 and 2 show seats 3, 0 and 1.
                int slot = i + currentSeat + 1 & 3;
                // Seats with no profile or with a status of 0 or less are left blank, including
                // their plate.
                if (profiles[slot] != null && profiles[slot].status > 0) {
                    super.fonts[0].color = -1;
                    // i indexes the coordinate tables by screen position, while slot indexes the
                    // per-seat arrays.
                    int ap = CardData.avatarX[i];
                    int sp = CardData.avatarY[i];
                    int ret = 0;
                    // A seat uses its own image if it has one, otherwise the shared template. On
                    // the active seat, a highlight image is drawn first so that it sits
                    // underneath.
                    if (cardImages[slot] != null) {
                        if (turnSeat == slot) {
                            app.GameScreen.drawRegion(super.graphics, avatarImages[profileImageIndices[slot]], 0, 0, 65, 75, Sprite.TRANS_NONE, ap, sp, Graphics.TOP | Graphics.LEFT);
                        }
                        app.GameScreen.drawRegion(super.graphics, cardImages[slot], 0, 0, 65, 75, Sprite.TRANS_NONE, ap, sp, Graphics.TOP | Graphics.LEFT);
                    } else if (avatarTemplate != null) {
                        if (turnSeat == slot) {
                            app.GameScreen.drawRegion(super.graphics, avatarImages[0], 0, 0, 65, 75, Sprite.TRANS_NONE, ap, sp, Graphics.TOP | Graphics.LEFT);
                        }
                        app.GameScreen.drawRegion(super.graphics, avatarTemplate, 0, 0, 65, 75, Sprite.TRANS_NONE, ap, sp, Graphics.TOP | Graphics.LEFT);
                    }
                    int pending;
                    // The real hand size is kept for the label before pending is clamped, so the
                    // number stays correct even when the drawn fan is capped.
                    int handSize = pending = profiles[slot].handSize;
                    if (pending > 0) {
                        // The fan grows 2 pixels per card up to 17 cards. For example, 5 cards
                        // give a width of 14 + 2·4 = 22, and 20 cards are capped at 17, giving 46.
                        if (pending > 17) { pending = 17; }
                        int blockW = 14 + 2 * (pending - 1);
                        // Subtracting half the width centres the fan on badgeX.
                        int spX = CardData.badgeX[i] - blockW / 2;
                        int spY = CardData.badgeY[i];
                        app.GameScreen.drawRegion(super.graphics, spriteSheet, 0, 80, blockW, 24, Sprite.TRANS_NONE, spX, spY, Graphics.TOP | Graphics.LEFT);
                        // The active seat's fan gets a green outline of the same size.
                        if (turnSeat == slot) {
                            super.graphics.setColor(0x00ff00);
                            super.graphics.drawRect(spX, spY, blockW, 24);
                        }
                        // The 18-pixel icon is placed 9 pixels left of centre, so it centres on
                        // badgeX. The count text is then drawn 13 pixels below the fan's top.
                        int iconX = CardData.badgeX[i] - 9;
                        spY += 11;
                        app.GameScreen.drawRegion(super.graphics, spriteSheet, 44, 6, 18, 15, Sprite.TRANS_NONE, iconX, spY, Graphics.TOP | Graphics.LEFT);
                        spY += 2;
                        super.fonts[0].color = -16777216;
                        super.textPainter.drawString(super.graphics, super.fonts[0], Integer.toString(handSize), iconX + 9, spY, 65536);
                    }
                    int plateX = CardData.plateX[i];
                    int plateY = CardData.plateY[i];
                    int imageY = 0;
                    int srcY = 27;
                    int color = -1;
                    // The active seat's plate uses sprite row 41 and a different text color from
                    // the default row 27.
                    if (turnSeat == slot) {
                        srcY = 41;
                        color = -16777216;
                    }
                    // Plates sit 13 pixels higher than the rest of the seat; the shift is undone
                    // right after the text is drawn.
                    super.graphics.translate(0, -13);
                    app.GameScreen.drawRegion(super.graphics, spriteSheet, 0, srcY, 60, 14, Sprite.TRANS_NONE, plateX, plateY, Graphics.TOP | Graphics.LEFT);
                    int textY = CardData.plateTextY[i];
                    if (plateMode == 1) {
                        super.textPainter.drawString(super.graphics, super.fonts[0], Integer.toString(profiles[slot].position), plateX + 30, textY, 65536, color);
                    } else {
                        super.textPainter.drawString(super.graphics, super.fonts[0], plateNames[slot], plateX + 30, textY, 65536, color);
                    }
                    super.graphics.translate(0, 13);
                }
            }
            super.graphics.translate(0, -10);
            // The meter frame is 50 pixels tall starting at y 213. Segments are stacked upward
            // from y 259, 4 pixels apart, so the twelfth segment sits at 259 − 44 = 215, still
            // inside the frame.
            if (showMeter) {
                app.GameScreen.drawRegion(super.graphics, spriteSheet, 68, 29, 11, 50, Sprite.TRANS_NONE, 184, 213, Graphics.TOP | Graphics.LEFT);
                int y = 0, h = 259;
                // Writes the clamp back into the field, so meterLevel stays at most 12 after any
                // paint.
                if (meterLevel > 12) { meterLevel = 12; }
                if (meterLevel > 0) {
                    int spY;
                    // meterStyle 1 picks segment sprite row 79; any other value picks row 26.
                    if (meterStyle == 1) {
                        spY = 79;
                    } else {
                        spY = 26;
                    }
                    for (int i = 0; i < meterLevel; i++) {
                        app.GameScreen.drawRegion(super.graphics, spriteSheet, 68, spY, 9, 3, Sprite.TRANS_NONE, 185, h, Graphics.TOP | Graphics.LEFT);
                        h -= 4;
                    }
                }
            }

            // the local player's seat and hand
            super.graphics.translate(0, 30);
            byte seat = currentSeat;
            if (profiles[seat] != null) {
                int ap = CardData.avatarX[3];
                int sp = CardData.avatarY[3];
                int selectFrame = 0, yOffsetBase = 0;
                // The local avatar is cut from x 4 and is 61 pixels wide, trimming the leftmost 4
                // columns of the 65-pixel image.
                if (cardImages[seat] != null) {
                    if (turnSeat == seat) {
                        app.GameScreen.drawRegion(super.graphics, avatarImages[profileImageIndices[seat]], 4, 0, 61, 75, Sprite.TRANS_NONE, ap, sp, Graphics.TOP | Graphics.LEFT);
                    }
                    app.GameScreen.drawRegion(super.graphics, cardImages[seat], 4, 0, 61, 75, Sprite.TRANS_NONE, ap, sp, Graphics.TOP | Graphics.LEFT);
                } else if (avatarTemplate != null) {
                    if (turnSeat == seat) {
                        app.GameScreen.drawRegion(super.graphics, avatarImages[0], 4, 0, 61, 75, Sprite.TRANS_NONE, ap, sp, Graphics.TOP | Graphics.LEFT);
                    }
                    app.GameScreen.drawRegion(super.graphics, avatarTemplate, 4, 0, 61, 75, Sprite.TRANS_NONE, ap, sp, Graphics.TOP | Graphics.LEFT);
                }
                int plateX = CardData.plateX[3];
                int plateY = CardData.plateY[3];
                int srcY = 27;
                int color = -1;
                if (turnSeat == seat) {
                    srcY = 41;
                    color = -16777216;
                }
                app.GameScreen.drawRegion(super.graphics, spriteSheet, 0, srcY, 60, 14, Sprite.TRANS_NONE, plateX, plateY, Graphics.TOP | Graphics.LEFT);
                int textY = CardData.plateTextY[3];
                if (plateMode == 1) {
                    super.textPainter.drawString(super.graphics, super.fonts[0], Integer.toString(profiles[seat].position), plateX + 30, textY, 65536, color);
                } else {
                    super.textPainter.drawString(super.graphics, super.fonts[0], plateNames[seat], plateX + 30, textY, 65536, color);
                }
                // The panel behind the hand uses brighter colors while it is the local player's
                // turn.
                if (turnSeat == currentSeat) {
                    super.graphics.setColor(0x00208a);
                    super.graphics.fillRect(74, 183, 92, 49);
                    super.graphics.setColor(0xffff00);
                    super.graphics.drawRect(74, 183, 91, 48);
                } else {
                    super.graphics.setColor(0x00004a);
                    super.graphics.fillRect(74, 183, 92, 49);
                    super.graphics.setColor(0x946842);
                    super.graphics.drawRect(74, 183, 91, 48);
                }
                app.GameScreen.drawRegion(super.graphics, spriteSheet, 70, 21, 7, 5, Sprite.TRANS_NONE, 114, 180, Graphics.TOP | Graphics.LEFT);
                super.textPainter.drawString(super.graphics, super.fonts[1], Integer.toString(profiles[currentSeat].position), 226, 212, 65536, -1);
                int count = profiles[seat].handSize;
                super.textPainter.drawString(super.graphics, super.fonts[1], Integer.toString(count), 226, 185, 65536, -16777216);
                // Holds the hand array's monitor while indices are read, so any code that
                // synchronizes on the same array cannot change it mid-draw.
                synchronized (profiles[seat].cards) {
                    // Screen slots 0 to 5 show cards handOffset−2 through handOffset+3, each drawn
                    // only if its index is in range. For example, with 4 cards and handOffset 1,
                    // slots 1 to 4 show cards 0 to 3 and slots 0 and 5 stay empty. handOffset must
                    // be below the hand size here, because the selected card is read without an
                    // upper-bound check.
                    if (count > 0) {
                        if (handOffset > 1) {
                            shownCard = profiles[seat].cards[handOffset - 2];
                            if (hideHand) { shownCard = 0; }
                            drawCard(shownCard, CardData.handX[0], CardData.handY[0], 0);
                        }
                        if (handOffset > 0) {
                            shownCard = profiles[seat].cards[handOffset - 1];
                            if (hideHand) { shownCard = 0; }
                            drawCard(shownCard, CardData.handX[1], CardData.handY[1], 0);
                        }
                        if (handOffset >= 0) {
                            shownCard = profiles[seat].cards[handOffset];
                            shownCardType = cardTypeOf(shownCard);
                            if (hideHand) {
                                drawCard(0, CardData.handX[2], CardData.handY[2], 0);
                            } else if (turnPhase == 3 && shownCardType == 1 && turnSeat == currentSeat) {
                                drawCard(shownCard, CardData.handX[2], CardData.handY[2] - 10, 0);
                            } else {
                                drawCard(shownCard, CardData.handX[2], CardData.handY[2], 0);
                            }
                        }
                        // Chooses the cursor pair from the selected card. Type 0 gives a first
                        // value of -1, and any other type gives 9. interactionState[0] == 5 gives
                        // a second value of 8, and anything else gives 10.
                        if (turnPhase == 3 && turnSeat == currentSeat) {
                            if (shownCardType == 0) {
                                if (interactionState[0] == 5) {
                                    rez1 = -1; rez = 8;
                                } else {
                                    rez1 = -1; rez = 10;
                                }
                            } else if (interactionState[0] == 5) {
                                rez1 = 9; rez = 8;
                            } else {
                                rez1 = 9; rez = 10;
                            }
                        }
                        if (handOffset + 1 < profiles[seat].handSize) {
                            shownCard = profiles[seat].cards[handOffset + 1];
                            if (hideHand) { shownCard = 0; }
                            drawCard(shownCard, CardData.handX[3], CardData.handY[3], 0);
                        }
                        if (handOffset + 2 < profiles[seat].handSize) {
                            shownCard = profiles[seat].cards[handOffset + 2];
                            if (hideHand) { shownCard = 0; }
                            drawCard(shownCard, CardData.handX[4], CardData.handY[4], 0);
                        }
                        if (handOffset + 3 < profiles[seat].handSize) {
                            shownCard = profiles[seat].cards[handOffset + 3];
                            if (hideHand) { shownCard = 0; }
                            drawCard(shownCard, CardData.handX[5], CardData.handY[5], 14);
                        }
                    }
                    // The left arrow appears when cards exist before the selection; the right
                    // arrow appears when the selection is not the last card.
                    if (handOffset > 0) {
                        app.GameScreen.drawRegion(super.graphics, spriteSheet, 75, 84, 5, 10, Sprite.TRANS_NONE, 69, 202, Graphics.TOP | Graphics.LEFT);
                    }
                    if (handOffset < profiles[seat].handSize - 1) {
                        app.GameScreen.drawRegion(super.graphics, spriteSheet, 69, 84, 5, 10, Sprite.TRANS_NONE, 166, 202, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            super.graphics.translate(0, -30);

            // draw pile, discard pile and direction
            super.graphics.translate(0, 20);
            int counter;
            // Draws one to four face-down cards offset 2 pixels apart as the count passes 0, 20,
            // 40 and 80. For example, a deckCount of 50 gives 58, which draws three cards.
            if ((counter = 108 - deckCount) > 0) {
                drawCard(0, 74, 118, 0);
                if (counter > 20) {
                    drawCard(0, 76, 118, 0);
                    if (counter > 40) {
                        drawCard(0, 78, 118, 0);
                        if (counter > 80) {
                            drawCard(0, 80, 118, 0);
                        }
                    }
                }
            }
            if (discardTop > 0) {
                drawCard(discardTop, 138, 118, 0);
            }
            if (playDirection == 0) {
                app.GameScreen.drawRegion(super.graphics, spriteSheet, 67, 9, 14, 11, Sprite.TRANS_NONE, 11, 130, Graphics.TOP | Graphics.LEFT);
            } else {
                app.GameScreen.drawRegion(super.graphics, spriteSheet, 67, 0, 14, 9, Sprite.TRANS_NONE, 42, 131, Graphics.TOP | Graphics.LEFT);
            }
            // The marker reuses the 14×24 sprite region that a one-card hand fan uses.
            if (showMarker) {
                int x = markerX;
                int y = this.markerY;
                app.GameScreen.drawRegion(super.graphics, spriteSheet, 0, 80, 14, 24, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            }
            super.graphics.translate(0, -20);
            // Unlike the avatars, the label position is looked up by the seat number in labelSeat,
            // and labelKind picks the sprite source.
            if (showLabel) {
                byte owner = labelSeat;
                int ix = CardData.labelX[owner];
                int iy = CardData.labelY[owner];
                int srcX = CardData.labelSrcX[labelKind];
                int srcY = CardData.labelSrcY[labelKind];
                if (badgeImage != null) {
                    app.GameScreen.drawRegion(super.graphics, badgeImage, srcX, srcY, 53, 22, Sprite.TRANS_NONE, ix, iy, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Set before the dialog section, so any later dialog that assigns the values overrides
            // it.
            if (roundOverDialog) { rez1 = 3; rez = 4; }

            // An open list or info dialog replaces this whole branch, so pause, winner and the
            // other dialogs are not drawn under it.
            if (!listDialog && !infoDialog) {
                if (pauseDialog) {
                    drawCardImage();
                    rez1 = 0; rez = 5;
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.pauseTitle, 118, 72, 16842752, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.pauseLine1, 120, 108, 65536, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.pauseLine2, 120, 128, 65536, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.pauseLine3, 120, 148, 65536, -1);
                } else {
                    // The winner dialog is checked after the score dialog, so when both are set
                    // the values stay -1 and -1.
                    if (scoreDialog) { rez1 = 0; rez = -1; }
                    if (winnerDialog) { rez1 = -1; rez = -1; }
                    if (winnerDialog) {
                        drawCardImage();
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.winnerTitle, 120, 73, 16843008, -1);
                        if (picture != null) {
                            app.GameScreen.drawRegion(super.graphics, picture, 0, 0, 53, 53, Sprite.TRANS_NONE, 92, 103, Graphics.TOP | Graphics.LEFT);
                            super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.winnerCaption, 118, 160, 65536, -1);
                        }
                    }
                    if (cardsDialog) {
                        drawCardImage();
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.cardsTitle, 120, 73, 16843008, -1);
                        int count = 0;
                        // Only positive entries are drawn, packed 35 pixels apart from x 58. For
                        // example, positive entries at indices 0 and 2 are drawn at x 58 and 93.
                        for (int si = 0; si < 4; si++) {
                            shownCard = offeredCards[si];
                            if (shownCard > 0) {
                                drawCard(shownCard, 58 + count * 35, 110, 0);
                                count++;
                            }
                        }
                        if (count > 0) {
                            super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.cardsHint, 120, 163, 65536, -1);
                        } else {
                            super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.noCardsHint, 120, 163, 65536, -1);
                        }
                        rez1 = 0;
                    }
                    if (pairDialog) {
                        drawCardImage();
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.pairTitle, 120, 73, 16843008, -1);
                        int count = 0;
                        for (int si = 0; si < 2; si++) {
                            shownCard = offeredCards[si];
                            if (shownCard > 0) {
                                drawCard(shownCard, 90 + count * 32, 110, 0);
                                count++;
                            }
                        }
                        if (count > 0) {
                            super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.cardsHint, 120, 163, 65536, -1);
                        } else {
                            super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.noCardsHint, 120, 163, 65536, -1);
                        }
                        rez1 = 0;
                    }
                    if (scoreDialog) {
                        drawCardImage();
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.scoreTitle, 120, 73, 16843008, -1);
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.scoreHeader, 123, CardData.scoreRowY[4], 16842752, -1);
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.positionHeader, 178, CardData.positionRowY[4], 16842752, -1);
                        // Reads profiles for all four seats, so every seat needs a profile while
                        // the score dialog is open. Otherwise the exception ends the frame. The
                        // loop reuses counter from the pile code.
                        for (counter = 0; counter < 4; counter++) {
                            super.textPainter.drawString(super.graphics, super.fonts[1], shortNames[counter], 30, CardData.nameRowY[counter], 0, -1);
                            super.textPainter.drawString(super.graphics, super.fonts[1], Integer.toString(profiles[counter].score), 123, CardData.scoreRowY[counter], 65536, -1);
                            super.textPainter.drawString(super.graphics, super.fonts[1], Integer.toString(profiles[counter].position), 178, CardData.positionRowY[counter], 65536, -1);
                            super.textPainter.drawString(super.graphics, super.fonts[1], shortNames[counter], 30, CardData.nameRowY[counter], 0, -1);
                            super.textPainter.drawString(super.graphics, super.fonts[1], Integer.toString(profiles[counter].score), 123, CardData.scoreRowY[counter], 65536, -1);
                            super.textPainter.drawString(super.graphics, super.fonts[1], Integer.toString(profiles[counter].position), 178, CardData.positionRowY[counter], 65536, -1);
                        }
                    }
                    if (roundOverDialog) {
                        drawCardImage();
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.roundOverTitle, 120, 73, 16843008, -1);
                        // sb is a shared buffer, cleared before each use so that text from an
                        // earlier line is not carried over.
                        sb.setLength(0);
                        String winnerName = playerNames[roundWinner];
                        sb.append(winnerName).append(ResourceTable.winnerSuffix);
                        int rwd = super.fonts[2].stringWidth(sb.toString(), 0);
                        int rwd2 = super.fonts[2].stringWidth("..", 0);
                        // shorten the winner's name until the line fits
                        if (rwd > 234) {
                            while (super.fonts[0].stringWidth(sb.toString(), 0) + rwd2 > 234) {
                                winnerName = winnerName.substring(0, winnerName.length() - 1);
                                sb.setLength(0);
                                sb.append(winnerName).append(ResourceTable.winnerSuffix);
                            }
                            shortNames[roundWinner] = new StringBuffer().append(shortNames[counter]).append("..").toString();
                        }
                        super.textPainter.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 113, 65536, -1);
                        sb.setLength(0);
                        sb.append(ResourceTable.pointsPrefix).append(roundPoints).append(ResourceTable.pointsSuffix);
                        super.textPainter.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 133, 65536, -1);
                        sb.setLength(0);
                        sb.append(ResourceTable.nextRoundHint);
                        super.textPainter.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 153, 65536, -1);
                    }
                    if (confirmDialog) {
                        drawCardImage();
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.confirmTitle, 120, 73, 16843008, -1);
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.confirmLine1, 120, 115, 65536, -1);
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.confirmLine2, 120, 135, 16843008, -1);
                        rez1 = 0;
                    }
                    if (penaltyDialog) {
                        drawCardImage();
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyTitle, 120, 72, 16843008, -1);
                        sb.setLength(0);
                        // The penalty line names the seat held in labelSeat, the same seat that
                        // the label badge uses.
                        sb.append(profiles[labelSeat].name).append(ResourceTable.penaltySuffix);
                        super.textPainter.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 100, 65536, -1);
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyLine1, 120, 120, 65536, -1);
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyLine2, 120, 140, 65536, -1);
                        rez1 = 0;
                    }
                    if (penaltyCardsDialog) {
                        drawCardImage();
                        super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyTitle, 120, 72, 16843008, -1);
                        int count = 0;
                        for (int si = 0; si < 2; si++) {
                            shownCard = offeredCards[si];
                            if (shownCard > 0) {
                                drawCard(shownCard, 90 + count * 32, 110, 0);
                                count++;
                            }
                        }
                        if (count > 0) {
                            super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyCardsHint, 120, 163, 65536, -1);
                        } else {
                            super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.noCardsHint, 120, 163, 65536, -1);
                        }
                        rez1 = 0;
                    }
                }
            } else {
                // The list dialog draws only its title and frame here; the list body comes from
                // listBox.paint.
                if (listDialog && listBox != null) {
                    drawCardImage();
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.listTitle, 120, 72, 16842752, -1);
                    listBox.paint(super.graphics);
                    rez1 = 0; rez = 5;
                }
                // Shows infoLines entries 1 to 4 and 6, with entry 1 as the title.
                if (infoDialog) {
                    drawCardImage();
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[1], 120, 72, 16842752, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[2], 120, 100, 65536, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[3], 120, 117, 65536, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[4], 120, 134, 65536, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[6], 120, 168, 65536, -1);
                    rez1 = 0; rez = 1;
                }
            }
            // Drawn after the other dialogs so that it covers them, and it sets both cursor values
            // to -1 in either case.
            if (hideHand) {
                drawCardImage();
                if (passDevice) {
                    sb.setLength(0);
                    sb.append(profiles[currentSeat].name);
                    super.textPainter.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 73, 16843008, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.passLine1, 120, 104, 65536, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.passLine2, 120, 124, 65536, -1);
                    rez1 = -1; rez = -1;
                } else {
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.exitTitle, 118, 72, 16842752, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.exitLine1, 118, 109, 65536, -1);
                    super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.exitLine2, 118, 129, 65536, -1);
                    exitConfirmShown = true;
                    rez1 = -1; rez = -1;
                }
            }
            // Drawn independently of hideHand, so the exit text can appear twice if both flags are
            // set.
            if (exitDialog) {
                drawCardImage();
                super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.exitTitle, 118, 72, 16842752, -1);
                super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.exitLine1, 118, 109, 65536, -1);
                super.textPainter.drawString(super.graphics, super.fonts[3], ResourceTable.exitLine2, 118, 129, 65536, -1);
                exitConfirmShown = true;
            }
            // While the menu is open, the cursor pair chosen above is dropped and no color buttons
            // are drawn.
            if (!menuOpen) {
                setCursorPos(rez1, rez);
                drawColorButtons();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
