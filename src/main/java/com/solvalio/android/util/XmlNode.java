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

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(String key, Object value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value.toString());
		}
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

	/**
	 * The first child element with the name, or null.
	 */
	public XmlNode getChild(String name) {
		Vector found = getChildren(name);
		return found.isEmpty() ? null : (XmlNode) found.get(0);
	}

	/**
	 * The child elements with the name, in order.
	 */
	public Vector getChildren(String name) {
		Vector<XmlNode> found = new Vector<XmlNode>();
		for (XmlNode child : children) {
			if (child.name.equals(name)) {
				found.add(child);
			}
		}
		return found;
	}
}
