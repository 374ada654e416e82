// Stand-in for the Tapjoy SDK's placement video listener (the registry does not serve the SDK).
package com.tapjoy;

public interface TJPlacementVideoListener {

    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);

    void onVideoComplete(TJPlacement placement);
}
