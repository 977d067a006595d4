package com.melvivik.android.etext.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.bignerdranch.android.view.tiled.TileProvider;
import com.melvivik.android.etext.util.Log;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.IPicture;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A PdfTileProvider provides the tiles used for rendering a single page of a PDF document.
 * 
 */
public class PdfTileProvider extends TileProvider {

    /**
     * The PDF page to create Bitmaps for.
     */
    private PDFPage page;
    
    /**
     * This is the page's picture, drawn into every tile. It is null while no page is set or after
     * getIPicture failed.
     */
    private IPicture pageCache;
    
    /**
     * A flag to indicate that a blank page is displayed.
     */
    private boolean isEmptyPage;
    
    /**
     * The width of the blank page, if asked to be displayed
     */
    private int emptyWidth;
    
    /**
     * The height of the blank page, if asked to be displayed
     */
    private int emptyHeight;
    
    /**
     * Default tiles are 512×512 with a fresh cache.
     */
    public PdfTileProvider() {
        this(512, 512, new TileCache());
    }
    
    public PdfTileProvider(int tileWidth, int tileHeight, TileCache tileCache) {
        super(tileWidth, tileHeight, tileCache);
        
        page = null;
        pageCache = null;
        // The provider starts in blank-page mode. emptyWidth and emptyHeight stay 0 in this class,
        // so the blank page reports a 0×0 content size.
        isEmptyPage = true;
    }

    /**
     * Sets the page for which this renders tiles.
     * In order to reinitialize the {@link PdfTileProvider} with a different {@link PDFPage}
     * instance, pass in null then pass in the new page. That way, the PdfTileProvider is able to clear its cache
     * of tiles belonging to the previous page.
     * 
     * @param p The page to set, which can be null if the tile provider should not provide tiles.
     */
    public void setPage(PDFPage p) {
        // once a page has been set, the blank page is no longer shown
        isEmptyPage = false;
        
        // check to make sure we weren't called twice or something
        if (page != p) {
            page = p;
            // Every change of page, including to null, drops all cached tiles, so no tile of the
            // old page is served for the new one.
            getTileCache().clearAll();
            
            // cache the IPicture
            if (page == null) {
                // A null page leaves blank-page mode off, so getContentSize returns an empty Rect.
                return;
            }
            
            try {
                pageCache = page.getIPicture();
            } catch (PDFException e) {
                pageCache = null;
                Log.d("Pearson PDF Tile Provider", "Error while trying to render page to an IPicture: " + e);
            }
            
        }
    }
    
    @Override
    public Bitmap getTile(TileIdentifier tileIdentifier, boolean loadIfNotCached) throws IndexOutOfBoundsException {
        // check the tile identifier
        boolean isOutOfBound = false;
        StringBuilder errorMessage = new StringBuilder("");
        
        // Valid indices are 0 to n-1 at the tile's scale. Messages for both axes are collected so
        // one exception reports both.
        if (tileIdentifier.x < 0 || tileIdentifier.x >= getNumHorizontalTilesAtScale(tileIdentifier.scale)) {
            isOutOfBound = true;
            errorMessage.append("the X coordinate ").append(tileIdentifier.x).append(" is out of bounds (cannot be less than 0 or greater than ")
                    .append(getNumHorizontalTilesAtScale(tileIdentifier.scale) - 1);
        }
        
        if (tileIdentifier.y < 0 || tileIdentifier.y >= getNumVerticalTilesAtScale(tileIdentifier.scale)) {
            isOutOfBound = true;
            
            if (errorMessage.length() > 0) {
                errorMessage.append(") and ");
            }
            
            errorMessage.append("the Y coordinate ").append(tileIdentifier.y).append(" is out of bounds (cannot be less than 0 or greater than ")
                    .append(getNumVerticalTilesAtScale(tileIdentifier.scale) - 1);
        }
        
        if (isOutOfBound) {
            throw new IndexOutOfBoundsException("The requested tile at scale " + tileIdentifier.scale + " does not exist: " + errorMessage + ").");
        }
        // end check of x and y
        
        Bitmap tile = getTileCache().get(tileIdentifier);
        // A cache miss with loadIfNotCached false returns null without rendering.
        if (tile == null && loadIfNotCached) {
            final int tileWidth = getTileWidth();
            final int tileHeight = getTileHeight();
            
            // try to create a Bitmap to store the raster
            final Rect trueRect = new Rect(tileIdentifier.x * tileWidth, tileIdentifier.y * tileHeight, (tileIdentifier.x + 1) * tileWidth, (tileIdentifier.y + 1) * tileHeight);
            
            try {
                // Each ARGB_8888 512×512 tile takes 512*512*4 = 1,048,576 bytes.
                tile = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                Log.w("Pearson PDF Tile Provider", "Ran out of memory while trying to allocate a bitmap for a tile: " + e);
                Log.w("Pearson PDF Tile Provider", "Clearing low priority tiles");
                
                // free up some space
                if (!getTileCache().clearLowPriority()) {
                    Log.w("Pearson PDF Tile Provider", "Clearing all tiles; memory situation must be pretty dire");
                    getTileCache().clearAll();
                }
                
                // After an out-of-memory error no retry is made; callers get null and must ask
                // again later.
                return null;
            }
            
            // render the Bitmap
            Canvas canvas = new Canvas(tile);
            render(canvas, trueRect, tileIdentifier.scale);
            
            // cache the rendered page
            getTileCache().put(tileIdentifier, tile);
        }
        
        return tile;
    }
    
    /**
     * Synchronized so tiles render one at a time against the shared picture.
     */
    private synchronized void render(Canvas canvas, Rect bounds, float scale) {
        if (isEmptyPage) {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
        } else {
            // first, move the matrix to account for the tile position; then, scale the bitmap
            // the canvas is the tile, not an entire representation of the page's current state
            canvas.setMatrix(new Matrix());
            // A page point maps to point*scale - tile offset. For example, at scale 2 with left
            // 1024, page x 600 lands at tile x 176.
            canvas.translate(-bounds.left, -bounds.top);
            canvas.scale(scale, scale);
            
            // Needs pageCache to be non-null. setPage leaves it null after a PDFException.
            pageCache.draw(canvas);
        }
    }
    
    /**
     * Uses pdf-android SDK methods to determine the width and height of the page.
     */
    @Override
    public Rect getContentSize() {
        if (isEmptyPage) {
            return new Rect(0, 0, emptyWidth, emptyHeight);
        } else {
            final PDFPage p = page;
            
            if (p == null || pageCache == null) {
                return new Rect();
            }
            
            // Display sizes are truncated to whole pixels.
            return new Rect(0, 0, (int) p.getDisplayWidth(), (int) p.getDisplayHeight());
        }
    }

}
