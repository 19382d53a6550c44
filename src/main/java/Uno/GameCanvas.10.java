/*
 * Runs the card-game state of a screen: a 108-card deck of card ids in a byte array, the players'
 * hands, the active value and colour that decide which card may be played, and saving of the whole
 * state to a record store. reshuffleDeck rebuilds the deck from every card not in a hand and not
 * held in lastHintType, then packs those cards at the high end of the array. nextCard and
 * nextPhase read that high end through deckPos. saveGame and loadGame write and read one record in
 * a fixed field order that must match in both. writeFlagRecord replaces that record with a single
 * byte, which hasSavedGame treats as no saved game. hideNotify and showNotify put the autoPlay
 * flag on hold while the screen is hidden and restore it afterwards.
 */
package Uno;

import app.ListBox;
import app.TextInput;
import app.TextPanel;
import app.GameScreen;
import data.CardData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends GameScreen {
    private static int count1;
    /**
     * Stakes chosen by speedIndex; loadGame copies the chosen entry into cardWidth, so speedIndex
     * 2 gives 500.
     */
    private int[] betLevels = {100, 250, 500, 750, 1000, 2500, 5000};
    private byte defaultLevel;
    private byte[] pileSizes;
    private boolean busy;
    private int hintA;
    private int phase;
    private byte requiredColor;
    private int activeSlot;
    /**
     * Hands that reshuffleDeck keeps out of the deck and that saveGame and loadGame store, four
     * entries indexed 0 to 3.
     */
    private DataSlot[] players;
    private int count0;
    private int currentCard;
    private ResourceTable resources;
    private int activeColor;
    private boolean paused;
    /**
     * Holds a card id that reshuffleDeck keeps out of the deck; values above 108 are shifted down
     * by 8 first, so 110 removes card 102.
     */
    private byte lastHintType;
    private int cursorX;
    private int speedIndex;
    private String caption;
    private int direction;
    /**
     * Two ints that saveGame writes and loadGame reads back unchanged.
     */
    private int[] lastAction = {0, 0};
    private int actionCode;
    private int animFrame;
    private boolean autoPlay;
    private String subtitle;
    private int activeCount;
    private boolean canPlay;
    private byte bestSuit;
    private int gamesPlayed;
    /**
     * Both start at -1 and take count0 and count1 when startRound runs.
     */
    private int cursorRow = -1;
    private int cursorCol = -1;
    private Thread thread = null;
    private String label;
    private String detail;
    private int cardWidth;
    private int cursor;
    private byte currentSeat;

    /**
     * Refills the draw pile from every card not in play, shuffles it eight times, and leaves
     * deckPos at the first card. An exception stops the rebuild partway, and it is ignored.
     */
    private void reshuffleDeck() {
        try {
            requiredColor = 0;
            // Card ids run from 1 to 108 and sit at index id-1, so a 0 entry marks a removed card.
            for (int i = 0; i < 108; i++) {
                this.deck[i] = (byte) (i + 1);
            }
            // Cards still held by the players are taken out of the deck
            for (int i = 0; i < 4; i++) {
                for (int c = 0; c < this.players[i].count; c++) {
                    byte card = this.players[i].cards[c];
                    this.deck[card - 1] = 0;
                }
            }
            byte card;
            // Ids above 108 are reduced by 8 before the range check. An id still outside 1 to 108
            // removes nothing.
            if ((card = this.lastHintType) > 108) {
                card = (byte) (card - 8);
            }
            if (card > 0 && card <= 108) {
                this.deck[card - 1] = 0;
            }
            // Each pass copies the deck to deckTemp, clears the deck, then drops every entry at a
            // random slot. When that slot is taken, it steps forward and wraps to 0 until it finds
            // a slot holding 0.
            for (int i = 0; i < 8; i++) {
                for (int c = 0; c < 108; c++) {
                    this.deckTemp[c] = this.deck[c];
                    this.deck[c] = 0;
                }
                for (int c = 0; c < 108; c++) {
                    byte card1 = this.deckTemp[c];
                    int randomIndex = randomIndex(108);
                    while (this.deck[randomIndex] != 0) {
                        if (++randomIndex >= 108) {
                            randomIndex = 0;
                        }
                    }
                    this.deck[randomIndex] = card1;
                }
            }
            for (int i = 0; i < 108; i++) {
                this.deckTemp[i] = this.deck[i];
                this.deck[i] = 0;
            }
            // Remaining cards are packed at the end of the deck
            int l = 108;
            for (int c = 0; c < 108; c++) {
                if (this.deckTemp[c] > 0) {
                    this.deck[--l] = this.deckTemp[c];
                }
            }
            this.deckPos = l;
            this.direction2 = 1;
            return;
        } catch (Exception ex) {
            int l = 0;
            return;
        }
    }

    /**
     * Returns the next card id from the pile, reshuffling once when deckPos reaches 108. It
     * returns 0 only when even a fresh shuffle leaves the pile empty.
     */
    private byte nextCard() {
        boolean next = false;
        if (this.deckPos >= 108) {
            reshuffleDeck();
        }
        if (this.deckPos >= 108) {
            this.drawnCard = 0;
        } else {
            // Skips 0 entries, which are slots with no card, so that only a real card id is
            // returned.
            while (!next) {
                this.drawnCard = this.deck[this.deckPos++];
                if (this.drawnCard > 0) {
                    next = true;
                }
            }
        }
        return this.drawnCard;
    }

    /**
     * Takes card as an index into the CardData tables and stores the value table's entry in
     * activeColor and the colour table's entry in activeValue. isPlayable compares against the
     * fields in that same pairing.
     */
    private void setActiveCard(byte card) {
        byte value = CardData.cardValues[card];
        byte color = CardData.cardColors[card];
        this.activeColor = value;
        this.activeValue = color;
    }

    /**
     * Returns 1 if card id seat may be played by player pos, else 0. Ids 1 to 100 need a value
     * equal to activeColor or a colour equal to activeValue. Ids 101 to 104 are allowed only when
     * no card in that player's hand has colour activeValue. Ids 105 to 108 are always allowed.
     */
    private int isPlayable(byte pos, byte seat) {
        if (seat > 0 && seat <= 100) {
            byte rank;
            if ((rank = CardData.cardValues[seat]) == this.activeColor || CardData.cardColors[seat] == this.activeValue) {
                return 1;
            }
        }
        if (seat >= 101 && seat <= 104) {
            boolean matched = false;
            for (int i = 0; i < this.players[pos].count; i++) {
                byte rank;
                if ((rank = CardData.cardColors[this.players[pos].cards[i]]) == this.activeValue) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return 1;
            }
        }
        if (seat >= 105 && seat <= 108) {
            return 1;
        }
        return 0;
    }

    /**
     * pendingData must be at least as long as record. After the copy, handleAction(-100) acts on
     * the buffered bytes.
     */
    private void receiveData(byte[] record) {
        System.arraycopy(record, 0, this.pendingData, 0, record.length);
        handleAction(-100);
    }

    /**
     * Opens the store without creating it and reports true only when record 1 exists and is longer
     * than the one-byte flag record. Any exception, such as a missing store, gives false.
     */
    private boolean hasSavedGame() {
        try {
            this.recordStore = RecordStore.openRecordStore(ResourceTable.recordName, false);
            if (this.recordStore == null) {
                return false;
            }
            if (this.recordStore.getNumRecords() == 0) {
                return false;
            }
            if (this.recordStore.getRecord(1).length == 1) {
                return false;
            }
            this.recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                }
            } catch (Exception ex2) {
            }
            return false;
        }
    }

    /**
     * Overwrites record 1 with the single byte 1, or adds it to an empty store, so hasSavedGame
     * then reports no saved game.
     */
    private boolean writeFlagRecord() {
        try {
            this.recordStore = RecordStore.openRecordStore(ResourceTable.recordName, false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(buffer)).writeByte(1);
            output.close();
            byte[] data = buffer.toByteArray();
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            this.recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreException ex) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
            return true;
        } catch (Exception ex) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
            return false;
        }
    }

    /**
     * Does nothing and returns false while paused. Otherwise it creates the store if needed and
     * writes the full state as record 1.
     */
    private boolean saveGame() {
        if (this.paused) {
            return false;
        }
        try {
            this.recordStore = RecordStore.openRecordStore(ResourceTable.recordName, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            // Each player is written as a name-length byte, the name's chars, capacity, enabled,
            // position, length, count, and then exactly count card bytes. loadGame relies on count
            // to know how many card bytes follow.
            for (int i = 0; i < 4; i++) {
                byte nameLen;
                output.writeByte(nameLen = (byte) this.players[i].name.length());
                for (int j = 0; j < nameLen; j++) {
                    output.writeChar(this.players[i].name.charAt(j));
                }
                output.writeByte(this.players[i].capacity);
                output.writeBoolean(this.players[i].enabled);
                output.writeInt(this.players[i].position);
                output.writeInt(this.players[i].length);
                output.writeInt(this.players[i].count);
                for (int j = 0; j < this.players[i].count; j++) {
                    output.writeByte(this.players[i].cards[j]);
                }
            }
            // The two deck arrays are interleaved one byte pair per slot. Any field added here
            // must be read at the same point in loadGame.
            for (int i = 0; i < 108; i++) {
                output.writeByte(this.deckNumbers[i]);
                output.writeByte(this.deck[i]);
            }
            output.writeInt(this.deckPos);
            output.writeByte(this.lastHintType);
            output.writeByte(this.direction2);
            output.writeInt(this.gamesPlayed);
            output.writeInt(this.fadeAlpha);
            output.writeInt(this.hintA);
            output.writeInt(this.bestStreak);
            output.writeInt(this.actionCode);
            output.writeByte(this.direction3);
            output.writeByte(this.bestCard);
            output.writeByte(this.bestSuit);
            output.writeInt(this.activeColor);
            output.writeInt(this.activeValue);
            for (int i = 0; i < 4; i++) {
                output.writeInt(this.pendingKind[i]);
            }
            for (int i = 0; i < 2; i++) {
                output.writeInt(this.lastAction[i]);
            }
            output.writeInt(this.direction);
            output.writeByte((byte) this.speedIndex);
            output.close();
            byte[] data = buffer.toByteArray();
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            this.recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
            return false;
        }
    }

    /**
     * Restores the state written by saveGame, reading fields in exactly the same order. Any
     * exception returns false, and fields already overwritten at that point keep their new values.
     */
    private boolean loadGame() {
        if (!hasSavedGame()) {
            return false;
        }
        try {
            this.recordStore = RecordStore.openRecordStore(ResourceTable.recordName, false);
            byte[] data = this.recordStore.getRecord(1);
            this.recordStore.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            this.activeCount = 0;
            for (int i = 0; i < 4; i++) {
                byte nameLen = in.readByte();
                this.players[i].name = "";
                for (int j = 0; j < nameLen; j++) {
                    this.players[i].name = this.players[i].name + in.readChar();
                }
                this.players[i].capacity = in.readByte();
                if ((this.players[i].enabled = in.readBoolean())) {
                    ++this.activeCount;
                }
                this.players[i].position = in.readInt();
                this.players[i].length = in.readInt();
                this.players[i].count = in.readInt();
                for (int j = 0; j < this.players[i].count; j++) {
                    this.players[i].cards[j] = in.readByte();
                }
            }
            // With fewer than two enabled players, player 0's capacity is reset to defaultLevel.
            // canPlay is only ever set here, never cleared.
            if (this.activeCount > 1) {
                this.canPlay = true;
            } else {
                this.players[0].capacity = this.defaultLevel;
            }
            for (int i = 0; i < 108; i++) {
                this.deckNumbers[i] = in.readByte();
                this.deck[i] = in.readByte();
            }
            this.deckPos = in.readInt();
            this.lastHintType = in.readByte();
            this.direction2 = in.readByte();
            this.gamesPlayed = in.readInt();
            this.fadeAlpha = in.readInt();
            this.hintA = in.readInt();
            this.bestStreak = in.readInt();
            this.actionCode = in.readInt();
            this.direction3 = in.readByte();
            this.bestCard = in.readByte();
            this.bestSuit = in.readByte();
            this.activeColor = in.readInt();
            this.activeValue = in.readInt();
            for (int i = 0; i < 4; i++) {
                this.pendingKind[i] = in.readInt();
            }
            for (int i = 0; i < 2; i++) {
                this.lastAction[i] = in.readInt();
            }
            this.direction = in.readInt();
            this.speedIndex = in.readByte();
            // speedIndex must index betLevels (0 to 6). A larger stored value throws and makes the
            // load return false.
            this.cardWidth = this.betLevels[this.speedIndex];
            in.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Picks the four text fields from ResourceTable when resources is set. Otherwise it uses
     * columns 3, 4, 5 and 2 of the rowTable row selected in listBox, so listBox must exist and
     * have a selection. It then marks the screen busy and sets phase 2.
     */
    private void startRound() {
        if (this.resources != null) {
            this.subtitle = ResourceTable.infoText;
            this.caption = ResourceTable.versionText;
            this.detail = ResourceTable.zoneText;
            this.label = ResourceTable.extraText;
        } else {
            int item = this.listBox.selectedIndex();
            this.subtitle = rowTable[item][3];
            this.caption = rowTable[item][4];
            this.detail = rowTable[item][5];
            this.label = rowTable[item][2];
        }
        this.cursorRow = this.count0;
        this.cursorCol = count1;
        setPosition(3, 4);
        setCursor(3, 4);
        this.textPanel = null;
        this.busy = true;
        this.phase = 2;
    }

    /**
     * Returns 5 when cards remain to draw. It returns 6 only when the pile is empty even after a
     * reshuffle.
     */
    private int nextPhase() {
        int next = 5;
        if (this.deckPos >= 108) {
            reshuffleDeck();
            if (this.deckPos >= 108) {
                next = 6;
            }
        }
        return next;
    }

    /**
     * Cuts the string at its first '(' when that is past index 0, so "Red (2)" gives "Red ". A
     * string starting with '(' is returned whole.
     */
    private static String baseName(String str) {
        int paren;
        if ((paren = str.indexOf("(")) > 0) {
            return str.substring(0, paren);
        }
        return str;
    }

    /**
     * Removes the first copy of card from the current seat's hand, shifts later cards left, and
     * updates both counts. queueAction(3, 1) is queued even when the card is not found.
     */
    private void removeCard(byte card) {
        synchronized (this.piles[this.currentSeat].cards) {
            for (int i = 0; i < this.piles[this.currentSeat].count; i++) {
                if (this.piles[this.currentSeat].cards[i] == card) {
                    this.piles[this.currentSeat].cards[i] = 0;
                    for (int j = i; j < this.piles[this.currentSeat].count; j++) {
                        // Reads cards[j+1] up to j = count-1, so the array needs one slot past the
                        // last card.
                        this.piles[this.currentSeat].cards[j] = this.piles[this.currentSeat].cards[j + 1];
                    }
                    --this.piles[this.currentSeat].count;
                    --this.pileSizes[this.currentSeat];
                    this.currentCard = card;
                    this.cardA = card;
                    break;
                }
            }
            int i;
            if ((i = this.piles[this.currentSeat].count) > 0) {
                // Keeps the cursor on a real card. With 3 cards left and the cursor at 3, it moves
                // to 2 and refreshes cardValue and cardType. An empty hand puts the cursor at 0.
                if (this.cursor >= i) {
                    this.cursor = i - 1;
                    this.cardValue = this.piles[this.currentSeat].cards[this.cursor];
                    this.cardType = typeOf(this.cardValue);
                }
            } else {
                this.cursor = 0;
            }
        }
        queueAction(3, 1);
    }

    /**
     * Returns text unchanged if it fits maxWidth. Otherwise it drops trailing characters until the
     * rest plus ".." fits, then appends "..". For example, with a width of 50 and ".." measuring
     * 6, the kept text must measure at most 44.
     */
    private String fitText(int font, String text, int maxWidth, int style) {
        int ellipsisW = this.widgets[font].measureText("..", style);
        if (this.widgets[font].measureText(text, style) > maxWidth) {
            while (this.widgets[font].measureText(text, style) + ellipsisW > maxWidth) {
                text = text.substring(0, text.length() - 1);
            }
            text = text + "..";
        }
        return text;
    }

    public final void hideNotify() {
        // Remember the running state only on the first hide
        if (!this.hidden) {
            this.autoPlayBeforeHide = this.autoPlay;
            this.hidden = true;
        }
        this.autoPlay = false;
        super.hideNotify();
    }

    /**
     * Restores autoPlay only once a thread exists, and resumes the game when the restored value is
     * true.
     */
    public final void showNotify() {
        this.hidden = false;
        if (this.thread != null) {
            this.autoPlay = this.autoPlayBeforeHide;
            if (this.autoPlay) {
                resumeGame();
            }
        }
        super.showNotify();
    }

    private Image image;
    private int cardA;
    private int fadeAlpha;
    private boolean hidden = false;
    private byte cardValue;
    private int[] pendingKind = {0, 0, 0, 0};
    private ListBox listBox;
    /**
     * Buffer that receiveData fills from incoming records.
     */
    private byte[] pendingData;
    private TextInput textInput;
    /**
     * Draw pile of card ids, 0 meaning empty, with live cards in deck[deckPos..107].
     */
    private byte[] deck;
    private DataSlot[] piles;
    private RecordStore recordStore;
    private String playerName = "";
    private int cardType;
    private byte[] deckNumbers;
    private int bestStreak;
    private byte bestCard;
    /**
     * Scratch copy used by each shuffle and pack pass.
     */
    private byte[] deckTemp;
    private int deckPos;
    /**
     * Value of autoPlay saved on the first hideNotify and restored by showNotify.
     */
    private boolean autoPlayBeforeHide = false;
    private TextPanel textPanel;
    private byte drawnCard;
    private byte direction2;
    private int activeValue;
    private int cursorY;
    private byte direction3;
}
