import java.io.IOException;
import java.io.InputStream;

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

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static MIDlet midlet = null  ;

    private static Display display = null ;

    private static byte[] buffer = new byte[17 << 2];

    private static byte[] fileBuffer = new byte[5 << 12];

    public static Graphics graphics = null ;

    private long startTime = 0;

    public static long frameBase = -1 ;

    private int state = 0;

    private static final int[] attackChances = new int[] {3,3,6,};

    private static final int[] colCounts = new int[] {4,4,1,};

    private static final int[] cycleIndices = new int[] {0,1,2,};

    private static final int[] enemyHealth = new int[] {98,91,86,78,64,32,21,13,98,82,};

    private static final int[] hitOffsets = new int[] {92,84,90,86,92,58,64,54,48,-12,};

    public static final String[] digitStrings = new String [] {"0","1","2","3","4","5","6","7","8","9"};

    public static int digitGlyphBase;

    public static TileScroller currentLevel = null ;

    public static Image backImage2;

    public static Image iconImage;

    public static Image overlayImage;

    public static int baseY2;

    public static int tileSize;

    public static int cameraY ;

    public static int flags;

    public static int frameDelay;

    public static int cursorY;

    public static int cursorX;

    public static boolean soundEnabled;

    public static PageCache actionDispatcher;

    public static PageCache scriptRunner;

    public static CacheNode currentState;

    public static int bonusCount2;

    private static int[][] animFrameData;

    private static int[][][] hitBoxes;

    public static int[][][][] animationFrames;

    public static int[] settings;

    public static int keysDown;

    public static int counterC;

    public static int coinCount;

    public static int counterE;

    private static int countP;

    private static Player midiPlayer = null ;

    private static int boostTicks;

    private static int playState;

    private static int countS;

    private static boolean loopMusic;

    private static boolean retryAfterClose;

    private static long musicDuration;

    private static volatile boolean running;

    public static int baseX;

    public static int barHeight;

    public static int barWidth;

    private static int countT;

    public static int clipWidth;

    public static Font smallFont;

    public static int bottomBarHeight;

    public static Font largeFont;

    private static boolean skipNextCheck;

    public static GameScreen instance = null ;

    public static final String[] musicPaths;

    public static final int[] durations;

    public static final String[] languageNames;

    public static String[] strings;

    private static void loadCollisionData(int[] data, int[] counts) {
        int cursor = 0;
        int rows = counts.length / 4;
        for(int i = 0; i < rows; i++) {
            for(int k = 0; k < 4; k++) {
                int runLength = counts[i * 4 + k];
                if(runLength == 0) {
                    animationFrames[i][k] = null;
                }
                else {
                    int[][] group = new int[runLength][4];
                    for(int idx = 0; idx < runLength; idx++) {
                        int encoded = data[cursor++];
                        if(group[idx] == null) {
                            group[idx] = new int[4];
                        }
                        group[idx][0] = ((encoded >> 24) & 255) - 128;
                        group[idx][1] = ((encoded >> 16) & 255) - 128;
                        group[idx][2] = ((encoded >> 8) & 255) - 128;
                        group[idx][3] = (encoded & 255) - 128;
                    }
                    animationFrames[i][k] = group;
                }
            }
        }
    }

    private static void loadHitBoxes(int[] data, int[] counts) {
        int cursor = 0;
        int len = 9;
        for(int i = 0; i < len; i++) {
            int words = counts[i];
            // two six-byte boxes are packed into three words
            int count = words * 4 / 6;
            int[][] result = new int[count][6];
            int pair = 0;
            while (pair < count) {
                int u = data[cursor++];
                result[pair] = new int[6];
                result[pair][0] = (u >> 24) & 255;
                result[pair][1] = (u >> 16) & 255;
                result[pair][2] = (u >> 8) & 255;
                result[pair][3] = (u >> 0) & 255;
                int v = data[cursor++];
                result[pair][4] = ((v >> 24) & 255) - 64;
                result[pair][5] = ((v >> 16) & 255) - 64;
                pair++;
                if(pair < count) {
                    result[pair] = new int[6];
                    result[pair][0] = (v >> 8) & 255;
                    result[pair][1] = (v >> 0) & 255;
                    int w = data[cursor++];
                    result[pair][2] = (w >> 24) & 255;
                    result[pair][3] = (w >> 16) & 255;
                    result[pair][4] = ((w >> 8) & 255) - 64;
                    result[pair][5] = ((w >> 0) & 255) - 64;
                    pair++;
                }
            }
            hitBoxes[i] = result;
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
        int savedOffset = offset;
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
        int savedOffset = offset;
        for(int i = 0; i < count; i++) {
            result[i] = readIntAt(data, offset);
            offset += 4;
        }
        return result;
    }

    public static void setFontSize(int language) {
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
        countP = smallFont.stringWidth(strings[204] + "0");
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
                int n = stream.read(buf, total, buf.length - total);
                if(n <= 0) {
                    more = false;
                    continue;
                }
                total += n;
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
                        loadHitBoxes(readIntArrayFixed(type, byteLen - ((counts.length + 1) << 2), buf, offset + ((counts.length + 1) << 2)), counts);
                        break;
                    case 911470546:
                        counts = readPrefixedIntArray(type, byteLen, buf, offset);
                        loadTableData(readIntArrayFixed(type, byteLen - ((counts.length + 1) << 2), buf, offset + ((counts.length + 1) << 2)), counts);
                        break;
                    case 966262737:
                        counts = readPrefixedIntArray(type, byteLen, buf, offset);
                        loadCollisionData(readIntArrayFixed(type, byteLen - ((counts.length + 1) << 2), buf, offset + ((counts.length + 1) << 2)), counts);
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
        int cap = words.length * 4;
        StringBuffer buf = new StringBuffer(cap);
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
        String encoded = buf.toString();
        int start = 0;
        int idx = 0;
        int sep = encoded.indexOf(1,start);
        while (sep >= 0) {
            String segment = encoded.substring(start, sep);
            result[idx++] = segment;
            start = sep + 1;
            sep = encoded.indexOf(1,start);
        }
        return result;
    }

    public static void resumeMusic() {
        if(cursorY != 1 && (cursorX != 6 || currentState.pageType == 68)) {
            stopMusic();
        }
        else {
            requestMusic(cursorX,false);
        }
    }

    public static void requestMusic(int index, boolean loop) {
        if(currentState.pageType != 64 && currentState.pageType != 68 && currentState.pageType != 70) {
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
        if(node.scrollY >= 0) {
            node.scrollY = -1;
            fillScreen(0);
            setColor(16777215);
            if(message.length() > 0) {
                drawText(0,16,message);
            }
        }
        if((counterC & 131072) != 0) {
            exitGame();
        }
        flags |= 16;
    }

    public static void stopMusic() {
        if(midiPlayer != null && midiPlayer.getState() == 400 && playState != 3) {
            playState = 2;
            countS = -2;
            try {
                midiPlayer.stop();
            } catch(Exception e) {
            }
        }
    }

    public static void releaseMusic() {
        if(midiPlayer != null) {
            playState = 3;
            countS = -3;
            boostTicks = -2;
            if(midiPlayer.getState() != 0) {
                midiPlayer.deallocate();
                midiPlayer.close();
            }
            midiPlayer = null;
            System.gc();
        }
    }

    private static void playMusicIfReady(int index, boolean loop) {
        if(running) {
            return;
        }
        if((musicDuration != -1) && (musicDuration > System.currentTimeMillis())) {
            return;
        }
        if((boostTicks == index) && (midiPlayer != null) && ((midiPlayer.getState() == 400) || (playState == 1))) {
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
            if((boostTicks != index) || (midiPlayer == null)) {
                if(attempt != 0 || createPlayer(index,loop,true)) {
                    continue;
                }
                break;
            }
            switch(playState) {
                case 1:
                    if(index == 4) {
                        break;
                    }
                case 2:
                    countS = index;
                    loopMusic = loop;
                    break;
                case 0:
                    switch(midiPlayer.getState()) {
                        case 100:
                        case 200:
                        case 300:
                            try {
                                midiPlayer.realize();
                                midiPlayer.setLoopCount(loop ? -1 : 1);
                                skipNextCheck = false;
                                midiPlayer.start();
                                break;
                            } catch(Exception e) {
                                break;
                            }
                        case 400:
                            if(index == 4) {
                                break;
                            }
                            countS = index;
                            loopMusic = loop;
                            int prev = playState;
                            playState = 2;
                            try {
                                midiPlayer.stop();
                            } catch(MediaException e) {
                                playState = prev;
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
            if(playerState != 0) {
                if(boostTicks == 4 && (playState == 1 || playerState == 400)) {
                    return false;
                }
                // the old player is closed first; the CLOSED event opens the requested track
                playState = 3;
                countS = index;
                loopMusic = loop;
                retryAfterClose = retry;
                boostTicks = -3;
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
            playState = 0;
            countS = -4;
            boostTicks = index;
            ok = 1;
        } catch(Exception e) {
            Player failed = midiPlayer;
            boostTicks = -11;
            if(failed != null) {
                failed.deallocate();
                failed.close();
            }
        }
        if((ok & ((midiPlayer != null) && (midiPlayer.getState() != 0) ? 1 : 0)) != 0) {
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
                if(playState == 1) {
                    playState = 0;
                    if((countS >= 0) && (boostTicks != 4)) {
                        playState = 2;
                        try {
                            player.stop();
                        } catch(MediaException e) {
                        }
                    }
                }
                return;
            }
            if((event == PlayerListener.STOPPED) || (event == PlayerListener.END_OF_MEDIA)) {
                if(playState == 2) {
                    playState = 0;
                    if((countS >= 0) && (countS == boostTicks)) {
                        if((event == PlayerListener.END_OF_MEDIA) && midiPlayer.getState() == 400) {
                            playState = 2;
                            try {
                                player.stop();
                            } catch(MediaException e) {
                            }
                        }
                        else {
                            playState = 1;
                            countS = -7;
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
                                playState = 0;
                            }
                        }
                    }
                }
            }
            else if(event == PlayerListener.CLOSED && playState == 3) {
                playState = 0;
                boostTicks = -(100 + countS);
                if(countS >= 0) {
                    int pending = countS;
                    countS = -8;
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
            if(!running) {
                return;
            }
            running = false;
            coinCount = 0;
            keysDown = 0;
            counterC = 0;
            if((flags & 8) == 0) {
                return;
            }
            if(currentState.pageType == 68) {
                currentState.scrollY = 0;
                scriptRunner.setNodePage(70,currentState);
            }
            currentState.modified = true;
            flags &= -9;
            frameDelay = durations[settings[5]];
            frameBase = -1;
            display.callSerially(this);
            if(currentLevel != null) {
                TileScroller.clearDirty();
            }
        } catch(Exception e) {
        }
    }

    public synchronized void hideNotify() {
        try {
            if(running) {
                return;
            }
            running = true;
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
        largeFont = Font.getFont(0,0,8);
        smallFont = Font.getFont(0,0,0);
        bottomBarHeight = smallFont.getHeight();
        if(graphics != null) {
            graphics.setFont(smallFont);
        }
        bottomBarHeight = smallFont.getHeight();
        baseX = 320 - (bottomBarHeight + 2);
        clipWidth = 45;
        barHeight = 140;
        barWidth = (barHeight + (barHeight >> 1)) - 0;
        if((clipWidth + barWidth + bottomBarHeight + 2) > 320) {
            countT = ((barWidth + clipWidth + bottomBarHeight + 2) - 320);
            if(countT < 0) {
                countT = 0;
            }
        }
        else {
            baseX -= (320 - (clipWidth + barWidth + bottomBarHeight + 2)) / 2;
        }
        if(barWidth == -1) {
            barWidth = barHeight;
        }
        try {
            instance = this;
            scriptRunner = new PageCache(this,1,1);
            actionDispatcher = new PageCache(this);
            loadResources(0);
            digitGlyphBase = textWidth(digitStrings[0]);
            currentState = scriptRunner.acquire(62,0);
            keysDown = 0;
            counterC = 0;
            coinCount = 0;
            frameDelay = 10;
            counterE = 0;
            state = 0;
            startTime = System.currentTimeMillis();
        } catch(Exception e) {
        }
    }

    public synchronized void keyPressed(int keyCode) {
        switch(keyCode) {
            case -7:
                keysDown |= 524288;
                counterC |= 524288;
                break;
            case -6:
                keysDown |= 262144;
                counterC |= 262144;
                break;
            case -5:
                keysDown |= 131072;
                counterC |= 131072;
                break;
            case -4:
                keysDown |= 65536;
                counterC |= 65536;
                keysDown &= -57345;
                counterC &= -57345;
                coinCount = 57344;
                break;
            case -3:
                keysDown |= 32768;
                counterC |= 32768;
                keysDown &= -90113;
                counterC &= -90113;
                coinCount = 90112;
                break;
            case -2:
                keysDown |= 16384;
                counterC |= 16384;
                keysDown &= -106497;
                counterC &= -106497;
                coinCount = 106496;
                break;
            case -1:
                keysDown |= 8192;
                counterC |= 8192;
                keysDown &= -114689;
                counterC &= -114689;
                coinCount = 114688;
                break;
            case KEY_STAR:
                keysDown |= 1024;
                counterC |= 1024;
                break;
            case 49:
            case 52:
            case 53:
            case 55: {
                // keys 1, 4, 5 and 7 release the direction keys and the others of their group
                int mask = 178 ^ (1 << (keyCode - 48));
                keysDown &= ~(122880 | mask);
                counterC &= ~(122880 | mask);
                coinCount = 122880 | mask;
            }
            // falls through to mark the key itself as pressed
            case 48:
            case 50:
            case 51:
            case 54:
            case 56:
            case 57: {
                int bit = 1 << (keyCode - 48);
                keysDown |= bit;
                counterC |= bit;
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
                coinCount |= 524288;
                break;
            case -6:
                keysDown &= -262145;
                coinCount |= 262144;
                break;
            case -5:
                keysDown &= -131073;
                coinCount |= 131072;
                break;
            case -4:
                keysDown &= -65537;
                coinCount |= 65536;
                break;
            case -3:
                keysDown &= -32769;
                coinCount |= 32768;
                break;
            case -2:
                keysDown &= -16385;
                coinCount |= 16384;
                break;
            case -1:
                keysDown &= -8193;
                coinCount |= 8192;
                break;
            case KEY_STAR:
                keysDown &= -1025;
                coinCount |= 1024;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57: {
                int bit = 1 << (keyCode - 48);
                keysDown &= ~bit;
                coinCount |= bit;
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
        if(cursorY != 1) {
            return;
        }
        if(currentState.pageType != 64 && currentState.pageType != 68) {
            return;
        }
        if(soundEnabled && cursorX != -1) {
            playMusicIfReady(cursorX,true);
        }
    }

}
