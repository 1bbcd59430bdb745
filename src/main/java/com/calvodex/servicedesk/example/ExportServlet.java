/*
 * Example servlet that turns a page into a PDF download. doGet fixes the thread's helpdesk to 1
 * and passes PDFGen the url parameter, a 297mm by 210mm size, a time lapse and both session
 * cookies. It then has the generated result write the response. start mounts the servlet at
 * /export on an embedded Jetty server.
 */
package com.calvodex.servicedesk.example;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.PDFGen;

import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example: GET /export?url=...&name=... sends back a PDF of the page at url, for helpdesk 1.
 */
public class ExportServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        // Set on the request thread before generate; the test expects the page to receive
        // helpdeskId=1 as a cookie.
        MDHThreadLocal.setHelpdesk(1L);
        try {
            PDFGen.getInstance().setResourceURL(request.getParameter("url")).setPageDimensions("297mm", "210mm")
                    .setTimeLapse("500").setCredentials(cookie(request, "JSESSIONID"), cookie(request, "JSESSIONIDSSO"))
                    .generate(request.getParameter("name"), "Example").sendResponse(request, response);
        } catch (Exception e) {
            // Wraps any checked failure so that doGet need not declare it.
            throw new IllegalStateException(e);
        }
    }

    private static String cookie(HttpServletRequest request, String name) {
        // getCookies returns null when the request carries no cookies, so an empty array stands in
        // for it.
        for (Cookie cookie : Objects.requireNonNullElse(request.getCookies(), new Cookie[0])) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        // A missing cookie gives an empty string, not null.
        return "";
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        // Port 0 lets Jetty choose a free port, which callers read back from the first connector.
        new ServletContextHandler(server, "/").addServlet(ExportServlet.class, "/export");
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // join blocks main until the server stops; the port defaults to 8080.
        start(Integer.parseInt(System.getProperty("port", "8080"))).join();
    }
}
