package com.solvalio.android.pdf.form.field;

import com.solvalio.android.debug.Logger;
import com.solvalio.android.util.XmlNode;

import java.util.Hashtable;

/**
 * Binds XML data nodes to the tree of field nodes and resolves field names to field nodes.
 */
public class FieldMapper {

	public FieldNode root;



	public FieldMapper(XmlNode rootData) {
		this.root = new FieldNode(null, rootData, true);
	}



    /**
     * Names ending in a backslash fold into the child's name, with every backslash turned into a
     * dot. For example, parent "a\" and child "b" give "a.b".
     */
    private String prefixNames(AbstractFormField f, String name) {
        if (f != null && f.getFieldName().endsWith("\\")){
            return prefixNames(f.getParent(), f.getFieldName().replace('\\', '.') + name);
        }

        return name;
    }


	private void walkNodes(FieldNode parent, XmlNode node, Hashtable counts){
		for (int i = 0; i < node.getChildCount(); i++){
			
			XmlNode child = node.getChildAt(i);
			
			// track the current count for this node type.
			Integer num = (Integer)counts.get(child.getName());			
			Integer index = num == null ? new Integer(0) : new Integer(num.intValue() + 1);
			counts.put(child.getName(), index);
			

			bindNode(parent, node.getChildAt(i), index.intValue() );
		
		}
	}


	private boolean bindNode(FieldNode parent, XmlNode node, int index){		
		
		FieldNode fNode = parent.matchChild(node, index);

		Hashtable counts = new Hashtable();
		if (fNode != null) {
			walkNodes(fNode, node, counts);
			return true;
		}

		Logger.logMessage("NO MATCH - " + node.getName());
		return false;
	}


	/**
	 * "name[2]" looks up the name at index 2, and a missing bracket pair means index 0. A leading
	 * '#' searches by id. An unparsable index or an empty name returns null.
	 */
	public FieldNode resolvePath(FieldNode root, String typedName) {

		FieldNode f = null;		
		int startBox = typedName.indexOf('[');
		int endBox   = typedName.indexOf(']');

		int index = 0;
		String fname = null;

		if (startBox != -1 && endBox != -1 && endBox > startBox) {
			try {
				index = Integer.parseInt(typedName.substring(startBox + 1, endBox));
			} catch (Throwable t) {
				return null;
			}

			fname = typedName.substring(0, startBox);
		} else {
			fname = typedName;
		}

		if (fname.length() > 0) {
			if (fname.charAt(0) == '#') {
				f = root.findById(fname.substring(1), index, false);
			} else {
				f = root.findByName(fname, index, false);
			}
		}

		return f;
	}


	public FieldNode findFieldNode(AbstractFormField f) {


		FieldNode lastResolved = null;
		String searchName = null;
		
		if (f.getParent() == null) {
			lastResolved = root;			
			searchName = f.getFieldName();
		} else {			
			lastResolved = findFieldNode(f.getParent());
			if (lastResolved == null) {
				return null;
			}
			
			// A backslash-suffixed field has no node of its own; it shares its parent's node.
			if (f.getFieldName().endsWith("\\")){
				return lastResolved;
			}
			
			searchName = prefixNames(f.getParent(), f.getFieldName());
		}
		
				
		return resolvePath(lastResolved, searchName);
	}
	
	
	public FieldNode findNode(String fieldName) {
		return resolvePath(root, fieldName);
	}


	public void bindData(XmlNode data){
		
		// When the data does not match at the root, it is bound to the first subform node, if any, and
		// walked again. The data node is added to the root either way.
		if (!bindNode(root, data, 0) && root.getNodes("subform").size() > 0) {
			// try binding to the subform
			FieldNode n = (FieldNode) root.getNodes("subform").get(0);			
			n.bindTo(data);

			// try a second time
			walkNodes(n, data, new Hashtable());
		}
		
		root.addNode(data);
	}

}
