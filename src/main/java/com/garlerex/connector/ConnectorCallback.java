package com.garlerex.connector;

/**
 * The result of a data source connection, handed in by the library's caller.
 */
public interface ConnectorCallback {

    void onResult(String authToken, int dataSource, boolean success, String message);

    void onError(String authToken, int dataSource, String message);
}
