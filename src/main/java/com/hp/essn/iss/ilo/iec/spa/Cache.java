/*
 * Keeps up to 17 colors ranked by recency, where usage 0 is the newest and active-1 the oldest.
 * lru looks a color up by value and inserts it on a miss, and find looks an entry up by its rank.
 * Both move the hit to rank 0 and age the entries that were newer than it. block_counter marks the
 * entries used since the last prune, which drops all the others, and every change in size
 * re-derives pixcode.
 */
package com.hp.essn.iss.ilo.iec.spa;

/**
 * Least-recently-used color cache. The pixel type encoding (pixcode) follows
 * the number of colors currently held in the cache.
 */
public class Cache {
	public class COLOR_ELEMENT {
		public int usage; // 0 = most recently used
		public int color;
		public int block_counter;
	};
	public class COLOR_CACHE {
		public int active; /* number of occupied entries in color cache or free index */
		COLOR_ELEMENT element[] = new COLOR_ELEMENT[17];
	}
	public int pixcode; /* pixel type encoding for the current number of cached colors */
	public COLOR_CACHE colorCache; /* cache of recently used colors */

	/**
	 * reset must run before any lookup because it allocates the 17 elements, which start out null.
	 */
	Cache() {
		colorCache = new COLOR_CACHE();
		reset();
		pixcode = 0x26;

	}
	
	/**
	 * Read only on a hit in lru, with the current active count as the index.
	 */
	int[] lru_lengths = {
		                  0,0,0,1,2,2,3,3,3,3,4,4,4,4,4,4,4,4,0
	};
	
	/**
	 * Only the count is zeroed; the entries keep their old fields, which the loops ignore because
	 * they scan only below active.
	 */
	void display() {
		colorCache.active = 0;
	}
	
	/** look for a usage value in the cache 
	 * @param code usage value to look for
	 * @param c Output the color of the matching entry
	 * @return 0 if found (or the cache is invalid), 1 if not found 
	 */
	int find (int code, int[] c) {
		int i;
		int count;
		int index;
		count=colorCache.active; 
		if(count>colorCache.element.length) return 0;		
		for(i=0;i<count;i++) {
			if(code==colorCache.element[i].usage) {
				c[0]=colorCache.element[i].color;
				
			} else continue;
			
			index=i;
			// Ages only the entries newer than the hit: with ranks [0,1,2] and code 2 they become
			// [1,2,0].
			for (i = 0; i < count; i++) {
				if (colorCache.element[i].usage < code) {
					colorCache.element[i].usage++;
				}
			}
			colorCache.element[index].usage = 0; // most recently used
			colorCache.element[index].block_counter  = 1; /* 1 use */			
			
			return 0;
			}
		return 1;
	}
	
	/** find a color in the cache. If not found, then cache it. The replaced entry is the one with highest usage value.
	 * If the cache is not full, use the next available slot.
	 *
	 * @param c color to search for
	 * @param index Output cache entry tag for color c.
	 * @param length Output encoding length for the number of cached colors
	 * @param usage Output the usage value for the matched entry. 
	 * @return 1 if the color was found in the cache, 0 otherwise
	 */
	int lru(int c, int[] index, int[] length, int[] usage) { 
		int i;
		int next_index = 0;
		int found_color_match = 0;
		int count=colorCache.active;
		if(count>colorCache.element.length) return 0;
		
		// While scanning, next_index remembers the entry ranked count-1, the oldest, as the slot
		// to overwrite if the color is missing.
		for(i=0;i<count;i++) {
			if (c == colorCache.element[i].color)	{
				// length is written only on a hit; on a miss the caller's value stays as it was.
				length[0]= lru_lengths[count];
				index[0] = next_index = i;
				usage[0] = colorCache.element[i].usage;
				found_color_match = 1;
				break;
			}
			else {
				// least recently used slot is replaced by a new color
				if (colorCache.element[i].usage == (count - 1)) next_index = i;
			}
		}

		int last_usage = colorCache.element[next_index].usage;
		if (found_color_match == 0)	{
			// When there is room, the new color takes the next free slot with last_usage equal to
			// count, so every existing entry ages by one. When all 17 slots are used, the oldest
			// slot is overwritten and every entry that was newer ages by one.
			if (count < (colorCache.element.length )) {
				next_index = count;
				last_usage = count;
				count++;
				colorCache.active=count;
				if (colorCache.active < 2) pixcode=0x26;
				else if (colorCache.active == 2) pixcode=0x4;
				else if (colorCache.active == 3) pixcode=0x5;
				else if (colorCache.active < 6) pixcode=0x6;
				else if (colorCache.active < 10) pixcode=0x7;
				else pixcode=0x20;
				}
			colorCache.element[next_index].color = c;
		}
		colorCache.element[next_index].block_counter = 1;
		for (i = 0; i < count; i++)
		{
			if (colorCache.element[i].usage < last_usage)	{
				colorCache.element[i].usage++;
			}
		}
		colorCache.element[next_index].usage = 0; // most recently used
		
		return found_color_match;
	}
	
	void prune() {
		int count=colorCache.active;
		int i;
		if(count>colorCache.element.length) return;
		// Entries not used since the last prune (counter 0) are overwritten by the last active
		// entry, and the same slot is checked again; used entries count down to 0. For counters
		// [1,0,1], slot 0 drops to 0, slot 1 takes slot 2's values and then drops to 0, leaving 2
		// entries.
		for(i=0;i<count;) {
			if (colorCache.element[i].block_counter == 0) {
				// replace the unused entry with the last active one
				colorCache.element[i].block_counter = colorCache.element[--count].block_counter;
				colorCache.element[i].color = colorCache.element[count].color;
				colorCache.element[i].usage = colorCache.element[count].usage;
			}
			else {
				colorCache.element[i].block_counter--;
				i++;
			}		
		}	
		colorCache.active = count;
		if (colorCache.active < 2) pixcode=0x26;
		else if (colorCache.active == 2) pixcode=0x4;
		else if (colorCache.active == 3) pixcode=0x5;
		else if (colorCache.active < 6) pixcode=0x6;
		else if (colorCache.active < 10) pixcode=0x7;
		else pixcode=0x20;
	}

		/* Empties the color cache and clears the usage of every entry */
void reset()  {
			int i;
			colorCache.active = 0;  // empty
			for (i=0; i<colorCache.element.length; i++)	{
				if(colorCache.element[i]==null) colorCache.element[i]=new COLOR_ELEMENT();
				colorCache.element[i].usage = 0;
			}
		}
}
