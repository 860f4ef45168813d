import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener{
	
	
	// MIDlet + Display
	private static MIDlet midlet = null;
	private static Display display = null;

	
	// Save record buffer and resource file buffer
	private static byte[] saveBuffer = new byte[4 * 17];
	/**
	 * This caps the size of any recoloured PNG resource.
	 */
	private static byte[] fileBuffer = new byte[20 * 1024];
	
	
	// Buffered Graphics
	public static Graphics graphics = null;
	private static int[] spritePiece;
	
	private long startTime = 0L;
	public static long frameBase = -1L;
	
	
	// Game states
	private int state = 0;
	
	private static final int[] attackChances = { 3, 3, 6 };
	private static final int[] midAttackMasks = { 4, 4, 1 };
	private static final int[] passChances = { 0, 1, 2 };
	private static final int[] hudItemX = { 98, 91, 86, 78, 64, 32, 21, 13, 98, 82 };
	private static final int[] hudItemY = { 92, 84, 90, 86, 92, 58, 64, 54, 48, -12 };
	
	public static final String digitStrings[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	public static int digitWidth;
	
	public static TileScroller currentLevel = null;

	public static Image[][] spriteImages = new Image[9][2];
	public static int[] spriteColorIds = new int[9];
	static{
		for(int j = 0; j < 9; j++){
			spriteColorIds[j] = -2;
		}
	}
	
	public static Image hudImage = null;
	
	public static Image portraitImage = null;
	
	public static Image backImage = null;
	public static Image screenImage = null;
	
	public static Image iconImage = null;
	public static Image cursorImage = null;
	
	public static int cameraX;

	public static int baseY;

	public static int mapWidth;

	public static int mapHeight;

	public static int viewWidth;

	public static int viewHeight;
	public static int tileSize;

	public static int sectionIndex;

	public static int nextEventRow;

	public static int waveEnemiesLeft;

	public static int waveFlags;

	public static int waveTimeBonus;

	public static int flags = 8;

	public static int frameDelay;

	public static int score;

	public static int lastCheckedScore;

	public static int actorKind;

	public static int timeLeft;

	public static int stageIndex;

	public static byte lives;
	public static byte shownLives;
	public static byte continuesLeft;
	public static byte fighter;
	public static byte damageLevel;

	public static int comboHits;

	public static int comboTimer;

	public static int soundOption = 1;
	
	public static int musicTrack = 6;

	public static boolean soundEnabled = false;

	public static PageCache actionDispatcher = null;

	public static PageCache screenCache = null;

	public static CacheNode playerActor = null;
	public static CacheNode livesManager = null;
	public static CacheNode stunLatch = null;
	public static CacheNode currentState = null;

	private static int[] layerSpriteCounts = new int[16];
	private static CacheNode[][] layerSprites = new CacheNode[4][16];

	public static int victimCount;

	private static CacheNode[] victims = new CacheNode[16];

	public static int attackerCount;

	private static CacheNode[] attackers = new CacheNode[16];

	private static int[][] animStateStarts = new int[9][];
	private static int[][] animFrameData = new int[9][];
	private static int[][][] spritePieces = new int[9][][];
	public static int[][][][] carryOffsets = new int[9][4][][];
	private static int[][][] levelTiles;
	private static int[][] sectionBounds;
	private static int[][] eventTable;

	public static int pendingActionCount;

	public static CacheNode[] pendingActors = new CacheNode[16];
	public static int[] pendingPages = new int[16];
	public static int[] pendingStates = new int[16];
	public static int[] settings = new int[17];
	public static int keysDown;

	public static int keysPressed;

	public static int keysReleased;
	public static int[] keyHistory = new int[16];
	public static int keyHistoryIndex;
	public static int playerInput;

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

	private static boolean frameRanSinceSave = false;
	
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
	
	private static int comboLabelWidth;
	
	
	////////////////////////////////////////////////////
	// Music Player	variables:
	///////////////////////////////////////////////////

	private static Player midiPlayer;
	
	private static int loadedTrack = -1;
	
	private static int musicState = 0;
	
	private static int queuedTrack = -1;
	
	private static boolean loopMusic;
	private static boolean retryAfterClose;
	
	private static long musicBlockedUntil = -1;
	
	private static boolean languageChosen;

	private static volatile boolean suspended = true;

	public static int floorY;

	public static int bufferHeight;

	public static int scaledViewHeight = -1;

	private static int croppedRows;
	
	public static int topBarHeight;
	public static Font mediumFont;

	public static int bottomBarHeight;
	public static Font smallFont;

	private static boolean needsRepaint;
	private static boolean inputLocked;

	private static int menuIndex = 0;

	private static boolean menuActive;

	private static int menuOffset = 0;

	public static Random random = new Random();

	public static int frameCount = 0;

	public static GameScreen instance = null;

	private static String textLine1 = new String();
	private static String textLine2 = new String();

	private static final String STRINGS_SEPARATOR = new String(" : ");

	private static final int mainMenuItems[] = { 106, 85, 89, 94, 95, 107 };
	private static final int helpMenuItems[] = { 99, 88, 92 };

	private static long splashStartTime;

	private static final int[] settingsOrder = { 0, 4, 5, 1, 2, 3 };

	private static int scrollX;
	private static int scrollY;
	private static int scrollStep;
	private static int scrollDelay;

	public static final int[] logoRect = { 0, 0, 172, 80, 0, 0 };
	public static final int[] cornerSpriteRect = { 0, 80, 68, 30, 0, 0 };
	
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

	public static final int[][] gameOverRects = { 
		{ 0, 0, 108, 15, 54, 7 }
	};
	public static final int[][] itemRects = { 
		{ 0, 0, 18, 19, 0, 0 }
	};
	public static final int[][] portraitRects = {
		{ 0, 0, 23, 23, 0, 0 }, { 23, 0, 23, 23, 0, 0 }, { 0, 23, 23, 23, 0, 0 }, { 23, 23, 23, 23, 0, 0 }
	};

	public static int[][] spawnTable;

	public static final int[][] comboTable = { 
				{ 0x2000, 8, 0x4, 1, 0x4, 0x80000000, 0 },
				{ 0x200, 0x4, 0x8000, 0x8000, 0x80000000, 0, 0 },
				{ 0x100, 0x4, 0x10000, 0x10000, 0x80000000, 0, 0 }
			};

	public static final int[] frameDelays = { 120, 100, 60 };

	// replacement and original palette colours, per colour set
	public static int[][] newPaletteColors;
	public static int[][] oldPaletteColors;

	public static final int[] runSpeeds = { 95, 65 };

	public static final int[] fighterMaxHealth = { 50, 35 };

	public static int[][][] reappearPoints;

	public static final int[][] trapStrikeActions = { { 7, 5, 2 }, { 8, 6, 4 } };

	public static final int[] stageClearBonuses = { 3000, 5000, 10000 };
	
	public static final byte[] baseDamageLevels = {
		0, 3, 4
	};

	public static int[][] hitReactions;

	public static int[][] checkpoints;

	public static int[][] buttonPositions;
	public static int[][] pickupBoxes;
	
	public static final int animationBase[] = {
		0, 8, 17, 26
	};

	public static int[][] spawnKinds;

	public static int[][] itemAttackBoxes;

	public static int[][] attackTable;

	public static int[][] hudFrames;

	public static int[] actorMaxHealth;
	
	public static final int[] bodyBox = {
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

	public static String[] strings;

	private static final int[] difficultyMods = {
		0, 1, 4, 5
	};

	private static final int colOffsets[] = {
		0, 70, 9999, -100, 15, 35, -10
	};

	public static int shownTime;
	static boolean skipNextCheck;
	private static boolean onSchedule;
	private static boolean hasYielded;
	private static final int spawnMargin = 0;
	private static int lastX;
	private static int lastY;
	private static int lastWidth;
	private static int lastHeight;
	// per actor type, 16.16: walk speed, depth speed, jump speed, jump forward speed, gravity
	public static int[][] moveSpeeds = {
		{ 0x30000, 0x20000, -0xA0000, 0x30000, 0x18000 },
		{ 0x20000, 0x18000, -0x90000, 0x28000, 0x18000 },
		{ 0x18000, 0x10000, -0x90000, 0x20000, 0x18000 },
		{ 0x28000, 0x18000, -0x90000, 0x30000, 0x18000 },
		{ 0x18000, 0x10000, -0x80000, 0x20000, 0x18000 },
		{ 0x20000, 0x18000, -0x90000, 0x28000, 0x18000 }
	};
	// damage multipliers in sixteenths by damageLevel; rows: enemy and player hits, per character
	public static int[][] damageTable = {
		{ 6, 7, 8, 9, 10, 11, 12, 13 },
		{ 16, 16, 15, 15, 14, 14, 13, 13 },
		{ 5, 6, 7, 8, 9, 10, 11, 12 },
		{ 20, 20, 19, 19, 18, 18, 17, 17 }
	};
	// item kinds each actor type picks up, one bit per kind
	public static int[] pickupMasks = { 15, 0, 0, 0, 0, 0, 0, 0, 0 };
	// tile type and floor height of the codes in the /stmaps column tables
	private static final int[] tileTypeValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	private static final int[] tileHeightValues = { 0, 10, 20, 30, 40, 50, 60, 70 };

	private static InputStream resourceStream = null;

	private static DataInputStream dataStream = null;

	static {
		// Static initializers run in source order. loadMaps runs before bufferImage, backBuffer
		// and widenedImage exist, so it must not use them.
		loadMaps( -1 );
	}
	
	private static final Image bufferImage = Image.createImage( 160, 140 );
	private static final Graphics backBuffer = bufferImage.getGraphics();
	
	private static final Image widenedImage = Image.createImage( 240, 140 );
	
	private static final Graphics widenedGraphics = widenedImage.getGraphics();
	


	/**
	 * resetView must run first, because it sets viewHeight, which the scroller takes. stage
	 * is 1-based: stage 1 uses image 0.
	 */
	public static boolean loadLevel(int stage) {
		resetView();
		backImage = getSpriteImage( stage - 1, true );
		currentLevel = new TileScroller( stage, viewWidth, viewHeight, backImage );

		levelTiles	 	= currentLevel.levelTiles;
		
		sectionBounds 	= currentLevel.levelBounds;

		eventTable	 	= currentLevel.levelEvents;

		return true;
	}
	/**
	 * offset + 3 must be inside arr. Bytes are read big-endian.
	 */
	private static int readIntAt( byte[] arr, int offset ){
		return bytesToInt( arr[ offset + 0 ], arr[ offset + 1 ], arr[ offset + 2 ], arr[ offset + 3 ] );
	}	
	// big-endian: b0 is the most significant byte
	private static int bytesToInt( byte b0, byte b1, byte b2, byte b3 ){
		int value = 0;
		int part;
		// Masking with 0xFF keeps only the byte's 8 bits, so sign extension never spills into
		// higher bits. For example, bytes 0x00,0x00,0x01,0x2C give 300.
		part = b3; if( part < 0 ) part |= 0x80;
		value |= (part & 0xFF) << 0;
		part = b2; if( part < 0 ) part |= 0x80;
		value |= (part & 0xFF) << 8;
		part = b1; if( part < 0 ) part |= 0x80;
		value |= (part & 0xFF) << 16;
		part = b0; if( part < 0 ) part |= 0x80;
		value |= (part & 0xFF) << 24;
		
		return value;
	}
	/**
	 * Big-endian, the inverse of readIntAt.
	 */
	private static void writeIntAt( byte[] arr, int offset, int value ){
		arr[ offset + 3 ] = (byte)(  value	   & 0xFF );
		arr[ offset + 2 ] = (byte)( (value>>8) & 0xFF );
		arr[ offset + 1 ] = (byte)( (value>>16) & 0xFF );
		arr[ offset + 0 ] = (byte)( (value>>24) & 0xFF );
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
	        src.close();
	        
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
	            // and spans 4 + chunkLength bytes. The value is never read: the PLTE branch
	            // recomputes it after recolouring.
	            curCrc = ~updateCrc( 0xFFFFFFFF, fileBuffer, blockOffset - 4, 4 + chunkLength );

	            switch( chunkType ){
	            case 1229278788: // "IEND"
	            	atEnd = true; blockOffset += chunkLength; break;
	            case 1347179589: // "PLTE"
	            	int n = chunkLength / 3;
	            	for( int entryIndex = 0; entryIndex < n; entryIndex++ ){
	            		// load current rgb value stored as 3 bytes 
	            		int rgb = 
	            			(fileBuffer[ blockOffset + 0 ] & 0xFF) << 16 |
	            			(fileBuffer[ blockOffset + 1 ] & 0xFF) << 8  |
	            			(fileBuffer[ blockOffset + 2 ] & 0xFF) << 0    ;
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
	        return Image.createImage( new ByteArrayInputStream( fileBuffer ) );
	    	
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
				newPaletteColors[colorId], 
				oldPaletteColors[colorId]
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

			// The cache is keyed by colour set. spriteColorIds starts at -2 so that no colorId, not
			// even -1 (unrecoloured), matches before the first load.
			if( spriteColorIds[slot] != colorId ){

				imgMirrored = img = null;
				spriteImages[slot][0] = spriteImages[slot][1] = null;
				spriteColorIds[slot] = colorId;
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
		// Indices 0, 1, 2 and 10 share backImage, and 3, 8 and 9 share screenImage. Loading one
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
				screenImage = img;
				break;
				
			case 6:
				imageLoaded [ 6 ] = true ;
				hudImage = img;
				break;
				
			case 7:
				imageLoaded [ 7 ] = true ;
				portraitImage = img;
				break;
				
			case 8:
				imageLoaded [ 8 ] = true ;
				imageLoaded [ 9 ] = false ;
				imageLoaded [ 3 ] = false ;
				screenImage = img;
				break;
				
			case 9:
				imageLoaded [ 9 ] = true ;
				imageLoaded [ 3 ] = false ;
				imageLoaded [ 8 ] = false ;
				screenImage = img;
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
				cursorImage = img;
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
				img = screenImage;
				break;
			case 6:
				img = hudImage;
				break;
			case 7:
				img = portraitImage;
				break;
			case 11:
				img = cursorImage;
				break;
			default:
				break;
			}
			
		}
		return img;
	}

	public static void resetView() {
		cameraX 				= 0;
		baseY  				= 0;
		viewHeight  			= bufferHeight;
		viewWidth  			= 160;
		mapWidth  		= ( 16 );
		mapHeight 			= bufferHeight / 10;

	}

	public static void drawProgress( int doneSteps, int totalSteps ) {
		
		fillScreen(0x000000);
		

		setColor( 0xffffff );
		
		// Draw bar frame
		drawRectangle( 69, 153, 102, 15 );
		
		// Draw Progress bar
		setColor( 0xff0000 );
		
		// The inner width is 0..100 px inside the 102-px frame. For example, 3 of 4 chunks gives
		// 75. totalSteps must be non-zero.
		fillRectangle( 70, 154, doneSteps * 100 / totalSteps, 13 );
		
		if(languageChosen && strings != null && strings[0] != null){
			setColor( 0xffffff );
			drawTextAligned( 120, 290, strings[0], Graphics.TOP | Graphics.HCENTER );
		}
		

	}


	public static boolean readSaveRecord() {
	    RecordStore rms = null;
	    try{
	    	rms = RecordStore.openRecordStore( "ddsav", false );
	    	
	    	boolean ret = false;
	    	
	    	if( rms == null ) return ret;
	    	if( rms.getNumRecords() == 0 ) return ret;
	    	// The record must be exactly 68 bytes, 17 ints of 4 bytes each. Any other size leaves
	    	// settings unchanged.
	    	if( rms.getRecord( 1, saveBuffer, 0 ) != 68 ) return ret;
	    	
	    	// values are stored little-endian
	    	for( int j = 0; j < 17; j++ )
	    		settings[ j ] = bytesToInt( 
	    		saveBuffer[ j * 4 + 3 ], saveBuffer[ j * 4 + 2 ], saveBuffer[ j * 4 + 1 ], saveBuffer[ j * 4 + 0 ] 
	    		);
	    	        	
	    	return true;
	    	
	    	}catch( Exception e ){ }
	    // The store is closed on every return, the early ones included.
	    finally { try{ if( rms != null ) rms.closeRecordStore(); }catch( Exception e ){ } }
	        return false;
	}

	public static boolean writeSaveRecord() {
		if ( !frameRanSinceSave ) return false;
	    
		settings[ 3 ] = soundEnabled ? 1 : 0; settings[ 2 ] = soundOption;
		

		RecordStore rms = null;
		try {
	        	rms = RecordStore.openRecordStore( "ddsav", true );
	        	if( rms == null ) return false;

	        for( int j = 0; j < 17; j++ ){
	        	int pack = settings[ j ];
	        	// Values are stored little-endian, matching the reversed read in readSaveRecord.
	        	saveBuffer[ j * 4 + 0 ] = (byte)(pack >> 0) ;
	        	saveBuffer[ j * 4 + 1 ] = (byte)(pack >> 8);
	        	saveBuffer[ j * 4 + 2 ] = (byte)(pack >> 16);
	        	saveBuffer[ j * 4 + 3 ] = (byte)(pack >> 24);
	        }
	        
	        // A new store gets record ID 1 from addRecord, so the following setRecord always
	        // targets an existing record.
	        if( rms.getNumRecords() == 0 )
				rms.addRecord( saveBuffer, 0, 68 );
	        rms.setRecord( 1, saveBuffer, 0, 68 );
				
			
	        } catch (Exception e) { 
	        	return false;
	        }
	        // The store is closed on the error path too.
	        finally { try{ if( rms != null ) rms.closeRecordStore(); }catch( Exception e ){ } }
	    // frameRanSinceSave is cleared only after a successful write. After a failure the next call
	    // tries again.
	    frameRanSinceSave = false;
		return true;
	}

	public static void storeProgress() {
		int stored = stageIndex;
		
		// Passing the stage checkpoint adds 3 to the stored stage. For example, stageIndex 1 is
		// stored as 4, and restoreProgress maps it back with % 3.
		if( settings[6] == stageIndex && cameraX > checkpoints[stageIndex][0] ) stored += 3;
		
		settings[ 6 ] = stored;
		settings[ 7 ] = fighter;
		settings[ 8 ] = continuesLeft;
		settings[ 9 ] = lives;
	}

	private static void saveCheckpoint(){
		// This test matches storeProgress's own check, so the saved value is stageIndex + 3.
		if( 	settings[ 6 ] == stageIndex &&
        		cameraX > checkpoints[ stageIndex ][ 0 ] ){
        		
			storeProgress();
			writeSaveRecord();
        }
	}
	
	public static void restoreProgress() {
		stageIndex = settings[ 6 ];
		if( stageIndex >= 3 ) stageIndex = settings[ 6 ] % 3;
		stageIndex = clamp( 0, stageIndex, 2 );
		fighter  		= (byte)settings[ 7 ];
		continuesLeft  				= (byte)settings[ 8 ];
		lives  				= (byte)settings[ 9 ];
	}
	
	
	public static final int absInt( int i ){
		// Integer.MIN_VALUE stays negative, because its negation overflows.
		if( i < 0 ) i = -i;
		return i;
	}


    public static void addSprite(int layer, CacheNode node) {
        // At most 16 nodes per layer are queued, and the test reads bit 2 as left by the previous
        // call, so a blinking node is queued only on every other call.
        if (layerSpriteCounts[layer] < 16 && (node.statusFlags & 2) == 0) {
            layerSprites[layer][layerSpriteCounts[layer]] = node;
            layerSpriteCounts[layer]++;
        }
        if (node.heldActor != null) {
            if (node.frameIndex < 0) {
                node.heldActor.statusFlags |= 2;
            } else {
                int[] pieces = carryOffsets[node.actorType][node.carryType][node.frameIndex];
                int zOffset = pieces[0];
                int xOffset = pieces[1];
                int yOffset = pieces[2];
                int heldBox = pieces[3];
                if (heldBox < 0 || (node.statusFlags & 2) != 0) {
                    node.heldActor.statusFlags |= 2;
                } else {
                    node.heldActor.facing = node.facing;
                    node.heldActor.boxIndex0 = heldBox;
                    node.heldActor.boxIndex1 = -1;
                    node.heldActor.boxIndex2 = -1;
                    if (node.facing != 0) {
                        xOffset = -xOffset;
                    }
                    GameScreen.setX(node.heldActor, node.posX + xOffset);
                    GameScreen.setY(node.heldActor, node.posY + yOffset);
                    // The first piece is subtracted from the fixed-point z without a shift, so it
                    // is in 16.16 units while the other two are whole pixels.
                    GameScreen.setZFixed(node.heldActor, node.posZFixed - zOffset);
                }
            }
        }
        // blinking nodes toggle their hidden bit every frame
        if ((node.animFlags & 0x20) != 0) {
            // Toggling here rather than at the top keeps this call's queueing decision, which
            // already used the old value of bit 2.
            node.statusFlags ^= 2;
        } else {
            node.statusFlags &= ~2;
        }
    }

    public static void drawSprites(int ox) {
        // Any exception is swallowed and ends drawing for the rest of this frame's nodes.
        try {
            GameScreen.saveClip();
            int h;
            int w;
            // sort layer 2 so that the node with the largest fixed-point z comes first
            for (int i = 0; i < layerSpriteCounts[2] - 1; ++i) {
                h = i;
                for (w = i + 1; w < layerSpriteCounts[2]; ++w) {
                    // Ties keep the earlier node in place, so equal depths cause no swap.
                    if (layerSprites[2][h].posZFixed >= layerSprites[2][w].posZFixed) continue;
                    h = w;
                }
                if (i == h) continue;
                CacheNode tmpd = layerSprites[2][i];
                layerSprites[2][i] = layerSprites[2][h];
                layerSprites[2][h] = tmpd;
            }
            // cameraX 137 gives column 13 and a 7-pixel offset into that cell, which fillMask adds
            // so its dirty cells line up with the scrolled tiles.
            int columnIndex = cameraX / 10;
            int scrollBase = cameraX % 10;
            TileScroller.cameraColumn = columnIndex;
            Image img = null;
            int anchor = Graphics.TOP | Graphics.LEFT;
            for (int depth = 0; depth < 4; ++depth) {
                for (w = 0; w < layerSpriteCounts[depth]; ++w) {
                    CacheNode node = layerSprites[depth][w];
                    h = ox + (node.posX - cameraX);
                    int scr_y = node.posY - node.posZ + baseY - (floorY - bufferHeight);
                    // Layer 0 is placed in screen space, ignoring the camera and the vertical base
                    // offsets.
                    if (depth == 0) {
                        h = ox + node.posX;
                        scr_y = node.posY - node.posZ;
                    }
                    int mirror = node.facing != 0 ? 1 : 0;
                    int spriteId = node.actorType;
                    img = null;
                    if (spriteImages[spriteId] != null) {
                        img = spriteImages[spriteId][mirror != 0 ? 1 : 0];
                    }
                    int width = 0;
                    if (img != null) {
                        width = img.getWidth();
                    }
                    for (int bi = 0; bi < 3; ++bi) {
                        int boxIndex = bi == 0 ? node.boxIndex0 : (bi == 1 ? node.boxIndex1 : node.boxIndex2);
                        if (boxIndex < 0) continue;
                        spritePiece = GameScreen.spritePieces[node.actorType][boxIndex];
                        // Mirrored images are read from the opposite side: image width 100, box x
                        // 10, box width 20 gives source x 70.
                        int srcX = mirror != 0 ? width - (spritePiece[0] + spritePiece[2]) : spritePiece[0];
                        int drawX = mirror != 0 ? h - spritePiece[2] + spritePiece[4] : h - spritePiece[4];
                        int drawY = scr_y - spritePiece[5];
                        GameScreen.fillMask(drawX, drawY, spritePiece[2], spritePiece[3], scrollBase);
                        if (img == null) {
                            GameScreen.graphics.setColor(0xFFFF00);
                            GameScreen.graphics.drawRect(drawX, drawY, spritePiece[2] - 1, spritePiece[3] - 1);
                            continue;
                        }
                        if (img != null) {
                            GameScreen.drawClippedImage(img, srcX, spritePiece[1], spritePiece[2], spritePiece[3], 0, drawX, drawY, anchor);
                            continue;
                        }
                        GameScreen.graphics.setColor(0xFFFF00);
                        GameScreen.graphics.drawRect(drawX, drawY, spritePiece[2] - 1, spritePiece[3] - 1);
                    }
                    GameScreen.restoreClip();
                    if ((node.attributes & 0x10) == 0 || depth == 0) continue;
                    // health bar above the sprite
                    GameScreen.setColor(0xFF0000);
                    GameScreen.fillRectangle(h - 11, scr_y - 55, 22, 4);
                    if (node.health > 0) {
                        GameScreen.setColor(0xFFFF00);
                        // The yellow bar is 20 pixels when health equals the sprite's
                        // actorMaxHealth entry.
                        GameScreen.fillRectangle(h - 10, scr_y - 54, node.health * 20 / actorMaxHealth[node.actorType], 2);
                    }
                    GameScreen.fillMask(h - 11, scr_y - 55, 22, 4, scrollBase);
                }
            }
        }
        catch (Exception e) {
            // drawing errors are ignored
        }
    }

    private static final void fillMask(int x, int y, int w, int h, int offset) {
        int worldY = y + (floorY - bufferHeight);
        // Rows are counted upward from floorY in 10-pixel steps, so the top edge yields the larger
        // row and the loop walks down to the bottom edge's row.
        int startRow = worldY <= floorY ? (floorY - worldY) / 10 : 0;
        int endRow = worldY + h <= floorY ? (floorY - (worldY + h)) / 10 : 0;
        // Only rows 0 to 13 exist; a box entirely above them collapses to row 13.
        if (startRow > 13) {
            startRow = 13;
        }
        if (endRow > 13) {
            endRow = 13;
        }
        int col = (x + offset) / 10;
        // Counts the 10-pixel cells the span touches after scrolling; x 25, w 20, offset 7 gives
        // col 3 and cellCount 3, cells 3 to 5.
        int cellCount = (x + w + offset - col * 10 + 9) / 10;
        int cellMask = bitMasks[cellCount];
        // A negative column shifts right, dropping the cells left of column 0.
        cellMask = col < 0 ? cellMask >> -col : cellMask << col;
        // mark the covered 10-pixel cells as dirty, row by row
        for (int j = startRow; j >= endRow; --j) {
            TileScroller.columnDirty[j] = TileScroller.columnDirty[j] | cellMask;
        }
    }

    public static void drawFrame() {
        GameScreen.setClip(0, 0 + (1 + floorY - (viewHeight - croppedRows)), viewWidth, viewHeight - croppedRows);
        GameScreen.updateCamera();
        backBuffer.setClip(0, 0, 160, 140);
        GameScreen.setClip(0, 0 + (floorY - (viewHeight - croppedRows)), viewWidth, viewHeight - croppedRows);
        // sprites are drawn into the back buffer
        Graphics savedGraphics = graphics;
        graphics = backBuffer;
        GameScreen.drawSprites(0);
        graphics = savedGraphics;
        GameScreen.resetClip();
        GameScreen.drawScaledView();
        GameScreen.drawLetterbox(0, 0, 240, 320);
        GameScreen.awardExtraLives();
        GameScreen.drawHud(240, topBarHeight, fighterMaxHealth[fighter]);
        GameScreen.saveCheckpoint();
        int buttons = 8;
        int pageKey = currentState.key;
        // 3 shows strings[3] left and strings[4] right, 1 only strings[3], 8 strings[5] on the
        // left.
        if (pageKey == 70 || pageKey == 84) {
            buttons = 3;
        } else if (pageKey == 69) {
            buttons = 1;
        }
        GameScreen.drawSoftKeys(buttons, true);
    }

    public static int addHighScore(int newScore) {
        int rank = -1;
        for (int i = 0; i < 5; ++i) {
            // Equal scores stay ahead of the new one; slots 10 to 14 of settings hold the five
            // best in descending order.
            if (settings[10 + i] >= newScore) continue;
            // The fifth entry is dropped: table 500, 400, 300, 200, 100 with 350 becomes 500, 400,
            // 350, 300, 200 and 2 is returned.
            for (int j = 4; j > i; --j) {
                GameScreen.settings[10 + j] = GameScreen.settings[10 + j - 1];
            }
            GameScreen.settings[10 + i] = newScore;
            rank = i;
            break;
        }
        // Rank 0 to 4, or -1 when the score does not place.
        return rank;
    }

    public static void updateTimers() {
        CacheNode player = playerActor;
        if ((flags & 2) != 0) {
            return;
        }
        timeLeft--;
        // Only the step that lands exactly on zero ends the timer; flag bit 2 then stops every
        // later call.
        if (timeLeft == 0) {
            flags |= 2;
            player.animState = 34;
            actionDispatcher.setKey(32, playerActor);
            // The lost amount moves to lostHealth, which the HUD meter shows in red and drains by
            // one per frame.
            player.lostHealth = player.health;
            player.health = 0;
            if (player.heldActor != null) {
                if (player.carryType == 2) {
                    if (player.facing != 0) {
                        GameScreen.setVelocityX(player.heldActor, -6);
                    } else {
                        GameScreen.setVelocityX(player.heldActor, 6);
                    }
                    GameScreen.setMotionY(player.heldActor, -458752, 237568);
                    player.heldActor.step = 0;
                    player.heldActor.param = 0;
                    actionDispatcher.setKey(44, player.heldActor);
                    player.heldActor.animState = 0;
                } else {
                    player.heldActor.animFlags = 0;
                    if (player.carryType == 3) {
                        player.heldActor.step = 6;
                    } else {
                        player.heldActor.step = 0;
                    }
                    if (player.facing != 0) {
                        GameScreen.setVelocityXFixed(player.heldActor, -131072);
                    } else {
                        GameScreen.setVelocityXFixed(player.heldActor, 131072);
                    }
                    GameScreen.setMotionY(player.heldActor, -262144, 262144);
                    actionDispatcher.setKey(43, player.heldActor);
                }
                // Clearing the link stops addSprite from repositioning the released actor.
                player.heldActor = null;
                player.carryType = -1;
            }
            if (player.grabTarget != null) {
                // Bit 0x400 is tested before the mask below clears it along with bits 0x10, 0x08
                // and 0x04.
                if ((player.grabTarget.statusFlags & 0x400) != 0) {
                    player.grabTarget.animState = 9;
                    actionDispatcher.setKey(6, player.grabTarget);
                    GameScreen.stepAnimation(true, player.grabTarget);
                }
                player.grabTarget.statusFlags &= ~0x41c;
                player.grabTarget = null;
            }
        }
    }

    public static void drawLetterbox(int x, int y, int w, int h) {
        int left = 0;
        int right = 240;
        GameScreen.setColor(0);
        if (x > 0) {
            GameScreen.fillRectangle(left, 0, x, 320);
        }
        // Called with 0, 0, 240, 320 every test fails and nothing is filled; side bars are full
        // height, so corners may be painted twice.
        if (x + w < right) {
            GameScreen.fillRectangle(x + w, 0, right - (x + w), 320);
        }
        if (y > 0) {
            GameScreen.fillRectangle(left, 0, right, y);
        }
        if (y + h < 320) {
            GameScreen.fillRectangle(left, y + h, right, 320 - (y + h));
        }
    }

    public static void awardExtraLives() {
        // Capped at eight digits, the most the HUD draws.
        if (score > 99999999) {
            score = 99999999;
        }
        // One step for first reaching 20000, then one per 50000 boundary crossed, capped at 9 so
        // it fits one HUD digit; a jump over several boundaries in one call still adds one.
        if (lastCheckedScore < 20000 && score >= 20000) {
            lives = (byte)(lives + 1);
            if (lives > 9) {
                lives = 9;
            }
        } else if (score / 50000 > lastCheckedScore / 50000) {
            lives = (byte)(lives + 1);
            if (lives > 9) {
                lives = 9;
            }
        }
        lastCheckedScore = score;
    }

    public static void updateDamageLevel() {
        damageLevel = baseDamageLevels[settings[1]];
        // One extra step per 30000 points: a base of 3 with score 95000 gives 6, capped at 7.
        damageLevel = (byte)(damageLevel + score / 30000);
        if (damageLevel > 7) {
            damageLevel = 7;
        }
    }

    public static void updateCamera() {
        int leftBound;
        int rightBound;
        CacheNode goSign;
        int viewColumns = viewWidth / tileSize;
        int viewRows = viewHeight / tileSize;
        if (viewWidth % tileSize != 0) {
            ++viewColumns;
        }
        if (viewHeight % tileSize != 0) {
            ++viewRows;
        }
        int startCameraX = cameraX;
        // keep the player at least 60 pixels away from either edge of the view
        int followLimit = viewWidth - 60;
        if (cameraX + followLimit < playerActor.posX) {
            cameraX += playerActor.posX - (cameraX + followLimit);
        }
        if (cameraX + 60 > playerActor.posX) {
            cameraX -= cameraX + 60 - playerActor.posX;
        }
        if (sectionIndex < 0) {
            leftBound = startCameraX;
            rightBound = mapWidth * tileSize;
        } else {
            if ((flags & 1) != 0) {
                flags &= ~1;
                timeLeft += waveTimeBonus << 4;
                // Each second of waveTimeBonus adds 16 ticks, one displayed second since drawHud
                // shows timeLeft >> 4, and the total is capped at 1440 ticks, shown as 90.
                timeLeft = timeLeft > 1440 ? 1440 : timeLeft;
                // A row whose first entry is negative is the last one: the index stays on it
                // instead of stepping past the end of sectionBounds.
                if (sectionBounds[sectionIndex][0] >= 0) {
                    sectionIndex = sectionIndex + 1;
                }
                goSign = actionDispatcher.allocate(39, 5);
                if (goSign != null) {
                    goSign.layer = 0;
                    goSign.animState = 1;
                    GameScreen.setPosition(goSign, 100, 46, 0);
                    goSign.targetIndex = -1;
                    goSign.group = 3;
                    goSign.actorType = 7;
                    livesManager.controlFlags |= 8;
                }
                GameScreen.updateDamageLevel();
            }
            // Unless the current section row's trigger has been passed, the left bound is the
            // camera position from the start of this call, so the camera can follow the player
            // right but never scrolls back left.
            if (startCameraX < sectionBounds[sectionIndex][0] && cameraX + viewWidth < sectionBounds[sectionIndex][2]) {
                leftBound = startCameraX;
                rightBound = mapWidth * tileSize;
            } else {
                leftBound = sectionBounds[sectionIndex][1];
                if (leftBound < 0) {
                    leftBound = startCameraX;
                }
                rightBound = sectionBounds[sectionIndex][2];
                if (rightBound < 0) {
                    rightBound = mapWidth * tileSize;
                }
            }
        }
        if (leftBound > cameraX) {
            cameraX = leftBound;
        }
        if (rightBound < cameraX + viewWidth) {
            cameraX = rightBound - viewWidth;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        // The level clamps run last, so they win over any section bound that would show past the
        // level edges.
        if (cameraX >= mapWidth * tileSize - viewWidth) {
            cameraX = mapWidth * tileSize - viewWidth;
        }
        currentLevel.paint(cameraX, backBuffer, 0, 0);
    }

    public static void showTitle() {
        GameScreen.drawTitleScreen(3);
    }

    public static void drawTitleScreen(int buttons) {
        GameScreen.fillScreen(0);
        GameScreen.setClip(0, 0, 240, 320);
        // Subtraction binds before the shift, so the image is centred: width 200 gives x 20.
        GameScreen.drawSprite(screenImage, 240 - logoRect[2] >> 1, 4, logoRect);
        GameScreen.drawSoftKeys(buttons, true);
    }

    public static void drawSoftKeys(int buttons, boolean clear) {
        if ((buttons & 4) != 0) {
            int[] rect = cornerSpriteRect;
            GameScreen.drawSprite(screenImage, 240 - rect[2] - 4, 320 - rect[3] - 4, cornerSpriteRect);
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, 320 - bottomBarHeight, 240 - (rect[2] + 4), bottomBarHeight);
        } else if (clear) {
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, 320 - bottomBarHeight, 240, bottomBarHeight);
        }
        int labelY = 320 - bottomBarHeight;
        int margin = 12;
        GameScreen.setColor(0xE38521);
        // right soft key label
        int labelIndex = -1;
        if ((buttons & 2) != 0) {
            labelIndex = 1;
        }
        if ((buttons & 0x10) != 0) {
            labelIndex = 3;
        }
        if (labelIndex != -1) {
            // The highest set bit picks the label.
            GameScreen.drawTextAligned(240 - margin, labelY, strings[3 + labelIndex], Graphics.TOP | Graphics.RIGHT);
        }
        // left soft key label
        labelIndex = -1;
        if ((buttons & 1) != 0) {
            labelIndex = 0;
        }
        if ((buttons & 8) != 0) {
            labelIndex = 2;
        }
        if ((buttons & 0x20) != 0) {
            labelIndex = 4;
        }
        if ((buttons & 0x40) != 0) {
            labelIndex = 5;
        }
        if (labelIndex != -1) {
            GameScreen.drawTextAligned(margin, labelY, strings[3 + labelIndex], Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawHud(int w, int h, int maxHealth) {
        int xSlot = 0;
        int ySlot = 0;
        int divisor = 1;
        // With dirty every item is redrawn; otherwise only values that changed are repainted.
        if (currentState.dirty) {
            GameScreen.setColor(0);
            GameScreen.fillRectangle(0, 0, w, h);
        }
        if (currentState.dirty) {
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[32]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot + 1], w), GameScreen.scaleY(hudItemY[ySlot + 1], h), hudFrames[33]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot + 2], w), GameScreen.scaleY(hudItemY[ySlot + 2], h), hudFrames[20 + lives]);
        } else if (lives != shownLives) {
            GameScreen.setColor(0);
            GameScreen.fillRectangle(GameScreen.scaleX(hudItemX[xSlot + 2], w), GameScreen.scaleY(hudItemY[ySlot + 2], h), 5, 9);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot + 2], w), GameScreen.scaleY(hudItemY[ySlot + 2], h), hudFrames[20 + lives]);
        }
        if (lives != shownLives) {
            shownLives = lives;
        }
        xSlot += 3;
        ySlot += 3;
        if (currentState.dirty) {
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[31]);
        }
        ++xSlot;
        ++ySlot;
        // score, least significant digit first
        GameScreen.setColor(0);
        GameScreen.fillRectangle(GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h), 64, 12);
        GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot + 1], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[10 + score % 10]);
        int digitPos = 6;
        // Leading zeros stop the loop but inner zeros are drawn: 1050 draws 0, 5, 0, 1.
        while (digitPos >= 0) {
            divisor *= 10;
            int higherDigits = score / divisor;
            if (higherDigits == 0) break;
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(60 - 4 * digitPos, w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[10 + higherDigits % 10]);
            --digitPos;
        }
        xSlot += 2;
        ++ySlot;
        // remaining time, blinking below ten
        int seconds = timeLeft >> 4;
        int tens = seconds / 10;
        if (currentState.dirty) {
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot - 1], h), hudFrames[30]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[0 + tens]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot + 1], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[0 + seconds % 10]);
        } else if (seconds == shownTime && (seconds >= 10 || (frameCount & 1) == 0)) {
            if (seconds < 10 && (frameCount & 1) == 0) {
                GameScreen.setColor(0xFF00FF);
                GameScreen.fillRectangle(GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h), 15, 25);
                GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[0 + tens]);
                GameScreen.fillRectangle(GameScreen.scaleX(hudItemX[xSlot + 1], w) - hudFrames[0 + seconds % 10][4], GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[0 + seconds % 10][2], 25);
                GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot + 1], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[0 + seconds % 10]);
            }
        } else {
            GameScreen.setColor(0);
            GameScreen.fillRectangle(GameScreen.scaleX(hudItemX[xSlot] + 1, w), GameScreen.scaleY(hudItemY[ySlot], h), 36, 25);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[0 + tens]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(hudItemX[xSlot + 1], w), GameScreen.scaleY(hudItemY[ySlot], h), hudFrames[0 + seconds % 10]);
            shownTime = seconds;
        }
        xSlot += 2;
        ++ySlot;
        if (currentState.dirty) {
            GameScreen.setColor(0xFFFFFF);
            GameScreen.drawRectangle(GameScreen.scaleX(hudItemX[xSlot], w) - 1, GameScreen.scaleY(hudItemY[ySlot], h), 25, 25);
            GameScreen.drawSprite(portraitImage, GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h) + 1, portraitRects[fighter]);
        }
        ++xSlot;
        ++ySlot;
        GameScreen.drawMeter(GameScreen.scaleX(hudItemX[xSlot], w), GameScreen.scaleY(hudItemY[ySlot], h), 100, 12, playerActor.health, playerActor.lostHealth, maxHealth);
        if (playerActor.lostHealth > 0) {
            playerActor.lostHealth--;
        }
        ++ySlot;
        if (comboHits > 1 && comboHits < 5) {
            GameScreen.setColor(0xFFFF00);
            GameScreen.drawText(12, floorY - scaledViewHeight + (12 + croppedRows), new StringBuffer().append(strings[204]).append(digitStrings[comboHits - 1]).toString());
            GameScreen.fillMask(12, floorY - scaledViewHeight + (12 + croppedRows), comboLabelWidth, bottomBarHeight, cameraX % 10);
        }
    }

    public static int scaleX(int percent, int scaledWidth) {
        // Positions are percent from the right edge: width 240 and percent 98 give x 5.
        return scaledWidth - scaledWidth * percent / 100 + (scaledWidth - 240) / 14;
    }

    public static int scaleY(int percent, int scaledHeight) {
        return scaledHeight - scaledHeight * percent / 100 + (scaledHeight - topBarHeight) / 4;
    }

    public static void drawMeter(int x, int y, int backWidth, int h, int value, int lostValue, int maxValue) {
        int valueWidth = 0;
        GameScreen.setColor(0x7F7F7F);
        GameScreen.drawRectangle(x - 1, y, backWidth + 1, h + 5);
        GameScreen.setColor(0xFFFFFF);
        GameScreen.drawRectangle(x, y + 1, backWidth + 1, h + 3);
        GameScreen.setColor(0);
        GameScreen.fillRectangle(x, y + 3, backWidth, h);
        // Values of 1 or 2 blink with frameCount; in the off phase the red part is hidden too, and
        // it starts after the yellow part.
        if (value > 0 && (value > 2 || (frameCount & 1) != 0)) {
            valueWidth = backWidth * value / maxValue;
            GameScreen.setColor(0xFFFF00);
            GameScreen.fillRectangle(x, y + 3, valueWidth, h);
        }
        if (lostValue > 0 && (value > 2 || (frameCount & 1) != 0 || value <= 0)) {
            int lostWidth = backWidth * lostValue / maxValue;
            GameScreen.setColor(0xFF0000);
            GameScreen.fillRectangle(x + valueWidth, y + 3, lostWidth, h);
        }
    }

    // positions are kept both in pixels and in 16.16 fixed point
    public static void moveX(CacheNode node, int dx) {
        int oldX = node.posX;
        node.posX += dx;
        // The sub-pixel fraction is discarded; pixel coordinates must stay within -32768 to 32767
        // for the shift to fit an int.
        node.posXFixed = node.posX << 16;
        GameScreen.clampToWallX(node, oldX);
    }

    public static void moveZ(CacheNode node, int dz) {
        int oldZ = node.posZ;
        node.posZ += dz;
        node.posZFixed = node.posZ << 16;
        GameScreen.clampToWallZ(node, oldZ);
    }

    /**
     * Unlike x and z, y changes report to no hook.
     */
    public static void moveY(CacheNode node, int dy) {
        node.posY += dy;
        node.posYFixed = node.posY << 16;
    }

    public static void stepX(CacheNode node) {
        int oldX = node.posX;
        node.posXFixed += node.velocityX;
        // The arithmetic shift floors, so a fixed value of -0.5 gives pixel -1.
        node.posX = node.posXFixed >> 16;
        GameScreen.clampToWallX(node, oldX);
        // Velocity is applied before acceleration changes it: velocity 1.0 and acceleration -0.25
        // move one pixel, then velocity is 0.75.
        node.velocityX += node.accelerationX;
    }

    public static void stepY(CacheNode node) {
        node.posYFixed += node.velocityY;
        node.posY = node.posYFixed >> 16;
        node.velocityY += node.accelerationY;
    }

    public static void step(CacheNode node) {
        GameScreen.stepX(node);
        GameScreen.stepY(node);
    }

    public static void stepZ(CacheNode node) {
        int oldZ = node.posZ;
        node.posZFixed += node.velocityZ;
        node.posZ = node.posZFixed >> 16;
        GameScreen.clampToWallZ(node, oldZ);
        node.velocityZ += node.accelerationZ;
    }

    public static void setPosition(CacheNode node, int x, int y, int z) {
        GameScreen.setX(node, x);
        GameScreen.setY(node, y);
        GameScreen.setZ(node, z);
    }

    public static void setX(CacheNode node, int x) {
        node.posX = x;
        node.posXFixed = x << 16;
    }

    public static void setY(CacheNode node, int y) {
        node.posY = y;
        node.posYFixed = y << 16;
    }

    public static void setZ(CacheNode node, int z) {
        node.posZ = z;
        node.posZFixed = z << 16;
    }

    public static void setPositionFixed(CacheNode node, int x, int y, int z) {
        GameScreen.setXFixed(node, x);
        GameScreen.setYFixed(node, y);
        GameScreen.setZFixed(node, z);
    }

    public static void setXFixed(CacheNode node, int x) {
        node.posXFixed = x;
        node.posX = x >> 16;
    }

    public static void setYFixed(CacheNode node, int y) {
        node.posYFixed = y;
        node.posY = y >> 16;
    }

    public static void setZFixed(CacheNode node, int z) {
        node.posZFixed = z;
        node.posZ = z >> 16;
    }

    public static void snapToGround(CacheNode node) {
        int column = node.posX / tileSize;
        int row = node.posZ / tileSize;
        // Division truncates toward zero, so positions down to -(tileSize - 1) still map to column
        // or row 0; outside the 6 rows and mapWidth columns y is left unchanged.
        if (column >= 0 && row >= 0) {
            if (column < mapWidth && row < 6) {
                GameScreen.setY(node, floorY - levelTiles[column][row][1]);
            }
        }
    }

    public static void setVelocityX(CacheNode node, int v) {
        // Whole pixels per step, with any acceleration cleared.
        node.velocityX = v << 16;
        node.accelerationX = 0;
    }

    public static void setVelocityY(CacheNode node, int v) {
        node.velocityY = v << 16;
        node.accelerationY = 0;
    }


    public static void setMotion(CacheNode node, int velocityX, int velocityY,
        int velocityZ, int accelerationX, int accelerationY, int accelerationZ){
		node.velocityX = velocityX;
		node.accelerationX = accelerationX;
		node.velocityY = velocityY;
		node.accelerationY = accelerationY;
		node.velocityZ = velocityZ;
		node.accelerationZ = accelerationZ;
	}

	public static void setMotion(CacheNode node, int velocityX,
			int velocityY, int velocityZ, int accelerationX, int accelerationY) {
		// Z acceleration is set to zero.
		setMotion(node, velocityX, velocityY, velocityZ, accelerationX,
				accelerationY, 0);
	}

	public static void setMotionX(CacheNode node, int velocityX, int accelerationX) {
        node.velocityX = velocityX;
        node.accelerationX = accelerationX;
    }

    public static void setVelocityXFixed(CacheNode node, int velocityX) {
        node.velocityX = velocityX;
        node.accelerationX = 0;
    }
    public static void setMotionY(CacheNode node, int velocityY, int accelerationY){
        node.velocityY = velocityY;
        node.accelerationY = accelerationY;
    }

    public static void setVelocityYFixed(CacheNode node, int velocityY){
        node.velocityY = velocityY;
        node.accelerationY = 0;
    }
    public static void setVelocityZFixed(CacheNode node, int velocityZ){
        node.velocityZ = velocityZ;
        node.accelerationZ = 0;
    }

    // Runs the node's animation script: -2 jumps, -3/-4/-7/-5 load parameters, >= 0 is a frame, -1 ends it
    public static void stepAnimation(boolean countWait, CacheNode node) {
        if ((node.hitBy != null) && (node.hitBy.animState != node.hitByState)) {
            node.hitBy = null;
            node.hitByState = -1;
        }
        // Bit 0x40 is cleared on every step, and the wall clamps set it again when they push the
        // node back, so it only reflects the latest movement.
        node.statusFlags &= -65;
        // A change of state restarts the script at position 0 and runs it at once, without waiting
        // for the old frame's delay to expire.
        if (node.animState != node.lastAnimState) {
            node.lastAnimState = node.animState;
            node.animPos = 0;
            node.animFlags = 0;
        } else if ((node.animFlags & 0x1) != 0) {
            return;
        } else {
            // A frame with wait op stays for op+1 counted calls. With op = 2 the counter goes 1, 0,
            // then -1, and only then does the script advance. Calls with countWait false hold
            // the frame without counting.
            if (countWait) {
                node.animWait -= 1;
            }
            if (node.animWait >= 0) {
                return;
            }
        }
        int kind = node.actorType;
        int animState = node.animState;
        int pos = node.animPos;
        // The script for a state starts at animStateStarts[kind][animState], and animPos is an
        // offset from that start, so a jump target or a frame position is relative to the state,
        // not to the whole kind's data.
        int op = animFrameData[kind][animStateStarts[kind][node.animState] + node.animPos];
        // The opcodes are tested once each in this fixed order (-2, -3, -4, -7, -5, then a frame),
        // so within one step a record can only follow the ones before it in this list. The sizes
        // are 2, 7, 8, 2 and 4 ints, and a frame record takes 6.
        if (op == -2) {
            pos = animFrameData[kind][(animStateStarts[kind][animState] + pos + 1)];
            op = animFrameData[kind][(animStateStarts[kind][animState] + pos)];
        }
        if (op == -3) {
            node.leftSpan = animFrameData[kind][(animStateStarts[kind][animState] + pos + 1)];
            node.topSpan = animFrameData[kind][(animStateStarts[kind][animState] + pos + 2)];
            node.widthSpan = animFrameData[kind][(animStateStarts[kind][animState] + pos + 3)];
            node.heightSpan = animFrameData[kind][(animStateStarts[kind][animState] + pos + 4)];
            node.backSpan = animFrameData[kind][(animStateStarts[kind][animState] + pos + 5)];
            node.depthSpan = animFrameData[kind][(animStateStarts[kind][animState] + pos + 6)];
            pos += 7;
            op = animFrameData[kind][(animStateStarts[kind][animState] + pos)];
        }
        if (op == -4){
			node.leftReach = animFrameData[kind][(animStateStarts[kind][animState] + pos + 1)];
			node.topReach = animFrameData[kind][(animStateStarts[kind][animState] + pos + 2)];
			node.widthReach = animFrameData[kind][(animStateStarts[kind][animState] + pos + 3)];
			node.heightReach = animFrameData[kind][(animStateStarts[kind][animState] + pos + 4)];
			node.backReach = animFrameData[kind][(animStateStarts[kind][animState] + pos + 5)];
			node.depthReach = animFrameData[kind][(animStateStarts[kind][animState] + pos + 6)];
			node.reactionIndex = animFrameData[kind][(animStateStarts[kind][animState] + pos + 7)];
			pos += 8;
			op = animFrameData[kind][(animStateStarts[kind][animState] + pos)];
		}
        if (op == -7){
            node.attackIndex = animFrameData[kind][(animStateStarts[kind][animState] + pos + 1)];
			pos += 2;
			op = animFrameData[kind][(animStateStarts[kind][animState] + pos)];
		}
        if (op == -5){
			int dx = animFrameData[kind][(animStateStarts[kind][animState] + pos + 1)];
			// Facing 1 is the negative X direction, so the scripted X impulse is mirrored for a
			// node facing that way.
			if (node.facing != 0) dx = -dx;
			moveX(node, dx);
			moveY(node, animFrameData[kind][(animStateStarts[kind][animState] + pos + 2)]);
			moveZ(node, animFrameData[kind][(animStateStarts[kind][animState] + pos + 3)]);
			pos += 4;
			op = animFrameData[kind][(animStateStarts[kind][animState] + pos)];
		}
        if (op >= 0){
            node.animWait = op;
			node.animFlags = animFrameData[kind][(animStateStarts[kind][animState] + pos + 1)];
			node.boxIndex0 = animFrameData[kind][(animStateStarts[kind][animState] + pos + 2)];
			node.boxIndex1 = animFrameData[kind][(animStateStarts[kind][animState] + pos + 3)];
			node.boxIndex2 = animFrameData[kind][(animStateStarts[kind][animState] + pos + 4)];
			node.frameIndex = animFrameData[kind][(animStateStarts[kind][animState] + pos + 5)];
			pos += 6;
			node.animPos = pos;
			return;
        }
        // The end marker sets animFlags bit 1. Later calls then return early until animState
        // changes.
        if (op == -1) {
            node.animFlags |= 1;
            pos += 1;
	    }
	    node.animPos = pos;
    }

    public static void queueVictim(CacheNode node){
        // While bit 0x80 is set, invulnerableTicks counts down. At zero, bits 0x80 and 0x800 are
        // cleared together.
        if ((node.statusFlags & 0x80) != 0){
            if (node.invulnerableTicks > 0) {
				node.invulnerableTicks -= 1;
			} else {
				node.statusFlags &= ~0x880;
			}
        } else if((victimCount < 16) && ((node.animFlags & 8) != 0)) {
            victims[victimCount] = node;
            victimCount += 1;
        }
    }
    public static void queueAttacker(CacheNode node){
        if ((attackerCount < 16) && ((node.animFlags & 4) != 0)) {
            attackers[attackerCount] = node;
            attackerCount += 1;
        }
    }
    public static void addPending(int animState, int pageKey, CacheNode node){
        // The queue holds up to 16 entries. Entries beyond that are not stored.
        if (pendingActionCount < 16) {
			pendingActors[pendingActionCount] = node;
			pendingPages[pendingActionCount] = pageKey;
			pendingStates[pendingActionCount] = animState;
			pendingActionCount += 1;
		}
    }
    /**
     * Empties the per-pass sprite layer, attacker, victim and pending lists, so that they refill
     * from zero.
     */
    public static void clearQueues(){
        for(int i = 0; i < 16; i++) layerSpriteCounts[i] = 0;
        attackerCount = 0;
        victimCount = 0;
        pendingActionCount = 0;
    }
    public static boolean isEnemyAhead(CacheNode node){
        if (((livesManager.controlFlags & 0x1) == 0) && ((stunLatch.controlFlags & 0x1) == 0))
		{
			return false;
		}
		for (int i = 0; i < 6; i++)
		{
			if ((i == 1) || (i == 3) || (i == 4) || (i == 5))
			{
				continue;
			}
			CacheNode other = actionDispatcher.getBucket(i);
			while (other != null)
			{
				if ((other.statusFlags & 0x10) != 0)
				{
					if (node.facing != 0)
					{
						// Ahead means up to 40 px along the facing direction, with the two z
						// (depth) values within 8 of each other. Only buckets 0 and 2 are searched.
						if ((other.posX >= node.posX - 40) && (other.posX <= node.posX) && (other.posZ - 4 <= node.posZ + 4) && (other.posZ + 4 >= node.posZ - 4)) return true;
					} else if ((other.posX <= node.posX + 40) && (other.posX >= node.posX) && (other.posZ - 4 <= node.posZ + 4) && (other.posZ + 4 >= node.posZ - 4)) return true;
				}
				other = other.next;
			}
		}
		return false;
    }
    public static CacheNode findGrabTarget(CacheNode node){
        if (((livesManager.controlFlags & 0x1) == 0) && ((stunLatch.controlFlags & 0x1) == 0))
		{
			return null;
		}
		for (int i = 0; i < 6; i++)
		{
			if ((i == 1) || (i == 3) || (i == 4) || (i == 5))
			{
				continue;
			}
			CacheNode target = actionDispatcher.getBucket(i);
			while (target != null)
			{
				if ((target.statusFlags & 0x10) != 0)
				{
					if (node.facing != 0)
					{
						// Each node must face the other: a grabber facing negative X only takes a
						// target facing 0 that lies up to 20 px on its negative side.
						if (target.facing == 0)
						{
							if ((target.posX >= node.posX - 20) && (target.posX <= node.posX) && (target.posZ - 4 <= node.posZ + 4) && (target.posZ + 4 >= node.posZ - 4) && (target.posY == node.posY))
							{
								// The target is placed 15 px away, then clamped against walls, and
								// the grabber is placed relative to the clamped spot. A wall
								// therefore shifts both nodes rather than letting them overlap.
								int oldX = target.posX;
								setX(target, node.posX - 15);
								clampToWallX(target, oldX);
								setX(node, target.posX + 15);
								target.posY = node.posY;
								target.posYFixed = node.posYFixed;
								target.posZ = node.posZ;
								target.posZFixed = (node.posZFixed + 1);
								return target;
							}
						}
					} else if (target.facing == 1)
					{
						if ((target.posX <= node.posX + 20) && (target.posX >= node.posX) && (target.posZ - 4 <= node.posZ + 4) && (target.posZ + 4 >= node.posZ - 4) && (target.posY == node.posY))
						{
							int oldX = target.posX;
							setX(target, node.posX + 15);
							clampToWallX(target, oldX);
							setX(node, target.posX - 15);
							target.posY = node.posY;
							target.posYFixed = node.posYFixed;
							target.posZ = node.posZ;
							target.posZFixed = (node.posZFixed + 1);
							return target;
						}
					}
				}
				target = target.next;
			}
		}
		return null;
    }
    public static CacheNode findPickup(CacheNode node) {
        if (node.heldActor != null) return null;
        int x = node.posX;
        int z = node.posZ;
        for (CacheNode item = actionDispatcher.getBucket(4); item != null; item = item.next)
        {
            if ((item.statusFlags & 0x100) != 0) continue;
            // pickupMasks[kind] holds one bit per item type that this kind may pick up.
            if ((1 << item.carryType & pickupMasks[node.actorType]) == 0) continue;
            int minX = item.posX + pickupBoxes[item.carryType][0];
            int minZ = item.posZ + pickupBoxes[item.carryType][1];
            int maxX = minX + pickupBoxes[item.carryType][2];
            int maxZ = minZ + pickupBoxes[item.carryType][3];
            // The bounds are strict. An item at x 100 with pickupBoxes offset -8 and width 16 spans
            // 92 to 108, and only x from 93 to 107 picks it up.
            if ((x <= minX) || (x >= maxX) || (z <= minZ) || (z >= maxZ)) continue;
            return item;
        }
        return null;
    }
    public static boolean isNearPlayer(CacheNode node) {
        if (playerActor == null) return false;
        if ((livesManager.controlFlags & 0x2) != 0) return false;
        if ((playerActor.statusFlags & 0x880) != 0) return false;
        if (playerActor.heldActor != null) return false;
        if (playerActor.grabTarget != null) return false;
        int dx = playerActor.posX - node.posX;
        int dz = absInt(playerActor.posZ - node.posZ);
        // The player must be within 23 px on the side the node faces, or at the same x in either
        // case, with a depth (z) gap under 6 and the same height.
        if ((((dx > -24) && (dx < 0) && (node.facing == 1)) || 
            ((dx < 24) && (dx > 0) && (node.facing == 0)) || (dx == 0))
            && (dz < 6) && (node.posY == playerActor.posY)) return true;
        return false;
    }
    /**
     * Only actor type 0 responds. X input is handled before Z input, and right before left. A node
     * carrying kind 2 (carryType 2) never grabs and walks with animation state 0x20. Otherwise it
     * tries a grab first and walks with state 1.
     */
    public static void handleMoveInput(CacheNode node){
        if (node.actorType != 0) return;
        if ((node.inputMask & 0x2) != 0){
            if (node.carryType == 2) {
                if (((node.inputMask & 0x8000) == 0) || (node.facing == 0)) {
                    setVelocityXFixed(node, moveSpeeds[node.actorType][0]);
                    node.animState = 0x20;
                    actionDispatcher.setKey(2, node);
                    stepAnimation(true, node);
                    stepX(node);
                }
                node.facing = 0;
            } else {
                CacheNode target = findGrabTarget(node);
                if ((target != null) && (node.heldActor == null)) {
                    // Grab: the grabber queues action 46 on page 24, and the target action 20 on
                    // page 16. Bits 0x1c are cleared on both, and the target gets 0x400.
                    addPending(46, 24, node);
                    addPending(20, 16, target);
                    node.statusFlags &= ~0x1c;
                    node.actionTicks = 0;
                    target.statusFlags &= ~0x1c;
                    target.statusFlags |= 0x400;
                    target.actionTicks = 0;
                    node.grabTarget = target;
                } else {
                    if (((node.inputMask & 0x8000) == 0) || (node.facing == 0)) {
                        setVelocityXFixed(node, moveSpeeds[node.actorType][0]);
                        node.animState = 1;
                        actionDispatcher.setKey(2, node);
                        stepAnimation(true, node);
                        stepX(node);
                    }
                    node.facing = 0;
                }
            }
        } else if ((node.inputMask & 0x1) != 0) {
            if (node.carryType == 2) {
                if (((node.inputMask & 0x4000) == 0) || (node.facing == 1)) {
                    setVelocityXFixed(node, -moveSpeeds[node.actorType][0]);
                    node.animState = 0x20;
                    actionDispatcher.setKey(2, node);
                    stepAnimation(true, node);
                    stepX(node);
                }
                node.facing = 1;
            } else {
                CacheNode target = findGrabTarget(node);
                if ((target != null) && (node.heldActor == null)) {
                    addPending(46, 24, node);
                    addPending(20, 16, target);
                    node.statusFlags &= ~0x1c;
                    node.actionTicks = 0;
                    target.statusFlags &= ~0x1c;
                    target.statusFlags |= 0x400;
                    target.actionTicks = 0;
                    node.grabTarget = target;
                } else {
                    if (((node.inputMask & 0x4000) == 0) || (node.facing == 1)) {
                        setVelocityXFixed(node, -moveSpeeds[node.actorType][0]);
                        node.animState = 1;
                        actionDispatcher.setKey(2, node);
                        stepAnimation(true, node);
                        stepX(node);
                    }
                    node.facing = 1;
                }
            }
        } else if ((node.inputMask & 0x4) != 0) {
            if (node.carryType == 2) {
                setVelocityZFixed(node, moveSpeeds[node.actorType][1]);
                node.animState = 0x20;
                actionDispatcher.setKey(2, node);
                stepAnimation(true, node);
                stepZ(node);
            } else {
				CacheNode target = findGrabTarget(node);
				if ((target != null) && (node.heldActor == null))
				{
					addPending(46,24,node);
					addPending(20,16,target);
					node.statusFlags &= ~0x1c;
					node.actionTicks = 0;
					target.statusFlags &= ~0x1c;
					target.statusFlags |= 0x400;
					target.actionTicks = 0;
					node.grabTarget = target;
				} else {
					setVelocityZFixed(node, moveSpeeds[node.actorType][1]);
					node.animState = 1;
					actionDispatcher.setKey(2, node);
					stepAnimation(true, node);
					stepZ(node);
				}
			}
        } else if ((node.inputMask & 0x8) != 0) {
            if (node.carryType == 2) {
				setVelocityZFixed(node, -moveSpeeds[node.actorType][1]);
				node.animState = 0x20;
				actionDispatcher.setKey(2, node);
				stepAnimation(true, node);
				stepZ(node);
			} else {
				CacheNode target = findGrabTarget(node);
				if ((target != null) && (node.heldActor == null))
				{
					addPending(46,24,node);
					addPending(20,16,target);
					node.statusFlags &= ~0x1c;
					node.actionTicks = 0;
					target.statusFlags &= ~0x1c;
					target.statusFlags |= 0x400;
					target.actionTicks = 0;
					node.grabTarget = target;
				} else {
					setVelocityZFixed(node, -moveSpeeds[node.actorType][1]);
					node.animState = 1;
					actionDispatcher.setKey(2, node);
					stepAnimation(true, node);
					stepZ(node);
				}
			}
        }
    }
    // Appends a key code to the 16-entry circular key history
    public static void pushKey(int keyBits){
        // The index moves before the write, so keyHistoryIndex always points at the newest entry.
        // It wraps every 16 keys.
        keyHistoryIndex++;
        keyHistoryIndex &= 0xF;
		keyHistory[keyHistoryIndex] = 0;
		keyHistory[keyHistoryIndex] = keyBits;
    }
    public static void clearKeyHistory(){
        for(int i = 0; i < 16; i++) keyHistory[i] = 0;
    }
    /**
     * The mask is rebuilt from scratch on every call. Two key sets drive each axis, and only one
     * direction per axis is taken, with left winning over right and up over down. Action bits come
     * only from fresh presses, and only the first in this order is set.
     */
    public static void updateInput() {
        playerInput = 0;
        if (((keysDown & 0x8000) | (keysPressed & 0x8000)) != 0){
            playerInput |= 0x1;
            // 0x4000 and 0x8000 mark a repeated left or right. For a repeated key, handleMoveInput
            // only turns the node when it faces the other way, and does not start a walk.
            if ((keysReleased & 0x8000) != 0) playerInput |= 0x4000;
        }else if(((keysDown & 0x10000) | (keysPressed & 0x10000)) != 0) {
            playerInput |= 0x2;
            if ((keysReleased & 0x10000) != 0) playerInput |= 0x8000;
        }
        if (((keysDown & 0x2000) | (keysPressed & 0x2000)) != 0) playerInput |= 0x4;
        else if (((keysDown & 0x4000) | (keysPressed & 0x4000)) != 0) playerInput |= 0x8;

        if (((keysDown & 0x10) | (keysPressed & 0x10)) != 0){
            playerInput |= 0x1;
            if ((keysReleased & 0x10) != 0) playerInput |= 0x4000;
        }
        else if (((keysDown & 0x20) | (keysPressed & 0x20)) != 0){
            playerInput |= 0x2;
            if ((keysReleased & 0x20) != 0) playerInput |= 0x8000;
        }
        if (((keysDown & 0x2) | (keysPressed & 0x2)) != 0) playerInput |= 0x4;
        else if (((keysDown & 0x80) | (keysPressed & 0x80)) != 0) playerInput |= 0x8;

        if ((keysPressed & 0x8) != 0){
			playerInput |= 0x10;
		} else if((keysPressed & 0x40) != 0) playerInput |= 0x20;
        else if((keysPressed & 0x400) != 0) playerInput |= 0x400;
        else if((keysPressed & 0x100) != 0) playerInput |= 0x800;
        else if((keysPressed & 0x1) != 0) playerInput |= 0x40;
        else if((keysPressed & 0x200) != 0) playerInput |= 0x1000;
        else if((keysPressed & 0x4) != 0) playerInput |= 0x80;
        
        // Combos are checked after the direct keys, so a combo flag is added on top of that call's
        // own key bits before the mask reaches the player.
        checkCombos();
        if (playerActor != null)
		{
			playerActor.inputMask = playerInput;
		}
    }

    // Matches the key history, newest first, against the combo table; a match sets its flag
    public static void checkCombos(){
        int expected = 0;
        for(int row = 0; row < 3; row++){
            // Starting 16 above the index keeps historyPos & 0xF a valid slot while historyPos
            // counts down.
            int historyPos = keyHistoryIndex + 16;
            int matched = 0;
            for(int step = 0; step < comboTable[row][1]; step++){
                int entry = keyHistory[historyPos & 0xF];
                expected = comboTable[row][2 + matched];
                if (expected == Integer.MIN_VALUE) break;
                if (entry == 0) {
                    historyPos--;
                } else {
                    if (entry != expected) break;
                    if (++matched == 5) {
                        expected = Integer.MIN_VALUE;
                        break;
                    }
                    historyPos--;
                }
            }
            // The first row that matches wins. Clearing the history stops the same combo from
            // firing again on the next call.
            if (expected == Integer.MIN_VALUE){
                playerInput |= comboTable[row][0];
                clearKeyHistory();
                return;
            }
        }
    }

    public static void startFall(CacheNode node){
        // A node already on the jump page, as one whose jump starts this frame, keeps its motion.
        if (node.key != 9 && !isGrounded(node)) {
            // Starts the fall with no vertical speed; moveSpeeds[kind][4] is the downward
            // acceleration.
            setMotionY(node, 0, moveSpeeds[node.actorType][4]);
            node.animState = 6;
            actionDispatcher.setKey(9, node);
            stepAnimation(true, node);
        }
    }
    public static int getFloorLevel(CacheNode node){
        int column = node.posX / tileSize;
		int row = node.posZ / tileSize;
		if ((column < 0) || (row < 0) || (column >= mapWidth) || (row >= 6)) return floorY;
		// Tile heights raise the floor by lowering this value. A node is on the floor once its
		// height reaches the value.
		return floorY - levelTiles[column][row][1];
    }
    public static void clampToWallX(CacheNode node, int oldX){
        int column = node.posX / tileSize;
		int row = node.posZ / tileSize;
		// Integer division truncates toward zero, so x from -tileSize+1 to -1 still reads as
		// column 0. Only x at or below -tileSize counts as off the left edge.
		if ((column < 0) || (row < 0)) {
			setX(node, 0);
			node.statusFlags |= 64;
		} else if ((column >= mapWidth) || (row >= 6)) {
			setX(node, mapWidth * tileSize - 1);
			node.statusFlags |= 64;
		} else {
			// A tile blocks when it is solid (type 1) or when its floor lies above the node's
			// height. The node is pushed to the tile's edge on the side it came from. With
			// tileSize 16, moving right into column 5 ends at x 79, and moving left into it ends
			// at x 96.
			if ((levelTiles[column][row][0] == 1) || 
					(floorY - levelTiles[column][row][1] < node.posY)) {
				int dx = node.posX - oldX;
				if (dx > 0) {
					setX(node, column * tileSize - 1);
				} else if (dx < 0) {
					setX(node, (column + 1) * tileSize);
				}
				node.statusFlags |= 64;
			}
		}
    }
    public static void clampToWallZ(CacheNode node, int oldZ){
        int column = node.posX / tileSize;
        int row = node.posZ / tileSize;
        // Unlike the X clamp, z is compared directly, so any negative z is caught. The depth is
        // fixed at 6 tiles.
        if (node.posZ < 0) {
            setZ(node, 0);
            node.statusFlags |= 64;
        } else if (node.posZ >= 6 * tileSize) {
            setZ(node, 6 * tileSize - 1);
            node.statusFlags |= 64;
        } else {
            if ((column >= 0) && (column < mapWidth)) {
                if ((levelTiles[column][row][0] == 1) || (floorY - levelTiles[column][row][1] < node.posY)) {
                    int dz = node.posZ - oldZ;
                    if (dz > 0) setZ(node, row * tileSize - 1);
                    else if (dz < 0) setZ(node, (row + 1) * tileSize);
                    node.statusFlags |= 64;
                }
            }
        }
    }
    public static int getTileType(CacheNode node){
        int column = node.posX / tileSize;
        int row = node.posZ / tileSize;
        if ((column < 0) || (row < 0)) {
            return 0;
        } else if ((column >= mapWidth) || (row >= 6)) {
            return 0;
        } else {
            // Standing on a type 4 or 5 tile saves health into lostHealth and restarts health
            // from zero.
            if ((levelTiles[column][row][0] == 4) && (node.posY >= getFloorLevel(node))) {
                node.lostHealth = node.health;
                node.health = 0;
            } else if ((levelTiles[column][row][0] == 5) && (node.posY >= getFloorLevel(node))) {
                node.lostHealth = node.health;
                node.health = 0;
            }
            return levelTiles[column][row][0];
        }
    }
    public static int getTileAt(int x, int z){
        return getTileValue(x, z, false);
    } 
    // Outside the map a tile reads as type 1 with height 0
    public static int getTileValue(int x, int z, boolean readHeight){
        int column = x / tileSize;
        int row = z / tileSize;
        if ((column < 0) || (row < 0)) {
            return readHeight ? 0 : 1;
        } else if ((column >= mapWidth) || (row >= 6)) {
            return readHeight ? 0 : 1;
        } else {
            // readHeight selects layer 1 (height) instead of layer 0 (type).
            return levelTiles[column][row][readHeight ? 1 : 0];
        }
    }
    public static void keepInBounds(CacheNode node){
        // The body box is shifted back so that it lies between cameraX and cameraX + viewWidth.
        // A right edge at view x 170 in the 160-wide view moves the node 10 px left.
        int leftEdge = node.posX + bodyBox[0] - cameraX;
		int rightEdge = node.posX + bodyBox[0] + bodyBox[2] - cameraX;
		if (leftEdge < 0) setX(node, node.posX - (leftEdge + 0));
		if (rightEdge >= viewWidth) setX(node, node.posX - (rightEdge - viewWidth));
    }
    public static boolean isGrounded(CacheNode node){
        boolean grounded = false;
		int column = node.posX / tileSize;
		int row = node.posZ / tileSize;
        try{
            if ((column < 0) || (row < 0) || (column >= mapWidth) || (row >= 6)) {
                // Outside the map the floor is floorY, the same value getFloorLevel uses.
                return node.posY >= floorY;
            }
            grounded = node.posY >= floorY - levelTiles[column][row][1];
        } catch (Exception e) {
        }
	    return grounded;
    }


    // chooses the enemy's next input bits from its distance to the player
    public static void updateSpriteAi(CacheNode actor) {
        CacheNode player = playerActor;
        // With attributes bit 32 the AI does nothing and leaves inputMask as they were.
        if ((actor.attributes & 32) != 0) {
            return;
        }

        int dx = player.posX - actor.posX;
        int dz = player.posZ - actor.posZ;

        // Bit 4 is a hold that keeps the previous inputMask until timer runs out. Bit 512 clears
        // them once, on the first held tick. At expiry both bits are cleared and a new choice is
        // made in the same call.
        if ((actor.attributes & 4) != 0) {
            if ((actor.attributes & 512) != 0) {
                actor.inputMask = 0;
                // -513 is the complement of 512. Likewise -193 clears bits 64 and 128, -257 clears
                // 256 and -5 clears 4.
                actor.attributes &= -513;
            }
            actor.step--;
            if (actor.step > 0) {
                return;
            }
            actor.attributes &= -513;
            actor.attributes &= -5;
        }

        // statusFlags bit 16 starts a two-tick hold with no input. It is checked again after every
        // hold, so the actor stays idle while the bit remains set.
        if ((actor.statusFlags & 16) != 0) {
            actor.attributes |= 4;
            actor.step = 2;
            actor.inputMask = 0;
            return;
        }

        actor.inputMask = 0;

        // Distance bands are beyond 50 on x, then 31..50, then close. dz from -4 to 4 counts as
        // the same z line.
        if (absInt(dx) > 50) {
            actor.attributes &= -193;

            // The low four bits give 0..15, so the attack chance is attackChances[settings[1]] in
            // 16: 3, 3 or 6. settings[1] must be 0..2 to index these tables.
            if (dz < 5 && dz > -5 && (nextRandom() & 0xf) < attackChances[settings[1]]) {
                if (actor.heldActor != null) {
                    if (actor.carryType == 0) {
                        actor.inputMask = 16;
                    } else if (actor.carryType == 1) {
                        actor.inputMask = 4096;
                    }
                } else if (actor.actorType == 5) {
                    actor.inputMask = 4096;
                }
            }
            if (actor.inputMask == 0) {
                if (dx > 0) {
                    // For actorType 1, this probes 5 units ahead and compares getTileValue with
                    // floorY - posY. Otherwise the actor steps toward the player if the tile 10
                    // units ahead is 0, else it tries z + 6, then z - 6.
                    if (getTileValue(actor.posX + 5, actor.posZ, true) > floorY - actor.posY
                            && actor.actorType == 1) {
                        actor.inputMask = 128;
                    } else if (getTileAt(actor.posX + 10, actor.posZ) == 0) {
                        actor.inputMask = 2;
                    } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                        actor.inputMask = 4;
                    } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                        actor.inputMask = 8;
                    }
                } else {
                    if (getTileValue(actor.posX - 5, actor.posZ, true) > floorY - actor.posY
                            && actor.actorType == 1) {
                        actor.inputMask = 128;
                    } else if (getTileAt(actor.posX - 10, actor.posZ) == 0) {
                        actor.inputMask = 1;
                    } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                        actor.inputMask = 4;
                    } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                        actor.inputMask = 8;
                    }
                }
            }
        } else if (absInt(dx) > 30) {
            actor.attributes &= -193;
            // midAttackMasks is a bit mask, not a threshold: 4 tests bit 2 and 1 tests bit 0 of the
            // random value.
            if (dz < 5 && dz > -5 && (nextRandom() & midAttackMasks[settings[1]]) != 0) {
                if (actor.heldActor != null) {
                    if (actor.carryType == 1) {
                        actor.inputMask = 4096;
                    } else {
                        actor.inputMask = 16;
                    }
                } else if (actor.actorType == 5 || actor.actorType == 4) {
                    actor.inputMask = 4096;
                }
            }
            if (actor.inputMask == 0) {
                if (dx > 0) {
                    if (getTileValue(actor.posX + 5, actor.posZ, true) > floorY - actor.posY
                            && actor.actorType == 1) {
                        actor.inputMask = 128;
                    } else if (getTileAt(actor.posX + 10, actor.posZ) == 0) {
                        actor.inputMask = 2;
                    } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                        actor.inputMask = 4;
                    } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                        actor.inputMask = 8;
                    }
                } else {
                    if (getTileValue(actor.posX - 5, actor.posZ, true) > floorY - actor.posY
                            && actor.actorType == 1) {
                        actor.inputMask = 128;
                    } else if (getTileAt(actor.posX - 10, actor.posZ) == 0) {
                        actor.inputMask = 1;
                    } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                        actor.inputMask = 4;
                    } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                        actor.inputMask = 8;
                    }
                }
            }
        } else if ((actor.attributes & 0x80) != 0) {
            actor.step--;
            if (actor.step == 0) {
                actor.attributes &= -193;
                actor.attributes |= 256;
                actor.step = 10;
            } else if (getTileAt(actor.posX + 10, actor.posZ) == 0 && actor.step < 8) {
                actor.inputMask = 2;
            } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.inputMask = 4;
            } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.inputMask = 8;
            }
        } else if ((actor.attributes & 0x40) != 0) {
            actor.step--;
            if (actor.step == 0) {
                actor.attributes &= -193;
                actor.attributes |= 256;
                actor.step = 10;
            } else if (getTileAt(actor.posX - 10, actor.posZ) == 0 && actor.step < 8) {
                actor.inputMask = 1;
            } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.inputMask = 4;
            } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.inputMask = 8;
            }
        } else if (dz > 5) {
            if ((actor.attributes & 0x100) != 0) {
                actor.step--;
                if (actor.step == 0) {
                    actor.attributes &= -257;
                }
            } else {
                // With settings[1] at 0, passChances gives 0 and the comparison is never true, so
                // that row never starts a pass.
                if ((nextRandom() & 0xf) < passChances[settings[1]]) {
                    if (dx > 0) {
                        actor.attributes |= 0x80;
                    } else {
                        actor.attributes |= 0x40;
                    }
                    actor.step = 8;
                    // Starting a pass returns with inputMask 0, so the actor stands still for that
                    // tick.
                    return;
                }
            }
            if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.inputMask = 4;
            } else if (getTileAt(actor.posX + 10, actor.posZ) == 0 && dx > 0) {
                actor.inputMask = 2;
            } else if (getTileAt(actor.posX - 10, actor.posZ) == 0 && dx < 0) {
                actor.inputMask = 1;
            }
        } else if (dz < -5) {
            if ((actor.attributes & 0x100) != 0) {
                actor.step--;
                if (actor.step == 0) {
                    actor.attributes &= -257;
                }
            } else if ((nextRandom() & 0xf) < passChances[settings[1]]) {
                if (dx > 0) {
                    actor.attributes |= 0x80;
                } else {
                    actor.attributes |= 0x40;
                }
                actor.step = 8;
                return;
            }
            if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.inputMask = 8;
            } else if (getTileAt(actor.posX + 10, actor.posZ) == 0 && dx > 0) {
                actor.inputMask = 2;
            } else if (getTileAt(actor.posX - 10, actor.posZ) == 0 && dx < 0) {
                actor.inputMask = 1;
            }
        } else {
            if (dx < 0) {
                actor.facing = 1;
            } else {
                actor.facing = 0;
            }

            // While the player's frame is 14..18 or 34, the close-range enemy picks no input; it
            // can only start a pass.
            if ((player.animState >= 14 && player.animState <= 18) || player.animState == 34) {
                if ((actor.attributes & 0x100) != 0) {
                    actor.step--;
                    if (actor.step <= 0) {
                        actor.attributes &= -257;
                    }
                } else if ((nextRandom() & 0xf) < passChances[settings[1]]) {
                    if (dx > 0) {
                        actor.attributes |= 0x80;
                    } else {
                        actor.attributes |= 0x40;
                    }
                    actor.step = 10;
                }
            } else {
                // Values 3, 4, 7 and 13 match no case and leave inputMask 0, so 4 of the 16 values
                // mean an idle tick.
                switch (nextRandom() & 0xf) {
                    case 0:
                    case 1:
                    case 2:
                        actor.inputMask = 48;
                        break;
                    case 5:
                    case 6:
                        actor.inputMask = 32;
                        break;
                    case 8:
                    case 9:
                        if (actor.actorType == 2 || actor.actorType == 4 || actor.actorType == 5) {
                            actor.inputMask = 4096;
                        } else if (actor.actorType == 3 || settings[1] == 0) {
                            actor.inputMask = 16;
                        } else {
                            actor.inputMask = 128;
                        }
                        break;
                    case 10:
                    case 11:
                        if (actor.actorType == 2 || actor.actorType == 4) {
                            actor.inputMask = 64;
                        } else if (actor.actorType == 5) {
                            actor.inputMask = 4096;
                        }
                        break;
                    case 12:
                        actor.inputMask = 2048;
                        break;
                    case 14:
                    case 15:
                        if ((actor.attributes & 256) != 0) {
                            actor.step--;
                            if (actor.step == 0) {
                                actor.attributes &= -257;
                            }
                        } else if ((nextRandom() & 0xf) < passChances[settings[1]]) {
                            if (dx > 0) {
                                actor.attributes |= 0x80;
                            } else {
                                actor.attributes |= 0x40;
                            }
                            actor.step = 10;
                        }
                        break;
                }
            }
        }
    }

    public static void applyPendingActions() {
        // Only the first pendingActionCount entries of pendingActors, pendingStates and
        // pendingPages are read, so all three need at least that many. The frame is written before
        // setKey and stepAnimation, so the script starts from the saved frame.
        for (int index = 0; index < pendingActionCount; index++) {
            pendingActors[index].animState = pendingStates[index];
            actionDispatcher.setKey(pendingPages[index], pendingActors[index]);
            stepAnimation(true, pendingActors[index]);
        }
    }

    // tests every attack box against every hurt box and applies the hits
    public static void resolveCollisions() {

        for (int attackerIndex = 0; attackerIndex < attackerCount; attackerIndex++) {
            CacheNode attacker = attackers[attackerIndex];

            for (int victimIndex = 0; victimIndex < victimCount; victimIndex++) {
                CacheNode victim = victims[victimIndex];

                // Same-group actors only hit each other when the attacker has animFlags bit
                // 2. Self-hits are excluded, and hitBy stops one attacker hitting the same victim
                // again until another attacker hits it.
                if (attacker.group != victim.group || (attacker.animFlags & 2) != 0) {
                    if (attacker != victim && victim.hitBy != attacker) {
                        // Victim animFlags bit 128 blocks every attacker that lacks bit 64.
                        if ((victim.animFlags & 128) == 0 || (attacker.animFlags & 64) != 0) {
                            int aLeft;
                            if (attacker.facing != 0) {
                                // Facing != 0 mirrors the box about posX. With posX 100, leftReach
                                // 10 and widthReach 20, the box spans 110..130 facing 0 and 70..90
                                // otherwise.
                                aLeft = attacker.posX - attacker.leftReach - attacker.widthReach;
                            } else {
                                aLeft = attacker.posX + attacker.leftReach;
                            }
                            int aRight = aLeft + attacker.widthReach;
                            int vLeft;
                            if (victim.facing != 0) {
                                vLeft = victim.posX - victim.leftSpan - victim.widthSpan;
                            } else {
                                vLeft = victim.posX + victim.leftSpan;
                            }
                            int vRight = vLeft + victim.widthSpan;

                            int aTop = attacker.posY + attacker.topReach;
                            int aBottom = aTop + attacker.heightReach;
                            int vTop = victim.posY + victim.topSpan;
                            int vBottom = vTop + victim.heightSpan;

                            int aBack = attacker.posZ + attacker.backReach;
                            int aFront = aBack + attacker.depthReach;
                            int vBack = victim.posZ + victim.backSpan;
                            int vFront = vBack + victim.depthSpan;

                            // Edges that only touch still count as a hit, because the tests use >
                            // rather than >=.
                            if (aLeft > vRight || vLeft > aRight || aBack > vFront || vBack > aFront
                                    || aTop > vBottom || vTop > aBottom) {
                                continue;
                            }

                            // This overwrites the attacker's own reactionIndex, so later victims of
                            // the same attacker also use row 5 of hitReactions.
                            if (playerActor == victim && (stunLatch.controlFlags & 2) != 0) {
                                attacker.reactionIndex = 5;
                            } else if (victim.animState == 12
                                    && (attacker.reactionIndex == 1 || attacker.reactionIndex == 2 || attacker.reactionIndex == 3)) {
                                attacker.reactionIndex = 5;
                            }
                            // Bit 2 of stunLatch.controlFlags is cleared on any hit that lands,
                            // whoever the victim is.
                            stunLatch.controlFlags &= -3;

                            if (victim.heldActor != null) {
                                if (victim.carryType == 2) {
                                    if (victim.facing != 0) {
                                        setVelocityX(victim.heldActor, -8);
                                    } else {
                                        setVelocityX(victim.heldActor, 8);
                                    }
                                    // Offsets are 16.16 fixed point, as posXFixed = posX << 16 below
                                    // shows: 327680 is 5.0, -524288 is -8.0 and 65536 is 1.0.
                                    setMotionY(victim.heldActor, -524288, 327680);
                                    victim.heldActor.step = 0;
                                    victim.heldActor.param = 0;
                                    actionDispatcher.setKey(44, victim.heldActor);
                                    victim.heldActor.animState = 0;
                                } else {
                                    victim.heldActor.animFlags = 0;
                                    if (victim.carryType == 3) {
                                        victim.heldActor.step = 6;
                                    } else {
                                        victim.heldActor.step = 0;
                                    }
                                    if (victim.facing != 0) {
                                        setVelocityXFixed(victim.heldActor, -262144);
                                    } else {
                                        setVelocityXFixed(victim.heldActor, 262144);
                                    }
                                    setMotionY(victim.heldActor, -393216, 524288);
                                    actionDispatcher.setKey(43, victim.heldActor);
                                }
                                // Both links are cleared, so the linked actor is released only
                                // once per hit victim.
                                victim.heldActor = null;
                                victim.carryType = -1;
                            }

                            int reaction;
                            int reactionFrame;
                            // When the victim's posY is less than its floor level, columns 2 and 3
                            // of the hitReactions row are used; otherwise columns 0 and 1.
                            if (victim.posY < getFloorLevel(victim)) {
                                reaction = hitReactions[attacker.reactionIndex][2];
                                reactionFrame = hitReactions[attacker.reactionIndex][3];
                            } else {
                                reaction = hitReactions[attacker.reactionIndex][0];
                                reactionFrame = hitReactions[attacker.reactionIndex][1];
                            }
                            int animC = hitReactions[attacker.reactionIndex][4];

                            // For actorType 0 victims whose facing differs from the attacker's,
                            // reactions 1 and 2 become reaction 9 with a frame picked from the
                            // victim's current frame 35, 36 or 37.
                            if (victim.actorType == 0 && victim.facing != attacker.facing) {
                                switch (victim.animState) {
                                    case 35:
                                        if (reaction == 1) {
                                            reaction = 9;
                                            reactionFrame = 36;
                                        } else if (reaction == 2) {
                                            reaction = 9;
                                            reactionFrame = 37;
                                        }
                                        break;
                                    case 36:
                                    case 37:
                                        if (reaction == 1 || reaction == 2) {
                                            reaction = 9;
                                            reactionFrame = 35;
                                        }
                                        break;
                                }
                            }

                            if (victim.grabTarget != null) {
                                if ((victim.grabTarget.statusFlags & 1024) != 0) {
                                    victim.grabTarget.animState = 9;
                                    actionDispatcher.setKey(6, victim.grabTarget);
                                    stepAnimation(true, victim.grabTarget);
                                }
                                // -1053 is the complement of 1052, clearing bits 4, 8, 16 and 1024
                                // on the released actor.
                                victim.grabTarget.statusFlags &= -1053;
                                victim.grabTarget = null;
                            }
                            // Bit 16 is always cleared on a hit. Bits 4 and 8 and actionTicks
                            // survive only for reaction 1, which sets them again below.
                            victim.statusFlags &= -17;
                            if (reaction != 1) {
                                victim.statusFlags &= -13;
                                victim.actionTicks = 0;
                            }

                            switch (reaction) {
                                case 1:
                                    if (attacker.animState == 3) {
                                        victim.statusFlags |= 4;
                                    } else if (attacker.animState == 4) {
                                        victim.statusFlags |= 8;
                                    }
                                    victim.actionTicks = 10;
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(12, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotionX(victim, -65536, 16384);
                                    } else {
                                        setMotionX(victim, 65536, -16384);
                                    }
                                    break;
                                case 2:
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(13, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotionX(victim, -131072, 65536);
                                    } else {
                                        setMotionX(victim, 131072, -65536);
                                    }
                                    break;
                                case 3:
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(14, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotion(victim, -196608, -2359296, 0, 0, 1048576);
                                    } else {
                                        setMotion(victim, 196608, -2359296, 0, 0, 1048576);
                                    }
                                    break;
                                case 4:
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(14, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotion(victim, -655360, -1572864, 0, 0, 983040);
                                    } else {
                                        setMotion(victim, 655360, -1572864, 0, 0, 983040);
                                    }
                                    break;
                                case 5:
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(14, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotion(victim, -655360, -1441792, 0, 0, 983040);
                                    } else {
                                        setMotion(victim, 655360, -1441792, 0, 0, 983040);
                                    }
                                    break;
                                case 6:
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(14, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotion(victim, -524288, -2621440, 0, 0, 1048576);
                                    } else {
                                        setMotion(victim, 524288, -2621440, 0, 0, 1048576);
                                    }
                                    break;
                                case 7:
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(14, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotion(victim, -196608, -2621440, 0, 0, 1048576);
                                    } else {
                                        setMotion(victim, 196608, -2621440, 0, 0, 1048576);
                                    }
                                    break;
                                case 8:
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(15, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotion(victim, -262144, -393216, 0, 0, 655360);
                                    } else {
                                        setMotion(victim, 262144, -393216, 0, 0, 655360);
                                    }
                                    break;
                                case 9:
                                    victim.animState = reactionFrame;
                                    actionDispatcher.setKey(5, victim);
                                    stepAnimation(true, victim);
                                    if (attacker.facing != 0) {
                                        setMotionX(victim, -65536, 32768);
                                    } else {
                                        setMotionX(victim, 65536, -32768);
                                    }
                                    break;
                            }

                            // Reaction 9 deals no damage, yet still records hitBy and spawns the
                            // hit effect below.
                            if (reaction != 9) {
                                victim.lostHealth = victim.health;
                                if (attacker != playerActor && (attacker.statusFlags & 512) == 0) {
                                    // The product is taken before the shift, so damage is attack
                                    // value times multiplier divided by 16, rounded down. Attack
                                    // 20 with multiplier 8 removes 10. Enemy attackers use the
                                    // even row 2 * fighter of damageTable.
                                    victim.health -= attackTable[attacker.attackIndex][0]
                                            * damageTable[fighter << 1][damageLevel]
                                            >> 4;
                                    comboTimer = 0;
                                } else {
                                    score += attackTable[attacker.attackIndex][1];
                                    // Hits by the player, or by an actor with statusFlags bit 512,
                                    // use the odd row 2 * fighter + 1 instead. They also add
                                    // to score, bump comboHits and set comboTimer to 10.
                                    victim.health -= attackTable[attacker.attackIndex][0]
                                            * damageTable[1 + (fighter << 1)][damageLevel]
                                            >> 4;
                                    comboHits++;
                                    comboTimer = 10;
                                }
                                if (victim.health < 0) {
                                    victim.health = 0;
                                }
                                // After the clamp, lostHealth holds the energy actually lost,
                                // not the raw damage. Energy 15 hit for 20 ends at 0 with
                                // lostHealth 15.
                                victim.lostHealth -= victim.health;
                            }

                            victim.hitBy = attacker;
                            victim.hitByState = attacker.animState;

                            // A null from allocate only skips the effect; the hit itself is already
                            // applied.
                            CacheNode spawned = actionDispatcher.allocate(38, 5);
                            if (spawned != null) {
                                spawned.layer = 0;
                                spawned.animState = 0;
                                // The effect is centred on the victim's box: half its width in
                                // from vLeft, half its height down from vTop.
                                spawned.posX = vLeft + (victim.widthSpan >> 1);
                                spawned.posY = vTop + (victim.heightSpan >> 1);
                                spawned.posZ = victim.posZ;
                                spawned.posXFixed = spawned.posX << 16;
                                spawned.posYFixed = spawned.posY << 16;
                                spawned.posZFixed = victim.posZFixed;
                                spawned.targetIndex = -1;
                                spawned.group = 3;
                                spawned.health = 10;
                                spawned.actorType = 7;
                            }

                            if (attacker.group == 2 && attacker.carryType == 0) {
                                actionDispatcher.markForEviction(attacker);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void spawnFromTable(CacheNode actor) {
        // Only the low 16 bits of param select the spawnTable row; the higher bits are ignored
        // here.
        int index = actor.param & 0xffff;
        spawnSprite(spawnTable[index][0],
                spawnTable[index][1], spawnTable[index][2], spawnTable[index][3], spawnTable[index][4]);
    }

    // spawns the actor, item or setting change described by one table row
    private static void spawnSprite(int kind, int posX, int posZ, int spawnFlags, int data) {
        // Flag 8 acts for every kind, before anything is spawned. The music restarts only when
        // soundOption is 1.
        if ((spawnFlags & 8) != 0) {
            musicTrack = data;
            if (soundOption == 1) {
                releaseMusic();
                requestMusic(data, true);
            }
        }
        // kind >= 0 indexes spawnKinds. Column 0 becomes actorType, column 1 the starting energy,
        // and column 2 the kind code, negative for none.
        if (kind >= 0) {
            int typeId = spawnKinds[kind][0];
            int startHealth = spawnKinds[kind][1];
            int kindCode = spawnKinds[kind][2];

            if (typeId == 8) {
                CacheNode actor = actionDispatcher.allocate(41, 4);
                actor.layer = 0;
                setX(actor, posX);
                setZ(actor, posZ);
                snapToGround(actor);
                actor.animState = -1;
                actor.targetIndex = -1;
                actor.carryType = kindCode;
                actor.group = 2;
                actor.actorType = 8;
            } else {
                CacheNode actor = actionDispatcher.allocate(1, 2);
                actor.layer = 0;
                if (kindCode == 2) {
                    actor.animState = 31;
                } else {
                    actor.animState = 0;
                }
                setX(actor, posX);
                setZ(actor, posZ);
                // Flag 16 places the actor at floorY - 200 instead of snapping it to the terrain.
                if ((spawnFlags & 16) != 0) {
                    setY(actor, floorY - 200);
                } else {
                    snapToGround(actor);
                }
                actor.targetIndex = -1;
                // Flag 2 takes precedence over flag 4 when both are set.
                if ((spawnFlags & 2) != 0) {
                    actor.attributes = 8;
                    actor.param = data;
                } else if ((spawnFlags & 4) != 0) {
                    actor.attributes = 16;
                    CacheNode child = actionDispatcher.allocate(40, 5);
                    if (child != null) {
                        child.layer = 0;
                        child.animState = 2;
                        setPositionFixed(child,
                                actor.posXFixed, actor.posYFixed, actor.posZFixed);
                        child.targetIndex = -1;
                        child.group = 3;
                        child.grabTarget = actor;
                        child.actorType = 7;
                    }
                } else {
                    actor.attributes = 0;
                }
                actor.facing = 0;
                actor.group = 1;
                actor.inputMask = 0;
                actor.hitBy = null;
                actor.health = startHealth;
                actor.lostHealth = 0;
                actor.actorType = typeId;
                // A non-negative kind code gives the actor a linked actorType 8 companion sharing
                // that code. resolveCollisions detaches it when the actor is hit.
                if (kindCode >= 0) {
                    CacheNode child = actionDispatcher.allocate(41, 4);
                    child.layer = 0;
                    child.animState = -1;
                    child.targetIndex = -1;
                    child.statusFlags = 256;
                    child.carryType = kindCode;
                    child.group = 2;
                    child.actorType = 8;
                    actor.heldActor = child;
                    actor.carryType = kindCode;
                }
            }
        } else if (kind == -1) {
            waveEnemiesLeft = posX;
            waveFlags = spawnFlags;
            waveTimeBonus = data;
        } else if (kind == -3) {
            CacheNode actor = actionDispatcher.allocate(46, 2);
            actor.layer = 0;
            actor.animState = 1;
            setX(actor, posX);
            setZ(actor, posZ);
            setY(actor, floorY);
            actor.targetIndex = -1;
            actor.group = 3;
            actor.actorType = 6;
        } else if (kind == -4) {
            CacheNode actor = actionDispatcher.allocate(47, 2);
            actor.layer = 0;
            actor.animState = 3;
            setX(actor, posX);
            setZ(actor, posZ);
            setY(actor, floorY);
            actor.targetIndex = -1;
            actor.group = 3;
            actor.actorType = 6;
        } else if (kind == -5) {
            CacheNode actor = actionDispatcher.allocate(48, 2);
            actor.layer = 0;
            actor.animState = -1;
            setX(actor, posX);
            setZ(actor, posZ);
            setY(actor, floorY);
            actor.targetIndex = -1;
            actor.group = 3;
            // (nextRandom() & 7) + 1 is always in 1..8.
            actor.param = (nextRandom() & 7) + 1;
            actor.actorType = 6;
        } else if (kind == -6) {
            CacheNode actor = actionDispatcher.allocate(48, 2);
            actor.layer = 0;
            actor.animState = -1;
            setX(actor, posX);
            setZ(actor, posZ);
            setY(actor, floorY);
            actor.targetIndex = -1;
            actor.group = 3;
            // -6 differs from -5 only by starting with timer 1.
            actor.step = 1;
            actor.param = (nextRandom() & 7) + 1;
            actor.actorType = 6;
        }
    }

    public static void processEvents() {
        // A row fires once its column 0 is at most cameraX plus the view width. Rows must be sorted
        // by column 0, since the loop stops at the first row past the limit. A negative column 0
        // ends the table.
        int limit = cameraX + (viewWidth - spawnMargin);
        while (true) {
            int eventTime = eventTable[nextEventRow][0];
            if (eventTime < 0) {
                return;
            }

            if (limit < eventTime) {
                return;
            }

            int eventX = eventTable[nextEventRow][2];
            // The clamp covers eventX in (cameraX - spawnMargin, cameraX]. With spawnMargin 0 that
            // range is empty, so eventX passes through unchanged.
            if (eventX <= cameraX && eventX > cameraX - spawnMargin) {
                eventX = cameraX - spawnMargin;
            }

            spawnSprite(eventTable[nextEventRow][1], eventX,
                    eventTable[nextEventRow][3],
                    eventTable[nextEventRow][4], eventTable[nextEventRow][5]);

            // nextEventRow advances only after the row is spawned, and several rows can fire in one
            // call.
            nextEventRow++;
        }
    }

    // expands each row's deltas into running sums
    private static void buildCumulative(int[] deltas, int[] lengths) {
        // index runs through deltas across all rows. deltas therefore needs at least the sum of
        // lengths, and animStateStarts at least lengths.length rows. Deltas {2,3,1,4} with
        // lengths {3,1} give {2,5,6} and {4}; a zero length gives an empty row.
        int index = 0;
        for (int row = 0; row < lengths.length; row++) {
            int count = lengths[row];
            int[] table = new int[count];
            int sum = 0;
            for (int col = 0; col < count; col++) {
                sum += deltas[index++];
                table[col] = sum;
            }
            animStateStarts[row] = table;
        }
    }


    private static void loadCarryOffsets(int[] data, int[] counts) {
        int cursor = 0;
        int rows = counts.length / 4;
        for(int i = 0; i < rows; i++) {
            for(int k = 0; k < 4; k++) {
                int entryCount = counts[i * 4 + k];
                if(entryCount == 0) {
                    carryOffsets[i][k] = null;
                }
                else {
                    int[][] frameOffsets = new int[entryCount][4];
                    for(int idx = 0; idx < entryCount; idx++) {
                        int encoded = data[cursor++];
                        if(frameOffsets[idx] == null) {
                            frameOffsets[idx] = new int[4];
                        }
                        frameOffsets[idx][0] = ((encoded >> 24) & 255) - 128;
                        frameOffsets[idx][1] = ((encoded >> 16) & 255) - 128;
                        frameOffsets[idx][2] = ((encoded >> 8) & 255) - 128;
                        frameOffsets[idx][3] = (encoded & 255) - 128;
                    }
                    carryOffsets[i][k] = frameOffsets;
                }
            }
        }
    }

    private static void loadSpritePieces(int[] data, int[] counts) {
        int cursor = 0;
        int len = spritePieces.length;
        for(int i = 0; i < len; i++) {
            int words = counts[i];
            // two six-byte pieces are packed into three words
            int pieceCount = words * 4 / 6;
            int[][] pieces = new int[pieceCount][6];
            int piece = 0;
            while (piece < pieceCount) {
                int u = data[cursor++];
                pieces[piece] = new int[6];
                pieces[piece][0] = (u >> 24) & 255;
                pieces[piece][1] = (u >> 16) & 255;
                pieces[piece][2] = (u >> 8) & 255;
                pieces[piece][3] = (u >> 0) & 255;
                int v = data[cursor++];
                pieces[piece][4] = ((v >> 24) & 255) - 64;
                pieces[piece][5] = ((v >> 16) & 255) - 64;
                piece++;
                if(piece < pieceCount) {
                    pieces[piece] = new int[6];
                    pieces[piece][0] = (v >> 8) & 255;
                    pieces[piece][1] = (v >> 0) & 255;
                    int w = data[cursor++];
                    pieces[piece][2] = (w >> 24) & 255;
                    pieces[piece][3] = (w >> 16) & 255;
                    pieces[piece][4] = ((w >> 8) & 255) - 64;
                    pieces[piece][5] = ((w >> 0) & 255) - 64;
                    piece++;
                }
            }
            spritePieces[i] = pieces;
        }
    }

    private static void loadAnimFrames(int[] data, int[] counts) {
        int cursor = 0;
        for(int i = 0; i < counts.length; i++) {
            int words = counts[i];
            int[] result = new int[words * 4];
            int out = 0;
            for(int k = 0; k < words; k++) {
                int encoded = data[cursor++];
                result[out++] = ((encoded >> 24) & 255) - 100;
                result[out++] = ((encoded >> 16) & 255) - 100;
                result[out++] = ((encoded >> 8) & 255) - 100;
                result[out++] = ((encoded >> 0) & 255) - 100;
            }
            animFrameData[i] = result;
        }
    }

    private static int[] readIntArray(int type, int byteLen, byte[] data, int offset) {
        int count = byteLen / 4;
        if(byteLen % 4 != 0) {
            count++;
        }
        int[] result = new int[count];
        for(int i = 0; i < count; i++) {
            result[i] = readIntAt(data, offset);
            offset += 4;
        }
        return result;
    }

    private static int[] readPrefixedIntArray(int type, int byteLen, byte[] data, int offset) {
        int count = readIntAt(data, offset);
        offset += 4;
        int[] result = new int[count];
        for(int i = 0; i < count; i++) {
            result[i] = readIntAt(data, offset);
            offset += 4;
        }
        return result;
    }

    private static int[] readIntArrayFixed(int type, int byteLen, byte[] data, int offset) {
        int count = byteLen / 4;
        int[] result = new int[count];
        for(int i = 0; i < count; i++) {
            result[i] = readIntAt(data, offset);
            offset += 4;
        }
        return result;
    }

    public static void loadLanguage(int language) {
        if(language < 0) {
            language = 0;
        }
        if(language > languageNames.length) {
            language = languageNames.length;
        }
        int resId;
        switch(language) {
            case 0:
                resId = -30106927;
                break;
            case 1:
                resId = -30106926;
                break;
            case 2:
                resId = -30106924;
                break;
            case 3:
                resId = -30106920;
                break;
            case 4:
                resId = -30106913;
                break;
            default:
                resId = -30106927;
                break;
        }
        loadResources(resId);
        comboLabelWidth = mediumFont.stringWidth(strings[204] + "0");
    }

    private static void loadResources(int wantedId) {
        byte[] buf = fileBuffer;
        InputStream stream = null ;
        try {
            stream = instance.getClass().getResourceAsStream("dd.dat");
            if(stream == null) {
                return;
            }
            boolean more = true;
            int total = 0;
            while (more) {
                int bytesRead = stream.read(buf, total, buf.length - total);
                if(bytesRead <= 0) {
                    more = false;
                    continue;
                }
                total += bytesRead;
            }
            // each record: 4-byte id, 4-byte payload length, payload
            more = true;
            int offset = 0;
            int[] counts = null ;
            while (more) {
                int type = readIntAt(buf, offset);
                offset += 4;
                int byteLen = readIntAt(buf, offset);
                offset += 4;
                if((wantedId != 0) && (wantedId != type)) {
                    type = 0;
                }
                switch(type) {
                    case -30106927:
                    case -30106926:
                    case -30106924:
                    case -30106920:
                    case -30106913:
                        if(wantedId == type) {
                            strings = decodeStrings(readIntArray(type, byteLen, buf, offset));
                        }
                        break;
                    case 878698705:
                        counts = readPrefixedIntArray(type, byteLen, buf, offset);
                        loadAnimFrames(readIntArrayFixed(type, byteLen - ((counts.length + 1) << 2), buf, offset + ((counts.length + 1) << 2)), counts);
                        break;
                    case 887091153:
                        counts = readPrefixedIntArray(type, byteLen, buf, offset);
                        loadSpritePieces(readIntArrayFixed(type, byteLen - ((counts.length + 1) << 2), buf, offset + ((counts.length + 1) << 2)), counts);
                        break;
                    case 911470546:
                        counts = readPrefixedIntArray(type, byteLen, buf, offset);
                        buildCumulative(readIntArrayFixed(type, byteLen - ((counts.length + 1) << 2), buf, offset + ((counts.length + 1) << 2)), counts);
                        break;
                    case 966262737:
                        counts = readPrefixedIntArray(type, byteLen, buf, offset);
                        loadCarryOffsets(readIntArrayFixed(type, byteLen - ((counts.length + 1) << 2), buf, offset + ((counts.length + 1) << 2)), counts);
                        break;
                    default:
                        break;
                }
                offset += byteLen;
                if(offset >= total) {
                    more = false;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                }
            }
        }
    }

    // bytes are read big-endian from the words; each string ends with a \u0001 separator
    public static String[] decodeStrings(int[] words) {
        StringBuffer buf = new StringBuffer(words.length * 4);
        int count = 0;
        for(int w = 0; w < words.length; w++) {
            int word = words[w];
            for(int b = 0; b < 4; b++) {
                char ch = (char)((word >> (8 * (3 - b))) & 255);
                buf.append(ch);
                if(ch == 1) {
                    count++;
                }
            }
        }
        String[] result = new String[count];
        String text = buf.toString();
        int start = 0;
        int idx = 0;
        int sep = text.indexOf(1,start);
        while (sep >= 0) {
            result[idx++] = text.substring(start, sep);
            start = sep + 1;
            sep = text.indexOf(1,start);
        }
        return result;
    }

    public static void resumeMusic() {
        if(soundOption != 1 && (musicTrack != 6 || currentState.key == 68)) {
            stopMusic();
        }
        else {
            requestMusic(musicTrack,false);
        }
    }

    public static void requestMusic(int index, boolean loop) {
        if(currentState.key != 64 && currentState.key != 68 && currentState.key != 70) {
            loop = false;
        }
        if(soundEnabled && index != -1) {
            playMusicIfReady(index,loop);
        }
    }

    public static void checkSettingFlag(int flag) {
        if(settings[4] == 0) {
            return;
        }
    }

    public static void drawMessage(CacheNode node, String message) {
        if(node.step >= 0) {
            node.step = -1;
            fillScreen(0);
            setColor(16777215);
            if(message.length() > 0) {
                drawText(0,16,message);
            }
        }
        if((keysPressed & 131072) != 0) {
            exitGame();
        }
    }

    public static void stopMusic() {
        if(midiPlayer != null && midiPlayer.getState() == Player.STARTED && musicState != 3) {
            musicState = 2;
            queuedTrack = -2;
            try {
                midiPlayer.stop();
            } catch(Exception e) {
            }
        }
    }

    public static void releaseMusic() {
        if(midiPlayer != null) {
            musicState = 3;
            queuedTrack = -3;
            loadedTrack = -2;
            if(midiPlayer.getState() != Player.CLOSED) {
                midiPlayer.deallocate();
                midiPlayer.close();
            }
            midiPlayer = null;
            System.gc();
        }
    }

    private static void playMusicIfReady(int index, boolean loop) {
        if(suspended) {
            return;
        }
        if((musicBlockedUntil != -1) && (musicBlockedUntil > System.currentTimeMillis())) {
            return;
        }
        if((loadedTrack == index) && (midiPlayer != null) && ((midiPlayer.getState() == Player.STARTED) || (musicState == 1))) {
            return;
        }
        playMusic(index,loop);
    }

    public static void playMusic(int index, boolean loop) {
        if((!skipNextCheck) && (index < 6)) {
            return;
        }
        skipNextCheck = false;
        playMusicNow(index,loop);
    }

    private static void playMusicNow(int index, boolean loop) {
        for(int attempt = 0; attempt < 2; attempt++) {
            if((loadedTrack != index) || (midiPlayer == null)) {
                if(attempt != 0 || createPlayer(index,loop,true)) {
                    continue;
                }
                break;
            }
            switch(musicState) {
                case 1:
                    if(index == 4) {
                        break;
                    }
                case 2:
                    queuedTrack = index;
                    loopMusic = loop;
                    break;
                case 0:
                    switch(midiPlayer.getState()) {
                        case Player.UNREALIZED:
                        case Player.REALIZED:
                        case Player.PREFETCHED:
                            try {
                                midiPlayer.realize();
                                midiPlayer.setLoopCount(loop ? -1 : 1);
                                skipNextCheck = false;
                                midiPlayer.start();
                                break;
                            } catch(Exception e) {
                                break;
                            }
                        case Player.STARTED:
                            if(index == 4) {
                                break;
                            }
                            queuedTrack = index;
                            loopMusic = loop;
                            int prev = musicState;
                            musicState = 2;
                            try {
                                midiPlayer.stop();
                            } catch(MediaException e) {
                                musicState = prev;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private static boolean createPlayer(int index, boolean loop, boolean retry) {
        if(midiPlayer != null) {
            int playerState = midiPlayer.getState();
            if(playerState != Player.CLOSED) {
                if(loadedTrack == 4 && (musicState == 1 || playerState == Player.STARTED)) {
                    return false;
                }
                // the old player is closed first; the CLOSED event opens the requested track
                musicState = 3;
                queuedTrack = index;
                loopMusic = loop;
                retryAfterClose = retry;
                loadedTrack = -3;
                try {
                    midiPlayer.stop();
                } catch(Exception e) {
                }
                try {
                    midiPlayer.deallocate();
                } catch(Exception e) {
                }
                midiPlayer.close();
                return false;
            }
        }
        int ok = 0;
        try {
            midiPlayer = Manager.createPlayer(display.getClass().getResourceAsStream(musicPaths[index]),"audio/midi");
            midiPlayer.addPlayerListener(instance);
            midiPlayer.realize();
            musicState = 0;
            queuedTrack = -4;
            loadedTrack = index;
            ok = 1;
        } catch(Exception e) {
            Player failed = midiPlayer;
            loadedTrack = -11;
            if(failed != null) {
                failed.deallocate();
                failed.close();
            }
        }
        if((ok & ((midiPlayer != null) && (midiPlayer.getState() != Player.CLOSED) ? 1 : 0)) != 0) {
            try {
                midiPlayer.prefetch();
            } catch(MediaException e) {
            }
        }
        return true;
    }

    public synchronized void playerUpdate(Player player, String event, Object data) {
        if(event != PlayerListener.ERROR) {
            if(event == PlayerListener.DEVICE_UNAVAILABLE) {
                instance.hideNotify();
                return;
            }
            if(event == PlayerListener.DEVICE_AVAILABLE) {
                instance.showNotify();
                return;
            }
        }
        if(player != midiPlayer) {
            return;
        }
        try {
            if(event == PlayerListener.STARTED) {
                if(musicState == 1) {
                    musicState = 0;
                    if((queuedTrack >= 0) && (loadedTrack != 4)) {
                        musicState = 2;
                        try {
                            player.stop();
                        } catch(MediaException e) {
                        }
                    }
                }
                return;
            }
            if((event == PlayerListener.STOPPED) || (event == PlayerListener.END_OF_MEDIA)) {
                if(musicState == 2) {
                    musicState = 0;
                    if((queuedTrack >= 0) && (queuedTrack == loadedTrack)) {
                        if((event == PlayerListener.END_OF_MEDIA) && midiPlayer.getState() == Player.STARTED) {
                            musicState = 2;
                            try {
                                player.stop();
                            } catch(MediaException e) {
                            }
                        }
                        else {
                            musicState = 1;
                            queuedTrack = -7;
                            try {
                                midiPlayer.realize();
                                try {
                                    midiPlayer.setLoopCount(loopMusic ? -1 : 1);
                                } catch(Exception e) {
                                }
                                if(event == PlayerListener.STOPPED) {
                                    player.deallocate();
                                }
                                player.start();
                            } catch(Exception e) {
                                musicState = 0;
                            }
                        }
                    }
                }
            }
            else if(event == PlayerListener.CLOSED && musicState == 3) {
                musicState = 0;
                loadedTrack = -(100 + queuedTrack);
                if(queuedTrack >= 0) {
                    int pending = queuedTrack;
                    queuedTrack = -8;
                    midiPlayer = null;
                    if((createPlayer(pending,loopMusic,true)) && (retryAfterClose)) {
                        playMusicNow(pending,loopMusic);
                    }
                }
            }
        } catch(Exception e) {
        }
    }

    public static void pauseGame() {
        instance.hideNotify();
        midlet.notifyPaused();
    }

    public synchronized void showNotify() {
        try {
            if(!suspended) {
                return;
            }
            suspended = false;
            keysReleased = 0;
            keysDown = 0;
            keysPressed = 0;
            if((flags & 8) == 0) {
                return;
            }
            if(currentState.key == 68) {
                currentState.step = 0;
                screenCache.setKey(70,currentState);
            }
            currentState.dirty = true;
            flags &= -9;
            frameDelay = frameDelays[settings[5]];
            frameBase = -1;
            display.callSerially(this);
            if(currentLevel != null) {
                TileScroller.markAllDirty();
            }
        } catch(Exception e) {
        }
    }

    public synchronized void hideNotify() {
        try {
            if(suspended) {
                return;
            }
            suspended = true;
            flags |= 8;
            writeSaveRecord();
            stopMusic();
            releaseMusic();
            System.gc();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public GameScreen(Display disp, MIDlet mid) {
        super(false);
        display = disp;
        midlet = mid;
        setFullScreenMode(true);
        graphics = getGraphics();
        if(graphics != null) {
            graphics.setClip(0,0,240,320);
        }
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bottomBarHeight = mediumFont.getHeight();
        if(graphics != null) {
            graphics.setFont(mediumFont);
        }
        bottomBarHeight = mediumFont.getHeight();
        floorY = 320 - (bottomBarHeight + 2);
        topBarHeight = 45;
        bufferHeight = 140;
        scaledViewHeight = bufferHeight + (bufferHeight >> 1);
        if((topBarHeight + scaledViewHeight + bottomBarHeight + 2) > 320) {
            croppedRows = ((scaledViewHeight + topBarHeight + bottomBarHeight + 2) - 320);
            if(croppedRows < 0) {
                croppedRows = 0;
            }
        }
        else {
            floorY -= (320 - (topBarHeight + scaledViewHeight + bottomBarHeight + 2)) / 2;
        }
        if(scaledViewHeight == -1) {
            scaledViewHeight = bufferHeight;
        }
        try {
            instance = this;
            screenCache = new PageCache(this,1,1);
            actionDispatcher = new PageCache(this);
            loadResources(0);
            digitWidth = textWidth(digitStrings[0]);
            currentState = screenCache.allocate(62,0);
            keysDown = 0;
            keysPressed = 0;
            keysReleased = 0;
            frameDelay = 10;
            keyHistoryIndex = 0;
            state = 0;
            startTime = System.currentTimeMillis();
        } catch(Exception e) {
        }
    }

    public synchronized void keyPressed(int keyCode) {
        switch(keyCode) {
            case -7:
                keysDown |= 524288;
                keysPressed |= 524288;
                break;
            case -6:
                keysDown |= 262144;
                keysPressed |= 262144;
                break;
            case -5:
                keysDown |= 131072;
                keysPressed |= 131072;
                break;
            case -4:
                keysDown |= 65536;
                keysPressed |= 65536;
                keysDown &= -57345;
                keysPressed &= -57345;
                keysReleased = 57344;
                break;
            case -3:
                keysDown |= 32768;
                keysPressed |= 32768;
                keysDown &= -90113;
                keysPressed &= -90113;
                keysReleased = 90112;
                break;
            case -2:
                keysDown |= 16384;
                keysPressed |= 16384;
                keysDown &= -106497;
                keysPressed &= -106497;
                keysReleased = 106496;
                break;
            case -1:
                keysDown |= 8192;
                keysPressed |= 8192;
                keysDown &= -114689;
                keysPressed &= -114689;
                keysReleased = 114688;
                break;
            case KEY_STAR:
                keysDown |= 1024;
                keysPressed |= 1024;
                break;
            case KEY_NUM1:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM7: {
                // keys 1, 4, 5 and 7 release the direction keys and the others of their group
                int mask = 178 ^ (1 << (keyCode - KEY_NUM0));
                keysDown &= ~(122880 | mask);
                keysPressed &= ~(122880 | mask);
                keysReleased = 122880 | mask;
            }
            // falls through to mark the key itself as pressed
            case KEY_NUM0:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM6:
            case KEY_NUM8:
            case KEY_NUM9: {
                int bit = 1 << (keyCode - KEY_NUM0);
                keysDown |= bit;
                keysPressed |= bit;
                break;
            }
            default:
                break;
        }
    }

    public synchronized void keyReleased(int keyCode) {
        switch(keyCode) {
            case -7:
                keysDown &= -524289;
                keysReleased |= 524288;
                break;
            case -6:
                keysDown &= -262145;
                keysReleased |= 262144;
                break;
            case -5:
                keysDown &= -131073;
                keysReleased |= 131072;
                break;
            case -4:
                keysDown &= -65537;
                keysReleased |= 65536;
                break;
            case -3:
                keysDown &= -32769;
                keysReleased |= 32768;
                break;
            case -2:
                keysDown &= -16385;
                keysReleased |= 16384;
                break;
            case -1:
                keysDown &= -8193;
                keysReleased |= 8192;
                break;
            case KEY_STAR:
                keysDown &= -1025;
                keysReleased |= 1024;
                break;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9: {
                int bit = 1 << (keyCode - KEY_NUM0);
                keysDown &= ~bit;
                keysReleased |= bit;
                break;
            }
            default:
                break;
        }
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException e) {
        }
    }

    private static void resumeDeferredMusic() {
        if((flags & 8) != 0) {
            return;
        }
        if(soundOption != 1) {
            return;
        }
        if(currentState.key != 64 && currentState.key != 68) {
            return;
        }
        if(soundEnabled && musicTrack != -1) {
            playMusicIfReady(musicTrack,true);
        }
    }


	public synchronized void run() {
		try {
			final long now = System.currentTimeMillis();
			// Yield once to the event queue before every frame.
	        if (!GameScreen.hasYielded) {
	            GameScreen.hasYielded = true;
	            sleepMillis(1);
	            GameScreen.display.callSerially(this);
	            return;
	        }
	        // Keep a fixed frame rate; resynchronise when running late.
	        if (GameScreen.frameBase != -1L) {
				// frameBase steps on a fixed grid of frameDelay. For example, with frameBase 1000
				// and frameDelay 50 the target is 1050. A frame that was already on schedule and
				// finds itself late at 1060 resets the base to 1060 and drops the lost time.
				final long target = GameScreen.frameBase + GameScreen.frameDelay;
				if (GameScreen.onSchedule && System.currentTimeMillis() > target) {
					GameScreen.frameBase = now;
				} else {
	            final int wait = (int)(target - System.currentTimeMillis());
				if (wait > 0)
	            {
					// hasYielded is still true here, so the rescheduled call skips the yield and
					// goes straight back to the timing check. onSchedule is cleared so the next
					// call never takes the resync branch.
					sleepMillis(10);
					GameScreen.display.callSerially(this);
					GameScreen.onSchedule = false;
					return;
				}
					// This is reached after a wait, so the base advances by exactly one frameDelay
					// (1000 becomes 1050, not 1060). Cadence is kept without snapping to the
					// current time.
					GameScreen.frameBase += GameScreen.frameDelay;
				}
			} else {
				GameScreen.frameBase = now;
			}

			GameScreen.onSchedule = true;
			GameScreen.hasYielded = false;

			// Returning inside the try skips the callSerially at the end, so while paused the loop
			// stops rescheduling itself.
			if(GameScreen.suspended){
				Thread.sleep(100L);
				return;
			}

			// frameCount counts the frames drawn, for the HUD's every-other-frame blinking.
			GameScreen.frameCount++;
			GameScreen.frameRanSinceSave = true;
			skipNextCheck = true;

			screenCache.evictMarkedAndUpdate();

			skipNextCheck = true;


	            // Music resumes only after more than one second has passed since startTime.
	            if (now - this.startTime > 1000L) {
				resumeDeferredMusic();
			}
			this.flushGraphics();

	        // Any of bits 0x18 ends the loop for good, because this return also skips the
	        // reschedule. exitGame sets 0x10.
	        if ((GameScreen.flags & 0x18) != 0) {
				return;
			}
        } catch(Exception e) {
			System.out.println("Whoopsie: " + e.getClass().getName() + " \"" + e.getMessage() + "\"");

			GameScreen.graphics.setColor(0xFF00FF);
			GameScreen.graphics.drawString(e.getClass().getName(), 0, 0, Graphics.TOP | Graphics.LEFT);

			this.flushGraphics();
			e.printStackTrace();
		}
		GameScreen.display.callSerially(this);
    }

    public static void exitGame() {
		// The flag is set first so the running frame loop stops rescheduling. The save record is
		// written before the music is stopped and released and the MIDlet is destroyed.
		flags |= 0x10;
        writeSaveRecord();
		GameScreen.stopMusic();
        GameScreen.releaseMusic();
        midlet.notifyDestroyed();
    }

    /**
     * getAppProperty returns null when the descriptor has no such entry.
     */
    public static String getVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public static int textWidth(final String text) {
        return mediumFont.stringWidth(text);
    }

    // Draws the number right-aligned in a field of seven digit widths.
    public static void drawNumber(final int x, final int y, final int value) {
        final int glyphWidth = textWidth(GameScreen.digitStrings[0]);
        int digitIndex = 0;
        int remaining = value;
        // Zero needs this branch because the digit loop would draw nothing for it.
        if (value == 0) {
			drawText(x + glyphWidth * (6 - digitIndex), y, GameScreen.digitStrings[0]);
            return;
        }
        while (remaining > 0) {
            final int digit = remaining % 10;
            remaining /= 10;
            drawText(x + glyphWidth * (6 - digitIndex), y, GameScreen.digitStrings[digit]);
            ++digitIndex;
        }
    }

    /**
     * Draws "< page/pageCount >" centred at the bottom of the screen. Both values index
     * digitStrings, so they must be 0 to 9.
     */
    public static void drawPageIndicator(final int page, final int pageCount) {
		final int glyphWidth = textWidth(GameScreen.digitStrings[0]);
        // Shift binds looser than minus, so this is (240 - 7w) / 2, which centres seven digit
        // widths. With w = 6 it gives 99.
        final int startX = 240 - glyphWidth * 7 >> 1;
        final int y = 320 - GameScreen.graphics.getFont().getHeight();
        setColor(0xFFFF00);
        drawText(startX + glyphWidth * 0, y, "< ");
		drawText(startX + glyphWidth * 2, y, GameScreen.digitStrings[page]);
        // The slash is nudged one pixel right of its digit column.
        drawText(startX + glyphWidth * 3 + 1, y, "/");
		drawText(startX + glyphWidth * 4, y, GameScreen.digitStrings[pageCount]);
        drawText(startX + glyphWidth * 5, y, " >");
    }

    public static void drawText(final int x, final int y, final String text) {
		drawTextAligned(x, y, text, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextAligned(final int x, final int y, final String text, final int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    // Draws the menu cursor (cursorImage, /csr.png) on both sides of the selected label of the
    // given width; the right one is mirrored.
    public static void drawMenuCursor(final int y, final int labelWidth) {
        int leftX = (240 - labelWidth) / 2 - GameScreen.spriteRects[0][2];
        if (leftX > 8) {
            leftX = 8;
        }
        final int rightX = 240 - (leftX + GameScreen.spriteRects[0][2]);
		drawSprite(GameScreen.cursorImage, leftX, y + 8, GameScreen.spriteRects[0]);
		drawSpriteMirrored(GameScreen.cursorImage, rightX, y + 8, GameScreen.spriteRects[0]);
    }

    public static void setColor(final int color) {
        graphics.setColor(color);
    }

    /**
     * The screen is taken as fixed at 240 by 320 here and in resetClip.
     */
    public static void fillScreen(final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void setClip(final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }

    public static void resetClip() {
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawRectangle(final int x, final int y, final int width, final int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static void fillRectangle(final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawSprite(final Image image, final int x, final int y, final int[] region) {
        if (image == null) {
            return;
        }
        saveClip();
        // The region array holds source x, y, width, height, then an anchor offset at [4] and [5]
        // that is subtracted from the target position.
        drawClippedImage(image, region[0], region[1], region[2], region[3], 0, x - region[4], y - region[5], Graphics.TOP | Graphics.LEFT);
        restoreClip();
    }

    // Draws the region mirrored horizontally (transform 2).
    public static void drawSpriteMirrored(final Image image, final int x, final int y, final int[] region) {
        graphics.drawRegion(image, region[0], region[1], region[2], region[3], 2, x - region[4], y - region[5], Graphics.TOP | Graphics.LEFT);
    }

    public static int nextRandom() {
        final int i = random.nextInt();
        // Negation keeps the result non-negative except for Integer.MIN_VALUE, which overflows
        // back to itself.
        return (i >= 0) ? i : (-i);
    }

    /**
     * This maps an action code to its handler and returns the handler's result. Codes 4 and 8
     * share a handler, 33 does nothing, and 107 exits.
     */
    public static int dispatchAction(final int key, final CacheNode cacheNode) {
        switch (key) {
            case 1: {
                return updateStandState(cacheNode);
            }
            case 2: {
                return updateWalkState(cacheNode);
            }
            case 3: {
                return updatePunchCombo(cacheNode);
            }
            case 4:
            case 8: {
                return updateOneShotAttack(cacheNode);
            }
            case 5: {
                return updateBlock(cacheNode);
            }
            case 6: {
                return updateStance(cacheNode);
            }
            case 7: {
                return updateDashAttack(cacheNode);
            }
			case 9: {
                return updateJump(cacheNode);
            }
            case 10: {
                return updateJumpKick(cacheNode);
            }
			case 36: {
                return updatePlayerLives(cacheNode);
            }
            case 11: {
                return updateLanding(cacheNode);
            }
            case 12: {
                return updateFlinch(cacheNode);
            }
            case 13: {
                return updateStunned(cacheNode);
            }
            case 14: {
                return updateKnockedFlying(cacheNode);
            }
            case 15: {
                return updateFall(cacheNode);
            }
            case 16: {
                return updateGrabbed(cacheNode);
            }
            case 17: {
                return updateThrown(cacheNode);
            }
            case 18: {
                return updateLifted(cacheNode);
            }
            case 19: {
                return updateKnockedDown(cacheNode);
            }
            case 20: {
                return updateGetUp(cacheNode);
            }
			case 23: {
                return updateFlyingKick(cacheNode);
            }
            case 24: {
                return updateGrabStart(cacheNode);
            }
            case 25: {
                return updateGrabHold(cacheNode);
            }
            case 26: {
                return updateThrow(cacheNode);
            }
            case 27: {
                return updateKnee(cacheNode);
            }
            case 28: {
                return updateAirborne(cacheNode);
            }
            case 30: {
                return updateThrow(cacheNode);
            }
            case 31: {
                return updateLiftAttack(cacheNode);
            }
            case 32: {
                return updateDying(cacheNode);
            }
            case 33: {
                return 0;
            }
            case 34: {
                return updateItemPickup(cacheNode);
            }
            case 35: {
                return updateReleaseState(cacheNode);
			}
			case 29: {
                return updateRoll(cacheNode);
            }
            case 62: {
                return initMenu(cacheNode);
            }
            case 63: {
                return loadSettings(cacheNode);
            }
            case 64: {
                return runIntro(cacheNode);
            }
            case 43: {
                return updateFallingItem(cacheNode);
            }
            case 42: {
                return updateThrownItem(cacheNode);
            }
            case 39: {
                return updateGoSign(cacheNode);
            }
            case 47: {
                return updateTrapLeft(cacheNode);
            }
            case 40: {
                return updateBossMarker(cacheNode);
            }
            case 45: {
                return updateRollingItem(cacheNode);
            }
            case 44: {
                return updateBouncingItem(cacheNode);
            }
            case 38: {
                return updateHitEffect(cacheNode);
            }
            case 41: {
                return updateItem(cacheNode);
            }
            case 46: {
                return updateTrapRight(cacheNode);
			}
			case 48: {
                return updateHiding(cacheNode);
            }
            case 49: {
                return updateEndingActor(cacheNode);
            }
            case 37: {
                return clearFlags(cacheNode);
            }
            case 65: {
                return runStageClear(cacheNode);
            }
            case 66: {
                return startGame(cacheNode);
            }
            case 67: {
                return startLevel(cacheNode);
            }
            case 68: {
                return updateGameplay(cacheNode);
            }
            case 69: {
                return runContinueCountdown(cacheNode);
            }
            case 70: {
                return updatePauseMenu(cacheNode);
            }
            case 71: {
                return runSplashScreen(cacheNode);
            }
            case 72: {
                return enterTitleScreen(cacheNode);
            }
            case 73: {
                return runTitleScreen(cacheNode);
            }
            case 74: {
                return runLoadSequence(cacheNode);
            }
			case 75: {
                return enterMainMenu(cacheNode);
            }
			case 76: {
                return updateMainMenu(cacheNode);
            }
            case 77: {
                return loadStep(cacheNode, 1);
            }
            case 78: {
                return loadStep(cacheNode, 2);
            }
            case 79: {
                return loadStep(cacheNode, 3);
            }
            case 80: {
                return loadGameOverScreen(cacheNode);
            }
            case 81: {
                return runGameOverScreen(cacheNode);
            }
            case 82: {
                return enterSavedGameMenu(cacheNode);
            }
            case 83: {
                return updateSavedGameMenu(cacheNode);
            }
            case 84: {
                return updateQuitConfirm(cacheNode);
            }
            case 85: {
                return enterSettingsMenu(cacheNode);
            }
            case 86: {
                return updateSettingsMenu(cacheNode);
            }
            case 87: {
                return updateLanguageMenu(cacheNode);
            }
            case 88: {
                return updateHelpScreen(cacheNode);
            }
            case 89: {
                return enterHelpMenu(cacheNode);
            }
            case 90: {
                return updateHelpMenu(cacheNode);
            }
            case 91: {
                return startPractice(cacheNode);
            }
            case 92: {
                return loadPractice(cacheNode);
            }
            case 93: {
                return updatePractice(cacheNode);
            }
			case 94: {
                return updateAboutMenu(cacheNode);
            }
			case 95: {
                return enterHighScores(cacheNode);
            }
			case 96: {
                return updateHighScores(cacheNode);
            }
			case 97: {
                return enterCharacterSelect(cacheNode);
            }
			case 98: {
                return updateCharacterSelect(cacheNode);
            }
			case 99: {
                return enterHelpPages(cacheNode);
            }
			case 100: {
                return updateHelpPages(cacheNode);
            }
			case 101: {
                return startEnding(cacheNode);
            }
			case 102: {
                return loadEnding(cacheNode);
            }
			case 103: {
                return updateEnding(cacheNode);
            }
			case 104: {
                return enterCredits(cacheNode);
            }
			case 105: {
                return updateCredits(cacheNode);
            }
			case 106: {
                return chooseStartScreen(cacheNode);
            }
			case 107: {
                exitGame();
                return 0;
            }
			// An unknown code resets the node's step to 0 and hands it to page 1 of
			// actionDispatcher.
			default: {
                cacheNode.step = 0;
                actionDispatcher.setKey(1, cacheNode);
                return 0;
            }
		}
    }

	private static int updateEndingActor(CacheNode cacheNode) {
		stepAnimation(true, cacheNode);
		addSprite(0, cacheNode);
		return 0;
	}


	/**
	 * Advances one actor by one tick. It runs its script, applies actor.inputMask according to
	 * actorType, then always runs the fall, sprite and victim-queue steps. moveSpeeds needs a row
	 * for every actorType handled here. Types 0 and 1 read columns 0 to 4; types 2 to 5 read
	 * columns 0 and 1. Always returns 0.
	 */
	private static int updateStandState(CacheNode actor) {
		stepAnimation(true, actor);
		// Only enemies (bucket 2) get updateSpriteAi. It runs after the first script step and
		// before actor.inputMask is read below.
		if (actor.bucket == 2) {
			updateSpriteAi(actor);
		}
		CacheNode other;

		switch (actor.actorType) {
		case 0:
			if ((actor.inputMask & 2) != 0) {
				// While carryType is 2, walking uses action 32 instead of 1, and no grab of a
				// neighbour is tried.
				if (actor.carryType == 2) {
					// With bit 0x8000 set, a press toward the other side only turns the actor,
					// because facing is set below either way; it starts moving on the next tick.
					// With the bit clear it moves at once.
					if ((actor.inputMask & 0x8000) == 0 || actor.facing == 0) {
						setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
						actor.animState = 32;
						actionDispatcher.setKey(2, actor);
						stepAnimation(true, actor);
						stepX(actor);
					}
					actor.facing = 0;

				} else {
					other = findGrabTarget(actor);
					// A grab is refused while something is held. Both actors lose bits 0x1c and
					// restart actionTicks; only the neighbour gets 0x400, and actor.grabTarget
					// links the pair.
					if (other != null && actor.heldActor == null) {
						// grab the neighbouring actor: actor goes to page 24, other to page 16
						// (held)
						addPending(46, 24, actor);
						addPending(20, 16, other);
						actor.statusFlags &= ~0x1c;

						actor.actionTicks = 0;
						other.statusFlags &= ~0x1c;
						other.statusFlags |= 0x400;

						other.actionTicks = 0;
						actor.grabTarget = other;
					} else {
						if ((actor.inputMask & 0x8000) == 0 || actor.facing == 0) {
							setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
							actor.animState = 1;
							actionDispatcher.setKey(2, actor);
							stepAnimation(true, actor);
							stepX(actor);
						}
						actor.facing = 0;
					}
				}

			} else if ((actor.inputMask & 1) != 0) {
				if (actor.carryType == 2) {
					// Same rule as the right-hand press, using bit 0x4000 and facing 1.
					if ((actor.inputMask & 0x4000) == 0 || actor.facing == 1) {
						setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
						actor.animState = 32;
						actionDispatcher.setKey(2, actor);
						stepAnimation(true, actor);
						stepX(actor);
					}
					actor.facing = 1;

				} else {
					other = findGrabTarget(actor);
					if (other != null && actor.heldActor == null) {
						addPending(46, 24, actor);
						addPending(20, 16, other);
						actor.statusFlags &= ~0x1c;

						actor.actionTicks = 0;
						other.statusFlags &= ~0x1c;
						other.statusFlags |= 0x400;

						other.actionTicks = 0;
						actor.grabTarget = other;
					} else {
						if ((actor.inputMask & 0x4000) == 0 || actor.facing == 1) {
							setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
							actor.animState = 1;
							actionDispatcher.setKey(2, actor);
							stepAnimation(true, actor);
							stepX(actor);
						}
						actor.facing = 1;
					}
				}

			} else if ((actor.inputMask & 4) != 0) {
				if (actor.carryType == 2) {
					setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepZ(actor);
				} else {
					other = findGrabTarget(actor);
					if (other != null && actor.heldActor == null) {
						addPending(46, 24, actor);
						addPending(20, 16, other);
						actor.statusFlags &= ~0x1c;

						actor.actionTicks = 0;
						other.statusFlags &= ~0x1c;
						other.statusFlags |= 0x400;

						other.actionTicks = 0;
						actor.grabTarget = other;
					} else {
						setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
						actor.animState = 1;
						actionDispatcher.setKey(2, actor);
						stepAnimation(true, actor);
						stepZ(actor);
					}
				}
			} else if ((actor.inputMask & 8) != 0) {
				if (actor.carryType == 2) {
					setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepZ(actor);
				} else {
					other = findGrabTarget(actor);
					if (other != null && actor.heldActor == null) {
						addPending(46, 24, actor);
						addPending(20, 16, other);
						actor.statusFlags &= ~0x1c;

						actor.actionTicks = 0;
						other.statusFlags &= ~0x1c;
						other.statusFlags |= 0x400;

						other.actionTicks = 0;
						actor.grabTarget = other;

					} else {
						setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
						actor.animState = 1;
						actionDispatcher.setKey(2, actor);
						stepAnimation(true, actor);
						stepZ(actor);
					}
				}
			}
			// This chain is separate from the direction chain above, so for actorType 0 a move and
			// an action can both run in the same tick. The other actor types use one chain, where
			// a pressed direction blocks every action.
			if ((actor.inputMask & 0x10) != 0) {
				// Both movement components are zeroed so that motion set by a direction earlier in
				// this tick does not carry into the action.
				setVelocityXFixed(actor, 0);
				setVelocityZFixed(actor, 0);
				if (actor.heldActor != null) {
					switch (actor.carryType) {
					case 0:
						actor.animState = 25;
						actionDispatcher.setKey(35, actor);
						stepAnimation(true, actor);
						break;

					case 1:
						actor.animState = 26;
						actionDispatcher.setKey(35, actor);
						stepAnimation(true, actor);
						break;
					case 2:
						actor.animState = 29;
						actionDispatcher.setKey(35, actor);
						stepAnimation(true, actor);
						break;

					case 3:
						actor.animState = 33;
						actionDispatcher.setKey(35, actor);
						stepAnimation(true, actor);
						break;
					}
				} else {
					other = findPickup(actor);
					if (other != null) {
						// heldActor must be assigned before carryType is copied from it. Bit 0x100
						// marks other as carried.
						actor.heldActor = other;
						if (other.carryType == 2) {
							actor.animState = 28;
						} else {
							actor.animState = 24;
						}
						actionDispatcher.setKey(34, actor);
						actor.carryType = actor.heldActor.carryType;
						actor.heldActor.statusFlags |= 0x100;

						stepAnimation(true, actor);
					} else {
						if (isEnemyAhead(actor)) {
							// Velocity 655360 is 10 units and acceleration 163840 is 2.5 units in
							// 16.16. Both signs flip with facing, so the lunge is mirrored.
							if (actor.facing != 0) {
								setMotionX(actor, -655360, 163840);
							} else {
								setMotionX(actor, 655360, -163840);
							}
							actor.animState = 38;
							actionDispatcher.setKey(7, actor);
							stepAnimation(true, actor);
						} else if ((actor.statusFlags & 1) != 0) {
							actor.animState = 4;
							actionDispatcher.setKey(3, actor);
							stepAnimation(true, actor);
						} else {
							actor.animState = 3;
							actionDispatcher.setKey(3, actor);
							stepAnimation(true, actor);
						}
					}
				}
			} else if ((actor.inputMask & 0x20) != 0) {
				setVelocityXFixed(actor, 0);
				setVelocityZFixed(actor, 0);
				// With nothing held and a foe nearby, action 41 comes first. Otherwise carryType 2
				// blocks this action entirely.
				if (actor.heldActor == null && isEnemyAhead(actor)) {
					actor.animState = 41;
					actionDispatcher.setKey(4, actor);
					stepAnimation(true, actor);
				} else if (actor.carryType != 2) {
					actor.animState = 5;
					actionDispatcher.setKey(4, actor);
					stepAnimation(true, actor);
				}
			} else if ((actor.inputMask & 0x400) != 0 && actor.carryType != 2) {
				setVelocityXFixed(actor, 0);
				setVelocityZFixed(actor, 0);
				if (actor.heldActor != null) {
					actor.heldActor.animFlags = 0;
					if (actor.carryType == 3) {
						actor.heldActor.step = 6;
					} else {
						actor.heldActor.step = 0;
					}
					// drop the held actor with a small toss toward the facing side
					if (actor.facing != 0) {
						setVelocityXFixed(actor.heldActor, -4 * 65536);
					} else {
						setVelocityXFixed(actor.heldActor, 4 * 65536);
					}

					// The vertical velocity and acceleration are -6 and 8 units in 16.16 fixed
					// point. carryType still holds the old value when step is chosen above, so it
					// is reset to -1 only after the drop.
					setMotionY(actor.heldActor, -6 * 65536, 8 * 65536);
					actionDispatcher.setKey(43, actor.heldActor);
					actor.heldActor = null;
					actor.carryType = -1;

				}
				actor.animState = 35;
				actionDispatcher.setKey(5, actor);
				stepAnimation(true, actor);

			} else if ((actor.inputMask & 0x800) != 0 && actor.carryType != 2) {
				setVelocityXFixed(actor, 0);
				setVelocityZFixed(actor, 0);
				actor.animState = 9;
				actionDispatcher.setKey(6, actor);
				stepAnimation(true, actor);

			} else if ((actor.inputMask & 0x40) != 0 && actor.heldActor == null) {
				setVelocityXFixed(actor, 0);
				setVelocityZFixed(actor, 0);
				actor.animState = 40;
				actionDispatcher.setKey(8, actor);
				stepAnimation(true, actor);

			} else if ((actor.inputMask & 0x1000) != 0) {
				setVelocityXFixed(actor, 0);
				setVelocityZFixed(actor, 0);
				if (actor.carryType == 1) {
					actor.animState = 27;
					actionDispatcher.setKey(35, actor);
					stepAnimation(true, actor);

				} else if (actor.heldActor == null) {
					actor.animState = 42;
					actionDispatcher.setKey(8, actor);
					stepAnimation(true, actor);

				}
			} else if ((actor.inputMask & 0x80) != 0 && actor.carryType != 2) {
				if (actor.facing != 0) {
					// Columns 3, 2 and 4 of the actor's moveSpeeds row feed setMotion. Column 3 is
					// negated when facing is 1, so the move is mirrored.
					setMotion(actor, -moveSpeeds[actor.actorType][3], moveSpeeds[actor.actorType][2], 0, 0,
							moveSpeeds[actor.actorType][4], 0);
				} else {
					setMotion(actor, moveSpeeds[actor.actorType][3], moveSpeeds[actor.actorType][2], 0, 0,
							moveSpeeds[actor.actorType][4], 0);
				}
				actor.animState = 6;
				actionDispatcher.setKey(9, actor);

				stepAnimation(true, actor);
				stepX(actor);
				stepY(actor);
			}
			break;
		case 1:
			if ((actor.inputMask & 2) != 0) {
				if (actor.carryType == 2) {
					actor.facing = 0;
					setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepX(actor);
				} else {
					actor.facing = 0;
					setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
					actor.animState = 1;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepX(actor);
				}
			} else if ((actor.inputMask & 1) != 0) {
				if (actor.carryType == 2) {
					actor.facing = 1;
					setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);

					stepAnimation(true, actor);
					stepX(actor);
				} else {
					actor.facing = 1;
					setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
					actor.animState = 1;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepX(actor);
				}
			} else if ((actor.inputMask & 4) != 0) {
				if (actor.carryType == 2) {
					setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepZ(actor);
				} else {
					setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
					actor.animState = 1;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepZ(actor);
				}
			} else if ((actor.inputMask & 8) != 0) {
				setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
				// Same choice as the other directions: action 32 while carryType is 2, else 1.
				actor.animState = actor.carryType == 2 ? 32 : 1;
				actionDispatcher.setKey(2, actor);
				stepAnimation(true, actor);
				stepZ(actor);
			}

			else if ((actor.inputMask & 0x10) != 0) {
				if (actor.heldActor != null) {
					switch (actor.carryType) {
					case 0:
						actor.animState = 25;
						actionDispatcher.setKey(35, actor);
						stepAnimation(true, actor);
						break;

					case 1:
						actor.animState = 26;
						actionDispatcher.setKey(35, actor);
						stepAnimation(true, actor);
						break;
					case 2:
						actor.animState = 29;
						actionDispatcher.setKey(35, actor);
						stepAnimation(true, actor);
						break;

					case 3:
						actor.animState = 33;
						actionDispatcher.setKey(35, actor);
						stepAnimation(true, actor);
						break;
					}
				} else {
					other = findPickup(actor);
					if (other != null) {
						actor.heldActor = other;
						if (other.carryType == 2) {
							actor.animState = 28;
						} else {
							actor.animState = 24;
						}
						actionDispatcher.setKey(34, actor);
						actor.carryType = actor.heldActor.carryType;
						actor.heldActor.statusFlags |= 0x100;

						stepAnimation(true, actor);
					} else if ((actor.statusFlags & 1) != 0) {
						actor.animState = 4;
						actionDispatcher.setKey(3, actor);
						stepAnimation(true, actor);
					} else {
						actor.animState = 3;
						actionDispatcher.setKey(3, actor);
						stepAnimation(true, actor);
					}
				}
			} else if ((actor.inputMask & 0x20) != 0 && actor.carryType != 2) {
				actor.animState = 5;
				actionDispatcher.setKey(4, actor);
				stepAnimation(true, actor);
			} else if ((actor.inputMask & 0x800) != 0 && actor.carryType != 2) {
				actor.animState = 9;
				actionDispatcher.setKey(6, actor);
				stepAnimation(true, actor);
			} else if ((actor.inputMask & 0x1000) != 0 && actor.carryType == 1) {
				actor.animState = 27;
				actionDispatcher.setKey(35, actor);
				stepAnimation(true, actor);
			} else if ((actor.inputMask & 0x80) != 0 && actor.carryType != 2) {
				if (actor.facing != 0) {
					setMotion(actor, -moveSpeeds[actor.actorType][3], moveSpeeds[actor.actorType][2], 0, 0,
							moveSpeeds[actor.actorType][4], 0);
				} else {
					setMotion(actor, moveSpeeds[actor.actorType][3], moveSpeeds[actor.actorType][2], 0, 0,
							moveSpeeds[actor.actorType][4], 0);
				}
				actor.animState = 6;
				actionDispatcher.setKey(9, actor);
				stepAnimation(true, actor);
				stepX(actor);
				stepY(actor);
			}

			break;

		case 5:
		case 4:
		case 2:
			if ((actor.inputMask & 2) != 0) {
				if (actor.carryType == 2) {
					actor.facing = 0;
					setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepX(actor);
				} else {
					actor.facing = 0;
					setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
					actor.animState = 1;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepX(actor);
				}
			} else if ((actor.inputMask & 1) != 0) {
				if (actor.carryType == 2) {
					actor.facing = 1;
					setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepX(actor);
				} else {
					actor.facing = 1;
					setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
					actor.animState = 1;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepX(actor);
				}
			} else if ((actor.inputMask & 4) != 0) {
				if (actor.carryType == 2) {
					setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepZ(actor);
				} else {
					setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
					actor.animState = 1;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepZ(actor);
				}
			} else if ((actor.inputMask & 8) != 0) {
				if (actor.carryType == 2) {
					setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
					actor.animState = 32;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepZ(actor);
				} else {
					setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
					actor.animState = 1;
					actionDispatcher.setKey(2, actor);
					stepAnimation(true, actor);
					stepZ(actor);
				}
			}
			else if ((actor.inputMask & 0x10) != 0) {
				if (actor.heldActor != null) {
					actor.animState = 29;
					actionDispatcher.setKey(35, actor);
					stepAnimation(true, actor);
				} else {
					other = findPickup(actor);
					if (other != null) {
						actor.heldActor = other;
						actor.animState = 28;
						actionDispatcher.setKey(34, actor);
						actor.carryType = actor.heldActor.carryType;
						actor.heldActor.statusFlags |= 0x100;

						stepAnimation(true, actor);
					} else if ((actor.statusFlags & 1) != 0) {
						actor.animState = 4;
						actionDispatcher.setKey(3, actor);
						stepAnimation(true, actor);
					} else {
						actor.animState = 3;
						actionDispatcher.setKey(3, actor);
						stepAnimation(true, actor);
					}
				}
			} else if ((actor.inputMask & 0x20) != 0 && actor.heldActor == null) {
				actor.animState = 5;
				actionDispatcher.setKey(4, actor);
				stepAnimation(true, actor);
			} else if ((actor.inputMask & 0x800) != 0 && actor.heldActor == null) {
				actor.animState = 9;
				actionDispatcher.setKey(6, actor);
				stepAnimation(true, actor);
			} else if ((actor.inputMask & 0x1000) != 0 && actor.heldActor == null) {
				// Only actorType 4 gets the mirrored setMotionX lunge and page 29; types 2 and 5
				// use page 8 without moving.
				if (actor.actorType == 4) {
					actor.animState = 34;
					if (actor.facing != 0) {
						setMotionX(actor, -655360, 163840);
					} else {
						setMotionX(actor, 655360, -163840);
					}
					actionDispatcher.setKey(29, actor);
					stepAnimation(true, actor);
				} else {
					actor.animState = 34;
					actionDispatcher.setKey(8, actor);
					stepAnimation(true, actor);
				}
			} else if ((actor.inputMask & 0x40) != 0 && actor.heldActor == null) {
				// The player is pinned beside actor using plain unit offsets: 14 on x for type 2,
				// and 18 on x and -15 on y for type 4. z + 1 goes through setZFixed, and the player
				// is turned to face actor.
				if (isNearPlayer(actor)) {
					switch (actor.actorType) {
					case 2:
						addPending(35, 30, actor);

						addPending(21, 17, playerActor);

						actor.statusFlags &= ~0x1c;

						actor.actionTicks = 0;

						playerActor.statusFlags &= ~0x1c;
						playerActor.statusFlags |= 0x400;

						playerActor.actionTicks = 0;

						actor.grabTarget = playerActor;
						if (actor.facing != 0) {
							setX(actor.grabTarget, (actor.posX - 14));

							setY(actor.grabTarget, (actor.posY));

							setZFixed(actor.grabTarget, (actor.posZFixed + 1));

							playerActor.facing = 0;

							setMotion(actor.grabTarget, 65536 * 10, -22 * 65536, 0, 0,
									524288);

						} else {
							setX(actor.grabTarget, (actor.posX + 14));

							setY(actor.grabTarget, (actor.posY));

							setZFixed(actor.grabTarget, (actor.posZFixed + 1));

							playerActor.facing = 1;

							setMotion(actor.grabTarget, -65536 * 10, -22 * 65536, 0, 0,
									524288);

						}

						actor.animFlags &= ~8;

						break;
					case 4:
						addPending(35, 31, actor);

						addPending(22, 18, playerActor);

						actor.statusFlags &= ~0x1c;

						actor.actionTicks = 0;

						playerActor.statusFlags &= ~0x1c;
						playerActor.statusFlags |= 0x400;

						playerActor.actionTicks = 0;

						actor.grabTarget = playerActor;
						if (actor.facing != 0) {
							setX(actor.grabTarget, (actor.posX - 18));

							setY(actor.grabTarget, (actor.posY - 15));

							setZFixed(actor.grabTarget, (actor.posZFixed + 1));

							playerActor.facing = 0;

						} else {
							setX(actor.grabTarget, (actor.posX + 18));

							setY(actor.grabTarget, (actor.posY - 15));

							setZFixed(actor.grabTarget, (actor.posZFixed + 1));

							playerActor.facing = 1;

						}
						actor.animFlags &= ~8;
						break;

					}

				}

			}
			break;

		case 3:
			if ((actor.inputMask & 2) != 0) {
				actor.facing = 0;
				setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
				actor.animState = 1;
				actionDispatcher.setKey(2, actor);
				stepAnimation(true, actor);
				stepX(actor);
			} else if ((actor.inputMask & 1) != 0) {
				actor.facing = 1;
				setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
				actor.animState = 1;
				actionDispatcher.setKey(2, actor);

				stepAnimation(true, actor);
				stepX(actor);
			} else if ((actor.inputMask & 4) != 0) {
				setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
				actor.animState = 1;
				actionDispatcher.setKey(2, actor);
				stepAnimation(true, actor);
				stepZ(actor);
			} else if ((actor.inputMask & 8) != 0) {
				setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
				actor.animState = 1;
				actionDispatcher.setKey(2, actor);
				stepAnimation(true, actor);
				stepZ(actor);
			}
			else if ((actor.inputMask & 0x10) != 0) {
				if (actor.heldActor != null) {
					actor.animState = 33;
					actionDispatcher.setKey(35, actor);
					stepAnimation(true, actor);
				} else {
					other = findPickup(actor);
					if (other != null) {
						actor.heldActor = other;
						actor.animState = 24;
						actionDispatcher.setKey(34, actor);
						actor.carryType = actor.heldActor.carryType;
						actor.heldActor.statusFlags |= 0x100;

						stepAnimation(true, actor);
					} else if ((actor.statusFlags & 1) != 0) {
						actor.animState = 4;
						actionDispatcher.setKey(3, actor);
						stepAnimation(true, actor);
					} else {
						actor.animState = 3;
						actionDispatcher.setKey(3, actor);
						stepAnimation(true, actor);
					}
				}
			} else if ((actor.inputMask & 0x20) != 0) {
				actor.animState = 5;
				actionDispatcher.setKey(4, actor);
				stepAnimation(true, actor);
			} else if ((actor.inputMask & 0x800) != 0) {
				actor.animState = 9;
				actionDispatcher.setKey(6, actor);
				stepAnimation(true, actor);
			}

			break;

		default:
			break;
		}
		// These three steps run for every actor type, including types the switch ignores, and
		// after any branch above.
		startFall(actor);
		addSprite(2, actor);
		queueVictim(actor);
		// Bits 0x1c and actionTicks survive only while the actor stays idle (action 0) with time
		// left on the timer. Any new action or an expired timer clears both; otherwise the timer
		// drops by one per call.
		if ((actor.actionTicks == 0) || (actor.animState != 0)) {
			actor.statusFlags &= ~0x1c;

			actor.actionTicks = 0;
		} else {
			actor.actionTicks--;
		}
		return 0;
	}


    /**
     * Per-tick handler for an actor that is free to move, chosen by actorType. Always returns 0.
     */
    private static int updateWalkState(CacheNode actor) {
        stepAnimation(true, actor);
        if (actor.bucket == 2) {
            updateSpriteAi(actor);
        }
        switch (actor.actorType) {
            case 0:
                if ((actor.inputMask & 2) != 0) {
                    // Pressing a direction next to a grab target starts the paired action on both
                    // actors instead of moving. This needs heldActor to be null, so an actor
                    // already holding something just walks.
                    CacheNode target = findGrabTarget(actor);
                    if (target != null && actor.heldActor == null) {
                        addPending(46, 24, actor);
                        addPending(20, 16, target);
                        // The target loses flags 0x1c and gains 0x400. Its actionTicks restarts at
                        // zero so its paired action begins on this tick.
                        target.statusFlags &= ~0x1c;
                        target.statusFlags |= 0x400;
                        target.actionTicks = 0;
                        actor.grabTarget = target;
                    } else {
                        // With 0x8000 set, the tick that turns the actor right only changes
                        // facing, and movement starts on the next tick. 0x4000 does the same for
                        // left.
                        if ((actor.inputMask & 0x8000) == 0 || actor.facing == 0) {
                            // Column 0 of moveSpeeds is the horizontal speed for this actorType,
                            // and column 1 is the depth speed. Each is negated for the opposite
                            // direction.
                            setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
                            stepX(actor);
                        }
                        actor.facing = 0;
                    }
                } else if ((actor.inputMask & 1) != 0) {
                    CacheNode target = findGrabTarget(actor);
                    if (target != null && actor.heldActor == null) {
                        addPending(46, 24, actor);
                        addPending(20, 16, target);
                        target.statusFlags &= ~0x1c;
                        target.statusFlags |= 0x400;
                        target.actionTicks = 0;
                        actor.grabTarget = target;
                    } else {
                        if ((actor.inputMask & 0x4000) == 0 || actor.facing == 1) {
                            setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
                            stepX(actor);
                        }
                        actor.facing = 1;
                    }
                } else if ((actor.inputMask & 4) != 0) {
                    CacheNode target = findGrabTarget(actor);
                    if (target != null && actor.heldActor == null) {
                        addPending(46, 24, actor);
                        addPending(20, 16, target);
                        target.statusFlags &= ~0x1c;
                        target.statusFlags |= 0x400;
                        target.actionTicks = 0;
                        actor.grabTarget = target;
                    } else {
                        setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
                        stepZ(actor);
                    }
                } else if ((actor.inputMask & 8) != 0) {
                    CacheNode target = findGrabTarget(actor);
                    if (target != null && actor.heldActor == null) {
                        addPending(46, 24, actor);
                        addPending(20, 16, target);
                        target.statusFlags &= ~0x1c;
                        target.statusFlags |= 0x400;
                        target.actionTicks = 0;
                        actor.grabTarget = target;
                    } else {
                        setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
                        stepZ(actor);
                    }
                } else {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.carryType == 2) {
                        actor.animState = 31;
                    } else if (actor.heldActor != null) {
                        actor.animState = 30;
                    } else {
                        actor.animState = 0;
                    }
                    actionDispatcher.setKey(1, actor);
                    stepAnimation(true, actor);
                }
                // For type 0 the direction keys are handled first, and these action bits can then
                // take over in the same tick. The zeroed X and Z cancel the speed the keys just
                // set. Priority is 0x10, 0x20, 0x400, 0x800, 0x40, 0x1000, then 0x80, and only the
                // first match acts. Each break leaves only the switch, so the calls after it still
                // run.
                if ((actor.inputMask & 0x10) != 0) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.heldActor != null) {
                        switch (actor.carryType) {
                            case 0:
                                actor.animState = 25;
                                actionDispatcher.setKey(35, actor);
                                stepAnimation(true, actor);
                                break;
                            case 1:
                                actor.animState = 26;
                                actionDispatcher.setKey(35, actor);
                                stepAnimation(true, actor);
                                break;
                            case 2:
                                actor.animState = 29;
                                actionDispatcher.setKey(35, actor);
                                stepAnimation(true, actor);
                                break;
                            case 3:
                                actor.animState = 33;
                                actionDispatcher.setKey(35, actor);
                                stepAnimation(true, actor);
                                break;
                            default:
                                break;
                        }
                        // Leaves the outer switch, so an actor that is holding something never
                        // starts a pickup or lunge from 0x10.
                        break;
                    }
                    CacheNode other = findPickup(actor);
                    if (other != null) {
                        actor.heldActor = other;
                        if (other.carryType == 2) {
                            actor.animState = 28;
                        } else {
                            actor.animState = 24;
                        }
                        actionDispatcher.setKey(34, actor);
                        // carryType follows the held actor's carryType for as long as the hold lasts.
                        // -1 is written when the hold ends.
                        actor.carryType = actor.heldActor.carryType;
                        actor.heldActor.statusFlags |= 0x100;
                        stepAnimation(true, actor);
                        break;
                    }
                    if (isEnemyAhead(actor)) {
                        if (actor.facing != 0) {
                            // Velocity and acceleration are scaled by 65536: 10 * 65536 is 10
                            // units and 163840 is 2.5. Both signs flip with facing.
                            setMotionX(actor, -10 * 65536, 163840);
                        } else {
                            setMotionX(actor, 10 * 65536, -163840);
                        }
                        actor.animState = 38;
                        actionDispatcher.setKey(7, actor);
                        stepAnimation(true, actor);
                    } else if ((actor.statusFlags & 1) != 0) {
                        actor.animState = 4;
                        actionDispatcher.setKey(3, actor);
                        stepAnimation(true, actor);
                    } else {
                        actor.animState = 3;
                        actionDispatcher.setKey(3, actor);
                        stepAnimation(true, actor);
                    }
                    break;
                }
                if ((actor.inputMask & 0x20) != 0) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.heldActor == null && isEnemyAhead(actor)) {
                        actor.animState = 41;
                        actionDispatcher.setKey(4, actor);
                        stepAnimation(true, actor);
                        break;
                    }
                    if (actor.carryType != 2) {
                        actor.animState = 5;
                        actionDispatcher.setKey(4, actor);
                        stepAnimation(true, actor);
                    }
                    break;
                }
                if ((actor.inputMask & 0x400) != 0 && actor.carryType != 2) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.heldActor != null) {
                        // Dropping resets the held actor's animFlags. Its timer starts at 6 for
                        // carryType 3 and at 0 otherwise, before page 43 runs on it.
                        actor.heldActor.animFlags = 0;
                        if (actor.carryType == 3) {
                            actor.heldActor.step = 6;
                        } else {
                            actor.heldActor.step = 0;
                        }
                        if (actor.facing != 0) {
                            // 262144 is 4.0 in the same scale, which pushes the dropped actor
                            // toward the facing side. The vertical velocity and acceleration below
                            // are -6.0 and 8.0 (-393216 and 524288).
                            setVelocityXFixed(actor.heldActor, -262144);
                        } else {
                            setVelocityXFixed(actor.heldActor, 262144);
                        }
                        setMotionY(actor.heldActor, -393216, 524288);
                        actionDispatcher.setKey(43, actor.heldActor);
                        actor.heldActor = null;
                        // The hold and carryType are cleared together, so later tests on heldActor
                        // == null and carryType != 2 agree.
                        actor.carryType = -1;
                    }
                    actor.animState = 35;
                    actionDispatcher.setKey(5, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x800) != 0 && actor.carryType != 2) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 9;
                    actionDispatcher.setKey(6, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x40) != 0 && actor.heldActor == null) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 40;
                    actionDispatcher.setKey(8, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x1000) != 0) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.carryType == 1) {
                        actor.animState = 27;
                        actionDispatcher.setKey(35, actor);
                        stepAnimation(true, actor);
                        break;
                    }
                    if (actor.heldActor == null) {
                        actor.animState = 42;
                        actionDispatcher.setKey(8, actor);
                        stepAnimation(true, actor);
                    }
                    break;
                }
                // Columns 2 to 4 of moveSpeeds feed the box, and column 3 is mirrored by facing.
                // The advance calls apply it on the same tick.
                if ((actor.inputMask & 0x80) != 0 && actor.carryType != 2) {
                    if (actor.facing != 0) {
                        setMotion(actor, -moveSpeeds[actor.actorType][3], moveSpeeds[actor.actorType][2], 0, 0,
                                moveSpeeds[actor.actorType][4], 0);
                    } else {
                        setMotion(actor, moveSpeeds[actor.actorType][3], moveSpeeds[actor.actorType][2], 0, 0,
                                moveSpeeds[actor.actorType][4], 0);
                    }
                    actor.animState = 6;
                    actionDispatcher.setKey(9, actor);
                    stepAnimation(true, actor);
                    stepX(actor);
                    stepY(actor);
                }
                break;
            // Type 1 tests the action bits before the direction keys, so an action press stops
            // movement on that tick instead of following it.
            case 1:
                if ((actor.inputMask & 0x10) != 0) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.heldActor != null) {
                        switch (actor.carryType) {
                            case 0:
                                actor.animState = 25;
                                actionDispatcher.setKey(35, actor);
                                stepAnimation(true, actor);
                                break;
                            case 1:
                                actor.animState = 26;
                                actionDispatcher.setKey(35, actor);
                                stepAnimation(true, actor);
                                break;
                            case 2:
                                actor.animState = 29;
                                actionDispatcher.setKey(35, actor);
                                stepAnimation(true, actor);
                                break;
                            case 3:
                                actor.animState = 33;
                                actionDispatcher.setKey(35, actor);
                                stepAnimation(true, actor);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    CacheNode other = findPickup(actor);
                    if (other != null) {
                        actor.heldActor = other;
                        if (other.carryType == 2) {
                            actor.animState = 28;
                        } else {
                            actor.animState = 24;
                        }
                        actionDispatcher.setKey(34, actor);
                        actor.carryType = actor.heldActor.carryType;
                        actor.heldActor.statusFlags |= 0x100;
                        stepAnimation(true, actor);
                        break;
                    }
                    if ((actor.statusFlags & 1) != 0) {
                        actor.animState = 4;
                        actionDispatcher.setKey(3, actor);
                        stepAnimation(true, actor);
                        break;
                    }
                    actor.animState = 3;
                    actionDispatcher.setKey(3, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x20) != 0 && actor.carryType != 2) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 5;
                    actionDispatcher.setKey(4, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x800) != 0 && actor.carryType != 2) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 9;
                    actionDispatcher.setKey(6, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x1000) != 0 && actor.carryType == 1) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 27;
                    actionDispatcher.setKey(35, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x80) != 0 && actor.carryType != 2) {
                    if (actor.facing != 0) {
                        setMotion(actor, -moveSpeeds[actor.actorType][3], moveSpeeds[actor.actorType][2], 0, 0,
                                moveSpeeds[actor.actorType][4], 0);
                    } else {
                        setMotion(actor, moveSpeeds[actor.actorType][3], moveSpeeds[actor.actorType][2], 0, 0,
                                moveSpeeds[actor.actorType][4], 0);
                    }
                    actor.animState = 6;
                    actionDispatcher.setKey(9, actor);
                    stepAnimation(true, actor);
                    stepX(actor);
                    stepY(actor);
                    break;
                }
                if ((actor.inputMask & 2) != 0) {
                    actor.facing = 0;
                    setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
                    stepX(actor);
                    break;
                }
                if ((actor.inputMask & 1) != 0) {
                    actor.facing = 1;
                    setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
                    stepX(actor);
                    break;
                }
                if ((actor.inputMask & 4) != 0) {
                    setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
                    stepZ(actor);
                    break;
                }
                if ((actor.inputMask & 8) != 0) {
                    setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
                    stepZ(actor);
                    break;
                }
                setVelocityXFixed(actor, 0);
                setVelocityZFixed(actor, 0);
                if (actor.carryType == 2) {
                    actor.animState = 31;
                } else if (actor.heldActor != null) {
                    actor.animState = 30;
                } else {
                    actor.animState = 0;
                }
                actionDispatcher.setKey(1, actor);
                stepAnimation(true, actor);
                break;
            // Types 2, 4 and 5 share one handler. They test heldActor instead of carryType, and a
            // pickup always uses animState 28.
            case 2:
            case 4:
            case 5:
                if ((actor.inputMask & 0x10) != 0) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.heldActor != null) {
                        actor.animState = 29;
                        actionDispatcher.setKey(35, actor);
                        stepAnimation(true, actor);
                        break;
                    }
                    CacheNode other = findPickup(actor);
                    if (other != null) {
                        actor.heldActor = other;
                        actor.animState = 28;
                        actionDispatcher.setKey(34, actor);
                        actor.carryType = actor.heldActor.carryType;
                        actor.heldActor.statusFlags |= 0x100;
                        stepAnimation(true, actor);
                        break;
                    }
                    if ((actor.statusFlags & 1) != 0) {
                        actor.animState = 4;
                        actionDispatcher.setKey(3, actor);
                        stepAnimation(true, actor);
                        break;
                    }
                    actor.animState = 3;
                    actionDispatcher.setKey(3, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x20) != 0 && actor.heldActor == null) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 5;
                    actionDispatcher.setKey(4, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x800) != 0 && actor.heldActor == null) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 9;
                    actionDispatcher.setKey(6, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x1000) != 0 && actor.heldActor == null) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    // Type 4 gets the same lunge motion as the player's dash attack and uses page
                    // 29. The other types use page 8 without moving.
                    if (actor.actorType == 4) {
                        actor.animState = 34;
                        if (actor.facing != 0) {
                            setMotionX(actor, -10 * 65536, 163840);
                        } else {
                            setMotionX(actor, 10 * 65536, -163840);
                        }
                        actionDispatcher.setKey(29, actor);
                        stepAnimation(true, actor);
                        break;
                    }
                    actor.animState = 34;
                    actionDispatcher.setKey(8, actor);
                    stepAnimation(true, actor);
                    break;
                }
                // Needs isNearPlayer. Both the grabber and the player restart actionTicks at zero
                // so their paired actions stay in step. Type 2 places the player 14 ahead with a
                // motion of 10.0 and -22.0 (655360 and -1441792). Type 4 places it 18 ahead and 15
                // up with no motion.
                if ((actor.inputMask & 0x40) != 0 && actor.heldActor == null && isNearPlayer(actor)) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.actorType == 2) {
                        addPending(35, 30, actor);
                        addPending(21, 17, playerActor);
                        actor.statusFlags &= ~0x1c;
                        actor.actionTicks = 0;
                        playerActor.statusFlags &= ~0x1c;
                        playerActor.statusFlags |= 0x400;
                        playerActor.actionTicks = 0;
                        actor.grabTarget = playerActor;
                        if (actor.facing != 0) {
                            setX(actor.grabTarget, actor.posX - 14);
                            setY(actor.grabTarget, actor.posY);
                            setZFixed(actor.grabTarget, actor.posZFixed + 1);
                            // The player is turned to face the grabber. A grabber facing 1 puts
                            // the player on its left, facing 0.
                            playerActor.facing = 0;
                            setMotion(actor.grabTarget, 655360, -1441792, 0, 0, 524288);
                        } else {
                            setX(actor.grabTarget, actor.posX + 14);
                            setY(actor.grabTarget, actor.posY);
                            setZFixed(actor.grabTarget, actor.posZFixed + 1);
                            playerActor.facing = 1;
                            setMotion(actor.grabTarget, -655360, -1441792, 0, 0, 524288);
                        }
                        // Clears animFlags bit 8 on the grabber. For type 5 this branch only zeroes
                        // motion.
                        actor.animFlags &= ~8;
                        break;
                    }
                    if (actor.actorType == 4) {
                        addPending(35, 31, actor);
                        addPending(22, 18, playerActor);
                        actor.statusFlags &= ~0x1c;
                        actor.actionTicks = 0;
                        playerActor.statusFlags &= ~0x1c;
                        playerActor.statusFlags |= 0x400;
                        playerActor.actionTicks = 0;
                        actor.grabTarget = playerActor;
                        if (actor.facing != 0) {
                            setX(actor.grabTarget, actor.posX - 18);
                            setY(actor.grabTarget, actor.posY - 15);
                            setZFixed(actor.grabTarget, actor.posZFixed + 1);
                            playerActor.facing = 0;
                        } else {
                            setX(actor.grabTarget, actor.posX + 18);
                            setY(actor.grabTarget, actor.posY - 15);
                            setZFixed(actor.grabTarget, actor.posZFixed + 1);
                            playerActor.facing = 1;
                        }
                        actor.animFlags &= ~8;
                    }
                    break;
                }
                if ((actor.inputMask & 2) != 0) {
                    actor.facing = 0;
                    setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
                    stepX(actor);
                    break;
                }
                if ((actor.inputMask & 1) != 0) {
                    actor.facing = 1;
                    setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
                    stepX(actor);
                    break;
                }
                if ((actor.inputMask & 4) != 0) {
                    setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
                    stepZ(actor);
                    break;
                }
                if ((actor.inputMask & 8) != 0) {
                    setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
                    stepZ(actor);
                    break;
                }
                setVelocityXFixed(actor, 0);
                setVelocityZFixed(actor, 0);
                // For these types the held pose 31 depends only on holding something, not on
                // carryType.
                if (actor.heldActor == null) {
                    actor.animState = 0;
                } else {
                    actor.animState = 31;
                }
                actionDispatcher.setKey(1, actor);
                stepAnimation(true, actor);
                break;
            case 3:
                if ((actor.inputMask & 0x10) != 0) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    if (actor.heldActor != null) {
                        actor.animState = 33;
                        actionDispatcher.setKey(35, actor);
                        stepAnimation(true, actor);
                        break;
                    }
                    CacheNode other = findPickup(actor);
                    if (other != null) {
                        actor.heldActor = other;
                        actor.animState = 24;
                        actionDispatcher.setKey(34, actor);
                        actor.carryType = actor.heldActor.carryType;
                        actor.heldActor.statusFlags |= 0x100;
                        stepAnimation(true, actor);
                        break;
                    }
                    if ((actor.statusFlags & 1) != 0) {
                        actor.animState = 4;
                        actionDispatcher.setKey(3, actor);
                        stepAnimation(true, actor);
                        break;
                    }
                    actor.animState = 3;
                    actionDispatcher.setKey(3, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x20) != 0) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 5;
                    actionDispatcher.setKey(4, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x800) != 0) {
                    setVelocityXFixed(actor, 0);
                    setVelocityZFixed(actor, 0);
                    actor.animState = 9;
                    actionDispatcher.setKey(6, actor);
                    stepAnimation(true, actor);
                    break;
                }
                if ((actor.inputMask & 2) != 0) {
                    actor.facing = 0;
                    setVelocityXFixed(actor, moveSpeeds[actor.actorType][0]);
                    stepX(actor);
                    break;
                }
                if ((actor.inputMask & 1) != 0) {
                    actor.facing = 1;
                    setVelocityXFixed(actor, -moveSpeeds[actor.actorType][0]);
                    stepX(actor);
                    break;
                }
                if ((actor.inputMask & 4) != 0) {
                    setVelocityZFixed(actor, moveSpeeds[actor.actorType][1]);
                    stepZ(actor);
                    break;
                }
                if ((actor.inputMask & 8) != 0) {
                    setVelocityZFixed(actor, -moveSpeeds[actor.actorType][1]);
                    stepZ(actor);
                    break;
                }
                setVelocityXFixed(actor, 0);
                setVelocityZFixed(actor, 0);
                if (actor.heldActor != null) {
                    actor.animState = 30;
                } else {
                    actor.animState = 0;
                }
                actionDispatcher.setKey(1, actor);
                stepAnimation(true, actor);
                break;
            default:
                break;
        }
        // Always runs after the switch, whichever branch exited it. Unlike the action handlers,
        // this one does not call queueAttacker.
        startFall(actor);
        addSprite(2, actor);
        queueVictim(actor);
        return 0;
    }

    /**
     * Per-tick handler while an action is running. A 0x10 press is buffered and chains into the
     * next attack when the action ends.
     */
    private static int updatePunchCombo(CacheNode actor) {
        stepAnimation(true, actor);
        if (actor.bucket == 2) {
            updateSpriteAi(actor);
        }
        // animFlags bit 1 marks the end of the current action. Status bit 1 flips on each end, so
        // chained 0x10 presses alternate between animState 3 and 4.
        if ((actor.animFlags & 1) != 0) {
            actor.statusFlags ^= 1;
            if ((actor.bufferedInput & 1) != 0) {
                switch (actor.actorType) {
                    case 0:
                        if (isEnemyAhead(actor)) {
                            if (actor.facing != 0) {
                                // The same lunge as in the free state but shorter: 8.0 and 2.0
                                // units (131072 = 2 * 65536).
                                setMotionX(actor, -8 * 65536, 131072);
                            } else {
                                setMotionX(actor, 8 * 65536, -131072);
                            }
                            actor.animState = 38;
                            actionDispatcher.setKey(7, actor);
                            stepAnimation(true, actor);
                        } else if ((actor.statusFlags & 1) != 0) {
                            actor.animState = 4;
                            actionDispatcher.setKey(3, actor);
                            stepAnimation(true, actor);
                        } else {
                            actor.animState = 3;
                            actionDispatcher.setKey(3, actor);
                            stepAnimation(true, actor);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if ((actor.statusFlags & 1) != 0) {
                            actor.animState = 4;
                            actionDispatcher.setKey(3, actor);
                            stepAnimation(true, actor);
                        } else {
                            actor.animState = 3;
                            actionDispatcher.setKey(3, actor);
                            stepAnimation(true, actor);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // With no buffered press the chain ends, the idle page is set and the action is
                // finished.
                actor.animState = 0;
                actionDispatcher.setKey(1, actor);
                stepAnimation(true, actor);
                handleMoveInput(actor);
            }
            // Cleared after it is read and before this tick's press is sampled below. A press on
            // the same tick the action ends therefore carries over to the next action.
            actor.bufferedInput &= ~1;
        }
        // A 0x10 press during an action is only remembered here. It takes effect the next time the
        // action ends.
        if ((actor.inputMask & 0x10) != 0) {
            actor.bufferedInput |= 1;
        }
        addSprite(2, actor);
        queueVictim(actor);
        queueAttacker(actor);
        return 0;
    }

    /**
     * Waits for the script to flag the end of the action. It then picks the idle pose from carryType
     * and hold, in the same order as the free state.
     */
    private static int updateOneShotAttack(CacheNode actor) {
        stepAnimation(true, actor);
        if (actor.bucket == 2) {
            updateSpriteAi(actor);
        }
        if ((actor.animFlags & 1) != 0) {
            if (actor.carryType == 2) {
                actor.animState = 31;
            } else if (actor.heldActor != null) {
                actor.animState = 30;
            } else {
                actor.animState = 0;
            }
            actionDispatcher.setKey(1, actor);
            stepAnimation(true, actor);
            handleMoveInput(actor);
        }
        addSprite(2, actor);
        queueVictim(actor);
        queueAttacker(actor);
        return 0;
    }

    /**
     * Per-tick handler for a throw. animFlags bit 0x10 releases the held actor, and bit 1 ends the
     * action.
     */
    private static int updateReleaseState(CacheNode actor) {
        CacheNode held = actor.heldActor;
        stepAnimation(true, actor);
        stepX(actor);
        if (actor.bucket == 2) {
            updateSpriteAi(actor);
        }
        if ((actor.animFlags & 0x10) != 0) {
            switch (actor.carryType) {
                case 0:
                case 1:
                    if (actor.facing != 0) {
                        setVelocityX(actor.heldActor, -12);
                    } else {
                        setVelocityX(actor.heldActor, 12);
                    }
                    // The thrown actor's timer is its boxIndex0 minus the base for this carryType. For
                    // example, boxIndex0 100 with a base of 30 gives a timer of 70. animationBase
                    // needs entries for carryType 0 and 1.
                    held.step = held.boxIndex0 - animationBase[actor.carryType];
                    actionDispatcher.setKey(42, actor.heldActor);
                    break;
                case 2:
                    if (actor.facing != 0) {
                        setVelocityX(actor.heldActor, -8);
                    } else {
                        setVelocityX(actor.heldActor, 8);
                    }
                    setMotionY(actor.heldActor, -8 * 65536, 5 * 65536);
                    stepX(actor.heldActor);
                    stepY(actor.heldActor);
                    held.step = 0;
                    held.param = 0;
                    actionDispatcher.setKey(44, actor.heldActor);
                    break;
                default:
                    break;
            }
            // Only throws by the player mark the thrown actor with 0x200.
            if (actor == playerActor) {
                held.statusFlags |= 0x200;
            }
            held.animState = 0;
            // A negative frameIndex leaves the released actor where it is instead of placing it at
            // the hand offset.
            if (actor.frameIndex >= 0) {
                // Indexed as actorType, carryType, frameIndex, and each row holds reach offsets in
                // the order Z, X, Y. carryType must be a valid index here; -1, the value for holding
                // nothing, would throw.
                int[] offsets = carryOffsets[actor.actorType][actor.carryType][actor.frameIndex];
                int reachZ = offsets[0];
                int reachX = offsets[1];
                int reachY = offsets[2];
                actor.heldActor.facing = actor.facing;
                // Reach X is mirrored by facing, and reach Z is subtracted from the thrower's
                // depth.
                if (actor.facing != 0) {
                    setX(actor.heldActor, actor.posX - reachX);
                } else {
                    setX(actor.heldActor, actor.posX + reachX);
                }
                setY(actor.heldActor, actor.posY + reachY);
                setZFixed(actor.heldActor, actor.posZFixed - reachZ);
            }
            actor.heldActor = null;
            actor.carryType = -1;
        }
        // After a throw on the same tick, heldActor is already null here, so the pose falls back
        // to 0.
        if ((actor.animFlags & 1) != 0) {
            setVelocityXFixed(actor, 0);
            if (actor.heldActor != null) {
                actor.animState = 30;
            } else {
                actor.animState = 0;
            }
            actionDispatcher.setKey(1, actor);
            stepAnimation(true, actor);
            handleMoveInput(actor);
        }
        addSprite(2, actor);
        queueVictim(actor);
        queueAttacker(actor);
        return 0;
    }

    /**
     * Per-tick handler for the block (guard) state, entered by a 0x400 press or a blocked hit. A
     * 0x10 press leads into an attack and 0x400 returns to the standing page 1.
     */
    private static int updateBlock(CacheNode actor) {
        stepAnimation(true, actor);
        stepX(actor);
        if (actor.velocityX == 0) {
            actor.accelerationX = 0;
        }
        if ((actor.animFlags & 1) != 0) {
            actor.animState = 0;
            actionDispatcher.setKey(1, actor);
            stepAnimation(true, actor);
        }
        // Input is read after the end-of-action check, so a 0x10 or 0x400 press on the same tick
        // replaces the page 1 just set.
        if (actor.inputMask != 0) {
            if ((actor.inputMask & 0x10) != 0) {
                if ((actor.statusFlags & 1) != 0) {
                    actor.animState = 4;
                    actionDispatcher.setKey(3, actor);
                    stepAnimation(true, actor);
                } else {
                    actor.animState = 3;
                    actionDispatcher.setKey(3, actor);
                    stepAnimation(true, actor);
                }
            } else if ((actor.inputMask & 0x400) != 0) {
                actor.animState = 0;
                actionDispatcher.setKey(1, actor);
                stepAnimation(true, actor);
            }
        }
        startFall(actor);
        addSprite(2, actor);
        queueVictim(actor);
        return 0;
    }

    
    private static int updateStance(CacheNode node)
    {
        stepAnimation(true, node);
        if(node.bucket == 2)
            updateSpriteAi(node);
        if((node.animFlags & 1) != 0)
        {
            // Action 30 is chosen while carrying and 0 otherwise, the same choice made wherever
            // page 1 is set here.
            if(node.heldActor == null)
                node.animState = 0;
            else
                node.animState = 30;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
        }
        // The else-if chain acts on at most one input per frame, in the order bit 2, 1, 4, 8,
        // 0x800. The attacks below are reached only for actorType 0 with nothing held.
        if((node.inputMask & 2) != 0)
        {
            // Bit 0x8000 held while facing is not 0 switches to page 1 without moving this frame.
            // Either way, facing becomes 0 afterwards.
            if((node.inputMask & 0x8000) != 0 && node.facing != 0)
            {
                if(node.heldActor == null)
                    node.animState = 0;
                else
                    node.animState = 30;
                actionDispatcher.setKey(1, node);
                stepAnimation(true, node);
            } else
            {
                // Column 0 of moveSpeeds gives the speed for stepX and column 1 the speed for
                // stepZ, per actorType. The direction only sets the sign.
                setVelocityXFixed(node, moveSpeeds[node.actorType][0]);
                node.animState = 1;
                actionDispatcher.setKey(2, node);
                stepAnimation(true, node);
                stepX(node);
            }
            node.facing = 0;
        } else
        if((node.inputMask & 1) != 0)
        {
            if((node.inputMask & 0x4000) != 0 && node.facing != 1)
            {
                if(node.heldActor == null)
                    node.animState = 0;
                else
                    node.animState = 30;
                actionDispatcher.setKey(1, node);
                stepAnimation(true, node);
            } else
            {
                setVelocityXFixed(node, -moveSpeeds[node.actorType][0]);
                node.animState = 1;
                actionDispatcher.setKey(2, node);
                stepAnimation(true, node);
                stepX(node);
            }
            node.facing = 1;
        } else
        if((node.inputMask & 4) != 0)
        {
            setVelocityZFixed(node, moveSpeeds[node.actorType][1]);
            node.animState = 1;
            actionDispatcher.setKey(2, node);
            stepAnimation(true, node);
            stepZ(node);
        } else
        if((node.inputMask & 8) != 0)
        {
            setVelocityZFixed(node, -moveSpeeds[node.actorType][1]);
            node.animState = 1;
            actionDispatcher.setKey(2, node);
            stepAnimation(true, node);
            stepZ(node);
        } else
        if((node.inputMask & 0x800) != 0)
        {
            if(node.heldActor == null)
                node.animState = 0;
            else
                node.animState = 30;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
        } else
        if(node.actorType == 0 && node.heldActor == null)
        {
            if((node.inputMask & 0x10) != 0)
            {
                if(node.facing != 0)
                    setMotionX(node, -655360, 163840);
                else
                    setMotionX(node, 655360, -163840);
                node.animState = 39;
                actionDispatcher.setKey(7, node);
                stepAnimation(true, node);
            } else
            if((node.inputMask & 0x20) != 0)
            {
                if(node.facing != 0)
                    setMotion(node, -655360, -2097152, 0, 163840, 0x1A0000);
                else
                    setMotion(node, 655360, -2097152, 0, -163840, 0x1A0000);
                node.animState = 43;
                actionDispatcher.setKey(23, node);
                stepAnimation(true, node);
            }
        }
        addSprite(2, node);
        queueVictim(node);
        return 0;
    }
    
    private static int updateJump(CacheNode node)
    {
        // attackStarted marks an attack started this frame in the air. Landing clears it, so
        // queueAttacker runs only while the node is still airborne.
        boolean attackStarted = false;
        stepAnimation(true, node);
        if(node.bucket == 2)
            updateSpriteAi(node);
        if((node.inputMask & 0x20) != 0)
        {
            node.animState = 8;
            actionDispatcher.setKey(10, node);
            stepAnimation(true, node);
            attackStarted = true;
        } else
        if((node.inputMask & 0x2000) != 0 && node.actorType == 0 && node.heldActor == null)
        {
            node.animState = 50;
            actionDispatcher.setKey(28, node);
            stepAnimation(true, node);
            attackStarted = true;
            // Subtracts 0x100000 (16 << 16) from the current vertical speed; 0x60000 is 6 << 16.
            setMotionY(node, node.velocityY - 0x100000, 0x60000);
        }
        stepX(node);
        stepY(node);
        if(isGrounded(node))
        {
            snapToGround(node);
            if(node.facing != 0)
                node.accelerationX = 0x80000;
            else
                node.accelerationX = -0x80000;
            setVelocityYFixed(node, 0);
            node.animState = 7;
            actionDispatcher.setKey(11, node);
            stepAnimation(true, node);
            attackStarted = false;
        }
        addSprite(2, node);
        queueVictim(node);
        if(attackStarted)
            queueAttacker(node);
        return 0;
    }
    
    private static int updateFlinch(CacheNode node)
    {
        stepAnimation(true, node);
        stepX(node);
        if(node.velocityX == 0)
            node.accelerationX = 0;
        // With statusFlags bits 4 and 8 both set, bit 0x10 is raised. Bit 0 of controlFlags is also set
        // on stunLatch for bucket 0, or on livesManager otherwise.
        if((node.statusFlags & 4) != 0 && (node.statusFlags & 8) != 0)
        {
            node.statusFlags |= 0x10;
            if(node.bucket == 0)
                stunLatch.controlFlags |= 1;
            else
                livesManager.controlFlags |= 1;
        }
        // Zero health on actorType 0 takes precedence over the end-of-script check.
        if(node.actorType == 0 && node.health == 0)
        {
            node.animState = 34;
            actionDispatcher.setKey(32, node);
            stepAnimation(true, node);
        } else
        if((node.animFlags & 1) != 0)
        {
            if((node.statusFlags & 4) != 0 && (node.statusFlags & 8) != 0)
            {
                node.animState = 12;
                actionDispatcher.setKey(13, node);
                stepAnimation(true, node);
                // Clearing 0xc drops bits 4 and 8 together, so the check above stops firing on
                // later frames.
                node.statusFlags &= ~0xc;
                node.actionTicks = 0;
            } else
            {
                node.animState = 0;
                actionDispatcher.setKey(1, node);
                stepAnimation(true, node);
            }
        }
        startFall(node);
        addSprite(2, node);
        queueVictim(node);
        // actionTicks drops every frame with no lower bound and can go negative. In this handler it
        // is reset only in the branch above.
        node.actionTicks--;
        return 0;
    }
    
    private static int updateStunned(CacheNode node)
    {
        stepAnimation(true, node);
        node.statusFlags |= 0x10;
        if(node.bucket == 0)
            stunLatch.controlFlags |= 1;
        else
            livesManager.controlFlags |= 1;
        stepX(node);
        if(node.velocityX == 0)
            node.accelerationX = 0;
        if(node.actorType == 0 && node.health == 0)
        {
            node.animState = 34;
            actionDispatcher.setKey(32, node);
            stepAnimation(true, node);
        } else
        if((node.animFlags & 1) != 0)
        {
            node.statusFlags &= ~0x10;
            node.animState = 0;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
        }
        startFall(node);
        addSprite(2, node);
        queueVictim(node);
        return 0;
    }
    
    private static int updateKnockedFlying(CacheNode node)
    {
        stepAnimation(true, node);
        node.statusFlags |= 0x800;
        step(node);
        // Bit 0x40 reverses the horizontal speed and quarters it. For example, velocityX 0x40000
        // becomes -0x10000.
        if((node.statusFlags & 0x40) != 0)
        {
            // Walls reverse and quarter the speed, and the landing below keeps a quarter of it in
            // the same direction.
            setVelocityXFixed(node, -(node.velocityX >> 2));
            setMotionY(node, -393216, 0x100000);
            node.animState = 16;
            actionDispatcher.setKey(15, node);
            stepAnimation(true, node);
            if(node == playerActor || (node.attributes & 0x10) != 0 && node.health == 0)
                checkSettingFlag(500);
        }
        // The bounce and the landing can both run in one frame, so checkSettingFlag(500) may be
        // called twice.
        if(isGrounded(node))
        {
            getTileType(node);
            snapToGround(node);
            setVelocityXFixed(node, node.velocityX >> 2);
            setMotionY(node, -131072, 0x20000);
            actionDispatcher.setKey(15, node);
            stepAnimation(true, node);
            if(node == playerActor || (node.attributes & 0x10) != 0 && node.health == 0)
                checkSettingFlag(500);
        }
        queueAttacker(node);
        queueVictim(node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateFall(CacheNode node)
    {
        stepAnimation(true, node);
        node.statusFlags |= 0x800;
        stepX(node);
        stepY(node);
        if((node.statusFlags & 0x40) != 0)
        {
            setVelocityXFixed(node, -(node.velocityX >> 2));
            setMotionY(node, -393216, 0x100000);
            node.animState = 16;
            actionDispatcher.setKey(15, node);
            stepAnimation(true, node);
            if(node == playerActor || (node.attributes & 0x10) != 0 && node.health == 0)
                checkSettingFlag(500);
        }
        if(isGrounded(node))
        {
            getTileType(node);
            snapToGround(node);
            setVelocityXFixed(node, 0);
            setVelocityYFixed(node, 0);
            // Action 16 means the bounce branch ran earlier or in this same frame, so the landing
            // picks 17 instead of 14.
            if(node.animState == 16)
                node.animState = 17;
            else
                node.animState = 14;
            actionDispatcher.setKey(19, node);
            stepAnimation(true, node);
            if(node == playerActor || (node.attributes & 0x10) != 0 && node.health == 0)
                checkSettingFlag(500);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateGrabbed(CacheNode node)
    {
        stepAnimation(true, node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateThrown(CacheNode node)
    {
        stepAnimation(true, node);
        node.statusFlags |= 0x800;
        if((node.animFlags & 0x10) != 0)
        {
            step(node);
            if((node.statusFlags & 0x40) != 0)
            {
                setVelocityXFixed(node, -(node.velocityX >> 2));
                setMotionY(node, -393216, 0x100000);
                node.animState = 16;
                actionDispatcher.setKey(15, node);
                stepAnimation(true, node);
            }
            if(isGrounded(node))
            {
                getTileType(node);
                snapToGround(node);
                setVelocityXFixed(node, node.velocityX >> 2);
                setMotionY(node, -131072, 0x20000);
                node.animState = 14;
                actionDispatcher.setKey(15, node);
                stepAnimation(true, node);
            }
        }
        queueAttacker(node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateLifted(CacheNode node)
    {
        node.statusFlags |= 0x800;
        stepAnimation(true, node);
        if((node.animFlags & 1) != 0)
        {
            node.animState = 13;
            actionDispatcher.setKey(14, node);
            stepAnimation(true, node);
            if(node.facing != 0)
                setMotion(node, 655360, -1572864, 0, 0, 983040);
            else
                setMotion(node, -655360, -1572864, 0, 0, 983040);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateDashAttack(CacheNode node)
    {
        stepAnimation(true, node);
        stepX(node);
        // After stepX, speed pointing positive while facing is nonzero, or negative while
        // facing is 0, is zeroed. The slide stops instead of reversing.
        if(node.facing != 0)
        {
            if(node.velocityX > 0)
                setVelocityXFixed(node, 0);
        } else
        if(node.velocityX < 0)
            setVelocityXFixed(node, 0);
        if((node.animFlags & 1) != 0)
        {
            node.animState = 0;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
            handleMoveInput(node);
        }
        startFall(node);
        addSprite(2, node);
        queueVictim(node);
        queueAttacker(node);
        return 0;
    }
    
    private static int updateRoll(CacheNode node)
    {
        stepAnimation(true, node);
        if((node.animFlags & 0x10) != 0)
        {
            stepX(node);
            if(node.facing != 0)
            {
                if(node.velocityX > 0)
                    setVelocityXFixed(node, 0);
            } else
            if(node.velocityX < 0)
                setVelocityXFixed(node, 0);
        }
        if((node.animFlags & 1) != 0)
        {
            node.animState = 0;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
        }
        startFall(node);
        addSprite(2, node);
        queueVictim(node);
        queueAttacker(node);
        return 0;
    }
    
    private static int updateJumpKick(CacheNode node)
    {
        stepAnimation(true, node);
        step(node);
        if(isGrounded(node))
        {
            snapToGround(node);
            if(node.facing != 0)
                node.accelerationX = 0x80000;
            else
                node.accelerationX = -0x80000;
            setVelocityYFixed(node, 0);
            node.animState = 7;
            actionDispatcher.setKey(11, node);
            stepAnimation(true, node);
        }
        addSprite(2, node);
        queueVictim(node);
        queueAttacker(node);
        return 0;
    }
    
    private static int updateLanding(CacheNode node)
    {
        stepAnimation(true, node);
        stepX(node);
        if(node.facing != 0)
        {
            if(node.velocityX > 0)
                setVelocityXFixed(node, 0);
        } else
        if(node.velocityX < 0)
            setVelocityXFixed(node, 0);
        if((node.animFlags & 1) != 0)
        {
            setVelocityXFixed(node, 0);
            if(node.heldActor == null)
                node.animState = 0;
            else
                node.animState = 30;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
            handleMoveInput(node);
        }
        getTileType(node);
        // Zero health ends the landing the same way whether or not something is held. A held
        // node is first marked for eviction on actionDispatcher and let go.
        if(node.health == 0)
            if(node.heldActor != null)
            {
                actionDispatcher.markForEviction(node.heldActor);
                node.heldActor = null;
                node.carryType = -1;
                if(node.actorType == 0)
                {
                    setVelocityXFixed(node, 0);
                    setVelocityYFixed(node, 0);
                    node.animState = 34;
                    actionDispatcher.setKey(32, node);
                    stepAnimation(true, node);
                } else
                {
                    setVelocityXFixed(node, 0);
                    setVelocityYFixed(node, 0);
                    node.animState = 14;
                    actionDispatcher.setKey(19, node);
                    stepAnimation(true, node);
                }
            } else
            if(node.actorType == 0)
            {
                setVelocityXFixed(node, 0);
                setVelocityYFixed(node, 0);
                node.animState = 34;
                actionDispatcher.setKey(32, node);
                stepAnimation(true, node);
            } else
            {
                setVelocityXFixed(node, 0);
                setVelocityYFixed(node, 0);
                node.animState = 14;
                actionDispatcher.setKey(19, node);
                stepAnimation(true, node);
            }
        addSprite(2, node);
        queueVictim(node);
        return 0;
    }
    
    private static int updateKnockedDown(CacheNode node)
    {
        stepAnimation(true, node);
        if(node.heldActor != null)
        {
            // The held node is moved to the carrier's position. carryType 2 throws it on page 44;
            // any other carryType drops it on page 43. Clearing heldActor and setting carryType to -1
            // makes this block run once.
            setPosition(node.heldActor, node.posX, node.posY, node.posZ);
            if(node.carryType == 2)
            {
                // The x velocity is -6 when facing is nonzero and +6 otherwise.
                if(node.facing != 0)
                    setVelocityX(node.heldActor, -6);
                else
                    setVelocityX(node.heldActor, 6);
                // -458752 is -7 << 16 and 237568 is 3.625 << 16.
                setMotionY(node.heldActor, -458752, 237568);
                node.heldActor.step = 0;
                node.heldActor.param = 0;
                actionDispatcher.setKey(44, node.heldActor);
                node.heldActor.animState = 0;
            } else
            {
                node.heldActor.animFlags = 0;
                if(node.carryType == 3)
                    node.heldActor.step = 6;
                else
                    node.heldActor.step = 0;
                if(node.facing != 0)
                    setVelocityXFixed(node.heldActor, -131072);
                else
                    setVelocityXFixed(node.heldActor, 131072);
                setMotionY(node.heldActor, -262144, 262144);
                actionDispatcher.setKey(43, node.heldActor);
            }
            node.heldActor = null;
            node.carryType = -1;
        }
        if(node.health > 0)
        {
            if((node.animFlags & 1) != 0)
            {
                if(node.animState == 14)
                    node.animState = 15;
                else
                    node.animState = 18;
                actionDispatcher.setKey(20, node);
                stepAnimation(true, node);
            }
        } else
        if(node.actorType != 0)
        {
            // Bit 0x20 is set on every frame spent here at zero health, not only on the last one.
            node.animFlags |= 0x20;
            if((node.animFlags & 1) != 0)
            {
                // With bit 0 of waveFlags set, each such node takes one from waveEnemiesLeft. At
                // zero or below, bit 0 of flags is set and progress is stored when waveFlags has
                // bit 0x20. Both counters are then zeroed.
                if((waveFlags & 1) != 0)
                {
                    waveEnemiesLeft--;
                    if(waveEnemiesLeft <= 0)
                    {
                        flags |= 1;
                        if((waveFlags & 0x20) != 0)
                            storeProgress();
                        waveEnemiesLeft = 0;
                        waveFlags = 0;
                    }
                }
                // Bit 8 of attributes takes precedence over bit 0x10.
                if((node.attributes & 8) != 0)
                    spawnFromTable(node);
                else
                if((node.attributes & 0x10) != 0)
                {
                    releaseMusic();
                    musicTrack = -1;
                    requestMusic(11, false);
                    currentState.step = 0;
                    screenCache.setKey(65, currentState);
                }
                // Returns 2 before addSprite, so the node is not added on its final frame.
                return 2;
            }
        } else
        if((node.animFlags & 1) != 0)
        {
            node.animState = 34;
            actionDispatcher.setKey(32, node);
            stepAnimation(true, node);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateGetUp(CacheNode node)
    {
        stepAnimation(true, node);
        if((node.animFlags & 1) != 0)
        {
            node.invulnerableTicks = 1;
            node.statusFlags |= 0x80;
            node.animState = 0;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
            handleMoveInput(node);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateFlyingKick(CacheNode node)
    {
        stepAnimation(true, node);
        step(node);
        if(node.facing != 0 ? node.velocityX > 0 : node.velocityX < 0)
            setVelocityXFixed(node, 0);
        if(isGrounded(node))
        {
            snapToGround(node);
            setVelocityYFixed(node, 0);
            node.animState = 7;
            actionDispatcher.setKey(11, node);
            stepAnimation(true, node);
        }
        addSprite(2, node);
        queueVictim(node);
        queueAttacker(node);
        return 0;
    }
    
    private static int updateGrabStart(CacheNode node)
    {
        // grabbed is captured before stepAnimation. node.grabTarget must be non-null whenever bit
        // 0x10 or bit 0 of animFlags is set.
        CacheNode grabbed = node.grabTarget;
        stepAnimation(true, node);
        if((node.animFlags & 0x10) != 0)
            if(node.facing != 0)
                setX(node.grabTarget, node.posX - 20);
            else
                setX(node.grabTarget, node.posX + 20);
        if((node.animFlags & 1) != 0)
        {
            addPending(49, 25, node);
            addPending(23, 16, node.grabTarget);
            // Clearing 0x1c drops statusFlags bits 4, 8 and 0x10 on the grabbed node.
            grabbed.statusFlags &= ~0x1c;
        }
        queueVictim(node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateGrabHold(CacheNode node)
    {
        CacheNode grabbed = node.grabTarget;
        stepAnimation(true, node);
        // Both input branches dereference grabbed, so node.grabTarget must be non-null while bit
        // 0x10 or 0x20 of input is set.
        if((node.inputMask & 0x10) != 0)
        {
            grabbed.statusFlags &= ~0x1c;
            addPending(47, 26, node);
            addPending(21, 17, node.grabTarget);
            if(node.facing != 0)
                setX(node.grabTarget, node.posX - 20);
            else
                setX(node.grabTarget, node.posX + 20);
            if(grabbed.facing != 0)
                setMotion(node.grabTarget, -655360, -1441792, 0, 0, 0x80000);
            else
                setMotion(node.grabTarget, 655360, -1441792, 0, 0, 0x80000);
        } else
        if((node.inputMask & 0x20) != 0)
        {
            // With bits 4 and 8 both already set, this knee launches the grabbed node (page 14),
            // sets its 0x10 and clears its 0x400. Otherwise it sets bit 4, and also bit 8 when bit
            // 4 was already set: adding 4 to the flags carries bit 4 into bit 8.
            if((grabbed.statusFlags & 4) != 0 && (grabbed.statusFlags & 8) != 0)
            {
                addPending(48, 27, node);
                addPending(13, 14, node.grabTarget);
                if(node.facing != 0)
                    setMotion(node.grabTarget, -262144, -2097152, 0, 0, 0xC0000);
                else
                    setMotion(node.grabTarget, 262144, -2097152, 0, 0, 0xC0000);
                grabbed.statusFlags |= 0x10;
                grabbed.statusFlags &= ~0x400;
            } else
            {
                addPending(48, 27, node);
                addPending(22, 16, node.grabTarget);
                grabbed.statusFlags |= grabbed.statusFlags + 4 & ~4;
                grabbed.statusFlags |= 4;
            }
            queueVictim(node);
        } else
        {
            queueVictim(node);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateThrow(CacheNode node)
    {
        CacheNode grabbed = node.grabTarget;
        stepAnimation(true, node);
        if((node.animFlags & 1) != 0)
        {
            grabbed.lostHealth = grabbed.health;
            if(node == playerActor)
            {
                // Only player hits add column 1 of attackTable to score, increment comboHits and
                // set comboTimer to 10. Other attackers reset comboTimer to 0.
                score += attackTable[node.attackIndex][1];
                // Player hits use the odd row 1 + 2 * fighter of damageTable, and other
                // attackers use the even row 2 * fighter. The product is divided by 16, so
                // an entry of 16 keeps the base damage. For example, base 20 with entry 12 gives
                // 240 >> 4 = 15.
                grabbed.health -= (attackTable[node.attackIndex][0] * damageTable[1 + (fighter << 1)][damageLevel]) >> 4;
                comboHits++;
                comboTimer = 10;
            } else
            {
                grabbed.health -= (attackTable[node.attackIndex][0] * damageTable[(fighter << 1)][damageLevel]) >> 4;
                comboTimer = 0;
            }
            if(grabbed.health < 0)
                grabbed.health = 0;
            // lostHealth ends as the health actually lost after clamping. For example, 10 health
            // hit for 15 leaves health 0 and lostHealth 10.
            grabbed.lostHealth -= grabbed.health;
            setVelocityXFixed(node, 0);
            node.animState = 0;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
            // facing flips when the hold ends. The grabbed node is released by clearing its 0x400
            // bit and node.grabTarget.
            node.facing ^= 1;
            grabbed.statusFlags &= ~0x400;
            node.grabTarget = null;
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateKnee(CacheNode node)
    {
        CacheNode grabbed = node.grabTarget;
        // This reads the animFlags left by the previous stepAnimation, because this method runs the
        // script only further down. The hit is applied before this frame's script step.
        if((node.animFlags & 0x10) != 0)
        {
            // spawn a hit effect next to the attacker
            CacheNode effect = actionDispatcher.allocate(38, 5);
            // allocate may return null. Then no effect node is set up, but the damage below is
            // still applied.
            if(effect != null)
            {
                effect.layer = 0;
                effect.animState = 0;
                if(node.facing != 0)
                    effect.posX = node.posX - 12;
                else
                    effect.posX = node.posX + 12;
                effect.posY = node.posY - 18;
                effect.posZ = node.posZ;
                // Fixed coordinates here are whole pixels shifted left by 16, so x 40 gives posXFixed
                // 2621440 with no fractional part.
                effect.posXFixed = effect.posX << 16;
                effect.posYFixed = effect.posY << 16;
                // Sits one fixed unit, 1/65536 of a pixel, below the attacker's z.
                effect.posZFixed = node.posZFixed - 1;
                effect.targetIndex = -1;
                effect.group = 3;
                effect.health = 10;
                effect.actorType = 7;
            }
            grabbed.lostHealth = grabbed.health;
            if(node == playerActor)
            {
                score += attackTable[node.attackIndex][1];
                grabbed.health -= (attackTable[node.attackIndex][0] * damageTable[1 + (fighter << 1)][damageLevel]) >> 4;
                comboHits++;
                comboTimer = 10;
            } else
            {
                grabbed.health -= (attackTable[node.attackIndex][0] * damageTable[(fighter << 1)][damageLevel]) >> 4;
                comboTimer = 0;
            }
            if(grabbed.health < 0)
                grabbed.health = 0;
            grabbed.lostHealth -= grabbed.health;
        }
        stepAnimation(true, node);
        if((node.animFlags & 1) != 0)
            if((grabbed.statusFlags & 0x10) != 0)
            {
                grabbed.statusFlags &= ~0x1c;
                node.animState = 0;
                actionDispatcher.setKey(1, node);
                stepAnimation(true, node);
                node.grabTarget = null;
            } else
            {
                addPending(49, 25, node);
                addPending(23, 16, node.grabTarget);
            }
        queueVictim(node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateAirborne(CacheNode node)
    {
        stepAnimation(true, node);
        step(node);
        if(isGrounded(node))
        {
            snapToGround(node);
            if(node.facing != 0)
                node.accelerationX = 0x80000;
            else
                node.accelerationX = -0x80000;
            setVelocityYFixed(node, 0);
            node.animState = 7;
            actionDispatcher.setKey(11, node);
            stepAnimation(true, node);
        }
        addSprite(2, node);
        queueVictim(node);
        queueAttacker(node);
        return 0;
    }
    
    private static int updateRelease(CacheNode node)
    {
        CacheNode grabbed = node.grabTarget;
        stepAnimation(true, node);
        if((node.animFlags & 1) != 0)
        {
            grabbed.lostHealth = grabbed.health;
            // Damage here always uses the non-player row of damageTable, even when the attacker is
            // playerActor.
            grabbed.health -= (attackTable[node.attackIndex][0] * damageTable[(fighter << 1)][damageLevel]) >> 4;
            if(grabbed.health < 0)
                grabbed.health = 0;
            grabbed.lostHealth -= grabbed.health;
            comboTimer = 0;
            setVelocityXFixed(node, 0);
            node.animState = 0;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
            grabbed.statusFlags &= ~0x400;
            node.grabTarget = null;
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateLiftAttack(CacheNode node)
    {
        CacheNode grabbed = node.grabTarget;
        stepAnimation(true, node);
        // Event bit 4 moves the grabbed node 29 pixels sideways and 21 up, and applies damage.
        // Otherwise, unless bit 0x10 is set, it is held 18 sideways and 15 up.
        if((node.animFlags & 4) != 0)
        {
            if(node.facing != 0)
                setX(node.grabTarget, node.posX - 29);
            else
                setX(node.grabTarget, node.posX + 29);
            setY(node.grabTarget, node.posY - 21);
            grabbed.lostHealth = grabbed.health;
            grabbed.health -= (attackTable[node.attackIndex][0] * damageTable[(fighter << 1)][damageLevel]) >> 4;
            if(grabbed.health < 0)
                grabbed.health = 0;
            grabbed.lostHealth -= grabbed.health;
            comboTimer = 0;
        } else
        if((node.animFlags & 0x10) == 0)
        {
            if(node.facing != 0)
                setX(node.grabTarget, node.posX - 18);
            else
                setX(node.grabTarget, node.posX + 18);
            setY(node.grabTarget, node.posY - 15);
        }
        if((node.animFlags & 1) != 0)
        {
            setVelocityXFixed(node, 0);
            node.animState = 0;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
            grabbed.statusFlags &= ~0x400;
            node.grabTarget = null;
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateDying(CacheNode node)
    {
        stepAnimation(true, node);
        // Bit 1 of flags is set on every frame spent in this state.
        flags |= 2;
        if((node.animFlags & 1) != 0)
        {
            // On the end frame, page 33 is set and the method returns without calling addSprite.
            livesManager.controlFlags |= 2;
            livesManager.phaseTicks = 0;
            actionDispatcher.setKey(33, node);
            return 0;
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateItemPickup(CacheNode node)
    {
        stepAnimation(true, node);
        if((node.animFlags & 1) != 0)
        {
            if(node.carryType == 2)
                node.animState = 31;
            else
                node.animState = 30;
            actionDispatcher.setKey(1, node);
            stepAnimation(true, node);
        }
        queueVictim(node);
        addSprite(2, node);
        return 0;
    }
    
    /**
     * Latches bit 0 of controlFlags into bit 1, then clears bit 0. -3 is ~2 and -2 is ~1. After a
     * call, bit 1 is set only if something set bit 0 since the previous call, as updateFlinch and
     * updateStunned do on stunLatch or livesManager.
     */
    private static int clearFlags(CacheNode node)
    {
        if((node.controlFlags & 1) != 0)
            node.controlFlags |= 2;
        else
            node.controlFlags &= -3;
        node.controlFlags &= -2;
        return 0;
    }
    
    private static int updateHitEffect(CacheNode node)
    {
        stepAnimation(true, node);
        if((node.animFlags & 1) != 0)
            return 2;
        addSprite(2, node);
        return 0;
    }
    
    private static int updateGoSign(CacheNode node)
    {
        stepAnimation(true, node);
        if((node.animFlags & 1) != 0)
        {
            // Finishing with action 1 clears bit 8 of livesManager.controlFlags before returning 2.
            if(node.animState == 1)
                livesManager.controlFlags &= ~8;
            return 2;
        }
        addSprite(0, node);
        return 0;
    }
    
    private static int updateBossMarker(CacheNode node)
    {
        stepAnimation(true, node);
        // Copies the grabTarget node's fixed position after the script step on every frame, so
        // grabTarget must stay non-null for as long as this runs.
        setPositionFixed(node, node.grabTarget.posXFixed, node.grabTarget.posYFixed, node.grabTarget.posZFixed);
        if((node.animFlags & 1) != 0)
            return 2;
        addSprite(1, node);
        return 0;
    }
    
    private static int updateItem(CacheNode node)
    {
        // Status bit 0x100 keeps the current boxIndex0. Otherwise boxIndex0 is rebuilt as
        // animationBase for the carryType plus step, so carryType must be a valid index there.
        if((node.statusFlags & 0x100) == 0)
            node.boxIndex0 = animationBase[node.carryType] + node.step;
        // boxIndex1 and boxIndex2 are both reset to -1.
        node.boxIndex1 = -1;
        node.boxIndex2 = -1;
        addSprite(2, node);
        return 0;
    }


    /**
     * Moves the node by its speed and animates it; returns 2 once it has left the view.
     */
    private static int updateThrownItem(CacheNode node) {
        node.posXFixed += node.velocityX;
        // posXFixed is 16.16 fixed point with 65536 per pixel: a posXFixed of 0x00148000 puts the node
        // at x 20.
        node.posX = node.posXFixed >> 16;
        node.velocityX += node.accelerationX;
        node.boxIndex0 = animationBase[node.carryType] + node.step;
        // Decrementing 0 gives -1, and -1 & 7 is 7, so this wraps step back to 7. The spin frames
        // cycle 7, 6 ... 0, 7 without a separate range check.
        if ((--node.step & 7) != node.step)
            node.step &= 7;
        node.leftReach = itemAttackBoxes[node.carryType][0];
        node.topReach = itemAttackBoxes[node.carryType][1];
        node.widthReach = itemAttackBoxes[node.carryType][2];
        node.heightReach = itemAttackBoxes[node.carryType][3];
        node.backReach = itemAttackBoxes[node.carryType][4];
        node.depthReach = itemAttackBoxes[node.carryType][5];
        node.reactionIndex = itemAttackBoxes[node.carryType][6];
        node.attackIndex = itemAttackBoxes[node.carryType][7];
        node.animFlags |= 4;
        queueAttacker(node);
        addSprite(2, node);
        // The node keeps running while x lies within cameraX..cameraX + viewWidth. Outside that
        // range 2 is returned.
        if (cameraX <= node.posX && cameraX + viewWidth >= node.posX)
            return 0;
        return 2;
    }

    /**
     * Falls until the floor is reached, then switches the node to page 41.
     */
    private static int updateFallingItem(CacheNode node) {
        step(node);
        node.boxIndex0 = animationBase[node.carryType] + node.step;
        // Carry type 3 keeps one frame while falling and lands on step 6. Other types cycle 7..0 and
        // land on step 0.
        if (node.carryType != 3) {
            if ((--node.step & 7) != node.step) {
                node.step &= 7;
            }
        }
        if (isGrounded(node)) {
            snapToGround(node);
            setVelocityY(node, 0);
            node.animFlags = 0;
            node.statusFlags = 0;
            actionDispatcher.setKey(41, node);
            node.animState = -1;
            if (node.carryType == 3) {
                node.step = 6;
            } else {
                node.step = 0;
            }
        }
        addSprite(2, node);
        return 0;
    }

    /**
     * Bouncing fall: bounces twice on the floor, then switches the node to page 45.
     */
    private static int updateBouncingItem(CacheNode node) {
        step(node);
        if ((node.statusFlags & 64) != 0) {
            setVelocityXFixed(node, -node.velocityX);
            node.facing ^= 1;
            // -65 is ~64, so this clears only bit 64; the turn then happens once for each time the
            // bit is set.
            node.statusFlags = node.statusFlags & -65;
        }
        // 262144 is 4.0 in 16.16. The frame follows vertical speed: above 4.0 it is 21, above zero
        // 24, otherwise 23. The landing frame is forced to 22 below.
        if (node.velocityY > 262144) {
            node.boxIndex0 = 21;
        } else if (node.velocityY > 0) {
            node.boxIndex0 = 24;
        } else {
            node.boxIndex0 = 23;
        }
        node.leftReach = itemAttackBoxes[node.carryType][0];
        node.topReach = itemAttackBoxes[node.carryType][1];
        node.widthReach = itemAttackBoxes[node.carryType][2];
        node.heightReach = itemAttackBoxes[node.carryType][3];
        node.backReach = itemAttackBoxes[node.carryType][4];
        node.depthReach = itemAttackBoxes[node.carryType][5];
        node.reactionIndex = itemAttackBoxes[node.carryType][6];
        node.attackIndex = itemAttackBoxes[node.carryType][7];
        node.animFlags |= 4;
        if (isGrounded(node)) {
            snapToGround(node);
            if (node.param != 2) {
                // The first bounce passes -(655360 >> 0), 10.0 in 16.16; the second passes
                // -(655360 >> 1), 5.0, so the second bounce is half the first. param counts
                // bounces and must start at 0 to get exactly two.
                setMotionY(node, -(655360 >> node.param), 327680);
                node.param++;
            } else {
                setVelocityY(node, 0);
                if (node.facing != 0) {
                    node.accelerationX = 131072;
                } else {
                    node.accelerationX = -131072;
                }
                node.param = 0;
                actionDispatcher.setKey(45, node);
            }

            node.boxIndex0 = 22;
        }
        queueAttacker(node);
        addSprite(2, node);
        return 0;
    }

    /**
     * Slides the node until its speed reaches zero, then switches it to page 41.
     */
    private static int updateRollingItem(CacheNode node) {
        stepX(node);
        if ((node.statusFlags & 64) != 0) {
            setMotionX(node, -node.velocityX, -node.accelerationX);
            node.facing ^= 1;
            node.statusFlags = node.statusFlags & -65;
        }

        // Stops the slide at zero so the deceleration cannot push the node back the other way.
        // With facing nonzero velocityX must stay at or below 0; with facing 0 it must stay at or
        // above 0.
        if (node.facing != 0) {
            if (node.velocityX > 0) {
                setVelocityXFixed(node, 0);
            }
        } else if (node.velocityX < 0) {
            setVelocityXFixed(node, 0);
        }
        node.boxIndex0 = animationBase[node.carryType] + node.step;
        if (node.velocityX == 0) {
            node.animFlags = 0;
            node.statusFlags = 0;
            actionDispatcher.setKey(41, node);
            node.animState = -1;
        } else {
            if (node.facing != 0) {
                node.step--;
            } else {
                node.step++;
            }
            // Keeps step in 0..3. Because -1 & 3 is 3, the backward roll wraps as well.
            node.step &= 3;
        }
        node.leftReach = itemAttackBoxes[node.carryType][0];
        node.topReach = itemAttackBoxes[node.carryType][1];
        node.widthReach = itemAttackBoxes[node.carryType][2];
        node.heightReach = itemAttackBoxes[node.carryType][3];
        node.backReach = itemAttackBoxes[node.carryType][4];
        node.depthReach = itemAttackBoxes[node.carryType][5];
        node.reactionIndex = itemAttackBoxes[node.carryType][6];
        node.attackIndex = itemAttackBoxes[node.carryType][7];
        node.animFlags |= 4;
        queueAttacker(node);
        addSprite(2, node);
        return 0;
    }

    /**
     * Despawns the node once far behind the view; otherwise picks its action from whether
     * the player is 30 to 130 pixels ahead of it.
     */
    private static int updateTrapRight(CacheNode node) {
        // Returns 2 once the node is more than 300 pixels behind cameraX.
        if (node.posX + 300 < cameraX) {
            return 2;
        }
        stepAnimation(true, node);
        // The strike action is taken from trapStrikeActions, indexed by settings[1].
        if (node.posX + 30 < playerActor.posX && node.posX + 130 > playerActor.posX) {
            node.animState = trapStrikeActions[0][settings[1]];
        } else {
            node.animState = 1;
        }
        addSprite(3, node);
        queueAttacker(node);
        return 0;
    }

    /**
     * Despawns the node once far behind the view; otherwise picks its action from whether
     * the player is 30 to 130 pixels behind it.
     */
    private static int updateTrapLeft(CacheNode node) {
        if (node.posX + 300 < cameraX) {
            return 2;
        }
        stepAnimation(true, node);
        if (node.posX - 130 < playerActor.posX && node.posX - 30 > playerActor.posX) {
            node.animState = trapStrikeActions[1][settings[1]];
        } else {
            node.animState = 3;
        }
        addSprite(3, node);
        queueAttacker(node);
        return 0;
    }

    /**
     * Hides for a random number of steps, then reappears at one of nine positions.
     */
    private static int updateHiding(CacheNode node) {
        if (node.posX + 200 < cameraX) {
            return 2;
        }
        if (node.animState == -1) {
            node.selection++;
            if (node.selection == node.param) {
                int index = nextRandom() % 9;
                // The reappear point comes from reappearPoints[step]: entry 0 is x and entry 1
                // is subtracted from floorY.
                setPosition(node, reappearPoints[node.step][index][0], floorY - reappearPoints[node.step][index][1], 30);
                node.animState = 0;
                node.targetIndex = -1;
            }
        } else {
            stepAnimation(true, node);
            if ((node.animFlags & 1) != 0) {
                node.animState = -1;
                node.selection = 0;
                // The hide lasts 5 to 12 steps: (r & 7) + 5, counted by selection until it equals
                // param.
                node.param = (nextRandom() & 7) + 5;
            } else {
                addSprite(3, node);
                queueAttacker(node);
            }
        }
        return 0;
    }

    /**
     * Runs on the livesManager node (page 36): ends the hit combo once comboTimer runs out, shows
     * the go sign after 12 quiet frames, and after the player's death spends a life (or flags game
     * over), respawns the player and keeps it flashing for a while.
     */
    private static int updatePlayerLives(CacheNode node) {
        CacheNode player = playerActor;
        node.controlFlags &= -2;

        // comboHits is zeroed only once comboTimer has counted down to 0.
        if (comboTimer > 0) {
            comboTimer = comboTimer - 1;
        } else {
            comboHits = 0;
        }

        // Counts consecutive frames with no bucket 2 nodes, the go sign not showing, the player
        // at action 0 and the state node on page 68. Any other frame resets the count.
        if (!actionDispatcher.isBucketUsed(2) && (node.controlFlags & 8) == 0 && playerActor != null
                && player.animState == 0 && currentState.key == 68) {
            node.idleTicks++;
        } else {
            node.idleTicks = 0;
        }

        // After 12 such frames in a row, show the go sign once
        if (node.idleTicks >= 12 && (node.controlFlags & 8) == 0) {
            // allocate may return null. Bit 8 then stays clear, and the spawn is retried on the
            // next frame while idleTicks stays at 12 or more.
            CacheNode goSign = actionDispatcher.allocate(39, 5);
            if (goSign != null) {
                goSign.layer = 0;
                goSign.animState = 1;
                setPosition(goSign, 100, 46, 0);
                goSign.targetIndex = -1;
                goSign.group = 3;
                goSign.actorType = 7;
                node.controlFlags |= 8;
            }
        }

        if ((node.controlFlags & 2) != 0) {
            node.phaseTicks++;
            // Tick 9 of the death sequence spends one from lives. When none is left it sets
            // flags bit 4, which updateGameplay turns into page 80 or the continue countdown.
            if (node.phaseTicks == 9) {
                if (lives == 0) {
                    flags |= 4;
                } else {
                    lives--;
                }
            } else if (node.phaseTicks == 10) {
                // Respawn player
                actionDispatcher.setKey(1, playerActor);
                playerActor.layer = 0;
                player.animState = 0;
                setX(playerActor, cameraX + 50); // 50 px in from the left edge of the view
                // Respawn depth depends on stageIndex; values outside 0..2 leave Z as it was.
                switch (stageIndex) {
                case 0:
                    setZ(playerActor, 20);
                    break;
                case 1:
                    setZ(playerActor, 40);
                    break;
                case 2:
                    setZ(playerActor, 25);
                    break;
                }
                snapToGround(playerActor);
                player.targetIndex = -1;
                player.animFlags = 0;
                player.statusFlags = 128;
                player.bufferedInput = 0;
                player.facing = 0;
                player.group = 0;
                player.actionTicks = 0;
                // Reset player attributes based on fighter
                player.health = fighterMaxHealth[fighter];
                player.lostHealth = 0;
                player.grabTarget = null;
                player.actorType = 0;
                player.invulnerableTicks = 20;
                node.phaseTicks = 0;
                node.controlFlags &= -3;
                node.controlFlags |= 4;

                flags &= -3;
                timeLeft = 1440;
            }
        }
        if ((node.controlFlags & 4) != 0) {
            // The player gets bit 2 on odd ticks only, so the image flashes. The phase ends after
            // 20 ticks.
            if ((node.phaseTicks & 1) != 0) {
                player.statusFlags = player.statusFlags | 2; // Player image flashing
            }
            node.phaseTicks++;
            if (node.phaseTicks == 20) {
                node.controlFlags &= -5;
                // -2177 is ~(2048 | 128), so this clears the bit 128 set at respawn together with
                // bit 2048.
                player.statusFlags = player.statusFlags & -2177;
                node.phaseTicks = 0;
            }
        }
        return 0;
    }

    /**
     * Step-wise level loader: loads one asset per call, shows progress and advances the step.
     */
    private static final int loadStep(CacheNode node, int stage) {
        // Each call does one step, so the progress bar is redrawn between loads. A failing step
        // leaves node.step unchanged, so the same load is retried on the next call while the error
        // is shown. Steps past 11 always fail.
        boolean bFail = false;
        switch (node.step) {
        default:
            bFail = true;
            break;

        case 0:
            releaseMusic();
            frameDelay = 10;
            break;

        case 1:
            bFail = !loadLevel(stage);
            break;

        case 2:
            Image image = loadMirroredImage(0, 14, fighter != 0 ? 0 : -1);
            bFail = image == null;
            break;

        case 3:
            image = loadMirroredImage(1, 19, stage == 1 ? -1 : (stage == 2 ? 1 : 2));
            bFail = image == null;
            break;

        case 4:
            image = null;
            // stage must be 1..3. Any other value leaves image null here and in step 5, which
            // reports a load error.
            switch (stage) {
            case 1:
                image = loadMirroredImage(2, 16, 3);
                break;

            case 2:
                image = loadMirroredImage(4, 17, -1);
                break;

            case 3:
                image = loadMirroredImage(2, 16, 5);
                break;
            }
            bFail = image == null;
            break;

        case 5:
            image = null;
            switch (stage) {
            case 1:
                image = loadMirroredImage(3, 18, -1);
                break;

            case 2:
                image = loadMirroredImage(3, 18, 4);
                break;

            case 3:
                image = loadMirroredImage(5, 15, -1);
                break;
            }
            bFail = image == null;
            break;

        case 6:
            image = loadMirroredImage(stage == 3 ? 6 : 8, stage == 3 ? 5 : 13, -1);
            bFail = image == null;
            break;

        case 7:
            image = loadMirroredImage(7, 12, -1);
            bFail = image == null;
            break;

        case 8:
            bFail = getSpriteImage(6, false) == null;
            break;

        case 9:
            bFail = getSpriteImage(7, false) == null;
            break;

        case 10:
            break;

        case 11: {
            {
                // Stage 1..3 maps to stageIndex 0..2, which selects the respawn depth in
                // updatePlayerLives.
                stageIndex = stage - 1;
                musicTrack = stage == 1 ? 7 : ((stage == 2) ? 8 : 9);
                screenCache.setKey(67, node);
                // Restores the frame delay chosen by settings[5] after the delay of 10 used while
                // loading.
                frameDelay = frameDelays[settings[5]];
                break;
            }
        }
        }
        if (bFail) {
            drawMessage(node, "LOAD ERROR 1/" + node.step);
        } else {
            drawProgress(node.step, 11);
            node.step++;
        }
        return 0;
    }

    /** Clears the screen and switches the node to page 63. */
    private static int initMenu(CacheNode node) {
        fillScreen(0);
        node.step = 0;
        node.selection = 0;
        screenCache.setKey(63, node);
        return 0;
    }

    /** Loads saved settings, writing defaults if none are valid, then switches to page 74. */
    private static int loadSettings(CacheNode node) {
        // A missing record or a marker other than 103 replaces all saved settings with defaults
        // and writes them back at once.
        if (!readSaveRecord() || settings[0] != 103) {
            soundOption = 1;

            soundEnabled = true;
            settings[0] = 103;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 1;
            settings[4] = 1;
            settings[5] = 1;
            settings[6] = 0;
            settings[7] = 0;
            settings[8] = 2;
            settings[9] = 2;
            // Default high scores
            settings[10] = 10000;
            settings[11] = 7000;
            settings[12] = 5000;
            settings[13] = 3000;
            settings[14] = 1000;
            settings[15] = 0;
            settings[16] = 0;
            writeSaveRecord();
        }
        soundOption = settings[2];
        soundEnabled = (settings[3] != 0);
        loadLanguage(settings[16]);
        node.step = 0;
        node.selection = 0;
        node.param = 2;
        screenCache.setKey(74, node);
        return 0;
    }

    /** Splash sequence: shows the intro text and logo while loading, then switches to page 74. */
    private static int runSplashScreen(CacheNode node) {
        boolean isFailure = false;
        switch (node.step) {
        default:
            isFailure = true;
            break;

        case 0:
        case 1:
        case 2:
            if (node.step == 0) {
                splashStartTime = System.currentTimeMillis();
            }
            frameDelay = 100;
            fillScreen(0);
            setClip(0, 0, 240, 320);
            setColor(0xffffff);
            graphics.setFont(smallFont);
            for (int i = 0; i < 6; i++) {
                drawTextAligned(240 / 2, 112 + i * 24, strings[111 + i], Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setFont(mediumFont);
            switch (node.step) {
            case 0:
                releaseMusic();
                break;

            case 1:
                isFailure = getSpriteImage(3, false) == null;
                break;

            case 2:
                long elapsed = System.currentTimeMillis() - splashStartTime;
                // Stepping back here, then forward again below, keeps the node on step 2 until at
                // least 400 ms have passed since step 0.
                if (elapsed < 400) {
                    node.step--;
                }
                sleepMillis(20);
                break;
            }
            break;

        case 3:
            fillScreen(0);
            setClip(0, 0, 240, 320);
            graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            screenImage = null;
            imageLoaded[9] = imageLoaded[8] = imageLoaded[3] = false;
            isFailure = getSpriteImage(8, false) == null;
            break;

        case 4:
            // (240 - logoRect[2]) >> 1 centres the sprite, because minus binds tighter than the
            // shift: a width of 200 draws at x 20.
            drawSprite(screenImage, 240 - logoRect[2] >> 1, 4, logoRect);
            break;

        case 5:
            isFailure = getSpriteImage(10, false) == null;
            sleepMillis(1700);
            break;

        case 6:
            musicTrack = 6;
            requestMusic(6, false);
            node.step = 0;
            node.selection = 0;
            screenCache.setKey(74, node);
            frameDelay = frameDelays[settings[5]];
            break;

        }
        if (isFailure) {
            drawMessage(node, "LOAD ERROR 2");
        } else {
            node.step++;
        }
        return 0;
    }

    /** Resets the node, switches it to page 73, starts music 6 and runs its first step. */
    private static int enterTitleScreen(CacheNode node) {
        node.step = 0;
        node.selection = 0;
        node.param = 0;
        screenCache.setKey(73, node);
        requestMusic(6, false);
        runTitleScreen(node);
        return 0;
    }

    /** Loads menu images over several steps, then switches to the page chosen by the node's param. */
    private static int runLoadSequence(CacheNode node) {
        boolean isFailure = false;
        // Steps 2, 3, 5, 7 and 8 load nothing and only pass a frame each; the sequence ends after
        // step 8.
        switch (node.step) {
        case 0:
            frameDelay = 10;
            break;

        case 1:
            isFailure = getSpriteImage(8, false) == null;
            break;

        case 4:
            isFailure = getSpriteImage(7, false) == null;
            break;

        case 6: {
            isFailure = getSpriteImage(11, false) == null;
            break;
        }
        }
        if (isFailure) {
            drawMessage(node, "LOAD ERROR 3/" + node.step);
        } else if (node.step < 8) {
            node.step++;
        } else {
            node.step = 0;
            node.selection = 0;
            // param picks the next page: 0 goes to page 75, 2 goes to page 87 starting at the step
            // stored in settings[16], and any other value goes to page 89.
            switch (node.param) {
            default:
                screenCache.setKey(89, node);
                break;

            case 0: {
                screenCache.setKey(75, node);
                break;
            }

            case 2: {
                node.step = settings[16];
                screenCache.setKey(87, node);
                break;
            }

            }
            frameDelay = frameDelays[settings[5]];
        }
        return 0;
    }

    /** Marks the node for redraw, switches it to page 76 and runs its first step. */
    private static int enterMainMenu(CacheNode node) {
        node.step = 0;
        node.selection = 0;
        node.dirty = true;
        screenCache.setKey(76, node);
        updateMainMenu(node);
        return 0;
    }

    /** Main gameplay step: input, game logic, drawing and handling of the player running out of lives. */
    private static int updateGameplay(CacheNode node) {
        // Per-frame housekeeping / input processing
        clearQueues();
        pushKey(keysPressed);
        updateInput();

        // Pause requested?
        if ((keysPressed & 0x40000) != 0) {
            stopMusic();
            node.step = 0;
            node.dirty = true;
            stopMusic();
            screenCache.setKey(70, node);
        }

        // Per-frame game logic and drawing
        processEvents();

        actionDispatcher.evictMarkedAndUpdate();
        applyPendingActions();
        keepInBounds(playerActor);
        addSprite(2, playerActor);
        resolveCollisions();

        // A dirty node clears the whole screen and marks the whole level dirty, so the next
        // drawFrame repaints everything.
        if (node.dirty) {
            fillScreen(0);
        }
        if (node.dirty) {
            currentLevel.markAllDirty();
        }
        drawFrame();
        node.dirty = false;

        // Player out of lives: go to page 80, or to the continue countdown while continues remain
        if ((flags & 4) != 0) {
            if (continuesLeft == 0) {
                stopMusic();
                actionDispatcher.freeAll();
                node.step = 0;
                node.selection = 0;
                screenCache.setKey(80, node);
            } else {
                // Step 72 is the continue countdown on page 69. It is shown as 72 >> 3, from 9
                // down to 0.
                node.step = 72;
                node.selection = 0;
                screenCache.setKey(69, node);
            }
        } else {
            updateTimers();
        }

        // Input latch clear
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    /**
     * Continue countdown: lets the player continue while continues remain,
     * or times out to page 80.
     */
    private static int runContinueCountdown(CacheNode node) {
        // Either of the bits 0x2000 and 0x4000 toggles between the two rows.
        if ((keysPressed & 0x6000) != 0) {
            node.selection ^= 1;
        }
        if (node.dirty) {
            fillScreen(0);
        }

        if (node.dirty) {
            currentLevel.markAllDirty();
        }
        drawFrame();
        int panelHeight = 120;
        // With a panel height of 120 the top is (320 - 120) / 2 = 100, and the rows sit 24 pixels
        // apart below it.
        int panelTop = (320 - panelHeight) / 2;
        int labelWidth = textWidth(strings[182]);
        int panelLeft = (240 - labelWidth) >> 1;
        setColor(0x00000000);
        fillRectangle(0, panelTop, 240, panelHeight);
        setColor(0x00ffffff);
        drawText(panelLeft - 2, panelTop + 24, strings[182]);
        // 72 >> 3 is 9 on the first frame, steps 8..15 show 1 and steps 1..7 show 0. A start above
        // 79 would index past digitStrings.
        drawText(panelLeft + labelWidth, panelTop + 24, digitStrings[node.step >> 3]);
        drawText(panelLeft - 2, panelTop + 48, strings[183]);
        drawNumber(panelLeft + textWidth(strings[183]), panelTop + 48, continuesLeft);

        // Yellow marks the selected row. Selection 1 marks strings[99], which continues; selection
        // 0 marks strings[100], which leads to page 80.
        setColor((node.selection == 0) ? 0x007f7f7f : 0x00ffff00);
        drawTextAligned(240 / 2, panelTop + 72, strings[99], Graphics.HCENTER | Graphics.TOP);
        setColor((node.selection == 1) ? 0x007f7f7f : 0x00ffff00);
        drawTextAligned(240 / 2, panelTop + 96, strings[100], Graphics.HCENTER | Graphics.TOP);

        node.dirty = false;
        if ((keysPressed & 0x60000) != 0 && node.selection == 1) {
            node.dirty = true;
            // The high score is recorded before score is zeroed below; swapping the two would
            // record 0.
            addHighScore(score);
            continuesLeft--;
            // Clears flags bit 4 so updateGameplay does not come straight back here. With
            // lives at 2, the third death after this sets bit 4 again.
            flags &= -5;
            lives = 2;
            // The save records the continue taken and the lives it gives.
            storeProgress();
            writeSaveRecord();
            score = 0;
            lastCheckedScore = 0;

            damageLevel = baseDamageLevels[settings[1]];
            frameBase = -1L;
            screenCache.setKey(68, node);
        }

        int stepsLeft = --node.step;
        // The countdown ends when the decremented step reaches 0, so step 72 gives 72 frames
        // before the switch to page 80. Choosing the other row ends it at once; a continue taken
        // on the last frame has already left page 69.
        if (node.key == 69 && (stepsLeft == 0 || ((keysPressed & 0x60000) != 0 && node.selection == 0))) {
            node.dirty = true;
            stopMusic();
            actionDispatcher.freeAll();
            node.step = 0;
            node.selection = 0;
            node.param = 0;
            screenCache.setKey(80, node);
        }

        if (node.dirty) {
            currentLevel.markAllDirty();
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    /**
     * Quit confirmation, opened from row 1 of the pause menu (page 70): yes records the high score,
     * saves and leaves to page 71; no resumes play.
     */
    private static int updateQuitConfirm(CacheNode node) {
        // Both bits toggle between the two rows, so either direction moves the selection.
        if ((keysPressed & 0x2000) != 0) {
            node.dirty = true;
            node.step ^= 1;
        }
        if ((keysPressed & 0x4000) != 0) {
            node.dirty = true;
            node.step ^= 1;
        }
        if (node.dirty) {
            setClip(0, 0, 240, 320);
            fillScreen(0);
        }

        if (node.dirty) {
            currentLevel.markAllDirty();
        }
        drawFrame();

        int rowH = bottomBarHeight;
        int panelWidth = textWidth(strings[94]) + 40;
        setColor(0x00ffffff);
        setColor(0x00000000);
        // The panel is three rows plus 10 pixels, centred: with rowH 20 it is 70 high at y 125,
        // and the text starts at (320 - 65) >> 1 = 127.
        fillRectangle((240 - (panelWidth + 16)) >> 1, (320 - (rowH * 3 + 10)) >> 1, panelWidth + 16, rowH * 3 + 10);
        int cx = 240 / 2;
        int y = (320 - (rowH * 3 + 5)) >> 1;
        setColor(0x00ffffff);
        drawTextAligned(cx, y, strings[98], Graphics.HCENTER | Graphics.TOP);
        setColor((node.step == 0) ? 0x00ffff00 : 0x00ffffff);
        y += rowH;
        drawTextAligned(cx, y, strings[99], Graphics.HCENTER | Graphics.TOP);
        setColor((node.step == 0) ? 0x00ffffff : 0x00ffff00);
        y += rowH;
        drawTextAligned(cx, y, strings[100], Graphics.HCENTER | Graphics.TOP);

        // Row 0 records the high score, saves and leaves to page 71; row 1 goes back to play on
        // page 68.
        if (node.step == 0) {
            if ((keysPressed & 0x60000) != 0) {
                actionDispatcher.freeAll();
                addHighScore(score);
                writeSaveRecord();
                node.step = 0;
                node.param = 0;
                screenCache.setKey(71, node);
            }
        } else if ((keysPressed & 0x60000) != 0) {
            // Return to game
            node.dirty = true;
            frameBase = -1L;
            screenCache.setKey(68, node);
            resumeMusic();
        }
        // Bit 0x80000 sets row 1 and keeps the node on page 70, regardless of the choice made
        // above.
        if ((keysPressed & 0x80000) != 0) {
            node.dirty = true;
            node.step = 1;
            screenCache.setKey(70, node);
        }

        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    /**
     * Pause menu (page 70, opened by the pause key and by showNotify): row 0 toggles sound,
     * row 1 opens the quit confirmation on page 84, and back resumes play.
     */
    private static int updatePauseMenu(CacheNode node) {
        if ((keysPressed & 0x2000) != 0) {
            node.step ^= 1;
        }
        if ((keysPressed & 0x4000) != 0) {
            node.step ^= 1;
        }
        stopMusic();
        if (!soundEnabled) {
            // With sound off, soundOption is pinned to 2, the off setting, on every call.
            soundOption = 2;
        }
        if (node.step == 0) {
            if ((keysPressed & 0x8000) != 0) {
                // soundOption wraps within 1..2 in both directions.
                if (--soundOption <= 0) {
                    soundOption = 2;
                }
                node.dirty = true;
            }
            if ((keysPressed & 0x10000) != 0) {
                if (++soundOption >= 3) {
                    soundOption = 1;
                }
                node.dirty = true;
            }
            // soundOption 2 means sound off, and 1 means sound on.
            soundEnabled = soundOption != 2;
            // 0xe0000 covers both the 0x60000 bits and 0x80000, so either one resumes play from
            // row 0.
            if ((keysPressed & 0xe0000) != 0) {
                node.dirty = true;
                frameBase = -1L;
                screenCache.setKey(68, node);
                resumeMusic();
            }
        } else {
            if ((keysPressed & 0x60000) != 0) {
                node.dirty = true;
                screenCache.setKey(84, node);
            }
            if ((keysPressed & 0x80000) != 0) {
                node.dirty = true;
                frameBase = -1L;
                screenCache.setKey(68, node);
                resumeMusic();
            }
        }
        if (node.dirty) {
            setClip(0, 0, 240, 320);
            fillScreen(0);
            drawSoftKeys(3, true);
        }

        if (node.dirty) {
            currentLevel.markAllDirty();
        }
        drawFrame();

        int rowH = bottomBarHeight;
        int panelWidth = textWidth(strings[94]) + 40;
        setColor(0x00ffffff);
        setColor(0x00000000);
        fillRectangle((240 - (panelWidth + 16)) >> 1, (320 - (rowH * 3 + 10)) >> 1, panelWidth + 16, rowH * 3 + 10);

        int cx = 240 / 2;
        int y = (320 - (rowH * 3 + 5)) >> 1;
        setColor(0x00ffffff);
        drawTextAligned(cx, y, strings[94], Graphics.HCENTER | Graphics.TOP);
        if (node.step == 0) {
            setColor(0x00ffff00);
        } else {
            setColor(0x00ffffff);
        }
        y += rowH;
        drawTextAligned(cx, y,
                "< " + strings[21] + " " + strings[(soundEnabled ? 87 : 88)] + "  >",
                Graphics.HCENTER | Graphics.TOP);
        if (node.step == 1) {
            setColor(0x00ffff00);
        } else {
            setColor(0x00ffffff);
        }
        y += rowH;
        drawTextAligned(cx, y, strings[98], Graphics.HCENTER | Graphics.TOP);

        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }


	private static int startLevel(CacheNode node) {
		// frameDelays is indexed by the speed setting, which the settings menu keeps in the range 0
		// to 2.
		frameDelay = frameDelays[settings[5]];
		clearQueues();
		actionDispatcher.freeAll();
		mapWidth = currentLevel.mapWidth;
		mapHeight = currentLevel.mapHeight;
		viewHeight = bufferHeight;
		viewWidth = 160;
		tileSize = 10;
		cameraX = 0;
		baseY = 0;
		sectionIndex = 0;
		nextEventRow = 0;
		waveEnemiesLeft = 0;
		waveFlags = 0;

		playerActor = actionDispatcher.allocate(1, 0);
		playerActor.layer = 0;
		playerActor.animState = 0;

		playerActor.posX = 20;
		playerActor.posY = floorY;

		playerActor.posZ = 10;
		// A saved stage of 3 or more marks a passed checkpoint (see storeProgress): the player
		// restarts at the current stage's row of checkpoints.
		if (settings[6] >= 3) {
			cameraX = checkpoints[stageIndex][0];
			sectionIndex = checkpoints[stageIndex][1];
			nextEventRow = checkpoints[stageIndex][2];
			playerActor.posX = checkpoints[stageIndex][3];
			playerActor.posZ = checkpoints[stageIndex][4];
		}
		// 16.16 fixed point: an x of 20 becomes 1310720.
		playerActor.posXFixed = playerActor.posX << 16;
		playerActor.posYFixed = floorY << 16;
		playerActor.posZFixed = playerActor.posZ << 16;
		playerActor.targetIndex = -1;
		playerActor.lostHealth = 0;
		playerActor.health = fighterMaxHealth[fighter];
		playerActor.invulnerableTicks = 0;

		livesManager = actionDispatcher.allocate(36, 1);
		livesManager.layer = 1;
		livesManager.controlFlags = 0;

		stunLatch = actionDispatcher.allocate(37, 3);
		stunLatch.layer = 2;
		stunLatch.controlFlags = 0;

		comboHits = 0;
		comboTimer = 0;
		timeLeft = 1440;
		flags = 0;
		updateDamageLevel();

		node.step = 0;
		node.selection = 0;
		node.dirty = true;
		// The page is switched and the first intro frame is drawn in the same call.
		screenCache.setKey(64, node);
		runIntro(node);

		return 0;
	}

	private static int runIntro(CacheNode node) {
		actionDispatcher.evictMarkedAndUpdate();
		if (node.dirty) {
			fillScreen(0);
		}
		if (node.dirty) {
			TileScroller.markAllDirty();
		}
		drawFrame();
		node.dirty = false;
		int lineHeight = bottomBarHeight;
		setColor(0);
		int y = floorY - (scaledViewHeight >> 2) * 3;
		fillRectangle(0, y - (lineHeight + 5), 240, (lineHeight << 1) + 10);
		// Shift binds looser than minus, so this is (240 - 7 * digitWidth) / 2, which centres
		// seven glyph widths.
		int x = 240 - 7 * digitWidth >> 1;
		setColor(16750848);
		drawText(x, y - lineHeight - 2, strings[205] + digitStrings[1 + stageIndex]);
		// Black bars open from the middle during the first 15 frames, then the stage text is shown
		if (node.step < 15) {
			node.dirty = true;
			setColor(0);
			// Both bars start at y and retreat 26 px per frame.
			fillRectangle(0, 0, 240, y - node.step * 26);
			fillRectangle(0, y + node.step * 26, 240, y - node.step * 26);
		} else {
			int index = 195 + stageIndex * 3;
			int maxWidth = Math.max(textWidth(strings[index]), textWidth(strings[1 + index]));
			int boxHeight = (lineHeight << 1) + 20;
			int boxY = y - (boxHeight >> 1);
			setColor(0);
			fillRectangle(240 - maxWidth - 10 >> 1, boxY, 10 + maxWidth, boxHeight);
			setColor(16777215);
			boxY += 7;
			drawTextAligned(120, boxY, strings[index], Graphics.HCENTER | Graphics.TOP);
			drawTextAligned(120, boxY + (7 + lineHeight), strings[1 + index], Graphics.HCENTER | Graphics.TOP);
		}
		// Confirming after frame 15 jumps to 29, and the following increment reaches 30, which
		// leaves the intro at once.
		if ((keysPressed & 131072) != 0 && node.step > 15) {
			node.step = 29;
		}
		node.step++;
		if (node.step == 30) {
			if (soundOption == 1) {
				requestMusic(musicTrack, true);
			}
			node.step = 0;
			node.selection = 0;
			node.dirty = true;
			frameBase = -1;
			screenCache.setKey(68, node);
		}
		// Input is cleared after every frame, so each key press is handled once.
		keysPressed = 0;
		keysReleased = 0;

		return 0;
	}

	private static int runStageClear(CacheNode node) {
		// This runs only on step 0, so the bonus is added once per stage clear.
		if (node.step == 0) {
			score += stageClearBonuses[stageIndex];
		}
		if (node.dirty) {
			fillScreen(0);
		}
		if (node.dirty) {
			TileScroller.markAllDirty();
		}
		drawFrame();
		int lineHeight = bottomBarHeight;
		if (stageIndex == 2) {
			setColor(0);
			fillRectangle(0, 320 - (lineHeight * 3 + 10) >> 1, 240, lineHeight * 3 + 10);
			setColor(16776960);
			drawTextAligned(120, 320 - lineHeight * 3 >> 1, strings[173], Graphics.HCENTER | Graphics.TOP);
			setColor(16777215);
			drawTextAligned(120, (320 - lineHeight * 3 >> 1) + lineHeight, strings[174], Graphics.HCENTER | Graphics.TOP);
			textLine1 = strings[175] + " " + stageClearBonuses[stageIndex];
			drawTextAligned(120, (320 - lineHeight * 3 >> 1) + lineHeight * 2, textLine1, Graphics.HCENTER | Graphics.TOP);
		} else {
			setColor(0);
			fillRectangle(0, 160 - (lineHeight + 5), 240, (lineHeight << 1) + 10);
			textLine1 = strings[187 + stageIndex] + strings[176];
			setColor(16777215);
			drawTextAligned(120, 160 - lineHeight - 2, textLine1, Graphics.HCENTER | Graphics.TOP);
			textLine1 = strings[175] + " " + stageClearBonuses[stageIndex];
			drawTextAligned(120, 162, textLine1, Graphics.HCENTER | Graphics.TOP);
		}
		node.dirty = false;
		if (node.selection != 0) {
			setColor(0);
			// The bars grow 26 px per frame from top and bottom. At step 43 each one is 78 px
			// tall. Step 46 starts the next stage.
			fillRectangle(0, 0, 240, (node.step - 40) * 26);
			fillRectangle(0, 320 - (node.step - 40) * 26, 240, (node.step - 40) * 26);
		}
		node.step++;
		// && binds tighter than ||. Confirming before step 41 skips ahead to the closing bars;
		// otherwise step 41 is reached normally.
		if ((keysPressed & 131072) != 0 && node.step < 41 || node.step == 41) {
			node.selection = 1;
			node.step = 41;
		}
		if (node.step == 46) {
			actionDispatcher.freeAll();
			stopMusic();
			stageIndex++;
			cameraX = 0;
			node.step = 0;
			node.selection = 0;
			node.param = 0;
			switch (stageIndex) {
				case 0:
					screenCache.setKey(77, node);
					break;
				case 1:
					screenCache.setKey(78, node);
					break;
				case 2:
					screenCache.setKey(79, node);
					break;
				case 3:
					screenCache.setKey(102, node);
			}
			// stageIndex 3 means the last stage is done. The completion bit is set and settings 6
			// to 9 are reset instead of storing progress. The record is written in both cases.
			if (stageIndex < 3) {
				storeProgress();
			} else {
				settings[15] |= 1;
				settings[6] = 0;
				settings[7] = 0;
				settings[8] = 2;
				settings[9] = 2;
			}
			writeSaveRecord();
		}
		keysPressed = 0;
		keysReleased = 0;
		return 0;
	}

	private static int startGame(CacheNode node) {
		flags = 0;
		score = 0;
		lastCheckedScore = 0;
		damageLevel = baseDamageLevels[settings[1]];

		node.step = 0;
		node.selection = 0;
		switch (stageIndex) {
			case 1:
				screenCache.setKey(78, node);
				break;
			case 2:
				screenCache.setKey(79, node);
				break;
			// The default covers stageIndex 0 and any value above 2.
			default:
				screenCache.setKey(77, node);
		}
		return 0;
	}

	private static int runTitleScreen(CacheNode node) {
		fillScreen(0);
		setClip(0, 0, 240, 320);
		graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSprite(backImage, 240 - logoRect[2] >> 1, 4, logoRect);
		drawSoftKeys(64, true);
		if ((keysPressed & 131072) != 0 || (keysPressed & 262144) != 0) {
			node.step = 0;
			node.selection = 0;
			screenCache.setKey(74, node);
			// Menus run at a fixed frame delay of 10, whatever the speed setting.
			frameDelay = 10;
		}
		keysPressed = 0;
		keysReleased = 0;

		return 0;
	}

	// Vertical menu: each entry of items is the page opened when that entry is chosen
	private static int updateOptionMenu(CacheNode node, int[] items, int firstLabel, int backPage, int backStep, int softKeys) {
		int length = items.length;

		node.selection = -1;
		if ((keysPressed & 8192) != 0) {
			node.selection = node.step;
			node.step--;
			// Up wraps from row 0 to the last row, and down wraps back to 0. selection holds the
			// previous row, or -1 when the cursor did not move.
			node.step = node.step < 0 ? length - 1 : node.step;
		}
		if ((keysPressed & 16384) != 0) {
			node.selection = node.step;
			node.step++;
			node.step = node.step >= length ? 0 : node.step;
		}
		drawTitleScreen(softKeys);
		for (int row = 0; row < length; row++) {
			setColor(row == node.step ? 16776960 : 16777215);
			// Rows are 24 px apart starting at y 112, centred on x 120. The current row is yellow,
			// the others white.
			drawTextAligned(120, 112 + row * 24, strings[firstLabel + row], Graphics.HCENTER | Graphics.TOP);
		}
		drawLetterbox(0, 0, 240, 320);
		// The menu cursor's y is 9 px above the row's text.
		drawMenuCursor(103 + node.step * 24, mediumFont.stringWidth(strings[firstLabel + node.step]));
		if (((keysPressed & 131072) != 0 || (keysPressed & 262144) != 0) && node.step < length) {
			screenCache.setKey(items[node.step], node);
			node.step = 0;
		}
		// A backPage of 0 or less disables the back key; the main menu passes -1.
		if (backPage > 0 && (keysPressed & 524288) != 0) {
			node.dirty = true;
			node.step = Math.max(0, backStep);
			screenCache.setKey(backPage, node);
		}
		keysPressed = 0;
		keysReleased = 0;
		return 0;
	}

	private static int updateMainMenu(CacheNode node) {
		return updateOptionMenu(node, mainMenuItems, 10, -1, -1, 5);
	}

	private static int updateLanguageMenu(CacheNode node) {
		int length = languageNames.length;
		node.selection = -1;
		int changed = 0;
		if ((keysPressed & 8192) != 0) {
			node.selection = node.step;
			node.step--;
			node.step = node.step < 0 ? length - 1 : node.step;
			changed = 1;
		}
		if ((keysPressed & 16384) != 0) {
			node.selection = node.step;
			node.step++;
			node.step = node.step >= length ? 0 : node.step;
			changed = 1;
		}
		if (changed != 0) {
			// The language is applied while scrolling, so the screen redraws in the newly selected
			// language.
			settings[16] = node.step;
			loadLanguage(node.step);
			node.dirty = true;
		}
		drawTitleScreen(5);
		for (int row = 0; row < length; row++) {
			setColor(row == node.step ? 16776960 : 16777215);
			drawTextAligned(120, 112 + row * 24, languageNames[row], Graphics.HCENTER | Graphics.TOP);
		}
		drawLetterbox(0, 0, 240, 320);
		drawMenuCursor(103 + node.step * 24, mediumFont.stringWidth(languageNames[node.step]));
		if (((keysPressed & 131072) != 0 || (keysPressed & 262144) != 0) && node.step < length) {
			node.step = 0;
			node.param = 0;
			languageChosen = true;
			screenCache.setKey(71, node);
		}
		keysPressed = 0;
		keysReleased = 0;

		return 0;
	}

	private static int updateSavedGameMenu(CacheNode node) {
		int rowOffset;
		int labelIndex;
		if ((keysPressed & 8192) != 0) {
			node.step--;
			node.step = node.step < 0 ? 1 : node.step;
		}
		if ((keysPressed & 16384) != 0) {
			node.step++;
			node.step = node.step >= 2 ? 0 : node.step;
		}
		showTitle();
		if (node.selection != 0) {
			setColor(16777215);
			// Temporarily put the entry for the current language into slot 0 so it can be wrapped
			String saved = strings[0];
			strings[0] = noSaveMessages[settings[16]];
			// The wrapped text fills the returned number of rows plus one blank row, and the two
			// choices are drawn below it.
			rowOffset = 1 + wrapText(112, 0, 1);
			strings[0] = saved;
			labelIndex = 99;
		} else {
			labelIndex = 17;
			rowOffset = 0;
		}
		for (int row = 0; row < 2; row++) {
			if (row == node.step) {
				setColor(16776960);
			} else {
				setColor(16777215);
			}
			drawTextAligned(120, 112 + (rowOffset + row) * 24, strings[labelIndex + row], Graphics.HCENTER | Graphics.TOP);
		}
		drawMenuCursor(103 + (rowOffset + node.step) * 24, mediumFont.stringWidth(strings[labelIndex + node.step]));
		if ((keysPressed & 131072) == 0 && (keysPressed & 262144) == 0) {
			if ((keysPressed & 524288) != 0) {
				screenCache.setKey(75, node);
			}
		} else {
			// The sum encodes both the page and the row. With selection 0 the rows give cases 0
			// and 1; with selection 2 they give cases 2 and 3. So row 0 on the first page only
			// switches to the second page.
			switch (node.step + node.selection) {
				case 0:
					node.selection = 2;
					node.step = 0;
					node.dirty = true;
					break;
				case 1:
					node.dirty = true;
					stopMusic();
					restoreProgress();
					screenCache.setKey(66, node);
					break;
				case 2:
					screenCache.setKey(97, node);
					break;
				case 3:
					node.selection = 0;
					node.step = 0;
					node.dirty = true;
			}
		}
		keysPressed = 0;
		keysReleased = 0;
		return 0;
	}

	private static int runGameOverScreen(CacheNode node) {
		// Frames 0-3 flash black and white before the picture is shown
		if (node.step == 0 || node.step == 2) {
			fillScreen(0);
		} else if (node.step == 1 || node.step == 3) {
			fillScreen(16777215);
		} else {
			fillScreen(0);
			drawSprite(screenImage, 120, 160, gameOverRects[0]);
			if (node.step < 20) {
				setColor(0);
				// The bars slide 8 px per frame and vanish at step 20; at step 19 the first is
				// still 8 px wide.
				fillRectangle(0, 160, 160 - (node.step << 3), 10);
				fillRectangle(node.step << 3, 150, 160, 10);
			}
		}
		node.step++;
		// The screen ends at step 50, or on confirm after step 5, so the black and white flash
		// cannot be skipped.
		if (node.step == 50 || node.step > 5 && (keysPressed & 131072) != 0) {
			// A non-negative return opens page 96 with step 1; otherwise the game goes back to
			// page 71.
			node.selection = addHighScore(score);
			if (node.selection >= 0) {
				node.step = 1;
			} else {
				node.step = 0;
				node.selection = 0;
			}
			node.param = 0;
			if (node.step != 0) {
				node.dirty = true;
				screenCache.setKey(96, node);
			} else {
				node.param = 0;
				screenCache.setKey(71, node);
				frameDelay = 10;
			}
			// The record is saved on both paths.
			writeSaveRecord();
		}
		keysPressed = 0;
		keysReleased = 0;

		return 0;
	}

	private static int loadGameOverScreen(CacheNode node) {
		int loadFailed = 0;

		// Only the first frame tries to load. It also clears input and sets keysReleased to -1.
		if (node.step == 0) {
			keysDown = 0;
			keysPressed = 0;
			keysReleased = -1;
			if (null == getSpriteImage(9, false)) {
				textLine1 = "LOAD ERROR";
				loadFailed = 1;
			}
		} else {
			// Later frames keep showing the error; the page changes only after a successful load.
			loadFailed = 1;
		}
		if (loadFailed != 0) {
			drawMessage(node, textLine1 + " 6");
		} else {
			node.step = 0;
			node.selection = 0;
			screenCache.setKey(81, node);
			// The frame delay goes back to the speed setting, replacing the fixed 10 used on menu
			// screens.
			frameDelay = frameDelays[settings[5]];
		}
		return 0;
	}

	private static int enterSavedGameMenu(CacheNode node) {
		node.step = 0;
		node.selection = 0;
		node.dirty = true;
		screenCache.setKey(83, node);
		updateSavedGameMenu(node);
		return 0;
	}

	private static int enterSettingsMenu(CacheNode node) {
		// param is the row count, so the cursor cycles through rows 0 to 4.
		node.param = 5;
		node.step = 0;
		node.selection = 0;
		node.menuFlag = 0;
		node.dirty = true;
		screenCache.setKey(86, node);
		drawTitleScreen(2);
		updateSettingsMenu(node);
		return 0;
	}

	private static int enterHelpMenu(CacheNode node) {
		node.step = 0;
		node.dirty = true;
		screenCache.setKey(90, node);
		updateHelpMenu(node);
		return 0;
	}

	private static int updateSettingsMenu(CacheNode node) {
		int row;
		// Row 3 is not selectable and is skipped in both directions
		if ((keysPressed & 8192) != 0) {
			node.selection = node.step;
			node.step--;
			node.step = node.step < 0 ? node.param - 1 : node.step;
			if (node.step == 3) {
				node.step = 2;
			}
		}
		if ((keysPressed & 16384) != 0) {
			node.selection = node.step;
			node.step++;
			node.step = node.step >= node.param ? 0 : node.step;
			if (node.step == 3) {
				node.step = 4;
			}
		}
		drawTitleScreen(2);
		int selectedWidth = 0;
		if (node.dirty) {
			for (row = 0; row < node.param; row++) {
				if (row == node.step) {
					setColor(16776960);
				} else {
					setColor(16777215);
				}
				if (row == 4) {
					textLine2 = strings[21] + " ";
				} else {
					textLine2 = strings[20 + settingsOrder[row]];
				}
				switch (row) {
					case 0:
						textLine1 = strings[82 + settings[1]];
						break;
					case 1:
						if (settings[5] == 0) {
							textLine1 = "1";
						} else if (settings[5] == 1) {
							textLine1 = "2";
						} else {
							textLine1 = "3";
						}
						break;
					case 2:
						textLine1 = languageNames[settings[16]];
						break;
					case 4:
						textLine1 = strings[soundEnabled ? 87 : 88];
						break;
					case 5:
						textLine1 = strings[settings[4] != 0 ? 87 : 88];
						break;

					default:
						break;
				}
				if (row != 3) {
					int labelWidth = textWidth(textLine2);
					int separatorWidth = textWidth(STRINGS_SEPARATOR);
					int valueWidth = textWidth(textLine1);
					int startX = (240 - (labelWidth + separatorWidth + valueWidth)) / 2;
					// Rows after 3 move up one slot, so the skipped row leaves no gap: row 4 is
					// drawn at y 184.
					int rowY = 112 + (row < 3 ? row : row - 1) * 24;
					drawText(startX, rowY, textLine2);
					drawText(startX + labelWidth, rowY, STRINGS_SEPARATOR);
					drawText(startX + labelWidth + separatorWidth, rowY, textLine1);
					if (row == node.step) {
						// The full width of the selected row places the menu cursor.
						selectedWidth = labelWidth + separatorWidth + valueWidth;
					}
				}
			}
			drawLetterbox(0, 0, 240, 320);
			int selRow = node.step;
			drawMenuCursor(103 + (selRow < 3 ? selRow : selRow - 1) * 24, selectedWidth);
		}
		int adjustedRow = -1;
		// Left and right change the value of the current row. With neither pressed, adjustedRow
		// stays -1 and only the back key is checked.
		if ((keysPressed & 32768) != 0 || (keysPressed & 65536) != 0) {
			adjustedRow = node.step;
		}
		switch (adjustedRow) {
			case 0:
				node.selection = node.step;
				if ((keysPressed & 32768) != 0) {
					settings[1]--;
					if (settings[1] < 0) {
						settings[1] = 2;
					}
				} else {
					settings[1]++;
					if (settings[1] > 2) {
						settings[1] = 0;
					}
				}
				node.step = adjustedRow;
				node.dirty = true;
				break;
			case 1:
				node.selection = node.step;
				if ((keysPressed & 32768) != 0) {
					settings[5]--;
					if (settings[5] < 0) {
						settings[5] = 2;
					}
				} else {
					settings[5]++;
					if (settings[5] > 2) {
						settings[5] = 0;
					}
				}
				// The new speed takes effect immediately.
				frameDelay = frameDelays[settings[5]];
				node.step = adjustedRow;
				node.dirty = true;
				break;
			case 2:
				int language = settings[16];
				node.selection = node.step;
				if ((keysPressed & 32768) != 0) {
					language--;
					if (language < 0) {
						language = 4;
					}
				} else {
					language++;
					if (language >= 5) {
						language = 0;
					}
				}
				node.step = adjustedRow;
				settings[16] = language;
				loadLanguage(language);
				break;
			case 4:
				node.selection = node.step;
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					// Turning sound on restarts the music right away.
					soundOption = 1;
					requestMusic(musicTrack, true);
				} else {
					stopMusic();
				}
				node.step = adjustedRow;
				node.dirty = true;
				break;
			case 5:
				node.selection = node.step;
				settings[4] ^= 1;
				node.step = adjustedRow;
				node.dirty = true;
				break;
			default:
				if ((keysPressed & 524288) != 0) {
					// The menu returns to page 76 with step 1; the help menu returns with 2 and
					// the about screen with 3.
					node.step = 1;
					node.selection = 0;
					node.dirty = true;
					screenCache.setKey(76, node);
				}
				break;
		}
		keysPressed = 0;
		keysReleased = 0;
		return 0;
	}

	private static int updateHelpMenu(CacheNode node) {
		return updateOptionMenu(node, helpMenuItems, 27, 76, 2, 3);
	}

	private static int updateAboutMenu(CacheNode node) {
		// 40960 combines bits 32768 and 8192, and 81920 combines 65536 and 16384. Each group flips
		// between the two pages, so presses from both groups in one frame cancel out.
		if ((keysPressed & 40960) != 0) {
			node.step ^= 1;
			node.dirty = true;
		}
		if ((keysPressed & 81920) != 0) {
			node.step ^= 1;
			node.dirty = true;
		}
		graphics.setFont(smallFont);
		int firstLabel = node.step == 0 ? 104 : 111;
		if (node.dirty) {
			node.dirty = false;
			drawTitleScreen(2);
			int y = 112;
			setColor(16777215);
			for (int row = 0; row < 6; row++) {
				String label = strings[firstLabel + row];
				// On the first page, row 1 shows the version and row 2 stays empty
				if (firstLabel == 104) {
					if (row == 1) {
						graphics.drawString("v " + getVersion(), 120, y + 24, Graphics.HCENTER | Graphics.TOP);
						continue;
					}
					if (row == 2) {
						continue;
					}
				}
				drawTextAligned(120, y + row * 24, label, Graphics.HCENTER | Graphics.TOP);
			}
			drawPageIndicator(node.step + 1, 2);
		}
		if ((keysPressed & 524288) != 0) {
			node.step = 3;
			node.dirty = true;
			screenCache.setKey(76, node);
		}
		keysPressed = 0;
		keysReleased = 0;
		// The medium font is restored for the screens drawn after this one.
		graphics.setFont(mediumFont);

		return 0;
	}

	// Draws count strings starting at firstIndex word-wrapped to 240 px, centred; returns the number of lines drawn
	private static final int wrapText(int startY, int firstIndex, int count) {
		int lineCount = 0;
		Font font = graphics.getFont();
		String line = "";
		for (int index = 0; index < count; index++) {
			String text = strings[firstIndex + index];
			int length = text.length();
			int start = 0;
			do {
				// Words are split at single spaces. The line carries over from one string to the
				// next, so all count strings flow into one paragraph.
				int space = text.indexOf(32, start);
				String candidate = "" + line + (line.equals("") ? "" : " ")
					+ (space > 0 ? text.substring(start, space) : text.substring(start));
				int tooWide = font.stringWidth(candidate) > 240 ? 1 : 0;
				// The final word of the last string is drawn together with the line built so far,
				// and the loop ends there.
				int last = space < 0 && index + 1 == count && tooWide == 0 ? 1 : 0;
				if (tooWide == 0 && last == 0) {
					line = candidate;
					start = space >= 0 ? space + 1 : length;
				} else {
					// When the candidate is too wide, the collected line is drawn and start stays
					// unchanged, so the same word is tried again on a fresh line.
					drawTextAligned(120, startY + lineCount * 24, last != 0 ? candidate : line, Graphics.HCENTER | Graphics.TOP);
					line = "";
					lineCount++;
					if (last != 0) {
						break;
					}
				}
			} while (start < length);
		}
		return lineCount;
	}

	private static int enterHighScores(CacheNode node) {
		node.step = 0;
		node.selection = 0;
		node.dirty = true;
		// Sprite 8 is loaded before page 96 opens.
		getSpriteImage(8, false);
		screenCache.setKey(96, node);
		return 0;
	}


    private static int updateHighScores(CacheNode
                                                 node) {
        if (node.dirty) {
            node.dirty = false;
            fillScreen(0);
            getSpriteImage(8, false);
            drawTitleScreen(node.step == 0 ? 2 : 1);
        }
        // Labels start 5 * digitWidth left of x 120, and values start at 120 - digitWidth.
        int baseLeft = 120 - 5 * digitWidth;
        for (int index = 0; index < 5; index++) {
            // The selected row is drawn red only while step is non-zero.
            if (node.step != 0 && node.selection == index) setColor(0xff0000);
            else setColor(0xffff00);

            // Rows fall at y 136, 160, 184, 208 and 232. Each row pairs strings[187 + index] with
            // settings[10 + index].
            int rowY = 112 + (index + 1) * 24;
            drawText(baseLeft, rowY, strings[187 + index]);
            drawNumber(120 - digitWidth, rowY, settings[10 + index]);
        }
        drawLetterbox(0, 0, 240, 320);
        if ((keysPressed & 524288) != 0 && node.step == 0) {
            node.step = 4;
            node.dirty = true;
            screenCache.setKey(76, node);
        }

        if (((keysPressed & 262144) != 0 || (keysPressed & 131072) != 0)
                && node.step == 1) {
            node.step = 0;
            node.selection = 0;
            node.param = 0;
            screenCache.setKey(71, node);
            frameDelay = 10;
        }
        // Clearing keysPressed and keysReleased after handling means each input bit is acted on in
        // one frame only.
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int updatePractice(CacheNode node) {
        clearQueues();
        pushKey(keysPressed);
        updateInput();
        actionDispatcher.evictMarkedAndUpdate();
        applyPendingActions();
        keepInBounds(playerActor);
        addSprite(2, playerActor);
        resolveCollisions();
        fillScreen(0);
        Graphics savedGraphics = graphics;
        // graphics points at the back buffer so that drawSprites renders into it. It must be
        // restored before drawScaledView, which draws through graphics.
        graphics = backBuffer;
        graphics.setColor(0);
        graphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
        drawSprites(0);
        graphics = savedGraphics;
        drawScaledView();
        // Each page starts five strings on, except pages after 5, which start one earlier. Page 5
        // starts at strings[64] and page 6 at strings[68].
        int lineOffset = 5 * node.selection;
        if (node.selection > 5) lineOffset--;
        setColor(0xffffff);
        for (int line = 0; line < 4; line++)
            drawText(24, 24 * (line + 1), strings[39 + lineOffset + line]);
        drawSoftKeys(34, true);
        drawLetterbox(0, 0, 240, 320);
        awardExtraLives();
        // Health is reset to 30000 every frame, so damage taken on this screen never adds up.
        playerActor.health = 30000;
        if ((keysPressed & 524288) != 0) {
            actionDispatcher.freeAll();
            node.step = 2;
            screenCache.setKey(90, node);
        } else if (((keysPressed & 131072) != 0 || (keysPressed & 262144) != 0) && ++node.selection > 6)
            node.selection = 0;
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int startPractice(CacheNode
                                            node) {
        score = 0;
        flags = 0;
        lastCheckedScore = 0;
        loadLevel(1);
        stageIndex = 0;
        damageLevel = 0;
        frameDelay = frameDelays[settings[5]];
        clearQueues();
        actionDispatcher.freeAll();
        releaseMusic();

        tileSize = 10;
        sectionIndex = 0;
        cameraX = 0;
        nextEventRow = 0;
        waveEnemiesLeft = 0;
        waveFlags = 0;
        playerActor = actionDispatcher.allocate(1, 0);
        playerActor.layer = 0;
        playerActor.animState = 0;
        // Positions are 16.16 fixed point: posXFixed is posX << 16, so 20 becomes 1310720. Both forms
        // are set here so they start out consistent.
        playerActor.posXFixed = 20 << 16;
        playerActor.posYFixed = floorY << 16;
        playerActor.posZFixed = 10 << 16;
        playerActor.posX = 20;
        playerActor.posY = floorY;
        playerActor.posZ = 10;
        playerActor.targetIndex = -1;
        playerActor.group = 0;
        playerActor.health = 30000;
        playerActor.actorType = 0;
        livesManager = actionDispatcher.allocate(36, 1);
        livesManager.layer = 1;
        livesManager.controlFlags = 0;
        stunLatch = actionDispatcher.allocate(37, 3);
        stunLatch.layer = 2;
        stunLatch.controlFlags = 0;
        CacheNode trainingDummy = actionDispatcher.allocate(1, 2);
        trainingDummy.layer = 0;
        trainingDummy.animState = 0;
        trainingDummy.posXFixed = 120 << 16;
        trainingDummy.posYFixed = floorY << 16;
        trainingDummy.posZFixed = 10 << 16;
        trainingDummy.posX = 120;
        trainingDummy.posY = floorY;
        trainingDummy.posZ = 10;
        trainingDummy.targetIndex = -1;
        trainingDummy.attributes = 32;
        trainingDummy.facing = 1;
        trainingDummy.group = 1;
        trainingDummy.health = 30000;
        trainingDummy.heldActor = null;
        trainingDummy.actorType = 1;
        CacheNode item1 = actionDispatcher.allocate(41, 4);
        item1.layer = 0;
        item1.animState = -1;
        item1.posXFixed = 50 << 16;
        item1.posYFixed = floorY << 16;
        item1.posZFixed = 20 << 16;
        item1.posX = 50;
        item1.posY = floorY;
        item1.posZ = 20;
        item1.targetIndex = -1;
        item1.group = 2;
        item1.actorType = 8;
        item1.carryType = 2;
        CacheNode item2 = actionDispatcher.allocate(41, 4);
        item2.layer = 0;
        item2.animState = -1;
        item2.posXFixed = 90 << 16;
        item2.posYFixed = floorY << 16;
        item2.posZFixed = 25 << 16;
        item2.posX = 90;
        item2.posY = floorY;
        item2.posZ = 25;
        item2.targetIndex = -1;
        item2.step = 6;
        item2.group = 2;
        item2.actorType = 8;
        item2.carryType = 3;
        CacheNode item3 = actionDispatcher.allocate(41, 4);
        item3.layer = 0;
        item3.animState = -1;
        item3.posXFixed = 70 << 16;
        item3.posYFixed = floorY << 16;
        item3.posZFixed = 5 << 16;
        item3.posX = 70;
        item3.posY = floorY;
        item3.posZ = 5;
        item3.targetIndex = -1;
        item3.group = 2;
        item3.actorType = 8;
        item3.carryType = 0;
        CacheNode item4 = actionDispatcher.allocate(41, 4);
        item4.layer = 0;
        item4.animState = -1;
        item4.posXFixed = 110 << 16;
        item4.posYFixed = floorY << 16;
        item4.posZFixed = 5 << 16;
        item4.posX = 110;
        item4.posY = floorY;
        item4.posZ = 5;
        item4.targetIndex = -1;
        item4.group = 2;
        item4.actorType = 8;
        item4.carryType = 1;
        score = 0;
        node.step = 0;
        node.selection = 0;
        node.param = 0;
        screenCache.setKey(93, node);
        // Runs the new state once at once, so its first frame is drawn without waiting for the
        // next tick.
        updatePractice(node);
        return 0;
    }

    private static int loadPractice(CacheNode node) {
        boolean failed = false;
        // Loads one resource per frame so the progress bar can advance between loads. Steps run
        // 0..8.
        switch (node.step) {
            case 0:
                frameDelay = 10;
                break;
            case 1:
                break;
            case 2:
                failed = null == loadMirroredImage(0, 14, -1);
                break;
            case 3:
                failed = null == loadMirroredImage(1, 19, -1);
                break;
            case 4:
                failed = null == loadMirroredImage(8, 13, -1);
                break;
            case 5:
                failed = null == loadMirroredImage(7, 12, -1);
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                node.step = 0;
                node.selection = 0;
                screenCache.setKey(91, node);
                frameDelay = frameDelays[settings[5]];
                break;
            default:
                failed = true;
                break;
        }
        // On failure the step is not advanced, so the same load is retried and the message is
        // redrawn every frame.
        if (failed) drawMessage(node, "LOAD ERROR 7");
        else {
            drawProgress(node.step, 8);
            // This increment also runs after case 8, so state 91 starts with step 1.
            node.step++;
        }
        return 0;
    }

    private static int enterCharacterSelect(CacheNode node) {
        node.step = 0;
        node.dirty = true;
        getSpriteImage(7, false);
        screenCache.setKey(98, node);
        // Draws the first frame of the new state at once.
        updateCharacterSelect(node);
        return 0;
    }

    private static int updateCharacterSelect(CacheNode node) {
        if ((keysPressed & 32768) != 0 || (keysPressed & 65536) != 0)
            node.step ^= 1;
        if (node.dirty) {
            node.dirty = false;
            fillScreen(0);
            setColor(0xffffff);
            textLine1 = strings[91];
            drawTextAligned(120, 112, textLine1, Graphics.HCENTER | Graphics.TOP);
        }
        int frameSize = portraitRects[0][2];
        // Splits the spare width into three equal gaps. With frameSize 60, leftX is 40 and the
        // second box starts at 140.
        int leftX = (240 - 2 * frameSize) / 3;
        int topY = 142;
        setColor(node.step == 0 ? 0xff0000 : 0x7f7f7f);
        // The box is one pixel larger on each side, which leaves a coloured border around the
        // sprite.
        fillRectangle(leftX - 1, topY - 1, frameSize + 2, frameSize + 2);
        drawSprite(portraitImage, leftX, topY, portraitRects[0]);
        setColor(node.step == 0 ? 0x7f7f7f : 0xff0000);
        fillRectangle(leftX + frameSize + leftX - 1, topY - 1, frameSize + 2, frameSize + 2);
        drawSprite(portraitImage, leftX + frameSize + leftX, topY, portraitRects[1]);
        setColor(node.step == 0 ? 0xffffff : 0x7f7f7f);
        textLine1 = "BILLY";
        drawTextAligned(leftX + (frameSize >> 1), topY + frameSize + 24, textLine1, Graphics.HCENTER | Graphics.TOP);
        setColor(node.step == 0 ? 0x7f7f7f : 0xffffff);
        textLine1 = "JIMMY";
        drawTextAligned(leftX + frameSize + leftX + (frameSize >> 1), topY + frameSize + 24, textLine1, Graphics.HCENTER | Graphics.TOP);
        drawLetterbox(0, 0, 240, 320);
        if ((keysPressed & 131072) != 0 || (keysPressed & 262144) != 0) {
            stopMusic();
            lives = 2;
            continuesLeft = 2;
            stageIndex = 0;
            // The choice, 0 or 1, is kept in fighter.
            fighter = (byte) node.step;
            storeProgress();
            screenCache.setKey(66, node);
        } else if ((keysPressed & 524288) != 0)
            if (settings[6] == 0) screenCache.setKey(75, node);
            else screenCache.setKey(82, node);
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int updateHelpScreen(CacheNode node) {
        if (node.dirty) {
            drawTitleScreen(2);
            int topY = 112;
            setColor(0xffffff);
            for (int line = 0; line < 6; line++)
                drawTextAligned(120, topY + line * 24, strings[31 + line], Graphics.HCENTER | Graphics.TOP);
        }
        drawLetterbox(0, 0, 240, 320);
        if ((keysPressed & 524288) != 0) {
            node.step = 1;
            node.dirty = true;
            screenCache.setKey(90, node);
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int updateHelpPages(CacheNode node) {
        if ((keysPressed & 40960) != 0) {
            node.step--;
            // step wraps within 0..4 in both directions.
            if (node.step < 0) node.step = 4;
            node.dirty = true;
        }
        if ((keysPressed & 81920) != 0) {
            node.step++;
            if (node.step >= 5) node.step = 0;
            node.dirty = true;
        }
        if (node.dirty) {
            drawTitleScreen(2);
            int topY = 112;
            setColor(0xffff00);
            int titleIndex = node.step < 7 ? 0 : 1;
            drawTextAligned(120, topY, strings[137 + titleIndex], Graphics.HCENTER | Graphics.TOP);
            setColor(0xffffff);
            for (int line = 0; line < 5; line++)
                drawTextAligned(120, topY + (line + 1) * 24, strings[143 + 6 * node.step + line], Graphics.HCENTER | Graphics.TOP);
            // The page number shown is 1-based.
            drawPageIndicator(node.step + 1, 5);
        }
        drawLetterbox(0, 0, 240, 320);
        if ((keysPressed & 524288) != 0) {
            node.step = 0;
            node.dirty = true;
            screenCache.setKey(90, node);
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int enterHelpPages(CacheNode node) {
        node.step = 0;
        node.selection = 0;
        node.dirty = true;
        screenCache.setKey(100, node);
        updateHelpPages(node);
        return 0;
    }

    private static int startEnding(CacheNode node) {
        frameDelay = frameDelays[settings[5]];
        clearQueues();
        actionDispatcher.freeAll();
        releaseMusic();
        tileSize = 10;
        sectionIndex = 0;
        nextEventRow = 0;
        waveEnemiesLeft = 0;
        waveFlags = 0;
        playerActor = actionDispatcher.allocate(49, 0);
        CacheNode firstActor = playerActor;
        firstActor.layer = 0;
        firstActor.animState = 51;
        firstActor.posX = 60;
        firstActor.posY = 112;
        firstActor.posXFixed = firstActor.posX << 16;
        firstActor.posYFixed = firstActor.posY << 16;
        firstActor.targetIndex = -1;
        firstActor.group = 0;
        firstActor.health = 30000;
        firstActor.actorType = 0;
        CacheNode secondActor = actionDispatcher.allocate(49, 0);
        secondActor.layer = 0;
        secondActor.animState = 51;
        secondActor.posX = 100;
        secondActor.posY = 112;
        secondActor.posXFixed = secondActor.posX << 16;
        secondActor.posYFixed = secondActor.posY << 16;
        secondActor.targetIndex = -1;
        secondActor.attributes = 32;
        secondActor.facing = 1;
        secondActor.group = 1;
        secondActor.health = 30000;
        secondActor.actorType = 0;
        releaseMusic();
        requestMusic(6, false);
        node.step = node.selection = node.param = 0;
        node.dirty = true;
        screenCache.setKey(103, node);
        updateEnding(node);
        return 0;
    }

    private static int loadEnding(CacheNode node) {
        boolean failed = false;
        switch (node.step) {
            case 0:
                frameDelay = 10;
                break;
            case 1:
                failed = null == getSpriteImage(8, false);
                break;
            case 2:
                failed = loadMirroredImage(0, 14, -1) == null;
                break;
            case 3:
                node.step = node.selection = 0;
                screenCache.setKey(101, node);
                frameDelay = frameDelays[settings[5]];
                break;
            default:
                failed = true;
                break;
        }
        if (failed) drawMessage(node, "LOAD ERROR 8");
        else {
            drawProgress(node.step, 3);
            // This increment also runs after case 3, so state 101 starts with step 1.
            node.step++;
        }
        return 0;
    }

    private static int updateEnding(CacheNode node) {
        int line;
        clearQueues();
        if (node.dirty) {
            node.dirty = false;
            resetClip();
            fillScreen(0);
        }
        // Text pages 0..2 run one step per frame. Text fades in over steps 0..2, stays white
        // through step 20, fades out over steps 21..23, then stays blank until step 28 is passed,
        // when the next page starts.
        if (node.selection < 3) {
            // Step 0 gives 0x3f3f3f, step 1 gives 0x7f7f7f and step 2 gives 0xbfbfbf.
            if (node.step < 3) setColor(0x3f3f3f + node.step * 0x404040);
            else if (node.step < 0x15) setColor(0xffffff);
            else if (node.step < 0x18) {
                // Step 21 gives 0xbfbfbf, 22 gives 0x7f7f7f and 23 gives 0x3f3f3f. At step 23 the
                // redraw flag makes the next frame clear the screen.
                setColor(0xffffff - (node.step - 20) * 0x404040);
                if (node.step == 23) node.dirty = true;
            }
            // This is a post-increment compare, so text is drawn for steps 0..23.
            if (node.step++ < 0x18) {
                int topY = 112;
                for (line = 0; line < 5; line++)
                    drawTextAligned(120, topY + line * 24, strings[119 + node.selection * 5 + line], Graphics.HCENTER | Graphics.TOP);
            } else if (node.step > 0x1c) {
                node.step = 0;
                node.selection++;
            }
        } else {
            node.dirty = false;
            actionDispatcher.evictMarkedAndUpdate();
            drawLetterbox(0, 50, 240, 255);
            fillScreen(0);
            Graphics savedGraphics = graphics;
            graphics = backBuffer;
            graphics.setColor(0);
            graphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            drawSprites(0);
            graphics = savedGraphics;
            drawScaledView();
            // Together these tests hold from step 15 on.
            if (node.step >= 5 && node.step >= 0xf) {
                setColor(0xffffff);
                drawTextAligned(120, 20, strings[178], Graphics.HCENTER | Graphics.TOP);
                drawTextAligned(120, 40, strings[179], Graphics.HCENTER | Graphics.TOP);
            }
            // After step 50 the bit is set as if it came from input, which leaves the ending below.
            if (node.step > 0x32) keysPressed |= 0x20000;
            node.step++;
        }
        if ((keysPressed & 131072) != 0) {
            // On text pages this bit skips to the next page at step 3, which is already full
            // brightness.
            if (node.selection < 3) {
                node.dirty = true;
                node.selection++;
                node.step = 3;
            } else if (node.selection >= 3 && node.step > 15) {
                stopMusic();
                releaseMusic();
                actionDispatcher.freeAll();
                node.step = node.selection = node.param = 0;
                // settings[6] is cleared before saving, which makes chooseStartScreen route to
                // enterCharacterSelect.
                settings[6] = 0;
                writeSaveRecord();
                screenCache.setKey(80, node);
            }
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int updateCredits(CacheNode node) {
        if (node.dirty) {
            node.dirty = false;
            drawTitleScreen(2);
        }
        drawLetterbox(0, 0, 240, 320);
        if ((keysPressed & 524288) != 0) {
            node.step = 3;
            node.dirty = true;
            screenCache.setKey(90, node);
        }
        keysPressed = 0;
        keysReleased = 0;
        return 0;
    }

    private static int enterCredits(CacheNode node) {
        node.step = 0;
        node.selection = 0;
        node.dirty = true;
        screenCache.setKey(105, node);
        updateCredits(node);
        return 0;
    }

    private static int chooseStartScreen(CacheNode node) {
        // When settings[6] is 0 this goes to character selection; any other value opens the
        // saved-game menu (new game or continue).
        if (settings[6] == 0) return enterCharacterSelect(node);
        return enterSavedGameMenu(node);
    }

    // Draws the image clipped horizontally to the given box and vertically to the saved clip range.
    public static void drawClippedImage(Image image, int srcX, int srcY, int width, int height, int reserved, int destX, int destY, int anchor) {
        int top = destY;
        int visibleHeight = height;
        // Worked example: with lastY 50, lastHeight 100, destY 40 and height 30, above is 10.
        // Drawing starts at row 50 with 20 rows, and the bottom edge at 70 lies inside 150, so
        // nothing more is cut.
        int above = lastY - destY;
        if (above > 0) {
            top += above;
            visibleHeight -= above;
        }
        int below = top + visibleHeight - (lastY + lastHeight);
        if (below > 0) {
            visibleHeight -= below;
        }
        if (lastHeight < 0) {
            return;
        }
        graphics.setClip(destX, top, width, visibleHeight);
        // The image is shifted by srcX and srcY, so the source region starting there lands at
        // destX, destY and the clip shows only that region. This clip stays set after return.
        graphics.drawImage(image, destX - srcX, destY - srcY, anchor);
    }

    /**
     * Copies the current clip. drawClippedImage reads lastY and lastHeight from this copy, so this
     * must run first.
     */
    private static void saveClip() {
        lastX = graphics.getClipX();
        lastY = graphics.getClipY();
        lastWidth = graphics.getClipWidth();
        lastHeight = graphics.getClipHeight();
    }

    private static void restoreClip() {
        graphics.setClip(lastX, lastY, lastWidth, lastHeight);
    }

    /**
     * Arguments are in the order min, value, max. If min exceeds max, the result is max.
     */
    public static int clamp(int min, int value, int max) {
        return Math.min(Math.max(value, min), max);
    }

    // Loads all map tables from the "/stmaps" resource; only runs for the argument -1.
    private static final void loadMaps(int mode) {
        if (mode != -1) {
            return;
        }
        try {
            // The leading slash names the resource at the root of the archive.
            resourceStream = Class.forName("java.lang.Object").getResourceAsStream("/stmaps");
            dataStream = new DataInputStream(resourceStream);
            // The reads must follow the exact order of the tables in the stream; adding or
            // swapping one shifts every later table. Any exception ends loading silently and
            // leaves the remaining tables as they were.
            TileScroller.tileDataLevel1 = (short[]) readTable(0);
            TileScroller.tileDataLevel2 = (short[]) readTable(0);
            TileScroller.tileDataLevel3 = (short[]) readTable(0);
            newPaletteColors = (int[][]) readTable(5);
            oldPaletteColors = (int[][]) readTable(5);
            spawnTable = (int[][]) readTable(7);
            reappearPoints = new int[2][][];
            reappearPoints[0] = (int[][]) readTable(5);
            reappearPoints[1] = (int[][]) readTable(5);
            hitReactions = (int[][]) readTable(6);
            checkpoints = (int[][]) readTable(6);
            buttonPositions = (int[][]) readTable(7);
            pickupBoxes = (int[][]) readTable(6);
            spawnKinds = (int[][]) readTable(5);
            itemAttackBoxes = (int[][]) readTable(7);
            attackTable = (int[][]) readTable(6);
            hudFrames = (int[][]) readTable(7);
            actorMaxHealth = (int[]) readTable(2);
            spawnPoints = (int[][]) readTable(7);
            TileScroller.levelEventsLevel1 = (int[][]) readTable(6);
            TileScroller.levelEventsLevel2 = (int[][]) readTable(6);
            TileScroller.levelEventsLevel3 = (int[][]) readTable(6);
            TileScroller.levelTilesLevel1 = (int[][][]) readTable(8);
            TileScroller.levelTilesLevel2 = (int[][][]) readTable(8);
            TileScroller.levelTilesLevel3 = (int[][][]) readTable(8);
            dataStream.close();
        } catch (Exception e) {}
    }

    // Reads one table from the map stream: 0 = shorts, 2/4 = bytes/ints,
    // 5/6/7 = rows of ints/shorts/bytes, 8 = sets of six coded value pairs.
    private static final Object readTable(int kind) {
        Object result = null;
        try {
            switch (kind) {
                case 0:
                    {
                        // The count is a signed short, so at most 32767 values are read.
                        short count = dataStream.readShort();
                        short[] values = new short[count];
                        for (int index = 0; index < count; index++) {
                            values[index] = dataStream.readShort();
                        }
                        result = values;
                        break;
                    }
                case 2:
                case 4:
                    {
                        short count = dataStream.readShort();
                        int[] values = new int[count];
                        for (int index = 0; index < count; index++) {
                            values[index] = kind == 4 ? dataStream.readInt() : dataStream.readByte();
                        }
                        result = values;
                        break;
                    }
                case 5:
                case 6:
                case 7:
                    {
                        // Row count and row lengths are single signed bytes, so a table holds at
                        // most 127 rows of at most 127 values each.
                        byte rowCount = dataStream.readByte();
                        int[][] rows = new int[rowCount][];
                        for (int row = 0; row < rowCount; row++) {
                            byte length = dataStream.readByte();
                            int[] values = new int[length];
                            for (int index = 0; index < length; index++) {
                                values[index] = kind == 5 ? dataStream.readInt()
                                        : kind == 7 ? dataStream.readByte() : dataStream.readShort();
                            }
                            rows[row] = values;
                        }
                        result = rows;
                        break;
                    }
                case 8:
                    {
                        byte count = dataStream.readByte();
                        int[][][] cells = new int[count][][];
                        for (int entry = 0; entry < count; entry++) {
                            // Codes are signed bytes. A code of 0..127 indexes tileTypeValues with
                            // code >> 3 (0..15) and tileHeightValues with code & 7 (0..7). For
                            // example, code 21 gives type index 2 and height index 5.
                            byte code = dataStream.readByte();
                            // A code of -n points at entry n-1, which must already have been read.
                            // Both slots then hold the same array, so a change through one shows
                            // in the other.
                            if (code < 0) {
                                // a negative code reuses an earlier entry
                                cells[entry] = cells[-code - 1];
                            } else {
                                int[][] pairs = new int[6][2];
                                cells[entry] = pairs;
                                for (int pair = 0; pair < 6; pair++) {
                                    // The first pair uses the code already read as the entry
                                    // header, so a fresh entry takes six bytes in all.
                                    if (pair != 0) {
                                        code = dataStream.readByte();
                                    }
                                    pairs[pair][0] = tileTypeValues[code >> 3];
                                    pairs[pair][1] = tileHeightValues[code & 7];
                                }
                            }
                        }
                        result = cells;
                        break;
                    }
                default:
                    break;
            }
        } catch (IOException e) {}
        return result;
    }

    // Stretches the 160x140 back buffer to full width by doubling every other column,
    // then to screen height by doubling every other row.
    private static final void drawScaledView() {
        // Columns 0 and 1 are copied once before the loop starts its three-for-two pattern at
        // column 1.
        widenedGraphics.drawRegion(bufferImage, 0, 0, 2, 140, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        int srcX = 1;
        int destX = 2;
        // Each pass copies three source columns but advances only two, so the next pass overwrites
        // the third and every odd source column appears twice. With 160 columns the loop stops at
        // srcX 159 and destX 239, which leaves one column for the tail copy below: 160 columns
        // become 240.
        while (srcX < 158) {
            widenedGraphics.drawRegion(bufferImage, srcX, 0, 3, 140, 0, destX, 0, Graphics.TOP | Graphics.LEFT);
            srcX += 2;
            destX += 3;
        }
        if (destX < 240) {
            widenedGraphics.drawRegion(bufferImage, srcX, 0, 160 - srcX, 140, 0, destX, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The starting row is floorY - scaledViewHeight + croppedRows, so it moves down by one
        // pixel for each unit of croppedRows.
        int destY = floorY - (scaledViewHeight - croppedRows);
        int srcY = croppedRows;
        graphics.drawRegion(widenedImage, 0, srcY, 240, 2, 0, 0, destY, Graphics.TOP | Graphics.LEFT);
        destY += 2;
        srcY++;
        // This uses the same three-for-two pattern vertically, starting at row croppedRows. The
        // tail copy below fills whatever space is left above the floor line floorY.
        while (srcY < 138) {
            graphics.drawRegion(widenedImage, 0, srcY, 240, 3, 0, 0, destY, Graphics.TOP | Graphics.LEFT);
            srcY += 2;
            destY += 3;
        }
        if (destY < floorY) {
            graphics.drawRegion(widenedImage, 0, srcY, 240, floorY - destY, 0, 0, destY, Graphics.TOP | Graphics.LEFT);
        }
        // Resets both clips to their full areas: 240x320 on screen and 160x140 on the back buffer.
        graphics.setClip(0, 0, 240, 320);
        backBuffer.setClip(0, 0, 160, 140);
    }
}
