/*
 * Holds one audio-text display setting read from an "audiotext" XML element, plus a nested list
 * type that picks settings for a given Block. Each setting is keyed by its block type and its word
 * type. The list compares the block type with Block.getBlocktype() to return either all settings
 * for a block or the single active or inactive word setting. Every attribute is required by
 * default in the XML mapping, so a parsed setting always carries a block type and a word type for
 * those comparisons.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "audiotext")
public class AudioTextSetting extends XmlDerivedObject {

    /**
     * Word types compared against wordType: "S" selects the active-word setting and "M" the
     * inactive-word one.
     */
    private static final String ACTIVE_WORD_TYPE = "S";
    private static final String INACTIVE_WORD_TYPE = "M";
    public static final int UNDERLINE_HALF_THICKNESS = 1;
    public static final String UNDERLINE_TEXT_STYLE = "U";
    
    @Attribute(name = "bookid")
    private long bookId;
    
    @Attribute(name = "blocktype")
    private String blockType;
    
    @Attribute(name = "wordtype")
    private String wordType;
    
    @Attribute(name = "color")
    private String color;

    @Attribute(name = "transparency")
    private int transparency;
    
    @Attribute(name = "textstyle")
    private String textStyle;

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getBlockType() {
        return blockType;
    }

    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    public String getWordType() {
        return wordType;
    }

    public void setWordType(String wordType) {
        this.wordType = wordType;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(String textStyle) {
        this.textStyle = textStyle;
    }

    @Root(name = "audiotextlist")
    public static class AudioTextSettingsList extends XmlDerivedObject {

        /**
         * Inline with required=false, so an empty "audiotextlist" element leaves list null rather
         * than empty.
         */
        @ElementList(inline = true, required = false)
        private List<AudioTextSetting> list;

        public List<AudioTextSetting> getAudioTextSettings() {
            return list;
        }

        public void setAudioTextSettings(List<AudioTextSetting> list) {
            this.list = list;
        }

        /**
         * Returns null when no list was parsed, but an empty list when the list exists and nothing
         * matches, so callers must tell the two apart. Results keep the parsed order.
         */
        public List<AudioTextSetting> getSettingsForBlock(Block b) {
            if (list == null) {
                return null;
            }

            List<AudioTextSetting> results = new ArrayList<AudioTextSetting>();
            for (AudioTextSetting s : list) {
                if (s.getBlockType().equals(b.getBlocktype())) {
                    results.add(s);
                }
            }

            return results;
        }

        public AudioTextSetting getActiveWordSettingForBlock(Block b) {
            return getWordSettingForBlock(b, ACTIVE_WORD_TYPE);
        }

        public AudioTextSetting getInactiveWordSettingForBlock(Block b) {
            return getWordSettingForBlock(b, INACTIVE_WORD_TYPE);
        }

        /**
         * Linear scan that returns the first setting matching both the block's type and the
         * requested word type, so later duplicates are ignored. It returns null when the list is
         * absent or nothing matches. For example, with settings (P,M) then (P,S), asking for "S"
         * on a block of type P returns the second one.
         */
        private AudioTextSetting getWordSettingForBlock(Block b, String wordType) {
            AudioTextSetting result = null;

            if (list == null) {
                return result;
            }

            for (AudioTextSetting s : list) {
                if (s.getBlockType().equals(b.getBlocktype())) {
                    if (s.getWordType().equals(wordType)) {
                        result = s;
                        break;
                    }
                }
            }

            return result;
        }
    }
}
