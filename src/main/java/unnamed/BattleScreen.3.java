package unnamed;

import data.GameText;

public final class BattleScreen implements GameListener {
	public GameManager host;
	private SpriteFont fontSmall = new SpriteFont((short)21, Assets.smallFontData, (byte)7, Assets.smallFontMap);
	private SpriteFont textFont = new SpriteFont((short)24, Assets.textFontData, (byte)8, Assets.textFontMap);
	public static final byte[] ABILITY_NAMES;
	public static final byte[] ABILITY_SHORT_NAMES;
	public static final byte[] WEAPON_MULTIPLIER;
	public static final byte[] ITEM_KIND;
	public int pathIndex;
	public int lines2;
	public byte[] buffer;
	public static boolean debugMode;
	private boolean upPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean downPressed;
	private boolean selectPressed;
	private boolean backPressed;
	private boolean confirmPressed;
	private boolean backQueued;
	private boolean cycleBackward;
	private boolean cycleForward;
	public short lastKey;
	public int frameCounter;
	public int animFrame;
	public int animFrame2;
	public boolean active = true;
	public int cursorX;
	public int cursorY;
	public int menuIndex;
	public int blinkFrame;
	public static final byte WEAPON_LEVEL[];
	public static final int[] ROW_POSITIONS;
	public int mapRows;
	public int mapCols;
	public int activeSlots;
	public boolean[] cleared = new boolean[8];
	public static int currentStage;
	public static boolean soundEnabled;
	public byte phase;
	public byte state;
	public int[] pathX = new int[24];
	public int[] moveOrigin = new int[2];
	public int[] moveTarget = new int[2];
	private Unit activeUnit;
	private byte activeWeapon;
	public byte actionType;
	public Unit targetUnit;
	public int attackX;
	public int targetIndex;
	private byte defenderWeapon;
	private int[] damageRolls = new int[12];
	public static final byte WEAPON_FLAGS[];
	public static final byte WEAPON_TYPE[];
	private boolean[] mechActive;
	private boolean[] deployed;
	private static byte menuState;
	private int cameraX;
	public static final byte ammo[];
	private short[] cellActions;
	private boolean[] blockedCells;
	private boolean[] tileVisible;
	public Unit[] playerUnits = new Unit[9];
	public Unit[] enemyUnits = new Unit[40];
	public String message = "";
	public int pixelWidth;
	public int armorTotal;
	public byte[] armorValues = new byte[8];
	public int maxLevel;
	public byte effectId;
	public boolean actionTaken = false;
	public Unit[] actionLog = new Unit[12];
	public byte actionCount;
	public byte lastAction;
	public int actionCount2 = 0;
	public byte[] animFrames = new byte[12];
	public byte[] animDelays = new byte[12];
	public String[] lines;
	public int visibleRows;
	public int scrollOffset;
	public byte endingSlot;
	public static final byte dialogLines[][];
	public boolean[] enemyAlive = new boolean[40];
	public byte[] portraitIndexes = new byte[]{7, 6, 5, 8, -1, -1, -1, -1};

