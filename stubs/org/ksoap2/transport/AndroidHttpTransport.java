// Stands in for the ksoap2-android library (org.ksoap2.transport.AndroidHttpTransport), not served by Maven Central.
package org.ksoap2.transport;

/**
 * The older ksoap2-android name of the HTTP transport; it works as HttpTransportSE.
 */
public class AndroidHttpTransport extends HttpTransportSE {
	public AndroidHttpTransport(String url) {
		super(url);
	}
}
