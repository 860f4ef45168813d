import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All game state sits in static fields, so every GameScreen instance shares it. Each update method
 * takes one node and returns 0, except where a method returns 2 once bit 0 of the node's events is
 * set.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    private static MIDlet midlet = null;
    private static byte[] buffer = new byte[68];
    private static int[] palette;
    public static Image backImage;
    public static Image backImage2;
    public static Image iconImage;
    public static Image overlayImage;
    public static int levelIndex;
    public static int baseY2;
    public static int tileSize;
    public static int cameraY;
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
    public static PageCache actionDispatcher;
    public static PageCache scriptRunner;
    public static CacheNode playerActor;
    public static CacheNode enemyActor;
    public static CacheNode boss;
    public static CacheNode currentState;
    public static int bonusCount2;
    public static int attackerCount;
    public static int countdown;
    public static int keysDown;
    public static int counterC;
    public static int coinCount;
    public static int counterE;
    public static int counterF;
    private static int pendingFlags;
    private static int countP;
    private static int attackRow;
    private static int countS;
    public static int baseX;
    public static int barHeight;
    public static int barWidth;
    private static int countT;
    public static int clipWidth;
    public static int bottomBarHeight;
    private static int inputFlags;
    private static boolean skipNextCheck;
    public static int countL;
    private long startTime;
    private int state;
    public static final int[] panelSizes;
    public static int[][] damageTable;
    public static int[][] doorTiles;
    public static final int[] animationBase;
    public static int[][] hudLayout;
    public static int[][] attackTable;
    private static final int[] attackChances = {3, 3, 6};
    private static final int[] colCounts = {4, 4, 1};
    private static final int[] cycleIndices = {0, 1, 2};
    private static final int[] enemyHealth = {98, 91, 86, 78, 64, 32, 21, 13, 98, 82};
    private static final int[] hitOffsets = {92, 84, 90, 86, 92, 58, 64, 54, 48, -12};
    
    private static int updateSteering(CacheNode node)
    {
        runScript(true, node);
        if(node.side == 2)
            updateSpriteAi(node);
        if((node.events & 1) != 0)
        {
            // Action 30 is chosen while carrying and 0 otherwise, the same choice made wherever
            // page 1 is set here.
            if(node.carried == null)
                node.action = 0;
            else
                node.action = 30;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
        }
        // The else-if chain acts on at most one input per frame, in the order bit 2, 1, 4, 8,
        // 0x800. The attacks below are reached only for tier 0 with nothing carried.
        if((node.input & 2) != 0)
        {
            // Bit 0x8000 held while facing is not 0 switches to page 1 without moving this frame.
            // Either way, facing becomes 0 afterwards.
            if((node.input & 0x8000) != 0 && node.facing != 0)
            {
                if(node.carried == null)
                    node.action = 0;
                else
                    node.action = 30;
                actionDispatcher.setNodePage(1, node);
                runScript(true, node);
            } else
            {
                // Column 0 of hudLayout gives the speed for advanceX and column 1 the speed for
                // advanceZ, per tier. The direction only sets the sign.
                setX2(node, hudLayout[node.tier][0]);
                node.action = 1;
                actionDispatcher.setNodePage(2, node);
                runScript(true, node);
                advanceX(node);
            }
            node.facing = 0;
        } else
        if((node.input & 1) != 0)
        {
            if((node.input & 0x4000) != 0 && node.facing != 1)
            {
                if(node.carried == null)
                    node.action = 0;
                else
                    node.action = 30;
                actionDispatcher.setNodePage(1, node);
                runScript(true, node);
            } else
            {
                setX2(node, -hudLayout[node.tier][0]);
                node.action = 1;
                actionDispatcher.setNodePage(2, node);
                runScript(true, node);
                advanceX(node);
            }
            node.facing = 1;
        } else
        if((node.input & 4) != 0)
        {
            setOffsetY(node, hudLayout[node.tier][1]);
            node.action = 1;
            actionDispatcher.setNodePage(2, node);
            runScript(true, node);
            advanceZ(node);
        } else
        if((node.input & 8) != 0)
        {
            setOffsetY(node, -hudLayout[node.tier][1]);
            node.action = 1;
            actionDispatcher.setNodePage(2, node);
            runScript(true, node);
            advanceZ(node);
        } else
        if((node.input & 0x800) != 0)
        {
            if(node.carried == null)
                node.action = 0;
            else
                node.action = 30;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
        } else
        if(node.tier == 0 && node.carried == null)
        {
            if((node.input & 0x10) != 0)
            {
                if(node.facing != 0)
                    setPosition(node, -655360, 163840);
                else
                    setPosition(node, 655360, -163840);
                node.action = 39;
                actionDispatcher.setNodePage(7, node);
                runScript(true, node);
            } else
            if((node.input & 0x20) != 0)
            {
                if(node.facing != 0)
                    setBox5(node, -655360, -2097152, 0, 163840, 0x1A0000);
                else
                    setBox5(node, 655360, -2097152, 0, -163840, 0x1A0000);
                node.action = 43;
                actionDispatcher.setNodePage(23, node);
                runScript(true, node);
            }
        }
        addSprite(2, node);
        queueDeath(node);
        return 0;
    }
    
    private static int updateJump(CacheNode node)
    {
        // flag marks an attack started this frame in the air. Landing clears it, so queueHit runs
        // only while the node is still airborne.
        boolean flag = false;
        runScript(true, node);
        if(node.side == 2)
            updateSpriteAi(node);
        if((node.input & 0x20) != 0)
        {
            node.action = 8;
            actionDispatcher.setNodePage(10, node);
            runScript(true, node);
            flag = true;
        } else
        if((node.input & 0x2000) != 0 && node.tier == 0 && node.carried == null)
        {
            node.action = 50;
            actionDispatcher.setNodePage(28, node);
            runScript(true, node);
            flag = true;
            // Subtracts 0x100000 (16 << 16) from the current offset; 0x60000 is 6 << 16.
            setOffset(node, node.offset - 0x100000, 0x60000);
        }
        advanceX(node);
        advanceY(node);
        if(isBelowFloor(node))
        {
            snapToTerrain(node);
            if(node.facing != 0)
                node.jumpSpeed = 0x80000;
            else
                node.jumpSpeed = -0x80000;
            setOffsetX(node, 0);
            node.action = 7;
            actionDispatcher.setNodePage(11, node);
            runScript(true, node);
            flag = false;
        }
        addSprite(2, node);
        queueDeath(node);
        if(flag)
            queueHit(node);
        return 0;
    }
    
    private static int updateBrake(CacheNode node)
    {
        runScript(true, node);
        advanceX(node);
        if(node.moveSpeed == 0)
            node.jumpSpeed = 0;
        // With status bits 4 and 8 both set, bit 0x10 is raised. Bit 0 of controlFlags is also set
        // on boss for side 0, or on enemyActor otherwise.
        if((node.status & 4) != 0 && (node.status & 8) != 0)
        {
            node.status |= 0x10;
            if(node.side == 0)
                boss.controlFlags |= 1;
            else
                enemyActor.controlFlags |= 1;
        }
        // Zero health on tier 0 takes precedence over the end-of-script check.
        if(node.tier == 0 && node.health == 0)
        {
            node.action = 34;
            actionDispatcher.setNodePage(32, node);
            runScript(true, node);
        } else
        if((node.events & 1) != 0)
        {
            if((node.status & 4) != 0 && (node.status & 8) != 0)
            {
                node.action = 12;
                actionDispatcher.setNodePage(13, node);
                runScript(true, node);
                // Clearing 0xc drops bits 4 and 8 together, so the check above stops firing on
                // later frames.
                node.status &= ~0xc;
                node.timer = 0;
            } else
            {
                node.action = 0;
                actionDispatcher.setNodePage(1, node);
                runScript(true, node);
            }
        }
        applyFriction(node);
        addSprite(2, node);
        queueDeath(node);
        // timer drops every frame with no lower bound and can go negative. It is reset only in the
        // branch above.
        node.timer--;
        return 0;
    }
    
    private static int updateSpin(CacheNode node)
    {
        runScript(true, node);
        node.status |= 0x10;
        if(node.side == 0)
            boss.controlFlags |= 1;
        else
            enemyActor.controlFlags |= 1;
        advanceX(node);
        if(node.moveSpeed == 0)
            node.jumpSpeed = 0;
        if(node.tier == 0 && node.health == 0)
        {
            node.action = 34;
            actionDispatcher.setNodePage(32, node);
            runScript(true, node);
        } else
        if((node.events & 1) != 0)
        {
            node.status &= ~0x10;
            node.action = 0;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
        }
        applyFriction(node);
        addSprite(2, node);
        queueDeath(node);
        return 0;
    }
    
    private static int updateCrash(CacheNode node)
    {
        runScript(true, node);
        node.status |= 0x800;
        advanceXY(node);
        // Bit 0x40 reverses the horizontal speed and quarters it. For example, moveSpeed 0x40000
        // becomes -0x10000.
        if((node.status & 0x40) != 0)
        {
            // Walls reverse and quarter the speed, and the landing below keeps a quarter of it in
            // the same direction.
            setX2(node, -(node.moveSpeed >> 2));
            setOffset(node, -393216, 0x100000);
            node.action = 16;
            actionDispatcher.setNodePage(15, node);
            runScript(true, node);
            if(node == playerActor || (node.abilities & 0x10) != 0 && node.health == 0)
                checkSettingFlag(500);
        }
        // The bounce and the landing can both run in one frame, so checkSettingFlag(500) may be
        // called twice.
        if(isBelowFloor(node))
        {
            getTileType(node);
            snapToTerrain(node);
            setX2(node, node.moveSpeed >> 2);
            setOffset(node, -131072, 0x20000);
            actionDispatcher.setNodePage(15, node);
            runScript(true, node);
            if(node == playerActor || (node.abilities & 0x10) != 0 && node.health == 0)
                checkSettingFlag(500);
        }
        queueHit(node);
        queueDeath(node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateFall(CacheNode node)
    {
        runScript(true, node);
        node.status |= 0x800;
        advanceX(node);
        advanceY(node);
        if((node.status & 0x40) != 0)
        {
            setX2(node, -(node.moveSpeed >> 2));
            setOffset(node, -393216, 0x100000);
            node.action = 16;
            actionDispatcher.setNodePage(15, node);
            runScript(true, node);
            if(node == playerActor || (node.abilities & 0x10) != 0 && node.health == 0)
                checkSettingFlag(500);
        }
        if(isBelowFloor(node))
        {
            getTileType(node);
            snapToTerrain(node);
            setX2(node, 0);
            setOffsetX(node, 0);
            // Action 16 means the bounce branch ran earlier or in this same frame, so the landing
            // picks 17 instead of 14.
            if(node.action == 16)
                node.action = 17;
            else
                node.action = 14;
            actionDispatcher.setNodePage(19, node);
            runScript(true, node);
            if(node == playerActor || (node.abilities & 0x10) != 0 && node.health == 0)
                checkSettingFlag(500);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateIdle(CacheNode node)
    {
        runScript(true, node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateWheelie(CacheNode node)
    {
        runScript(true, node);
        node.status |= 0x800;
        if((node.events & 0x10) != 0)
        {
            advanceXY(node);
            if((node.status & 0x40) != 0)
            {
                setX2(node, -(node.moveSpeed >> 2));
                setOffset(node, -393216, 0x100000);
                node.action = 16;
                actionDispatcher.setNodePage(15, node);
                runScript(true, node);
            }
            if(isBelowFloor(node))
            {
                getTileType(node);
                snapToTerrain(node);
                setX2(node, node.moveSpeed >> 2);
                setOffset(node, -131072, 0x20000);
                node.action = 14;
                actionDispatcher.setNodePage(15, node);
                runScript(true, node);
            }
        }
        queueHit(node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateStumble(CacheNode node)
    {
        node.status |= 0x800;
        runScript(true, node);
        if((node.events & 1) != 0)
        {
            node.action = 13;
            actionDispatcher.setNodePage(14, node);
            runScript(true, node);
            if(node.facing != 0)
                setBox5(node, 655360, -1572864, 0, 0, 983040);
            else
                setBox5(node, -655360, -1572864, 0, 0, 983040);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateDrift(CacheNode node)
    {
        runScript(true, node);
        advanceX(node);
        // After advanceX, speed pointing positive while facing is nonzero, or negative while
        // facing is 0, is zeroed. The slide stops instead of reversing.
        if(node.facing != 0)
        {
            if(node.moveSpeed > 0)
                setX2(node, 0);
        } else
        if(node.moveSpeed < 0)
            setX2(node, 0);
        if((node.events & 1) != 0)
        {
            node.action = 0;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
            enterIdle(node);
        }
        applyFriction(node);
        addSprite(2, node);
        queueDeath(node);
        queueHit(node);
        return 0;
    }
    
    private static int updateRoll(CacheNode node)
    {
        runScript(true, node);
        if((node.events & 0x10) != 0)
        {
            advanceX(node);
            if(node.facing != 0)
            {
                if(node.moveSpeed > 0)
                    setX2(node, 0);
            } else
            if(node.moveSpeed < 0)
                setX2(node, 0);
        }
        if((node.events & 1) != 0)
        {
            node.action = 0;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
        }
        applyFriction(node);
        addSprite(2, node);
        queueDeath(node);
        queueHit(node);
        return 0;
    }
    
    private static int updateLanding(CacheNode node)
    {
        runScript(true, node);
        advanceXY(node);
        if(isBelowFloor(node))
        {
            snapToTerrain(node);
            if(node.facing != 0)
                node.jumpSpeed = 0x80000;
            else
                node.jumpSpeed = -0x80000;
            setOffsetX(node, 0);
            node.action = 7;
            actionDispatcher.setNodePage(11, node);
            runScript(true, node);
        }
        addSprite(2, node);
        queueDeath(node);
        queueHit(node);
        return 0;
    }
    
    private static int updateRespawn(CacheNode node)
    {
        runScript(true, node);
        advanceX(node);
        if(node.facing != 0)
        {
            if(node.moveSpeed > 0)
                setX2(node, 0);
        } else
        if(node.moveSpeed < 0)
            setX2(node, 0);
        if((node.events & 1) != 0)
        {
            setX2(node, 0);
            if(node.carried == null)
                node.action = 0;
            else
                node.action = 30;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
            enterIdle(node);
        }
        getTileType(node);
        // Zero health ends the respawn the same way whether or not something is carried. A carried
        // node is first marked dirty on actionDispatcher.
        if(node.health == 0)
            if(node.carried != null)
            {
                actionDispatcher.markDirty(node.carried);
                if(node.tier == 0)
                {
                    setX2(node, 0);
                    setOffsetX(node, 0);
                    node.action = 34;
                    actionDispatcher.setNodePage(32, node);
                    runScript(true, node);
                } else
                {
                    setX2(node, 0);
                    setOffsetX(node, 0);
                    node.action = 14;
                    actionDispatcher.setNodePage(19, node);
                    runScript(true, node);
                }
            } else
            if(node.tier == 0)
            {
                setX2(node, 0);
                setOffsetX(node, 0);
                node.action = 34;
                actionDispatcher.setNodePage(32, node);
                runScript(true, node);
            } else
            {
                setX2(node, 0);
                setOffsetX(node, 0);
                node.action = 14;
                actionDispatcher.setNodePage(19, node);
                runScript(true, node);
            }
        addSprite(2, node);
        queueDeath(node);
        return 0;
    }
    
    private static int updateFinish(CacheNode node)
    {
        runScript(true, node);
        if(node.carried != null)
        {
            // The carried node is moved to the carrier's position. Variant 2 throws it on page 44;
            // any other variant drops it on page 43. Clearing carried and setting variant to -1
            // makes this block run once.
            placeAt(node.carried, node.x, node.y, node.z);
            if(node.variant == 2)
            {
                // The x velocity is -6 when facing is nonzero and +6 otherwise.
                if(node.facing != 0)
                    setVelocityX(node.carried, -6);
                else
                    setVelocityX(node.carried, 6);
                // -458752 is -7 << 16 and 237568 is 3.625 << 16.
                setOffset(node.carried, -458752, 237568);
                node.carried.frameOffset = 0;
                node.carried.extraTimer = 0;
                actionDispatcher.setNodePage(44, node.carried);
                node.carried.action = 0;
            } else
            {
                node.carried.events = 0;
                if(node.variant == 3)
                    node.carried.frameOffset = 6;
                else
                    node.carried.frameOffset = 0;
                if(node.facing != 0)
                    setX2(node.carried, -131072);
                else
                    setX2(node.carried, 131072);
                setOffset(node.carried, -262144, 262144);
                actionDispatcher.setNodePage(43, node.carried);
            }
            node.carried = null;
            node.variant = -1;
        }
        if(node.health > 0)
        {
            if((node.events & 1) != 0)
            {
                if(node.action == 14)
                    node.action = 15;
                else
                    node.action = 18;
                actionDispatcher.setNodePage(20, node);
                runScript(true, node);
            }
        } else
        if(node.tier != 0)
        {
            // Bit 0x20 is set on every frame spent here at zero health, not only on the last one.
            node.events |= 0x20;
            if((node.events & 1) != 0)
            {
                // With bit 0 of lives set, each such node takes one from coinCount2. At zero or
                // below, bit 0 of flags is set and progress is stored when lives has bit 0x20.
                // Both counters are then zeroed.
                if((lives & 1) != 0)
                {
                    coinCount2--;
                    if(coinCount2 <= 0)
                    {
                        flags |= 1;
                        if((lives & 0x20) != 0)
                            storeProgress();
                        coinCount2 = 0;
                        lives = 0;
                    }
                }
                // Bit 8 of abilities takes precedence over bit 0x10.
                if((node.abilities & 8) != 0)
                    spawnFromTable(node);
                else
                if((node.abilities & 0x10) != 0)
                {
                    releaseMusic();
                    cursorX = -1;
                    requestMusic(11, false);
                    currentState.frameOffset = 0;
                    scriptRunner.setNodePage(65, currentState);
                }
                // Returns 2 before addSprite, so the node is not added on its final frame.
                return 2;
            }
        } else
        if((node.events & 1) != 0)
        {
            node.action = 34;
            actionDispatcher.setNodePage(32, node);
            runScript(true, node);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateStart(CacheNode node)
    {
        runScript(true, node);
        if((node.events & 1) != 0)
        {
            node.waiting = 1;
            node.status |= 0x80;
            node.action = 0;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
            enterIdle(node);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateSlide(CacheNode node)
    {
        runScript(true, node);
        advanceXY(node);
        if(node.moveSpeed > 0)
            setX2(node, 0);
        if(isBelowFloor(node))
        {
            snapToTerrain(node);
            setOffsetX(node, 0);
            node.action = 7;
            actionDispatcher.setNodePage(11, node);
            runScript(true, node);
        }
        addSprite(2, node);
        queueDeath(node);
        queueHit(node);
        return 0;
    }
    
    private static int updateCrashSpin(CacheNode node)
    {
        // other is captured before runScript. node.attached must be non-null whenever bit 0x10 or
        // bit 0 of events is set.
        CacheNode other = node.attached;
        runScript(true, node);
        if((node.events & 0x10) != 0)
            if(node.facing != 0)
                setX(node.attached, node.x - 20);
            else
                setX(node.attached, node.x + 20);
        if((node.events & 1) != 0)
        {
            deferActor(49, 25, node);
            deferActor(23, 16, node.attached);
            // Clearing 0x1c drops status bits 4, 8 and 0x10 on the held node.
            other.status &= ~0x1c;
        }
        queueDeath(node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateFlip(CacheNode node)
    {
        CacheNode other = node.attached;
        runScript(true, node);
        // Both input branches dereference other, so node.attached must be non-null while bit 0x10
        // or 0x20 of input is set.
        if((node.input & 0x10) != 0)
        {
            other.status &= ~0x1c;
            deferActor(47, 26, node);
            deferActor(21, 17, node.attached);
            if(node.facing != 0)
                setX(node.attached, node.x - 20);
            else
                setX(node.attached, node.x + 20);
            if(other.facing != 0)
                setBox5(node.attached, -655360, -1441792, 0, 0, 0x80000);
            else
                setBox5(node.attached, 655360, -1441792, 0, 0, 0x80000);
        } else
        if((node.input & 0x20) != 0)
        {
            // With bits 4 and 8 both already set, this hit sets 0x10 and clears 0x400 on the held
            // node instead of adding bit 4.
            if((other.status & 4) != 0 && (other.status & 8) != 0)
            {
                deferActor(48, 27, node);
                deferActor(13, 14, node.attached);
                if(node.facing != 0)
                    setBox5(node.attached, -262144, -2097152, 0, 0, 0xC0000);
                else
                    setBox5(node.attached, 262144, -2097152, 0, 0, 0xC0000);
                other.status |= 0x10;
                other.status &= ~0x400;
            } else
            {
                deferActor(48, 27, node);
                deferActor(22, 16, node.attached);
                other.status |= other.status + 4 & ~4;
                other.status |= 4;
            }
            queueDeath(node);
        } else
        {
            queueDeath(node);
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateBounce(CacheNode node)
    {
        CacheNode other = node.attached;
        runScript(true, node);
        if((node.events & 1) != 0)
        {
            other.prevHealth = other.health;
            if(node == playerActor)
            {
                // Only player hits add column 1 of attackTable to cameraY2, increment gravity and
                // set cooldown to 10. Other attackers reset cooldown to 0.
                cameraY2 += attackTable[node.attackRow][1];
                // Player hits use the odd row 1 + 2 * controlScheme of damageTable, and other
                // attackers use the even row 2 * controlScheme. The product is divided by 16, so
                // an entry of 16 keeps the base damage. For example, base 20 with entry 12 gives
                // 240 >> 4 = 15.
                other.health -= (attackTable[node.attackRow][0] * damageTable[1 + (controlScheme << 1)][laneIndex]) >> 4;
                gravity++;
                cooldown = 10;
            } else
            {
                other.health -= (attackTable[node.attackRow][0] * damageTable[(controlScheme << 1)][laneIndex]) >> 4;
                cooldown = 0;
            }
            if(other.health < 0)
                other.health = 0;
            // prevHealth ends as the health actually lost after clamping. For example, 10 health
            // hit for 15 leaves health 0 and prevHealth 10.
            other.prevHealth -= other.health;
            setX2(node, 0);
            node.action = 0;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
            // facing flips when the hold ends. The attached node is released by clearing its 0x400
            // bit and node.attached.
            node.facing ^= 1;
            other.status &= ~0x400;
            node.attached = null;
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateEject(CacheNode node)
    {
        CacheNode other = node.attached;
        // This reads the events left by the previous runScript, because this method runs the
        // script only further down. The hit is applied before this frame's script step.
        if((node.events & 0x10) != 0)
        {
            // spawn a hit effect next to the attacker
            CacheNode effect = actionDispatcher.acquire(38, 5);
            // acquire may return null. Then no effect node is set up, but the damage below is
            // still applied.
            if(effect != null)
            {
                effect.type = 0;
                effect.action = 0;
                if(node.facing != 0)
                    effect.x = node.x - 12;
                else
                    effect.x = node.x + 12;
                effect.y = node.y - 18;
                effect.z = node.z;
                // Fixed coordinates here are whole pixels shifted left by 16, so x 40 gives xFixed
                // 2621440 with no fractional part.
                effect.xFixed = effect.x << 16;
                effect.yFixed = effect.y << 16;
                // Sits one fixed unit, 1/65536 of a pixel, below the attacker's z.
                effect.zFixed = node.zFixed - 1;
                effect.partner = -1;
                effect.subState = 3;
                effect.health = 10;
                effect.tier = 7;
            }
            other.prevHealth = other.health;
            if(node == playerActor)
            {
                cameraY2 += attackTable[node.attackRow][1];
                other.health -= (attackTable[node.attackRow][0] * damageTable[1 + (controlScheme << 1)][laneIndex]) >> 4;
                gravity++;
                cooldown = 10;
            } else
            {
                other.health -= (attackTable[node.attackRow][0] * damageTable[(controlScheme << 1)][laneIndex]) >> 4;
                cooldown = 0;
            }
            if(other.health < 0)
                other.health = 0;
            other.prevHealth -= other.health;
        }
        runScript(true, node);
        if((node.events & 1) != 0)
            if((other.status & 0x10) != 0)
            {
                other.status &= ~0x1c;
                node.action = 0;
                actionDispatcher.setNodePage(1, node);
                runScript(true, node);
                node.attached = null;
            } else
            {
                deferActor(49, 25, node);
                deferActor(23, 16, node.attached);
            }
        queueDeath(node);
        addSprite(2, node);
        return 0;
    }
    
    private static int updateAirborne(CacheNode node)
    {
        runScript(true, node);
        advanceXY(node);
        if(isBelowFloor(node))
        {
            snapToTerrain(node);
            if(node.facing != 0)
                node.jumpSpeed = 0x80000;
            else
                node.jumpSpeed = -0x80000;
            setOffsetX(node, 0);
            node.action = 7;
            actionDispatcher.setNodePage(11, node);
            runScript(true, node);
        }
        addSprite(2, node);
        queueDeath(node);
        queueHit(node);
        return 0;
    }
    
    private static int updateRelease(CacheNode node)
    {
        CacheNode other = node.attached;
        runScript(true, node);
        if((node.events & 1) != 0)
        {
            other.prevHealth = other.health;
            // Damage here always uses the non-player row of damageTable, even when the attacker is
            // playerActor.
            other.health -= (attackTable[node.attackRow][0] * damageTable[(controlScheme << 1)][laneIndex]) >> 4;
            if(other.health < 0)
                other.health = 0;
            other.prevHealth -= other.health;
            cooldown = 0;
            setX2(node, 0);
            node.action = 0;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
            other.status &= ~0x400;
            node.attached = null;
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateTilt(CacheNode node)
    {
        CacheNode other = node.attached;
        runScript(true, node);
        // Event bit 4 moves the held node 29 pixels sideways and 21 up, and applies damage.
        // Otherwise, unless bit 0x10 is set, it is held 18 sideways and 15 up.
        if((node.events & 4) != 0)
        {
            if(node.facing != 0)
                setX(node.attached, node.x - 29);
            else
                setX(node.attached, node.x + 29);
            setY(node.attached, node.y - 21);
            other.prevHealth = other.health;
            other.health -= (attackTable[node.attackRow][0] * damageTable[(controlScheme << 1)][laneIndex]) >> 4;
            if(other.health < 0)
                other.health = 0;
            other.prevHealth -= other.health;
            cooldown = 0;
        } else
        if((node.events & 0x10) == 0)
        {
            if(node.facing != 0)
                setX(node.attached, node.x - 18);
            else
                setX(node.attached, node.x + 18);
            setY(node.attached, node.y - 15);
        }
        if((node.events & 1) != 0)
        {
            setX2(node, 0);
            node.action = 0;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
            other.status &= ~0x400;
            node.attached = null;
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updatePickup(CacheNode node)
    {
        runScript(true, node);
        // Bit 1 of flags is set on every frame spent in this state.
        flags |= 2;
        if((node.events & 1) != 0)
        {
            // On the end frame, page 33 is set and the method returns without calling addSprite.
            enemyActor.controlFlags |= 2;
            enemyActor.idleTimer = 0;
            actionDispatcher.setNodePage(33, node);
            return 0;
        }
        addSprite(2, node);
        return 0;
    }
    
    private static int updateReset(CacheNode node)
    {
        runScript(true, node);
        if((node.events & 1) != 0)
        {
            if(node.variant == 2)
                node.action = 31;
            else
                node.action = 30;
            actionDispatcher.setNodePage(1, node);
            runScript(true, node);
        }
        queueDeath(node);
        addSprite(2, node);
        return 0;
    }
    
    /**
     * Latches bit 0 of controlFlags into bit 1, then clears bit 0. -3 is ~2 and -2 is ~1. After a
     * call, bit 1 is set only if something set bit 0 since the previous call, as updateBrake and
     * updateSpin do on boss or enemyActor.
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
    
    private static int checkWait(CacheNode node)
    {
        runScript(true, node);
        if((node.events & 1) != 0)
            return 2;
        addSprite(2, node);
        return 0;
    }
    
    private static int checkFinish(CacheNode node)
    {
        runScript(true, node);
        if((node.events & 1) != 0)
        {
            // Finishing with action 1 clears bit 8 of enemyActor.controlFlags before returning 2.
            if(node.action == 1)
                enemyActor.controlFlags &= ~8;
            return 2;
        }
        addSprite(0, node);
        return 0;
    }
    
    private static int updateTarget(CacheNode node)
    {
        runScript(true, node);
        // Copies the attached node's fixed position after the script step on every frame, so
        // attached must stay non-null for as long as this runs.
        setFixedPosition(node, node.attached.xFixed, node.attached.yFixed, node.attached.zFixed);
        if((node.events & 1) != 0)
            return 2;
        addSprite(1, node);
        return 0;
    }
    
    private static int resetTimers(CacheNode node)
    {
        // Status bit 0x100 keeps the current frameIndex. Otherwise frameIndex is rebuilt as
        // animationBase for the variant plus frameOffset, so variant must be a valid index there.
        if((node.status & 0x100) == 0)
            node.frameIndex = animationBase[node.variant] + node.frameOffset;
        // lastFrame and lastOwner are both reset to -1.
        node.lastFrame = -1;
        node.lastOwner = -1;
        addSprite(2, node);
        return 0;
    }
    
}
