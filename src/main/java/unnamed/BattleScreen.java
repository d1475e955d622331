package unnamed;

import data.GameText;

// This file holds part of the battle screen class: its constant tables, its state fields,
// the constructor that sets up the player units, and the screen lifecycle methods. The
// members below are declared in other parts and are used here:
//   private int cellIndex(int x, int y)
//   public static void startSearch()
public final class BattleScreen implements GameListener {
    public static final byte[] attackPenalty = new byte[]{0, 0, 0, 0, 0};
    public static final byte[][] dialogLines = new byte[][]{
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
    public static final byte[] ABILITY_SHORT_NAMES = new byte[]{
            -1, -1, -1, -1, -1, 20, 33, 30, 24, 26, 32, 26, 30, 27, -1, -1, -1, 36, 34, -1, 32, 33, -1, 35
    };
    public static final byte[] ABILITY_NAMES = new byte[]{
            3, 4, 3, 1, 2, 6, 7, 6, 5, 3, -1, 5, 3, 4, 9, -1, -1, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, 1, 0
    };
    public static final int[] WEAPON_DAMAGE = new int[]{
            13, 20, 115, 110, 28, 130, 169, 183, 150, 145, -1, 22, 28, 29, 200, -1, -1, 30, -1
    };
    public static final byte[] WEAPON_MULTIPLIER = new byte[]{
            8, 6, 1, 1, 4, 1, 1, 1, 1, 1, -1, 8, 5, 6, 1, -1, -1, 1, 1
    };
    public static final byte[] ammo = new byte[]{
            -1, 12, 12, -1, 12, 8, 2, 3, 4, -1, -1, 5, 5, 4, 6, -1, -1, 5, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static final byte[] WEAPON_ACCURACY = new byte[]{
            -10, -20, -20, 30, 0, 20, 10, 20, 0, 30, -1, -10, 0, -20, 30, 0, 0
    };
    public static final byte[] WEAPON_FLAGS = new byte[]{
            1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public static final byte[] WEAPON_TYPE = new byte[]{
            0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6
    };
    public static final byte[] WEAPON_BASE_NAME = new byte[]{
            1, 2, 2, 1, 1, 3, 4, 2, 1, 1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public static final byte[] WEAPON_LEVEL = new byte[]{
            2, 3, 4, 1, 1, 5, 6, 4, 3, 1, -1, 3, 1, 3, 3, 1, 1, 1, 1, 1
    };
    public static final byte[] defenseBonus = new byte[]{10, 8, 8, 9, 11, 10, 10, 12};
    public static final int[] ROW_POSITIONS = new int[]{50, 50, 80, 80, 140, 200, 300, 0};
    public static final byte[] rangeTable = new byte[]{5, 5, 5, 5, 7, 7, 9, 9};
    public GameManager host;
    public byte[] buffer;
    private int maxRange = 0;
    private int[][] distanceGrid = new int[8][8];
    public static boolean debugMode = false;
    public static boolean soundEnabled = false;
    private SpriteFont fontSmall = new SpriteFont((short) 21, Assets.fontSmallImage, (byte) 7, Assets.fontSmallWidths);
    private SpriteFont fontLarge = new SpriteFont((short) 22, Assets.fontLargeImage, (byte) 7, Assets.fontLargeWidths);
    private SpriteFont textFont = new SpriteFont((short) 24, Assets.textImage, (byte) 8, Assets.textWidths);
    private SpriteFont arrowFont = new SpriteFont((short) 23, Assets.arrowImage, (byte) 9, Assets.arrowWidths);
    private SpriteFont stageFont = new SpriteFont((short) 27, Assets.stageImage, (byte) 7, Assets.stageWidths);
    private SpriteFont headerRenderer = new SpriteFont((short) 28, Assets.headerImage, (byte) 5, Assets.headerWidths);
    private SpriteFont missionFont = new SpriteFont((short) 32, Assets.missionImage, (byte) 5, Assets.missionWidths);
    private SpriteFont hitFont;
    private SpriteFont fontBonus;
    public int pathIndex;
    public int lines2;
    private boolean upPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean downPressed;
    private boolean selectPressed;
    private boolean backPressed;
    private boolean confirmPressed;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean backQueued;
    public boolean done;
    public short lastKey;
    public int frameCounter;
    public int animFrame;
    public int animFrame2;
    public boolean active = true;
    public int cursorX;
    public int cursorY;
    public int menuIndex;
    public int blinkFrame;
    public int mapRows;
    public int mapCols;
    public int activeSlots;
    public boolean[] cleared = new boolean[8];
    public static int currentStage;
    public byte phase;
    public byte state;
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    public int[] moveOrigin = new int[2];
    public int[] moveTarget = new int[2];
    private byte activeType;
    private byte activeIndex;
    private Unit activeUnit;
    private byte activeWeapon;
    public byte actionType;
    public Unit attacker;
    public int attackX;
    public int targetIndex;
    private byte defenderWeapon;
    private int[] damageRolls = new int[12];
    private boolean[] mechActive;
    private boolean[] deployed;
    private byte[] shuffleOrder;
    private int funds;
    private static byte menuState;
    private int turnNumber = 1;
    private int cameraX;
    private String nameText = "      ";
    private byte[] cachedTypes;
    private short[] cellActions;
    private boolean[] blockedCells;
    private boolean[] tileVisible;
    public Unit[] playerUnits = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];
    public String message = "";
    public int pixelWidth;
    public int defeatCount;
    public int credits;
    public int repulsedEnemies;
    public int armorTotal;
    public byte[] armorValues = new byte[8];
    public int maxLevel;
    public byte effectId;
    public int playTime;
    public int rankScore;
    public int bonusPoints;
    public int animEnd;
    public int animStart;
    public boolean actionDone;
    public boolean actionTaken = false;
    public Unit[] actionLog = new Unit[12];
    public byte actionCount;
    public byte lastAction;
    public int[] hitOffsetX = new int[10];
    public int[] hitOffsetY = new int[10];
    public int actionCount2 = 0;
    public byte[] actionList = new byte[20];
    public byte[] animFrames = new byte[12];
    public byte[] animDelays = new byte[12];
    public int loadProgress;
    public int previousPhase = 2;
    public String[] lines;
    public int visibleRows;
    public byte messageDelay;
    public int scrollOffset;
    public int bonusLabelValue;
    public static boolean introPending;
    public static int bonusCount;
    public byte endingSlot;
    public byte excludedLabel;
    public boolean[] enemyAlive = new boolean[40];
    public int pendingSlot;
    public byte[] portraitIndexes = new byte[]{7, 6, 5, 8, -1, -1, -1, -1};

    public BattleScreen(GameManager p, Assets res) {
        this.host = p;
        this.hitFont = new SpriteFont((short) 123, Assets.arrowImage, (byte) 9, Assets.arrowWidths);
        this.hitFont.setSpacing(1);
        this.fontBonus = new SpriteFont((short) 124, Assets.textImage, (byte) 8, Assets.textWidths);
        this.arrowFont.setSpacing(1);
        this.mechActive = new boolean[]{true, true, true, true, true, false, false, false, false};
        this.deployed = new boolean[]{false, false, false, false, false, false, false, false, false};
        this.activeSlots = 0;
        this.cleared = new boolean[]{false, false, false, false, false, false, false, false};
        GameText.params[0] = this.nameText;
        this.excludedLabel = 1;
        this.funds = 50;
        this.credits = 0;
        this.repulsedEnemies = 0;
        this.armorTotal = 0;
        this.maxLevel = 0;
        currentStage = 0;
        this.playTime = 0;
        this.animFrame2 = 0;
        this.phase = (byte) 3;
        for (int i = 0; i < 9; i++) {
            this.playerUnits[i] = new Unit();
        }
        this.playerUnits[0].kind = (byte) 0;
        this.playerUnits[1].kind = (byte) 1;
        this.playerUnits[2].kind = (byte) 2;
        this.playerUnits[3].kind = (byte) 3;
        this.playerUnits[4].kind = (byte) 4;
        this.playerUnits[5].kind = (byte) 5;
        this.playerUnits[6].kind = (byte) 6;
        this.playerUnits[7].kind = (byte) 7;
        this.playerUnits[8].kind = (byte) 8;
        this.playerUnits[0].weaponType = (byte) 1;
        this.playerUnits[1].weaponType = (byte) 0;
        this.playerUnits[2].weaponType = (byte) 0;
        this.playerUnits[3].weaponType = (byte) 3;
        this.playerUnits[4].weaponType = (byte) 1;
        this.playerUnits[5].weaponType = (byte) 1;
        this.playerUnits[6].weaponType = (byte) 1;
        this.playerUnits[7].weaponType = (byte) 2;
        this.playerUnits[8].weaponType = (byte) 2;
        for (int i2 = 0; i2 < 9; i2++) {
            Unit u = this.playerUnits[i2];
            switch (u.weaponType) {
                case 0:
                    u.maxHp = 400;
                    u.slots[0] = (byte) 0;
                    u.slots[1] = (byte) 2;
                    u.rank = 30;
                    u.exp = 10;
                    if (u.kind == 1) {
                        u.mapIndex = (byte) 7;
                        break;
                    } else {
                        u.mapIndex = (byte) 1;
                        break;
                    }
                case 1:
                    u.maxHp = 300;
                    u.slots[0] = (byte) 0;
                    u.slots[1] = (byte) 1;
                    u.rank = 20;
                    u.exp = 25;
                    if (u.kind == 6) {
                        u.slots[1] = (byte) 3;
                    }
                    switch (u.kind) {
                        case 0:
                            u.mapIndex = (byte) 3;
                            break;
                        case 4:
                        case 5:
                            u.mapIndex = (byte) 4;
                            break;
                        case 6:
                            u.mapIndex = (byte) 5;
                            break;
                    }
                    break;
                case 2:
                    u.maxHp = 200;
                    u.slots[0] = (byte) 0;
                    u.slots[1] = (byte) 1;
                    u.rank = 10;
                    u.exp = 50;
                    u.mapIndex = (byte) 6;
                    break;
                case 3:
                    u.maxHp = 240;
                    u.slots[0] = (byte) 0;
                    u.slots[1] = (byte) 17;
                    u.rank = 5;
                    u.exp = 15;
                    u.mapIndex = (byte) 1;
                    break;
            }
            u.hp = u.maxHp;
            u.slotA = 0;
            u.slotB = 0;
            u.slotC = 0;
            u.actions = 0;
            u.power = 0;
            u.slots[2] = (byte) -1;
            u.slots[3] = (byte) -1;
            for (int si = 0; si < 4; si++) {
                byte wi = u.slots[si];
                u.slotCounts[si] = wi != -1 ? BattleScreen.ammo[wi] : (byte) -1;
            }
            u.level = u.getReach();
            u.tally = (byte) 31;
        }
        this.lastKey = -1;
        this.cursorY = 0;
        this.cursorX = 0;
        this.activeUnit = this.playerUnits[0];
        this.blockedCells = new boolean[this.mapCols * this.mapRows];
        for (int ty = 0; ty < this.mapRows; ty++) {
            for (int tx = 0; tx < this.mapCols; tx++) {
                this.blockedCells[cellIndex(tx, ty)] = false;
            }
        }
        this.tileVisible = new boolean[this.mapCols * this.mapRows];
        this.shuffleOrder = new byte[9];
        for (int i3 = 0; i3 < 9; i3++) {
            this.shuffleOrder[i3] = (byte) i3;
        }
    }

    public final void onShow() {
        this.loadProgress = 0;
        this.active = true;
        switch (this.host.getState()) {
            case 0:
                SoundPlayer.stopSound();
                return;
            case 1:
            default:
                return;
            case 2:
                if (this.state == 4) {
                    SoundPlayer.play(7, false);
                } else {
                    startSearch();
                }
                this.host.setState((byte) 0);
                return;
        }
    }

    public final void onHide() {

        SoundPlayer.stopSound();

        if ((this.state == 0 || menuState == 1) && this.phase == 0) {
            this.host.setState((byte) 1);
            this.host.setScreen((byte) 6);
        }
    }

    public final void onPause() {

        this.active = true;
    }

    private void returnToMenu() {
        this.host.setState((byte) 1);
        this.host.setScreen((byte) 3);
    }
}
