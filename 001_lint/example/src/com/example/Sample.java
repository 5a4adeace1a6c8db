/*
 * Calls android.util.Log through a single import, a wildcard import and a fully qualified name, in
 * debug, wtf, println, isLoggable and error-with-throwable forms.
 */
package com.example;

import android.util.Log;
import android.util.*;

public class Sample {
    void run(Throwable error) {
        Log.d("Sample", "debug");
        Log.wtf("Sample", "fatal");
        Log.println(Log.INFO, "Sample", "printed");
        if (Log.isLoggable("Sample", Log.VERBOSE)) {
            android.util.Log.e("Sample", "failed", error);
        }
    }
}
