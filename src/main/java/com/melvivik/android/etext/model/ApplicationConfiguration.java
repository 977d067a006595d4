package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Server-wide settings: the folder under a book's assets that holds its thumbnails.
 */
@Root(name = "appconfig")
public class ApplicationConfiguration extends XmlDerivedObject {

    @Attribute(name = "thumbnailfolder")
    private String thumbnailFolderName;

    public String getThumbnailFolderName() {
        return thumbnailFolderName;
    }

    public void setThumbnailFolderName(String thumbnailFolderName) {
        this.thumbnailFolderName = thumbnailFolderName;
    }
}
