/*
 * Checks an XML signature with the public key carried in that signature's own KeyInfo KeyValue.
 * validate parses the text namespace-aware and takes the first ds:Signature element. The
 * javax.xml.crypto DOM factory then unmarshals and checks that signature, with the anonymous
 * KeySelector supplying the key. Any failure, from parsing to a missing key, yields false, and it
 * is logged to the servlet context when one is given.
 */
package isr.saml.client.util;

import java.io.StringReader;
import java.security.Key;
import java.security.KeyException;

import javax.servlet.ServletContext;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML署名の検証(署名自身のKeyInfo内のKeyValueの公開鍵で検証)
 */
public class XmlValidater {
    /**
     * Returns the first KeyValue found in the KeyInfo as the validation key. Other KeyInfo content
     * is skipped, and finding no KeyValue throws, which makes validate return false.
     */
    private static final KeySelector KEY_VALUE_SELECTOR = new KeySelector() {
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Object content : keyInfo.getContent()) {
                    if (content instanceof KeyValue) {
                        try {
                            final Key key = ((KeyValue) content).getPublicKey();
                            // KeySelectorResult has a single method, so a lambda returning the
                            // captured key serves as the result.
                            return () -> key;
                        } catch (KeyException e) {
                            throw new KeySelectorException(e);
                        }
                    }
                }
            }
            throw new KeySelectorException("No KeyValue in KeyInfo");
        }
    };

    public static boolean validate(String xml, ServletContext context) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, elements have no namespace URI, so the
            // getElementsByTagNameNS lookup below would find no Signature.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            // A document without any signature fails at once.
            if (signatures.getLength() == 0) {
                return false;
            }
            // Only the first Signature in document order is checked.
            DOMValidateContext validateContext = new DOMValidateContext(KEY_VALUE_SELECTOR, signatures.item(0));
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext);
            // Core validation checks both the SignedInfo signature value and each reference
            // digest, so content changed after signing gives false.
            return signature.validate(validateContext);
        } catch (Exception e) {
            if (context != null) {
                context.log("XML signature validation error", e);
            }
            return false;
        }
    }
}
