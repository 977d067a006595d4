/*
 * Reads a glossary element made of up to three optional children, an entry, a term and a
 * definition, into nested holder objects, and exposes their values through flat getters and
 * setters on the outer class. Each accessor reads or writes straight through the matching child,
 * so that child must be present in the parsed XML before the accessor is used.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "glossary")
public class GlossaryTerm extends XmlDerivedObject
{
    /**
     * The entry carries the id, master term and term text; getGlossaryEntryId, getMasterTerm and
     * getGlossaryTerm all read from it.
     */
    @Element(name = "glossentry", required = false)
    private GlossEntry glossEntry;
    
    /**
     * Supplies the language, audio, media and numeric fields; int attributes that are absent leave
     * those values at 0.
     */
    @Element(name = "glossterm", required = false)
    private GlossTerm glossTerm;
    
    @Element(name = "glossdef", required = false)
    private GlossDef glossDef;

    
    public String getGlossaryEntryId()
    {
        return glossEntry.glossaryEntryId;
    }

    public void setGlossaryEntryId(String glossaryEntryId)
    {
        glossEntry.glossaryEntryId = glossaryEntryId;
    }

    
    public String getMasterTerm()
    {
        return glossEntry.masterTerm;
    }

    public void setMasterTerm(String masterTerm)
    {
        glossEntry.masterTerm = masterTerm;
    }

    
    public String getGlossaryTerm()
    {
        return glossEntry.glossaryTerm;
    }

    public void setGlossaryTerm(String glossaryTerm)
    {
        glossEntry.glossaryTerm = glossaryTerm;
    }

    
    public String getLanguage()
    {
        return glossTerm.language;
    }

    public void setLanguage(String language)
    {
        glossTerm.language = language;
    }

    
    public String getCompleteAudio()
    {
        return glossTerm.completeAudio;
    }

    public void setCompleteAudio(String completeAudio)
    {
        glossTerm.completeAudio = completeAudio;
    }

    
    public String getMedia()
    {
        return glossTerm.media;
    }

    public void setMedia(String media)
    {
        glossTerm.media = media;
    }

    
    /**
     * Height and width come from separate attributes, and the getters return the parsed ints
     * unchanged, with no unit conversion.
     */
    public int getMediaHeight()
    {
        return glossTerm.mediaHeight;
    }

    public void setMediaHeight(int mediaHeight)
    {
        glossTerm.mediaHeight = mediaHeight;
    }

    
    public int getMediaWidth()
    {
        return glossTerm.mediaWidth;
    }

    public void setMediaWidth(int mediaWidth)
    {
        glossTerm.mediaWidth = mediaWidth;
    }

    
    public int getLinkTypeId()
    {
        return glossTerm.linkTypeId;
    }

    public void setLinkTypeId(int linkTypeId)
    {
        glossTerm.linkTypeId = linkTypeId;
    }

    
    public int getVersion()
    {
        return glossTerm.version;
    }

    public void setVersion(int version)
    {
        glossTerm.version = version;
    }

    
    public String getDefinition()
    {
        return glossDef.definition;
    }

    public void setDefinition(String definition)
    {
        glossDef.definition = definition;
    }

    
    /**
     * The outer class's accessors read and write these public fields directly; every attribute is
     * optional, so a missing one stays null.
     */
    @Root(name = "glossentry")
    public static class GlossEntry extends XmlDerivedObject
    {
        @Attribute(name = "glossaryentryid", required = false)
        public String glossaryEntryId;
        
        @Attribute(name = "masterterm", required = false)
        public String masterTerm;
        
        @Attribute(name = "glossaryterm", required = false)
        public String glossaryTerm;
    }
    
    
    /**
     * The four int attributes default to 0 when missing, so a media size of 0 can mean either that
     * it was absent or that the XML gave zero.
     */
    @Root(name = "glossterm")
    public static class GlossTerm extends XmlDerivedObject
    {
        @Attribute(name = "lang", required = false)
        public String language;
        
        @Attribute(name = "completeaudio", required = false)
        public String completeAudio;
        
        @Attribute(name = "media", required = false)
        public String media;
        
        @Attribute(name = "mediaheight", required = false)
        public int mediaHeight;
        
        @Attribute(name = "mediawidth", required = false)
        public int mediaWidth;
        
        @Attribute(name = "linktypeid", required = false)
        public int linkTypeId;
        
        @Attribute(name = "version", required = false)
        public int version;
    }
    
    
    @Root(name = "glossdef")
    public static class GlossDef extends XmlDerivedObject
    {
        /**
         * Takes the element's text content rather than an attribute, so <glossdef>A short
         * meaning</glossdef> yields "A short meaning".
         */
        @Text
        public String definition;
    }
}
