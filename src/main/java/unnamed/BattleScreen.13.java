package unnamed;

import data.GameText;

public final class BattleScreen implements GameListener
{
    public GameManager host;
    public byte[] buffer;
    public static boolean debugMode;
    private SpriteFont textFont = new SpriteFont((short)24, Assets.textFontImage, (byte)8, Assets.textFontWidths);
    private SpriteFont arrowFont = new SpriteFont((short)23, Assets.arrowFontImage, (byte)9, Assets.arrowFontWidths);
    private SpriteFont stageFont = new SpriteFont((short)27, Assets.stageFontImage, (byte)7, Assets.stageFontWidths);
    private SpriteFont hitFont;
    private boolean upPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean downPressed;
    private boolean selectPressed;
    private boolean confirmPressed;
    private boolean backPressed;
    private boolean backQueued;
    private boolean cycleBackward;
    private boolean cycleForward;
    public boolean done;
    public short lastKey;
    public int frameCounter;
    public int animFrame2;
    public int cursorX;
    public int cursorY;
    public int menuIndex;
    public int blinkFrame;
    public int activeSlots;
    public byte state;
    private byte activeType;
    private byte activeIndex;
    private Unit activeUnit;
    public int targetIndex;
    public Unit[] playerUnits = new Unit[9];
    public String message = "";
    public int actionCount2 = 0;
    public byte[] actionList = new byte[20];
    public String[] lines;
    public int visibleRows;
    public int scrollOffset;

