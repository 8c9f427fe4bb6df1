/*
 * Maps each kind of request body to its Content-Type header value, each declaring UTF-8.
 */
package com.quavafen;

public enum RequestContentType {
    JSON("application/json; charset=utf-8"),
    FORM_URL_ENCODED("application/x-www-form-urlencoded; charset=utf-8");

    private final String contentType;

    RequestContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
