package Uno;

import app.AppInfo;
import app.AppState;
import app.BitmapFont;
import app.GameScreen;
import app.ListBox;
import app.SoundPlayer;
import app.TextInput;
import app.TextPanel;
import app.TextRenderer;
import app.Widget;
import core.AppSettings;
import data.CardData;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import media.image.ImageLoader;
import ui.menu.MenuScreen;

public final class GameCanvas extends GameScreen
{

	/**
	 * Index into memorySamples where the free-memory reading taken after a full reset is stored.
	 */
	private static final int MATCH_END_SAMPLE = 4;

	public int mode;
	
	private ListBox listBox;
	private boolean dialogShown, dealt;
	private TextInput textInput, secondInput;
	private TextPanel panel;
	/**
	 * Popup title. It is drawn without a null check while popupOpen, so it must be set before popupOpen is
	 * raised.
	*/
	private String title, message, playerName = "", caption;
	/**
	 * Second argument of the setSoftKeys call made after the popup is drawn.
	*/
	/**
	 * First argument of the setSoftKeys call made after the popup is drawn.
	*/
	private int popupLeftKey, popupRightKey;
	/**
	 * Compared when screen 12 receives the accepting key: 9 lets the highlighted card be played,
	 * and 3 together with gameOverShown restarts the round.
	*/
	/**
	 * Together with rightSoftKey, screen 5 calls setSoftKeys(0, 2) while both equal -1.
	*/
	private int leftSoftKey;
	/**
	 * Static, so its value is shared by all instances. On screen 12 the back key sends move 5 when
	 * it is 8 and move 6 when it is 10, and returns to screen 5 when it is 4 while gameOverShown is
	 * set.
	*/
	private static int rightSoftKey;
	/**
	 * When set, every hand card is painted as card value 0, the value the draw pile also uses, and
	 * a cover dialog is drawn on top of everything else.
	*/
	private boolean dirty, handCovered, tickerRunning, autoPlay;
	/**
	 * Decremented once per tick in handleCommand and used as a countdown in seconds; at zero it is
	 * reset and the step picked by nextStep runs.
	*/
	/**
	 * Step code left for the caller: 1 at the start of a turn, 2 after a play, 3 after a penalty,
	 * 0 after action 13, 10001 after a round and 10000 after the game; a passed seat gets 20000.
	*/
	private int stepDelay;
	
	private static Runtime runtime;
	/**
	 * setupGame writes slot 2 with the free memory measured right after a garbage collection.
	*/
	/**
	 * Must be allocated before paintGame runs, because index 3 is written before the try block and
	 * a failure there is not caught.
	*/
	private static long[] memorySamples;
	
	/**
	 * While true, screen 12 passes only the -4 timer event. The timer 4 handler clears it once
	 * noticeTicks runs out and then sets nextStep to 3.
	*/
	/**
	 * Set whenever paintGame draws the exit text; nothing in paintGame clears it.
	*/
	private boolean getReadyShown = false, getReadyDrawn = false;
	/**
	 * Monitor the ticker waits on while autoPlay is false; each wakeup resets delayCounter.
	*/
	/**
	 * Monitor that wakeThread notifies to wake the running timer thread; delayCounter is reset under
	 * the same lock.
	*/
	private Object waitLock = new Object();
	/**
	 * Screen 0 draws this image once it is non-null and shows a centred "Loading..." text until
	 * then.
	*/
	private Image background, defaultAvatar;
	/**
	 * Index 0 is the player's avatar on screens 3, 13, 14 and 23, with defaultAvatar as the
	 * fallback. Indexes 1 to 3 are the other players' pictures on screen 13.
	*/
	private Image[] seatAvatars;
	/**
	 * Avatar id currently loaded into seatAvatars for each seat, compared with incoming ids so that
	 * an unchanged avatar is never reloaded.
	*/
	private int[] seatAvatarIds;

	static 
	{ 
		runtime = Runtime.getRuntime();
		memorySamples = new long[5];
	}

	public final void handleCommand(int cmd) 
	{
		// Any exception from a command is swallowed, so an unrecognised or failing command leaves
		// the rest of the state as it was.
		try 
		{
			switch (cmd) 
			{
				case 0:
					this.background = null;
					break;
					
				case 2:
				case 5:
				case 9:
				case 26:
					if (listBox.subSelectable) listBox.subSelectable = false;
					listBox = null;
					break;
					
				case 3:
					this.secondInput = null;
					this.textInput = null;
					break;
					
				case 10:
				case 18:
					break;
					
				case 11:
					this.panel = null;
					break;
					
				case 12:
					this.dealt = false;
					this.autoPlay = false;
					
					// The inner catch lets the memory sample and flag resets below still run when
					// a cleanup step throws.
					try 
					{
						this.clearAvatars();
						System.gc();
						
						this.listBox = null;
						this.stopTurnTimer();
						this.stopTimer(2);
						this.stopTimer(4);
						this.handCovered = false;
						this.dirty = false;
						this.resetFlags();
					} 
					catch (Throwable t) 
					{
					}
					
					System.gc();
					
					// Free memory is read after two garbage-collection passes, so the sample
					// reflects what is left once the released frames are reclaimed.
					memorySamples[MATCH_END_SAMPLE] = runtime.freeMemory();
					this.getReadyShown = false;
					this.getReadyDrawn = false;
					this.stepDelay = 0;
					break;
					
				case 13:
					clearAvatars();
					break;
					
				case 14:
				case 23:
					textInput = null;
					clearAvatars();
					break;
					
				// Action 4 runs the ticker on the calling thread until tickerRunning
				// becomes false, then clears gameThread.
				case 4:
				// Once-per-second ticker; blocks on the wait lock while not enabled
				while (this.tickerRunning) {
					if (!this.autoPlay) {
						// Rechecks autoPlay after every wakeup, so a notify while autoPlay is still
						// false goes back to waiting.
						while (!this.autoPlay) {
							synchronized (this.waitLock) {
								try {
									this.waitLock.wait();
								} catch (InterruptedException e) { }
								this.delayCounter = 0;
							}
						}
					} else {
						try {
							final long before = System.currentTimeMillis();
							boolean holdCountdown = false;
							// The countdown is held while the active seat can play and matchStarted is
							// set, while the in-match menu or the quit prompt is open, or while
							// stepDelay is at least 19995.
							if (((this.handCovered && this.matchStarted)
									|| this.menuOpen || this.quitPromptOpen) || this.stepDelay >= 19995) {
								holdCountdown = true;
							}
							if (!holdCountdown) --this.stepDelay;
							// At zero the counter restarts at 1, so the step runs again on the next
							// tick unless it changes stepDelay; for example, starting from 3 with no
							// hold, the step fires on the third tick.
							if (this.stepDelay <= 0) {
								this.stepDelay = 1;
								switch (this.nextStep) {
									case 1:
										this.stepDelay = 2;
										this.nextStep = 2;
										for (int i = 0; i < 4; i++) this.hostHands[i].gameScore = 0  ;
										this.sendDealState();
										if (this.activeCount == 0) this.matchStarted = true;
										break;
									case 2:
										this.dealNewGame();
										break;
									case 3:
										this.planTurn();
										break;
									case 4:
										this.executeAction();
										break;
								}
							}
							final long after = System.currentTimeMillis();
							final int dif = (int) (after - before);
							// Sleeps for the rest of the second so each pass takes about 1000 ms;
							// exceptions from a step or from the sleep are swallowed and the loop
							// continues.
							if (dif < 1000) {
								Thread.sleep(1000 - dif);
							}
						} catch (Exception e1) {
						}
					}
				}
				this.gameThread = null;
				return;

				default: 
					break;
			}
		}
		catch (Exception e) 
		{
		}
	}

	private void clearAvatars() 
	{
		// Assumes images and indices hold at least four slots; -1 marks a slot as holding no
		// loaded frame.
		for (int i = 3; i >= 0; i--) 
		{
			seatAvatars[i] = null;
			seatAvatarIds[i] = -1;
		}
		
		System.gc();
	}

	// Slot 0 shows the built-in avatar for index 0, otherwise a loaded image
	private void loadAvatar(int index) 
	{
		try 
		{
			clearAvatars();
			
			// Out-of-range values fall back to 0, so 15 or -1 both give the built-in avatar.
			if (index < 0 || index > 12) index = 0;
			
			if (index == 0) 
			{
				seatAvatars[0] = defaultAvatar;
			} 
			else 
			{
				seatAvatars[0] = ImageLoader.load(0, index);
			}
			// Only reached when loading did not throw, so a failed load leaves slot 0 empty with
			// index -1.
			seatAvatarIds[0] = index;
		} 
		catch (Throwable t) 
		{
		}
		
		System.gc();
	}

	private void loadSmallAvatar(int avatarSlot, int frameIndex) 
	{
		try 
		{
			if (seatAvatars[avatarSlot] != null) 
			{
				// The old frame is dropped and collected before loading so both never occupy
				// memory at once.
				seatAvatars[avatarSlot] = null;
				System.gc();
			}
			
			if (frameIndex < 0 || frameIndex > 12) frameIndex = 0;
			
			// Frames for this slot use loader indices 13 to 25; frameIndex 5 loads index 18.
			seatAvatars[avatarSlot] = ImageLoader.load(0, frameIndex + 13);
		} 
		catch (Throwable t) 
		{
		}
		
		System.gc();
	}

	public final void setSoftKeys(int left, int right) 
	{
		leftSoftKey = left;
		GameCanvas.rightSoftKey = right;
	}

	private void setPopupKeys(int leftKeyId, int rightKeyId) 
	{
		popupLeftKey = leftKeyId;
		popupRightKey = rightKeyId;
	}

	public final void onShutdown() 
	{
		tickerRunning = false;
		autoPlay = false;
		
		// Wakes one thread waiting on waitLock before the MIDlet is told it is destroyed.
		synchronized (waitLock) 
		{
			waitLock.notify();
		}
		
		UnoBase unoBase = (UnoBase) midlet;
		unoBase.running = false;
		unoBase.notifyDestroyed();
	}

	/*
	 * Turns each key code the canvas receives into changes of screen, dialog and match state, choosing
	 * the handling by currentScreen and by a set of boolean flags held in fields. Negative codes
	 * arrive through the same entry point as ordinary keys: -1 and -24 always act together as the
	 * accepting key, -2 and -3 mostly as going back, -20 to -23 as directions, and -4 as a timer event
	 * told apart by firedTimer. Most screens move on by calling changeScreen, while screens 5, 9 and
	 * 26 hand the key to their own methods. The in-game screen 12 checks its overlays in a fixed
	 * order, and each overlay can swallow the key before normal card play sees it.
	 */
	/**
	 * All screen, dialog and match state lives in these fields and is shared between processAction and the
	 * rest of the class rather than passed as arguments, so changing what one flag means affects every
	 * screen that reads it.
	 */

    private Image image;
    /**
     * Static, so the language row chosen in onLanguageKey stays visible to every instance and to
     * other classes.
    */
    /**
     * Picks the language of the orientation warning: 1 to 5 select a translation, and any other
     * value falls back to English.
    */
    public static int currentLanguage;
    private boolean inputActive;
    /**
     * Avatar index picked on registration screen 3. Stepping wraps between 0 and 12, so one step
     * past 12 gives 0 and one step below 0 gives 12.
     */
    /**
     * Row of ResourceTable.avatarCaptions whose two caption lines go under the avatar on screen 3,
     * used only when seatAvatars[0] is loaded.
    */
    private byte selectedIndex;
    /**
     * Start-up branch read by screen 0 after the options load: 0 continues as guest, 1 continues
     * as the saved player, and 2 reopens screen 2. Screen 4 sets it from the key pressed.
     */
    private int startChoice;
    private int menuChoice;
    private RecordStore recordStore;
    /**
     * Names per slot. Index 0 is the local player, and null there sends screens 0 and 2 to
     * registration. Slots 1 to 3 are edited through screen 14.
     */
    /**
     * Screen 13 reads indexes 0 to 3, so this array and playerHuman must hold at least four
     * entries there.
    */
    private String[] playerNames;
    /**
     * On screen 4, true shows ResourceTable.welcomeGuest and false shows the formatted name of
     * player 0.
    */
    private boolean playingAsGuest;
    /**
     * Per-slot copies of editHuman, written together with the name and avatar when screen 14 is
     * confirmed.
     */
    /**
     * On screen 13, a false entry puts ResourceTable.computerPrefix before that player's name; entry
     * 0 is never consulted.
    */
    private boolean[] playerHuman;
    /**
     * Per-slot avatar indices from 0 to 12. Slot 0 is set from screens 3 and 23, and the other
     * slots from screen 14.
     */
    private byte[] playerAvatars;
    /**
     * Soft keys given back to setSoftKeys when the popupKind 2 or popupKind 10 dialog is cancelled; both
     * start at -1.
     */
    /**
     * Both start at -1 and take leftSoftKey and rightSoftKey when showExitDialog runs.
    */
    private int savedLeftKey = -1;
    private int savedRightKey = -1;
    /**
     * Display copies of the four seat names, cut to fit 58 pixels of fonts[0]; tableSeats keep the full
     * names.
    */
    private String[] labels;
    /**
     * Holds the four seat labels, shortened in readRoundResult so each fits within 87 pixels.
    */
    /**
     * Holds one entry per seat; the score dialog uses them as row labels, and the round-over
     * dialog may rewrite them.
    */
    private String[] scoreNames = new String[4];
    private String popupLine1;
    private String popupLine2;
    private String popupLine3;
    /**
     * True while a dialog is shown. Which dialog it is depends on popupKind and on the current screen.
     */
    /**
     * When true, a popup is painted over whatever the current screen drew, and setSoftKeys(popupLeftKey,
     * popupRightKey) runs every frame.
    */
    private boolean popupOpen;
    /**
     * Set together with popupOpen when a dialog must also close on a timer 4 event, not only on a key.
     */
    private boolean closeOnTimer;
    private TextPanel dialogPanel;
    /**
     * Dialog kind while popupOpen. Phases 2 and 10 are handled before any screen; on screen 12 any
     * value above 0 sends keys to the in-game dialog. 0 means no dialog.
     */
    private int popupKind;
    private boolean resumeSaved;
    private Image dialogBackground;
    private static int sharedValue;
    /**
     * Hands per seat. tableSeats[currentSeat].handCards holds the card bytes and tableSeats[currentSeat].handCount
     * holds how many are in use; cursor is read inside 0 to tableSeats[currentSeat].handCount - 1.
     */
    /**
     * Hands that are drawn and played from, one per seat and indexed by currentSeat; hostHands holds
     * the hands built by dealing.
    */
    private DataSlot[] tableSeats;
    /**
     * Compared with currentSeat in the key 33 check. It is set to -1 whenever a card is played or
     * a selection is cancelled.
     */
    private int activeSlot;
    /**
     * Set to 1 by key 33 when the current seat holds exactly two cards, lastMessageType is 3 and
     * activeSlot equals currentSeat.
     */
    /**
     * A value of 1 draws a yellow frame around the sprite placed at (195,147). The rectangle at y
     * 126 plus the 20-pixel translate lands at 146, one pixel above the sprite.
    */
    private byte lastCardCalled;
    private boolean missedCall;
    private boolean animating;
    /**
     * Set when the card chosen with the accepting key is 101 or above. While it stays set, a
     * direction key plays that card with a direction argument (-23 gives 0, -22 gives 1, -20 gives
     * 2, -21 gives 3) and then clears the flag.
     */
    private boolean choosingColor;
    private boolean drawFourShown;
    private boolean skippedShown;
    private boolean drawTwoShown;
    private boolean roundOverShown;
    private boolean gameOverShown;
    /**
     * True while the in-game options list on screen 12 is open; key 30 opens it.
     */
    private boolean menuOpen;
    /**
     * Set by accepting row 2 of the in-game menu. The next accepting or back key only clears it
     * and makes the list sub-selectable again.
     */
    private boolean keysHelpOpen;
    private boolean penaltyShown;
    private boolean forgotCallShown;
    /**
     * Set by accepting row 3 of the in-game menu. While it is set, accepting leaves the match for
     * screen 5 and going back only dismisses the prompt.
     */
    private boolean quitPromptOpen;
    /**
     * Decremented on each timer 5 event outside the first turn; reaching -1 cancels the current
     * selection.
     */
    private int turnTicksLeft;
    private boolean seatBadgeShown;
    /**
     * Ticks left for the shown effect. Each timer 4 event subtracts one for every effect flag that
     * is set, and the flag is cleared when the value reaches 0 or below.
     */
    private int noticeTicks;
    /**
     * Read when the draw effect runs out: a value of 1 or 2 gives one extra tick and is reset to
     * 0, so the effect ends on the following tick.
     */
    private byte ruleKind;
    private int layoutX;
    private int layoutY;
    /**
     * Holds the chosen bet amount and is always copied from targetScores[targetIndex] on screen 16.
     */
    /**
     * The number shown in the box on screen 16.
    */
    private int targetScore;
    /**
     * Index into targetScores, kept between 0 and 6 by screen 16 and reset to savedTargetIndex when
     * that screen is left with the back key.
     */
    /**
     * Position on screen 16. The left marker is hidden at 0 and the right one at 6, so the
     * expected range is 0 to 6.
    */
    private int targetIndex;
    /**
     * Seven bet amounts in rising order. For example, targetIndex 3 gives 750, and stepping up from
     * index 3 stops at index 6, which is 5000.
     */
    /**
     * targetIndex selects one of these values, and loadOptions copies it into targetScore; index 3,
     * for example, gives 750.
    */
    /**
     * Stakes chosen by targetIndex; loadGame copies the chosen entry into targetScore, so targetIndex
     * 2 gives 500.
    */
    private int[] targetScores = {100, 250, 500, 750, 1000, 2500, 5000};
    private int savedTargetIndex;
    private byte cardValue;
    /**
     * Position of the highlighted card in the current seat's hand. cardValue and selectedPlayable are
     * refreshed every time it moves.
     */
    /**
     * Index of the selected card in the local player's cards array. The hand window shows indices
     * from cursor - 2 to cursor + 3.
    */
    private int cursor;
    private int selectedPlayable;
    /**
     * The local player's seat, 0 to 3; opponents are laid out relative to it.
    */
    private byte currentSeat;
    /**
     * Focused row on registration screen 3. Row 0 is the name field with the text input active;
     * row 2 is the avatar picker that -22 and -21 change.
     */
    /**
     * Focus on screen 3: 0 highlights the name input and 2 highlights the avatar box.
    */
    private byte registerRow;
    /**
     * Focused row on screen 14: row 0 toggles editHuman, row 1 is the name field and row 2 picks
     * the avatar. Moving up or down wraps between 0 and 2.
     */
    /**
     * Focus on screen 14: 0 is the ON/OFF box, 1 is the name input and 2 is the avatar box.
    */
    private byte editRow;
    /**
     * Selects the ON or OFF label shown in the toggle box on screen 14.
    */
    private boolean editHuman;
    /**
     * Row of ResourceTable.avatarCaptions captioning the avatar on screen 23.
    */
    private byte avatarIndex;
    private byte ownAvatar;
    /**
     * Slot edited on screen 14, taken from key 33, 34 or 35 minus 32, so it is 1 to 3. Slot 0 is
     * never reached this way.
     */
    private byte editSlot;
    /**
     * Flipped by key 31 through (showTotals + 1) & 1, because + binds tighter than &, so 0 becomes
     * 1 and 1 becomes 0.
     */
    /**
     * A value of 1 shows each seat's position number on its name plate instead of its plate name.
    */
    private int showTotals;
    /**
     * Per-seat 0 or 1 value that key 32 flips for currentSeat, after which the hand is sorted
     * again.
     */
    private int[] sortModes;
    /**
     * playedGames to totalPoints are zeroed together and saved when the reset on screen 8 is confirmed.
     */
    /**
     * Shown with wonGames and totalPoints as right-hand values on screen 8.
    */
    private int playedGames;
    private int wonGames;
    private int playedRounds;
    private int wonRounds;
    private int totalPoints;
    /**
     * Holds the type byte of the last message; readState puts back the earlier value for type 1 so
     * that a name update does not change it.
    */
    /**
     * Phase 3, combined with the local player's turn, raises a type-1 selected card and sets the
     * cursor values from the hand.
    */
    private int lastMessageType;
    /**
     * Four entries that test mode fills with 1, 3, 2, 2 or with zeros, alongside the effect it
     * shows.
     */
    /**
     * The cards dialog reads four entries, and the pair and penalty-cards dialogs read the first
     * two. Entries of 0 or less are skipped, and the remaining cards are packed to the left.
    */
    private byte[] addedCards;
    /**
     * Selects the ticker step: 1 resets positions, sends deal state and moves on to 2; 2 deals a
     * new game; 3 plans a turn; 4 executes an action.
    */
    private int nextStep;
    /**
     * Only matters while handCovered is set: true shows the hand-over prompt with the player's name,
     * false shows the exit text.
    */
    /**
     * Set once the first status message has been followed by the 200 ms pause, so the pause and
     * repaintNow(true) happen only once while it stays true.
    */
    private boolean matchStarted;
    private boolean testModeOn;
    /**
     * Test mode is on only when this compares equal to the string "true". It is dereferenced on
     * every key that reaches screen 12.
     */
    private String cheatValue;
    /**
     * Effect picked in test mode, from 0 to 10, wrapping in both directions.
     */
    private int testEffect;
    /**
     * When true, key 30 no longer opens the in-game menu.
     */
    private boolean menuLocked = false;

