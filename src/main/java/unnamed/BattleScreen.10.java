package unnamed;

public final class BattleScreen implements GameListener {

	private void paint(GraphicsPort g) {
		boolean flag = true;
		if(gameState == 1 && stateTimer >= 3 || gameState == 2 || gameState == 16 || gameState == 8 || gameState == 4 || gameState == 9)
			flag = false;
		else
		if(gameState == 19 || gameState == 26)
			flag = false;
		drawCounters(g);
		if(flag || needsFullRedraw) {
			needsFullRedraw = false;
			g.resetClip();
			g.setColorValue(0x61645f);
			g.fillRect(0, 0, 176, 168);
			drawTiles(g);
			drawUnits(g);
			if(defeatAnimDone && gameState == 25) {
				for(int n = 0; n < defeatedCount; n++)
					TileMapRenderer.drawActor(g, 28, defeatedUnits[n].tileX * 25 - cameraX + 12, 0 + (defeatedUnits[n].tileY + 1) * 24, 0);

			}
			if((gameState != 0 && gameState != 5 && gameState != 3 && gameState != 14) || stateTimer != 10) {
				if(gameState == 25 && !defeatAnimDone) {
					int left = (cursorX + 1) * 25 - cameraX - 3;
					int textX = left + 35;
					int shift = 0;
					int top = 0 + cursorY * 24 - g.getHeight2(9) + 6;
					// the balloon flips below the cursor when it would leave the top edge
					if(top < 0) {
						shift = 2;
						top += TileMapRenderer.spriteHeights[43] + 24 - 8;
						if(left > 117) {
							int flippedX = cursorX * 25 - cameraX - TileMapRenderer.spriteWidths[43];
							textX = flippedX + 33;
							TileMapRenderer.drawSpriteFlags(g, 43, flippedX, top, 1);
						} else {
							TileMapRenderer.drawSpriteAt(g, 43, left, top);
						}
					} else
					if(left > 117) {
						int flippedX = cursorX * 25 - cameraX - TileMapRenderer.spriteWidths[42];
						textX = flippedX + 33;
						TileMapRenderer.drawSpriteFlags(g, 42, flippedX, top, 1);
					} else {
						TileMapRenderer.drawSpriteAt(g, 42, left, top);
					}
					fontText.drawAligned(g, textX, top + 3 + shift, "DEFEATED!!", (byte)1);
					fontText.drawAligned(g, textX, top + 15 + shift, (new StringBuffer()).append("SP +").append(spGain).toString(), (byte)1);
				} else
				if(gameState != 7 && gameState != 20 && (gameState != 22 || frameCounter <= 61)) {
					if(gameState == 12)
						drawTransition(g);
					else
					if(gameState == 21) {
						g.resetClip();
						g.drawImageAt(19, activeUnit.tileX * 25 + stateTimer * (targetUnit.tileX - activeUnit.tileX) * 25 / 7 - cameraX, activeUnit.tileY * 24 + stateTimer * (targetUnit.tileY - activeUnit.tileY) * 24 / 7);
					} else
					if(gameState == 22) {
						int distance = 0;
						if(Math.abs(playerUnits[0].tileY - 3) > 0)
							distance = Math.abs(playerUnits[0].tileY - 3);
						if(Math.abs((activeUnit.tileY + 1) - 3) > distance)
							distance = Math.abs(activeUnit.tileY - 3);
						int rows = 3 - distance;
						int panelY = (frameCounter <= 6 ? 24 * rows * frameCounter / 6 : 24 * rows) - 12;
						if(frameCounter < 29) {
							if(frameCounter > 6)
								g.drawImageAt(45, 0, 66);
							int leftX = frameCounter > 18 ? 3 : 3 + ((18 - frameCounter) * 125) / 8;
							int rightX = frameCounter > 25 ? 47 : 47 + ((25 - frameCounter) * 81) / 7;
							if(frameCounter > 18)
								TileMapRenderer.drawSpriteAt(g, TileMapRenderer.animFrameIds[activeUnit.kind], rightX, 54);
							if(frameCounter > 10)
								TileMapRenderer.drawSpriteAt(g, TileMapRenderer.animFrameIds[0], leftX, 54);
						}
						if(frameCounter == 29) {
							particleX[0] = GameManager.nextRandom(176);
							particleY[0] = 17 + GameManager.nextRandom(44);
							for(int n = 1; n < 10; n++) {
								particleX[n] = ((particleX[n - 1] + 17) + GameManager.nextRandom(88)) % 176;
								particleY[n] = 17 + GameManager.nextRandom(44);
							}

						}
						g.resetClip();
						if(rows != 0)
							drawPanelFrame(g, panelY);
					}
				} else
				if(attackMode != 2 && attackMode != 0) {
					if(frameCounter > effectStartFrame) {
						// decides whether the effect is shown on the target or on the attacker
						boolean hitsTarget = targetUnit.kind == 5 && targetWeapon != -1 && (weaponTypes[targetWeapon] == 0 || weaponTypes[targetWeapon] == 1)
								? gameState == 20
								: gameState == 7 || gameState == 22;
						Unit hitUnit;
						byte weapon;
						if(!hitsTarget) {
							hitUnit = activeUnit;
							weapon = targetWeapon;
						} else {
							hitUnit = targetUnit;
							weapon = activeWeapon;
						}
						int centerX = hitUnit.tileX * 25 - cameraX + 12;
						int baseY = 0 + (hitUnit.tileY + 1) * 24;
						if(weaponTypes[weapon] == 0 || weaponTypes[weapon] == 1) {
							if(weapon != 0 && weapon != 11 && weapon != 13) {
								if(weapon == 1)
									hitUnit.drawEffect(g, 36, centerX, baseY);
								else
									hitUnit.drawEffect(g, 37, centerX, baseY);
							} else {
								hitUnit.drawEffect(g, 35, centerX, baseY);
							}
						}
						int textX = hitUnit.tileX * 25 - cameraX;
						int textY = 0 + (hitUnit.tileY + 1) * 24 - 12 - TileMapRenderer.spriteOffsetsY[8];
						if(gameState == 22) {
							fontDamage.drawAligned(g, textX + damageOffsetX[0], textY + damageOffsetY[0] - stateTimer * 2, (new StringBuffer()).append(damageValues[0]).append("").toString(), (byte)1);
						} else {
							for(int n = 0; n < 12; n++) {
								int rise = stateTimer - n * 2;
								if(rise <= 3) {
									if(damageValues[n] == -2)
										fontDamage.drawAligned(g, textX + damageOffsetX[n], textY + damageOffsetY[n] - rise * 2, "miss", (byte)1);
									else
									if(damageValues[n] != -1)
										fontDamage.drawAligned(g, textX + damageOffsetX[n], textY + damageOffsetY[n] - rise * 2, (new StringBuffer()).append(damageValues[n]).append("").toString(), (byte)1);
								}
							}

						}
					}
				} else
				if(frameCounter > effectStartFrame && !effectSkipped) {
					int col = targetTile % mapWidth;
					int row = targetTile / mapWidth;
					int centerX = col * 25 - cameraX + 12;
					int baseY = 0 + (row + 1) * 24;
					if(weaponTypes[activeWeapon] == 0 || weaponTypes[activeWeapon] == 1) {
						if(activeWeapon != 0 && activeWeapon != 11 && activeWeapon != 13) {
							if(activeWeapon == 1)
								TileMapRenderer.drawActor(g, 1, centerX, baseY, 0);
							else
								TileMapRenderer.drawActorFrame(g, 0, 1, centerX, baseY, 0);
						} else {
							TileMapRenderer.drawActor(g, 0, centerX, baseY, 0);
						}
					}
				}
			} else {
				byte kind = tileKind(tileMap[tileAt(cursorX, cursorY)]);
				byte index = tileIndex(tileMap[tileAt(cursorX, cursorY)]);
				if(kind == 3 || kind == 4) {
					int margin = 0;
					g.resetClip();
					int left = (cursorX + 1) * 25 - cameraX - 3;
					int textX = left + 35;
					int top = 0 + cursorY * 24 - g.getHeight2(9) + 6;
					int shift = 0;
					if(top < 0) {
						shift = 2;
						top += TileMapRenderer.spriteHeights[43] + 24 - 8;
						if(left > 117) {
							int flippedX = cursorX * 25 - cameraX - TileMapRenderer.spriteWidths[43];
							textX = flippedX + 36;
							TileMapRenderer.drawSpriteFlags(g, 43, flippedX, top, 1);
						} else {
							TileMapRenderer.drawSpriteAt(g, 43, left, top);
						}
					} else
					if(left > 117) {
						int flippedX = cursorX * 25 - cameraX - TileMapRenderer.spriteWidths[42];
						textX = flippedX + 36;
						TileMapRenderer.drawSpriteFlags(g, 42, flippedX, top, 1);
					} else {
						TileMapRenderer.drawSpriteAt(g, 42, left, top);
					}
					String s = "Hp ";
					String hpText;
					Unit[] units;
					if(kind == 3) {
						hpText = (new StringBuffer()).append(s).append(playerUnits[index].hp).append("/").append(playerUnits[index].maxHp).toString();
						units = playerUnits;
					} else {
						if(enemyUnits[index].maxHp >= 1000 && enemyUnits[index].hp >= 1000)
							hpText = (new StringBuffer()).append(s).append("???/???").toString();
						else
							hpText = (new StringBuffer()).append(s).append(enemyUnits[index].hp).append("/").append(enemyUnits[index].maxHp).toString();
						units = enemyUnits;
					}
					String name = data.TextBox.unitNames[units[index].kind];
					fontText.drawAligned(g, textX, top + 3 + shift, name, (byte)1);
					fontText.drawAligned(g, textX, top + 15 + shift, hpText, (byte)1);
				}
			}
		}
		if(gameState != 23 && gameState != 24) {
			if(gameState == 1 && stateTimer >= 3 || gameState == 2 || gameState == 16 || gameState == 8 || gameState == 4 || gameState == 9) {
				drawMenu(g);
			} else
			if(gameState == 19) {
				TileMapRenderer.drawFrameBorder(g, 0, 56, 176);
				drawLabeledBar(g, 17 + 73 * cursorX, 108, 82);
				fontArrow.drawString(g, (17 + 73 * cursorX + 2) - frameCounter % 3, 110, "<");
				fontArrow.drawString(g, 17 + 73 * cursorX + 75 + frameCounter % 3, 110, ">");
				fontText.drawAligned(g, 79, 63, data.TextBox.unitNames[activeUnit.kind], (byte)2);
				fontText.drawString(g, 115, 63, data.TextBox.unitNames[targetUnit.kind]);
				fontText.drawString(g, 91, 63, "VS");
				fontBonus.drawString(g, 21, 73, "HP");
				fontBonus.drawString(g, 21, 85, "Act");
				fontBonus.drawString(g, 21, 97, "Acc");
				if(activeUnit.hp >= 1000)
					fontText.drawAligned(g, 67, 73, "???/???", (byte)1);
				else
					fontText.drawAligned(g, 67, 73, (new StringBuffer()).append(activeUnit.hp).append("/").append(activeUnit.maxHp).toString(), (byte)1);
				if(targetUnit.hp >= 1000)
					fontText.drawAligned(g, 132, 73, "???/???", (byte)1);
				else
					fontText.drawAligned(g, 132, 73, (new StringBuffer()).append(targetUnit.hp).append("/").append(targetUnit.maxHp).toString(), (byte)1);
				if(activeWeapon != -1)
					fontText.drawAligned(g, 67, 85, data.TextBox.weaponNames[activeWeapon], (byte)1);
				if(targetWeapon != -1)
					fontText.drawAligned(g, 134, 85, data.TextBox.weaponNames[targetWeapon], (byte)1);
				else
					fontText.drawAligned(g, 134, 85, data.TextBox.weaponNames[28], (byte)1);
				fontText.drawAligned(g, 68, 97, (new StringBuffer()).append(move(activeWeapon, activeUnit, targetUnit, false)).append("%").toString(), (byte)1);
				if(targetWeapon != -1 && targetWeapon != 27)
					fontText.drawAligned(g, 134, 97, (new StringBuffer()).append(move(targetWeapon, targetUnit, activeUnit, true)).append("%").toString(), (byte)1);
				fontText.drawString(g, 25, 110, "Select Weapon");
				fontText.drawString(g, 113, 110, "Confirm");
			} else
			if(gameState == 26) {
				if(menuIndex % 2 == 0)
					drawUnitPanel(g, true, true, panelEntries[dialogIndex][menuIndex]);
				else
					drawUnitPanel(g, false, false, panelEntries[dialogIndex][menuIndex]);
			}
		} else {
			TileMapRenderer.drawActor(g, 32, 4, 30, 0);
			g.drawImageAt(31, 22, 68);
			fontText.drawAligned(g, 101, 74, "Total turns:", (byte)2);
			fontText.drawString(g, 106, 74, (new StringBuffer()).append(totalTurns).append("").toString());
			fontStage.drawString(g, 95, 35, (new StringBuffer()).append("STAGE ").append(numStage + 1).toString());
			if(gameState == 23) {
				fontMission.drawAligned(g, 88, 51, "MISSION", (byte)1);
				fontMission.drawAligned(g, 88, 59, "COMPLETED!!", (byte)1);
				fontText.drawAligned(g, 101, 84, "Defeats:", (byte)2);
				fontText.drawString(g, 106, 84, (new StringBuffer()).append(defeats).append("").toString());
				fontText.drawAligned(g, 101, 94, "Continue:", (byte)2);
				fontText.drawString(g, 106, 94, (new StringBuffer()).append(continues[numStage]).append("").toString());
				fontText.drawAligned(g, 101, 104, "RANK:", (byte)2);
				String s1 = "";
				switch(rank / 20) {
				case 0:
					s1 = "D";
					break;

				case 1:
					s1 = "C";
					break;

				case 2:
					s1 = "B";
					break;

				case 3:
					s1 = "A";
					break;

				case 4:
					s1 = "S";
					break;
				}
				fontMission.drawString(g, 106, 105, s1);
				fontText.drawAligned(g, 101, 114, "Bonus:", (byte)2);
				fontText.drawString(g, 106, 114, (new StringBuffer()).append(bonus).append("").toString());
			} else {
				fontMission.drawAligned(g, 88, 59, "MISSION FAILED!!", (byte)1);
				fontText.drawString(g, 63, 91, "Retry");
				fontText.drawString(g, 63, 101, "Back to Title");
				fontArrow.drawString(g, 55, 91 + menuIndex * 10, ">");
			}
		}
		fontText.drawString(g, 8, 171, statusText);
	}

