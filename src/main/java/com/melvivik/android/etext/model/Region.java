/*
 * Maps a region element, a rectangle on a page carrying link, icon, media and glossary attributes,
 * through Simple XML. Every attribute keeps Simple XML's default of required, so a region element
 * must carry all of them to deserialize. getLinkUrl places a relative link value under the link
 * type location, and getFullyQualifiedLinkUrl goes further by prefixing the base path the given
 * DataStoreBook holds for the link type and encoding spaces. RegionList gathers region elements
 * inline.
 */
package com.melvivik.android.etext.model;

import android.text.TextUtils;

import com.melvivik.android.etext.datastore.DataStoreBook;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "region")
public class Region extends XmlDerivedObject {
    
    /**
     * Prefix test for absolute links; it also matches https, because startsWith checks only the
     * first four characters.
     */
    private static final String HTTP_SCHEME = "http";

    @Attribute(name = "regionid")
    private String regionId;
    
    @Attribute(name = "globalbookid")
    private String globalBookId;
    
    @Attribute(name = "regiontypeid")
    private int regionTypeId;
    
    @Attribute(name = "guid")
    private String guid;
    
    @Attribute(name = "roletypeid")
    private int roleTypeId;
    
    /**
     * Raw string for the icon flag; isIcon and setIcon convert it through the inherited yes/no
     * helpers.
     */
    @Attribute(name = "isicon")
    private String isIcon;
    
    @Attribute(name = "icontypeid")
    private int iconTypeId;
    
    @Attribute(name = "pagenumber")
    private String pageNumber;
    
    /**
     * The region's own rectangle; linkX through linkHeight below hold a separate rectangle for the
     * link.
     */
    @Attribute(name = "x")
    private float regionX;
    
    @Attribute(name = "y")
    private float regionY;
    
    @Attribute(name = "width")
    private float regionWidth;
    
    @Attribute(name = "height")
    private float regionHeight;
    
    @Attribute(name = "name")
    private String name;
    
    @Attribute(name = "linktypeid")
    private int linkTypeId;
    
    @Attribute(name = "linktypelocation")
    private String linkTypeLocation;
    
    /**
     * Read from the linkvalue attribute; callers receive it through getLinkUrl, so relative values
     * come back prefixed rather than raw.
     */
    @Attribute(name = "linkvalue")
    private String linkUrl;
    
    @Attribute(name = "linkx")
    private float linkX;
    
    @Attribute(name = "linky")
    private float linkY;
    
    @Attribute(name = "linkwidth")
    private float linkWidth;
    
    @Attribute(name = "linkheight")
    private float linkHeight;
    
    @Attribute(name = "mediawidth")
    private float mediaWidth;
    
    @Attribute(name = "mediaheight")
    private float mediaHeight;
    
    @Attribute(name = "glossaryentryid")
    private String glossaryEntryId;
    
    @Attribute(name = "platformid")
    private int platformId;
    
    /**
     * The initializer matters only for objects built in code; when XML is read the attribute is
     * still required and its value replaces false.
     */
    @Attribute(name = "transparent")
    private boolean transparent = false;
    
    /**
     * This and the two download fields stay raw strings with no yes/no conversion, unlike isIcon.
     */
    @Attribute(name = "isbrowserview")
    private String isBrowserView;
    
    @Attribute(name = "downloadurl")
    private String downloadUrl;

    @Attribute(name = "downloadable")
    private String downloadable;

