import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Runs the MIDlet in-process as MicroEmulator's Headless does, so that the game's classes load
 * through MicroEmulator's MIDlet class loader as on a phone. Keys go in through the display, and
 * the game's state is read through the MIDlet's own class loader.
 */
class Phone
{
	/**
	 * Digits, # and * are passed as their characters, so '5' is 53.
	 */
	static final int SOFT_LEFT=-6,SOFT_RIGHT=-7,UP=-1,DOWN=-2,LEFT=-3,RIGHT=-4,SELECT=-5;
	static ClassLoader loader;

	/**
	 * JobsTest extends Phone, so this runs before any test and before MicroEmulator first reads
	 * user.home.
	 */
	static
	{
		// a file record store, where a test asks for one, lives under the build folder
		System.setProperty("user.home",new File("target/phone-home").getAbsolutePath());
	}

	interface Condition
	{
		boolean holds()throws Exception;
	}

	/** Starts a new MIDlet; the record store is in memory, or in files that outlive the MIDlet. */
	static void start(boolean fileStore)throws Exception
	{
		// old is kept so the wait below accepts only a new MIDlet.
		Object old=MIDletBridge.getCurrentMIDlet();
		if(old!=null&&old.getClass().getName().equals("Game"))
		{
			// the phone ends the last game before it starts the next, each with its own record store
			stopGame();
			MIDletBridge.getMIDletAccess().destroyApp(true);
			MIDletBridge.notifyDestroyed();
		}
		Headless.main(fileStore ? new String[]{"--rms","file","--appclasspath","target/classes","Game"} : new String[]{"--appclasspath","target/classes","Game"});
		waitUntil("the MIDlet starts",()->MIDletBridge.getCurrentMIDlet()!=null&&MIDletBridge.getCurrentMIDlet()!=old&&MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game"));
		// Each start has its own class loader and statics; every helper reads through this one, so
		// it must follow the current MIDlet.
		loader=MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Ends the running game's frame loop and its music, as leaving it on a phone would. */
	static void stopGame()throws Exception
	{
		// Uses the running game's loader, so it must run before start() replaces it.
		Class base=loader.loadClass("BaseCanvas");
		Method stopThread=base.getDeclaredMethod("stopThread");
		Method stopTrack=base.getDeclaredMethod("stopTrack",int.class);
		stopThread.setAccessible(true);
		stopTrack.setAccessible(true);
		if(stat("Game","canvas")!=null)
		{
			stopThread.invoke(stat("Game","canvas"));
		}
		// stopTrack is static, so it is invoked with no receiver.
		stopTrack.invoke(null,0);
	}

	/** Starts the game and skips both logos to the title menu. */
	static void title()throws Exception
	{
		start(false);
		skipLogos();
	}

	static void skipLogos()throws Exception
	{
		waitUntil("the first logo",()->num("GameCanvas","logoFrame")==0);
		tap(SELECT);
		// >=1 so a second logo already past still counts.
		waitUntil("the second logo",()->num("GameCanvas","logoFrame")>=1);
		tap(SELECT);
		waitUntil("the title menu",()->state()==1&&num("GameCanvas","menuMask")==1);
	}

	/** From the title, starts level 0 and plays past its briefing. */
	static void newGame()throws Exception
	{
		title();
		play();
	}

	/** From the title menu, starts level 0 and plays past its briefing. */
	static void play()throws Exception
	{
		tap(SELECT);
		waitUntil("the level list",()->num("GameCanvas","menuMask")==2);
		tap(SELECT);
		waitUntil("the briefing",()->state()==6);
		tap(SELECT);
		waitUntil("play",()->state()==2);
	}

	/** From the start, ends level 0 by the cheat code and shows level 1's briefing. */
	static void skipToLevelOne()throws Exception
	{
		title();
		cheat();
		play();
		tap('*');
		waitUntil("the level end",()->state()==8);
		tap(SELECT);
		waitUntil("level 1's briefing",()->state()==6&&num("GameCanvas","level")==1);
	}

	/** Moves the selection of a menu to an entry, then selects it. */
	static void choose(int menuIndex,int index)throws Exception
	{
		// At most 10 DOWN taps, so an index the menu never reaches fails the assertion instead of
		// looping.
		for(int taps=0;num(menu(menuIndex),"selectedIndex")!=index&&taps<10;taps++)
		{
			tap(DOWN);
		}
		assertEquals(index,num(menu(menuIndex),"selectedIndex"));
		tap(SELECT);
	}

	/** Types the cheat code on the title menu and hides its overlay. */
	static void cheat()throws Exception
	{
		tapAll('1','3','0','1','3','0');
		waitUntil("the cheat overlay",()->(num("GameCanvas","menuMask")&0x40)!=0);
		tap(SELECT);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key)
	{
		display().keyPressed(key);
	}

	static void release(int key)
	{
		display().keyReleased(key);
	}

	static void tap(int key)throws Exception
	{
		press(key);
		// The pauses give the game's loop time to see the key down and then up.
		Thread.sleep(40);
		release(key);
		Thread.sleep(40);
	}

	static void tapAll(int... keys)throws Exception
	{
		for(int i=0;i<keys.length;i++)
		{
			tap(keys[i]);
		}
	}

	/** Holds a key until the condition holds. */
	static void hold(int key,String what,Condition condition)throws Exception
	{
		press(key);
		try
		{
			waitUntil(what,condition);
		}
		finally
		{
			// Released even on a timeout, so no key stays down into the next step.
			release(key);
		}
	}

	static void waitUntil(String what,Condition condition)throws Exception
	{
		// A 20 s deadline, polled every 20 ms. Any other exception from the condition ends the
		// wait at once.
		long deadline=System.currentTimeMillis()+20000;
		while(true)
		{
			try
			{
				if(condition.holds())
				{
					return;
				}
			}
			catch(NullPointerException|ArrayIndexOutOfBoundsException e)
			{
				// the game is between two loads
			}
			if(System.currentTimeMillis()>deadline)
			{
				throw new AssertionError("timed out waiting for "+what);
			}
			Thread.sleep(20);
		}
	}

	static int state()throws Exception
	{
		return num("GameCanvas","state");
	}

	static Object stat(String className,String name)throws Exception
	{
		return field(loader.loadClass(className),name).get(null);
	}

	static int num(String className,String name)throws Exception
	{
		// intValue lets byte, short, int and long fields compare alike.
		return ((Number)stat(className,name)).intValue();
	}

	static void setStat(String className,String name,Object value)throws Exception
	{
		field(loader.loadClass(className),name).set(null,value);
	}

	static Object get(Object object,String name)throws Exception
	{
		// getDeclaredField looks only in the object's own class, not its superclasses.
		return field(object.getClass(),name).get(object);
	}

	static int num(Object object,String name)throws Exception
	{
		return ((Number)get(object,name)).intValue();
	}

	static void set(Object object,String name,Object value)throws Exception
	{
		field(object.getClass(),name).set(object,value);
	}

	/** Calls a method of the game's: on an object, or with a class's name on the class. */
	static Object call(Object on,String name,Class[] types,Object... args)throws Exception
	{
		// A String first argument names a class and calls its static method.
		Method method=(on instanceof String ? loader.loadClass((String)on) : on.getClass()).getDeclaredMethod(name,types);
		method.setAccessible(true);
		return method.invoke(on instanceof String ? null : on,args);
	}

	/** Waits while the game plays on for a time of its own clock. */
	static void playFor(long millis)throws Exception
	{
		long from=((Number)stat("BaseCanvas","frameTime")).longValue();
		waitUntil(millis+" ms of play",()->((Number)stat("BaseCanvas","frameTime")).longValue()-from>millis);
	}

	static Object element(String className,String name,int index)throws Exception
	{
		return Array.get(stat(className,name),index);
	}

	static Object hero()throws Exception
	{
		return stat("GameCanvas","hero");
	}

	static Object menu(int index)throws Exception
	{
		return element("GameCanvas","menus",index);
	}

	static String item(int menuIndex,int index)throws Exception
	{
		return (String)Array.get(get(menu(menuIndex),"items"),index);
	}

	/** Puts the hero at a place of the level, standing, as a shortcut past the walk there. */
	static void place(int x)throws Exception
	{
		// y 160 stands the 32-px hero on the floor row, whose top is at 192; nothing but x and y
		// changes.
		Object hero=hero();
		set(hero,"x",x);
		set(hero,"y",160);
	}

	static Field field(Class type,String name)throws Exception
	{
		Field field=type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