    // Draws either the system menu (states 8 and 9) or the unit command tabs: status, weapon list and wait.
    private void drawMenu(ImageSheet g)
    {
    int[] icons = new int[3];
      //draw sprites
      TileMapRenderer.drawActor(g, 32, 4, 30, 0);

      if (this.state == 8 || this.state == 9) {
        if (this.menuIndex == 0) {
          drawLabeledBar(g, 67, 111 + this.blinkFrame * 12, 43);
          this.arrowFont.drawAligned(g, 88, 107 + this.blinkFrame * 12 - this.frameCounter % 3, "^", (byte)1);
          this.arrowFont.drawAligned(g, 88, 120 + this.blinkFrame * 12 + this.frameCounter % 3, "@", (byte)1);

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
          drawLabeledBar(g, 67, 111 + this.blinkFrame * 12, 43);
          this.arrowFont.drawAligned(g, 88, 107 + this.blinkFrame * 12 - this.frameCounter % 3, "^", (byte)1);
          this.arrowFont.drawAligned(g, 88, 120 + this.blinkFrame * 12 + this.frameCounter % 3, "@", (byte)1);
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
          drawLabeledBar(g, 67, 111 + this.blinkFrame * 12, 43);
          this.arrowFont.drawAligned(g, 88, 107 + this.blinkFrame * 12 - this.frameCounter % 3, "^", (byte)1);
          this.arrowFont.drawAligned(g, 88, 120 + this.blinkFrame * 12 + this.frameCounter % 3, "@", (byte)1);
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
        this.textFont.drawString(g, 14, 69, GameText.warriorNames[this.activeUnit.mapIndex]);

        if (this.activeUnit.hp >= 1000) {
          this.textFont.drawString(g, 14, 81, "HP: ???/???");
        } else
          this.textFont.drawString(g, 14, 81, "HP: " + this.activeUnit.hp + "/" + this.activeUnit.maxHp);

        this.textFont.drawString(g, 14, 93, "Atk: " + this.activeUnit.rank);
        this.textFont.drawString(g, 14, 105, "Spd: " + this.activeUnit.exp);
        if ((this.activeType == 3) && (this.activeUnit.kind != 0)) {
          drawHealthBar(g, 129, 121, this.activeUnit.power);
        }
        byte p = this.activeUnit.palette;
        this.activeUnit.palette = ((byte)(this.activeType == 3 ? 0 : 1));

        if (this.activeUnit.kind < 9) {
          this.textFont.drawString(g, 132, 58, "Pilot");
          TileMapRenderer.drawSpriteAt(g, TileMapRenderer.animFrameIds[this.activeUnit.kind], 120, 65);
          this.hitFont.drawAligned(g, 142, 111, GameText.pilotNames[this.activeUnit.kind], (byte)1);
          this.activeUnit.drawStatus(g, 31, 96, 110);
        } else {
          this.textFont.drawString(g, 14, 117, "Pilot: " + GameText.pilotNames[this.activeUnit.kind]);
          this.activeUnit.drawStatus(g, 31, 136, 110);
        }

        this.activeUnit.palette = p;
        this.stageFont.drawAligned(g, 117, 34, "STATUS", (byte)1);
      } else if (this.cursorX == 1) {
        TileMapRenderer.drawSpriteAt(g, 48, 13, 116);
        drawLabeledBar(g, 13, 61 + this.cursorY * 10, 153);
        this.arrowFont.drawAligned(g, 89, 57 + this.cursorY * 10 - this.frameCounter % 3, "^", (byte)1);
        this.arrowFont.drawAligned(g, 89, 70 + this.cursorY * 10 + this.frameCounter % 3, "@", (byte)1);

        Unit unit = this.state == 2 ? this.activeUnit : this.playerUnits[(this.activeType == 3 ? this.activeIndex : this.targetIndex)];
        int a = 0;
        for (int i = this.blinkFrame; (i < this.blinkFrame + 4) && (i < this.actionCount2); i++) {
          if (this.actionList[i] != -1)
          {
            if ((WEAPON_TYPE[this.actionList[i]] == 0) || (WEAPON_TYPE[this.actionList[i]] == 1) || (WEAPON_TYPE[this.actionList[i]] == 2))
            {
              int w = WEAPON_LEVEL[this.actionList[i]];
              if ((unit.kind == 2) && (w > 1)) w++;
              String s = WEAPON_BASE_NAME[this.actionList[i]] == w ? WEAPON_BASE_NAME[this.actionList[i]] + "" : WEAPON_BASE_NAME[this.actionList[i]] + "-" + w;

              this.textFont.drawString(g, 95, 64 + a * 10, s);
              int j = 0;
              while ((j < 3) && (this.actionList[i] != unit.slots[j]))
              {
                j++;
              }
              s = unit.slotCounts[j] == -1 ? "/" : (100 + unit.slotCounts[j] + "").substring(1);
              this.textFont.drawString(g, 143, 64 + a * 10, s);
            }

            if (this.actionList[i] == 29)
              this.textFont.drawString(g, 125, 64 + a * 10, Unit.stageBonus[unit.kind] + "");
            else {
              if (WEAPON_FLAGS[this.actionList[i]] == 1) this.textFont.drawString(g, 18, 64 + a * 10, "*");
              this.textFont.drawString(g, 125, 64 + a * 10, ABILITY_NAMES[this.actionList[i]] + "");
            }

            this.textFont.drawString(g, 24, 64 + a * 10, GameText.weaponNames[this.actionList[i]]);

            a++;
          }
        }

        this.textFont.drawString(g, 23, 48, "WEAPON");
        this.textFont.drawString(g, 94, 48, "Dis");
        this.textFont.drawString(g, 123, 48, "AP");
        this.textFont.drawString(g, 143, 48, "Ammo");

        byte o = this.actionList[(this.cursorY + this.blinkFrame)];
        if ((WEAPON_TYPE[o] == 0) || (WEAPON_TYPE[o] == 1)) {
          this.textFont.drawString(g, 17, 118, "Atk: " + WEAPON_DAMAGE[o] + "x" + WEAPON_MULTIPLIER[o]);
          String s = WEAPON_ACCURACY[o] > 0 ? "Acc: +" : WEAPON_ACCURACY[o] == 0 ? "Acc: ;" : "Acc: ";

          s = s + WEAPON_ACCURACY[o];

          this.textFont.drawString(g, 17, 131, s);
        }

        if (this.state == 2) this.stageFont.drawAligned(g, 117, 34, "WEAPON", (byte)1); else {
          this.stageFont.drawAligned(g, 117, 34, "ATTACK", (byte)1);
        }
        this.hitFont.drawAligned(g, 164, 108, "Remaining AP: " + unit.level, (byte)2);
      } else if (this.cursorX == 2) {
        String[] s = this.textFont.wrapText("Stay still and wait until this turn completes. Are you sure?".toCharArray(), 105);

        for (int i = 0; i < s.length; i++) {
          this.textFont.drawString(g, 35, 54 + 10 * i, s[i]);
        }
        drawLabeledBar(g, 65, 98 + this.cursorY * 13, 44);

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
      this.lastKey = 0;
      if (this.message != "") this.message = "";
      switch (keyCode)
      {
      case -1:
      case 50:
        this.leftPressed = true;
        break;
      case -2:
      case 56:
        this.rightPressed = true;
        break;
      case -3:
      case 52:
        this.upPressed = true;
        break;
      case -4:
      case 54:
        this.downPressed = true;
        break;
      case -5:
      case 53:
        this.selectPressed = true;
        break;
      case -6:
        this.backPressed = true;
        break;
      case -7:
        this.backQueued = true;
        break;
      case 48:
        this.confirmPressed = true;
        break;
      case 49:
        this.cycleBackward = true;
        break;
      case 51:
        this.cycleForward = true;
      }
    }
    public final void onDestroy() {
      this.done = true;
    }
    private void resetKeys() {
      this.confirmPressed = (this.selectPressed = this.cycleForward = this.cycleBackward = this.backQueued = this.backPressed = this.upPressed = this.downPressed = this.rightPressed = this.leftPressed = false);
      this.lastKey = -1;
    }

    public static final byte[] ABILITY_SHORT_NAMES;

    public static final byte[] ABILITY_NAMES;

    public static final int[] WEAPON_DAMAGE;

    public static final byte[] WEAPON_MULTIPLIER;

    public static final byte[] WEAPON_ACCURACY;

    public static final byte[] WEAPON_FLAGS;

    public static final byte[] WEAPON_TYPE;

    public static final byte[] WEAPON_BASE_NAME;

    public static final byte[] WEAPON_LEVEL;

    public static final int[] ROW_POSITIONS;

    public static final byte[] ITEM_KIND;
}
