import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static MIDlet midlet = null;

    private static byte[] buffer = new byte[68];

    public static Graphics graphics = null;
    private static int[] scratchInts;
    private long startTime = 0;

    private int state = 0;

    /**
     * Chance out of 16 per tick, chosen by settings[1].
     */
    private static final int[] attackChances = { 3, 3, 6 };
    /**
     * Used as a bit mask on the random value, not as a count.
     */
    private static final int[] colCounts = { 4, 4, 1 };
    /**
     * Chance out of 16 of starting a pass, chosen by settings[1]; row 0 never starts one.
     */
    private static final int[] cycleIndices = { 0, 1, 2 };
    public static int[] slotCounts = new int[9];
    public static Image backImage;
    public static Image backImage2;
    public static Image iconImage;
    public static Image overlayImage;
    public static int score;
    public static int levelIndex;
    public static int viewWidth;
    public static int baseY2;
    public static int cameraY;
    // index of the next row in the event table
    public static int ammo;
    public static int coinCount2;
    public static int lives;
    public static int keysHeld;
    public static int flags;
    public static int frameDelay;
    public static int cameraY2;
    public static byte controlScheme;
    public static byte laneIndex;
    public static int gravity;
    public static int cooldown;
    public static int cursorY;
    public static int cursorX;
    public static boolean soundEnabled;
    public static PageCache actionDispatcher;
    public static CacheNode playerActor;
    public static CacheNode boss;
    public static int bonusCount2;
    private static CacheNode[] deathQueue;
    public static int attackerCount;
    private static CacheNode[] attackers;
    private static int[][] cumulativeTables;
    private static int[][] eventTable;
    public static int countdown;

    public static CacheNode[] actorList;
    public static int[] actorSpeeds;
    public static int[] actorFlags;

    private static final int hudX = 0;

    // [1] selects the enemy difficulty row
    public static int[] settings;

    private static int countN = 0;
    private static int countP = 0;
    private static int boostTicks = 0;
    private static int countS = 0;
    public static int baseX;
    private static int countT = 0;
    private static int inputFlags;
    private static int actorKind;
    private static int clipY;
    public static int[][] damageTable;
    public static int[][] doorTiles;
    public static int[][] effectTable;
    public static int[][] blockTiles;
    public static int[][] attackTable;

    // chooses the enemy's next input bits from its distance to the player
    public static void updateSpriteAi(CacheNode actor) {
        CacheNode player = playerActor;
        // With stateFlags bit 32 the AI does nothing and leaves inputBits as they were.
        if ((actor.stateFlags & 32) != 0) {
            return;
        }

        int dx = player.posX - actor.posX;
        int dy = player.posZ - actor.posZ;

        // Bit 4 is a hold that keeps the previous inputBits until timer runs out. Bit 512 clears
        // them once, on the first held tick. At expiry both bits are cleared and a new choice is
        // made in the same call.
        if ((actor.stateFlags & 4) != 0) {
            if ((actor.stateFlags & 512) != 0) {
                actor.inputBits = 0;
                // -513 is the complement of 512. Likewise -193 clears bits 64 and 128, -257 clears
                // 256 and -5 clears 4.
                actor.stateFlags &= -513;
            }
            actor.timer--;
            if (actor.timer > 0) {
                return;
            }
            actor.stateFlags &= -513;
            actor.stateFlags &= -5;
        }

        // extraFlags bit 16 starts a two-tick hold with no input. It is checked again after every
        // hold, so the actor stays idle while the bit remains set.
        if ((actor.extraFlags & 16) != 0) {
            actor.stateFlags |= 4;
            actor.timer = 2;
            actor.inputBits = 0;
            return;
        }

        actor.inputBits = 0;

        // Distance bands are beyond 50 on x, then 31..50, then close. dy from -4 to 4 counts as
        // the same z line.
        if (absInt(dx) > 50) {
            actor.stateFlags &= -193;

            // The low four bits give 0..15, so the attack chance is attackChances[settings[1]] in
            // 16: 3, 3 or 6. settings[1] must be 0..2 to index these tables.
            if (actor.linked != null && dy < 5 && dy > -5 && (nextRandom() & 0xf) < attackChances[settings[1]]) {
                if (actor.linked != null) {
                    if (actor.kind == 0) {
                        actor.inputBits = 16;
                    } else if (actor.kind == 1) {
                        actor.inputBits = 4096;
                    }
                } else if (actor.spawnType == 5) {
                    actor.inputBits = 4096;
                }
            }
            if (actor.inputBits == 0) {
                if (dx > 0) {
                    // For spawnType 1, this probes 5 units ahead and compares getTileValue with
                    // baseX - posY. Otherwise the actor steps toward the player if the tile 10
                    // units ahead is 0, else it tries z + 6, then z - 6.
                    if (getTileValue(actor.posX + 5, actor.posZ, true) > baseX - actor.posY
                            && actor.spawnType == 1) {
                        actor.inputBits = 128;
                    } else if (getTileAt(actor.posX + 10, actor.posZ) == 0) {
                        actor.inputBits = 2;
                    } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                        actor.inputBits = 4;
                    } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                        actor.inputBits = 8;
                    }
                } else {
                    if (getTileValue(actor.posX - 5, actor.posZ, true) > baseX - actor.posY
                            && actor.spawnType == 1) {
                        actor.inputBits = 128;
                    } else if (getTileAt(actor.posX - 10, actor.posZ) == 0) {
                        actor.inputBits = 1;
                    } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                        actor.inputBits = 4;
                    } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                        actor.inputBits = 8;
                    }
                }
            }
        } else if (absInt(dx) > 30) {
            actor.stateFlags &= -193;
            // colCounts is a bit mask, not a threshold: 4 tests bit 2 and 1 tests bit 0 of the
            // random value.
            if (dy < 5 && dy > -5 && (nextRandom() & colCounts[settings[1]]) != 0) {
                if (actor.linked != null) {
                    if (actor.kind == 1) {
                        actor.inputBits = 4096;
                    } else {
                        actor.inputBits = 16;
                    }
                } else if (actor.spawnType == 5 || actor.spawnType == 4) {
                    actor.inputBits = 4096;
                }
            }
            if (actor.inputBits == 0) {
                if (dx > 0) {
                    if (getTileValue(actor.posX + 5, actor.posZ, true) > baseX - actor.posY
                            && actor.spawnType == 1) {
                        actor.inputBits = 128;
                    } else if (getTileAt(actor.posX + 10, actor.posZ) == 0) {
                        actor.inputBits = 2;
                    } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                        actor.inputBits = 4;
                    } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                        actor.inputBits = 8;
                    }
                } else {
                    if (getTileValue(actor.posX - 5, actor.posZ, true) > baseX - actor.posY
                            && actor.spawnType == 1) {
                        actor.inputBits = 128;
                    } else if (getTileAt(actor.posX - 10, actor.posZ) == 0) {
                        actor.inputBits = 1;
                    } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                        actor.inputBits = 4;
                    } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                        actor.inputBits = 8;
                    }
                }
            }
        } else if ((actor.stateFlags & 0x80) != 0) {
            actor.timer--;
            if (actor.timer == 0) {
                actor.stateFlags &= -193;
                actor.stateFlags |= 256;
                actor.timer = 10;
            } else if (getTileAt(actor.posX + 10, actor.posZ) == 0 && actor.timer < 8) {
                actor.inputBits = 2;
            } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.inputBits = 4;
            } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.inputBits = 8;
            }
        } else if ((actor.stateFlags & 0x40) != 0) {
            actor.timer--;
            if (actor.timer == 0) {
                actor.stateFlags &= -193;
                actor.stateFlags |= 256;
                actor.timer = 10;
            } else if (getTileAt(actor.posX - 10, actor.posZ) == 0 && actor.timer < 8) {
                actor.inputBits = 1;
            } else if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.inputBits = 4;
            } else if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.inputBits = 8;
            }
        } else if (dy > 5) {
            if ((actor.stateFlags & 0x100) != 0) {
                actor.timer--;
                if (actor.timer == 0) {
                    actor.stateFlags &= -257;
                }
            } else {
                // With settings[1] at 0, cycleIndices gives 0 and the comparison is never true, so
                // that row never starts a pass.
                if ((nextRandom() & 0xf) < cycleIndices[settings[1]]) {
                    if (dx > 0) {
                        actor.stateFlags |= 0x80;
                    } else {
                        actor.stateFlags |= 0x40;
                    }
                    actor.timer = 8;
                    // Starting a pass returns with inputBits 0, so the actor stands still for that
                    // tick.
                    return;
                }
            }
            if (getTileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.inputBits = 4;
            } else if (getTileAt(actor.posX + 10, actor.posZ) == 0 && dx > 0) {
                actor.inputBits = 2;
            } else if (getTileAt(actor.posX - 10, actor.posZ) == 0 && dx < 0) {
                actor.inputBits = 1;
            }
        } else if (dy < -5) {
            if ((actor.stateFlags & 0x100) != 0) {
                actor.timer--;
                if (actor.timer == 0) {
                    actor.stateFlags &= -257;
                }
            } else if ((nextRandom() & 0xf) < cycleIndices[settings[1]]) {
                if (dx > 0) {
                    actor.stateFlags |= 0x80;
                } else {
                    actor.stateFlags |= 0x40;
                }
                actor.timer = 8;
                return;
            }
            if (getTileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.inputBits = 8;
            } else if (getTileAt(actor.posX + 10, actor.posZ) == 0 && dx > 0) {
                actor.inputBits = 2;
            } else if (getTileAt(actor.posX - 10, actor.posZ) == 0 && dx < 0) {
                actor.inputBits = 1;
            }
        } else {
            if (dx < 0) {
                actor.facing = 1;
            } else {
                actor.facing = 0;
            }

            // While the player's frame is 14..18 or 34, the close-range enemy picks no input; it
            // can only start a pass.
            if ((player.frame >= 14 && player.frame <= 18) || player.frame == 34) {
                if ((actor.stateFlags & 0x100) != 0) {
                    actor.timer--;
                    if (actor.timer <= 0) {
                        actor.stateFlags &= -257;
                    }
                } else if ((nextRandom() & 0xf) < cycleIndices[settings[1]]) {
                    if (dx > 0) {
                        actor.stateFlags |= 0x80;
                    } else {
                        actor.stateFlags |= 0x40;
                    }
                    actor.timer = 10;
                }
            } else {
                // Values 3, 4, 7 and 13 match no case and leave inputBits 0, so 4 of the 16 values
                // mean an idle tick.
                switch (nextRandom() & 0xf) {
                    case 0:
                    case 1:
                    case 2:
                        actor.inputBits = 48;
                        break;
                    case 5:
                    case 6:
                        actor.inputBits = 32;
                        break;
                    case 8:
                    case 9:
                        if (actor.spawnType == 2 || actor.spawnType == 4 || actor.spawnType == 5) {
                            actor.inputBits = 4096;
                        } else if (actor.spawnType == 3 || settings[1] == 0) {
                            actor.inputBits = 16;
                        } else {
                            actor.inputBits = 128;
                        }
                        break;
                    case 10:
                    case 11:
                        if (actor.spawnType == 2 || actor.spawnType == 4) {
                            actor.inputBits = 64;
                        } else if (actor.spawnType == 5) {
                            actor.inputBits = 4096;
                        }
                        break;
                    case 12:
                        actor.inputBits = 2048;
                        break;
                    case 14:
                    case 15:
                        if ((actor.stateFlags & 256) != 0) {
                            actor.timer--;
                            if (actor.timer == 0) {
                                actor.stateFlags &= -257;
                            }
                        } else if ((nextRandom() & 0xf) < cycleIndices[settings[1]]) {
                            if (dx > 0) {
                                actor.stateFlags |= 0x80;
                            } else {
                                actor.stateFlags |= 0x40;
                            }
                            actor.timer = 10;
                        }
                        break;
                }
            }
        }
    }

    public static void restoreSprites() {
        // Only the first countdown entries of actorList, actorFlags and actorSpeeds are read, so
        // all three need at least that many. The frame is written before setNodePage and
        // runScript, so the script starts from the saved frame.
        for (int index = 0; index < countdown; index++) {
            actorList[index].frame = actorFlags[index];
            actionDispatcher.setNodePage(actorSpeeds[index], actorList[index]);
            runScript(true, actorList[index]);
        }
    }

    // tests every attack box against every hurt box and applies the hits
    public static void resolveCollisions() {
        Object unused1 = null;
        Object unused2 = null;

        for (int attackerIndex = 0; attackerIndex < attackerCount; attackerIndex++) {
            CacheNode attacker = attackers[attackerIndex];

            for (int deathIndex = 0; deathIndex < bonusCount2; deathIndex++) {
                CacheNode victim = deathQueue[deathIndex];

                // Same-group actors only hit each other when the attacker has collisionFlags bit
                // 2. Self-hits are excluded, and hitBy stops one attacker hitting the same victim
                // again until another attacker hits it.
                if (attacker.group != victim.group || (attacker.collisionFlags & 2) != 0) {
                    if (attacker != victim && victim.hitBy != attacker) {
                        // Victim collisionFlags bit 128 blocks every attacker that lacks bit 64.
                        if ((victim.collisionFlags & 128) == 0 || (attacker.collisionFlags & 64) != 0) {
                            int aLeft;
                            if (attacker.facing != 0) {
                                // Facing != 0 mirrors the box about posX. With posX 100, leftReach
                                // 10 and rightReach 20, the box spans 110..130 facing 0 and 70..90
                                // otherwise; rightReach is the width, not an edge offset.
                                aLeft = attacker.posX - attacker.leftReach - attacker.rightReach;
                            } else {
                                aLeft = attacker.posX + attacker.leftReach;
                            }
                            int aRight = aLeft + attacker.rightReach;
                            int vLeft;
                            if (victim.facing != 0) {
                                vLeft = victim.posX - victim.leftSpan - victim.rightSpan;
                            } else {
                                vLeft = victim.posX + victim.leftSpan;
                            }
                            int vRight = vLeft + victim.rightSpan;

                            int aTop = attacker.posY + attacker.topReach;
                            int aBottom = aTop + attacker.bottomReach;
                            int vTop = victim.posY + victim.topSpan;
                            int vBottom = vTop + victim.bottomSpan;

                            int aBack = attacker.posZ + attacker.backReach;
                            int aFront = aBack + attacker.frontReach;
                            int vBack = victim.posZ + victim.backSpan;
                            int vFront = vBack + victim.frontSpan;

                            // Edges that only touch still count as a hit, because the tests use >
                            // rather than >=.
                            if (aLeft > vRight || vLeft > aRight || aBack > vFront || vBack > aFront
                                    || aTop > vBottom || vTop > aBottom) {
                                continue;
                            }

                            // This overwrites the attacker's own blockIndex, so later victims of
                            // the same attacker also use row 5 of blockTiles.
                            if (playerActor == victim && (boss.actionFlags & 2) != 0) {
                                attacker.blockIndex = 5;
                            } else if (victim.frame == 12
                                    && (attacker.blockIndex == 1 || attacker.blockIndex == 2 || attacker.blockIndex == 3)) {
                                attacker.blockIndex = 5;
                            }
                            // Bit 2 of boss.actionFlags is cleared on any hit that lands, whoever
                            // the victim is.
                            boss.actionFlags &= -3;

                            if (victim.linked != null) {
                                if (victim.kind == 2) {
                                    if (victim.facing != 0) {
                                        setVelocityX(victim.linked, -8);
                                    } else {
                                        setVelocityX(victim.linked, 8);
                                    }
                                    // Offsets are 16.16 fixed point, as fixedX = posX << 16 below
                                    // shows: 327680 is 5.0, -524288 is -8.0 and 65536 is 1.0.
                                    setOffset(victim.linked, -524288, 327680);
                                    victim.linked.timer = 0;
                                    victim.linked.data = 0;
                                    actionDispatcher.setNodePage(44, victim.linked);
                                    victim.linked.frame = 0;
                                } else {
                                    victim.linked.collisionFlags = 0;
                                    if (victim.kind == 3) {
                                        victim.linked.timer = 6;
                                    } else {
                                        victim.linked.timer = 0;
                                    }
                                    if (victim.facing != 0) {
                                        setX2(victim.linked, -262144);
                                    } else {
                                        setX2(victim.linked, 262144);
                                    }
                                    setOffset(victim.linked, -393216, 524288);
                                    actionDispatcher.setNodePage(43, victim.linked);
                                }
                                // Both links are cleared, so the linked actor is released only
                                // once per hit victim.
                                victim.linked = null;
                                victim.kind = -1;
                            }

                            int animA;
                            int animB;
                            // When the victim's posY is less than its floor level, columns 2 and 3
                            // of the blockTiles row are used; otherwise columns 0 and 1.
                            if (victim.posY < getFloorLevel(victim)) {
                                animA = blockTiles[attacker.blockIndex][2];
                                animB = blockTiles[attacker.blockIndex][3];
                            } else {
                                animA = blockTiles[attacker.blockIndex][0];
                                animB = blockTiles[attacker.blockIndex][1];
                            }
                            int animC = blockTiles[attacker.blockIndex][4];

                            // For spawnType 0 victims whose facing differs from the attacker's,
                            // reactions 1 and 2 become reaction 9 with a frame picked from the
                            // victim's current frame 35, 36 or 37.
                            if (victim.spawnType == 0 && victim.facing != attacker.facing) {
                                switch (victim.frame) {
                                    case 35:
                                        if (animA == 1) {
                                            animA = 9;
                                            animB = 36;
                                        } else if (animA == 2) {
                                            animA = 9;
                                            animB = 37;
                                        }
                                        break;
                                    case 36:
                                    case 37:
                                        if (animA == 1 || animA == 2) {
                                            animA = 9;
                                            animB = 35;
                                        }
                                        break;
                                }
                            }

                            if (victim.attached != null) {
                                if ((victim.attached.extraFlags & 1024) != 0) {
                                    victim.attached.frame = 9;
                                    actionDispatcher.setNodePage(6, victim.attached);
                                    runScript(true, victim.attached);
                                }
                                // -1053 is the complement of 1052, clearing bits 4, 8, 16 and 1024
                                // on the released actor.
                                victim.attached.extraFlags &= -1053;
                                victim.attached = null;
                            }
                            // Bit 16 is always cleared on a hit. Bits 4 and 8 and holdTimer
                            // survive only for reaction 1, which sets them again below.
                            victim.extraFlags &= -17;
                            if (animA != 1) {
                                victim.extraFlags &= -13;
                                victim.holdTimer = 0;
                            }

                            switch (animA) {
                                case 1:
                                    if (attacker.frame == 3) {
                                        victim.extraFlags |= 4;
                                    } else if (attacker.frame == 4) {
                                        victim.extraFlags |= 8;
                                    }
                                    victim.holdTimer = 10;
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(12, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setPosition(victim, -65536, 16384);
                                    } else {
                                        setPosition(victim, 65536, -16384);
                                    }
                                    break;
                                case 2:
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(13, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setPosition(victim, -131072, 65536);
                                    } else {
                                        setPosition(victim, 131072, -65536);
                                    }
                                    break;
                                case 3:
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(14, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setBox5(victim, -196608, -2359296, 0, 0, 1048576);
                                    } else {
                                        setBox5(victim, 196608, -2359296, 0, 0, 1048576);
                                    }
                                    break;
                                case 4:
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(14, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setBox5(victim, -655360, -1572864, 0, 0, 983040);
                                    } else {
                                        setBox5(victim, 655360, -1572864, 0, 0, 983040);
                                    }
                                    break;
                                case 5:
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(14, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setBox5(victim, -655360, -1441792, 0, 0, 983040);
                                    } else {
                                        setBox5(victim, 655360, -1441792, 0, 0, 983040);
                                    }
                                    break;
                                case 6:
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(14, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setBox5(victim, -524288, -2621440, 0, 0, 1048576);
                                    } else {
                                        setBox5(victim, 524288, -2621440, 0, 0, 1048576);
                                    }
                                    break;
                                case 7:
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(14, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setBox5(victim, -196608, -2621440, 0, 0, 1048576);
                                    } else {
                                        setBox5(victim, 196608, -2621440, 0, 0, 1048576);
                                    }
                                    break;
                                case 8:
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(15, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setBox5(victim, -262144, -393216, 0, 0, 655360);
                                    } else {
                                        setBox5(victim, 262144, -393216, 0, 0, 655360);
                                    }
                                    break;
                                case 9:
                                    victim.frame = animB;
                                    actionDispatcher.setNodePage(5, victim);
                                    runScript(true, victim);
                                    if (attacker.facing != 0) {
                                        setPosition(victim, -65536, 32768);
                                    } else {
                                        setPosition(victim, 65536, -32768);
                                    }
                                    break;
                            }

                            // Reaction 9 deals no damage, yet still records hitBy and spawns the
                            // hit effect below.
                            if (animA != 9) {
                                victim.previousEnergy = victim.energy;
                                if (attacker != playerActor && (attacker.extraFlags & 512) == 0) {
                                    // The product is taken before the shift, so damage is attack
                                    // value times multiplier divided by 16, rounded down. Attack
                                    // 20 with multiplier 8 removes 10. Enemy attackers use the
                                    // even row 2 * controlScheme of damageTable.
                                    victim.energy -= attackTable[attacker.attackIndex][0]
                                            * damageTable[controlScheme << 1][laneIndex]
                                            >> 4;
                                    cooldown = 0;
                                } else {
                                    cameraY2 += attackTable[attacker.attackIndex][1];
                                    // Hits by the player, or by an actor with extraFlags bit 512,
                                    // use the odd row 2 * controlScheme + 1 instead. They also add
                                    // to cameraY2, bump gravity and set cooldown to 10.
                                    victim.energy -= attackTable[attacker.attackIndex][0]
                                            * damageTable[1 + (controlScheme << 1)][laneIndex]
                                            >> 4;
                                    gravity++;
                                    cooldown = 10;
                                }
                                if (victim.energy < 0) {
                                    victim.energy = 0;
                                }
                                // After the clamp, previousEnergy holds the energy actually lost,
                                // not the raw damage. Energy 15 hit for 20 ends at 0 with
                                // previousEnergy 15.
                                victim.previousEnergy -= victim.energy;
                            }

                            victim.hitBy = attacker;
                            victim.lastFrame = attacker.frame;

                            // A null from acquire only skips the effect; the hit itself is already
                            // applied.
                            CacheNode spawned = actionDispatcher.acquire(38, 5);
                            if (spawned != null) {
                                spawned.spawnMark = 0;
                                spawned.frame = 0;
                                // The effect is centred on the victim's box: half its width in
                                // from vLeft, half its height down from vTop.
                                spawned.posX = vLeft + (victim.rightSpan >> 1);
                                spawned.posY = vTop + (victim.bottomSpan >> 1);
                                spawned.posZ = victim.posZ;
                                spawned.fixedX = spawned.posX << 16;
                                spawned.fixedY = spawned.posY << 16;
                                spawned.angle = victim.angle;
                                spawned.linkIndex = -1;
                                spawned.group = 3;
                                spawned.energy = 10;
                                spawned.spawnType = 7;
                            }

                            if (attacker.group == 2 && attacker.kind == 0) {
                                actionDispatcher.markDirty(attacker);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void spawnFromTable(CacheNode actor) {
        // Only the low 16 bits of data select the effectTable row; the higher bits are ignored
        // here.
        int index = actor.data & 0xffff;
        spawnSprite(effectTable[index][0],
                effectTable[index][1], effectTable[index][2], effectTable[index][3], effectTable[index][4]);
    }

    // spawns the actor, item or setting change described by one table row
    private static void spawnSprite(int kind, int posX, int posZ, int spawnFlags, int data) {
        // Flag 8 acts for every kind, before anything is spawned. The music restarts only when
        // cursorY is 1.
        if ((spawnFlags & 8) != 0) {
            cursorX = data;
            if (cursorY == 1) {
                releaseMusic();
                requestMusic(data, true);
            }
        }
        // kind >= 0 indexes doorTiles. Column 0 becomes spawnType, column 1 the starting energy,
        // and column 2 the kind code, negative for none.
        if (kind >= 0) {
            int typeId = doorTiles[kind][0];
            int speed = doorTiles[kind][1];
            int kindCode = doorTiles[kind][2];

            if (typeId == 8) {
                CacheNode actor = actionDispatcher.acquire(41, 4);
                actor.spawnMark = 0;
                setX(actor, posX);
                setZ(actor, posZ);
                snapToTerrain(actor);
                actor.frame = -1;
                actor.linkIndex = -1;
                actor.kind = kindCode;
                actor.group = 2;
                actor.spawnType = 8;
            } else {
                CacheNode actor = actionDispatcher.acquire(1, 2);
                actor.spawnMark = 0;
                if (kindCode == 2) {
                    actor.frame = 31;
                } else {
                    actor.frame = 0;
                }
                setX(actor, posX);
                setZ(actor, posZ);
                // Flag 16 places the actor at baseX - 200 instead of snapping it to the terrain.
                if ((spawnFlags & 16) != 0) {
                    setY(actor, baseX - 200);
                } else {
                    snapToTerrain(actor);
                }
                actor.linkIndex = -1;
                // Flag 2 takes precedence over flag 4 when both are set.
                if ((spawnFlags & 2) != 0) {
                    actor.stateFlags = 8;
                    actor.data = data;
                } else if ((spawnFlags & 4) != 0) {
                    actor.stateFlags = 16;
                    CacheNode child = actionDispatcher.acquire(40, 5);
                    if (child != null) {
                        child.spawnMark = 0;
                        child.frame = 2;
                        setPositionFixed(child,
                                actor.fixedX, actor.fixedY, actor.angle);
                        child.linkIndex = -1;
                        child.group = 3;
                        child.attached = actor;
                        child.spawnType = 7;
                    }
                } else {
                    actor.stateFlags = 0;
                }
                actor.facing = 0;
                actor.group = 1;
                actor.inputBits = 0;
                actor.hitBy = null;
                actor.energy = speed;
                actor.previousEnergy = 0;
                actor.spawnType = typeId;
                // A non-negative kind code gives the actor a linked spawnType 8 companion sharing
                // that code. resolveCollisions detaches it when the actor is hit.
                if (kindCode >= 0) {
                    CacheNode child = actionDispatcher.acquire(41, 4);
                    child.spawnMark = 0;
                    child.frame = -1;
                    child.linkIndex = -1;
                    child.extraFlags = 256;
                    child.kind = kindCode;
                    child.group = 2;
                    child.spawnType = 8;
                    actor.linked = child;
                    actor.kind = kindCode;
                }
            }
        } else if (kind == -1) {
            coinCount2 = posX;
            lives = spawnFlags;
            keysHeld = data;
        } else if (kind == -3) {
            CacheNode actor = actionDispatcher.acquire(46, 2);
            actor.spawnMark = 0;
            actor.frame = 1;
            setX(actor, posX);
            setZ(actor, posZ);
            setY(actor, baseX);
            actor.linkIndex = -1;
            actor.group = 3;
            actor.spawnType = 6;
        } else if (kind == -4) {
            CacheNode actor = actionDispatcher.acquire(47, 2);
            actor.spawnMark = 0;
            actor.frame = 3;
            setX(actor, posX);
            setZ(actor, posZ);
            setY(actor, baseX);
            actor.linkIndex = -1;
            actor.group = 3;
            actor.spawnType = 6;
        } else if (kind == -5) {
            CacheNode actor = actionDispatcher.acquire(48, 2);
            actor.spawnMark = 0;
            actor.frame = -1;
            setX(actor, posX);
            setZ(actor, posZ);
            setY(actor, baseX);
            actor.linkIndex = -1;
            actor.group = 3;
            // (nextRandom() & 7) + 1 is always in 1..8.
            actor.data = (nextRandom() & 7) + 1;
            actor.spawnType = 6;
        } else if (kind == -6) {
            CacheNode actor = actionDispatcher.acquire(48, 2);
            actor.spawnMark = 0;
            actor.frame = -1;
            setX(actor, posX);
            setZ(actor, posZ);
            setY(actor, baseX);
            actor.linkIndex = -1;
            actor.group = 3;
            // -6 differs from -5 only by starting with timer 1.
            actor.timer = 1;
            actor.data = (nextRandom() & 7) + 1;
            actor.spawnType = 6;
        }
    }

    public static void processEvents() {
        // A row fires once its column 0 is at most score plus the view width. Rows must be sorted
        // by column 0, since the loop stops at the first row past the limit. A negative column 0
        // ends the table.
        int limit = score + (viewWidth - hudX);
        while (true) {
            int eventTime = eventTable[ammo][0];
            if (eventTime < 0) {
                return;
            }

            if (limit < eventTime) {
                return;
            }

            int eventX = eventTable[ammo][2];
            // The clamp covers eventX in (score - hudX, score]. With hudX 0 that range is empty,
            // so eventX passes through unchanged.
            if (eventX <= score && eventX > score - hudX) {
                eventX = score - hudX;
            }

            spawnSprite(eventTable[ammo][1], eventX,
                    eventTable[ammo][3],
                    eventTable[ammo][4], eventTable[ammo][5]);

            // ammo advances only after the row is spawned, and several rows can fire in one call.
            ammo++;
        }
    }

    // expands each row's deltas into running sums
    private static void buildCumulative(int[] deltas, int[] lengths) {
        // index runs through deltas across all rows. deltas therefore needs at least the sum of
        // lengths, and cumulativeTables at least lengths.length rows. Deltas {2,3,1,4} with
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
            cumulativeTables[row] = table;
        }
    }

}
