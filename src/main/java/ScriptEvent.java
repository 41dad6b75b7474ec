/*
 * Holds one map event's script: trigger conditions, flag settings, dialogue lines, key/value
 * rewards or commands, a warp target, tile edits and up to three battle monsters. The add and set
 * methods fill arrays in order, but the constructor allocates only battleMonsters, so the other
 * arrays must be assigned before those methods are called. checkConditions decides whether the
 * event may start. update is then called once per frame and steps through states 0, 1 and 2 for
 * messages, 3 for battle, 5 for effects, 4 for the finish mode and 6 for the warp and link.
 * applyCellUpdates replays the tile edits without running the script.
 */
import javax.microedition.lcdui.Graphics;

public class ScriptEvent
{
	short conditions[][];
	short settings[][];
	String messages[];
	byte messageFaces[];
	short keys[];
	short values[];
	byte nextStage = -1;
	byte targetX;
	byte targetY;
	byte cellUpdates[][];
	byte updateCount = 0;
	int linkId = -1;
	public int id = -1;
	public byte triggerType = 0;
	public int posX = 0;
	public int posY = 0;
	byte battleMonsters[] = new byte[3];
	byte finishMode = 0;
	byte finishTimer = 0;
	byte spareA;
	byte spareB;
	byte spareC;
	byte messageIndex = 0;
	byte state = 0;
	byte messageShown = 0;

	public ScriptEvent()
	{
		// -1 marks an empty slot; only monster types of 3 or more are added.
		battleMonsters[0] = -1;
		battleMonsters[1] = -1;
		battleMonsters[2] = -1;
	}

	/**
	 * Takes the first slot whose key is 0, so key 0 marks an empty slot; when every slot is full
	 * the pair is dropped without notice.
	 */
	public void addCondition( int condKey, int condVal )
	{
		for ( int i = 0; i < conditions.length; i++ )
			if ( conditions[i][0] == 0 )
			{
				conditions[i][0] = (short)condKey;
				conditions[i][1] = (short)condVal;
				return;
			}
	}

	public void addSetting( int flagKey, int flagVal )
	{
		for ( int i = 0; i < settings.length; i++ )
			if ( settings[i][0] == 0 )
			{
				settings[i][0] = (short)flagKey;
				settings[i][1] = (short)flagVal;
				return;
			}
	}

	/**
	 * Null or empty settings give false, so an event without settings never matches; otherwise
	 * every non-empty pair must equal its flag.
	 */
	public boolean matchesSettings( GameScreen game )
	{
		if ( settings == null || settings.length == 0 )
			return false;
		for ( int i = 0; i < settings.length; i++ )
			if ( settings[i][0] != 0 && game.flags[settings[i][0]] != settings[i][1] )
				return false;
		return true;
	}

	public void addMessage( String msg, int face )
	{
		for ( int i = 0; i < messages.length; i++ )
			if ( messages[i] == null )
			{
				messages[i] = msg;
				messageFaces[i] = (byte)face;
				return;
			}
	}

	/**
	 * A slot counts as free when its value is 0, not its key, so a pair added with value 0 leaves
	 * the slot free and is skipped when effects are applied.
	 */
	public void addKeyValue( int key, int val )
	{
		for ( int i = 0; i < keys.length; i++ )
			if ( values[i] == 0 )
			{
				keys[i] = (short)key;
				values[i] = (short)val;
				return;
			}
	}

	public void setTarget( int stageId, int x, int y )
	{
		nextStage = (byte)stageId;
		targetX = (byte)x;
		targetY = (byte)y;
	}

	/**
	 * There is no bounds check; each call fills the next row as tile, x, y, block, object and
	 * raises updateCount.
	 */
	public void addCellUpdate( int cellId, int x, int y, int layer, int data )
	{
		cellUpdates[updateCount][0] = (byte)cellId;
		cellUpdates[updateCount][1] = (byte)x;
		cellUpdates[updateCount][2] = (byte)y;
		cellUpdates[updateCount][3] = (byte)layer;
		cellUpdates[updateCount][4] = (byte)data;
		updateCount++;
	}

	public void setLink( int eventId )
	{
		linkId = eventId;
	}

