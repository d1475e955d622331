package unnamed;

import data.GameText;

public final class BattleScreen implements GameListener {

	private static boolean debugForceMaxLevels = false;
	private static boolean sfxEnabled;
	public static final byte[] weaponMultipliers;
	public static final byte[] weaponFlags;
	public static final byte[] weaponTiers;
	public static final byte[] itemKinds;
	public GameManager prevScreen;
	public byte[] damageCoefficients;
	public int state;
	// Map data
	public int mapRows; // map tile rows
	public int mapCols; // map tile columns
	public int activeSlots; // number of cleared regions
	public boolean cleared[] = new boolean[8]; // cleared map regions
	public static int currentStage = 0; // current map index
	private boolean[] mechActive; // mech deployed this stage
	private boolean[] deployed;
	private int funds;
	private static byte menuState;
	private int turnNumber = 1;
	private String nameText = "      ";
	private byte[] cachedTypes;
	private short[] cellActions;
	private boolean[] blockedCells;
	public Unit[] playerUnits = new Unit[9]; // player mech units
	public Unit[] enemyUnits = new Unit[40]; // enemy units
	public int defeatCount; // enemies defeated
	public int credits;
	public int repulsedEnemies;
	public int armorTotal;
	public byte[] armorValues = new byte[8];
	public int maxLevel;
	public int playTime;
	public boolean actionTaken = false;
	public Unit[] actionLog = new Unit[12];
	public byte actionCount;
	public byte lastAction;
	public String lines[]; // message lines
	public int visibleRows; // visible lines on screen
	public int scrollOffset;

	public int bonusLabelValue;
	public static int bonusCount;

	private boolean leftPressed; // left scroll pressed
	private boolean rightPressed; // right scroll pressed
	public int animFrame2;

	public int menuIndex;

	private void applyScroll() {
		if (leftPressed) {
			if (scrollOffset > 0) {
				--scrollOffset;
			}
			leftPressed = false;
		}
		if (rightPressed) {
			if (scrollOffset < lines.length - visibleRows) {
				++scrollOffset;
			}
			rightPressed = false;
		}
	}

	private void recordAction(Unit actor, Unit target, byte action) {
		actionTaken = true;
		actionLog[actionCount] = target;
		++actionCount;
		lastAction = action;
		Sprites.play(28, false);
		if (action == 4) {
			++defeatCount;
			actor.power += 5;
			if (actor.power > 100) {
				actor.power = 100;
			}
			if (actor.kind == 8) {
				funds += target.score * 13 / 10; // +30% score bonus for kind 8
				bonusLabelValue += target.score * 13 / 10;
			} else {
				funds += target.score;
				bonusLabelValue += target.score;
			}
			if (funds > 999) {
				funds = 999;
			}
		} else {
			target.power -= 10;
			if (target.power < 0) {
				target.power = 0;
			}
		}
		SoundPlayer.vibrate();
	}

	private String idleWarningText() {
		int count = 0;
		for (int i = 0; i < 9; ++i) {
			if (deployed[i] && !playerUnits[i].isNew && (playerUnits[i].actions == 0)) {
				++count;
			}
		}
		String text = new StringBuffer().append("There are ").append(count)
				.append(" mech-warriors left idle. \nAre you sure to end all activities in this turn?").toString();
		return text;
	}

