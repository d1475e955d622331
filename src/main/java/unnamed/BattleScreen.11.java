package unnamed;

import data.GameText;

public final class BattleScreen implements GameListener {

    // cost in SP of each item
    public static final byte[]  ABILITY_SHORT_NAMES;
    public static final int[]   WEAPON_DAMAGE;
    public static final byte[]  WEAPON_MULTIPLIER;
    public static final byte[]  ammo;
    public static final byte[]  WEAPON_ACCURACY;
    public static final byte[]  WEAPON_FLAGS;
    public static final byte[]  WEAPON_TYPE;
    // minimum attack distance
    public static final byte[]  WEAPON_BASE_NAME;
    // maximum attack distance
    public static final byte[]  WEAPON_LEVEL;
    // number of warriors that may be deployed per stage
    public static final byte[]  MAX_DEPLOY;

    private SpriteFont  textWriter = new SpriteFont((short) 24, Assets.textFontWidths, (byte) 8, Assets.textFontChars),
                        threeFont = new SpriteFont((short) 23, Assets.symbolFontWidths, (byte) 9, Assets.symbolFontChars),
                        redline = new SpriteFont((short) 27, Assets.titleFontWidths, (byte) 7, Assets.titleFontChars),
                        greenline = new SpriteFont((short) 28, Assets.headerFontWidths, (byte) 5, Assets.headerFontChars);
    private SpriteFont  writer;

    public  int         frameCounter;
    public  boolean     toPaint = true;
    public  int         currentPoint;
    public  int         currentCursor;
    public  int         stageProgress;
    public  boolean[]   isSelected = new boolean[8];
    public  static int  currentStage;
    public  byte        windowState;
    private Unit        currentUnit;
    private byte        unitButtonClicked;
    private boolean[]   check;
    private boolean[]   deployed;
    private int         credits;
    private String      nameText = "      ";
    private byte[]      dataBytes;
    public  Unit[]      playerUnits = new Unit[9];
    public  int         turnCount, repulsedEnemies, armorTotal;
    public  int         playTime;
    public  String[]    descriptions;
    public  int         leadingCount;
    public  int         scrollOffset;
    public  byte        routeIndex;
    public  int         selectedPortrait;
    public  byte[]      storyBranchIndex = {7, 6, 5, 8, -1, -1, -1, -1};

