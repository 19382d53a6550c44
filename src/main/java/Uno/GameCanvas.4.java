/*
 * Game screen that restores and advances a four-seat card round from a binary input stream, loads
 * its images with progress updates, and drives timed state changes from a once-per-second loop.
 * readRound is the shared decoder: restoreGame, onPlayResult and readHandInfo each read their own
 * header fields from input and then call it to refresh colour, pile sizes, active seat and that
 * seat's hand. initTurnOrder rebuilds the seat order in cardDeck whenever the active seat changes,
 * and seatIndexOf maps a seat back to its position there to pick screen coordinates. The ticker in
 * handleCommand runs while isMultiplayer holds, waits on waitLock whenever autoPlay is false, and
 * uses gamesPlayed as a countdown that triggers the step chosen by fadeAlpha.
 */
package Uno;

import app.AppState;
import app.GameScreen;
import app.ScreenManager;
import board.CardData;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import res.app.ImageLoader;

public final class GameCanvas extends GameScreen {

	public int       mode;
	private Image logoImage;
	public static int sharedState;
	private boolean ready;
	/**
	 * Monitor the ticker waits on while autoPlay is false; each wakeup resets delayCounter.
	 */
	private Object waitLock = new Object();
	private int delayCounter = 0;
	private RecordStore recordStore;
	private String title;
	private String message = "";
	private boolean paused;
	private Thread gameThread = null;
	/**
	 * Holds the four seat labels, shortened in readHandInfo so each fits within 87 pixels.
	 */
	private String[] optionLabels = new String[4];
	private int menuIndex, menuOffset;

	private Image  backgroundImage;
	private Image  overlayImage;
	private Image  arrowImage;
	private Image  defaultAvatar;
	private Image  buttonImage;
	private Image  arrowImage2;
	private Image  bonusIcon;
	private Image  drawCardImage;
	private Image  arrowIcon, deckIcon, discardIcon;
	private Image  markerIcon;
	private Image[] avatarImages = new Image[13];
	private static int  loadStep;
	private PlayerSlot[] dataSlots;
	private boolean dirty;
	private int cardCount, currentCard;
	private byte currentColor;
	private boolean canPlay, gameOver, showMenu;
	private boolean boosterActive, confirmExit, freezeActive;
	private boolean shieldActive, canPlay2, bombActive, gameOver2;
	private boolean turnPending;
	/**
	 * Positions 0 to 3 hold the seat order built by initTurnOrder, with the active seat last.
	 */
	private byte[] cardDeck;
	private boolean isDirty, gameOver3;
	private int     phase2;
	private byte    lastPlayer;
	private int     animationStep, cursorX;
	private byte    cardValue;
	private byte    actionCode;
	private int  cursor;

	private int     cardType;
	private byte    currentSeat;
	private int[] handicap;
	private int   countC, countD, totalScore;
	private int  expectedCount, remainingSteps, animFrames;
	private boolean animating2;

	private byte[] playableFlags;
	private int lastSelectedPlayer;
	/**
	 * Per-move animation data, filled by restoreGame from index pileSizes[currentSeat]*4-1 down to
	 * 0.
	 */
	private int[] cardXs, cardYs, cardRotations, cardFlipTimes;
	private byte[] moveColor, moveValue, moveCard;

	/**
	 * Card count per seat; readRound accepts a value here only if isPileSize passes.
	 */
	private byte[] pileSizes;
	/**
	 * Staging area for the active seat's cards read in readRound; it is cleared over 108 entries,
	 * so it must hold at least that many.
	 */
	private byte[] drawBuffer;
	private int   cardA, cardB;
	private DataInputStream input;
	private int   firstActive, activeCount;
	private boolean isMultiplayer, autoPlay;
	private PlayerSlot[] playerSlots;
	/**
	 * Decremented once per tick in handleCommand and used as a countdown in seconds; at zero it is
	 * reset and the step picked by fadeAlpha runs.
	 */
	private int gamesPlayed;
	/**
	 * Selects the ticker step: 1 resets positions, sends deal state and moves on to 2; 2 deals a
	 * new game; 3 plans a turn; 4 executes an action.
	 */
	private int fadeAlpha;

