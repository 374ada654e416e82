// Stand-in for the Tapjoy SDK's action request (the registry does not serve the SDK); the app
// only marks requests completed (the stand-in makes no purchase or reward requests).
package com.tapjoy;

public interface TJActionRequest {

    void completed();
}
