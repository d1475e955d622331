package unnamed;

public final class BattleScreen implements GameListener {
    public static final byte[] WEAPON_ICON;
    public static final byte[] WEAPON_AP_COST;
    public static final int[] WEAPON_POWER;
    public static final byte[] WEAPON_ANIMS;
    public static final byte[] WEAPON_AMMO;
    public static final byte[] WEAPON_RANGE;
    public static final byte[] WEAPON_TYPE;
    public static final byte[] WEAPON_AREA;
    public static final byte[] WEAPON_ELEMENT;
    public static final int[] WEAPON_PRICE;
    public static final byte[] WEAPON_SOUND;
    public GameManager game;
    public byte[] buffer;     // move/attack range map (per-cell value or -1)
    public static boolean soundEnabled;
    public static boolean debugMode;
    public int screenWidth;
    public int screenHeight;
    private boolean leftPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean rightPressed;
    private boolean selectPressed;
    private boolean cancelPressed;
    private boolean confirmPressed;
    private boolean backPressed;
    private boolean leftBumper;
    private boolean rightBumper;
    public boolean paused;
    public short lastKey;
    public int frameCounter;
    public int animStep;
    public int turnCount;
    public boolean active = true;
    public int cursorX;
    public int cursorY;
    public int stageIndex;
    public int menuScroll;            // first visible entry of the action list
    public int mapRows;
    public int mapCols;
    public byte actionState;
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    public int[] destination = new int[2];
    public int[] origin = new int[2];
    private byte activeType;
    private byte activeIndex;
    private Unit activeUnit;
    private byte selectedAction;
    public byte targetType;
    public Unit target;
    public int targetIndex;
    private byte defenderWeapon;
    private int[] dmgPool = new int[12];
    private boolean[] deployed;
    private byte[] shuffleOrder;
    private static byte turnPhase;
    private short[] cellActions;
    private boolean[] blockedCells;
    public Unit[] playerUnits = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public byte effectId;
    public int effectEndFrame;
    public int effectStartFrame;
    public boolean actionDone;
    public int actionCount = 0;
    public byte[] actionList = new byte[20];
    public byte[] popupOffsetX = new byte[12];
    public byte[] popupOffsetY = new byte[12];

