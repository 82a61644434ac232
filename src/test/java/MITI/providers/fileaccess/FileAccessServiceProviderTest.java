/*
 * Runs the FileAccess webapp from src/main/webapp in an embedded Tomcat and drives it over HTTP
 * with SOAP requests built by XmlUtil and sent by ServiceConsumer. startService fills the home
 * folder with one entry dated 25 hours back and one fresh entry before Tomcat starts, so the
 * provider finds both at its first start. Most tests share that server and home through the static
 * fields; the last two start servers of their own on their own folders. call returns the message
 * element of an answer, and fault returns the faultstring of a Fault answer.
 */
package MITI.providers.fileaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MITI.messages.FileAccessServiceProvider.FACS;
import MITI.messages.SfCommon.SFCM;
import MITI.sf.common.ServiceConsumer;
import MITI.sf.common.ServiceFaultException;
import MITI.util.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Base64;

import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The FileAccess servlet in an embedded Tomcat, started from web.xml and called over HTTP
 */
class FileAccessServiceProviderTest {
    /**
     * JUnit creates this folder once for the class and removes it afterwards; it is both the
     * Tomcat base and the parent of the home folder.
     */
    @TempDir
    static File base;

    /**
     * home is where the tests expect the provider to work, fileaccesshome under the given folder;
     * old and fresh are entries put there before the start.
     */
    static File home, old, fresh;

    static Tomcat tomcat;

    @BeforeAll
    static void startService() throws Exception {
        home = new File(base, "fileaccesshome");
        old = new File(home, "old");
        fresh = new File(home, "fresh");
        // Each of these calls returns false when its entry already exists, so the assertion proves
        // all three are new.
        assertTrue(old.mkdirs() && new File(old, "data").createNewFile() && fresh.mkdir());
        // 25 hours back puts old past the one-day age the collection test expects, while fresh
        // keeps the current time; the date is set after data is made inside old, as creating it
        // would refresh the folder's time.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        tomcat = start(base);
    }

    @AfterAll
    static void stopService() throws Exception {
        tomcat.stop();
    }

    /** Starts the webapp with miti.fileaccess.home = dir */
    static Tomcat start(File dir) throws Exception {
        // A system property stays set for the whole JVM, so each start overwrites the home for
        // every server started after it.
        System.setProperty("miti.fileaccess.home", dir.getPath());
        Tomcat t = new Tomcat();
        t.setBaseDir(dir.getPath());
        // Port 0 lets the OS pick a free port, which url reads back from the connector.
        t.setPort(0);
        // getConnector creates the default HTTP connector; without it the server listens on no
        // port.
        t.getConnector();
        // Only the webapp's own web.xml is used, and the next line marks the context failed when a
        // servlet's init fails, which failsToStartWhenHomePathIsFile checks.
        t.setAddDefaultWebXmlToWebapp(false);
        ((StandardHost) t.getHost()).setFailCtxIfServletStartFails(true);
        t.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        t.start();
        return t;
    }

    static String url(Tomcat t) {
        // The webapp sits at the root context, so /FileAccess is the path the tests expect its
        // web.xml to map the servlet to.
        return "http://127.0.0.1:" + t.getConnector().getLocalPort() + "/FileAccess";
    }

    /**
     * data, when not null, becomes the text of the request message; attributes are name, value
     * pairs. A Fault answer throws ServiceFaultException instead of returning.
     */
    static Element call(String data, String command, String... attributes) throws Exception {
        Document request = XmlUtil.generateSoapMessageWithBody(XmlUtil.NS_FILEACCESS, command, attributes);
        if (data != null) {
            XmlUtil.setElementValue(XmlUtil.getFirstMessageElement(request), data);
        }
        return XmlUtil.getFirstMessageElement(new ServiceConsumer().callService(url(tomcat), request, null));
    }

    /**
     * Fails the test unless the call answers with a SOAP Fault, and returns the faultstring for
     * comparison with the expected message.
     */
    static String fault(String data, String command, String... attributes) {
        return assertThrows(ServiceFaultException.class, () -> call(data, command, attributes)).getMessage();
    }

    @Test
    void generatesTemporaryFiles() throws Exception {
        Element file = call(null, "GenerateTemporaryFileRequest");
        String handle = file.getAttribute("fileHandle");
        // A file made without a parent comes inside a new temporary folder of its own, so the
        // handle has two parts of the form fasN.tmp.
        assertTrue(handle.matches("fas\\d+\\.tmp/fas\\d+\\.tmp"), handle);
        assertEquals(new File(home, handle).getPath(), file.getAttribute("filePath"));
        assertTrue(new File(home, handle).isFile());

        String dir = call(null, "GenerateTemporaryDirectoryRequest").getAttribute("fileHandle");
        // With a parent folder and fileNameSuffix, the file takes exactly that name in the folder:
        // dir plus /a.txt.
        Element named = call(null, "GenerateTemporaryFileRequest", "parentDirectoryHandle", dir, "fileNameSuffix", "a.txt");
        assertEquals(dir + "/a.txt", named.getAttribute("fileHandle"));
        assertEquals(new File(home, dir + "/a.txt").getPath(), named.getAttribute("filePath"));
    }

