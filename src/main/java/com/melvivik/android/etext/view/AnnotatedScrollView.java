/*
 * Draws a page's annotations (highlights, links, notes, audio flows and a bookmark marker) over
 * the tiles painted by the tiled base view, and maps touches back to those annotations. Every
 * page-coordinate item passes through getRect or getTruncatedRect, which subtract the unscaled
 * content window's origin and multiply by getScale(). convertPointF runs the inverse for touches.
 * The show flags and currentPage are shared by onDraw and the hit tests, so a hidden type is
 * neither drawn nor selectable, and turning flows on hides highlights, links and notes.
 * isTouchWithinHighlightHandles must run before resizeHighlight because it records which handle to
 * move, and link icons arrive asynchronously in onImageReceived, which caches them and redraws
 * their area.
 */
package com.melvivik.android.etext.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.bignerdranch.android.view.tiled.BackgroundLoadingTiledView;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.AudioTextSetting;
import com.melvivik.android.etext.model.Block;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.pdf.PdfTileProvider;
import com.melvivik.android.etext.util.Log;

import java.util.HashMap;
import java.util.List;

/**
 * currentPage must be set before the first draw with a non-null content window, and dataStore
 * before any icon link is drawn, because both are dereferenced without null checks.
 */
public class AnnotatedScrollView extends BackgroundLoadingTiledView implements AnnotationViewer,
		SimpleImageDownloader.ImageReceiver {

    // The current page to display
    private ActivePage currentPage;

    // The data store loads link icons for the current book
    private DataStore dataStore;

    // These booleans track which annotation types to show/hide
    private boolean showLinks;
    private boolean showNotes;
    private boolean showHighlights;
    /**
     * showFlows also acts as the flow-mode switch: while it is true, highlights, links and notes
     * are skipped in both drawing and hit testing.
     */
    private boolean showFlows;

    // Bitmaps for icon links by their id
	private HashMap<Integer, BitmapDrawable> linkBitmaps = new HashMap<Integer, BitmapDrawable>();
	
	// Bitmaps for bookmark, highlight, note icons
	private BitmapDrawable bookmarkIndicator;
	/**
	 * One drawable serves both highlight handles; onDraw resets its bounds before each of the two
	 * draws.
	 */
	private BitmapDrawable highlightHandle;
	private BitmapDrawable noteIndicatorPrivate;
	private BitmapDrawable noteIndicatorShared;
	/**
	 * Halos are drawn under a note only while that note is moving, chosen by the note's shared
	 * flag like the indicators.
	 */
	private BitmapDrawable noteHaloPrivate;
	private BitmapDrawable noteHaloShared;
	/**
	 * The playing indicator marks the active flow and the not-playing indicator marks every other
	 * flow, whenever the flow uses an icon.
	 */
	private BitmapDrawable blockPlayingIndicator;
	private BitmapDrawable blockNotPlayingIndicator;
	
	// The currently selected highlight handle if any
	// This will be 0 for none, 1 for top or 2 for bottom
	private int selectedHighlightHandle;
	
	/**
	 * Supplies the current book's hotspot styling and the user role id used in the ownership check
	 * of selectHighlight.
	 */
	private PearsonApplication app;
	
	public AnnotatedScrollView(Context context) {
		this(context, null);
	}
	
	/**
	 * All drawables are decoded once here, so onDraw only sets bounds and draws them on each
	 * frame.
	 */
	public AnnotatedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Load the bitmaps
		Resources resources = getResources();
		bookmarkIndicator = new BitmapDrawable(resources,
				BitmapFactory.decodeResource(resources, R.drawable.book_mark));
		
		highlightHandle = new BitmapDrawable(resources,
				BitmapFactory.decodeResource(resources, R.drawable.highlight_handle));
		
		noteIndicatorPrivate = new BitmapDrawable(resources,
				BitmapFactory.decodeResource(resources, R.drawable.note_indicator_private));
		noteIndicatorShared = new BitmapDrawable(resources,
				BitmapFactory.decodeResource(resources, R.drawable.note_indicator_shared));
		
		noteHaloPrivate = new BitmapDrawable(resources,
				BitmapFactory.decodeResource(resources, R.drawable.note_halo_private));
		noteHaloShared = new BitmapDrawable(resources,
				BitmapFactory.decodeResource(resources, R.drawable.note_halo_shared));
		
		blockPlayingIndicator = new BitmapDrawable(resources,
				BitmapFactory.decodeResource(resources, R.drawable.block_playing));
		blockNotPlayingIndicator = new BitmapDrawable(resources,
				BitmapFactory.decodeResource(resources, R.drawable.block_not_playing));

    	// The cast requires the application context to be that application class, otherwise
    	// construction throws ClassCastException.
    	app = (PearsonApplication) context.getApplicationContext();
	}
	
	public PdfTileProvider getPdfTileProvider() {
		// Throws ClassCastException if the installed tile provider is of another type.
		return (PdfTileProvider) getTileProvider();
	}

	public ActivePage getCurrentPage() {
		return currentPage;
	}
	
	public void setCurrentPage(ActivePage currentPage) {
		// Does not invalidate, so the new page shows only on the next draw.
		this.currentPage = currentPage;
	}
		
	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}
	
	// We have various toggles to show/hide annotation types
		
	public void setShowLinks(boolean show) {
		showLinks = show;
	}

	public void setShowNotes(boolean show) {
		showNotes = show;
	}

	public void setShowHighlights(boolean show) {
		showHighlights = show;
	}
	
	public void setShowFlows(boolean show) {
		showFlows = show;
	}
	
	public boolean linksAreShowing() {
		return showLinks;
	}

	public boolean notesAreShowing() {
		return showNotes;
	}

	public boolean highlightsAreShowing() {
		return showHighlights;
	}
	
	private boolean areFlowsActive() {
		// Flow display and flow mode are the same flag, so this always matches showFlows.
		return showFlows;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Fill the canvas with the background color, under the tiles
		canvas.drawColor(Color.WHITE);
		// The white fill goes first so areas without loaded tiles show white. Annotations are
		// painted after the tiles, in the order highlights, links, notes, flows, bookmark, so
		// later ones cover earlier ones.
		super.onDraw(canvas);
		
		int NotForHotspotsXValue = 1;
				
		// If the content window is null it is not ready to be drawn yet
		Rect contentWindow = getUnscaledContentWindow();
		if (contentWindow == null) {
			// Returning here keeps currentPage and the coordinate helpers from being used before
			// the view is laid out.
			return;
		}
		
		// Draw any highlights
		boolean flowIsActive = areFlowsActive();
		List<Highlight> highlights = currentPage.getHighlights();
		if (showHighlights && !flowIsActive && highlights != null) {
			for (Highlight aHighlight : highlights) {
				
		    	// Width or height can be negative after a bottom-handle resize, which yields an
		    	// inverted rectangle here.
		    	RectF highlightRectF = getRect(aHighlight);
		    	
        		// color and alpha level
		    	Paint paint = new Paint();
		    	
		    	try {
		    		// Colour codes are stored without the leading hash, so "FFFF00" becomes
		    		// "#FFFF00". A malformed code falls back to blue.
		    		paint.setColor(Color.parseColor("#" + aHighlight.getColorCode()));
		    	} catch(IllegalArgumentException e) {
		    		paint.setColor(Color.BLUE);
		    	}
		    	
		    	// The alpha is set after the colour because setColor replaces the alpha as well.
		    	// 127 is about half opacity, so the page text stays visible.
		    	paint.setAlpha(127);
		    	
		    	// An inverted rectangle counts as empty and would not be drawn,
		    	// so swap its edges to make sure we're always drawing something.
		    	if (highlightRectF.isEmpty()) {
		    		// Example: at scale 1, a highlight at x 100 with width -40 arrives as left
		    		// 100, right 60, and is drawn from 60 to 100.
		    		if (highlightRectF.left > highlightRectF.right) {
		    			float temp = highlightRectF.left;
		    			highlightRectF.left = highlightRectF.right;
		    			highlightRectF.right = temp;		    				
		    		}
		    		
		    		if (highlightRectF.top > highlightRectF.bottom) {
		    			float temp = highlightRectF.top;
		    			highlightRectF.top = highlightRectF.bottom;
		    			highlightRectF.bottom = temp;		    				
		    		}		    			
		    	}
		    	
		    	
		    	// round rectangle given coordinates and radius
		    	canvas.drawRoundRect(highlightRectF, 5, 5, paint);
					    
		    	// Handles are drawn only while the highlight is in edit mode: a 40-pixel square
		    	// centred on the top-left corner and another on the bottom-right corner.
		    	if (aHighlight.isEditing() && highlightHandle != null) {
		    		RectF highlightRect = getRect(aHighlight);

			    	Paint bkgPaint = new Paint();
			    	bkgPaint.setAlpha(127);
		    		
			    	Rect truncatedHighlightHandleTop = getTruncatedHighlightHandleTop(aHighlight);
			    	highlightHandle.setBounds(truncatedHighlightHandleTop);
			    	highlightHandle.draw(canvas);
			    	
			    	Rect truncatedHighlightHandleBottom = getTruncatedHighlightHandleBottom(aHighlight);
			    	highlightHandle.setBounds(truncatedHighlightHandleBottom);
			    	highlightHandle.draw(canvas);
			    	}
		    	}
			}

    	// Draw links (styles come from the current book)
		List<Region> links = currentPage.getLinks();
		if (showLinks && !flowIsActive && links != null) {
			
			ActiveBook ab = app.getCurrentBook();
			boolean linkUnderlined = ab.isUnderlineHotspot();
			// The book stores alpha as a percentage, so 40 becomes 40 * 255 / 100 = 102.0, then
			// 102 after the cast.
			float unfilteredRegionAlpha = ab.getRegionHotspotAlpha() * 255F / 100F;
			
			int regionAlpha = (int) unfilteredRegionAlpha;
			
			String linkColor = ab.getUnderlineHotspotColor();
			// The underline thickness is multiplied by the zoom scale so it grows with the page.
			float underlineWidth = ab.getUnderlineHotspotThickness() * getScale();
			String hotspotColor = ab.getHotspotColor();
			
			for (Region r : links) {
		    	
				int iconTypeId = r.getIconTypeId();
				
				// Icon regions whose type id equals NotForHotspotsXValue fall through to the
				// rectangle branch like non-icon regions.
				if (r.isIcon() && iconTypeId != NotForHotspotsXValue) {
					
					// If we don't have the bitmap for this link yet then
					// ask the data store to load it
					BitmapDrawable bitmapDrawable = linkBitmaps.get(iconTypeId);
					// Bitmaps are cached by icon type id, so all regions sharing an id share one
					// bitmap. Until it arrives, the load is requested on every draw and nothing is
					// drawn for the region.
					if (bitmapDrawable == null) {
						dataStore.loadIconForCurrentBook(r, this);
					} else {
	    				Rect truncatedIconRect = getTruncatedRect(r);
	    	    		bitmapDrawable.setBounds(truncatedIconRect);
	    	    		bitmapDrawable.draw(canvas);
					}
				} else {
					
					// Use default drawing style for rectangle
					boolean transparent = r.isTransparent();
					
					// If it's transparent, ignore these settings
					Paint bkgPaint = new Paint();
					// Transparent and underlined regions get a fully transparent fill, so only
					// plain opaque regions show the hotspot colour.
					if (transparent) {
						bkgPaint.setColor(Color.TRANSPARENT);
					} else if (linkUnderlined) {
						bkgPaint.setColor(Color.TRANSPARENT);
					} else {
						try {
							// Any parse failure, including a null colour string, falls back to
							// "#FFCC99". The region alpha is applied after the colour so it is not
							// overwritten.
							bkgPaint.setColor(Color.parseColor(hotspotColor));
						} catch (Exception ex) {
							bkgPaint.setColor(Color.parseColor("#FFCC99"));
						}
						bkgPaint.setAlpha(regionAlpha);
					}
		    		
		    		RectF regionRect = getRect(r);
					canvas.drawRect(regionRect, bkgPaint);
					
					if (linkUnderlined && !transparent) {
						
			    		// The underline is centred on the rectangle's bottom edge: with bottom 200
			    		// and width 4 it spans 198 to 202.
			    		RectF linkRect = new RectF(regionRect.left, regionRect.bottom - underlineWidth / 2, 
			    				regionRect.right, regionRect.bottom + underlineWidth / 2);
					
			    		Paint paint = new Paint();
				    	try {
				    		paint.setColor(Color.parseColor(linkColor));
				    	} catch(IllegalArgumentException e) {
				    		paint.setColor(Color.BLUE);
				    	}
				    	
				    	canvas.drawRect(linkRect, paint);
					}
		    	}
	    	}
		}
		

		List<Note> notes = currentPage.getNotes();
		if (showNotes && !flowIsActive && notes != null) {
			
			for (Note n : notes) {
				
    			// Notes always occupy a 30 by 30 page-unit square at their x and y.
    			Rect noteRect = getTruncatedRect(n);

		    	Paint paint = new Paint();
		    	// noteColor is used only in the fallback branch, when the matching indicator
		    	// drawable is null.
		    	int noteColor = n.isShared() ? Color.YELLOW : Color.GREEN;
		    	
		    	BitmapDrawable bitmapDrawable = n.isShared() ? noteIndicatorShared : noteIndicatorPrivate;
		    	if (bitmapDrawable != null) {
		    		
		    		// Show moving notes with a "halo"
		    		if (n.isMoving()) {
		    			BitmapDrawable haloDrawable = n.isShared() ? noteHaloShared : noteHaloPrivate;
			    		// The halo starts 15 units before the note and spans 60, so it shares the
			    		// note's centre. For a note at x 100 the halo covers 85 to 145 and the
			    		// note covers 100 to 130.
			    		Rect truncatedHaloRect = getTruncatedHaloRect(n);
			    		haloDrawable.setBounds(truncatedHaloRect);
				    	haloDrawable.draw(canvas);
				    	
			    		paint.setAlpha(76);
		    		}
			    	
		    		bitmapDrawable.setBounds(noteRect);
			    	bitmapDrawable.draw(canvas);
		    	} else {
	
			    	paint.setColor(noteColor);
			    	paint.setAlpha(127);
			    	canvas.drawRoundRect(new RectF(noteRect), 10, 10, paint);
		    	}
	    	}
		}
    	
    	// Draw audio flows
    	AudioTextSetting.AudioTextSettingsList audioTextSettings = currentPage.getAudioTextSettings();
		FlowContainer flowContainer = currentPage.getFlowContainer();
		// The flow container may be absent, in which case the whole flow section is skipped.
		List<Flow> flows = (flowContainer == null) ? null : flowContainer.getFlows();
		if (showFlows && flowIsActive && flows != null) {
			
			// Flows reuse the book's hotspot colour, with the same "#FFCC99" fallback and half
			// alpha as link rectangles.
			String flowColor = app.getCurrentBook().getHotspotColor();
			
			Paint paint = new Paint();
			int defaultFlowColor = getResources().getColor(R.color.audio_region_salmon);
			try {
				paint.setColor(Color.parseColor(flowColor));
			} catch(Exception ex) {
				paint.setColor(Color.parseColor("#FFCC99"));
			}
			paint.setAlpha(127);
			
			for (Flow flow : flows) {
				
				// The icon square is always 30 by 30 page units at the icon point, even for flows
				// drawn as rounded rectangles.
				Rect flowRect = getTruncatedRect(flow);
				
				Flow currentFlow = currentPage.getActiveFlow();
				// The active flow is matched by its flow order value, not by object identity.
				if (currentFlow != null && flow.getFloworder() == currentFlow.getFloworder()) {
					// This flow is active
					
					if (currentFlow.getUseicon() == null || !currentFlow.getUseicon().equals("N")) {
						// A null useicon or any value other than "N" draws the indicator icon. "N"
						// draws a rounded rectangle sized by the flow's icon width and height.
						blockPlayingIndicator.setBounds(flowRect);
						blockPlayingIndicator.draw(canvas);
					} else {
						RectF rectF = getRect(currentFlow);

						canvas.drawRoundRect(rectF, 5, 5, paint);
					}
					
					// Word rectangles are drawn only for the block whose start time equals the
					// active block's, and only inside the active flow.
					Block activeBlock = currentPage.getActiveBlock();
					List<Block> currentBlocks = flow.getBlocks();
					if (currentBlocks != null) {
						for (Block block : currentBlocks) {
							if (activeBlock != null && block.getStartTime() == activeBlock.getStartTime() && block.getWords() != null) {
								for (Word word : block.getWords()) {
									RectF rectF2 = getRect(word);
									
									Paint wordPaint = new Paint();
									
									Word activeWord = currentPage.getActiveWord();
									// The active word is also matched by start time. It gets the
									// block's active-word setting, and every other word gets the
									// inactive one.
									if (activeWord != null && word.getStartTime() == activeWord.getStartTime()) {
										// This is the current active word
										AudioTextSetting activeWordSetting = audioTextSettings.getActiveWordSettingForBlock(block);
										
										if (activeWordSetting != null) {
											
											// Only the underline style changes the drawn area
											if (activeWordSetting.getTextStyle().compareTo("U") == 0) {
												// With the underline style, the word box becomes a
												// band 2 * scale tall centred on its bottom edge: at
												// scale 1.5 and bottom 300 it runs from 298.5 to
												// 301.5.
												float dotThickness = 1.0F;
												float regionWidth = dotThickness * getScale();
												rectF2.top = rectF2.bottom - regionWidth;
												rectF2.bottom = rectF2.bottom + regionWidth;
											}
											
											try {
												wordPaint.setColor(Color.parseColor(activeWordSetting.getColor()));
											} catch (IllegalArgumentException e) {
										    	wordPaint.setColor(Color.YELLOW);												
											}
								    		// Transparency is a percentage and the arithmetic is
								    		// integer, so 60 gives 60 * 255 / 100 = 153.
								    		// Multiplying first keeps the fraction from truncating
								    		// to zero.
								    		wordPaint.setAlpha(activeWordSetting.getTransparency() * 255/ 100);
										} else {
									    	// Without a setting, the active word is
									    	// half-transparent yellow; inactive words get green.
									    	wordPaint.setColor(Color.YELLOW);
									    	wordPaint.setAlpha(127);
										}

									} else {
										
										// This is not the current active word
										AudioTextSetting inactiveWordSetting = audioTextSettings.getInactiveWordSettingForBlock(block);
										
										if (inactiveWordSetting != null) {
											
											// Only the underline style changes the drawn area
											if (inactiveWordSetting.getTextStyle().compareTo("U") == 0) {
												// Same underline band as for the active word,
												// applied with the inactive setting.
												float dotThickness = 1.0F;
												float regionWidth = dotThickness * getScale();
												rectF2.top = rectF2.bottom - regionWidth;
												rectF2.bottom = rectF2.bottom + regionWidth;
											}
											
											try {
												wordPaint.setColor(Color.parseColor(inactiveWordSetting.getColor()));
											} catch (IllegalArgumentException e) {
										    	wordPaint.setColor(Color.GREEN);												
											}
								    		wordPaint.setAlpha(inactiveWordSetting.getTransparency() * 255/ 100);
										} else {
									    	wordPaint.setColor(Color.GREEN);
									    	wordPaint.setAlpha(127);
										}
									}
									
						    		canvas.drawRect(rectF2,  wordPaint);
								}
							}
						}
					}
				
				} else {
					
					// Same icon-or-rectangle choice as for the active flow, using the not-playing
					// indicator.
					if (flow.getUseicon() == null || !flow.getUseicon().equals("N")) {
						blockNotPlayingIndicator.setBounds(flowRect);
						blockNotPlayingIndicator.draw(canvas);
					} else {
						RectF rectF = getRect(flow);

						canvas.drawRoundRect(rectF, 5, 5, paint);
					}
				}
			}
		}

		// Draw a bookmark indicator if we're bookmarked
		if (currentPage.isBookmarked()) {
			
			if (bookmarkIndicator != null) {
				Bitmap bookmarkBitmap = bookmarkIndicator.getBitmap();
	    		// The bookmark covers 23 by 85 page units at the page's top-left corner, so it
	    		// scrolls and zooms with the page.
	    		bookmarkIndicator.setBounds(getTruncatedRect(0, 0, 23, 85));
	    		bookmarkIndicator.draw(canvas);
			}
		}
	}
	
	public RectF getRect(Highlight h) {
		// Width and height are used as stored, so a negative size yields an inverted rectangle
		// that drawing and hit testing handle separately.
		return getRect(h.getX(), h.getY(), h.getWidth(), h.getHeight());
	}
	
	public RectF getRect(Note n) {
		// Note that notes are fixed width/height
		return getRect(n.getX(), n.getY(), 30, 30);
	}
	
	public RectF getRect(Region region) {
		return getRect(region.getRegionX(), region.getRegionY(), 
				region.getRegionWidth(), 
				region.getRegionHeight());
	}

	public RectF getRect(Word word) {
		// Word rectangles already hold page coordinates, so only their origin and size are passed
		// through the shared conversion.
		RectF incomingRectF = word.getRectF();
		
		return getRect(
				incomingRectF.left, 
				incomingRectF.top,
				incomingRectF.width(),
				incomingRectF.height());
	}
	
	public RectF getRect(Flow f) {
		
		// Icon flows get a fixed 30 by 30 box. Flows marked "N" use their own icon width and
		// height.
		if (f.getUseicon() == null || !f.getUseicon().equals("N")) {
			return getRect(f.getIconPoint().x, f.getIconPoint().y, 30, 30);
		} else {
			return getRect(f.getIconPoint().x, f.getIconPoint().y, f.getIconWidth(), f.getIconHeight());
		}
	}
	
	/**
	 * Expects a non-null content window. Example: x 150 with window left 100 at scale 2 gives left
	 * (150 - 100) * 2 = 100, and width 30 gives right 160.
	 */
	private RectF getRect(float x, float y, float width, float height) {
		// The PDF coordinates are relative to the whole PDF page (not just the content window) so
		// we have to adjust them to get the position within the current content window
		float left = (x - getUnscaledContentWindow().left) * getScale();
		float top = (y - getUnscaledContentWindow().top) * getScale();
		float right = left + width * getScale();
		float bottom = top + height * getScale();
		return new RectF(left, top, right, bottom);
	}
	
	/**
	 * Integer variant used to set drawable bounds. Notes keep their fixed 30-unit size.
	 */
	public Rect getTruncatedRect(Note n) {
		// Note that notes are fixed width/height
		return getTruncatedRect(n.getX(), n.getY(), 30, 30);
	}
	
	public Rect getTruncatedRect(Region region) {
		return getTruncatedRect(region.getRegionX(), region.getRegionY(), 
				region.getRegionWidth(), 
				region.getRegionHeight());
	}

	/**
	 * Unlike getRect(Flow), this always returns the 30-unit icon square, whatever useicon says.
	 */
	public Rect getTruncatedRect(Flow f) {
		// Flows are drawn as fixed width/height
		return getTruncatedRect(f.getIconPoint().x, f.getIconPoint().y, 30, 30);
	}
	
	/**
	 * Page-to-view conversion like getTruncatedRect, but for a 60-unit square starting 15 units
	 * before the note.
	 */
	public Rect getTruncatedHaloRect(Note n) {
		// Note that notes are fixed width/height
		int left = (int) ((n.getX() - getUnscaledContentWindow().left - 30 + 15) * getScale());
		int top = (int) ((n.getY() - getUnscaledContentWindow().top - 30 + 15) * getScale());
		int right = (int) (left + 60 * getScale());
		int bottom = (int) (top + 60 * getScale());
		return new Rect(left, top, right, bottom);
	}
	
	
	/**
	 * left and top are truncated before the scaled size is added, so the box is anchored on whole
	 * pixels. x 150.7 with window left 100 at scale 1 gives left 50 and, for width 30, right 80.
	 */
	private Rect getTruncatedRect(float x, float y, float width, float height) {
		// The PDF coordinates are relative to the whole PDF page (not just the content window) so
		// we have to adjust them to get the position within the current content window
		int left = (int) ((x - getUnscaledContentWindow().left) * getScale());
		int top = (int) ((y - getUnscaledContentWindow().top) * getScale());
		int right = (int) (left + width * getScale());
		int bottom = (int) (top + height * getScale());
		return new Rect(left, top, right, bottom);
	}


	/**
	 * This method orchestrates the process of finding the region (url link) that
	 * the passed in x/y corresponds to and returning it.  We may return:
	 *   - null
	 *   - a region (url link) for the corresponding x/y
	 */
	@Override
	public Region getLink(int x, int y) {

		// If the content window is null it is not ready to be drawn yet
		Rect contentWindow = getUnscaledContentWindow();
		if (contentWindow == null) {
			return null;
    	}
		
		List<Region> links = currentPage.getLinks();
    	if (links != null && linksAreShowing() && !areFlowsActive()) {
    		for (Region r : links) {
    			RectF rectF = getRect(r);
    			
    			// On large screens the hit box is stretched vertically so short links are easier
    			// to tap.
    			if (largeScreenCheckAndScale(rectF).contains(x, y)) {
    				return r;
    			}
	    	}
    	}
    	
    	if (isScreenLarge()) {
    		if (links != null && linksAreShowing() && !areFlowsActive()) {
        		for (Region r : links) {
        			RectF rectF = getRect(r);
        			
        			if (largeScreenCheckAndScale(rectF).contains(x, y)) {
        				return r;
        			}
    	    	}
        	}    		
    	}
		
    	// We didn't find what the user tapped on so return null
		return null;
	}


	private boolean isScreenLarge() {
		// Only the LARGE size bucket matches. Because of the mask comparison, XLARGE and smaller
		// buckets do not.
		return (getContext().getResources().getConfiguration().screenLayout 
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Grows the rectangle by a fraction of its height above and below, leaving the width
	 * unchanged. For height 20: below scale 1.3 the factor is 4/5, adding 16 on each side for 52
	 * in total; otherwise it is 1/2, adding 10 on each side for 40.
	 */
	private RectF largeScreenCheckAndScale(RectF rectF) {
		RectF scaledRectF;
		if (isScreenLarge()) {
			
    		float scale = getScale();
    		float scaleFactor;
    		if (scale < 1.3) {
    			scaleFactor = 4/5F;
    		} else {
    			scaleFactor = 1/2F;
    		}
    		  		
    		float scaledHeight = scaleFactor * (rectF.bottom - rectF.top);

    		scaledRectF =
    				new RectF(rectF.left, rectF.top - scaledHeight, 
    						  rectF.right, rectF.bottom + scaledHeight);
    		
    		return scaledRectF;
    	} else {
    		return rectF;
    	}
	}

	@Override
	public Highlight selectHighlight(float x, float y) {
		return selectHighlight((int) x, (int) y);
	}
		
	/**
	 * Coordinates are view pixels. The float overload truncates them toward zero before calling
	 * this one.
	 */
	public Highlight selectHighlight(int x, int y) {
		
		// If the content window is null it is not ready to be drawn yet
		Rect contentWindow = getUnscaledContentWindow();
		if (contentWindow == null) {
			return null;
    	}

		// The default behavior will be to return null meaning nothing was tapped
		Highlight selectedHighlight = null;
		
		List<Highlight> highlights = currentPage.getHighlights();
		if (highlights != null && highlightsAreShowing() && !areFlowsActive()) {
			
			for (Highlight aHighlight : highlights) {
				// Every visible highlight leaves resize mode before the test, so at most one ends
				// up selected. The last match in the list wins, which is the one drawn on top.
				aHighlight.setEditMode(Highlight.EDIT_MODE_NONE);
				
    			if (highlightContainsPoint(aHighlight, new Point(x, y))) {
    				selectedHighlight = aHighlight;
    			}
	    	}

		}

		if (selectedHighlight != null) {
			
			// If the user does not own this Document Object prevent them
			// from editing it
			boolean doesUserOwnObject = selectedHighlight.getRoleTypeId() == app.getUserRoleId();
			// Highlights owned by another role return null. Their edit modes have already been
			// cleared by the loop.
			if (!doesUserOwnObject) {
				return null;
			}
			
			// Moving this one to the end of the list so that it's drawn on
			// top of the other objects
			highlights.remove(selectedHighlight);
			highlights.add(selectedHighlight);

			selectedHighlight.setEditMode(Highlight.EDIT_MODE_RESIZE);
			
			this.invalidate();
		}
		
		return selectedHighlight;
	}

	@Override
	public Highlight getHighlightById(long selectedHighlightId) {
		Highlight selectedHighlight = null;
		List<Highlight> highlights = currentPage.getHighlights();
		if (highlights != null) {
			for (Highlight aHighlight : highlights) {
				if (aHighlight.getHighlightId() == selectedHighlightId) {
					selectedHighlight = aHighlight;
					break;
				}
			}
		}
		
		return selectedHighlight;
	}

	private boolean highlightContainsPoint(Highlight h, Point p) {
		return highlightContainsPoint(h, new PointF(p.x, p.y));
	}

	/**
	 * Handles inverted rectangles by testing the half-open range between the two edges in either
	 * order. For left 100 and right 60, x must lie in [60, 100).
	 */
	private boolean highlightContainsPoint(Highlight h, PointF p) {
		RectF r = getRect(h);
		boolean xInX;
		if (r.right >= r.left) {
			xInX = p.x >= r.left && p.x < r.right;
		} else {
			xInX = p.x < r.left && p.x >= r.right;
		}
		boolean xInY;
		if (r.bottom >= r.top) {
			xInY = p.y >= r.top && p.y < r.bottom;
		} else {
			xInY = p.y < r.top && p.y >= r.bottom;
		}
		return xInX && xInY;
	}

	@Override
	public Highlight getHighlightByPendingId(long pendingId) {
		Highlight selectedHighlight = null;
		List<Highlight> highlights = currentPage.getHighlights();
		if (highlights != null) {
			for (Highlight aHighlight : highlights) {
				if (aHighlight.getPendingId() == pendingId) {
					selectedHighlight = aHighlight;
					break;
				}
			}
		}
		
		return selectedHighlight;
	}
	
	/**
	 * Builds a 60 by 60 highlight centred on the touch and shifts it inward to fit the content
	 * bounds. The page list is not touched. Example: touch at page x 10 with content left 0 gives
	 * left -20, so delta.x becomes -30 + 20 = -10 and x becomes 0. Because the checks use else-if,
	 * only the left or top edge is corrected when the content is narrower than 60.
	 */
	public Highlight createNewHighlight(PointF touchPoint) {
    	Highlight h = new Highlight();
    	
    	PointF highlightPos = convertPointF(touchPoint);
    	Point delta = new Point(-30, -30);
    	Rect contentSize = getContentSize();
    	float x = highlightPos.x;
    	float y = highlightPos.y;
    	int left = (int) x - 30;
    	int right = (int) x + 30;
    	int top = (int) y - 30;
    	int bottom = (int) y + 30;
    	if (contentSize.left > left) {
    		delta.x += contentSize.left - left;
    	} else if (contentSize.right < right) {
    		delta.x -= right - contentSize.right;
    	}
    	if (contentSize.top > top) {
    		delta.y += contentSize.top - top;
    	} else if (contentSize.bottom < bottom) {
    		delta.y -= bottom - contentSize.bottom;
    	}
    	highlightPos.offset(delta.x, delta.y);
    	h.setX((int) highlightPos.x);
    	h.setY((int) highlightPos.y);
    	
    	h.setWidth(60);
    	h.setHeight(60);
    	return h;
	}

	@Override
	public Note selectNote(float x, float y) {
		return selectNote((int) x, (int) y);
	}

	/**
	 * The first note in list order whose box, stretched on large screens, contains the point wins.
	 */
	public Note selectNote(int x, int y) {
		
		// If the content window is null it is not ready to be drawn yet
		Rect contentWindow = getUnscaledContentWindow();
		if (contentWindow == null) {
			return null;
    	}
		
		Note selectedNote = null;
		
		List<Note> notes = currentPage.getNotes();
    	if (notes != null && notesAreShowing() && !areFlowsActive()) {
    		for (Note n : notes) {
    			RectF rectF = getRect(n);
    			
    			if (largeScreenCheckAndScale(rectF).contains(x, y)) {
    				selectedNote = n;
    				break;
    			}
	    	}
    	}
    	
    	return selectedNote;
	}

	/**
	 * Returns the first note with the id, or null when none matches or the list is null.
	 */
	public Note getNoteById(long selectedNoteId) {
		Note selectedNote = null;
		List<Note> notes = currentPage.getNotes();
		if (notes != null) {
			for (Note aNote : notes) {
				if (aNote.getNoteId() == selectedNoteId) {
					selectedNote = aNote;
					break;
				}
			}
		}
		return selectedNote;
	}

	/**
	 * Same lookup as getNoteById, keyed on the pending id.
	 */
	public Note getNoteByPendingId(long pendingId) {
		Note selectedNote = null;
		List<Note> notes = currentPage.getNotes();
		if (notes != null) {
			for (Note aNote : notes) {
				if (aNote.getPendingId() == pendingId) {
					selectedNote = aNote;
					break;
				}
			}
		}
		return selectedNote;
	}
	
	@Override
	public void moveNote(Note selectedNote, PointF newTopLeft) {
    	
    	// The point is treated as the touch centre, not a top-left corner. The conversion turns it
    	// into page units before the 15-unit offset.
    	PointF notePos = convertPointF(newTopLeft);
    	
    	// Notes are 30x30 so offset by 15 to put touchPoint
    	// in the center
    	notePos.offset(-15, -15);
    	
    	// Notes do not get clamped to page boundaries
    	selectedNote.setX((int) notePos.x);
    	selectedNote.setY((int) notePos.y);
	}

	/**
	 * Returns a new note centred on the touch. The page's note list is not changed.
	 */
	public Note addNote(PointF touchPoint) {
    	Note n = new Note();
    	
    	PointF notePos = convertPointF(touchPoint);
    	
    	// Notes are 30x30 so offset by 15 to put touchPoint
    	// in the center
    	notePos.offset(-15, -15);
    	
    	// Notes do not get clamped to page boundaries
    	n.setX((int) notePos.x);
    	n.setY((int) notePos.y);
    	
    	return n;
	}
	
	/**
	 * Hit-tests flows against getRect(Flow) in view pixels, without the large-screen stretch. Only
	 * works while flow mode is on.
	 */
	public Flow getFlow(int x, int y) {
		// If the content window is null it is not ready to be drawn yet
		if (getUnscaledContentWindow() == null) {
			return null;
		}
	
		FlowContainer container = currentPage.getFlowContainer();
		if (container == null) {
			return null;
		}
		List<Flow> flows = container.getFlows();
    	if (flows != null && areFlowsActive()) {
			for (Flow flow : flows) {
				RectF rectF = getRect(flow);
				if (rectF.contains(x, y)) {
					return flow;
				}
			}			
		}		

		return null;
	}

	@Override
	public boolean isTouchWithinHighlight(PointF touchPos, Highlight selectedHighlight) {
		return highlightContainsPoint(selectedHighlight, touchPos);
	}

	/**
	 * Must run before resizeHighlight: it stores 1 for the top handle, 2 for the bottom handle,
	 * and 0 for neither, and the top handle is tested first when the two overlap.
	 */
	@Override
	public boolean isTouchWithinHighlightHandles(PointF touchPoint, Highlight selectedHighlight) {
		
		RectF highlightHandleRectTop = getHighlightHandleTop(selectedHighlight);
		if (highlightHandleRectTop.contains(touchPoint.x, touchPoint.y)) {
			
			selectedHighlightHandle = 1;
			
			return true;
		}
		
		RectF highlightHandleRectBottom = getHighlightHandleBottom(selectedHighlight);
		if (highlightHandleRectBottom.contains(touchPoint.x, touchPoint.y)) {

			selectedHighlightHandle = 2;
			
			return true;
		}
		
		selectedHighlightHandle = 0;
		
		return false;
	}

	/**
	 * The 60-pixel touch target is centred on the highlight's top-left corner in view pixels,
	 * independent of zoom, and is larger than the 40-pixel drawn handle.
	 */
	public RectF getHighlightHandleTop(Highlight highlight) {
		RectF highlightRectF = getRect(highlight);
		
		RectF dotRectF = new RectF(
				highlightRectF.left, 
				highlightRectF.top, 
				highlightRectF.left + 60,  
				highlightRectF.top + 60);
		
		dotRectF.offset(-30, -30);
		
		return dotRectF;
	}

	/**
	 * Same 60-pixel target centred on the bottom-right corner.
	 */
	public RectF getHighlightHandleBottom(Highlight highlight) {
		RectF highlightRectF = getRect(highlight);
		
		RectF dotRectF = new RectF(
				highlightRectF.right, 
				highlightRectF.bottom, 
				highlightRectF.right + 60, 
				highlightRectF.bottom + 60);
		dotRectF.offset(-30, -30);
		
		return dotRectF;
	}
	
	/**
	 * Drawing bounds for the top handle: a 40-pixel square centred on the top-left corner.
	 */
	public Rect getTruncatedHighlightHandleTop(Highlight highlight) {
		RectF highlightRectF = getRect(highlight);
		
		Rect dotRect = new Rect(
				(int) highlightRectF.left, 
				(int) highlightRectF.top, 
				(int) (highlightRectF.left + 40), 
				(int) (highlightRectF.top + 40));
		
		dotRect.offset(-20, -20);
		
		return dotRect;
	}
	
	/**
	 * Drawing bounds for the bottom handle: a 40-pixel square centred on the bottom-right corner.
	 */
	public Rect getTruncatedHighlightHandleBottom(Highlight highlight) {
		RectF highlightRectF = getRect(highlight);
		
		Rect dotRect = new Rect(
				(int) highlightRectF.right, 
				(int) highlightRectF.bottom, 
				(int) (highlightRectF.right + 40), 
				(int) (highlightRectF.bottom + 40));
		dotRect.offset(-20, -20);
		
		return dotRect;
	}
	
	/**
	 * Inverse of getRect's conversion. View x 100 at scale 2 with window left 100 gives 100 / 2 +
	 * 100 = 150 in page units.
	 */
	private PointF convertPointF(PointF input) {
		
    	// Normalize the touch point to page coordinates
    	float normalizedX = input.x / getScale() + getUnscaledContentWindow().left;
    	float normalizedY = input.y / getScale() + getUnscaledContentWindow().top;
    	PointF normalizedTouchPoint = new PointF(normalizedX, normalizedY);

		return normalizedTouchPoint;
	}
	
	/**
	 * Page coordinates are truncated toward zero to whole units.
	 */
	private Point convertPoint(PointF input) {
		
    	PointF normalizedTouchPositionF = convertPointF(input);
    	Point normalizedTouchPositionPoint = new Point(
    			(int) normalizedTouchPositionF.x, (int) normalizedTouchPositionF.y);
    	
		return normalizedTouchPositionPoint;
	}
	
	/**
	 * Handle 1 moves the top-left corner and keeps the bottom-right fixed: with x 100, width 50
	 * and touch x 90, width becomes 60 and x becomes 90. Handle 2 places the bottom-right corner
	 * at the touch, so dragging past the top-left gives a negative size. With handle 0 nothing
	 * changes, but the view still redraws.
	 */
	@Override
	public void resizeHighlight(Highlight resizeHighlight, PointF touchPoint) {
		
		if (resizeHighlight == null) {
			return;
		}
		
    	// Normalize the touch point to page coordinates
    	Point normalizedTouchPositionPoint = convertPoint(touchPoint);
		
    	// Now that we know the highlight handle and the new point,
    	// let's resize the highlight
    	
    	// 1 is the top, 2 is the bottom.  
    	switch (selectedHighlightHandle) {
    		case 1: {
    			resizeHighlight.setWidth(resizeHighlight.getWidth() + (resizeHighlight.getX() - normalizedTouchPositionPoint.x));
    			resizeHighlight.setHeight(resizeHighlight.getHeight() + (resizeHighlight.getY()  - normalizedTouchPositionPoint.y));
    			resizeHighlight.setX(normalizedTouchPositionPoint.x);
    			resizeHighlight.setY(normalizedTouchPositionPoint.y);
    			break;
    		}    			
    		case 2: {
    			resizeHighlight.setWidth(normalizedTouchPositionPoint.x - resizeHighlight.getX());
    			resizeHighlight.setHeight(normalizedTouchPositionPoint.y - resizeHighlight.getY());
    			break;
    		}
    	}			
    	
    	this.invalidate();
	}

	/**
	 * Returns true without moving anything when there is no highlight or it is not on the current
	 * page.
	 */
	@Override
	public boolean moveHighlight(Highlight selectedHighlight, PointF pointToStoreCoordinatesIn, Point trailingEdgeFromTouchPointToMarker) {
		
		if (selectedHighlight == null) {
			return true;
		}

		// We don't allow users to move highlights that aren't part of the active page (these
		// might be pending highlights that haven't been visualized yet or they might be highlights
		// that we've deleted).
		if (!currentPage.hasHighlight(selectedHighlight)) {
			return true;
		}
		
		Point normalizedTouchPositionPoint = convertPoint(pointToStoreCoordinatesIn);

    	// Only move along an axis if the highlight stays within the page bounds on that axis
    	Rect bounds = getContentSize();
    	// Subtracting the offset recorded by getOffset keeps the grabbed point under the finger.
    	// Touch x 200 with offset 30 gives left 170.
    	int left = normalizedTouchPositionPoint.x - trailingEdgeFromTouchPointToMarker.x;
    	int top = normalizedTouchPositionPoint.y - trailingEdgeFromTouchPointToMarker.y;
    	
    	// Each axis moves independently, so the highlight can slide along one edge while the other
    	// axis is blocked. A false result means at least one axis stayed put.
    	boolean didEntireHighlightMove = true;
    	if (left >= bounds.left && (int) selectedHighlight.getWidth() + left <= bounds.right) {
    		selectedHighlight.setX(left);
    	} else {
    		didEntireHighlightMove = false;
    	}
    	
    	if (top >= bounds.top && (int) selectedHighlight.getHeight() + top <= bounds.bottom) {
    		selectedHighlight.setY(top);
    	} else {
    		didEntireHighlightMove = false;
    	}
		
		this.invalidate();
		
		return didEntireHighlightMove;
	}

	@Override
	public Point getOffset(Highlight highlightToOffsetFrom, PointF touchPoint) {
		
		int dx = -1;
		int dy = -1;
		if (highlightToOffsetFrom != null) {
			Point normalizedTouchPositionPoint = convertPoint(touchPoint);
			dx = normalizedTouchPositionPoint.x - highlightToOffsetFrom.getX();
			dy = normalizedTouchPositionPoint.y - highlightToOffsetFrom.getY();
		} else {
			return null;
		}
		
		return new Point(dx, dy);
	}

	/**
	 * Pushes an out-of-bounds highlight back inside the content bounds and returns false if any
	 * edge had to move. Example: x -5 becomes x 0. One side per axis is corrected, left and top
	 * taking precedence.
	 */
	@Override
	public boolean checkHighlightBounds(Highlight selectedHighlight) {

		if (selectedHighlight == null) {
			return true;
		}
		
		boolean highlightIsInBounds = true;
		
    	Rect bounds = getContentSize();
    	int left = selectedHighlight.getX();
    	int right = selectedHighlight.getX() + (int) selectedHighlight.getWidth();
    	int top = selectedHighlight.getY();
    	int bottom = selectedHighlight.getY() + (int) selectedHighlight.getHeight();
    	
    	if (bounds.left > left) {
    		selectedHighlight.setX(bounds.left);
    		highlightIsInBounds = false;
    	} else if (bounds.right < right) {
    		selectedHighlight.setX(bounds.right - (int) selectedHighlight.getWidth());
    		highlightIsInBounds = false;
    	}

    	if (bounds.top > top) {
    		selectedHighlight.setY(bounds.top);
    		highlightIsInBounds = false;
    	} else if (bounds.bottom < bottom) {
    		selectedHighlight.setY(bounds.bottom - (int) selectedHighlight.getHeight());
    		highlightIsInBounds = false;
    	}
    	
    	return highlightIsInBounds;
	}
	
    @Override
	protected TileIdentifier identifyTile(int x, int y, float octave) {
		// Adding this view's hashCode gives tiles the same position and octave different
		// identifiers in different view instances.
		return new TileIdentifier(x, y, octave, hashCode());
	}
    
	// SimpleImageDownloader.ImageReceiver implementation
	@Override
	public void onImageReceived(SimpleImageDownloader.ImageRequest request, Bitmap bitmap) {
		// Only requests tagged with a Region are handled; other tags are ignored.
		Object tag = request.getTag();
		if (tag instanceof Region) {
			Region region = (Region) tag;
			// The bitmap is cached under the region's icon type id, which is the key onDraw looks
			// up.
			linkBitmaps.put(region.getIconTypeId(), new BitmapDrawable(bitmap));
			Rect truncatedRect = getTruncatedRect(region);
			// postInvalidate may be called from any thread, and only the region's icon area is
			// redrawn.
			postInvalidate(truncatedRect.left, truncatedRect.top, truncatedRect.right, truncatedRect.bottom);
		}
	}

	@Override
	public void onImageError(SimpleImageDownloader.ImageRequest request, Exception e) {
		// Failures are only logged. Because nothing is cached, onDraw requests the icon again on
		// its next draw.
		Log.e("Pearson AnnotatedScrollView", "Failed to get image at " + request.getUrl(), e);
	}

	@Override
	public FetchWordResult getWord(int x, int y) {

		// If the content window is null it is not ready to be drawn yet
		Rect contentWindow = getUnscaledContentWindow();
		if (contentWindow == null) {
			return null;
    	}
		
		FetchWordResult resultToReturn = new FetchWordResult();
		FlowContainer container = currentPage.getFlowContainer();
		List<Flow> flows = (container != null) ? container.getFlows() : null;
		if (showFlows && areFlowsActive() && flows != null) {
			for (Flow flow : flows) {
			
				if (flow.getBlocks() != null) {
					for (Block block : flow.getBlocks()) {
		  				if (block.getWords() == null) continue;
	    				for (Word word : block.getWords()) {
	    					
	    			    	RectF wordRectF = getRect(word);
	    			    	
	    			    	if (wordRectF.contains(x, y)) {
	    			    		resultToReturn.selectedFlow = flow;
	    			    		resultToReturn.selectedWord = word;
	    			    		
	    			    		return resultToReturn;
	    			    	}
	    				}
					}
				}
			}
		}		

		return null;		
	}
	
	/**
	 * Non-static inner class, so each instance holds a reference to the view that created it.
	 */
	public class FetchWordResult {
		public Flow selectedFlow;
		public Word selectedWord;
	}
}
