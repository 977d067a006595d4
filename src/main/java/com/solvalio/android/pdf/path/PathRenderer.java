/*
 * Turns PDF path-construction and path-painting operators into Android Path objects and paints or
 * clips them on a DrawTarget. constructPath adds segments to currentPath and tracks the current
 * point and subpath start. endPath then applies any clip that W or W* recorded in the shared
 * state.pendingClip, paints through applyPaintOperator with the state's stroke and fill painters,
 * and drops the path. Each matrix change goes to both the canvas and state.ctm, so the painters
 * and the canvas use the same transform. Forms and images are drawn only when their own visibility
 * and the processor's visibility both allow it.
 */
package com.solvalio.android.pdf.path;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.core.ContentReader;
import com.solvalio.android.pdf.d.Operator;
import com.solvalio.android.pdf.g.ImageData;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfViewer.content.ContentState;
import com.solvalio.android.pdfViewer.content.FormXObject;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.g.ClipPath;
import com.solvalio.android.pdfViewer.images.RenderableImage;

import java.util.Stack;

/**
 * Content processor that builds paths from PDF graphics operators and
 * paints them onto a draw target, tracking the clip paths that are set.
 */
public class PathRenderer extends ContentProcessor {
    /**
     * Public; text drawing reads its resources field.
     */
    public DrawTarget canvas;
    private Path currentPath;
    /**
     * Copy of the most recent path used as a clip, handed to drawClipped by clipPath; null until a
     * path ends after W or W*.
     */
    private Path savedClip;
    /**
     * Needed by the v operator, which uses it as the first control point.
     */
    private PointF currentPoint;
    /**
     * Restored into currentPoint when h closes a subpath.
     */
    private PointF subpathStart;

    public PathRenderer(ResourceScope resources, ContentState state, DrawTarget canvas) {
        super(resources, state);
        this.canvas = canvas;
    }

    @Override protected void finish() {
        // The active object is checked before and after super.finish(), so canvas resources are
        // reset only when it was set on entry and is gone afterwards.
        boolean unwindActiveGeometry = state.getActiveObject() != null;
        super.finish();

        if(unwindActiveGeometry && state.getActiveObject() == null) {
            canvas.setResources((ImageData) null,null);
        }

        canvas.finishContent();
    }

    @Override protected void concatMatrix(Matrix m) {
        canvas.concatMatrix(m);
        // Uses preConcat, so m is applied ahead of the existing CTM, as the cm operator requires.
        state.ctm.preConcat(m);
    }

    protected void applyPaintOperator(Path p, Operator op) throws PDFException {
        // Only s, F, f, f*, b and b* close the path; S, B and B* paint it open.
        if(op.matches("s") || op.matches("F") || op.matches("f") || op.matches("f*") || op.matches("b") || op.matches("b*")) {
            p.close();
        }

        // S, s and n leave the path's fill type unchanged.
        if(op.matches("f*") || op.matches("b*") || op.matches("B*")) {
            p.setFillType(Path.FillType.EVEN_ODD);
        } else if(op.matches("F") || op.matches("f") || op.matches("B") || op.matches("b")) {
            p.setFillType(Path.FillType.WINDING);
        }

        if(op.matches("S") || op.matches("s")) {
            state.getStrokePainter().paint(p, canvas, state.ctm, state.getStrokePaint());
        } else if(op.matches("f") || op.matches("F") || op.matches("f*")) {
            state.getFillPainter().paint(p, canvas, state.ctm, state.getFillPaint());
        } else if(op.matches("B*") || op.matches("b*") || op.matches("B") || op.matches("b")) {
            // fill, then stroke
            state.getFillPainter().paint(p, canvas, state.ctm, state.getFillPaint());
            state.getStrokePainter().paint(p, canvas, state.ctm, state.getStrokePaint());
        } else if(op.matches("n")) {
            // --- no action.
        } else {
            // Reached for any operator not listed above; endPath calls this for every ending
            // operator except n.
            throw new PDFException("Unrecognized path command: " + op.getName());
        }
    }

