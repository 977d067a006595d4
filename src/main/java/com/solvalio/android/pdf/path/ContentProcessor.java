/*
 * Stand-in for the PDF library's content-stream interpreter, which isn't in the tree: PDFBox's
 * content-stream parser reads the tokens, its fonts give the glyph outlines and its colour spaces
 * the colours.
 */
package com.solvalio.android.pdf.path;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.core.ContentReader;
import com.solvalio.android.pdf.d.Operator;
import com.solvalio.android.pdf.g.ImageData;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.content.ContentState;
import com.solvalio.android.pdfViewer.content.FontSet;
import com.solvalio.android.pdfViewer.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.FormXObject;
import com.solvalio.android.pdfViewer.content.OptionalContentVisibility;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.g.ClipPath;
import com.solvalio.android.pdfViewer.images.ImageOptions;
import com.solvalio.android.pdfViewer.images.Jpeg2000Image;
import com.solvalio.android.pdfViewer.images.RenderableImage;
import com.solvalio.android.pdfViewer.images.SampledImage;
import com.solvalio.android.util.GraphicsUtils;

/**
 * The operator loop of content streams: it keeps the operand stack and the graphics state (q, Q,
 * cm, colours, line style, text state and text objects), and hands each path, painting, text,
 * XObject and marked-content operator to the hook that a renderer overrides.
 */
public abstract class ContentProcessor {
	/**
	 * Ends a path without painting it, as a hidden path ends.
	 */
	private static final Operator NO_PAINT = new Operator("n");

	public ContentState state;
	/**
	 * The optional content of the marked content being read, null outside any.
	 */
	public OptionalContentVisibility visibility;
	public ResourceScope resources;
	public FontSet fonts;
	private final Stack operands = new Stack();
	private final Stack<ContentState> savedStates = new Stack<>();
	private final Stack<OptionalContentVisibility> markedContent = new Stack<>();

	protected ContentProcessor(ResourceScope resources, ContentState state) {
		this.resources = resources;
		this.state = state;
	}

	protected abstract void concatMatrix(Matrix m);

	protected abstract void constructPath(Operator op, Stack operands) throws PDFException;

	protected abstract void endPath(Operator op, Stack operands) throws PDFException;

	protected abstract void markContent(String tag);

	protected abstract void showTextArray(PDFArray array) throws PDFException;

	protected abstract void showChars(char[] chars);

	protected abstract void processForm(FormXObject form) throws PDFException;

	protected abstract void drawImage(RenderableImage image);

	protected abstract void clipPath(ClipPath geometry);

	protected abstract void flushClip();

	protected abstract void reset();

	/**
	 * Starts a text object.
	 */
	protected void setResources(ImageData text) {
		state.setActiveObject(text);
	}

	/**
	 * Ends the text object, if any, and applies what it left to clip.
	 */
	protected void finish() {
		state.setActiveObject(null);
		flush();
	}

	protected void flush() {
		flushClip();
	}

	/**
	 * Draws a whole content stream (a page's).
	 */
	public void processStream(ContentReader stream) throws PDFException {
		reset();
		parseContent(stream, false);
		finish();
	}

	/**
	 * Runs the operators of the content.
	 *
	 * @param clip whether the content is a transparency group; it is drawn as other content is (no
	 *            blending is done here)
	 */
	protected void parseContent(ContentReader stream, boolean clip) throws PDFException {
		for (Object token : stream.getTokens()) {
			if (token instanceof COSBase) {
				operands.push(PDFObject.wrap((COSBase) token));
			} else {
				operator((org.apache.pdfbox.contentstream.operator.Operator) token);
				operands.clear();
			}
		}
	}

