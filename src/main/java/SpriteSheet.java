import javax.microedition.lcdui.Image;

/**
 * Sprite sheet as BaseCanvas.readSprite fills it: one image and one top-left offset per frame.
 */
class SpriteSheet
{
	int width;
	int height;
	Image[] frames;
	short[] xOffsets;
	short[] yOffsets;
	/**
	 * Drops the images and offsets; width and height are kept.
	 */
	void release()
	{
		frames=null;
		xOffsets=null;
		yOffsets=null;
	}
}
