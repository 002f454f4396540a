package com.welvolia.inhouseads2;

/** One banner of a promoted app, as the config JSON gives it. */
public class CrossElementVariant {
    /** 1 marks a banner image or GIF. */
    public int ads_type;
    /** Countries this banner is for, or "others"/"all"; empty for any country. */
    public String region_ads;
    /** "cached" (downloaded into the files folder first) or "streaming" (shown from its link). */
    public String loading_type;
    public String image_link;
    /** Seconds the banner stays before the next one is chosen. */
    public int time_show;
}
