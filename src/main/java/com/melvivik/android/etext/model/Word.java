/*
 * Simple XML fills the raw string attributes. getRectF, getStartTime and getEndTime parse those
 * strings on first use and keep the results. invalidate runs all three at once.
 */
package com.melvivik.android.etext.model;

import android.graphics.RectF;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One spoken word of a read-aloud block: its text, its time span and its bounds on the page.
 */
@Root(name = "word")
public class Word extends XmlDerivedObject {

    @Attribute(name = "end")
    private String end;

    @Attribute(name = "start")
    private String start;

    @Attribute(name = "xMax")
    private String xMax;

    @Attribute(name = "xMin")
    private String xMin;

    @Attribute(name = "yMax")
    private String yMax;

    @Attribute(name = "yMin")
    private String yMin;

    @Attribute(name = "string")
    private String string;

    /**
     * -1 means not yet parsed. A parsed negative value would be parsed again on every call.
     */
    private int startTime = -1;
    private int endTime = -1;
    /**
     * The setters do not clear this cache, so a coordinate changed after getRectF has run leaves
     * the old rectangle in place.
     */
    private RectF rect;

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getxMax() {
        return xMax;
    }

    public void setxMax(String xMax) {
        this.xMax = xMax;
    }

    public String getxMin() {
        return xMin;
    }

    public void setxMin(String xMin) {
        this.xMin = xMin;
    }

    public String getyMax() {
        return yMax;
    }

    public void setyMax(String yMax) {
        this.yMax = yMax;
    }

    public String getyMin() {
        return yMin;
    }

    public void setyMin(String yMin) {
        this.yMin = yMin;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public RectF getRectF() {
        if (rect == null) {
            // Left is xMin, top yMin, right xMax and bottom yMax. For example, 10, 20, 50 and 30
            // give a 40 by 10 rectangle. A missing attribute throws NullPointerException and a
            // non-numeric one throws NumberFormatException.
            rect = new RectF(Float.parseFloat(xMin), Float.parseFloat(yMin), Float.parseFloat(xMax),
                    Float.parseFloat(yMax));
        }
        return rect;
    }

    public int getStartTime() {
        if (startTime < 0) {
            // Integer.parseInt accepts only whole numbers, so a value such as "1.5" throws
            // NumberFormatException.
            startTime = Integer.parseInt(start);
        }
        return startTime;
    }

    public int getEndTime() {
        if (endTime < 0) {
            endTime = Integer.parseInt(end);
        }
        return endTime;
    }

    /**
     * Pre-populates the lazily computed rectangle and start/end times.
     */
    public void invalidate() {
        // Any parse failure surfaces here, not at a later getter call.
        getRectF();
        getStartTime();
        getEndTime();
    }
}
