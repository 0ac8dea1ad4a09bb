package com.sylatia.sdk.model;

import android.content.Context;

import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.sdk.R;

import java.util.Locale;

/**
 * The in-game trial: not started, running until its ending time, or expired. Saved under
 * SDKServiceBroker.ENDING_TRIAL_TIME once activated, so it survives a restart.
 */
public class TrialPeriod {
    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * HOUR;

    private static TrialPeriod INSTANCE;

    private long duration;
    private boolean trialActivated;
    private long endingTime;

    private TrialPeriod(long duration) {
        this.duration = duration;
    }

    /**
     * Restores the saved trial, or starts a new, not yet activated one of the given duration.
     */
    public static void init(long duration) {
        // A stored trial keeps its own duration and ending time, and the argument is then ignored.
        INSTANCE = GenericPersistenceManager.getInstance().get(SDKServiceBroker.ENDING_TRIAL_TIME, TrialPeriod.class);
        if (INSTANCE == null) {
            INSTANCE = new TrialPeriod(duration);
        }
    }

    public static TrialPeriod getInstance() {
        // Null until init has run.
        return INSTANCE;
    }

    public boolean isTrialActivated() {
        return trialActivated;
    }

    /**
     * Activating fixes the ending time at now plus the duration.
     */
    public void setTrialActivated(boolean trialActivated) {
        this.trialActivated = trialActivated;
        if (trialActivated) {
            // Activating again restarts the trial from now. Deactivating leaves endingTime as it
            // was, and the full duration shows again.
            endingTime = System.currentTimeMillis() + duration;
        }
    }

    public boolean hasExpired() {
        // Never true before activation, however long ago init ran.
        return trialActivated && System.currentTimeMillis() >= endingTime;
    }

    /**
     * @return the whole duration before activation, afterwards the time to the end; never below 0
     */
    public long getTrialTimeLeft() {
        long timeLeft = trialActivated ? endingTime - System.currentTimeMillis() : duration;
        return Math.max(0, timeLeft);
    }

    /**
     * @param translate true for the time in words in its largest whole unit ("7 days"), false for a
     *                  countdown clock ("167:59:59")
     */
    public String getTimeLeftFormatted(Context context, boolean translate) {
        long timeLeft = getTrialTimeLeft();
        if (!translate) {
            // Hours are not capped at 24, so a week shows as "168:00:00". One day, one minute and
            // five seconds give "24:01:05".
            return String.format(Locale.US, "%02d:%02d:%02d",
                    timeLeft / HOUR, timeLeft % HOUR / MINUTE, timeLeft % MINUTE / SECOND);
        }
        // Rounds down in the largest unit, so 47 hours show as one day.
        if (timeLeft >= DAY) {
            return quantity(context, R.plurals.days, timeLeft / DAY);
        } else if (timeLeft >= HOUR) {
            return quantity(context, R.plurals.hours, timeLeft / HOUR);
        } else if (timeLeft >= MINUTE) {
            return quantity(context, R.plurals.minutes, timeLeft / MINUTE);
        }
        // Below one second, an expired trial included, this gives zero seconds.
        return quantity(context, R.plurals.seconds, timeLeft / SECOND);
    }

    private static String quantity(Context context, int pluralsId, long count) {
        // count is passed twice: once to pick the plural form, once to fill the format.
        return context.getResources().getQuantityString(pluralsId, (int) count, (int) count);
    }
}
