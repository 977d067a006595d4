package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.core.PDFNumbers;
import com.solvalio.android.pdf.core.PDFWriter;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.graphics.RenderState;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.util.DataNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

/**
 * A non-terminal field that only groups kids. It has no type or value of its own, and export,
 * values and writing are passed on to the kids.
 */
public class FieldContainer extends AbstractFormField {

	protected FieldContainer(FormContext formContext, AbstractFormField parent, PDFDictionary fieldDict, ResourceScope r, RenderState state,
			int pn, int rot, Destinations dests, boolean newField, Stack<AbstractFormField> fontStack)
					throws PDFException {
		super(formContext, parent, fieldDict, r, state, pn, rot, dests, newField, fontStack);
	}

	@Override
	protected void buildAppearance() throws PDFException {
	}

	@Override
	protected void initFromDict(AbstractFormField parent, PDFDictionary d) {
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	protected void setValue(Object val) throws PDFException {
	}

	@Override
	protected boolean isInteractive() {
		return false;
	}

	@Override
	protected void exportNode(DataNode fieldNode) {
		if (kids == null) {
			return;
		}
		for (int i = 0; i < kids.size(); i++) {
			AbstractFormField field = (AbstractFormField) kids.get(i);

			// Every kid saves into the same node, so the container adds no level of its own in the
			// export.
			field.saveNode(fieldNode);
		}
	}

	@Override
	protected void importNode(DataNode fieldNode) {
	}

	@Override
	protected void appendValue(StringBuffer str, boolean encoded) throws UnsupportedEncodingException {
		if (kids == null || kids.size() <= 0) {
			return;
		}

		boolean valAdded = false;
		for (int i = 0; i < kids.size(); i++) {
			AbstractFormField f = (AbstractFormField) kids.get(i);

			// Once a value has been added, '&' goes before each following kid, whether or not that
			// kid then adds a value.
			if (valAdded)
				str.append('&');

			if (f.canEdit(encoded)) {
				f.appendValue(str, encoded);
				valAdded = true;
			}
		}
	}

	@Override
	protected void loadFromNode(DataNode node) throws PDFException {
		// Child nodes are matched to kids by their "name" value. Unnamed or unmatched nodes are
		// skipped.
		Vector fieldNodes = node.getChildren("field");
		if (fieldNodes == null || fieldNodes.size() <= 0) {
			return;
		}

		for (int i = 0; i < fieldNodes.size(); i++) {
			DataNode fieldNode = (DataNode) fieldNodes.get(i);
			if (fieldNode == null) {
				continue;
			}

			String val = PDFNumbers.toStringValue(fieldNode.get("name"));
			if (val == null) {
				continue;
			}

			AbstractFormField kid = findKid(val);
			if (kid == null) {
				continue;
			}

			kid.loadNode(fieldNode);
		}
	}

	@Override
	protected void writeContent(PDFWriter writer) throws PDFException, IOException {
		if (kids != null) {
			// Each kid is written as an inline dictionary holding only what writeFieldName writes.
			writer.write("/Kids [\n");

			for (int i = 0; i < kids.size(); i++) {
				AbstractFormField kid = (AbstractFormField) kids.get(i);

				writer.write("<<\n");
				kid.writeFieldName(writer);
				writer.write(">>\n");
			}

			writer.write("]\n");
		}
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	protected void applyBindings(DataNode data, DataNode node) throws PDFException {
	}

}
