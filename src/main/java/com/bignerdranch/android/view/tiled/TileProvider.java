package com.bignerdranch.android.view.tiled;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Tilers are responsible for taking some base scale of image (typically a raw
 * image) and subdividing that image up into individual tiles that can be cached
 * and drawn to the screen based on what is currently visible. The tiler handles
 * any downloading, decoding, scaling, etc that must be performed on a raw image
 * in order to turn it into the individual components for display. To do so, It
 * needs a source from which to get the raw image. The TileProvider assumes that
 * there is a single source and that it always represents the same image. That 
 * image may change size during the lifetime of a TileProvider, but it should
 * never change.
 */
public abstract class TileProvider {

    private int tileWidth, tileHeight;

    private TileCache cache;

    public TileProvider(int tileWidth, int tileHeight, TileCache cache) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.cache = cache;
    }

    /**
     * Callers pass force=false while drawing, to get only what is ready, and force=true on the
     * loader thread.
     */
    public abstract Bitmap getTile(TileIdentifier tile, boolean force)
            throws IndexOutOfBoundsException;

    public Bitmap getTile(TileIdentifier tile) throws IndexOutOfBoundsException {
        return getTile(tile, true);
    }

    public void setTileSize(int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

     public abstract Rect getContentSize();

     /**
      * Ceiling division after truncating the scaled width. Example: width 1000 at scale 0.5 is
      * 500px, which is 2 tiles of 256.
      */
     public int getNumHorizontalTilesAtScale(float scale) {
         int actualWidth = (int) (getContentSize().width() * scale);
         int nTiles = actualWidth / tileWidth;
         if (actualWidth % tileWidth != 0) {
             // add an extra one
             nTiles++;
         }
         return nTiles;
     }

    public int getNumVerticalTilesAtScale(float scale) {
        int actualHeight = (int) (getContentSize().height() * scale);
        int nTiles = actualHeight / tileHeight;
        if (actualHeight % tileHeight != 0) {
            // add an extra one
            nTiles++;
        }
        return nTiles;
    }

    /**
     * Without a supplied cache, a TileCache that stores nothing is created, so tiles are not
     * cached.
     */
    public TileCache getTileCache() {
        if (cache == null) {
            cache = new TileCache();
        }
        return cache;
    }
}
