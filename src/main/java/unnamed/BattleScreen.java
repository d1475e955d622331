package unnamed;

import data.GameText;

import javax.microedition.lcdui.Canvas;

// The battle screen class: its constant tables, its state fields, the constructor that sets up
// the player units, the screen lifecycle methods, then the battle, the squad screens, the saves
// and the drawing.
public final class BattleScreen implements GameListener {
    /**
     * Hit penalty by terrain type, indexed with terrainTypes of the defender's cell, so it needs
     * one entry per type. With every entry zero, terrain does not change hit chance.
     */
    public static final byte[] attackPenalty = new byte[]{0, 0, 0, 0, 0};
    /**
     * Speaker of each line of each story dialogue, indexed [dialogIndex][line]. The length of a
     * row is the number of lines that dialogue shows.
     */
    public static final byte[][] dialogSpeakers = new byte[][]{
            new byte[]{0},
            new byte[]{6},
            new byte[]{7},
            new byte[]{6},
            new byte[]{5},
            new byte[]{8},
            new byte[]{0},
            new byte[]{6},
            new byte[]{1},
            new byte[]{0},
    };
    /**
     * SP price by weapon id, -1 where the item is not sold. Prices live in a byte and must stay at
     * or below 127.
     */
    public static final byte[] WEAPON_PRICE = new byte[]{
            -1, -1, -1, -1, -1, 20, 33, 30, 24, 26, 32, 26, 30, 27, -1, -1, -1, 36, 34, -1, 32, 33, -1, 35
    };
    /**
     * AP cost by weapon id. Ids 27 and 28 cost 1 and 0. The table has 29 entries, so weapon 29
     * uses Unit.specialApCosts instead.
     */
    public static final byte[] WEAPON_AP_COST = new byte[]{
            3, 4, 3, 1, 2, 6, 7, 6, 5, 3, -1, 5, 3, 4, 9, -1, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, 1, 0
    };
    public static final int[] WEAPON_DAMAGE = new int[]{
            13, 20, 115, 110, 28, 130, 169, 183, 150, 145, -1, 22, 28, 29, 200, -1, -1, 30, -1
    };
    public static final byte[] WEAPON_MULTIPLIER = new byte[]{
            8, 6, 1, 1, 4, 1, 1, 1, 1, 1, -1, 8, 5, 6, 1, -1, -1, 1, 1
    };
    /**
     * Starting ammo by weapon id. -1 means no count: such slots are never decremented and always
     * usable.
     */
    public static final byte[] ammo = new byte[]{
            -1, 12, 12, -1, 12, 8, 2, 3, 4, -1, -1, 5, 5, 4, 6, -1, -1, 5, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static final byte[] WEAPON_ACCURACY = new byte[]{
            -10, -20, -20, 30, 0, 20, 10, 20, 0, 30, -1, -10, 0, -20, 30, 0, 0
    };
    /**
     * 1 limits a weapon to straight lines along a row or column (see canReach).
     */
    public static final byte[] WEAPON_FLAGS = new byte[]{
            1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Category of ids 0-29. Types 0 and 1 are attack weapons, 2 support weapons, 3 passive items,
     * 4 stat upgrades (ids 24-26), 5 and 6 the defend, no-answer and special entries (27-29). The
     * other weapon tables are shorter, so look up only ids within each table's length.
     */
    public static final byte[] WEAPON_TYPE = new byte[]{
            0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6
    };
    public static final byte[] WEAPON_MIN_RANGE = new byte[]{
            1, 2, 2, 1, 1, 3, 4, 2, 1, 1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public static final byte[] WEAPON_MAX_RANGE = new byte[]{
            2, 3, 4, 1, 1, 5, 6, 4, 3, 1, -1, 3, 1, 3, 3, 1, 1, 1, 1, 1
    };
    /**
     * Turns allowed per stage before the rank loses 20 per extra turn.
     */
    public static final byte[] parTurns = new byte[]{10, 8, 8, 9, 11, 10, 10, 12};
    /**
     * Bonus base indexed by the number of stages cleared before this win, not by stage.
     */
    public static final int[] REWARD_BASE = new int[]{50, 50, 80, 80, 140, 200, 300, 0};
    /**
     * Maximum units deployed per stage. loadLevel sizes its deploy list from it.
     */
    public static final byte[] deployLimit = new byte[]{5, 5, 5, 5, 7, 7, 9, 9};
    public GameManager host;
    /**
     * AP left on each cell after moving there, -1 where the unit cannot reach. Filled by
     * fillReachable and read by tracePath and the move code.
     */
    public byte[] reachMap;
    private int wipeStep = 0;
    private int[][] wipeGrid = new int[8][8];
    public static boolean loadGamePending = false;
    public static boolean loadCompactGamePending = false;
    private SpriteFont fontSmall = new SpriteFont((short) 21, Assets.smallWidths, (byte) 7, Assets.smallChars);
    private SpriteFont fontLarge = new SpriteFont((short) 22, Assets.largeWidths, (byte) 7, Assets.largeChars);
    private SpriteFont textFont = new SpriteFont((short) 24, Assets.textWidths, (byte) 8, Assets.textChars);
    private SpriteFont arrowFont = new SpriteFont((short) 23, Assets.arrowWidths, (byte) 9, Assets.arrowChars);
    private SpriteFont stageFont = new SpriteFont((short) 27, Assets.stageWidths, (byte) 7, Assets.stageChars);
    private SpriteFont headerFont = new SpriteFont((short) 28, Assets.headerWidths, (byte) 5, Assets.headerChars);
    private SpriteFont missionFont = new SpriteFont((short) 32, Assets.missionWidths, (byte) 5, Assets.missionChars);
    private SpriteFont hitFont;
    private SpriteFont fontBonus;
    public int pathIndex;
    public int pathLength;
    private boolean leftPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean rightPressed;
    private boolean selectPressed;
    private boolean leftSoftPressed;
    private boolean confirmPressed;
    private boolean prevPressed;
    private boolean nextPressed;
    private boolean rightSoftPressed;
    public boolean keyReleased;
    public short keyHoldFrames;
    public int frameCounter;
    public int animFrame;
    public int animFrame2;
    public boolean redraw = true;
    public int cursorX;
    public int cursorY;
    public int menuIndex;
    public int subIndex;
    public int mapRows;
    public int mapCols;
    public int clearedStages;
    public boolean[] cleared = new boolean[8];
    public static int currentStage;
    public byte phase;
    public byte state;
    /**
     * Cells of the current route, start first. They must hold the longest path tracePath can
     * return.
     */
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    public int[] moveDestination = new int[2];
    public int[] moveStart = new int[2];
    private byte activeType;
    private byte activeIndex;
    private Unit activeUnit;
    private byte activeWeapon;
    public byte targetType;
    public Unit targetUnit;
    public int attackX;
    public int targetIndex;
    private byte defenderWeapon;
    /**
     * One value per hit: -1 not rolled, -2 miss, otherwise damage or heal. Sized for the largest
     * multiplier (8).
     */
    private int[] damageRolls = new int[12];
    private boolean[] mechActive;
    private boolean[] deployed;
    private byte[] priorityOrder;
    private int funds;
    /**
     * Static so the static playBattleMusic can read it. 0 is the player turn, 1 the enemy turn.
     */
    private static byte turnSide;
    private int turnNumber = 1;
    private int cameraX;
    private String nameText = "      ";
    private byte[] terrainTypes;
    /**
     * Occupant code per cell (see occupantKind), -1 when empty. A moving unit's code is moved at
     * once, before the walk animation plays.
     */
    private short[] cellOccupants;
    /**
     * Cells drawn burnt and saved as pairs. On load they also remove objects rebuilt from the map.
     */
    private boolean[] scorchedCells;
    private boolean[] affectedCells;
    /**
     * playerUnits[i].kind always equals i, so kind and index are used interchangeably.
     */
    public Unit[] playerUnits = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public int pixelWidth;
    public int defeatCount;
    public int totalTurns;
    public int repulsedEnemies;
    public int giveUpTotal;
    public byte[] giveUpCounts = new byte[8];
    public int stageEventPhase;
    public byte effectId;
    public int rankScoreSum;
    public int rankScore;
    public int bonusPoints;
    public int animEnd;
    public int animStart;
    public boolean actionDone;
    public boolean destroyAnimPending = false;
    /**
     * Units defeated during the current action. Cleared when an action starts and taken off the
     * grid when state 25 begins.
     */
    public Unit[] destroyedUnits = new Unit[12];
    public byte destroyedCount;
    public byte lastDestroyedSide;
    public int[] hitOffsetX = new int[10];
    public int[] hitOffsetY = new int[10];
    public int actionListSize = 0;
    /**
     * Entries of the weapon menu: usable slots, then weapon 29, or 27 and 28 in the counter menu.
     */
    public byte[] actionList = new byte[20];
    public byte[] popupOffsetX = new byte[12];
    public byte[] popupOffsetY = new byte[12];
    public int loadProgress;
    public int previousPhase = 2;
    public String[] lines;
    public int visibleRows;
    public byte lineHeight;
    public int scrollOffset;
    public int bonusLabelValue;
    public static boolean introPending;
    public static int countdownStartTurn;
    public byte dialogIndex;
    public byte favouritePilot;
    /**
     * Resized in enterState(5): 9 entries for weapons 17 and 18, which target player units, and 40
     * for enemies.
     */
    public boolean[] inRange = new boolean[40];
    public int pendingSlot;
    /**
     * Unit recruited by clearing each of stages 0-3. -1 means no recruit.
     */
    public byte[] stageRecruits = new byte[]{7, 6, 5, 8, -1, -1, -1, -1};

    public BattleScreen(GameManager host, Assets assets) {
        this.host = host;
        this.hitFont = new SpriteFont((short) 123, Assets.arrowWidths, (byte) 9, Assets.arrowChars);
        this.hitFont.setSpacing(1);
        this.fontBonus = new SpriteFont((short) 124, Assets.textWidths, (byte) 8, Assets.textChars);
        this.arrowFont.setSpacing(1);
        // Units 0-4 start on the roster. The others join as stages are cleared (see
        // stageRecruits).
        this.mechActive = new boolean[]{true, true, true, true, true, false, false, false, false};
        this.deployed = new boolean[]{false, false, false, false, false, false, false, false, false};
        this.clearedStages = 0;
        this.cleared = new boolean[]{false, false, false, false, false, false, false, false};
        GameText.params[0] = this.nameText;
        this.favouritePilot = 1;
        this.funds = 50;
        this.totalTurns = 0;
        this.repulsedEnemies = 0;
        this.giveUpTotal = 0;
        this.stageEventPhase = 0;
        currentStage = 0;
        this.rankScoreSum = 0;
        this.animFrame2 = 0;
        this.phase = 3;
        for (int i = 0; i < 9; i++) {
            this.playerUnits[i] = new Unit();
        }
        this.playerUnits[0].kind = 0;
        this.playerUnits[1].kind = 1;
        this.playerUnits[2].kind = 2;
        this.playerUnits[3].kind = 3;
        this.playerUnits[4].kind = 4;
        this.playerUnits[5].kind = 5;
        this.playerUnits[6].kind = 6;
        this.playerUnits[7].kind = 7;
        this.playerUnits[8].kind = 8;
        this.playerUnits[0].unitClass = 1;
        this.playerUnits[1].unitClass = 0;
        this.playerUnits[2].unitClass = 0;
        this.playerUnits[3].unitClass = 3;
        this.playerUnits[4].unitClass = 1;
        this.playerUnits[5].unitClass = 1;
        this.playerUnits[6].unitClass = 1;
        this.playerUnits[7].unitClass = 2;
        this.playerUnits[8].unitClass = 2;
        // Starting stats by unit class. The pilot kind picks the mech model and, for kind 6, a
        // different second weapon.
        for (int i = 0; i < 9; i++) {
            Unit u = this.playerUnits[i];
            switch (u.unitClass) {
                case 0:
                    u.maxHp = 400;
                    u.slots[0] = 0;
                    u.slots[1] = 2;
                    u.attack = 30;
                    u.speed = 10;
                    if (u.kind == 1) {
                        u.mechModel = 7;
                        break;
                    } else {
                        u.mechModel = 1;
                        break;
                    }
                case 1:
                    u.maxHp = 300;
                    u.slots[0] = 0;
                    u.slots[1] = 1;
                    u.attack = 20;
                    u.speed = 25;
                    if (u.kind == 6) {
                        u.slots[1] = 3;
                    }
                    switch (u.kind) {
                        case 0:
                            u.mechModel = 3;
                            break;
                        case 4:
                        case 5:
                            u.mechModel = 4;
                            break;
                        case 6:
                            u.mechModel = 5;
                            break;
                    }
                    break;
                case 2:
                    u.maxHp = 200;
                    u.slots[0] = 0;
                    u.slots[1] = 1;
                    u.attack = 10;
                    u.speed = 50;
                    u.mechModel = 6;
                    break;
                case 3:
                    u.maxHp = 240;
                    u.slots[0] = 0;
                    u.slots[1] = 17;
                    u.attack = 5;
                    u.speed = 15;
                    u.mechModel = 1;
                    break;
            }
            u.hp = u.maxHp;
            u.hpLevel = 0;
            u.attackLevel = 0;
            u.speedLevel = 0;
            u.actions = 0;
            u.morale = 0;
            u.slots[2] = -1;
            u.slots[3] = -1;
            for (int slot = 0; slot < 4; slot++) {
                byte weapon = u.slots[slot];
                // A new unit starts with full table ammo per slot. -1 keeps both empty slots and
                // slots with no count.
                u.slotAmmo[slot] = weapon != -1 ? BattleScreen.ammo[weapon] : -1;
            }
            u.ap = u.getMaxAp();
            u.animation = 31;
        }
        this.keyHoldFrames = -1;
        this.cursorY = 0;
        this.cursorX = 0;
        this.activeUnit = this.playerUnits[0];
        // mapCols and mapRows are still 0 here, so these grids are empty until loadLevel replaces
        // them.
        this.scorchedCells = new boolean[this.mapCols * this.mapRows];
        for (int ty = 0; ty < this.mapRows; ty++) {
            for (int tx = 0; tx < this.mapCols; tx++) {
                this.scorchedCells[cellIndex(tx, ty)] = false;
            }
        }
        this.affectedCells = new boolean[this.mapCols * this.mapRows];
        // Player indices in priority order, sorted again on each enemy turn by
        // sortUnitsByPriority.
        this.priorityOrder = new byte[9];
        for (int i = 0; i < 9; i++) {
            this.priorityOrder[i] = (byte) i;
        }
    }

    /**
     * STATE_PAUSED resumes the music for the current screen and then marks the game running again.
     */
    public final void onShow() {
        this.loadProgress = 0;
        this.redraw = true;
        switch (this.host.getState()) {
            case GameManager.STATE_NEW_GAME:
                SoundPlayer.stopSound();
                return;
            case GameManager.STATE_IN_PROGRESS:
            default:
                return;
            case GameManager.STATE_PAUSED:
                if (this.state == 4) {
                    SoundPlayer.play(7, false);
                } else {
                    playBattleMusic();
                }
                this.host.setState(GameManager.STATE_NEW_GAME);
                return;
        }
    }

    public final void onHide() {

        SoundPlayer.stopSound();

        // Pauses only at points where no animation is running: the player's idle map state, or the
        // enemy turn.
        if ((this.state == 0 || turnSide == 1) && this.phase == 0) {
            this.host.setState(GameManager.STATE_IN_PROGRESS);
            this.host.setScreen(GameManager.SCREEN_PAUSE);
        }
    }

    public final void onRestore() {

        this.redraw = true;
    }

    private void returnToMenu() {
        this.host.setState(GameManager.STATE_IN_PROGRESS);
        this.host.setScreen(GameManager.SCREEN_SELECT);
    }


    /**
     * Builds a stage from its map. fullInit reloads the terrain and resizes every grid. newBattle
     * places and refills player units and puts enemies on the grid. Without newBattle (when
     * loading a save), enemies are rebuilt but left off the grid, and the save puts every unit
     * back.
     */
    private void loadLevel(int levelIndex, boolean fullInit, boolean newBattle)
    {
        byte typeCode;
        if (fullInit)
        {
            TileMapRenderer.loadTileMap(levelIndex, true);
            mapCols = TileMapRenderer.layerWidth[levelIndex];
            mapRows = TileMapRenderer.layerHeight[levelIndex];
            // 25 pixels per column. A 40-column map is 1000 pixels wide, so cameraX runs from 0 to
            // 824.
            pixelWidth = mapCols * 25;
            terrainTypes = new byte[mapCols * mapRows];
            for (int row = 0; row < mapRows; row++)
            {
                for (int col = 0; col < mapCols; col++)
                {
                    terrainTypes[cellIndex(col, row)] = TileMapRenderer.classifyTile(levelIndex, col, row);
                }
            }
            reachMap = new byte[mapRows * mapCols];
            cellOccupants = new short[mapCols * mapRows];
        }
        countdownStartTurn = -1;
        for (int i = 0; i < 40; i++)
        {
            enemyUnits[i] = null;
        }
        defeatCount = 0;
        keyReleased = false;
        nextPressed = false;
        prevPressed = false;
        rightSoftPressed = false;
        confirmPressed = false;
        leftSoftPressed = false;
        selectPressed = false;
        rightPressed = false;
        downPressed = false;
        upPressed = false;
        leftPressed = false;
        if (newBattle)
        {
            stageEventPhase = 0;
        }
        turnNumber = 1;
        state = 0;
        turnSide = 0;
        cameraX = 0;
        for (int row = 0; row < mapRows; row++)
        {
            for (int col = 0; col < mapCols; col++)
            {
                reachMap[mapCols * row + col] = -1;
            }
        }
        for (int i = 0; i < 12; i++)
        {
            damageRolls[i] = -1;
        }
        keyHoldFrames = -1;
        cursorY = 0;
        cursorX = 0;
        activeUnit = playerUnits[0];
        for (int row = 0; row < mapRows; row++)
        {
            for (int col = 0; col < mapCols; col++)
            {
                cellOccupants[cellIndex(col, row)] = -1;
            }
        }
        int deployedCount = 0;
        int deployIdx = 0;
        short[] deployList = new short[deployLimit[levelIndex]];
        short listSize = 0;
        for (int unitIndex = 0; unitIndex < 9; unitIndex++)
        {
            // On stage 5 unit 1 is left out of the free deploy spots, because its own spot
            // (placement code 11) places it. The number of deployed units must not exceed
            // deployLimit[levelIndex], or deployList overflows.
            if (deployed[unitIndex] && (levelIndex != 5 || playerUnits[unitIndex].kind != 1))
            {
                deployList[listSize] = (short) unitIndex;
                listSize++;
                deployedCount++;
            }
        }
        // Cells are scanned column by column, top to bottom. Deploy spots are filled in that order
        // and enemy slot numbers follow it. Saved enemy ids depend on the map never changing this
        // order.
        for (int xPos = 0, enemyCount = 0; xPos < mapCols; xPos++)
        {
            for (int yPos = 0; yPos < mapRows; yPos++)
            {
                if ((typeCode = TileMapRenderer.tileMap[TileMapRenderer.objectGrids[levelIndex]][cellIndex(xPos, yPos)]) != -1)
                {
                    byte tileKind = TileMapRenderer.tileKinds[TileMapRenderer.objectGrids[levelIndex]][typeCode];
                    short tileIndex = TileMapRenderer.tileValues[TileMapRenderer.objectGrids[levelIndex]][typeCode];
                    if (tileKind == 9) // object placement tile
                    {
                        short glyphIndex = TileMapRenderer.glyphAltStart[tileIndex];
                        // A non-empty glyph range whose first X value is 0 is a single-cell
                        // placement. Its Y value selects what is placed.
                        if (TileMapRenderer.glyphAltStart[tileIndex] - TileMapRenderer.glyphAltStart[tileIndex + 1] != 0
                                && TileMapRenderer.glyphAltX[glyphIndex] == 0)
                        {
                            if (TileMapRenderer.glyphAltX[TileMapRenderer.glyphAltStart[tileIndex]] == 0)
                            {
                                // Code 9 is a player deploy spot. Spots beyond the number of
                                // deployed units stay empty.
                                if (TileMapRenderer.glyphAltY[glyphIndex] == 9)
                                {
                                    if (deployIdx < deployedCount && newBattle)
                                    {
                                        cellOccupants[cellIndex(xPos, yPos)] = occupantCode((byte) 3, deployList[deployIdx]);
                                        Unit playerUnit = playerUnits[deployList[deployIdx]];
                                        for (int slotIdx = 0; slotIdx < 4; slotIdx++)
                                        {
                                            // Only limited ammo of types 0-2 is refilled for a new
                                            // battle.
                                            if (playerUnit.slots[slotIdx] != -1 && (WEAPON_TYPE[playerUnit.slots[slotIdx]] == 0 || WEAPON_TYPE[playerUnit.slots[slotIdx]] == 1 || WEAPON_TYPE[playerUnit.slots[slotIdx]] == 2))
                                            {
                                                playerUnit.slotAmmo[slotIdx] = ammo[playerUnit.slots[slotIdx]];
                                            }
                                        }
                                        playerUnit.specialUsed = false;
                                        playerUnit.outOfPlay = false;
                                        playerUnit.actions = 0;
                                        playerUnit.hp = playerUnit.maxHp;
                                        playerUnit.ap = playerUnit.getMaxAp();
                                        playerUnit.facing = 0;
                                        playerUnits[deployList[deployIdx]].cellX = xPos;
                                        playerUnits[deployList[deployIdx]].cellY = yPos;
                                    }
                                    deployIdx++;
                                }
                                else if (TileMapRenderer.glyphAltY[glyphIndex] == 11)
                                {
                                    // Code 11 always places player unit 1, whether or not it was
                                    // chosen in the squad screen.
                                    if (newBattle)
                                    {
                                        cellOccupants[cellIndex(xPos, yPos)] = occupantCode((byte) 3, (short) 1);
                                        Unit ally = playerUnits[1];
                                        for (int slotIdx = 0; slotIdx < 4; slotIdx++)
                                        {
                                            if (ally.slots[slotIdx] != -1 && (WEAPON_TYPE[ally.slots[slotIdx]] == 0 || WEAPON_TYPE[ally.slots[slotIdx]] == 1))
                                            {
                                                ally.slotAmmo[slotIdx] = ammo[ally.slots[slotIdx]];
                                            }
                                        }
                                        ally.specialUsed = false;
                                        ally.outOfPlay = false;
                                        ally.actions = 0;
                                        ally.hp = ally.maxHp;
                                        ally.ap = ally.getMaxAp();
                                        ally.facing = 0;
                                        playerUnits[1].cellX = xPos;
                                        playerUnits[1].cellY = yPos;
                                    }
                                }
                                else
                                {
                                    Unit enemy = new Unit();
                                    // Code 12 places the kind 15 objective: no weapons, aiMode 2
                                    // and HP above 999, so it is shown as ???.
                                    if (TileMapRenderer.glyphAltY[glyphIndex] == 12)
                                    {
                                        enemyUnits[enemyCount] = new Unit();
                                        enemy = enemyUnits[enemyCount];
                                        enemy.kind = 15;
                                        enemy.maxHp = 4999;
                                        enemy.hp = 4999;
                                        enemy.slots[0] = enemy.slots[1] = enemy.slots[2] = enemy.slots[3] = -1;
                                        enemy.aiMode = 2;
                                        enemy.mechModel = 10;
                                        enemy.unitClass = 5;
                                        enemy.cellX = xPos;
                                        enemy.cellY = yPos;
                                    }
                                    else
                                    {
                                        switch (TileMapRenderer.glyphAltY[glyphIndex])
                                        {
                                            case 0:
                                                enemyUnits[enemyCount] = new Unit();
                                                enemy = enemyUnits[enemyCount];
                                                enemy.unitClass = 0;
                                                enemy.maxHp = 350;
                                                enemy.kind = 9;
                                                enemy.slots[0] = 0;
                                                enemy.slots[1] = 2;
                                                enemy.slots[2] = -1;
                                                enemy.slots[3] = -1;
                                                enemy.slotAmmo[0] = -1;
                                                enemy.slotAmmo[1] = 12;
                                                enemy.engageRange = 10;
                                                enemy.goalX = 0;
                                                enemy.goalY = yPos;
                                                enemy.attack = 10;
                                                enemy.speed = 0;
                                                enemy.facing = 1;
                                                enemy.spReward = 6;
                                                enemy.mechModel = 1;
                                                break;
                                            case 1:
                                            case 2:
                                                enemyUnits[enemyCount] = new Unit();
                                                enemy = enemyUnits[enemyCount];
                                                enemy.unitClass = 1;
                                                enemy.maxHp = 300;
                                                enemy.kind = 9;
                                                enemy.slots[0] = 0;
                                                enemy.slots[1] = 1;
                                                enemy.slots[2] = -1;
                                                enemy.slots[3] = -1;
                                                enemy.slotAmmo[0] = -1;
                                                enemy.slotAmmo[1] = 12;
                                                enemy.engageRange = 10;
                                                enemy.goalX = 0;
                                                enemy.goalY = yPos;
                                                enemy.attack = 0;
                                                enemy.speed = 10;
                                                enemy.facing = 1;
                                                enemy.spReward = 6;
                                                enemy.mechModel = 0;
                                                if (TileMapRenderer.glyphAltY[glyphIndex] == 2)
                                                {
                                                    // The code 2 variant gets weapon 6 in slot 3 with
                                                    // one shot, or two from stage 6 on.
                                                    enemy.mechModel = 2;
                                                    enemy.maxHp += 100;
                                                    enemy.slots[3] = 6;
                                                    if (levelIndex < 6)
                                                    {
                                                        enemy.slotAmmo[3] = 1;
                                                    }
                                                    else
                                                    {
                                                        enemy.slotAmmo[3] = 2;
                                                    }
                                                }
                                                break;
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 10:
                                                enemyUnits[enemyCount] = new Unit();
                                                enemy = enemyUnits[enemyCount];
                                                enemy.unitClass = 1;
                                                enemy.maxHp = 500;
                                                enemy.slots[0] = 0;
                                                enemy.slots[1] = 1;
                                                enemy.slots[2] = -1;
                                                enemy.slots[3] = -1;
                                                switch (TileMapRenderer.glyphAltY[glyphIndex])
                                                {
                                                    case 4:
                                                        enemy.kind = 10;
                                                        enemy.mechModel = 9;
                                                        enemy.slots[2] = 11;
                                                        enemy.slots[3] = 6;
                                                        break;
                                                    case 5:
                                                        enemy.kind = 11;
                                                        enemy.mechModel = 4;
                                                        enemy.slots[2] = 8;
                                                        enemy.slots[3] = 5;
                                                        break;
                                                    case 6:
                                                        enemy.kind = 12;
                                                        enemy.mechModel = 7;
                                                        enemy.slots[1] = 2;
                                                        enemy.slots[2] = 6;
                                                        enemy.slots[3] = 7;
                                                        break;
                                                    case 7:
                                                        enemy.kind = 13;
                                                        enemy.mechModel = 5;
                                                        enemy.slots[2] = 8;
                                                        enemy.slots[3] = 9;
                                                        break;
                                                    case 8:
                                                        enemy.kind = 14;
                                                        enemy.mechModel = 8;
                                                        enemy.slots[1] = 3;
                                                        enemy.slots[2] = 6;
                                                        if (levelIndex == 7)
                                                        {
                                                            enemy.slots[3] = 14;
                                                        }
                                                        else
                                                        {
                                                            enemy.slots[3] = -1;
                                                        }
                                                        break;
                                                    case 10:
                                                        enemy.kind = 6;
                                                        enemy.mechModel = 5;
                                                        enemy.slots[1] = 3;
                                                        enemy.slots[2] = -1;
                                                        enemy.slots[3] = -1;
                                                        break;
                                                }
                                                enemy.engageRange = 10;
                                                enemy.goalX = 0;
                                                enemy.goalY = yPos;
                                                enemy.attack = 30;
                                                enemy.speed = 25;
                                                enemy.facing = 1;
                                                enemy.spReward = 20;
                                                for (int slotIdx = 0; slotIdx < 4; slotIdx++)
                                                {
                                                    if (enemy.slots[slotIdx] != -1)
                                                    {
                                                        // Kind 14 carries 6 shots of weapon 6 instead of the
                                                        // table value.
                                                        if (enemy.slots[slotIdx] == 6 && enemy.kind == 14)
                                                        {
                                                            enemy.slotAmmo[slotIdx] = 6;
                                                        }
                                                        else
                                                        {
                                                            enemy.slotAmmo[slotIdx] = ammo[enemy.slots[slotIdx]];
                                                        }
                                                    }
                                                }
                                                break;
                                        }
                                        // Enemies level up once per two cleared stages. Kinds
                                        // 10-13 gain one extra level and kind 14 two. For example,
                                        // after 4 clears a kind 14 enemy gains 4 levels. The step
                                        // index must stay within the Unit gain tables.
                                        int growthSteps = clearedStages / 2;
                                        switch (enemy.kind)
                                        {
                                            case 10:
                                            case 12:
                                            case 11:
                                            case 13:
                                                growthSteps++;
                                                break;
                                            case 14:
                                                growthSteps += 2;
                                                break;
                                        }
                                        // level the enemy up once per growth step
                                        for (int step = 0; step < growthSteps; step++)
                                        {
                                            enemy.attack += Unit.attackGains[enemy.unitClass][step];
                                            enemy.attackLevel++;
                                            // Per-level HP gain is the table value for kind 9, 15
                                            // times it for kind 14 and 5 times it for others.
                                            enemy.maxHp = (short) (enemy.maxHp + (enemy.kind == 9 ? Unit.hpGains[enemy.unitClass][step] : (enemy.kind == 14 ? Unit.hpGains[enemy.unitClass][step] * 15 : Unit.hpGains[enemy.unitClass][step] * 5)));
                                            enemy.hpLevel++;
                                            enemy.speed += Unit.speedGains[enemy.unitClass][step];
                                            enemy.speedLevel++;
                                        }
                                        // The * 3 / 3 leaves the factor unchanged. A reward of 20
                                        // after 4 clears becomes 20 + 20 * 2 = 60.
                                        enemy.spReward += enemy.spReward * (clearedStages / 2) * 3 / 3;
                                        enemy.actions = 0;
                                        enemy.ap = enemy.getMaxAp();
                                        enemy.cellX = xPos;
                                        enemy.cellY = yPos;
                                        enemy.hp = enemy.maxHp;
                                        // The three glyph values after the placement code give
                                        // aiMode, the arrival wave and, for aiMode 1 only, a wake
                                        // group shared by units that wake together.
                                        enemy.aiMode = TileMapRenderer.glyphAltY[glyphIndex + 1];
                                        enemy.wave = TileMapRenderer.glyphAltY[glyphIndex + 2];
                                        enemy.wakeGroup = enemy.aiMode == 1 ? TileMapRenderer.glyphAltY[glyphIndex + 3] : (byte) -1;
                                    }
                                    enemy.animation = 31;
                                    if (newBattle)
                                    {
                                        // Units of a later wave start out of play and off the
                                        // grid. States 17 and 18 bring them in when
                                        // stageEventPhase reaches their wave.
                                        enemy.outOfPlay = enemy.wave != 0;
                                        if (!enemy.outOfPlay)
                                        {
                                            cellOccupants[cellIndex(xPos, yPos)] = occupantCode((byte) 4, (short) enemyCount);
                                        }
                                    }
                                    // Counted even when no unit was stored, so each placement
                                    // keeps the same slot number on every load.
                                    enemyCount++;
                                }
                            }
                        }
                        else
                        {
                            // multi-cell object; type 2 is skipped once stageEventPhase reaches its value
                            byte blocksCell = 1;
                            byte occupantKind;
                            // Type 2 objects disappear once the stage event phase reaches their
                            // value. loadGame therefore restores stageEventPhase before calling
                            // this method.
                            if (TileMapRenderer.glyphAltX[glyphIndex] == 2 && stageEventPhase >= TileMapRenderer.glyphAltY[glyphIndex])
                            {
                                blocksCell = 0;
                            }
                            if (blocksCell != 0)
                            {
                                if (TileMapRenderer.glyphAltStart[tileIndex] - TileMapRenderer.glyphAltStart[tileIndex + 1] != 0)
                                {
                                    // Type 3 objects become kind 2 cells, shot down one at a time.
                                    // Type 4 objects become kind 0 cells, which blow up in a chain
                                    // through revealTiles. All others become kind 1 cells, which
                                    // nothing removes.
                                    if (TileMapRenderer.glyphAltX[glyphIndex] == 3)
                                    {
                                        occupantKind = 2;
                                    }
                                    else if (TileMapRenderer.glyphAltX[glyphIndex] == 4)
                                    {
                                        occupantKind = 0;
                                    }
                                    else
                                    {
                                        occupantKind = 1;
                                    }
                                }
                                else
                                {
                                    occupantKind = 1;
                                }
                                // The footprint covers glyphBaseX by glyphBaseY cells and is
                                // clipped at the map edge.
                                for (int rowOffset = 0; rowOffset < TileMapRenderer.glyphBaseY[tileIndex]; rowOffset++)
                                {
                                    for (int colOffset = 0; colOffset < TileMapRenderer.glyphBaseX[tileIndex]; colOffset++)
                                    {
                                        if (xPos + colOffset < mapCols && yPos + rowOffset < mapRows)
                                        {
                                            cellOccupants[cellIndex(xPos + colOffset, yPos + rowOffset)] = occupantCode(occupantKind, (short) 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        cellOccupants[cellIndex(xPos, yPos)] = occupantCode((byte) 1, (short) 0);
                    }
                }
            }
        }
        // Row 0 is always blocked: no unit may stand or move there, and the minimap starts at row
        // 1.
        for (int xPos = 0; xPos < mapCols; xPos++)
        {
            cellOccupants[cellIndex(xPos, 0)] = occupantCode((byte) 1, (short) 0);
        }
        scorchedCells = new boolean[mapCols * mapRows];
        affectedCells = new boolean[mapCols * mapRows];
        for (int yPos = 0; yPos < mapRows; yPos++)
        {
            for (int xPos = 0; xPos < mapCols; xPos++)
            {
                scorchedCells[cellIndex(xPos, yPos)] = false;
                affectedCells[cellIndex(xPos, yPos)] = false;
            }
        }
    }


    public final void onUpdate()
    {
        // Load requests are set from outside. A full load goes through image loading (phase 1)
        // into the battle. A compact load goes through phase 3 to the stage menu.
        if (loadGamePending)
        {
            loadGamePending = false;
            loadGame();
            enterPhase((byte) 1);
            return;
        }
        if (loadCompactGamePending)
        {
            loadCompactGamePending = false;
            loadCompactGame();
            enterPhase((byte) 3);
            return;
        }

        switch (phase)
        {
            case 0:
                updateBattle();
                break;
            case 1:
            case 3:
                streamImages();
                break;
            case 2:
                updateMenu();
                break;
        }
        if (keyReleased)
        {
            resetKeys();
            keyReleased = false;
        }
    }


    // Loads sprite images in slices of about 100 ms per call.
    private void streamImages()
    {
        // Cycles 0-3 for the dots of the loading text.
        frameCounter = ++frameCounter % 4;
        ImageSheet sheet = host.getPainter();
        long budget = System.currentTimeMillis() + 100L;
        int start = loadProgress;
        for (boolean budgetOk = true; budgetOk; ) {
            while (budgetOk) {
                if (sheet.images[loadProgress] == null) {
                    sheet.loadImage(loadProgress);
                }
                loadProgress++;
                if (loadProgress >= 115) {
                    budgetOk = false;
                }
                // The clock is read only every third image, so one call may run slightly past its
                // 100 ms.
                if ((start - loadProgress) % 3 == 0 && System.currentTimeMillis() > budget) {
                    budgetOk = false;
                }
            }
            if (loadProgress >= 115) {
                // Builds images 122 and 124 from 2 and 24. Image 124 feeds fontBonus, a recoloured
                // textFont, and 122 draws the tabs that are not selected.
                sheet.loadTintedImage(2, 122, 40, 0, 0, 0);
                sheet.loadRecoloredImage(24, 124, new int[]{0x103039}, new int[]{0x9A070F});
                if (phase == 3)
                    enterPhase((byte) 2);
                else if (phase == 1)
                    enterPhase((byte) 0);
                return;
            }
        }
    }


    private void updateBattle() {
        boolean scrolling = false;
        if (turnSide == 1) {
            if (this.rightSoftPressed) {
                this.onHide();
                this.rightSoftPressed = false;
            } else if (this.confirmPressed) {
                this.returnToMenu();
                this.confirmPressed = false;
            }
        }

        TileMapRenderer.advanceActor(85, false);
        if (currentStage == 5 || currentStage == 7) {
            TileMapRenderer.advanceActor(27, false);
        }

        this.animFrame2 = (this.animFrame2 + 1) % 11;
        if (this.state == 0 || this.state == 3 || this.state == 5 || this.state == 14) {
            // keep the cursor inside the visible part of the map, scrolling step by step
            if (this.cursorX * 25 - this.cameraX < 44) {
                this.cameraX -= 12;
                if (this.cursorX * 25 - this.cameraX < 44) {
                    scrolling = true;
                }
            }

            if (this.cameraX < 0) {
                this.cameraX = 0;
                scrolling = false;
            }

            if (this.cursorX * 25 - this.cameraX > 117) {
                this.cameraX += 12;
                if (this.cursorX * 25 - this.cameraX > 117) {
                    scrolling = true;
                }
            }

            if (this.cameraX > this.pixelWidth - 176) {
                this.cameraX = this.pixelWidth - 176;
                scrolling = false;
            }
        }

        // Input waits while the camera is still moving toward the cursor.
        if (!scrolling) {
            switch (this.state) {
            case 0:
                this.updateTurnState();
                break;
            case 1:
            case 4:
            case 16:
                this.updateCommandMenu();
                break;
            case 2:
                this.frameCounter = (this.frameCounter + 1) % 1000;
                if (!this.selectPressed && !this.leftSoftPressed && !this.confirmPressed && !this.rightSoftPressed) {
                    if (this.leftPressed || this.rightPressed) {
                        if (this.cursorX == 1) {
                            this.cursorX = 0;
                        } else {
                            this.cursorX = 1;
                        }

                        this.rightPressed = false;
                        this.leftPressed = false;
                        return;
                    }

                    // The list shows four rows: cursorY is the row in view and subIndex the first
                    // entry shown. Moving past either end wraps to the other end.
                    if (this.cursorX == 1) {
                        if (this.upPressed) {
                            if (this.cursorY == 0) {
                                if (this.subIndex != 0) {
                                    --this.subIndex;
                                } else if (this.actionListSize > 4) {
                                    this.cursorY = 3;
                                    this.subIndex = (byte)(this.actionListSize - 4);
                                } else {
                                    this.cursorY = (byte)(this.actionListSize - 1);
                                }
                            } else {
                                --this.cursorY;
                            }

                            this.upPressed = false;
                            return;
                        }

                        if (this.downPressed) {
                            if (this.cursorY != 3 && this.cursorY != this.actionListSize - 1) {
                                ++this.cursorY;
                            } else if (this.subIndex + 4 < this.actionListSize) {
                                ++this.subIndex;
                            } else {
                                this.cursorY = 0;
                                this.subIndex = 0;
                            }

                            this.downPressed = false;
                            return;
                        }
                    }
                } else {
                    this.enterState((byte)0);
                    this.rightSoftPressed = false;
                    this.confirmPressed = false;
                    this.leftSoftPressed = false;
                    this.selectPressed = false;
                    this.cursorX = this.activeUnit.cellX;
                    this.cursorY = this.activeUnit.cellY;
                }
                break;
            case 3:
            case 14:
                this.frameCounter = (this.frameCounter + 1) % 100;
                TileMapRenderer.advanceActor(86, false);
                if (turnSide == 0) {
                    if (!this.selectPressed && !this.leftSoftPressed && !this.leftPressed && !this.prevPressed && !this.rightPressed && !this.nextPressed && !this.upPressed && !this.downPressed) {
                        if (this.animFrame < 10) {
                            ++this.animFrame;
                        }
                    } else {
                        this.animFrame = 0;
                    }

                    if (!this.leftSoftPressed && !this.rightSoftPressed || this.state != 3) {
                        if (!this.selectPressed && !this.confirmPressed) {
                            this.updateCursor();
                            return;
                        } else if (this.cursorX == this.activeUnit.cellX && this.cursorY == this.activeUnit.cellY) {
                            // Selecting the unit's own cell skips movement and opens the command
                            // menu.
                            this.moveDestination[0] = this.moveStart[0] = this.cursorX;
                            this.moveDestination[1] = this.moveStart[1] = this.cursorY;
                            this.cursorY = 0;
                            this.cursorX = 0;
                            this.pathLength = 0;
                            this.enterState(this.state == 3 ? (byte)1 : (byte)16);
                            this.animFrame = 3;
                        } else if (this.reachMap[this.cellIndex(this.cursorX, this.cursorY)] != -1 && this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)] == -1) {
                            this.moveDestination[0] = this.cursorX;
                            this.moveDestination[1] = this.cursorY;
                            this.moveStart[0] = this.activeUnit.cellX;
                            this.moveStart[1] = this.activeUnit.cellY;
                            this.pathLength = this.tracePath(this.activeUnit.unitClass, this.activeUnit.cellX, this.activeUnit.cellY, this.moveDestination[0], this.moveDestination[1]);
                            this.enterState(this.state == 3 ? (byte)6 : (byte)15);
                            this.cellOccupants[this.cellIndex(this.moveDestination[0], this.moveDestination[1])] = this.cellOccupants[this.cellIndex(this.moveStart[0], this.moveStart[1])];
                            this.cellOccupants[this.cellIndex(this.moveStart[0], this.moveStart[1])] = -1;
                            this.activeUnit.cellX = this.moveDestination[0];
                            this.activeUnit.cellY = this.moveDestination[1];
                            if (this.pathX[0] < this.pathX[1]) {
                                this.activeUnit.facing = 0;
                            } else if (this.pathX[1] < this.pathX[0]) {
                                this.activeUnit.facing = 1;
                            }

                            this.activeUnit.ap = this.reachMap[this.cellIndex(this.moveDestination[0], this.moveDestination[1])];
                        }

                        this.confirmPressed = false;
                        this.selectPressed = false;
                    } else {
                        this.cursorX = this.activeUnit.cellX;
                        this.cursorY = this.activeUnit.cellY;
                        this.enterState((byte)0);
                        this.setScrollPos(this.cursorX * 25 + 12 - 88);
                        this.rightSoftPressed = false;
                        this.leftSoftPressed = false;
                    }
                } else if (this.animFrame < 5) {
                    ++this.animFrame;
                } else if (this.activeUnit.cellX == this.moveDestination[0] && this.activeUnit.cellY == this.moveDestination[1]) {
                    if (this.activeWeapon != -1) {
                        this.pathLength = 0;
                        this.enterState((byte)21);
                    } else {
                        this.finishAction();
                    }
                } else {
                    this.animFrame = 0;
                    this.moveStart[0] = this.activeUnit.cellX;
                    this.moveStart[1] = this.activeUnit.cellY;
                    this.pathLength = this.tracePath(this.activeUnit.unitClass, this.activeUnit.cellX, this.activeUnit.cellY, this.moveDestination[0], this.moveDestination[1]);
                    this.cellOccupants[this.cellIndex(this.moveDestination[0], this.moveDestination[1])] = this.cellOccupants[this.cellIndex(this.moveStart[0], this.moveStart[1])];
                    this.cellOccupants[this.cellIndex(this.moveStart[0], this.moveStart[1])] = -1;
                    this.activeUnit.cellX = this.moveDestination[0];
                    this.activeUnit.cellY = this.moveDestination[1];
                    if (this.pathX[0] < this.pathX[1]) {
                        this.activeUnit.facing = 0;
                    } else if (this.pathX[1] < this.pathX[0]) {
                        this.activeUnit.facing = 1;
                    }

                    this.activeUnit.ap = this.reachMap[this.cellIndex(this.moveDestination[0], this.moveDestination[1])];
                    this.enterState(this.state == 3 ? (byte)6 : (byte)15);
                }
                break;
            case 5:
                this.frameCounter = (this.frameCounter + 1) % 100;
                TileMapRenderer.advanceActor(87, false);
                if (!this.selectPressed && !this.leftSoftPressed && !this.leftPressed && !this.prevPressed && !this.rightPressed && !this.nextPressed && !this.upPressed && !this.downPressed) {
                    if (this.animFrame < 10) {
                        ++this.animFrame;
                    }
                } else {
                    this.animFrame = 0;
                }

                if ((this.selectPressed || this.confirmPressed) && this.canReach(this.cursorX, this.cursorY, this.moveDestination[0], this.moveDestination[1], this.activeWeapon, false)) {
                    // Weapon 29 works on an area, so it only needs some enemy within the special's
                    // reach.
                    if (this.activeWeapon == 29) {
                        boolean enemyInRange = false;

                        for (int i = 0; i < 40; ++i) {
                            if (this.enemyUnits[i] != null && !this.enemyUnits[i].outOfPlay && this.canReach(this.enemyUnits[i].cellX, this.enemyUnits[i].cellY, this.activeUnit.cellX, this.activeUnit.cellY, 29, false)) {
                                enemyInRange = true;
                                break;
                            }
                        }

                        if (!enemyInRange) {
                            this.message = "No enemy in attack range!";
                        } else {
                            this.enterState((byte)22);
                        }
                    } else if (this.activeWeapon != 17 && this.activeWeapon != 18) {
                        // Only enemies, kind 2 and kind 0 cells can be attacked. Weapons 17 and 18
                        // take only player units.
                        if (this.occupantKind(this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)]) == 4) {
                            this.targetIndex = this.occupantIndex(this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)]);
                            this.targetType = 4;
                            this.targetUnit = this.enemyUnits[this.targetIndex];
                            this.defenderWeapon = -1;

                            // the defender answers with the strongest slot it can use against the attacker
                            for (int slot = 3; slot >= 0; --slot) {
                                // The defender answers with its highest usable slot that has
                                // enough AP and reaches the attacker from its side.
                                if (this.targetUnit.slots[slot] != -1 && this.targetUnit.ap >= WEAPON_AP_COST[this.targetUnit.slots[slot]] && this.canReach(this.activeUnit.cellX, this.activeUnit.cellY, this.targetUnit.cellX, this.targetUnit.cellY, this.targetUnit.slots[slot], true)) {
                                    this.defenderWeapon = this.targetUnit.slots[slot];
                                    break;
                                }
                            }

                            this.enterState((byte)21);
                        } else if (this.occupantKind(this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)]) == 2) {
                            this.targetIndex = this.cellIndex(this.cursorX, this.cursorY);
                            this.targetType = 2;
                            this.attackX = this.cursorX;
                            this.enterState((byte)7);
                        } else if (this.occupantKind(this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)]) == 0) {
                            this.targetIndex = this.cellIndex(this.cursorX, this.cursorY);
                            this.targetType = 0;
                            this.attackX = this.cursorX;
                            this.enterState((byte)7);
                        }
                    } else if (this.occupantKind(this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)]) == 3) {
                        this.targetIndex = this.occupantIndex(this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)]);
                        this.targetType = 3;
                        this.targetUnit = this.playerUnits[this.targetIndex];
                        this.enterState((byte)7);
                    }

                    this.confirmPressed = false;
                    this.selectPressed = false;
                } else if (!this.leftSoftPressed && !this.rightSoftPressed) {
                    if (!this.prevPressed && !this.nextPressed) {
                        this.updateCursor();
                        return;
                    }

                    byte start = 0;
                    int targetKind = 4;
                    if (this.activeWeapon == 18 || this.activeWeapon == 17) {
                        targetKind = 3;
                    }

                    if (this.occupantKind(this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)]) == targetKind) {
                        start = this.occupantIndex(this.cellOccupants[this.cellIndex(this.cursorX, this.cursorY)]);
                    }

                    int step = 1;
                    if (this.prevPressed) {
                        step = -1;
                    }

                    boolean searching = true;
                    // Steps through inRange from the unit under the cursor, wrapping around, and
                    // stops after one full round.
                    int index = (start + step) % this.inRange.length;

                    // jump the cursor to the next marked unit, wrapping around the list
                    while (true) {
                        // Java's % keeps the sign, so a step back from 0 gives -1 and must wrap by
                        // hand.
                        if (index < 0) {
                            index = this.inRange.length - 1;
                        }

                        if (!searching) {
                            this.nextPressed = false;
                            this.prevPressed = false;
                            return;
                        }

                        if (this.inRange[index]) {
                            if (targetKind == 3) {
                                this.cursorX = this.playerUnits[index].cellX;
                                this.cursorY = this.playerUnits[index].cellY;
                            } else {
                                this.cursorX = this.enemyUnits[index].cellX;
                                this.cursorY = this.enemyUnits[index].cellY;
                            }

                            this.setScrollPos(this.cursorX * 25 + 12 - 88);
                            searching = false;
                        }

                        if (index == start) {
                            searching = false;
                        }

                        index = (index + step) % this.inRange.length;
                    }
                } else {
                    this.enterState((byte)1);
                    this.setScrollPos(this.moveDestination[0] * 25 + 12 - 88);
                    this.rightSoftPressed = false;
                    this.leftSoftPressed = false;
                }
                break;
            case 6:
            case 15:
                boolean moveDone = false;
                // Animation 32 is an optional stop animation played once the walk ends.
                if (this.activeUnit.animation == 32) {
                    if (this.frameCounter == 0) {
                        this.setScrollPos(this.pathX[this.pathIndex] * 25 + 12 - 88);
                        if (!this.activeUnit.advanceAnimation(this.activeUnit.animation, false)) {
                            this.activeUnit.animation = 33;
                        }
                    } else if (!this.activeUnit.advanceAnimation(this.activeUnit.animation, true)) {
                        this.activeUnit.animation = 31;
                        moveDone = true;
                    }
                } else {
                    this.activeUnit.advanceAnimation(33, false);
                    int direction;
                    if (this.pathX[this.pathIndex] < this.pathX[this.pathIndex + 1]) {
                        direction = 1;
                    } else if (this.pathX[this.pathIndex] > this.pathX[this.pathIndex + 1]) {
                        direction = -1;
                    } else {
                        direction = 0;
                    }

                    // half a tile per frame along the path
                    this.setScrollPos(this.pathX[this.pathIndex] * 25 + 12 + this.frameCounter * direction * 25 / 2 - 88);
                    ++this.frameCounter;
                    // Two frames per cell at half a cell per frame, then on to the next path step.
                    if (this.frameCounter == 2) {
                        if (this.pathIndex + 1 < this.pathLength) {
                            this.frameCounter = 0;
                            ++this.pathIndex;
                            if (this.pathX[this.pathIndex] < this.pathX[this.pathIndex + 1]) {
                                this.activeUnit.facing = 0;
                            } else if (this.pathX[this.pathIndex] > this.pathX[this.pathIndex + 1]) {
                                this.activeUnit.facing = 1;
                            }
                        } else if (!this.activeUnit.hasAnimation(32)) {
                            moveDone = true;
                        } else {
                            this.activeUnit.animation = 32;
                            this.activeUnit.startAnimation(32, true);
                        }
                    }
                }

                if (moveDone) {
                    this.activeUnit.animation = 31;
                    if (turnSide == 0) {
                        boolean showMenu = true;
                        // On stage 1, unit 0 stopping next to the kind 6 enemy ends its action
                        // without a menu, so finishAction can start the dialogue.
                        if (this.stageEventPhase == 0 && currentStage == 1 && this.activeUnit.kind == 0) {
                            int targetY = -1;
                            int targetX = -1;
                            this.cursorX = this.activeUnit.cellX;
                            this.cursorY = this.activeUnit.cellY;

                            for (int i = 0; i < 40; ++i) {
                                if (this.enemyUnits[i] != null && this.enemyUnits[i].kind == 6) {
                                    targetX = this.enemyUnits[i].cellX;
                                    targetY = this.enemyUnits[i].cellY;
                                }
                            }

                            if (targetX != -1 && Math.abs(this.activeUnit.cellX - targetX) + Math.abs(this.activeUnit.cellY - targetY) == 1) {
                                showMenu = false;
                            }
                        }

                        if (!showMenu) {
                            this.finishAction();
                            return;
                        }

                        this.enterState(this.state == 6 ? (byte)1 : (byte)16);
                    } else if (turnSide == 1) {
                        if (this.activeWeapon != -1) {
                            this.enterState((byte)21);
                        } else {
                            this.finishAction();
                        }
                    }
                }
                break;
            case 7:
            case 20:
                this.resolveAttack();
                break;
            case 8:
                this.frameCounter = (this.frameCounter + 1) % 1000;
                boolean textChanged = false;
                if (this.menuIndex != 4) {
                    if (this.leftPressed) {
                        this.scrollOffset = 0;
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 3;
                        }

                        textChanged = true;
                        this.leftPressed = false;
                    } else if (this.rightPressed) {
                        this.scrollOffset = 0;
                        this.menuIndex = (this.menuIndex + 1) % 4;
                        textChanged = true;
                        this.rightPressed = false;
                    }
                }

                if (textChanged) {
                    switch (this.menuIndex) {
                    case 0:
                        this.lines = this.textFont.wrapText(this.idleWarningText().toCharArray(), 136);
                        break;
                    case 1:
                        byte[] saved = RecordHelper.readRecord("s", 1);
                        if (saved[0] != 1) {
                            this.lines = this.textFont.wrapText("Do you want to save the game?".toCharArray(), 136);
                        } else {
                            this.lines = this.textFont.wrapText("This will overwrite the saved game. Are you sure?".toCharArray(), 136);
                        }
                        break;
                    case 2:
                        String text = "" + GameText.stageNames[currentStage] + "\n\n";
                        if (currentStage == 5) {
                            text += "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n";
                        } else if (currentStage == 7) {
                            text += "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n";
                        } else {
                            text += "Loss: Your mech-warrior is defeated.\n\n";
                        }

                        this.visibleRows = 6;
                        text += GameText.stageEndings[currentStage];
                        this.lines = this.textFont.wrapText(text.toCharArray(), 136);
                        break;
                    case 3:
                        this.lines = this.textFont.wrapText("Are you sure to retreat?\nIt will upset grades of your warriors. SP will be retained.".toCharArray(), 136);
                        break;
                    default:
                        break;
                    }
                }

                switch (this.menuIndex) {
                case 0:
                case 1:
                case 3:
                    if (this.upPressed) {
                        --this.subIndex;
                        if (this.subIndex < 0) {
                            this.subIndex = 1;
                        }

                        this.upPressed = false;
                    } else if (this.downPressed) {
                        this.subIndex = (this.subIndex + 1) % 2;
                        this.downPressed = false;
                    } else if ((this.selectPressed || this.confirmPressed) && this.menuIndex == 0) {
                        if (this.subIndex == 0) {
                            this.enterState((byte)12);
                        } else {
                            this.enterState((byte)0);
                        }

                        this.confirmPressed = false;
                        this.selectPressed = false;
                    } else if ((this.selectPressed || this.confirmPressed) && this.menuIndex == 3) {
                        if (this.subIndex == 0) {
                            // retreating costs every deployed warrior some morale
                            for (int i = 0; i < 9; ++i) {
                                if (this.deployed[i] && !this.playerUnits[i].outOfPlay && this.playerUnits[i].kind != 0) {
                                    this.playerUnits[i].morale -= 10;
                                    if (this.playerUnits[i].morale < 0) {
                                        this.playerUnits[i].morale = 0;
                                    }
                                }
                            }

                            this.enterPhase((byte)2);
                            ++this.giveUpCounts[currentStage];
                            ++this.giveUpTotal;
                            // Capped at 100 so the count fits the byte it is saved in.
                            if (this.giveUpCounts[currentStage] > 100) {
                                this.giveUpCounts[currentStage] = 100;
                            }
                        } else {
                            this.enterState((byte)0);
                        }

                        this.confirmPressed = false;
                        this.selectPressed = false;
                    } else if ((this.selectPressed || this.confirmPressed) && this.menuIndex == 1) {
                        if (this.subIndex == 0) {
                            this.saveGame();
                            this.menuIndex = 4;
                        } else {
                            this.enterState((byte)0);
                        }

                        this.confirmPressed = false;
                        this.selectPressed = false;
                    }
                    break;
                case 2:
                    this.frameCounter = (this.frameCounter + 1) % 100;
                    this.applyScroll();
                    break;
                case 4:
                    if (this.selectPressed || this.leftSoftPressed || this.confirmPressed || this.rightSoftPressed) {
                        this.resetKeys();
                        this.enterState((byte)0);
                    }
                    break;
                default:
                    break;
                }

                if (this.leftSoftPressed || this.rightSoftPressed) {
                    this.enterState((byte)0);
                    this.rightSoftPressed = false;
                    this.leftSoftPressed = false;
                }
                break;
            case 9:
                if (this.selectPressed || this.leftSoftPressed || this.confirmPressed) {
                    this.confirmPressed = false;
                    this.leftSoftPressed = false;
                    this.selectPressed = false;
                    this.enterState((byte)0);
                }

                this.frameCounter = (this.frameCounter + 1) % 100;
                this.applyScroll();
                break;
            case 12:
                // The wipe runs 47 frames. At frame 20 the screen is fully covered, so the camera
                // jumps to the first unit of the side whose turn begins.
                if (this.animFrame <= 46) {
                    ++this.animFrame;
                    if (this.animFrame == 20) {
                        if (turnSide == 1) {
                            for (int i = 0; i < 40; ++i) {
                                if (this.enemyUnits[i] != null && !this.enemyUnits[i].outOfPlay) {
                                    this.setScrollPos(this.enemyUnits[i].cellX * 25 + 12 - 88 + 0);
                                    this.cursorX = this.enemyUnits[i].cellX;
                                    this.cursorY = this.enemyUnits[i].cellY;
                                    return;
                                }
                            }
                        } else {
                            for (int i = 0; i < 9; ++i) {
                                if (this.playerUnits[i] != null && !this.playerUnits[i].outOfPlay) {
                                    this.cursorX = this.playerUnits[i].cellX;
                                    this.cursorY = this.playerUnits[i].cellY;
                                    this.setScrollPos(this.cursorX * 25 + 12 - 88 + 0);
                                    return;
                                }
                            }
                        }
                    }
                    break;
                }

                this.enterState((byte)0);
                break;
            case 13:
                this.effectId = 33;
                if (!TileMapRenderer.advanceActor(33, false)) {
                    for (int row = 0; row < this.mapRows; ++row) {
                        for (int col = 0; col < this.mapCols; ++col) {
                            if (this.affectedCells[this.cellIndex(col, row)]) {
                                switch (this.occupantKind(this.cellOccupants[this.cellIndex(col, row)])) {
                                case 0:
                                case 2:
                                    this.cellOccupants[this.cellIndex(col, row)] = -1;
                                    break;
                                case 3:
                                    // Each blast in the area takes a third of maxHp: 100 from a
                                    // 300 HP unit.
                                    this.playerUnits[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])].hp -= this.playerUnits[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])].maxHp / 3;
                                    if (this.playerUnits[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])].hp <= 0) {
                                        this.recordDefeat(this.activeUnit, this.playerUnits[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])], (byte)3);
                                    }
                                    break;
                                case 4:
                                    this.enemyUnits[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])].hp -= this.enemyUnits[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])].maxHp / 3;
                                    if (this.enemyUnits[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])].hp <= 0) {
                                        this.recordDefeat(this.activeUnit, this.enemyUnits[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])], (byte)4);
                                    }
                                    break;
                                default:
                                    break;
                                }

                                // Blast cells are scorched, except kind 1 cells, which never burn.
                                if (this.occupantKind(this.cellOccupants[this.cellIndex(col, row)]) != 1) {
                                    this.scorchedCells[this.cellIndex(col, row)] = true;
                                }
                            }
                        }
                    }

                    this.finishAction();
                    this.effectId = -1;
                }

                ++this.animFrame;
                break;
            case 17:
            case 18:
                // Brings in one unit of the current wave every 10 frames, only onto free cells.
                // Units whose cell is taken wait for a later check.
                if (this.animFrame % 10 == 0) {
                    Unit unit = new Unit();
                    boolean found = false;
                    int index;

                    // bring in the next reinforcement due this turn
                    for (index = 0; index < 40; ++index) {
                        if (this.enemyUnits[index] != null && (unit = this.enemyUnits[index]).wave == this.stageEventPhase && this.cellOccupants[this.cellIndex(unit.cellX, unit.cellY)] == -1 && unit.outOfPlay) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        unit.outOfPlay = false;
                        // A unit that has just arrived does not act this turn.
                        unit.actions = 2;
                        unit.hp = unit.maxHp;
                        this.cellOccupants[this.cellIndex(unit.cellX, unit.cellY)] = this.occupantCode((byte)4, (short)index);
                        this.setScrollPos(unit.cellX * 25 + 12 - 88 + 0);
                        if (currentStage == 4) {
                            unit.facing = 0;
                        }
                    } else {
                        this.setScrollPos(this.cursorX * 25 + 12 - 88 + 0);
                        boolean anyReady = false;
                        if (turnSide == 0) {
                            for (int i = 0; i < 9; ++i) {
                                if (this.playerUnits[i] != null && !this.playerUnits[i].outOfPlay && this.playerUnits[i].actions == 0) {
                                    anyReady = true;
                                }
                            }
                        } else {
                            for (int i = 0; i < 40; ++i) {
                                if (this.enemyUnits[i] != null && !this.enemyUnits[i].outOfPlay && this.enemyUnits[i].actions == 0) {
                                    anyReady = true;
                                }
                            }
                        }

                        if (anyReady) {
                            this.enterState((byte)0);
                            this.playBattleMusic();
                        } else {
                            this.enterState((byte)12);
                        }
                    }
                }

                this.animFrame = (this.animFrame + 1) % 1000;
                break;
            case 19:
                this.frameCounter = (this.frameCounter + 1) % 1000;
                if (!this.selectPressed && !this.confirmPressed) {
                    if (this.leftSoftPressed || this.rightSoftPressed) {
                        if (turnSide == 0) {
                            this.enterState((byte)1);
                            this.cursorX = 1;
                            this.rightSoftPressed = false;
                            this.leftSoftPressed = false;
                        }
                    } else if (this.leftPressed || this.rightPressed) {
                        this.cursorX = (this.cursorX + 1) % 2;
                        this.rightPressed = false;
                        this.leftPressed = false;
                    }
                    break;
                }

                if (this.cursorX == 0) {
                    if (turnSide == 0) {
                        this.enterState((byte)1);
                        this.cursorX = 1;
                    } else {
                        this.enterState((byte)4);
                    }
                } else {
                    this.enterState((byte)7);
                }

                this.confirmPressed = false;
                this.selectPressed = false;
                break;
            case 21:
                if (this.animFrame < 8) {
                    ++this.animFrame;
                }

                if (this.selectPressed || this.animFrame == 8) {
                    this.enterState((byte)19);
                    if (turnSide == 0) {
                        this.cursorX = 1;
                    }

                    this.selectPressed = false;
                }
                break;
            case 22:
                // Frames 0-61 play the special's cut-in. From frame 25 both units animate, and at
                // 62 both return to idle.
                if (this.frameCounter <= 61) {
                    ++this.frameCounter;
                }

                if (this.frameCounter == 25) {
                    this.activeUnit.animation = 0;
                    this.playerUnits[0].animation = 1;
                    this.activeUnit.startAnimation(0, false);
                    this.playerUnits[0].startAnimation(1, false);
                } else if (this.frameCounter > 25 && this.frameCounter < 61) {
                    if (!this.activeUnit.advanceAnimation(this.activeUnit.animation, false)) {
                        this.activeUnit.startAnimation(this.activeUnit.animation, false);
                    }

                    if (!this.playerUnits[0].advanceAnimation(this.playerUnits[0].animation, false)) {
                        this.playerUnits[0].startAnimation(this.playerUnits[0].animation, false);
                    }
                } else if (this.frameCounter == 62) {
                    this.activeUnit.animation = this.playerUnits[0].animation = 31;
                }

                if (this.frameCounter > 61) {
                    if (this.animFrame < 6) {
                        ++this.animFrame;
                    } else {
                        // A target left at 0 HP is recorded here, one step later, so its number is
                        // shown before the next target is picked.
                        if (this.targetUnit != null && this.targetUnit.hp == 0) {
                            this.recordDefeat(this.activeUnit, this.targetUnit, this.targetType);
                        }

                        this.animFrame = 0;
                        boolean noTarget = true;

                        // hit the next enemy in the affected area, scanning on from the cursor row by row
                        for (int row = this.cursorY; row < this.mapRows; ++row) {
                            for (int col = 0; col < this.mapCols; ++col) {
                                short cell;
                                // Only affected enemy cells after the cursor, in row order, are
                                // taken, so each enemy is hit once.
                                if ((row != this.cursorY || col > this.cursorX) && noTarget && this.affectedCells[this.cellIndex(col, row)] && this.occupantKind(cell = this.cellOccupants[this.cellIndex(col, row)]) == 4) {
                                    this.targetType = 4;
                                    this.targetIndex = this.occupantIndex(cell);
                                    this.targetUnit = this.enemyUnits[this.targetIndex];
                                    this.cursorY = row;
                                    this.cursorX = col;
                                    this.setScrollPos(this.cursorX * 25 + 12 - 88);
                                    this.damageRolls[0] = this.adjustDamage(Unit.specialDamages[this.activeUnit.kind]);
                                    // Morale above 75 gives 140% and above 50 gives 120%, so 100
                                    // becomes 140 or 120.
                                    if (this.activeUnit.morale > 75) {
                                        this.damageRolls[0] = this.damageRolls[0] * 14 / 10;
                                    } else if (this.activeUnit.morale > 50) {
                                        this.damageRolls[0] = this.damageRolls[0] * 12 / 10;
                                    }

                                    this.popupOffsetX[0] = 12;
                                    this.popupOffsetY[0] = 0;
                                    this.targetUnit.hp -= this.damageRolls[0];
                                    if (this.targetUnit.hp < 0) {
                                        this.targetUnit.hp = 0;
                                    }

                                    noTarget = false;
                                }
                            }
                        }

                        if (noTarget) {
                            // The special costs the same AP from the acting unit and from unit 0.
                            // The menu check needs both to have enough.
                            this.activeUnit.ap -= Unit.specialApCosts[this.activeUnit.kind];
                            this.playerUnits[0].ap -= Unit.specialApCosts[this.activeUnit.kind];
                            this.finishAction();
                            this.activeUnit.specialUsed = true;
                            this.setScrollPos(this.activeUnit.cellX * 25 + 12 - 88 + 0);
                        }
                    }
                }
                break;
            case 23:
                if (this.selectPressed) {
                    this.cleared[currentStage] = true;
                    this.selectPressed = false;
                    if (this.stageRecruits[currentStage] != -1) {
                        this.mechActive[this.stageRecruits[currentStage]] = true;
                        Unit unit;
                        (unit = this.playerUnits[this.stageRecruits[currentStage]]).morale = 10;
                        // clearedStages was already raised when state 23 began, so recruits from
                        // the third and fourth clears arrive with their first shop item and level
                        // 1 stats.
                        if (this.clearedStages >= 3) {
                            unit.slots[2] = unit.buildShopList()[0];
                            unit.slotAmmo[2] = ammo[unit.slots[2]];
                            unit.speedLevel = 1;
                            unit.hpLevel = 1;
                            unit.attackLevel = 1;
                            unit.attack += Unit.attackGains[unit.unitClass][0];
                            unit.maxHp += Unit.hpGains[unit.unitClass][0];
                            unit.speed += Unit.speedGains[unit.unitClass][0];
                        }
                    }

                    // No compact save after the last stage.
                    if (this.clearedStages != 8) {
                        this.saveCompactGame();
                    }

                    switch (currentStage) {
                    case 0:
                        this.dialogIndex = 2;
                        this.enterState((byte)26);
                        break;
                    case 1:
                        this.dialogIndex = 3;
                        this.enterState((byte)26);
                        break;
                    case 2:
                        this.dialogIndex = 4;
                        this.enterState((byte)26);
                        break;
                    case 3:
                        this.dialogIndex = 5;
                        this.enterState((byte)26);
                        break;
                    default:
                        this.enterPhase((byte)2);
                    }
                }
                break;
            case 24:
                if (this.downPressed || this.upPressed) {
                    this.subIndex = (this.subIndex + 1) % 2;
                    this.upPressed = false;
                    this.downPressed = false;
                } else if (this.selectPressed) {
                    if (this.subIndex == 0) {
                        this.enterPhase((byte)2);
                        ++this.giveUpCounts[currentStage];
                        ++this.giveUpTotal;
                        if (this.giveUpCounts[currentStage] > 100) {
                            this.giveUpCounts[currentStage] = 100;
                        }
                    } else {
                        this.host.setScreen(GameManager.SCREEN_SELECT);
                    }

                    this.selectPressed = false;
                }
                break;
            case 25:
                if (this.destroyAnimPending) {
                    if (!TileMapRenderer.advanceActor(28, false)) {
                        this.destroyAnimPending = false;

                        for (int i = 0; i < this.destroyedCount; ++i) {
                            this.scorchedCells[this.cellIndex(this.destroyedUnits[i].cellX, this.destroyedUnits[i].cellY)] = true;
                        }

                        if (this.lastDestroyedSide != 4) {
                            this.finishAction();
                        }
                    }
                } else {
                    ++this.animFrame;
                    if (this.selectPressed || this.animFrame == 10) {
                        this.selectPressed = false;
                        this.finishAction();
                    }
                }
                break;
            case 26:
                this.frameCounter = (this.frameCounter + 1) % 100;
                this.applyScroll();
                if (this.selectPressed) {
                    this.selectPressed = false;
                    boolean anyReady = false;
                    ++this.subIndex;
                    // Story lines are shown one at a time. The dialogue ends once subIndex passes
                    // the length of its speaker row.
                    if (this.subIndex < dialogSpeakers[this.dialogIndex].length) {
                        this.scrollOffset = 0;
                        this.lines = this.fontSmall.wrapText(GameText.storyLines[this.dialogIndex][this.subIndex].toCharArray(), 176 - TileMapRenderer.spriteWidth[32] - 15);
                    } else {
                        switch (this.dialogIndex) {
                        case 1:
                            for (int i = 0; i < 40; ++i) {
                                if (this.enemyUnits[i] != null && this.enemyUnits[i].kind == 6) {
                                    this.enemyUnits[i].outOfPlay = true;
                                    this.cellOccupants[this.cellIndex(this.enemyUnits[i].cellX, this.enemyUnits[i].cellY)] = -1;
                                }
                            }

                            for (int i = 0; i < 9; ++i) {
                                if (this.playerUnits[i] != null && !this.playerUnits[i].outOfPlay && this.playerUnits[i].actions == 0) {
                                    anyReady = true;
                                }
                            }

                            if (anyReady) {
                                this.enterState((byte)0);
                            } else {
                                this.enterState((byte)12);
                            }

                            this.finishAction();
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            this.enterPhase((byte)2);
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            this.enterState((byte)24);
                            break;
                        default:
                            for (int i = 0; i < 9; ++i) {
                                if (this.playerUnits[i] != null && !this.playerUnits[i].outOfPlay && this.playerUnits[i].actions == 0) {
                                    anyReady = true;
                                }
                            }

                            byte next;
                            if (!anyReady) {
                                next = 12;
                            } else {
                                next = 0;
                            }

                            this.enterState(next);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    }


    private void updateTurnState() {
        if (turnSide == 0) {
            if (!selectPressed && !leftSoftPressed && !leftPressed && !prevPressed && !rightPressed && !nextPressed
                    && !upPressed && !downPressed) {
                // After 10 idle frames the reach of the enemy under the cursor is drawn.
                if (animFrame < 10) {
                    animFrame++;
                    if (animFrame == 10) {
                        // show the range of the enemy under the cursor
                        byte type = occupantKind(cellOccupants[cellIndex(cursorX, cursorY)]);
                        byte index = occupantIndex(cellOccupants[cellIndex(cursorX, cursorY)]);
                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                reachMap[cellIndex(col, row)] = -1;
                            }
                        }
                        if (type == 4) {
                            fillReachable(enemyUnits[index].unitClass, enemyUnits[index].getMoveSteps(),
                                    enemyUnits[index].getMaxAp(), cursorX, cursorY, 4);
                        }
                    }
                } else if (occupantKind(cellOccupants[cellIndex(cursorX, cursorY)]) == 3
                        || occupantKind(cellOccupants[cellIndex(cursorX, cursorY)]) == 4) {
                    TileMapRenderer.advanceActor(86, false);
                }
            } else {
                animFrame = 0;
            }
            if (selectPressed) {
                byte type = occupantKind(cellOccupants[cellIndex(cursorX, cursorY)]);
                byte index = occupantIndex(cellOccupants[cellIndex(cursorX, cursorY)]);
                if (type == 3 && playerUnits[index].actions == 0) {
                    activeType = type;
                    activeIndex = index;
                    activeUnit = playerUnits[activeIndex];
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            reachMap[cellIndex(col, row)] = -1;
                        }
                    }
                    enterState((byte) 3);
                    fillReachable(playerUnits[index].unitClass, playerUnits[index].getMoveSteps(),
                            playerUnits[index].ap, cursorX, cursorY, 3);
                } else if (type == 4 && enemyUnits[index].unitClass != 5) {
                    activeType = type;
                    activeIndex = index;
                    activeUnit = enemyUnits[activeIndex];
                    enterState((byte) 2);
                } else if (type == 3 && playerUnits[index].actions == 2) {
                    activeType = type;
                    activeIndex = index;
                    activeUnit = playerUnits[activeIndex];
                    enterState((byte) 2);
                } else {
                    enterState((byte) 8);
                }
                selectPressed = false;
                return;
            }
            if (prevPressed || nextPressed) {
                // jump to the previous / next player unit
                byte current = 0;
                if (occupantKind(cellOccupants[cellIndex(cursorX, cursorY)]) == 3) {
                    current = occupantIndex(cellOccupants[cellIndex(cursorX, cursorY)]);
                }
                int next = current;
                if (prevPressed) {
                    next = nextUnit(current, true, false);
                    prevPressed = false;
                }
                if (nextPressed) {
                    next = nextUnit(current, true, true);
                    nextPressed = false;
                }
                cursorX = playerUnits[next].cellX;
                cursorY = playerUnits[next].cellY;
                setScrollPos(cursorX * 25 + 12 - 88);
                return;
            }
            if (!leftSoftPressed) {
                if (rightSoftPressed) {
                    onHide();
                    rightSoftPressed = false;
                    return;
                }
                if (confirmPressed) {
                    returnToMenu();
                    confirmPressed = false;
                    return;
                }
                updateCursor();
                return;
            }
            short cell = cellOccupants[cellIndex(cursorX, cursorY)];
            if (occupantKind(cell) == 4 || occupantKind(cell) == 3) {
                // Kind 5 objectives show no info page.
                if (occupantKind(cell) == 4 && enemyUnits[occupantIndex(cell)].unitClass == 5) {
                    return;
                }
                activeUnit = occupantKind(cell) == 4 ? enemyUnits[occupantIndex(cell)] : playerUnits[occupantIndex(cell)];
                activeType = occupantKind(cell);
                enterState((byte) 2);
                leftSoftPressed = false;
                return;
            }
        } else {
            // enemy turn: pick the next enemy that has not acted yet
            boolean searching = true;
            for (int unitIndex = 0; searching && unitIndex < 40; unitIndex++) {
                if (enemyUnits[unitIndex] != null && !enemyUnits[unitIndex].outOfPlay && enemyUnits[unitIndex].actions == 0) {
                    searching = false;
                    activeType = 4;
                    activeIndex = (byte) unitIndex;
                    activeUnit = enemyUnits[unitIndex];
                }
            }
            if (!searching) {
                // Hunting enemies (aiMode 0) always head for unit 0.
                if (activeUnit.aiMode == 0) {
                    activeUnit.goalX = playerUnits[0].cellX;
                    activeUnit.goalY = playerUnits[0].cellY;
                }
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapCols; col++) {
                        reachMap[cellIndex(col, row)] = -1;
                    }
                }
                fillReachable(activeUnit.unitClass, activeUnit.getMoveSteps(), activeUnit.ap, activeUnit.cellX,
                        activeUnit.cellY, 4);
                moveDestination[0] = moveDestination[1] = -1;
                // Half of the time targets are tried in priority order, otherwise starting from a
                // random deployed unit.
                int strategy = GameManager.nextRandom(10);
                int startIndex;
                // Ends because deployed[0] is always set in enterPhase.
                do {
                    startIndex = GameManager.nextRandom(9);
                } while (!deployed[startIndex]);
                for (int n = 0; n < 9; n++) {
                    int playerIndex = strategy < 5 ? (int) priorityOrder[n] : (startIndex + n) % 9;
                    for (int slot = 3; slot >= 0; slot--) {
                        // Once a tile is chosen no other slot or target is tried, so the first hit
                        // found wins.
                        if ((activeUnit.slotAmmo[slot] > 0 || activeUnit.slotAmmo[slot] == -1) && moveDestination[0] == -1) {
                            activeWeapon = activeUnit.slots[slot];
                            if (deployed[playerIndex] && !playerUnits[playerIndex].outOfPlay
                                    && Math.abs(playerUnits[playerIndex].cellX - activeUnit.cellX)
                                    + Math.abs(playerUnits[playerIndex].cellY - activeUnit.cellY) < activeUnit.engageRange) {
                                if (activeUnit.aiMode != 2) {
                                    // free to move: pick the best tile from which the target can be hit
                                    for (int row = 0; row < mapRows; row++) {
                                        for (int col = 0; col < mapCols; col++) {
                                            // Chooses the reachable tile that is free (or the
                                            // enemy's own), from which the weapon reaches the
                                            // target, with enough AP left to fire. Among these it
                                            // keeps the one with the most AP left.
                                            if (reachMap[cellIndex(col, row)] != -1
                                                    && canReach(col, row, playerUnits[playerIndex].cellX,
                                                            playerUnits[playerIndex].cellY, activeWeapon, false)
                                                    && WEAPON_AP_COST[activeWeapon] <= reachMap[cellIndex(col, row)]
                                                    && (cellOccupants[cellIndex(col, row)] == -1
                                                            || col == activeUnit.cellX && row == activeUnit.cellY)
                                                    && (moveDestination[0] == -1 || reachMap[cellIndex(col, row)]
                                                            > reachMap[cellIndex(moveDestination[0], moveDestination[1])])) {
                                                moveDestination[0] = col;
                                                moveDestination[1] = row;
                                                targetType = 3;
                                                targetIndex = (byte) playerIndex;
                                                targetUnit = playerUnits[targetIndex];
                                                // A player unit with AP left defends by default. The
                                                // counter menu can change this.
                                                defenderWeapon = (byte) (targetUnit.ap >= 1 ? 27 : -1);
                                                // A sleeping unit (aiMode 1) that finds a target
                                                // wakes every unit of its wake group.
                                                if (activeUnit.aiMode == 1 && activeUnit.wakeGroup != -1) {
                                                    activeUnit.aiMode = 0;
                                                    for (int other = 0; other < 40; other++) {
                                                        if (enemyUnits[other] != null && enemyUnits[other].aiMode == 1
                                                                && enemyUnits[other].wakeGroup == activeUnit.wakeGroup) {
                                                            enemyUnits[other].aiMode = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (canReach(playerUnits[playerIndex].cellX, playerUnits[playerIndex].cellY,
                                        activeUnit.cellX, activeUnit.cellY, activeWeapon, false)) {
                                    // A stationary unit (aiMode 2) only fires from where it
                                    // stands.
                                    moveDestination[0] = activeUnit.cellX;
                                    moveDestination[1] = activeUnit.cellY;
                                    targetType = 3;
                                    targetIndex = (byte) playerIndex;
                                    targetUnit = playerUnits[targetIndex];
                                    defenderWeapon = (byte) (targetUnit.ap >= 1 ? 27 : -1);
                                }
                            }
                        }
                    }
                }
                if (moveDestination[0] == -1 && activeUnit.aiMode == 0) {
                    // nothing in reach: walk toward the remembered position
                    fillReachable(activeUnit.unitClass, activeUnit.getMoveSteps() * 2, activeUnit.ap * 2,
                            activeUnit.cellX, activeUnit.cellY, 4);
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            // Picks the reachable cell that is free (or the enemy's own) and
                            // closest to the goal in Manhattan distance.
                            if (reachMap[cellIndex(col, row)] != -1
                                    && (cellOccupants[cellIndex(col, row)] == -1
                                            || col == activeUnit.cellX && row == activeUnit.cellY)
                                    && (moveDestination[0] == -1
                                            || Math.abs(col - activeUnit.goalX) + Math.abs(row - activeUnit.goalY)
                                            < Math.abs(moveDestination[0] - activeUnit.goalX) + Math.abs(moveDestination[1] - activeUnit.goalY)
                                            || Math.abs(col - activeUnit.goalX) + Math.abs(row - activeUnit.goalY)
                                            == Math.abs(moveDestination[0] - activeUnit.goalX) + Math.abs(moveDestination[1] - activeUnit.goalY)
                                            && col != moveDestination[1])) {
                                moveDestination[0] = col;
                                moveDestination[1] = row;
                                activeWeapon = -1;
                            }
                        }
                    }
                    tracePath(activeUnit.unitClass, activeUnit.cellX, activeUnit.cellY, moveDestination[0], moveDestination[1]);
                    // The search above used double steps and double AP, so a path cell is within
                    // real reach when it has at least ap left. For example, with ap 10 the start
                    // holds 20, and a cell with 12 left cost 8. The farthest such free cell
                    // becomes the destination.
                    for (int step = activeUnit.getMoveSteps(); step >= 0; step--) {
                        if (reachMap[cellIndex(pathX[step], pathY[step])] - activeUnit.ap >= 0
                                && cellOccupants[cellIndex(pathX[step], pathY[step])] == -1) {
                            moveDestination[0] = pathX[step];
                            moveDestination[1] = pathY[step];
                            break;
                        }
                    }
                    // reachMap is filled again with the real AP, because the move code reads the
                    // AP left from it.
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            reachMap[cellIndex(col, row)] = -1;
                        }
                    }
                    fillReachable(activeUnit.unitClass, activeUnit.getMoveSteps(), activeUnit.ap,
                            activeUnit.cellX, activeUnit.cellY, 4);
                } else if (moveDestination[0] == -1 && (activeUnit.aiMode == 1 || activeUnit.aiMode == 2)) {
                    moveDestination[0] = activeUnit.cellX;
                    moveDestination[1] = activeUnit.cellY;
                    activeWeapon = -1;
                }
                setScrollPos(activeUnit.cellX * 25 + 12 - 88);
                enterState((byte) 3);
            } else {
                enterState((byte) 12);
            }
        }
    }


    /**
     * Command menu for state 1 (own move), 16 (second move) and 4 (answering an enemy attack).
     */
    private void updateCommandMenu() {
        // In the counter menu the player unit is the target, so the target's slots are listed.
        Unit menuUnit = activeType == 3 ? playerUnits[activeIndex] : playerUnits[targetIndex];
        if (animFrame < 3) {
            animFrame++;
            return;
        }
        // Soft keys on the move menus, or choosing NO on the wait tab, undo the move. Soft keys do
        // nothing in the counter menu.
        if ((!leftSoftPressed && !rightSoftPressed || state == 4) && (cursorX != 2 || cursorY != 1 || !selectPressed)) {
            if (leftPressed && state == 1) {
                cursorX--;
                cursorY = 0;
                leftPressed = false;
                if (cursorX < 0) {
                    cursorX = 2;
                }
            } else if (rightPressed && state == 1) {
                cursorX++;
                cursorY = 0;
                rightPressed = false;
                if (cursorX > 2) {
                    cursorX = 0;
                }
            }
        } else {
            // undo the move and return the unit to where it started
            cellOccupants[cellIndex(moveStart[0], moveStart[1])] = cellOccupants[cellIndex(moveDestination[0], moveDestination[1])];
            if (moveDestination[0] != moveStart[0] || moveDestination[1] != moveStart[1]) {
                cellOccupants[cellIndex(moveDestination[0], moveDestination[1])] = -1;
            }
            activeUnit.cellX = moveStart[0];
            activeUnit.cellY = moveStart[1];
            // The start cell holds the AP the unit had before moving, since fillReachable began
            // there.
            activeUnit.ap = reachMap[cellIndex(moveStart[0], moveStart[1])];
            if (state == 1) {
                enterState((byte) 3);
            } else {
                enterState((byte) 14);
            }
            setScrollPos(activeUnit.cellX * 25 + 12 - 88);
        }
        if (upPressed) {
            switch (cursorX) {
                case 1:
                    if (cursorY == 0) {
                        if (subIndex != 0) {
                            subIndex--;
                            break;
                        }
                        if (actionListSize > 4) {
                            cursorY = 3;
                            subIndex = (byte) (actionListSize - 4);
                            break;
                        }
                        cursorY = (byte) (actionListSize - 1);
                        break;
                    }
                    cursorY--;
                    break;
                case 2:
                    cursorY = (cursorY + 1) % 2;
                    break;
                default:
                    break;
            }
            upPressed = false;
        } else if (downPressed) {
            switch (cursorX) {
                case 1:
                    if (cursorY != 3 && cursorY != actionListSize - 1) {
                        cursorY++;
                        break;
                    }
                    if (subIndex + 4 < actionListSize) {
                        subIndex++;
                        break;
                    }
                    cursorY = 0;
                    subIndex = 0;
                    break;
                case 2:
                    cursorY = (cursorY + 1) % 2;
                    break;
                default:
                    break;
            }
            downPressed = false;
        }
        int slot = -1;
        frameCounter = (frameCounter + 1) % 1000;
        if (cursorX == 1) {
            // find the weapon slot behind the highlighted list entry
            int listed = 0;
            for (int s = 0; s < 4; s++) {
                if (menuUnit.slots[s] != -1 && (WEAPON_TYPE[menuUnit.slots[s]] == 0 || WEAPON_TYPE[menuUnit.slots[s]] == 1
                        || WEAPON_TYPE[menuUnit.slots[s]] == 2)) {
                    // Maps the highlighted entry back to its slot. Entries 27-29 have no slot and
                    // leave it -1, so the checks below handle them before slotAmmo is read.
                    if (listed == cursorY + subIndex) {
                        slot = s;
                        break;
                    }
                    listed++;
                }
            }
        }
        if (selectPressed || confirmPressed) {
            switch (cursorX) {
                case 1:
                    if (actionList[cursorY + subIndex] == 29) {
                        if (playerUnits[0].ap < Unit.specialApCosts[activeUnit.kind]
                                || activeUnit.ap < Unit.specialApCosts[activeUnit.kind]) {
                            message = "Not enough AP.";
                            break;
                        }
                    } else if (actionList[cursorY + subIndex] == 28 && state == 4) {
                        defenderWeapon = -1;
                        enterState((byte) 19);
                        cursorX = 1;
                        break;
                    } else if (actionList[cursorY + subIndex] == 27 && state == 4) {
                        if (menuUnit.ap == 0) {
                            message = "Not enough AP.";
                            break;
                        }
                        defenderWeapon = 27;
                        enterState((byte) 19);
                        cursorX = 1;
                        break;
                    } else if (menuUnit.slotAmmo[slot] == 0) {
                        message = "No stock.";
                        break;
                    } else if (menuUnit.ap < WEAPON_AP_COST[actionList[cursorY + subIndex]]) {
                        message = "Not enough AP.";
                        break;
                    } else if (state == 4 && !canReach(activeUnit.cellX, activeUnit.cellY, targetUnit.cellX, targetUnit.cellY,
                            actionList[cursorY + subIndex], true)) {
                        message = "Not in attack range.";
                        break;
                    } else if (state == 4) {
                        defenderWeapon = actionList[cursorY + subIndex];
                        enterState((byte) 19);
                        cursorX = 1;
                        break;
                    }
                    activeWeapon = actionList[cursorY + subIndex];
                    // Attack target selection starts on the unit's new cell.
                    cursorX = moveDestination[0];
                    cursorY = moveDestination[1];
                    enterState((byte) 5);
                    break;
                case 2:
                    if (cursorY == 0) {
                        cursorX = moveDestination[0];
                        cursorY = moveDestination[1];
                        finishAction();
                    }
                    break;
                default:
                    break;
            }
            confirmPressed = false;
            selectPressed = false;
        }
    }


    /**
     * Plays one frame of an exchange in state 7 (the opening strike) or state 20 (the answer).
     * Each call advances the shot animation, rolls hits on even animFrames, then spends AP and
     * ends the action or hands over to the counterattack.
     */
    private void resolveAttack() {
        Unit striker;
        Unit defender;
        byte defenderType;
        byte weapon;
        // Normally the acting unit strikes in state 7 and the target answers in state 20. A kind 5
        // target holding a type 0 or 1 answer weapon reverses this, so it fires first. enterState,
        // paintScreen and drawUnits repeat this test and must stay in step with it.
        boolean activeAttacks = targetUnit != null && targetUnit.kind == 5 && defenderWeapon != -1
                && (WEAPON_TYPE[defenderWeapon] == 0 || WEAPON_TYPE[defenderWeapon] == 1)
                ? state == 20 : state == 7;
        if (activeAttacks) {
            striker = activeUnit;
            defender = targetUnit;
            defenderType = targetType;
            weapon = activeWeapon;
        } else {
            striker = targetUnit;
            defender = activeUnit;
            defenderType = activeType;
            weapon = defenderWeapon;
        }
        frameCounter++;
        boolean animateImpact = false;
        if (weapon != 18 && weapon != 17) {
            if (targetType != 2 && targetType != 0) {
                if (frameCounter > animEnd) {
                    animateImpact = true;
                }
            } else if (frameCounter > animEnd && (!actionDone || weapon == 6)) {
                animateImpact = true;
            }
            if (animateImpact) {
                if (weapon != 0 && weapon != 11 && weapon != 13) {
                    TileMapRenderer.advanceActor(1, false);
                } else {
                    TileMapRenderer.advanceActor(0, false);
                }
            }
        }
        if (!actionDone && !striker.advanceAnimation(weapon, false)) {
            actionDone = true;
            // Weapon 6 is a projectile. Its impact waits two frames per cell of Chebyshev
            // distance, so a target 3 columns and 1 row away lands 6 frames after the firing
            // animation ends. animEnd was parked at 10000 so no impact is drawn before this point.
            if (weapon == 6) {
                // projectile: its flight time depends on the distance
                int targetX;
                int targetY;
                if (defenderType != 4 && defenderType != 3) {
                    targetX = targetIndex % mapCols;
                    targetY = targetIndex / mapCols;
                } else {
                    targetX = defender.cellX;
                    targetY = defender.cellY;
                }
                int distance = Math.abs(striker.cellX - targetX);
                if (Math.abs(striker.cellY - targetY) > distance) {
                    distance = Math.abs(striker.cellY - targetY);
                }
                animStart = frameCounter;
                animEnd = frameCounter + distance * 2;
            }
        }
        if (actionDone) {
            striker.animation = 31;
        }
        if (targetType == 0) {
            if (actionDone && frameCounter > animEnd) {
                enterState((byte) 13);
                return;
            }
        } else if (targetType == 2) {
            if (actionDone && frameCounter > animEnd) {
                // Kind 2 objects take a single shot: the cell is cleared and scorched once the
                // explosion actor finishes.
                cellOccupants[targetIndex] = -1;
                effectId = 33;
                setScrollPos(targetIndex % mapCols * 25 - 88);
                if (!TileMapRenderer.advanceActor(33, false)) {
                    scorchedCells[targetIndex] = true;
                    striker.ap -= WEAPON_AP_COST[weapon];
                    finishAction();
                    setScrollPos(cursorX * 25 + 12 - 88);
                    effectId = -1;
                    return;
                }
            }
        } else if (frameCounter > animEnd) {
            // Each hit uses two animFrames and only even frames roll, so weapon 12 (multiplier 5)
            // rolls on frames 0, 2, 4, 6 and 8. Weapons 17 and 18 never use WEAPON_ACCURACY, whose
            // 17 entries stop before them.
            if (animFrame < WEAPON_MULTIPLIER[weapon] * 2 && animFrame % 2 == 0) {
                // Weapon 18 refills only limited slots of types 0 and 1. Slots with ammo -1 have
                // no count and are left alone.
                if (weapon == 18) {
                    // refill the defender's ammunition
                    for (int s = 0; s < 4; s++) {
                        byte slotWeapon;
                        if ((slotWeapon = defender.slots[s]) != -1
                                && (WEAPON_TYPE[slotWeapon] == 0 || WEAPON_TYPE[slotWeapon] == 1)
                                && defender.slotAmmo[s] != -1) {
                            defender.slotAmmo[s] = ammo[slotWeapon];
                        }
                    }
                    defenderWeapon = -1;
                } else if (weapon == 17) {
                    // heal by a percentage of the maximum
                    int percent = WEAPON_DAMAGE[weapon];
                    if (striker.kind == 3) {
                        percent += 20;
                    }
                    // Heal is a percentage of maxHp. Kind 3 adds 20 to it, so a kind 3 healer
                    // restores 50% and a 300 HP unit regains 150. If the heal is capped at maxHp,
                    // the shown number is lowered to the amount actually gained.
                    damageRolls[0] = defender.maxHp * percent / 100;
                    popupOffsetX[0] = 12;
                    popupOffsetY[0] = 0;
                    defender.hp += damageRolls[0];
                    if (defender.hp > defender.maxHp) {
                        damageRolls[0] = damageRolls[0] + defender.maxHp - defender.hp;
                        defender.hp = defender.maxHp;
                    }
                    defenderWeapon = -1;
                } else {
                    byte hitChance = computeHitChance(weapon, striker, defender, state != 7);
                    // Weapons other than 0, 11 and 13 roll every hit on the first even frame. The
                    // -1 check keeps later frames from rolling again. Weapons 0, 11 and 13 roll
                    // one hit per two frames, stored at animFrame / 2.
                    if (weapon != 0 && weapon != 11 && weapon != 13) {
                        for (int hit = 0; hit < WEAPON_MULTIPLIER[weapon]; hit++) {
                            if (damageRolls[hit] == -1) {
                                if (WEAPON_MULTIPLIER[weapon] == 1) {
                                    popupOffsetX[0] = 12;
                                    popupOffsetY[0] = 0;
                                } else {
                                    popupOffsetX[hit] = (byte) GameManager.nextRandom(25);
                                    popupOffsetY[hit] = (byte) (GameManager.nextRandom(16) - 12);
                                }
                                if (hitChance >= GameManager.nextRandom(100) + 1) {
                                    damageRolls[hit] = adjustDamage(baseDamage((int) weapon, striker.attack));
                                    // Defending (defenderWeapon 27) halves every incoming hit. It
                                    // costs the target one AP when the exchange ends.
                                    if (defenderWeapon == 27) {
                                        damageRolls[hit] /= 2;
                                    }
                                    defender.hp -= damageRolls[hit];
                                } else {
                                    // -2 marks a miss and -1 a hit not rolled yet. paintScreen
                                    // draws "miss" for -2 and nothing for -1.
                                    damageRolls[hit] = -2; // miss
                                }
                                if (defender.hp < 0) {
                                    defender.hp = 0;
                                }
                            }
                        }
                    } else {
                        if (WEAPON_MULTIPLIER[weapon] == 1) {
                            popupOffsetX[0] = 12;
                            popupOffsetY[0] = 0;
                        } else {
                            popupOffsetX[animFrame / 2] = (byte) (12 + GameManager.nextRandom(6));
                            popupOffsetY[animFrame / 2] = (byte) GameManager.nextRandom(16);
                        }
                        if (hitChance >= GameManager.nextRandom(100) + 1) {
                            damageRolls[animFrame / 2] = adjustDamage(baseDamage((int) weapon, striker.attack));
                            if (defenderWeapon == 27) {
                                damageRolls[animFrame / 2] /= 2;
                            }
                            defender.hp -= damageRolls[animFrame / 2];
                        } else {
                            damageRolls[animFrame / 2] = -2; // miss
                        }
                        if (defender.hp < 0) {
                            defender.hp = 0;
                        }
                    }
                }
            }
            // Three frames are held after the last hit so the last number can rise before AP is
            // spent.
            if (animFrame < WEAPON_MULTIPLIER[weapon] * 2 + 3) {
                animFrame++;
                return;
            }
            if (actionDone) {
                if (weapon == 17) {
                    striker.morale++;
                    if (striker.morale > 100) {
                        striker.morale = 100;
                    }
                }
                boolean defeated = false;
                if (defender.hp == 0) {
                    defeated = true;
                    recordDefeat(striker, defender, defenderType);
                    setScrollPos(defender.cellX * 25 + 12 - 88);
                }
                striker.ap -= WEAPON_AP_COST[weapon];
                if (defenderWeapon == 27) {
                    targetUnit.ap--;
                }
                // Only the opening strike can lead to a counter. It does not happen after a
                // defence, when there is no answer weapon, or when the defender is down. State 20
                // runs this method again with the roles swapped.
                if (state == 7 && defenderWeapon != -1 && defender.hp != 0 && defenderWeapon != 27) {
                    // the defender strikes back
                    enterState((byte) 20);
                    return;
                }
                finishAction();
                if (defeated) {
                    cursorX = defender.cellX;
                    cursorY = defender.cellY;
                }
                setScrollPos(cursorX * 25 + 12 - 88);
            }
        }
    }


    /**
     * Phase 2 screens: story (11), name entry (12), endings and credits (7-10), stage map (4), and
     * the tabs 0-3 with their sub-screens (5, 6, 13).
     */
    private void updateMenu() {
        if (this.state == 11) {
            if (this.advanceText() || this.rightSoftPressed) {
                this.redraw = true;
                this.state = 12;
                this.cursorY = 0;
                this.cursorX = 0;
                this.rightSoftPressed = false;
            }
        } else if (this.state == 12) {
            if (this.cursorY == 0) {
                char letter = this.nameText.charAt(this.cursorX);
                this.frameCounter = (this.frameCounter + 1) % 1000;
                if (this.leftPressed) {
                    --this.cursorX;
                    if (this.cursorX < 0) {
                        this.cursorX = 0;
                    }
                    this.leftPressed = false;
                } else if (this.rightPressed) {
                    boolean tailBlank = true;
                    char previousLetter = this.nameText.charAt(this.cursorX);
                    this.cursorX++;
                    if (this.cursorX > 5) {
                        this.cursorX = 5;
                    }
                    for (int charIndex = this.cursorX; charIndex < 5; ++charIndex) {
                        if (this.nameText.charAt(charIndex) != ' ') {
                            tailBlank = false;
                        }
                    }
                    // Moving onto a blank tail repeats the previous letter.
                    if (tailBlank) {
                        letter = previousLetter;
                    } else {
                        letter = this.nameText.charAt(this.cursorX);
                    }
                } else if (this.downPressed) {
                    // A held up or down key changes the letter once, then again on every frame
                    // from the fourth.
                    if (this.keyHoldFrames == 0 || this.keyHoldFrames >= 4) {
                        // Cycles space, a-z, A-Z, then back to space.
                        letter = ((letter == ' ') ? 'a' : ((letter == 'z') ? 'A' : ((letter == 'Z') ? ' ' : ((char) (letter + 1)))));
                    }
                    if (this.keyHoldFrames < 4) {
                        ++this.keyHoldFrames;
                    }
                } else if (this.upPressed) {
                    if (this.keyHoldFrames == 0 || this.keyHoldFrames >= 4) {
                        letter = ((letter == ' ') ? 'Z' : ((letter == 'A') ? 'z' : ((letter == 'a') ? ' ' : ((char) (letter - 1)))));
                    }
                    if (this.keyHoldFrames < 4) {
                        ++this.keyHoldFrames;
                    }
                } else if (this.selectPressed || this.confirmPressed) {
                    boolean hasLetter = false;
                    int charIndex = 0;
                    if (charIndex < this.nameText.length()) {
                        while (true) {
                            if (this.nameText.charAt(charIndex) != ' ') {
                                hasLetter = true;
                            }
                            ++charIndex;
                            if (charIndex >= this.nameText.length()) {
                                break;
                            }
                        }
                    }
                    if (hasLetter) {
                        this.confirmPressed = false;
                        this.selectPressed = false;
                        this.cursorY = 1;
                    }
                } else if (this.rightSoftPressed) {
                    this.nameText = "      ";
                    this.cursorX = 0;
                }
                if (this.downPressed || this.upPressed || this.rightPressed) {
                    this.rightPressed = false;
                    if (this.cursorX != 5) {
                        this.nameText = new StringBuffer().append(this.nameText.substring(0, this.cursorX)).append(letter).append(this.nameText.substring(this.cursorX + 1)).toString();
                    } else {
                        this.nameText = new StringBuffer().append(this.nameText.substring(0, this.cursorX)).append(letter).toString();
                    }
                }
            } else if (this.cursorY == 1) {
                if (!this.selectPressed && !this.confirmPressed) {
                    if (this.leftSoftPressed || this.rightSoftPressed) {
                        this.rightSoftPressed = false;
                        this.leftSoftPressed = false;
                        this.cursorY = 0;
                    }
                } else {
                    this.redraw = true;
                    this.confirmPressed = false;
                    this.selectPressed = false;
                    SoundPlayer.play(7, false);
                    this.scrollOffset = 0;
                    this.visibleRows = 4;
                    this.state = 4;
                    this.cursorX = 0;
                    this.lines = this.textFont.wrapText(data.GameText.stageDescriptions[this.cursorX].toCharArray(), 78);
                    // Strip trailing blanks from the entered name.
                    for (int charIndex = 5; charIndex >= 0; --charIndex) {
                        if (this.nameText.charAt(charIndex) != ' ') {
                            break;
                        }
                        this.nameText = this.nameText.substring(0, charIndex);
                    }
                    data.GameText.params[0] = this.nameText;
                }
            }
        } else if (this.state == 7) {
            if (this.advanceText()) {
                this.state = 9;
                this.redraw = true;
            }
        } else if (this.state == 8) {
            if (this.advanceText()) {
                this.state = 10;
                this.visibleRows = 12;
                this.lines = this.layoutText("Publisher & Developer: Examplesoft \n\nGame Development:\nAlex Moss, Ben Reed, Cal Hart, Dana Lowe\n\nGraphic Design: \nEli Ford, Finn Hale, Gus Park\n\nMusic: \nHal and Ivo\n\nScript:\nJane Rowe\n\n\n\n\n\n\n\nThank You for Playing.\n\nExamplesoft ( c ) 2007.",
                        116, this.textFont);
                this.redraw = true;
            }
        } else if (this.state == 9) {
            if (this.selectPressed) {
                this.frameCounter = (this.frameCounter + 1) % 1000;
                this.selectPressed = false;
                this.state = 10;
                this.visibleRows = 12;
                this.lines = this.layoutText("Publisher & Developer: Examplesoft \n\nGame Development:\nAlex Moss, Ben Reed, Cal Hart, Dana Lowe\n\nGraphic Design: \nEli Ford, Finn Hale, Gus Park\n\nMusic: \nHal and Ivo\n\nScript:\nJane Rowe\n\n\n\n\n\n\n\nThank You for Playing.\n\nExamplesoft ( c ) 2007.",
                        116, this.textFont);
                this.redraw = true;
            }
        } else if (this.state == 10) {
            if (this.advanceText()) {
                this.host.setState(GameManager.STATE_NEW_GAME);
                this.host.setScreen(GameManager.SCREEN_SELECT);
                this.redraw = true;
            }
        } else if (this.state == 4) {
            this.frameCounter = (this.frameCounter + 1) % 1000;
            this.applyScroll();
            int previousStage = this.cursorX;
            if (this.leftPressed) {
                // With at most three clears, left and right move among stages 0-3, skipping
                // cleared ones. The loop ends because one of those four stages is always still
                // open.
                if (this.clearedStages <= 3) {
                    boolean shouldContinue = true;
                    while (shouldContinue) {
                        --this.cursorX;
                        if (this.cursorX < 0) {
                            this.cursorX = 3;
                        }
                        shouldContinue = this.cleared[this.cursorX];
                    }
                }
                if (this.cursorX != previousStage) {
                    this.lines = this.textFont.wrapText(data.GameText.stageDescriptions[this.cursorX].toCharArray(), 78);
                    this.visibleRows = 4;
                    this.scrollOffset = 0;
                }
                this.leftPressed = false;
            } else if (this.rightPressed) {
                if (this.clearedStages <= 3) {
                    boolean shouldContinue = true;
                    while (shouldContinue) {
                        this.cursorX = (this.cursorX + 1) % 4;
                        shouldContinue = this.cleared[this.cursorX];
                    }
                }
                if (this.cursorX != previousStage) {
                    this.lines = this.textFont.wrapText(data.GameText.stageDescriptions[this.cursorX].toCharArray(), 78);
                    this.visibleRows = 4;
                    this.scrollOffset = 0;
                }
                this.rightPressed = false;
            } else if (this.selectPressed || this.confirmPressed) {
                int targetStage = -1;
                // Only an open, uncleared stage starts.
                if (!this.cleared[this.cursorX] && (this.clearedStages <= 3 ? this.cursorX <= 3 : this.cursorX == this.clearedStages)) {
                    targetStage = this.cursorX;
                }
                if (targetStage != -1) {
                    currentStage = targetStage;
                    SoundPlayer.play(5, false);
                    this.scrollOffset = 0;
                    this.state = 0;
                    this.redraw = true;
                    this.cursorY = 0;
                    this.cursorX = 0;
                }
                this.confirmPressed = false;
                this.selectPressed = false;
            } else if (this.rightSoftPressed) {
                this.returnToMenu();
                this.rightSoftPressed = false;
            }
        } else if (this.rightSoftPressed && this.cursorY == 0 && (this.state == 1 || this.state == 0 || this.state == 2 || this.state == 3)) {
            SoundPlayer.play(7, false);
            this.state = 4;
            this.cursorX = currentStage;
            this.lines = this.textFont.wrapText(data.GameText.stageDescriptions[this.cursorX].toCharArray(), 78);
            this.rightSoftPressed = false;
            this.redraw = true;
        } else {
            this.frameCounter = (this.frameCounter + 1) % 1000;

            // The tabs are states 0-3 and wrap. Changing tab resets the shown unit to unit 0.
            boolean previousTab = false;
            if (this.cursorY == 0 && (this.leftPressed || this.prevPressed)) {
                previousTab = true;
            } else if ((this.state == 3 || this.state == 0) && this.prevPressed) {
                previousTab = true;
            } else if ((this.state == 1 || this.state == 2) && this.cursorY == 1 && this.prevPressed) {
                previousTab = true;
            }
            if (previousTab) {
                this.cursorY = 0;
                this.cursorX = 0;
                --this.state;
                if (this.state < 0) {
                    this.state = 3;
                }
                this.activeUnit = this.playerUnits[0];
                this.activeWeapon = this.activeUnit.buildShopList()[0];
                this.leftPressed = false;
                this.prevPressed = false;
            }
            boolean nextTab = false;
            if (this.cursorY == 0 && (this.rightPressed || this.nextPressed)) {
                nextTab = true;
            } else if ((this.state == 3 || this.state == 0) && this.nextPressed) {
                nextTab = true;
            } else if ((this.state == 1 || this.state == 2) && this.cursorY == 1 && this.nextPressed) {
                nextTab = true;
            }
            if (nextTab) {
                this.cursorY = 0;
                this.cursorX = 0;
                this.state = (byte) ((this.state + 1) % 4);
                this.activeUnit = this.playerUnits[0];
                this.activeWeapon = this.activeUnit.buildShopList()[0];
                this.rightPressed = false;
                this.nextPressed = false;
            }
            if (this.cursorY == 0 && (this.selectPressed || this.confirmPressed)) {
                this.cursorY = 1;
                this.cursorX = 0;
                this.selectPressed = false;
                this.confirmPressed = false;
            }

            if (this.state == 0) {
                this.frameCounter = (this.frameCounter + 1) % 100;
                // The profile pane has two pages, scrollOffset 0 and 1.
                if (this.downPressed && this.cursorY < 1) {
                    ++this.cursorY;
                    this.scrollOffset = 0;
                    this.downPressed = false;
                } else if (this.upPressed && this.cursorY > 0 && this.scrollOffset == 0) {
                    --this.cursorY;
                    this.upPressed = false;
                } else if (this.leftSoftPressed || this.rightSoftPressed) {
                    this.scrollOffset = 0;
                    this.cursorY = 0;
                    this.rightSoftPressed = false;
                    this.leftSoftPressed = false;
                } else if (this.cursorY == 1) {
                    if (this.upPressed) {
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                        this.upPressed = false;
                    } else if (this.downPressed) {
                        if (this.scrollOffset < 1) {
                            ++this.scrollOffset;
                        }
                        this.downPressed = false;
                    } else if (this.leftPressed) {
                        this.cursorX = this.nextUnit(this.cursorX, false, false);
                        this.activeUnit = this.playerUnits[this.cursorX];
                        this.leftPressed = false;
                    } else if (this.rightPressed) {
                        this.cursorX = this.nextUnit(this.cursorX, false, true);
                        this.activeUnit = this.playerUnits[this.cursorX];
                        this.rightPressed = false;
                    }
                }
            } else if (this.state == 1) {
                // Rows 2-5 select slots 0-3.
                if (this.downPressed && this.cursorY < 5) {
                    ++this.cursorY;
                    this.downPressed = false;
                } else if (this.upPressed && this.cursorY > 0) {
                    --this.cursorY;
                    this.upPressed = false;
                } else if (this.leftSoftPressed || this.rightSoftPressed) {
                    if (this.cursorY == 1) {
                        this.cursorY = 0;
                    } else if (this.cursorY > 1) {
                        this.cursorY = 1;
                    }
                    this.rightSoftPressed = false;
                    this.leftSoftPressed = false;
                } else if (this.cursorY == 1 && (this.selectPressed || this.confirmPressed)) {
                    this.confirmPressed = false;
                    this.selectPressed = false;
                    this.cursorY = 2;
                } else if ((this.cursorY == 1 && this.leftPressed) || (this.cursorY >= 2 && this.prevPressed)) {
                    this.cursorX = this.nextUnit(this.cursorX, false, false);
                    this.activeUnit = this.playerUnits[this.cursorX];
                    this.leftPressed = false;
                    this.prevPressed = false;
                } else if ((this.cursorY == 1 && this.rightPressed) || (this.cursorY >= 2 && this.nextPressed)) {
                    this.cursorX = this.nextUnit(this.cursorX, false, true);
                    this.activeUnit = this.playerUnits[this.cursorX];
                    this.rightPressed = false;
                    this.nextPressed = false;
                }
                if (this.cursorY >= 2) {
                    this.activeWeapon = this.activeUnit.slots[this.cursorY - 2];
                }
            } else if (this.state == 2) {
                if (this.downPressed && this.cursorY < 2) {
                    ++this.cursorY;
                    this.downPressed = false;
                    return;
                }
                if (this.upPressed && this.cursorY > 0) {
                    --this.cursorY;
                    this.upPressed = false;
                    return;
                }
                if (this.leftSoftPressed || this.rightSoftPressed) {
                    if (this.cursorY == 1) {
                        this.cursorY = 0;
                    } else if (this.cursorY > 1) {
                        this.cursorY = 1;
                    }
                    this.rightSoftPressed = false;
                    this.leftSoftPressed = false;
                    return;
                }
                if (this.cursorY == 1 && (this.selectPressed || this.confirmPressed)) {
                    this.confirmPressed = false;
                    this.selectPressed = false;
                    this.cursorY = 2;
                    return;
                }
                if ((this.cursorY == 1 && this.leftPressed) || (this.cursorY >= 2 && this.prevPressed)) {
                    this.cursorX = this.nextUnit(this.cursorX, false, false);
                    this.activeUnit = this.playerUnits[this.cursorX];
                    this.activeWeapon = this.activeUnit.buildShopList()[0];
                    this.leftPressed = false;
                    this.prevPressed = false;
                    return;
                }
                if ((this.cursorY == 1 && this.rightPressed) || (this.cursorY >= 2 && this.nextPressed)) {
                    this.cursorX = this.nextUnit(this.cursorX, false, true);
                    this.activeUnit = this.playerUnits[this.cursorX];
                    this.activeWeapon = this.activeUnit.buildShopList()[0];
                    this.rightPressed = false;
                    this.nextPressed = false;
                    return;
                }
                if (this.cursorY != 2) {
                    return;
                }
                if (this.leftPressed || this.rightPressed) {
                    byte[] skills = this.activeUnit.buildShopList();
                    int skillIndex = 0;
                    int count = skills.length;
                    for (int index = 0; index < count; ++index) {
                        if (skills[index] == this.activeWeapon) {
                            skillIndex = index;
                            break;
                        }
                    }
                    if (this.leftPressed) {
                        --skillIndex;
                        if (skillIndex < 0) {
                            skillIndex = count - 1;
                        }
                    }
                    if (this.rightPressed) {
                        skillIndex = (skillIndex + 1) % count;
                    }
                    this.activeWeapon = skills[skillIndex];
                    this.leftPressed = false;
                    this.rightPressed = false;
                    return;
                }
                if (this.selectPressed || this.confirmPressed) {
                    int skillCount = this.activeUnit.buildShopList().length;
                    // Skills 24 to 26 are stat upgrades bought directly; others go to a slot.
                    if (this.activeWeapon == 24) {
                        // Level-up prices and gains come from the Unit tables by current level, so
                        // a unit at hpLevel 2 pays hpPrices[2].
                        if (this.funds >= Unit.hpPrices[this.activeUnit.hpLevel]) {
                            this.activeUnit.maxHp += Unit.hpGains[this.activeUnit.unitClass][this.activeUnit.hpLevel];
                            this.activeUnit.hp += Unit.hpGains[this.activeUnit.unitClass][this.activeUnit.hpLevel];
                            this.funds -= Unit.hpPrices[this.activeUnit.hpLevel];
                            ++this.activeUnit.hpLevel;
                        }
                    } else if (this.activeWeapon == 25) {
                        if (this.funds >= Unit.attackPrices[this.activeUnit.attackLevel]) {
                            this.activeUnit.attack += Unit.attackGains[this.activeUnit.unitClass][this.activeUnit.attackLevel];
                            this.funds -= Unit.attackPrices[this.activeUnit.attackLevel];
                            ++this.activeUnit.attackLevel;
                        }
                    } else if (this.activeWeapon == 26) {
                        if (this.funds >= Unit.speedPrices[this.activeUnit.speedLevel]) {
                            this.activeUnit.speed += Unit.speedGains[this.activeUnit.unitClass][this.activeUnit.speedLevel];
                            this.funds -= Unit.speedPrices[this.activeUnit.speedLevel];
                            ++this.activeUnit.speedLevel;
                        }
                    } else if (this.funds >= WEAPON_PRICE[this.activeWeapon]) {
                        this.cursorY = 1;
                        this.pendingSlot = 2;
                        this.state = 6;
                    }
                    // A stat at its top level drops out of the shop list, so the selection jumps
                    // back to the first entry.
                    if (skillCount != this.activeUnit.buildShopList().length) {
                        this.activeWeapon = this.activeUnit.buildShopList()[0];
                    }
                    this.confirmPressed = false;
                    this.selectPressed = false;
                }
            } else if (this.state == 3) {
                // Stages 6 and 7 and the first battle use the whole roster. Other stages let the
                // player choose.
                if (!(currentStage == 6 || currentStage == 7 || this.clearedStages == 0)) {
                    boolean didMove = false;
                    if (this.downPressed && this.cursorY < 3) {
                        ++this.cursorY;
                        didMove = true;
                        this.downPressed = false;
                    } else if (this.upPressed && this.cursorY > 0) {
                        --this.cursorY;
                        didMove = true;
                        this.upPressed = false;
                    } else if (this.leftPressed && this.cursorX > 0) {
                        --this.cursorX;
                        didMove = true;
                        this.leftPressed = false;
                    } else if (this.rightPressed && this.cursorX < 2) {
                        ++this.cursorX;
                        didMove = true;
                        this.rightPressed = false;
                    } else if (this.leftSoftPressed || this.rightSoftPressed) {
                        this.cursorY = 0;
                        this.rightSoftPressed = false;
                        this.leftSoftPressed = false;
                    }
                    if (!(didMove || (this.cursorY >= 1 && (this.selectPressed || this.confirmPressed)))) {
                        return;
                    }
                    int cursorSlot = -1;
                    int index = 0;
                    // Grid position (cursorY - 1) * 3 + cursorX counts only active units, so gaps
                    // in the roster are skipped.
                    for (int slot = 0; slot < 9; slot++) {
                        if (this.mechActive[slot]) {
                            if (index == (this.cursorY - 1) * 3 + this.cursorX) {
                                cursorSlot = slot;
                                break;
                            }
                            ++index;
                        }
                    }
                    if (cursorSlot != -1) {
                        this.activeUnit = this.playerUnits[cursorSlot];
                        // Unit 0 is always deployed. On stage 5 unit 1 is as well.
                        if ((this.selectPressed || this.confirmPressed) && cursorSlot != 0) {
                            if (cursorSlot != 1 || currentStage != 5) {
                                this.deployed[cursorSlot] = !this.deployed[cursorSlot];
                                int numSelected = 0;
                                int numActive = 0;
                                for (int slot = 0; slot < 9; slot++) {
                                    if (this.mechActive[slot] && this.deployed[slot]) {
                                        ++numSelected;
                                    }
                                    // Reaching the stage limit goes straight to the launch
                                    // question.
                                    if (numSelected == deployLimit[currentStage]) {
                                        this.cursorY = 1;
                                        this.state = 5;
                                    }
                                }
                                if (this.state != 5 && this.deployed[cursorSlot]) {
                                    // Move the cursor on to the next available unit not yet chosen.
                                    int scanIndex = cursorSlot;
                                    for (int slot = 0; slot < 9; slot++) {
                                        if (this.mechActive[slot]) {
                                            ++numActive;
                                        }
                                    }
                                    boolean searching = true;
                                    while (searching) {
                                        scanIndex = (scanIndex + 1) % 9;
                                        if (this.mechActive[scanIndex]) {
                                            // The grid position moves with the search so the
                                            // cursor lands on the unit found.
                                            index = (index + 1) % numActive;
                                            if (!this.deployed[scanIndex]) {
                                                searching = false;
                                                this.activeUnit = this.playerUnits[scanIndex];
                                            }
                                        }
                                    }
                                    this.cursorY = index / 3 + 1;
                                    this.cursorX = index % 3;
                                }
                                this.confirmPressed = false;
                                this.selectPressed = false;
                            }
                        }
                    }
                } else {
                    // Everyone on the roster goes.
                    for (int slot = 0; slot < 9; slot++) {
                        if (this.mechActive[slot]) {
                            this.deployed[slot] = true;
                        }
                    }
                    boolean didNavigate = false;
                    if (this.downPressed && this.cursorY < 3) {
                        ++this.cursorY;
                        didNavigate = true;
                        this.downPressed = false;
                    } else if (this.upPressed && this.cursorY > 0) {
                        --this.cursorY;
                        didNavigate = true;
                        this.upPressed = false;
                    } else if (this.leftPressed && this.cursorX > 0) {
                        --this.cursorX;
                        didNavigate = true;
                        this.leftPressed = false;
                    } else if (this.rightPressed && this.cursorX < 2) {
                        ++this.cursorX;
                        didNavigate = true;
                        this.rightPressed = false;
                    } else if (this.leftSoftPressed || this.rightSoftPressed) {
                        this.cursorY = 0;
                        this.rightSoftPressed = false;
                        this.leftSoftPressed = false;
                    }
                    if (!didNavigate && (this.cursorY < 1 || !this.selectPressed && !this.confirmPressed)) {
                        return;
                    }
                    if (this.cursorY != 0) {
                        int unitIndex = (this.cursorY - 1) * 3 + this.cursorX;
                        this.activeUnit = this.playerUnits[unitIndex];
                    }
                    if (this.selectPressed || this.confirmPressed) {
                        this.cursorY = 1;
                        this.state = 5;
                        this.confirmPressed = false;
                        this.selectPressed = false;
                    }
                }
            } else if (this.state == 5) {
                if (this.deployed[0]) {
                    if (this.downPressed) {
                        ++this.cursorY;
                        if (this.cursorY == 3) {
                            this.cursorY = 1;
                        }
                        this.downPressed = false;
                    } else if (this.upPressed) {
                        --this.cursorY;
                        if (this.cursorY == 0) {
                            this.cursorY = 2;
                        }
                        this.upPressed = false;
                    } else if ((this.selectPressed || this.confirmPressed) && this.cursorY == 1) {
                        this.enterPhase((byte) 0);
                        this.confirmPressed = false;
                        this.selectPressed = false;
                    }
                }
                // Cancelling clears every choice except units 0 and, on stage 5, unit 1.
                if (((this.selectPressed || this.confirmPressed) && (this.cursorY == 2 || !this.deployed[0])) || this.leftSoftPressed || this.rightSoftPressed) {
                    this.cursorY = 1;
                    this.cursorX = 0;
                    this.activeUnit = this.playerUnits[0];
                    this.state = 3;
                    if (!(currentStage == 6 || currentStage == 7 || this.clearedStages == 0)) {
                        for (int slot = 0; slot < 9; ++slot) {
                            if (slot != 0) {
                                if (this.playerUnits[slot].kind != 1 || currentStage != 5) {
                                    this.deployed[slot] = false;
                                }
                            }
                        }
                    }
                    this.confirmPressed = false;
                    this.selectPressed = false;
                    this.rightSoftPressed = false;
                    this.leftSoftPressed = false;
                }
            } else if (this.state == 6) {
                if (this.downPressed && this.cursorY == 1) {
                    ++this.cursorY;
                    // Rows 1 and 2 select slots 2 and 3.
                    this.pendingSlot = this.cursorY + 1;
                    this.downPressed = false;
                    return;
                }
                if (this.upPressed && this.cursorY == 2) {
                    --this.cursorY;
                    this.pendingSlot = this.cursorY + 1;
                    this.upPressed = false;
                    return;
                }
                if (this.leftSoftPressed || this.rightSoftPressed) {
                    this.state = 2;
                    this.cursorY = 2;
                    this.rightSoftPressed = false;
                    this.leftSoftPressed = false;
                    return;
                }
                if (this.selectPressed || this.confirmPressed) {
                    this.confirmPressed = false;
                    this.selectPressed = false;
                    this.pendingSlot = this.cursorY + 1;
                    this.cursorY = 1;
                    this.state = 13;
                    return;
                }
            } else if (this.state == 13) {
                if (this.downPressed) {
                    ++this.cursorY;
                    if (this.cursorY == 3) {
                        this.cursorY = 1;
                    }
                    this.downPressed = false;
                    return;
                }
                if (this.upPressed) {
                    --this.cursorY;
                    if (this.cursorY == 0) {
                        this.cursorY = 2;
                    }
                    this.upPressed = false;
                    return;
                }
                if ((this.selectPressed || this.confirmPressed) && this.cursorY == 1) {
                    // Buying replaces whatever was in the slot and fills it with table ammo.
                    this.funds -= WEAPON_PRICE[this.activeWeapon];
                    this.activeUnit.slots[this.pendingSlot] = this.activeWeapon;
                    this.activeUnit.slotAmmo[this.pendingSlot] = ammo[this.activeWeapon];
                    this.activeWeapon = this.activeUnit.buildShopList()[0];
                    this.confirmPressed = false;
                    this.selectPressed = false;
                    this.state = 2;
                    this.cursorY = 2;
                    this.confirmPressed = false;
                    this.selectPressed = false;
                    return;
                }
                if ((this.leftSoftPressed || this.rightSoftPressed) || ((this.selectPressed || this.confirmPressed) && this.cursorY == 2)) {
                    this.confirmPressed = false;
                    this.selectPressed = false;
                    this.rightSoftPressed = false;
                    this.leftSoftPressed = false;
                    this.state = 6;
                    this.cursorY = this.pendingSlot - 1;
                    return;
                }
            }
        }
    }


    // Scrolls the current text; returns true once every line has been shown.
    private boolean advanceText() {
        // A held key scrolls four times faster. Each line takes lineHeight * 2 frames, so 28
        // frames at lineHeight 14, or 7 when hurried.
        this.frameCounter = (this.frameCounter + (this.selectPressed || this.confirmPressed || this.downPressed ? 4 : 1));
        if (this.frameCounter >= this.lineHeight * 2) {
            ++this.scrollOffset;
            this.frameCounter -= this.lineHeight * 2;
        }
        if (this.scrollOffset >= this.lines.length) {
            this.confirmPressed = false;
            this.selectPressed = false;
            return true;
        }
        return false;
    }


    /**
     * Stops so the last page is full: scrollOffset never exceeds lines.length - visibleRows.
     */
    private void applyScroll() {
        if (upPressed) {
            if (scrollOffset > 0) {
                --scrollOffset;
            }
            upPressed = false;
        }
        if (downPressed) {
            if (scrollOffset < lines.length - visibleRows) {
                ++scrollOffset;
            }
            downPressed = false;
        }
    }


    /**
     * Queues the unit for the destruction effect. Defeating an enemy gives the actor 5 morale and
     * SP. Losing a player unit costs that unit 10 morale.
     */
    private void recordDefeat(Unit actor, Unit target, byte victimSide) {
        destroyAnimPending = true;
        destroyedUnits[destroyedCount] = target;
        ++destroyedCount;
        lastDestroyedSide = victimSide;
        TileMapRenderer.resetActor(28, false);
        if (victimSide == 4) {
            ++defeatCount;
            actor.morale += 5;
            if (actor.morale > 100) {
                actor.morale = 100;
            }
            if (actor.kind == 8) {
                // 26 SP instead of 20, for example.
                funds += target.spReward * 13 / 10; // +30% reward for kind 8
                bonusLabelValue += target.spReward * 13 / 10;
            } else {
                funds += target.spReward;
                bonusLabelValue += target.spReward;
            }
            // SP is capped at 999 here.
            if (funds > 999) {
                funds = 999;
            }
        } else {
            target.morale -= 10;
            if (target.morale < 0) {
                target.morale = 0;
            }
        }
        SoundPlayer.vibrate();
    }


    private String idleWarningText() {
        int count = 0;
        for (int i = 0; i < 9; ++i) {
            if (deployed[i] && !playerUnits[i].outOfPlay && (playerUnits[i].actions == 0)) {
                ++count;
            }
        }
        return new StringBuffer().append("There are ").append(count)
                .append(" mech-warriors left idle. \nAre you sure to end all activities in this turn?").toString();
    }


    // Writes the full game state to the "s" record store
    private void saveGame() {
        // Record 1 holds the save flag, record 2 the game state, record 3 the units. Record 2
        // holds funds (4), stage, cleared bits, name (6, padded with -1), mechActive (9), deployed
        // (9), event phase, total turns (4), turn (4), side, repulsed (4), defeats (4), give-ups
        // (8), rank sum (4) and scorched count. That is 61 bytes, then two bytes per scorched
        // cell, then the enemy count.
        createSaveStore("s");
        int saveSize = 0, extraSize = 0, offset = 0, blockedCellCount = 0, mechCount = 0, enemyCount = 0;
        for (int i = 0; i < 9; ++i) {
            if (mechActive[i])
                ++mechCount;
        }
        for (int i = 0; i < 40; ++i) {
            if (enemyUnits[i] != null)
                ++enemyCount;
        }
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                if (scorchedCells[cellIndex(col, row)]) {
                    ++blockedCellCount;
                }
            }
        }
        // 62 bytes plus the cell pairs. For example, 3 scorched cells give 68 bytes with the enemy
        // count at offset 67.
        if (currentStage != 7) {
            saveSize = 62;
            extraSize = blockedCellCount * 2;
        } else {
            saveSize = 62 + blockedCellCount * 2;
            extraSize = 1;
        }
        byte[] saveData = new byte[saveSize + extraSize];
        System.arraycopy(RecordHelper.intToBytes(funds), 0, saveData, 0, 4);
        offset += 4;
        saveData[offset++] = (byte) currentStage;
        // Bit s is stage s. Bit 7 makes the byte negative, which the load mask handles.
        byte clears = 0;
        for (int s = 0; s < 8; ++s) {
            if (cleared[s])
                clears |= 1 << s;
        }
        saveData[offset++] = clears;
        int nameLen = nameText.length();
        for (int c = 0; c < nameLen; ++c) {
            saveData[offset++] = (byte) nameText.charAt(c);
        }
        for (int c = nameLen; c < 6; ++c) {
            saveData[offset++] = -1;
        }
        for (int i = 0; i < 9; ++i) {
            saveData[offset + i] = (byte) (mechActive[i] ? 1 : 0);
        }
        offset += 9;
        for (int i = 0; i < 9; ++i) {
            saveData[offset + i] = (byte) (deployed[i] ? 1 : 0);
        }
        offset += 9;
        saveData[offset++] = (byte) stageEventPhase;
        System.arraycopy(RecordHelper.intToBytes(totalTurns), 0, saveData, offset, 4);
        offset += 4;
        System.arraycopy(RecordHelper.intToBytes(turnNumber), 0, saveData, offset, 4);
        offset += 4;
        saveData[offset++] = turnSide;
        System.arraycopy(RecordHelper.intToBytes(repulsedEnemies), 0, saveData, offset, 4);
        offset += 4;
        System.arraycopy(RecordHelper.intToBytes(defeatCount), 0, saveData, offset, 4);
        offset += 4;
        for (int a = 0; a < 8; ++a) {
            saveData[offset++] = giveUpCounts[a];
        }
        System.arraycopy(RecordHelper.intToBytes(rankScoreSum), 0, saveData, offset, 4);
        offset += 4;
        // The count is a byte and coordinates are bytes, so at most 127 scorched cells and
        // coordinates up to 127.
        saveData[offset++] = (byte) blockedCellCount;
        for (byte y = 0; y < mapRows; ++y) {
            for (byte x = 0; x < mapCols; ++x) {
                if (scorchedCells[cellIndex(x, y)]) {
                    saveData[offset] = x;
                    saveData[offset + 1] = y;
                    offset += 2;
                }
            }
        }
        saveData[offset] = (byte) enemyCount;
        RecordHelper.setRecord("s", 1, new byte[] { 1 });
        RecordHelper.setRecord("s", 2, saveData);
        int unitOffset = 0;
        // Each mech writes 27 bytes. The 28 allocated leave a spare byte per mech at the end. Each
        // enemy writes 15.
        byte[] unitData = new byte[28 * mechCount + 15 * enemyCount];
        for (byte i = 0; i < 9; ++i) {
            if (mechActive[i]) {
                Unit u = playerUnits[i];
                unitData[unitOffset++] = i;
                unitData[unitOffset++] = (byte) u.morale;
                unitData[unitOffset++] = u.hpLevel;
                unitData[unitOffset++] = u.attackLevel;
                unitData[unitOffset++] = u.speedLevel;
                System.arraycopy(RecordHelper.intToBytes(u.maxHp), 0, unitData, unitOffset, 4);
                unitOffset += 4;
                // Attack and speed are saved as bytes and must stay within -128 to 127.
                unitData[unitOffset++] = u.attack;
                unitData[unitOffset++] = u.speed;
                unitData[unitOffset++] = u.slots[2];
                unitData[unitOffset++] = u.slots[3];
                for (int s = 0; s < 4; ++s) {
                    unitData[unitOffset++] = u.slotAmmo[s];
                }
                unitData[unitOffset++] = u.actions;
                unitData[unitOffset++] = (byte) (u.outOfPlay ? 1 : 0);
                unitData[unitOffset++] = (byte) u.cellX;
                unitData[unitOffset++] = (byte) u.cellY;
                System.arraycopy(RecordHelper.intToBytes(u.hp), 0, unitData, unitOffset, 4);
                unitOffset += 4;
                unitData[unitOffset++] = u.ap;
                unitData[unitOffset++] = (byte) (u.specialUsed ? 1 : 0);
            }
        }
        for (byte i = 0; i < 40; ++i) {
            if (enemyUnits[i] != null) {
                Unit e = enemyUnits[i];
                unitData[unitOffset++] = i;
                for (int s = 0; s < 4; ++s) {
                    unitData[unitOffset++] = e.slotAmmo[s];
                }
                unitData[unitOffset++] = e.actions;
                unitData[unitOffset++] = (byte) (e.outOfPlay ? 1 : 0);
                unitData[unitOffset++] = (byte) e.cellX;
                unitData[unitOffset++] = (byte) e.cellY;
                System.arraycopy(RecordHelper.intToBytes(e.hp), 0, unitData, unitOffset, 4);
                unitOffset += 4;
                unitData[unitOffset++] = e.ap;
                unitData[unitOffset++] = e.aiMode;
            }
        }
        // Lands in the spare bytes after the last enemy, which exist because unit 0 is always
        // active.
        if (currentStage == 7) {
            unitData[unitOffset] = (byte) countdownStartTurn;
        }
        RecordHelper.setRecord("s", 3, unitData);
    }


    // Restores the game state written by saveGame
    private void loadGame() {
        // Reads the layout written by saveGame in the same order. Enemy ids are valid only while
        // the stage map still places its units in the same order.
        int offset = 0;
        byte[] hasSave = RecordHelper.readRecord("s", 1);
        if (hasSave[0] != 1)
            return;
        byte[] saveData = RecordHelper.readRecord("s", 2);
        funds = RecordHelper.bytesToInt(saveData[0], saveData[1], saveData[2], saveData[3]);
        currentStage = saveData[4];
        for (int s = 0; s < 8; ++s) {
            cleared[s] = (1 & saveData[5] >> s) == 1;
        }
        clearedStages = 0;
        for (int s = 0; s < 8; ++s) {
            if (cleared[s])
                ++clearedStages;
        }
        offset = 6;
        nameText = "";
        for (int c = 0; c < 6; ++c) {
            byte ch = saveData[offset++];
            if (ch != -1) {
                nameText = nameText.concat(new StringBuffer().append((char) ch).append("").toString());
                GameText.params[0] = nameText;
            }
        }
        for (int i = 0; i < 9; ++i) {
            mechActive[i] = saveData[offset + i] == 1;
        }
        offset += 9;
        for (int i = 0; i < 9; ++i) {
            deployed[i] = saveData[offset + i] == 1;
        }
        offset += 9;
        // Restored before loadLevel, which uses it to decide which objects are already gone.
        stageEventPhase = saveData[offset];
        // Loads the map without placing units. The records below put every unit back on the grid.
        loadLevel(currentStage, true, false);
        ++offset;
        totalTurns = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
                saveData[offset + 3]);
        offset += 4;
        turnNumber = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
                saveData[offset + 3]);
        offset += 4;
        turnSide = saveData[offset];
        ++offset;
        repulsedEnemies = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
                saveData[offset + 3]);
        offset += 4;
        defeatCount = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
                saveData[offset + 3]);
        offset += 4;
        giveUpTotal = 0;
        for (int a = 0; a < 8; ++a) {
            giveUpCounts[a] = saveData[offset++];
            giveUpTotal += giveUpCounts[a];
        }
        rankScoreSum = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
                saveData[offset + 3]);
        offset += 4;
        byte blockedCellCount = saveData[offset];
        ++offset;
        for (int y = 0; y < mapRows; ++y) {
            for (int x = 0; x < mapCols; ++x) {
                scorchedCells[cellIndex(x, y)] = false;
            }
        }
        for (int i = 0; i < blockedCellCount; ++i) {
            int cell = cellIndex(saveData[offset], saveData[offset + 1]);
            scorchedCells[cell] = true;
            // Destroyed objects are rebuilt by loadLevel, so their scorched cells clear them
            // again. Unit codes are kept.
            if (occupantKind(cellOccupants[cell]) != 3 && occupantKind(cellOccupants[cell]) != 4) {
                cellOccupants[cell] = -1;
            }
            offset += 2;
        }
        byte enemyCount = saveData[offset];
        int mechCount = 0;
        for (int i = 0; i < 9; ++i) {
            if (mechActive[i])
                ++mechCount;
        }
        byte[] unitData = RecordHelper.readRecord("s", 3);
        int unitOffset = 0;
        for (int i = 0; i < mechCount; ++i) {
            short mechId = (short) unitData[unitOffset++];
            Unit u = playerUnits[mechId];
            u.morale = (short) unitData[unitOffset++];
            u.hpLevel = unitData[unitOffset++];
            u.attackLevel = unitData[unitOffset++];
            u.speedLevel = unitData[unitOffset++];
            u.maxHp = (short) RecordHelper.bytesToInt(unitData[unitOffset], unitData[unitOffset + 1], unitData[unitOffset + 2],
                    unitData[unitOffset + 3]);
            unitOffset += 4;
            u.attack = unitData[unitOffset++];
            u.speed = unitData[unitOffset++];
            u.slots[2] = unitData[unitOffset++];
            u.slots[3] = unitData[unitOffset++];
            for (int s = 0; s < 4; ++s) {
                u.slotAmmo[s] = unitData[unitOffset++];
            }
            u.actions = unitData[unitOffset++];
            u.outOfPlay = unitData[unitOffset++] == 1;
            u.cellX = unitData[unitOffset++];
            u.cellY = unitData[unitOffset++];
            // Only deployed units in play go back on the grid.
            if (deployed[mechId] && !u.outOfPlay) {
                cellOccupants[cellIndex(u.cellX, u.cellY)] = occupantCode((byte) 3, mechId);
            }
            u.hp = (short) RecordHelper.bytesToInt(unitData[unitOffset], unitData[unitOffset + 1], unitData[unitOffset + 2],
                    unitData[unitOffset + 3]);
            unitOffset += 4;
            u.ap = unitData[unitOffset++];
            u.specialUsed = unitData[unitOffset++] == 1;
        }
        for (int i = 0; i < enemyCount; ++i) {
            short enemyId = (short) unitData[unitOffset++];
            Unit e = enemyUnits[enemyId];
            for (int s = 0; s < 4; ++s) {
                e.slotAmmo[s] = unitData[unitOffset++];
            }
            e.actions = unitData[unitOffset++];
            e.outOfPlay = unitData[unitOffset++] == 1;
            e.cellX = unitData[unitOffset++];
            e.cellY = unitData[unitOffset++];
            if (!e.outOfPlay) {
                cellOccupants[cellIndex(e.cellX, e.cellY)] = occupantCode((byte) 4, enemyId);
            }
            e.hp = (short) RecordHelper.bytesToInt(unitData[unitOffset], unitData[unitOffset + 1], unitData[unitOffset + 2],
                    unitData[unitOffset + 3]);
            unitOffset += 4;
            e.ap = unitData[unitOffset++];
            e.aiMode = unitData[unitOffset++];
        }
        if (currentStage == 7) {
            countdownStartTurn = unitData[unitOffset];
        }
        playBattleMusic();
    }


    // Writes the reduced state (funds, roster and mech stats) to the "i" record store
    private void saveCompactGame() {
        createSaveStore("i");
        int unitDataSize = 0, offset = 0, mechCount = 0, enemyCount = 0;
        for (int i = 0; i < 9; ++i) {
            if (mechActive[i])
                ++mechCount;
        }
        for (int i = 0; i < 40; ++i) {
            if (enemyUnits[i] != null)
                ++enemyCount;
        }
        // 13 bytes per active mech: id, morale, three levels, maxHp (4), attack, speed and slots
        // 2-3.
        unitDataSize = 13 * mechCount;
        // Funds (4), cleared bits, name (6), mechActive (9), total turns (4), repulsed (4),
        // give-ups (8), rank sum (4) and enemy count: 41 bytes.
        byte[] saveData = new byte[41];
        System.arraycopy(RecordHelper.intToBytes(funds), 0, saveData, 0, 4);
        offset += 4;
        byte clears = 0;
        for (int s = 0; s < 8; ++s) {
            if (cleared[s])
                clears |= 1 << s;
        }
        saveData[offset++] = clears;
        int nameLen = nameText.length();
        for (int c = 0; c < nameLen; ++c) {
            saveData[offset++] = (byte) nameText.charAt(c);
        }
        for (int c = nameLen; c < 6; ++c) {
            saveData[offset++] = -1;
        }
        for (int i = 0; i < 9; ++i) {
            saveData[offset + i] = (byte) (mechActive[i] ? 1 : 0);
        }
        offset += 9;
        System.arraycopy(RecordHelper.intToBytes(totalTurns), 0, saveData, offset, 4);
        offset += 4;
        System.arraycopy(RecordHelper.intToBytes(repulsedEnemies), 0, saveData, offset, 4);
        offset += 4;
        for (int a = 0; a < 8; ++a) {
            saveData[offset++] = giveUpCounts[a];
        }
        System.arraycopy(RecordHelper.intToBytes(rankScoreSum), 0, saveData, offset, 4);
        offset += 4;
        saveData[offset] = (byte) enemyCount;
        RecordHelper.setRecord("i", 1, new byte[] { 1 });
        RecordHelper.setRecord("i", 2, saveData);
        int unitOffset = 0;
        byte[] unitData = new byte[unitDataSize];
        for (byte i = 0; i < 9; ++i) {
            if (mechActive[i]) {
                Unit u = playerUnits[i];
                unitData[unitOffset++] = i;
                unitData[unitOffset++] = (byte) u.morale;
                unitData[unitOffset++] = u.hpLevel;
                unitData[unitOffset++] = u.attackLevel;
                unitData[unitOffset++] = u.speedLevel;
                System.arraycopy(RecordHelper.intToBytes(u.maxHp), 0, unitData, unitOffset, 4);
                unitOffset += 4;
                unitData[unitOffset++] = u.attack;
                unitData[unitOffset++] = u.speed;
                unitData[unitOffset++] = u.slots[2];
                unitData[unitOffset++] = u.slots[3];
            }
        }
        RecordHelper.setRecord("i", 3, unitData);
    }


    // Creates a save store with its three records before its first save
    private static void createSaveStore(String name) {
        if (!RecordHelper.storeExists(name)) {
            RecordHelper.createStore(name);
            for (int i = 0; i < 3; i++) {
                RecordHelper.addRecord(name, new byte[1]);
            }
        }
    }

    // Restores the state written by saveCompactGame
    private void loadCompactGame() {
        int offset = 0;
        byte[] hasSave = RecordHelper.readRecord("i", 1);
        if (hasSave[0] != 1)
            return;
        byte[] saveData = RecordHelper.readRecord("i", 2);
        funds = RecordHelper.bytesToInt(saveData[0], saveData[1], saveData[2], saveData[3]);
        offset += 4;
        for (int s = 0; s < 8; ++s) {
            cleared[s] = (1 & saveData[4] >> s) == 1;
        }
        clearedStages = 0;
        for (int s = 0; s < 8; ++s) {
            if (cleared[s])
                ++clearedStages;
        }
        ++offset;
        nameText = "";
        for (int c = 0; c < 6; ++c) {
            byte ch = saveData[offset++];
            if (ch != -1) {
                nameText = nameText.concat(new StringBuffer().append((char) ch).append("").toString());
                GameText.params[0] = nameText;
            }
        }
        for (int i = 0; i < 9; ++i) {
            mechActive[i] = saveData[offset + i] == 1;
        }
        offset += 9;
        totalTurns = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
                saveData[offset + 3]);
        offset += 4;
        repulsedEnemies = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
                saveData[offset + 3]);
        offset += 4;
        giveUpTotal = 0;
        for (int a = 0; a < 8; ++a) {
            giveUpCounts[a] = saveData[offset++];
            giveUpTotal += giveUpCounts[a];
        }
        rankScoreSum = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
                saveData[offset + 3]);
        int mechCount = 0;
        for (int i = 0; i < 9; ++i) {
            if (mechActive[i])
                ++mechCount;
        }
        byte[] unitData = RecordHelper.readRecord("i", 3);
        int unitOffset = 0;
        for (int i = 0; i < mechCount; ++i) {
            short mechId = (short) unitData[unitOffset++];
            Unit u = playerUnits[mechId];
            u.morale = (short) unitData[unitOffset++];
            u.hpLevel = unitData[unitOffset++];
            u.attackLevel = unitData[unitOffset++];
            u.speedLevel = unitData[unitOffset++];
            u.maxHp = (short) RecordHelper.bytesToInt(unitData[unitOffset], unitData[unitOffset + 1], unitData[unitOffset + 2], unitData[unitOffset + 3]);
            unitOffset += 4;
            u.attack = unitData[unitOffset++];
            u.speed = unitData[unitOffset++];
            u.slots[2] = unitData[unitOffset++];
            u.slots[3] = unitData[unitOffset++];
        }
    }

    
    /**
     * Phase 0 is the battle, 1 and 3 load images, 2 is the menus. Every entry ends with unit 0
     * deployed.
     */
    private void enterPhase(final byte phase) {
        updateFavouritePilot();
        previousPhase = this.phase;
        this.phase = phase;
        redraw = true;
        
        switch (phase) {
            case 0: {
                // Phase 1 follows loadGame, which has already built the level and placed the saved
                // units.
                if (previousPhase != 1) loadLevel(currentStage, true, true);
                
                message = "";
                state = 9;
                final StringBuffer briefing = new StringBuffer( "" + data.GameText.stageNames[ currentStage ] + "\n\n" );
                briefing.append( ( currentStage == 5 ? ( "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n" ) :
                ( ( currentStage == 7 ? ( "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n" ) :
                ( "Loss: Your mech-warrior is defeated.\n\n" ) ) ) ) );
                briefing.append( data.GameText.stageEndings[ currentStage ] );
                visibleRows = 6;
                lines = textFont.wrapText( briefing.toString().toCharArray(), 136 );
                
                menuIndex = 2;
                
                cursorX = playerUnits[ 0 ].cellX;
                cursorY = playerUnits[ 0 ].cellY;
                
                setScrollPos( cursorX * 25 - 88 );
                for (int i = 0; i < 5+1+3; i++) {
                    // Active units not chosen for this battle are out of play, so they are neither
                    // drawn nor counted.
                    if (mechActive[i]) { playerUnits[ i ].outOfPlay = ( deployed[i] ? false : true ); }
                }
                playBattleMusic();
                
                break;
            }
            case 3:
            case 1: {
                frameCounter = 0;
                break;
            } case 2: {
                // The first visit shows the story and then the name entry.
                if ( introPending ) {
                    animFrame = 0;
                    state = 11;
                    visibleRows = 8;
                    lines = layoutText( "\"I don't believe in supersistion or miracles. " +
                            "Will you fight against your mates still?\"\n\n" +
                            
                            "The Lieutenant of Earth Alliance was astonished to know " +
                            "that recent depredation in the town was made by his Corp of Android! " +
                            "Evil Nest, an evil warfare organ had erased memories " +
                            "of pretty pilots of the Corp and the well-equipped mech-warriors " +
                            "became implements of their ignoble plan!\n\n" +
                            
                            "Liquidate the force of Evil Nest and put down the dispute " +
                            "before mayhem ensues!  Shoot them up with bountiful " +
                            "arsenal of weaponry and manage the corp of mech-warriors strategically!",
                            116, textFont );
                    lineHeight = 14;
                    introPending = false;
                    break;
                }
                
                if ( clearedStages == 8 ) {
                    frameCounter = 0;
                    animFrame = 0;
                    visibleRows = 9;
                    
                    SoundPlayer.play(3, false );
                    // Morale above 75 for the favourite pilot leads to the party ending, otherwise
                    // to the farewell ending.
                    if ( playerUnits[ favouritePilot ].morale > 75 ){
                        state = 7;
                        animFrame = 0;
                        lines = layoutText( "Congrats! All pilots are sobered and Evil Nest is crumbled. " +
                                "Every pilot admires the honour that you brought to Earth Alliance. " +
                                "You have received their invitations to a party! " +
                                "Do not become a dandy at the Earth Alliance! Enjoy! ", 116, textFont );
                    } else {
                        state = 8;
                        animFrame = 0;
                        visibleRows = 9;
                        lines = layoutText( "You have sobered pilots' memories." +
                                " However, they are tired of bloodshed life in battlefield." +
                                " They will find their new inspirations to bring the world peace.\n\n" +
                                "Is it time to recruit new pilots? ", 116, textFont );
                    }
                    lineHeight = 9;
                    break;
                }
                
                state = 4;
                activeUnit = playerUnits[ 0 ];
                // The map cursor starts on the first open stage among 0-3, then on stage
                // clearedStages.
                if ( clearedStages < 4 ) {
                    for (int i = 0; i <= 3; i++)
                        if ( !cleared[ i ] ) {
                            cursorX = i;
                            break;
                        }
                }
                else cursorX = clearedStages; 
                
                scrollOffset = 0;
                lines = textFont.wrapText( data.GameText.stageDescriptions[ cursorX ].toCharArray(), 78 );
                visibleRows = 4;
                
                // Between battles every unit is healed, its AP refilled and its limited ammo
                // restocked. Deployment is cleared.
                for (int i = 0; i < 5+1+3; i++) {
                    final Unit u = playerUnits[ i ];
                    deployed[ i ] = false;
                    u.hp		= playerUnits[ i ].maxHp;
                    u.ap	= playerUnits[ i ].getMaxAp();
                    u.facing = 0;
                    
                    for (int j = 0; j < 4; j++)
                        if ( u.slots[ j ] != -1 && u.slotAmmo[ j ] != -1 ) u.slotAmmo[ j ] = ammo[ u.slots[ j ] ];
                }
                
                SoundPlayer.play( 7, false );
                break;
            }
            default: {
                break;
            }
        } 
        
        deployed[ 0 ] = true;
        // After the first four stages only stage clearedStages can be entered, so 5 means stage 5
        // is next, where unit 1 must take part.
        if ( clearedStages == 5)
         deployed[1] = true;  
    }

    
    private String[] layoutText( String text, final int width, final SpriteFont font ) {
        scrollOffset = 0;
        // visibleRows - 1 blank lines come first, so the text scrolls in from the bottom of the
        // box.
        for (int i = 0; i < visibleRows - 1; i++) text = new StringBuffer().append( "\n" ).append( text ).toString();
        return font.wrapText( text.toCharArray(), width );
    }

    

    
    /**
     * Every state change clears the keys, message and animation counters. Some states also set up
     * their own data below.
     */
    private void enterState(final byte newState) {
        resetKeys();
        redraw = true;
        
        state = newState;
        message = "";
        
        animFrame = 0;
        effectId = -1;
        TileMapRenderer.resetActor( 33, false );
        
        // Kept into state 25 so the defeat balloon can show the SP gained.
        if ( newState != 25 ) bonusLabelValue = 0;
        
        // The list holds slots of types 0 and 1, and type 2 except in the counter menu (state 4).
        if (newState == 1 || newState == 16 || newState == 4 || newState == 2) {
            subIndex = 0;
            
            Unit menuUnit	= activeUnit;
            if ( newState == 2 ) menuUnit = activeUnit;
            else menuUnit = ( activeType == 3 ) ? playerUnits[ activeIndex ] : playerUnits[ targetIndex ];
            
            actionListSize = 0;
            for (int i = 0; i < 4; i++) {					
                if ( menuUnit.slots[ i ] != -1 &&
                        ( WEAPON_TYPE[ menuUnit.slots[ i ] ] == 0 ||
                                WEAPON_TYPE[ menuUnit.slots[ i ] ] == 1 ||
                                ( WEAPON_TYPE[ menuUnit.slots[ i ] ] == 2 && newState != 4 ) ) ) {
                    actionListSize++;
                }
            }
             				
            // Weapon 29 is written at the last index first. The slot loop below fills only the
            // indices before it, so the special stays last. It needs a unit other than unit 0,
            // within 3 cells of living unit 0, with morale above 25 and the special unused.
            if (newState == 1) {
                if ( menuUnit.kind != 0 && !playerUnits[ 0 ].outOfPlay && menuUnit.morale > 25 && 
                Math.abs( playerUnits[ 0 ].cellX - menuUnit.cellX ) +
                Math.abs( playerUnits[0].cellY - menuUnit.cellY ) <= 3 && 
                        !menuUnit.specialUsed ) {
                    actionListSize++;
                    actionList[ actionListSize - 1] = 29;
                }
            } else if (newState == 4) actionListSize +=2;
            
            int count = 0;					
            for (byte i = 0; i < 4; i++) {					
                if ( menuUnit.slots[ i ] != -1 && 
                        ( WEAPON_TYPE[ menuUnit.slots[ i ] ] == 0 ||
                                WEAPON_TYPE[ menuUnit.slots[ i ] ] == 1 || 
                                ( WEAPON_TYPE[ menuUnit.slots[ i ] ] == 2 && newState != 4 ) ) ) {					
                    actionList[ count ] = menuUnit.slots[ i ];
                    count++;		
                }						
            }
            // The counter menu always ends with defend (27) and no answer (28).
            if (newState == 4) {
                actionList[ actionListSize - 2 ] = 27; actionList[ actionListSize - 1 ] = 28;
            }
        }
        
        switch (newState) {
            case 1: {
                // stays true while no loaded, affordable weapon reaches a living enemy
                boolean noTarget = true;
                for (int i = 0; i < 4; i++) {
                    if ( activeUnit.slots[ i ] != -1 &&
                            ( WEAPON_TYPE[ activeUnit.slots[ i ] ] == 0 ||
                                    WEAPON_TYPE[ activeUnit.slots[ i ] ] == 1 ) &&
                            activeUnit.slotAmmo[ i ] != 0 &&
                            activeUnit.ap >= WEAPON_AP_COST[ activeUnit.slots[ i ] ] ) {
                        for (int j = 0; j < 5 + 6 + 5 + 5 + 10 + 9; j++)
                            if ( enemyUnits[ j ] != null && !enemyUnits[ j ].outOfPlay &&
                                    canReach( activeUnit.cellX, activeUnit.cellY,
                                    enemyUnits[ j ].cellX, enemyUnits[ j ].cellY, activeUnit.slots[ i ], false ) ) {
                                noTarget = false;
                                break;
                            }
                    }
                    if ( !noTarget ) break;
                }
                // The menu opens on the weapon tab when some loaded, affordable weapon can reach
                // an enemy, otherwise on wait.
                cursorX = noTarget ? 2 : 1;
                frameCounter = 0;
                cursorY = 0;
                break;
            }
            case 2: {
                cursorX = 0;
                cursorY = 0;
                break;
            }
            case 4: {
                cursorX = 1;
                frameCounter = 0;
                cursorY = 0;
                break;
            }
            case 3:
            case 14: {
                cursorY = activeUnit.cellY;
                cursorX = activeUnit.cellX;
                break;
            }
            case 6:
            case 7:
            case 15:
            case 20: {
                destroyedCount = 0;
                
                // Attacks on objects centre the camera halfway between attacker and target.
                if ((newState == 7 || newState == 20) && (targetType == 2 || targetType == 0)) {
                 setScrollPos( ( ( activeUnit.cellX + cursorX ) * 25 / 2 + 12 - 88 ) );  
                }
                
                if ( newState == 7 ) activeUnit.startAnimation( activeWeapon, false );
                else if ( newState == 20 ) targetUnit.startAnimation( defenderWeapon, false );
                
                frameCounter = 0;
                
                byte weapon;
                boolean activeUnitFires;
                    
                    TileMapRenderer.resetActor( 0, false );
                    TileMapRenderer.resetActor( 1, false );
                
                // States 6 and 15 only start the walk. The rest sets up a strike.
                if ( newState != 7 && newState != 20 ) {
                    pathIndex = 0;
                    
                    activeUnit.animation =( activeUnit.hasAnimation( 0x20) ) ? 0x20 : 0x21;
                    activeUnit.startAnimation( activeUnit.animation, false );
                    break;
                }
                
                // Same role choice as resolveAttack. It decides whose ammo is spent and whose
                // firing animation starts.
                if ( targetUnit != null && targetUnit.kind == 5 && 
                        defenderWeapon != -1 &&
                        (WEAPON_TYPE[ defenderWeapon ] == 0 ||
                                WEAPON_TYPE[ defenderWeapon ] == 1 ))  activeUnitFires = newState == 20;
                else activeUnitFires = (newState == 7 || newState == 22);
                
                // spend one shot of the weapon used by the acting side
                if ( !activeUnitFires ) {
                    weapon = defenderWeapon;
                    targetUnit.animation = weapon; int j = 0;
                    for (; j < 4; j++) 
                        if ( targetUnit.slots[ j ] == weapon) break;
                    
                    // Ammo is spent when the attack begins, not when it hits. Slots with ammo -1
                    // have no count.
                    if ( targetUnit.slotAmmo[ j  ] != -1 ) targetUnit.slotAmmo[ j  ]--;									
                } else {
                    weapon = activeWeapon;
                    activeUnit.animation = weapon;  byte j = 0;
                    for (; j < 4; j++) 
                        if ( activeUnit.slots[ j ] == weapon) break;
                    
                    if ( activeUnit.slotAmmo[ j  ] != -1) activeUnit.slotAmmo[ j  ]--;;
                }
                
                // Impact frame: 14 frames for weapon 14 and 4 for others. Weapon 6 is held at
                // 10000 until resolveAttack computes its flight time.
                if ( weapon == 6 ) {
                    animEnd = 10000;
                    animStart = -1;
                } else animEnd = ( weapon == 14 ) ? 14 : 4;
                
                actionDone = false;
                
                for (byte i = 0; i < 12; i++) damageRolls[ i ] = -1;
                
                // Attacker and target face each other. An attacker in the same column keeps its
                // facing.
                if (targetType != 2 && targetType != 0) {
                    if ( activeUnit.cellX >= targetUnit.cellX ) {
                        if ( activeUnit.cellX > targetUnit.cellX ) {
                        activeUnit.facing = 1 ;     
                            targetUnit.facing = 0; 
                        }
                    } else {
                        activeUnit.facing = 0 ; targetUnit.facing = 1;
                    }
                } else {
                    if (activeUnit.cellX < cursorX) activeUnit.facing = 0;
                    else if ( activeUnit.cellX > cursorX ) activeUnit.facing = 1;
                }
                
                for (int row = 0; row < mapRows; row++)
                    for (int col = 0; col < mapCols; col++) affectedCells[ cellIndex( col, row ) ] = false;
                
                break;
            }
            case 22: { 
                destroyedCount = 0;					

                for (int i = 0; i < mapRows; i++)
                    for (int j = 0; j < mapCols; j++) {
                        // Cells within the special's reach are hit only if empty or held by an
                        // enemy.
                        if ( canReach( j,i,activeUnit.cellX,activeUnit.cellY,29, false ) ) {
                            // reachable cells of another kind keep their visibility
                            if ( occupantKind( cellOccupants[ cellIndex( j, i ) ] ) == 4 || occupantKind( cellOccupants[ cellIndex( j, i ) ] ) == -1 )
                                affectedCells[ cellIndex( j, i ) ] = true;
                        } else affectedCells[ cellIndex( j, i ) ] = false;
                    }
                
                for (int i = 0; i < 12; i++) damageRolls[ i ] = -1;
                    
                if (cursorX > activeUnit.cellX) activeUnit.facing = playerUnits[0].facing = 0;
                else activeUnit.facing = playerUnits[0].facing = 1 ;
                targetUnit = null;
                frameCounter = 0;
                animFrame = 7;
                cursorY = 0;
                cursorX = 0;
                setScrollPos((((activeUnit.cellX + playerUnits[0].cellX) * 25 / 2) + 12 - 88) + 0);

                break;
            }
            case 21: {	
      		setScrollPos( ( ( ( activeUnit.cellX + targetUnit.cellX ) * 25 / 2 ) + 12 - 88 ) + 0 );           
                break;
            } case 5: {		
                setScrollPos( ( ( activeUnit.cellX * 25 ) + 12 - 88 + 0 ) );
                // Index matches playerUnits or enemyUnits, used by the previous and next keys of
                // state 5.
                inRange = new boolean[ activeWeapon == 17 || activeWeapon == 18 ? 5+1+3 : 5 + 6 + 5 + 5 + 10 + 9 ];
                for (int i = 0; i < inRange.length; i++) inRange[ i ] = false;
                
                if ( activeWeapon == 17 || activeWeapon == 18 ) {
                    for (int i = 0; i < 5+1+3; i++)
                        if ( deployed[ i ] && !playerUnits[ i ].outOfPlay )
                            if ( canReach( activeUnit.cellX, activeUnit.cellY, playerUnits[ i ].cellX,
                            playerUnits[ i ].cellY, activeWeapon, false ) ) inRange[ i ] = true;
                } else {
                    for (int i = 0; i < 5 + 6 + 5 + 5 + 10 + 9; i++)
                        if ( enemyUnits[ i ] != null && !enemyUnits[ i ].outOfPlay )
                            if ( canReach( activeUnit.cellX, activeUnit.cellY,
                            enemyUnits[ i ].cellX, enemyUnits[ i ].cellY, activeWeapon, false ) ) inRange[ i ] = true;
                }
                
                break;
            }
            case 0: {
                defenderWeapon  = -1;
                break;
            }
            case 25: {
                // Defeated units leave the grid only now, so they are still drawn during the
                // exchange.
                for (byte i = 0; i < destroyedCount; i++) {
                    destroyedUnits[ i ].outOfPlay = true;
                    cellOccupants[ cellIndex( destroyedUnits[ i ].cellX, destroyedUnits[ i ].cellY ) ] = -1;
                }
                break;
            }
            case 12: {
                // checkStageResult hands out the win rewards each time it returns 0, so a win must
                // be judged only once.
                if ( checkStageResult() == 0) {
                    enterState( (byte) 23 );
                } else if (checkStageResult() == 1) {
                    dialogIndex = 6;
                    if (currentStage == 1 && !playerUnits[0].outOfPlay) dialogIndex = 7;
                    if (currentStage == 5 && !playerUnits[0].outOfPlay) dialogIndex = 8;
                    if (currentStage == 7 && !playerUnits[0].outOfPlay) dialogIndex = 9;
                    
                    enterState( (byte) 26 );
                }
                else if (turnSide == 0) {
                    turnSide = 1;
                    playBattleMusic();
                    sortUnitsByPriority();
                    
                    // Player units out of play count as done, so they never hold the turn open.
                    for (int i = 0; i < 5+1+3; i++)
                        if ( mechActive[ i ] && playerUnits[ i ].outOfPlay && playerUnits[ i ].actions == 0 )
                            playerUnits[ i ].actions = 2;
                    
                    for (int i = 0; i < 5 + 6 + 5 + 5 + 10 + 9; i++)
                        if ( enemyUnits[ i ] != null && !enemyUnits[ i ].outOfPlay ) {
                            // A side regains 8 AP when its turn begins, plus 2 for each weapon 23
                            // in slots 2-3, up to getMaxAp. For example, 3 AP with one weapon 23
                            // becomes 13 before the cap.
                            enemyUnits[ i ].ap += 8; 
                            for (int j = 2; j < 4; j++)
                                if ( enemyUnits[ i ].slots[j] == 23 ) enemyUnits[ i ].ap += 2;
                            if (enemyUnits[ i ].ap > enemyUnits[i].getMaxAp()) enemyUnits[ i ].ap = enemyUnits[i].getMaxAp();
                            enemyUnits[ i ].actions = 0;
                        }
                } else {
                    for (int i = 0; i < 5 + 6 + 5 + 5 + 10 + 9; i++)
                        if ( enemyUnits[ i ] != null && !enemyUnits[ i ].outOfPlay) {
                            cursorX = enemyUnits[ i ].cellX;
                            cursorY = enemyUnits[ i ].cellY;
                        }
                    turnNumber++;
                    turnSide = 0;
                    
                    playBattleMusic();
                    
                    for (int i = 0; i < 5 + 6 + 5 + 5 + 10 + 9; i++)
                        if ( enemyUnits[ i ] != null && enemyUnits[ i ].outOfPlay && enemyUnits[ i ].actions == 0 )
                            enemyUnits[ i ].actions = 2;						
                            
                            
                    for (int i = 0; i < 5+1+3; i++)
                        if ( deployed[ i ] && !playerUnits[ i ].outOfPlay  ) {
                         
                            playerUnits[ i ].ap += 8;
                            for (int j = 2; j < 4; j++)
                                if ( playerUnits[i].slots[j] == 23 ) playerUnits[i].ap += 2;
                            
                            if (playerUnits[ i ].ap > playerUnits[ i ].getMaxAp()) playerUnits[i].ap = playerUnits[i].getMaxAp();
                            playerUnits[ i ].actions = 0;
                        }
                }
                break;
            } case 13: {
                for (int i = 0; i < mapRows; i++)
                    for (int j = 0; j < mapCols; j++) affectedCells[ cellIndex( j, i ) ] = false;
                
                // Starts the chain from the shot kind 0 cell. Kind 0 and 2 objects in the blast
                // area are removed at once, and units are hurt in state 13.
                revealTiles( targetIndex % mapCols, targetIndex / mapCols );
                for (int i = 0; i < mapRows; i++)
                    for (int j = 0; j < mapCols; j++)
                        if ( affectedCells[ cellIndex( j, i ) ] ) {
                            if ( occupantKind( cellOccupants[ cellIndex( j, i ) ] ) == 2 || occupantKind( cellOccupants[ cellIndex( j, i ) ] ) == 0) cellOccupants[ cellIndex( j, i ) ] = -1;
                        }
                break;
            }
            case 8: {
                menuIndex = 0;
                lines = textFont.wrapText( idleWarningText().toCharArray(), 136 );
                subIndex = 1;
                
                break;
            }
            case 23: {
                clearedStages++;
                break;
            }
            case 24: {
                subIndex = 0;
                break;
            }
            case 19: {
                cursorX = 0;
                break;
            }
            case 17: {
        SoundPlayer.play( 0, false );
                break;
            }
            case 26: {
            final int wrapWidth = 176 - TileMapRenderer.spriteWidth[ 32 ] - 15;				    	
            subIndex = 0;
            lines = fontSmall.wrapText( data.GameText.storyLines[ dialogIndex ][ subIndex ].toCharArray(), wrapWidth );
            scrollOffset = 0;
            
          lineHeight = 10;
          visibleRows = 4;
            
            break;
            }
            case 16: {	
                cursorX = 2;
                frameCounter = 0;
                cursorY = 0;
                break;
            }
            default: {
                break;
            }
        }
    }

    
    /**
     * Steps forward or back through the nine slots, wrapping, to the next active unit. readyOnly
     * also requires the unit to be in play and not yet acted. After a full round with no match it
     * returns the start index. It also sets cursorX to the slot, which battle callers then replace
     * with the unit's cell.
     */
    private int nextUnit( final int unitIndex, final boolean readyOnly, final boolean forward ) {
        int i = unitIndex;
        boolean done = false;		
        while ( !done ) {
            if ( !forward ) {
                i--;
                if ( i < 0 ) i = 5+1+3 - 1;	
            }
            else i = (i + 1) % (5+1 + 3);
            
            if (i == unitIndex) done = true;
            
            if (mechActive[ i ]) {
                if ( !readyOnly || ( readyOnly && playerUnits[ i ].actions == 0
                && !playerUnits[ i ].outOfPlay ) ) {
                    cursorX = i;
                    activeUnit = playerUnits[ i ];
                    done = true;
                }
            }
        }
        
        return i;
    }


    /**
     * Chain explosion: marks every cell reached except kind 1 cells, but spreads only through kind
     * 0 cells. Connected kind 0 objects therefore go together and catch whatever is next to them.
     * Recursion depth can reach the number of cells in the chain.
     */
    private void revealTiles( final int x, final int y ) {
        if (affectedCells[ cellIndex( x, y ) ]) return;	
        if ( occupantKind( cellOccupants[ cellIndex( x, y ) ] ) != 1 ) affectedCells[ cellIndex( x, y) ] = true;				
        if ( occupantKind( cellOccupants[ cellIndex( x, y ) ] ) != 0) return;
        
        if (x - 1 >= 0) revealTiles( x - 1, y );
        if (x + 1 < mapCols) revealTiles( x + 1, y );
        if (y - 1 >= 0) revealTiles( x, y - 1 );
        if (y + 1 < mapRows) revealTiles( x, y + 1 );
    }


    /**
     * Ends the active unit's action: plays defeat effects first, then allows a second move, runs
     * stage events, hands the turn over and judges the stage.
     */
    private void finishAction() {
        int eventStarted = 0;
        setScrollPos(activeUnit.cellX * 25 + 12 + 0 - 88);
        if (destroyAnimPending) {
            enterState((byte) 25);
        } else {
            // actions counts 0 (ready), 1 (may still move), 2 (done). A unit gets 2 at once unless
            // it holds weapon 21 and has AP left. Waiting from the command menu (state 1) always
            // ends the action.
            activeUnit.actions++;
            int unitDone = 1;
            if (state != 1) {
                for (int slot = 0; slot < 4; slot++) {
                    if (activeUnit.slots[slot] == 21 && !activeUnit.outOfPlay && activeUnit.ap > 0) {
                        unitDone = 0;
                    }
                }
            }
            if (unitDone != 0) {
                activeUnit.actions++;
            }
            // Second move: the reachable area is rebuilt with the steps not yet used.
            if (activeUnit.actions == 1) {
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapCols; col++) {
                        reachMap[cellIndex(col, row)] = -1;
                    }
                }
                fillReachable(activeUnit.unitClass,
                        activeUnit.getMoveSteps() - pathLength, activeUnit.ap,
                        activeUnit.cellX, activeUnit.cellY, activeType);
                enterState((byte) 14);
            } else {
                outer:
                {
                    if (turnSide == 0) {
                        // stage-specific scripted events
                        switch (currentStage) {
                            case 0:
                                // On stage 0, destroying the object at column 13 wakes every
                                // sleeping or stationary enemy except the kind 10 leader. The
                                // leader wakes once all others are gone.
                                if (stageEventPhase == 0 && targetType == 2
                                        && attackX == 13) {
                                    stageEventPhase = 1;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null
                                                && enemyUnits[i].kind != 10
                                                && (enemyUnits[i].aiMode == 1 || enemyUnits[i].aiMode == 2)) {
                                            enemyUnits[i].aiMode = 0;
                                        }
                                    }
                                }
                                int othersGone = 1;
                                Unit leader = null;
                                for (int i = 0; i < 40; i++) {
                                    Unit unit;
                                    if ((unit = enemyUnits[i]) != null) {
                                        if (unit.kind == 10) {
                                            leader = unit;
                                        } else if (!unit.outOfPlay) {
                                            othersGone = 0;
                                        }
                                    }
                                }
                                if (othersGone != 0) {
                                    leader.aiMode = 0;
                                }
                                break;
                            case 1:
                                // On stage 1, unit 0 ending next to the kind 6 enemy starts
                                // dialogue 1, which removes that enemy.
                                if (stageEventPhase == 0 && activeUnit.kind == 0) {
                                    int enemyY = -1;
                                    int enemyX = -1;
                                    cursorX = activeUnit.cellX;
                                    cursorY = activeUnit.cellY;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null
                                                && enemyUnits[i].kind == 6) {
                                            enemyX = enemyUnits[i].cellX;
                                            enemyY = enemyUnits[i].cellY;
                                        }
                                    }
                                    if (enemyX != -1
                                            && Math.abs(activeUnit.cellX - enemyX)
                                            + Math
                                            .abs(activeUnit.cellY
                                                    - enemyY) == 1) {
                                        eventStarted = 1;
                                        dialogIndex = 1;
                                        stageEventPhase = 1;
                                        enterState((byte) 26);
                                    }
                                }
                                break;
                            case 2:
                                // On stage 2, once no hunter is left, every sleeping enemy starts
                                // hunting.
                                int noHunters = 1;
                                for (int i = 0; i < 40; i++) {
                                    Unit unit;
                                    if ((unit = enemyUnits[i]) != null
                                            && unit.aiMode == 0 && !unit.outOfPlay) {
                                        noHunters = 0;
                                    }
                                }
                                if (noHunters != 0) {
                                    for (int i = 0; i < 40; i++) {
                                        Unit unit;
                                        if ((unit = enemyUnits[i]) != null
                                                && unit.aiMode == 1
                                                && !unit.outOfPlay) {
                                            unit.aiMode = 0;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                // On stage 3, reaching column 20 or clearing either cell of column
                                // 19 at rows 2-3 wakes the stationary enemies.
                                if (stageEventPhase == 0
                                        && (activeUnit.cellX >= 20
                                        || cellOccupants[cellIndex(
                                        19, 2)] == -1 || cellOccupants[cellIndex(
                                        19, 3)] == -1)) {
                                    stageEventPhase = 1;
                                    for (int i = 0; i < 40; i++) {
                                        Unit unit;
                                        if ((unit = enemyUnits[i]) != null
                                                && !unit.outOfPlay
                                                && unit.aiMode == 2) {
                                            unit.aiMode = 0;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (stageEventPhase == 0 && activeUnit.cellX >= 16) {
                                    stageEventPhase = 1;
                                    enterState((byte) 17);
                                    eventStarted = 1;
                                    cursorX = activeUnit.cellX;
                                    cursorY = activeUnit.cellY;
                                }
                                break;
                            case 5:
                                if (stageEventPhase == 0 && activeUnit.cellX >= 10
                                        && activeUnit.kind != 1) {
                                    stageEventPhase = 1;
                                    // Opens column 19 from row 1 down. Row 0 stays blocked.
                                    for (int i = 1; i < mapRows; i++) {
                                        cellOccupants[cellIndex(
                                                19, i)] = -1;
                                    }
                                    enterState((byte) 17);
                                    eventStarted = 1;
                                    cursorX = activeUnit.cellX;
                                    cursorY = activeUnit.cellY;
                                }
                                break;
                            case 6:
                                if (stageEventPhase == 0 && activeUnit.cellX >= 23) {
                                    stageEventPhase = 1;
                                    enterState((byte) 17);
                                    eventStarted = 1;
                                    cursorX = activeUnit.cellX;
                                    cursorY = activeUnit.cellY;
                                }
                                break;
                            case 7:
                                // Stage 7 has two zones. When no enemy remains left of column 13,
                                // the column 13 wall opens and enemies between 13 and 24 wake.
                                // When none remain left of 24, that wall opens, the countdown
                                // starts and wave 2 arrives.
                                switch (stageEventPhase) {
                                    case 0:
                                        int firstZoneClear = 1;
                                        for (int i = 0; i < 40; i++) {
                                            if (enemyUnits[i] != null
                                                    && !enemyUnits[i].outOfPlay
                                                    && enemyUnits[i].cellX < 13) {
                                                firstZoneClear = 0;
                                            }
                                        }
                                        if (firstZoneClear != 0) {
                                            stageEventPhase = 1;
                                            for (int i = 1; i < mapRows; i++) {
                                                cellOccupants[cellIndex(
                                                        13, i)] = -1;
                                            }
                                            for (int i = 0; i < 40; i++) {
                                                if (enemyUnits[i] != null
                                                        && !enemyUnits[i].outOfPlay
                                                        && enemyUnits[i].cellX > 13
                                                        && enemyUnits[i].cellX < 24
                                                        && enemyUnits[i].aiMode == 2) {
                                                    enemyUnits[i].aiMode = 0;
                                                }
                                            }
                                        }
                                        break;
                                    case 1:
                                        int secondZoneClear = 1;
                                        for (int i = 0; i < 40; i++) {
                                            if (enemyUnits[i] != null
                                                    && !enemyUnits[i].outOfPlay
                                                    && enemyUnits[i].cellX < 24) {
                                                secondZoneClear = 0;
                                            }
                                        }
                                        if (secondZoneClear != 0) {
                                            countdownStartTurn = turnNumber;
                                            stageEventPhase = 2;
                                            for (int i = 1; i < mapRows; i++) {
                                                cellOccupants[cellIndex(
                                                        24, i)] = -1;
                                            }
                                            enterState((byte) 17);
                                            eventStarted = 1;
                                            cursorX = activeUnit.cellX;
                                            cursorY = activeUnit.cellY;
                                        }
                                        break;
                                    case 2:
                                        // Wave 2 keeps arriving through state 17 while any of its
                                        // units still waits off the map.
                                        int wave2Arrived = 1;
                                        for (int i = 0; i < 40; i++) {
                                            if (enemyUnits[i] != null
                                                    && enemyUnits[i].wave == 2
                                                    && enemyUnits[i].outOfPlay) {
                                                wave2Arrived = 0;
                                            }
                                        }
                                        if (wave2Arrived == 0) {
                                            enterState((byte) 17);
                                            eventStarted = 1;
                                        }
                                        break;
                                }
                                break;
                        }
                        int anyMechReady = 0;
                        if (eventStarted != 0) {
                            break outer;
                        }
                        for (int i = 0; i < 9; i++) {
                            if (mechActive[i] && !playerUnits[i].outOfPlay
                                    && playerUnits[i].actions == 0) {
                                anyMechReady = 1;
                            }
                        }
                        if (anyMechReady == 0) {
                            enterState((byte) 12);
                        } else {
                            cursorX = moveDestination[0];
                            cursorY = moveDestination[1];
                            enterState((byte) 0);
                        }
                    } else {
                        // The stage 7 zone checks also run after enemy actions, since enemies can
                        // clear a zone themselves.
                        int waveStarted = 0;
                        if (currentStage == 7) {
                            switch (stageEventPhase) {
                                case 0:
                                    int firstZoneClear = 1;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null && !enemyUnits[i].outOfPlay && enemyUnits[i].cellX < 13) {
                                            firstZoneClear = 0;
                                        }
                                    }
                                    if (firstZoneClear != 0) {
                                        stageEventPhase = 1;
                                        for (int i = 1; i < mapRows; i++) {
                                            cellOccupants[cellIndex(13, i)] = -1;
                                        }
                                        for (int i = 0; i < 40; i++) {
                                            if (enemyUnits[i] != null && !enemyUnits[i].outOfPlay && enemyUnits[i].cellX > 13 && enemyUnits[i].cellX < 24
                                                    && enemyUnits[i].aiMode == 2) {
                                                enemyUnits[i].aiMode = 0;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    int secondZoneClear = 1;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null && !enemyUnits[i].outOfPlay && enemyUnits[i].cellX < 24) {
                                            secondZoneClear = 0;
                                        }
                                    }
                                    if (secondZoneClear != 0) {
                                        countdownStartTurn = turnNumber;
                                        stageEventPhase = 2;
                                        for (int i = 1; i < mapRows; i++) {
                                            cellOccupants[cellIndex(24, i)] = -1;
                                        }
                                        enterState((byte) 17);
                                        waveStarted = 1;
                                        cursorX = activeUnit.cellX;
                                        cursorY = activeUnit.cellY;
                                    }
                                    break;
                                case 2:
                                    int wave2Arrived = 1;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null && enemyUnits[i].wave == 2 && enemyUnits[i].outOfPlay) {
                                            wave2Arrived = 0;
                                        }
                                    }
                                    if (wave2Arrived == 0) {
                                        enterState((byte) 17);
                                        waveStarted = 1;
                                    }
                                    break;
                            }
                        }
                        int anyEnemyReady = 0;
                        if (waveStarted != 0) {
                            break outer;
                        }
                        // Sorted after each enemy action, since priorities follow the player
                        // units' current state.
                        sortUnitsByPriority();
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null && !enemyUnits[i].outOfPlay && enemyUnits[i].actions == 0) {
                                anyEnemyReady = 1;
                            }
                        }
                        if (anyEnemyReady == 0) {
                            enterState((byte) 12);
                        } else {
                            cursorX = moveDestination[0];
                            cursorY = moveDestination[1];
                            enterState((byte) 0);
                        }
                    }
                }
                // enterState(12) has judged the stage already when it ended it
                byte result = state == 23 || state == 26 ? 2 : checkStageResult();
                if (result == 0) {
                    enterState((byte) 23);
                } else if (result == 1) {
                    dialogIndex = 6;
                    if (currentStage == 1 && !playerUnits[0].outOfPlay) {
                        dialogIndex = 7;
                    }
                    if (currentStage == 5 && !playerUnits[0].outOfPlay) {
                        dialogIndex = 8;
                    }
                    if (currentStage == 7 && !playerUnits[0].outOfPlay) {
                        dialogIndex = 9;
                    }
                    enterState((byte) 26);
                }
            }
        }
        updateFavouritePilot();
    }


    /**
     * The favourite is the highest-morale unit among 1-8. Ties keep the current one. It relies on
     * kind equalling index, so the first loop always finds favouritePilot.
     */
    private void updateFavouritePilot() {
        int searching = 1;
        int bestIndex = 0;
        while (searching != 0) {
            if (playerUnits[bestIndex].kind == favouritePilot) {
                searching = 0;
            } else {
                bestIndex++;
            }
        }
        for (int i = 1; i < 9; i++) {
            if (playerUnits[i].morale > playerUnits[bestIndex].morale) {
                bestIndex = i;
                favouritePilot = playerUnits[i].kind;
            }
        }
    }


    /**
     * Clamps the camera to the map. Callers pass cell * 25 + 12 - 88 to centre a cell in the
     * 176-pixel view, so column 10 gives 162.
     */
    private void setScrollPos(int value) {
        cameraX = value;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > pixelWidth - 176) {
            cameraX = pixelWidth - 176;
        }
    }


    /**
     * A held key moves the cursor on frames 0, 3 and 6 of the hold, then every frame. The counter
     * drops back to 20 at 100 so it never overflows its short.
     */
    private void updateCursor() {
        int moved = 0;
        if (keyHoldFrames >= 0) {
            if (keyHoldFrames <= 6) {
                if (keyHoldFrames % 3 == 0) {
                    moved = 1;
                }
            } else if (keyHoldFrames % 1 == 0) {
                moved = 1;
            }
        }
        if (keyHoldFrames >= 100) {
            keyHoldFrames = 20;
        }
        if (moved != 0) {
            if (leftPressed) {
                if (cursorX > 0) {
                    cursorX--;
                }
            } else if (rightPressed) {
                if (cursorX + 1 < mapCols) {
                    cursorX++;
                }
            } else if (upPressed) {
                if (cursorY > 0) {
                    cursorY--;
                }
            } else if (downPressed) {
                if (cursorY + 1 < mapRows) {
                    cursorY++;
                }
            }
        }
        keyHoldFrames++;
    }


    /**
     * Bubble sort of priorityOrder, highest target priority first, stopping early after a pass
     * with no swap.
     */
    private void sortUnitsByPriority() {
        int swapped = 1;
        for (int pass = 0; pass < priorityOrder.length - 1; pass++) {
            if (swapped == 1) {
                swapped = 0;
                for (int i = 0; i < priorityOrder.length - 1 - pass; i++) {
                    if (playerUnits[priorityOrder[i]].getTargetPriority(currentStage) < playerUnits[priorityOrder[i + 1]].getTargetPriority(currentStage)) {
                        byte tmp = priorityOrder[i];
                        priorityOrder[i] = priorityOrder[i + 1];
                        priorityOrder[i + 1] = tmp;
                        swapped = 1;
                    }
                }
            }
        }
    }


    // Returns 0 when the stage is won, 1 when it is lost, 2 while it goes on.
    private byte checkStageResult() {
        int result = 2;
        if (playerUnits[0].outOfPlay) {
            result = 1;
        }
        if (currentStage == 1) {
            if (stageEventPhase == 0) {
                for (int i = 0; i < 40; i++) {
                    if (enemyUnits[i] != null
                            && enemyUnits[i].kind == 6
                            && enemyUnits[i].outOfPlay) {
                        result = 1;
                    }
                }
            }
        } else if (currentStage == 5) {
            if (playerUnits[1].outOfPlay) {
                result = 1;
            }
        } else if (currentStage == 7) {
            short objectiveHp = 0;
            for (int i = 0; i < 40; i++) {
                if (enemyUnits[i] != null
                        && enemyUnits[i].unitClass == 5) {
                    objectiveHp = enemyUnits[i].hp;
                }
            }
            // Stage 7 is lost when the objective still has HP more than 6 turns after the
            // countdown began. For example, a countdown from turn 10 fails at turn 17.
            if (countdownStartTurn != -1 && turnNumber > countdownStartTurn + 6
                    && objectiveHp != 0) {
                result = 1;
            }
        }
        if (result != 1) {
            if (currentStage == 4) {
                // Stage 4 is won when every living deployed unit is beyond column 29.
                result = 0;
                for (int i = 0; i < 9; i++) {
                    if (deployed[i] && !playerUnits[i].outOfPlay) {
                        if (playerUnits[i].cellX <= 29) {
                            result = 2;
                        }
                    }
                }
            } else if (currentStage == 5) {
                result = 0;
                for (int i = 0; i < 40; i++) {
                    if (enemyUnits[i] != null
                            && !enemyUnits[i].outOfPlay) {
                        result = 2;
                    }
                }
            } else if (currentStage == 7) {
                result = 0;
                for (int i = 0; i < 40; i++) {
                    Unit unit;
                    if ((unit = enemyUnits[i]) != null) {
                        if ((unit.unitClass == 5)
                                || (unit.kind == 14)) {
                            if (!unit.outOfPlay) {
                                result = 2;
                            }
                        }
                    }
                }
            } else {
                result = 0;
                for (int i = 0; i < 40; i++) {
                    if (enemyUnits[i] != null
                            && !enemyUnits[i].outOfPlay) {
                        result = 2;
                    }
                }
            }
            // Some stages are also won by defeating one unit kind. On stage 1, the kind 6 enemy
            // must still be in play.
            if (result == 2) {
                switch (currentStage) {
                    case 0:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 10
                                    && enemyUnits[i].outOfPlay) {
                                result = 0;
                            }
                        }
                        break;
                    case 1:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 11
                                    && enemyUnits[i].outOfPlay) {
                                result = 0;
                            }
                        }
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 6
                                    && !enemyUnits[i].outOfPlay) {
                                result = 2;
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 12
                                    && enemyUnits[i].outOfPlay) {
                                result = 0;
                            }
                        }
                        break;
                    case 3:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 13
                                    && enemyUnits[i].outOfPlay) {
                                result = 0;
                            }
                        }
                        break;
                    case 5:
                        // Stage 5 is also won by lasting past turn 12.
                        if (turnNumber > 12) {
                            result = 0;
                        }
                        break;
                    case 6:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 14
                                    && enemyUnits[i].outOfPlay) {
                                result = 0;
                            }
                        }
                        break;
                }
            }
        }
        if (result == 0) {
            // Rank starts at 99. It loses 20 per turn over par, 5 per enemy left, 10 per lost
            // unit, up to 15 for missing HP, 20 per retreat on this stage and 20 without the stage
            // bonus. It is clamped at 0.
            rankScore = 99;
            if (turnNumber > parTurns[currentStage]) {
                rankScore -= 20 * (turnNumber - parTurns[currentStage]);
            }
            for (int i = 0; i < 40; i++) {
                Unit unit;
                if ((unit = enemyUnits[i]) != null && !unit.outOfPlay) {
                    rankScore -= 5;
                }
            }
            int hpSum = 0;
            int maxSum = 0;
            for (int i = 0; i < 9; i++) {
                if (deployed[i]) {
                    maxSum += playerUnits[i].maxHp;
                    hpSum += playerUnits[i].hp;
                    if (playerUnits[i].outOfPlay) {
                        rankScore -= 10;
                    }
                }
            }
            // Missing HP as a fraction of 15. With 900 of 1200 HP left this is 300 * 15 / 1200 =
            // 3. maxSum is never 0 because unit 0 is always deployed.
            rankScore -= (maxSum - hpSum) * 15 / maxSum;
            rankScore -= giveUpCounts[currentStage] * 20;
            if (rankScore < 0) {
                rankScore = 0;
            }
            int bonusFlag = 0;
            switch (currentStage) {
                case 0:
                case 4:
                case 5:
                    int limit = 0;
                    if (currentStage == 0) {
                        limit = 999;
                    } else if (currentStage == 4) {
                        limit = 16;
                    } else if (currentStage == 5) {
                        limit = 12;
                    }
                    int allDefeated = 1;
                    for (int i = 0; i < 40; i++) {
                        if (enemyUnits[i] != null
                                && !enemyUnits[i].outOfPlay) {
                            allDefeated = 0;
                        }
                    }
                    if ((allDefeated != 0) && (limit >= turnNumber)) {
                        bonusFlag = 1;
                    }
                    break;
                case 1:
                    for (int i = 0; i < 40; i++) {
                        if (enemyUnits[i] != null
                                && enemyUnits[i].kind == 6
                                && enemyUnits[i].hp == enemyUnits[i].maxHp) {
                            bonusFlag = 1;
                        }
                    }
                    break;
                case 2:
                    if (turnNumber <= 12) {
                        bonusFlag = 1;
                    }
                    break;
                case 3:
                    bonusFlag = 1;
                    for (int i = 0; i < mapCols; i++) {
                        for (int j = 0; j < mapRows; j++) {
                            if ((occupantKind(cellOccupants[cellIndex(i,
                                    j)]) == 2)
                                    || (occupantKind(cellOccupants[cellIndex(i,
                                    j)]) == 0)) {
                                bonusFlag = 0;
                            }
                        }
                    }
                    break;
                case 6:
                    bonusFlag = 1;
                    for (int i = 0; i < 9; i++) {
                        if (deployed[i] && playerUnits[i].outOfPlay) {
                            bonusFlag = 0;
                        }
                    }
                    break;
            }
            if (bonusFlag != 0) {
                for (int i = 0; i < 9; i++) {
                    if (deployed[i] && playerUnits[i].kind != 0) {
                        playerUnits[i].morale += 10;
                        if (playerUnits[i].morale > 100) {
                            playerUnits[i].morale = 100;
                        }
                    }
                }
            } else {
                rankScore -= 20;
            }
            if (rankScore < 0) {
                rankScore = 0;
            }
            // With 2 stages cleared (base 80) and rank 85 the bonus is 80 * (4 + 1) / 5 = 80. Rank
            // / 20 gives letters D to S, and the highest rank, 99, gives S.
            bonusPoints = REWARD_BASE[clearedStages] * (rankScore / 20 + 1) / 5;
            rankScoreSum += rankScore;
            funds += bonusPoints;
            totalTurns += turnNumber;
            repulsedEnemies += defeatCount;
        }
        return (byte) result;
    }


    // Recursively marks the cells reachable from (x, y), storing the best remaining cost per cell.
    private void fillReachable(byte moveType, int stepsLeft, int apLeft, int x, int y, int side) {
        if (reachMap[mapCols * y + x] == -1 || apLeft > reachMap[mapCols * y + x]) {
            // Stored as a byte, so apLeft must stay at or below 127. The enemy fallback search
            // calls this with double AP.
            reachMap[mapCols * y + x] = (byte) (apLeft);
            if (--stepsLeft >= 0) {
                for (int dir = 0; dir <= 3; dir++) {
                    int nx = x;
                    int ny = y;
                    if (dir == 0) {
                        nx++;
                    } else if (dir == 1) {
                        nx--;
                    } else if (dir == 2) {
                        ny++;
                    } else if (dir == 3) {
                        ny--;
                    }
                    if (nx >= 0 && nx < mapCols && ny >= 0 && ny < mapRows) {
                        if (terrainTypes[cellIndex(nx, ny)] != -1) {
                            int nextApLeft = apLeft - Unit.moveCosts[moveType][terrainTypes[cellIndex(nx, ny)]];
                            short kind = (short) occupantKind(cellOccupants[cellIndex(nx, ny)]);
                            // Terrain -1 can never be entered. A unit may pass through cells held
                            // by its own side (kind == side). Move type 2 may also pass through
                            // kind 0 and kind 2 objects.
                            if (nextApLeft >= 0 && (kind == -1 || kind == side || (moveType == 2 && (kind == 2 || kind == 0)))) {
                                fillReachable(moveType, stepsLeft, nextApLeft, nx, ny, side);
                            }
                        }
                    }
                }
            }
        }
    }


    // Walks the distance map back from (x, y) to the target cell, filling pathX/pathY; returns the path length.
    private int tracePath(byte moveType, int targetX, int targetY, int x, int y) {
        int length = 0;
        if (x == targetX && y == targetY) { 
            this.pathX[0] = x;
            this.pathY[0] = y;
        } else {
            // AP that was left on the cell we came from: this cell's remaining AP plus the cost of
            // entering it. For example, a start cell with 10 AP and a step onto terrain costing 2
            // leaves 8. From that cell, 8 + 2 = 10 matches the start cell. Neighbours are tried
            // down, up, right, left, so ties always resolve in that order.
            byte previous = (byte)(this.reachMap[this.mapCols * y + x] + Unit.moveCosts[moveType][this.terrainTypes[this.cellIndex(x, y)]]);
            if (y + 1 < this.mapRows && this.reachMap[this.mapCols * (y + 1) + x] == previous) {
                length = this.tracePath(moveType, targetX, targetY, x, y + 1) + 1;
            } else if (y - 1 >= 0 && this.reachMap[this.mapCols * (y - 1) + x] == previous) {
                length = this.tracePath(moveType, targetX, targetY, x, y - 1) + 1;
            } else if (x + 1 < this.mapCols && this.reachMap[this.mapCols * y + (x + 1)] == previous) {
                length = this.tracePath(moveType, targetX, targetY, x + 1, y) + 1;
            } else if (x - 1 >= 0 && this.reachMap[this.mapCols * y + (x - 1)] == previous) {
                length = this.tracePath(moveType, targetX, targetY, x - 1, y) + 1;
            }

            this.pathX[length] = x;
            this.pathY[length] = y;
        }

        return length;
    }

    
    private int cellIndex(int x, int y) {
        return this.mapCols * y + x;
    }

    
    /**
     * Player turns always use track 4. Enemy turns use track 1 up to stage 6 and track 2 on stage
     * 7.
     */
    public static void playBattleMusic() {
        SoundPlayer.play(turnSide == 0 ? 4 : (currentStage <= 6 ? 1 : 2), false);
    }


    /**
     * Splits a cell code into bands: -1 is empty, 0-1 is kind 0, 2-15 is kind 1, 16-30 is kind 2,
     * 31-39 is kind 3 (the nine player units) and 40 and up is kind 4 (enemies). This method,
     * occupantIndex and occupantCode must use the same band limits. Widening one band shifts every
     * band after it.
     */
    private static byte occupantKind(short code) {
        if (code == -1) {
            return -1;
        } else if (code < 2) {
            return 0;
        } else if (code < 16) {
            return 1;
        } else if (code < 31) {
            return 2;
        } else {
            return code < 40 ? (byte)3 : 4;
        }
    }


    /**
     * Index within the band found by occupantKind. Enemy codes run from 40 to 79 for the 40 enemy
     * slots, which fits the byte result. Do not call this on -1: it would return -1 as an index.
     */
    private static byte occupantIndex(short code) {
        if (code < 2) {
            return (byte)code;
        } else if (code < 16) {
            return (byte)(code - 2);
        } else if (code < 31) {
            return (byte)(code - 2 - 14);
        } else {
            return code < 40 ? (byte)(code - 2 - 14 - 15) : (byte)(code - 2 - 14 - 15 - 9);
        }
    }


    /**
     * Inverse of occupantKind and occupantIndex. For example, player unit 4 becomes 4 + 2 + 14 +
     * 15 = 35 and enemy 12 becomes 12 + 40 = 52. Kinds 0-2 are always written with index 0, so
     * only kinds 3 and 4 carry a meaningful index.
     */
    private static short occupantCode(byte kind, short index) {
        if (kind == 0) {
            return index;
        } else if (kind == 1) {
            return (short)(index + 2);
        } else {
            return kind == 2 ? (short)(index + 2 + 14) : (kind == 3 ? (short)(index + 2 + 14 + 15) : (short)(index + 2 + 14 + 15 + 9));
        }
    }


    /**
     * Attack raises weapon damage by 2% per point. For example, weapon 5 (130) with attack 30
     * gives 130 * 160 / 100 = 208.
     */
    private static int baseDamage(int weapon, byte attack) {
        return WEAPON_DAMAGE[weapon] * (attack * 2 + 100) / 100;
    }


    /**
     * Hit chance in percent, clamped to 0..100. counter is true when the unit that started the
     * exchange is the one being hit. Distance is always taken between activeUnit and targetUnit,
     * whichever side is firing.
     */
    private byte computeHitChance(byte weapon, Unit attacker, Unit defender, boolean counter) {
        int leaderY = -1;
        int leaderX = -1;
        int supportY = -1;
        int supportX = -1;
        if (!this.playerUnits[0].outOfPlay) {
            leaderX = this.playerUnits[0].cellX;
            leaderY = this.playerUnits[0].cellY;
        }

        // Example: weapon 5 (accuracy +20), attacker speed 25, defender speed 10, three cells
        // apart: 100 + 20 + 25 - 10 - 0 - 9 = 126, clamped to 100 below. attackPenalty is indexed
        // by the defender's terrain type, so that type must be 0..4.
        int chance = 100 + WEAPON_ACCURACY[weapon] + attacker.speed - defender.speed - attackPenalty[this.terrainTypes[this.cellIndex(defender.cellX, defender.cellY)]] - 3 * (Math.abs(this.activeUnit.cellX - this.targetUnit.cellX) + Math.abs(this.activeUnit.cellY - this.targetUnit.cellY));
        if (defender.kind == 4) {
            chance -= 15;
        }

        int i;
        for(i = 0; i < 9; ++i) {
            if (this.deployed[i] && this.playerUnits[i].kind == 1 && !this.playerUnits[i].outOfPlay) {
                supportX = this.playerUnits[i].cellX;
                supportY = this.playerUnits[i].cellY;
                break;
            }
        }

        // The first deployed kind 1 unit still in play acts as support. Within 3 cells it gives a
        // player attacker +10 or a player defender -10 against enemy fire. The support unit gets
        // no bonus for its own exchanges.
        if (supportX != -1 && attacker.kind != 1 && defender.kind != 1) {
            if (!counter && this.activeType == 3 || counter && this.activeType == 4) {
                if (Math.abs(attacker.cellX - supportX) + Math.abs(attacker.cellY - supportY) <= 3) {
                    chance += 10;
                }
            } else if (Math.abs(defender.cellX - supportX) + Math.abs(defender.cellY - supportY) <= 3) {
                chance -= 10;
            }
        }

        short power;
        // True when the unit firing is a player unit: either it started the exchange on the player
        // turn, or it answers back on the enemy turn.
        if (!counter && this.activeType == 3 || counter && this.activeType == 4) {
            power = attacker.morale;
            // A player unit within 3 cells of living unit 0, with morale above 25, gains +10, +20
            // or +30 by morale band. The same bands give -5, -10 or -15 to enemy fire aimed at
            // such a unit.
            if (leaderX != -1 && attacker.kind != 0 && Math.abs(leaderX - attacker.cellX) + Math.abs(leaderY - attacker.cellY) <= 3 && power > 25) {
                if (power <= 50) {
                    chance += 10;
                } else if (power <= 75) {
                    chance += 20;
                } else {
                    chance += 30;
                }
            }
        } else {
            power = defender.morale;
            if (leaderX != -1 && defender.kind != 0 && Math.abs(leaderX - defender.cellX) + Math.abs(leaderY - defender.cellY) <= 3 && power > 25) {
                if (power <= 50) {
                    chance -= 5;
                } else if (power <= 75) {
                    chance -= 10;
                } else {
                    chance -= 15;
                }
            }
        }

        if (chance > 100) {
            chance = 100;
        }

        if (chance < 0) {
            chance = 0;
        }

        return (byte)chance;
    }


    
    
    /**
     * Final damage of one hit, taken from the acting unit and its weapon. During a counterattack
     * these are still the unit that started the exchange.
     */
    private int adjustDamage(int damage) {
        // Weapon 29 is excluded because WEAPON_MAX_RANGE has only 20 entries. Kind 6 gets +20%
        // with reach-1 weapons and kind 7 with longer ones. For example, 150 becomes 180.
        if (this.activeWeapon != 29 && (WEAPON_MAX_RANGE[this.activeWeapon] == 1 && this.activeUnit.kind == 6 || WEAPON_MAX_RANGE[this.activeWeapon] > 1 && this.activeUnit.kind == 7)) {
            damage = 120 * damage / 100;
        }

        short power;
        // On the enemy turn, a player target other than unit 0 that stands within 3 cells of
        // living unit 0 with morale above 25 takes 95%, 90% or 80% damage by morale band.
        if (this.activeType == 4 && !this.playerUnits[0].outOfPlay && this.targetUnit.kind != 0 && Math.abs(this.playerUnits[0].cellX - this.targetUnit.cellX) + Math.abs(this.playerUnits[0].cellY - this.targetUnit.cellY) <= 3 && (power = this.targetUnit.morale) > 25) {
            if (power <= 50) {
                damage = 95 * damage / 100;
            } else if (power <= 75) {
                damage = 90 * damage / 100;
            } else {
                damage = 80 * damage / 100;
            }
        }

        // Random spread of about ten percent. For example, 60 adds nextRandom(13) and subtracts 6.
        // Below 30 the range uses damage / 5 instead, so 25 adds nextRandom(11) and subtracts 2.
        if (damage / 10 <= 2) {
            damage += GameScreen.nextRandom(damage / 5 * 2 + 1) - damage / 10;
        } else {
            damage += GameScreen.nextRandom(damage / 10 * 2 + 1) - damage / 10;
        }

        return damage;
    }


    /**
     * Weapon range test from (x1, y1) to (x2, y2). Weapon 29 uses a reach shape per unit kind.
     * Other weapons use the range tables. useTarget applies the kind rules of targetUnit instead
     * of activeUnit, for counterattacks.
     */
    private boolean canReach(int x1, int y1, int x2, int y2, int weapon, boolean useTarget) {
        Unit unit = this.activeUnit;
        if (useTarget) {
            unit = this.targetUnit;
        }

        boolean reachable = false;
        if (weapon == 29) {
            // Reach depends on the unit kind, measured along the facing direction
            int direction = this.cursorX >= x2 ? 1 : -1;
            switch (unit.kind) {
                case 0:
                    return false;
                case 1:
                case 3:
                    if ((x1 - x2) * direction > 2 || (x1 - x2) * direction < 1) {
                        return false;
                    }
                    break;
                case 2:
                    if ((x1 - x2) * direction >= 1 && (x1 - x2) * direction <= 4 && y2 == y1) {
                        reachable = true;
                    }

                    if ((x1 - x2) * direction != 1 || Math.abs(y2 - y1) > 1) {
                        return reachable;
                    }
                    break;
                case 4:
                    if ((x1 - x2) * direction > 3 || (x1 - x2) * direction < 1 || Math.abs(y1 - y2) > 1) {
                        return false;
                    }
                    break;
                case 5:
                    if ((x1 - x2) * direction >= 1 && (x1 - x2) * direction <= 2 && y2 == y1) {
                        reachable = true;
                    }

                    if ((x1 - x2) * direction != 1 || Math.abs(y2 - y1) > 1) {
                        return reachable;
                    }
                    break;
                case 6:
                    if (Math.abs(x1 - x2) > 1 || Math.abs(y1 - y2) > 1) {
                        return false;
                    }
                    break;
                case 7:
                    if ((x1 - x2) * direction > 5 || (x1 - x2) * direction < 3 || Math.abs(y1 - y2) > 1) {
                        return false;
                    }
                    break;
                case 8:
                    if ((x1 - x2) * direction <= 6 && (x1 - x2) * direction >= 2 && y2 == y1) {
                        break;
                    }

                    return false;
                default:
                    return false;
            }

            reachable = true;
        } else {
            int maxRange = WEAPON_MAX_RANGE[weapon];
            // Kind 2 adds one cell to every weapon that already reaches beyond 1. The menus repeat
            // this rule when they print a weapon's range.
            if (unit.kind == 2 && maxRange > 1) {
                ++maxRange;
            }

            // Flag 1 weapons fire only along a row or column. Flag 0 weapons use Manhattan
            // distance. For example, weapon 2 (min 2, max 4, flag 1) reaches cells 2 to 4 away on
            // the same row or column, and 2 to 5 away for kind 2.
            if (WEAPON_FLAGS[weapon] == 1) {
                if (x1 == x2 && Math.abs(y2 - y1) >= WEAPON_MIN_RANGE[weapon] && Math.abs(y2 - y1) <= maxRange || y1 == y2 && Math.abs(x2 - x1) >= WEAPON_MIN_RANGE[weapon] && Math.abs(x2 - x1) <= maxRange) {
                    reachable = true;
                }
            } else if (WEAPON_FLAGS[weapon] == 0 && Math.abs(y2 - y1) + Math.abs(x2 - x1) >= WEAPON_MIN_RANGE[weapon] && Math.abs(y2 - y1) + Math.abs(x2 - x1) <= maxRange) {
                reachable = true;
            }
        }

        return reachable;
    }


    
    public final void onRender(ImageSheet graphics) {
        switch(this.phase) {
        case 0:
            this.paintScreen(graphics);
            break;
        case 1:
        case 3:
            this.paintLoading(graphics);
            break;
        case 2:
            this.paint(graphics);
        }

    }


    /**
     * Map states redraw the whole map every frame. Menu states keep the map drawn under the menu
     * and redraw it only when redraw is set.
     */
    private void paintScreen(ImageSheet g) {
        boolean redrawMap = true;
        if(state == 1 && animFrame >= 3 || state == 2 || state == 16 || state == 8 || state == 4 || state == 9)
            redrawMap = false;
        else
        if(state == 19 || state == 26)
            redrawMap = false;
        drawCounters(g);
        if(redrawMap || redraw) {
            redraw = false;
            g.resetClip();
            g.setColorValue(0x61645f);
            g.fillRect(0, 0, 176, 168);
            drawTiles(g);
            drawUnits(g);
            if(destroyAnimPending && state == 25) {
                for(int n = 0; n < destroyedCount; n++)
                    TileMapRenderer.drawActor(g, 28, destroyedUnits[n].cellX * 25 - cameraX + 12, 0 + (destroyedUnits[n].cellY + 1) * 24, 0);

            }
            if((state != 0 && state != 5 && state != 3 && state != 14) || animFrame != 10) {
                if(state == 25 && !destroyAnimPending) {
                    int left = (cursorX + 1) * 25 - cameraX - 3;
                    int textX = left + 35;
                    int shift = 0;
                    // The info balloon sits above the cursor. It drops below the cursor when it
                    // would leave the top edge, and is mirrored to the left of the cursor past x
                    // 117.
                    int top = 0 + cursorY * 24 - g.getImageHeight(9) + 6;
                    // the balloon flips below the cursor when it would leave the top edge
                    if(top < 0) {
                        shift = 2;
                        top += TileMapRenderer.spriteHeight[43] + 24 - 8;
                        if(left > 117) {
                            int flippedX = cursorX * 25 - cameraX - TileMapRenderer.spriteWidth[43];
                            textX = flippedX + 33;
                            TileMapRenderer.drawSpriteFlags(g, 43, flippedX, top, 1);
                        } else {
                            TileMapRenderer.drawSpriteAt(g, 43, left, top);
                        }
                    } else
                    if(left > 117) {
                        int flippedX = cursorX * 25 - cameraX - TileMapRenderer.spriteWidth[42];
                        textX = flippedX + 33;
                        TileMapRenderer.drawSpriteFlags(g, 42, flippedX, top, 1);
                    } else {
                        TileMapRenderer.drawSpriteAt(g, 42, left, top);
                    }
                    textFont.drawAligned(g, textX, top + 3 + shift, "DEFEATED!!", (byte)1);
                    textFont.drawAligned(g, textX, top + 15 + shift, (new StringBuffer()).append("SP +").append(bonusLabelValue).toString(), (byte)1);
                } else
                if(state != 7 && state != 20 && (state != 22 || frameCounter <= 61)) {
                    if(state == 12)
                        drawTransition(g);
                    else
                    if(state == 21) {
                        g.resetClip();
                        // The weapon icon crosses from attacker to target in 7 steps.
                        g.drawImageAt(19, activeUnit.cellX * 25 + animFrame * (targetUnit.cellX - activeUnit.cellX) * 25 / 7 - cameraX, activeUnit.cellY * 24 + animFrame * (targetUnit.cellY - activeUnit.cellY) * 24 / 7);
                    } else
                    if(state == 22) {
                        int distance = 0;
                        if(Math.abs(playerUnits[0].cellY - 3) > 0)
                            distance = Math.abs(playerUnits[0].cellY - 3);
                        if(Math.abs((activeUnit.cellY + 1) - 3) > distance)
                            distance = Math.abs((activeUnit.cellY + 1) - 3);
                        int rows = 3 - distance;
                        // The special's cut-in bars open over 6 frames to a height set by the unit
                        // farther from row 3.
                        int panelY = (frameCounter <= 6 ? 24 * rows * frameCounter / 6 : 24 * rows) - 12;
                        if(frameCounter < 29) {
                            if(frameCounter > 6)
                                g.drawImageAt(45, 0, 66);
                            int leftX = frameCounter > 18 ? 3 : 3 + ((18 - frameCounter) * 125) / 8;
                            int rightX = frameCounter > 25 ? 47 : 47 + ((25 - frameCounter) * 81) / 7;
                            if(frameCounter > 18)
                                TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[activeUnit.kind], rightX, 54);
                            if(frameCounter > 10)
                                TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[0], leftX, 54);
                        }
                        // Random spark positions for the special, spread across the screen.
                        if(frameCounter == 29) {
                            hitOffsetX[0] = GameManager.nextRandom(176);
                            hitOffsetY[0] = 17 + GameManager.nextRandom(44);
                            for(int n = 1; n < 10; n++) {
                                hitOffsetX[n] = ((hitOffsetX[n - 1] + 17) + GameManager.nextRandom(88)) % 176;
                                hitOffsetY[n] = 17 + GameManager.nextRandom(44);
                            }

                        }
                        g.resetClip();
                        if(rows != 0)
                            drawPanelFrame(g, panelY);
                    }
                } else
                if(targetType != 2 && targetType != 0) {
                    if(frameCounter > animEnd) {
                        // decides whether the effect is shown on the target or on the attacker
                        boolean hitsTarget = targetUnit.kind == 5 && defenderWeapon != -1 && (WEAPON_TYPE[defenderWeapon] == 0 || WEAPON_TYPE[defenderWeapon] == 1)
                                ? state == 20
                                : state == 7 || state == 22;
                        // Same role choice as resolveAttack: the numbers pop over whichever unit
                        // is being hit.
                        Unit hitUnit;
                        byte weapon;
                        if(!hitsTarget) {
                            hitUnit = activeUnit;
                            weapon = defenderWeapon;
                        } else {
                            hitUnit = targetUnit;
                            weapon = activeWeapon;
                        }
                        int centerX = hitUnit.cellX * 25 - cameraX + 12;
                        int baseY = 0 + (hitUnit.cellY + 1) * 24;
                        if(WEAPON_TYPE[weapon] == 0 || WEAPON_TYPE[weapon] == 1) {
                            if(weapon != 0 && weapon != 11 && weapon != 13) {
                                if(weapon == 1)
                                    hitUnit.drawAnimation(g, 36, centerX, baseY);
                                else
                                    hitUnit.drawAnimation(g, 37, centerX, baseY);
                            } else {
                                hitUnit.drawAnimation(g, 35, centerX, baseY);
                            }
                        }
                        int textX = hitUnit.cellX * 25 - cameraX;
                        int textY = 0 + (hitUnit.cellY + 1) * 24 - 12 - TileMapRenderer.actorAnchorY[8];
                        if(state == 22) {
                            hitFont.drawAligned(g, textX + popupOffsetX[0], textY + popupOffsetY[0] - animFrame * 2, (new StringBuffer()).append(damageRolls[0]).append("").toString(), (byte)1);
                        } else {
                            for(int n = 0; n < 12; n++) {
                                // Hit n pops up when animFrame reaches 2n and rises for four
                                // frames.
                                int rise = animFrame - n * 2;
                                if(rise <= 3) {
                                    if(damageRolls[n] == -2)
                                        hitFont.drawAligned(g, textX + popupOffsetX[n], textY + popupOffsetY[n] - rise * 2, "miss", (byte)1);
                                    else
                                    if(damageRolls[n] != -1)
                                        hitFont.drawAligned(g, textX + popupOffsetX[n], textY + popupOffsetY[n] - rise * 2, (new StringBuffer()).append(damageRolls[n]).append("").toString(), (byte)1);
                                }
                            }

                        }
                    }
                } else
                if(frameCounter > animEnd && !actionDone) {
                    int col = targetIndex % mapCols;
                    int row = targetIndex / mapCols;
                    int centerX = col * 25 - cameraX + 12;
                    int baseY = 0 + (row + 1) * 24;
                    if(WEAPON_TYPE[activeWeapon] == 0 || WEAPON_TYPE[activeWeapon] == 1) {
                        if(activeWeapon != 0 && activeWeapon != 11 && activeWeapon != 13) {
                            if(activeWeapon == 1)
                                TileMapRenderer.drawActor(g, 1, centerX, baseY, 0);
                            else
                                TileMapRenderer.drawActor(g, 0, 1, centerX, baseY, 0);
                        } else {
                            TileMapRenderer.drawActor(g, 0, centerX, baseY, 0);
                        }
                    }
                }
            } else {
                byte kind = occupantKind(cellOccupants[cellIndex(cursorX, cursorY)]);
                byte index = occupantIndex(cellOccupants[cellIndex(cursorX, cursorY)]);
                if(kind == 3 || kind == 4) {
                    g.resetClip();
                    int left = (cursorX + 1) * 25 - cameraX - 3;
                    int textX = left + 35;
                    int top = 0 + cursorY * 24 - g.getImageHeight(9) + 6;
                    int shift = 0;
                    if(top < 0) {
                        shift = 2;
                        top += TileMapRenderer.spriteHeight[43] + 24 - 8;
                        if(left > 117) {
                            int flippedX = cursorX * 25 - cameraX - TileMapRenderer.spriteWidth[43];
                            textX = flippedX + 36;
                            TileMapRenderer.drawSpriteFlags(g, 43, flippedX, top, 1);
                        } else {
                            TileMapRenderer.drawSpriteAt(g, 43, left, top);
                        }
                    } else
                    if(left > 117) {
                        int flippedX = cursorX * 25 - cameraX - TileMapRenderer.spriteWidth[42];
                        textX = flippedX + 36;
                        TileMapRenderer.drawSpriteFlags(g, 42, flippedX, top, 1);
                    } else {
                        TileMapRenderer.drawSpriteAt(g, 42, left, top);
                    }
                    String hpLabel = "Hp ";
                    String hpText;
                    Unit[] units;
                    if(kind == 3) {
                        hpText = (new StringBuffer()).append(hpLabel).append(playerUnits[index].hp).append("/").append(playerUnits[index].maxHp).toString();
                        units = playerUnits;
                    } else {
                        // HP of 1000 or more is hidden.
                        if(enemyUnits[index].maxHp >= 1000 && enemyUnits[index].hp >= 1000)
                            hpText = (new StringBuffer()).append(hpLabel).append("???/???").toString();
                        else
                            hpText = (new StringBuffer()).append(hpLabel).append(enemyUnits[index].hp).append("/").append(enemyUnits[index].maxHp).toString();
                        units = enemyUnits;
                    }
                    String name = data.GameText.unitNames[units[index].kind];
                    textFont.drawAligned(g, textX, top + 3 + shift, name, (byte)1);
                    textFont.drawAligned(g, textX, top + 15 + shift, hpText, (byte)1);
                }
            }
        }
        if(state != 23 && state != 24) {
            if(state == 1 && animFrame >= 3 || state == 2 || state == 16 || state == 8 || state == 4 || state == 9) {
                drawMenu(g);
            } else
            if(state == 19) {
                TileMapRenderer.drawFrameBorder(g, 0, 56, 176);
                drawSelectionBar(g, 17 + 73 * cursorX, 108, 82);
                arrowFont.drawString(g, (17 + 73 * cursorX + 2) - frameCounter % 3, 110, "<");
                arrowFont.drawString(g, 17 + 73 * cursorX + 75 + frameCounter % 3, 110, ">");
                textFont.drawAligned(g, 79, 63, data.GameText.unitNames[activeUnit.kind], (byte)2);
                textFont.drawString(g, 115, 63, data.GameText.unitNames[targetUnit.kind]);
                textFont.drawString(g, 91, 63, "VS");
                fontBonus.drawString(g, 21, 73, "HP");
                fontBonus.drawString(g, 21, 85, "Act");
                fontBonus.drawString(g, 21, 97, "Acc");
                if(activeUnit.hp >= 1000)
                    textFont.drawAligned(g, 67, 73, "???/???", (byte)1);
                else
                    textFont.drawAligned(g, 67, 73, (new StringBuffer()).append(activeUnit.hp).append("/").append(activeUnit.maxHp).toString(), (byte)1);
                if(targetUnit.hp >= 1000)
                    textFont.drawAligned(g, 132, 73, "???/???", (byte)1);
                else
                    textFont.drawAligned(g, 132, 73, (new StringBuffer()).append(targetUnit.hp).append("/").append(targetUnit.maxHp).toString(), (byte)1);
                if(activeWeapon != -1)
                    textFont.drawAligned(g, 67, 85, data.GameText.weaponNames[activeWeapon], (byte)1);
                if(defenderWeapon != -1)
                    textFont.drawAligned(g, 134, 85, data.GameText.weaponNames[defenderWeapon], (byte)1);
                else
                    textFont.drawAligned(g, 134, 85, data.GameText.weaponNames[28], (byte)1);
                textFont.drawAligned(g, 68, 97, (new StringBuffer()).append(computeHitChance(activeWeapon, activeUnit, targetUnit, false)).append("%").toString(), (byte)1);
                if(defenderWeapon != -1 && defenderWeapon != 27)
                    textFont.drawAligned(g, 134, 97, (new StringBuffer()).append(computeHitChance(defenderWeapon, targetUnit, activeUnit, true)).append("%").toString(), (byte)1);
                textFont.drawString(g, 25, 110, "Select Weapon");
                textFont.drawString(g, 113, 110, "Confirm");
            } else
            if(state == 26) {
                if(subIndex % 2 == 0)
                    drawDialoguePanel(g, true, true, dialogSpeakers[dialogIndex][subIndex]);
                else
                    drawDialoguePanel(g, false, false, dialogSpeakers[dialogIndex][subIndex]);
            }
        } else {
            TileMapRenderer.drawActor(g, 32, 4, 30, 0);
            g.drawImageAt(31, 22, 68);
            textFont.drawAligned(g, 101, 74, "Total turns:", (byte)2);
            textFont.drawString(g, 106, 74, (new StringBuffer()).append(turnNumber).append("").toString());
            stageFont.drawString(g, 95, 35, (new StringBuffer()).append("STAGE ").append(currentStage + 1).toString());
            if(state == 23) {
                missionFont.drawAligned(g, 88, 51, "MISSION", (byte)1);
                missionFont.drawAligned(g, 88, 59, "COMPLETED!!", (byte)1);
                textFont.drawAligned(g, 101, 84, "Defeats:", (byte)2);
                textFont.drawString(g, 106, 84, (new StringBuffer()).append(defeatCount).append("").toString());
                textFont.drawAligned(g, 101, 94, "Continue:", (byte)2);
                textFont.drawString(g, 106, 94, (new StringBuffer()).append(giveUpCounts[currentStage]).append("").toString());
                textFont.drawAligned(g, 101, 104, "RANK:", (byte)2);
                String rankLetter = "";
                switch(rankScore / 20) {
                case 0:
                    rankLetter = "D";
                    break;

                case 1:
                    rankLetter = "C";
                    break;

                case 2:
                    rankLetter = "B";
                    break;

                case 3:
                    rankLetter = "A";
                    break;

                case 4:
                    rankLetter = "S";
                    break;
                }
                missionFont.drawString(g, 106, 105, rankLetter);
                textFont.drawAligned(g, 101, 114, "Bonus:", (byte)2);
                textFont.drawString(g, 106, 114, (new StringBuffer()).append(bonusPoints).append("").toString());
            } else {
                missionFont.drawAligned(g, 88, 59, "MISSION FAILED!!", (byte)1);
                textFont.drawString(g, 63, 91, "Retry");
                textFont.drawString(g, 63, 101, "Back to Title");
                arrowFont.drawString(g, 55, 91 + subIndex * 10, ">");
            }
        }
        textFont.drawString(g, 8, 171, message);
    }


    /**
     * Diagonal wipe on an 8 by 8 grid: it covers the screen over frames 0-18 and uncovers it from
     * the opposite corner after frame 28.
     */
    private void drawTransition(ImageSheet g) {
        g.resetClip();
        g.setColorRgb(0, 0, 0);
        if(animFrame <= 18) {
            g.setColorValue(0);
            for(int i = 0; i < 8; i++) {
                for(int j = 0; j < 8; j++) {
                    int diff = Math.abs(i - j);
                    // Order of the cell in the wipe: cell (2, 5) has 5 + 3 = 8, so it starts
                    // growing at frame 8.
                    int dist = Math.max(i, j) + diff;
                    if(dist >= animFrame - 3 && dist <= animFrame)
                        wipeGrid[i][j] = animFrame - dist;
                    if(wipeGrid[i][j] > 0) {
                        int coverage = wipeGrid[i][j];
                        // Each cell grows over three frames to a full 22 by 21 square.
                        int width = ((176 * coverage) / 3) / 8 + 1;
                        int height = ((168 * coverage) / 3) / 8 + 1;
                        g.fillRect(176 * i / 8 + 11 - width / 2, 168 * j / 8 + 10 - height / 2, width, height);
                    }
                }

            }

        } else {
            // Runs back from 18 to 0 between frames 28 and 46. Before frame 28 it stays above 18,
            // so the screen stays covered.
            wipeStep = 18 - (animFrame - 18 - 10);
            g.setColorValue(0);
            for(int i = 0; i < 8; i++) {
                for(int j = 0; j < 8; j++) {
                    int diff = Math.abs(i - j);
                    int dist = Math.max(i, j) + diff;
                    if(dist >= wipeStep - 3 && dist <= wipeStep)
                        wipeGrid[8 - i - 1][8 - j - 1] = wipeStep - dist;
                    if(wipeGrid[i][j] > 0) {
                        int coverage = wipeGrid[i][j];
                        int width = (176 * coverage) / 3 / 8;
                        int height = (168 * coverage) / 3 / 8;
                        g.fillRect(176 * i / 8 + 11 - width / 2, 168 * j / 8 + 10 - height / 2, width, height);
                    }
                }

            }

            int x = (176 - g.getImageWidth(30)) / 2;
            int y = (150 - g.getImageHeight(30)) / 2;
            if(turnSide == 0)
                g.drawImageAt(30, x, y);
            else
                g.drawImageAt(29, x, y);
        }
    }


    public static void drawSoftKeys(ImageSheet g, String leftLabel, String rightLabel) {
        int width = g.getImageWidth(54);
        int height = g.getImageHeight(54);
        SpriteFont font = new SpriteFont((short)23, Assets.arrowWidths, (byte)9, Assets.arrowChars);
        g.resetClip();
        g.drawImageAt(54, 0, 208 - height);
        g.drawImageTransformed(54, 176 - width, 208 - height, 1);
        font.drawAligned(g, width / 2, 208 - font.getHeight(), leftLabel, (byte)1);
        font.drawAligned(g, 176 - width / 2, 208 - font.getHeight(), rightLabel, (byte)1);
    }


    private void paintLoading(ImageSheet g) {
        g.setColorValue(0);
        g.fillRect(0, 0, 176, 208);
        // The bar is 100 pixels wide at 115 images.
        int progress = (loadProgress * 100) / 115;
        g.resetClip();
        g.setColorValue(0xffffff);
        g.drawRect(36, 108, 103, 9);
        g.fillRect(38, 110, progress, 6);
        String text = "Now Loading ";
        for(int i = 0; i < frameCounter; i++)
            text = text.concat(".");

        fontLarge.drawString(g, 88 - fontLarge.stringWidth("Now Loading".toCharArray()) / 2, 104 - fontLarge.getHeight(), text);
    }


    /**
     * Draws the screen selected by {@code state} and the soft key labels.
     */
    private void paint(ImageSheet g) {
        g.resetClip();
        if (redraw) {
            TileMapRenderer.drawActor(g, 30, 0, 0, 0);
            TileMapRenderer.drawActor(g, 31, 0, 0, 0);
            redraw = false;
        }
        TileMapRenderer.drawActor(g, 29, 14, 22, 0);

        g.resetClip();
        String leftLabel = (new StringBuffer()).append("").toString(), rightLabel
                = (new StringBuffer()).append("").toString();
        if (state == 11) {
            stageFont.drawAligned(g, 126, 25, "STORY", (byte) 1);
            headerFont.drawAligned(g, 90, 5, "NEW GAME", (byte) 1);
            drawScrollingText(g, 28, 65);
            rightLabel = "SKIP";
        } else if (state == 12) {
            int maxGlyphWidth = 0;
            for (int row = 0; row < Assets.textWidths.length; row++) {
                if (Assets.textWidths[row] > maxGlyphWidth) {
                    maxGlyphWidth = Assets.textWidths[row];
                }
            }

            TileMapRenderer.drawSpriteAt(g, 26, 22, 61);
            TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[1], 117, 61);
            headerFont.drawAligned(g, 90, 5, "NEW GAME", (byte) 1);

            hitFont.drawAligned(g, 137, 107, GameText.unitNames[1], (byte) 1);
            String[] promptLines = textFont.wrapText("Please Input Your\nName.".toCharArray(), 176);
            for (int row = 0; row < promptLines.length; row++) {
                textFont.drawString(g, 30, 74 + 10 * row, (new StringBuffer()).append(promptLines[row]).toString());
            }
            
            TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[0], 24, 121);
            
            g.resetClip();
            g.drawImageAt(49, 72, 119);
            if (cursorY == 0) {
                drawSelectionBar(g, 77, 143, 78);
                
                arrowFont.drawAligned(g, 101 + cursorX * maxGlyphWidth, 139 - 1 * (frameCounter % 3), "^", (byte) 1);
                arrowFont.drawAligned(g, 101 + cursorX * maxGlyphWidth, 152 + 1 * (frameCounter % 3), "@", (byte) 1);
                leftLabel = "CONFIRM";
                rightLabel = "RESET";
            } else if (cursorY == 1) {
                drawSelectionBar(g, 77, 159, 78);
                leftLabel = "SELECT";
                rightLabel = "CANCEL";
            }
            
            for (int row = 0; row < 6; row++) {
                // The name is drawn one fixed-width cell per letter, so the cursor lines up with
                // it.
                textFont.drawString(g, 99 + maxGlyphWidth * row, 145, nameText.substring(row, row + 1));
            }
            textFont.drawAligned(g, 115, 128, "Your Name", (byte) 1);
            textFont.drawAligned(g, 115, 161, "Start Game", (byte) 1);
        } else if (state == 7 || state == 8) {
            headerFont.drawAligned(g, 90, 5, "ENDING", (byte) 1);
            drawScrollingText(g, 33, 100);
            if (state == 7) TileMapRenderer.drawPieces(g, 8, 23, 49);
            else TileMapRenderer.drawPieces(g, 7, 23, 49);
        } else if (state == 9) {
            headerFont.drawAligned(g, 90, 5, "ENDING", (byte) 1);
            drawInfoBox(g, false, 62, favouritePilot, GameText.endingTexts[favouritePilot - 1]);
        } else if (state == 10) {
            headerFont.drawAligned(g, 90, 5, "ENDING", (byte) 1);
            drawScrollingText(g, 33, 60);
        } else if (state == 4) {
            int pilotKind = favouritePilot;
            if (cursorX == 5) pilotKind = 0;
            
            g.drawImageAt(26, 19, 53);
            stageFont.drawAligned(g, 126, 25, (new StringBuffer()).append("STAGE ").append(cursorX + 1).toString(), (byte) 1);
            headerFont.drawAligned(g, 90, 5, "MAP", (byte) 1);
            
            // cleared stages, then the stages that can be entered now
            for (int row = 0; row < 8; row++) {
                if (cleared[row]) {
                    TileMapRenderer.drawSpriteAt(g, 22, TileMapRenderer.mapX[row] + 19, TileMapRenderer.mapY[row] + 53);
                } else if (clearedStages > 3? clearedStages == row : row <= 3) {
                    TileMapRenderer.drawSpriteAt(g, 21, TileMapRenderer.mapX[row] + 19, TileMapRenderer.mapY[row] + 53);
                }
            }
            if (!cleared[cursorX] && (clearedStages > 3? clearedStages == cursorX : clearedStages <= 3 && cursorX <= 3)) {
                if (clearedStages <= 3 && cursorX <= 3) {
                    g.resetClip();
                    
                    int portraitSprite = TileMapRenderer.portraitSprites[stageRecruits[cursorX]];
                    g.setColorValue(0xFFFFFF);
                    g.fillRect(100, 60, TileMapRenderer.spriteWidth[portraitSprite] + 4, TileMapRenderer.spriteHeight[portraitSprite] + 4);
                    g.drawLine(19 + TileMapRenderer.mapX[cursorX], 53 + TileMapRenderer.mapY[cursorX] + 2, 102, 53 + TileMapRenderer.mapY[cursorX] + 2);
                    TileMapRenderer.drawSpriteAt(g, portraitSprite, 102, 62);
                    hitFont.drawAligned(g, 122, 110, GameText.unitNames[stageRecruits[cursorX]], (byte) 1);
                }
                TileMapRenderer.drawSpriteAt(g, 20, 19 + TileMapRenderer.mapX[cursorX], 53 + TileMapRenderer.mapY[cursorX]);
            }
            
            if (frameCounter % 5 != 0) {
                TileMapRenderer.drawSpriteAt(g, 40, 19 + TileMapRenderer.mapX[cursorX] - 3, 53 + TileMapRenderer.mapY[cursorX] - 3);
                TileMapRenderer.drawSpriteAt(g, 41, 19 + TileMapRenderer.mapX[cursorX] - 3, 53 + TileMapRenderer.mapY[cursorX] + 4);
            }
            
            TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[pilotKind], 20, 123);
            hitFont.drawAligned(g, 40, 169, GameText.unitNames[pilotKind], (byte) 1);
            TileMapRenderer.drawSpriteFlags(g, 26, 67, 124, 1);
            
            for (int row = 0; row < visibleRows; row++) {
                textFont.drawString(g, 69, 128 + row * 9, lines[scrollOffset + row]);
            }
            
            if (scrollOffset != 0) {
                textFont.drawString(g, 152, 125 - 1 * (frameCounter % 3), (new StringBuffer()).append("^").toString());
            }
            if (scrollOffset + visibleRows < lines.length) {
                textFont.drawString(g, 152, 158 + 1 * (frameCounter % 3), (new StringBuffer()).append("@").toString());
            }
            
            leftLabel = "SELECT";
            rightLabel = "MENU";
        } else {
            // menu tabs
            TileMapRenderer.drawSprite(g, 122, 7, 22, 19);
            TileMapRenderer.drawSprite(g, 122, 8, 37, 19);
            TileMapRenderer.drawSprite(g, 122, 9, 52, 19);
            TileMapRenderer.drawSprite(g, 122, 10, 67, 19);
            int secondBias = 0;
            
            headerFont.drawAligned(g, 90, 5, "PARADE", (byte) 1);
            switch (state) {
                case 0:
                    rightLabel = "BACK";
                    String paintString = "";
                    TileMapRenderer.drawSprite(g, 2, 7, 22, 19);
                    g.resetClip();
                    g.drawImageAt(48, 24, 62);
                    TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[activeUnit.kind], 26, 123);
                    g.resetClip();
                    g.drawImageAt(49, 73, 119);
                    
                    leftLabel = "SELECT";
                    if (clearedStages != 0) {
                        // The overall rank uses the average rank per cleared stage.
                        switch (rankScoreSum / (clearedStages * 20)) {
                            case 4: paintString = "S"; break;
                            case 3: paintString = "A"; break;
                            case 2: paintString = "B"; break;
                            case 1: paintString = "C"; break;
                            case 0: paintString = "D"; break;
                            default: break;
                        }
                        
                        hitFont.drawString(g, 118, 52, (new StringBuffer()).append("RANK: ").append(paintString).toString());
                    }
                    
                    if (cursorY == 1) {
                        drawSelectionBar(g, 77, 121, 78);
 
                        arrowFont.drawString(g, 82 - 1 * (frameCounter % 3), 123, "<");
                        arrowFont.drawString(g, 145 + 1 * (frameCounter % 3), 123, ">");
                        
                        leftLabel = "";
                    }
                    
                    hitFont.drawAligned(g, 115, 123, GameText.unitNames[activeUnit.kind], (byte) 1);
                    if (scrollOffset == 0) {
                        
                        textFont.drawString(g, 80, 135, "Age");
                        textFont.drawString(g, 80, 145, "Height");
                        String playerTrait = "";
                        if (Unit.pilotAges[activeUnit.kind] == -1) {
                            textFont.drawString(g, 114, 135, (new StringBuffer()).append(": ").append("??").toString());
                            
                        } else {
                            playerTrait = (new StringBuffer()).append(": ").append(Unit.pilotAges[activeUnit.kind]).toString();
                            textFont.drawString(g, 114, 135, (new StringBuffer()).append(playerTrait).toString());
                        }
                        playerTrait = (new StringBuffer()).append(": 1.").append(Unit.pilotHeights[activeUnit.kind]).append("m").toString();
                        textFont.drawString(g, 114, 145, (new StringBuffer()).append(playerTrait).toString());
                        if (activeUnit.kind != 0) {
                            drawMoraleBar(g, 80, 155, activeUnit.morale);
                        }
                        
                        if (cursorY == 1) textFont.drawString(g, 152, 165 + 1 * (frameCounter % 3), (new StringBuffer()).append("@").toString());
                    } else if (scrollOffset == 1) {
                        textFont.drawString(g, 76, 135, "Warrior:");
                        textFont.drawString(g, 76, 145, (new StringBuffer()).append(GameText.warriorNames[activeUnit.mechModel]).toString());
                        if (activeUnit.kind != 0) {
                            String[] attributeLines = textFont.wrapText(
                                (new StringBuffer()).append("Attribute: ").append(GameText.attributeTexts[activeUnit.kind]).toString().toCharArray(), 90);
                            for (int j = 0; j < attributeLines.length; j++) {
                                textFont.drawString(g, 76, 155 + j * 10, attributeLines[j]);
                            }
                        }
                        
                        if (cursorY == 1) textFont.drawString(g, 152, 133 - 1 * (frameCounter % 3), (new StringBuffer()).append("^").toString());
                    }
                    textFont.drawString(g, 31, 65, "No. of Turns");
                    textFont.drawAligned(g, 154, 65, (new StringBuffer()).append(totalTurns).append("").toString(), (byte) 2);
                    textFont.drawString(g, 31, 74, "No. of Repulsed Enemies");
                    textFont.drawAligned(g, 154, 74, (new StringBuffer()).append(repulsedEnemies).append("").toString(), (byte) 2);
                    textFont.drawString(g, 31, 83, "No. of Mech-Warriors");
                    int unitCount = 0;
                    for (int k = 0; k < 9; k++) {
                        if (mechActive[k]) unitCount++;
                    }
                    stageFont.drawAligned(g, 126, 25, "STATUS", (byte) 1);
                    textFont.drawAligned(g, 154, 83, (new StringBuffer()).append(unitCount).append("").toString(), (byte) 2);
                    textFont.drawString(g, 31, 92, "No. of Battles Given Up");
                    textFont.drawAligned(g, 154, 92, (new StringBuffer()).append(giveUpTotal).append("").toString(), (byte) 2);
                    
                    hitFont.drawString(g, 27, 52, "@ Statistics");
                    hitFont.drawString(g, 27, 108, "@ Profile");
                    
                    break;
                case 1:
                    rightLabel = "BACK";
                    leftLabel = "SELECT";
                    TileMapRenderer.drawSprite(g, 2, 8, 37, 19);
                    TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[activeUnit.kind], 26, 123);
                    TileMapRenderer.drawSpriteAt(g, 19, 76, 152);
                    
                    drawUnitStats(g, 77, 56, activeUnit);
                    g.resetClip();
                    g.drawImageAt(47, 24, 55);
                    
                    textFont.drawString(g, 34, 107, (new StringBuffer()).append("AP  ").append(activeUnit.getMaxAp()).toString());
                    textFont.drawString(g, 84, 88, "BASIC WEAPON");
                    textFont.drawString(g, 81, 122, "CUSTOM WEAPON");
                    
                    for (int row = 0; row < 4; row++) {
                        TileMapRenderer.drawSpriteAt(g, 27, 77, 106 + row * 10 + row / 2 * 13);
                    }
                    if (cursorY == 1) {
                        drawSelectionBar(g, 40, 41, 86);
                        arrowFont.drawString(g, 45 - frameCounter % 3, 43, "<");
                        arrowFont.drawString(g, 116 + frameCounter % 3, 43, ">");
                    } else if (cursorY >= 2) {
                        int selectedWeapon = activeUnit.slots[cursorY - 2];
                        secondBias = (cursorY - 2) / 2 * 13;
                        drawSelectionBar(g, 70, 86 + (cursorY - 1) * 10 + secondBias, 90);
                        if (selectedWeapon != -1 && (WEAPON_TYPE[selectedWeapon] == 0 || WEAPON_TYPE[selectedWeapon] == 1)) {
                            
                            int rangeMax = WEAPON_MAX_RANGE[selectedWeapon];
                            if (activeUnit.kind == 2 && rangeMax > 1) rangeMax++;
                            
                            if (WEAPON_MIN_RANGE[selectedWeapon] == WEAPON_MAX_RANGE[selectedWeapon]) {
                               textFont.drawString(g, 85, 154, (new StringBuffer()).append("Dis:  ").append(WEAPON_MIN_RANGE[selectedWeapon] + "" ).toString());
                                
                            } else textFont.drawString(g, 85, 154, (new StringBuffer()).append("Dis:  ").append(WEAPON_MIN_RANGE[selectedWeapon]).append("-").append(rangeMax + "").toString());

                            textFont.drawString(g, 85, 164, (new StringBuffer()).append("Atk:  ").append(WEAPON_DAMAGE[selectedWeapon])
                                    .append("x").append(WEAPON_MULTIPLIER[selectedWeapon]).toString());
                        }
                        leftLabel = "";
                    }
                    for (int row = 0; row < 4; row++) {
                        paintString = (activeUnit.slots[row] == -1? "None" : GameText.weaponNames[activeUnit.slots[row]]);
                        secondBias = row / 2 * 13;
                        textFont.drawString(g, 77, 98 + row * 10 + secondBias, paintString);
                    }
                    stageFont.drawAligned(g, 126, 25, "WARRIORS", (byte) 1);
                    hitFont.drawAligned(g, 84, 43, GameText.unitNames[activeUnit.kind], (byte) 1);
                    if (cursorY == 1) {
                        arrowFont.drawString(g, 45 - frameCounter % 3, 43, "<");
                        arrowFont.drawString(g, 116 + frameCounter % 3, 43, ">");
                    } else if (cursorY >= 2) {
                        arrowFont.drawString(g, 112, 86 + (cursorY - 1) * 10 - 4 - frameCounter % 3 + (cursorY - 2) / 2 * 13, "^");
                        if (cursorY != 5) {
                            arrowFont.drawString(g, 112, 86 + (cursorY - 1) * 10 + 9 + frameCounter % 3 + (cursorY - 2) / 2 * 13, "@");
                        }
                    }
                    
                    activeUnit.drawAnimation(g, 31, 46, 98);
                    secondBias = 1;
                    
                    break;
                case 3:
                case 5:
                    rightLabel = "BACK";
                    leftLabel = "SELECT";
                    hitFont.drawString(g, 59, 44, "Select Pilot");
                    
                    TileMapRenderer.drawSprite(g, 2, 10, 67, 19);
                    drawUnitStats(g, 77, 115, activeUnit);
                    if (activeUnit.kind != 0) {
                        drawMoraleBar(g, 130, 105, activeUnit.morale);
                    }
                    
                    textFont.drawString(g, 82, 146, "CUSTOM WEAPON");
                    for (int row = 2; row < 4; row++) {
                        paintString = (activeUnit.slots[row] == -1? "None" : GameText.weaponNames[activeUnit.slots[row]]);
                        textFont.drawString(g, 78, 155 + (row - 2) * 10, paintString);
                        TileMapRenderer.drawSpriteAt(g, 27, 77, 162 + (row - 2) * 10);
                    }
                    
                    g.resetClip();
                    g.drawImageAt(46, 25, 56);
                    g.drawImageAt(47, 24, 114);
                    TileMapRenderer.drawSpriteAt(g, 28, 114, 40);
                    textFont.drawString(g, 35, 166, (new StringBuffer()).append("AP  ").append(activeUnit.getMaxAp()).toString());
                    int memberCount = 0;
                    if (cursorY >= 1) {
                        // The third column is set further right than a 44-pixel step.
                        int cursorCellX = (cursorX % 3 == 2? 109 : 24 + cursorX * 44);
                        if (state != 5) drawSelectionBar(g, cursorCellX, 57 + (cursorY - 1) * 14, 56);
                        else rightLabel = "CANCEL";
                        g.resetClip();
                        g.setColorValue(0x90A1B2);
                        g.fillRect(cursorCellX + 7, 60 + (cursorY - 1) * 14, 5, 5);
                    }
                    int deployments = 0;
                    for (int k = 0; k < 9; k++) {
                        if (mechActive[k]) {
                            int nameX = memberCount % 3 == 2? 123 : 38 + memberCount % 3 * 44;
                            textFont.drawString(g, nameX, 59 + memberCount / 3 * 14, GameText.unitNames[playerUnits[k].kind]);
                            if (deployed[k]) {
                                deployments++;
                                g.resetClip();
                                g.setColorValue(0x66DE);
                                g.fillRect(nameX - 7, 60 + memberCount / 3 * 14, 5, 5);
                                g.setColorValue(0xFFFF);
                                g.fillRect(nameX - 6, 61 + memberCount / 3 * 14, 3, 3);
                            }
                            memberCount++;
                        }
                    }
                    
                    hitFont.drawAligned(g, 138, 43, (new StringBuffer()).append(deployments).append(" / ").append(deployLimit[currentStage]).toString(), (byte) 1);
                    stageFont.drawAligned(g, 126, 25, "READY", (byte) 1);
                    activeUnit.drawAnimation(g, 31, 46, 156);
                    secondBias = 3;
                    
                    if (state == 5) {
                        TileMapRenderer.drawCentered(g, 30, 115, 128);
                        String[] dialog = textFont.wrapText("Are you sure to launch?".toCharArray(), 90);
                        for (int row = 0; row < dialog.length; row++) {
                            textFont.drawAligned(g, 94, 133 + row * 10, dialog[row], (byte) 1);
                        }
                        if (deployed[0]) {
                            drawSelectionBar(g, 73, 154 + (cursorY - 1) * 11, 43);
                            textFont.drawString(g, 87, 156, "YES");
                            textFont.drawString(g, 87, 167, "NO");
                        } else {
                            dialog = textFont.wrapText(
                                    (new StringBuffer()).append(nameText).append(" have not been selected.").toString().toCharArray(), 100);
                            for (int row = 0; row < dialog.length; row++) {
                                textFont.drawAligned(g, 94, 145 + row * 10, dialog[row], (byte) 1);
                            }
                        }
                    }
                    break;
                case 2:
                case 6:
                case 13:
                    rightLabel = "BACK";
                    leftLabel = "SELECT";

                    TileMapRenderer.drawSprite(g, 2, 9, 52, 19);
                    drawUnitStats(g, 77, 63, activeUnit);
                    textFont.drawString(g, 26, 52, (new StringBuffer()).append("Warrior: ").append(GameText.warriorNames[activeUnit.mechModel]).toString());
                    textFont.drawString(g, 81, 94, "CUSTOM WEAPON");
                    textFont.drawString(g, 81, 94, "CUSTOM WEAPON");
                    g.resetClip();
                    g.drawImageAt(47, 24, 62);
                    g.drawImageAt(48, 24, 136);
                    TileMapRenderer.drawSpriteAt(g, 28, 114, 40);
                    TileMapRenderer.drawSpriteAt(g, 29, 108, 126);
                    arrowFont.drawString(g, 115, 43, "SP");
                    arrowFont.drawString(g, 159 - arrowFont.stringWidth((new StringBuffer()).append(funds).append("").toString()), 43, (new StringBuffer()).append(funds).append("").toString());
                    textFont.drawString(g, 34, 114, (new StringBuffer()).append("AP  ").append(activeUnit.getMaxAp()).toString());
                    if (state == 2) {
                        if (cursorY == 1) {
                            drawSelectionBar(g, 40, 41, 71);
                            arrowFont.drawString(g, 45 - frameCounter % 3, 43, "<");
                            arrowFont.drawString(g, 101 + frameCounter % 3, 43, ">");
                        } else if (cursorY == 2) {
                            drawSelectionBar(g, 23, 124, 86);
                            arrowFont.drawString(g, 28 - frameCounter % 3, 126, "<");
                            arrowFont.drawString(g, 99 + frameCounter % 3, 126, ">");
                        }
                    } else {
                        rightLabel = "CANCEL";
                        drawSelectionBar(g, 72, 101 + (pendingSlot - 2) * 10, 90);
                        if (state == 6) {
                            if (cursorY == 2) {
                                arrowFont.drawString(g, 114, 101 + (pendingSlot - 2) * 10 - 4 - frameCounter % 3, "^");
                                
                            } else {
                                arrowFont.drawString(g, 114, 101 + (pendingSlot - 2) * 10 + 9 + frameCounter % 3, "@");
                            }
                        }
                    }
                    
                    for (int row = 2; row < 4; row++) {
                        String paintString2 = activeUnit.slots[row] == -1? "None" : GameText.weaponNames[activeUnit.slots[row]];
                        textFont.drawString(g, 78, 103 + (row - 2) * 10, paintString2);
                        TileMapRenderer.drawSpriteAt(g, 27, 77, 110 + (row - 2) * 10);
                    }
                    byte price = 0;
                    if (WEAPON_TYPE[activeWeapon] == 4) {
                        byte statGain = 0;
                        switch (activeWeapon) {
                        case 24:
                            price = Unit.hpPrices[activeUnit.hpLevel];
                            statGain = Unit.hpGains[activeUnit.unitClass][activeUnit.hpLevel];
                            break;
                        case 25:
                            price = Unit.attackPrices[activeUnit.attackLevel];
                            statGain = Unit.attackGains[activeUnit.unitClass][activeUnit.attackLevel];
                            break;
                        case 26:
                            price = Unit.speedPrices[activeUnit.speedLevel];
                            statGain = Unit.speedGains[activeUnit.unitClass][activeUnit.speedLevel];
                            break;
                        default:
                                break;
                        }
                        textFont.drawString(g, 30, 153, (new StringBuffer()).append("+  ").append(statGain).toString());
                    } else if (WEAPON_TYPE[activeWeapon] == 1) {
                        price = WEAPON_PRICE[activeWeapon];
                        String statText;
                        
                        int rangeMax = WEAPON_MAX_RANGE[activeWeapon];
                        if (activeUnit.kind == 2 && rangeMax > 1) rangeMax++;
                        
                        if (WEAPON_MIN_RANGE[activeWeapon] == WEAPON_MAX_RANGE[activeWeapon]) {
                           textFont.drawString(g, 30, 153, (new StringBuffer()).append("Dis:  ").append(WEAPON_MIN_RANGE[activeWeapon] + "" ).toString());
                            
                        } else textFont.drawString(g, 30, 153, (new StringBuffer()).append("Dis:  ").append(WEAPON_MIN_RANGE[activeWeapon]).append(" - ").append(rangeMax + "").toString());

                        textFont.drawString(g, 30, 163, (new StringBuffer()).append("Atk:  ")
                                .append(WEAPON_DAMAGE[activeWeapon]).append(" x ").append(WEAPON_MULTIPLIER[activeWeapon]).toString());
                        
                        statText = "Ammo: ";
                        if (ammo[activeWeapon] == -1) statText = (new StringBuffer()).append(statText).append("/").toString();
                        else statText = (new StringBuffer()).append(statText).append(ammo[activeWeapon]) + "";
                        textFont.drawString(g, 110, 143, (new StringBuffer()).append(statText).toString());
                        
                        statText = "Acc: ";
                        if (WEAPON_ACCURACY[activeWeapon] < 0) statText = (new StringBuffer()).append(statText).toString();
                        else if (WEAPON_ACCURACY[activeWeapon] == 0) statText = (new StringBuffer()).append(statText).append(";").toString();
                        else statText = (new StringBuffer()).append(statText).append("+").toString();
                        statText += (new StringBuffer()).append(WEAPON_ACCURACY[activeWeapon]).toString();
                        textFont.drawString(g, 110, 153, statText);
                    } else if (WEAPON_TYPE[activeWeapon] == 2) {
                        price = WEAPON_PRICE[activeWeapon];
                        String ammoText = "Ammo: ";
                        if (ammo[activeWeapon] == -1) ammoText = (new StringBuffer()).append(ammoText).append("/").toString();
                        else ammoText = ammoText + ammo[activeWeapon];
                        textFont.drawString(g, 110, 143, (new StringBuffer()).append(ammoText).toString());
                    } else if (WEAPON_TYPE[activeWeapon] == 3) {
                        price = WEAPON_PRICE[activeWeapon];
                        String[] descLines = {""};
                        if (activeWeapon == 20) {
                            descLines = textFont.wrapText("MOB + 1".toCharArray(), 110);
                        } else if (activeWeapon == 23) {
                            descLines = textFont.wrapText("AP + 2 upon completion of a turn".toCharArray(), 110);
                        } else if (activeWeapon == 21) {
                            descLines = textFont.wrapText("Granted an extra move after attack".toCharArray(), 110);
                        }
                        
                        for (int row = 0; row < descLines.length; row++) {
                            textFont.drawString(g, 30, 153 + row * 10, descLines[row]);
                        }
                    }
                    
                    textFont.drawString(g, 30, 143, (new StringBuffer()).append("Cost:  ").append(price).append(" SP").toString());
                    
                    stageFont.drawAligned(g, 126, 25, "UPGRADE", (byte) 1);
                    hitFont.drawAligned(g, 67, 126, GameText.weaponNames[activeWeapon], (byte) 1);
                    hitFont.drawString(g, 124, 128, "GET");
                    hitFont.drawAligned(g, 77, 43, GameText.unitNames[activeUnit.kind], (byte) 1);
                    
                    activeUnit.drawAnimation(g, 31, 46, 103);
                    secondBias = 2;
                    
                    if (state == 13) {
                        TileMapRenderer.drawCentered(g, 30, 115, 128);
                        drawSelectionBar(g, 73, 154 + (cursorY - 1) * 11, 43);
                        textFont.drawString(g, 87, 156, "YES");
                        textFont.drawString(g, 87, 167, "NO");
                        textFont.drawAligned(g, 93, 135, (new StringBuffer()).append("Confirm to buy?").toString(), (byte) 1);
                    }
                    break;
            }
            if (cursorY == 0) {
                // arrows around the selected tab
                
                arrowFont.drawString(g, 21 + 15 * secondBias - arrowFont.charWidth('<') - frameCounter % 3, 22, "<");
                arrowFont.drawString(g, 36 + 15 * secondBias + frameCounter % 3, 22, ">");
            }
            
        }
        
        drawSoftKeys(g, leftLabel, rightLabel);
    }


    private void drawDialoguePanel(ImageSheet g, boolean portraitLeft, boolean atTop, byte speakerKind) {
        int panelY = 0;
        int textY = 6;
        int upArrowY = 2;
        int downArrowY = 45;
        if (!atTop) {
            panelY += 208 - TileMapRenderer.spriteHeight[142];
            textY += 208 - TileMapRenderer.spriteHeight[142];
            upArrowY += 208 - TileMapRenderer.spriteHeight[142];
            downArrowY += 208 - TileMapRenderer.spriteHeight[142];
        }
        int stripX;
        int textX;
        int arrowX;
        if (portraitLeft) {
            stripX = 0;
            textX = 45;
            arrowX = 171;
        } else {
            stripX = TileMapRenderer.spriteWidth[142];
            textX = 9;
            arrowX = 2;
        }
        for (int k = 0; k < 4; k++) {
            TileMapRenderer.drawSpriteAt(g, 143, stripX + k * TileMapRenderer.spriteWidth[143], panelY);
        }
        if (portraitLeft) {
            TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[speakerKind], 0, panelY);
            TileMapRenderer.drawSpriteAt(g, 142, 107, panelY);
            hitFont.drawAligned(g, 20, panelY + 46, GameText.unitNames[speakerKind], (byte) 1);
        } else {
            TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[speakerKind], 176 - TileMapRenderer.spriteWidth[TileMapRenderer.portraitSprites[speakerKind]], panelY);
            TileMapRenderer.drawSpriteAt(g, 142, 0, panelY);
            hitFont.drawAligned(g, 176 - TileMapRenderer.spriteWidth[TileMapRenderer.portraitSprites[speakerKind]] + 20, panelY + 46, GameText.unitNames[speakerKind], (byte) 1);
        }
        for (int row = this.scrollOffset; row < this.lines.length && row < this.visibleRows + this.scrollOffset; row++) {
            this.fontSmall.drawString(g, textX, textY + this.lineHeight * (row - this.scrollOffset), this.lines[row]);
        }
        // scroll arrows bob up and down with the frame counter
        this.fontSmall.drawString(g, arrowX, upArrowY - this.frameCounter % 3, "^");
        this.fontSmall.drawString(g, arrowX, downArrowY + this.frameCounter % 3, "@");
    }


    private void drawInfoBox(ImageSheet g, boolean portraitLeft, int y, byte speakerKind, String text) {
        String[] textLines = this.textFont.wrapText(text.toCharArray(), 86);
        int portraitX;
        int boxX;
        if (portraitLeft) {
            portraitX = 24;
            boxX = 70;
        } else {
            portraitX = 117;
            boxX = 22;
        }
        TileMapRenderer.drawSpriteFlags(g, 26, boxX, y, portraitLeft ? 1 : 0);
        TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[speakerKind], portraitX, y);
        this.hitFont.drawAligned(g, portraitX + 20, y + 46, GameText.unitNames[speakerKind], (byte) 1);
        for (int row = 0; row < textLines.length; row++) {
            this.textFont.drawString(g, boxX + 5, y + 2 + row * 9, textLines[row]);
        }
    }


    private void drawScrollingText(ImageSheet g, int x, int y) {
        // Pixel offset within the line, matched to advanceText's lineHeight * 2 frames per line.
        int scrollShift = -(this.frameCounter / 2) % this.lineHeight;
        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows && row < this.lines.length; row++) {
            this.textFont.drawString(g, x, y + scrollShift + (row - this.scrollOffset) * this.lineHeight, this.lines[row]);
        }
        short maskWidth = TileMapRenderer.imageWidth[51];
        g.drawImageClipped(51, 14, y - this.lineHeight, maskWidth, this.lineHeight, 0, -(y - this.lineHeight) + 33);
        g.drawImageFlipped(51, 14 + maskWidth, y - this.lineHeight, maskWidth, this.lineHeight, 0, -(y - this.lineHeight) + 33, 1);
        g.drawImageClipped(51, 14, y + (this.visibleRows - 1) * this.lineHeight, maskWidth, this.lineHeight, 0, -(y + (this.visibleRows - 1) * this.lineHeight) + 33);
        g.drawImageFlipped(51, 14 + maskWidth, y + (this.visibleRows - 1) * this.lineHeight, maskWidth, this.lineHeight, 0, -(y + (this.visibleRows - 1) * this.lineHeight) + 33, 1);
    }


    private static void drawMoraleBar(ImageSheet g, int x, int y, int morale) {
        TileMapRenderer.drawSpriteAt(g, 25, x, y);
        g.resetClip();
        g.setColorValue(5990258);
        g.fillRect(x + 8, y + 1, 17, 5);
        g.setColorValue(16763904);
        g.fillRect(x + 9, y + 2, 15, 3);
        g.setColorValue(2438209);
        // Dark fill covers the missing part: morale 60 hides 40 * 15 / 100 = 6 of 15 pixels.
        g.fillRect(x + 24 - (100 - morale) * 15 / 100, y + 2, (100 - morale) * 15 / 100, 3);
    }


    private void drawCounters(ImageSheet g) {
        g.resetClip();
        g.drawImageAt(20, 0, 168);
        this.fontSmall.drawString(g, 3, 186, "PLAYER");
        this.fontSmall.drawString(g, 142, 186, "ENEMY");
        // zero-padded three-digit turn number
        String turnText = new StringBuffer().append("").append(1000 + this.turnNumber).toString();
        // 1000 + 7 gives "1007", cut to "007".
        turnText = new StringBuffer().append("").append(turnText.substring(1)).toString();
        this.fontLarge.drawString(g, 98, 183, turnText);
        // Minimap with 3 pixels per cell. Row 0 is always blocked and is not drawn.
        for (int row = 1; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                if (this.occupantKind(this.cellOccupants[this.cellIndex(col, row)]) == 3) {
                    g.setColorValue(130814);
                    g.fillRect(41 + col * 3, 190 + (row - 1) * 3, 2, 2);
                }
                if (this.occupantKind(this.cellOccupants[this.cellIndex(col, row)]) == 4) {
                    g.setColorValue(16646654);
                    g.fillRect(41 + col * 3, 190 + (row - 1) * 3, 2, 2);
                }
                                if (this.state == 3 || this.state == 14 || this.state == 0 && this.animFrame == 10) {
                    g.setColorValue(16711169);
                    if ((col == this.activeUnit.cellX && row == this.activeUnit.cellY || this.cellOccupants[this.cellIndex(col, row)] == -1) && this.reachMap[this.cellIndex(col, row)] != -1) {
                        g.fillRect(41 + col * 3, 190 + (row - 1) * 3, 2, 2);
                    }
                }
            }
        }
        int playerCount = 0;
        for (int k = 0; k < 9; k++) {
            if (this.deployed[k] && !this.playerUnits[k].outOfPlay) {
                playerCount++;
            }
        }
        // zero-padded two-digit unit counts
        String playerText = new StringBuffer().append(100 + playerCount).append("").toString();
        playerText = playerText.substring(1);
        this.fontLarge.drawAligned(g, 20, 197, playerText, (byte) 1);
        int enemyCount = 0;
        for (int k = 0; k < 40; k++) {
            if (this.enemyUnits[k] != null && !this.enemyUnits[k].outOfPlay) {
                enemyCount++;
            }
        }
        String enemyText = new StringBuffer().append(100 + enemyCount).append("").toString();
        enemyText = enemyText.substring(1);
        this.fontLarge.drawAligned(g, 157, 197, enemyText, (byte) 1);
    }


    private void drawTiles(ImageSheet g) {
        // Nine 25-pixel columns cover the 176-pixel view with part columns at both ends. The map
        // has seven 24-pixel rows.
        int firstCol = this.cameraX / 25;
        if (firstCol < 0) {
            firstCol = 0;
        }
        for (int row = 0; row < 7; row++) {
            for (int col = firstCol; col < firstCol + 9; col++) {
                if (col < this.mapCols) {
                    if (col * 25 - this.cameraX < 176) {
                        TileMapRenderer.drawGlyph(g, currentStage, TileMapRenderer.terrainGrids, this.cameraX, col, row);
                    }
                    if (this.scorchedCells[this.cellIndex(col, row)] && (this.terrainTypes[this.cellIndex(col, row)] == 0 || this.terrainTypes[this.cellIndex(col, row)] == 1)) {
                        g.resetClip();
                        g.drawImageAt(25, col * 25 - this.cameraX, 0 + row * 24);
                    }
                }
            }
        }
    }


    private void drawUnits(ImageSheet g) {
        // Starts three columns to the left so wide sprites that stick into the view are still
        // drawn.
        int firstCol = this.cameraX / 25 - 3;
        if (firstCol < 0) {
            firstCol = 0;
        }
        g.resetClip();
        for (int row = 0; row < 7; row++) {
            for (int col = firstCol; col < firstCol + 9 + 3; col++) {
                if ((this.state == 3 || this.state == 14 || (this.state == 0 && this.animFrame == 10))
                        && col < this.mapCols
                        && ((col == this.activeUnit.cellX && row == this.activeUnit.cellY) || this.cellOccupants[this.cellIndex(col, row)] == -1)
                        && col * 25 - this.cameraX < 176
                        && this.reachMap[this.cellIndex(col, row)] != -1) {
                    TileMapRenderer.drawActor(g, 86, col * 25 - this.cameraX, 0 + row * 24, 0);
                }
                if (this.state == 5 && col < this.mapCols && col * 25 - this.cameraX < 176 && this.canReach(col, row, this.moveDestination[0], this.moveDestination[1], this.activeWeapon, false)) {
                    TileMapRenderer.drawActor(g, 87, col * 25 - this.cameraX, 0 + row * 24, 0);
                }
            }
        }
        for (int row = 0; row < 7; row++) {
            for (int col = firstCol; col < firstCol + 9 + 3; col++) {
                if (col < this.mapCols && col * 25 - this.cameraX < 176) {
                    byte cellKind;
                    if ((cellKind = this.occupantKind(this.cellOccupants[this.cellIndex(col, row)])) == 2 || cellKind == 1 || cellKind == 0) {
                        TileMapRenderer.drawGlyph(g, this.currentStage, TileMapRenderer.objectGrids, this.cameraX, col, row);
                        if (cellKind == 2) {
                            TileMapRenderer.drawSpriteAt(g, 44, (col + 1) * 25 - this.cameraX + 0 - 8, row * 24 + 0 + 6);
                        } else if (cellKind == 0) {
                            TileMapRenderer.drawSpriteAt(g, 45, (col + 1) * 25 - this.cameraX + 0 - 8, row * 24 + 0 + 6);
                        }
                    }
                    if ((this.state == 0 || this.state == 5 || this.state == 3 || this.state == 14) && col == this.cursorX && row == this.cursorY && BattleScreen.turnSide == 0) {
                        g.resetClip();
                        TileMapRenderer.drawActor(g, 85, this.cursorX * 25 - this.cameraX, 0 + this.cursorY * 24, 0);
                    }
                    if (cellKind == 3 || cellKind == 4) {
                        byte unitIndex = this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)]);
                        Unit unit = (this.occupantKind(this.cellOccupants[this.cellIndex(col, row)]) == 3) ? this.playerUnits[unitIndex] : this.enemyUnits[unitIndex];
                        boolean visible = true;
                        if (this.activeType == cellKind && this.activeIndex == unitIndex && (this.state == 6 || this.state == 15)) {
                            visible = false;
                        }
                        // the selected unit blinks
                        if ((this.state == 5 || this.state == 3 || this.state == 14) && this.activeType == cellKind && this.activeIndex == unitIndex && this.frameCounter % 8 == 0) {
                            visible = false;
                        }
                        if (visible) {
                            int unitX = col * 25 - this.cameraX + 12;
                            int unitY = 0 + (row + 1) * 24;
                            int idleActor = TileMapRenderer.animSequences[unit.mechModel][0];
                            if (unit.animation == 31) {
                                unit.drawAnimation(g, unit.animation, unitX, unitY);
                            }
                            g.resetClip();
                            g.setColorValue(0);
                            g.fillRect(unitX - 11, unitY - 6 - TileMapRenderer.actorAnchorY[idleActor], 22, 3);
                            if (cellKind == 3) {
                                g.setColorValue(65535);
                            } else {
                                g.setColorValue(16711680);
                            }
                            // A one-pixel stub shows that a unit is alive even when its bar rounds
                            // to 0, such as 10 of 300 HP.
                            if (unit.hp != 0) {
                                g.fillRect(unitX - 11 + 1, unitY - 5 - TileMapRenderer.actorAnchorY[idleActor], 1, 1);
                            }
                            // Bar of 20 pixels: 150 of 300 HP draws 10.
                            g.fillRect(unitX - 11 + 1, unitY - 5 - TileMapRenderer.actorAnchorY[idleActor], 20 * unit.hp / unit.maxHp, 1);
                            boolean showAp = false;
                            if (this.state == 0 && this.animFrame == 10 && col == this.cursorX && row == this.cursorY) {
                                showAp = true;
                            } else {
                                if ((this.state == 3 || this.state == 5 || this.state == 1 || this.state == 14) && unitIndex == this.activeIndex && this.activeType == cellKind) {
                                    showAp = true;
                                }
                                if (this.state == 21 && ((this.activeType == cellKind && this.activeIndex == unitIndex) || (this.targetType == cellKind && this.targetIndex == unitIndex))) {
                                    showAp = true;
                                }
                            }
                            if (unit.unitClass == 5) {
                                showAp = false;
                            }
                            if (showAp && unitX + this.arrowFont.stringWidth("AP " + unit.ap) > 0 && unitX < 176) {
                                this.arrowFont.drawAligned(g, unitX, unitY - 4 - TileMapRenderer.actorAnchorY[idleActor] - this.arrowFont.getHeight(), new StringBuffer().append("AP ").append(unit.ap).toString(), (byte) 1);
                            }
                        }
                    }
                    if (cellKind == 4) {
                        byte enemyIndex = this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)]);
                        Unit enemy = this.enemyUnits[enemyIndex];
                        if (enemy.unitClass == 5 && col == this.cursorX && row == this.cursorY) {
                            g.resetClip();
                            TileMapRenderer.drawActor(g, 85, this.cursorX * 25 - this.cameraX, 0 + this.cursorY * 24, 0);
                        }
                    }
                }
                // unit walking along its path, interpolated towards the next step
                if ((this.state == 6 || this.state == 15) && this.pathX[this.pathIndex] == col && this.pathY[this.pathIndex] == row) {
                    int stepX;
                    int stepY;
                    if (this.pathX[this.pathIndex] < this.pathX[this.pathIndex + 1]) {
                        stepX = 1;
                        stepY = 0;
                    } else if (this.pathX[this.pathIndex] > this.pathX[this.pathIndex + 1]) {
                        stepX = -1;
                        stepY = 0;
                    } else if (this.pathY[this.pathIndex] < this.pathY[this.pathIndex + 1]) {
                        stepX = 0;
                        stepY = 1;
                    } else {
                        stepX = 0;
                        stepY = -1;
                    }
                    // Same half-cell-per-frame step as the walk in updateBattle, so the sprite
                    // matches the camera.
                    int walkX = this.pathX[this.pathIndex] * 25 - this.cameraX + 12 + this.frameCounter * stepX * 25 / 2;
                    int walkY = 0 + (this.pathY[this.pathIndex] + 1) * 24 + this.frameCounter * (stepY * 24) / 2;
                    int moveActor = TileMapRenderer.animSequences[this.activeUnit.mechModel][1];
                    this.activeUnit.drawAnimation(g, this.activeUnit.animation, walkX, walkY);
                    g.resetClip();
                    g.setColorValue(0);
                    g.fillRect(walkX - 11, walkY - 6 - TileMapRenderer.actorAnchorY[moveActor], 22, 3);
                    if (this.activeType == 3) {
                        g.setColorValue(65535);
                    } else {
                        g.setColorValue(16711680);
                    }
                    if (this.activeUnit.hp != 0) {
                        g.fillRect(walkX - 11 + 1, walkY - 5 - TileMapRenderer.actorAnchorY[moveActor], 1, 1);
                    }
                    g.fillRect(walkX - 11 + 1, walkY - 5 - TileMapRenderer.actorAnchorY[moveActor], 20 * this.activeUnit.hp / this.activeUnit.maxHp, 1);
                }
            }
            if (this.effectId == 33) {
                TileMapRenderer.drawActor(g, 33, this.targetIndex % this.mapCols * 25 - this.cameraX + 12, 0 + (this.targetIndex / this.mapCols + 1) * 24, 0);
                for (int areaRow = 0; areaRow < this.mapRows; areaRow++) {
                    for (int areaCol = 0; areaCol < this.mapCols; areaCol++) {
                        if (this.affectedCells[this.cellIndex(areaCol, areaRow)]) {
                            TileMapRenderer.drawActor(g, 33, areaCol * 25 - this.cameraX + 12, 0 + (areaRow + 1) * 24, 0);
                        }
                    }
                }
            }
            for (int col = firstCol; col < firstCol + 9 + 3; col++) {
                if (col < this.mapCols) {
                    int unitX = col * 25 - this.cameraX + 12;
                    int unitY = 0 + (row + 1) * 24;
                    byte cellKind;
                    if ((cellKind = this.occupantKind(this.cellOccupants[this.cellIndex(col, row)])) == 4 || cellKind == 3) {
                        Unit unit = ((cellKind == 4) ? this.enemyUnits : this.playerUnits)[this.occupantIndex(this.cellOccupants[this.cellIndex(col, row)])];
                        if (unit.animation != 31 && unit.animation != 33 && unit.animation != 32) {
                            unit.drawAnimation(g, unit.animation, unitX, unitY);
                        }
                    }
                }
            }
            // projectile flying from the attacker to its target
            if (this.state == 20 || this.state == 7) {
                Unit target;
                Unit shooter;
                byte weapon;
                // Same role choice as resolveAttack, so the projectile flies from the unit that is
                // firing.
                if ((this.targetUnit != null && this.targetUnit.kind == 5 && this.defenderWeapon != -1
                        && (BattleScreen.WEAPON_TYPE[this.defenderWeapon] == 0 || BattleScreen.WEAPON_TYPE[this.defenderWeapon] == 1))
                        ? this.state == 20 : this.state == 7) {
                    target = this.targetUnit;
                    shooter = this.activeUnit;
                    weapon = this.activeWeapon;
                } else {
                    target = this.activeUnit;
                    shooter = this.targetUnit;
                    weapon = this.defenderWeapon;
                }
                if (this.animStart != -1 && this.frameCounter < this.animEnd && weapon == 6) {
                    boolean horizontal = true;
                    int targetCol;
                    int targetRow;
                    if (this.targetType == 4 || this.targetType == 3) {
                        targetCol = target.cellX;
                        targetRow = target.cellY;
                    } else {
                        targetCol = this.targetIndex % this.mapCols;
                        targetRow = this.targetIndex / this.mapCols;
                    }
                    if (Math.abs(shooter.cellY - targetRow) > Math.abs(targetCol - shooter.cellX)) {
                        horizontal = false;
                    }
                    boolean goesRight = shooter.cellX <= targetCol;
                    int shotX;
                    int shotY;
                    if (horizontal) {
                        int dirX = 1;
                        if (shooter.cellX > targetCol) {
                            dirX = -1;
                        }
                        // Along the main axis the shot moves half a cell per frame, which matches
                        // the two frames per cell set by resolveAttack. The cross axis is
                        // interpolated over the whole flight so both reach the target together.
                        shotX = dirX * (this.frameCounter - this.animStart) * 25 / 2 + shooter.cellX * 25 + 12 - this.cameraX;
                        shotY = (targetRow - shooter.cellY) * (this.frameCounter - this.animStart) * 24 / (this.animEnd - this.animStart) + shooter.cellY * 24 + 0 - 5;
                    } else {
                        int dirY = 1;
                        if (shooter.cellY > targetRow) {
                            dirY = -1;
                        }
                        shotY = dirY * (this.frameCounter - this.animStart) * 24 / 2 + shooter.cellY * 24 + 12 + 0 - 5;
                        shotX = (targetCol - shooter.cellX) * (this.frameCounter - this.animStart) * 25 / (this.animEnd - this.animStart) + shooter.cellX * 25 - this.cameraX;
                    }
                    TileMapRenderer.drawSpriteFlags(g, 127, shotX, shotY, goesRight ? 0 : 1);
                }
            }
        }
        g.resetClip();
        if (BattleScreen.turnSide == 0) {
            for (int k = 0; k < 9; k++) {
                if (this.deployed[k] && !this.playerUnits[k].outOfPlay && this.playerUnits[k].actions == 2) {
                    int markX = this.playerUnits[k].cellX * 25 - this.cameraX + 12 + 6;
                    int markY = 0 + (this.playerUnits[k].cellY + 1) * 24 - 15;
                    if (!TileMapRenderer.isOffscreen(markX, markY, TileMapRenderer.imageWidth[68], TileMapRenderer.imageHeight[68])) {
                        g.drawImageAt(68, markX, markY);
                    }
                }
            }
        } else if (BattleScreen.turnSide == 1) {
            for (int k = 0; k < 40; k++) {
                if (this.enemyUnits[k] != null && !this.enemyUnits[k].outOfPlay && this.enemyUnits[k].actions == 2) {
                    int markX = this.enemyUnits[k].cellX * 25 - this.cameraX + 12 + 6;
                    int markY = 0 + (this.enemyUnits[k].cellY + 1) * 24 - 15;
                    if (!TileMapRenderer.isOffscreen(markX, markY, TileMapRenderer.imageWidth[68], TileMapRenderer.imageHeight[68])) {
                        g.drawImageAt(68, markX, markY);
                    }
                }
            }
        }
    }


    /**
     * Black bars closing in from the top and bottom of the 169-pixel map area. barHeight is the
     * height of each bar.
     */
    private static void drawPanelFrame(ImageSheet g, int barHeight) {
        g.setColorValue(0);
        g.fillRect(0, 0, 176, barHeight - 5);
        g.fillRect(0, barHeight - 4, 176, 2);
        g.fillRect(0, barHeight - 1, 176, 1);
        if (barHeight > 5) {
            g.fillRect(0, 169 - barHeight + 5, 176, barHeight - 5);
            g.fillRect(0, 169 - barHeight + 2, 176, 2);
            g.fillRect(0, 169 - barHeight, 176, 1);
        }
        g.setColorValue(3552822);
    }


    private void drawUnitStats(ImageSheet g, int x, int y, Unit unit) {
        this.textFont.drawString(g, x, y, "HP");
        this.textFont.drawString(g, x + 43, y, new StringBuffer().append("").append(unit.hp).toString());
        for (int row = 0; row < 3; row++) {
            this.textFont.drawString(g, x + 63, y + row * 10, "[");
            this.textFont.drawString(g, x + 82, y + row * 10, "]");
        }
        this.fontBonus.drawString(g, x + 66, y, new StringBuffer().append("+ ").append(unit.hpLevel).toString());
        this.textFont.drawString(g, x, y + 10, "Atk");
        this.textFont.drawString(g, x + 43, y + 10, new StringBuffer().append("").append(unit.attack).toString());
        this.fontBonus.drawString(g, x + 66, y + 10, new StringBuffer().append("+ ").append(unit.attackLevel).toString());
        this.textFont.drawString(g, x, y + 20, "Spd");
        this.textFont.drawString(g, x + 43, y + 20, new StringBuffer().append("").append(unit.speed).toString());
        this.fontBonus.drawString(g, x + 66, y + 20, new StringBuffer().append("+ ").append(unit.speedLevel).toString());
        g.resetClip();
        g.setColorValue(5990258);
        g.fillRect(x + 19, y, 17, 5);
        g.fillRect(x + 19, y + 10, 17, 5);
        g.fillRect(x + 19, y + 20, 17, 5);
        g.setColorValue(16763904);
        g.fillRect(x + 20, y + 1, 15, 3);
        g.fillRect(x + 20, y + 11, 15, 3);
        g.fillRect(x + 20, y + 21, 15, 3);
        g.setColorValue(2438209);
        // Levels 0-5 fill 2 pixels each. Level 3 leaves 4 pixels dark.
        g.fillRect(x + 35 - (5 - unit.hpLevel) * 2, y + 1, (5 - unit.hpLevel) * 2, 3);
        g.fillRect(x + 35 - (5 - unit.attackLevel) * 2, y + 11, (5 - unit.attackLevel) * 2, 3);
        g.fillRect(x + 35 - (5 - unit.speedLevel) * 2, y + 21, (5 - unit.speedLevel) * 2, 3);
        TileMapRenderer.drawSpriteAt(g, 27, x, y + 7);
        TileMapRenderer.drawSpriteAt(g, 27, x, y + 17);
        TileMapRenderer.drawSpriteAt(g, 27, x, y + 27);
    }


    public static void drawSelectionBar(ImageSheet g, int x, int y, int width) {
        TileMapRenderer.drawSpriteAt(g, 39, x, y);
        TileMapRenderer.drawSpriteFlags(g, 39, x + width - TileMapRenderer.spriteWidth[39], y, 1);
        g.resetClip();
        g.setColorValue(5990258);
        g.fillRect(x + TileMapRenderer.spriteWidth[39], y, width - 8, 11);
        g.setColorValue(7196662);
        g.fillRect(x + TileMapRenderer.spriteWidth[39] + 1, y + 1, width - 10, 9);
    }


    // Draws either the system menu (states 8 and 9) or the unit command tabs: status, weapon list and wait.
    private void drawMenu(ImageSheet g)
    {
    int[] icons = new int[3];
      //draw sprites
      TileMapRenderer.drawActor(g, 32, 4, 30, 0);

      if (this.state == 8 || this.state == 9) {
        if (this.menuIndex == 0) {
          drawSelectionBar(g, 67, 111 + this.subIndex * 12, 43);
          this.arrowFont.drawAligned(g, 88, 107 + this.subIndex * 12 - this.frameCounter % 3, "^", (byte)1);
          this.arrowFont.drawAligned(g, 88, 120 + this.subIndex * 12 + this.frameCounter % 3, "@", (byte)1);

          this.stageFont.drawAligned(g, 88, 114, "YES", (byte)1);
          this.stageFont.drawAligned(g, 88, 126, "NO", (byte)1);

          icons[0] = 17;
          icons[1] = 14;
          icons[2] = 18;

          for (int i = 0; i < this.lines.length; i++)
          {
            this.textFont.drawString(g, 19, 53 + 12 * i, this.lines[i]);
          }
          this.stageFont.drawAligned(g, 117, 34, "END TURN", (byte)1);
        }
        else if (this.menuIndex == 1) {
          drawSelectionBar(g, 67, 111 + this.subIndex * 12, 43);
          this.arrowFont.drawAligned(g, 88, 107 + this.subIndex * 12 - this.frameCounter % 3, "^", (byte)1);
          this.arrowFont.drawAligned(g, 88, 120 + this.subIndex * 12 + this.frameCounter % 3, "@", (byte)1);
          this.stageFont.drawAligned(g, 88, 114, "YES", (byte)1);
          this.stageFont.drawAligned(g, 88, 126, "NO", (byte)1);

          icons[0] = 14;
          icons[1] = 18;
          icons[2] = 16;

          for (int i = 0; i < this.lines.length; i++)
          {
            this.textFont.drawString(g, 19, 53 + 12 * i, this.lines[i]);
          }
          this.stageFont.drawAligned(g, 117, 34, "SAVE", (byte)1);
        }
        else if (this.menuIndex == 2) {
          icons[0] = 18;
          icons[1] = 16;
          icons[2] = 17;

          for (int i = 0; i < this.visibleRows; i++)
          {
            this.textFont.drawString(g, 19, 53 + 12 * i, this.lines[(this.scrollOffset + i)]);
          }

          if (this.scrollOffset != 0) {
            this.arrowFont.drawString(g, 157, 53 - this.frameCounter % 3, "^");
          }

          if (this.scrollOffset + this.visibleRows < this.lines.length) {
            this.arrowFont.drawString(g, 157, 128 + this.frameCounter % 3, "@");
          }

          this.stageFont.drawAligned(g, 117, 34, "OBJECTIVES", (byte)1);
        }
        else if (this.menuIndex == 3) {
          drawSelectionBar(g, 67, 111 + this.subIndex * 12, 43);
          this.arrowFont.drawAligned(g, 88, 107 + this.subIndex * 12 - this.frameCounter % 3, "^", (byte)1);
          this.arrowFont.drawAligned(g, 88, 120 + this.subIndex * 12 + this.frameCounter % 3, "@", (byte)1);
          this.stageFont.drawAligned(g, 88, 114, "YES", (byte)1);
          this.stageFont.drawAligned(g, 88, 126, "NO", (byte)1);

          icons[0] = 16;
          icons[1] = 17;
          icons[2] = 14;

          for (int i = 0; i < this.lines.length; i++)
          {
            this.textFont.drawString(g, 19, 53 + 12 * i, this.lines[i]);
          }

          this.stageFont.drawAligned(g, 117, 34, "RETREAT", (byte)1);
        }
        else if (this.menuIndex == 4) {
          icons[0] = 14;
          icons[1] = 18;
          icons[2] = 16;

          this.stageFont.drawAligned(g, 117, 34, "SAVE", (byte)1);
          this.textFont.drawAligned(g, 88, 90, "The game is saved.", (byte)1);
        }
      }
      else if (this.cursorX == 0) {
        this.textFont.drawString(g, 14, 58, "Warrior: ");
        this.textFont.drawString(g, 14, 69, GameText.warriorNames[this.activeUnit.mechModel]);

        if (this.activeUnit.hp >= 1000) {
          this.textFont.drawString(g, 14, 81, "HP: ???/???");
        } else
          this.textFont.drawString(g, 14, 81, "HP: " + this.activeUnit.hp + "/" + this.activeUnit.maxHp);

        this.textFont.drawString(g, 14, 93, "Atk: " + this.activeUnit.attack);
        this.textFont.drawString(g, 14, 105, "Spd: " + this.activeUnit.speed);
        if ((this.activeType == 3) && (this.activeUnit.kind != 0)) {
          drawMoraleBar(g, 129, 121, this.activeUnit.morale);
        }
        byte savedFacing = this.activeUnit.facing;
        this.activeUnit.facing = ((byte)(this.activeType == 3 ? 0 : 1));

        // Player pilots (kinds 0-8) have portraits. Enemy pilots are named only.
        if (this.activeUnit.kind < 9) {
          this.textFont.drawString(g, 132, 58, "Pilot");
          TileMapRenderer.drawSpriteAt(g, TileMapRenderer.portraitSprites[this.activeUnit.kind], 120, 65);
          this.hitFont.drawAligned(g, 142, 111, GameText.unitNames[this.activeUnit.kind], (byte)1);
          this.activeUnit.drawAnimation(g, 31, 96, 110);
        } else {
          this.textFont.drawString(g, 14, 117, "Pilot: " + GameText.unitNames[this.activeUnit.kind]);
          this.activeUnit.drawAnimation(g, 31, 136, 110);
        }

        this.activeUnit.facing = savedFacing;
        this.stageFont.drawAligned(g, 117, 34, "STATUS", (byte)1);
      } else if (this.cursorX == 1) {
        TileMapRenderer.drawSpriteAt(g, 48, 13, 116);
        drawSelectionBar(g, 13, 61 + this.cursorY * 10, 153);
        this.arrowFont.drawAligned(g, 89, 57 + this.cursorY * 10 - this.frameCounter % 3, "^", (byte)1);
        this.arrowFont.drawAligned(g, 89, 70 + this.cursorY * 10 + this.frameCounter % 3, "@", (byte)1);

        Unit unit = this.state == 2 ? this.activeUnit : this.playerUnits[(this.activeType == 3 ? this.activeIndex : this.targetIndex)];
        int listRow = 0;
        for (int i = this.subIndex; (i < this.subIndex + 4) && (i < this.actionListSize); i++) {
          if (this.actionList[i] != -1)
          {
            if ((WEAPON_TYPE[this.actionList[i]] == 0) || (WEAPON_TYPE[this.actionList[i]] == 1) || (WEAPON_TYPE[this.actionList[i]] == 2))
            {
              int rangeMax = WEAPON_MAX_RANGE[this.actionList[i]];
              if ((unit.kind == 2) && (rangeMax > 1)) rangeMax++;
              String cellText = WEAPON_MIN_RANGE[this.actionList[i]] == rangeMax ? WEAPON_MIN_RANGE[this.actionList[i]] + "" : WEAPON_MIN_RANGE[this.actionList[i]] + "-" + rangeMax;

              this.textFont.drawString(g, 95, 64 + listRow * 10, cellText);
              int j = 0;
              while ((j < 3) && (this.actionList[i] != unit.slots[j]))
              {
                j++;
              }
              // Two-digit ammo count: 5 becomes "05". "/" means no count.
              cellText = unit.slotAmmo[j] == -1 ? "/" : (100 + unit.slotAmmo[j] + "").substring(1);
              this.textFont.drawString(g, 143, 64 + listRow * 10, cellText);
            }

            if (this.actionList[i] == 29)
              this.textFont.drawString(g, 125, 64 + listRow * 10, Unit.specialApCosts[unit.kind] + "");
            else {
              if (WEAPON_FLAGS[this.actionList[i]] == 1) this.textFont.drawString(g, 18, 64 + listRow * 10, "*");
              this.textFont.drawString(g, 125, 64 + listRow * 10, WEAPON_AP_COST[this.actionList[i]] + "");
            }

            this.textFont.drawString(g, 24, 64 + listRow * 10, GameText.weaponNames[this.actionList[i]]);

            listRow++;
          }
        }

        this.textFont.drawString(g, 23, 48, "WEAPON");
        this.textFont.drawString(g, 94, 48, "Dis");
        this.textFont.drawString(g, 123, 48, "AP");
        this.textFont.drawString(g, 143, 48, "Ammo");

        byte selectedWeapon = this.actionList[(this.cursorY + this.subIndex)];
        if ((WEAPON_TYPE[selectedWeapon] == 0) || (WEAPON_TYPE[selectedWeapon] == 1)) {
          this.textFont.drawString(g, 17, 118, "Atk: " + WEAPON_DAMAGE[selectedWeapon] + "x" + WEAPON_MULTIPLIER[selectedWeapon]);
          String accText = WEAPON_ACCURACY[selectedWeapon] > 0 ? "Acc: +" : WEAPON_ACCURACY[selectedWeapon] == 0 ? "Acc: ;" : "Acc: ";

          accText = accText + WEAPON_ACCURACY[selectedWeapon];

          this.textFont.drawString(g, 17, 131, accText);
        }

        if (this.state == 2) this.stageFont.drawAligned(g, 117, 34, "WEAPON", (byte)1); else {
          this.stageFont.drawAligned(g, 117, 34, "ATTACK", (byte)1);
        }
        this.hitFont.drawAligned(g, 164, 108, "Remaining AP: " + unit.ap, (byte)2);
      } else if (this.cursorX == 2) {
        String[] promptLines = this.textFont.wrapText("Stay still and wait until this turn completes. Are you sure?".toCharArray(), 105);

        for (int i = 0; i < promptLines.length; i++) {
          this.textFont.drawString(g, 35, 54 + 10 * i, promptLines[i]);
        }
        drawSelectionBar(g, 65, 98 + this.cursorY * 13, 44);

        this.arrowFont.drawAligned(g, 87, 94 + this.cursorY * 13 - this.frameCounter % 3, "^", (byte)1);
        this.arrowFont.drawAligned(g, 87, 107 + this.cursorY * 13 + this.frameCounter % 3, "@", (byte)1);

        this.textFont.drawString(g, 79, 100, "YES");
        this.textFont.drawString(g, 79, 113, "NO");
        this.stageFont.drawAligned(g, 117, 34, "WAIT", (byte)1);
      }

      if (this.state == 8) {
        for (int i = 0; i < 3; i++) {
          g.drawImageClipped(i == 1 ? 2 : 122, 16 + 14 * i, 28, TileMapRenderer.spriteWidth[icons[i]], TileMapRenderer.spriteHeight[icons[i]], TileMapRenderer.spriteOffsetX[icons[i]], TileMapRenderer.spriteOffsetY[icons[i]]);
        }
        this.arrowFont.drawString(g, 23 - this.frameCounter % 3, 31, "<");
        this.arrowFont.drawString(g, 44 + this.frameCounter % 3, 31, ">");
      } else if (this.state == 1) {
        TileMapRenderer.drawSprite(g, this.cursorX == 0 ? 2 : 122, 13, 16, 28);
        TileMapRenderer.drawSprite(g, this.cursorX == 1 ? 2 : 122, 11, 30, 28);
        TileMapRenderer.drawSprite(g, this.cursorX == 2 ? 2 : 122, 14, 44, 28);

        this.arrowFont.drawString(g, 9 - this.frameCounter % 3 + 14 * this.cursorX, 31, "<");
        this.arrowFont.drawString(g, 30 + this.frameCounter % 3 + 14 * this.cursorX, 31, ">");
      } else if (this.state == 2) {
        if (this.cursorX == 1) {
          TileMapRenderer.drawSprite(g, 122, 13, 24, 28);
          TileMapRenderer.drawSprite(g, 2, 11, 38, 28);
        } else {
          TileMapRenderer.drawSprite(g, 2, 13, 24, 28);
          TileMapRenderer.drawSprite(g, 122, 11, 38, 28);
        }
        this.arrowFont.drawString(g, 17 - this.frameCounter % 3 + this.cursorX * 14, 31, "<");
        this.arrowFont.drawString(g, 38 + this.frameCounter % 3 + this.cursorX * 14, 31, ">");
      }
    }


    public final void onKey(int keyCode)
    {
      // Each handler clears the flags it uses. keyHoldFrames 0 marks a new press for the hold
      // timing.
      this.keyHoldFrames = 0;
      if (this.message != "") this.message = "";
      switch (keyCode)
      {
      case -1:
      case Canvas.KEY_NUM2:
        this.upPressed = true;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        this.downPressed = true;
        break;
      case -3:
      case Canvas.KEY_NUM4:
        this.leftPressed = true;
        break;
      case -4:
      case Canvas.KEY_NUM6:
        this.rightPressed = true;
        break;
      case -5:
      case Canvas.KEY_NUM5:
        this.selectPressed = true;
        break;
      case -6:
        this.leftSoftPressed = true;
        break;
      case -7:
        this.rightSoftPressed = true;
        break;
      case Canvas.KEY_NUM0:
        this.confirmPressed = true;
        break;
      case Canvas.KEY_NUM1:
        this.prevPressed = true;
        break;
      case Canvas.KEY_NUM3:
        this.nextPressed = true;
      }
    }

    /**
     * Flags stay set until the end of the next update, so a short press is never lost.
     */
    public final void onKeyReleased() {
      this.keyReleased = true;
    }

    /**
     * -1 marks that no key is held, so updateCursor does not move.
     */
    private void resetKeys() {
      this.confirmPressed = (this.selectPressed = this.nextPressed = this.prevPressed = this.rightSoftPressed = this.leftSoftPressed = this.leftPressed = this.rightPressed = this.downPressed = this.upPressed = false);
      this.keyHoldFrames = -1;
    }
}
