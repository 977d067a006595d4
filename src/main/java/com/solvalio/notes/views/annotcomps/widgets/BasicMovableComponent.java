package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;

/**
 * a simple movable component class that adds nothing to {@link AnnotComponentMovable}.
 *
 */
public class BasicMovableComponent extends AnnotComponentMovable {

	/**
	 * Passes null to the parent. Being protected, only subclasses and this package can create it.
	 */
	protected BasicMovableComponent() {
		super(null);
	}
}
