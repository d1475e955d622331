/*
 * Each test opens a battle through the keys, then calls the battle screen's own methods by
 * reflection on hand-made positions: a move's reach, weapon reach, an attack and its answer, the
 * shop, a reinforcement wave, the last stage's countdown, a blast, the stage maps and each stage's
 * win and loss rules. Fields are changed through set, which locks the shown canvas so each change
 * falls between two frames of the game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the battles rest on, run on the battle of a new game. */
public class RulesTest extends PhoneTest {
    private Object battle;

    /**
     * Uses the game's own cellIndex, so no test assumes the map's width.
     */
    private int cell(int x, int y) throws Exception {
        return (Integer) call(battle, "cellIndex", x, y);
    }

    private Object unit(String side, int i) throws Exception {
        return ((Object[]) get(battle, side))[i];
    }

    /**
     * Reads any numeric field, byte, short or int, as an int.
     */
    private int intOf(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    @Test
    public void theMoveRangeCostsAPByTerrainAndStopsAtTheMoveStepsAndAtEnemies() throws Exception {
        toBattle(0);
        battle = scene();
        byte[] terrain = (byte[]) get(battle, "terrainTypes");
        short[] cells = (short[]) get(battle, "cellOccupants");
        byte[] reach = (byte[]) get(battle, "reachMap");
        java.util.Arrays.fill(terrain, (byte) 0);
        // Flat ground and no occupants everywhere, so only the cells set below shape the result.
        java.util.Arrays.fill(cells, (short) -1);
        terrain[cell(8, 3)] = 2; // rough: 2 AP for a movement class 1 mech
        terrain[cell(7, 4)] = 3; // water: 12 AP
        cells[cell(7, 2)] = (Short) call(battle, "occupantCode", (byte) 4, (short) 0); // an enemy
        java.util.Arrays.fill(reach, (byte) -1);
        call(battle, "fillReachable", (byte) 1, 5, 10, 7, 3, 3); // 5 steps, 10 AP, from (7,3), player side

        // reachMap holds the AP left on arrival: 10 at the start, 9 one flat step west, 8 on the
        // rough cell east (10 - 2), 5 after five steps; -1 marks the cells out of reach: a sixth
        // step, water at 12 of 10 AP, and the enemy's cell.
        assertEquals(10, reach[cell(7, 3)]);
        assertEquals(9, reach[cell(6, 3)]);
        assertEquals(8, reach[cell(8, 3)]);
        assertEquals(5, reach[cell(2, 3)]);
        assertEquals(-1, reach[cell(1, 3)]); // a sixth step
        assertEquals(-1, reach[cell(7, 4)]);
        assertEquals(-1, reach[cell(7, 2)]);

        java.util.Arrays.fill(reach, (byte) -1);
        call(battle, "fillReachable", (byte) 1, 5, 10, 7, 3, 4); // enemy side: its own units do not block
        // From the enemy side that occupant no longer blocks, and the cell costs one flat step: 9
        // AP left.
        assertEquals(9, reach[cell(7, 2)]);
    }

    @Test
    public void weaponsReachBetweenTheirMinimumAndMaximumDistanceSomeOnlyInAStraightLine() throws Exception {
        toBattle(0);
        battle = scene();
        set(battle, "activeUnit", unit("playerUnits", 0));
        // From (5,5) with weapon 0 (Vulcan) or 1 (Rifle): the Vulcan reaches (7,5), two cells
        // straight, but not the diagonal (6,6) nor three cells; the Rifle reaches (6,6) at
        // distance 2 but not distance 1 or 4.
        assertTrue((Boolean) call(battle, "canReach", 5, 5, 7, 5, 0, false)); // Vulcan: 1-2, straight
        assertFalse((Boolean) call(battle, "canReach", 5, 5, 6, 6, 0, false));
        assertFalse((Boolean) call(battle, "canReach", 5, 5, 8, 5, 0, false));
        assertTrue((Boolean) call(battle, "canReach", 5, 5, 6, 6, 1, false)); // Rifle: 2-3, any way
        assertFalse((Boolean) call(battle, "canReach", 5, 5, 6, 5, 1, false));
        assertFalse((Boolean) call(battle, "canReach", 5, 5, 9, 5, 1, false));
        set(battle, "activeUnit", unit("playerUnits", 2)); // a long range pilot: one cell further
        // With this pilot the Rifle's reach grows to 4, so (9,5) is hit.
        assertTrue((Boolean) call(battle, "canReach", 5, 5, 9, 5, 1, false));
    }

    @Test
    public void anAttackHitsByItsChanceCostsAPAndTheTargetStrikesBackSpendingAmmo() throws Exception {
        toBattle(0);
        battle = scene();
        Object mech = unit("playerUnits", 0);
        Object enemy = unit("enemyUnits", 0);
        // The test rests on stage 1's start: the player's mech at (6,2) and the first enemy at
        // (10,2).
        assertEquals("6,2 10,2", get(mech, "cellX") + "," + get(mech, "cellY") + " " + get(enemy, "cellX") + "," + get(enemy, "cellY"));
        keyTo(-5, 3);
        cursorTo(8, 2);
        // From (8,2) the enemy is two cells away in a straight line, within the Vulcan's reach.
        keyTo(-5, 6);
        assertTrue(Phone.until(5000, () -> state() == 1 && (Integer) get(battle, "animFrame") >= 3));
        assertEquals(1, get(battle, "cursorX")); // ATTACK: an enemy is in reach
        int ap = intOf(mech, "ap");
        keyTo(-5, 5); // the first weapon: Vulcan, 3 AP, 8 shots
        cursorTo(10, 2);
        keyTo(-5, 21);
        assertTrue(Phone.until(5000, () -> state() == 19));
        phone.screen();
        assertEquals((byte) 1, get(battle, "defenderWeapon")); // it answers with its Rifle
        // 100 + accuracy -10 + Spd 25 - Spd 10 - 3 per cell of distance 2
        assertEquals((byte) 99, call(battle, "computeHitChance", (byte) 0, mech, enemy, false));
        set(mech, "speed", (byte) 127); // now every shot hits, and every answer misses
        // With speed 127 nothing rests on chance; the exchange runs until the state is neither 7
        // nor 20.
        keyTo(-5, 7);
        assertTrue(Phone.until(15000, () -> state() != 7 && state() != 20));

        int damage = 300 - intOf(enemy, "hp");
        // Damage is read off the enemy's 300 HP: eight Vulcan shots of 17 to 23 each give 136 to
        // 184.
        assertTrue("damage " + damage, damage >= 8 * 17 && damage <= 8 * 23);
        assertEquals(ap - 3, intOf(mech, "ap"));
        assertEquals(-1, ((byte[]) get(mech, "slotAmmo"))[0]); // the Vulcan never runs out
        // The Rifle answer costs the enemy 4 of its 10 AP and one of its 12 shots; every answer
        // missed, so the mech keeps full HP.
        assertEquals(10 - 4, intOf(enemy, "ap"));
        assertEquals(12 - 1, ((byte[]) get(enemy, "slotAmmo"))[1]);
        assertEquals(get(mech, "maxHp"), get(mech, "hp"));
    }

    @Test
    public void theShopChargesItsCostsAndGivesItsGains() throws Exception {
        toWorldMap();
        keyTo(-5, 0);
        press(-4);
        press(-4);
        // From the world map, select opens the status screen and two right presses reach UPGRADE.
        assertEquals(2, state()); // UPGRADE
        battle = scene();
        Object mech = unit("playerUnits", 0);
        press(-5);
        press(-5);
        assertEquals((byte) 9, get(battle, "activeWeapon")); // a Blade for 26 SP
        keyTo(-5, 6);
        keyTo(-5, 13);
        keyTo(-5, 2);
        // Buying runs through states 6 and 13 back to 2; 26 of the 50 SP are spent and the Blade
        // goes into slot 2.
        assertEquals(50 - 26, get(battle, "funds"));
        assertEquals(9, ((byte[]) get(mech, "slots"))[2]);

        buy(24);
        assertEquals(24 - 6, get(battle, "funds"));
        // HP Up for 6 SP: maxHp and hp 320, level 1; Atk Up for 9 SP then gives attack 24, level
        // 1.
        assertEquals("320 320 1", get(mech, "maxHp") + " " + get(mech, "hp") + " " + get(mech, "hpLevel"));
        buy(25);
        assertEquals(18 - 9, get(battle, "funds"));
        assertEquals("24 1", get(mech, "attack") + " " + get(mech, "attackLevel"));
        buy(26); // 13 SP: not enough
        assertEquals(9, get(battle, "funds"));
        // A buy that cannot be paid changes nothing: funds stay 9, speed 25 at level 0.
        assertEquals("25 0", get(mech, "speed") + " " + get(mech, "speedLevel"));
    }

    /**
     * Right presses step activeWeapon through the shop items, at most eight times, until the given
     * id is under the cursor; select buys it.
     */
    private void buy(int item) throws Exception {
        for (int i = 0; i < 8 && (Byte) get(battle, "activeWeapon") != item; i++) {
            press(-4);
        }
        assertEquals((byte) item, get(battle, "activeWeapon"));
        press(-5);
    }

    @Test
    public void aReinforcementWaveArrivesWhenTheStageEventReachesIt() throws Exception {
        toBattle(0);
        battle = scene();
        Object late = unit("enemyUnits", 0);
        Object later = unit("enemyUnits", 1);
        destroy(late);
        destroy(later);
        set(late, "wave", (byte) 1);
        set(later, "wave", (byte) 2);
        set(battle, "stageEventPhase", 1);
        // Both units are off the map with waves 1 and 2; with stageEventPhase 1, state 17 brings
        // in wave 1 only.
        call(battle, "enterState", (byte) 17);
        assertTrue(Phone.until(10000, () -> state() != 17));
        assertFalse((Boolean) get(late, "outOfPlay"));
        assertEquals(get(late, "maxHp"), get(late, "hp"));
        // The wave 1 unit returns at full HP to (10,2), while the wave 2 unit stays away.
        assertEquals(call(battle, "occupantCode", (byte) 4, (short) 0), ((short[]) get(battle, "cellOccupants"))[cell(10, 2)]);
        assertTrue((Boolean) get(later, "outOfPlay"));
    }

    @Test
    public void theLastStagesCountdownStartsWhenItsLastGateOpensInEitherTurn() throws Exception {
        toBattle(7);
        battle = scene();
        Class<?> type = battle.getClass();
        // Runs once with the player's side (0) ending the action and once with the enemies' (1),
        // resetting the static countdownStartTurn to -1 each time.
        for (int side = 0; side <= 1; side++) {
            for (Object e : (Object[]) get(battle, "enemyUnits")) {
                if (e != null) {
                    set(e, "cellX", 24); // every enemy past the second gate
                }
            }
            set(type, "countdownStartTurn", -1);
            set(battle, "stageEventPhase", 1);
            set(battle, "turnNumber", 3);
            set(type, "turnSide", (byte) side);
            set(battle, "activeUnit", unit(side == 0 ? "playerUnits" : "enemyUnits", 0));
            call(battle, "finishAction");
            // finishAction finds every enemy at column 24 and moves the event to phase 2, starting
            // the countdown on the current turn, 3.
            assertEquals(2, get(battle, "stageEventPhase"));
            assertEquals("turn " + side, 3, get(type, "countdownStartTurn"));
        }
    }

    @Test
    public void aBlastDestroysTheUnitsItBringsToNoHP() throws Exception {
        toBattle(0);
        battle = scene();
        Object enemy = unit("enemyUnits", 0);
        set(enemy, "hp", (short) 100); // a third of its 300
        set(battle, "targetIndex", cell(10, 2));
        // State 13 sets off the blast at targetIndex; the enemy there, at 100 HP, goes out of play
        // and its cell is emptied.
        call(battle, "enterState", (byte) 13);
        assertTrue(Phone.until(10000, () -> (Boolean) get(enemy, "outOfPlay")));
        assertEquals(-1, ((short[]) get(battle, "cellOccupants"))[cell(10, 2)]);
    }

    @Test
    public void everyStageMapPlacesTheSquadTheEnemiesAndTheStagesOwnUnits() throws Exception {
        toBattle(0);
        battle = scene();
        // deployLimit is static, one count per stage.
        byte[] partySize = (byte[]) get(battle.getClass(), "deployLimit");
        for (int stage = 0; stage < 8; stage++) {
            boolean[] deployed = (boolean[]) get(battle, "deployed");
            java.util.Arrays.fill(deployed, false);
            // Marks the first deployLimit squad members deployed, skipping index 1 on stage 6
            // (index 5), where Eugene comes as the stage's ally.
            for (int i = 0, n = 0; n < partySize[stage]; i++) {
                if (stage != 5 || i != 1) { // Eugene is the ally of stage 6
                    deployed[i] = true;
                    n++;
                }
            }
            call(battle, "loadLevel", stage, true, true);
            int squad = 0;
            int enemies = 0;
            for (short c : (short[]) get(battle, "cellOccupants")) {
                // occupantKind 3 is a squad unit and 4 an enemy.
                byte side = (Byte) call(battle, "occupantKind", c);
                squad += side == 3 ? 1 : 0;
                enemies += side == 4 ? 1 : 0;
            }
            // Stage 6 places one squad unit more than its limit: Eugene.
            assertEquals("stage " + stage, partySize[stage] + (stage == 5 ? 1 : 0), squad);
            assertTrue("stage " + stage, enemies > 0);
            assertEquals("stage " + stage, stage == 1, enemyOfKind(6) != null); // the pilot to talk to
            assertEquals("stage " + stage, stage == 7, enemyOfKind(15) != null); // the Dynamiter
        }
    }


    @Test
    public void eachStageIsWonAndLostByItsOwnRules() throws Exception {
        toBattle(0);
        battle = scene();
        Class<?> type = battle.getClass();
        Object[] enemies = (Object[]) get(battle, "enemyUnits");
        Object[] squad = (Object[]) get(battle, "playerUnits");
        // checkStageResult gives 2 while the battle goes on, 0 for a win and 1 for a loss.
        assertEquals((byte) 2, call(battle, "checkStageResult"));
        for (Object e : enemies) {
            // Kind 10 is the Commander in GameText.unitNames; losing it ends stage 1.
            if (e != null && (Byte) get(e, "kind") == 10) {
                set(e, "outOfPlay", true); // the commander of stage 1
            }
        }
        assertEquals((byte) 0, call(battle, "checkStageResult"));

        set(type, "currentStage", 4); // escape: every deployed mech at column 30 or more
        assertEquals((byte) 2, call(battle, "checkStageResult"));
        for (Object u : squad) {
            set(u, "cellX", 30);
        }
        assertEquals((byte) 0, call(battle, "checkStageResult"));

        set(type, "currentStage", 5); // hold out 12 turns, unless Eugene is lost
        set(battle, "turnNumber", 13);
        // On turn 13 stage 6 is won, unless squad member 1 is out of play, which loses it.
        assertEquals((byte) 0, call(battle, "checkStageResult"));
        set(squad[1], "outOfPlay", true);
        assertEquals((byte) 1, call(battle, "checkStageResult"));
        set(squad[1], "outOfPlay", false);

        set(type, "currentStage", 7); // the Dynamiter explodes 6 turns after its countdown starts
        set(enemies[1], "unitClass", (byte) 5);
        set(enemies[1], "outOfPlay", false);
        set(type, "countdownStartTurn", 7);
        // With enemy 1 at unitClass 5 and in play, a countdown from turn 7 gives 13 - 7 = 6 turns
        // and goes on; from turn 6 it gives 7 and the stage is lost.
        assertEquals((byte) 2, call(battle, "checkStageResult"));
        set(type, "countdownStartTurn", 6);
        assertEquals((byte) 1, call(battle, "checkStageResult"));

        set(type, "currentStage", 0);
        set(squad[0], "outOfPlay", true); // the player's own mech-warrior
        // On stage 1, losing the player's own mech-warrior loses the stage.
        assertEquals((byte) 1, call(battle, "checkStageResult"));
    }
}
