package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.SPALogQueue;
import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Asks the print service to fetch an image itself, for images that need an Authorization header.
 * The request body (application/json, UTF-8) is exactly:
 *     {"Urls":[{"Url":"<image url>","AuthorizationHeader":"<authorization header value>"}]}
 * The reply is a JSON array: [{"ResourceLocation":"<url>","ImageWidth":<n>,"ImageHeight":<n>}].
 * Call addHeader first, then sendUrlData, then finish, which calls the handler before it returns.
 */
public class FujifilmFileUrlUpload {

    private final HttpURLConnection mConnection;

    /**
     * The log queue is not used: the caller reports failures itself.
     */
    public FujifilmFileUrlUpload(String requestUrl, SPALogQueue logQueue) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        mConnection = FujifilmFileUpload.openPost(requestUrl);
        mConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        mConnection.setRequestProperty("Accept", "application/json");
    }

    public void addHeader(String name, String value) {
        mConnection.setRequestProperty(name, value);
    }

    public void sendUrlData(String imageUrl, String authorizationHeader) throws IOException, JSONException {
        JSONObject entry = new JSONObject();
        entry.put("Url", imageUrl);
        entry.put("AuthorizationHeader", authorizationHeader);
        JSONObject body = new JSONObject();
        body.put("Urls", new JSONArray().put(entry));
        OutputStream out = mConnection.getOutputStream();
        try {
            out.write(body.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void finish(FujifilmFileUploadHandler handler) throws IOException {
        FujifilmFileUpload.readResponse(mConnection, handler);
    }
}
