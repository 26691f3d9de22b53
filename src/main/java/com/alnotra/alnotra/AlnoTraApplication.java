/*
 * Application subclass that starts the app's libraries once per process and then holds
 * process-wide state behind static getters. onCreate sets the context and language, starts the
 * analytics, crash and image libraries, measures the screen, reads the installed version name,
 * creates a Volley queue and builds a time zone from the device. The static state getters return
 * null until it has run. isOlderThan compares that version name with another version string,
 * AdjustLifecycleCallbacks keeps a foreground flag current on every resume and pause, and a
 * ReservationData slot holds one canceled search in memory.
 */
package com.alnotra.alnotra;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.Handler.LifecycleHandler;
import com.alnotra.alnotra.Model.AppTimeZone;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.repro.android.Repro;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AlnoTraApplication extends MultiDexApplication {

    public static final String APP_ID_ALNOTRA = "com.alnotra.alnotra";
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    public static final String CHIVOX_APP_KEY_RELEASE = "YOUR_CHIVOX_APP_KEY_RELEASE";//本番環境用
    public static final String CHIVOX_SECRET_KEY_RELEASE = "YOUR_CHIVOX_SECRET_KEY_RELEASE";//本番環境用
    public static final String CHIVOX_APP_KEY_DEBUG = "YOUR_CHIVOX_APP_KEY_DEBUG";//テスト環境用
    public static final String CHIVOX_SECRET_KEY_DEBUG = "YOUR_CHIVOX_SECRET_KEY_DEBUG";//テスト環境用

    private boolean mDeviceIsSmallScreen = false;

    private static String sLanguage;
    private static String sDeviceLanguage;
    private static String sCurrency;
    private static SharedPreferences sManager;
    public static AppTimeZone sAppTimeZone;
    // バージョンアップ確認
    private static String sVersion;
    private LifecycleHandler mLifecycleHandler;

    private static RequestQueue sRequestQueue;
    private static Context sContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes kept there can load during
        // startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, so getContext returns non-null to any code called
        // from here on.
        sContext = getApplicationContext();

        //端末の言語コードセット
        setLanguage(getString(R.string.common_language_id));
        // sDeviceLanguage keeps the resource language as the fallback that setLanguage(null)
        // restores later.
        sDeviceLanguage = getString(R.string.common_language_id);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Adjust
        AdjustConfig config = new AdjustConfig(this, ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        // Adjust learns of resume and pause through these callbacks, and the same callbacks drive
        // mIsForeground.
        this.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        // Repro
        Repro.disableInAppMessagesOnForegroundTransition();
        Repro.setup(this,
                "YOUR_REPRO_TOKEN"
        );
        // Tracked on every process start, because onCreate runs once per process.
        Repro.track("アプリ起動");
        Repro.enablePushNotification();

        AndroidThreeTen.init(this);

        // The app-private file named sharedPreference, which getManager hands out.
        sManager = getSharedPreferences("sharedPreference", Context.MODE_PRIVATE);
        boolean isShowedScreen = PreferencesManager.getInstance(getApplicationContext()).
                isShowedScreen("repro_firstLaunch");
        // When PreferencesManager reports the key as not yet set, the key is set first and then
        // the first-launch event is tracked, so later launches skip this branch.
        if (!isShowedScreen) {
            PreferencesManager.getInstance(getApplicationContext()).setShowedScreen("repro_firstLaunch");
            Repro.track("初回起動");
        }

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        // The listener only writes a debug log line when a session starts.
                        Log.d("alnotra", "Flurry Session Started");
                    }
                })
                .build(this, FLURRY_API_KEY);

        //初期化
        initImageLoader(getApplicationContext());
        Fresco.initialize(this);

        // 画面サイズチェック
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The size is in pixels for the orientation at launch and is measured only once. For
        // example, a 720x1280 screen started in portrait gives y = 1280 and is not small, but the
        // same screen started in landscape gives y = 720 and is small.
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        // 高さ1000px未満なら小画面扱い
        if(size.y < 1000) mDeviceIsSmallScreen = true;

        // Version get
        PackageManager pm = getPackageManager();
        try {
            // If the package lookup fails, sVersion stays null, so getVersion returns null and
            // isOlderThan returns false.
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            sVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sVersion = null;
        }

        mLifecycleHandler = new LifecycleHandler();
        registerActivityLifecycleCallbacks(mLifecycleHandler);

        // A single request queue is shared by the whole process through getRequestQueue.
        sRequestQueue = Volley.newRequestQueue(getApplicationContext());

        // Built once at startup. setAppTimeZone can replace it afterwards.
        createTimeZoneFromDevice();
    }

    /**
     * The application context, for code that has no activity at hand. Null until onCreate runs.
     */
    public static Context getContext() {
        return sContext;
    }

    public static SharedPreferences getManager() {
        return sManager;
    }

    /**
     * UILの設定
     *
     * @param context
     */
    public static void initImageLoader(Context context) {
        // The ImageLoader singleton must be initialised with this config before images are
        // displayed through it.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        //スレッドの優先度を設定
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        //同じ画像の複数サイズをメモリにキャッシュしない
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 hash of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        //キャッシュサイズを指定(今回は50MB)
        config.diskCacheSize(50 * 1024 * 1024);
        //LIFOの順番でキュー処理
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        //画像ローダーをシングルトンクラスに構築
        ImageLoader.getInstance().init(config.build());
    }

    public boolean deviceIsSmallScreen() {
        return mDeviceIsSmallScreen;
    }

    /**
     * Returns true only when the installed version is lower than latest, comparing the first three
     * dot-separated numbers. Any further components are ignored.
     */
    public boolean isOlderThan(String latest) throws NumberFormatException {
        if (sVersion == null) return false;

        String[] current = sVersion.split("\\.", 0);
        String[] latestV = latest.split("\\.", 0);
        // If either version has a blank component, as in "4..0", the comparison is skipped and the
        // method returns false.
        if (!current[0].equals("") && !current[1].equals("") && !current[2].equals("") && !latestV[0].equals("") && !latestV[1].equals("") && !latestV[2].equals("")) {
            // 3051001 みたいなバージョン
            int verStr1 = Integer.parseInt(String.format(Locale.US, "%03d%03d%03d", Integer.parseInt(current[0]), Integer.parseInt(current[1]), Integer.parseInt(current[2])));
            int verStr2 = Integer.parseInt(String.format(Locale.US, "%03d%03d%03d", Integer.parseInt(latestV[0]), Integer.parseInt(latestV[1]), Integer.parseInt(latestV[2])));

            Log.d("alnotra", "App Version : " + verStr1 + ", Latest Version : " + verStr2);
            return verStr1 < verStr2;
        }
        return false;
    }

    public static String getLanguage() {
        return sLanguage;
    }

    /**
     * A null argument restores the device language saved in onCreate.
     */
    public static void setLanguage(String lang) {
        if (lang != null) {
            sLanguage = lang;
        } else {
            sLanguage = sDeviceLanguage;
        }
    }

    public static String getCurrency() {
        return sCurrency;
    }

    public static void setCurrency(String currency) {
        sCurrency = currency;
    }

    public static String getVersion() {
        return sVersion;
    }

    public static RequestQueue getRequestQueue() {
        return sRequestQueue;
    }

    public static AppTimeZone getAppTimeZone() {
        return sAppTimeZone;
    }

    /**
     * Replaces the value that createTimeZoneFromDevice built at startup.
     */
    public static void setAppTimeZone(AppTimeZone sAppTimeZone) {
        AlnoTraApplication.sAppTimeZone = sAppTimeZone;
    }


    public static void createTimeZoneFromDevice() {
        TimeZone tz = TimeZone.getDefault();
        // Offset in minutes. Daylight time is included only when it is in effect at the current
        // moment.
        int cnt = tz.getOffset(System.currentTimeMillis()) / (60 * 1000);

        // The arguments are the standard-time display name, an "HH:MM" offset that has a minus
        // sign only when negative, and the offset minus 540 minutes. For example, +330 gives
        // "05:30" and -210, while -300 gives "-05:00" and -840.
        sAppTimeZone = new AppTimeZone(
                tz.getDisplayName(),
                String.format(Locale.US, "%1$s%2$02d:%3$02d", cnt < 0 ? "-" : "", Math.abs(cnt) / 60, Math.abs(cnt) % 60),
                cnt - 9 * 60);
    }

    /**
     * An immutable date and textbook pair. As an inner class, each instance also keeps a reference
     * to this application. The Date is stored as passed in, not copied.
     */
    public class ReservationData{
        private Date mDate;
        private int mTextBookId;

        public ReservationData(Date date, int textBookId) {
            this.mDate = date;
            this.mTextBookId = textBookId;
        }

        public Date getDate() {
            return mDate;
        }

        public int getTextBookId() {
            return mTextBookId;
        }
    }

    /**
     * Held only in memory, so it is null until it is set, after it is cleared, and after the
     * process restarts.
     */
    private ReservationData mCanceledSearchData;

    public void setCanceledSearchData(Date date, int textBookId){
        mCanceledSearchData = new ReservationData(date, textBookId);
    }

    public ReservationData getCanceledSearchData(){
        return mCanceledSearchData;
    }

    public void clearCanceledSearchData(){
        mCanceledSearchData = null;
    }

    /**
     * Static and written only by AdjustLifecycleCallbacks. It is false until the first activity
     * resumes, and it is briefly false while one activity pauses before the next one resumes.
     */
    private static boolean mIsForeground;
    public boolean isForeground(){
        return mIsForeground;
    }

    /**
     * Adjustが使うライフサイクルの監視クラス
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();

            mIsForeground = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();

            mIsForeground = false;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * The key and the secret key are chosen by the same BuildConfig.DEBUG flag, so the two always
     * come from the same pair.
     */
    public static String getChivoxAppKey() {
        if(BuildConfig.DEBUG) {
            return CHIVOX_APP_KEY_DEBUG;
        }
        return CHIVOX_APP_KEY_RELEASE;
    }

    public static String getChivoxSecretKey() {
        if(BuildConfig.DEBUG) {
            return CHIVOX_SECRET_KEY_DEBUG;
        }
        return CHIVOX_SECRET_KEY_RELEASE;
    }
}
