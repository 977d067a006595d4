/*
 * Base for readers that turn packed image bytes into per-channel integer samples and feed them row
 * by row to a RowRenderer. drawTo sizes one packed row, skips rows above the canvas clip, then
 * reads each clipped row, lets the subclass's decodeRow unpack it and hands the shared sample
 * arrays to the renderer.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ImageReader
{
	protected DataInputStream stream;
	protected int width, height, bitsPerComponent, channels;
	/**
	 * Set only by the PDFStream constructor, so drawTo closes streams it opened itself and leaves
	 * caller-supplied ones open.
	 */
	private boolean ownsStream;

	public ImageReader(PDFStream str, int channels) throws PDFException
	{
		stream = new DataInputStream(str.getInputStream());
		ownsStream = true;
		width = PDFNumbers.toInt(str.get("Width")); //$NON-NLS-1$
		height = PDFNumbers.toInt(str.get("Height")); //$NON-NLS-1$
		bitsPerComponent = PDFNumbers.toInt(str.get("BitsPerComponent")); //$NON-NLS-1$
		this.channels=channels;
	}
	
	public ImageReader(DataInputStream ds, int width, int height, int bitsPerComponent, int channels)
	{
		this.stream=ds;
		this.width=width;
		this.height=height;
		this.bitsPerComponent=bitsPerComponent;
		this.channels=channels;
	}

	/**
	 * @return Returns the bitsPerComponent.
	 */
	public int getBitsPerComponent()
	{
		return bitsPerComponent;
	}

	protected Rect clipToImage(Canvas c) {
		Rect tClip=c.getClipBounds();
		tClip.top--;
		tClip.top=(tClip.top<0 ? 0 : tClip.top);
		tClip.bottom++;
		tClip.bottom=(tClip.bottom>height ? height : tClip.bottom);
		tClip.left--;
		tClip.left=(tClip.left<0 ? 0 : tClip.left);
		tClip.right++;
		tClip.right=(tClip.right>width ? width : tClip.right);
		
		return tClip;
	}
	
	public final void drawTo(RowRenderer renderer, Canvas c, Paint paint) {
		try {
			
			// Bytes in one packed row, rounded up: width 10, 3 channels, 4 bits gives 30 / 2 = 15;
			// width 5, 1 channel, 1 bit gives ceil(0.625) = 1.
			byte[] rowData=new byte[(int)Math.ceil(width*channels/(8.0f/bitsPerComponent))];
			int[][] samples=new int[channels][];
			for (int j=0;j<channels;j++) samples[j]=new int[width];
			
			Rect clip=clipToImage(c);
			if (clip.top>0) {
				// Rows start on byte boundaries, so rows above the clip are skipped as whole rows.
				stream.skip((long)clip.top*rowData.length);
			}
			com.solvalio.android.pdfViewer.colorspace.ColorModel colorModel=renderer.getColorModel();
			for (int i=clip.top;i<clip.bottom;i++) {
				stream.readFully(rowData);
				decodeRow(rowData,samples, clip.left, clip.right);
				// The same sample arrays are reused for every row, so a renderer must finish with
				// them before returning.
				renderer.drawRows(i, samples, c, paint, colorModel);
			}
		} catch (IOException e) {
			ErrorLogger.log(e);
		} finally {
			if (ownsStream) {
				try {
					stream.close();
				} catch (IOException e) {
					ErrorLogger.log(e);
				}
			}
		}
	}
	
	protected abstract void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth);
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
}
