/*
 * Maps a page element from Simple XML into a model holding its ids, printed and logical page
 * labels, its order in the book, chapter, asset paths, bookmark and audio flags, and a nested list
 * of Flow elements. Every attribute is optional, so a missing one leaves its field at the Java
 * default of 0, null or false. PageList collects page elements inline.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "page")
public class Page extends XmlDerivedObject {

    @Attribute(name = "pageid", required = false)
    private int pageId;
    
    @Attribute(name = "bookid", required = false)
    private long bookId;
    
    /**
     * Filled from the pagenumber attribute and kept as text, so a printed label that is not a
     * plain number still fits.
     */
    @Attribute(name = "pagenumber", required = false)
    private String printedPageNumber;
    
    @Attribute(name = "thumbnailpath", required = false)
    private String thumbnailPath;
    
    /**
     * Filled from the pageorder attribute: the page's position in reading order, separate from the
     * printed label above.
     */
    @Attribute(name = "pageorder", required = false)
    private int absolutePageNumber;
    
    @Attribute(name = "bookeditionid", required = false)
    private int bookEditionId;
    
    @Attribute(name = "chaptername", required = false)
    private String chapterName;
    
    @Attribute(name = "chapterid", required = false)
    private int chapterId;
    
    /**
     * Raw string form of the bookmark flag; isBookmark and setBookmark convert it with the
     * inherited yes/no helpers, and an absent attribute leaves it null.
     */
    @Attribute(name = "isbookmark", required = false)
    private String bookmark;
    
    @Attribute(name = "pdfpath", required = false)
    private String pdfPath;
    
    @Attribute(name = "hasaudio", required = false)
    private boolean hasAudio;
    
    @Attribute(name = "logicalpagenumber", required = false)
    private String logicalPageNumber;
    
    /**
     * Flow entries sit directly inside the page element with no wrapper; the field has no
     * initializer, so getFlows can return null and callers should allow for it.
     */
    @ElementList(inline = true, required = false)
    private List<Flow> flows;
    
    public Page() {

    }
    
    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getPrintedPageNumber() {
        return printedPageNumber;
    }

    public void setPrintedPageNumber(String printedPageNumber) {
        this.printedPageNumber = printedPageNumber;
    }
    
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
    
    public int getAbsolutePageNumber() {
        return absolutePageNumber;
    }

    public void setAbsolutePageNumber(int absolutePageNumber) {
        this.absolutePageNumber = absolutePageNumber;
    }
    
    public int getBookEditionId() {
        return bookEditionId;
    }

    public void setBookEditionId(int bookEditionId) {
        this.bookEditionId = bookEditionId;
    }
    
    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
    
    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }
    
    public boolean isBookmark() {
        return yesNoBooleanStringToBoolean(bookmark);
    }

    public void setBookmark(boolean isBookmark) {
        this.bookmark = booleanToYesNoBooleanString(isBookmark);
    }
    
    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }
    
    public boolean hasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }
    
    public String getLogicalPageNumber() {
        return logicalPageNumber;
    }

    public void setLogicalPageNumber(String logicalPageNumber) {
        this.logicalPageNumber = logicalPageNumber;
    }
    
    public List<Flow> getFlows() {
        return flows;
    }

    public void setFlows(List<Flow> flows) {
        this.flows = flows;
    }
    
    @Root
    public static class PageList extends XmlDerivedObject {

        /**
         * Unlike the other inline lists in these models, this one leaves required at Simple XML's
         * default of true, so page entries are expected when a list is read.
         */
        @ElementList(inline=true)
        private List<Page> pages;
        
        /**
         * Leaves pages null until Simple XML or setPages fills it.
         */
        public PageList() {

        }

        public List<Page> getPages() {
            return pages;
        }

        public void setPages(List<Page> pages) {
            this.pages = pages;
        }
        
    }
}
