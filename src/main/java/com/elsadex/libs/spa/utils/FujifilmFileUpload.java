/*
 * Streams files to a URL as one multipart/form-data POST and hands the server's reply to a
 * FujifilmFileUploadHandler. The constructor opens the connection and fixes the boundary.
 * addFilePart opens the output stream on first use and writes each file between boundary lines.
 * finish writes the closing boundary and reads the reply. openPost and readResponse are
 * package-level helpers that FujifilmFileUrlUpload also uses.
 */
package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.SPALogQueue;
import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

/**
 * A multipart/form-data POST of files. Call addHeader first, then addFilePart, then finish, which
 * reads the reply and calls the handler before it returns.
 */
public class FujifilmFileUpload {

    private static final String LINE_END = "\r\n";

    /**
     * The time in milliseconds makes the boundary differ between uploads. The same value is used
     * in the Content-Type header and in every delimiter.
     */
    private final String mBoundary = "FujifilmBoundary" + System.currentTimeMillis();
    private final HttpURLConnection mConnection;
    private OutputStream mOutputStream;

    /**
     * The log queue is not used: the caller reports failures itself.
     */
    public FujifilmFileUpload(String requestUrl, SPALogQueue logQueue) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        mConnection = openPost(requestUrl);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        // Chunk length 0 picks the default chunk size, so files stream out in chunks instead of
        // being buffered to compute a Content-Length.
        mConnection.setChunkedStreamingMode(0);
    }

    /**
     * Must be called before the first addFilePart or finish. Getting the output stream connects,
     * and request properties can no longer be set after that.
     */
    public void addHeader(String name, String value) {
        mConnection.setRequestProperty(name, value);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        if (mOutputStream == null) {
            mOutputStream = mConnection.getOutputStream();
        }
        // A double quote would end the quoted filename early, so it is percent-encoded. The
        // content type is still guessed from the unchanged name.
        String fileName = file.getName().replace("\"", "%22");
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        String header = "--" + mBoundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_END
                + LINE_END;
        mOutputStream.write(header.getBytes("UTF-8"));
        // copyAndClose closes only the file stream and leaves the request stream open for further
        // parts.
        copyAndClose(new FileInputStream(file), mOutputStream);
        mOutputStream.write(LINE_END.getBytes("UTF-8"));
    }

    public void finish(FujifilmFileUploadHandler handler) throws IOException {
        if (mOutputStream == null) {
            mOutputStream = mConnection.getOutputStream();
        }
        // The closing delimiter ends in two dashes. With no parts added, this line is the whole
        // body.
        mOutputStream.write(("--" + mBoundary + "--" + LINE_END).getBytes("UTF-8"));
        mOutputStream.close();
        readResponse(mConnection, handler);
    }

    /**
     * A POST connection with 60 s timeouts; https connections use TLSCompatSocketFactory.
     */
    static HttpURLConnection openPost(String requestUrl) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSCompatSocketFactory());
        }
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Reads the reply as UTF-8: onSuccess for a 2xx status, onFailure with the error body otherwise.
     */
    static void readResponse(HttpURLConnection connection, FujifilmFileUploadHandler handler) throws IOException {
        try {
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            // For a 201 the body comes from getInputStream and goes to onSuccess. For a 404 it
            // comes from getErrorStream, which may be null and then leaves the body empty.
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copyAndClose(in, body);
            }
            if (success) {
                handler.onSuccess(body.toString("UTF-8"), status);
            } else {
                handler.onFailure(body.toString("UTF-8"), status);
            }
        } finally {
            // Runs even when the handler throws, so the connection is released on every path.
            connection.disconnect();
        }
    }

    /**
     * The output stream is not closed, so callers can keep writing. The input is closed even when
     * a read or write fails.
     */
    private static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
