/*
 * Drives the running game through the Phone base class's helpers and checks its rules on movement,
 * fighting, pickups, the exit, saves, graphics loading and name entry. Each test starts with
 * newGame, then places or moves the hero, presses keys, and waits on conditions read by reflection
 * from game objects and static fields. Key presses depend on the waits before them, such as
 * tapping SELECT only once state 12 has been reached.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;

import org.junit.Test;

/** The rules that the jobs rest on: physics, fighting, pickups, the exit, saves, sheets and entry. */
public class RulesTest extends Phone
{
	@Test
	public void platformIsABridgeUntilItsSwitchThenIsRiddenUpAndStepsOffItsTopCostHalfTheHealth()throws Exception
	{
		newGame();
		Object hero=hero();
		Object platform=element("GameCanvas","decor",0);
		// the guard goes first, so that only the fall costs health
		place(244);
		press(SELECT);
		waitUntil("the guard falls",()->num(element("GameCanvas","minions",0),"hp")<=0);
		release(SELECT);
		waitUntil("the objective's text",()->state()==12);
		tap(SELECT);
		hold(RIGHT,"the way across the resting platform",()->num(hero,"x")>=372);
		waitUntil("a stand",()->num(hero,"state")==3);
		// Resting, the platform's y is 181 and the hero stands at 160, the same y the later
		// landing waits for.
		assertEquals(160,num(hero,"y"));
		assertEquals(181,num(platform,"y"));
		tap(SELECT);
		waitUntil("the switch works",()->state()==11);
		waitUntil("the camera on the platform",()->stat("GameCanvas","player")==platform);
		waitUntil("the platform rises",()->num(platform,"y")<181);
		waitUntil("play",()->state()==2);
		// The step on waits for the platform to return to 181 facing left, so the hero boards it
		// at its lowest point.
		waitUntil("the platform back at its lowest",()->num(platform,"y")==181&&(Boolean)get(platform,"facingLeft"));
		hold(LEFT,"the step on",()->num(hero,"x")<=336);
		// At the top the platform's y is 93 and the hero rides at 72, the same 21 gap as 181 minus
		// 160 at rest.
		waitUntil("the ride to the top",()->num(platform,"y")==93);
		// the hero follows the platform later in the same frame
		waitUntil("the hero on its top",()->num(hero,"y")==72);
		int hp=num(hero,"hp");
		hold(RIGHT,"the step off",()->num(hero,"x")>=356);
		waitUntil("the landing",()->num(hero,"y")==160&&num(hero,"fallSpeed")==0);
		// Dropping from 72 back to 160 costs exactly 50, half of the 100 the hero starts with.
		assertEquals(hp-50,num(hero,"hp"));
		// with the platform up, the pit drops the hero below the map
		hold(LEFT,"the fall into the pit",()->state()==14);
		waitUntil("the death menu",()->state()==7);
	}

	@Test
	public void guardPatrolsTurnsCrouchesShootsStrikesAndDropsAWeaponWhenKilled()throws Exception
	{
		newGame();
		Object hero=hero();
		Object guard=element("GameCanvas","minions",0);
		// behind the guard, which walks its patrol away from the hero
		place(300);
		set(hero,"facingLeft",true);
		waitUntil("the patrol",()->num(guard,"x")<266);
		waitUntil("the turn",()->!(Boolean)get(guard,"facingLeft"));
		waitUntil("the guard crouches",()->(Boolean)get(guard,"prone"));
		waitUntil("a shot hits",()->num(hero,"hp")<100);
		// Moving the hero to 12 past the guard's x puts it within strike range.
		place(num(guard,"x")+12);
		int hp=num(hero,"hp");
		// A strike must take at least 5 health beyond the shots already landed.
		waitUntil("a strike",()->num(guard,"state")==4&&num(hero,"hp")<=hp-5);
		tap(SELECT);
		waitUntil("the strike's end",()->num(hero,"state")==3);
		// a guard that carries the second weapon drops that one
		set(guard,"kind",(short)121);
		tap(SELECT);
		waitUntil("the guard's death",()->num(guard,"state")==6&&num("GameCanvas","score")==1);
		assertEquals(1,Array.getShort(stat("GameCanvas","counters"),0));
		// the guard's weapon drops where it fell, beside the hero, who takes its load
		waitUntil("the dropped weapon taken",()->Array.getShort(stat("Actor","counters"),1)==20+10&&num("GameCanvas","bulletCount")==2);
		assertEquals(16,Array.getShort(stat("Actor","counters"),0));
		// the kill completes the objective of kind 3
		waitUntil("the objective's text",()->state()==12);
		assertEquals("The guard is down.",item(3,0));
	}

	@Test
	public void anEmptyLoadReloadsFromStockWhileFireIsHeld()throws Exception
	{
		newGame();
		press(SELECT);
		waitUntil("the load spent",()->num("Actor","power")==0);
		waitUntil("the reload",()->num("Actor","power")==8);
		release(SELECT);
		// The stock falls by the 8 rounds moved into the load, from 16 to 8.
		waitUntil("the stock less one load",()->Array.getShort(stat("Actor","counters"),0)==8);
	}

