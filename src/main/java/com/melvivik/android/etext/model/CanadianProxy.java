/*
 * Keeps three process-wide, mutable string-to-string maps as static fields, which start empty
 * here, and offers MappedUrls to copy UrlMapping's values into a new list; the private constructor
 * keeps the class from being instantiated.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CanadianProxy
{
    public static HashMap<String, String> UrlMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
    };
    
    public static HashMap<String, String> ReverseUrlMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
    };
    
    /**
     * The returned list is a fresh copy in HashMap iteration order, so changing it leaves
     * UrlMapping untouched.
     */
    public static ArrayList<String> MappedUrls()
    {
      Collection<String> values = UrlMapping.values();
      ArrayList<String> arrayList = new ArrayList<String>();
      arrayList.addAll(values);
      return arrayList;
  }
    
    public static HashMap<String, String> SubscriptionUrlMapping = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
    };

    private CanadianProxy()
    {
        
    }

}
