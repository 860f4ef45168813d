import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static final int SPRITE_TYPE_COUNT = 9;
    private static MIDlet midlet = null;
    /**
     * 128 / 2 + 4 gives 68 bytes.
     */
    private static byte[] buffer = new byte[(128 / 2) + 4];
    private int state = 0;
    private static final int[] attackChances = { 3, 3, 6 };
    private static final int[] colCounts = { 4, 4, 1 };
    private static final int[] hitOffsets = { 92, 84, 90, 86, 92, 58, 64, 54, 48, -12 };
    public static TileScroller currentLevel = null;
    /**
     * One pair of images for each of the 9 sprite types.
     */
    public static Image[][] spriteImages = new Image[SPRITE_TYPE_COUNT][2];
    public static Image backImage, backImage2, iconImage, overlayImage;
    public static int score, levelIndex, offsetX, viewWidth, baseY2, tileSize;
    public static int cameraY, ammo, coinCount2, lives, flags;
    public static byte keyState;
    public static int cursorX;
    public static PageCache actionDispatcher;
    public static CacheNode playerActor;
    /**
     * Indexed as actorType, variant, frameIndex, then the reach offsets Z, X, Y.
     */
    public static int animationFrames[][][][];
    private static int pendingFlags;
    private static int countP;
    /**
     * volatile, so a change written by one thread is seen by the thread executing run().
     */
    private static volatile boolean running;
    private static boolean paused2;
    private static boolean dirty;
    private static int inputFlags;
    private static int animIndex;
    private static int actorKind;
    private static int clipY;
    public static final int[] animationBase;
    /**
     * One row per actorType, covering 0 to 5. Rows used by types 0 and 1 need at least five
     * columns because the 0x80 action reads column 4.
     */
    public static int[][] hudLayout;

    /**
     * Per-tick handler for an actor that is free to move, chosen by actorType. Always returns 0.
     */
    private static int updateActorState(CacheNode actor) {
        runScript(true, actor);
        if (actor.phase == 2) {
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
                        setAction(46, 24, actor);
                        setAction(20, 16, target);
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
                            // Column 0 of hudLayout is the horizontal speed for this actorType,
                            // and column 1 is the depth speed. Each is negated for the opposite
                            // direction.
                            setX2(actor, hudLayout[actor.actorType][0]);
                            advanceX(actor);
                        }
                        actor.facing = 0;
                    }
                } else if ((actor.inputMask & 1) != 0) {
                    CacheNode target = findGrabTarget(actor);
                    if (target != null && actor.heldActor == null) {
                        setAction(46, 24, actor);
                        setAction(20, 16, target);
                        target.statusFlags &= ~0x1c;
                        target.statusFlags |= 0x400;
                        target.actionTicks = 0;
                        actor.grabTarget = target;
                    } else {
                        if ((actor.inputMask & 0x4000) == 0 || actor.facing == 1) {
                            setX2(actor, -hudLayout[actor.actorType][0]);
                            advanceX(actor);
                        }
                        actor.facing = 1;
                    }
                } else if ((actor.inputMask & 4) != 0) {
                    CacheNode target = findGrabTarget(actor);
                    if (target != null && actor.heldActor == null) {
                        setAction(46, 24, actor);
                        setAction(20, 16, target);
                        target.statusFlags &= ~0x1c;
                        target.statusFlags |= 0x400;
                        target.actionTicks = 0;
                        actor.grabTarget = target;
                    } else {
                        setOffsetY(actor, hudLayout[actor.actorType][1]);
                        advanceZ(actor);
                    }
                } else if ((actor.inputMask & 8) != 0) {
                    CacheNode target = findGrabTarget(actor);
                    if (target != null && actor.heldActor == null) {
                        setAction(46, 24, actor);
                        setAction(20, 16, target);
                        target.statusFlags &= ~0x1c;
                        target.statusFlags |= 0x400;
                        target.actionTicks = 0;
                        actor.grabTarget = target;
                    } else {
                        setOffsetY(actor, -hudLayout[actor.actorType][1]);
                        advanceZ(actor);
                    }
                } else {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.variant == 2) {
                        actor.animState = 31;
                    } else if (actor.heldActor != null) {
                        actor.animState = 30;
                    } else {
                        actor.animState = 0;
                    }
                    actionDispatcher.setNodePage(1, actor);
                    runScript(true, actor);
                }
                // For type 0 the direction keys are handled first, and these action bits can then
                // take over in the same tick. The zeroed X and Y cancel the speed the keys just
                // set. Priority is 0x10, 0x20, 0x400, 0x800, 0x40, 0x1000, then 0x80, and only the
                // first match acts. Each break leaves only the switch, so the calls after it still
                // run.
                if ((actor.inputMask & 0x10) != 0) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.heldActor != null) {
                        switch (actor.variant) {
                            case 0:
                                actor.animState = 25;
                                actionDispatcher.setNodePage(35, actor);
                                runScript(true, actor);
                                break;
                            case 1:
                                actor.animState = 26;
                                actionDispatcher.setNodePage(35, actor);
                                runScript(true, actor);
                                break;
                            case 2:
                                actor.animState = 29;
                                actionDispatcher.setNodePage(35, actor);
                                runScript(true, actor);
                                break;
                            case 3:
                                actor.animState = 33;
                                actionDispatcher.setNodePage(35, actor);
                                runScript(true, actor);
                                break;
                            default:
                                break;
                        }
                        // Leaves the outer switch, so an actor that is holding something never
                        // starts a pickup or lunge from 0x10.
                        break;
                    }
                    CacheNode other = findTouchedActor(actor);
                    if (other != null) {
                        actor.heldActor = other;
                        if (other.variant == 2) {
                            actor.animState = 28;
                        } else {
                            actor.animState = 24;
                        }
                        actionDispatcher.setNodePage(34, actor);
                        // variant follows the held actor's variant for as long as the hold lasts.
                        // -1 is written when the hold ends.
                        actor.variant = actor.heldActor.variant;
                        actor.heldActor.statusFlags |= 0x100;
                        runScript(true, actor);
                        break;
                    }
                    if (hasNearbyFoe(actor)) {
                        if (actor.facing != 0) {
                            // Offsets are scaled by 65536: 10 * 65536 is 10 units and 163840 is
                            // 2.5. Both signs flip with facing.
                            setPosition(actor, -10 * 65536, 163840);
                        } else {
                            setPosition(actor, 10 * 65536, -163840);
                        }
                        actor.animState = 38;
                        actionDispatcher.setNodePage(7, actor);
                        runScript(true, actor);
                    } else if ((actor.statusFlags & 1) != 0) {
                        actor.animState = 4;
                        actionDispatcher.setNodePage(3, actor);
                        runScript(true, actor);
                    } else {
                        actor.animState = 3;
                        actionDispatcher.setNodePage(3, actor);
                        runScript(true, actor);
                    }
                    break;
                }
                if ((actor.inputMask & 0x20) != 0) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.heldActor == null && hasNearbyFoe(actor)) {
                        actor.animState = 41;
                        actionDispatcher.setNodePage(4, actor);
                        runScript(true, actor);
                        break;
                    }
                    if (actor.variant != 2) {
                        actor.animState = 5;
                        actionDispatcher.setNodePage(4, actor);
                        runScript(true, actor);
                    }
                    break;
                }
                if ((actor.inputMask & 0x400) != 0 && actor.variant != 2) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.heldActor != null) {
                        // Dropping resets the held actor's orders. Its timer starts at 6 for
                        // variant 3 and at 0 otherwise, before page 43 runs on it.
                        actor.heldActor.orders = 0;
                        if (actor.variant == 3) {
                            actor.heldActor.timer = 6;
                        } else {
                            actor.heldActor.timer = 0;
                        }
                        if (actor.facing != 0) {
                            // 262144 is 4.0 in the same scale, which pushes the dropped actor
                            // toward the facing side. The offset below is -6.0 and 8.0 (-393216
                            // and 524288).
                            setX2(actor.heldActor, -262144);
                        } else {
                            setX2(actor.heldActor, 262144);
                        }
                        setOffset(actor.heldActor, -393216, 524288);
                        actionDispatcher.setNodePage(43, actor.heldActor);
                        actor.heldActor = null;
                        // The hold and variant are cleared together, so later tests on heldActor
                        // == null and variant != 2 agree.
                        actor.variant = -1;
                    }
                    actor.animState = 35;
                    actionDispatcher.setNodePage(5, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x800) != 0 && actor.variant != 2) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 9;
                    actionDispatcher.setNodePage(6, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x40) != 0 && actor.heldActor == null) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 40;
                    actionDispatcher.setNodePage(8, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x1000) != 0) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.variant == 1) {
                        actor.animState = 27;
                        actionDispatcher.setNodePage(35, actor);
                        runScript(true, actor);
                        break;
                    }
                    if (actor.heldActor == null) {
                        actor.animState = 42;
                        actionDispatcher.setNodePage(8, actor);
                        runScript(true, actor);
                    }
                    break;
                }
                // Columns 2 to 4 of hudLayout feed the box, and column 3 is mirrored by facing.
                // The advance calls apply it on the same tick.
                if ((actor.inputMask & 0x80) != 0 && actor.variant != 2) {
                    if (actor.facing != 0) {
                        setBox6(actor, -hudLayout[actor.actorType][3], hudLayout[actor.actorType][2], 0, 0,
                                hudLayout[actor.actorType][4], 0);
                    } else {
                        setBox6(actor, hudLayout[actor.actorType][3], hudLayout[actor.actorType][2], 0, 0,
                                hudLayout[actor.actorType][4], 0);
                    }
                    actor.animState = 6;
                    actionDispatcher.setNodePage(9, actor);
                    runScript(true, actor);
                    advanceX(actor);
                    advanceY(actor);
                }
                break;
            // Type 1 tests the action bits before the direction keys, so an action press stops
            // movement on that tick instead of following it.
            case 1:
                if ((actor.inputMask & 0x10) != 0) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.heldActor != null) {
                        switch (actor.variant) {
                            case 0:
                                actor.animState = 25;
                                actionDispatcher.setNodePage(35, actor);
                                runScript(true, actor);
                                break;
                            case 1:
                                actor.animState = 26;
                                actionDispatcher.setNodePage(35, actor);
                                runScript(true, actor);
                                break;
                            case 2:
                                actor.animState = 29;
                                actionDispatcher.setNodePage(35, actor);
                                runScript(true, actor);
                                break;
                            case 3:
                                actor.animState = 33;
                                actionDispatcher.setNodePage(35, actor);
                                runScript(true, actor);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    CacheNode other = findTouchedActor(actor);
                    if (other != null) {
                        actor.heldActor = other;
                        if (other.variant == 2) {
                            actor.animState = 28;
                        } else {
                            actor.animState = 24;
                        }
                        actionDispatcher.setNodePage(34, actor);
                        actor.variant = actor.heldActor.variant;
                        actor.heldActor.statusFlags |= 0x100;
                        runScript(true, actor);
                        break;
                    }
                    if ((actor.statusFlags & 1) != 0) {
                        actor.animState = 4;
                        actionDispatcher.setNodePage(3, actor);
                        runScript(true, actor);
                        break;
                    }
                    actor.animState = 3;
                    actionDispatcher.setNodePage(3, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x20) != 0 && actor.variant != 2) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 5;
                    actionDispatcher.setNodePage(4, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x800) != 0 && actor.variant != 2) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 9;
                    actionDispatcher.setNodePage(6, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x1000) != 0 && actor.variant == 1) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 27;
                    actionDispatcher.setNodePage(35, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x80) != 0 && actor.variant != 2) {
                    if (actor.facing != 0) {
                        setBox6(actor, -hudLayout[actor.actorType][3], hudLayout[actor.actorType][2], 0, 0,
                                hudLayout[actor.actorType][4], 0);
                    } else {
                        setBox6(actor, hudLayout[actor.actorType][3], hudLayout[actor.actorType][2], 0, 0,
                                hudLayout[actor.actorType][4], 0);
                    }
                    actor.animState = 6;
                    actionDispatcher.setNodePage(9, actor);
                    runScript(true, actor);
                    advanceX(actor);
                    advanceY(actor);
                    break;
                }
                if ((actor.inputMask & 2) != 0) {
                    actor.facing = 0;
                    setX2(actor, hudLayout[actor.actorType][0]);
                    advanceX(actor);
                    break;
                }
                if ((actor.inputMask & 1) != 0) {
                    actor.facing = 1;
                    setX2(actor, -hudLayout[actor.actorType][0]);
                    advanceX(actor);
                    break;
                }
                if ((actor.inputMask & 4) != 0) {
                    setOffsetY(actor, hudLayout[actor.actorType][1]);
                    advanceZ(actor);
                    break;
                }
                if ((actor.inputMask & 8) != 0) {
                    setOffsetY(actor, -hudLayout[actor.actorType][1]);
                    advanceZ(actor);
                    break;
                }
                setX2(actor, 0);
                setOffsetY(actor, 0);
                if (actor.variant == 2) {
                    actor.animState = 31;
                } else if (actor.heldActor != null) {
                    actor.animState = 30;
                } else {
                    actor.animState = 0;
                }
                actionDispatcher.setNodePage(1, actor);
                runScript(true, actor);
                break;
            // Types 2, 4 and 5 share one handler. They test heldActor instead of variant, and a
            // pickup always uses animState 28.
            case 2:
            case 4:
            case 5:
                if ((actor.inputMask & 0x10) != 0) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.heldActor != null) {
                        actor.animState = 29;
                        actionDispatcher.setNodePage(35, actor);
                        runScript(true, actor);
                        break;
                    }
                    CacheNode other = findTouchedActor(actor);
                    if (other != null) {
                        actor.heldActor = other;
                        actor.animState = 28;
                        actionDispatcher.setNodePage(34, actor);
                        actor.variant = actor.heldActor.variant;
                        actor.heldActor.statusFlags |= 0x100;
                        runScript(true, actor);
                        break;
                    }
                    if ((actor.statusFlags & 1) != 0) {
                        actor.animState = 4;
                        actionDispatcher.setNodePage(3, actor);
                        runScript(true, actor);
                        break;
                    }
                    actor.animState = 3;
                    actionDispatcher.setNodePage(3, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x20) != 0 && actor.heldActor == null) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 5;
                    actionDispatcher.setNodePage(4, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x800) != 0 && actor.heldActor == null) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 9;
                    actionDispatcher.setNodePage(6, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x1000) != 0 && actor.heldActor == null) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    // Type 4 gets the same lunge offset as the player's attack and uses page 29.
                    // The other types use page 8 without moving.
                    if (actor.actorType == 4) {
                        actor.animState = 34;
                        if (actor.facing != 0) {
                            setPosition(actor, -10 * 65536, 163840);
                        } else {
                            setPosition(actor, 10 * 65536, -163840);
                        }
                        actionDispatcher.setNodePage(29, actor);
                        runScript(true, actor);
                        break;
                    }
                    actor.animState = 34;
                    actionDispatcher.setNodePage(8, actor);
                    runScript(true, actor);
                    break;
                }
                // Needs canGrabPlayer. Both the grabber and the player restart actionTicks at zero
                // so their paired actions stay in step. Type 2 places the player 14 ahead with a
                // motion of 10.0 and -22.0 (655360 and -1441792). Type 4 places it 18 ahead and 15
                // up with no motion.
                if ((actor.inputMask & 0x40) != 0 && actor.heldActor == null && canGrabPlayer(actor)) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.actorType == 2) {
                        setAction(35, 30, actor);
                        setAction(21, 17, playerActor);
                        actor.statusFlags &= ~0x1c;
                        actor.actionTicks = 0;
                        playerActor.statusFlags &= ~0x1c;
                        playerActor.statusFlags |= 0x400;
                        playerActor.actionTicks = 0;
                        actor.grabTarget = playerActor;
                        if (actor.facing != 0) {
                            setX(actor.grabTarget, actor.posX - 14);
                            setY(actor.grabTarget, actor.posY);
                            setZFixed(actor.grabTarget, actor.posZ + 1);
                            // The player is turned to face the grabber. A grabber facing 1 puts
                            // the player on its left, facing 0.
                            playerActor.facing = 0;
                            setMotion(actor.grabTarget, 655360, -1441792, 0, 0, 524288);
                        } else {
                            setX(actor.grabTarget, actor.posX + 14);
                            setY(actor.grabTarget, actor.posY);
                            setZFixed(actor.grabTarget, actor.posZ + 1);
                            playerActor.facing = 1;
                            setMotion(actor.grabTarget, -655360, -1441792, 0, 0, 524288);
                        }
                        // Clears orders bit 8 on the grabber. For type 5 this branch only zeroes
                        // motion.
                        actor.orders &= ~8;
                        break;
                    }
                    if (actor.actorType == 4) {
                        setAction(35, 31, actor);
                        setAction(22, 18, playerActor);
                        actor.statusFlags &= ~0x1c;
                        actor.actionTicks = 0;
                        playerActor.statusFlags &= ~0x1c;
                        playerActor.statusFlags |= 0x400;
                        playerActor.actionTicks = 0;
                        actor.grabTarget = playerActor;
                        if (actor.facing != 0) {
                            setX(actor.grabTarget, actor.posX - 18);
                            setY(actor.grabTarget, actor.posY - 15);
                            setZFixed(actor.grabTarget, actor.posZ + 1);
                            playerActor.facing = 0;
                        } else {
                            setX(actor.grabTarget, actor.posX + 18);
                            setY(actor.grabTarget, actor.posY - 15);
                            setZFixed(actor.grabTarget, actor.posZ + 1);
                            playerActor.facing = 1;
                        }
                        actor.orders &= ~8;
                    }
                    break;
                }
                if ((actor.inputMask & 2) != 0) {
                    actor.facing = 0;
                    setX2(actor, hudLayout[actor.actorType][0]);
                    advanceX(actor);
                    break;
                }
                if ((actor.inputMask & 1) != 0) {
                    actor.facing = 1;
                    setX2(actor, -hudLayout[actor.actorType][0]);
                    advanceX(actor);
                    break;
                }
                if ((actor.inputMask & 4) != 0) {
                    setOffsetY(actor, hudLayout[actor.actorType][1]);
                    advanceZ(actor);
                    break;
                }
                if ((actor.inputMask & 8) != 0) {
                    setOffsetY(actor, -hudLayout[actor.actorType][1]);
                    advanceZ(actor);
                    break;
                }
                setX2(actor, 0);
                setOffsetY(actor, 0);
                // For these types the held pose 31 depends only on holding something, not on
                // variant.
                if (actor.heldActor == null) {
                    actor.animState = 0;
                } else {
                    actor.animState = 31;
                }
                actionDispatcher.setNodePage(1, actor);
                runScript(true, actor);
                break;
            case 3:
                if ((actor.inputMask & 0x10) != 0) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    if (actor.heldActor != null) {
                        actor.animState = 33;
                        actionDispatcher.setNodePage(35, actor);
                        runScript(true, actor);
                        break;
                    }
                    CacheNode other = findTouchedActor(actor);
                    if (other != null) {
                        actor.heldActor = other;
                        actor.animState = 24;
                        actionDispatcher.setNodePage(34, actor);
                        actor.variant = actor.heldActor.variant;
                        actor.heldActor.statusFlags |= 0x100;
                        runScript(true, actor);
                        break;
                    }
                    if ((actor.statusFlags & 1) != 0) {
                        actor.animState = 4;
                        actionDispatcher.setNodePage(3, actor);
                        runScript(true, actor);
                        break;
                    }
                    actor.animState = 3;
                    actionDispatcher.setNodePage(3, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x20) != 0) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 5;
                    actionDispatcher.setNodePage(4, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 0x800) != 0) {
                    setX2(actor, 0);
                    setOffsetY(actor, 0);
                    actor.animState = 9;
                    actionDispatcher.setNodePage(6, actor);
                    runScript(true, actor);
                    break;
                }
                if ((actor.inputMask & 2) != 0) {
                    actor.facing = 0;
                    setX2(actor, hudLayout[actor.actorType][0]);
                    advanceX(actor);
                    break;
                }
                if ((actor.inputMask & 1) != 0) {
                    actor.facing = 1;
                    setX2(actor, -hudLayout[actor.actorType][0]);
                    advanceX(actor);
                    break;
                }
                if ((actor.inputMask & 4) != 0) {
                    setOffsetY(actor, hudLayout[actor.actorType][1]);
                    advanceZ(actor);
                    break;
                }
                if ((actor.inputMask & 8) != 0) {
                    setOffsetY(actor, -hudLayout[actor.actorType][1]);
                    advanceZ(actor);
                    break;
                }
                setX2(actor, 0);
                setOffsetY(actor, 0);
                if (actor.heldActor != null) {
                    actor.animState = 30;
                } else {
                    actor.animState = 0;
                }
                actionDispatcher.setNodePage(1, actor);
                runScript(true, actor);
                break;
            default:
                break;
        }
        // Always runs after the switch, whichever branch exited it. Unlike the action handlers,
        // this one does not call queueHit.
        enterFallState(actor);
        addSprite(2, actor);
        queueDeath(actor);
        return 0;
    }

    /**
     * Per-tick handler while an action is running. A 0x10 press is buffered and chains into the
     * next attack when the action ends.
     */
    private static int updateHeldInput(CacheNode actor) {
        runScript(true, actor);
        if (actor.phase == 2) {
            updateSpriteAi(actor);
        }
        // orders bit 1 marks the end of the current action. Status bit 1 flips on each end, so
        // chained 0x10 presses alternate between animState 3 and 4.
        if ((actor.orders & 1) != 0) {
            actor.statusFlags ^= 1;
            if ((actor.bufferedInput & 1) != 0) {
                switch (actor.actorType) {
                    case 0:
                        if (hasNearbyFoe(actor)) {
                            if (actor.facing != 0) {
                                // The same lunge as in the free state but shorter: 8.0 and 2.0
                                // units (131072 = 2 * 65536).
                                setPosition(actor, -8 * 65536, 131072);
                            } else {
                                setPosition(actor, 8 * 65536, -131072);
                            }
                            actor.animState = 38;
                            actionDispatcher.setNodePage(7, actor);
                            runScript(true, actor);
                        } else if ((actor.statusFlags & 1) != 0) {
                            actor.animState = 4;
                            actionDispatcher.setNodePage(3, actor);
                            runScript(true, actor);
                        } else {
                            actor.animState = 3;
                            actionDispatcher.setNodePage(3, actor);
                            runScript(true, actor);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if ((actor.statusFlags & 1) != 0) {
                            actor.animState = 4;
                            actionDispatcher.setNodePage(3, actor);
                            runScript(true, actor);
                        } else {
                            actor.animState = 3;
                            actionDispatcher.setNodePage(3, actor);
                            runScript(true, actor);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // With no buffered press the chain ends, the idle page is set and the action is
                // finished.
                actor.animState = 0;
                actionDispatcher.setNodePage(1, actor);
                runScript(true, actor);
                finishAction(actor);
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
        queueDeath(actor);
        queueHit(actor);
        return 0;
    }

    /**
     * Waits for the script to flag the end of the action. It then picks the idle pose from variant
     * and hold, in the same order as the free state.
     */
    private static int updateIdleState(CacheNode actor) {
        runScript(true, actor);
        if (actor.phase == 2) {
            updateSpriteAi(actor);
        }
        if ((actor.orders & 1) != 0) {
            if (actor.variant == 2) {
                actor.animState = 31;
            } else if (actor.heldActor != null) {
                actor.animState = 30;
            } else {
                actor.animState = 0;
            }
            actionDispatcher.setNodePage(1, actor);
            runScript(true, actor);
            finishAction(actor);
        }
        addSprite(2, actor);
        queueDeath(actor);
        queueHit(actor);
        return 0;
    }

    /**
     * Per-tick handler for a throw. Orders bit 0x10 releases the held actor, and bit 1 ends the
     * action.
     */
    private static int updateReleaseState(CacheNode actor) {
        CacheNode held = actor.heldActor;
        runScript(true, actor);
        advanceX(actor);
        if (actor.phase == 2) {
            updateSpriteAi(actor);
        }
        if ((actor.orders & 0x10) != 0) {
            switch (actor.variant) {
                case 0:
                case 1:
                    if (actor.facing != 0) {
                        setSpeedX(actor.heldActor, -12);
                    } else {
                        setSpeedX(actor.heldActor, 12);
                    }
                    // The thrown actor's timer is its groundY minus the base for this variant. For
                    // example, groundY 100 with a base of 30 gives a timer of 70. animationBase
                    // needs entries for variants 0 and 1.
                    held.timer = held.groundY - animationBase[actor.variant];
                    actionDispatcher.setNodePage(42, actor.heldActor);
                    break;
                case 2:
                    if (actor.facing != 0) {
                        setSpeedX(actor.heldActor, -8);
                    } else {
                        setSpeedX(actor.heldActor, 8);
                    }
                    setOffset(actor.heldActor, -8 * 65536, 5 * 65536);
                    advanceX(actor.heldActor);
                    advanceY(actor.heldActor);
                    held.timer = 0;
                    held.dropTicks = 0;
                    actionDispatcher.setNodePage(44, actor.heldActor);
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
                // Indexed as actorType, variant, frameIndex, and each row holds reach offsets in
                // the order Z, X, Y. variant must be a valid index here; -1, the value for holding
                // nothing, would throw.
                int[] offsets = animationFrames[actor.actorType][actor.variant][actor.frameIndex];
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
                setZFixed(actor.heldActor, actor.posZ - reachZ);
            }
            actor.heldActor = null;
            actor.variant = -1;
        }
        // After a throw on the same tick, heldActor is already null here, so the pose falls back
        // to 0.
        if ((actor.orders & 1) != 0) {
            setX2(actor, 0);
            if (actor.heldActor != null) {
                actor.animState = 30;
            } else {
                actor.animState = 0;
            }
            actionDispatcher.setNodePage(1, actor);
            runScript(true, actor);
            finishAction(actor);
        }
        addSprite(2, actor);
        queueDeath(actor);
        queueHit(actor);
        return 0;
    }

    /**
     * Per-tick handler for the fall state. A 0x10 press leads into an attack and 0x400 returns to
     * the idle page.
     */
    private static int updateFallState(CacheNode actor) {
        runScript(true, actor);
        advanceX(actor);
        if (actor.idleTicks == 0) {
            actor.idleOffset = 0;
        }
        if ((actor.orders & 1) != 0) {
            actor.animState = 0;
            actionDispatcher.setNodePage(1, actor);
            runScript(true, actor);
        }
        // Input is read after the end-of-action check, so a 0x10 or 0x400 press on the same tick
        // replaces the page 1 just set.
        if (actor.inputMask != 0) {
            if ((actor.inputMask & 0x10) != 0) {
                if ((actor.statusFlags & 1) != 0) {
                    actor.animState = 4;
                    actionDispatcher.setNodePage(3, actor);
                    runScript(true, actor);
                } else {
                    actor.animState = 3;
                    actionDispatcher.setNodePage(3, actor);
                    runScript(true, actor);
                }
            } else if ((actor.inputMask & 0x400) != 0) {
                actor.animState = 0;
                actionDispatcher.setNodePage(1, actor);
                runScript(true, actor);
            }
        }
        enterFallState(actor);
        addSprite(2, actor);
        queueDeath(actor);
        return 0;
    }
}
