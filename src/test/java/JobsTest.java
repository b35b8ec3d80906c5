/*
 * End-to-end tests that drive the real MIDlet through Phone. Each test starts a fresh MIDlet, or
 * reaches a known point through Phone's title, newGame or skipToLevelOne, then taps or holds keys
 * through the display and polls the game's static fields by reflection until the expected state
 * shows. States and menus are read as numbers, for example state 1 is the title menu, 2 is play
 * and 6 a briefing, and menuMask 1, 2, 4, 8, 16 and 32 mark the title, level list, options, help,
 * high scores and about pages. Expected positions and counts come from the level, object and text
 * data that MakeData writes.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Array;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, from the start of the MIDlet, on the data in the jar. */
public class JobsTest extends Phone
{
	@Test
	public void startShowsBothLogosThenTheTitleMenu()throws Exception
	{
		start(false);
		assertEquals("org.microemu.app.classloader.MIDletClassLoader",loader.getClass().getName());
		// sp.pak's two logo sheets are 120 and 176 px wide, so sprite 0's width tells which logo
		// is loaded.
		waitUntil("the first logo",()->num("GameCanvas","logoFrame")==0&&num(element("GameCanvas","sprites",0),"width")==120);
		long shown=((Number)stat("GameCanvas","lastTick")).longValue();
		waitUntil("the second logo",()->num("GameCanvas","logoFrame")==1&&num(element("GameCanvas","sprites",0),"width")==176);
		// lastTick must advance more than 3000 ms between the two logos, so the first logo stays
		// up at least that long.
		assertTrue(((Number)stat("GameCanvas","lastTick")).longValue()-shown>3000);
		tap(SELECT);
		waitUntil("the title menu",()->state()==1);
		assertTrue((Boolean)stat("GameCanvas","menuActive"));
		assertEquals("New game",item(0,0));
	}

	@Test
	public void titleMenuMovesSelectsAndReturnsFromItsTextPages()throws Exception
	{
		title();
		Object main=menu(0);
		// without a save there is no Continue
		assertEquals(6,num(main,"itemCount"));
		assertEquals("New game",item(0,0));
		tap(DOWN);
		assertEquals(1,num(main,"selectedIndex"));
		// From index 1, the first UP reaches 0 and the second wraps to the last entry, Exit.
		tapAll(UP,UP);
		assertEquals("Exit",item(0,num(main,"selectedIndex")));
		// Help sits at index 2 and About at 4 among the six shown entries.
		choose(0,2);
		waitUntil("the help page",()->num("GameCanvas","menuMask")==8);
		tap('5');
		waitUntil("the title menu",()->num("GameCanvas","menuMask")==1);
		choose(0,4);
		waitUntil("the about page",()->num("GameCanvas","menuMask")==32);
		tap(SOFT_RIGHT);
		waitUntil("the title menu",()->num("GameCanvas","menuMask")==1);
		tap(SOFT_RIGHT);
		assertFalse((Boolean)stat("GameCanvas","menuActive"));
		tap(DOWN);
		assertTrue((Boolean)stat("GameCanvas","menuActive"));
	}

	@Test
	public void newGameOffersTheLevelsReachedAndShowsTheBriefing()throws Exception
	{
		title();
		tap(SELECT);
		waitUntil("the level list",()->num("GameCanvas","menuMask")==2);
		// With bestLevel 0, only Level 1 and Reset progress are listed.
		assertEquals(2,num(menu(1),"itemCount"));
		assertEquals("Level 1",item(1,0));
		assertEquals("Reset progress",item(1,1));
		tap(SELECT);
		waitUntil("the briefing",()->state()==6);
		assertEquals("Level 1",get(menu(2),"title"));
		assertEquals("Open the door",item(2,0));
		assertNotNull(get(menu(2),"background"));
		tap(SELECT);
		waitUntil("play",()->state()==2);
		assertEquals(0,num("GameCanvas","level"));
		// Level 0 places the hero at x 32.
		assertEquals(32,num(hero(),"x"));
	}

