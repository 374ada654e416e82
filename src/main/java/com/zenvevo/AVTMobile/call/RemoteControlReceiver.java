package com.zenvevo.AVTMobile.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zenvevo.AVTMobile.activities.BaseActivity;

public class RemoteControlReceiver extends BroadcastReceiver {

	public static interface OnHeadSetHookListener{
		
		void onHeadSetHook();
	}
	
	private final OnHeadSetHookListener onHeadSetHookListener;
	
	public RemoteControlReceiver(){
		// The listener is taken once, when the receiver is built. If no BaseActivity instance
		// exists yet, it is null and key presses are ignored.
		onHeadSetHookListener = BaseActivity.getInstance();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// The headset hook, play and call keys all trigger the same callback, which fires on
			// the press only, not again on its release.
			if (KeyEvent.ACTION_DOWN == event.getAction() && (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()||
				KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()||
				KeyEvent.KEYCODE_CALL == event.getKeyCode())) {
				if(onHeadSetHookListener != null)
					onHeadSetHookListener.onHeadSetHook();
			}
		}
	}

}
