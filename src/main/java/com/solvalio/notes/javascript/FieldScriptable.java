package com.solvalio.notes.javascript;

import android.app.Activity;

import com.solvalio.notes.dialogs.FormScripting;
import com.solvalio.viewer.util.ViewerUtils;

import org.mozilla.javascript.ScriptableObject;

/**
 * The "app" object of the scripts: app.alert shows its message on the scripting activity.
 */
public class FieldScriptable extends ScriptableObject {

	public void jsFunction_alert(String message) {
		showAlert(message);
	}

	/**
	 * Nothing is shown while no activity is set.
	 */
	static void showAlert(String message) {
		Activity activity = FormScripting.getActivity();
		if (activity != null) {
			ViewerUtils.showMessage(activity, message);
		}
	}

	@Override
	public String getClassName() {
		return "App";
	}
}
