package MITI.sf.common.util;

/**
 * BASE64 coding of file data
 */
public class Base64 {
    /** Decodes data, passing over the line breaks and spaces that XML text may carry */
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
