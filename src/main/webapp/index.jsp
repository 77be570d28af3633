<%@ page contentType="text/html; charset=UTF-8" import="isr.saml.client.servlets.SamlClientServlet" %>
<%
    // ログインしていない場合はSamlClientServletがIdPへ移動する画面を出力する
    if (!SamlClientServlet.isPrepared(request, response)) {
        return;
    }
%>
<html>
<body>
<%= SamlClientServlet.getLoginUserName(request).replace("&", "&amp;").replace("<", "&lt;") %>
<a href="logout">logout</a>
</body>
</html>
