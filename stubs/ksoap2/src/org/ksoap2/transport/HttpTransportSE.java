// Stand-in for ksoap2's HttpTransportSE, written for this project; not the original library.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends a SOAP 1.1 request over HttpURLConnection to the URL given here.
 */
public class HttpTransportSE {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** Posts envelope.bodyOut (a SoapObject) and puts the reply's operation element in envelope.bodyIn. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		// envelope.version and the dotNet flag are ignored, so this always builds a SOAP 1.1
		// envelope, where ksoap2 builds a SOAP 1.2 one for VER12.
		SoapObject op = (SoapObject) envelope.bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:i=\"")
				.append(XSI).append("\" xmlns:v=\"").append(ENV).append("\"><v:Body><").append(op.getName())
				.append(" xmlns=\"").append(escape(op.getNamespace())).append("\">");
		for (int i = 0; i < op.getPropertyCount(); i++) {
			String name = op.getPropertyName(i);
			Object value = op.getProperty(i);
			if (value == null)
				sb.append('<').append(name).append(" i:nil=\"true\" />");
			else
				sb.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
		}
		sb.append("</").append(op.getName()).append("></v:Body></v:Envelope>");
		byte[] request = sb.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			int status = conn.getResponseCode();
			InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
			if (status != 200 && status != 500 || in == null)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			Element reply;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				reply = factory.newDocumentBuilder().parse(in).getDocumentElement();
			} catch (Exception e) {
				throw new IOException("Unreadable SOAP reply, HTTP status: " + status, e);
			} finally {
				in.close();
			}
			Element result = child(child(reply, "Body"), null);
			if (result == null)
				throw new IOException("No SOAP Body content, HTTP status: " + status);
			// A fault is thrown as a plain IOException carrying its code and text, where ksoap2
			// throws its SoapFault subclass of IOException.
			if ("Fault".equals(result.getLocalName()))
				throw new IOException("SOAP Fault: " + text(child(result, "faultcode")) + ": " + text(child(result, "faultstring")));
			if (status != 200)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			envelope.bodyIn = toSoapObject(result);
		} finally {
			conn.disconnect();
		}
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Element c = child(element, null); c != null; c = next(c.getNextSibling(), null)) {
			String text = c.getTextContent();
			if (child(c, null) != null || text.isEmpty())
				object.addProperty(c.getLocalName(), toSoapObject(c));
			else
				object.addProperty(c.getLocalName(), new SoapPrimitive(c.getNamespaceURI(), c.getLocalName(), text));
		}
		return object;
	}

	/** The first element child of parent with the given local name (any name when null). */
	private static Element child(Element parent, String localName) {
		return parent == null ? null : next(parent.getFirstChild(), localName);
	}

	private static Element next(Node node, String localName) {
		for (; node != null; node = node.getNextSibling())
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName())))
				return (Element) node;
		return null;
	}

	private static String text(Element element) {
		return element == null ? "" : element.getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
