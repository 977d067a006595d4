/*
 * Represents a user's access to one book, as read from a userbook XML element: subscription flags,
 * server URLs, modification dates, nested ISBN and author lists, and an optional book record.
 * Several yes/no attributes are stored as strings and converted to and from booleans by helpers
 * inherited from XmlDerivedObject. Derived values are built on demand. Author display strings are
 * computed once and cached in unannotated fields. Subscription status is ranked from the expiry
 * flags. Asset and thumbnail URLs are assembled from the server URL and the book's identifiers.
 * UserBookList reads a sequence of these objects.
 */
package com.melvivik.android.etext.model;

import com.melvivik.android.etext.datastore.DataStoreBook;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="userbook")
public class UserBook extends XmlDerivedObject {
    /**
     * Codes returned by getSubscriptionStatus; a higher value means a worse state, and expired
     * takes precedence over expiring.
     */
    public static final int SUBSCRIPTION_STATUS_OKAY = 0;
    public static final int SUBSCRIPTION_STATUS_EXPIRING = 1;
    public static final int SUBSCRIPTION_STATUS_EXPIRED = 2;

    public static final String SUBSCRIPTION_URL = "SubscriptionUrl";
    public static final String SUBSCRIPTION_STATUS = "SubscriptionStatus";

    @Attribute(name="userbookid")
    private int userBookId ;

    /**
     * Optional, so when the attribute is absent the field keeps Java's default 0, which
     * getLastAccessedCourseId then turns into -1.
     */
    @Attribute(name="lastaccessedcourseid", required=false)
    private int lastAccessedCourseId;

    @Attribute(name="bookserverurl", required=false)
    private String bookServerUrl;

    /**
     * Stored as the raw attribute string; isDownloadable and setDownloadable convert it through
     * the inherited yes/no helpers.
     */
    @Attribute(name="isdownloadable")
    private String downloadable ;

    /**
     * Same raw-string storage as downloadable, read through hasNoLimit and written through
     * setNoLimit.
     */
    @Attribute(name="isnolimit")
    private String noLimit ;

    @Attribute(name="roletypeid")
    private int roleTypeId ;

    @Attribute(name="istrial")
    private boolean trial ;

    @Attribute(name="isexpiringwithinwarningperiod")
    private boolean expiringWithinWarningPeriod;

    @Attribute(name="isexpired")
    private boolean expired;

    @Attribute(name="subscriptionurl", required=false)
    private String subscriptionUrl;

    @Attribute(name="registrationurl")
    private String registrationUrl;

    @Attribute(name="userbooklastmodifieddate")
    private String userBookLastModifiedDate;

    @Attribute(name="userbookscenariolastmodifieddate")
    private String userBookScenarioLastModifiedDate;

    @Attribute(name="lastmodifieddate")
    private String lastModifiedDate;

    @Attribute(name="expirationdate")
    private String expirationdate;

    @Attribute(name="localsessionid", required=false)
    private String localSessionId;

    @Attribute(name="isAssetsDownloadable")
    private String isAssetsDownloadable;

    @Attribute(name="noofdownloadblechapters")
    private int noOfDownloadbleChapters ;

    @ElementList(required=false)
    private List<Isbn> isbns;

    @ElementList(required=false)
    private List<Author> authors ;

    /**
     * Optional and package-private, so it may be null; getEbookAssetsUrl checks it before use.
     */
    @Element(required=false)
    DataStoreBook book;

    /**
     * These three fields carry no Simple annotation, so they are never read from or written to
     * XML. The two author strings serve as caches for the getters below.
     */
    private int bookServerUserBookId;
    private String fullAuthorsString;
    private String authorsString;


