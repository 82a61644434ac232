/*
 * Exposes a store of temporary files under one home directory as XML commands: create a file or
 * directory, append to a file, read a block of it, delete an entry, and list a directory tree.
 * initProvider must succeed first. It picks the home directory from a configuration service, then
 * environment parameters, then the JVM temp directory, and starts a background collector thread on
 * it. executeServiceCall then routes each request to one handler by the local name of its first
 * element, holding the collector's monitor so that commands run one at a time. Clients name
 * entries by handles, which are paths relative to the home directory built with makePath, and
 * checkFileHandle screens each incoming handle or name before use.
 */
package MITI.providers.fileaccess;

import MITI.messages.FileAccessServiceProvider.FACS;
import MITI.messages.SfCommon.SFCM;
import MITI.sf.common.ServiceFaultException;
import MITI.sf.common.ServiceProvider;
import MITI.sf.common.ServiceProviderEnvironment;
import MITI.sf.common.Uddi;
import MITI.sf.common.util.Base64;
import MITI.sf.common.util.FileGarbageCollector;
import MITI.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * FileAccess Service Provider
 * 
 */

public class FileAccessServiceProvider extends ServiceProvider {
    public static final String SERVICE_PROVIDER_NAME = "FileAccess";

    /**
     * Subdirectory name appended to whichever base path initProvider settles on; the joined path
     * becomes homeDir.
     */
    public static final String DEF_HOME_DIR_NAME = "fileaccesshome";

    /**
     * Request names are compared with the local name of the request element in executeServiceCall;
     * each matching *_RESPONSE name is the element the handler adds to the outgoing message.
     */
    public static final String CMD_GEN_TEMP_FILE_REQUEST = "GenerateTemporaryFileRequest";

    public static final String CMD_GEN_TEMP_FILE_RESPONSE = "GenerateTemporaryFileResponse";

    public static final String CMD_GEN_TEMP_DIR_REQUEST = "GenerateTemporaryDirectoryRequest";

    public static final String CMD_GEN_TEMP_DIR_RESPONSE = "GenerateTemporaryDirectoryResponse";

    public static final String CMD_APPEND_TEMP_FILE_REQUEST = "AppendTemporaryFileRequest";

    public static final String CMD_APPEND_TEMP_FILE_RESPONSE = "AppendTemporaryFileResponse";

    public static final String CMD_GET_TEMP_FILE_CONTENT_REQUEST = "GetTemporaryFileContentRequest";

    public static final String CMD_GET_TEMP_FILE_CONTENT_RESPONSE = "GetTemporaryFileContentResponse";

    public static final String CMD_DEL_TEMP_FILE_REQUEST = "DeleteTemporaryFileRequest";

    public static final String CMD_DEL_TEMP_FILE_RESPONSE = "DeleteTemporaryFileResponse";

    public static final String CMD_DEL_TEMP_DIR_REQUEST = "DeleteTemporaryDirectoryRequest";

    public static final String CMD_DEL_TEMP_DIR_RESPONSE = "DeleteTemporaryDirectoryResponse";

    public static final String CMD_LIST_TEMPORARYFILES_REQUEST = "ListTemporaryFilesRequest";

    public static final String CMD_LIST_TEMPORARYFILES_RESPONSE = "ListTemporaryFilesResponse";

    public static final String CMD_GET_CHILD_NODES = "GetChildNodes";

    /**
     * Prefix and suffix passed to File.createTempFile, so generated entries are named fas, then a
     * generated number, then .tmp.
     */
    public static final String TMP_FILE_PREFIX = "fas";

    public static final String TMP_FILE_SUFIX = ".tmp";

    /**
     * Attribute names read from requests and written on response and FileItem elements.
     */
    public static final String PARAM_FILE_SUFFIX = "fileNameSuffix";

    public static final String PARAM_DIRECTORY_NAME = "directoryName";

    public static final String PARAM_FILE_HANDLE = "fileHandle";

    public static final String PARAM_FILE_PATH = "filePath";

    public static final String PARAM_FILE_ITEM = "FileItem";

    public static final String PARAM_PARENT_DIR_HANDLE = "parentDirectoryHandle";

    public static final String PARAM_FILE_OFFSET = "fileOffset";

    public static final String PARAM_DATA_BLOCK_SIZE = "dataBlockSize";

    public static final String PARAM_DATA_ENCODING = "dataEncoding";