	@Test
	public void resetProgressClearsBestLevelGoldAndBonuses()throws Exception
	{
		// The cheat's level end raises bestLevel to 1, so the list later shows Level 1, Level 2
		// and Reset progress.
		skipToLevelOne();
		assertEquals(1,num("GameCanvas","bestLevel"));
		tap(SELECT);
		waitUntil("play",()->state()==2);
		tap(SOFT_LEFT);
		waitUntil("the game menu",()->state()==3);
		choose(0,0);
		waitUntil("the title menu",()->state()==1);
		tap(SELECT);
		waitUntil("the level list",()->num("GameCanvas","menuMask")==2);
		assertEquals(3,num(menu(1),"itemCount"));
		// Nonzero gold and checksum are planted so that the reset is seen to clear them.
		setStat("Actor","gold",(byte)2);
		setStat("Actor","checksum",(short)5);
		// Reset progress is at index 2 while three entries show, and picking it drops the list
		// back to two.
		choose(1,2);
		assertEquals(2,num(menu(1),"itemCount"));
		assertEquals("Reset progress",item(1,1));
		assertEquals(0,num("GameCanvas","bestLevel"));
		assertEquals(0,num("Actor","gold"));
		assertEquals(0,num("Actor","checksum"));
	}

	@Test
	public void optionsCheckBoxesAreKeptOnBack()throws Exception
	{
		title();
		// with a title, a menu drawn as buttons (flag 0x200) still has room for all its rows
		Object options=menu(2);
		set(options,"flags",num(options,"flags")|0x200);
		// The flag is set before layout runs again, so visibleCount is measured on the button
		// layout.
		call(options,"layout",new Class[0]);
		choose(0,1);
		waitUntil("the options",()->num("GameCanvas","menuMask")==4);
		waitUntil("both rows shown",()->num(options,"visibleCount")==2);
		// SELECT toggles the row under the cursor, first Music and then, after DOWN, Sound
		// effects, so both end unchecked.
		tap(SELECT);
		tap(DOWN);
		tap(SELECT);
		assertFalse(((boolean[])get(menu(2),"checked"))[1]);
		tap(SOFT_RIGHT);
		waitUntil("the title menu",()->num("GameCanvas","menuMask")==1);
		assertFalse((Boolean)stat("GameCanvas","musicOn"));
		assertFalse((Boolean)stat("GameCanvas","soundOn"));
	}

	@Test
	public void highScoresListFourNamesWithGoldAndBonusLines()throws Exception
	{
		title();
		choose(0,3);
		waitUntil("the high scores",()->num("GameCanvas","menuMask")==16);
		Object names=stat("GameCanvas","names");
		// 16 rows are four names with four lines each: name, gold line and two bonus lines. So the
		// fourth name is row 12 and its gold line row 13.
		assertEquals(16,num(menu(4),"itemCount"));
		assertEquals(Array.get(names,0),item(4,0));
		assertEquals("Gold: 2",item(4,1));
		assertEquals("Last",item(4,2));
		assertEquals("stand",item(4,3));
		assertEquals(Array.get(names,1),item(4,4));
		assertEquals(Array.get(names,3),item(4,12));
		assertEquals("Gold: none",item(4,13));
		tap(SELECT);
		waitUntil("the title menu",()->num("GameCanvas","menuMask")==1);
	}

	@Test
	public void continueLoadsTheSavedGameAndItsLevel()throws Exception
	{
		newGame();
		// A short walk moves the hero off the start at x 32, so the restored x proves the save was
		// loaded.
		hold(RIGHT,"a walk",()->num(hero(),"x")>=60);
		waitUntil("a stop",()->num(hero(),"state")==3);
		int savedX=num(hero(),"x");
		tap(SOFT_LEFT);
		waitUntil("the game menu",()->state()==3);
		assertEquals("Save",item(0,2));
		// In the game menu, index 2 reads Save while nothing is saved.
		choose(0,2);
		waitUntil("play",()->state()==2);
		tap(SOFT_LEFT);
		waitUntil("the game menu",()->state()==3);
		choose(0,0);
		waitUntil("the title menu",()->state()==1);
		assertEquals("Continue",item(0,0));
		choose(0,0);
		waitUntil("the briefing",()->state()==6);
		assertEquals(0,num("GameCanvas","level"));
		assertEquals(savedX,num(hero(),"x"));
	}

