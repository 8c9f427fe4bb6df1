/*
 * Carries a user's timestamped value with integer type codes and nullable typed slots.
 */
package com.garlerex.connector

import java.util.Date

/**
 * Generated equals and hashCode use all ten properties; omitted slots stay null.
 */
data class GarlerexDynamicValue(
    override var userId: String,
    override var timestamp: Date,
    override var dataSourceType: Int,
    override var type: Int?,
    override var valueType: Int?,
    override var doubleValue: Double? = null,
    override var longValue: Long? = null,
    override var booleanValue: Boolean? = null,
    override var dateValue: Date? = null,
    override var stringValue: String? = null
) : DynamicValue
