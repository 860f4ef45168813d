import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static MIDlet midlet = null;
    private static byte[] dataBuffer = new byte[68];
    public static Graphics g = null;
    private static int[] tempValues;
    private int counter = 0;
    private static final int[] HITBOX_OFFSETS = {3, 3, 6};
    private static final int[] HITBOX_SIZE_OFFSETS = {4, 4, 1};
    public static TileScroller scroller = null;
    public static Image[][] spriteImages = new Image[9][2];
    public static int[] spriteFrames = new int[9];
    public static Image panelImage;
    public static Image iconImage;
    public static Image overlayImage;
    public static int cameraX;
    public static int mapWidth;
    public static int screenWidth;
    public static int screenHeight;
    public static int tileSize;
    public static int halfScreenWidth;
    public static int halfScreenHeight;
    public static int stageIndex;
    public static int levelIndex;
    public static int timeLeft;
    public static int interactionHoldCountdown;
    public static int score;
    public static byte gameMode;
    public static PageCache activeNodes;
    public static PageCache spareNodes;
    public static CacheNode player;
    public static CacheNode mainNode;
    public static CacheNode subNode;
    private static int[] frameSlots;
    public static int attackerCount;
    private static CacheNode[] attackers;
    public static int hittableCount;
    private static CacheNode[] hittables;
    private static int[][] animOffsets;
    private static int[][] animData;
    private static int[][][] tileMap;
    public static int pendingCount;
    public static CacheNode[] pendingNodes;
    public static int[] pendingParams;
    public static int[] pendingKinds;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysRepeated;
    public static int[] keyHistory;
    public static int keyHistoryIndex;
    public static int iCacheNodeManagerKeyMask;
    private static int idleCounter;
    public static int groundLevel;
    private static int scrollCounter;
    private static int spawnCounter;
    private static int waveCounter;
    public static final int[][] comboTable;
    public static int[][] moveSpeeds;
    public static int[][] itemBounds;
    public static int[] pickupMasks;
    public static final int[] bodyBox;

    public static void setMotion(CacheNode paramCacheNode, int velocityX, int velocityY,
        int velocityZ, int accelerationX, int accelerationY, int accelerationZ){
		paramCacheNode.velocityX = velocityX;
		paramCacheNode.accelerationX = accelerationX;
		paramCacheNode.velocityY = velocityY;
		paramCacheNode.accelerationY = accelerationY;
		paramCacheNode.velocityZ = velocityZ;
		paramCacheNode.accelerationZ = accelerationZ;
	}

	public static void setMotion(CacheNode paramCacheNode, int velocityX,
			int velocityY, int velocityZ, int accelerationX, int accelerationY) {
		// Z acceleration is set to zero.
		setMotion(paramCacheNode, velocityX, velocityY, velocityZ, accelerationX,
				accelerationY, 0);
	}

	public static void setMotionX(CacheNode paramCacheNode, int velocityX, int accelerationX) {
        paramCacheNode.velocityX = velocityX;
        paramCacheNode.accelerationX = accelerationX;
    }

    public static void vvRanNode(CacheNode paramCacheNode, int velocityX) {
        paramCacheNode.velocityX = velocityX;
        paramCacheNode.accelerationX = 0;
    }
    public static void setMotionY(CacheNode paramCacheNode, int velocityY, int accelerationY){
        paramCacheNode.velocityY = velocityY;
        paramCacheNode.accelerationY = accelerationY;
    }

    public static void setVelocityY(CacheNode paramCacheNode, int velocityY){
        paramCacheNode.velocityY = velocityY;
        paramCacheNode.accelerationY = 0;
    }
    public static void setVelocityZ(CacheNode paramCacheNode, int velocityZ){
        paramCacheNode.velocityZ = velocityZ;
        paramCacheNode.accelerationZ = 0;
    }

    // Runs the node's animation script: -2 jumps, -3/-4/-7/-5 load parameters, >= 0 is a frame, -1 ends it
    public static void stepAnimation(boolean paramBoolean, CacheNode paramCacheNode) {
        if ((paramCacheNode.target != null) && (paramCacheNode.target.animState != paramCacheNode.targetState)) {
            paramCacheNode.target = null;
            paramCacheNode.targetState = -1;
        }
        // Bit 0x40 is cleared on every step, and the wall clamps set it again when they push the
        // node back, so it only reflects the latest movement.
        paramCacheNode.stateFlags &= -65;
        // A change of state restarts the script at position 0 and runs it at once, without waiting
        // for the old frame's delay to expire.
        if (paramCacheNode.animState != paramCacheNode.lastAnimState) {
            paramCacheNode.lastAnimState = paramCacheNode.animState;
            paramCacheNode.animPos = 0;
            paramCacheNode.animFlags = 0;
        } else if ((paramCacheNode.animFlags & 0x1) != 0) {
            return;
        } else {
            // A frame with wait m stays for m+1 counted calls. With m = 2 the counter goes 1, 0,
            // then -1, and only then does the script advance. Calls with paramBoolean false hold
            // the frame without counting.
            if (paramBoolean) {
                paramCacheNode.animWait -= 1;
            }
            if (paramCacheNode.animWait >= 0) {
                return;
            }
        }
        int i = paramCacheNode.kind;
        int j = paramCacheNode.animState;
        int k = paramCacheNode.animPos;
        // The script for a state starts at animOffsets[kind][animState], and animPos is an offset
        // from that start, so a jump target or a frame position is relative to the state, not to
        // the whole kind's data.
        int m = animData[i][animOffsets[i][paramCacheNode.animState] + paramCacheNode.animPos];
        // The opcodes are tested once each in this fixed order (-2, -3, -4, -7, -5, then a frame),
        // so within one step a record can only follow the ones before it in this list. The sizes
        // are 2, 7, 8, 2 and 4 ints, and a frame record takes 6.
        if (m == -2) {
            k = animData[i][(animOffsets[i][j] + k + 1)];
            m = animData[i][(animOffsets[i][j] + k)];
        }
        if (m == -3) {
            paramCacheNode.speedX = animData[i][(animOffsets[i][j] + k + 1)];
            paramCacheNode.speedY = animData[i][(animOffsets[i][j] + k + 2)];
            paramCacheNode.accelX = animData[i][(animOffsets[i][j] + k + 3)];
            paramCacheNode.accelY = animData[i][(animOffsets[i][j] + k + 4)];
            paramCacheNode.dragX = animData[i][(animOffsets[i][j] + k + 5)];
            paramCacheNode.dragY = animData[i][(animOffsets[i][j] + k + 6)];
            k += 7;
            m = animData[i][(animOffsets[i][j] + k)];
        }
        if (m == -4){
			paramCacheNode.rangeX = animData[i][(animOffsets[i][j] + k + 1)];
			paramCacheNode.rangeY = animData[i][(animOffsets[i][j] + k + 2)];
			paramCacheNode.rangeW = animData[i][(animOffsets[i][j] + k + 3)];
			paramCacheNode.rangeH = animData[i][(animOffsets[i][j] + k + 4)];
			paramCacheNode.hitX = animData[i][(animOffsets[i][j] + k + 5)];
			paramCacheNode.hitY = animData[i][(animOffsets[i][j] + k + 6)];
			paramCacheNode.hitZ = animData[i][(animOffsets[i][j] + k + 7)];
			k += 8;
			m = animData[i][(animOffsets[i][j] + k)];
		}
        if (m == -7){
            paramCacheNode.cooldown = animData[i][(animOffsets[i][j] + k + 1)];
			k += 2;
			m = animData[i][(animOffsets[i][j] + k)];
		}
        if (m == -5){
			int ses = animData[i][(animOffsets[i][j] + k + 1)];
			// Facing 1 is the negative X direction, so the scripted X impulse is mirrored for a
			// node facing that way.
			if (paramCacheNode.facing != 0) ses = -ses;
			impulseX(paramCacheNode, ses);
			impulseY(paramCacheNode, animData[i][(animOffsets[i][j] + k + 2)]);
			impulseZ(paramCacheNode, animData[i][(animOffsets[i][j] + k + 3)]);
			k += 4;
			m = animData[i][(animOffsets[i][j] + k)];
		}
        if (m >= 0){
            paramCacheNode.animWait = m;
			paramCacheNode.animFlags = animData[i][(animOffsets[i][j] + k + 1)];
			paramCacheNode.frameA = animData[i][(animOffsets[i][j] + k + 2)];
			paramCacheNode.frameB = animData[i][(animOffsets[i][j] + k + 3)];
			paramCacheNode.frameC = animData[i][(animOffsets[i][j] + k + 4)];
			paramCacheNode.frameD = animData[i][(animOffsets[i][j] + k + 5)];
			k += 6;
			paramCacheNode.animPos = k;
			return;
        }
        // The end marker sets animFlags bit 1. Later calls then return early until animState
        // changes.
        if (m == -1) {
            paramCacheNode.animFlags |= 1;
            k += 1;
	    }
	    paramCacheNode.animPos = k;
    }

    public static void vvDomDead(CacheNode paramCacheNode){
        // While bit 0x80 is set, vvPertTimes counts down. At zero, bits 0x80 and 0x800 are cleared
        // together.
        if ((paramCacheNode.stateFlags & 0x80) != 0){
            if (paramCacheNode.vvPertTimes > 0) {
				paramCacheNode.vvPertTimes -= 1;
			} else {
				paramCacheNode.stateFlags &= ~0x880;
			}
        } else if((attackerCount < 16) && ((paramCacheNode.animFlags & 8) != 0)) {
            attackers[attackerCount] = paramCacheNode;
            attackerCount += 1;
        }
    }
    public static void vvAddHit(CacheNode paramCacheNode){
        if ((hittableCount < 16) && ((paramCacheNode.animFlags & 4) != 0)) {
            hittables[hittableCount] = paramCacheNode;
            hittableCount += 1;
        }
    }
    public static void addPending(int paramInt1, int paramInt2, CacheNode paramCacheNode){
        // The queue holds up to 16 entries. Entries beyond that are not stored.
        if (pendingCount < 16) {
			pendingNodes[pendingCount] = paramCacheNode;
			pendingParams[pendingCount] = paramInt2;
			pendingKinds[pendingCount] = paramInt1;
			pendingCount += 1;
		}
    }
    /**
     * Empties the per-pass attacker, hittable and pending lists, so that they refill from zero.
     */
    public static void vvRandTeam(){
        for(int i = 0; i < 16; i++) frameSlots[i] = 0;
        hittableCount = 0;
        attackerCount = 0;
        pendingCount = 0;
    }
    public static boolean isEnemyAhead(CacheNode paramCacheNode){
        if (((mainNode.controlFlags & 0x1) == 0) && ((subNode.controlFlags & 0x1) == 0))
		{
			return false;
		}
		for (int i = 0; i < 6; i++)
		{
			if ((i == 1) || (i == 3) || (i == 4) || (i == 5))
			{
				continue;
			}
			CacheNode localCacheNode = activeNodes.getBucket(i);
			while (localCacheNode != null)
			{
				if ((localCacheNode.stateFlags & 0x10) != 0)
				{
					if (paramCacheNode.facing != 0)
					{
						// Ahead means up to 40 px along the facing direction, with the two y
						// values within 8 of each other. Only buckets 0 and 2 are searched.
						if ((localCacheNode.x >= paramCacheNode.x - 40) && (localCacheNode.x <= paramCacheNode.x) && (localCacheNode.y - 4 <= paramCacheNode.y + 4) && (localCacheNode.y + 4 >= paramCacheNode.y - 4)) return true;
					} else if ((localCacheNode.x <= paramCacheNode.x + 40) && (localCacheNode.x >= paramCacheNode.x) && (localCacheNode.y - 4 <= paramCacheNode.y + 4) && (localCacheNode.y + 4 >= paramCacheNode.y - 4)) return true;
				}
				localCacheNode = localCacheNode.next;
			}
		}
		return false;
    }
    public static CacheNode findGrabTarget(CacheNode paramCacheNode){
        if (((mainNode.controlFlags & 0x1) == 0) && ((subNode.controlFlags & 0x1) == 0))
		{
			return null;
		}
		for (int i = 0; i < 6; i++)
		{
			if ((i == 1) || (i == 3) || (i == 4) || (i == 5))
			{
				continue;
			}
			CacheNode localCacheNode = activeNodes.getBucket(i);
			while (localCacheNode != null)
			{
				if ((localCacheNode.stateFlags & 0x10) != 0)
				{
					if (paramCacheNode.facing != 0)
					{
						// Each node must face the other: a grabber facing negative X only takes a
						// target facing 0 that lies up to 20 px on its negative side.
						if (localCacheNode.facing == 0)
						{
							if ((localCacheNode.x >= paramCacheNode.x - 20) && (localCacheNode.x <= paramCacheNode.x) && (localCacheNode.y - 4 <= paramCacheNode.y + 4) && (localCacheNode.y + 4 >= paramCacheNode.y - 4) && (localCacheNode.height == paramCacheNode.height))
							{
								// The target is placed 15 px away, then clamped against walls, and
								// the grabber is placed relative to the clamped spot. A wall
								// therefore shifts both nodes rather than letting them overlap.
								int oldX = localCacheNode.x;
								setX(localCacheNode, paramCacheNode.x - 15);
								clampToWallX(localCacheNode, oldX);
								setX(paramCacheNode, localCacheNode.x + 15);
								localCacheNode.height = paramCacheNode.height;
								localCacheNode.track = paramCacheNode.track;
								localCacheNode.y = paramCacheNode.y;
								localCacheNode.chain = (paramCacheNode.chain + 1);
								return localCacheNode;
							}
						}
					} else if (localCacheNode.facing == 1)
					{
						if ((localCacheNode.x <= paramCacheNode.x + 20) && (localCacheNode.x >= paramCacheNode.x) && (localCacheNode.y - 4 <= paramCacheNode.y + 4) && (localCacheNode.y + 4 >= paramCacheNode.y - 4) && (localCacheNode.height == paramCacheNode.height))
						{
							int oldX = localCacheNode.x;
							setX(localCacheNode, paramCacheNode.x + 15);
							clampToWallX(localCacheNode, oldX);
							setX(paramCacheNode, localCacheNode.x - 15);
							localCacheNode.height = paramCacheNode.height;
							localCacheNode.track = paramCacheNode.track;
							localCacheNode.y = paramCacheNode.y;
							localCacheNode.chain = (paramCacheNode.chain + 1);
							return localCacheNode;
						}
					}
				}
				localCacheNode = localCacheNode.next;
			}
		}
		return null;
    }
    public static CacheNode findPickup(CacheNode paramCacheNode) {
        if (paramCacheNode.held != null) return null;
        int i = paramCacheNode.x;
        int j = paramCacheNode.y;
        for (CacheNode localCacheNode = activeNodes.getBucket(4); localCacheNode != null; localCacheNode = localCacheNode.next)
        {
            if ((localCacheNode.stateFlags & 0x100) != 0) continue;
            // pickupMasks[kind] holds one bit per item type that this kind may pick up.
            if ((1 << localCacheNode.type & pickupMasks[paramCacheNode.kind]) == 0) continue;
            int k = localCacheNode.x + itemBounds[localCacheNode.type][0];
            int m = localCacheNode.y + itemBounds[localCacheNode.type][1];
            int n = k + itemBounds[localCacheNode.type][2];
            int i1 = m + itemBounds[localCacheNode.type][3];
            // The bounds are strict. An item at x 100 with itemBounds offset -8 and width 16 spans
            // 92 to 108, and only x from 93 to 107 picks it up.
            if ((i <= k) || (i >= n) || (j <= m) || (j >= i1)) continue;
            return localCacheNode;
        }
        return null;
    }
    public static boolean isNearPlayer(CacheNode paramCacheNode) {
        if (player == null) return false;
        if ((mainNode.controlFlags & 0x2) != 0) return false;
        if ((player.stateFlags & 0x880) != 0) return false;
        if (player.held != null) return false;
        if (player.partner != null) return false;
        int left = player.x - paramCacheNode.x;
        int right = abs(player.y - paramCacheNode.y);
        // The player must be within 23 px on the side the node faces, or at the same x in either
        // case, with a y gap under 6 and the same height.
        if ((((left > -24) && (left < 0) && (paramCacheNode.facing == 1)) || 
            ((left < 24) && (left > 0) && (paramCacheNode.facing == 0)) || (left == 0))
            && (right < 6) && (paramCacheNode.height == player.height)) return true;
        return false;
    }
    /**
     * Only kind 0 responds. X input is handled before Z input, and right before left. Type 2 never
     * grabs and walks with animation state 0x20. Other types try a grab first and walk with state
     * 1.
     */
    public static void handleMoveInput(CacheNode paramCacheNode){
        if (paramCacheNode.kind != 0) return;
        if ((paramCacheNode.inputMask & 0x2) != 0){
            if (paramCacheNode.type == 2) {
                if (((paramCacheNode.inputMask & 0x8000) == 0) || (paramCacheNode.facing == 0)) {
                    vvRanNode(paramCacheNode, moveSpeeds[paramCacheNode.kind][0]);
                    paramCacheNode.animState = 0x20;
                    activeNodes.setNodePage(2, paramCacheNode);
                    stepAnimation(true, paramCacheNode);
                    beginWalkX(paramCacheNode);
                }
                paramCacheNode.facing = 0;
            } else {
                CacheNode localCacheNode = findGrabTarget(paramCacheNode);
                if ((localCacheNode != null) && (paramCacheNode.held == null)) {
                    // Grab: the grabber queues kind 46 with param 24, and the target queues kind
                    // 20 with param 16. Bits 0x1c are cleared on both, and the target gets 0x400.
                    addPending(46, 24, paramCacheNode);
                    addPending(20, 16, localCacheNode);
                    paramCacheNode.stateFlags &= ~0x1c;
                    paramCacheNode.pose = 0;
                    localCacheNode.stateFlags &= ~0x1c;
                    localCacheNode.stateFlags |= 0x400;
                    localCacheNode.pose = 0;
                    paramCacheNode.partner = localCacheNode;
                } else {
                    if (((paramCacheNode.inputMask & 0x8000) == 0) || (paramCacheNode.facing == 0)) {
                        vvRanNode(paramCacheNode, moveSpeeds[paramCacheNode.kind][0]);
                        paramCacheNode.animState = 1;
                        activeNodes.setNodePage(2, paramCacheNode);
                        stepAnimation(true, paramCacheNode);
                        beginWalkX(paramCacheNode);
                    }
                    paramCacheNode.facing = 0;
                }
            }
        } else if ((paramCacheNode.inputMask & 0x1) != 0) {
            if (paramCacheNode.type == 2) {
                if (((paramCacheNode.inputMask & 0x4000) == 0) || (paramCacheNode.facing == 1)) {
                    vvRanNode(paramCacheNode, -moveSpeeds[paramCacheNode.kind][0]);
                    paramCacheNode.animState = 0x20;
                    activeNodes.setNodePage(2, paramCacheNode);
                    stepAnimation(true, paramCacheNode);
                    beginWalkX(paramCacheNode);
                }
                paramCacheNode.facing = 1;
            } else {
                CacheNode localCacheNode = findGrabTarget(paramCacheNode);
                if ((localCacheNode != null) && (paramCacheNode.held == null)) {
                    addPending(46, 24, paramCacheNode);
                    addPending(20, 16, localCacheNode);
                    paramCacheNode.stateFlags &= ~0x1c;
                    paramCacheNode.pose = 0;
                    localCacheNode.stateFlags &= ~0x1c;
                    localCacheNode.stateFlags |= 0x400;
                    localCacheNode.pose = 0;
                    paramCacheNode.partner = localCacheNode;
                } else {
                    if (((paramCacheNode.inputMask & 0x4000) == 0) || (paramCacheNode.facing == 1)) {
                        vvRanNode(paramCacheNode, -moveSpeeds[paramCacheNode.kind][0]);
                        paramCacheNode.animState = 1;
                        activeNodes.setNodePage(2, paramCacheNode);
                        stepAnimation(true, paramCacheNode);
                        beginWalkX(paramCacheNode);
                    }
                    paramCacheNode.facing = 1;
                }
            }
        } else if ((paramCacheNode.inputMask & 0x4) != 0) {
            if (paramCacheNode.type == 2) {
                setVelocityZ(paramCacheNode, moveSpeeds[paramCacheNode.kind][1]);
                paramCacheNode.animState = 0x20;
                activeNodes.setNodePage(2, paramCacheNode);
                stepAnimation(true, paramCacheNode);
                beginWalkZ(paramCacheNode);
            } else {
				CacheNode localCacheNode = findGrabTarget(paramCacheNode);
				if ((localCacheNode != null) && (paramCacheNode.held == null))
				{
					addPending(46,24,paramCacheNode);
					addPending(20,16,localCacheNode);
					paramCacheNode.stateFlags &= ~0x1c;
					paramCacheNode.pose = 0;
					localCacheNode.stateFlags &= ~0x1c;
					localCacheNode.stateFlags |= 0x400;
					localCacheNode.pose = 0;
					paramCacheNode.partner = localCacheNode;
				} else {
					setVelocityZ(paramCacheNode, moveSpeeds[paramCacheNode.kind][1]);
					paramCacheNode.animState = 1;
					activeNodes.setNodePage(2, paramCacheNode);
					stepAnimation(true, paramCacheNode);
					beginWalkZ(paramCacheNode);
				}
			}
        } else if ((paramCacheNode.inputMask & 0x8) != 0) {
            if (paramCacheNode.type == 2) {
				setVelocityZ(paramCacheNode, -moveSpeeds[paramCacheNode.kind][1]);
				paramCacheNode.animState = 0x20;
				activeNodes.setNodePage(2, paramCacheNode);
				stepAnimation(true, paramCacheNode);
				beginWalkZ(paramCacheNode);
			} else {
				CacheNode localCacheNode = findGrabTarget(paramCacheNode);
				if ((localCacheNode != null) && (paramCacheNode.held == null))
				{
					addPending(46,24,paramCacheNode);
					addPending(20,16,localCacheNode);
					paramCacheNode.stateFlags &= ~0x1c;
					paramCacheNode.pose = 0;
					localCacheNode.stateFlags &= ~0x1c;
					localCacheNode.stateFlags |= 0x400;
					localCacheNode.pose = 0;
					paramCacheNode.partner = localCacheNode;
				} else {
					setVelocityZ(paramCacheNode, -moveSpeeds[paramCacheNode.kind][1]);
					paramCacheNode.animState = 1;
					activeNodes.setNodePage(2, paramCacheNode);
					stepAnimation(true, paramCacheNode);
					beginWalkZ(paramCacheNode);
				}
			}
        }
    }
    // Appends a key code to the 16-entry circular key history
    public static void pushKey(int paramInt){
        // The index moves before the write, so keyHistoryIndex always points at the newest entry.
        // It wraps every 16 keys.
        keyHistoryIndex++;
        keyHistoryIndex &= 0xF;
		keyHistory[keyHistoryIndex] = 0;
		keyHistory[keyHistoryIndex] = paramInt;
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
        iCacheNodeManagerKeyMask = 0;
        if (((keysHeld & 0x8000) | (keysPressed & 0x8000)) != 0){
            iCacheNodeManagerKeyMask |= 0x1;
            // 0x4000 and 0x8000 mark a repeated left or right. For a repeated key, handleMoveInput
            // only turns the node when it faces the other way, and does not start a walk.
            if ((keysRepeated & 0x8000) != 0) iCacheNodeManagerKeyMask |= 0x4000;
        }else if(((keysHeld & 0x10000) | (keysPressed & 0x10000)) != 0) {
            iCacheNodeManagerKeyMask |= 0x2;
            if ((keysRepeated & 0x10000) != 0) iCacheNodeManagerKeyMask |= 0x8000;
        }
        if (((keysHeld & 0x2000) | (keysPressed & 0x2000)) != 0) iCacheNodeManagerKeyMask |= 0x4;
        else if (((keysHeld & 0x4000) | (keysPressed & 0x4000)) != 0) iCacheNodeManagerKeyMask |= 0x8;

        if (((keysHeld & 0x10) | (keysPressed & 0x10)) != 0){
            iCacheNodeManagerKeyMask |= 0x1;
            if ((keysRepeated & 0x10) != 0) iCacheNodeManagerKeyMask |= 0x4000;
        }
        else if (((keysHeld & 0x20) | (keysPressed & 0x20)) != 0){
            iCacheNodeManagerKeyMask |= 0x2;
            if ((keysRepeated & 0x20) != 0) iCacheNodeManagerKeyMask |= 0x8000;
        }
        if (((keysHeld & 0x2) | (keysPressed & 0x2)) != 0) iCacheNodeManagerKeyMask |= 0x4;
        else if (((keysHeld & 0x80) | (keysPressed & 0x80)) != 0) iCacheNodeManagerKeyMask |= 0x8;

        if ((keysPressed & 0x8) != 0){
			iCacheNodeManagerKeyMask |= 0x10;
		} else if((keysPressed & 0x40) != 0) iCacheNodeManagerKeyMask |= 0x20;
        else if((keysPressed & 0x400) != 0) iCacheNodeManagerKeyMask |= 0x400;
        else if((keysPressed & 0x100) != 0) iCacheNodeManagerKeyMask |= 0x800;
        else if((keysPressed & 0x1) != 0) iCacheNodeManagerKeyMask |= 0x40;
        else if((keysPressed & 0x200) != 0) iCacheNodeManagerKeyMask |= 0x1000;
        else if((keysPressed & 0x4) != 0) iCacheNodeManagerKeyMask |= 0x80;
        
        // Combos are checked after the direct keys, so a combo flag is added on top of that call's
        // own key bits before the mask reaches the player.
        checkCombos();
        if (player != null)
		{
			player.inputMask = iCacheNodeManagerKeyMask;
		}
    }

    // Matches the key history, newest first, against the combo table; a match sets its flag
    public static void checkCombos(){
        int i = 0;
        for(int j = 0; j < 3; j++){
            // Starting 16 above the index keeps m & 0xF a valid slot while m counts down.
            int m = keyHistoryIndex + 16;
            int matched = 0;
            for(int step = 0; step < comboTable[j][1]; step++){
                int n = keyHistory[m & 0xF];
                i = comboTable[j][2 + matched];
                if (i == Integer.MIN_VALUE) break;
                if (n == 0) {
                    m--;
                } else {
                    if (n != i) break;
                    if (++matched == 5) {
                        i = Integer.MIN_VALUE;
                        break;
                    }
                    m--;
                }
            }
            // The first row that matches wins. Clearing the history stops the same combo from
            // firing again on the next call.
            if (i == Integer.MIN_VALUE){
                iCacheNodeManagerKeyMask |= comboTable[j][0];
                clearKeyHistory();
                return;
            }
        }
    }

    public static void startFall(CacheNode paramCacheNode){
        if (!isGrounded(paramCacheNode)) {
            // Starts the fall with no vertical speed; moveSpeeds[kind][4] is the downward
            // acceleration.
            setMotionY(paramCacheNode, 0, moveSpeeds[paramCacheNode.kind][4]);
            paramCacheNode.animState = 6;
            activeNodes.setNodePage(9, paramCacheNode);
            stepAnimation(true, paramCacheNode);
        }
    }
    public static int getFloorLevel(CacheNode paramCacheNode){
        int temp1 = paramCacheNode.x / tileSize;
		int temp2 = paramCacheNode.y / tileSize;
		if ((temp1 < 0) || (temp2 < 0) || (temp1 >= mapWidth) || (temp2 >= 6)) return groundLevel;
		// Tile heights raise the floor by lowering this value. A node is on the floor once its
		// height reaches the value.
		return groundLevel - tileMap[temp1][temp2][1];
    }
    public static void clampToWallX(CacheNode paramCacheNode, int oldX){
        int temp3 = paramCacheNode.x / tileSize;
		int temp4 = paramCacheNode.y / tileSize;
		// Integer division truncates toward zero, so x from -tileSize+1 to -1 still reads as
		// column 0. Only x at or below -tileSize counts as off the left edge.
		if ((temp3 < 0) || (temp4 < 0)) {
			setX(paramCacheNode, 0);
			paramCacheNode.stateFlags |= 64;
		} else if ((temp3 >= mapWidth) || (temp4 >= 6)) {
			setX(paramCacheNode, mapWidth * tileSize - 1);
			paramCacheNode.stateFlags |= 64;
		} else {
			// A tile blocks when it is solid (type 1) or when its floor lies above the node's
			// height. The node is pushed to the tile's edge on the side it came from. With
			// tileSize 16, moving right into column 5 ends at x 79, and moving left into it ends
			// at x 96.
			if ((tileMap[temp3][temp4][0] == 1) || 
					(groundLevel - tileMap[temp3][temp4][1] < paramCacheNode.height)) {
				int left = paramCacheNode.x - oldX;
				if (left > 0) {
					setX(paramCacheNode, temp3 * tileSize - 1);
				} else if (left < 0) {
					setX(paramCacheNode, (temp3 + 1) * tileSize);
				}
				paramCacheNode.stateFlags |= 64;
			}
		}
    }
    public static void clampToWallY(CacheNode paramCacheNode, int oldZ){
        int temp3 = paramCacheNode.x / tileSize;
        int temp4 = paramCacheNode.y / tileSize;
        // Unlike the X clamp, y is compared directly, so any negative y is caught. The depth is
        // fixed at 6 tiles.
        if (paramCacheNode.y < 0) {
            setY(paramCacheNode, 0);
            paramCacheNode.stateFlags |= 64;
        } else if (paramCacheNode.y >= 6 * tileSize) {
            setY(paramCacheNode, 6 * tileSize - 1);
            paramCacheNode.stateFlags |= 64;
        } else {
            if ((temp3 >= 0) && (temp3 < mapWidth)) {
                if ((tileMap[temp3][temp4][0] == 1) || (groundLevel - tileMap[temp3][temp4][1] < paramCacheNode.height)) {
                    int z = paramCacheNode.y - oldZ;
                    if (z > 0) setY(paramCacheNode, temp4 * tileSize - 1);
                    else if (z < 0) setY(paramCacheNode, (temp4 + 1) * tileSize);
                    paramCacheNode.stateFlags |= 64;
                }
            }
        }
    }
    public static int getTileType(CacheNode paramCacheNode){
        int temp1 = paramCacheNode.x / tileSize;
        int temp2 = paramCacheNode.y / tileSize;
        if ((temp1 < 0) || (temp2 < 0)) {
            return 0;
        } else if ((temp1 >= mapWidth) || (temp2 >= 6)) {
            return 0;
        } else {
            // Standing on a type 4 or 5 tile saves airTime into lastAirTime and restarts airTime
            // from zero.
            if ((tileMap[temp1][temp2][0] == 4) && (paramCacheNode.height >= getFloorLevel(paramCacheNode))) {
                paramCacheNode.lastAirTime = paramCacheNode.airTime;
                paramCacheNode.airTime = 0;
            } else if ((tileMap[temp1][temp2][0] == 5) && (paramCacheNode.height >= getFloorLevel(paramCacheNode))) {
                paramCacheNode.lastAirTime = paramCacheNode.airTime;
                paramCacheNode.airTime = 0;
            }
            return tileMap[temp1][temp2][0];
        }
    }
    public static int getTileAt(int paramInt1, int paramInt2){
        return getTileValue(paramInt1, paramInt2, false);
    } 
    // Outside the map a tile reads as type 1 with height 0
    public static int getTileValue(int paramInt1, int paramInt2, boolean paramBoolean){
        int temp1 = paramInt1 / tileSize;
        int temp2 = paramInt2 / tileSize;
        if ((temp1 < 0) || (temp2 < 0)) {
            return paramBoolean ? 0 : 1;
        } else if ((temp1 >= mapWidth) || (temp2 >= 6)) {
            return paramBoolean ? 0 : 1;
        } else {
            // paramBoolean selects layer 1 (height) instead of layer 0 (type).
            return tileMap[temp1][temp2][paramBoolean ? 1 : 0];
        }
    }
    public static void keepInBounds(CacheNode paramCacheNode){
        // The body box is shifted back so that it lies between cameraX and cameraX + screenWidth.
        // A right edge at screen x 250 on a 240-wide screen moves the node 10 px left.
        int temp1 = paramCacheNode.x + bodyBox[0] - cameraX;
		int temp2 = paramCacheNode.x + bodyBox[0] + bodyBox[2] - cameraX;
		if (temp1 < 0) setX(paramCacheNode, paramCacheNode.x - (temp1 + 0));
		if (temp2 >= screenWidth - 0) setX(paramCacheNode, paramCacheNode.x - (temp2 - (screenWidth - 0)));
    }
    public static boolean isGrounded(CacheNode paramCacheNode){
        boolean bool = false;
		int temp1 = paramCacheNode.x / tileSize;
		int temp2 = paramCacheNode.y / tileSize;
        try{
            if ((temp1 < 0) || (temp2 < 0) || (temp1 >= mapWidth) || (temp2 >= 6)) {
                // Outside the map the floor is groundLevel, the same value getFloorLevel uses.
                return paramCacheNode.height >= groundLevel;
            }
            bool = paramCacheNode.height >= groundLevel - tileMap[temp1][temp2][1];
        } catch (Exception localException) {
        }
	    return bool;
    }
}
