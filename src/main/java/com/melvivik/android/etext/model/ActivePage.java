/*
 * Keeps per-page view state: the underlying Page; its links, notes, highlights and text flows; the
 * PDF page and tile provider used to draw it; and the current audio-sync flow, block and word. One
 * constructor wraps a Page and copies its numbers and bookmark flag. The other two carry only a
 * page number and leave page null, so getPage returns null and hasAudio is false. ActiveBook
 * caches these pages by both numbers and calls clearAnnotations when the course changes.
 */
package com.melvivik.android.etext.model;

import com.melvivik.android.etext.pdf.PdfTileProvider;
import com.solvalio.android.pdfProcess.PDFPage;

import java.util.List;

public class ActivePage {

    private Page page;

    private List<Region> links;
    private List<Note> notes;
    private List<Highlight> highlights;
    private FlowContainer flowContainer;

    private boolean isBookmarked;

    private PDFPage pdfPage;
    private PdfTileProvider tileProvider;
    private AudioTextSetting.AudioTextSettingsList audioTextSettings;
    private int absolutePageNumber;
    private String printedPageNumber;
    private Flow activeFlow;
    private Block activeBlock;
    private Word activeWord;
    /**
     * Starts true, and only setValidPageNumber changes it.
     */
    private boolean validPageNumber = true;

    // This constructor wraps Page.
    public ActivePage(Page page) {
        // Rejected here with an explicit message, since setPage would otherwise fail on the null
        // page.
        if (page == null) {
            throw new IllegalArgumentException("Cannot create an ActivePage with a null Page");
        }

        this.setPage(page);
    }

    // Constructors that only carry a page number, without a Page.
    public ActivePage(int absolutePageNumber) {
        this.absolutePageNumber = absolutePageNumber;
    }

    public ActivePage(String printedPageNumber) {
        this.printedPageNumber = printedPageNumber;
    }

    public boolean isValidPageNumber() {
        return validPageNumber;
    }

    public void setValidPageNumber(boolean validPageNumber) {
        this.validPageNumber = validPageNumber;
    }

    public Page getPage() {
        return page;
    }

    /**
     * Copies the numbers and bookmark flag once; later setters on this object do not write back to
     * the Page, and a null page throws NullPointerException.
     */
    public void setPage(Page page) {
        this.page = page;
        this.absolutePageNumber = page.getAbsolutePageNumber();
        this.printedPageNumber = page.getPrintedPageNumber();
        this.isBookmarked = page.isBookmark();
    }

    public List<Region> getLinks() {
        return links;
    }

    public void setLinks(List<Region> links) {
        this.links = links;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    /**
     * Uses the list's contains, so matching follows Note.equals; returns false when no notes list
     * is set.
     */
    public boolean hasNote(Note note) {
        return notes != null && notes.contains(note);
    }

    public List<Highlight> getHighlights() {
        return highlights;
    }

    public void setHighlights(List<Highlight> highlights) {
        this.highlights = highlights;
    }

    public boolean hasHighlight(Highlight highlight) {
        return highlights != null && highlights.contains(highlight);
    }

    public FlowContainer getFlowContainer() {
        return flowContainer;
    }

    public void setFlowContainer(FlowContainer flowContainer) {
        this.flowContainer = flowContainer;
    }

    public boolean hasFlows() {
        return flowContainer != null && flowContainer.getFlows() != null && flowContainer.getFlows().size() > 0;
    }

    public boolean hasFlow(Flow flow) {
        if (flowContainer == null) {
            return false;
        }

        List<Flow> flows = flowContainer.getFlows();
        if (flows == null) {
            return false;
        }

        return flows.contains(flow);
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public PDFPage getPdfPage() {
        return pdfPage;
    }

    public void setPdfPage(PDFPage pdfPage) {
        this.pdfPage = pdfPage;
    }

    public int getAbsolutePageNumber() {
        return absolutePageNumber;
    }

    public void setAbsolutePageNumber(int absolutePageNumber) {
        this.absolutePageNumber = absolutePageNumber;
    }

    public String getPrintedPageNumber() {
        return printedPageNumber;
    }

    public void setPrintedPageNumber(String printedPageNumber) {
        this.printedPageNumber = printedPageNumber;
    }

    public PdfTileProvider getTileProvider() {
        return tileProvider;
    }

    public void setTileProvider(PdfTileProvider tileProvider) {
        this.tileProvider = tileProvider;
    }

    public Flow getActiveFlow() {
        return activeFlow;
    }

    public void setActiveFlow(Flow activeFlow) {
        this.activeFlow = activeFlow;
    }

    public Block getActiveBlock() {
        return activeBlock;
    }

    public void setActiveBlock(Block activeBlock) {
        this.activeBlock = activeBlock;
    }

    public Word getActiveWord() {
        return activeWord;
    }

    public void setActiveWord(Word activeWord) {
        this.activeWord = activeWord;
    }

    public AudioTextSetting.AudioTextSettingsList getAudioTextSettings() {
        return audioTextSettings;
    }

    public void setAudioTextSettings(AudioTextSetting.AudioTextSettingsList audioTextSettings) {
        this.audioTextSettings = audioTextSettings;
    }

    /**
     * Clears the audio-sync position at all three levels while keeping the flow container.
     */
    public void deactivateAudio() {
        setActiveFlow(null);
        setActiveBlock(null);
        setActiveWord(null);
    }

    /**
     * Empties the lists in place rather than replacing them, so any holder of these list
     * references sees them empty; the Page, PDF objects and audio position are kept.
     */
    public void clearAnnotations() {
        isBookmarked = false;

        if (this.highlights != null) {
            this.highlights.clear();
        }
        if (this.notes != null) {
            this.notes.clear();
        }
        if (this.links != null) {
            this.links.clear();
        }
        if (this.flowContainer != null && flowContainer.getFlows() != null) {
            this.flowContainer.getFlows().clear();
        }
    }

    /**
     * Matches on both note id and pending id and removes only the first match, breaking at once
     * because removing during the for-each would otherwise throw ConcurrentModificationException.
     */
    public void removeNote(Note note) {
        if (note != null && notes != null && !notes.isEmpty()) {
            for (Note n : notes) {
                if (n.getNoteId() == note.getNoteId() && n.getPendingId() == note.getPendingId()) {
                    notes.remove(n); break;
                }
            }
        }
    }

    /**
     * False for pages built from a page number alone, which have no Page.
     */
    public boolean hasAudio() {
        return page != null && page.hasAudio();
    }

    /**
     * Shows only the two page numbers; ActiveBook logs this form when a page leaves its cache.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ActivePage (");
        sb.append("absolutePageNumber = ").append(absolutePageNumber);
        sb.append(", printedPageNumber = ").append(printedPageNumber);
        sb.append(")");

        return sb.toString();
    }
}
