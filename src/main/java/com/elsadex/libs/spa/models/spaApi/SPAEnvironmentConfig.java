/*
 * Picks the service base URL and the log URL for the chosen SDK environment once, in the
 * constructor; the getters then return those fixed values.
 */
package com.elsadex.libs.spa.models.spaApi;

import com.elsadex.libs.spa.FujifilmSPA;

import java.net.MalformedURLException;
import java.net.URL;

public class SPAEnvironmentConfig {

    private URL baseURL;
    private URL logURL;


    public SPAEnvironmentConfig(FujifilmSPA.SdkEnvironment environment) throws MalformedURLException {

        // Each of the three cases sets both fields. Any other constant leaves both null, so the
        // getters return null, and a null environment throws NullPointerException at the switch.
        switch (environment) {
            case Stage:
                baseURL = new URL("https://stage.services.example/spa/v3/");
                logURL = new URL("https://stage.services.example/spa/v3//logs/log/");
                break;
            case Preview:
                baseURL = new URL("https://preview.services.example/spa/v3/");
                logURL = new URL("https://preview.services.example/spa/v3//logs/log/");
                break;
            case Production:
                baseURL = new URL("https://services.example/spa/v3/");
                logURL = new URL("https://services.example/spa/v3//logs/log/");
                break;
        }
    }

    public URL getBaseURL() {
        return baseURL;
    }

    public URL getLogURL() {
        return logURL;
    }
}
