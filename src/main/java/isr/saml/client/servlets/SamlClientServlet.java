/*
 * Acts as the service-provider side of a SAML 2.0 sign-on. Without a SAMLResponse parameter it
 * builds an AuthnRequest, encodes it into a URL to the configured SSO server with a RelayState,
 * and either redirects there or writes an HTML page that goes there by script. When a SAMLResponse
 * arrives it is Base64-decoded and checked by XmlValidater, and the assertion's NameID is stored
 * in the session. The browser is then sent to a relay state that checkRelayState limits to this
 * site or the pre-sign-in server. isPrepared and getRedirectHtmlSource let other pages reuse the
 * flow, and request URIs containing "logout" or "presignin" switch service to the logout redirect
 * or the pre-sign-in settings.
 */
package isr.saml.client.servlets;

import isr.saml.client.util.Config;
import isr.saml.client.util.RequestUtil;
import isr.saml.client.util.SamlException;
import isr.saml.client.util.Util;
import isr.saml.client.util.XmlValidater;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class SamlClientServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Session key read once when the class loads; login, logout and getLoginUserName all use it,
     * so the logged-in state lives only in this attribute.
     */
    private static final String LOGIN_USER_SESSION_ATTR_NAME = Config.getString("LOGIN_USER_SESSION_ATTR_NAME");

    private static void login(HttpServletRequest request, String userName) {
        // getSession creates a session if none exists, which changeSessionId needs, since it fails
        // when the request has no session; the same session object keeps its attributes under the
        // new id.
        HttpSession session = request.getSession();
        // セッション固定攻撃対策としてセッションIDを変更
        request.changeSessionId();
        // セッションにユーザ情報を登録
        session.setAttribute(LOGIN_USER_SESSION_ATTR_NAME, userName);
    }

    /**
     * Only removes the user attribute; the session itself stays alive, and getLoginUserName then
     * returns null.
     */
    private void logout(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // セッションからユーザ情報を削除
        session.removeAttribute(LOGIN_USER_SESSION_ATTR_NAME);
    }

    /**
     * Fills the four placeholders of a fixed AuthnRequest template with the ACS URL, provider
     * name, a new ID from Util and the current time from Util; the request is unsigned XML text.
     * acsUrl and serverName must not be null, because String.replace rejects a null replacement.
     */
    private static String createAuthnRequest(String acsUrl, String serverName) throws SamlException {
        String requestID = Util.createID();
        return new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<samlp:AuthnRequest\r\n"
                + "xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"\r\n"
                + "ID=\"<AUTHN_ID>\"\r\n" /* パラメータ指定箇所 */
                + "Version=\"2.0\"\r\n"
                + "IssueInstant=\"<ISSUE_INSTANT>\"\r\n" /* パラメータ指定箇所 */
                + "ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\"\r\n"
                + "ProviderName=\"<PROVIDER_NAME>\"\r\n" /* パラメータ指定箇所 */
                + "AssertionConsumerServiceURL=\"<ACS_URL>\"/>") /* パラメータ指定箇所 */
                .replace("<PROVIDER_NAME>", serverName).replace("<ACS_URL>", acsUrl).replace("<AUTHN_ID>", requestID)
                .replace("<ISSUE_INSTANT>", Util.getDateAndTime());
    }

    /**
     * Returns null when no user is stored, which isLoggedin and isPrepared treat as not logged in.
     */
    public static String getLoginUserName(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // セッション内ユーザを取得
        String loginUser = (String) session.getAttribute(LOGIN_USER_SESSION_ATTR_NAME);
        // ドメインを消す設定の場合
        if (loginUser != null && Config.getBoolean("NO_NEED_DOMAIN_FOR_USER_NAME")) {
            loginUser = loginUser.split("@")[0];
        }
        return loginUser;
    }

    /**
     * url出力関数
     */
    private static String computeURL(String servlet, String request, String relayState) throws SamlException {
        // Builds "servlet?SAMLRequest=...&RelayState=..." from the RequestUtil encoding of the
        // request and the filtered, UTF-8 URL-encoded relay state; both servlet and relay state
        // are appended as given, with no separator checks.
        StringBuffer url = new StringBuffer();
        try {
            url.append(servlet);
            url.append("?SAMLRequest=");
            url.append(RequestUtil.encodeMessage(request));
            url.append("&RelayState=");
            // エンコード前に%0dや%0aが含まれていた場合の対処
            url.append(URLEncoder.encode(filterString(relayState), "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // UnsupportedEncodingException is a subclass of IOException, so its handler has to
            // come before the IOException one or the code would not compile; both end in the same
            // SamlException.
            throw new SamlException("Error encoding SAML Request into URL: Check encoding scheme - " + uee.getMessage());
        } catch (IOException ioe) {
            throw new SamlException("Error encoding SAML Request into URL: Check encoding scheme - " + ioe.getMessage());
        }
        return url.toString();
    }

    /**
     * Null becomes "" so callers can pass a missing parameter straight in; otherwise CR and LF are
     * removed, both raw and as the encoded forms listed below.
     */
    private static String filterString(String strIn) {
        String strOut = strIn;
        if (strOut == null) {
            return "";
        }
        // 基本対処
        // %0d、%0aがURLエンコードでくる場合もあるため
        strOut = strOut.replaceAll("\r", "");
        strOut = strOut.replaceAll("\n", "");
        // それでもダメな二重エンコードの場合用
        while (strOut.indexOf("%0d") != -1 || strOut.indexOf("%0a") != -1 || strOut.indexOf("%250d") != -1
                || strOut.indexOf("%250a") != -1) {
            // Removal repeats until none remain because deleting one sequence can join its
            // neighbours into a new one, e.g. "%0%0dd" becomes "%0d" after the first pass and ""
            // after the second.
            strOut = strOut.replaceAll("%0d", "");
            strOut = strOut.replaceAll("%0a", "");
            strOut = strOut.replaceAll("%250d", "");
            strOut = strOut.replaceAll("%250a", "");
        }
        return strOut;
    }

    // 自サイト(相対パス含む)かプレサインインのSSOサーバ以外へのリレーステートはコンテキストルートに置き換える
    private static String checkRelayState(HttpServletRequest request, String relayState) {
        // Accepts the relay state if it equals PRE_SIGN_IN_SSO_SERVER exactly, is relative (no
        // scheme and no authority), or is http, https or scheme-less with a host equal to this
        // request's server name ignoring case; anything else, or an unparsable value, becomes the
        // context root.
        try {
            // ブラウザと同様にタブを除き「\」を「/」とみなして、スキームとホストの部分だけを解析
            URI uri = new URI(relayState.replace("\t", "").replace('\\', '/').replaceAll("^([^/?#]*(//[^/?#]*)?).*$", "$1"));
            String scheme = uri.getScheme();
            if (relayState.equals(Config.getString("PRE_SIGN_IN_SSO_SERVER"))
                    || (scheme == null && uri.getAuthority() == null)
                    || (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || scheme == null)
                            && request.getServerName().equalsIgnoreCase(uri.getHost()))) {
                return relayState;
            }
        } catch (URISyntaxException e) {
        }
        // Fallback for any rejected or unparsable relay state, e.g. "/app/" for context path
        // "/app".
        return request.getContextPath() + "/";
    }

    // JavaScriptの文字列リテラル内に埋め込むためのエスケープ
    private static String escapeJs(String str) {
        // Backslash is escaped first so the backslashes added for quotes are not doubled again;
        // "<" becomes \x3c so a "</script>" inside the value cannot end the script element.
        // Example: "a'b</" gives "a\'b\x3c/".
        return str.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
    }

    public static boolean isLoggedin(HttpServletRequest request) {
        // True for any non-null name, including the empty string that domain stripping yields for
        // a stored name starting with "@".
        if (getLoginUserName(request) == null) {
            return false;
        } else {
            return true;
        }
    }

    public static String getRedirectHtmlSource(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Same as the three-argument form with no "from" value, so a static relay state is used
        // without String.format.
        return SamlClientServlet.getRedirectHtmlSource(request, response, null);
    }

    // ログインしていない場合リダイレクト
    public static String getRedirectHtmlSource(HttpServletRequest request, HttpServletResponse response, String from)
            throws ServletException, IOException {
        // 返却ソース
        StringBuffer sourceHtml = new StringBuffer();
        // リクエストからSAMLレスポンスを取得
        String SAMLResponse = request.getParameter("SAMLResponse");
        // No SAMLResponse: build a page that sends the browser to the SSO server; otherwise the
        // response is consumed below.
        if (SAMLResponse == null) {
            // 画面表示言語切替 自動判別には未対応
            String dispLang = request.getParameter("lang");
            if (dispLang == null) {
                dispLang = "ja";
            }
            String SERVER_URL = Config.getString("SSO_SERVER");
            String serverName = Config.getString("PROVIDER_NAME");
            // A non-empty STATIC_RELAY_STATE wins; otherwise the current request URL is used,
            // without its query string unlike in service.
            String relayState = Config.getString("STATIC_RELAY_STATE");
            if (relayState == null || relayState.length() == 0) {
                String originalScheme = null;
                if (originalScheme == null || originalScheme.length() == 0) {
                    originalScheme = Config.getString("STATIC_SCHEME");
                }
                String url = request.getRequestURL().toString();
                if (originalScheme != null && originalScheme.length() != 0) {
                    int p = url.indexOf(':');
                    url = originalScheme + url.substring(p);
                }
                relayState = url;
            } else {
                if (from != null) {
                    // 静的リレーステートにfromを埋め込む
                    relayState = String.format(relayState, from);
                }
            }
            String ACS_URL = Config.getString("ACS_URL");
            try {
                // The request XML is also stored as request attribute "authnRequest" for whatever
                // renders later in this request.
                String authnRequest = SamlClientServlet.createAuthnRequest(ACS_URL, serverName);
                request.setAttribute("authnRequest", authnRequest);
                String url = SamlClientServlet.computeURL(SERVER_URL, authnRequest, relayState);
                // The language goes to the SSO server as a separate parameter after the
                // RelayState.
                url += "&lang=" + URLEncoder.encode(dispLang, "UTF-8");
                // リダイレクトタイムアウト時間取得
                long linkTimeout = getRedirectTimeout();
                // TODO 言語
                if (dispLang.equals("ja")) {
                    // Both language branches write the same page except for the button label and
                    // notice; the browser navigates on load, on click, or after the configured
                    // timeout.
                    sourceHtml.append("<html>");
                    sourceHtml.append("<head>");
                    sourceHtml.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
                    sourceHtml.append("<title>Redirect To SSO Server</title>");
                    sourceHtml.append("</head>");
                    sourceHtml.append("<body onLoad=\"javascript:location.href = '" + url + "';return true;\">");
                    sourceHtml.append("<center><input type=\"button\" value=\"ログインフォーム\"");
                    sourceHtml.append("onclick=\"javascript:location.href = '" + url
                            + "';return true;\"><br>");
                    sourceHtml.append(" ※自動的に移動しない場合、クリックして下さい。");
                    sourceHtml.append("</center>");
                    sourceHtml.append("<script language=\"javascript\">");
                    sourceHtml.append("<!--");
                    sourceHtml.append("setTimeout(\"location.href = '" + url + "'\", " + linkTimeout
                            + ");");
                    sourceHtml.append("//-->");
                    sourceHtml.append("</script>");
                    sourceHtml.append("</body>");
                    sourceHtml.append("</html>");
                } else {
                    sourceHtml.append("<html>");
                    sourceHtml.append("<head>");
                    sourceHtml.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
                    sourceHtml.append("<title>Redirect To SSO Server</title>");
                    sourceHtml.append("</head>");
                    sourceHtml.append("<body onLoad=\"javascript:location.href = '" + url + "';return true;\">");
                    sourceHtml.append("<center><input type=\"button\" value=\"Login Form\"");
                    sourceHtml.append("onclick=\"javascript:location.href = '" + url
                            + "';return true;\"><br>");
                    sourceHtml.append("* Please click here if you are not automatically redirected.");
                    sourceHtml.append("</center>");
                    sourceHtml.append("<script language=\"javascript\">");
                    sourceHtml.append("<!--");
                    sourceHtml.append("setTimeout(\"location.href = '" + url + "'\", " + linkTimeout
                            + ");");
                    sourceHtml.append("//-->");
                    sourceHtml.append("</script>");
                    sourceHtml.append("</body>");
                    sourceHtml.append("</html>");
                }
            } catch (SamlException se) {
                // Returned when building the request or URL throws SamlException, with no link to
                // follow.
                sourceHtml.append("<html>");
                sourceHtml.append("<head>");
                sourceHtml.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
                sourceHtml.append("<title>Redirect To SSO Server</title>");
                sourceHtml.append("</head>");
                sourceHtml.append("<body>");
                sourceHtml.append("Invalid Access.");
                sourceHtml.append("</body>");
                sourceHtml.append("</html>");
            }
        } else {
            try {
                // On a decode failure the exception is only printed and the raw parameter goes on
                // to validation.
                Base64 base64 = new Base64();
                byte[] decodedByte = base64.decode(SAMLResponse.getBytes("UTF-8"));
                SAMLResponse = new String(decodedByte, "UTF-8");
            } catch (Exception e1) {
                System.out.println("SamlResopnse Base64 Decode Error." + e1.toString());
            }
            // Validated with a null ServletContext here, whereas service passes its own context.
            if (XmlValidater.validate(SAMLResponse, null)) {
                // 署名検証OKの場合ログイン処理を開始
                String loginUserName = SamlClientServlet.getNameID(SAMLResponse);
                if (loginUserName != null) {
                    // login rotates the session id before storing the name, then the relay state
                    // is filtered and restricted before the redirect.
                    login(request, loginUserName);
                    String relayState = checkRelayState(request, filterString(request.getParameter("RelayState")));
                    response.sendRedirect(relayState);
                    // An empty string tells the caller the response is already a redirect and
                    // nothing should be written.
                    return "";
                }
            }
        }
        // When the response fails validation or has no NameID nothing was appended, so the empty
        // buffer is returned here as well.
        return sourceHtml.toString();
    }

    public static boolean isPrepared(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // セッションにユーザ情報が無い場合
        if (getLoginUserName(request) == null) {
            // SAMLサーバとの連携の為willRedirectDisplayをfalseに
            request.setAttribute("redirectflg", Boolean.FALSE);
            // An included servlet cannot set the status or headers that sendRedirect needs, so
            // redirectflg FALSE makes service write its HTML page into the including response
            // instead.
            response.setContentType("text/html; charset=UTF-8");
            // サーブレットをインクルード
            request.getRequestDispatcher("SamlClientServlet").include(request, response);
            // False tells the calling page the user is not logged in and the sign-on page has
            // already been written.
            return false;
        }
        return true;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // セットクッキーが既にある場合、JSESSIONIDのクッキーをHttpOnly付きで上書きする
        if (response.containsHeader("SET-COOKIE")) {
            // jsessionid取得
            String sessionId = request.getSession().getId();
            // コンテキストパス取得
            String path = request.getContextPath();
            // secure属性
            String secure = "";
            // Secure is added only for HTTPS requests, so the cookie still reaches plain-HTTP
            // deployments.
            if (request.isSecure()) {
                secure = "; Secure";
            }
            // setHeader replaces every Set-Cookie header already set, not only the session one,
            // with a JSESSIONID cookie scoped to the context path and marked HttpOnly.
            response.setHeader("SET-COOKIE", "JSESSIONID=" + sessionId + "; Path=" + path + "; HttpOnly" + secure);
        }

        // リクエストからSAMLレスポンスを取得
        String SAMLResponse = request.getParameter("SAMLResponse");
        Writer out = null;

        // The full request URI, not just the servlet path, is matched below, so "/app/Logout" and
        // "/app/x/presignin" both match without regard to case.
        String servletPath = request.getRequestURI();
        // 画面表示言語切替 自動判別には未対応
        String dispLang = request.getParameter("lang");
        if (dispLang == null) {
            dispLang = "ja";
        }

        // Checked before pre-sign-in, so a URI containing both words logs out.
        if (servletPath.toLowerCase().contains("logout")) {
            this.logout(request);
            response.sendRedirect(Config.getString("SSO_LOGOUT"));
            return;
        }

        boolean preSignInFlg = false;
        // Pre-sign-in swaps in its own server URL, ACS URL and relay state further down.
        if (servletPath.toLowerCase().contains("presignin")) {
            preSignInFlg = true;
        }

        try {
            // No SAMLResponse: send the browser to the SSO server with a new AuthnRequest.
            if (SAMLResponse == null) {
                // SAMLレスポンスがnullの場合
                String SERVER_URL = Config.getString("SSO_SERVER");

                // 静的コンフィグより取得
                String serverName = Config.getString("PROVIDER_NAME");
                // url生成
                String relayState = request.getParameter("RelayState");
                // リレーステートが渡ってきていなく、静的コンフィグにも無い場合はリクエストの
                // urlを設定
                if (relayState == null || relayState.length() == 0) {
                    String originalRelayState = Config.getString("STATIC_RELAY_STATE");
                    if (originalRelayState == null || originalRelayState.length() == 0) {
                        String originalScheme = Config.getString("STATIC_SCHEME");
                        String url = request.getRequestURL().toString();
                        String queryString = request.getQueryString();
                        if (queryString != null && queryString.length() != 0) {
                            url = url + "?" + queryString;
                        }
                        if (originalScheme != null && originalScheme.length() != 0) {
                            int p = url.indexOf(':');
                            url = originalScheme + url.substring(p);
                        }
                        relayState = url;
                    } else {
                        relayState = originalRelayState;
                    }
                }
                // 静的コンフィグより取得
                String ACS_URL = Config.getString("ACS_URL");
                // The relay state becomes the pre-sign-in server URL, which checkRelayState
                // accepts by exact match when the response comes back.
                if (preSignInFlg) {
                    SERVER_URL = Config.getString("PRE_SIGN_IN_SSO_SERVER");
                    relayState = Config.getString("PRE_SIGN_IN_SSO_SERVER");
                    ACS_URL = Config.getString("PRE_SIGN_IN_STATE");
                }

                // The relay state is not filtered here; computeURL strips CR and LF before
                // encoding it.
                String authnRequest = SamlClientServlet.createAuthnRequest(ACS_URL, serverName);
                request.setAttribute("authnRequest", authnRequest);
                String url = SamlClientServlet.computeURL(SERVER_URL, authnRequest, relayState);
                // リダイレクトするか表示フラグ
                Boolean willRedirectDisplay = (Boolean) request.getAttribute("redirectflg");
                // リダイレクトするかの表示フラグがnullの場合はtrueに
                if (willRedirectDisplay == null) {
                    // A direct request has no redirectflg, so it gets a plain HTTP redirect; only
                    // isPrepared sets it to FALSE.
                    willRedirectDisplay = true;
                }
                if (willRedirectDisplay) {
                    // リダイレクトする場合
                    response.sendRedirect(url);
                } else {
                    // リダイレクトしない場合
                    // 出力設定
                    out = response.getWriter();
                    // リダイレクトタイムアウト時間取得
                    long redirectTimeout = getRedirectTimeout();
                    // Pages differ by language only in labels; besides the button and timer they
                    // add a plain link for browsers that skip script.
                    if (dispLang.equals("ja")) {
                        out.write("<html>\r\n" + "<head>\r\n"
                                + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n"
                                + "<title>Redirect To SSO Server</title>\r\n" + "</head>\r\n" + "<body>\r\n"
                                + "<center><input type=\"button\" value=\"ログインフォーム");
                        out.write("\"\r\n" + "onclick=\"javascript:location.href = '" + url
                                + "';return true;\"><br>");
                        out.write(" ※自動的に移動しない場合、クリックして下さい。\r\n");
                        out.write("<br><br>※携帯の場合は<a href=\"" + url + "\">こちら</a><br>");
                        out.write("</center>\r\n");
                        out.write("<script language=\"javascript\">\r\n" + "<!--\r\n"
                                + "setTimeout(\"location.href = '" + url + "'\", " + redirectTimeout + ");\r\n"
                                + "//-->\r\n" + "</script>\r\n" + "</body>\r\n" + "</html>\r\n");
                    } else {
                        out.write("<html>\r\n" + "<head>\r\n"
                                + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n"
                                + "<title>Redirect To SSO Server</title>\r\n" + "</head>\r\n" + "<body>\r\n"
                                + "<center><input type=\"button\" value=\"Login Form");
                        out.write("\"\r\n" + "onclick=\"javascript:location.href = '" + url
                                + "';return true;\"><br>");
                        out.write("* Please click here if you are not automatically redirected.\r\n");
                        out.write("<br><br>*If using a mobile device, <a href=\"" + url
                                + "\">go here.</a><br>");
                        out.write("</center>\r\n");
                        out.write("<script language=\"javascript\">\r\n" + "<!--\r\n"
                                + "setTimeout(\"location.href = '" + url + "'\", " + redirectTimeout + ");\r\n"
                                + "//-->\r\n" + "</script>\r\n" + "</body>\r\n" + "</html>\r\n");
                    }
                    // Only this branch has a writer; the redirect branch leaves out null.
                    out.flush();
                }
            } else {
                // リクエストからSAMLレスポンスを取得できた場合の処理
                try {
                    // A decode failure is only printed, and the undecoded text goes on to
                    // validation.
                    Base64 base64 = new Base64();
                    byte[] decodedByte = base64.decode(SAMLResponse.getBytes("UTF-8"));
                    SAMLResponse = new String(decodedByte, "UTF-8");
                } catch (Exception e1) {
                    System.out.println("SamlResopnse Base64 Decode Error." + e1.toString());
                }
                // アサーションのValitate
                boolean validateFlg = XmlValidater.validate(SAMLResponse, this.getServletContext());
                // Only a response that passes validation and yields a NameID logs the user in;
                // every other case falls through to the "invalid access." page.
                if (validateFlg) {
                    // 署名OKの場合ログイン処理を開始
                    String loginUserName = SamlClientServlet.getNameID(SAMLResponse);
                    if (loginUserName != null) {
                        // ログイン処理
                        SamlClientServlet.login(request, loginUserName);
                        String relayState = request.getParameter("RelayState");
                        // リダイレクト
                        relayState = checkRelayState(request, filterString(relayState));
                        // Unlike getRedirectHtmlSource, this navigates by script rather than
                        // sendRedirect.
                        out = response.getWriter();
                        // The relay state sits inside a single-quoted script string, hence
                        // escapeJs.
                        out.write("<html>\r\n" + "<head>\r\n"
                                + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n"
                                + "<title>Redirect To SSO Server</title>\r\n" + "</head>\r\n" + "<body>\r\n"
                                + "<script language=\"javascript\">\r\n" + "<!--\r\n"
                                + "location.href = '" + escapeJs(relayState) + "';\r\n" + "//-->\r\n" + "</script>\r\n"
                                + "</body>\r\n" + "</html>\r\n");
                        out.flush();
                        return;
                    }
                }
                // Reached when validation fails or no NameID was found.
                out = response.getWriter();
                out.write("<html>\r\n" + "<head>\r\n"
                        + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\r\n"
                        + "<title>Redirect To SSO Server</title>\r\n" + "</head>\r\n" + "<body>\r\n"
                        + "invalid access.\r\n" + "</body></html>");
            }
        } catch (Exception e) {
            // Any failure, including config or encoding errors, is only logged; the client gets
            // whatever was written before it.
            log("SAML request/response handling error.", e);
        } finally {
            if (out != null) {
                // Flushes whatever page was partly written before an exception.
                out.flush();
            }
        }
    }

    private static long getRedirectTimeout() {
        // リダイレクトタイムアウト時間取得(デフォルト1秒（1000ミリ秒）)
        long redirectTimeout = 1000L;
        try {
            // A missing or non-numeric REDIRECT_TIMEOUT makes parseLong throw, and the 1000 ms
            // default stays; "2500" gives 2500 ms.
            redirectTimeout = Long.parseLong(Config.getString("REDIRECT_TIMEOUT"));
        } catch (Exception e) {
        }
        return redirectTimeout;
    }

    /**
     * Parses the decoded response, looks up a namespace on the root element with the SAML
     * assertion identifier as the argument, and walks Assertion, Subject, NameID; getChildTextTrim
     * strips surrounding whitespace like that in main's sample. Any exception, including a
     * NullPointerException from a missing element, is printed and turns into null, which callers
     * treat as no login.
     */
    private static String getNameID(String samlResponse) {
        try {
            Document doc = Util.createJdomDoc(samlResponse);
            if (doc == null) {
                throw new SamlException("Error parsing AuthnRequest XML: Null document");
            }
            Namespace ns = doc.getRootElement().getNamespace("urn:oasis:names:tc:SAML:2.0:assertion");
            Element assertion = doc.getRootElement().getChild("Assertion", ns);
            Element subject = assertion.getChild("Subject", ns);
            return subject.getChildTextTrim("NameID", ns);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the validator on an embedded sample response, printing the result, then prints a
     * computeURL result to show the CR/LF filtering of the relay state.
     */
    public static void main(String[] args) throws Exception {
        String samlResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><samlp:Response"
                + " xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\""
                + " ID=\"hmcddjdgnjlnnhcjlhimanodkdlnaliapjjmfcmo\" "
                + "IssueInstant=\"2009-11-17T10:17:03Z\" Version=\"2.0\">        "
                + "<Signature "
                + "xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo><CanonicalizationMethod "
                + "Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments\" /><SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\" /><Reference URI=\"\"><Transforms>"
                + "<Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\" /></Transforms>"
                + "<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\" "
                + "/><DigestValue>ZjJo+VWUUmTvfffICUNmtLk4/uQ=</DigestValue></Reference></SignedInfo><SignatureValue>au9HrN2ZWNzBoBN6f7QxdzieQlEGYWANVz8pxasuFVtdj6YGh+bY/aILSB04jSJbHy6g6Oi73JXi\n"
                + "D8TI7WBG1/F45B1iNkzfY3PrhFPsgsp92SIAlIA86HQvqegB7S8oUWDtFIT66eMkL0Mo20Rnvk9I\n"
                + "fXx6U/ji3vIUMSrtEF4=</SignatureValue><KeyInfo><KeyValue><RSAKeyValue><Modulus>hFli6cHwwHV00FzKZ0CSfVBepJ43jXpHMorr49b4UWcQZGgJYoKi/4ySfzEzRp1xsE8ZglKYddtG\n"
                + "NzIEQnqIWq/nuG9AgcgNNTMFYmBPtqupDABNFoghwfg5476iEhpwWrgvwQiMKBZyQP3bW6tS7Say\n"
                + "HLDFANqzRtihRqnA2BM=</Modulus><Exponent>AQAB</Exponent></RSAKeyValue></KeyValue>"
                + "</KeyInfo></Signature><samlp:Status>            "
                + "<samlp:StatusCode "
                + "Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\" /> "
                + "</samlp:Status> "
                + "<Assertion ID=\"lfkmmjpgaojicfgimflihoaoiflghabomkhfbche\" "
                + "IssueInstant=\"2003-04-17T00:46:02Z\" Version=\"2.0\">             "
                + "<Issuer>https://www.opensaml.org/IDP            "
                + "</Issuer>               "
                + "<Subject>                       "
                + "<NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">                                admin                   "
                + "</NameID>                       "
                + "<SubjectConfirmation "
                + "Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">                            "
                + "<SubjectConfirmationData "
                + "InResponseTo=\"dlgbfohbmedkbdmcnnfphmmbocappabjgdofmolf\" "
                + "NotOnOrAfter=\"2009-11-18T10:17:03Z\" "
                + "Recipient=\"https://sp.example/demo_app/preSignIn\" />                                "
                + "</SubjectConfirmation>        "
                + "</Subject>              "
                + "<Conditions NotBefore=\"2009-11-16T10:17:03Z\" NotOnOrAfter=\"2009-11-18T10:17:03Z\">                       "
                + "<AudienceRestriction>                           "
                + "<Audience>https://sp.example/demo_app/preSignIn</Audience>                       "
                + "</AudienceRestriction>          "
                + "</Conditions>           "
                + "<AuthnStatement AuthnInstant=\"2009-11-17T10:17:03Z\">                    "
                + "<AuthnContext>                          "
                + "<AuthnContextClassRef>                                  urn:oasis:names:tc:SAML:2.0:ac:classes:Password                         "
                + "</AuthnContextClassRef>                 "
                + "</AuthnContext>         "
                + "</AuthnStatement>       "
                + "</Assertion></samlp:Response>";

        // A null ServletContext, as in getRedirectHtmlSource.
        System.out.println(XmlValidater.validate(samlResponse, null));

        // With empty servlet and request, the relay state part prints as
        // "&RelayState=asdFFFasdfasdfasdf" because both encoded line breaks are removed.
        System.out.println(computeURL("", "", "asdFFFasdf%0d%0aasdfasdf"));
    }

}
