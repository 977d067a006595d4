package com.bignerdranch.android.view.tiled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bignerdranch.android.view.Scrollable;

/**
 * A View with no gestural behavior, but instead merely
 * provides the drawing layer and ability to identify, draw, and
 * return position and dimension information for bitmaps in it's area of responsibility.
 */
public class TiledScrollView extends View implements Scrollable {

    /**
     * While true, getTileScale stays at baseTileScale unless the caller passes
     * ignoreScalingParucular.
     */
    private boolean scaling; 
    // TODO: use composition. TiledScrollView should create its own TileDrawer and delegate to it.
    private TileProvider tileProvider;

    /**
     * Calculated tile scale based on view window size
     * (instead of calculating each time needed and refactoring
     * numerous calls - TODO: figure out the best way to do
     * this without sacrificing performance)
     */
    private float tileScale;
    
    /**
     * Calculated scale ratio based on the difference between
     * "ideal" tile scale (the one that tile retrieval calculations
     * are based on, as stored locally) and
     * our tile scale.
     */
    private float scaleRatio;
    /**
     * The rectangle that defines the bounds of the content being shown in the view, in scaled content coordinates.
     */
    private Rect contentWindow;
    /**
     * A copy of the window last passed to setContentWindow. It is null until the first call.
     */
    private Rect unscaledContentWindow;
    private float scale;

    /**
     * baseTileScale is the lowest tile scale. numTileScales caps how many doublings above it are
     * used. scaleJumpPoint is how far past each whole level the view scale must go before the next
     * doubling.
     */
    private float baseTileScale;
    private float numTileScales;
    private float scaleJumpPoint;

    public TiledScrollView(Context context) {
        super(context);
        init();
    }

    public TiledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * contentWindow ends up null, so onDraw and calculateTileBounds draw nothing until
     * setContentWindow runs.
     */
    private void init() {
        contentWindow = new Rect();
        scaling = false;
        unscaledContentWindow = null;
        contentWindow = null;
        scale = 1;
        baseTileScale = 1;
        numTileScales = 3;
        scaleJumpPoint = (float)(.25);
    }

    /**
     * Set the tile size explicitly
     * @param w
     * @param h
     */
    public void setTileSize(int w, int h)
    {
        // tileProvider must already be set; it is dereferenced here without a check.
        tileProvider.setTileSize(w, h);

        // Reapplies the current window and scale so the tile range is recalculated for the new size.
        Rect oldContentWindow = null != unscaledContentWindow ? new Rect(unscaledContentWindow) : new Rect();
        setContentWindow(oldContentWindow, scale);
    }

    /**
     * Sets the base tile scaling. To support higher quality displays base scaling allows you to adjust the base tile scaling.
     * 1 (default) is no scaling, 2 is 2x the tile size or half the number of tiles than without scaling.
     */
    public void setBaseTileScale(float base)
    {
        baseTileScale = base;
        recalculateAndInvalidate();
    }

    /**
     * Set the number of magnifications in offset from base magnification (from the zoom level
     * that has one tile for your image to the magnification
     * set in setBaseTileScale.
     * @param numMagnifications
     */
    public void setNumMagnifications(int numMagnifications)
    {
        numTileScales = numMagnifications;
        recalculateAndInvalidate();
    }

