package unnamed;

public final class Unit {
    public static final byte[][] frameCounts = {new byte[]{1, 1, 1, 12, 1}, new byte[]{1, 1, 2, 12, 1}, new byte[]{1, 1, 1, 1, 1}, new byte[]{1, 1, 1, 12, 1}, new byte[]{1, 1, 1, 1, 1}};
    public static final byte[][] hpTable = {new byte[]{30, 30, 30, 30, 30}, new byte[]{20, 20, 20, 20, 20}, new byte[]{40, 40, 40, 40, 40}, new byte[]{24, 24, 24, 24, 24}, new byte[]{40, 40, 40, 40, 40}};
    public static final byte[] thresholds = {6, 14, 28, 45, 65};
    public static final byte[][] speedTable = {new byte[]{5, 5, 7, 9, 9}, new byte[]{4, 4, 6, 8, 8}, new byte[]{5, 5, 7, 9, 9}, new byte[]{4, 4, 6, 8, 8}, new byte[]{5, 5, 7, 9, 9}};
    public static final byte[] expThresholds = {9, 21, 35, 75, 99};
    public static final byte[][] mpTable = {new byte[]{5, 5, 10, 10, 15}, new byte[]{5, 5, 10, 15, 15}, new byte[]{5, 5, 10, 10, 10}, new byte[]{5, 5, 10, 10, 15}, new byte[]{5, 5, 10, 15, 15}};
    public static final byte[] stageBonus = {0, 5, 5, 5, 6, 5, 4, 8, 7};
    public static final int[] damageTable = {0, 200, 180, 180, 180, 210, 220, 180, 180};
    public static final byte[] defenseTable = {32, 27, 24, 28, 19, 27, 25, 20, 24};
    public static final byte[] accuracyTable = {85, 63, 70, 68, 65, 70, 65, 60, 65};
    public static final byte[] levelCaps = {13, 22, 35, 52, 69};
    public byte kind;
    public byte stage;
    public short maxHp;
    public short hp;
    public byte level;
    public byte exp;
    public byte rank;
    public int posX;
    public int posY;
    public byte dir;
    public byte frame;
    public byte[] slots = new byte[4];
    public byte[] slotCounts = new byte[4];
    public int timer;
    public int tick;
    public byte weaponType;
    public boolean isNew = true;
    public byte actions = 0;
    public short power;
    public byte slotA;
    public byte slotB;
    public byte slotC;
    public byte palette = 0;
    public short score;
    public byte combo;
    public boolean dirty;
    public byte mapIndex;
    public int tally;

    public final byte getReach() {
        switch (this.weaponType) {
            case 0:
            case 3:
                return (byte) 8;
            case 1:
                return (byte) 10;
            case 2:
                return (byte) 12;
            default:
                return (byte) 0;
        }
    }

    public final byte getAttackBonus() {
        byte bonus = 0;
        switch (this.weaponType) {
            case 0:
            case 3:
                bonus = 4;
                break;
            case 1:
                bonus = 5;
                break;
            case 2:
                bonus = 7;
                break;
        }
        if (this.slots[2] == 20 || this.slots[3] == 20) {
            bonus = (byte) (bonus + 1);
        }
        return bonus;
    }

    public final int getBonus(int actionType) {
        int bonus = 1;
        if (!this.isNew) {
            if (this.kind == 0 || this.kind == 1) {
                bonus = 1 + 5;
            }
            for (int slot = 2; slot <= 3; slot++) {
                if (this.slots[slot] == 17 && this.slotCounts[slot] > 0) {
                    bonus += 5;
                }
                if (this.slots[slot] == 18 && this.slotCounts[slot] > 0) {
                    bonus += 3;
                }
            }
            bonus += ((this.maxHp - this.hp) * 10) / this.maxHp;
        }
        if (actionType == 5 && this.kind == 1) {
            bonus = 0;
        }
        return bonus;
    }

