/*
 * Base of the form-field widgets drawn on a page: createWidget picks a concrete widget from the
 * field's runtime type, loads it from the widget dictionary, and records its AP appearance into a
 * Picture that draw replays, adding a tint over editable fields and a red frame over required
 * ones. The parsed appearance, the font and the default appearance string are built on first use
 * and kept in fields, so later calls reuse them. Mouse, focus, blur, keystroke and format events
 * run only the JSAction entries of the widget's or field's trigger actions through the document's
 * FormScripting handler, and do nothing when that handler is null.
 */
package com.solvalio.android.pdf.annotations.base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;

import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.actions.ActionLoader;
import com.solvalio.android.pdf.annotations.util.Appearance;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.android.pdf.form.field.ButtonField;
import com.solvalio.android.pdf.form.field.CheckBoxField2;
import com.solvalio.android.pdf.form.field.ComboBoxField;
import com.solvalio.android.pdf.form.field.ComboBoxField2;
import com.solvalio.android.pdf.form.field.FieldInfo;
import com.solvalio.android.pdf.form.field.RadioButtonField;
import com.solvalio.android.pdf.form.field.SignatureFormField;
import com.solvalio.android.pdf.form.field.TextField2;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.StringUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.content.FormXObject;
import com.solvalio.android.pdfViewer.content.OptionalContentManager;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;
import com.solvalio.android.pdfViewer.fonts.FontContext;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.notes.javascript.EventScriptable;
import com.solvalio.notes.javascript.FormFieldWrapper;
import com.solvalio.notes.dialogs.FormScripting;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * This class represents a form field in a previewer document.
 */
public abstract class WidgetAnnotation extends BaseAnnotation2 implements Widget {

	/**
	 * The paint used to highlight the annotation
	 */
	public static final Paint highlightPaint = new Paint();
	static {
		// Light blue fill for field highlighting.
		highlightPaint.setColor(Color.rgb(205, 213, 255));
		highlightPaint.setStyle(Paint.Style.FILL);
		// MULTIPLY blending tints the content already drawn under the widget instead of covering
		// it, so the field's value stays readable through the highlight.
		highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	}

	/**
	 * Red 2-pixel outline drawn by draw over required fields, on top of the highlight fill.
	 */
	public static final Paint borderPaint2 = new Paint();
	static {
		borderPaint2.setColor(Color.rgb(255, 0, 0));
		borderPaint2.setStyle(Paint.Style.STROKE);
		borderPaint2.setStrokeWidth(2);
	}
	
	/**
	 * Set by the constructor through setField, which casts, so every widget holds an
	 * AbstractFormField.
	 */
	protected AbstractFormField field;
	/**
	 * The appearance state of the widget
	 */
	protected String appearanceState;
	/**
	 * The flags used to render the text stored in the field
	 */
	private int textFlags;

	/**
	 * Kept from loadFromDictionary so loadAppearance can parse the AP dictionary later, on first
	 * draw.
	 */
	protected ResourceScope renderContext;
	/**
	 * -1 means the widget has no alignment of its own and getHorzTextAlign falls back to the
	 * field's.
	 */
	private int horzTextAlign = -1;
	private int borderStyle2;
	private int borderColor;
	private int backgroundColor;
	/**
	 * Read from the R entry of the MK dictionary; updateDefaultAppearance uses it to decide
	 * whether height or width sets an automatic font size.
	 */
	private int rotation = 0;
	public static final DecimalFormat decimalFormat;
	
	static {
		// Locale.US keeps '.' as the decimal mark, as PDF content syntax needs, whatever the
		// device locale; the pattern always writes one fraction digit and at most seven, so 15
		// gives "15.0" and 12.5 gives "12.5".
		decimalFormat = new DecimalFormat("0.0######", new DecimalFormatSymbols (Locale.US));
	}

	private String caption;

	private String defaultAppearance;

	private FontContext font;

	protected Appearance appearance;

