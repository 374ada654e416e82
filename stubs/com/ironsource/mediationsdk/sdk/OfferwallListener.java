// Stand-in for the IronSource SDK's offer wall listener (the registry does not serve the SDK); the
// app only clears it.
package com.ironsource.mediationsdk.sdk;

public interface OfferwallListener {
}
