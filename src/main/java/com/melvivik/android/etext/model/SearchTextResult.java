/*
 * Maps one search hit, read by the Simple XML framework from a searchtextresult element, to page,
 * book and file-location attributes plus two nested snippet elements. The snippet text is exposed
 * as plain strings. TextSnippet and BestTextSnippet hold each element's text content.
 * SearchTextResultList reads an inline sequence of these results and reports the search term taken
 * from the first one. The search-text getter normalizes its value before returning it.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="searchtextresult")
public class SearchTextResult extends XmlDerivedObject {
	
	/**
	 * Every attribute in this class keeps Simple's default required=true, so an element missing
	 * any of them fails to parse instead of leaving a default value.
	 */
	@Attribute(name="pageid")
	private long pageid;
	
	@Attribute(name="bookid")
	private long bookId;
	
	@Attribute(name="bookeditionid")
	private long bookEditionId;
	
	@Attribute(name="pdfpagenumber")
	private long pdfPageNumber;
	
	/**
	 * Held as text, unlike pdfPageNumber, so the attribute value is kept exactly as it appears in
	 * the XML.
	 */
	@Attribute(name="bookpagenumber")
	private String bookPageNumber;
	
	@Attribute(name="pageorder")
	private int pageOrder;
	
	@Attribute(name="thumbnailfilepath")
	private String thumbnailFilepath;
	
	@Attribute(name="swffilepath")
	private String swfFilepath;
	
	@Attribute(name="pdffilepath")
	private String pdfFilepath;
	
	@Attribute(name="searchtext")
	private String searchText;
	
	@Attribute(name="chaptername")
	private String chapterName;
	
	@Attribute(name="luceneorder")
	private String luceneOrder;
	
	@Element(name="besttextsnippet")
	private BestTextSnippet bestTextSnippet;
	
	
	@Element(name="textsnippet")
	private TextSnippet textSnippet;
	
	public long getPageid() {
		return pageid;
	}

	public void setPageid(long pageid) {
		this.pageid = pageid;
	}

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public long getBookEditionId() {
		return bookEditionId;
	}

	public void setBookEditionId(long bookEditionId) {
		this.bookEditionId = bookEditionId;
	}

	public long getPdfPageNumber() {
		return pdfPageNumber;
	}

	public void setPdfPageNumber(long pdfPageNumber) {
		this.pdfPageNumber = pdfPageNumber;
	}

	public String getBookPageNumber() {
		return bookPageNumber;
	}

	public void setBookPageNumber(String bookPageNumber) {
		this.bookPageNumber = bookPageNumber;
	}

	public int getPageOrder() {
		return pageOrder;
	}

	public void setPageOrder(int pageOrder) {
		this.pageOrder = pageOrder;
	}

	public String getThumbnailFilepath() {
		return thumbnailFilepath;
	}

	public void setThumbnailFilepath(String thumbnailFilepath) {
		this.thumbnailFilepath = thumbnailFilepath;
	}

	public String getSwfFilepath() {
		return swfFilepath;
	}

	public void setSwfFilepath(String swfFilepath) {
		this.swfFilepath = swfFilepath;
	}

	public String getPdfFilepath() {
		return pdfFilepath;
	}

	public void setPdfFilepath(String pdfFilepath) {
		this.pdfFilepath = pdfFilepath;
	}

	public String getSearchText() {
		// Removes every whitespace character matched by the regex \s, so a stored "cell wall"
		// comes back as "cellwall". The raw stored value is never returned.
		return searchText.replaceAll("\\s", "");
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getLuceneOrder() {
		return luceneOrder;
	}

	public void setLuceneOrder(String luceneOrder) {
		this.luceneOrder = luceneOrder;
	}
	
	public String getBestTextSnippet() {
		// Returns the text content of the nested besttextsnippet element, which Simple fills
		// through the @Text field.
		return bestTextSnippet.snippet;
	}
	
	public void setBestTextSnippet(String bestTextSnippet) {
		// Writes into the existing nested object and creates none, so a snippet element must
		// already be present, as it is after parsing.
		this.bestTextSnippet.snippet = bestTextSnippet;
	}
	
	public String getTextSnippet() {
		// Same as the best snippet: returns the @Text content of the nested textsnippet element.
		return textSnippet.snippet;
	}
	
	public void setTextSnippet(String textSnippet) {
		this.textSnippet.snippet = textSnippet;
	}
	
	@Root(name="textsnippet")
	public static class TextSnippet  extends XmlDerivedObject {
		@Text
		public String snippet;
	}

	@Root(name="besttextsnippet")
	public static class BestTextSnippet  extends XmlDerivedObject {
		@Text
		public String snippet;
	}
	
	@Root
	public static class SearchTextResultList extends XmlDerivedObject {

		/**
		 * Inline means each searchtextresult element sits directly under the root, with no
		 * wrapping list element.
		 */
		@ElementList(inline=true)
		public List<SearchTextResult> searchResults;
		
		public String getSearchTerm(){
			// For an empty list this returns a fixed placeholder string instead of a term.
			// Otherwise the term is the first result's search text with its whitespace removed.
			if((searchResults.size()) != 0 ) {
			
			return searchResults.get(0).getSearchText();
			}
			return "wat happened";
		}
	}
}