	private void operator(org.apache.pdfbox.contentstream.operator.Operator token) throws PDFException {
		Operator op = new Operator(token.getName());
		boolean hidden = visibility != null && !visibility.isVisible();
		ImageData text = state.getActiveObject();
		switch (op.getName()) {
		case "q":
			savedStates.push(state);
			state = state.copy();
			state.target.save();
			break;
		case "Q":
			state = savedStates.pop();
			state.target.restore();
			break;
		case "cm":
			concatMatrix(popMatrix());
			break;
		case "m": case "l": case "c": case "v": case "y": case "h": case "re": case "W": case "W*":
			constructPath(op, operands);
			break;
		case "S": case "s": case "f": case "F": case "f*": case "B": case "B*": case "b": case "b*": case "n":
			endPath(hidden ? NO_PAINT : op, operands);
			flush();
			break;
		case "g": case "rg": case "k":
			state.fillSpace = deviceSpace(operands.size());
			setColor(state.fillSpace, state.getFillPaint());
			break;
		case "G": case "RG": case "K":
			state.strokeSpace = deviceSpace(operands.size());
			setColor(state.strokeSpace, state.getStrokePaint());
			break;
		case "cs":
			state.fillSpace = ColorSpace.create((PDFObject) operands.pop(), resources);
			state.getFillPaint().setColor(state.fillSpace.toColor(state.fillSpace.getInitialColor()));
			break;
		case "CS":
			state.strokeSpace = ColorSpace.create((PDFObject) operands.pop(), resources);
			state.getStrokePaint().setColor(state.strokeSpace.toColor(state.strokeSpace.getInitialColor()));
			break;
		case "sc": case "scn":
			setColor(state.fillSpace, state.getFillPaint());
			break;
		case "SC": case "SCN":
			setColor(state.strokeSpace, state.getStrokePaint());
			break;
		case "w":
			state.getStrokePaint().setStrokeWidth(popFloat());
			break;
		case "J":
			state.getStrokePaint().setStrokeCap(Paint.Cap.values()[(int) popFloat()]);
			break;
		case "j":
			state.getStrokePaint().setStrokeJoin(new Paint.Join[] { Paint.Join.MITER, Paint.Join.ROUND, Paint.Join.BEVEL }[(int) popFloat()]);
			break;
		case "M":
			state.getStrokePaint().setStrokeMiter(popFloat());
			break;
		case "d":
			float phase = popFloat();
			PDFArray dashes = (PDFArray) operands.pop();
			state.getStrokePaint().setPathEffect(dashes.size() == 0 ? null : new DashPathEffect(GraphicsUtils.readValues(dashes), phase));
			break;
		case "BT":
			setResources(new ImageData());
			break;
		case "ET":
			finish();
			break;
		case "Tf":
			state.fontSize = popFloat();
			state.font = fonts.getFont((PDFDictionary) resources.get("Font", ((PDFName) operands.pop()).getName()));
			break;
		case "Tc":
			state.charSpacing = popFloat();
			break;
		case "Tw":
			state.wordSpacing = popFloat();
			break;
		case "Tz":
			state.horizontalScale = popFloat();
			break;
		case "TL":
			state.leading = popFloat();
			break;
		case "Ts":
			state.rise = popFloat();
			break;
		case "Tr":
			state.renderMode = (int) popFloat();
			break;
		case "Td": case "TD":
			float ty = popFloat();
			float tx = popFloat();
			if (op.matches("TD")) {
				state.leading = -ty;
			}
			moveLine(text, tx, ty);
			break;
		case "Tm":
			text.lineMatrix.set(popMatrix());
			text.textMatrix.set(text.lineMatrix);
			break;
		case "T*":
			moveLine(text, 0, -state.leading);
			break;
		case "Tj":
			showChars(chars((PDFString) operands.pop()));
			break;
		case "'":
			moveLine(text, 0, -state.leading);
			showChars(chars((PDFString) operands.pop()));
			break;
		case "\"":
			PDFString string = (PDFString) operands.pop();
			state.charSpacing = popFloat();
			state.wordSpacing = popFloat();
			moveLine(text, 0, -state.leading);
			showChars(chars(string));
			break;
		case "TJ":
			showTextArray((PDFArray) operands.pop());
			break;
		case "Do":
			drawXObject(((PDFName) operands.pop()).getName());
			break;
		case "BI":
			drawImage(createImage(inlineImage(token)));
			break;
		case "BMC": case "BDC":
			PDFObject properties = op.matches("BDC") ? (PDFObject) operands.pop() : null;
			String tag = ((PDFName) operands.pop()).getName();
			markedContent.push(visibility);
			if (tag.equals("OC") && !hidden) {
				if (properties instanceof PDFName) {
					properties = resources.get("Properties", ((PDFName) properties).getName());
				}
				visibility = new OptionalContentVisibility((PDFDictionary) properties, fonts.getOptionalContent());
			}
			markContent(tag);
			break;
		case "EMC":
			visibility = markedContent.pop();
			break;
		default:
			// other operators (ExtGState, shadings, Type 3 glyph metrics, compatibility) are not drawn
		}
	}

