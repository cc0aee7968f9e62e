/*
 * Polls a URL on a background thread until it answers HTTP 200 or about 15 seconds pass, then
 * reports the result on the UI thread. doInBackground takes the URL, isUrlConnected calls
 * isUrlValid repeatedly with no pause between tries, and onPostExecute passes the boolean to the
 * listener.
 */
package com.elsadex.libs.spa.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.listeners.FujifilmHttpCheckListener;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class FujifilmHttpCheckTask extends AsyncTask<String, Void, Boolean> {
    private FujifilmHttpCheckListener _listener;
    private String _url;

    private static final String TAG = "fujifilm.spa.sdk";

    public FujifilmHttpCheckTask(FujifilmHttpCheckListener httpListener) {
        _listener = httpListener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Only the first argument is checked, and any further URLs are ignored.
        _url = urls[0];

        return isUrlConnected(_url);
    }

    private boolean isUrlConnected(String url) {
        boolean isConnected;

        // The deadline is set once, before the first try. Each try can take about 2 seconds (1 s
        // to connect plus 1 s to read), so the last try may end past the 15 seconds.
        Calendar waitTime = Calendar.getInstance();
        waitTime.add(Calendar.SECOND, 15);

        do {
            isConnected = isUrlValid(url);

            if (isConnected)               // success!
                break;

            if (Calendar.getInstance().compareTo(waitTime) >= 0)
                break;                     // if 15 seconds' worth of failures, abort & fail.

        } while (!isConnected);

        return isConnected;
    }

    private boolean isUrlValid(String url) {
        boolean result = false;

        try {
            URL website = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) website.openConnection();

            conn.setRequestMethod("GET");
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);

            conn.connect();

            int responseCode = conn.getResponseCode();

            // Only 200 counts as reachable. Any other code, such as 204, is logged and the check
            // fails.
            if (responseCode == HttpURLConnection.HTTP_OK)
                result = true;
            else
                Log.d(TAG, String.format("Url: %s \nResponse %d: %s", url, responseCode, conn.getResponseMessage()));

        } catch (MalformedURLException mex) {
            mex.printStackTrace();
        }
        catch (Exception ex) {
            // Timeouts and I/O errors land here and leave the result false, so the loop tries
            // again.
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A cancelled task reports nothing to the listener.
        if (_listener != null && !isCancelled())
            _listener.onFinishedHttpCheck(result);
    }
}
