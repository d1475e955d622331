package unnamed;

public final class BattleScreen implements GameListener {

	public static final byte[]	ABILITY_SHORT_NAMES;
	
	public static final byte[] WEAPON_ENERGY_COST;

	public static final byte[] WEAPON_MULTIPLIER;
	public static final byte[] ammo;
	public static final byte[] WEAPON_FLAGS;
	public static final byte[] WEAPON_TYPE;
	public static final byte[] WEAPON_LEVEL;
	public static final int[] ROW_POSITIONS;
	public static final byte[] ITEM_KIND;
	
	public GameManager						host;
	private SpriteFont fontSmall	= new SpriteFont( (short) 21, Assets.smallGlyphs, (byte) 7, Assets.smallCharMap );
	private SpriteFont textFont	= new SpriteFont( (short) 24, Assets.textGlyphs, (byte) 8, Assets.textCharMap );
	
	public int pathIndex;
	public boolean			done;
	public short			lastKey;
	public int				frameCounter, animFrame, animFrame2;
	public boolean			active	= true;
	public int		cursorX, cursorY;
	public int 		menuIndex;
	public int		blinkFrame;
	public int mapRows;
	public int mapCols;
	public int activeSlots;
	public boolean[] cleared			= new boolean[8];
	
	public static int currentStage;
	public byte								phase;
	
	public byte								state;
	
	public int[] pathX = new int[ 2 * 12 ];
	
	private byte							activeType;
	private byte							activeIndex;
	
	private Unit							activeUnit;
	private byte							activeWeapon;
	
	public byte								actionType;
	
	public Unit								target;
	public int								targetIndex;
	private byte							defenderWeapon;
	private int[]							damageRolls	= new int[2 * 6];
	private boolean[]						mechActive, deployed;
	
	private static byte menuState;
	private int								turnNumber	= 1;
	private short[]						cellActions;
	private boolean[]						tileVisible;

	public Unit[]							playerUnits	= new Unit[5+1+3];
	public Unit[]							enemyUnits	= new Unit[5 + 6 + 5 + 5 + 10 + 9];
	
	public String								message	= "";
	public byte							effectId;

	public int													animEnd, animStart;
	public boolean												actionDone;
	public Unit[]																		actionLog										= new Unit[6 * 2];
	public byte								actionCount;
	public int																		actionCount2													= 0;
	public byte[]															actionList													= new byte[10 * 2];
	
	public int previousPhase	= 2;
	
	public String[] 				lines;
	public int									 visibleRows;
	
	public byte							messageDelay;
	public int										scrollOffset;
	public int											bonusLabelValue;
	public static boolean					introPending;
	
	public  byte										endingSlot;
	public byte excludedLabel;
	public boolean[] enemyAlive = new boolean[5+6+5+5+10+9]	;
	
