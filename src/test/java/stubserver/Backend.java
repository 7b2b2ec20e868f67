package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.valdedex.effects_sdk.playstoreutil.IabHelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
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

    /**
     * Forgets the effects SDK's singletons, LocalBroadcastManager's and the billing stand-in's
     * store, so that a test enables the SDK anew; the old queue's requests are cancelled, so none
     * is delivered into the next test.
     */
    public static void resetEffectsSdk() throws ReflectiveOperationException {
        Object net = field("com.valdedex.effects_sdk.R1Net", "sInstance").get(null);
        if (net != null) {
            RequestQueue queue = (RequestQueue) field("com.valdedex.effects_sdk.R1Net", "mRequestQueue").get(net);
            queue.cancelAll(request -> true);
            queue.stop();
        }
        for (String name : new String[] {"com.valdedex.effects_sdk.R1PhotoEffectsSDK", "com.valdedex.effects_sdk.R1Net",
                "com.valdedex.effects_sdk.ManifestManager", "com.valdedex.effects_sdk.BitmapLruCache",
                "android.support.v4.content.LocalBroadcastManager"}) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields())
                if (f.getType() == c && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        }
        ((Map<?, ?>) field(IabHelper.class.getName(), "prices").get(null)).clear();
        ((Collection<?>) field(IabHelper.class.getName(), "owned").get(null)).clear();
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