    @Test
    void generatesTemporaryDirectories() throws Exception {
        Element unnamed = call(null, "GenerateTemporaryDirectoryRequest");
        assertTrue(new File(home, unnamed.getAttribute("fileHandle")).isDirectory());
        // directoryName names the new folder exactly, so its path is the parent's path plus /sub.
        Element named = call(null, "GenerateTemporaryDirectoryRequest", "parentDirectoryHandle", unnamed.getAttribute("fileHandle"), "directoryName", "sub");
        assertEquals(unnamed.getAttribute("filePath") + "/sub", named.getAttribute("filePath"));
        assertTrue(new File(named.getAttribute("filePath")).isDirectory());
    }

    @Test
    void appendsAndReadsInBlocks() throws Exception {
        String handle = call(null, "GenerateTemporaryFileRequest").getAttribute("fileHandle");
        // Data is BASE64 by default; the 8 characters, split by a line break and a space, make the
        // 6 bytes read back as the first block below.
        assertEquals("6", call("aGVs\n bG8g", "AppendTemporaryFileRequest", "fileHandle", handle).getAttribute("fileSize"));
        // TEXT data is written as given, so 5 more bytes make 11.
        assertEquals("11", call("world", "AppendTemporaryFileRequest", "fileHandle", handle, "dataEncoding", "TEXT").getAttribute("fileSize"));

        // Without fileOffset the read starts at 0; the 6 bytes come back BASE64 coded by default,
        // and isEndOfFile is false as 5 bytes remain.
        Element first = call(null, "GetTemporaryFileContentRequest", "fileHandle", handle, "dataBlockSize", "6");
        assertEquals("hello ", new String(Base64.getDecoder().decode(XmlUtil.getElementValue(first))));
        assertEquals("false", first.getAttribute("isEndOfFile"));
        // From offset 6 a block of 100 finds only the last 5 bytes, so bytesRead is 5 and
        // isEndOfFile is true.
        Element rest = call(null, "GetTemporaryFileContentRequest", "fileHandle", handle, "fileOffset", "6", "dataBlockSize", "100", "dataEncoding", "TEXT");
        assertEquals("world", XmlUtil.getElementValue(rest));
        assertEquals("5", rest.getAttribute("bytesRead"));
        assertEquals("true", rest.getAttribute("isEndOfFile"));
    }

    @Test
    void deletesFileWithItsTemporaryFolder() throws Exception {
        Element file = call(null, "GenerateTemporaryFileRequest");
        call(null, "DeleteTemporaryFileRequest", "fileHandle", file.getAttribute("fileHandle"));
        // Deleting a file is expected to remove the temporary folder made for it as well.
        assertFalse(new File(file.getAttribute("filePath")).getParentFile().exists());

        String handle = call(null, "GenerateTemporaryFileRequest").getAttribute("fileHandle");
        // A second file put into the first file's folder must survive the deletion of the first.
        String sibling = call(null, "GenerateTemporaryFileRequest", "parentDirectoryHandle", handle.split("/")[0]).getAttribute("filePath");
        call(null, "DeleteTemporaryFileRequest", "fileHandle", handle);
        assertTrue(new File(sibling).exists());
    }

    @Test
    void deletesDirectoryWithItsTemporaryFolder() throws Exception {
        Element dir = call(null, "GenerateTemporaryDirectoryRequest");
        call(null, "DeleteTemporaryDirectoryRequest", "fileHandle", dir.getAttribute("fileHandle"));
        assertFalse(new File(dir.getAttribute("filePath")).getParentFile().exists());

        // The top folder's handle with a leading slash still resolves under home, since new
        // File(home, "/x") joins the two.
        String top = "/" + call(null, "GenerateTemporaryDirectoryRequest").getAttribute("fileHandle").split("/")[0];
        call(null, "DeleteTemporaryDirectoryRequest", "fileHandle", top);
        assertFalse(new File(home, top).exists());
        // Deleting that folder must leave the other entries of home, such as fresh, in place.
        assertTrue(fresh.exists());
    }

