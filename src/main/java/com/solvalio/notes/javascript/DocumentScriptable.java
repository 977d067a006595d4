package com.solvalio.notes.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * Declares only its class name; everything else comes from ScriptableObject.
 */
public class DocumentScriptable extends ScriptableObject {

	@Override
	public String getClassName() {
		return "Console";
	}
}
