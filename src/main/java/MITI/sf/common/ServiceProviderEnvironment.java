package MITI.sf.common;

import javax.servlet.ServletConfig;

/**
 * What a service provider is given by its container: its parameters and a client for other services
 */
public class ServiceProviderEnvironment {
    private final ServletConfig config;

    private final ServiceConsumer serviceConsumer = new ServiceConsumer();

    public ServiceProviderEnvironment(ServletConfig config) {
        this.config = config;
    }

    /** The servlet's init parameter of that name, else the JVM system property */
    public String getParameter(String name) {
        String value = config.getInitParameter(name);
        return value != null ? value : System.getProperty(name);
    }

    public ServiceConsumer getServiceConsumer() {
        return serviceConsumer;
    }
}
