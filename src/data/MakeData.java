import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into the jar's root (the folder given as the only argument), in the
 * layouts that Game, BaseCanvas, Actor and GameCanvas read. Art is a blank placeholder (one flat
 * colour a sheet), sounds are empty MIDI tracks, and the texts are short and plain.
 */
public class MakeData
{
	/**
	 * Set once by main before any file is written; write() resolves every name against it.
	 */
	static File folder;

	/**
	 * Takes the output folder as args[0]. Each file is rebuilt whole on every run, overwriting
	 * what is there.
	 */
	public static void main(String[] args)throws Exception
	{
		folder=new File(args[0]);
		// The result is ignored, so a folder that already exists works as well.
		folder.mkdirs();
		// sp.pak: the two logos; entry 1 is also the title background
		pak("sp.pak",new int[]{0,1},new byte[][]{sheet(120,60,1,0x3060c0),sheet(176,220,1,0x102040)});
		// logo.bin holds one bare sheet, without a pak header around it.
		write("logo.bin",sheet(120,40,1,0xc000c0));
		// gr0..gr2.pak: sheets by frame id, in the order every level lists them
		pak("gr0.pak",new int[]{0,22,99,100,101,102},new byte[][]{sheet(22,22,3,0xff8000),sheet(6,9,10,0xffffff),sheet(176,16,1,0x606060),sheet(34,13,1,0x00c0c0),sheet(34,13,1,0xc0c000),sheet(34,13,1,0x00c000)});
		// FRAME_IDS repeats the ids of gr0, gr1 and gr2 in this order; a sheet added here needs
		// its id added there too.
		pak("gr1.pak",new int[]{300,310,320,330,331,340,350,360,370,380,390},new byte[][]{sheet(16,16,1,0x806040),sheet(16,32,1,0xc00000),sheet(8,4,1,0x000000),sheet(16,4,1,0xffff00),sheet(8,8,1,0x008000),sheet(32,16,1,0x808080),sheet(16,48,1,0x404080),sheet(16,24,2,0xe0e000),sheet(16,16,1,0x00e0e0),sheet(16,16,1,0xff4080),sheet(16,16,1,0xffffff)});
		pak("gr2.pak",new int[]{1030},new byte[][]{sheet(16,32,1,0x2080ff)});
		objects();
		levels();
		texts();
		menus();
		// Same size as the title background in sp.pak, filled with one grey.
		BufferedImage read=new BufferedImage(176,220,BufferedImage.TYPE_INT_RGB);
		for(int y=0;y<220;y++)
		{
			for(int x=0;x<176;x++)
			{
				read.setRGB(x,y,0x303030);
			}
		}
		ImageIO.write(read,"png",new File(folder,"read.png"));
		// one bar of silence: header, then a track that only ends
		byte[] midi={'M','T','h','d',0,0,0,6,0,0,0,1,0,96,'M','T','r','k',0,0,0,5,(byte)0x83,0x00,(byte)0xff,0x2f,0x00};
		// The same silent track serves as the music and as both effects.
		write("b1.mid",midi);
		write("shot.mid",midi);
		write("die.mid",midi);
	}

	/* Sprite sheets and their PNG frames, as BaseCanvas.readSprite and readPng read them */

