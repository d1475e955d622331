/*
 * Holds one combat unit's state (stats, upgrade levels, equipment slots, grid cell, AI goals)
 * along with static balance tables for upgrades and specials. The methods derive values from
 * unitClass, kind and slots: action points, movement steps, AI target priority and the shop offer
 * list. The animation methods share one lookup: the mech model's animTracks row is searched for
 * the animation id (body) and id+74 (weapon), and the matching animSequences entries are the
 * TileMapRenderer actors that startAnimation resets, advanceAnimation steps and drawAnimation
 * draws, so all three expect the same animation id for one sequence.
 */
package unnamed;

public final class Unit {
    /**
     * The five-entry price arrays match the level cap of 5 checked in buildShopList; the
     * nine-entry arrays below have the same count as the kind values 0 to 8 handled there.
     */
    public static final byte[][] moveCosts = {new byte[]{1, 1, 1, 12, 1}, new byte[]{1, 1, 2, 12, 1}, new byte[]{1, 1, 1, 1, 1}, new byte[]{1, 1, 1, 12, 1}, new byte[]{1, 1, 1, 1, 1}};
    public static final byte[][] hpGains = {new byte[]{30, 30, 30, 30, 30}, new byte[]{20, 20, 20, 20, 20}, new byte[]{40, 40, 40, 40, 40}, new byte[]{24, 24, 24, 24, 24}, new byte[]{40, 40, 40, 40, 40}};
    public static final byte[] hpPrices = {6, 14, 28, 45, 65};
    public static final byte[][] attackGains = {new byte[]{5, 5, 7, 9, 9}, new byte[]{4, 4, 6, 8, 8}, new byte[]{5, 5, 7, 9, 9}, new byte[]{4, 4, 6, 8, 8}, new byte[]{5, 5, 7, 9, 9}};
    public static final byte[] attackPrices = {9, 21, 35, 75, 99};
    public static final byte[][] speedGains = {new byte[]{5, 5, 10, 10, 15}, new byte[]{5, 5, 10, 15, 15}, new byte[]{5, 5, 10, 10, 10}, new byte[]{5, 5, 10, 10, 15}, new byte[]{5, 5, 10, 15, 15}};
    public static final byte[] specialApCosts = {0, 5, 5, 5, 6, 5, 4, 8, 7};
    public static final int[] specialDamages = {0, 200, 180, 180, 180, 210, 220, 180, 180};
    public static final byte[] pilotAges = {32, 27, 24, 28, 19, 27, 25, 20, 24};
    public static final byte[] pilotHeights = {85, 63, 70, 68, 65, 70, 65, 60, 65};
    public static final byte[] speedPrices = {13, 22, 35, 52, 69};
    public byte kind;
    public byte engageRange;
    public short maxHp;
    public short hp;
    public byte ap;
    public byte speed;
    public byte attack;
    public int goalX;
    public int goalY;
    public byte wakeGroup;
    public byte aiMode;
    /**
     * Slots 2 and 3 are the ones checked for bought items, with -1 meaning empty; slotAmmo holds a
     * matching count for each slot.
     */
    public byte[] slots = new byte[4];
    public byte[] slotAmmo = new byte[4];
    public int cellX;
    public int cellY;
    public byte unitClass;
    /**
     * Starts true; getTargetPriority gives a unit that is out of play base priority 1 with no
     * bonuses.
     */
    public boolean outOfPlay = true;
    public byte actions = 0;
    public short morale;
    public byte hpLevel;
    public byte attackLevel;
    public byte speedLevel;
    public byte facing = 0;
    public short spReward;
    public byte wave;
    public boolean specialUsed;
    public byte mechModel;
    public int animation;

