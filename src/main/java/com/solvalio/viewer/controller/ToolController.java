/*
 * Builds the viewer's toolbar and places it on the viewer: a vertical strip holding a page label
 * and zoom-in and zoom-out icon buttons, pinned to the left edge and centred vertically. The
 * constructor wires the label to the DocumentController's go-to-page dialog and the buttons to its
 * zoom calls, then starts with both zoom buttons disabled. As a document listener it does nothing
 * on open, save or zoom change.
 */
package com.solvalio.viewer.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.buttons.IconButton;

/**
 * Makes the viewer's toolbar, on its left edge: the page label, which opens the go-to-page
 * dialog, and the zoom buttons.
 */
public class ToolController implements DocumentListener {
	public static class Toolbar extends LinearLayout {
		private final TextView tvPages;
		private final IconButton ibZoomIn;
		private final IconButton ibZoomOut;

		Toolbar(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setBackgroundColor(Color.rgb(238, 238, 238));
			tvPages = new TextView(context);
			ibZoomIn = new IconButton(context, "zoomin.png");
			ibZoomOut = new IconButton(context, "zoomout.png");
			addView(tvPages);
			addView(ibZoomIn);
			addView(ibZoomOut);
		}

		public View getIbZoomIn() {
			return ibZoomIn;
		}

		public View getIbZoomOut() {
			return ibZoomOut;
		}
	}

	private final Toolbar toolbar;

	/**
	 * The controller's viewer view must already exist, because the toolbar takes its context from
	 * that view and is added to it here.
	 */
	public ToolController(final DocumentController controller) {
		toolbar = new Toolbar(controller.getViewerView().getContext());
		toolbar.tvPages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controller.showGoToPageDialog();
			}
		});
		toolbar.ibZoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both zoom buttons pass null as the argument; what null means is left to
				// DocumentController.
				controller.zoomIn(null);
			}
		});
		toolbar.ibZoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controller.zoomOut(null);
			}
		});
		// Called before the toolbar is added, so the toolbar first appears with zoom turned off.
		clearDoc();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		controller.getViewerView().addView(toolbar, params);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public TextView getTvPages() {
		return toolbar.tvPages;
	}

	/**
	 * Without a document there is nothing to zoom.
	 */
	public void clearDoc() {
		toolbar.ibZoomIn.setEnabled(false);
		toolbar.ibZoomOut.setEnabled(false);
	}

	/**
	 * No toolbar button stays pressed.
	 */
	public void clearToolSelection() {
		// Walks every child, the page label included, not only the buttons.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			toolbar.getChildAt(i).setSelected(false);
		}
	}

	/**
	 * Runs before a new document loads, so no button keeps a pressed state from the previous one.
	 */
	public void beforeDocumentLoad() {
		clearToolSelection();
	}

	@Override
	public void documentOpened() {
	}

	@Override
	public void documentSaved(String path) {
	}

	@Override
	public void zoomChanged(float zoom) {
	}
}
