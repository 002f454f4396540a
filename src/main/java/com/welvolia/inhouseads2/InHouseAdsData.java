package com.welvolia.inhouseads2;

import java.util.ArrayList;

/** The remote config that Unity hands to InHouseAdsPlugin.InitInHouseAds, read by Gson. */
public class InHouseAdsData {
    /** Set by the plug-in once the config parsed; not read from the JSON. */
    public transient boolean isInitial;
    /** The rotation: loop10, loop5, loop3, loop or any other word for the first item only. */
    public String type;
    /** Seconds a show request may wait for its banner to load. */
    public int time_wait_ads;
    /** Seconds between ShowBannerAds and the show. */
    public float time_delay_show;
    /** The ad network's info page, opened by the overlay's info button. */
    public String info_link;
    public ArrayList<CrossElement> cross_items;
}
