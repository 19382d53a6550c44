/*
 * Runs the host side of a four-seat card game: planTurn takes the seat held in bestStreak, serves
 * any draw penalty owed by that seat, sends status messages and, for a seat not marked passed,
 * picks a move into actionCode, bestCard and bestSuit. executeAction then applies that move to the
 * hand, sets penalties or flips direction, reports it and moves the turn with rotateSeat.
 * checkRoundOver scores a round once a hand is empty, checkTargetScore ends the game when a
 * running total reaches cardWidth, and shuffleDeck reorders the 108-card deck. Every outgoing
 * message resets the shared byteStream, writes through dataOut and hands the bytes to sendBytes,
 * so two messages must never be built at once. gamesPlayed and fadeAlpha are left as step codes
 * for whatever drives these methods next.
 */
package Uno;

import app.GameScreen;
import app.TextInput;
import data.CardData;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;

/**
 * All the turn logic is private; the methods talk to each other only through the fields below, so
 * the order in which they are called decides what each one sees.
 */
public final class GameCanvas extends GameScreen {
    private Image image;
    private TextInput textInput;
    private int stateB;
    private int stateI;
    private boolean dealPending;
    private byte saidUno;
    private boolean cardPlayed;
    private int stateO;
    private int currentCard;
    private boolean flagQ;
    private boolean flagR;
    private boolean flagS;
    private boolean flagT;
    private int stateU;
    private int cardWidth;
    private int cardA;
    private int cardB;
    private ByteArrayOutputStream byteStream;
    private DataOutputStream dataOut;
    private int activeCount;
    private byte chosenOpponent;
    /**
     * Four seats, indexed 0 to 3 so that "& 3" wraps them; each holds its cards, a count, a passed
     * flag, a running total in position and the last round's points in length.
     */
    private Slot[] slots;
    /**
     * Draw order produced by shuffleDeck; deckNumbers keeps a copy that the next shuffle starts
     * from, and deckTemp is scratch space for one shuffle pass.
     */
    private byte[] deck;
    private byte[] deckNumbers;
    private byte[] deckTemp;
    private int deckPos;
    /**
     * Shared scratch for the card under inspection: set by the loops in planTurn and read after
     * each drawCard call, so its value does not survive between methods.
     */
    private byte drawnCard;
    /**
     * Card last played, or for the cards 101 to 108 its recoded value; it is reset to 0 by
     * shuffleDeck and passed to setHint after every action.
     */
    private byte lastHintType;
    /**
     * Counts cards played since the last shuffle; executeAction increments it and shuffleDeck
     * clears it.
     */
    private byte direction2;
    /**
     * Step code left for the caller: 1 at the start of a turn, 2 after a play, 3 after a penalty,
     * 0 after action 13, 10001 after a round and 10000 after the game; a passed seat gets 20000.
     */
    private int gamesPlayed;
    private int fadeAlpha;
    private int passedSeat;
    /**
     * Seat whose turn it is, always kept in 0 to 3 by rotateSeat and executeAction.
     */
    private int bestStreak;
    /**
     * Move chosen for the current seat: 4 plays bestCard, 5 and 12 draw a card, 6 and 13 are the
     * other outcomes executeAction handles; the same value is sent as the first byte of the action
     * message.
     */
    private int actionCode;
    /**
     * Card just drawn by action 5 or 12, or 0; executeAction checks it to decide whether the seat
     * keeps its turn.
     */
    private byte direction3;
    private byte bestCard;
    private byte bestSuit;
    /**
     * Compared with card ranks when a card of another color is looked for, while activeValue is
     * compared with card colors.
     */
    private int activeColor;
    private int activeValue;
    /**
     * Pending penalty per seat: 1, 2, 3 and 4 make planTurn draw 0, 2, 4 and 2 cards, sending
     * messages 7, 8, 9 and 13.
     */
    private int[] penalty = {0, 0, 0, 0};
    /**
     * Pair sent in message 3 each turn; executeAction refreshes slot 0 from chooseAction after a
     * turn ends.
     */
    private int[] lastAction = {0, 0};
    /**
     * Turn direction, 0 for increasing seat numbers and 1 for decreasing; a rank 11 card toggles
     * it.
     */
    private int direction;
    /**
     * Per-color tables indexed by CardData.color, sized five so index 4 also fits; planTurn clears
     * them at the start of every choice.
     */
    private byte[] colorCounts = {0, 0, 0, 0, 0};
    private byte[] bestRank = {0, 0, 0, 0, 0};
    private byte[] bestRankCard = {0, 0, 0, 0, 0};
    private byte[] topRank = {0, 0, 0, 0, 0};
    private byte[] handCounts = {0, 0, 0, 0, 0};
    /**
     * Cards of ranks 10, 11, 12 and 13 that planTurn found usable this turn, 0 when none; the
     * choice order reads them as attacking options.
     */
    private byte markedA;
    private byte flipState;
    private byte glowLevel;
    private byte markedD;
    /**
     * Set once the first status message has been followed by the 200 ms pause, so the pause and
     * setBusy(true) happen only once while it stays true.
     */
    private boolean allowWrap;
    private boolean isLoading = false;
    private boolean isRefreshing = false;
    private boolean flag = false;
    /**
     * Counts calls to planTurn; only the first call sets flag, which planTurn clears again before
     * it returns from a normal turn.
     */
    private int countdown = 0;

