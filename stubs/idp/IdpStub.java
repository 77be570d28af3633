/*
 * IdP(SSOサーバ)のスタンドイン。本物のサインインサービスではなく、このマシンで
 * SamlClientServletのログイン・プレサインイン・ログアウトを試すためだけのもの(本体には含まない)。
 * 起動: java stubs/idp/IdpStub.java (http://localhost:8081)
 *   GET /sso     AuthnRequestを受け取りユーザ名を入力させ、署名付きSAMLResponseをACSへPOSTさせる
 *   GET /logout  ログアウト済みの画面
 * 鍵ペアは起動時に生成し、公開鍵は署名のKeyInfo(KeyValue)に入れる。
 */
package idp;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a local HTTP server that turns a SAML AuthnRequest into a signed SAMLResponse aimed at the
 * request's own ACS URL. For /sso, query and form-body parameters are merged, with body values
 * replacing query ones. The SAMLRequest is raw-inflated and parsed, and any decoding or parsing
 * failure gives a 400 page. Without a non-empty user, the handler answers with a form that posts
 * the same SAMLRequest and RelayState back with a user name. With a user, signedResponse builds
 * the Response from the request's ID and AssertionConsumerServiceURL, and the page auto-submits it
 * Base64-encoded to that URL. The RSA key pair exists only in the static KEYS field, so each start
 * signs with a new key that only the public key in KeyInfo verifies.
 */
public class IdpStub {
    private static final String ISSUER = "http://localhost:8081";
    private static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
        server.createContext("/sso", IdpStub::sso);
        server.createContext("/logout", exchange -> answer(exchange, 200, "You are logged out."));
        server.start();
        System.out.println("IdP stand-in at " + ISSUER);
    }

    private static void sso(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        String samlRequest = params.get("SAMLRequest");
        if (samlRequest == null) {
            answer(exchange, 400, "No SAMLRequest.");
            return;
        }
        String relayState = params.getOrDefault("RelayState", "");
        String user = params.get("user");
        try {
            // AuthnRequestはDEFLATE(ヘッダ無し)+Base64
            byte[] xml = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(samlRequest)),
                    new Inflater(true)).readAllBytes();
            Element authnRequest = parseXml(new String(xml, UTF_8)).getDocumentElement();
            if (user == null || user.isEmpty()) {
                answer(exchange, 200, "<form method=\"post\" action=\"/sso\">User name: <input name=\"user\">"
                        + hidden("SAMLRequest", samlRequest) + hidden("RelayState", relayState)
                        + "<input type=\"submit\" value=\"Sign in\"></form>");
                return;
            }
            String acsUrl = authnRequest.getAttribute("AssertionConsumerServiceURL");
            String samlResponse = signedResponse(user, authnRequest.getAttribute("ID"), acsUrl);
            answer(exchange, 200, "<form method=\"post\" action=\"" + escape(acsUrl) + "\">"
                    + hidden("SAMLResponse", Base64.getEncoder().encodeToString(samlResponse.getBytes(UTF_8)))
                    + hidden("RelayState", relayState) + "<input type=\"submit\" value=\"Continue\"></form>"
                    + "<script>document.forms[0].submit();</script>");
        } catch (Exception e) {
            answer(exchange, 400, "Invalid SAMLRequest: " + escape(e.toString()));
        }
    }

    // NameIDにユーザ名を入れたResponseを作り、文書全体をエンベロープ署名(RSA-SHA256)する
    public static String signedResponse(String nameId, String inResponseTo, String acsUrl) throws Exception {
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        Document doc = parseXml("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID()
                + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + escape(acsUrl)
                + "\" InResponseTo=\"" + escape(inResponseTo) + "\"><saml:Issuer>" + ISSUER + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + ISSUER + "</saml:Issuer><saml:Subject><saml:NameID>" + escape(nameId)
                + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData InResponseTo=\"" + escape(inResponseTo) + "\" Recipient=\""
                + escape(acsUrl) + "\"/></saml:SubjectConfirmation></saml:Subject></saml:Assertion></samlp:Response>");
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        Element root = doc.getDocumentElement();
        // 署名はIssuerの直後に置く
        factory.newXMLSignature(signedInfo,
                keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newKeyValue(KEYS.getPublic()))))
                .sign(new DOMSignContext(KEYS.getPrivate(), root, root.getFirstChild().getNextSibling()));
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && query.length() != 0) {
            for (String pair : query.split("&")) {
                int p = pair.indexOf('=');
                if (p > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, p), UTF_8), URLDecoder.decode(pair.substring(p + 1), UTF_8));
                }
            }
        }
        return params;
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    private static String escape(String str) {
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] html = ("<html><head><meta charset=\"UTF-8\"><title>IdP stand-in</title></head><body>" + body
                + "</body></html>").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, html.length);
        exchange.getResponseBody().write(html);
        exchange.close();
    }
}
