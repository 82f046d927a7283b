// Stand-in for ksoap2's SoapPrimitive, written for this project; not the original library.
package org.ksoap2.serialization;

/** A reply element holding text only; toString() gives the text. */
public class SoapPrimitive {

	private final String namespace;
	private final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return value;
	}
}