	static byte[] sheet(int width,int height,int frameCount,int rgb)throws Exception
	{
		// Layout: width, height and frame count as shorts, then per frame the pieces of a PNG with
		// every length and checksum worked out here. Width and height must fit in 16 bits.
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(frameCount);
		for(int frame=0;frame<frameCount;frame++)
		{
			// palette index 0 is the sheet's colour; each scanline is a filter byte and one byte a pixel
			byte[] pixels=new byte[(width+1)*height];
			// Column col of each row lands at width-col, so pixel bytes 1..width run reversed
			// while byte 0, the row's filter byte, stays 0.
			byte[] mirrored=new byte[pixels.length];
			for(int row=0;row<height;row++)
			{
				for(int col=0;col<width;col++)
				{
					mirrored[row*(width+1)+width-col]=pixels[row*(width+1)+1+col];
				}
			}
			byte[] palette={(byte)(rgb>>16),(byte)(rgb>>8),(byte)rgb};
			// The whole PNG's size: 8 signature, 25 for IHDR, 12 framing each for PLTE, IDAT and
			// IEND, the palette, and the pixels plus 11 bytes of zlib framing. A 22x22 frame gives
			// 8+25+15+12+506+11+12 = 589.
			out.writeInt(8+25+12+palette.length+12+pixels.length+11+12);
			out.writeInt(width);
			out.writeInt(height);
			// IHDR data: width and height as four big-endian bytes (the top two always 0 here),
			// bit depth 8, colour type 3 for a palette image, then 0 for compression, filter and
			// interlace.
			out.writeInt(crc("IHDR",new byte[]{0,0,(byte)(width>>8),(byte)width,0,0,(byte)(height>>8),(byte)height,8,3,0,0,0}));
			out.writeInt(palette.length);
			out.write(palette);
			out.writeInt(crc("PLTE",palette));
			out.writeBoolean(false);
			out.writeInt(pixels.length);
			out.write(pixels);
			out.writeInt(adler(pixels));
			// This CRC covers the whole zlib stream from zlib(), header and Adler-32 trailer
			// included.
			out.writeInt(crc("IDAT",zlib(pixels)));
			// the checksums of the mirrored copy that buildImage makes
			out.writeInt(adler(mirrored));
			out.writeInt(crc("IDAT",zlib(mirrored)));
			out.writeShort(0);
			out.writeShort(0);
		}
		return bytes.toByteArray();
	}

	static byte[] zlib(byte[] data)
	{
		// One stored deflate block in a zlib wrapper, so the output is the input plus 11 bytes. A
		// stored block holds at most 65535 bytes; the biggest sheet here, 176x220, takes 177*220 =
		// 38940.
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int adler=adler(data);
		// 0x78 0xDA is a valid zlib header because 0x78DA is a multiple of 31.
		out.write(120);
		out.write(-38);
		// Final-block bit set, block type 0 (stored).
		out.write(1);
		// LEN little-endian, then NLEN as its ones' complement. ByteArrayOutputStream.write keeps
		// only the low 8 bits, so no masks are needed.
		out.write(data.length);
		out.write(data.length>>8);
		// ~ binds before >>, so this gives NLEN's high byte.
		out.write(~data.length);
		out.write(~data.length>>8);
		out.write(data,0,data.length);
		// Adler-32 of the uncompressed data, big-endian, as zlib requires.
		out.write(adler>>24);
		out.write(adler>>16);
		out.write(adler>>8);
		out.write(adler);
		return out.toByteArray();
	}

	static int adler(byte[] data)
	{
		Adler32 adler=new Adler32();
		adler.update(data);
		// The unsigned 32-bit value is kept bit for bit in an int.
		return (int)adler.getValue();
	}

	static int crc(String type,byte[] data)
	{
		CRC32 crc=new CRC32();
		// A PNG chunk CRC covers the type and then the data, not the length. The types are ASCII,
		// so the default charset does not change them.
		crc.update(type.getBytes());
		crc.update(data);
		return (int)crc.getValue();
	}

	/* Paks: a count, then id, size and offset a chunk, then the chunks back to back */

