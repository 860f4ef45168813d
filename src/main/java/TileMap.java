import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** 
 * Manages tiles in level data. 
 */
public class TileMap
{
	public int[][][] levelTiles = null;				/* Per column and row: tile type, floor height */
	public int[][] levelBounds = null;				/* Camera sections: trigger x, left bound, right bound */
	public int[][] levelEvents = null;			/* Spawn events, in trigger order */
	public int mapColumns;						/* # map columns */
	public int mapRows;							/* # map rows */
	public int scrollOffsetX;					/* Scroll offset X */
	public int scrollOffsetY;					/* Scroll offset Y */
	public int viewWidth, viewHeight;			/* View size */
	public int scrollX, scrollY;				/* Scroll X and Y */

	/* Image for the tiles */
	private Image tileImage = null;

	/* Width of a row of tile graphics */
	private int tilesPerRow;

	/* Size of a tile */
	private int tileSize;

	/* Tile data */
	private short[] tileData;

	/* Back buffer */
	private Image buffer = null;

	/* Tile offset from left of back buffer */
	private int offset = 0;

	// Derived quantities based on size of buffer

	/* Width of the back buffer */
	private int bufferWidth;

	/* Height of the back buffer */
	private int bufferHeight;

	// Back buffer size

	/* # columns in the back buffer (the view's plus 4) */
	private int bufferColumns;

	/* # visible rows */
	private int visibleRows;

	/* Graphics for the back buffer */
	private Graphics bufferGraphics = null;


	/* Master level data */

	/** Level 1 tile data. */
	public static short[] levelData1;
	public static short[] levelData2;
	public static short[] levelData3;
	private static int stripWidth;

	public static int dirtyMasks[] = new int[14];
	private static int lastScroll;
	public static int cameraColumn;
	public static int[][] levelEventsLevel1;
	public static int[][][] levelTilesLevel1;
	private static final int [][] levelBoundsLevel1 =
	{
		{ 0, -1, 290 },
		{ 290, 290, 600 },
		{ 590, 590, 800 },
		{ -1, -1, -1 }
	};
	public static int [][] levelEventsLevel2;
	public static int [][][] levelTilesLevel2;
	private static final int [][] levelBoundsLevel2 =
	{
		{ 0, 0, 180 },
		{ 180, 180, 340 },
		{ 290, 290, 550 },
		{ 550, -1, 760 },
		{ 700, 700, 1069 },
		{ -1, -1, -1 }
	};
	public static int [][] levelEventsLevel3;
	public static int [][][] levelTilesLevel3;
	private static final int [][] levelBoundsLevel3 =
	{
		{ 0, -1, 170 },
		{ 270, 270, 520 },
		{ 610, 610, 800 },
		{ 800, 800, 989 },
		{ -1, -1, -1 }
	};

	/**
	 * Create a tile map.
	 * 
	 * @param level			Old master level ID
	 * @param width			Width
	 * @param height		Height
	 * @param tileImg		Image with all the tiles
	 */
	public TileMap(int level, int width, int height, Image tileImg)
	{
		// Levels other than 1-3 leave the map unset.
		switch(level)
		{
			case 1:
				setup(width, height, 10, 0x40, tileImg,
					80, 14, levelData1);
				levelTiles = levelTilesLevel1;
				levelBounds = levelBoundsLevel1;
				levelEvents = levelEventsLevel1;
				break;

			case 2:
				setup(width, height, 10, 0x40, tileImg,
					107, 14, levelData2);
				levelTiles = levelTilesLevel2;
				levelBounds = levelBoundsLevel2;
				levelEvents = levelEventsLevel2;
				break;

			case 3:
				setup(width, height, 10, 0x40, tileImg,
					99, 14, levelData3);
				levelTiles = levelTilesLevel3;
				levelBounds = levelBoundsLevel3;
				levelEvents = levelEventsLevel3;
				break;
		}
	}

