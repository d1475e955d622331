package unnamed;

// Battle screen: builds the battlefield from the tile map, places player and enemy units and streams sprite images.
public final class BattleScreen implements GameListener
{
    public static final byte[] ITEM_POWER;
    public static final byte[] ammo;
    public static final byte[] ITEM_RANGE;
    public static final byte[] WEAPON_TYPE;
    public static final byte[] ITEM_ACCURACY;
    public static final byte[] ITEM_PRICE;
    public static final byte[] ITEM_KIND;
    public GameManager host;
    public byte[] buffer;
    public static boolean debugMode;
    public static boolean soundEnabled;
    public int cameraY;

    private boolean upPressed, leftPressed, rightPressed, downPressed,
            selectPressed, backPressed, confirmPressed,
            backQueued, cycleBackward, cycleForward;

    public boolean done;
    public short lastKey;
    public int timer2;
    public int animFrame2;
    public int cursorX;
    public int cursorY;

    public int mapRows;
    public int mapCols;
    public int activeSlots;

    public byte phase;
    public byte state;

    private Unit activeUnit;
    private int[] damageRolls = new int[12];
    private boolean[] deployed;      // whether each player unit takes part in the battle
    private static byte menuState;
    private int turnNumber = 1;

    private int cameraX;
    private byte[] cachedTypes;      // terrain class per cell

    private short[] cellActions;    // cell marker per cell, -1 when empty
    private boolean[] blockedCells;
    private boolean[] tileVisible;

    public Unit[] playerUnits = new Unit[9];   // player roster
    public Unit[] enemyUnits = new Unit[40];

    public int pixelWidth;
    public int defeatCount;
    public int maxLevel;
    public int loadProgress;
    public static int bonusCount;

