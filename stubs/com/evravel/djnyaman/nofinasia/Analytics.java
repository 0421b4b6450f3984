// Stand-in for the analytics service, which is not rebuilt: events are only written to the
// Android log (tag "Analytics").
package com.evravel.djnyaman.nofinasia;

import android.util.Log;

public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