	private void drawTransition(GraphicsPort g) {
		g.resetClip();
		g.setColorRgb(0, 0, 0);
		if(stateTimer <= 18) {
			int k = stateTimer;
			g.setColorValue(0);
			for(int i = 0; i < 8; i++) {
				for(int j = 0; j < 8; j++) {
					int diff = Math.abs(i - j);
					int dist = Math.max(i, j) + diff;
					if(dist >= k - 3 && dist <= k)
						sizeMap[i][j] = k - dist;
					if(sizeMap[i][j] > 0) {
						int xP = sizeMap[i][j];
						int r = 3;
						int width = ((176 * xP) / r) / 8 + 1;
						int height = ((168 * xP) / r) / 8 + 1;
						g.fillRect(176 * i / 8 + 11 - width / 2, 168 * j / 8 + 10 - height / 2, width, height);
					}
				}

			}

		} else {
			transitionStep = 18 - (stateTimer - 18 - 10);
			g.setColorValue(0);
			for(int i = 0; i < 8; i++) {
				for(int j = 0; j < 8; j++) {
					int diff = Math.abs(i - j);
					int dist = Math.max(i, j) + diff;
					if(dist >= transitionStep - 3 && dist <= transitionStep)
						sizeMap[8 - i - 1][8 - j - 1] = transitionStep - dist;
					if(sizeMap[i][j] > 0) {
						int xP = sizeMap[i][j];
						int r = 3;
						int width = (176 * xP) / r / 8;
						int height = (168 * xP) / r / 8;
						g.fillRect(176 * i / 8 + 11 - width / 2, 168 * j / 8 + 10 - height / 2, width, height);
					}
				}

			}

			int x = (176 - g.getWidth2(30)) / 2;
			int y = (150 - g.getHeight2(30)) / 2;
			if(turnSide == 0)
				g.drawImageAt(30, x, y);
			else
				g.drawImageAt(29, x, y);
		}
	}

