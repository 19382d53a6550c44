package Uno;

import app.GameScreen;
import org.junit.Test;
import static org.junit.Assert.*;

public class StartTest {
    /** The MIDlet shows the game canvas full screen on the language screen, which takes keys. */
    @Test
    public void startsOnTheLanguageScreenAndTakesAKey() throws Exception {
        GameCanvas canvas = Phone.fresh();
        assertEquals(26, GameScreen.currentScreen);
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        Phone.frame();
        Phone.press(Phone.DOWN);
        assertEquals(1, ((app.ListBox) Phone.get("listBox")).selectedId());
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.currentScreen);
        assertEquals(1, GameCanvas.currentLanguage);
    }
}
