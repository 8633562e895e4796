package com.ralretra.florence;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** Test helpers: the stand-in server in-process, and waiting for answers on the main looper. */
public final class TestServer {

    private TestServer() {
    }

    /** Serves stubs/data on a free port and points AppConfig's base URLs at it; stop() it after. */
    public static StandInServer start() throws IOException {
        // Port 0 lets the system pick a free port.
        StandInServer server = StandInServer.start(0, new File("stubs/data"));
        // Both base URLs point at this one server, and they stay pointed there after stop().
        AppConfig.weatherBaseUrl = server.getBaseUrl();
        AppConfig.geocodeBaseUrl = server.getBaseUrl();
        return server;
    }

    /** Idles the main looper (where Volley answers) until done is true, at most 10 s; returns done. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // Returns false when 10 s pass without done becoming true; callers check the result.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets worker threads post their answers before the next idle.
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
