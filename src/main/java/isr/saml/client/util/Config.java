/*
 * Loads config.properties from the classpath root once, at class initialization, and serves its
 * values as strings or booleans.
 */
package isr.saml.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * クラスパス上のconfig.propertiesの設定値
 */
public class Config {
    private static final Properties properties = new Properties();

    static {
        // A missing file leaves the set empty, so every lookup gives null; a read error is printed
        // and not rethrown.
        try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // キーが無い場合はnull
    public static String getString(String key) {
        return properties.getProperty(key);
    }

    public static boolean getBoolean(String key) {
        // A missing key gives false, because parseBoolean of null is false; only "true", in any
        // letter case, gives true.
        return Boolean.parseBoolean(getString(key));
    }
}