	@Test
	public void heroWalksCrouchesJumpsAndStopsAtDoorAndWall()throws Exception
	{
		newGame();
		Object hero=hero();
		press(RIGHT);
		waitUntil("walking speeds up",()->num(hero,"speed")==2);
		// The door in level 0 stands at x 160, and the hero is 16 px wide, so the walk stops at
		// 144.
		waitUntil("the door stops the walk",()->num(hero,"x")==144);
		release(RIGHT);
		assertTrue(num("GameCanvas","cameraX")>0);
		waitUntil("a stand",()->num(hero,"state")==3);
		tap(DOWN);
		assertTrue((Boolean)get(hero,"prone"));
		tap(UP);
		assertFalse((Boolean)get(hero,"prone"));
		tap(UP);
		waitUntil("a jump",()->num(hero,"y")<150);
		waitUntil("the landing",()->num(hero,"y")==160&&num(hero,"state")==3);
		// The left wall is tile column 0, 16 px wide, so the hero stops at x 16.
		hold(LEFT,"the wall stops the walk",()->num(hero,"x")==16);
		waitUntil("the camera follows",()->num("GameCanvas","cameraX")==0);
		// a map drawn 16 px lower holds the hero where its tiles are drawn
		set(stat("GameCanvas","foreground"),"offsetY",16);
		waitUntil("the landing on the lowered floor",()->num(hero,"y")==176&&num(hero,"state")==3);
	}

	@Test
	public void heroShootsReloadsSwitchesWeaponsAndThrowsAGrenade()throws Exception
	{
		newGame();
		press(SELECT);
		waitUntil("shots",()->num("GameCanvas","shotCount")>0);
		// Weapon 0 loads 8 rounds, so two or more shots bring power to 6 or below.
		waitUntil("rounds spent",()->num("Actor","power")<=6);
		release(SELECT);
		int left=num("Actor","power");
		assertEquals(16,Array.getShort(stat("Actor","counters"),0));
		tap('9');
		// A reload refills power to 8 and takes the rounds spent out of the stock, e.g. 6 left
		// gives a stock of 16 - 2 = 14.
		waitUntil("a reload from the stock",()->num("Actor","power")==8&&Array.getShort(stat("Actor","counters"),0)==16-(8-left));
		tap('7');
		assertEquals(1,num("Actor","stage"));
		// Weapon 1 loads 10 rounds.
		assertEquals(10,num("Actor","power"));
		tap('7');
		// slot 2 has no stock, so the grenade comes next
		assertEquals(3,num("Actor","stage"));
		press(SELECT);
		// Holding SELECT charges the throw until bonus reaches 29. Releasing it throws object 123,
		// the grenade.
		waitUntil("a full charge",()->num("Actor","bonus")==29);
		release(SELECT);
		waitUntil("a grenade",()->num("GameCanvas","shotCount")>0&&num(element("GameCanvas","shots",0),"type")==123);
		Object grenade=element("GameCanvas","shots",0);
		assertEquals(0,num("Actor","power"));
		// The grenade counts as exploded once its sprite is the game's second sprite sheet.
		waitUntil("the explosion",()->get(grenade,"sprite")==element("GameCanvas","sprites",1));
		waitUntil("the explosion's end",()->num("GameCanvas","shotCount")==0);
		// The charged throw lands away from the hero, whose hp stays at its full 100.
		assertEquals(100,num(hero(),"hp"));
	}