	/**
	 * createWidget passes a zoom of 0.
	 */
	public WidgetAnnotation(float zoom, AbstractFormField field) {
		super(zoom);
		setField(field);
	}

	/**
	 * Returns null when the field reports no type, and throws for a field class that none of the
	 * tests below matches.
	 */
	public static WidgetAnnotation createWidget(AbstractFormField field, PDFDictionary widgetDictionary, ParseContext parentContext, Destinations destinationExtractor, ResourceScope renderContext, int borderStyle, int textFlags) throws PDFException {
		WidgetAnnotation annotation = null;
		
		// The value is only checked for null and quoted in the error; the choice of widget depends
		// on the field's class alone.
		String value = field.getFieldType();
		if (value != null) {
			if (field instanceof CheckBoxField2) {
				annotation = new TextWidget(0, field);
			} else if (field instanceof ButtonField) {
				annotation = new ListWidget(0, field);
			} else if (field instanceof RadioButtonField) {
				if (((RadioButtonField) field).hasSingleOnState()) {
					annotation = new RadioWidget(0, field);
				} else {
					annotation = new CheckBoxWidget(0, field);
				}
			} else if (field instanceof TextField2) {
				annotation = ((TextField2) field).getDateTimeFormat() != null ? new DateTimeTextWidget(0, field) : new ButtonWidget(0, field);
			} else if (field instanceof ComboBoxField) {
				annotation = new ComboBoxWidget(0, field);
			} else if (field instanceof ComboBoxField2) {
				annotation = new SignatureWidget(0, field);
			} else if (field instanceof SignatureFormField) {
				annotation = new PushButtonWidget(0, field);
			} else {
				throw new PDFException("Unsupported widget type: " + value);
			}
		}
		
		// if an annotation was created, load it from the widgetDictionary.
		if (annotation != null) {
			// Assigned before loading, because findAppearanceStream, loadAppearance and
			// setAppearanceState all read this dictionary.
			annotation.dictionary = widgetDictionary;
			annotation.loadFromDictionary(widgetDictionary, parentContext,
					renderContext, destinationExtractor, 0);

			// Border style and text flags come from the caller, so they are applied after loading
			// from the dictionary and before populate.
			annotation.setBorderStyle(borderStyle);
			annotation.setTextFlags(textFlags);
			annotation.populate(widgetDictionary, parentContext, renderContext, destinationExtractor, 0);
			
			// recordAppearance stream
			PDFDictionary apDict = (PDFDictionary) widgetDictionary.get("AP");
			if (apDict != null) {
				// The rectangle was read by loadFromDictionary, so the appearance can only be
				// scaled to it after that call.
				Appearance apStream = AppearanceUtil.createAppearance(apDict, parentContext, renderContext, annotation.getRectangle());
				annotation.recordAppearance(apStream);
			}
		}
		
		return annotation;
	}


