package com.welvolia.inhouseads2;

import java.util.ArrayList;

/** A promoted app of the config: its package name and its banners. */
public class CrossElement {
    public String bundle_id;
    public ArrayList<CrossElementVariant> variants_banner;
}
