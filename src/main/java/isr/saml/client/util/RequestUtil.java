/*
 * Encodes a SAML message for a query parameter value: UTF-8 bytes are raw-deflated, then
 * Base64-encoded, then URL-encoded.
 */
package isr.saml.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.codec.binary.Base64;

public class RequestUtil {
    // HTTP-Redirectバインディング用のエンコード(DEFLATE、Base64、URLエンコード)
    public static String encodeMessage(String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // zlibヘッダ無しのDEFLATE
        DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true));
        deflater.write(message.getBytes("UTF-8"));
        // Closing finishes the deflate stream and writes its last bytes; reading the buffer before
        // this would give truncated data.
        deflater.close();
        return URLEncoder.encode(Base64.encodeBase64String(bytes.toByteArray()), "UTF-8");
    }
}
