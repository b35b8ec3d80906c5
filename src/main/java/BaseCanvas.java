/*
 * Provides a full-screen canvas base that runs a repaint loop on its own thread, plays MIDI tracks
 * through a shared array of prefetched players, maps device key codes to small action codes, and
 * rebuilds sprite frames from a compact atlas format into PNG bytes for Image.createImage.
 * readSprite reads each frame's length and offsets and hands the stream to readPng, which
 * assembles the PNG in the static buffer. For sheet kinds from 1024 on, buildImage then reuses
 * that same buffer and reverses each pixel row in place to make a mirrored frame. Because buffer,
 * writePos, width, height, dataLength and the two seeds are static, buildImage must run directly
 * after readPng for the same frame. Subclasses supply render, which paint calls.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract class BaseCanvas extends Canvas implements Runnable,PlayerListener
{
	/**
	 * The loop in run keeps going only while this field still refers to the running thread;
	 * stopThread clears it, so the loop ends after its current pass.
	 */
	Thread thread;
  /**
   * Scratch space for assembling PNG bytes; readSprite grows it to the largest frame length seen
   * so far, and resetBuffer shrinks it back to one byte.
   */
  static byte[] buffer=new byte[1];
  static int dataLength;
  /**
   * crcSeedA and crcSeedB are read after each frame and written by buildImage over the two ints
   * that follow the IDAT pixel data.
   */
  static int crcSeedA;
  static int crcSeedB;
  static int height;
  static int writePos;
  static int width;
	static {
    // The three arrays run in parallel by track index: track 0 loops 1000 times, tracks 1 and 2
    // play once. The fields below have no initializers, so these values are not overwritten.
    trackPaths=new String[]{"/b1.mid", "/shot.mid", "/die.mid"};
    mimeTypes=new String[]{"audio/midi", "audio/midi", "audio/midi"};
    loopCounts=new int[]{1000,1,1};
    currentTrack=-1;
	}
	static String[] trackPaths;
	static String[] mimeTypes;
	static int[] loopCounts;
	/**
	 * Non-null while a track started by playTrack is current; playTrack refuses to start another
	 * until stopTrack clears it.
	 */
	static Player currentPlayer;
	static int currentTrack;
	static long frameTime;
	static Player[] players;
	/**
	 * Creates, realizes and prefetches one player per track and registers this canvas as listener;
	 * if any step throws, the loop stops and later entries stay null, so playTrack on them fails
	 * and is absorbed by its catch.
	 */
	BaseCanvas(boolean unused)
	{
		setFullScreenMode(true);
		players=new Player[trackPaths.length];
		int trackIndex=0;
		try
		{
			for(;trackIndex<trackPaths.length;++trackIndex)
			{
				InputStream in="L".getClass().getResourceAsStream(trackPaths[trackIndex]);
				players[trackIndex]=Manager.createPlayer(in,mimeTypes[trackIndex]);
				players[trackIndex].realize();
				players[trackIndex].prefetch();
				players[trackIndex].addPlayerListener(this);
			}
		}
		catch(Exception e)
		{
			//midi player could not be created
		}
	}
	abstract void render(Graphics g);
	
	
	/**
	 * When title mode is off and music is on with state other than 2, both branches run: track 0
	 * is stopped and then started again.
	 */
	static void updateMusic()
	{
		if(!GameCanvas.titleMode||!GameCanvas.musicOn)
		{
			stopTrack(0);
		}
		if(GameCanvas.state!=2&&GameCanvas.musicOn)
		{
			playTrack(0);
		}
	}
	static void resetBuffer()
	{
    BaseCanvas.buffer=new byte[1];
	}

	/* Sprite sheet loading */

	static SpriteSheet readSprite(short sheetKind,DataInputStream dataAtlas)throws Exception
	{
		SpriteSheet sheet=new SpriteSheet();
		sheet.width=dataAtlas.readShort();
		sheet.height=dataAtlas.readShort();
		short frameCount=dataAtlas.readShort();
		//kinds from 1024 on also hold a mirrored copy of each frame
		int sizeFactor=sheetKind>=1024 ? frameCount<<1 : frameCount;
		sheet.frames=new Image[sizeFactor];
		sheet.xOffsets=new short[sizeFactor];
		sheet.yOffsets=new short[sizeFactor];
		for (int frameIndex=0;frameIndex<frameCount;++frameIndex)
		{
			int pngDataLength=dataAtlas.readInt();
			// The buffer must hold the declared PNG length, since readPng writes into it and
			// createImage reads exactly that many bytes.
			if(pngDataLength>BaseCanvas.buffer.length)
			{
				BaseCanvas.buffer=new byte[pngDataLength];
			}
			sheet.frames[frameIndex]=readPng(pngDataLength,dataAtlas);
			sheet.xOffsets[frameIndex]=dataAtlas.readShort();
			sheet.yOffsets[frameIndex]=dataAtlas.readShort();
			if(sheetKind>=1024)
			{
				// The mirror's x offset is the sheet width minus the original offset minus the
				// frame width; with width 32, offset 4 and a 10-pixel frame it is 18, keeping a
				// 4-pixel gap from the right edge. buildImage runs inside this expression before
				// readSprite reads the next frame.
				sheet.xOffsets[frameCount+frameIndex]=(short)((sheet.width-sheet.xOffsets[frameIndex])-(sheet.frames[frameCount+frameIndex]=buildImage(pngDataLength)).getWidth());
				sheet.yOffsets[frameCount+frameIndex]=sheet.yOffsets[frameIndex];
			}
		}
		return sheet;
	}

	/* PNG image conversion */

  static Image readPng(int pngDataBytes,DataInputStream dataAtlas)throws Exception
  {
    //PNG signature and IHDR chunk
    BaseCanvas.writePos=0;
    // writeInt stores big-endian and returns the advanced position, so writePos is threaded
    // through every call.
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,-1991225785,BaseCanvas.writePos);
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,218765834,BaseCanvas.writePos);
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,13,BaseCanvas.writePos);
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,1229472850,BaseCanvas.writePos);
    // Kept in static fields so buildImage can walk the rows of this same frame.
    BaseCanvas.width=dataAtlas.readInt();
    BaseCanvas.height=dataAtlas.readInt();
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,BaseCanvas.width,BaseCanvas.writePos);
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,BaseCanvas.height,BaseCanvas.writePos);
    // These five header bytes are the same for every frame; only width, height and the checksum
    // come from the atlas.
    BaseCanvas.buffer[BaseCanvas.writePos++]=8;
    BaseCanvas.buffer[BaseCanvas.writePos++]=3;
    BaseCanvas.buffer[BaseCanvas.writePos++]=0;
    BaseCanvas.buffer[BaseCanvas.writePos++]=0;
    BaseCanvas.buffer[BaseCanvas.writePos++]=0;
    // Chunk checksums are read precomputed from the atlas, not computed here.
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,dataAtlas.readInt(),BaseCanvas.writePos);
    //PLTE chunk
    int paletteDataLength=dataAtlas.readInt();
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,paletteDataLength,BaseCanvas.writePos);
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,1347179589,BaseCanvas.writePos);
    // Palette bytes are copied from the stream straight into the buffer.
    dataAtlas.readFully(BaseCanvas.buffer,BaseCanvas.writePos,paletteDataLength);
    BaseCanvas.writePos+=paletteDataLength;
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,dataAtlas.readInt(),BaseCanvas.writePos);
    //optional tRNS chunk making palette entry 0 transparent
    if(dataAtlas.readBoolean())
    {
      // The chunk content never varies, so its checksum is a fixed value.
      BaseCanvas.writePos=writeInt(BaseCanvas.buffer,1,BaseCanvas.writePos);
      BaseCanvas.writePos=writeInt(BaseCanvas.buffer,1951551059,BaseCanvas.writePos);
      BaseCanvas.buffer[BaseCanvas.writePos++]=0;
      BaseCanvas.writePos=writeInt(BaseCanvas.buffer,1088870502,BaseCanvas.writePos);
    }
    //IDAT chunk holding one stored zlib block
    BaseCanvas.dataLength=dataAtlas.readInt();
    // The extra 11 bytes are the 2 bytes at 146 and 147, the 5 block header bytes and the 4-byte
    // int read first after the pixel data.
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,BaseCanvas.dataLength+11,BaseCanvas.writePos);
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,1229209940,BaseCanvas.writePos);
    BaseCanvas.buffer[BaseCanvas.writePos++]=120;
    BaseCanvas.buffer[BaseCanvas.writePos++]=-38;
    BaseCanvas.buffer[BaseCanvas.writePos++]=1;
    // The length goes low byte first in only two bytes, so it holds at most 65535; for 300 the
    // bytes are 44 and 1.
    BaseCanvas.buffer[BaseCanvas.writePos++]=(byte)BaseCanvas.dataLength;
    BaseCanvas.buffer[BaseCanvas.writePos++]=(byte)(BaseCanvas.dataLength>>8);
    //one's complement of the block length
    BaseCanvas.buffer[BaseCanvas.writePos++]=(byte)-(BaseCanvas.buffer[BaseCanvas.writePos-3]+1);
    BaseCanvas.buffer[BaseCanvas.writePos++]=(byte)-(BaseCanvas.buffer[BaseCanvas.writePos-3]+1);
    dataAtlas.readFully(BaseCanvas.buffer,BaseCanvas.writePos,BaseCanvas.dataLength);
    BaseCanvas.writePos+=BaseCanvas.dataLength;
    // The first int completes the stored data counted in the 11 extra bytes; the second is the
    // chunk checksum.
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,dataAtlas.readInt(),BaseCanvas.writePos);
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,dataAtlas.readInt(),BaseCanvas.writePos);
    //IEND chunk
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,0,BaseCanvas.writePos);
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,1229278788,BaseCanvas.writePos);
    // IEND has no content, so its checksum is fixed.
    BaseCanvas.writePos=writeInt(BaseCanvas.buffer,-1371381630,BaseCanvas.writePos);
    //checksums for the mirrored copy made by buildImage
    BaseCanvas.crcSeedA=dataAtlas.readInt();
    BaseCanvas.crcSeedB=dataAtlas.readInt();
    // Uses the declared length, not writePos, so the atlas length must match the bytes built here.
    return Image.createImage(BaseCanvas.buffer,0,pngDataBytes);
  }
	
  /**
   * Overwrites the two trailing ints with the seeds, rewinds writePos to the first pixel data byte
   * (it sat dataLength+20 past it) and swaps each row's pixels end for end, taking each row as one
   * filter byte plus one byte per pixel. With width 5, columns 0↔4 and 1↔3 swap and column 2
   * stays; leftPos moves 2 then 4, landing on the next row's first pixel. writePos stays rewound
   * afterwards, so this applies once per readPng.
   */
  static Image buildImage(int bufferLength)
  {
    //mirrors each scanline of the last read image horizontally
    BaseCanvas.writeInt(BaseCanvas.buffer,BaseCanvas.crcSeedA,BaseCanvas.writePos-20);
    BaseCanvas.writeInt(BaseCanvas.buffer,BaseCanvas.crcSeedB,BaseCanvas.writePos-16);
    BaseCanvas.writePos-=BaseCanvas.dataLength+20;
    int halfRow=BaseCanvas.width>>1;
    int rowLength=BaseCanvas.width+1;
    int scanSkip=rowLength-halfRow;
    int leftPos=BaseCanvas.writePos+1;
    for(int row=0;row<BaseCanvas.height;row++)
    {
      int rightPos=leftPos+rowLength-2;
      for(int col=0;col<halfRow;col++)
      {
        byte temp=BaseCanvas.buffer[leftPos];
        BaseCanvas.buffer[leftPos++]=BaseCanvas.buffer[rightPos];
        BaseCanvas.buffer[rightPos--]=temp;
      }
      leftPos+=scanSkip;
    }
    return Image.createImage(BaseCanvas.buffer,0,bufferLength);
  }

  /**
   * Example: value 13 at offset 8 writes 0,0,0,13 into bytes 8 to 11 and returns 12.
   */
  static int writeInt(byte[] buffer,int value,int offset)
  {
    buffer[offset++]=(byte)(value>>24);
    buffer[offset++]=(byte)(value>>16);
    buffer[offset++]=(byte)(value>>8);
    buffer[offset++]=(byte)value;
    return offset;
  }

	/* User input */

  static int mapKey(int i)
  {
    // Negative codes map to 1 through 7, with -8 and -7 both giving 2; digits, '*' and '#' pass
    // through as their character codes 48 to 57, 42 and 35; anything else gives 0.
    switch(i)
    {
    case -8:
    case -7:
    {
      return 2;
    }
    case -6:
    {
      return 1;
    }
    case -5:
    {
      return 7;
    }
    case -4:
    {
      return 6;
    }
    case -3:
    {
      return 5;
    }
    case -2:
    {
      return 4;
    }
    case -1:
    {
      return 3;
    }
    case 35:
    case 42:
    case 48:
    case 49:
    case 50:
    case 51:
    case 52:
    case 53:
    case 54:
    case 55:
    case 56:
    case 57:
    {
      return i;
    }
    default:
    {
      return 0;
    }
    }
  }

	/**
	 * A one-shot track that stops or ends frees the slot so playTrack can start again; events from
	 * track 0 are ignored here, while an error from any player clears the slot.
	 */
	public void playerUpdate(Player player,String playerState,Object additionalInfo)
	{
		if(playerState==PlayerListener.CLOSED||playerState==PlayerListener.STOPPED||playerState==PlayerListener.END_OF_MEDIA||playerState==PlayerListener.DEVICE_UNAVAILABLE)
		{
			//player closed/player stopped/end of media reached/player device unavailable
			if(currentTrack!=-1&&player==players[currentTrack]&&!player.equals(players[0]))
			{
				currentTrack=-1;
				stopTrack(0);
			}
		}
		else if(playerState==PlayerListener.ERROR)
		{
			//fatal error reported by the player
			currentTrack=-1;
			stopTrack(0);
		}
	}
	public void run()
	{
		Thread thisThread=Thread.currentThread();
		try
		{
			// serviceRepaints blocks until paint finishes, so each pass renders at most one frame;
			// frameTime gets the time taken before the 10 ms sleep. Any exception, such as an
			// interrupt, ends the loop silently.
			while(thisThread==thread)
			{
				long currentTime=System.currentTimeMillis();
				Thread.sleep(10);
				repaint();
				serviceRepaints();
				frameTime=currentTime;
				Thread.yield();
			}
		}
		catch(Exception e)
		{
		}
	}
	public synchronized void startThread()
	{
		// A new thread on each call; an older thread sees the field changed and leaves its loop.
		thread=new Thread(this);
		thread.start();
	}

	public synchronized void stopThread()
	{
		thread=null;
	}
	public void paint(Graphics g)
	{
		render(g);
	}


	/**
	 * Returns at once while any track is current, so a sound effect requested during background
	 * music is dropped.
	 */
	static void playTrack(int trackIndex)
  {
    try
    {
    	if(currentPlayer!=null)
    	{
    		return;
    	}
      currentPlayer=players[trackIndex];
      currentPlayer.setLoopCount(loopCounts[trackIndex]);
      currentPlayer.start();
      currentTrack=trackIndex;
    }
    catch(Exception e)
    {
      currentPlayer=null;
    }
  }

  /**
   * The argument is ignored; whichever player is current is stopped, and the slot is cleared even
   * if stop throws.
   */
  static void stopTrack(int trackIndex)
  {
    try
    {
      if(currentPlayer!=null)
      {
        currentPlayer.stop();
      }
    }
    catch(Exception e)
    {
    }
    currentPlayer=null;
    currentTrack=-1;
  }
}