    private void updateTurnState() {
        if (turnPhase == 0) {
            if (!selectPressed && !cancelPressed && !leftPressed && !leftBumper && !rightPressed && !rightBumper
                    && !upPressed && !downPressed) {
                if (animStep < 10) {
                    animStep++;
                    if (animStep == 10) {
                        // show the range of the enemy under the cursor
                        byte type = cellUnitType(cellActions[cellIndex(cursorX, cursorY)]);
                        byte index = cellUnitIndex(cellActions[cellIndex(cursorX, cursorY)]);
                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                buffer[cellIndex(col, row)] = -1;
                            }
                        }
                        if (type == 4) {
                            fillReachable(enemyUnits[index].weaponType, enemyUnits[index].getAttackBonus(),
                                    enemyUnits[index].getReach(), cursorX, cursorY, 4);
                        }
                    }
                } else if (cellUnitType(cellActions[cellIndex(cursorX, cursorY)]) == 3
                        || cellUnitType(cellActions[cellIndex(cursorX, cursorY)]) == 4) {
                    TileMapRenderer.advanceActor(86, false);
                }
            } else {
                animStep = 0;
            }
            if (selectPressed) {
                byte type = cellUnitType(cellActions[cellIndex(cursorX, cursorY)]);
                byte index = cellUnitIndex(cellActions[cellIndex(cursorX, cursorY)]);
                if (type == 3 && playerUnits[index].actions == 0) {
                    activeType = type;
                    activeIndex = index;
                    activeUnit = playerUnits[activeIndex];
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            buffer[cellIndex(col, row)] = -1;
                        }
                    }
                    startAction((byte) 3);
                    fillReachable(playerUnits[index].weaponType, playerUnits[index].getAttackBonus(),
                            playerUnits[index].level, cursorX, cursorY, 3);
                } else if (type == 4 && enemyUnits[index].weaponType != 5) {
                    activeType = type;
                    activeIndex = index;
                    activeUnit = enemyUnits[activeIndex];
                    startAction((byte) 2);
                } else if (type == 3 && playerUnits[index].actions == 2) {
                    activeType = type;
                    activeIndex = index;
                    activeUnit = playerUnits[activeIndex];
                    startAction((byte) 2);
                } else {
                    startAction((byte) 8);
                }
                selectPressed = false;
                return;
            }
            if (leftBumper || rightBumper) {
                // jump to the previous / next player unit
                byte current = 0;
                if (cellUnitType(cellActions[cellIndex(cursorX, cursorY)]) == 3) {
                    current = cellUnitIndex(cellActions[cellIndex(cursorX, cursorY)]);
                }
                int next = current;
                if (leftBumper) {
                    next = findPlayerUnit(current, true, false);
                    leftBumper = false;
                }
                if (rightBumper) {
                    next = findPlayerUnit(current, true, true);
                    rightBumper = false;
                }
                cursorX = playerUnits[next].timer;
                cursorY = playerUnits[next].tick;
                scrollTo(cursorX * 25 + 12 - 88);
                return;
            }
            if (!cancelPressed) {
                if (backPressed) {
                    onHide();
                    backPressed = false;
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
            short cell = cellActions[cellIndex(cursorX, cursorY)];
            if (cellUnitType(cell) == 4 || cellUnitType(cell) == 3) {
                if (cellUnitType(cell) == 4 && enemyUnits[cellUnitIndex(cell)].weaponType == 5) {
                    return;
                }
                activeUnit = cellUnitType(cell) == 4 ? enemyUnits[cellUnitIndex(cell)] : playerUnits[cellUnitIndex(cell)];
                activeType = cellUnitType(cell);
                startAction((byte) 2);
                cancelPressed = false;
                return;
            }
        } else {
            // enemy turn: pick the next enemy that has not acted yet
            boolean searching = true;
            for (int unitIndex = 0; searching && unitIndex < 40; unitIndex++) {
                if (enemyUnits[unitIndex] != null && !enemyUnits[unitIndex].isNew && enemyUnits[unitIndex].actions == 0) {
                    searching = false;
                    activeType = 4;
                    activeIndex = (byte) unitIndex;
                    activeUnit = enemyUnits[unitIndex];
                }
            }
            if (!searching) {
                if (activeUnit.frame == 0) {
                    activeUnit.posX = playerUnits[0].timer;
                    activeUnit.posY = playerUnits[0].tick;
                }
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapCols; col++) {
                        buffer[cellIndex(col, row)] = -1;
                    }
                }
                fillReachable(activeUnit.weaponType, activeUnit.getAttackBonus(), activeUnit.level, activeUnit.timer,
                        activeUnit.tick, 4);
                destination[0] = destination[1] = -1;
                int strategy = GameManager.nextRandom(10);
                int startIndex;
                do {
                    startIndex = GameManager.nextRandom(9);
                } while (!deployed[startIndex]);
                for (int n = 0; n < 9; n++) {
                    int playerIndex = strategy < 5 ? (int) shuffleOrder[n] : (startIndex + n) % 9;
                    for (int slot = 3; slot >= 0; slot--) {
                        if ((activeUnit.slotCounts[slot] > 0 || activeUnit.slotCounts[slot] == -1) && destination[0] == -1) {
                            selectedAction = activeUnit.slots[slot];
                            if (deployed[playerIndex] && !playerUnits[playerIndex].isNew
                                    && Math.abs(playerUnits[playerIndex].timer - activeUnit.timer)
                                    + Math.abs(playerUnits[playerIndex].tick - activeUnit.tick) < activeUnit.defenseBonus) {
                                if (activeUnit.frame != 2) {
                                    // free to move: pick the best tile from which the target can be hit
                                    for (int row = 0; row < mapRows; row++) {
                                        for (int col = 0; col < mapCols; col++) {
                                            if (buffer[cellIndex(col, row)] != -1
                                                    && canReach(col, row, playerUnits[playerIndex].timer,
                                                            playerUnits[playerIndex].tick, selectedAction, false)
                                                    && WEAPON_AP_COST[selectedAction] <= buffer[cellIndex(col, row)]
                                                    && (cellActions[cellIndex(col, row)] == -1
                                                            || col == activeUnit.timer && row == activeUnit.tick)
                                                    && (destination[0] == -1 || buffer[cellIndex(col, row)]
                                                            > buffer[cellIndex(destination[0], destination[1])])) {
                                                destination[0] = col;
                                                destination[1] = row;
                                                targetType = 3;
                                                targetIndex = (byte) playerIndex;
                                                target = playerUnits[targetIndex];
                                                defenderWeapon = (byte) (target.level >= 1 ? 27 : -1);
                                                if (activeUnit.frame == 1 && activeUnit.dir != -1) {
                                                    activeUnit.frame = 0;
                                                    for (int other = 0; other < 40; other++) {
                                                        if (enemyUnits[other] != null && enemyUnits[other].frame == 1
                                                                && enemyUnits[other].dir == activeUnit.dir) {
                                                            enemyUnits[other].frame = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (canReach(playerUnits[playerIndex].timer, playerUnits[playerIndex].tick,
                                        activeUnit.timer, activeUnit.tick, selectedAction, false)) {
                                    destination[0] = activeUnit.timer;
                                    destination[1] = activeUnit.tick;
                                    targetType = 3;
                                    targetIndex = (byte) playerIndex;
                                    target = playerUnits[targetIndex];
                                    defenderWeapon = (byte) (target.level >= 1 ? 27 : -1);
                                }
                            }
                        }
                    }
                }
                if (destination[0] == -1 && activeUnit.frame == 0) {
                    // nothing in reach: walk toward the remembered position
                    fillReachable(activeUnit.weaponType, activeUnit.getAttackBonus() * 2, activeUnit.level * 2,
                            activeUnit.timer, activeUnit.tick, 4);
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            if (buffer[cellIndex(col, row)] != -1
                                    && (cellActions[cellIndex(col, row)] == -1
                                            || col == activeUnit.timer && row == activeUnit.tick)
                                    && (destination[0] == -1
                                            || Math.abs(col - activeUnit.posX) + Math.abs(row - activeUnit.posY)
                                            < Math.abs(destination[0] - activeUnit.posX) + Math.abs(destination[1] - activeUnit.posY)
                                            || Math.abs(col - activeUnit.posX) + Math.abs(row - activeUnit.posY)
                                            == Math.abs(destination[0] - activeUnit.posX) + Math.abs(destination[1] - activeUnit.posY)
                                            && col != destination[1])) {
                                destination[0] = col;
                                destination[1] = row;
                                selectedAction = -1;
                            }
                        }
                    }
                    tracePath(activeUnit.weaponType, activeUnit.timer, activeUnit.tick, destination[0], destination[1]);
                    for (int step = activeUnit.getAttackBonus(); step >= 0; step--) {
                        if (buffer[cellIndex(pathX[step], pathY[step])] - activeUnit.level >= 0
                                && cellActions[cellIndex(pathX[step], pathY[step])] == -1) {
                            destination[0] = pathX[step];
                            destination[1] = pathY[step];
                            break;
                        }
                    }
                    for (int row = 0; row < mapRows; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            buffer[cellIndex(col, row)] = -1;
                        }
                    }
                    fillReachable(activeUnit.weaponType, activeUnit.getAttackBonus(), activeUnit.level,
                            activeUnit.timer, activeUnit.tick, 4);
                } else if (destination[0] == -1 && (activeUnit.frame == 1 || activeUnit.frame == 2)) {
                    destination[0] = activeUnit.timer;
                    destination[1] = activeUnit.tick;
                    selectedAction = -1;
                }
                scrollTo(activeUnit.timer * 25 + 12 - 88);
                startAction((byte) 3);
            } else {
                startAction((byte) 12);
            }
        }
    }

    private void handleInput() {
        Unit menuUnit = activeType == 3 ? playerUnits[activeIndex] : playerUnits[targetIndex];
        if (animStep < 3) {
            animStep++;
            return;
        }
        if ((!cancelPressed && !backPressed || actionState == 4) && (cursorX != 2 || cursorY != 1 || !selectPressed)) {
            if (leftPressed && actionState == 1) {
                cursorX--;
                cursorY = 0;
                leftPressed = false;
                if (cursorX < 0) {
                    cursorX = 2;
                }
            } else if (rightPressed && actionState == 1) {
                cursorX++;
                cursorY = 0;
                rightPressed = false;
                if (cursorX > 2) {
                    cursorX = 0;
                }
            }
        } else {
            // undo the move and return the unit to where it started
            cellActions[cellIndex(origin[0], origin[1])] = cellActions[cellIndex(destination[0], destination[1])];
            if (destination[0] != origin[0] || destination[1] != origin[1]) {
                cellActions[cellIndex(destination[0], destination[1])] = -1;
            }
            activeUnit.timer = origin[0];
            activeUnit.tick = origin[1];
            activeUnit.level = buffer[cellIndex(origin[0], origin[1])];
            if (actionState == 1) {
                startAction((byte) 3);
            } else {
                startAction((byte) 14);
            }
            scrollTo(activeUnit.timer * 25 + 12 - 88);
            refreshUnits();
        }
        if (upPressed) {
            switch (cursorX) {
                case 1:
                    if (cursorY == 0) {
                        if (menuScroll != 0) {
                            menuScroll--;
                            break;
                        }
                        if (actionCount > 4) {
                            cursorY = 3;
                            menuScroll = (byte) (actionCount - 4);
                            break;
                        }
                        cursorY = (byte) (actionCount - 1);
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
                    if (cursorY != 3 && cursorY != actionCount - 1) {
                        cursorY++;
                        break;
                    }
                    if (menuScroll + 4 < actionCount) {
                        menuScroll++;
                        break;
                    }
                    cursorY = 0;
                    menuScroll = 0;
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
                    if (listed == cursorY + menuScroll) {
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
                    if (actionList[cursorY + menuScroll] == 29) {
                        if (playerUnits[0].level < Unit.stageBonus[activeUnit.kind]
                                || activeUnit.level < Unit.stageBonus[activeUnit.kind]) {
                            message = "Not enough AP.";
                            break;
                        }
                    } else if (actionList[cursorY + menuScroll] == 28 && actionState == 4) {
                        defenderWeapon = -1;
                        startAction((byte) 19);
                        cursorX = 1;
                        break;
                    } else if (actionList[cursorY + menuScroll] == 27 && actionState == 4) {
                        if (menuUnit.level == 0) {
                            message = "Not enough AP.";
                            break;
                        }
                        defenderWeapon = 27;
                        startAction((byte) 19);
                        cursorX = 1;
                        break;
                    } else if (menuUnit.slotCounts[slot] == 0) {
                        message = "No stock.";
                        break;
                    } else if (menuUnit.level < WEAPON_AP_COST[actionList[cursorY + menuScroll]]) {
                        message = "Not enough AP.";
                        break;
                    } else if (actionState == 4 && !canReach(activeUnit.timer, activeUnit.tick, target.timer, target.tick,
                            actionList[cursorY + menuScroll], true)) {
                        message = "Not in attack range.";
                        break;
                    } else if (actionState == 4) {
                        defenderWeapon = actionList[cursorY + menuScroll];
                        startAction((byte) 19);
                        cursorX = 1;
                        break;
                    }
                    selectedAction = actionList[cursorY + menuScroll];
                    cursorX = destination[0];
                    cursorY = destination[1];
                    startAction((byte) 5);
                    break;
                case 2:
                    if (cursorY == 0) {
                        cursorX = destination[0];
                        cursorY = destination[1];
                        chooseAction();
                    }
                    break;
                default:
                    break;
            }
            confirmPressed = false;
            selectPressed = false;
        }
    }

    private void resolveAttack() {
        Unit attacker;
        Unit defender;
        byte defenderType;
        byte action;
        boolean activeAttacks = target != null && target.kind == 5 && defenderWeapon != -1
                && (WEAPON_TYPE[defenderWeapon] == 0 || WEAPON_TYPE[defenderWeapon] == 1)
                ? actionState == 20 : actionState == 7;
        if (activeAttacks) {
            attacker = activeUnit;
            defender = target;
            defenderType = targetType;
            action = selectedAction;
        } else {
            attacker = target;
            defender = activeUnit;
            defenderType = activeType;
            action = defenderWeapon;
        }
        frameCounter++;
        boolean playSound = false;
        if (action != 18 && action != 17) {
            if (targetType != 2 && targetType != 0) {
                if (frameCounter > effectEndFrame) {
                    playSound = true;
                }
            } else if (frameCounter > effectEndFrame && (!actionDone || action == 6)) {
                playSound = true;
            }
            if (playSound) {
                if (action != 0 && action != 11 && action != 13) {
                    TileMapRenderer.advanceActor(1, false);
                } else {
                    TileMapRenderer.advanceActor(0, false);
                }
            }
        }
        if (!actionDone && !attacker.applyItem(action, false)) {
            actionDone = true;
            if (action == 6) {
                // projectile: its flight time depends on the distance
                int targetX;
                int targetY;
                if (defenderType != 4 && defenderType != 3) {
                    targetX = targetIndex % mapCols;
                    targetY = targetIndex / mapCols;
                } else {
                    targetX = defender.timer;
                    targetY = defender.tick;
                }
                int distance = Math.abs(attacker.timer - targetX);
                if (Math.abs(attacker.tick - targetY) > distance) {
                    distance = Math.abs(attacker.tick - targetY);
                }
                effectStartFrame = frameCounter;
                effectEndFrame = frameCounter + distance * 2;
            }
        }
        if (actionDone) {
            attacker.tally = 31;
        }
        if (targetType == 0) {
            if (actionDone && frameCounter > effectEndFrame) {
                startAction((byte) 13);
                return;
            }
        } else if (targetType == 2) {
            if (actionDone && frameCounter > effectEndFrame) {
                cellActions[targetIndex] = -1;
                effectId = 33;
                scrollTo(targetIndex % mapCols * 25 - 88);
                if (!TileMapRenderer.advanceActor(33, false)) {
                    blockedCells[targetIndex] = true;
                    attacker.level -= WEAPON_AP_COST[action];
                    chooseAction();
                    scrollTo(cursorX * 25 + 12 - 88);
                    effectId = -1;
                    return;
                }
            }
        } else if (frameCounter > effectEndFrame) {
            if (animStep < WEAPON_ANIMS[action] * 2 && animStep % 2 == 0) {
                if (action == 18) {
                    // refill the defender's ammunition
                    for (int s = 0; s < 4; s++) {
                        byte slotAction;
                        if ((slotAction = defender.slots[s]) != -1
                                && (WEAPON_TYPE[slotAction] == 0 || WEAPON_TYPE[slotAction] == 1)
                                && defender.slotCounts[s] != -1) {
                            defender.slotCounts[s] = WEAPON_AMMO[slotAction];
                        }
                    }
                    defenderWeapon = -1;
                } else if (action == 17) {
                    // heal by a percentage of the maximum
                    int percent = WEAPON_POWER[action];
                    if (attacker.kind == 3) {
                        percent += 20;
                    }
                    dmgPool[0] = defender.maxHp * percent / 100;
                    popupOffsetX[0] = 12;
                    popupOffsetY[0] = 0;
                    defender.hp += dmgPool[0];
                    if (defender.hp > defender.maxHp) {
                        dmgPool[0] = dmgPool[0] + defender.maxHp - defender.hp;
                        defender.hp = defender.maxHp;
                    }
                    defenderWeapon = -1;
                } else {
                    byte hitChance = scoreMove(action, attacker, defender, actionState != 7);
                    if (action != 0 && action != 11 && action != 13) {
                        for (int hit = 0; hit < WEAPON_ANIMS[action]; hit++) {
                            if (dmgPool[hit] == -1) {
                                if (WEAPON_ANIMS[action] == 1) {
                                    popupOffsetX[0] = 12;
                                    popupOffsetY[0] = 0;
                                } else {
                                    popupOffsetX[hit] = (byte) GameManager.nextRandom(25);
                                    popupOffsetY[hit] = (byte) (GameManager.nextRandom(16) - 12);
                                }
                                if (hitChance >= GameManager.nextRandom(100) + 1) {
                                    dmgPool[hit] = adjustScore(scaledValue((int) action, attacker.rank));
                                    if (defenderWeapon == 27) {
                                        dmgPool[hit] /= 2;
                                    }
                                    defender.hp -= dmgPool[hit];
                                } else {
                                    dmgPool[hit] = -2; // miss
                                }
                                if (defender.hp < 0) {
                                    defender.hp = 0;
                                }
                            }
                        }
                    } else {
                        if (WEAPON_ANIMS[action] == 1) {
                            popupOffsetX[0] = 12;
                            popupOffsetY[0] = 0;
                        } else {
                            popupOffsetX[animStep / 2] = (byte) (12 + GameManager.nextRandom(6));
                            popupOffsetY[animStep / 2] = (byte) GameManager.nextRandom(16);
                        }
                        if (hitChance >= GameManager.nextRandom(100) + 1) {
                            dmgPool[animStep / 2] = adjustScore(scaledValue((int) action, attacker.rank));
                            if (defenderWeapon == 27) {
                                dmgPool[animStep / 2] /= 2;
                            }
                            defender.hp -= dmgPool[animStep / 2];
                        } else {
                            dmgPool[animStep / 2] = -2; // miss
                        }
                        if (defender.hp < 0) {
                            defender.hp = 0;
                        }
                    }
                }
            }
            if (animStep < WEAPON_ANIMS[action] * 2 + 3) {
                animStep++;
                return;
            }
            if (actionDone) {
                if (action == 17) {
                    attacker.power++;
                    if (attacker.power > 100) {
                        attacker.power = 100;
                    }
                }
                boolean defeated = false;
                if (defender.hp == 0) {
                    defeated = true;
                    recordAction(attacker, defender, defenderType);
                    scrollTo(defender.timer * 25 + 12 - 88);
                }
                attacker.level -= WEAPON_AP_COST[action];
                if (defenderWeapon == 27) {
                    target.level--;
                }
                if (actionState == 7 && defenderWeapon != -1 && defender.hp != 0 && defenderWeapon != 27) {
                    // the defender strikes back
                    startAction((byte) 20);
                    return;
                }
                chooseAction();
                if (defeated) {
                    cursorX = defender.timer;
                    cursorY = defender.tick;
                }
                scrollTo(cursorX * 25 + 12 - 88);
            }
        }
    }
}
