package unnamed;

public final class BattleScreen implements GameListener {
    public static final byte[] WEAPON_FLAGS;
    public static final byte[] WEAPON_LEVEL;
    public static final byte[] defenseBonus;
    public static final int[] ROW_POSITIONS;
    public GameManager host = null;
    public byte[] buffer;
    public int lines2;
    private boolean upPressed = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean downPressed = false;
    public boolean done = false;
    public short lastKey;
    public int frameCounter = 0;
    public int animFrame;
    public int animFrame2;
    public boolean active = true;
    public int cursorX;
    public int cursorY;
    public int mapRows;
    public int mapCols;
    public int activeSlots;
    public static int currentStage = 0;
    public byte state;
    public int[] moveOrigin = new int[2];
    private byte activeType;
    private Unit activeUnit;
    public byte actionType;
    public int attackX;
    private boolean[] mechActive;
    private boolean[] deployed;
    private byte[] shuffleOrder;
    private int funds;
    private static byte menuState = 0;
    private int turnNumber = 1;
    private int cameraX;
    private byte[] cachedTypes;
    private short[] cellActions;
    public Unit[] playerUnits = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public int pixelWidth;
    public int defeatCount;
    public int credits;
    public int repulsedEnemies;
    public byte[] armorValues = new byte[8];
    public int maxLevel;
    public int playTime;
    public int rankScore;
    public int bonusPoints;
    public boolean actionTaken = false;
    public static int bonusCount;
    public byte endingSlot;
    public byte excludedLabel;

