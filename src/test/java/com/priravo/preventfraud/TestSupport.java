/*
 * Shared helpers for the Robolectric tests: one server per test JVM, started lazily and reused by
 * every test class, and a polling wait that moves the main looper's clock while real network
 * threads run. startServer must have run before captcha or answerNext, since both read the static
 * server field, which stays null until then.
 */
package com.priravo.preventfraud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priravo.preventfraud.api.ServerApi;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fraudserver.FraudServer;

/**
 * Starts the stand-in server from stubs/ on the loopback address that the surefire setting gives
 * ServerApi, and waits for the answers that xUtils delivers on the main looper.
 */
public final class TestSupport {
    /**
     * Static, so one server lives for the whole test run, and its state, such as captchas and
     * stored reports, carries across tests and classes.
     */
    private static FraudServer server;

    /**
     * Synchronized and null-checked, so calls from many tests start the server only once. The port
     * is taken from ServerApi.SERVER_URL, and an IOException from start becomes an unchecked
     * IllegalStateException.
     */
    public static synchronized void startServer() {
        if (server == null) {
            try {
                server = FraudServer.start(URI.create(ServerApi.SERVER_URL).getPort(), new File("stubs/server-data.txt"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The captcha the server last drew for this imei, as a user reads it off the image. */
    public static String captcha(String imei) {
        return server.captchaOf(imei);
    }

    /** The server answers the next request to path with this status and body instead. */
    public static void answerNext(String path, int status, String body) {
        server.answerNext(path, status, body);
    }

    /**
     * Polls for up to about 10 s of wall time. Each failed pass advances the main looper's clock
     * by 100 ms, running whatever is due, then sleeps 20 ms of real time so background threads can
     * answer. A condition that is already true returns without idling. A task posted 8 s ahead is
     * reached after about 80 passes.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
