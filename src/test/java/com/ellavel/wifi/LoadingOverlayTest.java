/*
 * Pins LoadingOverlay, a dialog driven by tickets. Each begin returns a ticket and shows its
 * message, and each end with a live ticket retires that ticket. One dialog serves every open
 * request and hides only when none remain, and then not before 300 ms after it was shown. The
 * tests run on Robolectric's paused main looper, which idle advances, and read the dialog through
 * ShadowDialog.
 */
package com.ellavel.wifi;

import static com.ellavel.wifi.LoadingOverlay.INVALID_TICKET;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingOverlayTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LoadingOverlay overlay = new LoadingOverlay(activity);

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of the second child of the dialog's view as the message line, so a layout
     * that moves that child breaks every message assertion.
     */
    private static String shown() {
        return ((TextView) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void ticketsAreUniqueAndStaleEndsAreIgnored() {
        long a = overlay.begin("A"), b = overlay.begin("B");
        assertNotEquals(a, b);
        assertNotEquals(INVALID_TICKET, a);
        assertNotEquals(INVALID_TICKET, b);
        // Ending b twice, ending a made-up ticket and ending INVALID_TICKET must all be no-ops, so
        // a's open ticket keeps the dialog up and its "A" is shown.
        overlay.end(b);
        overlay.end(b);
        overlay.end(a + b + 1);
        overlay.end(INVALID_TICKET);
        idle(1000);
        assertTrue(dialog().isShowing());
        assertEquals("A", shown());
        overlay.end(a);
        idle(1000);
        assertFalse(dialog().isShowing());
    }

    @Test public void newestPendingMessageIsShownInOneDialog() {
        long a = overlay.begin("A"), b = overlay.begin("B"), c = overlay.begin("C");
        AlertDialog first = dialog();
        assertEquals("C", shown());
        // The newest open message wins: ending C falls back to B, and ending the older A leaves B.
        // An empty message shows the loading string and reuses the same dialog.
        overlay.end(c);
        assertEquals("B", shown());
        overlay.end(a);
        assertEquals("B", shown());
        overlay.begin("");
        assertSame(first, dialog());
        assertEquals(activity.getString(R.string.loading), shown());
    }

    @Test public void lastEndKeepsTheDialogFor300MsAfterItWasShown() {
        long t = overlay.begin("A");
        idle(100);
        // The dialog was shown at 0 and ended at 100, so it is held until 300: at 100 + 199 it
        // still shows, and one more ms hides it. Request B was already open for 300 ms, so its end
        // hides the dialog at once.
        overlay.end(t);
        idle(199);
        assertTrue(dialog().isShowing());
        idle(1);
        assertFalse(dialog().isShowing());
        long late = overlay.begin("B");
        idle(300);
        overlay.end(late);
        assertFalse(dialog().isShowing());
    }

    @Test public void beginDuringTheHoldKeepsTheSameDialog() {
        overlay.end(overlay.begin("A"));
        AlertDialog held = dialog();
        overlay.begin("B");
        idle(1000);
        assertSame(held, dialog());
        assertTrue(held.isShowing());
        assertEquals("B", shown());
    }

    @Test public void destroyDismissesAndRefusesLaterRequests() {
        overlay.begin("A");
        overlay.onDestroy();
        assertFalse(dialog().isShowing());
        assertEquals(INVALID_TICKET, overlay.begin("B"));
        assertFalse(dialog().isShowing());
    }
}
