package data;

/**
 * Texts of the game: names, instructions, stage texts and the story.
 */
public final class GameText {

    // Name by unit kind: 0-8 pilots (0 is the player), 9-15 enemy kinds
    public static final String[] unitNames = {
            "      ", "Eugene", "Iris", "Dora", "Kent", "Lola", "Max", "Nina", "Otto",
            "Android", "Commander", "Raider", "Striker", "Warlord", "Overlord", "Ultimate Dynamiter"
    };

    // [0] is the player's name, which is also the player's unit name
    public static final String[] params = unitNames;

    // Instruction pages
    public static final String[] entries = {
            "Keys: 2 4 6 8 or the arrows move, 5 or fire selects, the left soft key goes back, "
                    + "the right soft key opens the menu. 1 and 3 jump between your units, 0 confirms.",
            "Select one of your mech-warriors on the map to see how far it can move, "
                    + "then pick the cell to move to.",
            "After moving, choose STATUS, ATTACK or WAIT. Attack an enemy in range with a weapon; "
                    + "the enemy may strike back.",
            "Every action costs AP. Moving spends AP by terrain, and each weapon has its own AP cost "
                    + "and ammo. AP comes back at the start of your turn.",
            "Defeating enemies gives SP. Between stages, spend SP in the UPGRADE screen on HP, Atk "
                    + "and Spd upgrades and on custom weapons.",
            "Before a stage, pick the mech-warriors to deploy in the READY screen. Your own "
                    + "mech-warrior must always take part.",
            "Open the menu with the right soft key to end the turn, save the game, read the "
                    + "objectives or retreat. CONTINUE on the title resumes a saved battle."
    };

    // Item name by id: 27 guard, 28 no counterattack, 29 special attack
    public static final String[] weaponNames = {
            "Vulcan", "Rifle", "Cannon", "Saber", "Machine Gun", "Bazooka", "Missile", "Rail Gun",
            "Launcher", "Blade", "Hammer", "Gatling", "Shotgun", "Lance", "Mega Bomb", "Spear",
            "Axe", "Repair Kit", "Ammo Pack", "Booster", "Jet Pack", "Twin Drive", "Shield",
            "Generator", "HP Up", "Atk Up", "Spd Up", "Guard", "No Counter", "Special"
    };

    // Mech model by Unit.mapIndex
    public static final String[] warriorNames = {
            "Scout", "Guardian", "Ranger", "Vanguard", "Hunter", "Phoenix", "Falcon", "Titan",
            "Colossus", "Reaper", "Dynamiter"
    };

    // Pilot attribute by kind (kind 0 is not shown)
    public static final String[] attributeTexts = {
            "", "Leader", "Long range", "Medic", "Agile", "Close combat", "Fighter", "Sniper",
            "Trader"
    };

    // Ending of the favourite pilot, by kind - 1
    public static final String[] endingTexts = {
            "Eugene leads a new squad of the Earth Alliance.",
            "Iris opens a school for young pilots.",
            "Dora keeps the squad's mechs running for years.",
            "Kent becomes a test pilot.",
            "Lola trains the new recruits.",
            "Max goes back to his home town.",
            "Nina travels the world.",
            "Otto starts his own trading company."
    };

    // Objectives before the "Loss:" line, by stage
    public static final String[] stageNames = {
            "Win: Defeat all enemies or their commander.",
            "Win: Defeat all enemies or the Raider, and bring Max back.",
            "Win: Defeat all enemies or the Striker.",
            "Win: Defeat all enemies or the Warlord.",
            "Win: Reach the east end of the map.",
            "Win: Defeat all enemies or hold out for 12 turns.",
            "Win: Defeat all enemies or the Overlord.",
            "Win: Destroy the Ultimate Dynamiter and defeat the Overlords."
    };

    // Objectives after the "Loss:" line, by stage
    public static final String[] stageEndings = {
            "Bonus: win the stage with no enemy left.",
            "Bonus: leave Max unharmed.",
            "Bonus: win within 12 turns.",
            "Bonus: destroy every obstacle.",
            "Bonus: win within 16 turns with no enemy left.",
            "Bonus: win within 12 turns with no enemy left.",
            "Bonus: lose no mech-warrior.",
            "The Dynamiter explodes 6 turns after it is found."
    };

    // World map text by stage
    public static final String[] stageDescriptions = {
            "Stage 1. Androids raid the town. Drive them out.",
            "Stage 2. Max has joined the enemy. Reach him and talk.",
            "Stage 3. A Striker guards the harbour.",
            "Stage 4. The Warlord hides behind the walls.",
            "Stage 5. Break through to the east.",
            "Stage 6. Eugene fights beside you. Keep him alive.",
            "Stage 7. The Overlord waits in the valley.",
            "Stage 8. Stop the Ultimate Dynamiter."
    };

    // Dialogue pages by BattleScreen.endingSlot, one row per page of BattleScreen.dialogLines
    public static final String[][] storyLines = {
            {"We are the squad of the Earth Alliance. Let us go."},
            {"Max! Stop it, it is me. Remember who you are!"},
            {"Nina: Thank you for waking me. I will fight with you."},
            {"Max: My head hurts... I am with you now."},
            {"Lola: I remember now. Let me join the squad."},
            {"Otto: Evil Nest owes me. Count me in."},
            {"We have to fall back. The mission has failed."},
            {"Max: You could not wake me..."},
            {"Eugene: I cannot go on. Retreat!"},
            {"The Dynamiter is about to blow. We are too late."}
    };
}
