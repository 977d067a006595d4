/*
 * Presents a horizontal row of per-page annotated tiled scroll views as one scrollable surface,
 * and routes annotation queries to whichever page lies under a screen point. setActivePages builds
 * one child per page. calculateVisibleSubviewMetrics then records each child's offset in the
 * combined content. setContentWindow clips the global window into each child's local window, and
 * onLayout places the children by scaling their offset rects against that window. Hit tests divide
 * screen points by scale, add the window origin to find a page, then shift the point into that
 * page's screen space before delegating. subviewMetrics is indexed by child order, so it must be
 * rebuilt whenever the children change.
 */
package com.melvivik.android.etext.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bignerdranch.android.view.Scrollable;
import com.bignerdranch.android.view.tiled.MemoryHashedPriorityTileCache;
import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TiledScrollView;
import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.pdf.PdfTileProvider;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultipageAnnotatedScrollView extends FrameLayout implements AnnotationViewer, Scrollable {
    /**
     * Per-child placement: offset is the child's origin in combined content coordinates, and
     * contentRect is the child's content size moved to that origin, used for both layout and hit
     * testing.
     */
    private static class SubviewMetrics {
        public Point offset;
        public Rect contentRect;
    }

    private DataStore dataStore;
    /**
     * Keyed by the child's position in getScrollViews; cleared and refilled only by
     * calculateVisibleSubviewMetrics, so lookups by index fail if children changed without a
     * recalculation.
     */
    private HashMap<Integer, SubviewMetrics> subviewMetrics = new HashMap<Integer, SubviewMetrics>();
    /**
     * Combined content: one page width times the page count, by one page height, always anchored
     * at 0,0.
     */
    private Rect contentSize = new Rect();
    /**
     * Visible area in combined content coordinates; together with scale it drives child layout and
     * every screen-to-content point conversion.
     */
    private Rect contentWindow = new Rect();
    /**
     * Screen pixels per content unit; screen points are divided by it and content distances
     * multiplied by it.
     */
    private float scale = 1;
    /**
     * Kept so caches created later in setActivePages receive it as well as the current ones.
     */
    private TileCache.Prioritizer prioritizer;
    /**
     * Handed to every child, including children created after this is set.
     */
    private Looper tileLoadingLooper;

    // annotation display data
    private boolean linksShowing;
    /**
     * These flags outlive hideAnnotations so showAnnotations can restore the earlier state, and
     * they seed the children built in setActivePages.
     */
    private boolean notesShowing;
    private boolean highlightsShowing;
    private boolean flowsShowing;

    public MultipageAnnotatedScrollView(Context context) {
        this(context, null);
    }

    public MultipageAnnotatedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces every child with one AnnotatedScrollView per page, in list order, copying the
     * stored data store, looper and display flags. Each page gets its own
     * MemoryHashedPriorityTileCache and 512 by 512 PdfTileProvider, which is shared with the
     * ActivePage.
     */
    public void setActivePages(List<ActivePage> pages) {
        removeAllViews();

        for (ActivePage page: pages) {
            AnnotatedScrollView scrollView = new AnnotatedScrollView(getContext());
            scrollView.setCurrentPage(page);
            scrollView.setDataStore(dataStore);
            scrollView.setShowLinks(linksShowing);
            scrollView.setShowHighlights(highlightsShowing);
            // The stored flows flag is cleared for every new page set, so flows start hidden here
            // and a later showAnnotations also uses false until setShowFlows is called.
            flowsShowing = false;
            scrollView.setShowFlows(flowsShowing);
            scrollView.setShowNotes(notesShowing);
            scrollView.setTileLoadingLooper(tileLoadingLooper);
            TileCache cache = new MemoryHashedPriorityTileCache();
            // Without a prioritizer the cache is left as constructed.
            if (prioritizer != null)
                cache.setPrioritizer(prioritizer);
            PdfTileProvider tileProvider = new PdfTileProvider(512, 512, cache);
            scrollView.setTileProvider(tileProvider);
            page.setTileProvider(tileProvider);
            tileProvider.setPage(page.getPdfPage());
            addView(scrollView);
        }

        // force the metric calculation on new pages
        calculateVisibleSubviewMetrics();
        // Reapplying the last window pushes it into the fresh children; it depends on the metrics
        // built just above, since setContentWindow looks each child up by index.
        setContentWindow(contentWindow, scale);
    }


    /**
     * Stores the data store for children created later and pushes it to the existing ones.
     */
    public void setDataStore(DataStore dataStore)
    {
        this.dataStore = dataStore;
        for (AnnotatedScrollView view: getScrollViews())
        {
            view.setDataStore(this.dataStore);
        }
    }

    public void setTileLoadingLooper(Looper tileLoadingLooper) {
        this.tileLoadingLooper = tileLoadingLooper;
        for (AnnotatedScrollView view : getScrollViews()) {
            view.setTileLoadingLooper(this.tileLoadingLooper);
        }
    }

    /**
     * Reaches each existing child's cache through its tile provider; children built afterwards get
     * the stored value in setActivePages.
     */
    public void setPrioritizer(TileCache.Prioritizer prioritizer) {
        this.prioritizer = prioritizer;
        for (AnnotatedScrollView view: getScrollViews()) {
            view.getTileProvider().getTileCache().setPrioritizer(prioritizer);
        }
    }

    /**
     * Builds a new list on every call, skipping any child that is not an AnnotatedScrollView; the
     * list order is the index used by subviewMetrics and by every index-based lookup below.
     */
    private ArrayList<AnnotatedScrollView> getScrollViews() {
        ArrayList<AnnotatedScrollView> ret = new ArrayList<AnnotatedScrollView>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AnnotatedScrollView) {
                ret.add((AnnotatedScrollView)child);
            }
        }

        return ret;
    }

    /**
     * Takes the size of the first child that has non-empty content and multiplies its width by the
     * child count. For example, three pages whose first loaded page is 600 by 800 give
     * 0,0,1800,800. With no loaded page the result is empty.
     */
    private void recalculateContentSize() {
        contentSize = new Rect();

        ArrayList<AnnotatedScrollView> scrollViews = getScrollViews();

        // assume all pages are the same size if they're not all loaded yet
        int width = 0;
        int height = 0;
        for (AnnotatedScrollView scrollView: scrollViews) {
            if (!scrollView.getContentSize().isEmpty()) {
                width = scrollView.getContentSize().width();
                height = scrollView.getContentSize().height();
                break;
            }
        }
        contentSize.right = width * scrollViews.size();
        contentSize.bottom = height;
    }

    /**
     * Recomputes the combined size, then gives child i the horizontal offset i times the total
     * width divided by the count, which is one page width. With pages 600 wide, the offsets are 0,
     * 600 and 1200, and the content rects are 0..600, 600..1200 and 1200..1800. With no children
     * the map stays empty.
     */
    public void calculateVisibleSubviewMetrics() {
        recalculateContentSize();

        subviewMetrics.clear();

        ArrayList<AnnotatedScrollView> scrollViews = getScrollViews();

        if (scrollViews.size() == 0)
            return;

        // The division is done in int before the widening to float; because the total width is a
        // page width times the count, the quotient is exact.
        float subviewOffsetOffset = getContentSize().width() / scrollViews.size();
        int subviewOffset = 0;
        for (int i = 0; i < scrollViews.size(); i++) {
            TiledScrollView scrollView = scrollViews.get(i);
            SubviewMetrics metrics = new SubviewMetrics();
            subviewMetrics.put(i, metrics);
            metrics.offset = new Point(subviewOffset, 0);
            // The child's rect is copied so that offsetTo moves only the stored copy.
            metrics.contentRect = new Rect(scrollView.getContentSize());
            metrics.contentRect.offsetTo(subviewOffset, 0);
            subviewOffset = (int) (subviewOffset + subviewOffsetOffset);
        }
    }

    /**
     * Each child's rect is placed at its offset and intersected with the window; an overlapping
     * part is shifted back into child-local coordinates. With a window of 500..1100 and 600-wide
     * pages, child 0 gets 500..600 and child 1 gets 600..1100 shifted to 0..500. Children that do
     * not overlap keep their previous window.
     */
    @Override
    public void setContentWindow(Rect view, float scale) {
        // need to find out which subviews are currently in the window
        contentWindow = view;
        this.scale = scale;
        ArrayList<AnnotatedScrollView> scrollViews = getScrollViews();

        for (int i = 0; i < scrollViews.size(); i++) {
            TiledScrollView scrollView = scrollViews.get(i);
            SubviewMetrics metrics = subviewMetrics.get(i);

            Rect subviewContentWindow = new Rect(scrollView.getContentSize());
            subviewContentWindow.offset(metrics.offset.x, metrics.offset.y);

            // if the intersect fails, intersect returns false and does not modify rect
            if (subviewContentWindow.intersect(view)) {
                subviewContentWindow.offset(-metrics.offset.x, -metrics.offset.y);
                scrollView.setContentWindow(subviewContentWindow, scale);
            }
        }
        // Layout must rerun so onLayout repositions the children for the new window and scale.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // position the subviews
        ArrayList<AnnotatedScrollView> scrollViews = getScrollViews();

        for (int i = 0; i < scrollViews.size(); i++) {
            AnnotatedScrollView scrollView = scrollViews.get(i);
            Rect subviewRect = scrollView.getContentSize();
            SubviewMetrics metrics = subviewMetrics.get(i);

            if (subviewRect != null) {
                // need to scale to the correct size by transforming size into global screen, then into local screen
                Rect subRect = metrics.contentRect;
                // The content rect is moved by the window origin and then scaled. With a rect of
                // 600..1200, window left 500 and scale 2, this gives left 200 and right 1400.
                left = (int)((subRect.left - contentWindow.left) * scale);
                top = (int)((subRect.top - contentWindow.top) * scale);
                right = (int)((subRect.right - contentWindow.left) * scale);
                bottom = (int)((subRect.bottom - contentWindow.top) * scale);

                // A child that starts left of the window is pinned to the view's edge with its
                // width kept. Child 0 at 0..600 with window left 500 and scale 2 maps to
                // -1000..200 and becomes 0..1200. Its own clipped window already starts at 500, so
                // the content still lines up.
                if (left < 0) {
                    right -= left;
                    left = 0;
                }
                if (top < 0) {
                    bottom -= top;
                    top = 0;
                }
                scrollView.layout(left, top, right, bottom);
            }
        }
    }

    @Override
    public void onScaleBegin() {
        for (AnnotatedScrollView scrollView: getScrollViews())
            scrollView.onScaleBegin();
    }

    @Override
    public void onScaleEnd() {
        for (AnnotatedScrollView scrollView: getScrollViews())
            scrollView.onScaleEnd();
    }

    /**
     * Also invalidates every child and requests layout, so a redraw also repositions the pages.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        for (AnnotatedScrollView scrollView: getScrollViews())
            scrollView.invalidate();
        requestLayout();
    }

    @Override
    public Rect getContentSize() {
        return contentSize;
    }

    /**
     * Mirrors the clamping in onLayout: only a child whose origin lies right of or below the
     * window edge is shifted on screen, by the scaled gap. With offset 600, window left 500 and
     * scale 2, x is reduced by 200, the same left that onLayout gives. An index without metrics
     * logs an error and yields 0,0.
     */
    private PointF pointFGlobalScreenToSubviewScreen (float xIn, float yIn, int index) {
        if (index >= subviewMetrics.size()) {
            Log.e("Pearson MultipageAnnotatedScrollView", "Requested transformed point for a nonexistent subview");
            return new PointF(0, 0);
        }
        SubviewMetrics metrics = subviewMetrics.get(index);

        float x = xIn;
        float y = yIn;
        if (contentWindow.left < metrics.offset.x)
            x -= (metrics.offset.x - contentWindow.left) * scale;
        if (contentWindow.top < metrics.offset.y)
            y -= (metrics.offset.y - contentWindow.top) * scale;

        return new PointF(x, y);
    }

    /**
     * Inverse of the conversion above. It adds the scaled gap only when the child's origin is past
     * the window edge, and returns 0,0 for an unknown index.
     */
    private PointF pointFSubviewScreenToGlobalScreen (float xIn, float yIn, int index) {
        if (index >= subviewMetrics.size()) {
            Log.e("Pearson MultipageAnnotatedScrollView", "Requested transformed point for a nonexistent subview");
            return new PointF(0, 0);
        }
        SubviewMetrics metrics = subviewMetrics.get(index);
        float x = xIn;
        float y = yIn;
        if (contentWindow.left < metrics.offset.x)
            x += (metrics.offset.x - contentWindow.left) * scale;
        if (contentWindow.top < metrics.offset.y)
            y += (metrics.offset.y - contentWindow.top) * scale;

        return new PointF(x, y);
    }

    private PointF pointFGlobalScreenToSubviewScreen(PointF local, int index) {
        return pointFGlobalScreenToSubviewScreen(local.x, local.y, index);
    }

    /**
     * The float result is truncated toward zero, so fractional positions are dropped before the
     * int-based lookups in the children.
     */
    private Point pointGlobalScreenToSubviewScreen (int x, int y, int index) {
        PointF temp = pointFGlobalScreenToSubviewScreen((float)x, (float)y, index);
        return new Point((int)temp.x, (int)temp.y);
    }

    /**
     * Returns null when no child lies under the point or there are no children.
     */
    public AnnotatedScrollView scrollViewContainingScreenPoint (float x, float y) {
        int idx = scrollViewIndexContainingScreenPoint (x, y);
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        if (idx < 0 || idx >= subviews.size())
            return null;

        return subviews.get(idx);
    }

    /**
     * Turns the screen point into content coordinates and scans the children's content rects in
     * order, returning the first index whose rect contains the truncated point, or -1. With x 300,
     * scale 2, window left 500 and 600-wide pages, content x is 650, which selects child 1.
     * Rect.contains excludes right and bottom edges, so x 600 belongs to child 1.
     */
    private int scrollViewIndexContainingScreenPoint (float x, float y) {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();

        if (subviews.size() == 0)
            return -1;

        float transX = x / scale + (float)contentWindow.left;
        float transY = y / scale + (float)contentWindow.top;

        int i = 0;
        boolean found = false;
        do {
            // Requires metrics for every child index; a missing entry here would be a null
            // dereference.
            SubviewMetrics metrics = subviewMetrics.get(i);
            if (metrics.contentRect.contains((int)transX, (int)transY))
                found = true;
            else
                i++;
            // Running past the last child ends the loop with -1, meaning no page was hit.
            if (i == subviews.size()) {
                i = -1;
                found = true;
            }
        } while (!found);

        return i;
    }

    private int scrollViewIndexContainingScreenPoint(PointF point) {
        return scrollViewIndexContainingScreenPoint(point.x, point.y);
    }

    private int scrollViewIndexContainingScreenPoint(int x, int y) {
        return scrollViewIndexContainingScreenPoint((float)x, (float)y);
    }

    /**
     * Converts the two corners separately; this keeps width and height unchanged, because both
     * corners get the same shift.
     */
    private RectF rectFSubviewScreenToGlobalScreen (RectF rectIn, int index) {
        PointF topLeft = pointFSubviewScreenToGlobalScreen(rectIn.left, rectIn.top, index);
        PointF bottomRight = pointFSubviewScreenToGlobalScreen(rectIn.right, rectIn.bottom, index);
        return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    public void resumeBackgroundLoading() {
        for (AnnotatedScrollView scrollView: getScrollViews())
            scrollView.resumeBackgroundLoading();
    }

    public void pauseBackgroundLoading() {
        for (AnnotatedScrollView scrollView: getScrollViews())
            scrollView.pauseBackgroundLoading();
    }

    public void setBaseTileScale(float scale) {
        for (AnnotatedScrollView scrollView: getScrollViews())
            scrollView.setBaseTileScale(scale);
    }

    /**
     * Finds the first child whose page note list contains the note, using equals. It asks that
     * child for the rect in its screen space, then shifts the rect into this view's screen space.
     */
    public RectF getRect (Note note) {
        boolean found = false;
        int i = 0;
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();

        while (!found && i < subviews.size()) {
            AnnotatedScrollView subview = subviews.get(i);
            List<Note> notes = subview.getCurrentPage().getNotes();
            if (notes != null && notes.contains(note)) {
                found = true;
            } else {
                i++;
            }
        }
        AnnotatedScrollView view = subviews.get(i);
        RectF rect = view.getRect(note);
        rect = rectFSubviewScreenToGlobalScreen(rect, i);
        return rect;
    }

    /**
     * Same search and conversion as the note version, but matching against each page's highlight
     * list.
     */
    public RectF getRect (Highlight highlight) {
        boolean found = false;
        int i = 0;
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();

        while (!found && i < subviews.size()) {
            AnnotatedScrollView subview = subviews.get(i);
            List<Highlight> highlights = subview.getCurrentPage().getHighlights();
            if (highlights != null && highlights.contains(highlight)) {
                found = true;
            } else {
                i++;
            }
        }
        AnnotatedScrollView view = subviews.get(i);
        RectF rect = view.getRect(highlight);
        rect = rectFSubviewScreenToGlobalScreen(rect, i);
        return rect;
    }

    /**
     * Turns off all four annotation kinds on the children without touching the stored flags, so
     * showAnnotations can restore them.
     */
    public void hideAnnotations() {
        for (AnnotatedScrollView scrollView: getScrollViews()){
            scrollView.setShowLinks(false);
            scrollView.setShowHighlights(false);
            scrollView.setShowFlows(false);
            scrollView.setShowNotes(false);
        }
    }

    /**
     * Reapplies the stored flags to every child, undoing hideAnnotations.
     */
    public void showAnnotations() {
        for (AnnotatedScrollView scrollView: getScrollViews()){
            scrollView.setShowLinks(linksShowing);
            scrollView.setShowHighlights(highlightsShowing);
            scrollView.setShowFlows(flowsShowing);
            scrollView.setShowNotes(notesShowing);
        }
    }

    /**
     * Each setter records the flag for children created later and applies it to the current ones.
     */
    public void setShowLinks(boolean showLinks){
        linksShowing = showLinks;
        for (AnnotatedScrollView scrollView: getScrollViews()){
            scrollView.setShowLinks(showLinks);
        }
    }

    public void setShowNotes(boolean showNotes){
        notesShowing = showNotes;
        for (AnnotatedScrollView scrollView: getScrollViews()){
            scrollView.setShowNotes(showNotes);
        }
    }

    public void setShowHighlights(boolean showHighlights){
        highlightsShowing = showHighlights;
        for (AnnotatedScrollView scrollView: getScrollViews()) {
            scrollView.setShowHighlights(showHighlights);
        }
    }

    public void setShowFlows(boolean showFlows){
        flowsShowing = showFlows;
        for (AnnotatedScrollView scrollView: getScrollViews()){
            scrollView.setShowFlows(showFlows);
        }
    }

    public boolean linksAreShowing(){
        return linksShowing;
    }

    public boolean notesAreShowing(){
        return notesShowing;
    }

    public boolean highlightsAreShowing(){
        return highlightsShowing;
    }

    /**
     * Finds the page under the point, moves the point into that page's screen space, and
     * delegates; it returns null when the point lies on no page.
     */
    @Override
    public Region getLink(int x, int y) {
        int idx = scrollViewIndexContainingScreenPoint(x, y);
        if (idx == -1)
            return null;
        Point localPoint = pointGlobalScreenToSubviewScreen(x, y, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.getLink(localPoint.x, localPoint.y);
    }

    /**
     * Same routing as getLink, but for word lookup.
     */
    @Override
    public AnnotatedScrollView.FetchWordResult getWord(int x, int y){
        int idx = scrollViewIndexContainingScreenPoint(x, y);
        if (idx == -1)
            return null;
        Point localPoint = pointGlobalScreenToSubviewScreen(x, y, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.getWord(localPoint.x, localPoint.y);
    }

    /**
     * Int variant of the float overload below; the converted point is truncated before it is
     * passed to the child.
     */
    public Note selectNote(int x, int y){
        int idx = scrollViewIndexContainingScreenPoint(x, y);
        if (idx == -1)
            return null;
        Point localPoint = pointGlobalScreenToSubviewScreen(x, y, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.selectNote(localPoint.x, localPoint.y);
    }

    @Override
    public Highlight selectHighlight(float x, float y) {
        int idx = scrollViewIndexContainingScreenPoint(x, y);
        if (idx == -1)
            return null;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(x, y, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.selectHighlight(localPoint.x, localPoint.y);
    }

    /**
     * Asks each page in order and returns the first non-null match, so with duplicate ids the
     * leftmost page wins.
     */
    @Override
    public Highlight getHighlightById(long id) {
        for (AnnotatedScrollView scrollView: getScrollViews()) {
            Highlight ret = scrollView.getHighlightById(id);
            if (ret != null)
                return ret;
        }
        return null;
    }

    /**
     * Same first-match search, but keyed by the id assigned before the highlight is saved.
     */
    @Override
    public Highlight getHighlightByPendingId(long id) {
        for (AnnotatedScrollView scrollView: getScrollViews()) {
            Highlight ret = scrollView.getHighlightByPendingId(id);
            if (ret != null)
                return ret;
        }
        return null;
    }

    /**
     * The new highlight is created on the page under the point, in that page's coordinates; it is
     * null if no page is hit.
     */
    public Highlight createNewHighlight(PointF point) {
        int idx = scrollViewIndexContainingScreenPoint(point);
        if (idx == -1)
            return null;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(point, idx);

        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.createNewHighlight(localPoint);
    }

    @Override
    public Note selectNote(float x, float y) {
        int idx = scrollViewIndexContainingScreenPoint(x, y);
        if (idx == -1)
            return null;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(x, y, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.selectNote(localPoint.x, localPoint.y);
    }

    /**
     * Returns the first match in child order, or null.
     */
    public Note getNoteById(long id) {
        for (AnnotatedScrollView scrollView: getScrollViews()) {
            Note note = scrollView.getNoteById(id);
            if (note != null)
                return note;
        }
        return null;
    }

    public Note getNoteByPendingId(long id) {
        for (AnnotatedScrollView scrollView: getScrollViews()) {
            Note note = scrollView.getNoteByPendingId(id);
            if (note != null)
                return note;
        }
        return null;
    }

    /**
     * After a save completes, locates the in-memory note by its saved id, or else by its pending
     * id, where 0 means no id. It updates that note from the saved copy through copyNote and
     * resets its pending id. A null result, or a note no longer on any page, is ignored.
     */
    public class MASVNoteSaveCallback implements SaveNote.NoteSaveCallback {
        private long noteId;
        private long pendingId;

        public MASVNoteSaveCallback(long noteId, long pendingId) {
            this.noteId = noteId;
            this.pendingId = pendingId;
        }

        @Override
        public void saveNoteCompleted(Note note) {
            if (note != null) {
                Note oldNote = null;
                if (noteId != 0) {
                    oldNote = getNoteById(noteId);
                }
                else if (pendingId != 0){
                    oldNote = getNoteByPendingId(pendingId);
                }
                if (oldNote != null) {
                    oldNote.copyNote(note);
                    oldNote.resetPendingId();
                }
            }
        }
    };

    /**
     * The target page is chosen by the drop location, not by the page the note is on now; a
     * location outside every page does nothing.
     */
    @Override
    public void moveNote(Note note, PointF location) {
        // move the note and update the data structures
        int idx = scrollViewIndexContainingScreenPoint(location);
        if (idx == -1)
            return;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(location, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        scrollView.moveNote(note, localPoint);
    }

    /**
     * Creates the note on the page under the location; it returns null when no page is hit.
     */
    public Note addNote(PointF location) {
        int idx = scrollViewIndexContainingScreenPoint(location);
        if (idx == -1)
            return null;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(location, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.addNote(localPoint);
    }

    /**
     * Int-based routing like getLink, returning null off every page.
     */
    public Flow getFlow(int x, int y){
        int idx = scrollViewIndexContainingScreenPoint(x, y);
        if (idx == -1)
            return null;
        Point localPoint = pointGlobalScreenToSubviewScreen(x, y, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.getFlow(localPoint.x, localPoint.y);
    }

    /**
     * Off every page this answers false; otherwise the page under the touch decides, using its
     * local coordinates.
     */
    @Override
    public boolean isTouchWithinHighlight(PointF location, Highlight highlight) {
        int idx = scrollViewIndexContainingScreenPoint(location);
        if (idx == -1)
            return false;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(location, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.isTouchWithinHighlight(localPoint, highlight);
    }

    /**
     * Same routing as isTouchWithinHighlight, but testing the highlight's handles.
     */
    @Override
    public boolean isTouchWithinHighlightHandles(PointF location, Highlight highlight) {
        int idx = scrollViewIndexContainingScreenPoint(location);
        if (idx == -1)
            return false;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(location, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.isTouchWithinHighlightHandles(localPoint, highlight);
    }

    /**
     * The resize point is converted into the coordinates of the page under the touch; it is
     * ignored off every page.
     */
    @Override
    public void resizeHighlight(Highlight highlight, PointF location) {
        int idx = scrollViewIndexContainingScreenPoint(location);
        if (idx == -1)
            return;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(location, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        scrollView.resizeHighlight(highlight, localPoint);
    }

    /**
     * Returns false without moving anything when the location is on no page; touchOffset is passed
     * through unchanged.
     */
    @Override
    public boolean moveHighlight(Highlight highlight, PointF location, Point touchOffset) {
        int idx = scrollViewIndexContainingScreenPoint(location);
        if (idx == -1)
            return false;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(location, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.moveHighlight(highlight, localPoint, touchOffset);
    }

    /**
     * Returns null off every page; otherwise the child computes the offset in its local
     * coordinates.
     */
    @Override
    public Point getOffset(Highlight highlight, PointF location) {
        int idx = scrollViewIndexContainingScreenPoint(location);
        if (idx == -1)
            return null;
        PointF localPoint = pointFGlobalScreenToSubviewScreen(location, idx);
        AnnotatedScrollView scrollView = getScrollViews().get(idx);
        return scrollView.getOffset(highlight, localPoint);
    }

    /**
     * The highlight's own x and y are treated as screen coordinates to pick a page. The highlight
     * itself is passed on without conversion, and a null highlight or a miss gives false.
     */
    @Override
    public boolean checkHighlightBounds(Highlight highlight) {
        if (highlight == null)
            return false;
        PointF globalLocation = new PointF(highlight.getX(), highlight.getY());
        int idx = scrollViewIndexContainingScreenPoint(globalLocation);
        if (idx == -1)
            return false;
        AnnotatedScrollView scrollView = getScrollViews().get(idx);

        return scrollView.checkHighlightBounds(highlight);
    }
}
