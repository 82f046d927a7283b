// Stand-in for ksoap2's SoapSerializationEnvelope, written for this project; not the original library.
package org.ksoap2.serialization;

import java.util.Vector;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The result inside the reply's operation element: null when it has no child, the child
	 * (SoapPrimitive for text, SoapObject otherwise) when it has one, a Vector when several.
	 */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		if (body == null || body.getPropertyCount() == 0)
			return null;
		if (body.getPropertyCount() == 1)
			return body.getProperty(0);
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < body.getPropertyCount(); i++)
			all.add(body.getProperty(i));
		return all;
	}
}
