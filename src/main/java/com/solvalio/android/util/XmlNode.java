package com.solvalio.android.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element (XFA template or data): a name, attributes and child elements in order.
 */
public class XmlNode {
	private String name;
	private Hashtable<String, String> attributes = new Hashtable<String, String>();
	private Vector<XmlNode> children = new Vector<XmlNode>();

	public XmlNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value.toString());
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void addChild(XmlNode child) {
		children.add(child);
	}

	public int getChildCount() {
		return children.size();
	}

	public XmlNode getChildAt(int i) {
		return children.get(i);
	}
}