	@Test
	public void pickupsGiveAmmunitionAndHealth()throws Exception
	{
		newGame();
		set(hero(),"hp",(byte)50);
		hold(RIGHT,"both pickups",()->num("GameCanvas","bulletCount")==0);
		assertEquals(80,num(hero(),"hp"));
		assertEquals(30,Array.getShort(stat("Actor","counters"),1));
	}

	@Test
	public void switchShowsAndOpensItsDoor()throws Exception
	{
		newGame();
		// The switch stands at x 120 on the level 0 floor, and x 110 or more puts the 16 px hero
		// over it.
		hold(RIGHT,"the switch",()->num(hero(),"x")>=110);
		waitUntil("a stand",()->num(hero(),"state")==3);
		Object door=element("GameCanvas","walls",0);
		Object lever=element("GameCanvas","sentries",0);
		tap(SELECT);
		waitUntil("the switch works",()->state()==11&&num(get(lever,"sprite"),"frameIndex")==1);
		waitUntil("the camera on the door",()->stat("GameCanvas","player")==door);
		// The door starts at y 144 and opens 48 px upward, to 96.
		waitUntil("the door opens",()->num(door,"y")==96);
		waitUntil("play",()->state()==2);
		// Passing x 180 shows the open door no longer blocks the way.
		hold(RIGHT,"the way through",()->num(hero(),"x")>180);
	}

	@Test
	public void objectivesCompleteWithTheirTextAndShowTicked()throws Exception
	{
		newGame();
		// The touch trigger's object is at x 224, and the hero at 220, 16 px wide, overlaps it.
		place(220);
		waitUntil("the objective's text",()->state()==12);
		assertEquals("The case is yours.",item(3,0));
		tap(SELECT);
		waitUntil("play",()->state()==2);
		// The test expects no entry in guards once the first objective is met.
		assertNull(element("GameCanvas","guards",0));
		tap('1');
		waitUntil("the objective list",()->state()==13);
		assertEquals("Take the case",item(4,0));
		boolean[] ticks=(boolean[])get(menu(4),"checked");
		assertTrue(ticks[0]);
		assertFalse(ticks[1]);
		tap(SOFT_RIGHT);
		waitUntil("play",()->state()==2);
	}

	@Test
	public void checkpointSavesTheGame()throws Exception
	{
		newGame();
		// past the checkpoint box, short of the exit, nothing is saved
		place(400);
		playFor(500);
		assertEquals(-1,num("GameCanvas","hitIndex"));
		// At 180 the 16 px hero reaches into the checkpoint box.
		place(180);
		waitUntil("the checkpoint",()->num("GameCanvas","hitIndex")==1);
		tap(SOFT_LEFT);
		waitUntil("the game menu",()->state()==3);
		// After the checkpoint save, the game menu's index 2 reads Load in place of Save.
		assertEquals("Load",item(0,2));
	}

	@Test
	public void gameMenuGoesBackSavesLoadsRestartsAndExits()throws Exception
	{
		newGame();
		tap(SOFT_LEFT);
		waitUntil("the game menu",()->state()==3);
		// Index 3 is expected to close the menu and go back to play.
		choose(0,3);
		waitUntil("play",()->state()==2);
		hold(RIGHT,"a walk",()->num(hero(),"x")>=50);
		waitUntil("a stop",()->num(hero(),"state")==3);
		int savedX=num(hero(),"x");
		tap(SOFT_LEFT);
		// The first choice of index 2 saves. After that the entry loads, which the second choice
		// tests by returning the hero to savedX.
		choose(0,2);
		waitUntil("play",()->state()==2);
		hold(RIGHT,"a walk",()->num(hero(),"x")>=savedX+20);
		tap(SOFT_LEFT);
		choose(0,2);
		waitUntil("the saved game",()->state()==6);
		assertEquals(savedX,num(hero(),"x"));
		tap(SELECT);
		tap(SOFT_LEFT);
		choose(0,1);
		// Restart puts the hero back at level 0's start, x 32.
		waitUntil("the restarted level",()->state()==6&&num(hero(),"x")==32);
		tap(SELECT);
		tap(SOFT_LEFT);
		waitUntil("the game menu",()->state()==3);
		choose(0,0);
		waitUntil("the title menu",()->state()==1);
	}

