/*
 * A script host object that adds only its class name, Util.
 */
package com.solvalio.notes.javascript;

import org.mozilla.javascript.ScriptableObject;

public class AnnotationScriptable extends ScriptableObject {

	@Override
	public String getClassName() {
		return "Util";
	}
}
