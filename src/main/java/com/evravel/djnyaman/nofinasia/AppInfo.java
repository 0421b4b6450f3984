/*
 * Reads the label resource id from the application info and resolves it to text, so getLabelRes
 * supplies the id that getPlayerName expects.
 */
package com.evravel.djnyaman.nofinasia;

import android.content.Context;

/**
 * The app's name, as the player named in R.string.listening_to.
 */
public class AppInfo {

    /** The string resource id of the app's label. */
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name given by the label id from getLabelRes. */
    public static String getPlayerName(Context context, int labelId) {
        return context.getString(labelId);
    }
}