	public void setBattleMonsters( int type0, int type1, int type2 )
	{
		battleMonsters[0] = (byte)type0;
		battleMonsters[1] = (byte)type1;
		battleMonsters[2] = (byte)type2;
	}

	public boolean checkConditions( GameScreen game )
	{
		if ( conditions == null ) return true;
		for ( int i = 0; i < conditions.length; i++ )
		{
			if ( conditions[i][0] == 0 ) continue;
			// key range: 0xxx flag equals, 1xxx item count at least, 3xxx item count below
			switch ( conditions[i][0] / 1000 )
			{
				case 0:
					if ( game.flags[conditions[i][0]] != conditions[i][1] )
						return false;
					break;
				case 1:
					if ( game.itemStats[conditions[i][0] - 1000][0] < conditions[i][1] )
						return false;
					break;
				case 3:
					if ( game.itemStats[conditions[i][0] - 3000][0] >= conditions[i][1] )
						return false;
					break;
			}
		}
		return true;
	}

	public void update( GameScreen game, Graphics g )
	{
		switch ( state )
		{
			case 0:
				game.eventActive = true;
				messageIndex = 0;
				messageShown = 0;
				state = 1;
				game.keyCode = 8888;
				break;

			case 1:
				// Each pass shows at most one non-null line, then sets state 2 to wait for it;
				// when state 2 returns here the loop resumes at the next index, skipping null
				// slots.
				while ( messageIndex < messages.length )
				{
					state = 2;
					if ( messages[messageIndex] != null )
					{
						game.showMessage( messages[messageIndex], messageFaces[messageIndex] );
						messageIndex++;
						return;
					}
					messageIndex++;
				}
				// messageShown shows the reward line once a run, as state 2 returns here.
				if ( messageShown == 0 )
				{
					String rewardMsg = "\u5f97\u5230";
					for ( int i = 0; i < values.length; i++ )
						if ( values[i] > 0 && keys[i] - 1000 >= 0 && keys[i] - 1000 < 60 )
							rewardMsg = rewardMsg + game.itemNames[keys[i] - 1000][0] + 'X' + values[i] + ' ';
					// A length above 2 means at least one item was appended after the
					// two-character prefix; key 1007 with value 2 appends item 7's name, 'X', 2
					// and a space.
					if ( rewardMsg.length() > 2 )
					{
						state = 2;
						game.showMessage( rewardMsg, -1 );
						messageShown = 1;
						return;
					}
				}
				// Only entries of 3 or more are added, and a battle starts only when at least one
				// qualifies; state 3 then waits until the mode leaves battle.
				if ( battleMonsters[0] >= 3 || battleMonsters[1] >= 3 || battleMonsters[2] >= 3 )
				{
					game.resetBattle();
					for ( int i = 0; i < 3; i++ )
						if ( battleMonsters[i] >= 3 )
						{
							game.addMonster( battleMonsters[i] );
						}
					game.startBattle();
				}
				state = 3;
				break;

			case 2:
				if ( !game.messagePending )
					state = 1;
				break;

			case 3:
				if ( game.mode != GameScreen.MODE_BATTLE )
				{
					// Effects run only after every message and any battle, and state 5 hands over
					// to state 4 and then state 6.
					state = 5;
					return;
				}
				break;

			case 4:
				g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
				switch ( finishMode )
				{
					case 10:
						state = 6;
						return;
					case 11:
						state = 6;
						return;
					case 12:
						state = 6;
						// 65 is above 64, so state 6 unloads the map and returns to the menu;
						// modes 10 and 11 keep the timer at the 0 that state 5 set.
						finishTimer = 65;
						return;
					default:
						state = 6;
						return;
				}

			case 5:
				for ( int i = 0; i < settings.length; i++ )
					if ( settings[i][0] != 0 )
					{
						game.flags[settings[i][0]] = (byte)settings[i][1];
					}
				for ( int i = 0; i < keys.length; i++ )
				{
					if ( values[i] == 0 ) continue;
					switch ( keys[i] / 1000 )
					{
						case 1:
							// key 1069 is a party command rather than an item
							if ( keys[i] - 1000 != 69 )
							{
								game.itemStats[keys[i] - 1000][0] += values[i];
							}
							else
							{
								switch ( values[i] )
								{
									case 1:
									case 2:
										// hero joins and is levelled up to one below the leader
										game.heroStats[values[i]][0] = 1;
										// For example, with the leader at level 10 and the hero at
										// level 4, levelDiff is 5, so the hero ends at 9 and gains
										// stats 10–15 onto 4–9 at each step; values at 2 and 3 are
										// then refilled from 4 and 5.
										int levelDiff = game.heroStats[0][1] - game.heroStats[values[i]][1] - 1;
										for ( int lv = 0; lv < levelDiff; lv++ )
										{
											game.heroStats[values[i]][1]++;
											for ( int s = 4; s < 10; s++ )
												game.heroStats[values[i]][s] += game.heroStats[values[i]][s + 6];
										}
										if ( game.heroStats[values[i]][1] - 2 >= 0 )
											game.heroExp[values[i]] = game.expTable[game.heroStats[values[i]][1] - 2];
										game.heroStats[values[i]][2] = game.heroStats[values[i]][4];
										game.heroStats[values[i]][3] = game.heroStats[values[i]][5];
										break;
									case 3:
										game.heroStats[1][0] = 0;
										break;
									case 10:
									case 11:
									case 12:
										finishMode = (byte)values[i];
										finishTimer = 0;
										break;
									case 88:
										// restore all heroes
										for ( int h = 0; h < 3; h++ )
										{
											game.heroStats[h][2] = game.heroStats[h][4];
											game.heroStats[h][3] = game.heroStats[h][5];
										}
										break;
								}
							}
							break;

						case 2:
							switch ( keys[i] - 2000 )
							{
								case 10:
									game.lightLevel = (byte)values[i];
									break;
								case 11:
									// The stored value is ten times the given one, so 30 gives
									// 300.
									game.timeLimit = (short)( values[i] * 10 );
									break;
								case 0:
								case 1:
								case 2:
									game.heroFlags[keys[i] - 2000] = (byte)values[i];
									break;
							}
							break;
					}
				}

				for ( int i = 0; i < updateCount; i++ )
				{
					game.mapTiles[cellUpdates[i][1]][cellUpdates[i][2]] = cellUpdates[i][0];
					game.mapBlock[cellUpdates[i][1]][cellUpdates[i][2]] = cellUpdates[i][3];
					game.mapObjects[cellUpdates[i][1]][cellUpdates[i][2]] = cellUpdates[i][4];
				}
				state = 4;
				break;

			case 6:
				// nextStage starts at -1 and only positive ids warp, so stage 0 can never be a
				// target.
				if ( nextStage > 0 )
				{
					game.heroCol = targetX;
					game.heroRow = targetY;
					game.enterMap( nextStage );
				}
				// State and eventActive are reset before chaining; the linked event's own state 0
				// step sets eventActive again, and a link to this same event restarts it from
				// state 0.
				state = 0;
				game.eventActive = false;
				// chain into the event whose id matches the link
				if ( linkId >= 0 )
					for ( int i = 0; i < game.eventCount; i++ )
					{
						if ( game.mapEvents[i].id == linkId )
						{
							game.activeEvent = (byte)i;
							game.mapEvents[i].update( game, g );
							break;
						}
					}
				if ( finishTimer > 64 )
				{
					game.unloadMap();
					game.mode = GameScreen.MODE_MENU;
					game.subState = 0;
					game.keyCode = 8888;
				}
				break;
		}
	}

	/**
	 * Uses the same row layout as state 5, but runs only when matchesSettings holds, so an event
	 * with no settings never applies its edits here.
	 */
	public void applyCellUpdates( GameScreen game )
	{
		if ( !matchesSettings( game ) ) return;
		for ( int i = 0; i < updateCount; i++ )
		{
			game.mapTiles[cellUpdates[i][1]][cellUpdates[i][2]] = cellUpdates[i][0];
			game.mapBlock[cellUpdates[i][1]][cellUpdates[i][2]] = cellUpdates[i][3];
			game.mapObjects[cellUpdates[i][1]][cellUpdates[i][2]] = cellUpdates[i][4];
		}
	}
}
