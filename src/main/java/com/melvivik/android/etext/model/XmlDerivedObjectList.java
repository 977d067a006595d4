/*
 * Presents a database Cursor as a read-only List whose items are parsed on demand from one XML
 * text column by XmlDerivedObject.readFromXml without an envelope. Each successfully parsed item
 * is cached by position, and the size follows the cursor's row count.
 */
package com.melvivik.android.etext.model;

import android.database.Cursor;

import java.io.IOException;
import java.io.StringReader;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;

public class XmlDerivedObjectList<E extends XmlDerivedObject> extends AbstractList<E> {
	int mXmlColumnIndex = -1;
	Cursor mCursor;
	Class<E> mElementKlass;
	Map<Integer, E> cache;
	
	public XmlDerivedObjectList(Cursor cursor, Class<E> klass, String xmlColumnName) {
		this.mCursor = cursor;
		this.mElementKlass = klass;
		
		// getColumnIndex returns -1 for a missing column, and then every get returns null.
		mXmlColumnIndex = mCursor.getColumnIndex(xmlColumnName);
		
		cache = new HashMap<Integer, E>();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public E get(int location) {
		if (mXmlColumnIndex < 0)
			return null;
		if (cache.containsKey(location))
			return cache.get(location);
		
		// Moves the shared cursor, so its position after get is whatever row was last parsed.
		mCursor.moveToPosition(location);
		
		String xmlString = mCursor.getString(mXmlColumnIndex);
		E item = null;
		StringReader reader = new StringReader(xmlString);
		try {
			item = XmlDerivedObject.readFromXml(this.mElementKlass, reader, false);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A failed parse is not cached, so it is tried again on the next get for that position.
		if (item != null) {
			cache.put(location, item);
		}
		
		return item;
	}

	@Override
	public int size() {
		return mCursor.getCount();
	}

}
