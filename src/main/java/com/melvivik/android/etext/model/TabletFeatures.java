/*
 * Maps the ipadfeatures element. The two view flags are required attributes. The hotspot fields
 * are optional and read false, 0 or null when missing. Only the view flags have setters, so the
 * hotspot values come only from parsing.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * How a book is shown on a tablet: the page layouts it offers and how its link hotspots are drawn.
 */
@Root(name = "ipadfeatures")
public class TabletFeatures extends XmlDerivedObject {

    @Attribute(name = "hastwopageview")
    private boolean hasTwoPageView;

    @Attribute(name = "hasportraitview")
    private boolean hasPortraitView;

    @Attribute(name = "underlinehotspot", required = false)
    private boolean underlineHotspot;

    /**
     * An int that reads 0 when absent; no range is enforced here.
     */
    @Attribute(name = "regionhotspotalpha", required = false)
    private int regionHotspotAlpha;

    /**
     * Both colours are kept as the server's strings and are not parsed here. Each is null when
     * absent.
     */
    @Attribute(name = "underlinehotspotcolor", required = false)
    private String underlineHotspotColor;

    @Attribute(name = "underlinehotspotthickness", required = false)
    private int underlineHotspotThickness;

    @Attribute(name = "hotspotcolor", required = false)
    private String hotspotColor;

    public boolean hasTwoPageView() {
        return hasTwoPageView;
    }

    public void setHasTwoPageView(boolean hasTwoPageView) {
        this.hasTwoPageView = hasTwoPageView;
    }

    public boolean hasPortraitView() {
        return hasPortraitView;
    }

    public void setHasPortraitView(boolean hasPortraitView) {
        this.hasPortraitView = hasPortraitView;
    }

    public boolean isUnderlineHotspot() {
        return underlineHotspot;
    }

    public int getRegionHotspotAlpha() {
        return regionHotspotAlpha;
    }

    public String getUnderlineHotspotColor() {
        return underlineHotspotColor;
    }

    public int getUnderlineHotspotThickness() {
        return underlineHotspotThickness;
    }

    public String getHotspotColor() {
        return hotspotColor;
    }
}
