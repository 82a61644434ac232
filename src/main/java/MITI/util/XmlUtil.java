package MITI.util;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Namespace aware DOM helpers for SOAP 1.1 messages
 */
public class XmlUtil {
    /** XML namespace: its prefix and URI */
    public static class NsName {
        public final String prefix;

        public final String uri;

        public NsName(String prefix, String uri) {
            this.prefix = prefix;
            this.uri = uri;
        }
    }

    public static final NsName NS_SOAP = new NsName("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");

    public static final NsName NS_CONFIG = new NsName("cfg", "urn:sf:configuration");

    public static final NsName NS_SETUP = new NsName("stp", "urn:sf:setup");

    public static final NsName NS_FILEACCESS = new NsName("fa", "urn:sf:fileaccess");

    public static final NsName NS_COMMON = new NsName("cmn", "urn:sf:common");

    public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    public static void write(Document doc, OutputStream out) throws TransformerException {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    }

    /** The first child element of parent, or null */
    public static Element getFirstElement(Element parent) {
        return getFirstElement(parent, null, null);
    }

    /** The first child element of parent in namespace ns named localName (null for any), or null */
    public static Element getFirstElement(Element parent, NsName ns, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (ns == null || ns.uri.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String getElementValue(Element element) {
        return element.getTextContent();
    }

    public static void setElementValue(Element element, String value) {
        element.setTextContent(value);
    }

    /** Appends a new element to parent, with attributes given as name, value pairs, and returns it */
    public static Element addChildElement(Element parent, NsName ns, String localName, String[] attributes) {
        Element child = parent.getOwnerDocument().createElementNS(ns.uri, ns.prefix + ":" + localName);
        for (int i = 0; attributes != null && i + 1 < attributes.length; i += 2) {
            child.setAttribute(attributes[i], attributes[i + 1]);
        }
        parent.appendChild(child);
        return child;
    }

    /** The attribute of the message element inside the SOAP Body, or null when the message does not give it */
    public static String getSoapBodyMessageAttributeValue(Element body, String name) {
        Element message = getFirstElement(body);
        return message.hasAttribute(name) ? message.getAttribute(name) : null;
    }

    /** The text of the message element inside the SOAP Body, or null when it has none */
    public static String getSoapBodyMessageElementValue(Element body) {
        String value = getElementValue(getFirstElement(body));
        return value.length() > 0 ? value : null;
    }

    /** A new SOAP Envelope whose Body holds one message named command, or nothing when command is null */
    public static Document generateSoapMessageWithBody(NsName ns, String command, String[] attributes) throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element envelope = doc.createElementNS(NS_SOAP.uri, NS_SOAP.prefix + ":Envelope");
        doc.appendChild(envelope);
        Element body = addChildElement(envelope, NS_SOAP, "Body", null);
        if (command != null) {
            addChildElement(body, ns, command, attributes);
        }
        return doc;
    }

    public static Element getSoapBody(Document doc) {
        return getFirstElement(doc.getDocumentElement(), NS_SOAP, "Body");
    }

    public static Element getFirstMessageElement(Document doc) {
        return getFirstElement(getSoapBody(doc));
    }
}
