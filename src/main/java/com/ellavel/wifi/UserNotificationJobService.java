/*
 * Runs the notification refresh each time the periodic job fires, using the token and phone stored
 * at sign-in. When either is missing it ends the job at once; otherwise the job stays active until
 * the refresh callback calls jobFinished.
 */
package com.ellavel.wifi;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class UserNotificationJobService extends JobService {

    private JobParameters running;

    @Override public boolean onStartJob(final JobParameters parameters) {
        SharedPreferences preferences = getSharedPreferences("dola_app", MODE_PRIVATE);
        String token = preferences.getString("access_token", "");
        String phone = preferences.getString("phone", "");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(phone)) return false;

        running = parameters;
        UserNotificationDelivery.refresh(this, token, phone, new UserNotificationDelivery.Callback() {
            @Override public void onComplete(int unreadCount) {
                // A callback that arrives after onStopJob, or for an earlier run, is ignored.
                if (running != parameters) return;
                running = null;
                // A negative count means the refresh failed, so the system is asked to reschedule.
                jobFinished(parameters, unreadCount < 0);
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (running == parameters) running = null;
        return true;
    }
}
