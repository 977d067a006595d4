package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Wrapper to hold the crop offset of the current page box
 * together with the page that it came from.
 */
public class CropOffset {

	/**
	 * Wrap a page with the pdf box dimensions
	 * @param page contains the crop box dimensions
	 * @param boxDimensions array with pdf box dimensions
	 */
	public CropOffset(PDFPage page, double[] boxDimensions) {
		boxValues = boxDimensions;
		this.page = page;
	}

	/**
	 * This is the left offset
	 */
	public double getBoxLeft() {
		//don't need page rotation
		return boxValues[0];
	}

	/**
	 * Gets right offset
	 */
	public int getBoxRight() {
		return (int) boxValues[1];
	}

	/**
	 * Gets bottom offset
	 */
	public double getBoxBottom() {
		return boxValues[3];
	}

	/**
	 * Gets the offset relative to the crop box, taking the page rotation into account
	 */
	public int getRotatedOffset() {
		double offset;
		double boxVal = 0;

		if (getBoxLeft() == 0) {
			boxVal = boxValues[2];
		} else {
			boxVal = boxValues[1];
		}

		int pageRotation = page.getPageRotation();

		//take rotation to 0 <= r
		while (pageRotation < 0) {
			pageRotation += 360;
		}

		if (pageRotation % (360) == 0) {
			offset = (page.getCropBox().bottom - boxVal);
		} else if (pageRotation % 270 == 0) {
			offset = (page.getCropBox().right - boxVal);
		} else if (pageRotation % 180 == 0) {
			offset = (boxVal - page.getCropBox().top);
		} else if (pageRotation % 90 == 0) {
			offset = (boxVal - page.getCropBox().left);

		} else {    //other rotations have no offset
			offset = 0;
		}

		return (int) offset;
	}

	/**
	 * Get the page that this crop offset resides on
	 */
	public PDFPage getPage() {
		return page;
	}

	/**
	 * list of pdf box values
	 */
	private double[] boxValues;

    /**
     * current page that has these offsets
     */
    private PDFPage page;
}
