package com.valdedex.effects_sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * First editor screen when launchPhotoEffects is asked to crop. Crops the source bitmap to the
 * crop mode given to enable(), or under CROP_MODE_ALL to the one the user picks, and hands it to
 * EffectsChooserActivity as the new source. Under freeform the user drags across the photo.
 */
public class CropImage extends Activity {

    private static final int[] CROP_BUTTONS = {R.id.normal, R.id.square, R.id.custom, R.id.TwoThree,
        R.id.ThreeFive};

    private Bitmap mSource;

    private int mCropMode;

    private ImageView mPhoto;

    /** Under freeform, the part of mSource that the user dragged across; null keeps it whole. */
    private Rect mFreeform;

    private Point mDragStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);

        mSource = BitmapLruCache.getInstance().getBitmap("source_bitmap");
        mCropMode = R1PhotoEffectsSDK.getManager().getCropMode();
        mPhoto = findViewById(R.id.photoDetail);

        // The crop buttons are offered only when enable() left the choice to the user.
        for (int id : CROP_BUTTONS) {
            View button = findViewById(id);
            if (mCropMode == R1PhotoEffectsSDK.CROP_MODE_ALL) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickCropMode(v.getId());
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }
        }

        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapLruCache.getInstance().putBitmap("source_bitmap", crop(mSource, mCropMode));
                startActivity(new Intent(CropImage.this, EffectsChooserActivity.class));
                finish();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        mPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mCropMode != R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_FREEFORM)
                    return false;
                // From the view to the bitmap shown, which is the part of mSource cropped so far.
                float[] point = {event.getX(), event.getY()};
                Matrix toBitmap = new Matrix();
                mPhoto.getImageMatrix().invert(toBitmap);
                toBitmap.mapPoints(point);
                Rect shown = (mFreeform == null) ? new Rect(0, 0, mSource.getWidth(), mSource.getHeight()) : mFreeform;
                Point at = new Point(shown.left + Math.max(0, Math.min(shown.width(), Math.round(point[0]))),
                    shown.top + Math.max(0, Math.min(shown.height(), Math.round(point[1]))));
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDragStart = at;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Rect dragged = new Rect(mDragStart.x, mDragStart.y, at.x, at.y);
                    dragged.sort();
                    if (!dragged.isEmpty()) {
                        mFreeform = dragged;
                        mPhoto.setImageBitmap(crop(mSource, mCropMode));
                    }
                }
                return true;
            }
        });

        mPhoto.setImageBitmap(crop(mSource, mCropMode));
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(R1PhotoEffectsSDK.BITMAP_EDIT_CANCELED));
        finish();
    }

    /**
     * A second tap on the 2x3 or 3x5 button turns the crop sideways (3x2, 5x3).
     */
    private void pickCropMode(int buttonId) {
        Button twoThree = findViewById(R.id.TwoThree);
        Button threeFive = findViewById(R.id.ThreeFive);
        if (buttonId == R.id.square) {
            mCropMode = R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_SQUARE;
        } else if (buttonId == R.id.custom) {
            mCropMode = R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_FREEFORM;
            mFreeform = null;
        } else if (buttonId == R.id.TwoThree) {
            mCropMode = (mCropMode == R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_2X3)
                ? R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_3X2 : R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_2X3;
        } else if (buttonId == R.id.ThreeFive) {
            mCropMode = (mCropMode == R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_3X5)
                ? R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_5X3 : R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_3X5;
        } else {
            mCropMode = R1PhotoEffectsSDK.CROP_MODE_ALL;
        }
        twoThree.setText(mCropMode == R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_3X2 ? R.string.threeTwo : R.string.twoThree);
        threeFive.setText(mCropMode == R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_5X3 ? R.string.fiveThree : R.string.ThreeFive);
        mPhoto.setImageBitmap(crop(mSource, mCropMode));
    }

    /**
     * The largest centred part of the bitmap with the aspect (width x height) of the crop mode, or
     * under freeform the part the user dragged across. Normal keeps the whole bitmap.
     */
    private Bitmap crop(Bitmap source, int cropMode) {
        int aspectWidth;
        int aspectHeight;
        switch (cropMode) {
            case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_SQUARE:
                aspectWidth = 1;
                aspectHeight = 1;
                break;
            case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_2X3:
                aspectWidth = 2;
                aspectHeight = 3;
                break;
            case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_3X2:
                aspectWidth = 3;
                aspectHeight = 2;
                break;
            case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_5X3:
                aspectWidth = 5;
                aspectHeight = 3;
                break;
            case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_3X5:
                aspectWidth = 3;
                aspectHeight = 5;
                break;
            case R1PhotoEffectsSDK.CROP_MODE_EXCLUSIVE_FREEFORM:
                if (mFreeform == null)
                    return source;
                return Bitmap.createBitmap(source, mFreeform.left, mFreeform.top, mFreeform.width(), mFreeform.height());
            default:
                return source;
        }
        int width = source.getWidth();
        int height = width * aspectHeight / aspectWidth;
        if (height > source.getHeight()) {
            height = source.getHeight();
            width = height * aspectWidth / aspectHeight;
        }
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
            (source.getHeight() - height) / 2, width, height);
    }
}
