/*
 * Walks every screen outside a match by pressing the phone's keys. It checks screen numbers,
 * canvas fields, pixels of the drawn frame, and the bytes written to the SaveOptions and
 * SavePlayer record stores. Short helpers press key sequences (k, type), read the current screen
 * and canvas fields, read record 1 of a store, and count white pixels in a box. start, register
 * and restart bring a fresh or restarted phone to a known screen. Some tests change static fields
 * of GameScreen and ResourceTable, which keep their values for whatever runs later until set back.
 */
package Uno;

import app.GameScreen;
import app.ListBox;
import app.TextPanel;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import static org.junit.Assert.*;

/** Jobs 1-10 and 14-19: every screen outside the match, driven with the phone's keys. */
public class ScreensTest {
    /**
     * CLEAR is a raw key code passed to Phone.press like the others; the tests use it to delete
     * typed characters and, on some screens, to open the exit popup.
     */
    static final int F = Phone.FIRE, OK = Phone.SOFT_LEFT, BACK = Phone.SOFT_RIGHT, UP = Phone.UP, DN = Phone.DOWN,
            L = Phone.LEFT, R = Phone.RIGHT, CLEAR = -8;

    static void k(int... keys) throws Exception { for (int x : keys) Phone.press(x); }
    /**
     * Maps each digit character to a key code counted from KEY0, so "3" presses KEY0 + 3; a
     * non-digit character gives a code outside that range.
     */
    static void type(String digits) throws Exception { for (char d : digits.toCharArray()) Phone.press(Phone.KEY0 + d - '0'); }
    static int scr() { return GameScreen.currentScreen; }
    static Object f(String n) throws Exception { return Phone.get(n); }
    static boolean popupOpen() throws Exception { return (Boolean) f("popupOpen"); }
    static ListBox list() throws Exception { return (ListBox) f("listBox"); }
    static String text() throws Exception { return ((app.TextInput) f("textInput")).text; }

    /** From the language screen: picks row `lang`, waits for the pictures to load, ends the splash with a key. */
    static void start(int lang) throws Exception {
        for (int i = 0; i < lang; i++) k(DN);
        k(F);
        assertEquals(0, scr());
        // The loading screen is 0; the second FIRE is sent only once loadingDone is set, and an
        // exception while reading the field counts as not done yet.
        Phone.waitFor(() -> { try { return (Boolean) f("loadingDone"); } catch (Exception e) { return false; } });
        k(F);
        assertNotEquals(0, scr());
    }

    /** A new phone, sound on, then a player registered with the digit keys, through the welcome to the menu. */
    static void register(String digits) throws Exception {
        Phone.fresh();
        start(0);
        k(OK, F);
        // Screen 3 is name entry; after typing, two FIREs lead through screen 4 to the main menu,
        // screen 5.
        assertEquals(3, scr());
        type(digits);
        k(F, F);
        assertEquals(5, scr());
    }

    static void restart() throws Exception {
        Phone.restart();
        start(0);
    }

