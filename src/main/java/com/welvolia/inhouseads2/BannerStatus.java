package com.welvolia.inhouseads2;

/** Whether the banner overlay is on the Unity activity. */
public enum BannerStatus {
    Hide,
    Show
}
