/*
 * Drives the Uno MIDlet through the Phone harness to check three things: saving and resuming a
 * match, holding play while the canvas is hidden, and sound playback. The helpers g, i, b and
 * field read canvas fields by name. call runs a GameCanvas method reflectively on the event
 * thread, and until polls a condition. menu, startMatch and myTurn press the phone's keys to reach
 * a fixed point in the flow, and most tests begin with menu() on a fresh phone. fill and state
 * share the SAVED list, so the load test can write every saved value, snapshot it and compare
 * after reading back.
 */
package Uno;

import app.GameScreen;
import app.ListBox;
import app.SoundPlayer;
import core.AppSettings;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import static org.junit.Assert.*;

/** Job 13 (save and resume a match), job 21 (hide/show, rotate warning), job 20 (sound effects). */
public class SaveTest {
    /**
     * Wraps the checked exception from Phone.get in a RuntimeException so this getter can be used
     * inside lambdas and expressions.
     */
    static Object g(String f) {
        try { return Phone.get(f); } catch (Exception e) { throw new RuntimeException(e); }
    }
    /**
     * Accepts any Number, so byte, short and int fields all read as int; a field of another type
     * throws ClassCastException.
     */
    static int i(String f) { return ((Number) g(f)).intValue(); }
    static boolean b(String f) { return (Boolean) g(f); }
    /**
     * Looks only at fields declared by the object's own class; getDeclaredField does not find
     * inherited fields and throws NoSuchFieldException for them.
     */
    static Object field(Object o, String f) throws Exception {
        Field x = o.getClass().getDeclaredField(f);
        x.setAccessible(true);
        return x.get(o);
    }
    /**
     * Invokes a no-argument GameCanvas method on the current displayable through the event thread
     * and returns its Boolean result to the test thread.
     */
    static boolean call(String m) throws Exception {
        Method x = GameCanvas.class.getDeclaredMethod(m);
        x.setAccessible(true);
        return Phone.onEventThread(() -> (Boolean) x.invoke(Phone.current()));
    }
    /**
     * Polls every 50 ms and fails with "timed out" after 60 seconds; the condition runs before the
     * deadline check, so a true result on the last poll still passes, and any exception it throws
     * ends the wait at once.
     */
    static void until(Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !c.call(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
    /**
     * Switches the display to d, then sleeps 200 ms to let the switch take effect before the test
     * goes on.
     */
    static void show(Displayable d) throws Exception {
        Phone.onEventThread(() -> { Display.getDisplay(Phone.midlet).setCurrent(d); return null; });
        Thread.sleep(200);
    }
    /** Fresh phone: language, sound on, register "cfi", welcome, main menu. */
    static void menu() throws Exception {
        Phone.fresh();
        Phone.press(Phone.FIRE);
        Phone.screen(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        // Nine digit-key presses type the player name; the 1100 ms pause separates the typing from
        // the FIRE presses that follow.
        for (int k : new int[] {50, 50, 50, 51, 51, 51, 52, 52, 52}) Phone.press(k);
        Thread.sleep(1100);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.screen(5);
    }
    /**
     * indexOfId gives a negative index when the list has no row with id 1, the resume row.
     */
    static boolean resumeRow() { return ((ListBox) g("listBox")).indexOfId(1) >= 0; }
    /**
     * FIRE on the main menu opens screen 15, and FIRE there starts the match on screen 12.
     */
    static void startMatch() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.screen(15);
        Phone.press(Phone.FIRE);
        Phone.screen(12);
    }
    /** Waits for seat 0's turn (the host holds, the table offers draw or pass), accepting the notices on the way. */
    static void myTurn() throws Exception {
        // Notices are dismissed with SOFT_LEFT on every poll so play can reach seat 0; the wait
        // ends only at seat 0's turn on step 4, with stepDelay at least 19995, no resume save
        // pending and right soft key 8 or 10.
        until(() -> {
            for (String f : new String[] {"skippedShown", "drawTwoShown", "drawFourShown", "forgotCallShown", "penaltyShown"})
                if (b(f)) Phone.press(Phone.SOFT_LEFT);
            return i("turnSeat") == 0 && i("nextStep") == 4 && i("stepDelay") >= 19995 && !b("resumeSaved")
                    && (i("rightSoftKey") == 8 || i("rightSoftKey") == 10);
        });
    }
    /**
     * Copies only the first handCount cards and sorts them, so two hands compare equal when they
     * hold the same cards in any order.
     */
    static byte[] hand(DataSlot d) {
        byte[] h = Arrays.copyOf(d.handCards, d.handCount);
        Arrays.sort(h);
        return h;
    }
    /**
     * fill and state walk this list in the same order, and each name's index k seeds the values
     * fill writes.
     */
    static final String[] SAVED = {"deckNumbers", "deck", "deckPos", "discardTop", "discardCount", "stepDelay", "nextStep", "humanSeat",
            "turnSeat", "actionCode", "turnDrawnCard", "bestCard", "bestSuit", "activeRank", "activeSuit", "pendingKind", "turnOptions",
            "direction", "targetIndex"};

    /** Gives every field saveGame writes a value of its own; p = 1 gives other values. */
    static void fill(int p) throws Exception {
        DataSlot[] seats = (DataSlot[]) g("hostHands");
        // For seat 3 with p = 0: label "Seat3", avatarId 6, gameScore 307, roundScore 31,
        // handCount 7. With p = 1, seats 1 and 3 are human instead of 0 and 2.
        for (int k = 0; k < 4; k++) {
            DataSlot d = seats[k];
            d.label = p == 0 ? "Seat" + k : "?";
            d.avatarId = k + 3 + p;
            d.isHuman = (k % 2 == 0) != (p == 1);
            d.gameScore = 100 * k + 7 + p;
            d.roundScore = 10 * k + 1 + p;
            d.handCount = 2 * k + 1 + p;
            // Card values run from 1 to 116, and all 108 slots are written, so handCards must hold
            // at least 108 entries.
            for (int c = 0; c < 108; c++) d.handCards[c] = (byte) ((c * 7 + k + p) % 116 + 1);
        }
        for (int k = 0; k < SAVED.length; k++) {
            Object v = g(SAVED[k]);
            // Array fields get values 1 to 108 shifted by their index; Integer fields get k + 3 +
            // p, and any other boxed value is written back as a byte k + 60 + p.
            if (v instanceof byte[]) for (int c = 0; c < 108; c++) ((byte[]) v)[c] = (byte) ((c + k + p) % 108 + 1);
            else if (v instanceof int[]) Arrays.fill((int[]) v, k + p);
            else if (v instanceof Integer) Phone.set(SAVED[k], k + 3 + p);
            else Phone.set(SAVED[k], (byte) (k + 60 + p));
        }
        // Overwritten after the loop so targetIndex is 5 for p = 0 and 4 for p = 1 rather than the
        // loop's value.
        Phone.set("targetIndex", 5 - p);
    }
    /**
     * Arrays go through Arrays.toString so the comparison is by content, and only the first
     * handCount cards of each hand are included.
     */
    static String state() {
        StringBuilder s = new StringBuilder();
        for (DataSlot d : (DataSlot[]) g("hostHands"))
            s.append(d.label).append(d.avatarId).append(d.isHuman).append(d.gameScore).append(',').append(d.roundScore)
                    .append(Arrays.toString(Arrays.copyOf(d.handCards, d.handCount)));
        for (String f : SAVED) {
            Object v = g(f);
            s.append(' ').append(f).append('=').append(v instanceof byte[] ? Arrays.toString((byte[]) v) : v instanceof int[] ? Arrays.toString((int[]) v) : v);
        }
        return s.toString();
    }

    @Test
    public void loadGameReadsBackEverySavedField() throws Exception {
        menu();
        fill(0);
        String saved = state();
        // The save must report success; fill(1) then changes every value, so the later equality
        // can come only from loadGame reading the record back.
        assertTrue(call("saveGame"));
        fill(1);
        assertNotEquals(saved, state());
        assertTrue(call("loadGame"));
        assertEquals(saved, state());
        // fill(0) set targetIndex 5 and made seats 0 and 2 human; after loading, the test expects
        // a stake of 2500 and an activeCount of 2.
        assertEquals(2500, i("targetScore"));
        assertEquals(2, i("activeCount"));
    }

    @Test
    public void resumeContinuesTheSavedMatch() throws Exception {
        menu();
        // A fresh phone has no saved match, so the menu shows no resume row.
        assertFalse(resumeRow());
        startMatch();
        myTurn();
        DataSlot[] seats = (DataSlot[]) g("hostHands");
        // Scores 5, 15, 25, 35 and targetIndex 3 are set after the first save, so they can reach
        // the record only through the save at the next turn.
        for (int k = 0; k < 4; k++) seats[k].gameScore = 10 * k + 5;
        Phone.set("targetIndex", 3);
        // Seat 0 draws (or passes); the host saves again at the start of every turn.
        Phone.press(Phone.SOFT_RIGHT);
        myTurn();
        // Hands, deck position, discard pile and direction are captured at seat 0's second turn,
        // which is the state the latest save should hold.
        byte[][] hands = new byte[4][];
        for (int k = 0; k < 4; k++) hands[k] = hand(seats[k]);
        int deckPos = i("deckPos"), top = i("discardTop"), pile = i("discardCount"), dir = i("direction");
        // Leave through the in-match menu (key 30, row 3, confirm), then end the MIDlet.
        Phone.press(Phone.STAR);
        // Presses DOWN as many times as the row's index, which assumes the highlight starts on the
        // first row.
        for (int k = ((ListBox) g("listBox")).indexOfId(3); k > 0; k--) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.screen(5);
        assertTrue(resumeRow());
        Phone.restart();
        Phone.press(Phone.FIRE);
        Phone.screen(5);
        assertTrue(resumeRow());
        for (int k = ((ListBox) g("listBox")).indexOfId(1); k > 0; k--) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(12);
        myTurn();
        // Both hostHands and tableSeats are checked, together with pileSizes, currentSeat,
        // cardCount and playDirection, so the loaded data must reach each copy.
        DataSlot[] host = (DataSlot[]) g("hostHands"), table = (DataSlot[]) g("tableSeats");
        for (int k = 0; k < 4; k++) {
            assertArrayEquals(hands[k], hand(host[k]));
            assertEquals(10 * k + 5, host[k].gameScore);
            assertEquals(10 * k + 5, table[k].gameScore);
            assertEquals(hands[k].length, ((byte[]) g("pileSizes"))[k]);
        }
        assertEquals(0, i("currentSeat"));
        assertArrayEquals(hands[0], hand(table[0]));
        assertEquals(deckPos, i("deckPos"));
        assertEquals(deckPos, i("cardCount"));
        assertEquals(top, i("discardTop"));
        assertEquals(pile, i("discardCount"));
        assertEquals(dir, i("direction"));
        assertEquals(dir, i("playDirection"));
        // targetIndex 3 set before the save comes back as a stake of 750.
        assertEquals(750, i("targetScore"));
        // Play goes on: seat 0 draws (or passes) and the host applies it.
        Phone.press(Phone.SOFT_RIGHT);
        // Passes once the deck moves or the turn leaves seat 0.
        until(() -> i("deckPos") != deckPos || i("turnSeat") != 0);
    }

    @Test
    public void finishedMatchDropsTheResumeRow() throws Exception {
        menu();
        startMatch();
        myTurn();
        // A running match already has a save from the start of the turn.
        assertTrue(call("hasSavedGame"));
        // Seat 1 has played out and reaches the stake with this round.
        DataSlot seat1 = ((DataSlot[]) g("hostHands"))[1];
        // An empty hand and a score equal to the target make the round's end also end the game.
        seat1.handCount = 0;
        seat1.gameScore = i("targetScore");
        Phone.press(Phone.SOFT_RIGHT);
        until(() -> b("roundOverShown") && i("nextStep") == 2); // host done: an earlier key is lost (checkRoundOver race)
        // The save still exists while the round-over notice shows and is gone once the game-over
        // notice is reached.
        assertTrue(call("hasSavedGame"));
        Phone.press(Phone.SOFT_LEFT);
        until(() -> b("gameOverShown"));
        assertFalse(call("hasSavedGame"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.screen(5);
        assertFalse(resumeRow());
        // The menu's hasSavedGame must have closed the store (MIDP refuses to delete an open store).
        try {
            RecordStore.deleteRecordStore(ResourceTable.recordName);
        } finally {
            RecordStore.openRecordStore(ResourceTable.recordName, true).closeRecordStore(); // keeps Phone.fresh() working
        }
    }

    @Test
    public void hideHoldsTheTickerAndShowResumesIt() throws Exception {
        menu();
        // Timers paused and resumed while the timer loop idles: once no timer runs, it waits again.
        GameScreen screen = (GameScreen) Phone.current();
        Field timers = GameScreen.class.getDeclaredField("timerThread");
        timers.setAccessible(true);
        screen.startTimer(0, 100000);
        Thread loop = (Thread) timers.get(screen);
        screen.pauseTimers();
        until(() -> loop.getState() == Thread.State.WAITING);
        screen.resumeTimers();
        Thread.sleep(200);
        // Stopping the only running timer must leave the loop waiting again.
        screen.stopTimer(0);
        until(() -> loop.getState() == Thread.State.WAITING);
        startMatch();
        Displayable canvas = Phone.current();
        until(() -> b("autoPlay"));
        // Showing another displayable hides the canvas, and autoPlay must be cleared at once.
        show(new Form("call"));
        assertFalse((Boolean) field(canvas, "autoPlay"));
        Thread.sleep(1200);
        // The snapshot is taken 1.2 s after hiding; over the next 2.2 s, nextStep, stepDelay and
        // deckPos must stay as they were.
        String held = field(canvas, "nextStep") + "/" + field(canvas, "stepDelay") + "/" + field(canvas, "deckPos");
        Thread.sleep(2200);
        assertEquals(held, field(canvas, "nextStep") + "/" + field(canvas, "stepDelay") + "/" + field(canvas, "deckPos"));
        show(canvas);
        // Showing the canvas again turns autoPlay back on, and play must move past the held state.
        assertTrue(b("autoPlay"));
        until(() -> !held.equals(g("nextStep") + "/" + g("stepDelay") + "/" + g("deckPos")));
    }

    @Test
    public void queuedSoundReachesItsPlayerOnlyWithSoundOn() throws Exception {
        menu();
        GameCanvas c = (GameCanvas) Phone.current();
        assertEquals(1, AppSettings.soundLevel);
        SoundPlayer sp = AppSettings.soundPlayers[2];
        // MicroEmulator 2.0.4 reports no content types, so the player drops its table and run() finds nothing to play.
        assertNull(field(sp, "players"));
        Field queued = GameScreen.class.getDeclaredField("queuedSound");
        queued.setAccessible(true);
        c.queueSound(2, 1);
        // queuedSound back at -1 shows that the request was taken even with no player table.
        until(() -> (Integer) queued.get(c) == -1);
        // A phone that plays WAV keeps a player table; run() then takes a slot for the sound (loadedCount).
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        // Installs an empty two-slot player table so run() has somewhere to load the sound.
        players.set(sp, new Player[2]);
        // A sound queued while soundLevel is 0 must not load, and setting the level back to 1
        // afterwards does not bring it back.
        AppSettings.soundLevel = 0;
        c.queueSound(2, 1);
        AppSettings.soundLevel = 1;
        // While the canvas is hidden, a sound queued with sound on must not load either;
        // loadedCount is still 0 after 300 ms.
        show(new Form("call"));
        c.queueSound(2, 1);
        Thread.sleep(300);
        assertEquals(0, field(sp, "loadedCount"));
        show(c);
        c.queueSound(2, 1);
        // With the canvas shown again, the same request loads exactly one sound.
        until(() -> (Integer) field(sp, "loadedCount") == 1);
    }
}
