package com.zalvemex.mummymarket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.valdedex.effects_sdk.CropImage;
import com.zalvemex.mummymarket.demo.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Backend;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MummyMarketAppTest {
	private static final String PAGE = "file:///android_asset/www/index.html";
	private StubServer server;
	private Application app;
	private CordovaWebView appView;
	private CordovaBridge bridge;
	private String secret;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		server.clear();
		Backend.resetEffectsSdk();
		app = RuntimeEnvironment.getApplication();
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		appView = (CordovaWebView) get(CordovaActivity.class, "appView", main);
		appView.stopLoading();
		bridge = (CordovaBridge) get(SystemWebViewEngine.class, "bridge", appView.getEngine());
		secret = bridge.promptOnJsPrompt(PAGE, "", "gap_init:0");
	}

	private static Object get(Class<?> c, String name, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The page's cordova.exec through the bridge's prompt path; returns the answers given at once. */
	private String exec(String action, String callbackId) {
		return bridge.promptOnJsPrompt(PAGE, "[]",
				"gap:[" + secret + ",\"MummyMarketPlugin\",\"" + action + "\",\"" + callbackId + "\"]");
	}

	private String awaitAnswer() {
		StringBuilder sb = new StringBuilder();
		assertTrue(Backend.await(() -> sb.append(bridge.promptOnJsPrompt(PAGE, "", "gap_poll:" + secret)).length() > 0));
		return sb.toString();
	}

	private Activity next() throws Exception {
		Intent i = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup().get();
	}

	private CamTestActivity openCam(String callbackId) throws Exception {
		assertEquals("", exec("startSticker", callbackId));
		return (CamTestActivity) next();
	}

	/** Fires the camera screen's surfaceCreated callbacks, as a shown window does. */
	private static SurfaceView createSurface(CamTestActivity cam) {
		SurfaceView surface = cam.findViewById(R.id.surfaceView);
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		return surface;
	}

	private static Bitmap photo() {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		return b;
	}

	@Test
	public void launcherLoadsPageAndRegistersPlugin() throws Exception {
		assertTrue(appView.getPluginManager().getPlugin("MummyMarketPlugin") instanceof MummyMarketPlugin);
		assertEquals(PAGE, shadowOf((WebView) appView.getView()).getLastLoadedUrl());
		assertTrue(new String(app.getAssets().open("www/index.html").readAllBytes()).contains("<script src=\"cordova.js\">"));
		assertTrue(new String(app.getAssets().open("www/cordova.js").readAllBytes()).contains("deviceready"));
	}

	@Test
	public void startStickerOpensCamTestAndOtherActionsAreRefused() throws Exception {
		CamTestActivity cam = openCam("cb1");
		assertEquals("cb1", CamTestActivity.cordovaCallbackContext.getCallbackId());
		assertFalse(CamTestActivity.cordovaCallbackContext.isFinished());
		assertFalse(cam.isFinishing());
		assertTrue(exec("stopSticker", "cb2").contains("F07 cb2 "));
	}

	@Test
	public void pickedPhotoIsEditedSavedAndAnswered() throws Exception {
		CamTestActivity cam = openCam("cb1");
		cam.findViewById(R.id.btnCameraAlbum).performClick();
		Intent pick = shadowOf(cam).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File file = new File(app.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Activity crop = next();
		assertTrue(crop instanceof CropImage);
		crop.findViewById(R.id.nextButton).performClick();
		next().findViewById(R.id.nextButton).performClick();

		String answer = awaitAnswer();
		assertTrue(answer, answer.contains("S01 cb1 s"));
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(answer.substring(answer.indexOf("S01 cb1 s") + 9)));
		assertEquals(40, saved.getWidth());
		assertTrue(cam.isFinishing());
		assertTrue(Backend.await(() -> server.logEntries().stream()
				.anyMatch(e -> "flow_start".equals(e.get("event")) && "a1b2c3".equals(e.get("token")))));
	}

	@Test
	public void cameraPreviewRunsAndItsPictureOpensEditor() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		CamTestActivity cam = openCam("cb1");
		SurfaceView surface = createSurface(cam);
		Camera camera = (Camera) get(CamTestActivity.class, "camera", cam);
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(surface.getHolder(), shadowOf(camera).getPreviewDisplay());

		// Robolectric's camera hands the callback no bytes, so nothing opens; a device hands a JPEG.
		cam.findViewById(R.id.btnCameraCamera).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		cam.pictureCallback.onPictureTaken(jpeg.toByteArray(), camera);
		assertTrue(next() instanceof CropImage);
	}

	@Test
	public void cameraOpensOnlyOnceItsPermissionIsGranted() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		CamTestActivity cam = openCam("cb1");
		ShadowActivity.PermissionsRequest ask = shadowOf(cam).getLastRequestedPermission();
		assertTrue(Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.CAMERA));
		assertNull(get(CamTestActivity.class, "camera", cam));
		createSurface(cam);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		cam.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { 0, 0 });
		Camera camera = (Camera) get(CamTestActivity.class, "camera", cam);
		assertNotNull(camera);
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void backCanceledEditAndFailedSaveAnswerError() throws Exception {
		CamTestActivity cam = openCam("cb1");
		cam.findViewById(R.id.btnCameraBack).performClick();
		assertTrue(awaitAnswer().contains("F09 cb1 "));
		assertTrue(cam.isFinishing());

		cam = openCam("cb2");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		cam.pictureCallback.onPictureTaken(jpeg.toByteArray(), null);
		next().findViewById(R.id.back_button).performClick();
		assertTrue(awaitAnswer().contains("F09 cb2 "));
		assertTrue(cam.isFinishing());

		cam = openCam("cb3");
		File files = cam.getFilesDir();
		Files.walk(files.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		assertTrue(files.createNewFile());
		cam.onEffectsComplete(photo());
		assertTrue(awaitAnswer().contains("F09 cb3 s" + cam.getString(R.string.fileSaveProblem)));
	}

	@Test
	public void getUuidGivesAndroidId() {
		MummyMarketPlugin plugin = (MummyMarketPlugin) appView.getPluginManager().getPlugin("MummyMarketPlugin");
		assertEquals("a1b2c3", plugin.getUuid());
	}
}
