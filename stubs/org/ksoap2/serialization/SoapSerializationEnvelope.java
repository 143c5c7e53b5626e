// Stands in for the ksoap2-android library (org.ksoap2.serialization.SoapSerializationEnvelope), not served by Maven Central.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes bodyOut (a SoapObject) as the request element with one child element per property, and
 * reads the answer into bodyIn: a SoapObject for the response element, or a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Every caller sets it: the properties are always written in the request element's namespace (.NET). */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first property of the response element, as ksoap2 returns it; a fault is thrown. */
	public Object getResult() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		SoapObject response = (SoapObject) bodyIn;
		if (response == null || response.propertyValues.isEmpty()) {
			return null;
		}
		return response.propertyValues.get(0);
	}

	@Override
	protected void writeBody(StringBuilder sb) {
		SoapObject request = (SoapObject) bodyOut;
		sb.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
		for (int i = 0; i < request.propertyValues.size(); i++) {
			String name = request.propertyNames.get(i);
			Object value = request.propertyValues.get(i);
			if (value == null) {
				sb.append('<').append(name).append(" xsi:nil=\"true\" />");
			} else {
				sb.append('<').append(name).append('>').append(escape(value.toString()))
						.append("</").append(name).append('>');
			}
		}
		sb.append("</").append(request.name).append('>');
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
			bodyIn = readFault(parser);
			return;
		}
		String namespace = parser.getNamespace();
		String name = parser.getName();
		Object response = readElement(parser);
		if (response instanceof SoapObject) {
			bodyIn = response;
		} else {
			// A response element with text only still gives a SoapObject, holding that text.
			SoapObject so = new SoapObject(namespace, name);
			if (response != null) {
				so.addProperty(name, response);
			}
			bodyIn = so;
		}
	}

	/**
	 * Reads the element at the parser (on its START_TAG, ends on its END_TAG): null when
	 * xsi:nil, a SoapObject when it has child elements or no content at all, else its text.
	 */
	private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		SoapObject so = null;
		String namespace = parser.getNamespace();
		String name = parser.getName();
		StringBuilder text = new StringBuilder();
		int event = parser.next();
		while (event != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (so == null) {
					so = new SoapObject(namespace, name);
				}
				so.addProperty(parser.getName(), readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
			event = parser.next();
		}
		if (nil) {
			return null;
		}
		if (so != null) {
			return so;
		}
		if (text.length() == 0) {
			return new SoapObject(namespace, name);
		}
		return text.toString();
	}

	private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		Object fault = readElement(parser);
		String string = null;
		if (fault instanceof SoapObject) {
			string = valueOf(((SoapObject) fault).getProperty("faultstring"));
		}
		return new SoapFault(string);
	}

	private static String valueOf(Object o) {
		return o == null ? null : o.toString();
	}
}
