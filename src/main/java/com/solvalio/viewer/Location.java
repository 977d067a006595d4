package com.solvalio.viewer;

/**
 * Where the viewer's toolbar sits.
 */
public enum Location {
	LEFT
}
