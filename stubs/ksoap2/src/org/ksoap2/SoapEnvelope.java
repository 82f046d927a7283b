// Stand-in for ksoap2's SoapEnvelope, written for this project; not the original library.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public int version;
	/** The request object (set by setOutputSoapObject). */
	public Object bodyOut;
	/** The first element of the reply's Body, filled in by the transport. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
