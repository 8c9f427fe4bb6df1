package com.garlerex.connector

import java.util.Date

/**
 * One measured value; valueType tells which value field is set
 * (0 double, 1 long, 2 boolean, 3 date, 4 string).
 */
interface DynamicValue {
    var userId: String
    var timestamp: Date
    var dataSourceType: Int
    var type: Int?
    var valueType: Int?
    var doubleValue: Double?
    var longValue: Long?
    var booleanValue: Boolean?
    var dateValue: Date?
    var stringValue: String?
}
