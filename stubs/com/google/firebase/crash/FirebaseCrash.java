/*
 * Stand-in for the Firebase crash-reporting service, which no registry serves here: report()
 * only writes the throwable to the Android log.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private FirebaseCrash() {
    }

    /**
     * Only logs at error level under the tag FirebaseCrash, unlike the real method, which sends
     * the throwable to Firebase as a non-fatal report.
     */
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
