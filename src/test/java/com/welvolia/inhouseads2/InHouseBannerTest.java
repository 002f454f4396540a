/*
 * Runs the plug-in under Robolectric the way a Unity game does: each start clears the static
 * singletons, builds a new activity, sets it as UnityPlayer.currentActivity, then calls
 * InitInHouseAds and ShowBannerAds in that order. Banner pictures come from a local HttpServer
 * that answers every path with a 64x16 image and counts requests, so the tests can check how often
 * a banner is downloaded. Downloads finish on other threads, so waitFor idles the main looper and
 * then polls a condition. Files and preferences outlive each start within a test, which is how the
 * cache and the stored banner index are checked.
 */
package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Runs the banner as Unity runs it: InitInHouseAds, then ShowBannerAds. */
@RunWith(RobolectricTestRunner.class)
public class InHouseBannerTest {

    /**
     * Bound to port 0 so the system picks a free port; link reads the real port back.
     */
    private HttpServer server;
    /**
     * Counts requests over all starts in one test; the cached test expects 1 after two starts.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path gets a picture: a name only picks the format and whether the answer waits 1200
        // ms, which is longer than the zero-second time_wait_ads of the slow-banner check.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.contains("slow")) {
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A name ending in .gif gets a GIF and any other name a PNG, so the GIF test reaches
            // the animated view.
            ImageIO.write(image, path.endsWith(".gif") ? "gif" : "png", out);
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String link(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** A config of this rotation type over these items; ' stands for ". */
    private static String config(String type, String items) {
        // Fixes time_wait_ads at 30 s, time_delay_show at 0 and an info_link; because ' becomes ",
        // no name or link given here may hold an apostrophe.
        return ("{'type':'" + type + "','time_wait_ads':30,'time_delay_show':0,'info_link':'https://ads.example/info',"
                + "'cross_items':[" + items + "]}").replace('\'', '"');
    }

    /**
     * One variant per app, with an empty region_ads and a time_show of 5, the 5 s that the
     * rotation test idles for.
     */
    private static String item(String bundleId, String loadingType, String link) {
        return "{'bundle_id':'" + bundleId + "','variants_banner':[{'ads_type':1,'region_ads':'',"
                + "'loading_type':'" + loadingType + "','image_link':'" + link + "','time_show':5}]}";
    }

    /** A new game process: fresh singletons and activity; files and preferences stay. */
    private void start(String config, String advertisingId, String country) {
        // InHouseBanner.mContext is static as well, so it is cleared with the singletons to act
        // like a new process.
        InHouseBanner.s_instance = null;
        InHouseBanner.mContext = null;
        InHouseAdsPlugin.s_instance = null;
        InHouseDataHelper.s_instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        InHouseAdsPlugin.getInstance().InitInHouseAds(config, advertisingId, country);
        InHouseBanner.getInstance().ShowBannerAds();
    }

    private void start(String config) {
        start(config, "ad-id", "us");
    }

    /**
     * Registers the package with Robolectric's package manager, so hasBundleID returns true for
     * it.
     */
    private static void install(String packageName) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s with an AssertionError, idling the looper every 20 ms so posted
        // callbacks get to run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private ImageView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * A view counts as shown only when it is visible and holds a drawable, since the overlay can
     * be present before its picture arrives.
     */
    private boolean shows(int id) {
        ImageView view = view(id);
        return view != null && view.getVisibility() == View.VISIBLE && view.getDrawable() != null;
    }

    private static String chosenBundle() {
        CrossElement item = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
        return item == null ? null : item.bundle_id;
    }

    @Test
    public void choosesUninstalledOtherAppAndCountryVariant() {
        // Expected choice: not the installed app, and not the item carrying the running app's
        // package id, which leaves com.maker.promoted.
        install("com.maker.installed");
        String promoted = "{'bundle_id':'com.maker.promoted','variants_banner':["
                + "{'ads_type':1,'region_ads':'vn','loading_type':'streaming','image_link':'vn.png'},"
                + "{'ads_type':1,'region_ads':'US,UK','loading_type':'streaming','image_link':'us.png'},"
                + "{'ads_type':1,'region_ads':'others','loading_type':'streaming','image_link':'others.png'}]}";
        String items = item("com.maker.installed", "streaming", "x.png") + ","
                + item("com.welvolia.inhouseads2", "streaming", "own.png") + "," + promoted;

        start(config("loop", items), "ad-id", "us");
        assertEquals("com.maker.promoted", chosenBundle());
        // The lowercase country us is expected to match the US,UK variant, not the vn one.
        assertEquals("us.png", InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar.image_link);

        // fr matches no listed country, so the others variant is expected.
        start(config("loop", items), "ad-id", "fr");
        assertEquals("others.png", InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar.image_link);
    }
    @Test
    public void cachedBannerDownloadsOnceThenShowsFromItsFile() throws Exception {
        // The first start downloads the file; the picture's width of 64 shows it came from the
        // server, and the GIF view stays invisible for a PNG.
        String config = config("loop", item("com.maker.promoted", "cached", link("cached.png")));
        start(config);
        waitFor(() -> shows(R.id.bannerImageView));
        BitmapDrawable picture = (BitmapDrawable) view(R.id.bannerImageView).getDrawable();
        assertEquals(64, picture.getBitmap().getWidth());
        assertEquals(View.INVISIBLE, view(R.id.banner).getVisibility());

        start(config);
        waitFor(() -> shows(R.id.bannerImageView));
        // Still one request after the second start: the file already in the files folder is
        // expected to be reused.
        assertEquals(1, requests.get());
    }
    @Test
    public void rotationTypeCapsTheCachedIndex() {
        String items = item("com.maker.a0", "streaming", "0.png") + "," + item("com.maker.a1", "streaming", "1.png")
                + "," + item("com.maker.a2", "streaming", "2.png") + "," + item("com.maker.a3", "streaming", "3.png");
        // With index 3 stored: loop keeps it and picks a3, loop3 is expected to wrap it to a0, and
        // an unknown word such as fixed always takes the first item.
        String[][] cases = {{"loop", "com.maker.a3"}, {"loop3", "com.maker.a0"}, {"fixed", "com.maker.a0"}};
        for (String[] typeAndChoice : cases) {
            start(config("loop", items));
            // Set only after a start, because GetCache needs the context that InitInHouseAds
            // stores.
            InHouseAdsPlugin.getInstance().SetCacheInt(InHouseBanner.PREF_AMA_BANNER_INDEX, 3);
            start(config(typeAndChoice[0], items));
            assertEquals(typeAndChoice[0], typeAndChoice[1], chosenBundle());
        }
    }

