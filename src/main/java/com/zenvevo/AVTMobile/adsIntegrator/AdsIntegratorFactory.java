/*
 * Builds ad integrators by looking up a button name in the shared type map and calling that
 * class's constructor that takes a BaseActivity.
 */
package com.zenvevo.AVTMobile.adsIntegrator;

import com.zenvevo.AVTMobile.Constants;
import com.zenvevo.AVTMobile.activities.BaseActivity;

import java.lang.reflect.Constructor;
import java.util.Map;

public class AdsIntegratorFactory {

    public static final String AD_PROVIDER_FYBER = "fyber";
    private static final Map<String, Class<?>> AD_TYPE_MAP = Constants.INSTANCE.getAD_TYPE_MAP();

    public static String getAdIntegratorNameFromButtonName(String buttonName) {
        // Text before the first underscore: "abc_def" gives "abc", and a name with no underscore
        // comes back whole.
        return buttonName.split("_")[0];
    }

    public static BaseAdsIntegrator createAdIntegrator(final BaseActivity baseActivity,
                                                       final String buttonName) throws Exception {
        // Exact-name lookup; the prefix helper above is not applied here. The class needs a public
        // BaseActivity constructor, or getConstructor throws.
        Class<?> c = AD_TYPE_MAP.get(buttonName);
        if (c != null) {
            Constructor<?> ctor = c.getConstructor(BaseActivity.class);
            return (BaseAdsIntegrator) ctor.newInstance(baseActivity);
        }
        throw new IllegalArgumentException("Invalid parameter " + buttonName);
    }

}
