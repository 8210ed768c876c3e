package com.ellavel.wifi.stubs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellavel.wifi.MainActivity;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device that hosts the app: Robolectric runs the real MainActivity here. It
 * starts both stand-ins (app server and AC gateway), points the app's settings at them, opens
 * the launcher activity, prints what its screen shows and writes a picture of it to the file in
 * the system property wifi.screen. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        Path stubs = Paths.get(System.getProperty("wifi.stubs", "stubs"));
        AppServerStub server = AppServerStub.start(stubs.resolve("app-server-seed.json"), 0);
        AcGatewayStub gateway = AcGatewayStub.start(stubs, "aa:bb:cc:dd:ee:ff", null, 0);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("dola_app", Context.MODE_PRIVATE)
                    .edit().putString("api_base_url", server.baseUrl())
                    .putString("ac_auth_url", gateway.authUrl()).commit();
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Lets the update check started on resume come back.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("App server stand-in: " + server.baseUrl());
            System.out.println("AC gateway stand-in: " + gateway.authUrl());
            System.out.println("--- screen ---\n" + screenText(activity) + "--------------");
            View root = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            String file = System.getProperty("wifi.screen", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + file);
        } finally {
            server.stop();
            gateway.stop();
        }
    }

    /** The text of every shown TextView (buttons and inputs' hints included), one per line. */
    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            CharSequence shown = label.getText().length() > 0 ? label.getText() : label.getHint();
            if (shown != null && shown.length() > 0) text.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