	@Test
	public void deathOpensTheDeathMenuAfterThreeSeconds()throws Exception
	{
		newGame();
		// a grenade thrown with no charge falls at the hero's feet
		tapAll('7','7');
		tap(SELECT);
		waitUntil("a death",()->state()==14);
		long died=System.currentTimeMillis();
		assertEquals(0,num(hero(),"hp"));
		waitUntil("the death menu",()->state()==7);
		// About three seconds of death are expected, checked against 2500 ms so the polling
		// interval leaves room.
		assertTrue(System.currentTimeMillis()-died>=2500);
		assertEquals(2,num(menu(0),"itemCount"));
		assertEquals("Restart",item(0,1));
		choose(0,1);
		waitUntil("the restarted level",()->state()==6);
		assertEquals(100,num(hero(),"hp"));
	}

	@Test
	public void levelEndShowsTheResultThenTheNextLevelAndAfterTheLastTheFinalScreen()throws Exception
	{
		newGame();
		place(220);
		waitUntil("the first objective",()->state()==12);
		tap(SELECT);
		place(240);
		press(SELECT);
		// The guard is the type 10 enemy patrolling near x 272, and x 240 puts the hero in range.
		waitUntil("the guard falls",()->num(element("GameCanvas","minions",0),"hp")<=0);
		release(SELECT);
		waitUntil("the second objective",()->state()==12);
		tap(SELECT);
		// From 400 the hero walks right into the exit box at x 432.
		place(400);
		hold(RIGHT,"the exit",()->state()==8);
		assertEquals(1,num("GameCanvas","score"));
		// every guard down: the level's bonus, phase 4, sets bonus bit 2
		waitUntil("the bonus",()->num("GameCanvas","phase")==4&&num("Actor","checksum")==4);
		// Levels 1 to 4 are one screen each, with the hero starting at x 32 and the exit box at x
		// 128, so holding RIGHT is enough.
		for(int level=1;level<5;level++)
		{
			tap(SELECT);
			final int next=level;
			waitUntil("the next briefing",()->state()==6&&num("GameCanvas","level")==next);
			tap(SELECT);
			hold(RIGHT,"the exit",()->state()==8);
		}
		tap(SELECT);
		waitUntil("the final screen",()->state()==9);
		tap(SELECT);
		waitUntil("the title menu",()->state()==1);
	}

	@Test
	public void aResultThatBeatsTheFourthAsksForANameAndEntersIt()throws Exception
	{
		skipToLevelOne();
		tap(SELECT);
		hold(RIGHT,"level 1's exit",()->state()==8);
		// its bonus is one gold
		waitUntil("the bonus",()->num("GameCanvas","phase")==1&&num("Actor","gold")==1);
		tap(SELECT);
		waitUntil("level 2's briefing",()->state()==6&&num("GameCanvas","level")==2);
		tap(SELECT);
		tap(SOFT_LEFT);
		waitUntil("the game menu",()->state()==3);
		choose(0,0);
		waitUntil("the name entry",()->state()==5);
		// The test expects '2' twice to give B and '#' to move to the next letter, where '3' gives
		// D. SOFT_RIGHT then deletes the last letter.
		tapAll('2','2','#','3');
		assertEquals("BD",item(1,0));
		tap(SOFT_RIGHT);
		assertEquals("B",item(1,0));
		tap(SOFT_LEFT);
		waitUntil("the title menu",()->state()==1);
		// The new result beats the fourth entry, so the name goes to slot 3, shown at row 12 of
		// the high scores with its gold line at 13.
		assertEquals("B",Array.get(stat("GameCanvas","names"),3));
		assertEquals(65536,Array.getInt(stat("GameCanvas","optionValues"),3));
		assertEquals("B",item(4,12));
		assertEquals("Gold: 1",item(4,13));
	}

