/*
 * Routes raw touches and detected gestures for the document viewer. onTouch dispatches each event
 * by action to actionDown, actionMove, actionPointerDown or actionUp, and passes it to the scroll
 * view when it is on the root layout and no pinch has started. It then feeds the event to a
 * GestureDetector whose tap, long-press and double-tap callbacks are also in this class.
 * actionDown stores the touched view in m_LastTouchedView, which the later move, release, tap and
 * long-press handlers act on. A set drawing tool takes precedence over selection, zoom and swipes
 * in most paths, and widget mouse handlers run on AsyncTask's serial executor.
 */
package com.solvalio.viewer.controller;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.TextAnnotation;
import com.solvalio.android.pdf.annotations.base.WidgetAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.notes.dialogs2.AnnotDialogHandler;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.widgets.AnnotEditorComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.TouchPoints;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.listeners.OnGestureListenerExt;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;

import java.util.List;
import java.util.Vector;

/**
 * Handles the different touch/gesture input combinations
 */
public class GestureTouchHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {

	protected DocumentController m_Handler;

	protected View m_LastTouchedView = null;
	/**
	 * When true, onSingleTapConfirmed skips the toolbar toggle. Taps on components, annotation
	 * selections and newly started drawings set it, and a press on empty page takes the result of
	 * clearAnnotationSelection.
	 */
	protected boolean m_DontShowHideToolbar = false;
	/**
	 * Set when a press hits an annotation other than the first selected one. The first move then
	 * clears the selection, and a release drops the flag.
	 */
	private boolean selectionChangePending = false;
	/**
	 * While non-null, presses start or feed drawing instead of selecting annotations, starting a
	 * pinch or tracking swipes.
	 */
	private AnnotDrawingTool drawingTool = null;

	/**
	 * 0 idle, 1 pinch in progress, 2 pinch finished. Only 1 sends moves to moveZoom, 1 or 2 makes
	 * dontIntercept claim moves, and only 0 lets onTouch pass root-layout events to the scroll
	 * view.
	 */
	protected int m_Mode = 0;
	/**
	 * Finger spacing at pinch start; moveZoom divides the current spacing by it.
	 */
	protected float m_StartDistance;
	/**
	 * Pinch midpoint in the zoomed view's coordinates, while m_ScreenP is the same point relative
	 * to the visible scroll area. finishZoom uses both to keep that point under the fingers.
	 */
	protected PointF m_MidP = new PointF();
	protected PointF m_ScreenP = new PointF();
	protected View m_ZoomView = null;

	/**
	 * Press x on a page not taken by a movable component; actionUp compares it with the release x.
	 */
	private float swipeStartX = 0f;
	private boolean swipeTracking = false;
	private OnGestureListenerExt listener;
	protected GestureDetector m_GestureScanner;
	/**
	 * When false, onTouch consumes every event without handling it.
	 */
	private boolean active = true;

	public GestureTouchHandler(DocumentController documentHandler) {
		this.m_Handler = documentHandler;
		m_GestureScanner = new GestureDetector(this);
		m_GestureScanner.setOnDoubleTapListener(this);
	}

