package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

/** Test helper: starts the stand-in server once and points the code's address settings at it. */
public class Backend {
    private static StubServer server;

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Set on every call: another class loader's server may have taken them over meanwhile.
        System.setProperty("effects.backend.url", server.baseUrl());
        System.setProperty("effects.offers.url", server.baseUrl());
        System.setProperty("push.api.url", server.baseUrl());
        return server;
    }

    /** Idles the main looper until the condition holds, for up to 10 s; returns whether it held. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
