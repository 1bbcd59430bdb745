/*
 * Integration tests for PDFGen. A local page server records the Cookie header it receives, and the
 * example export servlet runs on a free port so that tests can drive it over HTTP. Each test
 * either calls the servlet or calls PDFGen directly. It then checks the response headers, the
 * cookies the page saw, or the text logged through the root logger. State is shared in statics:
 * pageCookies holds only the last page request, and LOG grows across tests, so checks use
 * contains.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.example.ExportServlet;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.BeforeClass;
import org.junit.Test;

public class PDFGenTest {
    /**
     * Never reset, so log() returns the output of every test run so far.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final StreamHandler LOG_HANDLER = new StreamHandler(LOG, new SimpleFormatter());
    private static String pageUrl;
    private static String exportUrl;
    private static String pageCookies;

    /**
     * Must be public and static with a no-argument constructor so that it can be created by
     * reflection when property PDFGen.class names it.
     */
    public static class ConfiguredPDFGen extends PDFGen {
    }

    @BeforeClass
    public static void start() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", exchange -> {
            // Records the cookies of the latest page request, so tests can see what PDFGen
            // forwarded.
            pageCookies = exchange.getRequestHeaders().getFirst("Cookie");
            // A length of 0 tells HttpServer to send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<h1>Page</h1>".getBytes());
            exchange.close();
        });
        page.start();
        // The x=1 query lets the log assertion check that the URL arrives unchanged.
        pageUrl = "http://localhost:" + page.getAddress().getPort() + "/page?x=1";
        int port = ((ServerConnector) ExportServlet.start(0).getConnectors()[0]).getLocalPort();
        exportUrl = "http://localhost:" + port + "/export?name=page.pdf&url=";
        // A handler on the root logger captures every java.util.logging record into LOG.
        Logger.getLogger("").addHandler(LOG_HANDLER);
    }

    private static String log() {
        // StreamHandler buffers, so without flush the latest records may be missing from LOG.
        LOG_HANDLER.flush();
        return LOG.toString();
    }

    private static HttpURLConnection export(String url) throws Exception {
        // The page URL is encoded so that its own query survives as the url parameter.
        HttpURLConnection connection = (HttpURLConnection) new URL(exportUrl + URLEncoder.encode(url, "UTF-8")).openConnection();
        connection.setRequestProperty("Cookie", "JSESSIONID=abc; JSESSIONIDSSO=xyz");
        return connection;
    }

    @Test
    public void exportSendsPdfRenderedWithSessionCookiesAndLogsMaskedCommand() throws Exception {
        HttpURLConnection connection = export(pageUrl);
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/pdf", connection.getContentType());
        assertEquals("attachment; filename=\"page.pdf\"", connection.getHeaderField("Content-Disposition"));
        assertTrue(connection.getHeaderField("Set-Cookie").startsWith("pdfExport=success"));
        assertEquals("%PDF", new String(connection.getInputStream().readNBytes(4)));
        // Both request cookies reach the page, followed by helpdeskId=1 from the servlet's thread.
        assertEquals("JSESSIONID=abc; JSESSIONIDSSO=xyz; helpdeskId=1", pageCookies);
        String log = log();
        // The logged line must hold the page URL, output name, host, time lapse, 210mm before
        // 297mm and helpdesk 1, with ## in two slots; the next assertion checks that neither
        // cookie value was logged.
        assertTrue(log.contains(".js, ##, " + pageUrl + ", page.pdf, localhost, 500, 210mm, 297mm, ##, 1]"));
        assertTrue(!log.contains("abc") && !log.contains("xyz"));
    }

    @Test
    public void exportOfPageThatCannotOpenAnswers500WithFailureCookie() throws Exception {
        // Nothing is expected to listen on port 1, so the page cannot open.
        HttpURLConnection connection = export("http://localhost:1/?x=1");
        assertEquals(500, connection.getResponseCode());
        assertTrue(connection.getHeaderField("Set-Cookie").startsWith("pdfExport=failure"));
    }

    @Test
    public void sessionIdFallsBackToSignedInCredentialAndNullSsoIdIsSentEmpty() throws Exception {
        AuthUtil.setUserCredential(new AuthUtil.Credential("signedIn"));
        MDHThreadLocal.setHelpdesk(7L);
        // Runs on the test thread, so the cookies come from its signed-in credential and helpdesk
        // 7; a null SSO id is expected to reach the page empty.
        PDFGen.getInstance().setResourceURL(pageUrl).setCredentials(null, null).generate("fallback.pdf", "Test");
        // Removes the output this test expects generate to leave at that path.
        new File("lib/phantomjs/linphantomjs/fallback.pdf").delete();
        assertEquals("JSESSIONID=signedIn; JSESSIONIDSSO=; helpdeskId=7", pageCookies);
    }

    @Test
    public void resourceUrlParametersAreFilteredOneByOne() throws Exception {
        PDFGen.getInstance().setResourceURL("http://localhost:1/a?x=1&y=2;rm `id`").generate("filtered.pdf", "Test");
        // The & survives because, as the test name says, parameters are filtered one by one; the ;
        // and backticks inside a value are dropped.
        assertTrue(log().contains(", http://localhost:1/a?x=1&y=2rm id, filtered.pdf,"));
    }

    @Test
    public void configuredUtilClassTakesPrecedence() throws Exception {
        System.setProperty("PDFGen.class", ConfiguredPDFGen.class.getName());
        // getInstance runs on a new thread, and get blocks until that thread returns its result.
        FutureTask<PDFGen> instance = new FutureTask<>(PDFGen::getInstance);
        new Thread(instance).start();
        assertSame(ConfiguredPDFGen.class, instance.get().getClass());
        // Cleared so that later getInstance calls in this JVM do not see the property.
        System.clearProperty("PDFGen.class");
    }
}
