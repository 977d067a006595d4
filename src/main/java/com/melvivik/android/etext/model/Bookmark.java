/*
 * Maps one bookmarkreport element, and BookmarkList holds those elements inline inside
 * bookmarkreports. Page order and page number are required attributes. The date and course user id
 * are optional and read 0 when missing.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A bookmarked page, keyed by its page order.
 */
@Root(name = "bookmarkreport")
public class Bookmark extends XmlDerivedObject {

    @Attribute(name = "pageorder")
    private int pageOrder;

    @Attribute(name = "pagenumber")
    private String pageNumber;

    @Attribute(name = "lastmodifieddate", required = false)
    private long lastModifiedDate;

    /**
     * An int here, while Annotation keeps courseUserId as a long.
     */
    @Attribute(name = "courseuserid", required = false)
    private int courseUserId;

    public int getPageOrder() {
        return pageOrder;
    }

    public void setPageOrder(int pageOrder) {
        this.pageOrder = pageOrder;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public int getCourseUserId() {
        return courseUserId;
    }

    public void setCourseUserId(int courseUserId) {
        this.courseUserId = courseUserId;
    }

    @Root(name = "bookmarkreports")
    public static class BookmarkList extends XmlDerivedObject {

        @ElementList(inline = true, required = false)
        private List<Bookmark> bookmarks;

        /**
         * Starts empty, so a new list never returns null. getBookmarks returns this list itself,
         * so changing it changes this object.
         */
        public BookmarkList() {
            bookmarks = new ArrayList<Bookmark>();
        }

        public List<Bookmark> getBookmarks() {
            return bookmarks;
        }
    }
}
