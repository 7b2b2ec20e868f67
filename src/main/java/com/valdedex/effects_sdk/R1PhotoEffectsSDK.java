package com.valdedex.effects_sdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton entry point. enable() must succeed before launchPhotoEffects opens the
 * editor.
 */
public class R1PhotoEffectsSDK {

    private static R1PhotoEffectsSDK sInstance;
    /** This is the token associated with the API caller.
     * It's specified when calling enable().
     */
    private  String mAppToken;

    /**
     * Static cache for isDebugBuild. Once computed it stays set for the life of the process.
     */
    protected static Boolean _isDebugBuildCache = null;

    protected boolean hasValidCustomTabs = false;

    private static final int DEBUG_SIGNATURE_HASH = 105379097;
    /**
     * A unique identifier for pack types.
     */
    public static final String R1TAB_EFFECTS = "filterpacks";
    public static final String R1TAB_STICKERS = "stickerpacks";
    public static final String R1TAB_TEXT = "textpacks";
    public static final String R1TAB_BORDERS = "borderpacks";
    public static final String R1TAB_DRAW = "drawpacks";


    /**
     * Set only by a successful enable().
     */
    private volatile boolean mInit;

    private String mBillingLicenseKey;

    private LayoutInflater inflater;

    private PhotoEffectsListener mCallback; //This is callback passed by user

    private boolean isOfferEnabled;

    /**
     * Replaced on each enable() attempt and filled by R1Net.checkPackOffers.
     */
    private ArrayList<String> trackIds;

    private String[] customTabs;

    private int mCropMode;

    private boolean deviceNotSupported;

    private boolean isSdkLive;

    static R1Logger logger = new R1Logger("R1PhotoEffectsSDK");

    protected static final String EXTRA_ENTRY_ACTIVITY = "entryactivity";

    protected static final String BITMAP_EDIT_CANCELED = "bitmapeditcanceled";

    private volatile boolean interstitialEnabled;

    public static final int CROP_MODE_ALL = 0;

    public static final int CROP_MODE_EXCLUSIVE_FREEFORM = 1000;

    public static final int CROP_MODE_EXCLUSIVE_SQUARE = 2000;

    public static final int CROP_MODE_EXCLUSIVE_2X3 = 3000;

    public static final int CROP_MODE_EXCLUSIVE_3X2 = 4000;

    public static final int CROP_MODE_EXCLUSIVE_5X3 = 5000;

    public static final int CROP_MODE_EXCLUSIVE_3X5 = 6000;

    //Required Permissions
    protected static final String[] REQUIRED_PERMISSIONS = {"android.permission.ACCESS_WIFI_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE", "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"};


    protected Context applicationContext;

    private R1PhotoEffectsSDK() {
    }

    /**
     * Static method to get a manager object.
     *
     * @return The instance of PhotoEffectsManager
     */
    public static synchronized R1PhotoEffectsSDK getManager() {
        if (sInstance == null)
            sInstance = new R1PhotoEffectsSDK();
        return sInstance;
    }

    protected String getAppToken() {
        return mAppToken;
    }

    protected int getCropMode() {
        return mCropMode;
    }

    protected String getBillingLicenseKey() {
        return mBillingLicenseKey;
    }

    /**
     * Helper method that runs the given Runnable on the main thread.
     * @param run The runnable to be run
     */
    protected void runOnMainThread(Runnable run) {
        // Needs applicationContext, so it works only after enable() has stored a context.
        Handler h = new Handler(applicationContext.getMainLooper());
        h.post(run);
    }

    /**
     * Enables the SDK. This has to be called before launching the photo editor.
     *
     * @param context The application context
     * @param appToken Your user's identifier token
     * @param billingLicenseKey Your billing license key
     * @return true if the enable() succeeds and false if it fails
     */
    public boolean enable(Context context, String appToken, String billingLicenseKey) {
        return enable(context, appToken, billingLicenseKey, CROP_MODE_ALL);
    }

