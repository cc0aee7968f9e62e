package com.elsadex.libs.spa.handlers;

/**
 * Result of an upload: onSuccess for a 2xx status, onFailure otherwise, each with the body.
 */
public interface FujifilmFileUploadHandler {
    void onSuccess(String body, int status);

    void onFailure(String body, int status);
}
