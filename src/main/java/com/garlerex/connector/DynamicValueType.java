/*
 * Kinds of dynamic value; the type number is what values store and send as "type".
 */
package com.garlerex.connector;

enum DynamicValueType {
    STEPS(1),
    ACTIVITY_TYPE(2),
    ACTIVE_BINARY(3),
    TRANSPORT_BINARY(4),
    BIKE_BINARY(5),
    WALK_BINARY(6),
    REST_BINARY(7),
    RUN_BINARY(8),
    LATITUDE(9),
    LONGITUDE(10);

    private final int type;

    DynamicValueType(int type) {
        this.type = type;
    }

    int getType() {
        return type;
    }
}
