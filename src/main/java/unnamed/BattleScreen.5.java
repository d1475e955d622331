package unnamed;

public final class BattleScreen implements GameListener {
    public static final byte[] skillCosts;
    public static final byte[] skillPowers;
    public static final byte[] skillUses;
    public static final byte[] skillRanges;
    public static final byte[] skillTargets;
    public static final byte[] skillTypes;
    public static final byte[] skillIcons;
    public static final int[] skillEffects;
    // Number of party members required for each stage.
    public static final byte[] partySizes;
    public GameHost host;
    public byte[] saveData;
    public static boolean soundEnabled;
    private SpriteFont textFont = new SpriteFont((short) 24, Assets.fontImage, (byte) 8, Assets.fontGlyphs);
    private boolean up;
    private boolean left;
    private boolean right;
    private boolean down;
    private boolean select;
    private boolean back;
    private boolean confirm;
    private boolean cancel;
    private boolean prevTab;
    private boolean nextTab;
    public short keyRepeat;
    public int tick;
    public boolean active = true;
    public int cursorX;
    public int cursorY;
    public int offsetX;
    public int offsetY;
    public int frame;
    public int stageProgress;
    public boolean[] stageCleared = new boolean[8];
    public static int currentStage;
    public byte state;
    private Unit selectedUnit;
    private byte selectedSkill;
    private boolean[] unitAvailable;
    private boolean[] unitSelected;
    private int points;
    private String playerName = "      ";
    private byte[] skillList;
    public Unit[] playerUnits = new Unit[9];
    public String[] lines;
    public int visibleLines;
    public byte messageDelay;
    public int scrollOffset;
    public int pendingSlot;