    public int getUserBookId() {
        return userBookId;
    }
    public void setUserBookId(int userBookId) {
        this.userBookId = userBookId;
    }
    public int getLastAccessedCourseId() {
        // a value of 0 is treated as missing and replaced by -1
        if (lastAccessedCourseId == 0)
        {
            // The setter writes -1 back into the field, so the replacement persists and later
            // calls skip this branch.
            setLastAccessedCourseId(-1);
        }
        return lastAccessedCourseId;
    }
    public void setLastAccessedCourseId(int lastAccessedCourseId) {
        this.lastAccessedCourseId = lastAccessedCourseId;
    }
    public int getRoleTypeId() {
        return roleTypeId;
    }
    public void setRoleTypeId(int roleTypeId) {
        this.roleTypeId = roleTypeId;
    }
    public boolean isTrial() {
        return trial;
    }
    public void setTrial(boolean trial) {
        this.trial = trial;
    }
    public boolean isExpiringWithinWarningPeriod() {
        return expiringWithinWarningPeriod;
    }
    public void setExpiringWithinWarningPeriod(boolean expiringWithinWarningPeriod) {
        this.expiringWithinWarningPeriod = expiringWithinWarningPeriod;
    }
    public boolean isExpired() {
        return expired;
    }
    public void setExpired(boolean expired) {
        this.expired = expired;
    }
    public String getSubscriptionUrl() {
        return subscriptionUrl;
    }
    public void setSubscriptionUrl(String subscriptionUrl) {
        this.subscriptionUrl = subscriptionUrl;
    }
    public String getRegistrationUrl() {
        return registrationUrl;
    }
    public void setRegistrationURL(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }
    public boolean isDownloadable() {
        return yesNoBooleanStringToBoolean(downloadable);
    }
    public void setDownloadable(boolean value) {
        this.downloadable = booleanToYesNoBooleanString(value);
    }
    public boolean hasNoLimit() {
        return yesNoBooleanStringToBoolean(noLimit);
    }
    public void setNoLimit(boolean value) {
        noLimit = booleanToYesNoBooleanString(value);
    }
    public int getNoOfDownloadbleChapters() {
        return noOfDownloadbleChapters;
    }
    public void setNoOfDownloadbleChapters(int noOfDownloadbleChapters) {
        this.noOfDownloadbleChapters = noOfDownloadbleChapters;
    }
    public DataStoreBook getBook() {
        return book;
    }
    public void setBook(DataStoreBook book) {
        this.book = book;
    }

    public void setAuthors(List<Author> authors) {
        this.authors = authors;
    }

    public List<Author> getAuthors() {
        return authors;
    }

    public String getAuthorsString() {
        // The cached text is reused as is, and setAuthors does not clear it. Calling
        // setAuthorsString(null) makes the next call rebuild the text from the current list.
        if (authorsString != null) { // it has already been determined
            return authorsString;   // re-use it
        }
        // go through the list of authors and build the string
        authorsString = "";
        // Only the first author is shown, as "Last, First", with "; ..." appended when there are
        // more. Example: a first author with last name "Y" and first name "X", in a list of two
        // authors, gives "Y, X; ...". A null or empty list caches "".
        if (authors != null && authors.size() > 0) {
            Author author = null;
            author = authors.get(0);
            if (author != null && !author.getLastName().equals("")) {
                authorsString += author.getLastName();
            }
            // The comma is added whenever the first name is non-empty, so an empty last name
            // yields text such as ", X".
            if (!author.getFirstName().equals("")) {
                authorsString += ", " + author.getFirstName();
            }
            if (authors.size() > 1) {
                authorsString += "; ...";
            }
        }         
        return authorsString;
    }
    
	public String getFullAuthorsString() {
		if (fullAuthorsString != null) { 
			return fullAuthorsString;
		}
		// The empty result is cached too, so a list supplied later is not seen until
		// setFullAuthorsString(null) resets the cache.
		fullAuthorsString = "";
		if (authors != null && authors.size() > 0) {
			StringBuilder authorsStringBuilder = new StringBuilder();
			boolean firstAuthor = true;
			// Lists every author as trimmed "First Last", joined by ", ". Authors (X, Y) and (P,
			// Q) give "X Y, P Q".
			for (Author author : authors) {
				if (!firstAuthor) {
				    authorsStringBuilder.append(", ");
				}
				authorsStringBuilder.append(author.getFirstName().trim() + " " + author.getLastName().trim());
				firstAuthor = false;
			}
			fullAuthorsString = authorsStringBuilder.toString();
		}
		return fullAuthorsString;
	}

