/*
 * Data source kinds; the raw value is what uploads send as "dataSource".
 */
package com.garlerex.connector;

enum DataSourceType {
    GARLEREX_CONNECTOR(1),
    SAMSUNG(2);

    private final int rawValue;

    DataSourceType(int rawValue) {
        this.rawValue = rawValue;
    }

    int getRawValue() {
        return rawValue;
    }
}
