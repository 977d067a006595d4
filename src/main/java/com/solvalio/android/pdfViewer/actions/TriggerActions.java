package com.solvalio.android.pdfViewer.actions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The actions of an additional-actions dictionary (/AA), by trigger: C calculate, V validate, K
 * keystroke, F format, Fo focus, Bl blur, D and U mouse down and up, E and X mouse enter and exit.
 * A trigger that is missing gives null.
 */
public class TriggerActions {
	private final Hashtable<String, Vector> actions = new Hashtable<>();

	public void put(String trigger, Vector triggered) {
		actions.put(trigger, triggered);
	}

	public Vector getCalculateActions() {
		return actions.get("C");
	}

	public Vector getValidateActions() {
		return actions.get("V");
	}

	public Vector getKeystrokeActions() {
		return actions.get("K");
	}

	public Vector getFormatActions() {
		return actions.get("F");
	}

	public Vector getFocusActions() {
		return actions.get("Fo");
	}

	public Vector getBlurActions() {
		return actions.get("Bl");
	}

	public Vector getMouseDownActions() {
		return actions.get("D");
	}

	public Vector getMouseUpActions() {
		return actions.get("U");
	}

	public Vector getMouseEnteredActions() {
		return actions.get("E");
	}

	public Vector getMouseExitedActions() {
		return actions.get("X");
	}
}
