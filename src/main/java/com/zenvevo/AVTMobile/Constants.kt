/*
 * Maps each ad network name to the class that integrates it, so a name taken from an Earn vendor's
 * button picks its wrapper class.
 */
package com.zenvevo.AVTMobile

import com.zenvevo.AVTMobile.adsIntegrator.AdGateMediaWrapper
import com.zenvevo.AVTMobile.adsIntegrator.wrapper.AdmobWrapper
import com.zenvevo.AVTMobile.adsIntegrator.wrapper.IronsrcWrapper
import com.zenvevo.AVTMobile.adsIntegrator.wrapper.LocalBonusReward
import com.zenvevo.AVTMobile.adsIntegrator.wrapper.OfferToroWrapper
import com.zenvevo.AVTMobile.adsIntegrator.wrapper.SuperRewardsWrapper
import com.zenvevo.AVTMobile.adsIntegrator.wrapper.TapjoyWrapper
import com.zenvevo.AVTMobile.adsIntegrator.wrapper.TappxWrapper

/**
 * Lookups are exact and case-sensitive. For a button named "tapjoy_wall" the key is "tapjoy",
 * which gives TapjoyWrapper, while "AdMob" or an unlisted network finds nothing.
 */
object Constants {
    /** Ad network name (an Earn vendor's button name up to its first "_") -> its integrator (AdsIntegratorFactory). */
    val AD_TYPE_MAP: Map<String, Class<*>> = mapOf(
        "admob" to AdmobWrapper::class.java,
        "iron" to IronsrcWrapper::class.java,
        "blueead" to SuperRewardsWrapper::class.java,
        "tapjoy" to TapjoyWrapper::class.java,
        "tappx" to TappxWrapper::class.java,
        "offertoro" to OfferToroWrapper::class.java,
        "adgate" to AdGateMediaWrapper::class.java,
        "localbonus" to LocalBonusReward::class.java
    )
}
