import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener{
	
	
	// MIDlet + Display
	private static MIDlet midlet = null;
	private static Display display = null;

	
	// Save record buffer and resource file buffer
	private static byte[] buffer = new byte[4 * 17];
	/**
	 * This caps the size of any recoloured PNG resource.
	 */
	private static byte[] fileBuffer = new byte[20 * 1024];
	
	
	// Buffered Graphics
	public static Graphics graphics = null;
	private static int[] palette;
	
	private long startTime = 0L;
	public static long frameBase = -1L;
	
	
	// Game states
	private int state = 0;
	
	private static final int[] attackChances = { 3, 3, 6 };
	private static final int[] colCounts = { 4, 4, 1 };
	private static final int[] cycleIndices = { 0, 1, 2 };
	private static final int[] enemyHealth = { 98, 91, 86, 78, 64, 32, 21, 13, 98, 82 };
	private static final int[] hitOffsets = { 92, 84, 90, 86, 92, 58, 64, 54, 48, -12 };
	
	public static final String digitStrings[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	public static int digitGlyphBase;
	
	public static TileScroller currentLevel = null;

	public static Image[][] spriteImages = new Image[9][2];
	public static int[] slotCounts = new int[9];
	static{
		for(int j = 0; j < 9; j++){
			slotCounts[j] = -2;
		}
	}
	
	public static Image hudImage = null;
	
	public static Image choiceImage = null;
	
	public static Image backImage = null;
	public static Image backImage2 = null;
	
	public static Image iconImage = null;
	public static Image overlayImage = null;
	
	public static int score;

	public static int baseY;

	public static int levelIndex;

	public static int offsetX;

	public static int viewWidth;

	public static int baseY2;
	public static int tileSize;

	public static int cameraY;

	public static int ammo;

	public static int coinCount2;

	public static int lives;

	public static int keysHeld;

	public static int flags = 8;

	public static int frameDelay;

	public static int cameraY2;

	public static int bonusCount;

	public static int actorKind;

	public static int dayLength;

	public static int difficulty;

	public static byte blinkCounter;
	public static byte keyState;
	public static byte byteFlag;
	public static byte controlScheme;
	public static byte laneIndex;

	public static int gravity;

	public static int cooldown;

	public static int cursorY = 1;
	
	public static int cursorX = 6;

	public static boolean soundEnabled = false;

	public static PageCache actionDispatcher = null;

	public static PageCache scriptRunner = null;

	public static CacheNode playerActor = null;
	public static CacheNode enemyActor = null;
	public static CacheNode boss = null;
	public static CacheNode currentState = null;

	private static int[] slotCounts2 = new int[16];
	private static CacheNode[][] actorPool = new CacheNode[4][16];

	public static int bonusCount2;

	private static CacheNode[] deathQueue = new CacheNode[16];

	public static int attackerCount;

	private static CacheNode[] attackers = new CacheNode[16];

	private static int[][] cumulativeTables = new int[9][];
	private static int[][] animFrameData = new int[9][];
	private static int[][][] hitBoxes = new int[9][][];
	public static int[][][][] animationFrames = new int[9][4][][];
	private static int[][][] cellHeights;
	private static int[][] levelObjects;
	private static int[][] eventTable;

	public static int countdown;

	public static CacheNode[] actorList = new CacheNode[16];
	public static int[] actorSpeeds = new int[16];
	public static int[] actorFlags = new int[16];
	public static int[] settings = new int[17];
	public static int keysDown;

	public static int counterC;

	public static int coinCount;
	public static int[] actorStates = new int[16];
	public static int counterE;
	public static int counterF;

	private static boolean crcReady = false;
	private static int[] crcTable = new int[256];

	public static final String imagePaths[] = { 
		"/st1.png", "/st2.png", "/st3.png",
		"/splx2_320.png",
		"/", "/wl3.png",
		"/scr.png", "/fce.png",
		"/lgox2.png", "/ovr.png", 
		"/lgox2.png", "/csr.png",
		"/efx.png",
		"/itm.png", "/bil.png", "/wil.png", "/abo.png", "/bur.png", "/lin.png", "/zak.png", ""
	};

	public static final boolean imageLoaded[] = new boolean[imagePaths.length];

	private static boolean paused = false;
	
	private static int countN = 0;
	
	private final static int bitMasks[] = new int[16];
	static{
		int bit = 0;
		for(int j = 0; j < 16; j++){
			// Entry j has its j low bits set. For example, bitMasks[0] = 0 and bitMasks[3] = 7.
			bitMasks[j] = bit; bit = (bit << 1) | 0x01;
		}
	}
	
	private static int pendingFlags = 0;
	
	private static int countP;
	
	
	////////////////////////////////////////////////////
	// Music Player	variables:
	///////////////////////////////////////////////////

	private static Player midiPlayer;
	
	private static int boostTicks = -1;
	
	private static int pendingCount = 0;
	
	private static int countS = -1;
	
	private static boolean loopMusic;
	private static boolean retryAfterClose;
	
	private static long musicDuration = -1;
	
	private static boolean musicPlaying;

	private static volatile boolean running = true;

	public static int baseX;

	public static int barHeight;

	public static int selection = -1;

	private static int tickCount;
	
	public static int clipWidth;
	public static Font smallFont;

	public static int bottomBarHeight;
	public static Font largeFont;

	private static boolean needsRepaint;
	private static boolean inputLocked;

	private static int menuIndex = 0;

	private static boolean menuActive;

	private static int menuOffset = 0;

	public static Random random = new Random();

	public static int countL = 0;

	public static GameScreen instance = null;

	private static String textLine1 = new String();
	private static String textLine2 = new String();

	private static final String STRINGS_SEPARATOR = new String(" : ");

	private static final int mainMenuItems[] = { 106, 85, 89, 94, 95, 107 };
	private static final int creditsItems[] = { 99, 88, 92 };

	private static long elapsedMillis;

	private static final int[] settingsOrder = { 0, 4, 5, 1, 2, 3 };

	private static int scrollX;
	private static int scrollY;
	private static int scrollStep;
	private static int scrollDelay;

	public static final int[] hitboxes = { 0, 0, 172, 80, 0, 0 };
	public static final int[] hitboxOffsets = { 0, 80, 68, 30, 0, 0 };
	
	public static final String musicPaths[] = { 
		null, null,
		null, null,
		null, null,
		"/title.mid", 		// 6
		"/st1.mid", 		// 7
		"/st2.mid", 		// 8
		"/st3.mid", 		// 9
		"/boss.mid", 		// 10
		"/clear.mid"		// 11
	};

	public static final int spriteRects[][] = { 
		{ 0, 0, 176, 127, 0, 0 }, 
		{ 0, 0, 80, 112, 40, 56 }, 
		{ 0, 0, 80, 112, 40, 0 }, 
		{ 0, 0, 64, 32, 0, 0 } 
	};

	public static final int[][] bossRects = { 
		{ 0, 0, 108, 15, 54, 7 }
	};
	public static final int[][] itemRects = { 
		{ 0, 0, 18, 19, 0, 0 }
	};
	public static final int[][] iconRects = {
		{ 0, 0, 23, 23, 0, 0 }, { 23, 0, 23, 23, 0, 0 }, { 0, 23, 23, 23, 0, 0 }, { 23, 23, 23, 23, 0, 0 }
	};

	public static int[][] effectTable;

	public static final int[][] comboTable = { 
				{ 0x2000, 8, 0x4, 1, 0x4, 0x80000000, 0 },
				{ 0x200, 0x4, 0x8000, 0x8000, 0x80000000, 0, 0 },
				{ 0x100, 0x4, 0x10000, 0x10000, 0x80000000, 0, 0 }
			};

	public static final int[] durations = { 120, 100, 60 };

	// replacement and original palette colours, per colour set
	public static int[][] imageResourceIds;
	public static int[][] imageResourceColors;

	public static final int[] runSpeeds = { 95, 65 };

	public static final int[] speedTable = { 50, 35 };

	public static int[][][] enemyWaves;

	public static final int[][] frameTable = { { 7, 5, 2 }, { 8, 6, 4 } };

	public static final int[] panelSizes = { 3000, 5000, 10000 };
	
	public static final byte[] keyMap = {
		0, 3, 4
	};

	public static int[][] blockTiles;

	public static int[][] levelTargets;

	public static int[][] buttonPositions;
	public static int[][] bonusTiles;
	
	public static final int animationBase[] = {
		0, 8, 17, 26
	};

	public static int[][] doorTiles;

	public static int[][] bossPatterns;

	public static int[][] attackTable;

	public static int[][] buttonFrames;

	public static int[] layerMasks;
	
	public static final int[] hitboxOffsets2 = {
		-12, -4, 24, 8
	};

	public static int[][] spawnPoints;

	public static final int[] timingTable = { 50, 15, 50, 15, 70, 100 };

	public static final String[] languageNames = {
		"English", 
		"Français", 
		"Italiano", 
		"Deutsch", 
		"Español"
	};

	public static final String[] noSaveMessages = {
		"Saved data will be lost.",
		"Pas de sauvegarde.",
		"Nessun dato sarà salvato.",
		"Daten werden nicht gespeichert.",
		"No podrás guardar datos."
	};

	public static String[] strings1;

	private static final int[] difficultyMods = {
		0, 1, 4, 5
	};

	private static final int colOffsets[] = {
		0, 70, 9999, -100, 15, 35, -10
	};

	private static InputStream resourceStream = null;

	private static DataInputStream dataStream = null;

	static {
		// Static initializers run in source order. initData runs before bufferImage, backBuffer
		// and groundImage exist, so it must not use them.
		initData( -1 );
	}
	
	private static final Image bufferImage = Image.createImage( 160, 140 );
	private static final Graphics backBuffer = bufferImage.getGraphics();
	
	private static final Image groundImage = Image.createImage( 240, 140 );
	
	private static final Graphics backdropGraphics = groundImage.getGraphics();
	


	/**
	 * resetCounters must run first, because it sets baseY2, which the scroller takes. worldUsedIdx
	 * is 1-based: world 1 uses image 0.
	 */
	public static boolean loadLevel(int worldUsedIdx) {
		resetCounters();
		backImage = getSpriteImage( worldUsedIdx - 1, true );
		currentLevel = new TileScroller( worldUsedIdx, 160, baseY2, backImage );

		cellHeights	 	= currentLevel.levelTiles;
		
		levelObjects 	= currentLevel.levelBounds;

		eventTable	 	= currentLevel.levelGrid;

		return true;
	}
	/**
	 * offset + 3 must be inside arr. Bytes are read big-endian.
	 */
	private static int readIntAt( byte[] arr, int offset ){
		byte
			b0 = arr[ offset + 0 ],
			b1 = arr[ offset + 1 ],
			b2 = arr[ offset + 2 ],
			b3 = arr[ offset + 3 ];
		return bytesToInt( b0, b1, b2, b3 );
	}	
	// big-endian: b0 is the most significant byte
	private static int bytesToInt( byte b0, byte b1, byte b2, byte b3 ){
		int i = 0;
		int part;
		// Masking with 0xFF keeps only the byte's 8 bits, so sign extension never spills into
		// higher bits. For example, bytes 0x00,0x00,0x01,0x2C give 300.
		part = b3; if( part < 0 ) part |= 0x80;
		i |= (part & 0xFF) << 0;
		part = b2; if( part < 0 ) part |= 0x80;
		i |= (part & 0xFF) << 8;
		part = b1; if( part < 0 ) part |= 0x80;
		i |= (part & 0xFF) << 16;
		part = b0; if( part < 0 ) part |= 0x80;
		i |= (part & 0xFF) << 24;
		
		return i;
	}
	/**
	 * Big-endian, the inverse of readIntAt.
	 */
	private static void writeIntAt( byte[] arr, int offset, int i ){
		arr[ offset + 3 ] = (byte)(  i	   & 0xFF );
		arr[ offset + 2 ] = (byte)( (i>>8) & 0xFF );
		arr[ offset + 1 ] = (byte)( (i>>16) & 0xFF );
		arr[ offset + 0 ] = (byte)( (i>>24) & 0xFF );
	}

	private static void initCrcTable(){
		// crc32 table initialization
		for( int n = 0; n < 256; n++ ){
			int c = n;
			for( int k = 0; k < 8; k++ )
			   c = ((c >> 1) & 0x7FFFFFFF) ^  ( (c&0x01) != 0 ?0xEDB88320 : 0 );
			
			crcTable[ n ] = c;
		}
		
		crcReady = true;
	}
	
	private static int updateCrc( int crc, byte[] arr, int from, int count ){
		int c = crc;
		// The table is built lazily on first use. Callers seed with 0xFFFFFFFF and invert the
		// result.
		if( !crcReady ) initCrcTable();
		
		int end = from + count;
		for( int n = from; n < end; n++ )
			c = crcTable[ (c ^ arr[n]) & 255 ] ^ ( (c >> 8) & 0x00FFFFFF );
		return c;
	}

	private static Image loadRecoloredImage( String imgFile, int[] newRgb, int[] oldRgb ){
	    try{
	    	
	    	// buffered load
	        InputStream src = imgFile.getClass().getResourceAsStream( imgFile );
	        int nRead = 0;
	        // This reads the whole resource into fileBuffer. A file larger than 20 KB is cut off,
	        // because read with no room left returns 0 and ends the loop.
	        for( boolean ongoingLoad = true; ongoingLoad; ){
	        	int n = src.read( fileBuffer, nRead, fileBuffer.length - nRead );
	        	
	        	if( n > 0 ) nRead += n;
	        	else ongoingLoad = false;
	        }
	        
	        // skip the 8 byte PNG signature
	        int chunkLength, chunkType, curCrc;
	        boolean atEnd = false;
	        // The walk assumes a well-formed chunk sequence ending in IEND. An exception while
	        // walking, such as a missing resource or a bad length, makes the method return null.
	        for( int blockOffset = 8; !atEnd; ){
	        	//---------------------------------------------------
	        	// load current chunk length and type then compute crc
	        	//---------------------------------------------------
	        	chunkLength = readIntAt( fileBuffer, blockOffset );
	            blockOffset += 4;
	            
	            chunkType = readIntAt( fileBuffer, blockOffset );
	            blockOffset += 4;

	            // The CRC covers the 4 type bytes plus the data, so it starts at blockOffset - 4
	            // and spans 4 + chunkLength bytes. Only the PLTE branch uses this value.
	            curCrc = ~updateCrc( 0xFFFFFFFF, fileBuffer, blockOffset - 4, 4 + chunkLength );

	            switch( chunkType ){
	            case 1229278788: // "IEND"
	            	atEnd = true; blockOffset += chunkLength; break;
	            case 1347179589: // "PLTE"
	            	int n = chunkLength / 3;
	            	for( int entryCount = 0; entryCount < n; entryCount++ ){
	            		// load current rgb value stored as 3 bytes 
	            		int rgb = 
	            			((int)fileBuffer[ blockOffset + 0 ] & 0xFF) << 16 |
	            			((int)fileBuffer[ blockOffset + 1 ] & 0xFF) << 8  |
	            			((int)fileBuffer[ blockOffset + 2 ] & 0xFF) << 0    ;
	            		// test if current matches any in list
	            		for( int j = 0; j < oldRgb.length; j++ ){
	            			// The first matching entry in oldRgb wins. Old colours are compared as
	            			// 0xRRGGBB, but the replacement is written low byte first, so
	            			// newRgb[j]'s lowest byte lands in the red slot.
	            			if( rgb == oldRgb[j] ){
	            				fileBuffer[ blockOffset + 0 ] = (byte)((newRgb[j] >> 0 ) & 0xFF);
	            				fileBuffer[ blockOffset + 1 ] = (byte)((newRgb[j] >> 8 ) & 0xFF);
	            				fileBuffer[ blockOffset + 2 ] = (byte)((newRgb[j] >> 16) & 0xFF);
	            				break;
	            			}
	            		}
	            		blockOffset += 3;
	            	}
	            	// update palette crc
	            	curCrc = ~updateCrc( 0xFFFFFFFF, fileBuffer, blockOffset - chunkLength - 4, 4 + chunkLength );
	            	
	            	// store the recomputed palette crc
	            	writeIntAt( fileBuffer, blockOffset, curCrc );
	            	
	            	
	            	break;
	            default: blockOffset += chunkLength; break;
	            }
	            
	            
	            // skip the chunk's crc
	            if( !atEnd ){
	            	readIntAt( fileBuffer, blockOffset );
	            	blockOffset += 4;
	            }
	        }
	        
	        // fake stream from in memory buffer
	        ByteArrayInputStream bis = new ByteArrayInputStream( fileBuffer );
	        Image img = Image.createImage( bis );
	        
	        return img;
	    	
	    } catch (Exception e) {    	
	        return null;
	    }
	}

	public static Image loadImage(String fileName, int colorId) {
		try {
			// -1 means load unchanged. Any other value indexes both colour tables.
			if( colorId == -1 ) return Image.createImage( fileName );
			return loadRecoloredImage(
				fileName, 
				imageResourceIds[colorId], 
				imageResourceColors[colorId]
				);
		} catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}

	public static Image loadMirroredImage(int slot, int originalIndex, int colorId) {
		Image img = null;
		Image imgMirrored = null;
		try {
			
			// if no images backed up, initalize backer
			if( spriteImages[slot] == null )
				spriteImages[slot] = new Image[2];
			
			// test backup change
			img 		= spriteImages[slot][0];
			imgMirrored = spriteImages[slot][1];

			// The cache is keyed by colour set. slotCounts starts at -2 so that no colorId, not
			// even -1 (unrecoloured), matches before the first load.
			if( slotCounts[slot] != colorId ){

				imgMirrored = img = null;
				spriteImages[slot][0] = spriteImages[slot][1] = null;
				slotCounts[slot] = colorId;
			}

			
			// If either half is missing, the original is reloaded. If that load returns null,
			// getHeight throws and the method returns null.
			if( img == null  || imgMirrored == null )
				img = loadImage( imagePaths[originalIndex], colorId );
			
			if( imgMirrored == null ){
				// flip image into a temporary buffer
				int h = img.getHeight();
				int w = img.getWidth();
				
				int left, right, tmp;

				// This rounds up, so for an odd width the middle pixel swaps with itself. For
				// example, w = 5 gives 3 swaps per row.
				int colSwap = (w + 1) >> 1;
				
				int[] imgData 	= new int[ w * h ];

				img.getRGB( imgData, 0, w, 0, 0, w, h );
				
				int srcCur 	= 0;
				
				for( int j = 0; j < h; j++ ){
					right 	= srcCur + (w - 1);
					left 	= srcCur;
					
					for( int i = 0 ; i < colSwap; i++ ){
						tmp 		= imgData[ right ];
						imgData[ right ] = imgData[ left  ];
						imgData[ left  ] = tmp;
						right--;
						left++;
					}
					srcCur  += w;
				}
				// Passing true keeps alpha, so transparent pixels stay transparent in the flipped
				// copy.
				imgMirrored = Image.createRGBImage( imgData, w, h, true );
			}
				
			spriteImages[slot][0] = img;
			spriteImages[slot][1] = imgMirrored;
			
			// The mirrored image is returned. The unflipped one stays cached in [slot][0].
			return imgMirrored;
		} catch ( Exception e ) {
			return null;
		}
	}
	
	
	public static Image getSpriteImage(int index, boolean onlyNeed) {
		Image img = null;
		// Indices 0, 1, 2 and 10 share backImage, and 3, 8 and 9 share backImage2. Loading one
		// clears the others' flags so they reload from file next time. Indices with no case return
		// null, and their flag is never set.
		if(!imageLoaded[index]){
			img = loadImage( imagePaths[index], -1 );
			switch (index) {
			
			case 0:
				imageLoaded [ 0 ] = true ;
				imageLoaded [ 10 ] = false ;
				imageLoaded [ 2 ] = false ;
				imageLoaded [ 1 ] = false ;
				backImage = img;
				break;
			case 1:
				imageLoaded [ 1 ] = true ;
				imageLoaded [ 10 ] = false ;
				imageLoaded [ 2 ] = false ;
				imageLoaded [ 0 ] = false ;
				backImage = img;
				break;
			case 2:
				imageLoaded [ 2 ] = true ;
				imageLoaded [ 10 ] = false ;
				imageLoaded [ 1 ] = false ;
				imageLoaded [ 0 ] = false ;
				backImage = img;
				break;
				
			case 3:
				imageLoaded [ 3 ] = true ;
				imageLoaded [ 9 ] = false ;
				imageLoaded [ 8 ] = false ;
				backImage2 = img;
				break;
				
			case 6:
				imageLoaded [ 6 ] = true ;
				hudImage = img;
				break;
				
			case 7:
				imageLoaded [ 7 ] = true ;
				choiceImage = img;
				break;
				
			case 8:
				imageLoaded [ 8 ] = true ;
				imageLoaded [ 9 ] = false ;
				imageLoaded [ 3 ] = false ;
				backImage2 = img;
				break;
				
			case 9:
				imageLoaded [ 9 ] = true ;
				imageLoaded [ 3 ] = false ;
				imageLoaded [ 8 ] = false ;
				backImage2 = img;
				break;
				
			case 10:
				imageLoaded [ 10 ] = true ;
				imageLoaded [ 2 ] = false ;
				imageLoaded [ 1 ] = false ;
				imageLoaded [ 0 ] = false ;
				backImage = img;
				break;
			case 11:
				imageLoaded [ 11 ] = true ;
				overlayImage = img;
				break;
			default:
				img = null;
				break;
			}
		} else {
			switch (index) {
			case 0:
			case 1:
			case 2:
			case 10:
				img = backImage;
				break;
			case 3:
			case 8:
			case 9:
				img = backImage2;
				break;
			case 6:
				img = hudImage;
				break;
			case 7:
				img = choiceImage;
				break;
			case 11:
				img = overlayImage;
				break;
			default:
				break;
			}
			
		}
		return img;
	}

	public static void resetCounters() {
		score 				= 0;
		baseY  				= 0;
		baseY2  			= barHeight;
		viewWidth  			= 160;
		levelIndex  		= ( 16 );
		offsetX 			= barHeight / 10;

	}

	public static void drawProgress( int sChunk, int tChunk ) {
		
		fillScreen(0x000000);
		

		setColor( 0xffffff );
		
		// Draw bar frame
		drawRectangle( 69, 153, 102, 15 );
		
		// Draw Progress bar
		setColor( 0xff0000 );
		
		// The inner width is 0..100 px inside the 102-px frame. For example, 3 of 4 chunks gives
		// 75. tChunk must be non-zero.
		fillRectangle( 70, 154, sChunk * 100 / tChunk, 13 );
		
		if(musicPlaying && strings1 != null && strings1[0] != null){
			setColor( 0xffffff );
			drawTextAligned( 120, 290, strings1[0], Graphics.TOP | Graphics.HCENTER );
		}
		

	}


	public static boolean readSaveRecord() {
	    try{
	    	RecordStore rms = RecordStore.openRecordStore( "ddsav", false );
	    	
	    	boolean ret = false;
	    	
	    	if( rms == null ) return ret;
	    	if( rms.getNumRecords() == 0 ) return ret;
	    	// The record must be exactly 68 bytes, 17 ints of 4 bytes each. Any other size leaves
	    	// settings unchanged.
	    	if( rms.getRecord( 1, buffer, 0 ) != 68 ) return ret;
	    	
	    	// values are stored little-endian
	    	for( int j = 0; j < 17; j++ )
	    		settings[ j ] = bytesToInt( 
	    		buffer[ j * 4 + 3 ], buffer[ j * 4 + 2 ], buffer[ j * 4 + 1 ], buffer[ j * 4 + 0 ] 
	    		);
	    	rms.closeRecordStore();
	    	        	
	    	return true;
	    	
	    	}catch( Exception e ){ }
	        return false;
	}

	public static boolean writeSaveRecord() {
		if ( !paused ) return false;
	    
		settings[ 3 ] = soundEnabled ? 1 : 0; settings[ 2 ] = cursorY;
		

		try {
	        	RecordStore rms = RecordStore.openRecordStore( "ddsav", true );
	        	if( rms == null ) return false;

	        for( int j = 0; j < 17; j++ ){
	        	int pack = settings[ j ];
	        	// Values are stored little-endian, matching the reversed read in readSaveRecord.
	        	buffer[ j * 4 + 0 ] = (byte)(pack >> 0) ;
	        	buffer[ j * 4 + 1 ] = (byte)(pack >> 8);
	        	buffer[ j * 4 + 2 ] = (byte)(pack >> 16);
	        	buffer[ j * 4 + 3 ] = (byte)(pack >> 24);
	        }
	        
	        // A new store gets record ID 1 from addRecord, so the following setRecord always
	        // targets an existing record.
	        if( rms.getNumRecords() == 0 )
				rms.addRecord( buffer, 0, 68 );
	        rms.setRecord( 1, buffer, 0, 68 );
				
	        rms.closeRecordStore();

			
	        } catch (Exception e) { 
	        	return false;
	        }
	    // paused is cleared only after a successful write. After a failure the next call tries
	    // again.
	    paused = false;
		return true;
	}

	public static void storeProgress() {
		int stored = difficulty;
		
		// Beating the level target adds 3 to the stored difficulty. For example, difficulty 1 is
		// stored as 4, and restoreProgress maps it back with % 3.
		if( settings[6] == difficulty && score > levelTargets[difficulty][0] ) stored += 3;
		
		settings[ 6 ] = stored;
		settings[ 7 ] = controlScheme;
		settings[ 8 ] = byteFlag;
		settings[ 9 ] = blinkCounter;
	}

	private static void unlockBonus(){
		// This test matches storeProgress's own check, so the saved value is difficulty + 3.
		if( 	settings[ 6 ] == difficulty &&
        		score > levelTargets[ difficulty ][ 0 ] ){
        		
			storeProgress();
			writeSaveRecord();
        }
	}
	
	public static void restoreProgress() {
		difficulty = settings[ 6 ];
		if( difficulty >= 3 ) difficulty = settings[ 6 ] % 3;
		clamp( difficulty, 0, 2 );
		controlScheme  		= (byte)settings[ 7 ];
		byteFlag  				= (byte)settings[ 8 ];
		blinkCounter  				= (byte)settings[ 9 ];
	}
	
	
	public static final int absInt( int i ){
		// Integer.MIN_VALUE stays negative, because its negation overflows.
		if( i < 0 ) i = -i;
		return i;
	}
	
}
