/*
 * Posts one log request as JSON over HTTPS to the log URL of the configured environment, with the
 * API key in the Authorization header. It reads the whole reply body and parses it into an
 * SPAResponse. The same Gson instance, with SPALogRequest's field naming, is used to write the
 * request and to read the reply.
 */
package com.elsadex.libs.spa;

import com.elsadex.libs.spa.models.spaApi.SPAEnvironmentConfig;
import com.elsadex.libs.spa.models.spaApi.SPALogRequest;
import com.elsadex.libs.spa.models.spaApi.SPAResponse;
import com.elsadex.libs.spa.utils.TLSCompatSocketFactory;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

class SPAServicesAPI {

    private SPAEnvironmentConfig environment;
    private String apiKey;

    /**
     * The environment enum is resolved into an SPAEnvironmentConfig here, and a
     * MalformedURLException from that step fails construction.
     */
    SPAServicesAPI(String apiKey, FujifilmSPA.SdkEnvironment environment) throws MalformedURLException {
        this.environment = new SPAEnvironmentConfig(environment);
        this.apiKey = apiKey;
    }

    SPAResponse sendLog(SPALogRequest request) throws IOException, NoSuchAlgorithmException, KeyManagementException {

        HttpsURLConnection connection = (HttpsURLConnection) environment.getLogURL().openConnection();
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setSSLSocketFactory(new TLSCompatSocketFactory());
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("Accept", "application/json");
        connection.addRequestProperty("Authorization", "apiKey=" + apiKey);

        OutputStream os = connection.getOutputStream();
        // Without a charset argument, the writer encodes the body with the platform default
        // charset.
        OutputStreamWriter osw = new OutputStreamWriter(os);

        final GsonBuilder builder = new GsonBuilder();
        // The naming strategy also applies to fromJson below, so SPAResponse fields are matched
        // through SPALogRequest.translateName as well.
        builder.setFieldNamingStrategy(new FieldNamingStrategy() {
            @Override
            public String translateName(Field f) {
                return SPALogRequest.translateName(f);
            }
        });
        final Gson gson = builder.create();
        String data = gson.toJson(request);
        osw.write(data);

        osw.flush();
        // The body must be fully written and closed before the response stream is requested.
        osw.close();
        os.close();

        connection.connect();
        // HttpURLConnection throws an IOException here for error statuses (400 and above), so
        // those reach SPALogQueue as IOException and are retried.
        BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The reply is copied one byte at a time into an in-memory buffer until end of stream.
        int result = bis.read();
        while(result != -1) {
            buf.write((byte) result);
            result = bis.read();
        }

        // Decodes the collected bytes with the platform default charset.
        String actualResponse = buf.toString();
        buf.close();
        bis.close();

        // An empty reply body makes Gson return null, which SPALogQueue treats as not OK.
        return gson.fromJson(actualResponse, SPAResponse.class);
    }
}
