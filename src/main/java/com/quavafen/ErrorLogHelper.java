/*
 * Writes an error message and its throwable to the Android error log under the given tag.
 */
package com.quavafen;

import android.util.Log;

public class ErrorLogHelper {

    public static void log(String errorContext, String errorMessage, Throwable throwable) {
        Log.e(errorContext, errorMessage, throwable);
    }
}
