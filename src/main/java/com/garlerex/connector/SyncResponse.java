/*
 * Holds one call's success flag, body and message, which DataUploader fills from the JSON fields
 * of the same names.
 */
package com.garlerex.connector;

/**
 * The connector backend's answer to one call.
 */
final class SyncResponse {
    private final boolean successful;
    private final String body;
    private final String errorMessage;

    SyncResponse(boolean successful, String body, String errorMessage) {
        this.successful = successful;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    boolean isSuccessful() {
        return successful;
    }

    String getBody() {
        return body;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