    public static final String PARAM_APPENDED_SIZE = "appendedSize";

    public static final String PARAM_FILE_SIZE = "fileSize";

    public static final String PARAM_IS_END_OF_FILE = "isEndOfFile";

    public static final String PARAM_NAME = "name";

    public static final String PARAM_BYTES_READ = "bytesRead";

    public static final String PARAM_DIRECTORY_CONTENT = "DirectoryContent";

    public static final String PARAM_IS_DIRRECTORY = "isDirectory";

    /**
     * The only accepted dataEncoding values; writeFile and readFile use BASE64 when the attribute
     * is absent and fault on any other value.
     */
    public static final String ENCODING_BASE64 = "BASE64";

    public static final String ENCODING_TEXT = "TEXT";

    public static final String RESULT_SUCCESS = "Success";

    public static final String RESULT_FAIL = "Fail";

    public static final String WRONG_REQUEST_PARAMETER = "WrongRequestParameter";

    public static final String CAN_NOT_CREATE_TEMPORARY_ENTRY = "CanNotCreateTemporaryEntry";

    public static final String CAN_NOT_DELETE_TEMPORARY_ENTRY = "CanNotDeleteTemporaryEntry";

    public static final String ENTRY_DOES_NOT_EXISTS = "EntryDoesNotExists";

    public static final String WRONG_FILE_HANDLE = "EntryDoesNotExists";

    /**
     * Also serves as the lock for every command in executeServiceCall, so it must be set before
     * any call runs.
     */
    private FileGarbageCollector cleaner;

    /**
     * Root that every handle is resolved against; it stays null until initProvider gets past
     * directory creation, and executeServiceCall checks for that.
     */
    private File homeDir;

    public FileAccessServiceProvider() {
    }

    /**
     * Tries sources in a fixed order and takes the first non-empty one: the Directory/Temp element
     * from the configuration service, the miti.fileaccess.home parameter, catalina.home plus temp,
     * then java.io.tmpdir. For example, with catalina.home set to /opt/tc and no earlier source,
     * the home becomes /opt/tc/temp/fileaccesshome.
     */
    @Override
    public void initProvider(ServiceProviderEnvironment env) throws ServiceFaultException {
        String homeDirPath = null;
        try {

            // Try to get temp directory path from configuration server

            String configUrl = Uddi.getServiceProviderUrl("configuration");

            if (configUrl != null && configUrl.length() > 0) {
                // Sends a request with an empty body; if the Directory or Temp element is missing
                // at any level, homeDirPath stays null and the next source is tried.
                Element response = sendRequest(configUrl, XmlUtil.NS_CONFIG, "GetConfigurationOptionsRequest");

                if (response != null) {
                    Element directoryElemenet = XmlUtil.getFirstElement(response, XmlUtil.NS_SETUP, "Directory");

                    if (directoryElemenet != null) {
                        Element tempElemenet = XmlUtil.getFirstElement(directoryElemenet, XmlUtil.NS_SETUP, "Temp");

                        if (tempElemenet != null) {
                            homeDirPath = XmlUtil.getElementValue(tempElemenet);
                        }
                    }
                }
            } else {
                FACS.CANT_GET_CONFIG_URL.log();
            }

            // Use path from environment parameter
            if (homeDirPath == null || homeDirPath.length() == 0) {
                homeDirPath = env.getParameter("miti.fileaccess.home");
            }

            // Use Tomcat temp directory
            if (homeDirPath == null || homeDirPath.length() == 0) {
                String tomcatHome = env.getParameter("catalina.home");
                if (tomcatHome != null) {
                    homeDirPath = tomcatHome + File.separator + "temp";
                }
            }

            if (homeDirPath == null || homeDirPath.length() == 0) {
                homeDirPath = System.getProperty("java.io.tmpdir");
            }

            // Reached with an empty value only when every source, including java.io.tmpdir,
            // produced nothing.
            if (homeDirPath == null || homeDirPath.length() == 0) {
                throw new ServiceFaultException(FACS.CANT_DETECT_HOME_DIR.getMessage());
            }

            homeDirPath += (File.separator + DEF_HOME_DIR_NAME);
            FACS.HOME_PATH.log(homeDirPath);

            // A missing path is created with all its parents, an existing directory is reused with
            // its contents, and an existing regular file at this path aborts startup.
            File dir = new File(homeDirPath);
            if (!dir.exists()) {
                if (!dir.mkdirs())
                    throw new ServiceFaultException(FACS.CANT_CREATE_HOME_DIR.getMessage(homeDirPath));
            } else {
                if (!dir.isDirectory()) {
                    throw new ServiceFaultException(FACS.HOME_PATH_IS_NOT_DIR.getMessage(homeDirPath));
                }
            }
            homeDir = dir;
            // The period passed is 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
            cleaner = new FileGarbageCollector(homeDir, 24L * 60 * 60 * 1000);
            cleaner.setName("GC_FileAccessServiceProvider");
            cleaner.start();

        } catch (Exception e) {
            // Every failure, including the ServiceFaultExceptions thrown above, is rewrapped with
            // its message; a failure before homeDir is assigned leaves the provider uninitialized.
            throw new ServiceFaultException(e.getMessage(), e);
        }
    }

