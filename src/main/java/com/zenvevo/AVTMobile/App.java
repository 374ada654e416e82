/*
 * Sets up process-wide services when the application starts and exposes them through a static
 * instance: a growable thread pool, a single-thread executor, a main-looper handler, preferences,
 * analytics, typefaces and the image loader. Most accessors read fields that onCreate fills, so
 * they need onCreate to have run first. Login state and the device id are read from stored
 * preferences rather than held here.
 */
package com.zenvevo.AVTMobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;

import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.AuthImageDownloader;
import com.zenvevo.mobile.util.SystemManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.welrivel.sdk.AbtoApplication;
import org.openudid.OpenUDID_manager;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class App extends AbtoApplication {
    private static final String CLASS_NAME = "App";

    private static App _instance;

    private Handler mUiHandler;
    private ThreadPoolExecutor mAvtPool;
    private Executor mAvtSingleThreadPool;

    private Preferences _preferences;
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final boolean BUILD_STORE = true;

    private CustomTypeFace customTypeFace;

    public static App getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        File f = new File(getBaseContext().getCacheDir(), "/log-yyyy.txt");
        // The instance is stored before the typefaces, pools and preferences below are built.
        _instance = this;
        customTypeFace = new CustomTypeFace(getApplicationContext());
        this.mUiHandler = new Handler(Looper.getMainLooper());
        // Five core threads stay alive. A SynchronousQueue holds no tasks, so each submit goes
        // straight to an idle thread or starts a new one with no practical upper bound. Threads
        // beyond the fifth exit after one idle minute.
        this.mAvtPool = new ThreadPoolExecutor(5, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>());
        this.mAvtSingleThreadPool = Executors.newSingleThreadExecutor();
        this._preferences = new Preferences(getApplicationContext());
        OpenUDID_manager.sync(getApplicationContext());

        initImageLoader();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ArrayList<String> appSignatures = new AppSignatureHelper(this).getAppSignatures();
        if (appSignatures != null && !appSignatures.isEmpty()) {
            String hash = appSignatures.get(0);
            System.out.println(hash);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files as soon as the base context is attached, before
        // onCreate, so classes split across them can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        // After shutdown the pool rejects new tasks, and submitRunnableTask then falls back to
        // starting plain threads.
        if (!mAvtPool.isShutdown()) mAvtPool.shutdown();
        super.onTerminate();
    }

    /**
     * Uses a fresh Thread instead of the pool when the pool is shut down or every allowed thread
     * is busy. Otherwise it submits to the pool, which reuses idle threads.
     */
    public void submitRunnableTask(Runnable task) {
        if (mAvtPool.isShutdown() || mAvtPool.getActiveCount() == mAvtPool.getMaximumPoolSize()) {
            new Thread(task).start();
        } else mAvtPool.submit(task);
    }

    /** Runs the tasks handed here one at a time, in the order they were handed. */
    public void submitSingleThreadTask(Runnable task) {
        mAvtSingleThreadPool.execute(task);
    }

    /**
     * Queues the task on the main looper, so it runs later on the UI thread, even when called from
     * that thread.
     */
    public void runTaskOnUiThread(Runnable uiTask) {
        mUiHandler.post(uiTask);
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }


    public Preferences getPreferences() {
        return _preferences;
    }

    public synchronized FirebaseAnalytics getTracker() {
        return mFirebaseAnalytics;
    }


    /**
     * BUILD_STORE is true, so isStoreBuild always returns true. This method therefore always
     * returns false without reading the preference.
     */
    public Boolean isDeveloperBuild() {
        if (isStoreBuild()) {
            return false;
        } else {
            return _preferences.isDeveloperBuild();
        }
    }

    public Boolean isStoreBuild() {
        return BUILD_STORE;
    }

    /**
     * Counts as logged in when both values are non-null, so empty strings still count as logged
     * in.
     */
    public boolean isLoggedIn() {
        String phonenumber = _preferences.getPhoneNumber();
        String pin = _preferences.getPinCode();
        return phonenumber != null && pin != null;
    }

    /**
     * Returns null until a value has been stored under this key in this preferences file.
     */
    public String getOpenUdid() {
        final String PREF_NAME = "openudid_prefs";
        final String PREF_KEY = "openudid";

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String result = preferences.getString(PREF_KEY, null);

        return result;
    }

    public boolean isOnline() {
        Boolean isOnline = SystemManager.INSTANCE.isConnectedOrConnecting(this);
        // A null answer from SystemManager is treated as offline.
        return isOnline == null ? false : isOnline;
    }


    /**
     * Builds a browser-style string such as "<app name> <versionName> (<model>; Android <release>;
     * en) AppleWebKit/534.30 ...". If the package lookup fails, it reports the exception and
     * returns an empty string.
     */
    public String getUserAgent() {
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            trackException(e);
        }
        return pInfo != null ?
                getString(R.string.app_name)
                        + " "
                        + pInfo.versionName
                        + " ("
                        + android.os.Build.MODEL + "; "
                        + "Android "
                        + android.os.Build.VERSION.RELEASE + "; "
                        + Locale.getDefault().getLanguage()
                        + ") AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
                :
                ""
                ;
    }

    public Typeface getTypeface(CustomTypeFace.AVTTypeFace typeface) {
        return customTypeFace.getTypeFace(typeface);
    }

    /**
     * Images are kept in a 2 MB LRU memory cache and in the app cache directory on disk. The
     * default display options also cache them in memory.
     */
    private void initImageLoader() {
        File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .imageDownloader(new AuthImageDownloader(getApplicationContext(), 10 * 1000, 30 * 1000))
                .defaultDisplayImageOptions(options)
                .build();
        // The ImageLoader singleton must be initialised before any image is displayed, which is
        // why this runs in onCreate.
        ImageLoader.getInstance().init(config);
    }

    private static void trackException(Throwable tr) {
        AvtGoogleAnalitics.trackException(tr, CLASS_NAME);
    }

    /**
     * Always returns true, whatever the build flags.
     */
    public boolean isDevByDefoult() {
        return true;
    }
}
