/*
 * Message texts of the FileAccess provider, each a MessageFormat pattern whose {0} is filled from
 * the arguments given to getMessage; log writes the same text at INFO level.
 */
package MITI.messages.FileAccessServiceProvider;

import java.text.MessageFormat;
import java.util.logging.Logger;

/**
 * Messages of the FileAccess service provider
 */
public enum FACS {
    CANT_GET_CONFIG_URL("The configuration service is not registered: the home folder is taken from the environment"),
    CANT_DETECT_HOME_DIR("Cannot detect the home folder"),
    HOME_PATH("Home folder: {0}"),
    CANT_CREATE_HOME_DIR("Cannot create the home folder {0}"),
    HOME_PATH_IS_NOT_DIR("The home path {0} is not a folder"),
    CANT_DELETE_TEMP_DIR("Cannot delete the temporary folder"),
    CANT_CREATE_TEMP_DIR("Cannot create the temporary folder"),
    WRONG_PARENT_DIR_HANDLE("Wrong parent folder handle: {0}"),
    CANT_CREATE_TEMP_FILE("Cannot create the temporary file"),
    WRONG_FILE_HANDLE("Wrong file handle: {0}"),
    MISSING_FILE_DATA("Missing file data"),
    WRONG_DATA_ENCODING("Wrong data encoding: {0}"),
    MISSING_DATA_SIZE("Missing data block size"),
    FILE_NOT_FOUND("File not found: {0}"),
    CANNOT_DELETE_FILE("Cannot delete the file {0}"),
    REQUESTED_DIR_IS_FILE("The requested folder {0} is a file");

    private final String text;

    FACS(String text) {
        this.text = text;
    }

    /**
     * Example: HOME_PATH.getMessage("/data") gives "Home folder: /data"; extra arguments are
     * ignored, and a missing one leaves {0} in the text as written.
     */
    public String getMessage(Object... args) {
        return MessageFormat.format(text, args);
    }

    /**
     * Uses the logger named after this enum's class on each call.
     */
    public void log(Object... args) {
        Logger.getLogger(FACS.class.getName()).info(getMessage(args));
    }
}
