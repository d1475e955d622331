package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;

/** Runs the real GameMidlet on a Phone; the game's state is read through Phone.field. */
public abstract class PhoneTest {
    protected final Phone phone;

    protected PhoneTest() {
        try {
            phone = new Phone("unnamed.GameMidlet");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopPhone() throws Exception {
        phone.stop();
    }

    /** The GameManager's current screen number. */
    protected int screen() throws Exception {
        return ((Byte) Phone.field(phone.current(), "sceneIndex")).intValue();
    }

    /** The scene that the GameManager shows now. */
    protected Object scene() throws Exception {
        return ((Object[]) Phone.field(phone.current(), "scenes"))[screen()];
    }

    protected Object get(Object o, String name) throws Exception {
        return Phone.field(o, name);
    }

    /** Starts the MIDlet, answers the sound prompt, waits through the splash and presses a key. */
    protected void toTitle(boolean sound) throws Exception {
        phone.start();
        phone.key(sound ? -6 : -7);
        assertTrue(Phone.until(5000, () -> screen() == GameManager.SCREEN_PRESS_KEY));
        phone.key(-5);
        assertEquals(GameManager.SCREEN_SELECT, screen());
    }

    /** Moves the title menu to the item and selects it. */
    protected void choose(String item) throws Exception {
        for (int i = 0; i < 10 && !item.equals(((String[]) get(scene(), "items"))[(Integer) get(scene(), "selected")]); i++) {
            phone.key(-4);
        }
        phone.key(-5);
    }
}
