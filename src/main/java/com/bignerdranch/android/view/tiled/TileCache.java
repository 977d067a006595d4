/*
 * Base cache that stores nothing: get always returns null, put discards, and clearAll reports a
 * change. Subclasses supply storage and share the lazily created prioritizer that marks tiles high
 * priority.
 */
package com.bignerdranch.android.view.tiled;

import android.graphics.Bitmap;

public class TileCache {

    public void setPrioritizer(Prioritizer aPrioritizer) {
        prioritizer = aPrioritizer;
    }

    public Prioritizer getPrioritizer() {
        // Created on first use; the default marks no tile as high priority.
        if (prioritizer == null) {
            prioritizer = new DefaultPrioritizer();
        }
        return prioritizer;
    }

    private Prioritizer prioritizer;

    public static interface Prioritizer {
        boolean isHighPriority(TileIdentifier tile);
    }

    public Bitmap get(TileIdentifier tile) {
        return null;
    }

    public void put(TileIdentifier tile, Bitmap b) {
        /* no-op */
    }

    /**
     * Without a priority split, clearing low priority means clearing everything.
     */
    public boolean clearLowPriority() {
        return clearAll();
    }

    public boolean clearAll() {
        /* no-op */
        return true;
    }

    private static class DefaultPrioritizer implements Prioritizer {
        @Override
        public boolean isHighPriority(TileIdentifier tile) {
            return false;
        }
    }

}
