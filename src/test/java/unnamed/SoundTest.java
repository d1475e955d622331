/*
 * Checks the title music against the sound choice passed to toTitle, by reading the player field
 * of the SoundPlayer class that the phone loads. With sound on, a started MIDI player must appear
 * within three seconds; with sound off, none is created.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest extends PhoneTest {
    private Player player() throws Exception {
        return (Player) get(phone.load("unnamed.SoundPlayer"), "player");
    }

    @Test
    public void withSoundOnTheTitleMusicIsCreatedFromSoundDatAndStarted() throws Exception {
        toTitle(true);
        assertTrue(Phone.until(3000, () -> player() != null && player().getState() == Player.STARTED));
        assertEquals("audio/midi", player().getContentType());
    }

    @Test
    public void withSoundOffNoPlayerIsCreated() throws Exception {
        toTitle(false);
        // A fixed wait is used because the absence of a player cannot be polled for.
        Thread.sleep(1500);
        assertNull(player());
    }
}
