package com.solvalio.notes.javascript;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.ScriptableObject;

public class EventScriptable extends ScriptableObject {
	/**
	 * Starts as true.
	 */
	private Boolean richChangeFlag = Boolean.valueOf(true);
	
	private String changeText; 
	private Object eventValue;

	/**
	 * Takes the event's properties from the table; "value" and "change" go through the accessors
	 * below, so that what a script sets comes back to the caller.
	 */
	public void jsConstructor(Object props) {
		Hashtable table = (Hashtable) props;
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals("value")) {
				eventValue = table.get(key);
			} else if (key.equals("change")) {
				changeText = (String) table.get(key);
			} else {
				put(key, this, table.get(key));
			}
		}
	}

	public String jsGet_change() {
		return changeText;
	}
	
	public Boolean jsGet_rc() {
		return richChangeFlag;
	}
	
	public Object jsGet_value() {
		return eventValue;
	}

	public void jsSet_change(String change) {
		changeText = change;
	}

	public void jsSet_rc(Boolean rc) {
		richChangeFlag = rc;
	}

	public void jsSet_value(Object value) {
		eventValue = value;
	}

	@Override
	public String getClassName() {
		return "Event";
	}
}
