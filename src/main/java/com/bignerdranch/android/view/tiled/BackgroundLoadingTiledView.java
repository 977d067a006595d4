/*
 * Draws tiles that the cache lacks by queuing loads on a separate looper and redrawing as each
 * finishes. drawTile reads the cache without forcing a load and, unless scaling or paused, posts
 * the tile id as a what-0 message; TileHandler fetches it with force on the loader thread and
 * calls postInvalidate. When the current tile scale differs from the base scale, drawTiles first
 * paints the lower-resolution base tile under any block whose finer tiles are not yet cached. Each
 * draw starts by dropping loads still queued from the previous frame.
 */
package com.bignerdranch.android.view.tiled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

public class BackgroundLoadingTiledView extends TiledScrollView {
    private Handler loadingThreadHandler;
    private boolean paused = false;

    public BackgroundLoadingTiledView(Context context) {
        this(context, null);
    }

    public BackgroundLoadingTiledView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Queued loads are dropped when a pinch starts, and drawTile queues none while scaling.
     */
    @Override
    public void onScaleBegin() {
        super.onScaleBegin();
        if (loadingThreadHandler != null) {
            loadingThreadHandler.removeMessages(0);
        }
    }

    public void clearPendingTileLoads() {
        if (loadingThreadHandler != null) {
            loadingThreadHandler.removeMessages(0);
        }
    }

    public void setTileLoadingLooper(Looper l) {
        // Pending loads on the old handler are dropped before it is swapped; a null looper turns
        // background loading off.
        if (loadingThreadHandler != null) {
            loadingThreadHandler.removeMessages(0);
        }
        if (l != null) {
            loadingThreadHandler = new TileHandler(l);
        } else {
            loadingThreadHandler = null;
        }
    }

    public void pauseBackgroundLoading() {
        clearPendingTileLoads();
        paused = true;
    }

    public void resumeBackgroundLoading() {
        paused = false;
    }

    @Override
    public float getTileScale() {
        return getTileScale(0, true);
    }

    /**
     * Edges are inclusive, matching the inclusive tile ranges that drawTiles loops over.
     */
    private boolean boundsContainsTile(Rect bounds, int x, int y) {
        return x >= bounds.left && x <= bounds.right &&
               y >= bounds.top && y <= bounds.bottom;
    }

