/*
 * Runs form and document JavaScript actions through the Rhino engine against a shared global scope
 * built once per instance. The constructor builds that scope by registering scriptable host
 * classes, singleton objects such as doc, app and util, the public static FormatPatterns functions
 * and message constants. Public event methods pack event properties into a Hashtable and pass it
 * to fireEvent, which wraps it in a script-side Event object and evaluates the action. The static
 * inFieldEvent flag picks the path: field events set it and run in a per-event scope chained to
 * the shared one, while openDocument clears it and runs directly in the shared scope.
 */
package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.util.Log;

import com.solvalio.android.debug.DebugMode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.javascript.ActionScriptable;
import com.solvalio.notes.javascript.AnnotationScriptable;
import com.solvalio.notes.javascript.ColorSpaces;
import com.solvalio.notes.javascript.DocumentScriptable;
import com.solvalio.notes.javascript.EventScriptable;
import com.solvalio.notes.javascript.FieldScriptable;
import com.solvalio.notes.javascript.FormFieldWrapper;
import com.solvalio.notes.javascript.FormatPatterns;
import com.solvalio.notes.javascript.PageScriptable;
import com.solvalio.notes.settings.autoshow.PromptSettings;
import com.solvalio.viewer.util.ViewerUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

@SuppressWarnings("deprecation")
public class FormScripting {
	/**
	 * Shared global scope that every evaluation reads from; only document-open events write their
	 * event object into it directly.
	 */
	private ScriptableObject scope;
	private ActionScriptable doc;
	private PDFDocument document;
	/**
	 * Static, so every instance shares it; each field-event method sets it before calling
	 * fireEvent, openDocument and initScope clear it, and nothing else resets it.
	 */
	private static boolean inFieldEvent;
	/**
	 * Static and overwritten by each constructor, so getActivity and error dialogs use the
	 * activity of the most recently created instance.
	 */
	private static Activity activity;

	static {
		// Installed once when the class loads, so every Context.enter gets a context made by
		// ScriptContextFactory with its class shutter and wrap settings.
		ContextFactory.initGlobal(new ScriptContextFactory());
	}

	public FormScripting(PDFDocument document, Activity activity) {
		this.document = document;
		FormScripting.activity = activity;
		initScope();
	}

	/**
	 * Returns the same Event object the script saw, so anything the script assigned to it can be
	 * read after evaluation.
	 */
	private EventScriptable fireEvent(JSAction action, Hashtable props, String sourceInfo) {
		if (inFieldEvent) {
			return fireEventInDocScope(action, props, sourceInfo);
		}
		
		EventScriptable eventObject = newEventObject(props, scope);

		// Overwrites the shared global event, so a later top-level event replaces the earlier one.
		scope.put("event", scope, eventObject);
		evaluateScript(doc, action, sourceInfo);
		
		return eventObject;
	}

	private EventScriptable newEventObject(Hashtable props, Scriptable scope) {
		Context cx = enterContext();
		try {
			// Mutates the caller's Hashtable, adding silenceErrors from the prompt settings before
			// the Event constructor reads the table.
			props.put("silenceErrors", PromptSettings.isEnabled());
			return (EventScriptable) cx.newObject(scope, "Event", new Object[] { props });
		} finally {
			Context.exit();
		}
	}
	
	private void fireFieldEvent(JSAction action, FormFieldWrapper target, Boolean modifier, Boolean shift, String targetName, String eventObjectName,
			String sourceInfo) {
		// Set before building props so fireEvent takes the per-event scope path.
		inFieldEvent = true;
		
		// Hashtable rejects null values, so target, modifier, shift and targetName must all be
		// non-null here or put throws NullPointerException.
		Hashtable props = new Hashtable();
		props.put("type", "Field");
		props.put("name", eventObjectName);
		props.put("target", target);
		props.put("modifier", modifier);
		props.put("shift", shift);
		props.put("targetName", targetName);
		fireEvent(action, props, sourceInfo);
	}

