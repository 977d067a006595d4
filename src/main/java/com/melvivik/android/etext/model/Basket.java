/*
 * Maps a "b" XML element to a basket of entries, plus a collection type "bc" that finds baskets by
 * their numeric type. Several attributes are stored as yes/no strings. Each of these has a raw
 * string accessor next to boolean accessors that convert through the helpers in XmlDerivedObject.
 * All attributes are optional, so absent ones leave numbers at 0 and strings at null.
 * BasketCollection scans its baskets in list order and compares getType() against the BASKET_TYPE
 * constants.
 */
package com.melvivik.android.etext.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "b")
public class Basket extends XmlDerivedObject implements Serializable {

    /**
     * Pinned serial version; Java serialization compares it when reading a stored basket back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Values matched against the "t" attribute through getType(). BasketCollection.getBasketOfType
     * and getTocLmdt look baskets up by these numbers.
     */
    public static final int BASKET_TYPE_TOC = 1;
    public static final int BASKET_TYPE_GLOSSARY = 2;
    public static final int BASKET_TYPE_INDEX = 3;
    public static final int BASKET_TYPE_CUSTOM = 4;
    public static final int BASKET_TYPE_STANDARD = 5;
    public static final int BASKET_TYPE_ASSESSMENT = 6;
    
    /**
     * The blaha, isCustom, blahw and enabledForTablet fields hold yes/no strings. The isX methods
     * read them as booleans, and the boolean setters write them back as strings.
     */
    @Attribute(name = "a", required = false)
    private String blaha;
    
    @Attribute(name = "c", required = false)
    private String isCustom;
    
    @Attribute(name = "i", required = false)
    private long id;
    
    @Attribute(name = "lmdt", required = false)
    private long lmdt;
    
    @Attribute(name = "l", required = false)
    private String language;
    
    @Attribute(name = "n", required = false)
    private String name;
    
    @Attribute(name = "o", required = false)
    private int order;
    
    @Attribute(name = "r", required = false)
    private int roleTypeId;
    
    @Attribute(name = "t", required = false)
    private int type;
    
    @Attribute(name = "s", required = false)
    private int blahs;
    
    @Attribute(name = "w", required = false)
    private String blahw;
    
    @Attribute(name = "ipad", required = false)
    private String enabledForTablet;
    
    /**
     * Inline list with required=false: BasketEntry children of the basket element are collected
     * directly, and a basket with none keeps entries null.
     */
    @ElementList(inline = true, name = "baskets", required = false)
    private List<BasketEntry> entries;
    
    /**
     * Writes the raw string as given. setIsCustom(boolean) is the converting form, and both
     * setters write the same field.
     */
    public void setCustom(String isCustom) {
        this.isCustom = isCustom;
    }

    public String getCustom() {
        return this.isCustom;
    }
    
    public boolean isCustom() {
        return yesNoBooleanStringToBoolean(this.isCustom);
    }
    
    public void setIsCustom(boolean isCustom) {
        this.isCustom = booleanToYesNoBooleanString(isCustom);
    }
    
    public long getId() {
        return this.id;
    }
    
    public void setId(long id) {
        this.id = id;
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
    
    public String getLanguage() {
        return this.language;
    }
    
    public void setLanguage(String language) {
        this.language = language;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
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

    public int getBlahs() {
        return blahs;
    }

    public void setBlahs(int blahs) {
        this.blahs = blahs;
    }

    public String getBlahw() {
        return blahw;
    }
    
    public boolean isBlahw() {
        return yesNoBooleanStringToBoolean(this.blahw);
    }
    
    public void setBlahw(boolean blahw) {
        this.blahw = booleanToYesNoBooleanString(blahw);
    }

    public String getBlaha() {
        return blaha;
    }
    
    public boolean isBlaha() {
        return yesNoBooleanStringToBoolean(this.blaha);
    }
    
    public void setBlaha(boolean blaha) {
        this.blaha = booleanToYesNoBooleanString(blaha);
    }

    public List<BasketEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<BasketEntry> entries) {
        this.entries = entries;
    }

    public long getLmdt() {
        return lmdt;
    }

    public void setLmdt(long lmdt) {
        this.lmdt = lmdt;
    }

    @Root(name = "bc")
    public static class BasketCollection extends XmlDerivedObject {

        /**
         * Public field mapped from the "i" attribute and kept as a string, unlike Basket's long
         * id.
         */
        @Attribute(name = "i", required = false)
        public String id;
        
        @ElementList(inline = true, required = false)
        private List<Basket> baskets;

        /**
         * Returns the first basket whose type equals basketType, or null when none matches; later
         * baskets of the same type are never reached.
         */
        public Basket getBasketOfType(int basketType) {
            for (Basket b : getBaskets()) {
                if (b.getType() == basketType) return b;
            }
            return null;
        }

        public List<Basket> getBaskets() {
            return baskets;
        }

        public void setBaskets(List<Basket> baskets) {
            this.baskets = baskets;
        }
        
        /**
         * Returns the lmdt of the first basket of type BASKET_TYPE_TOC (1), or -1 when there is
         * none. For example, baskets of types 2 then 1, with lmdt 50 on the second, give 50.
         */
        public long getTocLmdt() {
            for (Basket b : getBaskets()) {
                if (b.getType() == Basket.BASKET_TYPE_TOC) return b.getLmdt();
            }
            return -1l;
        }
    }
}
