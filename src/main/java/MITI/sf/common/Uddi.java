package MITI.sf.common;

/**
 * Registry of service providers: the URL of each is the JVM system property miti.uddi.NAME
 */
public class Uddi {
    public static String getServiceProviderUrl(String name) {
        return System.getProperty("miti.uddi." + name);
    }
}
