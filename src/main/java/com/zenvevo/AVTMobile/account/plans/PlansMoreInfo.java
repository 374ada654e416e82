/*
 * Holds a link URI, its title, an enabled flag and a target defaulting to "webview".
 */
package com.zenvevo.AVTMobile.account.plans;

import android.net.Uri;

class PlansMoreInfo {

    private static final String CLASS_NAME = "PlansMoreInfo";

    private Uri url;
    private String target = "webview";
    private String title;
    private boolean enabled;

}
