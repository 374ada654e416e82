// Plain stand-in for the SIP SDK: the audio routing state ISipService.getCurrentMediaState() reports.
package org.welrivel.api;

public class MediaState {
    public boolean isBluetoothScoOn;

    public MediaState(boolean isBluetoothScoOn) {
        this.isBluetoothScoOn = isBluetoothScoOn;
    }
}
