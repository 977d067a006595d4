package com.solvalio.notes.javascript;

import org.mozilla.javascript.ScriptableObject;

public class ActionScriptable extends ScriptableObject {
}
