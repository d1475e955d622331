package unnamed;

import data.GameText;

public final class BattleScreen implements GameListener
{
	public static final byte[] ABILITY_SHORT_NAMES;
	public static final byte[] WEAPON_MULTIPLIER;
	public static final byte[] WEAPON_FLAGS;
	public static final byte[] WEAPON_TYPE;
	public static final byte[] WEAPON_LEVEL;
	public byte[] buffer;
	private SpriteFont fontSmall = new SpriteFont((short) 21, FontData.smallGlyphs, (byte) 7, FontData.smallWidths);
	
	private SpriteFont fontLarge = new SpriteFont((short) 22, FontData.largeGlyphs, (byte) 7, FontData.largeWidths);
	private SpriteFont textFont = new SpriteFont((short) 24, FontData.textGlyphs, (byte) 8, FontData.textWidths);
	private SpriteFont arrowFont = new SpriteFont((short) 23, FontData.arrowGlyphs, (byte) 9, FontData.arrowWidths);
	private SpriteFont hitFont;
	private SpriteFont fontBonus;
	public int pathIndex;
	public int frameCounter;
	public int animFrame;
	public int cursorX;
	public int cursorY;
	public int mapRows;
	public int mapCols;
	public static int currentStage;
	public byte state;
	public int[] pathX = new int[24];
	public int[] pathY = new int[24];
	public int[] moveOrigin = new int[2];
	private byte activeType;
	private byte activeIndex;
	private Unit activeUnit;
	private byte activeWeapon;
	public byte actionType;
	public Unit defender;
	public int targetIndex;
private byte defenderWeapon;
	private boolean[] deployed;
	private static byte menuState;
private int turnNumber = 1;
	private int cameraX;
	private byte[] cachedTypes;
	private short[] cellActions;
	private boolean[] blockedCells;
	private boolean[] tileVisible;
	public Unit[] playerUnits = new Unit[9];
	public Unit[] enemyUnits = new Unit[40];
	public byte effectId;
	public int animEnd;
	public int animStart;

	public String[] lines;
	public int visibleRows;
	public byte messageDelay;
	public int scrollOffset;

	private void drawUnitPanel(ImageSheet g, boolean bool, boolean bool2, byte b) {
		int i = 0;
		int i2 = 6;
		int i3 = 2;
		int i4 = 45;
		if (!bool2) {
			i += 208 - TileMapRenderer.spriteHeight[142];
			i2 += 208 - TileMapRenderer.spriteHeight[142];
			i3 += 208 - TileMapRenderer.spriteHeight[142];
			i4 += 208 - TileMapRenderer.spriteHeight[142];
		}
		int i5;
		int i6;
		int arrowX;
		if (bool) {
			i5 = 0;
			i6 = 45;
			arrowX = 171;
		} else {
			i5 = TileMapRenderer.spriteWidth[142];
			i6 = 9;
			arrowX = 2;
		}
		for (int i7 = 0; i7 < 4; i7++) {
			TileMapRenderer.drawSpriteAt(g, 143, i5 + i7 * TileMapRenderer.spriteWidth[143], i);
		}
		if (bool) {
			TileMapRenderer.drawSpriteAt(g, TileMapRenderer.animFrameIds[b], 0, i);
			TileMapRenderer.drawSpriteAt(g, 142, 107, i);
			hitFont.drawAligned(g, 20, i + 46, GameText.unitNames[b], (byte) 1);
		} else {
			TileMapRenderer.drawSpriteAt(g, TileMapRenderer.animFrameIds[b], 176 - TileMapRenderer.spriteWidth[TileMapRenderer.animFrameIds[b]], i);
			TileMapRenderer.drawSpriteAt(g, 142, 0, i);
			hitFont.drawAligned(g, 176 - TileMapRenderer.spriteWidth[TileMapRenderer.animFrameIds[b]] + 20, i + 46, GameText.unitNames[b], (byte) 1);
		}
		for (int i8 = this.scrollOffset; i8 < this.lines.length && i8 < this.visibleRows + this.scrollOffset; i8++) {
			this.fontSmall.drawString(g, i6, i2 + this.messageDelay * (i8 - this.scrollOffset), this.lines[i8]);
		}
		// scroll arrows bob up and down with the frame counter
		this.fontSmall.drawString(g, arrowX, i3 - this.frameCounter % 3, "^");
		this.fontSmall.drawString(g, arrowX, i4 + this.frameCounter % 3, "@");
	}

