/*
 * Abstract base whose fields Simple XML fills from the attributes of a subclass's element. Every
 * attribute is optional, so a missing one leaves its field at the Java default: 0 for numbers and
 * null for strings. Subclasses inherit these getters and setters unchanged.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;

/**
 * Fields shared by notes and highlights: the page they sit on, their position and the course they
 * belong to.
 */
public abstract class Annotation extends XmlDerivedObject {

    /**
     * Reads 0 when absent, as every numeric field here does, so a real id of 0 cannot be told
     * apart from a missing one.
     */
    @Attribute(name = "bookid", required = false)
    private long bookId;

    @Attribute(name = "bookeditionid", required = false)
    private int bookEditionId;

    @Attribute(name = "pageid", required = false)
    private long pageId;

    /**
     * Kept as the server's text. Nothing here ties it to pageOrder, and the two are set
     * independently.
     */
    @Attribute(name = "pagenumber", required = false)
    private String pageNumber;

    @Attribute(name = "pageorder", required = false)
    private int pageOrder;

    /**
     * x and y read 0 when absent, which is the same as a real position at the origin.
     */
    @Attribute(name = "x", required = false)
    private int x;

    @Attribute(name = "y", required = false)
    private int y;

    /**
     * The Java name differs from the attribute name "sharewithcourses". The value stays an
     * unparsed string.
     */
    @Attribute(name = "sharewithcourses", required = false)
    private String shareAcrossCourses;

    @Attribute(name = "roletypeid", required = false)
    private int roleTypeId;

    @Attribute(name = "lastmodifieddate", required = false)
    private long lastModifiedDate;

    @Attribute(name = "courseid", required = false)
    private int courseId;

    @Attribute(name = "courseuserid", required = false)
    private long courseUserId;

    /**
     * A long, while the loader's user-book id is an int, so moving a value between them needs a
     * cast.
     */
    @Attribute(name = "userbookid", required = false)
    private long userBookId;

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public int getBookEditionId() {
        return bookEditionId;
    }

    public void setBookEditionId(int bookEditionId) {
        this.bookEditionId = bookEditionId;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageOrder() {
        return pageOrder;
    }

    public void setPageOrder(int pageOrder) {
        this.pageOrder = pageOrder;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getShareAcrossCourses() {
        return shareAcrossCourses;
    }

    public void setShareAcrossCourses(String shareAcrossCourses) {
        this.shareAcrossCourses = shareAcrossCourses;
    }

    public int getRoleTypeId() {
        return roleTypeId;
    }

    public void setRoleTypeId(int roleTypeId) {
        this.roleTypeId = roleTypeId;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public long getCourseUserId() {
        return courseUserId;
    }

    public void setCourseUserId(long courseUserId) {
        this.courseUserId = courseUserId;
    }

    public long getUserBookId() {
        return userBookId;
    }

    public void setUserBookId(long userBookId) {
        this.userBookId = userBookId;
    }
}
