package com.welvolia.inhouseads2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The plug-in's entry point for Unity, used through getInstance: it takes the config, keeps the
 * plug-in's cache and downloads, and opens the pages that the overlay's taps ask for.
 */
public class InHouseAdsPlugin {

    private static final String TAG = "AmaCP";
    private static final String PREFS_NAME = "InHouseAds";

    public enum AdsStatus {
        None,
        AdsCallShow,
        AdsInShow
    }

    static InHouseAdsPlugin s_instance;

    /** The package name of the running game. */
    public static String currentBundleId = "";
    /** The player's country, as Unity hands it in. */
    public String country = "";

    public static InHouseAdsPlugin getInstance() {
        if (null == s_instance) {
            s_instance = new InHouseAdsPlugin();
        }
        return s_instance;
    }

    /**
     * Unity's start: takes UnityPlayer.currentActivity as the context, parses the config and
     * chooses the first banner. Unity then calls InHouseBanner.getInstance().ShowBannerAds().
     */
    public void InitInHouseAds(String config, String advertisingId, String country) {
        Activity activity = UnityPlayer.currentActivity;
        InHouseDataHelper helper = InHouseDataHelper.GetInHouseDataHelper();
        helper.mContext = activity;
        helper.advertisingId = advertisingId == null ? "" : advertisingId;
        currentBundleId = activity.getPackageName();
        this.country = country;
        try {
            helper.inHouseAdsData = new Gson().fromJson(config, InHouseAdsData.class);
            helper.inHouseAdsData.isInitial = true;
        } catch (Exception ex) {
            Log.e(TAG, "InHouseAds config not read: " + ex);
            helper.inHouseAdsData = null;
        }
        InHouseBanner.getInstance().InitDataBanner(activity);
    }

    /** True when a package of this id is installed. */
    public boolean hasBundleID(String bundleId) {
        try {
            InHouseDataHelper.GetInHouseDataHelper().mContext.getPackageManager().getPackageInfo(bundleId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    private SharedPreferences GetCache() {
        return InHouseDataHelper.GetInHouseDataHelper().mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int GetCacheInt(String key, int defaultValue) {
        return GetCache().getInt(key, defaultValue);
    }

    public void SetCacheInt(String key, int value) {
        GetCache().edit().putInt(key, value).apply();
    }

    public String GetCacheString(String key, String defaultValue) {
        return GetCache().getString(key, defaultValue);
    }

    public void SetCacheString(String key, String value) {
        GetCache().edit().putString(key, value).apply();
    }

    /**
     * Downloads url on a background thread into fileName in the app's files folder, then calls
     * response.onSuccess with the file's path on the main thread. A failed download is only logged.
     */
    public void DownloadDataAndCache(final String url, final String fileName, final AmaResponse response) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Context context = InHouseDataHelper.GetInHouseDataHelper().mContext;
        new Thread(new Runnable() {
            public void run() {
                final File file = new File(FileUtilities.GetFullLocalPathLink(context, fileName));
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Download failed " + url + ": " + ex);
                    return;
                }
                mainHandler.post(new Runnable() {
                    public void run() {
                        response.onSuccess(file.getAbsolutePath());
                    }
                });
            }
        }).start();
    }

    /** Opens the store page of the app that the shown banner promotes. */
    public void OnClickBannerAds() {
        String bundleId = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem.bundle_id;
        OpenLink("market://details?id=" + bundleId);
    }

    /** Opens the ad network's info page, when the config gives one. */
    public void OnInfoAdNetwork() {
        String link = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.info_link;
        if (link != null && !link.isEmpty()) {
            OpenLink(link);
        }
    }

    private void OpenLink(String link) {
        UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
