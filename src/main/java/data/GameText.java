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
            "Keys: 2 4 6 8 or the arrows move the cursor, 5 or fire selects. The left soft key "
                    + "shows a unit or goes back. 1 and 3 jump between your mech-warriors. The right soft "
                    + "key pauses the game.",
            "Select one of your mech-warriors to see where it can move, then select the cell to move "
                    + "to. Moving costs AP by terrain: rough ground, woods and water cost more.",
            "After the move, choose STATUS, ATTACK or WAIT. ATTACK lists the weapons with their "
                    + "distance, AP and ammo: pick one, then the target. The target may strike back.",
            "Every move and every weapon costs AP, and ammo runs out. Weapons marked * fire only in a "
                    + "straight line. Each new turn gives your mech-warriors 8 AP back.",
            "Destroyed enemies give SP. Between stages, spend SP in UPGRADE on HP, Atk and Spd and on "
                    + "custom weapons. Atk raises the damage, Spd the chance to hit.",
            "In READY, pick the mech-warriors to deploy, up to the number the stage allows. Your own "
                    + "mech-warrior always goes. Select an empty cell for the menu: END TURN, SAVE, "
                    + "OBJECTIVES and RETREAT.",
            "Save a battle from the menu and resume it with CONTINUE on the title. The game is also "
                    + "saved after each won stage: LOAD GAME resumes it."
    };

    // Item name by id: 27 guard, 28 no counterattack, 29 special attack
    public static final String[] weaponNames = {
            "Vulcan", "Rifle", "Cannon", "Saber", "Machine Gun", "Bazooka", "Missile", "Rail Gun",
            "Launcher", "Blade", "Hammer", "Gatling", "Shotgun", "Lance", "Mega Bomb", "Spear",
            "Axe", "Repair Kit", "Ammo Pack", "Booster", "Jet Pack", "Twin Drive", "Shield",
            "Generator", "HP Up", "Atk Up", "Spd Up", "Guard", "No Counter", "Special"
    };

    // Mech model by Unit.mechModel
    public static final String[] warriorNames = {
            "Scout", "Guardian", "Ranger", "Vanguard", "Hunter", "Phoenix", "Falcon", "Titan",
            "Colossus", "Reaper", "Dynamiter"
    };

    // Pilot attribute by kind (kind 0 is not shown)
    public static final String[] attributeTexts = {
            "", "Allies near him hit more often.", "Long range weapons reach further.",
            "Repairs 20% more.", "Harder to hit.", "Strong special attack.",
            "Short range weapons do 20% more damage.", "Long range weapons do 20% more damage.",
            "Earns 30% more SP."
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
            "Win: Destroy all enemies or their Commander.",
            "Win: Destroy all enemies or the Raider. Move your mech-warrior next to Max to talk to him.",
            "Win: Destroy all enemies or the Striker.",
            "Win: Destroy all enemies or the Warlord.",
            "Win: Every mech-warrior reaches the east end of the map.",
            "Win: Destroy all enemies or hold out for 12 turns.",
            "Win: Destroy all enemies or the Overlord.",
            "Win: Destroy the Ultimate Dynamiter and the Overlords."
    };

    // Objectives after the "Loss:" line, by stage
    public static final String[] stageEndings = {
            "Bonus: no enemy left.",
            "Do not destroy Max's mech-warrior. Bonus: Max is not damaged.",
            "Bonus: win within 12 turns.",
            "Bonus: destroy every obstacle.",
            "Bonus: no enemy left within 16 turns.",
            "Bonus: no enemy left within 12 turns.",
            "Bonus: no mech-warrior lost.",
            "The Dynamiter explodes 6 turns after the last gate opens."
    };

    // World map text by stage
    public static final String[] stageDescriptions = {
            "Stage 1. Androids raid the town. Drive them out.",
            "Stage 2. Max has joined the enemy. Reach him and talk.",
            "Stage 3. A Striker guards the harbour. Destroy it.",
            "Stage 4. The Warlord hides behind the walls.",
            "Stage 5. Break through to the east end of the map.",
            "Stage 6. Eugene fights beside you. Keep him alive.",
            "Stage 7. The Overlord waits in the valley. Destroy him.",
            "Stage 8. Stop the Ultimate Dynamiter before it explodes."
    };

    // Dialogue pages by BattleScreen.endingSlot, one row per page of BattleScreen.dialogLines
    public static final String[][] storyLines = {
            {"We are the squad of the Earth Alliance. Move out!"},
            {"Who... who are you? My head hurts. I have to get away from here!"},
            {"Thank you for waking me up. Let me fight with you."},
            {"I remember now. Evil Nest used me. I am with you."},
            {"My memories are back. Count me in."},
            {"Evil Nest owes me a mech. I will join you."},
            {"We have to fall back. The mission has failed."},
            {"You could have saved me..."},
            {"I cannot hold on. Retreat!"},
            {"The Dynamiter has gone off. We were too late."}
    };
}
