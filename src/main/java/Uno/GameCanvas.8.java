/*
 * Runs a four-seat Uno-style card game screen: it draws cards and two counter buttons, deals and
 * sorts hands, decides whether a card may be played, animates card moves, and writes game state
 * into a byte stream for sending. dealNewGame and sendDealState fill the four slots2 hands and
 * reset stateBytes before writing a tagged message through stateOut, and both end with
 * writeHandState. A card move is set up by startMove and stepped by advanceMove, which starts each
 * queued move in turn and then calls finishRound2. finishRound2 restores the pile sizes, installs
 * the sorted hand of currentSeat and updates the top card that canPlay checks against. Hand arrays
 * are copied under a lock on the slot's data array.
 */
package Uno;
import app.GameScreen;
import app.TextInput;
import data.CardData;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameScreen {
   
   /**
    * Width in pixels of a full card face; drawCardSprite narrows it when a clip width is given.
    */
   private static final int CARD_SIZE_X = 29;
   private Image backgroundImage;
   private TextInput textInput;
   /**
    * Monitor that wakeThread notifies to wake the running timer thread; handSize3 is reset under
    * the same lock.
    */
   private Object sleepLock = new Object();
   private int handSize3 = 0;
   private String message;
   private boolean gameRules;
   private Thread timerThread = null;
   private int cardCursor;
   private int animFrame;
   private boolean busy;
   private int phase;
   private int count0;
   private static int count1;
   private String buttonLabel;
   private Image buttonImage;
   private Image arrowImage2;
   private static int frameCount2;
   /**
    * Hands that are drawn and played from, one per seat and indexed by currentSeat; slots2 holds
    * the hands built by dealing.
    */
   private DataSlot slots3[];
   private int activeSlot;
   private byte savedKind;
   private int cardCount;
   private int currentCard;
   private boolean gameOver2;
   private boolean isDirty;
   private int animationStep;
   private byte lastPlayedId;
   private int cursor;
   private int cardType;
   private byte requiredColor;
   private int handCounter;
   private int deckOffset;
   private byte currentSeat;
   private int[] handicap;
   private int animX;
   private int animY;
   private int bestScore;
   private int currentStreak;
   private int animStep2;
   private int pointsToWin;
   private int errorAcc;
   private int dxLong;
   private int bonusPoints;
   private int remainingSteps;
   private int animFrames;
   private boolean animating2;
   private int hintX;
   private int hintY;
   private int lastSelectedPlayer;
   /**
    * cardXs, cardYs, cardRotations and cardFlipTimes, with moveColor, moveValue and moveCard, form
    * a queue of moves indexed by lastSelectedPlayer, each entry giving the start and end point,
    * target slot, size and card for startMove.
    */
   private int cardXs[];
   private int cardYs[];
   private int cardRotations[];
   private int cardFlipTimes[];
   private byte moveColor[];
   private byte moveValue[];
   private byte moveCard[];
   private byte pileSizes[];
   private byte drawBuffer[];
   private int cardA;
   /**
    * Buffer behind stateOut; each message resets it, so toByteArray returns only that message.
    */
   private ByteArrayOutputStream stateBytes;
   private DataOutputStream stateOut;
   private DataInputStream stateIn;
   private static Random random = new Random();
   private byte chosenOpponent;
   private boolean isMultiplayer;
   private boolean autoPlay;
   private DataSlot slots2[];
   private byte deck[];
   private int deckPos;
   private byte drawnCard;
   private byte lastHintType;
   private byte direction2;
   private int gamesPlayed;
   private int fadeAlpha;
   private int hintA;
   private int bestStreak;
   private int actionCode;
   private byte direction3;
   private byte bestCard;
   private byte bestSuit;
   private int[] pendingKind = {0, 0, 0, 0};
   private int[] lastAction = {0, 0};
   private int direction;
   /**
    * Scratch buffer with one entry per card of the 108-card deck, used by sortCurrentHand.
    */
   private byte cardStates[] = new byte[108];
   
   /**
    * Draws one card at (x, y) with anchor 0x14, which is TOP|LEFT in MIDP Graphics. A positive
    * faceRelX acts as a clip width, so a partly covered card in a fanned hand shows only its
    * visible strip.
    */
   private void drawCardSprite(int suitType, int x, int y, int faceRelX){ 
	   int tempX = CARD_SIZE_X;
	   
	   if(faceRelX > 0 && tempX > faceRelX)
		   tempX = faceRelX;
	   // Type 0 draws only the frame region at image index 5, with no symbols on it.
	   if(suitType == 0){
		   if (arrowImage2 != null) {
			   GameScreen.drawRegion(super.graphics, arrowImage2, CardData.images[5], 0, tempX, 45, 0, x, y, 0x14);
		   }	  
		   
	   }else if (suitType > 0 && suitType < 117) {
		  // Column 10 picks the frame image. Columns 0-1 are the symbol's offset inside the card,
		  // 2-3 its source position in buttonImage, 4-5 its size, and 6-9 the source rectangle of
		  // the corner symbol.
		  int offsetImg = CardData.cardLayout[suitType][10];
	      if (arrowImage2 != null) {
	    	  GameScreen.drawRegion(super.graphics, arrowImage2, CardData.images[offsetImg], 0, tempX, 45, 0, x, y, 0x14);	  
	      }	      
	      short srcX = CardData.cardLayout[suitType][0];
	      short srcY = CardData.cardLayout[suitType][1];
	      short srcW = CardData.cardLayout[suitType][2];
	      short srcH = CardData.cardLayout[suitType][3];
	      int blitW = CardData.cardLayout[suitType][4];
	      short blitH = CardData.cardLayout[suitType][5];
	      // Clips the symbol so it ends at faceRelX. For example, offset 10, width 15 and faceRelX
	      // 20 give a drawn width of 10.
	      if (faceRelX > 0 && srcX + blitW > faceRelX) {
	    	 blitW = faceRelX - srcX;
	      }	      
	      short vSrcX = CardData.cardLayout[suitType][6];
	      short vSrcY = CardData.cardLayout[suitType][7];
	      short vSrcW = CardData.cardLayout[suitType][8];
	      short vSrcH = CardData.cardLayout[suitType][9];
	      if (buttonImage != null) {
	    	  GameScreen.drawRegion(super.graphics, buttonImage, srcW, srcH, blitW, blitH, 0, x + srcX,
	          y + srcY, 0x14);
	          GameScreen.drawRegion(super.graphics, buttonImage, vSrcX, vSrcY, vSrcW, vSrcH, 0,
	          x + 3, y + 2, 0x14);
	      }
	   }
   }
   
   /**
    * Draws two yellow rounded buttons near the bottom edge, shifted 59 pixels down by translate.
    * The left shows count0 and the right count1, and a negative count hides its button.
    */
   private void drawColorButtons() {
	      super.graphics.translate(0, 59);
	      try {
	         int val0 = count0;
	         int val1 = count1;
	         // While busy, the labels show cardCursor and animFrame instead of the two counters.
	         if (busy) {
	            val0 = cardCursor;
	            val1 = animFrame;
	         }	         
	         if (count0 >= 0) {
	            super.graphics.setColor(0xffde00); //yellow
	            super.graphics.fillRoundRect(1, 241, 97, 19, 10, 10);
	            super.graphics.setColor(0, 0, 0); //black
	            super.graphics.drawRoundRect(1, 241, 97, 19, 10, 10);
	            // The text drawn is buttonLabel, read after setStatusText has been called with the
	            // value.
	            setStatusText(val0);
	            if (super.fonts[4] == null) { 
	               System.out.println("Font Not Created"); 
	            }	            
	            super.textRenderer.drawText(super.graphics, super.fonts[0], buttonLabel, 49, 244, 65536,
	               0xff000000);
	         }	         
	         if (count1 >= 0) {
	            super.graphics.setColor(0xffde00);
	            super.graphics.fillRoundRect(141, 241, 97, 19, 10, 10);
	            super.graphics.setColor(0, 0, 0);
	            super.graphics.drawRoundRect(141, 241, 97, 19, 10, 10);
	            setStatusText(val1);
	            super.textRenderer.drawText(super.graphics, super.fonts[1], buttonLabel, 190, 244, 65536,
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
   private void startMove(int startX, int startY, int endX, int endY, int hintX, int hintY) {
	      this.animating2 = false;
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
	      // The fields hold the move: bestScore and currentStreak are the overflow steps,
	      // animStep2 and pointsToWin the steady steps, errorAcc the error, dxLong the long
	      // length, bonusPoints the short length, and remainingSteps the count.
	      bestScore = overflowStepX;
	      currentStreak = overflowStepY;
	      animStep2 = stepX;
	      pointsToWin = stepY;
	      errorAcc = missed;
	      dxLong = longLen;
	      bonusPoints = shortLen;
	      remainingSteps = longLen;
	      this.hintX = hintX;
	      this.hintY = hintY;
	      // classifyMove of the target slot sets how many steps advanceMove takes per call: 16 for
	      // results 0 and 1, and 24 for any other result.
	      switch (classifyMove((byte)hintX)) {
	         case 0:
	            animFrames = 16;
	            break;
	         case 1:
	        	animFrames = 16;
	            break;
	         case 2:
	         default:
	        	animFrames = 24;
	            break;
	      }	      
	      animating2 = true;
   }
   
   /**
    * Called once per frame; each call runs animFrames steps of the line set up by startMove.
    */
   private void advanceMove() {
	      if (!animating2) {
	         return;
	      }	      
	      int frameSteps = animFrames;
	      // The loop runs the full animFrames steps even when fewer remain, so remainingSteps can
	      // end below zero.
	      for (int idx = 0; idx < frameSteps; idx++) { 
	    	  
	         errorAcc += bonusPoints;
	         if (errorAcc >= dxLong) {
	            errorAcc -= dxLong;
	            animX += bestScore;
	            animY += currentStreak;
	         }	         
	         animX += animStep2;
	         animY += pointsToWin;
	         remainingSteps--;
	      }	      
	      animating2 = false;
	      if (remainingSteps > 0) {
	         animating2 = true;
	      } else { 
	    	  // When the move finishes, the target slot takes its new size. The queue is then read
	    	  // from the highest index down, and once it is empty finishRound2 ends the sequence.
	    	  slots3[hintX].size = hintY;
		      lastSelectedPlayer--;
		      if (lastSelectedPlayer >= 0) {
		         cardCount = moveCard[lastSelectedPlayer];
		         startMove(cardXs[lastSelectedPlayer], cardYs[lastSelectedPlayer], cardRotations[lastSelectedPlayer], cardFlipTimes[lastSelectedPlayer], moveColor[lastSelectedPlayer], moveValue[lastSelectedPlayer]);
		      } else {
		    	finishRound2(); 
		      }
	      }
   }
   
   /**
    * Stops timer 5 and clears isDirty.
    */
   private void cancelColorChoice() {
	      stopTimer(5);
	      isDirty = false;
   }

   /**
    * Ends the move sequence: stops timer 2, then restores all four pile sizes from pileSizes
    * before any hand data is copied.
    */
   private void finishRound2() {
	      stopTimer(2);
	      animating2 = false;
	      slots3[0].size = pileSizes[0];
	      slots3[1].size = pileSizes[1];
	      slots3[2].size = pileSizes[2];
	      slots3[3].size = pileSizes[3];
	      // With handicap 0 the hand is ordered by colour first, and otherwise by type first.
	      sortCards(slots3[currentSeat].size, drawBuffer, handicap[currentSeat] == 0);
	      
	      
	      DataSlot slot1 = slots3[currentSeat];
	      // Locks the seat's hand array, the same lock sortCurrentHand takes, so the hand is
	      // replaced while no other holder of that lock reads it.
	      synchronized (slot1.data) {
	         System.arraycopy(drawBuffer, 0, slots3[currentSeat].data, 0, slots3[currentSeat].size);
	      }
	      
	      currentCard = cardA;
	      setTopCard((byte)cardA);
	      // Moves the cursor onto the card just played and rechecks it with canPlay. If the same
	      // index occurs twice, the last match wins. lastPlayedId is then cleared so this runs
	      // once.
	      if (lastPlayedId > 0) {
	         byte playedIndex = lastPlayedId;
	         GameCanvas game = this;
	         int handSize = game.slots3[game.currentSeat].size;
	         for (int idx = 0; idx < handSize; idx++) {
	            byte v;
	            if ((v = game.slots3[game.currentSeat].data[idx]) == playedIndex) {
	               game.cursor = idx;
	               game.cardType = game.canPlay(v);
	            }	            
	         }	         
	         lastPlayedId = 0;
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
	         short length = stateIn.readShort();
	         
	         for (int idx = 0; idx < length; idx++) { 
	            result = new StringBuffer().append(result).append(stateIn.readChar()).toString(); 
	            
	         }	         
	      } catch (Exception e) { 
	      }	      
	      return result;
   }
   
   /**
    * Records the pending action, card and target, moves savedKind into chosenOpponent, then clears
    * savedKind and gamesPlayed and sets activeSlot to -1 (none).
    */
   private void beginAction(int action, int cardNumber, int targetSlot) {
      this.actionCode = action;
      bestCard = (byte)cardNumber;
      bestSuit = (byte)targetSlot;
      chosenOpponent = savedKind;
      gamesPlayed = 0;
      savedKind = 0;
      activeSlot = -1;
   }


   /**
    * Indices outside 1..116 leave the top card unchanged; otherwise handCounter takes its colour
    * and deckOffset its type, the values canPlay matches against.
    */
   private void setTopCard(byte cardIndex) {
      if (cardIndex < (byte)1 || cardIndex > (byte)116) {
         return;
      }      
      byte color = CardData.colorTable[cardIndex];
      byte suit = CardData.typeTable[cardIndex];
      handCounter = color;
      deckOffset = suit;
   }
   
   /**
    * Returns 1 if the card may be played and 0 otherwise. In each range a non-zero requiredColor
    * allows only the card whose index equals it. Indices 1..100 must match the top card's colour
    * or type; for example, top colour 2 and type 5 accept a card with colour 2 and type 7.
    */
   private int canPlay(byte cardIndex) {
	   if (cardIndex > (byte)0 && cardIndex <= (byte)100) {
	         byte colorY = CardData.colorTable[cardIndex];
	         byte typeY = CardData.typeTable[cardIndex];	         
	         if ((colorY == this.handCounter || typeY == this.deckOffset)
	             && (this.requiredColor == 0 || cardIndex == this.requiredColor)) {
	            return 1;
	         }
	   }
	   // Indices 101..104 are allowed only when no card in the current hand has the top card's
	   // type.
	   if (cardIndex >= (byte)101 && cardIndex <= (byte)104) {
	         int hasMatching = 0;
	         for (int i = 0; i < slots3[currentSeat].size; i++) {
	            byte suitX;
	            if ((suitX = CardData.typeTable[slots3[currentSeat].data[i]]) == this.deckOffset) {
	               hasMatching = 1;
	               break;
	            }
	         }
	         if (hasMatching == 0
	             && (this.requiredColor == (byte)0 || cardIndex == this.requiredColor)) {
	            return 1;
	         }
	   }
	   // Indices 105..108 are limited only by requiredColor.
	   if (cardIndex >= (byte)105 && cardIndex <= (byte)108) {
	         if (this.requiredColor == (byte)0 || cardIndex == this.requiredColor) {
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
	         byte color = CardData.colorTable[card];
	         byte type = CardData.typeTable[card];
	         sorted[idx] = card;
	         if (flag) {
	            keys[idx] = (color << 8) + type;
	         } else{
	            keys[idx] = color + (type << 8);
	         }
	      }	      
	      quickSort(keys, 0, keys.length - 1, sorted);
	      for (int idx = 0; idx < count; idx++) {
	         cards[idx] = sorted[idx];
	      }
   }
   
   /**
    * Sorts the current seat's hand through cardStates, zeroing the unused tail, and copies it back
    * under the hand array's lock.
    */
   private void sortCurrentHand() {
	      boolean flag = handicap[currentSeat] == 0;
	      byte[] hand = slots3[currentSeat].data;
	      int count = slots3[currentSeat].size;
	      
	      for (int idx = 0; idx < count; idx++) {
	         cardStates[idx] = hand[idx];
	      }
	      
	      for (int idx = count; idx < 108; idx++) {
	         cardStates[idx] = 0;
	      }
	      
	      sortCards(count, cardStates, flag);
	      
	      DataSlot slot1 = slots3[currentSeat];
	      synchronized (slot1.data) {
	         System.arraycopy(cardStates, 0, slots3[currentSeat].data, 0, count);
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
    * notify needs the sleepLock monitor held, or it throws IllegalMonitorStateException.
    */
   private void wakeThread() {
      if (timerThread == null) {
         autoPlay = true;
         isMultiplayer = true;
         timerThread = startThread(4);
      } else {
         autoPlay = true;
         synchronized (sleepLock) {
            handSize3 = 0;
            sleepLock.notify();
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
	         writeString(slots2[0].label);
	         writeString(slots2[1].label);
	         writeString(slots2[2].label);
	         writeString(slots2[3].label); 
	         
	         stateOut.writeByte(slots2[0].capacity);
	         stateOut.writeByte(slots2[1].capacity);
	         stateOut.writeByte(slots2[2].capacity);
	         stateOut.writeByte(slots2[3].capacity);
	         stateOut.writeInt(slots2[0].position);
	         stateOut.writeInt(slots2[1].position);
	         stateOut.writeInt(slots2[2].position);
	         stateOut.writeInt(slots2[3].position);
	         
	         writeHandState();
	         stateOut.flush();
	         sendState(stateBytes.toByteArray());
	      } catch (Exception e) { 
	    	  return;
	      }	      
   }
   
   /**
    * Returns early when checkTargetScore is true. gamesPlayed becomes 4, or 1 when defaultState is
    * 0.
    */
   private void dealNewGame() {
      if (checkTargetScore()) {
         return;
      }
      
      direction = 0;
      gamesPlayed = 4;
      if (super.defaultState == 0) { 
         gamesPlayed = 1; 
      }      
      shuffleDeck();
      // Clears all 108 entries of each hand so no card from the last game stays behind its size.
      for (int i = 0; i < 108; i++) {
         slots2[0].data[i] = 0;
         slots2[1].data[i] = 0;
         slots2[2].data[i] = 0;
         slots2[3].data[i] = 0;
      }
      
      // Deals seven rounds of one card per seat, as in a real deal.
      for (int i = 0; i < 7; i++) {
         slots2[0].data[i] = drawCard();
         slots2[1].data[i] = drawCard();
         slots2[2].data[i] = drawCard();
         slots2[3].data[i] = drawCard();
      }
      slots2[0].size = 7;
      slots2[1].size = 7;
      slots2[2].size = 7;
      slots2[3].size = 7;
      
      drawnCard = deck[deckPos];
      byte startColor;
      // The first card may not be an action card: swap in the next plain card from the deck
      if ((startColor = CardData.colorTable[drawnCard]) > (byte)9) {
         // Looks at most 99 cards ahead; if none has a colour value below 10, the start card stays
         // as it is.
         for (int i = 1; i < 100; i++) {
            byte candidate = deck[deckPos + i];
            byte candidateColor;
            if ((candidateColor = CardData.colorTable[candidate]) < (byte)10) {
               deck[deckPos + i] = drawnCard;
               deck[deckPos] = (byte)candidate;
               break;
            }
         }         
      }      
      lastHintType = drawCard();
      direction2 = 1;
      setStartCard(drawnCard);
      for (int i = 0; i < 4; i++) {
         pendingKind[i] = 0;
      }
      // Picks a seat from 0 to 3 at random.
      bestStreak = randomInt(4);
      lastAction[0] = pickRandomValue();
      lastAction[1] = 4;
      direction3 = 0;
      fadeAlpha = 3;
      
      try {
         stateBytes.reset();
         // Message tag 2 carries only the positions and the hand state; labels and capacities go
         // out with tag 1.
         stateOut.writeByte(2);
         stateOut.writeInt(slots2[0].position);
         stateOut.writeInt(slots2[1].position);
         stateOut.writeInt(slots2[2].position);
         stateOut.writeInt(slots2[3].position);
         
         writeHandState();
         stateOut.flush();
         sendState(stateBytes.toByteArray()); 
      } catch (Exception e) {
    	  return;
      }
   }
   
   /**
    * Writes each field as a single byte, then the cards of the one seat hintA. That seat's size is
    * already among the four sizes, so the reader knows how many card bytes follow.
    */
   private void writeHandState() {
	      try {
	         stateOut.writeByte((byte)direction);
	         stateOut.writeByte((byte)deckPos);
	         stateOut.writeByte(lastHintType);
	         stateOut.writeByte(direction2);
	         stateOut.writeByte((byte)slots2[0].size);
	         stateOut.writeByte((byte)slots2[1].size);
	         stateOut.writeByte((byte)slots2[2].size);
	         stateOut.writeByte((byte)slots2[3].size);
	         stateOut.writeByte((byte)hintA);
	         int cnt = slots2[hintA].size;
	         for (int i = 0; i < cnt; i++) { 
	            stateOut.writeByte(slots2[hintA].data[i]); 
	         }	         
	      } catch (Exception e) { 
	         return;
	      }	      
   }

}
