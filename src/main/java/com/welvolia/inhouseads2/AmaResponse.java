package com.welvolia.inhouseads2;

/** Called on the main thread when InHouseAdsPlugin.DownloadDataAndCache has stored its file. */
public interface AmaResponse {
    void onSuccess(Object object);
}
