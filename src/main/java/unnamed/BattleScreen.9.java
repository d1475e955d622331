package unnamed;

public final class BattleScreen implements GameListener {

    public static final byte[] attackPenalty = new byte[] { 0, 0, 0, 0, 0 };
    private byte[] cachedTypes;
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    private Unit activeUnit;
    public Unit target;
    public byte[] buffer;
    private byte activeWeapon;
    public int mapCols;
    public int mapRows;
    public int cursorX;
    public static int currentStage;
    public static final byte[] ABILITY_SHORT_NAMES;
    public byte phase;
    public static final int[] WEAPON_DAMAGE;
    public static final byte[] WEAPON_MULTIPLIER;
    public static final byte[] WEAPON_ACCURACY;
    public static final byte[] WEAPON_FLAGS;
    public static final byte[] WEAPON_TYPE;
    public static final byte[] WEAPON_BASE_NAME;
    private boolean[] deployed;
    private static byte menuState;
    private byte activeType;
    public static final byte[] WEAPON_LEVEL;
    public Unit[] playerUnits = new Unit[9];

    // Walks the distance map back from (x, y) to the target cell, filling pathX/pathY; returns the path length.
    private int tracePath(byte moveType, int targetX, int targetY, int x, int y) {
        int length = 0;
        if (x == targetX && y == targetY) { 
            this.pathX[0] = x;
            this.pathY[0] = y;
        } else {
            byte previous = (byte)(this.buffer[this.mapCols * y + x] + Unit.frameCounts[moveType][this.cachedTypes[this.cellIndex(x, y)]]);
            if (y + 1 < this.mapRows && this.buffer[this.mapCols * (y + 1) + x] == previous) {
                length = this.tracePath(moveType, targetX, targetY, x, y + 1) + 1;
            } else if (y - 1 >= 0 && this.buffer[this.mapCols * (y - 1) + x] == previous) {
                length = this.tracePath(moveType, targetX, targetY, x, y - 1) + 1;
            } else if (x + 1 < this.mapCols && this.buffer[this.mapCols * y + (x + 1)] == previous) {
                length = this.tracePath(moveType, targetX, targetY, x + 1, y) + 1;
            } else if (x - 1 >= 0 && this.buffer[this.mapCols * y + (x - 1)] == previous) {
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
    
    public static void startSearch() {
        SoundPlayer.play(menuState == 0 ? 4 : (currentStage <= 6 ? 1 : 2), false);
    }

    private static byte distanceClass(short value) {
        if (value == -1) {
            return -1;
        } else if (value < 2) {
            return 0;
        } else if (value < 16) {
            return 1;
        } else if (value < 31) {
            return 2;
        } else {
            return value < 40 ? (byte)3 : 4;
        }
    }

    private static byte distanceOffset(short value) {
        if (value < 2) {
            return (byte)value;
        } else if (value < 16) {
            return (byte)(value - 2);
        } else if (value < 31) {
            return (byte)(value - 2 - 14);
        } else {
            return value < 40 ? (byte)(value - 2 - 14 - 15) : (byte)(value - 2 - 14 - 15 - 9);
        }
    }

    private static short rangeStep(byte rangeClass, short offset) {
        if (rangeClass == 0) {
            return offset;
        } else if (rangeClass == 1) {
            return (short)(offset + 2);
        } else {
            return rangeClass == 2 ? (short)(offset + 2 + 14) : (rangeClass == 3 ? (short)(offset + 2 + 14 + 15) : (short)(offset + 2 + 14 + 15 + 9));
        }
    }

    private static int scaledValue(int weapon, byte level) {
        int value = WEAPON_DAMAGE[weapon] * (level * 2 + 100) / 100;
        int result = value;
        return result;
    }

    private byte scoreMove(byte weapon, Unit attacker, Unit defender, boolean counter) {
        int leaderY = -1;
        int leaderX = -1;
        int supportY = -1;
        int supportX = -1;
        if (!this.playerUnits[0].isNew) {
            leaderX = this.playerUnits[0].posX;
            leaderY = this.playerUnits[0].posY;
        }

        int chance = 100 + WEAPON_ACCURACY[weapon] + attacker.exp - defender.exp - attackPenalty[this.cachedTypes[this.cellIndex(defender.posX, defender.posY)]] - 3 * (Math.abs(this.activeUnit.posX - this.target.posX) + Math.abs(this.activeUnit.posY - this.target.posY));
        if (defender.kind == 4) {
            chance -= 15;
        }

        int i;
        for(i = 0; i < 9; ++i) {
            if (this.deployed[i] && this.playerUnits[i].kind == 1 && !this.playerUnits[i].isNew) {
                supportX = this.playerUnits[i].posX;
                supportY = this.playerUnits[i].posY;
                break;
            }
        }

        if (supportX != -1 && attacker.kind != 1 && defender.kind != 1) {
            if (!counter && this.activeType == 3 || counter && this.activeType == 4) {
                if (Math.abs(attacker.posX - supportX) + Math.abs(attacker.posY - supportY) <= 3) {
                    chance += 10;
                }
            } else if (Math.abs(defender.posX - supportX) + Math.abs(defender.posY - supportY) <= 3) {
                chance -= 10;
            }
        }

        short power;
        if (!counter && this.activeType == 3 || counter && this.activeType == 4) {
            power = attacker.power;
            if (leaderX != -1 && attacker.kind != 0 && Math.abs(leaderX - attacker.posX) + Math.abs(leaderY - attacker.posY) <= 3 && power > 25) {
                if (power <= 50) {
                    chance += 10;
                } else if (power <= 75) {
                    chance += 20;
                } else {
                    chance += 30;
                }
            }
        } else {
            power = defender.power;
            if (leaderX != -1 && defender.kind != 0 && Math.abs(leaderX - defender.posX) + Math.abs(leaderY - defender.posY) <= 3 && power > 25) {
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

        byte result = (byte)chance;
        return result;
    }

    
    
    private int adjustScore(int damage) {
        if (this.activeWeapon != 29 && (WEAPON_LEVEL[this.activeWeapon] == 1 && this.activeUnit.kind == 6 || WEAPON_LEVEL[this.activeWeapon] > 1 && this.activeUnit.kind == 7)) {
            damage = 120 * damage / 100;
        }

        short power;
        if (this.activeType == 4 && !this.playerUnits[0].isNew && this.target.kind != 0 && Math.abs(this.playerUnits[0].posX - this.target.posX) + Math.abs(this.playerUnits[0].posY - this.target.posY) <= 3 && (power = this.target.power) > 25) {
            if (power <= 50) {
                damage = 95 * damage / 100;
            } else if (power <= 75) {
                damage = 90 * damage / 100;
            } else {
                damage = 80 * damage / 100;
            }
        }

        if (damage / 10 <= 2) {
            damage += GameScreen.nextRandom(damage / 5 * 2 + 1) - damage / 10;
        } else {
            damage += GameScreen.nextRandom(damage / 10 * 2 + 1) - damage / 10;
        }

        return damage;
    }

    private boolean canReach(int x1, int y1, int x2, int y2, int weapon, boolean useTarget) {
        Unit unit = this.activeUnit;
        if (useTarget) {
            unit = this.target;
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
            int maxRange = WEAPON_LEVEL[weapon];
            if (unit.kind == 2 && maxRange > 1) {
                ++maxRange;
            }

            if (WEAPON_FLAGS[weapon] == 1) {
                if (x1 == x2 && Math.abs(y2 - y1) >= WEAPON_BASE_NAME[weapon] && Math.abs(y2 - y1) <= maxRange || y1 == y2 && Math.abs(x2 - x1) >= WEAPON_BASE_NAME[weapon] && Math.abs(x2 - x1) <= maxRange) {
                    reachable = true;
                }
            } else if (WEAPON_FLAGS[weapon] == 0 && Math.abs(y2 - y1) + Math.abs(x2 - x1) >= WEAPON_BASE_NAME[weapon] && Math.abs(y2 - y1) + Math.abs(x2 - x1) <= maxRange) {
                reachable = true;
            }
        }

        return reachable;
    }

    
    public final void onRender(Graphics2 graphics) {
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
}