    /**
     * Called once per turn: it serves a penalty and returns early, or returns at round end, or
     * otherwise leaves a move in actionCode for executeAction.
     */
    private void planTurn() {
        this.countdown++;
        if (this.countdown == 1) {
            this.flag = true;
        }

        // A deal left pending is turned into a real first card: the top card becomes lastHintType
        // and is played before the turn begins.
        if (this.dealPending && !this.allowWrap) {
            this.currentCard = this.cardA = this.lastHintType;
            this.cardB = this.direction2;
            this.playCard((byte) this.currentCard);
            this.sendDealState();
        }

        this.saveGame();

        // A seat marked passed is only reported: thinkTime becomes 20000 / 2 = 10000 instead of 10
        // and no card is chosen below.
        byte seat = (byte) this.bestStreak;
        this.fadeAlpha = 4;
        this.gamesPlayed = 1;
        int thinkTime = 10;
        if (this.slots[seat].passed) {
            this.passedSeat = this.bestStreak;
            this.gamesPlayed = 20000;
            thinkTime = this.gamesPlayed / 2;
        }

        // Scoring must run before any penalty or choice, since an empty hand ends the round and
        // gamesPlayed is then left at 10001.
        if (this.checkRoundOver()) {
            return;
        }

        // A pending penalty on this seat: draw the cards and pass the turn on
        if (this.penalty[seat] > 0) {
            byte[] drawn = {0, 0, 0, 0};
            int messageType;
            int drawCount;

            // The penalty code sets both the message type and the draw count, so a penalty of 1
            // sends message 7 without drawing; an unknown code behaves the same way.
            switch (this.penalty[seat]) {
                case 2:
                    messageType = 8;
                    drawCount = 2;
                    break;
                case 3:
                    messageType = 9;
                    drawCount = 4;
                    break;
                case 4:
                    messageType = 13;
                    drawCount = 2;
                    break;
                default:
                    messageType = 7;
                    drawCount = 0;
                    break;
            }

            // Cards are appended after the current count, and count is written back after each
            // draw so the hand stays consistent if the deck runs dry midway.
            int count = this.slots[seat].count;

            // At most four draws fit in drawn; a draw that yields 0 adds nothing to the hand but
            // is still sent as a 0 byte in the message.
            for (int k = 0; k < drawCount; ++k) {
                this.drawCard();
                if (this.drawnCard > 0) {
                    this.slots[seat].cards[count++] = this.drawnCard;
                    this.slots[seat].count = count;
                }

                drawn[k] = this.drawnCard;
            }

            try {
                this.byteStream.reset();
                this.dataOut.writeByte(messageType);
                this.dataOut.writeByte(seat);
                this.dataOut.writeByte(drawn[0]);
                this.dataOut.writeByte(drawn[1]);
                this.dataOut.writeByte(drawn[2]);
                this.dataOut.writeByte(drawn[3]);
                this.writeHandState();
                this.dataOut.flush();
                this.sendBytes(this.byteStream.toByteArray());
            } catch (Exception e) {
            }

            // The penalised seat loses its turn: the state is reset as after a normal move and
            // rotateSeat hands play to the next seat.
            this.lastAction[0] = this.chooseAction();
            this.lastAction[1] = 4;
            this.direction3 = 0;
            this.fadeAlpha = 3;
            this.penalty[seat] = 0;
            this.gamesPlayed = 3;
            this.rotateSeat();
            return;
        }

        if (!this.isRefreshing) {
            try {
                this.byteStream.reset();
                this.dataOut.writeByte(100);
                this.dataOut.flush();
                this.sendBytes(this.byteStream.toByteArray());
            } catch (Exception e) {
            }
        }

        // Message 3 carries seat, the two lastAction bytes and thinkTime as a four-byte int,
        // followed by writeHandState output.
        if (!this.isLoading) {
            try {
                this.byteStream.reset();
                this.dataOut.writeByte(3);
                this.dataOut.writeByte(seat);
                this.dataOut.writeByte((byte) this.lastAction[0]);
                this.dataOut.writeByte((byte) this.lastAction[1]);
                this.dataOut.writeInt(thinkTime);
                this.writeHandState();
                this.dataOut.flush();
                this.sendBytes(this.byteStream.toByteArray());
            } catch (Exception e) {
            }

            // The pause gives the first status message time to go out before the busy state is
            // entered; both flags change here so later turns skip it.
            if (!this.allowWrap && (this.dealPending || this.activeCount > 1)) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                this.allowWrap = true;
                this.dealPending = false;
                this.setBusy(true);
            }

            if (!this.slots[seat].passed) {
                int player = this.bestStreak;
                this.bestCard = 0;
                this.bestSuit = 0;

                // When cardPlayed is set and randomInt(4) is not 0, the seat takes action 13
                // instead of choosing a card.
                if (this.cardPlayed && randomInt(4) != 0) {
                    this.actionCode = 13;
                } else {
                    byte bestColor = -1;
                    byte bestColorCount = 0;

                    for (byte c = 0; c <= 4; ++c) {
                        this.colorCounts[c] = 0;
                        this.bestRank[c] = 0;
                        this.bestRankCard[c] = 0;
                        this.topRank[c] = 0;
                        this.handCounts[c] = 0;
                    }

                    this.markedA = 0;
                    this.flipState = 0;
                    this.glowLevel = 0;
                    this.markedD = 0;

                    // Sort the hand by color and note the action cards of the active color
                    for (int k = 0; k < this.slots[player].count; ++k) {
                        this.drawnCard = this.slots[player].cards[k];
                        if (this.drawnCard > 0) {
                            byte rank = CardData.rank[this.drawnCard];
                            byte color = CardData.color[this.drawnCard];
                            this.colorCounts[color]++;
                            if (color >= 0 && color <= 3) {
                                // Per color, handCounts ends up holding the highest-ranked card up
                                // to rank 14; ties go to the later card because of ">=".
                                if (rank >= 0 && rank <= 14 && rank >= this.topRank[color]) {
                                    this.topRank[color] = rank;
                                    this.handCounts[color] = this.drawnCard;
                                }

                                // bestColor is the color with the most cards so far, later colors
                                // winning ties; with colors 1, 2, 2 in hand it ends as 2 with a
                                // count of 2.
                                if (this.colorCounts[color] >= bestColorCount) {
                                    bestColorCount = this.colorCounts[color];
                                    bestColor = color;
                                }
                            }

                            if (rank >= 0 && rank <= 9 && rank >= this.bestRank[color]) {
                                this.bestRank[color] = rank;
                                this.bestRankCard[color] = this.drawnCard;
                            }

                            // Ranks 10, 11 and 12 are kept only in the active color; a rank 13
                            // card is kept only when the hand has no card of the active color at
                            // all.
                            switch (rank) {
                                case 10:
                                    if (color == this.activeValue) {
                                        this.markedA = this.drawnCard;
                                    }
                                    break;
                                case 11:
                                    if (color == this.activeValue) {
                                        this.flipState = this.drawnCard;
                                    }
                                    break;
                                case 12:
                                    if (color == this.activeValue) {
                                        this.glowLevel = this.drawnCard;
                                    }
                                    break;
                                case 13: {
                                    boolean hasActiveColor = false;

                                    // This scan covers the whole hand again for every rank 13
                                    // card, so its result does not depend on where that card sits.
                                    for (int m = 0; m < this.slots[player].count; ++m) {
                                        if (CardData.color[this.slots[player].cards[m]] == this.activeValue) {
                                            hasActiveColor = true;
                                        }
                                    }

                                    if (!hasActiveColor) {
                                        this.markedD = this.drawnCard;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }

                    // Neighbours follow the turn direction; for player 0 with direction 1, next is
                    // -1 & 3 = 3 and previous is 1.
                    byte nextSeat;
                    byte prevSeat;
                    if (this.direction == 0) {
                        nextSeat = (byte) (player + 1 & 3);
                        prevSeat = (byte) (player - 1 & 3);
                    } else {
                        nextSeat = (byte) (player - 1 & 3);
                        prevSeat = (byte) (player + 1 & 3);
                    }

                    // Each rule below stops at the first card it finds by leaving this block, so
                    // the earlier rules take priority.
                    choose: {
                        // The next player is close to winning: prefer an attacking card
                        if (this.slots[nextSeat].count < 3) {
                            // Rank 12 is tried first, then rank 10, then rank 13 with bestColor as
                            // suit; rank 11 reverses play, so it is used only if it hands the turn
                            // to a seat holding more cards.
                            if (this.glowLevel > 0) {
                                this.bestCard = this.glowLevel;
                                break choose;
                            }

                            if (this.markedA > 0) {
                                this.bestCard = this.markedA;
                                break choose;
                            }

                            if (this.markedD > 0) {
                                this.bestCard = this.markedD;
                                this.bestSuit = bestColor;
                                break choose;
                            }

                            if (this.flipState > 0 && this.slots[nextSeat].count < this.slots[prevSeat].count) {
                                this.bestCard = this.flipState;
                                break choose;
                            }
                        }

                        // Any other seat holding two or fewer cards makes the seat spend its
                        // highest accepted card of rank 14 down to 11 before ordinary play.
                        boolean opponentLow = false;

                        for (int other = 0; other < 4; ++other) {
                            if (other != player && this.slots[other].count <= 2) {
                                opponentLow = true;
                            }
                        }

                        if (opponentLow) {
                            for (int wantedRank = 14; wantedRank > 10; --wantedRank) {
                                boolean found = false;

                                for (int k = 0; k < this.slots[player].count; ++k) {
                                    this.drawnCard = this.slots[player].cards[k];
                                    if (CardData.rank[this.drawnCard] == (byte) wantedRank) {
                                        if (this.checkCard((byte) player, this.drawnCard) == 1) {
                                            this.bestCard = this.drawnCard;
                                            // A card of 101 or above needs a suit; when a card is
                                            // found, the block below sets bestSuit from bestColor,
                                            // or randomly when bestColor is still -1.
                                            if (this.drawnCard >= 101) {
                                                this.bestSuit = (byte) randomInt(4);
                                            }
                                            found = true;
                                            break;
                                        }
                                    }
                                }

                                if (found) {
                                    this.bestCard = this.drawnCard;
                                    if (this.drawnCard >= 101) {
                                        if (bestColor >= 0) {
                                            this.bestSuit = bestColor;
                                        } else {
                                            this.bestSuit = (byte) randomInt(4);
                                        }
                                    }
                                    break choose;
                                }
                            }
                        }

                        // With a card of the active color in hand, the highest-ranked one from
                        // handCounts is played.
                        if (this.colorCounts[this.activeValue] > 0) {
                            this.bestCard = this.handCounts[this.activeValue];
                        } else {
                            for (int k = 0; k < this.slots[player].count; ++k) {
                                this.drawnCard = this.slots[player].cards[k];
                                if (this.drawnCard > 0) {
                                    byte rank = CardData.rank[this.drawnCard];
                                    byte color = CardData.color[this.drawnCard];
                                    // A matching rank in another color is used only when the seat
                                    // holds more than two cards of that color, so play moves to a
                                    // color it is strong in.
                                    if (color != this.activeValue && rank == this.activeColor && this.colorCounts[color] > 2) {
                                        this.bestCard = this.drawnCard;
                                        break choose;
                                    }
                                }
                            }

                            if (this.colorCounts[this.activeValue] > 0) {
                                this.bestCard = this.handCounts[this.activeValue];
                            } else {
                                // Last resort: the first card that checkCard accepts, with a suit
                                // chosen as above for cards 101 and up.
                                for (int k = 0; k < this.slots[player].count; ++k) {
                                    this.drawnCard = this.slots[player].cards[k];
                                    if (this.checkCard((byte) player, this.drawnCard) == 1) {
                                        this.bestCard = this.drawnCard;
                                        if (this.drawnCard >= 101) {
                                            if (bestColor >= 0) {
                                                this.bestSuit = bestColor;
                                            } else {
                                                this.bestSuit = (byte) randomInt(4);
                                            }
                                        }

                                        this.actionCode = 4;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // A bestSuit of 0 on a card 101 and up is drawn again at random, so suit 0 can
                    // only come from that draw.
                    if (this.bestCard > 0) {
                        if (this.bestCard >= 101 && this.bestSuit == 0) {
                            this.bestSuit = (byte) randomInt(4);
                        }

                        this.actionCode = 4;

                        // With two cards left, the player usually calls out before playing
                        int callOut = 0;
                        // The call-out flag is 1 with two cards left unless randomInt(20) returns
                        // 0; with any other count it stays 0.
                        if (this.slots[player].count == 2) {
                            callOut = 1;
                            if (randomInt(20) == 0) {
                                callOut = 0;
                            }
                        }

                        this.saidUno = (byte) callOut;
                        this.chosenOpponent = (byte) callOut;
                    } else if (this.lastAction[0] == 5) {
                        this.actionCode = this.chooseAction();
                    } else {
                        this.actionCode = 6;
                    }
                }
            }

            this.flag = false;
        }
    }

    /**
     * Applies the move planTurn left in actionCode, using bestCard and bestSuit, then sends it and
     * decides whose turn follows.
     */
    private void executeAction() {
        byte seat = (byte) this.bestStreak;
        byte nextSeat;
        if (this.direction == 0) {
            nextSeat = (byte) (seat + 1 & 3);
        } else {
            nextSeat = (byte) (seat - 1 & 3);
        }

        byte card = 0;
        // The card is checked again because the table may have changed; a card checkCard rejects
        // turns the move into action 6.
        switch (this.actionCode) {
            case 4:
                card = this.bestCard;
                if (this.checkCard(seat, card) == 0) {
                    this.actionCode = 6;
                }
                break;
            default:
                break;
        }

        // Action 13 moves bestStreak one seat against the turn direction and gives that seat
        // penalty 4, which the next planTurn serves as two drawn cards and message 13.
        if (this.actionCode == 13) {
            this.gamesPlayed = 0;
            if (this.direction == 0) {
                this.bestStreak = this.bestStreak - 1 & 3;
            } else {
                this.bestStreak = this.bestStreak + 1 & 3;
            }

            this.penalty[this.bestStreak] = 4;
            this.lastAction[0] = this.chooseAction();
            this.lastAction[1] = 4;
            this.direction3 = 0;
            this.fadeAlpha = 3;
            return;
        }

        if (this.actionCode == 4) {
            // Only the first copy of the card is removed; if the card is not in the hand nothing
            // is removed and lastHintType is left unchanged.
            for (int k = 0; k < this.slots[seat].count; ++k) {
                if (this.slots[seat].cards[k] == card) {
                    this.slots[seat].cards[k] = 0;

                    // Close the gap left by the played card
                    int kept = 0;
                    // The hand is rebuilt without zeros across all 108 entries, so cards must have
                    // room for 108; cards 5, 0, 9 become 5, 9 with a count of 2.
                    for (int m = 0; m < 108; ++m) {
                        byte held = this.slots[seat].cards[m];
                        this.slots[seat].cards[m] = 0;
                        if (held > 0) {
                            this.slots[seat].cards[kept++] = held;
                        }
                    }

                    this.slots[seat].count = kept;
                    this.lastHintType = card;
                    ++this.direction2;
                    break;
                }
            }

            // Effects land on the next seat in the current direction: rank 12 sets penalty 2, rank
            // 10 sets penalty 1, and rank 11 toggles direction between 0 and 1.
            byte rank = CardData.rank[card];
            if (rank == 12) {
                this.penalty[nextSeat] = 2;
            } else if (rank == 10) {
                this.penalty[nextSeat] = 1;
            } else if (rank == 11) {
                this.direction = this.direction + 1 & 1;
            }

            // Cards 101 to 104 are recoded as 109 plus the suit, so suit 2 gives 111, and the next
            // seat gets penalty 3; a suit outside 0 to 3 is replaced by randomInt(4).
            if (card >= 101 && card <= 104) {
                if (this.bestSuit >= 0 && this.bestSuit <= 3) {
                    card = (byte) (109 + this.bestSuit);
                    this.lastHintType = card;
                } else {
                    card = (byte) (109 + randomInt(4));
                    this.lastHintType = card;
                }

                this.penalty[nextSeat] = 3;
            }

            // Cards 105 to 108 are recoded the same way from 113, without any penalty.
            if (card >= 105 && card <= 108) {
                if (this.bestSuit >= 0 && this.bestSuit <= 3) {
                    card = (byte) (113 + this.bestSuit);
                    this.lastHintType = card;
                } else {
                    card = (byte) (113 + randomInt(4));
                    this.lastHintType = card;
                }
            }
        }

        // A drawn card joins the hand only when it is not 0; direction3 keeps it even when 0, so
        // the check below can see that nothing was drawn.
        if (this.actionCode == 5 || this.actionCode == 12) {
            card = this.drawCard();
            if (card > 0) {
                this.slots[seat].cards[this.slots[seat].count++] = card;
            }

            this.direction3 = card;
        }

        // The count is captured after the play or draw, so the message reports the hand as it is
        // now.
        byte handSize = (byte) this.slots[seat].count;
        this.setHint(this.lastHintType);

        try {
            this.byteStream.reset();
            // Action message: action, seat, card, hand size, then the call-out byte only for
            // action 4, then writeHandState output.
            this.dataOut.writeByte(this.actionCode);
            this.dataOut.writeByte(seat);
            this.dataOut.writeByte(card);
            this.dataOut.writeByte(handSize);
            if (this.actionCode == 4) {
                this.dataOut.writeByte(this.chosenOpponent);
            }

            this.writeHandState();
            this.dataOut.flush();
            this.sendBytes(this.byteStream.toByteArray());
        } catch (Exception e) {
        }

        // These moves end the turn: rotateSeat moves bestStreak on before lastAction and the step
        // codes are refreshed.
        if (this.actionCode == 4 || this.actionCode == 6 || this.actionCode == 12) {
            this.gamesPlayed = 2;
            this.rotateSeat();
            this.lastAction[0] = this.chooseAction();
            this.lastAction[1] = 4;
            this.direction3 = 0;
            this.fadeAlpha = 3;
        } else if (this.actionCode == 5) {
            if (this.direction3 > 0 && this.checkCard(seat, this.direction3) != 0) {
                this.gamesPlayed = 2;
                this.lastAction[0] = 6;
                this.lastAction[1] = 4;
                this.fadeAlpha = 3;
            } else {
                this.actionCode = 6;
                this.fadeAlpha = 4;
                this.gamesPlayed = 1;
            }
        }
    }

    /**
     * Returns true and scores the round for the first seat found with an empty hand; returns false
     * and changes nothing when every seat still holds cards.
     */
    private boolean checkRoundOver() {
        int roundPoints = 0;

        for (int winner = 0; winner < 4; ++winner) {
            if (this.slots[winner].count == 0) {
                // Pending draw penalties are still served before counting
                for (int other = 0; other < 4; ++other) {
                    if (winner != other) {
                        int drawCount = 0;
                        switch (this.penalty[other]) {
                            case 2:
                                drawCount = 2;
                                break;
                            case 3:
                                drawCount = 4;
                                break;
                            default:
                                break;
                        }

                        if (drawCount > 0) {
                            for (int k = 0; k < drawCount; ++k) {
                                this.drawCard();
                                if (this.drawnCard > 0) {
                                    this.slots[other].cards[this.slots[other].count++] = this.drawnCard;
                                }
                            }
                        }
                    }
                }

                // Every hand is scored from CardData.points by rank, the winner's empty hand
                // adding 0; hands worth 20 and 30 give the winner 50.
                for (int player = 0; player < 4; ++player) {
                    int handPoints = 0;
                    // Every seat's round points are cleared first, so after the loop only the
                    // winner's length is nonzero.
                    this.slots[player].length = 0;
                    int count = this.slots[player].count;

                    for (int k = 0; k < count; ++k) {
                        byte held = this.slots[player].cards[k];
                        byte rank = CardData.rank[held];
                        handPoints += CardData.points[rank];
                    }

                    roundPoints += handPoints;
                }

                this.slots[winner].length = roundPoints;
                this.slots[winner].position += roundPoints;

                try {
                    this.byteStream.reset();
                    // Message 10: winner, round points, the four totals, the four round scores,
                    // the value 10000, then writeHandState output.
                    this.dataOut.writeByte(10);
                    this.dataOut.writeByte(winner);
                    this.dataOut.writeInt(roundPoints);
                    this.dataOut.writeInt(this.slots[0].position);
                    this.dataOut.writeInt(this.slots[1].position);
                    this.dataOut.writeInt(this.slots[2].position);
                    this.dataOut.writeInt(this.slots[3].position);
                    this.dataOut.writeInt(this.slots[0].length);
                    this.dataOut.writeInt(this.slots[1].length);
                    this.dataOut.writeInt(this.slots[2].length);
                    this.dataOut.writeInt(this.slots[3].length);
                    this.dataOut.writeInt(10000);
                    this.writeHandState();
                    this.dataOut.flush();
                    this.sendBytes(this.byteStream.toByteArray());
                } catch (Exception e) {
                }

                this.gamesPlayed = 10001;
                this.fadeAlpha = 2;
                // The game is saved with the new totals before returning, so the caller can then
                // run checkTargetScore.
                this.saveGame();
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true and reports the end of the game once the highest total reaches cardWidth;
     * otherwise it returns false and sends nothing.
     */
    private boolean checkTargetScore() {
        int highScore = 0;
        byte leader = 0;

        for (int k = 0; k < 4; ++k) {
            // A strict ">" gives ties to the lower seat number, and with all totals at 0 the
            // leader stays seat 0 with a high score of 0.
            if (this.slots[k].position > highScore) {
                highScore = this.slots[k].position;
                leader = (byte) k;
            }
        }

        if (highScore >= this.cardWidth) {
            int playerWon = 0;
            // The last byte of message 11 is 1 only when seat 0 leads.
            if (leader == 0) {
                playerWon = 1;
            }

            try {
                this.byteStream.reset();
                this.dataOut.writeByte(11);
                this.dataOut.writeByte(leader);
                this.dataOut.writeInt(this.slots[0].position);
                this.dataOut.writeInt(this.slots[1].position);
                this.dataOut.writeInt(this.slots[2].position);
                this.dataOut.writeInt(this.slots[3].position);
                this.dataOut.writeInt(highScore);
                this.dataOut.writeInt(10000);
                this.dataOut.writeByte(playerWon);
                this.dataOut.flush();
                this.sendBytes(this.byteStream.toByteArray());
            } catch (Exception e) {
            }

            this.gamesPlayed = 10000;
            this.fadeAlpha = 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the turn one seat in the current direction, wrapping with & 3: seat 3 with direction 0
     * goes to 0, seat 0 with direction 1 goes to 3.
     */
    private void rotateSeat() {
        if (this.direction == 0) {
            this.bestStreak = this.bestStreak + 1 & 3;
        } else {
            this.bestStreak = this.bestStreak - 1 & 3;
        }
    }

    /**
     * Shuffles starting from the previous order kept in deckNumbers, runs eight scatter passes,
     * and stores the result back so the next shuffle starts from it.
     */
    private void shuffleDeck() {
        for (int k = 0; k < 108; ++k) {
            this.deck[k] = this.deckNumbers[k];
        }

        // Each pass empties deck and places every card at a random start position, moving forward
        // past filled positions and wrapping at 108; 108 cards into 108 empty positions always
        // find room.
        for (int pass = 0; pass < 8; ++pass) {
            for (int k = 0; k < 108; ++k) {
                this.deckTemp[k] = this.deck[k];
                this.deck[k] = 0;
            }

            for (int k = 0; k < 108; ++k) {
                byte card = this.deckTemp[k];

                // Random start, then the next free position
                int target;
                for (target = randomInt(108); this.deck[target] != 0; ) {
                    ++target;
                    if (target >= 108) {
                        target = 0;
                    }
                }

                this.deck[target] = card;
            }

            // Drawing starts again from the first position of the new order.
            this.deckPos = 0;
        }

        // The last played card and the played-card counter belong to the old deck, so both are
        // cleared here.
        this.lastHintType = 0;
        this.direction2 = 0;

        for (int k = 0; k < 108; ++k) {
            this.deckNumbers[k] = this.deck[k];
        }
    }
}
