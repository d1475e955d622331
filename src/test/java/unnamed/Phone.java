package unnamed;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.*;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: a MIDlet run in this JVM by MicroEmulator's own headless host (no window, no X needed), with
 * the app properties of manifest.mf (the JAR's manifest) and fresh in-memory record stores that last across
 * stop()/start(). Each start() loads the MIDlet's classes afresh through MicroEmulator's MIDlet class loader,
 * so they are not the test's classes: reach their state through field() and load().
 */
public final class Phone {
    private final Common host;
    private Displayable covered;

    public Phone(String midletClass) throws Exception {
        // The Common behind Headless is private; it is taken by reflection so that no window is
        // opened.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        host = (Common) f.get(new Headless());
        // In-memory record stores and the properties of manifest.mf, for a MIDlet run on the
        // default device.
        host.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "manifest.mf", midletClass)),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Opens the MIDlet as a phone does (a new instance, startApp()), then sync(). */
    public void start() {
        host.initMIDlet(true);
        if (!running()) throw new IllegalStateException("the MIDlet did not start; see the log");
        sync();
    }

    /** Closes the MIDlet as a phone does: destroyApp(true), then its display and context go. */
    public void stop() throws Exception {
        if (running()) {
            MIDletContext c = MIDletBridge.getMIDletContext();
            c.getMIDletAccess().destroyApp(true);
            MIDletBridge.destroyMIDletContext(c);
        }
    }

    /** False once the MIDlet has ended, by notifyDestroyed() or stop(). */
    public boolean running() {
        MIDletContext c = MIDletBridge.getMIDletContext();
        // Once the MIDlet has ended, the context left is the launcher's.
        return c != null && !c.isLauncher();
    }

    public MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    /** A class of the running MIDlet, e.g. to read its static fields with field(). */
    public Class<?> load(String name) throws ClassNotFoundException {
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    /** Null while no Display shows, as once the MIDlet has ended; then keys are dropped, as the window does. */
    private DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    public Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Key events go in as the emulator window sends them; each is followed by sync(). */
    public void press(int keyCode) {
        if (display() != null) display().keyPressed(keyCode);
        sync();
    }

    public void release(int keyCode) {
        if (display() != null) display().keyReleased(keyCode);
        sync();
    }

    public void key(int keyCode) { press(keyCode); release(keyCode); }

    /** Another screen (a call, say) covers the current one, which gets hideNotify(); show() brings it back. */
    public void hide() {
        covered = current();
        display().setCurrent(new Canvas() { protected void paint(Graphics g) { } });
        sync();
    }

    public void show() {
        display().setCurrent(covered);
        sync();
    }

    /** Waits until the event thread has run what was queued so far, and what that queued in turn. */
    public void sync() { for (int i = 0; i < 2; i++) onEventThread(() -> { }); }

    /** The current screen painted into an image on the event thread; what paint() throws is thrown here. */
    public Image screen() throws Exception {
        Displayable d = current();
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        // paint() is protected on Canvas, so it is called by reflection.
        java.lang.reflect.Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        onEventThread(() -> {
            try {
                paint.invoke(d, img.getGraphics());
            } catch (Exception e) {
                // The exception of paint() itself, unwrapped from the InvocationTargetException.
                thrown[0] = e.getCause() != null ? e.getCause() : e;
            }
        });
        if (thrown[0] != null) throw new AssertionError("paint() threw", thrown[0]);
        return img;
    }

    /** Waits up to the given time for the condition, checking every 20 ms; false if it never held. */
    public static boolean until(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is checked before the time, so one that already holds returns true at
        // once.
        for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    private void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        MIDletContext c = MIDletBridge.getMIDletContext();
        DisplayAccess d = display();
        // Without a Display the call returns at once, not waiting.
        if (d == null) return; // no Display: nothing queued
        d.getDisplay().callSerially(() -> { // DisplayAccess.paint catches what paint() throws
            r.run();
            done.countDown();
        });
        // Polls every millisecond for up to 10 seconds.
        for (long end = System.nanoTime() + 10_000_000_000L; done.getCount() > 0; LockSupport.parkNanos(1_000_000)) {
            if (MIDletBridge.getMIDletContext(c.getMIDlet()) == null) return; // the MIDlet ended: its events are dropped
            if (System.nanoTime() > end) throw new IllegalStateException("the event thread is stuck");
        }
    }

    /** A field of any access of the object's class or a superclass (a static one, given a Class). */
    public static Object field(Object o, String name) throws Exception {
        // Given a Class, the lookup starts there; for a static field Field.get ignores the object.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) { // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
