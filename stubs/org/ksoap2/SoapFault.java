// Stands in for the ksoap2-android library (org.ksoap2.SoapFault), not served by Maven Central.
package org.ksoap2;

import java.io.IOException;

/**
 * A soap:Fault answer. As in ksoap2 it is an IOException, and it becomes the envelope's bodyIn.
 */
public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	public String faultcode;
	public String faultstring;
	public String faultactor;

	public SoapFault(String faultcode, String faultstring, String faultactor) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
		this.faultactor = faultactor;
	}

	@Override
	public String toString() {
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
				+ "' faultactor: '" + faultactor + "'";
	}
}
