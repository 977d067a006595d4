/*
 * Maps a book settings XML element onto fields and writes them back out as a single self-closing
 * booksettings element. Trial and expiry state are real boolean attributes, while the relaunch
 * flag is kept as a yes/no string and converted through inherited helpers on each get and set.
 * toXmlString walks the class's own annotated fields by reflection, so any new field with an
 * Attribute annotation is written out with no further change. The default highlight colour falls
 * back to the first highlight colour when it is first read.
 */
package com.melvivik.android.etext.model;

import java.lang.reflect.Field;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BookSettings extends XmlDerivedObject
{   
    @Attribute(name = "istrial")
    private boolean isTrial;
    
    @Attribute(name = "isexpiringwithinwarningperiod")
    private boolean expiringWithingWarningPeriod;
    
    @Attribute(name = "isexpired")
    private boolean expired;
    
    @Attribute(name = "registrationurl")
    private String registrationUrl;
    
    /**
     * Stored as the raw attribute text; read and write it only through
     * relaunchesBookToLastPageVisited and its setter, which convert it to and from boolean.
     */
    @Attribute(name = "relaunchbooktolastpagevisited")
    private String shouldRelaunchBookToLastPageVisited;
    
    @Attribute(name = "defaulthighlightcolor")
    private String defaultHighlightColor;
    
    @Attribute(name = "highlightcolor1")
    private String highlightColor1;
    
    @Attribute(name = "highlightcolor2")
    private String highlightColor2;
    
    @Attribute(name = "highlightcolor3")
    private String highlightColor3;
    
    @Attribute(name = "subscriptionurl", required=false)
    private String subscriptionUrl;
    
    
    public boolean isTrial()
    {
        return this.isTrial;
    }

    public void setTrial(boolean bool)
    {
        this.isTrial = bool;
    }

    
    public boolean isExpiringWithingWarningPeriod()
    {
        return this.expiringWithingWarningPeriod;
    }

    public void setExpiringWithingWarningPeriod(boolean bool)
    {
        this.expiringWithingWarningPeriod = bool;
    }

    
    public boolean isExpired()
    {
        return this.expired;
    }

    public void setExpired(boolean bool)
    {
        this.expired = bool;
    }
    

    public String getRegistrationUrl()
    {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl)
    {
        this.registrationUrl = registrationUrl;
    }

    public boolean relaunchesBookToLastPageVisited()
    {
        return yesNoBooleanStringToBoolean(shouldRelaunchBookToLastPageVisited);
    }

    public void setRelaunchesBookToLastPageVisited(boolean relaunchBookToLastPageVisited)
    {
        this.shouldRelaunchBookToLastPageVisited =
            booleanToYesNoBooleanString(relaunchBookToLastPageVisited);
    }
    
    
    public String getDefaultHighlightColor()
    {
        // The fallback to highlightColor1 is stored in the field, so later calls keep returning it
        // even if highlightColor1 changes; toXmlString reads the field directly and so writes the
        // fallback only once this getter has run.
        if ((defaultHighlightColor == null) && (highlightColor1 != null))
        {
            defaultHighlightColor = highlightColor1;
        }
        
        return this.defaultHighlightColor;
    }

    public void setDefaultHighlightColor(String defaultHighlightColor)
    {
        this.defaultHighlightColor = defaultHighlightColor;
    }

    public String getHighlightColor1()
    {
        return this.highlightColor1;
    }

    public void setHighlightColor1(String highlightColor1)
    {
        this.highlightColor1 = highlightColor1;
    }

    public String getHighlightColor2()
    {
        return this.highlightColor2;
    }

    public void setHighlightColor2(String highlightColor2)
    {
        this.highlightColor2 = highlightColor2;
    }

    public String getHighlightColor3()
    {
        return this.highlightColor3;
    }

    public void setHighlightColor3(String highlightColor3)
    {
        this.highlightColor3 = highlightColor3;
    }
    

    public String getSubscriptionUrl()
    {
        return this.subscriptionUrl;
    }

    public void setSubscriptionUrl(String subscriptionUrl)
    {
        this.subscriptionUrl = subscriptionUrl;
    }

    @Override
    public String toXmlString()
    {
        StringBuilder sb = new StringBuilder(32);
        
        sb.append("<booksettings ");
        
        Object value;
        // getDeclaredFields returns fields in no guaranteed order, so the attribute order in the
        // output may vary; fields without an Attribute annotation are skipped.
        for (Field field : BookSettings.class.getDeclaredFields())
        {
            Attribute attribute = field.getAnnotation(Attribute.class);
            
            if (attribute != null)
            {
                // Reset for each field so that a failed read leaves null and the attribute is left
                // out, instead of repeating the previous field's value.
                value = null;
                try
                {
                    value = field.get(this);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                
                // Null strings, such as an absent subscriptionUrl, are omitted; the boolean fields
                // come back boxed and never null, so they always print as true or false.
                if (value != null)
                {
                    sb.append(attribute.name());
                    sb.append("=\"");
                    // String.valueOf followed by escaping means a URL such as a?x=1&y=2 is written
                    // as a?x=1&amp;y=2.
                    sb.append(escapeXmlAttribute(String.valueOf(value)));
                    sb.append("\" ");
                }
            }
        }
        
        // Every attribute is followed by a space, so the output ends with a space before the
        // closing />.
        sb.append("/>");
        
        return sb.toString();
    }

    /**
     * Replaces the five XML special characters one character at a time, so existing entities are
     * escaped again: "&amp;" becomes "&amp;amp;". All other characters pass through unchanged.
     * Expects non-null text, which String.valueOf always supplies here.
     */
    private static String escapeXmlAttribute(String text)
    {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }
}
