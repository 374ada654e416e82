/*
 * Ends a dialed call by watching the phone's call state. An off-hook event records the start time
 * once per call. An idle event that follows an off-hook unregisters the listener and queues an
 * account-info refresh. If the call lasted more than 30 seconds it also triggers the rate prompt.
 * Finally it returns RESULT_OK to the stored activity and finishes it, so setActivity must be
 * called before the call ends.
 */
package com.zenvevo.AVTMobile.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.RateThisApp;

class CallStateListener extends PhoneStateListener {

	private static final String CLASS_NAME = "com.zenvevo.AVTMobile.call.CallStateListener";
	private Activity mActivity;
	private boolean _isPhoneCalling = false;
	private long startCallTime;
	/**
	 * Milliseconds, so 30 seconds. The call must last strictly longer than this; exactly 30000 ms
	 * does not count.
	 */
	private final long MIN_TALK_TAIME_TO_SHOW_RATE_THIS_APP = 30000;

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Context context = App.getInstance();

		// The guard below keeps repeated off-hook events during one call from resetting the start
		// time.
		if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
			// the phone went offhook, remember when the call started
			if (!_isPhoneCalling)
				startCallTime = System.currentTimeMillis();
			_isPhoneCalling = true;
		}

		// An idle event with no off-hook before it is ignored, such as the one that can arrive
		// right after registration.
		if (state == TelephonyManager.CALL_STATE_IDLE && _isPhoneCalling) {
			
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Unregistering here stops later state changes from running this block again or
			// finishing the activity twice.
			tm.listen(this, PhoneStateListener.LISTEN_NONE);
			
			// when this state occurs and was previously offhook, we finished a
			// call. So it's time to load account status next
			try {
				NewAsyncTaskManager.getInstance().runAsyncTask(
						new GetAccountInfoTask(context));
			} catch (Exception e) {
				trackException(e);
			}

			long timeSpentOnAvt = System.currentTimeMillis() - startCallTime;
			if (timeSpentOnAvt > MIN_TALK_TAIME_TO_SHOW_RATE_THIS_APP)
				// show rate this app
				RateThisApp.successfulCallMade(context);

			_isPhoneCalling = false;
			Intent callResponseIntent = new Intent();
			// mActivity must have been set by setActivity; otherwise this throws
			// NullPointerException.
			mActivity.setResult(Activity.RESULT_OK, callResponseIntent);
			mActivity.finish();
		}
	}

	public void setActivity(Activity act) {
		this.mActivity = act;
	}

	private static void trackException(Throwable e) {
		AvtGoogleAnalitics.trackException(e, CLASS_NAME);
	}
}
