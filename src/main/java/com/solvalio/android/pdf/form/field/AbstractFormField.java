/*
 * Builds a tree of PDF form fields from their field dictionaries and keeps it in step with
 * scripts, data bindings and FDF/XFDF exchange. createField picks a concrete subclass from the FT
 * and Ff entries, then the root's deep constructor drains a work stack: each popped field loads
 * its Kids, which push themselves, and then binds its XML result node or loads its default value.
 * Name, flags, alignment and trigger actions are parsed per field, with unset values taken from
 * the parent chain. Keystroke, validate and calculate JavaScript actions gate and derive values
 * before the abstract hooks apply, bind and write them.
 */
package com.solvalio.android.pdf.form.field;

import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.WidgetAnnotation;
import com.solvalio.android.pdf.annotations.actions.ActionLoader;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFReference;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.debug.Logger;
import com.solvalio.android.util.XmlNode;
import com.solvalio.notes.dialogs.FormScripting;
import com.solvalio.notes.javascript.EventScriptable;
import com.solvalio.notes.javascript.FormFieldWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public abstract class AbstractFormField implements FormField {
	private String partialName;
	private AbstractFormField parent;
	protected PDFDictionary dict;
	protected FormContext form;
	/**
	 * WidgetAnnotation objects for this field, filled by initialize when the dictionary is itself
	 * a Widget, and by loadKids for nameless kid widgets attached to the nearest named field.
	 */
	protected Vector widgets;
	private TriggerActions triggerActions;
	/**
	 * Child AbstractFormField objects, filled only by loadKids; getFieldTable, reset and findKid
	 * recurse through them.
	 */
	protected Vector kids;
	/**
	 * The Ff value of this dictionary, or the parent's flags when the dictionary has no Ff entry.
	 */
	private int fieldFlags;
	private PageInfo pageInfo;
	protected ResourceScope resources;

	/**
	 * -1 means the dictionary gave no usable Q entry, so getHorzTextAlign falls back to the parent
	 * and then to the form default.
	 */
	private int horzAlign = -1;

	/**
	 * Both nodes come from the FieldLookup in loadNodes; a null resultNode makes applyBinding load
	 * the default value instead of binding data.
	 */
	protected XmlNode bindNode;
	protected XmlNode resultNode;

	/**
	 * Depth-first search that checks this field's own widgets before recursing into kids,
	 * returning the first widget whose getBorderStyle2() equals objectNumber and getTextFlags()
	 * equals genNumber, or null, including for a null field.
	 */
	public static WidgetAnnotation findWidget(AbstractFormField f, int objectNumber, int genNumber) {

		if (f != null) {

			Vector widgets = f.getWidgets();
			for (int i = 0; i < widgets.size(); i++) {
				WidgetAnnotation wa = (WidgetAnnotation) widgets.get(i);

				if (wa.getBorderStyle2() == objectNumber && wa.getTextFlags() == genNumber) {
					return wa;
				}
			}

			Vector kids = f.getKids();
			for (int kid = 0; kid < kids.size(); kid++) {
				WidgetAnnotation wa = findWidget((AbstractFormField) kids.get(kid), objectNumber, genNumber);

				if (wa != null) {
					return wa;
				}
			}
		}

		return null;

	}

	/**
	 * Three lookups are tried in order and the first non-null result wins: the field itself and
	 * then its partial name (both only when a T name exists), then the TM map name.
	 */
	private static FieldNode resolveNode(AbstractFormField f, FieldLookup fieldLookup) {
		FieldNode fn = null;
		
		if (f.partialName != null) {
			fn = fieldLookup.forField(f); 			
		}
		
		if (fn == null && f.partialName != null) {
			fn = fieldLookup.forName(f.partialName);
		}

		String TMEntry = f.getMapFieldName();
		if (fn == null && TMEntry != null) {
			fn = fieldLookup.forName(TMEntry);
		}

		return fn;
	}
	
	/**
	 * With deep set, the passed workStack is ignored and a private stack is drained here. For a
	 * root R with kids A and B, R is popped, A and B are pushed, and R binds; then B is popped
	 * before A, so a parent always binds before its kids and siblings are processed last to first.
	 */
	protected AbstractFormField(FormContext fc, AbstractFormField parent, PDFDictionary df, ResourceScope resources,
			PageInfo pageInfo, int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> workStack) throws PDFException {
		if (deep) {
			// fields are loaded iteratively: each popped field loads its kids onto the stack
			Stack<AbstractFormField> stack = new Stack<AbstractFormField>();
			AbstractFormField f;

			initialize(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
			while(!stack.isEmpty()) {
				f = stack.pop();
				loadKids(f, dests, stack);
				f.applyBinding();
			}
			
		} else {
			// Non-deep fields, created as kids, only push themselves; the deep loop that owns the
			// stack loads their kids and binding later.
			initialize(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, deep, workStack);
		}
	}

	static AbstractFormField createField(FormContext fc, AbstractFormField parent, PDFDictionary df,
			ResourceScope resources, PageInfo pageInfo, int objectNumber, int genNumber, Destinations dests) throws PDFException {
		// The only entry that starts deep loading, so the stack argument is null and the
		// constructor supplies its own.
		return createFieldOfType(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, true, null);
	}
	
	private static AbstractFormField createFieldOfType(FormContext fc, AbstractFormField parent, PDFDictionary pdfdict,
			ResourceScope resources, PageInfo pageInfo, int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> stack) throws PDFException {

		AbstractFormField f = null;

		PDFName pdfobj = (PDFName) pdfdict.get("FT");
		int nFlags = PDFNumbers.toInt(pdfdict.get("Ff"));

		// Without FT, a root or a child of an untyped parent becomes a FieldContainer when it has
		// Kids and is dropped (null) otherwise; any other child inherits the parent's type and
		// flags.
		if (pdfobj == null) {
			if (parent == null || parent.getFieldType() == null) {
				if (pdfdict.get("Kids") != null) {
					return new FieldContainer(fc, parent, pdfdict, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
				} else {
					if (Logger.isDebugEnabled()) {
						System.out.println("Invalid Acroform field - field type missing");
					}
					return null;
				}
			} else {
				pdfobj = new PDFName(parent.getFieldType());
				nFlags = parent.getFieldFlags();
			}
		}

		// The 0x10000 bit is tested before 0x8000, so Ff 0x18000 yields a RadioButtonField; with
		// neither bit set, a Btn field becomes a CheckBoxField2.
		if (pdfobj.matches("Btn")) {
			if ((0x10000 & nFlags) > 0) {
				f = new RadioButtonField(fc, parent, pdfdict, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
			} else if ((0x8000 & nFlags) > 0) {
				f = new ButtonField(fc, parent, pdfdict, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
			} else {
				f = new CheckBoxField2(fc, parent, pdfdict, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
			}
		} else if (pdfobj.matches("Tx")) {
			f = new TextField2(fc, parent, pdfdict, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
		} else if (pdfobj.matches("Ch")) {
			// For Ch fields the 0x20000 flag bit selects ComboBoxField; any other Ch field becomes
			// ComboBoxField2.
			if ((0x20000 & nFlags) > 0) {
				f = new ComboBoxField(fc, parent, pdfdict, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
			} else {
				f = new ComboBoxField2(fc, parent, pdfdict, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
			}
		} else if (pdfobj.matches("Sig")) {
			f = new SignatureFormField(fc, parent, pdfdict, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
		} else {
			throw new PDFException("Unknown field type: " + pdfobj.getName());
		}

		return f;
	}

	/**
	 * Recurses up the Parent entries and joins names with dots: T "city" under a parent named
	 * "addr" gives "addr.city", and a dictionary without T returns its parent's name unchanged.
	 */
	public static String buildFieldName(PDFDictionary pdfdict) throws PDFException {
		String unitname = null;
		String parentname = null;
		boolean fDot = false;

		if (pdfdict.get("T") != null) {
			unitname = ((PDFString) pdfdict.get("T")).getStringValue();
		}

		if (pdfdict.get("Parent") != null) {
			parentname = buildFieldName((PDFDictionary) pdfdict.get("Parent"));
		}

		StringBuffer ubuf = new StringBuffer();
		// A parent name that isEmpty accepts adds no dot, so a nameless root does not produce a
		// leading ".".
		if (!PDFNumbers.isEmpty(parentname)) {
			ubuf.append(parentname);
			fDot = true;
		}

		if (unitname != null) {
			if (fDot) {
				ubuf.append(".");
			}
			ubuf.append(unitname);
		}
		return ubuf.toString();
	}

	/**
	 * Reads this field's Kids array; each kid is either a bare widget or a field created non-deep
	 * onto the shared stack for the deep loop to finish later.
	 */
	private static void loadKids(AbstractFormField f, Destinations dests, Stack<AbstractFormField> stack) throws PDFException {
		PDFArray kidsarray = (PDFArray) f.getDictionary().get("Kids");

		if (kidsarray != null) {

			for (int k = 0; k < kidsarray.size(); k++) {
				PDFReference kidRef;
				PDFDictionary kidDict;

				kidRef = (PDFReference) kidsarray.getEntry(k);
				kidDict = kidsarray.getDict(k);
				// A kid with neither T nor Kids is taken as a widget of the nearest named field of
				// this type rather than as a field of its own; if no such field exists the widget
				// is dropped.
				if(kidDict.get("T") == null && kidDict.get("Kids") == null){
					AbstractFormField fieldWithName = f.findNamedField();
					if(fieldWithName!=null){
						WidgetAnnotation wa = WidgetAnnotation.createWidget(fieldWithName, kidDict,
								f.pageInfo, dests, f.resources, kidRef.getObjectNumber(), kidRef.getGenerationNumber());
						if(wa!=null)
							fieldWithName.addWidget(wa);
					}
				}else{
					AbstractFormField kid = null;
					// Any failure creating one kid is logged and that kid skipped, so its siblings
					// still load.
					try {
						kid = createFieldOfType(f.form, f, kidDict, f.resources, f.pageInfo, kidRef.getObjectNumber(), kidRef.getGenerationNumber(), dests, false, stack);
					} catch (Exception ex) {
						Log.e("error creating field", Log.getStackTraceString(ex));
					}
					if (kid != null) {
						f.kids.add(kid);
					} else if (Logger.isDebugEnabled()) {
						System.out.println("Null Kid Field");
					}
				}
			}
		}
	}

	/**
	 * Maps Q 0 to 2, 1 to 0 and 2 to 4; a missing Q or any other value gives -1, the unset marker.
	 */
	public static int getQuadding(PDFDictionary pdfdict) throws PDFException {
		if (pdfdict.get("Q") != null) {
			int nQ = PDFNumbers.toInt(pdfdict.get("Q"));
			if (nQ == 0) {
				return 2;
			} else if (nQ == 1) {
				return 0;
			} else if (nQ == 2) {
				return 4;
			}
		}
		return -1;
	}

	/**
	 * Equality is case-insensitive, but prefix matching with startsWith is case-sensitive. For
	 * "addr.city", a field named "addr" matches the prefix and the search continues in its kids
	 * with "city"; the first prefix match returns its recursive result even when that is null.
	 */
	private AbstractFormField findFieldByName(String fullname, Vector fields) {
		int indexofDot = fullname.indexOf('.');
		for (int i = 0; i < fields.size(); i++) {
			AbstractFormField f = (AbstractFormField) fields.get(i);
			if (fullname.equalsIgnoreCase(f.getFieldName())) {
				return f;
			} else if (indexofDot != -1 && f.getFieldName() != null && fullname.startsWith(f.getFieldName())) {
				if (f.getKids() != null) {
					return findFieldByName(fullname.substring(indexofDot + 1), f.getKids());
				}
			}
		}
		return null;
	}
	
	/**
	 * Does nothing without a lookup, leaving both nodes null so applyBinding falls back to the
	 * default value.
	 */
	private void loadNodes(FieldLookup fieldLookup) {
		
		if (fieldLookup != null) {
						
			FieldNode fn = resolveNode(this, fieldLookup);
			
			if (fn != null) {
				bindNode   = fn.getBindNode();
				resultNode = fn.getResultNode();
			}			
		}
	}

	private void initialize(FormContext fc, AbstractFormField parent, PDFDictionary df, ResourceScope resources,
			PageInfo pageInfo, int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> stack) throws PDFException {
		this.form = fc;
		this.parent = parent;
		kids = new Vector();
		widgets = new Vector();
		// Flags start at 0 so parseDictionary's parent-inheritance branch, which needs fieldFlags
		// to be 0, applies to a dictionary without Ff.
		fieldFlags = 0x00000000;
		this.pageInfo = pageInfo;
		
		// Runs before dict and resources are assigned, so parseDictionary and the subclass hook it
		// calls work only from the df argument.
		parseDictionary(parent, df, dests, pageInfo);
		dict = df;
		this.resources = resources;
		
		// A DR entry that is not a dictionary is removed from the field dictionary; a dictionary
		// DR becomes a scope combined with a derived copy of the inherited resources.
		PDFObject o = df.get("DR");
		if (o != null && !(o instanceof PDFDictionary)) {
			df.remove("DR");
		}

		if (o instanceof PDFDictionary) {
			ResourceScope presources = new ResourceScope(null, (PDFDictionary) o);
			this.resources = new ResourceScope(presources, resources.derive(null, false));
		}

		// Must follow the dict assignment above, because resolveNode reads the TM entry through
		// getMapFieldName.
		loadNodes(fc.getFieldLookup());
		
		// A field dictionary that is also a Widget annotation gets its widget here, using the
		// field's own object and generation numbers.
		if (PDFNumbers.isName(df.get("Subtype"), "Widget")) {

			WidgetAnnotation widget = WidgetAnnotation.createWidget(this, df, pageInfo, dests, this.resources, objectNumber,
					genNumber);
			addWidget(widget);
		}

		// Pushed last, once the field is fully set up, so the loop that pops it can load its kids
		// and binding.
		stack.push(this);
	}

	/**
	 * Walks from this field up through ancestors while getFieldType() matches this field's type
	 * and returns the first one with a partial name; null when the walk ends without one.
	 */
	private AbstractFormField findNamedField() {
		AbstractFormField f = this;
		while (f != null && f.getFieldType() == getFieldType()) {
			if (f.getFieldName() != null) {
				return f;
			}

			f = f.getParent();
		}
		if (Logger.isDebugEnabled()) {
			System.out.println("Trying to add a widget to an 'empty field' and parent 'real field' could not be found");
		}
		return null;
	}
	
	private void applyBinding() throws PDFException {
		if (resultNode == null) {
			loadDefaultValue();
		} else {
			bindData(resultNode, bindNode);
		}
		
	}

	/**
	 * Searches only this field's subtree, with names relative to this field as findFieldByName
	 * describes.
	 */
	public AbstractFormField findKid(String name) {
		return findFieldByName(name, kids);
	}
	
	protected abstract void applyData(XmlNode dataNode) throws PDFException;	

	protected abstract void bindData(XmlNode dataNode, XmlNode bindNode) throws PDFException;

	protected void addWidget(WidgetAnnotation widget) {
		widgets.add(widget);
	}

	protected abstract void writeFdfValue(PDFWriter pdfwriter) throws PDFException, IOException;

	/**
	 * Runs each JavaScript calculate action; cField, the field whose change triggered the run,
	 * becomes the event source when given. When a script returns rc true, a non-null value goes
	 * through applyValue, which does not call form.calculate again, and a null value only
	 * refreshes the widgets; rc false leaves the field as it is.
	 */
	public void calculate(FormField cField) throws PDFException {
		FormScripting scripter = getJSHandler();

		if (scripter != null && getTriggerActions() != null) {
			Vector actions = getTriggerActions().getCalculateActions();
			if (actions != null) {
				for (int acts = 0; acts < actions.size(); ++acts) {
					Action act = (Action) actions.get(acts);
					if (act instanceof JSAction) {

						FormFieldWrapper source = null;
						if (cField != null) {
							source = scripter.createFieldFromFormField(cField);
						}

						EventScriptable eo = scripter.calculate((JSAction) act,
								scripter.createFieldFromFormField(this), source, getFullFieldName());

						if (eo.jsGet_rc()) {
							if (eo.jsGet_value() != null) {
								applyValue(eo.jsGet_value());
							} else {
								refreshWidgets();
							}
						}
					}
				}
			}
		}
	}

	protected abstract void parseFieldDictionary(AbstractFormField field, PDFDictionary df) throws PDFException;

	protected void parseDictionary(AbstractFormField field, PDFDictionary df, Destinations dests, PageInfo pageInfo)
			throws PDFException {
		PDFString strT = (PDFString) df.get("T");
		if (strT != null) {
			partialName = strT.getStringValue();
		}

		// An own Ff entry always wins; otherwise parent flags fill in only while fieldFlags is
		// still 0, which re-parsing from importFdf does not reset.
		if (df.get("Ff") != null) {
			fieldFlags = PDFNumbers.toInt(df.get("Ff"));
		} else if (fieldFlags == 0 && parent != null) {
			fieldFlags = parent.getFieldFlags();
		}

		horzAlign = getQuadding(df);

		// Each AA key, such as a trigger name, maps to the actions loaded from its dictionary; a
		// null value still records an empty action list. Any successful load marks the document as
		// containing JavaScript.
		PDFDictionary aaDict = (PDFDictionary) df.lookup("AA");
		if (aaDict != null) {
			TriggerActions triggers = new TriggerActions();
			Enumeration keys = aaDict.keys();
			while (keys.hasMoreElements()) {
				String triggerName = (String) keys.nextElement();
				PDFDictionary scriptDict = (PDFDictionary) aaDict.get(triggerName);
				Vector actions = new Vector();
				if (scriptDict != null) {
					if (ActionLoader.loadActions(scriptDict, actions, dests, getForm().getDocument().getLayerManager())) {
						getForm().getDocument().setContainsJavaScript(true);
					}
				}
				triggers.put(triggerName, actions);
			}
			triggerActions = triggers;
		}

		// The subclass hook runs last, after the shared entries are parsed.
		parseFieldDictionary(field, df);
	}

	protected abstract void applyValue(Object parseObject) throws PDFException;

	/**
	 * Sets the value from text (a script's or the viewer's), then runs the form's calculations.
	 */
	@Override
	public void setValue(String value) throws PDFException {
		applyValue(value);
		form.calculate(this);
	}

	/**
	 * Commits text that the user typed: the commit keystroke and then the validate scripts may
	 * refuse it (their message shows, the field keeps its value); otherwise it is set as setValue
	 * does.
	 */
	public void commitValue(String value) throws PDFException {
		// An empty value makes both keystroke and validate return null, so it skips every script
		// and is set directly.
		EventScriptable event = keystroke(value);
		if (event == null || event.jsGet_rc()) {
			event = validate(value);
			if (event == null || event.jsGet_rc()) {
				setValue(value);
			}
		}
	}

	protected abstract void appendValue(StringBuffer sb, boolean breakChars) throws UnsupportedEncodingException;

	/**
	 * Appends "name=value" for this field, both URL-encoded when breakChars is set.
	 */
	protected void appendNameValue(StringBuffer sb, String value, boolean breakChars) throws UnsupportedEncodingException {
		String name = getFullFieldName();
		// With breakChars, name "a b" and value "x&y" give "a+b=x%26y"; without it both are
		// appended as they are.
		sb.append(breakChars ? URLEncoder.encode(name, "UTF-8") : name).append('=').append(breakChars ? URLEncoder.encode(value, "UTF-8") : value);
	}

	/**
	 * Stores 1 in the first slot when an array is passed; a null array is ignored.
	 */
	protected void initSubLength(Integer[] subLen) {
		if (subLen != null) {
			subLen[0] = 1;
		}
	}

	/**
	 * True when the field needs no values or they have already been read.
	 */
	protected boolean valuesLoaded(boolean valsRead) {
		return !needsValues() || valsRead;
	}

	/**
	 * Chains the validate scripts: each sees the value returned by the one before, and the first
	 * rc false stops the chain. Returns the last event, or null for an empty value or when no
	 * JavaScript validate action ran.
	 */
	protected EventScriptable validate(String value) {
		if (PDFNumbers.isEmpty(value)) {
			return null;
		}
		FormScripting scripter = getJSHandler();
		EventScriptable eo = null;

		if (scripter != null && getTriggerActions() != null && getTriggerActions().getValidateActions() != null) {
			Vector validations = getTriggerActions().getValidateActions();
			String newval = value;
			for (int action = 0; action < validations.size(); ++action) {

				if (validations.get(action) instanceof JSAction) {
					FormFieldWrapper source = scripter.createFieldFromFormField(this);

					eo = scripter.validate((JSAction) validations.get(action), source, newval, newval, Boolean.FALSE,
							Boolean.FALSE, Boolean.FALSE, getFullFieldName(), newval);
					if (!eo.jsGet_rc()) {
						break;
					}
					newval = eo.jsGet_value().toString();
				}
			}
		}
		return eo;
	}

	protected void refreshWidgets() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			((WidgetAnnotation) widgets.get(i)).refresh();
		}
	}

	/**
	 * Appends a field element named by the partial name, not the full name; a nameless field gets
	 * no name attribute but the subclass still writes its value.
	 */
	protected void writeXfdf(XmlNode fieldNode) {
		
		XmlNode node = new XmlNode("field");
		fieldNode.addChild(node);				
		if (getFieldName() != null) {
			node.setAttribute("name", (Object) getFieldName());
		}

		writeXfdfValue(node);
	}

	/**
	 * Final so every field writes its /T partial name, when it has one, before the subclass value.
	 */
	protected final void writeFdf(PDFWriter pdfwriter) throws PDFException, IOException {
		if (getFieldName() != null) {
			pdfwriter.write("/T ");
			pdfwriter.writeString(getFieldName());
			pdfwriter.write("\n");
		}
		writeFdfValue(pdfwriter);
	}

	/**
	 * Chains the keystroke scripts like validate does, passing the whole value with a range from 0
	 * to its length and a final Boolean.TRUE; returns the last event, or null for an empty value
	 * or no scripts.
	 */
	protected EventScriptable keystroke(String value) {
		if (PDFNumbers.isEmpty(value)) {
			return null;
		}
		EventScriptable eo = null;
		FormScripting scripter = getJSHandler();
		if (scripter != null && getTriggerActions() != null && getTriggerActions().getKeystrokeActions() != null) {
			Vector validations = getTriggerActions().getKeystrokeActions();
			String newval = value;
			for (int action = 0; action < validations.size(); ++action) {
				if (validations.get(action) instanceof JSAction) {
					FormFieldWrapper source = scripter.createFieldFromFormField(this);
					eo = scripter.keystroke((JSAction) validations.get(action), source, new Integer(0), "", "",
							Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, new Integer(0),
							new Integer(newval.length()), getFullFieldName(), newval, Boolean.TRUE);
					if (!eo.jsGet_rc()) {
						break;
					}
					newval = eo.jsGet_value().toString();
				}
			}
		}

		return eo;
	}

	protected abstract void writeXfdfValue(XmlNode fieldNode);

	/**
	 * Copies every imported key except Kids into the field dictionary, overwriting existing
	 * entries, then re-parses with null destinations and page info, which rebuilds the trigger
	 * actions. Imported kids are matched to existing kids by their T name and merged recursively;
	 * unmatched kids are ignored.
	 */
	protected void importFdf(PDFDictionary dict) throws PDFException {

		if (dict != null) {

			if (this.dict != null) {
				Enumeration en = dict.keys();
				while (en.hasMoreElements()) {
					String name = (String) en.nextElement();
					// kids are merged field by field below
					if(!PDFNumbers.textMatches(name, "Kids")) {
						this.dict.put(name, dict.get(name));
					}
				}
			}

			if (this.dict != null) {
				parseDictionary(getParent(), this.dict, null, null);
			} else {
				parseDictionary(getParent(), dict, null, null);
			}

			PDFArray kids = (PDFArray) dict.get("Kids");			
			if (kids != null && kids.size() > 0) {
				PDFDictionary d = null;
				PDFString ps = null;

				for (int i = 0; i < kids.size(); i++) {
					d = kids.getDict(i);
					if (d != null) {
						ps = (PDFString) d.get("T");
						if (ps != null && ps.getTextValue() != null) {
							AbstractFormField kid = findKid(ps.getTextValue());
							if (kid != null) {
								kid.importFdf(d);
							}
						}
					}
				}
			}

			// Runs after the kids are merged, so the data node and widgets reflect the whole
			// imported subtree.
			updateData(resultNode);
			refreshWidgets();
		}
	}
	
	/**
	 * Needs a non-null bindNode; true only when its bind child has match "global", compared
	 * without case.
	 */
	protected boolean isGlobalBinding() {		
		XmlNode bindChild = bindNode.getChild("bind");
		return ((bindChild != null) && ("global".equalsIgnoreCase(bindChild.getAttribute("match"))));
	}

	protected abstract void updateData(XmlNode dataNode);

	public AbstractFormField getParent() {
		return parent;
	}
	
	public void importData(XmlNode resultNode) throws PDFException {
		applyData(resultNode);
	}
	
	@Override
	public String getFieldName() {
		return partialName;
	}

	/**
	 * Parent "addr" and child "city" give "addr.city"; a nameless child returns "addr", and a
	 * parent with an empty full name leaves just the child's partial name.
	 */
	@Override
	public String getFullFieldName() {
		if (parent == null) {
			return getFieldName();
		}
		String parentName = parent.getFullFieldName();
		if (PDFNumbers.isEmpty(parentName)) {
			return getFieldName();
		}
		if (getFieldName() == null) {
			return parentName;
		}
		return parentName + "." + getFieldName();
	}

	/**
	 * Climbs the parent chain recursively until a field with its own alignment is found, then uses
	 * the form default.
	 */
	public int getHorzTextAlign() {
		if (horzAlign != -1) {
			return horzAlign;
		} else if (parent != null && parent.getHorzTextAlign() != -1) {
			return parent.getHorzTextAlign();
		}
		return form.getDefaultHorzTextAlign();
	}

	public Vector getKids() {
		return kids;
	}

	/**
	 * Returns the TM entry as a string, or null when it is missing or reading it fails; the
	 * failure is only logged.
	 */
	public String getMapFieldName() {
		String mapFieldName = null;
		try {
			PDFObject tmProperty = dict.get("TM");
			if (tmProperty != null) {
				mapFieldName = tmProperty.getStringValue();
			}
		} catch (PDFException e1) {
			Logger.logError(e1);
		}

		return mapFieldName;
	}

	@Override
	public TriggerActions getTriggerActions() {
		return triggerActions;
	}

	@Override
	public Vector getWidgets() {
		return widgets;
	}
	
	/**
	 * A PDFException while building the info yields an empty FieldInfo instead of propagating.
	 */
	public FieldInfo getFieldInfo() {	
		try {
			return new FieldInfo(dict, resources, pageInfo, form.getAcroForm());
		} catch (PDFException e1) {
			return new FieldInfo(); //return empty
		}
	}

	protected FormScripting getJSHandler() {
		return getForm().getDocument().getJSHandler();
	}

	@Override
	public boolean isRequired() {
		// Tests flag value 2 in the own or inherited flags.
		return (getFieldFlags() & 2) != 0;
	}

	public PDFDictionary getDictionary() {
		return dict;
	}

	protected abstract void loadDefaultValue() throws PDFException;

	public int getFieldFlags() {
		return fieldFlags;
	}

	public abstract String getFieldType();

	public FormContext getForm() {
		return form;
	}
	
	/**
	 * The base class only resets the kids, depth first.
	 */
	public void reset() throws PDFException {
		for (int i = 0; i < kids.size(); ++i) {
			((AbstractFormField) kids.get(i)).reset();
		}
	}

	protected abstract boolean needsValues();

	/**
	 * Keeps the dictionary's T entry in step, so writeFdf, buildFieldName and later re-parsing see
	 * the new name.
	 */
	public void setFieldName(String name) {
		partialName = name;
		if (dict != null) {
			dict.put("T", new PDFString(name));
		}
	}

	/**
	 * Flattens the subtree into full name to field; a later kid with the same full name replaces
	 * an earlier entry, and a null full name is skipped because Hashtable rejects null keys.
	 */
	public Hashtable getFieldTable() {
		Hashtable fields = new Hashtable();
		if (getFullFieldName() != null) {
			fields.put(getFullFieldName(), this);
		}
		for (int i = 0; i < kids.size(); i++) {
			AbstractFormField k = (AbstractFormField) kids.get(i);
			fields.putAll(k.getFieldTable());
		}
		return fields;
	}

	@Override
	public String toString() {
		return "[Field " + "FullName=" + getFullFieldName() + " Type=" + getFieldType() + "]";
	}
}