    /**
     * Draws the screen selected by {@code windowState} and the soft key labels.
     */
    private void paint(ImageSheet pen) {
        pen.resetClip();
        if (toPaint) {
            ImageMaker.drawTransformed(pen, 30, 0, 0, 0);
            ImageMaker.drawTransformed(pen, 31, 0, 0, 0);
            toPaint = false;
        }
        ImageMaker.drawTransformed(pen, 29, 14, 22, 0);

        pen.resetClip();
        String drop = (new StringBuffer()).append("").toString(), drop50
                = (new StringBuffer()).append("").toString();
        if (windowState == 11) {
            redline.drawAligned(pen, 126, 25, "STORY", (byte) 1);
            greenline.drawAligned(pen, 90, 5, "NEW GAME", (byte) 1);
            drawNameList(pen, 28, 65);
            drop50 = "SKIP";
        } else if (windowState == 12) {
            int dropWidth = 0;
            for (int row = 0; row < Assets.textFontWidths.length; row++) {
                if (Assets.textFontWidths[row] > dropWidth) {
                    dropWidth = Assets.textFontWidths[row];
                }
            }

            ImageMaker.drawImage(pen, 26, 22, 61);
            ImageMaker.drawImage(pen, ImageMaker.portraits[1], 117, 61);
            greenline.drawAligned(pen, 90, 5, "NEW GAME", (byte) 1);

            writer.drawAligned(pen, 137, 107, GameText.unitNames[1], (byte) 1);
            String[] readyDialog = textWriter.wrap("Please Input Your\nName.".toCharArray(), 176);
            for (int row = 0; row < readyDialog.length; row++) {
                textWriter.drawString(pen, 30, 74 + 10 * row, (new StringBuffer()).append(readyDialog[row]).toString());
            }
            
            ImageMaker.drawImage(pen, ImageMaker.portraits[0], 24, 121);
            
            pen.resetClip();
            pen.drawImage(49, 72, 119);
            if (currentCursor == 0) {
                drawLabeledBar(pen, 77, 143, 78);
                int upV = 139 - 1 * (frameCounter % 3);
                int downV = 152 + 1 * (frameCounter % 3);
                
                threeFont.drawAligned(pen, 101 + currentPoint * dropWidth, upV, "^", (byte) 1);
                threeFont.drawAligned(pen, 101 + currentPoint * dropWidth, downV, "@", (byte) 1);
                drop = "CONFIRM";
                drop50 = "RESET";
            } else if (currentCursor == 1) {
                drawLabeledBar(pen, 77, 159, 78);
                drop = "SELECT";
                drop50 = "CANCEL";
            }
            
            for (int row = 0; row < 6; row++) {
                textWriter.drawString(pen, 99 + dropWidth * row, 145, nameText.substring(row, row + 1));
            }
            textWriter.drawAligned(pen, 115, 128, "Your Name", (byte) 1);
            textWriter.drawAligned(pen, 115, 161, "Start Game", (byte) 1);
        } else if (windowState == 7 || windowState == 8) {
            greenline.drawAligned(pen, 90, 5, "ENDING", (byte) 1);
            drawNameList(pen, 33, 100);
            if (windowState == 7) ImageMaker.drawPicture(pen, 8, 23, 49);
            else ImageMaker.drawPicture(pen, 7, 23, 49);
        } else if (windowState == 9) {
            greenline.drawAligned(pen, 90, 5, "ENDING", (byte) 1);
            drawInfoBox(pen, false, 62, routeIndex, GameText.endingTexts[routeIndex - 1]);
        } else if (windowState == 10) {
            greenline.drawAligned(pen, 90, 5, "ENDING", (byte) 1);
            drawNameList(pen, 33, 60);
        } else if (windowState == 4) {
            int leadMap = routeIndex;
            if (currentPoint == 5) leadMap = 0;
            
            pen.drawImage(26, 19, 53);
            redline.drawAligned(pen, 126, 25, (new StringBuffer()).append("STAGE ").append(currentPoint + 1).toString(), (byte) 1);
            greenline.drawAligned(pen, 90, 5, "MAP", (byte) 1);
            
            // cleared stages, then the stages that can be entered now
            for (int row = 0; row < 8; row++) {
                if (isSelected[row]) {
                    ImageMaker.drawImage(pen, 22, ImageMaker.mapX[row] + 19, ImageMaker.mapY[row] + 53);
                } else if (stageProgress > 3? stageProgress == row : row <= 3) {
                    ImageMaker.drawImage(pen, 21, ImageMaker.mapX[row] + 19, ImageMaker.mapY[row] + 53);
                }
            }
            if (!isSelected[currentPoint] && (stageProgress > 3? stageProgress == currentPoint : stageProgress <= 3 && currentPoint <= 3)) {
                if (stageProgress <= 3 && currentPoint <= 3) {
                    pen.resetClip();
                    
                    int Str = ImageMaker.portraits[storyBranchIndex[currentPoint]];
                    pen.setColor(0xFFFFFF);
                    pen.fillRect(100, 60, ImageMaker.widths[Str] + 4, ImageMaker.heights[Str] + 4);
                    pen.drawLine(19 + ImageMaker.mapX[currentPoint], 53 + ImageMaker.mapY[currentPoint] + 2, 102, 53 + ImageMaker.mapY[currentPoint] + 2);
                    ImageMaker.drawImage(pen, Str, 102, 62);
                    writer.drawAligned(pen, 122, 110, GameText.unitNames[storyBranchIndex[currentPoint]], (byte) 1);
                }
                ImageMaker.drawImage(pen, 20, 19 + ImageMaker.mapX[currentPoint], 53 + ImageMaker.mapY[currentPoint]);
            }
            
            if (frameCounter % 5 != 0) {
                ImageMaker.drawImage(pen, 40, 19 + ImageMaker.mapX[currentPoint] - 3, 53 + ImageMaker.mapY[currentPoint] - 3);
                ImageMaker.drawImage(pen, 41, 19 + ImageMaker.mapX[currentPoint] - 3, 53 + ImageMaker.mapY[currentPoint] + 4);
            }
            
            ImageMaker.drawImage(pen, ImageMaker.portraits[leadMap], 20, 123);
            writer.drawAligned(pen, 40, 169, GameText.unitNames[leadMap], (byte) 1);
            ImageMaker.drawAnchored(pen, 26, 67, 124, 1);
            
            for (int row = 0; row < leadingCount; row++) {
                textWriter.drawString(pen, 69, 128 + row * 9, descriptions[scrollOffset + row]);
            }
            
            if (scrollOffset != 0) {
                int upArrow = 125 - 1 * (frameCounter % 3);
                textWriter.drawString(pen, 152, upArrow, (new StringBuffer()).append("^").toString());
            }
            if (scrollOffset + leadingCount < descriptions.length) {
                int downArrow = 158 + 1 * (frameCounter % 3);
                textWriter.drawString(pen, 152, downArrow, (new StringBuffer()).append("@").toString());
            }
            
            drop = "SELECT";
            drop50 = "MENU";
        } else {
            // menu tabs
            ImageMaker.drawFrame(pen, 122, 7, 22, 19);
            ImageMaker.drawFrame(pen, 122, 8, 37, 19);
            ImageMaker.drawFrame(pen, 122, 9, 52, 19);
            ImageMaker.drawFrame(pen, 122, 10, 67, 19);
            int secondBias = 0;
            
            greenline.drawAligned(pen, 90, 5, "PARADE", (byte) 1);
            switch (windowState) {
                case 0:
                    drop50 = "BACK";
                    String paintString = "";
                    ImageMaker.drawFrame(pen, 2, 7, 22, 19);
                    pen.resetClip();
                    pen.drawImage(48, 24, 62);
                    ImageMaker.drawImage(pen, ImageMaker.portraits[currentUnit.characterId], 26, 123);
                    pen.resetClip();
                    pen.drawImage(49, 73, 119);
                    
                    drop = "SELECT";
                    if (stageProgress != 0) {
                        switch (playTime / (stageProgress * 20)) {
                            case 4: paintString = "S"; break;
                            case 3: paintString = "A"; break;
                            case 2: paintString = "B"; break;
                            case 1: paintString = "C"; break;
                            case 0: paintString = "D"; break;
                            default: break;
                        }
                        
                        writer.drawString(pen, 118, 52, (new StringBuffer()).append("RANK: ").append(paintString).toString());
                    }
                    
                    if (currentCursor == 1) {
                        drawLabeledBar(pen, 77, 121, 78);
                        int leftArrow = 82 - 1 * (frameCounter % 3);
                        int rightArrow = 145 + 1 * (frameCounter % 3);
 
                        threeFont.drawString(pen, leftArrow, 123, "<");
                        threeFont.drawString(pen, rightArrow, 123, ">");
                        
                        drop = "";
                    }
                    
                    writer.drawAligned(pen, 115, 123, GameText.unitNames[currentUnit.characterId], (byte) 1);
                    if (scrollOffset == 0) {
                        
                        textWriter.drawString(pen, 80, 135, "Age");
                        textWriter.drawString(pen, 80, 145, "Height");
                        String playerTrait = "";
                        if (Unit.defenseTable[currentUnit.characterId] == -1) {
                            textWriter.drawString(pen, 114, 135, (new StringBuffer()).append(": ").append("??").toString());
                            
                        } else {
                            playerTrait = (new StringBuffer()).append(": ").append(Unit.defenseTable[currentUnit.characterId]).toString();
                            textWriter.drawString(pen, 114, 135, (new StringBuffer()).append(playerTrait).toString());
                        }
                        playerTrait = (new StringBuffer()).append(": 1.").append(Unit.accuracyTable[currentUnit.characterId]).append("m").toString();
                        textWriter.drawString(pen, 114, 145, (new StringBuffer()).append(playerTrait).toString());
                        if (currentUnit.characterId != 0) {
                            drawEmblem(pen, 80, 155, currentUnit.emblem);
                        }
                        
                        int mArrow = 165 + 1 * (frameCounter % 3);
                        if (currentCursor == 1) textWriter.drawString(pen, 152, mArrow, (new StringBuffer()).append("@").toString());
                    } else if (scrollOffset == 1) {
                        textWriter.drawString(pen, 76, 135, "Warrior:");
                        textWriter.drawString(pen, 76, 145, (new StringBuffer()).append(GameText.warriorNames[currentUnit.warriorId]).toString());
                        if (currentUnit.characterId != 0) {
                            String[] detailed = textWriter.wrap(
                                (new StringBuffer()).append("Attribute: ").append(GameText.attributeTexts[currentUnit.characterId]).toString().toCharArray(), 90);
                            for (int j = 0; j < detailed.length; j++) {
                                textWriter.drawString(pen, 76, 155 + j * 10, detailed[j]);
                            }
                        }
                        
                        int uArrow = 133 - 1 * (frameCounter % 3);
                        if (currentCursor == 1) textWriter.drawString(pen, 152, uArrow, (new StringBuffer()).append("^").toString());
                    }
                    textWriter.drawString(pen, 31, 65, "No. of Turns");
                    textWriter.drawAligned(pen, 154, 65, (new StringBuffer()).append(turnCount).append("").toString(), (byte) 2);
                    textWriter.drawString(pen, 31, 74, "No. of Repulsed Enemies");
                    textWriter.drawAligned(pen, 154, 74, (new StringBuffer()).append(repulsedEnemies).append("").toString(), (byte) 2);
                    textWriter.drawString(pen, 31, 83, "No. of Mech-Warriors");
                    int unitCount = 0;
                    for (int k = 0; k < 9; k++) {
                        if (check[k]) unitCount++;
                    }
                    redline.drawAligned(pen, 126, 25, "STATUS", (byte) 1);
                    textWriter.drawAligned(pen, 154, 83, (new StringBuffer()).append(unitCount).append("").toString(), (byte) 2);
                    textWriter.drawString(pen, 31, 92, "No. of Battles Given Up");
                    textWriter.drawAligned(pen, 154, 92, (new StringBuffer()).append(armorTotal).append("").toString(), (byte) 2);
                    
                    writer.drawString(pen, 27, 52, "@ Statistics");
                    writer.drawString(pen, 27, 108, "@ Profile");
                    
                    break;
                case 1:
                    drop50 = "BACK";
                    drop = "SELECT";
                    ImageMaker.drawFrame(pen, 2, 8, 37, 19);
                    ImageMaker.drawImage(pen, ImageMaker.portraits[currentUnit.characterId], 26, 123);
                    ImageMaker.drawImage(pen, 19, 76, 152);
                    
                    drawUnitStats(pen, 77, 56, currentUnit);
                    pen.resetClip();
                    pen.drawImage(47, 24, 55);
                    
                    textWriter.drawString(pen, 34, 107, (new StringBuffer()).append("AP  ").append(currentUnit.getAp()).toString());
                    textWriter.drawString(pen, 84, 88, "BASIC WEAPON");
                    textWriter.drawString(pen, 81, 122, "CUSTOM WEAPON");
                    
                    for (int row = 0; row < 4; row++) {
                        ImageMaker.drawImage(pen, 27, 77, 106 + row * 10 + row / 2 * 13);
                    }
                    if (currentCursor == 1) {
                        drawLabeledBar(pen, 40, 41, 86);
                        threeFont.drawString(pen, 45 - frameCounter % 3, 43, "<");
                        threeFont.drawString(pen, 116 + frameCounter % 3, 43, ">");
                    } else if (currentCursor >= 2) {
                        int selectionIndex = currentUnit.weapons[currentCursor - 2];
                        secondBias = (currentCursor - 2) / 2 * 13;
                        drawLabeledBar(pen, 70, 86 + (currentCursor - 1) * 10 + secondBias, 90);
                        if (selectionIndex != -1 && (WEAPON_TYPE[selectionIndex] == 0 || WEAPON_TYPE[selectionIndex] == 1)) {
                            
                            int dLevel = WEAPON_LEVEL[selectionIndex];
                            if (currentUnit.characterId == 2 && dLevel > 1) dLevel++;
                            
                            if (WEAPON_BASE_NAME[selectionIndex] == WEAPON_LEVEL[selectionIndex]) {
                               textWriter.drawString(pen, 85, 154, (new StringBuffer()).append("Dis:  ").append(WEAPON_BASE_NAME[selectionIndex] + "" ).toString());
                                
                            } else textWriter.drawString(pen, 85, 154, (new StringBuffer()).append("Dis:  ").append(WEAPON_BASE_NAME[selectionIndex]).append("-").append(dLevel + "").toString());

                            textWriter.drawString(pen, 85, 164, (new StringBuffer()).append("Atk:  ").append(WEAPON_DAMAGE[selectionIndex])
                                    .append("x").append(WEAPON_MULTIPLIER[selectionIndex]).toString());
                        }
                        drop = "";
                    }
                    for (int row = 0; row < 4; row++) {
                        paintString = (currentUnit.weapons[row] == -1? "None" : GameText.itemNames[currentUnit.weapons[row]]);
                        secondBias = row / 2 * 13;
                        textWriter.drawString(pen, 77, 98 + row * 10 + secondBias, paintString);
                    }
                    redline.drawAligned(pen, 126, 25, "WARRIORS", (byte) 1);
                    writer.drawAligned(pen, 84, 43, GameText.unitNames[currentUnit.characterId], (byte) 1);
                    if (currentCursor == 1) {
                        threeFont.drawString(pen, 45 - frameCounter % 3, 43, "<");
                        threeFont.drawString(pen, 116 + frameCounter % 3, 43, ">");
                    } else if (currentCursor >= 2) {
                        threeFont.drawString(pen, 112, 86 + (currentCursor - 1) * 10 - 4 - frameCounter % 3 + (currentCursor - 2) / 2 * 13, "^");
                        if (currentCursor != 5) {
                            threeFont.drawString(pen, 112, 86 + (currentCursor - 1) * 10 + 9 + frameCounter % 3 + (currentCursor - 2) / 2 * 13, "@");
                        }
                    }
                    
                    currentUnit.drawPanel(pen, 31, 46, 98);
                    secondBias = 1;
                    
                    break;
                case 3:
                case 5:
                    drop50 = "BACK";
                    drop = "SELECT";
                    writer.drawString(pen, 59, 44, "Select Pilot");
                    
                    ImageMaker.drawFrame(pen, 2, 10, 67, 19);
                    drawUnitStats(pen, 77, 115, currentUnit);
                    if (currentUnit.characterId != 0) {
                        drawEmblem(pen, 130, 105, currentUnit.emblem);
                    }
                    
                    textWriter.drawString(pen, 82, 146, "CUSTOM WEAPON");
                    for (int row = 2; row < 4; row++) {
                        paintString = (currentUnit.weapons[row] == -1? "None" : GameText.itemNames[currentUnit.weapons[row]]);
                        textWriter.drawString(pen, 78, 155 + (row - 2) * 10, paintString);
                        ImageMaker.drawImage(pen, 27, 77, 162 + (row - 2) * 10);
                    }
                    
                    pen.resetClip();
                    pen.drawImage(46, 25, 56);
                    pen.drawImage(47, 24, 114);
                    ImageMaker.drawImage(pen, 28, 114, 40);
                    textWriter.drawString(pen, 35, 166, (new StringBuffer()).append("AP  ").append(currentUnit.getAp()).toString());
                    int memberCount = 0;
                    if (currentCursor >= 1) {
                        int freeX = (currentPoint % 3 == 2? 109 : 24 + currentPoint * 44);
                        if (windowState != 5) drawLabeledBar(pen, freeX, 57 + (currentCursor - 1) * 14, 56);
                        else drop50 = "CANCEL";
                        pen.resetClip();
                        pen.setColor(0x90A1B2);
                        pen.fillRect(freeX + 7, 60 + (currentCursor - 1) * 14, 5, 5);
                    }
                    int deployments = 0;
                    for (int k = 0; k < 9; k++) {
                        if (check[k]) {
                            int freeX = memberCount % 3 == 2? 123 : 38 + memberCount % 3 * 44;
                            textWriter.drawString(pen, freeX, 59 + memberCount / 3 * 14, GameText.unitNames[playerUnits[k].characterId]);
                            if (deployed[k]) {
                                deployments++;
                                pen.resetClip();
                                pen.setColor(0x66DE);
                                pen.fillRect(freeX - 7, 60 + memberCount / 3 * 14, 5, 5);
                                pen.setColor(0xFFFF);
                                pen.fillRect(freeX - 6, 61 + memberCount / 3 * 14, 3, 3);
                            }
                            memberCount++;
                        }
                    }
                    
                    writer.drawAligned(pen, 138, 43, (new StringBuffer()).append(deployments).append(" / ").append(MAX_DEPLOY[currentStage]).toString(), (byte) 1);
                    redline.drawAligned(pen, 126, 25, "READY", (byte) 1);
                    currentUnit.drawPanel(pen, 31, 46, 156);
                    secondBias = 3;
                    
                    if (windowState == 5) {
                        ImageMaker.drawCentered(pen, 30, 115, 128);
                        String[] dialog = textWriter.wrap("Are you sure to launch?".toCharArray(), 90);
                        for (int row = 0; row < dialog.length; row++) {
                            textWriter.drawAligned(pen, 94, 133 + row * 10, dialog[row], (byte) 1);
                        }
                        if (deployed[0]) {
                            drawLabeledBar(pen, 73, 154 + (currentCursor - 1) * 11, 43);
                            textWriter.drawString(pen, 87, 156, "YES");
                            textWriter.drawString(pen, 87, 167, "NO");
                        } else {
                            dialog = textWriter.wrap(
                                    (new StringBuffer()).append(nameText).append(" have not been selected.").toString().toCharArray(), 100);
                            for (int row = 0; row < dialog.length; row++) {
                                textWriter.drawAligned(pen, 94, 145 + row * 10, dialog[row], (byte) 1);
                            }
                        }
                    }
                    break;
                case 2:
                case 6:
                case 13:
                    drop50 = "BACK";
                    drop = "SELECT";

                    ImageMaker.drawFrame(pen, 2, 9, 52, 19);
                    drawUnitStats(pen, 77, 63, currentUnit);
                    textWriter.drawString(pen, 26, 52, (new StringBuffer()).append("Warrior: ").append(GameText.warriorNames[currentUnit.warriorId]).toString());
                    textWriter.drawString(pen, 81, 94, "CUSTOM WEAPON");
                    textWriter.drawString(pen, 81, 94, "CUSTOM WEAPON");
                    pen.resetClip();
                    pen.drawImage(47, 24, 62);
                    pen.drawImage(48, 24, 136);
                    ImageMaker.drawImage(pen, 28, 114, 40);
                    ImageMaker.drawImage(pen, 29, 108, 126);
                    threeFont.drawString(pen, 115, 43, "SP");
                    threeFont.drawString(pen, 159 - threeFont.stringWidth((new StringBuffer()).append(credits).append("").toString()), 43, (new StringBuffer()).append(credits).append("").toString());
                    textWriter.drawString(pen, 34, 114, (new StringBuffer()).append("AP  ").append(currentUnit.getAp()).toString());
                    if (windowState == 2) {
                        if (currentCursor == 1) {
                            drawLabeledBar(pen, 40, 41, 71);
                            threeFont.drawString(pen, 45 - frameCounter % 3, 43, "<");
                            threeFont.drawString(pen, 101 + frameCounter % 3, 43, ">");
                        } else if (currentCursor == 2) {
                            drawLabeledBar(pen, 23, 124, 86);
                            threeFont.drawString(pen, 28 - frameCounter % 3, 126, "<");
                            threeFont.drawString(pen, 99 + frameCounter % 3, 126, ">");
                        }
                    } else {
                        drop50 = "CANCEL";
                        drawLabeledBar(pen, 72, 101 + (selectedPortrait - 2) * 10, 90);
                        if (windowState == 6) {
                            if (currentCursor == 2) {
                                threeFont.drawString(pen, 114, 101 + (selectedPortrait - 2) * 10 - 4 - frameCounter % 3, "^");
                                
                            } else {
                                threeFont.drawString(pen, 114, 101 + (selectedPortrait - 2) * 10 + 9 + frameCounter % 3, "@");
                            }
                        }
                    }
                    
                    for (int row = 2; row < 4; row++) {
                        String paintString2 = currentUnit.weapons[row] == -1? "None" : GameText.itemNames[currentUnit.weapons[row]];
                        textWriter.drawString(pen, 78, 103 + (row - 2) * 10, paintString2);
                        ImageMaker.drawImage(pen, 27, 77, 110 + (row - 2) * 10);
                    }
                    byte currentNum = 0;
                    if (WEAPON_TYPE[unitButtonClicked] == 4) {
                        byte augmentationVariation = 0;
                        switch (unitButtonClicked) {
                        case 24:
                            currentNum = Unit.thresholds[currentUnit.hpLevel];
                            augmentationVariation = Unit.hpTable[currentUnit.unitClass][currentUnit.hpLevel];
                            break;
                        case 25:
                            currentNum = Unit.expThresholds[currentUnit.speedLevel];
                            augmentationVariation = Unit.speedTable[currentUnit.unitClass][currentUnit.speedLevel];
                            break;
                        case 26:
                            currentNum = Unit.levelCaps[currentUnit.mpLevel];
                            augmentationVariation = Unit.mpTable[currentUnit.unitClass][currentUnit.mpLevel];
                            break;
                        default:
                                break;
                        }
                        textWriter.drawString(pen, 30, 153, (new StringBuffer()).append("+  ").append(augmentationVariation).toString());
                    } else if (WEAPON_TYPE[unitButtonClicked] == 1) {
                        currentNum = ABILITY_SHORT_NAMES[unitButtonClicked];
                        String eliwf;
                        
                        int dLevel = WEAPON_LEVEL[unitButtonClicked];
                        if (currentUnit.characterId == 2 && dLevel > 1) dLevel++;
                        
                        if (WEAPON_BASE_NAME[unitButtonClicked] == WEAPON_LEVEL[unitButtonClicked]) {
                           textWriter.drawString(pen, 30, 153, (new StringBuffer()).append("Dis:  ").append(WEAPON_BASE_NAME[unitButtonClicked] + "" ).toString());
                            
                        } else textWriter.drawString(pen, 30, 153, (new StringBuffer()).append("Dis:  ").append(WEAPON_BASE_NAME[unitButtonClicked]).append(" - ").append(dLevel + "").toString());

                        textWriter.drawString(pen, 30, 163, (new StringBuffer()).append("Atk:  ")
                                .append(WEAPON_DAMAGE[unitButtonClicked]).append(" x ").append(WEAPON_MULTIPLIER[unitButtonClicked]).toString());
                        
                        eliwf = "Ammo: ";
                        if (ammo[unitButtonClicked] == -1) eliwf = (new StringBuffer()).append(eliwf).append("/").toString();
                        else eliwf = (new StringBuffer()).append(eliwf).append(ammo[unitButtonClicked]) + "";
                        textWriter.drawString(pen, 110, 143, (new StringBuffer()).append(eliwf).toString());
                        
                        eliwf = "Acc: ";
                        if (WEAPON_ACCURACY[unitButtonClicked] < 0) eliwf = (new StringBuffer()).append(eliwf).toString();
                        else if (WEAPON_ACCURACY[unitButtonClicked] == 0) eliwf = (new StringBuffer()).append(eliwf).append(";").toString();
                        else eliwf = (new StringBuffer()).append(eliwf).append("+").toString();
                        eliwf += (new StringBuffer()).append(WEAPON_ACCURACY[unitButtonClicked]).toString();
                        textWriter.drawString(pen, 110, 153, eliwf);
                    } else if (WEAPON_TYPE[unitButtonClicked] == 2) {
                        currentNum = ABILITY_SHORT_NAMES[unitButtonClicked];
                        String eliwf = "Ammo: ";
                        if (ammo[unitButtonClicked] == -1) eliwf = (new StringBuffer()).append(eliwf).append("/").toString();
                        else eliwf = eliwf + ammo[unitButtonClicked];
                        textWriter.drawString(pen, 110, 143, (new StringBuffer()).append(eliwf).toString());
                    } else if (WEAPON_TYPE[unitButtonClicked] == 3) {
                        currentNum = ABILITY_SHORT_NAMES[unitButtonClicked];
                        String[] eliwf = {""};
                        if (unitButtonClicked == 20) {
                            eliwf = textWriter.wrap("MOB + 1".toCharArray(), 110);
                        } else if (unitButtonClicked == 23) {
                            eliwf = textWriter.wrap("AP + 2 upon completion of a turn".toCharArray(), 110);
                        } else if (unitButtonClicked == 21) {
                            eliwf = textWriter.wrap("Granted an extra move after attack".toCharArray(), 110);
                        }
                        
                        for (int row = 0; row < eliwf.length; row++) {
                            textWriter.drawString(pen, 30, 153 + row * 10, eliwf[row]);
                        }
                    }
                    
                    textWriter.drawString(pen, 30, 143, (new StringBuffer()).append("Cost:  ").append(currentNum).append(" SP").toString());
                    
                    redline.drawAligned(pen, 126, 25, "UPGRADE", (byte) 1);
                    writer.drawAligned(pen, 67, 126, GameText.itemNames[unitButtonClicked], (byte) 1);
                    writer.drawString(pen, 124, 128, "GET");
                    writer.drawAligned(pen, 77, 43, GameText.unitNames[currentUnit.characterId], (byte) 1);
                    
                    currentUnit.drawPanel(pen, 31, 46, 103);
                    secondBias = 2;
                    
                    if (windowState == 13) {
                        ImageMaker.drawCentered(pen, 30, 115, 128);
                        drawLabeledBar(pen, 73, 154 + (currentCursor - 1) * 11, 43);
                        textWriter.drawString(pen, 87, 156, "YES");
                        textWriter.drawString(pen, 87, 167, "NO");
                        textWriter.drawAligned(pen, 93, 135, (new StringBuffer()).append("Confirm to buy?").toString(), (byte) 1);
                    }
                    break;
            }
            if (currentCursor == 0) {
                // arrows around the selected tab
                int alowatd = 21 + 15 * secondBias - threeFont.charWidth('<') - frameCounter % 3;
                int arowatd = 36 + 15 * secondBias + frameCounter % 3;
                
                threeFont.drawString(pen, alowatd, 22, "<");
                threeFont.drawString(pen, arowatd, 22, ">");
            }
            
        }
        
        drawSoftKeys(pen, drop, drop50);
    }
}