    /**
     * Enables the SDK. This has to be called before launching the photo editor.
     *
     * @param context The application context. You will get this from your application's Activity
     * @param appToken Token that the identifying the user of your application
     * @param billingLicenseKey Your Billing License Key
     * @param cropMode Specify cropping mode
     * @return true if the enable() succeeds and false if it fails
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public boolean enable(Context context, String appToken, String billingLicenseKey, int cropMode) {
        // Only the first successful call takes effect. Later arguments are ignored and true is
        // returned.
        if (mInit) {
            logger.warn("enable() called more than once.");
            return mInit;
        }

        // Stored before the checks because isDeviceSupported, and the R1Net singleton it creates,
        // read applicationContext from this manager.
        applicationContext = context;
        mAppToken = appToken;
        mBillingLicenseKey = billingLicenseKey;
        mCropMode = cropMode;

        trackIds = new ArrayList<String>();


        // A null context returns false and leaves mInit unset, so enable() can be called again.
        if (applicationContext == null) {
            logger.error("Seems like the context that is passed is null");
            return false;
        } else if(!isDeviceSupported()) {
            logger.error("Device is not supported.");
            // Clears the stored settings. mInit stays false, so a later enable() repeats the
            // check. launchPhotoEffects shows a toast while this flag is set.
            mAppToken = null;
            mBillingLicenseKey = null;
            mCropMode = CROP_MODE_ALL;
            deviceNotSupported = true;
            return false;
        } else {
            mInit = true;
        }

        NetworkManager.getInstance().setContext(applicationContext);

        PackageManager pm = applicationContext.getPackageManager();

        String installerStore = pm.getInstallerPackageName(applicationContext.getPackageName());
        logger.info("Package manager is "+installerStore);
        // isSdkLive is true only when the installer package is com.android.vending.
        if (installerStore != null && installerStore.equals("com.android.vending"))
            isSdkLive = true;
        logger.info("SDK Live " +isSDKLive());

        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(applicationContext);

        //Register a receiver for the finished bitmap
        IntentFilter readyFilter = new IntentFilter(EffectsChooserActivity.BITMAP_READY_BROADCAST);
        // The edited bitmap is not carried in the intent. It is read from BitmapLruCache under
        // "effected_bitmap", and if it is absent the callback is not called.
        lm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (R1PhotoEffectsSDK.this.mCallback != null) {
                    Bitmap photobitmap = BitmapLruCache.getInstance().getBitmap("effected_bitmap");
                    if(photobitmap != null) {
                        R1PhotoEffectsSDK.this.mCallback.onEffectsComplete(photobitmap);
                        BitmapLruCache.getInstance().clearCache();
                        System.gc();
                    }
                } else {
                    logger.error("Filter complete without a callback. You can't get the data.  See R1SDK documentation for details");
                }

            }
        }, readyFilter);

        //Register a receiver for canceled edits
        IntentFilter canceledFilter = new IntentFilter(BITMAP_EDIT_CANCELED);
        // Cancel events are dropped silently when no callback is set.
        lm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (R1PhotoEffectsSDK.this.mCallback != null) {
                    R1PhotoEffectsSDK.this.mCallback.onEffectsCanceled();
                    BitmapLruCache.getInstance().clearCache();
                    System.gc();
                }
            }
        }, canceledFilter);

        // Runs only after mInit is set, and its request uses the app token stored above.
        R1Net.getInstance().checkPackOffers();

        return mInit;
    }

    public ArrayList<String> getTrackIds() {
        return trackIds;
    }

    /**
     * Enable In-app offers
     *
     * @param enable
     */
    public void enableOffers(boolean enable) {
        this.isOfferEnabled = enable;
    }

    protected boolean isOfferEnabled() {
        return this.isOfferEnabled;
    }

    /**
     * Use this method to specify custom tabs that are displayed in the effects chooser.
     * If not specified the SDK will display all the tabs
     * If specify a invalid tab or tab array lengths greater than 5 then the default tabs are displayed
     *
     * @param customTabs
     */
    public void setCustomTabs (String[] customTabs) {

        // Valid input is 1 to 5 tabs, each one of the five R1TAB constants, with no repeats. Any
        // violation clears hasValidCustomTabs but keeps the previously stored array. customTabs
        // must not be null.
        if (customTabs.length == 0 || customTabs.length > 5) {
            this.hasValidCustomTabs = false;
            return;
        }

        List<String> addedTabs = new ArrayList<String>();
        for(int i=0; i < customTabs.length; i++ ) {
            // Validating the tabs
            if(addedTabs.contains(customTabs[i]) || (!customTabs[i].equals(R1TAB_BORDERS) && !customTabs[i].equals(R1TAB_DRAW) && !customTabs[i].equals(R1TAB_TEXT) && !customTabs[i].equals(R1TAB_STICKERS)
                                    && !customTabs[i].equals(R1TAB_EFFECTS))) {
                //Duplicate tab or Invalid tab
                //display warning error and use default
                logger.error("Invalid Custom Tabs specified. Please check the R1SDK documentation");
                this.hasValidCustomTabs = false;
                return;
            }
            else {
                addedTabs.add(customTabs[i]);
            }

        }
        this.hasValidCustomTabs = true;
        // The caller's array is stored, not copied, so later changes to it show through.
        this.customTabs = customTabs;

    }

