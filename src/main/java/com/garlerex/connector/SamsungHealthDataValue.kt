/*
 * Bundles one numeric reading with its two type labels and a date.
 */
package com.garlerex.connector

import java.util.Date

/**
 * As a data class, equality and hashing compare all four fields.
 */
data class SamsungHealthDataValue(val count: Double, val dataType: String, val measurementType: String, val date: Date)
