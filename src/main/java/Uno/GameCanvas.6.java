/*
 * Draws the card-table screen and saves and loads game state for an Uno game built on
 * app.GameScreen. Options and player data are each kept as a single record in their own
 * RecordStore. Each record is written and read field by field with Data streams, so every save
 * method and its load method must keep exactly the same field order. setupGame builds the options
 * ListBox, fills the player slots from the loaded names, levels and active flags, picks the first
 * active seat, and wakes the game thread. setStatusText turns a status id into the button label,
 * and uses config texts whenever a GameConfig is present.
 */
package Uno;
import app.TextInput;
import app.ListBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import settings.AppSettings;

public final class GameCanvas extends app.GameScreen
{

    public int mode;
    private Image background;
    private ListBox listBox;
    private boolean dialogFinished;
    private TextInput textInput;
    private int choiceIndex;
    private int cursorRow;
    private RecordStore playerStore;
    private RecordStore optionStore;
    private RecordStore recordStore;
    private String message;
    private String title;
    private String playerName = "";
    private String[] playerNames;
    private boolean paused;
    private boolean[] playerActive;
    private byte[] playerLevels;
    private int cursorCol = -1;
    private boolean dealt;
    private String[] labels;
    private String caption;
    private int phase;
    private boolean hasPending;
    private String buttonLabel;
    private Image cardBackImage;
    private Image reverseFrame;
    /**
     * Four card-back frames; drawBackgroundCards draws a prefix of this array whose length depends
     * on animStep.
     */
    private Image[] backCardImages = new Image[4];
    private PlayerSlot[] playerSlots;
    private int counter;
    private boolean dirty;
    private boolean animating;
    private boolean canPlay;
    private boolean gameOver;
    private boolean canPlay2;
    private boolean isDirty;
    private int cardWidth;
    private int speedIndex;
    /**
     * speedIndex selects one of these values, and loadOptions copies it into cardWidth; index 3,
     * for example, gives 750.
     */
    private int[] betLevels = {100,250,500,750,1000,2500,5000};
    private byte currentSeat;
    private byte defaultLevel;
    private int[] handicap;
    private int countA;
    private int countB;
    private int countC;
    private int countD;
    private int countE;
    private int resultCode;
    private int highScore;
    private int bestTime;
    private GameConfig config;
    private int firstPlayerID;
    private int activeCount;
    private PlayerSlot[] playerStates;
    private int gamesPlayed;
    private int fadeDirection;
    private int hintA;
    private boolean allowWrap;
    private static Runtime runtime = Runtime.getRuntime();
    /**
     * setupGame writes slot 2 with the free memory measured right after a garbage collection.
     */
    private static long[] memoryStats;
    public static boolean isTrial;
    /**
     * Advanced by animateFlip and read by drawBackgroundCards to decide how many card backs
     * appear.
     */
    private int animStep = 0;

    private void drawCardImage()
  {
    drawImageRegion(graphics, cardBackImage, 0, 0, 236, 130, 0, 2, 70, 20);
  }

private void animateFlip()
  {
        // The sequence is repaint, step to 1, repaint, pause, step to 2, repaint, pause, step to
        // 3, repaint. Starting from 0, each frame shows one more card back, and animStep ends
        // three higher. An interrupted sleep only shortens the pause.
        repaint(true);
        animStep++;
        repaint(true);
        try
        {
          Thread.sleep(50L); } catch (InterruptedException ie) {
        }
        animStep++;
        repaint(true);
        try
        {
          Thread.sleep(50L); } catch (InterruptedException ie) {
        }
        animStep++;
        repaint(true);
  }

