package com.solvalio.notes.views.annotcomps;

/**
 * A component whose annotation a long press offers a context menu for.
 */
public interface AnnotComponentHideable {
}
