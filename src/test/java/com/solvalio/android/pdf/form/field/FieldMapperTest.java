/*
 * Tests XML form binding and unit conversion: a template tree of subforms and fields is bound to a
 * data tree. Lookups by name, by zero-based index and by id are then checked, both when the data
 * root matches a subform name and when it does not. The second test converts measurement strings
 * to millimetres.
 */
package com.solvalio.android.pdf.form.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.solvalio.android.util.XmlNode;

import org.junit.Test;

public class FieldMapperTest {
	/**
	 * Builds an element with an optional name attribute and the given children in order.
	 */
	private static XmlNode node(String element, String name, XmlNode... children) {
		XmlNode n = new XmlNode(element);
		if (name != null) {
			n.setAttribute("name", name);
		}
		for (XmlNode child : children) {
			n.addChild(child);
		}
		return n;
	}

	@Test
	public void dataBindsToTemplateFieldsFoundByNameIndexAndId() {
		XmlNode city = node("field", "city");
		city.setAttribute("id", "c1");
		XmlNode template = node("template", null, node("subform", "form1", node("field", "name"),
				node("field", "name"), node("field", "name"), city, node("subform", "addr", node("field", "street"))));

		XmlNode name2 = node("name", null);
		XmlNode town = node("city", null);
		XmlNode street = node("street", null);
		XmlNode data = node("form1", null, node("name", null), node("name", null), name2, town,
				node("addr", null, street));
		FieldMapper mapper = new FieldMapper(template);
		mapper.bindData(data);

		FieldNode form = mapper.findNode("form1");
		assertSame(data, form.getResultNode());
		// Indexes are zero-based, so name[2] is the third "name" data node.
		assertSame(name2, mapper.resolvePath(form, "name[2]").getResultNode());
		assertSame(data.getChildAt(0), mapper.resolvePath(form, "name").getResultNode());
		assertSame(town, mapper.resolvePath(form, "#c1").getResultNode());
		assertSame(street, mapper.resolvePath(mapper.resolvePath(form, "addr"), "street").getResultNode());
		// Only three "name" nodes exist, so index 3 finds nothing, and a non-numeric index also
		// gives null.
		assertNull(mapper.resolvePath(form, "name[3]"));
		assertNull(mapper.resolvePath(form, "name[x]"));
		// "street" lies under the addr subform, so it is reached only through resolvePath from
		// addr.
		assertNull(mapper.findNode("street"));

		// data whose root matches nothing binds to the first subform
		XmlNode other = node("data", null, node("city", null));
		FieldMapper fallback = new FieldMapper(template);
		fallback.bindData(other);
		assertSame(other, fallback.findNode("form1").getResultNode());
		assertSame(other.getChildAt(0), fallback.resolvePath(fallback.findNode("form1"), "city").getResultNode());
		// The unmatched data root is recorded once under its own name.
		assertEquals(1, fallback.root.getNodes("data").size());
	}

	@Test
	public void measurementsConvertToMillimetres() {
		// Twelve points are 12/72 of an inch, and 12/72 × 25.4 is about 4.2333 mm.
		assertEquals(4.2333, UnitConverter.toMillimeters("12pt"), 1e-4);
		assertEquals(20, UnitConverter.toMillimeters("2cm"), 1e-9);
		assertEquals(5, UnitConverter.toMillimeters("5MM"), 1e-9);
		// A bare number is read as inches: 2.5 × 25.4 = 63.5.
		assertEquals(63.5, UnitConverter.toMillimeters("2.5"), 1e-9);
		// A unit with no number, or null, converts to 0.
		assertEquals(0, UnitConverter.toMillimeters("cm"), 1e-9);
		assertEquals(0, UnitConverter.toMillimeters(null), 1e-9);
	}
}
