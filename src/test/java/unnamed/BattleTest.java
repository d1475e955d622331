/*
 * Drives whole games through the phone's keys: a new game into the first battle, a won stage and
 * its bonus, a lost stage with Retry or the title, the enemies' turn, the talk on stage 2, and the
 * ending after the last stage. Each test starts from PhoneTest helpers such as toWorldMap and
 * toBattle. Where playing a stage out would be slow, it sets the game's fields directly (destroy,
 * winStage, openStage) and then checks the state the game reaches by itself. States are compared
 * by the number in the battle screen's state field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends PhoneTest {
    /**
     * Counts the units of that side's array still on the map; null slots and units with outOfPlay
     * set are skipped, so a destroyed unit no longer counts.
     */
    private int count(String side) throws Exception {
        int n = 0;
        for (Object u : (Object[]) get(scene(), side)) {
            if (u != null && !(Boolean) get(u, "outOfPlay")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aNewGameLeadsThroughTheStoryNameAndSquadScreensIntoTheFirstBattle() throws Exception {
        toWorldMap();
        for (int stage = 4; stage < 8; stage++) { // the later stages, each opened as if those before it were won
            openStage(stage);
            // openStage marks stages 0 to stage-1 cleared and re-enters phase 2, which puts the
            // world map cursor on the first stage not cleared: with 0-3 cleared, stage 4.
            assertEquals(stage, get(scene(), "cursorX"));
            // screen() paints on the event thread, so a description that cannot be drawn fails the
            // test.
            phone.screen(); // the description fills the map's 4 rows
        }
        // With every flag cleared, stage 0 opens as in a fresh game; each right press (-4) then
        // moves one stage on, and the fourth brings the cursor back to 0.
        java.util.Arrays.fill((boolean[]) get(scene(), "cleared"), false);
        openStage(0);
        for (int stage = 0; stage < 4; stage++) { // the 4 first stages, and back to the first
            assertEquals(stage, get(scene(), "cursorX"));
            phone.screen();
            press(-4);
        }
        assertEquals(0, get(scene(), "cursorX"));
        launch();
        assertEquals((byte) 0, get(scene(), "phase"));
        // The name "a" typed in toWorldMap is kept as the first entry of GameText.params, read
        // through the MIDlet's class loader because its classes are not the test's.
        assertEquals("a", ((String[]) get(phone.load("data.GameText"), "params"))[0]);
        // Stage 1 deploys the whole squad, so five mech-warriors stand on the map.
        assertEquals(5, count("playerUnits"));
        assertTrue(count("enemyUnits") > 0);
        phone.screen();
    }

    @Test
    public void aWonStageGivesItsBonusThenTheWorldMapOpensTheNextStage() throws Exception {
        toBattle(0);
        int funds = (Integer) get(scene(), "funds");
        winStage();
        phone.screen();
        // The bonus is added once: funds after the win equal funds before plus bonusPoints, and
        // clearedStages is 1.
        assertEquals(funds + (Integer) get(scene(), "bonusPoints"), get(scene(), "funds"));
        assertEquals(1, get(scene(), "clearedStages")); // judged once
        keyTo(-5, 26); // the new pilot's words
        assertTrue(((boolean[]) get(scene(), "cleared"))[0]);
        // After the pilot's words, stage 0 is marked cleared and mechActive at index 7 is set.
        assertTrue(((boolean[]) get(scene(), "mechActive"))[7]);
        keyTo(-5, 4);
        assertEquals((byte) 2, get(scene(), "phase"));
        assertEquals(1, get(scene(), "cursorX")); // the next stage not cleared yet
        phone.screen();
    }

    @Test
    public void aLostStageOffersRetryOrTheTitle() throws Exception {
        toBattle(0);
        lose();
        phone.screen();
        keyTo(-5, 4); // Retry: back to the world map
        // A Retry is counted both for the stage, in giveUpCounts, and overall, in giveUpTotal.
        assertEquals(1, ((byte[]) get(scene(), "giveUpCounts"))[0]);
        assertEquals(1, get(scene(), "giveUpTotal"));

        // Second try from the world map: this time Back to Title, one down press then select,
        // leaves for the title's select screen.
        launch();
        lose();
        press(-2); // Back to Title
        phone.key(-5);
        assertTrue(Phone.until(2000, () -> screen() == GameManager.SCREEN_SELECT));
    }

    /** The player's own mech-warrior is destroyed, then the next one acts: MISSION FAILED, Retry / Back to Title. */
    private void lose() throws Exception {
        // destroy only takes the unit off the map; the loss is judged when the next mech-warrior
        // ends its action.
        destroy(((Object[]) get(scene(), "playerUnits"))[0]);
        press(51); // '3': the next mech-warrior
        stepAndWait();
        // State 26 shows the result text; select then leads on to state 24, the Retry / Back to
        // Title choice.
        assertTrue(Phone.until(5000, () -> state() == 26));
        keyTo(-5, 24);
    }

    @Test
    public void endingTheTurnLetsTheEnemiesMoveAndAttackThenTheNextTurnBegins() throws Exception {
        toBattle(0);
        Object battle = scene();
        Object[] enemies = (Object[]) get(battle, "enemyUnits");
        String start = cells(enemies);
        int hp = squadHp();
        cursorTo(9, 6); // an empty cell: the system menu, END TURN
        keyTo(-5, 8);
        press(-1); // YES
        press(-5);
        // turnSide is static, so it is read from the class; it turns 1 once the enemy side moves.
        assertTrue(Phone.until(5000, () -> (Byte) get(battle.getClass(), "turnSide") == 1));
        // Up to 90 s for the enemy turn: each time an enemy attacks, state 19 waits for the
        // answer, and right then select confirms it; the loop ends when side 0 is back with the
        // battle in state 0.
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (state() == 19) { // attacked: Confirm the answer, and the attack goes on
                press(-4);
                press(-5);
            }
            if ((Byte) get(battle.getClass(), "turnSide") == 0 && state() == 0) {
                break;
            }
        }
        assertEquals(2, get(battle, "turnNumber"));
        // The cells string differs from the start only if some enemy's cell changed, and the
        // squad's summed HP fell, so the enemies both moved and attacked.
        assertFalse(start.equals(cells(enemies)));
        assertTrue(squadHp() < hp);
    }

    /**
     * Lists cellX,cellY of every non-null unit, destroyed ones included, so two snapshots differ
     * only when a cell changed.
     */
    private String cells(Object[] units) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object u : units) {
            if (u != null) {
                text.append(get(u, "cellX")).append(',').append(get(u, "cellY")).append(' ');
            }
        }
        return text.toString();
    }

    /**
     * Sums hp over every player slot; each slot is read without a null check.
     */
    private int squadHp() throws Exception {
        int hp = 0;
        for (Object u : (Object[]) get(scene(), "playerUnits")) {
            hp += (Short) get(u, "hp");
        }
        return hp;
    }

    @Test
    public void onStage2MovingNextToMaxStartsTheTalkThenHeLeaves() throws Exception {
        toBattle(1);
        Object battle = scene();
        // Kind 6 is Max in GameText.unitNames.
        Object max = enemyOfKind(6);
        keyTo(-5, 3);
        cursorTo((Integer) get(max, "cellX") - 1, (Integer) get(max, "cellY"));
        // Select opens the move range (state 3); the cursor goes to the cell left of Max and
        // select moves there (state 6).
        keyTo(-5, 6);
        assertTrue(Phone.until(5000, () -> state() == 26));
        // Standing next to Max starts the talk: dialogIndex 1, the second page of storyLines, with
        // stageEventPhase 1.
        assertEquals((byte) 1, get(battle, "dialogIndex"));
        assertEquals(1, get(battle, "stageEventPhase"));
        phone.screen();
        press(-5);
        // After the page Max leaves: outOfPlay is set and his cell's occupant becomes -1, the
        // empty code.
        assertTrue((Boolean) get(max, "outOfPlay"));
        assertEquals((short) -1, ((short[]) get(battle, "cellOccupants"))[(Integer) call(battle, "cellIndex", get(max, "cellX"), get(max, "cellY"))]);
    }

    @Test
    public void afterTheLastStageTheEndingAndTheCreditsLeadBackToTheTitle() throws Exception {
        toBattle(7);
        set(((Object[]) get(scene(), "playerUnits"))[3], "morale", (short) 90); // the favourite pilot
        winStage();
        keyTo(-5, 7); // the good ending
        phone.screen();
        skipText();
        assertTrue(Phone.until(5000, () -> state() == 9)); // the favourite pilot's ending
        phone.screen();
        keyTo(-5, 10); // the credits
        phone.screen();
        skipText();
        assertTrue(Phone.until(5000, () -> screen() == GameManager.SCREEN_SELECT));
    }

    /** Scrolls the text of the screen to its end, as time would. */
    private void skipText() throws Exception {
        set(scene(), "scrollOffset", ((String[]) get(scene(), "lines")).length - 1);
    }
}