	private void evaluateScript(Scriptable scope, JSAction action, String sourceInfo) {
		// A missing action is a no-op, leaving the event object as it was built.
		if (action == null) {
			return;
		}
		
		Context cx = enterContext();
		try {
			cx.evaluateString(scope, action.getJavascript(), sourceInfo, 1, null);
		} catch (RhinoException e) {
			Log.e("RHINO_EXCEPTION", e.getMessage());
		} catch (PDFException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Other failures are shown to the user only when an activity has been set.
			if (activity != null) {
				ViewerUtils.showError(activity, e);
			}
		} finally {
			Context.exit();
		}
	}

	private EventScriptable fireEventInDocScope(JSAction action, Hashtable props, String sourceInfo) {
		Context cx = enterContext();
		try {

			// A fresh object per event holds the event binding, leaving the shared scope's own
			// properties untouched.
			Scriptable docLevelScope = cx.newObject(scope);
			// local-level scoping
			docLevelScope.setPrototype(scope);
			// The prototype link gives access to every global, and the null parent makes this
			// object the top of the chain, so names missing here fall through to the shared scope.
			docLevelScope.setParentScope(null);

			EventScriptable event = newEventObject(props, docLevelScope);

			docLevelScope.put("event", docLevelScope, event);
			// evaluate in a new Doc object chained to the local scope
			Scriptable docScope = cx.newObject(doc, "Doc", new Object[] { document });
			// The new Doc object inherits the shared doc's properties through its prototype, and
			// its parent link to docLevelScope lets the script resolve event as a bare name.
			docScope.setPrototype(doc);
			docScope.setParentScope(docLevelScope);
						
			// evaluateScript enters and exits its own nested context, so the outer exit in finally
			// still balances this method's enter.
			evaluateScript(docScope, action, sourceInfo);
			return event;
		} finally {
			Context.exit();
		}
	}

