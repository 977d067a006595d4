package com.solvalio.android.pdf.annotations.base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.debug.DebugMode;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.actions.ActionLoader;
import com.solvalio.android.pdf.annotations.util.Appearance;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFInteger;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFValues;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.content.FormXObject;
import com.solvalio.android.pdfViewer.content.OptionalContentManager;
import com.solvalio.android.pdfViewer.content.OptionalContentVisibility;
import com.solvalio.android.pdfViewer.render.ParseContext;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.util.GraphicsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public abstract class BaseAnnotation2 implements Annotation, LayerListener {
	/**
	 * The annotation's bounds
	 */
	protected RectF rectangle = new RectF();

	private Paint borderPaint = GraphicsUtils.createStrokePaint(0.0F);
	protected char borderStyle = 'S'; // Defaults to 'S'.

	// flags for the annotation
	private int flags = 0;
	
	// Defaults to black
	private int color = Color.BLACK;

	// The current visibility state of the annotation
	private boolean visible = true;

	// Related annotations, grouped by key
	private HashMap relatedAnnotations;
	private boolean hasReply;

	/**
	 * The page this annotation is on.
	 */
	private PDFPage page;
	private Date creationDate;
	protected float zoom;
	protected OptionalContentVisibility layerState;
	
	/** The annotation dictionary */
	protected PDFDictionary dictionary;
	protected Picture picture;
	protected boolean appearanceDirty = true;

	protected TriggerActions triggerActions;

	public BaseAnnotation2(float zoom) {
		// rectangle unknown, it must be set
		this.zoom = zoom;
		
		// The dictionary must exist before the setters below, since each setter writes its entry
		// only when the dictionary is non-null.
		dictionary = new PDFDictionary();
		dictionary.put("Type", new PDFName("Annot"));
		// getSubtype and getDefaultSubject run here, before the subclass constructor body, so
		// overrides must not depend on subclass fields.
		setSubtype(getSubtype());
		// Bit 4 is the print bit that isPrintable tests.
		setFlags(4); // print flag
		setName(PDFNumbers.encodeId(PDFNumbers.generateId()));
		// If the property is unset, the null makes setCreator remove T.
		setCreator(System.getProperty("user.name"));
		setSubject(getDefaultSubject());
		// set the date to now, without milliseconds
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		setCreationDate(cal.getTime());
	}

	/**
	 * A Stamp is used only when an AP dictionary exists, so the stored appearance can still be
	 * drawn. Otherwise this returns null.
	 */
	private static BaseAnnotation2 createFallback(PDFDictionary annotationDict, float zoom, PDFName subtype) throws PDFException {
		BaseAnnotation2 annot;
		PDFDictionary dictAP = (PDFDictionary) annotationDict.get("AP");

		// We create a Stamp annotation if there is an A(ppearance) dictionary
		// for the annotation
		if (dictAP != null)
			annot = new StampAnnotation(zoom);
		else
			annot = null;
		if (DebugMode.isEnabled())
			System.out.println("Unsupported annotation type: " + ((subtype != null) ? subtype.getName() : null));

		return annot;
	}

	
	private static BaseAnnotation2 createAnnotation(PDFDictionary dictionary, ParseContext context, Destinations destinations, float zoom, boolean asPopup) throws PDFException {
		BaseAnnotation2 annotation;

		PDFName subtype = (PDFName) dictionary.getDirect("Subtype");
		if (subtype != null) {
			if (subtype.matches("Link"))
				annotation = new LinkAnnotation(zoom);
			else if (subtype.matches("Text"))
				annotation = new TextAnnotation(zoom);
			else if (subtype.matches("FreeText")) {
				annotation = FreeTextBox.create(zoom, dictionary);
			}else if (subtype.matches("Sound"))
				annotation = null;
			else if (subtype.matches("Line")) {
				String sContent = null;
			// Create the line annotation
				PDFArray aryLine = (PDFArray) dictionary.get("L");
				if (dictionary.get("Contents") != null)
					sContent = ((PDFString) dictionary.get("Contents")).getText();
				// Without an L array there is no line to build, so this returns null without
				// trying the fallback.
				if (aryLine == null)
				{
					return null;
				}
				float fx1 = PDFNumbers.toFloat(aryLine.get(0));
				// Y values are stored as zoom minus the PDF value; with zoom 800 and y 100, the
				// stored value is 700.
				float fy1 = zoom - PDFNumbers.toFloat(aryLine.get(1));
				float fx2 = PDFNumbers.toFloat(aryLine.get(2));
				float fy2 = zoom - PDFNumbers.toFloat(aryLine.get(3));
				PDFObject pdfIntent = dictionary.get("IT");
				String sIntent = (pdfIntent != null && pdfIntent instanceof PDFName) ? ((PDFName)pdfIntent).toString() : null;
				annotation = new LineAnnotation(sContent, fx1, fy1, fx2, fy2, sIntent, zoom);
			}

			else if (subtype.matches("Square"))
				annotation = new SquareAnnotation(zoom);
			else if (subtype.matches("Circle"))
				annotation = new CircleAnnotation(zoom);
			else if (subtype.matches("Ink"))
				annotation = new InkAnnotation(zoom);
			else if (subtype.matches("Polygon")) {
				PDFObject pdfIntent = dictionary.get("IT");
				String sIntent = (pdfIntent != null && pdfIntent instanceof PDFName) ? ((PDFName)pdfIntent).toString() : null;
				if (sIntent != null && sIntent.equals("PolygonCloud"))
					annotation = new CloudAnnotation(zoom);
				else
					annotation = new PolygonAnnotation(zoom, sIntent);
			}
			else if (subtype.matches("PolyLine")) {
				PDFObject pdfIntent = dictionary.get("IT");
				String sIntent = (pdfIntent != null && pdfIntent instanceof PDFName) ? ((PDFName)pdfIntent).toString() : null;
				annotation = new PolyLineAnnotation(zoom, sIntent);
			}
			else if (subtype.matches("Highlight") || subtype.matches("Underline") || subtype.matches("StrikeOut") || subtype.matches("Squiggly")) {
				PDFObject pdfIntent = dictionary.get("IT");
				String sIntent = (pdfIntent != null && pdfIntent instanceof PDFName) ? ((PDFName)pdfIntent).toString() : null;
				annotation = new MarkupAnnotation(zoom, sIntent);
			}
			else if (subtype.matches("FileAttachment"))
				annotation = new FileAttachmentAnnotation(zoom);
			else if (subtype.matches("Stamp"))
				annotation = new StampAnnotation(zoom);
			else if (subtype.matches("Caret"))
			{
				PDFObject pdfIntent = dictionary.get("IT");
				String sIntent = (pdfIntent != null && pdfIntent instanceof PDFName) ? ((PDFName)pdfIntent).toString() : null;
				annotation = new CaretAnnotation(zoom, sIntent, 10);				
			}
			else if (subtype.matches("Popup")) {
				// A Popup is built only when reached through a parent's Popup entry; a top-level
				// Popup dictionary yields null.
				if(asPopup)
					annotation = new PopupAnnotation(zoom);
				else
					annotation=null;			
			}
			else if (subtype.matches("Widget")) {
				// annotation for Form field objects. Ignore.
				return null;
			}
			else
				annotation = createFallback(dictionary, zoom, subtype);

		} else
			annotation = createFallback(dictionary, zoom, subtype);
		
		// Unsupported, ignored or unbuildable subtypes end here, and nothing is loaded for them.
		if (annotation == null){
			return null;			
		}
		
		
		// Set properties
		annotation.dictionary = dictionary;
		// The constructor wrote its defaults (Type, Subtype, F, NM, T, Subj, M) into a dictionary
		// that the assignment above has already replaced, so only values read back from the parsed
		// dictionary survive.
		annotation.loadFromDictionary(dictionary, context, null, destinations, zoom);

		// If the dictionary holds a Popup Annotations, create load the popup annotation.
		if (dictionary.get("Popup") != null){
			PDFDictionary popupDict = (PDFDictionary) dictionary.get("Popup");
			if (popupDict != null)
				annotation.setPopup((PopupAnnotation) createAnnotation(popupDict, context, destinations, zoom, true));
		}
		
		annotation.populate(dictionary, context, null, destinations, zoom);

		// Mark the annotation clean once it's loaded.
		annotation.appearanceDirty = false;
		
		return annotation;
	}
	
	public static BaseAnnotation2 parseAnnotation(PDFDictionary annotationDict, boolean parseAsPopup, ParseContext context, Destinations destinations, float zoom) throws PDFException {
		// parseAsPopup is not used; top-level annotations are never parsed as popups
		return createAnnotation(annotationDict, context, destinations, zoom, false);
	}

	/**
	 * Builds the annotation's normal appearance stream if needed
	 */
	public PDFDictionary createAppearance(PDFDocument doc, boolean forceRebuild){
		PDFDictionary pdfContentDict = null;
		
		// rebuild appearance only if needed or if it has been marked to update
		if (appearanceDirty || forceRebuild){
			try{
				// hold the content stream for formxobject dictionary
				ContentStream apAnnotationStream;

				// builds the appearance
				FormBuilder formBuilder = new FormBuilder(doc, null, new RectF(0, 0, getRectangle().width(), getRectangle().height()));
				apAnnotationStream = formBuilder.build();
				buildAppearance(apAnnotationStream, formBuilder);

				// store the stream as the normal (N) appearance
				pdfContentDict = new PDFDictionary();
				
				// This replaces the whole AP dictionary, so it ends up holding only the new N
				// stream; any other appearance entries are dropped.
				getDictionary().put("AP",pdfContentDict);
				
				pdfContentDict.putContent("N",apAnnotationStream);
				
				appearanceDirty = false;
			}
			catch(PDFException e){
				Log.e("error", Log.getStackTraceString(e));
			}
		}
	
		// This returns null when nothing was rebuilt, even if the annotation already has an
		// appearance.
		return pdfContentDict;
	}
	
	public Vector getRelated(String s){
		// The stored vector itself is returned, so changes made by callers affect this annotation.
		return ((relatedAnnotations != null) && (relatedAnnotations.containsKey(s))) ? (Vector)(relatedAnnotations.get(s)) : null;
	}
	
	public void setZoom(float zoom){
		// Only Rect is rewritten; the rectangle keeps its coordinates.
		if (zoom != this.zoom){
			this.zoom = zoom;
			dictionary.put("Rect", PDFValues.toArray(rectangle, zoom));
		}
	}

	/**
	 * Set the bounds/position rectangle for this annotation.
	 */
	public void setBounds(float x, float y, float w, float h) {
		if (rectangle == null)
			rectangle = new RectF();

		// Only a size change marks the appearance dirty. A pure move keeps the recorded picture,
		// but Rect is rewritten in both cases.
		if(x != rectangle.left || y != rectangle.top || w != rectangle.width() || h != rectangle.height()){
			if (rectangle.width() == w && rectangle.height() == h){
				rectangle.set(x, y, x + w, y + h);
			}else{
				rectangle.set(x, y, x + w, y + h);
				markDirty();
			}
			
			if (dictionary != null)
				dictionary.put("Rect", PDFValues.toArray(rectangle, zoom));
		}
	}
	
	/**
	 * All annotations must implement painting and can optionally call this method.
	 */
	public abstract void draw(Canvas canvas, boolean panning);
	
	/**
	 * Some annotations need access to the popup annotation. 
	 */
	public void setPopup(PopupAnnotation popup){
		
	}
	
	/**
	 * Set picture representing the annotation
	 */
	protected void recordAppearance(Appearance apForm){
		if (apForm != null && apForm.getContent() instanceof FormXObject){
			FormXObject apFormXObject = (FormXObject) apForm.getContent();
				
			picture = new Picture();
			
			// The picture size is truncated to whole pixels; a width of 10.7 records at 10.
			Canvas c = picture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());			
			try {
				apFormXObject.drawScaled(c, getRectangle());
			} catch (PDFException e) {
				Log.e("Exception on appearance stream geneeration", Log.getStackTraceString(e));
			}
			// Recording always ends, even after a drawing error, so the picture may be partial.
			picture.endRecording();
		}
	}

	/**
	 * Hook that lets derived classes do whatever is needed once the dictionary has been loaded.
	 * 
	 * @param dict
	 * @throws PDFException
	 */
	public void onDictionaryLoaded(PDFDictionary dict) throws PDFException {
		
	}
	
	/**
	 * Each subtype defines its own properties.
	 * @param annotationDict dictionary to be parse and to populate the annotation with its generic PDF annotation dictionary entries
	 * @param context Context required to do the parsing
	 * @param resources Resources used to load the appearance
	 * @param destinations Destinations in document
	 * @param zoom
	 * @throws PDFException
	 */
	void loadFromDictionary(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException
	{
		// create rectangle holding the coordinates of the tag
		if (rectangle == null)
			rectangle = new RectF();

		// Name of the annotation (NM); it is read but not kept
		if (annotationDict.getDirect("NM") != null) {
			((PDFString) annotationDict.getDirect("NM")).getText();
		}

		// read values for the border property of the annotation
		if (annotationDict.getDirect(BORDER) != null) {
			PDFObject border_obj = annotationDict.getDirect(BORDER);
			if (border_obj instanceof PDFArray) {
				PDFArray border = (PDFArray) border_obj;

				// if array is empty: no border
				// use line with 0 point width
				if (border.size() == 0) {
					borderPaint = GraphicsUtils.createStrokePaint(0.0F);
				} else
				if (border.size() <= 2) {
					borderPaint = GraphicsUtils.createStrokePaint(PDFNumbers
							.toInt(border.get(0)));
				} else if (border.size() == 3) {
					borderPaint = GraphicsUtils.createStrokePaint(PDFNumbers
							.toInt(border.get(2)));
				} else if (border.size() == 4) {
					float dashPattern[];
					int width = 0;

					// get width and dash pattern
					width = PDFNumbers.toInt(border.get(2));
					try {
						dashPattern = GraphicsUtils
								.readValues((PDFArray) border.get(3));

						borderPaint = GraphicsUtils
								.createDashedStrokePaint(width, dashPattern);
					} catch (Exception ex) {
						// unreadable dash pattern: no border
						borderPaint = GraphicsUtils.createStrokePaint(0.0F);
					}
				}
			}

		}
		// end processing BORDER key

		// Border style dictionary (BS)
		PDFDictionary bsDict = (PDFDictionary) annotationDict.getDirect("BS");
		// When BS is present, its paint replaces whatever the Border entry produced.
		if (bsDict != null)
				borderPaint = AppearanceUtil.createBorderPaint(bsDict);	

		if(bsDict!=null){
			if(bsDict.getDirect("S") != null){
				char c = bsDict.getDirect("S").getValue().charAt(0);
				borderStyle = c;
			}
		}

		// widgets read the rectangle without the zoom offset
		RectF tmpRect = (this instanceof Widget) ? PDFValues.toRect((PDFArray) annotationDict.get("Rect")) : PDFValues.toRect((PDFArray)annotationDict.get("Rect"), zoom);
			
		rectangle.set(tmpRect);

		
		// A receives a fresh vector that is not stored here; AA keeps one vector per trigger key.
		// A null entry still stores an empty vector under its key.
		PDFDictionary actionDict = (PDFDictionary) annotationDict.getDirect(ACTION);
		if (actionDict != null)
			loadActions(actionDict, new Vector(), destinations, context.getLayerManager());
		
		PDFDictionary actionsDict = (PDFDictionary) annotationDict.getDirect(ACTIONS);
		if (actionsDict != null) {
			TriggerActions trigger = new TriggerActions();
			
			Enumeration keys =  actionsDict.keys();
			while (keys.hasMoreElements()) {
				String name = (String)keys.nextElement();
				PDFDictionary dict = (PDFDictionary)actionsDict.get(name);
				Vector actions = new Vector();
				
				if (dict != null)
					loadActions(dict, actions, destinations, context.getLayerManager());
					
				trigger.put(name, actions);
			}
			
			triggerActions = trigger;
		}
			
		// color

		try{
		// A malformed C entry falls back to opaque black and hides the annotation.
		color = AppearanceUtil.parseColor((PDFArray) annotationDict.getDirect("C"));
		}catch(MalformedObjectException ex){
			color= -16777216;// Black
			visible=false;
		}
		PDFObject alpha = annotationDict.getDirect("CA");
		if (alpha != null && alpha instanceof PDFNumber){
			// CA is a fraction scaled to 0–255 and truncated; 0.5 gives 127. Only the alpha
			// channel changes, and the RGB values parsed from C are kept.
			color = Color.argb((int)(PDFNumbers.toFloat(alpha) * 255), Color.red(color), Color.green(color), Color.blue(color));
		}
		
		// flag value
		if (annotationDict.get("F") != null) {
			// A missing F resets flags to 0, clearing the print bit the constructor set.
			flags = PDFNumbers.toInt(annotationDict.get("F"));
		} else {
			flags = 0;
		}

		// date
		creationDate = null;
		if (annotationDict.get("M") != null) {
			creationDate = PDFValues.parseDate(((PDFString) annotationDict.get("M")).getValue());
		}

		if (annotationDict.get("T") != null)
			((PDFString) annotationDict.get("T")).getValue();

		PDFDictionary OC = (PDFDictionary) annotationDict.getDirect("OC");
		if (OC != null) {
			layerState = new OptionalContentVisibility(OC, context.getLayerManager());
			// This annotation is attached as a listener so that layer changes reach it.
			layerState.attach(this);
		}
		
		PDFDictionary apDict = (PDFDictionary) annotationDict.get("AP");
		if (apDict != null){
				// This must come after rectangle.set above, because recordAppearance sizes and
				// scales the picture from getRectangle().
				recordAppearance(AppearanceUtil.createAppearance(apDict, context, resources, getRectangle()));
		}
		
		// hasReply is only ever set here and never reset to false.
		if(annotationDict.get("IRT") != null)
			hasReply = true;
			
		if(annotationDict.get("Subj") != null)
			((PDFString)annotationDict.get("Subj")).getValue();
	}

	private static final String ACTION = "A";
	private static final String ACTIONS = "AA";
	private static final String BORDER = "Border";
	
	protected void loadActions(PDFDictionary actionsDict, Vector actions, Destinations destinations, OptionalContentManager layerManager) throws PDFException {
		ActionLoader.loadActions(actionsDict, actions, destinations, layerManager);
	}

	public void createAppearanceForm(PDFDocument doc, PDFDictionary formResources, ResourceScope resources, ContentStream content) throws PDFException {
		PDFDictionary ap = getNormalAppearance();
		if(appearanceDirty || ap == null){
			createAppearance(doc, true);
			ap = getNormalAppearance();
		}
		if(ap == null){
			return;
		}
		
		RectF rect = PDFValues.toRect((PDFArray)ap.getIgnoreCase("bbox"));
		
		// A zero-sized bbox would make the scale factors below divide by zero, so no form is
		// emitted.
		if(rect.width() == 0 || rect.height() == 0)
			return;
		
		Matrix m = new Matrix();
		
		if (ap.getIgnoreCase("matrix") != null) {
			PDFArray matrix = (PDFArray) ap.getIgnoreCase("matrix");
			float [] farray = GraphicsUtils.toMatrixArray(PDFNumbers.toFloat(matrix.get(0)),
					PDFNumbers.toFloat(matrix.get(1)),
					PDFNumbers.toFloat(matrix.get(2)),
					PDFNumbers.toFloat(matrix.get(3)),
					PDFNumbers.toFloat(matrix.get(4)),
					PDFNumbers.toFloat(matrix.get(5)));
			
			m.setValues(farray);
		}
		
		RectF bbox = new RectF(rect);
		m.mapRect(bbox);
			
		Matrix mat = new Matrix(m);
		
		// Unlike loadFromDictionary, Rect is read here without the zoom offset.
		RectF srcRect = PDFValues.toRect((PDFArray) this.getDictionary().get("Rect")); 
		// Each scale factor is the Rect size over the mapped bbox size; a Rect 100 wide over a
		// bbox 50 wide gives scaleW 2.
		float scaleW = srcRect.width()/bbox.width();
		float scaleH = srcRect.height()/bbox.height();
		
		mat.postTranslate(-bbox.left, -bbox.top);
		mat.postScale(scaleW, scaleH);
		mat.postTranslate(srcRect.left, srcRect.top);
		
		PDFArray matrixArray = new PDFArray();
		GraphicsUtils.appendMatrix(matrixArray, mat);
		
		ap.put("Matrix",matrixArray);
		
		// The appearance is emitted with Do as an XObject, so it needs Subtype Form if it has no
		// subtype yet.
		if(PDFNumbers.isMissing(ap.get("Subtype")))
			ap.put("Subtype", new PDFName("Form"));
		
		content.append("Do", resources.registerXObject(formResources, ap.getReference()));
	}

	public void setPage(PDFPage page) {
		this.page = page;
	}

	/**
	 * Appearance drawn in the page. This method should be implemented
	 * by all the subclasses since each subclass will create a different appearance
	 * depending on the annotation type.
	 *
	 */
	protected abstract void buildAppearance(ContentStream content, FormBuilder formBuilder) throws PDFException;
	
	public void addRelatedAnnotation(String related, BaseAnnotation2 a) {
		if (relatedAnnotations == null)
			relatedAnnotations = new HashMap();
		if (relatedAnnotations.containsKey(related) == false)
			relatedAnnotations.put(related, new Vector());
		// The same annotation is added at most once per key, checked with Vector.contains.
		if (((Vector) relatedAnnotations.get(related)).contains(a) == false)
			((Vector) relatedAnnotations.get(related)).add(a);
	}

	/**
	 * Set the annotation's visibility.
	 */
	public void setVisible(boolean b) {
		visible = b;
		// When set invisible, the annotation colour should be none.

		if (!visible)
			dictionary.remove("C");

		// any change of appearance should be reflected in changes in the appearance stream
		markDirty();
	}
	
	/**
	 * Returns TRUE if this annotation contains the point as relating to it's coordinates.
	 */
	public boolean containsPoint(float x, float y) {
		// Default implementation is for rectangular annotations
		return getRectangle().contains(x, y);
	}

	/**
	 * Each subtype implements population of its own properties. 
	 */
	protected abstract void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException;

	public void setSubject(String s) {
		if (dictionary != null) {
			if (s != null) {
				dictionary.put("Subj", new PDFString(s));
			} else {
				dictionary.remove("Subj");
			}
		}
	}

	/**
	 * Returns TRUE if the apparance is visible.
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Mark annotation to rebuild the appearance
	 */
	protected void markDirty(){
		picture = null;
		appearanceDirty = true;
	}
	
	/**
	 * Actions are loaded again on each call. The result is null, not an empty list, when there is
	 * no A entry, and AA is not read.
	 */
	public List<Action> getActions(PDFPage page) throws PDFException {
 		Destinations destinations = page.getDocument().getDestinations();
 		OptionalContentManager layerManager = page.getDocument().getLayerManager();

 		PDFDictionary actionDict = (PDFDictionary)dictionary.getDirect(ACTION);
 		List<Action> actions = null;
 		if (actionDict != null) {
 			Vector avector = new Vector();
 			ActionLoader.loadActions(actionDict, avector, destinations, layerManager);
	 	
 			actions = new ArrayList(avector);
 		}
		
 		return actions;
	}

	public char getBorderStyle() {
		return borderStyle;
	}

	/**
	 * Returns the intended border width specified. Or -1 for unset
	 */
	public float getBorderWidth() {
		// -1 is returned only when borderPaint is null, which setBorderWidth then repairs.
		return borderPaint == null ? -1 : borderPaint.getStrokeWidth();
	}

	public int getColor() {
		return color;
	}

	/**
	 * Get the content of the annotation (what ever it may support)
	 */
	@Override
	public String getContents() {
		// Most annotations do not have a /Contents entry
		return null;
	}

	public abstract Picture getDrawingPicture();
	
	/**
	 * Returns the list of flags by documented index.
	 */
	public int getFlags() {
		return flags;
	}

	public PDFPage getPage() {
		return page;
	}

	@Override
	public RectF getRectangle() {
		return rectangle;
	}

	public abstract String getSubtype();

	public TriggerActions getTriggerActions() {
		return triggerActions;
	}
	
	public TreeMap getRelatedAnnotations(){
		// The map is copied and sorted by key, but the vectors inside are still shared.
		return (relatedAnnotations != null) ? new TreeMap(relatedAnnotations) : null;
	}
	
	/**
	 * 
	 * @return true if the hidden flag is set for this annotation.
	 */
	@Override
	public boolean isHidden() {
		// Set if the bit is set
		return (flags & 2) != 0;
	}
	

	/**
	 * Returns TRUE if the invisible property flag is set (NOTE: this may or may not set the actual visibility of the annotation to invisible - read/write only at the moment).
	 */
	public boolean isInvisible() {
		// Set if the bit is set
		return (flags & 1) != 0;
	}

	/**
	 * 
	 * @return true if the annotation should not be seen.
	 */
	public boolean isNoView() {
		// Set if the bit is set
		return (flags & 0x20) != 0;
	}

	/**
	 * 
	 * @return true if the print flag is set for this annotation.
	 */
	public boolean isPrintable() {
		// Set if bit is set
		return (flags & 4) != 0;
	}

	public PDFDictionary getDictionary() {
		return dictionary;
	}
	
	/**
	 * Retrieves the normal appearance stream definition for the annotation. If not defined then a null is returned
	 */
	protected PDFDictionary getNormalAppearance() throws PDFException {
		// default the stream to be undefined
		PDFDictionary formStream = null;

		if (getDictionary() != null) {
			// look up the annotation's appearance dictionary
			PDFDictionary appearanceDict = (PDFDictionary) getDictionary().get("AP");

			if (appearanceDict != null) {
				// try and get the reference to the appearance stream
				formStream = (PDFDictionary) appearanceDict.get("N");
			}
		}
		return formStream;
	}
	
	public abstract String getDefaultSubject();

	/**
	 * 
	 * @return True if an annotation has a reply. These replies have
	 * an IRT key referencing another pdf object.
	 */
	public boolean hasReply(){
		return hasReply;
	}
	
	protected Paint getBorderPaint() {
		return borderPaint;
	}

	@Override
	public final void paint(Canvas canvas, boolean paging) {
		// Only the hidden and NoView flags and the layer state decide painting; the visible field
		// is not consulted.
		boolean paint = !isHidden() && !isNoView();
		if (paint && layerState != null)
			paint &= layerState.isVisible();

		if (paint)
			draw(canvas, paging);
	}
	
	/**
	 * Set the annotation transparency byte (0 - 255);
	 */
	public void setAlpha(int alpha) {
		// alpha is 0–255 and CA stores it as a fraction; 128 gives about 0.502.
		color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		if (dictionary != null)
			dictionary.put("CA", new PDFNumber(alpha / 255f));
		
		markDirty();
	}
	
	public void setBorderWidth(float newBorderWidth) {
		if (borderPaint == null)
			borderPaint = GraphicsUtils.createStrokePaint(newBorderWidth);
		else
			borderPaint.setStrokeWidth(newBorderWidth);

		if(dictionary != null){
			PDFDictionary bs = new PDFDictionary();
			bs.put("Type", new PDFName(BORDER));
			bs.put("W", new PDFNumber(newBorderWidth));
			// This replaces the whole BS dictionary, so an earlier S entry is dropped while the
			// borderStyle field keeps its value.
			dictionary.put("BS", bs); 
		}
		
		markDirty();
	}

		public void setColor(int newColor) {
			visible = true;
			// The current alpha is kept and only RGB is taken from newColor. visible is set back
			// to true, undoing setVisible(false).
			color = Color.argb(Color.alpha(getColor()), Color.red(newColor), Color.green(newColor), Color.blue(newColor));
			if (dictionary != null)
				dictionary.put("C", AppearanceUtil.toColorArray(newColor));
			
			markDirty();
		}

		public void setCreationDate(Date d) {
			if (d == null) {
				creationDate = null;
				if (dictionary != null)
					dictionary.remove("M");
			} else {
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				// Milliseconds are dropped, so 12:00:05.750 becomes 12:00:05 in both the field and
				// M.
				cal.set(Calendar.MILLISECOND, 0);
				creationDate = cal.getTime();

				if (dictionary != null)
					dictionary.put("M", PDFValues.toDateString(creationDate));
			}
		}

		public void setCreator(String s) {
			if (dictionary != null) {
				if (s != null)
					dictionary.put("T", new PDFString(s));
				else
					dictionary.remove("T");
			}
		}

	/**
	 * Set the flag values.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		
		if (dictionary != null)
			dictionary.put("F", new PDFInteger(getFlags()));
	}

	public void setName(String name) {
		if (dictionary != null)
			dictionary.put("NM", new PDFString(name));
	}

	/**
	 * Set the noRotate flag to the value provided
	 */
	public void setNoRotate(boolean nr) {
		// 0x10 is the NoRotate bit; the next call writes F.
		flags = nr ? (flags | 0x10) : (flags & ~0x10);
		setFlags(flags);
	}

	/**
	 * Set the noZoom flag to the value provided
	 */
	public void setNoZoom(boolean nz) {
		flags = (nz) ? (flags | 8) : (flags & ~8);
		setFlags(flags);

	}

	/**
	 * Set the print flag to the value provided
	 */
	public void setPrintable(boolean pr) {
		flags = (pr) ? (flags | 4) : (flags & ~4);
		setFlags(flags);
	}

	public void setRectangle(RectF rectF) {
		if (rectangle == null)
			rectangle = new RectF();

		// Same rule as setBounds: a move alone keeps the appearance, a size change rebuilds it,
		// and Rect is rewritten either way.
		if (!rectangle.equals(rectF)){
			if (rectangle.width() == rectF.width() && rectangle.height() == rectF.height()){
				rectangle.set(rectF);
			}else{
				rectangle.set(rectF);
				markDirty();
			}
			
			if (dictionary != null)
				dictionary.put("Rect", PDFValues.toArray(rectangle, zoom));
		}
	}

	public void setSubtype(String st) {
		if (dictionary != null)
			dictionary.put("Subtype", new PDFName(st));
		
	}

}
