// Stands in for the ksoap2-android library (org.ksoap2.SoapEnvelope), not served by Maven Central.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * SOAP 1.1 envelope: writes the request around bodyOut and reads the answer's Body into bodyIn.
 */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public Object bodyIn;
	public Object bodyOut;

	/**
	 * This stub ignores the version argument and always uses the SOAP 1.1 namespaces. ksoap2
	 * instead keeps the version and chooses its namespaces from it.
	 */
	public SoapEnvelope(int version) {
	}

	/** The whole request document, UTF-8 encoded. */
	public byte[] createRequestData() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
				.append("\" xmlns:soap=\"").append(ENV).append("\">");
		sb.append("<soap:Body>");
		writeBody(sb);
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	/** Reads an answer document; the first element inside soap:Body goes to parseBody. */
	public void parse(InputStream is) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(is, null);
		bodyIn = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
				if (parser.nextTag() == XmlPullParser.START_TAG) {
					parseBody(parser);
				}
				return;
			}
			event = parser.next();
		}
		throw new XmlPullParserException("no soap:Body in the response", parser, null);
	}

	protected abstract void writeBody(StringBuilder sb);

	protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

	public static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
