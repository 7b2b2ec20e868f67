/*
 * Tests the SDK's enable, launch, pack loading, bitmap scaling and custom tab calls under
 * Robolectric against a stub server whose request log the tests read. setUp starts the server,
 * clears its log and resets the SDK before each test. Tests that need an enabled SDK call
 * enableWithGlEs2 first. They then wait through Backend.await for log entries or for pack state in
 * the ManifestManager's manifest, which the entry and pack helpers look up.
 */
package com.valdedex.effects_sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.valdedex.effects_sdk.playstoreutil.IabHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Backend;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsSdkTest {
    private StubServer server;
    private Application app;
    private R1PhotoEffectsSDK sdk;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        server.clear();
        app = RuntimeEnvironment.getApplication();
        Backend.resetEffectsSdk();
        sdk = R1PhotoEffectsSDK.getManager();
    }

    @Test
    public void enableSendsDeviceParamsAndFetchesOffers() {
        // Fixes ANDROID_ID so the device_id that gets sent can be checked below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertTrue(enableWithGlEs2());
        // Waits for both the check_supported log entry and the two track ids, since both arrive
        // after enable returns.
        assertTrue(Backend.await(() -> entry("check_supported") != null && sdk.getTrackIds().size() == 2));
        Map<String, String> e = entry("check_supported");
        assertEquals(app.getPackageName(), e.get("package"));
        assertEquals("u1", e.get("token"));
        assertEquals(Locale.getDefault().toString(), e.get("locale"));
        assertEquals(String.valueOf(app.getResources().getDisplayMetrics().density), e.get("density"));
        assertEquals("a1b2", e.get("device_id"));
        assertEquals(Arrays.asList("track-1", "track-2"), sdk.getTrackIds());
    }

    @Test
    public void enableFailsWithoutContextOrGlEs2() {
        // A null context fails. So does the app here, because this test never reports a GL ES
        // configuration through enableWithGlEs2.
        assertFalse(sdk.enable(null, "u1", "key"));
        assertFalse(sdk.enable(app, "u1", "key"));
        // After the failed enable, a launch shows the not-supported toast and starts no activity.
        // The null listener is accepted.
        sdk.launchPhotoEffects(app, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), false, null);
        assertEquals(app.getString(R.string.error_device_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchSendsFlowStartAndLoadsPacks() throws Exception {
        enableWithGlEs2();
        // The photo is 1500x1000 with crop first. flow_start reports the original size, while the
        // cached source is scaled to 1024 wide.
        sdk.launchPhotoEffects(app, Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888), true, null);
        assertTrue(Backend.await(() -> entry("flow_start") != null && autoPacksDownloaded()));
        Map<String, String> e = entry("flow_start");
        assertEquals(Arrays.asList("1500", "1000", "true"), Arrays.asList(e.get("img_width"), e.get("img_height"), e.get("crop_first")));
        assertEquals(1024, BitmapLruCache.getInstance().getBitmap("source_bitmap").getWidth());
        assertEquals(CropImage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The free pack downloads without a tap, and its item 1 must match the stub server's
        // blue-square.png byte for byte.
        Pack basic = pack("Basic Stickers");
        assertTrue(basic.downloaded);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/assets/blue-square.png").toPath()),
                Files.readAllBytes(basic.getItemFile(1).toPath()));
        // No store entry was added, so the paid pack has neither a purchase nor a price.
        Pack party = pack("Party Stickers");
        assertTrue(party.paid);
        assertFalse(party.downloaded);
        assertNull(party.purchase);
        assertNull(party.price);
    }

    @Test
    public void secondLoadKeepsLocalStateAndGetsOwnedPurchase() throws Exception {
        enableWithGlEs2();
        ManifestManager manager = ManifestManager.getInstance();
        // A first load by hand, waited on until the packs that download by themselves have their
        // assets.
        manager.loadAvailablePacks();
        assertTrue(Backend.await(this::autoPacksDownloaded));
        R1EffectsManifest first = manager.getManifest();

        // The kept state as a download by hand of the free pack "Shapes" leaves it.
        File kept = new File(app.getFilesDir(), ManifestManager.KEPT_FILE);
        // Reads the kept-state JSON, keyed by tab name, and marks Shapes downloaded in the sticker
        // array.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(kept.toPath()), UTF_8));
        JSONArray stickers = json.getJSONArray(R1PhotoEffectsSDK.R1TAB_STICKERS);
        for (int i = 0; i < stickers.length(); i++) {
            if (stickers.getJSONObject(i).getString("name").equals("Shapes"))
                stickers.getJSONObject(i).put("downloaded", true);
        }
        Files.write(kept.toPath(), json.toString().getBytes(UTF_8));
        // For the second load, the party pack is owned in the store at $0.99.
        IabHelper.addToStore("stickers.party", "$0.99", true);

        manager.loadAvailablePacks();
        // The reload replaces the manifest object. The checks then show local state kept from the
        // file and purchase data taken from the store.
        assertTrue(Backend.await(() -> manager.getManifest() != first));
        assertTrue(pack("Shapes").downloaded);
        assertTrue(pack("Basic Stickers").assetsDownloaded);
        assertTrue(pack("Basic Stickers").downloaded);
        assertEquals("$0.99", pack("Party Stickers").price);
        assertNotNull(pack("Party Stickers").purchase);
    }

    @Test
    public void scaledBitmapsKeepSidesWithin1024AndMissingFilesGiveNull() throws Exception {
        for (int side : new int[] {1400, 3000}) {
            File file = new File(app.getFilesDir(), side + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // Each photo is side by side*2/3, so 1400x933 and 3000x2000.
                Bitmap.createBitmap(side, side * 2 / 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The expected widths match halving until the width fits within 1024: 1400 -> 700, and
            // 3000 -> 1500 -> 750. Both the File and the path overloads are checked.
            int expected = side == 1400 ? 700 : 750;
            assertEquals(expected, sdk.getScaledBitmap(file).getWidth());
            assertEquals(expected, sdk.getScaledBitmap(file.getPath()).getWidth());
        }
        // A missing file gives null.
        assertNull(sdk.getScaledBitmap(new File(app.getFilesDir(), "missing.png")));
    }

    @Test
    public void setCustomTabsRefusesWrongTabs() {
        String[] valid = {R1PhotoEffectsSDK.R1TAB_TEXT, R1PhotoEffectsSDK.R1TAB_DRAW};
        // The refused sets are: empty, six entries, an unknown tab name, and a duplicate.
        String[][] wrong = {{}, {"a", "b", "c", "d", "e", "f"}, {R1PhotoEffectsSDK.R1TAB_TEXT, "gifpacks"},
            {R1PhotoEffectsSDK.R1TAB_TEXT, R1PhotoEffectsSDK.R1TAB_TEXT}};
        for (String[] tabs : wrong) {
            // Each case starts from a valid set, so a refusal shows in the flag and in the earlier
            // array being kept as the same instance.
            sdk.setCustomTabs(valid);
            assertTrue(sdk.hasValidCustomTabs);
            sdk.setCustomTabs(tabs);
            assertFalse(sdk.hasValidCustomTabs);
            assertSame(valid, sdk.getCustomTabs());
        }
    }

    /**
     * Reports OpenGL ES 2.0 (major version in the high 16 bits of 0x20000), then enables with
     * token "u1" and key "key". The check_supported token is compared with "u1".
     */
    private boolean enableWithGlEs2() {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        return sdk.enable(app, "u1", "key");
    }

    /**
     * True once Basic Stickers and Frames both have their assets downloaded.
     */
    private boolean autoPacksDownloaded() {
        return pack("Basic Stickers") != null && pack("Basic Stickers").assetsDownloaded && pack("Frames").assetsDownloaded;
    }

    /**
     * Returns the first server log entry whose event field matches, or null while none has
     * arrived. Awaited lambdas call it over and over.
     */
    private Map<String, String> entry(String event) {
        for (Map<String, String> e : server.logEntries()) {
            if (event.equals(e.get("event")))
                return e;
        }
        return null;
    }

    /**
     * Looks up a pack by name across every tab's list in the current manifest. Returns null when
     * no manifest is loaded yet or no pack has that name.
     */
    private static Pack pack(String name) {
        R1EffectsManifest manifest = ManifestManager.getInstance().getManifest();
        if (manifest != null) {
            for (List<Pack> packs : manifest.allPacks.values()) {
                for (Pack p : packs) {
                    if (p.name.equals(name))
                        return p;
                }
            }
        }
        return null;
    }
}
