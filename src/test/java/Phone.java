import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test helper: starts FruitMatch in MicroEmulator without a window, as the phone starts it (the
 * game and the tests share one class loader), and drives it with the phone's keys.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** The URLs that the game handed to the phone; the emulator reports them as messages. */
    static final List<String> urls = new Vector<String>();

    static {
        Message.addListener((level, title, text, throwable) -> {
            if (text != null && text.indexOf("http://") >= 0) {
                urls.add(text.substring(text.indexOf("http://")));
            }
        });
    }

    static int launches;

    final FruitMatch midlet;
    final DisplayAccess display;
    GameCanvas canvas;

    Phone(String profile, String rms) {
        System.setProperty("microedition.profiles", profile);
        // A phone starts each launch afresh; this one is the only static that the game leaves set.
        FruitMatch.savedStage = 0;
        // Each launch draws its device code and challenge from a seed of its own, the same each
        // run, so that no launch meets by chance a RegCode that the test keys in (or the empty one).
        GameCanvas.random = new Random(++launches);
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "FruitMatch"});
        this.midlet = (FruitMatch) MIDletBridge.getCurrentMIDlet();
        this.display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        waitFor(() -> this.display.getCurrent() != null);
    }

    /** Starts the game as a MIDP-2.0 phone does and waits for the title menu after the splash. */
    static Phone start(String rms) {
        Phone phone = new Phone("MIDP-2.0", rms);
        phone.canvas = (GameCanvas) phone.display.getCurrent();
        waitFor(() -> phone.canvas.background != null);
        return phone;
    }

    static Phone start() {
        return start("memory");
    }

    /** Holds a key until the game has taken it, lets it go and waits for that frame to end. */
    void press(int key) {
        this.press(key, () -> this.canvas.keyAction == 0);
        waitFor(this::idle);
    }

    /** True while the game loop sleeps between two frames, or once the game has ended. */
    boolean idle() {
        StackTraceElement[] stack = this.canvas.thread.getStackTrace();
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) {
            ++i;
        }
        return !this.canvas.thread.isAlive() || this.ended() || i > 0 && i < stack.length && stack[i].getMethodName().equals("run");
    }

    /** Holds a key until the condition holds, then lets it go. */
    void press(int key, BooleanSupplier until) {
        this.canvas.keyPressed(key);
        waitFor(until);
        this.canvas.keyReleased(key);
    }

    /** Picks a menu item with Right and opens it with Fire. */
    void open(int menuIndex) {
        while (this.canvas.menuIndex != menuIndex) {
            this.press(RIGHT);
        }
        this.press(FIRE);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A pixel of the frame the game has drawn. */
    int pixel(int x, int y) {
        return pixel(this.canvas.buffer, x, y);
    }

    /** True when the frame has a pixel of the colour in rows top to bottom - 1, as text drawn there. */
    boolean shows(int color, int top, int bottom) {
        for (int y = top; y < bottom; ++y) {
            for (int x = 0; x < this.canvas.screenWidth; ++x) {
                if (this.pixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != this.midlet;
    }

    /** The next URL the game handed to the phone. */
    static String url() {
        waitFor(() -> !urls.isEmpty());
        return urls.remove(0);
    }

    /** A record of the game's store, or null while the store has fewer records. */
    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("FruitMatch", true);
        try {
            return store.getNumRecords() < id ? null : store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
