/*
 * Maps a note annotation to and from a note XML element, adding an id, a private or shared type,
 * text and chapter fields to what Annotation holds. The note type drives isShared and, through it,
 * the background colour used for the note. Pending id and the moving and new flags carry no XML
 * annotation and exist only in memory. NoteList holds the notes of one element together with
 * optional search criteria and can order them by page.
 */
package com.melvivik.android.etext.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "note")
public class Note extends Annotation {
	
	/**
	 * Values stored in noteType; isShared compares against NOTE_TYPE_SHARED only.
	 */
	public static final int NOTE_TYPE_PRIVATE = 1;
	public static final int NOTE_TYPE_SHARED = 2;
	
	/**
	 * Opaque colours chosen by getBackgroundColor; only a shared note gets NOTE_COLOR_SHARED.
	 */
	public static final int NOTE_COLOR_SHARED = Color.argb(0xFF, 0x9E, 0xF2, 0x6B);
	public static final int NOTE_COLOR_PRIVATE = Color.argb(0xFF, 0xFC, 0xFC, 0x70);
	
	@Attribute(name = "noteid")
	private long noteId;
	
	@Attribute(name = "notetype")
	private int noteType;
	
	/**
	 * Kept as the raw XML string, with no yes/no conversion applied in this class.
	 */
	@Attribute(name = "sharewithstudents")
	private String shareWithStudents;
	
	@Attribute(name = "desc")
	private String desc;
	
	/**
	 * Optional attributes: when absent they stay null instead of failing deserialization as the
	 * required ones above would.
	 */
	@Attribute(name = "markedupdescription", required = false)
	private String markedUpDescription;
	
	@Attribute(name = "chaptername", required = false)
	private String chapterName;
	
	/**
	 * Zero means no pending id; resetPendingId restores that.
	 */
	private long pendingId;
	
	private boolean isMoving;
	
	private boolean isNew;
	
	public Note() {
	    // no-arg constructor
	}
	
	public boolean isShared() {
	    return noteType == NOTE_TYPE_SHARED;
	}
	
	/**
	 * Any type other than NOTE_TYPE_SHARED, including 0 and NOTE_TYPE_PRIVATE, yields the private
	 * colour.
	 */
	public int getBackgroundColor() {
	    return isShared() ? NOTE_COLOR_SHARED : NOTE_COLOR_PRIVATE;
	}
	
	public long getNoteId() {
		return noteId;
	}
	
	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
	
	public int getNoteType() {
		return noteType;
	}
	
	public void setNoteType(int noteType) {
		this.noteType = noteType;
	}
	
	public String getShareWithStudents() {
		return shareWithStudents;
	}
	
	public void setShareWithStudents(String shareWithStudents) {
		this.shareWithStudents = shareWithStudents;
	}
	
	public String getMarkedUpDescription() {
		return markedUpDescription;
	}
	
	public void setMarkedUpDescription(String markedUpDescription) {
		this.markedUpDescription = markedUpDescription;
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
    
    public void setMoving(boolean isMoving) {
        this.isMoving = isMoving;
    }
    
    public boolean isMoving() {
        return isMoving;
    }
    
    public boolean isNew() {
        return isNew;
    }
	
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
    
    /**
     * Copies identity, type, page, sharing, position, text, role and timestamp from other. The
     * marked-up description, chapter name and the pending, moving and new fields keep this note's
     * own values.
     */
    public void copyNote(Note other) {
        this.setNoteId(other.getNoteId());
        this.setNoteType(other.getNoteType());
        this.setBookId(other.getBookId());
        this.setBookEditionId(other.getBookEditionId());
        this.setPageId(other.getPageId());
        this.setPageNumber(other.getPageNumber());
        this.setShareAcrossCourses(other.getShareAcrossCourses());
        this.setShareWithStudents(other.getShareWithStudents());
        this.setX(other.getX());
        this.setY(other.getY());
        this.setDesc(other.getDesc());
        this.setRoleTypeId(other.getRoleTypeId());
        this.setLastModifiedDate(other.getLastModifiedDate());
    }
	
	@Root
	public static class NoteList extends XmlDerivedObject {

        @ElementList(inline=true, required=false)
        private List<Note> notes;
        
        @Element(name="notessearchcriteria", required=false)
        public NotesSearchCriteria searchCriteria;
        
        /**
         * Begins with an empty list so addNote works before any notes are set.
         */
        public NoteList() {
            notes = new ArrayList<Note>();
        }
    
        public List<Note> getNotes() {
            return notes;
        }
        
        /**
         * Passing null here makes a later addNote throw and makes hasNotes return false.
         */
        public void setNotes(List<Note> notes) {
            this.notes = notes;
        }
        
        public void addNote(Note note) {
            notes.add(note);            
        }

        public boolean hasNotes() {
            return notes != null && !notes.isEmpty();
        }
        
        /**
         * Sorts in place by ascending page order and does nothing when the list is null;
         * Collections.sort is stable, so page orders 5, 2, 5 become 2, 5, 5 with the two 5s in
         * their earlier relative order.
         */
        public void sortNotes() {
            if (notes != null) {
                Collections.sort(notes, new Comparator<Note>() {
                    @Override
                    public int compare(Note n1, Note n2) {
                        // Boxing the int lets Integer.compareTo give the sign directly, with none
                        // of the overflow that subtracting two page orders could produce.
                        return ((Integer) n1.getPageOrder()).compareTo(n2.getPageOrder());
                    }            
                });
            }
        }
    }
	
}
