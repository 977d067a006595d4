/*
 * Row renderer that shrinks 16-bit samples to 8 bits in place and forwards the rows, taking its
 * colour model from the next renderer.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorModel;
import com.solvalio.android.pdfViewer.images.decoders.RowRenderer;

public class ScaleDownFilter implements RowRenderer {
	private RowRenderer next;
	
	public ScaleDownFilter(RowRenderer next) {
		this.next=next;
	}
	
	@Override
	public ColorModel getColorModel() {
		return next.getColorModel();
	}

	@Override
	public void drawRows(int y, int[][] rows, Canvas canvas, Paint paint, ColorModel cs) {
		// reduce 16-bit samples to 8-bit
		for (int i=0;i<rows.length;i++) {
			for (int j=0;j<rows[i].length;j++) {
				// Integer division keeps the high byte, so 65535 becomes 255 and 300 becomes 1.
				rows[i][j]/=256;
			}
		}
		next.drawRows(y, rows, canvas, paint, cs);
	}
}