	private void initScope() {
		// Reset here because the flag is static and may have been left set by an earlier instance.
		inFieldEvent = false;
		Context cx = enterContext();
		// initStandardObjects runs outside the try, so a failure there propagates out of the
		// constructor instead of being swallowed.
		scope = cx.initStandardObjects();
		try {
			ScriptableObject.defineClass(scope, com.solvalio.notes.javascript.FormFieldWrapper.class);
			ScriptableObject.defineClass(scope, EventScriptable.class);
			ScriptableObject.defineClass(scope, ColorSpaces.class);
			ScriptableObject.defineClass(scope, ActionScriptable.class);

			// Each newObject call resolves its constructor name in scope, so it must follow the
			// defineClass that registers that name; doc is kept in a field because openDocument
			// and fireEventInDocScope reuse it.
			doc = (ActionScriptable) cx.newObject(scope, "Doc", new Object[] { document });
			scope.put("doc", scope, doc);

			ScriptableObject.defineClass(scope, PageScriptable.class);
			Scriptable global = cx.newObject(scope, "Global");
			scope.put("global", scope, global);

			ScriptableObject.defineClass(scope, FieldScriptable.class);
			Scriptable app = cx.newObject(scope, "App");
			scope.put("app", scope, app);

			ScriptableObject.defineClass(scope, AnnotationScriptable.class);
			Scriptable util = cx.newObject(scope, "Util");
			scope.put("util", scope, util);

			ScriptableObject.defineClass(scope, DocumentScriptable.class);
			Scriptable console = cx.newObject(scope, "Console");
			scope.put("console", scope, console);

			// js constants instance
			ScriptableObject.defineClass(scope, FormFieldWrapper.IntegerConstants.class);
			Scriptable display = cx.newObject(scope, "Field.Display");
			scope.put("display", scope, display);

			ScriptableObject.defineClass(scope, FormFieldWrapper.ValueScriptable.class);
			Scriptable border = cx.newObject(scope, "Field.Border");
			scope.put("border", scope, border);

			ScriptableObject.defineClass(scope, ColorSpaces.class);
			Scriptable color = cx.newObject(scope, "Color");
			scope.put("color", scope, color);

			// Plain global values that scripts can test; they are not tied to any host object.
			scope.put("xfa_installed", scope, false);
			scope.put("xfa_version", scope, 10);

		} catch (IllegalAccessException e) {
			// Registration failures are silent outside debug mode, leaving scope with whatever was
			// defined before the failing call.
			if (DebugMode.isEnabled()) {
				e.printStackTrace();
			}
		} catch (InstantiationException e) {
			if (DebugMode.isEnabled()) {
				e.printStackTrace();
			}
		} catch (InvocationTargetException e) {
			if (DebugMode.isEnabled()) {
				e.printStackTrace();
			}

		} finally {
			Context.exit();
		}

		// Reflection exposes each public static FormatPatterns method as a global function under
		// its Java name; non-public or instance methods are skipped.
		Method[] utilitiesMethods = FormatPatterns.class.getDeclaredMethods();
		Vector<String> methodList = new Vector<String>();
		for (int i = 0; i < utilitiesMethods.length; i++) {
			if (Modifier.isPublic(utilitiesMethods[i].getModifiers())
					&& Modifier.isStatic(utilitiesMethods[i].getModifiers()))
				methodList.add(utilitiesMethods[i].getName());
		}
		String[] methods = new String[methodList.size()];
		methodList.toArray(methods);
		// DONTENUM hides these functions from for-in enumeration of the global object.
		scope.defineFunctionProperties(methods, FormatPatterns.class, ScriptableObject.DONTENUM);

		// Define Message IDs
		scope.put("IDS_GT_AND_LT", scope, FormatPatterns.rangeMessage);
		scope.put("IDS_LESS_THAN", scope, FormatPatterns.maxValueMessage);
		scope.put("IDS_GREATER_THAN", scope, FormatPatterns.minValueMessage);
		scope.put("IDS_PM", scope, FormatPatterns.pmMarker); //$NON-NLS-1$
		scope.put("IDS_AM", scope, FormatPatterns.amMarker); //$NON-NLS-1$
		scope.put("IDS_MONTH_INFO", scope, FormatPatterns.monthNames); //$NON-NLS-1$

		scope.put("IDS_INVALID_VALUE", scope, FormatPatterns.invalidFormatMessage); //$NON-NLS-1$
		scope.put("IDS_INVALID_DATE", scope, FormatPatterns.invalidDateMessage); //$NON-NLS-1$
	}

