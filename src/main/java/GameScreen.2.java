import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen
extends GameCanvas
implements Runnable, PlayerListener {
    private static MIDlet midlet = null;
    private static Display display = null;
    private static byte[] buffer = new byte[68];
    public static Graphics graphics = null;
    private static int[] palette;
    public static long frameBase = -1L;
    private int state = 0;
    private static final int[] attackChances = new int[]{3, 3, 6};
    private static final int[] enemyHealth = new int[]{98, 91, 86, 78, 64, 32, 21, 13, 98, 82};
    /**
     * drawHud reads enemyHealth as x and this table as y, both in percent.
     */
    private static final int[] hitOffsets = new int[]{92, 84, 90, 86, 92, 58, 64, 54, 48, -12};
    public static final String[] digitStrings = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    public static int digitGlyphBase;
    public static TileScroller currentLevel = null;
    public static Image[][] spriteImages = new Image[9][2];
    public static Image hudImage;
    public static Image choiceImage;
    public static Image backImage2;
    public static Image iconImage;
    public static Image overlayImage;
    public static int cameraX;
    public static int baseY;
    public static int levelIndex;
    public static int viewWidth;
    public static int baseY2;
    public static int tileSize;
    public static int cameraY;
    public static int ammo;
    public static int coinCount2;
    public static int lives;
    public static int keysHeld;
    public static int flags;
    public static int frameDelay;
    public static int score;
    public static int bonusCount;
    public static int timeLeft;
    public static int shownTime;
    public static byte blinkCounter;
    public static byte keyState;
    public static byte controlScheme;
    public static byte laneIndex;
    public static int gravity;
    public static int cooldown;
    public static int cursorY;
    public static int cursorX;
    public static PageCache actionDispatcher;
    public static CacheNode playerActor;
    public static CacheNode enemyActor;
    public static CacheNode currentState;
    /**
     * Per-layer queue length and up to 16 queued nodes per layer, filled by addSprite and read by
     * drawSprites.
     */
    private static int[] slotCounts2;
    private static CacheNode[][] actorPool;
    public static int attackerCount;
    private static int[][][] hitBoxes;
    public static int[][][][] animationFrames;
    private static int[][][] cellHeights;
    private static int[][] levelObjects;
    public static int countdown;
    public static int[] settings;
    public static int keysDown;
    private static final int[] bitMasks;
    private static int pendingFlags;
    private static int countP;
    private static int boostTicks;
    private static int countS;
    public static int baseX;
    public static int barHeight;
    public static int barWidth;
    private static int countT;
    public static int clipWidth;
    public static int bottomBarHeight;
    public static int countL;
    private static int actorKind;
    public static final int[] hitboxes;
    public static final int[] hitboxOffsets;
    public static final int[][] buttonFrames;
    public static int[][] digitFrames;
    public static final int[] speedTable;
    public static final byte[] keyMap;
    public static final int[] buttonPositions;
    public static String[] strings;
    private static final Graphics backBuffer;

    public static void addSprite(int type, CacheNode node) {
        // At most 16 nodes per layer are queued, and the test reads bit 2 as left by the previous
        // call, so a blinking node is queued only on every other call.
        if (slotCounts2[type] < 16 && (node.flags & 2) == 0) {
            actorPool[type][slotCounts2[type]] = node;
            slotCounts2[type]++;
        }
        if (node.linkedActor != null) {
            if (node.frameIndex < 0) {
                node.linkedActor.flags |= 2;
            } else {
                int[] pieces = animationFrames[node.spriteId][node.animState][node.frameIndex];
                int dx = pieces[0];
                int dy = pieces[1];
                int dz = pieces[2];
                int collisionType = pieces[3];
                if (collisionType < 0 || (node.flags & 2) != 0) {
                    node.linkedActor.flags |= 2;
                } else {
                    node.linkedActor.facing = node.facing;
                    node.linkedActor.boxIndex0 = collisionType;
                    node.linkedActor.boxIndex1 = -1;
                    node.linkedActor.boxIndex2 = -1;
                    if (node.facing != 0) {
                        dy = -dy;
                    }
                    GameScreen.setX(node.linkedActor, node.posX + dy);
                    GameScreen.setY(node.linkedActor, node.posY + dz);
                    // The first piece is subtracted from the fixed-point z without a shift, so it
                    // is in 16.16 units while the other two are whole pixels.
                    GameScreen.setZFixed(node.linkedActor, node.posZFixed - dx);
                }
            }
        }
        // blinking nodes toggle their hidden bit every frame
        if ((node.stateFlags & 0x20) != 0) {
            // Toggling here rather than at the top keeps this call's queueing decision, which
            // already used the old value of bit 2.
            node.flags ^= 2;
        } else {
            node.flags &= ~2;
        }
    }

    public static void drawSprites(int ox) {
        // Any exception is swallowed and ends drawing for the rest of this frame's nodes.
        try {
            GameScreen.saveClip();
            int h;
            int w;
            // sort layer 2 so that the node with the largest fixed-point z comes first
            for (int i = 0; i < slotCounts2[2] - 1; ++i) {
                h = i;
                for (w = i + 1; w < slotCounts2[2]; ++w) {
                    // Ties keep the earlier node in place, so equal depths cause no swap.
                    if (actorPool[2][h].posZFixed >= actorPool[2][w].posZFixed) continue;
                    h = w;
                }
                if (i == h) continue;
                CacheNode tmpd = actorPool[2][i];
                actorPool[2][i] = actorPool[2][h];
                actorPool[2][h] = tmpd;
            }
            // cameraX 137 gives column 13 and a 7-pixel offset into that cell, which fillMask adds
            // so its dirty cells line up with the scrolled tiles.
            int columnIndex = cameraX / 10;
            int scrollBase = cameraX % 10;
            TileScroller.currentLevel = columnIndex;
            int drawBatch = 0;
            Image img = null;
            int batchLimit = 20;
            for (int depth = 0; depth < 4; ++depth) {
                for (w = 0; w < slotCounts2[depth]; ++w) {
                    CacheNode m = actorPool[depth][w];
                    h = ox + (m.posX - cameraX);
                    int scr_y = m.posY - m.posZ + baseY - (baseX - barHeight);
                    // Layer 0 is placed in screen space, ignoring the camera and the vertical base
                    // offsets.
                    if (depth == 0) {
                        h = ox + m.posX;
                        scr_y = m.posY - m.posZ;
                    }
                    int dir = m.facing;
                    int mirror = dir != 0 ? 1 : 0;
                    int spriteId = m.spriteId;
                    img = null;
                    if (spriteImages[spriteId] != null) {
                        img = spriteImages[spriteId][mirror != 0 ? 1 : 0];
                    }
                    int width = 0;
                    if (img != null) {
                        width = img.getWidth();
                    }
                    for (int bi = 0; bi < 3; ++bi) {
                        int boxIndex = bi == 0 ? m.boxIndex0 : (bi == 1 ? m.boxIndex1 : m.boxIndex2);
                        if (boxIndex < 0) continue;
                        palette = GameScreen.hitBoxes[m.spriteId][boxIndex];
                        // Mirrored images are read from the opposite side: image width 100, box x
                        // 10, box width 20 gives source x 70.
                        int srcX = mirror != 0 ? width - (palette[0] + palette[2]) : palette[0];
                        int drawX = mirror != 0 ? h - palette[2] + palette[4] : h - palette[4];
                        int drawY = scr_y - palette[5];
                        GameScreen.fillMask(drawX, drawY, palette[2], palette[3], scrollBase);
                        if (img == null) {
                            GameScreen.graphics.setColor(0xFFFF00);
                            GameScreen.graphics.drawRect(drawX, drawY, palette[2] - 1, palette[3] - 1);
                            continue;
                        }
                        if (img != null) {
                            GameScreen.drawImageClipped(img, srcX, palette[1], palette[2], palette[3], 0, drawX, drawY, batchLimit);
                            continue;
                        }
                        GameScreen.graphics.setColor(0xFFFF00);
                        GameScreen.graphics.drawRect(drawX, drawY, palette[2] - 1, palette[3] - 1);
                    }
                    GameScreen.restoreClip();
                    if ((m.barFlags & 0x10) == 0 || depth == 0) continue;
                    // health bar above the sprite
                    GameScreen.setColor(0xFF0000);
                    GameScreen.fillRectangle(h - 11, scr_y - 55, 22, 4);
                    if (m.pendingHits > 0) {
                        GameScreen.setColor(0xFFFF00);
                        // The yellow bar is 20 pixels when pendingHits equals the sprite's
                        // buttonPositions entry.
                        GameScreen.fillRectangle(h - 10, scr_y - 54, m.pendingHits * 20 / buttonPositions[m.spriteId], 2);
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
        int yy = y + (baseX - barHeight);
        // Rows are counted upward from baseX in 10-pixel steps, so the top edge yields the larger
        // row and the loop walks down to the bottom edge's row.
        int startRow = yy <= baseX ? (baseX - yy) / 10 : 0;
        int endRow = yy + h <= baseX ? (baseX - (yy + h)) / 10 : 0;
        // Only rows 0 to 13 exist; a box entirely above them collapses to row 13.
        if (startRow > 13) {
            startRow = 13;
            endRow = 13;
        }
        int col = (x + offset) / 10;
        // Counts the 10-pixel cells the span touches after scrolling; x 25, w 20, offset 7 gives
        // col 3 and bits 3, cells 3 to 5.
        int bits = (x + w + offset - col * 10 + 9) / 10;
        int w2 = bitMasks[bits];
        // A negative column shifts right, dropping the cells left of column 0.
        w2 = col < 0 ? w2 >> -col : w2 << col;
        // mark the covered 10-pixel cells as dirty, row by row
        for (int j = startRow; j >= endRow; --j) {
            TileScroller.columnDirty[j] = TileScroller.columnDirty[j] | w2;
        }
    }

    public static void drawFrame() {
        GameScreen.setViewport(0, 0 + (1 + baseX - (baseY2 - countT)), viewWidth, baseY2 - countT);
        GameScreen.updateCamera();
        backBuffer.setClip(0, 0, 160, 140);
        GameScreen.setViewport(0, 0 + (baseX - (baseY2 - countT)), viewWidth, baseY2 - countT);
        // sprites are drawn into the back buffer
        Graphics tmpg = graphics;
        graphics = backBuffer;
        GameScreen.drawSprites(0);
        graphics = tmpg;
        GameScreen.resetClip();
        GameScreen.drawScrollingBackground();
        GameScreen.drawLetterbox(0, 0, 240, 320);
        GameScreen.updateDifficulty();
        GameScreen.drawHud(speedTable[controlScheme], 240, clipWidth);
        GameScreen.unlockBonus();
        int buttons = 8;
        int n = currentState.stateId;
        // 3 shows strings[3] left and strings[4] right, 1 only strings[3], 8 strings[5] on the
        // left.
        if (n == 70 || n == 84) {
            buttons = 3;
        } else if (n == 69) {
            buttons = 1;
        }
        GameScreen.drawSoftKeys(buttons, true);
    }

    public static int addHighScore(int val) {
        int found = -1;
        for (int i = 0; i < 5; ++i) {
            // Equal scores stay ahead of the new one; slots 10 to 14 of settings hold the five
            // best in descending order.
            if (settings[10 + i] >= val) continue;
            // The fifth entry is dropped: table 500, 400, 300, 200, 100 with 350 becomes 500, 400,
            // 350, 300, 200 and 2 is returned.
            for (int j = 4; j > i; --j) {
                GameScreen.settings[10 + j] = GameScreen.settings[10 + j - 1];
            }
            GameScreen.settings[10 + i] = val;
            found = i;
            break;
        }
        // Rank 0 to 4, or -1 when the score does not place.
        return found;
    }

    public static void updateTimers() {
        CacheNode p = playerActor;
        if ((flags & 2) != 0) {
            return;
        }
        timeLeft--;
        // Only the step that lands exactly on zero ends the timer; flag bit 2 then stops every
        // later call.
        if (timeLeft == 0) {
            flags |= 2;
            p.stateTimer = 34;
            actionDispatcher.setNodePage(32, playerActor);
            // The lost amount moves to lastHits, which the HUD meter shows in red and drains by
            // one per frame.
            p.lastHits = p.pendingHits;
            p.pendingHits = 0;
            if (p.linkedActor != null) {
                if (p.animState == 2) {
                    if (p.facing != 0) {
                        GameScreen.setVelocityX(p.linkedActor, -6);
                    } else {
                        GameScreen.setVelocityX(p.linkedActor, 6);
                    }
                    GameScreen.setOffset(p.linkedActor, -458752, 237568);
                    p.linkedActor.bounce = 0;
                    p.linkedActor.bounceTimer = 0;
                    actionDispatcher.setNodePage(44, p.linkedActor);
                    p.linkedActor.stateTimer = 0;
                } else {
                    p.linkedActor.stateFlags = 0;
                    if (p.animState == 3) {
                        p.linkedActor.bounce = 6;
                    } else {
                        p.linkedActor.bounce = 0;
                    }
                    if (p.facing != 0) {
                        GameScreen.setX2(p.linkedActor, -131072);
                    } else {
                        GameScreen.setX2(p.linkedActor, 131072);
                    }
                    GameScreen.setOffset(p.linkedActor, -262144, 262144);
                    actionDispatcher.setNodePage(43, p.linkedActor);
                }
                // Clearing the link stops addSprite from repositioning the released actor.
                p.linkedActor = null;
                p.animState = -1;
            }
            if (p.carried != null) {
                // Bit 0x400 is tested before the mask below clears it along with bits 0x10, 0x08
                // and 0x04.
                if ((p.carried.flags & 0x400) != 0) {
                    p.carried.stateTimer = 9;
                    actionDispatcher.setNodePage(6, p.carried);
                    GameScreen.runScript(true, p.carried);
                }
                p.carried.flags &= ~0x41c;
                p.carried = null;
            }
        }
    }

    public static void drawLetterbox(int x, int y, int w, int h) {
        int l = 0;
        int r = 240;
        GameScreen.setColor(0);
        if (x > 0) {
            GameScreen.fillRectangle(l, 0, x, 320);
        }
        // Called with 0, 0, 240, 320 every test fails and nothing is filled; side bars are full
        // height, so corners may be painted twice.
        if (x + w < r) {
            GameScreen.fillRectangle(x + w, 0, r - (x + w), 320);
        }
        if (y > 0) {
            GameScreen.fillRectangle(l, 0, r, y);
        }
        if (y + h < 320) {
            GameScreen.fillRectangle(l, y + h, r, 320 - (y + h));
        }
    }

    public static void updateDifficulty() {
        // Capped at eight digits, the most the HUD draws.
        if (score > 99999999) {
            score = 99999999;
        }
        // One step for first reaching 20000, then one per 50000 boundary crossed, capped at 9 so
        // it fits one HUD digit; a jump over several boundaries in one call still adds one.
        if (bonusCount < 20000 && score >= 20000) {
            blinkCounter = (byte)(blinkCounter + 1);
            if (blinkCounter > 9) {
                blinkCounter = 9;
            }
        } else if (score / 50000 > bonusCount / 50000) {
            blinkCounter = (byte)(blinkCounter + 1);
            if (blinkCounter > 9) {
                blinkCounter = 9;
            }
        }
        bonusCount = score;
    }

    public static void updateSpeed() {
        laneIndex = keyMap[settings[1]];
        // One extra step per 30000 points: a base of 2 with score 95000 gives 5, capped at 7.
        laneIndex = (byte)(laneIndex + score / 30000);
        if (laneIndex > 7) {
            laneIndex = 7;
        }
    }

    public static void updateCamera() {
        int m;
        int b;
        CacheNode n;
        int bh = viewWidth / tileSize;
        int tw = baseY2 / tileSize;
        if (viewWidth % tileSize != 0) {
            ++bh;
        }
        if (baseY2 % tileSize != 0) {
            ++tw;
        }
        int i = cameraX;
        // keep the player at least 60 pixels away from either edge of the view
        int cx = viewWidth - 0 - 60;
        if (cameraX + cx < playerActor.posX) {
            cameraX += playerActor.posX - (cameraX + cx);
        }
        if (cameraX + 60 - 0 > playerActor.posX) {
            cameraX -= cameraX + 60 - 0 - playerActor.posX;
        }
        if (cameraY < 0) {
            m = i;
            b = levelIndex * tileSize;
        } else {
            if ((flags & 1) != 0) {
                flags &= ~1;
                timeLeft += keysHeld << 4;
                // Each held key adds 16 ticks, one displayed second since drawHud shows timeLeft
                // >> 4, and the total is capped at 1440 ticks, shown as 90.
                timeLeft = timeLeft > 1440 ? 1440 : timeLeft;
                // A row whose first entry is negative is the last one: the index stays on it
                // instead of stepping past the end of levelObjects.
                if (levelObjects[cameraY][0] >= 0) {
                    cameraY = cameraY + 1;
                }
                n = actionDispatcher.acquire(39, 5);
                if (n != null) {
                    n.kind = 0;
                    n.stateTimer = 1;
                    GameScreen.setPosition(n, 100, 46, 0);
                    n.spin = -1;
                    n.phase = 3;
                    n.spriteId = 7;
                    enemyActor.extraFlags |= 8;
                }
                GameScreen.updateSpeed();
            }
            // Unless the current section row's trigger has been passed, the left bound is the
            // camera position from the start of this call, so the camera can follow the player
            // right but never scrolls back left.
            if (i < levelObjects[cameraY][0] && cameraX + (viewWidth - 0) < levelObjects[cameraY][2]) {
                m = i;
                b = levelIndex * tileSize;
            } else {
                m = levelObjects[cameraY][1];
                if (m < 0) {
                    m = i;
                }
                b = levelObjects[cameraY][2];
                if (b < 0) {
                    b = levelIndex * tileSize;
                }
            }
        }
        if (m > cameraX) {
            cameraX = m;
        }
        if (b < cameraX + (viewWidth - 0)) {
            cameraX = b - (viewWidth - 0);
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        // The level clamps run last, so they win over any section bound that would show past the
        // level edges.
        if (cameraX >= levelIndex * tileSize - (viewWidth - 0)) {
            cameraX = levelIndex * tileSize - (viewWidth - 0);
        }
        currentLevel.paint(cameraX, backBuffer, 0, 0);
    }

    public static void showTitle() {
        GameScreen.drawTitleScreen(3);
    }

    public static void drawTitleScreen(int buttons) {
        GameScreen.fillScreen(0);
        GameScreen.setViewport(0, 0, 240, 320);
        // Subtraction binds before the shift, so the image is centred: width 200 gives x 20.
        GameScreen.drawSprite(backImage2, 240 - hitboxes[2] >> 1, 4, hitboxes);
        GameScreen.drawSoftKeys(buttons, true);
    }

    public static void drawSoftKeys(int buttons, boolean clear) {
        if ((buttons & 4) != 0) {
            int[] m = hitboxOffsets;
            GameScreen.drawSprite(backImage2, 240 - m[2] - 4, 320 - m[3] - 4, hitboxOffsets);
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, 320 - bottomBarHeight, 240 - (m[2] + 4), bottomBarHeight);
        } else if (clear) {
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, 320 - bottomBarHeight, 240, bottomBarHeight);
        }
        int triggerRow = 320 - bottomBarHeight;
        int margin = 12;
        GameScreen.setColor(0xE38521);
        // right soft key label
        int k = -1;
        if ((buttons & 2) != 0) {
            k = 1;
        }
        if ((buttons & 0x10) != 0) {
            k = 3;
        }
        if (k != -1) {
            // Anchor 24 is Graphics.TOP | RIGHT and 20 below is TOP | LEFT; the highest set bit
            // picks the label.
            GameScreen.drawTextAligned(240 - margin, triggerRow, strings[3 + k], 24);
        }
        // left soft key label
        k = -1;
        if ((buttons & 1) != 0) {
            k = 0;
        }
        if ((buttons & 8) != 0) {
            k = 2;
        }
        if ((buttons & 0x20) != 0) {
            k = 4;
        }
        if ((buttons & 0x40) != 0) {
            k = 5;
        }
        if (k != -1) {
            GameScreen.drawTextAligned(margin, triggerRow, strings[3 + k], 20);
        }
    }

    private static void drawHud(int w, int h, int y) {
        int kind = 0;
        int slot = 0;
        int m = 0;
        int cellIdx = 0;
        int pw = 1;
        int s = 96;
        int bestBonus = 10;
        // With showHud every item is redrawn; otherwise only values that changed are repainted.
        if (currentState.showHud) {
            GameScreen.setColor(0);
            GameScreen.fillRectangle(0, 0, w, h);
        }
        int tw = 240;
        int th = clipWidth;
        if (currentState.showHud) {
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[32]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot + 1], w), GameScreen.scaleY(hitOffsets[m + 1], h), digitFrames[33]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot + 2], w), GameScreen.scaleY(hitOffsets[m + 2], h), digitFrames[20 + blinkCounter]);
        } else if (blinkCounter != keyState) {
            GameScreen.setColor(0);
            GameScreen.fillRectangle(GameScreen.scaleX(enemyHealth[slot + 2], w), GameScreen.scaleY(hitOffsets[m + 2], h), 5, 9);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot + 2], w), GameScreen.scaleY(hitOffsets[m + 2], h), digitFrames[20 + blinkCounter]);
        }
        if (blinkCounter != keyState) {
            keyState = blinkCounter;
        }
        slot += 3;
        m += 3;
        if (currentState.showHud) {
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[31]);
        }
        ++slot;
        ++m;
        // score, least significant digit first
        GameScreen.setColor(0);
        GameScreen.fillRectangle(GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h), 64, 12);
        GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot + 1], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[10 + score % 10]);
        int k = 6;
        // Leading zeros stop the loop but inner zeros are drawn: 1050 draws 0, 5, 0, 1.
        while (k >= 0) {
            pw *= 10;
            int i = score / pw;
            if (i == 0) break;
            int q = i % 10;
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(60 - 4 * k, w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[10 + q]);
            --k;
        }
        slot += 2;
        ++m;
        // remaining time, blinking below ten
        int n = timeLeft >> 4;
        int v = n / 10;
        if (currentState.showHud) {
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m - 1], h), digitFrames[30]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[0 + v]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot + 1], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[0 + n % 10]);
        } else if (n == shownTime && (n >= 10 || (countL & 1) == 0)) {
            if (n < 10 && (countL & 1) == 0) {
                GameScreen.setColor(0xFF00FF);
                GameScreen.fillRectangle(GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h), 15, 25);
                GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[0 + v]);
                GameScreen.fillRectangle(GameScreen.scaleX(enemyHealth[slot + 1], w) - digitFrames[0 + n % 10][4], GameScreen.scaleY(hitOffsets[m], h), digitFrames[0 + n % 10][2], 25);
                GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot + 1], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[0 + n % 10]);
            }
        } else {
            GameScreen.setColor(0);
            GameScreen.fillRectangle(GameScreen.scaleX(enemyHealth[slot] + 1, w), GameScreen.scaleY(hitOffsets[m], h), 36, 25);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[0 + v]);
            GameScreen.drawSprite(hudImage, GameScreen.scaleX(enemyHealth[slot + 1], w), GameScreen.scaleY(hitOffsets[m], h), digitFrames[0 + n % 10]);
            shownTime = n;
        }
        slot += 2;
        ++m;
        if (currentState.showHud) {
            GameScreen.setColor(0xFFFFFF);
            GameScreen.drawRectangle(GameScreen.scaleX(enemyHealth[slot], w) - 1, GameScreen.scaleY(hitOffsets[m], h), 25, 25);
            GameScreen.drawSprite(choiceImage, GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h) + 1, buttonFrames[controlScheme]);
        }
        ++slot;
        ++m;
        GameScreen.drawMeter(GameScreen.scaleX(enemyHealth[slot], w), GameScreen.scaleY(hitOffsets[m], h), 100, 12, playerActor.pendingHits, playerActor.lastHits, y);
        if (playerActor.lastHits > 0) {
            playerActor.lastHits--;
        }
        ++m;
        if (gravity > 1 && gravity < 5) {
            GameScreen.setColor(0xFFFF00);
            GameScreen.drawText(12, baseX - barWidth + (12 + countT), new StringBuffer().append(strings[204]).append(digitStrings[gravity - 1]).toString());
            GameScreen.fillMask(12, baseX - barWidth + (12 + countT), countP, bottomBarHeight, cameraX % 10);
        }
    }

    public static int scaleX(int c, int scaledWidth) {
        // Positions are percent from the right edge: width 240 and c 98 give x 5.
        return scaledWidth - scaledWidth * c / 100 + (scaledWidth - 240) / 14;
    }

    public static int scaleY(int t, int scaledWidth) {
        return scaledWidth - scaledWidth * t / 100 + (scaledWidth - clipWidth) / 4;
    }

    public static void drawMeter(int x, int y, int backWidth, int h, int value, int aux, int maxValue) {
        int t = 0;
        GameScreen.setColor(0x7F7F7F);
        GameScreen.drawRectangle(x - 1, y, backWidth + 1, h + 5);
        GameScreen.setColor(0xFFFFFF);
        GameScreen.drawRectangle(x, y + 1, backWidth + 1, h + 3);
        GameScreen.setColor(0);
        GameScreen.fillRectangle(x, y + 3, backWidth, h);
        // Values of 1 or 2 blink with countL; in the off phase the red part is hidden too, and it
        // starts after the yellow part.
        if (value > 0 && (value > 2 || (countL & 1) != 0)) {
            t = backWidth * value / maxValue;
            GameScreen.setColor(0xFFFF00);
            GameScreen.fillRectangle(x, y + 3, t, h);
        }
        if (aux > 0 && (value > 2 || (countL & 1) != 0 || value <= 0)) {
            int total = backWidth * aux / maxValue;
            GameScreen.setColor(0xFF0000);
            GameScreen.fillRectangle(x + t, y + 3, total, h);
        }
    }

    // positions are kept both in pixels and in 16.16 fixed point
    public static void moveX(CacheNode node, int dx) {
        int oldX = node.posX;
        node.posX += dx;
        // The sub-pixel fraction is discarded; pixel coordinates must stay within -32768 to 32767
        // for the shift to fit an int.
        node.posXFixed = node.posX << 16;
        GameScreen.onXChanged(node, oldX);
    }

    public static void moveZ(CacheNode node, int dz) {
        int oldZ = node.posZ;
        node.posZ += dz;
        node.posZFixed = node.posZ << 16;
        GameScreen.onZChanged(node, oldZ);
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
        node.posXFixed += node.velX;
        // The arithmetic shift floors, so a fixed value of -0.5 gives pixel -1.
        node.posX = node.posXFixed >> 16;
        GameScreen.onXChanged(node, oldX);
        // Velocity is applied before acceleration changes it: velocity 1.0 and acceleration -0.25
        // move one pixel, then velocity is 0.75.
        node.velX += node.accelX;
    }

    public static void stepY(CacheNode node) {
        node.posYFixed += node.velY;
        node.posY = node.posYFixed >> 16;
        node.velY += node.accelY;
    }

    public static void step(CacheNode node) {
        GameScreen.stepX(node);
        GameScreen.stepY(node);
    }

    public static void stepZ(CacheNode node) {
        int oldZ = node.posZ;
        node.posZFixed += node.velZ;
        node.posZ = node.posZFixed >> 16;
        GameScreen.onZChanged(node, oldZ);
        node.velZ += node.accelZ;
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
        // or row 0; outside the 6 rows and levelIndex columns y is left unchanged.
        if (column >= 0 && row >= 0) {
            if (column < levelIndex && row < 6) {
                GameScreen.setY(node, baseX - cellHeights[column][row][1]);
            }
        }
    }

    public static void setVelocityX(CacheNode node, int v) {
        // Whole pixels per step, with any acceleration cleared.
        node.velX = v << 16;
        node.accelX = 0;
    }

    public static void setVelocityY(CacheNode node, int v) {
        node.velY = v << 16;
        node.accelY = 0;
    }
}
