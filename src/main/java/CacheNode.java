/** 
 * Node of a PageCache: a screen state or an actor of the game, indexed by its page key.
 */
public class CacheNode
{
	public int key;							/* Page key, the code dispatchAction runs */
	public int bucket;						/* Bucket the node is linked into */
	public CacheNode next = null;			/* Next node in the bucket or free list */
	public int flags = 1;					/* Cache flags: bit 1 loaded, bit 2 evicts the node */

	/* Screen state */
	public int step;						/* Step counter, also the actor timer */
	public int selection;					/* Menu selection */
	public int param;						/* Page parameter, also the second actor timer */
	public int menuFlag;
	public boolean dirty;					/* Redraw the whole screen */

	/* Position in pixels and in 16.16 fixed point: x, y (down; the floor is at floorY), depth */
	public int posX, posY, posZ;
	public int posXFixed, posYFixed, posZFixed;
	public int velocityX, velocityY, velocityZ;
	public int accelerationX, accelerationY, accelerationZ;
	public int facing;

	/* Animation script */
	public int animState;
	public int lastAnimState;
	public int animPos;
	public int animWait;
	public int animFlags;
	public int boxIndex0, boxIndex1, boxIndex2;
	public int frameIndex;
	public int leftSpan, topSpan, widthSpan, heightSpan, backSpan, depthSpan;
	public int leftReach, topReach, widthReach, heightReach, backReach, depthReach;
	public int reactionIndex;
	public int attackIndex;

	/* Actor state */
	public int actorType;
	public int group;
	public int layer;
	public int targetIndex;
	public int statusFlags;
	public int attributes;
	public int controlFlags;
	public int inputMask;
	public int bufferedInput;
	public int actionTicks;
	public int health;
	public int lostHealth;
	public int invulnerableTicks;
	public int idleTicks;
	public int phaseTicks;
	public CacheNode heldActor = null;		/* Item carried */
	public int carryType;					/* Kind of the item carried */
	public CacheNode grabTarget = null;		/* Actor grabbed or grabbing */
	public CacheNode hitBy = null;			/* Last attacker */
	public int hitByState;					/* Attacker's state at that hit */

	/**
	 * Clear the node before it returns to the free list.
	 */
	public void release()
	{
		key = bucket = 0;
		flags = 1;
		step = selection = param = menuFlag = 0;
		dirty = false;
		posX = posY = posZ = posXFixed = posYFixed = posZFixed = 0;
		velocityX = velocityY = velocityZ = accelerationX = accelerationY = accelerationZ = facing = 0;
		animState = lastAnimState = animPos = animWait = animFlags = 0;
		boxIndex0 = boxIndex1 = boxIndex2 = frameIndex = 0;
		leftSpan = topSpan = widthSpan = heightSpan = backSpan = depthSpan = 0;
		leftReach = topReach = widthReach = heightReach = backReach = depthReach = reactionIndex = attackIndex = 0;
		actorType = group = layer = targetIndex = statusFlags = attributes = controlFlags = 0;
		inputMask = bufferedInput = actionTicks = health = lostHealth = invulnerableTicks = 0;
		idleTicks = phaseTicks = carryType = hitByState = 0;
		heldActor = grabTarget = hitBy = null;
	}
}
