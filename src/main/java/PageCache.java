/** 
 * Data buffer cache implemented using a free list and hashtable
 */
public class PageCache
{
	private GameScreen canvas = null; 								/* Parent canvas */
	private CacheNode freeList = null;								/* Free list for nodes */
	private CacheNode[] buckets = null;								/* Data buckets */
	private int bucketCount;										/* # buckets */
	private int poolSize;											/* Pool size */

	/**
	 * Create a cache.
	 */
	public PageCache(GameScreen canvas)
	{
		this.canvas = canvas;
		bucketCount = 6;
		poolSize = 16;
		init();
	}

	/**
	 * Create a cache.
	 * 
	 * @param parent	Parent canvas
	 * @param nbkts		# of buckets
	 * @param npool		Size of node pool
	 */
	public PageCache(GameScreen parent, int nbkts, int npool)
	{
		canvas = parent;
		bucketCount = nbkts;
		poolSize = npool;
		init();
	}

	/**
	 * Initialize the cache.
	 */
	private void init()
	{
		buckets = new CacheNode[bucketCount];
		for (int i = 0; i < bucketCount; i++)
		{
			buckets[i] = null;
		}
		CacheNode t_node = null;
		// The pool is sized once; nodes return to the free list only through freeAll or
		// evictMarkedAndUpdate.
		for (int i = 0; i < poolSize; i++)
		{
			t_node = new CacheNode();
			t_node.next = freeList;
			freeList = t_node;
		}
	}

	/**
	 * Return all nodes to the free list.
	 */
	public void freeAll()
	{
		CacheNode t_node = null;
		CacheNode t_freed = null;
		for (int i = 0; i < bucketCount; i++)
		{
			t_node = buckets[i];
			while (t_node != null)
			{
				t_freed = t_node;
				t_node = t_freed.next;
				t_freed.release();
				t_freed.next = freeList;
				freeList = t_freed;
			}
			buckets[i] = null;
		}
	}

	/**
	 * Remove nodes marked for eviction, then refresh the rest.
	 */
	public void evictMarkedAndUpdate()
	{
		CacheNode chead = null;
		CacheNode ctail = null;
		CacheNode t_node = null;
		CacheNode t_victim = null;
		for (int i = 0; i < bucketCount; i++)
		{
			chead = null;
			ctail = null;
			t_node = buckets[i];
			while (t_node != null)
			{
				t_victim = t_node;
				t_node = t_victim.next;
				/* Bit 2 marks a node for eviction */
				if ((t_victim.flags & 2) != 0)
				{
					t_victim.release();
					t_victim.next = freeList;
					freeList = t_victim;
				}
				else
				{
					// Survivors are relinked in their original order.
					t_victim.next = null;
					if (ctail != null)
					{
						ctail.next = t_victim;
					}
					else
					{
						chead = t_victim;
					}
					ctail = t_victim;
				}
			}

			buckets[i] = chead;
			t_node = buckets[i];
			while (t_node != null)
			{
				/* Try to refresh contents */
				t_node.flags |= canvas.dispatchAction(t_node.key, t_node);
				t_node = t_node.next;
			}
		}
	}

	/**
	 * Mark a node for eviction; evictMarkedAndUpdate releases it on its next run.
	 * 
	 * @param page	Page to mark
	 */
	public void markForEviction(CacheNode page)
	{
		/* Only loaded pages (bit 1) are marked; 6 sets the eviction bit 2 and bit 4, which nothing reads */
		if ((page == null) || ((page.flags & 1) == 0))
			return;
		// Sets bits 2 and 4; bit 2 is the one evictMarkedAndUpdate tests.
		page.flags |= 6;
	}

	/**
	 * Set a key on an already-allocated node.
	 * 
	 * @param key		New key
	 * @param node		Node to set on
	 */
	public void setKey(int key, CacheNode node)
	{
		// Only the key changes; the node stays in its current bucket.
		node.key = key;
	}

	/**
	 * Allocate a node.  New node is automatically got
	 * from the free list, added to the appropriate bucket,
	 * and indexed by the specified key.
	 * 
	 * @param key	Key to index by
	 * @param bkt	Bucket to add to
	 * @return New node, or null if the free list is empty
	 */
	public CacheNode allocate(int key, int bkt)
	{
		CacheNode ret = null;
		if (freeList != null)
		{
			ret = freeList;
			freeList = ret.next;
			ret.bucket = bkt;
			ret.key = key;
			// Pushed at the bucket head. bkt must be below bucketCount, and keys are not checked
			// for duplicates.
			ret.next = buckets[bkt];
			buckets[bkt] = ret;
		}
		return(ret);
	}

	/**
	 * Get a cache entry by its hash table index.
	 * 
	 * @param bucketIndex	Bucket index
	 * @return First element of the bucket
	 */
	public CacheNode getBucket(int bucketIndex)
	{
		// No bounds check; bucketIndex must be 0..bucketCount-1.
		return(buckets[bucketIndex]);
	}

	/**
	 * Determine whether a cache entry exists at the specified hash index
	 * without retrieving it.
	 * @param bucketIndex	Bucket index
	 * @return true/false
	 */
	public boolean isBucketUsed(int bucketIndex)
	{
		// Only the upper bound is checked; a negative bucketIndex still indexes the array.
		if (bucketIndex >= bucketCount)
			return(false);
		return(buckets[bucketIndex] != null);
	}
}
