/*
 * Unchecked exception whose message names the element being parsed and the reason, with or without
 * a line number.
 */
package com.solvalio.android.util;

/**
 * Indicates a parsing error during XML definition file parsing
 */
public class XmlParseException extends RuntimeException {
	public XmlParseException (String element, int iLineNo, String sMsg){
		super("XML Parse Exception during parsing of " + (element != null ? "a " + element + " element" : "the XML definition") + 
				" at line " + iLineNo + ": " + sMsg);
	}
	
	public XmlParseException (String element, String sMsg){
		super("XML Parse Exception during parsing of " + (element != null ? "a " + element + " element" : "the XML definition") + ": " + sMsg);
	}
}
