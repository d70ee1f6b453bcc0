package net.pelvevik.androidcolocator.utils;

import android.content.Context;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;

/**
 * Gives NTP-corrected time through TrueTime and starts a refresh at most once every 15 minutes of
 * corrected time.
 */
public class TimeHelper {
    /** Time between checking if TrueTime should be reinitialized */
    private static final long TIME_BETWEEN_CHECKS = 15 * 60 * 1000L;   // 15 minutes

    /** Max time that sleep should be used between failed reads */
    private static final long MAX_BACK_OFF = 30 * 1000L;  // 30 seconds

    private static long timeOfLastCheck = 0;

    private TimeHelper() {}

    /**
     * When not blocking it makes at most 3 attempts and then returns without success. When
     * blocking it retries until one attempt succeeds, however long that takes.
     */
    private static void init(Context context, boolean blocking) {
        boolean complete = false;
        int attempts = 0;

        // Base sleep time. It will increase as attempts fail
        long sleepTime = 10L;

        // Attempt up to 3 times to get time, or until success when blocking
        while (!complete && (blocking || attempts < 3)) {
            try {
                attempts++;
                // Network I/O runs on the calling thread.
                TrueTime.build().withNtpHost("time.google.com").withSharedPreferences(context).freshInitialize();
                complete = true;
            } catch (IOException e) {
                // If it failed wait increasingly long times before retrying
                try {
                    // An interrupt only cuts this sleep short, and the loop still continues.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e1) {
                    ColoLogger.logIfDebugging(LogLevel.ERROR, TagStrings.TIMER.toString(),
                            "TrueTime thread sleep failed", e1);
                }

                ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.TIMER.toString(),
                        "TrueTime init failed, retrying with back off: " + sleepTime);

                // Increase back off
                sleepTime = (long) Math.min(MAX_BACK_OFF, sleepTime * 1.2);
            }
        }
    }

    // TrueTime should have already been initialized, if not do blocking init now
    public static long getTime(Context context) {
        long timeNow;

        if (TrueTime.isInitialized()) {
            timeNow = TrueTime.now().getTime();

            // timeOfLastCheck is set before the refresh, so a failed refresh waits another 15
            // minutes. This call can stall for up to three NTP attempts.
            if (timeOfLastCheck + TIME_BETWEEN_CHECKS < timeNow) {
                timeOfLastCheck = timeNow;
                init(context, false);
            }

            return timeNow;
        }

        ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.TIMER.toString(),
                "TrueTime not initialized, running blocking init");

        // Returns only after TrueTime has initialized.
        init(context, true);
        timeNow = TrueTime.now().getTime();

        ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.TIMER.toString(),
                "TrueTime first init completed at " + timeNow);

        timeOfLastCheck = timeNow;
        return timeNow;
    }
}
