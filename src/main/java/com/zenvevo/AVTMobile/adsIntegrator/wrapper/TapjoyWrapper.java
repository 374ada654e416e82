/*
 * Shows Tapjoy placement content chosen by the server. The constructor connects asynchronously.
 * Only a successful connect sets mSuccessConnected, which shouldShow returns, and hands the user
 * id and activity to Tapjoy. Each pre-show response creates a new placement named by the first
 * entry's moment id, shows a loading dialog and requests content. The placement's anonymous
 * listener dismisses the dialog and shows the content when it is ready, or shows the no-ads dialog
 * if the request fails. The class-level listener methods have empty bodies, and this object is
 * attached only as the placement's video listener.
 */
package com.zenvevo.AVTMobile.adsIntegrator.wrapper;


import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.adsIntegrator.AdsPreShowGenericResponseModel;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.zenvevo.AVTMobile.adsIntegrator.WhichAdResponseData;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyWrapper extends BaseAdsIntegrator implements TJPlacementVideoListener, TJPlacementListener {

    /**
     * SDK key passed to Tapjoy.connect.
     */
    private static final String KEY = "YOUR_TAPJOY_SDK_KEY";

    /**
     * Null until the first pre-show response, then replaced on each one.
     */
    private TJPlacement tapjoyPlacement;
    /**
     * Set only by the connect callbacks. It is false before connect completes and after a failure.
     */
    private boolean mSuccessConnected;

    public TapjoyWrapper(BaseActivity baseActivity) {
        super(baseActivity);

        Hashtable<String, Object> connectFlags = new Hashtable<>();
        // for debug mode
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

        Tapjoy.connect(getBaseActivity(), KEY, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                mSuccessConnected = true;

                // The user id and activity are set only after a successful connect, so a failed
                // connect leaves both unset.
                Tapjoy.setUserID(adUserId());

                Tapjoy.setActivity(getBaseActivity());
            }

            @Override
            public void onConnectFailure() {
                mSuccessConnected = false;
            }
        });
    }

    /**
     * Shows content only when the current placement exists and reports it ready; otherwise the
     * no-ads dialog appears. It is called from the placement's onContentReady.
     */
    private void showPlacement() {
        if (tapjoyPlacement != null && tapjoyPlacement.isContentReady()) {
            tapjoyPlacement.showContent();
        } else {
            showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads), getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
        }
    }

    @Override
    protected boolean shouldShow() {
        return mSuccessConnected;
    }

    @Override
    protected void adPreShowResponseCallback(AdsPreShowGenericResponseModel response, String event) {
        WhichAdResponseData[] responseData = response.getData();
        // Unlike the other wrappers, empty data returns quietly without a dialog.
        if(responseData == null || responseData.length == 0) {
            return;
        }

        WhichAdResponseData adResponseData = responseData[0];

        // Create Tapjoy placement
        tapjoyPlacement = Tapjoy.getPlacement(adResponseData.getMomentID(), new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                // A failed content request shows the no-ads dialog.
                showDialog(getBaseActivity().getResources().getString(R.string.kiip_no_more_ads), getBaseActivity().getResources().getString(R.string.dialog_title_no_ads));
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                // Closes the loading dialog opened before requestContent, then shows the
                // placement.
                dismissDialog();
                showPlacement();
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                // Purchase and reward requests are completed at once with no other action, since
                // rewards are granted server-to-server.
                request.completed();
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                request.completed();
            }

            @Override
            public void onContentShow(TJPlacement placement) {
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
            }

            @Override
            public void onClick(TJPlacement tjPlacement) {
            }
        });

        // Video events go to this object's onVideo methods, whose bodies are empty.
        tapjoyPlacement.setVideoListener(this);

        // The dialog is shown before the request, so it is already up when onContentReady
        // dismisses it.
        showLoadingDialog();
        tapjoyPlacement.requestContent();
    }

    @Override
    protected boolean isServerToServerRewarding(String event) {
        // Always true, so this class never grants Tapjoy rewards on the client.
        return true;
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {

    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {

    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {

    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {

    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {

    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

    }

    @Override
    public void onVideoStart(TJPlacement tjPlacement) {

    }

    @Override
    public void onVideoError(TJPlacement tjPlacement, String s) {

    }

    @Override
    public void onVideoComplete(TJPlacement tjPlacement) {

    }

    @Override
    public void onClick(TJPlacement tjPlacement) {

    }
}