	public static void drawBanner(GraphicsPort g, String s, String s1) {
		int j = g.getWidth2(54);
		int i = g.getHeight2(54);
		SpriteFont font = new SpriteFont((short)23, Assets.fontBannerGlyphs, (byte)9, Assets.fontBannerWidths);
		g.resetClip();
		g.drawImageAt(54, 0, 208 - i);
		g.drawImageTransformed(54, 176 - j, 208 - i, 1);
		font.drawAligned(g, j / 2, 208 - font.getHeight(), s, (byte)1);
		font.drawAligned(g, 176 - j / 2, 208 - font.getHeight(), s1, (byte)1);
	}

	private void paintLoading(GraphicsPort g) {
		g.setColorValue(0);
		g.fillRect(0, 0, 176, 208);
		int progress = (loadProgress * 100) / 115;
		g.resetClip();
		g.setColorValue(0xffffff);
		g.drawRect(36, 108, 103, 9);
		g.fillRect(38, 110, progress, 6);
		String s = "Now Loading ";
		for(int i = 0; i < frameCounter; i++)
			s = s.concat(".");

		fontLoading.drawString(g, 88 - fontLoading.stringWidth("Now Loading".toCharArray()) / 2, 104 - fontLoading.getHeight(), s);
	}

	public static final byte panelEntries[][];
	public static final byte stageTable[];
	public static final byte unitTable[];
	public static final byte rangeTable[];
	public static final byte weaponTypes[];
	public static final byte moveTable[];
	public static final int scoreTable[];
	public static final byte costTable[];
	private int transitionStep = 0;
	private int sizeMap[][] = new int[8][8];
	private SpriteFont fontLoading = new SpriteFont((short)22, Assets.fontLoadingGlyphs, (byte)7, Assets.fontLoadingWidths);
	private SpriteFont fontText = new SpriteFont((short)24, Assets.fontTextGlyphs, (byte)8, Assets.fontTextWidths);
	private SpriteFont fontArrow = new SpriteFont((short)23, Assets.fontBannerGlyphs, (byte)9, Assets.fontBannerWidths);
	private SpriteFont fontStage = new SpriteFont((short)27, Assets.fontStageGlyphs, (byte)7, Assets.fontStageWidths);
	private SpriteFont fontMission = new SpriteFont((short)32, Assets.fontMissionGlyphs, (byte)5, Assets.fontMissionWidths);
	private SpriteFont fontDamage;
	private SpriteFont fontBonus;
	public int frameCounter;
	public int stateTimer;
	public int subTimer;
	public boolean needsFullRedraw = true;
	public int cursorX;
	public int cursorY;
	public int mapHeight;
	public int menuIndex;
	public int mapWidth;
	public static int numStage;
	public byte gameState;
	private Unit activeUnit;
	private byte activeWeapon;
	public byte attackMode;
	public Unit targetUnit;
	public int targetTile;
	private byte targetWeapon;
	private int damageValues[] = new int[12];
	private static byte turnSide;
	private int totalTurns = 1;
	private int cameraX;
	private short tileMap[];
	public Unit playerUnits[] = new Unit[9];
	public Unit enemyUnits[] = new Unit[40];
	public String statusText = "";
	public int defeats;
	public byte continues[] = new byte[8];
	public int rank;
	public int bonus;
	public int effectStartFrame;
	public boolean effectSkipped;
	public boolean defeatAnimDone = false;
	public Unit defeatedUnits[] = new Unit[12];
	public byte defeatedCount;
	public int particleX[] = new int[10];
	public int particleY[] = new int[10];
	public byte damageOffsetX[] = new byte[12];
	public byte damageOffsetY[] = new byte[12];
	public int loadProgress;
	public int spGain;
	public byte dialogIndex;

}
