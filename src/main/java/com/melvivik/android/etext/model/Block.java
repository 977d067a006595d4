/*
 * Holds one timed region read from XML: its bounds and its start and end times arrive as strings,
 * and its words arrive as an inline list. The rectangle and the integer times are parsed lazily on
 * first use and then cached. invalidate() fills all three caches at once, so later calls do no
 * parsing. getWordAtTime uses the per-word times to find the word whose range contains a given
 * time.
 */
package com.melvivik.android.etext.model;

import android.graphics.RectF;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Block extends XmlDerivedObject {
    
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
    
    @Attribute(name = "blocktype")
    private String blocktype;

    @ElementList(inline = true, required = false)
    private List<Word> words;

    /**
     * -1 marks a time not yet parsed. If start or end itself parses to a negative number, the
     * cache stays unset and the string is parsed again on every call.
     */
    private int startTime = -1;
    private int endTime = -1;
    /**
     * Cached bounds built once; setting new coordinate strings afterwards does not rebuild it.
     */
    private RectF rect;

    public String getBlocktype() {
        return blocktype;
    }

    public void setBlocktype(String blocktype) {
        this.blocktype = blocktype;
    }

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

    public List<Word> getWords() {
        return words;
    }

    public void setWords(List<Word> words) {
        this.words = words;
    }

    /**
     * Builds left, top, right and bottom from xMin, yMin, xMax and yMax. A non-numeric coordinate
     * makes Float.parseFloat throw NumberFormatException, and a null one makes it throw
     * NullPointerException.
     */
    public RectF getRectF() {
        if (rect == null) {
            rect = new RectF(Float.parseFloat(xMin), Float.parseFloat(yMin), Float.parseFloat(xMax),
                    Float.parseFloat(yMax));
        }
        return rect;
    }
    
    public int getStartTime() {
        if (startTime < 0) {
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
     * Returns the first word whose range contains time, with both ends inclusive, so at a shared
     * boundary the earlier word wins. For example, words spanning 0–500 and 500–900 give the first
     * word for time 500. Returns null when there are no words or none matches.
     */
    public Word getWordAtTime(int time) {
        Word result = null;
        if (getWords() == null) {
            return null;
        }
        for (Word w : getWords()) {
            if (time >= w.getStartTime() && time <= w.getEndTime()) {
                result = w;
                break;
            }
        }
        return result;
    }

    /**
     * Pre-populates the lazily computed rectangle and start/end times.
     */
    public void invalidate() {

        if (rect == null) {
            rect = new RectF(Float.parseFloat(xMin), Float.parseFloat(yMin), Float.parseFloat(xMax),
                    Float.parseFloat(yMax));
        }

        if (startTime < 0) {
            startTime = Integer.parseInt(start);
        }

        if (endTime < 0) {
            endTime = Integer.parseInt(end);
        }
    }
}
