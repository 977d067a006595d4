/*
 * Maps a language element with its book id, language code, description, default flag and keyboard
 * flag through Simple XML, and LanguageList collects several of them inline under a languages
 * element.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "language")
public class Language extends XmlDerivedObject {
    
    @Attribute(name = "bookid")
    private long bookId;
    
    @Attribute(name = "lang")
    private String language;
    
    @Attribute(name = "langdescription")
    private String description;
    
    /**
     * Kept as the raw XML string and converted to and from a boolean through the yes/no helpers
     * inherited from XmlDerivedObject, unlike showKeyboard, which Simple XML reads as a boolean
     * directly.
     */
    @Attribute(name = "isdefault")
    private String isDefault;
    
    @Attribute(name = "showkeyboard")
    private boolean showKeyboard;
    
    public long getBookId() {
        return bookId;
    }
    
    public void setBookId(long bookId) {
        this.bookId = bookId;
    }
    
    public String getLanguage() {
        return language;
    }
    
    public void setLanguage(String language) {
        this.language = language;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public boolean isDefault() {
        return yesNoBooleanStringToBoolean(isDefault);
    }
    
    public void setDefault(boolean isDefault) {
        this.isDefault = booleanToYesNoBooleanString(isDefault);
    }
    
    public boolean canShowKeyboard() {
        return showKeyboard;
    }
    
    public void setCanShowKeyboard(boolean canShowKeyboard) {
        this.showKeyboard = canShowKeyboard;
    }
    
    @Root(name = "languages")
    public static class LanguageList extends XmlDerivedObject {
        
        @ElementList(inline = true, required = false)
        private List<Language> languages;
        
        public List<Language> getLanguages() {
            return languages;
        }
    }
    
    /**
     * Adds no members, so it reads and writes exactly the attributes of Language under a distinct
     * type.
     */
    public static class GlossaryLanguage extends Language {
        
    }
    
    /**
     * Likewise adds nothing to Language.
     */
    public static class DefaultGlossaryLanguage extends Language {
        
    }
    
}
