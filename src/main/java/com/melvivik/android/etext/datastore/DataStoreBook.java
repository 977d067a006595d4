/*
 * Book element bound from XML by the Simple XML library, with each annotated field filled from the
 * same-named attribute of a book element. Attributes not marked required=false must be present, or
 * parsing fails. Yes/no strings and the last-modified date are kept as strings and converted by
 * helpers of the base class. The media and asset paths are the launch-time fields, which
 * clearLaunchTimeFields resets together with their availability flag.
 */
package com.melvivik.android.etext.datastore;

import com.melvivik.android.etext.model.XmlDerivedObject;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * This class is derived from XML Parsing. This class holds the book data
 * 
 */
@Root(name = "book")
public class DataStoreBook extends XmlDerivedObject {
	@Attribute(name = "bookid")
	private long bookId;
	@Attribute(name = "title")
	private String title;
	@Attribute(name = "thumbnailart", required = false)
	private String thumbnailArtRelativeURL;
	@Attribute(name = "coverart", required = false)
	private String coverArtRelativeURL;
	@Attribute(name = "numberofpages")
	private int numberOfPages;
	@Attribute(name = "globalbookid")
	private String globalBookId;
	@Attribute(name = "bookeditionid")
	private int bookEditionId;
	@Attribute(name = "bookeditionnumber", required = false)
	private String bookEditionNumber;
	/**
	 * Not annotated, so it is never read from XML; only setAudioTextEnabled fills it, as a yes/no
	 * string.
	 */
	private String audioTextEnabled;
	/**
	 * Also not bound to XML; it holds the yes/no string form written by setHasAudioSyncButton.
	 */
	private String hasAudioSyncButton;
	/**
	 * Required; its value decides displaysEvenPagesOnLeft.
	 */
	@Attribute(name = "twopagelayoutleft")
	private String twoPageLayoutLeft;
	@Attribute(name = "statusid", required = false)
	private int statusId;
	@Attribute(name = "imagepath", required = false)
	private String imagePath;
	@Attribute(name = "flvpath", required = false)
	private String flvPath;
	@Attribute(name = "mp3path", required = false)
	private String mp3Path;
	@Attribute(name = "swfassetpath", required = false)
	private String swfAssetPath;
	@Attribute(name = "chromelessurlpath", required = false)
	private String chromelessUrlPath;
	@Attribute(name = "h264path", required = false)
	private String h264Path;
	@Attribute(name = "audiotextpath", required = false)
	private String audioTextPath;
	@Attribute(name = "urlpath", required = false)
	private String urlPath;
	@Attribute(name = "version")
	private String version;
	@Attribute(name = "virtuallearningassetpath", required = false)
	private String virtualLearningAssetPath;
	/**
	 * Kept as the raw string; getLastModifiedDate converts it to a long.
	 */
	@Attribute(name = "lastmodifieddate")
	private String lastModifiedDate;
	
	/**
	 * Not read from XML; it stays false until set, and clearLaunchTimeFields resets it.
	 */
	private boolean launchTimeFieldsAvailable = false;

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailArtRelativeURL() {
		return thumbnailArtRelativeURL;
	}

	public void setThumbnailArtRelativeURL(String thumbnailArtRelativeURL) {
		this.thumbnailArtRelativeURL = thumbnailArtRelativeURL;
	}

	public String getCoverArtRelativeURL() {
		return coverArtRelativeURL;
	}

	public void setCoverArtRelativeURL(String coverArtRelativeURL) {
		this.coverArtRelativeURL = coverArtRelativeURL;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public String getGlobalBookId() {
		return globalBookId;
	}

	public void setGlobalBookId(String globalBookId) {
		this.globalBookId = globalBookId;
	}

	public int getBookEditionId() {
		return bookEditionId;
	}

	public void setBookEditionId(int bookEditionId) {
		this.bookEditionId = bookEditionId;
	}

	public String getBookEditionNumber() {
		return bookEditionNumber;
	}

	public void setBookEditionNumber(String bookEditionNumber) {
		this.bookEditionNumber = bookEditionNumber;
	}

	public boolean isAudioTextEnabled() {
		// The stored yes/no string is converted by the base class helper, so a null value yields
		// whatever that helper returns for null.
		return yesNoBooleanStringToBoolean(audioTextEnabled);
	}

	public void setAudioTextEnabled(boolean audioTextEnabled) {
		this.audioTextEnabled = booleanToYesNoBooleanString(audioTextEnabled);
	}
	
	public void setHasAudioSyncButton(boolean hasSyncAudio){
		this.hasAudioSyncButton = booleanToYesNoBooleanString(hasSyncAudio);
	}

	public boolean displaysEvenPagesOnLeft() {
		// Even pages go on the left when the value is null or "E"; any other value gives false.
		return twoPageLayoutLeft == null || twoPageLayoutLeft.equals("E") ? true : false;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getFlvPath() {
		return flvPath;
	}

	public void setFlvPath(String flvPath) {
		this.flvPath = flvPath;
	}

	public String getMp3Path() {
		return mp3Path;
	}

	public void setMp3Path(String mp3Path) {
		this.mp3Path = mp3Path;
	}

	public String getSwfAssetPath() {
		return swfAssetPath;
	}

	public void setSwfAssetPath(String swfAssetPath) {
		this.swfAssetPath = swfAssetPath;
	}

	public String getChromelessUrlPath() {
		return chromelessUrlPath;
	}

	public void setChromelessUrlPath(String chromelessUrlPath) {
		this.chromelessUrlPath = chromelessUrlPath;
	}

	public String getH264Path() {
		return h264Path;
	}

	public void setH264Path(String h264Path) {
		this.h264Path = h264Path;
	}

	public String getAudioTextPath() {
		return audioTextPath;
	}

	public void setAudioTextPath(String audioTextPath) {
		this.audioTextPath = audioTextPath;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	public String getVirtualLearningAssetPath() {
		return virtualLearningAssetPath;
	}

	public void setVirtualLearningAssetPath(String virtualLearningAssetPath) {
		this.virtualLearningAssetPath = virtualLearningAssetPath;
	}

	public long getLastModifiedDate() {
		// Converted on every call; the bookshelf save compares this number with the stored value
		// to detect a changed book.
		return dateStringToLong(lastModifiedDate);
	}

	/**
	 * Returns the title, which can be null if it was set to null.
	 */
	public String toString() {
		return title;
	}

	/**
	 *  @return true if LaunchTime Fields Available, Otherwise false.
	 */
	public boolean launchTimeFieldsAvailable() {
		return launchTimeFieldsAvailable;
	}

	public void setLaunchTimeFieldsAvailable(boolean isLaunchTimeFieldsAvailable) {
		this.launchTimeFieldsAvailable = isLaunchTimeFieldsAvailable;
	}

	/**
	 * Sets all nine path fields to empty strings rather than null and marks the launch-time fields
	 * unavailable.
	 */
	public void clearLaunchTimeFields() {
		setLaunchTimeFieldsAvailable(false);
		setImagePath("");
		setFlvPath("");
		setMp3Path("");
		setSwfAssetPath("");
		setChromelessUrlPath("");
		setH264Path("");
		setAudioTextPath("");
		setUrlPath("");
		setVirtualLearningAssetPath("");
		setLaunchTimeFieldsAvailable(false);
	}
}
