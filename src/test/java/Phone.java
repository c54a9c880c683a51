import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator set up in-process as its headless start does (no window, memory
 * record store, a 240x320 screen), running the MIDlet from target/classes with a JAD's
 * properties. The MIDlet's classes live in the emulator's class loader, so their state is read
 * by reflection. Platform requests are recorded instead of opening a browser.
 */
public class Phone implements EmulatorContext {
    /**
     * URLs passed to platformRequest, in order.
     */
    final Vector requests = new Vector();
    final Common common;
    final MIDlet midlet;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    Phone(String jad, int width, int height, RecordStoreManager store) {
        common = new Common(this);
        // The same arguments as the emulator's command line; "Ghero5" names the MIDlet class and
        // --propertiesjad supplies the JAD's properties.
        common.initParams(new Vector(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "" + width, "" + height,
                "--appclasspath", "target/classes", "Ghero5", "--propertiesjad", jad})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Passing an old store lets a new phone see what an earlier run saved.
        if (store != null) {
            common.setRecordStoreManager(store);
        }
        common.initMIDlet(true);
        // Kept so that awaitDestroyed can compare by identity.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    Phone(String jad) {
        this(jad, 240, 320, null);
    }

    /** Starts the MIDlet again on the same record store, as after leaving and reopening it. */
    Phone restart() throws Exception {
        // Always restarts with Ghero5.jad, whatever JAD this phone was started with.
        access().destroyApp(true);
        return new Phone("Ghero5.jad", 240, 320, common.getRecordStoreManager());
    }

    /** A copy of a JAD with one property line replaced. */
    static String jad(String base, String line, String replacement) throws Exception {
        File copy = File.createTempFile("ghero5", ".jad");
        copy.deleteOnExit();
        String text = new String(Files.readAllBytes(new File(base).toPath()), "UTF-8");
        // String.replace changes every occurrence; if the line is missing, the copy is unchanged.
        Files.write(copy.toPath(), text.replace(line, replacement).getBytes("UTF-8"));
        return copy.getPath();
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    DisplayAccess display() {
        return access().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the phone shows a screen of the given class. */
    boolean awaitScreen(final String name) throws Exception {
        return await(new Condition() {
            public boolean holds() {
                return current() != null && current().getClass().getName().equals(name);
            }
        });
    }

    Class type(String name) throws Exception {
        // The MIDlet's class loader, since the same class loaded from the test classpath would be
        // a distinct class with its own statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String type, String field) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        // A null owner, so this reads static fields only.
        return f.get(null);
    }

    void set(String type, String field, Object value) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void set(Object owner, String field, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static Object field(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Calls a method of an object, or a static one when target is a type name, by name and argument count. */
    Object call(Object target, String method, Object... args) throws Exception {
        // Matches only declared methods, by name and argument count; with overloads of equal
        // count, whichever getDeclaredMethods lists first is used.
        Class owner = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Arguments arrive boxed and invoke unboxes them, but it will not narrow, so byte
                // parameters need byte arguments.
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    int number(String type, String field) throws Exception {
        return ((Number) get(type, field)).intValue();
    }

    /** Whether the phone has left the MIDlet (its launcher is current again). */
    boolean awaitDestroyed() throws Exception {
        return await(new Condition() {
            public boolean holds() {
                // Compares by identity; a new MIDlet or the launcher both count as having left.
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    /** Presses and releases a key on the current screen, as the phone's keypad does. */
    void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** The key code of a game action (Canvas.UP, FIRE, ...) on the current canvas. */
    void action(int gameAction) {
        // current() must be a Canvas, or the cast throws.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Waits up to ten seconds for a condition on the MIDlet's state. */
    boolean await(Condition condition) throws Exception {
        // Polls every 20 ms for up to 10 s and returns false on timeout, so callers wrap it in
        // assertTrue.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.holds()) {
                return true;
            }
        }
        return false;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    boolean awaitStage(int stage) throws Exception {
        // A stage only counts once no dialog is showing on it.
        return awaitInt("GameMidlet", "currentStage", stage) && await(new Condition() {
            public boolean holds() throws Exception {
                return get("GameMidlet", "dialogText") == null;
            }
        });
    }

    /** Waits for a static int field of the MIDlet to reach a value; keys are handled on the phone's event thread. */
    boolean awaitInt(final String type, final String field, final int value) throws Exception {
        return await(new Condition() {
            public boolean holds() throws Exception {
                return ((Number) get(type, field)).intValue() == value;
            }
        });
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Resources come from the class of whichever MIDlet is current.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        requests.addElement(url);
        // Returning false tells the MIDlet it need not exit for the request to run.
        return false;
    }
}
