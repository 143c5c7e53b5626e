// Stands in for the ksoap2-android library (org.ksoap2.SoapFault), not served by Maven Central.
package org.ksoap2;

import java.io.IOException;

/**
 * A soap:Fault answer. As in ksoap2 it is an IOException, and it becomes the envelope's bodyIn.
 */
public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
