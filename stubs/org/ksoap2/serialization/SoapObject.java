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

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	/** The first property of that name, or null when there is none. */
	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		return index < 0 ? null : propertyValues.get(index);
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	/**
	 * ksoap2's "name{key=value; }" form. An element with neither text nor children reads as "",
	 * so an empty leaf read through toString() gives an empty value.
	 */
	@Override
	public String toString() {
		if (propertyValues.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(name).append('{');
		for (int i = 0; i < propertyValues.size(); i++) {
			sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
		}
		sb.append('}');
		return sb.toString();
	}
}
