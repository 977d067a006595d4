/*
 * Maps a "be" XML element to a node in a tree of basket entries; each node holds an optional "lv"
 * link and inline child entries of the same type. Besides the parsed attributes, each entry
 * carries a glossary term, parent ids and a child index that are filled in after parsing.
 * isLinkValidType combines the link type with the entry's yes/no tablet flag, read through the
 * XmlDerivedObject helpers. Link stores its type as one of the numbered constants and its target
 * as the element text.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "be")
public class BasketEntry extends XmlDerivedObject {
    
    public static final String BASKET_IS_BROWSER_VIEW = "isBrowserView";
    public static final String BASKET_LINK_VALUE = "BasketEntry:Link:Value";
    public static final String BASKET_LINK_TYPE = "BasketEntry:Link:Type";
    
    /**
     * The string "i" attribute is kept as guid, while the numeric "bi" attribute becomes the int
     * id; the two are separate fields.
     */
    @Attribute(name = "i", required = false)
    private String guid;
    
    @Attribute(name = "bi", required = false)
    private int id;
    
    @Attribute(name = "t", required = false)
    private int type;
    
    @Attribute(name = "n", required = false)
    private String name;
    
    @Attribute(name = "le", required = false)
    private int level;
    
    @Attribute(name = "r", required = false)
    private int roleTypeId;
    
    @Attribute(name = "ipad", required = false)
    private String enabledForTablet;
    
    @Element(name = "lv", required = false)
    private Link link;

    /**
     * Recursive inline list: nested "be" elements become children, and an entry with none keeps
     * children null.
     */
    @ElementList(inline = true, required = false)
    private List<BasketEntry> children;
    
    /* Data that is not mapped from xml and must be set manually */
    private GlossaryTerm glossaryTerm;
    /**
     * The parent basket id is a long, matching Basket.getId(), while the parent entry id is an
     * int, matching getId() here.
     */
    private long parentBasketId;
    private int parentBasketEntryId;
    private int childIndex;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public void setParentBasketId(long basketId) {
        this.parentBasketId = basketId;
    }
    
    public long getParentBasketId() {
        return parentBasketId;
    }
    
    public void setParentBasketEntryId(int basketEntryId) {
        this.parentBasketEntryId = basketEntryId;
    }
    
    public int getParentBasketEntryId() {
        return parentBasketEntryId;
    }
    
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
    
    public void setIpad(String enabledForTablet) {
        this.enabledForTablet = enabledForTablet;
    }

    public String getIpad() {
        return this.enabledForTablet;
    }
    
    public boolean isEnabledForTablet() {
        return yesNoBooleanStringToBoolean(this.enabledForTablet);
    }
    
    public void setEnabledForTablet(boolean enabledForTablet) {
        this.enabledForTablet = booleanToYesNoBooleanString(enabledForTablet);
    }
    
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRoleTypeId() {
        return roleTypeId;
    }

    public void setRoleTypeId(int roleTypeId) {
        this.roleTypeId = roleTypeId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public void setGlossaryTerm(GlossaryTerm glossaryTerm) {
        this.glossaryTerm = glossaryTerm;
    }
    
    public GlossaryTerm getGlossaryTerm() {
        return this.glossaryTerm;
    }

    public List<BasketEntry> getChildren() {
        return children;
    }

    public void setChildren(List<BasketEntry> children) {
        this.children = children;
    }

    public int getChildIndex() {
        return childIndex;
    }

    /**
     * Stores the position under the parent as given; the value is not checked against any children
     * list.
     */
    public void setChildIndex(int childCount) {
        this.childIndex = childCount;
    }

    /**
     * True only for a non-null, non-empty list, so a null children field and an empty one give the
     * same answer.
     */
    public boolean hasChildren() {
        return (children != null && !children.isEmpty());
    }
    
    /**
     * True only when a link exists, its type is neither FLV (2) nor SWF (6), and the entry's
     * tablet flag reads as true. For example, an MP3 link (type 4) on an enabled entry passes,
     * while a SWF link fails whatever the flag says. The flag checked belongs to the entry, not to
     * the link.
     */
    public boolean isLinkValidType() {
        return (link != null 
                && link.getType() != Link.Link_Type_FLV 
                && link.getType() != Link.Link_Type_SWF
                && isEnabledForTablet());
    }
    
    @Root(name = "lv")
    public static class Link extends XmlDerivedObject {
        
        /**
         * Numbered link types matched against the "t" attribute; isLinkValidType rejects types 2
         * and 6.
         */
        public static final int Link_Type_Image = 1;
        public static final int Link_Type_FLV = 2;
        public static final int Link_Type_Glossary = 3;
        public static final int Link_Type_MP3 = 4;
        public static final int Link_Type_Page = 5;
        public static final int Link_Type_SWF = 6;
        public static final int Link_Type_URL = 7;
        public static final int Link_Type_Email = 8;
        public static final int Link_Type_VirtualAsset = 9;
        public static final int Link_Type_Speech = 10;
        public static final int Link_Type_Link = 11;
        public static final int Link_Type_FacelessAudio = 12;
        public static final int Link_Type_H264Video = 13;
        public static final int Link_Type_LaunchApp = 14;
        public static final int Link_Type_ChromelessURL = 15;
        public static final int Link_Type_Unsupported = 16;
        
        /**
         * Raw "ibv" attribute kept as a string; unlike the entry's tablet flag, no boolean
         * conversion is offered here.
         */
        @Attribute(name = "ibv", required = false)
        private String isBrowserView;
        
        @Attribute(name = "t", required = false)
        private int type;
        
        /**
         * Filled from the text content of the "lv" element rather than from an attribute.
         */
        @Text
        private String value;

        public String getIsBrowserView() {
            return isBrowserView;
        }

        public void setIsBrowserView(String isBrowserView) {
            this.isBrowserView = isBrowserView;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