    @Override
    public void deinit() {
        // The null check covers a provider whose initialization failed before the collector was
        // created.
        if (cleaner != null) {
            cleaner.shutdown();
        }
    }

    @Override
    public void executeServiceCall(Element inMessage, Element outMessage, String user) throws ServiceFaultException {
        // Guards against calls made before initProvider succeeded; without it, the synchronized
        // block below would fail on a null cleaner.
        if (homeDir == null) {
            throw new ServiceFaultException(SFCM.SERVICE_ISNT_INITIALIZED.getMessage());
        }

        Element req = XmlUtil.getFirstElement(inMessage);
        String command = req.getLocalName();

        try {
            // All commands share one monitor, so an append and a read on the same file never
            // interleave within this provider.
            synchronized (cleaner) {
                if (CMD_GEN_TEMP_FILE_REQUEST.equals(command)) {
                    createFile(inMessage, outMessage);
                } else if (CMD_GEN_TEMP_DIR_REQUEST.equals(command)) {
                    createDir(inMessage, outMessage);
                } else if (CMD_APPEND_TEMP_FILE_REQUEST.equals(command)) {
                    writeFile(inMessage, outMessage);
                } else if (CMD_GET_TEMP_FILE_CONTENT_REQUEST.equals(command)) {
                    readFile(inMessage, outMessage);
                } else if (CMD_DEL_TEMP_FILE_REQUEST.equals(command)) {
                    delTempFile(inMessage, outMessage);
                } else if (CMD_DEL_TEMP_DIR_REQUEST.equals(command)) {
                    delTempDir(inMessage, outMessage);
                } else if (CMD_LIST_TEMPORARYFILES_REQUEST.equals(command)) {
                    listEntries(inMessage, outMessage);
                } else {
                    // Any other name, including the GetChildNodes constant, faults with the
                    // command name.
                    throw new ServiceFaultException(SFCM.UNKNOWN_SERVICE.getMessage(command));
                }
            }

        } catch (IOException e) {
            // Only IOExceptions are wrapped here; ServiceFaultExceptions from handlers pass
            // through unchanged, and runtime exceptions such as a NumberFormatException from
            // readFile propagate as they are.
            throw new ServiceFaultException(e.getMessage(), e);
        }
    }

    @Override
    protected ServiceProvider getServiceProvider() {
        return this;
    }

    @Override
    public String getName() {
        return SERVICE_PROVIDER_NAME;
    }

    /**
     * With no name, creates a directory with a generated unique name; otherwise creates exactly
     * parent/name and faults if it already exists or the parent is missing, because mkdir returns
     * false in both cases.
     */
    private File createTempDir(File parent, String name) throws IOException, ServiceFaultException {
        if (name == null || name.length() == 0) {
            // createTempFile reserves a unique name by creating an empty file; that file is
            // deleted and a directory is made under the same name.
            File tmp = File.createTempFile(TMP_FILE_PREFIX, TMP_FILE_SUFIX, parent);
            if (tmp != null) {
                if (!tmp.delete()) {
                    throw new ServiceFaultException(FACS.CANT_DELETE_TEMP_DIR.getMessage());
                }
            } else {
                throw new ServiceFaultException(FACS.CANT_CREATE_TEMP_DIR.getMessage());
            }

            if (!tmp.mkdir()) {
                throw new ServiceFaultException(FACS.CANT_CREATE_TEMP_DIR.getMessage());
            }

            return tmp;
        } else {
            if (!checkFileHandle(name)) {
                throw new ServiceFaultException(FACS.CANT_CREATE_TEMP_DIR.getMessage());
            }
            File dir = new File(parent, name);
            if (!dir.mkdir()) {
                throw new ServiceFaultException(FACS.CANT_CREATE_TEMP_DIR.getMessage());
            }
            return dir;
        }
    }