    private void updateMenu() {
        if (this.state == 11) {
            if (this.advanceText() || this.cancel) {
                this.active = true;
                this.state = 12;
                this.cursorY = 0;
                this.cursorX = 0;
                this.cancel = false;
            }
        } else if (this.state == 12) {
            if (this.cursorY == 0) {
                char letter = this.playerName.charAt(this.cursorX);
                this.tick = (this.tick + 1) % 1000;
                if (this.up) {
                    --this.cursorX;
                    if (this.cursorX < 0) {
                        this.cursorX = 0;
                    }
                    this.up = false;
                } else if (this.down) {
                    boolean unavailable = true;
                    char previousLetter = this.playerName.charAt(this.cursorX);
                    this.cursorX++;
                    if (this.cursorX > 5) {
                        this.cursorX = 5;
                    }
                    for (int cursorX = this.cursorX; cursorX < 5; ++cursorX) {
                        if (this.playerName.charAt(cursorX) != ' ') {
                            unavailable = false;
                        }
                    }
                    // Moving onto a blank tail repeats the previous letter.
                    if (unavailable) {
                        letter = previousLetter;
                    } else {
                        letter = this.playerName.charAt(this.cursorX);
                    }
                } else if (this.right) {
                    if (this.keyRepeat == 0 || this.keyRepeat >= 4) {
                        letter = ((letter == ' ') ? 'a' : ((letter == 'z') ? 'A' : ((letter == 'Z') ? ' ' : ((char) (letter + 1)))));
                    }
                    if (this.keyRepeat < 4) {
                        ++this.keyRepeat;
                    }
                } else if (this.left) {
                    if (this.keyRepeat == 0 || this.keyRepeat >= 4) {
                        letter = ((letter == ' ') ? 'Z' : ((letter == 'A') ? 'z' : ((letter == 'a') ? ' ' : ((char) (letter - 1)))));
                    }
                    if (this.keyRepeat < 4) {
                        ++this.keyRepeat;
                    }
                } else if (this.select || this.confirm) {
                    boolean hasLetter = false;
                    int cursorX = 0;
                    if (cursorX < this.playerName.length()) {
                        while (true) {
                            if (this.playerName.charAt(cursorX) != ' ') {
                                hasLetter = true;
                            }
                            ++cursorX;
                            if (cursorX >= this.playerName.length()) {
                                break;
                            }
                        }
                    }
                    if (hasLetter) {
                        this.confirm = false;
                        this.select = false;
                        this.cursorY = 1;
                    }
                } else if (this.cancel) {
                    this.playerName = "      ";
                    this.cursorX = 0;
                }
                if (this.right || this.left || this.down) {
                    this.down = false;
                    if (this.cursorX != 5) {
                        this.playerName = new StringBuffer().append(this.playerName.substring(0, this.cursorX)).append(letter).append(this.playerName.substring(this.cursorX + 1)).toString();
                    } else {
                        this.playerName = new StringBuffer().append(this.playerName.substring(0, this.cursorX)).append(letter).toString();
                    }
                }
            } else if (this.cursorY == 1) {
                if (!this.select && !this.confirm) {
                    if (this.back || this.cancel) {
                        this.cancel = false;
                        this.back = false;
                        this.cursorY = 0;
                    }
                } else {
                    this.active = true;
                    this.confirm = false;
                    this.select = false;
                    SoundPlayer.play(7, false);
                    this.scrollOffset = 0;
                    this.visibleLines = 4;
                    this.state = 4;
                    this.cursorX = 0;
                    this.lines = this.textFont.wrapText(data.GameText.stageDescriptions[this.cursorX].toCharArray(), 78);
                    // Strip trailing blanks from the entered name.
                    for (int cursorX = 5; cursorX >= 0; --cursorX) {
                        if (this.playerName.charAt(cursorX) != ' ') {
                            break;
                        }
                        this.playerName = this.playerName.substring(0, cursorX);
                    }
                    data.GameText.characterNames[0] = this.playerName;
                }
            }
        } else if (this.state == 7) {
            if (this.advanceText()) {
                this.state = 9;
                this.active = true;
            }
        } else if (this.state == 8) {
            if (this.advanceText()) {
                this.state = 10;
                this.visibleLines = 12;
                this.lines = this.splitText("Publisher & Developer: Examplesoft \n\nGame Development:\nAlex Moss, Ben Reed, Cal Hart, Dana Lowe\n\nGraphic Design: \nEli Ford, Finn Hale, Gus Park\n\nMusic: \nHal and Ivo\n\nScript:\nJane Rowe\n\n\n\n\n\n\n\nThank You for Playing.\n\nExamplesoft ( c ) 2007.",
                        116, this.textFont);
                this.active = true;
            }
        } else if (this.state == 9) {
            if (this.select) {
                this.tick = (this.tick + 1) % 1000;
                this.select = false;
                this.state = 10;
                this.visibleLines = 12;
                this.lines = this.splitText("Publisher & Developer: Examplesoft \n\nGame Development:\nAlex Moss, Ben Reed, Cal Hart, Dana Lowe\n\nGraphic Design: \nEli Ford, Finn Hale, Gus Park\n\nMusic: \nHal and Ivo\n\nScript:\nJane Rowe\n\n\n\n\n\n\n\nThank You for Playing.\n\nExamplesoft ( c ) 2007.",
                        116, this.textFont);
                this.active = true;
            }
        } else if (this.state == 10) {
            if (this.advanceText()) {
                this.host.setState((byte) 0);
                this.host.setScreen((byte) 3);
                this.active = true;
            }
        } else if (this.state == 4) {
            this.tick = (this.tick + 1) % 1000;
            this.updateStageSelect();
            int currentSelection = this.cursorX;
            if (this.up) {
                if (this.stageProgress <= 3) {
                    boolean shouldContinue = true;
                    while (shouldContinue) {
                        --this.cursorX;
                        if (this.cursorX < 0) {
                            this.cursorX = 3;
                        }
                        shouldContinue = this.stageCleared[this.cursorX];
                    }
                }
                if (this.cursorX != currentSelection) {
                    this.lines = this.textFont.wrapText(data.GameText.stageDescriptions[this.cursorX].toCharArray(), 78);
                    this.visibleLines = 4;
                    this.scrollOffset = 0;
                }
                this.up = false;
            } else if (this.down) {
                if (this.stageProgress <= 3) {
                    boolean shouldContinue = true;
                    while (shouldContinue) {
                        this.cursorX = (this.cursorX + 1) % 4;
                        shouldContinue = this.stageCleared[this.cursorX];
                    }
                }
                if (this.cursorX != currentSelection) {
                    this.lines = this.textFont.wrapText(data.GameText.stageDescriptions[this.cursorX].toCharArray(), 78);
                    this.visibleLines = 4;
                    this.scrollOffset = 0;
                }
                this.down = false;
            } else if (this.select || this.confirm) {
                int targetStage = -1;
                if (!this.stageCleared[this.cursorX] && (this.stageProgress <= 3 ? this.cursorX <= 3 : this.cursorX == this.stageProgress)) {
                    targetStage = this.cursorX;
                }
                if (targetStage != -1) {
                    currentStage = targetStage;
                    SoundPlayer.play(5, false);
                    this.scrollOffset = 0;
                    this.state = 0;
                    this.active = true;
                    this.cursorY = 0;
                    this.cursorX = 0;
                }
                this.confirm = false;
                this.select = false;
            } else if (this.cancel) {
                this.leaveStageSelect();
                this.cancel = false;
            }
        } else if (this.cancel && this.cursorY == 0 && (this.state == 1 || this.state == 0 || this.state == 2 || this.state == 3)) {
            SoundPlayer.play(7, false);
            this.state = 4;
            this.cursorX = currentStage;
            this.lines = this.textFont.wrapText(data.GameText.stageDescriptions[this.cursorX].toCharArray(), 78);
            this.cancel = false;
            this.active = true;
        } else {
            this.tick = (this.tick + 1) % 1000;

            boolean previousUnitTrigger = false;
            if (this.cursorY == 0 && (this.up || this.prevTab)) {
                previousUnitTrigger = true;
            } else if ((this.state == 3 || this.state == 0) && this.prevTab) {
                previousUnitTrigger = true;
            } else if ((this.state == 1 || this.state == 2) && this.cursorY == 1 && this.prevTab) {
                previousUnitTrigger = true;
            }
            if (previousUnitTrigger) {
                this.cursorY = 0;
                this.cursorX = 0;
                --this.state;
                if (this.state < 0) {
                    this.state = 3;
                }
                this.selectedUnit = this.playerUnits[0];
                this.selectedSkill = this.selectedUnit.buildSkillList()[0];
                this.up = false;
                this.prevTab = false;
            }
            boolean nextUnitTrigger = false;
            if (this.cursorY == 0 && (this.down || this.nextTab)) {
                nextUnitTrigger = true;
            } else if ((this.state == 3 || this.state == 0) && this.nextTab) {
                nextUnitTrigger = true;
            } else if ((this.state == 1 || this.state == 2) && this.cursorY == 1 && this.nextTab) {
                nextUnitTrigger = true;
            }
            if (nextUnitTrigger) {
                this.cursorY = 0;
                this.cursorX = 0;
                this.state = (byte) ((this.state + 1) % 4);
                this.selectedUnit = this.playerUnits[0];
                this.selectedSkill = this.selectedUnit.buildSkillList()[0];
                this.down = false;
                this.nextTab = false;
            }
            if (this.cursorY == 0 && (this.select || this.confirm)) {
                this.cursorY = 1;
                this.cursorX = 0;
                this.select = false;
                this.confirm = false;
            }

            if (this.state == 0) {
                this.tick = (this.tick + 1) % 100;
                if (this.right && this.cursorY < 1) {
                    ++this.cursorY;
                    this.scrollOffset = 0;
                    this.right = false;
                } else if (this.left && this.cursorY > 0 && this.scrollOffset == 0) {
                    --this.cursorY;
                    this.left = false;
                } else if (this.back || this.cancel) {
                    this.scrollOffset = 0;
                    this.cursorY = 0;
                    this.cancel = false;
                    this.back = false;
                } else if (this.cursorY == 1) {
                    if (this.left) {
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                        this.left = false;
                    } else if (this.right) {
                        if (this.scrollOffset < 1) {
                            ++this.scrollOffset;
                        }
                        this.right = false;
                    } else if (this.up) {
                        this.cursorX = this.nextUnit(this.cursorX, false, false);
                        this.selectedUnit = this.playerUnits[this.cursorX];
                        this.up = false;
                    } else if (this.down) {
                        this.cursorX = this.nextUnit(this.cursorX, false, true);
                        this.selectedUnit = this.playerUnits[this.cursorX];
                        this.down = false;
                    }
                }
            } else if (this.state == 1) {
                if (this.right && this.cursorY < 5) {
                    ++this.cursorY;
                    this.right = false;
                } else if (this.left && this.cursorY > 0) {
                    --this.cursorY;
                    this.left = false;
                } else if (this.back || this.cancel) {
                    if (this.cursorY == 1) {
                        this.cursorY = 0;
                    } else if (this.cursorY > 1) {
                        this.cursorY = 1;
                    }
                    this.cancel = false;
                    this.back = false;
                } else if (this.cursorY == 1 && (this.select || this.confirm)) {
                    this.confirm = false;
                    this.select = false;
                    this.cursorY = 2;
                } else if ((this.cursorY == 1 && this.up) || (this.cursorY >= 2 && this.prevTab)) {
                    this.cursorX = this.nextUnit(this.cursorX, false, false);
                    this.selectedUnit = this.playerUnits[this.cursorX];
                    this.up = false;
                    this.prevTab = false;
                } else if ((this.cursorY == 1 && this.down) || (this.cursorY >= 2 && this.nextTab)) {
                    this.cursorX = this.nextUnit(this.cursorX, false, true);
                    this.selectedUnit = this.playerUnits[this.cursorX];
                    this.down = false;
                    this.nextTab = false;
                }
                if (this.cursorY >= 2) {
                    this.selectedSkill = this.selectedUnit.slots[this.cursorY - 2];
                }
            } else if (this.state == 2) {
                if (this.right && this.cursorY < 2) {
                    ++this.cursorY;
                    this.right = false;
                    return;
                }
                if (this.left && this.cursorY > 0) {
                    --this.cursorY;
                    this.left = false;
                    return;
                }
                if (this.back || this.cancel) {
                    if (this.cursorY == 1) {
                        this.cursorY = 0;
                    } else if (this.cursorY > 1) {
                        this.cursorY = 1;
                    }
                    this.cancel = false;
                    this.back = false;
                    return;
                }
                if (this.cursorY == 1 && (this.select || this.confirm)) {
                    this.confirm = false;
                    this.select = false;
                    this.cursorY = 2;
                    return;
                }
                if ((this.cursorY == 1 && this.up) || (this.cursorY >= 2 && this.prevTab)) {
                    this.cursorX = this.nextUnit(this.cursorX, false, false);
                    this.selectedUnit = this.playerUnits[this.cursorX];
                    this.selectedSkill = this.selectedUnit.buildSkillList()[0];
                    this.up = false;
                    this.prevTab = false;
                    return;
                }
                if ((this.cursorY == 1 && this.down) || (this.cursorY >= 2 && this.nextTab)) {
                    this.cursorX = this.nextUnit(this.cursorX, false, true);
                    this.selectedUnit = this.playerUnits[this.cursorX];
                    this.selectedSkill = this.selectedUnit.buildSkillList()[0];
                    this.down = false;
                    this.nextTab = false;
                    return;
                }
                if (this.cursorY != 2) {
                    return;
                }
                if (this.up || this.down) {
                    byte[] skills = this.selectedUnit.buildSkillList();
                    int skillIndex = 0;
                    int count = skills.length;
                    for (int index = 0; index < count; ++index) {
                        if (skills[index] == this.selectedSkill) {
                            skillIndex = index;
                            break;
                        }
                    }
                    if (this.up) {
                        --skillIndex;
                        if (skillIndex < 0) {
                            skillIndex = count - 1;
                        }
                    }
                    if (this.down) {
                        skillIndex = (skillIndex + 1) % count;
                    }
                    this.selectedSkill = skills[skillIndex];
                    this.up = false;
                    this.down = false;
                    return;
                }
                if (this.select || this.confirm) {
                    int skillCount = this.selectedUnit.buildSkillList().length;
                    // Skills 24 to 26 are stat upgrades bought directly; others go to a slot.
                    if (this.selectedSkill == 24) {
                        if (this.points >= Unit.levelCaps[this.selectedUnit.slotA]) {
                            this.selectedUnit.maxHp += Unit.hpTable[this.selectedUnit.weaponType][this.selectedUnit.slotA];
                            this.selectedUnit.hp += Unit.hpTable[this.selectedUnit.weaponType][this.selectedUnit.slotA];
                            this.points -= Unit.levelCaps[this.selectedUnit.slotA];
                            ++this.selectedUnit.slotA;
                        }
                    } else if (this.selectedSkill == 25) {
                        if (this.points >= Unit.expThresholds[this.selectedUnit.slotB]) {
                            this.selectedUnit.rank += Unit.speedTable[this.selectedUnit.weaponType][this.selectedUnit.slotB];
                            this.points -= Unit.expThresholds[this.selectedUnit.slotB];
                            ++this.selectedUnit.slotB;
                        }
                    } else if (this.selectedSkill == 26) {
                        if (this.points >= Unit.mpTable[this.selectedUnit.slotC]) {
                            this.selectedUnit.exp += Unit.expTable[this.selectedUnit.weaponType][this.selectedUnit.slotC];
                            this.points -= Unit.mpTable[this.selectedUnit.slotC];
                            ++this.selectedUnit.slotC;
                        }
                    } else if (this.points >= skillCosts[this.selectedSkill]) {
                        this.cursorY = 1;
                        this.pendingSlot = 2;
                        this.state = 6;
                    }
                    if (skillCount != this.selectedUnit.buildSkillList().length) {
                        this.selectedSkill = this.selectedUnit.buildSkillList()[0];
                    }
                    this.confirm = false;
                    this.select = false;
                }
            } else if (this.state == 3) {
                if (!(currentStage == 6 || currentStage == 7 || this.stageProgress == 0)) {
                    boolean didMove = false;
                    if (this.right && this.cursorY < 3) {
                        ++this.cursorY;
                        didMove = true;
                        this.right = false;
                    } else if (this.left && this.cursorY > 0) {
                        --this.cursorY;
                        didMove = true;
                        this.left = false;
                    } else if (this.up && this.cursorX > 0) {
                        --this.cursorX;
                        didMove = true;
                        this.up = false;
                    } else if (this.down && this.cursorX < 2) {
                        ++this.cursorX;
                        didMove = true;
                        this.down = false;
                    } else if (this.back || this.cancel) {
                        this.cursorY = 0;
                        this.cancel = false;
                        this.back = false;
                    }
                    if (!(didMove || (this.cursorY >= 1 && (this.select || this.confirm)))) {
                        return;
                    }
                    int cursorXValue = -1;
                    int index = 0;
                    for (int slot = 0; slot < 9; slot++) {
                        if (this.unitAvailable[slot]) {
                            if (index == (this.cursorY - 1) * 3 + this.cursorX) {
                                cursorXValue = slot;
                                break;
                            }
                            ++index;
                        }
                    }
                    if (cursorXValue != -1) {
                        this.selectedUnit = this.playerUnits[cursorXValue];
                        if ((this.select || this.confirm) && cursorXValue != 0) {
                            if (cursorXValue != 1 || currentStage != 5) {
                                this.unitSelected[cursorXValue] = !this.unitSelected[cursorXValue];
                                int numSelected = 0;
                                int numActive = 0;
                                for (int slot = 0; slot < 9; slot++) {
                                    if (this.unitAvailable[slot] && this.unitSelected[slot]) {
                                        ++numSelected;
                                    }
                                    if (numSelected == partySizes[currentStage]) {
                                        this.cursorY = 1;
                                        this.state = 5;
                                    }
                                }
                                if (this.state != 5 && this.unitSelected[cursorXValue]) {
                                    // Move the cursor on to the next available unit not yet chosen.
                                    int scanIndex = cursorXValue;
                                    for (int slot = 0; slot < 9; slot++) {
                                        if (this.unitAvailable[slot]) {
                                            ++numActive;
                                        }
                                    }
                                    boolean searching = true;
                                    while (searching) {
                                        scanIndex = (scanIndex + 1) % 9;
                                        if (this.unitAvailable[scanIndex]) {
                                            index = (index + 1) % numActive;
                                            if (!this.unitSelected[scanIndex]) {
                                                searching = false;
                                                this.selectedUnit = this.playerUnits[scanIndex];
                                            }
                                        }
                                    }
                                    this.cursorY = index / 3 + 1;
                                    this.cursorX = index % 3;
                                }
                                this.confirm = false;
                                this.select = false;
                            }
                        }
                    }
                } else {
                    for (int slot = 0; slot < 9; slot++) {
                        if (this.unitAvailable[slot]) {
                            this.unitSelected[slot] = true;
                        }
                    }
                    boolean didNavigate = false;
                    if (this.right && this.cursorY < 3) {
                        ++this.cursorY;
                        didNavigate = true;
                        this.right = false;
                    } else if (this.left && this.cursorY > 0) {
                        --this.cursorY;
                        didNavigate = true;
                        this.left = false;
                    } else if (this.up && this.cursorX > 0) {
                        --this.cursorX;
                        didNavigate = true;
                        this.up = false;
                    } else if (this.down && this.cursorX < 2) {
                        ++this.cursorX;
                        didNavigate = true;
                        this.down = false;
                    } else if (this.back || this.cancel) {
                        this.cursorY = 0;
                        this.cancel = false;
                        this.back = false;
                    }
                    if (!didNavigate && (this.cursorY < 1 || !this.select && !this.confirm)) {
                        return;
                    }
                    if (this.cursorY != 0) {
                        int unitIndex = (this.cursorY - 1) * 3 + this.cursorX;
                        this.selectedUnit = this.playerUnits[unitIndex];
                    }
                    if (this.select || this.confirm) {
                        this.cursorY = 1;
                        this.state = 5;
                        this.confirm = false;
                        this.select = false;
                    }
                }
            } else if (this.state == 5) {
                if (this.unitSelected[0]) {
                    if (this.right) {
                        ++this.cursorY;
                        if (this.cursorY == 3) {
                            this.cursorY = 1;
                        }
                        this.right = false;
                    } else if (this.left) {
                        --this.cursorY;
                        if (this.cursorY == 0) {
                            this.cursorY = 2;
                        }
                        this.left = false;
                    } else if ((this.select || this.confirm) && this.cursorY == 1) {
                        this.enterPhase((byte) 0);
                        this.confirm = false;
                        this.select = false;
                    }
                }
                if (((this.select || this.confirm) && (this.cursorY == 2 || !this.unitSelected[0])) || this.back || this.cancel) {
                    this.cursorY = 1;
                    this.cursorX = 0;
                    this.selectedUnit = this.playerUnits[0];
                    this.state = 3;
                    if (!(currentStage == 6 || currentStage == 7 || this.stageProgress == 0)) {
                        for (int slot = 0; slot < 9; ++slot) {
                            if (slot != 0) {
                                if (this.playerUnits[slot].kind != 1 || currentStage != 5) {
                                    this.unitSelected[slot] = false;
                                }
                            }
                        }
                    }
                    this.confirm = false;
                    this.select = false;
                    this.cancel = false;
                    this.back = false;
                }
            } else if (this.state == 6) {
                if (this.right && this.cursorY == 1) {
                    ++this.cursorY;
                    this.pendingSlot = this.cursorY + 1;
                    this.right = false;
                    return;
                }
                if (this.left && this.cursorY == 2) {
                    --this.cursorY;
                    this.pendingSlot = this.cursorY + 1;
                    this.left = false;
                    return;
                }
                if (this.back || this.cancel) {
                    this.state = 2;
                    this.cursorY = 2;
                    this.cancel = false;
                    this.back = false;
                    return;
                }
                if (this.select || this.confirm) {
                    this.confirm = false;
                    this.select = false;
                    this.pendingSlot = this.cursorY + 1;
                    this.cursorY = 1;
                    this.state = 13;
                    return;
                }
            } else if (this.state == 13) {
                if (this.right) {
                    ++this.cursorY;
                    if (this.cursorY == 3) {
                        this.cursorY = 1;
                    }
                    this.right = false;
                    return;
                }
                if (this.left) {
                    --this.cursorY;
                    if (this.cursorY == 0) {
                        this.cursorY = 2;
                    }
                    this.left = false;
                    return;
                }
                if ((this.select || this.confirm) && this.cursorY == 1) {
                    this.points -= skillCosts[this.selectedSkill];
                    this.selectedUnit.slots[this.pendingSlot] = this.selectedSkill;
                    this.selectedUnit.slotCounts[this.pendingSlot] = skillUses[this.selectedSkill];
                    this.selectedSkill = this.selectedUnit.buildSkillList()[0];
                    this.confirm = false;
                    this.select = false;
                    this.state = 2;
                    this.cursorY = 2;
                    this.confirm = false;
                    this.select = false;
                    return;
                }
                if ((this.back || this.cancel) || ((this.select || this.confirm) && this.cursorY == 2)) {
                    this.confirm = false;
                    this.select = false;
                    this.cancel = false;
                    this.back = false;
                    this.state = 6;
                    this.cursorY = this.pendingSlot - 1;
                    return;
                }
            }
        }
    }

    // Scrolls the current text; returns true once every line has been shown.
    private boolean advanceText() {
        this.tick = (this.tick + (this.select || this.confirm || this.right ? 4 : 1));
        if (this.tick >= this.messageDelay * 2) {
            ++this.scrollOffset;
            this.tick -= this.messageDelay * 2;
        }
        if (this.scrollOffset >= this.lines.length) {
            this.confirm = false;
            this.select = false;
            return true;
        }
        return false;
    }
}
