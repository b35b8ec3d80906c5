/*
 * Holds one animated, drawable object that uses a sheet's frame images and offsets, tracks its
 * position, current frame and optional frame sequence, and tests its hitbox against another sprite
 * or against the non-zero tiles of a TileMap. collidesWithMap first rejects by the map's pixel
 * bounds, then scans the covered tiles and records the first non-zero one in hitCol and hitRow.
 * The static scratch coordinates are shared by the collision methods across all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite
{
	Sprite(SpriteSheet sheet,int width,int height)throws NullPointerException,IllegalArgumentException
	{
		// The sheet's arrays are referenced, not copied, so sprites from one sheet share them.
		this.frames=sheet.frames;
		this.xOffsets=sheet.xOffsets;
		this.yOffsets=sheet.yOffsets;
		this.width=width;
		this.height=height;
		this.frameCount=frames.length;
		// A sheet with no frames still counts one, so nextFrame keeps frameIndex at 0.
		if(this.frameCount==0)
		{
			this.frameCount=1;
		}
	}
	Image[] frames;
	/**
	 * hitCol and hitRow are updated only when collidesWithMap returns true, otherwise they keep
	 * older values.
	 */
	int hitCol;
	int hitRow;
	int width;
	int height;
	final boolean collidesWith(Sprite target,boolean pixelLevel)
	{
		// The pixelLevel flag is not used; hitboxes are offsets from each sprite's position.
		x1=target.x+target.hitX;
		y1=target.y+target.hitY;
		x0=x+hitX;
		y0=y+hitY;
		return Game.overlaps(x1,y1, x1+target.hitWidth,y1+target.hitHeight, x0,y0, x0+hitWidth,y0+hitHeight);
	}
	final boolean collidesWithMap(TileMap map,boolean pixelLevel)
	{
			x0=map.offsetX;
			y0=map.offsetY;
			x1=x0+map.mapPixelWidth;
			y1=y0+map.mapPixelHeight;
			selfX0=x+hitX;
			selfY0=y+hitY;
			selfX1=selfX0+hitWidth;
			selfY1=selfY0+hitHeight;
			if(!Game.overlaps(x0,y0,x1,y1,selfX0,selfY0,selfX1,selfY1))
			{
				return false;
			}
			tileWidth=map.tileWidth;
			tileHeight=map.tileHeight;
			// The covered tile range is clamped to the map; with 16-pixel tiles, a map at 0 and a
			// hitbox from 20 to 40, columns 1 to 2 are scanned.
			minCol=selfX0>x0 ? (selfX0-x0)/tileWidth : 0;
			minRow=selfY0>y0 ? (selfY0-y0)/tileHeight : 0;
			maxCol=selfX1>=x1 ? map.getMapWidth()-1 : (selfX1-x0)/tileWidth;
			row=selfY1>=y1 ? map.getMapHeight()-1 : (selfY1-y0)/tileHeight;
			// Incremented so the pre-decrement loops start at the last covered tile; the scan runs
			// bottom up and right to left.
			maxCol++;
			row++;
			//search the covered tiles for a non-empty one
			while(--row>=minRow)
			{
					col=maxCol;
					while(--col>=minCol)
					{
						if(map.getTile(col,row)!=0)
						{
							this.hitCol=col;
							this.hitRow=row;
							return true;
						}
					}
			}
			return false;
	}
	static int col;
	static int maxCol;
	static int row;
	static int tileHeight;
	static int x0;
	static int x1;
	static int y0;
	static int y1;
	static int minCol;
	static int minRow;
	static int selfX0;
	static int selfX1;
	static int selfY0;
	static int selfY1;
	static int tileWidth;
	int frameIndex;
	int sequenceIndex;
	int[] sequence;
	boolean hasSequence;
	int x;
	int y;
	short[] xOffsets;
	short[] yOffsets;
	int frameCount;
	int hitWidth;
	int hitHeight;
	int hitX;
	int hitY;
	final void setHitbox(int hitX,int hitY,int hitWidth,int hitHeight)
	{
		this.hitX=hitX;
		this.hitY=hitY;
		this.hitWidth=hitWidth;
		this.hitHeight=hitHeight;
	}
	void release()
	{
		sequence=null;
		yOffsets=null;
		xOffsets=null;
		frames=null;
	}
	final int getFrameCount()
	{
		// Counts the sequence, not the frames, so a sequence must be set.
		return sequence.length;
	}
	final void nextFrame()//advances animation sequence
	{
		if(hasSequence)
		{
			if(++sequenceIndex>=sequence.length)
			{
				sequenceIndex=0;
			}
			frameIndex=sequence[sequenceIndex];
		}
		else
		{
			frameIndex++;
			if(frameIndex>=frameCount)
			{
				frameIndex=0;
			}
		}
	}
	void draw(Graphics graphics)
	{
		// Anchor 20 is Graphics.TOP|LEFT, so the frame offset places its top-left corner.
		graphics.drawImage(frames[frameIndex],x+xOffsets[frameIndex],y+yOffsets[frameIndex],20);
	}
	final void setFrame(int index)throws IndexOutOfBoundsException
	{
		//sets the sequence position when a sequence exists, else the frame
		if(hasSequence)
		{
			// Only the position changes; frameIndex updates on the next nextFrame, which first
			// advances, so setFrame(2) then shows sequence[3].
			this.sequenceIndex=index;
		}
		else
		{
			this.frameIndex=index;
		}
	}
	final void setSequence(int[] sequence)
	{
		this.sequence=sequence;
		hasSequence=true;
		sequenceIndex=0;
		// Null reverts to plain frame cycling from frame 0; an empty array throws at the first
		// element.
		if(this.sequence==null)
		{
			hasSequence=false;
			frameIndex=0;
		}
		else
		{
			frameIndex=this.sequence[sequenceIndex];
		}
	}
	final void onTick(int unused)
	{
	}
	void setPosition(int x,int y)
	{
		this.x=x;
		this.y=y;
	}
}
