/*
 * Shows one modal progress dialog for as long as any of several overlapping requests is
 * outstanding. begin() records a message under a fresh ticket and shows the dialog, or updates it
 * with the newest pending message. end() removes that ticket and either switches to the newest
 * remaining message or dismisses once none remain, delaying the hide so a shown dialog stays up at
 * least MIN_VISIBLE_MS. The pending map, dialog and timer are shared state that every public
 * method touches only on the main thread. onDestroy() blocks further begins and tears everything
 * down.
 */
package com.ellavel.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;

/**
 * Owns the modal waiting dialog and keeps it from flickering when overlapping requests start
 * and finish close together.  Each begin() returns a ticket that must be passed to end().
 */
public final class LoadingOverlay {
    /**
     * begin() returns this when no dialog may be shown; end() ignores it because no pending entry
     * has that key.
     */
    public static final long INVALID_TICKET = -1L;

    // Minimum time the dialog stays on screen once it has been shown.
    private static final long MIN_VISIBLE_MS = 300L;

    private final Activity activity;
    /**
     * Main-looper handler for the delayed hide; removing pendingDismiss from it cancels a
     * scheduled dismissal.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered map from ticket to message, so its last entry is the most recent begin()
     * still outstanding and supplies the displayed text.
     */
    private final LinkedHashMap<Long, CharSequence> pending = new LinkedHashMap<>();
    /**
     * Runs once the minimum on-screen time is up and dismisses only if no ticket was added in the
     * meantime.
     */
    private final Runnable pendingDismiss = new Runnable() {
        @Override public void run() {
            if (pending.isEmpty()) {
                dismissDialog();
            }
        }
    };

    private AlertDialog dialog;
    private TextView messageView;
    private long nextTicket = 1L;
    /**
     * Time from elapsedRealtime when the dialog was shown; end() measures the rest of the minimum
     * visible time from it.
     */
    private long shownAtElapsed;
    private boolean destroyed;

    public LoadingOverlay(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity is required");
        }
        this.activity = activity;
    }

    public long begin(CharSequence message) {
        requireMainThread();
        if (destroyed || activity.isFinishing() || activity.isDestroyed()) {
            return INVALID_TICKET;
        }
        // Tickets start at 1 and increase, so a real ticket differs from INVALID_TICKET.
        long ticket = nextTicket++;
        // Cancels a hide scheduled by an earlier end(), so a dialog still in its minimum hold is
        // reused rather than dismissed just after being updated.
        handler.removeCallbacks(pendingDismiss);
        // A null or empty message falls back to the generic loading string.
        pending.put(ticket, message == null || message.length() == 0
                ? activity.getString(R.string.loading)
                : message);
        showLatest();
        return ticket;
    }

    public void end(long ticket) {
        requireMainThread();
        // An unknown ticket, an already ended ticket or INVALID_TICKET returns here, so a repeated
        // end() has no effect.
        if (pending.remove(ticket) == null) {
            return;
        }
        if (!pending.isEmpty()) {
            showLatest();
            return;
        }
        // Without a dialog there is nothing to keep on screen; otherwise hold it for MIN_VISIBLE_MS.
        long elapsed = SystemClock.elapsedRealtime() - shownAtElapsed;
        if (dialog == null || elapsed >= MIN_VISIBLE_MS) {
            dismissDialog();
        } else {
            // Example: the dialog was shown at 1000 ms and the last ticket ends at 1120 ms, so
            // elapsed is 120, which is below 300, and the hide is posted 180 ms later.
            handler.postDelayed(pendingDismiss, MIN_VISIBLE_MS - elapsed);
        }
    }

    /**
     * Drops every ticket at once; later end() calls for those tickets find nothing and return.
     */
    public void clearAll() {
        requireMainThread();
        handler.removeCallbacks(pendingDismiss);
        pending.clear();
        dismissDialog();
    }

    public void onDestroy() {
        requireMainThread();
        // Set before clearing so that begin() and showLatest() refuse to recreate the dialog
        // afterwards.
        destroyed = true;
        clearAll();
    }

    private void showLatest() {
        if (pending.isEmpty() || destroyed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Walks to the last value in insertion order, which is the newest outstanding message; the
        // empty default is unused because the map was checked non-empty above.
        CharSequence latest = "";
        for (CharSequence value : pending.values()) {
            latest = value;
        }
        if (dialog == null) {
            createDialog(latest);
            return;
        }
        if (messageView != null) {
            messageView.setText(latest);
        }
    }

    /**
     * Builds a rounded white card with an indeterminate spinner above the message and shows it
     * non-cancelable, so back and outside taps cannot hide it while requests are pending; the
     * deprecation warning is for getColor(int).
     */
    @SuppressWarnings("deprecation")
    private void createDialog(CharSequence message) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        body.setPadding(dp(24), dp(25), dp(24), dp(24));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(dp(18));
        body.setBackground(card);

        ProgressBar bar = new ProgressBar(activity);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(
                activity.getResources().getColor(R.color.dola_green)));
        body.addView(bar, new LinearLayout.LayoutParams(dp(32), dp(32)));

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextSize(15);
        text.setTextColor(activity.getResources().getColor(R.color.dola_deep_green));
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(13);
        body.addView(text, labelParams);

        AlertDialog created = new AlertDialog.Builder(activity)
                .setView(body)
                .setCancelable(false)
                .create();
        created.setCanceledOnTouchOutside(false);
        // If show() fails, dialog stays null, so the next begin() tries to create it again and
        // end() dismisses immediately.
        try {
            created.show();
        } catch (WindowManager.BadTokenException ignored) {
            // The host activity has no usable window; continue without a dialog.
            return;
        }
        Window window = created.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.34f);
            // Width is the screen minus 24 dp on each side, capped at 260 dp; at density 2 on a
            // 720 px screen that is min(624, 520) = 520 px.
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int width = Math.min(screenWidth - dp(48), dp(260));
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog = created;
        messageView = text;
        shownAtElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * References are cleared first, and dismiss runs only for a dialog that is still showing, so
     * calling this with no dialog does nothing.
     */
    private void dismissDialog() {
        AlertDialog visible = dialog;
        dialog = null;
        messageView = null;
        if (visible != null && visible.isShowing()) {
            visible.dismiss();
        }
    }

    /**
     * Rounds to the nearest pixel; for example 24 dp at density 2.75 gives 66 px.
     */
    private int dp(float value) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.round(value * metrics.density);
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("LoadingOverlay must be used on the main thread");
        }
    }
}