	/**
	 * Runs the widget's mouse-up and mouse-exit handlers off the UI thread, then handles the annotation's actions.
	 * 
	 * @param annot
	 */
	private void prepareAnnotAsync(final BaseAnnotation2 annot) {

		AsyncTask asyncTask = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... arg0) {

				// The cast holds because the task is only executed when annot is a
				// WidgetAnnotation.
				WidgetAnnotation wd = (WidgetAnnotation) annot;
				wd.onMouseUp(false, false);
				wd.onMouseExit(false, false);

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// onPostExecute runs on the UI thread once the release handlers have finished, so
				// actions are handled there.
				handleAnnotActions(annot);
			}
		};

		// Non-widget annotations get no task here. Because the executor is serial, this task runs
		// after any press runnable queued earlier by runAnnotInBackground.
		if (annot instanceof WidgetAnnotation)
			asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Runs the widget's mouse-enter, mouse-down and focus handlers on a background thread.
	 * 
	 * @param annot
	 */
	private void runAnnotInBackground(final WidgetAnnotation annot) {

		// Each press is queued on the serial executor shared with the release task. Enter, down
		// and focus are fired in that order.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				annot.onMouseEnter(false, false);
				annot.onMouseDown(false, false);
				annot.onFocus();
			}
		});
	}

	private void handleAnnotActions(BaseAnnotation2 annot) {

		try {
			// Actions from getActions for the annotation's page take priority; mouse-up trigger
			// actions are used only when that returns null. A PDFException is reported through
			// ViewerUtils instead of propagating.
			List<Action> actions = annot.getActions(annot.getPage());
			if (actions != null)
				m_Handler.getViewerView().handleActions(actions);
			else {
				if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseUpActions() != null)
					m_Handler.getViewerView().handleActions(annot.getTriggerActions().getMouseUpActions());
			}
		} catch (PDFException e) {
			ViewerUtils.handleException(m_Handler.getActivity(), e);
		}
	}

	/**
	 * This is called when the tapping happens
	 */
	protected void actionDown(View v, MotionEvent m) {

		// Remembers the widget focused before this press, so it can be blurred at the end if focus
		// moved elsewhere.
		WidgetAnnotation oldFocusedComp = null;
		if (m_LastTouchedView instanceof AnnotEditorComponent)
			oldFocusedComp = ((AnnotEditorComponent) m_LastTouchedView).getWidget();

		// A tool already bound to a page takes the press. An ink tool stops instead when the press
		// is on another page or on a non-page view.
		if (drawingTool != null && drawingTool.getPageView() != null) {
			if (v instanceof PDFPageView) {
				if (drawingTool instanceof InkDrawingTool && ((InkDrawingTool) drawingTool).getPageView() != v) {
					((InkDrawingTool) drawingTool).stopTool();
				} else {
					drawingTool.pressed(m);
					m_LastTouchedView = drawingTool;
				}

			} else if (drawingTool instanceof InkDrawingTool) {
				((InkDrawingTool) drawingTool).stopTool();
			}
		} else if (drawingTool != null && v instanceof PDFPageView) {
			// A tool not yet bound to a page starts drawing at the press point and is added to the
			// scroll wrapper above the pages.
			m_Handler.getViewerView().clearAnnotationSelection();
			drawingTool.startDrawing(new PointF(m.getX(), m.getY()), (PDFPageView) v);
			m_Handler.getScrollWrapper().addView(drawingTool);

			m_DontShowHideToolbar = true;

			m_LastTouchedView = null;

		} else if (v instanceof FrameLayout || v instanceof LinearLayout || v instanceof RelativeLayout) {
			// Layout presses only record the view and reset the zoom mode; no annotation lookup
			// happens.
			m_LastTouchedView = v;

			m_Mode = 0;
		} else if (v instanceof PDFPageView) {

			m_DontShowHideToolbar = false;

			m_Mode = 0;

			m_LastTouchedView = null;
			// The shown form component is checked first, so a press inside it goes to the
			// component rather than to the page's annotations.
			AnnotComponent annotComponent = annotCompAtLocation((PDFPageView) v, m.getX(), m.getY());

			if (annotComponent != null) {

				m_LastTouchedView = annotComponent;
				if (annotComponent instanceof AnnotEditorComponent) {
					runAnnotInBackground(((AnnotEditorComponent) annotComponent).getWidget());
				}
			}

			if (m_LastTouchedView == null) {

				m_LastTouchedView = v;

				Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), m.getX(), m.getY());
				if (annot == null) {

					// Whether a selection was cleared decides if the following single tap still
					// toggles the toolbar.
					m_DontShowHideToolbar = m_Handler.getViewerView().clearAnnotationSelection();

				} else {
					Vector selected = m_Handler.getViewerView().getSelectedAnnotation();
					// Clearing the selection is deferred to actionMove, and a release without
					// movement drops the request.
					if (selected.size() > 0 && selected.get(0) != annot)
						selectionChangePending = true;

					if (annot instanceof WidgetAnnotation) {
						runAnnotInBackground((WidgetAnnotation) annot);

					}

				}

			}
			// Movable components take the press for dragging; any other target starts swipe
			// tracking from this x.
			if (m_LastTouchedView instanceof AnnotComponentMovable) {
				((AnnotComponentMovable) m_LastTouchedView).pressed(m);
			} else {
				swipeTracking = true;
				swipeStartX = m.getX();
			}

		} else if (v instanceof AnnotEditorComponent) {

			runAnnotInBackground(((AnnotEditorComponent) v).getWidget());

		}

		// An editor pressed directly counts as the focus target even though m_LastTouchedView was
		// not changed for it. The old widget is blurred unless that target is an editor for the
		// same widget.
		View focusedView = v instanceof AnnotEditorComponent ? v : m_LastTouchedView;
		if (oldFocusedComp != null && !(focusedView instanceof AnnotEditorComponent && oldFocusedComp.equals(((AnnotEditorComponent) focusedView).getWidget()))) {
			oldFocusedComp.onBlur();
		}

	}

	/**
	 * This is called when the tapping happens and the finger is moved
	 * 
	 * @param v
	 * @param m
	 */
	protected boolean actionMove(View v, MotionEvent m) {

		if (selectionChangePending) {
			m_Handler.getViewerView().clearAnnotationSelection();
			selectionChangePending = false;
		}

		// A bound drawing tool consumes every move.
		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.dragged(m);
			return true;
		}

		// With a form component shown, moves drag it if it is movable and are reported as handled
		// either way; otherwise only an active pinch handles them.
		if (m_Handler.getFormHandler().getComponents().size() > 0) {

			AnnotComponent comp = m_Handler.getFormHandler().getComponents().get(0);
			if (comp instanceof AnnotComponentMovable)
				((AnnotComponentMovable) comp).dragged(m);

		} else if (m_Mode == 1) {
			moveZoom(m);
			return true;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Called when two fingers first touch the screen. Start zooming
	 * 
	 * @param v
	 * @param m
	 */
	protected void actionPointerDown(View v, MotionEvent m) {

		// A pinch starts only without a drawing tool and only on a page, linear layout or frame
		// layout.
		if (drawingTool == null && (v instanceof PDFPageView || v instanceof LinearLayout || v instanceof FrameLayout))
			startZoom(v, m);
	}

	protected void actionUp(View v, MotionEvent m) {

		selectionChangePending = false;

		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.released(m);
		}

		if (m_LastTouchedView instanceof AnnotComponentMovable) {
			((AnnotComponentMovable) m_LastTouchedView).released(m);
		}

		// onTouch routes both ACTION_UP and ACTION_POINTER_UP here, so lifting either finger ends
		// the pinch; m_Mode 2 keeps a second release from finishing again.
		if (m_Mode == 1) {
			finishZoom();
		}

		if (swipeTracking) {
			// Travel over 100 px counts as a swipe. For example, a press at 300 and release at 150
			// give dx 150, a right-to-left swipe, while a negative dx means the finger moved
			// right.
			float dx = swipeStartX - m.getX();
			if (Math.abs(dx) > 100) {
				if (dx < 0) {
					m_Handler.getViewerView().onLeftToRightSwipe();
				}

				if (dx > 0) {
					m_Handler.getViewerView().onRightToLeftSwipe();
				}
			}
		}
		swipeTracking = false;

		if (v instanceof PDFPageView) {
			// The annotation under the release point gets its widget release handlers and then its
			// actions through prepareAnnotAsync.
			BaseAnnotation2 annot = (BaseAnnotation2) annotAtLocation(((PDFPageView) v).getPage(), m.getX(), m.getY());

			if (annot != null)
				prepareAnnotAsync(annot);
		}

	}

	protected Annotation annotAtLocation(PDFPage page, float x, float y) {

		// The touch point is scaled by the inverse zoom and converted to page space before
		// intersectsAnnot hit-tests it.
		float f = m_Handler.getInverseZoom();
		PointF p = new PointF(x * f, y * f);

		PointF p2 = page.convPoint(p.x, p.y);

		Annotation hitAnnot = null;
		try {
			hitAnnot = page.intersectsAnnot(p2.x, p2.y);

			// On a miss, each text annotation's rectangle is converted to screen space and tested
			// against the unscaled touch point, and the first match is returned.
			if (hitAnnot == null) {
				for (Annotation a : page.getAnnotations()) {
					if (a instanceof TextAnnotation) {
						RectF annotScreenRect = new RectF(a.getRectangle());
						ViewerUtils.toScreenRect(annotScreenRect, page, m_Handler.getViewerView(), 5);

						if (annotScreenRect.contains(x, y)) {
							return (BaseAnnotation2) a;
						}
					}
				}
				return hitAnnot;
			}
		} catch (PDFException e) {
			// hitAnnot is still null after a reported PDFException, so the method returns null.
			ViewerUtils.handleException(m_Handler.getActivity(), e);
		}
		return hitAnnot;
	}

	protected AnnotComponent annotCompAtLocation(PDFPageView pageView, float x, float y) {

		// Only the first form handler component is tested, and only when it belongs to this page
		// view; the coordinates are truncated to int for the rectangle test.
		if (m_Handler.getFormHandler().getComponents().size() > 0) {

			AnnotComponent annotC = m_Handler.getFormHandler().getComponents().get(0);
			if (annotC.getPageView() == pageView) {
				if (annotC.getScreenLocation().contains((int) x, (int) y))
					return annotC;
			}

		}

		return null;
	}

	public void clearDrawingTool() {
		// Ink tools are stopped before the reference is dropped; other tools are released without
		// a call.
		if (drawingTool instanceof InkDrawingTool)
			((InkDrawingTool) drawingTool).stopTool();
		drawingTool = null;
	}

	/**
	 * Euclidean distance between the first two points of tp; for example (0,0) and (3,4) give 5.
	 */
	protected float distance(TouchPoints tp) {

		float x = tp.getX(0) - tp.getX(1);
		float y = tp.getY(0) - tp.getY(1);
		return FloatMath.sqrt((x * x + y * y));
	}

	public boolean dontIntercept(MotionEvent m, View v) {
		// True whenever a drawing tool is set; otherwise only for move events while a movable form
		// component is shown or a pinch is active or finished.
		if (drawingTool != null) {
			return true;
		}

		if (m.getAction() == MotionEvent.ACTION_MOVE)
			if (m_Handler.getFormHandler().getComponents().size() > 0 && m_Handler.getFormHandler().getComponents().get(0) instanceof AnnotComponentMovable) {
				return true;
			} else if (m_Mode == 1 || m_Mode == 2)
				return true;
			else
				return false;
		else
			return false;
	}

	/**
	 * Commits the scale previewed during the pinch. The zoom is clamped between the page set's
	 * getPageSpacing and getPageMargin values and applied only when z differs from 1, and the
	 * scroll position is then set so the pinch midpoint lands back at m_ScreenP.
	 */
	protected void finishZoom() {
		m_Mode = 2;

		m_Handler.getScrollView().stopZooming();

		float z = m_Handler.getScrollView().getZoomingScale();

		float zoom = m_Handler.getZoom() * z;

		if (zoom < m_Handler.getPageSet().getPageSpacing()) {
			zoom = m_Handler.getPageSet().getPageSpacing();
			z = zoom / m_Handler.getZoom();
		}

		if (zoom > m_Handler.getPageSet().getPageMargin()) {
			zoom = m_Handler.getPageSet().getPageMargin();
			// When clamped at either bound, z is recomputed so the scroll below matches the
			// zoom actually applied. For example, zoom 2, pinch 3 and upper bound 4 give zoom 4
			// and z 2.
			z = zoom / m_Handler.getZoom();
		}

		if (z != 1) {
			m_Handler.setZoomAndCenter(zoom, null);

			m_Handler.getScrollView().validate();
			// Wrapper and view offsets plus the scaled midpoint, minus its screen position. For
			// example, offsets 0, midpoint x 100, z 2 and screen x 100 give scroll x 100.
			int x = Math.round(-m_Handler.getScrollWrapper().getLeft() + m_ZoomView.getLeft() + m_MidP.x * z - m_ScreenP.x);
			int y = Math.round(-m_Handler.getScrollWrapper().getTop() + m_ZoomView.getTop() + m_MidP.y * z - m_ScreenP.y);
			m_Handler.getScrollView().scrollTo(x, y);
		}
		// m_ZoomView is set again by the next startZoom, which must come before another
		// finishZoom.
		m_ZoomView = null;
	}

	protected void moveZoom(MotionEvent m) {
		TouchPoints tp = TouchPoints.fromEvent(m);
		// Preview scale is current spacing over start spacing; for example 200 px now over 100 px
		// at start previews 2x. Spacings of 10 px or less are ignored.
		float d = distance(tp);
		if (d > 10) {
			zoomTo(d / m_StartDistance);
		}
	}

	/**
	 * Handling double tap
	 */
	@Override
	public boolean onDoubleTap(MotionEvent m) {

		// Each callback notifies the external listener first and ignores its result.
		if (listener != null)
			listener.onDoubleTap(m);

		if (drawingTool != null) {
			drawingTool.doubleTap(m);
			return true;
		} else if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent) m_LastTouchedView).doubleTap(m);
		} else if (m_LastTouchedView instanceof LinearLayout || m_LastTouchedView instanceof PDFPageView) {
			// The tap point is shifted by the view's offset and the current scroll, so toggleZoom
			// receives it relative to the visible area.
			zoom(new PointF(m.getX() + m_LastTouchedView.getLeft() - m_Handler.getScrollView().getScrollX(), m.getY() + m_LastTouchedView.getTop() - m_Handler.getScrollView().getScrollY()));
		}
		return true;
	}

	/**
	 * Handling double tap event.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent m) {

		if (listener != null)
			listener.onDoubleTapEvent(m);

		return true;

	}

	/**
	 * Handling finger press.
	 */
	@Override
	public boolean onDown(MotionEvent m) {
		if (listener != null)
			listener.onDown(m);
		return true;

	}

	/**
	 * Handling finger fling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (listener != null)
			listener.onFling(e1, e2, velocityX, velocityY);
		return true;

	}

	/**
	 * Handling long press. It initializes a dialog with options for the different annotations.
	 */
	@Override
	public void onLongPress(MotionEvent m) {
		if (listener != null)
			listener.onLongPress(m);

		// Long presses are ignored while a drawing tool is set.
		if (drawingTool != null)
			return;

		if (m_LastTouchedView instanceof AnnotComponentHideable) {

			// The viewer view is cast to AnnotDialogHandler to build the context dialog; a null
			// dialog shows nothing.
			Dialog dialog = ((AnnotDialogHandler) m_Handler.getViewerView()).initAnnotContextDialog((AnnotComponent) m_LastTouchedView);
			if (dialog != null)
				dialog.show();

		} else if (m_LastTouchedView instanceof PDFPageView) {

			Annotation a = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), m.getX(), m.getY());

			if (a != null) {
				// The selected component becomes the touched view; editors and links get a single
				// tap, other components a press.
				m_LastTouchedView = m_Handler.getViewerView().selectAnnotation((BaseAnnotation2) a, ((PDFPageView) m_LastTouchedView).getPage().getPageIndex());
				if (m_LastTouchedView instanceof AnnotEditorComponent || m_LastTouchedView instanceof LinkComponent)
					((AnnotComponent) m_LastTouchedView).singleTap(m);
				else if (m_LastTouchedView instanceof AnnotComponent)
					((AnnotComponent) m_LastTouchedView).pressed(m);
			}

		}
	}

	/**
	 * Handling scroll.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		if (listener != null)
			listener.onScroll(e1, e2, distanceX, distanceY);

		return true;
	}

	/**
	 * Handling press event
	 */
	@Override
	public void onShowPress(MotionEvent m) {

		if (listener != null)
			listener.onShowPress(m);

	}

	/**
	 * Handling press event confirmed
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent m) {

		if (listener != null)
			listener.onSingleTapConfirmed(m);

		// Component taps and selections set m_DontShowHideToolbar; otherwise the value left by the
		// press decides whether the toolbar toggles.
		if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent) m_LastTouchedView).singleTap(m);
			m_DontShowHideToolbar = true;

		} else if (m_LastTouchedView instanceof PDFPageView) {
			Annotation a = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), m.getX(), m.getY());

			if (a != null)
				this.selectAnnot(a, m);

		}

		if (!m_DontShowHideToolbar) {
			showHide();
		}
		return true;

	}

	/**
	 * Handling single press event
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		if (listener != null)
			listener.onSingleTapUp(arg0);
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent m) {

		if (!active)
			return true;

		// ACTION_MASK strips the pointer index bits, so multi-touch pointer events match their
		// cases.
		switch (m.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_POINTER_DOWN:
			actionPointerDown(v, m);
			m.getPointerCount();
			break;

		case MotionEvent.ACTION_UP:
			actionUp(v, m);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			actionUp(v, m);

			break;

		case MotionEvent.ACTION_DOWN:
			actionDown(v, m);
			m.getPointerCount();
			break;

		case MotionEvent.ACTION_MOVE:
			actionMove(v, m);
			break;
		}

		// Scrolling gets root-layout events only while m_Mode is 0, so it does not compete with a
		// pinch.
		if (v == m_Handler.getRootLayout() && m_Mode == 0)
			m_Handler.getScrollView().handleOnTouchEvent(m);

		// The gesture detector sees every active event, and its result becomes onTouch's return
		// value.
		return m_GestureScanner.onTouchEvent(m);
	}

	protected void selectAnnot(Annotation a, MotionEvent m) {

		QPDFViewerView vv = m_Handler.getViewerView();
		BaseAnnotation2 annot = (BaseAnnotation2) a;
		// m_LastTouchedView must be a PDFPageView here for its page index; the selected component
		// then replaces it. Widgets get a single tap instead of action handling, since their
		// actions run on release through prepareAnnotAsync.
		m_LastTouchedView = vv.selectAnnotation(annot, ((PDFPageView) m_LastTouchedView).getPage().getPageIndex());

		if (m_LastTouchedView != null)
			if (!(a instanceof WidgetAnnotation))
				handleAnnotActions(annot);
			else {
				((AnnotComponent) m_LastTouchedView).singleTap(m);

			}
		m_DontShowHideToolbar = true;
	}

	public void setActive(boolean bActive) {
		active = bActive;
	}

	public void setDrawingTool(AnnotDrawingTool drawingTool) {
		this.drawingTool = drawingTool;
	}

	/**
	 * Sets a listener that is also notified of the gesture events.
	 * 
	 * @param o
	 */
	public void setOnGestureListener(OnGestureListenerExt o) {
		listener = o;
	}

	protected void showHide() {
		m_Handler.getViewerView().showHideToolbar();
	}

	protected void startZoom(View v, MotionEvent m) {

		m_Handler.getViewerView().clearAnnotationSelection();
		TouchPoints tp = TouchPoints.fromEvent(m);
		m_StartDistance = distance(tp);
		// Fingers 10 px or closer apart start no pinch and leave m_Mode unchanged.
		if (m_StartDistance > 10) {
			m_Mode = 1;
			float x1 = tp.getX(1);
			float x2 = tp.getX(0);

			float y3 = tp.getY(0);
			float y4 = tp.getY(1);
			m_ZoomView = v;

			if (m_Handler.getZoom() < m_Handler.getFitZoom()) {
				// Below fit zoom, both x values are forced to half the wrapper width, so the pinch
				// is centered horizontally.
				x2 = m_Handler.getScrollWrapper().getWidth() / 2;

				if (m_LastTouchedView == m_Handler.getRootLayout()) {

					// find the first page below the touch point
					for (int i = 0; i < m_Handler.getPageSet().getPageCount2(); i++) {
						// The page search uses content y, which is the touch y plus the scroll
						// offset.
						float y5 = m_Handler.getScrollView().getScrollY() + y3;

						View pageView = m_Handler.getPageSet().getPageView(i);
						if (pageView.getBottom() > y5) {
							m_ZoomView = pageView;
							break;
						}
					}
					// Converts to the chosen page's coordinates; for example touch y 100, scroll
					// 900 and page top 950 give 50.
					y3 = y3 + m_Handler.getScrollView().getScrollY() - m_ZoomView.getTop();
					y4 = y4 + m_Handler.getScrollView().getScrollY() - m_ZoomView.getTop();

				}
				x1 = x2;
			}

			m_MidP.x = (x1 + x2) / 2;
			m_MidP.y = (y3 + y4) / 2;
			m_StartDistance = distance(tp);
			m_ScreenP.x = m_MidP.x + v.getLeft() - m_Handler.getScrollView().getScrollX();
			// Maps the midpoint back to the visible area; for example midpoint y 50, page top 1000
			// and scroll 900 give 150.
			m_ScreenP.y = m_MidP.y + m_ZoomView.getTop() - m_Handler.getScrollView().getScrollY();

			m_Handler.getScrollView().startZooming(m_ScreenP.x, m_ScreenP.y);
			m_Handler.getScrollView().setZoomingScale(1);
		}

	}

	protected void zoom(PointF p) {
		m_Handler.toggleZoom(p);
	}

	protected void zoomTo(float d) {
		// Only the scroll view's preview scale changes here; finishZoom sets the document zoom.
		m_Handler.getScrollView().setZoomingScale(d);
	}
}
