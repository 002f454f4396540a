package com.welvolia.inhouseads2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The plug-in started as Unity starts it, with Robolectric as the Android host: the game's activity
 * becomes UnityPlayer.currentActivity, InitInHouseAds gets the config, then ShowBannerAds runs. It
 * prints what the activity's content frame shows once the banner is up, taps the banner and the
 * info button as a player would, and prints the frame again after time_show (the rotation).
 * Left out of the plain test run:
 * mvn -B test -Dtest=UnityHostExample -Dconfig=FILE [-DadvertisingId=ID] [-Dcountry=us]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config"))), StandardCharsets.UTF_8);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        InHouseAdsPlugin.getInstance().InitInHouseAds(config,
                System.getProperty("advertisingId", "example-advertising-id"), System.getProperty("country", "us"));
        InHouseBanner.getInstance().ShowBannerAds();

        View overlay = runUntilShown(activity, null);
        System.out.println("Banner up: " + describe(activity));
        if (overlay == null) {
            return;
        }
        for (View tapped : new View[] {shownPicture(activity), activity.findViewById(R.id.buttonInforAdNetwork)}) {
            tapped.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("Tap " + activity.getResources().getResourceEntryName(tapped.getId()) + ": "
                    + (started == null ? "nothing opened" : started.getAction() + " " + started.getDataString()));
        }

        int timeShow = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar.time_show;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(timeShow));
        runUntilShown(activity, overlay);
        System.out.println("After time_show (" + timeShow + " s): " + describe(activity));
    }

    /** Runs the main looper and the downloads, 20 s at most, until an overlay other than previous shows a picture. */
    private static View runUntilShown(Activity activity, View previous) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup content = activity.findViewById(android.R.id.content);
            View overlay = content.getChildAt(content.getChildCount() - 1);
            if (overlay != null && overlay != previous && shownPicture(activity) != null) {
                return overlay;
            }
        }
        return null;
    }

    private static ImageView shownPicture(Activity activity) {
        for (int id : new int[] {R.id.banner, R.id.bannerImageView}) {
            ImageView view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE && view.getDrawable() != null) {
                return view;
            }
        }
        return null;
    }

    private static String describe(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        CrossElement item = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
        String chosen = "chosen bundle " + (item == null ? "none" : item.bundle_id);
        if (content.getChildCount() == 0) {
            return "no overlay; " + chosen;
        }
        ImageView view = shownPicture(activity);
        if (view == null) {
            return "overlay there, no picture; " + chosen;
        }
        Drawable picture = view.getDrawable();
        return "overlay there; " + activity.getResources().getResourceEntryName(view.getId()) + " visible; picture "
                + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight() + "; " + chosen;
    }
}