	private void drawInfoBox(ImageSheet g, boolean bool, int i, byte b, String string) {
		String[] strings = this.textFont.wrapText(string.toCharArray(), 86);
		int i2;
		int i3;
		boolean bool2;
		if (bool) {
			i2 = 24;
			i3 = 70;
			bool2 = true;
		} else {
			i2 = 117;
			i3 = 22;
			bool2 = false;
		}
		TileMapRenderer.drawSpriteFlags(g, 26, i3, i, bool2 ? 1 : 0);
		TileMapRenderer.drawSpriteAt(g, TileMapRenderer.animFrameIds[b], i2, i);
		this.hitFont.drawAligned(g, i2 + 20, i + 46, GameText.unitNames[b], (byte) 1);
		for (int i4 = 0; i4 < strings.length; i4++) {
			this.textFont.drawString(g, i3 + 5, i + 2 + i4 * 9, strings[i4]);
		}
	}

	private void drawNameList(ImageSheet g, int i, int i2) {
		int i3 = -(this.frameCounter / 2) % this.messageDelay;
		for (int i4 = this.scrollOffset; i4 < this.scrollOffset + this.visibleRows && i4 < this.lines.length; i4++) {
			this.textFont.drawString(g, i, i2 + i3 + (i4 - this.scrollOffset) * this.messageDelay, this.lines[i4]);
		}
		short i5 = TileMapRenderer.loadData[51];
		g.drawImageClipped(51, 14, i2 - this.messageDelay, i5, this.messageDelay, 0, -(i2 - this.messageDelay) + 33);
		g.drawImageFlipped(51, 14 + i5, i2 - this.messageDelay, i5, this.messageDelay, 0, -(i2 - this.messageDelay) + 33, 1);
		g.drawImageClipped(51, 14, i2 + (this.visibleRows - 1) * this.messageDelay, i5, this.messageDelay, 0, -(i2 + (this.visibleRows - 1) * this.messageDelay) + 33);
		g.drawImageFlipped(51, 14 + i5, i2 + (this.visibleRows - 1) * this.messageDelay, i5, this.messageDelay, 0, -(i2 + (this.visibleRows - 1) * this.messageDelay) + 33, 1);
	}

	private static void drawHealthBar(ImageSheet g, int i, int i2, int i3) {
		TileMapRenderer.drawSpriteAt(g, 25, i, i2);
		g.resetClip();
		g.setColorValue(5990258);
		g.fillRect(i + 8, i2 + 1, 17, 5);
		g.setColorValue(16763904);
		g.fillRect(i + 9, i2 + 2, 15, 3);
		g.setColorValue(2438209);
		g.fillRect(i + 24 - (100 - i3) * 15 / 100, i2 + 2, (100 - i3) * 15 / 100, 3);
	}

	private void drawCounters(ImageSheet g) {
		g.resetClip();
		g.drawImageAt(20, 0, 168);
		this.fontSmall.drawString(g, 3, 186, "PLAYER");
		this.fontSmall.drawString(g, 142, 186, "ENEMY");
		// zero-padded three-digit turn number
		String string = new StringBuffer().append("").append(1000 + this.turnNumber).toString();
		string = new StringBuffer().append("").append(string.substring(1)).toString();
		this.fontLarge.drawString(g, 98, 183, string);
		for (int i = 1; i < this.mapRows; i++) {
			for (int i2 = 0; i2 < this.mapCols; i2++) {
				if (this.distanceClass(this.cellActions[this.cellIndex(i2, i)]) == 3) {
					g.setColorValue(130814);
					g.fillRect(41 + i2 * 3, 190 + (i - 1) * 3, 2, 2);
				}
				if (this.distanceClass(this.cellActions[this.cellIndex(i2, i)]) == 4) {
					g.setColorValue(16646654);
					g.fillRect(41 + i2 * 3, 190 + (i - 1) * 3, 2, 2);
				}
                                if (this.state == 3 || this.state == 14 || this.state == 0 && this.animFrame == 10) {
					g.setColorValue(16711169);
					if ((i2 == this.activeUnit.timer && i == this.activeUnit.tick || this.cellActions[this.cellIndex(i2, i)] == -1) && this.buffer[this.cellIndex(i2, i)] != -1) {
						g.fillRect(41 + i2 * 3, 190 + (i - 1) * 3, 2, 2);
					}
				}
			}
		}
		int i3 = 0;
		for (int i4 = 0; i4 < 9; i4++) {
			if (this.deployed[i4] && !this.playerUnits[i4].isNew) {
				i3++;
			}
		}
		// zero-padded two-digit unit counts
		String string2 = new StringBuffer().append(100 + i3).append("").toString();
		string2 = string2.substring(1);
		this.fontLarge.drawAligned(g, 20, 197, string2, (byte) 1);
		int i5 = 0;
		for (int i6 = 0; i6 < 40; i6++) {
			if (this.enemyUnits[i6] != null && !this.enemyUnits[i6].isNew) {
				i5++;
			}
		}
		String string3 = new StringBuffer().append(100 + i5).append("").toString();
		string3 = string3.substring(1);
		this.fontLarge.drawAligned(g, 157, 197, string3, (byte) 1);
	}

