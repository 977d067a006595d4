package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The image of one icon type of a book. A path without a scheme is fetched over https.
 */
@Root(name = "icon")
public class BookIcon extends XmlDerivedObject {

    @Attribute(name = "icontypeid")
    private int iconTypeId;

    @Attribute(name = "imagepath")
    private String imagePath;

    public int getIconTypeId() {
        return iconTypeId;
    }

    public void setIconTypeId(int iconTypeId) {
        this.iconTypeId = iconTypeId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