    public String[] getCustomTabs () {
        return this.customTabs;
    }

    /**
     * Launch the photo editor
     *
     * @param context The application context. This is required for the SDK to know how to show the photo editor view.
     * You will get this from your application's activity
     *
     * @param initialBitmap This is the bitmap on which the changes will be applied. If the bitmap is larger than 1024x1024
     * then it will be scaled down so that its larger side is 1024.
     *
     * @param showCropImage Specify cropping option
     *
     * @param callback Use this callback to get the effects complete events as well as cancel events.
     */
    public void launchPhotoEffects(Context context, Bitmap initialBitmap,
                                   boolean showCropImage, PhotoEffectsListener callback) {

        // The toast is shown, but the call still returns below because mInit is false.
        if (deviceNotSupported) {
            Toast.makeText(applicationContext, applicationContext.getResources().getString(R.string.error_device_not_supported), Toast.LENGTH_LONG).show();
        }

        if (!mInit)  {
            logger.error("R1SDK not initialized.  You need to call enable first.  See documentation for more information");
            return;
        }
        else if (initialBitmap == null) {
            logger.error("Image must not be null.");
            return;
        }

        // Packs are loaded before the editor starts. The flow_start event below also relies on
        // enable() having set the context.
        ManifestManager.getInstance().loadAvailablePacks();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("img_width", String.valueOf(initialBitmap.getWidth()));
        params.put("img_height", String.valueOf(initialBitmap.getHeight()));
        params.put("crop_first", showCropImage ? "true" : "false");

        R1Net.getInstance().logevent(
                "flow_start",
                params);

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Stored on each launch, so only the latest callback receives results.
        mCallback = callback;

        // With cropping, CropImage opens first, otherwise the chooser opens directly. NEW_TASK
        // lets a non-Activity context start the activity.
        Intent i = new Intent(context, (showCropImage) ? CropImage.class : EffectsChooserActivity.class);
        i.putExtra(EXTRA_ENTRY_ACTIVITY, true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        logger.info("Image height "+initialBitmap.getHeight() + "Width " + initialBitmap.getWidth());
        Bitmap bmToPass;

        // Scales so the longer side is 1024, keeping the aspect ratio. Example: 3000x2000 gives a
        // factor of 0.3413 and 1024x682, since the cast truncates.
        if (initialBitmap.getHeight() > ImageUtils.MAX_SIDE || initialBitmap.getWidth() > ImageUtils.MAX_SIDE) {
            int height = 0;
            int width = 0;
            if (initialBitmap.getHeight() > initialBitmap.getWidth()) {
                height = ImageUtils.MAX_SIDE;
                float scaleFactor = (float)height/initialBitmap.getHeight();
                width = (int)(initialBitmap.getWidth()*scaleFactor);
            } else {
                width = ImageUtils.MAX_SIDE;
                float scaleFactor = (float)width/initialBitmap.getWidth();
                height = (int)(initialBitmap.getHeight()*scaleFactor);
            }
            logger.warn("Warning: large bitmap passed to R1Effects, not memory efficient.");
            bmToPass = ImageUtils.createScaledBitmap(initialBitmap, width, height);
        }else {
            // A mutable bitmap is copied, as the cache offers the mutable ones that leave it for
            // reuse and the caller's own must never be drawn into; an immutable one is kept as it is.
            bmToPass = Bitmap.createBitmap(initialBitmap);
        }
        logger.info("JSS Source bitmap passed "+bmToPass);
        // The first activity reads the source bitmap from this cache key, so it must be stored
        // before startActivity.
        BitmapLruCache.getInstance().putBitmap("source_bitmap", bmToPass);

        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            logger.error("R1SDK activities not found in manifest.  See documentation for more information");
        }
    }

