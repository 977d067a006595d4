/*
 * Maps a highlight annotation to and from a highlight XML element through Simple XML, adding an
 * id, a colour and a size to the position and page fields it inherits from Annotation. The colour
 * is kept as both a name and a hex code, and setColor derives the code from the name. Edit mode
 * and pending id carry no XML annotation, so they exist only in memory while the highlight is
 * being changed. getRectF and setRectF convert between the stored x, y, width and height and an
 * Android RectF, and HighlightList wraps a list of highlight elements.
 */
package com.melvivik.android.etext.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "highlight")
public class Highlight extends Annotation {
	
	public static final int COLOR_BLUE = 0;
	
	public static final String COLOR_NAME_BLUE = "Blue";
	public static final String COLOR_NAME_GREEN = "Green";
	public static final String COLOR_NAME_MAGENTA = "Magenta";
	public static final String COLOR_NAME_RED = "Red";
	public static final String COLOR_NAME_YELLOW = "Yellow";
	
	public static final String COLOR_CODE_BLUE = "32CCFF";
	public static final String COLOR_CODE_GREEN = "66CC33";
	public static final String COLOR_CODE_MAGENTA = "CC3398";
	public static final String COLOR_CODE_RED = "FF9932";
	public static final String COLOR_CODE_YELLOW = "FFFF00";
	
	/**
	 * Attributes without required = false are mandatory to Simple XML, so a highlight element
	 * lacking any of these five fails to deserialize.
	 */
	@Attribute(name = "highlightid")
	private long highlightId;
	
	@Attribute(name = "colorcode")
	private String colorCode;
	
	@Attribute(name = "colorname")
	private String colorName;
	
	@Attribute(name = "width")
	private float width;
	
	@Attribute(name = "height")
	private float height;
	
	public static final int EDIT_MODE_NONE = 0;
    public static final int EDIT_MODE_RESIZE = 1;
    public static final int EDIT_MODE_MOVE = 2;
    public static final int EDIT_MODE_DELETE = 3;
    
    /**
     * Holds one of the EDIT_MODE constants; EDIT_MODE_NONE, which is also the int default 0, means
     * the highlight is not being edited, and isEditing tests exactly that.
     */
    private int editMode;
    
    /**
     * Zero means no pending id; resetPendingId returns the highlight to that state.
     */
    private long pendingId;
	
	public Highlight() {
	    
	}
	
	public long getHighlightId() {
		return highlightId;
	}
	
	public void setHighlightId(long highlightId) {
		this.highlightId = highlightId;
	}
	
	public long getPendingId() {
        return pendingId;
    }
    
    public void setPendingId(long pendingId) {
        this.pendingId = pendingId;
    }
    
    public void resetPendingId() {
        this.pendingId = 0;
    }
	
	public float getWidth() {
		return width;
	}
	
	public void setWidth(float width) {
		this.width = width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public void setHeight(float height) {
		this.height = height;
	}
	
	/**
	 * Stores the given name as is, then matches it case-insensitively against the five colour
	 * names: "green" keeps colorName "green" and sets the code to 66CC33. An unknown name leaves
	 * the previous colour code in place, and a null name throws at equalsIgnoreCase after
	 * colorName has already been set to null.
	 */
	public void setColor(String color) {
		setColorName(color);
		
		if(color.equalsIgnoreCase(COLOR_NAME_BLUE)) {
			setColorCode(COLOR_CODE_BLUE);
		} else if(color.equalsIgnoreCase(COLOR_NAME_GREEN)) {
			setColorCode(COLOR_CODE_GREEN);
		} else if(color.equalsIgnoreCase(COLOR_NAME_MAGENTA)) {
			setColorCode(COLOR_CODE_MAGENTA);
		} else if(color.equalsIgnoreCase(COLOR_NAME_RED)) {
			setColorCode(COLOR_CODE_RED);
		} else if(color.equalsIgnoreCase(COLOR_NAME_YELLOW)) {
			setColorCode(COLOR_CODE_YELLOW);
		}
	}

	public String getColorName() {
		return colorName;
	}

	public void setColorName(String colorName) {
		this.colorName = colorName;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}
	
	public boolean isEditing() {
        return editMode != EDIT_MODE_NONE;
    }
    
    public int getEditMode() {
        return editMode;
    }
    
    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }
    
    /**
     * Builds the rectangle from the stored origin and size: x 10, y 20, width 30 and height 40
     * give left 10, top 20, right 40, bottom 60.
     */
    public RectF getRectF() {
        float left = this.getX();
        float top = this.getY();
        float right = this.getX() + this.getWidth();
        float bottom = this.getY() + this.getHeight();
        
        return new RectF(left, top, right, bottom);
    }
    
    /**
     * Each value passes through an int cast, so fractions are dropped toward zero: a rect running
     * from 10.7 to 40.2 horizontally stores x 10 and width 29, since its width of 29.5 is
     * truncated.
     */
    public void setRectF(RectF rect) {
        setX((int) rect.left);
        setY((int) rect.top);
        setWidth((int) rect.width());
        setHeight((int) rect.height());
    }
	
	/**
	 * Copies the identity, page, sharing, role, timestamp, geometry and colour fields of other
	 * into this highlight, leaving edit mode and pending id as they are. A null colour code in
	 * other keeps this highlight's own code, while the colour name is copied even when it is null.
	 */
	public void copyHighlight(Highlight other) {
	    setHighlightId(other.getHighlightId());
	    setBookId(other.getBookId());
	    setBookEditionId(other.getBookEditionId());
	    setPageOrder(other.getPageOrder());
	    setPageId(other.getPageId());
	    setPageNumber(other.getPageNumber());
	    setShareAcrossCourses(other.getShareAcrossCourses());
	    setRoleTypeId(other.getRoleTypeId());
	    setLastModifiedDate(other.getLastModifiedDate());
	    setX(other.getX());
	    setY(other.getY());
	    setWidth(other.getWidth());
	    setHeight(other.getHeight());
	    setColorName(other.getColorName());
	    if(other.getColorCode() != null) {
	        setColorCode(other.getColorCode());
	    }
	}
	
	@Root
	public static class HighlightList extends XmlDerivedObject {
		
		@ElementList(inline=true, required=false)
		public List<Highlight> highlights;
		
		public HighlightList() {
			// Starts with an empty list so entries can be added before any XML has been read.
			highlights = new ArrayList<Highlight>();
		}
		
		/**
		 * Returns false both when the list is null and when it is empty.
		 */
		public boolean hasHighlights() {
			return highlights != null && !highlights.isEmpty();
		}
	}
	
}