	static class ScriptContextFactory extends ContextFactory {
		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			// document scripts work with the scriptable objects only, not with Java classes
			cx.setClassShutter(new ClassShutter() {
				// Returning false for every name blocks scripts from reaching any Java class,
				// leaving only the objects placed in scope.
				public boolean visibleToScripts(String className) {
					return false;
				}
			});
			WrapFactory wrapFactory = new WrapFactory();
			// Strings, numbers and booleans returned from Java methods reach scripts as JavaScript
			// primitives instead of wrapped Java objects, so typeof and equality behave as for
			// native values.
			wrapFactory.setJavaPrimitiveWrap(false);
			cx.setWrapFactory(wrapFactory);
			return cx;
		}
	}
	
	public static Activity getActivity() {
		return activity;
	}

	/**
	 * Every caller must pair this with Context.exit in a finally block; enters nest per thread.
	 * Interpreted mode avoids generating JVM bytecode, which Android cannot load at runtime.
	 */
	public static Context enterContext() {
		 Context cx = Context.enter();
		
		 // run in interpreted mode
		 cx.setOptimizationLevel(-1);

		return cx;
	}
	
	public FormFieldWrapper createFieldFromWidget(Widget currentWidget) {
		Context cx = enterContext();
		try {
			// The widget is the only argument to the script-side Field constructor, and the result
			// belongs to this instance's scope.
			return (FormFieldWrapper) cx.newObject(scope, "Field", new Object[] { currentWidget });
		} finally {
			Context.exit();
		}
	}
	
	public FormFieldWrapper createFieldFromFormField(FormField currentFormField) {
		Context cx = enterContext();
		try {
			// Same as createFieldFromWidget, but the Field is built from a form field.
			return (FormFieldWrapper) cx.newObject(scope, "Field", new Object[] { currentFormField });
		} finally {
			Context.exit();
		}
	}

	public EventScriptable calculate(JSAction action, FormFieldWrapper target, FormFieldWrapper source,
			String targetName) {
		inFieldEvent = true;

		Hashtable props = new Hashtable();
		props.put("type", "Field");
		props.put("name", "Calculate"); //$NON-NLS-1$
		props.put("target", target); //$NON-NLS-1$
		// source is added only when present because Hashtable refuses null values; target and
		// targetName have no such guard and must be non-null.
		if (source != null)
			props.put("source", source); //$NON-NLS-1$
		props.put("targetName", targetName); //$NON-NLS-1$
		return fireEvent(action, props, "Calculate"); //$NON-NLS-1$
	}

	public EventScriptable format(JSAction action, FormFieldWrapper target, Integer commitKey, String targetName,
			Boolean willCommit, String value) {

		inFieldEvent = true;

		Hashtable props = new Hashtable();
		props.put("type", "Field");
		props.put("name", "Format"); //$NON-NLS-1$
		props.put("target", target); //$NON-NLS-1$
		props.put("commitKey", commitKey); //$NON-NLS-1$
		props.put("targetName", targetName); //$NON-NLS-1$
		props.put("willCommit", willCommit); //$NON-NLS-1$
		// value is optional here, while every other argument is put unguarded and must be
		// non-null.
		if (value != null)
			props.put("value", value); //$NON-NLS-1$

		return fireEvent(action, props, "Format"); //$NON-NLS-1$
	}

	public EventScriptable keystroke(JSAction action, FormFieldWrapper target, Integer commitKey, String change,
			String changeEx, Boolean keyDown, Boolean modifier, Boolean shift, Integer selStart, Integer selEnd,
			String targetName, String value, Boolean willCommit) {
		inFieldEvent = true;

		// Every value is put unguarded, so each argument, including change, value and the
		// selection bounds, must be non-null.
		Hashtable props = new Hashtable();
		props.put("type", "Field");
		props.put("name", "Keystroke"); //$NON-NLS-1$
		props.put("target", target); //$NON-NLS-1$
		props.put("commitKey", commitKey); //$NON-NLS-1$
		props.put("change", change); //$NON-NLS-1$
		props.put("changeEx", changeEx); //$NON-NLS-1$
		props.put("keyDown", keyDown); //$NON-NLS-1$
		props.put("modifier", modifier); //$NON-NLS-1$
		props.put("shift", shift); //$NON-NLS-1$
		props.put("selStart", selStart); //$NON-NLS-1$
		props.put("selEnd", selEnd); //$NON-NLS-1$
		props.put("targetName", targetName); //$NON-NLS-1$
		props.put("value", value); //$NON-NLS-1$
		props.put("willCommit", willCommit); //$NON-NLS-1$

		return fireEvent(action, props, "Keystroke"); //$NON-NLS-1$
	}

	public EventScriptable validate(JSAction action, FormFieldWrapper target, String change, String changeEx,
			Boolean keyDown, Boolean modifier, Boolean shift, String targetName, String value) {

		inFieldEvent = true;

		// As in keystroke, all arguments are stored unguarded and must be non-null.
		Hashtable props = new Hashtable();
		props.put("type", "Field");
		props.put("name", "Validate"); //$NON-NLS-1$
		props.put("target", target); //$NON-NLS-1$
		props.put("change", change); //$NON-NLS-1$
		props.put("changeEx", changeEx); //$NON-NLS-1$
		props.put("keyDown", keyDown); //$NON-NLS-1$
		props.put("modifier", modifier); //$NON-NLS-1$
		props.put("shift", shift); //$NON-NLS-1$
		props.put("targetName", targetName); //$NON-NLS-1$
		props.put("value", value); //$NON-NLS-1$

		return fireEvent(action, props, "Validate"); //$NON-NLS-1$
	}

	public void openDocument(JSAction action) {
		// Clearing the flag makes fireEvent run in the shared scope, so event becomes a global
		// visible to later top-level scripts.
		inFieldEvent = false;

		Hashtable props = new Hashtable();
		props.put("type", "Doc");
		props.put("name", "Open"); //$NON-NLS-1$
		// doc is set only by initScope; if registration failed before it was created, put throws
		// NullPointerException here.
		props.put("target", doc); //$NON-NLS-1$
		props.put("targetName", "OpenAction");

		fireEvent(action, props, "Open"); //$NON-NLS-1$
	}

	public void mouseUp(JSAction action, FormFieldWrapper target, Boolean modifier, Boolean shift, String targetName) {
		// The source info equals the event name, so errors from this script are tagged MouseUp.
		fireFieldEvent(action, target, modifier, shift, targetName, "MouseUp", "MouseUp"); //$NON-NLS-1$
	}

	public void blur(JSAction action, FormFieldWrapper target, Boolean modifier, Boolean shift, String targetName) {

		inFieldEvent = true;

		Hashtable props = new Hashtable();
		props.put("type", "Field");
		props.put("name", "Blur"); //$NON-NLS-1$
		props.put("target", target); //$NON-NLS-1$
		props.put("modifier", modifier); //$NON-NLS-1$
		props.put("shift", shift); //$NON-NLS-1$
		props.put("targetName", targetName); //$NON-NLS-1$
		// target is dereferenced, so it must be non-null; its value is added only when present
		// because Hashtable refuses null.
		if (target.jsGet_value() != null) {
			props.put("value", target.jsGet_value()); //$NON-NLS-1$
		}

		fireEvent(action, props, "Blur"); //$NON-NLS-1$
	}

	public void mouseExit(JSAction action, FormFieldWrapper target, Boolean modifier, Boolean shift, String targetName) {
		fireFieldEvent(action, target, modifier, shift, targetName, "MouseExit", "MouseExit"); //$NON-NLS-1$
	}

	public void mouseDown(JSAction action, FormFieldWrapper target, Boolean modifier, Boolean shift, String targetName) {
		fireFieldEvent(action, target, modifier, shift, targetName, "MouseDown", "MouseDown"); //$NON-NLS-1$
	}

	public void focus(JSAction action, FormFieldWrapper target, Boolean modifier, Boolean shift, String targetName) {
		inFieldEvent = true;

		Hashtable props = new Hashtable();
		props.put("type", "Field");
		props.put("name", "Focus"); //$NON-NLS-1$
		props.put("target", target); //$NON-NLS-1$
		props.put("modifier", modifier); //$NON-NLS-1$
		props.put("shift", shift); //$NON-NLS-1$
		props.put("targetName", targetName); //$NON-NLS-1$
		// Same value rule as blur: the field's current value goes into the event only when it is
		// non-null.
		if (target.jsGet_value() != null) {
			props.put("value", target.jsGet_value()); //$NON-NLS-1$
		}

		fireEvent(action, props, "Focus"); //$NON-NLS-1$

	}

	public void mouseEnter(JSAction action, FormFieldWrapper target, Boolean modifier, Boolean shift, String targetName) {

		fireFieldEvent(action, target, modifier, shift, targetName, "MouseEnter", "MouseEnter"); //$NON-NLS-1$
	}
}