    @Override
    public void drawTiles(Canvas c, int tileWidth, int tileHeight, Rect tileBounds) {
        // Each frame queues again whatever it still lacks, so loads left from the last frame are
        // dropped first.
        clearPendingTileLoads();

        Paint p = new Paint();


        p.setFilterBitmap(true);

        float tileScale = getTileScale(0, true);
        getTileScale(-1, true);
        float baseTileScale = getBaseTileScale();

        if (baseTileScale == tileScale) {
            // we don't need to do anything tricky here
            super.drawTiles(c, tileWidth, tileHeight, tileBounds);
            return;
        }

        // Rounded count of high-scale tiles per base tile along each axis; e.g. tile scale 1.0
        // over base 0.25 gives 4, so one base tile spans a 4x4 block.
        int scaleMult = Math.round(tileScale / baseTileScale);


        getScale();
        getTileProvider().getTileWidth();
        getTileProvider().getTileHeight();

        int drawTileWidth = scaleMult * tileWidth;
        int drawTileHeight = scaleMult * tileHeight;

        // draw base (low scale) tiles to the screen from top left to bottom right
        Rect tileDestBounds = new Rect();
        // Integer division picks the base column holding the first visible tile; e.g. tile column
        // 5, scaleMult 4 and 256-pixel tiles give base column 1, placed at 1024 minus the window's
        // left.
        tileDestBounds.left = -getContentWindow().left + tileBounds.left / scaleMult * drawTileWidth;
        tileDestBounds.top = -getContentWindow().top + tileBounds.top / scaleMult * drawTileHeight;
        tileDestBounds.right = tileDestBounds.left + drawTileWidth;
        tileDestBounds.bottom = tileDestBounds.top + drawTileHeight;
        int firstRowTop = tileDestBounds.top;



        Rect subTileDest = new Rect();
        int x, y;

        for (x = tileBounds.left / scaleMult; x <= tileBounds.right / scaleMult; x++) {
            for (y = tileBounds.top / scaleMult; y <= tileBounds.bottom / scaleMult; y++) {

                // determine if we would draw anything
                boolean shouldDrawBaseTile = false;
                int sX, sY;
                // Reads only what is cached (force false) and flags the block if any sub-tile
                // inside tileBounds is missing.
                for (sX = 0; sX < scaleMult; sX++) {
                    for (sY = 0; sY < scaleMult; sY++) {
                        int tileX = x * scaleMult + sX;
                        int tileY = y * scaleMult + sY;
                        if (boundsContainsTile(tileBounds, tileX, tileY)) {
                            Bitmap bmp = getTileProvider().getTile(identifyTile(tileX, tileY, tileScale), false);
                            if (bmp == null) {
                                shouldDrawBaseTile = true;
                            }
                        }
                    }
                }

                // if necessary, draw the base (lower resolution) tile
                if (shouldDrawBaseTile) {
                    // Drawn first and stretched over the whole block, so the cached finer tiles
                    // painted next cover it.
                    TileIdentifier baseTileId = identifyTile(x, y, baseTileScale);
                    drawTile(baseTileId, c, tileDestBounds, p);
                }

                for (sX = 0; sX < scaleMult; sX++) {
                    for (sY = 0; sY < scaleMult; sY++) {
                        int tileX = x * scaleMult + sX;
                        int tileY = y * scaleMult + sY;
                        // Sub-tiles outside tileBounds are skipped; drawTile queues a load for
                        // each one not cached.
                        if (boundsContainsTile(tileBounds, tileX, tileY)) {
                            subTileDest.left = tileDestBounds.left + tileWidth * sX;
                            subTileDest.top = tileDestBounds.top + tileHeight * sY;
                            subTileDest.right = subTileDest.left + tileWidth;
                            subTileDest.bottom = subTileDest.top + tileHeight;

                            TileIdentifier highScaleTileId = identifyTile(tileX, tileY, tileScale);
                            drawTile(highScaleTileId, c, subTileDest, p);
                        }
                    }
                }

                // Steps down one block; after a column ends, the rect moves one block right and
                // back to the first row.
                tileDestBounds.offset(0, drawTileHeight);
            }
            tileDestBounds.left += drawTileWidth;
            tileDestBounds.top = firstRowTop;
            tileDestBounds.right = tileDestBounds.left + drawTileWidth;
            tileDestBounds.bottom = tileDestBounds.top + drawTileHeight;
        }
    }

    @Override
    public void drawTile(TileIdentifier tId, Canvas c, Rect destBounds, Paint p) {
        // The cache recycles the bitmaps it drops, so the loader thread's put waits until the bitmap
        // fetched here is drawn.
        synchronized (getTileProvider().getTileCache()) {
            Bitmap bmp = getTileProvider().getTile(tId, false);
            if (bmp != null) {
                // A null source rect draws the whole tile bitmap scaled into destBounds.
                c.drawBitmap(bmp, null, destBounds, p);
            } else if (!isScaling() && !paused) {
                // if we aren't scaling, try to load the tile in a background thread
                if (loadingThreadHandler != null) {
                    // Each draw that finds the tile missing queues it again; the clear at the
                    // start of drawTiles keeps earlier copies from piling up.
                    Message m = loadingThreadHandler.obtainMessage(0, tId);
                    loadingThreadHandler.sendMessage(m);
                }
            }
        }
    }


    /**
     * Runs on the looper passed to setTileLoadingLooper, not the UI thread.
     */
    private class TileHandler extends Handler {
        public TileHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message m) {
            if (m.what == 0) {
                TileIdentifier tId = (TileIdentifier) m.obj;
                // Fetches with force, then postInvalidate, which may be called off the UI thread,
                // schedules a redraw that reads the tile again without force.
                getTileProvider().getTile(tId, true);
                postInvalidate();

            }
        }
    }
}
