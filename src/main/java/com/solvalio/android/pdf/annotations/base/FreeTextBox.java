/*
 * Models a free-text box annotation: it reads its layout from the annotation dictionary, wraps its
 * contents into lines, and draws a filled, bordered box with those lines either onto an Android
 * Picture for screen display or into page graphics for the saved appearance. Loading reads Q,
 * Rotate and IT first, then the DA string for colour, font name and size, then the DS style
 * string, whose colour, font and text-align values replace those from DA. Setters for font, size,
 * colours, rotation and intent update the fields, the lazily built Paint and the matching
 * dictionary entries, and call markDirty so the cached wrapped lines are rebuilt on the next
 * getLines call. Both drawing paths share the same line-placement arithmetic based on font ascent
 * and descent.
 */
package com.solvalio.android.pdf.annotations.base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solvalio.android.debug.DebugMode;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.FreeText;
import com.solvalio.android.pdf.form.field.FieldInfo;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFInteger;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.RotatedBounds;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfProcess.render.PageGraphics;
import com.solvalio.android.pdfProcess.render.RenderOptions;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.android.pdfViewer.fonts.StandardFonts;
import com.solvalio.android.pdfViewer.render.ParseContext;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.util.GraphicsUtils;

import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FreeTextBox extends BaseAnnotation implements FreeText {
	/**
	 * Horizontal alignment: 1 centres each line, 2 right-aligns it, and any other value keeps it
	 * at the left inset; it is loaded from Q or from text-align in DS.
	 */
	protected int alignment = 0;
	/**
	 * Only 1 and 4 change where the text block starts in the drawing code; any other value,
	 * including this default of 3, puts the first baseline just under the top border.
	 */
	protected int verticalAlignment = 3;
	private int rotation;
	protected StandardFontTF font;
	private float fontSize;
	protected int textColor;
	private String intent;
	/**
	 * Font resource name read from DA; when set, it is written back into DA in place of the name
	 * derived from the font face.
	 */
	protected String daFontName;
	protected int borderColor;

	/**
	 * Cache of wrapped lines built by getLines and cleared by markDirty; null means it must be
	 * rebuilt.
	 */
	protected Vector wrappedLines;

	/**
	 * Built lazily by getPaint from the fields as they stand at that moment; afterwards only the
	 * setters that touch it directly keep it in step with the fields.
	 */
	private Paint paint;

	private static final StandardFontTF defaultFont = StandardFonts.getFont("helvetica"); //$NON-NLS-1$

	/**
	 * Matches a colour entry with exactly six hex digits, such as color:#FF0000; the digits are
	 * read as the last six characters of the match.
	 */
	private static final Pattern colorPattern = Pattern.compile("color\\s*:\\s*#[0-9a-f]{6}", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	/**
	 * Requires at least one word followed by whitespace before an integer size ending in pt, so
	 * font: bold Times New Roman 10pt matches but a size without pt does not.
	 */
	private static final Pattern fontPattern = Pattern.compile("font\\s*:\\s*(\\w+\\s+)+\\d+pt", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern alignPattern = Pattern.compile("text-align\\s*:\\s*\\w+", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	/**
	 * Starts as 12 pt Helvetica with black text and border, a border width of 1 and a white fill.
	 */
	public FreeTextBox(float bw) {
		super(bw);
		
		font = defaultFont;
		fontSize = 12;
		borderColor = textColor = Color.BLACK;
		
		setBorderWidth(1);
		setColor(Color.WHITE);
	}

	/**
	 * Same defaults as the other constructor, but passes 0 to the base and sets the contents,
	 * which also clears the wrap cache.
	 */
	public FreeTextBox(String contents) {
		super(0);
		
		font = defaultFont;
		fontSize = 12;
		borderColor = textColor = Color.BLACK;

		setBorderWidth(1);
		setContents(contents);
		setColor(Color.WHITE);
	}

	/**
	 * An IT name of exactly FreeTextCallout gives a callout; otherwise the typewriter test is
	 * tried, and a plain box is the fallback. A null dictionary or an unreadable IT entry falls
	 * through to those later checks.
	 */
	public static FreeTextBox create(float bw, PDFDictionary dict){
		String intent = null;

		if(dict != null) {
			try {
				PDFObject iobj = dict.getObject("IT"); //$NON-NLS-1$
				
				if (iobj instanceof PDFName)
					intent = ((PDFName)iobj).getName();
			} catch (PDFException e) {
				if (DebugMode.isEnabled())
					e.printStackTrace();
			}
		}
		
		if (!PDFNumbers.isEmpty(intent) && intent.equals("FreeTextCallout")) //$NON-NLS-1$
			return new CalloutAnnotation(bw);

		if(FreeTextTypewriter.isTypewriter(dict)) 
			return new FreeTextTypewriter(bw);

		return new FreeTextBox (bw);
	}

	/**
	 * Rewrites one property inside the DS style string: the first match of valuePattern is
	 * replaced, otherwise the new property is appended after a semicolon. For example, DS font:
	 * Helvetica 12pt with newStyle color:#FF0000 becomes font: Helvetica 12pt; color:#FF0000.
	 * Without a DS string, DS becomes newStyle alone.
	 */
	private void updateDefaultStyle (String newStyle, Pattern valuePattern) {
		PDFObject dsObj = getDictionary().getEntry("DS"); //$NON-NLS-1$
		
		if (dsObj != null && dsObj instanceof PDFString){
			String ds = ((PDFString)dsObj).getText();
			
			Matcher m = valuePattern.matcher(ds);
			if (m.find()){		
				ds = ds.substring(0, m.start()) + newStyle + ds.substring(m.end());
			} else
				ds += "; " + newStyle; //$NON-NLS-1$
			
			newStyle = ds;
		}
		
		dictionary.putObject("DS", new PDFString (newStyle)); //$NON-NLS-1$
	}

	/**
	 * Builds an uppercase #RRGGBB string, padding each channel to two digits, so rgb(10, 255, 0)
	 * gives #0AFF00; alpha is dropped.
	 */
	private String toHexColor (int color){
		String hex = "#"; //$NON-NLS-1$
		
		String colorPart = Integer.toHexString(Color.red(color)).toUpperCase();
				
		hex += colorPart.length() < 2  ? "0" + colorPart: colorPart; //$NON-NLS-1$
		
		colorPart = Integer.toHexString(Color.green(color)).toUpperCase();

		hex += colorPart.length() < 2  ? "0" + colorPart : colorPart; //$NON-NLS-1$

		colorPart = Integer.toHexString(Color.blue(color)).toUpperCase();
		
		hex += colorPart.length() < 2  ? "0" + colorPart : colorPart; //$NON-NLS-1$	
		return hex;
	}

	/**
	 * Maps the font face to the family name used in DS and writes a font property. Bold Times at
	 * size 10.5 produces font: bold Times New Roman 10pt, since the size is truncated to an int.
	 * Any face other than courier or times-roman is written as Helvetica.
	 */
	private void updateFontStyle () {
		String defaultStyle = "font: "; //$NON-NLS-1$
		String fontName = ""; //$NON-NLS-1$
		
		if (font.getFontName().equals("courier")) //$NON-NLS-1$
			fontName = "Courier"; //$NON-NLS-1$
		else if (font.getFontName().equals("times-roman")) //$NON-NLS-1$
			fontName = "Times New Roman"; //$NON-NLS-1$
		else
			fontName = "Helvetica"; //$NON-NLS-1$
		
		defaultStyle += (font.getTypeface().isBold()) ? "bold " : ""; //$NON-NLS-1$ //$NON-NLS-2$
		defaultStyle += (font.getTypeface().isItalic()) ? "italic " : ""; //$NON-NLS-1$ //$NON-NLS-2$
		defaultStyle += fontName + " " + ((int)fontSize) + "pt";  //$NON-NLS-1$ //$NON-NLS-2$
	
		updateDefaultStyle(defaultStyle, fontPattern);
	}

	/**
	 * Writes DA as the border colour in 0 to 1 components followed by the font resource and the
	 * paint text size. Red with 12 pt Helvetica gives 1.0 0.0 0.0 rg /Helv 12.0 Tf.
	 */
	private void updateDefaultAppearance () {
		StringBuffer defaultAppearance = new StringBuffer();
		
		defaultAppearance.append(Color.red(borderColor) / (double)0xff + " " + //$NON-NLS-1$
				Color.green(borderColor) / (double)0xff + " " //$NON-NLS-1$
				+ Color.blue(borderColor) / (double)0xff  + " " +  "rg"); //$NON-NLS-1$ //$NON-NLS-2$

		String fontName = daFontName;
		if(fontName == null) {
			if(PDFNumbers.equalsIgnoreCase(font.getFontName(), "courier")) //$NON-NLS-1$
				fontName = "Cour"; //$NON-NLS-1$
			else if(PDFNumbers.equalsIgnoreCase(font.getFontName(), "times-roman")) //$NON-NLS-1$
				fontName = "TiRo"; //$NON-NLS-1$
			else
				fontName = "Helv"; //$NON-NLS-1$
		}
		
		defaultAppearance.append(" /" + fontName + " " + getPaint().getTextSize() + " Tf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dictionary.putObject("DA", new PDFString (defaultAppearance.toString())); //$NON-NLS-1$
	}

	/**
	 * Splits every line on one separator. Empty pieces between adjacent separators are kept, but a
	 * trailing empty piece and any wholly empty input line are dropped: a\n\nb gives a, an empty
	 * line and b, while a\n gives only a. Null entries are skipped, and a null vector yields an
	 * empty one.
	 */
	protected Vector splitLines(String newLine, Vector originalLines) {

		Vector updatedLines = new Vector();
		if (originalLines != null ){
			for( int i = 0; i < originalLines.size(); i++ ){
				String line = (String)originalLines.get( i );
		    
				if( line != null ){
					int startIndex = 0;
					String separator = newLine;        	
					
					while( startIndex < line.length() ){
						int newStartIndex = line.indexOf( separator, startIndex );
						if( newStartIndex == -1 ){
							updatedLines.add( line.substring( startIndex ) );
							startIndex = line.length();
						} else {
							updatedLines.add( line.substring( startIndex, newStartIndex ) );
							startIndex = newStartIndex + separator.length();
						}
					}
				}
			}
		}

		return updatedLines;
	}

	@Override
	public void setBounds(float x, float y, float width, float height) {
		super.setBounds(x, y, width, height);
	}

	/**
	 * Draws the fill, the border and the wrapped text into page graphics for the appearance, using
	 * a standard PDF font registered on the page.
	 */
	public void draw(PageGraphics graphics, RenderOptions options) {
		if (isVisible()) {
			PDFPaint paint = new PDFPaint();
			paint.setFillColor(getColor());
			paint.setStyle(PDFPaint.Style.FILL);

			float swidth = (getBorderWidth() )/ 2f;
			float x = getRectangle().width() - getBorderWidth();
			float y = getRectangle().height() - getBorderWidth();

			graphics.drawRect(paint, swidth, swidth, x, y);
		}

		// The border is stroked only for a positive width, while the fill above depends only on
		// visibility.
		if (getBorderWidth() > 0) {
			PDFPaint paint = new PDFPaint();
			paint.setStrokeColor(getBorderColor());
			paint.setStyle(PDFPaint.Style.STROKE);
			paint.setStrokeWidth(getBorderWidth());

			float swidth = (getBorderWidth() )/ 2f;
			float x = getRectangle().width() - getBorderWidth();
			float y = getRectangle().height() - getBorderWidth();

			graphics.drawRect(paint, swidth, swidth, x, y);
		}

		Paint p = getPaint();

		double ow = rectangle.width();
		double oh = rectangle.height();

		Paint.FontMetrics fm = p.getFontMetrics(); 

		// For a rotated box, the width and height used for alignment come from the rotated
		// rectangle.
		if (getRotation() != 0) { // rotated
			RotatedBounds rotated = PDFNumbers.rotateRect(getRotation(), getRectangle());
			ow = Math.abs(rotated.size.x);
			oh = Math.abs(rotated.size.y);
		}
		
		// Line height is ascent plus descent with signs dropped, since Android reports ascent as a
		// negative value.
		float ascent = Math.abs(fm.ascent);
		float descent = Math.abs(fm.descent);
		float lh = ascent + descent;

		Vector<String> wrappedLines = getLines();

		// Default start: the first baseline sits one ascent below the top border plus one unit of
		// padding.
		float y = ascent + getBorderWidth() + 1;

		String fontName = ""; //$NON-NLS-1$
		try {
			PDFPage pageGraphics = null;
			PDFFontStandard pdffont = null;
			// Picks a standard PDF font matching the face name, always in normal style; any name
			// other than courier or times-roman gives Helvetica.
			if(getFontName().equals("courier")) { //$NON-NLS-1$
				pageGraphics = graphics.getPage();
				pdffont = new PDFFontStandard(PDFFontStandard.PDFFontFamily.COURIER, PDFFont.Style.NORMAL, fontSize);
			} else if (getFontName().equals("times-roman")) { //$NON-NLS-1$
				pageGraphics = graphics.getPage();
				pdffont = new PDFFontStandard(PDFFontStandard.PDFFontFamily.TIMESROMAN, PDFFont.Style.NORMAL, fontSize);
			} else  {
				pageGraphics = graphics.getPage();
				pdffont = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, fontSize);
			}

			// useFont returns the resource name under which the page refers to the font, and
			// drawText needs that name.
			fontName = pageGraphics.useFont(pdffont);
			
			if (wrappedLines != null && wrappedLines.size() > 0) {
				float th = wrappedLines.size() * lh;
			
				// Value 1 centres the block: with box height 100, two 15-unit lines and ascent 11,
				// y is (100 - 30) / 2 + 11 = 46. Value 4 puts the block against the bottom inset.
				if(verticalAlignment != 1){
					if(verticalAlignment == 4)
						y = (float) (oh - 2 * (getBorderWidth() + 1) - th) + ascent + descent;
				} else {
					y = (float) (oh - th) / 2 + ascent;
				}
				
				for( int i = 0; i < wrappedLines.size(); i++ ){
					String s = wrappedLines.get(i);
					float x = (getBorderWidth() + 1);				
	
					// Right alignment leaves the border plus one unit on the right, while centring
					// ignores the border. Width is measured with the Android paint, not the PDF
					// font.
					float tw = p.measureText(s);				
					if (alignment == 2)
						x = (float)(ow - getBorderWidth() - tw - 1);
					else if (alignment == 1)
						x = (float)((ow - tw) / 2);

					// The baseline y grows downward and is passed negated. For multiples of 90
					// degrees, the matrix rotates by the angle and then offsets by the graphics
					// height or the box width; any other angle leaves it as identity.
					Matrix tr = new Matrix();
					
					int rotate = getRotation();
					if(rotate % 360 == 0){
						tr.preTranslate(x, -y);
					} else if(getRotation() % 360 == 90){
						tr.preRotate(rotate);
						tr.preTranslate(x - graphics.getHeight(), -y);
					} else if(getRotation() % 360 == 180){
						tr.preRotate(rotate);
						tr.preTranslate(x - getRectangle().width(), -y + graphics.getHeight());
					} else if(getRotation() % 360 == 270){
						tr.preRotate(rotate);
						tr.preTranslate(x , getRectangle().width() - y);
					}
	
					graphics.drawText(s, getTextColor(), tr, fontName, fontSize);
					            	
					// Every line is drawn here, even one that runs past the bottom of the box.
					y += lh;
				}
			}
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * The appearance is the box drawn into page graphics over the form; the font goes into the
	 * resources of its page.
	 */
	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) throws PDFException {
		// Options are passed as null because draw never reads them.
		draw(new PageGraphics(getPage(), content, new RectF(0, 0, getRectangle().width(), getRectangle().height())), null);
	}

	/**
	 * Pushes the typeface into the paint before markDirty, so the next wrap measures with it, and
	 * then records it in DS.
	 */
	public void setFontFace(StandardFontTF font) {
		this.font = font;
		getPaint().setTypeface(this.font.getTypeface());
		markDirty();
		updateFontStyle();
	}

	public String getFontName(){
		return font.getFontName();
	}

	@Override
	protected void loadFromDictionary(PDFDictionary dict, ParseContext loader, ResourceScope scope, 
			Destinations navDestinations, float zoom) throws PDFException {
		
		// Q and Rotate are read first; a DS text-align value further down can replace Q.
		alignment = PDFNumbers.toInt(dict.getObject("Q")); //$NON-NLS-1$
		rotation = PDFNumbers.toInt(dict.getObject("Rotate")); //$NON-NLS-1$
		String intentName = null;
		if (dict.getObject("IT") != null && dict.getObject("IT") instanceof PDFName) { //$NON-NLS-1$ //$NON-NLS-2$
			intentName = ((PDFName)dict.getObject("IT")).toString(); //$NON-NLS-1$
			
			// An intent that matches FreeTextTypewriter only when case is ignored is rewritten in
			// the dictionary, so later exact comparisons, such as the typewriter check in
			// getDrawingPicture, succeed.
			if(PDFNumbers.equalsIgnoreCase("FreeTextTypewriter", intentName) && !PDFNumbers.equalsExact("FreeTextTypewriter", intentName)) { //$NON-NLS-1$ //$NON-NLS-2$
				intentName = "FreeTextTypewriter"; // store the intent with its standard capitalization
				dict.putObject("IT", new PDFName(intentName));	 //$NON-NLS-1$
			}
		}
		intent = intentName;

		// DA gives one colour, used for both border and text; a parsed size of 0 becomes 12.
		if (dict.getObject("DA") != null) { //$NON-NLS-1$
			FieldInfo fi = new FieldInfo(dict, null, loader, null);
			if (fi.isParsed()) {
				borderColor = fi.getColor();
				textColor = borderColor;
				daFontName = fi.getFontName();
				fontSize = (fi.getFontSize() == 0) ? 12 : fi.getFontSize();
			}
		}

		// DS values are applied after DA, so a DS colour replaces the DA text colour while the
		// border keeps the DA colour.
		PDFObject dsDict = dict.getObject("DS"); //$NON-NLS-1$

		if (dsDict != null && dsDict instanceof PDFString){
			String ds = ((PDFString)dsDict).getText();
			Matcher m = colorPattern.matcher(ds);
			if (m.find()) {
				// The last six characters of the match are the hex digits: color:#1E90FF gives
				// rgb(30, 144, 255).
				String hexcolor = ds.substring(m.end() - 6, m.end());
				textColor = Color.rgb(
						Integer.parseInt(hexcolor.substring(0, 2), 16),
						Integer.parseInt(hexcolor.substring(2, 4), 16),
						Integer.parseInt(hexcolor.substring(4), 16)
						);
			}

			m = fontPattern.matcher(ds);
			if (m.find()) {
				// The font value is everything after the colon within the match. Each style word
				// is stripped once, together with the character after it, so font: bold Times New
				// Roman 10pt becomes Times New Roman 10pt. That then splits at the last space into
				// Times New Roman and 10.
				int i = ds.indexOf(':', m.start());
				
				if (i > -1 && i + 1 < m.end()) {
					String fontProps = ds.substring(i + 1, m.end()).trim();
					
					Matcher italic = Pattern.compile("(italic)", Pattern.CASE_INSENSITIVE).matcher(fontProps); //$NON-NLS-1$
					
					if (italic.find () && italic.end() + 1 < fontProps.length())
						fontProps = fontProps.substring(0, italic.start()) + fontProps.substring(italic.end() + 1); //$NON-NLS-1$ //$NON-NLS-2$
					
					Matcher bold = Pattern.compile("(bold)", Pattern.CASE_INSENSITIVE).matcher(fontProps); //$NON-NLS-1$
					
					if (bold.find () && bold.end() + 1 < fontProps.length())
						fontProps = fontProps.substring(0, bold.start()) + fontProps.substring(bold.end() + 1); //$NON-NLS-1$ //$NON-NLS-2$
					
					
					i = fontProps.lastIndexOf(' ');
					if (i > 0 && i < fontProps.length() - 1){
						String fontName = fontProps.substring(0, i);
						String fontSize = fontProps.substring(i + 1).replaceAll("(pt)", ""); //$NON-NLS-1$ //$NON-NLS-2$
						
						int size;
						// A size that does not parse as an integer falls back to 12.
						try {
							size = Integer.parseInt(fontSize);
						} catch (Throwable e){
							// size stays 12 by default
							size = 12;
						}
												
						// These setters also rewrite DS and clear the wrap cache.
						this.setFont(fontName);
						setFontSize(size);
					}
				}
			}

			// Only center and right are recognised, ignoring case; any other text-align value sets
			// left alignment (0).
			m = alignPattern.matcher(ds);

			if (m.find()) {
				int i = ds.indexOf(':', m.start());
				
				if (i > -1 && i + 1 < m.end()) {
					String align = ds.substring(i + 1, m.end()).trim();
					
					if (PDFNumbers.equalsIgnoreCase(align, "center")) //$NON-NLS-1$
						alignment = 1;
					else if(PDFNumbers.equalsIgnoreCase(align, "right")) //$NON-NLS-1$
						alignment = 2;
					else 
						alignment = 0;
				}
			}
		}

		// The base class loads last, after this class has set its own fields.
		super.loadFromDictionary(dict, loader, scope, navDestinations, zoom);
	}
	
	/**
	 * Created on first use from fontSize, font and textColor, anti-aliased and with subpixel text.
	 */
	protected Paint getPaint() {
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(fontSize);			
			paint.setTypeface(font.getTypeface()) ;
			paint.setColor(textColor);
			paint.setSubpixelText(true);
		}
		
		return paint;
	}

	/**
	 * Width available for text is the box width minus one unit and the border on both sides: 100
	 * wide with border 1 gives 97. For a rotated box, the width comes from the rotated size.
	 */
	protected float getWrapWidth() {
		double w = rectangle.width();
		
		if (getRotation() != 0) // rotated
			w = Math.abs(PDFNumbers.rotateSize(-getRotation(), rectangle.width(), rectangle.height()).size.x);
			

		return (float)(w - 1 - getBorderWidth() * 2);
	}

	/**
	 * Only grows: when the line block is taller than the box, the height becomes the block height
	 * plus both borders, while width and position stay.
	 */
	public void growToFitText() {
		Paint p = getPaint();
		double w = rectangle.width();
		double h = rectangle.height();

		FontMetrics fm = p.getFontMetrics(); 
		
		float th = (Math.abs(fm.ascent) + Math.abs(fm.descent)) * getLines().size();

		if (th > getRectangle().height())
			setBounds(getRectangle().left, getRectangle().top, getRectangle().width(), th + getBorderWidth() * 2);
	}

	/**
	 * Wrapped once and cached until markDirty clears it.
	 */
	public synchronized Vector<String> getLines() {
		if (wrappedLines == null){
			wrappedLines = wrapText(getContents());
		}

		return wrappedLines;
	}

	@Override
	protected void markDirty() {
		// Any change to contents, font or size must reach here so that getLines rewraps.
		wrappedLines = null;

		super.markDirty();
	}

	public int getBorderColor() {
		return borderColor;
	}

	/**
	 * Records the box and its text once into a Picture and reuses it while picture stays set; text
	 * is drawn with the Android paint and its typeface.
	 */
	@Override
	public Picture getDrawingPicture(){
		if (picture == null){			
			picture = new Picture();
			Canvas canvas = picture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());

			float swidth = (getBorderWidth() )/ 2f;

			if (isVisible()) {
				Paint paint = new Paint ();
				paint.setColor(getColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(swidth, 
						swidth, 
						getRectangle().width() - swidth, getRectangle().height() - swidth, 
						paint);
			}
			
			if (getBorderWidth() > 0) {
				Paint paint = new Paint ();
				paint.setStrokeWidth(getBorderWidth());				
				paint.setColor(getBorderColor());
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);

				canvas.drawRect(swidth, 
						swidth, 
						getRectangle().width() - swidth, getRectangle().height() - swidth, 
						paint);				
			}

			Paint p = getPaint();

			double ow = rectangle.width();
			double oh = rectangle.height();

			FontMetrics fm = p.getFontMetrics(); 

			// The canvas is rotated by the negated angle, so the text is laid out in the unrotated
			// frame, with ow and oh taken from the rotated size.
			if (getRotation() != 0) { //add rotation to canvas
				RotatedBounds rotated = PDFNumbers.rotateRect(-getRotation(), getRectangle());				
				ow = Math.abs(rotated.size.x);
				oh = Math.abs(rotated.size.y);
				
				canvas.concat(rotated.transform);
			}

			float ascent = Math.abs(fm.ascent);
			float descent = Math.abs(fm.descent);
			float lh = ascent + descent;

			Vector<String> wrappedLines = getLines();
			
			if (wrappedLines != null && wrappedLines.size() > 0) {
				float th = wrappedLines.size() * lh;
				// Uses the same vertical placement rules as draw.
				float y = ascent + getBorderWidth() + 1;
				if(verticalAlignment == 1)
					y = (float) (oh - th) / 2 + ascent;
				else if(verticalAlignment == 4)
					y = (float) (oh - 2 * (getBorderWidth() + 1) - th) + ascent + descent;
				
				for (int i = 0; i < wrappedLines.size(); ++i) {
					String s = wrappedLines.get(i);

					// Typewriter boxes draw every line. Other boxes draw a line only while its
					// descent stays above the bottom border, and since y then stops advancing,
					// every later line is skipped too.
					boolean isTypewriter = PDFNumbers.isEmpty(getIntent()) ? false : getIntent().equals("FreeTextTypewriter"); //$NON-NLS-1$
					if ((y + descent) < getRectangle().height() - swidth || isTypewriter) {
						float x = getBorderWidth() + 1;

						float tw = p.measureText(s);
						if (alignment == 2)
							x = (float)(ow - getBorderWidth() - tw - 1);
						else if (alignment == 1) 
							x = (float)((ow - tw) / 2);
						
						canvas.drawText(s, x, y, p);

						y += lh;
					}
				}
			}
			
			picture.endRecording();
		
		} 
		
		return picture;
	}

	public Typeface getFont() {
		return font.getTypeface();
	}

	public float getFontSize() {
		return fontSize;
	}

	public String getIntent() {
		return intent;
	}

	public int getRotation() {
		return rotation;
	}

	@Override
	public String getSubtype() {
		return "FreeText"; //$NON-NLS-1$
	}

	public int getTextColor(){
		return textColor;
	}

	@Override
	public String getDefaultSubject() {
		return "Text Box"; //$NON-NLS-1$
	}

	/**
	 * Splits text on CRLF, then CR, then LF, so a CRLF pair yields one break, and then wraps each
	 * paragraph to getWrapWidth. Empty paragraphs stay as blank lines; a non-positive width or
	 * null text gives no lines.
	 */
	public Vector wrapText(String text) {
		float maxWidth = getWrapWidth();
		if (maxWidth <= 0) {
			return new Vector ();
		}

		Vector results = new Vector();

		if (text == null)
			return results;

		Vector croppedDescription = new Vector();
		croppedDescription.add(text);
		
		Vector stringAfterTokenization = splitLines( "\r\n", croppedDescription);				//$NON-NLS-1$
		stringAfterTokenization = splitLines( "\r", stringAfterTokenization);					//$NON-NLS-1$
		stringAfterTokenization = splitLines( "\n", stringAfterTokenization);					//$NON-NLS-1$

		Paint p = getPaint();

		for (int i = 0; i < stringAfterTokenization.size(); i++) {
			String text2 = (String)stringAfterTokenization.get(i);

			if (text2.length() == 0){
				results.add(text2);
				continue;
			}
			
			AttributedString attributedText = new AttributedString(text2);
			attributedText.addAttribute(TextAttribute.FONT, getFont());

			BreakIterator lineBoundary = BreakIterator.getLineInstance();
			lineBoundary.setText(attributedText.getIterator());

			char buff[] = text2.toCharArray();

			int startIndex = 0;
			while (startIndex < text2.length()) {				
				int s = startIndex;
				// breakText returns how many characters fit, and a cut that lands mid-word moves
				// back to the preceding line boundary. For hello world where 8 characters fit, the
				// cut at 8 moves back to 6, giving hello followed by a space, and then world. A
				// word wider than the width keeps its hard cut.
				startIndex += p.breakText(buff, startIndex, buff.length - startIndex , maxWidth, null);
				if (s == startIndex) // nothing fits in the width
					break;

				try {
					// Errors from the boundary lookup are logged, and the unadjusted cut is kept.
					if (startIndex < text2.length() && !lineBoundary.isBoundary(startIndex)){
						int e = lineBoundary.preceding(startIndex);
						if (e > s)
							startIndex = e;							
					}
				} catch (Throwable e) {
					ErrorLogger.log(e);
				}

				results.add(text2.substring(s, Math.min(startIndex, text2.length())));
			}			
		}

		return results;
	}

	/**
	 * The border colour is also the DA colour, so DA is rewritten.
	 */
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		markDirty();

		updateDefaultAppearance ();
	}

	@Override
	public void setBorderWidth(float width) {
		super.setBorderWidth(width);
		// BS is built from a stroke whose width is clamped at 0, and only once a dictionary
		// exists.
		if (dictionary != null)
			dictionary.putObject("BS", AppearanceUtil.toBorderStyle(GraphicsUtils.createStrokePaint (Math.max(0, width)))); //$NON-NLS-1$
	}
	@Override
	public void setContents(String content) {
		super.setContents(content);
		markDirty();
	}

	/**
	 * Maps the display family names written by updateFontStyle back to font keys; other strings
	 * are looked up as given and ignored if no font matches.
	 */
	public void setFont(String font){
		if(font.equals("Courier")) //$NON-NLS-1$
			font = "courier"; //$NON-NLS-1$
		else if(font.equals("Times New Roman")) //$NON-NLS-1$
			font = "times-roman"; //$NON-NLS-1$
		else if(font.equals("Helvetica")) //$NON-NLS-1$
			font = "helvetica"; //$NON-NLS-1$

		StandardFontTF sfont = StandardFonts.getFont(font);
		if (sfont != null)
			setFontFace(sfont);
	}

	public void setFontSize(float size){
		this.fontSize = size;
		getPaint().setTextSize(fontSize);
		markDirty();
		updateFontStyle( );
	}

	/**
	 * Besides recording IT, hides the fill and removes the border.
	 */
	public void setIntent(String intent) {
		this.intent = intent;

		if (dictionary != null&& intent != null)
			dictionary.putObject("IT", new PDFName(intent)); //$NON-NLS-1$

		setBorderWidth(0);
		setVisible(false);
	}

	@Override
	public void setRectangle(RectF rectangle) {
		super.setRectangle(rectangle);
	}

	/**
	 * A zero rotation removes Rotate rather than storing 0.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
		if (rotation != 0) {
			dictionary.putObject("Rotate", new PDFInteger(rotation)); //$NON-NLS-1$
		} else {
			dictionary.removeObject("Rotate"); //$NON-NLS-1$
		}

	}
	
	/**
	 * Updates the paint and writes a color property into DS; DA is left alone because it carries
	 * the border colour.
	 */
	public void setTextColor(int color){
		this.textColor = color;
		getPaint().setColor(color);
		markDirty();
		updateDefaultStyle ("color:" + toHexColor(color), colorPattern); //$NON-NLS-1$

	}
}
