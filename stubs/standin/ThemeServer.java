// Stand-in for the app maker's theme service, which can't be had here: the SOAP web service
// /moviemaker/ws_moviemaker_themes.asmx (get_themelist_bythemename) and the folder /moviemaker/themes/,
// served over HTTP on 127.0.0.1 from the theme files in stubs/themes/. start() points Java's proxy setting
// (http.proxyHost/http.proxyPort) at it, so the app's addresses reach it unchanged as absolute URLs, which
// it routes by path; stop() closes it and clears the setting.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ThemeServer {
    static final File THEMES = new File("stubs/themes");
    static final String SERVICE = "/moviemaker/ws_moviemaker_themes.asmx";
    static final String FILES = "/moviemaker/themes/";
    static final String NS = "ns_moviemaker_themes";
    static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
            + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";

    static HttpServer server;

    public static int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals(SERVICE) && exchange.getRequestMethod().equals("POST"))
                    soap(exchange);
                else if (path.startsWith(FILES) && exchange.getRequestMethod().equals("GET"))
                    file(exchange, path.substring(FILES.length()));
                else
                    send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        return port;
    }

    public static void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void soap(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String name = null;
        try {
            name = parameter(exchange.getRequestBody(), "get_themelist_bythemename", "name");
        } catch (XMLStreamException e) {
            fault(exchange, "soap:Client", "Server was unable to read request. " + e.getMessage());
            return;
        }
        if (!(NS + "/get_themelist_bythemename").equals(action) || name == null) {
            fault(exchange, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + action + ".");
            return;
        }
        String[] files = THEMES.list();
        Arrays.sort(files);
        StringBuilder result = new StringBuilder();
        for (String file : files)
            if (file.startsWith(name))
                result.append("<string>").append(escape(file.substring(0, file.lastIndexOf('.')))).append("</string>");
        String body = "<get_themelist_bythemenameResponse xmlns=\"" + NS + "\"><get_themelist_bythemenameResult>"
                + result + "</get_themelist_bythemenameResult></get_themelist_bythemenameResponse>";
        send(exchange, 200, "text/xml; charset=utf-8", String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8));
    }

    // The text of the element param inside the element method of the request body, or null.
    static String parameter(InputStream in, String method, String param) throws XMLStreamException {
        XMLStreamReader xr = XMLInputFactory.newInstance().createXMLStreamReader(in);
        boolean inMethod = false;
        while (xr.hasNext()) {
            if (xr.next() == XMLStreamReader.START_ELEMENT) {
                if (xr.getLocalName().equals(method) && NS.equals(xr.getNamespaceURI()))
                    inMethod = true;
                else if (inMethod && xr.getLocalName().equals(param))
                    return xr.getElementText();
            }
        }
        return null;
    }

    static void fault(HttpExchange exchange, String code, String message) throws IOException {
        String body = "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(message)
                + "</faultstring></soap:Fault>";
        send(exchange, 500, "text/xml; charset=utf-8", String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(THEMES, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, name.endsWith(".png") ? "image/png" : "text/plain", Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