	private void tick() {
		boolean scrolling = false;
		if (menuState == 1) {
			if (this.backQueued) {
				this.onHide();
				this.backQueued = false;
			} else if (this.confirmPressed) {
				this.returnToMenu();
				this.confirmPressed = false;
			}
		}

		TileMapRenderer.advanceActor(85, false);
		if (currentStage == 5 || currentStage == 7) {
			TileMapRenderer.advanceActor(27, false);
		}

		this.animFrame2 = (this.animFrame2 + 1) % 11;
		if (this.state == 0 || this.state == 3 || this.state == 5 || this.state == 14) {
			// keep the cursor inside the visible part of the map, scrolling step by step
			if (this.cursorX * 25 - this.cameraX < 44) {
				this.cameraX -= 12;
				if (this.cursorX * 25 - this.cameraX < 44) {
					scrolling = true;
				}
			}

			if (this.cameraX < 0) {
				this.cameraX = 0;
				scrolling = false;
			}

			if (this.cursorX * 25 - this.cameraX > 117) {
				this.cameraX += 12;
				if (this.cursorX * 25 - this.cameraX > 117) {
					scrolling = true;
				}
			}

			if (this.cameraX > this.pixelWidth - 176) {
				this.cameraX = this.pixelWidth - 176;
				scrolling = false;
			}
		}

		if (!scrolling) {
			switch (this.state) {
			case 0:
				this.chooseAction();
				break;
			case 1:
			case 4:
			case 16:
				this.updateCursor();
				break;
			case 2:
				this.frameCounter = (this.frameCounter + 1) % 1000;
				if (!this.selectPressed && !this.backPressed && !this.confirmPressed && !this.backQueued) {
					if (this.upPressed || this.downPressed) {
						if (this.cursorX == 1) {
							this.cursorX = 0;
						} else {
							this.cursorX = 1;
						}

						this.downPressed = false;
						this.upPressed = false;
						return;
					}

					if (this.cursorX == 1) {
						if (this.leftPressed) {
							if (this.cursorY == 0) {
								if (this.blinkFrame != 0) {
									--this.blinkFrame;
								} else if (this.actionCount2 > 4) {
									this.cursorY = 3;
									this.blinkFrame = (byte)(this.actionCount2 - 4);
								} else {
									this.cursorY = (byte)(this.actionCount2 - 1);
								}
							} else {
								--this.cursorY;
							}

							this.leftPressed = false;
							return;
						}

						if (this.rightPressed) {
							if (this.cursorY != 3 && this.cursorY != this.actionCount2 - 1) {
								++this.cursorY;
							} else if (this.blinkFrame + 4 < this.actionCount2) {
								++this.blinkFrame;
							} else {
								this.cursorY = 0;
								this.blinkFrame = 0;
							}

							this.rightPressed = false;
							return;
						}
					}
				} else {
					this.startAction((byte)0);
					this.backQueued = false;
					this.confirmPressed = false;
					this.backPressed = false;
					this.selectPressed = false;
					this.cursorX = this.activeUnit.posX;
					this.cursorY = this.activeUnit.posY;
				}
				break;
			case 3:
			case 14:
				this.frameCounter = (this.frameCounter + 1) % 100;
				TileMapRenderer.advanceActor(86, false);
				if (menuState == 0) {
					if (!this.selectPressed && !this.backPressed && !this.upPressed && !this.cycleBackward && !this.downPressed && !this.cycleForward && !this.leftPressed && !this.rightPressed) {
						if (this.animFrame < 10) {
							++this.animFrame;
						}
					} else {
						this.animFrame = 0;
					}

					if (!this.backPressed && !this.backQueued || this.state != 3) {
						if (!this.selectPressed && !this.confirmPressed) {
							this.moveCursor();
							return;
						} else if (this.cursorX == this.activeUnit.posX && this.cursorY == this.activeUnit.posY) {
							this.moveOrigin[0] = this.moveTarget[0] = this.cursorX;
							this.moveOrigin[1] = this.moveTarget[1] = this.cursorY;
							this.cursorY = 0;
							this.cursorX = 0;
							this.lines2 = 0;
							this.startAction(this.state == 3 ? (byte)1 : (byte)16);
							this.animFrame = 3;
						} else if (this.buffer[this.cellIndex(this.cursorX, this.cursorY)] != -1 && this.cellActions[this.cellIndex(this.cursorX, this.cursorY)] == -1) {
							this.moveOrigin[0] = this.cursorX;
							this.moveOrigin[1] = this.cursorY;
							this.moveTarget[0] = this.activeUnit.posX;
							this.moveTarget[1] = this.activeUnit.posY;
							this.lines2 = this.tracePath(this.activeUnit.dir, this.activeUnit.posX, this.activeUnit.posY, this.moveOrigin[0], this.moveOrigin[1]);
							this.startAction(this.state == 3 ? (byte)6 : (byte)15);
							this.cellActions[this.cellIndex(this.moveOrigin[0], this.moveOrigin[1])] = this.cellActions[this.cellIndex(this.moveTarget[0], this.moveTarget[1])];
							this.cellActions[this.cellIndex(this.moveTarget[0], this.moveTarget[1])] = -1;
							this.activeUnit.posX = this.moveOrigin[0];
							this.activeUnit.posY = this.moveOrigin[1];
							if (this.pathX[0] < this.pathX[1]) {
								this.activeUnit.palette = 0;
							} else if (this.pathX[1] < this.pathX[0]) {
								this.activeUnit.palette = 1;
							}

							this.activeUnit.level = this.buffer[this.cellIndex(this.moveOrigin[0], this.moveOrigin[1])];
						}

						this.confirmPressed = false;
						this.selectPressed = false;
					} else {
						this.cursorX = this.activeUnit.posX;
						this.cursorY = this.activeUnit.posY;
						this.startAction((byte)0);
						this.setScrollPos(this.cursorX * 25 + 12 - 88);
						this.backQueued = false;
						this.backPressed = false;
					}
				} else if (this.animFrame < 5) {
					++this.animFrame;
				} else if (this.activeUnit.posX == this.moveOrigin[0] && this.activeUnit.posY == this.moveOrigin[1]) {
					if (this.activeWeapon != -1) {
						this.lines2 = 0;
						this.startAction((byte)21);
					} else {
						this.finishAction();
					}
				} else {
					this.animFrame = 0;
					this.moveTarget[0] = this.activeUnit.posX;
					this.moveTarget[1] = this.activeUnit.posY;
					this.lines2 = this.tracePath(this.activeUnit.dir, this.activeUnit.posX, this.activeUnit.posY, this.moveOrigin[0], this.moveOrigin[1]);
					this.cellActions[this.cellIndex(this.moveOrigin[0], this.moveOrigin[1])] = this.cellActions[this.cellIndex(this.moveTarget[0], this.moveTarget[1])];
					this.cellActions[this.cellIndex(this.moveTarget[0], this.moveTarget[1])] = -1;
					this.activeUnit.posX = this.moveOrigin[0];
					this.activeUnit.posY = this.moveOrigin[1];
					if (this.pathX[0] < this.pathX[1]) {
						this.activeUnit.palette = 0;
					} else if (this.pathX[1] < this.pathX[0]) {
						this.activeUnit.palette = 1;
					}

					this.activeUnit.level = this.buffer[this.cellIndex(this.moveOrigin[0], this.moveOrigin[1])];
					this.startAction(this.state == 3 ? (byte)6 : (byte)15);
				}
				break;
			case 5:
				this.frameCounter = (this.frameCounter + 1) % 100;
				TileMapRenderer.advanceActor(87, false);
				if (!this.selectPressed && !this.backPressed && !this.upPressed && !this.cycleBackward && !this.downPressed && !this.cycleForward && !this.leftPressed && !this.rightPressed) {
					if (this.animFrame < 10) {
						++this.animFrame;
					}
				} else {
					this.animFrame = 0;
				}

				if ((this.selectPressed || this.confirmPressed) && this.canReach(this.cursorX, this.cursorY, this.moveOrigin[0], this.moveOrigin[1], this.activeWeapon, false)) {
					if (this.activeWeapon == 29) {
						boolean enemyInRange = false;

						for (int i = 0; i < 40; ++i) {
							if (this.enemyUnits[i] != null && !this.enemyUnits[i].isNew && this.canReach(this.enemyUnits[i].posX, this.enemyUnits[i].posY, this.activeUnit.posX, this.activeUnit.posY, 29, false)) {
								enemyInRange = true;
								break;
							}
						}

						if (!enemyInRange) {
							this.message = "No enemy in attack range!";
						} else {
							this.startAction((byte)22);
						}
					} else if (this.activeWeapon != 17 && this.activeWeapon != 18) {
						if (this.distanceClass(this.cellActions[this.cellIndex(this.cursorX, this.cursorY)]) == 4) {
							this.targetIndex = this.distanceOffset(this.cellActions[this.cellIndex(this.cursorX, this.cursorY)]);
							this.actionType = 4;
							this.targetUnit = this.enemyUnits[this.targetIndex];
							this.defenderWeapon = -1;

							// the defender answers with the strongest slot it can use against the attacker
							for (int slot = 3; slot >= 0; --slot) {
								if (this.targetUnit.slots[slot] != -1 && this.targetUnit.level >= ABILITY_NAMES[this.targetUnit.slots[slot]] && this.canReach(this.activeUnit.posX, this.activeUnit.posY, this.targetUnit.posX, this.targetUnit.posY, this.targetUnit.slots[slot], true)) {
									this.defenderWeapon = this.targetUnit.slots[slot];
									break;
								}
							}

							this.startAction((byte)21);
						} else if (this.distanceClass(this.cellActions[this.cellIndex(this.cursorX, this.cursorY)]) == 2) {
							this.targetIndex = this.cellIndex(this.cursorX, this.cursorY);
							this.actionType = 2;
							this.attackX = this.cursorX;
							this.startAction((byte)7);
						} else if (this.distanceClass(this.cellActions[this.cellIndex(this.cursorX, this.cursorY)]) == 0) {
							this.targetIndex = this.cellIndex(this.cursorX, this.cursorY);
							this.actionType = 0;
							this.attackX = this.cursorX;
							this.startAction((byte)7);
						}
					} else if (this.distanceClass(this.cellActions[this.cellIndex(this.cursorX, this.cursorY)]) == 3) {
						this.targetIndex = this.distanceOffset(this.cellActions[this.cellIndex(this.cursorX, this.cursorY)]);
						this.actionType = 3;
						this.targetUnit = this.playerUnits[this.targetIndex];
						this.startAction((byte)7);
					}

					this.confirmPressed = false;
					this.selectPressed = false;
				} else if (!this.backPressed && !this.backQueued) {
					if (!this.cycleBackward && !this.cycleForward) {
						this.moveCursor();
						return;
					}

					byte start = 0;
					int targetKind = 4;
					if (this.activeWeapon == 18 || this.activeWeapon == 17) {
						targetKind = 3;
					}

					if (this.distanceClass(this.cellActions[this.cellIndex(this.cursorX, this.cursorY)]) == targetKind) {
						start = this.distanceOffset(this.cellActions[this.cellIndex(this.cursorX, this.cursorY)]);
					}

					int step = 1;
					if (this.cycleBackward) {
						step = -1;
					}

					boolean searching = true;
					int index = (start + step) % this.enemyAlive.length;

					// jump the cursor to the next marked unit, wrapping around the list
					while (true) {
						if (index < 0) {
							index = this.enemyAlive.length - 1;
						}

						if (!searching) {
							this.cycleForward = false;
							this.cycleBackward = false;
							return;
						}

						if (this.enemyAlive[index]) {
							if (targetKind == 3) {
								this.cursorX = this.playerUnits[index].posX;
								this.cursorY = this.playerUnits[index].posY;
							} else {
								this.cursorX = this.enemyUnits[index].posX;
								this.cursorY = this.enemyUnits[index].posY;
							}

							this.setScrollPos(this.cursorX * 25 + 12 - 88);
							searching = false;
						}

						if (index == start) {
							searching = false;
						}

						index = (index + step) % this.enemyAlive.length;
					}
				} else {
					this.startAction((byte)1);
					this.setScrollPos(this.moveOrigin[0] * 25 + 12 - 88);
					this.backQueued = false;
					this.backPressed = false;
				}
				break;
			case 6:
			case 15:
				boolean moveDone = false;
				if (this.activeUnit.tally == 32) {
					if (this.frameCounter == 0) {
						this.setScrollPos(this.pathX[this.pathIndex] * 25 + 12 - 88);
						if (!this.activeUnit.applyItem(this.activeUnit.tally, false)) {
							this.activeUnit.tally = 33;
						}
					} else if (!this.activeUnit.applyItem(this.activeUnit.tally, true)) {
						this.activeUnit.tally = 31;
						moveDone = true;
					}
				} else {
					this.activeUnit.applyItem(33, false);
					int direction;
					if (this.pathX[this.pathIndex] < this.pathX[this.pathIndex + 1]) {
						direction = 1;
					} else if (this.pathX[this.pathIndex] > this.pathX[this.pathIndex + 1]) {
						direction = -1;
					} else {
						direction = 0;
					}

					// half a tile per frame along the path
					this.setScrollPos(this.pathX[this.pathIndex] * 25 + 12 + this.frameCounter * direction * 25 / 2 - 88);
					++this.frameCounter;
					if (this.frameCounter == 2) {
						if (this.pathIndex + 1 < this.lines2) {
							this.frameCounter = 0;
							++this.pathIndex;
							if (this.pathX[this.pathIndex] < this.pathX[this.pathIndex + 1]) {
								this.activeUnit.palette = 0;
							} else if (this.pathX[this.pathIndex] > this.pathX[this.pathIndex + 1]) {
								this.activeUnit.palette = 1;
							}
						} else if (!this.activeUnit.hasSkill(32)) {
							moveDone = true;
						} else {
							this.activeUnit.tally = 32;
							this.activeUnit.applySkill(32, true);
						}
					}
				}

				if (moveDone) {
					this.activeUnit.tally = 31;
					if (menuState == 0) {
						boolean showMenu = true;
						if (this.maxLevel == 0 && currentStage == 1 && this.activeUnit.kind == 0) {
							int targetY = -1;
							int targetX = -1;
							this.cursorX = this.activeUnit.posX;
							this.cursorY = this.activeUnit.posY;

							for (int i = 0; i < 40; ++i) {
								if (this.enemyUnits[i] != null && this.enemyUnits[i].kind == 6) {
									targetX = this.enemyUnits[i].posX;
									targetY = this.enemyUnits[i].posY;
								}
							}

							if (targetX != -1 && Math.abs(this.activeUnit.posX - targetX) + Math.abs(this.activeUnit.posY - targetY) == 1) {
								showMenu = false;
							}
						}

						if (!showMenu) {
							this.finishAction();
							return;
						}

						this.startAction(this.state == 6 ? (byte)1 : (byte)16);
					} else if (menuState == 1) {
						if (this.activeWeapon != -1) {
							this.startAction((byte)21);
						} else {
							this.finishAction();
						}
					}
				}
				break;
			case 7:
			case 20:
				this.updateConfirm();
				break;
			case 8:
				this.frameCounter = (this.frameCounter + 1) % 1000;
				boolean textChanged = false;
				if (this.menuIndex != 4) {
					if (this.upPressed) {
						this.scrollOffset = 0;
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 3;
						}

						textChanged = true;
						this.upPressed = false;
					} else if (this.downPressed) {
						this.scrollOffset = 0;
						this.menuIndex = (this.menuIndex + 1) % 4;
						textChanged = true;
						this.downPressed = false;
					}
				}

				if (textChanged) {
					switch (this.menuIndex) {
					case 0:
						this.lines = this.textFont.wrapText(this.idleWarningText().toCharArray(), 136);
						break;
					case 1:
						byte[] saved = RecordHelper.readRecord("s", 1);
						if (saved[0] != 1) {
							this.lines = this.textFont.wrapText("Do you want to save the game?".toCharArray(), 136);
						} else {
							this.lines = this.textFont.wrapText("This will overwrite the saved game. Are you sure?".toCharArray(), 136);
						}
						break;
					case 2:
						String text = "" + GameText.stageNames[currentStage] + "\n\n";
						if (currentStage == 5) {
							text += "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n";
						} else if (currentStage == 7) {
							text += "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n";
						} else {
							text += "Loss: Your mech-warrior is defeated.\n\n";
						}

						this.visibleRows = 6;
						text += GameText.stageEndings[currentStage];
						this.lines = this.textFont.wrapText(text.toCharArray(), 136);
						break;
					case 3:
						this.lines = this.textFont.wrapText("Are you sure to retreat?\nIt will upset grades of your warriors. SP will be retained.".toCharArray(), 136);
						break;
					default:
						break;
					}
				}

				switch (this.menuIndex) {
				case 0:
				case 1:
				case 3:
					if (this.leftPressed) {
						--this.blinkFrame;
						if (this.blinkFrame < 0) {
							this.blinkFrame = 1;
						}

						this.leftPressed = false;
					} else if (this.rightPressed) {
						this.blinkFrame = (this.blinkFrame + 1) % 2;
						this.rightPressed = false;
					} else if ((this.selectPressed || this.confirmPressed) && this.menuIndex == 0) {
						if (this.blinkFrame == 0) {
							this.startAction((byte)12);
						} else {
							this.startAction((byte)0);
						}

						this.confirmPressed = false;
						this.selectPressed = false;
					} else if ((this.selectPressed || this.confirmPressed) && this.menuIndex == 3) {
						if (this.blinkFrame == 0) {
							// retreating costs every deployed warrior some power
							for (int i = 0; i < 9; ++i) {
								if (this.deployed[i] && !this.playerUnits[i].isNew && this.playerUnits[i].kind != 0) {
									this.playerUnits[i].power -= 10;
									if (this.playerUnits[i].power < 0) {
										this.playerUnits[i].power = 0;
									}
								}
							}

							this.enterPhase((byte)2);
							++this.armorValues[currentStage];
							++this.armorTotal;
							if (this.armorValues[currentStage] > 100) {
								this.armorValues[currentStage] = 100;
							}
						} else {
							this.startAction((byte)0);
						}

						this.confirmPressed = false;
						this.selectPressed = false;
					} else if ((this.selectPressed || this.confirmPressed) && this.menuIndex == 1) {
						if (this.blinkFrame == 0) {
							this.saveGame();
							this.menuIndex = 4;
						} else {
							this.startAction((byte)0);
						}

						this.confirmPressed = false;
						this.selectPressed = false;
					}
					break;
				case 2:
					this.frameCounter = (this.frameCounter + 1) % 100;
					this.applyScroll();
					break;
				case 4:
					if (this.selectPressed || this.backPressed || this.confirmPressed || this.backQueued) {
						this.resetKeys();
						this.startAction((byte)0);
					}
					break;
				default:
					break;
				}

				if (this.backPressed || this.backQueued) {
					this.startAction((byte)0);
					this.backQueued = false;
					this.backPressed = false;
				}
				break;
			case 9:
				if (this.selectPressed || this.backPressed || this.confirmPressed) {
					this.confirmPressed = false;
					this.backPressed = false;
					this.selectPressed = false;
					this.startAction((byte)0);
				}

				this.frameCounter = (this.frameCounter + 1) % 100;
				this.applyScroll();
				break;
			case 12:
				if (this.animFrame <= 46) {
					++this.animFrame;
					if (this.animFrame == 20) {
						if (menuState == 1) {
							for (int i = 0; i < 40; ++i) {
								if (this.enemyUnits[i] != null && !this.enemyUnits[i].isNew) {
									this.setScrollPos(this.enemyUnits[i].posX * 25 + 12 - 88 + 0);
									this.cursorX = this.enemyUnits[i].posX;
									this.cursorY = this.enemyUnits[i].posY;
									return;
								}
							}
						} else {
							for (int i = 0; i < 9; ++i) {
								if (this.playerUnits[i] != null && !this.playerUnits[i].isNew) {
									this.cursorX = this.playerUnits[i].posX;
									this.cursorY = this.playerUnits[i].posY;
									this.setScrollPos(this.cursorX * 25 + 12 - 88 + 0);
									return;
								}
							}
						}
					}
					break;
				}

				this.startAction((byte)0);
				break;
			case 13:
				this.effectId = 33;
				if (!TileMapRenderer.advanceActor(33, false)) {
					for (int row = 0; row < this.mapRows; ++row) {
						for (int col = 0; col < this.mapCols; ++col) {
							if (this.tileVisible[this.cellIndex(col, row)]) {
								switch (this.distanceClass(this.cellActions[this.cellIndex(col, row)])) {
								case 0:
								case 2:
									this.cellActions[this.cellIndex(col, row)] = -1;
									break;
								case 3:
									this.playerUnits[this.distanceOffset(this.cellActions[this.cellIndex(col, row)])].hp -= this.playerUnits[this.distanceOffset(this.cellActions[this.cellIndex(col, row)])].maxHp / 3;
									if (this.playerUnits[this.distanceOffset(this.cellActions[this.cellIndex(col, row)])].hp < 0) {
										this.recordAction(this.activeUnit, this.playerUnits[this.distanceOffset(this.cellActions[this.cellIndex(col, row)])], (byte)3);
									}
									break;
								case 4:
									this.enemyUnits[this.distanceOffset(this.cellActions[this.cellIndex(col, row)])].hp -= this.enemyUnits[this.distanceOffset(this.cellActions[this.cellIndex(col, row)])].maxHp / 3;
									if (this.enemyUnits[this.distanceOffset(this.cellActions[this.cellIndex(col, row)])].hp < 0) {
										this.recordAction(this.activeUnit, this.enemyUnits[this.distanceOffset(this.cellActions[this.cellIndex(col, row)])], (byte)4);
									}
									break;
								default:
									break;
								}

								if (this.distanceClass(this.cellActions[this.cellIndex(col, row)]) != 1) {
									this.blockedCells[this.cellIndex(col, row)] = true;
								}
							}
						}
					}

					this.finishAction();
					this.effectId = -1;
				}

				++this.animFrame;
				break;
			case 17:
			case 18:
				if (this.animFrame % 10 == 0) {
					Unit unit = new Unit();
					boolean found = false;
					int index;

					// bring in the next reinforcement due this turn
					for (index = 0; index < 40; ++index) {
						if (this.enemyUnits[index] != null && (unit = this.enemyUnits[index]).combo == this.maxLevel && this.cellActions[this.cellIndex(unit.posX, unit.posY)] == -1 && unit.isNew) {
							found = true;
							break;
						}
					}

					if (found) {
						unit.isNew = false;
						unit.actions = 2;
						unit.hp = unit.maxHp;
						this.cellActions[this.cellIndex(unit.posX, unit.posY)] = this.rangeStep((byte)4, (short)index);
						this.setScrollPos(unit.posX * 25 + 12 - 88 + 0);
						if (currentStage == 4) {
							unit.palette = 0;
						}
					} else {
						this.setScrollPos(this.cursorX * 25 + 12 - 88 + 0);
						boolean anyReady = false;
						if (menuState == 0) {
							for (int i = 0; i < 9; ++i) {
								if (this.playerUnits[i] != null && !this.playerUnits[i].isNew && this.playerUnits[i].actions == 0) {
									anyReady = true;
								}
							}
						} else {
							for (int i = 0; i < 40; ++i) {
								if (this.enemyUnits[i] != null && !this.enemyUnits[i].isNew && this.enemyUnits[i].actions == 0) {
									anyReady = true;
								}
							}
						}

						if (anyReady) {
							this.startAction((byte)0);
							this.startSearch();
						} else {
							this.startAction((byte)12);
						}
					}
				}

				this.animFrame = (this.animFrame + 1) % 1000;
				break;
			case 19:
				this.frameCounter = (this.frameCounter + 1) % 1000;
				if (!this.selectPressed && !this.confirmPressed) {
					if (this.backPressed || this.backQueued) {
						if (menuState == 0) {
							this.startAction((byte)1);
							this.cursorX = 1;
							this.backQueued = false;
							this.backPressed = false;
						}
					} else if (this.upPressed || this.downPressed) {
						this.cursorX = (this.cursorX + 1) % 2;
						this.downPressed = false;
						this.upPressed = false;
					}
					break;
				}

				if (this.cursorX == 0) {
					if (menuState == 0) {
						this.startAction((byte)1);
						this.cursorX = 1;
					} else {
						this.startAction((byte)4);
					}
				} else {
					this.startAction((byte)7);
				}

				this.confirmPressed = false;
				this.selectPressed = false;
				break;
			case 21:
				if (this.animFrame < 8) {
					++this.animFrame;
				}

				if (this.selectPressed || this.animFrame == 8) {
					this.startAction((byte)19);
					if (menuState == 0) {
						this.cursorX = 1;
					}

					this.selectPressed = false;
				}
				break;
			case 22:
				if (this.frameCounter <= 61) {
					++this.frameCounter;
				}

				if (this.frameCounter == 25) {
					this.activeUnit.tally = 0;
					this.playerUnits[0].tally = 1;
					this.activeUnit.applySkill(0, false);
					this.playerUnits[0].applySkill(1, false);
				} else if (this.frameCounter > 25 && this.frameCounter < 61) {
					if (!this.activeUnit.applyItem(this.activeUnit.tally, false)) {
						this.activeUnit.applySkill(this.activeUnit.tally, false);
					}

					if (!this.playerUnits[0].applyItem(this.playerUnits[0].tally, false)) {
						this.playerUnits[0].applySkill(this.playerUnits[0].tally, false);
					}
				} else if (this.frameCounter == 62) {
					this.activeUnit.tally = this.playerUnits[0].tally = 31;
				}

				if (this.frameCounter > 61) {
					if (this.animFrame < 6) {
						++this.animFrame;
					} else {
						if (this.targetUnit != null && this.targetUnit.hp == 0) {
							this.recordAction(this.activeUnit, this.targetUnit, this.actionType);
						}

						this.animFrame = 0;
						boolean noTarget = true;

						// hit the next enemy in the affected area, scanning on from the cursor row by row
						for (int row = this.cursorY; row < this.mapRows; ++row) {
							for (int col = 0; col < this.mapCols; ++col) {
								short cell;
								if ((row != this.cursorY || col > this.cursorX) && noTarget && this.tileVisible[this.cellIndex(col, row)] && this.distanceClass(cell = this.cellActions[this.cellIndex(col, row)]) == 4) {
									this.actionType = 4;
									this.targetIndex = this.distanceOffset(cell);
									this.targetUnit = this.enemyUnits[this.targetIndex];
									this.cursorY = row;
									this.cursorX = col;
									this.setScrollPos(this.cursorX * 25 + 12 - 88);
									this.damageRolls[0] = this.adjustScore(Unit.damageTable[this.activeUnit.kind]);
									if (this.activeUnit.power > 75) {
										this.damageRolls[0] = this.damageRolls[0] * 14 / 10;
									} else if (this.activeUnit.power > 50) {
										this.damageRolls[0] = this.damageRolls[0] * 12 / 10;
									}

									this.animFrames[0] = 12;
									this.animDelays[0] = 0;
									this.targetUnit.hp -= this.damageRolls[0];
									if (this.targetUnit.hp < 0) {
										this.targetUnit.hp = 0;
									}

									noTarget = false;
								}
							}
						}

						if (noTarget) {
							this.activeUnit.level -= Unit.stageBonus[this.activeUnit.kind];
							this.playerUnits[0].level -= Unit.stageBonus[this.activeUnit.kind];
							this.finishAction();
							this.activeUnit.dirty = true;
							this.setScrollPos(this.activeUnit.posX * 25 + 12 - 88 + 0);
						}
					}
				}
				break;
			case 23:
				if (this.selectPressed) {
					this.cleared[currentStage] = true;
					this.selectPressed = false;
					if (this.portraitIndexes[currentStage] != -1) {
						this.mechActive[this.portraitIndexes[currentStage]] = true;
						Unit unit;
						(unit = this.playerUnits[this.portraitIndexes[currentStage]]).power = 10;
						if (this.activeSlots >= 3) {
							unit.slots[2] = unit.buildSkillList()[0];
							unit.slotCounts[2] = ammo[unit.slots[2]];
							unit.slotC = 1;
							unit.slotA = 1;
							unit.slotB = 1;
							unit.rank += Unit.speedTable[unit.dir][0];
							unit.maxHp += Unit.hpTable[unit.dir][0];
							unit.exp += Unit.mpTable[unit.dir][0];
						}
					}

					if (this.activeSlots != 8) {
						this.saveCompactGame();
					}

					switch (currentStage) {
					case 0:
						this.endingSlot = 2;
						this.startAction((byte)26);
						break;
					case 1:
						this.endingSlot = 3;
						this.startAction((byte)26);
						break;
					case 2:
						this.endingSlot = 4;
						this.startAction((byte)26);
						break;
					case 3:
						this.endingSlot = 5;
						this.startAction((byte)26);
						break;
					default:
						this.enterPhase((byte)2);
					}
				}
				break;
			case 24:
				if (this.rightPressed || this.leftPressed) {
					this.blinkFrame = (this.blinkFrame + 1) % 2;
					this.leftPressed = false;
					this.rightPressed = false;
				} else if (this.selectPressed) {
					if (this.blinkFrame == 0) {
						this.enterPhase((byte)2);
						++this.armorValues[currentStage];
						if (this.armorValues[currentStage] > 100) {
							this.armorValues[currentStage] = 100;
						}
					} else {
						this.host.setScreen((byte)3);
					}

					this.selectPressed = false;
				}
				break;
			case 25:
				if (this.actionTaken) {
					if (!TileMapRenderer.advanceActor(28, false)) {
						this.actionTaken = false;

						for (int i = 0; i < this.actionCount; ++i) {
							this.blockedCells[this.cellIndex(this.actionLog[i].posX, this.actionLog[i].posY)] = true;
						}

						if (this.lastAction != 4) {
							this.finishAction();
						}
					}
				} else {
					++this.animFrame;
					if (this.selectPressed || this.animFrame == 10) {
						this.selectPressed = false;
						this.finishAction();
					}
				}
				break;
			case 26:
				this.frameCounter = (this.frameCounter + 1) % 100;
				this.applyScroll();
				if (this.selectPressed) {
					this.selectPressed = false;
					boolean anyReady = false;
					++this.blinkFrame;
					if (this.blinkFrame < dialogLines[this.endingSlot].length) {
						this.scrollOffset = 0;
						this.lines = this.fontSmall.wrapText(GameText.storyLines[this.endingSlot][this.blinkFrame].toCharArray(), 176 - TileMapRenderer.spriteWidth[32] - 15);
					} else {
						switch (this.endingSlot) {
						case 1:
							for (int i = 0; i < 40; ++i) {
								if (this.enemyUnits[i] != null && this.enemyUnits[i].kind == 6) {
									this.enemyUnits[i].isNew = true;
									this.cellActions[this.cellIndex(this.enemyUnits[i].posX, this.enemyUnits[i].posY)] = -1;
								}
							}

							for (int i = 0; i < 9; ++i) {
								if (this.playerUnits[i] != null && !this.playerUnits[i].isNew && this.playerUnits[i].actions == 0) {
									anyReady = true;
								}
							}

							if (anyReady) {
								this.startAction((byte)0);
							} else {
								this.startAction((byte)12);
							}

							this.finishAction();
							break;
						case 2:
						case 3:
						case 4:
						case 5:
							this.enterPhase((byte)2);
							break;
						case 6:
						case 7:
						case 8:
						case 9:
							this.startAction((byte)24);
							break;
						default:
							for (int i = 0; i < 9; ++i) {
								if (this.playerUnits[i] != null && !this.playerUnits[i].isNew && this.playerUnits[i].actions == 0) {
									anyReady = true;
								}
							}

							byte next;
							if (!anyReady) {
								next = 12;
							} else {
								next = 0;
							}

							this.startAction(next);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