    @Override protected void constructPath(Operator op, Stack operands) throws PDFException {
        // The path is created lazily on the first construction operator, and any clip request left
        // from earlier is dropped at that point.
        if(currentPath == null) {
            if (op.matches("h")) {
                // a close with no open path is ignored
                return;
            }

            currentPath = new Path();
            currentPoint = new PointF(0, 0);
            subpathStart = new PointF(0, 0);

            state.pendingClip = null;
        }

        if(op.matches("m")) {
            // The stack top holds the last operand, so y is popped before x; for "10 20 m", the
            // first pop gives y = 20.
            float y = PDFNumbers.toFloat(operands.pop());
            float x = PDFNumbers.toFloat(operands.pop());

            currentPath.moveTo(x, y);
            currentPoint.set(x, y);
            subpathStart.set(x, y);

        } else if(op.matches("l")) {
            float y = PDFNumbers.toFloat(operands.pop());
            float x = PDFNumbers.toFloat(operands.pop());

            currentPath.lineTo(x, y);

            currentPoint.set(x, y);

        } else if(op.matches("c")) {
            float y3 = PDFNumbers.toFloat(operands.pop());
            float x3 = PDFNumbers.toFloat(operands.pop());
            float y2 = PDFNumbers.toFloat(operands.pop());
            float x2 = PDFNumbers.toFloat(operands.pop());
            float y1 = PDFNumbers.toFloat(operands.pop());
            float x1 = PDFNumbers.toFloat(operands.pop());

            currentPath.cubicTo(x1, y1, x2, y2, x3, y3);

            currentPoint.set(x3, y3);

        } else if(op.matches("v")) {
            float y3 = PDFNumbers.toFloat(operands.pop());
            float x3 = PDFNumbers.toFloat(operands.pop());
            float y2 = PDFNumbers.toFloat(operands.pop());
            float x2 = PDFNumbers.toFloat(operands.pop());
            float x1 = currentPoint.x;
            float y1 = currentPoint.y;

            currentPath.cubicTo(x1, y1, x2, y2, x3, y3);

            currentPoint.set(x3, y3);

        } else if(op.matches("y")) {
            float y3 = PDFNumbers.toFloat(operands.pop());
            float x3 = PDFNumbers.toFloat(operands.pop());
            float y1 = PDFNumbers.toFloat(operands.pop());
            float x1 = PDFNumbers.toFloat(operands.pop());

            // The y operator reuses the end point as the second control point.
            currentPath.cubicTo(x1, y1, x3, y3, x3, y3);

            currentPoint.set(x3, y3);

        } else if(op.matches("h")) {
            currentPath.close();
            // After h the current point returns to the subpath start, so a following v curve
            // starts from there.
            currentPoint.set(subpathStart);

        } else if(op.matches("re")) {
            float height = PDFNumbers.toFloat(operands.pop());
            float width = PDFNumbers.toFloat(operands.pop());
            float y = PDFNumbers.toFloat(operands.pop());
            float x = PDFNumbers.toFloat(operands.pop());

            // For "0 0 5 10 re" the corners are (0,0), (5,0), (5,10) and (0,10), then the subpath
            // is closed and the current point becomes (0,0).
            currentPath.moveTo(x, y);
            currentPath.lineTo(x + width, y);
            currentPath.lineTo(x + width, y + height);
            currentPath.lineTo(x, y + height);
            currentPath.close();

            currentPoint.set(x, y);
            subpathStart.set(x, y);

        } else if(op.matches("W") || op.matches("W*")) {
            // W only records the request; the clip itself is applied in endPath when the path is
            // ended.
            state.pendingClip = op.getName();
        } else {
            throw new PDFException("Unrecognized path command: " + op.getName());
        }
    }

    @Override protected void markContent(String tag) {

    }

    @Override protected void setResources(ImageData resources) {
        super.setResources(resources);
        canvas.setResources(resources, state.ctm);
    }

    @Override protected void showTextArray(PDFArray array) throws PDFException {
        drawTextArray(array, canvas.resources);
    }

    @Override protected void processForm(FormXObject form) throws PDFException {
        boolean visible = form.isVisible();
        // A hidden form stays hidden even when the processor-wide visibility is on.
        if(visibility != null) {
            visible &= visibility.isVisible();
        }

        if(visible) {
            // Pending drawing is flushed before the form paints into this processor, and finish()
            // runs afterwards.
            flush();
            form.paintInto(this);
            finish();
        }
    }

    @Override protected void endPath(Operator op, Stack operands) throws PDFException {
        if(currentPath == null) {
            return;
        }

        String clip = state.pendingClip;
        // The request is cleared as soon as it is read, so it applies to this one path only.
        state.pendingClip = null;

        if(clip != null) {
            if("W".equals(clip)) {
                currentPath.setFillType(Path.FillType.WINDING);
            } else {
                currentPath.setFillType(Path.FillType.EVEN_ODD);
            }

            // The clip is set before painting, so the path's own paint is clipped by it as well.
            canvas.clip(currentPath);
            // A copy is kept because currentPath is set to null below.
            savedClip = new Path(currentPath);
        }

        if(!op.matches("n")) {
            applyPaintOperator(currentPath, op);
        }

        // The next construction operator then starts a new path.
        currentPath = null;
    }

    @Override protected void clipPath(ClipPath geometry) {
        canvas.drawClipped(savedClip, geometry, state.ctm, state.getFillPaint());
    }

    @Override protected void flushClip() {
        if(state.getClipPath() != null) {
            RectF r = new RectF();
            state.getClipPath().computeBounds(r, false);
            // The state's clip is applied to the canvas once and then cleared, so a later
            // flushClip call does nothing until a new clip is set.
            canvas.clip(state.getClipPath())    ;
            
            state.clearClipPath();

        }
    }

    @Override protected void flush() {
        // The superclass flush runs first and the canvas flush after it.
        super.flush();
        canvas.flush();
    }

    @Override protected void reset() {
        
    }

    @Override protected void drawImage(RenderableImage image) {
        boolean visible = image.isVisible();
        if(visibility != null) {
            visible &= visibility.isVisible();
        }

        if(visible) {
            canvas.drawImage(image, state.getFillPaint());    
        }
    }

    @Override protected void showChars(char[] tokens) {
        drawChars(tokens, canvas.resources);
    }

    public void processContent(ContentReader stream, boolean clip) throws PDFException {
        super.parseContent(stream, clip);
    }

    @Override public void processStream(ContentReader set) throws PDFException {
        super.processStream(set);
    }
}
