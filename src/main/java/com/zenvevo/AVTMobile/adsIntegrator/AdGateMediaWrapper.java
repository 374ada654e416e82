/*
 * Opens the AdGate Media offer wall for the current user once the shared pre-show request
 * succeeds. The base class calls adPreShowResponseCallback, which loads the wall and shows it when
 * loading succeeds; a load failure shows the no-ads dialog instead. Rewards come from the server,
 * so the base rewardUser returns early for this integrator.
 */
package com.zenvevo.AVTMobile.adsIntegrator;

import com.adgatemedia.sdk.classes.AdGateMedia;
import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;

import java.util.HashMap;

public class AdGateMediaWrapper extends BaseAdsIntegrator {

    private final BaseActivity mContext;
    private int mUserId;

    private static final String wallId = "nqqTrg";

    /**
     * Extra sub-id parameters sent with every wall load; one static map is shared by all
     * instances.
     */
    private static final HashMap<String, String> subIds = new HashMap<String, String>() {{
        put("s2", "Subid 2");
    }};

    public AdGateMediaWrapper(BaseActivity baseActivity) {
        super(baseActivity);
        mContext = baseActivity;
        // Read once here, so a user id change after construction is not seen by later loads.
        mUserId = App.getInstance().getPreferences().getUserId();
        // Debug mode is turned off on the shared SDK instance each time a wrapper is built.
        AdGateMedia.getInstance().setDebugMode(false);
    }

    @Override
    protected void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, String buttonName) {
        // The response and button name go unused; the loader gets the fixed wall id, the user id
        // as text and the sub ids, with showOfferWall as the success callback.
        AdGateMedia.getInstance().loadOfferWall(mContext, wallId,
                Integer.toString(mUserId), subIds,
                this::showOfferWall, this::onOfferWallLoadFailed);
    }

    @Override
    protected boolean isServerToServerRewarding(String buttonName) {
        return true;
    }

    private void showOfferWall() {
        AdGateMedia.getInstance().showOfferWall(mContext, this::onClosed);
    }

    private void onClosed() {

    }

    private void onOfferWallLoadFailed(String s) {
        // The failure reason string is ignored; the user sees the generic no-ads message and
        // title.
        showDialog(mContext.getResources().getString(R.string.kiip_no_more_ads), mContext.getResources().getString(R.string.dialog_title_no_ads));
    }
}
