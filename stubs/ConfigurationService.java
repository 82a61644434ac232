// Stand-in for the configuration service of the wider system, which is not in this repository.
// It answers GetConfigurationOptionsRequest with Directory/Temp = TEMP_DIR and any other request with a SOAP Fault.
// Run: java stubs/ConfigurationService.java PORT TEMP_DIR
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationService {
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String answer;
            int status = HttpURLConnection.HTTP_OK;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
                Element body = (Element) request.getElementsByTagNameNS(SOAP, "Body").item(0);
                Element message = (Element) body.getElementsByTagNameNS("*", "*").item(0);
                if (!"GetConfigurationOptionsRequest".equals(message.getLocalName()) || !"urn:sf:configuration".equals(message.getNamespaceURI())) {
                    throw new Exception("Unknown request: " + message.getLocalName());
                }
                answer = "<cfg:GetConfigurationOptionsResponse xmlns:cfg=\"urn:sf:configuration\" xmlns:stp=\"urn:sf:setup\">"
                        + "<stp:Directory><stp:Temp>" + escape(args[1]) + "</stp:Temp></stp:Directory></cfg:GetConfigurationOptionsResponse>";
            } catch (Exception e) {
                status = HttpURLConnection.HTTP_INTERNAL_ERROR;
                answer = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(e.getMessage()) + "</faultstring></soapenv:Fault>";
            }
            byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Configuration service stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
    }
}