	static void pak(String name,int[] ids,byte[][] chunks)throws Exception
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		// Offsets count from the start of the file: 4 for the count plus 12 per entry, so sp.pak's
		// first chunk starts at 4+2*12 = 28. ids and chunks must be the same length.
		out.writeInt(ids.length);
		int offset=4+ids.length*12;
		for(int i=0;i<ids.length;i++)
		{
			out.writeInt(ids[i]);
			out.writeInt(chunks[i].length);
			out.writeInt(offset);
			offset+=chunks[i].length;
		}
		for(int i=0;i<ids.length;i++)
		{
			out.write(chunks[i]);
		}
		write(name,bytes.toByteArray());
	}

	static void write(String name,byte[] data)throws Exception
	{
		FileOutputStream out=new FileOutputStream(new File(folder,name));
		out.write(data);
		out.close();
	}

	/* obj.pak: one record an object id, as Actor.readFrames reads it */

	static final int[] OBJECT_IDS={1,10,40,70,71,72,73,100,120,121,122,123,140,141,142,143,160,180,200};
	/**
	 * The ids of gr0, gr1 and gr2 in file order.
	 */
	static final int[] FRAME_IDS={0,22,99,100,101,102,300,310,320,330,331,340,350,360,370,380,390,1030};

	static void objects()throws Exception
	{
		// records[i] belongs to OBJECT_IDS[i]: records 3-6 are ids 70-73, 8-11 are 120-123, 12-15
		// are 140-143.
		byte[][] records=new byte[OBJECT_IDS.length][];
		// hero: sequences 0-11 face right (frame 0), 12-23 face left (the mirrored frame 1); hp, speed
		int[][] hero=new int[24][];
		int[] heroLengths={2,1,1,1,3,2,1,2,2,1,2,2};
		for(int i=0;i<12;i++)
		{
			hero[i]=frames(heroLengths[i],0);
			hero[12+i]=frames(heroLengths[i],1);
		}
		records[0]=record(1030,16,32,40,hero,new int[]{100,2,0,0});
		// enemy: 22 sequences on one frame; hp, speed, weapon 70, 500 ms bursts
		int[][] enemy=new int[22][];
		int[] enemyLengths={2,1,1,1,3,2,1,2,2,1,2};
		for(int i=0;i<11;i++)
		{
			// Both halves share one array; record() only reads it.
			enemy[i]=enemy[11+i]=frames(enemyLengths[i],0);
		}
		// The last two bytes, 1 and -12 (0xF4), carry the 500 ms as a big-endian short: 256 + 244.
		records[1]=record(310,16,32,60,enemy,new int[]{6,1,0,70,1,-12});
		// the object that a kind 1 trigger asks to touch
		records[2]=record(390,16,16,200,null,new int[0]);
		// weapons: muzzle offsets (standing left, right, crouching left, right), delay ms, rounds a load
		int[] delays={250,150,400,500};
		int[] rounds={8,10,5,1};
		for(int i=0;i<4;i++)
		{
			// Delay and rounds go as high and low byte: 400 ms is 1,144 and 250 ms is 0,250.
			records[3+i]=record(320,8,4,0,new int[][]{{0},{0}},new int[]{-8,10,16,10,-8,18,16,18,delays[i]>>8,delays[i]&255,0,0,0,0,rounds[i]>>8,rounds[i]});
		}
		records[7]=record(340,32,16,50,null,new int[0]);
		// projectiles: spawn offsets left and right, hit line row, speed, damage; 123 is the grenade,
		// whose sequence 0 runs on the explosion sheet
		int[] damages={2,8,20};
		for(int i=0;i<3;i++)
		{
			records[8+i]=record(330,16,4,20,new int[][]{{0,0},{0},{0},{0,0},{0},{0}},new int[]{-16,0,8,0,1,8,damages[i]});
		}
		records[11]=record(331,8,8,40,new int[][]{{0,1,2},{0},{0},{0,1,2},{0},{0}},new int[]{-8,0,8,0,0,0,0});
		for(int i=0;i<4;i++)
		{
			records[12+i]=record(370,16,16,100,null,new int[]{0,0});
		}
		// health: hp restored
		records[16]=record(380,16,16,100,null,new int[]{30});
		records[17]=record(360,16,24,0,null,new int[0]);
		// The door is 48 high, so opening it 48 px lifts it by its full height.
		records[18]=record(350,16,48,30,null,new int[0]);
		pak("obj.pak",OBJECT_IDS,records);
	}

	static int[] frames(int length,int frame)
	{
		int[] sequence=new int[length];
		for(int i=0;i<length;i++)
		{
			sequence[i]=frame;
		}
		return sequence;
	}

	static byte[] record(int sheet,int width,int height,int interval,int[][] sequences,int[] extra)throws Exception
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		// Layout: sheet id, width, height, interval, sequence count (0 for null), each sequence's
		// length and its frame ids as ints, then extra as single bytes. writeByte keeps the low 8
		// bits, so -12 goes as 0xF4 and 250 as 0xFA.
		out.writeShort(sheet);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(interval);
		out.writeShort(sequences==null ? 0 : sequences.length);
		for(int i=0;sequences!=null&&i<sequences.length;i++)
		{
			out.writeShort(sequences[i].length);
			for(int j=0;j<sequences[i].length;j++)
			{
				out.writeInt(sequences[i][j]);
			}
		}
		for(int i=0;i<extra.length;i++)
		{
			out.writeByte(extra[i]);
		}
		return bytes.toByteArray();
	}

	/* lev.pak: an entry a level, as GameCanvas.loadAssets steps 101-110 read it */

	static void levels()throws Exception
	{
		// Five entries, as in txt.pak and the level list of mn.bin.
		byte[][] levels=new byte[5][];
		for(int level=0;level<5;level++)
		{
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			out.writeShort(FRAME_IDS.length);
			shorts(out,FRAME_IDS);
			out.writeShort(OBJECT_IDS.length);
			shorts(out,OBJECT_IDS);
			boolean first=level==0;
			// bonus phase 4: the level-end bonus lines 17 and 18, bit 2 of the bonus record; phase 1
			// on level 1: one gold
			out.writeShort(first ? 4 : level==1 ? 1 : 0);
			// level 0 is 32x13 tiles with a pit at columns 20-21; the others are one screen
			int columns=first ? 32 : 11;
			// Tiles run row by row, one byte each: row r, column c is tiles[r*columns+c]. The
			// floor row's top is at 12*16 = 192, where a 32-px hero standing at y 160 rests.
			byte[] tiles=new byte[columns*13];
			for(int col=0;col<columns;col++)
			{
				// Pit columns 20-21 span x 320-351, the width of the 32-px platform placed at x
				// 320.
				tiles[12*columns+col]=(byte)(first&&(col==20||col==21) ? 0 : 1);
			}
			for(int row=0;row<12;row++)
			{
				// Column 0 and the last column wall off rows 0-11; the hero stops at x 16 against
				// column 0.
				tiles[row*columns]=1;
				tiles[row*columns+columns-1]=1;
			}
			out.writeShort(2);
			map(out,columns,tiles);
			map(out,columns,new byte[tiles.length]);
			// hero
			shorts(out,new int[]{1,32,160});
			if(first)
			{
				// an enemy patrolling 16 px either side, facing left
				shorts(out,new int[]{1,10,272,160,16,16});
				out.writeBoolean(true);
				// a platform in the pit, level with the floor, moving 88 px up and back once its
				// switch starts it
				shorts(out,new int[]{1,100,320,181,88,0});
				// health and the pickup of weapon 1
				shorts(out,new int[]{2,160,64,176,141,88,176});
				// a door opening 48 px upward, the switch that works it (target id 200, index 0), and
				// past the pit the switch that starts the platform (target id 100, index 0)
				shorts(out,new int[]{1,200,160,144,48,0});
				// The door at y 144, 48 high, reaches the floor at 192; opened, it rests at 96.
				shorts(out,new int[]{2,180,120,168,200,0,180,368,168,100,0});
				// the exit box, then one checkpoint box
				shorts(out,new int[]{432,144,32,48,1,192,144,16,48});
				// triggers: kind 1 touch the object, kind 3 kill one enemy of type 10
				shorts(out,new int[]{2,1,40,224,176,3,10,1});
				out.writeInt(0x204060);
			}
			else
			{
				// Zero counts for the five sections level 0 fills: enemies, platforms, pickups,
				// doors and switches.
				shorts(out,new int[]{0,0,0,0,0});
				// The exit at x 128 in a 176-px room, and no checkpoint.
				shorts(out,new int[]{128,144,32,48,0});
				shorts(out,new int[]{0});
				// Level 3, say, gets 0x204060 + 3*0x101010 = 0x507090.
				out.writeInt(0x204060+level*0x101010);
			}
			levels[level]=bytes.toByteArray();
		}
		pak("lev.pak",new int[]{0,1,2,3,4},levels);
	}

	static void map(DataOutputStream out,int columns,byte[] tiles)throws Exception
	{
		// columns, rows, tile sheet, tile width and height, tiles, offset
		shorts(out,new int[]{columns,13,300,16,16});
		// tiles must hold columns*13 bytes to match the header.
		out.write(tiles);
		shorts(out,new int[]{0,0});
	}

	static void shorts(DataOutputStream out,int[] values)throws Exception
	{
		for(int i=0;i<values.length;i++)
		{
			out.writeShort(values[i]);
		}
	}

	/* txt.pak and the menu files: arrays of strings, a short count and then UTF strings */

	static void strings(DataOutputStream out,String... strings)throws Exception
	{
		out.writeShort(strings.length);
		for(int i=0;i<strings.length;i++)
		{
			out.writeUTF(strings[i]);
		}
	}

	static void texts()throws Exception
	{
		// Per level: the briefing with its title first, the objective list, then one array per
		// trigger in lev.pak's order.
		byte[][] entries=new byte[5][];
		for(int level=0;level<5;level++)
		{
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			String title="Level "+(level+1);
			if(level==0)
			{
				// briefing, objective list, and the text of each trigger
				strings(out,title,"Open the door","with the switch,","take the case,","defeat the guard","and reach the exit.","Select: start");
				strings(out,"Objectives","Take the case","Defeat the guard");
				strings(out,"The case is yours.");
				strings(out,"The guard is down.");
			}
			else
			{
				strings(out,title,"Reach the exit.","Select: start");
				strings(out,"Objectives");
				strings(out);
				strings(out);
			}
			entries[level]=bytes.toByteArray();
		}
		pak("txt.pak",new int[]{0,1,2,3,4},entries);
	}

	static void menus()throws Exception
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		// fill, border, highlight and text colours, then the font's face, style and size
		int[] look={0x203040,0xa0a0a0,0xffff00,0xffffff,0,0,0};
		// The same seven ints open gm.bin.
		for(int i=0;i<look.length;i++)
		{
			out.writeInt(look[i]);
		}
		// each menu: its strings, mode and flags
		strings(out,"Continue","New game","Options","Help","High scores","About","Exit");
		// In order: title, level list, options, help, high scores, about; the tests reach them as
		// menus 0-5.
		menu(out,0,410);
		strings(out,"Level 1","Level 2","Level 3","Level 4","Level 5","Reset progress");
		menu(out,0,410);
		strings(out,"Music","Sound effects");
		menu(out,1,410);
		strings(out,"Arrows: walk, jump","and crouch.","Select: strike, fire.","7: weapon, 9: reload.","1: objectives.","Left soft key: menu.");
		menu(out,2,409);
		// High scores start empty; the game fills them at run time.
		strings(out);
		menu(out,2,410);
		strings(out,"Game 1.0");
		menu(out,2,410);
		write("mn.bin",bytes.toByteArray());
		// out writes through to bytes, so after reset() it starts gm.bin from an empty buffer.
		bytes.reset();
		for(int i=0;i<look.length;i++)
		{
			out.writeInt(look[i]);
		}
		// labels: the in-game menu's title, the name entry's title, then its entries
		strings(out,"Menu","Your name","Exit","Back","Save","Load","Restart");
		// Counting from 0, the gold lines are 10-12 and "Clean", "sweep" are 17 and 18, the lines
		// levels() names for bonus phase 4; inserting an entry shifts every later one.
		strings(out,"Level complete","Press a key","Kills: ","Time: ","You died","Well done!","All levels","are complete.","Bonus","Bonus","Gold: none","Gold: 1","Gold: 2",
			"All guards","defeated","Silent","run","Clean","sweep","Sharp","shooter","Fast","finish","Last","stand");
		write("gm.bin",bytes.toByteArray());
	}

	static void menu(DataOutputStream out,int mode,int flags)throws Exception
	{
		out.writeInt(mode);
		out.writeInt(flags);
	}
}
