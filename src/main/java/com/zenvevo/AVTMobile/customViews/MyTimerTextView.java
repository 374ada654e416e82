/*
 * A text view that shows the time since startTimer as mm:ss. A runnable refreshes the text and
 * posts itself again every second on the app's UI handler until stopTimer removes it.
 */
package com.zenvevo.AVTMobile.customViews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;

public class MyTimerTextView extends TextView {

    private boolean isStarted = false;
    private long mStartTime;

    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Elapsed time is recomputed from the wall clock on each tick, so late ticks do not
            // build up drift. For example, 125000 ms gives 125 s, shown as "02:05". Minutes are
            // not capped, so 3700 s shows "61:40".
            long millis = System.currentTimeMillis() - mStartTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            String shouldSetMinutes = minutes < 10 ? String.format("0%s",
                    minutes) : String.valueOf(minutes);
            String shouldSetSeconds = seconds < 10 ? String.format("0%s",
                    seconds) : String.valueOf(seconds);
            setText(String.format("%s:%s", shouldSetMinutes, shouldSetSeconds));

            mHandler.postDelayed(this, 1000);
        }
    };

    private final Handler mHandler;

    public MyTimerTextView(Context context) {
        this(context, null);
    }

    public MyTimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The shared UI handler comes from the App singleton, and every tick is posted there.
        mHandler = App.getInstance().getUiHandler();
    }

    public void startTimer() {
        isStarted = true;
        mStartTime = System.currentTimeMillis();
        // Removing pending ticks before running at once means a restart leaves only one
        // self-posting chain.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mUpdateTimeTask.run();
    }

    public void stopTimer() {
        isStarted = false;
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    public boolean isTimerStarted() {
        return isStarted;
    }
}
