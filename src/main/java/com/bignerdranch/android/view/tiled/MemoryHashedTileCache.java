/*
 * Keeps tiles in an LRU cache bounded by entry count, since sizeOf is not overridden, and recycles
 * each bitmap it lets go of. put and clearAll lock the cache object itself.
 */
package com.bignerdranch.android.view.tiled;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.bignerdranch.android.view.util.Log;

public class MemoryHashedTileCache extends TileCache {

    private LruTileCache store;

    public MemoryHashedTileCache(int maxSize) {
        store = new LruTileCache(maxSize);
    }

    @Override
    public Bitmap get(TileIdentifier tile) {
        return store.get(tile);
    }

    @Override
    public synchronized void put(TileIdentifier tile, Bitmap b) {
        store.put(tile, b);
    }

    @Override
    public synchronized boolean clearAll() {
        // Returns false when already empty, so callers can tell nothing changed.
        if (store.size() == 0) {
            return false;
        } else {
            store.evictAll();
            return true;
        }
    }

    private static class LruTileCache extends LruCache<TileIdentifier, Bitmap> {
        public LruTileCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evict, TileIdentifier key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evict, key, oldValue, newValue);
            Log.d("LruTileCache", "Evicting a bitmap");
            // Runs on eviction, on evictAll and when put replaces a key, so a bitmap handed out
            // earlier must not be drawn after that.
            oldValue.recycle();
        }
    }

}