	/**
	 * Setup a tile map.
	 * 
	 * @param width			View width
	 * @param height		View height
	 * @param tileSize		Tile size
	 * @param tilesPerRow	Tiles per row
	 * @param image			Tile image
	 * @param numColumns	# of columns
	 * @param numRows		# of rows
	 * @param tileData		Tile data
	 */
	private void setup(int width, int height, int tileSize, int tilesPerRow,
		Image image, int numColumns, int numRows, short[] tileData)
	{
		// Offset from upper-left corner to draw tiles at
		scrollOffsetX = 0;
		scrollOffsetY = 0;

		// Size of area to draw tiles over
		viewWidth = width;
		viewHeight = height;

		// Current scroll coordinates
		scrollX = 0;
		scrollY = 0;

		// Save everything we need
		this.tilesPerRow = tilesPerRow;
		this.tileSize = tileSize;
		this.tileImage = image;
		this.mapColumns = numColumns;
		this.mapRows = numRows;
		this.tileData = tileData;

		// Columns and rows of the back buffer
		bufferColumns = viewWidth / this.tileSize + 4;
		visibleRows = this.mapRows;

		// Back buffer size in pixels
		bufferWidth = bufferColumns * this.tileSize;
		bufferHeight = visibleRows * this.tileSize;

		// stripWidth is static, so the most recently built map sets it for every instance.
		stripWidth = bufferColumns * this.tileSize;

		// Create the buffer
		buffer = Image.createImage(stripWidth, height);

		// Get a graphics for the back buffer
		bufferGraphics = buffer.getGraphics();

		// Current scroll coords
		scrollX = 0;
		// Redraw the entire back buffer
		redraw(true);
	}

	public static void markAllDirty()
	{
		for (int i=0; i<14; i++)
		{
			// The value 0x0fffffff covers 28 bits; paint redraws a whole row only when a mask
			// equals it exactly.
			dirtyMasks[i] = 0x0fffffff;
		}
	}

