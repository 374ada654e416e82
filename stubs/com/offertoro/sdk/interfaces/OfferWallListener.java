// Stand-in for the OfferToro SDK's offer wall listener (the registry does not serve the SDK).
package com.offertoro.sdk.interfaces;

public interface OfferWallListener {

    void onOTOfferWallInitSuccess();

    void onOTOfferWallInitFail(String error);

    void onOTOfferWallOpened();

    void onOTOfferWallCredited(double credits, double totalCredits);

    void onOTOfferWallClosed();
}
