/*
 * Receives decoded sample rows starting at row y, with a row-info array.
 */
package com.solvalio.android.pdfViewer.images;

public interface RowSink {
	void putRow(int y, int[][] rows, int[] rowInfo);
}
