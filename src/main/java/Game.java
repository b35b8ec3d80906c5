/*
 * Creates the MIDlet and its GameCanvas, reads every pak resource fully into memory at startup,
 * and offers two ways to read them. openEntry returns a stream over the cached bytes starting at
 * one entry found by id, while loadPak, nextChunk and advanceChunk walk a fresh resource stream
 * chunk by chunk, with advanceChunk moving on from gr0.pak to gr1.pak to gr2.pak. The pak tables
 * are keyed by the path with a leading slash, so readPakFile must have run for a name before
 * either reader uses it. It also has helpers for clearing arrays, rectangle overlap, counted array
 * reading and keeping one record per record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet
{
	public Game()throws Exception
	{
		// Must be set before readPakFile, which loads resources through instance.getClass().
		instance=this;
		canvas=new GameCanvas();
		// Created here, unlike the other pak tables, which are filled at field declaration.
		pakBytes=new Hashtable();
		readPakFile("lev.pak");
		readPakFile("obj.pak");
		readPakFile("txt.pak");
		readPakFile("sp.pak");
		readPakFile("gr0.pak");
		readPakFile("gr1.pak");
		readPakFile("gr2.pak");
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	public void destroyApp(boolean unconditional)
	{
		try
		{
			// Saving runs before state is set to 10; any failure is swallowed so shutdown goes on.
			GameCanvas.saveConfig();
			GameCanvas.state=10;
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * arrayType picks the cast: 0 nulls a String array, 1 to 3 call release on each non-null
	 * element before nulling it, and other values do nothing; a mismatched type throws
	 * ClassCastException.
	 */
	static void clearArray(Object object,int arrayType)
	{
		if(object==null)
		{
			return;
		}
		switch(arrayType)
		{
			case 0:
			{
			String[] strArray=(String[])object;
			int seq=strArray.length;
			while(--seq>=0)
			{
				strArray[seq]=null;
			}
			}
		break;
		case 1:
		{
			Sprite[] spriteArray=(Sprite[])object;
			int seq=spriteArray.length;
			while(--seq>=0)
			{
				if(spriteArray[seq]!=null)
				{
					spriteArray[seq].release();
				}
				spriteArray[seq]=null;
			}
		}
		break;
		case 2:
		{
			Actor[] actorArray=(Actor[])object;
			int seq=actorArray.length;
			while(--seq>=0)
			{
				if(actorArray[seq]!=null)
				{
					actorArray[seq].release();
				}
				actorArray[seq]=null;
			}
		}
		break;
		case 3:
		{
			OptionList[] optionArray=(OptionList[])object;
			int seq=optionArray.length;
			while(--seq>=0)
			{
				if(optionArray[seq]!=null)
				{
					optionArray[seq].release();
				}
				optionArray[seq]=null;
			}
		}
			break;
		default:
			break;
		}
	}
	static boolean overlaps(int firstXStart,int firstYStart,int firstXEnd,int firstYEnd,int secondXStart,int secondYStart,int secondXEnd,int secondYEnd)
	{
		// Strict comparisons make edges exclusive: boxes spanning 0 to 10 and 10 to 20 on x do not
		// overlap because 10<10 fails.
		return (secondXStart<firstXEnd)&&
			(secondYStart<firstYEnd)&&
			(secondXEnd>firstXStart)&&
			(secondYEnd>firstYStart);
	}
	
	/* For pak files */

	static void loadPak(String pakName)throws Exception
	{
		//loads a pak file
		Game.currentPak=pakName;
		// Table keys include the leading slash added by readPakFile.
		pakName="/"+pakName;
		chunkIds=(short[])pakIds.get(pakName);
		chunkSizes=(int[])pakSizes.get(pakName);
		chunkIndex=0;
		chunkId=chunkIds[chunkIndex];
		entryOffset=((int[])pakOffsets.get(pakName))[chunkIndex];
		// Opens a new resource stream rather than reading the cached bytes.
		pakStream=new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(pakName));
		// Skips the 4-byte count and 12 header bytes per chunk.
		pakStream.skip(4+chunkIds.length*12);//jump to pakdata
		// Offsets were made relative to the data start by readPakFile, so they apply after the
		// header skip.
		pakStream.skip(((int[])pakOffsets.get(pakName))[chunkIndex]);//jump to entry
	}

	/**
	 * After this, loadPak must run again before nextChunk or advanceChunk.
	 */
	static void closePak()throws Exception
	{
		pakStream.close();
		pakStream=null;
		chunkIds=null;
		chunkSizes=null;
	}

	/**
	 * Only the index and id move; the stream is returned where it is, for the caller to read the
	 * chunk. Past the last chunk the id keeps its last value.
	 */
	static DataInputStream nextChunk()throws Exception
	{
		if(++chunkIndex<chunkIds.length)
		{
			chunkId=chunkIds[chunkIndex];
		}
		return pakStream;
	}

	static DataInputStream openEntry(String pakName,int entryId)throws Exception
	{
		pakName="/"+pakName;
		entryIds=(short[])pakIds.get(pakName);
		entryIndex=-1;
		// entryOffset doubles as the loop counter before it receives the real offset; if the id is
		// absent, entryIndex stays -1 and the lookup on 505 throws ArrayIndexOutOfBoundsException.
		for (entryOffset=0;entryOffset<entryIds.length;entryOffset++)
		{
			if(entryId==entryIds[entryOffset])
			{
				entryIndex=entryOffset;
				break;
			}
		}
		entryOffset=((int[])pakOffsets.get(pakName))[entryIndex];
		Game.pakData=(byte[])pakBytes.get(pakName);
		// The stream runs to the end of the pak data, so reading beyond the entry continues into
		// the ones after it.
		return new DataInputStream(new ByteArrayInputStream(Game.pakData,entryOffset,Game.pakData.length-entryOffset));
	}

	static byte[] pakData;
	static int entryOffset;
	static int entryIndex;
	static short[] entryIds;
	static DataInputStream pakStream;
	static Game instance;
	static GameCanvas canvas;
	static int chunkIndex;
	static int chunkId;
	static Hashtable pakBytes;//pakfileName,pakFileBytes
	static Hashtable pakIds=new Hashtable();//pakfileName,ids
	static Hashtable pakOffsets=new Hashtable();//pakfileName,offsets
	static Hashtable pakSizes=new Hashtable();//pakfileName,sizes
	static String currentPak;
	/**
	 * Tables of the pak opened by loadPak, cleared by closePak.
	 */
	static short[] chunkIds;
	static int[] chunkSizes;

	/* open and read pak files */

	static void readPakFile(String pakName)throws Exception
	{
		//reads a pak file
		String pakPath="/"+pakName;
		DataInputStream dataPak=new DataInputStream(instance.getClass().getResourceAsStream(pakPath));
		int chunkCount=dataPak.readInt();
		short[]chunkIds=new short[chunkCount];//chunk id
		int[] chunkOffsets=new int[chunkCount];//chunk offset
		int[] chunkSizes=new int[chunkCount];//chunk size
		int chunkbytesLength=0;//total chunk data length
		for(int chunkIndex=0;chunkIndex<chunkCount;chunkIndex++)
		{
			// Each header entry is three ints: id, size, offset. Ids are narrowed to short, so
			// 40000 becomes -25536.
			chunkIds[chunkIndex]=(short)dataPak.readInt();//chunkid
			chunkSizes[chunkIndex]=dataPak.readInt();
			chunkbytesLength+=chunkSizes[chunkIndex];
			chunkOffsets[chunkIndex]=dataPak.readInt();
		}
		byte[] chunkBytes=new byte[chunkbytesLength];
		// Reads exactly the summed sizes of all chunks following the header.
		readFully(dataPak,chunkBytes,0,chunkbytesLength);
		int offset=4+chunkCount*12;
		for(int chunkIndex=0;chunkIndex<chunkCount;chunkIndex++)
		{
			// Offsets in the file count from its start; subtracting the header size makes them
			// index chunkBytes. With 3 chunks the header is 40 bytes, so file offset 40 becomes 0.
			chunkOffsets[chunkIndex]-=offset;
		}
		pakBytes.put(pakPath,chunkBytes);
		pakIds.put(pakPath,chunkIds);
		pakOffsets.put(pakPath,chunkOffsets);
		pakSizes.put(pakPath,chunkSizes);
		dataPak.close();
	}

	static void advanceChunk() throws Exception
	{
		try
		{
			// Assumes the stream sits at the start of the current chunk, skipping its whole size.
			pakStream.skip(chunkSizes[chunkIndex]);
			chunkIndex++;
			// Going past the last chunk throws here; the catch moves to the next graphics pak, and
			// after gr2.pak nothing is opened and pakStream stays null.
			chunkId=chunkIds[chunkIndex];
		}
		catch(ArrayIndexOutOfBoundsException aioobe)
		{
			//past the last chunk: continue with the next graphics pak
			closePak();
			if(currentPak.equals("gr0.pak"))
			{
				loadPak("gr1.pak");
			}
			else if(currentPak.equals("gr1.pak"))
			{
				loadPak("gr2.pak");
			}
		}
	}


	public void pauseApp()
	{
	}

	static void quit()
	{
		// Music stops and config is saved before the platform is told the app is done.
		BaseCanvas.stopTrack(0);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance=null;
	}

	static void readFully(DataInputStream dataPak,byte[] chunkBytes,int offset,int chunkbytesLength)throws Exception
	{
		dataPak.readFully(chunkBytes,offset,chunkbytesLength);
	}

	static int[] readIntArray(DataInputStream dataPak)throws Exception
	{
		int[] intArray=null;
		short count=dataPak.readShort();
		// A count of zero or less gives null rather than an empty array.
		if(count>0)
		{
			intArray=new int[count];
			for(int index=0;index<count;index++)
			{
				intArray[index]=dataPak.readInt();
			}
		}
		return intArray;
	}
	static String[] readStringArray(DataInputStream dataPak)throws Exception
	{
		short count=dataPak.readShort();
		// Unlike readIntArray, a zero count gives an empty array and a negative one throws.
		String[] stringArray=new String[count];
		for(int index=0;index<count;index++)
		{
			stringArray[index]=dataPak.readUTF();
		}
		return stringArray;
	}


	/* Player data saving */

  static DataInputStream openRecordStream(String recordStoreName)throws Exception
  {
    // Opened without creating, so a missing store throws; only the first enumerated record is
    // read, from bytes already fetched, so closing the store afterwards does not affect the
    // stream.
    RecordStore recordStore=RecordStore.openRecordStore(recordStoreName,false);
    RecordEnumeration recordEnumeration=recordStore.enumerateRecords(null,null,false);
    byte[] recordBytes=recordEnumeration.nextRecord();
    ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(recordBytes);
    DataInputStream dataInputStream=new DataInputStream(byteArrayInputStream);
    recordStore.closeRecordStore();
    return dataInputStream;
  }

  static void saveRecord(String recordStoreName,ByteArrayOutputStream byteArrayOutputStream)throws Exception
  {
    int recordId=-1;
    RecordStore recordStore=RecordStore.openRecordStore(recordStoreName,true);
    RecordEnumeration recordEnumeration=null;
    try
    {
      recordEnumeration=recordStore.enumerateRecords(null,null,false);
      // Overwrites the first existing record; when there is none, or setRecord fails, the catch
      // adds a new record instead, and the store is closed either way.
      recordId=recordEnumeration.nextRecordId();
      recordStore.setRecord(recordId,byteArrayOutputStream.toByteArray(),0,byteArrayOutputStream.size());
    }
    catch(Exception e)
    {
      recordStore.addRecord(byteArrayOutputStream.toByteArray(),0,byteArrayOutputStream.size());
    }
    finally
    {
      recordStore.closeRecordStore();
    }
  }

  static void setTitleMode(boolean titleMode)
  {
    GameCanvas.titleMode=titleMode;
    // Music is updated only when entering title mode, while loadStep resets on both changes.
    if(titleMode)
    {
      GameCanvas.updateMusic();
    }
    GameCanvas.loadStep=0;
  }
	public void startApp()
	{
		// Runs on every start, including a resume, so the app always comes back in title mode.
		setTitleMode(true);
	}



}
