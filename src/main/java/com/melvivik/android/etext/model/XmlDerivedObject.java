/*
 * Converts between XML returned by a web service and model objects that subclass this type, using
 * one of two decoders picked by a static flag: the Simple framework's Persister, or a hand-written
 * XmlPullParser walker that reads the same Simple annotations by reflection. Both decoders can
 * unwrap a response envelope whose single child element is matched against the name union declared
 * on the nested Wrapper class. A static initializer copies that union into two lookup maps that
 * the pull parser relies on. Per-class field indexes and per-field list item types are cached in
 * static maps after the first reflection pass, so later parses of the same class skip reflection.
 * Subclasses also get helpers that convert Y/N flags, E/O layout flags and date strings to and
 * from Java values.
 */
package com.melvivik.android.etext.model;

import android.text.TextUtils;

import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Generic super class of objects that are derived from the Pearson e-text web service's XML.
 *
 */
public class XmlDerivedObject {

	/**
	 * Utility methods the subclasses can use:
	 */

	public boolean yesNoBooleanStringToBoolean(String bool) {
		// Null and empty strings both count as false; any other value except exactly "Y" is also
		// false, so lowercase "y" gives false.
		if (TextUtils.isEmpty(bool))
			return false;
		return bool.equals("Y");
	}

	public boolean twoPageLayoutLeftBooleanStringToBoolean(String left) {
		// Only "E" maps to true; booleanToTwoPageLayoutLeftBooleanString writes "O" for false.
		return left.equals("E");
	}

	public long dateStringToLong(String date) {
		// A string containing a slash is read as MM/dd/yyyy and rewritten in the 14-digit
		// yyyyMMddkkmmss form before parsing. For example, "03/15/2012" becomes 20120315240000,
		// because kk prints the hour of midnight as 24.
		if (date.indexOf("/") != -1) {
			SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
			SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMddkkmmss");
			try {
				date = outputFormat.format(inputFormat.parse(date));
			} catch (Exception e) {
				// Any parse failure in the slash form falls back to a fixed numeric value instead
				// of throwing.
				date = "19000101000000";
			}
		}
		// A string without a slash must already be all digits, or parseLong throws
		// NumberFormatException to the caller.
		return Long.parseLong(date);
	}

	public String longToDateString(long date) {
		// Returns the digits of the numeric form unchanged, so no slash-separated date is ever
		// produced.
		return new String(Long.toString(date));
	}

	public String booleanToTwoPageLayoutLeftBooleanString(boolean twoPageLayoutLeft) {
		return twoPageLayoutLeft ? "E" : "O";
	}

	public String booleanToYesNoBooleanString(boolean bool) {
		return (bool) ? "Y" : "N";
	}


	/**
	 * Tag identifying log messages emitted by this class.
	 */
	private final static String TAG = "Pearson XmlDerivedObject";

	private static class FieldLookup {
		public HashMap<String, Field> attributeFields = new HashMap<String, Field>();
		public HashMap<String, Field> elementFields = new HashMap<String, Field>();
		public HashMap<String, Field> elementListFields = new HashMap<String, Field>();
		public HashMap<String, Field> inlineElementListFields = new HashMap<String, Field>();
		public Field textField = null;
		public FieldLookup() {}
	};

	/**
	 * Filled once by the static initializer from Wrapper's union. Because bookSettings and
	 * booksettings share one class, classToElementName keeps whichever of the two entries comes
	 * last.
	 */
	private static Map<String, Class> elementNameToClass = new HashMap<String, Class>();
	private static Map<Class, String> classToElementName = new HashMap<Class, String>();
	/**
	 * Caches the results of getGenericTypeForField, keyed by the list field.
	 */
	private static HashMap<Field, Class<? extends XmlDerivedObject>> fieldToGenericType =
			new HashMap<Field, Class<? extends XmlDerivedObject>>();
	/**
	 * Holds the FieldLookup for each target class, built on the first pull-parse of that class.
	 */
	private static HashMap<Class, FieldLookup> classToFieldLookup =
			new HashMap<Class, FieldLookup>();
	private static Map<Class, List<java.lang.annotation.Annotation>> annotationCache;
	/**
	 * When true, readFromXml uses the Simple Persister; when false, it routes to the pull-parser
	 * path. The flag is static, so it affects every later read anywhere in the process.
	 */
	private static boolean useSimpleLibrary = true;

	public static void setSimpleLibraryXmlDecoding(boolean useSimple) {
		useSimpleLibrary = useSimple;
	}