    /**
     * Create temporary file
     * 
     * @param inMessage - request
     * @param outMessage - response
     * @throws IOException
     * @throws ServiceFaultException
     */
    protected void createFile(Element inMessage, Element outMessage) throws IOException, ServiceFaultException {
        // Check file handle
        String parentDirHandle = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_PARENT_DIR_HANDLE);
        if (parentDirHandle == null) {
            parentDirHandle = "";
        }

        if (!checkFileHandle(parentDirHandle)) {
            throw new ServiceFaultException(FACS.WRONG_PARENT_DIR_HANDLE.getMessage(parentDirHandle));
        }

        // An empty or absent parent handle gives each call its own new generated directory under
        // homeDir. For example, a request with no attributes yields a handle like
        // fasA.tmp/fasB.tmp, with both names generated.
        if (parentDirHandle.length() == 0) {
            File tmpDir = createTempDir(homeDir, null);
            parentDirHandle = tmpDir.getName();
        }

        String nameSuffix = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_FILE_SUFFIX);
        File parentDir = new File(makePath(homeDir.getAbsolutePath(), parentDirHandle));
        File f = null;
        if (nameSuffix == null || nameSuffix.length() == 0) {
            f = File.createTempFile(TMP_FILE_PREFIX, TMP_FILE_SUFIX, parentDir);
        } else {
            if (!checkFileHandle(nameSuffix)) {
                throw new ServiceFaultException(FACS.CANT_CREATE_TEMP_FILE.getMessage());
            }
            // A named file is only resolved here and is not created on disk; it comes into
            // existence when writeFile opens it in "rw" mode, and an existing file of that name is
            // simply reused.
            f = new File(parentDir, nameSuffix);
        }

        if (f == null) {
            throw new ServiceFaultException(FACS.CANT_CREATE_TEMP_FILE.getMessage());
        }

        // The handle is relative to homeDir, while the filePath attribute carries the absolute
        // path of the same entry.
        String theFileHandle = makePath(parentDirHandle, f.getName());

        XmlUtil.addChildElement(outMessage, XmlUtil.NS_FILEACCESS, CMD_GEN_TEMP_FILE_RESPONSE, new String[] { PARAM_FILE_HANDLE, theFileHandle, PARAM_FILE_PATH, f.getAbsolutePath() });
    }

    /**
     * Creates a directory under a client-given parent handle, or under a new generated directory
     * when that handle is empty. With no parent handle and no name this creates two levels, for
     * example fasA.tmp/fasB.tmp.
     */
    protected void createDir(Element inMessage, Element outMessage) throws IOException, ServiceFaultException {
        // Check input files handle
        String parentDirHandle = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_PARENT_DIR_HANDLE);
        if (parentDirHandle == null) {
            parentDirHandle = "";
        }

        String name = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_DIRECTORY_NAME);

        if (!checkFileHandle(parentDirHandle)) {
            throw new ServiceFaultException(FACS.WRONG_PARENT_DIR_HANDLE.getMessage(parentDirHandle));
        }

        if (parentDirHandle.length() == 0) {
            File tmpDir = createTempDir(homeDir, null);
            parentDirHandle = tmpDir.getName();
        }

        File parentDir = new File(makePath(homeDir.getAbsolutePath(), parentDirHandle));
        // A null or empty directoryName gives a generated name; a given name must pass
        // checkFileHandle and must not already exist.
        File newDir = createTempDir(parentDir, name);

        String theFileHandle = makePath(parentDirHandle, newDir.getName());
        XmlUtil.addChildElement(outMessage, XmlUtil.NS_FILEACCESS, CMD_GEN_TEMP_DIR_RESPONSE, new String[] { PARAM_FILE_HANDLE, theFileHandle, PARAM_FILE_PATH, newDir.getAbsolutePath() });
    }

    /**
     * Writes data block to the end of temporary file.
     * 
     * @param inMessage - request
     * @param outMessage - responce
     * @throws IOException
     * @throws ServiceFaultException
     */
    protected void writeFile(Element inMessage, Element outMessage) throws IOException, ServiceFaultException {
        // Check file handle
        String fileHandle = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_FILE_HANDLE);
        if (!checkFileHandle(fileHandle)) {
            throw new ServiceFaultException(FACS.WRONG_FILE_HANDLE.getMessage(fileHandle));
        }

        String dataEncoding = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_DATA_ENCODING);
        if (dataEncoding == null) {
            dataEncoding = ENCODING_BASE64;
        }

        // The payload is the text value of the body message element; an absent value faults, but
        // an empty one appends zero bytes.
        String data = XmlUtil.getSoapBodyMessageElementValue(inMessage);
        if (data == null) {
            throw new ServiceFaultException(FACS.MISSING_FILE_DATA.getMessage());
        }

        byte[] outBytes = null;
        long l = 0;

        if (dataEncoding.equals(ENCODING_BASE64)) {
            outBytes = Base64.decode(data);
        } else if (dataEncoding.equals(ENCODING_TEXT)) {
            // TEXT data is converted with the platform default charset, so multi-byte characters
            // take more than one byte each.
            outBytes = data.getBytes();
        } else {
            throw new ServiceFaultException(FACS.WRONG_DATA_ENCODING.getMessage(dataEncoding));
        }

        File fl = new File(homeDir, fileHandle);
        // Mode "rw" creates the file when it is missing, provided its parent directory exists;
        // otherwise the IOException is wrapped by executeServiceCall.
        RandomAccessFile rs = new RandomAccessFile(fl, "rw");
        try {
            // Each write always goes to the current end of the file, and the reported size is the
            // length after writing. For example, appending the TEXT "abc" to a 10-byte file
            // reports fileSize 12 + 1 = 13.
            l = rs.length();
            rs.seek(l);
            rs.write(outBytes);
            l = rs.length();
        } finally {
            rs.close();
        }

        XmlUtil.addChildElement(outMessage, XmlUtil.NS_FILEACCESS, CMD_APPEND_TEMP_FILE_RESPONSE, new String[] { PARAM_FILE_SIZE, Long.toString(l) });
    }

    /**
     * Reads data block from file
     * 
     * @param inMessage - request
     * @param outMessage - response
     * @throws IOException
     * @throws ServiceFaultException
     */
    protected void readFile(Element inMessage, Element outMessage) throws IOException, ServiceFaultException {
        // Check file handle
        String fileHandle = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_FILE_HANDLE);
        if (!checkFileHandle(fileHandle)) {
            throw new ServiceFaultException(FACS.WRONG_FILE_HANDLE.getMessage(fileHandle));
        }

        String sFileOffset = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_FILE_OFFSET);
        if (sFileOffset == null) {
            sFileOffset = "0";
        }

        String sBufferSize = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_DATA_BLOCK_SIZE);
        if (sBufferSize == null) {
            throw new ServiceFaultException(FACS.MISSING_DATA_SIZE.getMessage());
        }

        String dataEncoding = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_DATA_ENCODING);
        if (dataEncoding == null) {
            dataEncoding = ENCODING_BASE64;
        }

        // The offset defaults to 0, but the block size is required; non-numeric values raise
        // NumberFormatException.
        long fileOffset = Long.parseLong(sFileOffset);
        int buffSize = Integer.parseInt(sBufferSize);
        File fl = null;

        int bytesRead = 0;
        byte[] readBuff;
        boolean endOfFile = false;

        fl = new File(homeDir, fileHandle);
        RandomAccessFile rs = new RandomAccessFile(fl, "r");
        try {
            // The buffer is clamped to the bytes left after the offset and never made negative.
            // With a 100-byte file, offset 90 and a block size of 50, the buffer holds min(50, 10)
            // = 10 bytes. With offset 120, the buffer is empty.
            readBuff = new byte[(int) Math.max(0, Math.min(buffSize, rs.length() - fileOffset))];
            rs.seek(fileOffset);
            bytesRead = rs.read(readBuff);
            // End of file is judged by the file pointer after the read. In the 100-byte example it
            // stands at 100, so isEndOfFile is true; an offset past the end also yields true.
            endOfFile = rs.getFilePointer() >= rs.length();
        } finally {
            rs.close();
        }

        String outData = null;
        if (dataEncoding.equals(ENCODING_BASE64)) {
            outData = Base64.encodeBytes(readBuff);
        } else if (dataEncoding.equals(ENCODING_TEXT)) {
            // TEXT output decodes the bytes with the platform default charset, the mirror of
            // writeFile's encoding.
            outData = new String(readBuff);
        } else {
            throw new ServiceFaultException(FACS.WRONG_DATA_ENCODING.getMessage(dataEncoding));
        }

        Element tfcr = XmlUtil.addChildElement(outMessage, XmlUtil.NS_FILEACCESS, CMD_GET_TEMP_FILE_CONTENT_RESPONSE, new String[] { PARAM_DATA_ENCODING, dataEncoding, PARAM_BYTES_READ, Integer.toString(bytesRead), PARAM_IS_END_OF_FILE, Boolean.toString(endOfFile) });
        XmlUtil.setElementValue(tfcr, outData);
    }

    /**
     * Shared by both delete commands; a missing entry is a fault here, unlike in delEntry, which
     * treats it as success.
     */
    private void deleteTempFile(String fileHandle) throws ServiceFaultException, IOException {
        File fl = new File(homeDir, fileHandle);

        if (!fl.exists()) {
            throw new ServiceFaultException(FACS.FILE_NOT_FOUND.getMessage(fileHandle));
        }

        // delEntry recurses, so a directory handle removes the whole subtree.
        if (!delEntry(fl)) {
            throw new ServiceFaultException(FACS.CANNOT_DELETE_FILE.getMessage(fileHandle));
        }
    }

    private void checkAndDeleteTempDir(String fileHandle) throws ServiceFaultException, IOException {
        // Splits the handle on backslashes first and falls back to forward slashes, so both
        // separator styles are recognized. For example, fasA.tmp/fasB.tmp gives two parts; after
        // fasB.tmp is deleted, fasA.tmp is removed if it is now empty. Handles with one part or
        // three or more parts leave their parents alone.
        String[] sa = fileHandle.split("\\\\");
        if (sa.length < 2) {
            sa = fileHandle.split("/");
        }

        // The folder goes only once it is empty; "" is the home folder itself
        if (sa.length == 2 && sa[0].length() > 0 && new File(homeDir, sa[0]).list().length == 0) {
            deleteTempFile(sa[0]);
        }
    }

    /**
     * Behaves exactly like delTempFile apart from the response name: it deletes the entry
     * recursively, then tidies an emptied first-level parent.
     */
    protected void delTempDir(Element inMessage, Element outMessage) throws IOException, ServiceFaultException {
        // Check file handle
        String fileHandle = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_FILE_HANDLE);
        // An empty handle is rejected here, although checkFileHandle accepts it, because it would
        // resolve to homeDir itself.
        if (!checkFileHandle(fileHandle) || fileHandle.length() == 0) {
            throw new ServiceFaultException(FACS.WRONG_FILE_HANDLE.getMessage(fileHandle));
        }

        deleteTempFile(fileHandle);
        checkAndDeleteTempDir(fileHandle);
        XmlUtil.addChildElement(outMessage, XmlUtil.NS_FILEACCESS, CMD_DEL_TEMP_DIR_RESPONSE, null);
    }

    /**
     * Deletes the entry named by fileHandle, recursively if it is a directory, then removes its
     * first-level parent directory if that is left empty.
     */
    protected void delTempFile(Element inMessage, Element outMessage) throws IOException, ServiceFaultException {
        // Check file handle
        String fileHandle = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_FILE_HANDLE);
        if (!checkFileHandle(fileHandle) || fileHandle.length() == 0) {
            throw new ServiceFaultException(FACS.WRONG_FILE_HANDLE.getMessage(fileHandle));
        }

        deleteTempFile(fileHandle);
        checkAndDeleteTempDir(fileHandle);
        XmlUtil.addChildElement(outMessage, XmlUtil.NS_FILEACCESS, CMD_DEL_TEMP_FILE_RESPONSE, null);
    }

    /**
     * An empty handle passes checkFileHandle and lists the whole home directory. The response
     * element is added first so that the recursive walk can nest FileItem elements inside it.
     */
    protected void listEntries(Element inMessage, Element outMessage) throws IOException, ServiceFaultException {
        String fileHandle = XmlUtil.getSoapBodyMessageAttributeValue(inMessage, PARAM_FILE_HANDLE);

        // Check file handle
        if (!checkFileHandle(fileHandle)) {
            throw new ServiceFaultException(FACS.WRONG_FILE_HANDLE.getMessage(fileHandle));
        }

        File parentDir = new File(homeDir, fileHandle);
        if (!parentDir.exists()) {
            throw new ServiceFaultException(FACS.WRONG_PARENT_DIR_HANDLE.getMessage(fileHandle));
        }

        if (!parentDir.isDirectory()) {
            throw new ServiceFaultException(FACS.REQUESTED_DIR_IS_FILE.getMessage(fileHandle));
        }

        Element resp = XmlUtil.addChildElement(outMessage, XmlUtil.NS_FILEACCESS, CMD_LIST_TEMPORARYFILES_RESPONSE, null);

        listEntries(fileHandle, resp);
    }

    /**
     * Appends one FileItem per child with its handle, absolute path, isDirectory flag and name.
     * For each subdirectory it adds a DirectoryContent element and recurses into it, so the XML
     * mirrors the full tree beneath parentDirHandle.
     */
    private void listEntries(String parentDirHandle, Element parentElement) throws IOException, ServiceFaultException {
        File d = new File(homeDir, parentDirHandle);

        if (!d.isDirectory()) {
            return;
        }

        File[] flist = d.listFiles();

        // listFiles returns null on an I/O error; the null check then yields an empty listing
        // instead of a failure.
        for (int i = 0; flist != null && i < flist.length; i++) {
            String isDir = Boolean.toString(flist[i].isDirectory());
            String fileHandle = makePath(parentDirHandle, flist[i].getName());

            Element ch = XmlUtil.addChildElement(parentElement, XmlUtil.NS_COMMON, PARAM_FILE_ITEM, new String[] { PARAM_FILE_HANDLE, fileHandle, PARAM_FILE_PATH, flist[i].getAbsolutePath(), PARAM_IS_DIRRECTORY, isDir, PARAM_NAME,
                    flist[i].getName() });

            if (flist[i].isDirectory()) {
                Element chCont = XmlUtil.addChildElement(ch, XmlUtil.NS_COMMON, PARAM_DIRECTORY_CONTENT, null);
                listEntries(fileHandle, chCont);
            }
        }
    }

    /**
     * Delete file/dir
     * 
     * @param entry - entry to delete
     * @throws IOException
     */
    public boolean delEntry(File entry) throws IOException {
        // A null or missing entry counts as deleted, so this method returns true when called twice
        // on the same entry.
        if ((entry == null) || !entry.exists()) {
            return true;
        }

        // Children go first, because File.delete cannot remove a non-empty directory.
        if (entry.isDirectory()) {
            File[] entries = entry.listFiles();
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    // Stops at the first child that cannot be deleted, so children removed before
                    // it stay removed.
                    if (!delEntry(entries[i])) {
                        return false;
                    }
                }
            }
        }

        if (!entry.delete()) {
            return false;
        }

        return true;
    }

    /**
     * Builds a SOAP message with the given namespace and command and an empty body, sends it
     * through the environment's service consumer, and returns the first element inside the
     * response body.
     */
    private Element sendRequest(String url, XmlUtil.NsName ns, String command) throws ServiceFaultException, ParserConfigurationException, MalformedURLException, IOException, TransformerException, SAXException {
        Document req = XmlUtil.generateSoapMessageWithBody(ns, command, null);
        Document responceDoc = getEnvironment().getServiceConsumer().callService(url, req, null);

        return XmlUtil.getFirstMessageElement(responceDoc);
    }

    /**
     * Joins the two parts with java.io.File, so the platform separator is used. For example,
     * fasA.tmp and fasB.tmp give fasA.tmp/fasB.tmp on Unix. When either part is null, the result
     * is just base, which may itself be null.
     */
    private String makePath(String base, String relative) {
        if (base != null && relative != null) {
            return (new File(new File(base), relative).getPath());
        } else {
            return (base != null) ? base : ((relative != null) ? base : null);
        }
    }

    /**
     * Rejects null and any string containing two consecutive dots, such as a/../b or v1..2. The
     * empty string passes, and callers use it to mean the home directory.
     */
    private boolean checkFileHandle(String fileHandle) {
        if (fileHandle == null) {
            return false;
        }

        if (fileHandle.indexOf("..") != -1) {
            return false;
        }

        return true;
    }
}