    private void chooseAction() {
        int acted = 0;
        setScrollPos(activeUnit.timer * 25 + 12 + 0 - 88);
        if (actionTaken) {
            startAction((byte) 25);
        } else {
            activeUnit.actions++;
            int canAct = 1;
            if (state != 1) {
                for (int slot = 0; slot < 4; slot++) {
                    if (activeUnit.slots[slot] == 21 && !activeUnit.isNew && activeUnit.level > 0) {
                        canAct = 0;
                    }
                }
            }
            if (canAct != 0) {
                activeUnit.actions++;
            }
            if (activeUnit.actions == 1) {
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapCols; col++) {
                        buffer[cellIndex(col, row)] = -1;
                    }
                }
                fillReachable(activeUnit.weaponType,
                        activeUnit.getAttackBonus() - lines2, activeUnit.level,
                        activeUnit.timer, activeUnit.tick, activeType);
                startAction((byte) 14);
            } else {
                outer:
                {
                    if (menuState == 0) {
                        // stage-specific scripted events
                        switch (currentStage) {
                            case 0:
                                if (maxLevel == 0 && actionType == 2
                                        && attackX == 13) {
                                    maxLevel = 1;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null
                                                && enemyUnits[i].kind != 10
                                                && (enemyUnits[i].frame == 1 || enemyUnits[i].frame == 2)) {
                                            enemyUnits[i].frame = 0;
                                        }
                                    }
                                }
                                int allDone = 1;
                                Unit leader = null;
                                for (int i = 0; i < 40; i++) {
                                    Unit unit;
                                    if ((unit = enemyUnits[i]) != null) {
                                        if (unit.kind == 10) {
                                            leader = unit;
                                        } else if (!unit.isNew) {
                                            allDone = 0;
                                        }
                                    }
                                }
                                if (allDone != 0) {
                                    leader.frame = 0;
                                }
                                break;
                            case 1:
                                if (maxLevel == 0 && activeUnit.kind == 0) {
                                    int fx = -1;
                                    int fy = -1;
                                    cursorX = activeUnit.timer;
                                    cursorY = activeUnit.tick;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null
                                                && enemyUnits[i].kind == 6) {
                                            fy = enemyUnits[i].timer;
                                            fx = enemyUnits[i].tick;
                                        }
                                    }
                                    if (fy != -1
                                            && Math.abs(activeUnit.timer - fy)
                                            + Math
                                            .abs(activeUnit.tick
                                                    - fx) == 1) {
                                        acted = 1;
                                        endingSlot = 1;
                                        maxLevel = 1;
                                        startAction((byte) 26);
                                    }
                                }
                                break;
                            case 2:
                                int allGone = 1;
                                for (int i = 0; i < 40; i++) {
                                    Unit unit;
                                    if ((unit = enemyUnits[i]) != null
                                            && unit.frame == 0 && !unit.isNew) {
                                        allGone = 0;
                                    }
                                }
                                if (allGone != 0) {
                                    for (int i = 0; i < 40; i++) {
                                        Unit unit;
                                        if ((unit = enemyUnits[i]) != null
                                                && unit.frame == 1
                                                && !unit.isNew) {
                                            unit.frame = 0;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                if (maxLevel == 0
                                        && (activeUnit.timer >= 20
                                        || cellActions[cellIndex(
                                        19, 2)] == -1 || cellActions[cellIndex(
                                        19, 3)] == -1)) {
                                    maxLevel = 1;
                                    for (int i = 0; i < 40; i++) {
                                        Unit unit;
                                        if ((unit = enemyUnits[i]) != null
                                                && !unit.isNew
                                                && unit.frame == 2) {
                                            unit.frame = 0;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (maxLevel == 0 && activeUnit.timer >= 16) {
                                    maxLevel = 1;
                                    startAction((byte) 17);
                                    acted = 1;
                                    cursorX = activeUnit.timer;
                                    cursorY = activeUnit.tick;
                                }
                                break;
                            case 5:
                                if (maxLevel == 0 && activeUnit.timer >= 10
                                        && activeUnit.kind != 1) {
                                    maxLevel = 1;
                                    for (int i = 1; i < mapRows; i++) {
                                        cellActions[cellIndex(
                                                19, i)] = -1;
                                    }
                                    startAction((byte) 17);
                                    acted = 1;
                                    cursorX = activeUnit.timer;
                                    cursorY = activeUnit.tick;
                                }
                                break;
                            case 6:
                                if (maxLevel == 0 && activeUnit.timer >= 23) {
                                    maxLevel = 1;
                                    startAction((byte) 17);
                                    acted = 1;
                                    cursorX = activeUnit.timer;
                                    cursorY = activeUnit.tick;
                                }
                                break;
                            case 7:
                                switch (maxLevel) {
                                    case 0:
                                        int allBelow = 1;
                                        for (int i = 0; i < 40; i++) {
                                            if (enemyUnits[i] != null
                                                    && !enemyUnits[i].isNew
                                                    && enemyUnits[i].timer < 13) {
                                                allBelow = 0;
                                            }
                                        }
                                        if (allBelow != 0) {
                                            maxLevel = 1;
                                            for (int i = 1; i < mapRows; i++) {
                                                cellActions[cellIndex(
                                                        13, i)] = -1;
                                            }
                                            for (int i = 0; i < 40; i++) {
                                                if (enemyUnits[i] != null
                                                        && !enemyUnits[i].isNew
                                                        && enemyUnits[i].timer > 13
                                                        && enemyUnits[i].timer < 24
                                                        && enemyUnits[i].frame == 2) {
                                                    enemyUnits[i].frame = 0;
                                                }
                                            }
                                        }
                                        break;
                                    case 1:
                                        int allBelow2 = 1;
                                        for (int i = 0; i < 40; i++) {
                                            if (enemyUnits[i] != null
                                                    && !enemyUnits[i].isNew
                                                    && enemyUnits[i].timer < 24) {
                                                allBelow2 = 0;
                                            }
                                        }
                                        if (allBelow2 != 0) {
                                            bonusCount = turnNumber;
                                            maxLevel = 2;
                                            for (int i = 1; i < mapRows; i++) {
                                                cellActions[cellIndex(
                                                        24, i)] = -1;
                                            }
                                            startAction((byte) 17);
                                            acted = 1;
                                            cursorX = activeUnit.timer;
                                            cursorY = activeUnit.tick;
                                        }
                                        break;
                                    case 2:
                                        int allGone2 = 1;
                                        for (int i = 0; i < 40; i++) {
                                            if (enemyUnits[i] != null
                                                    && enemyUnits[i].currentStage == 2
                                                    && enemyUnits[i].isNew) {
                                                allGone2 = 0;
                                            }
                                        }
                                        if (allGone2 == 0) {
                                            startAction((byte) 17);
                                            acted = 1;
                                        }
                                        break;
                                }
                                break;
                        }
                        int moving = 0;
                        if (acted != 0) {
                            break outer;
                        }
                        for (int i = 0; i < 9; i++) {
                            if (mechActive[i] && !playerUnits[i].isNew
                                    && playerUnits[i].actions == 0) {
                                moving = 1;
                            }
                        }
                        if (moving == 0) {
                            startAction((byte) 12);
                        } else {
                            cursorX = moveOrigin[0];
                            cursorY = moveOrigin[1];
                            startAction((byte) 0);
                        }
                    } else {
                        int moving = 0;
                        if (currentStage == 7) {
                            switch (maxLevel) {
                                case 0:
                                    int allBelow = 1;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null && !enemyUnits[i].isNew && enemyUnits[i].timer < 13) {
                                            allBelow = 0;
                                        }
                                    }
                                    if (allBelow != 0) {
                                        maxLevel = 1;
                                        for (int i = 1; i < mapRows; i++) {
                                            cellActions[cellIndex(13, i)] = -1;
                                        }
                                        for (int i = 0; i < 40; i++) {
                                            if (enemyUnits[i] != null && !enemyUnits[i].isNew && enemyUnits[i].timer > 13 && enemyUnits[i].timer < 24
                                                    && enemyUnits[i].frame == 2) {
                                                enemyUnits[i].frame = 0;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    int allBelow2 = 1;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null && !enemyUnits[i].isNew && enemyUnits[i].timer < 24) {
                                            allBelow2 = 0;
                                        }
                                    }
                                    if (allBelow2 != 0) {
                                        maxLevel = 2;
                                        for (int i = 1; i < mapRows; i++) {
                                            cellActions[cellIndex(24, i)] = -1;
                                        }
                                        startAction((byte) 17);
                                        moving = 1;
                                        cursorX = activeUnit.timer;
                                        cursorY = activeUnit.tick;
                                    }
                                    break;
                                case 2:
                                    int allGone2 = 1;
                                    for (int i = 0; i < 40; i++) {
                                        if (enemyUnits[i] != null && enemyUnits[i].currentStage == 2 && enemyUnits[i].isNew) {
                                            allGone2 = 0;
                                        }
                                    }
                                    if (allGone2 == 0) {
                                        startAction((byte) 17);
                                        moving = 1;
                                    }
                                    break;
                            }
                        }
                        int found = 0;
                        if (moving != 0) {
                            break outer;
                        }
                        sortUnitsByPriority();
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null && !enemyUnits[i].isNew && enemyUnits[i].actions == 0) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            startAction((byte) 12);
                        } else {
                            cursorX = moveOrigin[0];
                            cursorY = moveOrigin[1];
                            startAction((byte) 0);
                        }
                    }
                }
                if (evaluateTurn() == 0) {
                    startAction((byte) 23);
                } else if (evaluateTurn() == 1) {
                    endingSlot = 6;
                    if (currentStage == 1 && !playerUnits[0].isNew) {
                        endingSlot = 7;
                    }
                    if (currentStage == 5 && !playerUnits[0].isNew) {
                        endingSlot = 8;
                    }
                    if (currentStage == 7 && !playerUnits[0].isNew) {
                        endingSlot = 9;
                    }
                    startAction((byte) 26);
                }
            }
        }
        pickTarget();
    }

    private void pickTarget() {
        int found = 1;
        int index = 0;
        while (found != 0) {
            if (playerUnits[index].kind == excludedLabel) {
                found = 0;
            } else {
                index++;
            }
        }
        for (int i = 1; i < 9; i++) {
            if (playerUnits[i].power > playerUnits[index].power) {
                index = i;
                excludedLabel = playerUnits[i].kind;
            }
        }
    }

    private void setScrollPos(int value) {
        cameraX = value;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > pixelWidth - 176) {
            cameraX = pixelWidth - 176;
        }
    }

    private void updateCursor() {
        int moved = 0;
        if (lastKey >= 0) {
            if (lastKey <= 6) {
                if (lastKey % 3 == 0) {
                    moved = 1;
                }
            } else if (lastKey % 1 == 0) {
                moved = 1;
            }
        }
        if (lastKey >= 100) {
            lastKey = 20;
        }
        if (moved != 0) {
            if (upPressed) {
                if (cursorX > 0) {
                    cursorX--;
                }
            } else if (downPressed) {
                if (cursorX + 1 < mapCols) {
                    cursorX++;
                }
            } else if (leftPressed) {
                if (cursorY > 0) {
                    cursorY--;
                }
            } else if (rightPressed) {
                if (cursorY + 1 < mapRows) {
                    cursorY++;
                }
            }
        }
        lastKey++;
    }

    private void sortUnitsByPriority() {
        int swapped = 1;
        for (int pass = 0; pass < shuffleOrder.length - 1; pass++) {
            if (swapped == 1) {
                swapped = 0;
                for (int i = 0; i < shuffleOrder.length - 1 - pass; i++) {
                    if (playerUnits[shuffleOrder[i]].getBonus(currentStage) < playerUnits[shuffleOrder[i + 1]].getBonus(currentStage)) {
                        byte tmp = shuffleOrder[i];
                        shuffleOrder[i] = shuffleOrder[i + 1];
                        shuffleOrder[i + 1] = tmp;
                        swapped = 1;
                    }
                }
            }
        }
    }

    // Returns 0 when the stage is won, 1 when it is lost, 2 while it goes on.
    private byte evaluateTurn() {
        int result = 2;
        if (playerUnits[0].isNew) {
            result = 1;
        }
        if (currentStage == 1) {
            if (maxLevel == 0) {
                for (int i = 0; i < 40; i++) {
                    if (enemyUnits[i] != null
                            && enemyUnits[i].kind == 6
                            && enemyUnits[i].isNew) {
                        result = 1;
                    }
                }
            }
        } else if (currentStage == 5) {
            if (playerUnits[1].isNew) {
                result = 1;
            }
        } else if (currentStage == 7) {
            short marker = 0;
            for (int i = 0; i < 40; i++) {
                if (enemyUnits[i] != null
                        && enemyUnits[i].weaponType == 5) {
                    marker = enemyUnits[i].hp;
                }
            }
            if (bonusCount != -1 && turnNumber > bonusCount + 6
                    && marker != 0) {
                result = 1;
            }
        }
        if (result != 1) {
            if (currentStage == 4) {
                result = 0;
                for (int i = 0; i < 9; i++) {
                    if (deployed[i] && !playerUnits[i].isNew) {
                        if (playerUnits[i].timer <= 29) {
                            result = 2;
                        }
                    }
                }
            } else if (currentStage == 5) {
                result = 0;
                for (int i = 0; i < 40; i++) {
                    if (enemyUnits[i] != null
                            && !enemyUnits[i].isNew) {
                        result = 2;
                    }
                }
            } else if (currentStage == 7) {
                result = 0;
                for (int i = 0; i < 40; i++) {
                    Unit unit;
                    if ((unit = enemyUnits[i]) != null) {
                        if ((unit.weaponType == 5)
                                || (unit.kind == 14)) {
                            if (!unit.isNew) {
                                result = 2;
                            }
                        }
                    }
                }
            } else {
                result = 0;
                for (int i = 0; i < 40; i++) {
                    if (enemyUnits[i] != null
                            && !enemyUnits[i].isNew) {
                        result = 2;
                    }
                }
            }
            if (result == 2) {
                switch (currentStage) {
                    case 0:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 10
                                    && enemyUnits[i].isNew) {
                                result = 0;
                            }
                        }
                        break;
                    case 1:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 11
                                    && enemyUnits[i].isNew) {
                                result = 0;
                            }
                        }
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 6
                                    && !enemyUnits[i].isNew) {
                                result = 2;
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 12
                                    && enemyUnits[i].isNew) {
                                result = 0;
                            }
                        }
                        break;
                    case 3:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 13
                                    && enemyUnits[i].isNew) {
                                result = 0;
                            }
                        }
                        break;
                    case 5:
                        if (turnNumber > 12) {
                            result = 0;
                        }
                        break;
                    case 6:
                        for (int i = 0; i < 40; i++) {
                            if (enemyUnits[i] != null
                                    && enemyUnits[i].kind == 14
                                    && enemyUnits[i].isNew) {
                                result = 0;
                            }
                        }
                        break;
                }
            }
        }
        if (result == 0) {
            rankScore = 99;
            if (turnNumber > defenseBonus[currentStage]) {
                rankScore -= 20 * (turnNumber - defenseBonus[currentStage]);
            }
            for (int i = 0; i < 40; i++) {
                Unit unit;
                if ((unit = enemyUnits[i]) != null && !unit.isNew) {
                    rankScore -= 5;
                }
            }
            int hpSum = 0;
            int maxSum = 0;
            for (int i = 0; i < 9; i++) {
                if (deployed[i]) {
                    maxSum += playerUnits[i].maxHp;
                    hpSum += playerUnits[i].hp;
                    if (playerUnits[i].isNew) {
                        rankScore -= 10;
                    }
                }
            }
            rankScore -= (maxSum - hpSum) * 15 / maxSum;
            rankScore -= armorValues[currentStage] * 20;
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
                    int none = 1;
                    for (int i = 0; i < 40; i++) {
                        if (enemyUnits[i] != null
                                && !enemyUnits[i].isNew) {
                            none = 0;
                        }
                    }
                    if ((none != 0) && (limit >= turnNumber)) {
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
                            if ((distanceClass(cellActions[cellIndex(i,
                                    j)]) == 2)
                                    || (distanceClass(cellActions[cellIndex(i,
                                    j)]) == 0)) {
                                bonusFlag = 0;
                            }
                        }
                    }
                    break;
                case 6:
                    bonusFlag = 1;
                    for (int i = 0; i < 9; i++) {
                        if (deployed[i] && playerUnits[i].isNew) {
                            bonusFlag = 0;
                        }
                    }
                    break;
            }
            if (bonusFlag != 0) {
                for (int i = 0; i < 9; i++) {
                    if (deployed[i] && playerUnits[i].kind != 0) {
                        playerUnits[i].power += 10;
                        if (playerUnits[i].power > 100) {
                            playerUnits[i].power = 100;
                        }
                    }
                }
            } else {
                rankScore -= 20;
            }
            if (rankScore < 0) {
                rankScore = 0;
            }
            bonusPoints = ROW_POSITIONS[activeSlots] * (rankScore / 20 + 1) / 5;
            playTime += rankScore;
            funds += bonusPoints;
            credits += turnNumber;
            repulsedEnemies += defeatCount;
        }
        return (byte) result;
    }

    // Recursively marks the cells reachable from (x, y), storing the best remaining cost per cell.
    private void fillReachable(byte weapon, int budget, int cost, int x, int y, int reach) {
        if (buffer[mapCols * y + x] == -1 || cost > buffer[mapCols * y + x]) {
            buffer[mapCols * y + x] = (byte) (cost);
            if (--budget >= 0) {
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
                        if (cachedTypes[cellIndex(nx, ny)] != -1) {
                            int nextCost = cost - Unit.frameCounts[weapon][cachedTypes[cellIndex(nx, ny)]];
                            short cellAction = (short) distanceClass(cellActions[cellIndex(nx, ny)]);
                            if (nextCost >= 0 && (cellAction == -1 || cellAction == reach || (weapon == 2 && (cellAction == 2 || cellAction == 0)))) {
                                fillReachable(weapon, budget, nextCost, nx, ny, reach);
                            }
                        }
                    }
                }
            }
        }
    }
}
