package com.melvivik.android.etext.model;

import org.simpleframework.xml.Root;

/**
 * The userdetails reply element. Nothing reads a value from it.
 */
@Root(name = "userdetails")
public class UserDetails extends XmlDerivedObject {
}
