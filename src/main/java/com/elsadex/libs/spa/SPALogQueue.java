/*
 * Sends log requests to the SPA service in the background, one at a time, through
 * SPAServicesAPI.sendLog. Requests below the minimum log level are dropped, and a failed send is
 * retried a limited number of times. The minimum level can be changed later with setMinLogLevel.
 */
package com.elsadex.libs.spa;

import android.util.Log;

import com.elsadex.libs.spa.models.spaApi.SPALogRequest;
import com.elsadex.libs.spa.models.spaApi.SPAResponse;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SPALogQueue {
    private final static String TAG = "fujifilm.spa.sdk";
    private ThreadPoolExecutor mExecutor;
    private SPAServicesAPI api;
    private int maxRetries = 2;
    private int retryDelay = 2000;
    private String minLogLevel;

    SPALogQueue(SPAServicesAPI api, String minLogLevel) {
        // One core thread, one max thread and a queue with no size limit: tasks run one after
        // another in the order addLog submits them.
        mExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        this.api = api;
        this.minLogLevel = minLogLevel;
    }

    public void addLog(final SPALogRequest request) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The check runs on the worker thread and reads minLogLevel when the task runs,
                // not when it is queued, so setMinLogLevel also affects logs already waiting.
                if ( SPALogRequest.getLogLevel(request.getErrorLevel()) <
                        SPALogRequest.getLogLevel(minLogLevel) )
                {
                    Log.d(TAG, "Discarding log as it's below the min log level");
                    return;
                }

                int retryCounter = 0;
                SPAResponse response = null;
                // A missing response or status counts as code 0. With maxRetries 2, a send that
                // never returns 200 is tried exactly twice.
                while(
                        (response != null && response.getStatus() != null ?
                        response.getStatus().getCode() : 0) != org.apache.http.HttpStatus.SC_OK
                        && retryCounter < maxRetries) {
      	            try {
                        response = api.sendLog(request);
                    } catch (IOException e) {
                      	// TODO Failed sending, keep in memory and try again?
                    } catch( Exception e) {
                      	// Any exception other than IOException, such as the declared
                      	// NoSuchAlgorithmException or KeyManagementException, ends this log's task
                      	// without a retry.
                      	return;
                    }
            	    retryCounter++;
                    try {
                        // The delay also follows a successful attempt, so each send holds the
                        // single worker for at least retryDelay (2000 ms) before the next queued
                        // log starts.
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void setMinLogLevel(String minLogLevel) { this.minLogLevel = minLogLevel; }
}