    private void loadLevel(int levelIndex, boolean fullInit, boolean initEnemies)
    {
        byte typeCode;
        if (fullInit)
        {
            TileMapRenderer.loadTileMap(levelIndex, true);
            mapCols = TileMapRenderer.layerWidth[levelIndex];
            mapRows = TileMapRenderer.layerHeight[levelIndex];
            pixelWidth = mapCols * 25;
            cachedTypes = new byte[mapCols * mapRows];
            for (int row = 0; row < mapRows; row++)
            {
                for (int col = 0; col < mapCols; col++)
                {
                    cachedTypes[cellIndex(col, row)] = TileMapRenderer.classifyTile(levelIndex, col, row);
                }
            }
            buffer = new byte[mapRows * mapCols];
            cellActions = new short[mapCols * mapRows];
        }
        bonusCount = -1;
        for (var i = 0; i < 40; i++)
        {
            enemyUnits[i] = null;
        }
        defeatCount = 0;
        done = false;
        cycleForward = false;
        cycleBackward = false;
        backQueued = false;
        confirmPressed = false;
        backPressed = false;
        selectPressed = false;
        downPressed = false;
        rightPressed = false;
        leftPressed = false;
        upPressed = false;
        if (initEnemies)
        {
            maxLevel = 0;
        }
        turnNumber = 1;
        state = 0;
        menuState = 0;
        cameraX = 0;
        for (var row = 0; row < mapRows; row++)
        {
            for (var col = 0; col < mapCols; col++)
            {
                buffer[mapCols * row + col] = -1;
            }
        }
        for (var i = 0; i < 12; i++)
        {
            damageRolls[i] = -1;
        }
        lastKey = -1;
        cursorY = 0;
        cursorX = 0;
        activeUnit = playerUnits[0];
        for (var row = 0; row < mapRows; row++)
        {
            for (var col = 0; col < mapCols; col++)
            {
                cellActions[cellIndex(col, row)] = -1;
            }
        }
        int deployedCount = 0;
        var deployIdx = 0;
        short[] deployList = new short[ITEM_KIND[levelIndex]];
        short listSize = 0;
        for (var unitIndex = 0; unitIndex < 9; unitIndex++)
        {
            if (deployed[unitIndex] && (levelIndex != 5 || playerUnits[unitIndex].kind != 1))
            {
                deployList[listSize] = (short) unitIndex;
                listSize++;
                deployedCount++;
            }
        }
        for (int xPos = 0, enemyCount = 0; xPos < mapCols; xPos++)
        {
            for (int yPos = 0; yPos < mapRows; yPos++)
            {
                if ((typeCode = TileMapRenderer.tileMap[TileMapRenderer.evenIndices[levelIndex]][cellIndex(xPos, yPos)]) != -1)
                {
                    byte tileKind = TileMapRenderer.tileKinds[TileMapRenderer.evenIndices[levelIndex]][typeCode];
                    short tileIndex = TileMapRenderer.tileValues[TileMapRenderer.evenIndices[levelIndex]][typeCode];
                    if (tileKind == 9) // object placement tile
                    {
                        short glyphIndex = TileMapRenderer.glyphAltStart[tileIndex];
                        if (TileMapRenderer.glyphAltStart[tileIndex] - TileMapRenderer.glyphAltStart[tileIndex + 1] != 0
                                && TileMapRenderer.glyphAltX[glyphIndex] == 0)
                        {
                            if (TileMapRenderer.glyphAltX[TileMapRenderer.glyphAltStart[tileIndex]] == 0)
                            {
                                if (TileMapRenderer.glyphCode[glyphIndex] == 9)
                                {
                                    if (deployIdx < deployedCount && initEnemies)
                                    {
                                        cellActions[cellIndex(xPos, yPos)] = rangeStep((byte) 3, deployList[deployIdx]);
                                        Unit playerUnit = playerUnits[deployList[deployIdx]];
                                        for (var slotIdx = 0; slotIdx < 4; slotIdx++)
                                        {
                                            if (playerUnit.slots[slotIdx] != -1 && (WEAPON_TYPE[playerUnit.slots[slotIdx]] == 0 || WEAPON_TYPE[playerUnit.slots[slotIdx]] == 1 || WEAPON_TYPE[playerUnit.slots[slotIdx]] == 2))
                                            {
                                                playerUnit.slotCounts[slotIdx] = ammo[playerUnit.slots[slotIdx]];
                                            }
                                        }
                                        playerUnit.dirty = false;
                                        playerUnit.isNew = false;
                                        playerUnit.actions = 0;
                                        playerUnit.hp = playerUnit.maxHp;
                                        playerUnit.level = playerUnit.getReach();
                                        playerUnit.palette = 0;
                                        playerUnits[deployList[deployIdx]].timer = xPos;
                                        playerUnits[deployList[deployIdx]].tick = yPos;
                                    }
                                    deployIdx++;
                                }
                                else if (TileMapRenderer.glyphCode[glyphIndex] == 11)
                                {
                                    if (initEnemies)
                                    {
                                        cellActions[cellIndex(xPos, yPos)] = rangeStep((byte) 3, (short) 1);
                                        Unit protagonist = playerUnits[1];
                                        for (var slotIdx = 0; slotIdx < 4; slotIdx++)
                                        {
                                            if (protagonist.slots[slotIdx] != -1 && (WEAPON_TYPE[protagonist.slots[slotIdx]] == 0 || WEAPON_TYPE[protagonist.slots[slotIdx]] == 1))
                                            {
                                                protagonist.slotCounts[slotIdx] = ammo[protagonist.slots[slotIdx]];
                                            }
                                        }
                                        protagonist.dirty = false;
                                        protagonist.isNew = false;
                                        protagonist.actions = 0;
                                        protagonist.hp = protagonist.maxHp;
                                        protagonist.level = protagonist.getReach();
                                        protagonist.palette = 0;
                                        playerUnits[1].timer = xPos;
                                        playerUnits[1].tick = yPos;
                                    }
                                }
                                else
                                {
                                    Unit enemy = new Unit();
                                    if (TileMapRenderer.glyphCode[glyphIndex] == 12)
                                    {
                                        enemyUnits[enemyCount] = new Unit();
                                        enemy = enemyUnits[enemyCount];
                                        enemy.kind = 15;
                                        enemy.maxHp = 4999;
                                        enemy.hp = 4999;
                                        enemy.slots[0] = enemy.slots[1] = enemy.slots[2] = enemy.slots[3] = -1;
                                        enemy.frame = 2;
                                        enemy.mapIndex = 10;
                                        enemy.weaponType = 5;
                                        enemy.timer = xPos;
                                        enemy.tick = yPos;
                                    }
                                    else
                                    {
                                        switch (TileMapRenderer.glyphCode[glyphIndex])
                                        {
                                            case 0:
                                                enemyUnits[enemyCount] = new Unit();
                                                enemy = enemyUnits[enemyCount];
                                                enemy.weaponType = 0;
                                                enemy.maxHp = 350;
                                                enemy.kind = 9;
                                                enemy.slots[0] = 0;
                                                enemy.slots[1] = 2;
                                                enemy.slots[2] = -1;
                                                enemy.slots[3] = -1;
                                                enemy.slotCounts[0] = -1;
                                                enemy.slotCounts[1] = 12;
                                                enemy.stage = 10;
                                                enemy.posX = 0;
                                                enemy.posY = yPos;
                                                enemy.rank = 10;
                                                enemy.exp = 0;
                                                enemy.palette = 1;
                                                enemy.score = 6;
                                                enemy.mapIndex = 1;
                                                break;
                                            case 1:
                                            case 2:
                                                enemyUnits[enemyCount] = new Unit();
                                                enemy = enemyUnits[enemyCount];
                                                enemy.weaponType = 1;
                                                enemy.maxHp = 300;
                                                enemy.kind = 9;
                                                enemy.slots[0] = 0;
                                                enemy.slots[1] = 1;
                                                enemy.slots[2] = -1;
                                                enemy.slots[3] = -1;
                                                enemy.slotCounts[0] = -1;
                                                enemy.slotCounts[1] = 12;
                                                enemy.stage = 10;
                                                enemy.posX = 0;
                                                enemy.posY = yPos;
                                                enemy.rank = 0;
                                                enemy.exp = 10;
                                                enemy.palette = 1;
                                                enemy.score = 6;
                                                enemy.mapIndex = 0;
                                                if (TileMapRenderer.glyphCode[glyphIndex] == 2)
                                                {
                                                    enemy.mapIndex = 2;
                                                    enemy.maxHp += 100;
                                                    enemy.slots[3] = 6;
                                                    if (levelIndex < 6)
                                                    {
                                                        enemy.slotCounts[3] = 1;
                                                    }
                                                    else
                                                    {
                                                        enemy.slotCounts[3] = 2;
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
                                                enemy.weaponType = 1;
                                                enemy.maxHp = 500;
                                                enemy.slots[0] = 0;
                                                enemy.slots[1] = 1;
                                                enemy.slots[2] = -1;
                                                enemy.slots[3] = -1;
                                                switch (TileMapRenderer.glyphCode[glyphIndex])
                                                {
                                                    case 4:
                                                        enemy.kind = 10;
                                                        enemy.mapIndex = 9;
                                                        enemy.slots[2] = 11;
                                                        enemy.slots[3] = 6;
                                                        break;
                                                    case 5:
                                                        enemy.kind = 11;
                                                        enemy.mapIndex = 4;
                                                        enemy.slots[2] = 8;
                                                        enemy.slots[3] = 5;
                                                        break;
                                                    case 6:
                                                        enemy.kind = 12;
                                                        enemy.mapIndex = 7;
                                                        enemy.slots[1] = 2;
                                                        enemy.slots[2] = 6;
                                                        enemy.slots[3] = 7;
                                                        break;
                                                    case 7:
                                                        enemy.kind = 13;
                                                        enemy.mapIndex = 5;
                                                        enemy.slots[2] = 8;
                                                        enemy.slots[3] = 9;
                                                        break;
                                                    case 8:
                                                        enemy.kind = 14;
                                                        enemy.mapIndex = 8;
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
                                                        enemy.mapIndex = 5;
                                                        enemy.slots[1] = 3;
                                                        enemy.slots[2] = -1;
                                                        enemy.slots[3] = -1;
                                                        break;
                                                }
                                                enemy.stage = 10;
                                                enemy.posX = 0;
                                                enemy.posY = yPos;
                                                enemy.rank = 30;
                                                enemy.exp = 25;
                                                enemy.palette = 1;
                                                enemy.score = 20;
                                                for (var slotIdx = 0; slotIdx < 4; slotIdx++)
                                                {
                                                    if (enemy.slots[slotIdx] != -1)
                                                    {
                                                        if (enemy.slots[slotIdx] == 6 && enemy.kind == 14)
                                                        {
                                                            enemy.slotCounts[slotIdx] = 6;
                                                        }
                                                        else
                                                        {
                                                            enemy.slotCounts[slotIdx] = ammo[enemy.slots[slotIdx]];
                                                        }
                                                    }
                                                }
                                                break;
                                        }
                                        int growthSteps = activeSlots / 2;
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
                                            enemy.rank += Unit.speedTable[enemy.weaponType][step];
                                            enemy.slotB++;
                                            enemy.maxHp = (short) (enemy.maxHp + (enemy.kind == 9 ? Unit.hpTable[enemy.weaponType][step] : (enemy.kind == 14 ? Unit.hpTable[enemy.weaponType][step] * 15 : Unit.hpTable[enemy.weaponType][step] * 5)));
                                            enemy.slotA++;
                                            enemy.exp += Unit.mpTable[enemy.weaponType][step];
                                            enemy.slotC++;
                                        }
                                        enemy.score += enemy.score * (activeSlots / 2) * 3 / 3;
                                        enemy.actions = 0;
                                        enemy.level = enemy.getReach();
                                        enemy.timer = xPos;
                                        enemy.tick = yPos;
                                        enemy.hp = enemy.maxHp;
                                        enemy.frame = TileMapRenderer.glyphCode[glyphIndex + 1];
                                        enemy.combo = TileMapRenderer.glyphCode[glyphIndex + 2];
                                        enemy.dir = enemy.frame == 1 ? TileMapRenderer.glyphCode[glyphIndex + 3] : (byte) -1;
                                    }
                                    enemy.tally = 31;
                                    if (initEnemies)
                                    {
                                        enemy.isNew = enemy.combo != 0;
                                        if (!enemy.isNew)
                                        {
                                            cellActions[cellIndex(xPos, yPos)] = rangeStep((byte) 4, (short) enemyCount);
                                        }
                                    }
                                    enemyCount++;
                                }
                            }
                        }
                        else
                        {
                            // multi-cell object; type 2 is skipped once maxLevel reaches its value
                            byte blocksCell = 1;
                            byte cellColor;
                            if (TileMapRenderer.glyphAltX[glyphIndex] == 2 && maxLevel >= TileMapRenderer.glyphCode[glyphIndex])
                            {
                                blocksCell = 0;
                            }
                            if (blocksCell != 0)
                            {
                                if (TileMapRenderer.glyphAltStart[tileIndex] - TileMapRenderer.glyphAltStart[tileIndex + 1] != 0)
                                {
                                    if (TileMapRenderer.glyphAltX[glyphIndex] == 3)
                                    {
                                        cellColor = 2;
                                    }
                                    else if (TileMapRenderer.glyphAltX[glyphIndex] == 4)
                                    {
                                        cellColor = 0;
                                    }
                                    else
                                    {
                                        cellColor = 1;
                                    }
                                }
                                else
                                {
                                    cellColor = 1;
                                }
                                for (var xOffset = 0; xOffset < TileMapRenderer.glyphBaseY[tileIndex]; xOffset++)
                                {
                                    for (var yOffset = 0; yOffset < TileMapRenderer.glyphBaseX[tileIndex]; yOffset++)
                                    {
                                        if (xPos + yOffset < mapCols && yPos + xOffset < mapRows)
                                        {
                                            cellActions[cellIndex(xPos + yOffset, yPos + xOffset)] = rangeStep((byte) cellColor, (short) 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        cellActions[cellIndex(xPos, yPos)] = rangeStep((byte) 1, (short) 0);
                    }
                }
            }
        }
        for (var xPos = 0; xPos < mapCols; xPos++)
        {
            cellActions[cellIndex(xPos, 0)] = rangeStep((byte) 1, (short) 0);
        }
        blockedCells = new boolean[mapCols * mapRows];
        tileVisible = new boolean[mapCols * mapRows];
        for (var yPos = 0; yPos < mapRows; yPos++)
        {
            for (var xPos = 0; xPos < mapCols; xPos++)
            {
                blockedCells[cellIndex(xPos, yPos)] = false;
                tileVisible[cellIndex(xPos, yPos)] = false;
            }
        }
    }

    public final void onResume()
    {
        if (debugMode)
        {
            debugMode = false;
            loadGame();
            enterPhase((byte) 1);
            return;
        }
        if (soundEnabled)
        {
            soundEnabled = false;
            loadCompactGame();
            enterPhase((byte) 3);
            return;
        }

        switch (phase)
        {
            case 0:
                tick();
                break;
            case 1:
            case 3:
                streamTiles();
                break;
            case 2:
                update();
                break;
        }
        if (done)
        {
            resetKeys();
            done = false;
        }
    }

    // Loads sprite images in slices of about 100 ms per call.
    private void streamTiles()
    {
        timer2 = ++timer2 % 4;
        ImageSheet sheet = host.getSheet();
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
                if ((start - loadProgress) % 3 == 0 && System.currentTimeMillis() > budget) {
                    budgetOk = false;
                }
            }
            if (loadProgress >= 115) {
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

}