	// Writes the full game state to the "s" record store
	private void saveGame() {
		int saveSize = 0, actionDataSize = 0, offset = 0, blockedCellCount = 0, mechCount = 0, enemyCount = 0;
		for (int i = 0; i < 9; ++i) {
			if (mechActive[i])
				++mechCount;
		}
		for (int i = 0; i < 40; ++i) {
			if (enemyUnits[i] != null)
				++enemyCount;
		}
		for (int row = 0; row < mapRows; ++row) {
			for (int col = 0; col < mapCols; ++col) {
				if (blockedCells[cellIndex(col, row)]) {
					++blockedCellCount;
				}
			}
		}
		if (currentStage != 7) {
			saveSize = 62;
			actionDataSize = blockedCellCount * 2;
		} else {
			saveSize = 62 + blockedCellCount * 2;
			actionDataSize = 1;
		}
		byte[] saveData = new byte[saveSize + actionDataSize];
		System.arraycopy(RecordHelper.intToBytes(funds), 0, saveData, 0, 4);
		offset += 4;
		saveData[offset++] = (byte) currentStage;
		byte clears = 0;
		for (int s = 0; s < 8; ++s) {
			if (cleared[s])
				clears |= 1 << s;
		}
		saveData[offset++] = clears;
		int nameLen = nameText.length();
		for (int c = 0; c < nameLen; ++c) {
			saveData[offset++] = (byte) nameText.charAt(c);
		}
		for (int c = nameLen; c < 6; ++c) {
			saveData[offset++] = -1;
		}
		for (int i = 0; i < 9; ++i) {
			saveData[offset + i] = (byte) (mechActive[i] ? 1 : 0);
		}
		offset += 9;
		for (int i = 0; i < 9; ++i) {
			saveData[offset + i] = (byte) (deployed[i] ? 1 : 0);
		}
		offset += 9;
		saveData[offset++] = (byte) maxLevel;
		System.arraycopy(RecordHelper.intToBytes(credits), 0, saveData, offset, 4);
		offset += 4;
		System.arraycopy(RecordHelper.intToBytes(turnNumber), 0, saveData, offset, 4);
		offset += 4;
		saveData[offset++] = menuState;
		System.arraycopy(RecordHelper.intToBytes(repulsedEnemies), 0, saveData, offset, 4);
		offset += 4;
		System.arraycopy(RecordHelper.intToBytes(defeatCount), 0, saveData, offset, 4);
		offset += 4;
		for (int a = 0; a < 8; ++a) {
			saveData[offset++] = armorValues[a];
		}
		System.arraycopy(RecordHelper.intToBytes(playTime), 0, saveData, offset, 4);
		offset += 4;
		saveData[offset++] = (byte) blockedCellCount;
		for (byte y = 0; y < mapRows; ++y) {
			for (byte x = 0; x < mapCols; ++x) {
				if (blockedCells[cellIndex(x, y)]) {
					saveData[offset] = x;
					saveData[offset + 1] = y;
					offset += 2;
				}
			}
		}
		saveData[offset] = (byte) enemyCount;
		RecordHelper.setRecord("s", 1, new byte[] { 1 });
		RecordHelper.setRecord("s", 2, saveData);
		int actionOffset = 0;
		byte[] unitData = new byte[28 * mechCount + 15 * enemyCount];
		for (byte i = 0; i < 9; ++i) {
			if (mechActive[i]) {
				Unit u = playerUnits[i];
				unitData[actionOffset++] = i;
				unitData[actionOffset++] = (byte) u.power;
				unitData[actionOffset++] = u.slotA;
				unitData[actionOffset++] = u.slotB;
				unitData[actionOffset++] = u.slotC;
				System.arraycopy(RecordHelper.intToBytes(u.maxHp), 0, unitData, actionOffset, 4);
				actionOffset += 4;
				unitData[actionOffset++] = u.rank;
				unitData[actionOffset++] = u.exp;
				unitData[actionOffset++] = u.slots[2];
				unitData[actionOffset++] = u.slots[3];
				for (int s = 0; s < 4; ++s) {
					unitData[actionOffset++] = u.slotCounts[s];
				}
				unitData[actionOffset++] = u.actions;
				unitData[actionOffset++] = (byte) (u.isNew ? 1 : 0);
				unitData[actionOffset++] = (byte) u.timer;
				unitData[actionOffset++] = (byte) u.tick;
				System.arraycopy(RecordHelper.intToBytes(u.hp), 0, unitData, actionOffset, 4);
				actionOffset += 4;
				unitData[actionOffset++] = u.level;
				unitData[actionOffset++] = (byte) (u.dirty ? 1 : 0);
			}
		}
		for (byte i = 0; i < 40; ++i) {
			if (enemyUnits[i] != null) {
				Unit e = enemyUnits[i];
				unitData[actionOffset++] = i;
				for (int s = 0; s < 4; ++s) {
					unitData[actionOffset++] = e.slotCounts[s];
				}
				unitData[actionOffset++] = e.actions;
				unitData[actionOffset++] = (byte) (e.isNew ? 1 : 0);
				unitData[actionOffset++] = (byte) e.timer;
				unitData[actionOffset++] = (byte) e.tick;
				System.arraycopy(RecordHelper.intToBytes(e.hp), 0, unitData, actionOffset, 4);
				actionOffset += 4;
				unitData[actionOffset++] = e.level;
				unitData[actionOffset++] = e.frame;
			}
		}
		if (currentStage == 7) {
			unitData[actionOffset] = (byte) bonusCount;
		}
		RecordHelper.setRecord("s", 3, unitData);
	}

