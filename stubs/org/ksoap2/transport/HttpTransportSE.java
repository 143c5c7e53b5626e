// Stands in for the ksoap2-android library (org.ksoap2.transport.HttpTransportSE), not served by Maven Central.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP 1.1 over HTTP: POSTs the envelope to url with the SOAPAction header and parses the answer
 * (also a 500 answer, which carries a soap:Fault) into the envelope.
 */
public class HttpTransportSE {
	/** ksoap2's default connect and read timeout, in ms. */
	private static final int TIMEOUT = 20000;

	protected String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.createRequestData();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream os = connection.getOutputStream();
			os.write(request);
			os.close();

			InputStream is;
			try {
				is = connection.getInputStream();
			} catch (IOException e) {
				is = connection.getErrorStream();
				if (is == null) {
					throw e;
				}
			}
			try {
				envelope.parse(is);
			} finally {
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
