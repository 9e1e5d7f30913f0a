/*
 * Runs the game inside a windowless MicroEmulator and steers it from the test thread. install
 * builds the emulator once, with in-memory record stores and a 240 by 320 display. start builds
 * the MIDlet, clears saves and the static settings that earlier tests changed, drains keys and
 * starts the app. press feeds keys through the emulated display and waits on KeyInput.taken, and
 * waitFor polls the game thread's stack, where the innermost game method names the screen. Call
 * start or newGame before the others, since thread() needs a live MIDlet.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test fixture: MicroEmulator without a window (once per JVM), and a driver that starts the game
 * through its MIDlet, queues key presses through the canvas and waits for the screen a method
 * of the game thread shows.
 */
public final class GameDriver {
    /**
     * Soft keys -6 and -7 are matched directly by KeyInput.maskOf; the others go through the
     * emulated device's game-action mapping.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static Common common;
    private static MIDlet midlet;

    public static synchronized void install() throws Exception {
        // Synchronized and guarded so the emulator is set up once per JVM, however many tests call
        // this.
        if (common != null)
            return;
        // Set before any AWT class loads, so no window is opened.
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources load through the current MIDlet's class, so start sets that MIDlet
                // before starting the app.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx);
        // Saves stay in memory and start deletes them, so no run sees another run's saves.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(ctx, GameDriver.class.getClassLoader(),
                "org/microemu/device/resizable/device.xml", J2SEDevice.class);
        common.setDevice(device);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
    }

    /** Starts the game as the phone does, with no saves and nothing paid for. */
    public static void start() throws Exception {
        install();
        // Ends any earlier game thread before a new MIDlet is built.
        stop();
        // The MIDlet constructor needs a thread context; it is cleared afterwards even if
        // construction throws.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            midlet = new GameMIDlet();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        MIDletBridge.setCurrentMIDlet(midlet);
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);
        // These statics live across tests in one JVM, so they are put back to defaults.
        Engine.expRate = 1;
        Engine.discountCards = 1;
        Engine.channelingOpen = false;
        SmsBilling.answerPaid(false);
        SmsBilling.lastMessage = null;
        // Drains keys left from an earlier test; each poll also advances KeyInput.taken.
        while (KeyInput.hasPendingKeys())
            KeyInput.pollKeys();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("showMainMenu");
    }

    /** Ends the game thread. */
    public static void stop() throws Exception {
        if (midlet == null)
            return;
        // destroyApp is called only while the MIDlet still has a context.
        if (MIDletBridge.getMIDletContext(midlet) != null)
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // Waits at most five seconds; a thread still alive after that is left running and not
        // reported.
        thread().join(5000);
        midlet = null;
    }

    public static Thread thread() {
        return ((GameMIDlet) midlet).thread;
    }

    /** Starts the game and a new game, and waits in the scene. */
    public static void newGame() throws Exception {
        start();
        // Passes the opening text and enters the first scene.
        fire("drawWrappedText");
        fire("sceneFrame");
    }

    /** Press and release of one key, then waits until the game has taken it. */
    public static void press(int keyCode) throws Exception {
        // Read before the key is sent, so a change means this key was taken; press and release are
        // both sent, so no key stays held.
        int taken = KeyInput.taken;
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        long end = System.currentTimeMillis() + 5000;
        // Gives up after five seconds even if the key was never taken, then leaves three frames
        // for the game to act.
        while (KeyInput.taken == taken && System.currentTimeMillis() < end)
            Thread.sleep(10);
        Thread.sleep(3 * Engine.FRAME_MS);
    }

    /** Fire, then waits for the screen that follows. */
    public static void fire(String screen) throws Exception {
        press(FIRE);
        waitFor(screen);
    }

    public static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /** True while the game thread is inside the method of that name. */
    public static boolean showing(String method) {
        StackTraceElement[] st = thread().getStackTrace();
        // Looks at every frame, not only the innermost one.
        for (int i = 0; i < st.length; i++)
            if (st[i].getMethodName().equals(method))
                return true;
        return false;
    }

    /** The innermost screen the game thread runs, below its waits for time and keys. */
    public static String screen() {
        StackTraceElement[] st = thread().getStackTrace();
        for (int i = 0; i < st.length; i++)
            if (!st[i].getClassName().startsWith("java") && " sleep nextFrame pause waitForConfirm waitForKey ".indexOf(" " + st[i].getMethodName() + " ") < 0)
                return st[i].getMethodName();
        return "";
    }

    /** Waits until that method is the screen the game thread shows, idle between frames. */
    public static void waitFor(String method) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Three things must hold: the screen matches, the thread is asleep between frames, and no
        // key is still queued.
        while (!(screen().equals(method) && showing("sleep")) || KeyInput.hasPendingKeys()) {
            // Fails after fifteen seconds or when the game thread has died, naming where it
            // stopped.
            if (System.currentTimeMillis() > end || !thread().isAlive())
                throw new AssertionError("game never showed " + method + ", it is in " + where());
            Thread.sleep(10);
        }
        // Two more frames let the screen finish drawing.
        Thread.sleep(2 * Engine.FRAME_MS);
    }

    private static String where() {
        StringBuffer b = new StringBuffer(thread().isAlive() ? "" : "(ended) ");
        StackTraceElement[] st = thread().getStackTrace();
        // The twelve innermost frames are enough to show where the game stopped.
        for (int i = 0; i < st.length && i < 12; i++)
            b.append(st[i].getMethodName()).append(' ');
        return b.toString() + (KeyInput.hasPendingKeys() ? "with keys queued" : "");
    }

    /** Waits until the game thread has left that method. */
    public static void waitGone(String method) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Returns at once if the game thread has ended.
        while (thread().isAlive() && showing(method))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("game stayed in " + method);
            else
                Thread.sleep(10);
    }
}
