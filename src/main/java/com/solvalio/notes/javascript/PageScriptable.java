package com.solvalio.notes.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * Declares no members of its own; everything comes from ScriptableObject.
 */
public class PageScriptable extends ScriptableObject {
}
