/*
 * Declares how touch coordinates in document space are hit-tested against highlights, their
 * handles and notes, and how a selected highlight or note is moved or resized. Links and words are
 * looked up by page index and position within the page.
 */
package com.melvivik.android.etext.view;

import android.graphics.Point;
import android.graphics.PointF;

import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;

public interface AnnotationViewer {
	
	 boolean checkHighlightBounds(Highlight highlight);
	 
	 Highlight getHighlightById(long highlightId);
	
	 Highlight getHighlightByPendingId(long highlightPendingId);
	
	 Region getLink(int pageIndex, int pagePosition);
	
	 /**
	  * The result type is nested in AnnotatedScrollView.
	  */
	 AnnotatedScrollView.FetchWordResult getWord(int pageIndex, int pagePosition);
	
	 void invalidate();
	
	 Point getOffset(Highlight highlight, PointF eventSpotInDoc);
	
	 boolean isTouchWithinHighlight(PointF eventSpotInDoc, Highlight highlight);
	
	 boolean isTouchWithinHighlightHandles(PointF eventSpotInDoc, Highlight highlight);
	
	 Note selectNote(float x, float y);
	
	 void moveNote(Note note, PointF lastOffset);
	
	 Highlight selectHighlight(float x, float y);
	
	 boolean moveHighlight(Highlight highlight, PointF eventSpotInDoc, Point offset);
	
	 void resizeHighlight(Highlight highlight, PointF eventSpotInDoc);

}
