/*
 * Checked exception carrying only a message; Util raises it for XML parse failures.
 */
package isr.saml.client.util;

public class SamlException extends Exception {
    private static final long serialVersionUID = 1L;

    public SamlException(String message) {
        super(message);
    }
}