	/**
	 * Updates the default appearance property of this widget
	 */
	private void updateDefaultAppearance() {
		// Assigned on every call, so getFont never returns null after this method has run.
		this.font = field.getFieldInfo().getFontContext();
		if (field.getFieldInfo().getFontSize() == 0) {
			// A font size of 0 in the field info means automatic sizing: three quarters of the box
			// height, so a 20-unit-high box gives 15.
			float fontSize = (float) ((getRectangle().height() * .75));
			// True only for rotations such as 90 or 270 (divisible by 90 but not by 180), where
			// the text runs along the box height, so the width sets the size instead.
			if ((getRotation() % 90 == 0) && (getRotation() % 180 != 0)) {
				fontSize = (float) ((getRectangle().width() * .75));
			}
			
			// Caps the automatic size at 12 for multi-line text fields and at 42 for others: a
			// 20-unit box keeps 15, while an 80-unit box gives 60, capped to 42.
			fontSize = Math.min(field instanceof TextField2 && ((TextField2) field).isMultiLine() ? 12 : 42, fontSize);
			this.font = this.font.deriveFont(fontSize);

			final FieldInfo info = field.getFieldInfo();
			String da = info.getDefaultAppearance();

			// The size in the DA string is rewritten only when both a font key and a DA string
			// exist; otherwise defaultAppearance stays null and getDefaultAppearance runs this
			// method again on each call.
			if (!StringUtil.isEmpty(field.getFieldInfo().getFontKey()) && (!StringUtil.isEmpty(da))) {
				int fontPointStart = da.indexOf(field.getFieldInfo().getFontKey());
				int posTf = da.indexOf(" Tf");

				if (fontPointStart == -1) {
					da = "/" + info.getFontKey() + " " + decimalFormat.format((double) fontSize) + da.substring(posTf);
				} else {
					// Everything from the key up to " Tf" is replaced: with key "Helv", "/Helv 0
					// Tf 0 g" has the key at 1 and " Tf" at 7, giving "/Helv 15.0 Tf 0 g" for size
					// 15.
					da = da.substring(0, fontPointStart) + field.getFieldInfo().getFontKey() + " " + decimalFormat.format((double) fontSize) + da.substring(posTf);
				}
				this.defaultAppearance = da;
			}
		} else {
			// With a fixed font size the field's DA string is used unchanged.
			this.defaultAppearance = field.getFieldInfo().getDefaultAppearance();
		}
	}
	
	public void refresh() throws PDFException {
		// Marks the widget dirty before rebuilding its appearance.
		markDirty();
		buildAppearance(null, null);
	}
	
	@Override
	public PDFDictionary createAppearance(PDFDocument doc, boolean bUpdateAppearance) {
		try {
			if (bUpdateAppearance && !isHidden()) {
				buildAppearance(null, null);
			}
		} catch (PDFException e1) {
			ErrorLogger.log(e1);
		}
		return null;
	}

	/**
	 * Executes the embedded keystroke javascript
	 * @param currentChange
	 * @param changeText
	 * @return the value to return to the rc in case rc = false
	 */
	public String processKeystroke(final String currentChange, final String changeText, final int codePoint) {
		// Passes an empty string as the value to report when a script sets rc to false.
		return processKeystrokeValue(currentChange, "", changeText, codePoint);
	}
	
	/**
	 * The change typed into text at start, as the keystroke scripts let it through; typed at the
	 * end of a choice field's text, it runs on to the end of the first option the text then begins
	 * (any case): "G" typed after nothing gives "Green".
	 */
	public String autoComplete(String change, String text, int start) {
		// Here the change is passed as the current change, the existing text as the change text
		// and start as the code point.
		String result = processKeystroke(change, text, start);
		// Completion applies only to choice fields when the caret is at the end of the text and
		// the scripts left a non-empty change.
		if (getField() instanceof ChoiceFormField && start == text.length() && result.length() > 0) {
			String typed = (text + result).toLowerCase();
			for (String option : ((ChoiceFormField) getField()).getDisplayOptions()) {
				if (option.toLowerCase().startsWith(typed)) {
					// The first matching option wins and is returned from start on: with "Gr"
					// already typed and "e" added, "gre" matches "Green" and "een" comes back, the
					// typed letter included.
					return option.substring(start);
				}
			}
		}
		return result;
	}

