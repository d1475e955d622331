/*
 * Checks the title menu's screens: the instruction pages and their stops at both ends, the About
 * text with the manifest's version, the sound setting kept across a restart, and Exit ending the
 * MIDlet. Each test opens the title with toTitle and picks an entry by its text with choose.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class MenuTest extends PhoneTest {
    @Test
    public void instructionsTurnSevenPagesAndStopAtBothEnds() throws Exception {
        toTitle(false);
        choose("INSTRUCTIONS");
        assertEquals(GameManager.SCREEN_INSTRUCTIONS, screen());
        String[] first = (String[]) get(scene(), "items"); // page 1 as drawn, wrapped when the screen opens
        for (int page = 1; page <= 7; page++) {
            // From page 0, seven right presses give pages 1 to 6 and then stay on 6; the left
            // presses below give 5 down to 0 and then stay on 0.
            assertEquals(Math.min(page, 6), step(-4));
        }
        for (int page = 5; page >= -1; page--) {
            assertEquals(Math.max(page, 0), step(-3));
        }
        // Back on page 0, the lines equal those wrapped when the screen opened.
        assertArrayEquals(first, (String[]) get(scene(), "items"));
        phone.key(-7);
        assertEquals(GameManager.SCREEN_SELECT, screen());
    }

    /**
     * Presses the key, paints so a page that cannot be drawn fails, checks the page has lines and
     * returns its index.
     */
    private int step(int key) throws Exception {
        phone.key(key);
        phone.screen();
        assertTrue(((String[]) get(scene(), "items")).length > 0);
        return (Integer) get(scene(), "page");
    }

    @Test
    public void aboutShowsTheVersionOfTheManifestAndScrolls() throws Exception {
        toTitle(false);
        choose("ABOUT");
        assertEquals(GameManager.SCREEN_ABOUT, screen());
        phone.screen();
        assertTrue(Arrays.asList((String[]) get(scene(), "items")).contains("1.0.0 "));
        phone.key(-2); // the text fits on one page: nothing to scroll
        assertEquals(0, get(scene(), "selected"));
        phone.key(-7);
        assertEquals(GameManager.SCREEN_SELECT, screen());
    }

    @Test
    public void soundTurnedOffInSettingsStaysOffAfterARestart() throws Exception {
        toTitle(true);
        choose("SETTINGS");
        assertEquals(GameManager.SCREEN_SETTINGS, screen());
        // Select toggles the first setting, sound, which toTitle(true) turned on; -7 then goes
        // back to the title.
        phone.key(-5);
        phone.key(-7);
        assertEquals(GameManager.SCREEN_SELECT, screen());
        assertEquals(false, get(phone.load("unnamed.SoundPlayer"), "soundEnabled"));

        phone.stop();
        // A new MIDlet instance reads the same in-memory record stores, so the sound is still off.
        phone.start();
        assertEquals(false, get(phone.load("unnamed.SoundPlayer"), "soundEnabled"));
    }

    @Test
    public void exitOnTheTitleEndsTheMidlet() throws Exception {
        toTitle(false);
        // On the title, -7 ends the MIDlet, and running() turns false.
        phone.key(-7);
        assertTrue(Phone.until(2000, () -> !phone.running()));
        assertFalse(phone.running());
    }
}
