// Stand-in for the school's SOAP service (the ASP.NET MobileService.asmx the app calls), written
// for this project: a SOAP 1.1 endpoint on this machine plus the avatar and school-picture paths.
package schoolservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * POST /WS/MobileService.asmx takes a SOAP 1.1 request (the operation is the first element in the
 * Body, its child elements the parameters by local name; nil elements are null) and answers
 * &lt;OpResponse xmlns="http://tempuri.org/"&gt;&lt;OpResult&gt;text&lt;/OpResult&gt;&lt;/OpResponse&gt;, or a
 * SOAP fault with HTTP 500. GET /Media/Avatar/&lt;file&gt; serves an avatar stored by
 * UploadStudentAvatar; GET /Schools/Images/&lt;file&gt; the school's picture (the seed's image, a
 * file beside school-seed.json).
 *
 * The app reads its addresses from the system properties "sschool.ws.url" (this endpoint),
 * "sschool.media.url" (the avatar folder) and "sschool.school-image.url" (the school-picture
 * folder), the folders ending in "/"; {@link #useForThisJvm()} sets all three.
 */
public final class SchoolService {
    public static final String NS = "http://tempuri.org/", WS_PATH = "/WS/MobileService.asmx", MEDIA_PATH = "/Media/Avatar/", SCHOOL_IMAGE_PATH = "/Schools/Images/";

    private final HttpServer server;
    private volatile SchoolData data;
    private volatile Map<String, Operations.Op> ops;

    private SchoolService(int port) throws IOException {
        data = SchoolData.load();
        ops = Operations.table(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with fresh seed data on the loopback port (0 = any free port). */
    public static SchoolService start(int port) throws IOException { return new SchoolService(port); }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return base() + WS_PATH; }
    public String mediaUrl() { return base() + MEDIA_PATH; }
    public String schoolImageUrl() { return base() + SCHOOL_IMAGE_PATH; }
    private String base() { return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port(); }
    public SchoolData data() { return data; }
    public void stop() { server.stop(0); }

    /** Drops every change: the next request sees the seed data again. */
    public synchronized void reset() { data = SchoolData.load(); ops = Operations.table(data); }

    /** Points the app in this JVM at this server (before WebService is first used). */
    public SchoolService useForThisJvm() {
        System.setProperty("sschool.ws.url", url());
        System.setProperty("sschool.media.url", mediaUrl());
        System.setProperty("sschool.school-image.url", schoolImageUrl());
        return this;
    }

    public static void main(String[] args) throws IOException {
        SchoolService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("School service: " + s.url() + "\nAvatars: " + s.mediaUrl() + "\nSchool pictures: " + s.schoolImageUrl()
                + "\nRun the app with -Dsschool.ws.url=" + s.url() + " -Dsschool.media.url=" + s.mediaUrl()
                + " -Dsschool.school-image.url=" + s.schoolImageUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/"), method = ex.getRequestMethod();
            if (path.equalsIgnoreCase(WS_PATH) && method.equals("POST")) {
                soap(ex);
            } else if (path.startsWith(MEDIA_PATH) && method.equals("GET")) {
                String name = path.substring(MEDIA_PATH.length());
                byte[] b;
                synchronized (data) { b = data.avatars.get(name); }
                file(ex, name, b);
            } else if (path.startsWith(SCHOOL_IMAGE_PATH) && method.equals("GET")) {
                String name = path.substring(SCHOOL_IMAGE_PATH.length());
                try (InputStream in = name.equals(data.school.image) ? SchoolService.class.getResourceAsStream("/" + name) : null) {
                    file(ex, name, in == null ? null : in.readAllBytes());
                }
            } else {
                reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex) throws IOException {
        Element op;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(in);
            op = firstChild(firstChild(doc.getDocumentElement(), "Body"), null);
        } catch (Exception e) {
            fault(ex, "soap:Client", "Server was unable to read request. " + e.getMessage());
            return;
        }
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "").trim();
        String name = op == null ? "" : op.getLocalName();
        Operations.Op h = ops.get(name);
        if (h == null || !action.isEmpty() && !action.equals(NS + name)) {
            fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + (action.isEmpty() ? NS + name : action) + ".");
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && !params.containsKey(n.getLocalName())) params.put(n.getLocalName(), isNil((Element) n) ? null : n.getTextContent());
        String result;
        try {
            synchronized (data) { result = h.run(new Operations.P(params)); }
        } catch (Exception e) {
            fault(ex, "soap:Server", "Server was unable to process request. ---> " + e);
            return;
        }
        reply(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>"
                + escape(result) + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    private static Element firstChild(Element parent, String localName) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        return null;
    }

    /** xsi:nil="true" or ksoap2's i:null="true". */
    private static boolean isNil(Element e) {
        NamedNodeMap as = e.getAttributes();
        for (int i = 0; i < as.getLength(); i++) {
            Node a = as.item(i);
            if (("nil".equals(a.getLocalName()) || "null".equals(a.getLocalName())) && "true".equals(a.getNodeValue())) return true;
        }
        return false;
    }

    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static void fault(HttpExchange ex, String code, String text) throws IOException {
        reply(ex, 500, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>" + code
                + "</faultcode><faultstring>" + escape(text) + "</faultstring><detail /></soap:Fault></soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The file's bytes with the type its name gives, or 404 when there are none. */
    private static void file(HttpExchange ex, String name, byte[] b) throws IOException {
        String type = URLConnection.guessContentTypeFromName(name);
        if (b == null) reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else reply(ex, 200, type == null ? "application/octet-stream" : type, b);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