    @Test
    public void streamingBannerShowsThroughDownloadImage() throws Exception {
        start(config("loop", item("com.maker.promoted", "streaming", link("streamed.png"))));
        waitFor(() -> shows(R.id.bannerImageView));
        // A height of 16 matches the server's picture, so it arrived through the streaming path.
        assertEquals(16, ((BitmapDrawable) view(R.id.bannerImageView).getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void localGifShowsThroughGlide() throws Exception {
        start(config("loop", item("com.maker.promoted", "cached", link("moving.gif"))));
        // A GIF is expected in the banner view while bannerImageView stays hidden.
        waitFor(() -> shows(R.id.banner));
        assertEquals(View.INVISIBLE, view(R.id.bannerImageView).getVisibility());
    }

    @Test
    public void afterTimeShowTheNextItemReplacesTheOverlay() throws Exception {
        start(config("loop", item("com.maker.first", "cached", link("first.png")) + ","
                + item("com.maker.second", "cached", link("second.png"))));
        waitFor(() -> shows(R.id.bannerImageView));
        assertEquals("com.maker.first", chosenBundle());

        // Moves the main looper's clock past the item's time_show of 5 s, which is expected to
        // choose the next item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> "com.maker.second".equals(chosenBundle()) && shows(R.id.bannerImageView));
        // One child in the content frame: the new overlay replaces the old one, not stacks on it.
        assertEquals(1, content().getChildCount());
    }

    @Test
    public void nothingShowsWithoutAdIdParsedConfigUninstalledAppOrInTime() throws Exception {
        String streaming = config("loop", item("com.maker.promoted", "streaming", link("streamed.png")));
        String noWait = streaming.replace("\"time_wait_ads\":30", "\"time_wait_ads\":0");
        // An empty advertising id is expected to show nothing.
        start(noWait, "", "us");
        assertEquals(0, content().getChildCount());
        // The id arrives later, after time_wait_ads: the request made without it holds up no other.
        Thread.sleep(1100);
        InHouseAdsPlugin.getInstance().InitInHouseAds(noWait, "ad-id", "us");
        InHouseBanner.getInstance().ShowBannerAds();
        waitFor(() -> shows(R.id.bannerImageView));

        // Malformed JSON is caught in InitInHouseAds, which leaves the config null and no overlay.
        start("{not json", "ad-id", "us");
        assertNull(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData);
        assertEquals(0, content().getChildCount());

        // With its only promoted app installed, no item is left to choose.
        install("com.maker.promoted");
        start(streaming);
        assertNull(chosenBundle());
        assertEquals(0, content().getChildCount());

        // A banner that loads after time_wait_ads drops the request that waited for it.
        start(config("loop", item("com.maker.slow", "cached", link("slow.png"))).replace("\"time_wait_ads\":30", "\"time_wait_ads\":0"));
        // The stored cache link changes only once the slow download has finished, so waiting on it
        // makes sure the late banner had its chance to show before the check.
        waitFor(() -> link("slow.png").equals(
                InHouseAdsPlugin.getInstance().GetCacheString(InHouseBanner.PREF_AMA_IMAGE_BANNER_CACHE, "")));
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void tappingTheBannerOpensThePromotedAppsStorePage() throws Exception {
        start(config("loop", item("com.maker.promoted", "streaming", link("streamed.png"))));
        waitFor(() -> shows(R.id.bannerImageView));
        // The click goes through OnClickBannerAds, which builds the market link from the chosen
        // item's bundle id.
        view(R.id.bannerImageView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.maker.promoted", intent.getDataString());
    }

    @Test
    public void infoButtonOpensTheConfigsInfoLinkOnlyWhenItHasOne() {
        String config = config("loop", item("com.maker.promoted", "streaming", link("streamed.png")));
        start(config);
        // No waitFor here: with time_delay_show 0 the overlay and its info button are expected
        // right after start.
        activity.findViewById(R.id.buttonInforAdNetwork).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ads.example/info", intent.getDataString());

        // An empty info_link makes OnInfoAdNetwork start nothing, so no activity is recorded.
        start(config.replace("https://ads.example/info", ""));
        activity.findViewById(R.id.buttonInforAdNetwork).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