    /**
     * Opens the store without creating it, so it throws if the store was never written; record 1
     * is copied out and the store closed before the bytes are parsed.
     */
    static DataInputStream record(String store) throws Exception {
        RecordStore r = RecordStore.openRecordStore(store, false);
        byte[] b = r.getRecord(1);
        r.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /** White (text) pixels the current screen paints in a box. */
    static int ink(int x0, int y0, int x1, int y1) throws Exception {
        // The box is half-open, covering columns x0 to x1 - 1 and rows y0 to y1 - 1, so a 200 by
        // 25 box checks 5000 pixels; alpha is masked off and only exact 0xffffff counts.
        Image img = Phone.frame();
        int[] px = new int[(x1 - x0) * (y1 - y0)];
        img.getRGB(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int n = 0;
        for (int p : px) if ((p & 0xffffff) == 0xffffff) n++;
        return n;
    }

    @Test
    public void loadingShowsProgressAndLoadsPictures() throws Exception {
        Phone.fresh();
        assertEquals(26, scr());
        // Resetting loadProgress first means the wait below ends only on progress made by this
        // load.
        GameScreen.loadProgress = 0;
        k(F);
        Phone.waitFor(() -> GameScreen.loadProgress > 0);
        Image img = Phone.frame();
        assertEquals(0xFAFF55, Phone.rgb(img, 51, 165));
        assertEquals(0x444444, Phone.rgb(img, 178, 165));
        Phone.screen(1);
        for (String p : new String[] {"backgroundImage", "arrowImage", "dialogBackground", "defaultAvatar"}) assertNotNull(p, f(p));
        for (Image a : (Image[]) f("avatarImages")) assertNotNull(a);
        // The screen after loading must show text, measured as more than 50 white pixels.
        assertTrue(ink(20, 75, 220, 100) > 50);
    }

    @Test
    public void sixTablesFillTheScreenTexts() throws Exception {
        String english = null;
        for (String lang : new String[] {"eng", "fre", "ita", "ger", "spa", "por"}) {
            // Building a ResourceTable fills the class's static fields from the named file, so
            // each pass overwrites the previous language's texts.
            new ResourceTable("/bin/" + lang + ".bin");
            for (Field x : ResourceTable.class.getFields()) {
                if (!Modifier.isStatic(x.getModifiers())) continue;
                Object v = x.get(null);
                // The two WithExtra menus are left out of the null check.
                if (x.getName().startsWith("shortMenuWithExtra") || x.getName().startsWith("mainMenuWithExtra")) continue;
                assertNotNull(lang + " " + x.getName(), v);
                if (v instanceof String[]) for (String s : (String[]) v) assertNotNull(lang + " " + x.getName(), s);
                // Only the first column of each String[][] row must be present; avatarCaptions is
                // checked separately on its second column.
                if (v instanceof String[][]) for (String[] row : (String[][]) v) assertNotNull(lang + " " + x.getName(), row[0]);
            }
            for (String[] a : ResourceTable.avatarCaptions) assertNotNull(lang, a[1]);
            // Every language after the first must have a register title different from the English
            // one.
            if (english == null) english = ResourceTable.registerTitle;
            else assertNotEquals(lang, english, ResourceTable.registerTitle);
        }
        Phone.fresh();
        new ResourceTable("/bin/eng.bin");
        // The English row is read before start(3) picks row 3, so the test can show that the menu
        // text really changed.
        String englishRow = ResourceTable.shortMenu[0][0];
        start(3);
        k(OK, DN, F);
        assertEquals(4, scr());
        k(F);
        assertEquals(5, scr());
        // The menu's first row must match the table read from ger.bin.
        assertEquals(3, GameCanvas.currentLanguage);
        assertEquals(new ResourceTable("/bin/ger.bin").shortMenu[0][0], list().rowText[0][0]);
        assertNotEquals(englishRow, list().rowText[0][0]);
        assertTrue(ink(20, 90, 220, 190) > 200);
    }

    @Test
    public void soundQuestionNoAndGuestProfile() throws Exception {
        Phone.fresh();
        start(0);
        assertEquals(1, scr());
        k(BACK);
        assertEquals(2, scr());
        // Answering no stores 0 as the first byte of SaveOptions; answering with OK stores 1.
        assertEquals(0, record("SaveOptions").readByte());
        k(DN, F);
        assertEquals(4, scr());
        // DOWN then FIRE on screen 2 picks the guest profile, named with the table's guest name.
        assertTrue((Boolean) f("playingAsGuest"));
        assertEquals(ResourceTable.guestName, ((String[]) f("playerNames"))[0]);
        assertTrue(ink(20, 95, 220, 115) > 20);
        k(F);
        assertEquals(5, scr());
        // startChoice is 0 after a guest start, while register() leaves it at 1.
        assertEquals(0, f("startChoice"));
    }

    @Test
    public void registrationLimitsAvatarAndSave() throws Exception {
        Phone.fresh();
        start(0);
        k(OK);
        assertEquals(1, record("SaveOptions").readByte());
        k(F);
        type("23");
        k(F);
        // A two-character name is refused with a popup that has no right soft key; FIRE closes it
        // and keeps the text.
        assertTrue(popupOpen());
        assertEquals(-1, f("popupRightKey"));
        k(F);
        assertFalse(popupOpen());
        // "23" plus these 11 digits make 13 characters, the limit, so the extra "4" is dropped.
        type("23232323232");
        assertEquals(13, text().length());
        type("4");
        assertEquals(13, text().length());
        k(F);
        // The popup after a full-length name closes by itself without a key, and the screen stays
        // on 3.
        assertTrue(popupOpen());
        Phone.waitFor(() -> { try { return !popupOpen(); } catch (Exception e) { return false; } });
        assertEquals(3, scr());
        // Ten CLEAR presses take the 13 characters down to 3.
        k(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
        assertEquals("Ada", text());
        // On the avatar row, LEFT gives index 12 and three RIGHT presses give 2, so the index
        // wraps past the end: 12, 0, 1, 2.
        k(DN, L);
        assertEquals((byte) 12, f("selectedIndex"));
        k(R, R, R);
        assertEquals((byte) 2, f("selectedIndex"));
        k(F);
        assertEquals(4, scr());
        // SavePlayer begins with the name as UTF and the avatar as a byte.
        DataInputStream in = record("SavePlayer");
        assertEquals("Ada", in.readUTF());
        assertEquals(2, in.readByte());
    }

    @Test
    public void startChoiceRememberedByNextStart() throws Exception {
        register("234");
        assertEquals(1, f("startChoice"));
        // A registered player skips the first questions on restart and opens on the main menu.
        restart();
        assertEquals(5, scr());
        assertFalse((Boolean) f("playingAsGuest"));
        assertEquals("Adg", ((String[]) f("playerNames"))[0]);
        // This path through the options sets startChoice to 2, after which a restart stops at
        // screen 2.
        k(DN, DN, F, DN, DN, DN, R, F);
        assertEquals(2, f("startChoice"));
        restart();
        assertEquals(2, scr());
        // Choosing the guest profile there makes the next restart open the menu as guest.
        k(DN, F, F);
        restart();
        assertEquals(5, scr());
        assertTrue((Boolean) f("playingAsGuest"));
        assertEquals(ResourceTable.guestName, ((String[]) f("playerNames"))[0]);
    }

    @Test
    public void mainMenuRowsLeadToTheirScreens() throws Exception {
        Phone.fresh();
        // A non-null operatorMenu adds the row with id 6 labelled with it; operatorUrl is the
        // string "null".
        GameScreen.operatorMenu = "Link";
        GameScreen.operatorUrl = "null";
        start(0);
        k(OK, F);
        type("234");
        k(F, F);
        // The game store has no record yet, so there is no resume row.
        assertEquals(-1, list().indexOfId(1));
        int rows = list().rowText.length;
        // Expected screen for each row id, indexed by id rather than by row position.
        int[] target = {15, 17, 8, 9, 7, 10, 27, 5};
        for (int row = 0; row < rows; row++) {
            // Each pass presses DOWN row times from the top, which relies on BACK returning to the
            // menu with the first row selected.
            for (int i = 0; i < row; i++) k(DN);
            int id = list().selectedId();
            k(F);
            assertEquals("row id " + id, target[id], scr());
            // Row id 7 stays on screen 5 and opens a popup of kind 2 instead of another screen.
            if (id == 7) assertTrue(popupOpen() && (Integer) f("popupKind") == 2);
            k(BACK);
            assertEquals(5, scr());
        }
        assertEquals("Link", list().rowText[list().indexOfId(6)][0]);
        // With a URL set, UP then FIRE must still leave the menu on screen 5.
        GameScreen.operatorUrl = "http://localhost/";
        k(UP, F);
        assertEquals(5, scr());
        // Any record in the game store is enough for the rebuilt menu to offer the resume row,
        // labelled from mainMenuWithExtra.
        RecordStore r = RecordStore.openRecordStore(ResourceTable.recordName, true);
        r.addRecord(new byte[] {1, 2}, 0, 2);
        r.closeRecordStore();
        k(UP, UP, UP, UP, UP, F, BACK);
        assertEquals(ResourceTable.mainMenuWithExtra[1][0], list().rowText[list().indexOfId(1)][0]);
        // The static keeps its value for later tests unless cleared here.
        GameScreen.operatorMenu = null;
    }

    @Test
    public void playMenuPlayersAndStake() throws Exception {
        register("234");
        k(F);
        assertEquals(15, scr());
        k(DN, DN, F);
        assertEquals(13, scr());
        type("3");
        // A digit on the players screen picks that slot for editing and opens screen 14.
        assertEquals(14, scr());
        assertEquals((byte) 3, f("editSlot"));
        k(R, DN, L, L);
        assertEquals("K", text());
        type("2");
        k(F);
        assertEquals(14, scr());
        type("345");
        k(DN, L, F);
        assertEquals(13, scr());
        // Slot 3 is now human, and its name and avatar are the fourth name/byte pair in
        // SavePlayer.
        assertTrue(((boolean[]) f("playerHuman"))[3]);
        DataInputStream in = record("SavePlayer");
        for (int i = 0; i < 3; i++) { in.readUTF(); in.readByte(); }
        assertEquals("Kadgj", in.readUTF());
        assertEquals(2, in.readByte());
        // Editing slot 1 and leaving with BACK leaves it not human.
        type("1");
        k(R, BACK);
        assertEquals(13, scr());
        assertFalse(((boolean[]) f("playerHuman"))[1]);
        k(F);
        assertEquals(15, scr());
        k(DN, DN, DN, F);
        assertEquals(16, scr());
        k(L);
        // LEFT reaches the lowest stake, 100, and eight RIGHT presses stop at 5000.
        assertEquals(100, f("targetScore"));
        for (int i = 0; i < 8; i++) k(R);
        assertEquals(5000, f("targetScore"));
        // BACK drops the change, while OK keeps 500, which survives a restart.
        k(BACK);
        assertEquals(100, f("targetScore"));
        k(DN, DN, DN, F, R, R, OK);
        assertEquals(15, scr());
        assertEquals(500, f("targetScore"));
        restart();
        assertEquals(500, f("targetScore"));
        // FIRE twice from the menu now goes straight into a match.
        k(F, F);
        assertEquals(12, scr());
    }

    @Test
    public void statisticsResetBackKeepsAcceptClears() throws Exception {
        register("234");
        Phone.set("playedGames", 5);
        Phone.set("wonGames", 2);
        Phone.set("totalPoints", 40);
        k(DN, F);
        assertEquals(8, scr());
        // OK opens the reset popup; BACK closes it and keeps the counters, while OK twice accepts
        // and clears them.
        k(OK);
        assertTrue(popupOpen());
        assertEquals(ResourceTable.resetStatsCaption, f("caption"));
        k(BACK);
        assertFalse(popupOpen());
        assertEquals(5, f("playedGames"));
        k(OK, OK);
        assertEquals(0, f("playedGames"));
        assertEquals(0, f("totalPoints"));
        assertEquals(12, f("leftSoftKey"));
        // After the four name/avatar pairs, SavePlayer holds five ints, and their sum must be 0.
        DataInputStream in = record("SavePlayer");
        for (int i = 0; i < 4; i++) { in.readUTF(); in.readByte(); }
        assertEquals(0, in.readInt() + in.readInt() + in.readInt() + in.readInt() + in.readInt());
        k(BACK);
        assertEquals(5, scr());
    }

    @Test
    public void optionsSavedAndReadBackAfterRestart() throws Exception {
        register("234");
        k(DN, DN, F);
        assertEquals(9, scr());
        // Sound is turned off, and startChoice stays 1 after BACK.
        k(R, DN, R, DN, R, DN, L, L, BACK);
        assertEquals(0, core.AppSettings.soundLevel);
        assertEquals(1, f("startChoice"));
        k(DN, DN, F, R, DN, R, DN, R, DN, R, F);
        assertEquals(5, scr());
        restart();
        // The restart lands on screen 2 with vibration on, sound on and defaultState 1, all read
        // back from storage.
        assertEquals(2, scr());
        assertTrue((Boolean) f("vibrationOn"));
        assertEquals(1, core.AppSettings.soundLevel);
        assertEquals(1, ((GameScreen) Phone.current()).defaultState);
        k(F, F);
        k(DN, DN, F);
        ListBox l = list();
        assertArrayEquals(new int[] {1, 1, 1, 1, 0}, l.subRow);
        k(DN, DN, DN, DN, F);
        // The last options row opens screen 23; two RIGHT presses and FIRE return to options and
        // store avatar 2 in SavePlayer.
        assertEquals(23, scr());
        k(R, R, F);
        assertEquals(9, scr());
        DataInputStream in = record("SavePlayer");
        in.readUTF();
        assertEquals(2, in.readByte());
    }

    @Test
    public void helpRulesScrollAndAbout() throws Exception {
        Phone.fresh();
        // Picks language row 1 so the help texts are checked in another language.
        start(1);
        k(OK, F);
        type("234");
        k(F, F);
        k(DN, DN, DN, F);
        assertEquals(7, scr());
        k(F);
        // FIRE on help opens the rules panel, screen 11, whose text is longer than one page.
        assertEquals(11, scr());
        TextPanel p = (TextPanel) f("panel");
        assertTrue(p.totalLines > p.visibleLines);
        k(UP);
        assertEquals(0, p.topLine);
        for (int i = 0; i < 30; i++) k(DN);
        assertEquals(p.totalLines - p.visibleLines, p.topLine);
        k(UP);
        assertEquals(p.totalLines - p.visibleLines - 1, p.topLine);
        assertTrue(ink(20, 60, 220, 290) > 500);
        // A tab and a curly quote take no room: measured, wrapped and drawn as the text without them.
        GameScreen c = (GameScreen) Phone.current();
        assertEquals(c.fonts[3].measure("lasde pique", 0), c.fonts[3].measure("l\u2019as\tde pique", 0));
        TextPanel odd = new TextPanel("l\u2019as\tde pique", c.fonts[3], c.textRenderer, 20, 32, 200, 260, true);
        assertEquals(1, odd.totalLines);
        // Painting the odd text on an off-screen 240 by 320 image must not throw.
        odd.paint(Image.createImage(240, 320).getGraphics());
        k(BACK);
        assertEquals(7, scr());
        k(BACK, DN, DN, DN, DN, F);
        // The about screen is 10 and must draw more than 300 white pixels.
        assertEquals(10, scr());
        assertTrue(ink(20, 40, 220, 260) > 300);
        k(BACK);
        assertEquals(5, scr());
    }

    @Test
    public void exitConfirmationCancelRestoresAcceptEnds() throws Exception {
        Phone.fresh();
        // Before any language is chosen, the exit popup shows the literal caption "EXIT" rather
        // than a table text.
        k(BACK);
        assertTrue(popupOpen());
        assertEquals("EXIT", f("caption"));
        Image img = Phone.frame();
        assertNotEquals("top strip painted", 0xffffff, Phone.rgb(img, 5, 5));
        // Pixels at y 190 and y 250 in column 5 must differ, showing that the popup panel covers
        // part of the screen.
        assertNotEquals("popup panel drawn", Phone.rgb(img, 5, 250), Phone.rgb(img, 5, 190));
        k(BACK);
        assertFalse(popupOpen());
        // Cancelling restores the language screen's right soft key, 2.
        assertEquals(2, f("rightSoftKey"));
        start(0);
        k(CLEAR);
        // Once a language is chosen, the caption comes from the table.
        assertEquals(ResourceTable.exitCaption, f("caption"));
        k(BACK);
        assertEquals(3, f("leftSoftKey"));
        k(OK, BACK);
        assertEquals(2, scr());
        assertTrue(popupOpen());
        k(BACK, F);
        type("234");
        k(F, CLEAR);
        assertTrue(popupOpen());
        // The exit popup from the main menu must draw more than 100 white pixels of text.
        k(BACK, F, DN, DN, DN, DN, DN, F);
        assertTrue(popupOpen());
        assertTrue(ink(20, 70, 220, 150) > 100);
        k(BACK);
        // Cancelling restores the menu's soft keys, 0 and 2.
        assertEquals(0, f("leftSoftKey"));
        assertEquals(2, f("rightSoftKey"));
        k(BACK);
        // The accepting key goes straight to the display access rather than through Phone.press;
        // the MIDlet must then stop and clear its running flag.
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(OK);
        Phone.waitFor(() -> !Phone.running());
        assertFalse(((UnoBase) Phone.midlet).running);
    }

    @Test
    public void rotateWarningBlocksKeys() throws Exception {
        Phone.fresh();
        // sizeChanged is protected in Canvas, so it is invoked reflectively on the event thread to
        // give the canvas a landscape size.
        Method m = Canvas.class.getDeclaredMethod("sizeChanged", int.class, int.class);
        m.setAccessible(true);
        try {
            Phone.onEventThread(() -> m.invoke(Phone.current(), 320, 240));
            k(F);
            // In landscape, FIRE is ignored and the screen stays 26, drawn black in the corner
            // with text in the middle band.
            assertEquals(26, scr());
            Image img = Phone.frame();
            assertEquals(0, Phone.rgb(img, 5, 5));
            assertTrue(ink(0, 130, 240, 190) > 50);
        } finally {
            // The portrait size is restored even if an assertion fails, so later code gets a
            // normal screen.
            Phone.onEventThread(() -> m.invoke(Phone.current(), 240, 320));
        }
        k(F);
        // Back in portrait, the same key works again.
        assertEquals(0, scr());
    }
}
