package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs a MIDlet in MicroEmulator's headless mode inside the test JVM, as
 * "java org.microemu.app.Headless" would. The MIDlet's classes are loaded and
 * rewritten by MicroEmulator's class loader: reach their fields with get().
 */
public final class Emulator {
    /** Key codes of MicroEmulator's devices; digits are '0'..'9', '*' and '#'. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * StringBuffer because the game thread and the test thread both write to System.err.
     */
    private static final StringBuffer errors = new StringBuffer();

    static {
        // Kept so everything still reaches the console as well as the buffer.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                // Each byte becomes one char, so multi-byte characters come out garbled; a check
                // against "" is unaffected.
                errors.append((char) b);
            }
        }, true));
        // Uncaught exceptions of any thread go to the teed System.err, so errors() reports them.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // Replaces MicroEmulator's own output: only throwables and ERROR-level messages are kept,
        // all through System.err.
        Logger.removeAllAppenders();
        Logger.addAppender(e -> {
            if (e.getThrowable() != null) {
                e.getThrowable().printStackTrace();
            } else if (e.getLevel() == LoggingEvent.ERROR) {
                System.err.println(e.getMessage());
            }
        });
    }

    /**
     * Starts the MIDlet class found on the class path, with the JAD's properties, 128x128, memory RMS,
     * and waits up to 5 s for it to show a screen. Options given after the JAD override these
     * ("--rms", "file" keeps the records in files under MicroEmulator's home, Config.getConfigPath()).
     */
    public static MIDlet start(String midletClass, String jad, String... options) throws InterruptedException {
        // The buffer is static and the tee is installed once per JVM, so it is cleared here to
        // cover only this run.
        errors.setLength(0);
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "memory",
            "--resizableDevice", "128", "128", "--propertiesjad", jad));
        args.addAll(java.util.Arrays.asList(options));
        args.add(midletClass);
        Headless.main(args.toArray(new String[0]));
        // The result is ignored: start returns after 5 s even when no screen appeared.
        waitFor(() -> current() != null, 5000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * What was printed to System.err since start(): stack traces of uncaught exceptions, of printStackTrace()
     * and of MicroEmulator errors, less its complaints that the machine has no sound device and the JDK's
     * note, on a machine where Java never ran, that it created the user preferences directory.
     */
    public static String errors() {
        // (?m) lets ^ match at each line; a javax.sound line is dropped with its tab-indented and
        // "Caused by: " lines, and a prefs log entry with its INFO line.
        return errors.toString().replaceAll("(?m)^javax\\.sound\\..*\n((\t|Caused by: ).*\n)*"
            + "|^.* java\\.util\\.prefs\\.\\S+ \\S+\nINFO: .*\n", "");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the events queued so far (keys, repaints, callSerially) are handled. */
    public static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the countdown marks them
        // handled.
        display().getDisplay().callSerially(done::countDown);
        // A timeout is ignored; sync then returns with events still pending.
        done.await(5, TimeUnit.SECONDS);
    }

    /** Presses and releases a key, as the emulator's keypad does. */
    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is tested before the deadline, so it gets one more test after the last 20
        // ms sleep, and a true condition wins even with millis 0.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** Repaints the current screen and writes the 128x128 display to a PNG file. */
    public static void screenshot(File png) throws Exception {
        display().repaint();
        sync();
        J2SEMutableImage image = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        ImageIO.write((BufferedImage) image.getImage(), "png", png);
    }

    /** Finds a field of the object's class or of its superclasses. */
    private static Field field(Object o, String name) throws NoSuchFieldException {
        // No loop condition: the loop ends by returning the field or by throwing at the top class.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // The exception rethrown is the one from the top of the hierarchy.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Reads a field of the object or of its superclasses. */
    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    /** Writes a field of the object or of its superclasses. */
    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    /** Calls the method of that name and argument count, declared by the object's class or a superclass. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            // The first match wins, subclass before superclass; among same-count overloads the
            // order of getDeclaredMethods decides.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