    public final byte[] buildSkillList() {
        byte[] skills = new byte[0];
        switch (this.kind) {
            case 0:
                skills = new byte[4];
                skills[0] = 9;
                skills[1] = 7;
                skills[2] = 8;
                skills[3] = 21;
                break;
            case 1:
                skills = new byte[3];
                skills[0] = 6;
                skills[1] = 13;
                skills[2] = 7;
                break;
            case 2:
                skills = new byte[3];
                skills[0] = 6;
                skills[1] = 18;
                skills[2] = 7;
                break;
            case 3:
                skills = new byte[3];
                skills[0] = 7;
                skills[1] = 13;
                skills[2] = 20;
                break;
            case 4:
                skills = new byte[3];
                skills[0] = 5;
                skills[1] = 8;
                skills[2] = 17;
                break;
            case 5:
                skills = new byte[3];
                skills[0] = 8;
                skills[1] = 11;
                skills[2] = 20;
                break;
            case 6:
                skills = new byte[3];
                skills[0] = 9;
                skills[1] = 8;
                skills[2] = 21;
                break;
            case 7:
                skills = new byte[3];
                skills[0] = 6;
                skills[1] = 8;
                skills[2] = 23;
                break;
            case 8:
                skills = new byte[3];
                skills[0] = 6;
                skills[1] = 18;
                skills[2] = 23;
                break;
        }
        int count = skills.length;
        for (int i = 2; i < this.slots.length; i++) {
            if (this.slots[i] != -1) {
                count--;
            }
        }
        if (this.slotA < 5) {
            count++;
        }
        if (this.slotB < 5) {
            count++;
        }
        if (this.slotC < 5) {
            count++;
        }
        byte[] result = new byte[count];
        int idx = 0;
        for (int si = 0; si < skills.length; si++) {
            boolean exists = true;
            for (int slot = 2; slot < this.slots.length; slot++) {
                if (this.slots[slot] == skills[si]) {
                    exists = false;
                }
            }
            if (exists) {
                result[idx] = skills[si];
                idx++;
            }
        }
        if (this.slotA < 5) {
            result[idx] = 24;
            idx++;
        }
        if (this.slotB < 5) {
            result[idx] = 25;
            idx++;
        }
        if (this.slotC < 5) {
            result[idx] = 26;
        }
        return result;
    }

    public final void drawStatus(ImageSheet painter, int action, int x, int y) {
        int bodyPart = 0;
        int weaponPart = -1;
        int len = TileMapRenderer.animTracks[this.mapIndex].length;
        for (int i = 0; i < len; i++) {
            if (TileMapRenderer.animTracks[this.mapIndex][i] == action) {
                bodyPart = TileMapRenderer.animSequences[this.mapIndex][i];
            }
            if (TileMapRenderer.animTracks[this.mapIndex][i] == action + 74) {
                weaponPart = TileMapRenderer.animSequences[this.mapIndex][i];
            }
        }
        if (hasMatchingSlot() && (this.mapIndex == 2 || this.mapIndex == 7)) {
            if (weaponPart != -1) {
                TileMapRenderer.drawActor(painter, true, weaponPart, x, y, this.palette);
            }
        }
        if (action == 35 || action == 36 || action == 37) {
            if (action == 35) {
                TileMapRenderer.drawActor(painter, true, 0, x, y, this.palette);
            } else if (action == 36) {
                TileMapRenderer.drawActor(painter, true, 1, x, y, this.palette);
            } else if (action == 37) {
                TileMapRenderer.drawActor(painter, true, 0, 1, x, y, this.palette);
            }
        } else {
            TileMapRenderer.drawActor(painter, true, 83, x, y, this.palette);
            if (action == 33 && this.mapIndex != 6) {
                TileMapRenderer.drawActor(painter, true, 14, x, y, this.palette);
            }
            TileMapRenderer.drawActor(painter, true, bodyPart, x, y, this.palette);
            if (hasMatchingSlot() && this.mapIndex != 2 && this.mapIndex != 7 && weaponPart != -1) {
                TileMapRenderer.drawActor(painter, true, weaponPart, x, y, this.palette);
            }
        }
    }