    public int getSubscriptionStatus() {
        // Checked first, so a book flagged both expired and expiring reports
        // SUBSCRIPTION_STATUS_EXPIRED (2) rather than EXPIRING (1).
        if (isExpired()) {
            return SUBSCRIPTION_STATUS_EXPIRED;
        } else if (isExpiringWithinWarningPeriod()) {
            return SUBSCRIPTION_STATUS_EXPIRING;
        }
        return SUBSCRIPTION_STATUS_OKAY;
    }
    
	public void setAuthorsString(String authorsString) {
		this.authorsString = authorsString;
	}
	
	public void setFullAuthorsString(String authorsString) {
		this.fullAuthorsString = authorsString;
	}

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getUserBookLastModifiedDate() {
        return userBookLastModifiedDate;
    }

    public void setUserBookLastModifiedDate(String userBookLastModifiedDate) {
        this.userBookLastModifiedDate = userBookLastModifiedDate;
    }

    public String getUserBookScenarioLastModifiedDate() {
        return userBookScenarioLastModifiedDate;
    }

    public void setUserBookScenarioLastModifiedDate(String userBookScenarioLastModifiedDate) {
        this.userBookScenarioLastModifiedDate = userBookScenarioLastModifiedDate;
    }

    public String getExpirationdate() {
        return expirationdate;
    }

    public void setExpirationdate(String expirationdate) {
        this.expirationdate = expirationdate;
    }

    public String getBookServerUrl() {
        return bookServerUrl;
    }

    public void setBookServerUrl(String bookServerUrl) {
        this.bookServerUrl = bookServerUrl;
    }
    
    public String getEbookAssetsUrl() {
    	// The server URL, the book and its global id must all be present, otherwise the result is
    	// null. With server URL "srv" and global book id 42 the result is
    	// "srv/ebookassets/ebook42".
    	if (bookServerUrl != null && book != null && book.getGlobalBookId() != null)
    		return bookServerUrl + "/ebookassets/ebook" + book.getGlobalBookId();
    	return null;
    }
    
    public String getEbookThumbnailUrl() {
    	String temp = getEbookAssetsUrl();
    	// A non-null assets URL implies book is non-null, so book is dereferenced here only when
    	// it exists. The relative URL is appended with no separator added between the two parts.
    	if (temp != null && book.getThumbnailArtRelativeURL() != null)
    		return temp + book.getThumbnailArtRelativeURL();
    	return null;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    public int getBookServerUserBookId() {
        return bookServerUserBookId;
    }

    public void setBookServerUserBookId(int bookServerUserBookId) {
        this.bookServerUserBookId = bookServerUserBookId;
    }

    public String getIsAssetsDownloadable() {
        // Returns the raw stored string; the boolean form comes from isAssetsDownloadable().
        return isAssetsDownloadable;
    }

    public void setIsAssetsDownloadable(Boolean value) {
        this.isAssetsDownloadable = booleanToYesNoBooleanString(value);
    }
    public boolean isAssetsDownloadable() {
        return yesNoBooleanStringToBoolean(isAssetsDownloadable);
    }

    @Root(name="isbn")
    public static class Isbn extends XmlDerivedObject {

        @Attribute(name="isbntypeid")
        private String isbnTypeId ;
        @Attribute
        private String type ;

        @Attribute(name="displayisbn")
        private String displayIsbn ;
    }

    @Root(name="userbooklist")
    public static class UserBookList extends XmlDerivedObject {

        /**
         * Optional and inline, so userbook elements sit directly under userbooklist; the field
         * starts as an empty ArrayList.
         */
        @ElementList(inline=true, required=false)
        private List<UserBook> userBooks = new ArrayList<UserBook>();

        public List<UserBook> getUserBooks() {
            return userBooks;
        }
        public void setUserBooks(List<UserBook> userBooks) {
            this.userBooks = userBooks;
        }
    }

}