	// Restores the game state written by saveGame
	private void loadGame() {
		int offset = 0;
		byte[] hasSave = RecordHelper.readRecord("s", 1);
		if (hasSave[0] != 1)
			return;
		byte[] saveData = RecordHelper.readRecord("s", 2);
		funds = RecordHelper.bytesToInt(saveData[0], saveData[1], saveData[2], saveData[3]);
		currentStage = saveData[4];
		for (int s = 0; s < 8; ++s) {
			cleared[s] = (1 & saveData[5] >> s) == 1;
		}
		activeSlots = 0;
		for (int s = 0; s < 8; ++s) {
			if (cleared[s])
				++activeSlots;
		}
		offset = 6;
		nameText = "";
		for (int c = 0; c < 6; ++c) {
			byte ch = saveData[offset++];
			if (ch != -1) {
				nameText = nameText.concat(new StringBuffer().append((char) ch).append("").toString());
				GameText.strings[0] = nameText;
			}
		}
		for (int i = 0; i < 9; ++i) {
			mechActive[i] = saveData[offset + i] == 1;
		}
		offset += 9;
		for (int i = 0; i < 9; ++i) {
			deployed[i] = saveData[offset + i] == 1;
		}
		offset += 9;
		maxLevel = saveData[offset];
		loadLevel(currentStage, true, false);
		++offset;
		credits = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
				saveData[offset + 3]);
		offset += 4;
		turnNumber = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
				saveData[offset + 3]);
		offset += 4;
		menuState = saveData[offset];
		++offset;
		repulsedEnemies = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
				saveData[offset + 3]);
		offset += 4;
		defeatCount = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
				saveData[offset + 3]);
		offset += 4;
		armorTotal = 0;
		for (int a = 0; a < 8; ++a) {
			armorValues[a] = saveData[offset++];
			armorTotal += armorValues[a];
		}
		playTime = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
				saveData[offset + 3]);
		offset += 4;
		byte blockedCellCount = saveData[offset];
		++offset;
		for (int y = 0; y < mapRows; ++y) {
			for (int x = 0; x < mapCols; ++x) {
				blockedCells[cellIndex(x, y)] = false;
			}
		}
		for (int i = 0; i < blockedCellCount; ++i) {
			int bx = cellIndex(saveData[offset], saveData[offset + 1]);
			blockedCells[bx] = true;
			if (distanceClass(cellActions[bx]) != 3 && distanceClass(cellActions[bx]) != 4) {
				cellActions[bx] = -1;
			}
			offset += 2;
		}
		byte enemyCount = saveData[offset];
		int mechCount = 0;
		for (int i = 0; i < 9; ++i) {
			if (mechActive[i])
				++mechCount;
		}
		byte[] unitData = RecordHelper.readRecord("s", 3);
		int p = 0;
		for (int i = 0; i < mechCount; ++i) {
			short mechId = (short) unitData[p++];
			Unit u = playerUnits[mechId];
			u.power = (short) unitData[p++];
			u.slotA = unitData[p++];
			u.slotB = unitData[p++];
			u.slotC = unitData[p++];
			u.maxHp = (short) RecordHelper.bytesToInt(unitData[p], unitData[p + 1], unitData[p + 2],
					unitData[p + 3]);
			p += 4;
			u.rank = unitData[p++];
			u.exp = unitData[p++];
			u.slots[2] = unitData[p++];
			u.slots[3] = unitData[p++];
			for (int s = 0; s < 4; ++s) {
				u.slotCounts[s] = unitData[p++];
			}
			u.actions = unitData[p++];
			u.isNew = unitData[p++] == 1;
			u.timer = unitData[p++];
			u.tick = unitData[p++];
			if (deployed[mechId] && !u.isNew) {
				cellActions[cellIndex(u.timer, u.tick)] = rangeStep((byte) 3, mechId);
			}
			u.hp = (short) RecordHelper.bytesToInt(unitData[p], unitData[p + 1], unitData[p + 2],
					unitData[p + 3]);
			p += 4;
			u.level = unitData[p++];
			u.dirty = unitData[p++] == 1;
		}
		for (int i = 0; i < enemyCount; ++i) {
			short eid = (short) unitData[p++];
			Unit e = enemyUnits[eid];
			for (int s = 0; s < 4; ++s) {
				e.slotCounts[s] = unitData[p++];
			}
			e.actions = unitData[p++];
			e.isNew = unitData[p++] == 1;
			e.timer = unitData[p++];
			e.tick = unitData[p++];
			if (!e.isNew) {
				cellActions[cellIndex(e.timer, e.tick)] = rangeStep((byte) 4, eid);
			}
			e.hp = (short) RecordHelper.bytesToInt(unitData[p], unitData[p + 1], unitData[p + 2],
					unitData[p + 3]);
			p += 4;
			e.level = unitData[p++];
			e.frame = unitData[p++];
		}
		if (currentStage == 7) {
			bonusCount = unitData[p];
		}
		startSearch();
	}

	// Writes the reduced state (funds, roster and mech stats) to the "i" record store
	private void saveCompactGame() {
		int saveSize = 0, actionSize = 0, offset = 0, mechCount = 0, enemyCount = 0;
		for (int i = 0; i < 9; ++i) {
			if (mechActive[i])
				++mechCount;
		}
		for (int i = 0; i < 40; ++i) {
			if (enemyUnits[i] != null)
				++enemyCount;
		}
		saveSize = 41;
		actionSize = 13 * mechCount;
		byte[] saveData = new byte[saveSize];
		System.arraycopy(RecordHelper.intToBytes(funds), 0, saveData, 0, 4);
		offset += 4;
		byte clears = 0;
		for (int s = 0; s < 8; ++s) {
			if (cleared[s])
				clears |= 1 << s;
		}
		saveData[offset++] = clears;
		int nameLen = nameText.length();
		for (int c = 0; c < nameLen; ++c) {
			saveData[offset++] = (byte) nameText.charAt(c);
		}
		for (int c = nameLen; c < 6; ++c) {
			saveData[offset++] = -1;
		}
		for (int i = 0; i < 9; ++i) {
			saveData[offset + i] = (byte) (mechActive[i] ? 1 : 0);
		}
		offset += 9;
		System.arraycopy(RecordHelper.intToBytes(credits), 0, saveData, offset, 4);
		offset += 4;
		System.arraycopy(RecordHelper.intToBytes(repulsedEnemies), 0, saveData, offset, 4);
		offset += 4;
		for (int a = 0; a < 8; ++a) {
			saveData[offset++] = armorValues[a];
		}
		System.arraycopy(RecordHelper.intToBytes(playTime), 0, saveData, offset, 4);
		offset += 4;
		saveData[offset] = (byte) enemyCount;
		RecordHelper.setRecord("i", 1, new byte[] { 1 });
		RecordHelper.setRecord("i", 2, saveData);
		int actionOffset = 0;
		byte[] unitData = new byte[actionSize];
		for (byte i = 0; i < 9; ++i) {
			if (mechActive[i]) {
				Unit u = playerUnits[i];
				unitData[actionOffset++] = i;
				unitData[actionOffset++] = (byte) u.power;
				unitData[actionOffset++] = u.slotA;
				unitData[actionOffset++] = u.slotB;
				unitData[actionOffset++] = u.slotC;
				System.arraycopy(RecordHelper.intToBytes(u.maxHp), 0, unitData, actionOffset, 4);
				actionOffset += 4;
				unitData[actionOffset++] = u.rank;
				unitData[actionOffset++] = u.exp;
				unitData[actionOffset++] = u.slots[2];
				unitData[actionOffset++] = u.slots[3];
			}
		}
		RecordHelper.setRecord("i", 3, unitData);
	}

	// Restores the state written by saveCompactGame
	private void loadCompactGame() {
		int offset = 0;
		byte[] hasSave = RecordHelper.readRecord("i", 1);
		if (hasSave[0] != 1)
			return;
		byte[] saveData = RecordHelper.readRecord("i", 2);
		funds = RecordHelper.bytesToInt(saveData[0], saveData[1], saveData[2], saveData[3]);
		offset += 4;
		for (int s = 0; s < 8; ++s) {
			cleared[s] = (1 & saveData[4] >> s) == 1;
		}
		activeSlots = 0;
		for (int s = 0; s < 8; ++s) {
			if (cleared[s])
				++activeSlots;
		}
		++offset;
		nameText = "";
		for (int c = 0; c < 6; ++c) {
			byte ch = saveData[offset++];
			if (ch != -1) {
				nameText = nameText.concat(new StringBuffer().append((char) ch).append("").toString());
				GameText.strings[0] = nameText;
			}
		}
		for (int i = 0; i < 9; ++i) {
			mechActive[i] = saveData[offset + i] == 1;
		}
		offset += 9;
		credits = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
				saveData[offset + 3]);
		offset += 4;
		repulsedEnemies = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
				saveData[offset + 3]);
		offset += 4;
		armorTotal = 0;
		for (int a = 0; a < 8; ++a) {
			armorValues[a] = saveData[offset++];
			armorTotal += armorValues[a];
		}
		playTime = RecordHelper.bytesToInt(saveData[offset], saveData[offset + 1], saveData[offset + 2],
				saveData[offset + 3]);
		int mechCount = 0;
		for (int i = 0; i < 9; ++i) {
			if (mechActive[i])
				++mechCount;
		}
		byte[] unitData = RecordHelper.readRecord("i", 3);
		int p = 0;
		for (int i = 0; i < mechCount; ++i) {
			short mechId = (short) unitData[p++];
			Unit u = playerUnits[mechId];
			u.power = (short) unitData[p++];
			u.slotA = unitData[p++];
			u.slotB = unitData[p++];
			u.slotC = unitData[p++];
			u.maxHp = (short) RecordHelper.bytesToInt(unitData[p], unitData[p + 1], unitData[p + 2], unitData[p + 3]);
			p += 4;
			u.rank = unitData[p++];
			u.exp = unitData[p++];
			u.slots[2] = unitData[p++];
			u.slots[3] = unitData[p++];
		}
	}
}
