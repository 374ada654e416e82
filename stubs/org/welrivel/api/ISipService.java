// Plain stand-in for the SIP SDK: the engine service's interface (ABTOSipService implements its Stub).
package org.welrivel.api;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The stand-in engine runs in the app's own process, so the interface is handed over as the
 * local Binder object; there is no cross-process proxy.
 */
public interface ISipService extends IInterface {
    /**
     * Unlike an AIDL-generated Stub, this one does not override onTransact. Calls that arrive
     * through a binder transaction therefore reach none of the interface methods, because Binder's
     * default onTransact answers only its own system codes.
     */
    abstract class Stub extends Binder implements ISipService {
        private static final String DESCRIPTOR = "org.welrivel.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object behind a binder from the same process; null for null. */
        public static ISipService asInterface(IBinder obj) {
            if (obj == null) return null;
            // A binder from another process has no local interface, so this returns null where an
            // AIDL-generated asInterface would wrap it in a proxy. Callers must check the result
            // for null even when the binder they pass is not null.
            return (ISipService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Intent action "org.welrivel.action.SET_MESSENGER", extra "EXTRA_MESSENGER": where events are sent. */
    void addMessenger(Intent intent) throws RemoteException;

    boolean isCreated() throws RemoteException;

    void sipStop() throws RemoteException;

    void sipStart() throws RemoteException;

    void createTransports() throws RemoteException;

    void forceStopService() throws RemoteException;

    void addAllAccounts() throws RemoteException;

    void removeAllAccounts() throws RemoteException;

    void removeAccount(long accountId) throws RemoteException;

    void makeCall(String destination, long accountId) throws RemoteException;

    void makeCallWithOptions(String destination, long accountId, Bundle options) throws RemoteException;

    SipCallSession[] getCalls() throws RemoteException;

    void answer(int callId, int code, boolean video) throws RemoteException;

    void hangup(int callId, int code) throws RemoteException;

    void hold(int callId) throws RemoteException;

    void reinvite(int callId, boolean unhold) throws RemoteException;

    void callUpdate(int callId, boolean video, boolean audio) throws RemoteException;

    void updateCallOptions(int callId, Bundle options) throws RemoteException;

    void xfer(int callId, String destination) throws RemoteException;

    void sendDtmf(int callId, int keyCode) throws RemoteException;

    void setMicrophoneMute(boolean on) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    void setBluetoothOn(boolean on) throws RemoteException;

    MediaState getCurrentMediaState() throws RemoteException;

    void confAdjustTxLevel(int port, float level) throws RemoteException;

    void confAdjustRxLevel(int port, float level) throws RemoteException;

    float confGetTxLevel(int port) throws RemoteException;

    float confGetRxLevel(int port) throws RemoteException;

    void playWaveFile(String file, int callId, int way) throws RemoteException;

    void stopWaveFile(int callId) throws RemoteException;

    void startRecording(int callId, String file) throws RemoteException;

    void stopRecording(int callId) throws RemoteException;

    void sendMessage(String destination, String message, long accountId) throws RemoteException;

    void sendNotify(String destination, String content, long accountId, String event) throws RemoteException;

    void addBuddy(String uri) throws RemoteException;

    void removeBuddy(String uri) throws RemoteException;

    void setPresence(int status, String statusText, long accountId) throws RemoteException;

    void rotateVideo(int callId, boolean preview, int degrees) throws RemoteException;

    boolean switchCameraToFront(int windowId, boolean front) throws RemoteException;

    void setSendingRtpVideo(int callId, boolean on) throws RemoteException;

    void setSendingRtpAudio(int callId, boolean on) throws RemoteException;

    void setVideoMuteOn(int callId, boolean mute) throws RemoteException;

    AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean full) throws RemoteException;

    void zrtpSASVerified(int callId) throws RemoteException;

    void zrtpSASRevoke(int callId) throws RemoteException;
}