    /**
     * Any unitClass outside 0 to 3 gets 0 AP.
     */
    public final byte getMaxAp() {
        switch (this.unitClass) {
            case 0:
            case 3:
                return 8;
            case 1:
                return 10;
            case 2:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * Item 20 in slot 2 or 3 adds one step, e.g. class 1 goes from 5 to 6.
     */
    public final byte getMoveSteps() {
        byte steps = 0;
        switch (this.unitClass) {
            case 0:
            case 3:
                steps = 4;
                break;
            case 1:
                steps = 5;
                break;
            case 2:
                steps = 7;
                break;
        }
        if (this.slots[2] == 20 || this.slots[3] == 20) {
            steps = (byte) (steps + 1);
        }
        return steps;
    }

    /**
     * Kinds 0 and 1 start at 6, others at 1; each of slots 2 and 3 adds 5 for item 17 or 3 for
     * item 18 while its ammo is above zero; missing hp adds up to 10, rounded down. E.g. kind 0 at
     * 30 of 100 hp with item 17 loaded: 6 + 5 + 7 = 18. maxHp must be non-zero for a unit in play.
     */
    public final int getTargetPriority(int stage) {
        int priority = 1;
        if (!this.outOfPlay) {
            if (this.kind == 0 || this.kind == 1) {
                priority = 1 + 5;
            }
            for (int slot = 2; slot <= 3; slot++) {
                if (this.slots[slot] == 17 && this.slotAmmo[slot] > 0) {
                    priority += 5;
                }
                if (this.slots[slot] == 18 && this.slotAmmo[slot] > 0) {
                    priority += 3;
                }
            }
            priority += ((this.maxHp - this.hp) * 10) / this.maxHp;
        }
        // In stage 5 a kind 1 unit is given priority 0 whatever its state.
        if (stage == 5 && this.kind == 1) {
            priority = 0;
        }
        return priority;
    }

    /**
     * Offers the kind's items not already held in slots 2 and 3, followed by upgrade entries 24,
     * 25 and 26 for hp, attack and speed while each level is below 5.
     */
    public final byte[] buildShopList() {
        byte[] pilotItems = new byte[0];
        switch (this.kind) {
            case 0:
                pilotItems = new byte[4];
                pilotItems[0] = 9;
                pilotItems[1] = 7;
                pilotItems[2] = 8;
                pilotItems[3] = 21;
                break;
            case 1:
                pilotItems = new byte[3];
                pilotItems[0] = 6;
                pilotItems[1] = 13;
                pilotItems[2] = 7;
                break;
            case 2:
                pilotItems = new byte[3];
                pilotItems[0] = 6;
                pilotItems[1] = 18;
                pilotItems[2] = 7;
                break;
            case 3:
                pilotItems = new byte[3];
                pilotItems[0] = 7;
                pilotItems[1] = 13;
                pilotItems[2] = 20;
                break;
            case 4:
                pilotItems = new byte[3];
                pilotItems[0] = 5;
                pilotItems[1] = 8;
                pilotItems[2] = 17;
                break;
            case 5:
                pilotItems = new byte[3];
                pilotItems[0] = 8;
                pilotItems[1] = 11;
                pilotItems[2] = 20;
                break;
            case 6:
                pilotItems = new byte[3];
                pilotItems[0] = 9;
                pilotItems[1] = 8;
                pilotItems[2] = 21;
                break;
            case 7:
                pilotItems = new byte[3];
                pilotItems[0] = 6;
                pilotItems[1] = 8;
                pilotItems[2] = 23;
                break;
            case 8:
                pilotItems = new byte[3];
                pilotItems[0] = 6;
                pilotItems[1] = 18;
                pilotItems[2] = 23;
                break;
        }
        // Sizing assumes each non-empty slot 2 or 3 holds a distinct item from this kind's list,
        // e.g. kind 1 holding item 13 with slot 3 empty and all levels below 5 gives 3 - 1 + 3 = 5
        // entries: 6, 7, 24, 25, 26.
        int count = pilotItems.length;
        for (int i = 2; i < this.slots.length; i++) {
            if (this.slots[i] != -1) {
                count--;
            }
        }
        if (this.hpLevel < 5) {
            count++;
        }
        if (this.attackLevel < 5) {
            count++;
        }
        if (this.speedLevel < 5) {
            count++;
        }
        byte[] result = new byte[count];
        int idx = 0;
        for (int si = 0; si < pilotItems.length; si++) {
            boolean available = true;
            for (int slot = 2; slot < this.slots.length; slot++) {
                if (this.slots[slot] == pilotItems[si]) {
                    available = false;
                }
            }
            if (available) {
                result[idx] = pilotItems[si];
                idx++;
            }
        }
        if (this.hpLevel < 5) {
            result[idx] = 24;
            idx++;
        }
        if (this.attackLevel < 5) {
            result[idx] = 25;
            idx++;
        }
        if (this.speedLevel < 5) {
            result[idx] = 26;
        }
        return result;
    }

    /**
     * Looks up the body and weapon actors for the animation (body 0 if none is found), then draws
     * in order: for models 2 and 7 the weapon goes first, under everything; otherwise actor 83,
     * actor 14 for animation 33 except on model 6, the body, and last the weapon. Animations 35 to
     * 37 skip the model's tracks and draw fixed actors, with 37 using a different drawActor
     * overload.
     */
    public final void drawAnimation(ImageSheet painter, int animation, int x, int y) {
        int bodyPart = 0;
        int weaponPart = -1;
        int len = TileMapRenderer.animTracks[this.mechModel].length;
        for (int i = 0; i < len; i++) {
            if (TileMapRenderer.animTracks[this.mechModel][i] == animation) {
                bodyPart = TileMapRenderer.animSequences[this.mechModel][i];
            }
            // Weapon tracks are stored under the animation id plus 74.
            if (TileMapRenderer.animTracks[this.mechModel][i] == animation + 74) {
                weaponPart = TileMapRenderer.animSequences[this.mechModel][i];
            }
        }
        if (showsWeapon() && (this.mechModel == 2 || this.mechModel == 7)) {
            if (weaponPart != -1) {
                TileMapRenderer.drawActor(painter, true, weaponPart, x, y, this.facing);
            }
        }
        if (animation == 35 || animation == 36 || animation == 37) {
            if (animation == 35) {
                TileMapRenderer.drawActor(painter, true, 0, x, y, this.facing);
            } else if (animation == 36) {
                TileMapRenderer.drawActor(painter, true, 1, x, y, this.facing);
            } else if (animation == 37) {
                TileMapRenderer.drawActor(painter, true, 0, 1, x, y, this.facing);
            }
        } else {
            TileMapRenderer.drawActor(painter, true, 83, x, y, this.facing);
            if (animation == 33 && this.mechModel != 6) {
                TileMapRenderer.drawActor(painter, true, 14, x, y, this.facing);
            }
            TileMapRenderer.drawActor(painter, true, bodyPart, x, y, this.facing);
            if (showsWeapon() && this.mechModel != 2 && this.mechModel != 7 && weaponPart != -1) {
                TileMapRenderer.drawActor(painter, true, weaponPart, x, y, this.facing);
            }
        }
    }

    /**
     * Steps the same actors that drawAnimation draws and returns TileMapRenderer's result for the
     * body, or for the fixed actor in animations 35 to 37; results for the weapon and actor 14 are
     * ignored.
     */
    public final boolean advanceAnimation(int animation, boolean reverse) {
        int bodyPart = 0;
        int weaponPart = -1;
        if (animation == 35 || animation == 36 || animation == 37) {
            if (animation == 35) {
                return TileMapRenderer.advanceActor(0, false);
            }
            if (animation != 36 && animation != 37) {
                return true;
            }
            return TileMapRenderer.advanceActor(1, false);
        }
        // Keeps actor 14 in step with the extra layer drawAnimation adds for animation 33.
        if (animation == 33 && this.mechModel != 6) {
            TileMapRenderer.advanceActor(14, false);
        }
        int len = TileMapRenderer.animTracks[this.mechModel].length;
        for (int i = 0; i < len; i++) {
            if (TileMapRenderer.animTracks[this.mechModel][i] == animation) {
                bodyPart = TileMapRenderer.animSequences[this.mechModel][i];
            }
            if (TileMapRenderer.animTracks[this.mechModel][i] == animation + 74) {
                weaponPart = TileMapRenderer.animSequences[this.mechModel][i];
            }
        }
        // Animations 0, 11 and 13 pass a fixed set of three range values per model to
        // advanceActorWithRange; model values without an entry return true without stepping
        // anything.
        if (animation == 0 || animation == 11 || animation == 13) {
            switch (this.mechModel) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    if (weaponPart != -1) {
                        TileMapRenderer.advanceActorWithRange(weaponPart, reverse, 6, 2, 3);
                    }
                    return TileMapRenderer.advanceActorWithRange(bodyPart, reverse, 6, 2, 3);
                case 1:
                    if (weaponPart != -1) {
                        TileMapRenderer.advanceActorWithRange(weaponPart, reverse, 5, 0, 2);
                    }
                    return TileMapRenderer.advanceActorWithRange(bodyPart, reverse, 5, 0, 2);
                case 7:
                    if (weaponPart != -1) {
                        TileMapRenderer.advanceActorWithRange(weaponPart, reverse, 2, 3, 7);
                    }
                    return TileMapRenderer.advanceActorWithRange(bodyPart, reverse, 2, 3, 7);
                case 9:
                    if (weaponPart != -1) {
                        TileMapRenderer.advanceActorWithRange(weaponPart, reverse, 6, 3, 4);
                    }
                    return TileMapRenderer.advanceActorWithRange(bodyPart, reverse, 6, 3, 4);
                default:
                    return true;
            }
        }
        if (weaponPart != -1) {
            TileMapRenderer.advanceActor(weaponPart, reverse);
        }
        return TileMapRenderer.advanceActor(bodyPart, reverse);
    }

    /**
     * Model 5 shows a weapon only while item 8 is in slot 2 or 3; other models show one when
     * either slot holds an item whose BattleScreen.WEAPON_TYPE is 1.
     */
    private boolean showsWeapon() {
        boolean result = false;
        if (this.mechModel == 5) {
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

    /**
     * Checks body tracks only; a weapon track matches only when asked for by its id+74 value.
     */
    public final boolean hasAnimation(int animation) {
        boolean found = false;
        int len = TileMapRenderer.animTracks[this.mechModel].length;
        for (int i = 0; i < len; i++) {
            if (TileMapRenderer.animTracks[this.mechModel][i] == animation) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * bodyPart stays -1 when the model has no track for this id and is still passed to resetActor,
     * unlike the 0 default used by drawAnimation and advanceAnimation.
     */
    public final void startAnimation(int animation, boolean reverse) {
        int bodyPart = -1;
        int weaponPart = -1;
        int len = TileMapRenderer.animTracks[this.mechModel].length;
        for (int i = 0; i < len; i++) {
            if (TileMapRenderer.animTracks[this.mechModel][i] == animation) {
                bodyPart = TileMapRenderer.animSequences[this.mechModel][i];
            }
            if (TileMapRenderer.animTracks[this.mechModel][i] == animation + 74) {
                weaponPart = TileMapRenderer.animSequences[this.mechModel][i];
            }
        }
        TileMapRenderer.resetActor(bodyPart, reverse);
        if (weaponPart != -1) {
            TileMapRenderer.resetActor(weaponPart, reverse);
        }
    }
}
