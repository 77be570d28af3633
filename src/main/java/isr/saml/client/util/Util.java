/*
 * Static helpers for SAML messages: random letter-only IDs, UTC timestamps and JDOM parsing of XML
 * text.
 */
package isr.saml.client.util;

import java.io.StringReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class Util {
    private static final SecureRandom random = new SecureRandom();

    // xs:IDとして使えるよう英字のみのID(a～pの40文字)を生成
    public static String createID() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuffer id = new StringBuffer();
        for (byte b : bytes) {
            // Each byte gives two letters, one per 4-bit half, so 20 bytes make 40. For example,
            // byte 0x3c gives 'd' then 'm'. The mask after the shift drops the sign bits that a
            // negative byte carries.
            id.append((char) ('a' + ((b >> 4) & 0x0f)));
            id.append((char) ('a' + (b & 0x0f)));
        }
        return id.toString();
    }

    // 現在日時(UTC)をIssueInstantの形式で取得
    public static String getDateAndTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Without this, the formatter would use the default zone, and the literal Z would label
        // local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static Document createJdomDoc(String xml) throws SamlException {
        try {
            return new SAXBuilder().build(new StringReader(xml));
        } catch (Exception e) {
            // Only the cause's message is kept; the cause itself is dropped.
            throw new SamlException("Error parsing XML: " + e.getMessage());
        }
    }
}