	private void drawTiles(ImageSheet g) {
		int i = this.cameraX / 25;
		if (i < 0) {
			i = 0;
		}
		for (int i2 = 0; i2 < 7; i2++) {
			for (int i3 = i; i3 < i + 9; i3++) {
				if (i3 < this.mapCols) {
					if (i3 * 25 - this.cameraX < 176) {
						TileMapRenderer.drawTile(g, currentStage, TileMapRenderer.oddIndices, this.cameraX, i3, i2);
					}
					if (this.blockedCells[this.cellIndex(i3, i2)] && (this.cachedTypes[this.cellIndex(i3, i2)] == 0 || this.cachedTypes[this.cellIndex(i3, i2)] == 1)) {
						g.resetClip();
						g.drawImageAt(25, i3 * 25 - this.cameraX, 0 + i2 * 24);
					}
				}
			}
		}
	}

	private void drawUnits(ImageSheet g) {
		int i = this.cameraX / 25 - 3;
		if (i < 0) {
			i = 0;
		}
		g.resetClip();
		for (int i2 = 0; i2 < 7; i2++) {
			for (int i3 = i; i3 < i + 9 + 3; i3++) {
				if ((this.state == 3 || this.state == 14 || (this.state == 0 && this.animFrame == 10))
						&& i3 < this.mapCols
						&& ((i3 == this.activeUnit.timer && i2 == this.activeUnit.tick) || this.cellActions[this.cellIndex(i3, i2)] == -1)
						&& i3 * 25 - this.cameraX < 176
						&& this.buffer[this.cellIndex(i3, i2)] != -1) {
					TileMapRenderer.drawActor(g, 86, i3 * 25 - this.cameraX, 0 + i2 * 24, 0);
				}
				if (this.state == 5 && i3 < this.mapCols && i3 * 25 - this.cameraX < 176 && this.isReachable(i3, i2, this.moveOrigin[0], this.moveOrigin[1], this.activeWeapon, false)) {
					TileMapRenderer.drawActor(g, 87, i3 * 25 - this.cameraX, 0 + i2 * 24, 0);
				}
			}
		}
		for (int i4 = 0; i4 < 7; i4++) {
			for (int i5 = i; i5 < i + 9 + 3; i5++) {
				if (i5 < this.mapCols && i5 * 25 - this.cameraX < 176) {
					byte b;
					if ((b = this.distanceClass(this.cellActions[this.cellIndex(i5, i4)])) == 2 || b == 1 || b == 0) {
						TileMapRenderer.drawTile(g, this.currentStage, TileMapRenderer.evenIndices, this.cameraX, i5, i4);
						if (b == 2) {
							TileMapRenderer.drawSpriteAt(g, 44, (i5 + 1) * 25 - this.cameraX + 0 - 8, i4 * 24 + 0 + 6);
						} else if (b == 0) {
							TileMapRenderer.drawSpriteAt(g, 45, (i5 + 1) * 25 - this.cameraX + 0 - 8, i4 * 24 + 0 + 6);
						}
					}
					if ((this.state == 0 || this.state == 5 || this.state == 3 || this.state == 14) && i5 == this.cursorX && i4 == this.cursorY && BattleScreen.menuState == 0) {
						g.resetClip();
						TileMapRenderer.drawActor(g, 85, this.cursorX * 25 - this.cameraX, 0 + this.cursorY * 24, 0);
					}
					if (b == 3 || b == 4) {
						byte b2 = this.cellUnitIndex(this.cellActions[this.cellIndex(i5, i4)]);
						Unit unit = (this.distanceClass(this.cellActions[this.cellIndex(i5, i4)]) == 3) ? this.playerUnits[b2] : this.enemyUnits[b2];
						boolean bool = true;
						if (this.activeType == b && this.activeIndex == b2 && (this.state == 6 || this.state == 15)) {
							bool = false;
						}
						// the selected unit blinks
						if ((this.state == 5 || this.state == 3 || this.state == 14) && this.activeType == b && this.activeIndex == b2 && this.frameCounter % 8 == 0) {
							bool = false;
						}
						if (bool) {
							int i6 = i5 * 25 - this.cameraX + 12;
							int i7 = 0 + (i4 + 1) * 24;
							int i8 = TileMapRenderer.animSequences[unit.mapIndex][0];
							if (unit.tally == 31) {
								unit.drawStatus(g, unit.tally, i6, i7);
							}
							g.resetClip();
							g.setColorValue(0);
							g.fillRect(i6 - 11, i7 - 6 - TileMapRenderer.actorAnchorY[i8], 22, 3);
							if (b == 3) {
								g.setColorValue(65535);
							} else {
								g.setColorValue(16711680);
							}
							if (unit.hp != 0) {
								g.fillRect(i6 - 11 + 1, i7 - 5 - TileMapRenderer.actorAnchorY[i8], 1, 1);
							}
							g.fillRect(i6 - 11 + 1, i7 - 5 - TileMapRenderer.actorAnchorY[i8], 20 * unit.hp / unit.maxHp, 1);
							boolean bool2 = false;
							if (this.state == 0 && this.animFrame == 10 && i5 == this.cursorX && i4 == this.cursorY) {
								bool2 = true;
							} else {
								if ((this.state == 3 || this.state == 5 || this.state == 1 || this.state == 14) && b2 == this.activeIndex && this.activeType == b) {
									bool2 = true;
								}
								if (this.state == 21 && ((this.activeType == b && this.activeIndex == b2) || (this.actionType == b && this.targetIndex == b2))) {
									bool2 = true;
								}
							}
							if (unit.weaponType == 5) {
								bool2 = false;
							}
							if (bool2 && i6 + this.arrowFont.stringWidth("AP " + unit.power) > 0 && i6 < 176) {
								this.arrowFont.drawAligned(g, i6, i7 - 4 - TileMapRenderer.actorAnchorY[i8] - this.arrowFont.getHeight(), new StringBuffer().append("AP ").append(unit.power).toString(), (byte) 1);
							}
						}
					}
					if (b == 4) {
						byte b3 = this.cellUnitIndex(this.cellActions[this.cellIndex(i5, i4)]);
						Unit unit2 = this.enemyUnits[b3];
						if (unit2.weaponType == 5 && i5 == this.cursorX && i4 == this.cursorY) {
							g.resetClip();
							TileMapRenderer.drawActor(g, 85, this.cursorX * 25 - this.cameraX, 0 + this.cursorY * 24, 0);
						}
					}
				}
				// unit walking along its path, interpolated towards the next step
				if ((this.state == 6 || this.state == 15) && this.pathX[this.pathIndex] == i5 && this.pathY[this.pathIndex] == i4) {
					int i9;
					int i10;
					if (this.pathX[this.pathIndex] < this.pathX[this.pathIndex + 1]) {
						i9 = 1;
						i10 = 0;
					} else if (this.pathX[this.pathIndex] > this.pathX[this.pathIndex + 1]) {
						i9 = -1;
						i10 = 0;
					} else if (this.pathY[this.pathIndex] < this.pathY[this.pathIndex + 1]) {
						i9 = 0;
						i10 = 1;
					} else {
						i9 = 0;
						i10 = -1;
					}
					int i11 = i10;
					int i12 = this.pathX[this.pathIndex] * 25 - this.cameraX + 12 + this.frameCounter * i9 * 25 / 2;
					int i13 = 0 + (this.pathY[this.pathIndex] + 1) * 24 + this.frameCounter * (i11 * 24) / 2;
					int i14 = TileMapRenderer.animSequences[this.activeUnit.mapIndex][1];
					this.activeUnit.drawStatus(g, this.activeUnit.tally, i12, i13);
					g.resetClip();
					g.setColorValue(0);
					g.fillRect(i12 - 11, i13 - 6 - TileMapRenderer.actorAnchorY[i14], 22, 3);
					if (this.activeType == 3) {
						g.setColorValue(65535);
					} else {
						g.setColorValue(16711680);
					}
					if (this.activeUnit.hp != 0) {
						g.fillRect(i12 - 11 + 1, i13 - 5 - TileMapRenderer.actorAnchorY[i14], 1, 1);
					}
					g.fillRect(i12 - 11 + 1, i13 - 5 - TileMapRenderer.actorAnchorY[i14], 20 * this.activeUnit.hp / this.activeUnit.maxHp, 1);
				}
			}
			if (this.effectId == 33) {
				TileMapRenderer.drawActor(g, 33, this.targetIndex % this.mapCols * 25 - this.cameraX + 12, 0 + (this.targetIndex / this.mapCols + 1) * 24, 0);
				for (int i15 = 0; i15 < this.mapRows; i15++) {
					for (int i16 = 0; i16 < this.mapCols; i16++) {
						if (this.tileVisible[this.cellIndex(i16, i15)]) {
							TileMapRenderer.drawActor(g, 33, i16 * 25 - this.cameraX + 12, 0 + (i15 + 1) * 24, 0);
						}
					}
				}
			}
			for (int i17 = i; i17 < i + 9 + 3; i17++) {
				if (i17 < this.mapCols) {
					int i18 = i17 * 25 - this.cameraX + 12;
					int i19 = 0 + (i4 + 1) * 24;
					byte b4;
					if ((b4 = this.distanceClass(this.cellActions[this.cellIndex(i17, i4)])) == 4 || b4 == 3) {
						Unit unit3 = ((b4 == 4) ? this.enemyUnits : this.playerUnits)[this.cellUnitIndex(this.cellActions[this.cellIndex(i17, i4)])];
						if (unit3.tally != 31 && unit3.tally != 33 && unit3.tally != 32) {
							unit3.drawStatus(g, unit3.tally, i18, i19);
						}
					}
				}
			}
			// projectile flying from the attacker to its target
			if (this.state == 20 || this.state == 7) {
				Unit unit4;
				Unit unit5;
				byte b5;
				if ((this.defender != null && this.defender.kind == 5 && this.defenderWeapon != -1
						&& (BattleScreen.WEAPON_TYPE[this.defenderWeapon] == 0 || BattleScreen.WEAPON_TYPE[this.defenderWeapon] == 1))
						? this.state == 20 : this.state == 7) {
					unit4 = this.defender;
					unit5 = this.activeUnit;
					b5 = this.activeWeapon;
				} else {
					unit4 = this.activeUnit;
					unit5 = this.defender;
					b5 = this.defenderWeapon;
				}
				byte b6 = b5;
				if (this.animStart != -1 && this.frameCounter < this.animEnd && b6 == 6) {
					boolean bool3 = true;
					int i20;
					int i21;
					if (this.actionType == 4 || this.actionType == 3) {
						i20 = unit4.timer;
						i21 = unit4.tick;
					} else {
						i20 = this.targetIndex % this.mapCols;
						i21 = this.targetIndex / this.mapCols;
					}
					int i22 = i21;
					if (Math.abs(unit5.tick - i22) > Math.abs(i20 - unit5.timer)) {
						bool3 = false;
					}
					boolean bool4 = unit5.timer <= i20;
					int i23;
					int i24;
					if (bool3) {
						int i25 = 1;
						if (unit5.timer > i20) {
							i25 = -1;
						}
						i23 = i25 * (this.frameCounter - this.animStart) * 25 / 2 + unit5.timer * 25 + 12 - this.cameraX;
						i24 = (i22 - unit5.tick) * (this.frameCounter - this.animStart) * 24 / (this.animEnd - this.animStart) + unit5.tick * 24 + 0 - 5;
					} else {
						int i26 = 1;
						if (unit5.tick > i22) {
							i26 = -1;
						}
						i24 = i26 * (this.frameCounter - this.animStart) * 24 / 2 + unit5.tick * 24 + 12 + 0 - 5;
						i23 = (i20 - unit5.timer) * (this.frameCounter - this.animStart) * 25 / (this.animEnd - this.animStart) + unit5.timer * 25 - this.cameraX;
					}
					TileMapRenderer.drawSpriteFlags(g, 127, i23, i24, bool4 ? 0 : 1);
				}
			}
		}
		g.resetClip();
		if (BattleScreen.menuState == 0) {
			for (int i27 = 0; i27 < 9; i27++) {
				if (this.deployed[i27] && !this.playerUnits[i27].isNew && this.playerUnits[i27].actions == 2) {
					int i28 = this.playerUnits[i27].timer * 25 - this.cameraX + 12 + 6;
					int i29 = 0 + (this.playerUnits[i27].tick + 1) * 24 - 15;
					if (!TileMapRenderer.isOffscreen(i28, i29, TileMapRenderer.loadData[68], TileMapRenderer.spriteSrcY[68])) {
						g.drawImageAt(68, i28, i29);
					}
				}
			}
		} else if (BattleScreen.menuState == 1) {
			for (int i30 = 0; i30 < 40; i30++) {
				if (this.enemyUnits[i30] != null && !this.enemyUnits[i30].isNew && this.enemyUnits[i30].actions == 2) {
					int i31 = this.enemyUnits[i30].timer * 25 - this.cameraX + 12 + 6;
					int i32 = 0 + (this.enemyUnits[i30].tick + 1) * 24 - 15;
					if (!TileMapRenderer.isOffscreen(i31, i32, TileMapRenderer.loadData[68], TileMapRenderer.spriteSrcY[68])) {
						g.drawImageAt(68, i31, i32);
					}
				}
			}
		}
	}