	/**
	 * Draws the XObject under the name: a form, with the graphics state saved around it, or an
	 * image.
	 */
	private void drawXObject(String name) throws PDFException {
		PDFStream xobject = (PDFStream) resources.get("XObject", name);
		if (((PDFName) xobject.get("Subtype")).matches("Form")) {
			ContentState outer = state;
			state = state.copy();
			processForm(new FormBuilder().build(xobject, fonts, resources, null));
			state = outer;
			return;
		}
		drawImage(createImage(xobject));
	}

	/**
	 * The image to draw for an image stream: JPEG 2000 data (the last filter JPXDecode) or samples.
	 */
	private RenderableImage createImage(PDFStream xobject) throws PDFException {
		ImageOptions options = new ImageOptions(PDFNumbers.toBoolean(xobject.get("ImageMask"), false));
		ColorSpace cs = ColorSpace.create(xobject.get("ColorSpace"), resources);
		PDFObject filter = xobject.get("Filter");
		if (filter instanceof PDFArray) {
			filter = ((PDFArray) filter).get(((PDFArray) filter).size() - 1);
		}
		RenderableImage image = filter instanceof PDFName && ((PDFName) filter).matches("JPXDecode")
				? new Jpeg2000Image(xobject, cs, options) : new SampledImage(xobject, cs, options);
		PDFDictionary oc = (PDFDictionary) xobject.get("OC");
		if (oc != null) {
			image.setRenderCheck(new OptionalContentVisibility(oc, fonts.getOptionalContent()));
		}
		return image;
	}

