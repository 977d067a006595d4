package com.solvalio.android.util;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An XML element (XFA template or data, XFDF): a name, attributes, child elements in order and
 * the text of an element without child elements.
 */
public class XmlNode {
	private String name;
	private Hashtable<String, String> attributes = new Hashtable<String, String>();
	private Vector<XmlNode> children = new Vector<XmlNode>();
	private String text;

	public XmlNode(String name) {
		this.name = name;
	}

	/**
	 * The root element of an XML text, the element names as written (with their prefixes).
	 */
	public static XmlNode parse(InputStream in) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			return toNode(builder.parse(in).getDocumentElement());
		} catch (Exception e) {
			throw new XmlParseException(null, e.getMessage());
		}
	}

	/**
	 * Turns a parser feature on where this parser supports it.
	 */
	private static void trySetFeature(DocumentBuilderFactory factory, String feature) {
		try {
			factory.setFeature(feature, true);
		} catch (ParserConfigurationException e) {
			// this parser goes without it
		}
	}

	private static XmlNode toNode(Element element) {
		XmlNode node = new XmlNode(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			node.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				node.addChild(toNode((Element) child));
			}
		}
		if (node.getChildCount() == 0) {
			node.setText(element.getTextContent());
		}
		return node;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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