	/**
	 * Create the cached redraw background buffer.
	 * 
	 * @param fullRedraw	Redraw every column rather than only the newly exposed ones?
	 */
	private void redraw(boolean fullRedraw)
	{
		// Set the clip rect to be just the buffer
		bufferGraphics.setClip(0,0,stripWidth,buffer.getHeight());

		// Save current offset
		int oldOffset = offset;

		// Compute new offset
		offset = scrollX / tileSize - 1;

		// Make sure we don't go off the end
		if (offset + bufferColumns > mapColumns)
			offset = mapColumns - bufferColumns;

		// Figure out what range of tiles columns to update
		int redrawFrom = 0;
		int redrawTo = bufferColumns;

		// If not a full redraw, just draw the stuff we've scrolled onto the
		// screen
		if (!fullRedraw)
		{
			// Number of columns we've moved
			int cols = offset - oldOffset;

			// If we've moved right
			if (cols > 0)
			{
				// Copy over existing part
				int existing = bufferColumns - cols;
				// Shifts the kept columns left by cols tiles so only the newly exposed columns
				// need drawing. Moving left keeps the full redraw range.
				bufferGraphics.copyArea(cols * tileSize, 0, existing * tileSize,bufferHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Draw new part
				
				redrawFrom = existing;
				redrawTo = bufferColumns;
			}
			else
				// If we haven't moved
				if (cols == 0)
				return;
		}

		// Redraw the specified range of tiles
		for (int j = 0; j < visibleRows; j++)
		{
			for (int i = redrawFrom; i < redrawTo; i++)
			{
				// Get the array element representing this tile
				int arrayElement = (i + offset) * mapRows + j;

				// offset can be -1 near the left edge, which makes the index negative; those cells
				// are skipped.
				if (arrayElement < 0)
					continue;

				// Get the real tile number
				int realTileNumber;
				// Two tiles share each short: even indexes use the high byte, odd the low byte.
				// Example: index 71 reads tileData[35] & 0xff.
				if ((arrayElement & 1) == 0)
				{
					realTileNumber = (tileData[(arrayElement >> 1)] >> 8) & 0xff;
				}
				else
				{
					realTileNumber = tileData[(arrayElement >> 1)] & 0xff;
				}
				// Render it

				// Figure out the upper-left corner of the tile in the tile image
				int srcX = (realTileNumber % tilesPerRow) * tileSize;
				int srcY = (realTileNumber / tilesPerRow) * tileSize;

				// Figure out the upper-left corner of the tile in the back buffer
				int destX = i * tileSize;
				// Map row 0 is drawn at the bottom of the buffer.
				int destY = ((visibleRows - j - 1) * tileSize);

				// Set the clip rect to be just the tile
				bufferGraphics.setClip(destX, destY, tileSize, tileSize);

				// Draw the tile
				bufferGraphics.drawImage(tileImage, destX - srcX, destY - srcY,Graphics.TOP | Graphics.LEFT);
			}
		}

		// Reset the clip rect
		bufferGraphics.setClip(0, 0, 0x84, 0xb0);
	}

	/**
	 * Draw the screen
	 * @param g Graphics to use.
	 */
	public void paint(int srcX, Graphics g, int topY, int yOffset)
	{
		scrollX = srcX;

		// Any change in scroll position dirties every row.
		if (scrollX != lastScroll)
		{
			markAllDirty();
			lastScroll = scrollX;
		}

		// Compute the new offset
		int newScreenStart = srcX;
		int newScreenEnd = srcX + viewWidth;

		// If we've scrolled off the left or right side
		int bufferStart = offset * tileSize;
		int bufferEnd = bufferStart + bufferWidth;

		// The buffer is rebuilt only when the view leaves the cached strip; a jump over 80 px
		// redraws it entirely.
		if ((newScreenStart < bufferStart) || (newScreenEnd > bufferEnd))
		{
			// Redraw everything if we've jumped far
			boolean fullRedraw = (newScreenStart - bufferStart) > 80 ||
									(bufferStart - newScreenStart) > 80;
			redraw(fullRedraw);

			// Recompute this
			bufferStart = offset * tileSize;
			bufferEnd = bufferStart + bufferWidth;
		}

		// Figure out upper left corner to draw at
		g.setClip(0, yOffset + topY,viewWidth,viewHeight-yOffset);
		int destX = 0;
		int destY = topY;
		// Pixel position of the camera's column inside the buffer. Example: cameraColumn 20,
		// offset 17 gives 30.
		int arenaColStart = (cameraColumn - offset) * 10;

		// Draw the buffer
		g.translate(-((srcX - bufferStart) - destX), 0);
		for (int rowNum=0; rowNum<14; rowNum++)
		{

			// Masks are stored bottom row first. Each is cleared once read, so a dirty region is
			// drawn once.
			int dirtyMask = dirtyMasks[13-rowNum];
			dirtyMasks[13-rowNum] = 0;
			
			if (dirtyMask == 0x0fffffff)
			{
				g.drawRegion(buffer,
					0 , rowNum*10,
					stripWidth, 10,
					Sprite.TRANS_NONE,
					0, destY,
					Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// Draw runs of dirty columns
				int bit = 1;
				for (int i=0; i<bufferColumns; i++)
				{
					int cnt = 0;
					int colStart = i*10;
	
					// Collects a run of consecutive dirty columns; bit k stands for column k.
					while (i<bufferColumns && (dirtyMask&bit) != 0)
					{
						cnt++;
						i++;
						bit<<=1;
					}
					int start = colStart+arenaColStart;
					if (cnt > 0 && start < stripWidth && start + 10*cnt > 0)
					{
						int len = 10*cnt;
						// Clips the run to the strip on both sides.
						if (start < 0)
						{
							len += start;
							start = 0;
						}
						if (start+len > stripWidth)
						{
							len = stripWidth-start;
						}
						g.drawRegion(buffer,
							start , rowNum*10,
							len, 10,
							Sprite.TRANS_NONE,
							start, destY,
							Graphics.TOP | Graphics.LEFT);
					}
					// Together with the loop's i++, this keeps the bit aligned with column i after
					// a run.
					bit <<= 1;
				}
			}
			destY += 10;
		}
		g.translate((srcX - bufferStart) - destX, 0);

		// No clip
		g.setClip(0, 0, 0x84, 0xb0);
	}
}