	/*
	 * Xml parsing methods.
	 */

	/**
	 * @param klass Type of class to read.  This should match one of the elements in the Wrapper.
	 * @param reader  Reader object for reading characters.
	 * @return  A new instance of the parsed object, if it can be deserialized.
	 * @throws Exception
	 * @throws IOException
	 */
	public static <T extends XmlDerivedObject> T readFromXml(Class<T> klass, Reader reader)
	throws Exception, IOException {
		// Assumes the input is wrapped in the response envelope.
		return readFromXml(klass, reader, true);
	}

	/**
	 * @param klass     Type of class to read.
	 * @param reader    Reader object for reading characters.
	 * @param wrapped   True if the XML document is encapsulated in a <response> tag by the web service.
	 * @return	        A new instance of the parsed object, if it can be deserialized.
	 * @throws Exception
	 * @throws IOException
	 */
	public static <T extends XmlDerivedObject> T readFromXml(Class<T> klass, Reader reader,
	                                                         boolean wrapped)
	throws Exception, IOException {
		if (!useSimpleLibrary) {
			return readFromXmlUsingPullParser(klass, reader, wrapped);
		}
		Serializer serializer = new Persister();
		T obj;

		if (wrapped) {
			Log.d(TAG, "Before XML deserialization");
			// Wrapper's union chooses the model class from the child element's name, so klass is
			// not consulted on this branch. Passing false turns off strict mode, so unknown
			// elements and attributes are ignored.
			Wrapper w = serializer.read(Wrapper.class, reader, false);
			// An error element deserializes to WebServiceError, which is turned into an exception
			// that carries its code and reason.
			if (w.deserialized.getClass().equals(WebServiceError.class)) {
				WebServiceError error = (WebServiceError)w.deserialized;
				throw new Exception("Pearson web service returned error " + error.code +
				                    ": " + error.reason);
			}
			obj = (T)w.deserialized;
			Log.d(TAG, "After XML deserialization");
		} else {
			obj = serializer.read(klass, reader, false);
		}

		// The reader is closed here only after a successful read; if read throws, the reader stays
		// open.
		reader.close();

		return obj;
	}

	/**
	 * @param klass     Type of class to read.
	 * @param reader    Reader object for reading characters.
	 * @param wrapped   True if the XML document is encapsulated in a <response> tag by the web service.
	 * @return          A new instance of the parsed object, if it can be deserialized.
	 * @throws Exception
	 * @throws IOException
	 */
	public static <T extends XmlDerivedObject> T readFromXmlUsingPullParser(Class<T> klass, Reader reader, boolean wrapped)
	throws Exception, IOException {
		// Creates a fresh parser for each call; the overload below does the actual walking of the
		// document.
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(reader);

		XmlDerivedObject obj = readFromXmlUsingPullParser(parser, klass, reader, wrapped);
		reader.close();
		return (T)obj;
	}

	private static final String ELEM_RESPONSE = "response";
	private static final String ELEM_ERROR = "error";
	private static final String ATTR_SUCCESS = "success";
	private static final String ATTR_CODE = "code";
	private static final String ATTR_REASON = "reason";

	/**
	 * Resolves X for a List<X> field (for example, List<Page> gives Page) and checks by walking
	 * X's superclass chain that it descends from XmlDerivedObject. The result is cached per field.
	 */
	private static Class<? extends XmlDerivedObject> getGenericTypeForField(Field field)
	throws Exception {
		Class<? extends XmlDerivedObject> klass;

		klass = fieldToGenericType.get(field);
		if (klass == null) {
			Log.d(TAG, "determining generic type for field " + field.getName());
			Type type = field.getGenericType();
			// A raw List field has no type argument to read, so it is rejected.
			if (! (type instanceof ParameterizedType)) {
				throw new Exception("Field " + field.getName() +
				                    ": Expected a parameterized list but got a raw list type.");
			}
			Type[] fieldArgTypes = ((ParameterizedType)type).getActualTypeArguments();
			Class superclass = (Class) fieldArgTypes[0];

			boolean extendsXmlDerivedObject = false;
			while (!extendsXmlDerivedObject && superclass != null) {
				superclass = superclass.getSuperclass();
				if (superclass.equals(XmlDerivedObject.class)) {
					extendsXmlDerivedObject = true;
				}
			}

			if (!extendsXmlDerivedObject) {
				throw new Exception("Field " + field.getName() +
				                    ": Items in element list do not extend XmlDerivedObject.");		
			}
			klass = (Class)fieldArgTypes[0];
			Log.d(TAG, "determining generic type for field " + field.getName() +
			                   " IS " + klass);
			fieldToGenericType.put(field, klass);
		}
		return klass;
	}
	
