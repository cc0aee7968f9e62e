package com.elsadex.libs.spa.models;

/**
 * Upload state machine. Helps us identify what the current upload situation is.
 */
public enum FFUploadPhase {
    /**
     * Not started any upload yet.
     */
    NOT_STARTED,

    /**
     * We are uploading now.
     */
    IN_PROGRESS,

    /**
     * User has paused the upload. It can still have some in-progress uploads.
     */
    PAUSED,

    /**
     * We are having a break between batches.
     */
    READY_FOR_NEXT_BATCH,

    /**
     * No upload is in progress.
     */
    COMPLETE
}
