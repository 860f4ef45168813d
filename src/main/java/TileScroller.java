/*
 * Keeps an off-screen image of a band of tile columns around the scroll position, drawn from
 * packed tile indices, and copies it to the screen one 10-pixel row at a time. The constructor
 * picks one level's tables and calls init, which sizes the two buffers and does a full draw. paint
 * stores the scroll position, refreshes the band through redrawBuffer when the view leaves it,
 * then draws each row fully or only its dirty column runs. The static columnDirty masks,
 * lastPaintPos, cameraColumn and bufferPixelWidth are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller {
    public int[][][] levelTiles = null;
    public int[][] levelBounds = null;
    public int[][] levelEvents = null;
    public int mapWidth;
    public int mapHeight;
    public int drawOffsetX;
    public int drawOffsetY;
    public int viewportWidth;
    public int viewportHeight;
    public int scrollPos;
    public int lastScrollPos;
    private Image tileImage = null;
    private int tilesPerRow;
    private int tileSize;
    private short[] tileData;
    private Image scrollBuffer = null;
    private Image shiftBuffer = null;
    private int offsetTile = 0;				//	距离地图左侧的距离，单位为tile
    private int bufferWidth;       			// 缓冲区宽度，单位为像素
    private int visibleHeight;      			// 可视区域高度（等于 mapHeight * tileSize）
    private int bufferCols;        			// 缓冲区列数 = 屏幕宽度 / tileSize + 4
    private int visibleRows;       			// 可见行数 = mapHeight
    private Graphics bufferGraphics = null;
    private Graphics shiftGraphics = null;
    public static short[] tileDataLevel1;
    public static short[] tileDataLevel2;
    public static short[] tileDataLevel3;
    private static int bufferPixelWidth;
    public static int[] columnDirty = new int[14];
    private static int lastPaintPos;
    public static int cameraColumn;
    public static int[][] levelEventsLevel1; // 第一关的关卡数据
    public static int[][][] levelTilesLevel1; // 第一关的瓦片数据
    /**
     * Each row holds three values, and a row of three -1 values ends the table.
     */
    private static final int[][] levelBoundsLevel1 = {{0, -1, 290}, {290, 290, 600}, {590, 590, 800}, {-1, -1, -1}};
    public static int[][] levelEventsLevel2;
    public static int[][][] levelTilesLevel2;
    private static final int[][] levelBoundsLevel2 = {{0, 0, 180}, {180, 180, 340}, {290, 290, 550}, {550, -1, 760}, {700, 700, 1069}, {-1, -1, -1}};
    public static int[][] levelEventsLevel3;
    public static int[][][] levelTilesLevel3;
    private static final int[][] levelBoundsLevel3 = {{0, -1, 170}, {270, 270, 520}, {610, 610, 800}, {800, 800, 989}, {-1, -1, -1}};

    /**
     * Any level other than 1, 2 or 3 skips init, so the buffers stay null and paint cannot be
     * used.
     */
    public TileScroller(int level, int viewportWidth, int viewportHeight, Image tileImage)	{
        switch(level) {
            case 1:
                init(viewportWidth, viewportHeight, 10, 64, tileImage, 80, 14, tileDataLevel1);
                levelTiles = levelTilesLevel1;
                levelBounds = levelBoundsLevel1;
                levelEvents = levelEventsLevel1;
                break;
            case 2:
                init(viewportWidth, viewportHeight, 10, 64, tileImage, 107, 14, tileDataLevel2);
                levelTiles = levelTilesLevel2;
                levelBounds = levelBoundsLevel2;
                levelEvents = levelEventsLevel2;
                break;
            case 3:
                init(viewportWidth, viewportHeight, 10, 64, tileImage, 99, 14, tileDataLevel3);
                levelTiles = levelTilesLevel3;
                levelBounds = levelBoundsLevel3;
                levelEvents = levelEventsLevel3;
                break;
            default:
                break;
        }
    }

    private void init(int viewportWidth, int viewportHeight, int tileSize, int tilesPerRow, Image tileImage, int mapWidth, int mapHeight, short[] tileData) {
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.scrollPos = 0;				// 滚动位置
        this.lastScrollPos = 0;
        this.tilesPerRow = tilesPerRow;	// 每行瓦片数
        this.tileSize = tileSize;		// 瓦片大小
        this.tileImage = tileImage;		// 瓦片图片
        this.mapWidth = mapWidth;		// 地图宽度
        this.mapHeight = mapHeight;		// 地图高度
        this.tileData = tileData;
        // With a 240-pixel viewport this gives 240/10+4 = 28 columns, so the buffer is 280 pixels
        // wide.
        this.bufferCols = viewportWidth / this.tileSize + 4;		//	缓冲区列数，屏幕宽度 / 瓦片大小 + 4
        this.visibleRows = this.mapHeight;		//	可见行数
        this.bufferWidth = this.bufferCols * this.tileSize;			//	缓冲区宽度
        this.visibleHeight = this.visibleRows * this.tileSize;		//	可视区域高度
        bufferPixelWidth = this.bufferCols * this.tileSize;	//	缓冲区像素宽度
        this.scrollBuffer = Image.createImage(bufferPixelWidth, viewportHeight);
        // One pixel taller than the scroll buffer; it holds a copy of that buffer while
        // redrawBuffer shifts it.
        this.shiftBuffer = Image.createImage(bufferPixelWidth, this.scrollBuffer.getHeight() + 1);
        this.bufferGraphics = this.scrollBuffer.getGraphics();
        this.shiftGraphics = this.shiftBuffer.getGraphics();
        this.scrollPos = 0;
        // The first draw must be full, because no earlier buffer content exists to shift.
        redrawBuffer(true);
    }

    /**
     * Writes the full-row marker that paint checks for into all 14 rows, so the next paint copies
     * every row whole.
     */
    public static void markAllDirty() {
        for(int row=0; row<14; row++) {
            columnDirty[row] = 268435455;
        }
    }

    private void redrawBuffer(boolean fullRedraw) {
        this.bufferGraphics.setClip(0, 0, bufferPixelWidth, this.scrollBuffer.getHeight());

        int prevOffset = this.offsetTile;
        // The band starts one tile left of the scroll position, so scrollPos 0 gives -1. That
        // column's queries are negative and are skipped below.
        this.offsetTile = this.scrollPos / this.tileSize - 1;
        if (this.offsetTile + this.bufferCols > this.mapWidth) {
            // Clamps the band to the map's right edge: with mapWidth 80 and 28 columns, scrollPos
            // 600 would give 59 and becomes 52.
            this.offsetTile = this.mapWidth - this.bufferCols;
        }

        int startCol = 0;
        int endCol = this.bufferCols;
        if(!fullRedraw) {
            int shift = this.offsetTile - prevOffset;
            if(shift == 0) {
                return;
            }
            // A negative shift leaves startCol at 0, so every column is drawn again.
            if(shift > 0) {
                // 将已绘制的部分左移，只重绘新露出的列
                startCol = this.bufferCols - shift;
                endCol = this.bufferCols;
                // The buffer can't draw onto itself, so it is copied to shiftBuffer and drawn back
                // shift tiles to the left.
                this.shiftGraphics.drawImage(this.scrollBuffer,0,0, Graphics.TOP | Graphics.LEFT);
                this.bufferGraphics.drawImage(this.shiftBuffer,-(shift * this.tileSize), 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        for(int row=0; row<this.visibleRows; row++) {
            for(int col=startCol; col<endCol; col++) {
                // Tiles are stored column by column: column c, row r sits at c*mapHeight+r.
                int queryIdx = (col + this.offsetTile) * this.mapHeight + row;
                if(queryIdx >= 0) {
                    // 每个 short 存放两个瓦片索引（高字节在前）
                    int tileIdx;
                    // Each short holds two indices, so queryIdx 5 reads short 2.
                    if((queryIdx & 1) == 0) {
                        // Even indexes take the high byte of the short.
                        tileIdx = this.tileData[queryIdx >> 1] >> 8 & 255;
                    }else {
                        tileIdx = this.tileData[queryIdx >> 1]  & 255;
                    }
                    // Locates the tile in the atlas: index 70 with 64 tiles per row gives column
                    // 6, row 1, so the source is at (60, 10).
                    int tileCol = tileIdx % this.tilesPerRow;
                    int tileRow = tileIdx / this.tilesPerRow;
                    int srcX = this.tileSize * tileCol;
                    int srcY = this.tileSize * tileRow;
                    int destX = col * this.tileSize;
                    // Map row 0 is the bottom row: with 14 rows it lands at y 130.
                    int destY = (this.visibleRows - row - 1) * this.tileSize;
                    this.bufferGraphics.setClip(destX, destY, this.tileSize, this.tileSize);
                    // The clip limits the draw to one tile, and the image is offset so the chosen
                    // source tile falls inside it.
                    this.bufferGraphics.drawImage(this.tileImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Leaves the buffer clip at a fixed 240 by 320 area.
        this.bufferGraphics.setClip(0, 0, 240, 320);
    }


    public void paint(int scrollX, Graphics graphics, int topY, int clipOffset)
    {
        this.scrollPos = scrollX;
        // Any change of scroll position marks all rows dirty, so partial row masks only take
        // effect while the view is still.
        if (this.scrollPos != lastPaintPos)
        {
            markAllDirty();
            lastPaintPos = this.scrollPos;
        }
        int left = scrollX;
        int right = left + this.viewportWidth;
        int bufferLeft = this.offsetTile * this.tileSize;
        int bufferRight = bufferLeft + this.bufferWidth;
        // Example: offsetTile 20 gives a band from 200 to 480, so a view from 300 to 540 forces a
        // refresh.
        if ((left < bufferLeft) || (right > bufferRight))
        {
            boolean fullRedraw = false;
            // A jump of more than 80 pixels from the band's left edge redraws everything instead
            // of shifting.
            if ((left - bufferLeft > 80) || (bufferLeft - left > 80))
                fullRedraw = true;
            redrawBuffer(fullRedraw);
            bufferLeft = this.offsetTile * this.tileSize;
            bufferRight = bufferLeft + this.bufferWidth;
        }
        graphics.setClip(0, topY + clipOffset, this.viewportWidth, this.viewportHeight - clipOffset);
        int rowY = topY;
        // Moves the dirty masks from camera-relative columns to buffer columns: cameraColumn 25
        // with offsetTile 23 shifts runs right by 20 pixels.
        int dirtyShift = (cameraColumn - this.offsetTile) * 10;
        // After this translation, buffer x coordinates line up with the screen, so x 0 of the
        // buffer is drawn at the band's left edge.
        graphics.translate(-(left - bufferLeft), 0);
        // 逐行绘制：整行标记时直接复制整行，否则只绘制掩码中连续置位的列
        for (int row = 0; row < 14; row++)
        {
            int dirtyMask = columnDirty[(13 - row)];
            // Masks are cleared as they are read, so each mark is painted once.
            columnDirty[(13 - row)] = 0;
            if (dirtyMask == 268435455)
            {
                // A partial row before this one left its narrow clip set; the paint's clip is restored.
                graphics.setClip(left - bufferLeft, topY + clipOffset, this.viewportWidth, this.viewportHeight - clipOffset);
                // Copies buffer row at y row*10 to rowY, so rows are taken from the top of the
                // buffer downward.
                graphics.drawRegion(this.scrollBuffer, 0, row * 10, bufferPixelWidth, 10, 0, 0, rowY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                int bit = 1;
                for (int col = 0; col < this.bufferCols; col++)
                {
                    int runLength = 0;
                    int runX = col * 10;
                    // Gathers one run of consecutive set bits. The for loop's col++ and the bit
                    // shift at the end then skip the clear column that ended the run.
                    while ((col < this.bufferCols) && ((dirtyMask & bit) != 0))
                    {
                        runLength++;
                        bit <<= 1;
                        col++;
                    }
                    int clipX = runX + dirtyShift;
                    // Only non-empty runs that start inside the buffer are drawn.
                    if ((runLength > 0) && (clipX < bufferPixelWidth))
                    {
                        int clipWidth = runLength * 10;
                        // A run that starts left of the buffer is cut back to begin at 0.
                        if (clipX < 0)
                        {
                            clipWidth += clipX;
                            clipX = 0;
                        }
                        if (clipX + clipWidth > bufferPixelWidth)
                            clipWidth = bufferPixelWidth - clipX;
                        graphics.setClip(runX + dirtyShift, rowY, clipWidth, 10);
                        // The y offset places buffer row row*10 at rowY, so the 10-pixel clip
                        // shows just that row.
                        graphics.drawImage(this.scrollBuffer, runX + dirtyShift - clipX, rowY - row * 10, Graphics.TOP | Graphics.LEFT);
                    }
                    bit <<= 1;
                }
            }
            rowY += 10;
        }
        // Undoes the earlier translation before the clip is set back to the fixed 240 by 320 area.
        graphics.translate(left - bufferLeft, 0);
        graphics.setClip(0, 0, 240, 320);
    }
}
