/*
 * Maps a chapter element. Its id, name and both page ranges are required attributes, while the two
 * sizes are optional and read 0 when missing. ChapterList holds the chapters element's children
 * inline and adds hasChapters and addChapter on top of the list.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A chapter of a book: its page range by page order and page id, and the download sizes of its
 * media and page PDFs in bytes.
 */
@Root(name = "chapter")
public class Chapter extends XmlDerivedObject {

    @Attribute(name = "chapterid")
    private int chapterId;

    @Attribute(name = "name")
    private String name;

    /**
     * Each range is given twice, once by page order and once by page id. Nothing here checks that
     * start is not past end, or that the two ranges agree.
     */
    @Attribute(name = "startpageorder")
    private int startPageOrder;

    @Attribute(name = "endpageorder")
    private int endPageOrder;

    @Attribute(name = "startpageid")
    private int startPageId;

    @Attribute(name = "endpageid")
    private int endPageId;

    /**
     * Reads 0 when absent, which looks the same as an empty download.
     */
    @Attribute(name = "mediasize", required = false)
    private long mediaSize;

    @Attribute(name = "pagepdfsize", required = false)
    private long pagePdfSize;

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStartPageOrder() {
        return startPageOrder;
    }

    public void setStartPageOrder(int startPageOrder) {
        this.startPageOrder = startPageOrder;
    }

    public int getEndPageOrder() {
        return endPageOrder;
    }

    public void setEndPageOrder(int endPageOrder) {
        this.endPageOrder = endPageOrder;
    }

    public int getStartPageId() {
        return startPageId;
    }

    public int getEndPageId() {
        return endPageId;
    }

    public long getMediaSize() {
        return mediaSize;
    }

    public long getPagePdfSize() {
        return pagePdfSize;
    }

    @Root(name = "chapters")
    public static class ChapterList extends XmlDerivedObject {

        @ElementList(inline = true, required = false)
        private List<Chapter> chapters;

        public ChapterList() {
            chapters = new ArrayList<Chapter>();
        }

        public List<Chapter> getChapters() {
            return chapters;
        }

        /**
         * Checks for null as well as empty, so it returns false both when the list was never set
         * and when it has no entries.
         */
        public boolean hasChapters() {
            return chapters != null && !chapters.isEmpty();
        }

        /**
         * Appends to the list getChapters returns. Duplicates are kept, and nothing sorts by page
         * order.
         */
        public void addChapter(Chapter chapter) {
            chapters.add(chapter);
        }
    }
}
