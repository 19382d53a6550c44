package Uno;

import core.AppSettings;
import data.CardData;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import static org.junit.Assert.*;
import static Uno.Phone.*;

/**
 * A match on screen 12 (jobs 11 and 12). The host's own ticker (handleCommand 4) runs every step; tick() only cuts its
 * one-second sleep short, so each message is checked between two passes. Seat 0 is played with keys.
 */
public class MatchTest {
    static Field fld(String n) {
        for (Class<?> k = GameCanvas.class; k != null; k = k.getSuperclass())
            try { Field f = k.getDeclaredField(n); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { }
        throw new IllegalArgumentException(n);
    }
    static Object g(String n) throws Exception { return fld(n).get(current()); }
    static int i(String n) throws Exception { return ((Number) g(n)).intValue(); }
    static boolean b(String n) throws Exception { return (Boolean) g(n); }
    static void s(String n, Object v) throws Exception { fld(n).set(current(), v); }
    static DataSlot[] host() throws Exception { return (DataSlot[]) g("hostHands"); }
    static DataSlot[] table() throws Exception { return (DataSlot[]) g("tableSeats"); }
    static void random(Random r) throws Exception { fld("random").set(null, r); }
    /** A Random whose every nextInt() is v, so randomInt(n) is v % n. */
    static Random fixed(final int v) { return new Random() { public int nextInt() { return v; } }; }

    /** From a fresh start through the first screens and the play menu into a classic match; seat 1 human when two. */
    static void startMatch(boolean two) throws Exception {
        fresh();
        press(FIRE);
        screen(1);
        press(SOFT_LEFT);
        press(FIRE);
        for (int k = 2; k < 5; k++) press(KEY0 + k);
        Thread.sleep(1100);
        press(FIRE);
        press(FIRE);
        screen(5);
        press(FIRE);
        screen(15);
        ((boolean[]) g("playerHuman"))[1] = two;
        s("defaultState", 0); // cards move at once (options, play mode)
        random(new Random(4));
        press(FIRE);
        screen(12);
    }

    /** The ticker sleeps in its own loop (or waits for autoPlay), so no host step is running. */
    static boolean parked(Thread t) {
        Thread.State st = t.getState();
        if (st != Thread.State.TIMED_WAITING && st != Thread.State.WAITING) return false;
        for (StackTraceElement e : t.getStackTrace())
            if (!e.getClassName().startsWith("java.") && !e.getClassName().startsWith("jdk.")) return e.getMethodName().equals("handleCommand");
        return false;
    }

    /**
     * One pass of the ticker. Between passes the ticker is held waiting for autoPlay, so no pass of its own comes
     * while the test presses keys: it is let through once, and its one-second sleep after the pass is cut short.
     */
    static void tick() throws Exception {
        Thread t = (Thread) g("gameThread");
        waitFor(() -> parked(t));
        s("autoPlay", true);
        if (t.getState() == Thread.State.WAITING) { Object lock = g("waitLock"); synchronized (lock) { lock.notifyAll(); } }
        else t.interrupt();
        waitFor(() -> t.getState() == Thread.State.TIMED_WAITING && parked(t));
        s("autoPlay", false);
        t.interrupt();
        waitFor(() -> t.getState() == Thread.State.WAITING && parked(t));
    }

    /** Ticks until the ticker runs its next step (stepDelay counts the passes down to it). */
    static void step() throws Exception {
        for (int n = 0; i("stepDelay") > 1; n++) { assertTrue("held", n < 20); tick(); }
        tick();
    }

    static boolean mine() throws Exception {
        return i("stepDelay") >= 19995 && i("lastMessageType") == 3 && i("activeSlot") == i("currentSeat");
    }

    static final String[] DIALOGS = {"skippedShown", "drawTwoShown", "drawFourShown", "forgotCallShown", "penaltyShown", "roundOverShown"};

    /** Closes a dialog that would swallow the next message, as a user does (by itself it closes in 2 s, before the next step). */
    static boolean dialog() throws Exception {
        frame();
        for (String d : DIALOGS) if (b(d)) { press(SOFT_LEFT); return true; }
        return false;
    }

    /** Plays the shown seat like a user: closes dialogs, passes the phone, calls at two cards, plays the first playable card, else draws or passes. */
    static void bot() throws Exception {
        if (dialog()) return;
        if (b("handCovered") && b("matchStarted")) { press(FIRE); return; }
        if (!mine()) return;
        int n = table()[i("currentSeat")].handCount;
        if (n == 2) press(KEY0 + 1);
        press(KEY0 + 7);
        for (int k = 0; k < n; k++, press(RIGHT)) {
            frame();
            if (i("leftSoftKey") == 9) {
                press(SOFT_LEFT);
                if (b("choosingColor")) press(UP);
                return;
            }
        }
        frame();
        press(SOFT_RIGHT);
    }

    /** Ticks until the first message 3 of the match, after the wait notice. */
    static void ready() throws Exception {
        for (int n = 0; ; n++) {
            assertTrue(n < 2000);
            if (b("getReadyShown")) { Thread.sleep(20); continue; }
            dialog();
            tick();
            if (i("lastMessageType") == 3 && !b("getReadyShown")) return;
        }
    }

    static int[] sorted(DataSlot d) { int[] a = new int[d.handCount]; for (int k = 0; k < a.length; k++) a[k] = d.handCards[k]; Arrays.sort(a); return a; }
    static int points(DataSlot d) { int p = 0; for (int k = 0; k < d.handCount; k++) p += CardData.points[CardData.rank[d.handCards[k]]]; return p; }

    /** 108 distinct cards in the host's hands + draw pile + discard pile; on a new message the table's round block adds up too and matches the host's hands. */
    static void check(boolean message) throws Exception {
        DataSlot[] h = host();
        byte[] deck = (byte[]) g("deck"), sizes = (byte[]) g("pileSizes");
        int pos = i("deckPos"), sum = 108 - pos + i("discardCount"), shown = 108 - i("cardCount") + i("playedCount"), me = i("currentSeat");
        boolean[] seen = new boolean[109];
        for (int k = pos; k < 108; k++) { assertFalse("card twice " + deck[k], seen[deck[k]]); seen[deck[k]] = true; }
        for (int s = 0; s < 4; s++) {
            sum += h[s].handCount;
            shown += sizes[s];
            for (int k = 0; k < h[s].handCount; k++) { assertFalse("card twice " + h[s].handCards[k], seen[h[s].handCards[k]]); seen[h[s].handCards[k]] = true; }
            if (message) assertEquals("seat " + s + " size on the table", h[s].handCount, sizes[s]);
        }
        assertEquals("cards in hands, deck and pile", 108, sum);
        if (!message) return;
        assertEquals("cards the table shows", 108, shown);
        assertArrayEquals("hand shown", sorted(h[me]), sorted(table()[me]));
    }

    @Test
    public void matchRunsToTheStakeWithCardsConserved() throws Exception {
        startMatch(false);
        assertEquals(100, i("targetScore"));
        int prev = -1, rounds = 0, top = 0;
        boolean burnt = false;
        int[] totals = new int[4];
        for (int n = 0; ; n++) {
            assertTrue("match over", n < 5000);
            if (b("getReadyShown")) { Thread.sleep(20); continue; }
            byte[] last = ((byte[]) g("pendingData")).clone();
            tick();
            int msg = i("lastMessageType");
            DataSlot[] h = host();
            if (msg == 11) {
                assertTrue(top >= 100);
                assertEquals(top, i("winningPoints"));
                assertEquals(top, h[i("winningSeat")].gameScore);
                assertTrue(b("gameOverShown"));
                break;
            }
            if (msg != 0) check(!Arrays.equals(last, (byte[]) g("pendingData"))); // 0 until the first deal (message 1 keeps the last type)
            if (msg == 10 && prev != 10) {
                int w = i("winningSeat"), p = 0;
                assertEquals(0, h[w].handCount);
                for (DataSlot d : h) p += points(d);
                assertEquals("round points", p, h[w].roundScore);
                assertEquals(p, table()[w].roundScore);
                assertEquals(p, i("winningPoints"));
                totals[w] += p;
                for (int s = 0; s < 4; s++) assertEquals(totals[s], table()[s].gameScore);
                assertTrue(b("roundOverShown"));
                top = Math.max(top, totals[w]);
                rounds++;
            }
            if (msg == 2 && prev == 10) assertTrue("a new round only below the stake", top < 100);
            prev = msg;
            if (n > 50 && !burnt && i("stepDelay") == 1 && i("nextStep") == 3) { // the draw pile runs out: its cards go to the discard pile
                burnt = true;
                s("discardCount", (byte) (i("discardCount") + 108 - i("deckPos")));
                s("deckPos", 108);
            }
            bot();
        }
        assertTrue(rounds > 0 && burnt);
        frame();
        assertEquals(4, i("rightSoftKey"));
        press(SOFT_RIGHT);
        screen(5);
        // A second match: the seat dealt the first turn must get it (a computer seat in 3 of 4 deals).
        press(FIRE);
        screen(15);
        press(FIRE);
        screen(12);
        for (int n = 0; i("lastMessageType") != 2; n++) { assertTrue(n < 50); tick(); }
        if (i("turnSeat") == 0) s("turnSeat", 1);
        int first = i("turnSeat");
        for (int n = 0; i("lastMessageType") != 3 || b("getReadyShown"); n++) {
            assertTrue(n < 50);
            tick(); // while the wait notice is up too, as the ticker's own passes do
            waitFor(() -> { try { return !b("getReadyShown"); } catch (Exception e) { return false; } });
        }
        assertEquals("first turn", first, i("activeSlot"));
        for (DataSlot d : host()) assertEquals(7, d.handCount);
    }

    /** Sets seat 0's hand, the top card and the direction, and gives seat 0 the turn (message 3, twice: the table applies a top card on its next message). */
    static void myTurn(int dir, int top, int... hand) throws Exception {
        hand(0, hand);
        s("discardTop", (byte) top);
        s("activeRank", (int) CardData.rank[top]);
        s("activeSuit", (int) CardData.color[top]);
        s("direction", dir);
        Arrays.fill((int[]) g("pendingKind"), 0);
        turn(0);
        turn(0);
        assertTrue(mine());
    }

    static void hand(int seat, int... cards) throws Exception {
        DataSlot h = host()[seat];
        Arrays.fill(h.handCards, (byte) 0);
        for (int k = 0; k < cards.length; k++) h.handCards[k] = (byte) cards[k];
        h.handCount = cards.length;
    }

    static void turn(int seat) throws Exception { s("turnSeat", seat); s("nextStep", 3); s("stepDelay", 0); tick(); }

    /** Puts the cursor on that card with key 39 (first card) and right; true when the Play key is offered. */
    static boolean select(int card) throws Exception {
        press(KEY0 + 7);
        for (int n = 0; n < 20 && table()[0].handCards[i("cursor")] != card; n++) press(RIGHT);
        frame();
        return i("leftSoftKey") == 9;
    }

    static void play(int card) throws Exception { assertTrue("playable " + card, select(card)); press(SOFT_LEFT); }

    // Card ids: colour (id-1)/25; in each colour 1 is the 0, then two of each 1..9, skip (+19,+20), reverse (+21,+22), draw two (+23,+24).
    static final byte R2 = 4, R3 = 6, R5 = 10, G3 = 31, B7 = 65, SKIP = 20, REV = 22, DRAW2 = 24, DRAW4 = 101, WILD = 105;

    @Test
    public void localPlaysKeysAndDraw() throws Exception {
        startMatch(false);
        ready();
        myTurn(0, R2, G3, DRAW4, B7, R5);
        int[] hand = sorted(host()[0]);
        press(KEY0 + 9);
        assertEquals(3, i("cursor"));
        press(LEFT);
        assertEquals(2, i("cursor"));
        assertArrayEquals(new byte[] {G3, R5, B7, DRAW4}, Arrays.copyOf(table()[0].handCards, 4)); // by rank
        press(KEY0);
        assertArrayEquals(new byte[] {R5, G3, B7, DRAW4}, Arrays.copyOf(table()[0].handCards, 4)); // by colour
        assertFalse("other colour and rank", select(G3));
        assertFalse("wild draw four while holding the colour", select(DRAW4));
        press(SOFT_LEFT);
        assertEquals(4, table()[0].handCount);
        assertEquals(20000, i("stepDelay"));
        // A card the table offers but the rules refuse is sent back: the host turns it into a pass.
        s("topCardRank", 3);
        play(G3);
        assertEquals(3, table()[0].handCount);
        step();
        assertEquals(6, i("lastMessageType"));
        assertArrayEquals(hand, sorted(host()[0]));
        assertArrayEquals(hand, sorted(table()[0]));
        assertEquals(R2, i("discardTop"));
        // A legal play.
        myTurn(0, R2, G3, B7, R3);
        play(R3);
        step();
        assertEquals(4, i("lastMessageType"));
        assertArrayEquals(new int[] {G3, B7}, sorted(host()[0]));
        assertArrayEquals(new int[] {G3, B7}, sorted(table()[0]));
        assertEquals(R3, i("discardTop"));
        assertEquals(1, i("turnSeat"));
        // Nothing fits: back draws; the drawn card that fits is the only one offered, then played.
        myTurn(0, R2, G3, B7);
        frame();
        assertEquals(8, i("rightSoftKey"));
        ((byte[]) g("deck"))[i("deckPos")] = R5;
        press(SOFT_RIGHT);
        step();
        assertEquals(5, i("lastMessageType"));
        step();
        assertTrue(mine());
        frame();
        assertEquals(10, i("rightSoftKey"));
        assertEquals(R5, table()[0].handCards[i("cursor")]);
        assertEquals(9, i("leftSoftKey"));
        play(R5);
        step();
        assertEquals(R5, i("discardTop"));
        assertEquals(2, host()[0].handCount);
    }

    @Test
    public void wildColourAndActionCards() throws Exception {
        startMatch(false);
        ready();
        // Wild: accept waits for a direction key, left is colour 3.
        myTurn(0, R2, WILD, R3);
        play(WILD);
        assertTrue(b("choosingColor"));
        press(LEFT);
        step();
        assertEquals(116, i("discardTop"));
        assertEquals(3, i("activeSuit"));
        assertEquals(0, ((int[]) g("pendingKind"))[1]);
        // Wild draw four (no red card held), right is colour 1: seat 1 draws four and loses its turn.
        myTurn(0, R2, DRAW4, G3);
        play(DRAW4);
        press(RIGHT);
        step();
        assertEquals(110, i("discardTop"));
        int size = host()[1].handCount;
        step();
        assertEquals(9, i("lastMessageType"));
        assertEquals(size + 4, host()[1].handCount);
        assertEquals(2, i("turnSeat"));
        assertEquals(2, i("ruleKind"));
        // Skip: seat 1 loses its turn.
        myTurn(0, R2, SKIP, G3);
        play(SKIP);
        step();
        size = host()[1].handCount;
        step();
        assertEquals(7, i("lastMessageType"));
        assertEquals(0, i("ruleKind"));
        assertEquals(size, host()[1].handCount);
        assertEquals(2, i("turnSeat"));
        // Reverse: seat 3 plays next.
        myTurn(0, R2, REV, G3);
        play(REV);
        step();
        assertEquals(1, i("direction"));
        assertEquals(3, i("turnSeat"));
        // Draw two with the direction reversed: seat 3 draws two and loses its turn.
        myTurn(1, R2, DRAW2, G3);
        play(DRAW2);
        step();
        size = host()[3].handCount;
        step();
        assertEquals(8, i("lastMessageType"));
        assertEquals(size + 2, host()[3].handCount);
        assertEquals(2, i("turnSeat"));
        // A computer's draw two on seat 0: the local player sees the two cards drawn.
        myTurn(0, R2, G3, B7);
        hand(3, DRAW2, G3 + 1);
        turn(3);
        step();
        assertEquals(DRAW2, i("discardTop"));
        step();
        assertEquals(8, i("lastMessageType"));
        assertTrue(b("drawTwoShown"));
        assertEquals(4, host()[0].handCount);
        assertArrayEquals(sorted(host()[0]), sorted(table()[0]));
        assertEquals(host()[0].handCards[2], ((byte[]) g("addedCards"))[0]);
        press(SOFT_LEFT);
        assertFalse(b("drawTwoShown"));
    }

    @Test
    public void lastCardCallAndPenalty() throws Exception {
        startMatch(false);
        ready();
        // Called with key '1': no penalty, the badge shows the call.
        myTurn(0, R2, R3, G3);
        press(KEY0 + 1);
        assertEquals(1, i("lastCardCalled"));
        play(R3);
        step();
        assertEquals(3, i("ruleKind"));
        assertFalse(b("missedCall"));
        random(fixed(1));
        step();
        assertNotEquals(13, i("actionCode"));
        step();
        assertEquals(1, host()[0].handCount);
        // Not called: the next seat catches it, seat 0 draws two and sees them.
        myTurn(0, R2, R3, G3);
        play(R3);
        step();
        assertTrue(b("missedCall"));
        step();
        step();
        step();
        assertEquals(13, i("lastMessageType"));
        assertEquals(3, host()[0].handCount);
        assertTrue(b("forgotCallShown"));
        press(SOFT_LEFT);
        // Seat 3 does not call; seat 0 catches it with key '1' and seat 3 draws two.
        myTurn(0, R2, G3, B7);
        hand(3, R5, G3 + 1);
        random(fixed(0));
        turn(3);
        step();
        assertTrue(b("missedCall"));
        step();
        assertTrue(mine());
        press(KEY0 + 1);
        step();
        step();
        assertEquals(3, host()[3].handCount);
        assertTrue(b("penaltyShown"));
        assertEquals(0, i("turnSeat"));
    }

    static String held() throws Exception { return i("stepDelay") + " " + i("nextStep") + " " + i("turnSeat") + " " + i("discardCount") + " " + i("lastMessageType"); }

    @Test
    public void inMatchMenu() throws Exception {
        startMatch(false);
        ready();
        while (i("stepDelay") >= 19995) { bot(); tick(); }
        press(STAR);
        assertTrue(b("menuOpen"));
        String held = held();
        tick();
        tick();
        assertEquals("ticker held by the menu", held, held());
        int level = AppSettings.soundLevel;
        press(RIGHT);
        assertNotEquals(level, AppSettings.soundLevel);
        press(FIRE);
        assertFalse(b("menuOpen"));
        assertNotEquals(level, AppSettings.soundLevel);
        press(STAR);
        press(DOWN);
        press(RIGHT);
        assertEquals(1, i("defaultState"));
        press(DOWN);
        press(FIRE);
        assertTrue(b("keysHelpOpen"));
        frame();
        press(FIRE);
        assertFalse(b("keysHelpOpen"));
        assertTrue(b("menuOpen"));
        press(DOWN);
        press(FIRE);
        assertTrue(b("quitPromptOpen"));
        held = held();
        tick();
        tick();
        assertEquals("ticker held by the quit prompt", held, held());
        press(SOFT_RIGHT);
        assertFalse(b("quitPromptOpen") || b("menuOpen"));
        press(STAR);
        press(FIRE);
        assertTrue(b("quitPromptOpen"));
        press(FIRE);
        screen(5);
        assertEquals(-2, i("actionCode"));
        assertFalse(b("autoPlay"));
    }

    /** Dark (symbol) pixels in the hand window; a card back has none. */
    static int symbolPixels() throws Exception {
        javax.microedition.lcdui.Image img = frame();
        int n = 0;
        for (int x = 75; x < 165; x++) for (int y = 215; y < 260; y++) if ((rgb(img, x, y) & 0xc0c0c0) == 0) n++;
        return n;
    }

    @Test
    public void twoHumanSeatsPassThePhone() throws Exception {
        startMatch(true);
        for (int n = 0; !(b("handCovered") && b("matchStarted")); n++) { assertTrue(n < 50); tick(); }
        int first = i("currentSeat");
        assertTrue(first < 2);
        for (int seat : new int[] {1 - first, first}) {
            frame();
            assertEquals(-1, i("leftSoftKey"));
            assertEquals(-1, i("rightSoftKey"));
            int hidden = symbolPixels(), held = i("stepDelay"), size = host()[i("currentSeat")].handCount;
            tick();
            assertEquals(held, i("stepDelay"));
            press(SOFT_LEFT);
            assertFalse(b("handCovered"));
            assertEquals(size, host()[i("currentSeat")].handCount);
            assertArrayEquals(sorted(host()[i("currentSeat")]), sorted(table()[i("currentSeat")]));
            assertEquals("hand hidden", 0, hidden);
            assertTrue(symbolPixels() > 0);
            for (int n = 0; i("currentSeat") != seat || !b("handCovered"); n++) { assertTrue(n < 2000); bot(); tick(); }
            assertTrue(b("matchStarted"));
        }
    }
}
