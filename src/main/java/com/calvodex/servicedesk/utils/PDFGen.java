/*
 * Builds and runs a phantomjs command that renders a resource URL into a PDF file, then streams
 * that file back over HTTP. Callers get a per-thread instance from getInstance, set the URL, page
 * size, delay and optional session ids through chained setters, call generate, and then call
 * sendResponse. Generate writes the file into the phantomjs directory, and sendResponse reads and
 * deletes it there. Setters strip command-injection characters from the values that end up in the
 * process arguments.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

public class PDFGen {
    /**
     * Platform-specific phantomjs folder; it is also the working directory and output location for
     * the generated PDF.
     */
    private static final String PHANTOM_LOCATION = SDDataManager.getInstance().getRootDir() + "lib"
            + File.separator + "phantomjs" + File.separator
            + (System.getProperty("os.name").toLowerCase().contains("win") ? "winphantomjs" : "linphantomjs")
            + File.separator;
    private static final String JS_FILE_PATH = SDDataManager.getInstance().getRootDir()
            + "webapps" + File.separator + "ROOT" + File.separator
            + "scripts" + File.separator + "ExportAsPDF.js";
    private static final String CONFIG_FILE_PATH = SDDataManager.getInstance().getRootDir()
            + "conf" + File.separator + "phantomConfig.json";
    private final Logger logger = Logger.getLogger(PDFGen.class.getName());

    private String url = null;
    private String outputFileName = "";
    private String timeLapse = "";
    private String pageWidth = "";
    private String pageHeight = "";
    private String sessionId;
    private String sessionIdSSO;

    private static PDFGen pdfGen = null;

    /**
     * Holds one instance per thread, so field values set by earlier calls on the same thread
     * persist into later exports.
     */
    private static final ThreadLocal<PDFGen> THREAD_INSTANCE = new ThreadLocal<>();

    /**
     * The instance comes from ServiceDeskUtil's "PDFGen" util class when one is registered, else a
     * plain PDFGen; the result is cached for the thread.
     */
    public static PDFGen getInstance() throws Exception {
        PDFGen instance = THREAD_INSTANCE.get();
        if (instance == null) {
            instance = (PDFGen) ServiceDeskUtil.getInstance().getUtilClassInstance("PDFGen", null);
            if (instance == null) {
                instance = new PDFGen();
            }
            THREAD_INSTANCE.set(instance);
        }
        return instance;
    }

    public PDFGen setPageDimensions(String pageHeight, String pageWidth) {
        this.pageHeight = SecurityUtil.getInstance().removeOSCommandInjectionChars(pageHeight);
        this.pageWidth = SecurityUtil.getInstance().removeOSCommandInjectionChars(pageWidth);
        return this;
    }

    public PDFGen setTimeLapse(String timeLapse) {
        this.timeLapse = SecurityUtil.getInstance().removeOSCommandInjectionChars(timeLapse);
        return this;
    }

    public PDFGen setCredentials(String sessionId, String sessionIdSSO) {
        this.sessionId = sessionId;
        this.sessionIdSSO = sessionIdSSO;
        return this;
    }

    private String getSessionId() {
        // Uses the explicitly set session id when present, otherwise the current user's credential
        // session id.
        return this.sessionId != null ? this.sessionId : String.valueOf(AuthUtil.getUserCredential().getSessionId());
    }

    /**
     * Requires a '?' in resourceUrl, since element [1] of the split is read. Each parameter is
     * cleaned separately, so "a/b?x=1&y=2" becomes "a/b?" + clean("x=1") + "&" + clean("y=2").
     */
    public PDFGen setResourceURL(String resourceUrl) {
        String newUrl = resourceUrl.split("\\?")[0];
        String[] parameterArray = resourceUrl.split("\\?")[1].split("&");
        for(int i = 0; i < parameterArray.length; i++) {
            if(i == 0) {
                newUrl += "?";
            }
            newUrl += SecurityUtil.getInstance().removeOSCommandInjectionChars(parameterArray[i]);
            if(i<(parameterArray.length-1)) {
                newUrl += "&";
            }
        }
        this.url = newUrl;
        return this;
    }

    /**
     * Returns this even when an exception occurs; failure is detected later by sendResponse
     * checking whether the output file exists.
     */
    public PDFGen generate(String outputFileName, String module) {
        this.outputFileName = SecurityUtil.getInstance().removeOSCommandInjectionChars(outputFileName);
        try {
            this.outputFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(this.outputFileName);
            File dir = new File(PHANTOM_LOCATION);
            File phantomFile = new File(PHANTOM_LOCATION + "phantomjs");
            phantomFile.setExecutable(true);
            List<String> args = new ArrayList<>();
            args.add(0, phantomFile.getAbsolutePath());
            args.add(1, "--config=" + CONFIG_FILE_PATH);
            args.add(2, JS_FILE_PATH);
            // The two "##" entries mark where the session ids go, so the logged command never
            // contains the real ids.
            args.add(3, "##");
            args.add(4, this.url);
            args.add(5, this.outputFileName);
            args.add(6, "localhost");
            args.add(7, this.timeLapse);
            args.add(8, this.pageWidth);
            args.add(9, this.pageHeight);
            args.add(10, "##");
            args.add(11, String.valueOf(MDHThreadLocal.getHelpdesk()));
            //Printing Command to logs
            SecurityUtil.logRemoteCommand(module, args.toString()); //Command to log
            // After remove(3) the list is phantom, config, js, url, out, localhost, time, width,
            // height, ##, helpdesk, so the second marker now sits at index 9.
            args.remove(3); //placeholder removed after logging, replaced by the actual sessionId
            args.remove(9); //SSO placeholder, at 9 once slot 3 is removed, replaced by the actual sessionIdSSO
            // Final order is phantom, config, js, sessionId, url, out, localhost, time, width,
            // height, sessionIdSSO, helpdesk, which the script reads by position.
            args.add(3, getSessionId());//No I18N
            args.add(10, this.sessionIdSSO != null ? this.sessionIdSSO : "");//No I18N
            String[] command = args.stream().toArray(String[]::new);
            // phantomjs runs with PHANTOM_LOCATION as its working directory, which is where
            // sendResponse looks for the output file. Its stderr is merged into stdout.
            Process pr = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            // Reading until end of stream keeps generate from returning before phantomjs closes
            // its merged output.
            try (BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
                String line = null;
                while ((line = input.readLine()) != null) {
                    this.logger.log(Level.INFO, "In ExportAsPDF Module: " + line); //No I18N
                }
            }
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Exception while exporting PDF.", e.getMessage());//No I18N
            e.printStackTrace();
        }
        return this;
    }

    public void sendResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // outputFileName was cleaned in generate, so the path stays under PHANTOM_LOCATION.
        String outputFilePath = PHANTOM_LOCATION + this.outputFileName;
        File outputFile = new File(outputFilePath);
        // The cookie is always sent, with "success" or "failure", so the page can tell how the
        // export ended.
        Cookie pdfExportCookie = new Cookie("pdfExport", outputFile.exists() ? "success" : "failure");//No I18N
        pdfExportCookie.setMaxAge(999999);
        pdfExportCookie.setPath("/");
        String scheme = new SDClientUtil().getRequestScheme();
        if("https".equalsIgnoreCase(scheme))//No I18N
        {
            pdfExportCookie.setSecure(true);
        }
        response.addCookie(pdfExportCookie);
        if(outputFile.exists()) {
            // Job-sheet exports in MSP or SCP mode go through copyThePdf; all others are sent as
            // an attachment named after the output file without its extension.
            if(ServiceDeskUtil.isMSPOrSCP() && "jobSheet".equals(request.getParameter("exportPDFFrom"))) {//No I18N 
                this.copyThePdf(outputFile, response, request);
			} else {
               SDPAPIUtil.getInstance().sendAttachement(outputFilePath,request,response
               ,FilenameUtils.removeExtension(this.outputFileName), "PDF");
			}
            // The file is deleted after it is sent, so each generate result can be sent only once.
            outputFile.delete();
        } else {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The base implementation writes nothing to the response; a subclass returned by getInstance
     * can override it.
     */
    protected void copyThePdf(File outputFile, HttpServletResponse response, HttpServletRequest request) throws Exception {}
}
