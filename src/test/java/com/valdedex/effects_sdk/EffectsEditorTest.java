/*
 * Drives the photo effects editor end to end under Robolectric against a stub backend. Every test
 * goes through the launch helper on a flat grey 300x240 photo, builds the activity that launch
 * started, and then clicks through CropImage and EffectsChooserActivity. The tests read results
 * from the shared "source_bitmap" cache entry, the ManifestManager's current manifest, and the
 * listener fields result and canceled. Manifest and pack downloads arrive later, so the checks on
 * them go through Backend.await. setUp calls Backend.start and resetEffectsSdk, reports GL ES 2
 * and writes the photo the tests decode.
 */
package com.valdedex.effects_sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.valdedex.effects_sdk.playstoreutil.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsEditorTest {
    private Application app;
    private Bitmap photo;
    /**
     * The listener sets these from callbacks, so tests wait for them through Backend.await. JUnit
     * makes a new instance for each test, so they start out null and false.
     */
    private Bitmap result;
    private boolean canceled;
    private final R1PhotoEffectsSDK.PhotoEffectsListener listener = new R1PhotoEffectsSDK.PhotoEffectsListener() {
        public void onEffectsComplete(Bitmap b) { result = b; }
        public void onEffectsCanceled() { canceled = true; }
    };

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.resetEffectsSdk();
        app = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        // The high 16 bits of reqGlEsVersion hold the major version, so 0x20000 reports OpenGL ES
        // 2.0. Without it, enable returns false, as EffectsSdkTest checks.
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        // The photo is one 200-grey colour everywhere, so any pixel an applied item changes shows
        // up. Its 300x240 size gives the crop tests their expected sizes.
        Bitmap b = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 200, 200));
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop tests' numbers assume this decode keeps the photo at 300x240.
        photo = R1PhotoEffectsSDK.getManager().getScaledBitmap(file);
    }

    /**
     * Enables the SDK with the given crop mode, and the test fails here if enable returns false.
     * It then launches on the shared photo and returns the Intent the shadow application recorded
     * for the started activity. Calling it again enables again on the same manager.
     */
    private Intent launch(int cropMode, boolean crop) {
        assertTrue(R1PhotoEffectsSDK.getManager().enable(app, "token", null, cropMode));
        R1PhotoEffectsSDK.getManager().launchPhotoEffects(app, photo, crop, listener);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist. The raw
     * Class cast lets one generic helper serve both activities.
     */
    private static <T> T build(Class<T> c, Intent i) {
        return (T) Robolectric.buildActivity((Class) c, i).setup().get();
    }

    /**
     * Scans the children of tabSwitcher for the row whose tag is the Pack with this name. With no
     * such row, the AssertionError fails the test and names the pack.
     */
    private static LinearLayout packRow(EffectsChooserActivity chooser, String name) {
        LinearLayout packs = chooser.findViewById(R.id.tabSwitcher);
        for (int i = 0; i < packs.getChildCount(); i++)
            if (((Pack) packs.getChildAt(i).getTag()).name.equals(name))
                return (LinearLayout) packs.getChildAt(i);
        throw new AssertionError("no pack " + name);
    }

    /**
     * A row counts as showing items when its last child is an ImageView whose drawable has a
     * positive intrinsic width. The download tests compare this before and after the items arrive.
     */
    private static boolean showsItems(LinearLayout row) {
        return ((ImageView) row.getChildAt(row.getChildCount() - 1)).getDrawable().getIntrinsicWidth() > 0;
    }

    /** Launch with crop opens CropImage; a square mode's Next gives the chooser a square photo. */
    @Test
    public void cropExclusiveSquare() {
        Intent i = launch(R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_SQUARE, true);
        CropImage crop = build(CropImage.class, i);
        assertEquals(View.GONE, crop.findViewById(R.id.square).getVisibility());
        crop.findViewById(R.id.nextButton).performClick();
        // Next stores the cropped photo under source_bitmap. The square takes the shorter side of
        // 300x240, which gives 240x240.
        Bitmap source = BitmapLruCache.getInstance().getBitmap("source_bitmap");
        assertEquals(240, source.getWidth());
        assertEquals(240, source.getHeight());
        // Next then starts the chooser.
        assertEquals(EffectsChooserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Under CROP_MODE_ALL the user's button picks the crop; a second 2x3 tap turns it to 3x2. */
    @Test
    public void cropModeAllFollowsTheButtons() {
        CropImage crop = build(CropImage.class, launch(R1PhotoEffectsSDK.CROP_MODE_ALL, true));
        // The first tap picks 2x3 and the second turns it to 3x2. For the 300-wide photo that
        // gives 300 by 300*2/3 = 200.
        crop.findViewById(R.id.TwoThree).performClick();
        crop.findViewById(R.id.TwoThree).performClick();
        crop.findViewById(R.id.nextButton).performClick();
        Bitmap source = BitmapLruCache.getInstance().getBitmap("source_bitmap");
        assertEquals(300, source.getWidth());
        assertEquals(200, source.getHeight());
    }

    /** A free pack's item is drawn over the photo and Done hands the result to the listener. */
    @Test
    public void applyFreeItemAndDone() {
        EffectsChooserActivity chooser = build(EffectsChooserActivity.class, launch(R1PhotoEffectsSDK.CROP_MODE_ALL, false));
        // Waits for the manifest and the first item file of the first sticker pack, so the item
        // tapped below is on disk.
        assertTrue(Backend.await(() -> ManifestManager.getInstance().getManifest() != null
                && ManifestManager.getInstance().getManifest().allPacks.get("stickerpacks").get(0).getItemFile(0).exists()));
        LinearLayout tabs = chooser.findViewById(R.id.tabLayout);
        // With no custom tabs set, the chooser shows five tabs.
        assertEquals(5, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        // Taps child 2 of the Basic Stickers row, which the test treats as an item to apply.
        packRow(chooser, "Basic Stickers").getChildAt(2).performClick();
        chooser.findViewById(R.id.nextButton).performClick();
        assertTrue(Backend.await(() -> result != null));
        // The centre pixel of the 300x240 photo changes while the corner at (2,2) does not, so the
        // item covers only part of the photo.
        assertNotEquals(photo.getPixel(150, 120), result.getPixel(150, 120));
        assertEquals(photo.getPixel(2, 2), result.getPixel(2, 2));
    }

    /** Back in either screen cancels the edit. */
    @Test
    public void backCancels() {
        build(CropImage.class, launch(R1PhotoEffectsSDK.CROP_MODE_ALL, true)).findViewById(R.id.back_button).performClick();
        assertTrue(Backend.await(() -> canceled));
        // This reset makes the second check see only the chooser's cancel. The SDK stays enabled
        // from the first launch, and crop false goes straight to the chooser.
        canceled = false;
        R1PhotoEffectsSDK.getManager().launchPhotoEffects(app, photo, false, listener);
        build(EffectsChooserActivity.class, shadowOf(app).getNextStartedActivity()).onBackPressed();
        assertTrue(Backend.await(() -> canceled));
        // Neither cancel delivered a result.
        assertNull(result);
    }

    /** With setCustomTabs, just those tabs in that order; a paid pack shows its price, no items. */
    @Test
    public void customTabsAndPaidPack() {
        // Adds the party pack to the store as not owned at $1.99 before the launch, so the
        // manifest load can pick up its price.
        IabHelper.addToStore("stickers.party", "$1.99", false);
        R1PhotoEffectsSDK.getManager().setCustomTabs(new String[] {R1PhotoEffectsSDK.R1TAB_STICKERS, R1PhotoEffectsSDK.R1TAB_BORDERS});
        Intent i = launch(R1PhotoEffectsSDK.CROP_MODE_ALL, false);
        // Sticker entry 2 gets its price only once the store answers, so the chooser is built
        // after that.
        assertTrue(Backend.await(() -> ManifestManager.getInstance().getManifest() != null
                && ManifestManager.getInstance().getManifest().allPacks.get("stickerpacks").get(2).price != null));
        EffectsChooserActivity chooser = build(EffectsChooserActivity.class, i);
        LinearLayout tabs = chooser.findViewById(R.id.tabLayout);
        // Only the two custom tabs appear, in the order given, each tagged with its tab name.
        assertEquals(2, tabs.getChildCount());
        assertEquals(R1PhotoEffectsSDK.R1TAB_STICKERS, tabs.getChildAt(0).getTag());
        assertEquals(R1PhotoEffectsSDK.R1TAB_BORDERS, tabs.getChildAt(1).getTag());
        LinearLayout paid = packRow(chooser, "Party Stickers");
        // A paid row has just two children, and the price text sits at index 1.
        assertEquals(2, paid.getChildCount());
        assertEquals("$1.99", ((TextView) paid.getChildAt(1)).getText().toString());
    }

    /** A tap on the row of a free pack not on the device downloads it, and the next load keeps it; a paid one stays locked. */
    @Test
    public void freePackDownloadsOnTap() {
        EffectsChooserActivity chooser = build(EffectsChooserActivity.class, launch(R1PhotoEffectsSDK.CROP_MODE_ALL, false));
        assertTrue(Backend.await(() -> ManifestManager.getInstance().getManifest() != null));
        ((LinearLayout) chooser.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        // Shapes starts without items because it is not on the device.
        assertFalse(showsItems(packRow(chooser, "Shapes")));
        // Tapping the paid row must not download it; the manifest check at the end confirms this.
        packRow(chooser, "Party Stickers").performClick();
        packRow(chooser, "Shapes").performClick();
        assertTrue(Backend.await(() -> showsItems(packRow(chooser, "Shapes"))));
        R1EffectsManifest first = ManifestManager.getInstance().getManifest();
        // A second launch loads the manifest again. A new manifest object marks the reload as
        // done, and it must keep the download from the tap.
        R1PhotoEffectsSDK.getManager().launchPhotoEffects(app, photo, false, listener);
        assertTrue(Backend.await(() -> ManifestManager.getInstance().getManifest() != first));
        assertTrue(ManifestManager.getInstance().getManifest().allPacks.get("stickerpacks").get(1).assetsDownloaded);
        assertFalse(ManifestManager.getInstance().getManifest().allPacks.get("stickerpacks").get(2).downloaded);
    }

    /** A chooser open before the manifest arrives shows the packs, then the downloaded items, without a tap. */
    @Test
    public void chooserRefreshesAsPacksArrive() {
        R1PhotoEffectsSDK.getManager().setCustomTabs(new String[] {R1PhotoEffectsSDK.R1TAB_STICKERS});
        // Only the sticker tab is set, so the rows counted below are sticker packs. This enable
        // runs before the queue is stopped, and the launch helper enables again.
        assertTrue(R1PhotoEffectsSDK.getManager().enable(app, "token", null));
        R1Net.getInstance().getQueue().stop(); // a slow network: nothing arrives before the chooser is open
        EffectsChooserActivity chooser = build(EffectsChooserActivity.class, launch(R1PhotoEffectsSDK.CROP_MODE_ALL, false));
        LinearLayout packs = chooser.findViewById(R.id.tabSwitcher);
        // With the queue stopped, the chooser opens with no pack rows.
        assertEquals(0, packs.getChildCount());
        R1Net.getInstance().getQueue().start();
        // Once the queue restarts, the chooser must fill in by itself: three sticker pack rows,
        // then Basic Stickers' items, with no tap in between.
        assertTrue(Backend.await(() -> packs.getChildCount() == 3 && showsItems(packRow(chooser, "Basic Stickers"))));
    }

    /** Freeform: the rectangle dragged across the photo, mapped to the bitmap, is shown and handed on. */
    @Test
    public void freeformCropKeepsTheDraggedRectangle() {
        CropImage crop = build(CropImage.class, launch(R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_FREEFORM, true));
        ImageView view = crop.findViewById(R.id.photoDetail);
        // The two bitmap points (150,120) and (50,40) are mapped in place into view coordinates
        // through the image matrix, so the drag lands on those bitmap pixels whatever the view's
        // scaling.
        float[] p = {150, 120, 50, 40};
        view.getImageMatrix().mapPoints(p);
        // Down at the first point and up at the second spans 150-50 = 100 by 120-40 = 80 bitmap
        // pixels. The shown drawable is already 100 wide before Next is pressed.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[2], p[3], 0));
        assertEquals(100, view.getDrawable().getIntrinsicWidth());
        crop.findViewById(R.id.nextButton).performClick();
        Bitmap source = BitmapLruCache.getInstance().getBitmap("source_bitmap");
        assertEquals(100, source.getWidth());
        assertEquals(80, source.getHeight());
    }

    /** The caller's own photo, cached as it is, is not reused by a decode after a crop. */
    @Test
    public void callersPhotoIsNotReused() {
        String path = new File(app.getCacheDir(), "photo.png").getPath();
        // Decodes the photo by path before an exclusive square crop runs. A later decode of the
        // same path must return a new Bitmap, not the caller's instance.
        photo = R1PhotoEffectsSDK.getManager().getScaledBitmap(path);
        build(CropImage.class, launch(R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_SQUARE, true)).findViewById(R.id.nextButton).performClick();
        assertNotSame(photo, R1PhotoEffectsSDK.getManager().getScaledBitmap(path));
    }
}
