/*
 * Callback interface that receives the boolean outcome of an asynchronous URL reachability check.
 */
package com.elsadex.libs.spa.listeners;

public interface FujifilmHttpCheckListener {
    void onFinishedHttpCheck(boolean isUrlConnected);
}
