/*
 * Walks the start-up path: answering Yes at the sound prompt opens the splash, the splash moves on
 * to the press-key screen by itself, and a key press there reaches the title select screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void soundPromptSplashAndAnyKeyLeadToTheTitleMenu() throws Exception {
        phone.start();
        assertEquals(GameManager.SCREEN_SOUND, screen());
        phone.screen();
        phone.key(-6); // Yes
        assertEquals(GameManager.SCREEN_SPLASH, screen());
        phone.screen(); // the splash waves its logo
        // The splash ends on its own, so the press-key screen is polled for up to five seconds.
        assertTrue(Phone.until(5000, () -> screen() == GameManager.SCREEN_PRESS_KEY));
        phone.screen();
        phone.key(-5);
        assertEquals(GameManager.SCREEN_SELECT, screen());
        phone.screen();
    }
}
