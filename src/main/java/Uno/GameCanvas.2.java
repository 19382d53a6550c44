/*
 * Turns each key code the canvas receives into changes of screen, dialog and match state, choosing
 * the handling by currentScreen and by a set of boolean flags held in fields. Negative codes
 * arrive through the same entry point as ordinary keys: -1 and -24 always act together as the
 * accepting key, -2 and -3 mostly as going back, -20 to -23 as directions, and -4 as a timer event
 * told apart by lastKeyAction. Most screens move on by calling setScreen, while screens 5, 9 and
 * 26 hand the key to their own methods. The in-game screen 12 checks its overlays in a fixed
 * order, and each overlay can swallow the key before normal card play sees it.
 */
package Uno;

import app.GameScreen;
import app.ListBox;
import app.TextInput;
import app.TextPanel;
import app.Widget;
import core.AppSettings;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All screen, dialog and match state lives in these fields and is shared between handleKey and the
 * rest of the class rather than passed as arguments, so changing what one flag means affects every
 * screen that reads it.
 */
public final class GameCanvas extends GameScreen {
    public int mode;
    private Image image;
    private ListBox listBox;
    public static int currentLanguage;
    private boolean inputActive;
    private TextInput textInput;
    private TextInput secondInput;
    /**
     * Avatar index picked on registration screen 3. Stepping wraps between 0 and 12, so one step
     * past 12 gives 0 and one step below 0 gives 12.
     */
    private byte selectedIndex;
    /**
     * Start-up branch read by screen 0 after the options load: 0 continues as guest, 1 continues
     * as the saved player, and 2 reopens screen 2. Screen 4 sets it from the key pressed.
     */
    private int choiceIndex;
    private TextPanel panel;
    private int menuChoice;
    private RecordStore recordStore;
    private String message;
    private String playerName;
    private String title = "";
    /**
     * Names per slot. Index 0 is the local player, and null there sends screens 0 and 2 to
     * registration. Slots 1 to 3 are edited through screen 14.
     */
    private String[] playerNames;
    private boolean guestMode;
    /**
     * Per-slot copies of invertFlag, written together with the name and avatar when screen 14 is
     * confirmed.
     */
    private boolean[] invertFlags;
    /**
     * Per-slot avatar indices from 0 to 12. Slot 0 is set from screens 3 and 23, and the other
     * slots from screen 14.
     */
    private byte[] cardKinds;
    /**
     * Row and column given back to moveTo when the phase 2 or phase 10 dialog is cancelled; both
     * start at -1.
     */
    private int cursorRow = -1;
    private int cursorCol = -1;
    private String[] labels;
    private String[] optionLabels = new String[4];
    private String caption;
    private String label;
    private String footerText;
    private String hintText;
    /**
     * True while a dialog is shown. Which dialog it is depends on phase and on the current screen.
     */
    private boolean busy;
    /**
     * Set together with busy when a dialog must also close on a timer 4 event, not only on a key.
     */
    private boolean exitPending;
    private TextPanel dialogPanel;
    /**
     * Dialog kind while busy. Phases 2 and 10 are handled before any screen; on screen 12 any
     * value above 0 sends keys to the in-game dialog. 0 means no dialog.
     */
    private int phase;
    private boolean variantMode;
    /**
     * Compared when screen 12 receives the accepting key: 9 lets the highlighted card be played,
     * and 3 together with effectSave restarts the round.
     */
    private int count0;
    /**
     * Static, so its value is shared by all instances. On screen 12 the back key sends move 5 when
     * it is 8 and move 6 when it is 10, and returns to screen 5 when it is 4 while effectSave is
     * set.
     */
    private static int count1;
    private Image cardBackImage;
    private static int sharedValue;
    /**
     * Hands per seat. players[currentSeat].cards holds the card bytes and size holds how many are
     * in use; cursor is read inside 0 to size - 1.
     */
    private PlayerSlot[] players;
    /**
     * Compared with currentSeat in the key 33 check. It is set to -1 whenever a card is played or
     * a selection is cancelled.
     */
    private int activeSlot;
    /**
     * Set to 1 by key 33 when the current seat holds exactly two cards, expectedCount is 3 and
     * activeSlot equals currentSeat.
     */
    private byte pendingBomb;
    private boolean canChain;
    private boolean animating;
    private boolean firstTurn;
    /**
     * Set when the card chosen with the accepting key is 101 or above. While it stays set, a
     * direction key plays that card with a direction argument (-23 gives 0, -22 gives 1, -20 gives
     * 2, -21 gives 3) and then clears the flag.
     */
    private boolean gameOver;
    private boolean showMenu;
    private boolean effectBoost;
    private boolean effectDeal;
    private boolean effectBlock;
    private boolean effectSave;
    /**
     * True while the in-game options list on screen 12 is open; key 30 opens it.
     */
    private boolean canPlay2;
    /**
     * Set by accepting row 2 of the in-game menu. The next accepting or back key only clears it
     * and makes the list sub-selectable again.
     */
    private boolean confirmPending;
    private boolean effectTrade;
    private boolean effectSwap;
    /**
     * Set by accepting row 3 of the in-game menu. While it is set, accepting leaves the match for
     * screen 5 and going back only dismisses the prompt.
     */
    private boolean needsLayout;
    /**
     * Decremented on each timer 5 event outside the first turn; reaching -1 cancels the current
     * selection.
     */
    private int countdown;
    private boolean effectDraw;
    /**
     * Ticks left for the shown effect. Each timer 4 event subtracts one for every effect flag that
     * is set, and the flag is cleared when the value reaches 0 or below.
     */
    private int effectTimer;
    /**
     * Read when the draw effect runs out: a value of 1 or 2 gives one extra tick and is reset to
     * 0, so the effect ends on the following tick.
     */
    private byte effectStage;
    private int layoutX;
    private int layoutY;
    /**
     * Holds the chosen bet amount and is always copied from betLevels[speedIndex] on screen 16.
     */
    private int cardWidth;
    /**
     * Index into betLevels, kept between 0 and 6 by screen 16 and reset to defaultSpeedLevel when
     * that screen is left with the back key.
     */
    private int speedIndex;
    /**
     * Seven bet amounts in rising order. For example, speedIndex 3 gives 750, and stepping up from
     * index 3 stops at index 6, which is 5000.
     */
    private int[] betLevels = {100, 250, 500, 750, 1000, 2500, 5000};
    private int defaultSpeedLevel;
    private byte cardValue;
    /**
     * Position of the highlighted card in the current seat's hand. cardValue and cardType are
     * refreshed every time it moves.
     */
    private int cursor;
    private int cardType;
    private byte currentSeat;
    /**
     * Focused row on registration screen 3. Row 0 is the name field with the text input active;
     * row 2 is the avatar picker that -22 and -21 change.
     */
    private byte currentPlayer;
    /**
     * Focused row on screen 14: row 0 toggles invertFlag, row 1 is the name field and row 2 picks
     * the avatar. Moving up or down wraps between 0 and 2.
     */
    private byte editRow;
    private boolean invertFlag;
    private byte avatarIndex;
    private byte playerAvatar;
    /**
     * Slot edited on screen 14, taken from key 33, 34 or 35 minus 32, so it is 1 to 3. Slot 0 is
     * never reached this way.
     */
    private byte editSlot;
    /**
     * Flipped by key 31 through (gameState + 1) & 1, because + binds tighter than &, so 0 becomes
     * 1 and 1 becomes 0.
     */
    private int gameState;
    /**
     * Per-seat 0 or 1 value that key 32 flips for currentSeat, after which the hand is sorted
     * again.
     */
    private int[] handicap;
    /**
     * countA to countE are zeroed together and saved when the reset on screen 8 is confirmed.
     */
    private int countA;
    private int countB;
    private int countC;
    private int countD;
    private int countE;
    private int expectedCount;
    /**
     * Four entries that test mode fills with 1, 3, 2, 2 or with zeros, alongside the effect it
     * shows.
     */
    private byte[] playableFlags;
    private int gamesPlayed;
    private int pauseTicks;
    private boolean allowWrap;
    private boolean autoRepeat;
    /**
     * Test mode is on only when this compares equal to the string "true". It is dereferenced on
     * every key that reaches screen 12.
     */
    private String cheatValue;
    /**
     * Effect picked in test mode, from 0 to 10, wrapping in both directions.
     */
    private int frameCount;
    /**
     * While true, screen 12 passes only the -4 timer event. The timer 4 handler clears it once
     * effectTimer runs out and then sets pauseTicks to 3.
     */
    private boolean isLoading = false;
    /**
     * When true, key 30 no longer opens the in-game menu.
     */
    private boolean menuLocked = false;

