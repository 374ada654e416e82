// Stand-in for the Tapjoy SDK's connect listener (the registry does not serve the SDK).
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
