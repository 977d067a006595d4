package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

/**
 * Draws free-hand strokes until stopped.
 */
public abstract class InkDrawingTool extends AnnotDrawingTool {
	protected InkDrawingTool(Context context) {
		super(context);
	}

	public abstract void stopTool();
}
