package com.valdedex.effects_sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * The effects editor: the photo, one tab per pack type and the packs of the tab shown. Items of
 * free or purchased packs are drawn over the photo; Done hands the result to the SDK's receiver.
 */
public class EffectsChooserActivity extends Activity {

    /**
     * Sent when the edited bitmap is in BitmapLruCache under "effected_bitmap".
     */
    public static final String BITMAP_READY_BROADCAST = "bitmapready";

    private Bitmap mPhoto;

    private ImageView mPhotoView;

    private LinearLayout mPacksView;

    private String mTab;

    /** Rebuilds the tab shown when the manifest loads or a pack's assets are written. */
    private final BroadcastReceiver mPacksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTab(mTab);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effectschooser);

        mPhoto = BitmapLruCache.getInstance().getBitmap("source_bitmap").copy(Bitmap.Config.ARGB_8888, true);
        mPhotoView = findViewById(R.id.photoDetail);
        mPhotoView.setImageBitmap(mPhoto);
        mPacksView = findViewById(R.id.tabSwitcher);

        R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
        String[] tabs = sdk.hasValidCustomTabs ? sdk.getCustomTabs() : Pack.ALL_PACK_TYPES;
        LinearLayout tabLayout = findViewById(R.id.tabLayout);
        for (String type : tabs) {
            Button tab = new Button(this);
            tab.setText(tabTitle(type));
            tab.setTag(type);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab((String) v.getTag());
                }
            });
            tabLayout.addView(tab);
        }
        mTab = tabs[0];

        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapLruCache.getInstance().putBitmap("effected_bitmap", mPhoto);
                LocalBroadcastManager.getInstance(EffectsChooserActivity.this).sendBroadcast(new Intent(BITMAP_READY_BROADCAST));
                finish();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manifest loads in the background, so the list is built from it each time it shows.
        showTab(mTab);
        LocalBroadcastManager.getInstance(this).registerReceiver(mPacksReceiver, new IntentFilter(ManifestManager.PACKS_UPDATED_BROADCAST));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPacksReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(R1PhotoEffectsSDK.BITMAP_EDIT_CANCELED));
        finish();
    }

    private static int tabTitle(String type) {
        switch (type) {
            case R1PhotoEffectsSDK.R1TAB_STICKERS:
                return R.string.stickers_effects;
            case R1PhotoEffectsSDK.R1TAB_TEXT:
                return R.string.text_effects;
            case R1PhotoEffectsSDK.R1TAB_BORDERS:
                return R.string.borders_effects;
            case R1PhotoEffectsSDK.R1TAB_DRAW:
                return R.string.draw_effects;
            default:
                return R.string.filters_effects;
        }
    }

    /**
     * One row a pack, tagged with its Pack: the name, then "free" and the items of a free pack,
     * the items of a purchased one, or the price of a paid one not bought. While a free or purchased
     * pack's assets are not on the device, a tap on its row downloads them.
     */
    private void showTab(String type) {
        mTab = type;
        mPacksView.removeAllViews();
        R1EffectsManifest manifest = ManifestManager.getInstance().getManifest();
        List<Pack> packs = (manifest == null) ? null : manifest.allPacks.get(type);
        if (packs == null)
            return;
        for (Pack pack : packs) {
            LinearLayout row = new LinearLayout(this);
            row.setTag(pack);
            TextView name = new TextView(this);
            name.setText(pack.name);
            row.addView(name);
            if (pack.paid && pack.purchase == null) {
                TextView price = new TextView(this);
                price.setText(pack.price);
                row.addView(price);
            } else {
                if (!pack.paid) {
                    TextView free = new TextView(this);
                    free.setText(R.string.free);
                    row.addView(free);
                }
                if (!pack.assetsDownloaded) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ManifestManager.getInstance().downloadAssets((Pack) v.getTag());
                        }
                    });
                }
                for (int i = 0; i < pack.items.size(); i++) {
                    final File file = pack.getItemFile(i);
                    ImageView item = new ImageView(this);
                    item.setImageBitmap(decode(file));
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyItem(file);
                        }
                    });
                    row.addView(item);
                }
            }
            mPacksView.addView(row);
        }
    }

    /**
     * Every pack type is drawn the same way: the item's image stretched over the whole photo.
     */
    private void applyItem(File file) {
        Bitmap item = decode(file);
        if (item == null)
            return;
        Canvas canvas = new Canvas(mPhoto);
        canvas.drawBitmap(item, null, new Rect(0, 0, mPhoto.getWidth(), mPhoto.getHeight()), null);
        mPhotoView.setImageBitmap(mPhoto);
    }

    /**
     * The item's downloaded image, or null while it is not there.
     */
    private static Bitmap decode(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