	private void enterPhase(final byte phase) {
		pickTarget();
		previousPhase = this.phase;
		this.phase = phase;
		active = true;
		
		switch (phase) {
			case 0: {
				if (previousPhase != 1) loadLevel(currentStage, true, true);
				
				message = "";
				state = 9;
				final StringBuffer strRet = new StringBuffer( "" + data.GameText.stageBriefings[ currentStage ] + "\n\n" );
				strRet.append( ( currentStage == 5 ? ( "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n" ) :
				( ( currentStage == 7 ? ( "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n" ) :
				( "Loss: Your mech-warrior is defeated.\n\n" ) ) ) ) );
				strRet.append( data.GameText.stageGoals[ currentStage ] );
				visibleRows = 6;
				lines = textFont.wrapText( strRet.toString().toCharArray(), 136 );
				
				menuIndex = 2;
				
				cursorX = playerUnits[ 0 ].timer;
				cursorY = playerUnits[ 0 ].tick;
				
				setScrollPos( cursorX * 25 - 88 );
				for (int i = 0; i < 5+1+3; i++) {
					if (mechActive[i]) { playerUnits[ i ].isNew = ( deployed[i] ? false : true ); }
				}
				startSearch();
				
				break;
			}
			case 3:
			case 1: {
				frameCounter = 0;
				break;
			} case 2: {
				if ( introPending ) {
					animFrame = 0;
					state = 11;
					visibleRows = 8;
					lines = layoutText( "\"I don't believe in supersistion or miracles. " +
							"Will you fight against your mates still?\"\n\n" +
							
							"The Lieutenant of Earth Alliance was astonished to know " +
							"that recent depredation in the town was made by his Corp of Android! " +
							"Evil Nest, an evil warfare organ had erased memories " +
							"of pretty pilots of the Corp and the well-equipped mech-warriors " +
							"became implements of their ignoble plan!\n\n" +
							
							"Liquidate the force of Evil Nest and put down the dispute " +
							"before mayhem ensues!  Shoot them up with bountiful " +
							"arsenal of weaponry and manage the corp of mech-warriors strategically!",
							116, textFont );
					messageDelay = 14;
					introPending = false;
					break;
				}
				
				if ( activeSlots == 8 ) {
					frameCounter = 0;
					animFrame = 0;
					visibleRows = 9;
					
					SoundPlayer.play(3, false );
					if ( playerUnits[ excludedLabel ].power > 75 ){
						state = 7;
						animFrame = 0;
						lines = layoutText( "Congrats! All pilots are sobered and Evil Nest is crumbled. " +
								"Every pilot admires the honour that you brought to Earth Alliance. " +
								"You have received their invitations to a party! " +
								"Do not become a dandy at the Earth Alliance! Enjoy! ", 116, textFont );
					} else {
						state = 8;
						animFrame = 0;
						visibleRows = 9;
						lines = layoutText( "You have sobered pilots' memories." +
								" However, they are tired of bloodshed life in battlefield." +
								" They will find their new inspirations to bring the world peace.\n\n" +
								"Is it time to recruit new pilots? ", 116, textFont );
					}
					messageDelay = 9;
					break;
				}
				
				state = 4;
				activeUnit = playerUnits[ 0 ];
				if ( activeSlots < 4 ) {
					for (int i = 0; i <= 3; i++)
						if ( !cleared[ i ] ) {
							cursorX = i;
							break;
						}
				}
				else cursorX = activeSlots; 
				
				scrollOffset = 0;
				lines = textFont.wrapText( data.GameText.chapterTexts[ cursorX ].toCharArray(), 78 );
				visibleRows = 4;
				
				for (int i = 0; i < 5+1+3; i++) {
					final Unit u = playerUnits[ i ];
					deployed[ i ] = false;
					u.hp		= playerUnits[ i ].maxHp;
					u.level	= playerUnits[ i ].getReach();
					u.palette = 0;
					
					for (int j = 0; j < 4; j++)
						if ( u.slots[ j ] != -1 && u.slotCounts[ j ] != -1 ) u.slotCounts[ j ] = ammo[ u.slots[ j ] ];
				}
				
				SoundPlayer.play( 7, false );
				break;
			}
			default: {
				break;
			}
		} 
		
		deployed[ 0 ] = true;
		if ( activeSlots == 5)
		 deployed[1] = true;  
	}
	