	@Test
	public void healthStaysWhileTheHeroIsUnhurt()throws Exception
	{
		newGame();
		hold(RIGHT,"the weapon pickup",()->num("GameCanvas","bulletCount")==1);
		assertEquals(160,num(element("GameCanvas","bullets",0),"type"));
		assertEquals(100,num(hero(),"hp"));
	}

	@Test
	public void exitStaysShutUntilTheObjectivesAreDoneAndGivesNoBonusWhileAGuardLives()throws Exception
	{
		newGame();
		place(440);
		// With both trigger states still set, 500 frames at the exit leave the game in play.
		playFor(500);
		assertEquals(2,state());
		Array.setShort(stat("GameCanvas","triggerState"),0,(short)0);
		Array.setShort(stat("GameCanvas","triggerState"),1,(short)0);
		waitUntil("the level end",()->state()==8);
		assertEquals(-4,num("GameCanvas","phase"));
		// The guard is still alive, so the checksum stays 0 and no bonus is given.
		assertEquals(0,num("Actor","checksum"));
	}

	@Test
	public void aLoadedSaveRestoresObjectivesWeaponAndStock()throws Exception
	{
		newGame();
		place(220);
		waitUntil("the objective's text",()->state()==12);
		tap(SELECT);
		tap('7');
		tap(SOFT_LEFT);
		choose(0,2);
		waitUntil("play",()->state()==2);
		tap(SOFT_LEFT);
		choose(0,1);
		waitUntil("the restarted level",()->state()==6);
		// After the restart the guard and stage 0 are back, so the later asserts can only pass if
		// the values come from the save.
		assertNotNull(element("GameCanvas","guards",0));
		assertEquals(0,num("Actor","stage"));
		tap(SELECT);
		tap(SOFT_LEFT);
		choose(0,2);
		waitUntil("the saved game",()->state()==6);
		assertEquals(0,Array.getShort(stat("GameCanvas","triggerState"),0));
		assertNull(element("GameCanvas","guards",0));
		assertTrue(((boolean[])get(menu(4),"checked"))[0]);
		assertEquals(1,num("Actor","stage"));
		assertEquals(10,num("Actor","power"));
		assertEquals(24,Array.getShort(stat("Actor","counters"),0));
		assertEquals(220,num(hero(),"x"));
	}

	@Test
	public void sheetsLoadAcrossTheThreeGraphicsPaksAndFromId1024CarryMirroredFrames()throws Exception
	{
		newGame();
		Object frames=stat("GameCanvas","frames");
		for(int i=0;i<Array.getLength(frames);i++)
		{
			assertNotNull(Array.get(frames,i));
		}
		Object hero=get(get(hero(),"sprite"),"frames");
		assertEquals(2,Array.getLength(hero));
		assertEquals(16,(int)Array.get(hero,1).getClass().getMethod("getWidth").invoke(Array.get(hero,1)));
		assertEquals(1,Array.getLength(get(get(element("GameCanvas","minions",0),"sprite"),"frames")));
		// from a stream that gives fewer bytes a read than asked, as a jar's may, a logo and a chunk
		// are read whole
		byte[] sp=(byte[])((Hashtable)stat("Game","pakBytes")).get("/sp.pak");
		// The second offset stored for the pak is where the logo's bytes begin.
		DataInputStream in=byteByByte(sp,((int[])((Hashtable)stat("Game","pakOffsets")).get("/sp.pak"))[1]);
		Object logo=call("BaseCanvas","readSprite",new Class[]{short.class,DataInputStream.class},(short)0,in);
		assertEquals(220,num(logo,"height"));
		// Nothing left in the stream shows that the logo took every byte from its offset to the
		// pak's end.
		assertEquals(0,in.available());
		byte[] chunk=new byte[3];
		call("Game","readFully",new Class[]{DataInputStream.class,byte[].class,int.class,int.class},byteByByte(new byte[]{1,2,3},0),chunk,0,3);
		assertArrayEquals(new byte[]{1,2,3},chunk);
	}

	/**
	 * Serves bytes from offset to the end through a bulk read that hands over at most one byte per
	 * call. A reader that trusts a single read to fill its buffer gets short data from it.
	 */
	static DataInputStream byteByByte(byte[] bytes,int offset)
	{
		return new DataInputStream(new ByteArrayInputStream(bytes,offset,bytes.length-offset)
		{
			public synchronized int read(byte[] into,int at,int length)
			{
				// A zero length still reads nothing, and any longer request gets one byte or -1 at
				// the end.
				return super.read(into,at,Math.min(length,1));
			}
		});
	}

	@Test
	public void nameEntryAppendsAfterAPauseAndStopsAtFifteenCharacters()throws Exception
	{
		newGame();
		setStat("Actor","gold",(byte)1);
		tap(SOFT_LEFT);
		choose(0,0);
		waitUntil("the name entry",()->state()==5);
		tap('2');
		// The 1100 pause ends the first 'a', so the second tap of the same key starts a new letter
		// rather than cycling.
		playFor(1100);
		tap('2');
		assertEquals("aa",item(1,0));
		for(int i=0;i<8;i++)
		{
			// The eight rounds offer sixteen more key presses on top of "aa", more than the
			// fifteen characters where the field stops.
			tapAll('4','5');
		}
		assertEquals(15,item(1,0).length());
	}
}