    /**
     * Delega la tecla recibida al manejador correspondiente a la pantalla actual.
     * Antes atiende los diálogos de las fases 2 y 10 si la pantalla actual no es la 18 ni la 12.
     */
    public final boolean handleKey(int k) {
        // result is only assigned on the screens that hand the key to another method (5, 9 and
        // 26); every other path returns its own value.
        boolean result = false;
        // The phase 2 dialog takes every key before the screen sees it, except on screens 18 and
        // 12, which deal with this state themselves. Accepting ends the app, going back restores
        // the saved cursor, and any other key is swallowed by returning true.
        if (busy && phase == 2 && currentScreen != 18 && currentScreen != 12) {
            switch (k) {
                case -24:
                case -1:
                    busy = false;
                    phase = 0;
                    exitApp(true);
                    break;
                case -3:
                case -2:
                    busy = false;
                    phase = 0;
                    moveTo(cursorRow, cursorCol);
                    break;
                case 37:
                    return true;
                default:
                    break;
            }
            return true;
        }
        // Phase 10 differs from phase 2 only by first passing linkUrl to platformRequest. Any
        // exception from that call is ignored, so the app still exits.
        if (busy && phase == 10 && currentScreen != 18 && currentScreen != 12) {
            switch (k) {
                case -24:
                case -1:
                    busy = false;
                    phase = 0;
                    try {
                        midlet.platformRequest(linkUrl);
                    } catch (Exception ignored) {
                    }
                    exitApp(true);
                    break;
                case -3:
                case -2:
                    busy = false;
                    phase = 0;
                    moveTo(cursorRow, cursorCol);
                    break;
                case 37:
                    return true;
                default:
                    break;
            }
            return true;
        }

        // lógica por cada pantalla
        switch (currentScreen) {
            // The start screen moves on only after both the fire key (-5) and some other key or
            // the timer 2 event have been seen, in either order. For example, pressing fire first
            // returns false until another key arrives; that later key then falls through to the
            // loading step below.
            case 0:
                switch (k) {
                    case -99:
                        return false;
                    case -6:
                        return true;
                    case -5:
                        fireSeen = true;
                        if (!anyKeySeen) {
                            return false;
                        }
                        break;
                    case -4:
                        // The timer 2 event counts as a key. It stops that timer so the event
                        // comes only once, and it proceeds only if fire was already seen.
                        if (lastKeyAction == 2) {
                            anyKeySeen = true;
                            stopTimer(2);
                            if (fireSeen) {
                                break;
                            }
                        }
                        return false;
                    case -3:
                    case -2:
                        return true;
                    default:
                        anyKeySeen = true;
                        if (!fireSeen) {
                            return false;
                        }
                        break;
                }
                // When the options load, the saved profile is read, and a failed read clears slot
                // 0 so that registration follows. When the options do not load, a device without
                // sound goes straight to screen 2, and otherwise screen 1 asks about sound first.
                if (loadOptions()) {
                    if (!loadPlayer()) {
                        playerNames[0] = null;
                    }
                    if (playerNames[0] == null) {
                        setScreen(2, false);
                    } else {
                        // choiceIndex repeats the last start choice: 0 plays as guest under
                        // GameConfig.guestName, 1 plays as the saved player, and 2 shows the
                        // profile list.
                        switch (choiceIndex) {
                            case 0:
                                guestMode = true;
                                playerNames[0] = GameConfig.guestName;
                                setScreen(5, false);
                                break;
                            case 1:
                                guestMode = false;
                                setScreen(5, false);
                                break;
                            case 2:
                                setScreen(2, false);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (!AppSettings.soundAvailable) {
                    setScreen(2, false);
                } else {
                    setScreen(1, false);
                }
                return true;
            // Keys other than -1, -2, -3, -24 and 37 are refused before the switch. Accepting sets
            // soundLevel to 1 and -2 sets it to 0; both then refresh the view and open screen 2.
            // -3 calls startRound instead.
            case 1:
                if (k != -3 && k != -2 && k != 37 && k != -1 && k != -24) {
                    return false;
                }
                switch (k) {
                    case -24:
                    case -1:
                        AppSettings.soundLevel = 1;
                        break;
                    case -3:
                        startRound();
                        return true;
                    case -2:
                        AppSettings.soundLevel = 0;
                        break;
                    case 37:
                        return true;
                    default:
                        break;
                }
                refreshView(true);
                setScreen(2, false);
                return true;
            case 2:
                // The list consumes its own navigation and returns -3 for it, so only keys it did
                // not use reach the switch below.
                if (listBox.handleKey(k) == -3) {
                    return true;
                }
                switch (k) {
                    case -24:
                    case -1:
                        // Entry 0 is the saved player, who registers first on screen 3 when slot 0
                        // has no name. Any other entry plays as guest.
                        if (listBox.getSelected() == 0) {
                            guestMode = false;
                            if (playerNames[0] == null) {
                                setScreen(3, false);
                            } else {
                                setScreen(4, false);
                            }
                        } else {
                            guestMode = true;
                            playerNames[0] = GameConfig.guestName;
                            setScreen(4, false);
                        }
                        return true;
                    case -3:
                    case -2:
                        startRound();
                        return true;
                    case 37:
                        return false;
                    default:
                        return false;
                }
            // pantalla para registrarse
            case 3: {
                // While the invalid-name message is shown, any accepting or back key, or the timer
                // 4 event, closes it and restores the cursor with moveTo(0, 1). Other keys return
                // false, but a -4 from a different timer falls through to the code below.
                if (busy) {
                    switch (k) {
                        case -24:
                        case -3:
                        case -2:
                        case -1:
                            exitPending = false;
                            busy = false;
                            phase = 0;
                            moveTo(0, 1);
                            return true;
                        case -4:
                            if (lastKeyAction == 4) {
                                exitPending = false;
                                busy = false;
                                phase = 0;
                                moveTo(0, 1);
                                return true;
                            }
                            break;
                        default:
                            return false;
                    }
                }
                // keyResult stays -3 when the name field is not focused. The back branch and the
                // final return both treat -3 as a key the field did not refuse.
                int keyResult = -3;
                if (inputActive) {
                    keyResult = textInput.inputKey(k);
                }
                switch (k) {
                    case -24:
                    case -1: {
                        // The avatar is stored before the name is checked, so it is kept even when
                        // the name is rejected.
                        cardKinds[0] = selectedIndex;
                        int localState = 0;
                        int length;
                        // Names of 3 to 12 characters are accepted. For example, a 3-character
                        // name passes, while a 2-character or 13-character name opens the message
                        // instead.
                        if ((length = textInput.text.length()) >= 3 && length <= 12) {
                            playerName = textInput.text;
                        } else {
                            localState = 1;
                        }
                        if (localState == 0) {
                            playerNames[0] = playerName;
                            title = playerName;
                            savePlayer();
                            setScreen(4, false);
                        } else {
                            // The rejection message uses cursor setting (0, -1) and plays sound 6.
                            // Because exitPending is set, it also closes on its own through timer
                            // 4, started with 2000.
                            label = GameConfig.invalidNameLabel;
                            footerText = GameConfig.invalidNameText;
                            hintText = null;
                            caption = GameConfig.invalidNameCaption;
                            setCursor(0, -1);
                            dialogPanel = null;
                            busy = true;
                            exitPending = true;
                            startTimer(4, 2000);
                            playSound(6, 1);
                        }
                        return true;
                    }
                    // -23 and -20 move focus between the name field (row 0) and the avatar picker
                    // (row 2). The text input's active flag is switched with the focus so typing
                    // goes only to the field.
                    case -23:
                        if (currentPlayer == 0) {
                            currentPlayer = 2;
                            inputActive = false;
                            ((Widget) textInput).active = false;
                        } else {
                            currentPlayer = 1;
                            inputActive = false;
                            ((Widget) textInput).active = false;
                            currentPlayer = 0;
                            inputActive = true;
                            ((Widget) textInput).active = true;
                        }
                        return true;
                    // -22 and -21 change the avatar only when the picker row has focus. They wrap
                    // between 0 and 12 and reload the images on each step.
                    case -22:
                        if (currentPlayer == 2) {
                            if (selectedIndex < 12) {
                                selectedIndex++;
                            } else {
                                selectedIndex = 0;
                            }
                            loadImageSet(selectedIndex);
                        }
                        return true;
                    case -21:
                        if (currentPlayer == 2) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                            } else {
                                selectedIndex = 12;
                            }
                            loadImageSet(selectedIndex);
                        }
                        return true;
                    case -20:
                        if (currentPlayer == 0) {
                            currentPlayer = 1;
                            inputActive = false;
                            ((Widget) textInput).active = false;
                            currentPlayer = 2;
                        } else {
                            currentPlayer = 0;
                            inputActive = true;
                            ((Widget) textInput).active = true;
                        }
                        return true;
                    // Closes the message on the timer 4 event only if exitPending is still set;
                    // otherwise the event is reported as unhandled.
                    case -4:
                        if (lastKeyAction == 4 && exitPending) {
                            exitPending = false;
                            busy = false;
                            moveTo(0, 1);
                            return true;
                        }
                        return false;
                    case -3:
                    case -2:
                        // Going back leaves for screen 2 only when keyResult is still -3, meaning
                        // the field did not return another result for this key.
                        if (keyResult == -3) {
                            setScreen(2, false);
                        }
                        break;
                    // These key codes are reported as handled without any effect while this screen
                    // is shown.
                    case 34:
                        return true;
                    case 36:
                        return true;
                    case 37:
                        return true;
                    case 38:
                        return true;
                    case 40:
                        return true;
                    default:
                        break;
                }
                // A -1 from the text input means it refused the key, so the screen reports the key
                // as unhandled; any other result counts as handled.
                if (keyResult == -1) {
                    return false;
                }
                return true;
            }
            case 4:
                // The key pressed sets choiceIndex, the same field case 0 branches on: 0 for guest
                // or 1 for the player on accept, and 2 on -2. The view is then refreshed and
                // screen 5 opens; -3 starts a round instead.
                switch (k) {
                    case -24:
                    case -1:
                        if (guestMode) {
                            choiceIndex = 0;
                            break;
                        }
                        choiceIndex = 1;
                        break;
                    case -3:
                        startRound();
                        return true;
                    case -2:
                        choiceIndex = 2;
                        break;
                    case 37:
                        return false;
                    default:
                        return false;
                }
                refreshView(true);
                setScreen(5, false);
                return true;
            case 5:
                result = handleMenuKey(k);
                break;
            case 7:
                if (listBox.handleKey(k) == -3) {
                    return true;
                }
                // Accepting opens the rules text on screen 11, and going back returns to the
                // screen shown before.
                switch (k) {
                    case -24:
                    case -1:
                        setScreen(11, false);
                        return true;
                    case -3:
                    case -2:
                        setScreen(lastScreen, false);
                        return true;
                    case 37:
                        return false;
                    default:
                        return false;
                }
            // reinicio de estadísticas
            case 8:
                // Confirmation step of the reset: accepting zeroes all five counters and saves,
                // while going back keeps them. Both close the dialog and restore the cursor to
                // (12, 1). Other keys break out to the second switch below.
                if (busy) {
                    switch (k) {
                        case -24:
                        case -1:
                            countA = 0;
                            countB = 0;
                            countC = 0;
                            countD = 0;
                            countE = 0;
                            savePlayer();
                            busy = false;
                            phase = 0;
                            moveTo(12, 1);
                            return true;
                        case -3:
                        case -2:
                            busy = false;
                            phase = 0;
                            moveTo(12, 1);
                            return true;
                        case 37:
                            return false;
                        default:
                            break;
                    }
                }
                // The first accept only opens the dialog, with its texts, hint and cursor setting
                // (3, 4). The counters are cleared on the second accept, handled above.
                switch (k) {
                    case -24:
                    case -1:
                        label = GameConfig.resetStatsLabel;
                        footerText = GameConfig.resetStatsText;
                        hintText = GameConfig.resetStatsHint;
                        caption = GameConfig.resetStatsCaption;
                        setCursor(3, 4);
                        dialogPanel = null;
                        busy = true;
                        return true;
                    case -3:
                    case -2:
                        setScreen(lastScreen, false);
                        return true;
                    case 37:
                        return false;
                    default:
                        return false;
                }
            case 9:
                result = onGameKey(k);
                break;
            case 10:
                // Only the back keys are handled, returning to the previous screen.
                switch (k) {
                    case -3:
                    case -2:
                        setScreen(lastScreen, false);
                        return true;
                    default:
                        return false;
                }
            // reglas de juego
            case 11: {
                TextPanel textPanel = panel;
                int scrollResult;
                // scrollResult is -3 when the text moved one line and a sound played, -2 when it
                // was already at an edge, and -1 when the key is not a scroll key.
                switch (k) {
                    case -23:
                        if (textPanel.scrollOffset > 0) {
                            textPanel.scrollOffset--;
                            Widget.screen.playSound(textPanel.scrollSound, 1);
                            scrollResult = -3;
                            break;
                        }
                        scrollResult = -2;
                        break;
                    case -20:
                        // Scrolling down stops once the last line is visible. With lineCount 20
                        // and visibleLines 8, scrollOffset can go up to 12, because 12 + 8 is not
                        // below 20.
                        if (textPanel.scrollOffset + textPanel.visibleLines < textPanel.lineCount) {
                            textPanel.scrollOffset++;
                            Widget.screen.playSound(textPanel.scrollSound, 1);
                            scrollResult = -3;
                            break;
                        }
                        scrollResult = -2;
                        break;
                    case 34:
                        scrollResult = -1;
                        break;
                    case 40:
                        scrollResult = -1;
                        break;
                    default:
                        scrollResult = -1;
                        break;
                }
                // Only keys that did not scroll the text can leave the screen, and the back keys
                // return to screen 7.
                if (scrollResult != -3) {
                    switch (k) {
                        case -3:
                        case -2:
                            setScreen(7, false);
                            break;
                        default:
                            return false;
                    }
                }
                return true;
            }
            // pantalla de juego
            case 12: {
                // modo de pruebas: elige un efecto con arriba/abajo
                if (cheatValue.compareTo("true") == 0) {
                    // Key 32 turns test mode on or off; turning it off clears the effect flags it
                    // set.
                    if (k == 32) {
                        autoRepeat = !autoRepeat;
                        if (!autoRepeat) {
                            clearFlags();
                        }
                    }
                    if (autoRepeat) {
                        // -23 and -20 step through effects 0 to 10 with wrap-around: -23 at 10
                        // gives 0, and -20 at 0 gives 10. The flags are cleared first so only the
                        // picked effect shows, and every key is consumed while the mode is on.
                        switch (k) {
                            case -23:
                                if (frameCount < 10) {
                                    frameCount++;
                                    break;
                                }
                                frameCount = 0;
                                break;
                            case -20:
                                if (frameCount > 0) {
                                    frameCount--;
                                    break;
                                }
                                frameCount = 10;
                                break;
                            default:
                                break;
                        }
                        clearFlags();
                        switch (frameCount) {
                            case 0:
                                gameOver = true;
                                break;
                            case 1:
                                showMenu = true;
                                playableFlags[0] = 1;
                                playableFlags[1] = 3;
                                playableFlags[2] = 2;
                                playableFlags[3] = 2;
                                break;
                            case 2:
                                showMenu = true;
                                playableFlags[0] = 0;
                                playableFlags[1] = 0;
                                playableFlags[2] = 0;
                                playableFlags[3] = 0;
                                break;
                            case 3:
                                effectBoost = true;
                                break;
                            case 4:
                                effectDeal = true;
                                playableFlags[0] = 1;
                                playableFlags[1] = 3;
                                playableFlags[2] = 2;
                                playableFlags[3] = 2;
                                break;
                            case 5:
                                playableFlags[0] = 0;
                                playableFlags[1] = 0;
                                playableFlags[2] = 0;
                                playableFlags[3] = 0;
                                effectDeal = true;
                                break;
                            case 6:
                                effectBlock = true;
                                break;
                            case 7:
                                effectSave = true;
                                break;
                            case 8:
                                effectSwap = true;
                                playableFlags[0] = 0;
                                playableFlags[1] = 0;
                                playableFlags[2] = 0;
                                playableFlags[3] = 0;
                                break;
                            case 9:
                                effectSwap = true;
                                playableFlags[0] = 1;
                                playableFlags[1] = 3;
                                playableFlags[2] = 2;
                                playableFlags[3] = 2;
                                break;
                            case 10:
                                effectTrade = true;
                                playableFlags[0] = 1;
                                playableFlags[1] = 3;
                                playableFlags[2] = 2;
                                playableFlags[3] = 2;
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                }
                // On the first turn, when allowWrap is set and no dialog is pending, any of these
                // keys only clears firstTurn and does nothing else.
                if (firstTurn && allowWrap && (!busy || phase <= 0)) {
                    switch (k) {
                        case -24:
                        case -23:
                        case -22:
                        case -21:
                        case -20:
                        case -3:
                        case -2:
                        case -1:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                            firstTurn = false;
                            return true;
                        default:
                            break;
                    }
                }
                boolean handled;
                // Confirmation opened from menu row 2. Accepting and going back have the same
                // result.
                if (canPlay2 && confirmPending) {
                    switch (k) {
                        case -24:
                        case -3:
                        case -1:
                        case 30:
                            listBox.subSelectable = true;
                            confirmPending = false;
                            handled = true;
                            break;
                        case -2:
                            listBox.subSelectable = true;
                            confirmPending = false;
                            handled = true;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                } else if (needsLayout) {
                    switch (k) {
                        case -24:
                        case -1:
                            phase = 0;
                            needsLayout = false;
                            canPlay2 = false;
                            sendMove(-2, 0, 0);
                            setScreen(5, true);
                            handled = true;
                            break;
                        case -3:
                        case -2:
                            phase = 0;
                            needsLayout = false;
                            canPlay2 = false;
                            handled = true;
                            break;
                        case 37:
                            handled = true;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                } else {
                    // While loading, only the -4 timer event gets past this point; every other key
                    // is refused.
                    if (isLoading) {
                        switch (k) {
                            case -4:
                                break;
                            default:
                                return false;
                        }
                    }
                    if (canPlay2 && !confirmPending) {
                        // menú de opciones dentro de la partida
                        int listResult = listBox.handleKey(k);
                        int index = listBox.getSelected();
                        int slot = listBox.valueIndex(index);
                        int selectedValue = listBox.values[slot];
                        switch (listResult) {
                            // -5 and -4 mean the row's value changed, so it takes effect at once.
                            // Row 0 sets and applies the sound level and plays sound 12 when the
                            // level is above 0; row 1 sets defaultState.
                            case -5:
                            case -4:
                                switch (index) {
                                    case 0:
                                        AppSettings.soundLevel = selectedValue;
                                        AppSettings.applySound();
                                        if (AppSettings.soundLevel > 0) {
                                            playSound(12, 1);
                                        }
                                        break;
                                    case 1:
                                        defaultState = selectedValue;
                                        break;
                                    default:
                                        break;
                                }
                                handled = true;
                                break;
                            case -3:
                                handled = true;
                                break;
                            default: {
                                int selected = listBox.getSelected();
                                switch (k) {
                                    case -24:
                                    case -1:
                                        // Accepting on row 3 opens the leave-match prompt and on
                                        // row 2 the confirmation; on any other row it closes the
                                        // menu and refreshes the view.
                                        if (selected == 3) {
                                            canPlay2 = false;
                                            needsLayout = true;
                                        } else if (selected == 2) {
                                            confirmPending = true;
                                        } else {
                                            canPlay2 = false;
                                            refreshView(true);
                                        }
                                        listBox.subSelectable = false;
                                        handled = true;
                                        break;
                                    case -3:
                                    case -2:
                                    case 30: {
                                        // Closing with back first rereads the options through
                                        // loadOptions, then copies AppSettings.soundLevel and
                                        // defaultState into list rows 0 and 1. The sound row is
                                        // only rewritten when sound is available.
                                        loadOptions();
                                        listBox.subSelectable = false;
                                        canPlay2 = false;
                                        int soundSlot = listBox.valueIndex(0);
                                        if (AppSettings.soundAvailable) {
                                            listBox.values[soundSlot] = AppSettings.soundLevel;
                                        }
                                        int stateSlot = listBox.valueIndex(1);
                                        listBox.values[stateSlot] = defaultState;
                                        handled = true;
                                        break;
                                    }
                                    case 37:
                                        handled = false;
                                        break;
                                    default:
                                        handled = false;
                                        break;
                                }
                                break;
                            }
                        }
                    } else {
                        gameKeys:
                        {
                            // In-game dialog: -100 calls readState with null. Accepting closes the
                            // dialog; phase 3 then leaves for screen 5, and phase 2 sends move -2
                            // before leaving. Direction keys are swallowed, and -4 falls through
                            // so the timers keep running. Any other unlisted key ends with handled
                            // set to false through break gameKeys.
                            if (busy && phase > 0) {
                                switch (k) {
                                    case -100:
                                        readState((DataInputStream) null);
                                        return true;
                                    case -24:
                                    case -1:
                                        busy = false;
                                        if (phase == 3) {
                                            animating = false;
                                            setScreen(5, true);
                                        }
                                        if (phase == 2) {
                                            animating = true;
                                            sendMove(-2, 0, 0);
                                            setScreen(5, true);
                                        }
                                        phase = 0;
                                        dialogPanel = null;
                                        resetSelection();
                                        return true;
                                    case -23:
                                    case -22:
                                    case -21:
                                    case -20:
                                        return true;
                                    case 30:
                                        return false;
                                    case 34:
                                    case 36:
                                    case 38:
                                    case 40:
                                        return false;
                                    case 37:
                                        return false;
                                    default:
                                        if (k == -4) {
                                            break;
                                        }
                                        break gameKeys;
                                }
                            }
                            // While one of these five effects is shown, only 37 or an accepting
                            // key dismisses it, which also resets effectTimer and gamesPlayed;
                            // other keys are refused. effectBlock and effectSave are not in this
                            // list and go on to the switch below.
                            if (effectBoost || effectDeal || showMenu || effectSwap || effectTrade) {
                                if (k != 37 && k != -24 && k != -1) {
                                    return false;
                                }
                                clearFlags();
                                effectTimer = 0;
                                gamesPlayed = 0;
                                return true;
                            }
                            // k2 is 1 while any of these six effect flags is set, and it then
                            // blocks card navigation and keys 31 and 32. effectSave and effectDraw
                            // are not part of it.
                            int k2 = !effectBlock && !effectBoost && !effectDeal && !showMenu && !effectTrade && !effectSwap ? 0 : 1;
                            switch (k) {
                                case -100:
                                    readState((DataInputStream) null);
                                    return true;
                                case -24:
                                case -1:
                                    // Accepting first dismisses effectBlock, then does nothing
                                    // more while gameOver waits for a direction key.
                                    if (effectBlock) {
                                        effectBlock = false;
                                        gamesPlayed = 0;
                                    }
                                    if (gameOver) {
                                        return true;
                                    }
                                    // With count0 at 9, the highlighted card is played. A card of
                                    // 101 or more sets gameOver and waits for a direction key; any
                                    // other card is removed and sent as move 4 with argument 0.
                                    // The card byte is read before removeCard changes the hand.
                                    if (count0 == 9) {
                                        if (players[currentSeat].cards[cursor] >= 101) {
                                            gameOver = true;
                                        } else {
                                            cancelColorChoice();
                                            activeSlot = -1;
                                            moveTo(-1, -1);
                                            byte card = players[currentSeat].cards[cursor];
                                            removeCard(card);
                                            sendMove(4, card, 0);
                                        }
                                    }
                                    // With effectSave on and count0 at 3, accepting clears the
                                    // selection and the effect and then calls resetRound.
                                    if (effectSave && count0 == 3) {
                                        moveTo(-1, -1);
                                        activeSlot = -1;
                                        effectSave = false;
                                        resetRound();
                                        gamesPlayed = 0;
                                    }
                                    return true;
                                case -23:
                                    if (gameOver) {
                                        cancelColorChoice();
                                        activeSlot = -1;
                                        moveTo(-1, -1);
                                        byte card = players[currentSeat].cards[cursor];
                                        removeCard(card);
                                        sendMove(4, card, 0);
                                        gameOver = false;
                                    }
                                    return true;
                                // -22 plays a waiting card with argument 1. Otherwise it moves the
                                // cursor one card toward the end when no effect blocks navigation;
                                // for example, cursor 4 in a hand of size 5 stays where it is.
                                case -22:
                                    if (gameOver) {
                                        cancelColorChoice();
                                        activeSlot = -1;
                                        moveTo(-1, -1);
                                        byte card = players[currentSeat].cards[cursor];
                                        removeCard(card);
                                        sendMove(4, card, 1);
                                        gameOver = false;
                                    } else if (k2 == 0 && cursor < players[currentSeat].size - 1) {
                                        cursor++;
                                        cardValue = players[currentSeat].cards[cursor];
                                        cardType = cardTypeOf(cardValue);
                                    }
                                    return true;
                                case -21:
                                    // -21 plays a waiting card with argument 3. Otherwise it moves
                                    // the cursor one card toward the start and stops at 0.
                                    if (gameOver) {
                                        cancelColorChoice();
                                        activeSlot = -1;
                                        moveTo(-1, -1);
                                        byte card = players[currentSeat].cards[cursor];
                                        removeCard(card);
                                        sendMove(4, card, 3);
                                        gameOver = false;
                                    } else if (k2 == 0 && cursor > 0) {
                                        cursor--;
                                        cardValue = players[currentSeat].cards[cursor];
                                        cardType = cardTypeOf(cardValue);
                                    }
                                    return true;
                                case -20:
                                    if (gameOver) {
                                        cancelColorChoice();
                                        activeSlot = -1;
                                        moveTo(-1, -1);
                                        byte card = players[currentSeat].cards[cursor];
                                        removeCard(card);
                                        sendMove(4, card, 2);
                                        gameOver = false;
                                    }
                                    return true;
                                case -4:
                                    // fin de los temporizadores
                                    if (lastKeyAction == 2) {
                                        onTurnTimer();
                                        return true;
                                    }
                                    if (lastKeyAction == 5) {
                                        // countdown is not decremented on the first turn. Starting
                                        // at 2, it takes three events (1, 0, then -1) to cancel
                                        // the selection.
                                        if (!firstTurn) {
                                            countdown--;
                                        }
                                        if (countdown == -1) {
                                            moveTo(-1, -1);
                                            activeSlot = -1;
                                            cancelColorChoice();
                                        }
                                        return true;
                                    }
                                    if (lastKeyAction == 4) {
                                        // Effects are checked in a fixed order, and the first one
                                        // whose effectTimer runs out returns. When several flags
                                        // are set, each of them takes one from the shared
                                        // effectTimer in the same event.
                                        if (isLoading && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                stopTimer(4);
                                                isLoading = false;
                                                clearFlags();
                                                gamesPlayed = 0;
                                                pauseTicks = 3;
                                                return true;
                                            }
                                        }
                                        if (effectSave && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                stopTimer(4);
                                                effectSave = false;
                                                moveTo(-1, -1);
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (effectBlock && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                stopTimer(4);
                                                resetRound();
                                                effectBlock = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (effectBoost && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                stopTimer(4);
                                                effectBoost = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (effectDeal && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                effectDeal = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (effectTrade && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                stopTimer(4);
                                                effectTrade = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (effectSwap && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                stopTimer(4);
                                                effectSwap = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (showMenu && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                showMenu = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        // When the draw effect runs out at stage 1 or 2, it gets
                                        // one more tick at stage 0. On that tick the timer is
                                        // stopped and the effect ends.
                                        if (effectDraw && !firstTurn) {
                                            effectTimer--;
                                            if (effectTimer <= 0) {
                                                if (effectStage != 2 && effectStage != 1) {
                                                    stopTimer(4);
                                                    effectDraw = false;
                                                    clearFlags();
                                                    return true;
                                                }
                                                effectTimer = 1;
                                                effectStage = 0;
                                                return true;
                                            }
                                        }
                                        // When no effect ran out, a dialog waiting on exitPending
                                        // closes on this event.
                                        if (exitPending) {
                                            exitPending = false;
                                            busy = false;
                                            return true;
                                        }
                                    }
                                    return false;
                                case -2:
                                    // Going back is swallowed while gameOver is set. Otherwise it
                                    // clears the selection and sends move 5 or move 6 depending on
                                    // count1; with effectSave set and count1 at 4 it leaves for
                                    // screen 5.
                                    if (gameOver) {
                                        return true;
                                    }
                                    if (count1 == 8) {
                                        moveTo(-1, -1);
                                        activeSlot = -1;
                                        cancelColorChoice();
                                        sendMove(5, 0, 0);
                                    }
                                    if (count1 == 10) {
                                        moveTo(-1, -1);
                                        activeSlot = -1;
                                        cancelColorChoice();
                                        sendMove(6, 0, 0);
                                    }
                                    if (effectSave && count1 == 4) {
                                        setScreen(5, true);
                                    }
                                    return true;
                                case 30:
                                    // Key 30 opens the in-game menu unless menuLocked is set. On
                                    // the first turn without allowWrap, the menu is closed again
                                    // straight away.
                                    if (!menuLocked) {
                                        canPlay2 = true;
                                        listBox.subSelectable = true;
                                    }
                                    if (firstTurn && !allowWrap) {
                                        canPlay2 = false;
                                    }
                                    return true;
                                case 31:
                                    if (k2 == 0 && !gameOver) {
                                        // For example, with gameState at 1, 1 + 1 = 2 and 2 & 1 =
                                        // 0.
                                        gameState = gameState + 1 & 1;
                                    }
                                    return true;
                                case 32:
                                    if (k2 == 0 && !gameOver) {
                                        // Flips the current seat's handicap. Only seat 0 triggers
                                        // a view refresh, and the hand is sorted again in both
                                        // cases.
                                        if (handicap[currentSeat] == 0) {
                                            handicap[currentSeat] = 1;
                                        } else {
                                            handicap[currentSeat] = 0;
                                        }
                                        if (currentSeat == 0) {
                                            refreshView(true);
                                        }
                                        sortCurrentHand();
                                    }
                                    return true;
                                case 33:
                                    // Key 33 sends move 13 when canChain is set. Separately, it
                                    // sets pendingBomb when the current seat holds exactly two
                                    // cards, expectedCount is 3 and that seat holds the active
                                    // slot.
                                    if (canChain) {
                                        sendMove(13, 0, 0);
                                        playSound(4, 1);
                                    }
                                    if (players[currentSeat].size == 2 && expectedCount == 3 && activeSlot == currentSeat) {
                                        pendingBomb = 1;
                                        playSound(13, 1);
                                    }
                                    return true;
                                case 34:
                                    return false;
                                case 36:
                                    return false;
                                case 37:
                                    return false;
                                case 38:
                                    return false;
                                case 39:
                                    // Keys 39 and 41 jump to the first and the last card, unless
                                    // an effect or gameOver blocks navigation.
                                    if (k2 == 0 && !gameOver) {
                                        cursor = 0;
                                        cardValue = players[currentSeat].cards[cursor];
                                        cardType = cardTypeOf(cardValue);
                                    }
                                    return true;
                                case 40:
                                    return false;
                                case 41:
                                    if (k2 == 0 && !gameOver) {
                                        cursor = players[currentSeat].size - 1;
                                        cardValue = players[currentSeat].cards[cursor];
                                        cardType = cardTypeOf(cardValue);
                                    }
                                    return true;
                                default:
                                    break;
                            }
                        }
                        // Reached when break gameKeys leaves the block or when no case returned.
                        handled = false;
                    }
                }
                return handled;
            }
            case 13:
                // Accepting and going back both return to screen 15. Keys 33 to 35 open screen 14
                // for slot k - 32; for example, 34 edits slot 2.
                switch (k) {
                    case -24:
                    case -1:
                        setScreen(15, false);
                        return true;
                    case -3:
                    case -2:
                        setScreen(15, false);
                        return true;
                    case 33:
                    case 34:
                    case 35:
                        editSlot = (byte) (k - 32);
                        setScreen(14, false);
                        return true;
                    case 37:
                        return false;
                    default:
                        return false;
                }
            // edición de un jugador
            case 14: {
                int keyResult = -3;
                if (inputActive) {
                    keyResult = textInput.inputKey(k);
                }
                switch (k) {
                    case -24:
                    case -1:
                        // Accepting saves only when the field did not take the key. Names of 3 to
                        // 8 characters are stored together with the slot's invertFlag and avatar;
                        // a 9-character name instead moves focus to the name field.
                        if (keyResult == -3) {
                            int length;
                            if ((length = textInput.text.length()) > 2 && length < 9) {
                                playerNames[editSlot] = textInput.text;
                                invertFlags[editSlot] = invertFlag;
                                cardKinds[editSlot] = avatarIndex;
                                savePlayer();
                                setScreen(13, false);
                            } else {
                                editRow = 1;
                                inputActive = true;
                                ((Widget) textInput).active = true;
                            }
                            return true;
                        }
                        break;
                    case -23:
                        // Up and down cycle editRow through 0, 1 and 2 with wrap-around, and only
                        // row 1 activates the text input.
                        if (editRow > 0) {
                            editRow--;
                        } else {
                            editRow = 2;
                        }
                        if (editRow == 1) {
                            inputActive = true;
                            ((Widget) textInput).active = true;
                        } else {
                            inputActive = false;
                            ((Widget) textInput).active = false;
                        }
                        return true;
                    case -22:
                        // On row 0, both -22 and -21 toggle invertFlag. On row 2 they step the
                        // avatar, wrapping between 0 and 12.
                        if (editRow == 0) {
                            invertFlag = !invertFlag;
                        }
                        if (editRow == 2) {
                            if (avatarIndex < 12) {
                                avatarIndex++;
                            } else {
                                avatarIndex = 0;
                            }
                            loadImageSet(avatarIndex);
                        }
                        return true;
                    case -21:
                        if (editRow == 0) {
                            invertFlag = !invertFlag;
                        }
                        if (editRow == 2) {
                            if (avatarIndex > 0) {
                                avatarIndex--;
                            } else {
                                avatarIndex = 12;
                            }
                            loadImageSet(avatarIndex);
                        }
                        return true;
                    case -20:
                        if (editRow < 2) {
                            editRow++;
                        } else {
                            editRow = 0;
                        }
                        if (editRow == 1) {
                            inputActive = true;
                            ((Widget) textInput).active = true;
                        } else {
                            inputActive = false;
                            ((Widget) textInput).active = false;
                        }
                        return true;
                    case -3:
                    case -2:
                        if (keyResult == -3) {
                            setScreen(13, false);
                        }
                        break;
                    case 34:
                        return true;
                    case 36:
                        return true;
                    case 37:
                        return true;
                    case 38:
                        return true;
                    case 40:
                        return true;
                    default:
                        break;
                }
                // Handled unless the text input reported -1.
                return keyResult != -1;
            }
            case 15:
                if (listBox.handleKey(k) == -3) {
                    return true;
                }
                switch (k) {
                    case -24:
                    case -1:
                        menuChoice = listBox.getSelected();
                        // Menu rows 0 and 1 both open screen 12 and differ only in variantMode.
                        // Row 2 opens the player list, row 3 the bet choice, and any other row
                        // refuses the key.
                        switch (menuChoice) {
                            case 0:
                                variantMode = false;
                                setScreen(12, true);
                                break;
                            case 1:
                                variantMode = true;
                                setScreen(12, true);
                                break;
                            case 2:
                                setScreen(13, true);
                                break;
                            case 3:
                                setScreen(16, true);
                                break;
                            default:
                                return false;
                        }
                        return true;
                    case -3:
                    case -2:
                        setScreen(5, false);
                        return true;
                    case 37:
                        return false;
                    default:
                        return false;
                }
            // elección de la apuesta
            case 16:
                // Accepting keeps the chosen amount, while going back restores defaultSpeedLevel
                // and its amount. Steps stop at 0 and 6 without wrapping; at 6 (5000), another -22
                // changes nothing.
                switch (k) {
                    case -24:
                    case -1:
                        refreshView(true);
                        setScreen(15, false);
                        return true;
                    case -22:
                        if (speedIndex < 6) {
                            speedIndex++;
                            cardWidth = betLevels[speedIndex];
                        }
                        return true;
                    case -21:
                        if (speedIndex > 0) {
                            speedIndex--;
                            cardWidth = betLevels[speedIndex];
                        }
                        return true;
                    case -3:
                    case -2:
                        speedIndex = defaultSpeedLevel;
                        cardWidth = betLevels[speedIndex];
                        setScreen(15, false);
                        return true;
                    case 36:
                        return false;
                    case 37:
                        return false;
                    case 38:
                        return false;
                    default:
                        return false;
                }
            case 23:
                switch (k) {
                    // Accepting stores the avatar in slot 0 and in playerAvatar and saves before
                    // returning to screen 9. Going back returns to screen 9 without saving.
                    case -24:
                    case -1:
                        cardKinds[0] = avatarIndex;
                        playerAvatar = cardKinds[0];
                        savePlayer();
                        // continúa: también vuelve a la pantalla 9
                    case -3:
                    case -2:
                        setScreen(9, false);
                        break;
                    case -22:
                        // Stepping wraps between 0 and 12 and reloads the avatar's images each
                        // time.
                        if (avatarIndex < 12) {
                            avatarIndex++;
                        } else {
                            avatarIndex = 0;
                        }
                        loadImageSet(avatarIndex);
                        break;
                    case -21:
                        if (avatarIndex > 0) {
                            avatarIndex--;
                        } else {
                            avatarIndex = 12;
                        }
                        loadImageSet(avatarIndex);
                        break;
                    case 36:
                        return false;
                    case 37:
                        return false;
                    case 38:
                        return false;
                    default:
                        break;
                }
                return true;
            case 26:
                result = onLanguageKey(k);
                break;
            case 27:
                // Only the back keys are handled, returning to the previous screen.
                switch (k) {
                    case -3:
                    case -2:
                        setScreen(lastScreen, false);
                        return true;
                    default:
                        return false;
                }
            default:
                break;
        }
        // The value from the handler of screen 5, 9 or 26, or false for a screen not listed above.
        return result;
    }
}
