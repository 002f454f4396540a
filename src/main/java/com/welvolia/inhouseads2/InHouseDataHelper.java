package com.welvolia.inhouseads2;

import android.content.Context;

/** The plug-in's shared state: the config, the chosen banner and what Unity handed in. */
public class InHouseDataHelper {
    /** The lowest Android API level that shows banners; the manifest's minSdkVersion. */
    public static final int MINIMUM_API_SUPPORT = 16;

    static InHouseDataHelper s_instance;

    public InHouseAdsData inHouseAdsData;
    public boolean isInitial;
    public CrossElement currentBannerItem;
    public CrossElementVariant currentBannerItemVar;
    public Context mContext;
    public String advertisingId = "";

    public static InHouseDataHelper GetInHouseDataHelper() {
        if (null == s_instance) {
            s_instance = new InHouseDataHelper();
        }
        return s_instance;
    }
}
