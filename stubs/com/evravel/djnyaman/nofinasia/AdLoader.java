// Stand-in for the ad service (content ads shown in a screen's contentAdLayout), which is not
// rebuilt: no ad is loaded, and the ad container is left empty and hidden.
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {

    /** Shows no ad: empties and hides the container, which may be null. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen restarts; the stand-in keeps no ad state to reset. */
    public static void reset() {
    }
}
