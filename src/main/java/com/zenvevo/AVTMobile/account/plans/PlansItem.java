/*
 * Holds one plan's image URL, title, buy URL, price and target, starting as empty strings and
 * "webview", visible and not enabled.
 */
package com.zenvevo.AVTMobile.account.plans;

import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

class PlansItem {

    private static final String CLASS_NAME = "PlansItem";

    private String imgUrl = "";
    private String title = "";
    private String buyUrl = "";
    private String price = "";
    private String target = "webview";
    private boolean visible = true;
    private boolean enabled = false;

    /**
     * Reports a throwable to analytics, tagged with this class's name.
     */
    private static void trackException(Throwable ex) {
        AvtGoogleAnalitics.trackException(ex, CLASS_NAME);
    }

}
