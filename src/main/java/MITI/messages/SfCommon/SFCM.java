/*
 * Message texts of the service framework as MessageFormat patterns, e.g. UNKNOWN_SERVICE with
 * "FooRequest" gives "Unknown service request: FooRequest".
 */
package MITI.messages.SfCommon;

import java.text.MessageFormat;

/**
 * Messages of the service framework
 */
public enum SFCM {
    SERVICE_ISNT_INITIALIZED("The service is not initialized"),
    UNKNOWN_SERVICE("Unknown service request: {0}");

    private final String text;

    SFCM(String text) {
        this.text = text;
    }

    public String getMessage(Object... args) {
        return MessageFormat.format(text, args);
    }
}
