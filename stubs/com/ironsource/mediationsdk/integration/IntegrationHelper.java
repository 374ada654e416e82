// Stand-in for the IronSource SDK's IntegrationHelper (the registry does not serve the SDK).
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public final class IntegrationHelper {

    private IntegrationHelper() {
    }

    /** Logs the check; the stand-in needs no adapters, so the integration is always complete. */
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "ironSource stand-in integrated in " + activity.getClass().getSimpleName());
    }
}
