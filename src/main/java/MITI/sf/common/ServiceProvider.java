/*
 * Joins a SOAP service to the servlet container: init builds the environment and hands it to
 * initProvider, each POST is passed to executeServiceCall with an empty answer Body to fill, and
 * destroy calls deinit. The work goes to whatever getServiceProvider returns, while environment
 * stays in this servlet. A failed call becomes a SOAP Fault with HTTP status 500.
 */
package MITI.sf.common;

import MITI.util.XmlUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the service providers: the servlet that joins a provider to its container and answers its SOAP calls
 */
public abstract class ServiceProvider extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private ServiceProviderEnvironment environment;

    public abstract void initProvider(ServiceProviderEnvironment env) throws ServiceFaultException;

    public abstract void deinit();

    /**
     * @param inMessage - SOAP Body of the request
     * @param outMessage - SOAP Body of the response
     * @param user - the caller, or null
     */
    public abstract void executeServiceCall(Element inMessage, Element outMessage, String user) throws ServiceFaultException;

    protected abstract ServiceProvider getServiceProvider();

    public abstract String getName();

    public ServiceProviderEnvironment getEnvironment() {
        return environment;
    }

    @Override
    public void init() throws ServletException {
        environment = new ServiceProviderEnvironment(getServletConfig());
        try {
            // A failing initProvider is rethrown as ServletException, so the container does not
            // put the servlet in service.
            getServiceProvider().initProvider(environment);
        } catch (ServiceFaultException e) {
            throw new ServletException(e.getMessage(), e);
        }
    }

    @Override
    public void destroy() {
        getServiceProvider().deinit();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Document answer;
        try {
            try {
                Document in = XmlUtil.parse(request.getInputStream());
                // The answer starts as an Envelope with an empty Body, to which the provider
                // appends its response message.
                answer = XmlUtil.generateSoapMessageWithBody(null, null, null);
                getServiceProvider().executeServiceCall(XmlUtil.getSoapBody(in), XmlUtil.getSoapBody(answer), request.getRemoteUser());
            } catch (Exception e) {
                // Any exception, a request that fails to parse included, lands here: the partial
                // answer is dropped and replaced by a Fault.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                answer = XmlUtil.generateSoapMessageWithBody(XmlUtil.NS_SOAP, "Fault", null);
                Element fault = XmlUtil.getFirstMessageElement(answer);
                fault.appendChild(answer.createElement("faultcode")).setTextContent(XmlUtil.NS_SOAP.prefix + ":Server");
                // faultcode and faultstring carry no namespace, matching the plain name
                // ServiceConsumer looks up; a null message is sent as the text null.
                fault.appendChild(answer.createElement("faultstring")).setTextContent(String.valueOf(e.getMessage()));
            }
            response.setContentType("text/xml; charset=UTF-8");
            XmlUtil.write(answer, response.getOutputStream());
        } catch (ParserConfigurationException | TransformerException e) {
            throw new ServletException(e);
        }
    }
}