    public final boolean applyItem(int slot, boolean flag) {
        int bodyPart = 0;
        int weaponPart = -1;
        if (slot == 35 || slot == 36 || slot == 37) {
            if (slot == 35) {
                return TileMapRenderer.advanceActor(0, false);
            }
            if (slot != 36 && slot != 37) {
                return true;
            }
            return TileMapRenderer.advanceActor(1, false);
        }
        if (slot == 33 && this.mapIndex != 6) {
            TileMapRenderer.advanceActor(14, false);
        }
        int len = TileMapRenderer.animTracks[this.mapIndex].length;
        for (int i = 0; i < len; i++) {
            if (TileMapRenderer.animTracks[this.mapIndex][i] == slot) {
                bodyPart = TileMapRenderer.animSequences[this.mapIndex][i];
            }
            if (TileMapRenderer.animTracks[this.mapIndex][i] == slot + 74) {
                weaponPart = TileMapRenderer.animSequences[this.mapIndex][i];
            }
        }
        if (slot == 0 || slot == 11 || slot == 13) {
            switch (this.mapIndex) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    if (weaponPart != -1) {
                        TileMapRenderer.advanceActorWithRange(weaponPart, flag, 6, 2, 3);
                    }
                    return TileMapRenderer.advanceActorWithRange(bodyPart, flag, 6, 2, 3);
                case 1:
                    if (weaponPart != -1) {
                        TileMapRenderer.advanceActorWithRange(weaponPart, flag, 5, 0, 2);
                    }
                    return TileMapRenderer.advanceActorWithRange(bodyPart, flag, 5, 0, 2);
                case 7:
                    if (weaponPart != -1) {
                        TileMapRenderer.advanceActorWithRange(weaponPart, flag, 2, 3, 7);
                    }
                    return TileMapRenderer.advanceActorWithRange(bodyPart, flag, 2, 3, 7);
                case 9:
                    if (weaponPart != -1) {
                        TileMapRenderer.advanceActorWithRange(weaponPart, flag, 6, 3, 4);
                    }
                    return TileMapRenderer.advanceActorWithRange(bodyPart, flag, 6, 3, 4);
                default:
                    return true;
            }
        }
        if (weaponPart != -1) {
            TileMapRenderer.advanceActor(weaponPart, flag);
        }
        return TileMapRenderer.advanceActor(bodyPart, flag);
    }

    private boolean hasMatchingSlot() {
        boolean result = false;
        if (this.mapIndex == 5) {
            if (this.slots[2] == 8 || this.slots[3] == 8) {
                result = true;
            }
        } else {
            if (this.slots[2] != -1 && BattleScreen.WEAPON_TYPE[this.slots[2]] == 1) {
                result = true;
            }
            if (this.slots[3] != -1 && BattleScreen.WEAPON_TYPE[this.slots[3]] == 1) {
                result = true;
            }
        }
        return result;
    }

    public final boolean hasSkill(int skill) {
        boolean found = false;
        int len = TileMapRenderer.animTracks[this.mapIndex].length;
        for (int i = 0; i < len; i++) {
            if (TileMapRenderer.animTracks[this.mapIndex][i] == skill) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final void applySkill(int skill, boolean flag) {
        int bodyPart = -1;
        int weaponPart = -1;
        int len = TileMapRenderer.animTracks[this.mapIndex].length;
        for (int i = 0; i < len; i++) {
            if (TileMapRenderer.animTracks[this.mapIndex][i] == skill) {
                bodyPart = TileMapRenderer.animSequences[this.mapIndex][i];
            }
            if (TileMapRenderer.animTracks[this.mapIndex][i] == skill + 74) {
                weaponPart = TileMapRenderer.animSequences[this.mapIndex][i];
            }
        }
        TileMapRenderer.resetActor(bodyPart, flag);
        if (weaponPart != -1) {
            TileMapRenderer.resetActor(weaponPart, flag);
        }
    }
}
