<%@ page contentType="text/html; charset=UTF-8" import="isr.saml.client.servlets.SamlClientServlet" %>
<%
    // ログインしていない場合はIdPへ移動する画面(SAMLResponseが来た場合はログインしてRelayStateへ)
    if (!SamlClientServlet.isLoggedin(request)) {
        out.write(SamlClientServlet.getRedirectHtmlSource(request, response, "guarded.jsp"));
        return;
    }
%>
<html>
<body>
Logged in.
</body>
</html>