	private boolean allowWrap;
	private static Runtime runtime = Runtime.getRuntime();
	private static long[] memoryLog;
	public boolean isSilent = false;

	/**
	 * Puts the active seat at index 3 and the other seats before it in rotation, with &3 wrapping
	 * past seat 3; for example currentSeat 2 gives the order 3, 0, 1, 2.
	 */
	private void initTurnOrder() {
		cardDeck[3] = currentSeat;
		cardDeck[0] = (byte) ((currentSeat + 1) & 3);
		cardDeck[1] = (byte) ((currentSeat + 2) & 3);
		cardDeck[2] = (byte) ((currentSeat + 3) & 3);
	}

	/**
	 * An absent seat falls through to 0, so it shares the screen slot of position 0.
	 */
	private byte seatIndexOf(byte seat) {
		for (int i = 0; i < 4; i++)
			if (cardDeck[i] == seat) return (byte) i;
		return 0;
	}

	/**
	 * Wipes every seat's 108-card hand and count, the pile sizes, the draw buffer and the
	 * selection state before new round data is read.
	 */
	private void resetRound() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 108; j++) dataSlots[i].cards[j] = 0;
			dataSlots[i].count = 0;
			pileSizes[i]       = 0;
		}
		for (int i = 0; i < 108; i++) drawBuffer[i] = 0;
		cardA = cardB = 0;
		cardCount = currentCard = cursor = currentColor = 0;
	}

	/**
	 * Also clears canPlay2 and animating2, which clearFlags alone leaves as they are.
	 */
	private void resetFlags() {
		canPlay2 = animating2 = false;
		clearFlags();
	}

	private void clearFlags() {
		gameOver3 = gameOver2 = bombActive = shieldActive = freezeActive = confirmExit =
		boosterActive = showMenu = gameOver = false;
	}

	private void restoreGame() {
		resetRound();
		dirty = false;
		resetFlags();
		actionCode = 0;
		// A read failure leaves the remaining positions unchanged, and readRound still tries the
		// stream afterwards.
		try {
			dataSlots[0].position = input.readInt();
			dataSlots[1].position = input.readInt(); 
			dataSlots[2].position = input.readInt();
			dataSlots[3].position = input.readInt();
		} catch (Exception e) {}
		readRound(false);
		// Each card index i and seat j take slot k while k counts down; with a pile size of 2 the
		// slots run from 7 (i 0, seat 0, moveCard 1) to 0 (i 1, seat 3, moveCard 8).
		int k = (pileSizes[currentSeat] << 2) - 1;
		lastSelectedPlayer = k;
		for (int i = 0; i < pileSizes[currentSeat]; i++)
			for (int j = 0; j < 4; j++) {
				byte s = seatIndexOf((byte) j);
				cardXs[k] = CardData.seatX[s];
				cardYs[k] = CardData.seatY[s];
				// The third and fourth arrays get the same seat coordinates as the first two.
				cardRotations[k] = CardData.seatX[s];
				cardFlipTimes[k] = CardData.seatY[s];
				moveColor[k] = (byte) j;
				moveValue[k] = (byte) (i + 1);
				moveCard[k] = (byte) (1 + (i << 2) + j);

				k--;
			}
		// Seeds the shared card state from the highest slot, which the loop filled first.
		setCardState(cardXs[lastSelectedPlayer],cardYs[lastSelectedPlayer],cardRotations[lastSelectedPlayer],cardFlipTimes[lastSelectedPlayer],
				moveColor[lastSelectedPlayer],moveValue[lastSelectedPlayer]);
		// With defaultState 0 the counters restart and advanceMove runs at once; otherwise timer 2
		// is started with 50.
		if (defaultState == 0) {

			animFrames = lastSelectedPlayer = 0;
			remainingSteps = 0;
			advanceMove();
		} else
			startTimer(2, 50);
	}

	/**
	 * Decodes the round block: colour, card count, cardA, cardB, four pile sizes and the active
	 * seat, then that many card bytes for the active seat. When b is true the cards become that
	 * seat's hand through loadHand and are copied while holding the monitor of the seat's cards
	 * array. Any read error or failed check ends decoding silently.
	 */
	private void readRound(boolean b) {
		cardA = 0;
		try {
			currentColor = input.readByte();
			final byte q = input.readByte();
			final byte w = input.readByte();
			final byte e = input.readByte();

			cardCount = q;
			cardA = w;
			cardB = e;
			final byte p0 = input.readByte();
			final byte p1 = input.readByte();
			final byte p2 = input.readByte();
			final byte p3 = input.readByte();
			final byte seat = input.readByte();
			// A bad seat or pile size throws to skip the rest, but colour, count, cardA and cardB
			// already hold the newly read values by then.
			if (seat < 0 || seat >= pileSizes.length || seat >= dataSlots.length
					|| !isPileSize(p0) || !isPileSize(p1) || !isPileSize(p2) || !isPileSize(p3))
				throw new IOException();
			pileSizes[0] = p0;
			pileSizes[1] = p1;
			pileSizes[2] = p2;
			pileSizes[3] = p3;
			currentSeat = seat;
			for (int i = 0; i < 108; i++) drawBuffer[i] = 0;
			// Reads exactly pileSizes[currentSeat] card bytes; the rest of drawBuffer stays zero.
			byte j = pileSizes[currentSeat];
			for (int i = 0; i < j; i++) {
				byte readByte = input.readByte();
				drawBuffer[i] = readByte;
			}
			if (b) {
				dataSlots[currentSeat].count = (byte) j;
				// loadHand's last argument is true only when handicap for this seat is 0.
				loadHand(dataSlots[currentSeat].count, drawBuffer, handicap[currentSeat] == 0);
				synchronized (dataSlots[currentSeat].cards) {
					System.arraycopy(drawBuffer, 0, dataSlots[currentSeat].cards, 0, dataSlots[currentSeat].count);
				}
			}
			// Clamps the cursor when the hand has shrunk, for example cursor 5 with 3 cards
			// becomes 2, and reloads cardValue and cardType for that card.
			if (j > 0 && cursor >= j) {
				cardValue = dataSlots[currentSeat].cards[cursor = (j - 1)];
				cardType = seatIndex(cardValue);
			}
			
			// The active seat changed: restart selection from the first card and rotate the seat order
			if (currentSeat != this.firstActive) {
				canPlay = true; gameOver3 = false; this.firstActive = currentSeat; cursor = 0; cardType = seatIndex(cardValue = dataSlots[currentSeat].cards[cursor = 0]); initTurnOrder();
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
	 * loaded, sets phase2 to 2, starts timer 4 with 1000 and queues action 11. With more than one
	 * active player, or when another seat played, bombActive is set, and the latter also stores i
	 * in expectedCount; when the active seat played alone, gameOver2 is set instead. Always
	 * returns false.
	 */
	private boolean onPlayResult(int i) {
		byte seat = 0;
		try {
			seat = input.readByte();
			playableFlags[0] = input.readByte();
			playableFlags[1] = input.readByte();
			playableFlags[2] = input.readByte();
			playableFlags[3] = input.readByte();	
		} catch (Exception e) {}
		readRound(true);
		clearFlags();
		phase2 = 2;
		lastPlayer = seat;
		startTimer(4, 50 * 20); 
		if (activeCount > 1)
			bombActive = true;
		else {
			if (seat != currentSeat) {
				bombActive = true;
				expectedCount = i;
			} else
				gameOver2 = true;
		}
		queueAction(11, 1);return false;
	}

	/**
	 * Reads the seat held in animationStep, a score value, four positions, four lengths and the
	 * next phase2, then the round block with the hand loaded.
	 */
	private void readHandInfo() {
		int k = 0;
		animationStep = cursorX = 0;
		try {
			animationStep = input.readByte();
			cursorX = input.readInt();
			dataSlots[0].position = input.readInt();
			dataSlots[1].position = input.readInt();
			dataSlots[2].position = input.readInt();
			dataSlots[3].position = input.readInt();
			dataSlots[0].length = input.readInt();
			dataSlots[1].length = input.readInt();
			dataSlots[2].length = input.readInt();
			dataSlots[3].length = input.readInt();
			k = input.readInt();
			readRound(true);
			int i = 0, j;
			// If the active seat is the named one, totalScore gains cursorX and countD counts it;
			// otherwise totalScore loses the active seat's length, for example 12 gives -12.
			// countC counts every hand. A read failure skips this update, but savePlayer still
			// runs.
			if (animationStep == currentSeat) {
				i = 1;
				j = cursorX;
			} else
				j = -dataSlots[currentSeat].length;
			totalScore += j;
			countC++;
			countD += i;
		} catch (Exception e) { }
		savePlayer();
		clearFlags();
		// Shorten names wider than 87 pixels and mark them with ".."
		final int size = fonts[0].stringWidth("..", 0);
		for (int i = 0; i < 4; i++) {
			optionLabels[i] = dataSlots[i].label;
			int w = fonts[0].stringWidth(optionLabels[i], 0);
			if (w > 87) {
				// Trims one character at a time until the name plus ".." is no wider than 87
				// pixels; names already within 87 stay whole.
				while (fonts[0].stringWidth(optionLabels[i], 0) + size > 87) {
					w = optionLabels[i].length();
					optionLabels[i] = optionLabels[i].substring(0, w - 1);
				}
				optionLabels[i] = new StringBuffer().append(optionLabels[i]).append("..").toString();
			}
		}
		freezeActive = true;
		phase2 = k;
		startTimer(4, 50 * 20);
		// Queues action 16 when the active seat is the named seat and 7 otherwise.
		if (animationStep == currentSeat) queueAction(16, 1);else queueAction(7, 1);
	}

	/**
	 * Only action 4 does anything: it runs the ticker on the calling thread until isMultiplayer
	 * becomes false, then clears gameThread.
	 */
	public final void handleCommand(final int action) {
		switch (action) {
		case 4:
			GameCanvas canvas = this;
			// Once-per-second ticker; blocks on the wait lock while not enabled
			while (canvas.isMultiplayer) {
				if (!canvas.autoPlay) {
					// Rechecks autoPlay after every wakeup, so a notify while autoPlay is still
					// false goes back to waiting.
					while (!canvas.autoPlay) {
						synchronized (canvas.waitLock) {
							try {
								canvas.waitLock.wait();
							} catch (InterruptedException e) { }
							canvas.delayCounter = 0;
						}
					}
				} else {
					try {
						final long before = System.currentTimeMillis();
						boolean push = false;
						// The countdown is held while the active seat can play and allowWrap is
						// set, while canPlay2 is set, or while gamesPlayed is at least 19995.
						if (((canvas.canPlay && canvas.allowWrap)
								|| canvas.canPlay2) || canvas.gamesPlayed >= 19995) {
							push = true;
						}
						if (!push) --canvas.gamesPlayed;
						// At zero the counter restarts at 1, so the step runs again on the next
						// tick unless it changes gamesPlayed; for example, starting from 3 with no
						// hold, the step fires on the third tick.
						if (canvas.gamesPlayed <= 0) {
							canvas.gamesPlayed = 1;
							switch (canvas.fadeAlpha) {
								case 1:
									canvas.gamesPlayed = 2;
									canvas.fadeAlpha = 2;
									for (int i = 0; i < 4; i++) canvas.playerSlots[i].position = 0  ;
									canvas.sendDealState();
									if (canvas.activeCount == 0) canvas.allowWrap = true;
									break;
								case 2:
									canvas.dealNewGame();
									break;
								case 3:
									canvas.planTurn();
									break;
								case 4:
									canvas.executeAction();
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
			canvas.gameThread = null;
			return;
		}
	}

	/**
	 * Loads every screen image in a fixed order, changing loadStep and lastError and calling
	 * updateProgress after each one so the progress display advances; loadStep runs from 1 to 20,
	 * then restarts at 3 and goes to 8. Any exception ends loading at that point and leaves the
	 * later images null.
	 */
	public final void runGame() {
		try {
			// Records free memory before a gc and yield, then waits 2000 ms before setting stage 1
			// and making this the current screen.
			memoryLog[1] = runtime.freeMemory();
			System.gc();
			Thread.yield();
			loadStep = 1;
			super.frameCounter = 27;
			updateProgress(true);
			sleepMillis(2000);
			super.lastError = 0;
			AppState.stage = 1;
			ScreenManager.currentScreen = this;
			++super.lastError;
			updateProgress(true);
			loadStep = 2;
			arrowImage = ImageLoader.loadImage(2, 6);
			updateProgress(true);
			loadStep = 3;
			backgroundImage = ImageLoader.loadImage(2, 0);
			updateProgress(true);
			++super.lastError;
			updateProgress(true);
			loadStep = 4;
			arrowIcon = Image.createImage(GameConfig.arrowIconPath);
			++super.lastError;
			updateProgress(true);
			loadStep = 5;
			deckIcon = Image.createImage(GameConfig.deckIconPath);
			++super.lastError;
			updateProgress(true);
			loadStep = 6;
			discardIcon = Image.createImage(GameConfig.discardIconPath);
			++super.lastError;
			updateProgress(true);
			loadStep = 7;
			markerIcon = Image.createImage(GameConfig.markerIconPath);
			++super.lastError;
			updateProgress(true);
			loadStep = 8;
			avatarImages[0] = Image.createImage("/Avatars/HL/P0.png");
			updateProgress(true);
			loadStep = 9;
			avatarImages[1] = Image.createImage("/Avatars/HL/P1.png");
			updateProgress(true);
			loadStep = 10;
			avatarImages[2] = Image.createImage("/Avatars/HL/P2.png");
			updateProgress(true);
			loadStep = 11;
			avatarImages[3] = Image.createImage("/Avatars/HL/P3.png");
			updateProgress(true);
			loadStep = 12;
			avatarImages[4] = Image.createImage("/Avatars/HL/P4.png");
			updateProgress(true);
			loadStep = 13;
			avatarImages[5] = Image.createImage("/Avatars/HL/P5.png");
			updateProgress(true);
			loadStep = 14;
			avatarImages[6] = Image.createImage("/Avatars/HL/P6.png");
			updateProgress(true);
			loadStep = 15;
			avatarImages[7] = Image.createImage("/Avatars/HL/P7.png");
			updateProgress(true);
			loadStep = 16;
			avatarImages[8] = Image.createImage("/Avatars/HL/P8.png");
			updateProgress(true);
			loadStep = 17;
			avatarImages[9] = Image.createImage("/Avatars/HL/P9.png");
			updateProgress(true);
			loadStep = 18;
			avatarImages[10] = Image.createImage("/Avatars/HL/PA.png");
			updateProgress(true);
			loadStep = 19;
			avatarImages[11] = Image.createImage("/Avatars/HL/PB.png");
			updateProgress(true);
			loadStep = 20;
			avatarImages[12] = Image.createImage("/Avatars/HL/PC.png");
			updateProgress(true);
			++super.lastError;
			updateProgress(true);
			loadStep = 3;
			buttonImage = ImageLoader.loadImage(2, 2);
			++super.lastError;
			updateProgress(true);
			loadStep = 4;
			arrowImage2 = ImageLoader.loadImage(2, 1);
			++super.lastError;
			updateProgress(true);
			loadStep = 5;
			bonusIcon = ImageLoader.loadImage(2, 7);
			++super.lastError;
			updateProgress(true);
			loadStep = 6;
			drawCardImage = ImageLoader.loadImage(2, 5);
			++super.lastError;
			updateProgress(true);
			++super.lastError;
			updateProgress(true);
			loadStep = 7;
			prepareResources(3, 18);
			updateProgress(true);
			loadStep = 8;
			defaultAvatar = ImageLoader.loadImage(0, 0);
			++super.lastError;
			updateProgress(true);
		} catch (Exception e) {}
	}

	/**
	 * Clears isSilent before the inherited pause handling runs.
	 */
	public final void onPause() {
		isSilent = false;
		super.onPause();
	}

}