    /**
     * Delega la tecla recibida al manejador correspondiente a la pantalla actual.
     * Antes atiende los diálogos de las fases 2 y 10 si la pantalla actual no es la 18 ni la 12.
     */
    public final boolean processAction(int k) {
        // result is only assigned on the screens that hand the key to another method (5, 9 and
        // 26); every other path returns its own value.
        boolean result = false;
        // The popupKind 2 dialog takes every key before the screen sees it, except on screens 18 and
        // 12, which deal with this state themselves. Accepting ends the app, going back restores
        // the saved cursor, and any other key is swallowed by returning true.
        if (popupOpen && popupKind == 2 && currentScreen != 18 && currentScreen != 12) {
            switch (k) {
                case -24:
                case -1:
                    popupOpen = false;
                    popupKind = 0;
                    stop(true);
                    break;
                case -3:
                case -2:
                    popupOpen = false;
                    popupKind = 0;
                    setSoftKeys(savedLeftKey, savedRightKey);
                    break;
                case 37:
                    return true;
                default:
                    break;
            }
            return true;
        }
        // Phase 10 differs from popupKind 2 only by first passing operatorUrl to platformRequest. Any
        // exception from that call is ignored, so the app still exits.
        if (popupOpen && popupKind == 10 && currentScreen != 18 && currentScreen != 12) {
            switch (k) {
                case -24:
                case -1:
                    popupOpen = false;
                    popupKind = 0;
                    try {
                        midlet.platformRequest(operatorUrl);
                    } catch (Exception ignored) {
                    }
                    stop(true);
                    break;
                case -3:
                case -2:
                    popupOpen = false;
                    popupKind = 0;
                    setSoftKeys(savedLeftKey, savedRightKey);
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
                        loadingDone = true;
                        if (!anyKeySeen) {
                            return false;
                        }
                        break;
                    case -4:
                        // The timer 2 event counts as a key. It stops that timer so the event
                        // comes only once, and it proceeds only if fire was already seen.
                        if (firedTimer == 2) {
                            anyKeySeen = true;
                            stopTimer(2);
                            if (loadingDone) {
                                break;
                            }
                        }
                        return false;
                    case -3:
                    case -2:
                        return true;
                    default:
                        anyKeySeen = true;
                        if (!loadingDone) {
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
                        changeScreen(2, false);
                    } else {
                        // startChoice repeats the last start choice: 0 plays as guest under
                        // ResourceTable.guestName, 1 plays as the saved player, and 2 shows the
                        // profile list.
                        switch (startChoice) {
                            case 0:
                                playingAsGuest = true;
                                playerNames[0] = ResourceTable.guestName;
                                changeScreen(5, false);
                                break;
                            case 1:
                                playingAsGuest = false;
                                changeScreen(5, false);
                                break;
                            case 2:
                                changeScreen(2, false);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (!AppSettings.soundAvailable) {
                    changeScreen(2, false);
                } else {
                    changeScreen(1, false);
                }
                return true;
            // Keys other than -1, -2, -3, -24 and 37 are refused before the switch. Accepting sets
            // soundLevel to 1 and -2 sets it to 0; both then refresh the view and open screen 2.
            // -3 calls showExitDialog instead.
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
                        showExitDialog();
                        return true;
                    case -2:
                        AppSettings.soundLevel = 0;
                        break;
                    case 37:
                        return true;
                    default:
                        break;
                }
                saveOptions(true);
                changeScreen(2, false);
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
                        if (listBox.selectedId() == 0) {
                            playingAsGuest = false;
                            if (playerNames[0] == null) {
                                changeScreen(3, false);
                            } else {
                                changeScreen(4, false);
                            }
                        } else {
                            playingAsGuest = true;
                            playerNames[0] = ResourceTable.guestName;
                            changeScreen(4, false);
                        }
                        return true;
                    case -3:
                    case -2:
                        showExitDialog();
                        return true;
                    case 37:
                        return false;
                    default:
                        return false;
                }
            // pantalla para registrarse
            case 3: {
                // While the invalid-name message is shown, any accepting or back key, or the timer
                // 4 event, closes it and restores the soft keys with setSoftKeys(0, 1). Other keys return
                // false, but a -4 from a different timer falls through to the code below.
                if (popupOpen) {
                    switch (k) {
                        case -24:
                        case -3:
                        case -2:
                        case -1:
                            closeOnTimer = false;
                            popupOpen = false;
                            popupKind = 0;
                            setSoftKeys(0, 1);
                            return true;
                        case -4:
                            if (firedTimer == 4) {
                                closeOnTimer = false;
                                popupOpen = false;
                                popupKind = 0;
                                setSoftKeys(0, 1);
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
                    keyResult = textInput.handleKey(k);
                }
                switch (k) {
                    case -24:
                    case -1: {
                        // The avatar is stored before the name is checked, so it is kept even when
                        // the name is rejected.
                        playerAvatars[0] = selectedIndex;
                        int nameRejected = 0;
                        int length;
                        // Names of 3 to 12 characters are accepted. For example, a 3-character
                        // name passes, while a 2-character or 13-character name opens the message
                        // instead.
                        if ((length = textInput.text.length()) >= 3 && length <= 12) {
                            playerName = textInput.text;
                        } else {
                            nameRejected = 1;
                        }
                        if (nameRejected == 0) {
                            playerNames[0] = playerName;
                            title = playerName;
                            savePlayer();
                            changeScreen(4, false);
                        } else {
                            // The rejection message uses cursor setting (0, -1) and plays sound 6.
                            // Because closeOnTimer is set, it also closes on its own through timer
                            // 4, started with 2000.
                            popupLine1 = ResourceTable.invalidNameLabel;
                            popupLine2 = ResourceTable.invalidNameText;
                            popupLine3 = null;
                            caption = ResourceTable.invalidNameCaption;
                            setPopupKeys(0, -1);
                            dialogPanel = null;
                            popupOpen = true;
                            closeOnTimer = true;
                            startTimer(4, 2000);
                            queueSound(6, 1);
                        }
                        return true;
                    }
                    // -23 and -20 move focus between the name field (row 0) and the avatar picker
                    // (row 2). The text input's active flag is switched with the focus so typing
                    // goes only to the field.
                    case -23:
                        if (registerRow == 0) {
                            registerRow = 2;
                            inputActive = false;
                            textInput.enabled = false;
                        } else {
                            registerRow = 1;
                            inputActive = false;
                            textInput.enabled = false;
                            registerRow = 0;
                            inputActive = true;
                            textInput.enabled = true;
                        }
                        return true;
                    // -22 and -21 change the avatar only when the picker row has focus. They wrap
                    // between 0 and 12 and reload the images on each step.
                    case -22:
                        if (registerRow == 2) {
                            if (selectedIndex < 12) {
                                selectedIndex++;
                            } else {
                                selectedIndex = 0;
                            }
                            loadAvatar(selectedIndex);
                        }
                        return true;
                    case -21:
                        if (registerRow == 2) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                            } else {
                                selectedIndex = 12;
                            }
                            loadAvatar(selectedIndex);
                        }
                        return true;
                    case -20:
                        if (registerRow == 0) {
                            registerRow = 1;
                            inputActive = false;
                            textInput.enabled = false;
                            registerRow = 2;
                        } else {
                            registerRow = 0;
                            inputActive = true;
                            textInput.enabled = true;
                        }
                        return true;
                    // Closes the message on the timer 4 event only if closeOnTimer is still set;
                    // otherwise the event is reported as unhandled.
                    case -4:
                        if (firedTimer == 4 && closeOnTimer) {
                            closeOnTimer = false;
                            popupOpen = false;
                            setSoftKeys(0, 1);
                            return true;
                        }
                        return false;
                    case -3:
                    case -2:
                        // Going back leaves for screen 2 only when keyResult is still -3, meaning
                        // the field did not return another result for this key.
                        if (keyResult == -3) {
                            changeScreen(2, false);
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
                // The key pressed sets startChoice, the same field case 0 branches on: 0 for guest
                // or 1 for the player on accept, and 2 on -2. The view is then refreshed and
                // screen 5 opens; -3 starts a round instead.
                switch (k) {
                    case -24:
                    case -1:
                        if (playingAsGuest) {
                            startChoice = 0;
                            break;
                        }
                        startChoice = 1;
                        break;
                    case -3:
                        showExitDialog();
                        return true;
                    case -2:
                        startChoice = 2;
                        break;
                    case 37:
                        return false;
                    default:
                        return false;
                }
                saveOptions(true);
                changeScreen(5, false);
                return true;
            case 5:
                result = onMenuKey(k);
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
                        changeScreen(11, false);
                        return true;
                    case -3:
                    case -2:
                        changeScreen(lastScreen, false);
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
                if (popupOpen) {
                    switch (k) {
                        case -24:
                        case -1:
                            playedGames = 0;
                            wonGames = 0;
                            playedRounds = 0;
                            wonRounds = 0;
                            totalPoints = 0;
                            savePlayer();
                            popupOpen = false;
                            popupKind = 0;
                            setSoftKeys(12, 1);
                            return true;
                        case -3:
                        case -2:
                            popupOpen = false;
                            popupKind = 0;
                            setSoftKeys(12, 1);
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
                        popupLine1 = ResourceTable.resetStatsLabel;
                        popupLine2 = ResourceTable.resetStatsText;
                        popupLine3 = ResourceTable.resetStatsHint;
                        caption = ResourceTable.resetStatsCaption;
                        setPopupKeys(3, 4);
                        dialogPanel = null;
                        popupOpen = true;
                        return true;
                    case -3:
                    case -2:
                        changeScreen(lastScreen, false);
                        return true;
                    case 37:
                        return false;
                    default:
                        return false;
                }
            case 9:
                result = onOptionsKey(k);
                break;
            case 10:
                // Only the back keys are handled, returning to the previous screen.
                switch (k) {
                    case -3:
                    case -2:
                        changeScreen(lastScreen, false);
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
                        if (textPanel.topLine > 0) {
                            textPanel.topLine--;
                            Widget.screen.queueSound(textPanel.confirmSound, 1);
                            scrollResult = -3;
                            break;
                        }
                        scrollResult = -2;
                        break;
                    case -20:
                        // Scrolling down stops once the last line is visible. With totalLines 20
                        // and visibleLines 8, topLine can go up to 12, because 12 + 8 is not
                        // below 20.
                        if (textPanel.topLine + textPanel.visibleLines < textPanel.totalLines) {
                            textPanel.topLine++;
                            Widget.screen.queueSound(textPanel.confirmSound, 1);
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
                            changeScreen(7, false);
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
                        testModeOn = !testModeOn;
                        if (!testModeOn) {
                            clearFlags();
                        }
                    }
                    if (testModeOn) {
                        // -23 and -20 step through effects 0 to 10 with wrap-around: -23 at 10
                        // gives 0, and -20 at 0 gives 10. The flags are cleared first so only the
                        // picked effect shows, and every key is consumed while the mode is on.
                        switch (k) {
                            case -23:
                                if (testEffect < 10) {
                                    testEffect++;
                                    break;
                                }
                                testEffect = 0;
                                break;
                            case -20:
                                if (testEffect > 0) {
                                    testEffect--;
                                    break;
                                }
                                testEffect = 10;
                                break;
                            default:
                                break;
                        }
                        clearFlags();
                        switch (testEffect) {
                            case 0:
                                choosingColor = true;
                                break;
                            case 1:
                                drawFourShown = true;
                                addedCards[0] = 1;
                                addedCards[1] = 3;
                                addedCards[2] = 2;
                                addedCards[3] = 2;
                                break;
                            case 2:
                                drawFourShown = true;
                                addedCards[0] = 0;
                                addedCards[1] = 0;
                                addedCards[2] = 0;
                                addedCards[3] = 0;
                                break;
                            case 3:
                                skippedShown = true;
                                break;
                            case 4:
                                drawTwoShown = true;
                                addedCards[0] = 1;
                                addedCards[1] = 3;
                                addedCards[2] = 2;
                                addedCards[3] = 2;
                                break;
                            case 5:
                                addedCards[0] = 0;
                                addedCards[1] = 0;
                                addedCards[2] = 0;
                                addedCards[3] = 0;
                                drawTwoShown = true;
                                break;
                            case 6:
                                roundOverShown = true;
                                break;
                            case 7:
                                gameOverShown = true;
                                break;
                            case 8:
                                forgotCallShown = true;
                                addedCards[0] = 0;
                                addedCards[1] = 0;
                                addedCards[2] = 0;
                                addedCards[3] = 0;
                                break;
                            case 9:
                                forgotCallShown = true;
                                addedCards[0] = 1;
                                addedCards[1] = 3;
                                addedCards[2] = 2;
                                addedCards[3] = 2;
                                break;
                            case 10:
                                penaltyShown = true;
                                addedCards[0] = 1;
                                addedCards[1] = 3;
                                addedCards[2] = 2;
                                addedCards[3] = 2;
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                }
                // On the first turn, when matchStarted is set and no dialog is pending, any of these
                // keys only clears handCovered and does nothing else.
                if (handCovered && matchStarted && (!popupOpen || popupKind <= 0)) {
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
                            handCovered = false;
                            return true;
                        default:
                            break;
                    }
                }
                boolean handled;
                // Confirmation opened from menu row 2. Accepting and going back have the same
                // result.
                if (menuOpen && keysHelpOpen) {
                    switch (k) {
                        case -24:
                        case -3:
                        case -1:
                        case 30:
                            listBox.subSelectable = true;
                            keysHelpOpen = false;
                            handled = true;
                            break;
                        case -2:
                            listBox.subSelectable = true;
                            keysHelpOpen = false;
                            handled = true;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                } else if (quitPromptOpen) {
                    switch (k) {
                        case -24:
                        case -1:
                            popupKind = 0;
                            quitPromptOpen = false;
                            menuOpen = false;
                            beginAction(-2, 0, 0);
                            changeScreen(5, true);
                            handled = true;
                            break;
                        case -3:
                        case -2:
                            popupKind = 0;
                            quitPromptOpen = false;
                            menuOpen = false;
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
                    if (getReadyShown) {
                        switch (k) {
                            case -4:
                                break;
                            default:
                                return false;
                        }
                    }
                    if (menuOpen && !keysHelpOpen) {
                        // menú de opciones dentro de la partida
                        int listResult = listBox.handleKey(k);
                        int rowId = listBox.selectedId();
                        int slot = listBox.indexOfId(rowId);
                        int selectedValue = listBox.subRow[slot];
                        switch (listResult) {
                            // -5 and -4 mean the row's value changed, so it takes effect at once.
                            // Row 0 sets and applies the sound level and plays sound 12 when the
                            // level is above 0; row 1 sets defaultState.
                            case -5:
                            case -4:
                                switch (rowId) {
                                    case 0:
                                        AppSettings.soundLevel = selectedValue;
                                        AppSettings.vibrateAlert();
                                        if (AppSettings.soundLevel > 0) {
                                            queueSound(12, 1);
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
                                int selected = listBox.selectedId();
                                switch (k) {
                                    case -24:
                                    case -1:
                                        // Accepting on row 3 opens the leave-match prompt and on
                                        // row 2 the confirmation; on any other row it closes the
                                        // menu and refreshes the view.
                                        if (selected == 3) {
                                            menuOpen = false;
                                            quitPromptOpen = true;
                                        } else if (selected == 2) {
                                            keysHelpOpen = true;
                                        } else {
                                            menuOpen = false;
                                            saveOptions(true);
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
                                        menuOpen = false;
                                        int soundSlot = listBox.indexOfId(0);
                                        if (AppSettings.soundAvailable) {
                                            listBox.subRow[soundSlot] = AppSettings.soundLevel;
                                        }
                                        int stateSlot = listBox.indexOfId(1);
                                        listBox.subRow[stateSlot] = defaultState;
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
                            // dialog; popupKind 3 then leaves for screen 5, and popupKind 2 sends move -2
                            // before leaving. Direction keys are swallowed, and -4 falls through
                            // so the timers keep running. Any other unlisted key ends with handled
                            // set to false through break gameKeys.
                            if (popupOpen && popupKind > 0) {
                                switch (k) {
                                    case -100:
                                        readState(null);
                                        return true;
                                    case -24:
                                    case -1:
                                        popupOpen = false;
                                        if (popupKind == 3) {
                                            animating = false;
                                            changeScreen(5, true);
                                        }
                                        if (popupKind == 2) {
                                            animating = true;
                                            beginAction(-2, 0, 0);
                                            changeScreen(5, true);
                                        }
                                        popupKind = 0;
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
                            // key dismisses it, which also resets noticeTicks and stepDelay;
                            // other keys are refused. roundOverShown and gameOverShown are not in this
                            // list and go on to the switch below.
                            if (skippedShown || drawTwoShown || drawFourShown || forgotCallShown || penaltyShown) {
                                if (k != 37 && k != -24 && k != -1) {
                                    return false;
                                }
                                clearFlags();
                                noticeTicks = 0;
                                stepDelay = 0;
                                return true;
                            }
                            // navBlocked is 1 while any of these six effect flags is set, and it then
                            // blocks card navigation and keys 31 and 32. gameOverShown and seatBadgeShown
                            // are not part of it.
                            int navBlocked = !roundOverShown && !skippedShown && !drawTwoShown && !drawFourShown && !penaltyShown && !forgotCallShown ? 0 : 1;
                            switch (k) {
                                case -100:
                                    readState(null);
                                    return true;
                                case -24:
                                case -1:
                                    // Accepting first dismisses roundOverShown, then does nothing
                                    // more while choosingColor waits for a direction key.
                                    if (roundOverShown) {
                                        roundOverShown = false;
                                        stepDelay = 0;
                                    }
                                    if (choosingColor) {
                                        return true;
                                    }
                                    // With leftSoftKey at 9, the highlighted card is played. A card of
                                    // 101 or more sets choosingColor and waits for a direction key; any
                                    // other card is removed and sent as move 4 with argument 0.
                                    // The card byte is read before removeCard changes the hand.
                                    if (leftSoftKey == 9) {
                                        if (tableSeats[currentSeat].handCards[cursor] >= 101) {
                                            choosingColor = true;
                                        } else {
                                            stopTurnTimer();
                                            activeSlot = -1;
                                            setSoftKeys(-1, -1);
                                            byte card = tableSeats[currentSeat].handCards[cursor];
                                            removeCard(card);
                                            beginAction(4, card, 0);
                                        }
                                    }
                                    // With gameOverShown on and leftSoftKey at 3, accepting clears the
                                    // selection and the effect and then calls resetRound.
                                    if (gameOverShown && leftSoftKey == 3) {
                                        setSoftKeys(-1, -1);
                                        activeSlot = -1;
                                        gameOverShown = false;
                                        resetRound();
                                        stepDelay = 0;
                                    }
                                    return true;
                                case -23:
                                    if (choosingColor) {
                                        stopTurnTimer();
                                        activeSlot = -1;
                                        setSoftKeys(-1, -1);
                                        byte card = tableSeats[currentSeat].handCards[cursor];
                                        removeCard(card);
                                        beginAction(4, card, 0);
                                        choosingColor = false;
                                    }
                                    return true;
                                // -22 plays a waiting card with argument 1. Otherwise it moves the
                                // cursor one card toward the end when no effect blocks navigation;
                                // for example, cursor 4 in a hand of size 5 stays where it is.
                                case -22:
                                    if (choosingColor) {
                                        stopTurnTimer();
                                        activeSlot = -1;
                                        setSoftKeys(-1, -1);
                                        byte card = tableSeats[currentSeat].handCards[cursor];
                                        removeCard(card);
                                        beginAction(4, card, 1);
                                        choosingColor = false;
                                    } else if (navBlocked == 0 && cursor < tableSeats[currentSeat].handCount - 1) {
                                        cursor++;
                                        cardValue = tableSeats[currentSeat].handCards[cursor];
                                        selectedPlayable = isCardPlayable(cardValue);
                                    }
                                    return true;
                                case -21:
                                    // -21 plays a waiting card with argument 3. Otherwise it moves
                                    // the cursor one card toward the start and stops at 0.
                                    if (choosingColor) {
                                        stopTurnTimer();
                                        activeSlot = -1;
                                        setSoftKeys(-1, -1);
                                        byte card = tableSeats[currentSeat].handCards[cursor];
                                        removeCard(card);
                                        beginAction(4, card, 3);
                                        choosingColor = false;
                                    } else if (navBlocked == 0 && cursor > 0) {
                                        cursor--;
                                        cardValue = tableSeats[currentSeat].handCards[cursor];
                                        selectedPlayable = isCardPlayable(cardValue);
                                    }
                                    return true;
                                case -20:
                                    if (choosingColor) {
                                        stopTurnTimer();
                                        activeSlot = -1;
                                        setSoftKeys(-1, -1);
                                        byte card = tableSeats[currentSeat].handCards[cursor];
                                        removeCard(card);
                                        beginAction(4, card, 2);
                                        choosingColor = false;
                                    }
                                    return true;
                                case -4:
                                    // fin de los temporizadores
                                    if (firedTimer == 2) {
                                        advanceMove();
                                        return true;
                                    }
                                    if (firedTimer == 5) {
                                        // turnTicksLeft is not decremented on the first turn. Starting
                                        // at 2, it takes three events (1, 0, then -1) to cancel
                                        // the selection.
                                        if (!handCovered) {
                                            turnTicksLeft--;
                                        }
                                        if (turnTicksLeft == -1) {
                                            setSoftKeys(-1, -1);
                                            activeSlot = -1;
                                            stopTurnTimer();
                                        }
                                        return true;
                                    }
                                    if (firedTimer == 4) {
                                        // Effects are checked in a fixed order, and the first one
                                        // whose noticeTicks runs out returns. When several flags
                                        // are set, each of them takes one from the shared
                                        // noticeTicks in the same event.
                                        if (getReadyShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                stopTimer(4);
                                                getReadyShown = false;
                                                clearFlags();
                                                stepDelay = 0;
                                                nextStep = 3;
                                                return true;
                                            }
                                        }
                                        if (gameOverShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                stopTimer(4);
                                                gameOverShown = false;
                                                setSoftKeys(-1, -1);
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (roundOverShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                stopTimer(4);
                                                resetRound();
                                                roundOverShown = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (skippedShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                stopTimer(4);
                                                skippedShown = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (drawTwoShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                drawTwoShown = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (penaltyShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                stopTimer(4);
                                                penaltyShown = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (forgotCallShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                stopTimer(4);
                                                forgotCallShown = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        if (drawFourShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                drawFourShown = false;
                                                clearFlags();
                                                return true;
                                            }
                                        }
                                        // When the draw effect runs out at stage 1 or 2, it gets
                                        // one more tick at stage 0. On that tick the timer is
                                        // stopped and the effect ends.
                                        if (seatBadgeShown && !handCovered) {
                                            noticeTicks--;
                                            if (noticeTicks <= 0) {
                                                if (ruleKind != 2 && ruleKind != 1) {
                                                    stopTimer(4);
                                                    seatBadgeShown = false;
                                                    clearFlags();
                                                    return true;
                                                }
                                                noticeTicks = 1;
                                                ruleKind = 0;
                                                return true;
                                            }
                                        }
                                        // When no effect ran out, a dialog waiting on closeOnTimer
                                        // closes on this event.
                                        if (closeOnTimer) {
                                            closeOnTimer = false;
                                            popupOpen = false;
                                            return true;
                                        }
                                    }
                                    return false;
                                case -2:
                                    // Going back is swallowed while choosingColor is set. Otherwise it
                                    // clears the selection and sends move 5 or move 6 depending on
                                    // rightSoftKey; with gameOverShown set and rightSoftKey at 4 it leaves for
                                    // screen 5.
                                    if (choosingColor) {
                                        return true;
                                    }
                                    if (rightSoftKey == 8) {
                                        setSoftKeys(-1, -1);
                                        activeSlot = -1;
                                        stopTurnTimer();
                                        beginAction(5, 0, 0);
                                    }
                                    if (rightSoftKey == 10) {
                                        setSoftKeys(-1, -1);
                                        activeSlot = -1;
                                        stopTurnTimer();
                                        beginAction(6, 0, 0);
                                    }
                                    if (gameOverShown && rightSoftKey == 4) {
                                        changeScreen(5, true);
                                    }
                                    return true;
                                case 30:
                                    // Key 30 opens the in-game menu unless menuLocked is set. On
                                    // the first turn without matchStarted, the menu is closed again
                                    // straight away.
                                    if (!menuLocked) {
                                        menuOpen = true;
                                        listBox.subSelectable = true;
                                    }
                                    if (handCovered && !matchStarted) {
                                        menuOpen = false;
                                    }
                                    return true;
                                case 31:
                                    if (navBlocked == 0 && !choosingColor) {
                                        // For example, with showTotals at 1, 1 + 1 = 2 and 2 & 1 =
                                        // 0.
                                        showTotals = showTotals + 1 & 1;
                                    }
                                    return true;
                                case 32:
                                    if (navBlocked == 0 && !choosingColor) {
                                        // Flips the current seat's sortModes. Only seat 0 triggers
                                        // a view refresh, and the hand is sorted again in both
                                        // cases.
                                        if (sortModes[currentSeat] == 0) {
                                            sortModes[currentSeat] = 1;
                                        } else {
                                            sortModes[currentSeat] = 0;
                                        }
                                        if (currentSeat == 0) {
                                            saveOptions(true);
                                        }
                                        sortCurrentHand();
                                    }
                                    return true;
                                case 33:
                                    // Key 33 sends move 13 when missedCall is set. Separately, it
                                    // sets lastCardCalled when the current seat holds exactly two
                                    // cards, lastMessageType is 3 and that seat holds the active
                                    // slot.
                                    if (missedCall) {
                                        beginAction(13, 0, 0);
                                        queueSound(4, 1);
                                    }
                                    if (tableSeats[currentSeat].handCount == 2 && lastMessageType == 3 && activeSlot == currentSeat) {
                                        lastCardCalled = 1;
                                        queueSound(13, 1);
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
                                    // an effect or choosingColor blocks navigation.
                                    if (navBlocked == 0 && !choosingColor) {
                                        cursor = 0;
                                        cardValue = tableSeats[currentSeat].handCards[cursor];
                                        selectedPlayable = isCardPlayable(cardValue);
                                    }
                                    return true;
                                case 40:
                                    return false;
                                case 41:
                                    if (navBlocked == 0 && !choosingColor) {
                                        cursor = tableSeats[currentSeat].handCount - 1;
                                        cardValue = tableSeats[currentSeat].handCards[cursor];
                                        selectedPlayable = isCardPlayable(cardValue);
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
                        changeScreen(15, false);
                        return true;
                    case -3:
                    case -2:
                        changeScreen(15, false);
                        return true;
                    case 33:
                    case 34:
                    case 35:
                        editSlot = (byte) (k - 32);
                        changeScreen(14, false);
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
                    keyResult = textInput.handleKey(k);
                }
                switch (k) {
                    case -24:
                    case -1:
                        // Accepting saves only when the field did not take the key. Names of 3 to
                        // 8 characters are stored together with the slot's editHuman and avatar;
                        // a 9-character name instead moves focus to the name field.
                        if (keyResult == -3) {
                            int length;
                            if ((length = textInput.text.length()) > 2 && length < 9) {
                                playerNames[editSlot] = textInput.text;
                                playerHuman[editSlot] = editHuman;
                                playerAvatars[editSlot] = avatarIndex;
                                savePlayer();
                                changeScreen(13, false);
                            } else {
                                editRow = 1;
                                inputActive = true;
                                textInput.enabled = true;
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
                            textInput.enabled = true;
                        } else {
                            inputActive = false;
                            textInput.enabled = false;
                        }
                        return true;
                    case -22:
                        // On row 0, both -22 and -21 toggle editHuman. On row 2 they step the
                        // avatar, wrapping between 0 and 12.
                        if (editRow == 0) {
                            editHuman = !editHuman;
                        }
                        if (editRow == 2) {
                            if (avatarIndex < 12) {
                                avatarIndex++;
                            } else {
                                avatarIndex = 0;
                            }
                            loadAvatar(avatarIndex);
                        }
                        return true;
                    case -21:
                        if (editRow == 0) {
                            editHuman = !editHuman;
                        }
                        if (editRow == 2) {
                            if (avatarIndex > 0) {
                                avatarIndex--;
                            } else {
                                avatarIndex = 12;
                            }
                            loadAvatar(avatarIndex);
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
                            textInput.enabled = true;
                        } else {
                            inputActive = false;
                            textInput.enabled = false;
                        }
                        return true;
                    case -3:
                    case -2:
                        if (keyResult == -3) {
                            changeScreen(13, false);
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
                        menuChoice = listBox.selectedId();
                        // Menu rows 0 and 1 both open screen 12 and differ only in resumeSaved.
                        // Row 2 opens the player list, row 3 the bet choice, and any other row
                        // refuses the key.
                        switch (menuChoice) {
                            case 0:
                                resumeSaved = false;
                                changeScreen(12, true);
                                break;
                            case 1:
                                resumeSaved = true;
                                changeScreen(12, true);
                                break;
                            case 2:
                                changeScreen(13, true);
                                break;
                            case 3:
                                changeScreen(16, true);
                                break;
                            default:
                                return false;
                        }
                        return true;
                    case -3:
                    case -2:
                        changeScreen(5, false);
                        return true;
                    case 37:
                        return false;
                    default:
                        return false;
                }
            // elección de la apuesta
            case 16:
                // Accepting keeps the chosen amount, while going back restores savedTargetIndex
                // and its amount. Steps stop at 0 and 6 without wrapping; at 6 (5000), another -22
                // changes nothing.
                switch (k) {
                    case -24:
                    case -1:
                        saveOptions(true);
                        changeScreen(15, false);
                        return true;
                    case -22:
                        if (targetIndex < 6) {
                            targetIndex++;
                            targetScore = targetScores[targetIndex];
                        }
                        return true;
                    case -21:
                        if (targetIndex > 0) {
                            targetIndex--;
                            targetScore = targetScores[targetIndex];
                        }
                        return true;
                    case -3:
                    case -2:
                        targetIndex = savedTargetIndex;
                        targetScore = targetScores[targetIndex];
                        changeScreen(15, false);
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
                    // Accepting stores the avatar in slot 0 and in ownAvatar and saves before
                    // returning to screen 9. Going back returns to screen 9 without saving.
                    case -24:
                    case -1:
                        playerAvatars[0] = avatarIndex;
                        ownAvatar = playerAvatars[0];
                        savePlayer();
                        // continúa: también vuelve a la pantalla 9
                    case -3:
                    case -2:
                        changeScreen(9, false);
                        break;
                    case -22:
                        // Stepping wraps between 0 and 12 and reloads the avatar's images each
                        // time.
                        if (avatarIndex < 12) {
                            avatarIndex++;
                        } else {
                            avatarIndex = 0;
                        }
                        loadAvatar(avatarIndex);
                        break;
                    case -21:
                        if (avatarIndex > 0) {
                            avatarIndex--;
                        } else {
                            avatarIndex = 12;
                        }
                        loadAvatar(avatarIndex);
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
                        changeScreen(lastScreen, false);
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

	/*
	 * Handles key input for the main menu, the language list and the options list, and turns buffered
	 * game messages into the state the table screen draws. Each key handler first offers the key to
	 * listBox, then acts on the selected row and moves to another screen through changeScreen.
	 * readState reads one message from savedInput, whose first byte picks the kind of update, then
	 * fills the per-seat slots, name labels, avatar images and card-move arrays and starts timers or
	 * queues actions to animate the result. Nothing is decoded until dealt is set, and most message
	 * kinds end by cancelling any open colour choice.
	 */

	
	
	
	private int pendingSelection;
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * paintGame shows 108 minus this value as a stack of up to four face-down cards.
	*/
	private int cardCount;
	
	/**
	 * paintGame reads only element 0: the value 5 switches the second cursor value from 10 to 8
	 * during the local player's turn.
	*/
	private byte[] turnMoves = {0, 0};
	
	
	
	
	
	
	
	private boolean turnMeterShown;
	
	
	private int turnTickMs;
	
	private int turnMeterStyle;
	
	private String rawPlayerName;
	
	
	
	private byte lastPlayer;
	
	
	private int winningSeat;
	
	private int winningPoints;
	
	private byte drawnCardToSelect;
	
	private byte onlyPlayableCard;
	
	
	private int ticksLeft;
	
	
	
	
	private int remainingSteps;
	
	private int stepsPerFrame;
	
	
	private int moveIndex;
	
	/**
	 * Per-move animation data, filled by readDeal from index pileSizes[currentSeat]*4-1 down to
	 * 0.
	*/
	/**
	 * cardXs, cardYs, cardEndXs and cardEndYs, with moveSeats, moveHandSizes and moveCardCounts, form
	 * a queue of moves indexed by moveIndex, each entry giving the start and end point,
	 * target slot, size and card for startMove.
	*/
	private int[] cardXs;
	
	private int[] cardYs;
	
	private int[] cardEndXs;
	
	private int[] cardEndYs;
	
	/**
	 * The move arrays are indexed by moveIndex; readState only ever fills slot 0 before
	 * calling startMove.
	 */
	private byte[] moveSeats;
	
	private byte[] moveHandSizes;
	
	private byte[] moveCardCounts;
	
	private int topCard;
	
	private ResourceTable resources;
	
	private ByteArrayInputStream byteStream;
	
	private DataInputStream input;
	
	/**
	 * Source read by readState; byteStream is rewound before each read so that decoding starts at
	 * the type byte.
	 */
	private DataInputStream savedInput;
	
	/**
	 * Type of the message being decoded; it stays 0 when the first read fails, and no case in
	 * readState matches 0.
	 */
	private byte messageKind;
	
	private int activeCount;
	
	private byte calledOut;
	
	
	private boolean onMenuKey(int key)
	{
		// A result of -3 means listBox used the key itself, for example to move the cursor, so
		// nothing else happens.
		if (listBox.handleKey(key) == -3) return true;
		
		switch (key)
		{
			case -24:
			case -1:
				// Each row from 0 to 7 has a fixed action; any other row returns false so the
				// caller can deal with the key.
				pendingSelection = listBox.selectedId();
				
				switch (pendingSelection)
				{
					case 0:
						changeScreen(15, true);
						break;
						
					case 1:
						changeScreen(17, true);
						break;
					
					case 2:
						changeScreen(8, true);
						break;
					
					case 3:
						changeScreen(9, true);
						break;
						
					case 4:
						changeScreen(7, true);
						break;
						
					case 5:
						changeScreen(10, true);
						break;
						
					case 6:
						// Row 6 opens operatorUrl through the MIDlet platform request unless the
						// setting holds the literal text "null", in which case screen 27 is shown;
						// a failed request is ignored and the menu stays put.
						if(!operatorUrl.equals("null"))
						{
							try
							{
								midlet.platformRequest( operatorUrl );
							}
							catch( Exception e ){}
						}
						else
						{
							changeScreen(27, true);
						}
						break;
					
					 case 7:
	                      showExitDialog();
						 break;
			
					default:
						return false;
				}
				break;
				
			case -4:
				// Key -4 only counts while firedTimer is 2: each press lowers ticksLeft by one,
				// and timer 2 stops once it reaches zero or less.
				if(firedTimer == 2)
				{
					ticksLeft--;
					if(ticksLeft <= 0)
						stopTimer(2);
				}
				else
				{
					return false;
				}
				break;
				
			case -3:
			case -2:
				 showExitDialog();
				 return true;
				
			case 37:
				return false;
				
			default:
				return false;
		}
		
		return true;
	}
	
	private boolean onLanguageKey(int key)
	{
		if (listBox.handleKey(key) == -3) return true;
		
		switch (key)
		{
			case -24:
			case -1:
				// The selected row becomes the language index and picks which string table
				// ResourceTable loads; only the English load has an exception handler.
				currentLanguage = listBox.selectedId();
				
				switch (currentLanguage)
				{
					case 0:
						try
						{
							resources = new ResourceTable("/bin/eng.bin");
						}
						catch(Exception ee)
						{
							System.out.println("Exception in bin file : "+ee);
						}
						break;
						
					case 1:
						resources = new ResourceTable("/bin/fre.bin");
						break;
						
					case 2:
						resources = new ResourceTable("/bin/ita.bin");
						break;
						
					case 3:
						resources = new ResourceTable("/bin/ger.bin");
						break;
						
					case 4:
						resources = new ResourceTable("/bin/spa.bin");
						break;
						
					case 5:
						resources = new ResourceTable("/bin/por.bin");
						break;
						
					default:
						return false;
				}
				// After the table loads, playerName is reset to the table's guestName, which onOptionsKey
				// later uses to tell whether the name was ever changed.
				playerName = ResourceTable.guestName;
				changeScreen(0, false);
				break;
				
			case -4:
				if(firedTimer == 2)
				{
					ticksLeft--;
					if(ticksLeft <= 0)
						stopTimer(2);
				}
				else
				{
					return false;
				}
				break;
				
			case -3:
			case -2:
				 showExitDialog();
				 return true;
				
			case 37:
				return false;
					
			default:
				return false;
		}
		
		return true;
	}
	
	private boolean onOptionsKey(int key)
	{
		// The key goes to the list first; the row index and its current value are read before the
		// switch so that a changed value can be applied at once.
		int result = listBox.handleKey(key);
		
		int index = listBox.selectedId();
		int row = listBox.indexOfId(index);
		int value = listBox.subRow[row];
		
		switch (result)
		{
			// Results -5 and -4 mean the selected row's value changed: row 0 sets and saves
			// soundLevel, row 1 switches vibrationOn, row 2 sets defaultState and row 3 sets startChoice.
			case -5:
			case -4:
				
				// Apply the changed value of the selected option row
				switch(index)
				{
					case 0:
						soundLevel = value;
						saveOptions(true);
						if(soundLevel > 0)
						{
							try
							{
								// A short test tone so the new level can be heard: note 80 for 50
								// ms at full volume, with any failure ignored.
								Manager.playTone(80, 50,100);
							}
							catch(Exception e)
							{
							}
						}
						break;
					case 1:
						if(value == 0)
						{
							vibrationOn = false;
						}		
						else
						{
							vibrationOn = true;
							vibrateAlert();
						}
						break;
					case 2:
						defaultState = value;
						break;
					case 3:
						startChoice = value;
						break;
				}		
				return true;
				
			case -3:
				return true;
		}
		
		switch (key)
		{
			case -24:
			case -1:
				// startChoice 0 always pauses under the table's guestName; startChoice 1 pauses
				// only while playerName still equals guestName, otherwise it uses playerName and calls
				// loadPlayer.
				if(startChoice == 0)
				{
					playingAsGuest = true;
					playerNames[0] = ResourceTable.guestName;
				}
				else if(startChoice == 1)
				{
					if(playerName.equals(ResourceTable.guestName))
					{
						startChoice = 1;
						playingAsGuest = true;
						playerNames[0] = ResourceTable.guestName;
					}
					else					
					{
						playingAsGuest = false;
						playerNames[0] = playerName;
					}
				}
				if(!playingAsGuest)
					loadPlayer();
					
				saveOptions(true);
				
				// Row 4 goes to screen 23 and returns early, so it skips the usual return to
				// lastScreen.
				if(listBox.selectedId()==4)
				{
					changeScreen(23, false);
					return true;
				}			
				break;
			
			case -3:
			// Keys -3 and -2 call loadOptions and then, like the confirm keys, return to
			// lastScreen.
			case -2:
				loadOptions();
				break;
			
			case 37:
				return false;
			
			default:
				return false;
		}
		
		changeScreen(lastScreen, false);
		
		return true;
	}
	
	// Reads the next buffered message and applies it to the game state
	private void readState(DataInputStream stream) {
		try {
			if (!dealt) return;

			// messageKind is cleared before reading so that a failed read falls through the switch
			// with no match and only refresh runs.
			messageKind = 0;
			try {
				input = savedInput;
				byteStream.reset();
				messageKind = input.readByte();
			} catch(Exception se) {}

			finishMoves();
			animating = false;

			int previous = lastMessageType;
			lastMessageType = messageKind;

			// Any message other than types 3 and 4 clears missedCall; type 4 sets it again from
			// its own bytes.
			if (lastMessageType != 4 && lastMessageType != 3) {
				missedCall = false;
			}

			boolean refresh = true;
			dirty = false;

			switch (messageKind) {
			// Type 1 carries four names, four avatar bytes and four int positions in seat order;
			// readRound(true) then reads whatever follows.
			case 1:
				{
					lastMessageType = previous;
					refresh = false;
					try {
						rawPlayerName = readString();
						tableSeats[0].label = baseName(rawPlayerName);
						rawPlayerName = readString();
						tableSeats[1].label = baseName(rawPlayerName);
						rawPlayerName = readString();
						tableSeats[2].label = baseName(rawPlayerName);
						rawPlayerName = readString();
						tableSeats[3].label = baseName(rawPlayerName);

						tableSeats[0].avatarId = input.readByte();
						tableSeats[1].avatarId = input.readByte();
						tableSeats[2].avatarId = input.readByte();
						tableSeats[3].avatarId = input.readByte();

						tableSeats[0].gameScore = input.readInt();
						tableSeats[1].gameScore = input.readInt();
						tableSeats[2].gameScore = input.readInt();
						tableSeats[3].gameScore = input.readInt();

						readRound(true);
					} catch(Exception e) {}

					// Shorten long names so they fit, ending them with ".."
					int ellipsisWidth = fonts[0].measure("..", 0);
					for (int seat = 0; seat < 4; seat++) {
						labels[seat] = tableSeats[seat].label;
						if (fonts[0].measure(labels[seat], 0) > 58) {
							while (fonts[0].measure(labels[seat], 0) + ellipsisWidth > 58) {
								int length = labels[seat].length();
								labels[seat] = labels[seat].substring(0, length - 1);
							}
							labels[seat] = labels[seat] + "..";
						}
					}

					int seat;
					for (seat = 0; seat < 4; seat++) {
						int avatar = tableSeats[seat].avatarId;
						// Avatar ids outside 0..12 count as 0, the default image.
						if (avatar < 0 || avatar > 12) {
							avatar = 0;
						}
						if (seatAvatarIds[seat] != avatar) {
							// The first pass drops every image whose id changed and runs gc before
							// anything loads, so old and new images are never held together.
							seatAvatars[seat] = null;
						}
					}
					System.gc();

					seat = 0;
					try {
						for (; seat < 4; seat++) {
							int avatar = tableSeats[seat].avatarId;
							if (avatar < 0 || avatar > 12) {
								avatar = 0;
							}
							if (avatar != seatAvatarIds[seat]) {
								if (avatar == 0) {
									seatAvatars[seat] = defaultAvatar;
									seatAvatarIds[seat] = 0;
								} else {
									seatAvatars[seat] = ImageLoader.load(0, avatar);
									seatAvatarIds[seat] = avatar;
								}
							}
						}
					} catch(Throwable e) {
						// Fall back to the default avatar for the remaining seats
						for (; seat < 4; seat++) {
							seatAvatars[seat] = defaultAvatar;
							seatAvatarIds[seat] = 0;
						}
					}
					System.gc();
				}
				break;

			case 2:
				readDeal();
				break;

			case 12:
			case 5:
				{
					byte playerId = 0;
					byte card = 0;
					byte newHandSize = 0;
					try {
						playerId = input.readByte();
						card = input.readByte();
						newHandSize = input.readByte();
					} catch(Exception e) {}

					readRound(false);
					byte actor = playerId;
					// The raw id is kept in actor for comparing with currentSeat and for the move
					// colour, while the id mapped by seatIndexOf indexes CardData's seat positions.
					playerId = seatIndexOf(playerId);

					onlyPlayableCard = 0;
					if (actor == currentSeat) {
						drawnCardToSelect = card;
						onlyPlayableCard = card;
					}

					moveIndex = 0;
					// Types 5 and 12 move a card from the fixed point (74,118) to the mapped
					// seat's position from CardData.
					cardXs[0] = 74;
					cardYs[0] = 118;
					cardEndXs[0] = CardData.xs[playerId];
					cardEndYs[0] = CardData.ys[playerId];
					moveSeats[0] = actor;
					moveHandSizes[0] = newHandSize;

					moveCardCounts[0] = (byte) cardCount;
					cardCount = moveCardCounts[moveIndex];

					startMove(
						cardXs[moveIndex],
						cardYs[moveIndex],
						cardEndXs[moveIndex],
						cardEndYs[moveIndex],
						moveSeats[moveIndex],
						moveHandSizes[moveIndex]
					);

					// With defaultState 0 the move runs at once through advanceMove; otherwise timer 2
					// steps it every 50 ms.
					if (defaultState == 0) {
						moveIndex = 0;
						stepsPerFrame = 0;
						remainingSteps = 0;

						advanceMove();
					} else {
						startTimer(2, 50);
					}

					queueSound(2, 1);
				}
				break;

			case 9:
				{
					byte playerId = 0;
					try {
						playerId = input.readByte();
						// Types 7, 8 and 9 share this shape: a player byte and four flag bytes,
						// then a notice. A different seat gets ruleKind 0, 1 or 2 with seatBadgeShown,
						// while the local seat sets skippedShown, drawTwoShown or drawFourShown. Timer
						// 4 starts at 1000 ms with noticeTicks at 2.
						addedCards[0] = input.readByte();
						addedCards[1] = input.readByte();
						addedCards[2] = input.readByte();
						addedCards[3] = input.readByte();
					} catch(Exception e) {}

					readRound(true);

					if (playerId != currentSeat) {
						clearFlags();
						playerId = seatIndexOf(playerId);
						noticeTicks = 2;
						lastPlayer = playerId;
						ruleKind = 2;
						seatBadgeShown = true;
						startTimer(4, 1000);
					} else {
						clearFlags();
						drawFourShown = true;
						noticeTicks = 2;
						startTimer(4, 1000);
					}

					queueSound(11, 1);
				}
				break;

			case 8:
				{
					byte playerId = 0;
					try {
						playerId = input.readByte();
						addedCards[0] = input.readByte();
						addedCards[1] = input.readByte();
						addedCards[2] = input.readByte();
						addedCards[3] = input.readByte();
					} catch(Exception e) {}

					readRound(true);

					if (playerId != currentSeat) {
						clearFlags();
						playerId = seatIndexOf(playerId);
						noticeTicks = 2;
						lastPlayer = playerId;
						ruleKind = 1;
						seatBadgeShown = true;
						startTimer(4, 1000);
					} else {
						clearFlags();
						drawTwoShown = true;
						noticeTicks = 2;
						startTimer(4, 1000);
					}

					queueSound(11, 1);
				}
				break;

			case 11:
				{
					// Type 11 ends a round: seat positions, winningPoints and a countdown are read,
					// the counters grow only when activeCount is 1 or less, and the result is
					// saved before timer 4 counts noticeTicks down from secondsLeft.
					int secondsLeft = 0;
					winningSeat = 0;
					winningPoints = 0;
					try {
						winningSeat = input.readByte();

						tableSeats[0].gameScore = input.readInt();
						tableSeats[1].gameScore = input.readInt();
						tableSeats[2].gameScore = input.readInt();
						tableSeats[3].gameScore = input.readInt();
						winningPoints = input.readInt();

						secondsLeft = input.readInt();

						byte gameWon = input.readByte();
						if (activeCount <= 1) {
							playedGames++;
							wonGames += gameWon;
						}
					} catch(Exception e) {}

					savePlayer();
					writeFlagRecord();

					clearFlags();
					gameOverShown = true;
					activeSlot = currentSeat;
					setSoftKeys(3, 4);
					noticeTicks = secondsLeft;
					startTimer(4, 1000);
				}
				break;

			case 10:
				readRoundResult();
				break;

			case 6:
				{
					byte playerId = 0;
					try {
						playerId = input.readByte();
						// Type 6 reads two further bytes and drops them, and it always shows the
						// other-player notice with ruleKind 4.
						input.readByte();
						input.readByte();
					} catch(Exception e) {}

					readRound(true);
					clearFlags();

					playerId = seatIndexOf(playerId);
					noticeTicks = 2;
					lastPlayer = playerId;
					ruleKind = 4;
					seatBadgeShown = true;
					startTimer(4, 1000);

					queueSound(10, 1);
				}
				break;

			case 13:
				onPlayResult(previous);
				refresh = false;
				break;

			case 3:
				{
					refresh = false;
					try {
						byte playerId = 0;
						int remaining = 0;
						try {
							turnMoves[0] = 0;
							turnMoves[1] = 0;
							playerId = input.readByte();
							turnMoves[0] = input.readByte();
							turnMoves[1] = input.readByte();
							remaining = input.readInt();
						} catch(Exception e) {}

						readRound(true);

						// A record flag of 5 in either byte clears onlyPlayableCard.
						if (turnMoves[0] == 5 || turnMoves[1] == 5) {
							onlyPlayableCard = 0;
						}

						lastCardCalled = 0;
						activeSlot = playerId;
						turnTicksLeft = 12;

						if (playerId != currentSeat) {
							remaining += 5;
						}

						// Worked case: remaining 7 for another seat becomes 12, so turnTickMs = 12 *
						// 1000 / 12 = 1000 ms; timer 5 runs turnTicksLeft = 12 ticks, which together
						// span the remaining seconds.
						turnTickMs = ((remaining * 1000) / 12);

						if (playerId == currentSeat) {
							turnMeterStyle = 0; 
						} else {
							turnMeterStyle = 1; 
						}

						turnMeterShown = true;
						startTimer(5, turnTickMs);

						// tableSeats is indexed by the raw player id here, not the mapped seat; for an
						// inactive slot the break leaves the switch, which skips the sound and
						// queueSound(17).
						if (!tableSeats[playerId].isHuman) {
							break;
						}
						if (playerId == currentSeat) {
							if (vibrationOn) {
								vibrateAlert();
							}
							queueSound(17, 1);
						}
					} catch(Exception e) {}
				}
				break;

			case 7:
				{
					byte playerId = 0;
					try {
						playerId = input.readByte();
						addedCards[0] = input.readByte();
						addedCards[1] = input.readByte();
						addedCards[2] = input.readByte();
						addedCards[3] = input.readByte();
					} catch(Exception e) {}

					readRound(true);

					if (playerId != currentSeat) {
						clearFlags();
						playerId = seatIndexOf(playerId);
						noticeTicks = 2;
						lastPlayer = playerId;
						ruleKind = 0;
						seatBadgeShown = true;
						startTimer(4, 1000);
					} else {
						clearFlags();
						skippedShown = true;
						noticeTicks = 2;
						startTimer(4, 1000);
					}

					queueSound(12, 1);
				}
				break;

			case 4:
				{
					byte playerId = 0;
					byte card = 0;
					byte newHandSize = 0;
					topCard = 0;

					try {
						playerId = input.readByte();
						card = input.readByte();
						newHandSize = input.readByte();
						calledOut = input.readByte();
					} catch(Exception e) {}

					readRound(true);
					missedCall = false;

					// missedCall is set only when newHandSize is 1 and calledOut is 0; a calledOut of 1
					// also shows the ruleKind 3 notice.
					if (newHandSize == 1) {
						if (calledOut == 0) {
							missedCall = true;
						}
					}

					byte actor = playerId;
					playerId = seatIndexOf(playerId);

					if (calledOut == 1) {
						clearFlags();
						noticeTicks = 2;
						lastPlayer = playerId;
						ruleKind = 3;
						seatBadgeShown = true;
						startTimer(4, 1000);
					}

					// Moves by other seats run the reverse way, from their CardData position to
					// (138,118); the local player's own play is not animated here.
					if (actor != currentSeat) {
						moveIndex = 0;
						cardXs[0] = CardData.xs[playerId];
						cardYs[0] = CardData.ys[playerId];
						cardEndXs[0] = 138;
						cardEndYs[0] = 118;
						moveSeats[0] = actor;
						moveHandSizes[0] = newHandSize;

						moveCardCounts[0] = (byte) cardCount;

						startMove(
							cardXs[moveIndex],
							cardYs[moveIndex],
							cardEndXs[moveIndex],
							cardEndYs[moveIndex],
							moveSeats[moveIndex],
							moveHandSizes[moveIndex]
						);

						if (defaultState == 0 || actor == currentSeat) {
							moveIndex = 0;
							stepsPerFrame = 0;
							remainingSteps = 0;

							advanceMove();
						} else {
							startTimer(2, 50);
						}
					}

					setTopCard((byte) topCard);

					// A card whose CardData type is 11 queues action 14 for every seat; any other
					// card queues action 3, and only when another seat played.
					if (CardData.rank[card] == 11) {
						queueSound(14, 1);
					} else {
						if (actor != currentSeat) {
							queueSound(3, 1);
						}
					}
				}
				break;

			case 100:
				// Type 100 only matters while handCovered is false: it marks loading and gives timer 4
				// a 3000 ms period with noticeTicks at 1.
				if (!handCovered) {
					getReadyShown = true;
					startTimer(4, 3000);
					noticeTicks = 1; 
				}
				break;

			} // end switch

			// Every type except 1, 3 and 13, including unknown types, ends by cancelling a pending
			// colour choice.
			if (refresh) {
				stopTurnTimer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Game screen that restores and advances a four-seat card round from a binary input stream, loads
	 * its images with progress updates, and drives timed state changes from a once-per-second loop.
	 * readRound is the shared decoder: readDeal, onPlayResult and readRoundResult each read their own
	 * header fields from input and then call it to refresh colour, pile sizes, active seat and that
	 * seat's hand. initTurnOrder rebuilds the seat order in seatOrder whenever the active seat changes,
	 * and seatIndexOf maps a seat back to its position there to pick screen coordinates. The ticker in
	 * handleCommand runs while tickerRunning holds, waits on waitLock whenever autoPlay is false, and
	 * uses stepDelay as a countdown that triggers the step chosen by nextStep.
	 */


	private Image logoImage;
	public static int sharedState;
	private boolean ready;
	private int delayCounter = 0;
	private Thread gameThread = null;
	private int menuIndex, menuOffset;

	private Image  backgroundImage;
	/**
	 * Screen 27 draws only when this is set; otherwise that screen paints nothing.
	*/
	private Image  overlayImage;
	/**
	 * A sprite sheet: the 5x10 regions at (75,84) and (69,84) are drawn as a pair of markers
	 * beside whichever control has focus.
	*/
	private Image  arrowImage;
	private Image  cardSymbolImage;
	private Image  cardFrameImage;
	private Image  labelImage;
	private Image  arrowIcon, deckIcon, discardIcon;
	private Image  markerIcon;
	/**
	 * paintGame draws entry 0 beneath template avatars on the active seat, and picks the other
	 * entries through profileImageIndices for seats that have their own image.
	*/
	private Image[] avatarImages = new Image[13];
	private static int  loadStep;
	/**
	 * Only values above 0 draw a discard card.
	*/
	private int currentCard;
	/**
	 * A value of 0 selects one direction arrow, and any other value selects the second arrow at a
	 * different position.
	*/
	private byte playDirection;
	/**
	 * Positions 0 to 3 hold the seat order built by initTurnOrder, with the active seat last.
	 */
	private byte[] seatOrder;

	private boolean cardMoving;


	/**
	 * Card count per seat; readRound accepts a value here only if isPileSize passes.
	 */
	private byte[] pileSizes;
	/**
	 * Staging area for the active seat's cards read in readRound; it is cleared over 108 entries,
	 * so it must hold at least that many.
	 */
	private byte[] drawBuffer;
	private int playedCount;
	private int lastActiveSeat;
	/**
	 * Four seats, indexed 0 to 3 so that "& 3" wraps them; each holds its cards, a count, a human
	 * flag, a running total in gameScore and the last round's points in roundScore.
	*/
	/**
	 * Hands that reshuffleDeck keeps out of the deck and that saveGame and loadGame store, four
	 * entries indexed 0 to 3.
	*/
	private DataSlot[] hostHands;

	public boolean isSilent = false;

	/**
	 * Puts the active seat at index 3 and the other seats before it in rotation, with &3 wrapping
	 * past seat 3; for example currentSeat 2 gives the order 3, 0, 1, 2.
	 */
	private void initTurnOrder() {
		seatOrder[3] = currentSeat;
		seatOrder[0] = (byte) ((currentSeat + 1) & 3);
		seatOrder[1] = (byte) ((currentSeat + 2) & 3);
		seatOrder[2] = (byte) ((currentSeat + 3) & 3);
	}

	/**
	 * An absent seat falls through to 0, so it shares the screen slot of position 0.
	 */
	private byte seatIndexOf(byte seat) {
		for (int i = 0; i < 4; i++)
			if (seatOrder[i] == seat) return (byte) i;
		return 0;
	}

	/**
	 * Wipes every seat's 108-card hand and count, the pile sizes, the draw buffer and the
	 * selection state before new round data is read.
	 */
	private void resetRound() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 108; j++) tableSeats[i].handCards[j] = 0;
			tableSeats[i].handCount = 0;
			pileSizes[i]       = 0;
		}
		for (int i = 0; i < 108; i++) drawBuffer[i] = 0;
		topCard = playedCount = 0;
		cardCount = currentCard = cursor = playDirection = 0;
	}

	/**
	 * Also clears menuOpen and cardMoving, which clearFlags alone leaves as they are.
	 */
	private void resetFlags() {
		menuOpen = cardMoving = false;
		clearFlags();
	}

	private void clearFlags() {
		seatBadgeShown = forgotCallShown = penaltyShown = gameOverShown = roundOverShown = drawTwoShown =
		skippedShown = drawFourShown = choosingColor = false;
	}

	private void readDeal() {
		resetRound();
		dirty = false;
		resetFlags();
		drawnCardToSelect = 0;
		// A read failure leaves the remaining positions unchanged, and readRound still tries the
		// stream afterwards.
		try {
			tableSeats[0].gameScore = input.readInt();
			tableSeats[1].gameScore = input.readInt(); 
			tableSeats[2].gameScore = input.readInt();
			tableSeats[3].gameScore = input.readInt();
		} catch (Exception e) {}
		readRound(false);
		// Each card index i and seat j take slot k while k counts down; with a pile size of 2 the
		// slots run from 7 (i 0, seat 0, moveCardCounts 1) to 0 (i 1, seat 3, moveCardCounts 8).
		int k = (pileSizes[currentSeat] << 2) - 1;
		moveIndex = k;
		for (int i = 0; i < pileSizes[currentSeat]; i++)
			for (int j = 0; j < 4; j++) {
				byte s = seatIndexOf((byte) j);
				cardXs[k] = CardData.xs[s];
				cardYs[k] = CardData.ys[s];
				// The third and fourth arrays get the same seat coordinates as the first two.
				cardEndXs[k] = CardData.xs[s];
				cardEndYs[k] = CardData.ys[s];
				moveSeats[k] = (byte) j;
				moveHandSizes[k] = (byte) (i + 1);
				moveCardCounts[k] = (byte) (1 + (i << 2) + j);

				k--;
			}
		// Seeds the shared card state from the highest slot, which the loop filled first.
		startMove(cardXs[moveIndex],cardYs[moveIndex],cardEndXs[moveIndex],cardEndYs[moveIndex],
				moveSeats[moveIndex],moveHandSizes[moveIndex]);
		// With defaultState 0 the counters restart and advanceMove runs at once; otherwise timer 2
		// is started with 50.
		if (defaultState == 0) {

			stepsPerFrame = moveIndex = 0;
			remainingSteps = 0;
			advanceMove();
		} else
			startTimer(2, 50);
	}

	/**
	 * Decodes the round block: colour, card count, topCard, playedCount, four pile sizes and the active
	 * seat, then that many card bytes for the active seat. When storeHand is true the cards become that
	 * seat's hand through sortCards and are copied while holding the monitor of the seat's cards
	 * array. Any read error or failed check ends decoding silently.
	 */
	private void readRound(boolean storeHand) {
		topCard = 0;
		try {
			playDirection = input.readByte();
			final byte newCardCount = input.readByte();
			final byte newTopCard = input.readByte();
			final byte newPlayedCount = input.readByte();

			cardCount = newCardCount;
			topCard = newTopCard;
			playedCount = newPlayedCount;
			final byte p0 = input.readByte();
			final byte p1 = input.readByte();
			final byte p2 = input.readByte();
			final byte p3 = input.readByte();
			final byte seat = input.readByte();
			// A bad seat or pile size throws to skip the rest, but colour, count, topCard and playedCount
			// already hold the newly read values by then.
			if (seat < 0 || seat >= pileSizes.length || seat >= tableSeats.length
					|| !isPileSize(p0) || !isPileSize(p1) || !isPileSize(p2) || !isPileSize(p3))
				throw new IOException();
			pileSizes[0] = p0;
			pileSizes[1] = p1;
			pileSizes[2] = p2;
			pileSizes[3] = p3;
			currentSeat = seat;
			for (int i = 0; i < 108; i++) drawBuffer[i] = 0;
			// Reads exactly pileSizes[currentSeat] card bytes; the rest of drawBuffer stays zero.
			byte activeHandSize = pileSizes[currentSeat];
			for (int i = 0; i < activeHandSize; i++) {
				drawBuffer[i] = input.readByte();
			}
			if (storeHand) {
				tableSeats[currentSeat].handCount = activeHandSize;
				// sortCards's last argument is true only when sortModes for this seat is 0.
				sortCards(tableSeats[currentSeat].handCount, drawBuffer, sortModes[currentSeat] == 0);
				synchronized (tableSeats[currentSeat].handCards) {
					System.arraycopy(drawBuffer, 0, tableSeats[currentSeat].handCards, 0, tableSeats[currentSeat].handCount);
				}
			}
			// Clamps the cursor when the hand has shrunk, for example cursor 5 with 3 cards
			// becomes 2, and reloads cardValue and selectedPlayable for that card.
			if (activeHandSize > 0 && cursor >= activeHandSize) {
				cardValue = tableSeats[currentSeat].handCards[cursor = (activeHandSize - 1)];
				selectedPlayable = isCardPlayable(cardValue);
			}
			
			// The active seat changed: restart selection from the first card and rotate the seat order
			if (currentSeat != this.lastActiveSeat) {
				handCovered = true; seatBadgeShown = false; this.lastActiveSeat = currentSeat; cursor = 0; selectedPlayable = isCardPlayable(cardValue = tableSeats[currentSeat].handCards[cursor = 0]); initTurnOrder();
			}
		} catch (Exception ioexception) {
		}
	}

	/**
	 * Accepts 0 up to and including drawBuffer.length, so even a full pile fits the buffer in
	 * readRound.
	 */
	private boolean isPileSize(byte size) {
		return size >= 0 && size <= drawBuffer.length;
	}

	/**
	 * Reads the seat that played and four playable flags, refreshes the round with the hand
	 * loaded, sets noticeTicks to 2, starts timer 4 with 1000 and queues action 11. With more than one
	 * active player, or when another seat played, penaltyShown is set, and the latter also stores previousType
	 * in lastMessageType; when the active seat played alone, forgotCallShown is set instead. Always
	 * returns false.
	 */
	private boolean onPlayResult(int previousType) {
		byte seat = 0;
		try {
			seat = input.readByte();
			addedCards[0] = input.readByte();
			addedCards[1] = input.readByte();
			addedCards[2] = input.readByte();
			addedCards[3] = input.readByte();	
		} catch (Exception e) {}
		readRound(true);
		clearFlags();
		noticeTicks = 2;
		lastPlayer = seat;
		startTimer(4, 50 * 20); 
		if (activeCount > 1)
			penaltyShown = true;
		else {
			if (seat != currentSeat) {
				penaltyShown = true;
				lastMessageType = previousType;
			} else
				forgotCallShown = true;
		}
		queueSound(11, 1);return false;
	}

	/**
	 * Reads the seat held in winningSeat, a score value, four positions, four lengths and the
	 * next noticeTicks, then the round block with the hand loaded.
	 */
	private void readRoundResult() {
		int phaseStart = 0;
		winningSeat = winningPoints = 0;
		try {
			winningSeat = input.readByte();
			winningPoints = input.readInt();
			tableSeats[0].gameScore = input.readInt();
			tableSeats[1].gameScore = input.readInt();
			tableSeats[2].gameScore = input.readInt();
			tableSeats[3].gameScore = input.readInt();
			tableSeats[0].roundScore = input.readInt();
			tableSeats[1].roundScore = input.readInt();
			tableSeats[2].roundScore = input.readInt();
			tableSeats[3].roundScore = input.readInt();
			phaseStart = input.readInt();
			readRound(true);
			int roundWon = 0, scoreDelta;
			// If the active seat is the named one, totalPoints gains winningPoints and wonRounds counts it;
			// otherwise totalPoints loses the active seat's length, for example 12 gives -12.
			// playedRounds counts every hand. A read failure skips this update, but savePlayer still
			// runs.
			if (winningSeat == currentSeat) {
				roundWon = 1;
				scoreDelta = winningPoints;
			} else
				scoreDelta = -tableSeats[currentSeat].roundScore;
			totalPoints += scoreDelta;
			playedRounds++;
			wonRounds += roundWon;
		} catch (Exception e) { }
		savePlayer();
		clearFlags();
		// Shorten names wider than 87 pixels and mark them with ".."
		final int dotsWidth = fonts[0].measure("..", 0);
		for (int i = 0; i < 4; i++) {
			scoreNames[i] = tableSeats[i].label;
			int w = fonts[0].measure(scoreNames[i], 0);
			if (w > 87) {
				// Trims one character at a time until the name plus ".." is no wider than 87
				// pixels; names already within 87 stay whole.
				while (fonts[0].measure(scoreNames[i], 0) + dotsWidth > 87) {
					w = scoreNames[i].length();
					scoreNames[i] = scoreNames[i].substring(0, w - 1);
				}
				scoreNames[i] = new StringBuffer().append(scoreNames[i]).append("..").toString();
			}
		}
		roundOverShown = true;
		noticeTicks = phaseStart;
		startTimer(4, 50 * 20);
		// Queues action 16 when the active seat is the named seat and 7 otherwise.
		if (winningSeat == currentSeat) queueSound(16, 1);else queueSound(7, 1);
	}


	/**
	 * Loads every screen image in a fixed order, changing loadStep and loadProgress and calling
	 * repaintNow after each one so the progress display advances; loadStep runs from 1 to 20,
	 * then restarts at 3 and goes to 8. Any exception ends loading at that point and leaves the
	 * later images null.
	 */
	public final void runGame() {
		try {
			// Records free memory before a gc and yield, then waits 2000 ms before setting stage 1
			// and making this the current screen.
			memorySamples[1] = runtime.freeMemory();
			System.gc();
			Thread.yield();
			loadStep = 1;
			super.loadTotal = 27;
			repaintNow(true);
			sleepMillis(2000);
			super.loadProgress = 0;
			AppState.stage = 1;
			Widget.screen = this;
			++super.loadProgress;
			repaintNow(true);
			loadStep = 2;
			arrowImage = ImageLoader.loadImage(2, 6);
			repaintNow(true);
			loadStep = 3;
			backgroundImage = ImageLoader.loadImage(2, 0);
			repaintNow(true);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 4;
			arrowIcon = Image.createImage(ResourceTable.arrowIconPath);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 5;
			deckIcon = Image.createImage(ResourceTable.deckIconPath);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 6;
			discardIcon = Image.createImage(ResourceTable.discardIconPath);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 7;
			markerIcon = Image.createImage(ResourceTable.markerIconPath);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 8;
			avatarImages[0] = Image.createImage("/Avatars/HL/P0.png");
			repaintNow(true);
			loadStep = 9;
			avatarImages[1] = Image.createImage("/Avatars/HL/P1.png");
			repaintNow(true);
			loadStep = 10;
			avatarImages[2] = Image.createImage("/Avatars/HL/P2.png");
			repaintNow(true);
			loadStep = 11;
			avatarImages[3] = Image.createImage("/Avatars/HL/P3.png");
			repaintNow(true);
			loadStep = 12;
			avatarImages[4] = Image.createImage("/Avatars/HL/P4.png");
			repaintNow(true);
			loadStep = 13;
			avatarImages[5] = Image.createImage("/Avatars/HL/P5.png");
			repaintNow(true);
			loadStep = 14;
			avatarImages[6] = Image.createImage("/Avatars/HL/P6.png");
			repaintNow(true);
			loadStep = 15;
			avatarImages[7] = Image.createImage("/Avatars/HL/P7.png");
			repaintNow(true);
			loadStep = 16;
			avatarImages[8] = Image.createImage("/Avatars/HL/P8.png");
			repaintNow(true);
			loadStep = 17;
			avatarImages[9] = Image.createImage("/Avatars/HL/P9.png");
			repaintNow(true);
			loadStep = 18;
			avatarImages[10] = Image.createImage("/Avatars/HL/PA.png");
			repaintNow(true);
			loadStep = 19;
			avatarImages[11] = Image.createImage("/Avatars/HL/PB.png");
			repaintNow(true);
			loadStep = 20;
			avatarImages[12] = Image.createImage("/Avatars/HL/PC.png");
			repaintNow(true);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 3;
			cardSymbolImage = ImageLoader.loadImage(2, 2);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 4;
			cardFrameImage = ImageLoader.loadImage(2, 1);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 5;
			labelImage = ImageLoader.loadImage(2, 7);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 6;
			dialogBackground = ImageLoader.loadImage(2, 5);
			++super.loadProgress;
			repaintNow(true);
			++super.loadProgress;
			repaintNow(true);
			loadStep = 7;
			prepareResources(3, 18);
			repaintNow(true);
			loadStep = 8;
			defaultAvatar = ImageLoader.loadImage(0, 0);
			++super.loadProgress;
			repaintNow(true);
		} catch (Exception e) {}
	}

	/**
	 * Clears isSilent before the inherited pause handling runs.
	 */
	public final void onPause() {
		isSilent = false;
		super.onPause();
	}

	/*
	 * Paints one frame of the Uno canvas, choosing the layout from the shared GameScreen.currentScreen
	 * number. A 240x320 play area is first centred and clipped. A landscape warning then replaces
	 * everything, or else the current screen draws its background, lists, inputs, avatar boxes and
	 * soft keys from fields that other members of the class fill in. When popupOpen is set, a popup with up
	 * to four text lines is layered on top and setSoftKeys is called. Apart from isTrial, idleFrames and
	 * the textInput colours, the method only reads state. It can change screens through startTimer or
	 * setSoftKeys, and it swallows exceptions so a failed frame leaves the paint loop running.
	 */
	/**
	 * Lo canvas principale del gioco Uno.
	 */

    private Image splash;
    private int counter;
    private String infoText;
    private boolean vibrationOn;
    /**
     * Only printed in the text line at the top of screen 4.
     */
    private static int paintCount;
    private boolean waiting;
    private int animX;
    private int animY;
    private int animationState;
    private int bestTime;
    private int moveOverflowX;
    private int resultCode;
    private int highScore;
    private int moveShortLen;
    private int cursorY;
    private int errorAcc;
    /**
     * Set to true while screen 0 paints and to false on screens 1 and 5; other screens leave it
     * unchanged.
     */
    public static boolean isTrial;
    /**
     * Reset to 0 on every paint of screen 5.
     */
    private int idleFrames = 0;

    /**
     * Draws into the inherited graphics in three stages whose order matters: set up the play-area
     * transform, draw either the warning or one screen, then draw the optional popup on top.
     */
    public final void drawScreen() {
        // Every layout below uses coordinates in this fixed design space, so x 120 is the
        // horizontal centre used by most centred text.
        final int w = 240;
        final int h = 320;

        // Center the 240x320 play area on the screen
        graphics.translate((width - w >> 1) - graphics.getClipX(),
                (height - h >> 1) - graphics.getClipY());
        // After the translate above, the clip keeps drawing inside the play area. Since >> binds
        // more loosely than minus, a 360x640 screen with a clip at (0,0) moves the origin by
        // ((360-240)>>1, (640-320)>>1) = (60, 160).
        graphics.setClip(0, 0, w, h);

        // The clip is widened to the full canvas size so the black fill and the warning are not
        // cut down to 240x320.
        if (wrongOrientation) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, GameCanvas.this.getWidth(), GameCanvas.this.getHeight());
            graphics.fillRect(0, 0, GameCanvas.this.getWidth(), GameCanvas.this.getHeight());
            graphics.setColor(0xffffff);
            String msg1 = null;
            String msg2 = null;
            // Each case sets both lines, so neither string stays null when drawn.
            switch (currentLanguage) {
            case 1:
                msg1 = "S’il vous plaît changer de mode portrait ";
                msg2 = " continuer à jouer";
                break;
            case 2:
                msg1 = "Vi preghiamo di passare alla modalità ";
                msg2 = "ritratto di continuare a giocare";
                break;
            case 3:
                msg1 = "Bitte ändern Sie auf Portrait-Modus";
                msg2 = "weiter spielen";
                break;
            case 4:
                msg1 = "Por favor, cambia a modo de retrato";
                msg2 = "para seguir desempeñando";
                break;
            case 5:
                msg1 = "Por favor, mude para o modo retrato";
                msg2 = "para continuar a jogar";
                break;
            default:
                msg1 = "Please change to portrait mode";
                msg2 = "to continue play";
                break;
            }
            // Centres each line horizontally as half the canvas width minus half the text width.
            // For example, 200 px of text on a 240 px canvas starts at x 20. The two lines sit 15
            // px above and below the vertical middle.
            graphics.drawString(msg1,
                    GameCanvas.this.getWidth() / 2 - Font.getDefaultFont().stringWidth(msg1) / 2,
                    GameCanvas.this.getHeight() / 2 - 15, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(msg2,
                    GameCanvas.this.getWidth() / 2 - Font.getDefaultFont().stringWidth(msg2) / 2,
                    GameCanvas.this.getHeight() / 2 + 15, Graphics.TOP | Graphics.LEFT);
            // Returning here skips every screen and the popup layer for as long as the orientation
            // is wrong.
            return;
        }
        // This outer try ends with an empty catch, so any failure in a screen simply ends the
        // frame early.
        try {
            // Screen numbers without a case, such as 6, 17 to 22, 24 and 25, fall to default and
            // draw nothing before the popup check.
            switch (GameScreen.currentScreen) {
            case 0: {
                isTrial = true;
                try {
                    // Until the canvas is visible, this requests startTimer(3, 400) and draws
                    // nothing for the frame.
                    if (!isShown()) {
                        startTimer(3, 400);
                        break;
                    }

                    // The red fill covers any area the background image leaves uncovered, both
                    // with and without the image.
                    if (background != null) {
                        graphics.setColor(0xED1B2D);
                        graphics.fillRect(0, 0, width, height);
                        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setColor(0xED1B2D);
                        graphics.fillRect(0, 0, width, height);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("Loading...", (width / 2), (height / 2),
                                Graphics.TOP | Graphics.HCENTER);
                        System.out.println("i am here at loding ");
                    }

                    // This shift applies only to the progress bar and is undone after it, so
                    // nothing drawn later is offset.
                    graphics.translate(25, 30);

                    // Progress bar
                    if (loadTotal > 0) {
                        // Guarded by loadTotal > 0 to avoid dividing by zero. Multiplying first
                        // keeps integer precision: loadProgress 5 and loadTotal 10 give a 60 px
                        // yellow bar over the 130 px grey track, which reaches 120 px when the two
                        // values are equal.
                        int barWidth = 120 * GameScreen.loadProgress / loadTotal;
                        graphics.setColor(0x444444);
                        graphics.fillRect(25, 130, 130, 12);
                        graphics.setColor(0xFAFF55);
                        graphics.fillRect(25, 130, barWidth, 12);
                    }

                    graphics.translate(-25, -30);
                } catch (Exception e) {
                }
                // Errors while loading are dropped so the next frame simply tries again.
                break;
            }
            // Leaving the loading screen clears isTrial before the first title layout is drawn.
            case 1:
                isTrial = false;
                drawBackground();
                drawBackgroundCards();
                textRenderer.drawString(graphics, fonts[3], ResourceTable.soundQuestion, 120, 80, 65536, -1);
                drawSoftKeys();
                break;
            case 2:
                drawBackground();
                drawBackgroundCards();

                // The list may not exist yet when this screen first paints, so drawing it is
                // optional.
                if (listBox != null) {
                    listBox.paint(graphics);
                }
                drawSoftKeys();
                break;
            case 3:
                drawBackground();

                // Color Box
                textInput.fillColor = 0xFFCCCCCC;
                textInput.borderColor = 0xFF000000;

                // Title
                textRenderer.drawString(graphics, fonts[3], ResourceTable.registerTitle, 120, 50, 65536, -1);

                // Name Input
                if (registerRow == 0) {
                    // These focus colours overwrite the default grey and black set just above, so
                    // the defaults must be assigned first on every frame.
                    textInput.fillColor = 0xFFAAAAAA;
                    textInput.borderColor = 0xFFFFFF00;
                }

                if (textInput != null) {
                    textInput.paint(graphics);
                }

                // Draw Exit Button
                textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarPrompt, 120, 118, 65536, -1);

                // The 60x77 avatar box is filled and then outlined at the same rectangle, in
                // darker grey and yellow when it has focus.
                if (registerRow == 2) {
                    graphics.setColor(0xAAAAAA);
                } else {
                    graphics.setColor(0xCCCCCC);
                }
                graphics.fillRect(90, 138, 60, 77);

                if (registerRow == 2) {
                    graphics.setColor(0xFFFF00);
                } else {
                    graphics.setColor(0x000000);
                }
                graphics.drawRect(90, 138, 60, 77);

                // The two markers sit at x 85 and x 151, just outside the box that spans x 90 to
                // 150, and appear only while the box has focus.
                if (registerRow == 2) {
                    drawImage(graphics, arrowImage, 75, 84, 5, 10, Sprite.TRANS_NONE, 85, 170, Graphics.TOP | Graphics.LEFT);
                    drawImage(graphics, arrowImage, 69, 84, 5, 10, Sprite.TRANS_NONE, 151, 170, Graphics.TOP | Graphics.LEFT);
                }

                // A loaded avatar is captioned with the selectedIndex row; the fallback picture
                // always uses row 0.
                if (seatAvatars[0] != null) {
                    drawImage(graphics, seatAvatars[0], 0, 0, 63, 75, Sprite.TRANS_NONE, 89, 139, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarCaptions[selectedIndex][0], 120,
                            220, 65536, -1);
                    textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarCaptions[selectedIndex][1], 120,
                            235, 65536, -1);
                } else if (defaultAvatar != null) {
                    drawImage(graphics, defaultAvatar, 0, 0, 63, 75, Sprite.TRANS_NONE, 89, 139, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarCaptions[0][0], 120, 220, 65536, -1);
                    textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarCaptions[0][1], 120, 235, 65536, -1);
                }

                drawSoftKeys();
                break;
            case 4: {
                super.graphics.setColor(255, 255, 255);
                graphics.drawString("in paintalw" + paintCount, 0, 30, Graphics.TOP | Graphics.LEFT);
                drawBackground();
                drawBackgroundCards();
                textRenderer.drawString(graphics, fonts[3], ResourceTable.welcomeText, 120, 80, 65536, -1);

                // The suffix is appended in both cases, so only the leading part depends on playingAsGuest.
                String greeting = (playingAsGuest ? ResourceTable.welcomeGuest : baseName(playerNames[0]))
                        + ResourceTable.welcomeSuffix;
                textRenderer.drawString(graphics, fonts[3], greeting, 120, 100, 65536, -1);

                drawSoftKeys();
                break;
            }
            // Each paint of this screen clears isTrial, requests a garbage collection and restarts
            // the idle counter.
            case 5:
                isTrial = false;

                // Force GC at start
                System.gc();

                idleFrames = 0;

                // Background
                drawBackground();
                drawBackgroundCards();

                // Menu
                graphics.translate(0, 20);
                if (listBox != null) {
                    listBox.paint(graphics);
                }
                // Called from inside paint, so the screen can advance as soon as both markers read
                // -1. The 20 px shift is undone just after.
                if (rightSoftKey == -1 && leftSoftKey == -1) {
                    setSoftKeys(0, 2);
                }
                graphics.translate(0, -20);

                // Soft keys
                drawSoftKeys();
                break;
            // The list, panel and input are drawn in that order, so later widgets overlap earlier
            // ones where they share space.
            case 7:
                drawBackground();
                drawBackgroundCards();

                if (listBox != null) {
                    listBox.paint(graphics);
                }

                if (panel != null) {
                    panel.paint(graphics);
                }

                if (textInput != null) {
                    textInput.paint(graphics);
                }
                drawSoftKeys();
                break;
            case 8:
                drawBackground();
                drawBackgroundCards();

                // The rows are 20 px apart, with labels at x 40 and values at x 190 using
                // different anchor values. Label entries 3, 4 and 2 pair with playedGames, wonGames and
                // totalPoints.
                textRenderer.drawString(graphics, fonts[3], ResourceTable.statLabels[3], 40, 70, 0, -1);
                textRenderer.drawString(graphics, fonts[3], Integer.toString(playedGames), 190, 70, 524288, -1);

                textRenderer.drawString(graphics, fonts[3], ResourceTable.statLabels[4], 40, 90, 0, -1);
                textRenderer.drawString(graphics, fonts[3], Integer.toString(wonGames), 190, 90, 524288, -1);

                textRenderer.drawString(graphics, fonts[3], ResourceTable.statLabels[2], 40, 110, 0, -1);
                textRenderer.drawString(graphics, fonts[3], Integer.toString(totalPoints), 190, 110, 524288, -1);

                drawSoftKeys();
                break;
            // Same layering as screen 7, but moved 20 px down and restored before the soft keys.
            case 9:
                drawBackground();
                drawBackgroundCards();

                graphics.translate(0, 20);
                if (listBox != null) {
                    listBox.paint(graphics);
                }

                if (panel != null) {
                    panel.paint(graphics);
                }

                if (textInput != null) {
                    textInput.paint(graphics);
                }

                graphics.translate(0, -20);
                drawSoftKeys();
                break;
            case 10:
                drawBackground();

                // Every shift below is undone right after its text, and the initial 25 px is
                // removed before the soft keys. aboutTexts[2], for example, ends up at 25 + 7 +
                // 60 = 92.
                textRenderer.drawString(graphics, fonts[3], ResourceTable.aboutTexts[0], 120, 50, 16842752, -1);

                graphics.translate(0, 25);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.aboutTexts[1], 120, 46, 65536, -1);
                graphics.translate(0, 7);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.aboutTexts[2], 120, 53 + 7, 65536, -1);
                graphics.translate(0, -7);

                graphics.translate(0, 10);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.aboutTexts[3], 120, 64 + 10, 65536, -1);
                graphics.translate(0, -10);

                graphics.translate(0, 15);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.aboutTexts[4], 120, 73 + 15, 65536, -1);
                graphics.translate(0, -15);

                graphics.translate(0, 15);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.aboutTexts[5], 120, 103 + 15, 65536, -1);
                graphics.translate(0, -15);

                graphics.translate(0, 20);
                // infoText fills the line between entries 5 and 7, 134 + 45 = 179 px down once
                // both shifts are counted.
                textRenderer.drawString(graphics, fonts[3], infoText, 120, 114 + 20, 65536, -1);
                graphics.translate(0, -20);

                graphics.translate(0, 20);
                textRenderer.drawString(graphics, fonts[2], ResourceTable.aboutTexts[7], 120, 150 + 20, 65536, -1);
                graphics.translate(0, -20);

                graphics.translate(0, 20);
                textRenderer.drawString(graphics, fonts[2], ResourceTable.aboutTexts[8], 120, 165 + 20, 65536, -1);
                graphics.translate(0, -20);

                graphics.translate(0, 23);
                textRenderer.drawString(graphics, fonts[2], ResourceTable.aboutTexts[9], 120, 178 + 22, 65536, -1);
                graphics.translate(0, -23);

                graphics.translate(0, -25);
                drawSoftKeys();
                break;
            case 11:
                drawBackground();

                // This runs before the null check below, so the panel must exist whenever this
                // screen paints.
                panel.textColor = -1;

                graphics.translate(0, 25);
                if (listBox != null) {
                    listBox.paint(graphics);
                }

                if (panel != null) {
                    panel.paint(graphics);
                }

                if (textInput != null) {
                    textInput.paint(graphics);
                }

                graphics.translate(0, -25);

                drawSoftKeys();
                break;
            case 12:
                // All in-game drawing is handed to paintGame, and the popup check still follows.
                paintGame();
                break;
            // Four player rows are 40 px apart starting at y 64. Each row's picture is drawn at x
            // 208, 12 px higher than its text (52, 92, 132, 172).
            case 13: {
                System.out.println("PaintPickPlayers--PaintPickPlayers");
                drawBackground();
                drawSoftKeys();

                textRenderer.drawString(graphics, fonts[3], baseName(playerNames[0]), 17, 64, 0, -1);
                if (seatAvatars[0] != null) {
                    drawImage(graphics, seatAvatars[0], 0, 0, 29, 37, Sprite.TRANS_NONE, 208, 52, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawString(graphics, fonts[3], ResourceTable.player1Label, 4, 64 + 40, 0, -1);
                // A false playerHuman entry marks the name with ResourceTable.computerPrefix; a true
                // entry shows the name alone.
                String player1Name = playerHuman[1] ? (playerNames[1]) : (ResourceTable.computerPrefix + playerNames[1]);
                textRenderer.drawString(graphics, fonts[3], player1Name, 17, 64 + 40, 0, -1);
                if (seatAvatars[1] != null) {
                    drawImage(graphics, seatAvatars[1], 0, 0, 29, 37, Sprite.TRANS_NONE, 208, 92, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawString(graphics, fonts[3], ResourceTable.player2Label, 4, 64 + 80, 0, -1);
                String player2Name = playerHuman[2] ? (playerNames[2]) : (ResourceTable.computerPrefix + playerNames[2]);
                textRenderer.drawString(graphics, fonts[3], player2Name, 17, 64 + 80, 0, -1);
                if (seatAvatars[2] != null) {
                    drawImage(graphics, seatAvatars[2], 0, 0, 29, 37, Sprite.TRANS_NONE, 208, 132, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawString(graphics, fonts[3], ResourceTable.player3Label, 4, 64 + 120, 0, -1);
                String player3Name = playerHuman[3] ? (playerNames[3]) : (ResourceTable.computerPrefix + playerNames[3]);
                textRenderer.drawString(graphics, fonts[3], player3Name, 17, 64 + 120, 0, -1);
                if (seatAvatars[3] != null) {
                    drawImage(graphics, seatAvatars[3], 0, 0, 29, 37, Sprite.TRANS_NONE, 208, 172, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawString(graphics, fonts[3], ResourceTable.playersHint1, 120, 215, 65536, -1);

                textRenderer.drawString(graphics, fonts[3], ResourceTable.playersHint2, 120, 232, 65536, -1);
                break;
            }
            case 14:
                drawBackground();

                // The input colours are set in both branches before the null check, so textInput
                // must exist on this screen.
                if (editRow == 1) {
                    textInput.fillColor = 0xFFAAAAAA;
                    textInput.borderColor = 0xFFFFFF00;
                } else {
                    textInput.fillColor = 0xFFCCCCCC;
                    textInput.borderColor = 0xFF000000;
                }

                if (textInput != null) {
                    textInput.paint(graphics);
                }

                textRenderer.drawString(graphics, fonts[3], ResourceTable.editTitle, 120, 50, 65536, -1);

                // Same highlight rule as the avatar box: darker fill and yellow border while focus
                // is 0.
                if (editRow == 0) {
                    graphics.setColor(0xAAAAAA);
                } else {
                    graphics.setColor(0xCCCCCC);
                }
                graphics.fillRect(70, 70, 100, 16);

                if (editRow == 0) {
                    graphics.setColor(0xFFFF00);
                } else {
                    graphics.setColor(0x000000);
                }
                graphics.drawRect(70, 70, 100, 16);

                // The label is centred inside the 100x16 box, which spans x 70 to 170, at y 71.
                if (editHuman) {
                    textRenderer.drawString(graphics, fonts[1], ResourceTable.humanText, 120, 71, 65536, 0xFF000000);
                } else {
                    textRenderer.drawString(graphics, fonts[1], ResourceTable.computerText, 120, 71, 65536, 0xFF000000);
                }

                if (editRow == 0) {
                    drawImage(graphics, arrowImage, 75, 84, 5, 10, Sprite.TRANS_NONE, 65, 72, Graphics.TOP | Graphics.LEFT);
                    drawImage(graphics, arrowImage, 69, 84, 5, 10, Sprite.TRANS_NONE, 171, 72, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawString(graphics, fonts[3], ResourceTable.nameLabel, 120, 100, 65536, -1);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarLabel, 120, 150, 65536, -1);

                if (editRow == 2) {
                    graphics.setColor(0xAAAAAA);
                } else {
                    graphics.setColor(0xCCCCCC);
                }
                graphics.fillRect(90, 170, 60, 77);

                if (editRow == 2) {
                    graphics.setColor(0xFFFF00);
                } else {
                    graphics.setColor(0x000000);
                }
                graphics.drawRect(90, 170, 60, 77);

                if (editRow == 2) {
                    drawImage(graphics, arrowImage, 75, 84, 5, 10, Sprite.TRANS_NONE, 85, 200, Graphics.TOP | Graphics.LEFT);
                    drawImage(graphics, arrowImage, 69, 84, 5, 10, Sprite.TRANS_NONE, 151, 200, Graphics.TOP | Graphics.LEFT);
                }

                // The avatar region here is 65 px wide, drawn at (89,171) inside the 60x77 box
                // outlined at y 170.
                if (seatAvatars[0] != null) {
                    drawImage(graphics, seatAvatars[0], 0, 0, 65, 75, Sprite.TRANS_NONE, 89, 171, Graphics.TOP | Graphics.LEFT);
                } else if (defaultAvatar != null) {
                    drawImage(graphics, defaultAvatar, 0, 0, 65, 75, Sprite.TRANS_NONE, 89, 171, Graphics.TOP | Graphics.LEFT);
                }

                // Draw SoftKeys
                drawSoftKeys();
                break;
            case 15:
                drawBackground();
                drawBackgroundCards();

                // The list is moved 27 px down and restored before the soft keys.
                graphics.translate(0, 27);

                if (listBox != null) {
                    listBox.paint(graphics);
                }

                graphics.translate(0, -27);
                drawSoftKeys();
                break;
            case 16:
                drawBackground();
                drawBackgroundCards();

                graphics.translate(0, 18);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.targetTitle, 120, 50, 65536, -1);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.targetLine1, 120, 69, 65536, -1);
                textRenderer.drawString(graphics, fonts[3], ResourceTable.targetLine2, 120, 80, 65536, -1);
                graphics.translate(0, -18);

                graphics.translate(0, 65);
                graphics.setColor(0x0080FF);
                graphics.fillRect(90, 90, 60, 20);
                graphics.setColor(0x000000);
                graphics.drawRect(90, 90, 60, 20);
                // All of this block is shifted 65 px down, so the value box actually sits at y 155
                // to 175.
                textRenderer.drawString(graphics, fonts[3], Integer.toString(targetScore), 120, 92, 65536, -1);

                // Arrows only where the value can still change
                if (targetIndex > 0) {
                    // The markers sit at x 85 and 151, beside the 60 px box that starts at x 90.
                    drawImage(graphics, arrowImage, 75, 84, 5, 10, Sprite.TRANS_NONE, 85, 95, Graphics.TOP | Graphics.LEFT);
                }
                if (targetIndex < 6) {
                    drawImage(graphics, arrowImage, 69, 84, 5, 10, Sprite.TRANS_NONE, 151, 95, Graphics.TOP | Graphics.LEFT);
                }
                graphics.translate(0, -65);

                drawSoftKeys();
                break;
            // The avatar box is always drawn with focus colours and both markers. The 30 px shift
            // covers the box and its captions only.
            case 23:
                drawBackground();

                textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarTitle, 120, 65, 65536, -1);
                graphics.translate(0, 30);

                graphics.setColor(0xAAAAAA);
                graphics.fillRect(91, 87, 60, 77);
                graphics.setColor(0xFFFF00);
                graphics.drawRect(91, 87, 60, 77);

                drawImage(graphics, arrowImage, 75, 84, 5, 10, Sprite.TRANS_NONE, 86, 120, Graphics.TOP | Graphics.LEFT);
                drawImage(graphics, arrowImage, 69, 84, 5, 10, Sprite.TRANS_NONE, 152, 120, Graphics.TOP | Graphics.LEFT);

                // A loaded avatar is captioned from the avatarIndex row; the fallback uses
                // row 0.
                if (seatAvatars[0] != null) {
                    drawImage(graphics, seatAvatars[0], 0, 0, 65, 75, Sprite.TRANS_NONE, 89, 88, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarCaptions[avatarIndex][0], 120,
                            195, 65536, -1);
                    textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarCaptions[avatarIndex][1], 120,
                            210, 65536, -1);
                } else if (defaultAvatar != null) {
                    drawImage(graphics, defaultAvatar, 0, 0, 65, 75, Sprite.TRANS_NONE, 89, 88, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarCaptions[0][0], 120, 195, 65536, -1);
                    textRenderer.drawString(graphics, fonts[3], ResourceTable.avatarCaptions[0][1], 120, 210, 65536, -1);
                }

                graphics.translate(0, -30);

                drawSoftKeys();
                break;
            case 26:
                drawBackground();
                drawBackgroundCards();

                // The list is moved 26 px down and restored before the soft keys.
                graphics.translate(0, 26);

                if (listBox != null) {
                    listBox.paint(graphics);
                }

                graphics.translate(0, -26);
                drawSoftKeys();
                break;
            // A black fill then the full overlay image and soft keys, all skipped while
            // overlayImage is null.
            case 27:
                try {
                    if (overlayImage != null) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, width, height);
                        graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawSoftKeys();
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
            }

            // Without a popup, the frame ends here.
            if (!popupOpen) {
                return;
            }

            // A failure inside the popup returns at once, skipping the rest of the popup text and
            // the advance call.
            try {
                // Called first so the popup texts land on top of whatever it draws.
                drawDialogPanel();

                // Both calls run every frame with caption, the second leaving 0 as the last value
                // set before drawing.
                fonts[3].measure(caption, 16777216);
                fonts[3].measure(caption, 0);

                // The title is at y 73, and the optional lines follow 15 px apart at 106, 121 and
                // 136, each skipped when null.
                textRenderer.drawString(graphics, fonts[3], caption, 120, 73, 16842752, -1);

                if (popupLine1 != null) {
                    textRenderer.drawString(graphics, fonts[3], popupLine1, 120, 106, 65536, -1);
                }

                if (popupLine2 != null) {
                    textRenderer.drawString(graphics, fonts[3], popupLine2, 120, 121, 65536, -1);
                }
                if (popupLine3 != null) {
                    textRenderer.drawString(graphics, fonts[3], popupLine3, 120, 136, 65536, -1);
                }

                drawSoftKeys();
                // Runs after the popup is fully drawn, once per frame for as long as popupOpen stays
                // true.
                setSoftKeys(popupLeftKey, popupRightKey);
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
        }
    }

	/*
	 * Draws the card-table screen and saves and loads game state for an Uno game built on
	 * app.GameScreen. Options and player data are each kept as a single record in their own
	 * RecordStore. Each record is written and read field by field with Data streams, so every save
	 * method and its load method must keep exactly the same field order. setupGame builds the options
	 * ListBox, fills the player slots from the loaded names, levels and active flags, picks the first
	 * active seat, and wakes the game thread. setButtonLabel turns a status id into the button label,
	 * and uses config texts whenever resources is set.
	 */


    private boolean dialogFinished;
    private RecordStore playerStore;
    private RecordStore optionStore;
    private String buttonLabel;
    private Image reverseFrame;
    /**
     * Four card-back frames; drawBackgroundCards draws a prefix of this array whose length depends
     * on animStep.
     */
    private Image[] backCardImages = new Image[4];
    private int humanSeat;
    /**
     * Advanced by animateFlip and read by drawBackgroundCards to decide how many card backs
     * appear.
     */
    private int animStep = 0;

    private void drawDialogPanel()
  {
    drawImageRegion(graphics, dialogBackground, 0, 0, 236, 130, Sprite.TRANS_NONE, 2, 70, Graphics.TOP | Graphics.LEFT);
  }

private void animateFlip()
  {
        // The sequence is repaint, step to 1, repaint, pause, step to 2, repaint, pause, step to
        // 3, repaint. Starting from 0, each frame shows one more card back, and animStep ends
        // three higher. An interrupted sleep only shortens the pause.
        repaintNow(true);
        animStep++;
        repaintNow(true);
        try
        {
          Thread.sleep(50L); } catch (InterruptedException ie) {
        }
        animStep++;
        repaintNow(true);
        try
        {
          Thread.sleep(50L); } catch (InterruptedException ie) {
        }
        animStep++;
        repaintNow(true);
  }

  private void drawBackgroundCards()
  {
       // Draws indices 0 through animStep+1, so animStep 0 shows two card backs and animStep 2
       // or more shows all four. Each card has its own try, so a failure on one card is printed
       // and the loop moves on.
       for(int i=0;i<=animStep+1 && i<backCardImages.length;i++)
            { try {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so 183,231 is the image's
                // top-left corner.
                graphics.drawImage(backCardImages[i], 183, 231, Graphics.TOP | Graphics.LEFT); }
            catch(Exception ex) {
                System.out.println("DrawBachgroundCardsImage" + ex);
            }
            }
  }


  private void drawBackground()
  {
        isTrial = false;
        // The background image is optional; the coloured slab and strip below are drawn either
        // way.
        if (backgroundImage != null)
        {
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
        int slab_y = 47;
    // 0xFF000000 plus 214<<16 plus 24<<8 plus 49 gives an opaque colour with red 214, green 24 and
    // blue 49.
    graphics.setColor(-16777216 + (214 << 16) + 6144 + 49);
        // The slab covers y 47 to 320 across the full width. The strip below it starts at 340 and
        // is 12 pixels high.
        graphics.fillRect(0, slab_y, width, 273);
        graphics.setColor(-2746319);
        graphics.fillRect(0, 340, width, 12);
  }

private boolean loadOptions()
  {
     byte[] rec = null;
    // Defaults are set before the store is opened, so a missing store leaves option values 0, the
    // flag false and startChoice 2. A read failure keeps whatever fields were already read.
    AppSettings.soundLevel = 0;
        vibrationOn = false;
        defaultState = 0;
    startChoice = 2;
    try
    {
            // With createIfNecessary false, opening a store that does not exist throws, so the
            // first run falls through and returns false.
            optionStore = RecordStore.openRecordStore("SaveOptions", false);
      rec = optionStore.getRecord(1);
      optionStore.closeRecordStore();
      DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(rec, 0, rec.length));
            AppSettings.soundLevel = inputStream.readByte();
            vibrationOn = inputStream.readBoolean();
            defaultState = inputStream.readByte();
      startChoice = inputStream.readByte();
            targetIndex = inputStream.readByte();
            // targetScore is derived rather than stored; the saved byte is only the index into
            // targetScores.
            targetScore = targetScores[targetIndex];
            sortModes[0] = inputStream.readByte();
      inputStream.close();
      return true;
    }
    catch (Exception ex)
    {
    }
    return false;
  }

private boolean saveOptions(boolean exitOnFinished)
  {
    try
    {
            // Passing true creates the store on the first save, so loadOptions can find it later.
            optionStore = RecordStore.openRecordStore("SaveOptions", true);
      ByteArrayOutputStream stream=new ByteArrayOutputStream();
      DataOutputStream outputStream =new DataOutputStream(stream);
            outputStream.writeByte((byte)AppSettings.soundLevel);
            outputStream.writeBoolean(vibrationOn);
            outputStream.writeByte((byte)defaultState);
      outputStream.writeByte((byte)startChoice);
            outputStream.writeByte((byte)targetIndex);
            outputStream.writeByte((byte)sortModes[0]);
      outputStream.close();
            byte[] rec = stream.toByteArray();

      // In a fresh store the first added record gets id 1, so later saves can overwrite record 1
      // in place.
      if (optionStore.getNumRecords() == 0)
      {
        optionStore.addRecord(rec, 0, rec.length);
      }
      else
      {
        optionStore.setRecord(1, rec, 0, rec.length);
      }
            optionStore.closeRecordStore();
      return true;
    }
    catch (Exception ex)
    {
      try
      {
        // Closing is attempted again after a failure; it can itself fail, for example when the
        // open failed, and that is ignored.
        optionStore.closeRecordStore();
      }
      catch (Exception ex2)
      {
      }
      return false;
    }
  }

    private boolean loadPlayer()
  {
    try
    {
            playerStore = RecordStore.openRecordStore("SavePlayer", false);
            byte[] rec = playerStore.getRecord(1);
            playerStore.closeRecordStore();
      DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(rec, 0, rec.length));
            // Seat 0 is read separately because its name may be the ResourceTable.noPlayerName
            // marker. The marker becomes null in playerNames, but playerName keeps the raw string.
            playerNames[0] = inputStream.readUTF();
            playerName = playerNames[0];
            if (playerNames[0].equals(ResourceTable.noPlayerName)) {
               playerNames[0] = null;
            }
            playerAvatars[0] = inputStream.readByte();
            ownAvatar = playerAvatars[0];
            // Seats 1 to 3 follow as name and level pairs, in the same order savePlayer writes
            // them.
            for (int i = 1; i < 4; i++)
            {
                playerNames[i] = inputStream.readUTF();
                playerAvatars[i] = inputStream.readByte();
            }
            // The eight ints follow in a fixed order that must match savePlayer exactly.
            playedGames = inputStream.readInt();

            wonGames = inputStream.readInt();

            playedRounds = inputStream.readInt();

            wonRounds = inputStream.readInt();

            totalPoints = inputStream.readInt();

            resultCode = inputStream.readInt();

            highScore = inputStream.readInt();

            bestTime = inputStream.readInt();

      inputStream.close();
      return true;
    }
    catch (Exception ex)
    {
    }
    return false;
  }

private boolean savePlayer()
  {
    // While playingAsGuest, nothing is written and the store is not touched.
    if (playingAsGuest) return false;
    try
    {
            playerStore = RecordStore.openRecordStore("SavePlayer", true);
            ByteArrayOutputStream stream=new ByteArrayOutputStream();
      DataOutputStream outputStream =new DataOutputStream(stream);
            // writeUTF cannot take null, so an empty seat 0 is stored as the noPlayerName marker
            // that loadPlayer turns back into null.
            outputStream.writeUTF(playerNames[0] == null ? ResourceTable.noPlayerName : playerNames[0]);
            outputStream.writeByte(playerAvatars[0]);
            for (int i = 1; i < 4; i++)
            {
                // Seats 1 to 3 are written as they are, with no null substitution.
                outputStream.writeUTF(playerNames[i]);
                outputStream.writeByte(playerAvatars[i]);
            }

            outputStream.writeInt(playedGames);

            outputStream.writeInt(wonGames);

            outputStream.writeInt(playedRounds);
            outputStream.writeInt(wonRounds);
            outputStream.writeInt(totalPoints);
            outputStream.writeInt(resultCode);

            outputStream.writeInt(highScore);

            outputStream.writeInt(bestTime);

      outputStream.close();
            byte[] rec = stream.toByteArray();

            if (playerStore.getNumRecords() == 0)
      {
                playerStore.addRecord(rec, 0, rec.length);
      }
      else
      {
                playerStore.setRecord(1, rec, 0, rec.length);
      }
            playerStore.closeRecordStore();
      return true;
    }
    catch (Exception ex)
    {
      try
      {
                playerStore.closeRecordStore();
      }
      catch (Exception ex2)
      {
      }
      return false;
    }
  }

private void setupGame()
  {
    // Collecting garbage before measuring makes memorySamples[2] reflect live memory rather than
    // uncollected garbage.
    System.gc();
    memorySamples[2] = runtime.freeMemory();
    try
    {
      clearAvatars();
      System.gc();

        resetFlags();

        listBox = null;

        int size;
            final int[] ids = new int[4];
        String[][] list;

        // list holds up to four option lists, and ids maps each list position to an option id.
        // When the first option is disabled, everything shifts up by one: position 0 holds id 1
        // and size ends at 3 instead of 4.
        list = new String[4][];
            size = 0;

            // the first option list is only offered when it is enabled
            if (AppSettings.soundAvailable)
      {
                list[0] = ResourceTable.soundChoices;
                size++;
                ids[0] = 0;
      }

            list[size] = ResourceTable.animationChoices;
            ids[size++] = 1;

            list[size] = ResourceTable.keysItem;
            ids[size++] = 2;
            list[size] = ResourceTable.quitItem;
            ids[size++] = 3;

            listBox = new ListBox(size, list, ids, fonts[3], textRenderer, 30, 98, 180, 180, true, 1, -1, -6908266, -16777216);
        listBox.highlight(true, -256);                  //color setting
        listBox.rowGap = 3;

            // Positions depend on whether the first option is shown, so values are located by id
            // through indexOf rather than by fixed index.
            int id = listBox.indexOfId(0);
            if (AppSettings.soundAvailable)
      {
                listBox.subRow[id] = AppSettings.soundLevel;
      }

            id = listBox.indexOfId(1);
            listBox.subRow[id] = defaultState;
            menuOpen = false;
            animating = true;

            // -1 means no active seat has been found yet, so only the lowest active index becomes
            // the starting seat and initTurnOrder runs once.
            currentSeat = -1;
            int active = 0;
            for (id = 0; id < 4; id++)
      {

                tableSeats[id].reset(1, baseName(playerNames[id]), playerAvatars[id], playerHuman[id]);
                if (playerHuman[id])
        {
          active++;
                    // the first active seat starts the game
                    if (currentSeat < 0)
          {
                        currentSeat = (byte) id;

            initTurnOrder();
          }
        }
            }

            matchStarted = false;
            // Play needs at least two active seats; with one or none, handCovered stays false.
            if (active > 1)
            handCovered = true;
            else
            handCovered = false;

        // If no seat is active, lastActiveSeat stays -1.
        lastActiveSeat = currentSeat;
        activeCount = active;
            turnMeterShown = false;
            choosingColor = false;
            mode = 0;

            dirty = false;
            resetRound();
            setSoftKeys(-1, -1);
            repaintNow(true);

            dealt = true;
            // hostHands mirrors each slot's name, level and active flag from tableSeats as
            // just set up.
            for (int i = 0; i < 4; i++)
              hostHands[i].reset(1, tableSeats[i].label,
                                        tableSeats[i].avatarId, tableSeats[i].isHuman);

            humanSeat = 0;
            stepDelay = 0;

            nextStep = 1;

            // A pending saved game is loaded over the fresh setup and counts as one game played.
            if (resumeSaved)
            {
                loadGame();
                stepDelay = 1;
            }

          // The thread is woken only after all state is ready. Any throwable raised earlier skips
          // it, and only the final collection runs.
          wakeThread();
        }
        catch (Throwable thr)
    {
    }
    System.gc();

  }

private void setButtonLabel(int id)
   {
        // Ids 0, 2, 3 and 4 use the config texts when resources is set. Otherwise they read
        // menuLabels for the selected list id, at columns 0, 1, 6 and 7 respectively. The
        // remaining ids always use fixed texts.
        switch (id)
        {
            case 0x0:
               if (resources != null)
                   buttonLabel = ResourceTable.statusText0;
               else
                   buttonLabel = MenuScreen.menuLabels[listBox.selectedId()][0];
               break;

            case 0x1:
             buttonLabel = ResourceTable.statusText1;
                break;

            case 0x2:
            if (resources != null)
             buttonLabel = ResourceTable.statusText2;
            else
                buttonLabel = MenuScreen.menuLabels[listBox.selectedId()][1];
           break;

          case 0x3:
            if (resources != null)
             buttonLabel = ResourceTable.statusText3;
            else
                buttonLabel = MenuScreen.menuLabels[listBox.selectedId()][6];
         break;


           case 0x4:
            if (resources != null)
             buttonLabel = ResourceTable.statusText4;
            else
                buttonLabel = MenuScreen.menuLabels[listBox.selectedId()][7];
         break;


            case 0x5:
                buttonLabel = ResourceTable.statusText5;
                break;

            case 0x6:
                buttonLabel = ResourceTable.statusText6;
                break;

            case 0x7:
                buttonLabel = ResourceTable.statusText7;
                break;

            case 0x8:
                buttonLabel = ResourceTable.statusText8;
                break;

            case 0x9:
                buttonLabel = ResourceTable.statusText9;
                break;

            case 0xa:
                buttonLabel = ResourceTable.statusText10;
                break;

            case 0xb:
                buttonLabel = ResourceTable.statusText11;
                break;

            case 0xc:
                buttonLabel = ResourceTable.statusText12;
                break;

            case 0xd:
                // Id 13 clears the label to a single space rather than an empty string.
                buttonLabel = " ";
                break;

            default:
                // Any id outside 0 to 13 produces the fixed label "OOPS".
                buttonLabel = "OOPS";
                break;
        }
    }

	/*
	 * Paints one complete frame of a four-seat card table onto the inherited graphics context, drawing
	 * in a fixed back-to-front order. The layers are the background and fixed sprites, the three
	 * opponents, an optional meter, the local player's seat and a six-card window of their hand, the
	 * draw and discard piles, and then whichever dialog flags are set. Screen placement comes from the
	 * CardData coordinate tables, which are indexed by screen position; player data comes from the
	 * profiles array, which is indexed by seat. Other code sets the table state in fields, and
	 * paintGame only reads it, except that it clamps turnTicksLeft and rewrites shownCard and
	 * getReadyDrawn. The frame ends by passing a pair of chosen values to setSoftKeys and drawing
	 * the color buttons, unless the menu is open.
	 */
	/**
	 * Keeps the whole table state in fields that paintGame reads every frame, so a change made by any
	 * handler shows up on the next paint.
	 */

    private Image img;
    private boolean adjusted;
    private int itemCount;
    private String generatedString;
    private String name;
    private String cardName = "";
    private boolean loadInProgress;
    private String info;
    private int cursorPos;
    private Image menuImage;
    private Image picture;
    private StringBuffer sb;
    private int dealCount;
    private int dealTimer;
    private int dealSeat;
    /**
     * Scratch value for whichever card is being drawn; the hand, the offered-card dialogs and the
     * penalty dialog all overwrite it during a paint.
     */
    private byte shownCard;
    /**
     * Set from isCardPlayable for the selected card even when the hand is hidden. Its value then
     * decides whether the selected card is raised and which first cursor value is used.
     */
    private int shownCardType;
    private int scrollStep;
    private int scrollTarget;
    private int menuCount;
    private int keyCode;
    private int keyRepeat;
    private int keyDelay;
    private int animTimer;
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
    private int gcCounter;
    /**
     * Counts calls to planTurn; only the first call sets menuLocked, which planTurn clears again before
     * it returns from a normal turn.
    */
    private int turnsPlanned = 0;

    /**
     * leftButton and rightButton collect the pair passed to setSoftKeys, starting at -1 each. Each section that
     * needs other values assigns them, so the last assignment in paint order wins. For example,
     * during the local turn in phase 3 with a type-0 card and turnMoves[0] not 5, the hand
     * sets -1 and 10; an open penalty dialog then sets leftButton to 0, giving 0 and 10.
     */
    private void paintGame() {
        int leftButton = -1;
        int rightButton = -1;
        // Collects garbage first so that the free-memory reading stored in memorySamples[3] reflects
        // memory after collection. This runs every frame, before the background check.
        System.gc();
        memorySamples[3] = runtime.freeMemory();
        // Without the background nothing is drawn, and setSoftKeys and drawSoftKeys are not
        // called for this frame.
        if (backgroundImage == null) {
            return;
        }
        // Any exception from here on silently ends the frame. Everything after the failing call,
        // including setSoftKeys and the color buttons, is skipped.
        try {
            // Tiles an 8-pixel-wide strip across the 240-pixel width: 30 copies at x = 0, 8, …,
            // 232.
            for (int x = 0; x < 240; x += 8) {
                GameScreen.drawImage(this.graphics, this.backgroundImage, 0, 0, 8, 320, Sprite.TRANS_NONE, x, 0, Graphics.TOP | Graphics.LEFT);
            }
            GameScreen.drawImage(this.graphics, this.arrowImage, 0, 68, 50, 12, Sprite.TRANS_NONE, 8, 150, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImage(this.graphics, this.arrowImage, 0, 0, 36, 27, Sprite.TRANS_NONE, 195, 147, Graphics.TOP | Graphics.LEFT);
            GameScreen.drawImage(this.graphics, this.arrowImage, 81, 0, 29, 52, Sprite.TRANS_NONE, 211, 213, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawImage(this.markerIcon, 33, 153, Graphics.TOP | Graphics.HCENTER);
            this.graphics.drawImage(this.arrowIcon, 213, 152, Graphics.TOP | Graphics.HCENTER);
            this.graphics.drawImage(this.deckIcon, 226, 233, Graphics.TOP | Graphics.HCENTER);
            this.graphics.drawImage(this.discardIcon, 226, 257, Graphics.TOP | Graphics.HCENTER);
            if (lastCardCalled == 1) {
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
                if (tableSeats[slot] != null && tableSeats[slot].limit > 0) {
                    super.fonts[0].color = -1;
                    // i indexes the coordinate tables by screen position, while slot indexes the
                    // per-seat arrays.
                    int avatarLeft = CardData.avatarX[i];
                    int avatarTop = CardData.avatarY[i];
                    // A seat uses its own image if it has one, otherwise the shared template. On
                    // the active seat, a highlight image is drawn first so that it sits
                    // underneath.
                    if (seatAvatars[slot] != null) {
                        if (activeSlot == slot) {
                            GameScreen.drawImage(super.graphics, avatarImages[seatAvatarIds[slot]], 0, 0, 65, 75, Sprite.TRANS_NONE, avatarLeft, avatarTop, Graphics.TOP | Graphics.LEFT);
                        }
                        GameScreen.drawImage(super.graphics, seatAvatars[slot], 0, 0, 65, 75, Sprite.TRANS_NONE, avatarLeft, avatarTop, Graphics.TOP | Graphics.LEFT);
                    } else if (defaultAvatar != null) {
                        if (activeSlot == slot) {
                            GameScreen.drawImage(super.graphics, avatarImages[0], 0, 0, 65, 75, Sprite.TRANS_NONE, avatarLeft, avatarTop, Graphics.TOP | Graphics.LEFT);
                        }
                        GameScreen.drawImage(super.graphics, defaultAvatar, 0, 0, 65, 75, Sprite.TRANS_NONE, avatarLeft, avatarTop, Graphics.TOP | Graphics.LEFT);
                    }
                    int fanCards;
                    // The real hand size is kept for the label before fanCards is clamped, so the
                    // number stays correct even when the drawn fan is capped.
                    int handSize = fanCards = tableSeats[slot].handCount;
                    if (fanCards > 0) {
                        // The fan grows 2 pixels per card up to 17 cards. For example, 5 cards
                        // give a width of 14 + 2·4 = 22, and 20 cards are capped at 17, giving 46.
                        if (fanCards > 17) { fanCards = 17; }
                        int blockW = 14 + 2 * (fanCards - 1);
                        // Subtracting half the width centres the fan on badgeX.
                        int fanX = CardData.badgeX[i] - blockW / 2;
                        int fanY = CardData.badgeY[i];
                        GameScreen.drawImage(super.graphics, arrowImage, 0, 80, blockW, 24, Sprite.TRANS_NONE, fanX, fanY, Graphics.TOP | Graphics.LEFT);
                        // The active seat's fan gets a green outline of the same size.
                        if (activeSlot == slot) {
                            super.graphics.setColor(0x00ff00);
                            super.graphics.drawRect(fanX, fanY, blockW, 24);
                        }
                        // The 18-pixel icon is placed 9 pixels left of centre, so it centres on
                        // badgeX. The count text is then drawn 13 pixels below the fan's top.
                        int iconX = CardData.badgeX[i] - 9;
                        fanY += 11;
                        GameScreen.drawImage(super.graphics, arrowImage, 44, 6, 18, 15, Sprite.TRANS_NONE, iconX, fanY, Graphics.TOP | Graphics.LEFT);
                        fanY += 2;
                        super.fonts[0].color = -16777216;
                        super.textRenderer.drawString(super.graphics, super.fonts[0], Integer.toString(handSize), iconX + 9, fanY, 65536);
                    }
                    int plateX = CardData.plateX[i];
                    int plateY = CardData.plateY[i];
                    int srcY = 27;
                    int color = -1;
                    // The active seat's plate uses sprite row 41 and a different text color from
                    // the default row 27.
                    if (activeSlot == slot) {
                        srcY = 41;
                        color = -16777216;
                    }
                    // Plates sit 13 pixels higher than the rest of the seat; the shift is undone
                    // right after the text is drawn.
                    super.graphics.translate(0, -13);
                    GameScreen.drawImage(super.graphics, arrowImage, 0, srcY, 60, 14, Sprite.TRANS_NONE, plateX, plateY, Graphics.TOP | Graphics.LEFT);
                    int textY = CardData.plateTextY[i];
                    if (showTotals == 1) {
                        super.textRenderer.drawString(super.graphics, super.fonts[0], Integer.toString(tableSeats[slot].gameScore), plateX + 30, textY, 65536, color);
                    } else {
                        super.textRenderer.drawString(super.graphics, super.fonts[0], labels[slot], plateX + 30, textY, 65536, color);
                    }
                    super.graphics.translate(0, 13);
                }
            }
            super.graphics.translate(0, -10);
            // The meter frame is 50 pixels tall starting at y 213. Segments are stacked upward
            // from y 259, 4 pixels apart, so the twelfth segment sits at 259 − 44 = 215, still
            // inside the frame.
            if (turnMeterShown) {
                GameScreen.drawImage(super.graphics, arrowImage, 68, 29, 11, 50, Sprite.TRANS_NONE, 184, 213, Graphics.TOP | Graphics.LEFT);
                int segmentY = 259;
                // Writes the clamp back into the field, so turnTicksLeft stays at most 12 after any
                // paint.
                if (turnTicksLeft > 12) { turnTicksLeft = 12; }
                if (turnTicksLeft > 0) {
                    int segmentRow;
                    // turnMeterStyle 1 picks segment sprite row 79; any other value picks row 26.
                    if (turnMeterStyle == 1) {
                        segmentRow = 79;
                    } else {
                        segmentRow = 26;
                    }
                    for (int i = 0; i < turnTicksLeft; i++) {
                        GameScreen.drawImage(super.graphics, arrowImage, 68, segmentRow, 9, 3, Sprite.TRANS_NONE, 185, segmentY, Graphics.TOP | Graphics.LEFT);
                        segmentY -= 4;
                    }
                }
            }

            // the local player's seat and hand
            super.graphics.translate(0, 30);
            byte seat = currentSeat;
            if (tableSeats[seat] != null) {
                int avatarLeft = CardData.avatarX[3];
                int avatarTop = CardData.avatarY[3];
                // The local avatar is cut from x 4 and is 61 pixels wide, trimming the leftmost 4
                // columns of the 65-pixel image.
                if (seatAvatars[seat] != null) {
                    if (activeSlot == seat) {
                        GameScreen.drawImage(super.graphics, avatarImages[seatAvatarIds[seat]], 4, 0, 61, 75, Sprite.TRANS_NONE, avatarLeft, avatarTop, Graphics.TOP | Graphics.LEFT);
                    }
                    GameScreen.drawImage(super.graphics, seatAvatars[seat], 4, 0, 61, 75, Sprite.TRANS_NONE, avatarLeft, avatarTop, Graphics.TOP | Graphics.LEFT);
                } else if (defaultAvatar != null) {
                    if (activeSlot == seat) {
                        GameScreen.drawImage(super.graphics, avatarImages[0], 4, 0, 61, 75, Sprite.TRANS_NONE, avatarLeft, avatarTop, Graphics.TOP | Graphics.LEFT);
                    }
                    GameScreen.drawImage(super.graphics, defaultAvatar, 4, 0, 61, 75, Sprite.TRANS_NONE, avatarLeft, avatarTop, Graphics.TOP | Graphics.LEFT);
                }
                int plateX = CardData.plateX[3];
                int plateY = CardData.plateY[3];
                int srcY = 27;
                int color = -1;
                if (activeSlot == seat) {
                    srcY = 41;
                    color = -16777216;
                }
                GameScreen.drawImage(super.graphics, arrowImage, 0, srcY, 60, 14, Sprite.TRANS_NONE, plateX, plateY, Graphics.TOP | Graphics.LEFT);
                int textY = CardData.plateTextY[3];
                if (showTotals == 1) {
                    super.textRenderer.drawString(super.graphics, super.fonts[0], Integer.toString(tableSeats[seat].gameScore), plateX + 30, textY, 65536, color);
                } else {
                    super.textRenderer.drawString(super.graphics, super.fonts[0], labels[seat], plateX + 30, textY, 65536, color);
                }
                // The panel behind the hand uses brighter colors while it is the local player's
                // turn.
                if (activeSlot == currentSeat) {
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
                GameScreen.drawImage(super.graphics, arrowImage, 70, 21, 7, 5, Sprite.TRANS_NONE, 114, 180, Graphics.TOP | Graphics.LEFT);
                super.textRenderer.drawString(super.graphics, super.fonts[1], Integer.toString(tableSeats[currentSeat].gameScore), 226, 212, 65536, -1);
                int count = tableSeats[seat].handCount;
                super.textRenderer.drawString(super.graphics, super.fonts[1], Integer.toString(count), 226, 185, 65536, -16777216);
                // Holds the hand array's monitor while indices are read, so any code that
                // synchronizes on the same array cannot change it mid-draw.
                synchronized (tableSeats[seat].handCards) {
                    // Screen slots 0 to 5 show cards cursor−2 through cursor+3, each drawn
                    // only if its index is in range. For example, with 4 cards and cursor 1,
                    // slots 1 to 4 show cards 0 to 3 and slots 0 and 5 stay empty. cursor must
                    // be below the hand size here, because the selected card is read without an
                    // upper-bound check.
                    if (count > 0) {
                        if (cursor > 1) {
                            shownCard = tableSeats[seat].handCards[cursor - 2];
                            if (handCovered) { shownCard = 0; }
                            drawCardSprite(shownCard, CardData.handX[0], CardData.handY[0], 0);
                        }
                        if (cursor > 0) {
                            shownCard = tableSeats[seat].handCards[cursor - 1];
                            if (handCovered) { shownCard = 0; }
                            drawCardSprite(shownCard, CardData.handX[1], CardData.handY[1], 0);
                        }
                        if (cursor >= 0) {
                            shownCard = tableSeats[seat].handCards[cursor];
                            shownCardType = isCardPlayable(shownCard);
                            if (handCovered) {
                                drawCardSprite(0, CardData.handX[2], CardData.handY[2], 0);
                            } else if (lastMessageType == 3 && shownCardType == 1 && activeSlot == currentSeat) {
                                drawCardSprite(shownCard, CardData.handX[2], CardData.handY[2] - 10, 0);
                            } else {
                                drawCardSprite(shownCard, CardData.handX[2], CardData.handY[2], 0);
                            }
                        }
                        // Chooses the cursor pair from the selected card. Type 0 gives a first
                        // value of -1, and any other type gives 9. turnMoves[0] == 5 gives
                        // a second value of 8, and anything else gives 10.
                        if (lastMessageType == 3 && activeSlot == currentSeat) {
                            if (shownCardType == 0) {
                                if (turnMoves[0] == 5) {
                                    leftButton = -1; rightButton = 8;
                                } else {
                                    leftButton = -1; rightButton = 10;
                                }
                            } else if (turnMoves[0] == 5) {
                                leftButton = 9; rightButton = 8;
                            } else {
                                leftButton = 9; rightButton = 10;
                            }
                        }
                        if (cursor + 1 < tableSeats[seat].handCount) {
                            shownCard = tableSeats[seat].handCards[cursor + 1];
                            if (handCovered) { shownCard = 0; }
                            drawCardSprite(shownCard, CardData.handX[3], CardData.handY[3], 0);
                        }
                        if (cursor + 2 < tableSeats[seat].handCount) {
                            shownCard = tableSeats[seat].handCards[cursor + 2];
                            if (handCovered) { shownCard = 0; }
                            drawCardSprite(shownCard, CardData.handX[4], CardData.handY[4], 0);
                        }
                        if (cursor + 3 < tableSeats[seat].handCount) {
                            shownCard = tableSeats[seat].handCards[cursor + 3];
                            if (handCovered) { shownCard = 0; }
                            drawCardSprite(shownCard, CardData.handX[5], CardData.handY[5], 14);
                        }
                    }
                    // The left arrow appears when cards exist before the selection; the right
                    // arrow appears when the selection is not the last card.
                    if (cursor > 0) {
                        GameScreen.drawImage(super.graphics, arrowImage, 75, 84, 5, 10, Sprite.TRANS_NONE, 69, 202, Graphics.TOP | Graphics.LEFT);
                    }
                    if (cursor < tableSeats[seat].handCount - 1) {
                        GameScreen.drawImage(super.graphics, arrowImage, 69, 84, 5, 10, Sprite.TRANS_NONE, 166, 202, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            super.graphics.translate(0, -30);

            // draw pile, discard pile and direction
            super.graphics.translate(0, 20);
            int counter;
            // Draws one to four face-down cards offset 2 pixels apart as the count passes 0, 20,
            // 40 and 80. For example, a cardCount of 50 gives 58, which draws three cards.
            if ((counter = 108 - cardCount) > 0) {
                drawCardSprite(0, 74, 118, 0);
                if (counter > 20) {
                    drawCardSprite(0, 76, 118, 0);
                    if (counter > 40) {
                        drawCardSprite(0, 78, 118, 0);
                        if (counter > 80) {
                            drawCardSprite(0, 80, 118, 0);
                        }
                    }
                }
            }
            if (currentCard > 0) {
                drawCardSprite(currentCard, 138, 118, 0);
            }
            if (playDirection == 0) {
                GameScreen.drawImage(super.graphics, arrowImage, 67, 9, 14, 11, Sprite.TRANS_NONE, 11, 130, Graphics.TOP | Graphics.LEFT);
            } else {
                GameScreen.drawImage(super.graphics, arrowImage, 67, 0, 14, 9, Sprite.TRANS_NONE, 42, 131, Graphics.TOP | Graphics.LEFT);
            }
            // The marker reuses the 14×24 sprite region that a one-card hand fan uses.
            if (cardMoving) {
                GameScreen.drawImage(super.graphics, arrowImage, 0, 80, 14, 24, Sprite.TRANS_NONE, animX, animY, Graphics.TOP | Graphics.LEFT);
            }
            super.graphics.translate(0, -20);
            // Unlike the avatars, the label position is looked up by the seat number in lastPlayer,
            // and ruleKind picks the sprite source.
            if (seatBadgeShown) {
                byte owner = lastPlayer;
                int ix = CardData.labelX[owner];
                int iy = CardData.labelY[owner];
                int srcX = CardData.labelSrcX[ruleKind];
                int srcY = CardData.labelSrcY[ruleKind];
                if (labelImage != null) {
                    GameScreen.drawImage(super.graphics, labelImage, srcX, srcY, 53, 22, Sprite.TRANS_NONE, ix, iy, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Set before the dialog section, so any later dialog that assigns the values overrides
            // it.
            if (gameOverShown) { leftButton = 3; rightButton = 4; }

            // An open list or info dialog replaces this whole branch, so pause, winner and the
            // other dialogs are not drawn under it.
            if (!menuOpen && !keysHelpOpen) {
                if (quitPromptOpen) {
                    drawDialogPanel();
                    leftButton = 0; rightButton = 5;
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.pauseTitle, 118, 72, 16842752, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.pauseLine1, 120, 108, 65536, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.pauseLine2, 120, 128, 65536, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.pauseLine3, 120, 148, 65536, -1);
                } else {
                    // The winner dialog is checked after the score dialog, so when both are set
                    // the values stay -1 and -1.
                    if (roundOverShown) { leftButton = 0; rightButton = -1; }
                    if (choosingColor) { leftButton = -1; rightButton = -1; }
                    if (choosingColor) {
                        drawDialogPanel();
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.colorTitle, 120, 73, 16843008, -1);
                        if (picture != null) {
                            GameScreen.drawImage(super.graphics, picture, 0, 0, 53, 53, Sprite.TRANS_NONE, 92, 103, Graphics.TOP | Graphics.LEFT);
                            super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.colorHint, 118, 160, 65536, -1);
                        }
                    }
                    if (drawFourShown) {
                        drawDialogPanel();
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.drawFourTitle, 120, 73, 16843008, -1);
                        int count = 0;
                        // Only positive entries are drawn, packed 35 pixels apart from x 58. For
                        // example, positive entries at indices 0 and 2 are drawn at x 58 and 93.
                        for (int si = 0; si < 4; si++) {
                            shownCard = addedCards[si];
                            if (shownCard > 0) {
                                drawCardSprite(shownCard, 58 + count * 35, 110, 0);
                                count++;
                            }
                        }
                        if (count > 0) {
                            super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.cardsHint, 120, 163, 65536, -1);
                        } else {
                            super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.noCardsHint, 120, 163, 65536, -1);
                        }
                        leftButton = 0;
                    }
                    if (drawTwoShown) {
                        drawDialogPanel();
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.drawTwoTitle, 120, 73, 16843008, -1);
                        int count = 0;
                        for (int si = 0; si < 2; si++) {
                            shownCard = addedCards[si];
                            if (shownCard > 0) {
                                drawCardSprite(shownCard, 90 + count * 32, 110, 0);
                                count++;
                            }
                        }
                        if (count > 0) {
                            super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.cardsHint, 120, 163, 65536, -1);
                        } else {
                            super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.noCardsHint, 120, 163, 65536, -1);
                        }
                        leftButton = 0;
                    }
                    if (roundOverShown) {
                        drawDialogPanel();
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.scoreTitle, 120, 73, 16843008, -1);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.scoreHeader, 123, CardData.scoreRowY[4], 16842752, -1);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.totalHeader, 178, CardData.scoreRowY[4], 16842752, -1);
                        // Reads profiles for all four seats, so every seat needs a profile while
                        // the score dialog is open. Otherwise the exception ends the frame. The
                        // loop reuses counter from the pile code.
                        for (counter = 0; counter < 4; counter++) {
                            super.textRenderer.drawString(super.graphics, super.fonts[1], scoreNames[counter], 30, CardData.scoreRowY[counter], 0, -1);
                            super.textRenderer.drawString(super.graphics, super.fonts[1], Integer.toString(tableSeats[counter].roundScore), 123, CardData.scoreRowY[counter], 65536, -1);
                            super.textRenderer.drawString(super.graphics, super.fonts[1], Integer.toString(tableSeats[counter].gameScore), 178, CardData.scoreRowY[counter], 65536, -1);
                            super.textRenderer.drawString(super.graphics, super.fonts[1], scoreNames[counter], 30, CardData.scoreRowY[counter], 0, -1);
                            super.textRenderer.drawString(super.graphics, super.fonts[1], Integer.toString(tableSeats[counter].roundScore), 123, CardData.scoreRowY[counter], 65536, -1);
                            super.textRenderer.drawString(super.graphics, super.fonts[1], Integer.toString(tableSeats[counter].gameScore), 178, CardData.scoreRowY[counter], 65536, -1);
                        }
                    }
                    if (gameOverShown) {
                        drawDialogPanel();
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.gameOverTitle, 120, 73, 16843008, -1);
                        // sb is a shared buffer, cleared before each use so that text from an
                        // earlier line is not carried over.
                        sb.setLength(0);
                        String winnerName = playerNames[winningSeat];
                        sb.append(winnerName).append(ResourceTable.winnerSuffix);
                        int nameLineWidth = super.fonts[2].measure(sb.toString(), 0);
                        int dotsWidth = super.fonts[2].measure("..", 0);
                        // shorten the winner's name until the line fits
                        if (nameLineWidth > 234) {
                            while (super.fonts[0].measure(sb.toString(), 0) + dotsWidth > 234) {
                                winnerName = winnerName.substring(0, winnerName.length() - 1);
                                sb.setLength(0);
                                sb.append(winnerName).append(ResourceTable.winnerSuffix);
                            }
                            scoreNames[winningSeat] = new StringBuffer().append(scoreNames[counter]).append("..").toString();
                        }
                        super.textRenderer.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 113, 65536, -1);
                        sb.setLength(0);
                        sb.append(ResourceTable.pointsPrefix).append(winningPoints).append(ResourceTable.pointsSuffix);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 133, 65536, -1);
                        sb.setLength(0);
                        sb.append(ResourceTable.playAgainHint);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 153, 65536, -1);
                    }
                    if (skippedShown) {
                        drawDialogPanel();
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.skipTitle, 120, 73, 16843008, -1);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.skipLine1, 120, 115, 65536, -1);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.skipLine2, 120, 135, 16843008, -1);
                        leftButton = 0;
                    }
                    if (penaltyShown) {
                        drawDialogPanel();
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyTitle, 120, 72, 16843008, -1);
                        sb.setLength(0);
                        // The penalty line names the seat held in lastPlayer, the same seat that
                        // the label badge uses.
                        sb.append(tableSeats[lastPlayer].label).append(ResourceTable.penaltySuffix);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 100, 65536, -1);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyLine1, 120, 120, 65536, -1);
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyLine2, 120, 140, 65536, -1);
                        leftButton = 0;
                    }
                    if (forgotCallShown) {
                        drawDialogPanel();
                        super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyTitle, 120, 72, 16843008, -1);
                        int count = 0;
                        for (int si = 0; si < 2; si++) {
                            shownCard = addedCards[si];
                            if (shownCard > 0) {
                                drawCardSprite(shownCard, 90 + count * 32, 110, 0);
                                count++;
                            }
                        }
                        if (count > 0) {
                            super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.penaltyCardsHint, 120, 163, 65536, -1);
                        } else {
                            super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.noCardsHint, 120, 163, 65536, -1);
                        }
                        leftButton = 0;
                    }
                }
            } else {
                // The list dialog draws only its title and frame here; the list body comes from
                // listBox.paint.
                if (menuOpen && listBox != null) {
                    drawDialogPanel();
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.listTitle, 120, 72, 16842752, -1);
                    listBox.paint(super.graphics);
                    leftButton = 0; rightButton = 5;
                }
                // Shows infoLines entries 1 to 4 and 6, with entry 1 as the title.
                if (keysHelpOpen) {
                    drawDialogPanel();
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[1], 120, 72, 16842752, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[2], 120, 100, 65536, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[3], 120, 117, 65536, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[4], 120, 134, 65536, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.infoLines[6], 120, 168, 65536, -1);
                    leftButton = 0; rightButton = 1;
                }
            }
            // Drawn after the other dialogs so that it covers them, and it sets both cursor values
            // to -1 in either case.
            if (handCovered) {
                drawDialogPanel();
                if (matchStarted) {
                    sb.setLength(0);
                    sb.append(tableSeats[currentSeat].label);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], sb.toString(), 120, 73, 16843008, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.passLine1, 120, 104, 65536, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.passLine2, 120, 124, 65536, -1);
                    leftButton = -1; rightButton = -1;
                } else {
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.readyTitle, 118, 72, 16842752, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.readyLine1, 118, 109, 65536, -1);
                    super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.readyLine2, 118, 129, 65536, -1);
                    getReadyDrawn = true;
                    leftButton = -1; rightButton = -1;
                }
            }
            // Drawn independently of handCovered, so the exit text can appear twice if both flags are
            // set.
            if (getReadyShown) {
                drawDialogPanel();
                super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.readyTitle, 118, 72, 16842752, -1);
                super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.readyLine1, 118, 109, 65536, -1);
                super.textRenderer.drawString(super.graphics, super.fonts[3], ResourceTable.readyLine2, 118, 129, 65536, -1);
                getReadyDrawn = true;
            }
            // While the menu is open, the cursor pair chosen above is dropped and no color buttons
            // are drawn.
            if (!popupOpen) {
                setSoftKeys(leftButton, rightButton);
                drawSoftKeys();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

	/*
	 * Runs a four-seat Uno-style card game screen: it draws cards and two counter buttons, deals and
	 * sorts hands, decides whether a card may be played, animates card moves, and writes game state
	 * into a byte stream for sending. dealNewGame and sendDealState fill the four hostHands hands and
	 * reset stateBytes before writing a tagged message through stateOut, and both end with
	 * writeHandState. A card move is set up by startMove and stepped by advanceMove, which starts each
	 * queued move in turn and then calls finishMoves. finishMoves restores the pile sizes, installs
	 * the sorted hand of currentSeat and updates the top card that isCardPlayable checks against. Hand arrays
	 * are copied under a lock on the slot's data array.
	 */

   
   /**
    * Width in pixels of a full card face; drawCardSprite narrows it when a clip width is given.
    */
   private static final int CARD_SIZE_X = 29;
   private boolean gameRules;
   private static int frameCount2;
   private int topCardRank;
   private int topCardSuit;
   private int moveOverflowY;
   private int moveStepX;
   private int moveStepY;
   private int moveLongLen;
   private int moveSeat;
   private int moveHandSize;
   /**
    * Buffer behind stateOut; each message resets it, so toByteArray returns only that message.
    */
   private ByteArrayOutputStream stateBytes;
   private DataOutputStream stateOut;
   private static Random random = new Random();
   private byte lastCardCall;
   /**
    * Draw order produced by shuffleDeck; deckNumbers keeps a copy that the next shuffle starts
    * from, and deckTemp is scratch space for one shuffle pass.
   */
   /**
    * Draw pile of card ids, 0 meaning empty, with live cards in deck[deckPos..107].
   */
   private byte deck[];
   private int deckPos;
   /**
    * Shared scratch for the card under inspection: set by the loops in planTurn and read after
    * each nextCard call, so its value does not survive between methods.
   */
   private byte drawnCard;
   /**
    * Card last played, or for the cards 101 to 108 its recoded value; it is reset to 0 by
    * shuffleDeck and passed to setActiveCard after every action.
   */
   /**
    * Holds a card id that reshuffleDeck keeps out of the deck; values above 108 are shifted down
    * by 8 first, so 110 removes card 102.
   */
   private byte discardTop;
   /**
    * Counts cards played since the last shuffle; executeAction increments it and shuffleDeck
    * clears it.
   */
   private byte discardCount;
   /**
    * Seat whose turn it is, always kept in 0 to 3 by rotateSeat and executeAction.
   */
   private int turnSeat;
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
   private byte turnDrawnCard;
   private byte bestCard;
   private byte bestSuit;
   /**
    * Pending penalty per seat: 1, 2, 3 and 4 make planTurn draw 0, 2, 4 and 2 cards, sending
    * messages 7, 8, 9 and 13.
   */
   private int[] pendingKind = {0, 0, 0, 0};
   /**
    * Pair sent in message 3 each turn; executeAction refreshes slot 0 from drawOrPass after a
    * turn ends.
   */
   /**
    * Two ints that saveGame writes and loadGame reads back unchanged.
   */
   private int[] turnOptions = {0, 0};
   /**
    * Turn direction, 0 for increasing seat numbers and 1 for decreasing; a rank 11 card toggles
    * it.
   */
   private int direction;
   /**
    * Scratch buffer with one entry per card of the 108-card deck, used by sortCurrentHand.
    */
   private byte sortBuffer[] = new byte[108];
   
   /**
    * Draws one card at (x, y) with anchor 0x14, which is TOP|LEFT in MIDP Graphics. A positive
    * visibleWidth acts as a clip width, so a partly covered card in a fanned hand shows only its
    * visible strip.
    */
   private void drawCardSprite(int cardId, int x, int y, int visibleWidth){ 
	   int frameWidth = CARD_SIZE_X;
	   
	   if(visibleWidth > 0 && frameWidth > visibleWidth)
		   frameWidth = visibleWidth;
	   // Type 0 draws only the frame region at image index 5, with no symbols on it.
	   if(cardId == 0){
		   if (cardFrameImage != null) {
			   GameScreen.drawImage(super.graphics, cardFrameImage, CardData.frameSrcX[5], 0, frameWidth, 45, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		   }	  
		   
	   }else if (cardId > 0 && cardId < 117) {
		  // Column 10 picks the frame image. Columns 0-1 are the symbol's offset inside the card,
		  // 2-3 its source position in cardSymbolImage, 4-5 its size, and 6-9 the source rectangle of
		  // the corner symbol.
		  int frameImageIndex = CardData.cardLayout[cardId][10];
	      if (cardFrameImage != null) {
	    	  GameScreen.drawImage(super.graphics, cardFrameImage, CardData.frameSrcX[frameImageIndex], 0, frameWidth, 45, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);	  
	      }	      
	      short symbolDx = CardData.cardLayout[cardId][0];
	      short symbolDy = CardData.cardLayout[cardId][1];
	      short symbolSrcX = CardData.cardLayout[cardId][2];
	      short symbolSrcY = CardData.cardLayout[cardId][3];
	      int blitW = CardData.cardLayout[cardId][4];
	      short blitH = CardData.cardLayout[cardId][5];
	      // Clips the symbol so it ends at visibleWidth. For example, offset 10, width 15 and visibleWidth
	      // 20 give a drawn width of 10.
	      if (visibleWidth > 0 && symbolDx + blitW > visibleWidth) {
	    	 blitW = visibleWidth - symbolDx;
	      }	      
	      short vSrcX = CardData.cardLayout[cardId][6];
	      short vSrcY = CardData.cardLayout[cardId][7];
	      short vSrcW = CardData.cardLayout[cardId][8];
	      short vSrcH = CardData.cardLayout[cardId][9];
	      if (cardSymbolImage != null) {
	    	  GameScreen.drawImage(super.graphics, cardSymbolImage, symbolSrcX, symbolSrcY, blitW, blitH, Sprite.TRANS_NONE, x + symbolDx,
	          y + symbolDy, Graphics.TOP | Graphics.LEFT);
	          GameScreen.drawImage(super.graphics, cardSymbolImage, vSrcX, vSrcY, vSrcW, vSrcH, Sprite.TRANS_NONE,
	          x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
	      }
	   }
   }
   
   /**
    * Draws two yellow rounded buttons near the bottom edge, shifted 59 pixels down by translate.
    * The left shows leftSoftKey and the right rightSoftKey, and a negative count hides its button.
    */
   private void drawSoftKeys() {
	      super.graphics.translate(0, 59);
	      try {
	         int leftLabel = leftSoftKey;
	         int rightLabel = rightSoftKey;
	         // While popupOpen, the labels show popupLeftKey and popupRightKey instead of the two counters.
	         if (popupOpen) {
	            leftLabel = popupLeftKey;
	            rightLabel = popupRightKey;
	         }	         
	         if (leftSoftKey >= 0) {
	            super.graphics.setColor(0xffde00); //yellow
	            super.graphics.fillRoundRect(1, 241, 97, 19, 10, 10);
	            super.graphics.setColor(0, 0, 0); //black
	            super.graphics.drawRoundRect(1, 241, 97, 19, 10, 10);
	            // The text drawn is buttonLabel, read after setButtonLabel has been called with the
	            // value.
	            setButtonLabel(leftLabel);
	            if (super.fonts[4] == null) { 
	               System.out.println("Font Not Created"); 
	            }	            
	            super.textRenderer.drawString(super.graphics, super.fonts[0], buttonLabel, 49, 244, 65536,
	               0xff000000);
	         }	         
	         if (rightSoftKey >= 0) {
	            super.graphics.setColor(0xffde00);
	            super.graphics.fillRoundRect(141, 241, 97, 19, 10, 10);
	            super.graphics.setColor(0, 0, 0);
	            super.graphics.drawRoundRect(141, 241, 97, 19, 10, 10);
	            setButtonLabel(rightLabel);
	            super.textRenderer.drawString(super.graphics, super.fonts[1], buttonLabel, 190, 244, 65536,
	               0xff000000);
	         }	         
	      } catch (Exception e){ 
	      }	      
	      super.graphics.translate(0, -59);
   }

   /**
    * Folds a negative nextInt to positive and reduces it modulo bound; a zero bound throws
    * ArithmeticException.
    */
   private static int randomInt(int bound) {
      int result;
      if ((result = random.nextInt()) < 0) 
         result = -result; 
      return result % bound;
   }
   
   // Sets up Bresenham-style stepping from the start point to the end point
   private void startMove(int startX, int startY, int endX, int endY, int targetSeat, int targetHandSize) {
	      this.cardMoving = false;
	      int dx;
	      if ((dx = endX - startX) < 0) { 
	         dx = -dx; 
	      }	      
	      int dy;
	      if ((dy = endY - startY) < 0) { 
	         dy = -dy; 
	      }	      
	      int x = startX;
	      int y = startY;
	      int overflowStepX;
	      int stepX;
	      if (endX >= startX) { 
	         overflowStepX = 1; 
	         stepX = 1; 
	      } else { 
	         overflowStepX = -1; 
	         stepX = -1; 
	      }	      
	      int overflowStepY;
	      int stepY;
	      if (endY >= startY) { 
	         overflowStepY = 1; 
	         stepY = 1; 
	      } else { 
	         overflowStepY = -1; 
	         stepY = -1; 
	      }	      
	      // The longer axis moves one pixel on every step, and the shorter axis moves only when
	      // the error total reaches longLen. For example, (0,0) to (10,4) gives dx 10, dy 4 and a
	      // starting error of 5. The first step brings the error to 9, and the second to 13, so it
	      // drops to 3 and y becomes 1.
	      int longLen;
	      int missed;
	      int shortLen;
	      if (dx >= dy) { 
	         overflowStepX = 0; 
	         stepY = 0; 
	         longLen = dx; 
	         missed = dx / 2; 
	         shortLen = dy; 
	      } else { 
	         stepX = 0; 
	         overflowStepY = 0; 
	         longLen = dy; 
	         missed = dy / 2; 
	         shortLen = dx; 
	      }	      
	      animX = x;
	      animY = y;
	      // The fields hold the move: moveOverflowX and moveOverflowY are the overflow steps,
	      // moveStepX and moveStepY the steady steps, errorAcc the error, moveLongLen the long
	      // length, moveShortLen the short length, and remainingSteps the count.
	      moveOverflowX = overflowStepX;
	      moveOverflowY = overflowStepY;
	      moveStepX = stepX;
	      moveStepY = stepY;
	      errorAcc = missed;
	      moveLongLen = longLen;
	      moveShortLen = shortLen;
	      remainingSteps = longLen;
	      this.moveSeat = targetSeat;
	      this.moveHandSize = targetHandSize;
	      // seatIndexOf of the target slot sets how many steps advanceMove takes per call: 16 for
	      // results 0 and 1, and 24 for any other result.
	      switch (seatIndexOf((byte)targetSeat)) {
	         case 0:
	            stepsPerFrame = 16;
	            break;
	         case 1:
	        	stepsPerFrame = 16;
	            break;
	         case 2:
	         default:
	        	stepsPerFrame = 24;
	            break;
	      }	      
	      cardMoving = true;
   }
   
   /**
    * Called once per frame; each call runs stepsPerFrame steps of the line set up by startMove.
    */
   private void advanceMove() {
	      if (!cardMoving) {
	         return;
	      }	      
	      int frameSteps = stepsPerFrame;
	      // The loop runs the full stepsPerFrame steps even when fewer remain, so remainingSteps can
	      // end below zero.
	      for (int idx = 0; idx < frameSteps; idx++) { 
	    	  
	         errorAcc += moveShortLen;
	         if (errorAcc >= moveLongLen) {
	            errorAcc -= moveLongLen;
	            animX += moveOverflowX;
	            animY += moveOverflowY;
	         }	         
	         animX += moveStepX;
	         animY += moveStepY;
	         remainingSteps--;
	      }	      
	      cardMoving = false;
	      if (remainingSteps > 0) {
	         cardMoving = true;
	      } else { 
	    	  // When the move finishes, the target slot takes its new size. The queue is then read
	    	  // from the highest index down, and once it is empty finishMoves ends the sequence.
	    	  tableSeats[moveSeat].handCount = moveHandSize;
		      moveIndex--;
		      if (moveIndex >= 0) {
		         cardCount = moveCardCounts[moveIndex];
		         startMove(cardXs[moveIndex], cardYs[moveIndex], cardEndXs[moveIndex], cardEndYs[moveIndex], moveSeats[moveIndex], moveHandSizes[moveIndex]);
		      } else {
		    	finishMoves(); 
		      }
	      }
   }
   
   /**
    * Stops timer 5 and clears turnMeterShown.
    */
   private void stopTurnTimer() {
	      stopTimer(5);
	      turnMeterShown = false;
   }

   /**
    * Ends the move sequence: stops timer 2, then restores all four pile sizes from pileSizes
    * before any hand data is copied.
    */
   private void finishMoves() {
	      stopTimer(2);
	      cardMoving = false;
	      tableSeats[0].handCount = pileSizes[0];
	      tableSeats[1].handCount = pileSizes[1];
	      tableSeats[2].handCount = pileSizes[2];
	      tableSeats[3].handCount = pileSizes[3];
	      // With sortModes 0 the hand is ordered by colour first, and otherwise by type first.
	      sortCards(tableSeats[currentSeat].handCount, drawBuffer, sortModes[currentSeat] == 0);
	      
	      
	      // Locks the seat's hand array, the same lock sortCurrentHand takes, so the hand is
	      // replaced while no other holder of that lock reads it.
	      synchronized (tableSeats[currentSeat].handCards) {
	         System.arraycopy(drawBuffer, 0, tableSeats[currentSeat].handCards, 0, tableSeats[currentSeat].handCount);
	      }
	      
	      currentCard = topCard;
	      setTopCard((byte)topCard);
	      // Moves the cursor onto the card just played and rechecks it with isCardPlayable. If the same
	      // index occurs twice, the last match wins. drawnCardToSelect is then cleared so this runs
	      // once.
	      if (drawnCardToSelect > 0) {
	         byte playedIndex = drawnCardToSelect;
	         int handSize = this.tableSeats[this.currentSeat].handCount;
	         for (int idx = 0; idx < handSize; idx++) {
	            byte handCard;
	            if ((handCard = this.tableSeats[this.currentSeat].handCards[idx]) == playedIndex) {
	               this.cursor = idx;
	               this.selectedPlayable = this.isCardPlayable(handCard);
	            }	            
	         }	         
	         drawnCardToSelect = 0;
	      }	      
   }

   /**
    * Writes a short length followed by two bytes per char, which readString reads back; a write
    * error drops the rest silently.
    */
   private void writeString(String value) {
      short length = (short)value.length();
      try {
         stateOut.writeShort(length);
         stateOut.writeChars(value);
      } catch (Exception e) {
         return;
      }	      
   }
   
   /**
    * Rebuilds the string one char at a time. On a read error it returns what it has read so far,
    * and a zero or negative length gives "".
    */
   private String readString() {
	      String result = "";
	      try {
	         short length = input.readShort();
	         
	         for (int idx = 0; idx < length; idx++) { 
	            result = new StringBuffer().append(result).append(input.readChar()).toString(); 
	            
	         }	         
	      } catch (Exception e) { 
	      }	      
	      return result;
   }
   
   /**
    * Records the pending action, card and target, moves lastCardCalled into lastCardCall, then clears
    * lastCardCalled and stepDelay and sets activeSlot to -1 (none).
    */
   private void beginAction(int action, int cardNumber, int chosenSuit) {
      this.actionCode = action;
      bestCard = (byte)cardNumber;
      bestSuit = (byte)chosenSuit;
      lastCardCall = lastCardCalled;
      stepDelay = 0;
      lastCardCalled = 0;
      activeSlot = -1;
   }


   /**
    * Indices outside 1..116 leave the top card unchanged; otherwise topCardRank takes its colour
    * and topCardSuit its type, the values isCardPlayable matches against.
    */
   private void setTopCard(byte cardIndex) {
      if (cardIndex < (byte)1 || cardIndex > (byte)116) {
         return;
      }      
      byte cardRank = CardData.rank[cardIndex];
      byte suit = CardData.color[cardIndex];
      topCardRank = cardRank;
      topCardSuit = suit;
   }
   
   /**
    * Returns 1 if the card may be played and 0 otherwise. In each range a non-zero onlyPlayableCard
    * allows only the card whose index equals it. Indices 1..100 must match the top card's colour
    * or type; for example, top colour 2 and type 5 accept a card with colour 2 and type 7.
    */
   private int isCardPlayable(byte cardIndex) {
	   if (cardIndex > (byte)0 && cardIndex <= (byte)100) {
	         byte cardRank = CardData.rank[cardIndex];
	         byte cardSuit = CardData.color[cardIndex];	         
	         if ((cardRank == this.topCardRank || cardSuit == this.topCardSuit)
	             && (this.onlyPlayableCard == 0 || cardIndex == this.onlyPlayableCard)) {
	            return 1;
	         }
	   }
	   // Indices 101..104 are allowed only when no card in the current hand has the top card's
	   // type.
	   if (cardIndex >= (byte)101 && cardIndex <= (byte)104) {
	         int hasMatching = 0;
	         for (int i = 0; i < tableSeats[currentSeat].handCount; i++) {
	            if (CardData.color[tableSeats[currentSeat].handCards[i]] == this.topCardSuit) {
	               hasMatching = 1;
	               break;
	            }
	         }
	         if (hasMatching == 0
	             && (this.onlyPlayableCard == (byte)0 || cardIndex == this.onlyPlayableCard)) {
	            return 1;
	         }
	   }
	   // Indices 105..108 are limited only by onlyPlayableCard.
	   if (cardIndex >= (byte)105 && cardIndex <= (byte)108) {
	         if (this.onlyPlayableCard == (byte)0 || cardIndex == this.onlyPlayableCard) {
	            return 1;
	         }
	   }
	   return 0;
	}
   
   /**
    * Sorts the first count cards in place by a combined key. With flag the colour is the high
    * part, so colour 3 and type 7 give 775; without it they give 1795, making type the main order.
    * A count of 0 sorts nothing.
    */
   private static void sortCards(int count, byte[] cards, boolean flag) {
	      int[] keys = new int[count];
	      byte[] sorted = new byte[count];	      
	      for (int idx = 0; idx < count; idx++) {
	         byte card = cards[idx];
	         byte cardRank = CardData.rank[card];
	         byte cardSuit = CardData.color[card];
	         sorted[idx] = card;
	         if (flag) {
	            keys[idx] = (cardRank << 8) + cardSuit;
	         } else{
	            keys[idx] = cardRank + (cardSuit << 8);
	         }
	      }	      
	      quickSort(keys, 0, keys.length - 1, sorted);
	      for (int idx = 0; idx < count; idx++) {
	         cards[idx] = sorted[idx];
	      }
   }
   
   /**
    * Sorts the current seat's hand through sortBuffer, zeroing the unused tail, and copies it back
    * under the hand array's lock.
    */
   private void sortCurrentHand() {
	      boolean flag = sortModes[currentSeat] == 0;
	      byte[] hand = tableSeats[currentSeat].handCards;
	      int count = tableSeats[currentSeat].handCount;
	      
	      for (int idx = 0; idx < count; idx++) {
	         sortBuffer[idx] = hand[idx];
	      }
	      
	      for (int idx = count; idx < 108; idx++) {
	         sortBuffer[idx] = 0;
	      }
	      
	      sortCards(count, sortBuffer, flag);
	      
	      synchronized (tableSeats[currentSeat].handCards) {
	         System.arraycopy(sortBuffer, 0, tableSeats[currentSeat].handCards, 0, count);
	      }	      
   }
   
   /**
    * Swaps keys and values together so each card stays paired with its key.
    */
   private static void swap(int[] keys, int i, int j, byte[] values) {
      int tempKey;
      tempKey = keys[i];
      keys[i] = keys[j];
      keys[j] = tempKey;
      byte tempVal;
      tempVal = values[i];
      values[i] = values[j];
      values[j] = tempVal;
   }
   
   /**
    * Sorts keys ascending and moves values along with them; equal keys may change order.
    */
   private static void quickSort(int[] keys, int start, int end, byte[] values) {
	      int i = start;
	      int j = end;
	      if (end > start) {	         
	         // The start element is swapped to the middle, so the pivot is the key that was at
	         // start.
	         swap(keys, start, (start + end) / 2, values);	         
	         int pivot = keys[(start + end) / 2];
	         while (i <= j) {
	            while (i < end && keys[i] < pivot) {
	            	i++;
	            } 
	            while (j > start && keys[j] > pivot) {
	            	j--;
	            } 	            
	            if (i <= j) {
	               swap(keys, i, j, values);
	               i++;
	               j--;
	            }	            	        
	         }  	        
	         // Recurses only into partitions with at least two elements.
	         if (start < j)  
	            quickSort(keys, start, j, values);	          
	         if (i < end)  
	            quickSort(keys, i, end, values);	           
	      }
   }
   
   /**
    * On the first call it starts timer thread 4; on later calls it wakes the waiting thread.
    * notify needs the waitLock monitor held, or it throws IllegalMonitorStateException.
    */
   private void wakeThread() {
      if (gameThread == null) {
         autoPlay = true;
         tickerRunning = true;
         gameThread = startThread(4);
      } else {
         autoPlay = true;
         synchronized (waitLock) {
            delayCounter = 0;
            waitLock.notify();
         }   
      }
   }
   
   /**
    * Message tag 1: the four seat labels, their capacities as single bytes and their positions as
    * ints, then the hand state. Any exception abandons the send.
    */
   private void sendDealState() {
	      try {	    	 
	         stateBytes.reset();
	         stateOut.writeByte(1);	         
	         writeString(hostHands[0].label);
	         writeString(hostHands[1].label);
	         writeString(hostHands[2].label);
	         writeString(hostHands[3].label); 
	         
	         stateOut.writeByte(hostHands[0].avatarId);
	         stateOut.writeByte(hostHands[1].avatarId);
	         stateOut.writeByte(hostHands[2].avatarId);
	         stateOut.writeByte(hostHands[3].avatarId);
	         stateOut.writeInt(hostHands[0].gameScore);
	         stateOut.writeInt(hostHands[1].gameScore);
	         stateOut.writeInt(hostHands[2].gameScore);
	         stateOut.writeInt(hostHands[3].gameScore);
	         
	         writeHandState();
	         stateOut.flush();
	         receiveData(stateBytes.toByteArray());
	      } catch (Exception e) { 
	    	  return;
	      }	      
   }
   
   /**
    * Returns early when checkTargetScore is true. stepDelay becomes 4, or 1 when defaultState is
    * 0.
    */
   private void dealNewGame() {
      if (checkTargetScore()) {
         return;
      }
      
      direction = 0;
      stepDelay = 4;
      if (super.defaultState == 0) { 
         stepDelay = 1; 
      }      
      shuffleDeck();
      // Clears all 108 entries of each hand so no card from the last game stays behind its size.
      for (int i = 0; i < 108; i++) {
         hostHands[0].handCards[i] = 0;
         hostHands[1].handCards[i] = 0;
         hostHands[2].handCards[i] = 0;
         hostHands[3].handCards[i] = 0;
      }
      
      // Deals seven rounds of one card per seat, as in a real deal.
      for (int i = 0; i < 7; i++) {
         hostHands[0].handCards[i] = nextCard();
         hostHands[1].handCards[i] = nextCard();
         hostHands[2].handCards[i] = nextCard();
         hostHands[3].handCards[i] = nextCard();
      }
      hostHands[0].handCount = 7;
      hostHands[1].handCount = 7;
      hostHands[2].handCount = 7;
      hostHands[3].handCount = 7;
      
      drawnCard = deck[deckPos];
      // The first card may not be an action card: swap in the next plain card from the deck
      if (CardData.rank[drawnCard] > (byte)9) {
         // Looks at most 99 cards ahead; if none has a colour value below 10, the start card stays
         // as it is.
         for (int i = 1; i < 100; i++) {
            byte candidate = deck[deckPos + i];
            if (CardData.rank[candidate] < (byte)10) {
               deck[deckPos + i] = drawnCard;
               deck[deckPos] = candidate;
               break;
            }
         }         
      }      
      discardTop = nextCard();
      discardCount = 1;
      setActiveCard(drawnCard);
      for (int i = 0; i < 4; i++) {
         pendingKind[i] = 0;
      }
      // Picks a seat from 0 to 3 at random.
      turnSeat = randomInt(4);
      turnOptions[0] = drawOrPass();
      turnOptions[1] = 4;
      turnDrawnCard = 0;
      nextStep = 3;
      
      try {
         stateBytes.reset();
         // Message tag 2 carries only the positions and the hand state; labels and capacities go
         // out with tag 1.
         stateOut.writeByte(2);
         stateOut.writeInt(hostHands[0].gameScore);
         stateOut.writeInt(hostHands[1].gameScore);
         stateOut.writeInt(hostHands[2].gameScore);
         stateOut.writeInt(hostHands[3].gameScore);
         
         writeHandState();
         stateOut.flush();
         receiveData(stateBytes.toByteArray()); 
      } catch (Exception e) {
    	  return;
      }
   }
   
   /**
    * Writes each field as a single byte, then the cards of the one seat humanSeat. That seat's size is
    * already among the four sizes, so the reader knows how many card bytes follow.
    */
   private void writeHandState() {
	      try {
	         stateOut.writeByte((byte)direction);
	         stateOut.writeByte((byte)deckPos);
	         stateOut.writeByte(discardTop);
	         stateOut.writeByte(discardCount);
	         stateOut.writeByte((byte)hostHands[0].handCount);
	         stateOut.writeByte((byte)hostHands[1].handCount);
	         stateOut.writeByte((byte)hostHands[2].handCount);
	         stateOut.writeByte((byte)hostHands[3].handCount);
	         stateOut.writeByte((byte)humanSeat);
	         int cnt = hostHands[humanSeat].handCount;
	         for (int i = 0; i < cnt; i++) { 
	            stateOut.writeByte(hostHands[humanSeat].handCards[i]); 
	         }	         
	      } catch (Exception e) { 
	         return;
	      }	      
   }

	/*
	 * Runs the host side of a four-seat card game: planTurn takes the seat held in turnSeat, serves
	 * any draw penalty owed by that seat, sends status messages and, for a seat not marked passed,
	 * picks a move into actionCode, bestCard and bestSuit. executeAction then applies that move to the
	 * hand, sets penalties or flips direction, reports it and moves the turn with rotateSeat.
	 * checkRoundOver scores a round once a hand is empty, checkTargetScore ends the game when a
	 * running total reaches targetScore, and shuffleDeck reorders the 108-card deck. Every outgoing
	 * message resets the shared stateBytes, writes through stateOut and hands the bytes to receiveData,
	 * so two messages must never be built at once. stepDelay and nextStep are left as step codes
	 * for whatever drives these methods next.
	 */
	/**
	 * All the turn logic is private; the methods talk to each other only through the fields below, so
	 * the order in which they are called decides what each one sees.
	 */

    private int stateB;
    private int stateI;
    private int stateO;
    private boolean flagQ;
    private boolean flagR;
    private boolean flagS;
    private boolean flagT;
    private int stateU;
    private byte[] deckNumbers;
    /**
     * Scratch copy used by each shuffle and pack pass.
    */
    private byte[] deckTemp;
    /**
     * Compared with card ranks when a card of another color is looked for, while activeSuit is
     * compared with card colors.
     */
    private int activeRank;
    private int activeSuit;
    /**
     * Per-color tables indexed by CardData.color, sized five so index 4 also fits; planTurn clears
     * them at the start of every choice.
     */
    private byte[] colorCounts = {0, 0, 0, 0, 0};
    private byte[] bestRank = {0, 0, 0, 0, 0};
    private byte[] bestRankCard = {0, 0, 0, 0, 0};
    private byte[] topRank = {0, 0, 0, 0, 0};
    private byte[] topRankCard = {0, 0, 0, 0, 0};
    /**
     * Cards of ranks 10, 11, 12 and 13 that planTurn found usable this turn, 0 when none; the
     * choice order reads them as attacking options.
     */
    private byte skipCard;
    private byte reverseCard;
    private byte drawTwoCard;
    private byte drawFourCard;

    /**
     * Called once per turn: it serves a penalty and returns early, or returns at round end, or
     * otherwise leaves a move in actionCode for executeAction.
     */
    private void planTurn() {
        this.turnsPlanned++;
        if (this.turnsPlanned == 1) {
            this.menuLocked = true;
        }

        // A deal left pending is turned into a real first card: the top card becomes discardTop
        // and is played before the turn begins.
        if (this.resumeSaved && !this.matchStarted) {
            this.currentCard = this.topCard = this.discardTop;
            this.playedCount = this.discardCount;
            this.setTopCard((byte) this.currentCard);
            this.sendDealState();
        }

        this.saveGame();

        // A seat marked passed is only reported: thinkTime becomes 20000 / 2 = 10000 instead of 10
        // and no card is chosen below.
        byte seat = (byte) this.turnSeat;
        this.nextStep = 4;
        this.stepDelay = 1;
        int thinkTime = 10;
        if (this.hostHands[seat].isHuman) {
            this.humanSeat = this.turnSeat;
            this.stepDelay = 20000;
            thinkTime = this.stepDelay / 2;
        }

        // Scoring must run before any penalty or choice, since an empty hand ends the round and
        // stepDelay is then left at 10001.
        if (this.checkRoundOver()) {
            return;
        }

        // A pending penalty on this seat: draw the cards and pass the turn on
        if (this.pendingKind[seat] > 0) {
            byte[] drawn = {0, 0, 0, 0};
            int messageType;
            int drawCount;

            // The penalty code sets both the message type and the draw count, so a penalty of 1
            // sends message 7 without drawing; an unknown code behaves the same way.
            switch (this.pendingKind[seat]) {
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
            int count = this.hostHands[seat].handCount;

            // At most four draws fit in drawn; a draw that yields 0 adds nothing to the hand but
            // is still sent as a 0 byte in the message.
            for (int k = 0; k < drawCount; ++k) {
                this.nextCard();
                if (this.drawnCard > 0) {
                    this.hostHands[seat].handCards[count++] = this.drawnCard;
                    this.hostHands[seat].handCount = count;
                }

                drawn[k] = this.drawnCard;
            }

            try {
                this.stateBytes.reset();
                this.stateOut.writeByte(messageType);
                this.stateOut.writeByte(seat);
                this.stateOut.writeByte(drawn[0]);
                this.stateOut.writeByte(drawn[1]);
                this.stateOut.writeByte(drawn[2]);
                this.stateOut.writeByte(drawn[3]);
                this.writeHandState();
                this.stateOut.flush();
                this.receiveData(this.stateBytes.toByteArray());
            } catch (Exception e) {
            }

            // The penalised seat loses its turn: the state is reset as after a normal move and
            // rotateSeat hands play to the next seat.
            this.turnOptions[0] = this.drawOrPass();
            this.turnOptions[1] = 4;
            this.turnDrawnCard = 0;
            this.nextStep = 3;
            this.pendingKind[seat] = 0;
            this.stepDelay = 3;
            this.rotateSeat();
            return;
        }

        if (!this.getReadyDrawn) {
            try {
                this.stateBytes.reset();
                this.stateOut.writeByte(100);
                this.stateOut.flush();
                this.receiveData(this.stateBytes.toByteArray());
            } catch (Exception e) {
            }
        }

        // Message 3 carries seat, the two turnOptions bytes and thinkTime as a four-byte int,
        // followed by writeHandState output.
        if (!this.getReadyShown) {
            try {
                this.stateBytes.reset();
                this.stateOut.writeByte(3);
                this.stateOut.writeByte(seat);
                this.stateOut.writeByte((byte) this.turnOptions[0]);
                this.stateOut.writeByte((byte) this.turnOptions[1]);
                this.stateOut.writeInt(thinkTime);
                this.writeHandState();
                this.stateOut.flush();
                this.receiveData(this.stateBytes.toByteArray());
            } catch (Exception e) {
            }

            // The pause gives the first status message time to go out before the busy state is
            // entered; both flags change here so later turns skip it.
            if (!this.matchStarted && (this.resumeSaved || this.activeCount > 1)) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }

                this.matchStarted = true;
                this.resumeSaved = false;
                this.repaintNow(true);
            }

            if (!this.hostHands[seat].isHuman) {
                int player = this.turnSeat;
                this.bestCard = 0;
                this.bestSuit = -1;

                // When missedCall is set and randomInt(4) is not 0, the seat takes action 13
                // instead of choosing a card.
                if (this.missedCall && randomInt(4) != 0) {
                    this.actionCode = 13;
                } else {
                    byte bestColor = -1;
                    byte bestColorCount = 0;

                    for (byte c = 0; c <= 4; ++c) {
                        this.colorCounts[c] = 0;
                        this.bestRank[c] = 0;
                        this.bestRankCard[c] = 0;
                        this.topRank[c] = 0;
                        this.topRankCard[c] = 0;
                    }

                    this.skipCard = 0;
                    this.reverseCard = 0;
                    this.drawTwoCard = 0;
                    this.drawFourCard = 0;

                    // Sort the hand by color and note the action cards of the active color
                    for (int k = 0; k < this.hostHands[player].handCount; ++k) {
                        this.drawnCard = this.hostHands[player].handCards[k];
                        if (this.drawnCard > 0) {
                            byte rank = CardData.rank[this.drawnCard];
                            byte color = CardData.color[this.drawnCard];
                            this.colorCounts[color]++;
                            if (color >= 0 && color <= 3) {
                                // Per color, topRankCard ends up holding the highest-ranked card up
                                // to rank 14; ties go to the later card because of ">=".
                                if (rank >= 0 && rank <= 14 && rank >= this.topRank[color]) {
                                    this.topRank[color] = rank;
                                    this.topRankCard[color] = this.drawnCard;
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
                                    if (color == this.activeSuit) {
                                        this.skipCard = this.drawnCard;
                                    }
                                    break;
                                case 11:
                                    if (color == this.activeSuit) {
                                        this.reverseCard = this.drawnCard;
                                    }
                                    break;
                                case 12:
                                    if (color == this.activeSuit) {
                                        this.drawTwoCard = this.drawnCard;
                                    }
                                    break;
                                case 13: {
                                    boolean hasActiveColor = false;

                                    // This scan covers the whole hand again for every rank 13
                                    // card, so its result does not depend on where that card sits.
                                    for (int m = 0; m < this.hostHands[player].handCount; ++m) {
                                        if (CardData.color[this.hostHands[player].handCards[m]] == this.activeSuit) {
                                            hasActiveColor = true;
                                        }
                                    }

                                    if (!hasActiveColor) {
                                        this.drawFourCard = this.drawnCard;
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
                        if (this.hostHands[nextSeat].handCount < 3) {
                            // Rank 12 is tried first, then rank 10, then rank 13 with bestColor as
                            // suit; rank 11 reverses play, so it is used only if it hands the turn
                            // to a seat holding more cards.
                            if (this.drawTwoCard > 0) {
                                this.bestCard = this.drawTwoCard;
                                break choose;
                            }

                            if (this.skipCard > 0) {
                                this.bestCard = this.skipCard;
                                break choose;
                            }

                            if (this.drawFourCard > 0) {
                                this.bestCard = this.drawFourCard;
                                this.bestSuit = bestColor;
                                break choose;
                            }

                            if (this.reverseCard > 0 && this.hostHands[nextSeat].handCount < this.hostHands[prevSeat].handCount) {
                                this.bestCard = this.reverseCard;
                                break choose;
                            }
                        }

                        // Any other seat holding two or fewer cards makes the seat spend its
                        // highest accepted card of rank 14 down to 11 before ordinary play.
                        boolean opponentLow = false;

                        for (int other = 0; other < 4; ++other) {
                            if (other != player && this.hostHands[other].handCount <= 2) {
                                opponentLow = true;
                            }
                        }

                        if (opponentLow) {
                            for (int wantedRank = 14; wantedRank > 10; --wantedRank) {
                                boolean found = false;

                                for (int k = 0; k < this.hostHands[player].handCount; ++k) {
                                    this.drawnCard = this.hostHands[player].handCards[k];
                                    if (CardData.rank[this.drawnCard] == (byte) wantedRank) {
                                        if (this.isPlayable((byte) player, this.drawnCard) == 1) {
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
                        // topRankCard is played.
                        if (this.colorCounts[this.activeSuit] > 0) {
                            this.bestCard = this.topRankCard[this.activeSuit];
                        } else {
                            for (int k = 0; k < this.hostHands[player].handCount; ++k) {
                                this.drawnCard = this.hostHands[player].handCards[k];
                                if (this.drawnCard > 0) {
                                    byte rank = CardData.rank[this.drawnCard];
                                    byte color = CardData.color[this.drawnCard];
                                    // A matching rank in another color is used only when the seat
                                    // holds more than two cards of that color, so play moves to a
                                    // color it is strong in.
                                    if (color != this.activeSuit && rank == this.activeRank && this.colorCounts[color] > 2) {
                                        this.bestCard = this.drawnCard;
                                        break choose;
                                    }
                                }
                            }

                            if (this.colorCounts[this.activeSuit] > 0) {
                                this.bestCard = this.topRankCard[this.activeSuit];
                            } else {
                                // Last resort: the first card that isPlayable accepts, with a suit
                                // chosen as above for cards 101 and up.
                                for (int k = 0; k < this.hostHands[player].handCount; ++k) {
                                    this.drawnCard = this.hostHands[player].handCards[k];
                                    if (this.isPlayable((byte) player, this.drawnCard) == 1) {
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

                    // A card 101 and up with no suit chosen above gets one at random.
                    if (this.bestCard > 0) {
                        if (this.bestCard >= 101 && this.bestSuit < 0) {
                            this.bestSuit = (byte) randomInt(4);
                        }

                        this.actionCode = 4;

                        // With two cards left, the player usually calls out before playing
                        int callOut = 0;
                        // The call-out flag is 1 with two cards left unless randomInt(20) returns
                        // 0; with any other count it stays 0.
                        if (this.hostHands[player].handCount == 2) {
                            callOut = 1;
                            if (randomInt(20) == 0) {
                                callOut = 0;
                            }
                        }

                        this.lastCardCalled = (byte) callOut;
                        this.lastCardCall = (byte) callOut;
                    } else if (this.turnOptions[0] == 5) {
                        this.actionCode = this.drawOrPass();
                    } else {
                        this.actionCode = 6;
                    }
                }
            }

            this.menuLocked = false;
        } else {
            // No move was chosen: hold until the wait notice's timer 4 plans the turn again.
            this.stepDelay = 20000;
        }
    }

    /**
     * Applies the move planTurn left in actionCode, using bestCard and bestSuit, then sends it and
     * decides whose turn follows.
     */
    private void executeAction() {
        byte seat = (byte) this.turnSeat;
        byte nextSeat;
        if (this.direction == 0) {
            nextSeat = (byte) (seat + 1 & 3);
        } else {
            nextSeat = (byte) (seat - 1 & 3);
        }

        byte card = 0;
        // The card is checked again because the table may have changed; a card isPlayable rejects
        // turns the move into action 6.
        switch (this.actionCode) {
            case 4:
                card = this.bestCard;
                if (this.isPlayable(seat, card) == 0) {
                    this.actionCode = 6;
                }
                break;
            default:
                break;
        }

        // Action 13 moves turnSeat one seat against the turn direction and gives that seat
        // penalty 4, which the next planTurn serves as two drawn cards and message 13.
        if (this.actionCode == 13) {
            this.stepDelay = 0;
            if (this.direction == 0) {
                this.turnSeat = this.turnSeat - 1 & 3;
            } else {
                this.turnSeat = this.turnSeat + 1 & 3;
            }

            this.pendingKind[this.turnSeat] = 4;
            this.turnOptions[0] = this.drawOrPass();
            this.turnOptions[1] = 4;
            this.turnDrawnCard = 0;
            this.nextStep = 3;
            return;
        }

        if (this.actionCode == 4) {
            // Only the first copy of the card is removed; if the card is not in the hand nothing
            // is removed and discardTop is left unchanged.
            for (int k = 0; k < this.hostHands[seat].handCount; ++k) {
                if (this.hostHands[seat].handCards[k] == card) {
                    this.hostHands[seat].handCards[k] = 0;

                    // Close the gap left by the played card
                    int kept = 0;
                    // The hand is rebuilt without zeros across all 108 entries, so cards must have
                    // room for 108; cards 5, 0, 9 become 5, 9 with a count of 2.
                    for (int m = 0; m < 108; ++m) {
                        byte held = this.hostHands[seat].handCards[m];
                        this.hostHands[seat].handCards[m] = 0;
                        if (held > 0) {
                            this.hostHands[seat].handCards[kept++] = held;
                        }
                    }

                    this.hostHands[seat].handCount = kept;
                    this.discardTop = card;
                    ++this.discardCount;
                    break;
                }
            }

            // Effects land on the next seat in the current direction: rank 12 sets penalty 2, rank
            // 10 sets penalty 1, and rank 11 toggles direction between 0 and 1.
            byte rank = CardData.rank[card];
            if (rank == 12) {
                this.pendingKind[nextSeat] = 2;
            } else if (rank == 10) {
                this.pendingKind[nextSeat] = 1;
            } else if (rank == 11) {
                this.direction = this.direction + 1 & 1;
            }

            // Cards 101 to 104 are recoded as 109 plus the suit, so suit 2 gives 111, and the next
            // seat gets penalty 3; a suit outside 0 to 3 is replaced by randomInt(4).
            if (card >= 101 && card <= 104) {
                if (this.bestSuit >= 0 && this.bestSuit <= 3) {
                    card = (byte) (109 + this.bestSuit);
                    this.discardTop = card;
                } else {
                    card = (byte) (109 + randomInt(4));
                    this.discardTop = card;
                }

                this.pendingKind[nextSeat] = 3;
            }

            // Cards 105 to 108 are recoded the same way from 113, without any penalty.
            if (card >= 105 && card <= 108) {
                if (this.bestSuit >= 0 && this.bestSuit <= 3) {
                    card = (byte) (113 + this.bestSuit);
                    this.discardTop = card;
                } else {
                    card = (byte) (113 + randomInt(4));
                    this.discardTop = card;
                }
            }
        }

        // A drawn card joins the hand only when it is not 0; turnDrawnCard keeps it even when 0, so
        // the check below can see that nothing was drawn.
        if (this.actionCode == 5 || this.actionCode == 12) {
            card = this.nextCard();
            if (card > 0) {
                this.hostHands[seat].handCards[this.hostHands[seat].handCount++] = card;
            }

            this.turnDrawnCard = card;
        }

        // The count is captured after the play or draw, so the message reports the hand as it is
        // now.
        byte handSize = (byte) this.hostHands[seat].handCount;
        this.setActiveCard(this.discardTop);

        try {
            this.stateBytes.reset();
            // Action message: action, seat, card, hand size, then the call-out byte only for
            // action 4, then writeHandState output.
            this.stateOut.writeByte(this.actionCode);
            this.stateOut.writeByte(seat);
            this.stateOut.writeByte(card);
            this.stateOut.writeByte(handSize);
            if (this.actionCode == 4) {
                this.stateOut.writeByte(this.lastCardCall);
            }

            this.writeHandState();
            this.stateOut.flush();
            this.receiveData(this.stateBytes.toByteArray());
        } catch (Exception e) {
        }

        // These moves end the turn: rotateSeat moves turnSeat on before turnOptions and the step
        // codes are refreshed.
        if (this.actionCode == 4 || this.actionCode == 6 || this.actionCode == 12) {
            this.stepDelay = 2;
            this.rotateSeat();
            this.turnOptions[0] = this.drawOrPass();
            this.turnOptions[1] = 4;
            this.turnDrawnCard = 0;
            this.nextStep = 3;
        } else if (this.actionCode == 5) {
            if (this.turnDrawnCard > 0 && this.isPlayable(seat, this.turnDrawnCard) != 0) {
                this.stepDelay = 2;
                this.turnOptions[0] = 6;
                this.turnOptions[1] = 4;
                this.nextStep = 3;
            } else {
                this.actionCode = 6;
                this.nextStep = 4;
                this.stepDelay = 1;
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
            if (this.hostHands[winner].handCount == 0) {
                // Pending draw penalties are still served before counting
                for (int other = 0; other < 4; ++other) {
                    if (winner != other) {
                        int drawCount = 0;
                        switch (this.pendingKind[other]) {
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
                                this.nextCard();
                                if (this.drawnCard > 0) {
                                    this.hostHands[other].handCards[this.hostHands[other].handCount++] = this.drawnCard;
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
                    // winner's roundScore is nonzero.
                    this.hostHands[player].roundScore = 0;
                    int count = this.hostHands[player].handCount;

                    for (int k = 0; k < count; ++k) {
                        byte held = this.hostHands[player].handCards[k];
                        byte rank = CardData.rank[held];
                        handPoints += CardData.points[rank];
                    }

                    roundPoints += handPoints;
                }

                this.hostHands[winner].roundScore = roundPoints;
                this.hostHands[winner].gameScore += roundPoints;
                this.stepDelay = 10001;
                this.nextStep = 2;

                try {
                    this.stateBytes.reset();
                    // Message 10: winner, round points, the four totals, the four round scores,
                    // the value 10000, then writeHandState output.
                    this.stateOut.writeByte(10);
                    this.stateOut.writeByte(winner);
                    this.stateOut.writeInt(roundPoints);
                    this.stateOut.writeInt(this.hostHands[0].gameScore);
                    this.stateOut.writeInt(this.hostHands[1].gameScore);
                    this.stateOut.writeInt(this.hostHands[2].gameScore);
                    this.stateOut.writeInt(this.hostHands[3].gameScore);
                    this.stateOut.writeInt(this.hostHands[0].roundScore);
                    this.stateOut.writeInt(this.hostHands[1].roundScore);
                    this.stateOut.writeInt(this.hostHands[2].roundScore);
                    this.stateOut.writeInt(this.hostHands[3].roundScore);
                    this.stateOut.writeInt(10000);
                    this.writeHandState();
                    this.stateOut.flush();
                    this.receiveData(this.stateBytes.toByteArray());
                } catch (Exception e) {
                }

                // The game is saved with the new totals before returning, so the caller can then
                // run checkTargetScore.
                this.saveGame();
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true and reports the end of the game once the highest total reaches targetScore;
     * otherwise it returns false and sends nothing.
     */
    private boolean checkTargetScore() {
        int highScore = 0;
        byte leader = 0;

        for (int k = 0; k < 4; ++k) {
            // A strict ">" gives ties to the lower seat number, and with all totals at 0 the
            // leader stays seat 0 with a high score of 0.
            if (this.hostHands[k].gameScore > highScore) {
                highScore = this.hostHands[k].gameScore;
                leader = (byte) k;
            }
        }

        if (highScore >= this.targetScore) {
            int playerWon = 0;
            // The last byte of message 11 is 1 only when seat 0 leads.
            if (leader == 0) {
                playerWon = 1;
            }

            this.stepDelay = 10000;
            this.nextStep = 1;
            try {
                this.stateBytes.reset();
                this.stateOut.writeByte(11);
                this.stateOut.writeByte(leader);
                this.stateOut.writeInt(this.hostHands[0].gameScore);
                this.stateOut.writeInt(this.hostHands[1].gameScore);
                this.stateOut.writeInt(this.hostHands[2].gameScore);
                this.stateOut.writeInt(this.hostHands[3].gameScore);
                this.stateOut.writeInt(highScore);
                this.stateOut.writeInt(10000);
                this.stateOut.writeByte(playerWon);
                this.stateOut.flush();
                this.receiveData(this.stateBytes.toByteArray());
            } catch (Exception e) {
            }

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
            this.turnSeat = this.turnSeat + 1 & 3;
        } else {
            this.turnSeat = this.turnSeat - 1 & 3;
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
        this.discardTop = 0;
        this.discardCount = 0;

        for (int k = 0; k < 108; ++k) {
            this.deckNumbers[k] = this.deck[k];
        }
    }

	/*
	 * Runs the card-game state of a screen: a 108-card deck of card ids in a byte array, the players'
	 * hands, the active value and colour that decide which card may be played, and saving of the whole
	 * state to a record store. reshuffleDeck rebuilds the deck from every card not in a hand and not
	 * held in discardTop, then packs those cards at the high end of the array. nextCard and
	 * drawOrPass read that high end through deckPos. saveGame and loadGame write and read one record in
	 * a fixed field order that must match in both. writeFlagRecord replaces that record with a single
	 * byte, which hasSavedGame treats as no saved game. hideNotify and showNotify put the autoPlay
	 * flag on hold while the screen is hidden and restore it afterwards.
	 */


    /**
     * Refills the draw pile from every card not in play, shuffles it eight times, and leaves
     * deckPos at the first card. An exception stops the rebuild partway, and it is ignored.
     */
    private void reshuffleDeck() {
        try {
            onlyPlayableCard = 0;
            // Card ids run from 1 to 108 and sit at index id-1, so a 0 entry marks a removed card.
            for (int i = 0; i < 108; i++) {
                this.deck[i] = (byte) (i + 1);
            }
            // Cards still held by the players are taken out of the deck
            for (int i = 0; i < 4; i++) {
                for (int c = 0; c < this.hostHands[i].handCount; c++) {
                    byte card = this.hostHands[i].handCards[c];
                    this.deck[card - 1] = 0;
                }
            }
            byte card;
            // Ids above 108 are reduced by 8 before the range check. An id still outside 1 to 108
            // removes nothing.
            if ((card = this.discardTop) > 108) {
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
                    byte placedCard = this.deckTemp[c];
                    int randomIndex = randomInt(108);
                    while (this.deck[randomIndex] != 0) {
                        if (++randomIndex >= 108) {
                            randomIndex = 0;
                        }
                    }
                    this.deck[randomIndex] = placedCard;
                }
            }
            for (int i = 0; i < 108; i++) {
                this.deckTemp[i] = this.deck[i];
                this.deck[i] = 0;
            }
            // Remaining cards are packed at the end of the deck
            int packPos = 108;
            for (int c = 0; c < 108; c++) {
                if (this.deckTemp[c] > 0) {
                    this.deck[--packPos] = this.deckTemp[c];
                }
            }
            this.deckPos = packPos;
            this.discardCount = 1;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Returns the next card id from the pile, reshuffling once when deckPos reaches 108. It
     * returns 0 only when even a fresh shuffle leaves the pile empty.
     */
    private byte nextCard() {
        boolean gotCard = false;
        if (this.deckPos >= 108) {
            reshuffleDeck();
        }
        if (this.deckPos >= 108) {
            this.drawnCard = 0;
        } else {
            // Skips 0 entries, which are slots with no card, so that only a real card id is
            // returned.
            while (!gotCard) {
                this.drawnCard = this.deck[this.deckPos++];
                if (this.drawnCard > 0) {
                    gotCard = true;
                }
            }
        }
        return this.drawnCard;
    }

    /**
     * Takes card as an index into the CardData tables and stores the value table's entry in
     * activeRank and the colour table's entry in activeSuit. isPlayable compares against the
     * fields in that same pairing.
     */
    private void setActiveCard(byte card) {
        byte value = CardData.rank[card];
        byte color = CardData.color[card];
        this.activeRank = value;
        this.activeSuit = color;
    }

    /**
     * Returns 1 if card id cardId may be played by player seatNo, else 0. Ids 1 to 100 need a value
     * equal to activeRank or a colour equal to activeSuit. Ids 101 to 104 are allowed only when
     * no card in that player's hand has colour activeSuit. Ids 105 to 108 are always allowed.
     */
    private int isPlayable(byte seatNo, byte cardId) {
        if (cardId > 0 && cardId <= 100) {
            if (CardData.rank[cardId] == this.activeRank || CardData.color[cardId] == this.activeSuit) {
                return 1;
            }
        }
        if (cardId >= 101 && cardId <= 104) {
            boolean matched = false;
            for (int i = 0; i < this.hostHands[seatNo].handCount; i++) {
                if (CardData.color[this.hostHands[seatNo].handCards[i]] == this.activeSuit) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return 1;
            }
        }
        if (cardId >= 105 && cardId <= 108) {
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
                this.recordStore.closeRecordStore();
                return false;
            }
            if (this.recordStore.getRecord(1).length == 1) {
                this.recordStore.closeRecordStore();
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
     * Does nothing and returns false while playingAsGuest. Otherwise it creates the store if needed and
     * writes the full state as record 1.
     */
    private boolean saveGame() {
        if (this.playingAsGuest) {
            return false;
        }
        try {
            this.recordStore = RecordStore.openRecordStore(ResourceTable.recordName, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            // Each player is written as a name-length byte, the name's chars, avatarId, isHuman,
            // gameScore, roundScore, handCount, and then exactly handCount card bytes. loadGame relies on handCount
            // to know how many card bytes follow.
            for (int i = 0; i < 4; i++) {
                byte nameLen;
                output.writeByte(nameLen = (byte) this.hostHands[i].label.length());
                for (int j = 0; j < nameLen; j++) {
                    output.writeChar(this.hostHands[i].label.charAt(j));
                }
                output.writeByte(this.hostHands[i].avatarId);
                output.writeBoolean(this.hostHands[i].isHuman);
                output.writeInt(this.hostHands[i].gameScore);
                output.writeInt(this.hostHands[i].roundScore);
                output.writeInt(this.hostHands[i].handCount);
                for (int j = 0; j < this.hostHands[i].handCount; j++) {
                    output.writeByte(this.hostHands[i].handCards[j]);
                }
            }
            // The two deck arrays are interleaved one byte pair per slot. Any field added here
            // must be read at the same point in loadGame.
            for (int i = 0; i < 108; i++) {
                output.writeByte(this.deckNumbers[i]);
                output.writeByte(this.deck[i]);
            }
            output.writeInt(this.deckPos);
            output.writeByte(this.discardTop);
            output.writeByte(this.discardCount);
            output.writeInt(this.stepDelay);
            output.writeInt(this.nextStep);
            output.writeInt(this.humanSeat);
            output.writeInt(this.turnSeat);
            output.writeInt(this.actionCode);
            output.writeByte(this.turnDrawnCard);
            output.writeByte(this.bestCard);
            output.writeByte(this.bestSuit);
            output.writeInt(this.activeRank);
            output.writeInt(this.activeSuit);
            for (int i = 0; i < 4; i++) {
                output.writeInt(this.pendingKind[i]);
            }
            for (int i = 0; i < 2; i++) {
                output.writeInt(this.turnOptions[i]);
            }
            output.writeInt(this.direction);
            output.writeByte((byte) this.targetIndex);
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
                this.hostHands[i].label = "";
                for (int j = 0; j < nameLen; j++) {
                    this.hostHands[i].label = this.hostHands[i].label + in.readChar();
                }
                this.hostHands[i].avatarId = in.readByte();
                if ((this.hostHands[i].isHuman = in.readBoolean())) {
                    ++this.activeCount;
                }
                this.hostHands[i].gameScore = in.readInt();
                this.hostHands[i].roundScore = in.readInt();
                this.hostHands[i].handCount = in.readInt();
                for (int j = 0; j < this.hostHands[i].handCount; j++) {
                    this.hostHands[i].handCards[j] = in.readByte();
                }
            }
            // With fewer than two enabled players, player 0's avatarId is reset to ownAvatar.
            // handCovered is only ever set here, never cleared.
            if (this.activeCount > 1) {
                this.handCovered = true;
            } else {
                this.hostHands[0].avatarId = this.ownAvatar;
            }
            for (int i = 0; i < 108; i++) {
                this.deckNumbers[i] = in.readByte();
                this.deck[i] = in.readByte();
            }
            this.deckPos = in.readInt();
            this.discardTop = in.readByte();
            this.discardCount = in.readByte();
            this.stepDelay = in.readInt();
            this.nextStep = in.readInt();
            this.humanSeat = in.readInt();
            this.turnSeat = in.readInt();
            this.actionCode = in.readInt();
            this.turnDrawnCard = in.readByte();
            this.bestCard = in.readByte();
            this.bestSuit = in.readByte();
            this.activeRank = in.readInt();
            this.activeSuit = in.readInt();
            for (int i = 0; i < 4; i++) {
                this.pendingKind[i] = in.readInt();
            }
            for (int i = 0; i < 2; i++) {
                this.turnOptions[i] = in.readInt();
            }
            this.direction = in.readInt();
            this.targetIndex = in.readByte();
            // targetIndex must index targetScores (0 to 6). A larger stored value throws and makes the
            // load return false.
            this.targetScore = this.targetScores[this.targetIndex];
            in.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Picks the four text fields from ResourceTable when resources is set. Otherwise it uses
     * columns 3, 4, 5 and 2 of the menuLabels row selected in listBox, so listBox must exist and
     * have a selection. It then sets popupOpen and popupKind 2.
     */
    private void showExitDialog() {
        if (this.resources != null) {
            this.popupLine2 = ResourceTable.exitText;
            this.caption = ResourceTable.exitCaption;
            this.popupLine3 = ResourceTable.exitHint;
            this.popupLine1 = ResourceTable.exitLabel;
        } else {
            int item = this.listBox.selectedId();
            this.popupLine2 = MenuScreen.menuLabels[item][3];
            this.caption = MenuScreen.menuLabels[item][4];
            this.popupLine3 = MenuScreen.menuLabels[item][5];
            this.popupLine1 = MenuScreen.menuLabels[item][2];
        }
        this.savedLeftKey = this.leftSoftKey;
        this.savedRightKey = rightSoftKey;
        setSoftKeys(3, 4);
        setPopupKeys(3, 4);
        this.dialogPanel = null;
        this.popupOpen = true;
        this.popupKind = 2;
    }

    /**
     * Returns 5 when cards remain to draw. It returns 6 only when the pile is empty even after a
     * reshuffle.
     */
    private int drawOrPass() {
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
     * updates both counts. queueSound(3, 1) is queued even when the card is not found.
     */
    private void removeCard(byte card) {
        synchronized (this.tableSeats[this.currentSeat].handCards) {
            for (int i = 0; i < this.tableSeats[this.currentSeat].handCount; i++) {
                if (this.tableSeats[this.currentSeat].handCards[i] == card) {
                    this.tableSeats[this.currentSeat].handCards[i] = 0;
                    for (int j = i; j < this.tableSeats[this.currentSeat].handCount; j++) {
                        // Reads data[j+1] up to j = count-1, so the array needs one slot past the
                        // last card.
                        this.tableSeats[this.currentSeat].handCards[j] = this.tableSeats[this.currentSeat].handCards[j + 1];
                    }
                    --this.tableSeats[this.currentSeat].handCount;
                    --this.pileSizes[this.currentSeat];
                    this.currentCard = card;
                    this.topCard = card;
                    break;
                }
            }
            int cardsLeft;
            if ((cardsLeft = this.tableSeats[this.currentSeat].handCount) > 0) {
                // Keeps the cursor on a real card. With 3 cards left and the cursor at 3, it moves
                // to 2 and refreshes cardValue and selectedPlayable. An empty hand puts the cursor at 0.
                if (this.cursor >= cardsLeft) {
                    this.cursor = cardsLeft - 1;
                    this.cardValue = this.tableSeats[this.currentSeat].handCards[this.cursor];
                    this.selectedPlayable = isCardPlayable(this.cardValue);
                }
            } else {
                this.cursor = 0;
            }
        }
        queueSound(3, 1);
    }

    /**
     * Returns text unchanged if it fits maxWidth. Otherwise it drops trailing characters until the
     * rest plus ".." fits, then appends "..". For example, with a width of 50 and ".." measuring
     * 6, the kept text must measure at most 44.
     */
    private String fitText(int font, String text, int maxWidth, int style) {
        int ellipsisW = this.fonts[font].measure("..", style);
        if (this.fonts[font].measure(text, style) > maxWidth) {
            while (this.fonts[font].measure(text, style) + ellipsisW > maxWidth) {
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
        if (this.gameThread != null) {
            this.autoPlay = this.autoPlayBeforeHide;
            if (this.autoPlay) {
                wakeThread();
            }
        }
        super.showNotify();
    }

    private boolean hidden = false;
    /**
     * Buffer that receiveData fills from incoming records.
     */
    private byte[] pendingData;
    /**
     * Value of autoPlay saved on the first hideNotify and restored by showNotify.
     */
    private boolean autoPlayBeforeHide = false;

	/**
	 * Screen 0 leaves only when both are set: loadingDone once the loading thread has ended (action
	 * -5), anyKeySeen once a key or the timer 2 event has come.
	 */
	private boolean loadingDone, anyKeySeen;

	public GameCanvas(MIDlet midlet)
	{
		super(midlet);
		fonts = new BitmapFont[5];
		for (int i = 0; i < 5; i++) fonts[i] = new BitmapFont("/fonts/font" + i + ".bin");
		textRenderer = new TextRenderer(240, 320, 0, 0);
		hostHands = new DataSlot[4];
		tableSeats = new DataSlot[4];
		for (int i = 0; i < 4; i++)
		{
			hostHands[i] = new DataSlot(i, "", 0, false);
			tableSeats[i] = new DataSlot(i, "", 0, false);
		}
		playerNames = new String[] { null, "Alex", "Sam", "Kim" };
		playerHuman = new boolean[] { true, false, false, false };
		playerAvatars = new byte[] { 0, 1, 2, 3 };
		sortModes = new int[4];
		addedCards = new byte[4];
		labels = new String[4];
		seatAvatars = new Image[4];
		seatAvatarIds = new int[4];
		seatOrder = new byte[4];
		pileSizes = new byte[4];
		// A deal queues four moves for each of up to seven cards.
		cardXs = new int[28];
		cardYs = new int[28];
		cardEndXs = new int[28];
		cardEndYs = new int[28];
		moveSeats = new byte[28];
		moveHandSizes = new byte[28];
		moveCardCounts = new byte[28];
		drawBuffer = new byte[108];
		deck = new byte[108];
		deckTemp = new byte[108];
		deckNumbers = new byte[108];
		for (int i = 0; i < 108; i++) deckNumbers[i] = (byte) (i + 1);
		pendingData = new byte[512];
		byteStream = new ByteArrayInputStream(pendingData);
		savedInput = new DataInputStream(byteStream);
		stateBytes = new ByteArrayOutputStream();
		stateOut = new DataOutputStream(stateBytes);
		sb = new StringBuffer();
		// The card backs the menu screens show beside their lists; the background and the dialog
		// back, for the language screen and its exit dialog, which come before the loading screen.
		try
		{
			for (int i = 0; i < 4; i++) backCardImages[i] = ImageLoader.loadImage(1, i);
			backgroundImage = ImageLoader.loadImage(2, 0);
			dialogBackground = ImageLoader.loadImage(2, 5);
		}
		catch (Exception e)
		{
		}
		cheatValue = "";
		targetScore = targetScores[targetIndex];
		changeScreen(26, false);
	}

	// A list in the style of the in-match menu: white rows, the chosen one on yellow.
	private ListBox newList(String[][] rows, int[] ids, int y)
	{
		ListBox list = new ListBox(rows.length, rows, ids, fonts[3], textRenderer, 30, y, 180, 180, true, 1, -1, -6908266, -16777216);
		list.highlight(true, -256);
		list.rowGap = 3;
		return list;
	}

	public final void onEnterScreen(int screen)
	{
		switch (screen)
		{
			case 0:
				setSoftKeys(-1, -1);
				startTimer(2, 3000);
				startThread(3);
				break;
			case 1:
			case 4:
				setSoftKeys(3, 4);
				break;
			case 2:
				listBox = newList(ResourceTable.profileChoices, new int[] { 0, 1 }, 90);
				setSoftKeys(0, 2);
				break;
			case 3:
				textInput = new TextInput(0, 0, 13, fonts[3], textRenderer, 50, 80, 140, 16);
				registerRow = 0;
				inputActive = true;
				textInput.enabled = true;
				selectedIndex = playerAvatars[0];
				loadAvatar(selectedIndex);
				setSoftKeys(0, 1);
				break;
			case 5:
				boolean saved = hasSavedGame();
				if (operatorMenu != null)
					listBox = saved ? newList(ResourceTable.mainMenuWithExtra, ResourceTable.mainMenuWithExtraIds, 70)
							: newList(ResourceTable.shortMenuWithExtra, ResourceTable.shortMenuWithExtraIds, 70);
				else
					listBox = saved ? newList(ResourceTable.mainMenu, ResourceTable.mainMenuIds, 70)
							: newList(ResourceTable.shortMenu, ResourceTable.shortMenuIds, 70);
				setSoftKeys(0, 2);
				break;
			case 7:
				listBox = newList(ResourceTable.helpTopics, new int[] { 0, 1, 2, 3 }, 80);
				setSoftKeys(0, 1);
				break;
			case 8:
				setSoftKeys(12, 1);
				break;
			case 9:
			{
				// Sound rows are offered only when the phone plays sound, as in the in-match menu.
				int first = AppSettings.soundAvailable ? 0 : 1;
				String[][] rows = { ResourceTable.soundChoices, ResourceTable.vibrationChoices,
						ResourceTable.animationChoices, ResourceTable.startChoices, ResourceTable.avatarItem };
				String[][] shown = new String[5 - first][];
				int[] ids = new int[5 - first];
				for (int i = first; i < 5; i++)
				{
					shown[i - first] = rows[i];
					ids[i - first] = i;
				}
				listBox = newList(shown, ids, 60);
				listBox.subSelectable = true;
				if (first == 0) listBox.subRow[listBox.indexOfId(0)] = soundLevel;
				listBox.subRow[listBox.indexOfId(1)] = vibrationOn ? 1 : 0;
				listBox.subRow[listBox.indexOfId(2)] = defaultState;
				listBox.subRow[listBox.indexOfId(3)] = startChoice;
				setSoftKeys(0, 1);
				break;
			}
			case 10:
				infoText = AppInfo.version;
				setSoftKeys(-1, 1);
				break;
			case 11:
				panel = new TextPanel(ResourceTable.helpTexts[listBox.selectedId()], fonts[3], textRenderer, 20, 32, 200, 260, true);
				listBox = null;
				setSoftKeys(-1, 1);
				break;
			case 12:
				setupGame();
				break;
			case 13:
				for (int i = 0; i < 4; i++) loadSmallAvatar(i, playerAvatars[i]);
				setSoftKeys(0, 1);
				break;
			case 14:
				textInput = new TextInput(0, 0, 8, fonts[3], textRenderer, 50, 118, 140, 16);
				textInput.text = playerNames[editSlot];
				editRow = 0;
				inputActive = false;
				textInput.enabled = false;
				editHuman = playerHuman[editSlot];
				avatarIndex = playerAvatars[editSlot];
				loadAvatar(avatarIndex);
				setSoftKeys(0, 1);
				break;
			case 15:
				listBox = newList(ResourceTable.playMenu, new int[] { 0, 1, 2, 3 }, 70);
				setSoftKeys(0, 1);
				break;
			case 16:
				savedTargetIndex = targetIndex;
				targetScore = targetScores[targetIndex];
				setSoftKeys(0, 1);
				break;
			case 17:
				// Resuming is a match that starts from the saved record.
				resumeSaved = true;
				changeScreen(12, false);
				break;
			case 23:
				avatarIndex = playerAvatars[0];
				loadAvatar(avatarIndex);
				setSoftKeys(0, 1);
				break;
			case 26:
				listBox = newList(ResourceTable.languageNames, ResourceTable.languageIds, 70);
				setSoftKeys(0, 2);
				break;
			case 27:
				try
				{
					overlayImage = ImageLoader.loadImage(2, 4);
				}
				catch (Exception e)
				{
				}
				setSoftKeys(-1, 1);
				break;
			default:
				break;
		}
	}

	// Each screen drops what it built through handleCommand, whose cases are the screen numbers.
	public final void onLeaveScreen(int screen)
	{
		handleCommand(screen);
	}

	// Clears the highlighted selection after an in-match dialog closes.
	private void resetSelection()
	{
		setSoftKeys(-1, -1);
		activeSlot = -1;
		stopTurnTimer();
	}

	// One player per sound id, its sound taken from resource set `set`.
	private void prepareResources(int set, int count)
	{
		soundPlayers = new SoundPlayer[count];
		for (int i = 0; i < count; i++)
		{
			soundPlayers[i] = new SoundPlayer(false, 1, false, 0);
			soundPlayers[i].add(set, i, "/snd/" + i + ".wav");
		}
	}
}
