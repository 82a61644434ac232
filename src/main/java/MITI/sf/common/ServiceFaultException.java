package MITI.sf.common;

/**
 * Failure of a service call, answered to the caller as a SOAP Fault
 */
public class ServiceFaultException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceFaultException(String message) {
        super(message);
    }

    public ServiceFaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