	/**
	 * Executes the embedded keystroke javascript
	 * @param currentChange
	 * @param changeText
	 * @return the value to return to the rc in case rc = false
	 */
	public String processKeystrokeValue(final String currentChange, final String valueIfRCEqFalse, final String changeText, final int codePoint) {
		// With no scripting handler or no keystroke actions the change is returned as given.
		String result = currentChange;
		final FormScripting formScripting = getFormScripting();
		if (formScripting != null && getField().getTriggerActions() != null && getField().getTriggerActions().getKeystrokeActions() != null) {
			Vector keystrokeActions = getField().getTriggerActions().getKeystrokeActions();
			for (int i = 0; i < keystrokeActions.size(); i++) {
				if (!(keystrokeActions.get(i) instanceof JSAction)) {
					continue;
				}

				JSAction jsaction = (JSAction) keystrokeActions.get(i);
				// A new script wrapper is built for each action.
				FormFieldWrapper jsField = formScripting.createFieldFromFormField(getField());

				// Each keystroke action sees the change produced by the previous one. The first
				// action that sets rc to false ends the chain, and the method returns an empty
				// string without running the remaining actions. The change goes in at the caret, the
				// end of the current text (selStart and selEnd are positions in it).
				EventScriptable response = formScripting.keystroke(jsaction, jsField, new Integer(0), result, valueIfRCEqFalse, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, new Integer(changeText.length()), new Integer(changeText.length()), getField().getFullFieldName(), changeText, Boolean.FALSE);
				if (!response.jsGet_rc()) {
					return "";
				}

				result = response.jsGet_change();
			}
		}
		return result;
	}

	/**
	 * Draw the annotation
	 */
	@Override
	public void draw(Canvas canvas, boolean includeFuncImage) {
		
		// getDrawingPicture records the appearance on first use, so this may parse the AP
		// dictionary.
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}
		
