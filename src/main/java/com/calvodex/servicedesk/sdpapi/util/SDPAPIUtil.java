/*
 * Streams a file on disk to the servlet response as a download. The file name is built from
 * fileName plus the lower-cased type, so fileName report with type PDF gives report.pdf served as
 * application/pdf.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAPIUtil {
    private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

    public static SDPAPIUtil getInstance() {
        return INSTANCE;
    }

    public void sendAttachement(String filePath, HttpServletRequest request, HttpServletResponse response,
            String fileName, String type) throws Exception {
        Path file = Paths.get(filePath);
        // Only the exact string PDF picks application/pdf; pdf or any other type gives
        // application/octet-stream.
        response.setContentType("PDF".equals(type) ? "application/pdf" : "application/octet-stream");//No I18N
        // type must not be null, or toLowerCase throws after the content type is already set.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "." + type.toLowerCase() + "\"");//No I18N
        // A missing file throws here, after the headers are set but before any body is written.
        response.setContentLengthLong(Files.size(file));
        Files.copy(file, response.getOutputStream());
    }
}
