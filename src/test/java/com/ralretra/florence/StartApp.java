/*
 * Order matters: the server and the device state are set up before MainActivity is built, so its
 * first requests and location reads find them; services run while the activity lives, and the
 * screen, the saved place and the pixels are read only after the services go quiet. NATIVE
 * graphics mode lets draw produce real pixels for the PNG.
 */
package com.ralretra.florence;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

/**
 * The start command (README): launches MainActivity with the stand-in server on stubs/data and a
 * device fix in New York, runs the services the app starts as the device would, prints the texts
 * on the screen and writes target/main-screen.png. The normal test run leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = TestServer.start();
        try {
            // Granted up front, so the app behaves as if the user had already allowed location.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.7128);
            fix.setLongitude(-74.0060);
            // Stamped with the current time rather than left at zero.
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

            try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
                // At most 15 seconds for the chain of started services and their answers.
                runStartedServices(app, 15);
                View root = c.get().getWindow().getDecorView();
                System.out.println("== Florence Weather: texts on the main screen");
                for (String text : texts(root, new ArrayList<String>())) {
                    System.out.println(text);
                }
                // The place the app saved under KEY_OBJECT_ADDRESS; it is null, printed as none,
                // if detection never finished.
                Address here = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, app);
                System.out.println("== detected place: " + (here == null ? "none" : here.getFormatted_address()));
                File png = new File("target/main-screen.png");
                // Sized to the window that setup() laid out; draw renders the whole decor view
                // into the bitmap.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(png)) {
                    // Quality 100 has no effect for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== screenshot: " + png.getAbsolutePath());
            }
        } finally {
            server.stop();
        }
    }

    /** Runs each service the app asks the device to start, until none is asked for 2 seconds. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Application app, int seconds) throws Exception {
        // The loop stops at the deadline or once 2 seconds pass with no new start request; each
        // started service resets the quiet clock, so a start at 3 s keeps it going until at least
        // 5 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        long quietSince = System.nanoTime();
        while (System.nanoTime() < deadline
                && System.nanoTime() - quietSince < TimeUnit.SECONDS.toNanos(2)) {
            // Idling first runs queued main-thread work, such as network answers, which may ask
            // for further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // A short pause lets background threads progress before the next poll.
                Thread.sleep(10);
                continue;
            }
            System.out.println("== started: " + intent.getComponent().getShortClassName());
            // The intent must name an explicit component, since the service class is loaded from
            // that name.
            Class<? extends Service> service =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A fresh service instance per request, created and given one start command with start
            // id 1; it is never destroyed here.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            quietSince = System.nanoTime();
        }
    }

    /**
     * Collects non-empty texts depth first in view-tree order; a view that is not VISIBLE is
     * skipped with all its children, and buttons count because they are TextViews.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
