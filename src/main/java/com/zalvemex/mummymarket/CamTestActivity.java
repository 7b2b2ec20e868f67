/*
 * Camera screen for a Cordova flow. It shows a live preview, takes a photo or picks one from the
 * gallery, hands the bitmap to the photo effects editor, and saves the edited result as a JPEG in
 * app-private files. The outcome goes back through the static cordovaCallbackContext: the file
 * path on success, or an error message on back, cancel or save failure. Each answer finishes the
 * activity. The camera opens in onResume or after the permission answer and is released in
 * onPause, and the preview starts only once both the camera and the surface exist.
 */
package com.zalvemex.mummymarket;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.valdedex.effects_sdk.R1PhotoEffectsSDK;

import org.apache.cordova.CallbackContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CamTestActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener,
		R1PhotoEffectsSDK.PhotoEffectsListener {
	private static final String TAG = "CamTestActivity";
	private static final int PICK_IMAGE = 1;
	private static final int ASK_PERMISSIONS = 2;

	// Set by MummyMarketPlugin's startSticker; answered once when this activity finishes.
	public static CallbackContext cordovaCallbackContext;

	private Camera camera;
	// The preview's surface, from surfaceCreated until surfaceDestroyed.
	private SurfaceHolder surfaceHolder;

	// The camera hands the taken JPEG here.
	final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// The bitmap decoded from the JPEG bytes goes straight to the editor.
			launchEditor(BitmapFactory.decodeByteArray(data, 0, data.length));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		((SurfaceView) findViewById(R.id.surfaceView)).getHolder().addCallback(this);
		findViewById(R.id.btnCameraCamera).setOnClickListener(this);
		findViewById(R.id.btnCameraAlbum).setOnClickListener(this);
		findViewById(R.id.btnCameraBack).setOnClickListener(this);

		// The device's ANDROID_ID serves as the user token for the effects SDK.
		String userToken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		R1PhotoEffectsSDK.getManager().enable(getApplicationContext(), userToken, null);

		// Granted at run time from API 23: the camera, and the album's file path (getPath).
		if (!isGranted(Manifest.permission.CAMERA) || !isGranted(Manifest.permission.READ_EXTERNAL_STORAGE))
			requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE },
					ASK_PERMISSIONS);
	}

	private boolean isGranted(String permission) {
		// Before API 23, permissions are granted at install, so they count as held.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// This runs whether permission was granted or denied. openCamera checks again, so a denial
		// leaves the camera closed.
		if (requestCode == ASK_PERMISSIONS)
			openCamera();
	}

	// Only while the camera permission is held (the album works without it), and once: on a device
	// onResume follows the permission answer. A surface kept through a see-through pause gets the preview here.
	private void openCamera() {
		if (camera == null && isGranted(Manifest.permission.CAMERA)) {
			camera = Camera.open();
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Releasing the camera here frees it for other apps. Setting the field to null lets
			// openCamera open it again on resume.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The surface and the camera can become ready in either order, so both paths call
		// startPreview, and whichever is second actually starts it.
		surfaceHolder = holder;
		startPreview();
	}

	private void startPreview() {
		if (camera == null || surfaceHolder == null)
			return;
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Camera preview failed", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so startPreview never binds a destroyed surface.
		surfaceHolder = null;
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnCameraCamera) {
			// The camera is null without the permission, so the shutter button then does nothing.
			if (camera != null)
				camera.takePicture(null, null, pictureCallback);
		} else if (id == R.id.btnCameraAlbum) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, PICK_IMAGE);
		} else if (id == R.id.btnCameraBack) {
			answerError("Canceled");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled or empty pick is ignored, and the screen stays open.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		String path = getPath(data.getData());
		if (path != null)
			launchEditor(R1PhotoEffectsSDK.getManager().getScaledBitmap(new File(path)));
	}

	private String getPath(Uri uri) {
		// A file URI already carries the path. A content URI is resolved through the DATA column,
		// and a null cursor or no row gives null, which onActivityResult ignores.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}

	private void launchEditor(Bitmap photo) {
		// The activity itself is the listener, and it receives onEffectsComplete or
		// onEffectsCanceled.
		R1PhotoEffectsSDK.getManager().launchPhotoEffects(this, photo, true, this);
	}

	public void onEffectsComplete(Bitmap filteredBitmap) {
		// The millisecond timestamp gives each saved photo its own file name.
		File file = new File(getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// compress reports failure by returning false rather than throwing. Turning that into
			// an IOException sends both failures down the same error path at quality 90.
			if (!filteredBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
				throw new IOException("JPEG compression failed");
		} catch (IOException e) {
			Log.e(TAG, "Saving the photo failed", e);
			String message = getString(R.string.fileSaveProblem);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			answerError(message);
			return;
		}
		// The caller receives the absolute path of the saved JPEG.
		cordovaCallbackContext.success(file.getAbsolutePath());
		finish();
	}

	public void onEffectsCanceled() {
		answerError("Canceled");
	}

	private void answerError(String message) {
		// cordovaCallbackContext must be set before this activity starts, because every exit path
		// here calls it.
		cordovaCallbackContext.error(message);
		finish();
	}
}