    public Region() {
        
    }
    
    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }
    
    public String getGlobalBookId() {
        return globalBookId;
    }

    public void setGlobalBookId(String globalBookId) {
        this.globalBookId = globalBookId;
    }

    public int getRegionTypeId() {
        return regionTypeId;
    }

    public void setRegionTypeId(int regionTypeId) {
        this.regionTypeId = regionTypeId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getRoleTypeId() {
        return roleTypeId;
    }

    public void setRoleTypeId(int roleTypeId) {
        this.roleTypeId = roleTypeId;
    }

    public boolean isIcon() {
        return yesNoBooleanStringToBoolean(isIcon);
    }

    public void setIcon(boolean isIcon) {
        this.isIcon = booleanToYesNoBooleanString(isIcon);
    }

    public int getIconTypeId() {
        return iconTypeId;
    }

    public void setIconTypeId(int iconTypeId) {
        this.iconTypeId = iconTypeId;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public float getRegionX() {
        return regionX;
    }

    public void setRegionX(float regionX) {
        this.regionX = regionX;
    }

    public float getRegionY() {
        return regionY;
    }

    public void setRegionY(float regionY) {
        this.regionY = regionY;
    }

    public float getRegionWidth() {
        return regionWidth;
    }

    public void setRegionWidth(float regionWidth) {
        this.regionWidth = regionWidth;
    }

    public float getRegionHeight() {
        return regionHeight;
    }

    public void setRegionHeight(float regionHeight) {
        this.regionHeight = regionHeight;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLinkTypeId() {
        return linkTypeId;
    }

    public void setLinkTypeId(int linkTypeId) {
        this.linkTypeId = linkTypeId;
    }

    public String getLinkTypeLocation() {
        return linkTypeLocation;
    }

    public void setLinkTypeLocation(String linkTypeLocation) {
        this.linkTypeLocation = linkTypeLocation;
    }

    /**
     * Requires a non-null linkUrl. A value that does not start with http is joined to a non-empty
     * link type location unless the link type is 11, with a slash added only when neither side has
     * one: location media and value a.png give media/a.png, and location media/ gives the same.
     * Absolute values, an empty or null location and type 11 return the value unchanged.
     */
    public String getLinkUrl() {
        String location = getLinkTypeLocation();
        // Relative links are prefixed with the link type location, except for link type 11
        if (!linkUrl.startsWith(HTTP_SCHEME) && !TextUtils.isEmpty(location) && linkTypeId != 11) {
            if (!location.endsWith("/") && !linkUrl.startsWith("/")) {
                return location + "/" + linkUrl;
            } else {
                return location + linkUrl;
            }
        }
        return linkUrl;
    }
    
    /**
     * Starts from getLinkUrl and, when the result still does not start with http, looks up the
     * book's base path for the link type; types not in the switch leave path null, so the relative
     * URL is returned as is. The book must be non-null only in that relative case. Finally every
     * space becomes %20, and no other character is encoded.
     */
    public String getFullyQualifiedLinkUrl(DataStoreBook book) {
        String url = getLinkUrl();
        String path = null;
        if (!url.startsWith(HTTP_SCHEME)) {
            // Base path of the book's assets for the region's link type
            switch (linkTypeId) {
                case 1:
                    path = book.getImagePath();
                    break;
                case 2:
                    path = book.getFlvPath();
                    break;
                case 6:
                    path = book.getSwfAssetPath();
                    break;
                // Link types 4 and 12 share the book's mp3 path.
                case 4:
                    path = book.getMp3Path();
                    break;
                case 7:
                    path = book.getUrlPath();
                    break;
                case 9:
                    path = book.getVirtualLearningAssetPath();
                    break;
                case 13:
                    path = book.getH264Path();
                    break;
                case 15:
                    path = book.getChromelessUrlPath();
                    break;
                case 12:
                    path = book.getMp3Path();
                    break;
            }
            
            // Removes one trailing slash from the path and one leading slash from the URL so the
            // join inserts exactly one: path base/img/ and URL /p1/a b.png become base/img/p1/a
            // b.png, then base/img/p1/a%20b.png on return.
            if (path != null) {
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                
                if (url.startsWith("/")) {
                    url = url.substring(1);
                }
                
                url = TextUtils.join("/", new String[] { path, url });
            }
        }
        
        return url.replace(" ", "%20");
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public float getLinkX() {
        return linkX;
    }

    public void setLinkX(float linkX) {
        this.linkX = linkX;
    }

    public float getLinkY() {
        return linkY;
    }

    public void setLinkY(float linkY) {
        this.linkY = linkY;
    }

    public float getLinkWidth() {
        return linkWidth;
    }

    public void setLinkWidth(float linkWidth) {
        this.linkWidth = linkWidth;
    }

    public float getLinkHeight() {
        return linkHeight;
    }

    public void setLinkHeight(float linkHeight) {
        this.linkHeight = linkHeight;
    }
    
    public float getMediaWidth() {
        return mediaWidth;
    }

    public void setMediaWidth(float mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    public float getMediaHeight() {
        return mediaHeight;
    }

    public void setMediaHeight(float mediaHeight) {
        this.mediaHeight = mediaHeight;
    }

    public String getGlossaryEntryId() {
        return glossaryEntryId;
    }
    
    public void setGlossaryEntryId(String glossaryEntryId) {
        this.glossaryEntryId = glossaryEntryId;
    }
    
    public int getPlatformId() {
        return platformId;
    }
    
    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }
    
    public boolean isTransparent() {
        return transparent;
    }
    
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
    
    public String getIsBrowserView() {
        return isBrowserView;
    }

    public void setIsBrowserView(String isBrowserView) {
        this.isBrowserView = isBrowserView;
    }
    
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
    
    public String getDownloadable() {
        return downloadable;
    }

    public void setDownloadable(String downloadable) {
        this.downloadable = downloadable;
    }
    
    @Root
    public static class RegionList extends XmlDerivedObject {

        /**
         * Optional inline list with no initializer, so regions stays null unless Simple XML or a
         * caller fills it.
         */
        @ElementList(inline=true, required=false)
        public List<Region> regions;

        public RegionList() {

        }
    }
}