    public void setTileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
    }

    @Override
    public Rect getContentSize() {
        if (null != tileProvider) {
            return tileProvider.getContentSize();
        }
        return new Rect();
    }

    @Override
    public void onScaleBegin() {
        scaling = true;
        recalculateAndInvalidate();
    }

    @Override
    public void onScaleEnd() {
        scaling = false;
        recalculateAndInvalidate();
    }

    /**
     * tileScale is computed first because calculateTileBounds derives scaleRatio from it.
     */
    private void recalculateAndInvalidate() {
        tileScale = getTileScale();
        calculateTileBounds(tileScale);
        invalidate();
    }

    public boolean isScaling() {
        return scaling;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    /**
     * Set the desired content window in unscaled content coordinates - that is
     * the location of the rectangle on the content if the content is at 100% scale.
     */
    @Override
    public void setContentWindow(Rect newContentWindow, float newScale) {
        // Scales each edge and truncates. For example, (100,200,300,400) at scale 2 becomes
        // (200,400,600,800).
        contentWindow = new Rect((int)(newContentWindow.left * newScale), (int)(newContentWindow.top * newScale), (int)(newContentWindow.right * newScale), (int)(newContentWindow.bottom * newScale));
        unscaledContentWindow = new Rect(newContentWindow);
        scale = newScale;
        tileScale = getTileScale();
        calculateTileBounds(tileScale);
    }

    /**
     * Returns the inclusive tile index range that covers contentWindow. It also updates
     * scaleRatio, even on the early return.
     */
    public Rect calculateTileBounds(float scale) {

        // If the view scale is 3 and the tile scale is 2, the ratio is 1.5, so a 256px tile is
        // drawn 384px wide.
        scaleRatio = this.scale / scale;

        // (0,0,-1,-1) makes the inclusive loops in drawTiles run zero times.
        if (null == tileProvider || null == contentWindow || 0 == contentWindow.width() || 0 == contentWindow.height()) {
            return new Rect(0, 0, -1, -1);
        }

        // Figure out the scale.  Since some of the content windows are based on translated zoom levels (due to the fact
        // that we don't have discrete zoom levels with lower resolutions for the entire content) we need to use a slightly more
        // complex "can we layout a tile" function.

        // First we'll get all the information the math will need.
        int startX = contentWindow.left;
        int startY = contentWindow.top;
        int endX = contentWindow.right;
        int endY = contentWindow.bottom;
        int resizedElementWidth = (int) (tileProvider.getTileWidth() * scaleRatio);
        int resizedElementHeight = (int) (tileProvider.getTileHeight() * scaleRatio);
        int maxHorizontalElements = tileProvider.getNumHorizontalTilesAtScale(scale);
        int maxVerticalElements = tileProvider.getNumVerticalTilesAtScale(scale);

        // Calculate the location.
        int startXTile = Math.max(0, startX / resizedElementWidth);
        int startYTile = Math.max(0, startY / resizedElementHeight);
        int endXTile = Math.min(maxHorizontalElements - 1, endX / resizedElementWidth);
        int endYTile = Math.min(maxVerticalElements - 1, endY / resizedElementHeight);

        // Calculate the tile bounds.
        return new Rect(startXTile, startYTile, endXTile, endYTile);
    }
    
    @Override
    public void onDraw(Canvas canvas) {

        if (null == tileProvider || null == contentWindow) {
            return;
        }

        // Uses the scaleRatio left by the last calculateTileBounds call.
        int resizedElementWidth = (int) (tileProvider.getTileWidth() * scaleRatio);
        int resizedElementHeight = (int) (tileProvider.getTileHeight() * scaleRatio);

        // Draw the tiles.
        Rect tileBounds = calculateTileBounds(getTileScale());
        drawTiles(canvas, resizedElementWidth, resizedElementHeight, tileBounds);

    }

    public Rect getContentWindow() {
        return contentWindow;
    }

    public Rect getUnscaledContentWindow() {
        return unscaledContentWindow;
    }

    public float getScale() {
        return scale;
    }

    public float getTileScale() {
        return getTileScale(0, false);
    }

    public float getBaseTileScale() {
        return baseTileScale;
    }

    /**
     * Get scale of the tiles to draw.
     * @param zoomLevelAdjustment Get a zoom level relative to current scale, can be positive or negative.
     * @return the current scale.
     */
    public float getTileScale(int zoomLevelAdjustment, boolean ignoreScalingParucular)
    {
        // Get the tile scale.
        float newTileScale = baseTileScale;
        int i = 1;

        // While scaling, stay at the base zoom level unless told otherwise.
        if (ignoreScalingParucular || !scaling) {
            // With base 1, jump .25 and 3 scales, a view scale of 1.2 gives 1, 1.3 gives 2 and 2.3
            // gives 4. The result never exceeds base * 2^(numTileScales-1). i tracks the level,
            // from 1 to numTileScales.
            for (float z = 1; z < numTileScales && scale > ((z + scaleJumpPoint) * baseTileScale); z++) {
                newTileScale *= 2;
                ++i;
            }
        }

        // The adjustment is applied only if the resulting level stays within 1..numTileScales.
        // Otherwise it is ignored entirely rather than clamped.
        if (zoomLevelAdjustment > 0 && (i + zoomLevelAdjustment) <= numTileScales) {
            for (; zoomLevelAdjustment > 0; zoomLevelAdjustment--)
            {
                newTileScale *= 2;
            }
        } else if (zoomLevelAdjustment < 0 && (i + zoomLevelAdjustment) >= 1) {
            for (; zoomLevelAdjustment < 0; zoomLevelAdjustment++)
            {
                newTileScale /= 2;
            }
        }

        return newTileScale;
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    /**
     * Draws column by column. The first rectangle is the tile's content position minus the window
     * origin, which gives view coordinates.
     */
    public void drawTiles(Canvas canvas, int resizedElementWidth, int resizedElementHeight, Rect tilesToDraw) {
        Rect tileScreenLocation = new Rect();
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        int left = -contentWindow.left + (tilesToDraw.left * resizedElementWidth);
        int top = -contentWindow.top + (tilesToDraw.top * resizedElementHeight);
        tileScreenLocation.left = left;
        tileScreenLocation.top = top;
        tileScreenLocation.right = left + resizedElementWidth;
        tileScreenLocation.bottom = top + resizedElementHeight;    
        
        // These are where we are in content coordinates.
        for (int horizontalTile = tilesToDraw.left; horizontalTile <= tilesToDraw.right; ++horizontalTile) {
            for (int verticalTile = tilesToDraw.top; verticalTile <= tilesToDraw.bottom; ++verticalTile) {
                TileIdentifier imageIdentifier = identifyTile(horizontalTile, verticalTile, tileScale);
                drawTile(imageIdentifier, canvas, tileScreenLocation, paint);

                // Move down a tile.
                tileScreenLocation.offset(0, resizedElementHeight);
            }
            // After each column, return to the first row and step one tile width to the right.
            tileScreenLocation.left += resizedElementWidth;
            tileScreenLocation.top = top;
            tileScreenLocation.right = tileScreenLocation.left + resizedElementWidth;
            tileScreenLocation.bottom = tileScreenLocation.top + resizedElementHeight;
        }
    }

    public void drawTile(TileIdentifier imageIdentifier, Canvas canvas, Rect elementPosition, Paint paint) {
        // A tile the provider returns as null is skipped, leaving that area undrawn.
        Bitmap element = getTileProvider().getTile(imageIdentifier);
        if (element != null) {
            canvas.drawBitmap(element, null, elementPosition, paint);
        }
    }

    /**
     * Subclasses may override this to build their own identifier.
     */
    protected TileIdentifier identifyTile(int horizontalTile, int verticalTile, float tileScale) {
        return new TileIdentifier(horizontalTile, verticalTile, tileScale);
    }
}