	/**
	 * Parses one element and its subtree, leaving the parser on that element's end tag, or on
	 * </response> when wrapped. Child elements and list items come back through this method with
	 * wrapped false while the parser is positioned on their start tag. Returns null when the text
	 * directly inside a wrapped response starts with "No Records".
	 */
	public static <T extends XmlDerivedObject> T readFromXmlUsingPullParser(XmlPullParser parser, Class<T> klass, Reader reader, boolean wrapped)
	throws Exception, IOException {
		/*
		 * Deserializes by reflecting over the Simple annotations of the target class.
		 */
		Class curklass = klass;
		String entityName;
		String tagName;

		// Accepts being called either at document start or already on a start tag, which is how
		// recursive calls arrive.
		int eventType = parser.getEventType();
		if (eventType == XmlPullParser.START_DOCUMENT) {
			eventType = parser.next();
		}

		// Deal with <response> wrapper:
		if (wrapped) {
			if (eventType != XmlPullParser.START_TAG)
				throw new Exception("Expected beginning of XML document.");
			if (!ELEM_RESPONSE.equals(parser.getName()))
				throw new Exception("Expected <" + ELEM_RESPONSE + "> element; " +
				                    "<" + parser.getName() + "> found instead.");
			// Checks the value of the envelope's first attribute by position. If it is not
			// "success", the parser steps two tags ahead to reach the error details, logs each of
			// their attributes, and then throws.
			if (!ATTR_SUCCESS.equals(parser.getAttributeValue(0))) {
				parser.nextTag();
				parser.nextTag();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					Log.e(TAG, "Web query error: " + parser.getAttributeName(i) + " - " + parser.getAttributeValue(i));
				}
				throw new Exception("Unsuccessful web query.");
			}

			// Text directly inside <response>, such as whitespace, is skipped; text that starts
			// with "No Records" signals an empty result.
			eventType = parser.next();
			if (eventType == XmlPullParser.TEXT) {
				if (parser.getText().startsWith("No Records"))
					return null;
				eventType = parser.next();
			}
		}

		if (eventType != XmlPullParser.START_TAG)
			throw new Exception("Expected opening tag for entity.");

		entityName = parser.getName();
		tagName = entityName;

		// An error element in place of the expected entity becomes an exception that carries its
		// code and reason attributes.
		if (ELEM_ERROR.equals(tagName)) {
			String errorCode = parser.getAttributeValue(null, ATTR_CODE);
			String errorReason = parser.getAttributeValue(null, ATTR_REASON);
			throw new Exception("Pearson web service returned error " + errorCode +
			                    ": " + errorReason);
		}

		// The tag must be registered in Wrapper's union and must map exactly to klass. Every class
		// parsed here, including nested elements and list items, therefore needs an entry there.
		if (elementNameToClass.get(tagName) == null) {
			throw new Exception("No class is associated with element name \"" + tagName + "\" .");
		}
		if (!elementNameToClass.get(tagName).equals(klass))
			throw new Exception("Expected " + klass.getName() + " but got " + elementNameToClass.get(parser.getName()).getName());

		T obj = klass.newInstance();
		Field targetField = null;

