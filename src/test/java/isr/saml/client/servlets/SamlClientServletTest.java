/*
 * JUnit tests that drive SamlClientServlet with Spring mock requests and responses and pin its
 * observable behaviour. They cover redirects to the IdP at localhost:8081 with a deflated
 * AuthnRequest, the login form page, logout, pre-sign-in, session cookie rewriting, login from a
 * signed SAMLResponse, and RelayState filtering and escaping. setUp builds a fresh servlet and
 * response before each test. Helpers create requests on port 8080, post a response signed by
 * IdpStub, and inflate the SAMLRequest back out of a URL.
 */
package isr.saml.client.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import idp.IdpStub;
import isr.saml.client.util.XmlValidater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class SamlClientServletTest {
    /**
     * Session attribute holding the login user. Tests set it to fake a login and read it to check
     * that one happened.
     */
    private static final String USER_ATTR = "isr.saml.client.loginUser";
    /**
     * Assertion consumer URL that the tests expect in AuthnRequests and that signed responses are
     * addressed to. It agrees with the port set in request().
     */
    private static final String ACS_URL = "http://localhost:8080/SamlClientServlet";
    private SamlClientServlet servlet;
    private MockHttpServletResponse response;

    @Before
    public void setUp() throws Exception {
        servlet = new SamlClientServlet();
        servlet.init(new MockServletConfig());
        response = new MockHttpServletResponse();
        // UTF-8, so that getContentAsString decodes the Japanese page text correctly.
        response.setCharacterEncoding("UTF-8");
    }

    private static MockHttpServletRequest request(String method, String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        // The mock's server name is localhost, so port 8080 makes the URLs the servlet builds
        // match ACS_URL and the localhost:8080 RelayState values.
        request.setServerPort(8080);
        return request;
    }

    // IdPのスタンドインが署名したSAMLResponse(changedの場合は署名後に改ざん)をPOSTするリクエスト
    private static MockHttpServletRequest signedPost(String uri, boolean changed, String relayState) throws Exception {
        // The response is signed with the fixed InResponseTo "abc" before any change. A changed
        // copy therefore keeps a signature that no longer matches its content.
        String samlResponse = IdpStub.signedResponse("alice@example.com", "abc", ACS_URL);
        if (changed) {
            samlResponse = samlResponse.replace("alice@", "mallory@");
        }
        MockHttpServletRequest request = request("POST", uri);
        // Plain Base64 without deflate, as the POST binding carries it.
        request.addParameter("SAMLResponse", Base64.encodeBase64String(samlResponse.getBytes("UTF-8")));
        request.addParameter("RelayState", relayState);
        return request;
    }

    private static String inflatedSamlRequest(String url) throws Exception {
        // Takes the SAMLRequest value out of a URL and URL-decodes it. It then undoes the Base64
        // and raw deflate; Inflater(true) expects no zlib header, matching what
        // RequestUtil.encodeMessage writes.
        String encoded = URLDecoder.decode(url.replaceAll(".*SAMLRequest=([^&]*).*", "$1"), "UTF-8");
        return new String(new InflaterInputStream(new ByteArrayInputStream(Base64.decodeBase64(encoded)),
                new Inflater(true)).readAllBytes(), "UTF-8");
    }

    @Test
    public void notLoggedInUserIsRedirectedToIdpWithAuthnRequest() throws Exception {
        MockHttpServletRequest request = request("GET", "/SamlClientServlet");
        request.setQueryString("page=1");
        servlet.service(request, response);
        String location = response.getRedirectedUrl();
        assertEquals(302, response.getStatus());
        assertTrue(location.startsWith("http://localhost:8081/sso?SAMLRequest="));
        assertTrue(location.endsWith("&RelayState=http%3A%2F%2Flocalhost%3A8080%2FSamlClientServlet%3Fpage%3D1"));
        String authnRequest = inflatedSamlRequest(location);
        assertTrue(authnRequest.contains("AssertionConsumerServiceURL=\"" + ACS_URL + "\""));
        // The ID must be 40 letters from a to p, and IssueInstant second-precision UTC, the
        // formats that Util.createID and Util.getDateAndTime produce.
        assertTrue(authnRequest.matches("(?s).*ID=\"[a-p]{40}\".*IssueInstant=\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\".*"));
        assertNull(response.getCookie("JSESSIONID"));
    }

    @Test
    public void withoutRedirectFlagServletWritesLoginFormPageInLanguage() throws Exception {
        MockHttpServletRequest request = request("GET", "/SamlClientServlet");
        // With redirectflg false, the servlet is expected to write a page that moves to the IdP by
        // script after 1000 ms, instead of answering with a redirect.
        request.setAttribute("redirectflg", Boolean.FALSE);
        servlet.service(request, response);
        String page = response.getContentAsString();
        assertTrue(page.contains("ログインフォーム"));
        assertTrue(page.contains("location.href = 'http://localhost:8081/sso?SAMLRequest="));
        assertTrue(page.contains("setTimeout(") && page.contains(", 1000);"));
        // The same request is reused, so redirectflg stays false, and only lang=en switches the
        // page to English.
        request.addParameter("lang", "en");
        response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertTrue(response.getContentAsString().contains("value=\"Login Form"));
        assertNull(response.getRedirectedUrl());
    }

    @Test
    public void logoutRemovesUserAndRedirectsToIdpLogout() throws Exception {
        MockHttpServletRequest request = request("GET", "/logout");
        // A logged-in session must lose its user on logout and be sent to the IdP's /logout.
        request.getSession().setAttribute(USER_ATTR, "alice");
        servlet.service(request, response);
        assertEquals("http://localhost:8081/logout", response.getRedirectedUrl());
        assertFalse(SamlClientServlet.isLoggedin(request));
    }

    @Test
    public void preSignInAsksIdpToPostToPreSignInState() throws Exception {
        // Pre-sign-in should ask the IdP to post to /preSignIn and use the IdP's own /sso URL as
        // RelayState.
        servlet.service(request("GET", "/preSignIn"), response);
        String location = response.getRedirectedUrl();
        assertTrue(location.startsWith("http://localhost:8081/sso?SAMLRequest="));
        assertTrue(location.endsWith("&RelayState=http%3A%2F%2Flocalhost%3A8081%2Fsso"));
        assertTrue(inflatedSamlRequest(location).contains("AssertionConsumerServiceURL=\"http://localhost:8080/preSignIn\""));
    }

    @Test
    public void existingSessionCookieIsRewrittenHttpOnly() throws Exception {
        MockHttpServletRequest request = request("GET", "/logout");
        request.setContextPath("/app");
        request.setSecure(true);
        response.addHeader("Set-Cookie", "JSESSIONID=old");
        servlet.service(request, response);
        Cookie cookie = response.getCookie("JSESSIONID");
        assertEquals(request.getSession().getId(), cookie.getValue());
        assertTrue(cookie.isHttpOnly() && cookie.getSecure());
        assertEquals("/app", cookie.getPath());
        request = request("GET", "/logout");
        request.setContextPath("/app");
        response = new MockHttpServletResponse();
        response.addHeader("Set-Cookie", "JSESSIONID=old");
        servlet.service(request, response);
        assertTrue(response.getCookie("JSESSIONID").isHttpOnly());
        assertFalse(response.getCookie("JSESSIONID").getSecure());
    }

    @Test
    public void loginUserNameDropsDomain() {
        MockHttpServletRequest request = request("GET", "/index.jsp");
        assertNull(SamlClientServlet.getLoginUserName(request));
        assertFalse(SamlClientServlet.isLoggedin(request));
        request.getSession().setAttribute(USER_ATTR, "alice@example.com");
        assertEquals("alice", SamlClientServlet.getLoginUserName(request));
        assertTrue(SamlClientServlet.isLoggedin(request));
    }

    @Test
    public void validatorRefusesUnsignedAndUnparsableXml() {
        // A document with no Signature and text that is not XML both give false; a null context
        // means nothing is logged.
        assertFalse(XmlValidater.validate("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"/>", null));
        assertFalse(XmlValidater.validate("not xml", null));
    }

    @Test
    public void mainRefusesItsChangedSampleAndFiltersRelayState() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out, so its output is captured in UTF-8, and stdout is restored
        // even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SamlClientServlet.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // Two lines are expected: false from the validation, then the query string main prints.
        assertEquals("false\n?SAMLRequest=AwA%3D&RelayState=asdFFFasdfasdfasdf\n", printed.toString("UTF-8"));
    }

    @Test
    public void signedResponseLogsInAndSendsBackToEscapedRelayState() throws Exception {
        // This RelayState holds a quote, a backslash, a less-than sign, CRLF and an encoded CRLF,
        // to exercise the escaping.
        MockHttpServletRequest request = signedPost("/SamlClientServlet", false, "http://localhost:8080/a'b\\c<d\r\n%0d%0a");
        String sessionId = request.getSession().getId();
        servlet.service(request, response);
        assertEquals("alice@example.com", request.getSession().getAttribute(USER_ATTR));
        // A new session id after login is expected, so an id issued before login does not carry
        // over.
        assertNotEquals(sessionId, request.getSession().getId());
        // Expected output: the quote and backslash are backslash-escaped, < becomes \x3c, and
        // everything from the CR on is gone.
        assertTrue(response.getContentAsString().contains("location.href = 'http://localhost:8080/a\\'b\\\\c\\x3cd';"));
    }

    @Test
    public void relayStateOfAnotherSiteOrSchemeGoesToContextRoot() throws Exception {
        // A script URL, another host, and a path starting with a slash and a backslash must each
        // fall back to the root '/'.
        for (String relayState : new String[] { "javascript:alert(1)", "https://example.org/", "/\\example.org/" }) {
            response = new MockHttpServletResponse();
            servlet.service(signedPost("/SamlClientServlet", false, relayState), response);
            assertTrue(relayState, response.getContentAsString().contains("location.href = '/';"));
        }
        response = new MockHttpServletResponse();
        // Called directly, the helper must turn a protocol-relative RelayState into a redirect to
        // '/'.
        SamlClientServlet.getRedirectHtmlSource(signedPost("/guarded.jsp", false, "//example.org/guarded.jsp"), response);
        assertEquals("/", response.getRedirectedUrl());
    }

    @Test
    public void responseChangedAfterSigningLogsNobodyIn() throws Exception {
        // A response changed after signing should give the "invalid access." page and leave nobody
        // logged in.
        MockHttpServletRequest request = signedPost("/SamlClientServlet", true, "http://localhost:8080/");
        servlet.service(request, response);
        assertTrue(response.getContentAsString().contains("invalid access."));
        assertFalse(SamlClientServlet.isLoggedin(request));
    }

    @Test
    public void redirectHtmlSourceLeadsToIdpInLanguage() throws Exception {
        MockHttpServletRequest request = request("GET", "/guarded.jsp");
        // When not logged in, the helper should return the Japanese login page. Its IdP link
        // carries the requested URL as RelayState and lang=ja by default.
        String page = SamlClientServlet.getRedirectHtmlSource(request, response);
        assertTrue(page.contains("ログインフォーム"));
        assertTrue(page.contains("location.href = 'http://localhost:8081/sso?SAMLRequest="));
        assertTrue(page.contains("&RelayState=http%3A%2F%2Flocalhost%3A8080%2Fguarded.jsp&lang=ja'"));
        assertTrue(inflatedSamlRequest(page).contains("AssertionConsumerServiceURL=\"" + ACS_URL + "\""));
        request.addParameter("lang", "en");
        // With lang=en, the three-argument overload gives the English form and passes lang=en on.
        page = SamlClientServlet.getRedirectHtmlSource(request, response, "guarded.jsp");
        assertTrue(page.contains("value=\"Login Form\"") && page.contains("&lang=en'"));
    }

    @Test
    public void redirectHtmlSourceLogsInOnlyWithSignedResponse() throws Exception {
        MockHttpServletRequest request = signedPost("/guarded.jsp", true, "http://localhost:8080/guarded.jsp");
        // A changed response gives an empty string, with no login and no redirect.
        assertEquals("", SamlClientServlet.getRedirectHtmlSource(request, response));
        assertFalse(SamlClientServlet.isLoggedin(request));
        assertNull(response.getRedirectedUrl());
        // A valid response logs in and redirects to the RelayState with the trailing CRLF removed.
        request = signedPost("/guarded.jsp", false, "http://localhost:8080/guarded.jsp\r\n");
        assertEquals("", SamlClientServlet.getRedirectHtmlSource(request, response));
        assertEquals("alice", SamlClientServlet.getLoginUserName(request));
        assertEquals("http://localhost:8080/guarded.jsp", response.getRedirectedUrl());
    }

    @Test
    public void isPreparedIncludesServletUntilLoggedIn() throws Exception {
        MockHttpServletRequest request = request("GET", "/index.jsp");
        // When not logged in, isPrepared returns false after including SamlClientServlet with
        // redirectflg false, the flag that leads to the written page.
        assertFalse(SamlClientServlet.isPrepared(request, response));
        assertEquals("SamlClientServlet", response.getIncludedUrl());
        assertEquals(Boolean.FALSE, request.getAttribute("redirectflg"));
        request.getSession().setAttribute(USER_ATTR, "alice");
        response = new MockHttpServletResponse();
        // Once logged in, it returns true and includes nothing.
        assertTrue(SamlClientServlet.isPrepared(request, response));
        assertNull(response.getIncludedUrl());
    }
}
