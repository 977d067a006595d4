package com.melvivik.android.etext.model;

import org.simpleframework.xml.Root;

/**
 * The notessearchcriteria element of a notes reply. Nothing reads a value from it.
 */
@Root(name = "notessearchcriteria")
public class NotesSearchCriteria extends XmlDerivedObject {
}
