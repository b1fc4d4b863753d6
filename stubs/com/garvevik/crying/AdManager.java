// Stand-in for the ad service, which is not rebuilt here: it loads and refreshes no ads, so the
// ad space stays empty.
package com.garvevik.crying;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the layout; the stand-in leaves it empty. */
    static void loadInto(Activity activity, LinearLayout layout) {
    }

    /** Would fetch a new ad for the shown ad spaces; the stand-in has none. */
    static void refresh() {
    }
}