    @Test
    void listsTree() throws Exception {
        String dir = call(null, "GenerateTemporaryDirectoryRequest").getAttribute("fileHandle");
        call(null, "GenerateTemporaryDirectoryRequest", "parentDirectoryHandle", dir, "directoryName", "sub");
        // Appending to a handle that does not exist yet is expected to create the file x.txt in
        // sub.
        call("x", "AppendTemporaryFileRequest", "fileHandle", dir + "/sub/x.txt", "dataEncoding", "TEXT");

        // The answer nests: each FileItem in the common namespace names an entry, and a folder's
        // FileItem holds a DirectoryContent with its own FileItem entries.
        Element list = call(null, "ListTemporaryFilesRequest", "fileHandle", dir);
        Element sub = XmlUtil.getFirstElement(list, XmlUtil.NS_COMMON, "FileItem");
        assertEquals("sub", sub.getAttribute("name"));
        assertEquals("true", sub.getAttribute("isDirectory"));
        Element content = XmlUtil.getFirstElement(sub, XmlUtil.NS_COMMON, "DirectoryContent");
        Element x = XmlUtil.getFirstElement(content, XmlUtil.NS_COMMON, "FileItem");
        assertEquals(dir + "/sub/x.txt", x.getAttribute("fileHandle"));
        assertEquals("false", x.getAttribute("isDirectory"));
    }

    @Test
    void answersUnknownRequestWithFault() {
        // A request name the provider does not know is answered with the framework's
        // UNKNOWN_SERVICE text naming that request.
        assertEquals(SFCM.UNKNOWN_SERVICE.getMessage("FooRequest"), fault(null, "FooRequest"));
    }

    @Test
    void refusesWrongRequests() throws Exception {
        String handle = call(null, "GenerateTemporaryFileRequest").getAttribute("fileHandle");
        assertEquals(FACS.WRONG_FILE_HANDLE.getMessage("../x"), fault("x", "AppendTemporaryFileRequest", "fileHandle", "../x"));
        // Append needs data in the message text, and GetTemporaryFileContentRequest needs
        // dataBlockSize; HEX is refused as an encoding.
        assertEquals(FACS.MISSING_FILE_DATA.getMessage(), fault(null, "AppendTemporaryFileRequest", "fileHandle", handle));
        assertEquals(FACS.WRONG_DATA_ENCODING.getMessage("HEX"), fault("x", "AppendTemporaryFileRequest", "fileHandle", handle, "dataEncoding", "HEX"));
        assertEquals(FACS.MISSING_DATA_SIZE.getMessage(), fault(null, "GetTemporaryFileContentRequest", "fileHandle", handle));
        // A handle naming nothing gives FILE_NOT_FOUND, and listing a file's handle gives
        // REQUESTED_DIR_IS_FILE.
        assertEquals(FACS.FILE_NOT_FOUND.getMessage("none"), fault(null, "DeleteTemporaryFileRequest", "fileHandle", "none"));
        assertEquals(FACS.REQUESTED_DIR_IS_FILE.getMessage(handle), fault(null, "ListTemporaryFilesRequest", "fileHandle", handle));
    }

    @Test
    void collectsEntriesOlderThanADayAtStart() throws Exception {
        // Collection runs in its own thread, so the test polls up to 100 times 50 ms, 5 seconds,
        // before requiring old to be gone.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    void failsToStartWhenHomePathIsFile(@TempDir File dir) throws Exception {
        // A file in place of the home folder makes the servlet's start fail, which leaves the root
        // context unavailable rather than throwing from start.
        assertTrue(new File(dir, "fileaccesshome").createNewFile());
        Tomcat t = start(dir);
        try {
            assertFalse(t.getHost().findChild("").getState().isAvailable());
        } finally {
            t.stop();
        }
    }

    @Test
    void takesHomeFromConfigurationService(@TempDir File dir) throws Exception {
        int port;
        // Opening and closing a server socket on port 0 yields a free port for the configuration
        // stub to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File temp = new File(dir, "temp");
        String java = System.getProperty("java.home") + "/bin/java";
        // The stub runs in a separate JVM from its source file, given the port and the folder it
        // reports as Directory/Temp; stderr is merged into its one output stream.
        Process stub = new ProcessBuilder(java, "stubs/ConfigurationService.java", "" + port, temp.getPath()).redirectErrorStream(true).start();
        Tomcat t = null;
        try {
            // The stub prints one line once it listens, so reading that line waits until it can
            // answer.
            new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            // Uddi finds the configuration service under this property; with it set, the home is
            // expected to come from the Temp folder the service reports.
            System.setProperty("miti.uddi.configuration", "http://127.0.0.1:" + port + "/");
            t = start(dir);
            Document request = XmlUtil.generateSoapMessageWithBody(XmlUtil.NS_FILEACCESS, "GenerateTemporaryFileRequest", null);
            Element file = XmlUtil.getFirstMessageElement(new ServiceConsumer().callService(url(t), request, null));
            // The home is fileaccesshome under the reported Temp folder, not under dir as
            // miti.fileaccess.home says.
            assertTrue(file.getAttribute("filePath").startsWith(temp.getPath() + "/fileaccesshome/"), file.getAttribute("filePath"));
        } finally {
            // Cleared so that later starts in this JVM take their home from miti.fileaccess.home
            // again.
            System.clearProperty("miti.uddi.configuration");
            stub.destroy();
            if (t != null) {
                t.stop();
            }
        }
    }
}
