/*
 * Handles key input for the main menu, the language list and the options list, and turns buffered
 * game messages into the state the table screen draws. Each key handler first offers the key to
 * menuList, then acts on the selected row and moves to another screen through changeScreen.
 * readState reads one message from savedInput, whose first byte picks the kind of update, then
 * fills the per-seat slots, name labels, avatar images and card-move arrays and starts timers or
 * queues actions to animate the result. Nothing is decoded until dealt is set, and most message
 * kinds end by cancelling any open colour choice.
 */
package Uno;

import app.GameScreen;
import app.ListBox;
import app.TextInput;
import media.images.ImageLoader;
import cards.CardData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends GameScreen
{
	private Image background;
	
	private ListBox menuList;
	
	/**
	 * Static, so the language row chosen in onLanguageKey stays visible to every instance and to
	 * other classes.
	 */
	public static int currentLanguage;
	
	private int pendingSelection;
	
	private TextInput textInput;
	
	private int choiceIndex;
	
	private RecordStore recordStore;
	
	private String message;
	
	private String playerName = "";
	
	private String[] playerNames;
	
	private boolean paused;
	
	private boolean dealt;
	
	/**
	 * Display copies of the four seat names, cut to fit 58 pixels of fonts[0]; slots keep the full
	 * names.
	 */
	private String[] labels;
	
	private String[] optionLabels = new String[4];
	
	private String footerText;
	
	private int animFrame;
	
	private int phase;
	
	private static int count1;
	
	private Image cardBackImage;
	
	private Image[] cardImages;
	
	/**
	 * Avatar id currently loaded into cardImages for each seat, compared with incoming ids so that
	 * an unchanged avatar is never reloaded.
	 */
	private int[] imageIndexes;
	
	private Image defaultAvatar;
	
	private DataSlot[] slots;
	
	private int activeSlot;
	
	private boolean dirty;
	
	private byte roundFlag;
	
	private boolean cardPlayed;
	
	private int cardCount;
	
	private byte[] recordFlags = {0, 0};
	
	private boolean animating;
	
	private boolean canPlay;
	
	private boolean showMenu;
	
	private boolean boosterActive;
	
	private boolean confirmExit;
	
	private boolean shieldActive;
	
	private boolean isDirty;
	
	private int idleTicks;
	
	private int touchY;
	
	private int lastKey2;
	
	private String appVersion;
	
	private boolean gameOver3;
	
	private int phase2;
	
	private byte lastPlayer;
	
	private byte ruleKind;
	
	private int cursorY2;
	
	private int cardCount2;
	
	private byte lastPlayedId;
	
	private byte requiredColor;
	
	private byte currentSeat;
	
	private int lastRank;
	
	private int countA;
	
	private int countB;
	
	/**
	 * Holds the type byte of the last message; readState puts back the earlier value for type 1 so
	 * that a name update does not change it.
	 */
	private int expectedCount;
	
	private int remainingSteps;
	
	private int animFrames;
	
	private byte[] playableFlags;
	
	private int lastSelectedPlayer;
	
	private int[] cardXs;
	
	private int[] cardYs;
	
	private int[] cardRotations;
	
	private int[] cardFlipTimes;
	
	/**
	 * The move arrays are indexed by lastSelectedPlayer; readState only ever fills slot 0 before
	 * calling startMove.
	 */
	private byte[] moveColor;
	
	private byte[] moveValue;
	
	private byte[] moveCard;
	
	private int cardA;
	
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
	private byte saveVersion;
	
	private int activeCount;
	
	private byte lastActor;
	
	private boolean isLoading = false;
	
	private boolean onMenuKey(int key)
	{
		// A result of -3 means menuList used the key itself, for example to move the cursor, so
		// nothing else happens.
		if (menuList.keyEvent(key) == -3) return true;
		
		switch (key)
		{
			case -24:
			case -1:
				// Each row from 0 to 7 has a fixed action; any other row returns false so the
				// caller can deal with the key.
				pendingSelection = menuList.selectedRow();
				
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
						// Row 6 opens appUrl through the MIDlet platform request unless the
						// setting holds the literal text "null", in which case screen 27 is shown;
						// a failed request is ignored and the menu stays put.
						if(!appUrl.equals("null"))
						{
							try
							{
								midlet.platformRequest( appUrl );
							}
							catch( Exception e ){}
						}
						else
						{
							changeScreen(27, true);
						}
						break;
					
					 case 7:
	                      startRound();
						 break;
			
					default:
						return false;
				}
				break;
				
			case -4:
				// Key -4 only counts while lastKeyAction is 2: each press lowers lastRank by one,
				// and timer 2 stops once it reaches zero or less.
				if(lastKeyAction == 2)
				{
					lastRank--;
					if(lastRank <= 0)
						stopTimer(2);
				}
				else
				{
					return false;
				}
				break;
				
			case -3:
			case -2:
				 startRound();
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
		if (menuList.keyEvent(key) == -3) return true;
		
		switch (key)
		{
			case -24:
			case -1:
				// The selected row becomes the language index and picks which string table
				// ResourceTable loads; only the English load has an exception handler.
				currentLanguage = menuList.selectedRow();
				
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
				// After the table loads, playerName is reset to the table's xText, which onGameKey
				// later uses to tell whether the name was ever changed.
				playerName = ResourceTable.xText;
				changeScreen(0, false);
				break;
				
			case -4:
				if(lastKeyAction == 2)
				{
					if(lastRank <= 0)
						stopTimer(2);
				}
				else
				{
					return false;
				}
				break;
				
			case -3:
			case -2:
				 startRound();
				 return true;
				
			case 37:
				return false;
					
			default:
				return false;
		}
		
		return true;
	}
	
	private boolean onGameKey(int key)
	{
		// The key goes to the list first; the row index and its current value are read before the
		// switch so that a changed value can be applied at once.
		int result = menuList.keyEvent(key);
		
		int index = menuList.selectedRow();
		int row = menuList.rowAt(index);
		int value = menuList.rowValues[row];
		
		switch (result)
		{
			// Results -5 and -4 mean the selected row's value changed: row 0 sets and saves
			// soundLevel, row 1 switches soundOn, row 2 sets playMode and row 3 sets choiceIndex.
			case -5:
			case -4:
				
				// Apply the changed value of the selected option row
				switch(index)
				{
					case 0:
						soundLevel = value;
						saveSettings();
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
							soundOn = false;
						}		
						else
						{
							soundOn = true;
							applySound();
						}
						break;
					case 2:
						playMode = value;
						break;
					case 3:
						choiceIndex = value;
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
				// choiceIndex 0 always pauses under the table's xText name; choiceIndex 1 pauses
				// only while playerName still equals xText, otherwise it uses playerName and calls
				// loadPlayer.
				if(choiceIndex == 0)
				{
					paused = true;
					playerNames[0] = ResourceTable.xText;
				}
				else if(choiceIndex == 1)
				{
					if(playerName.equals(ResourceTable.xText))
					{
						choiceIndex = 1;
						paused = true;
						playerNames[0] = ResourceTable.xText;
					}
					else					
					{
						paused = false;
						playerNames[0] = playerName;
					}
				}
				if(!paused)
					loadPlayer();
					
				updateOptions(true);
				
				// Row 4 goes to screen 23 and returns early, so it skips the usual return to
				// lastScreen.
				if(menuList.selectedRow()==4)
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

			// saveVersion is cleared before reading so that a failed read falls through the switch
			// with no match and only refresh runs.
			saveVersion = 0;
			try {
				input = savedInput;
				byteStream.reset();
				saveVersion = input.readByte();
			} catch(Exception se) {}

			finishRound2();
			animating = false;

			int previous = expectedCount;
			expectedCount = saveVersion;

			// Any message other than types 3 and 4 clears cardPlayed; type 4 sets it again from
			// its own bytes.
			if (expectedCount != 4 && expectedCount != 3) {
				cardPlayed = false;
			}

			boolean refresh = true;
			dirty = false;

			switch (saveVersion) {
			// Type 1 carries four names, four avatar bytes and four int positions in seat order;
			// readRound(true) then reads whatever follows.
			case 1:
				{
					expectedCount = previous;
					refresh = false;
					try {
						appVersion = readString();
						slots[0].name = processName(appVersion);
						appVersion = readString();
						slots[1].name = processName(appVersion);
						appVersion = readString();
						slots[2].name = processName(appVersion);
						appVersion = readString();
						slots[3].name = processName(appVersion);

						slots[0].avatarId = input.readByte();
						slots[1].avatarId = input.readByte();
						slots[2].avatarId = input.readByte();
						slots[3].avatarId = input.readByte();

						slots[0].position = input.readInt();
						slots[1].position = input.readInt();
						slots[2].position = input.readInt();
						slots[3].position = input.readInt();

						readRound(true);
					} catch(Exception e) {}

					// Shorten long names so they fit, ending them with ".."
					int ellipsisWidth = fonts[0].textWidth("..", 0);
					for (int seat = 0; seat < 4; seat++) {
						labels[seat] = slots[seat].name;
						if (fonts[0].textWidth(labels[seat], 0) > 58) {
							while (fonts[0].textWidth(labels[seat], 0) + ellipsisWidth > 58) {
								int length = labels[seat].length();
								labels[seat] = labels[seat].substring(0, length - 1);
							}
							labels[seat] = labels[seat] + "..";
						}
					}

					int seat;
					for (seat = 0; seat < 4; seat++) {
						int avatar = slots[seat].avatarId;
						// Avatar ids outside 0..12 count as 0, the default image.
						if (avatar < 0 || avatar > 12) {
							avatar = 0;
						}
						if (imageIndexes[seat] != avatar) {
							// The first pass drops every image whose id changed and runs gc before
							// anything loads, so old and new images are never held together.
							cardImages[seat] = null;
						}
					}
					System.gc();

					seat = 0;
					try {
						for (; seat < 4; seat++) {
							int avatar = slots[seat].avatarId;
							if (avatar < 0 || avatar > 12) {
								avatar = 0;
							}
							if (avatar != imageIndexes[seat]) {
								if (avatar == 0) {
									cardImages[seat] = defaultAvatar;
									imageIndexes[seat] = 0;
								} else {
									cardImages[seat] = ImageLoader.load(0, avatar);
									imageIndexes[seat] = avatar;
								}
							}
						}
					} catch(Throwable e) {
						// Fall back to the default avatar for the remaining seats
						for (; seat < 4; seat++) {
							cardImages[seat] = defaultAvatar;
							imageIndexes[seat] = 0;
						}
					}
					System.gc();
				}
				break;

			case 2:
				restoreGame();
				break;

			case 12:
			case 5:
				{
					byte playerId = 0;
					byte card = 0;
					byte action = 0;
					try {
						playerId = input.readByte();
						card = input.readByte();
						action = input.readByte();
					} catch(Exception e) {}

					readRound(false);
					byte actor = playerId;
					// The raw id is kept in actor for comparing with currentSeat and for the move
					// colour, while the id mapped by mapSeat indexes CardData's seat positions.
					playerId = mapSeat(playerId);

					requiredColor = 0;
					if (actor == currentSeat) {
						lastPlayedId = card;
						requiredColor = card;
					}

					lastSelectedPlayer = 0;
					// Types 5 and 12 move a card from the fixed point (74,118) to the mapped
					// seat's position from CardData.
					cardXs[0] = 74;
					cardYs[0] = 118;
					cardRotations[0] = CardData.xs[playerId];
					cardFlipTimes[0] = CardData.ys[playerId];
					moveColor[0] = actor;
					moveValue[0] = action;

					moveCard[0] = (byte) cardCount;
					cardCount = moveCard[lastSelectedPlayer];

					startMove(
						cardXs[lastSelectedPlayer],
						cardYs[lastSelectedPlayer],
						cardRotations[lastSelectedPlayer],
						cardFlipTimes[lastSelectedPlayer],
						moveColor[lastSelectedPlayer],
						moveValue[lastSelectedPlayer]
					);

					// With playMode 0 the move runs at once through advanceMove; otherwise timer 2
					// steps it every 50 ms.
					if (playMode == 0) {
						lastSelectedPlayer = 0;
						animFrames = 0;
						remainingSteps = 0;

						advanceMove();
					} else {
						startTimer(2, 50);
					}

					queueAction(2, 1);
				}
				break;

			case 9:
				{
					byte playerId = 0;
					try {
						playerId = input.readByte();
						// Types 7, 8 and 9 share this shape: a player byte and four flag bytes,
						// then a notice. A different seat gets ruleKind 0, 1 or 2 with gameOver3,
						// while the local seat sets boosterActive, confirmExit or showMenu. Timer
						// 4 starts at 1000 ms with phase2 at 2.
						playableFlags[0] = input.readByte();
						playableFlags[1] = input.readByte();
						playableFlags[2] = input.readByte();
						playableFlags[3] = input.readByte();
					} catch(Exception e) {}

					readRound(true);

					if (playerId != currentSeat) {
						clearFlags();
						playerId = mapSeat(playerId);
						phase2 = 2;
						lastPlayer = playerId;
						ruleKind = 2;
						gameOver3 = true;
						startTimer(4, 1000);
					} else {
						clearFlags();
						showMenu = true;
						phase2 = 2;
						startTimer(4, 1000);
					}

					queueAction(11, 1);
				}
				break;

			case 8:
				{
					byte playerId = 0;
					try {
						playerId = input.readByte();
						playableFlags[0] = input.readByte();
						playableFlags[1] = input.readByte();
						playableFlags[2] = input.readByte();
						playableFlags[3] = input.readByte();
					} catch(Exception e) {}

					readRound(true);

					if (playerId != currentSeat) {
						clearFlags();
						playerId = mapSeat(playerId);
						phase2 = 2;
						lastPlayer = playerId;
						ruleKind = 1;
						gameOver3 = true;
						startTimer(4, 1000);
					} else {
						clearFlags();
						confirmExit = true;
						phase2 = 2;
						startTimer(4, 1000);
					}

					queueAction(11, 1);
				}
				break;

			case 11:
				{
					// Type 11 ends a round: seat positions, cardCount2 and a countdown are read,
					// the counters grow only when activeCount is 1 or less, and the result is
					// saved before timer 4 counts phase2 down from secondsLeft.
					int secondsLeft = 0;
					cursorY2 = 0;
					cardCount2 = 0;
					try {
						cursorY2 = input.readByte();

						slots[0].position = input.readInt();
						slots[1].position = input.readInt();
						slots[2].position = input.readInt();
						slots[3].position = input.readInt();
						cardCount2 = input.readInt();

						secondsLeft = input.readInt();

						byte winner = input.readByte();
						if (activeCount <= 1) {
							countA++;
							countB += winner;
						}
					} catch(Exception e) {}

					savePlayer();
					writeFlagRecord();

					clearFlags();
					shieldActive = true;
					activeSlot = currentSeat;
					setState(3, 4);
					phase2 = secondsLeft;
					startTimer(4, 1000);
				}
				break;

			case 10:
				readHandInfo();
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

					playerId = mapSeat(playerId);
					phase2 = 2;
					lastPlayer = playerId;
					ruleKind = 4;
					gameOver3 = true;
					startTimer(4, 1000);

					queueAction(10, 1);
				}
				break;

			case 13:
				onRoundEnd(previous);
				refresh = false;
				break;

			case 3:
				{
					refresh = false;
					try {
						byte playerId = 0;
						int remaining = 0;
						try {
							recordFlags[0] = 0;
							recordFlags[1] = 0;
							playerId = input.readByte();
							recordFlags[0] = input.readByte();
							recordFlags[1] = input.readByte();
							remaining = input.readInt();
						} catch(Exception e) {}

						readRound(true);

						// A record flag of 5 in either byte clears requiredColor.
						if (recordFlags[0] == 5 || recordFlags[1] == 5) {
							requiredColor = 0;
						}

						roundFlag = 0;
						activeSlot = playerId;
						idleTicks = 12;

						if (playerId != currentSeat) {
							remaining += 5;
						}

						// Worked case: remaining 7 for another seat becomes 12, so touchY = 12 *
						// 1000 / 12 = 1000 ms; timer 5 runs idleTicks = 12 ticks, which together
						// span the remaining seconds.
						touchY = ((remaining * 1000) / 12);

						if (playerId == currentSeat) {
							lastKey2 = 0; 
						} else {
							lastKey2 = 1; 
						}

						isDirty = true;
						startTimer(5, touchY);

						// slots is indexed by the raw player id here, not the mapped seat; for an
						// inactive slot the break leaves the switch, which skips the sound and
						// queueAction(17).
						if (!slots[playerId].active) {
							break;
						}
						if (playerId == currentSeat) {
							if (soundOn) {
								applySound();
							}
							queueAction(17, 1);
						}
					} catch(Exception e) {}
				}
				break;

			case 7:
				{
					byte playerId = 0;
					try {
						playerId = input.readByte();
						playableFlags[0] = input.readByte();
						playableFlags[1] = input.readByte();
						playableFlags[2] = input.readByte();
						playableFlags[3] = input.readByte();
					} catch(Exception e) {}

					readRound(true);

					if (playerId != currentSeat) {
						clearFlags();
						playerId = mapSeat(playerId);
						phase2 = 2;
						lastPlayer = playerId;
						ruleKind = 0;
						gameOver3 = true;
						startTimer(4, 1000);
					} else {
						clearFlags();
						boosterActive = true;
						phase2 = 2;
						startTimer(4, 1000);
					}

					queueAction(12, 1);
				}
				break;

			case 4:
				{
					byte playerId = 0;
					byte card = 0;
					byte action = 0;
					cardA = 0;

					try {
						playerId = input.readByte();
						card = input.readByte();
						action = input.readByte();
						lastActor = input.readByte();
					} catch(Exception e) {}

					readRound(true);
					cardPlayed = false;

					// cardPlayed is set only when action is 1 and lastActor is 0; a lastActor of 1
					// also shows the ruleKind 3 notice.
					if (action == 1) {
						if (lastActor == 0) {
							cardPlayed = true;
						}
					}

					byte actor = playerId;
					playerId = mapSeat(playerId);

					if (lastActor == 1) {
						clearFlags();
						phase2 = 2;
						lastPlayer = playerId;
						ruleKind = 3;
						gameOver3 = true;
						startTimer(4, 1000);
					}

					// Moves by other seats run the reverse way, from their CardData position to
					// (138,118); the local player's own play is not animated here.
					if (actor != currentSeat) {
						lastSelectedPlayer = 0;
						cardXs[0] = CardData.xs[playerId];
						cardYs[0] = CardData.ys[playerId];
						cardRotations[0] = 138;
						cardFlipTimes[0] = 118;
						moveColor[0] = actor;
						moveValue[0] = action;

						moveCard[0] = (byte) cardCount;

						startMove(
							cardXs[lastSelectedPlayer],
							cardYs[lastSelectedPlayer],
							cardRotations[lastSelectedPlayer],
							cardFlipTimes[lastSelectedPlayer],
							moveColor[lastSelectedPlayer],
							moveValue[lastSelectedPlayer]
						);

						if (playMode == 0 || actor == currentSeat) {
							lastSelectedPlayer = 0;
							animFrames = 0;
							remainingSteps = 0;

							advanceMove();
						} else {
							startTimer(2, 50);
						}
					}

					setMoveState((byte) cardA);

					// A card whose CardData type is 11 queues action 14 for every seat; any other
					// card queues action 3, and only when another seat played.
					if (CardData.types[card] == 11) {
						queueAction(14, 1);
					} else {
						if (actor != currentSeat) {
							queueAction(3, 1);
						}
					}
				}
				break;

			case 100:
				// Type 100 only matters while canPlay is false: it marks loading and gives timer 4
				// a 3000 ms period with phase2 at 1.
				if (!canPlay) {
					isLoading = true;
					startTimer(4, 3000);
					phase2 = 1; 
				}
				break;

			} // end switch

			// Every type except 1, 3 and 13, including unknown types, ends by cancelling a pending
			// colour choice.
			if (refresh) {
				cancelColorChoice();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
