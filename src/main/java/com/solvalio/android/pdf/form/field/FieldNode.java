package com.solvalio.android.pdf.form.field;

import com.solvalio.android.util.XmlNode;

import java.util.Vector;

/**
 * A node of the XFA template tree (subform, field, ...): its template node, known by its "name"
 * and "id" attributes, and the data node bound to it.
 */
public class FieldNode {
	private XmlNode bindNode;
	private XmlNode resultNode;
	private Vector<FieldNode> children = new Vector<FieldNode>();

	/**
	 * Deep makes the template's children child nodes, all the way down. The parent is not kept.
	 */
	public FieldNode(FieldNode parent, XmlNode bindNode, boolean deep) {
		this.bindNode = bindNode;
		for (int i = 0; deep && i < bindNode.getChildCount(); i++) {
			children.add(new FieldNode(this, bindNode.getChildAt(i), true));
		}
	}

	public XmlNode getBindNode() {
		return bindNode;
	}

	public XmlNode getResultNode() {
		return resultNode;
	}

	public void bindTo(XmlNode data) {
		resultNode = data;
	}

	/**
	 * Adds a child node for the given node, without its children.
	 */
	public void addNode(XmlNode node) {
		children.add(new FieldNode(this, node, false));
	}

	/**
	 * The child named as the data node, at the data node's index among its namesakes, bound to it.
	 */
	public FieldNode matchChild(XmlNode data, int index) {
		FieldNode f = findByName(data.getName(), index, false);
		if (f != null) {
			f.bindTo(data);
		}
		return f;
	}

	public FieldNode findByName(String name, int index, boolean deep) {
		return find("name", name, index, deep);
	}

	public FieldNode findById(String id, int index, boolean deep) {
		return find("id", id, index, deep);
	}

	/**
	 * The children whose template element has the given name (e.g. "subform").
	 */
	public Vector getNodes(String type) {
		Vector<FieldNode> found = new Vector<FieldNode>();
		collect(null, type, false, found);
		return found;
	}

	/**
	 * The index-th match among the children, or among all descendants in document order when
	 * deep; null past the last.
	 */
	private FieldNode find(String attribute, String value, int index, boolean deep) {
		Vector<FieldNode> found = new Vector<FieldNode>();
		collect(attribute, value, deep, found);
		return index < found.size() ? found.get(index) : null;
	}

	// a null attribute compares the element name
	private void collect(String attribute, String value, boolean deep, Vector<FieldNode> found) {
		for (FieldNode child : children) {
			XmlNode n = child.bindNode;
			if (value.equals(attribute == null ? n.getName() : n.getAttribute(attribute))) {
				found.add(child);
			}
			if (deep) {
				child.collect(attribute, value, deep, found);
			}
		}
	}
}