		// On first use for a class, walks the declared fields of klass and of each superclass up
		// to Object, so inherited annotated fields are indexed too.
		FieldLookup fl = classToFieldLookup.get(klass);
		if (fl == null) {
			fl = new FieldLookup();
			do {
				Field[] fields = curklass.getDeclaredFields();
				for (Field field : fields) {
					java.lang.annotation.Annotation[] annotations = field.getDeclaredAnnotations();
					for (java.lang.annotation.Annotation ant : annotations) {
						String tag = "";
						String fieldName = field.getName();
                        // A @Text field skips name resolution entirely; if a class has several,
                        // the last one seen wins.
                        if (ant.annotationType().equals(Text.class)) {
                            fl.textField = field;
                            continue; // avoids two other ifs
                        }
						if (ant.annotationType().equals(Attribute.class)) {
							tag = ((Attribute)ant).name();
						}
						else if (ant.annotationType().equals(Element.class)) {
							tag = ((Element)ant).name();
						}
						else if (ant.annotationType().equals(ElementList.class)) {
							ElementList elementList = (ElementList)ant;
							// Inline list items have no wrapping element, so they are keyed by the
							// item class's registered element name rather than by the annotation's
							// name.
							if (elementList.inline()) {
								Class<? extends XmlDerivedObject> listItemType;
								listItemType = getGenericTypeForField(field);
								tag = classToElementName.get(listItemType);
								if (tag == null) {
									throw new Exception("Class " + listItemType.getName() + " found for inline list item but is not mapped to an XML entity name.");
								}
							} else {
								tag = elementList.name();
							}
						}
						// An annotation with an empty name is indexed under the Java field name.
						if (tag.length() == 0) {
							tag = fieldName;
						}
						if (ant.annotationType().equals(Attribute.class)) {
							fl.attributeFields.put(tag, field);
						}
						else if (ant.annotationType().equals(Element.class)) {
							fl.elementFields.put(tag, field);
						}
						else if (ant.annotationType().equals(ElementList.class)) {
							if (((ElementList)ant).inline())
								fl.inlineElementListFields.put(tag, field);
							else
								fl.elementListFields.put(tag, field);
						}
					}
				}
				curklass = curklass.getSuperclass();
			} while (!curklass.equals(Object.class));
			classToFieldLookup.put(klass, fl);
		}

