/*
 * Selects one cross-promotion banner from the shared ad data, prepares its image and shows it as
 * an overlay on the Unity player's activity, then rotates to the next banner after the variant's
 * display time. InitDataBanner starts the chain once: item filtering, then choice of item and
 * variant by cached index and country, then PreloadData, which keeps a streaming link or uses or
 * downloads a local file. adsStatus drives showing under a wait limit, and bannerStatus stops the
 * overlay from being added or removed twice. The selection is shared through InHouseDataHelper.
 */
package com.welvolia.inhouseads2;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class InHouseBanner extends Activity {

    private static final String TAG = "AmaCP";
    //Create Instance Singleton
    static InHouseBanner s_instance;

    private CrossElement currentBannerItem;
    private CrossElementVariant currentBannerItemVar;
    private String finalVideoLink = "";
    private String finalImageLink = "";
    private String finalIconLink = "";

    /**
     * Cached index of the cross item to try next. OnShowInHouseAds advances it after each shown
     * banner, and GetCurrentBannerItem rewrites it with the index actually used.
     */
    public static final String PREF_AMA_BANNER_INDEX = "AmaCP_Banner_Index";
    public static final String PREF_AMA_BANNER_FIRST  = "AmaCP_Banner_First";
    /**
     * Cached remote link of the last downloaded banner image, used to tell whether a local file
     * belongs to the current link.
     */
    public static final String PREF_AMA_IMAGE_BANNER_CACHE  = "AmaCP_Image_Banner";
    /**
     * Seconds since the epoch at which the pending show request began; it is compared with
     * time_wait_ads.
     */
    private long timeBeginCallShowAd = 0;
    private boolean isCallShowAds = false;
    /**
     * True once the variant's image is ready, either because a streaming link was taken or because
     * the local file exists. ProcessShowInHouseAds requires it for cached variants.
     */
    private boolean isLoadBannerCrossSuccess = false;
    /**
     * None when idle, AdsCallShow while a request waits for its banner, and AdsInShow only while
     * the overlay is being added.
     */
    private InHouseAdsPlugin.AdsStatus adsStatus = InHouseAdsPlugin.AdsStatus.None;
    /**
     * Tracks whether the overlay is attached, so it is not added twice and no other view is
     * removed.
     */
    private BannerStatus bannerStatus = BannerStatus.Hide;

    /**
     * Static, so it also serves as the run-once flag for InitDataBanner.
     */
    public static Context mContext = null;

    public static InHouseBanner getInstance(){
        if(null == s_instance){
            s_instance = new InHouseBanner();
        }

        return s_instance;
    }


    public InHouseBanner()
    {

    }

    /**
     * Only the first call, while mContext is null, starts processing. Later calls return at once,
     * and later rounds start from LoadBannerNext.
     */
    public void InitDataBanner(Context context){
        if (mContext!=null){
            return;
        }
        mContext = context;
        ProcessInHouseConfig();
    }

    /**
     * Clears the ready flag. When no ad data is loaded or the data is not initial, the helper is
     * marked uninitialised, which makes ProcessShowInHouseAds return early.
     */
    private void ProcessInHouseConfig(){
        isLoadBannerCrossSuccess = false;
        if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData==null||!InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.isInitial){
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        }
        InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
        ProcessingFilterCrossAds();
    }


    private void ProcessingFilterCrossAds(){
        try {
            // Keeps only the items whose bundle id is not reported by hasBundleID and is not the
            // running app's own id.
            ArrayList<CrossElement> crossItems = new ArrayList<CrossElement>();
            //Filter Banner Ads when app exist;
            for (int i = 0; i < InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size(); i++) {
                String bundleId = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i).bundle_id;
                if (!InHouseAdsPlugin.getInstance().hasBundleID(bundleId)&&!bundleId.equals(InHouseAdsPlugin.currentBundleId)) {
                    crossItems.add(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i));
                }
            }

            // When nothing remains, the shared list is left unchanged and no banner is chosen this
            // round.
            if (crossItems.size()<1){
                return;
            }
            // The filtered list replaces the shared one, so later rounds filter the already
            // reduced list.
            InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items = crossItems;
            InHouseDataHelper.GetInHouseDataHelper().isInitial = true;

            //get index banner from cache
            int index = InHouseAdsPlugin.getInstance().GetCacheInt(PREF_AMA_BANNER_INDEX, 0);
            if (index < 0)
                index = 0;

            // The loop type bounds the index: loop10, loop5 and loop3 cap it at 10, 5 and 3 items,
            // loop caps it at the list size, and any other type always starts at zero. For
            // example, loop5 with cached index 7 and eight items restarts at 0, while loop with
            // index 7 keeps 7.
            if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop10")) {
                if (index >= 10 || index >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) {
                    index = 0;
                }
            } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop5")) {
                if (index >= 5 || index >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) {
                    index = 0;
                }
            } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop3")) {
                if (index >= 3 || index >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) {
                    index = 0;
                }
            } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop")) {
                if (index >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size()) {
                    index = 0;
                }
            } else {
                index = 0;
            }

            GetCurrentBannerItem(index);
            // GetCurrentBannerItem stores its variant only in the helper, so the field is read
            // back from there.
            currentBannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
            if (currentBannerItemVar != null && currentBannerItem != null) {
                PreloadData();
            }
        }catch (Exception ex){
            String error = ex.getMessage();
            // Keeps the log line short: a message longer than 100 characters is cut to its first
            // 99.
            if(error != null && error.length() > 100) {
                error = error.substring(0, 99);
            }
            Log.w(TAG, "No banner chosen: " + error);
        }
    }


    private void PreloadData(){
        CrossElementVariant bAds = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        if (bAds==null){
            return;
        }
        String image_link = bAds.image_link;
        // Streaming variants keep the remote link and return without calling ShowBannerAds.
        if (bAds.loading_type.toLowerCase().contains("streaming")) {
            finalImageLink = bAds.image_link;
            isLoadBannerCrossSuccess = true;
            return;
        }

        // A link of five characters or fewer is treated as absent, and nothing is loaded.
        if (bAds.image_link.length() > 5) {
            boolean isCacheLoad = false;
            String fileName = FileUtilities.GetFileNameFromURL(bAds.image_link);
            boolean isFileExist = FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext,fileName);
            if (isFileExist) {
                String cacheLink = InHouseAdsPlugin.getInstance().GetCacheString(PREF_AMA_IMAGE_BANNER_CACHE, "");
                // The local file is reused only when the stored link equals this variant's link,
                // so a file with the same name left by a different link is not reused and is
                // downloaded again.
                if (cacheLink.equals(bAds.image_link)) {
                    finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext,fileName);
                    isCacheLoad = true;
                    isLoadBannerCrossSuccess = true;
                    ShowBannerAds();
                }
            }

            if (!isCacheLoad){
                InHouseAdsPlugin.getInstance().DownloadDataAndCache(bAds.image_link, fileName, new AmaResponse() {
                    @Override
                    public void onSuccess(Object object) {
                        String fileName = FileUtilities.GetFileNameFromURL(bAds.image_link);
                        // The file is checked on disk before success is marked, and the link is
                        // recorded only then.
                        boolean isFileExistNew = FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext,fileName);
                        if (isFileExistNew) {
                            InHouseAdsPlugin.getInstance().SetCacheString(PREF_AMA_IMAGE_BANNER_CACHE, bAds.image_link);
                            finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext,fileName);
                            isLoadBannerCrossSuccess = true;
                            ShowBannerAds();
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks the item at index, moving once to the next item when this one has no banner variants,
     * and then narrows its variants by country.
     */
    private void GetCurrentBannerItem(int index){
        //Check banner invalid
        currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(index);
        if (currentBannerItem.variants_banner.size()==0) {
            if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size() > index + 1) {
                currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(++index);
            }
        }

        if (currentBannerItem==null)
            return;

        if (currentBannerItem.variants_banner == null
                || currentBannerItem.variants_banner.size() < 1) {
            return;
        } else if(InHouseAdsPlugin.getInstance().country != null
                && InHouseAdsPlugin.getInstance().country.length() > 0){
            // Variants naming the country win. Otherwise the variants with no region, or with a
            // region containing others or all, are used, and the rest are dropped. For example,
            // with country us and regions us,ca, empty, others and fr, only us,ca remains; with
            // country de, the empty and others variants remain.
            ArrayList<CrossElementVariant> rightRegionAds = new ArrayList<CrossElementVariant>();
            ArrayList<CrossElementVariant> otherAds = new ArrayList<CrossElementVariant>();
            boolean foundRegion = false;
            for(int i = 0; i < currentBannerItem.variants_banner.size(); i++){
                CrossElementVariant adsItem = currentBannerItem.variants_banner.get(i);
                if(adsItem.region_ads == null || adsItem.region_ads.length() < 1) {
                    otherAds.add(adsItem);
                    continue;
                }
                if(adsItem.region_ads != null && adsItem.region_ads.toLowerCase().contains(InHouseAdsPlugin.getInstance().country)){
                    rightRegionAds.add(adsItem);
                    foundRegion = true;
                } else if(adsItem.region_ads != null &&
                        (adsItem.region_ads.toLowerCase().contains("others") || adsItem.region_ads.toLowerCase().contains("all"))){
                    otherAds.add(adsItem);
                }
            }
            if(foundRegion){
                // Overwrites the item's own list, and that item is the same object held in the
                // shared cross_items.
                currentBannerItem.variants_banner = rightRegionAds;
            } else {
                currentBannerItem.variants_banner = otherAds;
            }
        }

        if(currentBannerItem.variants_banner == null
                || currentBannerItem.variants_banner.size() < 1){
            return;
        }
        //set property for banner
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItem = currentBannerItem;

        //Check list Banner have banner image/giff
        for (int i = 0; i<currentBannerItem.variants_banner.size();i++){
            if (currentBannerItem.variants_banner.get(i).ads_type==1){
                InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar = currentBannerItem.variants_banner.get(i);
            }
        }
        // Recurses with the next index until a variant is found, and the call that finds it stores
        // its index. An index past the end of the list throws, and the catch in
        // ProcessingFilterCrossAds logs it.
        if (InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar == null){
            index = index+1;
            GetCurrentBannerItem(index);
            return;
        }
        // Stores the index after any skipping, so the cache points at the item actually chosen.
        InHouseAdsPlugin.getInstance().SetCacheInt(PREF_AMA_BANNER_INDEX, index);
    }

    /**
     * Clears both the local and the shared selection, so the next GetCurrentBannerItem starts with
     * no variant.
     */
    private void ResetData(){
        currentBannerItem =  null;
        currentBannerItemVar = null;
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItem = null;
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar = null;
    }


    private boolean isGifBanner(String url){
        // Matches .gif anywhere in the path, not only as the extension.
        if (url.contains(".gif")){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Schedules the next rotation after time_show seconds, so 8 becomes 8000 ms. Then the overlay
     * is hidden, the selection cleared and the chain from ProcessInHouseConfig runs again. new
     * Handler() binds to the calling thread's Looper. Requires currentBannerItemVar to be set.
     */
    public void LoadBannerNext() {
        int timeNeedShowBanner = currentBannerItemVar.time_show * 1000;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                ResetData();
                HideBannerOverlay();
                ProcessInHouseConfig();
            }
        }, timeNeedShowBanner);
    }

    private void OnShowInHouseAds() {
        Log.d(TAG, "OnShowInHouseAds " + finalImageLink);
        if(adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow) {
            // Advances the cached index by one, for example from 2 to 3, so the next round starts
            // at the following item.
            int currentCrossIndex = InHouseAdsPlugin.getInstance().GetCacheInt(PREF_AMA_BANNER_INDEX, 0) + 1;
            InHouseAdsPlugin.getInstance().SetCacheInt(PREF_AMA_BANNER_INDEX, currentCrossIndex);
            adsStatus = InHouseAdsPlugin.AdsStatus.AdsInShow;
            ShowBannerOverlay();
        }
        // The status ends as None in every case, so each request shows at most once.
        adsStatus = InHouseAdsPlugin.AdsStatus.None;
    }
    private void ProcessShowInHouseAds() {
        //Re check datas
        currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
        currentBannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        if(!InHouseDataHelper.GetInHouseDataHelper().isInitial)
            return;

        if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData == null)
            return;

        if(adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow) {
            long currentTime = System.currentTimeMillis() / 1000;
            // Times are in seconds. A request begun at 100 with time_wait_ads 5 is dropped at 106
            // because 6 > 5, and nothing is shown.
            if (currentTime - timeBeginCallShowAd > InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_wait_ads) {
                //Set flag time wait ads
                adsStatus = InHouseAdsPlugin.AdsStatus.None;
            }else{
                if (currentBannerItemVar!=null){
                    // Only the exact value cached waits for the download flag; any other loading
                    // type shows at once.
                    if ("cached".equals(currentBannerItemVar.loading_type)){
                        if (isLoadBannerCrossSuccess)
                            OnShowInHouseAds();
                    }else {
                        OnShowInHouseAds();
                    }
                }
            }
        }
    }

    public void ShowBannerAds(){
        // Devices below the helper's minimum API level never show a banner.
        if (Build.VERSION.SDK_INT<InHouseDataHelper.MINIMUM_API_SUPPORT){
            return;
        }
        //Delay show cross
        boolean isDefaultDelay = false;
        float timeDelay = 0.0f;
        // time_delay_show is in seconds. Under 0.1, or with no data, the banner shows at once;
        // otherwise a value such as 1.5 delays it by 1500 ms.
        if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData == null || InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show < 0.1f) {
            isDefaultDelay = true;
        }else {
            isDefaultDelay = false;
            timeDelay = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show;
        }

        if (isDefaultDelay){
            ShowAdsInternal();
        }else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShowAdsInternal();
                }
            },(int) (timeDelay * 1000.0f));
        }
    }

    private void ShowAdsInternal(){
        isCallShowAds = true;
        // A new request starts only when idle and advertisingId is non-empty. A pending one, still
        // waiting for its banner to load, is processed again.
        if(!InHouseDataHelper.GetInHouseDataHelper().advertisingId.isEmpty()) {
            if(adsStatus == InHouseAdsPlugin.AdsStatus.None) {
                timeBeginCallShowAd = System.currentTimeMillis() / 1000;
                adsStatus = InHouseAdsPlugin.AdsStatus.AdsCallShow;
            }
            ProcessShowInHouseAds();
        }
    }

    public void OnClickStore(){
        InHouseAdsPlugin.getInstance().OnClickBannerAds();
    }

    private void ShowBannerOverlay(){
        // Views are added only when no overlay is attached.
        if (bannerStatus==BannerStatus.Hide){
            final Activity currentActivity = UnityPlayer.currentActivity;
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final FrameLayout layout = currentActivity.findViewById(android.R.id.content);
                    // With a root given, View.inflate attaches the overlay to the content frame
                    // and returns that frame, so the lookups below search the whole frame.
                    View view = View.inflate(currentActivity, R.layout.overlay_layout, layout);

                    final ImageView banner = view.findViewById(R.id.banner);
                    final ImageView bannerImageView = view.findViewById(R.id.bannerImageView);
                    Button buttonInfo = view.findViewById(R.id.buttonInforAdNetwork);
                    buttonInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InHouseAdsPlugin.getInstance().OnInfoAdNetwork();
                        }
                    });
                    bannerImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InHouseBanner.this.OnClickStore();
                        }
                    });
                    banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InHouseBanner.this.OnClickStore();
                        }
                    });
                    // Both image views start hidden, and only the one that matches the image kind
                    // is made visible.
                    bannerImageView.setVisibility(View.INVISIBLE);
                    banner.setVisibility(View.INVISIBLE);

                    DisplayMetrics metrics = new DisplayMetrics();
                    currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenHeight = metrics.heightPixels;
                    int screenWidth = metrics.widthPixels;

                    if (finalImageLink.length()>5){
                        if (finalImageLink.contains("http")){
                            // A link containing http is passed to
                            // InHouseBannerActivity.DownloadImage with the banner tag and is not
                            // loaded here.
                            new InHouseBannerActivity.DownloadImage().execute(finalImageLink,"banner");
                        }else {
                            try {
                                if (isGifBanner(finalImageLink)) {
                                    banner.setVisibility(View.VISIBLE);
                                    // Glide loads the local GIF without keeping another copy in
                                    // its disk cache.
                                    Glide.with(currentActivity)
                                            .load(finalImageLink)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .into(banner);
                                }else {
                                    bannerImageView.setVisibility(View.VISIBLE);
                                    bannerImageView.setImageBitmap(BitmapFactory.decodeFile(finalImageLink));
                                }
                            }catch (Exception ex){
                                String error = ex.getMessage();
                                Log.w("Cpro", "Cpro Loading Image:" + error);
                            }
                        }
                    }
                    // The status changes on the UI thread, after the views have been added.
                    bannerStatus = BannerStatus.Show;
                    Log.d(TAG, "ShowBannerOverlay End");
                }
            });
            // Runs on the calling thread right after posting, so the display time counts from this
            // call and not from when the views appear.
            LoadBannerNext();
        }

    }

    private void HideBannerOverlay(){
        if (bannerStatus==BannerStatus.Show){
            final Activity currentActivity = UnityPlayer.currentActivity;
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final FrameLayout layout = currentActivity.findViewById(android.R.id.content);
                    // Removes the content frame's last child, relying on the overlay being the
                    // last view that ShowBannerOverlay added there.
                    layout.removeViewAt(layout.getChildCount()-1);
                    bannerStatus = BannerStatus.Hide;
                }
            });
        }

    }



}