	@Test
	public void cheatCodeGivesInvulnerabilityAndEndsTheLevel()throws Exception
	{
		title();
		// The cheat only shows an overlay, and after its dismissal the title menu, mask 1,
		// remains.
		cheat();
		assertTrue((Boolean)stat("GameCanvas","unlocked"));
		assertEquals(1,num("GameCanvas","menuMask"));
		play();
		// '#' is expected to make the hero invulnerable, so the dropped grenade leaves hp at 100.
		// '*' then ends the level.
		tap('#');
		assertFalse((Boolean)stat("GameCanvas","vulnerable"));
		tapAll('7','7');
		tap(SELECT);
		waitUntil("the grenade's end",()->num("GameCanvas","shotCount")==0&&num("Actor","power")==0);
		assertEquals(100,num(hero(),"hp"));
		tap('*');
		waitUntil("the level end",()->state()==8);
	}

	@Test
	public void musicAndEffectsPlayWhileTheirOptionsAreOn()throws Exception
	{
		title();
		// Track 0 plays on the title, no track in the briefing, and track 1 follows a shot.
		waitUntil("the title music",()->num("BaseCanvas","currentTrack")==0);
		assertSame(element("BaseCanvas","players",0),stat("BaseCanvas","currentPlayer"));
		tap(SELECT);
		tap(SELECT);
		waitUntil("the briefing",()->state()==6);
		assertEquals(-1,num("BaseCanvas","currentTrack"));
		tap(SELECT);
		press(SELECT);
		waitUntil("the shot's sound",()->num("BaseCanvas","currentTrack")==1);
		release(SELECT);
		// with both options off there is no music and no effect
		title();
		// In the options, SELECT, DOWN, SELECT turns off both Music and Sound effects before going
		// back.
		choose(0,1);
		tap(SELECT);
		tap(DOWN);
		tap(SELECT);
		tap(SOFT_RIGHT);
		assertEquals(-1,num("BaseCanvas","currentTrack"));
		choose(0,0);
		tap(SELECT);
		waitUntil("the briefing",()->state()==6);
		tap(SELECT);
		press(SELECT);
		waitUntil("shots",()->num("GameCanvas","shotCount")>0);
		release(SELECT);
		assertEquals(-1,num("BaseCanvas","currentTrack"));
	}

	@Test
	public void exitEndsTheMIDletAndTheNextStartKeepsOptionsBestLevelAndScores()throws Exception
	{
		// Phone sets user.home under target, so clearing .microemulator there starts the file
		// record store empty.
		deleteAll(new File(System.getProperty("user.home"),".microemulator"));
		start(true);
		skipLogos();
		// Turning Music off in the options, with Sound effects still on, gives a saved state that
		// the restart must bring back.
		choose(0,1);
		tap(SELECT);
		tap(SOFT_RIGHT);
		setStat("GameCanvas","bestLevel",(short)3);
		Array.set(stat("GameCanvas","names"),0,"Zed");
		// Exit is index 5 of the six entries shown without a save.
		choose(0,5);
		waitUntil("the MIDlet's end",()->!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game"));
		start(true);
		assertFalse((Boolean)stat("GameCanvas","musicOn"));
		assertTrue((Boolean)stat("GameCanvas","soundOn"));
		assertEquals(3,num("GameCanvas","bestLevel"));
		assertEquals("Zed",Array.get(stat("GameCanvas","names"),0));
		skipLogos();
	}

	static void deleteAll(File file)
	{
		File[] files=file.listFiles();
		// listFiles gives null for a plain file or a missing path, which skips the loop.
		for(int i=0;files!=null&&i<files.length;i++)
		{
			deleteAll(files[i]);
		}
		// A delete that fails, such as on a missing path, returns false and is ignored.
		file.delete();
	}
}