		/*
		 * Read attributes:
		 */
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			Field field = fl.attributeFields.get(parser.getAttributeName(i));
			if (field == null) continue;
			String value = parser.getAttributeValue(i);
			field.setAccessible(true);
			java.lang.annotation.Annotation[] annotations = field.getDeclaredAnnotations();
			for (java.lang.annotation.Annotation a : annotations) {
				if (a.annotationType().equals(Attribute.class)) {
					if (field.getType().equals(boolean.class)) {
						// A boolean value starting with Y or N is decided by that first letter, so
						// "Yes" gives true; any other value falls back to Boolean.parseBoolean.
						if ("Y".equals(value.substring(0, 1))) {
							field.setBoolean(obj, true);
						} else if ("N".equals(value.substring(0, 1))) {
							field.setBoolean(obj, false);
						} else {
							field.setBoolean(obj, Boolean.parseBoolean(value));
						}
					}
					else if (field.getType().equals(int.class)) {
						field.setInt(obj, Integer.parseInt(value));
					}
					else if (field.getType().equals(long.class)) {
						field.setLong(obj, Long.parseLong(value));
					}
					else if (field.getType().equals(float.class)) {
						field.setFloat(obj, Float.parseFloat(value));
					}
					else if (field.getType().equals(String.class)) {
						field.set(obj, value);
					}
				}
			}
		}

		/*
		 * Read text:
		 */
		targetField = fl.textField;
		// A class with a @Text field is treated as text-only: its child elements are never read,
		// and this branch returns without calling onDeserialized.
		if (targetField != null) {
			targetField.setAccessible(true);
			eventType = parser.next();
			if (eventType == XmlPullParser.TEXT) {
				fl.textField.set(obj, parser.getText());
			} else if (eventType == XmlPullParser.END_TAG) {
				return obj;
			}

			eventType = parser.next();
			if (eventType != XmlPullParser.END_TAG) {
				throw new Exception("Expected closing tag for entity " + entityName + " but found " + eventType + "(" + parser.getName() + ") instead.");
			}
			return obj;
		}

		// Records the depth of the entity's own start tag; the loop below stops at an end tag or
		// when the parser returns to this depth.
		int tagDepth = parser.getDepth();
		eventType = parser.next();
		/*
		 * TODO: clean-up - call parser.next() once on top of loop:
		 */
		if (eventType == XmlPullParser.TEXT) {
			// Skips a whitespace text node that sits between the start tag and the first child.
			eventType = parser.next();
		}
		int afterLoopDepth = parser.getDepth();
		while (eventType != XmlPullParser.END_TAG && afterLoopDepth != tagDepth) {
			tagName = parser.getName();

			// Looks up the child tag first among plain elements, then wrapped lists, then inline
			// lists; an unmatched tag aborts the whole parse.
			Field xmlElement = fl.elementFields.get(tagName);
			if (xmlElement == null) {
				xmlElement = fl.elementListFields.get(tagName);
			}
			
			boolean inline = false;
			if (xmlElement == null) {
				inline = true;
				xmlElement = fl.inlineElementListFields.get(tagName);
			}
			
			if (xmlElement == null) {
				throw new Exception("Did not find any matching elements or element lists for tag: " + tagName);
			}

			targetField = xmlElement;
			targetField.setAccessible(true);

			java.lang.annotation.Annotation[] annotations = targetField.getDeclaredAnnotations();
			
			for (java.lang.annotation.Annotation a : annotations) {
					
				if (a.annotationType().equals(Element.class)) {
					// Parses the child recursively as the field's declared type, then steps past
					// its end tag and any text that follows.
					targetField.set(obj, readFromXmlUsingPullParser(parser, (Class) targetField.getType(), reader, false));
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						eventType = parser.next();
					}
				}
				else if (a.annotationType().equals(ElementList.class)) {
					Class<? extends XmlDerivedObject> listItemType;
					tagName = parser.getName();
					// For a wrapped list, moves from the wrapper tag to the first item, or to the
					// wrapper's end tag when the list is empty.
					if (!inline) {
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							eventType = parser.next();
						}
						if (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG)
							throw new Exception("Expected start tag for non-inline element list item.");
					}
					// Figure out the type of list elements to instantiate.
					listItemType = getGenericTypeForField(targetField);
					// For each list element,
					List<Object> list = new ArrayList<Object>();
					// An inline list keeps reading while the siblings share the item tag; a
					// wrapped list keeps reading until a tag named like the wrapper appears. For
					// example, <pages><page/><page/></pages> yields two Page items and then stops
					// on </pages>.
					while (eventType != XmlPullParser.END_TAG &&
					       ((inline && parser.getName().equals(tagName)) ||
					        (!inline && !parser.getName().equals(tagName)))) {
						Object xmlDerivedObject = readFromXmlUsingPullParser(parser, listItemType, reader, false);
						list.add(xmlDerivedObject);
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							eventType = parser.next();
						}

					}
					// The field always receives a new ArrayList, even when no items were read.
					targetField.set(obj, list);
					// For non-inline lists, if there are no elements in the list,
					// the list element will be a self-closing tag
					// and the current element should already be a closing tag.
					if (!inline) {
						// Usually the loop stopped on the wrapper's own end tag, which is consumed
						// here; otherwise one more step must land on an end tag.
						if (eventType == XmlPullParser.END_TAG &&
						    tagName.equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								eventType = parser.next();
							}
						} else {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								eventType = parser.next();
							}
							if (eventType != XmlPullParser.END_TAG) {
								throw new Exception("Expected end tag for non-inline element list " + tagName);
							}
						}
					}
				}
			}
			// Re-reads the depth after each child, so the loop can tell when the parser is back at
			// the entity's level.
			afterLoopDepth = parser.getDepth();
		}
		if (eventType != XmlPullParser.END_TAG) {
			throw new Exception("Expected closing tag for entity " + entityName + " but found " + eventType + "(" + parser.getName() + ") instead.");
	    }
		// For wrapped input, the closing response tag must come right after the entity's end tag,
		// with only text allowed between them.
		if (wrapped) {
			eventType = parser.next();
			if (eventType == XmlPullParser.TEXT) {
				eventType = parser.next();
			}
			if (parser.getName().compareTo(ELEM_RESPONSE) != 0) {
				throw new Exception("Expected </" + ELEM_RESPONSE + ">; " +
				                    "</" + parser.getName() + "> found instead.");
			}
		}
		// Runs last, so subclasses see every field already filled in. The @Commit annotation also
		// makes Simple call it after its own deserialization.
		obj.onDeserialized();
		return obj;
	}

	
	/**
	 * Writes the string form of this object to a file.
	 * @throws Exception
	 * @throws IOException
	 */
	public void writeToFile(String filename) throws Exception, IOException {
		// Writes toString() to the file, not toXmlString(); the file is closed even if the write
		// fails.
		FileWriter writer = new FileWriter(filename);
		try {
			writer.write(toString());
		} finally {
			writer.close();
		}
	}

	public String toXmlString() {
		Serializer serializer = new Persister();
		StringWriter writer = new StringWriter();
		// If serialization throws, the exception is swallowed and this placeholder text is
		// returned instead.
		String outputString = "<Simple library failed to serialize this object to XML>";
		try {
			serializer.write(this, writer);
			outputString = writer.toString();
		} catch (Exception e) {
		}
		return outputString;
	}

	/*
	 * Event handlers:
	 */

	@Commit
	public void onDeserialized()  {}

	/**
	 * @category Nested classes
	 */

	@Root
	private static class Wrapper {
		/**
		 * The status attribute is optional, so an envelope without it still parses.
		 */
		@Attribute(required=false) private String status;

		/*
		 * Each possible top-level element name mapped to its model class.
		 */
		@ElementUnion({
		// Each entry pairs an element name with its model class. Simple picks the class from the
		// child's name, and the static initializer reuses the same list to build the pull parser's
		// maps.
		@Element(name="userinfo", type=UserInfo.class),
		@Element(name="bookicons", type=BookIconList.class),
		@Element(name="icon", type=BookIcon.class),
		@Element(name="userbooklist",type=UserBook.UserBookList.class),
		@Element(name="appconfig",type=ApplicationConfiguration.class),
		@Element(name="usersession",type=UserSessionInfo.class),
		@Element(name="usercontext",type=UserSessionInfo.Info.class),
		@Element(name="userbook",type=UserBook.class),
		@Element(name="author",type=Author.class),
		@Element(name="isbn",type=UserBook.Isbn.class),
		@Element(name="courses",type=Course.CourseList.class),
		@Element(name="course", type=Course.class),
		@Element(name="bookSettings",type=BookSettings.class),
		@Element(name="booksettings", type=BookSettings.class), 
		@Element(name="bookfeatures",type=BookFeatures.class),
		@Element(name="ipadfeatures",type=TabletFeatures.class),
		@Element(name="booklist", type=BookList.class),
		@Element(name="pages", type=Page.PageList.class),
		@Element(name="page", type=Page.class),
		@Element(name="error", type=WebServiceError.class),
		@Element(name="chapters", type=Chapter.ChapterList.class),
		@Element(name="chapter", type=Chapter.class),
		@Element(name="book", type=DataStoreBook.class),
		@Element(name="bc", type=Basket.BasketCollection.class),
		@Element(name="b", type=Basket.class),
		@Element(name="be", type=BasketEntry.class),
		@Element(name="lv", type=BasketEntry.Link.class),
		@Element(name="bookmarkreports", type=Bookmark.BookmarkList.class),
		@Element(name="bookmarkreport", type=Bookmark.class),
		@Element(name="highlights", type=Highlight.HighlightList.class),
		@Element(name="highlight", type=Highlight.class),
		@Element(name="notes", type=Note.NoteList.class),
		@Element(name="note", type=Note.class),
		@Element(name="region", type=Region.class),
		@Element(name="regions", type=Region.RegionList.class),
		@Element(name="flow", type=Flow.class),
		@Element(name="block", type=Block.class),
		@Element(name="word", type=Word.class),
		@Element(name="audiotextlist", type=AudioTextSetting.AudioTextSettingsList.class),
		@Element(name="audiotext", type=AudioTextSetting.class),
		@Element(name="glossary", type=GlossaryTerm.class),
		@Element(name="glossentry", type=GlossaryTerm.GlossEntry.class),
		@Element(name="glossterm", type=GlossaryTerm.GlossTerm.class),
		@Element(name="glossdef", type=GlossaryTerm.GlossDef.class),
		@Element(name="language", type=Language.class),
		@Element(name="languages", type=Language.LanguageList.class),
		@Element(name="defaultglossarylanguage", type=Language.DefaultGlossaryLanguage.class),
		@Element(name="glossarylanguage", type=Language.GlossaryLanguage.class),
		@Element(name="searchtextresult", type=SearchTextResult.class),
		@Element(name="searchtextresults", type=SearchTextResult.SearchTextResultList.class),
		@Element(name="besttextsnippet", type=SearchTextResult.BestTextSnippet.class),
		@Element(name="textsnippet", type=SearchTextResult.TextSnippet.class),
		@Element(name="courserosters", type=CourseRoster.CourseRosterList.class),
		@Element(name="joincourse", type=JoinCourseResponse.class),
		@Element(name="courseroster", type=CourseRoster.class),
		@Element(name="notessearchcriteria", type=NotesSearchCriteria.class),
		@Element(name="userdetails", type=UserDetails.class),
	})
		private XmlDerivedObject deserialized;
	}

	static {
		try {
			// Looks up the union by field name, so this string must match the declared field for
			// the two maps to be filled.
			Field e = Wrapper.class.getDeclaredField("deserialized");
			ElementUnion unionList = e.getAnnotation(ElementUnion.class);
			for (Element element : unionList.value()) {
				elementNameToClass.put(element.name(), element.type());
				classToElementName.put(element.type(), element.name());
			}
		} catch (NoSuchFieldException e) {
			;
		}
	}

}