		// The highlight is drawn in widget-local coordinates from (0, 0), on top of the recorded
		// appearance.
		if (PDFRenderHints.isHighlightFields()) {
			if (shouldHighlight()) { // If this field's type warrants it.
				canvas.drawRect(0, 0, rectangle.width(), rectangle.height(), highlightPaint);
				
				if (isRequired()) { // A widget that is required should be red bordered.
					canvas.drawRect(0, 0, rectangle.width(), rectangle.height(), borderPaint2);
				}
			}
		}	
	}

	@Override
	public void recordAppearance(Appearance apStream) {
		// Only an appearance whose content is a table of per-state forms and a widget with a set
		// state take the state path; anything else goes to the superclass.
		if (apStream == null || !(apStream.getContent() instanceof Hashtable)
				|| getAppearanceState() == null) {
			super.recordAppearance(apStream);
		} else {
			// The table is keyed by appearance state name, such as a check box's on or off state.
			FormXObject stateAppearance = ((Hashtable<String, FormXObject>) apStream.getContent()).get(getAppearanceState());
			// If the table has no form for the current state, the existing picture is left as it
			// is.
			if (stateAppearance != null) {
				picture = new Picture();
				// The picture is sized to the rectangle truncated to whole pixels, and drawScaled
				// fits the form to the rectangle.
				Canvas canvas = picture.beginRecording((int) getRectangle().width(),
						(int) getRectangle().height());
				try {
					stateAppearance.drawScaled(canvas, getRectangle());
				} catch (PDFException e) {
					Log.d("Exception on appearance stream geneeration", Log.getStackTraceString(e));
				}
				// Recording is ended even when drawing fails, so the picture stays usable, holding
				// whatever was drawn before the error.
				picture.endRecording();
			}
		}
	}
	
	/**
	 * A null resources dictionary leaves the appearance untouched.
	 */
	protected void mergeResources(PDFStream appearance, PDFDictionary resources) throws PDFException {
		if (resources != null) {
			PDFDictionary existingResources = ((PDFDictionary) appearance.get("Resources"));
			if (existingResources == null) {
				// With no Resources of its own the appearance gets a copy of the given dictionary;
				// otherwise the given entries are merged into the existing one.
				appearance.put("Resources", resources.copy());
			} else {
				PDFDictionary.merge(existingResources, resources);
			}
		}
	}

	@Override
	void loadFromDictionary(PDFDictionary annotDict, ParseContext parentContext,
			ResourceScope renderContext, Destinations destinationExtractor, float zoom) throws PDFException {
		
		super.loadFromDictionary(annotDict, parentContext, renderContext, destinationExtractor, zoom);
		// Stored for the lazy parse in loadAppearance.
		this.renderContext = renderContext;
		
		PDFName highlight = ((PDFName) annotDict.get("H"));
		if (highlight != null && !highlight.equalsName("I") && !highlight.equalsName("O") && !highlight.equalsName("P")) {
			highlight.equalsName("T");
		}	
		
		// Alignment from the widget's own dictionary, which getHorzTextAlign prefers over the
		// field's.
		horzTextAlign = AbstractFormField.getQuadding(annotDict);
		
		// set border, background, caption, rotation
		PDFDictionary mkDict = (PDFDictionary) annotDict.getDirect("MK");
		if (mkDict != null) {
			try {
				// A BC border color that fails to parse is ignored and the color keeps its earlier
				// value, 0 unless set before.
				borderColor = AppearanceUtil.parseColor((PDFArray) mkDict.getDirect("BC"));
				float borderWidth = getBorderWidth();
				// When MK gives a border color, a missing (-1) or zero border width is raised to 1
				// so the border is drawn.
				if ((borderWidth == -1f) || (borderWidth == 0f))
					setBorderWidth(1f);
			} catch (MalformedObjectException e) {
			}
			
			try {
				// Background color from BG; a parse failure leaves it unchanged as with the border
				// color.
				backgroundColor = AppearanceUtil.parseColor((PDFArray) mkDict.getDirect("BG"));
			} catch (MalformedObjectException e) {
			}

			if (mkDict.getDirect("CA") != null) {
				// CA is the caption shown on the widget; a value that is not a string would throw
				// ClassCastException.
				caption = ((PDFString) mkDict.getDirect("CA")).getStringValue();
			}
			
			if (mkDict.getDirect("R") != null) {
				// R must be a number, in degrees, such as 0, 90, 180 or 270.
				rotation = ((PDFNumber) mkDict.getDirect("R")).getIntValue();
			}
		}
	}

	@Override
	protected void loadActions(PDFDictionary annotDict, Vector actionsVect,
			Destinations destinationExtractor, OptionalContentManager renderContext) throws PDFException {
		// When the loaded actions include JavaScript the owning document is flagged as containing
		// JavaScript.
		if (ActionLoader.loadActions(annotDict, actionsVect,	destinationExtractor, renderContext)) {
			((AbstractFormField) getField()).getForm().getDocument().setContainsJavaScript(true);
		}
	}

	public void setFont(FontContext font) {
		this.font = font;
	}

	public void onMouseDown(final Boolean control, final Boolean shift) {
		
		final FormScripting formScripting = getFormScripting();
		// Mouse-down scripts run synchronously, in list order, each with a fresh wrapper around
		// this widget.
		if (formScripting != null && getTriggerActions() != null && getTriggerActions().getMouseDownActions() != null) {
			Vector mouseDownActions = getTriggerActions().getMouseDownActions();
			for (int i = 0; i < mouseDownActions.size(); i++) {
				if (!(mouseDownActions.get(i) instanceof JSAction)) {
					continue;
				}
				JSAction jsaction = (JSAction) mouseDownActions.get(i);
				FormFieldWrapper jsField = formScripting.createFieldFromWidget(this);
				
				formScripting.mouseDown(jsaction, jsField, control, shift, getField().getFullFieldName());
			}
			
		}
	}
	
	@Override
	public boolean containsPoint(float x, float y) {
		// Read-only widgets never report a hit, so they receive no pointer events.
		if (!isEditable()) {
			return false;
		}
		
		boolean containsPoint = super.containsPoint(x, y);
		
		return containsPoint;
	}

	public int getRotation() {
		return rotation;
	}
	
	public void setVerticalPosition(float position) {
		float height = rectangle.height();
		// Mirrors the box vertically inside a height of position: the new top is position minus
		// the old bottom, so with position 800, top 100 and height 20 the box moves to top 680 and
		// bottom 700.
		rectangle.top = position - (rectangle.top + height);
		rectangle.bottom = rectangle.top + height;
	}

	public void setTextFlags(int textFlags) {
		this.textFlags = textFlags;
	}

	public void onMouseEnter(final Boolean control, final Boolean shift) {
		
		final FormScripting formScripting = getFormScripting();
		// Mouse-enter scripts run synchronously, skipping entries that are not JSAction.
		if (formScripting != null && getTriggerActions() != null && getTriggerActions().getMouseEnteredActions() != null) {
			Vector mouseEnteredActions = getTriggerActions().getMouseEnteredActions();
			for (int i = 0; i < mouseEnteredActions.size(); i++) {
				if (!(mouseEnteredActions.get(i) instanceof JSAction)) {
					continue;
				}
				JSAction jsaction = (JSAction) mouseEnteredActions.get(i);
				FormFieldWrapper jsField = formScripting.createFieldFromWidget(this);

				formScripting.mouseEnter(jsaction, jsField, control, shift, getField().getFullFieldName());
			}
		}
	}
	
	public int getTextFlags() { return textFlags; }

	public void setBorderStyle(int borderStyle2) {
		 this.borderStyle2 = borderStyle2;
	}
	
	public void onMouseUp(final Boolean control, final Boolean shift) {
		
		final FormScripting formScripting = getFormScripting();
		if (formScripting != null) {
			Vector mouseUpActions = new Vector();
			List actions = null;
			try {
				// The page's actions for this widget are tried first; a failure is printed only in
				// debug mode and leaves actions null.
				actions = getActions(getPage());
			} catch (PDFException e) {
				if (ErrorLogger.isDebugEnabled()){
					e.printStackTrace();
				}
			}
		
			// Inherited actions
			if (actions == null) {
				// When the page gives no list, the widget's own mouse-up trigger actions are used
				// instead.
				if (getTriggerActions() != null && getTriggerActions().getMouseUpActions() != null) {
					actions = getTriggerActions().getMouseUpActions();
					mouseUpActions.addAll(actions);
				}
			} else {
				// The actions are copied into a new Vector, so the source list is only read, never
				// changed.
				mouseUpActions.addAll(actions);
			}
				
			for (int i = 0; i < mouseUpActions.size(); i++) {
				if (!(mouseUpActions.get(i) instanceof JSAction)) {
					continue;
				}
				JSAction jsaction = (JSAction) mouseUpActions.get(i);

				FormFieldWrapper jsField = formScripting.createFieldFromWidget(this);

				formScripting.mouseUp(jsaction, jsField, control, shift, getField().getFullFieldName());
			}	
		}
	}
	
	/**
	 * Fires a document event for this widget's page
	 */
	protected void firePageEvent() {
		PDFDocument document = ((AbstractFormField) getField()).getForm().getDocument();
		// A widget that is not on a page fires no event.
		if (getPage() == null) {
			return;
		}
		
		// The event carries the document, the widget's page index and this widget as source.
		DocumentEvent documentEvent = new DocumentEvent(document, 17, getPage().getPageIndex(), this);
		((AbstractFormField) getField()).getForm().getDocument().fireDocumentEvent(documentEvent);
	}
	
	protected String formatValue(String value) {
		
		PDFDocument doc = ((AbstractFormField) getField()).getForm().getDocument();
		// The same handler that getFormScripting returns, fetched directly from the document.
		FormScripting formScripting = doc.getJSHandler();
		if (formScripting != null && getField().getTriggerActions() != null && getField().getTriggerActions().getFormatActions() != null && getField().getTriggerActions().getFormatActions().size() > 0) {
			// One wrapper is shared by every format action, unlike the keystroke path.
			FormFieldWrapper jsField = formScripting.createFieldFromFormField(getField());

			String formattedValue = value;
			Vector formatActions = getField().getTriggerActions().getFormatActions();
			for (int i = 0; i < formatActions.size(); i++) {
				if (!(formatActions.get(i) instanceof JSAction)) {
					continue;
				}
				JSAction jsaction = (JSAction) formatActions.get(i);

				EventScriptable response = formScripting.format(jsaction, jsField, new Integer(0), getField().getFullFieldName(), Boolean.FALSE, formattedValue);
				// Each action formats the previous action's output, and its value passes through
				// StringUtil.formatForDisplay before the next action sees it.
				formattedValue = StringUtil.formatForDisplay(response.jsGet_value());
			}

			return formattedValue;
		}
		// Without scripting or format actions the value is shown as given.
		return value;
	}
	
	public void onMouseExit(final Boolean control, final Boolean shift) {
		
		final FormScripting formScripting = getFormScripting();
		// Mouse-exit scripts run synchronously, like the enter and down handlers.
		if (formScripting != null && getTriggerActions() != null && getTriggerActions().getMouseExitedActions() != null) {
			Vector mouseExitedActions = getTriggerActions().getMouseExitedActions();
			for (int i = 0; i < mouseExitedActions.size(); i++) {
				if (!(mouseExitedActions.get(i) instanceof JSAction)) {
					continue;
				}
				JSAction jsaction = (JSAction) mouseExitedActions.get(i);
				FormFieldWrapper jsField = formScripting.createFieldFromWidget(this);
				
				formScripting.mouseExit(jsaction, jsField, control, shift, getField().getFullFieldName());
			}	
		}
	}

	/**
	 * Subclasses can override this to change which widgets draw gets to highlight; by default it
	 * is every editable one.
	 */
	protected boolean shouldHighlight() {
		return isEditable();
	}

	protected Appearance loadAppearance() {
		// Parsed lazily from the AP dictionary and cached
		if (appearance == null && dictionary != null) {
			try {
				PDFDictionary apDict = (PDFDictionary) dictionary.get("AP");
				if (apDict != null) {
					// Each parse gets a new ParseContext, and the result is cached in the
					// appearance field, so later calls return it without parsing again.
					Appearance appearance = AppearanceUtil.createAppearance(apDict, new ParseContext(), renderContext, getRectangle());
					this.appearance = appearance;
				}
			} catch (PDFException e) {
				// an empty picture stops the retry on every draw until the appearance is rebuilt
				picture = new Picture();
				ErrorLogger.log(e);
			}
		}
		// Null when the widget has no dictionary or the dictionary has no AP entry.
		return appearance;
	}

	public void onBlur() {
		final FormScripting formScripting = getFormScripting();
		if (formScripting != null && getTriggerActions() != null && getTriggerActions().getBlurActions() != null) {
			// Blur scripts are queued on the serial executor that runs the press and focus
			// handlers, so onBlur returns before they finish and they never overlap a focus handler.
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					// The trigger actions are read again when the task runs, not when it is
					// queued.
					Vector blurActions = getTriggerActions().getBlurActions();
					for (int i = 0; i < blurActions.size(); i++) {
						if (!(blurActions.get(i) instanceof JSAction)) {
							continue;
						}
						// A new wrapper around this widget is made for each blur script.
						formScripting.blur((JSAction) blurActions.get(i), formScripting.createFieldFromWidget(WidgetAnnotation.this), Boolean.FALSE, Boolean.FALSE, getField().getFullFieldName());
					}					
				}
			});
		}
	}
	
	/**
	 * @return the appearanceState
	 */
	public String getAppearanceState() {
		return appearanceState;
	}

	/**
	 * @return the backgroundColor
	 */
	public int getBackground() {
		return backgroundColor;
	}

	/**
	 * @return the borderColor
	 */
	public int getBorderColor() {
		return borderColor;
	}

	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * @return the drawingPicture
	 */
	@Override
	public Picture getDrawingPicture() {
		// The picture is recorded on first request and reused until something clears it.
		if (picture == null) {
			recordAppearance(loadAppearance());
		}
		return picture;
	}

	/**
	 * @return the field
	 */
	public FormField getField() {
		return field;
	}

	/**
	 * @return the horzTextAlign
	 */
	public int getHorzTextAlign() {
		// Falls back to the field's alignment only while the widget's value is still the -1
		// default.
		if (horzTextAlign == -1) {
			return field.getHorzTextAlign();
		} else {
			return horzTextAlign;
		}
	}
	
	/**
	 * Returns the subtype of this annotation
	 */
	@Override
	public String getSubtype() {
		return "Widget";
	}

	/**
	 * @return the borderStyle2
	 */
	public int getBorderStyle2() {
		return borderStyle2;
	}
	
	/**
	 * True for editable fields
	 */
	public boolean isEditable() {
		// Bit 1 (0x1) of the PDF field flags is ReadOnly.
		int flags = field.getFieldFlags();
		
		// return true if the read-only flag is not set
		return (flags & 0x1) == 0;
	}
	
	@Override
	protected PDFDictionary getNormalAppearance() throws PDFException {
		// The normal appearance is the stream picked by findAppearanceStream, so it follows the
		// current appearance state.
		return findAppearanceStream();
	}
	
	@Override
	public String getDefaultSubject() {
		return "";
	}

	/**
	 * Execute the onFocus event
	 */
	public void onFocus() {
		final FormScripting formScripting = getFormScripting();
		// Focus scripts run synchronously, unlike blur scripts, which are queued.
		if (formScripting != null && getTriggerActions() != null && getTriggerActions().getFocusActions() != null) {
			Vector focusActions = getTriggerActions().getFocusActions();
			for (int i = 0; i < focusActions.size(); i++) {
				if (!(focusActions.get(i) instanceof JSAction)) {
					continue;
				}
				JSAction jsaction = (JSAction) focusActions.get(i);
				FormFieldWrapper jsField = formScripting.createFieldFromWidget(this);
				
				formScripting.focus(jsaction, jsField, Boolean.FALSE, Boolean.FALSE, getField().getFullFieldName());
			}		
		}
	}	
	
	public PDFStream findAppearanceStream() throws PDFException {
		if (dictionary != null) {
			PDFDictionary apDict = (PDFDictionary) dictionary.get("AP");
	
			if (apDict != null) {
				// N may be a single stream or a dictionary of streams keyed by appearance state,
				// such as the on and off forms of a check box.
				PDFObject nObj = apDict.get("N");
	
				if (nObj instanceof PDFStream) {
					return (PDFStream) nObj;
				} else if (nObj instanceof PDFDictionary) {
					// The current appearance state selects the stream.
					nObj = ((PDFDictionary) nObj).get(getAppearanceState());
	
					if (nObj instanceof PDFStream) {
						return (PDFStream) nObj;
					}
				}
			}
		}

		// Null when there is no dictionary, no AP or N entry, or no stream for the current state.
		return null;
	}	

	public void setAppearanceState(String appearanceState) {
		this.appearanceState = appearanceState;
		if (dictionary != null){
			// AS is written to the widget dictionary so the saved document carries the new state;
			// the recorded picture is not rebuilt here.
			dictionary.put("AS", new PDFName(appearanceState));
		}
	}

	/**
	 * @param field the field to set
	 */
	public void setField(FormField field) {
		// Fails with ClassCastException for a field that is not an AbstractFormField.
		this.field = (AbstractFormField) field;		
	}

	/**
	 * @return true if the ff bit is set for this field
	 */
	public boolean isRequired() { 
		int flags = field.getFieldFlags();
		
		// return true if the required flag is set
		return (flags & 0x2) != 0;
	}	
	
	/**
	 * Returns the default appearance string iterating for this text
	 */
	public String getDefaultAppearance(){
		// If there is no default appearance calculate it
		if (defaultAppearance == null){
			// Computed on first call.
			updateDefaultAppearance();
		}
		
		return defaultAppearance;
	}
	
	public FontContext getFont(){
		// If there is no font calculate it
		if (font == null){
			// updateDefaultAppearance always sets the font, so this branch runs at most once.
			updateDefaultAppearance();
		}
		
		return font;
	}
	
	protected FormScripting getFormScripting() {
		// Goes through field, form and document; a null handler makes every event method here skip
		// its scripts.
		return ((AbstractFormField) getField()).getForm().getDocument().getJSHandler();
	}
}