    public LayoutInflater getLayoutInflater() {
        return inflater;
    }

    /**
     * Logs a check_supported event on every call. Requires an API level above 8, a density of at
     * least 1.0 and OpenGL ES 2.0. applicationContext must already be set.
     */
    public boolean isDeviceSupported () {

        boolean isSupported = false;

        //Log that this was hit
        R1Net.getInstance().logevent("check_supported",null);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            logger.error("SDK supports android version greater than 8");
            return isSupported;
        } else {
            float density = applicationContext.getResources().getDisplayMetrics().density;
            if (density < 1.0f) {
                return isSupported;
            } else {
                ActivityManager actManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                ConfigurationInfo configurationInfo = actManager.getDeviceConfigurationInfo();
                // OpenGL ES 2.0 is required
                if (configurationInfo.reqGlEsVersion >= 0x20000) {
                    // reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000
                    // means 2.0.
                    isSupported = true;
                }
            }
        }
        return isSupported;
    }

    /**
     * Compares each signing certificate's hashCode with DEBUG_SIGNATURE_HASH. Any exception counts
     * as a non-debug build, and the result is cached either way.
     */
    boolean isDebugBuild() {
        Log.d("Debug", "isDebugBuild" + _isDebugBuildCache);
        if(_isDebugBuildCache != null) {
            return _isDebugBuildCache;
        }
        boolean debuggable = false;
        try
        {
            PackageInfo pinfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;
            for ( int i = 0; i < signatures.length; i ++ )
            {
                if (signatures[i].hashCode() == DEBUG_SIGNATURE_HASH)
                    debuggable = true;
            }
        }
        catch(Exception e)
        {
            //debuggable variable will remain false
            logger.error("Exception to check debug build "+ e.getMessage());
        }

        _isDebugBuildCache = debuggable;
        return debuggable;
    }

    /**
     * This is to load the bitmap that is in the sdcard. The scaled bitmap would be returned. If the bitmap size is larger than 1024x1024 it would be
     * scaled down.
     *
     * @param filePath This is the path to the file in the sdcard.
     * @return the bitmap that is scaled.
     */
    public Bitmap getScaledBitmap(String filePath) {
        // Only logs. A null or empty path still goes on to decoding.
        if(filePath == null || filePath.equals(""))
            logger.error("Please specify correct file path to decode bitmap");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the dimensions, which calculateInSampleSize then uses.
        opts.inJustDecodeBounds = true;
        // First decode with inJustDecodeBounds=true to check dimensions
        ImageUtils.createBitmap(filePath, opts);
        // Calculate inSampleSize
        opts.inSampleSize = ImageUtils.calculateInSampleSize(opts);

        // Decode bitmap with inSampleSize set
        opts.inJustDecodeBounds = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            ImageUtils.addInBitmapOptions(opts, BitmapLruCache.getInstance());
        return ImageUtils.createBitmap(filePath, opts);
    }

    /**
     * This is to load the bitmap that is in the sdcard. The scaled bitmap would be returned. If the bitmap size is larger than 1024x1024 it would be
     * scaled down. The sampling factor used to scale down the bitmap is a power of two.
     *
     * @see {@link #getScaledBitmap(String filePath)}
     * @param file This is the file.
     * @return the bitmap that is scaled, or null when the file can't be opened.
     */
    public Bitmap getScaledBitmap(File file) {

        // Opens the file twice: once for the dimensions, once to decode with the sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } // the decoding
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // figure out what the scale down size is
        int scale = ImageUtils.calculateInSampleSize(options);

        // now we actually downsample, store it in outputBitmap
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        Bitmap outputBitmap;
        try {
            outputBitmap = BitmapFactory.decodeStream(in, null, o2);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputBitmap;
    }

    public boolean isInterstitialEnabled() {
        return this.interstitialEnabled;
    }

    /**
     * Only sets the interstitial flag. Nothing is displayed here.
     */
    public void displayAdViewAnimated() {
        this.interstitialEnabled = true;
    }

    /**
     * Returned as text because it is sent as the "live" request parameter.
     */
    protected String isSDKLive() {
        return isSdkLive ? "true" : "false";
    }

    /**
     * Called from the local broadcast receivers registered in enable().
     */
    public interface PhotoEffectsListener {
        public void onEffectsComplete(Bitmap filteredBitmap);
        public void onEffectsCanceled();
    }
}
