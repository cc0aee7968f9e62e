/*
 * Wraps one SPAStatus, set in the constructor and exposed only through a getter.
 */
package com.elsadex.libs.spa.models.spaApi;

public class SPAResponse {
    private SPAStatus Status;

    public SPAResponse(SPAStatus status) {
        Status = status;
    }

    public SPAStatus getStatus() {
        return Status;
    }
}
