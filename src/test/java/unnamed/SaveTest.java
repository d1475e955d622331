/*
 * Checks that game progress survives a restart, by driving the game through PhoneTest's key and
 * menu helpers and reading the scene's fields by name. Two tests save, capture values, stop the
 * phone, return to the title and compare the reloaded scene with those captured values. Another
 * checks that CONTINUE and LOAD GAME stay on the select screen when nothing is saved. The last
 * checks that hiding the battle pauses it and that resuming keeps the same battle object.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends PhoneTest {
    /** The player's units as text: kind, cell, HP and AP of each unit on the map. */
    private String squad(Object battle) throws Exception {
        // Each unit still in play adds an entry "kind@x,y hpN apN; ", so two squads match only if
        // every field and the unit order match.
        StringBuilder text = new StringBuilder();
        for (Object u : (Object[]) get(battle, "playerUnits")) {
            // Units out of play are skipped, so they never appear in the compared text.
            if (!(Boolean) get(u, "outOfPlay")) {
                text.append(get(u, "kind")).append('@').append(get(u, "cellX")).append(',').append(get(u, "cellY"))
                        .append(" hp").append(get(u, "hp")).append(" ap").append(get(u, "ap")).append("; ");
            }
        }
        return text.toString();
    }

    @Test
    public void aBattleSavedFromTheSystemMenuContinuesAfterARestart() throws Exception {
        toBattle(0);
        Object battle = scene();
        keyTo(-5, 3); // the player's unit: its move range
        press(-4);
        keyTo(-5, 6); // walk one cell right
        waitHere();
        cursorTo(9, 6); // an empty cell: nothing to select there, so the system menu opens
        keyTo(-5, 8);
        press(-4); // SAVE
        press(-1); // YES
        press(-5);
        assertEquals(4, get(battle, "menuIndex")); // "The game is saved."
        // The squad and turn are captured before the phone stops, so the reloaded scene can be
        // compared with them afterwards.
        String saved = squad(battle);
        int turn = (Integer) get(battle, "turnNumber");

        phone.stop();
        toTitle(false);
        choose("CONTINUE");
        assertEquals(GameManager.SCREEN_BATTLE, screen());
        // The loaded scene is read only after its state reaches 9.
        Phone.until(5000, () -> state() == 9);
        Object loaded = scene();
        // A different object shows the battle was rebuilt from the save and not kept from before
        // the stop.
        assertNotSame(battle, loaded);
        assertEquals(saved, squad(loaded));
        assertEquals(turn, get(loaded, "turnNumber"));
        // currentStage is read from the class rather than the instance, and 0 matches the stage
        // given to toBattle.
        assertEquals(0, get(loaded.getClass(), "currentStage"));
    }

    @Test
    public void theGameSavedAfterAWonStageComesBackWithLoadGame() throws Exception {
        toBattle(0);
        winStage();
        keyTo(-5, 26); // saved between stages
        Object battle = scene();
        // Funds are captured before the stop; the cleared and mechActive arrays are read from this
        // same pre-stop scene below.
        int funds = (Integer) get(battle, "funds");

        phone.stop();
        toTitle(false);
        choose("LOAD GAME");
        assertTrue(Phone.until(5000, () -> state() == 4)); // the world map
        Object loaded = scene();
        assertEquals(funds, get(loaded, "funds"));
        assertArrayEquals((boolean[]) get(battle, "cleared"), (boolean[]) get(loaded, "cleared"));
        assertArrayEquals((boolean[]) get(battle, "mechActive"), (boolean[]) get(loaded, "mechActive"));
        // The name text and cursor column are expected to come back as these fixed values.
        assertEquals("a", get(loaded, "nameText"));
        assertEquals(1, get(loaded, "cursorX"));
    }

    @Test
    public void continueAndLoadGameWithNoSaveDoNothing() throws Exception {
        // With nothing saved, neither menu entry leaves the select screen.
        toTitle(false);
        choose("CONTINUE");
        assertEquals(GameManager.SCREEN_SELECT, screen());
        choose("LOAD GAME");
        assertEquals(GameManager.SCREEN_SELECT, screen());
    }

    @Test
    public void hidingTheBattlePausesItAndResumeReturnsToTheSameBattle() throws Exception {
        toBattle(0);
        Object battle = scene();
        phone.hide();
        phone.show();
        assertEquals(GameManager.SCREEN_PAUSE, screen());
        phone.screen();
        phone.key(-5); // Resume Game
        assertEquals(GameManager.SCREEN_BATTLE, screen());
        // The very same battle object, still in state 0, shows resuming keeps the game and does
        // not rebuild it.
        assertSame(battle, scene());
        assertEquals(0, state());

        phone.hide();
        phone.show();
        // One -2 before -5 picks Settings; two -2 presses before -5 pick Back to Title.
        phone.key(-2);
        phone.key(-5); // Settings
        assertEquals(GameManager.SCREEN_PAUSE_SETTINGS, screen());
        // -7 leaves the settings and returns to the pause menu.
        phone.key(-7);
        assertEquals(GameManager.SCREEN_PAUSE, screen());
        phone.key(-2);
        phone.key(-2);
        phone.key(-5); // Back to Title
        assertEquals(GameManager.SCREEN_SELECT, screen());
        // Even after going back to the title, RESUME GAME returns to the same battle object.
        choose("RESUME GAME");
        assertSame(battle, scene());
        assertEquals(0, state());
    }
}
