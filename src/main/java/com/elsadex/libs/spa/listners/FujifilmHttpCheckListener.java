package com.elsadex.libs.spa.listners;

/**
 * Reports the result of an HTTP check
 */

public interface FujifilmHttpCheckListener {
    /**
     * The isOk flag gives the result; issue carries accompanying text.
     */
    void onFinishedHttpCheck(boolean isOk, String issue);
}
