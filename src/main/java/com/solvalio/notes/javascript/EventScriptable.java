package com.solvalio.notes.javascript;

import org.mozilla.javascript.ScriptableObject;

public class EventScriptable extends ScriptableObject {
	/**
	 * Starts as true.
	 */
	private Boolean richChangeFlag = Boolean.valueOf(true);
	
	private String changeText; 
	private Object eventValue;

	public String jsGet_change() {
		return changeText;
	}
	
	public Boolean jsGet_rc() {
		return richChangeFlag;
	}
	
	public Object jsGet_value() {
		return eventValue;
	}
	
}
