<%@ page contentType="text/html;charset=utf-8" import="com.alvavel.oa.pvg.Privilege, com.alvavel.oa.person.WrongPasswordException" %><%
request.setCharacterEncoding("utf-8");
Privilege privilege = new Privilege();
String msg = "";
if ("POST".equals(request.getMethod())) {
    try {
        privilege.login(request, request.getParameter("name"), request.getParameter("pwd"));
    } catch (WrongPasswordException e) {
        msg = e.getMessage();
    }
}
%><html>
<head><title>登录</title></head>
<body>
<% if (privilege.isUserLogin(request)) { %>
<p>已登录：<%= privilege.getUser(request).replace("&", "&amp;").replace("<", "&lt;") %></p>
<% } else { %>
<p style="color:red"><%= msg %></p>
<form method="post" action="index.jsp">
用户名 <input name="name"> 密码 <input type="password" name="pwd"> <input type="submit" value="登录">
</form>
<% } %>
</body>
</html>
