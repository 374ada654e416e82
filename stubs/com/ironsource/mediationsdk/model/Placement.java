// Stand-in for the IronSource SDK's ad placement (the registry does not serve the SDK); the app
// only passes it through.
package com.ironsource.mediationsdk.model;

public class Placement {
}