	/**
	 * The inline image as an image stream of its decoded samples, its keys spelt out.
	 */
	private PDFStream inlineImage(org.apache.pdfbox.contentstream.operator.Operator token) throws PDFException {
		try {
			PDInlineImage inline = new PDInlineImage(token.getImageParameters(), token.getImageData(),
					new PDResources((COSDictionary) resources.derive(null, false).getCOSObject()));
			COSStream stream = new COSStream();
			stream.setInt(COSName.WIDTH, inline.getWidth());
			stream.setInt(COSName.HEIGHT, inline.getHeight());
			stream.setInt(COSName.BITS_PER_COMPONENT, inline.getBitsPerComponent());
			stream.setItem(COSName.DECODE, inline.getDecode());
			stream.setBoolean(COSName.IMAGE_MASK, inline.isStencil());
			stream.setItem(COSName.COLORSPACE, inline.getColorSpace().getCOSObject());
			try (InputStream in = inline.createInputStream(); OutputStream out = stream.createOutputStream()) {
				in.transferTo(out);
			}
			return (PDFStream) PDFObject.wrap(stream);
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	/**
	 * Shows the string's glyphs, each code's outline from the font, at the text matrix, and moves the
	 * text matrix past each.
	 */
	protected void drawChars(char[] chars, ImageData text) {
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		PDFont font = state.font;
		float scale = state.horizontalScale / 100;
		Matrix textSpace = new Matrix();
		textSpace.setValues(GraphicsUtils.toMatrixArray(state.fontSize * scale, 0, 0, state.fontSize, 0, state.rise));
		boolean shown = visibility == null || visibility.isVisible();
		try {
			InputStream in = new ByteArrayInputStream(bytes);
			while (in.available() > 0) {
				int before = in.available();
				int code = font.readCode(in);
				if (shown && font instanceof PDVectorFont) {
					Path glyph = toPath(((PDVectorFont) font).getNormalizedPath(code));
					Matrix m = toMatrix(font.getFontMatrix());
					m.postConcat(textSpace);
					m.postConcat(text.textMatrix);
					glyph.transform(m);
					paintGlyph(glyph);
				}
				float advance = font.getDisplacement(code).getX() * state.fontSize + state.charSpacing;
				if (code == 32 && before - in.available() == 1) {
					advance += state.wordSpacing;
				}
				text.textMatrix.preTranslate(advance * scale, 0);
			}
		} catch (IOException e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Shows the strings of a TJ array; each number moves the next glyph back by thousandths of the
	 * font size.
	 */
	protected void drawTextArray(PDFArray array, ImageData text) throws PDFException {
		for (int i = 0; i < array.size(); i++) {
			PDFObject item = array.get(i);
			if (item instanceof PDFString) {
				drawChars(chars((PDFString) item), text);
			} else {
				text.textMatrix.preTranslate(-PDFNumbers.toFloat(item) / 1000 * state.fontSize * state.horizontalScale / 100, 0);
			}
		}
	}

	/**
	 * Fills, strokes and adds to the clip as the text rendering mode says (0 fill, 1 stroke, 2 both,
	 * 3 neither; 4 to 7 the same and clip).
	 */
	private void paintGlyph(Path glyph) {
		int mode = state.renderMode % 4;
		if (mode == 0 || mode == 2) {
			state.getFillPainter().paint(glyph, state.target, state.ctm, state.getFillPaint());
		}
		if (mode == 1 || mode == 2) {
			state.getStrokePainter().paint(glyph, state.target, state.ctm, state.getStrokePaint());
		}
		if (state.renderMode >= 4) {
			state.addClipPath(glyph);
		}
	}

	private void moveLine(ImageData text, float tx, float ty) {
		text.lineMatrix.preTranslate(tx, ty);
		text.textMatrix.set(text.lineMatrix);
	}

	/**
	 * The colour of the operands, as many as the space has components, in the paint.
	 */
	private void setColor(ColorSpace space, Paint paint) {
		float[] components = new float[space.getNumComponents()];
		for (int i = components.length - 1; i >= 0; i--) {
			components[i] = popFloat();
		}
		paint.setColor(space.toColor(components));
	}

	private static ColorSpace deviceSpace(int components) {
		return components == 1 ? ColorSpace.GRAY : components == 3 ? ColorSpace.RGB : ColorSpace.CMYK;
	}

	private float popFloat() {
		return PDFNumbers.toFloat(operands.pop());
	}

	/**
	 * The matrix of the six operands a b c d e f.
	 */
	private Matrix popMatrix() {
		float f = popFloat(), e = popFloat(), d = popFloat(), c = popFloat(), b = popFloat(), a = popFloat();
		Matrix m = new Matrix();
		m.setValues(GraphicsUtils.toMatrixArray(a, b, c, d, e, f));
		return m;
	}

	private static Matrix toMatrix(org.apache.pdfbox.util.Matrix m) {
		Matrix matrix = new Matrix();
		matrix.setValues(GraphicsUtils.toMatrixArray(m.getScaleX(), m.getShearY(), m.getShearX(), m.getScaleY(), m.getTranslateX(), m.getTranslateY()));
		return matrix;
	}

	/**
	 * The string's bytes, one a char.
	 */
	private static char[] chars(PDFString string) {
		byte[] bytes = ((org.apache.pdfbox.cos.COSString) string.getCOSObject()).getBytes();
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xff);
		}
		return chars;
	}

	private static Path toPath(GeneralPath shape) {
		Path path = new Path();
		float[] c = new float[6];
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				path.moveTo(c[0], c[1]);
				break;
			case PathIterator.SEG_LINETO:
				path.lineTo(c[0], c[1]);
				break;
			case PathIterator.SEG_QUADTO:
				path.quadTo(c[0], c[1], c[2], c[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				path.cubicTo(c[0], c[1], c[2], c[3], c[4], c[5]);
				break;
			default:
				path.close();
			}
		}
		path.setFillType(shape.getWindingRule() == PathIterator.WIND_EVEN_ODD ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
		return path;
	}
}
