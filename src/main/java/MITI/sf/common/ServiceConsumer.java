/*
 * Sends a SOAP request as an HTTP POST and returns the parsed answer, turning a SOAP Fault in the
 * answer's Body into a ServiceFaultException.
 */
package MITI.sf.common;

import MITI.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Client of SOAP services
 */
public class ServiceConsumer {
    /** POSTs the SOAP request to url and returns the answer; a SOAP Fault is thrown with its faultstring */
    public Document callService(String url, Document request, String soapAction) throws ServiceFaultException, ParserConfigurationException, IOException, TransformerException, SAXException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // A null soapAction is sent as an empty header rather than left out.
        connection.setRequestProperty("SOAPAction", soapAction != null ? soapAction : "");
        try (OutputStream out = connection.getOutputStream()) {
            XmlUtil.write(request, out);
        }
        Document answer;
        // HttpURLConnection throws from getInputStream for status 400 and above, so those answers,
        // such as the 500 that carries a SOAP Fault, are read from the error stream.
        try (InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream()) {
            answer = XmlUtil.parse(in);
        }
        Element fault = XmlUtil.getFirstElement(XmlUtil.getSoapBody(answer), XmlUtil.NS_SOAP, "Fault");
        if (fault != null) {
            // Only the text of the first faultstring element, matched by its plain name, becomes
            // the exception message.
            throw new ServiceFaultException(fault.getElementsByTagName("faultstring").item(0).getTextContent());
        }
        return answer;
    }
}