	private String[] layoutText( String text, final int width, final SpriteFont f ) {
		scrollOffset = 0;
		for (int i = 0; i < visibleRows - 1; i++) text = new StringBuffer().append( "\n" ).append( text ).toString();
		return f.wrapText( text.toCharArray(), width );
	}
	

	
	private void startAction(final byte action) {
		resetKeys();
		active = true;
		
		state = action;
		message = "";
		
		animFrame = 0;
		effectId = -1;
		Sprites.load( 33, false );
		
		if ( action != 25 ) bonusLabelValue = 0;
		
		if (action == 1 || action == 16 || action == 4 || action == 2) {
			blinkFrame = 0;
			
			Unit attacker	= activeUnit;
			if ( action == 2 ) attacker = activeUnit;
			else attacker = ( activeType == 3 ) ? playerUnits[ activeIndex ] : playerUnits[ targetIndex ];
			
			actionCount2 = 0;
			for (int i = 0; i < 4; i++) {					
				if ( attacker.slots[ i ] != -1 &&
						( WEAPON_TYPE[ attacker.slots[ i ] ] == 0 ||
								WEAPON_TYPE[ attacker.slots[ i ] ] == 1 ||
								( WEAPON_TYPE[ attacker.slots[ i ] ] == 2 && action != 4 ) ) ) {
					actionCount2++;
				}
			}
			 				
			if (action == 1) {
				if ( attacker.kind != 0 && !playerUnits[ 0 ].isNew && attacker.power > 25 && 
				Math.abs( playerUnits[ 0 ].timer - attacker.timer ) +
				Math.abs( playerUnits[0].tick - attacker.tick ) <= 3 && 
						!attacker.dirty ) {
					actionCount2++;
					actionList[ actionCount2 - 1] = (byte) 29;
				}
			} else if (action == 4) actionCount2 +=2;
			
			int count = 0;					
			for (byte i = 0; i < 4; i++) {					
				if ( attacker.slots[ i ] != -1 && 
						( WEAPON_TYPE[ attacker.slots[ i ] ] == 0 ||
								WEAPON_TYPE[ attacker.slots[ i ] ] == 1 || 
								( WEAPON_TYPE[ attacker.slots[ i ] ] == 2 && action != 4 ) ) ) {					
					actionList[ count ] = attacker.slots[ i ];
					count++;		
				}						
			}
			if (action == 4) {
				actionList[ actionCount2 - 2 ] = 27; actionList[ actionCount2 - 1 ] = 28;
			}
		}
		
		switch (action) {
			case 1: {
				// stays true while no loaded, affordable weapon reaches a living enemy
				boolean noTarget = true;
				for (int i = 0; i < 4; i++) {
					if ( activeUnit.slots[ i ] != -1 &&
							( WEAPON_TYPE[ activeUnit.slots[ i ] ] == 0 ||
									WEAPON_TYPE[ activeUnit.slots[ i ] ] == 1 ) &&
							activeUnit.slotCounts[ i ] != 0 &&
							activeUnit.level >= WEAPON_ENERGY_COST[ activeUnit.slots[ i ] ] ) {
						for (int j = 0; j < 5 + 6 + 5 + 5 + 10 + 9; j++)
							if ( enemyUnits[ j ] != null && !enemyUnits[ j ].isNew &&
									canReach( activeUnit.timer, activeUnit.tick,
									enemyUnits[ j ].timer, enemyUnits[ j ].tick, activeUnit.slots[ i ], false ) ) {
								noTarget = false;
								break;
							}
					}
					if ( !noTarget ) break;
				}
				cursorX = noTarget ? 2 : 1;
				frameCounter = 0;
				cursorY = 0;
				break;
			}
			case 2: {
				cursorX = 0;
				cursorY = 0;
				break;
			}
			case 4: {
				cursorX = 1;
				frameCounter = 0;
				cursorY = 0;
				break;
			}
			case 3:
			case 14: {
				cursorY = activeUnit.tick;
				cursorX = activeUnit.timer;
				break;
			}
			case 6:
			case 7:
			case 15:
			case 20: {
				actionCount = 0;
				
				if ((action == 7 || action == 20) && (actionType == 2 || actionType == 0)) {
				 setScrollPos( ( ( activeUnit.timer + cursorX ) * 25 / 2 + 12 - 88 ) );  
				}
				
				if ( action == 7 ) activeUnit.applySkill( activeWeapon, false );
				else if ( action == 20 ) target.applySkill( defenderWeapon, false );
				
				frameCounter = 0;
				
				byte w;
				boolean tgt;
					
					Sprites.load( 0, false );
					Sprites.load( 1, false );
				
				if ( action != 7 && action != 20 ) {
					pathIndex = 0;
					
					activeUnit.tally =( activeUnit.hasSkill( 0x20) ) ? 0x20 : 0x21;
					activeUnit.applySkill( activeUnit.tally, false );
					break;
				}
				
				if ( target != null && target.kind == 5 && 
						defenderWeapon != -1 &&
						(WEAPON_TYPE[ defenderWeapon ] == 0 ||
								WEAPON_TYPE[ defenderWeapon ] == 1 ))  tgt = action == 20;
				else tgt = (action == 7 || action == 22);
				
				// spend one shot of the weapon used by the acting side
				if ( !tgt ) {
					w = defenderWeapon;
					target.tally = w; int j = 0;
					for (; j < 4; j++) 
						if ( target.slots[ j ] == w) break;
					
					if ( target.slotCounts[ j  ] != -1 ) target.slotCounts[ j  ]--;									
				} else {
					w = activeWeapon;
					activeUnit.tally = w;  byte j = 0;
					for (; j < 4; j++) 
						if ( activeUnit.slots[ j ] == w) break;
					
					if ( activeUnit.slotCounts[ j  ] != -1) activeUnit.slotCounts[ j  ]--;;
				}
				
				if ( w == 6 ) {
					animEnd = 10000;
					animStart = -1;
				} else animEnd = ( w == 14 ) ? 14 : 4;
				
				actionDone = false;
				
				for (byte i = 0; i < 12; i++) damageRolls[ i ] = -1;
				
				if (actionType != 2 && actionType != 0) {
					if ( activeUnit.timer >= target.timer ) {
						if ( activeUnit.timer > target.timer ) {
						activeUnit.palette = 1 ;     
							target.palette = 0; 
						}
					} else {
						activeUnit.palette = 0 ; target.palette = 1;
					}
				} else {
					if (activeUnit.timer < cursorX) activeUnit.palette = 0;
					else if ( activeUnit.timer > cursorX ) activeUnit.palette = 1;
				}
				
				for (int i2 = 0; i2 < mapRows; i2++)
					for (int j2 = 0; j2 < mapCols; j2++) tileVisible[ cellIndex( j2, i2 ) ] = false;
				
				break;
			}
			case 22: { 
				actionCount = 0;					

				for (int i = 0; i < mapRows; i++)
					for (int j = 0; j < mapCols; j++) {
						if ( canReach( j,i,activeUnit.timer,activeUnit.tick,29, false ) ) {
							// reachable cells of another kind keep their visibility
							if ( distanceClass( cellActions[ cellIndex( j, i ) ] ) == 4 || distanceClass( cellActions[ cellIndex( j, i ) ] ) == -1 )
								tileVisible[ cellIndex( j, i ) ] = true;
						} else tileVisible[ cellIndex( j, i ) ] = false;
					}
				
				for (int i = 0; i < 12; i++) damageRolls[ i ] = -1;
					
				if (cursorX > activeUnit.timer) activeUnit.palette = playerUnits[0].palette = 0;
				else activeUnit.palette = playerUnits[0].palette = 1 ;
				target = null;
				frameCounter = 0;
				animFrame = 7;
				cursorY = 0;
				cursorX = 0;
				setScrollPos((((activeUnit.timer + playerUnits[0].timer) * 25 / 2) + 12 - 88) + 0);

				break;
			}
			case 21: {	
      		setScrollPos( ( ( ( activeUnit.timer + target.timer ) * 25 / 2 ) + 12 - 88 ) + 0 );           
				break;
			} case 5: {		
				setScrollPos( ( ( activeUnit.timer * 25 ) + 12 - 88 + 0 ) );
				enemyAlive = new boolean[ activeWeapon == 17 || activeWeapon == 18 ? 5+1+3 : 5 + 6 + 5 + 5 + 10 + 9 ];
				for (int i = 0; i < enemyAlive.length; i++) enemyAlive[ i ] = false;
				
				if ( activeWeapon == 17 || activeWeapon == 18 ) {
					for (int i = 0; i < 5+1+3; i++)
						if ( deployed[ i ] && !playerUnits[ i ].isNew )
							if ( canReach( activeUnit.timer, activeUnit.tick, playerUnits[ i ].timer,
							playerUnits[ i ].tick, activeWeapon, false ) ) enemyAlive[ i ] = true;
				} else {
					for (int i = 0; i < 5 + 6 + 5 + 5 + 10 + 9; i++)
						if ( enemyUnits[ i ] != null && !enemyUnits[ i ].isNew )
							if ( canReach( activeUnit.timer, activeUnit.tick,
							enemyUnits[ i ].timer, enemyUnits[ i ].tick, activeWeapon, false ) ) enemyAlive[ i ] = true;
				}
				
				break;
			}
			case 0: {
				defenderWeapon  = -1;
				break;
			}
			case 25: {
				for (byte i = 0; i < actionCount; i++) {
					actionLog[ i ].isNew = true;
					cellActions[ cellIndex( actionLog[ i ].timer, actionLog[ i ].tick ) ] = -1;
				}
				break;
			}
			case 12: {
				if ( evaluateTurn() == 0) {
					startAction( (byte) 23 );
				} else if (evaluateTurn() == 1) {
					endingSlot = 6;
					if (currentStage == 1 && !playerUnits[0].isNew) endingSlot = 7;
					if (currentStage == 5 && !playerUnits[0].isNew) endingSlot = 8;
					if (currentStage == 7 && !playerUnits[0].isNew) endingSlot = 9;
					
					startAction( (byte) 26 );
				}
				else if (menuState == 0) {
					menuState = 1;
					startSearch();
					sortUnitsByPriority();
					
					for (int i = 0; i < 5+1+3; i++)
						if ( mechActive[ i ] && playerUnits[ i ].isNew && playerUnits[ i ].actions == 0 )
							playerUnits[ i ].actions = 2;
					
					for (int i = 0; i < 5 + 6 + 5 + 5 + 10 + 9; i++)
						if ( enemyUnits[ i ] != null && !enemyUnits[ i ].isNew ) {
							enemyUnits[ i ].level += 8; 
							for (int j = 2; j < 4; j++)
								if ( enemyUnits[ i ].slots[j] == 23 ) enemyUnits[ i ].level += 2;
							if (enemyUnits[ i ].level > enemyUnits[i].getReach()) enemyUnits[ i ].level = enemyUnits[i].getReach();
							enemyUnits[ i ].actions = 0;
						}
				} else {
					for (int i = 0; i < 5 + 6 + 5 + 5 + 10 + 9; i++)
						if ( enemyUnits[ i ] != null && !enemyUnits[ i ].isNew) {
							cursorX = enemyUnits[ i ].timer;
							cursorY = enemyUnits[ i ].tick;
						}
					turnNumber++;
					menuState = 0;
					
					startSearch();
					
					for (int i = 0; i < 5 + 6 + 5 + 5 + 10 + 9; i++)
						if ( enemyUnits[ i ] != null && enemyUnits[ i ].isNew && enemyUnits[ i ].actions == 0 )
							enemyUnits[ i ].actions = 2;						
							
							
					for (int i = 0; i < 5+1+3; i++)
						if ( deployed[ i ] && !playerUnits[ i ].isNew  ) {
						 
							playerUnits[ i ].level += 8;
							for (int j = 2; j < 4; j++)
								if ( playerUnits[i].slots[j] == 23 ) playerUnits[i].level += 2;
							
							if (playerUnits[ i ].level > playerUnits[ i ].getReach()) playerUnits[i].level = playerUnits[i].getReach();
							playerUnits[ i ].actions = 0;
						}
				}
				break;
			} case 13: {
				for (int i = 0; i < mapRows; i++)
					for (int j = 0; j < mapCols; j++) tileVisible[ cellIndex( j, i ) ] = false;
				
				revealTiles( targetIndex % mapCols, targetIndex / mapCols );
				for (int i = 0; i < mapRows; i++)
					for (int j = 0; j < mapCols; j++)
						if ( tileVisible[ cellIndex( j, i ) ] ) {
							if ( distanceClass( cellActions[ cellIndex( j, i ) ] ) == 2 || distanceClass( cellActions[ cellIndex( j, i ) ] ) == 0) cellActions[ cellIndex( j, i ) ] = -1;
						}
				break;
			}
			case 8: {
				menuIndex = 0;
				lines = textFont.wrapText( idleWarningText().toCharArray(), 136 );
				blinkFrame = 1;
				
				break;
			}
			case 23: {
				activeSlots++;
				break;
			}
			case 24: {
				blinkFrame = 0;
				break;
			}
			case 19: {
				cursorX = 0;
				break;
			}
			case 17: {
        SoundPlayer.play( 0, false );
				break;
			}
			case 26: {
		    final int dx = 176 - Sprites.widths[ 32 ] - 15;				    	
		    blinkFrame = 0;
		    lines = fontSmall.wrapText( data.GameText.endingPages[ endingSlot ][ blinkFrame ].toCharArray(), dx );
		    scrollOffset = 0;
		    
	      messageDelay = 10;
	      visibleRows = 4;
		    
		    break;
			}
			case 16: {	
				cursorX = 2;
				frameCounter = 0;
				cursorY = 0;
				break;
			}
			default: {
				break;
			}
		}
	}
	
