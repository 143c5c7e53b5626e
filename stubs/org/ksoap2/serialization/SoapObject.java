// Stands in for the ksoap2-android library (org.ksoap2.serialization.SoapObject), not served by Maven Central.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with named properties: the request's parameters, or an answer element whose child
 * elements are its properties (nested elements are SoapObjects, text-only elements Strings).
 */
public class SoapObject {
	protected String namespace;
	protected String name;
	List<String> propertyNames = new ArrayList<String>();
	List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
	}

	/** The first property of that name, or null when there is none. */
	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		return index < 0 ? null : propertyValues.get(index);
	}

	/** The app reads only leaves through toString(): an element with neither text nor children reads as "". */
	@Override
	public String toString() {
		return "";
	}
}
