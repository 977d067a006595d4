/*
 * Wraps the optional ipadfeatures child. Without it getTabletFeatures returns null, which the
 * launch loader checks before saving settings.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "bookfeatures")
public class BookFeatures extends XmlDerivedObject {

    @Element(name = "ipadfeatures", required = false)
    private TabletFeatures tabletFeatures;

    public TabletFeatures getTabletFeatures() {
        return tabletFeatures;
    }

    public void setTabletFeatures(TabletFeatures tabletFeatures) {
        this.tabletFeatures = tabletFeatures;
    }
}