	private int nextUnit( final int unitIndex, final boolean readyOnly, final boolean forward ) {
		int i = unitIndex;
		boolean done = false;		
		while ( !done ) {
			if ( !forward ) {
				i--;
				if ( i < 0 ) i = 5+1+3 - 1;	
			}
			else i = (i + 1) % (5+1 + 3);
			
			if (i == unitIndex) done = true;
			
			if (mechActive[ i ]) {
				if ( !readyOnly || ( readyOnly && playerUnits[ i ].actions == 0
				&& !playerUnits[ i ].isNew ) ) {
					cursorX = i;
					activeUnit = playerUnits[ i ];
					done = true;
				}
			}
		}
		
		return i;
	}

	private void revealTiles( final int x, final int y ) {
		if (tileVisible[ cellIndex( x, y ) ]) return;	
		if ( distanceClass( cellActions[ cellIndex( x, y ) ] ) != 1 ) tileVisible[ cellIndex( x, y) ] = true;				
		if ( distanceClass( cellActions[ cellIndex( x, y ) ] ) != 0) return;
		
		if (x - 1 >= 0) revealTiles( x - 1, y );
		if (x + 1 < mapCols) revealTiles( x + 1, y );
		if (y - 1 >= 0) revealTiles( x, y - 1 );
		if (y + 1 < mapRows) revealTiles( x, y + 1 );
	}    
	
}
