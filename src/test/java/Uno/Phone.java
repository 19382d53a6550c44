package Uno;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The MIDlet running in MicroEmulator's headless 240x320 device with in-memory record stores, one per test JVM. */
public final class Phone {
    /** Key codes the device sends; digit n is KEY0 + n. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35, KEY0 = 48;

    public static MIDlet midlet;

    /** Starts the MIDlet class once per JVM; startApp has run and its Displayable is current when this returns. */
    public static synchronized MIDlet start(Class<? extends MIDlet> c) throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", c.getName()});
            started(c);
        }
        return midlet;
    }

    /** Ends the MIDlet (destroyApp(true) if it is still running) and starts a new instance; record stores are kept. */
    public static void restart() throws Exception {
        Class<? extends MIDlet> c = midlet.getClass();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started(c);
    }

    private static void started(Class<? extends MIDlet> c) throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!c.isInstance(midlet)) throw new IllegalStateException(c.getName() + " did not start, see the log");
        onEventThread(() -> null);
    }

    /** False once the MIDlet has called notifyDestroyed. */
    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key through the emulator's event queue; returns once the Canvas has handled both. */
    public static void press(int keyCode) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
        onEventThread(() -> null);
    }

    /** Paints the current Canvas on the event thread into a new 240x320 image; an exception in paint is thrown here. */
    public static Image frame() throws Exception {
        Image img = Image.createImage(240, 320);
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        onEventThread(() -> paint.invoke(current(), img.getGraphics()));
        return img;
    }

    /** The 0xRRGGBB colour of one pixel of a frame. */
    public static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    /** Waits up to 10 s for the game's own threads to make cond true. */
    public static void waitFor(BooleanSupplier cond) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
    }

    /** Runs c on the emulator's event thread, where keys and paints are handled, and returns its result. */
    public static <T> T onEventThread(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<T>(c);
        Display.getDisplay(midlet).callSerially(t);
        try {
            return t.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable x = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            if (x instanceof Error) throw (Error) x;
            throw (Exception) x;
        }
    }

    /** Deletes every record store and starts a new instance of the MIDlet on its language screen. */
    public static GameCanvas fresh() throws Exception {
        start(UnoBase.class);
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
        restart();
        return (GameCanvas) current();
    }

    /** The game canvas's field of that name (private fields included). */
    public static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(current());
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(current(), value);
    }

    /** Waits until the game shows that screen. */
    public static void screen(int s) throws Exception {
        waitFor(() -> app.GameScreen.currentScreen == s);
    }
}
