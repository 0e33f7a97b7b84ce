/*
 * Runs the Java side of a native game as an Android Service. onCreate loads configuration through
 * GameResource, creates the optional purchase, game-network, sign-in, sound and Twitter helpers,
 * registers the unlock receiver and starts the native app on the data files folder. Activity
 * lifecycle events arrive as start intents carrying a command code, and handleCommand dispatches
 * each to an onActivity method. That method forwards the event to every helper that exists and
 * retries creating the purchase system and game network while they are still null. Most request
 * methods take an opaque long and reply later through a static native method, passing back the
 * opaque value found in the helper's result. Flags come from getResourceString, which yields null
 * for a missing key, so each flag method picks its own default; the rest loads and lists files,
 * runs HTTP requests described as JSON, drives ads and notifications, and migrates an older game's
 * saves.
 */
package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.dalbelio.doodleeverything.alarms.AlarmManager;
import com.dalbelio.facebook.FacebookImpl;
import com.dalbelio.gamesocialnetworkeverything.GSNEverything;
import com.dalbelio.gamesocialnetworkeverything.IGSNCallback;
import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;
import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.IInAppFactory;
import com.dalbelio.inappsystem.InAppCallback;
import com.dalbelio.inappsystem.InAppCallbackBool;
import com.dalbelio.inappsystem.InAppCallbackExternalSystem;
import com.dalbelio.licensing.ILicensing;
import com.dalbelio.licensing.ILicensingCallback;
import com.dalbelio.openframeworks.OFAndroidApp;
import com.dalbelio.ratememaybe.RateMeMaybe;
import com.dalbelio.socialnetwork.ISocialNetwork;
import com.dalbelio.socialnetwork.ISocialNetworkCallback;
import com.dalbelio.twitter.TwitterImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameService extends Service {
    /**
     * HTTP method codes matched by httpSubmitRequest. Each value is a single bit, but the switch
     * compares the whole value, so a combined value such as 0x03 matches no case and gets no
     * method name.
     */
    private static final int OFX_HTTP_GET = 0x01;
    private static final int OFX_HTTP_POST = 0x02;
    private static final int OFX_HTTP_HEAD = 0x04;
    private static final int OFX_HTTP_PUT = 0x08;
    private static final int OFX_HTTP_DELETE = 0x10;

    /**
     * Passed to the in-app factory as mActivityCode in one store branch only. onActivityResult
     * forwards every request code to the in-app system, whatever its value.
     */
    private static final int GOOGLE_INAPP_ACTIVITY_CODE = 10002;

    /**
     * Subfolder of the app data directory, created in onCreate and handed to the native app.
     * loadResource and listDir read from disk only when the requested folder equals dataDir + "/"
     * + this name.
     */
    private static final String FILES_DIR = "files";
    private static final String TAG = GameService.class.getSimpleName();
    /**
     * Name of the private SharedPreferences file. It holds the overridden version type under key
     * "version" and every key written through setSharedPreferences, so both share one namespace.
     * Writing key "version" through setSharedPreferences changes what getVersionType returns.
     */
    private static final String VERSION_TYPE = GameService.class.getName() + ".VERSION_TYPE";
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG = false;

    /**
     * Source of every configuration string. It is assigned in onCreate before any helper is
     * created, because each create method reads resources through it. Before that,
     * getResourceString catches the failure and returns null.
     */
    private GameResource mRes;

    /**
     * Stays null when an external in-app system is configured, when no GameActivity exists at
     * creation time, or when the factory fails. onActivityResume calls createInternalInAppSystem
     * again while it is null.
     */
    private IInApp mInternalInAppSystem = null;

    /**
     * Created lazily. onActivityResume, onActivityStart and onActivityResult each call
     * createGameSocialNetwork while this is null, and that method returns at once when it is
     * already set.
     */
    private GSNEverything mGameSocialNetwork = null;

    /**
     * Created only in onCreate, and only when google_plus_support is true. No lifecycle method
     * retries it, so every use checks for null.
     */
    private ISocialNetwork mSocialNetworkImpl = null;

    /**
     * These three are static, so they outlive a single service instance in the same process.
     * onCreate replaces mTwitterImpl and mAndroidSound each time, while mFacebookImpl is created
     * only when still null, so a later service instance keeps using the first one. The static
     * Twitter callbacks read mTwitterImpl directly.
     */
    private static TwitterImpl mTwitterImpl = null;
    private static FacebookImpl mFacebookImpl = null;
    private static AndroidSound mAndroidSound = null;

    /**
     * runRateMeMaybe runs this at most once and then clears it.
     */
    private RateMeMaybe mRateMeMaybe = null;
    /**
     * Set by the launched-from-alarm command. The next onActivityResume passes it to the native
     * resume and resets it, so only one resume sees true.
     */
    private boolean mLaunchedFromAlarm = false;

    /**
     * Null until initAd loads the ads class. Every ad method checks it and returns a neutral value
     * (0 or false) or does nothing while it is null.
     */
    IAdsManager mAdManager = null;

    /**
     * While false, DebugAssetsFolder returns null and loadResource and listDir skip the external
     * folder entirely.
     */
    private boolean DebugAssets = false;

    // Returns the path of the file in the external debug assets folder, or null if not used
    private String DebugAssetsFolder(String fileName) {
        String out = null;
        if (DebugAssets) {
            // The folder name joins the game id, the lowercased version type, the lowercased store
            // and "phone" or "tablet". For example, game id "g1", version "Release", store "X" and
            // platform "PHONE" give "g1-release-x-phone". getStore and getPlatform throw when
            // their resource is missing.
            String folderName = getGameID() + "-" + getVersionType().toLowerCase() + "-" + getStore().toLowerCase()
                    + "-" + (getPlatform().toLowerCase().contains("phone") ? "phone" : "tablet");
            String folderData = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderName;
            // Only the folder's existence is checked, not the file's. A returned path can
            // therefore name a missing file, and the caller's FileInputStream then throws.
            if (new File(folderData).exists()) {
                out = folderData + File.separator + fileName;
            }
        }
        return out;
    }

    /**
     * Order matters: mRes must exist before the create methods read resources. The in-app system
     * and game network also need GameActivity.getInstance(), so they may come out null here and
     * are created on a later lifecycle command instead.
     */
    public void onCreate() {
        super.onCreate();

        logging(Log.VERBOSE, "onCreate");
        logging(Log.DEBUG, "BOARD: " + Build.BOARD);
        logging(Log.DEBUG, "BOOTLOADER: " + Build.BOOTLOADER);
        logging(Log.DEBUG, "BRAND: " + Build.BRAND);
        logging(Log.DEBUG, "CPU_ABI: " + Build.CPU_ABI);
        logging(Log.DEBUG, "DEVICE: " + Build.DEVICE);
        logging(Log.DEBUG, "DISPLAY: " + Build.DISPLAY);
        logging(Log.DEBUG, "FINGERPRINT: " + Build.FINGERPRINT);
        logging(Log.DEBUG, "HARDWARE: " + Build.HARDWARE);
        logging(Log.DEBUG, "HOST: " + Build.HOST);
        logging(Log.DEBUG, "ID: " + Build.ID);
        logging(Log.DEBUG, "MANUFACTURER: " + Build.MANUFACTURER);
        logging(Log.DEBUG, "MODEL: " + Build.MODEL);
        logging(Log.DEBUG, "PRODUCT: " + Build.PRODUCT);
        logging(Log.DEBUG, "Version SDK: " + Build.VERSION.SDK);
        
        mRes = new GameResource(this);
        
        // Both calls may leave their field null if the activity does not exist yet. Lifecycle
        // commands retry them later.
        createInternalInAppSystem();

        createGameSocialNetwork();
        
        createSocialNetwork();

        // Replaces the static sound object each time a service instance is created.
        mAndroidSound = new AndroidSound(this);

        // Twitter is created only on Ice Cream Sandwich or later and only when twitter_support is
        // "true". Otherwise mTwitterImpl keeps its earlier value, which is null in a fresh
        // process.
        if(isTwitterSupport()) {
            mTwitterImpl = new TwitterImpl(this
                                           , getResourceString("twitter_consumer_key")
                                           , getResourceString("twitter_consumer_secret"));
        }

        // One receiver is registered under two filters. The single unregisterReceiver call in
        // onDestroy removes it for both.
        registerReceiver(Game.GAME_UNLOCK_RECEIVER, new IntentFilter("android.intent.action.USER_PRESENT"));
        registerReceiver(Game.GAME_UNLOCK_RECEIVER, new IntentFilter("android.intent.action.SCREEN_OFF"));

        // docPath is dataDir/files. mkdirs does nothing when the folder exists and its result is
        // ignored. The native app receives the absolute path.
        File rootPath = new File(getApplicationInfo().dataDir);
        File docPath = new File(rootPath, FILES_DIR);
        docPath.mkdirs();
        OFAndroidApp.init_onCommonThread( this, docPath.getAbsolutePath() );
    }

    /**
     * Loads the in-app implementation by class name and configures it per store id. When creation
     * succeeds, it installs the default purchase and splash callbacks, then calls onCreate and
     * onRegister in that order. Calling it again while an instance exists builds a new one and
     * replaces the field. It is skipped entirely when external_inapp_system is "true" or no
     * activity is running.
     */
    public void createInternalInAppSystem() {
        Log.d("UCK","JAVA GAME createInAppSystem");
        if(!isExternalInAppSystem() && GameActivity.getInstance() != null) {
            try {
                // Loading by name means a missing implementation class raises
                // ClassNotFoundException. The catch below handles it and the field stays null.
                IInAppFactory factory = (IInAppFactory) Class.forName("com.dalbelio.inappimpl.InAppFactory").newInstance();
                HashMap<String,Object> args = new HashMap<String,Object>(); 
                
                // A missing store_id makes getResourceString return null, and toLowerCase then
                // throws into the catch. An unrecognised store id falls through every branch, so
                // the factory receives an empty map.
                String storeId = getResourceString("store_id");
                if (storeId.toLowerCase().equals("amazon")) {
                    args.put("mMainActivity", GameActivity.getInstance());
                } else if (storeId.toLowerCase().equals("google")) {
                    args.put("mMainActivity", GameActivity.getInstance());
                    args.put("mActivityCode", GOOGLE_INAPP_ACTIVITY_CODE);
                    args.put("mPublicKey", getResourceString("playstore_public_key"));
                } else if (storeId.toLowerCase().equals("nook")) {
                    args.put("mMainActivity", GameActivity.getInstance());

                    args.put("mIdService", getResourceString("fortumo_id_service"));
                    args.put("mSecretKey", getResourceString("fortumo_secret_key"));

                    // The currency is "Mana" only when the short game id is exactly "dg". That
                    // comparison is case-sensitive, unlike the lowercased values stored in the
                    // object.
                    JSONObject jsonGameInfo = new JSONObject();
                    jsonGameInfo.put("mShortGameId", getShortGameID().toLowerCase());
                    jsonGameInfo.put("mGameType", getVersionType().toLowerCase());
                    jsonGameInfo.put("mPlatform", getPlatform().toLowerCase());
                    jsonGameInfo.put("mStore", getStore().toLowerCase());
                    jsonGameInfo.put("mGameId", getGameID().toLowerCase());
                    jsonGameInfo.put("mVersion", getVersion().toLowerCase());                    
                    jsonGameInfo.put("mCurrency", (getShortGameID().equals("dg") ? "Mana" : "Coins"));
                    
                    args.put("mJsonGameInfo", jsonGameInfo);
                } else if (storeId.toLowerCase().equals("ea")) {
                    args.put("mMainActivity", GameActivity.getInstance());

                    JSONObject jsonGameInfo = new JSONObject();
                    jsonGameInfo.put("mShortGameId", getShortGameID().toLowerCase());
                    jsonGameInfo.put("mGameType", getVersionType().toLowerCase());
                    jsonGameInfo.put("mPlatform", getPlatform().toLowerCase());
                    jsonGameInfo.put("mStore", getStore().toLowerCase());
                    jsonGameInfo.put("mGameId", getGameID().toLowerCase());
                    jsonGameInfo.put("mVersion", getVersion().toLowerCase());                    
                    
                    args.put("mJsonGameInfo", jsonGameInfo);
                } else if (storeId.toLowerCase().equals("demo")) {
                    args.put("mMainActivity", GameActivity.getInstance());

                    JSONObject jsonGameInfo = new JSONObject();
                    jsonGameInfo.put("mShortGameId", getShortGameID().toLowerCase());
                    jsonGameInfo.put("mGameType", getVersionType().toLowerCase());
                    jsonGameInfo.put("mPlatform", getPlatform().toLowerCase());
                    jsonGameInfo.put("mStore", getStore().toLowerCase());
                    jsonGameInfo.put("mGameId", getGameID().toLowerCase());
                    jsonGameInfo.put("mVersion", getVersion().toLowerCase());
                    
                    args.put("mJsonGameInfo", jsonGameInfo);                                        
                } else if (storeId.toLowerCase().equals("ifree")) {
                    args.put("mMainActivity", GameActivity.getInstance());
                    
                    JSONObject jsonGameInfo = new JSONObject();
                    jsonGameInfo.put("mShortGameId", getShortGameID().toLowerCase());
                    jsonGameInfo.put("mGameType", getVersionType().toLowerCase());
                    jsonGameInfo.put("mPlatform", getPlatform().toLowerCase());
                    jsonGameInfo.put("mStore", getStore().toLowerCase());
                    jsonGameInfo.put("mGameId", getGameID().toLowerCase());
                    jsonGameInfo.put("mVersion", getVersion().toLowerCase());
                    
                    args.put("mJsonGameInfo", jsonGameInfo);
                } else if (storeId.toLowerCase().equals("samsung")) {
                    args.put("mMainActivity", GameActivity.getInstance());
                    args.put("mItemGroupId", getResourceString("samsung_inapp_group_id"));

                    JSONObject jsonGameInfo = new JSONObject();
                    jsonGameInfo.put("mShortGameId", getShortGameID().toLowerCase());
                    jsonGameInfo.put("mGameType", getVersionType().toLowerCase());
                    jsonGameInfo.put("mPlatform", getPlatform().toLowerCase());

                    args.put("mJsonGameInfo", jsonGameInfo);
                }

                // The factory may return null, which the check below handles by skipping the
                // callback setup.
                mInternalInAppSystem = factory.createImpl(args);
            } catch(Exception ex) {
                logging(Log.ERROR, "Error: Create internal inapp system");
                StackTraceElement[] els = ex.getStackTrace();
                for(StackTraceElement el : els) {
                   logging(Log.ERROR, el.toString());
                }
            }
        }

        if(mInternalInAppSystem != null) {
            // Unlike the per-request callback in buyInApp, this one reports opaque 0 and forwards
            // the inAppId from the result. The map must hold "success", because unboxing a missing
            // Boolean throws NullPointerException.
            mInternalInAppSystem.setDefaultBuyInAppCallback(new InAppCallback() {
                @Override
                public void callback(HashMap<String, Object> args) {
                    // The purchase result sets GameUnlockReceiver.IS_NEED_RELOAD before the native
                    // side is told.
                    GameUnlockReceiver.IS_NEED_RELOAD = true;
                    buyInAppSend(0,
                                 (String)args.get("receiptString"),
                                 (Boolean)args.get("success"),
                                 (String)args.get("errorMsg"),
                                 (String)args.get("inAppId"));
                }
            });
            // Lets the in-app implementation ask the native side whether the splash screen is
            // showing.
            mInternalInAppSystem.setSplashCallback(new InAppCallbackBool() {
                @Override
                public boolean callback() {
                    return isSplashScreenActive();
                }
            });

            // The implementation's onCreate runs before onRegister.
            mInternalInAppSystem.onCreate();
            mInternalInAppSystem.onRegister();
        }
    }
    
    /**
     * Builds the sign-in network by class name and gives it the current activity, which may be
     * null, and this service. A failure is only logged, and nothing retries it.
     */
    private void createSocialNetwork() {
        boolean needCreate = isGooglePlaySupport();
        if(needCreate) {
            try {
                mSocialNetworkImpl = (ISocialNetwork) Class.forName("com.dalbelio.socialnetworkimpl.SocialNetworkImpl").newInstance();
                HashMap<String,Object> args = new HashMap<String,Object>(); 
                args.put("mActivity", GameActivity.getInstance());
                args.put("mService", this);
                mSocialNetworkImpl.createImpl(args);
            } catch(Exception ex) {
                Log.e("MyGooglePlus", "Error: Create social network " + ex.getMessage());
            }
        }
    }
    
    /**
     * Does nothing unless have_game_social_network is "true", and returns early if the network
     * already exists, so the repeated lifecycle calls are cheap. With no activity it throws into
     * its own catch before assigning the field, so a later call tries again.
     */
    private void createGameSocialNetwork() {
        Log.e(TAG, "createGameSocialNetwork");
        boolean needCreate = Boolean.valueOf(getResourceString("have_game_social_network"));
        if(needCreate) {
            Log.e(TAG, "createGameSocialNetwork: mGameSocialNetwork == null? -> " + Boolean.toString(mGameSocialNetwork == null));
            if(mGameSocialNetwork != null)
                return;
            
            GameActivity gactivity = GameActivity.getInstance();

            try {
                if (gactivity == null) {
                    Log.e(TAG, "GameActivity.getInstance() ==null");
                    throw new Exception("mGameSocialNetwork is not created  -> GameActivity.getInstance() == NULL");
                }
                String storeId = getResourceString("store_id");
                mGameSocialNetwork = (GSNEverything) Class.forName("com.dalbelio.gamesocialnetworkimpl.GSNImpl").newInstance();
                HashMap<String,Object> args = new HashMap<String,Object>(); 
                
                args.put("mMainActivity", gactivity);
                
                // The resource prefix is the store id followed by an underscore, but only for the
                // two store ids checked here. Any other store gets no achievement or leaderboard
                // maps.
                String prefix = null;
                if (storeId.toLowerCase().equals("google")) {
                    prefix = "google_";
                    args.put("mAppId", getResourceString("game_service_app_id"));
                } else if (storeId.toLowerCase().equals("amazon")) {
                    prefix = "amazon_";
                }
                
                if (prefix != null) {
                    // The list resource holds key names separated by single spaces (the resource
                    // name is spelled as in the code). Each key is looked up as prefix + key, and
                    // a missing value is stored as the string "null". For example, list "a b" with
                    // prefix "p_" reads "p_a" and "p_b". The list must exist, because splitting
                    // null throws and createImpl is then skipped.
                    String allAchievements = getResourceString(prefix + "all_achievments");
                    String[] achievementKeys = allAchievements.split(" ");
                    HashMap<String,String> newAchievement = new HashMap<String,String>();
                    for (String key: achievementKeys) {
                        String value = getResourceString(prefix + key);
                        if (value == null) {
                            value = "null";
                        }
                        newAchievement.put(key, value);
                    }
                    
                    // The leaderboard list is optional. If it is missing, mLeaderboard is passed
                    // as null rather than as an empty map.
                    String allLeaderboard = getResourceString(prefix + "all_leaderboard");
                    HashMap<String,String> newLeaderboard = null;
                    if (allLeaderboard != null) {
                        String[] leaderboardKeys = allLeaderboard.split(" ");
                        newLeaderboard = new HashMap<String,String>();
                        for (String key: leaderboardKeys) {
                            String value = getResourceString(prefix + key);
                            if (value == null) {
                                value = "null";
                            }
                            newLeaderboard.put(key, value);
                        }
                    }
                    
                    args.put("mAchievements", newAchievement);
                    args.put("mLeaderboard", newLeaderboard);
                }
                logging(Log.DEBUG, args.toString());
                // A false result is only logged, and the field keeps the created instance.
                boolean res = mGameSocialNetwork.createImpl(args);
                if(!res) {
                    Log.e(TAG, "Can't create game social network");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error: Create game social network");
                StackTraceElement[] els = ex.getStackTrace();
                for (StackTraceElement el : els) {
                    logging(Log.DEBUG, el.toString());
                }
            }
            Log.e(TAG, "!createGameSocialNetwork: mGameSocialNetwork == null? -> " + Boolean.toString(mGameSocialNetwork == null));
        }
    }

    /**
     * Returns null, so binding is refused and the service is driven only through start intents.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The in-app system is destroyed before the native app, and the unlock receiver registered in
     * onCreate is removed last.
     */
    public void onDestroy() {
        super.onDestroy();

        logging(Log.VERBOSE, "onDestroy");

        if(mInternalInAppSystem != null) {
            mInternalInAppSystem.onDestroy();
        }

        OFAndroidApp.destroy_onCommonThread();

        unregisterReceiver(Game.GAME_UNLOCK_RECEIVER);
    }

    /**
     * On older platforms the system calls this method. onStartCommand below overrides the newer
     * entry point without calling super, so each command reaches handleCommand exactly once.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        try {
            handleCommand(intent, startId);
        } catch (Exception e) {
            logging(Log.ERROR, "Can't handle service command", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handleCommand(intent, startId);
        } catch (Exception e) {
            logging(Log.ERROR, "Can't handle service command", e);
        }
        // START_STICKY makes the system restart the service after it is killed, redelivering a
        // null intent. handleCommand ignores that null intent.
        return START_STICKY;
    }

    private void handleCommand(Intent intent, final int startId) {
        if (intent == null) {
            logging(Log.WARN, "handleCommand: received null intent; ignore that");
            return;
        }

        // A missing command extra yields -1, which no case matches, so it lands in the default
        // branch and only logs a warning.
        final int cmd = intent.getIntExtra(Game.EXTRA_SERVICE_COMMAND, -1);

        switch (cmd) {
            case Game.CMD_ACTIVITY_CREATE:
                onActivityCreate(intent.getBundleExtra(Game.EXTRA_CREATE_ACTIVITY));
                break;
            case Game.CMD_ACTIVITY_RESUME:
                // Lifecycle commands take the activity from GameActivity.getInstance(), not from
                // the intent. The handlers below do not use that argument.
                onActivityResume(GameActivity.getInstance());
                break;
            case Game.CMD_ACTIVITY_PAUSE:
                onActivityPause(GameActivity.getInstance());
                break;
            case Game.CMD_ACTIVITY_START:
                onActivityStart(GameActivity.getInstance());
                break;
            case Game.CMD_ACTIVITY_STOP:
                onActivityStop(GameActivity.getInstance());
                break;
            case Game.CMD_ACTIVITY_SAVE_INSTANCE_STATE:
                onSaveInstanceState(intent.getBundleExtra(Game.EXTRA_INSTANCE_STATE));
                break;
            case Game.CMD_ACTIVITY_RESULT:
                // Missing request or result codes default to -1, and the result data may be null.
                onActivityResult(GameActivity.getInstance(),
                    intent.getIntExtra(Game.EXTRA_REQUEST_CODE, -1),
                    intent.getIntExtra(Game.EXTRA_RESULT_CODE, -1),
                    (Intent)intent.getParcelableExtra(Game.EXTRA_RESULT_DATA));
                break;
            case Game.CMD_ACTIVITY_DESTROY:
                onActivityDestroy(GameActivity.getInstance());
                break;
            case Game.CMD_ACTIVITY_LAUNCHED_FROM_ALARM:
                mLaunchedFromAlarm = true;
                break;
            default:
                logging(Log.WARN, "Unknown command received: " + cmd);
                break;
        }
    }

    /**
     * Creates the static Facebook helper only once per process, using the saved state bundle
     * carried by the create command. getMainActivity may pass null when no activity is running.
     */
    private void onActivityCreate(Bundle savedInstanceState) {
        logging(Log.VERBOSE, "onActivityCreate(Bundle)");

        if (isFacebookSupport()) {
            if(mFacebookImpl == null) {
                mFacebookImpl = new FacebookImpl(this, getMainActivity(), savedInstanceState);
            }
        }
    }

    /**
     * Resumes the native app first, passing the alarm flag and then clearing it. It resumes sound
     * and the existing helpers, and tries to create the in-app system and game network when they
     * are missing. A helper that was just created is not resumed on that same call.
     */
    private void onActivityResume(GameActivity activity) {
        logging(Log.DEBUG, "onActivityResume, mLaunchedFromAlarm=" + mLaunchedFromAlarm);

        OFAndroidApp.resume_onCommonThread(mLaunchedFromAlarm);
        mLaunchedFromAlarm = false;

        mAndroidSound.onResume();

        if (mInternalInAppSystem != null) {
            mInternalInAppSystem.onResume();
        } else {
            createInternalInAppSystem();
        }
        
        if (mAdManager != null) {
            mAdManager.onResume();
        }

        if (mGameSocialNetwork != null) {
            mGameSocialNetwork.onResume();
        } else {
            createGameSocialNetwork();
        }

        if (mFacebookImpl != null) {
            mFacebookImpl.onResume( getResourceString("facebook_app_id") );
        }

        if (mTwitterImpl != null) {
            mTwitterImpl.onResume();
        }
    }

    /**
     * Starts ads, Facebook and the sign-in network. The game network is either created or started
     * with the current activity. The native app is not touched here.
     */
    private void onActivityStart(GameActivity activity) {

        if(mAdManager != null) {
            mAdManager.onStart();
        }

        if(mFacebookImpl != null) {
            mFacebookImpl.onStart();
        }
        
        if (mGameSocialNetwork == null) {
            createGameSocialNetwork();
        } else {
            mGameSocialNetwork.onStart(getMainActivity());
        }
        
        if(mSocialNetworkImpl != null) {
            mSocialNetworkImpl.onStart();
        }
    }

    /**
     * Pauses sound, ads and the game network. The native app is paused only by the destroy
     * command, not here.
     */
    private void onActivityPause(GameActivity activity) {
        logging(Log.VERBOSE, "onActivityPause");

        mAndroidSound.onPause();
        if (mAdManager != null) {
            mAdManager.onPause();
        }

        if (mGameSocialNetwork != null) {
            mGameSocialNetwork.onPause();
        }
    }

    /**
     * Stops each helper that exists. The in-app system and native app get no stop call.
     */
    private void onActivityStop(GameActivity activity) {
        logging(Log.VERBOSE, "onActivityStop");

        if(mAdManager != null) {
            mAdManager.onStop();
        }
        if(mFacebookImpl != null) {
            mFacebookImpl.onStop();
        }
        if(mGameSocialNetwork != null) {
            mGameSocialNetwork.onStop();
        }
        if(mSocialNetworkImpl != null) {
            mSocialNetworkImpl.onStop();
        }
    }

    /**
     * Destroys the ad manager, pauses the game network, pauses the native app and pauses sound.
     * The service itself keeps running.
     */
    private void onActivityDestroy(GameActivity activity) {
        
        if (mAdManager != null) {
            mAdManager.onDestroy();
        }

        if (mGameSocialNetwork != null) {
            mGameSocialNetwork.onPause();
        }

        OFAndroidApp.pause_onCommonThread();

        mAndroidSound.onPause();
    }

    /**
     * Every helper receives every result, whatever the request code. When the game network is
     * still null it is created instead, so that particular result never reaches it.
     */
    private void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data) {
        if(mFacebookImpl != null) {
            mFacebookImpl.onActivityResult(requestCode, resultCode, data);
        }
 
        if(mInternalInAppSystem != null) {
            mInternalInAppSystem.handleActivityResult(requestCode, resultCode, data);
        }
        if (mGameSocialNetwork == null) {
            createGameSocialNetwork();
        } else {
            mGameSocialNetwork.onActivityResult(requestCode, resultCode, data);
        }
        
        if(mSocialNetworkImpl != null) {
            mSocialNetworkImpl.onActivityResult(requestCode, resultCode, data);
        }

        logging(Log.VERBOSE, "onActivityResult");
    }

    /**
     * Only Facebook saves state into the bundle.
     */
    private void onSaveInstanceState(Bundle outState) {
        logging(Log.VERBOSE, "onSaveInstanceState");
        if(mFacebookImpl != null) {
            mFacebookImpl.onSaveInstanceState(outState);
        }
    }

    /**
     * commit writes synchronously, so the new type is on disk before this returns.
     */
    private void changeStoredVersionType(String type) {
        final SharedPreferences prefs = getSharedPreferences(VERSION_TYPE, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("version", type);
        editor.commit();
    }

    /**
     * Returns null until a version type has been stored. getVersionType then falls back to the
     * resource.
     */
    private String getStoredVersionType() {
        return getSharedPreferences(VERSION_TYPE, MODE_PRIVATE).getString("version", null);
    }

    /**
     * Returns false when the in-app system is missing or reports itself disabled. The log text
     * mentions the public key, but the check only calls isInAppEnabled.
     */
    private boolean checkInAppEnabled() {
        boolean enabled = true;
        if (!isInAppEnabled()) {
            logging(Log.ERROR, "In-App Purchasing is not supported (no 'playstore_public_key' specified?)");
            enabled = false;
        }
        return enabled;
    }

    // Logging is disabled in this build
    private static void logging(int priority, String msg) {
    }

    private static void logging(int priority, String msg, Throwable tr) {
    }
    
    /**
     * Returns null when no GameActivity exists. Each caller must check for that.
     */
    private Activity getMainActivity() {
        Activity activity = GameActivity.getInstance();
        
        if (activity == null) {
            logging(Log.ERROR, "No running activity detected!");
        }
        
        return activity;
    }

    /**
     * Returns null instead of throwing when the Player constructor fails.
     */
    public Player createPlayer(String filename, long nativePlayer) {
        Player player = null;
        try {
            player = new Player(this, filename, nativePlayer);
        } catch (Exception e) {
            logging(Log.ERROR, "Can't create player for \"" + filename + "\"", e);
        }
        return player;
    }

    public AndroidSound getAndroidSound() {
        return mAndroidSound;
    }
    
    /**
     * Builds a UUID from the ANDROID_ID hash as the high 64 bits. The low 64 bits are the device
     * id hash shifted left 32 and ORed with the SIM serial hash. It then returns the MD5 of the
     * UUID text as lowercase hex. BigInteger drops leading zeros, so the result can be shorter
     * than 32 characters. Any exception, such as a null ANDROID_ID or a refused telephony call,
     * returns null.
     */
    public String getUDID() {
        String UDID = null;
        try {
            final TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
            final String tmDevice, tmSerial;
            long tmDeviceLo = 0;
            long tmSerialLo = 0;
            tmDevice = tm.getDeviceId();
            if( tmDevice != null ) {
                tmDeviceLo = tmDevice.hashCode();
            }
            tmSerial = tm.getSimSerialNumber();
            if( tmSerial != null ) {
                tmSerialLo = tmSerial.hashCode();
            }
            final String androidId = Settings.Secure.getString(getContentResolver(),
                                                      Settings.Secure.ANDROID_ID);
            final UUID deviceUuid = new UUID(androidId.hashCode(),
                                             (tmDeviceLo << 32) | tmSerialLo);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The UUID text is plain ASCII, so its char count equals its UTF-8 byte count.
            digest.update(deviceUuid.toString().getBytes("UTF-8"), 0, deviceUuid.toString().length());
            BigInteger bigInt = new BigInteger(1, digest.digest());
            UDID = bigInt.toString(16);
        } catch (Exception e) {
            logging(Log.ERROR, "Can't get UDID", e);
        }
        return UDID;
    }

    /**
     * The argument is either JSON or a plain URL. Text that fails to parse as JSON, including a
     * JSON object without a "store" field, is opened in a browser. A JSON object whose store
     * matches the single value checked goes to nookStore with its "ean" field. Any other store
     * value does nothing.
     */
    public void openBrowserWithUrl(String url) {
        boolean isBrowser = false;
        try {
            JSONObject jsonUrl = new JSONObject(url);

            if(((String)jsonUrl.get("store")).equals("nook")) {
                nookStore(jsonUrl.getString("ean"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isBrowser = true;
        }
        
        if(isBrowser) {
            try {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Service context rather than from an activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                logging(Log.ERROR, "Couldn't open browser with url \"" + url + "\"", e);
            }
        }
    }

    /**
     * Sends the custom shop-details action with the product id. If no app handles the action, the
     * exception is caught and nothing opens.
     */
    public void nookStore(String ean) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.bn.sdk.shop.details");
            intent.putExtra("product_details_ean", ean);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            logging(Log.ERROR, "Exception: ", ex);
        }
    }
    
    /**
     * Boolean.valueOf(null) is false, so a missing can_send_mail resource means mail is off.
     */
    public boolean isCanSendMail() {        
        return Boolean.valueOf(getResourceString("can_send_mail"));
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps, and the chooser has an empty title.
     * The chooser is started from the activity, so with no activity the NullPointerException is
     * caught and no mail screen opens.
     */
    public void sendMail(String addr, String subj, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {addr});
            intent.putExtra(Intent.EXTRA_SUBJECT, subj);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GameActivity.getInstance().startActivity(Intent.createChooser(intent, ""));
        } catch (Exception e) {
            logging(Log.ERROR, "Couldn't send mail", e);
        }
    }

    public String getPackage() {
        String ret = null;
        try {
            ret = getPackageName();
        } catch (Exception e) {
            logging(Log.ERROR, "Couldn't get package", e);
        }
        return ret;
    }
    
    /**
     * Splits the ids on commas without trimming, so "a, b" becomes "a" and " b". When in-app is
     * disabled, no activity exists or the system is missing, the method returns without ever
     * calling the native price callback.
     */
    public void retrievePriceList(String listOfInApps, final long opaque) {
        logging(Log.ERROR, listOfInApps);
        try {
            logging(Log.DEBUG, "retrievePriceList 1");

            if (!checkInAppEnabled()) {
                return;
            }
            logging(Log.DEBUG, "retrievePriceList 2");

            Activity activity = getMainActivity();
            if (activity == null) {
                return;
            }
    
            String[] splitted = listOfInApps.split(",");
            List<String> lst = Arrays.asList(splitted);
            logging(Log.DEBUG, "retrievePriceList 3");

            if(mInternalInAppSystem != null) {
                InAppCallback callback = new InAppCallback() {
                    @Override
                    public void callback(HashMap<String, Object> args) {
                        // The opaque value comes from the result map, not the captured parameter,
                        // so the in-app implementation must put it back. A missing "opaque" throws
                        // when unboxed.
                        retrievePriceListSend((String)args.get("prices"), (Long)args.get("opaque"));
                    }
                };
                mInternalInAppSystem.retrievePriceList(lst, opaque, callback);
            }
        } catch (Exception e) {
            logging(Log.ERROR, "Couldn't retrieve price list");
        }
        
        logging(Log.DEBUG, "retrievePriceList 5");
    }

    /**
     * Both this method and the native callback are static synchronized, so they share the class
     * lock. Concurrent price replies therefore reach the native side one at a time.
     */
    public synchronized static void retrievePriceListSend(String prices, final long opaque) {
        Log.d("UCK GAME","PricesGet " + prices);
        retrievePriceListCallback(prices, opaque);
    }
    private static synchronized native void retrievePriceListCallback(String prices, long opaque);

    /**
     * Same gating as retrievePriceList. When any gate fails, no purchases callback is sent.
     */
    public void retrievePurchases(final long opaque) {
        try {
            logging(Log.DEBUG, "retrievePurchases 1");
            if (!checkInAppEnabled()) {
                return;
            }
            logging(Log.DEBUG, "retrievePurchases 2");
            Activity activity = getMainActivity();
            if (activity == null) {
                return;
            }
            logging(Log.DEBUG, "retrievePurchases 3");
            if( mInternalInAppSystem != null ) {
                InAppCallback callback = new InAppCallback() {
                    @Override
                    public void callback(HashMap<String, Object> args) {
                        retrievePurchasesSend((String)args.get("items"), (Long)args.get("opaque"));
                    }
                };
                mInternalInAppSystem.retrievePurchases(opaque, callback);
            }
        } catch (Exception e) {
            logging(Log.ERROR, "Couldn't retrieve purchases");
        }
        
        logging(Log.DEBUG, "retrievePurchases 5");
    }

    public static void retrievePurchasesSend(String items, final long opaque) {
        retrievePurchasesCallback(items, opaque);
    }
    private static native void retrievePurchasesCallback(String items, long opaque);

    /**
     * Returns false whenever the in-app system was not created, whatever its configuration says.
     */
    public boolean isInAppEnabled() {
        if( mInternalInAppSystem != null ) {
           return mInternalInAppSystem.isInAppEnabled();
        } else {
            logging(Log.ERROR, "Game havn't internal inapp system");
            return false;
        }
    }

    /**
     * A missing inapp_support resource means true, unlike most flags here, which default to false.
     */
    public boolean hasInAppSupport() {
        String support = getResourceString("inapp_support");
        return (support != null) ? Boolean.valueOf(support) : true;
    }

    /**
     * The purchase callback sets the reload flag and reports an empty inAppId, unlike the default
     * callback, which forwards the id. Gating failures return without any callback.
     */
    public void buyInApp(String name, final long opaque) {
        try {
            if (!checkInAppEnabled()) {
                return;
            }
            
            Activity activity = getMainActivity();
            if (activity == null) {
                return;
            }
            if( mInternalInAppSystem != null ) {
                InAppCallback callback = new InAppCallback() {
                    @Override
                    public void callback(HashMap<String, Object> args) {
                        GameUnlockReceiver.IS_NEED_RELOAD = true;
                        buyInAppSend((Long)args.get("opaque"), 
                                     (String)args.get("receiptString"),
                                     (Boolean)args.get("success"), 
                                     (String)args.get("errorMsg"),
                                     "");
                    }
                };
                mInternalInAppSystem.buyInApp(name, opaque, callback);
            }
        } catch (Exception e) {
            logging(Log.ERROR, "Couldn't buy In-App item", e);
        }
    }

    /**
     * Static, so the in-app callbacks can reach the native side without a service reference.
     */
    public static void buyInAppSend(final long opaque, String receiptString, boolean success, String errorMsg, String inAppId) {
        logging(Log.ERROR, "buyInAppSend");
        buyInAppCallback(opaque, receiptString, success, errorMsg, inAppId);
    }
    private static native void buyInAppCallback(long opaque, String receiptString, boolean success, String errorMsg, String inAppId);

    /**
     * Uses the same gating and opaque round-trip as buyInApp, but reports only success and an
     * error message.
     */
    public void consumeInApp(String name, final long opaque) {
        try {
            if (!checkInAppEnabled()) {
                return;
            }
            
            Activity activity = getMainActivity();
            if (activity == null) {
                return;
            }
            if( mInternalInAppSystem != null ) {
                InAppCallback callback = new InAppCallback() {
                    @Override
                    public void callback(HashMap<String, Object> args) {
                        consumeInAppSend((Long)args.get("opaque"),
                                         (Boolean)args.get("success"),
                                         (String)args.get("errorMsg"));
                    }
                };
                mInternalInAppSystem.consumeInApp(name, opaque, callback);
            }
        } catch (Exception e) {
            logging(Log.ERROR, "Couldn't consumeInApp", e);
        }
    }

    public static void consumeInAppSend(final long opaque, boolean success, String errorMsg) {
        logging(Log.ERROR, "consumeInAppSend");
        consumeInAppCallback(opaque, success, errorMsg);
    }
    private static native void consumeInAppCallback(long opaque, boolean success, String errorMsg);

    /**
     * A stored override wins over the version_type resource. If reading either one throws, the
     * result is "debug".
     */
    public String getVersionType() {
        String type = null;
        try {
            type = getStoredVersionType();
            if (type == null) {
                type = mRes.getString("version_type");
            }
        } catch (Exception e) {
            logging(Log.WARN, "Couldn't retrieve version type", e);
            type = "debug";
        }
        return type;
    }

    /**
     * Errors are logged and otherwise ignored, so the caller cannot tell whether the type was
     * stored.
     */
    public void setVersionType(String type) {
        try {
            changeStoredVersionType(type);
        } catch (Exception e) {
            logging(Log.ERROR, "Couldn't set version type", e);
        }
    }

    public String getGameID() {
        return getResourceString("game_id");
    }

    public String getShortGameID() {
        return getResourceString("short_game_id");
    }

    /**
     * For example, brand "B", product "P" and model "M" give "B P (M)".
     */
    public String getDeviceDesc() {
        return Build.BRAND + " " + Build.PRODUCT + " (" + Build.MODEL + ")";
    }

    /**
     * Never returns null: a missing resource gives "". The next two getters follow the same rule.
     */
    public String getReviewUrl() {
        String ret = getResourceString("review_url");
        return ret != null ? ret : "";
    }

    public String getFullMarketLink() {
        String ret = getResourceString("full_market_link");
        return ret != null ? ret : "";
    }

    public String getResourceValue(String params) {
        String ret = getResourceString(params);
        return ret != null ? ret : "";
    }


    /**
     * Uppercases the store id. A missing store_id resource throws NullPointerException here, and
     * nothing catches it.
     */
    public String getStore() {
        return getResourceString("store_id").toUpperCase();
    }

    /**
     * Uppercases the platform. As with getStore, a missing resource throws.
     */
    public String getPlatform() {
        return getResourceString("platform").toUpperCase();
    }

    /**
     * Returns the default locale's country code, or "" if that lookup throws.
     */
    public String getRegion() {
        String country = "";
        try {
            country = Locale.getDefault().getCountry();
        } catch (Exception e) {
            logging(Log.WARN, "Couldn't retrieve region", e);
        }
        return country;
    }
    
    /**
     * Puts the default language first, then every available locale's language. Each is followed by
     * a space, and duplicates are kept. For example, default "en" with locales en_US, en_GB and fr
     * gives "EN EN EN FR ". Locale.US keeps the uppercasing independent of the device language,
     * for instance of Turkish dotted-i rules.
     */
    public String getSystemLocalizationList() {
        Locale[] locales = Locale.getAvailableLocales();
        String localesString = Locale.getDefault().getLanguage().toUpperCase(Locale.US) + " ";
        for (int i = 0; i < locales.length; i++) {
            localesString +=  locales[i].getLanguage().toUpperCase(Locale.US);
            localesString += " ";
        }
        
        return localesString;
    }

    /**
     * Falls back to "o_O" when the package lookup fails.
     */
    public String getVersion() {
        String version = "o_O";
        try {
            version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return version;
    }

    public boolean isExternalInAppSystem() {
        logging(Log.ERROR, "isExternalInAppSystem: " + getResourceString("external_inapp_system"));
        // Only the exact text "true", in any case, enables the external system. A missing key
        // gives false.
        return Boolean.valueOf(getResourceString("external_inapp_system"));
    }

    /**
     * Every resource read in this class goes through here. Any exception, including one raised
     * before mRes is set, becomes null.
     */
    public String getResourceString(String key) {
        String ret = null;
        try {
            ret = mRes.getString(key);
        } catch (Exception e) {
            logging(Log.WARN, "Couldn't retrieve key" + key, e);
        }
        return ret;
    }
    private static native boolean isSplashScreenActive();

    /**
     * Returns the path of the installed APK file.
     */
    public String getApkFileName() {
        return getPackageResourcePath();
    }

    /**
     * Names ending in ".json" get ".amr" appended, so "ui/a.json" becomes "ui/a.json.amr". The
     * folder is "/" + the part before the last separator, so the name must contain a separator or
     * substring throws. Only IOException is caught, and on it the callback still runs with an
     * empty array and size 0.
     */
    public void loadResource(String filename, final long opaque) {
        byte [] data = new byte[0];
        try {
            final int i = filename.lastIndexOf('.');
            if(i > 0 && filename.substring(i+1).equals("json")) {
                filename = filename + ".amr";
            }

            String filepath = "/"+filename.substring(0, filename.lastIndexOf(File.separator));
            if (filename.startsWith("/")) {
                filename = filename.substring(1);
            }
            InputStream inputStream;
            // The disk branch needs a name without a leading slash. For example, dataDir "/d/app"
            // and name "d/app/files/s.txt" give folder "/d/app/files", which matches. A leading
            // slash would give "//d/app/files" and fall through to assets.
            if (filepath.equals(this.getApplicationInfo().dataDir + "/" + FILES_DIR)) {
                inputStream = new FileInputStream(filename);
            } else if(DebugAssets && DebugAssetsFolder(filename) != null) {
                inputStream = new FileInputStream(DebugAssetsFolder(filename)); 
            } else {
                // Asset names are relative, which is why the leading slash was stripped above.
                inputStream = getApplicationContext().getAssets().open(filename);
            }
            // The buffer is sized from available() and filled by a single read call.
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        } catch (IOException e) {
            logging(Log.ERROR, "Can't load resources", e);
        }
        loadResourceCallback(opaque, data, Array.getLength(data));
    }
    private static native void loadResourceCallback(long opaque, byte[] data, int size);


    /**
     * Everything runs on the UI thread of the current activity. It builds an Intent for the in-app
     * activity class, loaded by name, and puts the reply callback, the opaque value and two
     * resource strings into its extras. Exceptions thrown while posting are caught. Errors inside
     * the runnable run on the UI thread, outside this catch.
     */
    public void buyManaExternalInAppSystem(final long opaque) {
        logging(Log.ERROR, "buyManaExternalInAppSystem");
        try {
            GameActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    InAppCallbackExternalSystem callback = new InAppCallbackExternalSystem() {
                        private static final long serialVersionUID = 1L;
                        @Override
                        public void callback(HashMap<String, Object> args) {
                            // The reply's opaque value and purchase flag come from the result map
                            // and must both be present.
                            buyManaSendExternalInAppSystem(((Long)args.get("opaque")).longValue(), ((Boolean)args.get("isBuy")).booleanValue());
                        }
                        private void writeObject(ObjectOutputStream out) { }
                        private void readObject(ObjectInputStream in) { }
                    };
                    Intent intent = null;
                    try{
                        Class<?> clazz = Class.forName("com.dalbelio.inappimpl.InAppImpl");
                        intent = new Intent(GameActivity.getInstance(), clazz);
                    } catch(Exception ex) {
                        StackTraceElement[] els = ex.getStackTrace();
                        for(StackTraceElement element : els) {
                            logging(Log.ERROR, element.toString());
                        }
                    }
                    intent.putExtra("mCallback", callback);
                    intent.putExtra("mOpaque", opaque);
                    intent.putExtra("mIdService", getResourceString("fortumo_id_service"));
                    intent.putExtra("mSecretKey", getResourceString("fortumo_secret_key"));
                    GameActivity.getInstance().startActivity(intent);
                }
            });
        } catch(Exception e) {
            logging(Log.ERROR, "Can't create external in-app system");
        }
    }
    
    public static void buyManaSendExternalInAppSystem(final long opaque, boolean isBuy ) {
        logging(Log.VERBOSE, "Callback from activity");
        buyManaCallbackExternalInAppSystem(opaque, isBuy);
    }
    private static native void buyManaCallbackExternalInAppSystem(long opaque, boolean isBuy);

    /**
     * A null or empty value removes the key instead of storing it, so writing "" reads back as
     * null. These keys share the file used for the stored version type.
     */
    public void setSharedPreferences(String key, String value) {
        final SharedPreferences prefs = getSharedPreferences(VERSION_TYPE, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        if(value == null || value.equals("")) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }
    
    /**
     * Returns null for an absent key. isConnectedTwitter relies on that.
     */
    public String getSharedPreferences(String key) {
        return getSharedPreferences(VERSION_TYPE, MODE_PRIVATE).getString(key, null);
    }

    /**
     * Reports only that the network object exists, not whether it is connected. isConnectToGSN
     * below returns the same value.
     */
    public boolean hasGameSocialNetwork() {
        return (mGameSocialNetwork != null);
    }
    
    /**
     * A callback is passed only when the network is not yet connected. When it is already
     * connected, null is passed, and no native connect callback is sent from here.
     */
    public void connectToGameCenter(final long opaque) {
        if (mGameSocialNetwork != null) {
            IGSNCallback callback = null;
            if (!mGameSocialNetwork.isConnect()) {
                callback = new IGSNCallback() {
                    @Override
                    public void callback(boolean result) {
                        connectToSocialNetworkCallback(opaque, result);
                    }
                };
            }
            mGameSocialNetwork.connectToGameCenter(callback);
        }
    }
    private static native void connectToSocialNetworkCallback(long opaque, boolean result);
    
    public void reportAchievement(String achievementName, float percent) {
        if (mGameSocialNetwork != null) {
            mGameSocialNetwork.reportAchievement(achievementName, percent);
        }
    }    
    
    /**
     * The network implementation takes the score before the key, the reverse of this method's
     * parameters.
     */
    public void reportScore(String key, long score) {
        if (mGameSocialNetwork != null) {
            mGameSocialNetwork.reportScore(score, key);
        }
    }
    
    /**
     * When not connected, the callback shows the achievements again after a successful connect,
     * passing null to avoid another callback. When already connected, it shows them directly. A
     * failed connect shows nothing.
     */
    public void showAchievements() {
        logging(Log.ERROR, "showAchievements");
        Log.e(TAG, "showAchievements 1");
        if (mGameSocialNetwork != null) {
            IGSNCallback callback = null;
            if (!mGameSocialNetwork.isConnect()) {
                logging(Log.DEBUG, "showAchievements 2");
                callback = new IGSNCallback() {
                    @Override
                    public void callback(boolean result) {
                        if (result)
                            mGameSocialNetwork.showAchievements(null);
                    }
                };                                    
            }
            logging(Log.DEBUG, "showAchievements 3");
            mGameSocialNetwork.showAchievements(callback);
            logging(Log.DEBUG, "showAchievements 4");
            logging(Log.ERROR, "!showAchievements");
        }
    }
    
    /**
     * Same connect-then-show pattern as showAchievements, for the leaderboard named by game.
     */
    public void showLeaderboard(final String game) {
        if (mGameSocialNetwork != null) {
            IGSNCallback callback = null;
            if (!mGameSocialNetwork.isConnect()) {
                callback = new IGSNCallback() {
                    @Override
                    public void callback(boolean result) {
                        if (result)
                            mGameSocialNetwork.showLeaderboard(game, null);
                        
                    }
                };                                    
            }
            mGameSocialNetwork.showLeaderboard(game, callback);
        }
    }
    
    public boolean isConnectToGSN() {
        return (mGameSocialNetwork != null);
    }

    /**
     * Defaults to false when google_plus_support is missing.
     */
    public boolean isGooglePlaySupport() {
        boolean isSupport = false;
        String res = getResourceString("google_plus_support");
        if(res != null) {
            isSupport = Boolean.valueOf(res);
        }
        return isSupport;
    }
    /**
     * The reply's opaque value comes from the result map, with the connect flag and the account
     * id. All three keys must be present, and the two boxed ones would throw if missing.
     */
    private void connectToGooglePlus(final long opaque) {
        if (mSocialNetworkImpl != null) {
            mSocialNetworkImpl.connect(opaque, new ISocialNetworkCallback() {
                @Override
                public void callback(HashMap<String, Object> args) {
                    boolean isConnect = (Boolean)args.get("mIsConnect");
                    long opaque = (Long)args.get("mOpaque");
                    String id = (String)args.get("mId");
                    connectToGooglePlusCallback(opaque, isConnect, id);
                }
            });
        }
    }
    private void disconnectToGooglePlus() {
        if (mSocialNetworkImpl != null) {
            mSocialNetworkImpl.disconnect();          
        }
    }
    private static native void connectToGooglePlusCallback(long opaque, boolean isConnect, String id);

    private boolean isConnectToGooglePlus() {
        boolean res = false;
        if(mSocialNetworkImpl != null) {
            res = mSocialNetworkImpl.isConnect();
        }
        return res;
    }

    /**
     * Without the sign-in network it fails at once with false. Otherwise it takes "message" from
     * the data via FacebookImpl.parseInJava and pairs it with review_url as JSON. On a
     * JSONException it shares an empty string instead. The result's "mIsConnect" flag is what
     * reaches the native side.
     */
    private void shareToGooglePlus(String data, final long opaque) {
        if(mSocialNetworkImpl == null) {
            shareToGooglePlusCallback(opaque, false);
        } else {
            String message = "";
            String shareData = "";
            try {
                message = FacebookImpl.parseInJava(data).get("message");
                String link = getResourceString("review_url");
                JSONObject resultJson = new JSONObject();
                resultJson.put("message", message);
                resultJson.put("link", link);
                shareData = resultJson.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Faild parse json message");
            }
            mSocialNetworkImpl.share(shareData, opaque, new ISocialNetworkCallback() {
                @Override
                public void callback(HashMap<String, Object> args) {
                    boolean isConnect = (Boolean)args.get("mIsConnect");
                    long opaque = (Long)args.get("mOpaque");
                    shareToGooglePlusCallback(opaque, isConnect);
                }
            });
        }
    }
    private static native void shareToGooglePlusCallback(long opaque, boolean isConnect);

    /**
     * Ice Cream Sandwich is API level 14. Below it Twitter is off whatever the resource says.
     */
    public boolean isTwitterSupport() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return false;
        }

        return Boolean.valueOf(getResourceString("twitter_support"));
    }

    public static TwitterImpl getTwitterInstance() {
        return mTwitterImpl;
    }

    /**
     * Does nothing but log when Twitter was never created. The Twitter methods below share this
     * rule.
     */
    public void connectTwitter(long opaque) {
        if(mTwitterImpl != null) {
            mTwitterImpl.connect(opaque);
        } else {
            logging(Log.ERROR, "Twitter instance is null");
        }
    }

    public void disconnectTwitter() {
        if(mTwitterImpl != null) {
            mTwitterImpl.disconnect();
        }
    }

    /**
     * When a share is pending, the connect result is not reported. Instead the pending message is
     * shared with the same opaque value. mTwitterImpl must be non-null here, because nothing
     * checks it.
     */
    public static synchronized void connectTwitterSendCallback(HashMap<String,Object> args) {
        long opaque = (Long)args.get("opaque");
        if(mTwitterImpl.isSharing()) {
            mTwitterImpl.share(TwitterImpl.getSharedMessage(), opaque);
        } else {
            Boolean isConnect = (Boolean)args.get("isConnect");
            String id = (String)args.get("id");
            connectTwitterCallback(opaque, isConnect, id);
        }
    }
    private static native void connectTwitterCallback(long opaque, boolean isConnect, String id);

    /**
     * True whenever "tokenSecretTwitter" is stored in the shared preferences, even if mTwitterImpl
     * was never created.
     */
    public boolean isConnectedTwitter() {
        return getSharedPreferences("tokenSecretTwitter") != null;
    }

    public void shareTwitter(String msg, long opaque) {
        if(mTwitterImpl != null) {
            mTwitterImpl.share(msg, opaque);
        } else {
            logging(Log.ERROR, "Twitter instance is null");
        }
    }

    /**
     * A missing "isSharing" or "opaque" entry throws when unboxed.
     */
    public static synchronized void shareTwitterSendCallback(HashMap<String, Object> args) {
        logging(Log.ERROR, "shareTwitterSendCallback");

        Boolean isSharing = (Boolean)args.get("isSharing");
        long opaque = (Long)args.get("opaque");
        shareTwitterCallback(opaque, isSharing);
    }
    private static native void shareTwitterCallback(long opaque, boolean isSharing);   
    
    /**
     * Passes the opaque value first and the message second, the reverse of this method's
     * parameters. checkFollowTwitter below does the same.
     */
    public void connectAndShareTwitter(String msg, long opaque) {
        if(mTwitterImpl != null) {
            mTwitterImpl.connectAndShare(opaque, msg);
        } else {
            logging(Log.ERROR, "Twitter instance is null");
        }
    }

    public void checkFollowTwitter(String msg, long opaque) {
        if(mTwitterImpl != null) {
            mTwitterImpl.checkFollow(opaque, msg);
        } else {
            logging(Log.ERROR, "Twitter instance is null");
        }
    }
    public static void checkFollowTwitterSendCallback(long opaque, boolean isLike, String msg) {
        logging(Log.ERROR, "checkFollowTwitterSendCallback");
        checkFollowTwitterCallback(opaque, isLike, msg);
    }
    private static native void checkFollowTwitterCallback(long opaque, boolean isLike, String msg);

    // Facebook
    public boolean isFacebookSupport() {
        
        // A missing facebook_support resource means true, so Facebook is on unless it is turned
        // off explicitly.
        String res = getResourceString("facebook_support");
        
        if( res == null ){
            return true;
        } else {
            return Boolean.valueOf(res);
        }
    }
  
    public static void connectFacebookSendCallback(long opaque, boolean isConnect, String id, String accessToken) {
        connectFacebookCallback(opaque, isConnect, id, accessToken);
    }
    private static native void connectFacebookCallback(long opaque, boolean isConnect, String id, String accessToken);

    // connect to facebook
    public void connectFacebook(final long opaque) {
        // Facebook exists only after the create command has run with support on. Before that, this
        // and the following Facebook methods only log.
        if(mFacebookImpl != null) {
            mFacebookImpl.connect(opaque);
        } else {
            logging(Log.ERROR, "Facebook impl is null");
        }
    }

    // disconnect from facebook
    public void disconnectFacebook() {
        if(mFacebookImpl != null) {
            mFacebookImpl.disconnect();
        } else {
            logging(Log.ERROR, "Facebook impl is null");
        }
    }

    // is connected to facebook
    public boolean isConnectedFacebook() {
        // Returns false rather than throwing when Facebook was never created.
        return mFacebookImpl != null ? mFacebookImpl.isConnect() : false;
    }

    public static void shareFacebookSendCallback(long opaque, boolean isShare) {
        logging(Log.ERROR, "shareFacebookSendCallback");
        shareFacebookCallback(opaque, isShare);
    }
    private static native void shareFacebookCallback(long opaque, boolean isSharing);   
    
    // share message
    public void shareFacebook(String msg, final long opaque) {
        if(mFacebookImpl != null) {
            mFacebookImpl.share(msg, opaque);
        } else {
            logging(Log.ERROR, "Facebook impl is null");
        }
    }

    /**
     * As with Twitter, the implementation takes the opaque value first and the message second.
     */
    public void connectAndShareFacebook(String msg, long opaque) {
        if(mFacebookImpl != null) {
            mFacebookImpl.connectAndShare(opaque, msg);
        } else {
            logging(Log.ERROR, "Facebook impl is null");
        }
    }

    public static void checkLikeFacebookSendCallback(long opaque, boolean isLike, String msg) {
        logging(Log.ERROR, "checkLikeFacebookSendCallback");
        checkLikeFacebookCallback(opaque, isLike, msg);
    }
    private static native void checkLikeFacebookCallback(long opaque, boolean isLike, String msg);
    
    /**
     * The link to check is passed after the opaque value.
     */
    public void checkLikeFacebook(String infoLink, long opaque) {
        if(mFacebookImpl != null) {
            mFacebookImpl.checkLike(opaque, infoLink);
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    // function facebook analytic events
    private void tutorialCompleteEvent(){
        if(mFacebookImpl != null) {
            mFacebookImpl.tutorialComplete();
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    /**
     * Each analytics method below forwards one event to the Facebook helper when it exists and
     * otherwise does nothing useful.
     */
    private void inappBuyEvent(String inapp, float price){
        if(mFacebookImpl != null) {
            mFacebookImpl.inappBuyEvent(inapp, price);
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    private void inappClickEvent(String inapp, float price) {
        if(mFacebookImpl != null) {
            mFacebookImpl.inappClickEvent(inapp, price);
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    private void socialNetConnectionSuccessEvent(){
        if(mFacebookImpl != null) {
            mFacebookImpl.socialNetConnectionSuccessEvent();
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    private void shopItemBuyEvent(String commodityName, float price) {
        if(mFacebookImpl != null) {
            mFacebookImpl.shopItemBuyEvent(commodityName, price);
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    private void fullMarketLinkClickedEvent(){
        if(mFacebookImpl != null) {
            mFacebookImpl.fullMarketLinkClickedEvent();
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    private void elementDiscoveredEvent(int elements){
        if(mFacebookImpl != null) {
            mFacebookImpl.elementDiscoveredEvent(elements);
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    private void launchApplicationEvent(){
        if(mFacebookImpl != null) {
            mFacebookImpl.launchApplicationEvent();
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    private void sendUDIDEvent(String event, String udid){
        if(mFacebookImpl != null) {
            mFacebookImpl.sendUDIDEvent(event, udid);
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    private void adManaCostEvent(String adId, String adName, int mana){
        if(mFacebookImpl != null) {
            mFacebookImpl.adManaCostEvent(adId, adName, mana);
        } else {
            logging(Log.ERROR, "FacebookImpl is null");
        }
    }

    /**
     * Converts bytes to whole MiB with integer division, so 1572864 bytes gives 1.
     */
    private long getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem / 1048576L;
    }

    /**
     * Returns true only when is_need_flush is "true" and the available MiB is below
     * need_available_ram. For example, 300 available against "512" gives true. When flushing is
     * enabled, a missing or non-numeric threshold makes parseLong throw, and nothing catches it.
     */
    public boolean isFlushMemory(long usedMemory) {
        boolean ret = false;
        if (Boolean.valueOf(getResourceString("is_need_flush"))) {
            
            long availMemory = getAvailableMemory();
            
            if(availMemory < Long.parseLong(getResourceString("need_available_ram")) ) {
                ret = true;
            }
        }
        return ret;
    }
    
    public boolean supportsLocalNotifications() {
        return Boolean.valueOf(getResourceString("support_local_notification"));
    }

    public String getAppName() {
        return getResourceString("app_name");
    }

    /**
     * Schedules nothing unless local notifications are enabled. A missing app name becomes an
     * empty title. The text is passed twice to the alarm, and the delay is given in seconds from
     * now.
     */
    public void setupLocalNotification(String text, long secondsFromNow) {
        if (supportsLocalNotifications()) {
            String title = getAppName();
            if (title == null) {
                title = "";
            }
            AlarmManager.createAndScheduleAlarm(this.getApplicationContext(), title, text, text, secondsFromNow);
        }
    }

    public void clearLocalNotifications() {
        AlarmManager.clearAllAlarms(this.getApplicationContext());
    }
    
    public boolean supportsRemoteNotifications() {
        return Boolean.valueOf(getResourceString("support_remote_notification"));
    }
    
    public void setRemoteNotifications(boolean on) {
    }
    
    public boolean getRemoteNotification() {
        return true;
    }

    /**
     * Throws NullPointerException when no activity is running.
     */
    public void exitGame() {
        GameActivity.getInstance().exitGame();
    }

    /* methods for AD SDK */

    public boolean haveAd() {
        // A missing have_ad resource means true.
        String value = getResourceString("have_ad");
        return (value != null) ? Boolean.valueOf(value) : true;
    }

    /**
     * Runs only while mAdManager is null. It gathers the ad resource strings, several user ids
     * taken from getUDID (which may be null), and four named callbacks into maps. It then loads
     * the ads class by name and initialises it with the current activity. If the class cannot be
     * loaded the field stays null, so a later call tries again.
     */
    public void initAd() {
        if(mAdManager == null) {
            Map<String,String> resources = new HashMap<String,String>();
            resources.put("tapjoy_app_id", getResourceString("tapjoy_app_id"));
            resources.put("tapjoy_secret_key", getResourceString("tapjoy_secret_key"));
            resources.put("nativex_app_id", getResourceString("nativex_app_id"));
            resources.put("nativex_app_name", getResourceString("nativex_app_name"));
            resources.put("nativex_package_name", getPackageName());
            resources.put("nativex_user_id", getUDID());
            resources.put("supersonic_app_id", getResourceString("supersonic_app_id"));
            resources.put("supersonic_app_user_id", getUDID());
            resources.put("applifier_app_id", getResourceString("applifier_app_id"));
            resources.put("adMobUnit", getResourceString("adMobUnit"));
            resources.put("chartboost_app_id", getResourceString("chartboost_app_id"));
            resources.put("chartboost_sig", getResourceString("chartboost_sig"));
            resources.put("appsponsor_zonid_rewarder", getResourceString("appsponsor_zonid_rewarder"));
            resources.put("appsponsor_userid", getResourceString("appsponsor_userid"));
            resources.put("colony_appId", getResourceString("colony_appId"));
            resources.put("colony_zone1", getResourceString("colony_zone1"));
            resources.put("colony_zone2", getResourceString("colony_zone2"));
            resources.put("vungle_app_id", getResourceString("vungle_app_id"));
            resources.put("playhaven_token", getResourceString("playhaven_token"));
            resources.put("playhaven_secret", getResourceString("playhaven_secret"));
            resources.put("sponsorpay_appid", getResourceString("sponsorpay_appid"));
            resources.put("sponsorpay_token", getResourceString("sponsorpay_token"));
            resources.put("aarki_key", getResourceString("aarki_key"));
            resources.put("aarki_placementId", getResourceString("aarki_placementId"));
            resources.put("flurry_app_secret", getResourceString("flurry_app_secret"));
            resources.put("flurry_ad_space", getResourceString("flurry_ad_space"));
            resources.put("flurry_secret_key", getResourceString("flurry_secret_key"));
            resources.put("flurry_callback_url", getResourceString("flurry_callback_url"));
            resources.put("trialpay_vic", getResourceString("trialpay_vic"));
            resources.put("trialpay_touchpointName", getResourceString("trialpay_touchpointName"));
            resources.put("trialpay_user_id", getUDID());

            // The map keys are the names under which the ad manager looks up each callback. Each
            // callback forwards to one of the static native methods declared at the end of the
            // class.
            Map<String,IAdsManagerCallback> callbacks = new HashMap<String,IAdsManagerCallback>();

            IAdsManagerCallback checkBonus = new IAdsManagerCallback() {
                @Override
                public void callback(String data) {
                    logging(Log.INFO, "GameService.forceCheckBonusCallback");
                    forceCheckBonusCallback(data);
                }
            };
            callbacks.put("checkBonus", checkBonus);

            IAdsManagerCallback updateMusic = new IAdsManagerCallback() {
                @Override
                public void callback(String data) {
                    logging(Log.INFO, "GameService.updateMusicSettingCallback()");
                    updateMusicSettingCallback();
                }
            };
            callbacks.put("updateMusic", updateMusic);

            IAdsManagerCallback endShowAd = new IAdsManagerCallback() {
                @Override
                public void callback(String data) {
                    logging(Log.INFO, "GameService.endShowAd()");
                    endShowAdCallback(data);
                }
            };
            callbacks.put("endShowAd", endShowAd);

            IAdsManagerCallback turnMusicOff = new IAdsManagerCallback() {
                @Override
                public void callback(String data) {
                    logging(Log.INFO, "GameService.turnMusicOff()");
                    turnMusicOffCallback();
                }
            };
            callbacks.put("turnMusicOff", turnMusicOff);
            
            try {
                mAdManager = (IAdsManager) Class.forName("com.dalbelio.ads.AdManager").newInstance();
                mAdManager.init(GameActivity.getInstance(), resources, callbacks);
            } catch(Exception ex) {
                logging(Log.ERROR, "Error: Create ads manager");
                StackTraceElement[] els = ex.getStackTrace();
                for(StackTraceElement el : els) {
                   logging(Log.ERROR, el.toString());
                }
            }
        }
    }

    /**
     * Returns 0 points when the ad manager was never created.
     */
    public int getAdPoints(String ad, String bonusId) {
        logging(Log.INFO, "GameService.getAdPoints " + ad + "  " + bonusId);
        return (mAdManager != null) ? mAdManager.getPoints(ad, bonusId) : 0;
    }

    public void spendAdPoints(String ad, String bonusId) {
        logging(Log.ERROR, "GameService::spendAdPoints");
        if(mAdManager != null) {
            mAdManager.spendPoints(ad, bonusId);
        }
    }

    boolean hasOffer(String adId) {
        logging(Log.ERROR, "GameService::hasOffer");
        return (mAdManager != null) ? mAdManager.hasOffer(adId) : false;
    }

    boolean hasInterstitial(String adId) {
        logging(Log.ERROR, "GameService::spendAdPoints");
        return (mAdManager != null) ? mAdManager.hasInterstitial(adId) : false;
    }

    /**
     * The video flag picks an interstitial. Otherwise a regular ad is shown, and without an ad
     * manager nothing happens.
     */
    public void showAd(String ad, String bonusId, boolean video) {
        logging(Log.INFO, "GameService.showAd  " + ad + " video:" + video);
        if(mAdManager != null) {
            if(video) {
                mAdManager.showInterstitial(ad, bonusId);
            } else {
                mAdManager.showAd(ad, bonusId);
            }
        }
    }

    /**
     * Treats both the large and xlarge screen size classes as tablets. The mask isolates the size
     * bits of screenLayout.
     */
    public boolean isTablet() {
        boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge) || (large);
    }

    // Migrates saves of the old standalone game into files
    private void convertOldSaveDD() {
        // Runs only when short_game_id is "dd", and a missing id throws. If either the old config
        // or the first element list holds data, it migrates the second list, writes the config
        // file and clears the default SharedPreferences. That clearing keeps the migration from
        // running twice.
        if (getResourceString("short_game_id").equals("dd")) {
            OldGameDD game = loadOldConfigDD();
            loadOldFile("found_elements_save.txt", game);
            if (game.mIsNeedLoad) {
                // The second list gets a null game, so its elements cannot change the episode
                // values.
                loadOldFile("found_elements_save_q1.txt", null);
                saveOldConfigDD(getOldDocPathDD() + "config.txt", game);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear().commit();
            }
        }
    }

    /**
     * Keys are filename + "_el_count" and filename + "_element_" + i. For example, "a.txt" with
     * count 2 reads "a.txt_element_0" and "a.txt_element_1". A count of 0 or the -1 default does
     * nothing. An element equal to "Sin" sets the episode to 2, and max episode never falls below
     * the episode. The count is reset to -1 afterwards so the list is not read again.
     */
    private void loadOldFile(String filename, OldGameDD game) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        String fname = filename + "_";
        List<String> elementList = new ArrayList<String>();
        int count = settings.getInt(fname + "el_count", -1);
        if (count > 0) {
            if (game != null) {
                game.mIsNeedLoad = true;
            }
            for (int i = 0; i < count; i++) {
                String name = fname + "element_" + i;
                String element = settings.getString(name, "");
                elementList.add(element);
                if (game != null && element.equals("Sin")) {
                    game.mEpisode = 2;
                }
                if (game != null && game.mMaxEpisode < game.mEpisode) {
                    game.mMaxEpisode = game.mEpisode;
                }
            }
            saveOldFile(filename, elementList);
            editor.putInt(fname + "el_count", -1);
            editor.commit();
        }
    }

    /**
     * Fixed folder of the older app, used for every migrated file.
     */
    private String getOldDocPathDD() {
        return "/data/data/com.dalbelio.doodledevil/files/";
    }

    /**
     * Overwrites the file with one element per line and skips empty elements. DataOutputStream
     * adds no buffer, so closing only the file stream loses nothing.
     */
    private void saveOldFile(String filename, List<String> elements) {
        String name = getOldDocPathDD() + filename;
        try (FileOutputStream out = new FileOutputStream(name, false)) {
            DataOutputStream dos = new DataOutputStream(out);
            for (String element : elements) {
                if (element.length() > 0) {
                    element = element + "\n";
                    dos.write(element.getBytes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Reads old settings only when "save_config" is true. Otherwise it returns defaults with
     * mEpisode 1 and mIsNeedLoad false, which tells convertOldSaveDD there is no saved config. The
     * hint timeout is stored in minutes and held here in seconds, so 5 becomes 300. Missing
     * timestamps default to the current time.
     */
    private OldGameDD loadOldConfigDD() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        OldGameDD game = new OldGameDD();
        if (settings.getBoolean("save_config", false)) {
            game.mFirstRun = settings.getBoolean("firstRun", true);
            game.mLastTimeBanner = settings.getLong("last_time_banner", getTime());
            game.mSound = settings.getInt("sound", 1) == 1;
            game.mMusic = settings.getInt("music", 1) == 1;
            game.mVoice = settings.getInt("voice", 1) == 1;
            game.mExtern.mLastBannerClick = settings.getLong("last_banner_click", getTime());
            game.mExtern.mLastPlayHavenClick = settings.getLong("last_ph_click", getTime());
            game.mExtern.mLastReviewClick = settings.getLong("last_review_click", getTime());
            game.mToolbar.mHintTimeout = settings.getInt("hint_timeout", 0) * 60;
            game.mToolbar.mHintNum = settings.getInt("hint_num", 0);
            game.mToolbar.mErrorsNum = settings.getInt("err_num", 0);
            game.mExtraHints = settings.getInt("extra_hints", 0);
            game.mKidsSafe = settings.getInt("kids_safe", 0) == 1;
            game.mMaxEpisode = settings.getInt("max_episode", 0);
            game.mEpisode = settings.getInt("episode", 0);
            game.mToolbar.mLastDailyRecharge = settings.getLong("last_recharge", 0L);
            game.mToolbar.mLastReset = settings.getLong("last_reset", 0L);
            game.mTapPoints = settings.getInt("tap_points", 0);
            game.mPinCode = settings.getInt("pin_code", 0);
            game.mHasGames = settings.getInt("has_games", 0) == 1;
            game.mHasFanPass = settings.getInt("has_fan_pass", 0) == 1;
            game.mHasDonateButton = settings.getInt("has_donate_button", 0) == 1;
            game.mKickCheaters = true;
            game.mKickPirates = settings.getInt("kick_pirates", 0) == 1;
            game.mExtern.mLaunchConfirmed = settings.getInt("launch", 0) == 1;
            game.mExtern.mPromoAwarded = settings.getInt("promo", 0) == 1;
            game.mFeaturedURL = settings.getString("featured_url", "");
            game.mFeaturedImage = settings.getString("featured_image", "");
            game.mFeaturedTitle = settings.getString("featured_title", "");
            game.mFeaturedBannerID = settings.getString("featured_banner", "");
            game.mLastFacebookPress = settings.getLong("last_facebook_press", 0L);
            game.mLastTwitterPress = settings.getLong("last_twitter_press", 0L);
            game.mIsNeedLoad = true;
        }
        return game;
    }

    /**
     * Writes "name value" lines with booleans as "1" or "0", for example "sound 1". The time line
     * is the current time. hint_timeout is converted back to minutes, so 300 gives 5, and hint_num
     * is written from mExtraHints.
     */
    private void saveOldConfigDD(String filename, OldGameDD game) {
        try (FileOutputStream f = new FileOutputStream(filename, false)) {
            DataOutputStream dos = new DataOutputStream(f);
            dos.write(("sound " + game.getBoolToString(game.mSound)).getBytes());
            dos.write("\n".getBytes());
            dos.write(("music " + game.getBoolToString(game.mMusic)).getBytes());
            dos.write("\n".getBytes());
            dos.write(("voice " + game.getBoolToString(game.mVoice)).getBytes());
            dos.write("\n".getBytes());
            dos.write(("time " + getTime()).getBytes());
            dos.write("\n".getBytes());
            dos.write(("last_recharge " + game.mToolbar.mLastDailyRecharge).getBytes());
            dos.write("\n".getBytes());
            dos.write(("last_reset " + game.mToolbar.mLastReset).getBytes());
            dos.write("\n".getBytes());
            dos.write(("hint_timeout " + game.mToolbar.mHintTimeout / 60).getBytes());
            dos.write("\n".getBytes());
            dos.write(("hint_num " + game.mExtraHints).getBytes());
            dos.write("\n".getBytes());
            dos.write(("max_episode " + game.mMaxEpisode).getBytes());
            dos.write("\n".getBytes());
            dos.write(("episode " + game.mEpisode).getBytes());
            dos.write("\n".getBytes());
            dos.write(("tap " + game.mTapPoints).getBytes());
            dos.write("\n".getBytes());
            dos.write(("has_fan_pass " + game.getBoolToString(game.mHasFanPass)).getBytes());
            dos.write("\n".getBytes());
            dos.write(("has_donate_button " + game.getBoolToString(game.mHasDonateButton)).getBytes());
            dos.write("\n".getBytes());
            dos.write(("kids_safe " + game.getBoolToString(game.mKidsSafe)).getBytes());
            dos.write("\n".getBytes());
            dos.write(("pin_code " + game.mPinCode).getBytes());
            dos.write("\n".getBytes());
            dos.write(("kick_cheaters " + game.getBoolToString(game.mKickCheaters)).getBytes());
            dos.write("\n".getBytes());
            dos.write(("kick_pirates " + game.getBoolToString(game.mKickPirates)).getBytes());
            dos.write("\n".getBytes());
            dos.write(("launch " + game.getBoolToString(game.mExtern.mLaunchConfirmed)).getBytes());
            dos.write("\n".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Performs an HTTP request described by JSON; returns JSON with "code" and base64 "body"
    public String httpSubmitRequest(String j) {
        String ret = "";
        HttpURLConnection connection = null;
        try {
            JSONObject object = new JSONObject(j);
            int method = OFX_HTTP_GET;
            String host = "";
            String url = "";
            HashMap<String,String> headers = new HashMap<String,String>();
            byte[] body = null;
            String protocol = "";
            if (object.has("method")) {
                method = object.getInt("method");
            }
            if (object.has("host")) {
                host = object.getString("host");
            }
            if (object.has("url")) {
                url = object.getString("url");
            }
            if (object.has("headers")) {
                JSONObject jheaders = object.getJSONObject("headers");
                Iterator<String> it = jheaders.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = jheaders.getString(key);
                    if (key != null && value != null) {
                        headers.put(key, value);
                    }
                }
            }
            if (object.has("body")) {
                try {
                    // The body is base64 text. Invalid base64 leaves it null, and the request is
                    // then sent without a body.
                    body = Base64.decode(object.getString("body"), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    logging(Log.ERROR, "NETWORKING: wrong decode64 body");
                    body = null;
                }
            }
            if (object.has("protocol")) {
                protocol = object.getString("protocol");
            }

            String fullUrlString = "";
            if (protocol != null) {
                fullUrlString += protocol;
            }
            if (host != null) {
                fullUrlString += host;
            }
            if (url != null) {
                fullUrlString += url;
            }
            URL fullUrl = new URL(fullUrlString);
            logging(Log.DEBUG, "NETWORK Full URL: <<<" + fullUrlString + ">>>");
            connection = (HttpURLConnection) fullUrl.openConnection();

            String methodStr = null;
            switch (method) {
                case OFX_HTTP_GET:
                    methodStr = "GET";
                    break;
                case OFX_HTTP_POST:
                    methodStr = "POST";
                    break;
                case OFX_HTTP_HEAD:
                    methodStr = "HEAD";
                    break;
                case OFX_HTTP_PUT:
                    methodStr = "PUT";
                    break;
                case OFX_HTTP_DELETE:
                    methodStr = "DELETE";
                    break;
                default:
                    break;
            }
            if (methodStr == null) {
                logging(Log.ERROR, "Unknown method: " + Integer.toString(method));
            }
            logging(Log.DEBUG, "Method is " + methodStr);
            connection.setRequestMethod(methodStr);
            // Only the connect timeout is set, at 60 seconds. Reads use the connection's default
            // timeout.
            connection.setConnectTimeout(60000);

            boolean needAddContentTypeHeader = true;
            boolean needAddHostHeader = true;
            // Caller headers are applied first. Only the two exact spellings shown count as
            // already present, so any other casing still gets the defaults below.
            for (Map.Entry<String,String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
                if (entry.getKey().equals("Content-Type") || entry.getKey().equals("content-type")) {
                    needAddContentTypeHeader = false;
                }
                if (entry.getKey().equals("Host") || entry.getKey().equals("host")) {
                    needAddHostHeader = false;
                }
            }
            if (needAddContentTypeHeader) {
                connection.setRequestProperty("Content-Type", "text/plain");
            }
            // A Host header is added from the host field only when the caller supplied none and
            // the host is non-empty.
            if (needAddHostHeader && host != null && host.length() > 0) {
                connection.setRequestProperty("Host", host);
            }

            // Fixed-length mode sends a Content-Length instead of chunking, and it must be set
            // before the output stream is opened. An empty body sends nothing.
            if (body != null && body.length > 0) {
                connection.setFixedLengthStreamingMode(body.length);
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
                connection.getOutputStream().close();
            }

            byte[] bytes = null;
            int totalCount = 0;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                while (true) {
                    // Reads the response in 1 KiB chunks until end of stream. For error statuses
                    // getInputStream throws. The catch then leaves bytes null, the body becomes
                    // "", and the status code below is still reported.
                    int count = connection.getInputStream().read(data);
                    if (count == -1) {
                        break;
                    }
                    bos.write(data, 0, count);
                    totalCount += count;
                }
                bos.flush();
                bos.close();
                connection.getInputStream().close();
                bytes = bos.toByteArray();
                logging(Log.DEBUG, "NETWORK: Rred answer of " + Integer.toString(totalCount) + " bytes");
            } catch (IOException e) {
                StackTraceElement[] els = e.getStackTrace();
                for (StackTraceElement element : els) {
                    logging(Log.DEBUG, element.toString());
                }
            }

            String response = "";
            if (bytes != null) {
                // NO_WRAP keeps the base64 text on one line inside the JSON value.
                response = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
            int code = connection.getResponseCode();
            logging(Log.DEBUG, "NETWORK: code is " + Integer.toString(code));

            // The result looks like {"code":200,"body":"<base64>"}.
            JSONObject responseObj = new JSONObject();
            responseObj.put("code", code);
            responseObj.put("body", response);
            ret = responseObj.toString();
        } catch (JSONException ex) {
            Log.e("ofxHttpUtils FaceBookHandler", "Error parsing json: " + ex.toString());
        } catch (MalformedURLException ex) {
            Log.e("ofxHttpUtils FaceBookHandler", "Malformed URL: " + ex.toString());
        } catch (IOException ex) {
            Log.e("ofxHttpUtils FaceBookHandler", "IO Exception: " + ex.toString());
        }
        // Disconnect runs after success or after any of the three caught errors.
        if (connection != null) {
            connection.disconnect();
        }
        return ret;
    }

    // Returns a JSON array with the names of the entries in the given directory
    private String listDir(String dir) {
        JSONArray result = new JSONArray();
        String[] entries = null;
        // Uses the same folder rule as loadResource: the dir must equal the data files path
        // without its leading slash to be listed from disk. Otherwise the debug folder or the
        // assets are listed.
        if (("/" + dir).equals(getApplicationInfo().dataDir + "/" + FILES_DIR)) {
            entries = new File(dir).list();
            Log.e("DirList", "len: " + (entries != null ? entries.length : 0));
        } else {
            try {
                if (DebugAssets && DebugAssetsFolder(dir) != null) {
                    entries = new File(DebugAssetsFolder(dir)).list();
                } else {
                    entries = getApplicationContext().getAssets().list(dir);
                }
            } catch (IOException e) {
                Log.e("DirList", e.getMessage());
            }
        }
        // A null listing or an IO error gives "[]". Otherwise the result is a JSON array of names
        // such as ["a","b"].
        if (entries != null) {
            for (String path : entries) {
                result.put(path);
            }
        }
        return result.toString();
    }

    private void runRateMeMaybe() {
        if (mRateMeMaybe != null) {
            Log.e("RateMeMaybe", "run");
            mRateMeMaybe.run();
            mRateMeMaybe = null;
        }
    }

    /**
     * Loads the licensing class by name and reports its result through the native callback. If
     * loading or starting the check throws, success is reported as true.
     */
    void checkLicensing() {
        try {
            Log.e("GameService", "Start checkLicensing()");
            ILicensing licensing = (ILicensing) Class.forName("com.dalbelio.licensing.Licensing").newInstance();
            ILicensingCallback callback = new ILicensingCallback() {
                @Override
                public void callback(boolean success) {
                    checkLicensingCallback(success);
                }
            };
            licensing.setCallback(callback);
            Log.e("GameService", "licensing is NOT null");
            HashMap<String,Object> args = new HashMap<String,Object>();
            args.put("mPublicKey", getResourceString("playstore_public_key"));
            licensing.checkLicense(this, args);
            Log.e("GameService", "Start checkLicensing()");
        } catch (Exception ex) {
            Log.e("GameService", "checkLicensing Exception: " + ex.toString());
            checkLicensingCallback(true);
        }
    }
    private static native void checkLicensingCallback(boolean success);

    /**
     * Tries the store app's market URI first and falls back to the web page. If neither can be
     * opened, nothing happens.
     */
    public void rateGame() {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
            } catch (ActivityNotFoundException e1) {
            }
        }
    }

    /**
     * These four native methods receive the ad manager's callbacks registered in initAd.
     */
    public static native void endShowAdCallback(String data);

    public static native void forceCheckBonusCallback(String data);

    public static native void turnMusicOffCallback();

    public static native void updateMusicSettingCallback();

    // Settings of the old standalone game
    private class OldGameDD {
        /**
         * Plain data holder for the older app's settings. loadOldConfigDD and loadOldFile fill it,
         * and saveOldConfigDD writes it out.
         */
        public static final int FPS = 60;
        public int mExtraHints;
        public String mFeaturedBannerID;
        public String mFeaturedImage;
        public String mFeaturedTitle;
        public String mFeaturedURL;
        public boolean mFirstRun;
        public boolean mHasDonateButton;
        public boolean mHasFanPass;
        public boolean mHasGames;
        public boolean mKickCheaters;
        public boolean mKickPirates;
        public boolean mKidsSafe;
        public long mLastFacebookPress;
        public long mLastTimeBanner;
        public long mLastTwitterPress;
        public int mMaxEpisode;
        public boolean mMusic;
        public int mPinCode;
        public boolean mSound;
        public int mTapPoints;
        public boolean mVoice;
        OldToolbarDD mToolbar = new OldToolbarDD();
        ExternValuesDD mExtern = new ExternValuesDD();
        /**
         * Stays false unless an old config or element list was found, and convertOldSaveDD checks
         * this flag to decide whether to migrate.
         */
        public boolean mIsNeedLoad = false;
        /**
         * Starts at 1, and loadOldFile raises it to 2 when it finds the element "Sin".
         */
        public int mEpisode = 1;

        public OldGameDD() {
        }

        /**
         * Produces the "1"/"0" form used in the migrated config file.
         */
        public String getBoolToString(boolean value) {
            return value ? "1" : "0";
        }

        /**
         * Lists only a subset of the fields, one "name: value" per line.
         */
        @Override
        public String toString() {
            String result = "";
            result += "mFirstRun: " + mFirstRun + "\n";
            result += "mLastTimeBanner: " + mLastTimeBanner + "\n";
            result += "mSound: " + mSound + "\n";
            result += "mMusic: " + mMusic + "\n";
            result += "mVoice: " + mVoice + "\n";
            result += "mExtraHints: " + mExtraHints + "\n";
            result += "mKidsSafe: " + mKidsSafe + "\n";
            result += "mEpisode: " + mEpisode + "\n";
            result += "mMaxEpisode: " + mMaxEpisode + "\n";
            result += "mTapPoints: " + mTapPoints + "\n";
            return result + "mPinCode: " + mPinCode + "\n";
        }

        /**
         * Holds the older app's click timestamps and launch and promo flags, which loadOldConfigDD
         * fills.
         */
        private class ExternValuesDD {
            public long mLastBannerClick;
            public long mLastPlayHavenClick;
            public long mLastReviewClick;
            public boolean mLaunchConfirmed;
            public boolean mPromoAwarded;
        }

        /**
         * After loading, mHintTimeout holds seconds and the two timestamps default to 0.
         */
        private class OldToolbarDD {
            public int mErrorsNum;
            public int mHintNum;
            public int mHintTimeout;
            public long mLastDailyRecharge;
            public long mLastReset;
        }
    }
}
