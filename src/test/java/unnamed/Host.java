package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import efgame.GameMIDlet;

import static org.junit.Assert.assertTrue;

/** Runs the real GameMIDlet in MicroEmulator inside the test JVM (one JVM per test class), and drives it with keys. */
public abstract class Host {
    static Common emulator;

    @BeforeClass
    public static void boot() throws Exception {
        // Every test class's @BeforeClass lands here; the emulator is built once per JVM and then
        // reused.
        if (emulator != null) return;
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        EmulatorContext ctx = new EmulatorContext() {
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // MIDlet resources are loaded from the test classpath.
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(ctx);
        // An in-memory record store keeps saves only within this JVM. The system class loader lets
        // the tests read the same static fields the MIDlet uses, such as GameScreen.instance. The
        // device screen is 240x320.
        emulator.initParams(new java.util.ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320", GameMIDlet.class.getName())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        start();
    }

    /** Starts (or, after the last one ended, restarts) the MIDlet and waits for its canvas. */
    static void start() throws Exception {
        // Cleared so the wait below sees the new canvas, not one left by an ended MIDlet.
        GameScreen.instance = null;
        emulator.initMIDlet(true);
        until("the canvas", () -> GameScreen.instance != null);
    }

    static MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    static DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess(); }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        // The pauses give the game loop time to see the press and then the release.
        Thread.sleep(60);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    /** Holds a key until the game shows its effect: on a busy machine a short press can fall between two frames. */
    static void press(int code, String what, Callable<Boolean> effect) throws Exception {
        display().keyPressed(code);
        // Released even on a timeout, so a held key never leaks into the next test.
        try { until(what, effect); } finally { display().keyReleased(code); }
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) key(code);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(60);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null owner. Otherwise the search climbs
        // the superclasses and throws only when the topmost class lacks the field too.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Unlike get, this finds only fields declared on the exact class.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    static Screen scene() { return GameScreen.instance.getCurrentScene(); }

    /** The popup on top of the chain, or null. */
    static UiWidget popup() throws Exception {
        UiWidget w = (UiWidget) get(GameScreen.instance, "popupTop");
        while (w != null && w.next != null) w = w.next;
        return w;
    }

    /** The text of a message box. */
    static String text(Object box) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object block : (java.util.Vector<?>) get(box, "lines")) for (String line : ((TextBlock) block).lines) text.append(line);
        return text.toString();
    }

    /** The text of the open message box. */
    static String dialogText() throws Exception {
        return text(popup());
    }

    /** A pixel of the canvas's back buffer. */
    static int pixel(int x, int y) throws Exception {
        int[] p = new int[1];
        ((javax.microedition.lcdui.Image) get(GameScreen.instance, "backBuffer")).getRGB(p, 0, 1, x, y, 1, 1);
        // Alpha is dropped; callers compare 0xRRGGBB values.
        return p[0] & 0xFFFFFF;
    }

    static void menuBar() throws Exception {
        // State 2 of MainScreen is the menu bar taking input.
        until("the menu bar", () -> scene() instanceof MainScreen && (Byte) get(scene(), "state") == 2);
    }

    /** Chooses item i of the menu bar (0 story, 1 load progress, 2 challenge, 6 exit). */
    static void choose(int i) throws Exception {
        menuBar();
        while ((Integer) get(MainScreen.class, "selectedIndex") != i) key(-4);
        key(-5);
    }

    /** Waits for stage n's story line: the game thread waits on it, so the stage may be set up meanwhile. */
    static void stage(int n) throws Exception {
        until("stage " + n, () -> { GameData g = GameData.battle; return g != null && (Integer) get(g, "stageNo") == n && popup() instanceof ChatPanel; });
    }

    /** From a game with no popup: its menu (left soft key), 返回主菜单, and the menu bar. */
    static void leaveGame() throws Exception {
        until("no popup", () -> popup() == null);
        key(-6);
        until("the game menu", () -> popup() instanceof ScrollMenu);
        // Down twice from the first item reaches 返回主菜单, item 2, then OK.
        keys(-2, -2, -5);
        menuBar();
    }

    /** Marks the stage's quests done (the game loop then ends the stage). */
    static void finishQuests() {
        // From index 1 questData holds triples of type id, count and goal. Copying each goal into
        // its count turns {1, 31, 0, 2} into {1, 31, 2, 2}.
        for (int q = 1; q < GameData.questData.length; q += 3) GameData.questData[q + 1] = GameData.questData[q + 2];
    }

    /** From a fresh start: logos, the sound question answered with the left soft key, the intro skipped: the menu bar. */
    static MainScreen toMenu() throws Exception {
        // This works only on a fresh start, while the sound question is up.
        until("the sound question", () -> popup() instanceof MessageBox);
        key(-6);
        until("the intro", () -> GameData.settingsShown && scene() instanceof MainScreen);
        // OK skips the intro.
        key(-5);
        until("the menu bar", () -> (Byte) get(scene(), "state") == 2);
        return (MainScreen) scene();
    }
}