	private static void drawPanelFrame(ImageSheet g, int i) {
		g.setColorValue(0);
		g.fillRect(0, 0, 176, i - 5);
		g.fillRect(0, i - 4, 176, 2);
		g.fillRect(0, i - 1, 176, 1);
		if (i > 5) {
			g.fillRect(0, 169 - i + 5, 176, i - 5);
			g.fillRect(0, 169 - i + 2, 176, 2);
			g.fillRect(0, 169 - i, 176, 1);
		}
		g.setColorValue(3552822);
	}

	private void drawUnitStats(ImageSheet g, int i, int i2, Unit unit) {
		this.textFont.drawString(g, i, i2, "HP");
		this.textFont.drawString(g, i + 43, i2, new StringBuffer().append("").append(unit.hp).toString());
		for (int i3 = 0; i3 < 3; i3++) {
			this.textFont.drawString(g, i + 63, i2 + i3 * 10, "[");
			this.textFont.drawString(g, i + 82, i2 + i3 * 10, "]");
		}
		this.fontBonus.drawString(g, i + 66, i2, new StringBuffer().append("+ ").append(unit.slotA).toString());
		this.textFont.drawString(g, i, i2 + 10, "Atk");
		this.textFont.drawString(g, i + 43, i2 + 10, new StringBuffer().append("").append(unit.rank).toString());
		this.fontBonus.drawString(g, i + 66, i2 + 10, new StringBuffer().append("+ ").append(unit.slotB).toString());
		this.textFont.drawString(g, i, i2 + 20, "Spd");
		this.textFont.drawString(g, i + 43, i2 + 20, new StringBuffer().append("").append(unit.exp).toString());
		this.fontBonus.drawString(g, i + 66, i2 + 20, new StringBuffer().append("+ ").append(unit.slotC).toString());
		g.resetClip();
		g.setColorValue(5990258);
		g.fillRect(i + 19, i2, 17, 5);
		g.fillRect(i + 19, i2 + 10, 17, 5);
		g.fillRect(i + 19, i2 + 20, 17, 5);
		g.setColorValue(16763904);
		g.fillRect(i + 20, i2 + 1, 15, 3);
		g.fillRect(i + 20, i2 + 11, 15, 3);
		g.fillRect(i + 20, i2 + 21, 15, 3);
		g.setColorValue(2438209);
		g.fillRect(i + 35 - (5 - unit.slotA) * 2, i2 + 1, (5 - unit.slotA) * 2, 3);
		g.fillRect(i + 35 - (5 - unit.slotB) * 2, i2 + 11, (5 - unit.slotB) * 2, 3);
		g.fillRect(i + 35 - (5 - unit.slotC) * 2, i2 + 21, (5 - unit.slotC) * 2, 3);
		TileMapRenderer.drawSpriteAt(g, 27, i, i2 + 7);
		TileMapRenderer.drawSpriteAt(g, 27, i, i2 + 17);
		TileMapRenderer.drawSpriteAt(g, 27, i, i2 + 27);
	}

	public static void drawLabeledBar(ImageSheet g, int i, int i2, int i3) {
		TileMapRenderer.drawSpriteAt(g, 39, i, i2);
		TileMapRenderer.drawSpriteFlags(g, 39, i + i3 - (int) TileMapRenderer.spriteWidth[39], i2, 1);
		g.resetClip();
		g.setColorValue(5990258);
		g.fillRect(i + (int) TileMapRenderer.spriteWidth[39], i2, i3 - 8, 11);
		g.setColorValue(7196662);
		g.fillRect(i + (int) TileMapRenderer.spriteWidth[39] + 1, i2 + 1, i3 - 10, 9);
	}
}
