package com.obnebex.common.view.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Calendar;

/**
 * This class can be used to auto-hide the action bar when nothing is being touched.
 *
 */
public class ActionBarVisibilityHandler extends Handler {

    /**
     * Preference keys
     */
    private static final String PREF_ID_TIME_TRACK = "time_track";
    private static final String PREF_KEY_LAST_ACTIVE = "last_active";

    /**
     * Define the minimum save time
     */
    private static final long MIN_SAVE_TIME = 1000;

    /**
     * Define the preference
     */
    private static SharedPreferences sPreference;

    private ICABAware mContext;
    private Runnable mRunnable;

    /**
     * Compute the time difference between now and the last active time
     *
     * @return Returns the time difference in milliseconds
     */
    public static long getElapsedTime() {
        // Needs init() first. With no saved stamp the stored value reads 0, so the elapsed time is
        // the whole epoch time and passes every threshold.
        return timeNow() - sPreference.getLong(PREF_KEY_LAST_ACTIVE, 0);
    }

    /**
     * Initialize the preference of this class
     *
     * @param context Context
     */
    public static void init(final Context context) {
        sPreference = context.getSharedPreferences(PREF_ID_TIME_TRACK, Context.MODE_PRIVATE);
    }

    /**
     * Save the current time as the last active time
     */
    public static void saveTimeStamp() {
        // Throttles commits: a save within MIN_SAVE_TIME (1 second) of the last one is skipped.
        if (getElapsedTime() > MIN_SAVE_TIME) {
            sPreference.edit().putLong(PREF_KEY_LAST_ACTIVE, timeNow()).commit();
        }
    }

    /**
     * Returns the current system time
     *
     * @return Returns the count of milliseconds
     */
    private static long timeNow() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Instantiate the ActionBarVisibilityHandler
     *
     * @param context Context
     */
    public ActionBarVisibilityHandler(final ICABAware context) {
        mContext = context;
        mRunnable = new Runnable() {

            @Override
            public void run() {
                // Hides only once more than 3 seconds have passed since the saved time stamp.
                if (getElapsedTime() > 3000) {
                    mContext.toggleActionBar(false);
                }
            }
        };
    }

    public void startTimer() {
        // Calls within 3 seconds of the last saved stamp do nothing, so the bar is shown and the
        // timer rearmed at most once per 3 seconds.
        if (getElapsedTime() > 3000) {
            mContext.toggleActionBar(true);
            saveTimeStamp();
            // Drops any pending hide before posting a new one, so only one is ever queued.
            stopTimer();
            postDelayed(mRunnable, 3000);
        }
    }

    public void stopTimer() {
        if (mRunnable != null) {
            removeCallbacks(mRunnable);
        }
    }
}