  private void drawBackgroundCards()
  {
       // Draws indices 0 through animStep+1, so animStep 0 shows two card backs and animStep 2
       // shows all four. Each card has its own try, so a failure on one card is printed and the
       // loop moves on.
       for(int i=0;i<=animStep+1;i++)
            { try {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so 183,231 is the image's
                // top-left corner.
                graphics.drawImage(backCardImages[i], 183, 231, 20); }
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
        if (background != null)
        {
                graphics.drawImage(background, 0, 0, 20);
    }
        int slab_y = 47;
    // 0xFF000000 plus 214<<16 plus 24<<8 plus 49 gives an opaque colour with red 214, green 24 and
    // blue 49.
    graphics.setColor(-16777216 + (214 << 16) + 6144 + 49);
        // The slab covers y 47 to 320 across the full width. The strip below it starts at 340 and
        // is 12 pixels high.
        graphics.fillRect(0, slab_y, screenWidth, 273);
        graphics.setColor(-2746319);
        graphics.fillRect(0, 340, screenWidth, 12);
  }

private boolean loadOptions()
  {
     byte[] rec = null;
    // Defaults are set before the store is opened, so a missing store leaves option values 0, the
    // flag false and choiceIndex 2. A read failure keeps whatever fields were already read.
    AppSettings.firstOptionValue = 0;
        optionFlag = false;
        secondOptionValue = 0;
    choiceIndex = 2;
    try
    {
            // With createIfNecessary false, opening a store that does not exist throws, so the
            // first run falls through and returns false.
            optionStore = RecordStore.openRecordStore("SaveOptions", false);
      rec = optionStore.getRecord(1);
      optionStore.closeRecordStore();
      DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(rec, 0, rec.length));
            AppSettings.firstOptionValue = inputStream.readByte();
            optionFlag = inputStream.readBoolean();
            secondOptionValue = inputStream.readByte();
      choiceIndex = inputStream.readByte();
            speedIndex = inputStream.readByte();
            // cardWidth is derived rather than stored; the saved byte is only the index into
            // betLevels.
            cardWidth = betLevels[speedIndex];
            handicap[0] = inputStream.readByte();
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
            outputStream.writeByte((byte)AppSettings.firstOptionValue);
            outputStream.writeBoolean(optionFlag);
            outputStream.writeByte((byte)secondOptionValue);
      outputStream.writeByte((byte)choiceIndex);
            outputStream.writeByte((byte)speedIndex);
            outputStream.writeByte((byte)handicap[0]);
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
            // Seat 0 is read separately because its name may be the GameConfig.noPlayerName
            // marker. The marker becomes null in playerNames, but playerName keeps the raw string.
            playerNames[0] = inputStream.readUTF();
            playerName = playerNames[0];
            if (playerNames[0].equals(GameConfig.noPlayerName)) {
               playerNames[0] = null;
            }
            playerLevels[0] = inputStream.readByte();
            defaultLevel = playerLevels[0];
            // Seats 1 to 3 follow as name and level pairs, in the same order savePlayer writes
            // them.
            for (int i = 1; i < 4; i++)
            {
                playerNames[i] = inputStream.readUTF();
                playerLevels[i] = inputStream.readByte();
            }
            // The eight ints follow in a fixed order that must match savePlayer exactly.
            countA = inputStream.readInt();

            countB = inputStream.readInt();

            countC = inputStream.readInt();

            countD = inputStream.readInt();

            countE = inputStream.readInt();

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
    // While paused, nothing is written and the store is not touched.
    if (paused) return false;
    try
    {
            playerStore = RecordStore.openRecordStore("SavePlayer", true);
            ByteArrayOutputStream stream=new ByteArrayOutputStream();
      DataOutputStream outputStream =new DataOutputStream(stream);
            // writeUTF cannot take null, so an empty seat 0 is stored as the noPlayerName marker
            // that loadPlayer turns back into null.
            outputStream.writeUTF(playerNames[0] == null ? GameConfig.noPlayerName : playerNames[0]);
            outputStream.writeByte(playerLevels[0]);
            for (int i = 1; i < 4; i++)
            {
                // Seats 1 to 3 are written as they are, with no null substitution.
                outputStream.writeUTF(playerNames[i]);
                outputStream.writeByte(playerLevels[i]);
            }

            outputStream.writeInt(countA);

            outputStream.writeInt(countB);

            outputStream.writeInt(countC);
            outputStream.writeInt(countD);
            outputStream.writeInt(countE);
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
    // Collecting garbage before measuring makes memoryStats[2] reflect live memory rather than
    // uncollected garbage.
    System.gc();
    memoryStats[2] = runtime.freeMemory();
    try
    {
      clearFrames();
      System.gc();

        resetFlags();

      final GameCanvas self=this;
        self.listBox = null;

        int size;
            final int[] ids = new int[4];
        String[][] list;

        // list holds up to four option lists, and ids maps each list position to an option id.
        // When the first option is disabled, everything shifts up by one: position 0 holds id 1
        // and size ends at 3 instead of 4.
        list = new String[4][];
            size = 0;

            // the first option list is only offered when it is enabled
            if (AppSettings.firstOptionEnabled)
      {
                list[0] = GameConfig.firstOptionItems;
                size++;
                ids[0] = 0;
      }

            list[size] = GameConfig.secondOptionItems;
            ids[size++] = 1;

            list[size] = GameConfig.thirdOptionItems;
            ids[size++] = 2;
            list[size] = GameConfig.fourthOptionItems;
            ids[size++] = 3;

            self.listBox = new ListBox(size, list, ids, self.fonts[3], self.defaultFont, 30, 98, 180, 180, true, 1, -1, -6908266, -16777216);
        self.listBox.setHighlight(true, -256);                  //color setting
        self.listBox.rowPad = 3;

            // Positions depend on whether the first option is shown, so values are located by id
            // through indexOf rather than by fixed index.
            int id = self.listBox.indexOf(0);
            if (AppSettings.firstOptionEnabled)
      {
                self.listBox.values[id] = AppSettings.firstOptionValue;
      }

            id = self.listBox.indexOf(1);
            self.listBox.values[id] = self.secondOptionValue;
            self.canPlay2 = false;
            animating = true;

            // -1 means no active seat has been found yet, so only the lowest active index becomes
            // the starting seat and initTurnOrder runs once.
            currentSeat = -1;
            int active = 0;
            for (id = 0; id < 4; id++)
      {

                playerSlots[id].setup(1, formatName(playerNames[id]), playerLevels[id], playerActive[id]);
                if (playerActive[id])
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

            allowWrap = false;
            // Play needs at least two active seats; with one or none, canPlay stays false.
            if (active > 1)
            canPlay = true;
            else
            canPlay = false;

        // If no seat is active, firstPlayerID stays -1.
        firstPlayerID = currentSeat;
        activeCount = active;
            isDirty = false;
            gameOver = false;
            mode = 0;

            dirty = false;
            resetRound();
            moveCursor(-1, -1);
            repaint(true);

            dealt = true;
          GameCanvas game = this;
            // playerStates mirrors each slot's name, level and active flag from playerSlots as
            // just set up.
            for (int i = 0; i < 4; i++)
              game.playerStates[i].setup(1, game.playerSlots[i].name,
                                        game.playerSlots[i].level, game.playerSlots[i].active);

            game.hintA = 0;
            game.gamesPlayed = 0;

            game.fadeDirection = 1;

            // A pending saved game is loaded over the fresh setup and counts as one game played.
            if (game.hasPending)
            {
                game.loadGame();
                game.gamesPlayed = 1;
            }

          // The thread is woken only after all state is ready. Any throwable raised earlier skips
          // it, and only the final collection runs.
          game.wakeThread();
        }
        catch (Throwable thr)
    {
    }
    System.gc();

  }

private void setStatusText(int id)
   {
        // Ids 0, 2, 3 and 4 use the config texts when config is set. Otherwise they read
        // menuLabels for the selected list id, at columns 0, 1, 6 and 7 respectively. The
        // remaining ids always use fixed texts.
        switch (id)
        {
            case 0x0:
               if (config != null)
                   buttonLabel = GameConfig.configStatusText0;
               else
                   buttonLabel = menuLabels[listBox.getSelectedId()][0];
               break;

            case 0x1:
             buttonLabel = GameConfig.statusText1;
                break;

            case 0x2:
            if (config != null)
             buttonLabel = GameConfig.configStatusText2;
            else
                buttonLabel = menuLabels[listBox.getSelectedId()][1];
           break;

          case 0x3:
            if (config != null)
             buttonLabel = GameConfig.configStatusText3;
            else
                buttonLabel = menuLabels[listBox.getSelectedId()][6];
         break;


           case 0x4:
            if (config != null)
             buttonLabel = GameConfig.configStatusText4;
            else
                buttonLabel = menuLabels[listBox.getSelectedId()][7];
         break;


            case 0x5:
                buttonLabel = GameConfig.statusText5;
                break;

            case 0x6:
                buttonLabel = GameConfig.statusText6;
                break;

            case 0x7:
                buttonLabel = GameConfig.statusText7;
                break;

            case 0x8:
                buttonLabel = GameConfig.statusText8;
                break;

            case 0x9:
                buttonLabel = GameConfig.statusText9;
                break;

            case 0xa:
                buttonLabel = GameConfig.statusText10;
                break;

            case 0xb:
                buttonLabel = GameConfig.statusText11;
                break;

            case 0xc:
                buttonLabel = GameConfig.statusText12;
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
}
