package com.pelvalin.taxi.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import dispatch.DispatchServer;

/**
 * Starts the stand-in dispatch server from stubs/server/data.json on a free port and points the
 * app's preferences at it.
 */
public class StandInServer extends ExternalResource {

    public DispatchServer server;

    @Override
    protected void before() throws Throwable {
        server = DispatchServer.start(0, new File("stubs/server/data.json"));
        Application.getInstance().getPreferences().setServerHost("localhost");
        Application.getInstance().getPreferences().setServerPort(server.getPort());
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /**
     * Runs the main looper until the condition holds; the app's HTTP calls finish on background
     * threads and post their answers to it.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
