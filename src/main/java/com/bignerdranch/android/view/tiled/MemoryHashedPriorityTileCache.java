/*
 * Splits tiles by the prioritizer: high-priority tiles go to a plain map that nothing evicts, the
 * rest to the parent's 24-entry LRU store.
 */
package com.bignerdranch.android.view.tiled;

import android.graphics.Bitmap;

import java.util.HashMap;

public class MemoryHashedPriorityTileCache extends MemoryHashedTileCache {

    private HashMap<TileIdentifier, Bitmap> highPriorityStore = new HashMap<TileIdentifier, Bitmap>();

    public MemoryHashedPriorityTileCache() {
        super(24);
    }

    @Override
    public Bitmap get(TileIdentifier tile) {
        if (getPrioritizer().isHighPriority(tile)) {
            return highPriorityStore.get(tile);
        } else {
            return super.get(tile);
        }
    }

    @Override
    public void put(TileIdentifier tile, Bitmap b) {
        if (getPrioritizer().isHighPriority(tile)) {
            highPriorityStore.put(tile, b);
        } else {
            super.put(tile, b);
        }
    }

    /**
     * Calls the parent's clearAll, emptying only the LRU store and keeping high-priority tiles.
     */
    @Override
    public boolean clearLowPriority() {
        return super.clearAll();
    }

    @Override
    public boolean clearAll() {
        // Reports a change if either store held anything.
        boolean changed = super.clearAll();
        if (!highPriorityStore.isEmpty()) {
            changed = true;
            highPriorityStore.clear();
        }
        return changed;
    }
}
